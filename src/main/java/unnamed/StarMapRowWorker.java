package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * The <b>StarMapRowWorker</b> class is a <i>SwingWorker</i>
 * class that creates a "star map" (binary format) by thresholding an array of values.
 */
class StarMapRowWorker extends SwingWorker {
    private int rowStart;
    private int rowEnd;
    private double[] values;
	private double threshold;
    private int width;
    final PsfStarAnalyser owner;


    /**
     * Constructor storing the row range and the data to be thresholded.
     *
     * @param starAnalyser The PsfStarAnalyser whose star mask is filled.
     * @param rowStart First row to be processed by this thread.
     * @param rowEnd Row after the last row to be processed by this thread.
     * @param width Width of image array.
     * @param values Array of values to investigate.
     * @param threshold Threshold to distinguish signal from background.
     */
    public StarMapRowWorker(PsfStarAnalyser starAnalyser, int rowStart, int rowEnd, int width, double[] values, double threshold) {
        super();
        this.owner = starAnalyser;
        this.rowStart = rowStart;
        this.rowEnd = rowEnd;
        this.values = values;
        this.threshold = threshold;
        this.width = width;
    }


    /**
     * Tests if buffer cells lie above a certain threshold.
     *
     * @return null
     */
    protected Void markStarPixels() {

        // rowEnd is exclusive; margin columns on both sides are skipped so later 3x3 neighbourhood
        // reads never leave the image.
        for (int row=this.rowStart; row<rowEnd; row++) {
            int dataIndex0 = width*row;
            for (int col=owner.margin; col<width-owner.margin; col++) {
                int dataIndex = col+dataIndex0;
                // Only sets pixels to 255 and never clears, so chunks that overlap in rows write
                // the same result and need no locking.
                if (values[dataIndex] > threshold) { owner.starMask[dataIndex] = 255; }
            }
            // Cancellation is checked once per row, so a cancelled worker may still finish the row
            // it is on.
            if (isCancelled()) { return null; }
        }
        return null;
    }


    /**
     * Triggered on completion of the worker's task. Reports execution errors.
     */
    @Override
    public void done() {
        try { this.get(); }
        catch (InterruptedException ignore) {}
        catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("CreateStarMapWorker"));
        }
        catch (CancellationException ignore) {}
        // Drops the reference to the shared buffer so it can be collected once all chunks are
        // done.
        this.values = null;
    }

    /**
     * Controls the execution of the worker's task: the worker thread is created with the action method.
     * @return Blank object.
     */
    @Override
    protected Object doInBackground() {
        return markStarPixels();
    }

}
