package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.lang.reflect.Array;
import java.nio.file.Path;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.IntBinaryOperator;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.util.BufferedFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talbeVik.TalbeVik;

/** Job 5, calibrate: masters and calibrated lights from the window's buttons, bad pixel map, debayering. */
class CalibrationTest {

	static final int SIZE = 256, SIGNAL = 3000;

	/**
	 * Bias, dark, flat and light files loaded as the Open buttons load them, then "create calibration
	 * frames" and "save calibrated lights": the master bias and dark are the per-pixel averages, the
	 * master flat the average of the flats less the master bias, and each saved light is
	 * (light - dark) / (flat normalised to its level), here the same signal under the bright and the
	 * half-dark part of the flat, with dark scaling on.
	 */
	@Test
	void calibratesAndSavesLightsFromTheWindow(@TempDir Path dir) throws Exception {
		int[][] levels = { { 1000, 1100, 1300 }, { 1500, 1600, 2000 }, { 20000, 22000, 24000 } };
		IntBinaryOperator[] frames = { (i, x) -> levels[0][i], (i, x) -> levels[1][i] + x % 50,
				(i, x) -> x < 40 ? levels[2][i] / 2 : levels[2][i] };
		// master bias 1133, master flat 20867 or 9867, so a light of dark + signal * flat / 20867
		double bias = 1133, flatLevel = 22000 - bias;
		IntBinaryOperator light = (i, x) -> (int) Math.round(1700 + x % 50 + SIGNAL * ((x < 40 ? 11000 : 22000) - bias) / flatLevel);
		SwingUtilities.invokeAndWait(() -> {
			if (button(TalbeVik.mainWindow.getContentPane(), "createCalibrationFrames") == null) new TalbeVik();
		});
		WorkerPools.workingDirectory = dir.toFile();
		// free space as the resource monitor measures it (once a second; stalled while it asks about an earlier test's deleted work directory)
		TalbeVik.freeSpaceGb = 100;
		// a new session: once earlier frame list updates are done, the list is cleared as the clear button clears it
		await(() -> WorkerPools.ready);
		SwingUtilities.invokeAndWait(() -> SessionData.clearArrays("1) LOAD: Clear"));
		int[] types = { 3, 2, 1, 0 };
		for (int t = 0; t < 4; t++) {
			File[] files = new File[t == 3 ? 2 : 3];
			for (int i = 0; i < files.length; i++)
				files[i] = fits(dir.resolve(t + "-" + i + ".fits").toFile(), t == 3 ? light : frames[t], i, t == 0 ? 0.001 : t == 2 ? 0.1 : 60);
			FrameDetailsUpdater loader = new FrameDetailsUpdater(false, files, TalbeVik.frameTypes[types[t]], false, false,
					false, false, false, null, null);
			loader.execute();
			loader.get();
			int rows = 3 * t + files.length;
			await(() -> WorkerPools.ready && WorkerPools.frameRows != null && WorkerPools.frameRows.length == rows);
		}
		for (Object[] row : WorkerPools.frameRows)
			row[0] = true;

		click("createCalibrationFrames");
		await(() -> CalibrationPanel.calibrationEnabled && count(TalbeVik.frameTypes[0], " CA") == 2);
		double[][] masterBias = read(file(TalbeVik.frameTypes[9])), masterDark = read(file(TalbeVik.frameTypes[8]));
		double[][] masterFlat = read(file(TalbeVik.frameTypes[7]));
		for (int x : new int[] { 0, 7, 49, 100, 200 }) {
			assertEquals(bias, masterBias[100][x], 1);
			assertEquals(1700 + x % 50, masterDark[100][x], 1);
			assertEquals((x < 40 ? 11000 : 22000) - bias, masterFlat[100][x], 1);
		}

		// dark scaling as its box sets it (the dark's exposure is the lights', so a scale of 1)
		SwingUtilities.invokeAndWait(() -> TalbeVik.darkScalingBox.setSelected(true));
		click("save calibrated lights");
		await(() -> WorkerPools.ready && count(TalbeVik.frameTypes[4], "") == 2);
		for (int i = 0; i < 2; i++) {
			double[][] calibrated = read(dir.resolve("3-" + i + "-cal.fits").toFile());
			for (int x : new int[] { 0, 7, 39, 49, 100, 200 })
				assertEquals(SIGNAL, calibrated[100][x], 2, "x " + x);
		}
	}

