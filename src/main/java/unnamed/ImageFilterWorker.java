/*
 * Runs one filter pass as a SwingWorker: the constructor stores the tone, saturation and
 * sharpening settings, and execute() leads through doInBackground into applyFilters on a
 * background thread. applyFilters reads the size and band count of images[1] and derives range,
 * exponent and highlightGain. When radius is nonzero it also builds a Gaussian kernel and a
 * per-channel float buffer, then cuts the rows into bands. From channels, saturationEnabled,
 * sharpenEnabled, sharpenAmount and radius it picks one band-worker class, or a
 * BWYArrayFilterWorker stage followed by a second class, and polls the submitted instances for
 * progress, cancellation and failure. Large arrays are dropped at the end of the run and again in
 * done(); of the numeric helpers computeCurve, clampTo and power, applyFilters itself calls only
 * power.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Runs one colour-curve filter pass over the image in images[1], split into horizontal row bands
 * that run in parallel on TalbeVik.executor. This worker only chooses the band workers,
 * waits for them and reports progress. Every band worker gets "this" and reads its parameters from
 * these package-private fields, so the fields must be set before any band worker is submitted.
 */
public class ImageFilterWorker extends SwingWorker {
    double amount;
    /**
     * Filled from images[1] at the start of applyFilters, so it stays 0 until the worker runs; it
     * is also the innermost dimension of channelBuffer.
     */
    int width;
    /**
     * Only index 1 is read, and it must hold a BufferedImage or the casts in applyFilters throw
     * ClassCastException. The reference is set to null when applyFilters finishes normally and
     * again in done().
     */
    Object[] images;
    /**
     * Computed only when saturationEnabled is true; otherwise it keeps the field default 0.0, so
     * band workers chosen on non-saturation paths must not rely on it. Example: scale 255, offset
     * 5, bias 10 gives (250 * 265) / 255 ≈ 259.8.
     */
    double highlightGain;
    /**
     * Built only when radius is nonzero and left null otherwise; it is cleared again at the end of
     * the run, so it is valid only while band workers of this run are active.
     */
    double[][] kernel;
    /**
     * Cached copy of kernel.length, set together with kernel and kept at 0 when radius is zero.
     */
    int kernelLength;
    /**
     * Lower end of the span used for range; with whitePoint it is read once in applyFilters before
     * any band is submitted.
     */
    double blackPoint;
    /**
     * Holds the constructor argument multiplied by 100000, so 0.5 is stored as 50000.0.
     * applyFilters only tests it against 0.0, and that choice decides whether a contrast-variant
     * band worker is used.
     */
    double sharpenAmount;
    /**
     * Maps a normalised value to a 0..1 curve output in three zones: at or outside the ends it
     * returns 1.0 or 0.0, up to threshold it returns 0.0, and above threshold it takes the square
     * root of the position between threshold and 1. Example with threshold 0.2: 0.6 gives sqrt(0.4
     * / 0.8) ≈ 0.707, while 0.9 takes the upper branch.
     */
    final double computeCurve(double value) {
        // Tested before threshold, so any value of 1.0 or more returns 1.0 even when threshold is
        // 1.0 or larger.
        if (value >= 1.0) {
            return 1.0;
        }
        if (value <= 0.0) {
            return 0.0;
        }
        // Values at or below threshold fall into a dead zone that returns 0.0. A value above
        // threshold is also below 1.0 here, so the later ratio (value - threshold) / (1 -
        // threshold) stays under 1.
        if (value <= threshold) {
            return 0.0;
        }
        double result;
        // From 0.75 upward the root r is multiplied by 4 * (1 - r), which peaks at 1.0 when r is
        // 0.5. Example with threshold 0.2 and value 0.9: r = sqrt(0.7 / 0.8) ≈ 0.935, so the
        // result is 0.935 * 0.26 ≈ 0.242.
        if (value >= 0.75) {
            double temp = Math.sqrt((value - threshold) / (1.0 - threshold));
            result = temp * ((1 - temp) * 4);
        } else {
            // Below 0.75 the plain root is returned. Example with threshold 0.5 and value 0.6:
            // sqrt(0.1 / 0.5) ≈ 0.447.
            result = Math.sqrt((value - threshold) / (1.0 - threshold));
        }
        if (result > 1.0) {
            result = 1.0;
        }
        return result;
    }
    /**
     * Row count of images[1], set in applyFilters; it sizes the row bands and the middle dimension
     * of channelBuffer.
     */
    int height;
    /**
     * Only read in the highlightGain formula, where it is added to scale.
     */
    double bias;
    /**
     * Only read in the highlightGain formula, where it is subtracted from scale.
     */
    double offset;
    /**
     * Number of kernel taps on each side of the centre. It is 0 until radius is nonzero, then
     * (kernelLength - 1) / 2, so a 7-tap kernel gives 3.
     */
    int kernelHalfWidth;
    /**
     * Any nonzero value turns on the kernel and buffer allocation and, on the saturation paths,
     * the two-stage run that starts with BWYArrayFilterWorker; 0 selects the single-stage workers.
     */
    private double radius;
    double saturation;
    /**
     * Used only as 1 / gamma in exponent; a gamma of 0 makes that division give Infinity rather
     * than throw, because it is a double division.
     */
    double gamma;
    /**
     * Band count of the image raster: 1 selects the single-channel dispatch branch and any other
     * count the multi-channel branch; it is also the outer dimension of channelBuffer.
     */
    int channels;
    /**
     * Dead-zone edge for computeCurve, which returns 0.0 for any input at or below it.
     */
    private double threshold;
    double contrast;
    /**
     * True for any nonzero contrast, including NaN, because NaN != 0 evaluates to true.
     */
    boolean hasContrast;
    /**
     * Span between black and white point in units of scale. Example: whitePoint 200, blackPoint
     * 50, scale 255 gives 150 / 255 ≈ 0.588.
     */
    double range;
    /**
     * Divisor in range, exponent and highlightGain; a scale of 0 makes those divisions yield
     * Infinity or NaN instead of throwing.
     */
    double scale;
    /**
     * Read only by the multi-channel saturation branch, where it selects the saturation-specific
     * band workers; the single-channel branch ignores it.
     */
    private boolean sharpenEnabled;
    double whitePoint;
    /**
     * When false, both channel branches run BWYFilterWorker alone, whatever the sharpening
     * settings.
     */
    private boolean saturationEnabled;
    /**
     * scale raised to 1 / gamma, rounded to float precision, then divided by scale. Example: scale
     * 255 and gamma 2 give 255^0.5 ≈ 15.97, divided by 255 ≈ 0.0626.
     */
    double exponent;
    /**
     * Allocated as [channels][height][width] only when radius is nonzero. For a 3-band 6000 by
     * 4000 image that is 72,000,000 floats, about 288 MB, so it is dropped at the end of the run
     * and in done().
     */
    float[][][] channelBuffer;

    /**
     * Only stores settings; the image-dependent fields (width, height, channels, range, exponent,
     * highlightGain, kernel data) stay at their defaults until applyFilters runs on the background
     * thread.
     */
    public ImageFilterWorker(Object[] images, boolean saturationEnabled, double blackPoint, double whitePoint, double scale, double gamma, double bias, double offset, double amount, double radius, boolean sharpenEnabled, double saturation, double threshold, double contrast, double sharpenAmount) {
        this.saturationEnabled = saturationEnabled;
        this.images = images;

        this.blackPoint = blackPoint;
        this.whitePoint = whitePoint;
        this.scale = scale;
        this.gamma = gamma;
        this.bias = bias;
        this.offset = offset;
        this.amount = amount;
        this.radius = radius;
        this.sharpenEnabled = sharpenEnabled;
        this.saturation = saturation;
        this.threshold = threshold;
        this.contrast = contrast;
        // hasContrast is fixed here from the constructor argument and is not recomputed if
        // contrast is later changed.
        if (contrast != 0)
            this.hasContrast = true;
        else
            this.hasContrast = false;
        // Scaled by 100000 once at construction, so band workers read the enlarged value; a caller
        // passing 0.0 still gets 0.0 and takes the non-contrast branches.
        this.sharpenAmount = sharpenAmount * 100000.0;
    }

