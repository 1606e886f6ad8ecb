/*
 * Builds the binary star mask in stages. First the luminosity is smoothed with a Gaussian kernel,
 * and the result is median filtered to estimate the background. That background is subtracted from
 * the raw luminosity, the noise of the remainder is estimated, and pixels above three times that
 * noise are marked by parallel row workers. Each stage is submitted to its own pool and polled
 * until it is done, and a cancellation of this worker is passed on to the running stage. The
 * results stay on the owner: buffer holds the background-subtracted image, threshold the one-sigma
 * noise, and starMask the 0/255 map that StarCandidateWorker reads next.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * <b>StarMapWorker</b> is a <i>SwingWorker</i> class that creates
 * a binary map ("star map") from the luminosity buffer, classifying the
 * pixels as belonging to a star (255) or not (0).
 */
public class StarMapWorker extends SwingWorker {

    final PsfStarAnalyser owner;


    /**
     * Creates the worker for the given PsfStarAnalyser.
     *
     */
    public StarMapWorker(PsfStarAnalyser owner){
        super();
        this.owner = owner;
    }


    /**
     * Creates the star map: the luminosity is convolved with a kernel, a median filtered
     * background is subtracted, the noise is estimated and all pixels above three times
     * the noise level are marked.
     * <p>
     * @return Null; the star map is written to the star mask of the analyser.
     */
    protected Void computeStarMap() {
        ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.label+": creating star map...");

        // This window size is passed to MedianDPFilterWorker.
        int filterSize = 15;

        //convolve with Gaussian kernel
        ConvolutionTask convoluteWithGaussian = new ConvolutionTask(owner.luminosity,owner.width,owner.height,
                                                                    owner.normFactor,
                                                                    GaussianKernels.scaledGaussianKernel(9.0),
                                                                    0.0);
        WorkerPools.convolutionPool.submit(convoluteWithGaussian);

        // The worker polls every 50 ms instead of blocking, so it can see its own cancellation and
        // cancel the convolution too. An interrupted sleep only ends that wait early.
        while (!convoluteWithGaussian.isDone()) {
            try { Thread.sleep(50); } catch (InterruptedException ignored) {}
            if (isCancelled()) {
                convoluteWithGaussian.cancel(true);
                convoluteWithGaussian = null;
                return null;
            }
        }

