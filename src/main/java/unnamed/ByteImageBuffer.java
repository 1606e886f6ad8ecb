/*
 * Runs a tone stretch over a byte-backed BufferedImage on a SwingWorker background thread,
 * splitting the work into tasks submitted to a shared executor. The constructor only stores
 * parameters. doInBackground calls processImage, which reads the image size and band count,
 * derives scale factors, optionally builds a saturation table, a Gaussian kernel and per-band
 * sample copies, and fills the lookup tables in buildLookupTables before creating any task. The
 * band count, luminanceMode, useSaturation, tint and blurRadius together pick one or two waves of
 * tasks, over row ranges or over byte ranges of the raster's backing array, and each wave is fully
 * joined before the next starts. Every task receives this object, so the package-visible fields
 * and tables are the shared state and must be complete before submission; on cancellation or task
 * failure the remaining tasks are cancelled and the large references are released.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Background worker that applies the display stretch to an image backed by a
 * {@code DataBufferByte} (the source image is expected at {@code arguments[1]}).
 *
 * <p>The class first builds lookup tables (tone mapping, shoulder curve with optional
 * adaptive sharpening, saturation table and tint curve) and, when a blur radius is set,
 * a convolution kernel together with per-band copies of the samples. The work is then
 * split over worker tasks, either by image rows or by ranges of the byte data buffer.
 * Progress is reported through the {@link javax.swing.SwingWorker} API.</p>
 */
public class ByteImageBuffer extends SwingWorker {

    /**
     * Caller-supplied array of which only index 1 is read; it must hold a BufferedImage whose
     * raster is backed by a DataBufferByte, or the casts in processImage throw ClassCastException.
     * It is set to null once processing ends, so an instance cannot be run twice on the same
     * arguments.
     */
    Object[] arguments;
    /**
     * Built only when blurRadius is non-zero, from GaussianKernels.gaussianKernel; it stays null
     * on every non-blur path and is dropped again at the end of processing.
     */
    double [][] kernel;
    /**
     * Indexed [band][row][column]; each int sample is narrowed to byte, so a level such as 200 is
     * stored as -56 and needs & 0xFF to read back as 0..255.
     */
    byte [][][] bandSamples; //per-band samples of arguments[1], filled when blurring
    /**
     * Indexed by input level with length (int) maxLevel + 1. Depending on the branch in
     * buildLookupTables it holds the plain stretch, the shoulder curve over the stretch, or the
     * tint composed onto that curve; on some branches it is left unclamped.
     */
    double[] toneLut;
    /**
     * Holds either the tint curve over raw input levels (the tint-and-blur paths) or the ratio
     * level/(level + shoulder) used on the saturation paths without blur; it stays null elsewhere.
     */
    double[] sharpenLut;
    /**
     * A 100001-entry table over 0..1 in steps of 1/100000, built only on the multi-band saturation
     * paths without blur; entry i is the linear value midSlope*i/100000 + outputBlack (or its
     * adaptive form), tinted when tint is non-zero.
     */
    double[] saturationLut;
    /**
     * Damping curve with 100001 entries over 0..1, built by buildSaturationTable only when
     * luminanceMode and useSaturation are both set, and read through lookupSaturation.
     */
    private double[] saturationTable;
    /**
     * Backing array returned by DataBufferByte.getData, which is the raster's own storage and not
     * a copy, so byte-range tasks work directly on the source image's bytes.
     */
    byte[] dataBuffer;
    /**
     * Input level at or below which every stretch table outputs 0.
     */
    private double blackPoint;
    /**
     * Input level at or above which the stretch outputs maxLevel; whitePoint - blackPoint sets
     * inputScale.
     */
    private double whitePoint;
    /**
     * Upper level for the image; all per-level tables are sized (int) maxLevel + 1, and every
     * clamp call in this class uses it as the upper bound.
     */
    double maxLevel;
    /**
     * The normalised level is raised to 1/gamma, so gamma 1 leaves the stretch linear and larger
     * values lift the dark end.
     */
    private double gamma;
    /**
     * Constant s in t/(t + s). With midSlope rescaling the curve, larger values make the shoulder
     * curve approach a straight line from outputBlack to maxLevel.
     */
    double shoulder;
    /**
     * Output of the shoulder curve for a toned level of 0; the curve spans outputBlack..maxLevel.
     */
    double outputBlack;
    /**
     * A value of 0 selects the fixed shoulder; any other value scales the shoulder per level by (1
     * + sharpening*level/maxLevel).
     */
    double sharpening;
    /**
     * A value of 0 means no blur. Any other value builds kernel and bandSamples and, in luminance
     * mode, selects the two-wave row-range paths.
     */
    private double blurRadius;
    /**
     * Length of the kernel's first dimension, set only together with kernel.
     */
    int kernelSize;
    /**
     * Half-width (kernelSize - 1)/2 around the centre tap; for example, 3 for a 7-entry kernel.
     */
    int kernelRadius;
    /**
     * Threshold passed to buildSaturationTable; levels at or below it get a saturation factor of
     * 0.
     */
    private double saturationLevel;
    /**
     * A non-zero tint selects the tint paths. tintFactor is derived from tint in
     * buildLookupTables: it is 1 for tint 0, above 1 for positive tint, below 1 for negative tint,
     * and 0 at tint -255.
     */
    private double tint, tintFactor;
    /**
     * Set to (whitePoint - blackPoint)/maxLevel; for example, 190/255 ≈ 0.745 for points 10 and
     * 200. Dividing by it stretches the black-to-white span onto 0..maxLevel.
     */
    private double inputScale;
    /**
     * Set to maxLevel^(1/gamma)/maxLevel; for example, 255^0.5/255 ≈ 0.0626 for gamma 2. Dividing
     * the raised value by it brings the result back onto 0..maxLevel.
     */
    private double outputScale;
    /**
     * Set to (maxLevel - outputBlack)*(maxLevel + shoulder)/maxLevel, so that midSlope*t/(t +
     * shoulder) + outputBlack equals maxLevel exactly at t = maxLevel. It is set only in luminance
     * mode.
     */
    double midSlope;
    double exposure;
    /**
     * Stored unchanged; hasColorBalance records whether it is non-zero.
     */
    double colorBalance;
    /**
     * Filled from the source image at the start of processImage and 0 before that, so no task may
     * be created earlier.
     */
    int height, width;
    /**
     * Band count of the raster; 1 selects the single-band branches, and any other count selects
     * the multi-band branches.
     */
    int bandCount;
    /**
     * Matters only in luminance mode. It triggers buildSaturationTable there and, for multi-band
     * images, selects the saturation branches.
     */
    private boolean useSaturation;
    /**
     * True exactly when colorBalance is non-zero; computed once in the constructor.
     */
    boolean hasColorBalance; 
    /**
     * When false, every band count goes to the single byte-range lookup wave; when true, the
     * shoulder, tint, saturation and blur branches are considered.
     */
    private boolean luminanceMode;

    /**
     * Construct a new ByteImageBuffer wrapping the provided source image and display
     * processing parameters.
     *
     * <p>Index 1 of the passed {@code arguments} array contains the source
     * {@link java.awt.image.BufferedImage}. This constructor only stores references and
     * configuration; the heavy work runs in {@link #doInBackground()}.</p>
     *
     * @param imageBuffer Object array containing at least the source BufferedImage at index 1
     * @param luminanceMode whether the shoulder/saturation/tint pipeline is applied
     * @param blackPoint input black point (0..maxLevel)
     * @param whitePoint input white point (0..maxLevel)
     * @param maxLevel maximum pixel level supported (e.g. 255)
     * @param gamma display gamma exponent
     * @param shoulder upper-shoulder parameter for the rational curve
     * @param outputBlack target black output level after compression
     * @param sharpening sharpening/adaptive-slope factor
     * @param blurRadius blur radius (0 for none)
     * @param useSaturation whether a saturation curve should be applied
     * @param exposure exposure setting
     * @param saturationLevel saturation threshold used when useSaturation == true
     * @param colorBalance slider position for color balance control
     * @param tint tint amount (range roughly -255..255)
     */
    public ByteImageBuffer(Object[] imageBuffer, boolean luminanceMode, double blackPoint, double whitePoint, double maxLevel, double gamma, double shoulder,
    		double outputBlack, double sharpening, double blurRadius, boolean useSaturation, double exposure,
    		double saturationLevel, double colorBalance, double tint) {
        // All values are only stored here; the image is not read until processImage runs on the
        // background thread.
        this.luminanceMode = luminanceMode;
        // Only the array reference is kept, so a change to arguments[1] before the worker runs
        // changes which image gets processed.
        this.arguments = imageBuffer;
        this.blackPoint = blackPoint;
        this.whitePoint = whitePoint;
        this.maxLevel = maxLevel;
		this.gamma = gamma;
		this.shoulder = shoulder;
		this.outputBlack = outputBlack;
		this.sharpening = sharpening;
		this.blurRadius = blurRadius;
        this.useSaturation = useSaturation;
        this.exposure = exposure;
        this.saturationLevel = saturationLevel;
        this.colorBalance = colorBalance;
        // Derived once; assigning colorBalance later without recomputing this flag would leave the
        // two out of step.
        if (this.colorBalance != 0)
        	hasColorBalance = true;
        else
            hasColorBalance = false;
        // tintFactor is not derived here; buildLookupTables computes it from tint during
        // processImage.
        this.tint = tint;
    }

    /** Power helper computed via exp/log. */
    private static double power(double base, double exponent) {
        // Matches Math.pow for positive bases. A base of 0 gives log = negative infinity and a
        // result of 0 for positive exponents, while a negative base gives NaN, which clamp passes
        // through unchanged. Example: power(127.5, 0.5) = exp(0.5*ln 127.5) ≈ 11.29.
        return Math.exp(Math.log(base)*exponent);
    }

