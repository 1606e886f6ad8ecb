package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class ActionListenerI implements ActionListener {
	final ControlPanel owner;

	ActionListenerI(ControlPanel controlPanel) {
		this.owner = controlPanel;
	}

	public void actionPerformed(final ActionEvent e) {
        SwingUtilities.invokeLater(new ActionRunnerI(this));
	}
}
