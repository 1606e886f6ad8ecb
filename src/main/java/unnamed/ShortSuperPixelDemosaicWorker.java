/*
 * Collapses each 2x2 Bayer block of owner.inputShorts into one RGB pixel of owner.outputShorts,
 * copying red and blue and averaging the two greens. Rows are taken two at a time from startRow,
 * and output rows are half as wide as input rows. Failures are shown through WorkerErrorDialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ShortSuperPixelDemosaicWorker extends SwingWorker<Void, Void> {

    private int startRow;
    private int endRow;

    final DemosaicSuperPixelWorker owner;

    ShortSuperPixelDemosaicWorker(DemosaicSuperPixelWorker u, int startRow,int endRow) {

        this.owner = u;

        this.startRow = startRow;
        // A block's second row must lie inside the image.
        if (this.startRow < 0) {
            this.startRow = 0;
        }
        this.endRow = endRow;
        // Limiting endRow to height - 1 means every y visited satisfies y + 1 < height.
        if (this.endRow > u.height - 1) {
            this.endRow = u.height - 1;
        }
    }

    // executed in a background thread
    @Override
    protected Void doInBackground() {
        return interpolateRows();
    }

    // Executed in event dispatching thread
    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            // Unlike the other workers, execution failures are reported to the user rather than
            // swallowed.
            WorkerErrorDialog.showWorkerError(e, "ShortSuperPixelDemosaicWorker");

        } catch (CancellationException e) {
            return;
        }
    }

    protected Void interpolateRows() {

        if (isCancelled()) {
            return null;
        }

        setProgress(1);

        // y advances by two, so startRow decides which pair of input rows forms each block row.
        for (int y = this.startRow; y < this.endRow; y += 2) {

             final int off = owner.rowStride * y;
             // Two input rows map to one output row of rowStride / 2 values.
             final int off2 = y / 2 * (owner.rowStride / 2);

             // Covers every whole block of the row and steps one block width, which is two
             // pixels of channelCount samples.
             for (int x = 0; x <= this.owner.rowStride - 2 * this.owner.channelCount; x += 2 * this.owner.channelCount) {

                 final int s1Inter = off + x;
                 final int s1C1 = s1Inter + this.owner.redOffset;
                 final int s1C2 = s1Inter + this.owner.greenOffsetRow0;

                 // Both bases are the block's first sample; greenOffsetRow1 and blueOffset are
                 // added to it as they stand.
                 final int s2Inter = off + x;
                 final int s2C2 = s2Inter + this.owner.greenOffsetRow1;
                 final int s2C3 = s2Inter + this.owner.blueOffset;


                 // one output pixel per 2x2 block: red, averaged green, blue
                 final int v = off2 + x / 2;
                 this.owner.outputShorts[v] = this.owner.inputShorts[s1C1];
                 // The mean of two unsigned 16-bit values never exceeds 65535, so the clamp bounds
                 // the value only by the stated maximum.
                 this.owner.outputShorts[v + 1] = DemosaicSuperPixelWorker.clampToShort(((this.owner.inputShorts[s1C2] & 0xFFFF) + (this.owner.inputShorts[s2C2] & 0xFFFF)) / 2,DemosaicSuperPixelWorker.MAX_USHORT_VALUE);
                 this.owner.outputShorts[v + 2] = this.owner.inputShorts[s2C3];
             }


            if (isCancelled()) {
                return null;
            }
        }

        if (isCancelled()) {
            return null;
        }

        setProgress(100);

        return null;
    }
}
