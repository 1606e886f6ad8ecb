/*
 * Puts the model-fitting status line into the shared message and appends it to the output area
 * when run via invokeLater.
 */
package unnamed;

class LightPollutionStatusModel implements Runnable {

	final LightPollutionTask worker;

	LightPollutionStatusModel(LightPollutionTask worker) {
		this.worker = worker;
	}

	@Override
	public void run() {
		TaskPanel.sharedMessage = "calculating light-pollution model from current area select boxes..." + System.lineSeparator();
		TaskPanel.outputArea.append(TaskPanel.sharedMessage);
	}
}
