package unnamed;

/**
 * Chooses the sample (tile) size of the Local Normalization Correction location maps.
 */
public class IntegrationSlotFinder {

	/** Candidate tile sizes in pixels, largest first. */
	private static final int[] TILE_SIZES = { 256, 128, 64, 32 };

	/**
	 * Returns the largest tile size at which even the smallest light (frameAreas[light][2]
	 * covered pixels, at most width x height) still holds four tiles per term of the LNC
	 * polynomial of the named degree, or -1 when no size does or the name has no degree.
	 */
	public static int findSlot(int width, int height, int frameCount, String degreeName, double[][] frameAreas) {
		int degree = IntegrationMethods.degreeOf(degreeName);
		if (degree == 0)
			return -1;
		// Without frameAreas the full frame area is the limit.
		double smallestArea = (double) width * height;
		for (int f = 0; f < frameCount; f++)
			if (frameAreas != null && frameAreas[f][2] < smallestArea)
				smallestArea = frameAreas[f][2];
		// Example: degree 2 needs 4·6 = 24 tiles, so 256 pixel tiles need at least 24·65536 =
		// 1572864 covered pixels.
		int needed = 4 * IntegrationMethods.termCount(degree);
		for (int size : TILE_SIZES)
			if (smallestArea / ((double) size * size) >= needed)
				return size;
		return -1;
	}
}
