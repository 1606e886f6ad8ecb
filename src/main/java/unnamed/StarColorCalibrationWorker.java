/*
 * Applies a 3x3 color correction to the image at args[1] in place, spread over
 * TalbeVik.threadCount ColorCalibrationRowWorker instances on TalbeVik.executorService.
 * convertInBands splits the rows into contiguous bands, submits one row worker per band, then
 * waits on each in order, polling every 100 ms to report progress and pass cancellation on. The
 * row workers read matrix, vector, vector1, maxValue and imageW from this object; done() clears
 * the arrays afterwards. Success returns the same args array, and cancellation returns null.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class StarColorCalibrationWorker extends SwingWorker {
    /**
     * Index 1 must hold a BufferedImage with at least three bands; it is read and rewritten in
     * place.
     */
    Object[] args;
    double[][] matrix;
    double[] vector;
    double[] vector1;
    double maxValue;
    int imageW;

    public StarColorCalibrationWorker(Object[] args, double[][] matrix, double[] vector, double[] vector1, double maxValue) {
        // The arrays are kept by reference and shared with every row worker.
        this.args = args;
        this.matrix = matrix;
        this.vector = vector;
        this.vector1 = vector1;
        this.maxValue = maxValue;
    }

    protected Object[] convertInBands() {
        if (isCancelled()) {
            return null;
        }
        setProgress(1);
        int height = ((BufferedImage) this.args[1]).getHeight();
        int width = ((BufferedImage) this.args[1]).getWidth();
        // Set before any row worker is created, since each one reads it as its column count.
        this.imageW = width;
        // split the image rows into one band per thread, spreading the remainder over the first bands
        int bandCount = TalbeVik.threadCount;
        // e.g. height 10 over 3 bands gives 3 rows each with remainder 1, so the first band takes
        // one extra row: [0,4), [4,7), [7,10).
        int rowsPerBand = height / bandCount;
        int remainder = (int) ((float) height % bandCount);
        int[][] bands = new int[bandCount][2];
        int band = 0;
        while (band < bandCount) {
            if (band == 0) {
                bands[band][0] = 0;
            } else {
                bands[band][0] = bands[band - 1][1];
            }
            if (remainder > 0) {
                bands[band][1] = bands[band][0] + rowsPerBand + 1;
                remainder--;
            } else {
                bands[band][1] = bands[band][0] + rowsPerBand;
            }
            band++;
        }
        if (isCancelled()) {
            return null;
        }
        ColorCalibrationRowWorker[] rowWorkers = new ColorCalibrationRowWorker[bandCount];
        for (int k = 0; k < bandCount; k++) {
            rowWorkers[k] = new ColorCalibrationRowWorker(this, bands[k][0], bands[k][1]);
            TalbeVik.executorService.submit(rowWorkers[k]);
        }
        // Progress counts the band being waited on as finished: while waiting on band 0 of 4 it
        // reports 5 + 1/4·90 = 27.5, so 27.
        int current = 0;
        while (current < bandCount) {
            while (!rowWorkers[current].isDone()) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
                // On cancellation every unfinished row worker is cancelled with interruption
                // before null is returned.
                if (isCancelled()) {
                    int k = 0;
                    while (k < rowWorkers.length) {
                        if (rowWorkers[k] != null && !rowWorkers[k].isDone()) {
                            rowWorkers[k].cancel(true);
                        }
                        rowWorkers[k] = null;
                        k++;
                    }
                    rowWorkers = null;
                    return null;
                }
                setProgress((int) (5.0d + ((current + 1.0d) / bandCount * 90.0d)));
            }
            try {
                // get() surfaces a row worker's failure; any failure cancels this worker, and an
                // execution error is also shown in a dialog.
                rowWorkers[current].get();
                rowWorkers[current] = null;
            } catch (InterruptedException e) {
                cancel(true);
            } catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, new String("ConvertPixelsWorker"));
                cancel(true);
            } catch (CancellationException e) {
                cancel(true);
            }
            current++;
        }
        if (isCancelled()) {
            return null;
        }
        rowWorkers = null;
        bands = null;
        return this.args;
    }

    @Override // javax.swing.SwingWorker
    public void done() {
        try {
            get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("StarColorCalibrationImageConverter"));
        } catch (CancellationException e) {
        }
        this.args = null;
        this.matrix = null;
        this.vector = null;
        this.vector1 = null;
    }

    /**
     * Clamps to [0, max]; with max 255, 300 gives 255 and -4 gives 0, while NaN passes through
     * because both comparisons are false.
     */
    static double clampValue(double value, double max) {
        if (value > max) {
            return max;
        }
        return value < 0.0d ? 0.0d : value;
    }

    @Override // javax.swing.SwingWorker
    protected Object doInBackground() {
        return convertInBands();
    }
}
