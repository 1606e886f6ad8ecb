/*
 * Converts a colour image into the colour space named by a string and returns a new image.
 * Grayscale images and the "noColorImage" choice come back unchanged. The ICC profile is read from
 * a classpath resource, and an IOException falls back to Java's built-in sRGB. The result keeps
 * the source raster's size, band count and data type, and copies its alpha settings into a model
 * for the target space.
 */
package unnamed;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ComponentColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ColorSpaceConverter {
	private static final double maxUnsignedShort = PowerUtil.power(2d, 16d) - 1d;
	
	
	public static BufferedImage convertColorSpace(BufferedImage saveImage, String saveColorSpace) {
		// convert image to requested color space if color image
		if (saveColorSpace.equals("noColorImage")) {
			return saveImage;
		}
		// A one-band raster has no colour bands to convert.
		if (saveImage.getRaster().getNumBands() == 1) {
			// image is grayscale
			return saveImage;
		}

		ColorSpace saveICC = null;
		if (saveColorSpace.equals("sRGB v2.1")) {
			try {
				// The context class loader resolves the path against the classpath. The profile is
				// fully read into the ICC_Profile before the stream is closed.
				InputStream srgbInput = Thread.currentThread().getContextClassLoader().getResourceAsStream("ICCProfiles/sRGB_IEC61966-2-1_black_scaled.icc");
				saveICC = new ICC_ColorSpace(ICC_Profile.getInstance(srgbInput));
				srgbInput.close();
				srgbInput = null;
			} catch (IOException ioex) {
				saveICC = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}

		} else if (saveColorSpace.equals("sRGB v4.0")) {
			try {
				InputStream srgbInput = Thread.currentThread().getContextClassLoader().getResourceAsStream("ICCProfiles/sRGB_v4_ICC_preference.icc");
				saveICC = new ICC_ColorSpace(ICC_Profile.getInstance(srgbInput));
				srgbInput.close();
				srgbInput = null;
			} catch (IOException ioex) {
				saveICC = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}

		} else if (saveColorSpace.equals("Adobe RGB 1998")) {
			try {
				InputStream srgbInput = Thread.currentThread().getContextClassLoader().getResourceAsStream("ICCProfiles/AdobeRGB1998.icc");
				saveICC = new ICC_ColorSpace(ICC_Profile.getInstance(srgbInput));
				srgbInput.close();
				srgbInput = null;
			} catch (IOException ioex) {
				saveICC = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}

		} else if (saveColorSpace.equals("sRGB v2.1 java")) {
			// This choice loads no file and uses the platform's built-in sRGB space directly.
			saveICC = ColorSpace.getInstance(ColorSpace.CS_sRGB);
		}
		

		ColorConvertOp colorConvert = new ColorConvertOp(saveImage.getColorModel().getColorSpace(), saveICC, null);
		// The new raster is empty but matches the source in size, band count and data type, so the
		// samples keep their depth.
		WritableRaster distRaster = saveImage.getRaster().createCompatibleWritableRaster();

		BufferedImage distImage;

		// wrap converted raster into a new image with a color model of the target color space
		boolean isAlphaPremultiplied = saveImage.getColorModel().isAlphaPremultiplied();
		boolean hasAlpha = saveImage.getColorModel().hasAlpha();
		int transparency = saveImage.getColorModel().getTransparency();
		// getDataType gives a DataBuffer TYPE_ constant, which this ComponentColorModel
		// constructor takes as its transfer type.
		int bitsPerSample = distRaster.getDataBuffer().getDataType();
		ComponentColorModel newColorModel = new ComponentColorModel(saveICC, hasAlpha, isAlphaPremultiplied, transparency, bitsPerSample);
		distImage = new BufferedImage(newColorModel, distRaster, false, new Properties());
		// write converted data to distRaster; the image form converts the colour bands and keeps
		// an alpha band as it is
		colorConvert.filter(saveImage, distImage);

		colorConvert = null;

		newColorModel = null;

		distRaster = null;
		colorConvert = null;
		
		return distImage;
	}
	
}
