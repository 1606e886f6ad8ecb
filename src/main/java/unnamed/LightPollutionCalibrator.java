package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * 
 *  subtracts a light pollution model from light image
 */


public class LightPollutionCalibrator extends SwingWorker {
	
	/** the model width */
	int calibrationWidth;
	/** the light pollution model image */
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
     * @param calibrationFrame the light pollution model
     * @param lightFrame       the light frame to be calibrated
     */
    public LightPollutionCalibrator(Object[] calibrationFrame, Object[] lightFrame) {
        // Both arrays are used as given: element 1 must hold a BufferedImage, and element 5 of the
        // model must hold a double[] with one offset per band.
        this.calibrationFrame = calibrationFrame;
        this.lightFrame = lightFrame;
    }

    /**
     * calibrates the light frame
     * 
     *  gets Dimensions and band count,
     *  checks valid
     *  start multiple row threads
     *  adapted calibration value is the original light frame value minus matching light pollution model pixel value plus the model's band offset
     *  result is clamped between 0 and the maximum pixel value of the light frame
      
         @return null
     */
    
    protected Void calibrate() {
        // Calibrates lightFrame's image in place. Runs on the worker thread, and returns early
        // (null) on cancel or on a size mismatch without changing any pixel.
        if (isCancelled()) {
            return null;
        }
        setProgress(1);
        // The offsets must stay set until every row worker has finished, because the workers read
        // parent.offsets for each sample.
        offsets = (double[]) calibrationFrame[5]; //using offsets array
        calibrationWidth = ((BufferedImage) calibrationFrame[1]).getWidth();
        calibrationHeight = ((BufferedImage) calibrationFrame[1]).getHeight();
        lightWidth = ((BufferedImage) lightFrame[1]).getRaster().getWidth();
        lightHeight = ((BufferedImage) lightFrame[1]).getRaster().getHeight();
        bandCount = ((BufferedImage) lightFrame[1]).getRaster().getNumBands();
        // Uses a non-short-circuit OR, so both comparisons always run. Either difference alone
        // aborts with a warning and leaves the light frame untouched.
        if ((calibrationWidth != lightWidth) | (calibrationHeight != lightHeight)) {
            JTextArea textArea = new JTextArea();
            textArea.append(" Light pollution correction is not possible due to different frame dimensions" + System
                    .lineSeparator());
            textArea.append(" the light to be calibrated has a dimension of: " + lightWidth + " x " + lightHeight +
                    System.lineSeparator());
            textArea.append(" the calibration frame has a dimension of: " + calibrationWidth + " x " +
                    calibrationHeight + System.lineSeparator());
            new WarningDialog().showWarning(textArea);
            textArea = null;
            return null;
        }
        // The upper clamp bound is taken once, before any row is changed, so it comes from the
        // uncorrected light frame.
        maxValue = Statistics.maxPixelValue(lightFrame);
        int numberProcs = TalbeVik.threadCount; //number of worker threads used in parallel
        // Each thread gets floor(height/threads)+1 rows. For example, 1000 rows on 8 threads gives
        // 126 rows per thread: slices start at 0, 126, ... 882, and the last end is cut from 1008
        // to 1000.
        int remainPixel = calibrationHeight / numberProcs; //number of full pixel rows per processor
        int numRows = remainPixel + 1; //nr of rows =  number of full pixel rows per thread plus one)
        int[][] rowsTemp = new int[numberProcs][2];
        for (int i = 0; i < numberProcs; i++) { //for each processor
            rowsTemp[i][0] = i * numRows; //row start index
            rowsTemp[i][1] = i * numRows + numRows; //row end index
            // With more threads than rows, some start indices exceed the height. Those end indices
            // are clamped, so the slices are empty and their workers write nothing.
            if (rowsTemp[i][1] > calibrationHeight) {
                rowsTemp[i][1] = calibrationHeight; //in case of last processor
            }
        }
        if (isCancelled()) {
            return null;
        }
        // The row ranges never overlap, so each worker writes its own rows of the shared raster.
        LightPollutionRowWorker[] tempCorr = new LightPollutionRowWorker[numberProcs];
        for (int thread = 0; thread < numberProcs; thread++) { //build and start Swing worker threads
            tempCorr[thread] = new LightPollutionRowWorker(this, rowsTemp[thread][0], rowsTemp[thread][1]);
            TalbeVik.executor.submit(tempCorr[thread]);
        }
        // Workers are joined in index order. Polling every 50 ms keeps the cancel/interrupt path
        // responsive.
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
                // Only worker 0 drives this worker's progress, mapped onto 25..95. For example,
                // worker progress 50 gives 60.
                if (i == 0) setProgress((int) (tempCorr[i].getProgress() * 0.7d + 25d));
            }
            // get() rethrows a worker's failure or cancellation. Any of these cancels this
            // calibrator, and the check below then stops the remaining workers.
            try {
                tempCorr[i].get();
                tempCorr[i] = null;
            } catch (InterruptedException e) {
                cancel(true);
            } catch (ExecutionException ex) {
                WorkerErrorDialog.showWorkerError(ex, new String("LightPollutionModelCalibratorWorker"));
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
        // Dropped only after all workers have joined, because they still read offsets until then.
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
            WorkerErrorDialog.showWorkerError(e, new String("LightPollutionModelCalibration"));
        } catch (java.util.concurrent.CancellationException e) {
        }
        calibrationFrame = null; //free objs ...
        lightFrame = null;
        offsets = null;
    }

    /**
     * For example, with maxi 4095: -20 becomes 0, 5000 becomes 4095, and 300 stays 300.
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
