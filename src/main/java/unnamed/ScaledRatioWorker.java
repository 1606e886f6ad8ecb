/*
 * Flat-fields the owner's light image in place over rows [startRow, endRow), with no bias or dark
 * removed. processRows multiplies each sample of owner.frameData[1] by owner.flatMedians[band]
 * over the matching sample of the shared static masterFlat[1], adds pedestalLevel and applies
 * owner.clampValue before writing back. doInBackground delegates to processRows, which reports
 * progress from 1 to 100 and checks for cancellation after each row.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Divides each line by the scaled flat.
 * 
 */
class ScaledRatioWorker extends SwingWorker {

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
    ScaledRatioWorker(LightFrameCalibrator associatedFrame,
            final int startRow, final int endRow) {

        owner = associatedFrame;

        this.startRow = startRow;
        this.endRow = endRow;
        // Only endRow is clamped to the frame height; startRow is not checked.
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

        // Equal channel counts divide each light band by the same flat band; a channelCount of 1
        // divides every light band by flat band 0; any other count leaves the image unchanged and
        // still reports 100.
        if (owner.channelCount == owner.lightChannels) { // No grayscale light image

            for (int row = this.startRow; row < this.endRow; row++) {

                for (int col = 0; col < owner.frameWidth; col++) {

                    for (int band = 0; band < owner.lightChannels; band++) {

                        value = ((BufferedImage) owner.frameData[1])
                                .getRaster().getSampleDouble(col, row, band);

                        // Zero light samples are skipped and stay zero.
                        if (value != 0.0D) {

                            double flatValue = ((BufferedImage) LightFrameCalibrator.masterFlat[1])
                                    .getRaster()
                                    .getSampleDouble(col, row, band);

                            // A zero flat sample leaves the pixel unchanged, avoiding division by
                            // zero.
                            if (flatValue != 0.0D) {

                                // Example: light 1200, flatMedians[band] 25000 and flat 20000 give
                                // 1200 * 1.25 = 1500 plus the pedestal.
                                value = value
                                        * (owner.flatMedians[band] / flatValue)
                                        + LightFrameCalibrator.pedestalLevel;

                                value = owner.clampValue(value, owner.frameScale,
                                        owner.adaptivePedestal, col, row);

                                // clampValue runs for each nonzero pixel, but the result is
                                // written only once pedestalSettled is true.
                                if (owner.pedestalSettled) {
                                    ((BufferedImage) owner.frameData[1])
                                            .getRaster().setSample(col, row,
                                                    band, value);
                                }

                            }

                        }

                    }

                }

                if (this.isCancelled()) {
                    return null;
                }

                // Example: rows 300 to 400, after row 350 progress is 1 + 98 * 0.5 = 50.
                this.setProgress((int) (1.0D + 98.0D * (((double) row - startRow) / ((double) endRow - startRow))));
            }

        } else if (owner.channelCount == 1) { // Light image is in grayscale

            for (int row = this.startRow; row < this.endRow; row++) {

                for (int col = 0; col < owner.frameWidth; col++) {

                    // Read once per pixel from band 0 and reused for each light band.
                    double flatValue = ((BufferedImage) LightFrameCalibrator.masterFlat[1])
                            .getRaster().getSampleDouble(col, row, 0);

                    // A zero flat sample skips every band of the pixel.
                    if (flatValue != 0.0D) {

                        for (int band = 0; band < owner.lightChannels; band++) {

                            value = ((BufferedImage) owner.frameData[1])
                                    .getRaster().getSampleDouble(col, row, band);

                            if (value != 0.0D) {

                                value = value
                                        * (owner.flatMedians[band] / flatValue)
                                        + LightFrameCalibrator.pedestalLevel;

                                value = owner.clampValue(value, owner.frameScale,
                                        owner.adaptivePedestal, col, row);

                                if (owner.pedestalSettled) {
                                    ((BufferedImage) owner.frameData[1])
                                            .getRaster().setSample(col, row,
                                                    band, value);
                                }

                            }

                        }

                    }

                }

                // Rows written before a cancellation stay changed; rows after it keep their
                // original values.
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

            // get() only collects the outcome; interruption, an exception from processRows or
            // cancellation is caught and goes no further.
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
        // processRows runs on the background thread and always returns null.
        return this.processRows();
    }

}
