/*
 * Removes the master bias from the owner's light image and flat-fields the result, in place, over
 * rows [startRow, endRow). processRows reads each sample of owner.frameData[1], subtracts the
 * shared static masterBias[1] sample, multiplies by owner.flatMedians[band] over the static
 * masterFlat[1] sample, adds pedestalLevel and applies owner.clampValue before writing back. No
 * dark is used. doInBackground delegates to processRows, which reports progress from 1 to 100 and
 * checks for cancellation after each row.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Subtracts the bias and divides by the scaled flat for each line.
 * 
 */
class ScaledDivideWorker extends SwingWorker {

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
    ScaledDivideWorker(LightFrameCalibrator associatedFrame,
            final int startRow, final int endRow) {

        owner = associatedFrame;

        this.startRow = startRow;
        this.endRow = endRow;
        if (this.endRow > owner.frameHeight) {
            // Only endRow is clamped to the frame height; startRow must already be a valid row.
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

        // Matching channel counts pair each light band with the same bias and flat band; a
        // channelCount of 1 applies band 0 of both to every light band; other counts change
        // nothing but still end at 100.
        if (owner.channelCount == owner.lightChannels) { // No grayscale light image

            for (int row = this.startRow; row < this.endRow; row++) {

                for (int col = 0; col < owner.frameWidth; col++) {

                    for (int band = 0; band < owner.lightChannels; band++) {

                        value = ((BufferedImage) owner.frameData[1])
                                .getRaster().getSampleDouble(col, row, band);

                        // A zero light sample is left as zero and gets no pedestal.
                        if (value != 0.0D) { // Fast bail-out for this pixel

                            double bias = ((BufferedImage) LightFrameCalibrator.masterBias[1])
                                    .getRaster()
                                    .getSampleDouble(col, row, band);
                            double flatValue = ((BufferedImage) LightFrameCalibrator.masterFlat[1])
                                    .getRaster()
                                    .getSampleDouble(col, row, band);

                            // A zero flat sample leaves the light pixel as it was instead of
                            // dividing by zero.
                            if (flatValue != 0.0D) {

                                // Example: light 1500, bias 500, flatMedians[band] 18000 and flat
                                // 20000 give 1000 * 0.9 = 900 plus the pedestal.
                                value = (value - bias)
                                        * (owner.flatMedians[band] / flatValue)
                                        + LightFrameCalibrator.pedestalLevel;
                                value = owner.clampValue(value, owner.frameScale,
                                        owner.adaptivePedestal, col, row);

                                // While pedestalSettled is false the value is still computed and
                                // clampValue still called, but the image keeps its old sample.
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

                // Example: rows 0 to 200, after row 100 progress is 1 + 98 * 0.5 = 50; the last
                // row stays below 99.
                this.setProgress((int) (1.0D + 98.0D * (((double) row - startRow) / ((double) endRow - startRow))));
            }

        } else if (owner.channelCount == 1) { // Light image is in grayscale

            for (int row = this.startRow; row < this.endRow; row++) {

                for (int col = 0; col < owner.frameWidth; col++) {

                    // Bias and flat come from band 0, once per pixel, and are reused for each
                    // light band.
                    double bias = ((BufferedImage) LightFrameCalibrator.masterBias[1])
                            .getRaster().getSampleDouble(col, row, 0);
                    double flatValue = ((BufferedImage) LightFrameCalibrator.masterFlat[1])
                            .getRaster().getSampleDouble(col, row, 0);

                    // A zero flat sample skips all bands of this pixel.
                    if (flatValue != 0.0D) {

                        for (int band = 0; band < owner.lightChannels; band++) {

                            value = ((BufferedImage) owner.frameData[1])
                                    .getRaster().getSampleDouble(col, row, band);

                            if (value != 0.0D) {

                                value = (value - bias)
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

                // Cancellation takes effect between rows, so a partly processed range keeps the
                // rows already written.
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
            // cancellation is caught and ends here.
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
