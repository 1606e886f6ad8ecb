/*
 * Computes one value per band: the pooled mean absolute deviation of sampled regions from a
 * reference location, divided by that band's normalizer. The reference is either presetReference
 * or row 0 of a LocationScaleEstimateWorker result, polled every 100 ms. Regions come from
 * DataAnalyserTools.computeSampleRegions and are processed in batches of SignalSumWorker jobs on
 * TalbeVik.workerPool. Those jobs read images, cropBounds, numBands and referenceSignal from this
 * object and write their sums into signalSums. Each batch must finish before the next, because
 * batch position picks the shared buffer slot. Cancellation cancels running sub-workers and
 * returns null.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

//////////////////////////////////////////////////////////////////////////////////
////                                                                            ///
////  Per channel: mean absolute deviation of the sampled regions from the      ///
////  reference location, divided by the given normalizer.                      ///
////                                                                            ///
//////////////////////////////////////////////////////////////////////////////////
public class RelativeSnrWorker extends SwingWorker {
	Object[] images;
	/**
	 * One reference value per band, subtracted from every sample by SignalSumWorker.
	 */
	double[] referenceSignal;
	private double[] normalizers;
	/**
	 * This array is indexed [band][region]. Element 0 holds the sum of absolute deviations and
	 * element 1 holds the number of samples used.
	 */
	double[][][] signalSums;
	/**
	 * Each row is {xmin, xmax, ymin, ymax}, with both ends inclusive.
	 */
	int[][] cropBounds;
	int numBands;
	private double[] presetReference;
	private boolean fastMode = false;
	
	public RelativeSnrWorker(Object[] images, double[] normalizers, double[] presetReference, boolean fastMode) {
		this.images = images;
		this.normalizers = normalizers;
		this.presetReference = presetReference;
		this.fastMode = fastMode;
	}
	
	protected double[] computeRelativeSnr() {
		if(isCancelled()) return null;		
		setProgress(1);

		if(presetReference==null) {
			LocationScaleEstimateWorker sub_worker2 = new LocationScaleEstimateWorker(images, null, TalbeVik.locationSettings[1], TalbeVik.scaleSettings[0], false, -1, -1, -1, true, 8, (int[][])null, fastMode); 
			WorkerPools.estimatorPool.submit(sub_worker2);
		    
		// The loop polls until the estimator finishes; if this worker is cancelled meanwhile, the
		// estimator is cancelled too.
		while(!sub_worker2.isDone()) { try {
				Thread.sleep(100);
			} catch (InterruptedException e) { }
			if (super.isCancelled()) 
			{
				sub_worker2.cancel(true);
				sub_worker2=null;
				return null;
			}	   
		}

		double[][] locdata= null;
		  // Any failure cancels this worker, so the isCancelled check below returns null before
		  // locdata is read.
		  try
	       {
			locdata=(double[][])sub_worker2.get();
	       }
	       catch(InterruptedException e)
	       {
	    	   cancel(true);
	       }
	       catch(ExecutionException e)
	       {
	    	   WorkerErrorDialog.showWorkerError(e, new String("LokationAndScaleEstimateWorker")); 
	    	   cancel(true);
	       }
	       catch(CancellationException e)
	       {
	    	   cancel(true);
	       }
		    sub_worker2=null;
		    if(isCancelled()) return null;
		  referenceSignal = locdata[0];
		  locdata= null;
	} else {
		referenceSignal = presetReference;
	}
		
    	int w=((BufferedImage)images[1]).getWidth();
    	int h=((BufferedImage)images[1]).getHeight();
    	
    	this.numBands=((BufferedImage)images[1]).getRaster().getNumBands();
        // Only element 0 of the returned array, the region bounds, is used.
        cropBounds = (int[][])DataAnalyserTools.computeSampleRegions(w, h, -1, 0, fastMode)[0];
		int l=cropBounds.length;
		signalSums=new double[numBands][l][2];
		
		// The buffer slots are sized from the first region, and the returned count is the batch
		// size. Region k+i uses slot i.
		int numberOfSignals = DataAnalyserTools.allocateBlocks(
				cropBounds[0][1]-cropBounds[0][0]+1,
				cropBounds[0][3]-cropBounds[0][2]+1,
				this.numBands, 
				true);
		
	   // With l=10 regions and a batch of 4, k takes 0, 4 and 8, and the batches hold 4, 4 and 2
	   // jobs.
	   for(int k=0; k<l; k+=numberOfSignals) {

		int actualNumberOfSignals = 0;
		if (k+numberOfSignals<=l)  
			  {
			  	actualNumberOfSignals = numberOfSignals;
			  }
			  else
			  {
			  	actualNumberOfSignals = l-k;
			  }
			  
		   SignalSumWorker[] sub_worker=new SignalSumWorker[actualNumberOfSignals];
		   for(int i=0; i<actualNumberOfSignals; i++)
		   {
			   sub_worker[i]=new SignalSumWorker(this, k+i, i);       
			   TalbeVik.workerPool.submit(sub_worker[i]);
		   }
	
		   for(int i=0; i<actualNumberOfSignals; i++) {

		while(sub_worker[i].isDone()==false) { try {
				Thread.sleep(100);
			} catch (InterruptedException e) { }
			// All unfinished jobs in the batch are cancelled before returning.
			if (super.isCancelled()) 
			{
				for (int ii=0; ii < sub_worker.length; ii++)
				{
					if (sub_worker[ii] != null)
					{
						if (sub_worker[ii].isDone()==false) { sub_worker[ii].cancel(true); }
						sub_worker[ii]=null;		
					}
				}
				sub_worker=null;
				return null;
			}	  
			// Progress runs from 5 to 95. With k+i=5 of l=10, it is 5+90*0.5=50. It updates only
			// while a job is still being waited on.
			setProgress((int) (5+90*((double)(k+i))/(double)l) ); 
		}

		  try
	       {
			   sub_worker[i].get();
			   sub_worker[i]=null;
	       }
	       catch(InterruptedException e)
	       {
	    	   cancel(true);
	       }
	       catch(ExecutionException e)
	       {
	    	   WorkerErrorDialog.showWorkerError(e, new String("SumSignalInCropWorker"));
	    	   cancel(true);
	       }
	       catch(CancellationException e)
	       {
	    	   cancel(true);
	       }
		    // A failed or cancelled job cancels this worker, which stops the remaining batches.
		    if(isCancelled()) return null;

		   }
		   sub_worker=null;
	  }
	   cropBounds= null;
	   double[] returnValues = computeSnrRatios( signalSums, normalizers );
	   setProgress(100);
	   return returnValues; 
	}  
		
	@Override 
	public void done() {
		
		try
		{
			get();
		}
		catch (InterruptedException ie) {}

		catch (ExecutionException ee)
		{
			WorkerErrorDialog.showWorkerError(ee, new String("RelativeSNREstimateWorker"));
		}
		catch (CancellationException ce) {}
		
		// References are dropped once the result has been fetched or the failure reported.
		images=null;
		referenceSignal=null;
		normalizers=null;
		signalSums= null;
		cropBounds= null;
	} 
	
		
	/**
	 * Deviations and counts are pooled over all regions before dividing. Diffs of 30 and 50 with
	 * counts of 10 and 10 give 80/20=4, and a normalizer of 2 yields 2. If every count is 0, the
	 * division gives NaN.
	 */
	private double[] computeSnrRatios( double[][][] input, double[] normalizers )
	{
		int N=input.length;
		double[] signalRatios = new double[N];
    	for(int c=0; c<N; c++)
    	{
    		double diff = 0;
    		double pixelCountSum=0;
    		for(int p=0; p<input[c].length;p++)
    		{
    			diff+=input[c][p][0];
    			pixelCountSum+=input[c][p][1];
    		}
    		signalRatios[c]=(diff/pixelCountSum)/normalizers[c];
    	}
		return signalRatios;
	}
		
	
	@Override
	protected Object doInBackground() {
		return this.computeRelativeSnr();
	  }
}
