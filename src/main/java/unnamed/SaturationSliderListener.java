/*
 * Queues a SaturationLabelUpdater on the event thread for every change event, without checking any
 * busy flag.
 */
package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SaturationSliderListener implements ChangeListener {
	final ControlPanel owner;

	SaturationSliderListener(ControlPanel controlPanel) {
		this.owner = controlPanel;
	}

	public void stateChanged(ChangeEvent e) {
        SwingUtilities.invokeLater(new SaturationLabelUpdater(this, e));
	}
}
