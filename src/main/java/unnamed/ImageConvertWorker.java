package unnamed;

import talbeVik.TalbeVik;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/*
 *		Converts the image stored in the data array into a new unsigned short image,
 *		filling the raster with worker threads that each handle a range of rows.
 */

public class ImageConvertWorker extends SwingWorker {
	/**
	 * 2^16 - 1 = 65535, the largest unsigned 16-bit sample.
	 */
	private static final double maxUnsignedShort = PowerUtil.power(2d, 16d) - 1d;
	
	// internal class variables
	WritableRaster raster;
	int bandCount, width, levels;
	boolean normalizeFlag;
	//	internal variables
	Object[] data;
	

	/**
	 * The data array is shared with the caller. Index 1 must hold the source BufferedImage and is
	 * replaced by the converted image. Indices 15 and 23 are overwritten.
	 */
	public ImageConvertWorker(Object[] src, boolean normalize) {
		this.data = src;
		this.normalizeFlag = normalize;
	}
	
	/**
	 * Returns null as soon as any cancellation checkpoint fires; otherwise returns the same data
	 * array, updated in place.
	 */
	protected Object[] convertInBackground() {
		if (isCancelled()) return null;
		setProgress(1);

		// setup image raster data
		
		int height = ((BufferedImage) data[1]).getHeight();
		width = ((BufferedImage) data[1]).getWidth();
		int length = height*width;

		bandCount = ((BufferedImage) data[1]).getRaster().getNumBands();

		int[] bandIndices = new int[bandCount];
		// fill band offsets with ordinal 0, 1, 2 to bandCount-1
		for (int c = 0; c < bandCount; c++) {
			bandIndices[c] = c;
		}

		// create pixel interleaved sample model
		// dataType is USHORT
		// scanlineStride = width*bandCount
		// pixelStride = bandCount
		DataBuffer newDataBuffer = new DataBufferUShort(length*bandCount);
		// Pixel interleaved: sample c of pixel (x, y) sits at (y*width + x)*bandCount + c. For
		// example, width 4 and 3 bands put pixel (1, 2) band 2 at 29.
		PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT ,width, height, bandCount, width*bandCount, bandIndices);

		// create raster
		raster = Raster.createWritableRaster(sampleModel, newDataBuffer, null);

		// 65536 levels, one per 16-bit value. This is passed to scaleImageData when normalizing.
		levels = (int) PowerUtil.power(2d, 16d);

		if (isCancelled()) return null;

		// split image into imagePartitions[i][c]
		// first index i selects image part number from 0 to numImageParts-1, 
		// second index c[0 or 1] selects first and last line y of image part[i] respectively.
		int numImageParts = TalbeVik.threadCount;
		// The leftover rows go one each to the first parts. Example: height 10 and 4 parts give 2
		// rows each plus 2 extra, so the ranges are [0,3), [3,6), [6,8), [8,10).
		int numImagePartRows = height/numImageParts;
		int extraRows = (int) ((float) height%numImageParts);
		int[][] imagePartitions = new int[numImageParts][2];
		for (int i = 0; i<numImageParts; i++) {
			if (i == 0) {
				imagePartitions[i][0] = 0;
			} else {
				imagePartitions[i][0] = imagePartitions[i-1][1];
			}
			if (extraRows > 0) {
				imagePartitions[i][1] = imagePartitions[i][0] + numImagePartRows + 1;
				extraRows--;
			} else {
				imagePartitions[i][1] = imagePartitions[i][0] + numImagePartRows;
			}
		}

		// instantiate threads
		DoublesToIntegersWorker[] convertWorker = new DoublesToIntegersWorker[numImageParts];

		// submit threads to threadpool
		for (int i = 0; i<numImageParts; i++) {
			// Each sub-worker fills rows [start, end) of this.raster through the reference to this
			// worker, so the raster must exist before submission.
			convertWorker[i] = new DoublesToIntegersWorker(this, imagePartitions[i][0], imagePartitions[i][1]);
			TalbeVik.threadPool.submit(convertWorker[i]);
		}

		// Waits on the parts in order, polling every 100 ms so cancellation is noticed while a
		// part is still running.
		for (int i = 0; i<numImageParts; i++) {
			//read and exit loop when all queue threads have exited
			while (!convertWorker[i].isDone()) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException z) {
				}
				if (isCancelled()) {
					for (int c = 0; c < convertWorker.length; c++) {
						if (convertWorker[c] != null && !convertWorker[c].isDone()) {
							convertWorker[c].cancel(true);
						}
						convertWorker[c] = null;
					} 
					convertWorker = null;
					return null;
				}
				// Progress moves from 5 toward 95 as parts finish.
				setProgress((int) (5 + 90*((i+1.00)/numImageParts)));
			}
			// free thread i when it is done and set thread null
			try {
				// get rethrows a failure from the sub-worker. Any failure cancels this worker, so
				// the check after the loop returns null instead of building an image.
				convertWorker[i].get();
				convertWorker[i] = null;
			} catch (InterruptedException ex) {
				cancel(true);
			} catch (ExecutionException ex) {
				WorkerErrorDialog.showWorkerError(ex, new String("ConvertPixelsWorker"));
				cancel(true);
			} catch (CancellationException ex) {
				cancel(true);
			}
		}

		if (isCancelled()) return null;

		convertWorker = null;
		imagePartitions = null;

		ColorSpace colorSpace = ((BufferedImage) data[1]).getColorModel().getColorSpace();

		boolean isAlphaPremultiplied = ((BufferedImage) data[1]).getColorModel().isAlphaPremultiplied();
		boolean hasAlpha = ((BufferedImage) data[1]).getColorModel().hasAlpha();
		int transparency = ((BufferedImage) data[1]).getColorModel().getTransparency();
		int bitsPerSample = raster.getDataBuffer().getDataType();
		ComponentColorModel newColorModel = new ComponentColorModel(colorSpace, hasAlpha, isAlphaPremultiplied, transparency, bitsPerSample);
		BufferedImage newImage = new BufferedImage(newColorModel, raster, false, new Properties());
		raster = null;
		newColorModel = null;
		colorSpace = null;
		data[1] = null;
		data[1] = newImage;
		newImage = null;
		
		
		// Records the maximum sample value of the new 16-bit image.
		data[23] = maxUnsignedShort;
		// clear arrays
		int [] histogramMaxValues = new int[4];
		// A fresh array of four zero entries replaces the previous histogram maxima.
		data[15] = histogramMaxValues;
		histogramMaxValues = null;

		// normalize image if requested
		if (normalizeFlag == true) {
			ImageConversionWorker.scaleImageData(data, levels);
		}

		if (isCancelled()) return null;

		setProgress(100);
		return data;
	} 


	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException ex) {
		} catch (ExecutionException ex) {
			WorkerErrorDialog.showWorkerError(ex, new String("IntegerToUShortImageObjectConvertorWorker"));
		} catch (java.util.concurrent.CancellationException ex) {
		}
		data = null;
		raster = null;
	}
	
	/**
	 * Clamps to [0, 65535]. For example, 70000 becomes 65535 and -5 becomes 0.
	 */
	static int clampToUShort(long val) {
		if(val>maxUnsignedShort)
			val = (int) maxUnsignedShort;
		if(val<0)
			val = 0;
		return (int) val;
	}


	@Override
	protected Object doInBackground() {
		return convertInBackground();
	}
	
}
