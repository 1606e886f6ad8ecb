package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.lang.reflect.Array;

import javax.swing.SwingWorker;

/**
 * Converts the data kernel of a FITS image HDU ([rows][columns], or [planes][rows][columns] for a
 * cube) into a BufferedImage, applying BSCALE and BZERO. The result is {image, white level}: BITPIX
 * 8 gives a byte image (255), 16 an unsigned short image (65535), 32 an int image (2^32-1), -32 a
 * float image and -64 or 64 a double image (their largest sample, at least 1). Integer samples are
 * clipped to the range of their image type. Rows are kept in file order.
 */
public class FitsConverter extends SwingWorker<Object[], Void> {

	private Object kernel;
	private final double bzero;
	private final double bscale;
	private final int naxis;
	private final int bitpix;

	/**
	 * @param rawLoad set by the raw (calibration) loader; the conversion is the same for both loaders
	 */
	public FitsConverter(Object kernel, double bzero, double bscale, int naxis, int bitpix, boolean rawLoad) {
		this.kernel = kernel;
		this.bzero = bzero;
		this.bscale = bscale;
		this.naxis = naxis;
		this.bitpix = bitpix;
	}

	@Override
	protected Object[] doInBackground() {
		// A cube is already an array of planes; a 2-D kernel is wrapped as one plane so the loop
		// treats both alike.
		final Object[] planes = (naxis >= 3) ? (Object[]) kernel : new Object[] { kernel };
		kernel = null;
		// Three or more planes give an RGB image from the first three; one or two planes give a
		// grey image from the first only.
		final int bands = planes.length >= 3 ? 3 : 1;
		final Object[] firstPlane = (Object[]) planes[0];
		final int height = firstPlane.length;
		// A plane with no rows gives width 0 without reading firstPlane[0].
		final int width = height == 0 ? 0 : Array.getLength(firstPlane[0]);
		final int dataType;
		double whiteLevel;
		switch (bitpix) {
		case 8:
			dataType = DataBuffer.TYPE_BYTE;
			whiteLevel = 255.0;
			break;
		case 16:
			dataType = DataBuffer.TYPE_USHORT;
			whiteLevel = 65535.0;
			break;
		case 32:
			dataType = DataBuffer.TYPE_INT;
			whiteLevel = 4294967295.0;
			break;
		case -32:
			dataType = DataBuffer.TYPE_FLOAT;
			// Float and double images start at 1.0 and rise to the largest sample seen, so their
			// white level is never below 1.
			whiteLevel = 1.0;
			break;
		// -64, 64 and any other BITPIX all give a double image.
		default:
			dataType = DataBuffer.TYPE_DOUBLE;
			whiteLevel = 1.0;
		}
		final int[] bandOffsets = bands == 3 ? new int[] { 0, 1, 2 } : new int[] { 0 };
		final WritableRaster raster = Raster.createWritableRaster(
				new PixelInterleavedSampleModel(dataType, width, height, bands, bands * width, bandOffsets), null);
		// One buffer serves every band of every row.
		final double[] row = new double[width];
		for (int y = 0; y < height; y++) {
			if (isCancelled()) {
				return null;
			}
			for (int b = 0; b < bands; b++) {
				final Object samples = ((Object[]) planes[b])[y];
				for (int x = 0; x < width; x++) {
					row[x] = physical(samples, x);
				}
				if (dataType == DataBuffer.TYPE_FLOAT || dataType == DataBuffer.TYPE_DOUBLE) {
					for (int x = 0; x < width; x++) {
						if (row[x] > whiteLevel) {
							whiteLevel = row[x];
						}
					}
				} else {
					// For integer types the white level never changes and doubles as the clip
					// ceiling: 70000 becomes 65535 for BITPIX 16, -3.4 becomes 0.
					final double max = whiteLevel;
					for (int x = 0; x < width; x++) {
						row[x] = Math.max(0.0, Math.min(max, Math.rint(row[x])));
						// (int) (long) keeps the low 32 bits, so 4294967295 is stored as the int
						// -1, the same unsigned bit pattern.
						if (dataType == DataBuffer.TYPE_INT) {
							row[x] = (int) (long) row[x];
						}
					}
				}
				raster.setSamples(0, y, width, 1, b, row);
			}
			// After the last row this is exactly 100; with height 0 the loop never runs.
			setProgress((int) (100.0 * (y + 1) / height));
		}
		// The image wraps this raster without copying.
		final BufferedImage image = ImageFactory.rgbImageFromRaster(raster);
		return new Object[] { image, whiteLevel };
	}

	/** BSCALE * stored value + BZERO; bytes are unsigned in FITS */
	private double physical(Object samples, int x) {
		final double stored;
		if (samples instanceof byte[]) {
			// & 0xFF reads byte 0xFF as 255 rather than -1.
			stored = ((byte[]) samples)[x] & 0xFF;
		} else if (samples instanceof short[]) {
			stored = ((short[]) samples)[x];
		} else if (samples instanceof int[]) {
			stored = ((int[]) samples)[x];
		} else if (samples instanceof long[]) {
			// Longs beyond 2^53 lose precision in the double.
			stored = ((long[]) samples)[x];
		} else if (samples instanceof float[]) {
			stored = ((float[]) samples)[x];
		} else {
			stored = ((double[]) samples)[x];
		}
		return bscale * stored + bzero;
	}
}
