/*
 * Writes the 3x3 median of the owner's samples into blurredSamples for each pixel in rows from
 * startRow up to endRow, skipping the first and last column.
 */
package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.SwingWorker;

class MedianFilterWorker extends SwingWorker<Void, Void> implements PropertyChangeListener
{
	/**
	 * The constructor does not clamp these; since a row above and a row below are read, startRow
	 * must be at least 1 and endRow at most the row count minus 1.
	 */
	int startRow, endRow;
	final ImageBlurer owner;

	MedianFilterWorker(ImageBlurer owner, int startRow, int endRow) {
		super();
		this.owner = owner;
		this.startRow = startRow;
		this.endRow = endRow;
	}
	
	@Override public void propertyChange(PropertyChangeEvent evt) {
		// step needed to satisfy implementation
	}

	protected Void filterRows()
	{
		// One nine-slot buffer is reused for every pixel.
		double[] neighbors = new double[9];
		int index;
		for (int r = startRow; r < endRow; r += 1)
		{
			index = owner.width * r;
			for (int c = 1; c < owner.width - 1; c += 1)
			{
				index = c + ((owner.width) * r);
				neighbors[0] = owner.samples[index - 1 - owner.width];
				neighbors[1] = owner.samples[index - owner.width];
				neighbors[2] = owner.samples[(index + 1 - owner.width)];
				neighbors[3] = owner.samples[index - 1];
				neighbors[4] = owner.samples[index];
				neighbors[5] = owner.samples[index + 1];
				neighbors[6] = owner.samples[(index - 1 + owner.width)];
				neighbors[7] = owner.samples[index + owner.width];
				neighbors[8] = owner.samples[index + 1 + owner.width];
				// After sorting, slot 4 holds the median; {5,1,9,3,7,2,8,4,6} sorts to 1 through
				// 9, giving 5.
				Arrays.sort(neighbors);
				owner.blurredSamples[index] = neighbors[4];
			}
		}
		neighbors = null;
		return null;
	}
	
	/**
	* The default {@code doInBackground} calls this to blur the image.
	*/
	@Override protected Void doInBackground() {
		return filterRows();
	}
}
