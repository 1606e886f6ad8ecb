/*
 * Background worker that scans the BufferedImage at index 1 of two image arrays. It collects the
 * bounding box of pixels where both images have a non-zero sample in one band. If that box spans
 * more than 32 pixels on both axes, it returns ImageFrames.copyWithRegionReset applied to the
 * first array with those bounds; otherwise it returns null. Cancellation is checked on each row
 * and before returning. done reports execution failures and drops both image arrays.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

//////////////////////////////////////////////////////////////////////////////////
////  Finds the bounds where both images have non-zero samples and, if that   ///
////  area is large enough, builds image objects for it from the first image. ///
//////////////////////////////////////////////////////////////////////////////////

public class OverlapBoundsWorker extends SwingWorker {
	
	private Object[] secondImages;
	private Object[] firstImages;
	
	public OverlapBoundsWorker(Object[] inputImages, Object[] referenceImages) {
		this.firstImages=inputImages;
		this.secondImages=referenceImages;
	}


	protected  Object[] computeOverlap() {
	 	
		if(isCancelled()) return null;		
		setProgress(1);
				
		int w = ((BufferedImage)secondImages[1]).getWidth();
		int h = ((BufferedImage)secondImages[1]).getHeight();
		int numBands = ((BufferedImage)secondImages[1]).getRaster().getNumBands();
		// Single-band images use band 0 and three-band images use band 1.
		int chosenBand=-1;
		if(numBands==1) chosenBand=0;
		else if(numBands==3)  chosenBand=1;
		
       // The box starts inverted, with the minimums near the far edges and the maximums at 16. So
       // crop_x0 never ends above w-16 and crop_x1 never below 16. With w=1000 and overlap only at
       // x 990 to 995, the result is crop_x0=984 and crop_x1=995. With no overlap at all, both
       // differences stay negative.
       int crop_x0 = w-16;
       int crop_x1 = 16;
       int crop_y0 = h-16;
	   int crop_y1 = 16;
					  
	   for(int y=0; y<h; y++) {
		if(isCancelled()) return null;
    	for(int x=0; x<w; x++) {
    		// The non-short-circuit & reads both samples for every pixel.
    		if(
    			(((BufferedImage)firstImages[1]).getRaster().getSampleDouble(x, y, chosenBand) != 0)
    			& (((BufferedImage)secondImages[1]).getRaster().getSampleDouble(x, y, chosenBand) != 0)
    			)
        	   {
        		   if(x<crop_x0 ) crop_x0=x;
        		   if(x>crop_x1 ) crop_x1=x;
        		   if(y<crop_y0 ) crop_y0=y;
        		   if(y>crop_y1 ) crop_y1=y;
        	   }
    	  }         	
	  }		

	   // Both spans must exceed 32. For example, 100 to 140 passes (40), while 100 to 130 fails
	   // (30) and returns null.
	   if ((crop_x1-crop_x0>32)&(crop_y1-crop_y0>32)) 
	   {
		 Object[] returnObjects=ImageFrames.copyWithRegionReset(firstImages, crop_x0, crop_y0, crop_x1, crop_y1);
		 if(isCancelled()) return null;
		 setProgress(100);
		 return returnObjects;
	   } else  {
		   if(isCancelled()) return null;
		   setProgress(100);
		   return null;
	   }
	   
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
			WorkerErrorDialog.showWorkerError(ee, new String("OverlapBetweenTwoImageObjectsCreatorWorker"));
		}
		catch (CancellationException ce) {}
	
		// The arrays are released once the result has been fetched.
		firstImages=null;
		secondImages=null;
		
	} 
	
	@Override
	protected Object[] doInBackground() {
	   return this.computeOverlap();
	  }
	  
}
