package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * SwingWorker that gathers the parameters for Local Normalization
 * Correction outlier rejection by running a location estimate
 * on every light frame.
 */
class LncRejectionWorker extends SwingWorker {
    /**
     * args[1] must hold a BufferedImage with one band per channel, sized imageWidth by
     * imageHeight. The same args array is passed to every location worker.
     */
    private Object[] args;
    final ImageIntegrator owner;

    /**
     * A constructor to create the SwingWorker and
     * fill it with required data.
     *
     * @param args the Object[] containing the data
     */
    LncRejectionWorker(ImageIntegrator owner, Object[] args) {
        this.owner = owner;
        this.args = args;
    }

    /**
     * This method runs a location estimate for every light frame
     * and collects the tile origins and location values.
     *
     * @return an Object[] holding the region parameters of the
     * first light and the repacked per frame, per channel data
     */
    protected Object[] runLncRejection() {
        // send some data to output so that the user knows what is happening
        talbeVik.ConsolePanel.writeLineAndMark(ImageIntegrator.logPrefix +
                " LNC rejection parameters: starting Local Normalization " +
                "Correction outlier rejection integration...");
        IntegrationPanel.progressMonitor.sendToConsole(
                "writeLineToConsoleAndGetStartOfLastLineString",
                0,
                0,
                ImageIntegrator.logPrefix +
                        " LNC rejection parameters: starting Local " +
                        "Normalization Correction outlier rejection " +
                        "integration...",
                null,
                0,
                0);
        // break out early by returning null if execution has been cancelled.
        if (this.isCancelled()) {
            return null;
        }
        // prepare the location worker arguments
        String shownData = "lokationForLNCRejection";
        // These settings are the same for every frame: the first scale mode, a parallel run,
        // 32-pixel tiles, and tile edges shown.
        String scaleMode = TalbeVik.scaleModes[0];
        boolean parallel = true;
        int tileSize = 32;
        float[] floatFlux = new float[ImageIntegrator.pixelCount];
        int[][] origins;
        double[][] medians;
        double[][] usedMedian;
        double[][] usedMad;
        boolean showTileEdges = true;
        // initiate the initial results array
        Object[][] results = new Object[owner.frameCount][2];
        int medianMin = 0;
        int medianMax = 0;
        int medianTarget = 0;
        int madMin = 0;
        int madMax = 0;
        int madTarget = 0;
        int backgroundSearchRegionPosition = 0;
        int backgroundSearchRegionSize = 0;
        LocationScaleEstimateWorker locationWorker;
        // for each light frame calculate the parameters requested
        for (int k = 0; k < owner.frameCount; k++) {
            // break out early by returning null
            if (this.isCancelled()) {
                return null;
            }


            // send a replacement line of text to default output and console
            talbeVik.ConsolePanel.replaceLastLine(ImageIntegrator.logPrefix +
                    " LNC rejection parameters: analysing light " + (k + 1));
            IntegrationPanel.progressMonitor.sendToConsole(
                    "replaceLastLineOfConsoleString",
                    0,
                    0,
                    ImageIntegrator.logPrefix + " LNC rejection parameters: analysing light " +
                            (k + 1),
                    null,
                    0,
                    0);
            // copy every channel of the light into the bands of the image
            for (int l = 0; l < ImageIntegrator.bandCount; l++) {
                // break out early by returning null
                if (this.isCancelled()) {
                    return null;
                }
                // The whole channel is read in one call as a winsorized stripe from frame k. It is
                // then written into band l of the shared image, overwriting the previous frame's
                // samples, so the location worker always sees the current frame.
                ImageIntegrator.readFloats(ImageIntegrator.integrationMap,
                        l * ImageIntegrator.pixelCount,
                        ImageIntegrator.pixelCount,
                        k,
                        floatFlux);
                ((BufferedImage) args[1]).getRaster().setSamples(
                        0,
                        0,
                        ImageIntegrator.imageWidth,
                        ImageIntegrator.imageHeight,
                        l,
                        floatFlux);
            }
            // create the new worker thread for the lokation
            // estimate
            locationWorker = new LocationScaleEstimateWorker(
                    args,
                    null,
                    shownData,
                    scaleMode,
                    parallel,
                    tileSize,
                    -1,
                    -1,
                    showTileEdges,
                    0,
                    null,
                    false);
            // send the worker to the executor
            WorkerPools.executor.submit(locationWorker);
            // Now check if there is a cancel pending and wait for the
            // worker thread to finish
            while (!locationWorker.isDone()) {
                // wait a tenth of a second
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ecrete) {
                }
                // break out early by returning null if a cancel has been
                // detected
                if (this.isCancelled()) {
                    locationWorker.cancel(true);
                    locationWorker = null;
                    return null;
                }
            }

            // try obtaining the result and report if anything happens
            try {
                // get the locations returned from the
                // LocationScaleEstimateWorker thread
                usedMedian = (double[][]) locationWorker.get();
                // keep the locations of the selected frame
                if (k == owner.localNormOrder) {
                    // Only the first row of the returned matrix is kept as this frame's locations.
                    owner.gammaTable = usedMedian[0];
                }
                // make sure the lokation for each frame is saved for later use
                owner.matrixValues[k] = usedMedian[0];
                usedMad = null;
            } catch (InterruptedException e) {
                // Any failure to get a result cancels this worker. The isCancelled check right
                // after then returns null before getResults is read.
                this.cancel(true);
            } catch (ExecutionException ekseekuution) {
                WorkerErrorDialog.showWorkerError(
                        ekseekuution,
                        new String("LokationAndScaleEstimateWorker"));
                this.cancel(true);
            } catch (CancellationException e_100) {
                this.cancel(true);
            }

            // break out early by returning null
            if (this.isCancelled()) {
                return null;
            }
            // From getResults(), slot 0 is taken as int[tile][2] tile origins and slot 1 as
            // double[channel][tile] location values. Slots 3 to 10 are read as Integer values.
            results[k] = locationWorker.getResults();
            // the region size and position values are taken from the
            // first light only
            if (k == 0) {
                // Region settings are taken from the first light only. Later frames are assumed to
                // use the same values and are not checked.
                medianMin = (Integer) results[k][3];
                medianMax = (Integer) results[k][4];
                medianTarget = (Integer) results[k][5];
                madMin = (Integer) results[k][6];
                madMax = (Integer) results[k][7];
                madTarget = (Integer) results[k][8];
                backgroundSearchRegionPosition = (Integer) results[k][9];
                backgroundSearchRegionSize =  (Integer) results[k][10];
            }
            // clean away the worker's data
            locationWorker.clearResults();
            // drop the reference to the worker
            locationWorker = null;
        }
        // The int[8] order is: median min, max and target, then MAD min, max and target, then the
        // background search region's position and size.
        Object[] results2 = new Object[2];
        // return the region size and position data requested for
        // the median and MAD estimates
        int[] returnPairs = new int[8];
        returnPairs[0] = medianMin;
        returnPairs[1] = medianMax;
        returnPairs[2] = medianTarget;
        returnPairs[3] = madMin;
        returnPairs[4] = madMax;
        returnPairs[5] = madTarget;
        returnPairs[6] = backgroundSearchRegionPosition;
        returnPairs[7] = backgroundSearchRegionSize;
        results2[0] = returnPairs;
        returnPairs = null;
        // Repack final output in a 4D array: for each light frame and
        // each channel a matrix holding the x and y origins of the tiles
        // and their location values in separate rows.
        double[][][][] allKeyParams = new double[owner.frameCount][ImageIntegrator.bandCount][][];
        int y3;
        for (int x = 0; x < owner.frameCount; x++) {
            origins = (int[][]) results[x][0];
            medians = (double[][]) results[x][1];
            // The tile count comes from each frame's own origins, so frames may have different
            // tile counts. medians must have at least channelCount rows, each at least that long.
            y3 = origins.length;
            for (int y2 = 0; y2 < ImageIntegrator.bandCount; y2++) {
                // Row 0 holds the tile x origins, row 1 the y origins, and row 2 the channel's
                // location values. The origins are repeated for every channel.
                allKeyParams[x][y2] = new double[3][y3];
                for (int y1 = 0; y1 < y3; y1++) {
                    // place the origin and the location value in their separate rows
                    allKeyParams[x][y2][0][y1] = origins[y1][0]; // x
                    allKeyParams[x][y2][1][y1] = origins[y1][1]; // y
                    allKeyParams[x][y2][2][y1] = medians[y2][y1];
                }
            }
        }
        // fill the final return array
        results2[1] = allKeyParams;
        // clean everything first
        origins = null;
        medians = null;
        usedMedian = null;
        usedMad = null;
        return results2;
    }

    /**
     * Reacts to a LncRejectionWorker SwingWorker thread exiting.
     */
    @Override
    public void done() {
        // fetch the results or report successful execution as required
        try {
            // write to text output and console that the thread
            // has exited succesfully;
            this.get();
            talbeVik.ConsolePanel.writeLine(ImageIntegrator.logPrefix +
                    " LNC rejection parameters: finished succesfully");
            IntegrationPanel.progressMonitor.sendToConsole(
                    "writeLineToConsoleString",
                    0,
                    0,
                    ImageIntegrator.logPrefix +
                            " LNC rejection parameters: finished succesfully",
                    null,
                    0,
                    0);
        } catch (InterruptedException f) {
            // write to text output and console that the thread
            // has exited due to interrupted state
            talbeVik.ConsolePanel.writeLine(ImageIntegrator.logPrefix +
                    " LNC rejection parameters: was interrupted");
            IntegrationPanel.progressMonitor.sendToConsole(
                    "writeLineToConsoleString",
                    0,
                    0,
                    ImageIntegrator.logPrefix +
                            " LNC rejection parameters: was interrupted",
                    null,
                    0,
                    0);
        } catch (ExecutionException g) {
            talbeVik.ConsolePanel.writeLine(ImageIntegrator.logPrefix +
                    " LNC rejection parameters: encountered an execution exeption");
            WorkerErrorDialog.showWorkerError(
                    g,
                    new String("LNCRejectionWorker"));
            IntegrationPanel.progressMonitor.sendToConsole(
                    "writeLineToConsoleString",
                    0,
                    0,
                    ImageIntegrator.logPrefix +
                            " LNC rejection parameters: encountered an execution exeption",
                    null,
                    0,
                    0);
        } catch (CancellationException e) {
            // write to text output and console that the thread
            // has exited due to being cancelled
            talbeVik.ConsolePanel.writeLine(ImageIntegrator.logPrefix +
                    " LNC rejection parameters: was cancelled");
            IntegrationPanel.progressMonitor.sendToConsole(
                    "writeLineToConsoleString",
                    0,
                    0,
                    ImageIntegrator.logPrefix +
                            " LNC rejection parameters: was cancelled",
                    null,
                    0,
                    0);
        }
        // Dropping args after every outcome releases the image and the other arguments held by
        // this worker.
        this.args = null;
    }

    /**
     * Calls for runLncRejection()
     *
     * @return a Object[] containing all the worker
     * thread results.
     */
    @Override
    protected Object doInBackground() {
        return runLncRejection();
    }
}
