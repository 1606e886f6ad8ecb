/*
 * Computes robust per-channel statistics of an image in a SwingWorker: the median, and a biweight
 * spread seeded by the median absolute deviation. doInBackground calls analyse, which reads the
 * BufferedImage at index 1 of the frame details. For a Bayer image (flag "yes"), analyse splits
 * each 2x2 cell into sets A, B and C by the pattern string and measures each set; otherwise it
 * measures each raster band. Results are an Object[2][n], with medians in row 0 and spreads in row
 * 1. Progress flows through setProgress to propertyChange and into TalbeVik.progressBar. The
 * static buffers are shared by every instance, and clearBuffers releases them.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class FlatAnalysisTask extends SwingWorker implements PropertyChangeListener {

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Each setProgress call in analyse arrives here as a "progress" event and is copied to the
		// shared progress bar.
		if ("progress" == evt.getPropertyName()) {
			int progress = (Integer) evt.getNewValue();
			TalbeVik.progressBar.setValue(progress);
		}
	}

	@Override
	protected Object doInBackground() {
		return analyse();
	}

	/**
	 * Holds the absolute deviations inside computeMedianSigma; being static, it is reused by every
	 * call and reallocated only when the sample count changes.
	 */
	private static double[] scratchAbsDeviations;
	/**
	 * Holds one full band of the image as doubles, sized width * height.
	 */
	private static double[] pixels;
	/**
	 * Sets A and C hold one sample per 2x2 Bayer cell, while set B holds two.
	 */
	private static double[] sampleSetA;
	private static double[] sampleSetB;
	private static double[] sampleSetC;

	/**
	 * Drops all five static buffers so their memory can be reclaimed; the next analyse or
	 * computeMedianSigma call allocates them again.
	 */
	public static void clearBuffers() {
		scratchAbsDeviations = null;
		pixels = null;
		sampleSetA = null;
		sampleSetB = null;
		sampleSetC = null;
	}

	/**
	 * Index 1 of frameDetails must be a BufferedImage. bayerImage is compared with "yes";
	 * bayerFormat is read only on the Bayer path, where it is compared with the four pattern
	 * names.
	 */
	public FlatAnalysisTask(Object[] frameDetails, String bayerImage, String bayerFormat) {
		this.sourceData = frameDetails;
		this.bayerFlag = bayerImage;
		this.bayerPattern = bayerFormat;
	}

	protected Object[][] analyse() {
		Object[][] analyseData;
		// Cancellation is polled between steps and inside loops, and a cancelled run returns null
		// instead of partial results.
		if (isCancelled() == true) {
			return analyseData = null;
		}
		setProgress(5);
		int width = ((BufferedImage) sourceData[1]).getWidth();
		int height = ((BufferedImage) sourceData[1]).getHeight();
		int length = width * height;
		if (isCancelled() == true) {
			return analyseData = null;
		}
		setProgress(10);

		// bayer image
		if (bayerFlag.equals("yes") == true) {
			analyseData = new Object[2][3];
			// These are offsets within a 2x2 cell, relative to its top-left pixel: offset 0 feeds
			// set A, offsets 1 and 2 feed set B, and offset 3 feeds set C. An unrecognised pattern
			// leaves all four at 0, so every set samples the top-left pixel.
			int index[] = {0, 0, 0, 0};

			// find bayer types
			if (isCancelled() == true) {
				return analyseData = null;
			}
			setProgress(15);
			// For example, RGGB with width 100 gives offsets 0, 1, 100 and 101: A is the top-left
			// pixel, B the top-right and bottom-left pixels, and C the bottom-right pixel.
			if (bayerPattern.equals("RGGB") == true) {
				index[0] = 0;
				index[1] = 1;
				index[2] = width;
				index[3] = width + 1;
			} else if (bayerPattern.equals("GBRG") == true) {
				index[0] = width;
				index[1] = width + 1;
				index[2] = 0;
				index[3] = 1;
			} else if (bayerPattern.equals("BGGR") == true) {
				index[0] = width + 1;
				index[1] = width;
				index[2] = 1;
				index[3] = 0;
			} else if (bayerPattern.equals("GRBG") == true) {
				index[0] = 1;
				index[1] = 0;
				index[2] = width + 1;
				index[3] = width;
			}

			// process image
			if (isCancelled() == true) {
				return analyseData = null;
			}
			setProgress(20);
			// The array is reallocated only when the size changes, so analyses of same-sized
			// frames reuse it.
			if (FlatAnalysisTask.pixels == null) {
				FlatAnalysisTask.pixels = new double[length];
			} else if (FlatAnalysisTask.pixels.length != length) {
				FlatAnalysisTask.pixels = null;
				FlatAnalysisTask.pixels = new double[length];
			}
			WritableRaster raster = ((BufferedImage) sourceData[1]).getRaster();
			// Only band 0 is read, so the Bayer mosaic is treated as a single-channel image.
			raster.getSamples(0, 0, width, height, 0, FlatAnalysisTask.pixels);
			// One sample per 2x2 cell; B takes two per cell. A trailing odd row or column is not
			// sampled.
			int newlength = (width / 2) * (height / 2);
			if (FlatAnalysisTask.sampleSetA == null) {
				FlatAnalysisTask.sampleSetA = new double[newlength];
			} else if (FlatAnalysisTask.sampleSetA.length != newlength) {
				FlatAnalysisTask.sampleSetA = null;
				FlatAnalysisTask.sampleSetA = new double[newlength];
			}
			if (FlatAnalysisTask.sampleSetB == null) {
				FlatAnalysisTask.sampleSetB = new double[2 * newlength];
			} else if (FlatAnalysisTask.sampleSetB.length != 2 * newlength) {
				FlatAnalysisTask.sampleSetB = null;
				FlatAnalysisTask.sampleSetB = new double[2 * newlength];
			}
			if (FlatAnalysisTask.sampleSetC == null) {
				FlatAnalysisTask.sampleSetC = new double[newlength];
			} else if (FlatAnalysisTask.sampleSetC.length != newlength) {
				FlatAnalysisTask.sampleSetC = null;
				FlatAnalysisTask.sampleSetC = new double[newlength];
			}

			// populate sample sets
			if (isCancelled() == true) {
				return analyseData = null;
			}
			setProgress(25);
			// newlength now serves as the write cursor and ends at (width/2)*(height/2), because
			// the loops stop one short of each edge. For example, a 5x3 image visits row 0 and
			// columns 0 and 2, giving 2 cells.
			newlength = 0;
			for (int r = 0; r < height - 1; r += 2) {
				int rowIndex = r * width;
				for (int c = 0; c < width - 1; c += 2) {
					int indexc = c + rowIndex;
					int aPos = indexc + index[0];
					int bPos = indexc + index[1];
					int cPos = indexc + index[2];
					int dPos = indexc + index[3];
					FlatAnalysisTask.sampleSetA[newlength] = FlatAnalysisTask.pixels[aPos];
					FlatAnalysisTask.sampleSetB[2 * newlength] = FlatAnalysisTask.pixels[bPos];
					FlatAnalysisTask.sampleSetB[2 * newlength + 1] = FlatAnalysisTask.pixels[cPos];
					FlatAnalysisTask.sampleSetC[newlength] = FlatAnalysisTask.pixels[dPos];
					newlength++;
				}
				if (isCancelled() == true) {
					return analyseData = null;
				}
			}

			// process pixel samples
			if (isCancelled() == true) {
				return analyseData = null;
			}
			setProgress(50);
			// Columns 0, 1 and 2 hold sets A, B and C. computeMedianSigma sorts each set in place,
			// which does no harm because the sets are refilled on every run.
			double sampleStatistics[] = computeMedianSigma(FlatAnalysisTask.sampleSetA);
			analyseData[0][0] = sampleStatistics[0];
			analyseData[1][0] = sampleStatistics[1];
			sampleStatistics = computeMedianSigma(FlatAnalysisTask.sampleSetB);
			analyseData[0][1] = sampleStatistics[0];
			analyseData[1][1] = sampleStatistics[1];
			sampleStatistics = computeMedianSigma(FlatAnalysisTask.sampleSetC);
			analyseData[0][2] = sampleStatistics[0];
			analyseData[1][2] = sampleStatistics[1];
			if (isCancelled() == true) {
				return analyseData = null;
			}
			setProgress(95);
		} else // non-bayer image
		{
			if (isCancelled() == true) {
				return analyseData = null;
			}
			setProgress(15);
			// One result column per band. pixels is overwritten by each band in turn and then
			// sorted, so each band is read afresh from the raster.
			int nChannels = ((BufferedImage) sourceData[1]).getRaster().getNumBands();
			analyseData = new Object[2][nChannels];
			if (FlatAnalysisTask.pixels == null) {
				FlatAnalysisTask.pixels = new double[length];
			} else if (FlatAnalysisTask.pixels.length != length) {
				FlatAnalysisTask.pixels = null;
				FlatAnalysisTask.pixels = new double[length];
			}
			for (int b = 0; b < nChannels; b++) {
				WritableRaster raster = ((BufferedImage) sourceData[1]).getRaster();
				raster.getSamples(0, 0, width, height, b, FlatAnalysisTask.pixels);
				raster = null;
				double sampleStatistics[] = computeMedianSigma(FlatAnalysisTask.pixels);
				analyseData[0][b] = sampleStatistics[0];
				analyseData[1][b] = sampleStatistics[1];
				sampleStatistics = null;
				if (isCancelled() == true) {
					return analyseData = null;
				}
			}
			if (isCancelled() == true) {
				return analyseData = null;
			}
			setProgress(95);
		}
		if (isCancelled() == true) {
			return analyseData = null;
		}
		setProgress(100);
		return analyseData;
	}

	/**
	 * Sorts samples in place, then finds the median M and the median absolute deviation MAD. It
	 * returns {M, sqrt(n * sum((x-M)^2 (1-u^2)^4) / (sum((1-u^2)(1-5u^2)))^2)}, where u = (x-M)/(9
	 * MAD) and only samples with |u| < 1 count; this is the square root of the biweight
	 * midvariance.
	 */
	public static double[] computeMedianSigma(double[] samples) {
		// sort samples
		Arrays.sort(samples);

		// find median of sample set
		double median = 0.0;
		int length = samples.length;
		// Even lengths average the two middle values; for example, {1, 2, 4, 9} gives mid 1 and
		// median (2 + 4) / 2 = 3.
		if (length >= 2) {
			if ((length & 1) == 0) // even number of samples
			{
				int mid = (length - 1) / 2;
				median = (samples[mid] + samples[mid + 1]) / 2.0;
			} else // odd number of samples
			{
				// Odd lengths take the middle value; for example, {1, 2, 9} gives index 1 and
				// median 2.
				median = samples[(length - 1) / 2];
			}
		} else if (length == 2) {
			median = (samples[0] + samples[1]) / 2.0;
		} else if (length == 1) {
			median = samples[0];
		}

		// find MAD
		double mad = 0.0;
		// With no samples, both the median and the MAD stay 0.0.
		if (length == 0) {
			mad = 0.0;
		} else {
			if (scratchAbsDeviations == null) {
				scratchAbsDeviations = new double[length];
			} else if (scratchAbsDeviations.length != length) {
				scratchAbsDeviations = null;
				scratchAbsDeviations = new double[length];
			}
			for (int i = 0; i < length; i++) {
				scratchAbsDeviations[i] = Math.abs(samples[i] - median);
			}
			// Continuing the example, {1, 2, 4, 9} with median 3 gives deviations that sort to {1,
			// 1, 2, 6}, so the MAD is (1 + 2) / 2 = 1.5.
			Arrays.sort(scratchAbsDeviations);
			if (length >= 2) {
				if ((length & 1) == 0) // even number of samples
				{
					int mid = (length - 1) / 2;
					mad = (scratchAbsDeviations[mid] + scratchAbsDeviations[mid + 1]) / 2.0;
				} else // odd number of samples
				{
					int mid = (length - 1) / 2;
					mad = scratchAbsDeviations[mid];
				}
			} else if (length == 2) {
				mad = (scratchAbsDeviations[0] + scratchAbsDeviations[1]) / 2.0;
			} else if (length == 1) {
				mad = scratchAbsDeviations[0];
			}
		}

		// find standard deviation
		int n = length;
		double numerator = 0.0;
		double sumBitWts = 0.0;
		for (int i = 0; i < n; i++) {
			double mu = samples[i] - median;
			// With MAD 1.5 the cutoff distance is 13.5, so in the example every sample has |u| < 1
			// and carries weight.
			double ui = mu / (9.0 * mad);
			double uisq = ui * ui;
			double vi1 = 1.0 - uisq;
			double vi2 = 1.0 - 5.0 * uisq;
			double bitisqwt;
			double abs = Math.abs(ui);
			// Samples nine MADs or more from the median get weight 0, so outliers drop out of both
			// sums.
			if (abs < 1) {
				bitisqwt = 1;
			} else {
				bitisqwt = 0;
			}
			double qwt = bitisqwt * mu * mu * vi1 * vi1 * vi1 * vi1;
			numerator = numerator + qwt;
			double qden = bitisqwt * vi1 * vi2;
			sumBitWts = sumBitWts + qden;
		}
		double denominator = sumBitWts * sumBitWts;
		// When MAD is 0, every u is infinite or NaN and the returned spread is NaN; an empty array
		// also yields NaN, from 0/0.
		double sd = Math.sqrt(n * numerator / denominator);

		// return median and standard deviation
		double nms[] = new double[2];
		nms[0] = median;
		nms[1] = sd;
		return nms;
	}

	@Override
	public void done() {
		// Releases the inputs, then calls get only to surface a failure. An ExecutionException
		// thrown by analyse is shown through WorkerErrorDialog; interruption and cancellation are
		// ignored.
		sourceData = null;
		bayerFlag = null;
		bayerPattern = null;
		try {
			get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException ex) {
			String why = null;
			why = "AnalyseFlatTask";
			WorkerErrorDialog.showWorkerError(ex, why);
		} catch (CancellationException ignore) {
		}
	}

	/**
	 * Frame details, of which only index 1, a BufferedImage, is read.
	 */
	private Object[] sourceData;
	protected String bayerFlag;
	protected String bayerPattern;
}
