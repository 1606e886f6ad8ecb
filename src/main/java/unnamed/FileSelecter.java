/*
 * Sets column 0 of every selected row in WorkerPools.frameRows to the flag given at construction,
 * then starts a FilterWorker to re-filter the table, all off the event thread. done() reports
 * failures and logs the end of the task.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FileSelecter extends SwingWorker {
	final SortPopupMenu frameList;
	private boolean selected;
	
	public FileSelecter(SortPopupMenu sortPopupMenu, boolean selected) {
		super();
		this.frameList = sortPopupMenu;
		this.selected = selected; 
	}
	
    protected Void updateSelection() {
        WorkerPools.logTask(new String("FRAME LIST PANEL: file selector"));
        for (int i=0; i<this.frameList.selectedCount; i++) {
        	WorkerPools.frameRows[this.frameList.selectedIndices[i]][0] = selected;
        }
        // This local shadows the field: from here on, selected is the state of includeCheckBox,
        // not the flag passed to the constructor.
        boolean selected = TalbeVik.includeCheckBox.isSelected();
        FilterWorker nullFrame = new FilterWorker(TalbeVik.workerPools);
        // The worker is registered as its own property change listener before start is called.
        nullFrame.addPropertyChangeListener(nullFrame);
        nullFrame.start(false, false, null, selected, false);
        return null;
    } 
    
    public void done() {
        try {
        	get();

        } catch (InterruptedException e) { 
            WorkerPools.logCancelled(new String("FRAME LIST PANEL: file selector"));
        } catch (ExecutionException e) {
        	WorkerErrorDialog.showWorkerError(e, new String("FileSelecter"));
        	WorkerPools.logCancelled(new String("FRAME LIST PANEL: file selector"));
        } catch (CancellationException e) {
        	WorkerPools.logCancelled(new String("FRAME LIST PANEL: file selector"));
        }
           WorkerPools.logTask(new String("FRAME LIST PANEL: file selector"));
        }

	protected Object doInBackground() {
		return updateSelection();
	}
}
