/*
 * Selects the sort mode at index 5 of TalbeVik.sortModes in the sort combo box, then starts a new
 * FilterWorker on the shared worker pools, registered as its own property change listener, with
 * the flip-sort checkbox state as the fourth start argument.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// background luminosity
class SortByBackgroundLuminosityListener implements ActionListener {
    final SortPopupMenu menu;

    SortByBackgroundLuminosityListener(SortPopupMenu menu) {
        this.menu = menu;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // adjust sort mode
        TalbeVik.sortModeComboBox.setSelectedItem(TalbeVik.sortModes[5]);
        boolean selectFlag = TalbeVik.flipSortCheckBox.isSelected();
        FilterWorker filterWorker = new FilterWorker(TalbeVik.workerPools);
        filterWorker.addPropertyChangeListener(filterWorker);
        filterWorker.start(true, true, null, selectFlag, false);
    }
}
