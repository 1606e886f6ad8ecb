/*
 * Measures how well one homography per frame maps measured points onto reference points, on a
 * SwingWorker background thread. For each frame it fits and applies a homography, takes the RMS
 * error, and logs a running combined figure. At the end it logs the overall and worst-frame values
 * and returns the worst in a one-element array. It returns null on cancellation or when any
 * homography cannot be estimated.
 */
package unnamed;

import talbeVik.ConsolePanel;
import talbeVik.TalbeVik;

import javax.swing.SwingWorker;

public class UncalibratedNoDdcWorker extends SwingWorker {
    /**
     * Paired by index with referenceFrames. The loop runs over this array's length, so
     * referenceFrames needs at least as many frames.
     */
    private double[][][] measuredFrames;
    private double[][][] referenceFrames;

    public UncalibratedNoDdcWorker(double[][][] measured, double[][][] reference) {
        this.measuredFrames = measured;
        this.referenceFrames = reference;
    }

    protected double[] computeRmsErrors() {
        if (this.isCancelled()) {
            return null;
        } else {
            double sumSquaresAll = 0.0D;
            double maxError = 0.0D;

            for(int i = 0; i < this.measuredFrames.length; ++i) {
                if (this.isCancelled()) {
                    return null;
                }

                double[][] H = HomographyUtil.estimateHomography(this.measuredFrames[i], this.referenceFrames[i]);
                if (H == null) {
                    return null;
                }

                if (this.isCancelled()) {
                    return null;
                }

                double[][] mapped = new double[this.measuredFrames[i].length][2];
                HomographyUtil.applyHomography(H, this.measuredFrames[i], mapped);
                if (this.isCancelled()) {
                    return null;
                }

                // The per-frame figure is the RMS distance between mapped points and the
                // reference points passed in. The running value combines these as a root mean
                // square over the frames processed so far.
                double rmsI = DistortionUtils.computeRmsError(this.referenceFrames[i], mapped);
                mapped = null;
                if (rmsI > maxError) {
                    maxError = rmsI;
                }

                // For example, frame RMS values of 3 and 4 give a running figure of sqrt((9+16)/2)
                // ≈ 3.54 and a maximum of 4.
                sumSquaresAll += rmsI * rmsI;
        	  ConsolePanel.writeLine("Multiple View no DDC RMS " + TalbeVik.numberFormat.format(Math.sqrt(sumSquaresAll / (double)(i + 1))) + " after frame: " + (i + 1));
            }

            // With zero frames the loop is skipped, this divides zero by zero and logs NaN, and
            // the returned array holds 0.0.
            double overallRms = Math.sqrt(sumSquaresAll / (double)this.measuredFrames.length);
            ConsolePanel.writeLine("Multiple View no DDC all frames combined RMS: " + TalbeVik.numberFormat.format(overallRms) + System.lineSeparator() + "Multiple View no DDC maximum RMS of frame ; " + TalbeVik.numberFormat.format(maxError));
            return new double[]{maxError};
        }
    }

    @Override
    public void done() {
        // Releasing both frame arrays lets them be collected once the worker has finished. The
        // result itself stays with the worker.
        this.measuredFrames = null;
        this.referenceFrames = null;
    }

    @Override
    protected Object doInBackground() {
        return this.computeRmsErrors();
    }
}
