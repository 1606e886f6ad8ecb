package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.swing.SwingUtilities;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.util.BufferedFile;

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

	/**
	 * Bias, dark and flat frames loaded as the Open buttons load them, then "create calibration
	 * frames": the master bias and dark are the per-pixel averages, the master flat the average
	 * of the flats less the master bias (default options: average, no rejection, no flat
	 * normalization).
	 */
	@Test
	void mastersArePerPixelAveragesOfTheirFrames() throws Exception {
		File dir = Files.createTempDirectory("calibration").toFile();
		WorkerPools.workingDirectory = dir;
		TalbeVik.freeSpaceGb = 100;
		// a new session: once earlier frame list updates are done, the list is cleared as the clear button clears it
		while (!WorkerPools.ready)
			Thread.sleep(20);
		SwingUtilities.invokeAndWait(() -> SessionData.clearArrays("1) LOAD: Clear"));
		int[][] levels = { { 1000, 1100, 1300 }, { 1500, 1600, 2000 }, { 20000, 22000, 24000 } };
		int[] slopes = { 0, 1, 10 };
		double[] exposures = { 0.001, 60, 0.1 };
		int[] types = { 3, 2, 1 };
		for (int t = 0; t < 3; t++) {
			File[] files = new File[3];
			for (int i = 0; i < 3; i++)
				files[i] = fitsFrame(new File(dir, t + "-" + i + ".fits"), levels[t][i], slopes[t], exposures[t]);
			FrameDetailsUpdater loader = new FrameDetailsUpdater(false, files, TalbeVik.frameTypes[types[t]], false, false,
					false, false, false, null, null);
			WorkerPools.executor.submit(loader);
			loader.get();
			// the list holds the new frames once the update has run its done() and the list is free again
			while (!WorkerPools.ready || WorkerPools.frameRows == null || WorkerPools.frameRows.length < 3 * (t + 1))
				Thread.sleep(20);
		}
		for (Object[] row : WorkerPools.frameRows)
			row[0] = true;
		CalibrationPanel panel = new CalibrationPanel();
		panel.actionPerformed(new ActionEvent(panel, 0, "createCalibrationFrames"));
		short[][] bias = master(panel.biasTask.get());
		short[][] dark = master(panel.darkTask.get());
		short[][] flat = master(panel.flatTask.get());
		for (int x : new int[] { 0, 7, 99, 300 }) {
			assertEquals(1133, bias[200][x] + 32768);
			assertEquals(1700 + x % 100, dark[200][x] + 32768);
			assertEquals(22000 + 10 * (x % 100) - 1133, flat[200][x] + 32768);
		}
	}

	/** A 512 x 512 16-bit FITS frame of level + slope * (x % 100) with its exposure time. */
	private static File fitsFrame(File file, int level, int slope, double exposure) throws Exception {
		short[][] data = new short[512][512];
		for (int y = 0; y < 512; y++)
			for (int x = 0; x < 512; x++)
				data[y][x] = (short) (level + slope * (x % 100));
		BasicHDU<?> hdu = FitsFactory.hduFactory(data);
		hdu.addValue("EXPTIME", exposure, "exposure");
		Fits fits = new Fits();
		fits.addHDU(hdu);
		try (BufferedFile out = new BufferedFile(file, "rw")) {
			fits.write(out);
		}
		return file;
	}

	/** The samples of the master saved first by a master frame task. */
	private static short[][] master(Object result) throws Exception {
		try (Fits fits = new Fits((File) ((Object[]) result)[0])) {
			return (short[][]) fits.readHDU().getKernel();
		}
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

	/**
	 * A FITS light with a master dark and a master flat, loaded the way "save calibrated lights"
	 * loads it (the masters read from their files): (light - dark) / (flat / its level).
	 */
	@Test
	void fitsLightLoadedAsSavedIsCalibratedWithItsMasters() throws Exception {
		File dir = Files.createTempDirectory("lights").toFile();
		File dark = fitsFrame(new File(dir, "masterDark.fits"), 100, 0, 60);
		File flat = fitsFrame(new File(dir, "masterFlat.fits"), 10000, 100, 0.1);
		File light = fitsFrame(new File(dir, "light.fits"), 600, 5, 60);
		WorkerPools.frameRows = new Object[][] { masterRow("master dark", dark), masterRow("master flat", flat) };
		GeneralImageLoader loader = new GeneralImageLoader("FITS image", "linearImage", false, light, 1.0, 1.0, 1.0,
				false, TalbeVik.defaultCfaPattern[0], "RGGB", false, false, true, dark, "FITS image", false, null, null,
				false, null, null, true, flat, "FITS image", false, null, 0, CalibrationPanel.emptyArgs,
				CalibrationPanel.optionTitle, CalibrationPanel.optionMessage, false, false, false, 1.0, 1.0, null, false,
				WorkerPools.lightCorrection, null, null, null, "getComposition", false, 0.0, TalbeVik.tags[0], false,
				null, false);
		loader.execute();
		WritableRaster result = ((BufferedImage) ((Object[]) loader.get())[1]).getRaster();
		double level = CalibrationPanel.computeChannelMeans(frame(512, (x, y) -> 10000 + 100 * (x % 100)))[0];
		for (int x : new int[] { 0, 50, 99 })
			assertEquals((500 + 5 * x) / ((10000 + 100 * x) / level), result.getSampleDouble(x, 200, 0), 1);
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
