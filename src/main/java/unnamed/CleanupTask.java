package unnamed;

import talbeVik.ConsolePanel;

import javax.swing.SwingWorker;

/**
 * Last task of a calibration run. It waits until the run's tasks have all been submitted and the
 * masters have been assigned to the lights (the status task sets hotPixelSkipped when it ends,
 * whatever the outcome), then closes the progress dialog and opens the calibration for the steps
 * that wait on CalibrationPanel.calibrationEnabled, and refreshes the frame list.
 */
class CleanupTask extends SwingWorker<Object, Object> {

	final CalibrationPanel owner;

	CleanupTask(CalibrationPanel owner) {
		this.owner = owner;
	}

	@Override
	protected Object doInBackground() {
		// Polls every 100 ms until both flags are set. An interrupt ends the wait early, and done
		// still closes the dialog and opens the calibration.
		while (!owner.calibrated || !owner.hotPixelSkipped) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return null;
			}
		}
		return null;
	}

	@Override
	public void done() {
		ConsoleLogger.progressDialog.close();
		ConsolePanel.writeLine("2) CALIBRATE: " + (CalibrationPanel.calibrationCancelled ? "stopped" : "finished"));
		// the frame list marks the lights with their assigned masters (" CA")
		FrameDetailsUpdater updater = new FrameDetailsUpdater(false, null, null, false, false, false, true, true, null, null);
		// The updater is registered as a listener on itself.
		updater.addPropertyChangeListener(updater);
		WorkerPools.executor.submit(updater);
		// Steps that wait on this flag may start as soon as it is set, after the frame list
		// refresh has been submitted.
		CalibrationPanel.calibrationEnabled = true;
		AppState.finish(new String("2) CALIBRATE"));
	}
}
