/*
 * Opens the vignetting correction frame when run, queued after its file-based worker starts.
 */
package unnamed;

class VignettingStarter implements Runnable {

	final TaskPanel2 taskPanel;

	VignettingStarter(final TaskPanel2 taskPanel) {
		this.taskPanel = taskPanel;
	}

	@Override
	public void run() {

		taskPanel.showTaskFrame("Remove Vignetting Task");

	}

}
