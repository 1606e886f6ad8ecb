package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Rescales the float image in data[1] so its maximum becomes targetMax, keeping float samples,
 * then records targetMax in data[23] and resets data[15].
 */
public class FloatsToNormalizedFloatsWorker extends SwingWorker {
	Object data[];
	float targetMax;
	WritableRaster outputRaster;
	int bandCount;
	int width;
	float scale;

	public FloatsToNormalizedFloatsWorker(Object[] object, float max) {
		this.data = object;
		targetMax = max;
	}

	protected Object[] convert() {
		if (isCancelled()) {
			return null;
		}
		setProgress(1);
		// if already normalized
		double maxValue = Statistics.maxPixelValue(data);
		// exact equality only; on a match the same array is returned unchanged and progress never
		// reaches 100
		if(maxValue == targetMax){
			ConsolePanel.writeLine("IMAGE CONVERTER: image conversion not needed, data is already normalized...");
			return data;
		}
		int height = ((BufferedImage) data[1]).getHeight();
		width = ((BufferedImage) data[1]).getWidth();

		int size = height * width;
		// build bands for data;
		bandCount = ((BufferedImage) data[1]).getRaster().getNumBands();

		int[] bands = new int[bandCount];

		for (int b = 0; b < bandCount; b++) {
			bands[b] = b;
		}

		DataBuffer buffer = new DataBufferFloat(size * bandCount);

		int pixelStride = bandCount;
		int lineStride = (pixelStride * width);

		SampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, width,
				height, pixelStride, lineStride, bands);
		WritableRaster raster = null;
		raster = WritableRaster.createWritableRaster(sampleModel, buffer, null);
		outputRaster = raster;
		raster = null;
		buffer = null;
		sampleModel = null;
		// inverse of the other converters: e.g. a maximum of 65535 and targetMax 1 give scale
		// 65535, so 32767.5 becomes 0.5
		scale = (float) maxValue / targetMax;

		if (isCancelled()) {
			return null;
		}

		// normalize data using thread pool
		int nThreads = TalbeVik.threadCount;
		// calculate how many rows to "grab" for a chunk of data
		int nrows = height / nThreads;
		// sections are contiguous and cover every row; the first height % nThreads sections get
		// one extra row each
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
		NormalizedRowsConvertWorker[] workers = new NormalizedRowsConvertWorker[nThreads];
		// launch workers
		for (int g = 0; g < nThreads; g++) {
			workers[g] = new NormalizedRowsConvertWorker(this, sections[g][0], sections[g][1]);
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
		// keeps the source color space and alpha settings with the float data type of the new
		// raster
		ColorModel cm = new ComponentColorModel(colorSpace, hasAlpha, isAlphaPremultiplied,
				transparency, bufferType);

		BufferedImage bImg = new BufferedImage(cm, outputRaster, false, new Properties());

		colorSpace = null;
		cm = null;
		if (isCancelled()) {
			return null;
		}
		
		data[1] = null;
		outputRaster = null;
		raster = null;
		buffer = null;
		sampleModel = null;
		
		data[1] = bImg;
		bImg = null;
		// set new data max
		data[23] = (double) targetMax;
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
					new String("FloatsToNormalizedFloatsImageObjectConvertorWorker"));
		} catch (CancellationException e) {

		}
		data = null;
		outputRaster = null;
	}

	/**
	 * limits f to [0, max]; NaN passes through unchanged because both comparisons are false
	 */
	static float clamp(float f, float max) {

		if (f > max) {
			f = max;
		}
		if (f < 0) {
			f = 0;
		}

		return f;

	}

	@Override
	protected Object doInBackground() {
		return convert();
	}

}
