/*
 * On an action event it stores the view-mode choice in WorkerPools.viewMode. When frame rows
 * exist, it re-selects the table row whose file in column 2 equals WorkerPools.selectedFile. If
 * that file no longer exists on disk, the table selection and selectedRowIndex are cleared
 * instead. AppState.selectionPending is set before each programmatic selection.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

public class SelectionRestoreListener implements ActionListener {

    final WorkerPools owner;

    public SelectionRestoreListener(WorkerPools owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (WorkerPools.frameRows != null) {
            // With an empty frameRows array nothing is updated, not even viewMode.
            if (WorkerPools.frameRows.length > 0) {
                WorkerPools.viewMode = TalbeVik.viewModeComboBox.getItemAt(TalbeVik.viewModeComboBox.getSelectedIndex());
                File targetFile;
                // The loop does not stop at a match, so if a file is listed twice the last
                // matching row ends up selected.
                for (int i = 0; i < WorkerPools.frameRows.length; i++) {
                    targetFile = (File) WorkerPools.frameRows[i][2];
                    if (WorkerPools.selectedFile != null) {
                        // Once the file is found missing, selectedFile becomes null and the null
                        // check skips all later rows.
                        if (WorkerPools.selectedFile.exists()) {
                            if (targetFile.equals(WorkerPools.selectedFile)) {
                                AppState.selectionPending = true;
                                WorkerPools.selectedRowIndex = i;
                                WorkerPools.frameTableView.clearSelection();
                                WorkerPools.frameTableView.setRowSelectionInterval(WorkerPools.selectedRowIndex, WorkerPools.selectedRowIndex);
                            }
                        } else {
                            WorkerPools.selectedFile = null;
                            WorkerPools.selectedRowIndex = -1;
                            WorkerPools.frameTableView.clearSelection();
                        }
                    }
                }
            }
        } else {
            WorkerPools.viewMode = TalbeVik.viewModeComboBox.getItemAt(TalbeVik.viewModeComboBox.getSelectedIndex());
        }

    }

} // End class SelectionRestoreListener
