/*
 * Appends a notice that star colors could not be determined to the shared output area, followed by
 * a blank line.
 */
package unnamed;

class ColorFailureMessageTask implements Runnable
{
	final StarColorCalibrationTask task;

	ColorFailureMessageTask(StarColorCalibrationTask task) 
	{
		this.task = task;
	}
	
	@Override
	public void run() 
	{
		TaskPanel.outputArea.append("could not get color of stars..." + System.lineSeparator() + System.lineSeparator());
	}
}
