package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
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
		int dataType = raster.getDataBuffer().getDataType();
		double max = DataAdderWorker.maxOfType(dataType);
		for (int y = 0; y < raster.getHeight(); y++) {
			// A cancelled run returns null and leaves finished rows multiplied.
			if (isCancelled()) {
				return null;
			}
			for (int x = 0; x < raster.getWidth(); x++) {
				for (int b = 0; b < raster.getNumBands(); b++) {
					// Same per-band bound as the adder, e.g. a 5-bit band caps products at 31.
					double bandMax = dataType == DataBuffer.TYPE_INT
							? Math.min(max, (1L << raster.getSampleModel().getSampleSize(b)) - 1) : max;
					double product = raster.getSampleDouble(x, y, b) * factor;
					// Signed short products keep -32768..32767 instead of limit's lower bound of
					// 0.
					raster.setSample(x, y, b, dataType == DataBuffer.TYPE_SHORT
							? Math.max(-32768.0, Math.min(max, Math.rint(product))) : DataAdderWorker.limit(product, bandMax));
				}
			}
		}
		return frameData;
	}
}
