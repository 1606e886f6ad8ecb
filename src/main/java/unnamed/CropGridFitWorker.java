/*
 * Evaluates a fitted thin plate spline model at every pixel of a rectangular crop, in parallel.
 * fitGrid splits the crop's rows into one band per thread and hands each band to a RowRangeWorker,
 * which reads this object's package-visible fields and writes straight into the shared result
 * array. It then polls the bands until all finish and returns the row-major array of width*height
 * values from doInBackground, after which done() drops the field references.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class CropGridFitWorker extends SwingWorker {

    // members
    int xStart;
    private int xEnd;
    int yStart;
    private int yEnd;
    double[] coefficients;
    double[][] points;
    double offset;
    double[] result;
    int width;
    private int height;

    protected CropGridFitWorker(int xStart, int xEnd, int yStart, int yEnd, double[] coefficients, double[][] points, double d) {

        this.xStart = xStart;
        this.xEnd = xEnd;
        this.yStart = yStart;
        this.yEnd = yEnd;
        this.coefficients = coefficients;
        this.points = points;
        this.offset = d;
    }

    protected double[] fitGrid() {
        setProgress(1);
        if (isCancelled()) {
            return null;
        }

        // create coordinates for x,y values and calculate
        height = yEnd - yStart;
        width = xEnd - xStart;
        // Row-major layout: the value for crop pixel (x, y) sits at y*width + x, the index
        // RowRangeWorker writes to, so width must be set before any band is created.
        result = new double[width*height];
        final int cores = TalbeVik.threadCount;
        // Adding one makes the bands cover every row; e.g. height 10 and 4 threads give bands
        // [0,3), [3,6), [6,9) and [9,10) after clamping. When threads outnumber rows, trailing
        // bands start at or past height and stay empty.
        final int startingPoints = height / cores + 1;
        int[][] subsets = new int[cores][2];
        for (int i = 0; i < cores; i++) {
            subsets[i][0] = i * startingPoints;                     // starting point
            subsets[i][1] = i * startingPoints + startingPoints;    // endpoint
            if (subsets[i][1] > height) {
                subsets[i][1] = height;
            }
        }
        setProgress(5);
        if (isCancelled()) {
            return null;
        }
        RowRangeWorker[] rowTasks = new RowRangeWorker[cores];
        for (int i = 0; i < cores; i++) {
            rowTasks[i] = new RowRangeWorker(this, subsets[i][0], subsets[i][1]);
            TalbeVik.executor.submit(rowTasks[i]);
        }

        for (int i = 0; i < cores; i++) {
            // Polls every 50 ms instead of blocking in get(), so progress can be reported while
            // the bands run.
            while (!rowTasks[i].isDone()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt cancels every band still running and abandons the fit with a
                    // null result.
                    if (rowTasks != null) {
                        for (int core = 0; core < cores; core++) {
                            if (rowTasks[core] != null) {
                                if (! rowTasks[core].isDone()) {
                                    rowTasks[core].cancel(true);
                                }
                                rowTasks[core] = null;
                            }
                        }
                        rowTasks = null;
                    }
                    return null;
                }
                if (i == 0) {
                    // Only the first band's progress is shown, scaled into 5..95 so the final
                    // setProgress(100) follows it.
                    setProgress( (int)(5 + 0.9*rowTasks[i].getProgress()) );
                }
            }
            try {
                // get() rethrows a band's failure; any failure cancels this worker, which the
                // isCancelled check below turns into a null result.
                rowTasks[i].get(); // force to finish and check exceptions
                rowTasks[i] = null;
            } catch (InterruptedException e) {
                cancel(true);
            } catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, new String("FitForXYCoordinatesInCropWorker"));
                cancel(true);
            } catch (CancellationException e) {
                cancel(true);
            }
            if (isCancelled()) {
                return null;
            }
        }
        subsets = null;
        setProgress(100);
        if (isCancelled()) {
            return null;
        }

        return result;
    }

    @Override
    public void done() {
        // check for exceptions occurred in execution
        try {
            get(); // throw exceptions to capture them if any
        } catch (InterruptedException e) {
            // ignore
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("ThinPlateSplineLPModelConstructorWorker"));
        } catch (CancellationException e) {
            // ignore
        }
        // Runs after fitGrid has waited for or cancelled the bands that read these fields.
        coefficients = null;
        points = null;
        result = null;
    }

    @Override
    protected Object doInBackground() {
        return fitGrid();
    }
}
