package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * Defers the preset B action to the event thread.
 */
class ActionListenerB implements ActionListener {
	final ControlPanel owner;

	ActionListenerB(ControlPanel controlPanel) {
		this.owner = controlPanel;
	}

	public void actionPerformed(final ActionEvent e) {
        SwingUtilities.invokeLater(new ActionRunnerB(this));
	}
}
