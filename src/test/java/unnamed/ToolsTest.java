package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Jobs 14 to 18, tools: colour and tone, crop, rotate and resize, batch modify, channels. */
class ToolsTest {

	/** Answers the error and notice dialogs, so a failing worker fails the test instead of waiting. */
	private static final DialogDriver dialogs = new DialogDriver();

	@AfterAll
	static void stopDialogs() {
		dialogs.interrupt();
	}

	/** An image of the given data type and bands whose band b at (x, y) holds value(x, y, b). */
	private static BufferedImage image(int dataType, int bands, int width, int height, Sample value) {
		ColorSpace space = ColorSpace.getInstance(bands == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
		ComponentColorModel model = new ComponentColorModel(space, false, false, Transparency.OPAQUE, dataType);
		BufferedImage image = new BufferedImage(model, model.createCompatibleWritableRaster(width, height), false,
				new Hashtable<>());
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				for (int b = 0; b < bands; b++)
					image.getRaster().setSample(x, y, b, value.at(x, y, b));
		return image;
	}

	interface Sample {
		double at(int x, int y, int b);
	}

	/** A frame record as the loaders build it: the image in slot 1, its file in 16, its maximum in 23. */
	private static Object[] frame(BufferedImage image, double max) {
		Object[] frame = new Object[47];
		frame[1] = image;
		frame[6] = new double[] { 0 };
		frame[16] = new File("tool-test.fits");
		frame[23] = max;
		return frame;
	}

	/** The DDP stretch of a float colour image as the preview filter runs it, ddp with or without colours. */
	private static ImageFilterWorker ddp(BufferedImage image, boolean enhanceColors) throws Exception {
		ImageFilterWorker worker = new ImageFilterWorker(new Object[] { null, image }, true, 0.1, 0.9, 1.0, 2.0, 0.2,
				0.05, 0.0, 0.0, enhanceColors, 0.5, 0.1, 0.0, 0.0);
		worker.execute();
		worker.get();
		return worker;
	}

	/**
	 * DDP maps a sample v to r = sqrt((v - black) / (white - black)), then to
	 * r / (r + bias) * (1 - offset) * (1 + bias) + offset: 0.14 becomes 0.6518. Enhancing the colours
	 * raises the chroma of each pixel by saturation times the mean curve value of its channels.
	 */
	@Test
	void ddpStretchAndSaturationMovePixelsByTheComputedAmounts() throws Exception {
		ColorSpaceMatrices.initMatrices(); // as the tools tab does at the start
		Sample rgb = (x, y, b) -> b == 0 ? 0.14 : 0.13 - 0.01 * b;
		BufferedImage plain = image(DataBuffer.TYPE_FLOAT, 3, 4, 4, rgb);
		BufferedImage colors = image(DataBuffer.TYPE_FLOAT, 3, 4, 4, rgb);
		ImageFilterWorker worker = ddp(plain, false);
		ddp(colors, true);

		double curve = 0;
		double[] stretched = new double[3];
		for (int b = 0; b < 3; b++) {
			double r = Math.sqrt((rgb.at(0, 0, b) - 0.1) / 0.8);
			double ratio = r / (r + 0.2);
			stretched[b] = ratio * 0.95 * 1.2 + 0.05;
			curve += worker.computeCurve(ratio) / 3;
			assertEquals(stretched[b], plain.getRaster().getSampleDouble(2, 1, b), 1e-6);
		}
		assertEquals(0.6518, stretched[0], 1e-4);
		double[] out = new double[3];
		colors.getRaster().getPixel(2, 1, out);
		assertEquals(ColorSpaceMatrices.rgbToHcy(stretched)[1] + 0.5 * curve, ColorSpaceMatrices.rgbToHcy(out)[1], 1e-4);
	}

	/** The crop keeps the rectangle from (2, 1) to (6, 4), max excluded, with its pixels. */
	@Test
	void cropKeepsTheChosenRectangle() {
		BufferedImage image = image(DataBuffer.TYPE_USHORT, 1, 10, 8, (x, y, b) -> x + 10 * y);
		BufferedImage cropped = ImageTransforms.crop(image, 2, 1, 6, 4);
		assertEquals(4, cropped.getWidth());
		assertEquals(3, cropped.getHeight());
		assertEquals(12, cropped.getRaster().getSample(0, 0, 0));
		assertEquals(35, cropped.getRaster().getSample(3, 2, 0));
	}

	/**
	 * Rotating a 4 x 2 frame by 90 degrees clockwise and resizing it 2x gives 4 x 8: the source's top
	 * row runs down column 2, its bottom row down column 0, with interpolated values between.
	 */
	@Test
	void rotationByNinetyAndResizeByTwo() throws Exception {
		BufferedImage image = image(DataBuffer.TYPE_FLOAT, 1, 4, 2, (x, y, b) -> 1 + x + 10 * y);
		RotatedImageLoader loader = new RotatedImageLoader(null, null, frame(image, 14), false, 90, "clockwise", 2.0f,
				"bilinear", false, false);
		loader.execute();
		BufferedImage turned = (BufferedImage) loader.get()[1];
		assertEquals(4, turned.getWidth());
		assertEquals(8, turned.getHeight());
		assertEquals(2, turned.getRaster().getSampleDouble(2, 2, 0), 1e-3);
		assertEquals(4, turned.getRaster().getSampleDouble(2, 6, 0), 1e-3);
		assertEquals(12, turned.getRaster().getSampleDouble(0, 2, 0), 1e-3);
		assertEquals(8, turned.getRaster().getSampleDouble(1, 4, 0), 1e-3);
	}

	/** Batch modify: adding 100 and multiplying by 1.5 change each 16-bit sample by those amounts. */
	@Test
	void addAndMultiplyDataChangeValuesByTheAmounts() throws Exception {
		BufferedImage image = image(DataBuffer.TYPE_USHORT, 1, 3, 3, (x, y, b) -> 1000 * (x + 1));
		Object[] frame = frame(image, 3000);
		DataAdderWorker adder = new DataAdderWorker(frame, 100);
		adder.execute();
		DataMultiplierWorker multiplier = new DataMultiplierWorker((Object[]) adder.get(), 1.5);
		multiplier.execute();
		BufferedImage result = (BufferedImage) ((Object[]) multiplier.get())[1];
		assertEquals(1650, result.getRaster().getSample(0, 2, 0));
		assertEquals(4650, result.getRaster().getSample(2, 0, 0));
	}

	/**
	 * Channels: the removal dialog drops the chosen channel from the list, and three mono frames
	 * with red, green and blue weights of 100 % combine into one RGB image.
	 */
	@Test
	void removeAChannelAndCombineThreeMonoFramesIntoRgb() throws Exception {
		ArrayList<Object[]> channels = new ArrayList<>();
		for (int c = 0; c < 3; c++) {
			final int level = 100 * (c + 1);
			Object[] mono = frame(image(DataBuffer.TYPE_USHORT, 1, 4, 4, (x, y, b) -> level + x), 65535.0);
			channels.add(new Object[] { null, "channel " + c, mono, null });
		}

		ArrayList<Object[]> removable = new ArrayList<>(channels);
		ChannelRemovePanel removal = new ChannelRemovePanel();
		removal.buildDialog(removable);
		// its worker opens the window; ok is pressed once it shows, as a user presses it
		while (removal.frame == null || !removal.frame.isShowing())
			Thread.sleep(20);
		SwingUtilities.invokeAndWait(() -> removal.actionPerformed(new ActionEvent(this, 0, "ok")));
		assertEquals(Arrays.asList("channel 1", "channel 2"), Arrays.asList(removable.get(0)[1], removable.get(1)[1]));

		RatioPanel settings = new RatioPanel();
		settings.redPercentValue0 = 100;
		settings.greenPercentValue1 = 100;
		settings.bluePercentValue2 = 100;
		settings.scaleValue0 = settings.scaleValue1 = settings.scaleValue2 = 1000;
		ImageColorConverter converter = new ImageColorConverter(settings, channels, false);
		converter.execute();
		converter.get();
		BufferedImage rgb = (BufferedImage) PreviewStretchWorker.frameData[1];
		assertEquals(3, rgb.getRaster().getNumBands());
		assertEquals(102, rgb.getRaster().getSample(2, 1, 0));
		assertEquals(202, rgb.getRaster().getSample(2, 1, 1));
		assertEquals(302, rgb.getRaster().getSample(2, 1, 2));
	}
}
