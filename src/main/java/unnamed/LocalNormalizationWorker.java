package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Background worker that runs the local normalization iterations over every light held in the
 * shared sample buffer, writing corrected channels back into that buffer in place.
 */
@SuppressWarnings("rawtypes")
class LocalNormalizationWorker extends SwingWorker {

	final ImageIntegrator settings;
	private Object[] frames;
	private int referenceIndex;
	private double[][] weights;
	/**
	 * Both parallel modes below are gated on bufferBytesNeeded against this threshold; it scales with
	 * noiseScale, so changing that constant changes which path runs.
	 */
	private double threshold = 0.3 * TalbeVik.noiseScale;

	LocalNormalizationWorker(ImageIntegrator settings, Object[] frames, int referenceIndex, double[][] weights) {

		super();
		this.settings = settings;
		this.frames = frames;
		this.referenceIndex = referenceIndex;
		this.weights = weights;

	}

	@SuppressWarnings("unused")
	protected Object[] runLocalNormalization() {

		if (isCancelled())
			return null;

		// bestRMS is to keep the rms result of past iterations by channel
		double[] bestRMS = new double[ImageIntegrator.bandCount];
		for (int i = 0; i < ImageIntegrator.bandCount; i++) {
			bestRMS[i] = Double.MAX_VALUE;
		}
		// results is the object to be returned when finished, array of Objects, as
		// {rms_errors, modelStr, iterations}
		Object[] results = new Object[3];

		// determine if allow simultaneous read and analysis in ram
		boolean allowSimultaneousReadAndAnalyse = false;
		if (settings.bufferBytesNeeded < threshold) {
			allowSimultaneousReadAndAnalyse = true;
		}

		// determine if allow simultaneous write and apply in ram
		boolean allowSimultaneousWriteAndApply = false;
		// The write/apply test divides bufferBytesNeeded by the channel count, so with three channels it
		// passes whenever bufferBytesNeeded is below three times the threshold, looser than the
		// read/analyse test.
		if (settings.bufferBytesNeeded / ImageIntegrator.bandCount < threshold) {
			allowSimultaneousWriteAndApply = true;
		}

		String consoleString = ImageIntegrator.logPrefix + " LNC: Starting Local Normalization Corrections with " + settings.localNormIterations + " iterations..."
				+ System.lineSeparator() + ImageIntegrator.logPrefix + " LNC: allow simultaneous read/analyse = " + allowSimultaneousReadAndAnalyse
				+ System.lineSeparator() + ImageIntegrator.logPrefix + " LNC: allow simultaneous write/apply = " + allowSimultaneousWriteAndApply;
		ConsolePanel.writeLine(consoleString);
		IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, consoleString, null, 0, 0);

		LocationScaleEstimateWorker localEstimationWorker1 = null;
		LocationScaleEstimateWorker localEstimationWorker2 = null;

		// settings for local estimation of background location and scale
		double[] referenceImageString = null;
		// These estimator settings are identical for every worker created below; keep them in step
		// when editing any one construction.
		String calculationMethodString = TalbeVik.methodNames[1];
		String samplingModeString = TalbeVik.samplingNames[0];
		boolean allowNativeResolution = true;
		boolean useONSC = false;
		
		if (isCancelled())
			return null;

		// buffer for one channel slice read from the sample buffer
		float[] frame = new float[ImageIntegrator.pixelCount];