        double[] buffer=null;
        // Every failure of the subtask cancels this worker. The isCancelled check below then stops
        // the method before the null buffer is used.
        try { buffer = (double[]) convoluteWithGaussian.get(); }
        catch (InterruptedException ignored) { cancel(true); }
        catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e,new String("ConvoluteChannelWithKernel"));
            cancel(true);
        }
        catch (CancellationException ignored) { cancel(true); }
        convoluteWithGaussian = null;
        if (isCancelled()) { return null; }

        //filter: DP median
        MedianDPFilterWorker applyDPFilter = new MedianDPFilterWorker(buffer, owner.width, owner.height, filterSize,1);
        WorkerPools.medianPool.submit(applyDPFilter);

        while (!applyDPFilter.isDone()) {
            try { Thread.sleep(50); } catch (InterruptedException ignored) {}
            if (isCancelled()) {
                applyDPFilter.cancel(true);
                applyDPFilter = null;
                return null;
            }
        }

        // owner.buffer first holds the smoothed, median-filtered background and is only
        // overwritten by the subtraction below.
        try { owner.buffer = (double[]) applyDPFilter.get(); }
        catch (InterruptedException ignored) { cancel(true); }
        catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("MedianDPDoubleFilter"));
            cancel(true);
        }
        catch (CancellationException ignored) { cancel(true); }
        applyDPFilter = null;
        buffer = null;

        if (isCancelled()) { return null; }

        //subtract the Filtered buffer from the luminosity buffer
        int pixelCount = owner.luminosity.length;

        for (int index=0; index<pixelCount; index++) {
            // Each pixel becomes luminosity minus background, for example 120 - 100 = 20. Negative
            // values are kept.
            owner.buffer[index] = owner.luminosity[index]-owner.buffer[index];
        }
        if (isCancelled()) { return null; }

        //estimate Gaussian noise level
        MultiResolutionNoiseWorker estimateGaussianNoise = new MultiResolutionNoiseWorker(null, owner.buffer,
                                                                                          owner.width, owner.height,
                                                                                          32,true);
        // The noise estimate runs on the background-subtracted buffer and is polled every 100 ms.
        WorkerPools.noisePool.submit(estimateGaussianNoise);

        while (!estimateGaussianNoise.isDone()) {
            try { Thread.sleep(100); } catch (InterruptedException ignored) {}
            if (isCancelled()) {
                estimateGaussianNoise.cancel(true);
                estimateGaussianNoise = null;
                return null;
            }
        }

        Object[] results = null;
        try { results = (Object[]) estimateGaussianNoise.get(); }
        catch (InterruptedException ignored) { cancel(true); }
        catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
            cancel(true);
        }
        catch (CancellationException ignored) { cancel(true); }
        estimateGaussianNoise = null;
        if (isCancelled()) { return null; }

        // The first entry of the first result array is taken as the one-sigma noise.
        // StarCandidateWorker later counts region flux in units of this value.
        double[] sigma = (double[]) results[0];
        owner.threshold = sigma[0];
        results = null;
        sigma = null;
        double kappa = 3.0;

        // For example, a sigma of 5 marks only pixels whose background-subtracted value is above
        // 15.
        double threshold = kappa*owner.threshold;

        // One row worker is created per chunk, with TalbeVik.chunkCount chunks.
        int numberOfThreads = TalbeVik.chunkCount;
        int chunkSizeRows = owner.height-2*owner.margin/numberOfThreads+1;
        int[][] rowsRange = new int[numberOfThreads][2];
        for (int t =0; t<numberOfThreads; t++) {
            rowsRange[t][0] = owner.margin+t*chunkSizeRows;
            rowsRange[t][1] = owner.margin+t*chunkSizeRows+chunkSizeRows;
            // The clamps keep every row range inside margin to height-margin. Ranges that would
            // start past the last usable row shrink to that row only; marking it twice is
            // harmless, because workers only ever write 255.
            if (rowsRange[t][0]>owner.height-owner.margin-1) { rowsRange[t][0] = owner.height-owner.margin-1; }
            if (rowsRange[t][1]>owner.height-owner.margin) { rowsRange[t][1] = owner.height-owner.margin; }
        }

        // The mask must be zeroed before the workers start, because they only set pixels above the
        // threshold and never clear any.
        owner.starMask = new int[owner.width*owner.height];
        StarMapRowWorker[] createStarMap = new StarMapRowWorker[numberOfThreads];

        for (int t = 0; t<numberOfThreads; t++) {
            createStarMap[t] = new StarMapRowWorker(owner, rowsRange[t][0],
                                                    rowsRange[t][1],
                                                    owner.width,
                                                    owner.buffer,
                                                    threshold);
            TalbeVik.starMapPool.submit(createStarMap[t]);
        }
        rowsRange = null;

        // The workers are awaited in submission order. Unlike the earlier loops, an interrupted
        // sleep here cancels every worker still listed and ends the method.
        for (int i=0; i<numberOfThreads; i++) {
            while (!createStarMap[i].isDone()) {
                try { Thread.sleep(100); } catch (InterruptedException ignored) {

                    for (int j=0; j<createStarMap.length; j++) {
                        if (createStarMap[j]!=null) {
                            createStarMap[j].cancel(true);
                            createStarMap[j] = null;
                        }
                    }
                    createStarMap = null;
                    return null;
                }
            }
            try {
                // get() rethrows any failure of the row worker. Setting the finished entry to null
                // keeps the cleanup loops from cancelling it.
                createStarMap[i].get();
                createStarMap[i] = null;
            }
            catch (InterruptedException ignored) { cancel(true); }
            catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, new String("CreateStarMapWorker"));
                cancel(true);
            }
            catch (CancellationException ignored) { cancel(true); }
            // After a failure, every worker not yet collected is cancelled so that none keeps
            // writing into starMask.
            if (isCancelled()) {
                for (int j=0; j<createStarMap.length; j++) {
                    if (createStarMap[j]!=null) {
                        createStarMap[j].cancel(true);
                        createStarMap[j] = null;
                    }
                }
                createStarMap = null;
                return null;
            }
        }

        if (isCancelled()) {
            for (int j=0; j<createStarMap.length; j++) {
                if (createStarMap[j]!=null) {
                    createStarMap[j].cancel(true);
                    createStarMap[j] = null;
                }
            }
            createStarMap = null;
            return null;
        }

        return null;
    }

    /**
     * Triggered on completion of the worker's task. Calls <i>get</i> to collect exceptions.
     */
    @Override
    public void done() {
        try {
            // get() rethrows any failure or cancellation of computeStarMap, so each outcome is
            // logged once on completion.
            this.get();
            ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.label+": star map created successfully");
        }
        catch (InterruptedException ignore) {
            ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.label+": star map creation was interrupted");
        }
        catch (ExecutionException e) {
            ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.label+
                                   ": star map creation encountered an execution exception");
            WorkerErrorDialog.showWorkerError(e, new String("CreateInitialStarMapWorker"));
        }
        catch (CancellationException ignore) {
            ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.label+": star map creation was cancelled");
        }
    }

    /**
    * Controls the execution of the worker's task: the worker thread is created with the action method.
    * @return Blank object.
    */
    @Override
    protected Object doInBackground() {

        // heavy lifting code happens in this method
        return computeStarMap();
    }
}
