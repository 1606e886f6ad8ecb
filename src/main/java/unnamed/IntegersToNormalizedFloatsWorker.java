/*
 * Converts the image in data[1] into a float image by spreading its rows over
 * TalbeVik.THREAD_COUNT NormalizedFloatRowsWorker tasks on TalbeVik.EXECUTOR_SERVICE, then swaps
 * the result into data. normalize first fills the shared fields bandCount, width, outputRaster,
 * maxValue and scaleFactor, which the row workers read, so they must be set before any task is
 * submitted. It then waits on each task in turn and wraps outputRaster in a BufferedImage with the
 * source's color space and alpha settings. Finally it stores that image in data[1], records
 * maxValue in data[23], puts a new int[4] in data[15] and calls
 * ImageConversionWorker.scaleImageData.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * A {@link SwingWorker}
 * that rescales the pixels of an image object into a new float raster.
 */
public class IntegersToNormalizedFloatsWorker extends SwingWorker {

	Object[] data;

	/**
	 * Float destination shared with the row workers, each of which writes only its own rows.
	 */
	WritableRaster outputRaster;

	int bandCount;

	int width;

	float maxValue;

	/**
	 * MAX_UINT32 divided by maxValue; row workers divide every sample by it.
	 */
	float scaleFactor;

	/** Maximum value for an unsigned 32-bit integer. */
	private static final double MAX_UINT32 = PowerUtil.power(2.0, 32.0) - 1.0;

	public IntegersToNormalizedFloatsWorker(final Object[] objectIn,
			final float maxValueIn) {
		this.data = objectIn;
		this.maxValue = maxValueIn;
	}

	/**
	 * Divides every pixel by the scale factor, clamped to 0 to the maximum value.
	 */
	protected Object[] normalize() {

		if (isCancelled()) {
			return null;
		}
		setProgress(1);
		final int height = ((BufferedImage) data[1]).getHeight();

		width = ((BufferedImage) data[1]).getWidth();
		final int areaSize = width * height;

		bandCount = ((BufferedImage) data[1]).getRaster()
				.getNumBands();
		final int[] indices = new int[bandCount];
		for (int i = 0; i < bandCount; i++) {
			indices[i] = i;
		}

		// One float per sample, interleaved by pixel with pixel stride bandCount, row stride
		// width*bandCount and band offsets 0..bandCount-1, so a 4x2 three-band image needs 24
		// floats.
		final DataBufferFloat outputBuffer = new DataBufferFloat(areaSize
				* bandCount);

		final PixelInterleavedSampleModel sampleModelWrite = new PixelInterleavedSampleModel(
				DataBuffer.TYPE_FLOAT, width, height, bandCount, width
						* bandCount, indices);
		outputRaster = WritableRaster.createWritableRaster(sampleModelWrite,
				outputBuffer, null);

		// For maxValue 65535 this is about 65537, so a sample of 4294967295 becomes about 65535
		// and the full unsigned 32-bit range lands in 0..maxValue.
		scaleFactor = (float) MAX_UINT32 / maxValue;
		if (isCancelled()) {
			return null;
		}
		final int windows = TalbeVik.THREAD_COUNT;
		// Splits height into half-open ranges, one per window, giving the first height % windows
		// ranges one extra row: height 10 over 4 windows gives [0,3), [3,6), [6,8), [8,10). With
		// fewer rows than windows the trailing ranges are empty.
		int chunkSize = height / windows;
		int leftOver = (int) ((float) height % windows);
		int[][] windowStart = new int[windows][2];
		for (int i = 0; i < windows; i++) {
			if (i == 0) {
				windowStart[i][0] = 0;
			} else {
				windowStart[i][0] = windowStart[i - 1][1];
			}
			if (leftOver > 0) {
				windowStart[i][1] = windowStart[i][0] + chunkSize + 1;
				leftOver--;
			} else {
				windowStart[i][1] = windowStart[i][0] + chunkSize;
			}
		}
		NormalizedFloatRowsWorker[] rows = new NormalizedFloatRowsWorker[windows];
		for (int i = 0; i < windows; i++) {
			rows[i] = new NormalizedFloatRowsWorker(this, windowStart[i][0],
					windowStart[i][1]);
			TalbeVik.EXECUTOR_SERVICE.submit(rows[i]);
		}

		// Waits on each task in submission order, polling every 100 ms. On cancellation it cancels
		// every unfinished task and returns null. Progress reaches 5 + 90*(i+1)/windows, for
		// example 50 after the second of four tasks.
		for (int i = 0; i < windows; i++) {
			while (!rows[i].isDone()) {
				try {
					Thread.sleep(100);
				} catch (final InterruptedException e1) {
				}
				if (isCancelled()) {
					for (int k = 0; k < rows.length; k++) {
						if (rows[k] != null) {
							if (!rows[k].isDone()) {
								rows[k].cancel(true);
							}
						}
						rows[k] = null;
					}
					rows = null;
					return null;
				}
				setProgress((int) (5 + (90 * ((double) (i + 1) / (double) windows))));
			}
			// A task's failure shows the error dialog and cancels this worker, which the check
			// after the loop turns into a null result.
			try {
				rows[i].get();
				rows[i] = null;
			} catch (final InterruptedException e) {
				cancel(true);
			} catch (final ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String(
						"ConvertPixelsWorker"));
				cancel(true);
			} catch (final CancellationException e) {
				cancel(true);
			}
		}
		if (isCancelled()) {
			return null;
		}
		rows = null;
		windowStart = null;
		// finish converting
		final ColorSpace cs = ((BufferedImage) data[1]).getColorModel().getColorSpace();
		final boolean hasAlpha = ((BufferedImage) data[1]).getColorModel().hasAlpha();
		final boolean isAlphaPremultiplied = ((BufferedImage) data[1]).getColorModel()
				.isAlphaPremultiplied();
		final int transparency = ((BufferedImage) data[1]).getColorModel()
				.getTransparency();
		final int dataBufferType = outputRaster.getDataBuffer().getDataType();
		final ComponentColorModel colorModel = new ComponentColorModel(cs,
				hasAlpha, isAlphaPremultiplied, transparency, dataBufferType);
		// The new image takes the source's color space, alpha and transparency but the float data
		// type of outputRaster.
		BufferedImage bi = new BufferedImage(colorModel, outputRaster, false,
				new Properties());
		
		if (isCancelled()) {
			return null;
		}
		// data[1] must hold the float image before scaleImageData runs, since that call receives
		// the whole data array.
		data[1] = null;
		
		outputRaster = null;

		data[1] = bi;
		
		data[23] = (double) maxValue;
		data[15] = new int[4];
		bi = null;

		ImageConversionWorker.scaleImageData(data, scaleFactor);
		if (isCancelled()) {
			return null;
		}
		setProgress(100);

		return data;
	}

	@Override
	public void done() {
		// Reports a failed run through the error dialog, then clears data and outputRaster
		// whatever the outcome.
		try {
			get();
		} catch (final InterruptedException e) {
		} catch (final ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String(
					"IntegersToNormalizedFloatsImageObjectConvertorWorker"));
		} catch (final CancellationException e) {
		}
		data = null;
		outputRaster = null;
	}

	/**
	 * Limits value to 0..maxValue. A NaN passes through unchanged because both comparisons are
	 * false.
	 */
	static float clamp(final float value, final float maxValue) {
		float newValue = value;
		if (newValue > maxValue) {
			newValue = maxValue;
		}
		if (newValue < 0) {
			newValue = 0;
		}
		return newValue;
	}

	@Override
	protected Object doInBackground() {
		return normalize();
	}
}
