package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Runs a CfaHoleFixer on WorkerPools.workers from this worker's own thread and relays its
 * progress, so this worker reports 1 before the fill starts and 100 only after it ends.
 */
public class CfaHoleFixerStarter extends SwingWorker {

    // instance fields
    private BufferedImage sourceImage;
    final ImageFileReader owner;

    // constructor
    public CfaHoleFixerStarter(ImageFileReader owner, BufferedImage sourceImage) {
        this.owner = owner;
        this.sourceImage = sourceImage;
    }

    /// <summary>
    /// Fixes holes in a CFA mosaic frame
    /// </summary>
    ///
    /// <returns>The image with holes fixed</returns>
    protected BufferedImage processImage() {

        // is cancelled before execution
        if (this.isCancelled())
            return null;

        // initiate and execute holes fixer
        CfaHoleFixer cfaFixerSwingWorker;
        BufferedImage returnImage = null;
        int progess;
        this.setProgress(1);
        // The owner's cfaPattern and pixelStride are read when the fill starts, not when this
        // starter is built.
        cfaFixerSwingWorker = new CfaHoleFixer(
                this.owner.cfaPattern,
                this.sourceImage,
                this.owner.pixelStride
        );
        // The fixer runs on WorkerPools.workers while this thread polls it every 100 ms.
        WorkerPools.workers.submit(cfaFixerSwingWorker);
        // A cancel that interrupts this thread ends the wait in the catch below. A cancel without
        // an interrupt lets the fixer finish, and null is returned afterwards.
        while (!cfaFixerSwingWorker.isDone()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {

                // set to cancelled and return immediately
                cfaFixerSwingWorker.cancel(true);
                cfaFixerSwingWorker = null;
                // An interrupt returns the unfilled source image, not null.
                return this.sourceImage;
            }
            // Maps the child's 0 to 100 onto 1 to 99; child progress 50 gives 1 + 49 = 50, and 100
            // gives 99.
            progess = (int) (1d + 0.98d * cfaFixerSwingWorker.getProgress());
            this.setProgress(progess);
        }
        try {
            // If get fails, returnImage stays null and that null is returned.
            returnImage = (BufferedImage) cfaFixerSwingWorker.get();
        } catch (InterruptedException ex) {
        } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxer"));
        } catch (CancellationException ex) {
            // ignore
        }
        // A cancel during the fill gives null, even when the fill succeeded.
        cfaFixerSwingWorker = null;

        // cancelled while executing
        if (this.isCancelled())
            return null;

        // exit
        this.setProgress(100);
        return returnImage;
    }

    @Override
    public void done() {
        try {
            // A failure of processImage is shown in a dialog, and a cancel is ignored.
            this.get();
        } catch (InterruptedException ex) {
        } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxerStarter"));
        } catch (CancellationException ex) {
            // ignore
        }

        // clean up
        this.sourceImage = null;
    }

    // execute fixer
    @Override
    protected Object doInBackground() {
        return this.processImage();
    }
}
