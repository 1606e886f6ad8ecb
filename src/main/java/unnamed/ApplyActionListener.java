package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class ApplyActionListener implements ActionListener {
    final ControlPanel owner;

    ApplyActionListener(final ControlPanel reference) {
        this.owner = reference;
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
        SwingUtilities.invokeLater(new ApplyActionTask(this));
    }
}
