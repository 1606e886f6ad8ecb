/*
 * Restarts the refresh work whenever a property change arrives, whatever the event holds: any
 * RefreshTask not yet done is cancelled with cancel(true), the field is cleared, and a new task is
 * handed to WorkerPools.executor.
 */
package talbeVik;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import unnamed.WorkerPools;
import unnamed.RefreshTask;

class WorkRestartListener implements PropertyChangeListener
{
    //##################################################################################################
    private final TalbeVik app;
    //##################################################################################################
    WorkRestartListener(TalbeVik owner)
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

        // Only the newest task is kept in WorkerPools.refreshTask, so the next event cancels this
        // one if it is still running.
        WorkerPools.refreshTask = new RefreshTask();
        WorkerPools.executor.submit(WorkerPools.refreshTask);
    }
}
