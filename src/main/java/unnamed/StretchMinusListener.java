/*
 * Queues a StretchMinusRunner on the event dispatch thread for each action event, keeping the
 * owning ControlPanel so the runner can reach it.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class StretchMinusListener implements ActionListener {
    final ControlPanel owner;

    StretchMinusListener(final ControlPanel reference) {
        this.owner = reference;
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
        SwingUtilities.invokeLater(new StretchMinusRunner(this));
    }
}
