package unnamed;

/**
 * Gaussian noise estimate of an image plane from its multiresolution support: the first wavelet
 * plane (data minus its WaveletKernel smoothing) is sigma-clipped until the set of noise
 * coefficients no longer changes, and the clipped spread is scaled back to image units.
 */
public class SolutionCost {

	/** Spread of the first wavelet plane of unit Gaussian noise under the 5x5 B3 kernel. */
	private static final double FIRST_PLANE_SIGMA = 0.889;

	/**
	 * Noise of a width by height plane. Returns {noise sigma, first-plane sigma, mean absolute
	 * deviation of the noise coefficients, number of noise coefficients}. maxValue is the largest
	 * value the data can hold; a plane with no positive range gives zeros.
	 */
	public static Object[] computeCost(double[] data, int width, int height, double maxValue) {
		// Returned as is for bad input; slot 3 holds an Integer and the others hold Doubles.
		Object[] result = new Object[] { 0.0d, 0.0d, 0.0d, 0 };
		if (data == null || width < 1 || height < 1 || maxValue <= 0) {
			return result;
		}
		double[][] kernel = WaveletKernel.getKernel();
		int n = width * height;
		double[] plane = new double[n];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				double smooth = 0;
				for (int ky = -2; ky <= 2; ky++) {
					int yy = mirror(y + ky, height);
					for (int kx = -2; kx <= 2; kx++) {
						// Offsets -2..2 index the 5x5 kernel at 0..4; mirror keeps taps at the
						// edges inside the plane.
						smooth += kernel[ky + 2][kx + 2] * data[yy * width + mirror(x + kx, width)];
					}
				}
				plane[y * width + x] = data[y * width + x] - smooth;
			}
		}
		// start from the median absolute deviation, then clip at 3 sigma until stable
		double[] abs = new double[n];
		for (int i = 0; i < n; i++) {
			abs[i] = Math.abs(plane[i]);
		}
		java.util.Arrays.sort(abs);
		// 1.4826 times the median absolute value estimates a Gaussian sigma; for even n, abs[n/2]
		// is the upper middle value.
		double sigma = 1.4826 * abs[n / 2];
		int count = n;
		double meanDeviation = 0;
		// A start sigma of 0 skips the loop, giving a noise of 0 with all n coefficients counted.
		for (int iteration = 0; iteration < 20 && sigma > 0; iteration++) {
			double sum = 0, sumAbs = 0;
			int kept = 0;
			for (int i = 0; i < n; i++) {
				// Strictly below: a value of exactly 3 sigma is dropped.
				if (Math.abs(plane[i]) < 3 * sigma) {
					sum += plane[i] * plane[i];
					sumAbs += Math.abs(plane[i]);
					kept++;
				}
			}
			if (kept == 0) {
				break;
			}
			double newSigma = Math.sqrt(sum / kept);
			meanDeviation = sumAbs / kept;
			// Stable once a round keeps as many as the round before; the first round compares
			// against n.
			boolean stable = kept == count;
			count = kept;
			sigma = newSigma;
			if (stable) {
				break;
			}
		}
		// Scales the first-plane spread back to image noise, so a first-plane sigma of 0.889 gives
		// 1.0.
		result[0] = sigma / FIRST_PLANE_SIGMA;
		result[1] = sigma;
		result[2] = meanDeviation;
		result[3] = count;
		return result;
	}

	/**
	 * Noise of a width by height plane, as computeCost with the plane's own largest absolute value
	 * as its range; index 0 holds the noise sigma.
	 */
	public static Object[] solve(double[] data, int width, int height) {
		double maxValue = 0;
		for (int i = 0; data != null && i < data.length; i++) {
			maxValue = Math.max(maxValue, Math.abs(data[i]));
		}
		// Empty or all-zero data leaves maxValue at 0, so computeCost returns zeros.
		return computeCost(data, width, height, maxValue);
	}

	private static int mirror(int i, int size) {
		// With size 1 the reflection would swap 1 and -1 forever.
		if (size == 1) {
			return 0;
		}
		while (i < 0 || i >= size) {
			// Reflects without repeating the edge: for size 5, -1 gives 1 and 5 gives 3. The loop
			// repeats for offsets that land outside after one reflection.
			i = i < 0 ? -i : 2 * size - 2 - i;
		}
		return i;
	}
}
