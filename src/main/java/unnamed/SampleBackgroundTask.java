/*
 * Samples the background level and dispersion of each channel inside the panel's area select boxes
 * with a LocationScaleEstimateWorker. It logs one line per channel to the output area and returns
 * the estimates together with the box coordinates. The estimator is polled every 100 ms, and
 * cancellation is passed on to it. The constructor does not stop other running work, and no image
 * is sent to the viewer. done() closes the progress dialog and restores the saved panel message.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class SampleBackgroundTask extends SwingWorker<Object[], Object> {
	
	private Object[] images;
	final TaskPanel panel;
	
	SampleBackgroundTask(final TaskPanel p, final Object[] im, final int ignore) {
		super();
		panel = p;
		images = im;
	}
	
	/**
	 * Returns {location per channel, scale per channel, box coordinates}, or null when cancelled;
	 * progress steps through 1, 10, 75 and 100.
	 */
	protected Object[] analyzeBackground() {
		TaskPanel.currentHandle = new ProgressDialog( "Please wait, analyzing background of image...", TalbeVik.busyIcon);
	    setProgress(Math.min(1, 100)); 
	    int[][] boxCoordinates = panel.getBoxCoordinates();
	    SwingUtilities.invokeLater(new BackgroundStatusUpdater(this));
	    if (isCancelled()) return null;
	    setProgress(Math.min(10, 100));
	    String selectedFunction = TalbeVik.modelNames[1];
	    String selectedFactor = TalbeVik.modelLabels[1];
        boolean lacksExposureData = false;
    	// Same call as in CalibrateBackgroundTask except for the ninth argument, which is false
    	// here.
    	LocationScaleEstimateWorker lse = new LocationScaleEstimateWorker(images, null, selectedFunction,
    			selectedFactor, false, -1, -1, -1, false, 0, 
    			boxCoordinates, lacksExposureData);
    	WorkerPools.estimators.submit(lse);
    	while ((! lse.isDone())) {		
    		try {
				Thread.sleep(100);
			} catch (InterruptedException ignore) {
			}
    		// An interrupt from cancel(true) only wakes the sleep; this check then cancels the
    		// estimator too.
    		if (isCancelled() ) {
    			lse.cancel(true);
    			lse = null;
    			return null;
    		}
    	}
    	double[][] locationAndScale = null;
    	try {
			locationAndScale = (double[][])lse.get();
		} catch (InterruptedException e) {
			cancel(true);
			locationAndScale = null;
		} catch (ExecutionException e) {    			
			WorkerErrorDialog.showWorkerError(e, new String("LokationAndScaleEstimateWorker"));
			cancel(true);
			locationAndScale = null;
		} catch (CancellationException e) {
			cancel(true);
			locationAndScale = null;
		}
    	// Every failure above has cancelled this task, so this return keeps locationAndScale[0]
    	// from being read off null.
    	if (isCancelled() ) return null;
    	lse = null;
    	double[] backgroundEstimate = locationAndScale[0];
    	double[] scaleEstimate = locationAndScale[1];
    	locationAndScale = null;
    	if (isCancelled() ) return null;	
    	setProgress(Math.min(75, 100));
    	// images must still be held here, and slot 1 must be a BufferedImage; its buffer type
    	// picks the number format below.
    	final int type = ((BufferedImage)images[1]).getRaster().getDataBuffer().getDataType();	
        // Float or double data with a level under 1 uses the precise and scale formats, for
        // example a level of 0.012 in a float image. Every other case, such as a level of 0.5 in
        // an integer image, uses the standard format. The & and | act on booleans, so both sides
        // are evaluated, with no other effect.
        for (int n = 0, n2 = backgroundEstimate.length; n < n2; n++)
        	if ((type == DataBuffer.TYPE_FLOAT | type == DataBuffer.TYPE_DOUBLE)
        			& backgroundEstimate[n] < 1) {
        		// sharedMessage is a static field read by the Runnable on the EDT; it is set on the
        		// EDT just before each Runnable runs, so later loop iterations cannot overwrite it.
        		final String msg = "ch " + (n+1) + " bg " + TalbeVik.preciseFormat.format(backgroundEstimate[n]) + " scale " 
        		+ TalbeVik.scaleFormat.format(scaleEstimate[n]) + System.lineSeparator();
    			SwingUtilities.invokeLater(new Runnable() {
    				public void run() {
    					TaskPanel.sharedMessage = msg;
    					new StatusLogAppender(SampleBackgroundTask.this).run();
    				}
    			});
        	} else {
        		final String msg = "ch " + (n+1) + " bg " + TalbeVik.standardFormat.format(backgroundEstimate[n]) + " scale " 
        		+ TalbeVik.standardFormat.format(scaleEstimate[n]) + System.lineSeparator();
        		SwingUtilities.invokeLater(new Runnable() {
        			public void run() {
        				TaskPanel.sharedMessage = msg;
        				new SecondStatusLogAppender(SampleBackgroundTask.this).run();
        			}
        		});
        	}
        if (isCancelled() ) return null;
	    setProgress(Math.min(100, 100));
	    // Keeps the estimator's row order, location then scale, and adds the boxes that were
	    // sampled.
	    Object[] backgroundEstimateResult = new Object[3];
	    backgroundEstimateResult[0] = backgroundEstimate;
	    backgroundEstimateResult[1] = scaleEstimate;
	    backgroundEstimateResult[2] = boxCoordinates;
	    backgroundEstimate = null;
	    scaleEstimate = null;
	    boxCoordinates = null;
	    return backgroundEstimateResult;
	}
	
	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("SampleBackgroundTask"));   
		} catch (CancellationException ignore) {
		}  
		if (TaskPanel.currentHandle != null) {
			TaskPanel.currentHandle.close();
			TaskPanel.currentHandle = null;
		}
		// The input is released only here, because analyzeBackground needs it for the buffer type.
		images = null;
		if (panel.savedMessageText != null) {
			panel.messageArea.setText(panel.savedMessageText);
			panel.messageArea.setForeground(panel.savedMessageColor);
		}
		System.gc();
	}
	
	@Override
	protected Object[] doInBackground() {
		return analyzeBackground();
	}
}
