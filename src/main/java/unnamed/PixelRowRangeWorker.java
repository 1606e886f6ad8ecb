/*
 * Converts one horizontal strip of rows, [startRow, endRow), from the parent's float image into
 * the parent's shared unsigned-short raster. Each sample is divided by the parent's scale and
 * clamped. Strips from the parent's partition never overlap, so concurrent workers write disjoint
 * rows of the one raster.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class PixelRowRangeWorker extends SwingWorker {
    private int startRow;
    private int endRow;
    final FloatImageToUShortWorker parent;


    public PixelRowRangeWorker(FloatImageToUShortWorker parent, int startRow, int endRow) {
        super();
        this.parent = parent;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    protected Void convertRows() {

        if (isCancelled()) return null;
        setProgress(1);
        float value;



        for (int y = startRow; y < endRow; y++) {
            if (isCancelled()) return null;

            for (int z = 0; z < parent.numBands; z++) {
                for (int x = 0; x < parent.width; x++) {
                    value = ((BufferedImage) parent.imageObjects[1]).getRaster().getSampleFloat(x, y, z);

                    // Zero samples are written as 0 directly, while others go through division by
                    // scale and clampToUShort.
                    if (value != 0.0f) parent.outputRaster.setSample(x, y, z, FloatImageToUShortWorker.clampToUShort(value / parent.scale));
                    else parent.outputRaster.setSample(x, y, z, 0);
                }
            }
            // Progress is the fraction of the strip done, mapped to 1..99; for rows 0..10 at y = 5
            // it is 1 + 98 * 0.5 = 50. An empty strip skips the loop, so the division by zero
            // width never runs.
            setProgress((int) (1 + (98.0f * ((((float) y) - startRow) / (((float) endRow) - startRow)))));
        }


        if (isCancelled()) return null;

        setProgress(100);

        return null;

    }

    @Override
    public void done() {
        try {
            // get() surfaces an exception from convertRows in the error dialog; the parent sees
            // the same failure through its own get() call.
            Object check = get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e1) {
            WorkerErrorDialog.showWorkerError(e1, new String("ConvertPixelsWorker"));
        } catch (CancellationException e2) {
        }
    }

    @Override
    protected Object doInBackground() {
        return convertRows();
    }


}
