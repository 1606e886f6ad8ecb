/*
 * Queues a WavelengthSliderUpdater on the event thread for each slider change, but drops every
 * change that arrives while PreviewStretchWorker.busyFlagC is set.
 */
package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class GuardedSliderListener implements ChangeListener {
	final ControlPanel owner;

	GuardedSliderListener(ControlPanel controlPanel) {
		this.owner = controlPanel;
	}

    public void stateChanged(ChangeEvent e) {
        if (!PreviewStretchWorker.busyFlagC) {
            SwingUtilities.invokeLater(new WavelengthSliderUpdater(this, e));
        }
    }
}
