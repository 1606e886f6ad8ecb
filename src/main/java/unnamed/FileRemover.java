/*
 * Removes the selected rows from the shared WorkerPools.frameRows table without touching the files
 * on disk or asking for confirmation. doInBackground runs removeFiles off the event thread. It
 * builds a shorter copy of the table, finds the remembered files in it again, swaps it in and
 * submits a FrameDetailsUpdater to WorkerPools.executor. done() reports failures and logs the end
 * of the task.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FileRemover extends SwingWorker {
    Object[][] rows;
    final SortPopupMenu frameList;
    
    FileRemover(SortPopupMenu sortPopupMenu) {
    	super();
        this.frameList = sortPopupMenu;
    }

    protected Void removeFiles() {
        WorkerPools.logTask(new String("FRAME LIST PANEL: file remover"));
        int oldSize = WorkerPools.frameRows.length;
        // Assumes selectedIndices lists selectedCount distinct rows of the current table; a
        // repeated index would make the copy too short for the kept rows.
        int newSize = WorkerPools.frameRows.length - this.frameList.selectedCount;
        int cols = TalbeVik.columns.length;
        if (newSize > 0) {
            this.rows = new Object[newSize][cols];
            int k = 0;
            // Each old row is kept unless its index appears in selectedIndices. Kept rows retain
            // their order, so removing row 0 of three shifts rows 1 and 2 to 0 and 1.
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
            // Indices are worked out again by comparing the File in column 2; a remembered file
            // that was removed leaves its index at -1.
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
        return null;
    } 
    
    /**
     * get() surfaces an exception from removeFiles as an ExecutionException, shown in an error
     * dialog; rows is then released even if the copy was left half built.
     */
    public void done() {
        try {
        	get();

        } catch (InterruptedException e) { 
            WorkerPools.logCancelled(new String("FRAME LIST PANEL: file remover"));
        } catch (ExecutionException e) {
        	WorkerErrorDialog.showWorkerError(e, new String("FileRemover"));
        	WorkerPools.logCancelled(new String("FRAME LIST PANEL: file remover"));
        } catch (CancellationException e) {
        	WorkerPools.logCancelled(new String("FRAME LIST PANEL: file remover"));
        }
           WorkerPools.logTask(new String("FRAME LIST PANEL: file remover"));
           this.rows = null;
        }

	protected Object doInBackground() {
		return removeFiles();
	}
}
