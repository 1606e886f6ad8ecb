package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.SwingWorker;

import org.junit.jupiter.api.Test;

import talbeVik.TalbeVik;

/** Jobs 10 to 13: light pollution, background calibration, star colour and vignetting tools. */
class BackgroundToolsTest {

	interface Sample {
		double at(int x, int y, int b);
	}

	/** A float frame record whose band b at (x, y) holds value(x, y, b), with its maximum in 23. */
	private static Object[] frame(int bands, int width, int height, Sample value) {
		ColorSpace space = ColorSpace.getInstance(bands == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
		ComponentColorModel model = new ComponentColorModel(space, false, false, Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
		BufferedImage image = new BufferedImage(model, model.createCompatibleWritableRaster(width, height), false,
				new Hashtable<>());
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				for (int b = 0; b < bands; b++)
					image.getRaster().setSample(x, y, b, value.at(x, y, b));
		Object[] frame = new Object[47];
		frame[1] = image;
		frame[23] = 65535.0;
		return frame;
	}

	/** A grid of 4 x 3 area select boxes of 9 x 9 pixels, {minX, maxX, minY, maxY}, over 96 x 64. */
	private static int[][] boxes() {
		int[][] boxes = new int[12][];
		for (int i = 0; i < 12; i++) {
			int x = 4 + (i % 4) * 27;
			int y = 4 + (i / 4) * 23;
			boxes[i] = new int[] { x, x + 8, y, y + 8 };
		}
		return boxes;
	}

	private static Object run(SwingWorker<?, ?> worker) throws Exception {
		worker.execute();
		return worker.get();
	}

	/** The model of the boxes' levels as the light pollution and vignetting tasks make it. */
	private static Object[] model(Object[] frame, boolean vignette, int modelParam) throws Exception {
		LocationScaleEstimateWorker levels = new LocationScaleEstimateWorker(frame, null, TalbeVik.locationMethodNames[1],
				TalbeVik.scaleMethodNames[1], true, -1, -1, -1, true, 0, boxes(), false);
		run(levels);
		int[][] centers = (int[][]) levels.getResults()[0];
		double[][] values = (double[][]) levels.getResults()[1];
		double[][][] samples = new double[values.length][centers.length][];
		for (int b = 0; b < values.length; b++)
			for (int i = 0; i < centers.length; i++)
				samples[b][i] = new double[] { centers[i][0], centers[i][1], values[b][i] };
		BufferedImage image = ImageTransforms.createLike((BufferedImage) frame[1], false);
		return (Object[]) run(new BackgroundModelTask(image, samples, vignette, !vignette, modelParam));
	}

	/** A linear light pollution gradient is subtracted: the frame is left flat at the model's mean level. */
	@Test
	void linearGradientIsRemoved() throws Exception {
		Object[] frame = frame(1, 96, 64, (x, y, b) -> 1000 + 3 * x + 2 * y);
		Object[] model = model(frame, false, 1);
		run(new LightPollutionCalibrator(model, frame));
		double level = ((double[]) model[5])[0];
		Raster result = ((BufferedImage) frame[1]).getRaster();
		assertEquals(1000 + 3 * 47.5 + 2 * 31.5, level, 0.01);
		for (int[] p : new int[][] { { 0, 0 }, { 95, 0 }, { 0, 63 }, { 95, 63 }, { 40, 20 } })
			assertEquals(level, result.getSampleDouble(p[0], p[1], 0), 0.01);
	}

	/** A red background is neutralized: the levels in the boxes decide the scale of each channel. */
	@Test
	void colourCastOfTheBackgroundIsNeutralized() throws Exception {
		Object[] frame = frame(3, 96, 64, (x, y, b) -> (3 - b) * (100 + (x * 7 + y * 3) % 5));
		LocationScaleEstimateWorker levels = new LocationScaleEstimateWorker(frame, null, TalbeVik.modelNames[1],
				TalbeVik.modelLabels[1], false, -1, -1, -1, true, 0, boxes(), false);
		double[] background = ((double[][]) run(levels))[0];
		Object[] calibrated = (Object[]) run(new BlockCalibrationWorker(frame, background));
		Raster result = ((BufferedImage) calibrated[1]).getRaster();
		for (int b = 0; b < 3; b++)
			assertEquals(result.getSampleDouble(10, 10, 0), result.getSampleDouble(10, 10, b), 1e-3);
	}

	/**
	 * Stars of nearly one colour under an orange cast (+20 % red, -20 % blue) calibrate to neutral
	 * with the Balance RGB model: a star pixel of their colour turns grey within 1 %.
	 */
	@Test
	void starColoursCalibrateTowardWhite() throws Exception {
		ColorSpaceMatrices.initMatrices();
		ArrayList<double[]> stars = new ArrayList<>();
		for (int i = 0; i <= 20; i++)
			stars.add(new double[] { 120.0 * (i + 1) * (1 + 0.001 * i), 100.0 * (i + 1), 80.0 * (i + 1) * (1 - 0.001 * i) });
		Object[] result = (Object[]) run(new StarColorCalibrationWorker2(stars, 0, 0, 1, 0, 2, 0, 0,
				StarColorCalibrationWorker2.BALANCE_RGB_MODEL, 2.0));
		double[] median = { 600 * 1.01, 500, 400 * 0.99 };
		Object[] frame = frame(3, 4, 4, (x, y, b) -> 50 + (x == 1 && y == 1 ? median[b] : 0));
		run(new StarColorCalibrationWorker(frame, (double[][]) result[0], (double[]) result[1], new double[] { 50, 50, 50 },
				65535.0));
		Raster image = ((BufferedImage) frame[1]).getRaster();
		double green = image.getSampleDouble(1, 1, 1);
		assertEquals(green, image.getSampleDouble(1, 1, 0), 0.01 * green);
		assertEquals(green, image.getSampleDouble(1, 1, 2), 0.01 * green);
		assertEquals(50, image.getSampleDouble(2, 2, 0), 1e-3);
	}

	/** A Kang-Weiss vignetting falloff is modelled from the boxes and divided out of the frame. */
	@Test
	void vignettingProfileIsRemoved() throws Exception {
		Sample falloff = (x, y, b) -> {
			double q = 2.4e-4 * ((x - 48) * (x - 48) + (y - 32) * (y - 32));
			return 1000 / ((1 + q / 4) * (1 + q / 4));
		};
		Object[] frame = frame(1, 96, 64, falloff);
		Object[] model = model(frame, true, 2);
		run(new FlatFieldCalibrator(model, frame));
		Raster result = ((BufferedImage) frame[1]).getRaster();
		assertEquals(0.70, falloff.at(0, 0, 0) / 1000, 0.02);
		for (int[] p : new int[][] { { 0, 0 }, { 95, 63 }, { 48, 32 }, { 10, 50 } })
			assertEquals(1000, result.getSampleDouble(p[0], p[1], 0), 10);
	}
}
