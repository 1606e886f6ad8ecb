/*
 * Drives the vignetting correction as a Swing background worker whose constructor locks the
 * panel's correction buttons until done() unlocks them. compute fits a new model from the area
 * select boxes or reuses panel.taskResult, then either divides a copy of the frame by the model
 * and neutralizes its background, or shows the model as an image. Sub-workers are polled every 100
 * ms, checking isCancelled so a cancel ends the chain early, while progress advances through fixed
 * bands from 1 to 100. done() prints per-channel background, RMS and notes, and after a fit stores
 * each box's largest residual deviation before redrawing.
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

/**
 * Same flow as LightPollutionTask, but fits a divisive vignetting model, then divides and
 * neutralizes the background.
 */
class VignettingModelTask extends SwingWorker<Object[], Void> {

	/**
	 * Frame being corrected; slot 1 must be a BufferedImage, the template for the model image.
	 * Cleared at the end of done().
	 */
	private Object[] frameData;
	/**
	 * Forwarded unchanged to BackgroundModelTask.
	 */
	private int modelParam;
	/**
	 * Chooses between fitting from the boxes and reusing panel.taskResult; it also gates the
	 * per-box residual update in done().
	 */
	private boolean calculateModel;

	final TaskPanel panel;

	/**
	 * Disables and greys the four correction controls so nothing else runs against the panel
	 * meanwhile; done() re-enables them.
	 */
	VignettingModelTask(TaskPanel panel, Object[] frameData, int modelParam, boolean calculateModel) {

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
		// Worker-thread entry; compute's result, null on an early exit, reaches done() through
		// get().
		return compute();
	}

	protected Object[] compute() {

		// Progress values are clamped to 100 because SwingWorker accepts only 0 to 100.
		setProgress(Math.min(1, 100));

		Object[] modelObject = null;

		if (calculateModel) {

			// Static handle so done() can close the dialog on every ending.
			TaskPanel.currentHandle = new ProgressDialog("Please wait, calculating vignetting model...", TalbeVik.dialogIcon);

			int[][] boxes = panel.getBoxCoordinates();

			SwingUtilities.invokeLater(new VignettingStatusBoxes(this));

			// Constant estimator settings fed positionally to LocationScaleEstimateWorker, with
			// the boxes as regions.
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

			// Sleeps in 100 ms steps and ignores interrupts; only a cancel of this task stops the
			// wait and also interrupts the sub-worker.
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

			// Any failure or cancellation of the estimator cancels this task, so the next check
			// returns null.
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

			// Slot 0 has one x,y per box; slot 1 has one scale per band and box, read as
			// [band][box].
			int[][] baseLocation = (int[][]) locScaleObject[0];
			double[][] baseScale = (double[][]) locScaleObject[1];
			locScaleObject = null;

			// per band: box x, box y and the measured background value
			double[][][] baseModel = new double[panel.numBands][boxes.length][3];
			// Example: 2 bands and 4 boxes give a 2x4x3 array whose entry [1][3] is {x3, y3,
			// scale[1][3]}.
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

			// Empty image matching the frame's image, filled with the model by
			// BackgroundModelTask.
			BufferedImage modelImageSource = ImageTransforms.createLike((BufferedImage) frameData[1], false);

			if (this.isCancelled()) {
				baseModel = null;
				modelImageSource = null;
				return null;
			}

			setProgress(Math.min(10, 100));

			SwingUtilities.invokeLater(new VignettingStatusModel(this));

			// poly true with sub false selects the divisive vignetting model, unlike the
			// light-pollution task.
			boolean poly = true;
			boolean sub = false;

			BackgroundModelTask modelTask = new BackgroundModelTask(modelImageSource, baseModel, poly, sub, modelParam);
			// Executed directly rather than through a pool so its progress can be polled.
			modelTask.execute();

			baseModel = null;
			modelImageSource = null;

			// An interrupt returns null immediately here. Model progress maps onto 10 to 39, e.g.
			// 80 gives 10 + 23.2 = 33.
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

			// Errors here are reported in a dialog but do not cancel this task.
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

			TaskPanel.currentHandle = new ProgressDialog("Please wait, using current vignetting model...", TalbeVik.dialogIcon);

			// Reuses the stored model without reading the boxes.
			modelObject = panel.taskResult;
		}

		// Selected toggle yields the corrected frame; otherwise the model is displayed.
		if (panel.showCorrectedToggle.isSelected()) {

			Object[] frameDataCopy = ImageFrames.copyAndCrop(frameData, false);

			if (this.isCancelled()) {
				frameDataCopy = null;
				return null;
			}

			setProgress(Math.min(45, 100));

			SwingUtilities.invokeLater(new VignettingStatusDivide(this));

			// Its return value is discarded; get() below only reports failures.
			FlatFieldCalibrator lpmcWorker = new FlatFieldCalibrator(modelObject, frameDataCopy);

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
				WorkerErrorDialog.showWorkerError(e, "VignetteModelCalibration");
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

			SwingUtilities.invokeLater(new VignettingStatusNeutralize(this));

			// Its result replaces frameDataCopy and is what the viewer shows.
			BackgroundNeutralizer bgWorker = new BackgroundNeutralizer(frameDataCopy);

			WorkerPools.backgroundPool.submit(bgWorker);

			while (!bgWorker.isDone()) {

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}

				if (this.isCancelled()) {
					bgWorker.cancel(true);
					bgWorker = null;
					frameDataCopy = null;
					return null;
				}

				// Maps neutralizer progress onto 55 to 75 without clamping, e.g. 40 gives 55 + 8 =
				// 63.
				setProgress((int) (55.0 + bgWorker.getProgress() * 0.2));
			}

			try {
				frameDataCopy = (Object[]) bgWorker.get();
			} catch (InterruptedException ignore) {
				this.cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, "BackgroundNeutralizerWorker");
				this.cancel(true);
			} catch (CancellationException ignore) {
				this.cancel(true);
			}
			bgWorker = null;

