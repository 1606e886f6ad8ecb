/*
 * Converts the image in data[1] into an image with 8-bit samples and the same size, band count and
 * color space. The rows are split among TalbeVik.workerCount ShortToByteRowWorker tasks on
 * TalbeVik.executorService. convertImage first allocates the shared output raster and sets width,
 * bandCount and scaleFactor, which the row workers read. It then submits the workers, polls until
 * each one finishes while reporting progress, and wraps the filled raster in a new BufferedImage.
 * The same data array is updated in place and returned; a cancel at any stage returns null and
 * cancels any unfinished row workers.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class ShortToByteImageWorker extends SwingWorker<Object[], Object> {
	
	/**
	 * Shared with the row workers, which read data[1] and write outputRaster, so these fields must
	 * be set before the workers are submitted.
	 */
	Object[] data;
	boolean useScaling;
	WritableRaster outputRaster;
	int bandCount;
	int width;
	/**
	 * Set to 256 in convertImage; with scaling on, each source sample is divided by it, so 51200
	 * becomes 200.
	 */
	int scaleFactor;
	private static final double maxValue = PowerUtil.power(2, 8) - 1;
	
	public ShortToByteImageWorker(Object[] data, boolean useScaling) {
		this.data = data;
		this.useScaling = useScaling;
	}

	protected Object[] convertImage() {
		if (isCancelled()) {
			return null;
		}
		setProgress(1);
		

		// create an interleaved raster with the same size and bands as the source image
		int h = ((BufferedImage) data[1]).getHeight();
		this.width = ((BufferedImage) data[1]).getWidth();
	    int numPixels = h * width;
	    this.bandCount = ((BufferedImage) data[1]).getRaster().getNumBands();
	    int[] bandOffsets = new int[this.bandCount];
		for (int b = 0; b < bandCount; b++) {
			bandOffsets[b] = b;
		}
		// Pixel-interleaved layout: band b of pixel (x, y) sits at index y * bandCount * width + x
		// * bandCount + b, so with width 100 and 3 bands one row spans 300 bytes.
		DataBufferByte buffer = new DataBufferByte(numPixels * bandCount);
		PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, h,
		    		bandCount, bandCount * width, bandOffsets);
		outputRaster = WritableRaster.createWritableRaster(sampleModel, buffer, null);
		buffer = null;
		sampleModel = null;
		scaleFactor = (int) Math.pow(2, 8);
		
		
		if (isCancelled()) {
			return null;
		}
		
	     int numberOfWorkers = TalbeVik.workerCount;
	     // distribute work between workers
		 int rowsPerWorker = h / numberOfWorkers;
	     // The first h % n workers each take one extra row, so h = 10 with 4 workers gives [0,3),
	     // [3,6), [6,8), [8,10); if h is below the worker count, the trailing ranges are empty, as
	     // with h = 2 and 4 workers giving [0,1), [1,2), [2,2), [2,2).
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

	   ShortToByteRowWorker[] workers = new ShortToByteRowWorker[numberOfWorkers];
	   for (int w = 0; w < numberOfWorkers; w++) {
		   workers[w] = new ShortToByteRowWorker(this, rowRanges[w][0], rowRanges[w][1]);
		   // The ranges do not overlap, so each worker writes its own rows of the shared raster.
		   TalbeVik.executorService.submit(workers[w]);
	   }

	   for (int w = 0; w < numberOfWorkers; w++) {
		   // Workers are awaited in submission order, and cancellation is rechecked every 100 ms
		   // while waiting.
		   while (!workers[w].isDone()) {
			   try {
				   Thread.sleep(100);
			   } catch (InterruptedException ignore) {}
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
			   // get rethrows a row worker's failure as ExecutionException; a failure,
			   // interruption or cancellation cancels this worker, so convertImage then ends with
			   // null.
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
		int dataType = outputRaster.getDataBuffer().getDataType();

		ComponentColorModel colorModel = new ComponentColorModel(colorSpace, hasAlpha, isAlphaPremultiplied, transparency,
				dataType);
		// The color model copies the source's color space and alpha settings but takes the byte
		// data type of the new raster.
		BufferedImage outputImage = new BufferedImage(colorModel, outputRaster, false, new Properties());
		data[1] = null;
		outputRaster = null;

		data[1] = outputImage;
		data[23] = maxValue;
		// set all stats to 0
		data[15] = new int[4];
		
		// scale the new image if requested
		if (this.useScaling) {
			// Scales the image now stored in data[1], passing the same factor the row workers
			// divided by.
			ImageConversionWorker.scaleImageData(data, scaleFactor);
		}
		if (isCancelled()) {
			return null;
		}
		setProgress(100);
		return data;
	}
	@Override
	protected Object[] doInBackground() { 
		return convertImage();
		
	}
	
	@Override
	public void done() {
		try {
			// get result from above (in case there was an exception)
			get();
		} catch (InterruptedException ie) {
			
		} catch (ExecutionException ee) {
			WorkerErrorDialog.showWorkerError(ee, new String("ShortToByteImageObjectConvertorWorker"));
		} catch (CancellationException ce) {
			
		}

		// set all our stuff to null for garbage collection
		data = null;
		outputRaster = null;
	}

	/**
	 * Used by the row workers to limit a value to 0..maxValue, so without scaling any source
	 * sample above maxValue is stored as maxValue.
	 */
	static int clamp(int val) {
		// clamp to the valid 8-bit range if high or low
	    if (val > maxValue) {
	    	val = (int) maxValue;
	    }
	    if (val < 0) {
	    	val = 0;
	    }
	    return val;
	}
}
