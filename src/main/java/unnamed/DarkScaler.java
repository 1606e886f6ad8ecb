/*
 * Estimates how strongly the master dark has to be scaled before it is subtracted from a light
 * frame, and runs that search on a SwingWorker background thread. The constructor stores
 * per-channel bias, median and noise levels with the exposure and gain settings, and fixes a
 * sampling window. doInBackground calls computeDarkScale, which reads the light frame through the
 * LightFrameCalibrator instance and the master dark and bias through its static fields. For seven
 * dark-signal thresholds it collects pixels, trims them with selectSamples and searches for the
 * factor with the lowest SolutionCost.solve cost. A weighted two-term fit over those factors
 * produces the four-element result, and done releases the input arrays afterwards.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

/**
 * Raw SwingWorker whose background result is the double[] from computeDarkScale, or null when
 * cancelled. The per-channel arrays and the sampling window are written in the constructor and
 * only read afterwards, except that the single-channel path resets startY to 0.
 */
class DarkScaler extends SwingWorker {

	/**
	 * Per-channel statistics of the dark and bias data. The multi-channel path reads index 0 or 1.
	 * The single-channel path reads index 0 for red, 3 for blue and the average of 1 and 2 for
	 * green, so those paths need arrays of at least four entries.
	 */
	private double[] biasLevels;
	private double[] medians;
	private double[] noises;
	/**
	 * Exposure and ISO/gain of dark and light frame. computeDarkScale uses only the positive ones
	 * to form the starting scale estimate.
	 */
	private double darkExposure;
	private double frameExposure;
	private double darkGain;
	private double frameGain;

	/**
	 * Sampling window in pixel coordinates, with the end bounds exclusive. Every pixel loop in
	 * computeDarkScale is limited to it.
	 */
	private int workWidth;
	private int workHeight;
	private int startX;
	private int endX;
	private int startY;
	private int endY;
	
	/**
	 * Source of the frame size, channel counts, sensor name, full-scale value frameScale and the
	 * light frame raster held in frameData[1].
	 */
	final LightFrameCalibrator lfc;

	/**
	 * Copies the arguments without validating them, logs the settings and sizes the sampling
	 * window. No pixel data is read here.
	 */
	DarkScaler(LightFrameCalibrator lfc, double[] biasLevels, double[] medians, double[] noises, double darkExp, double frameExp, double darkISO, double frameISO) {

		this.lfc = lfc;
		this.biasLevels = biasLevels;
		this.medians = medians;
		this.noises = noises;
		this.darkExposure = darkExp;
		this.darkGain = darkISO;
		this.frameExposure = frameExp;
		this.frameGain = frameISO;
		
		
		ConsolePanel.writeLine("DARK SCALER: starting with settings: " + System.lineSeparator() 
							+ "DARK SCALER: frame ISO/gain: " + this.frameGain + System.lineSeparator() 
							+ "DARK SCALER: dark ISO/gain: " + this.darkGain + System.lineSeparator() 
							+ "DARK SCALER: frame exposure: " + this.frameExposure + System.lineSeparator() 
							+ "DARK SCALER: dark exposure: " + this.darkExposure);

		// Defaults to the whole frame, which stays in force when either side is below 1024 pixels.
		workWidth = lfc.frameWidth;
		workHeight = lfc.frameHeight;
		startX = 0;
		endX = workWidth;
		startY = 0;
		endY = workHeight;

		// limit the sampled area to about 1024 x 1024 pixels
		if (lfc.frameWidth >= 1024 && lfc.frameHeight >= 1024) {
			// Half the excess over 1024, rounded down to an even number. For a width of 3002 the
			// excess is 1978 and half is 989, which is odd, so it drops to 988.
			int shiftX = (lfc.frameWidth - 1024) / 2;
			int shiftY = (lfc.frameHeight - 1024) / 2;
			if ((shiftX & 1) == 1) {
				shiftX--;
			}
			if ((shiftY & 1) == 1) {
				shiftY--;
			}
			// The frame loses twice the shift, so 3002 becomes 3002 - 1976 = 1026. Because the
			// shift is even, the window keeps the parity of the frame size and ends up 1024 to
			// 1027 pixels wide.
			workWidth = lfc.frameWidth - 2 * shiftX;
			workHeight = lfc.frameHeight - 2 * shiftY;
			// The window is anchored at column 0 and row 0, so it covers the top-left workWidth by
			// workHeight block of the frame.
			startX = 0;
			endX = startX + workWidth;
			startY = 0;
			endY = startY + workHeight;
		}

	}

	/**
	 * Caps a list of {light, bias, dark} triples at 5 percent of the window area. For CFA data the
	 * cap is halved when two channels share the sampled colour, and quartered otherwise. Lists
	 * already at or below the cap come back untouched, and a longer list is shortened in place and
	 * returned as the same object.
	 */
	private ArrayList selectSamples(ArrayList samplesX, boolean colorCFA, boolean ratio2Channels) {

		int numberOfSamplesX = samplesX.size();
		int numberOfSamples = -1;
		// we select only a fixed number of samples
		if (!colorCFA) {
			// For a 1024 by 1024 window this gives (int) 52428.8 = 52428. The CFA variants give
			// 26214 for the half share and 13107 for the quarter share.
			numberOfSamples = (int) (workWidth * workHeight * 0.05);
		} else {
			if (ratio2Channels) {
				numberOfSamples = (int) (0.5 * workWidth * workHeight * 0.05);
			} else {
				numberOfSamples = (int) (0.25 * workWidth * workHeight * 0.05);
			}
		}
		if (numberOfSamplesX > numberOfSamples) {

			// Copies the triples into a 2-D array because Arrays.sort with a comparator needs an
			// array. Every element must be a double[] of length 3, or the cast or the copy fails.
			double[][] samplesX2 = new double[numberOfSamplesX][3];
			Iterator iter = samplesX.iterator();
			int accumulator = 0;
			while (iter.hasNext()) {
				double[] temp = (double[]) iter.next();
				samplesX2[accumulator][0] = temp[0];
				samplesX2[accumulator][1] = temp[1];
				samplesX2[accumulator][2] = temp[2];
				temp = null;
				accumulator++;
			}

			// Ordering is whatever DescendingComparator defines. The rows that sort first are the
			// ones kept below.
			Arrays.sort(samplesX2, new DescendingComparator(this));
			// The caller's list is emptied and refilled with fresh copies of the first
			// numberOfSamples rows.
			samplesX.clear();

			for (int j = 0; j < numberOfSamples; j++) {
				double[] tempX = new double[3];
				tempX[0] = samplesX2[j][0];
				tempX[1] = samplesX2[j][1];
				tempX[2] = samplesX2[j][2];
				samplesX.add(tempX);
				tempX = null;
			}

		}

		return samplesX;

	}

