package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.Raster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Normalizes one frame to the reference frame with the normalization parameters of the
 * normalize step, and optionally rescales its channels to a neutral background. The work is
 * split in blocks of rows over NormalizeRowsWorker (images with several bands),
 * NormalizeCFAChannelWorker (a Bayer CFA mosaic) or NormalizeChannelWorker (one band).
 */
public class ImageNormalizer extends SwingWorker {

	/** The frame data; slot 1 holds the image, which is normalized in place. */
	Object[] images;
	/** The samples of a single band or CFA image, or of bands one after the other, while its workers run. */
	float[] data;
	String normalizationMode;
	/** Rescale the channels to the largest location (neutral background). */
	boolean rescale;
	/** {reference locations, reference scales, frame locations, frame scales}, one per channel. */
	double[][] statistics;
	float maxValue;
	/** The Bayer pattern ("RGGB", "GBRG", "BGGR" or "GRBG") of single band CFA data, else empty or null. */
	String bayerPattern;
	private int width;
	private int height;

	/**
	 * Normalizes the image of a frame. table[index][0] is the frame's entry of the normalization
	 * table, {reference locations, reference scales, frame locations, frame scales}; the callers
	 * pass false, null, null, 0, 0 and 0.0 for the remaining arguments.
	 */
	public ImageNormalizer(Object[] images, Object[][] table, int index, String normalizationMode, boolean rescale,
			boolean cfaData, String bayerPattern, float[] data, int width, int height, double maxValue) {
		this(images, table, index, normalizationMode, rescale, (String) null, bayerPattern, data, width, height,
				maxValue);
	}

	/**
	 * Normalizes raw samples of one band, width x height, or of several such bands one after the
	 * other, with the sample range maxValue; images is null then and the result is {data}. With a
	 * Bayer pattern the samples of one band are a CFA mosaic. The frame type is not read.
	 */
	public ImageNormalizer(Object[] images, Object[][] table, int index, String normalizationMode, boolean rescale,
			String frameType, String bayerPattern, float[] data, int width, int height, double maxValue) {
		this.images = images;
		this.normalizationMode = normalizationMode;
		this.rescale = rescale;
		this.bayerPattern = bayerPattern;
		this.data = data;
		this.width = width;
		this.height = height;
		this.maxValue = (float) maxValue;
		statistics = (double[][]) table[index][0];
	}

