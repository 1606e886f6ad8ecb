/*
 * Runs background calibration off the event thread. It first samples the background level inside
 * the panel's area select boxes with a LocationScaleEstimateWorker. It then applies that level to
 * a cropped copy of the image through a BlockCalibrationWorker, sends the result to the viewer and
 * waits for the preview stretch to finish. Each stage runs on a shared pool while this task polls
 * every 100 ms, passes its own cancellation on, and maps stage progress onto 1 to 100. The
 * constructor stops other running work and disables undo; done() closes the progress dialog,
 * re-enables undo and restores the saved panel message.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class CalibrateBackgroundTask extends SwingWorker<Object[], Object> {
	
	private Object[] images;
	final TaskPanel panel;
	
	CalibrateBackgroundTask(final TaskPanel p, final Object[] im) {
		super();
		panel = p;
		images = im;
		// Stops pending preview updates and running workers before this task starts, and keeps
		// undo off until done() turns it back on.
		PreviewStretchWorker.scheduleUpdate(false);
		WorkerPools.cancelRunning();
		panel.undoButton.setEnabled(false);
		panel.undoButton.setForeground(Color.LIGHT_GRAY);
	}

	/**
	 * Returns a copy of the calibrated frame, or null when cancelled or interrupted; progress only
	 * rises: 1, then 5, then 15 to 84 during calibration, then 85 to 100 while the preview is
	 * made.
	 */
	final protected Object[] calibrateBackground() {
		TaskPanel.currentHandle = new ProgressDialog( "Please wait, calibrating background...", TalbeVik.busyIcon);
	    // Math.min keeps each value inside the 0 to 100 range that SwingWorker.setProgress
	    // accepts.
	    setProgress(Math.min(1, 100));
	    int[][] boxCoordinates = panel.getBoxCoordinates();
	    SwingUtilities.invokeLater(new LocalBackgroundNotice(this));		
    	String selectedFunction = TalbeVik.modelNames[1];
	    String selectedFactor = TalbeVik.modelLabels[1];
        boolean lacksExposureData =false;
    	LocationScaleEstimateWorker lse = new LocationScaleEstimateWorker(images, null, selectedFunction,
    			selectedFactor, false, -1, -1, -1, true, 0, 
    			boxCoordinates, lacksExposureData);
    	WorkerPools.estimators.submit(lse);	
    	// An interrupt from cancel(true) only wakes the sleep; the isCancelled check below then
    	// cancels the estimator too.
    	while ((! lse.isDone())) {		
    		try {
				Thread.sleep(100);
			} catch (InterruptedException ignore) {
			}
    		if (this.isCancelled() ) {
    			lse.cancel(true);
    			lse = null;
    			return null;
    		}
    	}
    	double[][] locationAndScale = null;
    	try {
			locationAndScale = (double[][])lse.get();
		} catch (InterruptedException e) {
	        this.cancel(true);
	        locationAndScale = null;
		} catch (ExecutionException e) {
        	WorkerErrorDialog.showWorkerError(e, new String("LokationAndScaleEstimateWorker"));
	        this.cancel(true);
	        locationAndScale = null;
		} catch (CancellationException e) {
	        this.cancel(true);
	        locationAndScale = null;
		}
    	// Every failure above has cancelled this task, so this return comes before
    	// locationAndScale[0] would be read from null.
    	if (this.isCancelled() ) return null;
    	lse = null;
    	// Only the location row is used; the scale row is dropped.
    	double[] backgroundEstimate = locationAndScale[0];
    	locationAndScale = null;
    	if (isCancelled() ) return null;	
	    setProgress(Math.min(5, 100));
	    // Calibration works on a cropped copy, and the input reference is released so it can be
	    // collected.
	    Object[] resultImageFrame = ImageFrames.copyAndCrop(images, false);  
	    images = null;
	    if (isCancelled() ) return null;	    	
	    setProgress(Math.min(15, 100));	
	    SwingUtilities.invokeLater(new CalibratingImageStatus(this));
	    BlockCalibrationWorker bgCalib = new BlockCalibrationWorker(resultImageFrame, backgroundEstimate);
	    WorkerPools.workers.submit(bgCalib);
	    while (! bgCalib.isDone()) {		
    		try {
				Thread.sleep(100);
			} catch (InterruptedException ignore) {
			}
    		if (isCancelled() ) {
    			bgCalib.cancel(true);
    			resultImageFrame = null;
    			return null;
    		}
    		// Maps the worker's 0 to 100 onto 15 to 84: worker progress 50 gives 15 + 34.5, set as
    		// 49; worker progress 100 gives 84.
    		double progressStep = 0.69 * bgCalib.getProgress();
    		setProgress(Math.min((int)(15d + progressStep), 100));
    	}
    	try {
			resultImageFrame = bgCalib.get();
		} catch (InterruptedException e) {
	        this.cancel(true);
		} catch (ExecutionException e) {
        	WorkerErrorDialog.showWorkerError(e, new String("BackGroundCalibraterWorker"));
	        this.cancel(true);
		} catch (CancellationException e) {
	        this.cancel(true);
		}
    	bgCalib = null;
    	if (isCancelled() ) return null;
    	setProgress(Math.min((int)(84d), 100));    
    	// Slot 30 takes slot 28 before the copy below is made, so both the displayed frame and the
    	// returned copy carry it.
    	resultImageFrame[30] = resultImageFrame[28];
	    SwingUtilities.invokeLater(new SendingImageStatus(this));
	    // This copy, made before displayFrame, is what the task returns; the frame itself goes to
	    // the viewer.
	    Object[] nextResultImage = ImageFrames.copyAndCrop(resultImageFrame, false);
	    // Cleared before displayFrame so the wait below cannot end on a true left over from an
	    // earlier preview.
	    PreviewStretchWorker.finished = false;
	    ImageLoaderTask.displayFrame(resultImageFrame);
	    resultImageFrame = null;
	    while (! PreviewStretchWorker.finished) {
	    	try {
				Thread.sleep(100);
			} catch (InterruptedException ignore2) {
				// An interrupt here ends the task with a null result instead of waiting on.
				return null;
			} 
	    	// Maps preview progress onto 85 to 99: preview progress 50 gives 85 + 7 = 92.
	    	setProgress(Math.min((int)(85d + (WorkerPools.previewWorker.getProgress()/100.0)*14.0), 100));
	    }
	    setProgress(Math.min(100, 100));
	    return nextResultImage;
    }
	
	@Override
	public void done() {
		// get() rethrows the outcome of the background work; only a normal finish reaches the
		// redraw, errors are reported and cancellation is ignored.
		try {
			get();  
			// The OpenGL viewer is redrawn when it is the one in use; otherwise the image viewer is
			// repainted.
			if (TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag
					&& TalbeVik.viewerEnabled) {
				WorkerPools.glViewer.display();
			} else {
				WorkerPools.imagePanel.repaint();
			}		
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("CalibrateBackgroundAndShowResultTask"));
		} catch (CancellationException ignore) {
		}
		// Runs whatever the outcome: closes the dialog opened in calibrateBackground, then
		// re-enables undo.
		if (TaskPanel.currentHandle != null) {
			TaskPanel.currentHandle.close();
			TaskPanel.currentHandle = null;
		}
		panel.undoButton.setEnabled(true);
		panel.undoButton.setForeground(Color.BLACK);
	    images = null;
		// Puts back the message text and colour the panel saved, when one was saved.
		if (panel.savedMessageText != null) {
			panel.messageArea.setText(panel.savedMessageText);
			panel.messageArea.setForeground(panel.savedMessageColor);
		} 
		System.gc();
	}
	
	@Override
	protected Object[] doInBackground() {
		return calibrateBackground();
	}
}
