/*
 * Queues a ContrastMinusRunner on the event dispatch thread for each action event, passing along
 * the owning ControlPanel.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class ContrastMinusListener implements ActionListener {
    final ControlPanel owner;

    ContrastMinusListener(final ControlPanel reference) {
        this.owner = reference;
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
        SwingUtilities.invokeLater(new ContrastMinusRunner(this));
    }
}
