/*
 * Runs a local normalization correction over a float array on a shared thread pool and reports
 * progress to Swing. compute() cuts the array into one contiguous index range per configured
 * thread. It builds one worker of the class chosen by the mode string for each range, hands each
 * worker this instance (which holds the data, the correction table and the clamp bound) and
 * submits them to TalbeVik.executor. It then joins the workers in order, polling every 100 ms,
 * forwarding the first worker's progress and cancelling all unfinished workers once this task is
 * cancelled. done() reports any failure and drops the large arrays.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class LocalNormalizationWorker2 extends SwingWorker {

    /**
     * Values to correct; the work is split by this array's length, not by rowCount times colCount.
     */
    float data[];
    int width;
    /**
     * Correction table handed over as is; compute() never indexes it itself, so it reaches the
     * per-range workers only through this instance.
     */
    double correction[][][];
    int rowCount;
    int colCount;
    /**
     * Matched by exact string equality in compute(); a label that matches no branch starts no
     * workers, and the task still ends at progress 100.
     */
    private String mode;
    /**
     * Upper bound used by clamp; the lower bound is fixed at 0.
     */
    private double maxValue;

    public LocalNormalizationWorker2(float[] data_, int width_, double[][][] correction_, int rowCount_, int colCount_, String mode_, double maxValue_) {
        data = data_;
        width = width_;
        correction = correction_;
        rowCount = rowCount_;
        colCount = colCount_;
        mode = mode_;
        maxValue = maxValue_;
    }

    /**
     * Runs on the SwingWorker background thread and always returns null; progress 1 is set before
     * any worker exists, and 100 only if the task ends uncancelled.
     */
    protected Void compute() {
        if (this.isCancelled()) {
            return null;
        }
        setProgress(1);

        int threadCount = TalbeVik.threadCount;
        // The chunk size is rounded up by adding 1 so the ranges cover every index when the
        // division truncates: 10 values on 4 threads give m = 3 and ranges [0,3), [3,6), [6,9),
        // [9,10).
        int m = data.length / threadCount + 1;

        // split the data into one contiguous [start, end) range per thread
        int[][] ranges = new int[threadCount][2];
        for (int w = 0; w < threadCount; w++) {
            ranges[w][0] = w * m;
            ranges[w][1] = w * m + m;
            // Trims the last range to the array end; with an exact division, such as 12 values on
            // 4 threads (m = 4), the fourth range becomes [12,12) and its worker gets no indices.
            if (ranges[w][1] > data.length) {
                ranges[w][1] = data.length;
            }
        }

        // Each mode branch repeats the same submit, poll and join pattern and differs only in the
        // worker class it creates.
        if (mode.equals("1st degree LNC")) {
            FirstDegreeWorker[] workers = new FirstDegreeWorker[threadCount];

            for (int w = 0; w < threadCount; w++) {
                workers[w] = new FirstDegreeWorker(this, ranges[w][0], ranges[w][1]);
                // The value submit returns is not kept; completion, progress and cancellation are
                // read from the worker objects themselves.
                TalbeVik.executor.submit(workers[w]);
            }

            for (int w = 0; w < threadCount; w++) {
                // Workers are joined strictly in array order, so a worker that finishes early
                // still waits until every earlier one is joined; the sleep keeps this wait from
                // spinning.
                while (!workers[w].isDone()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ignore) {
                    }
                    // Checked after every sleep, so an interrupt that only cut the sleep short is
                    // handled here. On cancellation every unfinished worker is cancelled with
                    // interruption, all references are dropped, and compute() returns without
                    // reaching progress 100.
                    if (this.isCancelled()) {
                        for (int k = 0; k < workers.length; k++) {
                            if (workers[k] != null && !workers[k].isDone()) {
                                workers[k].cancel(true);
                            }
                            workers[k] = null;
                        }
                        workers = null;
                        return null;
                    }
                    // Only the first worker's progress is shown, scaled into 1..99: a worker at 50
                    // gives 1 + 49 = 50, and one at 100 gives 99.
                    if (w == 0) {
                        this.setProgress((int) (1. + 0.98 * workers[w].getProgress()));
                    }
                }
                try {
                    // get() rethrows a worker's failure. Each caught case cancels this task. The
                    // next worker that is still running then triggers the cancellation check
                    // above, while workers that are already done are just joined.
                    workers[w].get();
                    workers[w] = null;
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("FirstDegreeWorker"));
                    this.cancel(true);
                } catch (CancellationException e) {
                    this.cancel(true);
                }
            }
            workers = null;
        } else if (mode.equals("2nd degree LNC")) {
            SecondDegreeWorker[] workers = new SecondDegreeWorker[threadCount];

            for (int w = 0; w < threadCount; w++) {
                workers[w] = new SecondDegreeWorker(this, ranges[w][0], ranges[w][1]);
                TalbeVik.executor.submit(workers[w]);
            }

            for (int w = 0; w < threadCount; w++) {
                while (!workers[w].isDone()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ignore) {
                    }
                    if (this.isCancelled()) {
                        for (int k = 0; k < workers.length; k++) {
                            if (workers[k] != null && !workers[k].isDone()) {
                                workers[k].cancel(true);
                            }
                            workers[k] = null;
                        }
                        workers = null;
                        return null;
                    }
                    if (w == 0) {
                        this.setProgress((int) (1. + 0.98 * workers[w].getProgress()));
                    }
                }
                try {
                    workers[w].get();
                    workers[w] = null;
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("SecondDegreeWorker"));
                    this.cancel(true);
                } catch (CancellationException e) {
                    this.cancel(true);
                }
            }
            workers = null;
        } else if (mode.equals("4th degree LNC")) {
            FourthDegreeWorker[] workers = new FourthDegreeWorker[threadCount];

            for (int w = 0; w < threadCount; w++) {
                workers[w] = new FourthDegreeWorker(this, ranges[w][0], ranges[w][1]);
                TalbeVik.executor.submit(workers[w]);
            }

            for (int w = 0; w < threadCount; w++) {
                while (!workers[w].isDone()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ignore) {
                    }
                    if (this.isCancelled()) {
                        for (int k = 0; k < workers.length; k++) {
                            if (workers[k] != null && !workers[k].isDone()) {
                                workers[k].cancel(true);
                            }
                            workers[k] = null;
                        }
                        workers = null;
                        return null;
                    }
                    if (w == 0) {
                        this.setProgress((int) (1. + 0.98 * workers[w].getProgress()));
                    }
                }
                try {
                    workers[w].get();
                    workers[w] = null;
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("FourthDegreeWorker"));
                    this.cancel(true);
                } catch (CancellationException e) {
                    this.cancel(true);
                }
            }
            workers = null;
        } else if (mode.equals("6th degree LNC")) {
            SixthDegreeWorker[] workers = new SixthDegreeWorker[threadCount];

            for (int w = 0; w < threadCount; w++) {
                workers[w] = new SixthDegreeWorker(this, ranges[w][0], ranges[w][1]);
                TalbeVik.executor.submit(workers[w]);
            }

            for (int w = 0; w < threadCount; w++) {
                while (!workers[w].isDone()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ignore) {
                    }
                    if (this.isCancelled()) {
                        for (int k = 0; k < workers.length; k++) {
                            if (workers[k] != null && !workers[k].isDone()) {
                                workers[k].cancel(true);
                            }
                            workers[k] = null;
                        }
                        workers = null;
                        return null;
                    }
                    if (w == 0) {
                        this.setProgress((int) (1. + 0.98 * workers[w].getProgress()));
                    }
                }
                try {
                    workers[w].get();
                    workers[w] = null;
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("SixthDegreeWorker"));
                    this.cancel(true);
                } catch (CancellationException e) {
                    this.cancel(true);
                }
            }
            workers = null;
        } else if (mode.equals("8th degree LNC")) {
            EighthDegreeWorker[] workers = new EighthDegreeWorker[threadCount];

            for (int w = 0; w < threadCount; w++) {
                workers[w] = new EighthDegreeWorker(this, ranges[w][0], ranges[w][1]);
                TalbeVik.executor.submit(workers[w]);
            }

            for (int w = 0; w < threadCount; w++) {
                while (!workers[w].isDone()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ignore) {
                    }
                    if (this.isCancelled()) {
                        for (int k = 0; k < workers.length; k++) {
                            if (workers[k] != null && !workers[k].isDone()) {
                                workers[k].cancel(true);
                            }
                            workers[k] = null;
                        }
                        workers = null;
                        return null;
                    }
                    if (w == 0) {
                        this.setProgress((int) (1. + 0.98 * workers[w].getProgress()));
                    }
                }
                try {
                    workers[w].get();
                    workers[w] = null;
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("EighthDegreeWorker"));
                    this.cancel(true);
                } catch (CancellationException e) {
                    this.cancel(true);
                }
            }
            workers = null;
        }
        // A failure caught in a join loop cancels this task without returning, so this check keeps
        // progress from reaching 100 after an error.
        ranges = null;
        if (this.isCancelled()) {
            return null;
        }
        this.setProgress(100);
        return null;
    }

    /**
     * Limits a corrected value to [0, maxValue] and narrows it to float: with maxValue 255, 300
     * becomes 255 and -4 becomes 0; NaN passes both tests and comes back as NaN.
     */
    final float clamp(double value) {
        if (value > maxValue) {
            value = maxValue;
        } else if (value < 0) {
            value = 0;
        }
        return (float) value;
    }

    /**
     * Runs on the Event Dispatch Thread after compute() ends; get() surfaces an exception thrown
     * by compute(), while interruption and cancellation are ignored.
     */
    @Override
    public void done() {
        try {
            this.get();
        } catch (InterruptedException ignore) {

        } catch (ExecutionException t) {
            WorkerErrorDialog.showWorkerError(t, new String("LocalNormalizationCorrectionBandAdjusterWorker"));
        } catch (CancellationException ignore) {
        }
        // Releases the arrays once the task is over; a SwingWorker runs only once, so these fields
        // are not needed again.
        data = null;
        correction = null;
        mode = null;
    }

    @Override
    protected Object doInBackground() {
        return this.compute();
    }
}
