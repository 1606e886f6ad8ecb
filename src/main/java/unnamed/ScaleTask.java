/*
 * Computes one spread statistic per band for a single region as a task of a
 * LocationScaleEstimateWorker, writing each result into column rowIndex of the estimator's
 * scaleSamples. For each band it reads the region's pixels from image or reference data, filters
 * them through SigmaClipper, and picks the statistic by the estimator's name with levels[i] as
 * center. When hasRegions is false, pixels go into shared per-channel buffers in DataAnalyserTools
 * that are reused between calls. Cancellation is checked between steps, and missing source data
 * cancels the task.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ScaleTask extends SwingWorker<Void, Void> {

	/**
	 * Selects the row of estimator.regions, laid out as {x start, x end, y start, y end}, and the
	 * column of scaleSamples that this task fills.
	 */
	private int rowIndex; 	// index of the region
	/**
	 * Per-band center value that each statistic measures spread around.
	 */
	private double[] levels;
	private int channel;
	final LocationScaleEstimateWorker estimator;

	ScaleTask(LocationScaleEstimateWorker estimator, double[] levels, int rowIndex, int channel) {
		this.estimator = estimator;
		this.rowIndex = rowIndex;
		this.levels = levels;
		this.channel = channel;
	}

	// calculate layer scales of regions
	protected Void computeRows() {
		double[] data = null;
		for (int i = 0; i < estimator.numBands; i++) {
			if (isCancelled()) {
				return null;
			}
			data = null;
			if (estimator.hasImage) {
				if (estimator.inputData == null) {
					// Missing input makes the task cancel itself, and the check below then
					// returns.
					this.cancel(true);
				}	
				if (isCancelled()) {
					return null;
				}
				if (estimator.hasRegions) {
					data = SampleExtractor.extractSamples(estimator.regions[rowIndex][0], estimator.regions[rowIndex][1], 0, -1, 
						estimator.regions[rowIndex][2], estimator.regions[rowIndex][3], 0, -1, estimator.inputData, i);
				} else {
					// Region bounds are inclusive: x from 10 to 19 and y from 5 to 9 give 10 * 5 =
					// 50 values.
					int A = estimator.regions[rowIndex][1] - estimator.regions[rowIndex][0] + 1;
					int B = estimator.regions[rowIndex][3] - estimator.regions[rowIndex][2] + 1;
					// The shared buffer is reallocated only when its length differs from the
					// region size, so equal-sized regions reuse it.
					if (A * B != DataAnalyserTools.analysisBlocks[channel][i].length) {
						DataAnalyserTools.analysisBlocks[channel][i] = null;
						DataAnalyserTools.analysisBlocks[channel][i] = new double[A * B];
					}
					SampleExtractor.extractSamplesInto(estimator.regions[rowIndex][0], estimator.regions[rowIndex][1], estimator.regions[rowIndex][2], estimator.regions[rowIndex][3], 
							estimator.inputData, i, DataAnalyserTools.analysisBlocks[channel][i]);
				}
			} else {
				if (estimator.referenceData == null) {
					this.cancel(true);
				}	
				if (isCancelled()) {
					return null;
				}
				if (estimator.hasRegions) {
					data = SampleExtractor.extractSamples(estimator.regions[rowIndex][0], estimator.regions[rowIndex][1], 0, -1, 
						estimator.regions[rowIndex][2], estimator.regions[rowIndex][3], 0, -1, estimator.width, estimator.referenceData);
				} else {
					int A = estimator.regions[rowIndex][1] - estimator.regions[rowIndex][0] + 1;
					int B = estimator.regions[rowIndex][3] - estimator.regions[rowIndex][2] + 1;
					if (A * B != DataAnalyserTools.analysisBlocks[channel][i].length) {
						DataAnalyserTools.analysisBlocks[channel][i] = null;
						DataAnalyserTools.analysisBlocks[channel][i] = new double[A * B];
					}
					SampleExtractor.extractSamplesInto(estimator.regions[rowIndex][0], estimator.regions[rowIndex][1], estimator.regions[rowIndex][2], estimator.regions[rowIndex][3], 
							estimator.width, estimator.referenceData, DataAnalyserTools.analysisBlocks[channel][i]);
				}
			}
			if (isCancelled()) {
				return null;
			}
			if (estimator.hasRegions) {
				// Filtering may return null, which leads to a stored scale of 0.0.
				data = SigmaClipper.filterValid(data);
				if (data != null) {
					if (estimator.name.equals(TalbeVik.scaleNames[0])) {
						estimator.scaleSamples[i][rowIndex] = Statistics.scaledMedianAbsoluteDeviation(data, levels[i], false);
					} else if (estimator.name.equals(TalbeVik.scaleNames[1])) {
						estimator.scaleSamples[i][rowIndex] = Statistics.biweightMidvariance(data, levels[i]);
					} else if (estimator.name.equals("scaleNegativeSideForBlackPointCalculation")) {
						// At a zero center the upper-side deviation is used; otherwise the lower
						// side is measured.
						if (levels[i] == 0.0) {
							estimator.scaleSamples[i][rowIndex] = Statistics.upperSemiDeviation(data, levels[i], false);
						} else {
							estimator.scaleSamples[i][rowIndex] = Statistics.lowerSemiDeviation(data, levels[i], false);
						}
					} else if (estimator.name.equals("scaleForNormalizationMap")) {
						estimator.scaleSamples[i][rowIndex] = Statistics.stdDevAroundCenter(data, levels[i], false);
					} else if (estimator.name.equals("scaleNegativeSideForFlatCalculation")) {
						// A zero center gives a scale of 0.0 without computing a statistic.
						if (levels[i] == 0.0) {
							estimator.scaleSamples[i][rowIndex] = 0.0;
						} else {
							estimator.scaleSamples[i][rowIndex] = Statistics.lowerMedianAbsoluteDeviation(data, levels[i]);
						}
					}
				} else {
					estimator.scaleSamples[i][rowIndex] = 0.0;
				}
				data = null;
			} else {
				// The filtered copy is kept in the shared secondary buffer for this channel and
				// band, replacing the previous one.
				DataAnalyserTools.secondaryBlocks[channel][i] = null;
				DataAnalyserTools.secondaryBlocks[channel][i] = SigmaClipper.filterValid(
						DataAnalyserTools.analysisBlocks[channel][i]);
				if (DataAnalyserTools.secondaryBlocks[channel][i] != null) {
					if (estimator.name.equals(TalbeVik.scaleNames[0])) {
						estimator.scaleSamples[i][rowIndex] = Statistics.scaledMedianAbsoluteDeviation(DataAnalyserTools.secondaryBlocks[channel][i], levels[i], false);
					} else if (estimator.name.equals(TalbeVik.scaleNames[1])) {
						estimator.scaleSamples[i][rowIndex] = Statistics.biweightMidvariance(DataAnalyserTools.secondaryBlocks[channel][i], levels[i]);
					} else if (estimator.name.equals("scaleNegativeSideForBlackPointCalculation")) {
						if (levels[i] == 0.0) {
							estimator.scaleSamples[i][rowIndex] = Statistics.upperSemiDeviation(DataAnalyserTools.secondaryBlocks[channel][i], levels[i], false);
						} else {
							estimator.scaleSamples[i][rowIndex] = Statistics.lowerSemiDeviation(DataAnalyserTools.secondaryBlocks[channel][i], levels[i], false);
						}
					} else if (estimator.name.equals("scaleForNormalizationMap")) {
						estimator.scaleSamples[i][rowIndex] = Statistics.stdDevAroundCenter(DataAnalyserTools.secondaryBlocks[channel][i], levels[i], false);
					} else if (estimator.name.equals("scaleNegativeSideForFlatCalculation")) {
						if (levels[i] == 0.0) {
							estimator.scaleSamples[i][rowIndex] = 0.0;
						} else {
							estimator.scaleSamples[i][rowIndex] = Statistics.lowerMedianAbsoluteDeviation(DataAnalyserTools.secondaryBlocks[channel][i], levels[i]);
						}
					}
				} else {
					estimator.scaleSamples[i][rowIndex] = 0.0;
				}
			}
			data = null;
		}
		return null;
	}

	@Override
	public void done() {
		// get only surfaces the outcome here; interruption, failure and cancellation are all
		// ignored.
		try {
			get();
		} catch (InterruptedException | ExecutionException | CancellationException ignore) {
		}
		// The levels array is released after the task ends, whatever the outcome.
		levels = null;
	}

	@Override
	protected Void doInBackground() {	
		return computeRows();
	}

}
