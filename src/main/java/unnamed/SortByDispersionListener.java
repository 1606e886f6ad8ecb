/*
 * Selects the sort mode at index 6 of TalbeVik.sortModes, then starts a new FilterWorker on the
 * shared worker pools, registered as its own property change listener, with the flip-sort checkbox
 * state as the fourth start argument.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// dispersion
class SortByDispersionListener implements ActionListener {
    final SortPopupMenu menu;

    SortByDispersionListener(SortPopupMenu menu) {
        this.menu = menu;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // adjust sort mode
        TalbeVik.sortModeComboBox.setSelectedItem(TalbeVik.sortModes[6]);
        boolean selectFlag = TalbeVik.flipSortCheckBox.isSelected();
        FilterWorker filterWorker = new FilterWorker(TalbeVik.workerPools);
        filterWorker.addPropertyChangeListener(filterWorker);
        filterWorker.start(true, true, null, selectFlag, false);
    }
}
