/*
 * Remaps every sample in a block of rows of owner.bandSamples through owner.toneLut, in place.
 * Each byte is read unsigned with & 255, so a stored -1 indexes entry 255. Cancellation is checked
 * only once, before the loop starts.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class LookupWorker extends SwingWorker {
    int startRow;
    int endRow;

    final ByteImageBuffer owner;

    public LookupWorker(ByteImageBuffer owner, int startRow, int endRow) {
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    protected Void processRows() {
        if (isCancelled()) {
            return null;
        }

        setProgress(1);

        double totalProgress = endRow - startRow;

        for (int y = startRow; y < endRow; y++) {
            for (int x = 0; x < owner.width; x++) {
                for (int b = 0; b < owner.bandCount; b++) {
                    // The table value is cast back to byte and overwrites the sample it came from.
                    owner.bandSamples[b][y][x] = (byte) owner.toneLut[owner.bandSamples[b][y][x] & 255];
                }
            }
            // Row progress runs from 2 to 99, for example y = 49 of rows 0 to 100 reports 49.
            setProgress((int) (2 + (y - startRow) / totalProgress * 97));
        }

        setProgress(100);

        return null;
    }

    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException | ExecutionException | CancellationException ignore) {
        }
    }

    @Override
    protected Object doInBackground() {
        return processRows();
    }
}
