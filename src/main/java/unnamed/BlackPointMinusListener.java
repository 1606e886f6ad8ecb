/*
 * Queues a BlackPointMinusRunner on the event dispatch thread for each action event, keeping the
 * owning ControlPanel so the runner can reach it.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class BlackPointMinusListener implements ActionListener {
    final ControlPanel owner;

    BlackPointMinusListener(final ControlPanel reference) {
        this.owner = reference;
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
        SwingUtilities.invokeLater(new BlackPointMinusRunner(this));
    }
}
