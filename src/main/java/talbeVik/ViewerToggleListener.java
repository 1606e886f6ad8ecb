/*
 * Responds to the image viewer checkbox by preparing the handover between the Swing and OpenGL
 * viewers. It captures the current preview frame data and image file, and records each scroll
 * position as a fraction. The actual switch is queued on the event thread as an EnableViewerTask
 * when the item is selected, or a DisableViewerTask when it is deselected. Those tasks read the
 * saved data and clear it.
 */
package talbeVik;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.SwingUtilities;

import unnamed.AppState;
import unnamed.ImageCanvas;
import unnamed.PreviewStretchWorker;

class ViewerToggleListener implements ItemListener {
	/** Reference to main {@code TalbeVik} instance for this listener. */
	final TalbeVik talbeVik;

	/**
	 * Creates a context binding for viewer toggles.
	 *
	 * @param talbeVik the TalbeVik instance
	 */
	ViewerToggleListener(TalbeVik talbeVik) {
		this.talbeVik = talbeVik;
	}

	/**
	 * image view : swing alt open gl
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		// When viewerToggleEnabled is false the event is ignored entirely: nothing is saved and no
		// task is queued.
		if (TalbeVik.viewerToggleEnabled) {
			TalbeVik.savedImageFile = null;
			TalbeVik.savedFrameData = null;
			// Both saved fields stay null unless the preview worker currently holds frame data.
			if (PreviewStretchWorker.frameData != null) {
				TalbeVik.savedImageFile = PreviewStretchWorker.imageFile;
				TalbeVik.savedFrameData = PreviewStretchWorker.frameData;
			}
			// Fractions are read from the scroll bars of the viewer being left. The fraction is
			// value / (maximum - visible amount); for example, a value of 250 with maximum 1000
			// and visible amount 500 gives 0.5.
			if (TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled) {
				AppState.scrollFractionX = (double) ImageCanvas.horizontalScrollBar.getValue()
						/ (ImageCanvas.horizontalScrollBar.getMaximum()
								- ImageCanvas.horizontalScrollBar.getVisibleAmount());
				AppState.scrollFractionY = (double) ImageCanvas.verticalScrollBar.getValue()
						/ (ImageCanvas.verticalScrollBar.getMaximum()
								- ImageCanvas.verticalScrollBar.getVisibleAmount());
			} else {
				AppState.scrollFractionX = (double) TalbeVik.hScrollBar.getValue()
						/ (TalbeVik.hScrollBar.getMaximum()
								- TalbeVik.hScrollBar.getVisibleAmount());
				AppState.scrollFractionY = (double) TalbeVik.vScrollBar.getValue()
						/ (TalbeVik.vScrollBar.getMaximum()
								- TalbeVik.vScrollBar.getVisibleAmount());
			}
			// A value of 0 with maximum equal to visible amount gives 0/0 = NaN; that case is
			// replaced by 0.5, the centre.
			if (Double.isNaN(AppState.scrollFractionX)) {
				AppState.scrollFractionX = 0.5;
			}
			if (Double.isNaN(AppState.scrollFractionY)) {
				AppState.scrollFractionY = 0.5;
			}
			AppState.syncScrollbars = true;
			if (e.getStateChange() == ItemEvent.SELECTED) {
				SwingUtilities.invokeLater(new EnableViewerTask(this));
			} else {
				SwingUtilities.invokeLater(new DisableViewerTask(this));
			}
		}
	}
}
