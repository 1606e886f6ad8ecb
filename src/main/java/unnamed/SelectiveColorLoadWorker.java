/*
 * Prepares an RGB image for the colour balance tool on a background thread, and keeps this worker
 * running for as long as that tool is open. The constructor runs on the caller's thread: it
 * detaches the frame list's selection listener, clears the row selection, resets the viewer zoom
 * and schedules a preview update. loadAndPrepare then either loads a file through
 * GeneralImageLoader or copies an image array handed in. It converts the data to float no larger
 * than 1, estimates background location and scale, measures central saturation, shows the frame
 * and hands the image to a ColorBalancePanel. done() closes any dialog left open, clears the
 * references and reattaches the listener.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * The worker publishes no intermediate values and returns null. Its results go into the image
 * array and the ColorBalancePanel it creates.
 */
class SelectiveColorLoadWorker extends SwingWorker<Void, Object> {
	/**
	 * Created in loadAndPrepare on either input path and closed there once the image is shown or
	 * rejected. done() closes it when an early return left it open.
	 */
	private ProgressDialog2 progressDialog;
	private File file;
	/**
	 * The image to import when file is null. It is cleared once copied, so the worker holds no
	 * reference to the caller's frame data.
	 */
	private Object[] imageData;
	/**
	 * Its selectedImage is set to null in done(), whatever the outcome of the work.
	 */
	final SelectiveColorAction action;

	/**
	 * loadAndPrepare reads a file only when imgFile is set and image is null, and copies image
	 * only when imgFile is null and image is set.
	 */
	SelectiveColorLoadWorker(SelectiveColorAction action, File imgFile, Object[] image) {
		this.action = action;
		AppState.setFlags(false, false, false, true, false);

		file = imgFile;
		imageData = image;

		// remove the table selection listener
		WorkerPools.frameSelectionModel.removeListSelectionListener(WorkerPools.frameSelectionListener);

		// The selection is cleared after the listener is detached, so the deselection triggers no
		// frame load. done() adds the listener back but does not reselect the row.
		int activeRow = WorkerPools.frameTableView.getSelectedRow();

		// deselect current row
		if (activeRow != -1) {
			WorkerPools.frameTableView.removeRowSelectionInterval(activeRow, activeRow);		
		}

		AppState.busy = true;

		// The same three flags UiRefresher uses to choose a viewer: when all are set the OpenGL
		// canvas is on screen and its zoom is reset, otherwise the Swing panel's zoom is.
		if (TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled) {
			WorkerPools.glViewer.resetZoom();
		} else {
			WorkerPools.imagePanel.resetZoom();
		}

		PreviewStretchWorker.scheduleUpdate(false);
		// prepare clears WorkerPools.busy; the AppState.busy set above is a separate flag.
		WorkerPools.prepare();
	}

