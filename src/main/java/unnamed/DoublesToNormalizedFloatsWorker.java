package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Converts the double image in data[1] into a float image whose maximum becomes targetMax, then
 * records targetMax in data[23] and resets data[15]. Unlike the float converter it always builds
 * the float image, since the point is the change of type.
 */
public class DoublesToNormalizedFloatsWorker extends SwingWorker<Object[], Object> {
	Object[] data;
	float targetMax;

	public DoublesToNormalizedFloatsWorker(Object[] data, float targetMax) {
		this.data = data;
		this.targetMax = targetMax;
	}

	protected Object[] convert() {
		// A worker cancelled before starting returns null and leaves data unchanged.
		if (isCancelled()) return null;
		setProgress(1);
		// e.g. a maximum of 4.0 and targetMax 1 give scale 4, so 2.0 becomes 0.5
		double scale = Statistics.maxPixelValue(data) / targetMax;
		Raster source = ((BufferedImage) data[1]).getRaster();
		int width = source.getWidth();
		int height = source.getHeight();
		int bandCount = source.getNumBands();
		int[] bands = new int[bandCount];
		for (int b = 0; b < bandCount; b++) {
			bands[b] = b;
		}
		// The new float raster interleaves bands per pixel: scanline stride width * bandCount,
		// band offsets 0..bandCount-1.
		WritableRaster outputRaster = Raster.createWritableRaster(new PixelInterleavedSampleModel(
				DataBuffer.TYPE_FLOAT, width, height, bandCount, width * bandCount, bands), null);
		// One row buffer is reused for every row.
		double[] row = new double[width * bandCount];
		for (int y = 0; y < height; y++) {
			if (isCancelled()) return null;
			source.getPixels(0, y, width, 1, row);
			for (int i = 0; i < row.length; i++) {
				// zeros stay 0, as in the other converters
				if (row[i] != 0) row[i] = FloatsToNormalizedFloatsWorker.clamp((float) (row[i] / scale), targetMax);
			}
			outputRaster.setPixels(0, y, width, 1, row);
			// Maps rows onto 1..99, e.g. the middle row gives 50.
			setProgress((int) (1 + 98.0 * y / height));
		}
		ColorModel model = ((BufferedImage) data[1]).getColorModel();
		// Keeps the colour space and alpha settings but uses a float transfer type that matches
		// the new raster.
		ComponentColorModel floatModel = new ComponentColorModel(model.getColorSpace(), model.hasAlpha(),
				model.isAlphaPremultiplied(), model.getTransparency(), DataBuffer.TYPE_FLOAT);
		data[1] = new BufferedImage(floatModel, outputRaster, false, new Properties());
		data[23] = (double) targetMax;
		data[15] = new int[4];
		// The frame record is scaled by the same factor as the pixels.
		ImageConversionWorker.scaleImageData(data, scale);
		setProgress(100);
		return data;
	}

	@Override
	protected Object[] doInBackground() {
		return convert();
	}

	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException | CancellationException e) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("DoublesToNormalizedFloatsImageObjectConvertorWorker"));
		}
		// Releases the frame record after completion or failure.
		data = null;
	}
}
