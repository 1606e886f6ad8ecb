/*
 * Runnable queued by the removal worker to open the channel dialog on the event thread.
 */
package unnamed;

class ShowDialogTask implements Runnable{
    final ChannelRemoveWorker worker;
    ShowDialogTask(ChannelRemoveWorker cpw) {
        worker=cpw;
    }
    @Override
    public void run()  { // show dialog
        worker.panel.showFrame();
    }    
}
