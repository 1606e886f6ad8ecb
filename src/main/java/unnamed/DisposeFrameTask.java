/*
 * Disposes the task panel's frame on the event thread after cancel, then clears the field, so the
 * frame must be set beforehand.
 */
package unnamed;

class DisposeFrameTask implements Runnable {
    
    final TaskPanel2 taskPanel;
    
    DisposeFrameTask(final TaskPanel2 taskPanel) {
        this.taskPanel = taskPanel;
    }
    
    @Override
    public void run() {
        this.taskPanel.frame.dispose();
        this.taskPanel.frame = null;
    }
    
}
