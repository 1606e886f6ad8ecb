package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/*---------------------------------------------------------------- ActionListener class -------------------------------------------------------------------
 * passes received action commands on to an ActionCommandTask on the event dispatch thread
 */
public class ProcessingActionListener implements ActionListener {

    @Override public void actionPerformed(final ActionEvent event) {
        // Each event is handled later on the event dispatch thread, so the listener returns at
        // once and the command runs after pending UI work.
        SwingUtilities.invokeLater(new ActionCommandTask(this, event));
    }
}
