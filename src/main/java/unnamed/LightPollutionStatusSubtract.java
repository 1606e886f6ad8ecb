/*
 * Writes the model-subtraction status line into the shared message and appends it to the output
 * area when queued by invokeLater.
 */
package unnamed;

class LightPollutionStatusSubtract implements Runnable {

	final LightPollutionTask worker;

	LightPollutionStatusSubtract(LightPollutionTask worker) {
		this.worker = worker;
	}

	@Override
	public void run() {
		TaskPanel.sharedMessage = "subtracting model from image..." + System.lineSeparator();
		TaskPanel.outputArea.append(TaskPanel.sharedMessage);
	}
}
