/*
 * Opens the star color calibration frame when run, queued after its file-based worker starts.
 */
package unnamed;

class StarColorStarter implements Runnable {

	final TaskPanel2 taskPanel;

	StarColorStarter(final TaskPanel2 taskPanel) {
		this.taskPanel = taskPanel;
	}

	@Override
	public void run() {

		taskPanel.showTaskFrame("Star Color Calibration Task");

	}

}
