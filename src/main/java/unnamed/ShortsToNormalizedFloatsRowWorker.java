/*
 * Fills rows startRow (inclusive) to endRow (exclusive) of the owning
 * ShortsToNormalizedFloatsImageWorker's float raster. Each nonzero source sample is divided by the
 * owner's scaleFactor and clamped to 0..oldMax. The owner creates one worker per row range,
 * submits it to the shared executor, then polls isDone and calls get, which rethrows any exception
 * from convertRows.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ShortsToNormalizedFloatsRowWorker extends SwingWorker<Void, Void> {
	private int startRow;
    private int endRow;
    final ShortsToNormalizedFloatsImageWorker owner;

    public ShortsToNormalizedFloatsRowWorker(ShortsToNormalizedFloatsImageWorker shortsToNormalizedFloatsImageWorker, int startRow, int endRow) {
    	super();
    	this.owner = shortsToNormalizedFloatsImageWorker;
        this.startRow = startRow;
        this.endRow = endRow;
    }
    
    protected Void convertRows() {
    	if (isCancelled()) {
    		return null;
    	}
    	setProgress(1);
    	// Cancellation is checked once per row; a worker with an empty range skips the loop and
    	// reports 100 straight away.
    	for (int y = startRow; y < endRow; y++) {
    		if (isCancelled()) {
    			return null;
    		}
    		for (int b = 0; b < owner.bandCount; b++) {
    			for (int x = 0; x < owner.width; x++) {
    				// read the source sample and convert it to a normalized float
    				int s = ((BufferedImage) owner.data[1]).getRaster().getSample(x, y, b);
    				if (s != 0) {
    					// clamp to the range 0..oldMax
    					owner.outputRaster.setSample(x, y, b, ShortsToNormalizedFloatsImageWorker.clamp(s / owner.scaleFactor, owner.oldMax));
    				} else {
    					// keep any pixels at 0, including from alpha mask
    					owner.outputRaster.setSample(x, y, b, 0);
    				}
    				
    			}
    		}
    		// Per-row progress runs from 1 to 99: for rows 20..30, y = 25 gives 1 + 5/10 * 98 =
    		// 50.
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
