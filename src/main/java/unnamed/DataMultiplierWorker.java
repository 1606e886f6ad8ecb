package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import javax.swing.SwingWorker;

/**
 * Multiplies every sample of the image in frameData[1] by a factor, in place, and returns the
 * frame record. Integer data is held within the range of its data type.
 */
public class DataMultiplierWorker extends SwingWorker {
	private Object[] frameData;
	private double factor;

	public DataMultiplierWorker(Object[] frameData, double factor) {
		this.frameData = frameData;
		this.factor = factor;
	}

	@Override
	protected Object[] doInBackground() {
		WritableRaster raster = ((BufferedImage) frameData[1]).getRaster();
		double max = DataAdderWorker.maxOfType(raster.getDataBuffer().getDataType());
		for (int y = 0; y < raster.getHeight(); y++) {
			if (isCancelled()) {
				return null;
			}
			for (int x = 0; x < raster.getWidth(); x++) {
				for (int b = 0; b < raster.getNumBands(); b++) {
					raster.setSample(x, y, b, DataAdderWorker.limit(raster.getSampleDouble(x, y, b) * factor, max));
				}
			}
		}
		return frameData;
	}
}
