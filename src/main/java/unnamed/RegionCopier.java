package unnamed;

/**
 * Copies the samples of a ring-shaped region out of a row-major image array.
 */
public class RegionCopier {

	/**
	 * Returns the values inside the outer box (outerX0..outerX1, outerY0..outerY1) and outside the
	 * inner box (innerX0..innerX1, innerY0..innerY1), all bounds included, read row by row from
	 * data with the given row width. For example, a 5 by 5 outer box around a 3 by 3 inner box
	 * gives the 16 border values.
	 */
	public static double[] copyRegion(int outerX0, int outerX1, int innerX0, int innerX1, int outerY0, int outerY1,
			int innerY0, int innerY1, int width, double[] data) {
		// The array is sized for the whole outer box and then trimmed to count, because the inner
		// box may lie partly outside it or be empty.
		double[] values = new double[(outerX1 - outerX0 + 1) * (outerY1 - outerY0 + 1)];
		int count = 0;
		for (int y = outerY0; y <= outerY1; y++) {
			boolean innerRow = (y >= innerY0) && (y <= innerY1);
			for (int x = outerX0; x <= outerX1; x++) {
				if (innerRow && (x >= innerX0) && (x <= innerX1)) {
					continue;
				}
				// The index is x + y * width, so x=2, y=3, width 10 reads data[32]. Bounds outside
				// data throw ArrayIndexOutOfBoundsException.
				values[count++] = data[x + y * width];
			}
		}
		return java.util.Arrays.copyOf(values, count);
	}
}
