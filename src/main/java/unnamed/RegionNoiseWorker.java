package unnamed;

import javax.swing.SwingWorker;

/**
 * Computes the noise result of one region for every band and stores it in owner.results[band][id].
 */
class RegionNoiseWorker extends SwingWorker {

	private int id;
	private int tag;
	
	final MultiResolutionNoiseWorker owner;
	
	/**
	 * id selects the region and result column; tag selects the shared sample block slot, which
	 * must not be used by another worker at the same time.
	 */
	RegionNoiseWorker(MultiResolutionNoiseWorker owner, int id, int tag) {
		this.owner = owner;
		this.id = id;
		this.tag = tag;
	}
	
	protected Void computeRegion() {
		// each of these should be responsible for extracting the bands for the region
		// then estimating the noise for each band

		int regionWidth, regionHeight;
		
		for (int ch = 0; ch < this.owner.bandCount; ++ch) {
			if (this.isCancelled())
				return null;

			// we need to extract the subframes. The sample blocks are reallocated when the region size differs. 	
			// We extract the sample blocks for each region

			if (this.owner.fromImage) {
				regionWidth = owner.regions[this.id][1] - owner.regions[this.id][0] + 1;
				regionHeight = owner.regions[this.id][3] - owner.regions[this.id][2] + 1;

				// The slot is reused across groups, so it is reallocated only when the region size
				// differs from the previous one.
				if (regionWidth * regionHeight != DataAnalyserTools.analysisBlocks[this.tag][ch].length) {
					DataAnalyserTools.analysisBlocks[this.tag][ch] = null;
					DataAnalyserTools.analysisBlocks[this.tag][ch] = new double [regionWidth * regionHeight];
				}

				SampleExtractor.extractSamplesInto(owner.regions[this.id][0], owner.regions[this.id][1], owner.regions[this.id][2], owner.regions[this.id][3], this.owner.images, ch, DataAnalyserTools.analysisBlocks[this.tag][ch]);

			} else {
				regionWidth = owner.regions[this.id][1] - owner.regions[this.id][0] + 1;
				regionHeight = owner.regions[this.id][3] - owner.regions[this.id][2] + 1;

				if (regionWidth * regionHeight != DataAnalyserTools.analysisBlocks[this.tag][ch].length) {
					DataAnalyserTools.analysisBlocks[this.tag][ch] = null;
					DataAnalyserTools.analysisBlocks[this.tag][ch] = new double [regionWidth * regionHeight];
				}

				// The data plane has one band, so ch has no effect on this extraction.
				SampleExtractor.extractSamplesInto(owner.regions[this.id][0], owner.regions[this.id][1], owner.regions[this.id][2], owner.regions[this.id][3], owner.width, owner.data, DataAnalyserTools.analysisBlocks[this.tag][ch]);

			}

			regionWidth = owner.regions[this.id][1] - owner.regions[this.id][0] + 1;
			regionHeight = owner.regions[this.id][3] - owner.regions[this.id][2] + 1;
			
			if (this.isCancelled())
				return null;
			
			// now we can compute the noise parameter
			owner.results[ch][this.id] = SolutionCost.computeCost(DataAnalyserTools.analysisBlocks[this.tag][ch], regionWidth, regionHeight, this.owner.sigma);		

		}	// end of for ch

		return null;

	}
	
	/**
	 * Errors are swallowed here; the owner sees them through its own get() call.
	 */
	public void done() {
		
		try {
			this.get();
		} catch (InterruptedException ignore) {	
			// nothing to do
		} catch (java.util.concurrent.ExecutionException e) {
			// nothing to do
		}
		catch (java.util.concurrent.CancellationException ce) {
		}
		
	}
	
	@Override
	protected Object doInBackground() {
		return this.computeRegion();
	}
	
}
