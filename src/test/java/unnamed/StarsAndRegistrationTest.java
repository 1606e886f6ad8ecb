package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** Jobs 6 and 7: stars found in test-made frames, and a rotated, shifted frame registered. */
class StarsAndRegistrationTest {

	static final int W = 600, H = 400;
	static final double SIGMA = 2.0;

	/** Renders Gaussian stars {x, y, peak} on a noisy background and runs the star analysis. */
	static Object[] analyse(double[][] stars) throws Exception {
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_USHORT_GRAY);
		WritableRaster raster = img.getRaster();
		Random noise = new Random(1);
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				double v = 1000 + noise.nextGaussian() * 10;
				for (double[] s : stars) {
					double r2 = (x - s[0]) * (x - s[0]) + (y - s[1]) * (y - s[1]);
					if (r2 < 200) v += s[2] * Math.exp(-r2 / (2 * SIGMA * SIGMA));
				}
				raster.setSample(x, y, 0, (int) Math.min(65535, v));
			}
		}
		Object[] image = new Object[24];
		image[1] = img;
		StarAnalysisTask task = new StarAnalysisTask(image, false, "test", false, 0, 0);
		task.execute();
		return ((Object[][]) task.get())[0];
	}

	static double[][] randomStars(int n) {
		Random r = new Random(7);
		double[][] stars = new double[n][3];
		for (int i = 0; i < n; i++) {
			stars[i] = new double[] { 30 + r.nextDouble() * (W - 60), 30 + r.nextDouble() * (H - 60), 3000 + r.nextDouble() * 20000 };
		}
		return stars;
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

	@Test
	void registersRotatedShiftedFrame() throws Exception {
		double angle = Math.toRadians(3), tx = 12.5, ty = -7.25, cx = W / 2.0, cy = H / 2.0;
		double[][] ref = randomStars(60);
		double[][] moved = new double[ref.length][];
		for (int i = 0; i < ref.length; i++) {
			double dx = ref[i][0] - cx, dy = ref[i][1] - cy;
			moved[i] = new double[] { cx + Math.cos(angle) * dx - Math.sin(angle) * dy + tx,
					cy + Math.sin(angle) * dx + Math.cos(angle) * dy + ty, ref[i][2] };
		}
		RegistrationTask2 refTask = new RegistrationTask2(analyse(ref), true, null, false, false, false, null, false, "ref", null, "triangles", 1f, 1, 3, "ref");
		refTask.execute();
		Object[] descriptors = (Object[]) refTask.get();
		RegistrationTask2 frameTask = new RegistrationTask2(analyse(moved), false, descriptors, false, false, false, null, false, "ref", "frame", "triangles", 1f, 1, 3, "frame");
		frameTask.execute();
		Object[] result = (Object[]) frameTask.get();
		assertEquals(true, result[4]);
		double[][] framePoints = (double[][]) result[0], refPoints = (double[][]) result[1];
		assertTrue(framePoints.length >= ref.length - 4);
		double[][] h = HomographyUtil.estimateHomography(framePoints, refPoints);
		assertEquals(-angle, Math.atan2(h[1][0] / h[2][2], h[0][0] / h[2][2]), 1e-4);
		double[] mapped = new double[2];
		for (int i = 0; i < ref.length; i++) {
			HomographyUtil.applyHomographyPoint(h, moved[i], mapped);
			assertEquals(ref[i][0], mapped[0], 0.05);
			assertEquals(ref[i][1], mapped[1], 0.05);
		}
	}
}
