/*
 * Runs a StarProfileSampler for each star index of a PsfStarAnalyser on the shared worker pool, in
 * batches of at most 1024, and waits for each batch to finish before submitting the next. Once
 * sampling is complete it takes the widths the samplers wrote for stars still marked as detected,
 * stores their median and spread in the analyser, and derives rowCount from the spread. The result
 * is true with at least six usable widths, false with fewer, and null after an interrupt or
 * cancellation; done reports the outcome on the console.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class StarNoiseAndFwhmWorker
extends SwingWorker<Boolean, Void> {
    /**
     * Shared with every sampler: each one writes its own row of detections, and this worker reads
     * those rows after all batches end.
     */
    final PsfStarAnalyser context;

    public StarNoiseAndFwhmWorker(PsfStarAnalyser data) {
        this.context = data;
    }

    @Override
    protected Boolean doInBackground() {
        return this.analyseStars();
    }

    protected Boolean analyseStars() {
        ConsolePanel.writeLine("3) ANALYSE STARS: " + this.context.label + ": probing local background, noise and FWHM for all stars...");
        if (TalbeVik.threadCount < 1) {
            int minimalBatch = 1;
        }
        // The final batch is shortened to what remains, e.g. 2500 stars run as batches of 1024,
        // 1024 and 452.
        int batchSize = 1024;
        int b = 0;
        // run the samplers in batches and wait for each one to finish
        while (b < this.context.starTotal) {
            if (batchSize + b > this.context.starTotal) {
                batchSize = this.context.starTotal - b;
            }
            StarProfileSampler[] fpwm = new StarProfileSampler[batchSize];
            for (int n = 0; n < batchSize; ++n) {
                // Each sampler gets its global star index b + n and its slot n within the batch.
                fpwm[n] = new StarProfileSampler(this.context, b + n, n);
                TalbeVik.workerPool.submit(fpwm[n]);
            }
            for (int n = 0; n < batchSize; ++n) {
                // Polls every 50 ms; an interrupt while sleeping cancels every sampler still held
                // in the batch and returns null.
                while (!fpwm[n].isDone()) {
                    try {
                        Thread.sleep(50L);
                    }
                    catch (InterruptedException interruptedException) {
                        for (int nn = 0; nn < fpwm.length; ++nn) {
                            if (fpwm[nn] == null) continue;
                            fpwm[nn].cancel(true);
                            fpwm[nn] = null;
                        }
                        fpwm = null;
                        return null;
                    }
                }
                // get rethrows the sampler's failure; any exception cancels this worker, and an
                // execution failure also opens an error dialog.
                try {
                    fpwm[n].get();
                }
                catch (InterruptedException interruptedException) {
                    this.cancel(true);
                }
                catch (ExecutionException ee) {
                    WorkerErrorDialog.showWorkerError(ee, new String("StarLuminosityBackGroundProfileSampler"));
                    this.cancel(true);
                }
                catch (CancellationException CE) {
                    this.cancel(true);
                }
                // Clearing the slot keeps the cancel loops from touching samplers that have
                // already finished.
                fpwm[n] = null;
                if (this.isCancelled()) {
                    for (int nn = 0; nn < fpwm.length; ++nn) {
                        if (fpwm[nn] == null) continue;
                        fpwm[nn].cancel(true);
                        fpwm[nn] = null;
                    }
                    fpwm = null;
                    return null;
                }
            }
            for (int nn = 0; nn < fpwm.length; ++nn) {
                if (fpwm[nn] == null) continue;
                fpwm[nn].cancel(true);
                fpwm[nn] = null;
            }
            fpwm = null;
            // Checked before advancing, so no further batch is submitted after a cancel.
            if (this.isCancelled()) {
                return null;
            }
            b += batchSize;
        }
        ArrayList fpwm = new ArrayList();
        int z = 0;
        while (z < this.context.starTotal) {
            // A sampler zeroes column 0 when both widths are below 1.5, so such stars are skipped
            // here; the size is the mean of the x and y widths in columns 16 and 17, paired with
            // the flux in column 5.
            if (this.context.detections[z][0] != 0.0) {
                double[] sizeAndFlux = new double[2];
                sizeAndFlux[0] = (this.context.detections[z][16] + this.context.detections[z][17]) / 2.0;
                if (sizeAndFlux[0] != 0.0) {
                    sizeAndFlux[1] = this.context.detections[z][5];
                    fpwm.add(sizeAndFlux);
                }
                sizeAndFlux = null;
            }
            ++z;
        }
        // With fewer than six widths, sigmaX, sigmaY and rowCount keep their previous values.
        if (fpwm.size() >= 6) {
            double[] sizes = new double[fpwm.size()];
            for (int i = 0; i < sizes.length; ++i) {
                sizes[i] = ((double[])fpwm.get(i))[0];
            }
            this.context.sigmaX = Statistics.median(sizes, false);
            this.context.sigmaY = Statistics.stdDevAroundCenter(sizes, this.context.sigmaX, false);
            // rowCount is 4 up to a spread of 2 pixels and grows by 1.5 for each extra pixel,
            // rounded: a spread of 3.3 gives round(5.95) = 6.
            if (this.context.sigmaY <= 2.0) {
                this.context.rowCount = 4;
            } else {
                this.context.rowCount = (int)Math.round(4.0 + 1.5 * (this.context.sigmaY - 2.0));
            }
            ConsolePanel.writeLine("3) ANALYSE STARS: " + this.context.label + ": estimated median FWHM of star profiles  : " + TalbeVik.numberFormat.format(this.context.sigmaX) + " +- " + TalbeVik.numberFormat.format(this.context.sigmaY) + " pixels..." + System.lineSeparator() + "3) ANALYSE STARS: " + this.context.label + ": analysing all stars candidates with star size areas equal to or larger than " + this.context.rowCount + "  pixels...   ");
            fpwm = null;
            return true;
        }
        fpwm = null;
        return false;
    }

    /**
     * get shows how doInBackground ended; each outcome logs its own console line, and only an
     * execution failure also opens an error dialog.
     */
    @Override
    public void done() {
        try {
            this.get();
            ConsolePanel.writeLine("3) ANALYSE STARS: " + this.context.label + ": probed local background, noise and FWHM for all stars successfully");
        }
        catch (InterruptedException interruptedException) {
            ConsolePanel.writeLine("3) ANALYSE STARS: " + this.context.label + ": probing local background, noise and FWHM for all stars was interrupted");
        }
        catch (ExecutionException ee) {
            ConsolePanel.writeLine("3) ANALYSE STARS: " + this.context.label + ": probing local background, noise and FWHM for all stars encountered an execution exception");
            WorkerErrorDialog.showWorkerError(ee, new String("StarLuminosityBackGroundProfilesNoiseAndFHWMWorker"));
        }
        catch (CancellationException CE) {
            ConsolePanel.writeLine("3) ANALYSE STARS: " + this.context.label + ": probing local background, noise and FWHM for all stars was cancelled");
        }
    }
}
