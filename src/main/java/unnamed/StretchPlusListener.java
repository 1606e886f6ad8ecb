/*
 * Holds the owning ControlPanel and hands the listener itself to each StretchPlusRunner, which can
 * therefore reach owner when it runs.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * Defers the stretch "+" step to the event thread.
 */
class StretchPlusListener implements ActionListener {
	final ControlPanel owner;

	StretchPlusListener(ControlPanel controlPanel) {
		this.owner = controlPanel;
	}

    public void actionPerformed(final ActionEvent e) {
        SwingUtilities.invokeLater(new StretchPlusRunner(this));
	}
}
