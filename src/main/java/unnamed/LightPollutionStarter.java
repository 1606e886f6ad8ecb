/*
 * Opens the light pollution frame when run; the title string must exactly match a branch in
 * showTaskFrame.
 */
package unnamed;

class LightPollutionStarter implements Runnable {

	final TaskPanel2 taskPanel;

	LightPollutionStarter(final TaskPanel2 taskPanel) {
		this.taskPanel = taskPanel;
	}

	@Override
	public void run() {

		taskPanel.showTaskFrame("Remove Light Pollution/ Gradients Task");

	}

}
