package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.color.ColorSpace;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.util.BufferedFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talbeVik.TalbeVik;

/** Jobs 8 and 9: normalize the lights, integrate them with rejection, and the stack composition. */
class IntegrationTest {

	/** A 3-band 16-bit frame whose pixel (x, y) is offset + scale * sky(x, y). */
	private static Object[] light(double offset, double scale) {
		ComponentColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
				Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
		BufferedImage image = new BufferedImage(model, model.createCompatibleWritableRaster(64, 64), false, null);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				for (int b = 0; b < 3; b++)
					image.getRaster().setSample(x, y, b, offset + scale * (1000 + 100 * b + ((x * 7 + y * 13) % 41)));
		Object[] frame = new Object[47];
		frame[1] = image;
		frame[23] = 65535.0;
		return frame;
	}

	@Test
	void lightsNormalizeToTheReference() throws Exception {
		double[][] reference = NormalizationWorker.frameStatistics(light(0, 1));
		Object[] frame = light(300, 1.5);
		double[][] measured = NormalizationWorker.frameStatistics(frame);
		// Each row holds the reference's two statistics and then the frame's.
		Object[][] table = { { new double[][] { reference[0], reference[1], measured[0], measured[1] } } };
		ImageNormalizer normalizer = new ImageNormalizer(frame, table, 0, TalbeVik.NORMALIZATION_MODES[3], false, false,
				null, null, 0, 0, 0.0);
		normalizer.run();
		double[][] normalized = NormalizationWorker.frameStatistics((Object[]) normalizer.get());
		for (int b = 0; b < 3; b++) {
			// After normalization both statistics of each band come within 1 ADU of the reference.
			assertEquals(reference[0][b], normalized[0][b], 1.0);
			assertEquals(reference[1][b], normalized[1][b], 1.0);
		}
	}

	/**
	 * A 16-bit FITS light: 1000 + offset, plus scale times a noise pattern (sigma 6, the same in every
	 * light), plus a gradient of the given ADU across x (none in the middle), and a satellite trail
	 * along row 11 if asked.
	 */
	private static File fitsLight(File dir, int f, int width, double offset, double scale, double gradient, boolean trail)
			throws Exception {
		// The same seed on each call gives every light the same noise.
		Random noise = new Random(1);
		short[][] data = new short[HEIGHT][width];
		for (int y = 0; y < HEIGHT; y++)
			for (int x = 0; x < width; x++) {
				// The gradient term runs from -gradient/2 at x 0 to +gradient/2 at the last
				// column; for light 2 that is ±20 ADU.
				double v = 1000 + offset + scale * 6 * noise.nextGaussian() + gradient * ((double) x / (width - 1) - 0.5);
				// The trail replaces the whole of row 11; 60000 - 32768 still fits a short.
				data[y][x] = (short) (Math.round(trail && y == 11 ? 60000 : v) - 32768);
			}
		BasicHDU<?> hdu = FitsFactory.hduFactory(data);
		hdu.addValue("BZERO", 32768, "");
		hdu.addValue("EXPTIME", 60.0, "");
		File file = new File(dir, "light" + f + ".fits");
		try (BufferedFile out = new BufferedFile(file, "rw")) {
			Fits fits = new Fits();
			fits.addHDU(hdu);
			fits.write(out);
		}
		return file;
	}

	private static final int HEIGHT = 96;