	/**
	 * Runs the whole estimate on the worker thread. It returns {a0, a1, ADUX1, ADUX2}, where a0
	 * and a1 are the weights of a linear term and a piecewise quadratic term in bias-subtracted
	 * dark level, and ADUX1 and ADUX2 are the breakpoints. It returns null when cancelled or when
	 * the channel configuration matches neither branch.
	 */
	protected double[] computeDarkScale() {

		// Cancellation is polled before and after every costly step. Each poll returns null, which
		// doInBackground passes on as the worker result.
		if (isCancelled()) {
			return null;
		}

		// Progress is only ever set to 1 here and 100 at the end. Listeners see no steps in
		// between.
		setProgress(1);

		double[] ret = null;

		/*
		 * Initial estimate of the linear dark scale factor from the exposure
		 * and ISO/gain ratios
		 */
		double linearDarkScaleEstimate = 1.0;
		// With a 300 s light, a 60 s dark and equal ISO the estimate is 5 * 1 = 5. If neither the
		// exposures nor the gains are both positive it stays 1.0.
		if (darkExposure > 0.0 && frameExposure > 0.0 && darkGain > 0.0 && frameGain > 0.0) {
			linearDarkScaleEstimate = (frameExposure / darkExposure) * (frameGain / darkGain);
		} else if (darkExposure <= 0.0 | frameExposure <= 0.0 && darkGain > 0.0 && frameGain > 0.0) {
			linearDarkScaleEstimate = frameGain / darkGain;
		} else if (darkExposure > 0.0 && frameExposure > 0.0 && darkGain <= 0.0 | frameGain <= 0.0) {
			linearDarkScaleEstimate = frameExposure / darkExposure;
		}
		ConsolePanel.writeLine("DARK SCALER: initial 1 factor dark scale estimate: " + TalbeVik.factorFormat.format(linearDarkScaleEstimate));

		// Holds the best factor found so far. The fine search passes scale around it and move it
		// whenever the cost drops.
		double linearDarkScaleFactor = 0.0;
		double a0 = 0.0;
		double a1 = 0.0;
		double a2 = 0.0;
		double[][] matrixLinearIndifferenceU = null;
		double[][] matrixLinearIndifferenceX = null;
		double[][] X = null;
		double[][] Y = null;

		if (isCancelled()) {
			return null;
		}

		/*
		 * If the channel count matches the color mode, the fit uses a single
		 * channel of the frame.
		 */

		if (lfc.channelCount == lfc.lightChannels) {

			// A mono frame uses channel 0 and a three-channel frame uses channel 1. For any other
			// channel count the index stays 0.
			int index = 0;

			if (lfc.lightChannels == 1) {
				index = 0;
			} else if (lfc.lightChannels == 3) {
				index = 1;
			}
			// Thresholds sit at 3, 4, 6, 8, 12, 16 and 24 noise levels above the dark median. With
			// a median of 1000 and noise of 10 they are 1030, 1040, 1060, 1080, 1120, 1160 and
			// 1240 ADU.
			double minXD3sigma = medians[index] + 3.0 * noises[index];
			ConsolePanel.writeLine("DARK SCALER: median of dark frame: " + TalbeVik.valueFormat.format(medians[index]));
			ConsolePanel.writeLine("DARK SCALER: noise of dark frame: " + TalbeVik.valueFormat.format(noises[index]));
			double minXD4sigma = medians[index] + 4.0 * noises[index];
			double minXD6sigma = medians[index] + 6.0 * noises[index];
			double minXD8sigma = medians[index] + 8.0 * noises[index];
			double minXD12sigma = medians[index] + 12.0 * noises[index];
			double minXD16sigma = medians[index] + 16.0 * noises[index];
			double minXD24sigma = medians[index] + 24.0 * noises[index];
			// Fifteen abscissae in bias-subtracted ADU. Slots 0 to 3 lie below the 3-sigma
			// threshold, 4 to 10 hold the lower bound of each of the seven sub-ranges and 11 to 14
			// lie inside the top range. Only slots 4 to 10 of linearDarkScaleFactors are filled by
			// the search.
			double[] linearDarkScaleFactors = new double[15];
			double[] ADUMinimalX = new double[15];

			// One pass per sub-range k. Each pass collects pixels, searches a scale factor and
			// stores it at index 4 + k.
			for (int k = 0; k < 7; k++) {

				if (isCancelled()) {
					return null;
				}

				double minX = 0.0;
				double maxX = 0.0;
				if (k == 0) {
					minX = minXD3sigma;
					maxX = minXD4sigma;
					// Four points at 0.6 to 2.4 noise levels above the median, i.e. below every
					// sampled threshold. They get no factor of their own and are later paired with
					// linearDarkScaleX1.
					ADUMinimalX[0] = medians[index] + 0.6 * noises[index] - biasLevels[index];
					ADUMinimalX[1] = medians[index] + 1.2 * noises[index] - biasLevels[index];
					ADUMinimalX[2] = medians[index] + 1.8 * noises[index] - biasLevels[index];
					ADUMinimalX[3] = medians[index] + 2.4 * noises[index] - biasLevels[index];
				} else if (k == 1) {
					minX = minXD4sigma;
					maxX = minXD6sigma;
				} else if (k == 2) {
					minX = minXD6sigma;
					maxX = minXD8sigma;
				} else if (k == 3) {
					minX = minXD8sigma;
					maxX = minXD12sigma;
				} else if (k == 4) {
					minX = minXD12sigma;
					maxX = minXD16sigma;
				} else if (k == 5) {
					minX = minXD16sigma;
					maxX = minXD24sigma;
				} else if (k == 6) {
					minX = minXD24sigma;
					maxX = lfc.frameScale;
					// Points at 1/16, 1/8, 1/4 and 3/4 of the way from the 24-sigma threshold to
					// frameScale. With 1240 and 65535 the first is 1240 + 4018.4 = 5258.4 before
					// the bias is removed.
					ADUMinimalX[11] = minX + (maxX - minX) / 16.0 - biasLevels[index];
					ADUMinimalX[12] = minX + (maxX - minX) / 8.0 - biasLevels[index];
					ADUMinimalX[13] = minX + (maxX - minX) / 4.0 - biasLevels[index];
					ADUMinimalX[14] = minX + 3.0 * (maxX - minX) / 4.0 - biasLevels[index];
				}

				// Records the lower bound of this sub-range as its abscissa for the fit.
				ADUMinimalX[4 + k] = minX - biasLevels[index];

				double chi2Return = 0.0;
				if (isCancelled()) {
					return null;
				}

				ArrayList values = new ArrayList();

				for (int j = startY; j < endY; j++) {

					if (isCancelled()) {
						return null;
					}

					for (int i = startX; i < endX; i++) {

						// Only the lower bound filters pixels, so each pass takes every pixel
						// whose dark value is at least minX. maxX only feeds the top-range
						// abscissae. Dark, light and bias are read from the same band.
						double darkPixel = ((BufferedImage) LightFrameCalibrator.masterDark[1]).getRaster().getSampleDouble(i, j, index);
						if (darkPixel >= minX) {
							double lightPixel = ((BufferedImage) lfc.frameData[1]).getRaster().getSampleDouble(i, j, index);
							double biasPixel = ((BufferedImage) LightFrameCalibrator.masterBias[1]).getRaster().getSampleDouble(i, j, index);
							double arrTemp[] = { lightPixel, biasPixel, darkPixel };
							values.add(arrTemp);
							arrTemp = null;
						}

					}

				}

				double chi2PreviousX = Double.POSITIVE_INFINITY;
				int downhillCounterX = 0;
				double scaleX = 1.0;
				double base = 2.0;

				// This count is taken before trimming and is not used afterwards.
				int numberOfSamplesX = values.size();

				// The multi-channel path always asks for the mono cap of 5 percent, even for
				// three-channel data.
				values = selectSamples(values, false, false);

				// Samples are packed into a square. 52428 samples give floor(228.97) = 228, so 228
				// * 228 = 51984 are used and the last 444 are ignored. An empty list gives a 0 by
				// 0 square.
				int dimensionX2 = (int) Math.floor(Math.sqrt(values.size()));

				double[][] lightX = new double[dimensionX2][dimensionX2];
				double[][] biasX = new double[dimensionX2][dimensionX2];
				double[][] darkX = new double[dimensionX2][dimensionX2];

				for (int j = 0; j < dimensionX2; j++) {
					if (isCancelled()) {
						return null;
					}
					for (int i = 0; i < dimensionX2; i++) {
						// Row-major packing: sample i + j * dimensionX2 lands in row j and column
						// i. The same index addresses the residual array below.
						double[] tempX1 = (double[]) values.get(i + j * dimensionX2);
						lightX[j][i] = tempX1[0];
						biasX[j][i] = tempX1[1];
						darkX[j][i] = tempX1[2];
						tempX1 = null;
					}
				}

				// Drops the list so the triples can be collected before the search allocates its
				// own buffers.
				values = null;
				chi2PreviousX = Double.POSITIVE_INFINITY;
				// Residual buffer passed to SolutionCost.solve as a dimensionX2 by dimensionX2
				// image. It is reused by all six search passes.
				double maxiY[] = new double[dimensionX2 * dimensionX2];

				downhillCounterX = 0;
				base = 2.0;
				// Pass 1 of 6: coarse steps downward from the exposure/gain estimate.
				// chi2PreviousX is infinite here, so the m = 0 trial is accepted whenever its cost
				// is finite.
				for (int m = 0; m <= 32; m++) {

					if (isCancelled()) {
						return null;
					}

					// Half-octave steps: the estimate times 2^(-m/2). With an estimate of 5, m =
					// 0, 1 and 2 give 5, 3.536 and 2.5, and m = 32 reaches 5 / 65536.
					scaleX = Math.pow(base, -(m / 2.0)) * linearDarkScaleEstimate;
					if (scaleX < 0.0) {
						continue;
					}

					for (int j = 0; j < dimensionX2; j++) {
						if (isCancelled()) {
							return null;
						}
						for (int i = 0; i < dimensionX2; i++) {
							// A zero light sample is not rewritten, so its slot keeps the residual
							// from an earlier trial, or 0.0 before the first one.
							if (lightX[j][i] == 0.0) {
								continue;
							}
							// Light minus bias minus the scaled dark current. The dark is
							// bias-subtracted before scaling, so only its thermal part is
							// multiplied by scaleX.
							maxiY[i + j * dimensionX2] = lightX[j][i] - biasX[j][i] - scaleX * (darkX[j][i] - biasX[j][i]);
						}
					}

					if (isCancelled()) {
						return null;
					}

					// The first element of the returned array is read as the cost to minimise.
					// Nothing else from the call is used.
					Object[] solveReturn = SolutionCost.solve(maxiY, dimensionX2, dimensionX2);
					chi2Return = (Double) solveReturn[0];
					// Only a strictly lower cost is kept and resets the miss counter. Nine trials
					// in a row without improvement end the pass, so at most 33 trials run.
					if (chi2Return < chi2PreviousX) {
						chi2PreviousX = chi2Return;
						linearDarkScaleFactor = scaleX;
						downhillCounterX = 0;
					} else {
						downhillCounterX++;
						if (downhillCounterX > 8) {
							break;
						}
					}
					solveReturn = null;
				}

				// Pass 2: the same half-octave steps upward, up to 2^16 times the estimate. It
				// shares chi2PreviousX with pass 1, so its m = 0 trial repeats the estimate at
				// equal cost and counts as a miss.
				downhillCounterX = 0;
				base = 2.0;
				for (int m = 0; m <= 32; m++) {
					if (isCancelled()) {
						return null;
					}
					scaleX = Math.pow(base, m / 2.0) * linearDarkScaleEstimate;
					if (scaleX < 0.0) {
						continue;
					}
					for (int j = 0; j < dimensionX2; j++) {
						if (isCancelled()) {
							return null;
						}
						for (int i = 0; i < dimensionX2; i++) {
							if (lightX[j][i] == 0.0) {
								continue;
							}
							maxiY[i + j * dimensionX2] = lightX[j][i] - biasX[j][i] - scaleX * (darkX[j][i] - biasX[j][i]);
						}
					}

					if (isCancelled()) {
						return null;
					}

					Object[] solveReturn = SolutionCost.solve(maxiY, dimensionX2, dimensionX2);
					chi2Return = (Double) solveReturn[0];
					if (chi2Return < chi2PreviousX) {
						chi2PreviousX = chi2Return;
						linearDarkScaleFactor = scaleX;
						downhillCounterX = 0;
					} else {
						downhillCounterX++;
						if (downhillCounterX > 8) {
							break;
						}
					}
					solveReturn = null;
				}

				// Pass 3: steps of 2^(1/32) downward from the best factor so far. The base is
				// updated on every improvement, so accepted steps compound. Success at m = 1 and m
				// = 2 moves the factor by 2^(-1/32) and then by a further 2^(-2/32). The m = 0
				// trial re-tests the current best and counts as a miss.
				downhillCounterX = 0;
				base = 2.0;
				for (int m = 0; m <= 32; m++) {
					if (isCancelled()) {
						return null;
					}
					// Without any improvement, m = 32 lands at half the current best factor.
					scaleX = Math.pow(base, (-m / 32.0)) * linearDarkScaleFactor;
					if (scaleX < 0.0) {
						continue;
					}
					for (int j = 0; j < dimensionX2; j++) {
						if (isCancelled()) {
							return null;
						}
						for (int i = 0; i < dimensionX2; i++) {
							if (lightX[j][i] == 0.0) {
								continue;
							}
							maxiY[i + j * dimensionX2] = lightX[j][i] - biasX[j][i] - scaleX * (darkX[j][i] - biasX[j][i]);
						}
					}

					if (isCancelled()) {
						return null;
					}

					Object[] solveReturn = SolutionCost.solve(maxiY, dimensionX2, dimensionX2);
					chi2Return = (Double) solveReturn[0];
					if (chi2Return < chi2PreviousX) {
						chi2PreviousX = chi2Return;
						linearDarkScaleFactor = scaleX;
						downhillCounterX = 0;
					} else {
						downhillCounterX++;
						if (downhillCounterX > 8) {
							break;
						}
					}
					solveReturn = null;
				}

				// Pass 4: the same 2^(m/32) steps upward, compounding in the same way. Without any
				// improvement it reaches twice the current best.
				downhillCounterX = 0;
				base = 2.0;
				for (int m = 0; m <= 32; m++) {
					scaleX = Math.pow(base, (m / 32.0)) * linearDarkScaleFactor;
					if (scaleX < 0.0) {
						continue;
					}
					for (int j = 0; j < dimensionX2; j++) {
						if (isCancelled()) {
							return null;
						}
						for (int i = 0; i < dimensionX2; i++) {
							if (lightX[j][i] == 0.0) {
								continue;
							}
							maxiY[i + j * dimensionX2] = lightX[j][i] - biasX[j][i] - scaleX * (darkX[j][i] - biasX[j][i]);
						}
					}

					if (isCancelled()) {
						return null;
					}

					Object[] solveReturn = SolutionCost.solve(maxiY, dimensionX2, dimensionX2);
					chi2Return = (Double) solveReturn[0];
					if (chi2Return < chi2PreviousX) {
						chi2PreviousX = chi2Return;
						linearDarkScaleFactor = scaleX;
						downhillCounterX = 0;
					} else {
						downhillCounterX++;
						if (downhillCounterX > 8) {
							break;
						}
					}
					solveReturn = null;
				}

				// Pass 5: finer steps of 2^(-m/256) below the best. Without any improvement it
				// reaches 2^(-1/8), about 0.917 times the best.
				downhillCounterX = 0;
				base = 2.0;
				for (int m = 0; m <= 32; m++) {
					if (isCancelled()) {
						return null;
					}
					scaleX = Math.pow(base, (-m / 256.0)) * linearDarkScaleFactor;
					if (scaleX < 0.0) {
						continue;
					}
					for (int j = 0; j < dimensionX2; j++) {
						if (isCancelled()) {
							return null;
						}
						for (int i = 0; i < dimensionX2; i++) {
							if (lightX[j][i] == 0.0) {
								continue;
							}
							maxiY[i + j * dimensionX2] = lightX[j][i] - biasX[j][i] - scaleX * (darkX[j][i] - biasX[j][i]);
						}
					}

					if (isCancelled()) {
						return null;
					}

					Object[] solveReturn = SolutionCost.solve(maxiY, dimensionX2, dimensionX2);
					chi2Return = (Double) solveReturn[0];
					if (chi2Return < chi2PreviousX) {
						chi2PreviousX = chi2Return;
						linearDarkScaleFactor = scaleX;
						downhillCounterX = 0;
					} else {
						downhillCounterX++;
						if (downhillCounterX > 8) {
							break;
						}
					}
					solveReturn = null;
				}

				// Pass 6: steps of 2^(m/256) above the best, up to about 1.091 times without any
				// improvement.
				downhillCounterX = 0;
				base = 2.0;
				for (int m = 0; m <= 32; m++) {
					if (isCancelled()) {
						return null;
					}
					scaleX = Math.pow(base, (m / 256.0)) * linearDarkScaleFactor;
					if (scaleX < 0.0) {
						continue;
					}
					for (int j = 0; j < dimensionX2; j++) {
						if (isCancelled()) {
							return null;
						}
						for (int i = 0; i < dimensionX2; i++) {
							if (lightX[j][i] == 0.0) {
								continue;
							}
							maxiY[i + j * dimensionX2] = lightX[j][i] - biasX[j][i] - scaleX * (darkX[j][i] - biasX[j][i]);
						}
					}

					if (isCancelled()) {
						return null;
					}

					Object[] solveReturn = SolutionCost.solve(maxiY, dimensionX2, dimensionX2);
					chi2Return = (Double) solveReturn[0];
					if (chi2Return < chi2PreviousX) {
						chi2PreviousX = chi2Return;
						linearDarkScaleFactor = scaleX;
						downhillCounterX = 0;
					} else {
						downhillCounterX++;
						if (downhillCounterX > 8) {
							break;
						}
					}
					solveReturn = null;
				}

				lightX = null;
				biasX = null;
				darkX = null;

				// linearDarkScaleFactor is not reset between sub-ranges. Each new sub-range
				// replaces it with the estimate on its first accepted trial.
				linearDarkScaleFactors[4 + k] = linearDarkScaleFactor;

				// The logged range runs from the lower threshold to frameScale, matching the
				// lower-bound-only pixel filter above.
				ConsolePanel.writeLine("DARK SCALER: for ADU range: " + TalbeVik.valueFormat.format(minX) + " to " + TalbeVik.valueFormat.format(lfc.frameScale) + ", estimate of linear dark scale factor: " + TalbeVik.valueFormat.format(linearDarkScaleFactor));

			}

			if (isCancelled()) {
				return null;
			}

			/*
			 * Replace the smallest and largest sub-range scale factors by
			 * their median
			 */

			double[] sortField = new double[7];

			// Sorted copy of the seven per-range factors, used only to find their minimum, maximum
			// and middle value.
			sortField[0] = linearDarkScaleFactors[4];
			sortField[1] = linearDarkScaleFactors[5];
			sortField[2] = linearDarkScaleFactors[6];
			sortField[3] = linearDarkScaleFactors[7];
			sortField[4] = linearDarkScaleFactors[8];
			sortField[5] = linearDarkScaleFactors[9];
			sortField[6] = linearDarkScaleFactors[10];

			Arrays.sort(sortField);
			double minDSFx = sortField[0];
			double maxDSFx = sortField[6];
			double medDSFx = sortField[3];

			// Every entry equal to the extreme values is replaced by the median, including ties.
			// {1.0, 1.1, 1.2, 1.2, 1.3, 1.4, 2.0} becomes {1.2, 1.1, 1.2, 1.2, 1.3, 1.4, 1.2}.
			for (int i = 4; i < 11; i++) {
				if (linearDarkScaleFactors[i] == minDSFx) {
					linearDarkScaleFactors[i] = medDSFx;
				}
				if (linearDarkScaleFactors[i] == maxDSFx) {
					linearDarkScaleFactors[i] = medDSFx;
				}
			}

			double[] temporaryField;

			temporaryField = new double[6];

			temporaryField[0] = ADUMinimalX[4 + 0];
			temporaryField[1] = ADUMinimalX[4 + 1];
			temporaryField[2] = ADUMinimalX[4 + 2];
			temporaryField[3] = ADUMinimalX[4 + 3];
			temporaryField[4] = ADUMinimalX[4 + 4];
			temporaryField[5] = ADUMinimalX[4 + 5];

			// ADUX1 is the median of the lower six range abscissae (slots 4 to 9). It becomes the
			// first breakpoint of the fit.
			double ADUX1 = Statistics.median(temporaryField, false);

			temporaryField = null;

			if (isCancelled()) {
				return null;
			}

			temporaryField = new double[6];

			temporaryField[0] = linearDarkScaleFactors[4 + 0];
			temporaryField[1] = linearDarkScaleFactors[4 + 1];
			temporaryField[2] = linearDarkScaleFactors[4 + 2];
			temporaryField[3] = linearDarkScaleFactors[4 + 3];
			temporaryField[4] = linearDarkScaleFactors[4 + 4];
			temporaryField[5] = linearDarkScaleFactors[4 + 5];

			// Representative factor for the lower ranges. It is paired with the four points below
			// 3 sigma.
			double linearDarkScaleX1 = Statistics.median(temporaryField, false);

			temporaryField = null;

			if (isCancelled()) {
				return null;
			}

			temporaryField = new double[6];

			temporaryField[0] = ADUMinimalX[5 + 0];
			temporaryField[1] = ADUMinimalX[5 + 1];
			temporaryField[2] = ADUMinimalX[5 + 2];
			temporaryField[3] = ADUMinimalX[5 + 3];
			temporaryField[4] = ADUMinimalX[5 + 4];
			temporaryField[5] = ADUMinimalX[5 + 5];

			// ADUX2 is the median of the upper six range abscissae (slots 5 to 10), the second
			// breakpoint.
			double ADUX2 = Statistics.median(temporaryField, false);

			temporaryField = null;

			if (isCancelled()) {
				return null;
			}

			temporaryField = new double[6];

			temporaryField[0] = linearDarkScaleFactors[5 + 0];
			temporaryField[1] = linearDarkScaleFactors[5 + 1];
			temporaryField[2] = linearDarkScaleFactors[5 + 2];
			temporaryField[3] = linearDarkScaleFactors[5 + 3];
			temporaryField[4] = linearDarkScaleFactors[5 + 4];
			temporaryField[5] = linearDarkScaleFactors[5 + 5];

			// Representative factor for the upper ranges. It is paired with the four points inside
			// the top range.
			double linearDarkScaleX2 = Statistics.median(temporaryField, false);

			// X1 is capped at X2, so the factor used below 3 sigma never exceeds the one used in
			// the top range.
			if (linearDarkScaleX1 > linearDarkScaleX2) {
				linearDarkScaleX1 = linearDarkScaleX2;
			}

			if (isCancelled()) {
				return null;
			}

			// 15 by 2 design matrix. Column 0 is the abscissa x in all three cases, and column 1
			// is a term that is 0 up to ADUX1, grows quadratically up to ADUX2 and continues
			// linearly beyond.
			X = new double[linearDarkScaleFactors.length][2];
			for (int k = 0; k < linearDarkScaleFactors.length; k++) {
				if (isCancelled()) {
					return null;
				}
				if (ADUMinimalX[k] <= ADUX1) {
					X[k][0] = ADUMinimalX[k];
					X[k][1] = 0.0;
				} else if (ADUMinimalX[k] > ADUX1 && ADUMinimalX[k] <= ADUX2) {
					X[k][0] = ADUMinimalX[k];
					// With ADUX1 = 100 and x = 200 the quadratic term is 100^2 = 10000.
					X[k][1] = (ADUMinimalX[k] - ADUX1) * (ADUMinimalX[k] - ADUX1);
				} else {
					X[k][0] = ADUX2 + (ADUMinimalX[k] - ADUX2);
					// Tangent continuation of the quadratic, which keeps value and slope
					// continuous at ADUX2. With ADUX1 = 100, ADUX2 = 300 and x = 500 it gives
					// 200^2 + 2 * 200 * 200 = 120000.
					X[k][1] = (ADUX2 - ADUX1) * (ADUX2 - ADUX1) + 2.0 * (ADUX2 - ADUX1) * (ADUMinimalX[k] - ADUX2);
				}
			}
			// Diagonal weights of 1/x^2 make the fit balance relative rather than absolute errors.
			// Rows 0 to 4 all use slot 4, and rows 11 to 14 all use slot 11.
			double[][] W = new double[linearDarkScaleFactors.length][linearDarkScaleFactors.length];

			W[0][0] = 1.0 / (ADUMinimalX[4] * ADUMinimalX[4]);
			W[1][1] = 1.0 / (ADUMinimalX[4] * ADUMinimalX[4]);
			W[2][2] = 1.0 / (ADUMinimalX[4] * ADUMinimalX[4]);
			W[3][3] = 1.0 / (ADUMinimalX[4] * ADUMinimalX[4]);
			W[4][4] = 1.0 / (ADUMinimalX[4] * ADUMinimalX[4]);
			W[5][5] = 1.0 / (ADUMinimalX[5] * ADUMinimalX[5]);
			W[6][6] = 1.0 / (ADUMinimalX[6] * ADUMinimalX[6]);
			W[7][7] = 1.0 / (ADUMinimalX[7] * ADUMinimalX[7]);
			W[8][8] = 1.0 / (ADUMinimalX[8] * ADUMinimalX[8]);
			W[9][9] = 1.0 / (ADUMinimalX[9] * ADUMinimalX[9]);
			W[10][10] = 1.0 / (ADUMinimalX[10] * ADUMinimalX[10]);
			W[11][11] = 1.0 / (ADUMinimalX[11] * ADUMinimalX[11]);
			W[12][12] = 1.0 / (ADUMinimalX[11] * ADUMinimalX[11]);
			W[13][13] = 1.0 / (ADUMinimalX[11] * ADUMinimalX[11]);
			W[14][14] = 1.0 / (ADUMinimalX[11] * ADUMinimalX[11]);
			// A null result from the weighted pseudo-inverse selects the single-factor fallback
			// below. Otherwise the 2 by 15 matrix maps the targets to the two coefficients.
			matrixLinearIndifferenceU = MatrixOperations.weightedPseudoInverse(X, W);
			if (matrixLinearIndifferenceU == null) {
				// Fallback keeps only the factor of sub-range k = 1 (slot 5). It sets a1 to 0 and
				// both breakpoints to frameScale, so the quadratic term never applies.
				ConsolePanel.writeLine("DARK SCALER: no complex solution possible, using 3 sigma solution: " + TalbeVik.factorFormat.format(linearDarkScaleFactors[4 + 1]));
				ret = new double[4];
				ret[0] = linearDarkScaleFactors[4 + 1];
				ret[1] = 0.0;
				ret[2] = lfc.frameScale;
				ret[3] = lfc.frameScale;
				return ret;
			}
			X = null;
			// Converted to an EJML SimpleMatrix so it can be multiplied by the target vector.
			SimpleMatrix matrixLinearIndifferenceUSimple = new SimpleMatrix(matrixLinearIndifferenceU);
			matrixLinearIndifferenceU = null;
			Y = null;

			if (isCancelled()) {
				return null;
			}

			// Targets are the scaled dark signal factor * x. Slots 0 to 3 use linearDarkScaleX1,
			// slots 11 to 14 use linearDarkScaleX2, and slots 4 to 10 use their own factor after
			// outlier replacement.
			Y = new double[linearDarkScaleFactors.length][1];

			for (int k = 0; k < linearDarkScaleFactors.length; k++) {
				if (isCancelled()) {
					return null;
				}
				if (k < 4) {
					Y[k][0] = linearDarkScaleX1 * ADUMinimalX[k];
				} else if (k > 10) {
					Y[k][0] = linearDarkScaleX2 * ADUMinimalX[k];
				} else {
					Y[k][0] = linearDarkScaleFactors[k] * ADUMinimalX[k];
				}
			}
			SimpleMatrix matrixLinearIndifferenceYSimple = new SimpleMatrix(Y);
			// (2 x 15) times (15 x 1) yields the column vector [a0; a1].
			SimpleMatrix matrixLinearIndifferenceXSimple = matrixLinearIndifferenceUSimple.mult(matrixLinearIndifferenceYSimple);
			if (isCancelled()) {
				return null;
			}
			matrixLinearIndifferenceX = MatrixOperations.simpleMatrixToArray(matrixLinearIndifferenceXSimple);

			if (isCancelled()) {
				return null;
			}

			a0 = matrixLinearIndifferenceX[0][0];
			a1 = matrixLinearIndifferenceX[1][0];
			// Slope of the model above ADUX2: a0 + a1 * d/dx of the tangent term. It is only
			// logged and is not part of the result.
			a2 = a0 + 2.0 * a1 * (ADUX2 - ADUX1);

			if (isCancelled()) {
				return null;
			}
			
			ConsolePanel.writeLine("DARK SCALER: found complex scale parameters: " + System.lineSeparator()
															+ "DARK SCALER: scale_1 : " + ScientificFormatter.formatScientific(a0, 10) + System.lineSeparator() 
															+ "DARK SCALER: scale_2 : " + ScientificFormatter.formatScientific(a1, 10) + System.lineSeparator() 
															+ "DARK SCALER: scale_3 : " + ScientificFormatter.formatScientific(a2, 10));

			// Result layout read by the caller: a0, a1, ADUX1, ADUX2. The fallback paths keep this
			// length of four.
			ret = new double[4];
			ret[0] = a0;
			ret[1] = a1;
			ret[2] = ADUX1;
			ret[3] = ADUX2;

			// Releases the matrices before the method returns. The worker holds no reference to
			// them afterwards.
			matrixLinearIndifferenceU = null;
			matrixLinearIndifferenceX = null;
			X = null;
			Y = null;
			W = null;

		} else if (lfc.channelCount == 1) {   // single channel (CFA) data

			// Thresholds start at -1. If no sensor case below matches they stay there and no
			// pixels are collected in any sub-range.
			double minXD3sigma = -1.0;
			double minXD4sigma = -1.0;
			double minXD6sigma = -1.0;
			double minXD8sigma = -1.0;
			double minXD12sigma = -1.0;
			double minXD16sigma = -1.0;
			double minXD24sigma = -1.0;

			double[] linearDarkScaleFactors = new double[15];
			double[] ADUMinimalX = new double[15];
			double biasLevel = -1.0;

			// Sensor types 0 to 4, matched on lfc.name, sample green. Their statistics average
			// channels 1 and 2.
			if (lfc.name.equals(TalbeVik.sensorTypes[0])
					| lfc.name.equals(TalbeVik.sensorTypes[1])
					| lfc.name.equals(TalbeVik.sensorTypes[2])
					| lfc.name.equals(TalbeVik.sensorTypes[3])
					| lfc.name.equals(TalbeVik.sensorTypes[4])) {
				String caption = "Green CFA";
				ConsolePanel.writeLine("DARK SCALER: Bayer CFA data, using channel: " + caption);
				// Green thresholds use the mean median plus n times the mean noise. Medians of
				// 1000 and 1010 with noises of 10 and 12 give 1005 + 3 * 11 = 1038.
				minXD3sigma = (medians[1] + medians[2]) / 2 + 3.0 * ((noises[1] + noises[2]) / 2);
				ConsolePanel.writeLine("DARK SCALER: median of " + caption + " channel of dark frame: " + TalbeVik.valueFormat.format((medians[1] + medians[2]) / 2));
				ConsolePanel.writeLine("DARK SCALER: noise of " + caption + " channel of dark frame: " + TalbeVik.valueFormat.format((noises[1] + noises[2]) / 2));
				minXD4sigma = (medians[1] + medians[2]) / 2 + 4.0 * ((noises[1] + noises[2]) / 2);
				minXD6sigma = (medians[1] + medians[2]) / 2 + 6.0 * ((noises[1] + noises[2]) / 2);
				minXD8sigma = (medians[1] + medians[2]) / 2 + 8.0 * ((noises[1] + noises[2]) / 2);
				minXD12sigma = (medians[1] + medians[2]) / 2 + 12.0 * ((noises[1] + noises[2]) / 2);
				minXD16sigma = (medians[1] + medians[2]) / 2 + 16.0 * ((noises[1] + noises[2]) / 2);
				minXD24sigma = (medians[1] + medians[2]) / 2 + 24.0 * ((noises[1] + noises[2]) / 2);
				biasLevel = (biasLevels[1] + biasLevels[2]) / 2;
				ADUMinimalX[0] = (medians[1] + medians[2]) / 2 + 0.6 * ((noises[1] + noises[2]) / 2) - biasLevel;
				ADUMinimalX[1] = (medians[1] + medians[2]) / 2 + 1.2 * ((noises[1] + noises[2]) / 2) - biasLevel;
				ADUMinimalX[2] = (medians[1] + medians[2]) / 2 + 1.8 * ((noises[1] + noises[2]) / 2) - biasLevel;
				ADUMinimalX[3] = (medians[1] + medians[2]) / 2 + 2.4 * ((noises[1] + noises[2]) / 2) - biasLevel;
			} else if (lfc.name.equals(TalbeVik.sensorTypes[5])
					| lfc.name.equals(TalbeVik.sensorTypes[7])
					| LightFrameCalibrator.processingLabel.equals(TalbeVik.sensorTypes[9])) {
				// Types 5 and 7 are matched on lfc.name and type 9 on processingLabel. They sample
				// red from channel 0.
				String caption = "Red CFA";
				ConsolePanel.writeLine("DARK SCALER: Bayer CFA data, using channel: " + caption);
				minXD3sigma = (medians[0] + 3.0 * noises[0]);
				ConsolePanel.writeLine("DARK SCALER: median of " + caption + " channel of dark frame: " + TalbeVik.valueFormat.format(medians[0]));
				ConsolePanel.writeLine("DARK SCALER: noise of " + caption + " channel of dark frame: " + TalbeVik.valueFormat.format(noises[0]));
				minXD4sigma = (medians[0] + 4.0 * noises[0]);
				minXD6sigma = (medians[0] + 6.0 * noises[0]);
				minXD8sigma = (medians[0] + 8.0 * noises[0]);
				minXD12sigma = (medians[0] + 12.0 * noises[0]);
				minXD16sigma = (medians[0] + 16.0 * noises[0]);
				minXD24sigma = (medians[0] + 24.0 * noises[0]);
				biasLevel = (biasLevels[0]);
				ADUMinimalX[0] = medians[0] + 0.6 * noises[0] - biasLevel;
				ADUMinimalX[1] = medians[0] + 1.2 * noises[0] - biasLevel;
				ADUMinimalX[2] = medians[0] + 1.8 * noises[0] - biasLevel;
				ADUMinimalX[3] = medians[0] + 2.4 * noises[0] - biasLevel;
			} else if (LightFrameCalibrator.processingLabel.equals(TalbeVik.sensorTypes[6])) {
				// Type 6, matched on processingLabel, samples blue from channel 3 of the
				// statistics arrays.
				String caption = "Blue CFA";
				ConsolePanel.writeLine("DARK SCALER: Bayer CFA data, using channel: " + caption);
				minXD3sigma = (medians[3] + 3.0 * noises[3]);
				ConsolePanel.writeLine("DARK SCALER: median of " + caption + " channel of dark frame: " + TalbeVik.valueFormat.format(medians[3]));
				ConsolePanel.writeLine("DARK SCALER: noise of " + caption + " channel of dark frame: " + TalbeVik.valueFormat.format(noises[3]));
				minXD4sigma = (medians[3] + 4.0 * noises[3]);
				minXD6sigma = (medians[3] + 6.0 * noises[3]);
				minXD8sigma = (medians[3] + 8.0 * noises[3]);
				minXD12sigma = (medians[3] + 12.0 * noises[3]);
				minXD16sigma = (medians[3] + 16.0 * noises[3]);
				minXD24sigma = (medians[3] + 24.0 * noises[3]);
				biasLevel = biasLevels[3];
				ADUMinimalX[0] = medians[3] + 0.6 * noises[3] - biasLevel;
				ADUMinimalX[1] = medians[3] + 1.2 * noises[3] - biasLevel;
				ADUMinimalX[2] = medians[3] + 1.8 * noises[3] - biasLevel;
				ADUMinimalX[3] = medians[3] + 2.4 * noises[3] - biasLevel;
			} else if (LightFrameCalibrator.processingLabel.equals(TalbeVik.sensorTypes[8])) {
				// Type 8, matched on processingLabel, samples green with the same averaged
				// statistics as types 0 to 4.
				String caption = "Green CFA";
				ConsolePanel.writeLine("DARK SCALER: Bayer CFA data, using channel: " + caption);
				minXD3sigma = (medians[1] + medians[2]) / 2 + 3.0 * ((noises[1] + noises[2]) / 2);
				ConsolePanel.writeLine("DARK SCALER: median of " + caption + " channel of dark frame: " + TalbeVik.valueFormat.format((medians[1] + medians[2]) / 2));
				ConsolePanel.writeLine("DARK SCALER: noise of " + caption + " channel of dark frame: " + TalbeVik.valueFormat.format((noises[1] + noises[2]) / 2));
				minXD4sigma = (medians[1] + medians[2]) / 2 + 4.0 * ((noises[1] + noises[2]) / 2);
				minXD6sigma = (medians[1] + medians[2]) / 2 + 6.0 * ((noises[1] + noises[2]) / 2);
				minXD8sigma = (medians[1] + medians[2]) / 2 + 8.0 * ((noises[1] + noises[2]) / 2);
				minXD12sigma = (medians[1] + medians[2]) / 2 + 12.0 * ((noises[1] + noises[2]) / 2);
				minXD16sigma = (medians[1] + medians[2]) / 2 + 16.0 * ((noises[1] + noises[2]) / 2);
				minXD24sigma = (medians[1] + medians[2]) / 2 + 24.0 * ((noises[1] + noises[2]) / 2);
				biasLevel = (biasLevels[1] + biasLevels[2]) / 2;
				ADUMinimalX[0] = (medians[1] + medians[2]) / 2 + 0.6 * ((noises[1] + noises[2]) / 2) - biasLevel;
				ADUMinimalX[1] = (medians[1] + medians[2]) / 2 + 1.2 * ((noises[1] + noises[2]) / 2) - biasLevel;
				ADUMinimalX[2] = (medians[1] + medians[2]) / 2 + 1.8 * ((noises[1] + noises[2]) / 2) - biasLevel;
				ADUMinimalX[3] = (medians[1] + medians[2]) / 2 + 2.4 * ((noises[1] + noises[2]) / 2) - biasLevel;
			}

			// Same seven sub-ranges as the multi-channel path. The points below 3 sigma were
			// already filled by the sensor case above.
			for (int k = 0; k < 7; k++) {

				if (isCancelled()) {
					return null;
				}

				double minX = 0.0;
				double maxX = 0.0;
				if (k == 0) {
					minX = minXD3sigma;
					maxX = minXD4sigma;
				} else if (k == 1) {
					minX = minXD4sigma;
					maxX = minXD6sigma;
				} else if (k == 2) {
					minX = minXD6sigma;
					maxX = minXD8sigma;
				} else if (k == 3) {
					minX = minXD8sigma;
					maxX = minXD12sigma;
				} else if (k == 4) {
					minX = minXD12sigma;
					maxX = minXD16sigma;
				} else if (k == 5) {
					minX = minXD16sigma;
					maxX = minXD24sigma;
				} else if (k == 6) {
					minX = minXD24sigma;
					// maxX again only places the four top-range abscissae.
					maxX = lfc.frameScale;
					ADUMinimalX[11] = minX + (maxX - minX) / 16.0 - biasLevel;
					ADUMinimalX[12] = minX + (maxX - minX) / 8.0 - biasLevel;
					ADUMinimalX[13] = minX + (maxX - minX) / 4.0 - biasLevel;
					ADUMinimalX[14] = minX + 3.0 * (maxX - minX) / 4.0 - biasLevel;
				}

				// Lower bound of this sub-range after removing the averaged or per-channel bias
				// level.
				ADUMinimalX[4 + k] = minX - biasLevel;
				ArrayList values = new ArrayList();

				// the light frame channel depends on the CFA type,
				// dark and bias frames are read from channel 0

				int balance = -1;

				if (lfc.name.equals(TalbeVik.sensorTypes[0])
						| lfc.name.equals(TalbeVik.sensorTypes[1])
						| lfc.name.equals(TalbeVik.sensorTypes[2])
						| lfc.name.equals(TalbeVik.sensorTypes[3])
						| lfc.name.equals(TalbeVik.sensorTypes[4])) {

					// Rewrites the shared field with the value the window already starts at. The
					// loop below begins at 0 regardless.
					startY = 0;

					for (int j = 0; j < endY; j++) {
						if (isCancelled()) {
							return null;
						}
						for (int i = startX; i < endX; i++) {
							// green channel
							double lightPixel = ((BufferedImage) lfc.frameData[1]).getRaster().getSampleDouble(i, j, 1);
							double darkPixel = ((BufferedImage) LightFrameCalibrator.masterDark[1]).getRaster().getSampleDouble(i, j, 0);
							// The light band changes per sensor case while dark and bias always
							// come from band 0. Zero light pixels are left out here, so the skip
							// in the residual loops does not trigger for this path.
							if (lightPixel != 0.0 && darkPixel >= minX) {
								double biasPixel = ((BufferedImage) LightFrameCalibrator.masterBias[1]).getRaster().getSampleDouble(i, j, 0);
								double arrTemp[] = { lightPixel, biasPixel, darkPixel };
								values.add(arrTemp);
								arrTemp = null;
							}
						}
					}

					int numberOfSamplesX = values.size();

					// Green asks for half the mono cap: 26214 samples for a 1024 by 1024 window.
					values = selectSamples(values, true, true);

				} else if (lfc.name.equals(TalbeVik.sensorTypes[5])
						| lfc.name.equals(TalbeVik.sensorTypes[7])
						| LightFrameCalibrator.processingLabel.equals(TalbeVik.sensorTypes[9])) {

					startY = 0;

					for (int j = 0; j < endY; j++) {
						if (isCancelled()) {
							return null;
						}
						for (int i = startX; i < endX; i++) {
							// Red reads light band 0.
							double lightPixel = ((BufferedImage) lfc.frameData[1]).getRaster().getSampleDouble(i, j, 0);
							double darkPixel = ((BufferedImage) LightFrameCalibrator.masterDark[1]).getRaster().getSampleDouble(i, j, 0);
							if (lightPixel != 0.0 && darkPixel >= minX) {
								double biasPixel = ((BufferedImage) LightFrameCalibrator.masterBias[1]).getRaster().getSampleDouble(i, j, 0);
								double arrTemp[] = { lightPixel, biasPixel, darkPixel };
								values.add(arrTemp);
								arrTemp = null;
							}
						}
					}

					int numberOfSamplesX = values.size();

					// Red and blue ask for a quarter of the mono cap: 13107 samples for a 1024 by
					// 1024 window.
					values = selectSamples(values, true, false);

				} else if (LightFrameCalibrator.processingLabel.equals(TalbeVik.sensorTypes[6])) {

					startY = 0;

					for (int j = 0; j < endY; j++) {
						if (isCancelled()) {
							return null;
						}
						for (int i = startX; i < endX; i++) {
							// Blue reads light band 2.
							double lightPixel = ((BufferedImage) lfc.frameData[1]).getRaster().getSampleDouble(i, j, 2);
							double darkPixel = ((BufferedImage) LightFrameCalibrator.masterDark[1]).getRaster().getSampleDouble(i, j, 0);
							if (lightPixel != 0.0 && darkPixel >= minX) {
								double biasPixel = ((BufferedImage) LightFrameCalibrator.masterBias[1]).getRaster().getSampleDouble(i, j, 0);
								double arrTemp[] = { lightPixel, biasPixel, darkPixel };
								values.add(arrTemp);
								arrTemp = null;
							}
						}
					}

					int numberOfSamplesX = values.size();

					values = selectSamples(values, true, false);

				} else if (LightFrameCalibrator.processingLabel.equals(TalbeVik.sensorTypes[8])) {

					startY = 0;

					for (int j = 0; j < endY; j++) {
						if (isCancelled()) {
							return null;
						}
						for (int i = startX; i < endX; i++) {
							// This green case reads light band 1, the same as types 0 to 4.
							double lightPixel = ((BufferedImage) lfc.frameData[1]).getRaster().getSampleDouble(i, j, 1);
							double darkPixel = ((BufferedImage) LightFrameCalibrator.masterDark[1]).getRaster().getSampleDouble(i, j, 0);
							if (lightPixel != 0.0 && darkPixel >= minX) {
								double biasPixel = ((BufferedImage) LightFrameCalibrator.masterBias[1]).getRaster().getSampleDouble(i, j, 0);
								double arrTemp[] = { lightPixel, biasPixel, darkPixel };
								values.add(arrTemp);
								arrTemp = null;
							}
						}
					}

					int numberOfSamplesX = values.size();

					values = selectSamples(values, true, true);

				}

				double chi2PreviousX = Double.POSITIVE_INFINITY;
				int downhillCounterX = 0;
				double scaleX = 1.0;
				double base = 2.0;

				// Half and quarter caps give squares of 161 (25921 used of 26214) and 114 (12996
				// used of 13107).
				int dimensionX2 = (int) Math.floor(Math.sqrt(values.size()));
				double[][] lightX = new double[dimensionX2][dimensionX2];
				double[][] biasX = new double[dimensionX2][dimensionX2];
				double[][] darkX = new double[dimensionX2][dimensionX2];

				for (int j = 0; j < dimensionX2; j++) {

					if (isCancelled()) {
						return null;
					}

					for (int i = 0; i < dimensionX2; i++) {
						double[] tempX1 = (double[]) values.get(i + j * dimensionX2);
						lightX[j][i] = tempX1[0];
						biasX[j][i] = tempX1[1];
						darkX[j][i] = tempX1[2];
						tempX1 = null;
					}
				}

				values = null;
				chi2PreviousX = Double.POSITIVE_INFINITY;
				double maxiY[] = new double[dimensionX2 * dimensionX2];

				downhillCounterX = 0;
				base = 2.0;
				// The same six-pass search as in the multi-channel path: half-octave steps down
				// and up from the estimate, then compounding 2^(1/32) and 2^(1/256) steps around
				// the best. Each pass stops after nine misses in a row.
				for (int m = 0; m <= 32; m++) {
					if (isCancelled()) {
						return null;
					}
					scaleX = Math.pow(base, (-m / 2.0)) * linearDarkScaleEstimate;
					if (scaleX < 0.0) {
						continue;
					}
					for (int j = 0; j < dimensionX2; j++) {
						if (isCancelled()) {
							return null;
						}
						for (int i = 0; i < dimensionX2; i++) {
							if (lightX[j][i] == 0.0) {
								continue;
							}
							maxiY[i + j * dimensionX2] = lightX[j][i] - biasX[j][i] - scaleX * (darkX[j][i] - biasX[j][i]);
						}
					}
					if (isCancelled()) {
						return null;
					}
					Object[] solveReturn = SolutionCost.solve(maxiY, dimensionX2, dimensionX2);
					double chi2Return = (Double) solveReturn[0];
					if (chi2Return < chi2PreviousX) {
						chi2PreviousX = chi2Return;
						linearDarkScaleFactor = scaleX;
						downhillCounterX = 0;
					} else {
						downhillCounterX++;
						if (downhillCounterX > 8) {
							break;
						}
					}
					solveReturn = null;
				}

				downhillCounterX = 0;
				base = 2.0;
				for (int m = 0; m <= 32; m++) {
					if (isCancelled()) {
						return null;
					}
					scaleX = Math.pow(base, (m / 2.0)) * linearDarkScaleEstimate;
					if (scaleX < 0.0) {
						continue;
					}
					for (int j = 0; j < dimensionX2; j++) {
						if (isCancelled()) {
							return null;
						}
						for (int i = 0; i < dimensionX2; i++) {
							if (lightX[j][i] == 0.0) {
								continue;
							}
							maxiY[i + j * dimensionX2] = lightX[j][i] - biasX[j][i] - scaleX * (darkX[j][i] - biasX[j][i]);
						}
					}
					if (isCancelled()) {
						return null;
					}
					Object[] solveReturn = SolutionCost.solve(maxiY, dimensionX2, dimensionX2);
					double chi2Return = (Double) solveReturn[0];
					if (chi2Return < chi2PreviousX) {
						chi2PreviousX = chi2Return;
						linearDarkScaleFactor = scaleX;
						downhillCounterX = 0;
					} else {
						downhillCounterX++;
						if (downhillCounterX > 8) {
							break;
						}
					}
					solveReturn = null;
				}

				downhillCounterX = 0;
				base = 2.0;
				for (int m = 0; m <= 32; m++) {
					if (isCancelled()) {
						return null;
					}
					// As before, the base factor moves with every improvement, so accepted steps
					// compound.
					scaleX = Math.pow(base, (-m / 32.0)) * linearDarkScaleFactor;
					if (scaleX < 0.0) {
						continue;
					}
					for (int j = 0; j < dimensionX2; j++) {
						if (isCancelled()) {
							return null;
						}
						for (int i = 0; i < dimensionX2; i++) {
							if (lightX[j][i] == 0.0) {
								continue;
							}
							maxiY[i + j * dimensionX2] = lightX[j][i] - biasX[j][i] - scaleX * (darkX[j][i] - biasX[j][i]);
						}
					}
					if (isCancelled()) {
						return null;
					}
					Object[] solveReturn = SolutionCost.solve(maxiY, dimensionX2, dimensionX2);
					double chi2Return = (Double) solveReturn[0];
					if (chi2Return < chi2PreviousX) {
						chi2PreviousX = chi2Return;
						linearDarkScaleFactor = scaleX;
						downhillCounterX = 0;
					} else {
						downhillCounterX++;
						if (downhillCounterX > 8) {
							break;
						}
					}
					solveReturn = null;
				}

				downhillCounterX = 0;
				base = 2.0;
				for (int m = 0; m <= 32; m++) {
					scaleX = Math.pow(base, (m / 32.0)) * linearDarkScaleFactor;
					if (scaleX < 0.0) {
						continue;
					}
					for (int j = 0; j < dimensionX2; j++) {
						if (isCancelled()) {
							return null;
						}
						for (int i = 0; i < dimensionX2; i++) {
							if (lightX[j][i] == 0.0) {
								continue;
							}
							maxiY[i + j * dimensionX2] = lightX[j][i] - biasX[j][i] - scaleX * (darkX[j][i] - biasX[j][i]);
						}
					}
					if (isCancelled()) {
						return null;
					}
					Object[] solveReturn = SolutionCost.solve(maxiY, dimensionX2, dimensionX2);
					double chi2Return = (Double) solveReturn[0];
					if (chi2Return < chi2PreviousX) {
						chi2PreviousX = chi2Return;
						linearDarkScaleFactor = scaleX;
						downhillCounterX = 0;
					} else {
						downhillCounterX++;
						if (downhillCounterX > 8) {
							break;
						}
					}
					solveReturn = null;
				}

				downhillCounterX = 0;
				base = 2.0;
				for (int m = 0; m <= 32; m++) {
					if (isCancelled()) {
						return null;
					}
					scaleX = Math.pow(base, (-m / 256.0)) * linearDarkScaleFactor;
					if (scaleX < 0.0) {
						continue;
					}
					for (int j = 0; j < dimensionX2; j++) {
						if (isCancelled()) {
							return null;
						}
						for (int i = 0; i < dimensionX2; i++) {
							if (lightX[j][i] == 0.0) {
								continue;
							}
							maxiY[i + j * dimensionX2] = lightX[j][i] - biasX[j][i] - scaleX * (darkX[j][i] - biasX[j][i]);
						}
					}
					if (isCancelled()) {
						return null;
					}
					Object[] solveReturn = SolutionCost.solve(maxiY, dimensionX2, dimensionX2);
					double chi2Return = (Double) solveReturn[0];
					if (chi2Return < chi2PreviousX) {
						chi2PreviousX = chi2Return;
						linearDarkScaleFactor = scaleX;
						downhillCounterX = 0;
					} else {
						downhillCounterX++;
						if (downhillCounterX > 8) {
							break;
						}
					}
					solveReturn = null;
				}

				downhillCounterX = 0;
				base = 2.0;
				for (int m = 0; m <= 32; m++) {
					if (isCancelled()) {
						return null;
					}
					scaleX = Math.pow(base, (m / 256.0)) * linearDarkScaleFactor;
					if (scaleX < 0.0) {
						continue;
					}
					for (int j = 0; j < dimensionX2; j++) {
						if (isCancelled()) {
							return null;
						}
						for (int i = 0; i < dimensionX2; i++) {
							if (lightX[j][i] == 0.0) {
								continue;
							}
							maxiY[i + j * dimensionX2] = lightX[j][i] - biasX[j][i] - scaleX * (darkX[j][i] - biasX[j][i]);
						}
					}
					if (isCancelled()) {
						return null;
					}
					Object[] solveReturn = SolutionCost.solve(maxiY, dimensionX2, dimensionX2);
					double chi2Return = (Double) solveReturn[0];
					if (chi2Return < chi2PreviousX) {
						chi2PreviousX = chi2Return;
						linearDarkScaleFactor = scaleX;
						downhillCounterX = 0;
					} else {
						downhillCounterX++;
						if (downhillCounterX > 8) {
							break;
						}
					}
					solveReturn = null;
				}

				lightX = null;
				biasX = null;
				darkX = null;

				// The result of the search becomes this sub-range's factor at slot 4 + k.
				linearDarkScaleFactors[4 + k] = linearDarkScaleFactor;

				ConsolePanel.writeLine("DARK SCALER: for ADU range: " + TalbeVik.valueFormat.format(minX) + " to " + TalbeVik.valueFormat.format(lfc.frameScale) + ", estimate of linear dark scale factor: " + TalbeVik.valueFormat.format(linearDarkScaleFactor));

			}

			if (isCancelled()) {
				return null;
			}

			/*
			 * Replace the smallest and largest sub-range scale factors by
			 * their median
			 */

			double[] sortField = new double[7];

			// Same outlier step as before: each entry equal to the minimum or maximum of the seven
			// factors is set to their median.
			sortField[0] = linearDarkScaleFactors[4];
			sortField[1] = linearDarkScaleFactors[5];
			sortField[2] = linearDarkScaleFactors[6];
			sortField[3] = linearDarkScaleFactors[7];
			sortField[4] = linearDarkScaleFactors[8];
			sortField[5] = linearDarkScaleFactors[9];
			sortField[6] = linearDarkScaleFactors[10];

			Arrays.sort(sortField);
			double minDSFx = sortField[0];
			double maxDSFx = sortField[6];
			double medDSFx = sortField[3];

			for (int i = 4; i < 11; i++) {
				if (linearDarkScaleFactors[i] == minDSFx) {
					linearDarkScaleFactors[i] = medDSFx;
				}
				if (linearDarkScaleFactors[i] == maxDSFx) {
					linearDarkScaleFactors[i] = medDSFx;
				}
			}

			double[] temporaryField;

			temporaryField = new double[6];

			temporaryField[0] = ADUMinimalX[4 + 0];
			temporaryField[1] = ADUMinimalX[4 + 1];
			temporaryField[2] = ADUMinimalX[4 + 2];
			temporaryField[3] = ADUMinimalX[4 + 3];
			temporaryField[4] = ADUMinimalX[4 + 4];
			temporaryField[5] = ADUMinimalX[4 + 5];

			// Breakpoints and representative factors are derived exactly as in the multi-channel
			// path, from slots 4 to 9 and 5 to 10.
			double ADUX1 = Statistics.median(temporaryField, false);

			temporaryField = null;

			if (isCancelled()) {
				return null;
			}

			temporaryField = new double[6];

			temporaryField[0] = linearDarkScaleFactors[4 + 0];
			temporaryField[1] = linearDarkScaleFactors[4 + 1];
			temporaryField[2] = linearDarkScaleFactors[4 + 2];
			temporaryField[3] = linearDarkScaleFactors[4 + 3];
			temporaryField[4] = linearDarkScaleFactors[4 + 4];
			temporaryField[5] = linearDarkScaleFactors[4 + 5];

			double linearDarkScaleX1 = Statistics.median(temporaryField, false);

			temporaryField = null;

			if (isCancelled()) {
				return null;
			}

			temporaryField = new double[6];

			temporaryField[0] = ADUMinimalX[5 + 0];
			temporaryField[1] = ADUMinimalX[5 + 1];
			temporaryField[2] = ADUMinimalX[5 + 2];
			temporaryField[3] = ADUMinimalX[5 + 3];
			temporaryField[4] = ADUMinimalX[5 + 4];
			temporaryField[5] = ADUMinimalX[5 + 5];

			double ADUX2 = Statistics.median(temporaryField, false);

			temporaryField = null;

			if (isCancelled()) {
				return null;
			}

			temporaryField = new double[6];

			temporaryField[0] = linearDarkScaleFactors[5 + 0];
			temporaryField[1] = linearDarkScaleFactors[5 + 1];
			temporaryField[2] = linearDarkScaleFactors[5 + 2];
			temporaryField[3] = linearDarkScaleFactors[5 + 3];
			temporaryField[4] = linearDarkScaleFactors[5 + 4];
			temporaryField[5] = linearDarkScaleFactors[5 + 5];

			double linearDarkScaleX2 = Statistics.median(temporaryField, false);

			if (linearDarkScaleX1 > linearDarkScaleX2) {
				linearDarkScaleX1 = linearDarkScaleX2;
			}

			if (isCancelled()) {
				return null;
			}

			// Same piecewise design matrix: linear up to ADUX1, quadratic up to ADUX2, tangent
			// line beyond.
			X = new double[linearDarkScaleFactors.length][2];
			for (int k = 0; k < linearDarkScaleFactors.length; k++) {
				if (isCancelled()) {
					return null;
				}
				if (ADUMinimalX[k] <= ADUX1) {
					X[k][0] = ADUMinimalX[k];
					X[k][1] = 0.0;
				} else if (ADUMinimalX[k] > ADUX1 && ADUMinimalX[k] <= ADUX2) {
					X[k][0] = ADUMinimalX[k];
					X[k][1] = (ADUMinimalX[k] - ADUX1) * (ADUMinimalX[k] - ADUX1);
				} else {
					X[k][0] = ADUX2 + (ADUMinimalX[k] - ADUX2);
					X[k][1] = (ADUX2 - ADUX1) * (ADUX2 - ADUX1) + 2.0 * (ADUX2 - ADUX1) * (ADUMinimalX[k] - ADUX2);
				}
			}
			// Same 1/x^2 weights. Rows 0 to 4 share slot 4 and rows 11 to 14 share slot 11.
			double[][] W = new double[linearDarkScaleFactors.length][linearDarkScaleFactors.length];

			W[0][0] = 1.0 / (ADUMinimalX[4] * ADUMinimalX[4]);
			W[1][1] = 1.0 / (ADUMinimalX[4] * ADUMinimalX[4]);
			W[2][2] = 1.0 / (ADUMinimalX[4] * ADUMinimalX[4]);
			W[3][3] = 1.0 / (ADUMinimalX[4] * ADUMinimalX[4]);
			W[4][4] = 1.0 / (ADUMinimalX[4] * ADUMinimalX[4]);
			W[5][5] = 1.0 / (ADUMinimalX[5] * ADUMinimalX[5]);
			W[6][6] = 1.0 / (ADUMinimalX[6] * ADUMinimalX[6]);
			W[7][7] = 1.0 / (ADUMinimalX[7] * ADUMinimalX[7]);
			W[8][8] = 1.0 / (ADUMinimalX[8] * ADUMinimalX[8]);
			W[9][9] = 1.0 / (ADUMinimalX[9] * ADUMinimalX[9]);
			W[10][10] = 1.0 / (ADUMinimalX[10] * ADUMinimalX[10]);
			W[11][11] = 1.0 / (ADUMinimalX[11] * ADUMinimalX[11]);
			W[12][12] = 1.0 / (ADUMinimalX[11] * ADUMinimalX[11]);
			W[13][13] = 1.0 / (ADUMinimalX[11] * ADUMinimalX[11]);
			W[14][14] = 1.0 / (ADUMinimalX[11] * ADUMinimalX[11]);
			if (isCancelled()) {
				return null;
			}
			// A null pseudo-inverse triggers the same fallback: factor of slot 5, no quadratic
			// term, breakpoints at frameScale.
			matrixLinearIndifferenceU = MatrixOperations.weightedPseudoInverse(X, W);
			if (matrixLinearIndifferenceU == null) {
				ConsolePanel.writeLine("DARK SCALER: no complex solution possible, using 3 sigma solution: " + TalbeVik.factorFormat.format(linearDarkScaleFactors[4 + 1]));
				ret = new double[4];
				ret[0] = linearDarkScaleFactors[4 + 1];
				ret[1] = 0.0;
				ret[2] = lfc.frameScale;
				ret[3] = lfc.frameScale;
				return ret;
			}
			if (isCancelled()) {
				return null;
			}
			X = null;
			SimpleMatrix matrixLinearIndifferenceUSimple = new SimpleMatrix(matrixLinearIndifferenceU);
			matrixLinearIndifferenceU = null;
			Y = null;
			if (isCancelled()) {
				return null;
			}
			// Targets again pair slots 0 to 3 with X1 and slots 11 to 14 with X2, and use the
			// per-range factors in between.
			Y = new double[linearDarkScaleFactors.length][1];
			for (int k = 0; k < linearDarkScaleFactors.length; k++) {
				if (isCancelled()) {
					return null;
				}
				if (k < 4) {
					Y[k][0] = linearDarkScaleX1 * ADUMinimalX[k];
				} else if (k > 10) {
					Y[k][0] = linearDarkScaleX2 * ADUMinimalX[k];
				} else {
					Y[k][0] = linearDarkScaleFactors[k] * ADUMinimalX[k];
				}
			}
			SimpleMatrix matrixLinearIndifferenceYSimple = new SimpleMatrix(Y);
			SimpleMatrix matrixLinearIndifferenceXSimple = matrixLinearIndifferenceUSimple.mult(matrixLinearIndifferenceYSimple);
			if (isCancelled()) {
				return null;
			}
			matrixLinearIndifferenceX = MatrixOperations.simpleMatrixToArray(matrixLinearIndifferenceXSimple);

			if (isCancelled()) {
				return null;
			}

			// a0 and a1 come from the product; a2 is the slope above ADUX2 and is logged only.
			a0 = matrixLinearIndifferenceX[0][0];
			a1 = matrixLinearIndifferenceX[1][0];
			a2 = a0 + 2.0 * a1 * (ADUX2 - ADUX1);

			if (isCancelled()) {
				return null;
			}
			
			ConsolePanel.writeLine("DARK SCALER: found complex scale parameters: " + System.lineSeparator() 
																+ "DARK SCALER: scale_1 : " + ScientificFormatter.formatScientific(a0, 10) + System.lineSeparator() 
																+ "DARK SCALER: scale_2 : " + ScientificFormatter.formatScientific(a1, 10) + System.lineSeparator() 
																+ "DARK SCALER: scale_3 : " + ScientificFormatter.formatScientific(a2, 10));

			// Same four-element layout as the multi-channel result.
			ret = new double[4];
			ret[0] = a0;
			ret[1] = a1;
			ret[2] = ADUX1;
			ret[3] = ADUX2;

			matrixLinearIndifferenceU = null;
			matrixLinearIndifferenceX = null;
			X = null;
			Y = null;
			W = null;
		}

		// When channelCount matches neither branch, ret is still null here and is returned as the
		// result.
		if (isCancelled()) {
			return null;
		}

		setProgress(100);

		return ret;

	}

	/**
	 * Runs on the event dispatch thread after the background work ends. It does not hand the
	 * result on to anything.
	 */
	@Override
	public void done() {
		// get() does not block here because the work is finished. Exceptions from computeDarkScale
		// arrive wrapped in ExecutionException and are dropped, as are interruption and
		// cancellation.
		try {
			get();
		} catch (InterruptedException | ExecutionException | CancellationException e) {
		}
		// Clears the statistics arrays. A worker is used for one run, so they are not needed after
		// done.
		biasLevels = null;
		medians = null;
		noises = null;
	}

	/**
	 * Entry point on the worker thread. Its return value, the four-element array or null, is what
	 * get() yields.
	 */
	@Override
	protected Object doInBackground() {
		return computeDarkScale();
	}

}
