/*
 * Rebuilds the filter panel's preview label whenever the filter selection changes. Index 0 shows
 * the typed name alone, and any other index appends a dash and the filter name.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

    class FilterComboListener implements ActionListener {

        final FilterNamePanel panel;

        FilterComboListener(FilterNamePanel panel) {
            this.panel = panel;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (panel.filterCombo.getSelectedIndex() == 0) panel.previewLabel.setText(panel.nameField.getText());
            else panel.previewLabel.setText(panel.nameField.getText() + "-" + (String)panel.filterCombo.getItemAt(panel.filterCombo.getSelectedIndex()));
        }
       
    }
