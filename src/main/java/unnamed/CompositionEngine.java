package unnamed;

import talbeVik.TalbeVik;

/**
 * Computes the stack composition: the area of the reference frame's coordinate system that the
 * integration covers, and the size of the integrated image at the chosen pixel scale.
 */
public class CompositionEngine {

	/** Set while a composition is computed, so that only one worker computes it at a time. */
	public static volatile boolean busy;

	/**
	 * The composition mode selects the area: the first composition mode (full) covers every
	 * registered frame, the crop mode the crop drawn on the reference frame, "overlap" the two
	 * frames of overlapPair, and any other mode the reference frame. A frame's corners map into
	 * the reference through its registration model frameTable[frame][0][8] (projection flag
	 * projection); a frame without a model, or marked "N/A", keeps its own pixel rectangle.
	 *
	 * @return {x offset, y offset, width, height, scale}: the offset is the composition's top
	 *         left corner in reference pixels, width and height are in output pixels
	 *         (pixelScale output pixels per reference pixel), the scale divides output pixels back into
	 *         reference pixels when resampling
	 */
	public static double[] compose(int refIndex, int frameIndex, int[] overlapPair, int[] frameWidths,
			int[] frameHeights, int originX, int originY, double pixelScale, String compositionMode, int bands,
			int dataType, Object[][][] frameTable, String projection, boolean useCache, int threadCount) {
		// A zero, negative or NaN pixelScale falls back to 1.
		double scale = pixelScale > 0.0 ? pixelScale : 1.0;
		// An out-of-range reference index falls back to frameIndex.
		if (refIndex < 0 || refIndex >= frameWidths.length)
			refIndex = frameIndex;
		// 0 to 3: the outline's extent; 4 and 5: the smallest x and y of a pixel's own position
		double[] bounds = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE,
				Double.MAX_VALUE, Double.MAX_VALUE };
		// With no frames the bounds keep their start values: the offsets stay at Double.MAX_VALUE
		// and the width becomes negative infinity.
		if (compositionMode.equals(TalbeVik.compositionModes[0])) {
			for (int i = 0; i < frameWidths.length; i++)
				addFrame(bounds, frameTable[i][0], frameWidths[i], frameHeights[i], projection);
		} else if (compositionMode.equals("overlap") && overlapPair != null) {
			// With overlapPair null, "overlap" falls through to the reference frame rectangle.
			for (int i : overlapPair)
				addFrame(bounds, frameTable[i][0], frameWidths[i], frameHeights[i], projection);
		} else if (compositionMode.equals(TalbeVik.compositionNames[2]) && WorkerPools.refWidth > 0) {
			// The crop edges are used as given, so the offset is the crop's top left corner.
			bounds[4] = bounds[0] = WorkerPools.cropLeft;
			bounds[1] = WorkerPools.cropRight;
			bounds[5] = bounds[2] = WorkerPools.cropTop;
			bounds[3] = WorkerPools.cropBottom;
		} else {
			bounds[4] = bounds[5] = 0;
			bounds[0] = 0;
			bounds[1] = frameWidths[refIndex];
			bounds[2] = 0;
			bounds[3] = frameHeights[refIndex];
		}
		// rounding noise of the mapped corners (a 90 degree turn leaves 1e-16) does not add a pixel
		double width = Math.ceil((bounds[1] - bounds[0]) * scale - 1e-9);
		double height = Math.ceil((bounds[3] - bounds[2]) * scale - 1e-9);
		// The resampler reads output pixel (0, 0) at the offset, so the offset is the first pixel's
		// position; with a turn the outline's edge lies a pixel (times the size factor) beyond it.
		return new double[] { bounds[4], bounds[5], width, height, scale };
	}

	/** Widens bounds {minX, maxX, minY, maxY} by the frame's outline mapped into the reference. */
	private static void addFrame(double[] bounds, Object[] entry, int width, int height, String projection) {
		Object[] model = (Object[]) entry[8];
		// Such a frame adds its own rectangle, with its first pixel at (0, 0).
		if (model == null || "N/A".equals(entry[5])) {
			bounds[4] = Math.min(bounds[4], 0);
			bounds[5] = Math.min(bounds[5], 0);
			widen(bounds, 0, 0);
			widen(bounds, width, height);
			return;
		}
		double[] p = new double[2];
		double[] r = new double[2];
		// the outline: every pixel of the four borders
		for (int k = 0; k <= width; k++) {
			for (int y : new int[] { 0, height }) {
				p[0] = k;
				p[1] = y;
				DistortionUtils.transformPoint(model, p, r, projection, 0, 0, 1);
				widen(bounds, r[0], r[1]);
			}
		}
		for (int k = 0; k <= height; k++) {
			for (int x : new int[] { 0, width }) {
				p[0] = x;
				p[1] = k;
				DistortionUtils.transformPoint(model, p, r, projection, 0, 0, 1);
				widen(bounds, r[0], r[1]);
			}
		}
		// the positions of the pixels on the borders
		for (int k = 0; k < width; k++) {
			// With height 1 both rows are the same row, which is harmless because only minima are
			// kept.
			for (int y : new int[] { 0, height - 1 }) {
				p[0] = k;
				p[1] = y;
				DistortionUtils.transformPoint(model, p, r, projection, 0, 0, 1);
				bounds[4] = Math.min(bounds[4], r[0]);
				bounds[5] = Math.min(bounds[5], r[1]);
			}
		}
		for (int k = 0; k < height; k++) {
			for (int x : new int[] { 0, width - 1 }) {
				p[0] = x;
				p[1] = k;
				DistortionUtils.transformPoint(model, p, r, projection, 0, 0, 1);
				bounds[4] = Math.min(bounds[4], r[0]);
				bounds[5] = Math.min(bounds[5], r[1]);
			}
		}
	}

	private static void widen(double[] bounds, double x, double y) {
		bounds[0] = Math.min(bounds[0], x);
		bounds[1] = Math.max(bounds[1], x);
		bounds[2] = Math.min(bounds[2], y);
		bounds[3] = Math.max(bounds[3], y);
	}
}
