package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * 
 *  corrects a light image with a vignette (flat field) model
 */


public class FlatFieldCalibrator extends SwingWorker {
	
	/** the model width */
	int calibrationWidth;
	/** the vignette model image */
    Object[] calibrationFrame;
    /** the light frame to be calibrated */
    Object[] lightFrame;
    /** the model height */
    int calibrationHeight;
    /** the light width */
    private int lightWidth;
    /** the light height */
    private int lightHeight;
    /** nr of bands of the light frame */
    int bandCount;
    /** highest pixel value of light frame */
    double maxValue;
    /** per band offsets of the model */
    double[] offsets;
    
    /**
     * constructor
     *
     * @param calibrationFrame the vignette model
     * @param lightFrame       the light frame to be calibrated
     */
    public FlatFieldCalibrator(Object[] calibrationFrame, Object[] lightFrame) {
        // Element 1 of each array must be a BufferedImage. Element 5 of the model must be a
        // double[] of per-band offsets.
        this.calibrationFrame = calibrationFrame;
        this.lightFrame = lightFrame;
    }

    /**
     * calibrates the light frame
     * 
     *  gets Dimensions and band count,
     *  checks valid
     *  start multiple row threads
     *  adapted calibration value is the original light frame value multiplied by the model's band offset divided by the matching model pixel value
     *  result is clamped between 0 and the maximum pixel value of the light frame
      
         @return null
     */
    
    protected Void calibrate() {
        // Same flow as the light pollution calibrator, except that the model divides the light
        // frame instead of being subtracted from it. Returns null early on cancel or size
        // mismatch.
        if (isCancelled()) {
            return null;
        }
        setProgress(1); 
        offsets = (double[]) calibrationFrame[5]; 
        calibrationWidth = ((BufferedImage) calibrationFrame[1]).getWidth();
        calibrationHeight = ((BufferedImage) calibrationFrame[1]).getHeight();
        lightWidth = ((BufferedImage) lightFrame[1]).getRaster().getWidth();
        lightHeight = ((BufferedImage) lightFrame[1]).getRaster().getHeight();
        bandCount = ((BufferedImage) lightFrame[1]).getRaster().getNumBands();
        // Non-short-circuit OR. A width or height difference aborts before any pixel changes.
        if ((calibrationWidth != lightWidth) | (calibrationHeight != lightHeight)) {
            JTextArea textArea = new JTextArea();
            textArea.append(" Flat field calibration is not possible due to different frame dimensions" + System
                    .lineSeparator());
            textArea.append(" the light to be calibrated has a dimension of: " + lightWidth + " x " + lightHeight +
                    System.lineSeparator());
            textArea.append(" the calibration frame has a dimension of: " + calibrationWidth + " x " +
                    calibrationHeight + System.lineSeparator());
            new WarningDialog().showWarning(textArea);
            textArea = null;
            return null;
        }
        // The clamp bound is read from the light frame before any correction.
        maxValue = Statistics.maxPixelValue(lightFrame);
        int numberProcs = TalbeVik.threadCount;
        // Slice size is floor(height/threads)+1. For example, 600 rows on 4 threads gives 151 rows
        // per slice, with the last slice cut to end at 600.
        int remainPixel = calibrationHeight / numberProcs; 
        int numRows = remainPixel + 1; 
        int[][] rowsTemp = new int[numberProcs][2];
        for (int i = 0; i < numberProcs; i++) { //for each processor
            rowsTemp[i][0] = i * numRows; 
            rowsTemp[i][1] = i * numRows + numRows; 
            if (rowsTemp[i][1] > calibrationHeight) {
                rowsTemp[i][1] = calibrationHeight; 
            }
        }
        if (isCancelled()) {
            return null;
        }
        // Slices are disjoint, so the workers never write the same sample.
        FlatFieldRowWorker[] tempCorr = new FlatFieldRowWorker[numberProcs];
        for (int thread = 0; thread < numberProcs; thread++) { //build and start Swing worker threads
            tempCorr[thread] = new FlatFieldRowWorker(this, rowsTemp[thread][0], rowsTemp[thread][1]);
            TalbeVik.executor.submit(tempCorr[thread]);
        }
        for (int i = 0; i < numberProcs; i++) {
            while (!(tempCorr[i].isDone())) {
                try {
                    Thread.sleep(50); //sleep
                } catch (InterruptedException interruptedException) {
                    if (tempCorr != null) {
                        for (int j = 0; j < numberProcs; j++) {
                            if (tempCorr[j] != null) {
                                if (!(tempCorr[j].isDone())) {
                                    tempCorr[j].cancel(true);
                                }
                                tempCorr[j] = null;
                            }
                        }
                        tempCorr = null;
                    }
                    return null;
                }
                // Only worker 0's progress is forwarded, scaled to 25..95.
                if (i == 0) setProgress((int) (tempCorr[i].getProgress() * 0.7d + 25d));
            }
            // A failure or cancellation in any worker cancels this calibrator. The check below
            // then cancels the rest.
            try {
                tempCorr[i].get();
                tempCorr[i] = null;
            } catch (InterruptedException e) {
                cancel(true);
            } catch (ExecutionException ex) {
                WorkerErrorDialog.showWorkerError(ex, new String("VignetteModelCalibratorWorker"));
                cancel(true);
            } catch (CancellationException x) {
                cancel(true);
            }
            if (isCancelled()) {
                if (tempCorr != null) {
                    for (int j = 0; j < numberProcs; j++) {
                        if (tempCorr[j] != null) {
                            if (!(tempCorr[j].isDone())) {
                                tempCorr[j].cancel(true);
                            }
                            tempCorr[j] = null;
                        }
                    }
                    tempCorr = null;
                }
                return null;
            }
        }
        // Offsets are released only after every worker has been joined.
        tempCorr = null;
        rowsTemp = null;
        offsets = null; //free mem...
        if (isCancelled()) {
            return null;
        }
        setProgress(100);
        return null;
    }

    @Override
    public void done() { //set null for being sure...
        try {
            this.get();
        } catch (InterruptedException ignore) {
        } catch (java.util.concurrent.ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("VignetteModelCalibration"));
        } catch (java.util.concurrent.CancellationException e) {
        }
        calibrationFrame = null; //free objs ...
        lightFrame = null;
        offsets = null;
    }

    /**
     * Keeps results within 0..maxi. For example, 5000 with maxi 4095 gives 4095.
     */
    static double clamp(double val, double maxi) {
        if (val < 0.0d) val = 0.0d; //clamp to the range 0..maxi
        if (val > maxi) val = maxi;
        return val;
    }

    /**
     *   main method, runs worker threads

     * @return Object (null)
     */
    @Override
    protected Object doInBackground() {
        return calibrate();
    }
}
