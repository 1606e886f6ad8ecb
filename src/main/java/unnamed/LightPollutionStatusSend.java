/*
 * Stores the hand-off-to-viewer status line in the shared message and appends it to the output
 * area on the event thread.
 */
package unnamed;

class LightPollutionStatusSend implements Runnable {

	final LightPollutionTask worker;

	LightPollutionStatusSend(LightPollutionTask worker) {
		this.worker = worker;
	}

	@Override
	public void run() {
		TaskPanel.sharedMessage = "sending calibrated image to image viewer..." + System.lineSeparator();
		TaskPanel.outputArea.append(TaskPanel.sharedMessage);
	}
}
