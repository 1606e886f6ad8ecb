/*
 * Fills rows startRow (inclusive) to endRow (exclusive) of the owning ShortToByteImageWorker's
 * output raster, using samples read from the owner's source image. Each sample is divided by the
 * owner's scaleFactor when scaling is on, then clamped into range. The owner creates one worker
 * per row range, submits it to the shared executor, and polls isDone and get, so an exception
 * thrown here reaches both this worker's done and the owner.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ShortToByteRowWorker extends SwingWorker<Void, Void> {
	private int startRow;
    private int endRow;
    final ShortToByteImageWorker owner;

    public ShortToByteRowWorker(ShortToByteImageWorker shortToByteImageWorker, int startRow, int endRow) {
    	super();
    	this.owner = shortToByteImageWorker;
        this.startRow = startRow;
        this.endRow = endRow;
    }
    
    protected Void convertRows() {
    	if (isCancelled()) {
    		return null;
    	}
    	setProgress(1);
    	// Cancellation is checked once per row, so a cancel only takes effect between rows.
    	for (int y = startRow; y < endRow; y++) {
    		if (isCancelled()) {
    			return null;
    		}
    		for (int b = 0; b < owner.bandCount; b++) {
    			for (int x = 0; x < owner.width; x++) {
    				// read the source sample and convert it to an 8-bit value
    				int s = ((BufferedImage) owner.data[1]).getRaster().getSample(x, y, b);
    				if (s != 0) {
    					if (owner.useScaling) {
    						// clamp to the 8-bit range
    						owner.outputRaster.setSample(x, y, b, ShortToByteImageWorker.clamp(s / owner.scaleFactor));
    	    			} else {
    	    				owner.outputRaster.setSample(x, y, b, ShortToByteImageWorker.clamp(s));
    	    			}
    				} else {
    					// keep any pixels at 0, including from alpha mask
    					owner.outputRaster.setSample(x, y, b, 0);
    				}
    				
    			}
    		}
    		// Reports per-row progress from 1 to 99: for rows 0..10, y = 5 gives 1 + 5/10 * 98 =
    		// 50. An empty range never reaches this division because the loop body is skipped.
    		setProgress((int) (1 + ((float) y - (float) startRow) / ((float) endRow - (float) startRow) * 98));
    	}
    	if (isCancelled()) {
   		 	return null;
    	}
    	setProgress(100);
		return null;
    	
    }
    
	@Override
	public void done() {
		try {
			// get result from above (in case there was an exception)
			get();
		} catch (InterruptedException ie) {
			
		} catch (ExecutionException ee) {
			WorkerErrorDialog.showWorkerError(ee, new String("ConvertPixelsWorker"));
		} catch (CancellationException ce) {
			
		}		
	}

	@Override
	protected Void doInBackground() {
		return convertRows();
	}
}
