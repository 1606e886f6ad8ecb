package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Bilinear resampling engine. Handles both mono and multi-plane images.
 * The rows of the output are split over DrizzleRowWorker tasks; this SwingWorker
 * polls those tasks to check for completion or cancellation.
 */
public class BilinearResampler extends SwingWorker {

    // dimensions
    int width;
    int height;
    int planeCount;
    int offsetX;
    int offsetY;

    //  scaling and center implementation
    double scaleX;
    double centerX;
    double centerY;

    // precomputing
    double[] coefficients;
    String label;

    // recreated kernel
    double[] kernelWeights;
    int kernelSize;
    int kernelHalfSize;
    double kernelSamplesPerUnit;
    private double halfKernelWidth;

    // the float image for resampling
    float[][][] inputPixels;

    // contains the image to be filled up
    WritableRaster raster;

    // reference to frame details table
    Object[][] frameTable;

    // size in pixels of resampling kernel
    private double radius;
    // shift passed to the row workers
    private double shift;

    /**
     * @param inputPixels the image used for sourcing
     * @param raster      the raster to be filled
     * @param width       the new image width
     * @param offsetX     the registration shift in X direction
     * @param offsetY     the registration shift in y direction
     * @param height      the new image height
     * @param scaleX      scale factor in x direction
     * @param centerX     translation center in x direction, center being at x=0
     * @param centerY     translation center in y direction, center being at y=0
     * @param frameTable  the frame details table
     * @param label       label of this resample
     * @param shift       shift passed to the row workers
     * @param coefficients  coefficients array
     * @param radius      size in pixels of the resampling kernel
     */
    public BilinearResampler(float[][][] inputPixels, WritableRaster raster,
                           int width, int offsetX, int offsetY, int height, double scaleX, double centerX, double centerY, Object[][] frameTable,
                           String label, double shift, double[] coefficients, double radius) {

        // Local variables
        this.frameTable = frameTable;
        // new raster to be filled
        this.width = width;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.height = height;
        this.scaleX = scaleX;
        this.centerX = centerX;
        this.centerY = centerY;
        this.coefficients = coefficients;
        this.label = label;
        this.inputPixels = inputPixels;
        this.raster = raster;
        this.planeCount = inputPixels.length;
        this.shift = shift;
        this.radius = radius;
    }

