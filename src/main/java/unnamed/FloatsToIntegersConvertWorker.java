package unnamed;

import talbeVik.TalbeVik;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Same flow as the byte converter but writes an int raster and always calls scaleImageData on the
 * result.
 */
public class FloatsToIntegersConvertWorker extends SwingWorker {
	/**
	 * 2^31 - 1, used as the target maximum for scale and clamping
	 */
	private static final double maxValue = PowerUtil.power(2.0, 31.0) - 1.0;
	Object[] data;
	private float dataMax;
	WritableRaster outputRaster;
	int bandCount;
	int width;
	float scale;

	public FloatsToIntegersConvertWorker(Object[] object) {
		data = object;
	}

	protected Object[] convert() {
		if (isCancelled()) {
			return null;
		}
		setProgress(1);
		int height = ((BufferedImage) data[1]).getHeight();
		width = ((BufferedImage) data[1]).getWidth();
		int size = height * width;
		// build bands for data;
		bandCount = ((BufferedImage) data[1]).getRaster().getNumBands();

		int[] bands = new int[bandCount];

		for (int b = 0; b < bandCount; b++) {
			bands[b] = b;
		}

		dataMax = 0;
		// a stored maximum in data[23] (a Double) skips the full scan of every sample
		if (data[23] != null) {
			dataMax = (float) ((Double) data[23]).doubleValue();
		} else {
			// find current data max value
			for (int band = 0; band < bandCount; band++) {
				for (int r = 0; r < height; r++) {
					for (int c = 0; c < width; c++) {
						float value = ((BufferedImage) data[1]).getRaster()
								.getSampleFloat(c, r, band);
						if (value > dataMax) {
							dataMax = value;
						}
					}
				}
			}
			// floor of 1 keeps scale above zero, so row workers never divide by zero
			if (dataMax < 1) {
				dataMax = 1f;
			}
		}
		DataBuffer buffer = new DataBufferInt(size * bandCount);

		int pixelStride = bandCount;
		int lineStride = (pixelStride * width);

		SampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_INT, width,
				height, pixelStride, lineStride, bands);
		WritableRaster raster = null;
		raster = WritableRaster.createWritableRaster(sampleModel, buffer, null);
		outputRaster = raster;
		raster = null;
		buffer = null;
		sampleModel = null;
		// e.g. dataMax 65535 gives a scale of about 1.53e-5, so row workers dividing by it
		// multiply samples up
		scale = dataMax / (float) maxValue;

		if (isCancelled()) {
			return null;
		}

		// normalize data using thread pool
		int nThreads = TalbeVik.threadCount;
		// calculate how many rows to "grab" for a chunk of data
		int nrows = height / nThreads;
		// sections are contiguous and cover every row; e.g. height 10 with 4 threads gives [0,3),
		// [3,6), [6,8), [8,10). Extra threads get empty sections.
		int nExtraRows = (int) (height % (float) nThreads);
		// calculate sections to process
		int[][] sections = new int[nThreads][2];
		for (int z = 0; z < nThreads; z++) {
			// calculate starting row of section first
			if (z == 0) {
				// first quadrant start at column 0 and row 0
				sections[z][0] = 0;
			} else {
				// or should start at the end of the previous quadrant
				sections[z][0] = sections[z - 1][1];
			}

			// and end at the number of rows with the start position added
			// to the ending position
			// only add 1 extra row for the remainder chunk; more than one
			// just makes the program slower
			if (nExtraRows > 0) {
				sections[z][1] = sections[z][0] + nrows + 1;
				nExtraRows--;
			} else {
				sections[z][1] = sections[z][0] + nrows;
			}
		}
		IntegerRowsConvertWorker[] workers = new IntegerRowsConvertWorker[nThreads];
		// launch workers
		for (int g = 0; g < nThreads; g++) {
			workers[g] = new IntegerRowsConvertWorker(this, sections[g][0], sections[g][1]);
			TalbeVik.threadPool.submit(workers[g]);
		}
		// wait until all are done

		for (int n = 0; n < nThreads; n++) {
			// polls each worker every 100 ms; an interrupted sleep is ignored and only
			// cancellation ends the wait, cancelling all unfinished workers
			while (!workers[n].isDone()) {

				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
				}
				if (isCancelled()) {
					for (int w = 0; w < workers.length; w++) {
						if (workers[w] != null && !workers[w].isDone()) {
							workers[w].cancel(true);
						}
						workers[w] = null;
					}
					sections = null;
					return null;
				}
				int units = n + 1;
				double fractionComplete = units / (double) nThreads;
				// set progress -> > 5 and < 95
				int SWMin = 5;
				int SWMax = 95;
				// progress stays within 5..95 and only tracks which worker is awaited
				setProgress((int) ((SWMax - SWMin) * (fractionComplete) + SWMin));

			}// end while(!done);

			// any failed or cancelled worker cancels the whole conversion, and null is returned
			// after the loop
			try {
				workers[n].get();
				workers[n] = null;
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("ConvertPixelsWorker"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
		}
		if (isCancelled()) {
			return null;
		}

		sections = null;
		// what's left to do is replace conversion output to original
		// buffered image output
		// replace old image with new image

		ColorSpace colorSpace = ((BufferedImage) data[1]).getColorModel().getColorSpace();
		boolean hasAlpha = ((BufferedImage) data[1]).getColorModel().hasAlpha();
		boolean isAlphaPremultiplied = ((BufferedImage) data[1]).getColorModel()
				.isAlphaPremultiplied();
		int transparency = ((BufferedImage) data[1]).getColorModel().getTransparency();

		int bufferType = outputRaster.getDataBuffer().getDataType();
		// keeps the source color space and alpha settings with the int data type of the new raster
		ColorModel cm = new ComponentColorModel(colorSpace, hasAlpha, isAlphaPremultiplied,
				transparency, bufferType);

		BufferedImage bImg = new BufferedImage(cm, outputRaster, false, new Properties());

		colorSpace = null;
		cm = null;
		data[1] = null;
		outputRaster = null;
		raster = null;
		buffer = null;
		sampleModel = null;
		data[1] = bImg;
		bImg = null;

		// stored boxed as a Double to match how data[23] is read
		data[23] = maxValue;
		int[] del = new int[4]; // reset dataLimits
		data[15] = del;
		del = null;
		// scale image data to greatest range possible

		ImageConversionWorker.scaleImageData(data, scale);
		// done
		if (isCancelled()) {
			return null;
		}
		setProgress(100);

		return data;
	}

	/**
	 * get() rethrows what convert threw so it can be shown; references are dropped afterward in
	 * every case
	 */
	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException e) {

		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e,
					new String("FloatsToIntegersObjectConvertorWorker"));
		} catch (CancellationException e) {
		}
		data = null;
		outputRaster = null;
	}

	/**
	 * negative and NaN inputs return 0; other values are truncated toward zero
	 */
	static int clampToInt(float f) {

		if (f > maxValue) {
			f = (float) maxValue;
		}
		if (f < 0) {
			f = 0;
		}

		return (int) f;

	}

	@Override
	protected Object doInBackground() {
		return convert();
	}

}
