/*
 * Fits a two-term radial distortion model for a reference image from star positions, each matched
 * between one of several views and that reference, and runs the fit on a SwingWorker background
 * thread. Each view gets its own two-term radial model and an eight-entry homography, and the
 * reference gets one radial model shared by all views. All of these are refined together by a
 * dogleg trust-region least-squares loop that uses a central-difference Jacobian. Coordinates are
 * scaled by one factor before the fit and scaled back to pixels afterwards, and then the reference
 * model and its RMS error are returned. Cancellation is polled throughout, and a cancelled fit
 * returns null.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * Raw SwingWorker: doInBackground returns the Object from computeDistortion, which is a double[]
 * or null, and done releases the input arrays afterwards.
 */
public class DistortionFitWorker5 extends SwingWorker {

    /**
     * Star positions in each view, indexed [view][star][coordinate]; only coordinates 0 and 1 are
     * read.
     */
    private double[][][] points1;
    /**
     * Reference positions paired by index with points1: points2[i][k] is the reference match of
     * points1[i][k], so points2[i] needs at least points1[i].length entries.
     */
    private double[][][] points2;
    /**
     * Reference image centre inputs, passed to DistanceUtils to get the reference centre and
     * half-diagonal.
     */
    private int centerX;
    private int centerY;
    /**
     * Per-view centre inputs, one per view and indexed like points1, used for each view's radial
     * model centre and half-diagonal.
     */
    private int[] viewCentersX;
    private int[] viewCentersY;

    /**
     * Stores the array references as given, so the caller must not change them while the worker
     * runs.
     */
    public DistortionFitWorker5(double[][][] points1, double[][][] points2, int[] viewCentersX, int[] viewCentersY, int centerX, int centerY) {
        this.points1 = points1;
        this.points2 = points2;
        this.centerX = centerX;
        this.centerY = centerY;
        this.viewCentersX = viewCentersX;
        this.viewCentersY = viewCentersY;
    }

