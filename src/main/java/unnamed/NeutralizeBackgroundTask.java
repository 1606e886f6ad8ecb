/*
 * Crops a copy of the image, optionally runs a BackgroundNeutralizer on it in the shared worker
 * pool, then sends the result to the viewer and waits for the preview stretch to finish. While the
 * neutralizer runs, the task polls it every 100 ms and passes its own cancellation on. done()
 * closes the progress dialog and reports any error.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class NeutralizeBackgroundTask extends SwingWorker<Void, Object> {
	
	private Object[] images;
	private boolean neutralize;
	final TaskPanel panel;
	
	NeutralizeBackgroundTask(final TaskPanel p, final Object[] im, final boolean neutral) {
		super();
		panel = p;
		images = im;
		neutralize = neutral;
		// Stops pending preview updates and running workers before this task starts.
		PreviewStretchWorker.scheduleUpdate(false);
		WorkerPools.cancelRunning();
	}
	
	protected Void neutralizeBackground() {
		TaskPanel.currentHandle = new ProgressDialog("Please wait, neutralizing background of image...",
	    		TalbeVik.busyIcon);
	    // Cleared before any work, so the final wait cannot end on a flag left true by an earlier
	    // preview.
	    PreviewStretchWorker.finished = false; 
	    Object[] resultImageFrame = ImageFrames.copyAndCrop(images, false);    
        images = null;
        // When neutralize is false, the cropped copy is shown unchanged.
        if (neutralize) {
        	BackgroundNeutralizer noLimitsWorker = new BackgroundNeutralizer(resultImageFrame);
        	WorkerPools.workers.submit(noLimitsWorker);
        	while (! noLimitsWorker.isDone()) {		
        		try {
					Thread.sleep(100);
				} catch (InterruptedException ignore) {
				}
        		// An interrupt only wakes the sleep; this check then cancels the neutralizer and
        		// abandons the frame.
        		if (isCancelled() ) {
        			noLimitsWorker.cancel(true);
        			resultImageFrame = null;
        			return null;
        		}
        	}
        	try {
				resultImageFrame = (Object[])noLimitsWorker.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {    			
				WorkerErrorDialog.showWorkerError(e, new String("BackgroundNeutralizerWorker"));   
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
		    noLimitsWorker = null;
		    // A failed or interrupted neutralizer has cancelled this task by now, so nothing is
		    // displayed.
		    if (isCancelled() ) return null;
        }
        ImageLoaderTask.displayFrame(resultImageFrame);
	    resultImageFrame = null;
	    while (! PreviewStretchWorker.finished) {
	    	try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt ends the wait; the task still returns normally.
				break;
			}
	    } 
	    return null;
	}
	
	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("NeutralizeBackgroundOfImageAndSendToViewerTask"));
		} catch (CancellationException ignore) {
		}
		if (TaskPanel.currentHandle != null) {
			TaskPanel.currentHandle.close();
			TaskPanel.currentHandle = null;
		} 
	    images = null;
		System.gc();
	}
	
	@Override
	protected Void doInBackground() {
		return neutralizeBackground();
	}
}
