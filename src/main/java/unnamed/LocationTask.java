package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Computes one location estimate per band for region rowIndex and writes it to
 * estimator.samples[band][rowIndex], by the same rule the estimator applies to the whole set, so
 * tasks for different regions fill different entries of the same array.
 */
class LocationTask extends SwingWorker<Void, Void> {

	private int rowIndex; 	// index of the region
	final LocationScaleEstimateWorker estimator;

	/**
	 * slot, the place of the task in its batch, is not needed: each task reads its own copy of the
	 * region.
	 */
	LocationTask(LocationScaleEstimateWorker estimator, int rowIndex, int slot) {
		this.estimator = estimator;
		this.rowIndex = rowIndex;
	}

	// calculate layer locations of regions
	protected Void computeRows() {
		int[] region = estimator.regions[rowIndex];
		for (int i = 0; i < estimator.numBands; i++) {
			// Checked once per band, so a cancelled task leaves the later bands of this region
			// unwritten.
			if (isCancelled()) {
				return null;
			}
			double[] data;
			// Without an image every band reads referenceData.
			if (estimator.hasImage) {
				data = SampleExtractor.extractSamples(region[0], region[1], 0, -1, region[2], region[3], 0, -1,
						estimator.inputData, i);
			} else {
				data = SampleExtractor.extractSamples(region[0], region[1], 0, -1, region[2], region[3], 0, -1,
						estimator.width, estimator.referenceData);
			}
			// Only column rowIndex is written, so tasks for different regions never write the same
			// entry.
			estimator.samples[i][rowIndex] = estimator.estimateLocations(new double[][] { data })[0];
		}
		return null;
	}

	@Override
	public void done() {
		// get() only consumes the result; failures and cancellation are ignored.
		try {
			get();
		} catch (InterruptedException | ExecutionException | CancellationException ignore) {
		}
	}

	@Override
	protected Void doInBackground() {
		return computeRows();
	}
}
