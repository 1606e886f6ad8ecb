package unnamed;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Properties;

/**
 * Builds new images from the image in slot 1 of a frame: copies, crops, rotations, single bands
 * and type changes. The source image is never changed.
 */
public class ImageTransforms {

	/**
	 * An independent copy of image with the same size, type and samples. The flag is the crop
	 * flag of the caller, which crops the copy itself.
	 */
	public static BufferedImage createLike(BufferedImage image, boolean crop) {
		// copyData into a fresh compatible raster gives samples that do not share storage with
		// image.
		WritableRaster raster = image.copyData(image.getRaster().createCompatibleWritableRaster());
		// The properties of the source image are not carried over.
		return new BufferedImage(image.getColorModel(), raster, image.isAlphaPremultiplied(), new Properties());
	}

	/**
	 * An empty image of the same type and bands as image, width by height pixels.
	 */
	public static BufferedImage createSized(BufferedImage image, int width, int height) {
		// The new raster is filled with zeros.
		WritableRaster raster = image.getRaster().createCompatibleWritableRaster(width, height);
		return new BufferedImage(image.getColorModel(), raster, image.isAlphaPremultiplied(), new Properties());
	}

	/**
	 * A copy of the region minX to maxX and minY to maxY (max excluded), e.g. 10, 0, 90, 50 on a
	 * 100 by 50 image gives 80 by 50. The region is kept inside the image; null when it leaves no
	 * positive size.
	 */
	public static BufferedImage crop(BufferedImage image, int minX, int minY, int maxX, int maxY) {
		// The region is clipped first: -5, 0, 120, 50 on a 100 by 50 image becomes 0, 0, 100, 50.
		minX = Math.max(minX, 0);
		minY = Math.max(minY, 0);
		maxX = Math.min(maxX, image.getWidth());
		maxY = Math.min(maxY, image.getHeight());
		if ((maxX - minX <= 0) || (maxY - minY <= 0)) {
			return null;
		}
		// getSubimage shares its data with image. Copying it keeps later changes to the result
		// from reaching the source.
		return createLike(image.getSubimage(minX, minY, maxX - minX, maxY - minY), false);
	}