    /**
     * Limits d to the range 0..max by first lowering it to max and then raising it to 0. Example:
     * 1.3 with max 1.0 gives 1.0, and -0.2 gives 0.0. NaN fails both comparisons and is returned
     * unchanged.
     */
    static double clampTo(double d, double max) {
        if (d > max) {
            d = max;
        }
        // Checked after the max test, so a negative max still yields 0.0: clampTo(0.5, -1) first
        // becomes -1 and then 0.0.
        if (d < 0.0) {
            d = 0.0;
        }
        return d;
    }

    /**
     * Computes c1 to the power c2 as exp(ln c1 * c2). Example: power(4, 0.5) = exp(1.386 * 0.5) =
     * 2. For c1 = 0 and positive c2 the log is -Infinity and the result 0; a negative c1 gives
     * NaN.
     */
    static double power(double c1, double c2) {
        return Math.exp(Math.log(c1) * c2);
    }

    /**
     * Does the whole run and returns null on every path, both on completion and on cancellation.
     * The order is fixed: derive the shared fields, cut the bands, then run one or two worker
     * stages. Each stage is fully waited for before the method moves on, so no two stages overlap.
     */
    protected Void applyFilters() {
        // Returns before reading the image if the worker was cancelled before it started running.
        if (isCancelled()) {
            return null;
        }
        // Math.min(1, 100) is 1, so the first visible progress is 1%, before the band stages move
        // it to 5% and beyond.
        setProgress(Math.min(1, 100));
        // The three reads of images[1] all need a BufferedImage there; a null entry throws
        // NullPointerException and another type throws ClassCastException, and either ends the run
        // before any band is submitted.
        this.height = ((BufferedImage) images[1]).getHeight();
        this.width = ((BufferedImage) images[1]).getWidth();
        this.channels = (((BufferedImage) images[1]).getRaster()).getNumBands();
        // range, exponent and highlightGain are written here, before any band worker exists, so
        // every band sees the same values.
        this.range = (this.whitePoint - this.blackPoint) / this.scale;
        // The float cast applies to power(...) alone, not to the quotient, so the division by
        // scale happens in double on the float-rounded power.
        this.exponent = (float) power(this.scale, 1 / gamma) / this.scale;
        // Only the saturation paths get a computed highlightGain; the BWYFilterWorker paths leave
        // it at its default.
        if (this.saturationEnabled) {
            this.highlightGain = ((this.scale - this.offset) * (this.scale + this.bias)) / this.scale;
        }
        // kernel, kernelLength, kernelHalfWidth and channelBuffer are set together, so either all
        // four are ready or kernel and channelBuffer are null and both lengths are 0.
        if (radius != 0) {
            channelBuffer = new float[channels][height][width];
            kernel = GaussianKernels.gaussianKernel(radius);
            kernelLength = kernel.length;
            // Integer division: an even kernel length such as 6 gives 2, with one extra tap on one
            // side.
            kernelHalfWidth = (kernelLength - 1) / 2;
        }

        // split the image rows into one band per worker
        int numberOfSegments = TalbeVik.workerCount;
        // Adding 1 to the integer quotient makes the bands cover every row, since n * (height / n
        // + 1) is always at least height. Example: height 1000 and 4 workers give 251 rows per
        // band. A workerCount of 0 throws ArithmeticException here.
        int segmentHeight = (height / numberOfSegments) + 1;
        // Each entry holds a start row and an end row. The end row of band i equals the start row
        // of band i+1, so no row lies between two bands.
        int[][] segments = new int[numberOfSegments][2];

        // Last cancellation check before any band worker is created; cancelling after this point
        // goes through the per-stage cleanup instead.
        if (isCancelled()) {
            return null;
        }
        // Example: height 1000 and 4 workers give bands 0-251, 251-502, 502-753 and 753-1004, the
        // last one clamped to 753-1000 below.
        for (int i = 0; i < numberOfSegments; i++) {
            segments[i][0] = i * segmentHeight;
            segments[i][1] = i * segmentHeight + segmentHeight;
            // Both ends are clamped to height, so a small image leaves trailing bands empty.
            // Example: height 10 and 8 workers give 2-row bands, and bands 5 to 7 all become 10-10
            // with no rows.
            if (segments[i][0] > height) {
                segments[i][0] = height;
            }
            if (segments[i][1] > height) {
                segments[i][1] = height;
            }
        }
        // Single-band images go here. This branch never tests sharpenEnabled: sharpenAmount and
        // radius alone choose the band workers once saturationEnabled is true.
        if (channels == 1) {
            // Without saturation a single BWYFilterWorker stage handles the image, even when
            // radius is nonzero and kernel and channelBuffer were built.
            if (saturationEnabled == false) {
                BWYFilterWorker[] filterWorkers = new BWYFilterWorker[numberOfSegments];
                for (int i = 0; i < numberOfSegments; i++) {
                    // Every band gets its own worker built from this object and its row range, and
                    // all are submitted before waiting starts, so the bands run concurrently on
                    // the shared executor.
                    filterWorkers[i] = new BWYFilterWorker(this, segments[i][0], segments[i][1]);
                    TalbeVik.executor.submit(filterWorkers[i]);
                }
                // Waits for bands in index order. A later band that is already finished passes its
                // while loop at once, so the total wait is set by the slowest band.
                for (int i = 0; i < numberOfSegments; i++) {
                    // isDone() is polled every 50 ms instead of blocking in get(), so this thread
                    // can update progress and notice cancellation between polls.
                    while (!filterWorkers[i].isDone()) {
                        try {
                            // An interrupt during the sleep is swallowed. The loop then ends
                            // through isCancelled(), which is true after cancel(true) on this
                            // SwingWorker because that call both sets the cancelled state and
                            // interrupts this thread.
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                        }
                        // Only band 0 drives progress; once it is done and the loop waits on later
                        // bands, the reported value stays where band 0 left it.
                        if (i == 0) {
                            // Maps band 0's progress onto 5..95 with truncation toward zero.
                            // Example: a band progress of 73 gives 5 + (int) 65.7 = 70. A band
                            // value above 100 would push this past 100, where setProgress throws
                            // IllegalArgumentException.
                            int progress = 5 + (int) (filterWorkers[i].getProgress() * 0.9);
                            setProgress(progress);
                        }
                        // On cancellation every band still running is cancelled with interruption,
                        // and all references are nulled before returning. This early return skips
                        // the array release at the end of the method, so done() has to drop them.
                        if (isCancelled()) {
                            if (filterWorkers != null) {
                                for (int j = 0; j < filterWorkers.length; j++) {
                                    if (filterWorkers[j] != null) {
                                        if (!filterWorkers[j].isDone()) {
                                            filterWorkers[j].cancel(true);
                                        }
                                        // Nulling each entry after handling it means the null
                                        // check skips any band already collected by get().
                                        filterWorkers[j] = null;
                                    }
                                }
                                filterWorkers = null;
                            }
                            return null;
                        }
                    }
                    // Reached only once band i reports done, so get() returns at once: with the
                    // band's result, or by throwing the failure or cancellation it ended with.
                    try {
                        filterWorkers[i].get();
                        // Clearing the collected band lets the cleanup loops skip it and releases
                        // the band worker object early.
                        filterWorkers[i] = null;
                    } catch (InterruptedException e) {
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        // A band that threw is reported in a dialog named after the band-worker
                        // class. Cancelling this worker then makes the next isCancelled() check
                        // stop every remaining band.
                        WorkerErrorDialog.showWorkerError(e, new String("BWYFilterWorker"));
                        this.cancel(true);
                    } catch (CancellationException e) {
                        // A band cancelled from outside this loop also cancels the whole run, so a
                        // partly filtered image is never reported as complete.
                        this.cancel(true);
                    }
                    // Re-checked after every get(), because each catch above calls cancel(true) on
                    // this worker; without this check the loop would keep waiting on the remaining
                    // bands.
                    if (isCancelled()) {
                        if (filterWorkers != null) {
                            for (int j = 0; j < filterWorkers.length; j++) {
                                if (filterWorkers[j] != null) {
                                    if (!filterWorkers[j].isDone()) {
                                        filterWorkers[j].cancel(true);
                                    }
                                    filterWorkers[j] = null;
                                }
                            }
                            filterWorkers = null;
                        }
                        return null;
                    }
                }

            } else {
                // Single-channel with saturation: a nonzero sharpenAmount selects the contrast
                // variants, and radius then decides between two stages and one.
                if (sharpenAmount != 0.0) {
                    // The two-stage path: BWYArrayFilterWorker bands must all finish before
                    // DDPSharpenContrastFilterWorker bands are created, since the second stage is
                    // submitted only after the first loop has collected every band.
                    if (radius != 0) {
                        BWYArrayFilterWorker[] arrayWorkers = new BWYArrayFilterWorker[numberOfSegments];
                        for (int i = 0; i < numberOfSegments; i++) {
                            // The first stage gets the same row bands as the later stage, so each
                            // stage's bands cover the whole image.
                            arrayWorkers[i] = new BWYArrayFilterWorker(this, segments[i][0], segments[i][1]);
                            TalbeVik.executor.submit(arrayWorkers[i]);
                        }
                        for (int i = 0; i < numberOfSegments; i++) {
                            while (!arrayWorkers[i].isDone()) {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                }
                                if (i == 0) {
                                    // The first of two stages is scaled into 5..35. Example: band
                                    // 0 at 50 reports 5 + 15 = 20.
                                    int progress = 5 + (int) (arrayWorkers[i].getProgress() * 0.3);
                                    setProgress(progress);
                                }
                                if (isCancelled()) {
                                    if (arrayWorkers != null) {
                                        for (int j = 0; j < arrayWorkers.length; j++) {
                                            if (arrayWorkers[j] != null) {
                                                if (!arrayWorkers[j].isDone()) {
                                                    arrayWorkers[j].cancel(true);
                                                }
                                                arrayWorkers[j] = null;
                                            }
                                        }
                                        arrayWorkers = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                arrayWorkers[i].get();
                                arrayWorkers[i] = null;
                            } catch (InterruptedException e) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                // The dialog names BWYArrayFilterWorker, so a failure shows which
                                // stage of the two-stage path stopped.
                                WorkerErrorDialog.showWorkerError(e, new String("BWYArrayFilterWorker"));
                                this.cancel(true);
                            } catch (CancellationException e) {
                                this.cancel(true);
                            }
                            if (isCancelled()) {
                                if (arrayWorkers != null) {
                                    for (int j = 0; j < arrayWorkers.length; j++) {
                                        if (arrayWorkers[j] != null) {
                                            if (!arrayWorkers[j].isDone()) {
                                                arrayWorkers[j].cancel(true);
                                            }
                                            arrayWorkers[j] = null;
                                        }
                                    }
                                    arrayWorkers = null;
                                }
                                return null;
                            }
                        }
                        // Second stage: created only after every first-stage band was collected
                        // without cancellation, so it starts with all BWYArrayFilterWorker bands
                        // finished.
                        DDPSharpenContrastFilterWorker[] sharpenContrastWorkers = new DDPSharpenContrastFilterWorker[numberOfSegments];
                        for (int i = 0; i < numberOfSegments; i++) {
                            sharpenContrastWorkers[i] = new DDPSharpenContrastFilterWorker(this, segments[i][0], segments[i][1]);
                            TalbeVik.executor.submit(sharpenContrastWorkers[i]);
                        }
                        for (int i = 0; i < numberOfSegments; i++) {
                            while (!sharpenContrastWorkers[i].isDone()) {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                }
                                if (i == 0) {
                                    // The second stage continues from 35 and is scaled by 0.6, so
                                    // band 0 at 50 reports 35 + 30 = 65 and at 100 reports 95.
                                    int progress = 35 + (int) (sharpenContrastWorkers[i].getProgress() * 0.6);
                                    setProgress(progress);
                                }
                                if (isCancelled()) {
                                    if (sharpenContrastWorkers != null) {
                                        for (int j = 0; j < sharpenContrastWorkers.length; j++) {
                                            if (sharpenContrastWorkers[j] != null) {
                                                if (!sharpenContrastWorkers[j].isDone()) {
                                                    sharpenContrastWorkers[j].cancel(true);
                                                }
                                                sharpenContrastWorkers[j] = null;
                                            }
                                        }
                                        sharpenContrastWorkers = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                sharpenContrastWorkers[i].get();
                                sharpenContrastWorkers[i] = null;
                            } catch (InterruptedException e) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("DDPSharpenContrastFilterWorker"));
                                this.cancel(true);
                            } catch (CancellationException e) {
                                this.cancel(true);
                            }
                            if (isCancelled()) {
                                if (sharpenContrastWorkers != null) {
                                    for (int j = 0; j < sharpenContrastWorkers.length; j++) {
                                        if (sharpenContrastWorkers[j] != null) {
                                            if (!sharpenContrastWorkers[j].isDone()) {
                                                sharpenContrastWorkers[j].cancel(true);
                                            }
                                            sharpenContrastWorkers[j] = null;
                                        }
                                    }
                                    sharpenContrastWorkers = null;
                                }
                                return null;
                            }
                        }
                    } else {
                        // Nonzero sharpenAmount with radius 0: one DDPContrastFilterWorker stage
                        // with the full 5..95 progress scale, and kernel and channelBuffer stay
                        // null.
                        DDPContrastFilterWorker[] contrastWorkers = new DDPContrastFilterWorker[numberOfSegments];
                        for (int i = 0; i < numberOfSegments; i++) {
                            contrastWorkers[i] = new DDPContrastFilterWorker(this, segments[i][0], segments[i][1]);
                            TalbeVik.executor.submit(contrastWorkers[i]);
                        }
                        for (int i = 0; i < numberOfSegments; i++) {
                            while (!contrastWorkers[i].isDone()) {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                }
                                if (i == 0) {
                                    int progress = 5 + (int) (contrastWorkers[i].getProgress() * 0.9);
                                    setProgress(progress);
                                }
                                if (isCancelled()) {
                                    if (contrastWorkers != null) {
                                        for (int j = 0; j < contrastWorkers.length; j++) {
                                            if (contrastWorkers[j] != null) {
                                                if (!contrastWorkers[j].isDone()) {
                                                    contrastWorkers[j].cancel(true);
                                                }
                                                contrastWorkers[j] = null;
                                            }
                                        }
                                        contrastWorkers = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                contrastWorkers[i].get();
                                contrastWorkers[i] = null;
                            } catch (InterruptedException e) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("DDPContrastFilterWorker"));
                                this.cancel(true);
                            } catch (CancellationException e) {
                                this.cancel(true);
                            }
                            if (isCancelled()) {
                                if (contrastWorkers != null) {
                                    for (int j = 0; j < contrastWorkers.length; j++) {
                                        if (contrastWorkers[j] != null) {
                                            if (!contrastWorkers[j].isDone()) {
                                                contrastWorkers[j].cancel(true);
                                            }
                                            contrastWorkers[j] = null;
                                        }
                                    }
                                    contrastWorkers = null;
                                }
                                return null;
                            }
                        }
                    }
                } else {
                    // sharpenAmount is 0 here, so the contrast variants are skipped; radius still
                    // chooses between the two-stage and single-stage paths.
                    if (radius != 0) {
                        // Same first stage as on the contrast path; this path differs only in
                        // which class is run after it.
                        BWYArrayFilterWorker[] arrayWorkers = new BWYArrayFilterWorker[numberOfSegments];
                        for (int i = 0; i < numberOfSegments; i++) {
                            arrayWorkers[i] = new BWYArrayFilterWorker(this, segments[i][0], segments[i][1]);
                            TalbeVik.executor.submit(arrayWorkers[i]);
                        }
                        for (int i = 0; i < numberOfSegments; i++) {
                            while (!arrayWorkers[i].isDone()) {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                }
                                if (i == 0) {
                                    // Reports 5..35 during the first stage, matching the other
                                    // two-stage paths, so the bar moves forward without gaps when
                                    // the second stage starts at 35.
                                    int progress = 5 + (int) (arrayWorkers[i].getProgress() * 0.3);
                                    setProgress(progress);
                                }
                                if (isCancelled()) {
                                    if (arrayWorkers != null) {
                                        for (int j = 0; j < arrayWorkers.length; j++) {
                                            if (arrayWorkers[j] != null) {
                                                if (!arrayWorkers[j].isDone()) {
                                                    arrayWorkers[j].cancel(true);
                                                }
                                                arrayWorkers[j] = null;
                                            }
                                        }
                                        arrayWorkers = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                arrayWorkers[i].get();
                                arrayWorkers[i] = null;
                            } catch (InterruptedException e) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("BWYArrayFilterWorker"));
                                this.cancel(true);
                            } catch (CancellationException e) {
                                this.cancel(true);
                            }
                            if (isCancelled()) {
                                if (arrayWorkers != null) {
                                    for (int j = 0; j < arrayWorkers.length; j++) {
                                        if (arrayWorkers[j] != null) {
                                            if (!arrayWorkers[j].isDone()) {
                                                arrayWorkers[j].cancel(true);
                                            }
                                            arrayWorkers[j] = null;
                                        }
                                    }
                                    arrayWorkers = null;
                                }
                                return null;
                            }
                        }
                        // Started only after every BWYArrayFilterWorker band has been collected;
                        // band references from the first stage were all nulled by then.
                        DDPSharpenFilterWorker[] sharpenWorkers = new DDPSharpenFilterWorker[numberOfSegments];
                        for (int i = 0; i < numberOfSegments; i++) {
                            sharpenWorkers[i] = new DDPSharpenFilterWorker(this, segments[i][0], segments[i][1]);
                            TalbeVik.executor.submit(sharpenWorkers[i]);
                        }
                        for (int i = 0; i < numberOfSegments; i++) {
                            while (!sharpenWorkers[i].isDone()) {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                }
                                if (i == 0) {
                                    // Example: band 0 at 80 gives 35 + (int) 48.0 = 83.
                                    int progress = 35 + (int) (sharpenWorkers[i].getProgress() * 0.6);
                                    setProgress(progress);
                                }
                                if (isCancelled()) {
                                    if (sharpenWorkers != null) {
                                        for (int j = 0; j < sharpenWorkers.length; j++) {
                                            if (sharpenWorkers[j] != null) {
                                                if (!sharpenWorkers[j].isDone()) {
                                                    sharpenWorkers[j].cancel(true);
                                                }
                                                sharpenWorkers[j] = null;
                                            }
                                        }
                                        sharpenWorkers = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                sharpenWorkers[i].get();
                                sharpenWorkers[i] = null;
                            } catch (InterruptedException e) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                // Failures in this stage are reported under
                                // DDPSharpenFilterWorker, then the run is cancelled like every
                                // other stage.
                                WorkerErrorDialog.showWorkerError(e, new String("DDPSharpenFilterWorker"));
                                this.cancel(true);
                            } catch (CancellationException e) {
                                this.cancel(true);
                            }
                            if (isCancelled()) {
                                if (sharpenWorkers != null) {
                                    for (int j = 0; j < sharpenWorkers.length; j++) {
                                        if (sharpenWorkers[j] != null) {
                                            if (!sharpenWorkers[j].isDone()) {
                                                sharpenWorkers[j].cancel(true);
                                            }
                                            sharpenWorkers[j] = null;
                                        }
                                    }
                                    sharpenWorkers = null;
                                }
                                return null;
                            }
                        }
                    } else {
                        // The simplest single-channel saturation path: sharpenAmount 0 and radius
                        // 0, one stage, no kernel or buffer.
                        DDPFilterWorker[] ddpFilterWorkers = new DDPFilterWorker[numberOfSegments];
                        for (int i = 0; i < numberOfSegments; i++) {
                            ddpFilterWorkers[i] = new DDPFilterWorker(this, segments[i][0], segments[i][1]);
                            TalbeVik.executor.submit(ddpFilterWorkers[i]);
                        }

                        for (int i = 0; i < numberOfSegments; i++) {
                            while (!ddpFilterWorkers[i].isDone()) {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                }
                                if (i == 0) {
                                    // The full single-stage scale: band 0 at 0 shows 5 and at 100
                                    // shows 95, leaving the last 5% for the final setProgress.
                                    int progress = 5 + (int) (ddpFilterWorkers[i].getProgress() * 0.9);
                                    setProgress(progress);
                                }
                                if (isCancelled()) {
                                    if (ddpFilterWorkers != null) {
                                        for (int j = 0; j < ddpFilterWorkers.length; j++) {
                                            if (ddpFilterWorkers[j] != null) {
                                                if (!ddpFilterWorkers[j].isDone()) {
                                                    ddpFilterWorkers[j].cancel(true);
                                                }
                                                ddpFilterWorkers[j] = null;
                                            }
                                        }
                                        ddpFilterWorkers = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                ddpFilterWorkers[i].get();
                                // Clearing finished bands as they are collected means a later
                                // cancellation only calls cancel(true) on bands not yet handled.
                                ddpFilterWorkers[i] = null;
                            } catch (InterruptedException e) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("DDPFilterWorker"));
                                this.cancel(true);
                            } catch (CancellationException e) {
                                this.cancel(true);
                            }
                            if (isCancelled()) {
                                if (ddpFilterWorkers != null) {
                                    for (int j = 0; j < ddpFilterWorkers.length; j++) {
                                        if (ddpFilterWorkers[j] != null) {
                                            if (!ddpFilterWorkers[j].isDone()) {
                                                ddpFilterWorkers[j].cancel(true);
                                            }
                                            ddpFilterWorkers[j] = null;
                                        }
                                    }
                                    ddpFilterWorkers = null;
                                }
                                return null;
                            }
                        }
                    }
                }
            }
        } else {
            // Images with more than one band, and also with 0 bands, come here; the dispatch
            // mirrors the single-channel one except for the added sharpenEnabled test below.
            if (!saturationEnabled) {
                // Same BWYFilterWorker stage as for single-band images, chosen only by
                // saturationEnabled being false.
                BWYFilterWorker[] filterWorkers = new BWYFilterWorker[numberOfSegments];
                for (int i = 0; i < numberOfSegments; i++) {
                    filterWorkers[i] = new BWYFilterWorker(this, segments[i][0], segments[i][1]);
                    TalbeVik.executor.submit(filterWorkers[i]);
                }
                for (int i = 0; i < numberOfSegments; i++) {
                    while (!filterWorkers[i].isDone()) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                        }
                        if (i == 0) {
                            // Progress again tracks only band 0 on the 5..95 scale.
                            int progress = 5 + (int) (filterWorkers[i].getProgress() * 0.9);
                            setProgress(progress);
                        }
                        if (isCancelled()) {
                            if (filterWorkers != null) {
                                for (int j = 0; j < filterWorkers.length; j++) {
                                    if (filterWorkers[j] != null) {
                                        if (!filterWorkers[j].isDone()) {
                                            filterWorkers[j].cancel(true);
                                        }
                                        filterWorkers[j] = null;
                                    }
                                }
                                filterWorkers = null;
                            }
                            return null;
                        }
                    }
                    try {
                        filterWorkers[i].get();
                        filterWorkers[i] = null;
                    } catch (InterruptedException e) {
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, new String("BWYFilterWorker"));
                        this.cancel(true);
                    } catch (CancellationException e) {
                        this.cancel(true);
                    }
                    if (isCancelled()) {
                        if (filterWorkers != null) {
                            for (int j = 0; j < filterWorkers.length; j++) {
                                if (filterWorkers[j] != null) {
                                    if (!filterWorkers[j].isDone()) {
                                        filterWorkers[j].cancel(true);
                                    }
                                    filterWorkers[j] = null;
                                }
                            }
                            filterWorkers = null;
                        }
                        return null;
                    }
                }
            } else {
                // sharpenEnabled true selects the DDPSaturation worker classes; when false, the
                // else-if below falls back to the same classes as the single-channel path.
                if (this.sharpenEnabled) {
                    // Inside the saturation-class set, a nonzero sharpenAmount selects the
                    // contrast variants.
                    if (sharpenAmount != 0.0) {
                        // Nonzero radius: BWYArrayFilterWorker first, then
                        // DDPSaturationContrastSharpenFilterWorker, with progress split 5..35 and
                        // 35..95.
                        if (radius != 0.0) {
                            // First-stage array of the multi-channel two-stage path; channelBuffer
                            // was sized here with one plane per raster band.
                            BWYArrayFilterWorker[] arrayWorkers = new BWYArrayFilterWorker[numberOfSegments];
                            for (int i = 0; i < numberOfSegments; i++) {
                                arrayWorkers[i] = new BWYArrayFilterWorker(this, segments[i][0], segments[i][1]);
                                TalbeVik.executor.submit(arrayWorkers[i]);
                            }
                            for (int i = 0; i < numberOfSegments; i++) {
                                while (!arrayWorkers[i].isDone()) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                    }
                                    if (i == 0) {
                                        int progress = 5 + (int) (arrayWorkers[i].getProgress() * 0.3);
                                        setProgress(progress);
                                    }
                                    if (isCancelled()) {
                                        if (arrayWorkers != null) {
                                            for (int j = 0; j < arrayWorkers.length; j++) {
                                                if (arrayWorkers[j] != null) {
                                                    if (!arrayWorkers[j].isDone()) {
                                                        arrayWorkers[j].cancel(true);
                                                    }
                                                    arrayWorkers[j] = null;
                                                }
                                            }
                                            arrayWorkers = null;
                                        }
                                        return null;
                                    }
                                }
                                try {
                                    arrayWorkers[i].get();
                                    arrayWorkers[i] = null;
                                } catch (InterruptedException e) {
                                    this.cancel(true);
                                } catch (ExecutionException e) {
                                    // Reported under the first-stage class name before the run is
                                    // cancelled.
                                    WorkerErrorDialog.showWorkerError(e, new String("BWYArrayFilterWorker"));
                                    this.cancel(true);
                                } catch (CancellationException e) {
                                    this.cancel(true);
                                }
                                if (isCancelled()) {
                                    if (arrayWorkers != null) {
                                        for (int j = 0; j < arrayWorkers.length; j++) {
                                            if (arrayWorkers[j] != null) {
                                                if (!arrayWorkers[j].isDone()) {
                                                    arrayWorkers[j].cancel(true);
                                                }
                                                arrayWorkers[j] = null;
                                            }
                                        }
                                        arrayWorkers = null;
                                    }
                                    return null;
                                }
                            }
                            // Submitted only after the first loop collected every array band
                            // without cancellation, so this stage never overlaps the first.
                            DDPSaturationContrastSharpenFilterWorker[] saturationContrastSharpenWorkers = new DDPSaturationContrastSharpenFilterWorker[numberOfSegments];
                            for (int i = 0; i < numberOfSegments; i++) {
                                saturationContrastSharpenWorkers[i] = new DDPSaturationContrastSharpenFilterWorker(this, segments[i][0], segments[i][1]);
                                TalbeVik.executor.submit(saturationContrastSharpenWorkers[i]);
                            }
                            for (int i = 0; i < numberOfSegments; i++) {
                                while (!saturationContrastSharpenWorkers[i].isDone()) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                    }
                                    if (i == 0) {
                                        // Example: band 0 at 25 gives 35 + (int) 15.0 = 50.
                                        int progress = 35 + (int) (saturationContrastSharpenWorkers[i].getProgress() * 0.6);
                                        setProgress(progress);
                                    }
                                    if (isCancelled()) {
                                        if (saturationContrastSharpenWorkers != null) {
                                            for (int j = 0; j < saturationContrastSharpenWorkers.length; j++) {
                                                if (saturationContrastSharpenWorkers[j] != null) {
                                                    if (!saturationContrastSharpenWorkers[j].isDone()) {
                                                        saturationContrastSharpenWorkers[j].cancel(true);
                                                    }
                                                    saturationContrastSharpenWorkers[j] = null;
                                                }
                                            }
                                            saturationContrastSharpenWorkers = null;
                                        }
                                        return null;
                                    }
                                }
                                try {
                                    saturationContrastSharpenWorkers[i].get();
                                    saturationContrastSharpenWorkers[i] = null;
                                } catch (InterruptedException e) {
                                    this.cancel(true);
                                } catch (ExecutionException e) {
                                    // Failures here name DDPSaturationContrastSharpenFilterWorker
                                    // in the dialog.
                                    WorkerErrorDialog.showWorkerError(e, new String("DDPSaturationContrastSharpenFilterWorker"));
                                    this.cancel(true);
                                } catch (CancellationException e) {
                                    this.cancel(true);
                                }
                                if (isCancelled()) {
                                    if (saturationContrastSharpenWorkers != null) {
                                        for (int j = 0; j < saturationContrastSharpenWorkers.length; j++) {
                                            if (saturationContrastSharpenWorkers[j] != null) {
                                                if (!saturationContrastSharpenWorkers[j].isDone()) {
                                                    saturationContrastSharpenWorkers[j].cancel(true);
                                                }
                                                saturationContrastSharpenWorkers[j] = null;
                                            }
                                        }
                                        saturationContrastSharpenWorkers = null;
                                    }
                                    return null;
                                }
                            }
                        } else {
                            // radius 0 with a nonzero sharpenAmount: one
                            // DDPSaturationContrastFilterWorker stage, no kernel and no buffer.
                            DDPSaturationContrastFilterWorker[] saturationContrastWorkers = new DDPSaturationContrastFilterWorker[numberOfSegments];
                            for (int i = 0; i < numberOfSegments; i++) {
                                saturationContrastWorkers[i] = new DDPSaturationContrastFilterWorker(this, segments[i][0], segments[i][1]);
                                TalbeVik.executor.submit(saturationContrastWorkers[i]);
                            }
                            for (int i = 0; i < numberOfSegments; i++) {
                                while (!saturationContrastWorkers[i].isDone()) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                    }
                                    if (i == 0) {
                                        // Single-stage scale: band 0 at 10 gives 5 + 9 = 14.
                                        int progress = 5 + (int) (saturationContrastWorkers[i].getProgress() * 0.9);
                                        setProgress(progress);
                                    }
                                    if (isCancelled()) {
                                        if (saturationContrastWorkers != null) {
                                            for (int j = 0; j < saturationContrastWorkers.length; j++) {
                                                if (saturationContrastWorkers[j] != null) {
                                                    if (!saturationContrastWorkers[j].isDone()) {
                                                        saturationContrastWorkers[j].cancel(true);
                                                    }
                                                    saturationContrastWorkers[j] = null;
                                                }
                                            }
                                            saturationContrastWorkers = null;
                                        }
                                        return null;
                                    }
                                }
                                try {
                                    saturationContrastWorkers[i].get();
                                    saturationContrastWorkers[i] = null;
                                } catch (InterruptedException e) {
                                    this.cancel(true);
                                } catch (ExecutionException e) {
                                    WorkerErrorDialog.showWorkerError(e, new String("DDPSaturationContrastFilterWorker"));
                                    this.cancel(true);
                                } catch (CancellationException e) {
                                    this.cancel(true);
                                }
                                if (isCancelled()) {
                                    if (saturationContrastWorkers != null) {
                                        for (int j = 0; j < saturationContrastWorkers.length; j++) {
                                            if (saturationContrastWorkers[j] != null) {
                                                if (!saturationContrastWorkers[j].isDone()) {
                                                    saturationContrastWorkers[j].cancel(true);
                                                }
                                                saturationContrastWorkers[j] = null;
                                            }
                                        }
                                        saturationContrastWorkers = null;
                                    }
                                    return null;
                                }
                            }
                        }
                    } else {
                        // sharpenAmount 0 inside the saturation classes: radius decides whether
                        // DDPSaturationSharpenFilterWorker runs after an array stage.
                        if (radius != 0.0) {
                            BWYArrayFilterWorker[] arrayWorkers = new BWYArrayFilterWorker[numberOfSegments];
                            for (int i = 0; i < numberOfSegments; i++) {
                                arrayWorkers[i] = new BWYArrayFilterWorker(this, segments[i][0], segments[i][1]);
                                TalbeVik.executor.submit(arrayWorkers[i]);
                            }
                            for (int i = 0; i < numberOfSegments; i++) {
                                while (!arrayWorkers[i].isDone()) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                    }
                                    if (i == 0) {
                                        // The first stage fills only 5..35, leaving 35..95 for
                                        // DDPSaturationSharpenFilterWorker.
                                        int progress = 5 + (int) (arrayWorkers[i].getProgress() * 0.3);
                                        setProgress(progress);
                                    }
                                    if (isCancelled()) {
                                        if (arrayWorkers != null) {
                                            for (int j = 0; j < arrayWorkers.length; j++) {
                                                if (arrayWorkers[j] != null) {
                                                    if (!arrayWorkers[j].isDone()) {
                                                        arrayWorkers[j].cancel(true);
                                                    }
                                                    arrayWorkers[j] = null;
                                                }
                                            }
                                            arrayWorkers = null;
                                        }
                                        return null;
                                    }
                                }
                                try {
                                    arrayWorkers[i].get();
                                    arrayWorkers[i] = null;
                                } catch (InterruptedException e) {
                                    this.cancel(true);
                                } catch (ExecutionException e) {
                                    WorkerErrorDialog.showWorkerError(e, new String("BWYArrayFilterWorker"));
                                    this.cancel(true);
                                } catch (CancellationException e) {
                                    this.cancel(true);
                                }
                                if (isCancelled()) {
                                    if (arrayWorkers != null) {
                                        for (int j = 0; j < arrayWorkers.length; j++) {
                                            if (arrayWorkers[j] != null) {
                                                if (!arrayWorkers[j].isDone()) {
                                                    arrayWorkers[j].cancel(true);
                                                }
                                                arrayWorkers[j] = null;
                                            }
                                        }
                                        arrayWorkers = null;
                                    }
                                    return null;
                                }
                            }
                            // Second stage of this path, started once every BWYArrayFilterWorker
                            // band has been collected.
                            DDPSaturationSharpenFilterWorker[] saturationSharpenWorkers = new DDPSaturationSharpenFilterWorker[numberOfSegments];
                            for (int i = 0; i < numberOfSegments; i++) {
                                saturationSharpenWorkers[i] = new DDPSaturationSharpenFilterWorker(this, segments[i][0], segments[i][1]);
                                TalbeVik.executor.submit(saturationSharpenWorkers[i]);
                            }
                            for (int i = 0; i < numberOfSegments; i++) {
                                while (!saturationSharpenWorkers[i].isDone()) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                    }
                                    if (i == 0) {
                                        // Example: band 0 at 100 gives 35 + 60 = 95.
                                        int progress = 35 + (int) (saturationSharpenWorkers[i].getProgress() * 0.6);
                                        setProgress(progress);
                                    }
                                    if (isCancelled()) {
                                        if (saturationSharpenWorkers != null) {
                                            for (int j = 0; j < saturationSharpenWorkers.length; j++) {
                                                if (saturationSharpenWorkers[j] != null) {
                                                    if (!saturationSharpenWorkers[j].isDone()) {
                                                        saturationSharpenWorkers[j].cancel(true);
                                                    }
                                                    saturationSharpenWorkers[j] = null;
                                                }
                                            }
                                            saturationSharpenWorkers = null;
                                        }
                                        return null;
                                    }
                                }
                                try {
                                    saturationSharpenWorkers[i].get();
                                    saturationSharpenWorkers[i] = null;
                                } catch (InterruptedException e) {
                                    this.cancel(true);
                                } catch (ExecutionException e) {
                                    // The dialog names DDPSaturationSharpenFilterWorker, which
                                    // tells this stage's failures apart from first-stage ones.
                                    WorkerErrorDialog.showWorkerError(e, new String("DDPSaturationSharpenFilterWorker"));
                                    this.cancel(true);
                                } catch (CancellationException e) {
                                    this.cancel(true);
                                }
                                if (isCancelled()) {
                                    if (saturationSharpenWorkers != null) {
                                        for (int j = 0; j < saturationSharpenWorkers.length; j++) {
                                            if (saturationSharpenWorkers[j] != null) {
                                                if (!saturationSharpenWorkers[j].isDone()) {
                                                    saturationSharpenWorkers[j].cancel(true);
                                                }
                                                saturationSharpenWorkers[j] = null;
                                            }
                                        }
                                        saturationSharpenWorkers = null;
                                    }
                                    return null;
                                }
                            }
                        } else {
                            // The plainest multi-channel saturation path: sharpenEnabled true,
                            // sharpenAmount 0, radius 0, one stage.
                            DDPSaturationFilterWorker[] saturationWorkers = new DDPSaturationFilterWorker[numberOfSegments];
                            for (int i = 0; i < numberOfSegments; i++) {
                                saturationWorkers[i] = new DDPSaturationFilterWorker(this, segments[i][0], segments[i][1]);
                                TalbeVik.executor.submit(saturationWorkers[i]);
                            }

                            for (int i = 0; i < numberOfSegments; i++) {
                                while (!saturationWorkers[i].isDone()) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                    }
                                    if (i == 0) {
                                        // Example: band 0 at 40 gives 5 + 36 = 41.
                                        int progress = 5 + (int) (saturationWorkers[i].getProgress() * 0.9);
                                        setProgress(progress);
                                    }
                                    if (isCancelled()) {
                                        if (saturationWorkers != null) {
                                            for (int j = 0; j < saturationWorkers.length; j++) {
                                                if (saturationWorkers[j] != null) {
                                                    if (!saturationWorkers[j].isDone()) {
                                                        saturationWorkers[j].cancel(true);
                                                    }
                                                    saturationWorkers[j] = null;
                                                }
                                            }
                                            saturationWorkers = null;
                                        }
                                        return null;
                                    }
                                }
                                try {
                                    saturationWorkers[i].get();
                                    saturationWorkers[i] = null;
                                } catch (InterruptedException e) {
                                    this.cancel(true);
                                } catch (ExecutionException e) {
                                    // Failures are reported under DDPSaturationFilterWorker before
                                    // the run is cancelled.
                                    WorkerErrorDialog.showWorkerError(e, new String("DDPSaturationFilterWorker"));
                                    this.cancel(true);
                                } catch (CancellationException e) {
                                    this.cancel(true);
                                }
                                if (isCancelled()) {
                                    if (saturationWorkers != null) {
                                        for (int j = 0; j < saturationWorkers.length; j++) {
                                            if (saturationWorkers[j] != null) {
                                                if (!saturationWorkers[j].isDone()) {
                                                    saturationWorkers[j].cancel(true);
                                                }
                                                saturationWorkers[j] = null;
                                            }
                                        }
                                        saturationWorkers = null;
                                    }
                                    return null;
                                }
                            }
                        }
                    }
                } else if (sharpenAmount != 0.0) {
                    // Reached with sharpenEnabled false and a nonzero sharpenAmount; from here on
                    // the classes and progress scales match the single-channel saturation branch.
                    if (radius != 0) {
                        BWYArrayFilterWorker[] arrayWorkers = new BWYArrayFilterWorker[numberOfSegments];
                        for (int i = 0; i < numberOfSegments; i++) {
                            arrayWorkers[i] = new BWYArrayFilterWorker(this, segments[i][0], segments[i][1]);
                            TalbeVik.executor.submit(arrayWorkers[i]);
                        }
                        for (int i = 0; i < numberOfSegments; i++) {
                            while (!arrayWorkers[i].isDone()) {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                }
                                if (i == 0) {
                                    // The first stage again covers 5..35 of the bar.
                                    int progress = 5 + (int) (arrayWorkers[i].getProgress() * 0.3);
                                    setProgress(progress);
                                }
                                if (isCancelled()) {
                                    if (arrayWorkers != null) {
                                        for (int j = 0; j < arrayWorkers.length; j++) {
                                            if (arrayWorkers[j] != null) {
                                                if (!arrayWorkers[j].isDone()) {
                                                    arrayWorkers[j].cancel(true);
                                                }
                                                arrayWorkers[j] = null;
                                            }
                                        }
                                        arrayWorkers = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                arrayWorkers[i].get();
                                arrayWorkers[i] = null;
                            } catch (InterruptedException e) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("BWYArrayFilterWorker"));
                                this.cancel(true);
                            } catch (CancellationException e) {
                                this.cancel(true);
                            }
                            if (isCancelled()) {
                                if (arrayWorkers != null) {
                                    for (int j = 0; j < arrayWorkers.length; j++) {
                                        if (arrayWorkers[j] != null) {
                                            if (!arrayWorkers[j].isDone()) {
                                                arrayWorkers[j].cancel(true);
                                            }
                                            arrayWorkers[j] = null;
                                        }
                                    }
                                    arrayWorkers = null;
                                }
                                return null;
                            }
                        }
                        // Same second-stage class as for single-band images, started after all
                        // array bands are collected.
                        DDPSharpenContrastFilterWorker[] sharpenContrastWorkers = new DDPSharpenContrastFilterWorker[numberOfSegments];
                        for (int i = 0; i < numberOfSegments; i++) {
                            sharpenContrastWorkers[i] = new DDPSharpenContrastFilterWorker(this, segments[i][0], segments[i][1]);
                            TalbeVik.executor.submit(sharpenContrastWorkers[i]);
                        }
                        for (int i = 0; i < numberOfSegments; i++) {
                            while (!sharpenContrastWorkers[i].isDone()) {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                }
                                if (i == 0) {
                                    // Second-stage scale 35..95; band 0 at 70 gives 35 + 42 = 77.
                                    int progress = 35 + (int) (sharpenContrastWorkers[i].getProgress() * 0.6);
                                    setProgress(progress);
                                }
                                if (isCancelled()) {
                                    if (sharpenContrastWorkers != null) {
                                        for (int j = 0; j < sharpenContrastWorkers.length; j++) {
                                            if (sharpenContrastWorkers[j] != null) {
                                                if (!sharpenContrastWorkers[j].isDone()) {
                                                    sharpenContrastWorkers[j].cancel(true);
                                                }
                                                sharpenContrastWorkers[j] = null;
                                            }
                                        }
                                        sharpenContrastWorkers = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                sharpenContrastWorkers[i].get();
                                sharpenContrastWorkers[i] = null;
                            } catch (InterruptedException e) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("DDPSharpenContrastFilterWorker"));
                                this.cancel(true);
                            } catch (CancellationException e) {
                                this.cancel(true);
                            }
                            if (isCancelled()) {
                                if (sharpenContrastWorkers != null) {
                                    for (int j = 0; j < sharpenContrastWorkers.length; j++) {
                                        if (sharpenContrastWorkers[j] != null) {
                                            if (!sharpenContrastWorkers[j].isDone()) {
                                                sharpenContrastWorkers[j].cancel(true);
                                            }
                                            sharpenContrastWorkers[j] = null;
                                        }
                                    }
                                    sharpenContrastWorkers = null;
                                }
                                return null;
                            }
                        }
                    } else {
                        // Nonzero sharpenAmount and radius 0 with sharpenEnabled false: one
                        // DDPContrastFilterWorker stage.
                        DDPContrastFilterWorker[] contrastWorkers = new DDPContrastFilterWorker[numberOfSegments];
                        for (int i = 0; i < numberOfSegments; i++) {
                            contrastWorkers[i] = new DDPContrastFilterWorker(this, segments[i][0], segments[i][1]);
                            TalbeVik.executor.submit(contrastWorkers[i]);
                        }
                        for (int i = 0; i < numberOfSegments; i++) {
                            while (!contrastWorkers[i].isDone()) {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                }
                                if (i == 0) {
                                    // Single-stage scale, so band 0 at 100 shows 95 until the
                                    // final step sets 100.
                                    int progress = 5 + (int) (contrastWorkers[i].getProgress() * 0.9);
                                    setProgress(progress);
                                }
                                if (isCancelled()) {
                                    if (contrastWorkers != null) {
                                        for (int j = 0; j < contrastWorkers.length; j++) {
                                            if (contrastWorkers[j] != null) {
                                                if (!contrastWorkers[j].isDone()) {
                                                    contrastWorkers[j].cancel(true);
                                                }
                                                contrastWorkers[j] = null;
                                            }
                                        }
                                        contrastWorkers = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                contrastWorkers[i].get();
                                contrastWorkers[i] = null;
                            } catch (InterruptedException e) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("DDPContrastFilterWorker"));
                                this.cancel(true);
                            } catch (CancellationException e) {
                                this.cancel(true);
                            }
                            if (isCancelled()) {
                                if (contrastWorkers != null) {
                                    for (int j = 0; j < contrastWorkers.length; j++) {
                                        if (contrastWorkers[j] != null) {
                                            if (!contrastWorkers[j].isDone()) {
                                                contrastWorkers[j].cancel(true);
                                            }
                                            contrastWorkers[j] = null;
                                        }
                                    }
                                    contrastWorkers = null;
                                }
                                return null;
                            }
                        }
                    }
                } else {
                    // sharpenEnabled false and sharpenAmount 0: radius chooses between the
                    // array-plus-sharpen pair and DDPFilterWorker alone.
                    if (radius != 0.0) {
                        BWYArrayFilterWorker[] arrayWorkers = new BWYArrayFilterWorker[numberOfSegments];
                        for (int i = 0; i < numberOfSegments; i++) {
                            arrayWorkers[i] = new BWYArrayFilterWorker(this, segments[i][0], segments[i][1]);
                            TalbeVik.executor.submit(arrayWorkers[i]);
                        }
                        for (int i = 0; i < numberOfSegments; i++) {
                            while (!arrayWorkers[i].isDone()) {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                }
                                if (i == 0) {
                                    // First stage of the last two-stage path, scaled into 5..35.
                                    int progress = 5 + (int) (arrayWorkers[i].getProgress() * 0.3);
                                    setProgress(progress);
                                }
                                if (isCancelled()) {
                                    if (arrayWorkers != null) {
                                        for (int j = 0; j < arrayWorkers.length; j++) {
                                            if (arrayWorkers[j] != null) {
                                                if (!arrayWorkers[j].isDone()) {
                                                    arrayWorkers[j].cancel(true);
                                                }
                                                arrayWorkers[j] = null;
                                            }
                                        }
                                        arrayWorkers = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                arrayWorkers[i].get();
                                arrayWorkers[i] = null;
                            } catch (InterruptedException e) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("BWYArrayFilterWorker"));
                                this.cancel(true);
                            } catch (CancellationException e) {
                                this.cancel(true);
                            }
                            if (isCancelled()) {
                                if (arrayWorkers != null) {
                                    for (int j = 0; j < arrayWorkers.length; j++) {
                                        if (arrayWorkers[j] != null) {
                                            if (!arrayWorkers[j].isDone()) {
                                                arrayWorkers[j].cancel(true);
                                            }
                                            arrayWorkers[j] = null;
                                        }
                                    }
                                    arrayWorkers = null;
                                }
                                return null;
                            }
                        }
                        // Runs only after every array band has been collected, as on every other
                        // two-stage path.
                        DDPSharpenFilterWorker[] sharpenWorkers = new DDPSharpenFilterWorker[numberOfSegments];
                        for (int i = 0; i < numberOfSegments; i++) {
                            sharpenWorkers[i] = new DDPSharpenFilterWorker(this, segments[i][0], segments[i][1]);
                            TalbeVik.executor.submit(sharpenWorkers[i]);
                        }

                        for (int i = 0; i < numberOfSegments; i++) {
                            while (!sharpenWorkers[i].isDone()) {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                }
                                if (i == 0) {
                                    // Example: band 0 at 30 gives 35 + 18 = 53.
                                    int progress = 35 + (int) (sharpenWorkers[i].getProgress() * 0.6);
                                    setProgress(progress);
                                }
                                if (isCancelled()) {
                                    if (sharpenWorkers != null) {
                                        for (int j = 0; j < sharpenWorkers.length; j++) {
                                            if (sharpenWorkers[j] != null) {
                                                if (!sharpenWorkers[j].isDone()) {
                                                    sharpenWorkers[j].cancel(true);
                                                }
                                                sharpenWorkers[j] = null;
                                            }
                                        }
                                        sharpenWorkers = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                sharpenWorkers[i].get();
                                sharpenWorkers[i] = null;
                            } catch (InterruptedException e) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("DDPSharpenFilterWorker"));
                                this.cancel(true);
                            } catch (CancellationException e) {
                                this.cancel(true);
                            }
                            if (isCancelled()) {
                                if (sharpenWorkers != null) {
                                    for (int j = 0; j < sharpenWorkers.length; j++) {
                                        if (sharpenWorkers[j] != null) {
                                            if (!sharpenWorkers[j].isDone()) {
                                                sharpenWorkers[j].cancel(true);
                                            }
                                            sharpenWorkers[j] = null;
                                        }
                                    }
                                    sharpenWorkers = null;
                                }
                                return null;
                            }
                        }
                    } else {
                        // Fallback when every sharpening switch is off or zero: one
                        // DDPFilterWorker stage.
                        DDPFilterWorker[] ddpFilterWorkers = new DDPFilterWorker[numberOfSegments];
                        for (int i = 0; i < numberOfSegments; i++) {
                            ddpFilterWorkers[i] = new DDPFilterWorker(this, segments[i][0], segments[i][1]);
                            TalbeVik.executor.submit(ddpFilterWorkers[i]);
                        }
                        for (int i = 0; i < numberOfSegments; i++) {
                            while (!ddpFilterWorkers[i].isDone()) {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                }
                                if (i == 0) {
                                    // Example: band 0 at 90 gives 5 + 81 = 86.
                                    int progress = 5 + (int) (ddpFilterWorkers[i].getProgress() * 0.9);
                                    setProgress(progress);
                                }
                                if (isCancelled()) {
                                    if (ddpFilterWorkers != null) {
                                        for (int j = 0; j < ddpFilterWorkers.length; j++) {
                                            if (ddpFilterWorkers[j] != null) {
                                                if (!ddpFilterWorkers[j].isDone()) {
                                                    ddpFilterWorkers[j].cancel(true);
                                                }
                                                ddpFilterWorkers[j] = null;
                                            }
                                        }
                                        ddpFilterWorkers = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                ddpFilterWorkers[i].get();
                                ddpFilterWorkers[i] = null;
                            } catch (InterruptedException e) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                // The last dispatch branch reports failures under DDPFilterWorker,
                                // then cancels the run.
                                WorkerErrorDialog.showWorkerError(e, new String("DDPFilterWorker"));
                                this.cancel(true);
                            } catch (CancellationException e) {
                                this.cancel(true);
                            }
                            if (isCancelled()) {
                                if (ddpFilterWorkers != null) {
                                    for (int j = 0; j < ddpFilterWorkers.length; j++) {
                                        if (ddpFilterWorkers[j] != null) {
                                            if (!ddpFilterWorkers[j].isDone()) {
                                                ddpFilterWorkers[j].cancel(true);
                                            }
                                            ddpFilterWorkers[j] = null;
                                        }
                                    }
                                    ddpFilterWorkers = null;
                                }
                                return null;
                            }
                        }
                    }
                }
            }
        }
        // Reached only after every band of every stage was collected. The image array, kernel and
        // float buffer can be released here because no band worker of this run is still active.
        images = null;
        kernel = null;
        channelBuffer = null;

        // A cancellation that arrives after the last band finished still returns without setting
        // 100, so a cancelled run never shows as complete.
        if (isCancelled()) {
            return null;
        }
        // Math.min(100, 100) is simply 100, the completion value.
        setProgress(Math.min(100, 100));
        return null;
    }

    /**
     * Runs on a SwingWorker background thread and always returns null, because applyFilters
     * returns null on every path.
     */
    @Override
    protected Object doInBackground() {
        return applyFilters();
    }

    /**
     * Called by SwingWorker on the event dispatch thread after doInBackground ends or once the
     * worker is cancelled. After cancel(true) it can run before applyFilters has returned.
     */
    @Override
    public void done() {
        // Reads the result only to finish the worker. A cancellation, or a runtime exception from
        // applyFilters wrapped in ExecutionException, is caught and ends here without any report.
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException ignore) {
        } catch (CancellationException ignore) {
        }
        // Repeats the release at the end of applyFilters, because the cancel and failure returns
        // there skip it; nulling an already-null field is harmless.
        images = null;
        kernel = null;
        channelBuffer = null;
    }

}