		// ----------  the iteration loop
		for (int iteration = 0; iteration < settings.localNormIterations; iteration++) {

			// check for cancel
			if (isCancelled())
				return null;

			// console out
			ConsolePanel.writeLineAndMark(ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1));
			IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0,
					ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1), null, 0, 0);

			// declare the location map values
			Object[][] locationMap = new Object[settings.frameCount][2];

			// check for cancel
			if (isCancelled())
				return null;

			// Sequential path: frames[1] is overwritten with light i and must stay unchanged until
			// its estimator finishes, so reading and estimating never overlap.
			if (!allowSimultaneousReadAndAnalyse) {

				/* ---------
				 * analyze one light at a time
				 */
				// work one light at a time
				for (int i = 0; i < settings.frameCount; i++) {

					// check for cancel
					if (isCancelled())
						return null;

					// console out
					ConsolePanel.replaceLastLine(ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1) + " analysing light " + (i + 1));
					IntegrationPanel.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0,
							ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1) + " analysing light " + (i + 1), null, 0, 0);

					// read the channels of light i into the frame image
					for (int j = 0; j < ImageIntegrator.bandCount; j++) {

						// check for cancel
						if (isCancelled())
							return null;

						// Each channel j sits at offset j * pixelCount within light i's record;
						// the slice is copied into band j of the working image.
						ImageIntegrator.readFloats(ImageIntegrator.integrationMap, j * ImageIntegrator.pixelCount, ImageIntegrator.pixelCount, i, frame);
						((BufferedImage) this.frames[1]).getRaster().setSamples(0, 0, ImageIntegrator.imageWidth, ImageIntegrator.imageHeight, j, frame);

					}

					LocationScaleEstimateWorker locationEstimationWorker = new LocationScaleEstimateWorker(
							this.frames, 
							referenceImageString, 
							calculationMethodString, 
							samplingModeString, 
							allowNativeResolution, 
							this.referenceIndex, 
							-1, 
							-1, 
							true, 
							0, 
							null, 
							useONSC);
					WorkerPools.estimatorPool.submit(locationEstimationWorker);
					// Polls every 100 ms so this worker can react to its own cancellation and
					// cancel the child; interruptions while sleeping are ignored.
					while (!locationEstimationWorker.isDone()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException ex) {
						}
						if (isCancelled()) {
							locationEstimationWorker.cancel(true);
							locationEstimationWorker = null;
							return null;
						}
					}

					// get the results
					try {
						// Any failure of the child cancels this whole worker; the isCancelled
						// check after it then returns null before results are read.
						locationEstimationWorker.get();
					} catch (InterruptedException ex) {
						cancel(true);
					} catch (ExecutionException ex) {
						WorkerErrorDialog.showWorkerError(ex, new String("LokationAndScaleEstimateWorker"));
						cancel(true);
					} catch (CancellationException ex) {
						cancel(true);
					}

					// check for cancel
					if (isCancelled())
						return null;

					// get the location map values
					locationMap[i] = locationEstimationWorker.getResults();
					locationEstimationWorker.clearResults();
					locationEstimationWorker = null;

				}

			}
			else {

				/* ---------
				 * 2 images at a time
				 */

				// make a copy images
				Object[] copyOfFramesCropped = ImageFrames.copyAndCropAlt(this.frames, false);

				// work two images at a time
				for (int i = 0; i < settings.frameCount; i += 2) {

					//////////////////////////////////////////////////
					// previous location estimate thread
					//////////////////////////////////////////////////					

					// should there be a previous?
					if ((i - 1) > 0 && (i - 1) < settings.frameCount) {

						localEstimationWorker1 = new LocationScaleEstimateWorker(
								copyOfFramesCropped, 
								referenceImageString, 
								calculationMethodString, 
								samplingModeString, 
								allowNativeResolution, 
								this.referenceIndex, 
								-1, 
								-1, 
								true, 
								0, 
								null, 
								useONSC);
					
						WorkerPools.estimatorPool.submit(localEstimationWorker1);

					}

					// check for cancel
					if (isCancelled())
						return null;

					// console out
					ConsolePanel.replaceLastLine(ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1) + " analysing light " + (i + 1));
					IntegrationPanel.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0,
							ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1) + " analysing light " + (i + 1), null, 0, 0);

					// read light i into the frame image
					for (int j = 0; j < ImageIntegrator.bandCount; j++) {

						// check for cancel
						if (isCancelled())
							return null;

						ImageIntegrator.readFloats(ImageIntegrator.integrationMap, j * ImageIntegrator.pixelCount, ImageIntegrator.pixelCount, i, frame);
						((BufferedImage) this.frames[1]).getRaster().setSamples(0, 0, ImageIntegrator.imageWidth, ImageIntegrator.imageHeight, j, frame);

					}

					//////////////////////////////////////////////////
					// current location estimate thread
					//////////////////////////////////////////////////					

					// should there be a previous?
					if ((i - 1) > 0 && (i - 1) < settings.frameCount) {

						// wait until finished
						while (!localEstimationWorker1.isDone()) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException ex) {
							}
							if (isCancelled()) {
								localEstimationWorker1.cancel(true);
								localEstimationWorker1 = null;
								return null;
							}
						}

						// get the results
						try {
							localEstimationWorker1.get();
						} catch (InterruptedException ex) {
							cancel(true);
						} catch (ExecutionException ex) {
							WorkerErrorDialog.showWorkerError(ex, new String("LokationAndScaleEstimateWorker"));
							cancel(true);
						} catch (CancellationException ex) {
							cancel(true);
						}

						// check for cancel
						if (isCancelled())
							return null;

						// get the location map values
						locationMap[i - 1] = localEstimationWorker1.getResults();
						localEstimationWorker1.clearResults();
						localEstimationWorker1 = null;

					}

					// Estimates light i from frames while light i + 1 is being read into the copy
					// below.
					localEstimationWorker2 = new LocationScaleEstimateWorker(
							this.frames, 
							referenceImageString, 
							calculationMethodString, 
							samplingModeString, 
							allowNativeResolution, 
							this.referenceIndex, 
							-1, 
							-1, 
							true, 
							0, 
							null, 
							useONSC);

					// submit the worker
					WorkerPools.estimatorPool.submit(localEstimationWorker2);

					// read next image
					if (i + 1 < settings.frameCount) {

						// console out
						ConsolePanel.replaceLastLine(ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1) + " analysing light " + (i + 1 + 1));
						IntegrationPanel.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0,
								ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1) + " analysing light " + (i + 1 + 1), null, 0, 0);

						// read the channels of the next light into the copy
						for (int j = 0; j < ImageIntegrator.bandCount; j++) {

							// check for cancel
							if (isCancelled())
								return null;

							// read the next image
							ImageIntegrator.readFloats(ImageIntegrator.integrationMap, j * ImageIntegrator.pixelCount, ImageIntegrator.pixelCount, i + 1, frame);
							((BufferedImage) copyOfFramesCropped[1]).getRaster().setSamples(0, 0, ImageIntegrator.imageWidth, ImageIntegrator.imageHeight, j, frame);

						}

					}

					// wait until finished
					while (!localEstimationWorker2.isDone()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException ex) {
						}
						if (isCancelled()) {
							localEstimationWorker2.cancel(true);
							localEstimationWorker2 = null;
							return null;
						}
					}

					// get the results
					try {
						localEstimationWorker2.get();
					} catch (InterruptedException ex) {
						cancel(true);
					} catch (ExecutionException ex) {
						WorkerErrorDialog.showWorkerError(ex, new String("LokationAndScaleEstimateWorker"));
						cancel(true);
					} catch (CancellationException ex) {
						cancel(true);
					}

					// check for cancel
					if (isCancelled())
						return null;

					// get the location map values
					locationMap[i] = localEstimationWorker2.getResults();
					localEstimationWorker2.clearResults();

					// clear both
					localEstimationWorker1 = null;
					localEstimationWorker2 = null;

					//////////////////////////////////////////////////
					// final image
					//////////////////////////////////////////////////					

					// is the next light the last one?
					if ((i + 1) == (settings.frameCount - 1)) {

						LocationScaleEstimateWorker localEstimationWorker3 = new LocationScaleEstimateWorker(
								copyOfFramesCropped,
								referenceImageString,
								calculationMethodString, 
								samplingModeString, 
								allowNativeResolution, 
								this.referenceIndex, 
								-1, 
								-1, 
								true, 
								0, 
								null, 
								useONSC);
									
						WorkerPools.estimatorPool.submit(localEstimationWorker3);
						while (!localEstimationWorker3.isDone()) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException ex) {
							}
							if (isCancelled()) {
								localEstimationWorker3.cancel(true);
								localEstimationWorker3 = null;
								return null;
							}
						}

						// get the results
						try {
							localEstimationWorker3.get();
						} catch (InterruptedException ex) {
							cancel(true);
						} catch (ExecutionException ex) {
							WorkerErrorDialog.showWorkerError(ex, new String("LokationAndScaleEstimateWorker"));
							cancel(true);
						} catch (CancellationException ex) {
							cancel(true);
						}

						// check for cancel
						if (isCancelled())
							return null;

						// get the location map values
						locationMap[i + 1] = localEstimationWorker3.getResults();
						localEstimationWorker3.clearResults();
						localEstimationWorker1 = null;

					}

				}

				copyOfFramesCropped = null;
			}

			// console out
			System.gc();
			ConsolePanel.writeLine(ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1) + " performing LNC calculation...");
			IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
					ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1) + " performing LNC calculation...", null, 0, 0);

			// check for cancel
			if (isCancelled())
				return null;

			IntegrationMethods integrationWorker = null;
			Object[] integrationResults = null;
			double[][][] integrationLocalWeights = null;
			double[] rmsError = null;
			String modelStr = null;

			boolean madeLNC = false;
			// Repeats the fit, downgrading the model one step each time until a result arrives or
			// the first model is reached.
			while (!madeLNC & settings.useLnc) {

				// perform the LNC calculation on the location maps
				integrationWorker = new IntegrationMethods(
						locationMap, 
						TalbeVik.nuosCheckBox.isSelected(), 
						this.weights, 
						ImageIntegrator.bandCount, 
						ImageIntegrator.imageWidth, 
						ImageIntegrator.imageHeight, 
						settings.lncSampleMode);
				WorkerPools.integrationPool.submit(integrationWorker);
				while (!integrationWorker.isDone()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ex) {
					}
					if (isCancelled()) {
						integrationWorker.cancel(true);
						integrationWorker = null;
						return null;
					}
				}

				// get the results
				try {
					integrationResults = (Object[]) integrationWorker.get();
				} catch (InterruptedException ex) {
					cancel(true);
				} catch (ExecutionException ex) {
					WorkerErrorDialog.showWorkerError(ex, new String("LocalNormalizationCorrectionWorker"));
					cancel(true);
				} catch (CancellationException ex) {
					cancel(true);
				}

				// check for cancel
				if (isCancelled())
					return null;

				// get the results
				integrationLocalWeights = (double[][][]) integrationResults[0];
				// Read before the null test so the string from the last attempt is what gets
				// applied.
				modelStr = (String) integrationResults[2];

				// if there is no LNC
				if (integrationLocalWeights == null) {

					ConsolePanel.writeLine(ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1) + " no LNC result, trying to downgrade model");
					IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
							ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1) + " no LNC result, trying to downgrade model", null, 0, 0);

					// check for cancel
					if (isCancelled())
						return null;

					// downgrade the model
					for (int i = 0; i < IntegrationMethods.lncDegreeOptions.length; i++) {
						// Moves one step down the models list; if the current model is already
						// first or not found, it stays as it is.
						if (settings.lncSampleMode.equals(IntegrationMethods.lncDegreeOptions[i])) {
							if (i > 0) {
								settings.lncSampleMode = IntegrationMethods.lncDegreeOptions[i - 1];
								ConsolePanel.writeLine(ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1) + " downgrade IC model to " + settings.lncSampleMode);
								IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
										ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1) + " downgrade IC model to " + settings.lncSampleMode, null,
										0, 0);
								break;
							}
						}
					}

					// clear resources on fail
					if (settings.lncSampleMode.equals(IntegrationMethods.lncDegreeOptions[0])) {

						// print info
						ConsolePanel.writeLine(ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1) + " LNC turned of");
						IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1) + " LNC turned of", null, 0, 0);

						// clear "temp" resources
						settings.useLnc = false;
						integrationResults = null;
						locationMap = null;
						this.weights = null;
						integrationLocalWeights = null;

						return results;

					}

				}
				else {

					// check for cancel
					if (isCancelled())
						return null;

					// make break
					madeLNC = true;

					// console out
					ConsolePanel.writeLine(ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1) + " received LNC result");
					IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1) + " received LNC result", null, 0, 0);

					// check if rms has been improved
					boolean improvedRMS = false;
					rmsError = (double[]) integrationResults[1];
					for (int i = 0; i < ImageIntegrator.bandCount; i++) {
						// One improved channel is enough; the new RMS array then replaces the best
						// for all channels, even ones that got worse.
						if (rmsError[i] < bestRMS[i])
							improvedRMS = true;
					}

					// if no further improvement
					if (!improvedRMS) {

						// console out
						ConsolePanel.writeLine(ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1) + " no further improvement in LNC RMS error, so quitting...");
						IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
								ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1) + " no further improvement in LNC RMS error, so quitting...", null, 0,
								0);

						// clear system resources
						integrationResults = null;
						locationMap = null;
						integrationLocalWeights = null;

						// return the RMS and model
						return results;

					}
					else {

						// Only improving iterations are recorded, so the returned iteration count
						// is the last one applied.
						results[0] = (double[]) integrationResults[1];
						results[1] = (String) integrationResults[2];
						results[2] = iteration + 1;
						bestRMS = rmsError;

					}

				}

				// clear system resources (for next iteration)
				integrationResults = null;

			}

			// check for cancel
			if (isCancelled())
				return null;

			// clear system resources
			System.gc();

			// perform the normalization
			if (integrationLocalWeights != null) {

				// check for cancel
				if (isCancelled())
					return null;

				// print the RMS error
				String RMSAppliedString = "";
				// Channel count is taken from the weights, whose second dimension is the channel.
				for (int j = 0; j < integrationLocalWeights[0].length; j++) {
					RMSAppliedString += ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1) + " channel " + (j + 1) + " RMS " + ScientificFormatter.formatScientific(rmsError[j], 10)
							+ System.lineSeparator();
				}
				ConsolePanel.writeLine(RMSAppliedString);

				// console out
				ConsolePanel.writeLineAndMark(ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1) + " applying LNC... ");
				IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, RMSAppliedString, null, 0, 0);
				IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0,
						ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1) + " applying LNC... ", null, 0, 0);

				// clear system resources
				integrationResults = null;

				// Sequential apply: for each light and channel, read, correct in place in frame,
				// then write back to the same slot.
				if (!allowSimultaneousWriteAndApply) {

					/* --------------------
					 * perform the normalization
					 * by channel and light
					 */
					for (int i = 0; i < integrationLocalWeights.length; i++) {
						for (int j = 0; j < integrationLocalWeights[i].length; j++) {

							// check for cancel
							if (isCancelled())
								return null;

							// console out
							ConsolePanel.replaceLastLine(ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1) + " applying LNC...  light " + (i + 1) + " channel " + (j + 1));
							IntegrationPanel.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0,
									ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1) + " applying LNC...  light " + (i + 1) + " channel " + (j + 1), null,
									0, 0);

							// read from sample buffer
							ImageIntegrator.readFloats(ImageIntegrator.integrationMap, j * ImageIntegrator.pixelCount, ImageIntegrator.pixelCount, i, frame);

							// do it
							LocalNormalizationWorker2 localNormalizationWorker = new LocalNormalizationWorker2(frame, ImageIntegrator.imageWidth,
									integrationLocalWeights, i, j, modelStr, settings.deltaE);
							WorkerPools.bandPool.submit(localNormalizationWorker);
							while (!localNormalizationWorker.isDone()) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException ex) {
								}
								if (isCancelled()) {
									localNormalizationWorker.cancel(true);
									localNormalizationWorker = null;
									return null;
								}
							}

							// get the results
							try {
								localNormalizationWorker.get();
							} catch (InterruptedException ex) {
								cancel(true);
							} catch (ExecutionException ex) {
								WorkerErrorDialog.showWorkerError(ex, new String("LocalNormalizationCorrectionBandAdjusterWorker"));
								cancel(true);
							} catch (CancellationException ex) {
								cancel(true);
							}
							localNormalizationWorker = null;

							// check for cancel
							if (isCancelled())
								return null;

							// write back to sample buffer
							ImageIntegrator.writeFloats(ImageIntegrator.integrationMap, j * ImageIntegrator.pixelCount, frame, i);

							// check for cancel
							if (isCancelled())
								return null;

						}
					}

				}
				else {

					/* --------------------
					 * perform the normalization
					 * by do two images at a time
					 */
					float[] frame2 = new float[ImageIntegrator.pixelCount];
					LocalNormalizationWorker2 localNormalizationWorker = null;
					// Overlapped apply runs channel by channel; frame2 holds light i + 1 read on
					// the previous pass while frame holds light i.
					for (int j = 0; j < integrationLocalWeights[0].length; j++) {
						for (int i = 0; i < integrationLocalWeights.length; i += 2) {

							// should there be a previous to write?
							if ((i - 1) > 0 && (i - 1) < settings.frameCount) {

								// normalize the previous light, already read into frame2
								localNormalizationWorker = new LocalNormalizationWorker2(frame2, ImageIntegrator.imageWidth,
										integrationLocalWeights, i - 1, j, modelStr, settings.deltaE);
								WorkerPools.bandPool.submit(localNormalizationWorker);

							}

							// check for cancel
							if (isCancelled())
								return null;

							// console out
							ConsolePanel.replaceLastLine(ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1) + " applying LNC...  light " + (i + 1) + " channel " + (j + 1));
							IntegrationPanel.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0,
									ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1) + " applying LNC...  light " + (i + 1) + " channel " + (j + 1), null,
									0, 0);

							// read from sample buffer
							ImageIntegrator.readFloats(ImageIntegrator.integrationMap, j * ImageIntegrator.pixelCount, ImageIntegrator.pixelCount, i, frame);

							// write the previous light back
							if ((i - 1) > 0 && (i - 1) < settings.frameCount) {

								// wait until finished
								while (!localNormalizationWorker.isDone()) {
									try {
										Thread.sleep(100);
									} catch (InterruptedException ex) {
									}
									if (isCancelled()) {
										localNormalizationWorker.cancel(true);
										localNormalizationWorker = null;
										return null;
									}
								}

								// get the results
								try {
									localNormalizationWorker.get();
								} catch (InterruptedException ex) {
									cancel(true);
								} catch (ExecutionException ex) {
									WorkerErrorDialog.showWorkerError(ex, new String("LocalNormalizationCorrectionBandAdjusterWorker"));
									cancel(true);
								} catch (CancellationException ex) {
									cancel(true);
								}

								// check for cancel
								if (isCancelled())
									return null;

								// frame2 is written back only after its worker has finished, and
								// before it is refilled with the next light below.
								ImageIntegrator.writeFloats(ImageIntegrator.integrationMap, j * ImageIntegrator.pixelCount, frame2, i - 1);

								// check for cancel
								if (isCancelled())
									return null;

							}

							// normalize the current light
							LocalNormalizationWorker2 currentNormalizationWorker = new LocalNormalizationWorker2(frame, ImageIntegrator.imageWidth,
									integrationLocalWeights, i, j, modelStr, settings.deltaE);
							WorkerPools.bandPool.submit(currentNormalizationWorker);

							// meanwhile read the next light into frame2
							if ((i + 1) < settings.frameCount) {

								// console out
								ConsolePanel.replaceLastLine(ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1) + " applying LNC...  light " + (i + 1 + 1) + " channel " + (j + 1));
								IntegrationPanel.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0,
										ImageIntegrator.logPrefix + " LNC: iter " + (iteration + 1) + " applying LNC...  light " + (i + 1 + 1) + " channel " + (j + 1), null, 0, 0);

								// read second of the pair from the sample buffer
								ImageIntegrator.readFloats(ImageIntegrator.integrationMap, j * ImageIntegrator.pixelCount, ImageIntegrator.pixelCount, i + 1, frame2);

							}

							// wait until finished
							while (!currentNormalizationWorker.isDone()) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException ex) {
								}
								if (isCancelled()) {
									currentNormalizationWorker.cancel(true);
									currentNormalizationWorker = null;
									return null;
								}
							}

							// get the results
							try {
								currentNormalizationWorker.get();
							} catch (InterruptedException ex) {
								cancel(true);
							} catch (ExecutionException ex) {
								WorkerErrorDialog.showWorkerError(ex, new String("LocalNormalizationCorrectionBandAdjusterWorker"));
								cancel(true);
							} catch (CancellationException ex) {
								cancel(true);
							}
							localNormalizationWorker = null;

							// check for cancel
							if (isCancelled())
								return null;

							ImageIntegrator.writeFloats(ImageIntegrator.integrationMap, j * ImageIntegrator.pixelCount, frame, i);

							// check for cancel
							if (isCancelled())
								return null;

							// check if second of pair is last frame
							if ((i + 1) == (settings.frameCount - 1)) {

								//do it
								LocalNormalizationWorker2 lastNormalizationWorker = new LocalNormalizationWorker2(frame2, ImageIntegrator.imageWidth,
										integrationLocalWeights, i + 1, j, modelStr, settings.deltaE);
								WorkerPools.bandPool.submit(lastNormalizationWorker);

								// wait until finished
								while (!lastNormalizationWorker.isDone()) {
									try {
										Thread.sleep(100);
									} catch (InterruptedException ex) {
									}
									if (isCancelled()) {
										lastNormalizationWorker.cancel(true);
										lastNormalizationWorker = null;
										return null;
									}
								}

								// get the results
								try {
									lastNormalizationWorker.get();
								} catch (InterruptedException ex) {
									cancel(true);
								} catch (ExecutionException ex) {
									WorkerErrorDialog.showWorkerError(ex, new String("LocalNormalizationCorrectionBandAdjusterWorker"));
									cancel(true);
								} catch (CancellationException ex) {
									cancel(true);
								}
								localNormalizationWorker = null;

								// check for cancel
								if (isCancelled())
									return null;

								ImageIntegrator.writeFloats(ImageIntegrator.integrationMap, j * ImageIntegrator.pixelCount, frame2, i + 1);

								// check for cancel
								if (isCancelled())
									return null;

							}

						}
					}

					localNormalizationWorker = null;
				}

			}

			// clear system resources
			integrationResults = null;
			locationMap = null;
			integrationLocalWeights = null;
			System.gc();

		}

		return results;

	}

	@Override
	public void done() {

		try {

			get();

			// console out
			ConsolePanel.writeLine(ImageIntegrator.logPrefix + " LNC: finished succesfully");
			IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, ImageIntegrator.logPrefix + " LNC: finished succesfully", null, 0, 0);

		} catch (InterruptedException e) {

			// console out
			ConsolePanel.writeLine(ImageIntegrator.logPrefix + " LNC: was interrupted");
			IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, ImageIntegrator.logPrefix + " LNC: was interrupted", null, 0, 0);

		} catch (ExecutionException e) {

			// console out
			ConsolePanel.writeLine(ImageIntegrator.logPrefix + " LNC: encountered an execution exeption");
			IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, ImageIntegrator.logPrefix + " LNC: encountered an execution exeption", null, 0, 0);
			WorkerErrorDialog.showWorkerError(e, new String("LNCWorker"));

		} catch (CancellationException e) {

			// console out
			ConsolePanel.writeLine(ImageIntegrator.logPrefix + " LNC: was cancelled");
			IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, ImageIntegrator.logPrefix + " LNC: was cancelled", null, 0, 0);

		}

		this.frames = null;
		this.weights = null;

	}

	@Override
	protected Object doInBackground() {
		
		return runLocalNormalization();

	}

}
