/*
 * Runs the light-pollution correction as a Swing background worker. The constructor locks the
 * panel's correction buttons. compute either fits a fresh subtractive background model from the
 * area select boxes or reuses panel.taskResult, then either subtracts and calibrates a copy of the
 * frame or shows the model itself. Each sub-step is submitted to a pool or executed, then polled
 * every 100 ms with isCancelled checks so a cancel stops the chain early. Progress moves through
 * fixed bands (1, 5, 10 to 39, 40, 45, 55, 60, 75 to 99, 100). done() prints per-channel
 * statistics, updates per-box residual maxima after a fit, redraws the viewer and unlocks the
 * controls.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class LightPollutionTask extends SwingWorker<Object[], Void> {

	/**
	 * Frame array being corrected; slot 1 must hold a BufferedImage, which serves as the shape
	 * template for the model image. Released at the end of done().
	 */
	private Object[] frameData;
	/**
	 * Passed unchanged to BackgroundModelTask as its last argument.
	 */
	private int modelParam;
	/**
	 * True fits a new model from the area select boxes; false reuses panel.taskResult and also
	 * skips the per-box residual update in done().
	 */
	private boolean calculateModel;

	final TaskPanel panel;

	/**
	 * Greys out and disables the toggle, undo and both remove buttons so no second run or edit can
	 * start; done() restores all four.
	 */
	LightPollutionTask(TaskPanel panel, Object[] frameData, int modelParam, boolean calculateModel) {
		this.panel = panel;
		this.frameData = frameData;
		this.modelParam = modelParam;
		this.calculateModel = calculateModel;

		PreviewStretchWorker.scheduleUpdate(false);

		WorkerPools.resetPools();

		panel.showCorrectedToggle.setEnabled(false);
		panel.showCorrectedToggle.setForeground(Color.LIGHT_GRAY);
		panel.undoButton.setEnabled(false);
		panel.undoButton.setForeground(Color.LIGHT_GRAY);
		panel.removeYellowButton.setEnabled(false);
		panel.removeYellowButton.setForeground(Color.LIGHT_GRAY);
		panel.removeRedButton.setEnabled(false);
		panel.removeRedButton.setForeground(Color.LIGHT_GRAY);
	}

	@Override
	protected Object[] doInBackground() {
		// Runs on the worker thread; whatever compute returns, including null after an early exit,
		// is what get() yields in done().
		return compute();
	}

	protected Object[] compute() {

		// Every setProgress value is wrapped in Math.min(..., 100) because SwingWorker rejects
		// progress outside 0 to 100.
		setProgress(Math.min(1, 100));

		Object[] modelObject = null;

		if (calculateModel) {

			// Kept in a static slot so done() can close it however the run ends.
			TaskPanel.currentHandle = new ProgressDialog("Please wait, calculating light pollution model...", TalbeVik.dialogIcon);

			int[][] boxes = panel.getBoxCoordinates();

			SwingUtilities.invokeLater(new LightPollutionStatusBoxes(this));

			// Fixed estimator settings passed positionally to LocationScaleEstimateWorker; regions
			// is simply the box array.
			String locationMethod = TalbeVik.locationMethodNames[1];
			String scaleMethod = TalbeVik.scaleMethodNames[1];
			boolean worldCoords = true;
			int clipMethod = -1;
			int clipParameter = -1;
			int randomTimes = -1;
			boolean internalPixels = true;
			int pixelSelectionMethod = 0;
			int[][] regions = boxes;
			boolean done = false;

			LocationScaleEstimateWorker lpmWorker = new LocationScaleEstimateWorker(frameData, null, locationMethod, scaleMethod, worldCoords, clipMethod, clipParameter, randomTimes,
					internalPixels, pixelSelectionMethod, regions, done);

			WorkerPools.locationPool.submit(lpmWorker);

			// Polls every 100 ms; interrupts are swallowed, so only cancelling this task ends the
			// wait early, and that also cancels the sub-worker with interruption.
			while (!lpmWorker.isDone()) {

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}

				if (this.isCancelled()) {
					lpmWorker.cancel(true);
					lpmWorker = null;
					boxes = null;
					return null;
				}
			}

			// get() surfaces the sub-worker's failure or cancellation; each is turned into
			// cancelling this task so the check below returns null.
			try {
				lpmWorker.get();
			} catch (InterruptedException ignore) {
				this.cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, "LokationAndScaleEstimateWorker");
				this.cancel(true);
			} catch (CancellationException ignore) {
				this.cancel(true);
			}

			if (this.isCancelled()) {
				lpmWorker = null;
				boxes = null;
				return null;
			}

			Object[] locScaleObject = lpmWorker.getResults();
			lpmWorker = null;

			// Slot 0 holds one x,y location per box and slot 1 one scale value per band and box,
			// indexed [band][box].
			int[][] baseLocation = (int[][]) locScaleObject[0];
			double[][] baseScale = (double[][]) locScaleObject[1];
			locScaleObject = null;

			// per band: box x, box y and the measured background value
			double[][][] baseModel = new double[panel.numBands][boxes.length][3];
			// Example: with 3 bands and 2 boxes the array is 3x2x3 and baseModel[2][1] becomes {x
			// of box 1, y of box 1, scale[2][1]}; box positions repeat for every band.
			for (int i = 0; i < panel.numBands; i++) {
				for (int j = 0; j < boxes.length; j++) {
					if (this.isCancelled()) {
						boxes = null;
						baseLocation = null;
						baseScale = null;
						baseModel = null;
						return null;
					}
					baseModel[i][j][0] = baseLocation[j][0];
					baseModel[i][j][1] = baseLocation[j][1];
					baseModel[i][j][2] = baseScale[i][j];
				}
			}
			baseLocation = null;
			baseScale = null;
			boxes = null;

			if (this.isCancelled()) {
				baseModel = null;
				return null;
			}

			setProgress(Math.min(5, 100));

			// Blank image shaped like the frame's image, handed to BackgroundModelTask as the
			// model target.
			BufferedImage modelImageSource = ImageTransforms.createLike((BufferedImage) frameData[1], false);

			if (this.isCancelled()) {
				baseModel = null;
				modelImageSource = null;
				return null;
			}

			setProgress(Math.min(10, 100));

			SwingUtilities.invokeLater(new LightPollutionStatusModel(this));

			// No polynomial, subtractive model; VignettingModelTask passes the opposite pair.
			boolean poly = false;
			boolean sub = true;

			BackgroundModelTask modelTask = new BackgroundModelTask(modelImageSource, baseModel, poly, sub, modelParam);
			// Started with execute() rather than a pool, so its own progress can be read in the
			// loop below.
			modelTask.execute();

			baseModel = null;
			modelImageSource = null;

			// Unlike the other waits, an interrupt here returns null at once. Model progress 0 to
			// 100 maps onto 10 to 39, e.g. 50 gives 10 + 14.5 = 24.
			while (!modelTask.isDone()) {

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					if (modelTask != null) {
						modelTask = null;
					}
					return null;
				}

				int progress = (int) (10.0 + modelTask.getProgress() / 100.0 * 29.0);
				setProgress(Math.min(progress, 100));
			}

			// Failures here show a dialog but, unlike the other steps, do not cancel this task.
			try {
				modelObject = modelTask.get();
			} catch (InterruptedException ignore) {
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, "CreateBackgroundModelObject");
			} catch (CancellationException ignore) {
			}
			modelTask = null;

			if (this.isCancelled()) {
				modelObject = null;
				return null;
			}

			setProgress(Math.min(40, 100));

		} else {

			TaskPanel.currentHandle = new ProgressDialog("Please wait, using current light pollution model...", TalbeVik.dialogIcon);

			// Reuses the model from the previous run; the boxes are not read in this branch.
			modelObject = panel.taskResult;
		}

		// A selected toggle produces the corrected image; otherwise the model itself is displayed.
		if (panel.showCorrectedToggle.isSelected()) {

			Object[] frameDataCopy = ImageFrames.copyAndCrop(frameData, false);

			if (this.isCancelled()) {
				frameDataCopy = null;
				return null;
			}

			setProgress(Math.min(45, 100));

			SwingUtilities.invokeLater(new LightPollutionStatusSubtract(this));

			// get() below serves only to surface failures; the calibrator's return value is not
			// kept.
			LightPollutionCalibrator lpmcWorker = new LightPollutionCalibrator(modelObject, frameDataCopy);

			WorkerPools.calibrationPool.submit(lpmcWorker);

			while (!lpmcWorker.isDone()) {

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}

				if (this.isCancelled()) {
					lpmcWorker.cancel(true);
					lpmcWorker = null;
					frameDataCopy = null;
					return null;
				}
			}

			try {
				lpmcWorker.get();
			} catch (InterruptedException ignore) {
				this.cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, "LightPollutionModelCalibration");
				this.cancel(true);
			} catch (CancellationException ignore) {
				this.cancel(true);
			}
			lpmcWorker = null;

			if (this.isCancelled()) {
				frameDataCopy = null;
				return null;
			}

			setProgress(Math.min(55, 100));

			if (this.isCancelled()) {
				frameDataCopy = null;
				return null;
			}

			setProgress(Math.min(60, 100));

			SwingUtilities.invokeLater(new LightPollutionStatusCalibrate(this));

			// Slot 5 of the model is the per-channel background array that done() prints as bg.
			BlockCalibrationWorker calibWorker = new BlockCalibrationWorker(frameDataCopy, (double[]) modelObject[5]);

			WorkerPools.backgroundPool.submit(calibWorker);

			while (!calibWorker.isDone()) {

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}

				if (this.isCancelled()) {
					calibWorker.cancel(true);
					calibWorker = null;
					frameDataCopy = null;
					return null;
				}
			}

			try {
				// The calibrated frame replaces frameDataCopy and is what the viewer receives.
				frameDataCopy = calibWorker.get();
			} catch (InterruptedException ignore) {
				this.cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, "BackGroundCalibraterWorker");
				this.cancel(true);
			} catch (CancellationException ignore) {
				this.cancel(true);
			}
			calibWorker = null;

			frameDataCopy[30] = frameDataCopy[28];

			if (this.isCancelled()) {
				frameDataCopy = null;
				return null;
			}

			setProgress(Math.min(75, 100));

			SwingUtilities.invokeLater(new LightPollutionStatusSend(this));

			// The flag is reset before displayFrame so the loop waits for this display, not a true
			// left from an earlier one. Preview progress maps onto 75 to 99, e.g. 50 gives 87.
			PreviewStretchWorker.finished = false;
			ImageLoaderTask.displayFrame(frameDataCopy);
			frameDataCopy = null;
			// wait until the viewer has finished showing the image
			while (!PreviewStretchWorker.finished) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return null;
				}
				int progress = (int) (75.0 + WorkerPools.previewWorker.getProgress() / 100.0 * 24.0);
				setProgress(Math.min(progress, 100));
			}

		} else {

			// When reusing, modelObject is panel.taskResult itself, so these slot changes persist
			// on the panel's stored model.
			modelObject[2] = 0;
			modelObject[16] = new File("current light pollution model");
			modelObject[24] = TalbeVik.keywords[5];

			PreviewStretchWorker.finished = false;
			ImageLoaderTask.displayFrame(modelObject);
			while (!PreviewStretchWorker.finished) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return null;
				}
				int progress = (int) (75.0 + WorkerPools.previewWorker.getProgress() / 100.0 * 24.0);
				setProgress(Math.min(progress, 100));
			}
		}

		setProgress(Math.min(100, 100));

		// On both paths the model array, not the displayed frame, is returned and read by done().
		return modelObject;
	}

	@Override
	public void done() {
		Object[] results = null;
		try {
			results = get();
			// Slots 5, 12, 13 and 14 hold the per-channel background, per-channel RMS, model type
			// names and residual rows.
			double[] backgroundArray = (double[]) results[5];
			double[] rmsArray = (double[]) results[12];
			String[] modelTypeArray = (String[]) results[13];
			TaskPanel.outputArea.append("model type: " + modelTypeArray[0] + System.lineSeparator());
			for (int i = 0; i < rmsArray.length; i++) {
				// Example: bg 200 and RMS 3 print RMS/bg = 1.5 %.
				TaskPanel.outputArea.append("ch = " + (i + 1) + " bg = " + ScientificFormatter.formatScientific(backgroundArray[i], 9) + " RMS "
						+ ScientificFormatter.formatScientific(rmsArray[i], 9) + " RMS/bg = "
						+ ScientificFormatter.formatScientific((rmsArray[i] / backgroundArray[i]) * 100, 9) + " %" + System.lineSeparator());
			}
			double[][] residualArray = (double[][]) results[14];
			if (calculateModel) {
				// Resets slot 8 of every area select box before the maxima below are collected.
				for (int i = 0; i < WorkerPools.areaBoxes.size(); i++) {
					((double[]) WorkerPools.areaBoxes.get(i))[8] = 0;
					double[] clipped;
					clipped = null;
				}
				// record the largest residual deviation in sigmas per box
				for (int i = 0; i < residualArray.length; i++) {
					double[] clipped;
					double[] residual = residualArray[i];
					clipped = null;
					// Median of the clipped residuals, then the spread of the full unclipped row
					// around that median.
					clipped = SigmaClipper.clipDoubleArray(TalbeVik.clipMethodNames[1], residual, 3, 2.0, false, false);
					double median = Statistics.median(clipped, false);
					clipped = null;
					double sigma = Statistics.stdDevAroundCenter(residualArray[i], median, false);
					for (int j = 0; j < residualArray[i].length; j++) {
						double[] sigmaCounts;
						// areaBoxes is indexed by residual column j, so it needs at least as
						// many entries as there are columns.
						sigmaCounts = (double[]) WorkerPools.areaBoxes.get(j);
						// Deviation in sigmas, e.g. residual 7, median 1, sigma 2 gives 3.0; slot
						// 8 keeps the maximum over all rows.
						double sMax = Math.abs((residualArray[i][j] - median) / sigma);
						if (sMax > sigmaCounts[8]) {
							sigmaCounts[8] = sMax;
						}
						sigmaCounts = null;
					}
				}
			}
			// The GL viewer is used only when all three flags are set; otherwise the Swing image
			// panel repaints.
			if (TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled) {
				WorkerPools.glViewer.display();
			} else {
				WorkerPools.imagePanel.repaint();
			}
			results = null;
			backgroundArray = null;
			residualArray = null;
			rmsArray = null;
			modelTypeArray = null;
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, "CreateLightPollutionModelAndShowResultTask");
		} catch (CancellationException ignore) {
		}

		// Cleanup below runs after success, failure or cancellation alike.
		if (TaskPanel.currentHandle != null) {
			TaskPanel.currentHandle.close();
			TaskPanel.currentHandle = null;
		}
		// Toggle text and colours show which view the run produced.
		panel.showCorrectedToggle.setEnabled(true);
		if (panel.showCorrectedToggle.isSelected()) {
			panel.showCorrectedToggle.setText("SHOW CORRECTED IMAGE");
			panel.showCorrectedToggle.setForeground(Color.WHITE);
			panel.showCorrectedToggle.setBackground(new Color(25, 100, 25));
		} else {
			panel.showCorrectedToggle.setText("SHOW CORRECTION MODEL");
			panel.showCorrectedToggle.setForeground(new Color(25, 100, 25));
			panel.showCorrectedToggle.setBackground(Color.WHITE);
		}

		panel.undoButton.setEnabled(true);
		panel.undoButton.setForeground(Color.BLACK);
		panel.removeYellowButton.setEnabled(true);
		panel.removeYellowButton.setForeground(Color.BLACK);
		panel.removeRedButton.setEnabled(true);
		panel.removeRedButton.setForeground(Color.BLACK);

		// Drops the frame reference once the run is over.
		frameData = null;

		// Restores the message text and colour saved on the panel, if any were saved.
		if (panel.savedMessageText != null) {
			panel.messageArea.setText(panel.savedMessageText);
			panel.messageArea.setForeground(panel.savedMessageColor);
		}

		System.gc();
	}
}
