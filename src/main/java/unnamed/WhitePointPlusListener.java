package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * Defers the white point "+" step to the event thread.
 */
class WhitePointPlusListener implements ActionListener {
	final ControlPanel owner;

	WhitePointPlusListener(ControlPanel controlPanel) {
		this.owner = controlPanel;
	}

    /**
     * invokeLater queues the step even on the event thread, so it runs after this event returns.
     */
    public void actionPerformed(final ActionEvent e) {
        SwingUtilities.invokeLater(new WhitePointPlusRunner(this));
	}
}
