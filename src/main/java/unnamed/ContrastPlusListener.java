/*
 * Each press queues a ContrastPlusRunner, which calls contrastPlus(true) on the owning
 * ControlPanel to narrow the contrast window and redraw the slider.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * Defers the contrast "+" step to the event thread.
 */
class ContrastPlusListener implements ActionListener {

	/**
	 * Read by ContrastPlusRunner through this listener.
	 */
	final ControlPanel owner;
	
	ContrastPlusListener(ControlPanel controlPanel) {
		this.owner = controlPanel;
	}

	public void actionPerformed(final ActionEvent e) {
        SwingUtilities.invokeLater(new ContrastPlusRunner(this));
	}
}
