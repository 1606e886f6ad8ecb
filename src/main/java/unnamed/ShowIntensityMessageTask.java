/*
 * Sets TaskPanel.sharedMessage to the per-channel star intensity notice, then appends that same
 * text to the output area.
 */
package unnamed;

class ShowIntensityMessageTask implements Runnable
{
	final StarColorCalibrationTask task;

	ShowIntensityMessageTask(StarColorCalibrationTask task) 
	{
		this.task = task;
	}
	
	@Override
	public void run() 
	{
		TaskPanel.sharedMessage = "getting star intensity values per channel from current area select boxes" + System.lineSeparator()
			+ System.lineSeparator();
		TaskPanel.outputArea.append(TaskPanel.sharedMessage);
	}
}