			if (this.isCancelled()) {
				frameDataCopy = null;
				return null;
			}

			setProgress(Math.min(75, 100));

			SwingUtilities.invokeLater(new VignettingStatusSend(this));

			// Clear the flag first so the loop waits for this display; preview progress maps onto
			// 75 to 99, e.g. 25 gives 81.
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

			// When reusing, these slot edits change panel.taskResult itself, since modelObject is
			// that array.
			modelObject[2] = 0;
			modelObject[16] = new File("current vignetting model");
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

		// Both paths return the model array, not the displayed frame; done() reads its statistics.
		return modelObject;
	}

	@Override
	public void done() {
		Object[] results = null;
		try {
			results = get();
			double[] backgroundArray = (double[]) results[5];
			double[] rmsArray = (double[]) results[12];
			String[] modelTypeArray = (String[]) results[13];
			TaskPanel.outputArea.append("model type: " + modelTypeArray[0] + System.lineSeparator());
			// Slot 29 holds per-channel notes, so it needs at least as many entries as the RMS
			// array.
			String[] notes = (String[]) results[29];
			for (int i = 0; i < rmsArray.length; i++) {
				TaskPanel.outputArea.append("ch = " + (i + 1) + " bg = " + ScientificFormatter.formatScientific(backgroundArray[i], 9) + " RMS "
						+ ScientificFormatter.formatScientific(rmsArray[i], 9) + " RMS/bg = "
						+ ScientificFormatter.formatScientific((rmsArray[i] / backgroundArray[i]) * 100, 9) + " %" + System.lineSeparator());
				TaskPanel.outputArea.append(notes[i] + System.lineSeparator());
			}
			// Blank line closes the per-channel report.
			TaskPanel.outputArea.append(System.lineSeparator());
			double[][] residualArray = (double[][]) results[14];
			if (calculateModel) {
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
					// Clipped median as the centre, then the spread of the whole row about it.
					clipped = SigmaClipper.clipDoubleArray(TalbeVik.clipMethodNames[1], residual, 3, 2.0, false, false);
					double median = Statistics.median(clipped, false);
					clipped = null;
					double sigma = Statistics.stdDevAroundCenter(residualArray[i], median, false);
					for (int j = 0; j < residualArray[i].length; j++) {
						double[] sigmaCounts;
						sigmaCounts = (double[]) WorkerPools.areaBoxes.get(j);
						// Example: residual -5, median 1, sigma 3 gives 2.0 sigmas; slot 8 keeps
						// the largest value over all rows.
						double sMax = Math.abs((residualArray[i][j] - median) / sigma);
						if (sMax > sigmaCounts[8]) {
							sigmaCounts[8] = sMax;
						}
						sigmaCounts = null;
					}
				}
			}
			// GL display only when all three flags hold; otherwise the Swing panel is repainted.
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
			WorkerErrorDialog.showWorkerError(e, "CreateVignettModelAndShowResultTask");
		} catch (CancellationException ignore) {
		}

		// Runs whether the task finished, failed or was cancelled.
		if (TaskPanel.currentHandle != null) {
			TaskPanel.currentHandle.close();
			TaskPanel.currentHandle = null;
		}
		// Toggle label and colours reflect which view was produced.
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

		// Releases the frame now that the run is over.
		frameData = null;

		// Puts back the saved panel message and colour when one exists.
		if (panel.savedMessageText != null) {
			panel.messageArea.setText(panel.savedMessageText);
			panel.messageArea.setForeground(panel.savedMessageColor);
		}

		System.gc();

	}
}
