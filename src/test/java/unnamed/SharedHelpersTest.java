package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The rules of the shared helpers that the calibration, star analysis and loading jobs rely on. */
class SharedHelpersTest {

	/** Star analysis: the sky around a star is measured on the ring between two boxes. */
	@Test
	void backgroundRingIgnoresTheStarAndAHotPixel() {
		int width = 9;
		double[] luminosity = new double[width * width];
		for (int i = 0; i < luminosity.length; i++) {
			// The background is 100, 101 or 102 by position, so its median is near 101 and its
			// spread is small.
			luminosity[i] = 100 + i % 3;
		}
		for (int y = 3; y <= 5; y++) {
			for (int x = 3; x <= 5; x++) {
				luminosity[x + y * width] = 5000;
			}
		}
		// This hot pixel lies in the ring. The median must not follow it.
		luminosity[0] = 60000;
		// The ring is the 9 x 9 outer box minus the 3 x 3 star box: 81 - 9 = 72 samples.
		double[] ring = RegionCopier.copyRegion(0, 8, 3, 5, 0, 8, 3, 5, width, luminosity);
		assertEquals(72, ring.length);
		double background = Statistics.median(ring, false);
		assertEquals(101, background, 1.0);
		assertTrue(Statistics.scaledMedianAbsoluteDeviation(ring, background, false) < 2);
	}

	/** The star report and FITS header columns: values fit the width of their column. */
	@Test
	void scientificFormatFitsTheColumnWidth() {
		// "  peak-lum" is 10 characters, exactly the width of "1.2345E+03". With width 9, the sign
		// leaves room for only three significant digits.
		assertEquals("1.2345E+03", ScientificFormatter.formatScientific(1234.5, "  peak-lum".length()));
		assertEquals("-1.23E-04", ScientificFormatter.formatScientific(-0.00012345, 9));
	}

	@Test
	void frameCopyIsIndependentAndCroppedByTheRegionInSlot15() {
		Object[] frame = rgbFrame(DataBuffer.TYPE_USHORT);
		// Width is 6 - 1 - 2 = 3 and height is 4 - 1 - 0 = 3. The copy's pixel (0, 0) is source
		// (1, 1), which is 10 * 1 + 1 = 11.
		frame[15] = new int[] { 1, 2, 1, 0 }; // left, right, top, bottom
		BufferedImage copy = (BufferedImage) ImageFrames.copyAndCrop(frame, true)[1];
		assertEquals(3, copy.getWidth());
		assertEquals(3, copy.getHeight());
		assertEquals(11, copy.getRaster().getSample(0, 0, 0));
		copy.getRaster().setSample(0, 0, 0, 7);
		// The source still holds 11 after the copy was written, so the two do not share pixels.
		assertEquals(11, ((BufferedImage) frame[1]).getRaster().getSample(1, 1, 0));
		// batch crop: max corners excluded, nothing left gives null
		assertEquals(2, ImageTransforms.crop((BufferedImage) frame[1], 1, 0, 3, 4).getWidth());
		assertNull(ImageTransforms.crop((BufferedImage) frame[1], 3, 0, 3, 4));
	}

	/** Narrowband loading: hBeta keeps the blue channel, OIII the mean of green and blue. */
	@Test
	void narrowbandLoadingKeepsOneChannel() {
		Object[] frame = rgbFrame(DataBuffer.TYPE_USHORT);
		frame[15] = new int[4];
		BufferedImage blue = (BufferedImage) ImageFrames.copyScaleAndCrop(frame, 2)[1];
		assertEquals(1, blue.getRaster().getNumBands());
		// Blue is band 2, so at (5, 3) the value is 200 + 30 + 5 = 235.
		assertEquals(235, blue.getRaster().getSample(5, 3, 0));
		BufferedImage oiii = (BufferedImage) ImageFrames.copyResizedAndCrop(frame, 1, 2)[1];
		// This is the mean of green 100 + 35 = 135 and blue 235: (135 + 235) / 2 = 185.
		assertEquals(185, oiii.getRaster().getSample(5, 3, 0));
	}

	/** The star map is a float copy of the frame, scaled so the 16-bit maximum becomes 1. */
	@Test
	void starMapCopyIsFloatScaledToOne() {
		Object[] frame = rgbFrame(DataBuffer.TYPE_USHORT);
		((BufferedImage) frame[1]).getRaster().setSample(0, 0, 0, 65535);
		BufferedImage map = (BufferedImage) ImageFrames.copyScaledAndCrop(frame, DataBuffer.TYPE_FLOAT, false)[1];
		assertEquals(DataBuffer.TYPE_FLOAT, map.getRaster().getDataBuffer().getDataType());
		assertEquals(1.0f, map.getRaster().getSampleFloat(0, 0, 0), 1e-6);
	}

	/** Calibration converts a double frame already normalised to 1 into float data. */
	@Test
	void doubleFrameIsConvertedToFloat() throws Exception {
		Object[] frame = rgbFrame(DataBuffer.TYPE_DOUBLE);
		WritableRaster raster = ((BufferedImage) frame[1]).getRaster();
		raster.setSample(0, 0, 0, 1.0);
		raster.setSample(1, 0, 0, 0.25);
		ImageConversionWorker converter = new ImageConversionWorker(frame, DataBuffer.TYPE_FLOAT, 1.0, true);
		converter.execute();
		BufferedImage converted = (BufferedImage) ((Object[]) converter.get())[1];
		assertEquals(DataBuffer.TYPE_FLOAT, converted.getRaster().getDataBuffer().getDataType());
		assertEquals(0.25f, converted.getRaster().getSampleFloat(1, 0, 0), 1e-6);
	}

	/** A 6 by 4 RGB frame whose sample (x, y, band) is 100 * band + 10 * y + x. */
	static Object[] rgbFrame(int dataType) {
		ComponentColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
				ComponentColorModel.OPAQUE, dataType);
		WritableRaster raster = model.createCompatibleWritableRaster(6, 4);
		for (int b = 0; b < 3; b++) {
			for (int y = 0; y < 4; y++) {
				for (int x = 0; x < 6; x++) {
					// Double frames stay zero, and each test sets the samples it checks.
					raster.setSample(x, y, b, dataType == DataBuffer.TYPE_DOUBLE ? 0.0 : 100 * b + 10 * y + x);
				}
			}
		}
		// Only slot 1, the image, is filled. Tests set slot 15, the crop region, where they need
		// it.
		Object[] frame = new Object[42];
		frame[1] = new BufferedImage(model, raster, false, new Properties());
		return frame;
	}
}
