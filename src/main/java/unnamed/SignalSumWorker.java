/*
 * Computes one region's contribution to a RelativeSnrWorker. For each band, samples for region
 * indx are extracted into the reusable buffer DataAnalyserTools.analysisBlocks[slotNr][c], then
 * filtered by SigmaClipper.filterValid into secondaryBlocks. The absolute deviations from
 * owner.referenceSignal[c] are summed, and the sum and sample count are stored in
 * owner.signalSums[c][indx]. The owner gives each job in a batch a distinct indx and slotNr, so
 * parallel jobs write to separate rows and buffers.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class SignalSumWorker extends SwingWorker {

	final RelativeSnrWorker owner;
	private int indx;
	private int slotNr;
	
	SignalSumWorker(RelativeSnrWorker owner, int i, int slotNr) 
	{ 
		super(); 
		this.owner = owner;

		this.indx=i;
		this.slotNr=slotNr;
	};	
	
    protected Void sumSignal() {
		  
	       if(isCancelled()) return null;
	   
	       for(int c=0; c<owner.numBands; c++)
	       {
	    	   if(isCancelled()) return null;
	    	   
	    	   int xmin=owner.cropBounds[indx][0];
	    	   int xmax=owner.cropBounds[indx][1]; 
	    	   int ymin=owner.cropBounds[indx][2];
	    	   int ymax=owner.cropBounds[indx][3];
	    	   int width = xmax-xmin+1;
	    	   int height = ymax-ymin+1;
								   
			   	// The buffer is replaced only when the region size changes; a 64x64 region needs
			   	// 4096 entries.
			   	if(width*height != DataAnalyserTools.analysisBlocks[slotNr][c].length) 
			   	{
			   	   	DataAnalyserTools.analysisBlocks[slotNr][c] = null; 
			   	   	DataAnalyserTools.analysisBlocks[slotNr][c] = new double[width*height];
			   	}
			   
				SampleExtractor.extractSamplesInto(xmin, xmax, ymin, ymax, owner.images, c, DataAnalyserTools.analysisBlocks[slotNr][c]);
				DataAnalyserTools.secondaryBlocks[slotNr][c] = null;
				// A null result from the filter leaves the region with a count of 0 (see else
				// branch), so it adds nothing to the pooled mean.
				DataAnalyserTools.secondaryBlocks[slotNr][c] = SigmaClipper.filterValid(DataAnalyserTools.analysisBlocks[slotNr][c]);
				if (DataAnalyserTools.secondaryBlocks[slotNr][c] != null) 
				{
					double diff = 0;
					int pixelCount=DataAnalyserTools.secondaryBlocks[slotNr][c].length;
					for(int p=0; p<pixelCount; p++) 
					{
						diff+=Math.abs(DataAnalyserTools.secondaryBlocks[slotNr][c][p]-owner.referenceSignal[c]);
					}
					owner.signalSums[c][indx][0]=diff;
					owner.signalSums[c][indx][1]=pixelCount;
				}
				else
				{
					// no usable samples in this crop
					owner.signalSums[c][indx][0]=0;
					owner.signalSums[c][indx][1]=0;
				}
	       }

	       return null;
	    }
	    
	    /**
	     * The result is discarded; done only reports execution failures.
	     */
	    @Override 
		public void done() {
	    	
			try
			{
				get();
			}
			catch (InterruptedException ie) {}

			catch (ExecutionException ee)
			{
				WorkerErrorDialog.showWorkerError(ee, new String("SumSignalInCropWorker"));
			}
			catch (CancellationException ce) {}
	   
			
		} 

	@Override
	protected Object doInBackground() {
	      return this.sumSignal();
	  }
}
