/*
 * When the popup menu holds a non-null selection with at least one index, submits a new
 * FileSelecter for that menu (flag true) to the shared task executor; otherwise nothing happens.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectItemsListener implements ActionListener {
    final SortPopupMenu menu;

    SelectItemsListener(SortPopupMenu menu) {
        this.menu = menu;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (menu.selectedIndices != null && menu.selectedCount > 0) {
            FileSelecter fileSelecter = new FileSelecter(menu, true);
            WorkerPools.taskExecutor.submit(fileSelecter);
        }
    }
}