    /**
     * Returns null when cancelled, when the normalizing matrix cannot be inverted or when any
     * initial homography fails. Returns LensDistortion.IDENTITY_PARAMS when there are too few
     * stars. Otherwise it returns an 11-entry array that describes the reference model in pixel
     * units.
     */
    protected double[] computeDistortion() {
        ConsolePanel.writeLine("Multiple View Uncalibrated Simple DDC, reference only: starting");
        // numberOfMatchedStars sums the stars over all views; the residual vector built later has
        // twice this many rows.
        int numberOfViews = points1.length;
        int numberOfMatchedStars = 0;
        for (int i = 0; i < points1.length; i++) {
            numberOfMatchedStars += points1[i].length;
        }
        // two radial terms of the reference plus, per view, two radial terms and eight homography entries
        int numberOfParameters = 8 * numberOfViews + 2 + 2 * numberOfViews;
        // Needs more stars than unknowns. For example, two views give 8*2+2+2*2 = 22 parameters,
        // so at least 23 matched stars are required; with fewer, the fit is skipped.
        if (numberOfMatchedStars <= numberOfParameters) {
            return LensDistortion.IDENTITY_PARAMS;
        }
        // Parameter layout: 0 and 1 are the reference radial terms. For view i, 2+10i and 3+10i
        // are its radial terms, 4+10i to 9+10i are homography rows one and two, and 10+10i and
        // 11+10i are the first two entries of row three. The ninth entry is kept in scale3.
        double[][] parameters = new double[numberOfParameters][1];
        double scale = 1;
        double[] center = DistanceUtils.imageCenter(centerX, centerY);
        double centerToEdge = DistanceUtils.meanDistanceToNested(points2, center);
        // d is the reciprocal of the distance that DistanceUtils returns for points2 about the
        // reference centre. A value of 1000 px gives d = 0.001, so a point at (3000, 2000) becomes
        // (3, 2).
        double d = scale / centerToEdge;
        // S scales only and does not translate. The centres are scaled by the same d (d1, d2, c5,
        // c6), so offsets from them stay consistent.
        double[][] S = new double[3][3];
        S[0][0] = d;
        S[1][1] = d;
        S[2][2] = 1.0;
        S[0][2] = 0.0;
        S[1][2] = 0.0;
        SimpleMatrix SS = new SimpleMatrix(S);
        double[][][] originalPoints1 = new double[points1.length][][];
        double[][][] modifiedPoints1 = new double[points1.length][][];
        // Each view's points become homogeneous rows (x, y, 1) before S is applied.
        for (int i = 0; i < points1.length; i++) {
            originalPoints1[i] = new double[points1[i].length][3];
            for (int k = 0; k < points1[i].length; k++) {
                originalPoints1[i][k][0] = points1[i][k][0];
                originalPoints1[i][k][1] = points1[i][k][1];
                originalPoints1[i][k][2] = 1;
            }
            modifiedPoints1[i] = MatrixOperations.transformPoints(S, originalPoints1[i]);
        }
        // R equals S. It is kept as its own matrix because its inverse R1 maps the fitted
        // homographies back to reference pixel units.
        double[][] R = new double[3][3];
        R[0][0] = scale / centerToEdge;
        R[1][1] = scale / centerToEdge;
        R[2][2] = 1.0;
        R[0][2] = 0.0;
        R[1][2] = 0.0;
        SimpleMatrix RS = new SimpleMatrix(R);
        SimpleMatrix R1 = null;
        try {
            // EJML throws SingularMatrixException for a singular matrix; that ends the fit with
            // null.
            R1 = RS.invert();
        } catch (SingularMatrixException e) {
            return null;
        }
        double[][][] originalPoints3 = new double[points2.length][][];
        double[][][] modifiedPoints3 = new double[points2.length][][];
        for (int i = 0; i < points2.length; i++) {
            originalPoints3[i] = new double[points2[i].length][3];
            // Bounded by points1[i].length because each reference point is used only with the view
            // star of the same index.
            for (int k = 0; k < points1[i].length; k++) {
                originalPoints3[i][k][0] = points2[i][k][0];
                originalPoints3[i][k][1] = points2[i][k][1];
                originalPoints3[i][k][2] = 1;
            }
            modifiedPoints3[i] = MatrixOperations.transformPoints(R, originalPoints3[i]);
        }
        // d1, d2 and c10 are the reference centre and half-diagonal in scaled units. c5, c6 and c7
        // are the same values for each view.
        double d1 = d * center[0];
        double d2 = d * center[1];
        double c10 = d * DistanceUtils.halfDiagonal(centerX, centerY);
        double[] c5 = new double[points1.length];
        double[] c6 = new double[points1.length];
        double[] c7 = new double[points1.length];
        for (int k = 0; k < points1.length; k++) {
            double[] v1 = DistanceUtils.imageCenter(viewCentersX[k], viewCentersY[k]);
            c5[k] = d * v1[0];
            c6[k] = d * v1[1];
            c7[k] = d * DistanceUtils.halfDiagonal(viewCentersX[k], viewCentersY[k]);
        }
        // Starting radial terms. With k1 = 1e-5 and k2 = -1e-5, the factor 1 - k1 - k2 + k1*r^2 +
        // k2*r^4 is 1 at r = 0 and at r = 1, and at r = 0.5 it is 1.000001875, so the start is
        // almost undistorted.
        parameters[0][0] = 0.00001;
        parameters[1][0] = -0.00001;
        for (int i = 0; i < modifiedPoints1.length; i++) {
            parameters[2 + 10 * i][0] = 0.00001;
            parameters[3 + 10 * i][0] = -0.00001;
        }
        // The constant term 1 - k1 - k2 makes the factor exactly 1 at r = 1, which is a radius of
        // one half-diagonal. This fixes the scale of each radial model at that radius.
        double lambdaX3 = 1 - parameters[0][0] - parameters[1][0];
        double[] scale3 = new double[modifiedPoints1.length];
        for (int i = 0; i < modifiedPoints1.length; i++) {
            double lambdaX2 = 1 - parameters[2 + 10 * i][0] - parameters[3 + 10 * i][0];
            double[][] input = new double[modifiedPoints1[i].length][2];
            double[][] output = new double[modifiedPoints3[i].length][2];
            // Corrects each view star about the view centre by multiplying its offset by the view
            // factor. It also corrects the matched reference point about the reference centre by
            // multiplying its offset by the reference factor; the radius is divided by the
            // half-diagonal first.
            for (int k = 0; k < modifiedPoints1[i].length; k++) {
                double r1 = modifiedPoints1[i][k][0] - c5[i];
                double r2 = modifiedPoints1[i][k][1] - c6[i];
                double r = Math.sqrt(r1 * r1 + r2 * r2);
                r /= c7[i];
                double lambdaX = lambdaX2 + parameters[2 + 10 * i][0] * r * r + parameters[3 + 10 * i][0] * r * r * r * r;
                double x = lambdaX * r1 + c5[i];
                double y = lambdaX * r2 + c6[i];
                input[k][0] = x;
                input[k][1] = y;
                r1 = modifiedPoints3[i][k][0] - d1;
                r2 = modifiedPoints3[i][k][1] - d2;
                r = Math.sqrt(r1 * r1 + r2 * r2);
                r /= c10;
                lambdaX = lambdaX3 + parameters[0][0] * r * r + parameters[1][0] * r * r * r * r;
                x = lambdaX * r1 + d1;
                y = lambdaX * r2 + d2;
                output[k][0] = x;
                output[k][1] = y;
            }
            // Initial homography from corrected view points to corrected reference points. The
            // prediction later undoes the reference factor by dividing, which matches the
            // multiplication done here.
            double[][] homography = HomographyUtil.estimateHomography(input, output);
            if (homography == null) {
                return null;
            }
            parameters[4 + 10 * i][0] = homography[0][0];
            parameters[5 + 10 * i][0] = homography[0][1];
            parameters[6 + 10 * i][0] = homography[0][2];
            parameters[7 + 10 * i][0] = homography[1][0];
            parameters[8 + 10 * i][0] = homography[1][1];
            parameters[9 + 10 * i][0] = homography[1][2];
            parameters[10 + 10 * i][0] = homography[2][0];
            parameters[11 + 10 * i][0] = homography[2][1];
            // The ninth homography entry is held in scale3 and is never a parameter, so the
            // homography's overall scale stays fixed during the fit.
            scale3[i] = homography[2][2];
            homography = null;
        }
        // Starting RMS, which the first accepted step compares against for the relative-change
        // test.
        double rmsError2 = computeRmsError(modifiedPoints1, modifiedPoints3, parameters, scale3, d1, d2, c5, c6, c10, c7);
        // relative step of the central differences
        double relativeStep = 1e-5;
        // Trust-region radius bounds the step length in parameter space. It doubles on very good
        // steps and halves on rejected ones.
        double trustRegionSize = 1e-3;
        double rmsError1;
        if (isCancelled()) {
            return null;
        }
        // At most 10000 iterations. The loop also ends on a tiny relative RMS change or a
        // collapsed trust region.
        for (int iteration = 0; iteration < 10000; iteration++) {
            if (isCancelled()) {
                return null;
            }
            // Keeps the RMS of the last accepted parameters so the convergence test can compare it
            // with the next accepted value.
            rmsError1 = rmsError2;
            int n = 0;
            // Residuals are observed minus predicted reference positions, with x and y in adjacent
            // rows. n offsets each view past the stars of earlier views: with 5 and 3 stars, star
            // 2 of the second view fills rows 14 and 15.
            double[][] residuals = new double[2 * numberOfMatchedStars][1];
            double lambdaX3a = 1 - parameters[0][0] - parameters[1][0];
            for (int i = 0; i < modifiedPoints1.length; i++) {
                double lambdaX2 = 1 - parameters[2 + 10 * i][0] - parameters[3 + 10 * i][0];
                if (isCancelled()) {
                    return null;
                }
                for (int k = 0; k < modifiedPoints1[i].length; k++) {
                    if (isCancelled()) {
                        return null;
                    }
                    double r1 = modifiedPoints1[i][k][0] - c5[i];
                    double r2 = modifiedPoints1[i][k][1] - c6[i];
                    double r = Math.sqrt(r1 * r1 + r2 * r2) / c7[i];
                    double lambdaX = lambdaX2 + parameters[2 + 10 * i][0] * r * r + parameters[3 + 10 * i][0] * r * r * r * r;
                    double x = lambdaX * r1 + c5[i];
                    double y = lambdaX * r2 + c6[i];
                    r1 = modifiedPoints3[i][k][0] - d1;
                    r2 = modifiedPoints3[i][k][1] - d2;
                    r = Math.sqrt(r1 * r1 + r2 * r2) / c10;
                    // The reference factor is evaluated at the radius of the observed reference
                    // point, not at the radius of the predicted one.
                    double lambdaXc = lambdaX3a + parameters[0][0] * r * r + parameters[1][0] * r * r * r * r;
                    // Homogeneous denominator of the homography, with scale3 as its fixed last
                    // entry.
                    double z = parameters[10 + 10 * i][0] * x + parameters[11 + 10 * i][0] * y + scale3[i];
                    // Maps the corrected view point through the homography, then divides its
                    // offset from the reference centre by the reference factor to give the
                    // predicted distorted reference position.
                    double xa1 = ((parameters[4 + 10 * i][0] * x + parameters[5 + 10 * i][0] * y + parameters[6 + 10 * i][0]) / z - d1) / lambdaXc + d1;
                    double xa2 = ((parameters[7 + 10 * i][0] * x + parameters[8 + 10 * i][0] * y + parameters[9 + 10 * i][0]) / z - d2) / lambdaXc + d2;
                    residuals[(n + k) * 2][0] = modifiedPoints3[i][k][0] - xa1;
                    residuals[(n + k) * 2 + 1][0] = modifiedPoints3[i][k][1] - xa2;
                }
                n += modifiedPoints1[i].length;
            }
            if (isCancelled()) {
                return null;
            }
            // Jacobian of the predicted positions by central differences
            double[][] jacobian = new double[numberOfMatchedStars * 2][numberOfParameters];
            int row = 0;
            for (int i = 0; i < modifiedPoints1.length; i++) {
                if (isCancelled()) {
                    return null;
                }
                for (int k = 0; k < modifiedPoints1[i].length; k++) {
                    // Recomputes the unperturbed model pieces once per star, so each parameter
                    // below can be perturbed alone while the other terms are reused.
                    double lambdaRef0 = 1.0 - parameters[0][0] - parameters[1][0];
                    double lambdaView0 = 1.0 - parameters[2 + 10 * i][0] - parameters[3 + 10 * i][0];
                    double r1 = modifiedPoints1[i][k][0] - c5[i];
                    double r2 = modifiedPoints1[i][k][1] - c6[i];
                    double r = Math.sqrt(r1 * r1 + r2 * r2) / c7[i];
                    double viewTerm2 = parameters[2 + 10 * i][0] * r * r;
                    double viewTerm4 = parameters[3 + 10 * i][0] * r * r * r * r;
                    double lambdaX = lambdaView0 + viewTerm2 + viewTerm4;
                    double x = lambdaX * r1 + c5[i];
                    double y = lambdaX * r2 + c6[i];
                    double s1 = modifiedPoints3[i][k][0] - d1;
                    double s2 = modifiedPoints3[i][k][1] - d2;
                    double s = Math.sqrt(s1 * s1 + s2 * s2) / c10;
                    double refTerm2 = parameters[0][0] * s * s;
                    double refTerm4 = parameters[1][0] * s * s * s * s;
                    double lambdaRef = lambdaRef0 + refTerm2 + refTerm4;
                    double z = parameters[10 + 10 * i][0] * x + parameters[11 + 10 * i][0] * y + scale3[i];
                    double projectedX = (parameters[4 + 10 * i][0] * x + parameters[5 + 10 * i][0] * y + parameters[6 + 10 * i][0]) / z;
                    double projectedY = (parameters[7 + 10 * i][0] * x + parameters[8 + 10 * i][0] * y + parameters[9 + 10 * i][0]) / z;

                    // Relative central-difference step: k1 = 1e-5 gives a step of 1e-10 and a
                    // divisor of 2e-10. A zero parameter falls back to relativeStep / scale. A
                    // negative parameter gives a negative step, and the quotient still has the
                    // correct sign.
                    double step = parameters[0][0] * relativeStep;
                    if (step == 0.0) {
                        step = relativeStep / scale;
                    }
                    // The reference terms only change the final division, so the projected point
                    // is reused and only the reference factor is rebuilt with the perturbed k1.
                    double lambdaPlus = 1.0 - (parameters[0][0] + step) - parameters[1][0] + (parameters[0][0] + step) * s * s + refTerm4;
                    double lambdaMinus = 1.0 - (parameters[0][0] - step) - parameters[1][0] + (parameters[0][0] - step) * s * s + refTerm4;
                    double plusX = (projectedX - d1) / lambdaPlus + d1;
                    double plusY = (projectedY - d2) / lambdaPlus + d2;
                    double minusX = (projectedX - d1) / lambdaMinus + d1;
                    double minusY = (projectedY - d2) / lambdaMinus + d2;
                    jacobian[(row + k) * 2][0] = (plusX - minusX) / (2.0 * step);
                    jacobian[(row + k) * 2 + 1][0] = (plusY - minusY) / (2.0 * step);

                    step = parameters[1][0] * relativeStep;
                    if (step == 0.0) {
                        step = relativeStep / scale;
                    }
                    lambdaPlus = 1.0 - parameters[0][0] - (parameters[1][0] + step) + refTerm2 + (parameters[1][0] + step) * s * s * s * s;
                    lambdaMinus = 1.0 - parameters[0][0] - (parameters[1][0] - step) + refTerm2 + (parameters[1][0] - step) * s * s * s * s;
                    plusX = (projectedX - d1) / lambdaPlus + d1;
                    plusY = (projectedY - d2) / lambdaPlus + d2;
                    minusX = (projectedX - d1) / lambdaMinus + d1;
                    minusY = (projectedY - d2) / lambdaMinus + d2;
                    jacobian[(row + k) * 2][1] = (plusX - minusX) / (2.0 * step);
                    jacobian[(row + k) * 2 + 1][1] = (plusY - minusY) / (2.0 * step);

                    // The view radial terms change the corrected view point, so the perturbed
                    // point is sent through the full homography. The reference factor stays fixed.
                    step = parameters[2 + 10 * i][0] * relativeStep;
                    if (step == 0.0) {
                        step = relativeStep / scale;
                    }
                    lambdaPlus = 1.0 - (parameters[2 + 10 * i][0] + step) - parameters[3 + 10 * i][0] + (parameters[2 + 10 * i][0] + step) * r * r + viewTerm4;
                    double xShifted = lambdaPlus * r1 + c5[i];
                    double yShifted = lambdaPlus * r2 + c6[i];
                    double zShifted = parameters[10 + 10 * i][0] * xShifted + parameters[11 + 10 * i][0] * yShifted + scale3[i];
                    plusX = ((parameters[4 + 10 * i][0] * xShifted + parameters[5 + 10 * i][0] * yShifted + parameters[6 + 10 * i][0]) / zShifted - d1) / lambdaRef + d1;
                    plusY = ((parameters[7 + 10 * i][0] * xShifted + parameters[8 + 10 * i][0] * yShifted + parameters[9 + 10 * i][0]) / zShifted - d2) / lambdaRef + d2;
                    lambdaMinus = 1.0 - (parameters[2 + 10 * i][0] - step) - parameters[3 + 10 * i][0] + (parameters[2 + 10 * i][0] - step) * r * r + viewTerm4;
                    xShifted = lambdaMinus * r1 + c5[i];
                    yShifted = lambdaMinus * r2 + c6[i];
                    zShifted = parameters[10 + 10 * i][0] * xShifted + parameters[11 + 10 * i][0] * yShifted + scale3[i];
                    minusX = ((parameters[4 + 10 * i][0] * xShifted + parameters[5 + 10 * i][0] * yShifted + parameters[6 + 10 * i][0]) / zShifted - d1) / lambdaRef + d1;
                    minusY = ((parameters[7 + 10 * i][0] * xShifted + parameters[8 + 10 * i][0] * yShifted + parameters[9 + 10 * i][0]) / zShifted - d2) / lambdaRef + d2;
                    jacobian[(row + k) * 2][2 + 10 * i] = (plusX - minusX) / (2.0 * step);
                    jacobian[(row + k) * 2 + 1][2 + 10 * i] = (plusY - minusY) / (2.0 * step);

                    step = parameters[3 + 10 * i][0] * relativeStep;
                    if (step == 0.0) {
                        step = relativeStep / scale;
                    }
                    lambdaPlus = 1.0 - parameters[2 + 10 * i][0] - (parameters[3 + 10 * i][0] + step) + viewTerm2 + (parameters[3 + 10 * i][0] + step) * r * r * r * r;
                    xShifted = lambdaPlus * r1 + c5[i];
                    yShifted = lambdaPlus * r2 + c6[i];
                    zShifted = parameters[10 + 10 * i][0] * xShifted + parameters[11 + 10 * i][0] * yShifted + scale3[i];
                    plusX = ((parameters[4 + 10 * i][0] * xShifted + parameters[5 + 10 * i][0] * yShifted + parameters[6 + 10 * i][0]) / zShifted - d1) / lambdaRef + d1;
                    plusY = ((parameters[7 + 10 * i][0] * xShifted + parameters[8 + 10 * i][0] * yShifted + parameters[9 + 10 * i][0]) / zShifted - d2) / lambdaRef + d2;
                    lambdaMinus = 1.0 - parameters[2 + 10 * i][0] - (parameters[3 + 10 * i][0] - step) + viewTerm2 + (parameters[3 + 10 * i][0] - step) * r * r * r * r;
                    xShifted = lambdaMinus * r1 + c5[i];
                    yShifted = lambdaMinus * r2 + c6[i];
                    zShifted = parameters[10 + 10 * i][0] * xShifted + parameters[11 + 10 * i][0] * yShifted + scale3[i];
                    minusX = ((parameters[4 + 10 * i][0] * xShifted + parameters[5 + 10 * i][0] * yShifted + parameters[6 + 10 * i][0]) / zShifted - d1) / lambdaRef + d1;
                    minusY = ((parameters[7 + 10 * i][0] * xShifted + parameters[8 + 10 * i][0] * yShifted + parameters[9 + 10 * i][0]) / zShifted - d2) / lambdaRef + d2;
                    jacobian[(row + k) * 2][3 + 10 * i] = (plusX - minusX) / (2.0 * step);
                    jacobian[(row + k) * 2 + 1][3 + 10 * i] = (plusY - minusY) / (2.0 * step);

                    // Entries 4 to 6 appear only in the numerator of the x prediction, so only the
                    // x row gets a derivative. The y row of these columns stays at the zero it was
                    // created with.
                    step = parameters[4 + 10 * i][0] * relativeStep;
                    if (step == 0.0) {
                        step = relativeStep / scale;
                    }
                    plusX = (((parameters[4 + 10 * i][0] + step) * x + parameters[5 + 10 * i][0] * y + parameters[6 + 10 * i][0]) / z - d1) / lambdaRef + d1;
                    minusX = (((parameters[4 + 10 * i][0] - step) * x + parameters[5 + 10 * i][0] * y + parameters[6 + 10 * i][0]) / z - d1) / lambdaRef + d1;
                    jacobian[(row + k) * 2][4 + 10 * i] = (plusX - minusX) / (2.0 * step);

                    step = parameters[5 + 10 * i][0] * relativeStep;
                    if (step == 0.0) {
                        step = relativeStep / scale;
                    }
                    plusX = ((parameters[4 + 10 * i][0] * x + (parameters[5 + 10 * i][0] + step) * y + parameters[6 + 10 * i][0]) / z - d1) / lambdaRef + d1;
                    minusX = ((parameters[4 + 10 * i][0] * x + (parameters[5 + 10 * i][0] - step) * y + parameters[6 + 10 * i][0]) / z - d1) / lambdaRef + d1;
                    jacobian[(row + k) * 2][5 + 10 * i] = (plusX - minusX) / (2.0 * step);

                    step = parameters[6 + 10 * i][0] * relativeStep;
                    if (step == 0.0) {
                        step = relativeStep / scale;
                    }
                    plusX = ((parameters[4 + 10 * i][0] * x + parameters[5 + 10 * i][0] * y + (parameters[6 + 10 * i][0] + step)) / z - d1) / lambdaRef + d1;
                    minusX = ((parameters[4 + 10 * i][0] * x + parameters[5 + 10 * i][0] * y + (parameters[6 + 10 * i][0] - step)) / z - d1) / lambdaRef + d1;
                    jacobian[(row + k) * 2][6 + 10 * i] = (plusX - minusX) / (2.0 * step);

                    // Entries 7 to 9 appear only in the numerator of the y prediction, so only the
                    // y row is filled.
                    step = parameters[7 + 10 * i][0] * relativeStep;
                    if (step == 0.0) {
                        step = relativeStep / scale;
                    }
                    plusY = (((parameters[7 + 10 * i][0] + step) * x + parameters[8 + 10 * i][0] * y + parameters[9 + 10 * i][0]) / z - d2) / lambdaRef + d2;
                    minusY = (((parameters[7 + 10 * i][0] - step) * x + parameters[8 + 10 * i][0] * y + parameters[9 + 10 * i][0]) / z - d2) / lambdaRef + d2;
                    jacobian[(row + k) * 2 + 1][7 + 10 * i] = (plusY - minusY) / (2.0 * step);

                    step = parameters[8 + 10 * i][0] * relativeStep;
                    if (step == 0.0) {
                        step = relativeStep / scale;
                    }
                    plusY = ((parameters[7 + 10 * i][0] * x + (parameters[8 + 10 * i][0] + step) * y + parameters[9 + 10 * i][0]) / z - d2) / lambdaRef + d2;
                    minusY = ((parameters[7 + 10 * i][0] * x + (parameters[8 + 10 * i][0] - step) * y + parameters[9 + 10 * i][0]) / z - d2) / lambdaRef + d2;
                    jacobian[(row + k) * 2 + 1][8 + 10 * i] = (plusY - minusY) / (2.0 * step);

                    step = parameters[9 + 10 * i][0] * relativeStep;
                    if (step == 0.0) {
                        step = relativeStep / scale;
                    }
                    plusY = ((parameters[7 + 10 * i][0] * x + parameters[8 + 10 * i][0] * y + (parameters[9 + 10 * i][0] + step)) / z - d2) / lambdaRef + d2;
                    minusY = ((parameters[7 + 10 * i][0] * x + parameters[8 + 10 * i][0] * y + (parameters[9 + 10 * i][0] - step)) / z - d2) / lambdaRef + d2;
                    jacobian[(row + k) * 2 + 1][9 + 10 * i] = (plusY - minusY) / (2.0 * step);

                    // Entries 10 and 11 appear in the shared denominator z, so both the x and y
                    // rows change.
                    step = parameters[10 + 10 * i][0] * relativeStep;
                    if (step == 0.0) {
                        step = relativeStep / scale;
                    }
                    zShifted = (parameters[10 + 10 * i][0] + step) * x + parameters[11 + 10 * i][0] * y + scale3[i];
                    plusX = ((parameters[4 + 10 * i][0] * x + parameters[5 + 10 * i][0] * y + parameters[6 + 10 * i][0]) / zShifted - d1) / lambdaRef + d1;
                    plusY = ((parameters[7 + 10 * i][0] * x + parameters[8 + 10 * i][0] * y + parameters[9 + 10 * i][0]) / zShifted - d2) / lambdaRef + d2;
                    zShifted = (parameters[10 + 10 * i][0] - step) * x + parameters[11 + 10 * i][0] * y + scale3[i];
                    minusX = ((parameters[4 + 10 * i][0] * x + parameters[5 + 10 * i][0] * y + parameters[6 + 10 * i][0]) / zShifted - d1) / lambdaRef + d1;
                    minusY = ((parameters[7 + 10 * i][0] * x + parameters[8 + 10 * i][0] * y + parameters[9 + 10 * i][0]) / zShifted - d2) / lambdaRef + d2;
                    jacobian[(row + k) * 2][10 + 10 * i] = (plusX - minusX) / (2.0 * step);
                    jacobian[(row + k) * 2 + 1][10 + 10 * i] = (plusY - minusY) / (2.0 * step);

                    step = parameters[11 + 10 * i][0] * relativeStep;
                    if (step == 0.0) {
                        step = relativeStep / scale;
                    }
                    zShifted = parameters[10 + 10 * i][0] * x + (parameters[11 + 10 * i][0] + step) * y + scale3[i];
                    plusX = ((parameters[4 + 10 * i][0] * x + parameters[5 + 10 * i][0] * y + parameters[6 + 10 * i][0]) / zShifted - d1) / lambdaRef + d1;
                    plusY = ((parameters[7 + 10 * i][0] * x + parameters[8 + 10 * i][0] * y + parameters[9 + 10 * i][0]) / zShifted - d2) / lambdaRef + d2;
                    zShifted = parameters[10 + 10 * i][0] * x + (parameters[11 + 10 * i][0] - step) * y + scale3[i];
                    minusX = ((parameters[4 + 10 * i][0] * x + parameters[5 + 10 * i][0] * y + parameters[6 + 10 * i][0]) / zShifted - d1) / lambdaRef + d1;
                    minusY = ((parameters[7 + 10 * i][0] * x + parameters[8 + 10 * i][0] * y + parameters[9 + 10 * i][0]) / zShifted - d2) / lambdaRef + d2;
                    jacobian[(row + k) * 2][11 + 10 * i] = (plusX - minusX) / (2.0 * step);
                    jacobian[(row + k) * 2 + 1][11 + 10 * i] = (plusY - minusY) / (2.0 * step);
                }
                row += modifiedPoints1[i].length;
            }
            if (isCancelled()) {
                return null;
            }
            // jtr is J transposed times the residuals, one entry per parameter. Because residuals
            // are observed minus predicted while J differentiates the predicted positions, the
            // cost gradient is -jtr. The steps below are therefore built with the opposite sign
            // and later subtracted from the parameters.
            double[][] jtr = MatrixOperations.multiplyMatrices(MatrixOperations.transpose(jacobian), residuals, false, false);
            double[][] jtrTransposed = MatrixOperations.transpose(jtr);
            double[][] jtrSquared = MatrixOperations.multiplyMatrices(jtrTransposed, jtr, false, false);
            // The result is used as the square normal matrix (J transposed times J) of the
            // quadratic model, in both the Gauss-Newton step and the predicted reduction.
            double[][] normalMatrix = MatrixOperations.multiplyMatrices(jacobian, (double[][]) null, true, false);
            // gradientB is jtr transposed times normalMatrix times jtr, which is the curvature of
            // the model along jtr.
            double[][] gradientB = MatrixOperations.multiplyMatrices(jtrTransposed, MatrixOperations.multiplyMatrices(normalMatrix, jtr, false, false), false, false);
            // steepest descent step
            double[][] gradientA = new double[parameters.length][1];
            for (int i = 0; i < parameters.length; i++) {
                // Cauchy point: the step along jtr has length factor jtr·jtr divided by that
                // curvature, which minimizes the quadratic model in that direction.
                gradientA[i][0] = -(jtrSquared[0][0] / gradientB[0][0]) * jtr[i][0];
            }
            double l2 = DistanceUtils.normOfFirstColumn(gradientA);
            boolean isMatrixQ1Invertible = true;
            // A null result from invertMatrix is taken as a normal matrix that cannot be inverted,
            // and only the Cauchy step is used.
            double[][] invertQ1 = MatrixOperations.invertMatrix(normalMatrix);
            if (invertQ1 == null) {
                isMatrixQ1Invertible = false;
            }
            double[][] gradient = new double[parameters.length][1];
            if (isMatrixQ1Invertible) {
                // Gauss-Newton step, combined with the steepest descent step inside the trust region
                double[][] newtonStep = MatrixOperations.multiplyMatrices(invertQ1, jtr, false, false);
                for (int i = 0; i < parameters.length; i++) {
                    newtonStep[i][0] = -newtonStep[i][0];
                }
                if (isCancelled()) {
                    return null;
                }
                // If the Cauchy step already reaches the trust region, it is shortened to the
                // boundary. For example, a radius of 1e-3 and a length of 4e-3 give nu = 0.25.
                if (l2 >= trustRegionSize) {
                    double nu = trustRegionSize / l2;
                    for (int i = 0; i < parameters.length; i++) {
                        gradient[i][0] = nu * gradientA[i][0];
                    }
                } else {
                    double[][] gradientAdd = new double[parameters.length][1];
                    for (int i = 0; i < parameters.length; i++) {
                        gradientAdd[i][0] = newtonStep[i][0] - gradientA[i][0];
                    }
                    // Moves along the leg from the Cauchy point toward the Newton point by the
                    // remaining radius divided by the leg length. A radius of 1e-3, a Cauchy
                    // length of 4e-4 and a leg length of 1.2e-3 give nu = 1.5, which is halfway.
                    // The cap of 2 stops at the full Newton step.
                    double nu = 1 + (trustRegionSize - l2) / DistanceUtils.normOfFirstColumn(gradientAdd);
                    if (nu > 2.0) {
                        nu = 2.0;
                    }
                    for (int i = 0; i < parameters.length; i++) {
                        gradient[i][0] = gradientA[i][0] + (nu - 1) * gradientAdd[i][0];
                    }
                    gradientAdd = null;
                }
            } else {
                if (isCancelled()) {
                    return null;
                }
                // Without an inverse, only the Cauchy step is used, shortened to the boundary when
                // it is too long.
                if (l2 >= trustRegionSize) {
                    double nu = trustRegionSize / l2;
                    for (int i = 0; i < parameters.length; i++) {
                        gradient[i][0] = nu * gradientA[i][0];
                    }
                } else {
                    double nu = 1;
                    for (int i = 0; i < parameters.length; i++) {
                        gradient[i][0] = nu * gradientA[i][0];
                    }
                }
            }
            double[][] gradientTransposed = MatrixOperations.transpose(gradient);
            double[][] m2 = MatrixOperations.multiplyMatrices(gradientTransposed, jtr, false, false);
            double[][] m2a = MatrixOperations.multiplyMatrices(gradientTransposed, MatrixOperations.multiplyMatrices(normalMatrix, gradient, false, false), false, false);
            // predicted reduction of the cost function
            double b1 = -m2[0][0] - 0.5 * m2a[0][0];
            double[][] parametersB = new double[parameters.length][parameters[0].length];
            for (int i = 0; i < gradient.length; i++) {
                // Candidate parameters. Subtracting gradient applies the step in the right
                // direction because of the sign convention above.
                parametersB[i][0] = parameters[i][0] - gradient[i][0];
            }
            if (isCancelled()) {
                return null;
            }
            // Gain ratio of actual to predicted reduction. Both costs use the same half sum of
            // squares as the quadratic model, so a value near 1 means the model was accurate.
            double r2 = (computeCostFunction(modifiedPoints1, modifiedPoints3, parameters, scale3, d1, d2, c5, c6, c10, c7) - computeCostFunction(modifiedPoints1, modifiedPoints3, parametersB, scale3, d1, d2, c5, c6, c10, c7)) / b1;
            // A ratio above 0.25 accepts the step. Above 0.75 the model is trusted enough to
            // double the radius.
            if (r2 > 0.25) {
                rmsError2 = computeRmsError(modifiedPoints1, modifiedPoints3, parametersB, scale3, d1, d2, c5, c6, c10, c7);
                if (r2 > 0.75) {
                    trustRegionSize = 2.0 * trustRegionSize;
                }
                parameters = parametersB;
                parametersB = null;
                // The RMS is divided by d, so the log shows it in pixels.
                ConsolePanel.writeLine("Multiple View Uncalibrated Simple DDC, reference only: iteration " + iteration + " RMS " + TalbeVik.numberFormat.format(rmsError2 / d));
                // Stops once an accepted step changes the RMS by less than one part in a million
                // relative to the new value.
                if (Math.abs((rmsError2 - rmsError1) / rmsError2) < 1e-6) {
                    ConsolePanel.writeLine("Multiple View Uncalibrated Simple DDC, reference only: iteration " + iteration + " convergence criterium reached");
                    break;
                }
            } else {
                parametersB = null;
                ConsolePanel.writeLine("Multiple View Uncalibrated Simple DDC, reference only: iteration " + iteration + " decreasing trust region size");
                // A rejected step leaves the parameters unchanged and halves the radius. Starting
                // from 1e-3, the radius falls below 1e-6 after ten rejections in a row with no
                // growth in between.
                trustRegionSize /= 2.0;
                if (trustRegionSize < 1.0e-6) {
                    ConsolePanel.writeLine("Multiple View Uncalibrated Simple DDC, reference only: iteration " + iteration + " convergence criterium reached");
                    break;
                }
            }
        }
        double[][] output = new double[parameters.length][1];
        // Dividing by d returns the centres and half-diagonals to pixels, for example d1 / d
        // equals center[0]. The radial terms need no change because each radius is divided by a
        // half-diagonal in the same units, so r does not depend on the scale.
        d1 = d1 / d;
        d2 = d2 / d;
        c10 = c10 / d;
        for (int j = 0; j < modifiedPoints1.length; j++) {
            c5[j] = c5[j] / d;
            c6[j] = c6[j] / d;
            c7[j] = c7[j] / d;
        }
        output[0][0] = parameters[0][0];
        output[1][0] = parameters[1][0];
        for (int j = 0; j < modifiedPoints1.length; j++) {
            output[2 + 10 * j][0] = parameters[2 + 10 * j][0];
            output[3 + 10 * j][0] = parameters[3 + 10 * j][0];
            double[][] homography = new double[3][3];
            homography[0][0] = parameters[4 + 10 * j][0];
            homography[0][1] = parameters[5 + 10 * j][0];
            homography[0][2] = parameters[6 + 10 * j][0];
            homography[1][0] = parameters[7 + 10 * j][0];
            homography[1][1] = parameters[8 + 10 * j][0];
            homography[1][2] = parameters[9 + 10 * j][0];
            homography[2][0] = parameters[10 + 10 * j][0];
            homography[2][1] = parameters[11 + 10 * j][0];
            homography[2][2] = scale3[j];
            SimpleMatrix H = new SimpleMatrix(homography);
            homography = null;
            // undo the normalization of both point sets
            H = R1.mult(H);
            H = H.mult(SS);
            double[][] denormalized = MatrixOperations.simpleMatrixToArray(H);
            H = null;
            output[4 + 10 * j][0] = denormalized[0][0];
            output[5 + 10 * j][0] = denormalized[0][1];
            output[6 + 10 * j][0] = denormalized[0][2];
            output[7 + 10 * j][0] = denormalized[1][0];
            output[8 + 10 * j][0] = denormalized[1][1];
            output[9 + 10 * j][0] = denormalized[1][2];
            output[10 + 10 * j][0] = denormalized[2][0];
            output[11 + 10 * j][0] = denormalized[2][1];
            // scale3 takes the last entry of the pixel-space homography, so the final RMS uses the
            // whole converted matrix.
            scale3[j] = denormalized[2][2];
            denormalized = null;
        }
        // Final RMS in pixels, computed on the unscaled input points with the converted centres
        // and homographies.
        rmsError1 = computeRmsError(points1, points2, output, scale3, d1, d2, c5, c6, c10, c7);
        // Result layout: 0 and 1 are the reference centre, 2 is the constant term 1 - k1 - k2, 4
        // is k1, 6 is k2, 9 is the half-diagonal and 10 is the RMS. Indices 3, 5, 7 and 8 stay 0.
        // The per-view terms and homographies are not part of the result.
        double[] distortionParameters = new double[11];
        distortionParameters[0] = d1;
        distortionParameters[1] = d2;
        distortionParameters[2] = 1.0 - output[0][0] - output[1][0];
        distortionParameters[4] = output[0][0];
        distortionParameters[6] = output[1][0];
        distortionParameters[9] = c10;
        distortionParameters[10] = rmsError1;
        output = null;
        return distortionParameters;
    }

