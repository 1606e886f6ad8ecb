/*
 * Subtracts a master dark from the owner's light image in place, over the row range [startRow,
 * endRow) set at construction. doInBackground hands off to processRows, which reads each sample of
 * owner.frameData[1], subtracts the matching sample of the shared static masterDark[1], adds the
 * static pedestalLevel and passes the sum through owner.clampValue before writing it back.
 * Progress climbs from 1 as rows finish and ends at 100, and cancellation is checked once per row.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Subtracts the dark from each line.
 * 
 */
class DifferenceWorker extends SwingWorker {

    final LightFrameCalibrator owner;
    private int startRow;
    private int endRow;

    /**
     * Constructor
     * 
     * @param associatedFrame
     *            The associated frame
     * @param startRow
     *            The starting row.
     * @param endRow
     *            The ending row.
     */
    DifferenceWorker(LightFrameCalibrator associatedFrame,
            final int startRow, final int endRow) {

        owner = associatedFrame;

        this.startRow = startRow;
        this.endRow = endRow;
        // Only the end of the range is clamped to the frame height; startRow is used as given, so
        // the caller must keep it inside the frame.
        if (this.endRow > owner.frameHeight) {
            this.endRow = owner.frameHeight;
        }

    }

    /**
     * 
     * Do what the SwingWorker is supposed to do.
     * 
     * @see SwingWorker#doInBackground()
     */
    protected Void processRows() {

        if (this.isCancelled()) {
            return null;
        }

        this.setProgress(1);

        double value;

        // When channelCount equals lightChannels, each light band is paired with the same band of
        // the dark; when it is 1, only dark band 0 is read. Any other channelCount runs neither
        // loop, leaves the image untouched and still reports 100.
        if (owner.channelCount == owner.lightChannels) { // No grayscale light image

            for (int row = this.startRow; row < this.endRow; row++) {

                for (int col = 0; col < owner.frameWidth; col++) {

                    for (int band = 0; band < owner.lightChannels; band++) {

                        value = ((BufferedImage) owner.frameData[1])
                                .getRaster().getSampleDouble(col, row, band);

                        // A light sample of exactly zero stays zero and never receives the
                        // pedestal.
                        if (value != 0.0D) { // Fast bail-out for this pixel

                            double ds = ((BufferedImage) LightFrameCalibrator.masterDark[1])
                                    .getRaster().getSampleDouble(col, row, band);

                            value = value - ds + LightFrameCalibrator.pedestalLevel;
                            value = owner.clampValue(value, owner.frameScale,
                                    owner.adaptivePedestal, col, row);

                            // Until pedestalSettled is true, clampValue is still called for the
                            // pixel but the result is not stored.
                            if (owner.pedestalSettled) {
                                ((BufferedImage) owner.frameData[1]).getRaster()
                                        .setSample(col, row, band, value);
                            }
                        }
                    }
                }

                if (this.isCancelled()) {
                    return null;
                }

                // Example: for rows 100 to 200, finishing row 150 reports 1 + 98 * 50 / 100 = 50;
                // an empty range never enters the loop, so this division never runs.
                this.setProgress((int) (1.0D + 98.0D * (((double) row - startRow) / ((double) endRow - startRow))));
            }

        } else if (owner.channelCount == 1) { // Light image is in grayscale

            for (int row = this.startRow; row < this.endRow; row++) {

                for (int col = 0; col < owner.frameWidth; col++) {

                    // Read once per pixel and reused for every light band.
                    double ds = ((BufferedImage) LightFrameCalibrator.masterDark[1]).getRaster()
                            .getSampleDouble(col, row, 0);

                    for (int band = 0; band < owner.lightChannels; band++) {

                        value = ((BufferedImage) owner.frameData[1])
                                .getRaster().getSampleDouble(col, row, band);

                        if (value != 0.0D) {

                            value = value - ds + LightFrameCalibrator.pedestalLevel;
                            value = owner.clampValue(value, owner.frameScale,
                                    owner.adaptivePedestal, col, row);

                            if (owner.pedestalSettled) {
                                ((BufferedImage) owner.frameData[1]).getRaster()
                                        .setSample(col, row, band, value);
                            }
                        }

                    }

                }

                if (this.isCancelled()) {
                    return null;
                }

                this.setProgress((int) (1.0D + 98.0D * (((double) row - startRow) / ((double) endRow - startRow))));

            }

        } 

        if (this.isCancelled()) {
            return null;
        }

        this.setProgress(100);

        return null;

    }

    /**
     * 
     * 
     * @see SwingWorker#done()
     */
    @Override
    public void done() {

        try {

            // get() only collects the outcome; an interruption, an exception from processRows or a
            // cancellation is caught here and goes no further.
            @SuppressWarnings("unused")
		Void ret = (Void) this.get();

        } catch (InterruptedException ignore) {} catch (ExecutionException ie) {} catch (CancellationException ce) {}

    }

    /**
     * 
     * Just runs {@link #processRows()} so we call that on behalf of SwingWorker
     * to make the call from this class. Then any exceptions are cleaned up in
     * {@link #done()}.
     * 
     * @see SwingWorker#doInBackground()
     */
    @Override
    protected Object doInBackground() {
        return this.processRows();
    }

}