	/**
	 * Runs on the worker thread through doInBackground. It returns only after the
	 * ColorBalancePanel reports cancelled, and it returns null on every path. isCancelled() is
	 * checked between the long steps.
	 */
	protected Void loadAndPrepare() {
		Object[] image = null;
		
		if (file != null && imageData == null) {
			progressDialog = new ProgressDialog2("Please wait, loading image " + file.getName(), TalbeVik.mainWindow);
			double displayBlackPoint;
			double cropYcoord;
			double cropXcoord;
			boolean cropRequired;
			boolean flipVertical;
			String debayerMethod;
			String pixelMath;
			GeneralImageLoader imageLoader;
			
			// offsetPanel is the shared stretch panel. Its low, mid and high sliders are the black
			// point, white point and gamma sliders, each stored times 1000, so the default value
			// of 1000 gives 1.0.
			displayBlackPoint = WorkerPools.offsetPanel.lowSlider.getValue() / 1000.0;
			cropYcoord = WorkerPools.offsetPanel.midSlider.getValue() / 1000.0;
			cropXcoord = WorkerPools.offsetPanel.highSlider.getValue() / 1000.0;

			if (TalbeVik.checkOne.isSelected()) {
				cropRequired = true;
			} else {
				cropRequired = false;
			}

			if (TalbeVik.checkTwo.isSelected()) {
				flipVertical = true;
			} else {
				flipVertical = false;
			}

			// get debayering mode
			debayerMethod = TalbeVik.comboOne.getItemAt(TalbeVik.comboOne.getSelectedIndex());

			// get pixel math mode
			pixelMath = TalbeVik.comboTwo.getItemAt(TalbeVik.comboTwo.getSelectedIndex());

			// get file format
			String format = ImageFormatDetector.detectFormat(file);

			// load linear image
			imageLoader = new GeneralImageLoader(format, "linearImage", false, file,
					displayBlackPoint, cropYcoord, cropXcoord,
					cropRequired, debayerMethod, pixelMath,
					flipVertical, false, false, null, null, false, null, null, false, null, null,
					false, null, null, false, (Object[][][]) null, 0, null, TalbeVik.settings[0], null, false, false, false, 1.0, 1.0, null, false, WorkerPools.loaderSettings,
					null, null, null, "getComposition", false, 0.0D, null, false, null, false);
			// execute() runs the loader on Swing's worker threads. This thread polls isDone every
			// 100 ms instead of blocking, so an interrupt during the sleep cancels the loader.
			imageLoader.execute();

			while (!imageLoader.isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					imageLoader.cancel(true);
					imageLoader = null;
				}
			}

			try {
				// get() rethrows a loader failure as ExecutionException, which is shown in an
				// error dialog. After a cancel it throws CancellationException, which is ignored
				// and leaves image null.
				image = (Object[]) imageLoader.get();
				
				// check if image was cropped
				if (imageLoader.isDarkScaled()) {
					// update crop coordinates in file entries
					double[] cropCoords = null;
					// When index 42 is null, the matching row receives null in column 10.
					if (image[42] != null) {
						cropCoords = (double[]) image[42];
					}

					File loadedFile = imageLoader.getFrameFile();
					int entries = WorkerPools.frameTable.length;

					// Rows are matched on the path string of their column 0 File. Only the first
					// matching row is updated, because of the break.
					for (int i = 0; i < entries; i++) {
						File f = (File) WorkerPools.frameTable[i][0];
						if (loadedFile.toString().equals(f.toString())) {
							WorkerPools.frameTable[i][10] = cropCoords;
							f = null;
							break;
						}
						f = null;
					}
					cropCoords = null;
					loadedFile = null;
				}

			} catch (InterruptedException e1) {
				// do nothing
			} catch (ExecutionException e2) {
				WorkerErrorDialog.showWorkerError(e2, new String("GeneralImageLoader"));
			} catch (CancellationException e3) {
				// do nothing
			}

			imageLoader = null;
		} else if (file == null && imageData != null) {
			// import currently selected image into tool
			String fileName = ((File) imageData[16]).getName();
			// image[16] must hold the source File; only its name is used, in the dialog text.
			progressDialog = new ProgressDialog2("Please wait, importing image in tool: " + fileName, TalbeVik.mainWindow);

			// copy image data for processing
			image = ImageFrames.copyAndCrop(imageData, false);

			// The caller's array is not read again after the copy.
			imageData = null;
		}

		// Only images with three colour components go on. Any other image, such as a one-channel
		// frame, ends in the warning branch below.
		if (((BufferedImage) image[1]).getColorModel().getNumColorComponents() == 3) {
			// ensure fpt format of data
			int planes = 1;
			// planes serves only as a flag: any value above 1 means the data must be converted.
			// Non-float data always is converted. Float data is converted only when its largest
			// value exceeds 1.0: a float image peaking at 1.7 is converted, one peaking at 0.95 is
			// kept.
			int dataType = ((BufferedImage) image[1]).getRaster().getDataBuffer().getDataType();
			if (dataType != DataBuffer.TYPE_FLOAT) {
				planes = 3;
			} else {
				// check if values exceed 1
				double max = Statistics.maxPixelValue(image);
				if (max > 1.0) {
					planes = 3;
				}
			}
			
			// convert data that is not float or exceeds 1
			if (planes > 1) {
				// The conversion to TYPE_FLOAT runs on conversionExecutor and is polled here, so
				// cancelling this worker also cancels the conversion within about 100 ms.
				ImageConversionWorker worker = new ImageConversionWorker(image, DataBuffer.TYPE_FLOAT, 1.0, true);

				WorkerPools.conversionExecutor.submit(worker);

				while (!worker.isDone()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// do nothing
					}

					if (isCancelled()) {
						worker.cancel(true);
						worker = null;
						image = null;
						return null;
					}
				}
				// A failed, interrupted or cancelled conversion cancels this worker too, and the
				// check below then returns before the image is used.
				try {
					image = (Object[]) worker.get();
				} catch (InterruptedException e1) {
					this.cancel(true);
				} catch (ExecutionException e2) {
					WorkerErrorDialog.showWorkerError(e2, new String("ImageObjectConverterWorker"));
					this.cancel(true);
				} catch (CancellationException e3) {
					this.cancel(true);
				}
				worker = null;

				if (isCancelled()) {
					image = null;
					return null;
				}
			}