	/**
	 * Jobs 8 and 9 from the main window's buttons: lights with different offsets, one with 1.3 times
	 * the noise, one with a gradient, analysed and registered with shifts of 0 to 7 pixels, are
	 * normalized (the scales measured) and saved normalized, then integrated with sigma clipping and
	 * 1st degree local normalization in the full composition; the stack is saved in the work
	 * directory, listed in the frame list and shown. The registered view of a light (job 4) shows it in
	 * that composition.
	 */
	@Test
	void lightsAreNormalizedAndIntegratedWithRejectionInTheFullComposition(@TempDir Path tmp) throws Exception {
		File dir = tmp.toFile();
		int width = 160;
		File[] files = new File[8];
		for (int f = 0; f < 8; f++)
			files[f] = fitsLight(dir, f, width, 100 * f, f == 3 ? 1.3 : 1.0, f == 2 ? 40 : 0, f == 5);
		if (!TalbeVik.mainWindow.isShowing()) {
			// The app is started through its starter when no earlier test left the window showing.
			Constructor<?> starter = Class.forName("talbeVik.AppStarter").getDeclaredConstructor();
			starter.setAccessible(true);
			SwingUtilities.invokeAndWait((Runnable) starter.newInstance());
		}
		closeLeftNotices();
		WorkerPools.workingDirectory = dir;
		// a new session: once earlier frame list updates are done and the free space of the work
		// directory is measured, the list is cleared as the clear button clears it
		settle(() -> idle() && TalbeVik.freeDiskGb > 0.01);
		SwingUtilities.invokeAndWait(() -> SessionData.clearArrays("1) LOAD: Clear"));
		// integrating an empty list does nothing and leaves the load buttons usable
		click("stackLights");
		// Drains the event queue so that the click queued by invokeLater has run.
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(TalbeVik.workDirButton.isEnabled());
		FrameDetailsUpdater load = new FrameDetailsUpdater(false, files, TalbeVik.frameTypes[0], false, false, false, false,
				false, null, null);
		load.run();
		load.get();
		settle(() -> idle() && WorkerPools.frameRows != null && WorkerPools.frameRows.length == 8);
		// ticked in the frame list; the star analysis and registration (light f shifted by f pixels) as jobs 6 and 7 leave them
		Object[][] stars = new Object[8][8];
		Object[][][] registration = new Object[8][][];
		for (int i = 0; i < 8; i++) {
			WorkerPools.frameRows[i][0] = true;
			File file = (File) WorkerPools.frameRows[i][2];
			// The light number comes from the file name, because the rows' order need not follow
			// the files.
			int f = Integer.parseInt(file.getName().replaceAll("\\D", ""));
			stars[i][6] = true;
			stars[i][7] = file;
			// Light f is shifted by f pixels; light 0 is the reference.
			registration[i] = entry(f, f == 0);
			registration[i][0][3] = file;
			registration[i][0][4] = true;
			// The real frame size replaces the 40 × 30 of entry().
			registration[i][0][6] = width;
			registration[i][0][7] = HEIGHT;
			registration[i][0][12] = 1.0;
			registration[i][0][13] = new double[] { 1.0, 1.0 };
			registration[i][0][14] = 10;
		}
		WorkerPools.results = stars;
		WorkerPools.registrationResults = registration;
		WorkerPools.normalizationRows = null;
		RegistrationPanel.lastMessage = TalbeVik.registrationModes[0];
		// An update pass that marks the rows from the results set above; the wait below expects "
		// REG" on every light.
		FrameDetailsUpdater marks = new FrameDetailsUpdater(false, null, null, false, false, false, true, false, null, null);
		marks.run();
		marks.get();
		settle(() -> idle() && lightsMarked(" REG"));

		// job 8: normalized, and saved normalized (additive) to the first light
		click("fixNormalization");
		settle(() -> NormalizationPanel.stretchEnabled && idle() && lightsMarked(" NORM"));
		// the scales relative to the first light: 1.3 for light 3, 1 for the others (light 2's gradient widens its spread)
		double[] scales = new double[8];
		for (int i = 0; i < 8; i++)
			scales[Integer.parseInt(((File) WorkerPools.frameRows[i][2]).getName().replaceAll("\\D", ""))] =
					((double[]) ((Object[][]) WorkerPools.normalizationRows[2])[i][1])[0];
		for (int f = 0; f < 8; f++)
			if (f != 2)
				assertEquals(f == 3 ? 1.3 : 1.0, scales[f] / scales[0], f == 3 ? 0.026 : 0.02);
		SwingUtilities.invokeAndWait(() -> TalbeVik.normalizeMethodCombo.setSelectedIndex(1));
		click("saveNormalisedLights");
		File saved = new File(dir, "light7-norm.fits");
		settle(() -> saved.exists() && idle());
		short[][] normalized = (short[][]) new Fits(saved).readHDU().getKernel();
		double level = 0;
		for (short value : normalized[3])
			level += (value + 32768.0) / width;
		// Light 7's offset of 700 is removed, so 1700 becomes 1000.
		assertEquals(1000.0, level, 2.0);

		// job 9: additive normalization, sigma clipping, the full composition
		SwingUtilities.invokeAndWait(() -> {
			TalbeVik.normalizationModeComboBox.setSelectedIndex(1);
			TalbeVik.integrationModeComboBox.setSelectedItem(TalbeVik.x[1]);
			TalbeVik.compositionComboBox.setSelectedItem(TalbeVik.compositionModes[0]);
			TalbeVik.lncDegreeComboBox.setSelectedItem(IntegrationMethods.lncDegreeOptions[1]);
		});
		click("stackLights");
		// the stack is listed and shown in the viewer
		settle(() -> IntegrationPanel.progressMonitor == null && idle() && stack(dir) != null
				&& WorkerPools.integrationCount == 1 && stack(dir).equals(PreviewStretchWorker.imageFile)
				&& PreviewStretchWorker.finished && ImageViewPanel.imageWidth == width + 7);
		BasicHDU<?> hdu = new Fits(stack(dir)).readHDU();
		float[][] data = (float[][]) hdu.getKernel();
		// The stack holds values scaled to 0..1; ×65535 brings them back to ADU.
		for (float[] row : data)
			for (int x = 0; x < row.length; x++)
				row[x] *= 65535.0f;
		// the full composition covers every shifted light
		assertEquals(width + 7, hdu.getAxes()[1]);
		// the trail of light 5 (row 11) rejected: the mean of the other lights
		assertEquals(1000.0, mean(data, 3, 7, width), 2.0);
		// Row 11 holds 60000 in light 5, yet the mean stays at 1000 only if that light is rejected
		// there.
		assertEquals(1000.0, mean(data, 11, 7, width), 2.0);
		assertEquals(stack(dir), WorkerPools.integrationFiles[0]);
		// light 2's gradient (5 ADU across the stack without local normalization) is gone, down to the noise of the background
		double left = 0, right = 0, squares = 0;
		for (int y = 20; y < HEIGHT; y++) {
			left += mean(data, y, 7, 37) / (HEIGHT - 20);
			right += mean(data, y, width - 30, width) / (HEIGHT - 20);
			for (int x = 7; x < width; x++)
				squares += Math.pow(data[y][x] - 1000.0, 2) / (HEIGHT - 20) / (width - 7);
		}
		// The centres of the two strips are 123 px (width - 37) apart, so their difference is
		// extrapolated to the stack's 167 columns before it is compared with the background RMS.
		// Light 2's 40 ADU averaged over 8 lights gives the 5 ADU.
		assertTrue(Math.abs(right - left) * (width + 7) / (width - 37) < Math.sqrt(squares));

		// job 4: the registered view of the light shifted most, in the integrate tab's full composition
		File light7 = new File(dir, "light7.fits");
		// the shown stack, listed after the registration, is shown again in the registered view mode
		Object[] stackShown = PreviewStretchWorker.frameData;
		SwingUtilities.invokeAndWait(() -> TalbeVik.viewModeComboBox.setSelectedItem(TalbeVik.modeNames[4]));
		settle(() -> PreviewStretchWorker.frameData != stackShown && stack(dir).equals(PreviewStretchWorker.imageFile)
				&& PreviewStretchWorker.finished && idle());
		assertEquals(width + 7, ((BufferedImage) PreviewStretchWorker.frameData[1]).getWidth());
		Object[] shown = PreviewStretchWorker.frameData;
		SwingUtilities.invokeAndWait(() -> {
			// Double clicks the file cell of light 7's row.
			for (int row = 0; row < WorkerPools.frameRows.length; row++)
				if (light7.equals(WorkerPools.frameRows[row][2])) {
					Rectangle cell = WorkerPools.frameTableView.getCellRect(row, 2, true);
					WorkerPools.frameTableView.dispatchEvent(new MouseEvent(WorkerPools.frameTableView,
							MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, cell.x + 2, cell.y + 2, 2, false,
							MouseEvent.BUTTON1));
				}
		});
		settle(() -> PreviewStretchWorker.frameData != shown && light7.equals(PreviewStretchWorker.imageFile)
				&& PreviewStretchWorker.finished && idle());
		assertEquals(width + 7, ((BufferedImage) PreviewStretchWorker.frameData[1]).getWidth());

		// bayer drizzle on the lights taken as RGGB mosaics (2 px less at each edge, as their
		// registration records them): normalized and integrated in three channels, each CFA site
		// in its own, every one at the lights' sky where a light's site falls
		for (Object[][] light : WorkerPools.registrationResults) {
			light[0][6] = width - 4;
			light[0][7] = HEIGHT - 4;
		}
		// The old rows are kept so that the wait can tell a new normalization from the one before.
		Object[] normalization = WorkerPools.normalizationRows;
		SwingUtilities.invokeAndWait(() -> {
			TalbeVik.forceCfaCheckBox.doClick();
			TalbeVik.demosaicComboBox.setSelectedItem(TalbeVik.demosaicAlgorithms[0]);
			TalbeVik.drizzleModeComboBox.setSelectedItem(TalbeVik.drizzleModes[2]);
		});
		click("fixNormalization");
		settle(() -> WorkerPools.normalizationRows != normalization && NormalizationPanel.stretchEnabled && idle());
		click("stackLights");
		File[] drizzled = new File[1];
		settle(() -> IntegrationPanel.progressMonitor == null && idle()
				&& (drizzled[0] = dir.listFiles((d, name) -> name.contains("_bdr_")).length == 1
						? dir.listFiles((d, name) -> name.contains("_bdr_"))[0] : null) != null);
		float[][][] bands = (float[][][]) new Fits(drizzled[0]).readHDU().getKernel();
		double[] sky = new double[bands.length];
		for (int b = 0; b < bands.length; b++) {
			int sites = 0;
			// Rows from 20 avoid the trail in row 11, and 10 px margins avoid the edges.
			for (int y = 20; y < HEIGHT - 10; y++)
				for (int x = 10; x < width - 10; x++) {
					sky[b] += bands[b][y][x] * 65535.0;
					// Only non-zero values count as sites: zeros add nothing to the sum, so the
					// result is the mean at the band's own sites.
					sites += bands[b][y][x] != 0 ? 1 : 0;
				}
			sky[b] /= sites;
		}
		assertArrayEquals(new double[] { 1000, 1000, 1000 }, sky, 2.0);
	}

