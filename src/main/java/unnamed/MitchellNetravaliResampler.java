/*
 * Resamples multi-band float source data into a WritableRaster on a SwingWorker background thread,
 * using a Mitchell-Netravali cubic kernel. The constructor only stores inputs. resample, run from
 * doInBackground, decides between shared and per-band transforms and fills a kernel lookup table.
 * It then splits the destination rows into ranges and submits one ClampedResampleBandWorker per
 * range, each given this object. It waits on the tasks in order; if a task fails or this worker is
 * cancelled, it cancels the unfinished tasks and returns null, otherwise it returns the raster.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class MitchellNetravaliResampler extends SwingWorker {

    WritableRaster output;
    Object[][] transforms;
    int sourceWidth;
    int sourceHeight;
    int destWidth;
    int destHeight;
    int bandCount;
    double originX;
    double originY;
    double zoomFactor;

    private double sharpness;
    double[] transformParams;
    String filterName;

    /**
     * Kernel values sampled tableResolution times per unit; entry i holds the kernel at (i /
     * tableResolution - kernelHalfWidth) / filterScale.
     */
    double[] kernelTable;
    private double kernelHalfWidth;
    double tableResolution;

    private double paramB;
    private double paramC;

    int kernelSize;
    int kernelRadius;
    boolean clampToRange;
    private double filterScale;
    /**
     * Indexed first by band; its length sets bandCount.
     */
    float[][][] sourceData;

    public MitchellNetravaliResampler(float[][][] sourceData, WritableRaster raster,
            int sourceWidth, int sourceHeight,
            int destWidth, int destHeight, double originX, double originY,
            double zoomFactor, Object[][] transforms, String filterName, double sharpness,
            double[] transformParams, boolean constrainRange,
            double cutoff, double paramB, double paramC) {

        this.transforms = transforms;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.destWidth = destWidth;
        this.destHeight = destHeight;
        this.originX = originX;
        this.originY = originY;
        this.zoomFactor = zoomFactor;
        this.transformParams = transformParams;
        this.filterName = filterName;
        this.sourceData = sourceData;

        this.output = raster;
        this.bandCount = sourceData.length;

        this.sharpness = sharpness;
        this.paramB = paramB;
        this.paramC = paramC;

        this.clampToRange = constrainRange;
        this.filterScale = cutoff;

    }

    protected WritableRaster resample() {
        if (isCancelled()) {
            return null;
        }

        boolean perBandTransform = true;

        setProgress(Math.min(1, 100));
        // check planes
        int refTransfoms = transforms.length;
        // CASE 1 - per band transforms
        if (bandCount == refTransfoms && bandCount != 1) {
            perBandTransform = true;
        } else {
            perBandTransform = false;
        }

        /**
         * KERNEL 1 establish size and parameters
         */
        kernelSize = (int) Math.ceil(4 * filterScale);

        if ((kernelSize & 0x1) == 0) {
            kernelSize += 1;
        }
        kernelHalfWidth = (kernelSize - 1) / 2;
        kernelRadius = (kernelSize - 1) / 2;

        // build lookup table, use the dedicated function for Mitchell-Netravali
        buildKernel(paramB, paramC, filterScale);

        /**
         * ACTUAL DISTORTION
         */
        int nthreads = TalbeVik.threadCount;

        if (isCancelled()) {
            return null;
        }
        setProgress(Math.min(5, 100));

        // Adding one rounds the rows per task up, so the last range can run past destHeight: 100
        // rows over 4 tasks gives 26 per task and ranges 0-26, 26-52, 52-78 and 78-104.
        int nrows = destHeight / nthreads + 1;

        int[][] rows = new int[nthreads][2];
        for (int t = 0; t < nthreads; t++) {
            rows[t][0] = t * nrows;
            rows[t][1] = t * nrows + nrows;
        }
        ClampedResampleBandWorker[] workers = new ClampedResampleBandWorker[nthreads];
        for (int i = 0; i < nthreads; i++) {
            // producers
            workers[i] = new ClampedResampleBandWorker(this, rows[i][0], rows[i][1], sharpness, perBandTransform);
            // run them
            TalbeVik.workerExecutor.submit(workers[i]);
        }
        // Tasks are awaited in submission order, polling every 100 ms; an interrupt during the
        // sleep cancels this worker, and the check that follows then cancels every unfinished
        // task.
        for (int t = 0; t < nthreads; t++) {
            while (!workers[t].isDone()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    cancel(true);
                }
                if (isCancelled()) {
                    for (int n = 0; n < workers.length; n++) {
                        if (workers[n] != null) {
                            if (!workers[n].isDone()) {
                                workers[n].cancel(true);
                            }
                            workers[n] = null;
                        }
                    }

                    workers = null;
                    rows = null;
                    return null;
                }

                // update progress
                if (t == 0) {
                    double progress = workers[t].getProgress();
                    int iProg = 10 + (int) (0.85 * progress);
                    setProgress(Math.min(iProg, 100));
                }
            }
            // wait for the worker's result
            try {
                // get rethrows a task's failure as ExecutionException, which shows an error dialog
                // and cancels this worker; the isCancelled check below then stops the remaining
                // tasks.
                workers[t].get();

                workers[t] = null;

            } catch (InterruptedException ex) {
                cancel(true);
            } catch (ExecutionException ex) {
                WorkerErrorDialog.showWorkerError(ex, new String("MitchelNetravaliResamplerWorker"));
                cancel(true);
            } catch (CancellationException ex) {
                cancel(true);
            }
            if (isCancelled()) {
                for (int n = 0; n < workers.length; n++) {
                    if (workers[n] != null) {
                        if (!workers[n].isDone()) {
                            workers[n].cancel(true);
                        }
                        workers[n] = null;
                    }
                }
                workers = null;
                rows = null;
                return null;
            }
        }
        workers = null;
        rows = null;
        if (isCancelled()) {
            return null;
        }
        setProgress(Math.min(95, 100));
        sourceData = null;
        /**
         * END ACTUAL RESAMPLING
         */
        // clear some memory
        transforms = null;
        setProgress(Math.min(100, 100));
        return output;
    }

    @Override
    public void done() {
        // get surfaces whatever resample threw; interruption and cancellation are ignored, and in
        // each case the large references are cleared afterwards.
        try {
            get();
        } catch (InterruptedException exxi) {
        } catch (ExecutionException x) {
            WorkerErrorDialog.showWorkerError(x, new String("MitchellNetravaliCubicFilterResampler"));
        } catch (CancellationException ex) {
        }

        sourceData = null;
        output = null;
        transforms = null;
        filterName = null;
        transformParams = null;
    }

    /**
     * clamps a value to the range 0 to maxValue
     */
    static double clampValue(double inValue, double maxValue) {

        // The upper bound is applied first, so a negative maxValue yields 0: clampValue(300, 255)
        // is 255 and clampValue(-3, 255) is 0.
        if (inValue > maxValue) {
            inValue = maxValue;
        }
        if (inValue < 0) {
            inValue = 0;
        }
        return inValue;
    }

    /**
     * Mitchell-Netravali cubic-convolution kernel
     */
    private void buildKernel(double paramB, double paramC, double kernelScale) {

        double x, y;
        // With kernelHalfWidth 2 the table gets 2 * 2 * 1e5 + 1 = 400001 entries, covering
        // positions -2 to 2 in steps of 1e-5.
        tableResolution = 1.0E5;

        // prepare kernel arrays and values
        kernelTable = new double[(int) Math.ceil(kernelHalfWidth * 2 * tableResolution + 1)];

        // filter and store cubic coefficients
        for (int i = 0; i < kernelTable.length; i++) {

            // argument in the range -kernelHalfWidth to kernelHalfWidth, divided by kernelScale
            x = (-kernelHalfWidth + ((double) i / tableResolution)) / kernelScale;
            // Piecewise cubic: one branch for |x| < 1, one for 1 <= |x| < 2, zero beyond. At x = 0
            // the value is (6 - 2B) / 6, so B = C = 1/3 gives about 0.889; dividing x by
            // kernelScale stretches the curve when it exceeds 1.
            if ((Math.abs(x)) < 1.0) {
                y = (1.0 / 6.0) * ((12 - 9 * paramB - 6 * paramC) * +Math.abs(x * x * x)
                        + (-18 + 12 * paramB + 6 * paramC) * (x * x)
                        + 6 - 2 * paramB);
            } else if ((Math.abs(x) >= 1.0) && (Math.abs(x) < 2.0)) {
                y = (1.0 / 6.0) * ((-paramB - 6 * paramC) * +Math.abs(x * x * x)
                        + (6 * paramB + 30 * paramC) * (x * x)
                        + (-12 * paramB - 48 * paramC) * Math.abs(x)
                        + 8 * paramB + 24 * paramC);
            } else {
                y = 0;
            }

            // store value
            kernelTable[i] = y;
        }

    }

    @Override
    protected Object doInBackground() {
        return resample();
    }
}
