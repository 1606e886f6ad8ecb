/*
 * Stretches the 16-bit samples of one image between a black and a white point with a gamma curve.
 * Depending on the settings, it then adds a soft contrast curve, a curve that steepens mid-scale
 * values, or a Gaussian-kernel stage. The settings become per-value tables, indexed by sample
 * value or by a fraction times 100000, held in package-private fields. Those fields, the raster's
 * backing short array and, when a sigma is set, a band/row/column copy of the samples reach the
 * task objects, each built with a reference to this worker. filterImage reads sizes, derives scale
 * factors, prepares tables and ranges, then runs one or two batches of tasks, finishing each batch
 * before the next starts. The data and table fields are cleared at the end of filterImage and
 * again in done.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Background worker that tone-stretches the image in sources[1]. It builds its lookup tables on
 * its own thread, then splits the pixels into TalbeVik.threadCount ranges and runs one
 * task per range on TalbeVik.executor. It polls those tasks and maps their progress
 * onto its own 0 to 100 range. The task class depends on the band count, preserveColor,
 * applySaturation, whether saturation is non-zero and whether sharpenSigma is non-zero.
 * buildLookupTables follows the same decision tree, so a change to one tree has to be made in the
 * other as well.
 */
public class ImageFilter extends SwingWorker {

    /**
     * Only element 1 is read, cast to BufferedImage at each use; the reference is dropped at the
     * end of filterImage and in done so the image is not held by a finished worker.
     */
    Object[] sources;
    /**
     * Every table built in buildLookupTables maps a sample value at or below blackPoint to 0 and
     * at or above whitePoint to maxValue; only the values strictly between go through the gamma
     * formula.
     */
    private double blackPoint;
    private double whitePoint;
    /**
     * Upper bound for clamp and one less than the length of each per-value table, which has (int)
     * maxValue + 1 entries, so 65535 gives 65536 entries, one per possible 16-bit sample.
     */
    double maxValue;
    /**
     * The stretch raises the normalised input to the power 1/gamma, so gamma above 1 lifts
     * mid-scale values and gamma 1 leaves the stretch linear.
     */
    private double gamma;
    /**
     * Added to the input in the denominator of the contrast curve t/(t + softness), and to
     * maxValue in contrastScale, so that t = maxValue still maps to maxValue.
     */
    double softness;
    /**
     * The value the contrast curves give for a zero input; they map 0..maxValue onto
     * floor..maxValue.
     */
    double floor;
    /**
     * Zero selects the contrast curve with fixed softness; any other value replaces softness with
     * a radius (1 + sharpening * t / maxValue) * softness that grows with the input t.
     */
    double sharpening;
    /**
     * Filled from the constructor's spread argument; any non-zero value makes filterImage copy the
     * samples and build a Gaussian kernel, and selects the two-batch branches and their tables.
     */
    private double sharpenSigma;
    /**
     * Consulted only when preserveColor is true: it triggers buildSaturationTable, and for images
     * with more than one band it selects one of two sub-trees; the single-band tree never reads
     * it.
     */
    private boolean applySaturation;
    double gain;
    /**
     * Fraction of full scale at or below which buildSaturationTable writes zero.
     */
    private double shadowThreshold;
    /**
     * Filled from the constructor's amount argument; in this class only whether it is zero
     * matters, through hasSharpen.
     */
    double sharpenAmount;
    /**
     * Filled from the constructor's scale argument, not from the field called scale; zero skips
     * every saturation-curve table and changes which task classes run.
     */
    private double saturation;
    /**
     * Slope of the saturation curve at mid-scale, recomputed in each branch of buildLookupTables
     * that needs it; it is exactly 1 when saturation is 0, which turns the curve into the
     * identity.
     */
    private double saturationCurve;
    int imageHeight;
    int imageWidth;
    /**
     * A count of 1 selects the single-band decision tree in filterImage and buildLookupTables; any
     * other count selects the colour tree.
     */
    int numBands;
    /**
     * (whitePoint - blackPoint) / maxValue, set in filterImage and unrelated to the constructor
     * argument of the same name; dividing i - blackPoint by it rescales the stretch range onto
     * 0..maxValue.
     */
    private double scale;
    /**
     * maxValue^(1/gamma) / maxValue; dividing by it makes the gamma curve end exactly at maxValue,
     * for example about 256/65535 for maxValue 65535 and gamma 2.
     */
    private double gammaNorm;
    /**
     * Set only when preserveColor is true, to (maxValue - floor)(maxValue + softness) / maxValue,
     * which makes contrastScale * t / (t + softness) + floor equal floor at t = 0 and maxValue at
     * t = maxValue.
     */
    double contrastScale;
    /**
     * Gaussian weights from GaussianKernels.gaussianKernel(sharpenSigma), with kernelSize its
     * first dimension and kernelRadius (kernelSize - 1) / 2, so a 7-row kernel gives radius 3; all
     * three stay unset while sharpenSigma is 0.
     */
    double[][] kernel;
    int kernelSize;
    int kernelRadius;
    /**
     * True exactly when sharpenAmount is non-zero; fixed once in the constructor.
     */
    boolean hasSharpen;
    /**
     * False sends every image, single- or multi-band, through one batch of buffer-range tasks with
     * the plain stretch table; true enables the contrast, saturation and kernel variants.
     */
    private boolean preserveColor;
    /**
     * 100001 entries indexed by round(fraction * 100000) for a fraction in 0..1; read through
     * lookupSaturation and built only when both preserveColor and applySaturation hold.
     */
    private double[] saturationTable;
    /**
     * Copy of the raster as [band][row][col], made only when sharpenSigma is non-zero; each int
     * from getSample is cast to short, so values above 32767 keep their 16-bit pattern but read
     * back as negative numbers.
     */
    short[][][] samples;
    /**
     * The backing array returned by getData of the raster's DataBufferUShort or DataBufferShort;
     * Java returns the buffer's own array rather than a copy, so writes through it change the
     * source image.
     */
    short[] pixelData;
    /**
     * Per-sample-value table of maxValue + 1 entries that every branch of buildLookupTables
     * allocates; depending on the branch it holds the plain stretch, stretch followed by contrast,
     * or stretch, contrast and saturation composed.
     */
    double[] lookupTable;
    /**
     * Second per-value table: in the branches with saturation and a kernel it holds the saturation
     * curve over raw values, and in the multi-band applySaturation branches without a kernel it
     * holds the fraction i / (i + softness or radius); other branches leave it null.
     */
    double[] sharpenLookup;
    /**
     * 100001 entries indexed by a fraction times 100000, built only in the multi-band branches
     * with preserveColor and applySaturation but no kernel; it maps a fraction to contrast output,
     * with the saturation curve applied on top when saturation is non-zero.
     */
    double[] curveLookup;

    /**
     * Only stores settings: image dimensions, band count, scale, gammaNorm and contrastScale are
     * read or derived at the start of filterImage, so none of them is valid before the worker
     * runs.
     */
    public ImageFilter(Object[] sources, boolean preserveColor, double blackPoint, double whitePoint, double maxValue, double gamma, double softness, double floor, double sharpening, double spread, boolean applySaturation, double gain, double shadowThreshold, double amount, double scale)
    {

        this.preserveColor = preserveColor;
        this.sources = sources;
        this.blackPoint = blackPoint;
        this.whitePoint = whitePoint;
        this.maxValue = maxValue;
        this.gamma = gamma;
        this.softness = softness;
        this.floor = floor;
        this.sharpening = sharpening;
        // spread becomes sharpenSigma, the value that decides the kernel branches and the Gaussian
        // width.
        this.sharpenSigma = spread;
        this.applySaturation = applySaturation;
        this.gain = gain;
        this.shadowThreshold = shadowThreshold;
        this.sharpenAmount = amount;
        // hasSharpen is derived here once, so later changes to sharpenAmount would not update it.
        if (sharpenAmount != 0.0) {
            hasSharpen = true;
        } else {
            hasSharpen = false;
        }
        // The scale argument becomes saturation; the field this.scale stays 0 until filterImage
        // computes it from the black and white points.
        this.saturation = scale;
    }

    /**
     * Computes a^b as exp(b * ln a): for a = 0 the logarithm is negative infinity and the result
     * is 0 when b > 0, and a negative a yields NaN, so the table loops call it only with i -
     * blackPoint for i above blackPoint, which is positive.
     */
    private static double power(double a, double b) {
        return Math.exp(Math.log(a) * b);
    }

