package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * Defers the black point "+" step to the event thread.
 */
class BlackPointPlusListener implements ActionListener {
	final ControlPanel owner;

	BlackPointPlusListener(ControlPanel controlPanel) {
		this.owner = controlPanel;
	}

	public void actionPerformed(final ActionEvent e) {
        // The step runs on the event thread after this event has been handled, never inside the
        // listener call.
        SwingUtilities.invokeLater(new BlackPointPlusRunner(this));
	}
}
