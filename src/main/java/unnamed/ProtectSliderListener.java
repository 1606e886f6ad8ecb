/*
 * Hands every change of the slider to a ProtectLabelUpdater on the event thread, with no busy-flag
 * check.
 */
package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ProtectSliderListener implements ChangeListener {
	final ControlPanel owner;

	ProtectSliderListener(ControlPanel controlPanel) {
		this.owner = controlPanel;
	}

	public void stateChanged(ChangeEvent e) {
        SwingUtilities.invokeLater(new ProtectLabelUpdater(this, e));
	}
}
