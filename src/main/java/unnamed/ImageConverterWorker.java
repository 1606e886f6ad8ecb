/*
 * Converts a two-dimensional monochrome array or a three-dimensional multi-channel array of
 * doubles into a BufferedImage backed by double samples, with progress reporting and cancellation.
 * convert splits the rows into one band per TalbeVik.threadCount, submits one row worker per band
 * to TalbeVik.threadPool, and polls them until they finish. The workers read this instance's input
 * and settings fields and write into its pixels array and maxValue. The filled array is then
 * wrapped in a raster, passed to ImageFactory, and returned together with the largest converted
 * value.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferDouble;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.SwingWorker;

@SuppressWarnings("rawtypes")
public class ImageConverterWorker extends SwingWorker {
	/**
	 * Only stores settings; mode 2 expects a double[][] indexed [row][column], and mode 3 a
	 * double[][][] indexed [channel][row][column].
	 */
	protected ImageConverterWorker(Object input, double blackLevel, double scale, int mode, boolean normalize) {
		this.input = input;
		this.blackLevel = blackLevel;
		this.scale = scale;
		this.mode = mode;
		this.normalize = normalize;
	}

	protected Object[] convert() {
		if (isCancelled())
			return null;
		setProgress(0);
		BufferedImage result = null;
		// Reset so the maximum shared by the row workers starts from zero on each run.
		maxValue = 0;

		if (mode == 2) { // Monochrome conversion
			monoData = (double[][]) input; // input subarray
			input = null;
			width = monoData[0].length; // module variable
			int height = monoData.length;
			int sz = width * height;
			int[] bandOffsets = { 0 }; // Channel index array
			int pixelStride = 1; // Number of values required in output pixel;
									// 3 for rgb or bgr, 1 for gray
			int scanLineStride = pixelStride * width; // Output image width
														// times pixelStride
			pixels = new double[sz]; // pixels is module variable
			final int e = TalbeVik.threadCount; // Number of processors
			// Band height is height / threads + 1; e.g. 10 rows on 4 threads gives bands 0-3, 3-6,
			// 6-9 and 9-10 after clamping. With more threads than rows, the trailing bands are
			// empty or start past their end, so their workers loop zero times.
			int m = height / e + 1;
			int threads[][] = new int[e][2]; // row ranges per thread: { {0, m}, {m, 2m}, ... },
												// the last end clamped to height
			for (int i = 0; i < e; ++i) {
				threads[i][0] = i * m;
				threads[i][1] = (i * m) + m;
				if (threads[i][1] > height)
					threads[i][1] = height;
			}
			if (isCancelled())
				return null;
			setProgress(10);
			MonoRowsWorker[] processor = new MonoRowsWorker[e];
			for (int i = 0; i < e; ++i) {
				processor[i] = new MonoRowsWorker(this, threads[i][0], threads[i][1]);
				TalbeVik.threadPool.submit(processor[i]);
			}
			// Polls each worker every 50 ms instead of blocking, so that cancelling this worker is
			// noticed and passed on to any row worker still running.
			for (int t = 0; t < e; ++t) {
				while (!processor[t].isDone()) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException ie) {
					}
					if (isCancelled()) {
						for (int ii = 0; ii < processor.length; ++ii) {
							if (processor[ii] != null)
								if (!processor[ii].isDone())
									processor[ii].cancel(true);
							processor[ii] = null;
						}
						processor = null;
						return null;
					}
					// Only the first worker's progress drives the 10..95 range of overall
					// progress; nothing is updated while waiting on later workers.
					if (t == 0) {
						setProgress((int) (10 + (0.85 * processor[t].getProgress())));
					}
				}
				// A failed or interrupted row worker cancels the whole conversion, so the check
				// after the loop returns null instead of a partial image.
				try {
					processor[t].get();
					processor[t] = null;
				} catch (InterruptedException ignore) {
					cancel(true);
				} catch (java.util.concurrent.ExecutionException e2) {
					WorkerErrorDialog.showWorkerError(e2, new String("ConverterWorkerMono"));
					cancel(true);
				} catch (java.util.concurrent.CancellationException ignore) {
					cancel(true);
				}
			}
			processor = null;
			if (isCancelled())
				return null;
			threads = null;
			monoData = null;
			DataBufferDouble buff = new DataBufferDouble(pixels, sz);
			pixels = null;
			// One band at offset 0, with pixel stride 1 and scanline length width, matching the
			// h*width + w layout that MonoRowsWorker writes.
			WritableRaster raster = Raster.createWritableRaster(
					new PixelInterleavedSampleModel(DataBuffer.TYPE_DOUBLE, width, height, pixelStride, scanLineStride,
							bandOffsets),
					buff, null);
			buff = null;
			bandOffsets = null;
			result = ImageFactory.grayImageFromRaster(raster);
			raster = null;
		} else if (mode == 3) { // Color conversion
			colorData = (double[][][]) input; // parameter subarray
			input = null;
			width = colorData[0][0].length; // module variable
			int height = colorData[0].length;
			int channels = colorData.length;
			int sz = width * height * channels;
			int[] bandOffsets = new int[channels]; // Channel index array
			for (int i = 0; i < channels; ++i)
				bandOffsets[i] = i;
			this.channels = channels;
			// Samples are interleaved per pixel, so one row spans channels*width entries; the
			// raster below reads them back with the same stride and band offsets 0..channels-1.
			channelStride = channels * width;
			pixels = new double[sz]; // pixels is module variable
			final int e = TalbeVik.threadCount; // Number of processors
			int m = height / e + 1;
			int threads[][] = new int[e][2]; // row ranges per thread: { {0, m}, {m, 2m}, ... },
												// the last end clamped to height
			for (int i = 0; i < e; ++i) {
				threads[i][0] = i * m;
				threads[i][1] = (i * m) + m;
				if (threads[i][1] > height)
					threads[i][1] = height;
			}
			if (isCancelled())
				return null;
			setProgress(10);
			ColorRowsWorker[] processor = new ColorRowsWorker[e];
			for (int i = 0; i < e; ++i) {
				processor[i] = new ColorRowsWorker(this, threads[i][0], threads[i][1]);
				TalbeVik.threadPool.submit(processor[i]);
			}
			for (int t = 0; t < e; ++t) {
				while (!processor[t].isDone()) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException ie) {
					}
					if (isCancelled()) {
						for (int ii = 0; ii < processor.length; ++ii) {
							if (processor[ii] != null)
								if (!processor[ii].isDone())
									processor[ii].cancel(true);
							processor[ii] = null;
						}
						processor = null;
						return null;
					}
					if (t == 0) {
						setProgress((int) (10 + (0.85 * processor[t].getProgress())));
					}
				}
				try {
					processor[t].get();
					processor[t] = null;
				} catch (InterruptedException ignore) {
					cancel(true);
				} catch (java.util.concurrent.ExecutionException e2) {
					WorkerErrorDialog.showWorkerError(e2, new String("ConverterWorkerColor"));
					cancel(true);
				} catch (java.util.concurrent.CancellationException ignore) {
					cancel(true);
				}
			}
			processor = null;
			if (isCancelled())
				return null;
			threads = null;
			colorData = null;
			DataBufferDouble buff = new DataBufferDouble(pixels, sz);
			pixels = null;
			WritableRaster raster = Raster.createWritableRaster(
					new PixelInterleavedSampleModel(DataBuffer.TYPE_DOUBLE, width, height, this.channels, channelStride,
							bandOffsets),
					buff, null);
			buff = null;
			bandOffsets = null;
			result = ImageFactory.rgbImageFromRaster(raster);
			raster = null;
		} else { // Undefined mode
			cancel(true);
		}
		if (isCancelled())
			return null;
		setProgress(100);
		Object[] results = new Object[2];
		results[0] = result;
		result = null;
		// Floors the reported maximum at 1; because clamping keeps every value non-negative, an
		// all-zero image reports 1 rather than 0.
		if (maxValue < 1)
			maxValue = 1.0;
		// Index 0 holds the image, and index 1 holds the maximum boxed as a Double.
		results[1] = maxValue;
		return results;
	}

	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException ignore) {
		} catch (java.util.concurrent.ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("DoubleFitsConverter"));
		} catch (java.util.concurrent.CancellationException ignore) {
		}
		// Drops the input and pixel array references whether the run succeeded, failed or was
		// cancelled.
		input = null;
		pixels = null;
		monoData = null;
		colorData = null;
	}

	@Override
	protected Object doInBackground() { // Can override doInBackground for
		// converter with more specific action
		return convert();
	}

	/**
	 * Values below zero become 0; NaN fails the comparison and passes through unchanged.
	 */
	static double clampNegative(double val) {
		// return 0 if val is negative, else return val
		if (val < 0) {
			val = 0;
		}
		return val;
	}

	private Object input;
	/**
	 * Package-private so the row workers can read the settings and write pixels and maxValue
	 * directly.
	 */
	double blackLevel, scale;
	private int mode; // 2 = monochrome, 3 = color
	double[] pixels; // output pixels
	int width;
	double maxValue;
	double[][] monoData; // monochrome input sub-array
	double[][][] colorData; // color input sub-array
	boolean normalize;
	/**
	 * Set only in color mode; MonoRowsWorker uses width alone.
	 */
	int channels, channelStride; // Needed for WritableRaster(SampleModel)
}
