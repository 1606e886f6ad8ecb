/*
 * Removes the master dark from the owner's light image and flat-fields it, in place, over rows
 * [startRow, endRow). processRows reads each sample of owner.frameData[1], subtracts the shared
 * static masterDark[1] sample, multiplies by owner.flatMedians[band] over the static masterFlat[1]
 * sample, adds pedestalLevel and applies owner.clampValue before writing back. No bias is
 * subtracted separately here. doInBackground delegates to processRows, which reports progress from
 * 1 to 100 and checks for cancellation after each row.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Like {@link DifferenceWorker}, but it also divides by the scaled flat.
 * 
 */
class ScaledDifferenceWorker extends SwingWorker {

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
    ScaledDifferenceWorker(LightFrameCalibrator associatedFrame,
            final int startRow, final int endRow) {

        owner = associatedFrame;

        this.startRow = startRow;
        this.endRow = endRow;
        // Only endRow is clamped to the frame height; startRow is taken as given.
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

        // Equal channel counts pair each light band with the same dark and flat band; a
        // channelCount of 1 reads band 0 of dark and flat for every light band; any other count
        // changes nothing and still reports 100.
        if (owner.channelCount == owner.lightChannels) { // No grayscale light image

            for (int row = this.startRow; row < this.endRow; row++) {

                for (int col = 0; col < owner.frameWidth; col++) {

                    for (int band = 0; band < owner.lightChannels; band++) {

                        value = ((BufferedImage) owner.frameData[1])
                                .getRaster().getSampleDouble(col, row, band);

                        // Zero light samples are skipped and stay zero, without the pedestal.
                        if (value != 0.0D) {

                            double dark = ((BufferedImage) LightFrameCalibrator.masterDark[1])
                                    .getRaster().getSampleDouble(col, row, band);
                            double flatValue = ((BufferedImage) LightFrameCalibrator.masterFlat[1])
                                    .getRaster()
                                    .getSampleDouble(col, row, band);

                            // A zero flat sample leaves the pixel unchanged, avoiding division by
                            // zero.
                            if (flatValue != 0.0D) {

                                // Example: light 3000, dark 1000, flatMedians[band] 30000 and flat
                                // 24000 give 2000 * 1.25 = 2500 plus the pedestal.
                                value = (value - dark)
                                        * (owner.flatMedians[band] / flatValue)
                                        + LightFrameCalibrator.pedestalLevel;

                                value = owner.clampValue(value, owner.frameScale,
                                        owner.adaptivePedestal, col, row);

                                // clampValue runs even while pedestalSettled is false; only the
                                // write waits on the flag.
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

                // Example: rows 50 to 150, after row 100 progress is 1 + 98 * 0.5 = 50; an empty
                // range skips the loop and the division.
                this.setProgress((int) (1.0D + 98.0D * (((double) row - startRow) / ((double) endRow - startRow))));
            }

        } else if (owner.channelCount == 1) { // Light image is in grayscale

            for (int row = this.startRow; row < this.endRow; row++) {

                for (int col = 0; col < owner.frameWidth; col++) {

                    // Dark and flat are read once per pixel from band 0 and reused across light
                    // bands.
                    double dark = ((BufferedImage) LightFrameCalibrator.masterDark[1]).getRaster()
                            .getSampleDouble(col, row, 0);
                    double flatValue = ((BufferedImage) LightFrameCalibrator.masterFlat[1])
                            .getRaster().getSampleDouble(col, row, 0);

                    if (flatValue != 0.0D) {

                        for (int band = 0; band < owner.lightChannels; band++) {

                            value = ((BufferedImage) owner.frameData[1])
                                    .getRaster().getSampleDouble(col, row, band);

                            if (value != 0.0D) {

                                value = (value - dark)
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

                // A cancellation between rows leaves earlier rows calibrated and later ones
                // untouched.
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
            // cancellation is caught and stops here.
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
