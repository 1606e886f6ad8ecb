package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Rescales the view to fit only while the toggle is selected.
 */
public class ScaleToFitListener implements ActionListener {

	public ScaleToFitListener(WorkerPools wt) {
		this.owner = wt;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		if ("scaleToFit".equals(evt.getActionCommand())) {
			if (TalbeVik.scaleToFitToggle.isSelected()) {
				// The OpenGL viewer is refitted only when it is chosen, available and enabled;
				// otherwise the Swing viewer is.
				if (TalbeVik.viewerEnabledFlag == false || TalbeVik.openGlAvailable == false
						|| TalbeVik.viewerEnabled == false) {
					WorkerPools.imagePanel.resetZoom();
				} else {
					WorkerPools.glViewer.resetZoom();
				}
			}
			evt = null;
		}
	}

	final WorkerPools owner;
}