	protected Object[] normalize() {
		if (isCancelled())
			return null;
		setProgress(1);
		BufferedImage image = null;
		int bands = 1;
		if (images != null) {
			image = (BufferedImage) images[1];
			width = image.getWidth();
			height = image.getHeight();
			bands = image.getRaster().getNumBands();
			maxValue = (float) Statistics.maxPixelValue(images);
			if (bands == 1)
				data = image.getRaster().getSamples(0, 0, width, height, 0, (float[]) null);
		} else if (data.length > width * height) {
			// several bands one after the other: normalized in place as the bands of an image over data
			bands = data.length / (width * height);
			int[] offsets = new int[bands];
			for (int b = 0; b < bands; b++)
				offsets[b] = b * width * height;
			images = new Object[] { null, ImageTransforms.fromRaster(Raster.createWritableRaster(
					new ComponentSampleModel(DataBuffer.TYPE_FLOAT, width, height, 1, width, offsets),
					new DataBufferFloat(data, data.length), null)) };
		}
		boolean cfa = bayerPattern != null && bayerPattern.length() == 4;

		int threads = TalbeVik.numberOfThreads;
		// blocks of rows, even so that every CFA block starts on a 2x2 cell
		int blockHeight = height / threads + 1;
		if (blockHeight % 2 != 0)
			blockHeight++;
		SwingWorker[] workers = new SwingWorker[threads];
		for (int t = 0; t < threads; t++) {
			int start = Math.min(t * blockHeight, height);
			int end = start + blockHeight;
			if (bands > 1)
				workers[t] = new NormalizeRowsWorker(this, start, end, width, height);
			else if (cfa)
				workers[t] = new NormalizeCFAChannelWorker(this, start, end, width, height);
			else
				workers[t] = new NormalizeChannelWorker(this, start, end, width, height);
			TalbeVik.blockExecutor.submit(workers[t]);
		}
		for (int t = 0; t < threads; t++) {
			while (!workers[t].isDone()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException ignore) {
				}
				if (isCancelled()) {
					for (SwingWorker worker : workers)
						worker.cancel(true);
					return null;
				}
			}
			try {
				workers[t].get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("ImageNormalizer"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			if (isCancelled())
				return null;
			setProgress(5 + 90 * (t + 1) / threads);
		}
		setProgress(100);
		if (image == null)
			return new Object[] { data };
		if (bands == 1) {
			image.getRaster().setSamples(0, 0, width, height, 0, data);
			data = null;
		}
		return images;
	}

	@Override
	protected Object doInBackground() {
		return normalize();
	}

	// The pixel operations of the workers; each result is clamped to 0..max.

	static float applyRescale(float v, float rescale, float max) {
		return (float) BackgroundNeutralizer.clamp(v * rescale, max);
	}

	static float applyOffset(float v, float offset, float max) {
		return (float) BackgroundNeutralizer.clamp(v + offset, max);
	}

	static float applyOffsetAndRescale(float v, float offset, float rescale, float max) {
		return (float) BackgroundNeutralizer.clamp((v + offset) * rescale, max);
	}

	static float applyScale(float v, float factor, float max) {
		return (float) BackgroundNeutralizer.clamp(v * factor, max);
	}

	/** Moves the frame location to the reference and scales the spread around it. */
	static float applyOffsetWithSpread(float v, float spreadRatio, float location, float reference, float max) {
		return (float) BackgroundNeutralizer.clamp((v - location) * spreadRatio + reference, max);
	}

	static float applyOffsetWithSpreadAndRescale(float v, float spreadRatio, float location, float reference,
			float rescale, float max) {
		return (float) BackgroundNeutralizer.clamp(((v - location) * spreadRatio + reference) * rescale, max);
	}

	/** Scales the spread around the frame location, then multiplies by factor. */
	static float applyScaleWithSpread(float v, float factor, float spreadRatio, float location, float max) {
		return (float) BackgroundNeutralizer.clamp(((v - location) * spreadRatio + location) * factor, max);
	}

	static float scaleToMax(float v, float factor, float max) {
		return applyScale(v, factor, max);
	}

	static float offsetPixel(float v, float offset, float max) {
		return applyOffset(v, offset, max);
	}

	static float offsetAndScalePixel(float v, float offset, float factor, float max) {
		return applyOffsetAndRescale(v, offset, factor, max);
	}

	static float scalePixel(float v, float factor, float max) {
		return applyScale(v, factor, max);
	}

	static float rescaleBetweenLevels(float v, float spreadRatio, float location, float reference, float max) {
		return applyOffsetWithSpread(v, spreadRatio, location, reference, max);
	}

	static float rescaleBetweenLevelsAmplified(float v, float spreadRatio, float location, float reference,
			float amplification, float max) {
		return applyOffsetWithSpreadAndRescale(v, spreadRatio, location, reference, amplification, max);
	}

	static float scaleHistMinNorm(float v, float factor, float spreadRatio, float location, float max) {
		return applyScaleWithSpread(v, factor, spreadRatio, location, max);
	}

	static double normalizeScale(double v, double factor, double max) {
		return BackgroundNeutralizer.clamp(v * factor, max);
	}

	static double normalizeAdditive(double v, double offset, double max) {
		return BackgroundNeutralizer.clamp(v + offset, max);
	}

	static double normalizeAdditiveScaled(double v, double offset, double factor, double max) {
		return BackgroundNeutralizer.clamp((v + offset) * factor, max);
	}

	static double normalizeMultiplicative(double v, double factor, double max) {
		return normalizeScale(v, factor, max);
	}

	static double normalizeAdditiveWithScaling(double v, double spreadRatio, double location, double reference,
			double max) {
		return BackgroundNeutralizer.clamp((v - location) * spreadRatio + reference, max);
	}

	static double normalizeAdditiveWithScalingScaled(double v, double spreadRatio, double location, double reference,
			double factor, double max) {
		return BackgroundNeutralizer.clamp(((v - location) * spreadRatio + reference) * factor, max);
	}

	static double normalizeMultiplicativeWithScaling(double v, double factor, double spreadRatio, double location,
			double max) {
		return BackgroundNeutralizer.clamp(((v - location) * spreadRatio + location) * factor, max);
	}
}