	/** A SIZE x SIZE 16-bit FITS frame, its pixels value(i, x) in each row, with its exposure time. */
	private static File fits(File file, IntBinaryOperator value, int i, double exposure) throws Exception {
		short[][] data = new short[SIZE][SIZE];
		for (int y = 0; y < SIZE; y++)
			for (int x = 0; x < SIZE; x++)
				data[y][x] = (short) value.applyAsInt(i, x);
		BasicHDU<?> hdu = FitsFactory.hduFactory(data);
		hdu.addValue("EXPTIME", exposure, "exposure");
		Fits fits = new Fits();
		fits.addHDU(hdu);
		try (BufferedFile out = new BufferedFile(file, "rw")) {
			fits.write(out);
		}
		return file;
	}

	/** The pixel values of a saved FITS frame, BZERO applied. */
	private static double[][] read(File file) throws Exception {
		try (Fits fits = new Fits(file)) {
			BasicHDU<?> hdu = fits.readHDU();
			Object kernel = hdu.getKernel();
			double[][] values = new double[Array.getLength(kernel)][];
			for (int y = 0; y < values.length; y++) {
				Object row = Array.get(kernel, y);
				values[y] = new double[Array.getLength(row)];
				for (int x = 0; x < values[y].length; x++)
					values[y][x] = ((Number) Array.get(row, x)).doubleValue() * hdu.getBScale() + hdu.getBZero();
			}
			return values;
		}
	}

	/** The file of the frame list's row of the given type. */
	private static File file(String type) {
		for (Object[] row : WorkerPools.frameRows)
			if (((String) row[1]).startsWith(type + " "))
				return (File) row[2];
		return null;
	}

	/** The number of frame list rows of the given type whose type text holds the mark. */
	private static int count(String type, String mark) {
		int n = 0;
		for (Object[] row : WorkerPools.frameRows)
			if (((String) row[1]).startsWith(type) && ((String) row[1]).contains(mark))
				n++;
		return n;
	}

	static AbstractButton button(Container c, String command) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && command.equals(((AbstractButton) k).getActionCommand())) return (AbstractButton) k;
			if (k instanceof Container) {
				AbstractButton b = button((Container) k, command);
				if (b != null) return b;
			}
		}
		return null;
	}

	static void click(String command) throws Exception {
		AbstractButton b = button(TalbeVik.mainWindow.getContentPane(), command);
		assertNotNull(b, command);
		SwingUtilities.invokeLater(b::doClick);
	}

	static void await(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	/** A 16-bit frame of the given size filled by the pixel function. */
	private static BufferedImage frame(int size, IntBinaryOperator value) {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_USHORT_GRAY);
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++)
				image.getRaster().setSample(x, y, 0, value.applyAsInt(x, y));
		return image;
	}

	/** A hot pixel of a noisy master dark is marked 255, a normal pixel stays at 127. */
	@Test
	void hotPixelLandsInTheBadPixelMap() throws Exception {
		ConsoleLogger.progressDialog = new ProgressDialog(null, "2) CALIBRATE", "test", true, false, null);
		Random noise = new Random(1);
		BufferedImage dark = frame(128, (x, y) -> (int) (1000 + 10 * noise.nextGaussian()));
		dark.getRaster().setSample(41, 40, 0, 20000);
		Object[] data = new Object[45];
		data[1] = dark;
		BadPixelMapCfaCreator creator = new BadPixelMapCfaCreator(null, data, "RGGB", 10.0, 0.5,
				true, false, false, 3.0, 3.0);
		creator.execute();
		WritableRaster map = ((BufferedImage) creator.get()).getRaster();
		assertEquals(255, map.getSample(41, 40, 0));
		assertEquals(127, map.getSample(60, 60, 0));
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
