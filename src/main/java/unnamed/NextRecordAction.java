package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

/**
 * This class will select the next record in the record table if one exists
 *
 */
public class NextRecordAction extends AbstractAction {

    final AppState panel;

    final BlinkController blinker;

    /**
     * Constructs an NextRecordAction object.
     */
    public NextRecordAction(BlinkController blinker, AppState panel) {
        this.blinker = blinker;

        this.panel = panel;

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // At least two rows are needed to have a next one; the index must be set and not already
        // on the last row, so frameRows[selectedRowIndex + 1] stays in bounds.
        if ((AppState.frameRows != null) && (AppState.frameRows.length > 1)) {
            if ((AppState.selectedRowIndex != -1) && (AppState.selectedRowIndex < AppState.frameRows.length - 1)) {
                // Edits and spinner values for the current record are saved before the index
                // moves, so they are not attributed to the next record.
                AppState.commitEdits();

                TalbeVik.lowValue = TalbeVik.lowSpinner.getValue();
                TalbeVik.highValue = TalbeVik.highSpinner.getValue();

                AppState.nextIndex = AppState.selectedRowIndex;

                AppState.nextIndex++;

                AppState.selectedRowIndex = AppState.nextIndex;

                AppState.selectedFile = (File) AppState.frameRows[AppState.nextIndex][2];
                
                AppState.lastFile = (File) AppState.frameRows[AppState.nextIndex][2];

                // The flag lets SelectionHandler process only this programmatic selection; it
                // clears the flag once handled.
                AppState.selectionPending = true;

                AppState.frameTableView.clearSelection();

                // With rows of length 5 and selectedRowIndex 3, the selection moves to row 4, the last
                // one.
                AppState.frameTableView.setRowSelectionInterval(AppState.selectedRowIndex, AppState.selectedRowIndex);

                AppState.frameTableView.revalidate();

                AppState.frameTableView.repaint();

            }
        }

    }
}
