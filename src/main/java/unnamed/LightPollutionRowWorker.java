package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * 
 *  row worker for a part of light pollution calibration 
 * 
 */


class LightPollutionRowWorker extends SwingWorker {
    /**
     * the first calibrated pixel row index
     */
    private int firstRow;
    /** the row index after the last calibrated pixel row */
    private int lastRow;
    /** the owning "big" light pollution calibrator */
    final LightPollutionCalibrator parent;

    /**
     * constructor
     * @param parent  // the owning "big" light pollution calibrator
     * @param firstRow  // the first row index 
     * @param lastRow   // the row index after the last row
     */
    LightPollutionRowWorker(LightPollutionCalibrator parent, int firstRow, int lastRow) {
        // Clamps lastRow to the model height, so a slice end past the frame never indexes out of
        // the raster.
        super();
        this.parent = parent;
        this.firstRow = firstRow;
        this.lastRow = lastRow;
        if (this.lastRow > parent.calibrationHeight) this.lastRow = parent.calibrationHeight;
    }

    /**
     *  applies the light pollution model to the light frame
     *  adapted calibration value is the original light frame value minus matching light pollution model pixel value plus the model's band offset
     *  result is clamped between 0 and the maximum pixel value
     * @return null
     */
    protected Void calibrateRows() {
        // Overwrites samples of the parent's light frame in rows firstRow (inclusive) to lastRow
        // (exclusive), across all columns and bands.
        if (isCancelled()) {
            return null;
        }
        setProgress(1);
        for (int row = firstRow; row < lastRow; row++) { //iterate over all this worker rows
            for (int column = 0; column < parent.calibrationWidth; column++) { //iterate over all light columns
                for (int band = 0; band < parent.bandCount; band++) { //iterate over all image bands
                    double imageVal = ((BufferedImage) parent.lightFrame[1]).getRaster().getSampleDouble(column, row, band); //get each light pixel image val
                    // Zero samples stay zero; the model is not applied to them.
                    if (imageVal == 0.0d) continue; //skip 0 values
                    double calibrVal = ((BufferedImage) parent.calibrationFrame[1]).getRaster().getSampleDouble(column, row, band); //get each matching light pollution model image val
                    // For example, light 1200, model 300, offset 100: 1200 - 300 + 100 = 1000,
                    // then clamped to 0..maxValue.
                    double correctedVal = imageVal - calibrVal + parent.offsets[band]; // light val minus model + offset
                    correctedVal = LightPollutionCalibrator.clamp(correctedVal, parent.maxValue); //clamp between 0 and max pixel value
                    ((BufferedImage) parent.lightFrame[1]).getRaster().setSample(column, row, band, correctedVal); //replace light pixel val
                }
            }
            // Cancellation is checked once per row, so a cancel can leave earlier rows corrected
            // and later rows untouched.
            if (isCancelled()) {
                return null;
            }
            // Maps rows done onto 1..99. For example, rows 0..100 at row 50 give 1 + 98*0.5 = 50.
            // Reaching 100 is left to the final step.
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
        // Only reports failures. Progress and the result are read by the parent through get().
        try {
            this.get();
        } catch (InterruptedException ignore) {
        } catch (java.util.concurrent.ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("LightPollutionModelCalibratorWorker"));
        } catch (java.util.concurrent.CancellationException e) {
        }
    }

    //background run
    @Override
    protected Object doInBackground() {
        return calibrateRows();
    }
}
