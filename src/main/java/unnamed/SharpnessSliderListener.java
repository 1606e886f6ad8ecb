/*
 * Defers each change event to a SharpnessLabelUpdater run on the event thread; no busy flag
 * filters these events.
 */
package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SharpnessSliderListener implements ChangeListener {
	final ControlPanel owner;

	SharpnessSliderListener(ControlPanel controlPanel) {
		this.owner = controlPanel;
	}

	public void stateChanged(ChangeEvent e) {
        SwingUtilities.invokeLater(new SharpnessLabelUpdater(this, e));
	}
}
