/*
 * Runs a multi-pass median-style filter over a flat array of doubles as a background SwingWorker
 * that spreads each pass across parallel chunk workers. runFilter splits the index range into
 * equal chunks, submits one chunk worker per range through TalbeVik.a_34, then waits on each in
 * turn, so every chunk of a pass finishes before the next pass starts. The chunk workers receive
 * this object itself, so pixels and filtered are the state shared with them, and pixels is
 * refreshed from filtered between passes. If this worker is cancelled, or any chunk fails, the
 * remaining chunks are cancelled and the run ends early. done() reports only exceptions thrown out
 * of runFilter itself.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Multi-pass median filter over a flat pixel array. Each pass splits the index range [0, count)
 * into contiguous chunks and runs one sub-worker per chunk on TalbeVik.a_34.
 * Sub-workers receive this instance and the chunk bounds, and the result is read from filtered.
 */
public class MedianFilterWorker2 extends SwingWorker {

    /**
     * Buffers shared with the chunk workers. pixels is replaced by a copy of filtered before every
     * pass after the first and set to null after the last. filtered holds the result that
     * getResult returns.
     */
    @SuppressWarnings("unused")
    double[] pixels, filtered;
    /**
     * count, not pixels.length, sets the index range [0, count) that runFilter divides among the
     * chunk workers.
     */
    @SuppressWarnings("unused")
    int kernelSize, count;
    /**
     * Selects the chunk worker: 3 picks the 3x3 worker, 5 picks interpolation or the 5x5 worker,
     * and 9 picks the horizontal or vertical worker. Any other value runs no chunk worker, so
     * every pass leaves filtered as the copy made from the input.
     */
    private int filterType;
    /**
     * With zero or a negative value the pass loop never runs, so filtered stays null and getResult
     * returns null.
     */
    private int passes;
    /**
     * Consulted only for filter types 5 and 9, where it chooses between the two chunk workers of
     * that type.
     */
    private boolean horizontal;

    /**
     * Stores references only; no buffer is allocated until runFilter starts the first pass.
     */
    public MedianFilterWorker2(double[] pixels, int kernelSize, int count, int filterType, int passes, boolean horizontal) {

        this.pixels = pixels;
        this.kernelSize = kernelSize;
        this.count = count;
        this.filterType = filterType;
        this.passes = passes;
        this.horizontal = horizontal;

    }

