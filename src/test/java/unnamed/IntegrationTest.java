package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.nio.file.Files;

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

	/** A loader that hands the integrator a frame made by the test. */
	private static GeneralImageLoader loader(BufferedImage image) {
		Object[] frame = new Object[47];
		frame[1] = image;
		frame[23] = 65535.0;
		return new GeneralImageLoader(null, "linearImage", false, null, 1.0, 1.0, 1.0, false, null, null, false, false,
				false, null, null, false, null, null, false, null, null, false, null, null, false, null, 0, null, null,
				null, false, false, false, 1.0, 1.0, null, false, null, null, null, null, null, false, 0.0, null, false,
				null, false) {
			@Override
			public Object doInBackground() {
				return frame;
			}
		};
	}

	@Test
	void sigmaClippingRejectsASatelliteTrail() throws Exception {
		WorkerPools.workingDirectory = Files.createTempDirectory("stack").toFile();
		IntegrationPanel.progressMonitor = new ProgressPanel(null, "6) INTEGRATE", "test", true, false, null);
		int frames = 8;
		// the integrator reads at least 8192 pixels per worker thread at a time
		int width = 512 * Math.max(1, TalbeVik.workerThreads);
		GeneralImageLoader[] loaders = new GeneralImageLoader[frames];
		for (int f = 0; f < frames; f++) {
			BufferedImage image = new BufferedImage(width, 16, BufferedImage.TYPE_USHORT_GRAY);
			for (int y = 0; y < 16; y++)
				for (int x = 0; x < width; x++)
					image.getRaster().setSample(x, y, 0, 1000 + f % 3);
			if (f == 5)
				for (int x = 0; x < width; x++)
					image.getRaster().setSample(x, 10, 0, 60000);
			loaders[f] = loader(image);
		}
		ImageIntegrator integrator = new ImageIntegrator(loaders, false, null, TalbeVik.combineMethods[0], false, 3, 2.0,
				"none", TalbeVik.frameTypes[3], TalbeVik.z[1], null, false, false, false, false, false, -1, null, 0, "",
				false, null, false, null);
		integrator.execute();
		while (!integrator.isDone()) {
			if (integrator.frameDetailsReady)
				integrator.finished = true;
			Thread.sleep(20);
		}
		BufferedImage stack = (BufferedImage) ((Object[]) integrator.get())[1];
		// frames 0..7 hold 1000 + f % 3: the mean of all is 1000.875, without frame 5 it is 1000.714
		assertEquals(1000.875, stack.getRaster().getSampleDouble(3, 3, 0), 1.0);
		assertEquals((8 * 1000.875 - 1002) / 7, stack.getRaster().getSampleDouble(3, 10, 0), 1.0);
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
