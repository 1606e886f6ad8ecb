package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.Random;

import org.junit.jupiter.api.Test;

import talbeVik.TalbeVik;

/** Job 5, calibrate: bad pixel map, calibrated lights and debayering of CFA frames. */
class CalibrationTest {

	/** A 16-bit frame of the given size filled by the pixel function. */
	private static BufferedImage frame(int size, java.util.function.IntBinaryOperator value) {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_USHORT_GRAY);
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++)
				image.getRaster().setSample(x, y, 0, value.applyAsInt(x, y));
		return image;
	}

	/** A frame list row of a loaded master: ticked, its type, its file, and not a CFA frame. */
	private static Object[] masterRow(String type, File file) {
		Object[] row = new Object[17];
		row[0] = true;
		row[1] = type;
		row[2] = file;
		row[15] = "no";
		return row;
	}

	private static Object[] frameData(BufferedImage image) {
		Object[] data = new Object[45];
		data[1] = image;
		return data;
	}

	/** A hot pixel of a noisy master dark is marked 255, a normal pixel stays at 127. */
	@Test
	void hotPixelLandsInTheBadPixelMap() throws Exception {
		ConsoleLogger.progressDialog = new ProgressDialog(null, "2) CALIBRATE", "test", true, false, null);
		Random noise = new Random(1);
		BufferedImage dark = frame(128, (x, y) -> (int) (1000 + 10 * noise.nextGaussian()));
		dark.getRaster().setSample(41, 40, 0, 20000);
		BadPixelMapCfaCreator creator = new BadPixelMapCfaCreator(null, frameData(dark), "RGGB", 10.0, 0.5,
				true, false, false, 3.0, 3.0);
		creator.execute();
		WritableRaster map = ((BufferedImage) creator.get()).getRaster();
		assertEquals(255, map.getSample(41, 40, 0));
		assertEquals(127, map.getSample(60, 60, 0));
	}

	/**
	 * With a master dark and a master flat, a light becomes (light - dark) / (flat normalised to its
	 * level): the halves under a half-bright flat come out equal.
	 */
	@Test
	void calibratedLightIsLightMinusDarkOverNormalisedFlat() throws Exception {
		File darkFile = new File("masterDark.fits");
		File flatFile = new File("masterFlat.fits");
		WorkerPools.frameRows = new Object[][] { masterRow("master dark", darkFile), masterRow("master flat", flatFile) };
		LightFrameCalibrator.masterDarkFile = darkFile;
		LightFrameCalibrator.masterDark = frameData(frame(256, (x, y) -> 100));
		LightFrameCalibrator.masterDark[39] = new double[] { 100 };
		LightFrameCalibrator.masterDark[40] = new double[] { 100 };
		LightFrameCalibrator.masterDark[41] = new double[] { 1 };
		LightFrameCalibrator.masterFlatFile = flatFile;
		LightFrameCalibrator.masterFlat = frameData(frame(256, (x, y) -> x < 128 ? 20000 : 10000));
		Object[] light = frameData(frame(256, (x, y) -> x < 128 ? 1000 : 550));
		LightFrameCalibrator calibrator = new LightFrameCalibrator(light, null, null, darkFile, "dark", flatFile,
				"flat", null, null, false, null, "light", 0, 0, false, new int[4]);
		calibrator.execute();
		calibrator.get();
		WritableRaster result = ((BufferedImage) light[1]).getRaster();
		assertEquals(900, result.getSample(100, 100, 0), 1);
		assertEquals(900, result.getSample(200, 100, 0), 1);
	}

	/** An RGGB mosaic of one colour debayers to that colour with every chosen algorithm. */
	@Test
	void bayerFrameDebayersToThreeChannelsWithTheRightColour() throws Exception {
		for (int pattern : new int[] { 1, 2, 3, 10 }) {
			BufferedImage cfa = frame(32, (x, y) -> y % 2 == 0 ? (x % 2 == 0 ? 3000 : 2000) : (x % 2 == 0 ? 2000 : 1000));
			DemosaicRasterWorker worker = new DemosaicRasterWorker(cfa.getRaster(), TalbeVik.demosaicPatterns[pattern],
					"RGGB", true);
			worker.execute();
			WritableRaster rgb = (WritableRaster) worker.get();
			assertEquals(3, rgb.getNumBands());
			assertArrayEquals(new int[] { 3000, 2000, 1000 }, rgb.getPixel(13, 10, (int[]) null),
					TalbeVik.demosaicPatterns[pattern]);
		}
	}
}
