/*
 * Scales the bands of the BufferedImage in sources[1] in place, clamping each result to between 0
 * and Statistics.maxPixelValue. Rows are cut into TalbeVik.threadCount blocks, and each block goes
 * to a MultiplyRowsWorker submitted to TalbeVik.executor. Those workers read this object's package
 * fields, which are filled before submission. This worker then polls them, reports progress and
 * cancels them all if it is itself cancelled.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class MultiplyChannelsWorker extends SwingWorker {
	
	Object[] sources;
	private double gain0;
	private double gainLow;
	private double gainHigh;
	double[] bandFactors;
	private double gain2;
	int bandCount;
	int imageWidth;
	double maxSample;

	public MultiplyChannelsWorker(Object[] sources, 
			double redGain, double greenGain, double blueGain, double gain2) {			
		
		this.sources = sources;
		gain0 = redGain;
		gainLow = greenGain;
		gainHigh = blueGain;
		this.gain2 = gain2;
	}
		
	protected Void multiplyChannels(){

		if (isCancelled()) return null;
		this.setProgress(1);
		
		// All four gains at 1.0 would leave the samples unchanged, so no work is scheduled.
		if (gain0 == 1.0 && gainLow == 1.0 && gainHigh == 1.0 && gain2 == 1.0) return null;
		bandCount = ((BufferedImage)sources[1]).getRaster().getNumBands();
		// Single-band images are left untouched.
		if (bandCount == 1) return null;
		
		//Prepare blocks
		int imageHeight = ((BufferedImage)sources[1]).getHeight();
		imageWidth = ((BufferedImage)sources[1]).getWidth();
		maxSample = Statistics.maxPixelValue(sources);
		int blockCount = TalbeVik.threadCount;
		// The +1 makes the blocks cover every row: height 100 with 8 blocks gives 13 rows each,
		// and the last block, 91..104, is clamped to 100.
		int blockHeight = (imageHeight/blockCount)+1;
		int[][] blockBoundary = new int[blockCount][2];
		for (int i=0; i<blockCount; i++) {
		  blockBoundary[i][0] = i*blockHeight;
		  blockBoundary[i][1] = i*blockHeight + blockHeight;
		  // When blocks outnumber rows, trailing blocks end before they start and their workers
		  // process no rows.
		  if (blockBoundary[i][1] > imageHeight) blockBoundary[i][1] = imageHeight;
		}
		
		// Indices 0 to 2 are written; index 2 only when the image has a third band.
		bandFactors = new double[bandCount];
	
		bandFactors[0] = gain0;
	  bandFactors[1] = (gainLow + gainHigh)/2.0d;
		if (bandCount > 2) bandFactors[2] = gain2;
		
		this.setProgress(10);
		
		
		MultiplyRowsWorker[] worker = new MultiplyRowsWorker[blockCount];
		
		//  Create and execute one SwingWorker per image row block;
    //  the SwingWorker constructor specifies block start and end rows.
		for (int i=0; i<blockCount; i++) {
		   worker[i] = new MultiplyRowsWorker( this, blockBoundary[i][0], blockBoundary[i][1] );
		   TalbeVik.executor.submit(worker[i]);
		}
			
		// Poll the SwingWorker progress property and update Progress bar as necessary
		for (int i=0; i< blockCount; i++){
		 	// Blocks are awaited in order, with a check for cancellation every 100 ms.
		 	while (!worker[i].isDone()){	 					 	 	
	 	    try{ Thread.sleep(100);}  catch (InterruptedException igonored){}
	 	    if (isCancelled()) {
	 	    	for (int jj=0; jj<worker.length; jj++) {
	 	    		if (worker[jj]!=null &&! worker[jj].isDone()) worker[jj].cancel(true);
	 	    		worker[jj] = null;
	 	    	}
	 	    	worker = null;
	 	      return null;
	 	    }
	    	// Only the first block drives progress, mapping its 0..100 onto 15..95.
	    	if (i==0) this.setProgress ((int)(15 + 0.8*(worker[i].getProgress()))); 
		 	}
					
			try {
				Object obj;
				// get() rethrows a row worker's failure as an ExecutionException, which is shown
				// in a dialog before this worker cancels itself.
				obj = worker[i].get();
		
				obj = null;
        worker[i] =  null;
		  
		  } catch (InterruptedException e) {
	    	this.cancel(true);
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("MultiplyChannelsInBlockWorker"));
	    	this.cancel(true);
		} catch (CancellationException e){
		  this.cancel(true);
	  }

		};
		
		worker = null;
		blockBoundary = null;
		

		if (isCancelled()) return null;
    if (isCancelled()) return null;
		
		this.setProgress(100);

	  return null;
	}

  @Override
  protected Object doInBackground(){
	return multiplyChannels();
  }
			
  /**
   * Runs after doInBackground; get() surfaces any exception from multiplyChannels, and then the
   * image and factor references are dropped.
   */
  @Override
  public void done(){

    try {
    	Object obj = this.get();
    	obj = null;
    } catch (InterruptedException e) {
    } catch (ExecutionException e) {
		WorkerErrorDialog.showWorkerError(e, new String ("ImageObjectApplyChannelMultiplerWorker"));
    } catch (CancellationException ignore){}

    sources = null;
    bandFactors = null;

  }
  
	static double clamp(double  rgbval, double maxval){
		if(rgbval > maxval)  rgbval = maxval;
		else if (rgbval < 0.0 )  rgbval = 0.0;
		return rgbval;
	}
}
