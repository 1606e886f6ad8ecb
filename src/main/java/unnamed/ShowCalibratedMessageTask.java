/*
 * Appends the text TaskPanel.sharedMessage holds when the task runs to the output area.
 */
package unnamed;

class ShowCalibratedMessageTask implements Runnable
{
	final StarColorCalibrationTask task;

	ShowCalibratedMessageTask(StarColorCalibrationTask task) 
	{
		this.task = task;
	}
	
	@Override
	public void run() 
	{
		TaskPanel.outputArea.append(TaskPanel.sharedMessage);
	}
}