    /**
     * Perform the resample function of this class
     *
     * @return the filled WritableRaster
     */
    protected WritableRaster resample() {
        // check for cancel button clicked
        if (isCancelled()) return null;
        // Runs on the worker thread. It returns the filled raster, or null on cancel.
        setProgress(Math.min(1, 100));

        // number of frames in the frame table
        int frameCount = frameTable.length;
        // flag for multi-plane files
        boolean multiPlane = ((planeCount == frameCount) && (planeCount!=1));

        // resampling kernel
        kernelSize = (int)Math.ceil(2 * radius);
        if ((kernelSize & 1) == 0) kernelSize++; // ensure that kernelSize is odd: xxx0xxx
        halfKernelWidth = (kernelSize-1)/2.0;
        kernelHalfSize = (kernelSize-1)/2;

        buildKernel(radius);

        // number of threads to split the rows over
        int numberOfThreads = TalbeVik.threadCount;
        // check for cancel button clicked
        if (isCancelled()) return null;
        setProgress(Math.min(5, 100));
        // row-wise splitting
        final int numberOfSlices = height / numberOfThreads + 1;
        int[][] rowCoordinates = new int[numberOfThreads][2];
        DrizzleRowWorker[] workers = new DrizzleRowWorker[rowCoordinates.length];
        for (int j = 0; j < numberOfThreads; j++) {
            rowCoordinates[j][0] = j * numberOfSlices;
            rowCoordinates[j][1] = (j * numberOfSlices) + numberOfSlices;
        }
        // create the executionList for a multicore implementation over images
        for (int k = 0; k < numberOfThreads; k++) {
            // one worker per row slice
            workers[k] = new DrizzleRowWorker(this, rowCoordinates[k][0], rowCoordinates[k][1], shift, multiPlane);
            // run in the worker executor
            TalbeVik.workerExecutor.submit(workers[k]);
        }
        // check for completion and progress
        for (int k = 0; k < numberOfThreads; k++) {
            // check for done
            while (!workers[k].isDone()) {
                // small sleep
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupted sleep turns into a cancel of the whole resample through the
                    // check just below.
                    this.cancel(true);
                }
                // check for cancel button clicked
                if (isCancelled()) {
                    // cancel all threads and execute cancel
                    for (int j = 0; j < workers.length; j++) {
                        if (workers[j] != null) {
                            if (!workers[j].isDone()) workers[j].cancel(true);
                            workers[j] = null;
                        }
                    }
                    // cleanup temp row coordinates
                    rowCoordinates = null;
                    workers = null;
                    return null;
                }
                // get the progress of the first thread
                if (k == 0) {
                    // Only the first slice reports progress, scaled into 10..95.
                    setProgress(Math.min(10 + (int) (workers[k].getProgress()*0.85), 100));
                }
            }
            // at this point, execution of the current thread is done
            try {
                // get() rethrows any row-worker failure. Every kind of failure cancels all
                // remaining slices.
                workers[k].get();
                // make the instance null
                workers[k] = null;
            } catch (InterruptedException e) {
                this.cancel(true);
            } catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, new String("BilinearResamplerWorker"));
                this.cancel(true);
            } catch (CancellationException e) {
                this.cancel(true);
            }
            // check for cancel button clicked
            if (isCancelled()) {
                // cancel all threads and execute cancel
                for (int j = 0; j < workers.length; j++) {
                    if (workers[j] != null) {
                        if (!workers[j].isDone()) workers[j].cancel(true);
                        workers[j] = null;
                    }
                }
                // cleanup temp row coordinates
                rowCoordinates = null;
                workers = null;
                return null;
            }
        }
        // cleanup temp row coordinates
        rowCoordinates = null;

        // check for cancel button clicked
        if (isCancelled()) return null;
        setProgress(Math.min(95, 100));

        // cleanup
        inputPixels = null;
        frameTable = null;

        // done here
        setProgress(Math.min(100, 100));
        return raster;
    }

    @Override
    public void done() {
        // check SwingWorker status
        try {
            // Any exception from the resample is reported here, with no result returned. The
            // references are then dropped whether or not the run succeeded.
            this.get();
        } catch (InterruptedException ignored) {
            // worker is cancelled from the thread
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("BilinearResampler"));
        } catch (CancellationException ignored) {
            // worker is cancelled
        }

        // cleanup
        inputPixels = null;
        raster = null;
        frameTable = null;
        label = null;
        coefficients = null;
    }

    /**
     * Clamps a value between 0 and maximum value
     *
     * @param v      value to be clamped
     * @param maximum maximum allowed value
     * @return clamped value
     */
    static double clamp(double v, double maximum) {
        // Note the lower bound is always 0. NaN passes through unchanged.
        if (v > maximum) {
            v = maximum;
        }
        if (v < 0.0) {
            v = 0;
        }
        return v;
    }

    /**
     * Make the array with values for the triangular (bilinear) kernel
     */
    private void buildKernel(double radius) {
        // resolution of sampling: 100000  or 1/100000th of a pixel
        kernelSamplesPerUnit = (double) 100000;
        // create new kernel weight table
        kernelWeights = new double[(int)Math.ceil(2 * (halfKernelWidth * kernelSamplesPerUnit) + 1)];
        // fill with relative (subpixel) pixel coordinates
        for (int i=0; i<kernelWeights.length; i++) {
            // start at x = -halfKernelWidth of kernel center: fill in intervals of (1/kernelSamplesPerUnit th of a pixel)
            double x = (-halfKernelWidth+(double)i/kernelSamplesPerUnit)/radius;
            // filling parameters and formula for the kernel function
            if (Math.abs(x)<1) {
                kernelWeights[i] = 1-Math.abs(x);
            } else {
                kernelWeights[i] = 0;
            }
        }
    }

    // doInBackground is executed in a separate thread by Swing
    @Override
    protected Object doInBackground() {
        return this.resample();
    }
}
