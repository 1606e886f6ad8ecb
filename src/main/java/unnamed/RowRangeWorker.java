/*
 * Fills one band of rows of a CropGridFitWorker's result array by evaluating the owner's thin
 * plate spline at each pixel. The owner creates one instance per band with disjoint [startRow,
 * endRow) ranges, so bands never write the same cells, and it polls them for completion.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class RowRangeWorker  extends SwingWorker {
    final CropGridFitWorker owner;
    private int startRow;
    private int endRow;
    RowRangeWorker(CropGridFitWorker owner, int startRow, int endRow) {
        super();
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    protected Void computeRows() {
        setProgress(1);
        if (isCancelled()) {
            return null;
        }
        // One reused buffer holds the pixel's image coordinates for each evaluatePoint call.
        double[] point = new double[2]; // point coordinates
        // fit the image
        for (int y = startRow; y < endRow; y++) {
            if (isCancelled()) {
                return null;
            }
            // Rows are relative to the crop for indexing but shifted by yStart and xStart into
            // image coordinates for evaluation.
            final int offset = y*owner.width;
            point[1] = (double)(y + owner.yStart); // coordinates referred to the image
            for (int x = 0; x < owner.width; x++) {
                int pixel = x + offset;
                point[0] = (double)(x + owner.xStart); // coordinates referred to the image
                owner.result[pixel] = ThinPlateSplineWorker.evaluatePoint(owner.coefficients, point, owner.points, owner.offset);
            }
            // Progress is taken after each row: with 3 rows it reports 1, 33 and 66, then 100
            // below. An empty band skips the loop, so this division never sees zero rows.
            setProgress( (int)((double) 1 + 98.0*(((double) y - startRow)/((double) endRow - startRow))) );
        }
        point = null;
        setProgress(100);
        if (isCancelled()) {
            return null;
        }

        return null;
    }

    @Override
    public void done() {
        // check for exceptions occurred in execution
        try {
            get(); // throw exceptions to capture them if any
        } catch (InterruptedException e) {
            // ignore
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("FitForXYCoordinatesInCropWorker"));
        } catch (CancellationException e) {
            // ignore
        }
    }

    @Override
    protected Object doInBackground() {
        return computeRows();
    }
}
