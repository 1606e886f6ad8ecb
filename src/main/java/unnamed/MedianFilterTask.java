package unnamed;

import java.util.Arrays;

import javax.swing.SwingWorker;

/**
 * Applies a 9 by 9 median-style filter to a band of rows of the image, reading image.sourceData
 * and writing image.resultData, in the way of the 7 by 7 and 15 by 15 workers: each output pixel
 * is the median of the 9 column medians in its window. A 4 pixel border is left unwritten.
 */
class MedianFilterTask extends SwingWorker {

	int startRow;
	int endRow;
	final MedianDPFilterWorker image;

	/**
	 * The window reaches 4 pixels in every direction, so a band starting at row 0 is moved to row 4
	 * and endRow (exclusive) is capped at rowCount - 4.
	 */
	public MedianFilterTask(MedianDPFilterWorker image, int startRow, int endRow) {
		this.image = image;
		this.startRow = startRow;
		if (this.startRow == 0) {
			this.startRow = 4;
		}
		this.endRow = endRow;
		// Example: with 100 rows endRow is capped at 96, so row 95, whose window reaches row 99,
		// is the last one written.
		if (this.endRow > image.rowCount - 4) {
			this.endRow = image.rowCount - 4;
		}
	}

	protected Void filterRows() {
		final int windowSize = 9;
		final int middle = 4;
		double[] column = new double[windowSize];
		double[] medians = new double[windowSize];
		for (int row = startRow; row < endRow; row++) {
			// Only columns 4 to columnCount - 5 are written; the side borders keep whatever
			// resultData held.
			for (int col = middle; col < image.columnCount - middle; col++) {
				for (int dx = 0; dx < windowSize; dx++) {
					for (int dy = 0; dy < windowSize; dy++) {
						// column is indexed by dy and holds one source column of the window, top
						// to bottom.
						column[dy] = image.sourceData[(col + dx - middle) + (row + dy - middle) * image.columnCount];
					}
					// Sorting in place reuses the buffers for every pixel; index 4 of nine sorted
					// values is the median.
					Arrays.sort(column);
					medians[dx] = column[middle];
				}
				Arrays.sort(medians);
				image.resultData[col + row * image.columnCount] = medians[middle];
			}
			// Cancellation is checked after each row, so every written row is complete.
			if (isCancelled()) {
				return null;
			}
		}
		return null;
	}

	@Override
	protected Object doInBackground() {
		return filterRows();
	}
}
