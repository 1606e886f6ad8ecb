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
				// Full-scale rendering is used only when it is enabled, allowed and ready;
				// otherwise the fit-scale runner is used.
				if (TalbeVik.fullScaleEnabled == false || TalbeVik.fullScaleAllowed == false
						|| TalbeVik.fullScaleReady == false) {
					WorkerPools.fitScaleRunner.scaleToFit();
				} else {
					WorkerPools.fullScaleRunner.scaleToFit();
				}
			}
			evt = null;
		}
	}

	final WorkerPools owner;
}
