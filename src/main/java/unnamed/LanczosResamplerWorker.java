package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Resamples layers with a sampled Lanczos kernel, splitting the output rows across RangeResampler
 * tasks on the shared thread pool.
 */
public class LanczosResamplerWorker extends SwingWorker {
    WritableRaster resultRaster;
    Object[][] sourceFrames;
    int channelCount;
    int outWidth;
    int outHeight;
    int rowCount;
    int layerCount;
    double distortionA;
    double distortionB;
    double distortionC;
    private double distortionD;
    private int lobes;
    double[] stampValues;
    String taskName;
    double[] kernel; // sampled Lanczos weights
    private double kernelRadius;
    double kernelResolution;
    int kernelSize;
    int kernelHalfWidth;
    boolean frameMatched;
    private double scaleFactor;
    float[][][] layers;

    public LanczosResamplerWorker(float[][][] layers, WritableRaster resultRaster, int channelCount, int outWidth, int outHeight, int rowCount, double distortionA, double distortionB, double distortionC,
                                    Object[][] frameData, String label, double distortionD, int lobes, double[] stampValues, boolean frameMatched, double scaleFactor) {
        this.sourceFrames = frameData;
        this.channelCount = channelCount;
        this.outWidth = outWidth;
        this.outHeight = outHeight;
        this.rowCount = rowCount;
        this.distortionC = distortionC;
        this.distortionA = distortionA;
        this.distortionB = distortionB;
        this.stampValues = stampValues;
        this.taskName = label;
        this.layers = layers;
        this.resultRaster = resultRaster;
        this.layerCount = layers.length;
        this.distortionD = distortionD;
        this.lobes = lobes; // 2 for Lanczos-2, 3 for Lanczos-3, etc.
        this.frameMatched = frameMatched;
        this.scaleFactor = scaleFactor;
    }

    protected WritableRaster resample() {
        if (isCancelled()) {return null;}
                setProgress(Math.min(1, 100));
        int numFrames = sourceFrames.length;
        // Each layer gets its own transform only when there is one frame per layer and more than
        // one layer.
        boolean perFrame = (layerCount == numFrames && layerCount != 1) ? true : false;
        // Kernel spans 2*lobes source pixels scaled by scaleFactor; an even result is bumped to
        // odd, e.g. lobes 3 and scale 1 give 6, then 7.
        kernelSize = (int) Math.ceil(2.0 * lobes * scaleFactor);
        // odd size kernels have a well defined value at the central position of 0,0
        if ((kernelSize & 1) == 0) {kernelSize++;}
        // Integer division before widening, so kernelRadius is a whole number: size 7 gives 3.
        kernelRadius = (kernelSize - 1) / 2;
        kernelHalfWidth = (kernelSize - 1) / 2;
        buildLanczosKernel(lobes, scaleFactor);
        int nThreads = TalbeVik.threadCount;
        if (isCancelled()) {return null;}
        setProgress(Math.min(10, 100));
        // step value for row ranges to insure correct number of rows (no fewer, some number greater)
        int step = rowCount / nThreads + 1;
        // row ranges for each thread
        int[][] procRanges = new int[nThreads][2];
        for (int th = 0; th < nThreads; th++) {
            procRanges[th][0] = th * step;
            procRanges[th][1] = th * step + step;
        }
        RangeResampler[] worker = new RangeResampler[nThreads];
        // set up thread workers and execute them via the thread pool
        for (int th = 0; th < nThreads; th++) {
            worker[th] = new RangeResampler(this, procRanges[th][0], procRanges[th][1], distortionD, perFrame);
            TalbeVik.threadPool.submit(worker[th]);
        }
        // poll for completion and cancellation                    
        for (int th = 0; th < nThreads; th++) {
            // Polls every 100 ms so cancellation of this worker is noticed and passed on to all
            // range workers.
            while (!worker[th].isDone()) {
                // worker[th] must be not null and not done to get here
                try {Thread.sleep(100);} 
                catch (InterruptedException iex) {cancel(true);}
                if (isCancelled()) {
                    // cancel all subordinate rangeResampler workers
                    for (int i = 0; i  < worker.length; i++) {
                        if (worker[i] == null) {continue;}
                        if (!worker[i].isDone()) {worker[i].cancel(true);}
                        worker[i] = null;
                    }
                    worker = null;
                    return null;
                }
                // track the first worker's progress and generate a consolidated percent complete
                if (th == 0) {
                    // Progress is taken from the first range worker only, scaled into the 10..95
                    // percent band.
                    int percentComplete = (int) (worker[th].getProgress() * 0.85) + 10;
                    setProgress(Math.min(percentComplete, 100));
                }
            }
            try {
                worker[th].get();
                worker[th] = null;
            }
            catch (InterruptedException iex) {cancel(true);}
            catch (ExecutionException eex) {
                WorkerErrorDialog.showWorkerError(eex, new String("LanczosResamplerWorker"));
                // A failure in any range worker cancels the whole resample and the remaining
                // workers.
                cancel(true);
            } catch (CancellationException cex) {
                cancel(true);
            }
            if (isCancelled()) {
                // cancel all remaining subordinate rangeResampler workers
                for (int i = 0; i  < worker.length; i++) {
                    if (worker[i] == null) {continue;}
                    if (!worker[i].isDone()) {worker[i].cancel(true);}
                    worker[i] = null;
                }
                worker = null;
                return null;
            }
        }
        worker = null;
        procRanges = null;
        if (isCancelled()) {return null;}
    setProgress(Math.min(95, 100));
    kernel = null;
    layers = null;
    sourceFrames = null;
    setProgress(Math.min(100, 100));
    return resultRaster;
    }

    public void done() {
        try {
            get();
        } catch (InterruptedException iex) {} 
        catch (ExecutionException eex) { 
            WorkerErrorDialog.showWorkerError(eex, new String("LanczosResampler")); 
        } catch (CancellationException cex) {}
        layers = null;
        resultRaster = null;
        sourceFrames = null;
        taskName = null;
        stampValues = null;
        kernel = null;
    }

    /**
     *
     * @param x - the value to clamp
     * @param max - the upper limit at which values are clamped
     * @return x limited to the range 0..max
     */
    static double clamp(double x, double max) {
        if (x > max) {x = max;}
        if (x < 0) {x = 0;}
        return x;
    }

    private void buildLanczosKernel(int order, double scaleFactor) {
        // kernel samples are taken at (1/kernelResolution) intervals
        kernelResolution = 100000;
        // 100000 samples per kernel unit; radius 3 gives 600001 doubles.
        kernel = new double[ (int) Math.ceil((2 * kernelRadius) * kernelResolution + 1) ];
        double pi2 = Math.PI * Math.PI;
        for (int i = 0; i < kernel.length; i++) {
            // position on the x axis of one-dim lanczos
            double x = (-kernelRadius + (i / kernelResolution)) / scaleFactor;
            // sin(pi x)sin(pi x/a)/x^2 is 0/0 at x = 0, where its limit is 1.
            if (x == 0) {
                kernel[i] = 1; // this is the max value for Lanczos
            } else {
                // calculate the Lanczos value at point x
                kernel[i] = (order * Math.sin(Math.PI * x) * Math.sin(Math.PI * x / order)) / (pi2 * x * x);
            }
        }
    }

    @Override
    protected Object doInBackground() {
        return resample();
    }

}
