/*
 * Fills in missing samples of the shared double raster for one band of rows, using the same cell
 * walk and neighbour pattern as the byte worker. Averages are plain floating-point and clamped to
 * 0..1.0. DemosaicWorker builds one per band after setting its dimensions and offsets, submits it
 * and polls it. Writes go straight into owner.doubleData.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class DoubleHbWorker extends SwingWorker {
    final private DemosaicWorker owner;
    private int startRow, endRow;

    DoubleHbWorker(DemosaicWorker owner, int startrow, int stoprow) {
        super();
        this.owner = owner;
        startRow = startrow;
        // Band starts of -2 are raised to 2 so the reads one row above a cell stay in the image.
        if (startRow < 2) startRow = 2;
        endRow = stoprow;
        // Reads owner.imgheight, which must already be set. Ending at height-2 keeps the reads of
        // the row below each cell in bounds.
        if (endRow > owner.imgheight - 2) endRow = owner.imgheight - 2;
    }

    /**
     * Debayering worker.
     *
     */
    protected Void interpolateRows() {

        if (this.isCancelled()) {
            return null;
        }

        this.setProgress(1);


        for (int i = startRow; i < endRow; i += 2) {

            final int y_mult_width = owner.rowstride * i;

            // j counts samples. It starts at pixel 2, steps two pixels and stops before the last
            // two, so reads one pixel out stay within the row.
            for (int j = 2 * owner.stride; j < (owner.rowstride - 2 * owner.stride); j += (2 * owner.stride)) {

                final int p = j + y_mult_width;

                //offset p by the channel offsets
                final int p_redOffset = p + owner.redOffset;
                final int p_greenOffset = p + owner.greenOffset;
                final int p_blueOffset = p + owner.blueOffset;

                //Values are channel interleaved, so split out r,g2,b next
                //to their partner pixel-components
                owner.doubleData[p_redOffset + 2] = DemosaicWorker.clampToDouble((owner.doubleData[(p_redOffset - owner.stride - owner.rowstride) + 2] +
                        owner.doubleData[(p_redOffset - owner.stride + owner.rowstride) + 2] +
                        owner.doubleData[(p_redOffset + owner.stride + owner.rowstride) + 2] +
                        owner.doubleData[(p_redOffset + owner.stride - owner.rowstride) + 2]) / 4, 1.0);


                // There is no unsigned masking or truncation here: 0.2 and 0.5 average to 0.35,
                // and any result above 1.0 is cut to 1.0.
                owner.doubleData[p_greenOffset + 1] = DemosaicWorker.clampToDouble((owner.doubleData[(p_greenOffset - owner.rowstride) + 1] +
                        owner.doubleData[(p_greenOffset + owner.rowstride) + 1]) / 2, 1.0);


                owner.doubleData[p_blueOffset + 1] = DemosaicWorker.clampToDouble((owner.doubleData[(p_blueOffset - owner.stride) + 1] +
                        owner.doubleData[(p_blueOffset + owner.stride) + 1]) / 2, 1.0);
            }

            // Cancellation is noticed only between row pairs; the current pair is finished first.
            if (this.isCancelled()) {
                return null;
            }

        }


        if (this.isCancelled()) {
            return null;
        }

        this.setProgress(100);


        return null;
    }

    @Override
    public void done() {

        try {
            this.get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            // Shows a dialog only when interpolateRows threw; cancellation shows nothing.
            WorkerErrorDialog.showWorkerError(e, new String("DoubleHbDemosaicWorker"));
        } catch (CancellationException ex) {
        }

    }

    @Override
    protected Object doInBackground() {
        return this.interpolateRows();
    }
}
