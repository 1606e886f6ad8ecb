package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * Defers the preset D action to the event thread.
 */
class ActionListenerD implements ActionListener {
	final ControlPanel owner;

	ActionListenerD(ControlPanel controlPanel) {
		this.owner = controlPanel;
	}

    public void actionPerformed(final ActionEvent e) {
        SwingUtilities.invokeLater(new ActionRunnerD(this));
	}
}
