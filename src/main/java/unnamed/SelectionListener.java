package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * Listens to the channel selector and defers the control swap to the event queue.
 */
class SelectionListener 
implements ActionListener {

    final ColorBalancePanel panel;
    
    SelectionListener(ColorBalancePanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
// rebuilding the gui has to be done on the AWT event queue.
SwingUtilities.invokeLater(
new LayoutRebuilder(this));
    }
}
