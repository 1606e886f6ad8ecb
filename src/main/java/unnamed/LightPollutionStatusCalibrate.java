/*
 * Sets the shared message to the calibration status line and appends it to the output area when
 * queued on the event thread.
 */
package unnamed;

class LightPollutionStatusCalibrate implements Runnable {

	final LightPollutionTask worker;

	LightPollutionStatusCalibrate(LightPollutionTask worker) {
		this.worker = worker;
	}

	@Override
	public void run() {
		TaskPanel.sharedMessage = "calibrating background using model values..." + System.lineSeparator();
		TaskPanel.outputArea.append(TaskPanel.sharedMessage);
	}
}