	/**
	 * A copy turned by 180 degrees: pixel (x, y) goes to (width-1-x, height-1-y).
	 */
	public static BufferedImage rotate180(BufferedImage image, boolean copy) {
		// Each pixel is moved whole through getDataElements, so all bands travel together in the
		// raster's own type.
		Raster source = image.getRaster();
		WritableRaster target = source.createCompatibleWritableRaster();
		int width = source.getWidth();
		int height = source.getHeight();
		// Reused between calls so that getDataElements need not allocate an array for each pixel.
		Object pixel = null;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixel = source.getDataElements(x, y, pixel);
				target.setDataElements(width - 1 - x, height - 1 - y, pixel);
			}
		}
		return new BufferedImage(image.getColorModel(), target, image.isAlphaPremultiplied(), new Properties());
	}

	/**
	 * A one-band image of the same data type holding band of image, e.g. 0 for the red channel.
	 */
	public static BufferedImage extractBand(BufferedImage image, int band) {
		Raster source = image.getRaster();
		int width = source.getWidth();
		WritableRaster target = createRaster(source.getDataBuffer().getDataType(), width, source.getHeight(), 1);
		// One row buffer serves all rows; the samples pass through double on the way.
		double[] row = new double[width];
		for (int y = 0; y < source.getHeight(); y++) {
			target.setSamples(0, y, width, 1, 0, source.getSamples(0, y, width, 1, band, row));
		}
		return fromRaster(target);
	}

	/**
	 * A one-band image of the same data type holding the mean of bands firstBand and secondBand,
	 * kept within 0 and maxValue.
	 */
	public static BufferedImage averageBands(BufferedImage image, int firstBand, int secondBand, double maxValue) {
		return combineBands(image, new int[] { firstBand, secondBand }, maxValue);
	}

	/**
	 * A one-band image of the same data type holding the mean of all bands, kept within 0 and
	 * maxValue.
	 */
	public static BufferedImage toGrayscale(BufferedImage image, double maxValue) {
		int[] bands = new int[image.getRaster().getNumBands()];
		for (int b = 0; b < bands.length; b++) {
			bands[b] = b;
		}
		return combineBands(image, bands, maxValue);
	}

	/**
	 * An image of the same size, bands and colour space with samples of dataType (a DataBuffer
	 * type), rescaled from the range of the old type to that of the new one: 65535 in a 16-bit
	 * image becomes 1.0 in a float image, since float and double data run from 0 to 1.
	 */
	public static BufferedImage createTypedLike(BufferedImage image, int dataType, boolean crop) {
		Raster source = image.getRaster();
		int width = source.getWidth();
		int bands = source.getNumBands();
		WritableRaster target = createRaster(dataType, width, source.getHeight(), bands);
		// Example: TYPE_BYTE to TYPE_USHORT gives 65535 / 255 = 257, so 255 becomes 65535.
		// TYPE_USHORT to TYPE_FLOAT gives 1 / 65535.
		double factor = typeRange(dataType) / typeRange(source.getDataBuffer().getDataType());
		double[] row = new double[width * bands];
		for (int y = 0; y < source.getHeight(); y++) {
			// getPixels fills all bands of each pixel in turn, hence width * bands values per row.
			source.getPixels(0, y, width, 1, row);
			for (int i = 0; i < row.length; i++) {
				row[i] *= factor;
			}
			target.setPixels(0, y, width, 1, row);
		}
		ColorModel model = image.getColorModel();
		ComponentColorModel newModel = new ComponentColorModel(model.getColorSpace(), model.hasAlpha(),
				model.isAlphaPremultiplied(), model.getTransparency(), dataType);
		return new BufferedImage(newModel, target, false, new Properties());
	}

	/**
	 * Wraps a raster in an image: one band is grey, three bands RGB, four bands RGB with alpha.
	 */
	public static BufferedImage fromRaster(WritableRaster raster) {
		int bands = raster.getNumBands();
		// Every band count other than 1 gets the sRGB colour space.
		ColorSpace space = ColorSpace.getInstance(bands == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
		boolean alpha = bands == 4;
		ComponentColorModel model = new ComponentColorModel(space, alpha, false,
				alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, raster.getDataBuffer().getDataType());
		return new BufferedImage(model, raster, false, new Properties());
	}

	private static BufferedImage combineBands(BufferedImage image, int[] bands, double maxValue) {
		Raster source = image.getRaster();
		int width = source.getWidth();
		WritableRaster target = createRaster(source.getDataBuffer().getDataType(), width, source.getHeight(), 1);
		double[] sum = new double[width];
		double[] row = new double[width];
		for (int y = 0; y < source.getHeight(); y++) {
			// Cleared for each row, since the buffer is reused.
			java.util.Arrays.fill(sum, 0.0);
			for (int b : bands) {
				source.getSamples(0, y, width, 1, b, row);
				for (int x = 0; x < width; x++) {
					sum[x] += row[x];
				}
			}
			for (int x = 0; x < width; x++) {
				// Example: bands of 200 and 100 with maxValue 120 give a mean of 150, which is
				// kept as 120. Integer rasters drop a fraction such as .5 when the row is stored.
				sum[x] = Math.min(Math.max(sum[x] / bands.length, 0.0), maxValue);
			}
			target.setSamples(0, y, width, 1, 0, sum);
		}
		return fromRaster(target);
	}

	/**
	 * Pixel interleaved, as the converters build their rasters.
	 */
	private static WritableRaster createRaster(int dataType, int width, int height, int bands) {
		// Offsets 0, 1, 2 and so on put the bands of a pixel next to each other; a row is width *
		// bands elements.
		int[] offsets = new int[bands];
		for (int b = 0; b < bands; b++) {
			offsets[b] = b;
		}
		return Raster.createWritableRaster(
				new PixelInterleavedSampleModel(dataType, width, height, bands, width * bands, offsets), null);
	}

	/**
	 * Largest sample of a data type as the frames use it; float and double data are normalised to 1.
	 */
	private static double typeRange(int dataType) {
		// TYPE_SHORT uses the same range as TYPE_USHORT. Any other type, such as float or double,
		// counts as 1.
		switch (dataType) {
		case DataBuffer.TYPE_BYTE:
			return PowerUtil.power(2.0, 8.0) - 1.0;
		case DataBuffer.TYPE_USHORT:
		case DataBuffer.TYPE_SHORT:
			return PowerUtil.power(2.0, 16.0) - 1.0;
		case DataBuffer.TYPE_INT:
			return PowerUtil.power(2.0, 32.0) - 1.0;
		default:
			return 1.0;
		}
	}
}
