/*
 * Passes each slider change, with its event, to a BrightnessHistogramUpdater run later on the
 * event thread, unless PreviewStretchWorker.busyFlagB is set, in which case the change is ignored.
 */
package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class BrightnessSliderListener implements ChangeListener {
	final ControlPanel owner;

	BrightnessSliderListener(ControlPanel controlPanel) {
		this.owner = controlPanel;
	}

    public void stateChanged(ChangeEvent e) {
        if (!PreviewStretchWorker.busyFlagB) {
            SwingUtilities.invokeLater(new BrightnessHistogramUpdater(this, e));
        }
    }
}
