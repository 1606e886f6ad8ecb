/*
 * Opens the panel's background calibration frame when run, queued via invokeLater after the
 * file-based worker starts.
 */
package unnamed;

class BackgroundCalibrationStarter implements Runnable {

	final TaskPanel2 taskPanel;

	BackgroundCalibrationStarter(final TaskPanel2 taskPanel) {
		this.taskPanel = taskPanel;
	}

	@Override
	public void run() {

		taskPanel.showTaskFrame("Calibrate Background Task");

	}

}