			// estimate location and scale of the image
			LocationScaleEstimateWorker estimator = new LocationScaleEstimateWorker(image, null, "lokationForBlackPointCalculation", "scaleNegativeSideForBlackPointCalculation", false,
					-1, -1, -1, false, 8, (int[][]) null, true);
			// Polled the same way as the converter, so a cancel of this worker ends the wait and
			// cancels the estimate.
			AppState.estimatorPool.submit(estimator);

			while (!estimator.isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// do nothing
				}

				if (isCancelled()) {
					estimator.cancel(true);
					estimator = null;
					return null;
				}
			}

			double[][] locationAndScale = null;

			try {
				locationAndScale = (double[][]) estimator.get();
			} catch (InterruptedException e2) {
				cancel(true);
			} catch (ExecutionException e1) {
				WorkerErrorDialog.showWorkerError(e1, new String("LokationAndScaleEstimateWorker"));
				cancel(true);
			} catch (CancellationException e3) {
				cancel(true);
			}

			estimator = null;
			
			if (isCancelled()) {
				return null;
			}

			// Row 0 of the estimate holds location values and row 1 holds scale values. Their
			// means are stored, and both set the saturation cutoff below.
			image[6] = Statistics.mean(locationAndScale[0]);	// sky background location
			image[9] = Statistics.mean(locationAndScale[1]);	// sky background scale

			// calculate mean saturation in the central image crop
			int height = ((BufferedImage) image[1]).getHeight();
			int width = ((BufferedImage) image[1]).getWidth();
			double[] rgb = new double[3];
			double[] hcy;
			double calculatedSat = 0;
			long pixelsCounted = 0;
			// The crop is at most 1000 by 1000 pixels around the centre, clamped to the image. A
			// 3000-pixel-high image gives rows 1000 to 1999; a 600-pixel-high image gives -200 and
			// 800, clamped to rows 0 to 599.
			int yStart = (int) ((0.5 * height) - 500);
			int yEnd = (int) ((0.5 * height) + 500);
			int xStart = (int) ((0.5 * width) - 500);
			int xEnd = (int) ((0.5 * width) + 500);
			double redSample;
			double greenSample;
			double blueSample;

			if (yStart < 0) {
				yStart = 0;
			}
			if (yEnd > height) {
				yEnd = height;
			}
			if (xStart < 0) {
				xStart = 0;
			}
			if (xEnd > width) {
				xEnd = width;
			}

			for (int y = yStart; y < yEnd; y++) {
				for (int x = xStart; x < xEnd; x++) {
					// Cancellation is checked at every pixel, so a cancel ends the scan at once.
					if (isCancelled()) {
						return null;
					}
					
					redSample = ((BufferedImage) image[1]).getRaster().getSampleDouble(x, y, 0);
					greenSample = ((BufferedImage) image[1]).getRaster().getSampleDouble(x, y, 1);
					blueSample = ((BufferedImage) image[1]).getRaster().getSampleDouble(x, y, 2);
					rgb[0] = redSample;
					rgb[1] = greenSample;
					rgb[2] = blueSample;
					redSample = 0;
					greenSample = 0;
					blueSample = 0;
					
					if (isCancelled()) {
						return null;
					}
					
					double meanPixelValue = (rgb[0] + rgb[1] + rgb[2]) / 3.0;
					
					// consider only pixels between zero and background plus three times the scale
					if (meanPixelValue > 0 && meanPixelValue < ((double) image[6] + 3*((double) image[9]))) {
						// Index 1 of the converted value is summed as saturation. Example: a
						// location of 0.1 and a scale of 0.02 give a cutoff of 0.16, so a pixel
						// with mean 0.2 is skipped and one with mean 0.05 is counted.
						hcy = ColorSpaceMatrices.rgbToHcy(rgb);
						calculatedSat = calculatedSat + hcy[1];
						pixelsCounted = pixelsCounted + 1;
					}
				}
			}
			rgb = null;
			hcy = null;

			// The average over the counted pixels. When none passed the test, 0.0 / 0 gives NaN,
			// which is stored as it is.
			double normalizedSat = calculatedSat / pixelsCounted;
			image[36] = normalizedSat;
			
			// get max pixel value
			image[23] = Statistics.maxPixelValue(image);

			// The viewer gets its own copy, so the array handed to the tool is not shared with the
			// display.
			Object[] frameData = ImageFrames.copyAndCrop(image, false);

			// draw image in image viewer
			PreviewStretchWorker.finished = false;
			// finished is reset before displayFrame, so the wait below ends only on the stretch
			// this display triggers. An interrupt during the wait returns without opening the
			// tool.
			ImageLoaderTask.displayFrame(frameData);
			frameData = null;

			while (!PreviewStretchWorker.finished) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return null;
				}
			}

			// The dialog stays up until the frame has been drawn.
			progressDialog.close();
			progressDialog = null;

			// The panel receives the prepared array and this worker drops its reference. The loop
			// below then keeps the worker, and with it done(), from finishing until the panel sets
			// cancelled.
			ControlPanel2.toolPanel = new ColorBalancePanel(image);
			image = null;

			// Interrupts during this wait are printed and ignored, so only the panel's flag ends
			// it.
			while (!ControlPanel2.toolPanel.cancelled) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			ControlPanel2.toolPanel = null;

		} else {
			// Reached for images without three colour components. The warning is built and shown
			// from the worker thread.
			progressDialog.close();
			progressDialog = null;

			JTextArea errorMsg = new JTextArea();
			errorMsg.append("    " + System.lineSeparator());
			errorMsg.append("    The selected image file isn't    " + System.lineSeparator());
			errorMsg.append("       a supported color image!             " + System.lineSeparator());
			errorMsg.append("     " + System.lineSeparator());
			errorMsg.append("    Please load a RGB image file...    " + System.lineSeparator());
			errorMsg.append("     " + System.lineSeparator());

			WarningDialog messageDialog = new WarningDialog();
			messageDialog.showWarning(errorMsg);

			messageDialog = null;
			errorMsg = null;
		}

		return null;
	}

	@Override
	public void done() {
		// get() reports how loadAndPrepare ended. An exception goes to the error dialog; a
		// cancellation resets the shared work state and rebuilds the viewer panel through
		// UiRefresher.
		try {
			get();
		} catch (InterruptedException e1) {
			// do nothing
		} catch (ExecutionException e2) {
			WorkerErrorDialog.showWorkerError(e2, new String("LaunchSelectiveColorOnRGBImagePanel"));
		} catch (CancellationException e3) {
			AppState.cancelWork();
			UiRefresher.refresh(true);
		}

		// Still set when loadAndPrepare returned early, for example on a cancel, before closing
		// its dialog.
		if (progressDialog != null) {
			progressDialog.close();
			progressDialog = null;
		}
		
		imageData = null;
		action.selectedImage = null;

		PreviewStretchWorker.scheduleUpdate(true);

		file = null;

		AppState.setFlags(true, false, false, true, true);
		// The frame list loads frames again once the tool has closed, as the other tools' workers do.
		WorkerPools.frameSelectionModel.addListSelectionListener(WorkerPools.frameSelectionListener);
	}

	@Override
	protected Void doInBackground() {
		// The work itself lives in loadAndPrepare.
		return loadAndPrepare();
	}

}