	/** The mean of row y from x0 to x1 (not included). */
	private static double mean(float[][] data, int y, int x0, int x1) {
		double sum = 0;
		for (int x = x0; x < x1; x++)
			sum += data[y][x];
		return sum / (x1 - x0);
	}

	/** The resource monitor's notices about an earlier test's work directory that is gone, answered "no". */
	private static void closeLeftNotices() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows()) {
				if (!window.isShowing() || !(window instanceof JDialog))
					continue;
				JOptionPane pane = DialogDriver.find(window, JOptionPane.class);
				JFileChooser chooser = DialogDriver.find(window, JFileChooser.class);
				// A notice is answered no and a chooser is cancelled; other dialogs are left open.
				if (pane != null)
					pane.setValue(JOptionPane.NO_OPTION);
				else if (chooser != null)
					chooser.cancelSelection();
			}
		});
	}

	/** The work directory of the test is deleted after it: none is left set for the resource monitor; the settings are the defaults again. */
	@AfterEach
	void leaveNoWorkDirectory() throws Exception {
		WorkerPools.workingDirectory = null;
		SwingUtilities.invokeAndWait(() -> {
			TalbeVik.normalizeMethodCombo.setSelectedIndex(0);
			TalbeVik.normalizationModeComboBox.setSelectedIndex(0);
			TalbeVik.integrationModeComboBox.setSelectedIndex(0);
			TalbeVik.lncDegreeComboBox.setSelectedIndex(0);
			TalbeVik.forceCfaCheckBox.setSelected(false);
			TalbeVik.demosaicComboBox.setSelectedIndex(0);
			TalbeVik.drizzleModeComboBox.setSelectedIndex(0);
		});
	}

	private static File stack(File dir) {
		File[] stacks = dir.listFiles((d, name) -> name.startsWith("St-"));
		// Null unless exactly one stack exists.
		return stacks.length == 1 ? stacks[0] : null;
	}

	private static boolean lightsMarked(String mark) {
		for (Object[] row : WorkerPools.frameRows)
			if (!((String) row[1]).contains(mark))
				return false;
		return true;
	}

	private static boolean idle() {
		// Every worker counter must be back at 0 as well as ready.
		return WorkerPools.ready && WorkerPools.runningWorkers.get() == 0 && WorkerPools.activeWorkers.get() == 0
				&& WorkerPools.pendingTasks.get() == 0;
	}

	private static AbstractButton button(Container c, String command) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && command.equals(((AbstractButton) k).getActionCommand()))
				return (AbstractButton) k;
			if (k instanceof Container) {
				AbstractButton b = button((Container) k, command);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	private static void click(String command) throws Exception {
		AbstractButton b = button(TalbeVik.mainWindow.getContentPane(), command);
		assertNotNull(b, command);
		// Returns at once, so a dialog the action opens cannot block the test thread; settle waits
		// for the effect.
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Waits until the condition has held for a second: the workers a step hands on to have started and ended. */
	private static void settle(BooleanSupplier condition) throws Exception {
		int held = 0;
		// 20 checks in a row × 50 ms make the second held, and a failed check starts the count
		// again; the wait gives up after 30 s.
		for (int i = 0; i < 600 && held < 20; i++) {
			Thread.sleep(50);
			// Each check follows the events queued so far.
			SwingUtilities.invokeAndWait(() -> { });
			held = condition.getAsBoolean() ? held + 1 : 0;
		}
		assertTrue(held >= 20);
	}

	/** A registered frame entry: frame size, projective model shifting x by dx, reference flag. */
	private static Object[][] entry(int dx, boolean reference) {
		Object[] entry = new Object[16];
		// The inverse undoes the forward shift of dx in x.
		double[][] forward = { { 1, 0, dx }, { 0, 1, 0 }, { 0, 0, 1 } };
		double[][] inverse = { { 1, 0, -dx }, { 0, 1, 0 }, { 0, 0, 1 } };
		entry[2] = reference ? "referenceFrameString" : "frame";
		entry[4] = reference;
		entry[6] = 40;
		entry[7] = 30;
		entry[8] = new Object[] { "projective", 0, 0, null, forward };
		entry[9] = new Object[] { "projective", 0, 0, null, inverse };
		return new Object[][] { entry };
	}

	@Test
	void fullCompositionCoversEveryFrameAndReferenceOnlyTheReference() throws Exception {
		Object[][][] table = { entry(0, true), entry(100, false) };
		int[] widths = new int[2];
		for (String mode : new String[] { TalbeVik.compositionModes[0], TalbeVik.compositionNames[1] }) {
			Object[] frame = new Object[47];
			frame[1] = new BufferedImage(40, 30, BufferedImage.TYPE_USHORT_GRAY);
			frame[23] = 65535.0;
			ResamplingWorker worker = new ResamplingWorker(frame, table, 1, mode, TalbeVik.resamplerNames[0], false, 1.0,
					null, false, 1.0, false, "rectilinearProjection", "getComposition", false, 0.0, false, 1);
			worker.run();
			widths[mode.equals(TalbeVik.compositionModes[0]) ? 0 : 1] = ((BufferedImage) ((Object[]) worker.get())[1])
					.getWidth();
		}
		// The reference at 0 plus a frame shifted by 100 give 40 + 100 = 140 in the full
		// composition; the reference composition keeps the reference's 40.
		assertEquals(140, widths[0]);
		assertEquals(40, widths[1]);
	}
}
