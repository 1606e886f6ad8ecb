/*
 * Records the box-sampling status line in the shared message and appends it to the output area
 * once LightPollutionTask queues it through invokeLater.
 */
package unnamed;

class LightPollutionStatusBoxes implements Runnable {

	final LightPollutionTask worker;

	LightPollutionStatusBoxes(LightPollutionTask worker) {
		this.worker = worker;
	}

	@Override
	public void run() {
		TaskPanel.sharedMessage = "getting background data from current area select boxes..." + System.lineSeparator();
		TaskPanel.outputArea.append(TaskPanel.sharedMessage);
	}
}
