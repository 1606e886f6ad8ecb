/*
 * Calibrates the owner's light image in place over rows [startRow, endRow) by removing the master
 * bias and a curve-mapped dark, then flat-fielding the result. For each pixel the dark minus bias
 * is passed through a piecewise function set by four curve coefficients, and the light sample
 * minus bias and that correction is multiplied by owner.flatMedians[band] over the master flat
 * sample. The static pedestalLevel is then added and owner.clampValue applied before the sample is
 * written back. doInBackground runs processRows on the worker thread, which reports progress from
 * 1 to 100 and checks for cancellation after each row.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Does the same thing as {@link CurveCorrectionWorker}, but it also scales
 * by the flats as it goes.
 * 
 */
class ScaledCurveCorrectionWorker extends SwingWorker {

    final LightFrameCalibrator owner;
    private int startRow;
    private int endRow;
    private boolean useCurve;
    /**
     * curve[0] is the slope of the left line, curve[1] the quadratic coefficient of the middle
     * section, and curve[2] and curve[3] the dark levels where the middle section starts and ends.
     */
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
    ScaledCurveCorrectionWorker(LightFrameCalibrator associatedFrame,
            final int startRow, final int endRow, final boolean useCurve,
            final double[] curve) {

        owner = associatedFrame;

        this.startRow = startRow;
        this.endRow = endRow;
        // Only endRow is clamped to the frame height; startRow must already lie inside the frame.
        if (this.endRow > owner.frameHeight) {
            this.endRow = owner.frameHeight;
        }

        this.useCurve = useCurve;
        if (this.useCurve) {
            // A supplied array is held by reference, not copied, and must have at least four
            // entries.
            this.curve = curve;
            // Falls back to {1, 0, frameScale, frameScale}: both line sections then have slope 1
            // and the middle section is empty, so the correction equals the dark minus bias at
            // every level and the step becomes a plain bias and dark subtraction.
            if (this.curve == null) {
                this.curve = new double[4];
                this.curve[0] = 1.0D;
                this.curve[1] = 0.0D;
                this.curve[2] = owner.frameScale;
                this.curve[3] = owner.frameScale;
            }
        } else {
            // The same default applies whenever useCurve is false, so any array passed in is
            // ignored.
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

        // Matching channel counts pair each light band with the same band of bias, dark and flat;
        // a channelCount of 1 reads band 0 of each master for every light band. Any other count
        // changes nothing and still ends at 100.
        if (owner.channelCount == owner.lightChannels) { // No grayscale light image

            for (int row = this.startRow; row < this.endRow; row++) {

                for (int col = 0; col < owner.frameWidth; col++) {

                    for (int band = 0; band < owner.lightChannels; band++) {

                        value = ((BufferedImage) owner.frameData[1])
                                .getRaster().getSampleDouble(col, row, band);

                        // Zero light samples are skipped and stay zero.
                        if (value != 0.0D) { // Fast bail-out for this pixel

                            double bias = ((BufferedImage) LightFrameCalibrator.masterBias[1])
                                    .getRaster().getSampleDouble(col, row, band);
                            double ds = ((BufferedImage) LightFrameCalibrator.masterDark[1])
                                    .getRaster().getSampleDouble(col, row, band)
                                    - bias;

                            // Curve correction:
                            double correction;
                            // dkbc is the slope of the middle parabola at curve[3]. Example with
                            // curve {0.9, 0.0001, 1000, 2000}: dkbc = 0.9 + 2 * 0.0001 * 1000 =
                            // 1.1; ds 500 gives 450, ds 1500 gives 1350 + 25 = 1375, and ds 2500
                            // gives 1800 + 100 + 1.1 * 500 = 2450.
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
                                // At ds equal to curve[3] this and the middle expression both give
                                // curve[0] * curve[3] + curve[1] * (curve[3] - curve[2])^2, so the
                                // sections meet without a jump.
                                correction = curve[0] * curve[3] + curve[1]
                                        * (curve[3] - curve[2])
                                        * (curve[3] - curve[2]) + dkbc
                                        * (ds - curve[3]);
                            }

                            double flatValue = ((BufferedImage) LightFrameCalibrator.masterFlat[1])
                                    .getRaster().getSampleDouble(col, row, band);

                            // A zero flat sample leaves the pixel unchanged rather than dividing
                            // by zero.
                            if (flatValue != 0.0D) {

                                // Example: flatMedians[band] 20000, flat sample 25000 and value -
                                // bias - correction 1000 give 1000 * 0.8 = 800 plus the pedestal.
                                value = (value - bias - correction)
                                        * (owner.flatMedians[band] / flatValue)
                                        + LightFrameCalibrator.pedestalLevel;
                                value = owner.clampValue(value, owner.frameScale,
                                        owner.adaptivePedestal, col, row);

                                // Before pedestalSettled is true, clampValue still runs but
                                // nothing is written.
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

                // Example: rows 0 to 400, after row 200 the progress is 1 + 98 * 0.5 = 50.
                this.setProgress((int) (1.0D + 98.0D * (((double) row - startRow) / ((double) endRow - startRow))));
            }

        } else if (owner.channelCount == 1) { // Light image is in grayscale

            for (int row = this.startRow; row < this.endRow; row++) {

                for (int col = 0; col < owner.frameWidth; col++) {

                    // In this layout bias, dark, correction and flat are computed once per pixel
                    // from band 0 and reused for each light band, even when every light sample
                    // there is zero.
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

                    double flatValue = ((BufferedImage) LightFrameCalibrator.masterFlat[1])
                            .getRaster().getSampleDouble(col, row, 0);

                    // A zero flat sample skips all bands of the pixel.
                    if (flatValue != 0.0D) {

                        for (int band = 0; band < owner.lightChannels; band++) {

                            value = ((BufferedImage) owner.frameData[1])
                                    .getRaster().getSampleDouble(col, row, band);

                            if (value != 0.0D) {
                                value = (value - bias - correction)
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

                // Rows finished before a cancellation stay calibrated; later rows are left as they
                // were.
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
        // processRows runs on the SwingWorker background thread and always yields null.
        return this.processRows();
    }

}
