/*
 * Runnable posted by CalibrateBackgroundTask that stores a box-sampling notice in
 * TaskPanel.sharedMessage and appends it to the output area.
 */
package unnamed;

class LocalBackgroundNotice implements Runnable {
	
	final CalibrateBackgroundTask calibrationTask;
	
	LocalBackgroundNotice(final CalibrateBackgroundTask t) {
		super();
		calibrationTask = t;
	}

	@Override
	public void run() {
	    TaskPanel.sharedMessage = "getting local background data from current area select boxes..." + System.lineSeparator();
	    TaskPanel.outputArea.append(TaskPanel.sharedMessage);		
	}
}
