/*
 * Forwards slider changes to a ContrastHistogramUpdater on the event thread, discarding any change
 * made while PreviewStretchWorker.busyFlagF is raised.
 */
package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ContrastSliderListener2 implements ChangeListener {
	final ControlPanel owner;

	ContrastSliderListener2(ControlPanel controlPanel) {
		this.owner = controlPanel;
	}

    public void stateChanged(ChangeEvent e) {
        if (!PreviewStretchWorker.busyFlagF) {
            SwingUtilities.invokeLater(new ContrastHistogramUpdater(this, e));
        }
    }
}
