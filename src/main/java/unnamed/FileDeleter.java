/*
 * Deletes the selected frame files from disk after the user confirms, then drops their rows from
 * the shared WorkerPools.frameRows table. doInBackground runs deleteFiles off the event thread.
 * After the rows are replaced, a FrameDetailsUpdater is submitted to WorkerPools.executor, and
 * done() reports any failure and logs the end of the task. The selection comes from the
 * SortPopupMenu passed in, whose selectedIndices and selectedCount must still describe frameRows
 * when the worker runs.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FileDeleter extends SwingWorker {
    Object[][] rows;
    final SortPopupMenu frameList;
    
    FileDeleter(SortPopupMenu sortPopupMenu) {
        super();
        this.frameList = sortPopupMenu;
    }

    protected Void deleteFiles() {
        WorkerPools.logTask(new String("FRAME LIST PANEL: file deleter"));
        // Column 2 of each row holds its File, and this array follows the order of
        // selectedIndices.
        File[] files = new File[this.frameList.selectedCount];
        for (int i=0; i<this.frameList.selectedCount; i++) {
            files[i] = (File)WorkerPools.frameRows[this.frameList.selectedIndices[i]][2];
        }
        FileConfirmPanel deletePanel = new FileConfirmPanel(files, "deleteModeString"); 
        // Nothing is deleted or removed unless the panel reports confirmation.
        boolean permission = deletePanel.isConfirmed();
        deletePanel = null;
        if (permission) {
            for (int i=0; i<this.frameList.selectedCount; i++) {
                if (!files[i].delete()) {
                    // a failed delete is ignored, the row is removed anyway
                }
            }
            int oldSize = WorkerPools.frameRows.length;
            // selectedIndices must hold selectedCount distinct, valid rows, since newSize assumes
            // each one is dropped exactly once.
            int newSize = WorkerPools.frameRows.length - this.frameList.selectedCount;
            int cols = TalbeVik.columns.length;
            if (newSize > 0) {
                this.rows = new Object[newSize][cols];
                int k = 0;
                // Kept rows are copied in order: with five rows and rows 1 and 3 selected, old
                // rows 0, 2 and 4 become rows 0, 1 and 2.
                for (int j=0; j<oldSize; j++) {
                    boolean found = false;
                    for (int i=0; i<this.frameList.selectedCount; i++) {
                        if (j == this.frameList.selectedIndices[i]) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        for (int i=0; i<cols; i++) {
                            this.rows[k][i] = WorkerPools.frameRows[j][i];
                        }
                        k++;
                    }
                }
                // Both remembered positions are found again by matching the File. A remembered
                // file at old row 4 ends up at index 2, and one that was deleted gives -1.
                WorkerPools.lastFileIndex = -1;
                for (int i=0; i<newSize; i++) {
                    if (((File)this.rows[i][2]).equals(WorkerPools.lastFile)) {
                        WorkerPools.lastFileIndex = i;
                        break;
                    }
                }
                WorkerPools.lastSelectedIndex = -1;
                for (int i=0; i<newSize; i++) {
                    if (((File)this.rows[i][2]).equals(WorkerPools.lastSelectedFile)) {
                        WorkerPools.lastSelectedIndex = i;
                        break;
                    }
                }
                WorkerPools.frameRows = this.rows;
                this.rows = null;
                FrameDetailsUpdater frameUpdate = new FrameDetailsUpdater(true, null, null, false, false, false, true, false, null, null);
                frameUpdate.addPropertyChangeListener(frameUpdate);
                WorkerPools.executor.submit(frameUpdate);                            
            } else {
                WorkerPools.lastSelectedIndex = -1;
                WorkerPools.lastFileIndex = -1;
                WorkerPools.lastFile = null;
                WorkerPools.lastSelectedFile = null;
                WorkerPools.frameRows = null;
                FrameDetailsUpdater frameUpdate = new FrameDetailsUpdater(true, null, null, false, false, false, true, false, null, null);
                frameUpdate.addPropertyChangeListener(frameUpdate);
                WorkerPools.executor.submit(frameUpdate);             
            }
        }
        files = null;
        return null;
    }    
    
    public void done() {
        // get() rethrows, wrapped in an ExecutionException, whatever deleteFiles threw, and that
        // is shown to the user; interruption and cancellation are only logged.
        try {
        	get();

        } catch (InterruptedException e) { 
            WorkerPools.logCancelled(new String("FRAME LIST PANEL: file deleter"));
        } catch (ExecutionException e) {
        	WorkerErrorDialog.showWorkerError(e, new String("FileDeleter"));
        	WorkerPools.logCancelled(new String("FRAME LIST PANEL: file deleter"));
        } catch (CancellationException e) {
        	WorkerPools.logCancelled(new String("FRAME LIST PANEL: file deleter"));
        }
           WorkerPools.logTask(new String("FRAME LIST PANEL: file deleter"));
           // rows is cleared here too, because an exception inside deleteFiles can leave the
           // partly built copy referenced.
           this.rows = null;
        }

	protected Object doInBackground() {
		return deleteFiles();
	}
}
