/*
 * On any property change, replaces the shared refresh task: an unfinished one is cancelled through
 * cancel(true), the field is cleared, and a new RefreshTask is created and submitted to
 * WorkerPools.executor.
 */
package talbeVik;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import unnamed.WorkerPools;
import unnamed.RefreshTask;

class WorkRefreshListener implements PropertyChangeListener
{
    //##################################################################################################
    private final TalbeVik app;
    //##################################################################################################
    WorkRefreshListener(TalbeVik owner)
    {
        app = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        if(WorkerPools.refreshTask != null)
        {
            if(!WorkerPools.refreshTask.isDone())
                WorkerPools.refreshTask.cancel(true);

            WorkerPools.refreshTask = null;
        }

        // The event's contents are ignored, so each notification starts exactly one fresh refresh.
        WorkerPools.refreshTask = new RefreshTask();
        WorkerPools.executor.submit(WorkerPools.refreshTask);
    }
}
