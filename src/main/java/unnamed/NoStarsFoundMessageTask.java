/*
 * Appends a no-stars notice and a blank line to the shared output area; posted when candidate
 * detection finds nothing in a box.
 */
package unnamed;

class NoStarsFoundMessageTask implements Runnable
{
	final StarColorCalibrationTask task;

	NoStarsFoundMessageTask(StarColorCalibrationTask task) 
	{
		this.task = task;
	}
	
	@Override
	public void run() 
	{
		TaskPanel.outputArea.append("no stars detected..." + System.lineSeparator() + System.lineSeparator());	
	}
}