    /**
     * Square root of the mean squared distance per star between observed and predicted reference
     * positions. It uses the same prediction as the residual loop, and q gives each view's fixed
     * last homography entry.
     */
    private static double computeRmsError(double[][][] modifiedPoints1, double[][][] modifiedPoints3, double[][] parameters, double[] q,
            double d1, double d2, double[] c5, double[] c6, double c10, double[] c7) {
        double errorFunction = 0;
        double lambdaX3 = 1 - parameters[0][0] - parameters[1][0];
        int n = 0;
        for (int i = 0; i < modifiedPoints1.length; i++) {
            double lambdaX2 = 1 - parameters[2 + 10 * i][0] - parameters[3 + 10 * i][0];
            for (int k = 0; k < modifiedPoints1[i].length; k++) {
                double r1 = modifiedPoints1[i][k][0] - c5[i];
                double r2 = modifiedPoints1[i][k][1] - c6[i];
                double r = Math.sqrt(r1 * r1 + r2 * r2) / c7[i];
                double lambdaX = lambdaX2 + parameters[2 + 10 * i][0] * r * r + parameters[3 + 10 * i][0] * r * r * r * r;
                double x = lambdaX * r1 + c5[i];
                double y = lambdaX * r2 + c6[i];
                r1 = modifiedPoints3[i][k][0] - d1;
                r2 = modifiedPoints3[i][k][1] - d2;
                r = Math.sqrt(r1 * r1 + r2 * r2) / c10;
                double lambdaXc = lambdaX3 + parameters[0][0] * r * r + parameters[1][0] * r * r * r * r;
                double z = parameters[10 + 10 * i][0] * x + parameters[11 + 10 * i][0] * y + q[i];
                double xa1 = ((parameters[4 + 10 * i][0] * x + parameters[5 + 10 * i][0] * y + parameters[6 + 10 * i][0]) / z - d1) / lambdaXc + d1;
                double xa2 = ((parameters[7 + 10 * i][0] * x + parameters[8 + 10 * i][0] * y + parameters[9 + 10 * i][0]) / z - d2) / lambdaXc + d2;
                double fd1 = modifiedPoints3[i][k][0] - xa1;
                double fd2 = modifiedPoints3[i][k][1] - xa2;
                errorFunction += fd1 * fd1 + fd2 * fd2;
            }
            // n counts stars, not coordinates, so the mean is per point. With no stars, the
            // division is 0/0 and gives NaN; the star-count check in computeDistortion keeps n
            // above zero.
            n += modifiedPoints1[i].length;
        }
        errorFunction = Math.sqrt(errorFunction / n);
        return errorFunction;
    }

