/*
 * Computes per-plane statistics and a noise sigma for the image in inputs[1], inside a SwingWorker
 * whose doInBackground runs analyse. Mode "yes" treats band 0 as a Bayer mosaic and splits it into
 * four colour planes by bayerPattern; mode "no" treats each raster band as its own plane. Each
 * plane, cropped by the borders in inputs[15], gets mean, median and deviation from Statistics,
 * then a MultiResolutionNoiseWorker is submitted to the shared executor and polled until done.
 * done then reports failures and drops the inputs.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class NoiseEstimateWorker extends SwingWorker {
	/**
	 * Index 1 must hold a BufferedImage and index 15 an int[] of left, right, top and bottom
	 * border sizes; no other slot is read here.
	 */
	Object[] inputs;
	/**
	 * Only "yes" and "no" are handled; any other value leaves the result null, though progress
	 * still reaches 100.
	 */
	String mode;
	/**
	 * Read only in mode "yes"; a string other than RGGB, GBRG, BGGR or GRBG leaves all four
	 * offsets at 0, so every plane takes the same pixel of each 2x2 cell.
	 */
	String bayerPattern;

	public NoiseEstimateWorker(Object[] inputs, String mode, String bayerPattern) {
		this.inputs = inputs;
		this.mode = mode;
		this.bayerPattern = bayerPattern;
	}

	@SuppressWarnings("unchecked")
	protected Object[][] analyse() {
		// A worker cancelled before starting returns null at once; progress 1 signals that work
		// has begun.
		if (isCancelled()) return null;
		setProgress(1);
		
		Object[][] statInfo = null;

		if (this.mode.equals("yes")) {
			// Rows are R, G1, G2 and B; columns 0 to 3 get mean, median, deviation and noise
			// sigma, column 4 the label suffix.
			statInfo = new Object[4][6];
			int samplesWidth = ((BufferedImage) this.inputs[1]).getWidth();
			int samplesHeight = ((BufferedImage) this.inputs[1]).getHeight();
			int araySize = samplesWidth * samplesHeight;
			int[] borderSize = (int[]) this.inputs[15];
			int leftBorderSize = borderSize[0];
			int rightBorderSize = borderSize[1];
			int topBorderSize = borderSize[2];
			int bottomBorderSize = borderSize[3];
			Object[] result = null;
			// Band 0 of the whole image is copied row-major, so pixel (x, y) sits at index y *
			// samplesWidth + x.
			double[] samples = new double[araySize];
			((BufferedImage) this.inputs[1]).getRaster().getSamples(0, 0, samplesWidth, samplesHeight, 0, samples);
			int redOffset = 0;
			int greenOffset1 = 0;
			int greenOffset2 = 0;
			int blueOffset = 0;
			// if bayer masks - calculate offsets based on sensor type
			if (this.bayerPattern.equals("RGGB")) {
				redOffset = 0;
				greenOffset1 = 1;
				greenOffset2 = samplesWidth;
				blueOffset = samplesWidth + 1;
			}
			if (this.bayerPattern.equals("GBRG")) {
				redOffset = samplesWidth;
				greenOffset1 = samplesWidth + 1;
				greenOffset2 = 0;
				blueOffset = 1;
			}
			if (this.bayerPattern.equals("BGGR")) {
				redOffset = samplesWidth + 1;
				greenOffset1 = samplesWidth;
				greenOffset2 = 1;
				blueOffset = 0;
			}
			if (this.bayerPattern.equals("GRBG")) {
				redOffset = 1;
				greenOffset1 = 0;
				greenOffset2 = samplesWidth + 1;
				blueOffset = samplesWidth;
			}

			double[] noiseSigmas;
			int numberOfSamples = 0;
			// This first pass only counts cells to size the plane arrays; height 10 with top and
			// bottom borders 1 gives cell rows at 1, 3, 5 and 7, so 4 rows.
			for (int i = topBorderSize; i + 1 < samplesHeight - bottomBorderSize; i+=2) {
				int samplesLine = i * samplesWidth;
				for (int j = leftBorderSize; j + 1 < samplesWidth - rightBorderSize; j+=2) {
					int samplesIndex = j + samplesLine;
					numberOfSamples++;
				}
			}
			double[] red = new double[numberOfSamples];
			double[] green1 = new double[numberOfSamples];
			double[] green2 = new double[numberOfSamples];
			double[] blue = new double[numberOfSamples];
			int tempIndex = 0;
			// Cell origins step by 2 from the borders, so odd border sizes shift which pixel
			// counts as the red one; with an odd trimmed size the last row or column is
			// skipped.
			for (int i = topBorderSize; i + 1 < samplesHeight - bottomBorderSize; i+=2) {
				int samplesLine = i * samplesWidth;
				for (int j = leftBorderSize; j + 1 < samplesWidth - rightBorderSize; j+=2) {
					int samplesIndex = j + samplesLine;
					int redPointer = samplesIndex + redOffset;
					int greenPointer1 = samplesIndex + greenOffset1;
					int greenPointer2 = samplesIndex + greenOffset2;
					int bluePointer = samplesIndex + blueOffset;
					red[tempIndex] = samples[redPointer];
					green1[tempIndex] = samples[greenPointer1];
					green2[tempIndex] = samples[greenPointer2];
					blue[tempIndex] = samples[bluePointer];
					tempIndex++;
				}
			}
			samples = null;
			// Statistics are taken on this thread before the estimator runs; the deviation is
			// measured around the mean just computed.
			double currentMean = Statistics.mean(red);
			double currentMedian = Statistics.median(red, true);
			double currentMeanDeviation = Statistics.stdDevAroundCenter(red, currentMean, false);
			// Half the trimmed height, then half the trimmed width, are passed; integer halving
			// matches the loop's cell count, e.g. 11 trimmed columns give 5 cells and 11 / 2 = 5.
			MultiResolutionNoiseWorker estimator1 = new MultiResolutionNoiseWorker(null, red, (samplesHeight-bottomBorderSize-topBorderSize)/2, (samplesWidth-rightBorderSize-leftBorderSize)/2, 0, true);
			WorkerPools.executor.submit(estimator1);
			// Polling every 100 ms instead of blocking in get lets this worker see its own
			// cancellation: cancel(true) interrupts the sleep, the interrupt is swallowed, and the
			// isCancelled check then cancels the estimator and returns null.
			while (!estimator1.isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				if (this.isCancelled()) {
					estimator1.cancel(true);
					result = null;
					return null;
				}
			}
			// Any failure of get cancels this worker, so the isCancelled check below returns null
			// before result is read.
			try {
				result = (Object[]) estimator1.get();
			} catch (InterruptedException e) {
				this.cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
				this.cancel(true);
			} catch (CancellationException e) {
				this.cancel(true);
			}
			estimator1 = null;
			red = null;
			if (this.isCancelled()) return null;
			noiseSigmas = (double[]) result[0];
			statInfo[0][0] = currentMean;
			statInfo[0][1] = currentMedian;
			statInfo[0][2] = currentMeanDeviation;
			statInfo[0][3] = noiseSigmas[0];
			statInfo[0][4] = "-R";
			currentMean = 0;
			currentMedian = 0;
			// Green1 repeats the red steps into row 1; green2 and blue follow the same pattern
			// into rows 2 and 3.
			currentMean = Statistics.mean(green1);
			currentMedian = Statistics.median(green1, true);
			currentMeanDeviation = Statistics.stdDevAroundCenter(green1, currentMean, false);
			MultiResolutionNoiseWorker estimator2 = new MultiResolutionNoiseWorker(null, green1, (samplesHeight-bottomBorderSize-topBorderSize)/2, (samplesWidth-rightBorderSize-leftBorderSize)/2, 0, true);
			WorkerPools.executor.submit(estimator2);
			while (!estimator2.isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				if (this.isCancelled()) {
					estimator2.cancel(true);
					result = null;
					return null;
				}
			}
			try {
				result = (Object[]) estimator2.get();
			} catch (InterruptedException e) {
				this.cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
				this.cancel(true);
			} catch (CancellationException e) {
				this.cancel(true);
			}
			estimator2 = null;
			green1 = null;
			if (this.isCancelled()) return null;
			noiseSigmas = (double[]) result[0];
			statInfo[1][0] = currentMean;
			statInfo[1][1] = currentMedian;
			statInfo[1][2] = currentMeanDeviation;
			statInfo[1][3] = noiseSigmas[0];
			statInfo[1][4] = "-G1";
			currentMean = 0;
			currentMedian = 0;
			currentMean = Statistics.mean(green2);
			currentMedian = Statistics.median(green2, true);
			currentMeanDeviation = Statistics.stdDevAroundCenter(green2, currentMean, false);
			MultiResolutionNoiseWorker estimator3 = new MultiResolutionNoiseWorker(null, green2, (samplesHeight-bottomBorderSize-topBorderSize)/2, (samplesWidth-rightBorderSize-leftBorderSize)/2, 0, true);
			WorkerPools.executor.submit(estimator3);
			while (!estimator3.isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				if (this.isCancelled()) {
					estimator3.cancel(true);
					result = null;
					return null;
				}
			}
			try {
				result = (Object[]) estimator3.get();
			} catch (InterruptedException e) {
				this.cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
				this.cancel(true);
			} catch (CancellationException e) {
				this.cancel(true);
			}
			estimator3 = null;
			green2 = null;
			if (this.isCancelled()) return null;
			noiseSigmas = (double[]) result[0];
			statInfo[2][0] = currentMean;
			statInfo[2][1] = currentMedian;
			statInfo[2][2] = currentMeanDeviation;
			statInfo[2][3] = noiseSigmas[0];
			statInfo[2][4] = "-G2";
			currentMean = 0;
			currentMedian = 0;
			currentMean = Statistics.mean(blue);
			currentMedian = Statistics.median(blue, true);
			currentMeanDeviation = Statistics.stdDevAroundCenter(blue, currentMean, false);
			MultiResolutionNoiseWorker estimator4 = new MultiResolutionNoiseWorker(null, blue, (samplesHeight-bottomBorderSize-topBorderSize)/2, (samplesWidth-rightBorderSize-leftBorderSize)/2, 0, true);
			WorkerPools.executor.submit(estimator4);
			while (!estimator4.isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				if (this.isCancelled()) {
					estimator4.cancel(true);
					result = null;
					return null;
				}
			}
			try {
				result = (Object[]) estimator4.get();
			} catch (InterruptedException e) {
				this.cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
				this.cancel(true);
			} catch (CancellationException e) {
				this.cancel(true);
			}
			estimator4 = null;
			blue = null;
			if (this.isCancelled()) return null;
			noiseSigmas = (double[]) result[0];
			statInfo[3][0] = currentMean;
			statInfo[3][1] = currentMedian;
			statInfo[3][2] = currentMeanDeviation;
			statInfo[3][3] = noiseSigmas[0];
			statInfo[3][4] = "-B";		
			borderSize = null;
			result = null;
			samples = null;
			noiseSigmas = null;
		} else 	if (this.mode.equals("no")) {
			int imageWidth = ((BufferedImage) this.inputs[1]).getWidth();
			int imageHeight = ((BufferedImage) this.inputs[1]).getHeight();
			// Each band becomes one plane over the trimmed rectangle, with one result row per
			// band.
			int numberOfChannels = ((BufferedImage) this.inputs[1]).getRaster().getNumBands();
			statInfo = new Object[numberOfChannels][6];
			int[] borderSize = (int[]) this.inputs[15];
			int leftBorderSize = borderSize[0];
			int rightBorderSize = borderSize[1];
			int topBorderSize = borderSize[2];
			int bottomBorderSize = borderSize[3];
			Object[] result = null;
			int pixelCount = 0;

			int Top = topBorderSize; 
			int bottom = imageHeight-bottomBorderSize; 
			int left = leftBorderSize; 
			int right = imageWidth-rightBorderSize; 
			int width = imageWidth-rightBorderSize-leftBorderSize; 
			int height = imageHeight-bottomBorderSize-topBorderSize; 

			// The count equals width * height when both are positive and is 0 when the borders
			// cover the image.
			for(int y=Top; y<bottom; y++) {
				for(int x=left; x<right; x++) {
					pixelCount++;
				}	
			}
			final int sampleSize = pixelCount;
			for (int channel = 0; channel < numberOfChannels; channel++) {
				final double[] samples = new double[sampleSize];
				double[] noiseSigmas;
				int index = 0;
				for(int y=Top; y<bottom; y++) {
					for(int x=left; x<right; x++) {
						// Pixels are read one at a time, row by row, so index = (y - Top) * width
						// + (x - left).
						samples[index] = ((BufferedImage) this.inputs[1]).getRaster().getSampleDouble(x, y, channel);
						index++;
					}	
				}
				final double currentMean = Statistics.mean(samples);
				final double currentMedian = Statistics.median(samples, true);
				final double currentMeanDeviation = Statistics.stdDevAroundCenter(samples, currentMean, false);
				// Full trimmed sizes are passed here, not halves, since no 2x2 cell grouping is
				// done in this mode.
				final MultiResolutionNoiseWorker estimator = new MultiResolutionNoiseWorker(null, samples, width, height, 0, true);
				WorkerPools.executor.submit(estimator);
				while (!estimator.isDone()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					if (this.isCancelled()) {
						estimator.cancel(true);
						result = null;
						return null;
					}
				}
				try {
					result = (Object[]) estimator.get();
				} catch (InterruptedException e) {
					this.cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
					this.cancel(true);
				} catch (CancellationException e) {
					this.cancel(true);
				}
				if (this.isCancelled()) return null;
				noiseSigmas = (double[]) result[0];
				statInfo[channel][0] = currentMean;
				statInfo[channel][1] = currentMedian;
				statInfo[channel][2] = currentMeanDeviation;
				statInfo[channel][3] = noiseSigmas[0];
				// Labels are set only for 1 band (empty) or 3 bands (-R, -G, -B); with any other
				// band count column 4 stays null.
				if (!(numberOfChannels == 1)) {
					if (numberOfChannels == 3) {
						if (channel == 0) {
							statInfo[channel][4] = "-R";
						} else if (channel == 1) {
							statInfo[channel][4] = "-G";
						} else if (channel == 2) {
							statInfo[channel][4] = "-B";
						}			
					}
				} else {
					statInfo[channel][4] = "";
				}
			}
		}
		if (this.isCancelled()) return null;
		setProgress(100);
		return statInfo; 	
	}

	/**
	 * get rethrows a failure of analyse wrapped in ExecutionException, which is shown in an error
	 * dialog; interruption and cancellation are ignored and the result itself is discarded.
	 */
	@Override
	public void done() {
		try {
			@SuppressWarnings("unused")
			Object statResult = get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("MasterBiasDarkFrameAnalyser"));
		} catch (CancellationException e) {
		}
		// Clearing the fields means the finished worker no longer holds the image or its inputs.
		this.inputs = null;
		this.mode = null;
		this.bayerPattern = null;
	}

	@Override
	protected Object doInBackground() {
		return analyse();
	}
}