    /**
     * Execute the full byte-backed image processing pipeline.
     *
     * <p>This routine builds lookup tables and dispatches worker threads to
     * apply lookup-based remapping, blurring (via convolution), and color
     * correction in one or two stages. Progress is reported via
     * {@link #setProgress(int)} as an integer in [0..100].
     *
     * @return always null
     */
    protected Void processImage() {

        // Checked before touching the image, so a worker cancelled before it began does no work at
        // all; done() still releases references in that case.
        if(isCancelled()){
            return null;
        }
        // Math.min(1, 100) is 1, so the start of processing is reported as 1 percent.
        setProgress(Math.min(1, 100));

        // Extract meta data about the source image
        this.height = ((BufferedImage)this.arguments[1]).getHeight();
        // Width and height bound the sample copy and the row ranges, so both must match the raster
        // whose data buffer is read later.
        this.width = ((BufferedImage)this.arguments[1]).getWidth();
        // Counts raster bands: a three-byte colour image gives 3 and takes the multi-band
        // branches, and a byte gray image gives 1.
        this.bandCount = ((BufferedImage)this.arguments[1]).getRaster().getNumBands();

        // Calculate the scale factors for pre/post compression of the levels from/to maxLevel
        inputScale = (whitePoint - blackPoint) / maxLevel;
        // Together with inputScale this turns the stretch into maxLevel*((level -
        // blackPoint)/(whitePoint - blackPoint))^(1/gamma). Example: blackPoint 10, whitePoint
        // 200, maxLevel 255 and gamma 2 map level 105 to 255*sqrt(95/190) ≈ 180.3, and level 200
        // to 255.
        this.outputScale = power(maxLevel, 1 / this.gamma) / maxLevel; //output scale

        // Initialize Image-filter (build parameters for the curve formulations and shared lookup-tables)
        if(luminanceMode) {
            // Must be set before buildLookupTables, which reads it on the shoulder paths. Example:
            // maxLevel 255, shoulder 100 and outputBlack 20 give 235*355/255 ≈ 327.2, so a toned
            // level of 127.5 becomes 327.2*127.5/227.5 + 20 ≈ 203.3.
            this.midSlope = ((maxLevel - outputBlack) * (maxLevel + this.shoulder)) / maxLevel;
            if(useSaturation){  //Build up the saturation-protection table
                // Built whenever luminance mode and useSaturation are set, regardless of band
                // count, although only the multi-band branches below test useSaturation.
                buildSaturationTable(this.saturationLevel);
            }
        }

        // If blurring is requested then pull the source samples into a per-band byte[][] layout
        if (this.blurRadius != 0) {
        	// A snapshot of the source levels taken before any task is submitted, so it reflects
        	// the image as it was on entry. It costs bandCount*height*width bytes; for example,
        	// about 36 MB for a three-band 4000 by 3000 image.
        	bandSamples =  new byte[bandCount][height][width];
        	// The loop order band, row, column matches the array layout; getSample takes (x, y,
        	// band), hence the argument order (d, c, a).
        	for (int a = 0; a < bandCount; a++)
        		for(int c = 0; c < height; c++)
        			for(int d = 0; d < width; d++)
        				bandSamples[a][c][d] = (byte) ((BufferedImage)this.arguments[1]).getRaster().getSample(d ,c, a);

        	// Built after the sample copy and before any task exists, so every blur-branch task
        	// sees a complete kernel.
        	this.kernel = GaussianKernels.gaussianKernel(this.blurRadius);
        	this.kernelSize = this.kernel.length;
        	// A kernel of 2r+1 entries gives r; for example, 9 entries give 4. An even length
        	// drops the remainder, so 8 entries also give 3.
        	this.kernelRadius = (kernelSize -1)/2;
        }

        // Create lookup tables for tone/tint/sharpen/saturation as required
        buildLookupTables();

        // Multithreading
        int threadCount = TalbeVik.threadCount;
        //Worker-Sizes to split at image lines
        int packSize = (height/threadCount) + 1;
        // X[i] holds the start and end row for task i. packSize is height/threadCount + 1, so
        // threadCount packs always reach past the last row. Example: height 1000 and 8 threads
        // give packSize 126 and ranges 0-126, 126-252, up to 882-1008, whose end is clamped to
        // 1000 below.
        int [][] X = new int[threadCount][2];
        //Worker-Sizes for lut filter at byte samples
        int imageBytes = 0, packSizeRGB = 0;
        // Holds the same start and end pairs as X, but as indices into dataBuffer rather than
        // rows; filled only after the buffer length is known.
        int [][] X24 = new int[threadCount][2];

        // A second cancellation check after the table, kernel and sample-copy work, which can take
        // a while for large images, and before any task is created.
        if(isCancelled()){
            return null;
        }

        //Assign workers to image-parts
        for (int i = 0; i < threadCount; i++) {
            // Pixel =================================================================
            X[i][0] = i * packSize;
            // The end is the start plus packSize, so neighbouring ranges meet exactly, with no gap
            // or overlap before clamping.
            X[i][1] = i * packSize + packSize;
            // Clamping both ends to height gives tasks beyond the image an empty range. Example:
            // height 10 and 8 threads give packSize 2, so tasks 5, 6 and 7 all receive 10-10.
            if (X[i][0] > height) {
                X[i][0] = height;
            }
            if (X[i][1] > height) {
                // Only the last non-empty range is usually shortened here; every earlier end is
                // already within the image.
                X[i][1] = height;
            }

        }

        //Assign workers to ranges of the byte data buffer
        Object buffer = null;
        // The cast below requires a byte-backed raster; a raster with another buffer type throws
        // ClassCastException at that point, before any task has been submitted.
        buffer = ((BufferedImage)this.arguments[1]).getRaster().getDataBuffer();
        // getData returns the array of bank 0 itself. Its length counts bytes rather than pixels,
        // so byte ranges ignore row and pixel boundaries.
        dataBuffer = ((DataBufferByte) buffer).getData();
        imageBytes =  dataBuffer.length;
        // Uses the same +1 rounding as packSize. Example: 3000 bytes over 4 threads give 751 per
        // task, covering 0-751, 751-1502, 1502-2253 and 2253-3004, whose end is clamped to 3000.
        packSizeRGB = (imageBytes/threadCount) + 1;

        // A cancel here returns before any task has started, so there is nothing to stop; done()
        // then releases the tables.
        if(isCancelled()){
            return null;
        }

        for (int i = 0; i < threadCount; i++) {
            // Pixel =================================================================
            X24[i][0] = i * packSizeRGB;
            // As with rows, each end is the next start, so the ranges tile the array before
            // clamping.
            X24[i][1] = i * packSizeRGB + packSizeRGB;
            // Starts are clamped to the last valid index imageBytes - 1, and ends (below) to
            // imageBytes.
            if (X24[i][0] > imageBytes - 1) {
                X24[i][0] = imageBytes - 1;
            }
            if (X24[i][1] > imageBytes) {
                X24[i][1] = imageBytes;
            }

        }

        // This dispatch repeats the tests of buildLookupTables: band count, luminanceMode,
        // useSaturation, tint and blurRadius decide both which tables were filled and which task
        // classes run. Single-band images never test useSaturation.
        if (bandCount == 1) {
            // Outside luminance mode a single byte-range wave runs, using the clamped plain
            // stretch that buildLookupTables put into toneLut.
            if (!luminanceMode) {
                // single byte band: apply byte-lut
                ByteLookupWorker[] byteLookupWorker = new ByteLookupWorker[threadCount];
                // One task per X24 range, all sharing this instance, so all of them see the same
                // tables and the same dataBuffer.
                for (int i = 0; i < threadCount; i++) {
                    // The tables are complete at this point and nothing in this class rebuilds
                    // them while tasks run.
                    byteLookupWorker[i] = new ByteLookupWorker(this, X24[i][0], X24[i][1]);
                    // SwingWorker is a RunnableFuture, so submitting it to the executor runs it
                    // there; its own isDone, getProgress, get and cancel are then used to track
                    // it.
                    TalbeVik.executor.submit(byteLookupWorker[i]);
                }

                //Status-control and progress bar
                int progress = 0, progress_cur = 0;

                // Wait to finish the apply worker-threads
                for (int i = 0; i < threadCount; i++) {
                    // Wait
                    while (!byteLookupWorker[i].isDone()) {
                        // An interrupt during the sleep is swallowed and the loop continues, so a
                        // cancel of this worker is noticed only through isCancelled below.
                        try {
                            // the sleep function is used to give other threads the opportunity for processing when using while loop
                            Thread.sleep(50);
                        } catch (InterruptedException ignore) {
                        }

                        // Only task 0 is polled for progress, and only while the loop is waiting
                        // on it; once i moves past 0, the reported value stays put until the end.
                        if (i == 0) {// Single Worker keeps first Worker
                            progress_cur = byteLookupWorker[i].getProgress();
                            // This single wave maps 0..100 onto 5..95; for example, task progress
                            // 50 gives 5 + 45 = 50.
                            progress = 5 + (int) (progress_cur * 0.9);
                            setProgress(progress);
                        }

                        // A cancel of this worker while waiting cancels, with interruption, every
                        // task that is not yet done, and clears every slot before returning.
                        if (isCancelled()) { // Single Abbruch
                            if (byteLookupWorker != null) {
                                for (int c = 0; c < byteLookupWorker.length; c++) {
                                    if (byteLookupWorker[c] != null) {
                                        if (!byteLookupWorker[c].isDone()) {
                                            // cancel(true) interrupts a task that is running;
                                            // tasks still queued in the executor are marked
                                            // cancelled instead.
                                            byteLookupWorker[c].cancel(true);
                                        }
                                        // Finished tasks are only cleared, not cancelled, since
                                        // cancelling a completed future has no effect.
                                        byteLookupWorker[c] = null;
                                    }
                                }
                                byteLookupWorker = null;
                            }
                            return null;
                        }
                    }
                    // Get Status from Worker to finish
                    try {
                        // get() rethrows a task failure as ExecutionException and a cancelled task
                        // as CancellationException; each case cancels this worker so that the
                        // check below stops the remaining tasks.
                        byteLookupWorker[i].get();
                        // Clearing the slot after a successful join lets the finished task be
                        // collected while later ones still run, and makes the cleanup loops skip
                        // it.
                        byteLookupWorker[i] = null;

                    } catch (InterruptedException e) {
                        // An interrupt of this thread while blocked in get() becomes a cancel of
                        // this worker, rather than a retry of the join.
                        cancel(true);

                    } catch (ExecutionException e) {
                        // The failure is shown through WorkerErrorDialog with this stage's label
                        // before the wave is cancelled, so the user sees which wave failed.
                        WorkerErrorDialog.showWorkerError(e, new String("DDPFilterWorkerOnDataBuffer"));
                        cancel(true);

                    } catch (CancellationException e) {
                        cancel(true);

                    }
                    // Checked after every join, so a failure in task i stops the wave without
                    // waiting for the tasks after it.
                    if (isCancelled()) {
                        if (byteLookupWorker != null) {
                            for (int c = 0; c < byteLookupWorker.length; c++) {
                                if (byteLookupWorker[c] != null) {
                                    if (!byteLookupWorker[c].isDone()) {
                                        byteLookupWorker[c].cancel(true);
                                    }
                                    byteLookupWorker[c] = null;
                                }
                            }
                            byteLookupWorker = null;
                        }
                        return null;
                    }
                }
            } else if (this.tint != 0) {
                // Luminance mode with tint and blur, single band. buildLookupTables left the
                // unclamped stretch in toneLut and the raw-level tint curve in sharpenLut, and the
                // kernel and bandSamples are ready.
                if (blurRadius != 0) { //Arranging a 3d applying concurrently
                    LookupWorker[] lookupWorker = new LookupWorker[threadCount];
                    for (int i = 0; i < threadCount; i++) {
                        // Uses row ranges from X, as every LookupWorker wave does, rather than the
                        // byte ranges used by ByteLookupWorker.
                        lookupWorker[i] = new LookupWorker(this, X[i][0], X[i][1]);
                        // Every first-wave task is submitted before any is awaited, so the waves
                        // run concurrently across the executor's threads.
                        TalbeVik.executor.submit(lookupWorker[i]);
                    }
                    //Status-control and progress bar
                    int progress = 0, progress_cur = 0;
                    // Wait to finish the apply worker-threads
                    for (int i = 0; i < threadCount; i++) {
                        // Wait
                        while (!lookupWorker[i].isDone()) {
                            try {
                                // the sleep function is used to give other threads the opportunity for processing when using while loop
                                Thread.sleep(50);
                            } catch (InterruptedException ignore) {
                            }

                            if (i == 0) {// Single Worker keeps first Worker
                                progress_cur = lookupWorker[i].getProgress();
                                // First of two waves: task progress maps onto 5..25; for example,
                                // 60 gives 5 + 12 = 17.
                                progress = 5 + (int) (progress_cur * 0.2);
                                setProgress(progress);
                            }

                            // Cancel handling for the first wave is the same as in the byte wave;
                            // the second wave's array does not exist yet, so nothing else needs
                            // stopping.
                            if (isCancelled()) { // Single Abbruch
                                if (lookupWorker != null) {
                                    for (int c = 0; c < lookupWorker.length; c++) {
                                        if (lookupWorker[c] != null) {
                                            if (!lookupWorker[c].isDone()) {
                                                lookupWorker[c].cancel(true);
                                            }
                                            lookupWorker[c] = null;
                                        }
                                    }
                                    lookupWorker = null;
                                }
                                return null;
                            }
                        }
                        // Get Status from Worker to finish
                        try {
                            lookupWorker[i].get();
                            // A joined task's slot is cleared, so the cleanup loops below only
                            // visit tasks that are still referenced.
                            lookupWorker[i] = null;

                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            // A failure label distinct from the second wave's lets the dialog tell
                            // the two stages apart.
                            WorkerErrorDialog.showWorkerError(e, new String("DDPFilterBWYWorker"));
                            cancel(true);

                        } catch (CancellationException e) {
                            cancel(true);

                        }
                        // No second-wave task is created unless every first-wave task was joined
                        // without cancellation.
                        if (isCancelled()) {
                            if (lookupWorker != null) {
                                for (int c = 0; c < lookupWorker.length; c++) {
                                    if (lookupWorker[c] != null) {
                                        if (!lookupWorker[c].isDone()) {
                                            lookupWorker[c].cancel(true);
                                        }
                                        lookupWorker[c] = null;
                                    }
                                }
                                lookupWorker = null;
                            }
                            return null;
                        }
                    }
                    // RangeFilterWorker
                    RangeFilterWorker[] rangeFilterWorker = new RangeFilterWorker[threadCount];
                    // The second wave starts only after every LookupWorker has been joined, and it
                    // reuses the same row ranges X.
                    for (int i = 0; i < threadCount; i++) {
                        rangeFilterWorker[i] = new RangeFilterWorker(this, X[i][0], X[i][1]);
                        TalbeVik.executor.submit(rangeFilterWorker[i]);
                    }
                    //Status-control and progress bar
                    progress = 0;
                    // progress is reused for the second wave and stays at its last first-wave
                    // value until task 0 of this wave is polled.
                    progress_cur = 0;
                    // Wait to finish the apply worker-threads
                    for (int i = 0; i < threadCount; i++) {
                        // Wait
                        while (!rangeFilterWorker[i].isDone()) {
                            // The same polling pattern as the first wave: the sleep bounds how
                            // often progress and cancellation are checked, to roughly every 50 ms.
                            try {
                                // the sleep function is used to give other threads the opportunity for processing when using while loop
                                Thread.sleep(50);
                            } catch (InterruptedException ignore) {
                            }

                            if (i == 0) {// Single Worker keeps first Worker
                                progress_cur = rangeFilterWorker[i].getProgress();
                                // Second wave maps 0..100 onto 25..95; for example, 40 gives 25 +
                                // 28 = 53. The reported progress therefore never passes 95 until
                                // the final 100.
                                progress = 25 + (int) (progress_cur * 0.7);
                                setProgress(progress);
                            }

                            if (isCancelled()) { // Single Abbruch
                                if (rangeFilterWorker != null) {
                                    for (int c = 0; c < rangeFilterWorker.length; c++) {
                                        if (rangeFilterWorker[c] != null) {
                                            if (!rangeFilterWorker[c].isDone()) {
                                                rangeFilterWorker[c].cancel(true);
                                            }
                                            rangeFilterWorker[c] = null;
                                        }
                                    }
                                    rangeFilterWorker = null;
                                }
                                return null;
                            }
                        }
                        // Get Status from Worker to finish
                        try {
                            // A failure in this wave cancels after the first wave has already
                            // completed, so no part of the pipeline is undone.
                            rangeFilterWorker[i].get();
                            rangeFilterWorker[i] = null;

                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            // The second-wave label differs from the first-wave label, so the
                            // dialog identifies this stage.
                            WorkerErrorDialog.showWorkerError(e, new String("DDPFilterWithSharpeningContrastWorker"));
                            cancel(true);

                        } catch (CancellationException e) {
                            cancel(true);

                        }
                        if (isCancelled()) {
                            if (rangeFilterWorker != null) {
                                for (int c = 0; c < rangeFilterWorker.length; c++) {
                                    if (rangeFilterWorker[c] != null) {
                                        if (!rangeFilterWorker[c].isDone()) {
                                            rangeFilterWorker[c].cancel(true);
                                        }
                                        rangeFilterWorker[c] = null;
                                    }
                                }
                                rangeFilterWorker = null;
                            }
                            return null;
                        }
                    }
                } else { //Do NOT Arrange a 3d applying concurrently -> No X on blur
                    // Tint without blur uses a single byte-range wave: toneLut already composes
                    // stretch, shoulder curve and tint into one clamped table.
                    ByteLookupWorker[] byteLookupWorker = new ByteLookupWorker[threadCount];
                    for (int i = 0; i < threadCount; i++) {
                        byteLookupWorker[i] = new ByteLookupWorker(this, X24[i][0], X24[i][1]);
                        // Byte ranges from X24 are used because this branch works on dataBuffer
                        // directly, not on rows.
                        TalbeVik.executor.submit(byteLookupWorker[i]);
                    }
                    //Status-control and progress bar
                    int progress = 0, progress_cur = 0;
                    // Wait to finish the apply worker-threads
                    for (int i = 0; i < threadCount; i++) {
                        // Wait
                        while (!byteLookupWorker[i].isDone()) {
                            try {
                                // the sleep function is used to give other threads the opportunity for processing when using while loop
                                Thread.sleep(50);
                            } catch (InterruptedException ignore) {
                            }

                            if (i == 0) {// Single Worker keeps first Worker
                                progress_cur = byteLookupWorker[i].getProgress();
                                // Single wave, so it uses the full 5..95 mapping like the
                                // non-luminance wave.
                                progress = 5 + (int) (progress_cur * 0.9);
                                setProgress(progress);
                            }

                            if (isCancelled()) { // Single Abbruch
                                if (byteLookupWorker != null) {
                                    for (int c = 0; c < byteLookupWorker.length; c++) {
                                        if (byteLookupWorker[c] != null) {
                                            if (!byteLookupWorker[c].isDone()) {
                                                byteLookupWorker[c].cancel(true);
                                            }
                                            byteLookupWorker[c] = null;
                                        }
                                    }
                                    byteLookupWorker = null;
                                }
                                return null;
                            }
                        }
                        // Get Status from Worker to finish
                        try {
                            byteLookupWorker[i].get();
                            byteLookupWorker[i] = null;

                        } catch (InterruptedException e) {
                            cancel(true);

                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("DDPFilterWorkerOnDataBuffer"));
                            cancel(true);

                        } catch (CancellationException e) {
                            cancel(true);

                        }
                        if (isCancelled()) {
                            if (byteLookupWorker != null) {
                                for (int c = 0; c < byteLookupWorker.length; c++) {
                                    if (byteLookupWorker[c] != null) {
                                        if (!byteLookupWorker[c].isDone()) {
                                            byteLookupWorker[c].cancel(true);
                                        }
                                        byteLookupWorker[c] = null;
                                    }
                                }
                                byteLookupWorker = null;
                            }
                            return null;
                        }
                    }
                }
            } else {
                // Luminance mode without tint but with blur: toneLut holds the clamped plain
                // stretch, sharpenLut stays null, and the second wave uses RowFilterWorker instead
                // of RangeFilterWorker.
                if (blurRadius != 0) {  //Arranging a 3d applying concurrently
                    LookupWorker[] lookupWorker = new LookupWorker[threadCount];
                    for (int i = 0; i < threadCount; i++) {
                        lookupWorker[i] = new LookupWorker(this, X[i][0], X[i][1]);
                        // First wave over rows, as on the tint path; only the tables prepared for
                        // it differ.
                        TalbeVik.executor.submit(lookupWorker[i]);
                    }
                    //Status-control and progress bar
                    int progress = 0, progress_cur = 0;
                    // Wait to finish the apply worker-threads
                    for (int i = 0; i < threadCount; i++) {
                        // Wait
                        while (!lookupWorker[i].isDone()) {
                            try {
                                // the sleep function is used to give other threads the opportunity for processing when using while loop
                                Thread.sleep(50);
                            } catch (InterruptedException ignore) {
                            }

                            if (i == 0) {// Single Worker keeps first Worker
                                progress_cur = lookupWorker[i].getProgress();
                                // The 5..25 first-wave mapping, matching the tint path.
                                progress = 5 + (int) (progress_cur * 0.2);
                                setProgress(progress);
                            }

                            if (isCancelled()) { // Single Abbruch
                                if (lookupWorker != null) {
                                    for (int c = 0; c < lookupWorker.length; c++) {
                                        if (lookupWorker[c] != null) {
                                            if (!lookupWorker[c].isDone()) {
                                                lookupWorker[c].cancel(true);
                                            }
                                            lookupWorker[c] = null;
                                        }
                                    }
                                    lookupWorker = null;
                                }
                                return null;
                            }
                        }
                        // Get Status from Worker to finish
                        try {
                            lookupWorker[i].get();
                            lookupWorker[i] = null;

                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("DDPFilterBWYWorker"));
                            cancel(true);

                        } catch (CancellationException e) {
                            cancel(true);

                        }
                        if (isCancelled()) {
                            if (lookupWorker != null) {
                                for (int c = 0; c < lookupWorker.length; c++) {
                                    if (lookupWorker[c] != null) {
                                        if (!lookupWorker[c].isDone()) {
                                            lookupWorker[c].cancel(true);
                                        }
                                        lookupWorker[c] = null;
                                    }
                                }
                                lookupWorker = null;
                            }
                            return null;
                        }
                    }
                    // RowFilterWorker
                    RowFilterWorker[] colorRangeFilterWorker = new RowFilterWorker[threadCount];
                    // The same row ranges and joining as the other two-wave paths; only the task
                    // class and the failure label change.
                    for (int i = 0; i < threadCount; i++) {
                        colorRangeFilterWorker[i] = new RowFilterWorker(this, X[i][0], X[i][1]);
                        TalbeVik.executor.submit(colorRangeFilterWorker[i]);
                    }
                    //Status-control and progress bar
                    progress = 0;
                    // Reset together with progress; neither is read until task 0 of this wave is
                    // polled.
                    progress_cur = 0;
                    // Wait to finish the apply worker-threads
                    for (int i = 0; i < threadCount; i++) {
                        // Wait
                        while (!colorRangeFilterWorker[i].isDone()) {
                            try {
                                // the sleep function is used to give other threads the opportunity for processing when using while loop
                                Thread.sleep(50);
                            } catch (InterruptedException ignore) {
                            }

                            if (i == 0) {// Single Worker keeps first Worker
                                progress_cur = colorRangeFilterWorker[i].getProgress();
                                progress = 25 + (int) (progress_cur * 0.7);
                                // The 25..95 second-wave mapping; for example, task progress 100
                                // gives 95.
                                setProgress(progress);
                            }

                            if (isCancelled()) { // Single Abbruch
                                if (colorRangeFilterWorker != null) {
                                    for (int c = 0; c < colorRangeFilterWorker.length; c++) {
                                        if (colorRangeFilterWorker[c] != null) {
                                            if (!colorRangeFilterWorker[c].isDone()) {
                                                colorRangeFilterWorker[c].cancel(true);
                                            }
                                            colorRangeFilterWorker[c] = null;
                                        }
                                    }
                                    colorRangeFilterWorker = null;
                                }
                                return null;
                            }
                        }
                        // Get Status from Worker to finish
                        try {
                            colorRangeFilterWorker[i].get();
                            colorRangeFilterWorker[i] = null;

                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            // This label is reused by the multi-band no-saturation, no-tint blur
                            // path, which runs the same worker class.
                            WorkerErrorDialog.showWorkerError(e, new String("DDPFilterWithSharpeningWorker"));
                            cancel(true);

                        } catch (CancellationException e) {
                            cancel(true);

                        }
                        if (isCancelled()) {
                            if (colorRangeFilterWorker != null) {
                                for (int c = 0; c < colorRangeFilterWorker.length; c++) {
                                    if (colorRangeFilterWorker[c] != null) {
                                        if (!colorRangeFilterWorker[c].isDone()) {
                                            colorRangeFilterWorker[c].cancel(true);
                                        }
                                        colorRangeFilterWorker[c] = null;
                                    }
                                }
                                colorRangeFilterWorker = null;
                            }
                            return null;
                        }
                    }
                } else {
                    // Luminance mode without tint or blur: toneLut is the clamped shoulder curve,
                    // fixed or adaptive according to sharpening, applied over byte ranges.
                    ByteLookupWorker[] byteLookupWorker = new ByteLookupWorker[threadCount];
                    for (int i = 0; i < threadCount; i++) {
                        byteLookupWorker[i] = new ByteLookupWorker(this, X24[i][0], X24[i][1]);
                        TalbeVik.executor.submit(byteLookupWorker[i]);
                    }
                    //Status-control and progress bar
                    int progress = 0, progress_cur = 0;
                    // Wait to finish the apply worker-threads
                    for (int i = 0; i < threadCount; i++) {
                        // Wait
                        while (!byteLookupWorker[i].isDone()) {
                            try {
                                // the sleep function is used to give other threads the opportunity for processing when using while loop
                                Thread.sleep(50);
                            } catch (InterruptedException ignore) {
                            }

                            if (i == 0) {// Single Worker keeps first Worker
                                progress_cur = byteLookupWorker[i].getProgress();
                                // Single wave, 5..95 mapping.
                                progress = 5 + (int) (progress_cur * 0.9);
                                setProgress(progress);
                            }

                            if (isCancelled()) { // Single Abbruch
                                if (byteLookupWorker != null) {
                                    for (int c = 0; c < byteLookupWorker.length; c++) {
                                        if (byteLookupWorker[c] != null) {
                                            if (!byteLookupWorker[c].isDone()) {
                                                byteLookupWorker[c].cancel(true);
                                            }
                                            byteLookupWorker[c] = null;
                                        }
                                    }
                                    byteLookupWorker = null;
                                }
                                return null;
                            }
                        }
                        // Get Status from Worker to finish
                        try {
                            byteLookupWorker[i].get();
                            byteLookupWorker[i] = null;

                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("DDPFilterWorkerOnDataBuffer"));
                            cancel(true);

                        } catch (CancellationException e) {
                            cancel(true);

                        }
                        if (isCancelled()) {
                            if (byteLookupWorker != null) {
                                for (int c = 0; c < byteLookupWorker.length; c++) {
                                    if (byteLookupWorker[c] != null) {
                                        if (!byteLookupWorker[c].isDone()) {
                                            byteLookupWorker[c].cancel(true);
                                        }
                                        byteLookupWorker[c] = null;
                                    }
                                }
                                byteLookupWorker = null;
                            }
                            return null;
                        }
                    }
                }
            }
        } else {
            // Multi-band images outside luminance mode take the same single byte-range wave as
            // single-band ones, with the same clamped plain stretch in toneLut.
            if(!luminanceMode){ //multi-band byte buffer not in luminance mode
                // Byte ranges ignore band boundaries here, so the interleaved samples of all bands
                // are split across tasks together.
                ByteLookupWorker[] byteLookupWorker = new ByteLookupWorker[threadCount];
                for(int i = 0; i < threadCount; i++) {
                    byteLookupWorker[i] = new ByteLookupWorker(this, X24[i][0], X24[i][1]);
                    TalbeVik.executor.submit(byteLookupWorker[i]);
                }
                //Status-control and progress bar
                int progress = 0, progress_cur = 0;
                // Wait to finish the apply worker-threads
                for(int i=0; i < threadCount; i++) {
                    // Wait
                    while (!byteLookupWorker[i].isDone()) {
                        try {
                            // the sleep function is used to give other threads the opportunity for processing when using while loop
                            Thread.sleep(50);
                        } catch (InterruptedException ignore) {
                        }

                        if(i == 0){// Single Worker keeps first Worker
                            progress_cur = byteLookupWorker[i].getProgress();
                            // Same 5..95 mapping as the single-band byte wave.
                            progress = 5 + (int)(progress_cur * 0.9);
                            setProgress(progress);
                        }

                        if(isCancelled()) { // Single Abbruch
                            if(byteLookupWorker != null) {
                                for(int c=0; c < byteLookupWorker.length; c++) {
                                    if(byteLookupWorker[c] != null) {
                                        if (!byteLookupWorker[c].isDone()) {
                                            byteLookupWorker[c].cancel(true);
                                        }
                                        byteLookupWorker[c] = null;
                                    }
                                }
                                byteLookupWorker = null;
                            }
                            return null;
                        }
                    }
                    // Get Status from Worker to finish
                    try {
                        byteLookupWorker[i].get();
                        byteLookupWorker[i] = null;

                    } catch (InterruptedException e) {
                        cancel(true);

                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, new String("DDPFilterWorkerOnDataBuffer"));
                        cancel(true);

                    } catch (CancellationException e) {
                        cancel(true);

                    }
                    if(isCancelled()) {
                        if(byteLookupWorker != null) {
                            for(int c=0; c < byteLookupWorker.length; c++) {
                                if(byteLookupWorker[c] != null) {
                                    if (!byteLookupWorker[c].isDone()) {
                                        byteLookupWorker[c].cancel(true);
                                    }
                                    byteLookupWorker[c] = null;
                                }
                            }
                            byteLookupWorker = null;
                        }
                        return null;
                    }
                }
            }else if(useSaturation){    //Saturation
            // Saturation with tint. With blur, buildLookupTables prepared toneLut (unclamped
            // stretch) and sharpenLut (raw-level tint); without blur, it prepared toneLut,
            // sharpenLut (shoulder ratios) and the tinted 100001-entry saturationLut.
            if(this.tint != 0) { //tint
                // The blur path: a LookupWorker wave over rows, then a ColorRangeWorker wave over
                // the same rows.
                if (blurRadius != 0) {  //Arranging a 3d applying concurrently
                    LookupWorker[] lookupWorker = new LookupWorker[threadCount];
                    for (int i = 0; i < threadCount; i++) {
                        lookupWorker[i] = new LookupWorker(this, X[i][0], X[i][1]);
                        // Uses the same LookupWorker class as every blur path; only the tables
                        // built for this branch differ.
                        TalbeVik.executor.submit(lookupWorker[i]);
                    }
                    //Status-control and progress bar
                    int progress = 0, progress_cur = 0;
                    // Wait to finish the apply worker-threads
                    for (int i = 0; i < threadCount; i++) {
                        // Wait
                        while (!lookupWorker[i].isDone()) {
                            try {
                                // the sleep function is used to give other threads the opportunity for processing when using while loop
                                Thread.sleep(50);
                            } catch (InterruptedException ignore) {
                            }

                            if (i == 0) {// Single Worker keeps first Worker
                                progress_cur = lookupWorker[i].getProgress();
                                // 5..25 for the first of two waves.
                                progress = 5 + (int) (progress_cur * 0.2);
                                setProgress(progress);
                            }

                            if (isCancelled()) { // Single Abbruch
                                if (lookupWorker != null) {
                                    for (int c = 0; c < lookupWorker.length; c++) {
                                        if (lookupWorker[c] != null) {
                                            if (!lookupWorker[c].isDone()) {
                                                lookupWorker[c].cancel(true);
                                            }
                                            lookupWorker[c] = null;
                                        }
                                    }
                                    lookupWorker = null;
                                }
                                return null;
                            }
                        }
                        // Get Status from Worker to finish
                        try {
                            lookupWorker[i].get();
                            lookupWorker[i] = null;

                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            // The same first-wave label as every other LookupWorker wave, since it
                            // is the same task class.
                            WorkerErrorDialog.showWorkerError(e, new String("DDPFilterBWYWorker"));
                            cancel(true);

                        } catch (CancellationException e) {
                            cancel(true);

                        }
                        if (isCancelled()) {
                            if (lookupWorker != null) {
                                for (int c = 0; c < lookupWorker.length; c++) {
                                    if (lookupWorker[c] != null) {
                                        if (!lookupWorker[c].isDone()) {
                                            lookupWorker[c].cancel(true);
                                        }
                                        lookupWorker[c] = null;
                                    }
                                }
                                lookupWorker = null;
                            }
                            return null;
                        }
                    }
                    // ColorRangeWorker
                    ColorRangeWorker[] colorRangeSaturationWorker = new ColorRangeWorker[threadCount];
                    // ColorRangeWorker is used as the second wave only on this saturation, tint
                    // and blur path.
                    for (int i = 0; i < threadCount; i++) {
                        colorRangeSaturationWorker[i] = new ColorRangeWorker(this, X[i][0], X[i][1]);
                        TalbeVik.executor.submit(colorRangeSaturationWorker[i]);
                    }
                    //Status-control and progress bar
                    progress = 0;
                    // Cleared together with progress before the second wave's polling starts.
                    progress_cur = 0;
                    // Wait to finish the apply worker-threads
                    for (int i = 0; i < threadCount; i++) {
                        // Wait
                        while (!colorRangeSaturationWorker[i].isDone()) {
                            try {
                                // the sleep function is used to give other threads the opportunity for processing when using while loop
                                Thread.sleep(50);
                            } catch (InterruptedException ignore) {
                            }

                            if (i == 0) {// Single Worker keeps first Worker
                                progress_cur = colorRangeSaturationWorker[i].getProgress();
                                // 25..95 for the second wave.
                                progress = 25 + (int) (progress_cur * 0.7);
                                setProgress(progress);
                            }

                            if (isCancelled()) { // Single Abbruch
                                if (colorRangeSaturationWorker != null) {
                                    for (int c = 0; c < colorRangeSaturationWorker.length; c++) {
                                        if (colorRangeSaturationWorker[c] != null) {
                                            if (!colorRangeSaturationWorker[c].isDone()) {
                                                colorRangeSaturationWorker[c].cancel(true);
                                            }
                                            colorRangeSaturationWorker[c] = null;
                                        }
                                    }
                                    colorRangeSaturationWorker = null;
                                }
                                return null;
                            }
                        }
                        // Get Status from Worker to finish
                        try {
                            colorRangeSaturationWorker[i].get();
                            colorRangeSaturationWorker[i] = null;

                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            // The label for the saturation, tint and blur second stage.
                            WorkerErrorDialog.showWorkerError(e, new String("DDPFilterWithSharpeningSaturationContrastWorker"));
                            cancel(true);

                        } catch (CancellationException e) {
                            cancel(true);

                        }
                        if (isCancelled()) {
                            if (colorRangeSaturationWorker != null) {
                                for (int c = 0; c < colorRangeSaturationWorker.length; c++) {
                                    if (colorRangeSaturationWorker[c] != null) {
                                        if (!colorRangeSaturationWorker[c].isDone()) {
                                            colorRangeSaturationWorker[c].cancel(true);
                                        }
                                        colorRangeSaturationWorker[c] = null;
                                    }
                                }
                                colorRangeSaturationWorker = null;
                            }
                            return null;
                        }
                    }
                } else { //Arranging NO 3d
                    // Without blur, a single row-range wave of ChannelCorrectionWorker runs,
                    // unlike the non-saturation paths, which split by bytes. The same task class
                    // also serves tint 0 below, with an untinted saturationLut.
                    ChannelCorrectionWorker[] channelCorrectionWorker = new ChannelCorrectionWorker[threadCount];
                    for (int i = 0; i < threadCount; i++) {
                        channelCorrectionWorker[i] = new ChannelCorrectionWorker(this, X[i][0], X[i][1]);
                        // Row ranges from X are used even without blur, because this path is
                        // row-based rather than byte-based.
                        TalbeVik.executor.submit(channelCorrectionWorker[i]);
                    }
                    //Status-control and progress bar
                    int progress = 0, progress_cur = 0;
                    // Wait to finish the apply worker-threads
                    for (int i = 0; i < threadCount; i++) {
                        // Wait
                        while (!channelCorrectionWorker[i].isDone()) {
                            try {
                                // the sleep function is used to give other threads the opportunity for processing when using while loop
                                Thread.sleep(50);
                            } catch (InterruptedException ignore) {
                            }

                            if (i == 0) {// Single Worker keeps first Worker
                                progress_cur = channelCorrectionWorker[i].getProgress();
                                // Single wave, 5..95 mapping.
                                progress = 5 + (int) (progress_cur * 0.9);
                                setProgress(progress);
                            }

                            if (isCancelled()) { // Single Abbruch
                                if (channelCorrectionWorker != null) {
                                    for (int c = 0; c < channelCorrectionWorker.length; c++) {
                                        if (channelCorrectionWorker[c] != null) {
                                            if (!channelCorrectionWorker[c].isDone()) {
                                                channelCorrectionWorker[c].cancel(true);
                                            }
                                            channelCorrectionWorker[c] = null;
                                        }
                                    }
                                    channelCorrectionWorker = null;
                                }
                                return null;
                            }
                        }
                        // Get Status from Worker to finish
                        try {
                            channelCorrectionWorker[i].get();
                            channelCorrectionWorker[i] = null;

                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("DDPWithSaturationFilterWorker"));
                            cancel(true);

                        } catch (CancellationException e) {
                            cancel(true);

                        }
                        if (isCancelled()) {
                            if (channelCorrectionWorker != null) {
                                for (int c = 0; c < channelCorrectionWorker.length; c++) {
                                    if (channelCorrectionWorker[c] != null) {
                                        if (!channelCorrectionWorker[c].isDone()) {
                                            channelCorrectionWorker[c].cancel(true);
                                        }
                                        channelCorrectionWorker[c] = null;
                                    }
                                }
                                channelCorrectionWorker = null;
                            }
                            return null;
                        }
                    }
                }
            }else{ //tint == 0
                // Saturation without tint, with blur: toneLut holds the clamped stretch, while
                // sharpenLut and saturationLut stay null; the second wave is ColorBlendWorker.
                if(blurRadius != 0) { //Arranging a 3d applying concurrently
                    LookupWorker []lookupWorker = new LookupWorker[threadCount];
                    for (int i = 0; i < threadCount; i++) {
                        lookupWorker[i] = new LookupWorker(this, X[i][0], X[i][1]);
                        // First wave over rows, as on every blur path.
                        TalbeVik.executor.submit(lookupWorker[i]);
                    }
                    //Status-control and progress bar
                    int progress = 0, progress_cur = 0;
                    // Wait to finish the apply worker-threads
                    for (int i = 0; i < threadCount; i++) {
                        // Wait
                        while (!lookupWorker[i].isDone()) {
                            try {
                                // the sleep function is used to give other threads the opportunity for processing when using while loop
                                Thread.sleep(50);
                            } catch (InterruptedException ignore) {}

                            if(i == 0){// Single Worker keeps first Worker
                                progress_cur = lookupWorker[i].getProgress();
                                // 5..25 for the first wave.
                                progress = 5 + (int)(progress_cur * 0.2);
                                setProgress(progress);
                            }

                            if(isCancelled()) { // Single Abbruch
                                if (lookupWorker != null) {
                                    for (int c = 0; c < lookupWorker.length; c++) {
                                        if (lookupWorker[c] != null) {
                                            if (!lookupWorker[c].isDone()) {
                                                lookupWorker[c].cancel(true);
                                            }
                                            lookupWorker[c] = null;
                                        }
                                    }
                                    lookupWorker = null;
                                }
                                return null;
                            }
                        }
                        // Get Status from Worker to finish
                        try {
                            lookupWorker[i].get();
                            lookupWorker[i] = null;

                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("DDPFilterBWYWorker"));
                            cancel(true);

                        } catch (CancellationException e) {
                            cancel(true);

                        }
                        if(isCancelled()) {
                            if(lookupWorker != null) {
                                for(int c=0; c < lookupWorker.length; c++) {
                                    if(lookupWorker[c] != null) {
                                        if (!lookupWorker[c].isDone()) {
                                            lookupWorker[c].cancel(true);
                                        }
                                        lookupWorker[c] = null;
                                    }
                                }
                                lookupWorker = null;
                            }
                            return null;
                        }
                    }
                    // ColorBlendWorker
                    ColorBlendWorker[] colorBlendWorker = new ColorBlendWorker[threadCount];
                    // ColorBlendWorker runs only here, after a fully joined LookupWorker wave,
                    // over the same row ranges.
                    for(int i=0; i < threadCount; i++){
                        colorBlendWorker[i] = new ColorBlendWorker(this, X[i][0], X[i][1]);
                        TalbeVik.executor.submit(colorBlendWorker[i]);
                    }
                    //Status-control and progress bar
                    progress = 0; progress_cur = 0;
                    // Wait to finish the apply worker-threads
                    for(int i=0; i < threadCount; i++){
                        // Wait
                        while (!colorBlendWorker[i].isDone()) {
                            try {
                                // the sleep function is used to give other threads the opportunity for processing when using while loop
                                Thread.sleep(50);
                            } catch (InterruptedException ignore) {}

                            if(i == 0){// Single Worker keeps first Worker
                                progress_cur = colorBlendWorker[i].getProgress();
                                // 25..95 for the second wave.
                                progress = 25 + (int)(progress_cur * 0.7);
                                setProgress(progress);
                            }

                            if(isCancelled()) { // Single Abbruch
                                if (colorBlendWorker != null) {
                                    for (int c = 0; c < colorBlendWorker.length; c++) {
                                        if (colorBlendWorker[c] != null) {
                                            if (!colorBlendWorker[c].isDone()) {
                                                colorBlendWorker[c].cancel(true);
                                            }
                                            colorBlendWorker[c] = null;
                                        }
                                    }
                                    colorBlendWorker = null;
                                }
                                return null;
                            }
                        }
                        // Get Status from Worker to finish
                        try {
                            colorBlendWorker[i].get();
                            colorBlendWorker[i] = null;
                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            // The label for the saturation blur path without tint.
                            WorkerErrorDialog.showWorkerError(e, new String("DDPFilterWithSharpeningSaturationWorker"));
                            cancel(true);

                        } catch (CancellationException e) {
                            cancel(true);

                        }
                        if(isCancelled()) {
                            if(colorBlendWorker != null) {
                                for (int c = 0; c < colorBlendWorker.length; c++) {
                                    if (colorBlendWorker[c] != null) {
                                        if (!colorBlendWorker[c].isDone()) {
                                            colorBlendWorker[c].cancel(true);
                                        }
                                        colorBlendWorker[c] = null;
                                    }
                                }
                                colorBlendWorker = null;
                            }
                            return null;
                        }
                    }
                }else { //Do NOT Arrange a 3d applying concurrently -> No X on blur
                        // The same ChannelCorrectionWorker wave as with tint, but
                        // buildLookupTables left saturationLut untinted: clamp(midSlope*x +
                        // outputBlack).
                        ChannelCorrectionWorker[] channelCorrectionWorker = new ChannelCorrectionWorker[threadCount];
                        for (int i = 0; i < threadCount; i++) {
                            channelCorrectionWorker[i] = new ChannelCorrectionWorker(this, X[i][0], X[i][1]);
                            TalbeVik.executor.submit(channelCorrectionWorker[i]);
                        }
                        //Status-control and progress bar
                        int progress = 0, progress_cur = 0;
                        // Wait to finish the apply worker-threads
                        for (int i = 0; i < threadCount; i++) {
                            // Wait
                            while (!channelCorrectionWorker[i].isDone()) {
                                try {
                                    // the sleep function is used to give other threads the opportunity for processing when using while loop
                                    Thread.sleep(50);
                                } catch (InterruptedException ignore) {
                                }

                                if (i == 0) {// Single Worker keeps first Worker
                                    progress_cur = channelCorrectionWorker[i].getProgress();
                                    // Single wave, 5..95 mapping.
                                    progress = 5 + (int) (progress_cur * 0.9);
                                    setProgress(progress);
                                }

                                if (isCancelled()) { // Single Abbruch
                                    if (channelCorrectionWorker != null) {
                                        for (int c = 0; c < channelCorrectionWorker.length; c++) {
                                            if (channelCorrectionWorker[c] != null) {
                                                if (!channelCorrectionWorker[c].isDone()) {
                                                    channelCorrectionWorker[c].cancel(true);
                                                }
                                                channelCorrectionWorker[c] = null;
                                            }
                                        }
                                        channelCorrectionWorker = null;
                                    }
                                    return null;
                                }
                            }
                            // Get Status from Worker to finish
                            try {
                                channelCorrectionWorker[i].get();
                                channelCorrectionWorker[i] = null;
                            } catch (InterruptedException e) {
                                cancel(true);
                            } catch (ExecutionException e) {
                                // Shares its label with the tinted no-blur path because it runs
                                // the same task class.
                                WorkerErrorDialog.showWorkerError(e, new String("DDPWithSaturationFilterWorker"));
                                cancel(true);

                            } catch (CancellationException e) {
                                cancel(true);

                            }
                            if (isCancelled()) {
                                if (channelCorrectionWorker != null) {
                                    for (int c = 0; c < channelCorrectionWorker.length; c++) {
                                        if (channelCorrectionWorker[c] != null) {
                                            if (!channelCorrectionWorker[c].isDone()) {
                                                channelCorrectionWorker[c].cancel(true);
                                            }
                                            channelCorrectionWorker[c] = null;
                                        }
                                    }
                                    channelCorrectionWorker = null;
                                }
                                return null;
                            }
                        }
                    }
            }
        }else { //kein saturation
                // Multi-band without saturation repeats the single-band luminance pattern: for
                // each tint and blur combination, it uses the same task classes and the same table
                // contents as bandCount 1.
                if (this.tint != 0) {
                    // Tint with blur: LookupWorker rows, then RangeFilterWorker rows, with the
                    // unclamped stretch in toneLut and the raw-level tint in sharpenLut.
                    if (blurRadius != 0) { //Arranging a 3d applying concurrently
                        LookupWorker[] lookupWorker = new LookupWorker[threadCount];
                        for (int i = 0; i < threadCount; i++) {
                            lookupWorker[i] = new LookupWorker(this, X[i][0], X[i][1]);
                            // Each task is submitted as soon as it is built; none is awaited until
                            // all are queued.
                            TalbeVik.executor.submit(lookupWorker[i]);
                        }
                        //Status-control and progress bar
                        int progress = 0, progress_cur = 0;
                        // Wait to finish the apply worker-threads
                        for (int i = 0; i < threadCount; i++) {
                            // Wait
                            while (!lookupWorker[i].isDone()) {
                                try {
                                    // the sleep function is used to give other threads the opportunity for processing when using while loop
                                    Thread.sleep(50);
                                } catch (InterruptedException ignore) {
                                }

                                if (i == 0) {// Single Worker keeps first Worker
                                    progress_cur = lookupWorker[i].getProgress();
                                    // 5..25 for the first wave.
                                    progress = 5 + (int) (progress_cur * 0.2);
                                    setProgress(progress);
                                }

                                if (isCancelled()) { // Single Abbruch
                                    if (lookupWorker != null) {
                                        for (int c = 0; c < lookupWorker.length; c++) {
                                            if (lookupWorker[c] != null) {
                                                if (!lookupWorker[c].isDone()) {
                                                    lookupWorker[c].cancel(true);
                                                }
                                                lookupWorker[c] = null;
                                            }
                                        }
                                        lookupWorker = null;
                                    }
                                    return null;
                                }
                            }
                            // Get Status from Worker to finish
                            try {
                                lookupWorker[i].get();
                                lookupWorker[i] = null;

                            } catch (InterruptedException e) {
                                cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("DDPFilterBWYWorker"));
                                cancel(true);

                            } catch (CancellationException e) {
                                cancel(true);

                            }
                            if (isCancelled()) {
                                if (lookupWorker != null) {
                                    for (int c = 0; c < lookupWorker.length; c++) {
                                        if (lookupWorker[c] != null) {
                                            if (!lookupWorker[c].isDone()) {
                                                lookupWorker[c].cancel(true);
                                            }
                                            lookupWorker[c] = null;
                                        }
                                    }
                                    lookupWorker = null;
                                }
                                return null;
                            }
                        }
                        // RangeFilterWorker
                        RangeFilterWorker[] rangeFilterWorker = new RangeFilterWorker[threadCount];
                        // RangeFilterWorker again serves as the tint second stage, as on the
                        // single-band path.
                        for (int i = 0; i < threadCount; i++) {
                            rangeFilterWorker[i] = new RangeFilterWorker(this, X[i][0], X[i][1]);
                            TalbeVik.executor.submit(rangeFilterWorker[i]);
                        }
                        //Status-control and progress bar
                        progress = 0;
                        // Reset before the second wave, as on the other two-wave paths.
                        progress_cur = 0;
                        // Wait to finish the apply worker-threads
                        for (int i = 0; i < threadCount; i++) {
                            // Wait
                            while (!rangeFilterWorker[i].isDone()) {
                                try {
                                    // the sleep function is used to give other threads the opportunity for processing when using while loop
                                    Thread.sleep(50);
                                } catch (InterruptedException ignore) {
                                }

                                if (i == 0) {// Single Worker keeps first Worker
                                    progress_cur = rangeFilterWorker[i].getProgress();
                                    // 25..95 for the second wave.
                                    progress = 25 + (int) (progress_cur * 0.7);
                                    setProgress(progress);
                                }

                                if (isCancelled()) { // Single Abbruch
                                    if (rangeFilterWorker != null) {
                                        for (int c = 0; c < rangeFilterWorker.length; c++) {
                                            if (rangeFilterWorker[c] != null) {
                                                if (!rangeFilterWorker[c].isDone()) {
                                                    rangeFilterWorker[c].cancel(true);
                                                }
                                                rangeFilterWorker[c] = null;
                                            }
                                        }
                                        rangeFilterWorker = null;
                                    }
                                    return null;
                                }
                            }
                            // Get Status from Worker to finish
                            try {
                                rangeFilterWorker[i].get();
                                rangeFilterWorker[i] = null;

                            } catch (InterruptedException e) {
                                cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("DDPFilterWithSharpeningContrastWorker"));
                                cancel(true);

                            } catch (CancellationException e) {
                                cancel(true);

                            }
                            if (isCancelled()) {
                                if (rangeFilterWorker != null) {
                                    for (int c = 0; c < rangeFilterWorker.length; c++) {
                                        if (rangeFilterWorker[c] != null) {
                                            if (!rangeFilterWorker[c].isDone()) {
                                                rangeFilterWorker[c].cancel(true);
                                            }
                                            rangeFilterWorker[c] = null;
                                        }
                                    }
                                    rangeFilterWorker = null;
                                }
                                return null;
                            }
                        }
                    } else { //Do NOT Arrange a 3d applying concurrently -> No X on blur
                        // Tint without blur: a single byte-range wave over a toneLut that composes
                        // stretch, shoulder and tint.
                        ByteLookupWorker[] byteLookupWorker = new ByteLookupWorker[threadCount];
                        for (int i = 0; i < threadCount; i++) {
                            byteLookupWorker[i] = new ByteLookupWorker(this, X24[i][0], X24[i][1]);
                            TalbeVik.executor.submit(byteLookupWorker[i]);
                        }
                        //Status-control and progress bar
                        int progress = 0, progress_cur = 0;
                        // Wait to finish the apply worker-threads
                        for (int i = 0; i < threadCount; i++) {
                            // Wait
                            while (!byteLookupWorker[i].isDone()) {
                                try {
                                    // the sleep function is used to give other threads the opportunity for processing when using while loop
                                    Thread.sleep(50);
                                } catch (InterruptedException ignore) {
                                }

                                if (i == 0) {// Single Worker keeps first Worker
                                    progress_cur = byteLookupWorker[i].getProgress();
                                    // Single wave, 5..95 mapping.
                                    progress = 5 + (int) (progress_cur * 0.9);
                                    setProgress(progress);
                                }

                                if (isCancelled()) { // Single Abbruch
                                    if (byteLookupWorker != null) {
                                        for (int c = 0; c < byteLookupWorker.length; c++) {
                                            if (byteLookupWorker[c] != null) {
                                                if (!byteLookupWorker[c].isDone()) {
                                                    byteLookupWorker[c].cancel(true);
                                                }
                                                byteLookupWorker[c] = null;
                                            }
                                        }
                                        byteLookupWorker = null;
                                    }
                                    return null;
                                }
                            }
                            // Get Status from Worker to finish
                            try {
                                byteLookupWorker[i].get();
                                byteLookupWorker[i] = null;

                            } catch (InterruptedException e) {
                                cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("DDPFilterWorkerOnDataBuffer"));
                                cancel(true);

                            } catch (CancellationException e) {
                                cancel(true);

                            }
                            if (isCancelled()) {
                                if (byteLookupWorker != null) {
                                    for (int c = 0; c < byteLookupWorker.length; c++) {
                                        if (byteLookupWorker[c] != null) {
                                            if (!byteLookupWorker[c].isDone()) {
                                                byteLookupWorker[c].cancel(true);
                                            }
                                            byteLookupWorker[c] = null;
                                        }
                                    }
                                    byteLookupWorker = null;
                                }
                                return null;
                            }
                        }
                    }
                } else { //tint == 0
                    // No tint, with blur: LookupWorker rows, then RowFilterWorker rows, with the
                    // clamped stretch in toneLut.
                    if (blurRadius != 0) { //Arranging a 3d applying concurrently
                        LookupWorker[] lookupWorker = new LookupWorker[threadCount];
                        for (int i = 0; i < threadCount; i++) {
                            lookupWorker[i] = new LookupWorker(this, X[i][0], X[i][1]);
                            TalbeVik.executor.submit(lookupWorker[i]);
                        }
                        //Status-control and progress bar
                        int progress = 0, progress_cur = 0;
                        // Wait to finish the apply worker-threads
                        for (int i = 0; i < threadCount; i++) {
                            // Wait
                            while (!lookupWorker[i].isDone()) {
                                try {
                                    // the sleep function is used to give other threads the opportunity for processing when using while loop
                                    Thread.sleep(50);
                                } catch (InterruptedException ignore) {
                                }

                                if (i == 0) {// Single Worker keeps first Worker
                                    progress_cur = lookupWorker[i].getProgress();
                                    // 5..25 for the first wave.
                                    progress = 5 + (int) (progress_cur * 0.2);
                                    setProgress(progress);
                                }

                                if (isCancelled()) { // Single Abbruch
                                    if (lookupWorker != null) {
                                        for (int c = 0; c < lookupWorker.length; c++) {
                                            if (lookupWorker[c] != null) {
                                                if (!lookupWorker[c].isDone()) {
                                                    lookupWorker[c].cancel(true);
                                                }
                                                lookupWorker[c] = null;
                                            }
                                        }
                                        lookupWorker = null;
                                    }
                                    return null;
                                }
                            }
                            // Get Status from Worker to finish
                            try {
                                lookupWorker[i].get();
                                lookupWorker[i] = null;

                            } catch (InterruptedException e) {
                                cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("DDPFilterBWYWorker"));
                                cancel(true);

                            } catch (CancellationException e) {
                                cancel(true);

                            }
                            if (isCancelled()) {
                                if (lookupWorker != null) {
                                    for (int c = 0; c < lookupWorker.length; c++) {
                                        if (lookupWorker[c] != null) {
                                            if (!lookupWorker[c].isDone()) {
                                                lookupWorker[c].cancel(true);
                                            }
                                            lookupWorker[c] = null;
                                        }
                                    }
                                    lookupWorker = null;
                                }
                                return null;
                            }
                        }
                        // RowFilterWorker
                        RowFilterWorker[] colorBlendWorker = new RowFilterWorker[threadCount];
                        // The local array is named colorBlendWorker, but it holds RowFilterWorker
                        // tasks, as on the single-band no-tint blur path.
                        for (int i = 0; i < threadCount; i++) {
                            colorBlendWorker[i] = new RowFilterWorker(this, X[i][0], X[i][1]);
                            TalbeVik.executor.submit(colorBlendWorker[i]);
                        }
                        //Status-control and progress bar
                        progress = 0;
                        // Reset before the second wave's polling.
                        progress_cur = 0;
                        // Wait to finish the apply worker-threads
                        for (int i = 0; i < threadCount; i++) {
                            // Wait
                            while (!colorBlendWorker[i].isDone()) {
                                try {
                                    // the sleep function is used to give other threads the opportunity for processing when using while loop
                                    Thread.sleep(50);
                                } catch (InterruptedException ignore) {
                                }

                                if (i == 0) {// Single Worker keeps first Worker
                                    progress_cur = colorBlendWorker[i].getProgress();
                                    // 25..95 for the second wave.
                                    progress = 25 + (int) (progress_cur * 0.7);
                                    setProgress(progress);
                                }

                                if (isCancelled()) { // Single Abbruch
                                    if (colorBlendWorker != null) {
                                        for (int c = 0; c < colorBlendWorker.length; c++) {
                                            if (colorBlendWorker[c] != null) {
                                                if (!colorBlendWorker[c].isDone()) {
                                                    colorBlendWorker[c].cancel(true);
                                                }
                                                colorBlendWorker[c] = null;
                                            }
                                        }
                                        colorBlendWorker = null;
                                    }
                                    return null;
                                }
                            }
                            // Get Status from Worker to finish
                            try {
                                colorBlendWorker[i].get();
                                colorBlendWorker[i] = null;

                            } catch (InterruptedException e) {
                                cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("DDPFilterWithSharpeningWorker"));
                                cancel(true);

                            } catch (CancellationException e) {
                                cancel(true);

                            }
                            if (isCancelled()) {
                                if (colorBlendWorker != null) {
                                    for (int c = 0; c < colorBlendWorker.length; c++) {
                                        if (colorBlendWorker[c] != null) {
                                            if (!colorBlendWorker[c].isDone()) {
                                                colorBlendWorker[c].cancel(true);
                                            }
                                            colorBlendWorker[c] = null;
                                        }
                                    }
                                    colorBlendWorker = null;
                                }
                                return null;
                            }
                        }
                    } else { //Do NOT Arrange a 3d applying concurrently -> No X on blur
                        // No tint, no blur: a single byte-range wave over the clamped shoulder
                        // curve in toneLut.
                        ByteLookupWorker[] byteLookupWorker = new ByteLookupWorker[threadCount];
                        for (int i = 0; i < threadCount; i++) {
                            byteLookupWorker[i] = new ByteLookupWorker(this, X24[i][0], X24[i][1]);
                            TalbeVik.executor.submit(byteLookupWorker[i]);
                        }
                        //Status-control and progress bar
                        int progress = 0, progress_cur = 0;
                        // Wait to finish the apply worker-threads
                        for (int i = 0; i < threadCount; i++) {
                            // Wait
                            while (!byteLookupWorker[i].isDone()) {
                                try {
                                    // the sleep function is used to give other threads the opportunity for processing when using while loop
                                    Thread.sleep(50);
                                } catch (InterruptedException ignore) {
                                }

                                if (i == 0) {// Single Worker keeps first Worker
                                    progress_cur = byteLookupWorker[i].getProgress();
                                    // Single wave, 5..95 mapping.
                                    progress = 5 + (int) (progress_cur * 0.9);
                                    setProgress(progress);
                                }

                                if (isCancelled()) { // Single Abbruch
                                    if (byteLookupWorker != null) {
                                        for (int c = 0; c < byteLookupWorker.length; c++) {
                                            if (byteLookupWorker[c] != null) {
                                                if (!byteLookupWorker[c].isDone()) {
                                                    byteLookupWorker[c].cancel(true);
                                                }
                                                byteLookupWorker[c] = null;
                                            }
                                        }
                                        byteLookupWorker = null;
                                    }
                                    return null;
                                }
                            }
                            // Get Status from Worker to finish
                            try {
                                byteLookupWorker[i].get();
                                byteLookupWorker[i] = null;

                            } catch (InterruptedException e) {
                                cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("DDPFilterWorkerOnDataBuffer"));
                                cancel(true);

                            } catch (CancellationException e) {
                                cancel(true);

                            }
                            if (isCancelled()) {
                                if (byteLookupWorker != null) {
                                    for (int c = 0; c < byteLookupWorker.length; c++) {
                                        if (byteLookupWorker[c] != null) {
                                            if (!byteLookupWorker[c].isDone()) {
                                                byteLookupWorker[c].cancel(true);
                                            }
                                            byteLookupWorker[c] = null;
                                        }
                                    }
                                    byteLookupWorker = null;
                                }
                                return null;
                            }
                        }
                    }
                }
            }
        }
        // Finish
        //release heap

        this.arguments = null;
        // Every wave has been joined by this point, so dropping the image, kernel, sample copies
        // and tables lets them be collected even while this worker is still referenced. done()
        // repeats this for the early returns that skip this block.
        this.kernel = null;
        this.bandSamples = null;
        this.dataBuffer = null;
        this.saturationTable = null;
        this.toneLut = null;
        this.sharpenLut = null;
        this.saturationLut = null;

        // A cancel that arrives after the last join still suppresses the final 100.
        if(isCancelled()) {
        	return null;
        }
        // Math.min(100, 100) is 100, the only point at which full progress is reported.
        setProgress(Math.min(100, 100));

        // The value carries nothing; callers learn the outcome from progress and isCancelled.
        return null;
    }

    /**
     * Fills toneLut, sharpenLut and saturationLut for exactly the combination that processImage
     * dispatches, using the same branch tests. It must run after inputScale, outputScale and
     * midSlope are set and before any task exists. Tables a branch does not need stay null.
     * Per-level tables are indexed by input level 0..maxLevel, and the 100001-entry table by a
     * 0..1 value times 100000.
     */
    private void buildLookupTables(){
        // compute lookup curves
        if(bandCount == 1) {
            // Single band outside luminance mode: only the clamped plain stretch.
            if(!luminanceMode){
                // (int) maxLevel + 1 entries, so maxLevel 255 gives indices 0..255, one for each
                // byte level.
                toneLut = new double[(int) maxLevel + 1];
                for (int index = 0; index < toneLut.length; index++) {
                    // Levels at or below blackPoint go to 0 and levels at or above whitePoint go
                    // to maxLevel, so power only ever sees positive bases when blackPoint <
                    // whitePoint.
                    if (index <= blackPoint) {
                        toneLut[index] = 0;
                    } else {
                        if (index >= whitePoint) {
                            toneLut[index] = maxLevel;
                        } else {
                            // Example with points 0 and 255 and gamma 1: inputScale and
                            // outputScale are both 1, so level 64 maps to 64 and the table is the
                            // identity.
                            toneLut[index] = clamp(power((index - blackPoint) / inputScale, 1 / gamma) / outputScale, maxLevel);
                        }
                    }
                }
            }else if(tint != 0){
                // With blur, the stretch in toneLut is left unclamped, and the tint curve is built
                // separately in sharpenLut over raw levels instead of being composed onto toneLut.
                if(this.blurRadius != 0){
                    //////Tone-Mapping////////////////
                    //Calculate full 0-255 Display-Toning
                    toneLut = new double[(int) maxLevel + 1];
                    for (int index = 0; index < toneLut.length; index++) {
                        if (index <= blackPoint) {
                            toneLut[index] = 0;
                        } else {
                            if (index >= whitePoint) {
                                toneLut[index] = maxLevel;
                            } else {
                                // Unclamped, but still within 0..maxLevel whenever blackPoint <
                                // whitePoint, because the normalised ratio stays below 1 between
                                // the points.
                                toneLut[index] = power((index - blackPoint) / inputScale, 1 / gamma) / outputScale;
                            }
                        }
                    }
                    ///////////// tint LUT ///////////////////
                    //calculate tint
                    sharpenLut = new double[(int) maxLevel + 1];
                    double tintAdjusted = tint;
                    // With tint within -255..255 the denominator below stays positive; tint -255
                    // makes tintFactor 0.
                    double tintScale = 259.04762;
                    //depending on the current tintAdjusted value, we compute the gradient
                    //to apply on the curve.
                    //note there is a singularity at tintAdjusted==tintScale not handled here
                    tintFactor = (tintScale * (tintAdjusted + 255.0)) / (255.0 * (tintScale - tintAdjusted));
                    //apply the LUT on the 0-255 incoming data range
                    for (int index = 0; index < sharpenLut.length; index++) {
                        // The fold scales by 255, not maxLevel. With maxLevel 255, levels 0 and
                        // 255 fold to ratioX 0, so value is 1 and they map to themselves, while
                        // mid levels get close to the full tintFactor.
                        double ratioX = ((double) index) / 255.0;//scale 0..1
                        //fold to 0..1..0 around 0.5
                        if (ratioX > 0.5) {
                            ratioX = 2 * (1.0 - ratioX);
                        } else {
                            ratioX = 2 * ratioX;
                        }
                        // For tint -100, tintFactor ≈ 0.4385; level 128 folds to ratioX ≈ 0.996,
                        // giving value ≈ 0.4407 and an output of 0.4407*(128 - 255) + 255 ≈ 199.
                        double value = (tintFactor - 1.0) * ratioX + 1.0;
                        // value scales the distance below 255: values above 1 push levels down and
                        // values below 1 pull them towards 255. For tint 100, level 128 comes out
                        // near -32, and the clamp stores 0.
                        sharpenLut[index] = clamp(value * (index - 255.0) + 255.0, maxLevel);
                    }

                }else {
                    ///Tone-Mapping////////////////
                    //Calculate full 0-255 Display-Toning
                    double toneLutTemp [] = new double[(int) maxLevel + 1];
                    // Without blur, stretch, shoulder curve and tint are composed into one
                    // toneLut, so a byte-range wave needs only that table.
                    for (int index = 0; index < toneLutTemp.length; index++) {
                        if (index <= blackPoint) {
                            toneLutTemp[index] = 0;
                        } else {
                            if (index >= whitePoint) {
                                toneLutTemp[index] = maxLevel;
                            } else {
                                toneLutTemp[index] = power((index - blackPoint) / inputScale, 1 / gamma) / outputScale;
                            }
                        }
                    }
                    ///Recalculate for sharpening//////
                    double toneLutSharpen [] = new double[(int) maxLevel + 1];
                    for(int index=0; index < toneLutSharpen.length; index++) {
                        if(sharpening == 0){ //adjustable tone-curve
                            // Unclamped fixed-shoulder curve over the toned level; its
                            // outputBlack..maxLevel range is what the tint fold receives.
                            toneLutSharpen[index] = midSlope * (toneLutTemp[index] / (toneLutTemp[index] + shoulder)) + outputBlack;
                        }else{  //adaptive shoulder
                            // The shoulder grows with the toned level, from shoulder at 0 to (1 +
                            // sharpening)*shoulder at maxLevel. Example: sharpening 1, shoulder
                            // 100 and toned level 127.5 with maxLevel 255 give a shoulder of 150.
                            double adaptiveSlope = (1+sharpening*toneLutTemp[index]/maxLevel)*shoulder;
                            // The slope is recomputed for each level, so a toned maxLevel still
                            // lands exactly on maxLevel and 0 on outputBlack, just as with the
                            // fixed shoulder.
                            double midSlopeAdaptive = ((maxLevel-outputBlack)*(maxLevel+adaptiveSlope))/maxLevel;
                            toneLutSharpen[index] = midSlopeAdaptive * (toneLutTemp[index]/(toneLutTemp[index]+adaptiveSlope)) + outputBlack;
                        }
                    }
                    toneLutTemp = null;
                    /////////////// tint LUT ///////////////////
                    //calculate tint
                    toneLut = new double[(int) maxLevel + 1];
                    // tint is copied to a local; the field itself is never changed here.
                    double tintAdjusted = tint;
                    double tintScale = 259.04762;
                    //depending on the current tintAdjusted value, we compute the gradient
                    //to apply on the curve.
                    //note there is a singularity at tintAdjusted==tintScale not handled here
                    tintFactor = (tintScale * (tintAdjusted + 255.0)) / (255.0 * (tintScale - tintAdjusted));
                    //apply the LUT on the 0-255 incoming data range
                    for(int index=0; index < toneLut.length; index++) {
                        // Unlike the blur branch, the fold here uses the shoulder-curve output, so
                        // the tint bends displayed levels rather than raw input levels.
                        double ratioX = toneLutSharpen[index] / 255.0;//scale 0..1
                        //fold to 0..1..0 around 0.5
                        if(ratioX > 0.5){
                            ratioX = 2*(1.0-ratioX);
                        }else{
                            ratioX = 2*ratioX;
                        }
                        double value = (tintFactor - 1.0) * ratioX + 1.0;
                        // The only clamp on this path comes after composition, so the intermediate
                        // stretch and shoulder values may leave 0..maxLevel without being cut.
                        toneLut[index] = clamp(value * (toneLutSharpen[index] - 255.0) + 255.0, maxLevel);
                    }
                    //release heap
                    toneLutSharpen = null;

                }
            }else if(this.blurRadius != 0){
                //Calculate full 0-255 Display-Toning
                toneLut = new double[(int) maxLevel + 1];
                // Luminance mode without tint but with blur: only the clamped stretch; no shoulder
                // table is built on this path.
                for (int index = 0; index < toneLut.length ; index++) {
                    if(index <= blackPoint){
                        toneLut[index]=0;
                    }else if(index >= whitePoint){
                        toneLut[index]=maxLevel;
                    }else{
                        toneLut[index]=clamp(power((index - blackPoint) / inputScale, 1 / this.gamma) / this.outputScale, maxLevel);
                    }
                }

            }else{
                //Calculate full 0-255 Display-Toning
                double toneLutTemp [] = new double[(int) maxLevel + 1];
                // Luminance mode without tint or blur: the stretch goes into a temporary table,
                // then the shoulder curve over it is clamped into toneLut.
                for (int index = 0; index < toneLutTemp.length ; index++) {
                    if(index <= blackPoint){
                        toneLutTemp[index]=0;
                    }else if(index >= whitePoint){
                        toneLutTemp[index]=maxLevel;
                    }else{
                        toneLutTemp[index]=power((index - blackPoint) / inputScale, 1 / this.gamma) / this.outputScale;
                    }
                }
                ///Recalculate for sharpening//////
                toneLut = new double[(int) maxLevel + 1];
                // Tested once outside the loop, unlike the tint branch, which tests sharpening for
                // every entry; the resulting values are the same form.
                if(sharpening == 0){ //adjustable tone-curve
                    for(int index=0; index < toneLut.length; index++) {
                        // A toned level of 0 maps to outputBlack and a toned maxLevel maps to
                        // maxLevel, so clamping keeps the table inside 0..maxLevel for any
                        // parameter choice.
                        toneLut[index] = clamp(midSlope * (toneLutTemp[index] / (toneLutTemp[index] + shoulder)) + outputBlack, maxLevel);
                    }
                } else {  //adaptive shoulder
                    for(int index=0; index < toneLut.length; index++) {
                        //with adaptiveShoulder Adaptively computed from the pixel value and sharpening
                        double adaptiveShoulder = (1 + sharpening * toneLutTemp[index] / maxLevel) * shoulder;
                        //- compute the new value of the transformation
                        double adaptiveSlope = ((maxLevel - outputBlack) * (maxLevel + adaptiveShoulder)) / maxLevel;
                        // The per-level shoulder from the toned level, as in the tint branch, here
                        // clamped straight into toneLut.
                        toneLut[index] = clamp(adaptiveSlope * (toneLutTemp[index] / (toneLutTemp[index] + adaptiveShoulder)) + outputBlack, maxLevel);
                    }
                }
                //release heap
                toneLutTemp = null;
            }
        } else if(!luminanceMode){
            // Multi-band outside luminance mode: the same clamped stretch as the single-band
            // non-luminance case.
            toneLut = new double[(int) maxLevel + 1];
            for (int index = 0; index < toneLut.length; index++) {
                if (index <= blackPoint) {
                    toneLut[index] = 0;
                } else {
                    if (index >= whitePoint) {
                        toneLut[index] = maxLevel;
                    } else {
                        toneLut[index] = clamp(power((index - blackPoint) / inputScale, 1 / gamma) / outputScale, maxLevel);
                    }
                }
            }

        } else if(this.useSaturation){
            // The multi-band saturation branches fill a different set of tables than the
            // non-saturation ones when blur is off.
            if(tint != 0) {
                // Saturation with tint and blur: the unclamped stretch in toneLut plus the
                // raw-level tint curve in sharpenLut, identical to the non-saturation tint and
                // blur tables; saturationLut is not built.
                if (this.blurRadius != 0) {
                    //Calculate full 0-255 Display-Toning
                    toneLut = new double[(int) maxLevel + 1];
                    for (int index = 0; index < toneLut.length; index++) {
                        if (index <= blackPoint) {
                            toneLut[index] = 0;
                        } else {
                            if (index >= whitePoint) {
                                toneLut[index] = maxLevel;
                            } else {
                                toneLut[index] = power((index - blackPoint) / inputScale, 1 / this.gamma) / this.outputScale;
                            }
                        }
                    }

                    ///////////// tint LUT ///////////////////
                    //calculate tint
                    sharpenLut = new double[(int) maxLevel + 1];
                    double tintAdjusted = tint;
                    double tintScale = 259.04762;
                    //depending on the current tintAdjusted value, we compute the gradient
                    //to apply on the curve.
                    //note there is a singularity at tintAdjusted==tintScale not handled here
                    tintFactor = (tintScale * (tintAdjusted + 255.0)) / (255.0 * (tintScale - tintAdjusted));
                    //apply the LUT on the 0-255 incoming data range
                    for (int index = 0; index < sharpenLut.length; index++) {
                        // Same raw-level fold as the single-band blur tint curve, so endpoints 0
                        // and 255 are unchanged for maxLevel 255.
                        double ratioX = ((double) index) / 255.0;//scale 0..1
                        //fold to 0..1..0 around 0.5
                        if (ratioX > 0.5) {
                            ratioX = 2 * (1.0 - ratioX);
                        } else {
                            ratioX = 2 * ratioX;
                        }
                        double value = (tintFactor - 1.0) * ratioX + 1.0;
                        sharpenLut[index] = clamp(value * (index - 255.0) + 255.0, maxLevel);
                    }

                } else {
                    //Calculate full 0-255 Display-Toning
                    toneLut = new double[(int) maxLevel + 1];
                    // Without blur: the unclamped stretch in toneLut, a shoulder-ratio table in
                    // sharpenLut, and a tinted linear table in saturationLut.
                    for (int index = 0; index < toneLut.length; index++) {
                        if (index <= blackPoint) {
                            toneLut[index] = 0;
                        } else {
                            if (index >= whitePoint) {
                                toneLut[index] = maxLevel;
                            } else {
                                toneLut[index] = power((index - blackPoint) / inputScale, 1 / this.gamma) / this.outputScale;
                            }
                        }
                    }
                    //Saturation curve on a 0..1 range with 100000 steps
                    double toneLutTemp[] = new double[100001];
                    if(sharpening == 0){ //adjustable tone-curve
                        // A shoulder ratio by input level rather than a finished output level; it
                        // is used together with the linear table built next.
                        sharpenLut = new double[(int) maxLevel + 1];
                        for (int index = 0; index < sharpenLut.length; index++) {
                            // Example: shoulder 100 gives 0 at level 0, 0.5 at level 100 and
                            // 255/355 ≈ 0.718 at level 255.
                            sharpenLut[index] = ((double) index / (index + shoulder));
                        }
                        for (int index = 0; index < toneLutTemp.length; index++) {
                            // Maps x = index/100000 linearly to midSlope*x + outputBlack.
                            // Evaluated at x = t/(t + shoulder) from the ratio table, this equals
                            // the shoulder curve midSlope*t/(t + shoulder) + outputBlack.
                            toneLutTemp[index] = midSlope * index / 100000.0 + outputBlack;
                        }
                    }else{  //adaptive shoulder from the input level
                        double adaptiveSharpeningSaturation[] = new double[(int)maxLevel+1];
                        sharpenLut = new double[(int)maxLevel+1];
                        for (int index = 0; index < sharpenLut.length; index++) {
                            // Here the shoulder is scaled by the raw input level, whereas the
                            // non-saturation branches scale it by the toned level.
                            double adaptiveShoulder = (1+sharpening*index/maxLevel)*shoulder;
                            //- compute the new value of the transformation
                            adaptiveSharpeningSaturation[index] = ((maxLevel-outputBlack)*(maxLevel+adaptiveShoulder))/maxLevel;
                            // Example: sharpening 1, shoulder 100 and maxLevel 255 give 255/(255 +
                            // 200) ≈ 0.560 at level 255, against 0.718 with the fixed shoulder.
                            sharpenLut[index] = ((double) index / (index + adaptiveShoulder));
                        }
                        for (int index = 0; index < toneLutTemp.length; index++) {
                            toneLutTemp[index] = adaptiveSharpeningSaturation[(int) Math.round((double) index / 100000)] * index / 100000.0 + outputBlack;
                        }
                        //release heap
                        adaptiveSharpeningSaturation = null;
                    }
                    // Indexed like the temporary linear table, so entry i is the tinted form of
                    // that table's entry i.
                    saturationLut = new double[100001];
                    ///////////// tint LUT ///////////////////
                    //calculate tint
                    double tintAdjusted = tint;
                    double tintScale = 259.04762;
                    //depending on the current tintAdjusted value, we compute the gradient
                    //to apply on the curve.
                    //note there is a singularity at tintAdjusted==tintScale not handled here
                    tintFactor = (tintScale * (tintAdjusted + 255.0)) / (255.0 * (tintScale - tintAdjusted));
                    //apply the LUT on the 0-255 incoming data range
                    for (int index = 0; index < saturationLut.length; index++) {
                        // The same fold and tint as the per-level tint tables, applied to the
                        // linear values before clamping to 0..maxLevel.
                        double ratioX = toneLutTemp[index] / 255.0;//scale 0..1
                        //fold to 0..1..0 around 0.5
                        if (ratioX > 0.5) {
                            ratioX = 2 * (1.0 - ratioX);
                        } else {
                            ratioX = 2 * ratioX;
                        }
                        double value = (tintFactor - 1.0) * ratioX + 1.0;
                        saturationLut[index] = clamp(value * (toneLutTemp[index] - 255.0) + 255.0, maxLevel);
                    }
                    //release heap
                    toneLutTemp = null;
                }
            }else{  //no tint
                // Saturation without tint, with blur: only the clamped stretch; sharpenLut and
                // saturationLut stay null.
                if (this.blurRadius != 0) {
                    //Calculate full 0-255 Display-Toning
                    toneLut = new double[(int) maxLevel + 1];
                    for (int index = 0; index < toneLut.length; index++) {
                        if (index <= blackPoint) {
                            toneLut[index] = 0;
                        } else {
                            if (index >= whitePoint) {
                                toneLut[index] = maxLevel;
                            } else {
                                toneLut[index] = clamp(power((index - blackPoint)/inputScale, 1 / gamma ) / outputScale, maxLevel);
                            }
                        }
                    }
                }else{
                    //Calculate full 0-255 Display-Toning
                    toneLut = new double[(int) maxLevel + 1];
                    // Without blur: the unclamped stretch, the shoulder-ratio table, and an
                    // untinted, clamped linear saturationLut.
                    for (int index = 0; index < toneLut.length; index++) {
                        if (index <= blackPoint) {
                            toneLut[index] = 0;
                        } else {
                            if (index >= whitePoint) {
                                toneLut[index] = maxLevel;
                            } else {
                                toneLut[index] = power((index - blackPoint) / inputScale, 1 / this.gamma) / this.outputScale;
                            }
                        }
                    }
                    //Saturation curve on a 0..1 range with 100000 steps
                    if(sharpening == 0) { //adjustable tone-curve
                        sharpenLut = new double[(int) maxLevel + 1];
                        for (int index = 0; index < sharpenLut.length; index++) {
                            sharpenLut[index] = ((double) index / (index + shoulder));
                        }
                        saturationLut = new double[100001];
                        for (int index = 0; index < saturationLut.length; index++) {
                            // Example: midSlope 327.2 and outputBlack 20 put x = 0.5 at about
                            // 183.6 and x = 1 at about 347.2, which the clamp cuts to 255 with
                            // maxLevel 255.
                            saturationLut[index] = clamp(midSlope * index / 100000.0 + outputBlack, maxLevel);
                        }
                    }else{  //adaptive shoulder from the input level
                        double adaptiveSharpeningSaturation[] = new double[(int)maxLevel+1];
                        sharpenLut = new double[(int)maxLevel+1];
                        for (int index = 0; index < sharpenLut.length; index++) {
                            // The same raw-level adaptive shoulder as in the tinted saturation
                            // branch.
                            double adaptiveShoulder = (1+sharpening*index/maxLevel)*shoulder;
                            //- compute the new value of the transformation
                            adaptiveSharpeningSaturation[index] = ((maxLevel-outputBlack)*(maxLevel+adaptiveShoulder))/maxLevel;
                            sharpenLut[index] = ((double) index / (index + adaptiveShoulder));
                        }
                        // Untinted here, so each entry is just clamped; no tintFactor is computed
                        // on this path.
                        saturationLut = new double[100001];
                        for (int index = 0; index < saturationLut.length; index++) {
                            saturationLut[index] = clamp(adaptiveSharpeningSaturation[(int) Math.round((double) index / 100000)] * index / 100000.0 + outputBlack, maxLevel);
                        }
                        //release heap
                        adaptiveSharpeningSaturation = null;
                    }
                }
            }
        } else if(tint != 0){
            // Multi-band, no saturation, tint and blur: the same tables as the single-band
            // luminance tint and blur branch.
            if (this.blurRadius != 0) {
                ///Tone-Mapping////////////////
                //Calculate full 0-255 Display-Toning
                toneLut = new double[(int) maxLevel + 1];
                for (int index = 0; index < toneLut.length; index++) {
                    if (index <= blackPoint) {
                        toneLut[index] = 0;
                    } else {
                        if (index >= whitePoint) {
                            toneLut[index] = maxLevel;
                        } else {
                            toneLut[index] = power((index - blackPoint) / inputScale, 1 / gamma) / outputScale;
                        }
                    }
                }
                ///////////// tint LUT ///////////////////
                //calculate tint
                sharpenLut = new double[(int) (maxLevel + 1)];
                // (int)(maxLevel + 1) equals (int) maxLevel + 1 for whole-number maxLevel, so this
                // table matches the others in size.
                double tintAdjusted = tint;
                double tintScale = 259.04762;
                //depending on the current tintAdjusted value, we compute the gradient
                //to apply on the curve.
                //note there is a singularity at tintAdjusted==tintScale not handled here
                tintFactor = (tintScale * (tintAdjusted + 255.0)) / (255.0 * (tintScale - tintAdjusted));
                //apply the LUT on the 0-255 incoming data range
                for (int index = 0; index < sharpenLut.length; index++) {
                    // Raw-level fold; tintFactor is recomputed from the same tint, so it matches
                    // the value used elsewhere.
                    double ratioX = ((double) index) / 255.0;//scale 0..1
                    //fold to 0..1..0 around 0.5
                    if (ratioX > 0.5) {
                        ratioX = 2 * (1.0 - ratioX);
                    } else {
                        ratioX = 2 * ratioX;
                    }
                    double value = (tintFactor - 1.0) * ratioX + 1.0;
                    sharpenLut[index] = clamp(value * (index - 255.0) + 255.0, maxLevel);
                }
            } else {
                ///Tone-Mapping////////////////
                //Calculate full 0-255 Display-Toning
                double toneLutTemp [] = new double[(int) maxLevel + 1];
                // Without blur: stretch, shoulder curve and tint composed into toneLut exactly as
                // in the single-band branch.
                for (int index = 0; index < toneLutTemp.length; index++) {
                    if (index <= blackPoint) {
                        toneLutTemp[index] = 0;
                    } else {
                        if (index >= whitePoint) {
                            toneLutTemp[index] = maxLevel;
                        } else {
                            toneLutTemp[index] = power((index - blackPoint) / inputScale, 1 / gamma) / outputScale;
                        }
                    }
                }
                ///Recalculate for sharpening//////
                double toneLutSharpen [] = new double[(int) maxLevel + 1];
                for(int index=0; index < toneLutSharpen.length; index++) {
                    if(sharpening == 0){ //adjustable tone-curve
                        toneLutSharpen[index] = midSlope * (toneLutTemp[index] / (toneLutTemp[index] + shoulder)) + outputBlack;
                    }else{  //adaptive shoulder
                        // The shoulder is scaled by the toned level, so a brighter output level
                        // gets a wider shoulder.
                        double adaptiveSlope = (1+sharpening*toneLutTemp[index]/maxLevel)*shoulder;
                        double midSlopeAdaptive = ((maxLevel-outputBlack)*(maxLevel+adaptiveSlope))/maxLevel;
                        toneLutSharpen[index] = midSlopeAdaptive * (toneLutTemp[index]/(toneLutTemp[index]+adaptiveSlope)) + outputBlack;
                    }
                }
                toneLutTemp = null;
                /////////////// tint LUT ///////////////////
                //calculate tint
                toneLut = new double[(int) maxLevel + 1];
                double tintAdjusted = tint;
                double tintScale = 259.04762;
                //depending on the current tintAdjusted value, we compute the gradient
                //to apply on the curve.
                //note there is a singularity at tintAdjusted==tintScale not handled here
                tintFactor = (tintScale * (tintAdjusted + 255.0)) / (255.0 * (tintScale - tintAdjusted));
                //apply the LUT on the 0-255 incoming data range
                for(int index=0; index < toneLut.length; index++) {
                    // The fold input is the shoulder output, so tint acts on displayed levels, as
                    // in the single-band composed branch.
                    double ratioX = toneLutSharpen[index] / 255.0;//scale 0..1
                    //fold to 0..1..0 around 0.5
                    if(ratioX > 0.5){
                        ratioX = 2*(1.0-ratioX);
                    }else{
                        ratioX = 2*ratioX;
                    }
                    double value = (tintFactor - 1.0) * ratioX + 1.0;
                    toneLut[index] = clamp(value * (toneLutSharpen[index] - 255.0) + 255.0, maxLevel);
                }
                //release heap
                toneLutSharpen = null;
            }
        }else if (this.blurRadius != 0){
            //Calculate full 0-255 Display-Toning
            toneLut = new double[(int) (maxLevel + 1)];
            // No saturation, no tint, with blur: the clamped stretch only.
            for (int index = 0; index < toneLut.length; index++) {
                if (index <= blackPoint) {
                    toneLut[index] = 0;
                } else {
                    if (index >= whitePoint) {
                        toneLut[index] = maxLevel;
                    } else {
                        toneLut[index] = clamp(power((index - blackPoint)/inputScale, 1 / gamma ) / outputScale, maxLevel);
                    }
                }
            }
        }else{
            //Calculate full 0-255 Display-Toning
            double toneLutTemp [] = new double[(int)(maxLevel+1)];
            // No saturation, no tint, no blur: a clamped shoulder curve over the stretch, fixed or
            // adaptive according to sharpening.
            for (int index = 0; index < toneLutTemp.length ; index++) {
                if(index <= blackPoint){
                    toneLutTemp[index]=0;
                }else if(index >= whitePoint){
                    toneLutTemp[index]=maxLevel;
                }else{
                    toneLutTemp[index]=power((index - blackPoint) / inputScale, 1 / this.gamma) / this.outputScale;
                }
            }
            ///Recalculate for sharpening//////
            toneLut = new double[(int)maxLevel+1];
            if(sharpening == 0) { //adjustable tone-curve
                for(int index=0; index < toneLut.length; index++) {
                    // Same endpoints as elsewhere: a toned 0 gives outputBlack and a toned
                    // maxLevel gives maxLevel.
                    toneLut[index] = clamp(midSlope * (toneLutTemp[index] / (toneLutTemp[index] + shoulder)) + outputBlack, maxLevel);
                }
            }else{      //adaptive shoulder
                for(int index=0; index < toneLut.length; index++) {
                    // Example: sharpening 0.5 with a toned level of 255 and maxLevel 255 gives a
                    // shoulder of 1.5 times the base.
                    double adaptiveShoulder = (1.0+sharpening*toneLutTemp[index]/maxLevel)*shoulder;
                    double adaptiveSlope = ((maxLevel-outputBlack)*(maxLevel+adaptiveShoulder))/maxLevel;
                    toneLut[index] = clamp(adaptiveSlope * (toneLutTemp[index] / (toneLutTemp[index] + adaptiveShoulder)) + outputBlack, maxLevel);
                }
            }
            //release heap
            toneLutTemp = null;
        }
    }

    /**
     * Fills saturationTable for levels x = index/100000. Entries are 0 up to the threshold, then
     * the root s = sqrt((x - threshold)/(1 - threshold)); from x = 0.75 on, s is multiplied by
     * 4*(1 - s), which equals 1 at s = 0.5 and falls to 0 as s approaches 1.
     */
    private void buildSaturationTable(double threshold){

        saturationTable = new double [100001];
        // The factor 4 makes the damping term s*(1 - s)*4 peak at exactly 1, so damping never
        // raises a value above its root.
        double slopeExp = 4;
        // Inclusive bound, so the loop writes all 100001 entries, index 100000 standing for level
        // 1.0.
        for (int index = 0; index <= 100000; index ++) {
            //clip the bottom to a uniform zero
            if (index <= 100000*threshold) {
                // Uses index <= 100000*threshold, so threshold 0.2 zeroes entries 0..20000
                // inclusive.
                saturationTable[index] = 0;
            } else {
                //otherwise rise with the square root of the rescaled level
                if(index >= 75000){//from 0.75 brightness on
                    //rescale from a zero value based on the threshold, take the sqrt,
                    //then scale with the distance to 1
                    saturationTable[index] = (((double)index/100000.0)-threshold);//start at zero
                    // Example: threshold 0.2 and x = 0.9 give 0.7/0.8 = 0.875, a root of 0.9354,
                    // and damping by 4*0.0646, for a result of about 0.242. At x = 1 the root is 1
                    // and the result is 0.
                    saturationTable[index] = saturationTable[index] / (1.0-threshold);//rescale from threshold to 1 range
                    saturationTable[index] = Math.sqrt(saturationTable[index]);//square root
                    double dist = 1.0 - saturationTable[index];//distance to 1
                    saturationTable[index] = saturationTable[index] * (dist * slopeExp) ; //damp towards zero at full brightness
                }else{//below 0.75 brightness: plain square root
                    // Example: threshold 0.2 and x = 0.5 give 0.3/0.8 = 0.375 and a root of about
                    // 0.612.
                    saturationTable[index] = (((double)index/100000.0)-threshold);
                    saturationTable[index] = saturationTable[index] / (1.0-threshold);
                    saturationTable[index] = Math.sqrt(saturationTable[index]);
                }
            }
            // For a threshold below 1 both formulas stay within 0..1, so this cap only bounds
            // rounding.
            if(saturationTable[index] > 1){//cap at 1
            	saturationTable[index] = 1;
            }

        }
    }

    //looks up the saturation factor for a level in [0,1]
    final double lookupSaturation(double saturationConstant) {

        // Valid only between buildSaturationTable and the release at the end of processing;
        // outside that window saturationTable is null. Math.round(100000.0) is 100000, the last
        // entry, which holds 0, since the root there is exactly 1.
        if (saturationConstant >= 1.0) {
            return saturationTable[(int) Math.round(100000.0)];
        } else if (saturationConstant <= 0.0) {//unsaturated level
            // Non-positive levels return 0 without reading the table, so a negative input never
            // indexes below 0. Other inputs round to the nearest entry; for example, 0.123456
            // reads entry 12346.
            return 0;
        }
        //map the level onto the saturation curve
        return saturationTable[(int) Math.round(saturationConstant * 100000)];
    }

    /**
     * Runs on the event dispatch thread after doInBackground ends or the worker is cancelled.
     * Calling get() consumes the outcome, and any exception or cancellation it raises is dropped
     * without a report.
     */
    @Override
    public void done() {
        try{
            get();
        } catch (InterruptedException | ExecutionException | CancellationException e) {
        }    
        
        //release heap
        this.arguments = null;
        // Repeats the release from the end of processImage, because the cancellation returns skip
        // that block; nulling twice has no effect.
        this.kernel = null;
        this.bandSamples = null;
        this.dataBuffer = null;
        this.saturationTable = null;
	    this.toneLut = null;
	    this.sharpenLut = null;
	    this.saturationLut = null;
    }

    /** Clamp helper: applies an upper bound and ensures non-negative values. */
    static double clamp(double g, double max){
        // The upper bound is applied first and then the lower, so with max below 0 the result is
        // 0. NaN fails both comparisons and is returned unchanged.
        if(g > max){
            g=max;
        }
        if(g < 0){
            g=0;
        }
        return g;
    }
    /**
     * SwingWorker runs this off the event dispatch thread when the worker is executed or submitted
     * to an executor.
     */
    @Override
    protected Object doInBackground() {
    // All work is delegated to processImage, whose null becomes the value that get() returns in
    // done().
    return processImage();
    }

}
