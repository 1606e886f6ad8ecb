package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

// action listener of the preview filter controls
public class PreviewActionListener implements ActionListener {

    /**
     * Defers the work to a later EDT cycle so the action event returns first.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // give back EDT
        SwingUtilities.invokeLater(new PreviewFilterUpdater2(this, e));
    }
}
