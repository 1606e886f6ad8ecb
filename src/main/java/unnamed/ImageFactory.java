package unnamed;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Builds BufferedImages around rasters of any data type (byte, ushort, int, float, double) with a
 * component colour model: grey for one band, RGB for three (and RGB with alpha for four).
 */
public class ImageFactory {

	/** wraps the raster, without copying, in an sRGB image (grey for a single band) */
	public static BufferedImage rgbImageFromRaster(WritableRaster raster) {
		// One band gives grey and any other count sRGB; a fourth band becomes alpha in
		// imageFromRaster.
		final ColorSpace colorSpace = ColorSpace.getInstance(
				raster.getNumBands() == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
		return imageFromRaster(raster, colorSpace);
	}

	/** wraps the single-band raster, without copying, in a grey image */
	public static BufferedImage grayImageFromRaster(WritableRaster raster) {
		return imageFromRaster(raster, ColorSpace.getInstance(ColorSpace.CS_GRAY));
	}

	/**
	 * wraps the raster in an image of the named colour space: "Adobe RGB" uses the Adobe RGB (1998)
	 * profile of the resources, anything else sRGB
	 */
	public static BufferedImage createIccImage(WritableRaster raster, String colorSpaceName) throws IOException {
		ColorSpace colorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
		if (colorSpaceName != null && colorSpaceName.startsWith("Adobe RGB")) {
			// try-with-resources closes the stream even when reading the profile throws.
			try (InputStream in = ImageFactory.class.getResourceAsStream("/ICCProfiles/AdobeRGB1998.icc")) {
				// getResourceAsStream returns null for a missing resource instead of throwing.
				if (in == null) {
					throw new IOException("ICC profile not found: " + colorSpaceName);
				}
				colorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(in));
			}
		}
		return imageFromRaster(raster, colorSpace);
	}

	/** a new grey image of the given data type (DataBuffer.TYPE_...) */
	public static BufferedImage createGrayImage(int width, int height, int dataType) {
		return createImage(width, height, dataType, ColorSpace.getInstance(ColorSpace.CS_GRAY));
	}

	/** a new three-band RGB image of the given data type (DataBuffer.TYPE_...) */
	public static BufferedImage createRgbImage(int width, int height, int dataType) {
		return createImage(width, height, dataType, ColorSpace.getInstance(ColorSpace.CS_sRGB));
	}

	private static BufferedImage createImage(int width, int height, int dataType, ColorSpace colorSpace) {
		// No alpha and not premultiplied, hence opaque.
		final ComponentColorModel colorModel = new ComponentColorModel(colorSpace, false, false, Transparency.OPAQUE,
				dataType);
		return new BufferedImage(colorModel, colorModel.createCompatibleWritableRaster(width, height), false,
				new Hashtable<>());
	}

	private static BufferedImage imageFromRaster(WritableRaster raster, ColorSpace colorSpace) {
		// Alpha is added when the raster has more bands than the colour space has components: 4
		// with sRGB, 2 with grey.
		final boolean alpha = raster.getNumBands() > colorSpace.getNumComponents();
		final ComponentColorModel colorModel = new ComponentColorModel(colorSpace, alpha, false,
				alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, raster.getDataBuffer().getDataType());
		// The raster itself goes into the image, so writes to either one show in the other.
		return new BufferedImage(colorModel, raster, false, new Hashtable<>());
	}
}
