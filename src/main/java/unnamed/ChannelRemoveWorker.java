/*
 * Opens the channel-removal window on the event thread, polls the panel's finished flag every 100
 * ms, then disposes the window and releases WorkerPools.removalPool.
 */
package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class ChannelRemoveWorker extends SwingWorker{
    final ChannelRemovePanel panel; // subject
    ChannelRemoveWorker(ChannelRemovePanel p) {
        super();
        panel=p;
    }
    protected Void runAndWait() { // wait for the dialog to complete
        // Reset before the window is queued, so a flag left true earlier cannot end the wait at
        // once.
        panel.finished=false;
        SwingUtilities.invokeLater( new ShowDialogTask(this) );
        while(!panel.finished) {
            try {
                    Thread.sleep(100);
            }
            catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        SwingUtilities.invokeLater( new DisposeDialogTask(this));
        WorkerPools.removalPool.release(); 
        return null;        
        
    }      
    @Override
    protected Object doInBackground() { 
        return runAndWait();
    }
}
