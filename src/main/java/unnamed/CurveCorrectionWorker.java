package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Subtracts the bias and the curve-corrected dark from each line.
 * 
 */
class CurveCorrectionWorker extends SwingWorker {

    final LightFrameCalibrator owner;
    private int startRow;
    private int endRow;
    private boolean useCurve;
    private double[] curve;

    /**
     * Constructor
     * 
     * @param associatedFrame
     *            The associated frame
     * @param startRow
     *            The starting row.
     * @param endRow
     *            The ending row.
     * @param useCurve
     *            Whether or not the curve is supplied.
     * @param curve
     *            If useCurve is true, the curve to use.
     */
    CurveCorrectionWorker(LightFrameCalibrator associatedFrame,
            final int startRow, final int endRow, final boolean useCurve,
            final double[] curve) {

        owner = associatedFrame;

        this.startRow = startRow;
        this.endRow = endRow;
        // The end row is clamped to the frame height so a slice past the bottom edge never reads
        // outside the raster; the start row is not checked.
        if (this.endRow > owner.frameHeight) {
            this.endRow = owner.frameHeight;
        }

        this.useCurve = useCurve;
        // Without a supplied curve the coefficients become slope 1, no bend, and both knees at
        // frameScale, so every dark value at or below frameScale is subtracted unchanged.
        if (this.useCurve) {
            this.curve = curve;
            if (this.curve == null) {
                this.curve = new double[4];
                this.curve[0] = 1.0D;
                this.curve[1] = 0.0D;
                // With both knees equal the parabolic region is empty, and dkbc below reduces to
                // curve[0], keeping the right-hand line at slope 1.
                this.curve[2] = owner.frameScale;
                this.curve[3] = owner.frameScale;
            }
        } else {
            this.curve = new double[4];
            this.curve[0] = 1.0D;
            this.curve[1] = 0.0D;
            this.curve[2] = owner.frameScale;
            this.curve[3] = owner.frameScale;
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

        // This allows us to estimate the approximate slope of the correction
        // curve
        double dkbc = curve[0] + 2.0D * curve[1] * (curve[3] - curve[2]);

        // Only two layouts are handled: a light frame with as many channels as bands, or a
        // single-channel light frame. Any other channel count leaves the rows untouched and still
        // reports 100.
        if (owner.channelCount == owner.lightChannels) { // No grayscale light image

            for (int row = this.startRow; row < this.endRow; row++) {

                for (int col = 0; col < owner.frameWidth; col++) {

                    for (int band = 0; band < owner.lightChannels; band++) {

                        value = ((BufferedImage) owner.frameData[1])
                                .getRaster().getSampleDouble(col, row, band);

                        // A zero light sample is left as zero, so the bias, dark and clamp are
                        // skipped for it and the zero stays in the output.
                        if (value != 0.0D) { // Fast bail-out for this pixel

                            double bias = ((BufferedImage) LightFrameCalibrator.masterBias[1])
                                    .getRaster().getSampleDouble(col, row, band);
                            double ds = ((BufferedImage) LightFrameCalibrator.masterDark[1])
                                    .getRaster().getSampleDouble(col, row, band)
                                    - bias;

                            // Curve correction:
                            double correction;
                            // The three branches agree at each knee: at ds = curve[2] the
                            // parabolic term is zero, and at ds = curve[3] the right-hand line
                            // starts from the parabola's value there.
                            if (ds <= curve[2]) { // Linear region to the left
                                correction = curve[0] * ds;
                            } else if ((ds > curve[2]) && (ds <= curve[3])) { // Parabolic
                                // interpolation
                                // region
                                // connects the
                                // two lines
                                // near the
                                // darks
                                correction = curve[0] * ds + curve[1]
                                        * (ds - curve[2]) * (ds - curve[2]);
                            } else { // Linear region to the right in bright area
                                // Example with curve {1.0, 0.001, 100, 300} and ds = 400: 300 +
                                // 0.001*200*200 + 1.4*100 = 480.
                                correction = curve[0] * curve[3] + curve[1]
                                        * (curve[3] - curve[2])
                                        * (curve[3] - curve[2]) + dkbc
                                        * (ds - curve[3]);
                            }

                            // The pedestal is added after subtraction so that dark-dominated
                            // pixels are not pushed below zero before clamping.
                            value = value - bias - correction
                                    + LightFrameCalibrator.pedestalLevel;
                            value = owner.clampValue(value, owner.frameScale,
                                    owner.adaptivePedestal, col, row);

                            // The corrected value is written back only once the pedestal has
                            // settled; before that the pass only feeds clampValue, and the light
                            // frame is left unchanged.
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

                // Progress runs from 1 to 99 across the slice and reaches 100 only after the loop.
                // Example: startRow 0, endRow 100, row 50 gives 1 + 98*0.5 = 50.
                this.setProgress((int) (1.0D + 98.0D * (((double) row - startRow) / ((double) endRow - startRow))));
            }

        } else if (owner.channelCount == 1) { // Light image is in grayscale

            for (int row = this.startRow; row < this.endRow; row++) {

                for (int col = 0; col < owner.frameWidth; col++) {

                    // In the grayscale branch the bias, dark and correction are computed once per
                    // pixel from band 0 and shared by every output band.
                    double bias = ((BufferedImage) LightFrameCalibrator.masterBias[1]).getRaster()
                            .getSampleDouble(col, row, 0);
                    double ds = ((BufferedImage) LightFrameCalibrator.masterDark[1]).getRaster()
                            .getSampleDouble(col, row, 0)
                            - bias;

                    // Curve correction:
                    double correction;
                    if (ds <= curve[2]) { // Linear region to the left
                        correction = curve[0] * ds;
                    } else if ((ds > curve[2]) && (ds <= curve[3])) { // Parabolic
                        // interpolation
                        // region
                        // connects the
                        // two lines near
                        // the darks
                        correction = curve[0] * ds + curve[1]
                                * (ds - curve[2]) * (ds - curve[2]);
                    } else { // Linear region to the right in bright area
                        correction = curve[0] * curve[3] + curve[1]
                                * (curve[3] - curve[2]) * (curve[3] - curve[2])
                                + dkbc * (ds - curve[3]);
                    }

                    for (int band = 0; band < owner.lightChannels; band++) {

                        value = ((BufferedImage) owner.frameData[1])
                                .getRaster().getSampleDouble(col, row, band);

                        if (value != 0.0D) {

                            value = value - bias - correction
                                    + LightFrameCalibrator.pedestalLevel;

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

        // A cancel after the last row skips the final progress of 100.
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

        // get() is called only to surface the outcome; interruption, failure inside processRows
        // and cancellation are all swallowed here, so callers see none of them.
        try {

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
