package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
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
		start(dir);
		int[] types = { 3, 2, 1, 0 };
		for (int t = 0; t < 4; t++) {
			File[] files = new File[t == 3 ? 2 : 3];
			for (int i = 0; i < files.length; i++) {
				IntBinaryOperator frame = t == 3 ? light : frames[t];
				int index = i;
				files[i] = fits(dir.resolve(t + "-" + i + ".fits").toFile(), SIZE, (x, y) -> frame.applyAsInt(index, x),
						t == 0 ? 0.001 : t == 2 ? 0.1 : 60);
			}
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

	/**
	 * RGGB mosaics without a CFA keyword, with the load tab's force CFA and the hot pixel and dark frame
	 * boxes ticked: the masters are CFA frames, the master flat is the flats less the master dark flat
	 * (built first), the bad pixel map marks the noisy dark's hot pixel and none of its ordinary pixels,
	 * and each saved light is a CFA frame equal to (light - master dark) / (master flat normalised to the
	 * level of its colour).
	 */
	@Test
	void colourFramesCalibrateAsCfaFromTheWindow(@TempDir Path dir) throws Exception {
		// 512: the CFA statistics leave a margin of 64 on each colour's half size plane
		int size = 512, hotX = 41, hotY = 40;
		int[] flatLevel = { 16000, 24000, 10000 }, signal = { 3000, 2000, 1000 };
		Random noise = new Random(5);
		IntBinaryOperator colour = (x, y) -> y % 2 + x % 2;
		// the lights' signal, half under the dark part of the flat
		IntBinaryOperator lit = (x, y) -> (int) Math.round(signal[colour.applyAsInt(x, y)] * (x < 40 ? 0.5 : 1));
		start(dir);
		DialogDriver dialogs = new DialogDriver();
		String[] open = { "OpenBiass", "OpenDarks", "OpenDarkFlats", "OpenFlats", "OpenLights" };
		double[][][] lights = new double[2][][];
		for (int t = 0; t < 5; t++) {
			File[] files = new File[t == 4 ? 2 : 3];
			for (int i = 0; i < files.length; i++) {
				int k = i;
				IntBinaryOperator[] frames = { (x, y) -> 1000 + 100 * k + 20 * colour.applyAsInt(x, y),
						(x, y) -> x == hotX && y == hotY ? 20000 : 1500 + 100 * k + (int) Math.round(5 * noise.nextGaussian()),
						(x, y) -> 1240 + 10 * k + 20 * colour.applyAsInt(x, y),
						(x, y) -> 1250 + 20 * colour.applyAsInt(x, y)
								+ (int) Math.round(flatLevel[colour.applyAsInt(x, y)] * (x < 40 ? 0.5 : 1) * (0.9 + 0.1 * k)),
						(x, y) -> (x == hotX && y == hotY ? 20000 : 1600 + (int) Math.round(5 * noise.nextGaussian())) + lit.applyAsInt(x, y) };
				files[i] = fits(dir.resolve(t + "-" + i + ".fits").toFile(), size, frames[t], t == 0 ? 0.001 : t == 2 || t == 3 ? 0.1 : 60);
				if (t == 4)
					lights[i] = read(files[i]);
			}
			int type = t;
			await(() -> WorkerPools.ready);
			dialogs.files = files;
			click(open[t]);
			await(() -> WorkerPools.ready && WorkerPools.frameRows != null && WorkerPools.frameRows.length == 3 * type + files.length);
		}
		// force CFA, its pattern combo left at the first entry: the frames' own pattern, RGGB when they name none
		click("force CFA");
		SwingUtilities.invokeAndWait(TalbeVik.hotPixelsCheckBox::doClick);
		click("dark frames");
		await(() -> TalbeVik.forceCfaCheckBox.isSelected() && TalbeVik.darkFramesCheckBox.isSelected());
		try {
			click("createCalibrationFrames");
			await(() -> CalibrationPanel.calibrationEnabled && count(TalbeVik.frameTypes[0], " CA") == 2);
			double[][] masterFlat = read(file(TalbeVik.frameTypes[7])), masterDark = read(file(TalbeVik.frameTypes[8]));
			double[][] map = read(file(TalbeVik.frameTypes[6]));
			assertEquals("RGGB", cfa(file(TalbeVik.frameTypes[7])));
			for (int c = 0; c < 3; c++)
				assertEquals(flatLevel[c], masterFlat[100 + c / 2][100 + (c + 1) / 2], 1, "colour " + c);
			int marked = 0;
			for (double[] row : map)
				for (double value : row)
					marked += ((int) value & 255) == 255 ? 1 : 0;
			assertEquals(255, (int) map[hotY][hotX] & 255);
			assertEquals(1, marked);

			click("save calibrated lights");
			await(() -> WorkerPools.ready && count(TalbeVik.frameTypes[4], "") == 2);
			for (int i = 0; i < 2; i++) {
				File saved = dir.resolve("4-" + i + "-cal.fits").toFile();
				double[][] calibrated = read(saved);
				assertEquals("RGGB", cfa(saved));
				// cropped by the demosaic margins
				int m = (size - calibrated.length) / 2;
				for (int y = 0; y < calibrated.length; y++)
					for (int x = 0; x < calibrated.length; x++)
						if (x + m != hotX || y + m != hotY)
							assertEquals((lights[i][y + m][x + m] - masterDark[y + m][x + m]) * flatLevel[colour.applyAsInt(x + m, y + m)]
									/ masterFlat[y + m][x + m], calibrated[y][x], 1.5, "at " + (x + m) + "," + (y + m));
			}
		} finally {
			dialogs.interrupt();
			click("force CFA");
			SwingUtilities.invokeAndWait(TalbeVik.hotPixelsCheckBox::doClick);
			click("dark frames");
		}
	}

	/**
	 * Plain 16-bit flats of four levels with no bias, dark or dark flat, and the flat normalization
	 * method multiplicative: each flat is scaled in its own place to the (lower) median of the flats'
	 * levels, 12000 where their mean is 13500, so the master flat is that level, with the half-dark part
	 * of the flats at half of it.
	 */
	@Test
	void uncalibratedFlatsAreNormalisedToTheirMedianLevel(@TempDir Path dir) throws Exception {
		int[] levels = { 14000, 10000, 18000, 12000 };
		start(dir);
		File[] files = new File[levels.length];
		for (int i = 0; i < files.length; i++) {
			int level = levels[i];
			files[i] = fits(dir.resolve("flat-" + i + ".fits").toFile(), SIZE, (x, y) -> x < 40 ? level / 2 : level, 0.1);
		}
		double[][] masterFlat = read(multiplicativeMasterFlat(files));
		for (int x : new int[] { 0, 39, 40, 100, 200 })
			assertEquals(x < 40 ? 6000 : 12000, masterFlat[100][x], 1, "x " + x);
	}

	/**
	 * A loaded master dark with the hot pixels box ticked: its bad pixel map marks the hot pixel at the
	 * calibrate tab's hot pixel sigma (HOTKAPPA in the map's header), not the noise of the ordinary pixels.
	 */
	@Test
	void loadedMasterDarkMapsItsHotPixelAtTheHotPixelSigma(@TempDir Path dir) throws Exception {
		int size = 256, hotX = 41, hotY = 40;
		Random noise = new Random(5);
		start(dir);
		DialogDriver dialogs = new DialogDriver();
		String[] open = { "OpenMasterDark", "OpenLights" };
		for (int t = 0; t < 2; t++) {
			int level = 1500 * (t + 1), rows = t + 1;
			dialogs.files = new File[] { fits(dir.resolve(t + ".fits").toFile(), size, (x, y) -> x == hotX && y == hotY ? 20000
					: level + (int) Math.round(5 * noise.nextGaussian()), 60) };
			await(() -> WorkerPools.ready);
			click(open[t]);
			await(() -> WorkerPools.ready && WorkerPools.frameRows != null && WorkerPools.frameRows.length == rows);
		}
		SwingUtilities.invokeAndWait(TalbeVik.hotPixelsCheckBox::doClick);
		try {
			click("createCalibrationFrames");
			await(() -> CalibrationPanel.calibrationEnabled && file(TalbeVik.frameTypes[6]) != null);
			double[][] map = read(file(TalbeVik.frameTypes[6]));
			int marked = 0;
			for (double[] row : map)
				for (double value : row)
					marked += ((int) value & 255) == 255 ? 1 : 0;
			assertEquals(255, (int) map[hotY][hotX] & 255);
			assertTrue(marked < 10, marked + " marked");
			try (Fits fits = new Fits(file(TalbeVik.frameTypes[6]))) {
				assertEquals("5.00", fits.readHDU().getHeader().getStringValue("HOTKAPPA"));
			}
		} finally {
			dialogs.interrupt();
			SwingUtilities.invokeAndWait(TalbeVik.hotPixelsCheckBox::doClick);
		}
	}

	/**
	 * Two lights and two master flats of other sizes: the master flat picked for the first light with
	 * "apply to all" ticked is refused for its size, so the second light gets no master flat either.
	 */
	@Test
	void wrongSizeMasterFlatPickedForAllLightsIsUsedForNone(@TempDir Path dir) throws Exception {
		start(dir);
		DialogDriver dialogs = new DialogDriver();
		String[] open = { "OpenMasterFlat", "OpenLights" };
		try {
			for (int t = 0; t < 2; t++) {
				int rows = 2 * t + 2;
				File[] files = new File[2];
				for (int i = 0; i < 2; i++)
					files[i] = fits(dir.resolve(t + "-" + i + ".fits").toFile(), t == 1 ? SIZE : 64 << i, (x, y) -> 1000, 60);
				dialogs.files = files;
				await(() -> WorkerPools.ready);
				click(open[t]);
				await(() -> WorkerPools.ready && WorkerPools.frameRows != null && WorkerPools.frameRows.length == rows);
			}
			dialogs.tick = true;
			click("createCalibrationFrames");
			await(() -> CalibrationPanel.calibrationEnabled && count(TalbeVik.frameTypes[0], " CA") == 2);
			assertTrue(dialogs.titles.contains("Choose the correct MasterFlat"));
			for (Object[] row : WorkerPools.frameTable)
				assertNull(row[5], row[0].toString());
		} finally {
			dialogs.interrupt();
		}
	}

	/**
	 * Three-band (RGB, not CFA) 16-bit flats of four levels, the bands at 5/5, 4/5 and 3/5 of it, and the
	 * flat normalization method multiplicative: each band of each flat is scaled to the (lower) median of
	 * that band's levels in the flats' file mapping, so each band of the master flat is its share of 12000,
	 * with the half-dark part of the flats at half of it.
	 */
	@Test
	void colourFlatsAreNormalisedBandByBandToTheirMedianLevel(@TempDir Path dir) throws Exception {
		int[] levels = { 14000, 10000, 18000, 12000 };
		start(dir);
		File[] files = new File[levels.length];
		for (int i = 0; i < files.length; i++) {
			short[][][] data = new short[3][SIZE][SIZE];
			for (int c = 0; c < 3; c++)
				for (int y = 0; y < SIZE; y++)
					for (int x = 0; x < SIZE; x++)
						data[c][y][x] = (short) ((x < 40 ? levels[i] / 2 : levels[i]) * (5 - c) / 5);
			files[i] = write(dir.resolve("flat-" + i + ".fits").toFile(), data, 0.1);
		}
		try (Fits fits = new Fits(multiplicativeMasterFlat(files))) {
			BasicHDU<?> hdu = fits.readHDU();
			short[][][] master = (short[][][]) hdu.getKernel();
			for (int c = 0; c < 3; c++)
				for (int x : new int[] { 0, 39, 40, 100, 200 })
					assertEquals((x < 40 ? 6000 : 12000) * (5 - c) / 5, master[c][100][x] * hdu.getBScale() + hdu.getBZero(), 1,
							"band " + c + " x " + x);
		}
	}

	/** The master flat that "create calibration frames" makes of the flats opened with "OpenFlats", normalized multiplicatively. */
	private static File multiplicativeMasterFlat(File[] files) throws Exception {
		DialogDriver dialogs = new DialogDriver();
		try {
			dialogs.files = files;
			click("OpenFlats");
			await(() -> WorkerPools.ready && WorkerPools.frameRows != null && WorkerPools.frameRows.length == files.length);
			SwingUtilities.invokeAndWait(() -> TalbeVik.flatNormalizationMethodComboBox.setSelectedItem("multiplicative"));
			click("createCalibrationFrames");
			await(() -> CalibrationPanel.calibrationEnabled && file(TalbeVik.frameTypes[7]) != null);
			return file(TalbeVik.frameTypes[7]);
		} finally {
			dialogs.interrupt();
			SwingUtilities.invokeAndWait(() -> TalbeVik.flatNormalizationMethodComboBox.setSelectedIndex(0));
		}
	}

	/**
	 * A run with a flat, then a new run of darks alone, of 30 and 60 seconds with the same gain and
	 * size: the second run finishes, and makes a master dark for each exposure, of that exposure's level.
	 */
	@Test
	void darksOfTwoExposuresMakeAMasterDarkEach(@TempDir Path dir) throws Exception {
		start(dir);
		DialogDriver dialogs = new DialogDriver();
		File[] files = new File[4];
		for (int i = 0; i < files.length; i++) {
			int exposure = 30 * (1 + i % 2);
			files[i] = fits(dir.resolve("dark-" + i + ".fits").toFile(), SIZE, (x, y) -> 1000 + 10 * exposure, exposure);
		}
		try {
			dialogs.files = new File[] { fits(dir.resolve("flat.fits").toFile(), SIZE, (x, y) -> 20000, 30) };
			click("OpenFlats");
			await(() -> WorkerPools.ready && WorkerPools.frameRows != null && WorkerPools.frameRows.length == 1);
			click("createCalibrationFrames");
			await(() -> CalibrationPanel.calibrationEnabled && count(TalbeVik.frameTypes[7], "") == 1);
			start(dir);
			dialogs.files = files;
			click("OpenDarks");
			await(() -> WorkerPools.ready && WorkerPools.frameRows != null && WorkerPools.frameRows.length == files.length);
			click("createCalibrationFrames");
			await(() -> CalibrationPanel.calibrationEnabled && count(TalbeVik.frameTypes[8], "") == 2);
			for (Object[] row : WorkerPools.frameRows)
				if (((String) row[1]).startsWith(TalbeVik.frameTypes[8]))
					assertEquals(1000 + 10 * (Double) row[4], read((File) row[2])[100][100], 1);
		} finally {
			dialogs.interrupt();
		}
	}

	/**
	 * A loaded master dark of noise 5 about 1500 (no SIGMA cards) and a light of 1500, saved calibrated
	 * with the adaptive pedestal: half the pixels clip on the first pass, so the pedestal rises by 8
	 * times the dark's mean deviation and the saved light is light - dark + that pedestal, unclipped.
	 */
	@Test
	void adaptivePedestalRisesByTheMasterDarksDeviation(@TempDir Path dir) throws Exception {
		Random noise = new Random(5);
		start(dir);
		DialogDriver dialogs = new DialogDriver();
		String[] open = { "OpenMasterDark", "OpenLights" };
		File[] files = new File[2];
		for (int t = 0; t < 2; t++) {
			int rows = t + 1, k = t;
			dialogs.files = new File[] { files[t] = fits(dir.resolve(t + ".fits").toFile(), SIZE,
					(x, y) -> 1500 + (k == 0 ? (int) Math.round(5 * noise.nextGaussian()) : 0), 60) };
			await(() -> WorkerPools.ready);
			click(open[t]);
			await(() -> WorkerPools.ready && WorkerPools.frameRows != null && WorkerPools.frameRows.length == rows);
		}
		try {
			click("createCalibrationFrames");
			await(() -> CalibrationPanel.calibrationEnabled && count(TalbeVik.frameTypes[0], " CA") == 1);
			// "save calibrated lights" with its options' adaptive pedestal (the loaders' auto stretch) on
			CalibrationOptions options = new CalibrationOptions((CalibrationPanel) button(TalbeVik.mainWindow.getContentPane(),
					"createCalibrationFrames").getActionListeners()[0], new ProgressDialog(TalbeVik.mainFrame, "2) CALIBRATE", "", true, true, null));
			options.darkMode = true;
			new SaveCalibratedLightsTask(options).execute();
			await(() -> WorkerPools.ready && count(TalbeVik.frameTypes[4], "") == 1);
			double[][] dark = read(files[0]), calibrated = read(dir.resolve("1-cal.fits").toFile());
			double pedestal = calibrated[0][0] - 1500 + dark[0][0];
			assertTrue(pedestal > 20, "pedestal " + pedestal);
			for (int y = 0; y < SIZE; y++)
				for (int x = 0; x < SIZE; x++)
					assertEquals(1500 - dark[y][x] + pedestal, calibrated[y][x], 1, "at " + x + "," + y);
		} finally {
			dialogs.interrupt();
		}
	}

	/** The window as AppStarter shows it, with the work directory and a cleared frame list. */
	private static void start(Path dir) throws Exception {
		if (!TalbeVik.mainWindow.isShowing()) {
			Constructor<?> starter = Class.forName("talbeVik.AppStarter").getDeclaredConstructor();
			starter.setAccessible(true);
			SwingUtilities.invokeAndWait((Runnable) starter.newInstance());
		}
		// the work directory as its button's chooser sets it
		WorkerPools.workingDirectory = dir.toFile();
		TalbeVik.hasWorkingDir = TalbeVik.workingDirSet = AppSettings.workingDirectoryChosen = true;
		// free space as the resource monitor measures it (once a second; stalled while it asks about an earlier test's deleted work directory)
		TalbeVik.freeSpaceGb = 100;
		// a new session: once earlier frame list updates are done, the list is cleared as the clear button clears it
		await(() -> WorkerPools.ready);
		SwingUtilities.invokeAndWait(() -> SessionData.clearArrays("1) LOAD: Clear"));
	}

	/** The CFA pattern in a saved frame's header. */
	private static String cfa(File file) throws Exception {
		try (Fits fits = new Fits(file)) {
			return fits.readHDU().getHeader().getStringValue("CFAIMAGE");
		}
	}

	/** A size x size 16-bit FITS frame of the pixels value(x, y), with its exposure time. */
	private static File fits(File file, int size, IntBinaryOperator value, double exposure) throws Exception {
		short[][] data = new short[size][size];
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++)
				data[y][x] = (short) value.applyAsInt(x, y);
		return write(file, data, exposure);
	}

	/** A FITS frame of the data array, with its exposure time. */
	private static File write(File file, Object data, double exposure) throws Exception {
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
