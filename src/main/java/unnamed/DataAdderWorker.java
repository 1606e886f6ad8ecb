package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;

import javax.swing.SwingWorker;

/**
 * Adds a term to every sample of the image in frameData[1], in place, and returns the frame
 * record. Integer data is held within the range of its data type.
 */
public class DataAdderWorker extends SwingWorker {
	private Object[] frameData;
	private double term;

	public DataAdderWorker(Object[] frameData, double term) {
		this.frameData = frameData;
		this.term = term;
	}

	@Override
	protected Object[] doInBackground() {
		WritableRaster raster = ((BufferedImage) frameData[1]).getRaster();
		int dataType = raster.getDataBuffer().getDataType();
		double max = maxOfType(dataType);
		for (int y = 0; y < raster.getHeight(); y++) {
			// Cancellation is checked once per row; rows already done stay changed.
			if (isCancelled()) {
				return null;
			}
			for (int x = 0; x < raster.getWidth(); x++) {
				for (int b = 0; b < raster.getNumBands(); b++) {
					// Packed integer rasters store each band in fewer bits than an int, so each
					// band is limited by its own sample size, e.g. 8 bits give 255. The 1L shift
					// keeps a 32-bit size from overflowing, and the result never exceeds
					// Integer.MAX_VALUE.
					double bandMax = dataType == DataBuffer.TYPE_INT
							? Math.min(max, (1L << raster.getSampleModel().getSampleSize(b)) - 1) : max;
					double sum = raster.getSampleDouble(x, y, b) + term;
					// Signed short data keeps its range of -32768..32767; limit would cut negative
					// sums to 0.
					raster.setSample(x, y, b, dataType == DataBuffer.TYPE_SHORT
							? Math.max(-32768.0, Math.min(max, Math.rint(sum))) : limit(sum, bandMax));
				}
			}
		}
		return frameData;
	}

	/** The largest sample of an unsigned integer data type; infinite for float and double data. */
	static double maxOfType(int dataType) {
		if (dataType == DataBuffer.TYPE_BYTE) {
			return 255.0;
		} else if (dataType == DataBuffer.TYPE_USHORT) {
			return 65535.0;
		} else if (dataType == DataBuffer.TYPE_SHORT) {
			return 32767.0;
		} else if (dataType == DataBuffer.TYPE_INT) {
			return Integer.MAX_VALUE;
		}
		return Double.POSITIVE_INFINITY;
	}

	/** Keeps integer samples within 0..max; float and double samples pass unchanged. */
	static double limit(double value, double max) {
		// An infinite max marks float or double data, which is not rounded.
		if (max == Double.POSITIVE_INFINITY) {
			return value;
		}
		return Math.max(0.0, Math.min(max, Math.rint(value)));
	}
}
