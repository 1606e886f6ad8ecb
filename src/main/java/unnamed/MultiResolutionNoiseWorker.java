/*
 * Estimates noise for each band of either an image set or a single raw double array. It splits the
 * frame into sample regions, computes a cost-based noise figure for each region in parallel, and
 * reduces the per-region values to one set of figures per band. computeEstimates first fills the
 * fields that RegionNoiseWorker tasks read: dimensions, band count, sigma, regions and the results
 * grid. It then submits those tasks to a shared pool in groups, and each task writes its entries
 * into results[band][region]. Once every group has finished, the results are unpacked into three
 * per-band arrays and reduced by estimateSigmas, computeSigmas and computeCounts.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;

import javax.swing.SwingWorker;

public class MultiResolutionNoiseWorker extends SwingWorker {
	Object[] images;
	double sigma;
	Object[][] results;

	int [][] regions;

	int bandCount;
	
	boolean fromImage;
	private int height;
	
	double [] data;
	
	int width;
	private int tileSize;
	private boolean reportMode;
	
	/**
	 * With a non-null images array, dataIn, widthIn and heightIn are ignored and the size is read
	 * later from images[1]; otherwise the data array is treated as one band of widthIn by heightIn
	 * values.
	 */
	public MultiResolutionNoiseWorker(Object [] images, double [] dataIn, int widthIn, int heightIn, int tileSize, boolean reportMode) {
		this.images = images;
		if (this.images != null)
			this.fromImage = true;
		else {
			this.fromImage = false;
			this.data = dataIn;
			this.width = widthIn;
			this.height = heightIn;	
		}
		
		this.tileSize = tileSize;
		this.reportMode = reportMode;
		
	}
	
	protected Object[] computeEstimates() {
		if (this.isCancelled())
			return null;
		
		this.setProgress(1);		
		
		// In image mode, width, height and band count come only from the element at index 1, which
		// must be a BufferedImage.
		if (this.fromImage) {
			// read the dimensions and band count from the image
			this.width = ((BufferedImage)this.images[1]).getWidth();
			this.height = ((BufferedImage)this.images[1]).getHeight();
			
			this.bandCount = ((BufferedImage)this.images[1]).getRaster().getNumBands();
			
			// sigma is passed unchanged to SolutionCost.computeCost for every region and band.
			this.sigma = Statistics.maxPixelValue(this.images);
			
		} else {
			this.bandCount = 1;			
			this.sigma = Statistics.max(this.data);
		}
		
		// the first entry holds the sample regions
		this.regions = (int[][]) DataAnalyserTools.computeSampleRegions(this.width, this.height, -1, this.tileSize, this.reportMode)[0];
		
		int regionCount = this.regions.length;

		// Results are indexed by band and then region, and each region index is handed to exactly
		// one RegionNoiseWorker.
		this.results = new Object[this.bandCount][regionCount];	
		int passCount;
		int blockSize;
		int ch;

		// Region bounds are inclusive, so a region from column 0 to 63 is 64 wide. Only the first
		// region's size is given to allocateBlocks, whose return value becomes the group size; a
		// task reallocates its buffer when a region's size differs.
		blockSize = regions[0][1] - regions[0][0] + 1;
		ch = regions[0][3] - regions[0][2] + 1;
		int blocksPerGroup = DataAnalyserTools.allocateBlocks(blockSize, ch, bandCount, false); 
			
		// here we need to crop the images and build the sample blocks
		// this needs to be done for each region and channel, in parallel 
		
		for (int i = 0; i < regionCount; ) {
			// For example, 10 regions with a group size of 4 give groups starting at 0, 4 and 8,
			// and the last group has a limit of 2.
			int limit = blocksPerGroup;
			
			// handle overflow and conform to number of regions, process the rest
			if ((i + blocksPerGroup) > regionCount)
				limit = regionCount - i;
			

			// each of these should be responsible for extracting the bands for the region
			// then estimating the noise for each band
			RegionNoiseWorker [] regionNoiseWorker = new RegionNoiseWorker [limit];
			
			for (int j = 0; j < limit; ++j) {
				
				// The third argument j picks the buffer slot in DataAnalyserTools.analysisBlocks,
				// so slots are reused by every group; a group is fully awaited before the next one
				// is submitted.
				regionNoiseWorker [j] = new RegionNoiseWorker(this, i+j, j);
				
				TalbeVik.workerPool.submit(regionNoiseWorker [j]);
				

			}	// end of for j

			// wait here for thread completion, then update progress bar
			for (int j = 0; j < limit; ++j) {
				// small loop to cancel all resources if the process gets cancelled
				while (!regionNoiseWorker [j].isDone()) {
					// Polling every 100 ms instead of blocking in get lets a cancel of this worker
					// reach every unfinished task in the group.
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// nothing to do
					}	

					if (this.isCancelled()) {						
						for (passCount = 0; passCount < regionNoiseWorker.length; ++passCount) {
							if (regionNoiseWorker [passCount] != null)
								if (!regionNoiseWorker [passCount].isDone()) {
									regionNoiseWorker [passCount].cancel(true);
								}
							regionNoiseWorker [passCount] = null;
						}
						
						regionNoiseWorker = null;
						
						return null;
					}		
					// Progress spans 5 to 95 across the regions; with 20 regions, waiting on
					// region index 10 reports 5 + 90*10/20 = 50.
					this.setProgress((int) (5 + 90 * (((double) (i + j)) / ((double) regionCount))));

				}	// end of while !regionNoiseWorker

				try {
					
					// get rethrows a task's failure; any failure, interruption or cancellation
					// cancels this worker, so the check below returns null.
					regionNoiseWorker[j].get();
					
					regionNoiseWorker[j] = null;					

				} catch (InterruptedException ignore) {	
					this.cancel(true);
				} catch (java.util.concurrent.ExecutionException e) {
			        WorkerErrorDialog.showWorkerError(e, new String("MRSGaussianNoiseEstimateInCropWorker"));
			        this.cancel(true);
			    
				}	catch (java.util.concurrent.CancellationException ce) {
					this.cancel(true);
				}
				
				if (this.isCancelled()) {
					return null;
				}
						
			}	// end of for j
			
			regionNoiseWorker = null;		
			
			// advance to the next group
			
			i += blocksPerGroup;
			
		}	// end of for i
		
		this.regions = null;
		
		double [][] levelSigmas = new double [this.bandCount][regionCount];
		double [][] meanDeviations = new double [this.bandCount][regionCount];
		int [][] coefficientCounts = new int [this.bandCount][regionCount];
				
		Object [] resultEntryX;
		
		for (ch = 0; ch < this.bandCount; ++ch) {
			for (passCount = 0; passCount < regionCount; ++passCount) {
				
				// Each entry is the Object array that computeCost returned; indices 0, 2 and 3
				// hold a level sigma, a mean deviation and a coefficient count, and index 1 is not
				// read.
				resultEntryX = (Object []) this.results[ch][passCount];
					
				levelSigmas[ch][passCount] = (double) resultEntryX[0]; 
				meanDeviations[ch][passCount] = (double) resultEntryX[2]; 
				coefficientCounts[ch][passCount] = (int) resultEntryX[3];
				
				resultEntryX = null;
					
			}	// end of for passCount						
		}	// end of for ch
		
		this.results = null;
		

		if (this.isCancelled()) {
			return null;
		}

		// Per band, the result holds the clipped median sigma, the mean deviation and the mean
		// count, in that order.
		Object [] resultEntry = new Object [3];
		
		
		resultEntry[0] = this.estimateSigmas(levelSigmas);
		resultEntry[1] = this.computeSigmas(meanDeviations);
		resultEntry[2] = this.computeCounts(coefficientCounts);
		
		levelSigmas = null;
		meanDeviations = null;
		coefficientCounts = null;
		
		this.setProgress(100);

		return resultEntry;		
	}

	/**
	 * Runs after completion on the event thread; a background failure is shown in a dialog, and
	 * the large arrays are released in every case.
	 */
	public void done() {
		try {
			this.get();
		} catch (InterruptedException ignore) {}
		catch (java.util.concurrent.ExecutionException e) {
	        WorkerErrorDialog.showWorkerError(e, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
		}
		catch (java.util.concurrent.CancellationException ce) {}

		this.images = null;

		this.results = null;
		this.regions = null;
		this.data = null;

	}

	/**
	 * For each band, sigma-clips the region values with mode 1 of sigmaClipModes at 3.0 and takes
	 * the median of what remains; a null clip result gives 0.
	 */
	public double [] estimateSigmas(double [][] level) {
		double [] sigmas = new double [level.length];
		double [] sumArray;
		
		for (int x = 0; x < level.length; ++x) {
		
			sumArray = SigmaClipper.clipDoubleArray(TalbeVik.sigmaClipModes[1], level[x], 1, 3.0d, false, true);
	
			if (sumArray == null)
				sigmas[x] = 0.0d;
			else 
				sigmas[x] = Statistics.median(sumArray, false);
			
			sumArray = null;
		}
		
		return sigmas;
		
	}
	
	/**
	 * Gives, per band, the mean of the values filterValid keeps, or 0 when it returns null.
	 */
	public double [] computeSigmas(double [][] level) {
		double [] sigmas = new double [level.length];
		double [] sumArray;
		
		for (int x = 0; x < level.length; ++x) {
		
			sumArray = SigmaClipper.filterValid(level[x]);
	
			if (sumArray == null)
				sigmas[x] = 0.0d;
			else 
				sigmas[x] = Statistics.mean(sumArray);
			
			sumArray = null;
		}
		
		return sigmas;
		
	}
	
	/**
	 * Gives, per band, the mean of the nonzero counts, or 0 when filterNonZero returns null.
	 */
	public int [] computeCounts(int [][] level) {
		int [] counts = new int [level.length];
		int [] sumArray;
		
		for (int x = 0; x < level.length; ++x) {
		
			sumArray = SigmaClipper.filterNonZero(level[x]);
	
			if (sumArray == null)
				counts[x] = 0;
			else 
				counts[x] = Statistics.mean(sumArray);
			
			sumArray = null;
		}
		
		return counts;
		
	}
	
	@Override
	protected Object doInBackground() {
		return this.computeEstimates();
	}

}
