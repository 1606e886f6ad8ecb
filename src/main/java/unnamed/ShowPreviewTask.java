/*
 * Runnable that calls buildWindow on the panel held in the worker's helpWindow field.
 */
package unnamed;

class ShowPreviewTask implements Runnable
{
    final PreviewFilterHelpWorker task;
    
    ShowPreviewTask(PreviewFilterHelpWorker task)
    {
        this.task = task;
    }
    
    @Override
    public void run() 
    {
        task.helpWindow.buildWindow();
    }
}