    /**
     * Half the sum of squared residual distances. It uses the same prediction as computeRmsError,
     * and this scale matches the predicted reduction used in the gain ratio.
     */
    private static double computeCostFunction(double[][][] modifiedPoints1, double[][][] modifiedPoints3, double[][] parameters, double[] q,
            double d1, double d2, double[] c5, double[] c6, double c10, double[] c7) {
        double lambdaX3 = 1 - parameters[0][0] - parameters[1][0];
        double errorFunction = 0;
        for (int i = 0; i < modifiedPoints1.length; i++) {
            double lambdaX2 = 1 - parameters[2 + 10 * i][0] - parameters[3 + 10 * i][0];
            for (int k = 0; k < modifiedPoints1[i].length; k++) {
                double r1 = modifiedPoints1[i][k][0] - c5[i];
                double r2 = modifiedPoints1[i][k][1] - c6[i];
                double r = Math.sqrt(r1 * r1 + r2 * r2) / c7[i];
                double lambdaX = lambdaX2 + parameters[2 + 10 * i][0] * r * r + parameters[3 + 10 * i][0] * r * r * r * r;
                double x = lambdaX * r1 + c5[i];
                double y = lambdaX * r2 + c6[i];
                r1 = modifiedPoints3[i][k][0] - d1;
                r2 = modifiedPoints3[i][k][1] - d2;
                r = Math.sqrt(r1 * r1 + r2 * r2) / c10;
                double lambdaXc = lambdaX3 + parameters[0][0] * r * r + parameters[1][0] * r * r * r * r;
                double z = parameters[10 + 10 * i][0] * x + parameters[11 + 10 * i][0] * y + q[i];
                double xa1 = ((parameters[4 + 10 * i][0] * x + parameters[5 + 10 * i][0] * y + parameters[6 + 10 * i][0]) / z - d1) / lambdaXc + d1;
                double xa2 = ((parameters[7 + 10 * i][0] * x + parameters[8 + 10 * i][0] * y + parameters[9 + 10 * i][0]) / z - d2) / lambdaXc + d2;
                double fd1 = modifiedPoints3[i][k][0] - xa1;
                double fd2 = modifiedPoints3[i][k][1] - xa2;
                errorFunction = errorFunction + fd1 * fd1 + fd2 * fd2;
            }
        }
        // The factor 0.5 matches the quadratic model, whose gradient is -jtr.
        errorFunction = 0.5 * errorFunction;
        return errorFunction;
    }

    @Override
    public void done() {
        points1 = null;
        points2 = null;
    }

    @Override
    protected Object doInBackground() {
        return computeDistortion();
    }

}