    /**
     * Runs the whole job on the SwingWorker background thread and returns null on every path,
     * early or normal; only progress, cancellation state and the shared fields change.
     */
    protected Void filterImage() {

        // Checked before anything is read, so a worker cancelled before it starts touches neither
        // the image nor the tables.
        if (isCancelled() == true) {
            return null;
        }

        // Progress 1 shows the job has started while the sample copy and table building below run
        // with no further updates; Math.min keeps the value inside the 0..100 range that
        // SwingWorker.setProgress accepts.
        int progress = 1;
        setProgress(Math.min(progress, 100));
        // Height, width and band count are read once here; the range split, the sample copy and
        // the tables all assume the image keeps this size until the tasks finish.
        this.imageHeight = ((BufferedImage) sources[1]).getHeight();
        this.imageWidth = ((BufferedImage) sources[1]).getWidth();
        this.numBands = ((BufferedImage) sources[1]).getRaster().getNumBands();
        // For example blackPoint 1000, whitePoint 33000 and maxValue 65535 give scale 32000/65535,
        // about 0.488, so i = 17000 becomes 16000/0.488, about 32768, half of full scale.
        this.scale = (this.whitePoint - this.blackPoint) / this.maxValue;
        // Together with scale this makes each stretched value maxValue * ((i -
        // blackPoint)/(whitePoint - blackPoint))^(1/gamma); with blackPoint 0, whitePoint 65535
        // and gamma 2, i = 16384 gives sqrt(16384)/gammaNorm = 128 * 65535/256, about 32768.
        this.gammaNorm = power(this.maxValue, 1. / this.gamma) / this.maxValue;

        // contrastScale and the saturation table are prepared only when colour is preserved,
        // because every branch that uses them lies under preserveColor in both decision trees.
        if (preserveColor) {
            this.contrastScale = ((this.maxValue - this.floor) * (this.maxValue + this.softness)) / this.maxValue;
            if (applySaturation) {
                // Built before buildLookupTables and before any task is submitted, so the table
                // already exists when the first task starts.
                buildSaturationTable(this.shadowThreshold);
            }
        }

        // The copy makes one getSample call per band, row and column, 36 million calls for a 4000
        // by 3000 three-band image, all before any task is submitted and with progress still at 1.
        if (sharpenSigma != 0.0) {
            this.samples = new short[this.numBands][this.imageHeight][this.imageWidth];
            for (int band = 0; band < this.numBands; band++) {
                for (int row = 0; row < this.imageHeight; row++) {
                    for (int col = 0; col < this.imageWidth; col++) {
                        samples[band][row][col] = (short) ((BufferedImage) sources[1]).getRaster().getSample(col, row, band);
                    }
                }
            }
            // The kernel depends only on sharpenSigma, so it is built once here and shared by
            // every range rather than per task.
            this.kernel = GaussianKernels.gaussianKernel(sharpenSigma);
            this.kernelSize = kernel.length;
            this.kernelRadius = (this.kernelSize - 1) / 2;
        }

        buildLookupTables();

        // ph ranges are made whatever the image size, one task per range in every batch below.
        int ph = TalbeVik.threadCount;
        // Row ranges: adding 1 to the integer quotient makes ph spans reach at least imageHeight;
        // for 1000 rows and 8 threads xspan is 126, giving [0,126), [126,252) up to [882,1008),
        // which the clamp below cuts to [882,1000).
        int xspan = this.imageHeight / ph + 1;
        int xindex[][] = new int[ph][2];
        // Checked again after the sample copy and table building, the two slow steps so far.
        if (isCancelled() == true) {
            return null;
        }
        for (int i = 0; i < ph; i++) {
            xindex[i][0] = i * xspan;
            xindex[i][1] = (i * xspan) + xspan;
            // Both ends are clamped to imageHeight, so on small images trailing ranges become
            // empty: 10 rows and 8 threads give xspan 2, and ranges 5, 6 and 7 all become [10,10).
            if (xindex[i][0] > this.imageHeight) {
                xindex[i][0] = this.imageHeight;
            }
            if (xindex[i][1] > this.imageHeight) {
                xindex[i][1] = this.imageHeight;
            }
        }

        // Only USHORT and SHORT buffers assign pixelData, and the buffer split below reads its
        // length, so the source raster has to use one of these two types.
        int type = ((BufferedImage) sources[1]).getRaster().getDataBuffer().getDataType();

        if (type == DataBuffer.TYPE_USHORT) {
            this.pixelData = ((DataBufferUShort) ((BufferedImage) sources[1]).getRaster().getDataBuffer()).getData();
            Object dataBuf = null;
        } else if (type == DataBuffer.TYPE_SHORT) {
            this.pixelData = ((DataBufferShort) ((BufferedImage) sources[1]).getRaster().getDataBuffer()).getData();
            Object dataBuf = null;
        }

        // Buffer ranges split the whole backing array by index, ignoring rows and bands; only
        // LookupTableWorker2 receives these, every other task class receives row ranges.
        int bufferSize = this.pixelData.length;
        // For a 12,000,000-entry array and 8 threads bspan is 1,500,001, so the last range starts
        // at 10,500,007 and its end of 12,000,008 is cut to 12,000,000.
        int bspan = bufferSize / ph + 1;
        int bindex[][] = new int[ph][2];
        if (isCancelled() == true) {
            return null;
        }
        for (int i = 0; i < ph; i++) {
            bindex[i][0] = i * bspan;
            bindex[i][1] = i * bspan + bspan;
            // Starts are clamped to the last valid index while ends are clamped to the length, so
            // a start never points past the array.
            if (bindex[i][0] > bufferSize - 1) {
                bindex[i][0] = bufferSize - 1;
            }
            if (bindex[i][1] > bufferSize) {
                bindex[i][1] = bufferSize;
            }
        }

        LookupTableWorker2[] lutTasks2;
        KernelFilterWorker[] kernelTasks;
        LookupTableWorker[] lutTasks;

        // Single-band tree; each branch below must pick the same case as the matching branch of
        // buildLookupTables, which prepares the tables its tasks are given.
        if (this.numBands == 1) {
            // Without preserveColor the only table is the clamped plain stretch, handled in one
            // batch over buffer ranges.
            if (!preserveColor) {

                lutTasks2 = new LookupTableWorker2[ph];

                for (int i = 0; i < ph; i++) {

                    lutTasks2[i] = new LookupTableWorker2(this, bindex[i][0], bindex[i][1]);
                    // The Future that submit returns is not kept; the task object itself is
                    // polled, so its isDone, getProgress, get and cancel are what this worker
                    // relies on.
                    TalbeVik.executor.submit(lutTasks2[i]);
                }

                // Tasks are awaited in submission order; while task i is awaited the later ones
                // keep running on the executor, and one that finishes early is simply collected
                // when its turn comes.
                for (int i = 0; i < ph; i++) {

                    // Busy-wait in 50 ms steps rather than a blocking get, so cancellation of this
                    // worker is noticed within one step even while a task is still running.
                    while (!lutTasks2[i].isDone()) {

                        try {
                            // An interrupt during the sleep is ignored and the loop goes on;
                            // cancellation is detected through isCancelled just below instead.
                            Thread.sleep(50L);
                        } catch (InterruptedException ie) {
                        }

                        // Only task 0 drives the progress bar; with a task at p percent the value
                        // is 5 + 0.9p, so p = 50 gives 50 and the batch covers 5 to 95.
                        if (i == 0) {
                            progress = (int) (5 + lutTasks2[i].getProgress() * 0.9);
                            setProgress(progress);
                        }
                        // On cancellation every task not yet done is cancelled with interruption
                        // and all references are dropped before returning, so no task is left
                        // running for a worker that has already stopped.
                        if (isCancelled() == true) {
                            if (lutTasks2 != null) {
                                for (int j = 0; j < lutTasks2.length; j++) {
                                    if (lutTasks2[j] != null) {
                                        if (!lutTasks2[j].isDone()) {
                                            lutTasks2[j].cancel(true);
                                        }
                                        // Entries already collected were set to null after get,
                                        // which is why the loop skips null entries instead of
                                        // cancelling them again.
                                        lutTasks2[j] = null;
                                    }
                                }
                                lutTasks2 = null;
                            }
                            return null;
                        }
                    }
                    try {
                        // get rethrows a task's failure as ExecutionException; nulling the slot
                        // afterwards marks the task as collected for the cancellation loops.
                        lutTasks2[i].get();
                        lutTasks2[i] = null;
                    } catch (InterruptedException ie) {
                        // cancel(true) marks this worker cancelled, so the isCancelled check right
                        // after the catch cancels the remaining tasks and returns.
                        this.cancel(true);
                    } catch (ExecutionException ee) {
                        // The failure is shown to the user with a fixed label before this worker
                        // cancels itself; the remaining tasks are then cancelled by the check
                        // below.
                        WorkerErrorDialog.showWorkerError(ee, new String("DDPFilterWorkerOnDataBuffer"));
                        this.cancel(true);
                    } catch (CancellationException ce) {
                        this.cancel(true);
                    }

                    // Runs after each collected task, so a failure or a cancellation arriving
                    // during get stops the batch before the next task is awaited.
                    if (isCancelled() == true) {
                        if (lutTasks2 != null) {
                            for (int j = 0; j < lutTasks2.length; j++) {
                                if (lutTasks2[j] != null) {
                                    if (!lutTasks2[j].isDone()) {
                                        lutTasks2[j].cancel(true);
                                    }
                                    lutTasks2[j] = null;
                                }
                            }
                            lutTasks2 = null;
                        }
                        return null;
                    }

                }
            } else {
                // Single band with colour preserved and non-zero saturation; buildLookupTables
                // takes the matching branch and fills lookupTable and, when a kernel exists,
                // sharpenLookup.
                if (this.saturation != 0.0) {
                    // With a kernel the work runs as two batches over row ranges:
                    // LookupTableWorker first, then FilterRowsTask.
                    if (sharpenSigma != 0.0) {

                        lutTasks = new LookupTableWorker[ph];

                        for (int i = 0; i < ph; i++) {

                            // Row ranges, not buffer ranges, are given to every task class other
                            // than LookupTableWorker2.
                            lutTasks[i] = new LookupTableWorker(this, xindex[i][0], xindex[i][1]);
                            TalbeVik.executor.submit(lutTasks[i]);
                        }

                        for (int i = 0; i < ph; i++) {

                            while (!lutTasks[i].isDone()) {

                                try {
                                    Thread.sleep(50L);
                                } catch (InterruptedException ie) {
                                }

                                if (i == 0) {
                                    // The first of two batches reports 5 + 0.2p, covering 5 to 25;
                                    // the second batch takes 25 to 95.
                                    progress = (int) (5 + lutTasks[i].getProgress() * 0.2);
                                    setProgress(progress);
                                }
                                if (isCancelled() == true) {
                                    if (lutTasks != null) {
                                        for (int j = 0; j < lutTasks.length; j++) {
                                            if (lutTasks[j] != null) {
                                                if (!lutTasks[j].isDone()) {
                                                    lutTasks[j].cancel(true);
                                                }
                                                lutTasks[j] = null;
                                            }
                                        }
                                        lutTasks = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                lutTasks[i].get();
                                lutTasks[i] = null;
                            } catch (InterruptedException ie) {
                                this.cancel(true);
                            } catch (ExecutionException ee) {
                                WorkerErrorDialog.showWorkerError(ee, new String("DDPFilterBWYWorker"));
                                this.cancel(true);
                            } catch (CancellationException ce) {
                                this.cancel(true);
                            }

                            if (isCancelled() == true) {
                                if (lutTasks != null) {
                                    for (int j = 0; j < lutTasks.length; j++) {
                                        if (lutTasks[j] != null) {
                                            if (!lutTasks[j].isDone()) {
                                                lutTasks[j].cancel(true);
                                            }
                                            lutTasks[j] = null;
                                        }
                                    }
                                    lutTasks = null;
                                }
                                return null;
                            }

                        }

                        // Submitted only after every LookupTableWorker has returned from get, so
                        // no task of the second batch runs alongside one of the first.
                        FilterRowsTask[] rowTasks = new FilterRowsTask[ph];

                        for (int i = 0; i < ph; i++) {

                            rowTasks[i] = new FilterRowsTask(this, xindex[i][0], xindex[i][1]);
                            TalbeVik.executor.submit(rowTasks[i]);
                        }

                        for (int i = 0; i < ph; i++) {

                            while (!rowTasks[i].isDone()) {

                                try {
                                    Thread.sleep(50L);
                                } catch (InterruptedException ie) {
                                }

                                if (i == 0) {
                                    // Second-batch progress is 25 + 0.7p, so p = 100 reaches 95;
                                    // 100 itself is set only after all batches succeed.
                                    progress = (int) (25 + rowTasks[i].getProgress() * 0.7);
                                    setProgress(progress);
                                }
                                if (isCancelled() == true) {
                                    if (rowTasks != null) {
                                        for (int j = 0; j < rowTasks.length; j++) {
                                            if (rowTasks[j] != null) {
                                                if (!rowTasks[j].isDone()) {
                                                    rowTasks[j].cancel(true);
                                                }
                                                rowTasks[j] = null;
                                            }
                                        }
                                        rowTasks = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                rowTasks[i].get();
                                rowTasks[i] = null;
                            } catch (InterruptedException ie) {
                                this.cancel(true);
                            } catch (ExecutionException ee) {
                                WorkerErrorDialog.showWorkerError(ee, new String("DDPFilterWithSharpeningContrastWorker"));
                                this.cancel(true);
                            } catch (CancellationException ce) {
                                this.cancel(true);
                            }

                            if (isCancelled() == true) {
                                if (rowTasks != null) {
                                    for (int j = 0; j < rowTasks.length; j++) {
                                        if (rowTasks[j] != null) {
                                            if (!rowTasks[j].isDone()) {
                                                rowTasks[j].cancel(true);
                                            }
                                            rowTasks[j] = null;
                                        }
                                    }
                                    rowTasks = null;
                                }
                                return null;
                            }

                        }

                    } else {

                        // Without a kernel, buildLookupTables composes stretch, contrast and the
                        // saturation curve into lookupTable alone, so one batch over buffer ranges
                        // is enough here.
                        lutTasks2 = new LookupTableWorker2[ph];

                        for (int i = 0; i < ph; i++) {

                            lutTasks2[i] = new LookupTableWorker2(this, bindex[i][0], bindex[i][1]);
                            TalbeVik.executor.submit(lutTasks2[i]);
                        }

                        for (int i = 0; i < ph; i++) {

                            while (!lutTasks2[i].isDone()) {

                                try {
                                    Thread.sleep(50L);
                                } catch (InterruptedException ie) {
                                }

                                if (i == 0) {
                                    progress = (int) (5 + lutTasks2[i].getProgress() * 0.9);
                                    setProgress(progress);
                                }
                                if (isCancelled() == true) {
                                    if (lutTasks2 != null) {
                                        for (int j = 0; j < lutTasks2.length; j++) {
                                            if (lutTasks2[j] != null) {
                                                if (!lutTasks2[j].isDone()) {
                                                    lutTasks2[j].cancel(true);
                                                }
                                                lutTasks2[j] = null;
                                            }
                                        }
                                        lutTasks2 = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                lutTasks2[i].get();
                                lutTasks2[i] = null;
                            } catch (InterruptedException ie) {
                                this.cancel(true);
                            } catch (ExecutionException ee) {
                                WorkerErrorDialog.showWorkerError(ee, new String("DDPFilterWorkerOnDataBuffer"));
                                this.cancel(true);
                            } catch (CancellationException ce) {
                                this.cancel(true);
                            }

                            if (isCancelled() == true) {
                                if (lutTasks2 != null) {
                                    for (int j = 0; j < lutTasks2.length; j++) {
                                        if (lutTasks2[j] != null) {
                                            if (!lutTasks2[j].isDone()) {
                                                lutTasks2[j].cancel(true);
                                            }
                                            lutTasks2[j] = null;
                                        }
                                    }
                                    lutTasks2 = null;
                                }
                                return null;
                            }

                        }

                    }

                } else {
                    // Single band, colour preserved, saturation zero and a kernel:
                    // LookupTableWorker on row ranges, then KernelFilterWorker; the matching table
                    // is the clamped plain stretch.
                    if (sharpenSigma != 0.0) {

                        lutTasks = new LookupTableWorker[ph];

                        for (int i = 0; i < ph; i++) {

                            lutTasks[i] = new LookupTableWorker(this, xindex[i][0], xindex[i][1]);
                            TalbeVik.executor.submit(lutTasks[i]);
                        }

                        for (int i = 0; i < ph; i++) {

                            while (!lutTasks[i].isDone()) {

                                try {
                                    Thread.sleep(50L);
                                } catch (InterruptedException ie) {
                                }

                                if (i == 0) {
                                    progress = (int) (5 + lutTasks[i].getProgress() * 0.2);
                                    setProgress(progress);
                                }
                                if (isCancelled() == true) {
                                    if (lutTasks != null) {
                                        for (int j = 0; j < lutTasks.length; j++) {
                                            if (lutTasks[j] != null) {
                                                if (!lutTasks[j].isDone()) {
                                                    lutTasks[j].cancel(true);
                                                }
                                                lutTasks[j] = null;
                                            }
                                        }
                                        lutTasks = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                lutTasks[i].get();
                                lutTasks[i] = null;
                            } catch (InterruptedException ie) {
                                this.cancel(true);
                            } catch (ExecutionException ee) {
                                WorkerErrorDialog.showWorkerError(ee, new String("DDPFilterBWYWorker"));
                                this.cancel(true);
                            } catch (CancellationException ce) {
                                this.cancel(true);
                            }

                            if (isCancelled() == true) {
                                if (lutTasks != null) {
                                    for (int j = 0; j < lutTasks.length; j++) {
                                        if (lutTasks[j] != null) {
                                            if (!lutTasks[j].isDone()) {
                                                lutTasks[j].cancel(true);
                                            }
                                            lutTasks[j] = null;
                                        }
                                    }
                                    lutTasks = null;
                                }
                                return null;
                            }

                        }

                        // Declared locally instead of reusing kernelTasks, so this branch's array
                        // is only visible here.
                        KernelFilterWorker[] kernelTasks2 = new KernelFilterWorker[ph];

                        for (int i = 0; i < ph; i++) {

                            kernelTasks2[i] = new KernelFilterWorker(this, xindex[i][0], xindex[i][1]);
                            TalbeVik.executor.submit(kernelTasks2[i]);
                        }

                        for (int i = 0; i < ph; i++) {

                            while (!kernelTasks2[i].isDone()) {

                                try {
                                    Thread.sleep(50L);
                                } catch (InterruptedException ie) {
                                }

                                if (i == 0) {
                                    // Same 25 to 95 mapping as the other second batches, driven by
                                    // task 0 of this batch.
                                    progress = (int) (25 + kernelTasks2[i].getProgress() * 0.7);
                                    setProgress(progress);
                                }
                                if (isCancelled() == true) {
                                    if (kernelTasks2 != null) {
                                        for (int j = 0; j < kernelTasks2.length; j++) {
                                            if (kernelTasks2[j] != null) {
                                                if (!kernelTasks2[j].isDone()) {
                                                    kernelTasks2[j].cancel(true);
                                                }
                                                kernelTasks2[j] = null;
                                            }
                                        }
                                        kernelTasks2 = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                kernelTasks2[i].get();
                                kernelTasks2[i] = null;
                            } catch (InterruptedException ie) {
                                this.cancel(true);
                            } catch (ExecutionException ee) {
                                WorkerErrorDialog.showWorkerError(ee, new String("DDPFilterWithSharpeningWorker"));
                                this.cancel(true);
                            } catch (CancellationException ce) {
                                this.cancel(true);
                            }

                            if (isCancelled() == true) {
                                if (kernelTasks2 != null) {
                                    for (int j = 0; j < kernelTasks2.length; j++) {
                                        if (kernelTasks2[j] != null) {
                                            if (!kernelTasks2[j].isDone()) {
                                                kernelTasks2[j].cancel(true);
                                            }
                                            kernelTasks2[j] = null;
                                        }
                                    }
                                    kernelTasks2 = null;
                                }
                                return null;
                            }

                        }

                    } else {

                        // Neither saturation nor a kernel: buildLookupTables composes stretch and
                        // contrast into lookupTable, applied in one batch over buffer ranges.
                        lutTasks2 = new LookupTableWorker2[ph];

                        for (int i = 0; i < ph; i++) {

                            lutTasks2[i] = new LookupTableWorker2(this, bindex[i][0], bindex[i][1]);
                            TalbeVik.executor.submit(lutTasks2[i]);
                        }

                        for (int i = 0; i < ph; i++) {

                            while (!lutTasks2[i].isDone()) {

                                try {
                                    Thread.sleep(50L);
                                } catch (InterruptedException ie) {
                                }

                                if (i == 0) {
                                    progress = (int) (5 + lutTasks2[i].getProgress() * 0.9);
                                    setProgress(progress);
                                }
                                if (isCancelled() == true) {
                                    if (lutTasks2 != null) {
                                        for (int j = 0; j < lutTasks2.length; j++) {
                                            if (lutTasks2[j] != null) {
                                                if (!lutTasks2[j].isDone()) {
                                                    lutTasks2[j].cancel(true);
                                                }
                                                lutTasks2[j] = null;
                                            }
                                        }
                                        lutTasks2 = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                lutTasks2[i].get();
                                lutTasks2[i] = null;
                            } catch (InterruptedException ie) {
                                this.cancel(true);
                            } catch (ExecutionException ee) {
                                WorkerErrorDialog.showWorkerError(ee, new String("DDPFilterWorkerOnDataBuffer"));
                                this.cancel(true);
                            } catch (CancellationException ce) {
                                this.cancel(true);
                            }

                            if (isCancelled() == true) {
                                if (lutTasks2 != null) {
                                    for (int j = 0; j < lutTasks2.length; j++) {
                                        if (lutTasks2[j] != null) {
                                            if (!lutTasks2[j].isDone()) {
                                                lutTasks2[j].cancel(true);
                                            }
                                            lutTasks2[j] = null;
                                        }
                                    }
                                    lutTasks2 = null;
                                }
                                return null;
                            }

                        }

                    }

                }

            }

        } else {

            // Colour tree: each branch below again matches a branch of buildLookupTables, which in
            // this tree also checks applySaturation.
            ColorCorrectionWorker[] ctasks;
            PlainColorTask[] ptasks;
            FilterRowsTask[] ftasks;
            WeightedColorTask[] wtasks;

            // Without preserveColor, a colour image gets the same treatment as a single-band one:
            // the clamped plain stretch, one batch over the whole buffer.
            if (!preserveColor) {

                lutTasks2 = new LookupTableWorker2[ph];

                for (int i = 0; i < ph; i++) {

                    lutTasks2[i] = new LookupTableWorker2(this, bindex[i][0], bindex[i][1]);
                    TalbeVik.executor.submit(lutTasks2[i]);
                }

                for (int i = 0; i < ph; i++) {

                    while (!lutTasks2[i].isDone()) {

                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException ie) {
                        }

                        if (i == 0) {
                            progress = (int) (5 + lutTasks2[i].getProgress() * 0.9);
                            setProgress(progress);
                        }
                        if (isCancelled() == true) {
                            if (lutTasks2 != null) {
                                for (int j = 0; j < lutTasks2.length; j++) {
                                    if (lutTasks2[j] != null) {
                                        if (!lutTasks2[j].isDone()) {
                                            lutTasks2[j].cancel(true);
                                        }
                                        lutTasks2[j] = null;
                                    }
                                }
                                lutTasks2 = null;
                            }
                            return null;
                        }
                    }
                    try {
                        lutTasks2[i].get();
                        lutTasks2[i] = null;
                    } catch (InterruptedException ie) {
                        this.cancel(true);
                    } catch (ExecutionException ee) {
                        WorkerErrorDialog.showWorkerError(ee, new String("DDPFilterWorkerOnDataBuffer"));
                        this.cancel(true);
                    } catch (CancellationException ce) {
                        this.cancel(true);
                    }

                    if (isCancelled() == true) {
                        if (lutTasks2 != null) {
                            for (int j = 0; j < lutTasks2.length; j++) {
                                if (lutTasks2[j] != null) {
                                    if (!lutTasks2[j].isDone()) {
                                        lutTasks2[j].cancel(true);
                                    }
                                    lutTasks2[j] = null;
                                }
                            }
                            lutTasks2 = null;
                        }
                        return null;
                    }

                }

            } else {
                // With applySaturation, the single-batch cases use ColorCorrectionWorker over row
                // ranges and the kernel cases end with WeightedColorTask or PlainColorTask;
                // without it the tree repeats the single-band choices.
                if (applySaturation) {
                    if (this.saturation != 0.0) {
                        // Saturation non-zero and a kernel: LookupTableWorker first, then
                        // WeightedColorTask, both over row ranges.
                        if (sharpenSigma != 0.0) {

                            lutTasks = new LookupTableWorker[ph];

                            for (int i = 0; i < ph; i++) {

                                lutTasks[i] = new LookupTableWorker(this, xindex[i][0], xindex[i][1]);
                                TalbeVik.executor.submit(lutTasks[i]);
                            }

                            for (int i = 0; i < ph; i++) {

                                while (!lutTasks[i].isDone()) {

                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException ie) {
                                    }

                                    if (i == 0) {
                                        progress = (int) (5 + lutTasks[i].getProgress() * 0.2);
                                        setProgress(progress);
                                    }
                                    if (isCancelled() == true) {
                                        if (lutTasks != null) {
                                            for (int j = 0; j < lutTasks.length; j++) {
                                                if (lutTasks[j] != null) {
                                                    if (!lutTasks[j].isDone()) {
                                                        lutTasks[j].cancel(true);
                                                    }
                                                    lutTasks[j] = null;
                                                }
                                            }
                                            lutTasks = null;
                                        }
                                        return null;
                                    }
                                }
                                try {
                                    lutTasks[i].get();
                                    lutTasks[i] = null;
                                } catch (InterruptedException ie) {
                                    this.cancel(true);
                                } catch (ExecutionException ee) {
                                    WorkerErrorDialog.showWorkerError(ee, new String("DDPFilterBWYWorker"));
                                    this.cancel(true);
                                } catch (CancellationException ce) {
                                    this.cancel(true);
                                }

                                if (isCancelled() == true) {
                                    if (lutTasks != null) {
                                        for (int j = 0; j < lutTasks.length; j++) {
                                            if (lutTasks[j] != null) {
                                                if (!lutTasks[j].isDone()) {
                                                    lutTasks[j].cancel(true);
                                                }
                                                lutTasks[j] = null;
                                            }
                                        }
                                        lutTasks = null;
                                    }
                                    return null;
                                }

                            }

                            // Starts only after the first batch has been collected in full, as
                            // with every two-batch branch.
                            wtasks = new WeightedColorTask[ph];

                            for (int i = 0; i < ph; i++) {

                                wtasks[i] = new WeightedColorTask(this, xindex[i][0], xindex[i][1]);
                                TalbeVik.executor.submit(wtasks[i]);
                            }

                            for (int i = 0; i < ph; i++) {

                                while (!wtasks[i].isDone()) {

                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException ie) {
                                    }

                                    if (i == 0) {
                                        // 25 + 0.7p from task 0, continuing from the 25 the first
                                        // batch ended on.
                                        progress = (int) (25 + wtasks[i].getProgress() * 0.7);
                                        setProgress(progress);
                                    }
                                    if (isCancelled() == true) {
                                        if (wtasks != null) {
                                            for (int j = 0; j < wtasks.length; j++) {
                                                if (wtasks[j] != null) {
                                                    if (!wtasks[j].isDone()) {
                                                        wtasks[j].cancel(true);
                                                    }
                                                    wtasks[j] = null;
                                                }
                                            }
                                            wtasks = null;
                                        }
                                        return null;
                                    }
                                }
                                try {
                                    wtasks[i].get();
                                    wtasks[i] = null;
                                } catch (InterruptedException ie) {
                                    this.cancel(true);
                                } catch (ExecutionException ee) {
                                    WorkerErrorDialog.showWorkerError(ee, new String("DDPFilterWithSharpeningSaturationContrastWorker"));
                                    this.cancel(true);
                                } catch (CancellationException ce) {
                                    this.cancel(true);
                                }

                                if (isCancelled() == true) {
                                    if (wtasks != null) {
                                        for (int j = 0; j < wtasks.length; j++) {
                                            if (wtasks[j] != null) {
                                                if (!wtasks[j].isDone()) {
                                                    wtasks[j].cancel(true);
                                                }
                                                wtasks[j] = null;
                                            }
                                        }
                                        wtasks = null;
                                    }
                                    return null;
                                }

                            }

                        } else {

                            // No kernel: a single ColorCorrectionWorker batch over row ranges,
                            // even though it is a single batch; the tables for this case are
                            // lookupTable, sharpenLookup and curveLookup.
                            ctasks = new ColorCorrectionWorker[ph];

                            for (int i = 0; i < ph; i++) {

                                ctasks[i] = new ColorCorrectionWorker(this, xindex[i][0], xindex[i][1]);
                                TalbeVik.executor.submit(ctasks[i]);
                            }

                            for (int i = 0; i < ph; i++) {

                                while (!ctasks[i].isDone()) {

                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException ie) {
                                    }

                                    if (i == 0) {
                                        // A single batch uses the wide 5 + 0.9p mapping, covering
                                        // 5 to 95.
                                        progress = (int) (5 + ctasks[i].getProgress() * 0.9);
                                        setProgress(progress);
                                    }
                                    if (isCancelled() == true) {
                                        if (ctasks != null) {
                                            for (int j = 0; j < ctasks.length; j++) {
                                                if (ctasks[j] != null) {
                                                    if (!ctasks[j].isDone()) {
                                                        ctasks[j].cancel(true);
                                                    }
                                                    ctasks[j] = null;
                                                }
                                            }
                                            ctasks = null;
                                        }
                                        return null;
                                    }
                                }
                                try {
                                    ctasks[i].get();
                                    ctasks[i] = null;
                                } catch (InterruptedException ie) {
                                    this.cancel(true);
                                } catch (ExecutionException ee) {
                                    WorkerErrorDialog.showWorkerError(ee, new String("DDPWithSaturationFilterWorker"));
                                    this.cancel(true);
                                } catch (CancellationException ce) {
                                    this.cancel(true);
                                }

                                if (isCancelled() == true) {
                                    if (ctasks != null) {
                                        for (int j = 0; j < ctasks.length; j++) {
                                            if (ctasks[j] != null) {
                                                if (!ctasks[j].isDone()) {
                                                    ctasks[j].cancel(true);
                                                }
                                                ctasks[j] = null;
                                            }
                                        }
                                        ctasks = null;
                                    }
                                    return null;
                                }

                            }

                        }

                    } else {
                        // applySaturation with saturation zero; the table branches match those
                        // above but omit the saturation curve.
                        if (sharpenSigma != 0.0) {

                            lutTasks = new LookupTableWorker[ph];

                            for (int i = 0; i < ph; i++) {

                                lutTasks[i] = new LookupTableWorker(this, xindex[i][0], xindex[i][1]);
                                TalbeVik.executor.submit(lutTasks[i]);
                            }

                            for (int i = 0; i < ph; i++) {

                                while (!lutTasks[i].isDone()) {

                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException ie) {
                                    }

                                    if (i == 0) {
                                        progress = (int) (5 + lutTasks[i].getProgress() * 0.2);
                                        setProgress(progress);
                                    }
                                    if (isCancelled() == true) {
                                        if (lutTasks != null) {
                                            for (int j = 0; j < lutTasks.length; j++) {
                                                if (lutTasks[j] != null) {
                                                    if (!lutTasks[j].isDone()) {
                                                        lutTasks[j].cancel(true);
                                                    }
                                                    lutTasks[j] = null;
                                                }
                                            }
                                            lutTasks = null;
                                        }
                                        return null;
                                    }
                                }
                                try {
                                    lutTasks[i].get();
                                    lutTasks[i] = null;
                                } catch (InterruptedException ie) {
                                    this.cancel(true);
                                } catch (ExecutionException ee) {
                                    WorkerErrorDialog.showWorkerError(ee, new String("DDPFilterBWYWorker"));
                                    this.cancel(true);
                                } catch (CancellationException ce) {
                                    this.cancel(true);
                                }

                                if (isCancelled() == true) {
                                    if (lutTasks != null) {
                                        for (int j = 0; j < lutTasks.length; j++) {
                                            if (lutTasks[j] != null) {
                                                if (!lutTasks[j].isDone()) {
                                                    lutTasks[j].cancel(true);
                                                }
                                                lutTasks[j] = null;
                                            }
                                        }
                                        lutTasks = null;
                                    }
                                    return null;
                                }

                            }

                            // PlainColorTask is the second batch here, taking the place
                            // WeightedColorTask has when saturation is non-zero.
                            ptasks = new PlainColorTask[ph];

                            for (int i = 0; i < ph; i++) {

                                ptasks[i] = new PlainColorTask(this, xindex[i][0], xindex[i][1]);
                                TalbeVik.executor.submit(ptasks[i]);
                            }

                            for (int i = 0; i < ph; i++) {

                                while (!ptasks[i].isDone()) {

                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException ie) {
                                    }

                                    if (i == 0) {
                                        progress = (int) (25 + ptasks[i].getProgress() * 0.7);
                                        setProgress(progress);
                                    }
                                    if (isCancelled() == true) {
                                        if (ptasks != null) {
                                            for (int j = 0; j < ptasks.length; j++) {
                                                if (ptasks[j] != null) {
                                                    if (!ptasks[j].isDone()) {
                                                        ptasks[j].cancel(true);
                                                    }
                                                    ptasks[j] = null;
                                                }
                                            }
                                            ptasks = null;
                                        }
                                        return null;
                                    }
                                }
                                try {
                                    ptasks[i].get();
                                    ptasks[i] = null;
                                } catch (InterruptedException ie) {
                                    this.cancel(true);
                                } catch (ExecutionException ee) {
                                    WorkerErrorDialog.showWorkerError(ee, new String("DDPFilterWithSharpeningSaturationWorker"));
                                    this.cancel(true);
                                } catch (CancellationException ce) {
                                    this.cancel(true);
                                }

                                if (isCancelled() == true) {
                                    if (ptasks != null) {
                                        for (int j = 0; j < ptasks.length; j++) {
                                            if (ptasks[j] != null) {
                                                if (!ptasks[j].isDone()) {
                                                    ptasks[j].cancel(true);
                                                }
                                                ptasks[j] = null;
                                            }
                                        }
                                        ptasks = null;
                                    }
                                    return null;
                                }

                            }

                        } else {

                            // The same task class as the saturated case without a kernel; only the
                            // contents of lookupTable, sharpenLookup and curveLookup differ, as
                            // built in the matching branch of buildLookupTables.
                            ctasks = new ColorCorrectionWorker[ph];

                            for (int i = 0; i < ph; i++) {

                                ctasks[i] = new ColorCorrectionWorker(this, xindex[i][0], xindex[i][1]);
                                TalbeVik.executor.submit(ctasks[i]);
                            }

                            for (int i = 0; i < ph; i++) {

                                while (!ctasks[i].isDone()) {

                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException ie) {
                                    }

                                    if (i == 0) {
                                        progress = (int) (5 + ctasks[i].getProgress() * 0.9);
                                        setProgress(progress);
                                    }
                                    if (isCancelled() == true) {
                                        if (ctasks != null) {
                                            for (int j = 0; j < ctasks.length; j++) {
                                                if (ctasks[j] != null) {
                                                    if (!ctasks[j].isDone()) {
                                                        ctasks[j].cancel(true);
                                                    }
                                                    ctasks[j] = null;
                                                }
                                            }
                                            ctasks = null;
                                        }
                                        return null;
                                    }
                                }
                                try {
                                    ctasks[i].get();
                                    ctasks[i] = null;
                                } catch (InterruptedException ie) {
                                    this.cancel(true);
                                } catch (ExecutionException ee) {
                                    WorkerErrorDialog.showWorkerError(ee, new String("DDPWithSaturationFilterWorker"));
                                    this.cancel(true);
                                } catch (CancellationException ce) {
                                    this.cancel(true);
                                }

                                if (isCancelled() == true) {
                                    if (ctasks != null) {
                                        for (int j = 0; j < ctasks.length; j++) {
                                            if (ctasks[j] != null) {
                                                if (!ctasks[j].isDone()) {
                                                    ctasks[j].cancel(true);
                                                }
                                                ctasks[j] = null;
                                            }
                                        }
                                        ctasks = null;
                                    }
                                    return null;
                                }

                            }

                        }

                    }

                } else {
                    // Colour preserved but no applySaturation: the choices and tables below are
                    // the same as in the single-band tree under preserveColor.
                    if (this.saturation != 0.0) {
                        if (sharpenSigma != 0.0) {

                            lutTasks = new LookupTableWorker[ph];

                            for (int i = 0; i < ph; i++) {

                                lutTasks[i] = new LookupTableWorker(this, xindex[i][0], xindex[i][1]);
                                TalbeVik.executor.submit(lutTasks[i]);
                            }

                            for (int i = 0; i < ph; i++) {

                                while (!lutTasks[i].isDone()) {

                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException ie) {
                                    }

                                    if (i == 0) {
                                        progress = (int) (5 + lutTasks[i].getProgress() * 0.2);
                                        setProgress(progress);
                                    }
                                    if (isCancelled() == true) {
                                        if (lutTasks != null) {
                                            for (int j = 0; j < lutTasks.length; j++) {
                                                if (lutTasks[j] != null) {
                                                    if (!lutTasks[j].isDone()) {
                                                        lutTasks[j].cancel(true);
                                                    }
                                                    lutTasks[j] = null;
                                                }
                                            }
                                            lutTasks = null;
                                        }
                                        return null;
                                    }
                                }
                                try {
                                    lutTasks[i].get();
                                    lutTasks[i] = null;
                                } catch (InterruptedException ie) {
                                    this.cancel(true);
                                } catch (ExecutionException ee) {
                                    WorkerErrorDialog.showWorkerError(ee, new String("DDPFilterBWYWorker"));
                                    this.cancel(true);
                                } catch (CancellationException ce) {
                                    this.cancel(true);
                                }

                                if (isCancelled() == true) {
                                    if (lutTasks != null) {
                                        for (int j = 0; j < lutTasks.length; j++) {
                                            if (lutTasks[j] != null) {
                                                if (!lutTasks[j].isDone()) {
                                                    lutTasks[j].cancel(true);
                                                }
                                                lutTasks[j] = null;
                                            }
                                        }
                                        lutTasks = null;
                                    }
                                    return null;
                                }

                            }

                            // FilterRowsTask follows LookupTableWorker, as in the single-band
                            // branch with saturation and a kernel.
                            ftasks = new FilterRowsTask[ph];

                            for (int i = 0; i < ph; i++) {

                                ftasks[i] = new FilterRowsTask(this, xindex[i][0], xindex[i][1]);
                                TalbeVik.executor.submit(ftasks[i]);
                            }

                            for (int i = 0; i < ph; i++) {

                                while (!ftasks[i].isDone()) {

                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException ie) {
                                    }

                                    if (i == 0) {
                                        progress = (int) (25 + ftasks[i].getProgress() * 0.7);
                                        setProgress(progress);
                                    }
                                    if (isCancelled() == true) {
                                        if (ftasks != null) {
                                            for (int j = 0; j < ftasks.length; j++) {
                                                if (ftasks[j] != null) {
                                                    if (!ftasks[j].isDone()) {
                                                        ftasks[j].cancel(true);
                                                    }
                                                    ftasks[j] = null;
                                                }
                                            }
                                            ftasks = null;
                                        }
                                        return null;
                                    }
                                }
                                try {
                                    ftasks[i].get();
                                    ftasks[i] = null;
                                } catch (InterruptedException ie) {
                                    this.cancel(true);
                                } catch (ExecutionException ee) {
                                    WorkerErrorDialog.showWorkerError(ee, new String("DDPFilterWithSharpeningContrastWorker"));
                                    this.cancel(true);
                                } catch (CancellationException ce) {
                                    this.cancel(true);
                                }

                                if (isCancelled() == true) {
                                    if (ftasks != null) {
                                        for (int j = 0; j < ftasks.length; j++) {
                                            if (ftasks[j] != null) {
                                                if (!ftasks[j].isDone()) {
                                                    ftasks[j].cancel(true);
                                                }
                                                ftasks[j] = null;
                                            }
                                        }
                                        ftasks = null;
                                    }
                                    return null;
                                }

                            }

                        } else {

                            // One batch over buffer ranges, with stretch, contrast and saturation
                            // composed into lookupTable.
                            lutTasks2 = new LookupTableWorker2[ph];

                            for (int i = 0; i < ph; i++) {

                                lutTasks2[i] = new LookupTableWorker2(this, bindex[i][0], bindex[i][1]);
                                TalbeVik.executor.submit(lutTasks2[i]);
                            }

                            for (int i = 0; i < ph; i++) {

                                while (!lutTasks2[i].isDone()) {

                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException ie) {
                                    }

                                    if (i == 0) {
                                        progress = (int) (5 + lutTasks2[i].getProgress() * 0.9);
                                        setProgress(progress);
                                    }
                                    if (isCancelled() == true) {
                                        if (lutTasks2 != null) {
                                            for (int j = 0; j < lutTasks2.length; j++) {
                                                if (lutTasks2[j] != null) {
                                                    if (!lutTasks2[j].isDone()) {
                                                        lutTasks2[j].cancel(true);
                                                    }
                                                    lutTasks2[j] = null;
                                                }
                                            }
                                            lutTasks2 = null;
                                        }
                                        return null;
                                    }
                                }
                                try {
                                    lutTasks2[i].get();
                                    lutTasks2[i] = null;
                                } catch (InterruptedException ie) {
                                    this.cancel(true);
                                } catch (ExecutionException ee) {
                                    WorkerErrorDialog.showWorkerError(ee, new String("DDPFilterWorkerOnDataBuffer"));
                                    this.cancel(true);
                                } catch (CancellationException ce) {
                                    this.cancel(true);
                                }

                                if (isCancelled() == true) {
                                    if (lutTasks2 != null) {
                                        for (int j = 0; j < lutTasks2.length; j++) {
                                            if (lutTasks2[j] != null) {
                                                if (!lutTasks2[j].isDone()) {
                                                    lutTasks2[j].cancel(true);
                                                }
                                                lutTasks2[j] = null;
                                            }
                                        }
                                        lutTasks2 = null;
                                    }
                                    return null;
                                }

                            }

                        }

                    } else {
                        // Saturation zero under this sub-tree; with a kernel the second batch is
                        // KernelFilterWorker, without one a single LookupTableWorker2 batch.
                        if (sharpenSigma != 0.0) {

                            lutTasks = new LookupTableWorker[ph];

                            for (int i = 0; i < ph; i++) {

                                lutTasks[i] = new LookupTableWorker(this, xindex[i][0], xindex[i][1]);
                                TalbeVik.executor.submit(lutTasks[i]);
                            }

                            for (int i = 0; i < ph; i++) {

                                while (!lutTasks[i].isDone()) {

                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException ie) {
                                    }

                                    if (i == 0) {
                                        progress = (int) (5 + lutTasks[i].getProgress() * 0.2);
                                        setProgress(progress);
                                    }
                                    if (isCancelled() == true) {
                                        if (lutTasks != null) {
                                            for (int j = 0; j < lutTasks.length; j++) {
                                                if (lutTasks[j] != null) {
                                                    if (!lutTasks[j].isDone()) {
                                                        lutTasks[j].cancel(true);
                                                    }
                                                    lutTasks[j] = null;
                                                }
                                            }
                                            lutTasks = null;
                                        }
                                        return null;
                                    }
                                }
                                try {
                                    lutTasks[i].get();
                                    lutTasks[i] = null;
                                } catch (InterruptedException ie) {
                                    this.cancel(true);
                                } catch (ExecutionException ee) {
                                    WorkerErrorDialog.showWorkerError(ee, new String("DDPFilterBWYWorker"));
                                    this.cancel(true);
                                } catch (CancellationException ce) {
                                    this.cancel(true);
                                }

                                if (isCancelled() == true) {
                                    if (lutTasks != null) {
                                        for (int j = 0; j < lutTasks.length; j++) {
                                            if (lutTasks[j] != null) {
                                                if (!lutTasks[j].isDone()) {
                                                    lutTasks[j].cancel(true);
                                                }
                                                lutTasks[j] = null;
                                            }
                                        }
                                        lutTasks = null;
                                    }
                                    return null;
                                }

                            }

                            // Awaited only after the LookupTableWorker batch has been collected,
                            // like KernelFilterWorker in the single-band tree.
                            kernelTasks = new KernelFilterWorker[ph];

                            for (int i = 0; i < ph; i++) {

                                kernelTasks[i] = new KernelFilterWorker(this, xindex[i][0], xindex[i][1]);
                                TalbeVik.executor.submit(kernelTasks[i]);
                            }

                            for (int i = 0; i < ph; i++) {

                                while (!kernelTasks[i].isDone()) {

                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException ie) {
                                    }

                                    if (i == 0) {
                                        progress = (int) (25 + kernelTasks[i].getProgress() * 0.7);
                                        setProgress(progress);
                                    }
                                    if (isCancelled() == true) {
                                        if (kernelTasks != null) {
                                            for (int j = 0; j < kernelTasks.length; j++) {
                                                if (kernelTasks[j] != null) {
                                                    if (!kernelTasks[j].isDone()) {
                                                        kernelTasks[j].cancel(true);
                                                    }
                                                    kernelTasks[j] = null;
                                                }
                                            }
                                            kernelTasks = null;
                                        }
                                        return null;
                                    }
                                }
                                try {
                                    kernelTasks[i].get();
                                    kernelTasks[i] = null;
                                } catch (InterruptedException ie) {
                                    this.cancel(true);
                                } catch (ExecutionException ee) {
                                    WorkerErrorDialog.showWorkerError(ee, new String("DDPFilterWithSharpeningWorker"));
                                    this.cancel(true);
                                } catch (CancellationException ce) {
                                    this.cancel(true);
                                }

                                if (isCancelled() == true) {
                                    if (kernelTasks != null) {
                                        for (int j = 0; j < kernelTasks.length; j++) {
                                            if (kernelTasks[j] != null) {
                                                if (!kernelTasks[j].isDone()) {
                                                    kernelTasks[j].cancel(true);
                                                }
                                                kernelTasks[j] = null;
                                            }
                                        }
                                        kernelTasks = null;
                                    }
                                    return null;
                                }

                            }

                        } else {

                            // Last branch: stretch followed by contrast, one batch over buffer
                            // ranges.
                            lutTasks2 = new LookupTableWorker2[ph];

                            for (int i = 0; i < ph; i++) {

                                lutTasks2[i] = new LookupTableWorker2(this, bindex[i][0], bindex[i][1]);
                                TalbeVik.executor.submit(lutTasks2[i]);
                            }

                            for (int i = 0; i < ph; i++) {

                                while (!lutTasks2[i].isDone()) {

                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException ie) {
                                    }

                                    if (i == 0) {
                                        progress = (int) (5 + lutTasks2[i].getProgress() * 0.9);
                                        setProgress(progress);
                                    }
                                    if (isCancelled() == true) {
                                        if (lutTasks2 != null) {
                                            for (int j = 0; j < lutTasks2.length; j++) {
                                                if (lutTasks2[j] != null) {
                                                    if (!lutTasks2[j].isDone()) {
                                                        lutTasks2[j].cancel(true);
                                                    }
                                                    lutTasks2[j] = null;
                                                }
                                            }
                                            lutTasks2 = null;
                                        }
                                        return null;
                                    }
                                }
                                try {
                                    lutTasks2[i].get();
                                    lutTasks2[i] = null;
                                } catch (InterruptedException ie) {
                                    this.cancel(true);
                                } catch (ExecutionException ee) {
                                    WorkerErrorDialog.showWorkerError(ee, new String("DDPFilterWorkerOnDataBuffer"));
                                    this.cancel(true);
                                } catch (CancellationException ce) {
                                    this.cancel(true);
                                }

                                if (isCancelled() == true) {
                                    if (lutTasks2 != null) {
                                        for (int j = 0; j < lutTasks2.length; j++) {
                                            if (lutTasks2[j] != null) {
                                                if (!lutTasks2[j].isDone()) {
                                                    lutTasks2[j].cancel(true);
                                                }
                                                lutTasks2[j] = null;
                                            }
                                        }
                                        lutTasks2 = null;
                                    }
                                    return null;
                                }

                            }
                        }
                    }

                }
            }
        }

