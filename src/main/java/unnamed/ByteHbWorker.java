/*
 * Fills in missing samples of the shared interleaved byte raster for one band of rows, as one of
 * several parallel workers that DemosaicWorker builds, submits and polls. The constructor clamps
 * the band so every neighbour read stays inside the image. interpolateRows walks 2×2 Bayer cells
 * using the owner's stride, row stride and offsets, and writes straight into owner.byteData.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Debayering worker for a band of rows of byte data.
 */
class ByteHbWorker extends SwingWorker {
    final private DemosaicWorker owner;
    private int startRow, endRow;

    ByteHbWorker(DemosaicWorker owner, int startrow, int stoprow) {
        super();
        this.owner = owner;
        startRow = startrow;
        // Band starts from DemosaicWorker can be -2, so they are raised to 2; each cell reads one
        // row above itself.
        if (startRow < 2) startRow = 2;
        endRow = stoprow;
        // This reads owner.imgheight, so the owner must set it before building workers. Stopping
        // at height-2 keeps the reads of row i+2 inside the image.
        if (endRow > owner.imgheight - 2) endRow = owner.imgheight - 2;
    }

    /**
     * Interpolates the missing channel values for this worker's rows.
     *
     */
    protected Void interpolateRows() {

        if (this.isCancelled()) {
            return null;
        }

        this.setProgress(1);
        
        for (int i = startRow; i < endRow; i += 2) {

            final int y_mult_width = owner.rowstride * i;

            for (int j = 2 * owner.stride; j < (owner.rowstride - 2 * owner.stride); j += (2 * owner.stride)) {

                // Worked example, RGGB with width 100 (stride 3, rowstride 300): row 2 and j 6
                // give p = 606, the first sample of pixel (2,2).
                final int p = j + y_mult_width;

                //offset p by the channel offsets
                final int p_redOffset = p + owner.redOffset;
                // Each write lands on sample index 2 of its pixel: red adds 2, and green and blue
                // add 1 to offsets that already carry +1. Three pixels of each cell are filled,
                // and the reads touch only sample 2 of the fourth pixel, which is never written.
                final int p_greenOffset = p + owner.greenOffset;
                final int p_blueOffset = p + owner.blueOffset;

                //Values are channel interleaved, so split out r,g2,b next
                //to their partner pixel-components
                owner.byteData[p_redOffset + 2] = DemosaicWorker.clampToByte((((owner.byteData[(p_redOffset - owner.stride - owner.rowstride) + 2] &
                        0xFF) + (owner.byteData[(p_redOffset - owner.stride + owner.rowstride) + 2] & 0xFF) +
                        (owner.byteData[(p_redOffset + owner.stride + owner.rowstride) + 2] & 0xFF) +
                        (owner.byteData[(p_redOffset + owner.stride - owner.rowstride) + 2] & 0xFF)) / 4), DemosaicWorker.MAX_8BIT);

                // & 0xFF reads bytes as unsigned, so a stored -56 counts as 200. For example, 200
                // above and 101 below give 301/2 = 150.
                owner.byteData[p_greenOffset + 1] = DemosaicWorker.clampToByte(((owner.byteData[(p_greenOffset - owner.rowstride) + 1] & 0xFF) +
                        (owner.byteData[(p_greenOffset + owner.rowstride) + 1] & 0xFF)) / 2, DemosaicWorker.MAX_8BIT);

                // For RGGB, p 606 writes index 908 (pixel (3,2)) from 905 and 911, which are
                // pixels (3,1) and (3,3).
                owner.byteData[p_blueOffset + 1] = DemosaicWorker.clampToByte(((owner.byteData[(p_blueOffset - owner.stride) + 1] & 0xFF) +
                        (owner.byteData[(p_blueOffset + owner.stride) + 1] & 0xFF)) /
                        2, DemosaicWorker.MAX_8BIT);
            }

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
            WorkerErrorDialog.showWorkerError(e, new String("ByteHbDemosaicWorker"));
        } catch (CancellationException ex) {
        }

    }

    @Override
    protected Object doInBackground() {
        return this.interpolateRows();
    }
}
