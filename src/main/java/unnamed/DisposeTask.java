/*
 * Closes the preview window by disposing the panel's frame and then clearing the panel's frame
 * reference.
 */
package unnamed;

class DisposeTask implements Runnable
{
    final FilterPreviewPanel panel;
    
    DisposeTask(FilterPreviewPanel panel)
    {
        this.panel = panel;
    }
    
    @Override
    public void run() 
    {
        panel.frame.dispose();
        panel.frame = null;
    }
}
