/*
 * Converts the image in data[1] into a 32-bit float image with the same size, bands and color
 * space, mapping samples from 0..maxValue onto 0..oldMax. convertImage allocates the shared float
 * raster and sets width, bandCount and scaleFactor. It then splits the rows among
 * TalbeVik.workerCount ShortsToNormalizedFloatsRowWorker tasks and polls them while reporting
 * progress. Finally it wraps the raster in a new BufferedImage and passes the result to
 * ImageConversionWorker.scaleImageData. The data array is updated in place and returned, or null
 * is returned if the work is cancelled.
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

public class ShortsToNormalizedFloatsImageWorker extends SwingWorker<Object[], Object> {

	Object[] data;
	/**
	 * Upper end of the output range; stored into data[23] and passed as the clamp limit by the row
	 * workers.
	 */
	float oldMax;
	WritableRaster outputRaster;
	int bandCount;
	int width;
	/**
	 * Set to maxValue / oldMax; the row workers divide each sample by it, so a sample equal to
	 * maxValue becomes oldMax and a sample at half of maxValue becomes oldMax / 2.
	 */
	float scaleFactor;
	private static final double maxValue = PowerUtil.power(2, 16) - 1;

	protected ShortsToNormalizedFloatsImageWorker(Object[] data, float oldMax) {
		this.data = data;
		this.oldMax = oldMax;
	}

	@Override
	protected Object[] doInBackground() {
		return convertImage();
	}
	
	protected Object[] convertImage() {
		// called by SwingWorker to convert from 16 to 32 bit
		if (isCancelled()) {
			return null;
		}
		setProgress(1);

		// create an interleaved raster with the same size and bands as the source image
		int h = ((BufferedImage) data[1]).getHeight();
		this.width = ((BufferedImage) data[1]).getWidth();
		int numPixels = h * this.width;
		this.bandCount = ((BufferedImage) data[1]).getRaster().getNumBands();
		int[] bandOffsets = new int[this.bandCount];
		for (int b = 0; b < bandCount; b++) {
			bandOffsets[b] = b;
		}
		// Uses the same interleaved layout as the byte converter but stores one float per sample,
		// so the buffer holds width * h * bandCount floats.
		DataBufferFloat outputBuffer = new DataBufferFloat(numPixels * bandCount);
		PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, this.width, h,
				bandCount, bandCount * this.width, bandOffsets);
		this.outputRaster = WritableRaster.createWritableRaster(sampleModel, outputBuffer, null);
		outputBuffer = null;
		sampleModel = null;
		bandOffsets = null;
		this.scaleFactor = (float) (maxValue) / oldMax;
		
		if (isCancelled()) {
			return null;
		}

		int numberOfWorkers = TalbeVik.workerCount;
		// distribute work between workers
		int rowsPerWorker = h / numberOfWorkers;
		// The first h % n workers take one extra row, so h = 7 with 3 workers gives [0,3), [3,5),
		// [5,7).
		int numRowsLeftOver = (int) (((float) h % (float) numberOfWorkers));
		int[][] rowRanges = new int[numberOfWorkers][2];

		for (int w = 0; w < numberOfWorkers; w++) {
			if (w == 0) {
				rowRanges[w][0] = 0;
			} else {
				rowRanges[w][0] = rowRanges[w - 1][1];
			}
			if (numRowsLeftOver > 0) {
				rowRanges[w][1] = rowRanges[w][0] + rowsPerWorker + 1;
				numRowsLeftOver--;
			} else {
				rowRanges[w][1] = rowRanges[w][0] + rowsPerWorker;
			}
		}

		// create workers and submit rows to thread pool
		ShortsToNormalizedFloatsRowWorker[] workers = new ShortsToNormalizedFloatsRowWorker[numberOfWorkers];
		for (int w = 0; w < numberOfWorkers; w++) {
			workers[w] = new ShortsToNormalizedFloatsRowWorker(this, rowRanges[w][0], rowRanges[w][1]);
			// The row workers read the fields set above, so those are written before submission;
			// each worker writes only its own rows.
			TalbeVik.executorService.submit(workers[w]);
		}

		// wait for threads to be complete
		for (int w = 0; w < numberOfWorkers; w++) {
			while (!workers[w].isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ignore) {
				}
				// cancel all row workers if this worker was cancelled
				if (isCancelled()) {
					for (int x = 0; x < workers.length; x++) {
						if (workers[x] != null) {
							if (!workers[x].isDone()) {
								workers[x].cancel(true);
							}
						}
						workers[x] = null;
					}
					workers = null;
					return null;
				}
				// keep updating progress bar for this worker
				int p = (int) (5 + 90 * (((double) w + 1) / (double) numberOfWorkers));
				setProgress(p);
			}

			try {
				// Rethrows a row worker's failure as ExecutionException; any failure cancels this
				// worker, so a later cancellation check returns null.
				workers[w].get(); // dummy call, should return immediately
				workers[w] = null;
			} catch (InterruptedException ie) {
				cancel(true);
			} catch (ExecutionException ee) {
				WorkerErrorDialog.showWorkerError(ee, new String("ConvertPixelsWorker"));
				cancel(true);
			} catch (CancellationException ce) {
				cancel(true);
			}
		}
		
		workers = null;
		if (isCancelled()) {
			return null;
		}

		// now create the new BufferedImage with this raster
		ColorSpace colorSpace = ((BufferedImage) data[1]).getColorModel().getColorSpace();
		boolean hasAlpha = ((BufferedImage) data[1]).getColorModel().hasAlpha();
		boolean isAlphaPremultiplied = ((BufferedImage) data[1]).getColorModel().isAlphaPremultiplied();
		int transparency = ((BufferedImage) data[1]).getColorModel().getTransparency();
		int dataType = this.outputRaster.getDataBuffer().getDataType();

		ComponentColorModel colorModel = new ComponentColorModel(colorSpace, hasAlpha, isAlphaPremultiplied, transparency,
				dataType);
		BufferedImage outputImage = new BufferedImage(colorModel, this.outputRaster, false, new Properties());
		// Checked again here so that a cancel during image assembly leaves data[1] still holding
		// the source image.
		if (isCancelled()) {
			return null;
		}
		data[1] = null;
		outputRaster = null;
		data[1] = outputImage;
		outputImage = null;
		// Slot 23 receives oldMax, the top of the converted value range.
		data[23] = (double) oldMax;
		// set all stats to 0
		data[15] = new int[4];
		// Called on every run that is not cancelled, with the same factor the row workers divided
		// by.
		ImageConversionWorker.scaleImageData(data, scaleFactor);
		if (isCancelled()) {
			return null;
		}
		setProgress(100);

		return data;
	}

	@Override
	public void done() {
		try {
			// get result from above (in case there was an exception)
			get();
		} catch (InterruptedException ie) {

		} catch (ExecutionException ee) {
			WorkerErrorDialog.showWorkerError(ee, new String("ShortsToNormalizedFloatsImageObjectConvertorWorker"));
		} catch (CancellationException ce) {

		}

		// set all our stuff to null for garbage collection
		data = null;
		outputRaster = null;
	}

	/**
	 * Bounds a converted sample to 0..p, where the row workers pass oldMax; clamp(1.2f, 1.0f)
	 * gives 1.0 and clamp(-0.5f, 1.0f) gives 0.
	 */
	static float clamp(float val, float p) {
		// clamp to the range 0..p if high or low
	    if (val > p) {
	    	val = p;
	    }
	    if (val < 0) {
	    	val = 0;
	    }
	    return val;
	}
}
