package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Background task that runs a GeneralImageLoader for one file and copies the loader's curve result
 * into the matching AppState.frameTable row.
 */
public class LinearImageLoader extends SwingWorker {
    
    String                                  name;
    
    /** File to load. */
    File                                    file;
    
    /** Row of {@code entries} whose second column is used. */
    int                                     index;
    
    /** Table rows; column 1 holds the name to normalize. */
    Object[][]                              entries;
    
    public LinearImageLoader(String name, File file, Object[][] entries, int index) {

        this.name = name;
        this.file = file;
        this.entries = entries;
        this.index = index;
    }

    /**
     * Runs on the worker thread and always returns null; the real output goes into
     * AppState.frameTable as a side effect.
     */
    public Void load() {
        
        ConsolePanel.writeLine("IMAGE VIEWER: loading into Linear Image Loader: " + file.toString());
        
        /* parameters */

        String                              no_flat_correct;
        String                              no_flat_norm;
        String								output_path;
        GeneralImageLoader                  worker;

        /* initialize parameters */

        output_path   = AppState.normalizeName((String)this.entries[this.index][1]);
        
        /* Stretch parameters. */
        double black = (double)AppState.levelControls.blackPointSpinner.getValue() / 1000.0;
        // Spinner values are divided by 1000, so a spinner value of 250 becomes a white point of
        // 0.25.
        double white = (double)AppState.levelControls.whitePointSpinner.getValue() / 1000.0;
        double gamma = (double)AppState.levelControls.gammaSpinner.getValue() / 1000.0;
        final boolean auto_stretch;
        if(TalbeVik.stretchBox.isSelected())                   auto_stretch = true;
        else                                                              auto_stretch = false;

        final boolean auto_flat_norm;
        if(TalbeVik.normalizeBox.isSelected())                 auto_flat_norm = true;
        else                                                              auto_flat_norm = false;
        // Reads the selected combo entries at start time, so later changes to the combos do not
        // affect a load already running.
        no_flat_correct = TalbeVik.firstCombo.getItemAt(TalbeVik.firstCombo.getSelectedIndex());	
        no_flat_norm = TalbeVik.secondCombo.getItemAt(TalbeVik.secondCombo.getSelectedIndex());

        /* Start the loader and wait for it. */

        worker = new GeneralImageLoader(this.name, "linearImage", false, this.file, black, white, gamma, auto_stretch, no_flat_correct, no_flat_norm, auto_flat_norm, true, false, 
                null, null, false, null, null, false, null, null, false, null, null, false, 
                (Object[][][])null, 0, null, TalbeVik.frameSettings[0], null, false, false, 
                false, 1.0, 1.0, null, false, WorkerPools.loaderSettings, null, null, null, "getComposition", false, 0.0, 
                output_path, false, null, false);
        worker.execute();
        // Polls every 100 ms instead of blocking in get(), so cancelling this task also cancels
        // the inner loader.
        while(!worker.isDone()){
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
            // Once the inner loader is cancelled its isDone() turns true and the loop ends; the
            // null worker is never dereferenced because the cancelled check below returns first.
            if(isCancelled()){
                worker.cancel(true);
                worker = null;
            }
        }
        
        /* Stop here if the task was cancelled. */
        
        if(isCancelled())   return null;
        
        /* Store the loader's result (slot 42) in the matching file table row. */
        
        try {
        	// This first get() rethrows any failure of the inner loader before its result array is
        	// read.
        	worker.get();
            if(worker.isDarkScaled()){
                Object[] temp_results = (Object[])worker.get();
                double[] temp = null;
                // Slot 42 may be null, in which case column 10 of the matching row is set to null.
                if(temp_results[42]!=null) temp = (double[])temp_results[42];
                File temp_path = null;
                temp_path = worker.getFrameFile();
                for(int i = 0; i < AppState.frameTable.length; i++) {
                    /* get a file to update */
                    File file = (File)AppState.frameTable[i][0];
                    // Rows are matched by path string, so the same file reached through a
                    // different path form is not matched; only the first match is updated.
                    if(temp_path.toString().equals(file.toString())){
                        AppState.frameTable[i][10] = temp;
                        temp = null;
                        temp_path = null;
                        break;
                    } else file = null;
                }
                temp = null;
                temp_path = null;
            }
            
        } catch(InterruptedException ex) {
        	return null;
        } catch(ExecutionException ex) {
        	// An inner loader failure is shown in a dialog here, so this task still finishes
        	// normally.
        	WorkerErrorDialog.showWorkerError(ex, new String("GeneralImageLoader"));
        	return null;
        } catch(CancellationException ex) {
        	return null;
        }
        worker = null;
        return null;
    }
    
    /**
     * Runs on the event dispatch thread after load() returns; it only reports failures of this
     * task itself.
     */
    @Override
    public void done() {

        /* Report an execution failure, if any. */
        
        try {
            get();
        } catch (InterruptedException ex) {

        } catch (ExecutionException ex) {
        	WorkerErrorDialog.showWorkerError(ex, new String("LinearImageLoader"));
        } catch (CancellationException ex) {

        }
        
        /* Clear references. */

        this.file = null;
        // Clearing these fields means the task cannot be run again with the same instance.
        this.name = null;
        this.entries = null;
    }
    
    
    @Override
    public Object doInBackground() {
        return load();
    }
}
