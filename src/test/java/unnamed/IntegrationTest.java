package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.util.BufferedFile;

import org.junit.jupiter.api.Test;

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
		Object[][] table = { { new double[][] { reference[0], reference[1], measured[0], measured[1] } } };
		ImageNormalizer normalizer = new ImageNormalizer(frame, table, 0, TalbeVik.NORMALIZATION_MODES[3], false, false,
				null, null, 0, 0, 0.0);
		normalizer.execute();
		double[][] normalized = NormalizationWorker.frameStatistics((Object[]) normalizer.get());
		for (int b = 0; b < 3; b++) {
			assertEquals(reference[0][b], normalized[0][b], 1.0);
			assertEquals(reference[1][b], normalized[1][b], 1.0);
		}
	}

	/** A 16-bit FITS light: 1000 + offset, plus 40 on odd rows, and a satellite trail along row 11 if asked. */
	private static File fitsLight(File dir, int f, int width, double offset, boolean trail) throws Exception {
		short[][] data = new short[16][width];
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < width; x++)
				data[y][x] = (short) ((trail && y == 11 ? 60000 : 1000 + offset + 40 * (y % 2)) - 32768);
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

	/**
	 * Jobs 8 and 9 as the main window's controls run them: lights with different offsets, registered
	 * with shifts of 0 to 7 pixels, are normalized and saved normalized, then integrated with sigma
	 * clipping in the full composition; the stack is saved in the work directory.
	 */
	@Test
	void lightsAreNormalizedAndIntegratedWithRejectionInTheFullComposition() throws Exception {
		File dir = Files.createTempDirectory("stack").toFile();
		WorkerPools.workingDirectory = dir;
		// the integrator reads at least 8192 pixels per worker thread at a time
		int width = 512 * Math.max(1, TalbeVik.workerThreads);
		File[] files = new File[8];
		for (int f = 0; f < 8; f++)
			files[f] = fitsLight(dir, f, width, 100 * f, f == 5);
		SwingUtilities.invokeAndWait(() -> new TalbeVik());
		await(IntegrationTest::idle);
		WorkerPools.frameRows = null;
		WorkerPools.frameMetaData = null;
		WorkerPools.clearFrames();
		FrameDetailsUpdater load = new FrameDetailsUpdater(false, files, TalbeVik.frameTypes[0], true, false, false, false,
				false, null, null);
		load.addPropertyChangeListener(load);
		WorkerPools.executor.submit(load);
		await(() -> WorkerPools.frameRows != null && WorkerPools.frameRows.length == 8 && idle());
		// ticked in the frame list; star analysis and registration (frame f shifted by f pixels) done
		Object[][] stars = new Object[8][8];
		Object[][][] registration = new Object[8][][];
		for (int i = 0; i < 8; i++) {
			int row = i;
			SwingUtilities.invokeAndWait(() -> WorkerPools.frameTableView.setValueAt(true, row, 0));
			File file = (File) WorkerPools.frameRows[i][2];
			int f = Integer.parseInt(file.getName().replaceAll("\\D", ""));
			stars[i][6] = true;
			stars[i][7] = file;
			registration[i] = entry(f, f == 0);
			registration[i][0][3] = file;
			registration[i][0][4] = true;
			registration[i][0][6] = width;
			registration[i][0][7] = 16;
			registration[i][0][12] = 1.0;
			registration[i][0][13] = new double[] { 1.0, 1.0 };
			registration[i][0][14] = 10;
		}
		WorkerPools.results = stars;
		WorkerPools.registrationResults = registration;
		RegistrationPanel.lastMessage = TalbeVik.registrationModes[0];

		SwingUtilities.invokeAndWait(() -> new NormalizationPanel().actionPerformed(new ActionEvent(this, 0, "fixNormalization")));
		await(() -> NormalizationPanel.stretchEnabled && idle());
		// job 8: the lights saved normalized (additive) to the first light
		File saved = new File(dir, "light7-norm.fits");
		SwingUtilities.invokeAndWait(() -> {
			TalbeVik.normalizeMethodCombo.setSelectedIndex(1);
			new NormalisedLightsSaveListener().actionPerformed(new ActionEvent(this, 0, "saveNormalisedLights"));
		});
		await(() -> saved.exists() && idle());
		short[][] normalized = (short[][]) new Fits(saved).readHDU().getKernel();
		assertEquals(1040.0, normalized[3][width / 2] + 32768.0, 2.0);

		SwingUtilities.invokeAndWait(() -> {
			TalbeVik.normalizationModeComboBox.setSelectedIndex(1);
			TalbeVik.integrationModeComboBox.setSelectedItem(TalbeVik.x[1]);
			TalbeVik.compositionComboBox.setSelectedItem(TalbeVik.compositionModes[0]);
			new IntegrationPanel().actionPerformed(new ActionEvent(this, 0, "stackLights"));
		});
		await(() -> dir.list((d, name) -> name.startsWith("St-")).length > 0 && IntegrationPanel.progressMonitor == null);

		BasicHDU<?> stack = new Fits(dir.listFiles((d, name) -> name.startsWith("St-"))[0]).readHDU();
		float[][] data = (float[][]) stack.getKernel();
		// the full composition covers every shifted frame
		assertEquals(width + 7, stack.getAxes()[1]);
		// additive normalization to the first light, and the trail of light 5 rejected
		int x = width / 2;
		assertEquals(1040.0, data[3][x] * 65535.0, 2.0);
		assertEquals(1040.0, data[11][x] * 65535.0, 2.0);
	}

	private static boolean idle() {
		return WorkerPools.ready && WorkerPools.runningWorkers.get() == 0 && WorkerPools.activeWorkers.get() == 0;
	}

	private static void await(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(condition.getAsBoolean());
	}

	/** A registered frame entry: frame size, projective model shifting x by dx, reference flag. */
	private static Object[][] entry(int dx, boolean reference) {
		Object[] entry = new Object[16];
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
			worker.execute();
			widths[mode.equals(TalbeVik.compositionModes[0]) ? 0 : 1] = ((BufferedImage) ((Object[]) worker.get())[1])
					.getWidth();
		}
		assertEquals(140, widths[0]);
		assertEquals(40, widths[1]);
	}
}
