/*
 * Calibrates each selected light frame and writes the result to FITS on a background SwingWorker,
 * then passes the saved files to a frame-details updater once finished. The run first waits on
 * static flags in CalibrationPanel, WorkerPools and the helper workers. It then verifies the
 * calibration masters and re-matches them only if verification fails. Next it walks a snapshot of
 * WorkerPools.frameRows, loading and calibrating each qualifying light, optionally
 * median-filtering, resampling with an identity alignment and removing gradients, and saves one
 * file or one file per band. Every helper worker is polled until done and cancelled if this task
 * or the console requests cancellation; any cancellation ends the run with a null result.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * SwingWorker whose result holds one row per saved file: the File and the two header label arrays
 * used when saving it.
 */
class SaveCalibratedLightsTask extends SwingWorker<Object[][],Void> {
	/**
	 * Shared settings for the whole run; done() nulls several of its fields and closes its
	 * console, so they are unusable after the task ends.
	 */
	final CalibrationOptions options;
	
	SaveCalibratedLightsTask(final CalibrationOptions options) {
		super();

		this.options = options;
	}
	
	// Calibrate and save the active light frames
	// Returns: Object[number of saved files][3] with first index being the saved calibrated light's file,
	//          second and third index being the label arrays taken from the calibrated data
	//          Returns null if the task was cancelled
	protected Object[][] saveCalibratedLights() {
		
		// An inactive options object cancels at once; done() then gets a CancellationException and
		// submits only the empty details update.
		if (!this.options.active) cancel(true);
		if (isCancelled()) return null;
		
		// Show some initial progress
		setProgress(Math.min(1, 100));

		// Wait until calibration is enabled
		while (!CalibrationPanel.calibrationEnabled) {
			// Polls every 100 ms. An interrupt returns null without cancelling, so done() receives
			// a normal null result and takes its no-files branch.
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) { return null; }
		}

