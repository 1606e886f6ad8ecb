/*
 * Waits in the background until a delay has passed and the owning console panel is no longer busy,
 * then asks it to show itself unless the task was cancelled.
 */
package unnamed;

import javax.swing.SwingWorker;

class DelayedTask extends SwingWorker
{
    private long delayMillis;
    final ConsolePanel owner;

    DelayedTask(ConsolePanel dialog, long millis)
    {
        super();
        owner=dialog;
        delayMillis = millis;
    }

    protected Void waitThenRun()
    {
        try
        {
            Thread.sleep(delayMillis);
        }
        catch (InterruptedException e)
        {
            cancel(true);
        }
        // Polls the owner's busy flag, sleeping the same delay between checks; an interrupt
        // cancels the task, but the loop still runs until busy is false.
        while (owner.busy)
        {
            try
            {
       	        Thread.sleep(delayMillis);
            }
	        catch (InterruptedException e)
	        {
	            cancel(true);
	        }
        }
        if (isCancelled()) return null;
        else
        {
            owner.showPanel();
        }
        return null;
    }

    @Override
	protected Object doInBackground()
    {
    	return waitThenRun();
    }
}
