/*
 * Remaps owner.pixelData in place through owner.lookupTable, over array indices [startRow,
 * endRow), so several workers can split one array by index range without overlapping.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class LookupTableWorker2 extends SwingWorker<Void, Void> {

    int startRow;
    int endRow;

    final unnamed.ImageFilter owner;

    public LookupTableWorker2(ImageFilter r, int startRow, int endRow) {
        this.owner = r;

        this.startRow = startRow;
        this.endRow = endRow;
    }

    // Executed in event dispatching thread
    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
        } catch (CancellationException e) {
            return;
        }
    }

    // executed in a background thread
    @Override
    protected Void doInBackground() {
        return applyLookup();
    }

    protected Void applyLookup() {

        if (isCancelled()) {
            return null;
        }

        setProgress(1);
        double rows = endRow - startRow;

        for (int i = startRow; i < endRow; i++) {

            if (isCancelled()) {
                return null;
            }

            // The index is read unsigned, and the table value is truncated to int and then to
            // short; e.g. 40000 is stored as -25536 and reads back as 40000 once masked with
            // 0xFFFF.
            owner.pixelData[i] = (short) (int) owner.lookupTable[owner.pixelData[i] & 0xFFFF];
            setProgress((int) (2 + (i - startRow) / rows * 97));
        }

        setProgress(100);
        return null;
    }
}