        // Every batch has finished here, so the image, kernel, sample copy and tables are released
        // before progress is reported; done clears them again, which also covers the early returns
        // above.
        this.sources = null;
        this.kernel = null;
        this.samples = null;
        this.pixelData = null;
        this.saturationTable = null;
        this.lookupTable = null;
        this.sharpenLookup = null;
        this.curveLookup = null;

        // A cancellation arriving after the last batch still returns before 100 is reported.
        if (isCancelled() == true) {
            return null;
        }

        // 100 is set only on a run that finished all batches without being cancelled.
        progress = 100;
        setProgress(Math.min(progress, 100));

        return null;
    }

    /**
     * Mirrors the decision tree in filterImage branch for branch and allocates lookupTable in
     * every case; each stage's intermediate table is composed into the next, so a per-sample
     * result costs one array read per table used.
     */
    private void buildLookupTables() {

        if (this.numBands == 1) {

            if (!preserveColor) {

                // (int) truncates maxValue, so 65535.0 gives 65536 entries, one per 16-bit sample
                // value.
                this.lookupTable = new double[(int) this.maxValue + 1];

                for (int i = 0; i < this.lookupTable.length; i++) {
                    // With double points, blackPoint 1000.5 sends i = 1000 to 0 and i = 1001
                    // through the formula.
                    if (i <= this.blackPoint) {
                        this.lookupTable[i] = 0.0;
                    } else if (i >= this.whitePoint) {
                        this.lookupTable[i] = this.maxValue;
                    } else {
                        // clamp pins the result to 0..maxValue; with blackPoint 0, whitePoint
                        // 65535 and gamma 2, entry 16384 holds about 32768.
                        this.lookupTable[i] = clamp(power(((double) i - this.blackPoint) / this.scale, 1.0 / this.gamma) / this.gammaNorm, this.maxValue);
                    }
                }

            } else {
                // Single band, colour preserved; saturation zero or non-zero decides whether a
                // saturation curve is built, and sharpenSigma whether it goes into its own table
                // or is composed into lookupTable.
                if (this.saturation != 0.0) {
                    if (sharpenSigma != 0.0) {

                        this.lookupTable = new double[(int) this.maxValue + 1];

                        for (int i = 0; i < this.lookupTable.length; i++) {
                            if (i <= this.blackPoint) {
                                this.lookupTable[i] = 0.0;
                            } else if (i >= this.whitePoint) {
                                this.lookupTable[i] = this.maxValue;
                            } else {
                                // Not clamped here, yet since (i - blackPoint)/(whitePoint -
                                // blackPoint) lies strictly between 0 and 1 the result stays
                                // between 0 and maxValue.
                                this.lookupTable[i] = power(((double) i - this.blackPoint) / this.scale, 1.0 / this.gamma) / this.gammaNorm;
                            }
                        }

                        // With a kernel the saturation curve gets its own table over raw values
                        // instead of being composed into the stretch.
                        this.sharpenLookup = new double[(int) this.maxValue + 1];

                        final double GAMMA = 65539.00018;
                        // The formula reduces to exactly 1 when saturation is 0 and exceeds 1 for
                        // saturation between 0 and the constant, making the curve steeper at
                        // mid-scale.
                        this.saturationCurve = (GAMMA * (this.saturation + 65535.0)) / (65535.0 * (GAMMA - this.saturation));

                        for (int i = 0; i < this.sharpenLookup.length; i++) {
                            // arch is a tent over the 0..65535 range: 0 at both ends and 1 at norm
                            // 0.5, so i = 16384 gives norm 0.25, arch 0.5 and a slope halfway
                            // between 1 and saturationCurve.
                            final double norm = (double) i / 65535.0;
                            double arch;
                            if (norm > 0.5) {
                                arch = 2.0 * (1.0 - norm);
                            } else {
                                arch = 2.0 * norm;
                            }
                            final double slope = (this.saturationCurve - 1.0) * arch + 1.0;
                            // The curve pivots on 32768: ends keep slope 1, so i = 0 stays 0 and i
                            // = 65535 stays 65535, while with saturationCurve above 1 values below
                            // the pivot move down and values above it move up, then clamp keeps
                            // them in 0..maxValue.
                            this.sharpenLookup[i] = clamp(slope * ((double) i - 32768.0) + 32768.0, this.maxValue);
                        }

                    } else {

                        // Without a kernel the three stages are composed: t1 is the stretch, t2
                        // the contrast curve applied to t1, and lookupTable the saturation curve
                        // applied to t2.
                        double[] t1 = new double[(int) this.maxValue + 1];

                        for (int i = 0; i < t1.length; i++) {
                            if (i <= this.blackPoint) {
                                t1[i] = 0.0;
                            } else if (i >= this.whitePoint) {
                                t1[i] = this.maxValue;
                            } else {
                                t1[i] = power(((double) i - this.blackPoint) / this.scale, 1.0 / this.gamma) / this.gammaNorm;
                            }
                        }

                        double[] t2 = new double[(int) this.maxValue + 1];

                        for (int j = 0; j < t2.length; j++) {
                            // sharpening zero uses the fixed softness in contrastScale; otherwise
                            // the softness term grows with t1 and the factor is recomputed per
                            // entry so the curve still ends at maxValue.
                            if (this.sharpening == 0.0) {
                                // Example with maxValue 65535, floor 0 and softness 1000:
                                // contrastScale is 66535 and t1 = 32768 gives 66535 * 32768/33768,
                                // about 64565.
                                t2[j] = this.contrastScale * (t1[j] / (t1[j] + this.softness)) + this.floor;
                            } else {
                                // With sharpening 1 and softness 1000, t1 = 32768 gives radius
                                // about 1500 and an output of 67035 * 32768/34268, about 64101; at
                                // t1 = 65535 radius is 2000 and the output is exactly maxValue.
                                final double radius = (1.0 + this.sharpening * t1[j] / this.maxValue) * this.softness;
                                t2[j] = ((this.maxValue - this.floor) * (this.maxValue + radius) / this.maxValue) * (t1[j] / (t1[j] + radius)) + this.floor;
                            }
                        }
                        // The intermediate tables are local and dropped once composed, so only
                        // lookupTable stays on the worker.
                        t1 = null;

                        this.lookupTable = new double[(int) this.maxValue + 1];

                        final double GAMMA = 65539.00018;
                        this.saturationCurve = (GAMMA * (this.saturation + 65535.0)) / (65535.0 * (GAMMA - this.saturation));

                        for (int k = 0; k < this.lookupTable.length; k++) {
                            // The tent is evaluated on the contrast output t2, not on the index,
                            // so the saturation curve acts on the values the earlier stages
                            // produce.
                            final double norm = t2[k] / 65535.0;
                            double arch;
                            if (norm > 0.5) {
                                arch = 2.0 * (1.0 - norm);
                            } else {
                                arch = 2.0 * norm;
                            }
                            final double slope = (this.saturationCurve - 1.0) * arch + 1.0;
                            this.lookupTable[k] = clamp(slope * (t2[k] - 32768.0) + 32768.0, this.maxValue);
                        }
                        t2 = null;
                    }

                } else {
                    // A kernel without saturation needs only the clamped stretch, identical to the
                    // table built without preserveColor.
                    if (sharpenSigma != 0.0) {

                        this.lookupTable = new double[(int) this.maxValue + 1];

                        for (int i = 0; i < this.lookupTable.length; i++) {
                            if (i <= this.blackPoint) {
                                this.lookupTable[i] = 0.0;
                            } else if (i >= this.whitePoint) {
                                this.lookupTable[i] = this.maxValue;
                            } else {
                                this.lookupTable[i] = clamp(power(((double) i - this.blackPoint) / this.scale, 1.0 / this.gamma) / this.gammaNorm, this.maxValue);
                            }
                        }

                    } else {

                        // Without a kernel, contrast is composed onto the stretch held in t3, with
                        // the same two forms as in the saturated branch but clamped here because
                        // no saturation stage follows.
                        double[] t3 = new double[(int) this.maxValue + 1];

                        for (int i = 0; i < t3.length; i++) {
                            if (i <= this.blackPoint) {
                                t3[i] = 0.0;
                            } else if (i >= this.whitePoint) {
                                t3[i] = this.maxValue;
                            } else {
                                t3[i] = power(((double) i - this.blackPoint) / this.scale, 1.0 / this.gamma) / this.gammaNorm;
                            }
                        }

                        this.lookupTable = new double[(int) this.maxValue + 1];

                        if (this.sharpening == 0.0) {
                            for (int j = 0; j < this.lookupTable.length; j++) {
                                this.lookupTable[j] = clamp(this.contrastScale * (t3[j] / (t3[j] + this.softness)) + this.floor, this.maxValue);
                            }
                        } else {
                            for (int j = 0; j < this.lookupTable.length; j++) {
                                final double radius = (1.0 + this.sharpening * t3[j] / this.maxValue) * this.softness;
                                final double slope = (this.maxValue - this.floor) * (this.maxValue + radius) / this.maxValue;
                                this.lookupTable[j] = clamp(slope * (t3[j] / (t3[j] + radius)) + this.floor, this.maxValue);
                            }
                        }
                        t3 = null;
                    }

                }

            }

        } else {

            // Colour tree; its sub-tree without applySaturation repeats the single-band branches
            // exactly.
            if (!preserveColor) {

                this.lookupTable = new double[(int) this.maxValue + 1];

                for (int i = 0; i < this.lookupTable.length; i++) {
                    if (i <= this.blackPoint) {
                        this.lookupTable[i] = 0.0;
                    } else if (i >= this.whitePoint) {
                        this.lookupTable[i] = this.maxValue;
                    } else {
                        this.lookupTable[i] = clamp(power(((double) i - this.blackPoint) / this.scale, 1.0 / this.gamma) / this.gammaNorm, this.maxValue);
                    }
                }

            } else {
                // With applySaturation and no kernel the tables work in two steps: sharpenLookup
                // turns a value into a fraction and curveLookup maps that fraction, sampled at
                // 100001 points, to the output.
                if (applySaturation) {
                    if (this.saturation != 0.0) {
                        if (sharpenSigma != 0.0) {

                            // With a kernel this branch matches the single-band one: an unclamped
                            // stretch in lookupTable and the saturation curve over raw values in
                            // sharpenLookup.
                            this.lookupTable = new double[(int) this.maxValue + 1];

                            for (int i = 0; i < this.lookupTable.length; i++) {
                                if (i <= this.blackPoint) {
                                    this.lookupTable[i] = 0.0;
                                } else if (i >= this.whitePoint) {
                                    this.lookupTable[i] = this.maxValue;
                                } else {
                                    this.lookupTable[i] = power(((double) i - this.blackPoint) / this.scale, 1.0 / this.gamma) / this.gammaNorm;
                                }
                            }

                            this.sharpenLookup = new double[(int) this.maxValue + 1];

                            final double GAMMA = 65539.00018;
                            this.saturationCurve = (GAMMA * (this.saturation + 65535.0)) / (65535.0 * (GAMMA - this.saturation));

                            for (int i = 0; i < this.sharpenLookup.length; i++) {
                                final double norm = (double) i / 65535.0;
                                double arch;
                                if (norm > 0.5) {
                                    arch = 2.0 * (1.0 - norm);
                                } else {
                                    arch = 2.0 * norm;
                                }
                                final double slope = (this.saturationCurve - 1.0) * arch + 1.0;
                                this.sharpenLookup[i] = clamp(slope * ((double) i - 32768.0) + 32768.0, this.maxValue);
                            }

                        } else {

                            // The stretch goes into lookupTable on its own here, since contrast
                            // and saturation are tabulated by fraction rather than by value.
                            this.lookupTable = new double[(int) this.maxValue + 1];

                            for (int i = 0; i < this.lookupTable.length; i++) {
                                if (i <= this.blackPoint) {
                                    this.lookupTable[i] = 0.0;
                                } else if (i >= this.whitePoint) {
                                    this.lookupTable[i] = this.maxValue;
                                } else {
                                    this.lookupTable[i] = power(((double) i - this.blackPoint) / this.scale, 1.0 / this.gamma) / this.gammaNorm;
                                }
                            }

                            // t3 holds the contrast output for 100001 fractions j/100000 between 0
                            // and 1, before the saturation curve.
                            double[] t3 = new double[100001];

                            if (this.sharpening == 0.0) {
                                this.sharpenLookup = new double[(int) this.maxValue + 1];
                                for (int i = 0; i < this.sharpenLookup.length; i++) {
                                    // The fraction i/(i + softness) lies in 0..1, the range that
                                    // the index j/100000 of t3 and curveLookup covers; for example
                                    // i = 1000 with softness 1000 gives 0.5.
                                    this.sharpenLookup[i] = i / (i + this.softness);
                                }
                                for (int j = 0; j < t3.length; j++) {
                                    // Linear in the fraction: the fraction maxValue/(maxValue +
                                    // softness) that the table above gives for maxValue maps to
                                    // contrastScale times it plus floor, which equals maxValue,
                                    // the same end point as the composed curves.
                                    t3[j] = (this.contrastScale * j / 100000.0 + this.floor);
                                }
                            } else {

                                // With sharpening, softness is replaced per value by the growing
                                // radius, and t4 keeps the matching factor (maxValue -
                                // floor)(maxValue + radius)/maxValue for each value.
                                this.sharpenLookup = new double[(int) this.maxValue + 1];

                                double[] t4 = new double[(int) this.maxValue + 1];

                                for (int i = 0; i < this.sharpenLookup.length; i++) {
                                    final double radius = (1.0 + this.sharpening * i / this.maxValue) * this.softness;
                                    t4[i] = (this.maxValue - this.floor) * (this.maxValue + radius) / this.maxValue;
                                    this.sharpenLookup[i] = i / (i + radius);
                                }

                                for (int j = 0; j < t3.length; j++) {
                                    int index = (int) Math.round(j / 100000.0);
                                    t3[j] = (t4[index] * j / 100000.0 + this.floor);
                                }
                                t4 = null;
                            }

                            // The saturation curve is applied to each fraction's contrast output,
                            // so curveLookup goes straight from fraction to final value.
                            this.curveLookup = new double[100001];

                            final double GAMMA = 65539.00018;
                            this.saturationCurve = (GAMMA * (this.saturation + 65535.0)) / (65535.0 * (GAMMA - this.saturation));

                            for (int i = 0; i < this.curveLookup.length; i++) {
                                final double norm = t3[i] / 65535.0;
                                double arch;
                                if (norm > 0.5) {
                                    arch = 2.0 * (1.0 - norm);
                                } else {
                                    arch = 2.0 * norm;
                                }
                                final double slope = (this.saturationCurve - 1.0) * arch + 1.0;
                                this.curveLookup[i] = clamp(slope * (t3[i] - 32768.0) + 32768.0, this.maxValue);
                            }
                            t3 = null;
                        }

                    } else {
                        // applySaturation with saturation zero: the same tables as above, minus
                        // the saturation curve.
                        if (sharpenSigma != 0.0) {

                            // With a kernel only the clamped plain stretch is needed, as in the
                            // other kernel branches without saturation.
                            this.lookupTable = new double[(int) this.maxValue + 1];

                            for (int i = 0; i < this.lookupTable.length; i++) {
                                if (i <= this.blackPoint) {
                                    this.lookupTable[i] = 0.0;
                                } else if (i >= this.whitePoint) {
                                    this.lookupTable[i] = this.maxValue;
                                } else {
                                    this.lookupTable[i] = clamp(power(((double) i - this.blackPoint) / this.scale, 1.0 / this.gamma) / this.gammaNorm, this.maxValue);
                                }
                            }

                        } else {

                            // Unclamped stretch; the contrast step is tabulated by fraction below.
                            this.lookupTable = new double[(int) this.maxValue + 1];

                            for (int i = 0; i < this.lookupTable.length; i++) {
                                if (i <= this.blackPoint) {
                                    this.lookupTable[i] = 0.0;
                                } else if (i >= this.whitePoint) {
                                    this.lookupTable[i] = this.maxValue;
                                } else {
                                    this.lookupTable[i] = power(((double) i - this.blackPoint) / this.scale, 1.0 / this.gamma) / this.gammaNorm;
                                }
                            }

                            if (this.sharpening == 0.0) {

                                // Fraction i/(i + softness) for each sample value, the index side
                                // of the two-step lookup.
                                this.sharpenLookup = new double[(int) this.maxValue + 1];

                                for (int i = 0; i < this.sharpenLookup.length; i++) {
                                    this.sharpenLookup[i] = i / (i + this.softness);
                                }

                                this.curveLookup = new double[100001];

                                for (int j = 0; j < this.curveLookup.length; j++) {
                                    // Contrast output per fraction, clamped because no saturation
                                    // stage follows, so entry 0 is floor and a fraction of 1 gives
                                    // contrastScale + floor before the clamp.
                                    this.curveLookup[j] = clamp(this.contrastScale * j / 100000.0 + this.floor, this.maxValue);
                                }

                            } else {
                                // Sharpening variant: per-value radius and factor, as in the
                                // saturated branch.
                                this.sharpenLookup = new double[(int) this.maxValue + 1];
                                double t4[] = new double[(int) this.maxValue + 1];

                                for (int i = 0; i < this.sharpenLookup.length; i++) {
                                    final double radius = (1.0 + this.sharpening * i / this.maxValue) * this.softness;
                                    t4[i] = (this.maxValue - this.floor) * (this.maxValue + radius) / this.maxValue;;
                                    this.sharpenLookup[i] = i / (i + radius);
                                }

                                this.curveLookup = new double[100001];

                                for (int j = 0; j < this.curveLookup.length; j++) {
                                    int index = (int) Math.round(j / 100000.0);
                                    this.curveLookup[j] = clamp(t4[index] * j / 100000.0 + this.floor, this.maxValue);
                                }
                                t4 = null;
                            }

                        }

                    }

                } else {
                    // No applySaturation: from here on the branches are the same as the
                    // single-band ones under preserveColor, and filterImage uses the same task
                    // classes for them.
                    if (this.saturation != 0.0) {
                        if (sharpenSigma != 0.0) {

                            this.lookupTable = new double[(int) this.maxValue + 1];

                            for (int i = 0; i < this.lookupTable.length; i++) {
                                if (i <= this.blackPoint) {
                                    this.lookupTable[i] = 0.0;
                                } else if (i >= this.whitePoint) {
                                    this.lookupTable[i] = this.maxValue;
                                } else {
                                    this.lookupTable[i] = power(((double) i - this.blackPoint) / this.scale, 1.0 / this.gamma) / this.gammaNorm;
                                }
                            }

                            this.sharpenLookup = new double[(int) this.maxValue + 1];

                            final double GAMMA = 65539.00018;
                            this.saturationCurve = (GAMMA * (this.saturation + 65535.0)) / (65535.0 * (GAMMA - this.saturation));

                            for (int i = 0; i < this.sharpenLookup.length; i++) {
                                final double norm = (double) i / 65535.0;
                                double arch;
                                if (norm > 0.5) {
                                    arch = 2.0 * (1.0 - norm);
                                } else {
                                    arch = 2.0 * norm;
                                }
                                final double slope = (this.saturationCurve - 1.0) * arch + 1.0;
                                this.sharpenLookup[i] = clamp(slope * ((double) i - 32768.0) + 32768.0, this.maxValue);
                            }

                        } else {

                            // Stretch, contrast and saturation composed into lookupTable, matching
                            // the single LookupTableWorker2 batch in filterImage.
                            double[] t1 = new double[(int) this.maxValue + 1];

                            for (int i = 0; i < t1.length; i++) {
                                if (i <= this.blackPoint) {
                                    t1[i] = 0.0;
                                } else if (i >= this.whitePoint) {
                                    t1[i] = this.maxValue;
                                } else {
                                    t1[i] = power(((double) i - this.blackPoint) / this.scale, 1.0 / this.gamma) / this.gammaNorm;
                                }
                            }

                            double[] t2 = new double[(int) this.maxValue + 1];

                            for (int j = 0; j < t2.length; j++) {
                                if (this.sharpening == 0.0) {
                                    t2[j] = this.contrastScale * (t1[j] / (t1[j] + this.softness)) + this.floor;
                                } else {
                                    final double radius = (1.0 + this.sharpening * t1[j] / this.maxValue) * this.softness;
                                    t2[j] = ((this.maxValue - this.floor) * (this.maxValue + radius) / this.maxValue) * (t1[j] / (t1[j] + radius)) + this.floor;
                                }
                            }
                            t1 = null;

                            this.lookupTable = new double[(int) this.maxValue + 1];

                            final double GAMMA = 65539.00018;
                            this.saturationCurve = (GAMMA * (this.saturation + 65535.0)) / (65535.0 * (GAMMA - this.saturation));

                            for (int k = 0; k < this.lookupTable.length; k++) {
                                final double norm = t2[k] / 65535.0;
                                double arch;
                                if (norm > 0.5) {
                                    arch = 2.0 * (1.0 - norm);
                                } else {
                                    arch = 2.0 * norm;
                                }
                                final double slope = (this.saturationCurve - 1.0) * arch + 1.0;
                                this.lookupTable[k] = clamp(slope * (t2[k] - 32768.0) + 32768.0, this.maxValue);
                            }
                            t2 = null;
                        }

                    } else {
                        if (sharpenSigma != 0.0) {

                            this.lookupTable = new double[(int) this.maxValue + 1];

                            for (int i = 0; i < this.lookupTable.length; i++) {
                                if (i <= this.blackPoint) {
                                    this.lookupTable[i] = 0.0;
                                } else if (i >= this.whitePoint) {
                                    this.lookupTable[i] = this.maxValue;
                                } else {
                                    this.lookupTable[i] = clamp(power(((double) i - this.blackPoint) / this.scale, 1.0 / this.gamma) / this.gammaNorm, this.maxValue);
                                }
                            }

                        } else {

                            // Stretch and contrast composed and clamped, with no saturation stage.
                            double[] t3 = new double[(int) this.maxValue + 1];

                            for (int i = 0; i < t3.length; i++) {
                                if (i <= this.blackPoint) {
                                    t3[i] = 0.0;
                                } else if (i >= this.whitePoint) {
                                    t3[i] = this.maxValue;
                                } else {
                                    t3[i] = power(((double) i - this.blackPoint) / this.scale, 1.0 / this.gamma) / this.gammaNorm;
                                }
                            }

                            this.lookupTable = new double[(int) this.maxValue + 1];

                            if (this.sharpening == 0.0) {
                                for (int j = 0; j < this.lookupTable.length; j++) {
                                    this.lookupTable[j] = clamp(this.contrastScale * (t3[j] / (t3[j] + this.softness)) + this.floor, this.maxValue);
                                }
                            } else {
                                for (int j = 0; j < this.lookupTable.length; j++) {
                                    final double radius = (1.0 + this.sharpening * t3[j] / this.maxValue) * this.softness;
                                    final double slope = (this.maxValue - this.floor) * (this.maxValue + radius) / this.maxValue;
                                    this.lookupTable[j] = clamp(slope * (t3[j] / (t3[j] + radius)) + this.floor, this.maxValue);
                                }
                            }
                            t3 = null;
                        }

                    }

                }
            }
        }

    }

    /**
     * Fills saturationTable with a weight between 0 and 1 for each fraction i/100000: zero up to
     * the threshold, a square-root rise above it, and above 0.75 the rise multiplied by a falling
     * factor.
     */
    private void buildSaturationTable(double shadowThreshold) {

        this.saturationTable = new double[100001];

        final double power = 4.0;

        for (int i = 0; i <= 100000; i++) {
            // With shadowThreshold 0.1 every index up to 10000 gets 0, so the lowest tenth of the
            // range gets no weight.
            if (i <= 100000.0 * shadowThreshold) {
                this.saturationTable[i] = 0.0;
            } else if (i >= 75000.0) {
                this.saturationTable[i] = (double) i / 100000.0 - shadowThreshold;
                this.saturationTable[i] = this.saturationTable[i] / (1.0 - shadowThreshold);
                this.saturationTable[i] = Math.sqrt(this.saturationTable[i]);
                final double p = (1.0 - this.saturationTable[i]) * power;
                this.saturationTable[i] = this.saturationTable[i] * p;
            } else {
                // Between the threshold and 0.75 the weight is sqrt((f - threshold)/(1 -
                // threshold)); with threshold 0.1, i = 50000 gives sqrt(0.444), about 0.667.
                this.saturationTable[i] = (double) i / 100000.0 - shadowThreshold;
                this.saturationTable[i] = this.saturationTable[i] / (1.0 - shadowThreshold);
                this.saturationTable[i] = Math.sqrt(this.saturationTable[i]);
            }
            // With shadowThreshold below 1 neither formula exceeds 1, since the square-root value
            // stays within 0..1 and 4x(1 - x) peaks at 1.
            if (this.saturationTable[i] > 1.0) {
                this.saturationTable[i] = 1.0;
            }
        }

    }

    /**
     * Maps a value in 0..1 to the nearest of the 100001 table entries; inputs at or above 1 use
     * the last entry and inputs at or below 0 return 0 without reading the table, so any double is
     * a valid input.
     */
    final double lookupSaturation(double val) {

        if (val >= 1.0) {
            return this.saturationTable[(int) Math.round(100000.0)];
        }

        if (val <= 0.0) {
            return 0.0;
        }

        // Rounds to the nearest entry: 0.123456 gives round(12345.6) = 12346.
        final int index = (int) Math.round(val * 100000.0);

        return this.saturationTable[index];
    }

    /**
     * Called by SwingWorker on the event dispatch thread after filterImage returns or the worker
     * is cancelled.
     */
    @Override
    public void done() {

        // get does not block here because the background work has already ended; its exceptions
        // are caught and discarded, and task failures were already reported through
        // WorkerErrorDialog in filterImage.
        try {
            get();
        } catch (InterruptedException ie) {
        } catch (ExecutionException ee) {
        } catch (CancellationException ce) {
        }

        // Repeats the clearing at the end of filterImage so the image and tables are released even
        // after an early return on cancellation or failure.
        this.sources = null;
        this.kernel = null;
        this.samples = null;
        this.pixelData = null;
        this.saturationTable = null;
        this.lookupTable = null;
        this.sharpenLookup = null;
        this.curveLookup = null;

    }

    /**
     * Bounds a to 0..b, testing the upper bound first, so clamp(70000, 65535) gives 65535 and
     * clamp(-3, 65535) gives 0; a NaN fails both comparisons and is returned as it is.
     */
    static double clamp(double a, double b) {

        if (a > b) {
            a = b;
        }
        if (a < 0.0) {
            a = 0.0;
        }

        return a;
    }

    /**
     * SwingWorker calls this on its background thread; all the work happens in filterImage, whose
     * null result is what get returns.
     */
    @Override
    protected Object doInBackground() {
        return filterImage();
    }

}
