package unnamed;

/**
 * Event-thread notice for a box where stars were not found or failed later stages.
 */
class NoStarsMessageTaskAlt implements Runnable
{
	final StarColorCalibrationTask task;

	NoStarsMessageTaskAlt(StarColorCalibrationTask task) 
	{
		this.task = task;
	}
	
	@Override
	public void run() 
	{
		TaskPanel.outputArea.append("no stars detected..." + System.lineSeparator() + System.lineSeparator());	
	}
}