    /**
     * Always returns null; the result is left in filtered. An early return on cancellation leaves
     * pixels and filtered in whatever mid-pass state they had reached.
     */
    protected Void runFilter() {

        // Starts from the thread count held in TalbeVik.e_10, which is reduced below when the
        // chunks would be too small.
        int threads = TalbeVik.e_10;
        // The +1 makes threads * chunk larger than count, so the ranges cover every index. For
        // example, count = 1000 with 8 threads gives chunk 126, covering 0 to 1008.
        int chunk = count / threads + 1;
        if (chunk < 32) {
            // each thread should process a chunk of at least 32
            threads = Math.max(1, count / 32);
            // Example: count = 100 with 8 threads gives chunk 13, so threads drops to 100 / 32 = 3
            // and chunk becomes 34, giving ranges 0-34, 34-68 and 68-102. Any count under 64
            // collapses to a single thread, because Math.max keeps the count at 1.
            chunk = count / threads + 1;

        }
        // Each row is a start/end pair, and the end of one row equals the start of the next. The
        // last end can lie past count (1008 for count 1000 above), so the last chunk worker
        // receives an end beyond the data.
        int[][] bounds = new int[threads][2];
        for (int i = 0; i < threads; i++) {
            bounds[i][0] = i * chunk;
            bounds[i][1] = i * chunk + chunk;

        }

        // run passes on image
        for (int i = 0; i < passes; i++) {

            // on all other passes use pixels from earlier pass!
            if (i == 0) {
                // Only the first pass seeds filtered from pixels. Later passes reuse the same
                // filtered array, with pixels refreshed from it at the end of the previous pass.
                filtered = MatrixOperations.copyDoubles(pixels);
            }

            if (filterType == 3) {
                // apply 3x3 kernel
                MedianFilter3x3Worker m_task[] = new MedianFilter3x3Worker[threads];
                // All chunk workers of the pass are submitted before any is waited on, so they run
                // concurrently. Each one gets this worker and its row of bounds.
                for (int j = 0; j < threads; j++) {

                    m_task[j] = new MedianFilter3x3Worker(this, bounds[j][0], bounds[j][1]);
                    // The object submitted through TalbeVik.a_34 is also the handle that is
                    // polled, read and cancelled below.
                    TalbeVik.a_34.submit(m_task[j]);
                }
                // get results back, make separate loop to use all CPUs
                // before blocking!
                for (int j = 0; j < threads; j++) {
                    // Polls for completion every 20 ms instead of blocking in get(), so a cancel
                    // of this worker is noticed within about one sleep interval even while a chunk
                    // is still running.
                    while (!m_task[j].isDone()) {
                        try {
                            // An interrupt during the sleep, such as the one
                            // SwingWorker.cancel(true) sends to the background thread, is
                            // swallowed here; the isCancelled check right after it handles the
                            // cancel.
                            Thread.sleep(20);
                        } catch (InterruptedException ex) {}
                        // check if job was cancelled, if yes, cleanup
                        if (this.isCancelled()) {
                            // Cancels every chunk that is still running, with interruption, drops
                            // all references to the chunk workers, and abandons the remaining
                            // passes. pixels is not reset on this path.
                            for (int p = 0; p < threads; p++) {
                                if (m_task[p] != null) {
                                    if (!m_task[p].isDone()) {
                                        m_task[p].cancel(true);
                                    }
                                    m_task[p] = null;
                                }
                            }
                            m_task = null;
                            return null;
                        }
                    }

                    try {
                        // isDone() has already returned true, so this get() does not block. It
                        // only surfaces the chunk's own failure or cancellation.
                        m_task[j].get();
                        m_task[j] = null;
                    } catch (InterruptedException e) {
                        // Every chunk failure becomes a cancellation of this whole worker, so the
                        // check below stops the run. done() then sees a CancellationException
                        // rather than an ExecutionException.
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        this.cancel(true);
                    } catch (java.util.concurrent.CancellationException e) {
                        this.cancel(true);
                    }

                    // check again if job was cancelled, if yes, cleanup
                    if (this.isCancelled()) {
                        // Entries already collected were nulled after their get(), so only chunks
                        // still referenced are cancelled here.
                        for (int p = 0; p < threads; p++) {
                            if (m_task[p] != null) {
                                if (!m_task[p].isDone()) {
                                    m_task[p].cancel(true);
                                }
                                m_task[p] = null;
                            }
                        }
                        m_task = null;
                        return null;
                    }

                }
                // cleanup remaining tasks
                for (int p = 0; p < threads; p++) {
                    if (m_task[p] != null) {
                        if (!m_task[p].isDone()) {
                            m_task[p].cancel(true);
                        }
                        m_task[p] = null;
                    }
                }
                m_task = null;
            } else if (filterType == 5) {
                // For type 5 the flag picks the interpolating worker instead of the 5x5 median.
                // The wait and cancel handling repeats the 3x3 branch step for step.
                if (horizontal) {
                    // apply median interpolate
                    MedianInterpolateWorker m_task[] = new MedianInterpolateWorker[threads];
                    for (int j = 0; j < threads; j++) {

                        m_task[j] = new MedianInterpolateWorker(this, bounds[j][0], bounds[j][1]);
                        TalbeVik.a_34.submit(m_task[j]);
                    }
                    // get results back, make separate loop to use all CPUs
                    // before blocking!
                    for (int j = 0; j < threads; j++) {
                        // Uses the same polling scheme as the 3x3 branch: 20 ms sleeps, with a
                        // cancel check after each one.
                        while (!m_task[j].isDone()) {
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException ex) {}
                            // check if job was cancelled, if yes, cleanup
                            if (this.isCancelled()) {
                                for (int p = 0; p < threads; p++) {
                                    if (m_task[p] != null) {
                                        if (!m_task[p].isDone()) {
                                            m_task[p].cancel(true);
                                        }
                                        m_task[p] = null;
                                    }
                                }
                                m_task = null;
                                return null;
                            }
                        }

                        try {
                            m_task[j].get();
                            m_task[j] = null;
                        } catch (InterruptedException e) {
                            this.cancel(true);
                        } catch (ExecutionException e) {
                            this.cancel(true);
                        } catch (java.util.concurrent.CancellationException e) {
                            this.cancel(true);
                        }

                        // check again if job was cancelled, if yes, cleanup
                        if (this.isCancelled()) {
                            for (int p = 0; p < threads; p++) {
                                if (m_task[p] != null) {
                                    if (!m_task[p].isDone()) {
                                        m_task[p].cancel(true);
                                    }
                                    m_task[p] = null;
                                }
                            }
                            m_task = null;
                            return null;
                        }

                    }
                    // cleanup remaining tasks
                    for (int p = 0; p < threads; p++) {
                        if (m_task[p] != null) {
                            if (!m_task[p].isDone()) {
                                m_task[p].cancel(true);
                            }
                            m_task[p] = null;
                        }
                    }
                    m_task = null;

                } else {
                    // apply 5x5 kernel
                    MedianFilter5x5Worker m_task[] = new MedianFilter5x5Worker[threads];
                    for (int j = 0; j < threads; j++) {

                        // The 5x5 chunks take the same rows of bounds as every other filter type,
                        // so the work split does not depend on the kernel.
                        m_task[j] = new MedianFilter5x5Worker(this, bounds[j][0], bounds[j][1]);
                        TalbeVik.a_34.submit(m_task[j]);
                    }
                    // get results back, make separate loop to use all CPUs
                    // before blocking!
                    for (int j = 0; j < threads; j++) {
                        while (!m_task[j].isDone()) {
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException ex) {}
                            // check if job was cancelled, if yes, cleanup
                            if (this.isCancelled()) {
                                for (int p = 0; p < threads; p++) {
                                    if (m_task[p] != null) {
                                        if (!m_task[p].isDone()) {
                                            m_task[p].cancel(true);
                                        }
                                        m_task[p] = null;
                                    }
                                }
                                m_task = null;
                                return null;
                            }
                        }

                        try {
                            m_task[j].get();
                            m_task[j] = null;
                        } catch (InterruptedException e) {
                            this.cancel(true);
                        } catch (ExecutionException e) {
                            this.cancel(true);
                        } catch (java.util.concurrent.CancellationException e) {
                            this.cancel(true);
                        }

                        // check again if job was cancelled, if yes, cleanup
                        if (this.isCancelled()) {
                            for (int p = 0; p < threads; p++) {
                                if (m_task[p] != null) {
                                    if (!m_task[p].isDone()) {
                                        m_task[p].cancel(true);
                                    }
                                    m_task[p] = null;
                                }
                            }
                            m_task = null;
                            return null;
                        }

                    }
                    // cleanup remaining tasks
                    for (int p = 0; p < threads; p++) {
                        if (m_task[p] != null) {
                            if (!m_task[p].isDone()) {
                                m_task[p].cancel(true);
                            }
                            m_task[p] = null;
                        }
                    }
                    m_task = null;
                }

            } else if (filterType == 9) {
                // Type 9 chooses between two chunk workers by direction. Both branches share the
                // control flow of the 3x3 case.
                if (horizontal) {

                    // apply horizontal 9x1 kernel
                    MedianFilterWorker3 m_task[] = new MedianFilterWorker3[threads];
                    for (int j = 0; j < threads; j++) {

                        m_task[j] = new MedianFilterWorker3(this, bounds[j][0], bounds[j][1]);
                        TalbeVik.a_34.submit(m_task[j]);
                    }
                    // get results back, make separate loop to use all CPUs
                    // before blocking!
                    for (int j = 0; j < threads; j++) {
                        while (!m_task[j].isDone()) {
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException ex) {}
                            // check if job was cancelled, if yes, cleanup
                            if (this.isCancelled()) {
                                for (int p = 0; p < threads; p++) {
                                    if (m_task[p] != null) {
                                        if (!m_task[p].isDone()) {
                                            m_task[p].cancel(true);
                                        }
                                        m_task[p] = null;
                                    }
                                }
                                m_task = null;
                                return null;
                            }
                        }

                        try {
                            m_task[j].get();
                            m_task[j] = null;
                        } catch (InterruptedException e) {
                            this.cancel(true);
                        } catch (ExecutionException e) {
                            this.cancel(true);
                        } catch (java.util.concurrent.CancellationException e) {
                            this.cancel(true);
                        }

                        // check again if job was cancelled, if yes, cleanup
                        if (this.isCancelled()) {
                            for (int p = 0; p < threads; p++) {
                                if (m_task[p] != null) {
                                    if (!m_task[p].isDone()) {
                                        m_task[p].cancel(true);
                                    }
                                    m_task[p] = null;
                                }
                            }
                            m_task = null;
                            return null;
                        }

                    }
                    // cleanup remaining tasks
                    for (int p = 0; p < threads; p++) {
                        if (m_task[p] != null) {
                            if (!m_task[p].isDone()) {
                                m_task[p].cancel(true);
                            }
                            m_task[p] = null;
                        }
                    }
                    m_task = null;

                } else {
                    // apply vertical 1x9 kernel

                    MedianFilterWorker4 m_task[] = new MedianFilterWorker4[threads];
                    for (int j = 0; j < threads; j++) {

                        // The vertical chunk workers still receive bounds in flat index units,
                        // taken from the same rows used for the horizontal case.
                        m_task[j] = new MedianFilterWorker4(this, bounds[j][0], bounds[j][1]);
                        TalbeVik.a_34.submit(m_task[j]);
                    }
                    // get results back, make separate loop to use all CPUs
                    // before blocking!
                    for (int j = 0; j < threads; j++) {
                        while (!m_task[j].isDone()) {
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException ex) {}
                            // check if job was cancelled, if yes, cleanup
                            if (this.isCancelled()) {
                                for (int p = 0; p < threads; p++) {
                                    if (m_task[p] != null) {
                                        if (!m_task[p].isDone()) {
                                            m_task[p].cancel(true);
                                        }
                                        m_task[p] = null;
                                    }
                                }
                                m_task = null;
                                return null;
                            }
                        }

                        try {
                            m_task[j].get();
                            m_task[j] = null;
                        } catch (InterruptedException e) {
                            this.cancel(true);
                        } catch (ExecutionException e) {
                            this.cancel(true);
                        } catch (java.util.concurrent.CancellationException e) {
                            this.cancel(true);
                        }

                        // check again if job was cancelled, if yes, cleanup
                        if (this.isCancelled()) {
                            for (int p = 0; p < threads; p++) {
                                if (m_task[p] != null) {
                                    if (!m_task[p].isDone()) {
                                        m_task[p].cancel(true);
                                    }
                                    m_task[p] = null;
                                }
                            }
                            m_task = null;
                            return null;
                        }

                    }
                    // cleanup remaining tasks
                    for (int p = 0; p < threads; p++) {
                        if (m_task[p] != null) {
                            if (!m_task[p].isDone()) {
                                m_task[p].cancel(true);
                            }
                            m_task[p] = null;
                        }
                    }
                    m_task = null;
                }
            }

            // if this is the last pass, release pixel buffers, otherwise copy
            // data from filtered to pixels again
            if (i == (passes - 1)) {
                // Dropping pixels after the last pass releases the input reference, while filtered
                // is kept as the result.
                pixels = null;
            } else {
                // Feeding the output of each pass back in as input makes the passes cumulative.
                // With passes = 3, the third pass reads what the second pass wrote.
                pixels = MatrixOperations.copyDoubles(filtered);
            }

        }

        bounds = null;

        // Returns a Void result; callers read the filtered data through getResult instead.
        return null;

    }

    /**
     * Runs after doInBackground ends, on the Swing event thread as SwingWorker arranges. get()
     * rethrows what runFilter threw. Only an ExecutionException shows the error dialog, which is
     * given the name MedianDoubleFilter; interruption and cancellation are ignored.
     */
    @Override
    public void done() {
        try {
            // A cancelled worker throws CancellationException here, which includes runs stopped by
            // a chunk failure.
            this.get();
        } catch (InterruptedException e) {} catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("MedianDoubleFilter"));
        } catch (java.util.concurrent.CancellationException e) {}

    }

    /**
     * Returns the shared filtered array itself. It is null before the first pass, when passes is
     * not positive, and after releaseBuffers.
     */
    public double[] getResult() {
        return filtered;
    }

    /**
     * Drops the references to both buffers. Call this only after taking the result, because
     * getResult returns null afterwards.
     */
    public void releaseBuffers() {
        pixels = null;
        filtered = null;
    }

    /**
     * SwingWorker entry point on the background thread. All work is delegated to runFilter, whose
     * null result done() reads back through get().
     */
    @Override
    protected Object doInBackground() {
        return runFilter();
    }

}
