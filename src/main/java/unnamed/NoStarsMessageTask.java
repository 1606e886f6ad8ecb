/*
 * Appends a no-stars notice and a blank line to the shared output area; posted when analyseStars
 * reports failure for a box.
 */
package unnamed;

class NoStarsMessageTask implements Runnable
{
	final StarColorCalibrationTask task;
	
	NoStarsMessageTask(StarColorCalibrationTask task) 
	{
		this.task = task;
	}

	@Override
	public void run() 
	{
		TaskPanel.outputArea.append("no stars detected..." + System.lineSeparator() + System.lineSeparator());
	}
}
