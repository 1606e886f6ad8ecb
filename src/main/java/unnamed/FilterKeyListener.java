/*
 * Keeps the filter panel's preview label in step with the name field on every key event, using the
 * same rule as the combo listener: the name alone for index 0, otherwise name, dash and filter
 * name.
 */
package unnamed;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

    class FilterKeyListener implements KeyListener {

        final FilterNamePanel panel;

        FilterKeyListener(FilterNamePanel panel) {
            this.panel = panel;
        }

        @Override
        public void keyTyped(KeyEvent e) {
            if (panel.filterCombo.getSelectedIndex() == 0) panel.previewLabel.setText(panel.nameField.getText());
            else panel.previewLabel.setText(panel.nameField.getText() + "-" + (String)panel.filterCombo.getItemAt(panel.filterCombo.getSelectedIndex()));

        }

        @Override
        public void keyPressed(KeyEvent e) {
            if (panel.filterCombo.getSelectedIndex() == 0) panel.previewLabel.setText(panel.nameField.getText());
            else panel.previewLabel.setText(panel.nameField.getText() + "-" + (String)panel.filterCombo.getItemAt(panel.filterCombo.getSelectedIndex()));
        }

        @Override
        public void keyReleased(KeyEvent e) {
            if (panel.filterCombo.getSelectedIndex() == 0) panel.previewLabel.setText(panel.nameField.getText());
            else panel.previewLabel.setText(panel.nameField.getText() + "-" + (String)panel.filterCombo.getItemAt(panel.filterCombo.getSelectedIndex()));

        }
       
    }
