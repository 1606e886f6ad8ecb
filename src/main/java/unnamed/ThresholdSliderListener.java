/*
 * Each change event becomes a ThresholdLabelUpdater queued on the event thread, with no busy-flag
 * check.
 */
package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ThresholdSliderListener implements ChangeListener {
	final ControlPanel owner;

	ThresholdSliderListener(ControlPanel controlPanel) {
		this.owner = controlPanel;
	}

	public void stateChanged(ChangeEvent e) {
        SwingUtilities.invokeLater(new ThresholdLabelUpdater(this, e));
	}
}
