/*
 * Runs on the event thread to dispose the removal window and clear the panel's frame reference.
 */
package unnamed;

class DisposeDialogTask implements Runnable{
    final ChannelRemoveWorker worker;
    DisposeDialogTask(ChannelRemoveWorker cpw) {
        worker=cpw;
    }
    @Override
    public void run()  { // close dialog
        worker.panel.frame.dispose();
        worker.panel.frame=null;
    }    
}
