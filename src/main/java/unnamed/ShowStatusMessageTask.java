/*
 * Appends the text TaskPanel.sharedMessage holds when the task runs to the output area.
 */
package unnamed;

class ShowStatusMessageTask implements Runnable
{
	final StarColorCalibrationTask task;

	ShowStatusMessageTask(StarColorCalibrationTask task) 
	{
		this.task = task;
	}
	
	@Override
	public void run() 
	{
		TaskPanel.outputArea.append(TaskPanel.sharedMessage);
	}
}
