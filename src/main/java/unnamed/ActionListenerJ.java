package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * Defers the preset J action to the event thread.
 */
class ActionListenerJ implements ActionListener {

	final ControlPanel owner;
	
	ActionListenerJ(ControlPanel controlPanel) {
		this.owner = controlPanel;
	}

	public void actionPerformed(final ActionEvent e) {
        SwingUtilities.invokeLater(new ActionRunnerJ(this));
	}
}
