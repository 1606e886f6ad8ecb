/*
 * Estimates, per band, a location and optionally a scale from many rectangular regions of either
 * an image (inputData[1]) or a single-band reference array. calculate takes the regions from
 * DataAnalyserTools or from the constructor, then submits LocationTask objects to the shared
 * executor in batches and polls each until it finishes. The samples array those tasks are given
 * access to is then reduced by estimateLocations. If scales are wanted, ScaleTask batches run
 * against those locations and scaleSamples is reduced by estimateScales. With storeResults set,
 * region centres, raw samples and grid bounds are kept in results for getResults until
 * clearResults.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class LocationScaleEstimateWorker extends SwingWorker
{

	/**
	 * Element 1 must be a BufferedImage; a non-null array selects image mode, where width, height
	 * and band count are read from that image in calculate.
	 */
	Object[] inputData;
	String calcMethod, name;
	/**
	 * Indexed [band][region]; scaleSamples is only allocated when scales are computed.
	 */
	double[][] samples, scaleSamples;
	/**
	 * Each row holds inclusive pixel bounds {x0, x1, y0, y1}.
	 */
	int[][] regions;
	int numBands;
	private boolean storeResults;
	private Object[] results;
	private int blockSize;
	/**
	 * Used only without an image, as a width-by-height array indexed x + width * y.
	 */
	double[] referenceData;
	boolean hasImage;
	int width;
	private int height;
	private boolean skipScale;
	private int gridMode, gridCols, gridRows;
	private int blockCount, cellCount;
	boolean hasRegions;
	private boolean applyBackground = false;
	private double[] backgroundMap;
	private boolean quickMode;

	public LocationScaleEstimateWorker(Object[] data, double[] referenceData, String name, String method, boolean retainResults, int size, int width,
			int height, boolean skipScale, int gridMode, int[][] regions, boolean quickMode)
	{
		inputData = data;
		calcMethod = name;
		this.name = method;
		storeResults = retainResults;
		blockSize = size;

		if (inputData != null)
		{
			hasImage = true;
		}
		else
		{
			// Without an image the caller-supplied size and reference array describe the single
			// band.
			hasImage = false;
			this.referenceData = referenceData;
			this.width = width;
			this.height = height;
			if (this.referenceData == null)
			{
			}
		}

		this.skipScale = skipScale;
		this.gridMode = gridMode;

		if (regions != null)
		{
			this.regions = regions;
			hasRegions = true;
		}
		else
		{
			this.regions = null;
			hasRegions = false;
		}
		this.quickMode = quickMode;
	}

	/**
	 * Returns {locations, scales} per band, or null once cancelled; scales stay null when
	 * skipScale is set.
	 */
	protected double[][] calculate()
	{
		if (isCancelled())
			return null;

		int progI;
		setProgress(1);

		if (hasImage)
		{
			width = ((BufferedImage) inputData[1]).getWidth();
			height = ((BufferedImage) inputData[1]).getHeight();
			numBands = ((BufferedImage) inputData[1]).getRaster().getNumBands();
		}
		else
			numBands = 1;

		if (storeResults)
			results = new Object[11];
		// Row 0 receives the per-band locations and row 1 the scales.
		double[][] result = new double[2][numBands];
		double[] scaleResult = null;

		// number of regions handled per batch of parallel tasks
		int batchSize;

		if (!hasRegions)
		{

			// Element 0 holds the regions, elements 1 to 4 the grid columns, rows, block count and
			// cell count.
			Object[] samplePairs = DataAnalyserTools.computeSampleRegions(width, height, blockSize, gridMode, quickMode);
			regions = (int[][]) samplePairs[0];
			gridCols = (Integer) samplePairs[1];
			gridRows = (Integer) samplePairs[2];
			blockCount = (Integer) samplePairs[3];
			cellCount = (Integer) samplePairs[4];
			samplePairs = null;

			// Batch size depends on the first region's size; with x0 = 0 and x1 = 63 its width is
			// 64, since bounds are inclusive.
			batchSize = DataAnalyserTools.allocateBlocks(
					(regions[0][1] - regions[0][0]) + 1, (regions[0][3] - regions[0][2]) + 1, numBands, true);
		}
		else
		{
			// Supplied regions size batches by memory instead: bytes per region times four,
			// divided into memoryBudget. A 64 by 64 three-band byte region gives 12288 bytes and a
			// factor of 49152. This branch reads inputData[1], so supplied regions need image
			// input.
			int sampleBlockSize = (regions[0][1] - regions[0][0] + 1) * (regions[0][3] - regions[0][2] + 1) * numBands;
			long factor = -1;
			int dataType = ((BufferedImage) inputData[1]).getRaster().getDataBuffer().getDataType();
			if (dataType == DataBuffer.TYPE_BYTE)
			{
				factor = sampleBlockSize;
			}
			else if ((dataType == DataBuffer.TYPE_SHORT) | (dataType == DataBuffer.TYPE_USHORT))
			{
				factor = sampleBlockSize * 2;
			}
			else if ((dataType == DataBuffer.TYPE_INT) | (dataType == DataBuffer.TYPE_FLOAT))
			{
				factor = sampleBlockSize * 4;
			}
			else if (dataType == DataBuffer.TYPE_DOUBLE)
			{
				factor = sampleBlockSize * 8;
			}
			factor *= 4;

			batchSize = (int) (DataAnalyserTools.memoryBudget / factor);
		}

		int numSamples = regions.length;
		samples = new double[numBands][numSamples];

		if (!skipScale)
		{
			scaleSamples = new double[numBands][numSamples];
		}

		// master loop

		int count;

		// Regions run in batches of batchSize; with 10 regions and batchSize 4 the batches hold 4,
		// 4 and 2 tasks.
		for (int sampleIdx = 0; sampleIdx < numSamples; sampleIdx += batchSize)
		{
			count = batchSize;
			if (sampleIdx + batchSize > numSamples)
				count = numSamples - sampleIdx;

			if (isCancelled())
			{
				return null;
			}
			LocationTask[] lokationWorkers = new LocationTask[count];

			for (int jobIdx = 0; jobIdx < count; jobIdx++)
			{
				// Each task receives this worker, its global region index and its slot within the
				// batch.
				lokationWorkers[jobIdx] = new LocationTask(this, sampleIdx + jobIdx, jobIdx);
				TalbeVik.taskExecutor.submit(lokationWorkers[jobIdx]);
			}

			for (int jobIdx = 0; jobIdx < count; jobIdx++)
			{
				// Polls every 100 ms rather than blocking, so cancellation is noticed between
				// checks.
				while (lokationWorkers[jobIdx].isDone() == false)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
					}
					if (isCancelled())
					{
						for (int i = 0; i < lokationWorkers.length; i++)
						{
							if (lokationWorkers[i] != null)
							{
								lokationWorkers[i].cancel(true);
								lokationWorkers[i] = null;
							}
						}
						lokationWorkers = null;

					}

					// Location progress spans 5 to 50; region 50 of 100 gives 5 + 22.5, truncated
					// to 27.
					progI = (int) (5 + ((double) (sampleIdx + jobIdx) / (double) numSamples * 45.0));

					setProgress(progI);
				}
				try
				{
					// get rethrows a task's failure; any failure or interruption cancels this
					// whole worker, which the check below acts on.
					lokationWorkers[jobIdx].get();
				}
				catch (InterruptedException e)
				{
					cancel(true);
				}
				catch (ExecutionException e)
				{
					WorkerErrorDialog.showWorkerError(e, new String("CalculateLokationInCropWorker"));
					cancel(true);
				}
				catch (CancellationException e)
				{
					cancel(true);
				}
				lokationWorkers[jobIdx] = null;
				if (isCancelled())
				{
					for (int i = 0; i < lokationWorkers.length; i++)
					{
						if (lokationWorkers[i] != null)
						{
							lokationWorkers[i].cancel(true);
							lokationWorkers[i] = null;
						}
					}
					lokationWorkers = null;
				}
			}
			// Cancels whatever remains of the batch before the next batch or phase starts.
			for (int i = 0; i < lokationWorkers.length; i++)
			{
				if (lokationWorkers[i] != null)
				{
					lokationWorkers[i].cancel(true);
					lokationWorkers[i] = null;
				}
			}
			lokationWorkers = null;
			if (isCancelled())
				return null;
		}

		// Paints each grid cell's pixels with that cell's band 0 location sample, then subtracts
		// this map from the reference data; cells are taken row-major, gridRows times gridCols.
		if (applyBackground)
		{
			backgroundMap = new double[referenceData.length];
			for (int j = 0; j < gridRows; j++)
			{
				int idxRowGrd = j * gridCols;
				for (int i = 0; i < gridCols; i++)
				{
					int idxSec = i + idxRowGrd;
					for (int j3 = regions[idxSec][2]; j3 <= regions[idxSec][3]; j3++)
					{
						int idxRow = width * j3;
						for (int i3 = regions[idxSec][0]; i3 <= regions[idxSec][1]; i3++)
						{
							int idx = i3 + idxRow;
							backgroundMap[idx] = samples[0][idxSec];
						}
					}

				}
			}

			for (int i = 0; i < referenceData.length; i++)
			{
				backgroundMap[i] = referenceData[i] - backgroundMap[i];
			}
		}

		// Both branches estimate locations; the storing branch first records centres, samples and
		// grid data, because samples is released right after estimation.
		if (storeResults == false)
		{
			result[0] = estimateLocations(samples);
			samples = null;
		}
		else
		{
			int[][] sampleLocations = new int[regions.length][2];

			for (int i = 0; i < regions.length; i++)
			{
				// Centres use integer halving: x0 = 0 and x1 = 63 give 31.
				sampleLocations[i][0] = regions[i][0] + (regions[i][1] - regions[i][0]) / 2;
				sampleLocations[i][1] = regions[i][2] + (regions[i][3] - regions[i][2]) / 2;
			}
			results[0] = sampleLocations;
			results[1] = MatrixOperations.copyDoubles2D(samples);
			results[3] = gridCols;
			results[4] = gridRows;
			results[5] = blockCount;
			results[6] = cellCount;
			// Overall bounds come from the first region's left and top and the last region's right
			// and bottom.
			results[7] = regions[0][0];
			results[8] = regions[0][2];
			results[9] = regions[regions.length - 1][1];
			results[10] = regions[regions.length - 1][3];

			sampleLocations = null;

			result[0] = estimateLocations(samples);
			samples = null;
		}

		if (!skipScale)
		{
			scaleResult = new double[numBands];

			// Same batching and polling as the location phase, with each ScaleTask given the
			// per-band locations and progress spanning 50 to 95.
			for (int sampleIdx = 0; sampleIdx < numSamples; sampleIdx += batchSize)
			{
				count = batchSize;
				if (sampleIdx + batchSize > numSamples)
					count = numSamples - sampleIdx;
				if (isCancelled())
				{
					return null;
				}
				ScaleTask[] scaleWorkers = new ScaleTask[count];
				for (int jobIdx = 0; jobIdx < count; jobIdx++)
				{
					scaleWorkers[jobIdx] = new ScaleTask(this, result[0], sampleIdx + jobIdx, jobIdx);
					TalbeVik.taskExecutor.submit(scaleWorkers[jobIdx]);
				}
				for (int jobIdx = 0; jobIdx < count; jobIdx++)
				{
					while (scaleWorkers[jobIdx].isDone() == false)
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
						}
						if (isCancelled())
						{
							for (int i = 0; i < scaleWorkers.length; i++)
							{
								if (scaleWorkers[i] != null)
								{
									scaleWorkers[i].cancel(true);
									scaleWorkers[i] = null;
								}
							}
							scaleWorkers = null;

						}

						progI = (int) (50 + ((double) (sampleIdx + jobIdx) / (double) numSamples * 45.0));
						setProgress(progI);
					}
					try
					{
						scaleWorkers[jobIdx].get();
					}
					catch (InterruptedException e)
					{
						cancel(true);
					}
					catch (ExecutionException e)
					{
						WorkerErrorDialog.showWorkerError(e, new String("CalculateScaleInCropWorker"));
						cancel(true);
					}
					catch (CancellationException e)
					{
						cancel(true);
					}
					scaleWorkers[jobIdx] = null;
					if (isCancelled())
					{
						for (int i = 0; i < scaleWorkers.length; i++)
						{
							if (scaleWorkers[i] != null)
							{
								scaleWorkers[i].cancel(true);
								scaleWorkers[i] = null;
							}
						}
						scaleWorkers = null;
					}
				}
				for (int i = 0; i < scaleWorkers.length; i++)
				{
					if (scaleWorkers[i] != null)
					{
						scaleWorkers[i].cancel(true);
						scaleWorkers[i] = null;
					}
				}
				scaleWorkers = null;
				if (isCancelled())
					return null;
			}
			{
				// When results are stored, the raw scale samples are copied before
				// estimateScales runs and scaleSamples is cleared.
				if (storeResults)
					results[2] = MatrixOperations.copyDoubles2D(scaleSamples);
				scaleResult = estimateScales(scaleSamples);
				scaleSamples = null;
			}
		}
		regions = null;
		setProgress(100);
		result[1] = scaleResult;
		return result;
	}

	/**
	 * Shows a failure from calculate in an error dialog, stays silent on cancellation or
	 * interruption, then drops input and intermediate arrays; results and backgroundMap remain
	 * until clearResults.
	 */
	@Override
	public void done()
	{
		try
		{
			get();
		}
		catch (InterruptedException e2)
		{
		}
		catch (ExecutionException e)
		{
			WorkerErrorDialog.showWorkerError(e, new String("LokationAndScaleEstimateWorker"));
		}
		catch (CancellationException e)
		{
		}

		inputData = null;

		calcMethod = null;
		name = null;
		samples = null;
		scaleSamples = null;
		regions = null;
		referenceData = null;
	}

	/**
	 * Null unless storeResults was set and calculate reached the storing step; slot 2 is filled
	 * only when scales were computed.
	 */
	public Object[] getResults()
	{
		return results;
	}

	public void clearResults()
	{
		results = null;
		backgroundMap = null;
	}

	/**
	 * Reduces each band's samples according to calcMethod; a band whose filterValid result is null
	 * gets 0.0, while the flat method takes the median of all raw values without filtering.
	 */
	public double[] estimateLocations(double[][] values)
	{
		double[] result = new double[values.length];

		for (int idx = 0; idx < values.length; idx++)
		{
			if (calcMethod.equals("lokationForBlackPointCalculation"))
			{
				double[] systemValues = SigmaClipper.filterValid(values[idx]);
				if (systemValues == null)
					result[idx] = 0.0;
				else
				{
					Arrays.sort(systemValues);
					// median of the lowest quarter (or half, or all) of the sorted values
					int numValues = systemValues.length / 4;
					// Example: 10 valid values give 2, the median of the two smallest; 3 values
					// give 3/4 = 0, then 3/2 = 1, the single smallest; 1 value falls back to all
					// of it.
					if (numValues < 1)
					{
						numValues = systemValues.length / 2;
						if (numValues < 1)
							numValues = systemValues.length;
					}
					double[] subset = new double[numValues];
					for (int k = 0; k < numValues; k++)
						subset[k] = systemValues[k];

					systemValues = null;
					result[idx] = Statistics.median(subset, false);
					subset = null;
				}

				systemValues = null;
			}
			else if (calcMethod.equals("lokationForFlatCalculation"))
			{
				result[idx] = Statistics.median(values[idx], false);

			}
			else
			{
				double[] systemValues = SigmaClipper.filterValid(values[idx]);
				if (systemValues == null)
					result[idx] = 0.0;
				else
					result[idx] = Statistics.median(systemValues, false);
				systemValues = null;

			}
		}
		return result;
	}

	/**
	 * Reduces each band's scale samples, after filterValid, to their mean for the flat method or
	 * their median otherwise; a null filter result gives 0.0.
	 */
	public double[] estimateScales(double[][] values)
	{
		double[] result = new double[values.length];

		for (int idx = 0; idx < values.length; idx++)
		{
			double[] systemValues = SigmaClipper.filterValid(values[idx]);
			if (systemValues == null)
				result[idx] = 0.0;
			else
			{
				if (calcMethod.equals("lokationForFlatCalculation"))
					result[idx] = Statistics.mean(systemValues);
				else
					result[idx] = Statistics.median(systemValues, false);
			}
			systemValues = null;
		}
		return result;
	}

	/**
	 * Runs calculate on the worker thread; its double[][] becomes the value done retrieves.
	 */
	@Override
	protected Object doInBackground()
	{
		return calculate();
	}
}
