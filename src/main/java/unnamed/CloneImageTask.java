/*
 * Sends a cropped copy of the given image to the viewer on a background thread and waits until the
 * preview stretch reports it has finished, showing a progress dialog meanwhile; done() closes that
 * dialog and reports any error.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class CloneImageTask extends SwingWorker<Void, Object> {
	
	private Object[] cloneImage;
	final TaskPanel panel;
	
	CloneImageTask(final TaskPanel pnl, final Object[] im) {
		super();
		panel = pnl;
		cloneImage = im;
		// Stops pending preview updates and running workers before cloning starts.
		PreviewStretchWorker.scheduleUpdate(false);
		WorkerPools.cancelRunning();
	}
	
	protected Void runClone() {
		TaskPanel.currentHandle = new ProgressDialog("Please wait, cloning image...",
	    		TalbeVik.busyIcon);
	    // Cleared before displayFrame so the wait below ends only once this frame's preview has
	    // finished.
	    PreviewStretchWorker.finished = false; 
	    Object[] resultImageFrame = ImageFrames.copyAndCrop(cloneImage, false);
	    ImageLoaderTask.displayFrame(resultImageFrame);
	    resultImageFrame = null;
	    while (! PreviewStretchWorker.finished) {
	    	try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt, such as one from cancel(true), stops the wait early.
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
			WorkerErrorDialog.showWorkerError(e, new String("MakeCloneOfImageAndSendToViewerTask"));
		} catch (CancellationException ignore) {	
		}
		if (TaskPanel.currentHandle != null) {
			TaskPanel.currentHandle.close();
			TaskPanel.currentHandle = null;
		}
	    cloneImage = null;
		System.gc();
	}
	
	@Override
	protected Void doInBackground() {
		return runClone();
	}
}
