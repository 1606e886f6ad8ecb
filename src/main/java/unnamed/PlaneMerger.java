package unnamed;

/**
 * Stacks the 2-D kernels of single-plane FITS HDUs into one 3-axis kernel, plane first, as
 * nom-tam-fits holds a data cube: for BITPIX 16 three short[height][width] planes become one
 * short[3][height][width]. The planes are shared, not copied.
 */
public class PlaneMerger {

	/**
	 * bitpix selects the element type (8 byte, 16 short, 32 int, 64 long, -32 float, -64 double).
	 * Returns null for any other BITPIX.
	 */
	public static Object merge(int bitpix, Object[] planes) {
		// Each plane must already be the 2-D array type that bitpix selects, or the cast throws
		// ClassCastException. A null plane stays null in the cube, and an empty planes array gives
		// a cube with no planes.
		int n = planes.length;
		switch (bitpix) {
			case 8: {
				byte[][][] cube = new byte[n][][];
				for (int i = 0; i < n; i++)
					cube[i] = (byte[][]) planes[i];
				return cube;
			}
			case 16: {
				short[][][] cube = new short[n][][];
				for (int i = 0; i < n; i++)
					cube[i] = (short[][]) planes[i];
				return cube;
			}
			case 32: {
				int[][][] cube = new int[n][][];
				for (int i = 0; i < n; i++)
					cube[i] = (int[][]) planes[i];
				return cube;
			}
			case 64: {
				long[][][] cube = new long[n][][];
				for (int i = 0; i < n; i++)
					cube[i] = (long[][]) planes[i];
				return cube;
			}
			case -32: {
				float[][][] cube = new float[n][][];
				for (int i = 0; i < n; i++)
					cube[i] = (float[][]) planes[i];
				return cube;
			}
			case -64: {
				double[][][] cube = new double[n][][];
				for (int i = 0; i < n; i++)
					cube[i] = (double[][]) planes[i];
				return cube;
			}
			// Any other BITPIX returns null and leaves the planes untouched.
			default:
				return null;
		}
	}
}
