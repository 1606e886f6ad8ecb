/*
 * Applies per-channel gains, in place, to one band of rows of the image held in the parent
 * worker's inputs[1]. The parent BlockCalibrationWorker must set channelCount, imageWidth, gains
 * and clipLimit before submitting this worker, because they are read from the parent on every row.
 * Several instances run at once on disjoint row ranges of the same raster.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class BackgroundCalibrationWorker extends SwingWorker<Void, Void> {

    private int startRow, endRow;
    final BlockCalibrationWorker parentWorker;

    BackgroundCalibrationWorker(BlockCalibrationWorker parent, int startRow, int endRow) {
        this.parentWorker = parent;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    /**
     * Each sample becomes sample × gains[channel], clamped to [0, clipLimit]; cancellation is
     * checked only once per row, so a cancelled band can be left partly scaled.
     */
    protected Void calibrateRows() {
        if (isCancelled()) {
            return null;
        }
        setProgress(1);
        //for all rows in block
        for (int row = startRow; row < endRow; row++) {
            if (isCancelled()) {
                return null;
            }
            //for all channels
            for (int channel = 0; channel < parentWorker.channelCount; channel++) {
                //for all pixels on row
                for (int x = 0; x < parentWorker.imageWidth; x++) {
                    ((BufferedImage) parentWorker.inputs[1]).getRaster().setSample(x, row, channel,
                            BlockCalibrationWorker.clamp(((BufferedImage) parentWorker.inputs[1]).getRaster().
                            getSampleDouble(x, row, channel) * parentWorker.gains[channel], parentWorker.clipLimit));
                }//for x
            }//for channel
            // Maps finished rows onto 1–99: with rows 0 to 100, after row 49 progress is 1 +
            // (int)(98 × 0.49) = 49, and the last row gives 98, then 100 on exit.
            setProgress(1 + (int) (98 * ((double) (row - startRow) / ((double) (endRow - startRow)))));
        }//for row
        if (isCancelled()) {
            return null;
        }
        setProgress(100);
        return null;
    }

    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException ex) {
        } catch (ExecutionException executionException) {
            // Only exceptions thrown inside calibrateRows reach the dialog; interruption and
            // cancellation end silently.
            WorkerErrorDialog.showWorkerError(executionException, new String("BackGroundCalibraterWorker"));
        } catch (CancellationException cancellationException) {
        }
    }

    @Override
    protected Void doInBackground() {
        return calibrateRows();
    }

}
