package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * 
 *  row worker for a part of flat field calibration 
 * 
 */


class FlatFieldRowWorker extends SwingWorker {
    /**
     * the first calibrated pixel row index
     */
    private int firstRow;
    /** the row index after the last calibrated pixel row */
    private int lastRow;
    /** the owning "big" flat field calibrator */
    final FlatFieldCalibrator parent;

    /**
     * constructor
     * @param parent  // the owning "big" flat field calibrator
     * @param firstRow  // the first row index 
     * @param lastRow   // the row index after the last row
     */
    FlatFieldRowWorker(FlatFieldCalibrator parent, int firstRow, int lastRow) {
        // lastRow is clamped to the model height, so rows beyond the frame are never touched.
        super();
        this.parent = parent;
        this.firstRow = firstRow;
        this.lastRow = lastRow;
        if (this.lastRow > parent.calibrationHeight) this.lastRow = parent.calibrationHeight;
    }

    /**
     *  applies the vignette model to the light frame
     *  adapted calibration value is the original light frame value multiplied by the model's band offset divided by the matching model pixel value
     *  result is clamped between 0 and the maximum pixel value
     * @return null
     */
    protected Void applyRows() {
        // Rewrites the parent's light samples in rows firstRow (inclusive) to lastRow (exclusive),
        // across all columns and bands.
        if (isCancelled()) {
            return null;
        }
        setProgress(1);
        for (int row = firstRow; row < lastRow; row++) { //iterate over all this worker rows
            for (int column = 0; column < parent.calibrationWidth; column++) { //iterate over all light columns
                for (int band = 0; band < parent.bandCount; band++) { //iterate over all image bands
                    double imageVal = ((BufferedImage) parent.lightFrame[1]).getRaster().getSampleDouble(column, row, band); //get each light pixel image val
                    // Zero samples are left unchanged.
                    if (imageVal == 0.0d) continue; 
                    double calibrVal = ((BufferedImage) parent.calibrationFrame[1]).getRaster().getSampleDouble(column, row, band); 
                    // For example, light 1000, offset 0.8, model 0.5: 1000 * (0.8 / 0.5) = 1600,
                    // then clamped to 0..maxValue.
                    double correctedVal = imageVal * (parent.offsets[band]/calibrVal) ; 
                    correctedVal = FlatFieldCalibrator.clamp(correctedVal, parent.maxValue); 
                    ((BufferedImage) parent.lightFrame[1]).getRaster().setSample(column, row, band, correctedVal); //replace light pixel val
                }
            }
            // Checked after each complete row, so a cancel never leaves a row half corrected.
            if (isCancelled()) {
                return null;
            }
            // Progress runs 1..99 across the slice. The final 100 is set after the loop.
            setProgress((int) (1d + (98d * ((row - (double) firstRow) / ((double) lastRow - (double) firstRow))))); //progress of this worker

        }
        if (isCancelled()) {
            return null;
        }
        setProgress(100);
        return null;
    }

    @Override
    public void done() {
        // Only reports a background failure.
        try {
            this.get();
        } catch (InterruptedException ignore) {
        } catch (java.util.concurrent.ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("VignetteModelCalibratorWorker"));
        } catch (java.util.concurrent.CancellationException e) {
        }
    }

    //background run
    @Override
    protected Object doInBackground() {
        return applyRows();
    }
}
