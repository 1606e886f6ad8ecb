package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * Defers the preset C action to the event thread.
 */
class ActionListenerC implements ActionListener {
	final ControlPanel owner;

	ActionListenerC(ControlPanel controlPanel) {
		this.owner = controlPanel;
	}

    public void actionPerformed(final ActionEvent e) {
        SwingUtilities.invokeLater(new ActionRunnerC(this));
	}
}
