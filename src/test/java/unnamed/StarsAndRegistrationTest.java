package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.file.Path;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nom.tam.fits.Fits;
import talbeVik.ConsolePanel;
import talbeVik.TalbeVik;

/** Jobs 6 and 7: stars found in test-made frames; a rotated, shifted light registered and saved registered. */
class StarsAndRegistrationTest {

	static final int W = 600, H = 400;
	static final double SIGMA = 2.0;

	/** Answers the notices of the run; stopped after this class, so it answers no other test's dialog. */
	static DialogDriver dialogs;

	@AfterAll
	static void stopDialogs() {
		if (dialogs != null) dialogs.interrupt();
	}

	/** A 16-bit frame with Gaussian stars {x, y, peak} on a noisy background. */
	static BufferedImage render(double[][] stars, int width, int height) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
		WritableRaster raster = img.getRaster();
		Random noise = new Random(1);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				double v = 1000 + noise.nextGaussian() * 10;
				for (double[] s : stars) {
					double r2 = (x - s[0]) * (x - s[0]) + (y - s[1]) * (y - s[1]);
					if (r2 < 200) v += s[2] * Math.exp(-r2 / (2 * SIGMA * SIGMA));
				}
				raster.setSample(x, y, 0, (int) Math.min(65535, v));
			}
		}
		return img;
	}

	/** Runs the star analysis on a rendered frame. */
	static Object[] analyse(double[][] stars) throws Exception {
		Object[] image = new Object[24];
		image[1] = render(stars, W, H);
		StarAnalysisTask task = new StarAnalysisTask(image, false, "test", false, 0, 0);
		task.execute();
		return ((Object[][]) task.get())[0];
	}

	@Test
	void findsStarsWithCentresAndFwhm() throws Exception {
		double[][] stars = new double[24][];
		for (int i = 0; i < stars.length; i++) {
			stars[i] = new double[] { 60 + 90 * (i % 6) + 0.1 * i, 50 + 90 * (i / 6) + 0.37, 4000 + 700 * i };
		}
		Object[] row = analyse(stars);
		assertEquals(true, row[6]);
		double[][] found = (double[][]) row[3];
		assertEquals(stars.length, found.length);
		int matched = 0;
		for (double[] s : stars) {
			for (double[] f : found) {
				if (Math.hypot(f[1] - s[0], f[2] - s[1]) < 0.05) matched++;
			}
		}
		assertEquals(stars.length, matched);
		double fwhm = 2 * Math.sqrt(2 * Math.log(2)) * SIGMA;
		double[] fwhmRange = (double[]) row[2];
		assertEquals(fwhm, fwhmRange[0], 0.1);
		assertEquals(fwhm, fwhmRange[1], 0.1);
	}

	/** The console window reports the median FWHM of the profiled stars. */
	@Test
	void reportsMedianFwhmInConsole() throws Exception {
		TalbeVik.consoleEnabled = true;
		TalbeVik.console = new ConsolePanel(TalbeVik.consoleJobId);
		TalbeVik.console.start();
		try {
			double[][] stars = new double[12][];
			for (int i = 0; i < stars.length; i++) stars[i] = new double[] { 60 + 90 * (i % 6), 80 + 200 * (i / 6), 4000 + 1500 * i };
			analyse(stars);
			String key = "estimated median FWHM of star profiles  : ";
			CalibrationTest.await(() -> TalbeVik.console.consoleArea != null && TalbeVik.console.consoleArea.getText().contains(key));
			String text = TalbeVik.console.consoleArea.getText();
			String value = text.substring(text.indexOf(key) + key.length(), text.indexOf(" +- ", text.indexOf(key)));
			assertEquals(2 * Math.sqrt(2 * Math.log(2)) * SIGMA, TalbeVik.numberFormat.parse(value).doubleValue(), 0.1);
		} finally {
			TalbeVik.consoleEnabled = false;
			TalbeVik.console.stop();
			TalbeVik.console = null;
		}
	}

	/**
	 * From the main window's buttons: two light files are analysed and registered, the frame's
	 * transform is the known rotation and shift, and the saved registered frames line up.
	 */
	@Test
	void registersAndSavesRotatedShiftedLight(@TempDir Path dir) throws Exception {
		int w = 320, h = 240, n = 25;
		double angle = Math.toRadians(3), tx = 12.5, ty = -7.25, cx = w / 2.0, cy = h / 2.0;
		Random r = new Random(7);
		double[][] ref = new double[n][], moved = new double[n][];
		for (int i = 0; i < n; i++) {
			// random places at least 25 pixels apart, so no two stars blend
			do {
				ref[i] = new double[] { 40 + r.nextDouble() * (w - 80), 40 + r.nextDouble() * (h - 80), 3000 + r.nextDouble() * 20000 };
			} while (tooClose(ref, i));
			double dx = ref[i][0] - cx, dy = ref[i][1] - cy;
			moved[i] = new double[] { cx + Math.cos(angle) * dx - Math.sin(angle) * dy + tx,
					cy + Math.sin(angle) * dx + Math.cos(angle) * dy + ty, ref[i][2] };
		}
		File refFile = dir.resolve("ref.tif").toFile(), movedFile = dir.resolve("moved.tif").toFile();
		ImageIO.write(render(ref, w, h), "tiff", refFile);
		ImageIO.write(render(moved, w, h), "tiff", movedFile);

		dialogs = new DialogDriver();
		SwingUtilities.invokeAndWait(() -> {
			if (CalibrationTest.button(TalbeVik.mainWindow.getContentPane(), "startAlignment") == null) new TalbeVik();
		});
		WorkerPools.workingDirectory = dir.toFile();
		// a new session: once earlier frame list updates are done, the list is cleared as the clear button clears it
		CalibrationTest.await(() -> WorkerPools.ready);
		SwingUtilities.invokeAndWait(() -> SessionData.clearArrays("1) LOAD: Clear"));
		FrameDetailsUpdater updater = new FrameDetailsUpdater(false, new File[] { refFile, movedFile },
				TalbeVik.frameTypes[0], false, false, false, false, false, null, null);
		updater.execute();
		updater.get();
		CalibrationTest.await(() -> WorkerPools.ready && WorkerPools.frameRows != null && WorkerPools.frameRows.length == 2);
		for (Object[] row : WorkerPools.frameRows) row[0] = true;
		CalibrationTest.click("startStarAnalysis");
		CalibrationTest.await(() -> marked(" STAR"));
		CalibrationTest.click("startAlignment");
		CalibrationTest.await(() -> marked(" REG"));

		// The program takes the better of the two lights as its reference: frame a is registered onto b.
		int m = "referenceFrameString".equals(WorkerPools.registrationResults[0][0][2]) ? 1 : 0;
		boolean movedIsReference = !movedFile.equals(WorkerPools.registrationResults[m][0][3]);
		double[][] a = movedIsReference ? ref : moved, b = movedIsReference ? moved : ref;
		double turn = movedIsReference ? angle : -angle;
		assertTrue((int) WorkerPools.registrationResults[m][0][11] >= n - 4);
		double[][] hm = (double[][]) ((Object[]) WorkerPools.registrationResults[m][0][8])[4];
		assertEquals(turn, Math.atan2(hm[1][0], hm[0][0]), 1e-4);
		double[] mapped = new double[2];
		for (int i = 0; i < n; i++) {
			HomographyUtil.applyHomographyPoint(hm, a[i], mapped);
			assertEquals(b[i][0], mapped[0], 0.05);
			assertEquals(b[i][1], mapped[1], 0.05);
		}

		CalibrationTest.click("saveRegisteredLights");
		CalibrationTest.await(() -> WorkerPools.frameRows.length == 4);
		// The saved frames cover both lights, so the reference stands shifted in them: the saved
		// reference is the reference moved by one offset, and the saved frame lines up with it.
		double minX = 0, minY = 0;
		for (double[] corner : new double[][] { { 0, 0 }, { w, 0 }, { 0, h }, { w, h } }) {
			HomographyUtil.applyHomographyPoint(hm, corner, mapped);
			minX = Math.min(minX, mapped[0]);
			minY = Math.min(minY, mapped[1]);
		}
		double[][][] found = new double[2][n][];
		double shiftX = 0, shiftY = 0;
		for (int k = 0; k < 2; k++) {
			String saved = (movedIsReference ? new String[] { "moved-reg.fits", "ref-reg.fits" } : new String[] { "ref-reg.fits", "moved-reg.fits" })[k];
			short[][] data = (short[][]) new Fits(dir.resolve(saved).toFile()).getHDU(0).getKernel();
			for (int i = 0; i < n; i++) {
				found[k][i] = centroid(data, b[i][0] - minX, b[i][1] - minY);
				assertNotNull(found[k][i], saved);
			}
		}
		for (int i = 0; i < n; i++) {
			shiftX += (found[0][i][0] - b[i][0]) / n;
			shiftY += (found[0][i][1] - b[i][1]) / n;
		}
		for (int i = 0; i < n; i++) {
			assertEquals(b[i][0] + shiftX, found[0][i][0], 0.1);
			assertEquals(b[i][1] + shiftY, found[0][i][1], 0.1);
			assertEquals(found[0][i][0], found[1][i][0], 0.1);
			assertEquals(found[0][i][1], found[1][i][1], 0.1);
		}
	}

	/** Centroid of the star near (x, y) in a saved 16-bit FITS frame, above the background. */
	static double[] centroid(short[][] data, double x, double y) {
		for (int it = 0; it < 10; it++) {
			double sw = 0, sx = 0, sy = 0;
			for (int j = (int) Math.round(y) - 4; j <= (int) Math.round(y) + 4; j++) {
				for (int i = (int) Math.round(x) - 4; i <= (int) Math.round(x) + 4; i++) {
					if (j < 0 || i < 0 || j >= data.length || i >= data[0].length) return null;
					double v = data[j][i] + 32768 - 1050;
					if (v > 0) {
						sw += v;
						sx += v * i;
						sy += v * j;
					}
				}
			}
			if (sw == 0) return null;
			x = sx / sw;
			y = sy / sw;
		}
		return new double[] { x, y };
	}

	static boolean tooClose(double[][] stars, int i) {
		for (int k = 0; k < i; k++) {
			if (Math.hypot(stars[k][0] - stars[i][0], stars[k][1] - stars[i][1]) < 25) return true;
		}
		return false;
	}

	static boolean marked(String mark) {
		for (Object[] row : WorkerPools.frameRows) {
			if (!((String) row[1]).contains(mark)) return false;
		}
		return true;
	}
}