		// Wait for current worker pool tasks to be completed
		while (!WorkerPools.ready || WorkerPools.pendingTasks.get() != 0) {
			// Both conditions must hold at once: the pools report ready and the shared
			// pending-task counter is exactly zero.
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) { return null; }
		}
		
		// The panel's cancel flag is read only here, after both waits, so a cancel set while
		// waiting takes effect at this point.
		if (CalibrationPanel.calibrationCancelled) cancel(true);
		if (isCancelled()) return null;
		
		// Stays false unless the verifier returns true; false triggers the re-matching step below.
		boolean verifyMasters = false;
		CalibrationVerifyWorker calibrationVerifyWorker = new CalibrationVerifyWorker();
		// The verifier is registered as its own property listener and is removed again after its
		// result is read.
		calibrationVerifyWorker.addPropertyChangeListener(calibrationVerifyWorker);
		calibrationVerifyWorker.execute();
		
		// Wait until verification has started and the worker pool is idle
		while (!CalibrationVerifyWorker.verifying || !WorkerPools.ready || 
				WorkerPools.pendingTasks.get() != 0) {
			// The exit condition relies on the verifier's static verifying flag, so the loop ends
			// only after that worker has started and the pool is idle.
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) { }
			
			if (isCancelled()) {
				calibrationVerifyWorker.cancel(true);
				// Interrupts are swallowed here; a cancel ends the task with null.
				calibrationVerifyWorker = null;
				return null;
			}
		}
		
		// Get result of verification
		try {
			// Blocks until verification ends. Every failure path turns into cancel(true), so the
			// check after the listener removal returns null; an ExecutionException also shows an
			// error dialog labelled with the step name.
			verifyMasters = (Boolean)calibrationVerifyWorker.get();
		} catch (InterruptedException ex) {
			cancel(true);
		} catch (ExecutionException ex) {
			WorkerErrorDialog.showWorkerError(ex, new String("VerifyCalibrationMasters"));
			cancel(true);
		} catch (CancellationException e) {
			cancel(true);
		}
		// Runs whether or not get() succeeded, so the listener is always detached.
		calibrationVerifyWorker.removePropertyChangeListener(calibrationVerifyWorker);
		calibrationVerifyWorker = null;
		
		if (isCancelled()) return null;
		
		// If masters were not verified, then re-match the calibration masters
		if (!verifyMasters) {
			// Runs only when verification did not confirm the masters. The matcher's return value
			// is ignored; only its normal completion matters.
			CalibrationMatcher calibrationMatcher = new CalibrationMatcher();
			calibrationMatcher.addPropertyChangeListener(calibrationMatcher);
			calibrationMatcher.execute();
			
			// Wait until matching has started and the worker pool is idle
			while (!CalibrationMatcher.running || !WorkerPools.ready ||
					WorkerPools.pendingTasks.get() != 0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) { }
				
				if (isCancelled()) {
					calibrationMatcher.cancel(true);
					// Same pattern as the verify wait: a cancel ends the task with null.
					calibrationMatcher = null;
					return null;
				}
			}
			
			// Get result of re-matching
			try {
				// Blocks until re-matching ends; failures cancel this task the same way as in
				// verification.
				calibrationMatcher.get();
			} catch (InterruptedException ex) {
				cancel(true);
			} catch (ExecutionException ex) {
				WorkerErrorDialog.showWorkerError(ex, new String("ReMatchCalibrationMasters"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			calibrationMatcher.removePropertyChangeListener(calibrationMatcher);
			calibrationMatcher = null;
			
			if (isCancelled()) return null;
		}
		
		// Clears earlier output before the per-light progress lines are written.
		options.console.clear();

		String fileName;
		int saveCount;
		File biasSubFile, flatFile, darkFile, badPixelFile;
		String labels2, biasSubFile2, darkFileShort, flatFileShort, badPixelFileShort;
		double[] background;
		boolean hasBias, hasDark, hasFlat, hasBadPixel, replaceDark;
		Object[] saveResult;
		
		// Copy of the frame rows
		Object[][] lightCopy = MatrixOperations.copyObjects2D(WorkerPools.frameRows);
		
		// Fraction of progress per light; with a lightCount of 4 each saved light adds 0.25, or
		// 25%.
		final double progressIncrement = 1.0 / WorkerPools.lightCount;
		// Counts lights, not files: a light split into three band files adds one.
		saveCount = 0;
		
		options.console.writeLine("2) CALIBRATE: Saving " + WorkerPools.lightCount + " calibrated lights");
		// The same start message also goes through the console's generic write call.
		options.console.write("writeLineToConsoleString", 0, 0, "2) CALIBRATE: Saving " + WorkerPools.lightCount + " calibrated lights", null, 0, 0);
		
        // List to hold the saved calibrated light(s)
		List<Object[]> list = new ArrayList<Object[]>();
        
		// Calibrate and save each active light
		for (int ii = 0; ii < lightCopy.length; ii++) {
			
			// Skip lights that are not active
			if (!((String)lightCopy[ii][1]).contains(TalbeVik.tags[0]) || 
					!(boolean)lightCopy[ii][0] || !((String)lightCopy[ii][1]).contains(" CA")) continue;

			// Rows reaching here are checked in column 0 and have column-1 text containing both
			// TalbeVik.tags[0] and " CA". Cancellation is checked once per light before any work
			// starts.
			if (isCancelled()) return null;

			// Flags, files, short names and background are reset for each light, so masters found
			// for one light never carry over to the next.
			hasBias = hasDark = hasFlat = hasBadPixel = replaceDark = false;

			biasSubFile = flatFile = darkFile = badPixelFile = null;

			biasSubFile2 = flatFileShort = darkFileShort = badPixelFileShort = null;
			
			background = null;
			
			// Look up the calibration masters for this light
			Object[] calibrationArray = LightFrameCalibrator.findCalibration((File)lightCopy[ii][2]);
			
			// If calibration files were found
			if (calibrationArray != null) {
				
				// If there is a bias file, then set flag to true
				if (calibrationArray[1] != null) {
					// calibrationArray pairs each master File with its short name in the next
					// slot: 1-2 bias, 3-4 dark, 5-6 flat, 7-8 bad pixel. A null File leaves that
					// flag false, and a null array leaves all four false.
					biasSubFile = (File)calibrationArray[1];
					biasSubFile2 = (String)calibrationArray[2];
					hasBias = true;
				}
				
				// If there is a dark file, then set flag to true
				if (calibrationArray[3] != null) {
					darkFile = (File)calibrationArray[3];
					darkFileShort = (String)calibrationArray[4];
					// Slots 9 and 10 are read only when a dark exists; a null slot 10 leaves
					// background null.
					replaceDark = (boolean)calibrationArray[9];
					if (calibrationArray[10] != null) background = (double[])calibrationArray[10];
					hasDark = true;
				}
				
				// If there is a flat file, then set flag to true
				if (calibrationArray[5] != null) {
					flatFile = (File)calibrationArray[5];
					flatFileShort = (String)calibrationArray[6];
					hasFlat = true;
				}
				
				// If there is a bad pixel file, then set flag to true
				if (calibrationArray[7] != null) {
					badPixelFile = (File)calibrationArray[7];
					badPixelFileShort = (String)calibrationArray[8];
					hasBadPixel = true;
				}
				
			}

			calibrationArray = null;

			if (isCancelled()) return null;
			
			// If no other processing is requested, then use the default CFA pattern
			if (!options.alignFrames && !options.medianFilter && 
					!options.removeGradients && !options.splitChannels)
				options.cfaPattern = TalbeVik.defaultCfaPattern[0];
			
			// Load and calibrate the light frame
			labels2 = lightCopy[ii][16].toString();
            // Column 16 supplies the label string. The options CFA pattern was possibly
            // overwritten just above, and that change stays in options for later lights. The
            // loader runs as its own worker while this thread polls isDone().
            GeneralImageLoader imageLoader = new GeneralImageLoader(labels2, "linearImage", false, 
            		(File)lightCopy[ii][2], options.outputOptions, options.cropRegion, options.flip, 
            		options.darkMode, options.cfaPattern, options.cfaOverride, options.useDetectedCfa, false, hasDark, darkFile, 
            		darkFileShort, hasBadPixel, badPixelFile, badPixelFileShort, hasBias, biasSubFile, 
            		biasSubFile2, hasFlat, flatFile, flatFileShort, false, (Object[][][])null, 0, options.scaleOption, options.neutralize, 
            		options.darkOption, false, false, false, 1.0, 1.0, null, false, 
            		WorkerPools.lightCorrection, null, null, null, "getComposition", false, 0.0, 
            		TalbeVik.tags[0], replaceDark, background, options.flatMode);
            imageLoader.execute();
			
            // Check for completion
			while (!imageLoader.isDone()){
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) { }
				
				// A console cancel request becomes cancel(true) on this task, so the isCancelled()
				// check below stops the loader too.
				if (options.console.isCancelRequested()) cancel(true);

				// User pressed Cancel
                if (isCancelled()) {
                    imageLoader.cancel(true);
                    imageLoader = null;
                    return null;
                }
			}
			
			if (isCancelled()) return null;

			Object[] calibratedData = null;

			try {
				// The loader's result array is the calibrated data passed to every later step.
				calibratedData = (Object[])imageLoader.get();
				
				// When the loader scaled the dark, slot 42 holds the backgrounds used. They are
				// stored in column 10 of the first frameTable row whose column-0 File has the same
				// toString() as the loader's frame file. No match leaves the table unchanged, and
				// a null slot 42 writes null.
				if (imageLoader.isDarkScaled()) {
					
					// Retrieve backgrounds used to calibrate the light
					double[] backgrounds = null;
					if (calibratedData[42] != null) backgrounds = (double[])calibratedData[42];
					
					// Retrieve file of cropped light to identify its frame record
					File croppedFile = imageLoader.getFrameFile();
					String croppedFileName = croppedFile.toString();
					
					// Find cropped file in the frame table and if found, then set background value
					int frameRecordsCount = WorkerPools.frameTable.length;
					for (int record = 0; record < frameRecordsCount; record++) {
						final File file = (File)WorkerPools.frameTable[record][0];
						if (croppedFileName.equals(file.toString())) {
							WorkerPools.frameTable[record][10] = backgrounds;
							backgrounds = null;
							break;
						}
					}
					
					backgrounds = null;
					croppedFile = null;
					croppedFileName = null;
				}
				
			} catch (InterruptedException ie) {
				cancel(true);
			} catch (ExecutionException ex) {
				WorkerErrorDialog.showWorkerError(ex, new String("GeneralImageLoader"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}

			imageLoader = null;

			// Median Filter
			if (options.medianFilter) {
				// Here fileName is the bare file name with extension, used only as the label for
				// the filter task.
				fileName = lightCopy[ii][2].toString();
				fileName = (new File(fileName)).getName();
				
				// Apply the median filter to images with more than one band
				if (((BufferedImage)calibratedData[1]).getRaster().getNumBands() != 1) {
					ImageProcessingTask imageDebayer = new ImageProcessingTask(calibratedData, 
							options.resampler, fileName, 0);
					imageDebayer.execute();

					// Check for completion
					while (!imageDebayer.isDone()){
						try {
							Thread.sleep(100);
						} catch (InterruptedException ie) { }

						if (options.console.isCancelRequested()) cancel(true);

						// User pressed Cancel
						if (isCancelled()) {
							imageDebayer.cancel(true);
							imageDebayer = null;
							return null;
						}
					}
				}
				
			}
			
			// Align frames by resampling with an identity alignment matrix
			if (options.alignFrames) {
				
				Object[][][] outputAttributes = null; 
				
				String colorSpace = TalbeVik.colorSpaces[1];
				
				boolean reportResults = false;
				String lightGroup = null;
				double defaultBits = 1;
				double defaultOutput = 1;
				boolean inverseMatrix = false;
				
				boolean alignAmplitudeStretch = false;
				// Set perspective matrix to the identity 3x3
				double[][] alignmentMatrix = new double[3][3];
				// With the identity matrix, and the reference given the same dimensions as the
				// light, resampling keeps pixel positions unchanged.
				alignmentMatrix[0][0] = 1;
				alignmentMatrix[1][1] = 1;
				alignmentMatrix[2][2] = 1;
				
    			// Only slots 2 to 9 of the single 12-slot entry are filled: 8 holds the light
    			// attributes, 9 the reference, and 6 and 7 the first two entries of the dimensions
    			// array.
    			outputAttributes = new Object[1][1][12];
    			
    			// Image dimensions of the calibrated light
    			int[] dimensions = (int[])calibratedData[21];
            	
    			// Of the 13 slots, only 0 to 4 are filled: transform names, the two dimension
    			// entries, projection and matrix.
    			Object[] lightAttributes = new Object[13];
    			Object[] referenceAttributes = new Object[13];
    			lightAttributes[0] = "projective radialUndistortion undistortionTransformation";
    			lightAttributes[1] = dimensions[0];
    			lightAttributes[2] = dimensions[1];
    			lightAttributes[3] = options.projection;
    			lightAttributes[4] = alignmentMatrix;
    			referenceAttributes[0] = "projective radialUndistortion undistortionTransformation";
    			referenceAttributes[1] = dimensions[0];
    			referenceAttributes[2] = dimensions[1];
    			referenceAttributes[3] = options.projection;
    			referenceAttributes[4] = alignmentMatrix;
    			
    			// Add light and reference attributes to outputAttributes
    			outputAttributes[0][0][8] = lightAttributes;
    			outputAttributes[0][0][9] = referenceAttributes;
    			outputAttributes[0][0][2] = "referenceFrameString";
            	outputAttributes[0][0][3] = null;
            	outputAttributes[0][0][4] = true;
            	outputAttributes[0][0][5] = "ref";
            	outputAttributes[0][0][6] = dimensions[0];
            	outputAttributes[0][0][7] = dimensions[1];
            	lightAttributes = null;
				
            	ResamplingWorker alignFrames = new ResamplingWorker(calibratedData, outputAttributes, 0, 
						colorSpace, options.resampler, reportResults, defaultOutput, lightGroup, alignAmplitudeStretch, 
						defaultBits, inverseMatrix, "rectilinearProjection", 
						"getComposition", false, 0.0, false, -1);
            	// Submitted to the shared resampling executor instead of calling execute(), and
            	// polled every 50 ms.
            	WorkerPools.resamplingExecutor.submit(alignFrames);
				
				// Wait for ResamplingWorker to finish
				while (!alignFrames.isDone()) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException ie) { }

					if (options.console.isCancelRequested()) cancel(true);
					
					// User pressed Cancel
	                if (isCancelled()) {
	                    alignFrames.cancel(true);
	                    alignFrames = null;
	                    return null;
	                }
				}
				
				try {
					// The resampled array replaces calibratedData for the later steps.
					calibratedData = (Object[])alignFrames.get();
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ex) {
					WorkerErrorDialog.showWorkerError(ex, new String("AlignAndResampler"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}
				alignFrames = null;
				
				outputAttributes = null;
				
				if (isCancelled()) return null;
			}
			
			// Remove light pollution / gradients
			if (options.removeGradients) {
				fileName = lightCopy[ii][2].toString();
				
				// The panel returns the user's parameters for gradient removal.
				TaskPanel taskPanel = new TaskPanel(fileName, calibratedData, 
						"Remove Light Pollution/ Gradients Task", 
						2, false, false, true, (int[][])null);
				
				// If user pressed cancel on task panel, then just close out
				Object [] parameters = taskPanel.getTaskResult();
				// A null result ends the whole run with null, not just this light, so files
				// already saved in this run never reach the details updater.
				if (parameters == null) {
					taskPanel.releaseResources();
					taskPanel = null;
					return null;
				}
				
				LightPollutionCalibrator lightPollution = new LightPollutionCalibrator(parameters, calibratedData);
                // Runs on the calibration executor. Its result is ignored; only completion matters
                // before the panel is released.
                WorkerPools.calibrationExecutor.submit(lightPollution);
				
				// Wait for LightPollutionCalibrator to finish
				while (!lightPollution.isDone()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ie) { }

					if (options.console.isCancelRequested()) cancel(true);
					
					// User pressed Cancel
	                if (isCancelled()) {
	                    lightPollution.cancel(true);
	                    lightPollution = null;
	                    return null;
	                }
				}
				
				// Check for completion
				try {
					lightPollution.get();
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ex) {
					WorkerErrorDialog.showWorkerError(ex, new String("LightPollutionModelCalibration"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}
				lightPollution = null;
				taskPanel.releaseResources();
				taskPanel = null;
				
				if (isCancelled()) return null;
			}
			
			// Extension-free base name for every output file of this light.
			fileName = ImageFormatDetector.stripExtension(((File)lightCopy[ii][2]).getName());
			
			labels2 = null;
			
			String cfaPattern;
			// Without detected CFA, the row's column 15 is used. Otherwise the override is used,
			// with the value "supported" mapped to "RGGB".
			if (!options.useDetectedCfa) cfaPattern = (String)lightCopy[ii][15];
			else {
				cfaPattern = options.cfaOverride;
				if (cfaPattern.equals("supported"))
					cfaPattern = "RGGB";
			}
			
			String bayesianCount;
			// "no" stays "no". Any extra processing forces both values to "no". Otherwise a
			// pattern such as "GRBG" is saved unchanged with bayesianCount "yes".
			if (cfaPattern.equals("no")) {
				bayesianCount = cfaPattern;
			} else if (options.alignFrames | options.medianFilter | options.removeGradients | options.splitChannels) {
				bayesianCount = "no";
				cfaPattern = "no";
			} else bayesianCount = "yes";
			
			// Get exposure from lightTable
			double exposureTimeSeconds = (double)lightCopy[ii][3];
			String chronology = (String)lightCopy[ii][12]; 
			
			// Get temperature and camera from lightTable
			double celsius = (double)lightCopy[ii][4];
			String camera = (String)lightCopy[ii][5];
			// "N/A" in the table becomes a null camera for the saver.
			if (camera.equals("N/A")) camera = null;
			
			// Slots 43 and 44 hold label arrays that are joined with underscores. For example,
			// {"A","B"} and null give hdu4 "-A_B", so fileNameFilter becomes "name-A_B-cal".
			String[] hdu1 = (String[])calibratedData[43];
			String[] hdu2 = (String[])calibratedData[44];
			
			String hdu = null;
			if (hdu1 != null) {
				for (int jj = 0; jj < hdu1.length; jj++) {
					if (jj == 0) hdu = hdu1[jj];
					else hdu += "_" + hdu1[jj];
				}
			}
			
			String hdu3 = null;
			if (hdu2 != null) {
				for (int jj = 0; jj < hdu2.length; jj++) {
					if (jj == 0) hdu3 = hdu2[jj];
					else hdu3 += "_" + hdu2[jj];
				}
			}
			
			String hdu4;
			if (hdu == null && hdu3 == null) hdu4 = "";
			else if (hdu != null && hdu3 == null) hdu4 = "-" + hdu;
			else if (hdu == null && hdu3 != null) hdu4 = "-" + hdu3;
			else hdu4 = "-" + hdu + "-" + hdu3;
			
			String fileNameFilter = fileName + hdu4 + "-cal";
			
			if (isCancelled()) return null;
			
			// In the single-file path calibratedData is nulled before submission, leaving the
			// saver as the only holder of that array.
			if (!options.splitChannels) {
				FrameSaver lightSave = new FrameSaver("FITS", 0, 
						null, null, fileNameFilter, false, 
						calibratedData, CalibrationOptions.defaultColorSpace, bayesianCount, cfaPattern, camera, 
						exposureTimeSeconds, chronology, celsius, null, null, null, null, null, (double[][])null, false, 
						true, (Object[][])null, (Object[][])null,
        				null, null, (double[][])null, null, hdu1, hdu2);
				lightSave.addPropertyChangeListener(lightSave);
				
				calibratedData = null;
				
				WorkerPools.saveExecutor.submit(lightSave);
				
				// Wait for FrameSaver to finish
				while (!lightSave.isDone()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ie) { }

					if (options.console.isCancelRequested()) cancel(true);
					
					// User pressed Cancel
	                if (isCancelled()) {
	                    lightSave.cancel(true);
	                    lightSave = null;
	                    return null;
	                }
				}
				
				try {
					
					saveResult = new Object[3];
					
					// Each saved file is kept with both label arrays so done() can pass them to
					// the details updater.
					saveResult[0] = (File)lightSave.get();
					saveResult[1] = hdu1;
					saveResult[2] = hdu2;
					
					list.add(saveResult);
					
					saveResult = null;
					
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ex) {
					WorkerErrorDialog.showWorkerError(ex, new String("GeneralImageSaver"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}
				
				// Saver results are cleared and its listener removed whether or not get()
				// succeeded.
				lightSave.clearResults();
				lightSave.removePropertyChangeListener(lightSave);
				lightSave = null;
				
				if (isCancelled()) return null;
				
			} else {
				// Split calibratedData into its bands; null bands are skipped
				Object[][] bands = BandSplitter.splitByBands(calibratedData);
				calibratedData = null;
				
				// Number of images with different color bands
				int bandCount = bands.length;
				
				// Save each band to its own FITS file
				for (int band = 0; band < bandCount; band++) {
					if (bands[band] == null) continue;
					
					String bandFileName = fileNameFilter + "-ch" + (band + 1);
					
					// Only exactly three bands are named Red, Green and Blue, with hdu1 replaced
					// by that one name; band 1 becomes "name-cal-Green". Any other count keeps
					// hdu1 and uses "-chN", so four bands give "-ch1" to "-ch4".
					if (bandCount == 3) {
						hdu1 = new String[1];

						if (band == 0) {
							hdu1[0] = "Red";
							bandFileName = fileNameFilter + "-Red";
						} else if (band == 1) {
							hdu1[0] = "Green";
							bandFileName = fileNameFilter + "-Green";
						} else if (band == 2) {
							hdu1[0] = "Blue";
							bandFileName = fileNameFilter + "-Blue";
						}
					}
					
					// Each band is saved by its own FrameSaver with that band's name and label
					// arrays.
					FrameSaver lightSave = new FrameSaver("FITS", 0, 
							null, null, bandFileName, 
							false, bands[band], CalibrationOptions.defaultColorSpace, bayesianCount, cfaPattern, camera, 
							exposureTimeSeconds, chronology, celsius, null, null, null, null, null, (double[][])null, 
							false, true, (Object[][])null, (Object[][])null, null, null, (double[][])null, null, 
							hdu1, hdu2);
					lightSave.addPropertyChangeListener(lightSave);
					
					WorkerPools.saveExecutor.submit(lightSave);
					
					// Wait for FrameSaver to finish
					while (!lightSave.isDone()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException ie) { }

						if (options.console.isCancelRequested()) cancel(true);

						// User pressed Cancel
		                if (isCancelled()) {
		                    lightSave.cancel(true);
		                    lightSave = null;
		                    return null;
		                }
					}
					
					try {
						
						saveResult = new Object[3];
						
						saveResult[0] = (File)lightSave.get();
						saveResult[1] = hdu1;
						saveResult[2] = hdu2;

						list.add(saveResult);
						
						saveResult = null;
						
					} catch (InterruptedException ie) {
						cancel(true);
					} catch (ExecutionException ex) {
						WorkerErrorDialog.showWorkerError(ex, new String("GeneralImageSaver"));
						cancel(true);
					} catch (CancellationException e) {
						cancel(true);
					}

					lightSave.clearResults();
					lightSave.removePropertyChangeListener(lightSave);
					lightSave = null;
					// Each band is released once saved, so only one band's save is in flight at a
					// time.
					bands[band] = null;
					
					if (isCancelled()) return null;
				}
				
				bands = null;
			}
			
			++saveCount;
			
			fileNameFilter = null;
			
			// With 4 lights and 3 saved, (int)(3 * 0.25 * 100) is 75; the min caps any overshoot
			// at 100.
			setProgress(Math.min((int)(saveCount * progressIncrement * 100), 100));
			options.console.write("writeLineToConsoleString", 0, 0, "2) CALIBRATE: Saved " + saveCount + " of " + WorkerPools.lightCount + " calibrated lights", null, 0, 0);
			
			if (isCancelled()) return null;
		}
		
		Object[][] names = null;
		// An empty list gives a zero-row array, which is non-null, so done() takes its first
		// branch and submits no updater.
		names = new Object[list.size()][3];
		for (int ii = 0; ii < names.length; ii++) {
			saveResult = list.get(ii);
			names[ii][0] = saveResult[0];
			names[ii][1] = saveResult[1];
			names[ii][2] = saveResult[2];
			saveResult = null;
		}
		list = null;
		lightCopy = null;
		
		setProgress(Math.min(100, 100));
		
		return names;
	}
	
	@Override
	public void done() {
		Object[][] names = null;
		
		try {
			// After any cancel, get() throws CancellationException and names stays null;
			// interrupts are ignored.
			names = get();
		} catch (InterruptedException e) {
		} catch (ExecutionException ex) {
			WorkerErrorDialog.showWorkerError(ex, new String("SaveCalibratedLightsTask"));
		} catch (CancellationException e) { }
		
		// Release options resources
		options.cfaPattern = null;
		options.cfaOverride = null;
		options.scaleOption = null;
		options.neutralize = null;
		options.resampler = null;
		options.console.close();
		options.console = null;
		
		if (names != null) {
			File includeFiles[];
			boolean save = false;
			
			// One updater per saved file. The save flag is reset on each step and set only for the
			// last row; for three files, only the third updater gets true.
			for (int ii = 0, jj = names.length; ii < jj; ii++, save = false) {
				
				includeFiles = new File[1];
				
				// A null saved File leaves the single entry of includeFiles null.
				if (names[ii][0] != null) includeFiles[0] = (File)names[ii][0];
				
				String[] add1 = null;
				if (names[ii][1] != null) add1 = (String[])names[ii][1];
				String[] add2 = null;
				if (names[ii][2] != null) add2 = (String[])names[ii][2];
				
				// Mark the last file
				if (ii == jj - 1) save = true;
				
				FrameDetailsUpdater frameWriter = new FrameDetailsUpdater(false, 
						includeFiles, TalbeVik.tags[4], options.detailsTarget, false, false, 
						true, save, add1, add2);
				frameWriter.addPropertyChangeListener(frameWriter);
				
				WorkerPools.detailsExecutor.submit(frameWriter);
				
				includeFiles = null;
				
			}
			names = null;
		} else {
			// With no result, one updater is still submitted with no files and the save flag set.
			FrameDetailsUpdater frameWriter = new FrameDetailsUpdater(false, 
					null, null, 
					options.detailsTarget, false, false, 
					true, true, null, null);
			frameWriter.addPropertyChangeListener(frameWriter);
			
			WorkerPools.detailsExecutor.submit(frameWriter);
		}
		
		// Requests garbage collection after the large image arrays have been released.
		System.gc();
	}
	
	@Override
	protected Object[][] doInBackground() {
		// All work happens in saveCalibratedLights; done() consumes its result.
		return saveCalibratedLights();
	}
}
