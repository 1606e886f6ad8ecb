/*
 * Queues a BasePlusRunner on the event thread for each action event, passing itself so the runner
 * can reach owner.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class BasePlusListener implements ActionListener {
	final ControlPanel owner;

	BasePlusListener(ControlPanel controlPanel) {
		this.owner = controlPanel;
	}

	public void actionPerformed(final ActionEvent e) {
        SwingUtilities.invokeLater(new BasePlusRunner(this));
	}
}
