/*
 * Fits a lens model to matched source and target points on a Swing worker thread: a radial
 * distortion about a movable centre followed by a projective transform. It reports the lens
 * centre, the radial coefficients, the reference radius and the residual. doInBackground calls
 * computeDistortion, which scales both point sets and seeds the projective part from a direct
 * estimate. It then refines all twelve parameters in a trust-region loop using finite-difference
 * derivatives, and maps the result back to pixel units. rmsError and squaredCost share the same
 * forward model; the loop uses them for its convergence and acceptance tests, and done() drops the
 * point arrays once the worker finishes.
 */
package unnamed;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * Raw SwingWorker, so the result type is Object: either the double[][] built by computeDistortion,
 * or null when the worker is cancelled or a step of the fit fails.
 */
public class DistortionFitWorker6
        extends SwingWorker {
    /**
     * Pixel coordinates, one row per point, with x at [0] and y at [1]. Row i of sourcePoints
     * pairs with row i of targetPoints, and the loops index both by the source count, so
     * targetPoints needs at least as many rows.
     */
    private double[][] sourcePoints;
    private double[][] targetPoints;
    /**
     * Size of the source image. Its centre seeds the lens centre, and its half diagonal sets the
     * radius that normalises r.
     */
    private int width;
    private int height;
    /**
     * Size of the target image; only its centre is used, to compute the target scale factor.
     */
    private int otherWidth;
    private int otherHeight;

    /**
     * Stores the arrays by reference without checks; nothing is computed until the worker runs.
     */
    public DistortionFitWorker6(double[][] sourcePoints, double[][] targetPoints, int width, int height, int otherWidth, int otherHeight) {
        this.sourcePoints = sourcePoints;
        this.targetPoints = targetPoints;
        this.width = width;
        this.height = height;
        this.otherWidth = otherWidth;
        this.otherHeight = otherHeight;
    }

    /**
     * Fits a homography (params 0..7) together with a radial distortion model
     * (params 8, 9: centre; params 10, 11: radial coefficients) using a trust-region search.
     */
    protected double[][] computeDistortion() {
        // Twelve or fewer points give a sentinel instead of a fit: both parameter rows set to
        // LensDistortion.IDENTITY_PARAMS and an error of -1, a value a real RMS error never takes.
        // Thirteen points give 26 residual rows for the 12 unknowns.
        if (this.sourcePoints.length <= 12) {
            double[][] distortionParameters = new double[3][];
            distortionParameters[0] = LensDistortion.IDENTITY_PARAMS;
            distortionParameters[1] = LensDistortion.IDENTITY_PARAMS;
            distortionParameters[2] = new double[1];
            distortionParameters[2][0] = -1.0;
            return distortionParameters;
        }
        // Layout of params, a 12x1 column: 0..7 are the homography entries row by row except the
        // last, 8 and 9 the distortion centre, and 10 and 11 the coefficients of r² and r⁴.
        int nparams = 12;
        double[][] params = new double[nparams][1];
        // Target scale of the normalisation. It also sets the fallback finite-difference step for
        // params 10 and 11 and the starting coefficient value.
        double normka = 1.0;
        double[] imageCentre = DistanceUtils.imageCenter(this.width, this.height);
        // The source scale is the reciprocal of the distance reported for the source points. The
        // matrix below scales x and y by it with no translation, so the origin stays fixed.
        double scaleFactorSource = normka / DistanceUtils.meanDistanceTo(this.sourcePoints, imageCentre);
        double[][] scaleTransform = new double[3][3];
        scaleTransform[0][0] = scaleFactorSource;
        scaleTransform[1][1] = scaleFactorSource;
        scaleTransform[2][2] = 1.0;
        scaleTransform[0][2] = 0.0;
        scaleTransform[1][2] = 0.0;
        SimpleMatrix scaleTransformSimpleMatrix = new SimpleMatrix(scaleTransform);
        // Homogeneous copies (w = 1) of the source points, so transformPoints can apply the 3x3
        // scale.
        double[][] srcullest = new double[this.sourcePoints.length][3];
        for (int i = 0; i < this.sourcePoints.length; ++i) {
            srcullest[i][0] = this.sourcePoints[i][0];
            srcullest[i][1] = this.sourcePoints[i][1];
            srcullest[i][2] = 1.0;
        }
        double[][] srcNorm = MatrixOperations.transformPoints(scaleTransform, srcullest);
        double[][] sourcePointsNorm = null;
        double[][] sourceAffineParams = null;
        // Same normalisation for the target points, measured against the centre of the other
        // image.
        double[] secondaryCentre = DistanceUtils.imageCenter(this.otherWidth, this.otherHeight);
        double scaleFactordist = normka / DistanceUtils.meanDistanceTo(this.targetPoints, secondaryCentre);
        double[][] scaleTransformTransSnd = new double[3][3];
        scaleTransformTransSnd[0][0] = scaleFactordist;
        scaleTransformTransSnd[1][1] = scaleFactordist;
        scaleTransformTransSnd[2][2] = 1.0;
        scaleTransformTransSnd[0][2] = 0.0;
        scaleTransformTransSnd[1][2] = 0.0;
        SimpleMatrix scaleTransformTransDstSimpleMatrix = new SimpleMatrix(scaleTransformTransSnd);
        SimpleMatrix invTransformTransSnd = null;
        // The inverse brings the fitted homography back to target pixels at the end. A diagonal
        // scale matrix is singular only when the factor is zero, and then the method gives up with
        // null.
        try {
            invTransformTransSnd = scaleTransformTransDstSimpleMatrix.invert();
        }
        catch (SingularMatrixException aMatErr) {
            return null;
        }
        SimpleMatrix translationTransfInv = null;
        double[][] distmat = new double[this.targetPoints.length][3];
        for (int i = 0; i < this.targetPoints.length; ++i) {
            distmat[i][0] = this.targetPoints[i][0];
            distmat[i][1] = this.targetPoints[i][1];
            distmat[i][2] = 1.0;
        }
        double[][] dstNorm = MatrixOperations.transformPoints(scaleTransformTransSnd, distmat);
        double[][] targetPointsNorm = null;
        double[][] targetAffineParams = null;
        // d is the source half diagonal in normalised units. Dividing distances by d makes r equal
        // 1 there, where the radial factor (1 - k1 - k2) + k1 + k2 equals 1, so points at that
        // radius are not moved.
        double d = scaleFactorSource * DistanceUtils.halfDiagonal(this.width, this.height);
        double dok = normka * 1.0E-4;
        // The centre starts at the scaled image centre and both coefficients at 1e-4. Being
        // non-zero, they keep the relative finite-difference steps for 10 and 11 from being zero
        // at the start.
        params[8][0] = imageCentre[0] * scaleFactorSource;
        params[9][0] = imageCentre[1] * scaleFactorSource;
        params[10][0] = dok;
        params[11][0] = dok;
        // Box the centre must stay in: half of d on each side of its start. An accepted step that
        // lands outside ends the fit with the out-of-range result below.
        double xmin = params[8][0] - 0.5 * d;
        double xmax = params[8][0] + 0.5 * d;
        double ymin = params[9][0] - 0.5 * d;
        double ymax = params[9][0] + 0.5 * d;
        double[][] hintPointsSrc = new double[srcNorm.length][2];
        double[][] hintPointsDst = new double[dstNorm.length][2];
        // Seed points are the source points passed through the starting radial model. With k1 = k2
        // = 1e-4 the factor is 0.9998 + 1e-4 r² + 1e-4 r⁴; for r = 0.5 that is 0.99983125, so the
        // seed is nearly the plain scaled points.
        double aZms = 1.0 - params[10][0] - params[11][0];
        for (int i = 0; i < srcNorm.length; ++i) {
            double x = srcNorm[i][0] - params[8][0];
            double y = srcNorm[i][1] - params[9][0];
            double r2 = Math.sqrt(x * x + y * y) / d;
            double factR = aZms + params[10][0] * r2 * r2 + params[11][0] * r2 * r2 * r2 * r2;
            hintPointsSrc[i][0] = factR * x + params[8][0];
            hintPointsSrc[i][1] = factR * y + params[9][0];
            hintPointsDst[i][0] = dstNorm[i][0];
            hintPointsDst[i][1] = dstNorm[i][1];
        }
        // A null seed homography ends the fit with null.
        double[][] Hhint = HomographyUtil.estimateHomography(hintPointsSrc, hintPointsDst);
        double[][] Hinv = null;
        double[][] Hnorm = null;
        if (Hhint == null) {
            return null;
        }
        // Only eight entries are optimised. Hk22 is copied out and held fixed for the whole loop,
        // which pins the common scale factor a homography is otherwise free to take.
        params[0][0] = Hhint[0][0];
        params[1][0] = Hhint[0][1];
        params[2][0] = Hhint[0][2];
        params[3][0] = Hhint[1][0];
        params[4][0] = Hhint[1][1];
        params[5][0] = Hhint[1][2];
        params[6][0] = Hhint[2][0];
        params[7][0] = Hhint[2][1];
        double Hk22 = Hhint[2][2];
        double[][] Hkinv = null;
        // Starting RMS error in normalised units. dchi then tracks the RMS of the last accepted
        // parameters for the convergence test.
        double ninitial = DistortionFitWorker6.rmsError(srcNorm, dstNorm, params, Hk22, d);
        // alpha is the relative finite-difference step. dtrustr is the starting trust-region
        // radius, which bounds the length of each step in parameter space.
        double alpha = 1.0E-5;
        double dtrustr = 1.0E-3;
        double dchi = ninitial;
        if (this.isCancelled()) {
            return null;
        }
        // At most 10000 iterations. Cancellation is polled before and between the costly stages,
        // so a cancelled worker returns null promptly.
        for (int j = 0; j < 10000; ++j) {
            if (this.isCancelled()) {
                return null;
            }
            double previousChi = dchi;
            // residuals of the current model
            double[][] a = new double[srcNorm.length * 2][1];
            // a holds the residuals, target minus model, with x and y interleaved: row 2i is point
            // i's x residual and row 2i+1 its y residual.
            double aZms2 = 1.0 - params[10][0] - params[11][0];
            for (int i2 = 0; i2 < srcNorm.length; ++i2) {
                double x = srcNorm[i2][0] - params[8][0];
                double y = srcNorm[i2][1] - params[9][0];
                double r3 = Math.sqrt(x * x + y * y) / d;
                double factR = aZms2 + params[10][0] * r3 * r3 + params[11][0] * r3 * r3 * r3 * r3;
                double xDist = factR * x + params[8][0];
                double yDist = factR * y + params[9][0];
                // Projective division: model x = (h0 x + h1 y + h2) / (h6 x + h7 y + Hk22), and y
                // uses the same denominator.
                double factor = params[6][0] * xDist + params[7][0] * yDist + Hk22;
                double xval = (params[0][0] * xDist + params[1][0] * yDist + params[2][0]) / factor;
                double yval = (params[3][0] * xDist + params[4][0] * yDist + params[5][0]) / factor;
                a[i2 * 2][0] = dstNorm[i2][0] - xval;
                a[i2 * 2 + 1][0] = dstNorm[i2][1] - yval;
            }
            if (this.isCancelled()) {
                return null;
            }
            // Jacobian by central differences
            double[][] b = new double[srcNorm.length * 2][nparams];
            // Each entry is (f(p + s) - f(p - s)) / 2s with s = alpha times the parameter. Params
            // 0..2 enter only the x output and 3..5 only the y output, so the other row of those
            // columns stays zero from allocation.
            for (int i3 = 0; i3 < srcNorm.length; ++i3) {
                double base = 1.0 - params[10][0] - params[11][0];
                double x = srcNorm[i3][0] - params[8][0];
                double y = srcNorm[i3][1] - params[9][0];
                double r4 = Math.sqrt(x * x + y * y) / d;
                double factR = base + params[10][0] * r4 * r4 + params[11][0] * r4 * r4 * r4 * r4;
                double xDist = factR * x + params[8][0];
                double yDist = factR * y + params[9][0];
                double factor0 = params[6][0] * xDist + params[7][0] * yDist + Hk22;
                double step0 = params[0][0] * alpha;
                double valplus0 = ((params[0][0] + step0) * xDist + params[1][0] * yDist + params[2][0]) / factor0;
                double valminus0 = ((params[0][0] - step0) * xDist + params[1][0] * yDist + params[2][0]) / factor0;
                b[i3 * 2][0] = (valplus0 - valminus0) / (2.0 * step0);
                double step1 = params[1][0] * alpha;
                double valplus1 = (params[0][0] * xDist + (params[1][0] + step1) * yDist + params[2][0]) / factor0;
                double valminus1 = (params[0][0] * xDist + (params[1][0] - step1) * yDist + params[2][0]) / factor0;
                b[i3 * 2][1] = (valplus1 - valminus1) / (2.0 * step1);
                double step2 = params[2][0] * alpha;
                double valplus2 = (params[0][0] * xDist + params[1][0] * yDist + (params[2][0] + step2)) / factor0;
                double valminus2 = (params[0][0] * xDist + params[1][0] * yDist + (params[2][0] - step2)) / factor0;
                b[i3 * 2][2] = (valplus2 - valminus2) / (2.0 * step2);
                double step3 = params[3][0] * alpha;
                double valplus3 = ((params[3][0] + step3) * xDist + params[4][0] * yDist + params[5][0]) / factor0;
                double valminus3 = ((params[3][0] - step3) * xDist + params[4][0] * yDist + params[5][0]) / factor0;
                b[i3 * 2 + 1][3] = (valplus3 - valminus3) / (2.0 * step3);
                double step4 = params[4][0] * alpha;
                double valplus4 = (params[3][0] * xDist + (params[4][0] + step4) * yDist + params[5][0]) / factor0;
                double valminus4 = (params[3][0] * xDist + (params[4][0] - step4) * yDist + params[5][0]) / factor0;
                b[i3 * 2 + 1][4] = (valplus4 - valminus4) / (2.0 * step4);
                double step5 = params[5][0] * alpha;
                double valplus5 = (params[3][0] * xDist + params[4][0] * yDist + (params[5][0] + step5)) / factor0;
                double valminus5 = (params[3][0] * xDist + params[4][0] * yDist + (params[5][0] - step5)) / factor0;
                b[i3 * 2 + 1][5] = (valplus5 - valminus5) / (2.0 * step5);
                double step6 = params[6][0] * alpha;
                // For params 6 and 7 only the shared denominator moves, so both the x and y
                // outputs change.
                double factorPlus6 = (params[6][0] + step6) * xDist + params[7][0] * yDist + Hk22;
                double val0xplus6 = (params[0][0] * xDist + params[1][0] * yDist + params[2][0]) / factorPlus6;
                double val0yplus6 = (params[3][0] * xDist + params[4][0] * yDist + params[5][0]) / factorPlus6;
                double factorMinus6 = (params[6][0] - step6) * xDist + params[7][0] * yDist + Hk22;
                double val0xminus6 = (params[0][0] * xDist + params[1][0] * yDist + params[2][0]) / factorMinus6;
                double val0yminus6 = (params[3][0] * xDist + params[4][0] * yDist + params[5][0]) / factorMinus6;
                b[i3 * 2][6] = (val0xplus6 - val0xminus6) / (2.0 * step6);
                b[i3 * 2 + 1][6] = (val0yplus6 - val0yminus6) / (2.0 * step6);
                double step7 = params[7][0] * alpha;
                double factorPlus7 = params[6][0] * xDist + (params[7][0] + step7) * yDist + Hk22;
                double val0xplus7 = (params[0][0] * xDist + params[1][0] * yDist + params[2][0]) / factorPlus7;
                double val0yplus7 = (params[3][0] * xDist + params[4][0] * yDist + params[5][0]) / factorPlus7;
                double factorMinus7 = params[6][0] * xDist + (params[7][0] - step7) * yDist + Hk22;
                double val0xminus7 = (params[0][0] * xDist + params[1][0] * yDist + params[2][0]) / factorMinus7;
                double val0yminus7 = (params[3][0] * xDist + params[4][0] * yDist + params[5][0]) / factorMinus7;
                b[i3 * 2][7] = (val0xplus7 - val0xminus7) / (2.0 * step7);
                b[i3 * 2 + 1][7] = (val0yplus7 - val0yminus7) / (2.0 * step7);
                // Moving the centre shifts both the offset and the radius r, so the distorted
                // point is rebuilt from scratch on each side of the difference.
                double step8 = params[8][0] * alpha;
                double xPlus8 = srcNorm[i3][0] - (params[8][0] + step8);
                double rPlus8 = Math.sqrt(xPlus8 * xPlus8 + y * y) / d;
                double factPlus8 = base + params[10][0] * rPlus8 * rPlus8 + params[11][0] * rPlus8 * rPlus8 * rPlus8 * rPlus8;
                double xDistPlus8 = factPlus8 * xPlus8 + (params[8][0] + step8);
                double yDistPlus8 = factPlus8 * y + params[9][0];
                double factorPlus8 = params[6][0] * xDistPlus8 + params[7][0] * yDistPlus8 + Hk22;
                double val0xplus8 = (params[0][0] * xDistPlus8 + params[1][0] * yDistPlus8 + params[2][0]) / factorPlus8;
                double val0yplus8 = (params[3][0] * xDistPlus8 + params[4][0] * yDistPlus8 + params[5][0]) / factorPlus8;
                double xMinus8 = srcNorm[i3][0] - (params[8][0] - step8);
                double rMinus8 = Math.sqrt(xMinus8 * xMinus8 + y * y) / d;
                double factMinus8 = base + params[10][0] * rMinus8 * rMinus8 + params[11][0] * rMinus8 * rMinus8 * rMinus8 * rMinus8;
                double xDistMinus8 = factMinus8 * xMinus8 + (params[8][0] - step8);
                double yDistMinus8 = factMinus8 * y + params[9][0];
                double factorMinus8 = params[6][0] * xDistMinus8 + params[7][0] * yDistMinus8 + Hk22;
                double val0xminus8 = (params[0][0] * xDistMinus8 + params[1][0] * yDistMinus8 + params[2][0]) / factorMinus8;
                double val0yminus8 = (params[3][0] * xDistMinus8 + params[4][0] * yDistMinus8 + params[5][0]) / factorMinus8;
                b[i3 * 2][8] = (val0xplus8 - val0xminus8) / (2.0 * step8);
                b[i3 * 2 + 1][8] = (val0yplus8 - val0yminus8) / (2.0 * step8);
                // Here x9 and its offset stay fixed; only the y offset, its radius and the
                // added-back centre y move.
                double step9 = params[9][0] * alpha;
                double x9 = srcNorm[i3][0] - params[8][0];
                double yPlus9 = srcNorm[i3][1] - (params[9][0] + step9);
                double rPlus9 = Math.sqrt(x9 * x9 + yPlus9 * yPlus9) / d;
                double factPlus9 = base + params[10][0] * rPlus9 * rPlus9 + params[11][0] * rPlus9 * rPlus9 * rPlus9 * rPlus9;
                double xDistPlus9 = factPlus9 * x9 + params[8][0];
                double yDistPlus9 = factPlus9 * yPlus9 + (params[9][0] + step9);
                double factorPlus9 = params[6][0] * xDistPlus9 + params[7][0] * yDistPlus9 + Hk22;
                double val0xplus9 = (params[0][0] * xDistPlus9 + params[1][0] * yDistPlus9 + params[2][0]) / factorPlus9;
                double val0yplus9 = (params[3][0] * xDistPlus9 + params[4][0] * yDistPlus9 + params[5][0]) / factorPlus9;
                double yMinus9 = srcNorm[i3][1] - (params[9][0] - step9);
                double rMinus9 = Math.sqrt(x9 * x9 + yMinus9 * yMinus9) / d;
                double factMinus9 = base + params[10][0] * rMinus9 * rMinus9 + params[11][0] * rMinus9 * rMinus9 * rMinus9 * rMinus9;
                double xDistMinus9 = factMinus9 * x9 + params[8][0];
                double yDistMinus9 = factMinus9 * yMinus9 + (params[9][0] - step9);
                double factorMinus9 = params[6][0] * xDistMinus9 + params[7][0] * yDistMinus9 + Hk22;
                double val0xminus9 = (params[0][0] * xDistMinus9 + params[1][0] * yDistMinus9 + params[2][0]) / factorMinus9;
                double val0yminus9 = (params[3][0] * xDistMinus9 + params[4][0] * yDistMinus9 + params[5][0]) / factorMinus9;
                b[i3 * 2][9] = (val0xplus9 - val0xminus9) / (2.0 * step9);
                b[i3 * 2 + 1][9] = (val0yplus9 - val0yminus9) / (2.0 * step9);
                // The coefficients can be zero. Then the step falls back to alpha / normka, 1e-5,
                // so the divisor 2 * step10 stays non-zero.
                double step10 = params[10][0] * alpha;
                if (step10 == 0.0) {
                    step10 = alpha / normka;
                }
                // Changing k1 also changes the constant term 1 - k1 - k2, so both sides recompute
                // it, while the r⁴ term quartic10 is shared.
                double basePlus10 = 1.0 - (params[10][0] + step10) - params[11][0];
                double y10 = srcNorm[i3][1] - params[9][0];
                double r10 = Math.sqrt(x9 * x9 + y10 * y10) / d;
                double quadPlus10 = (params[10][0] + step10) * r10 * r10;
                double quartic10 = params[11][0] * r10 * r10 * r10 * r10;
                double factPlus10 = basePlus10 + quadPlus10 + quartic10;
                double xDistPlus10 = factPlus10 * x9 + params[8][0];
                double yDistPlus10 = factPlus10 * y10 + params[9][0];
                double factorPlus10 = params[6][0] * xDistPlus10 + params[7][0] * yDistPlus10 + Hk22;
                double val0xplus10 = (params[0][0] * xDistPlus10 + params[1][0] * yDistPlus10 + params[2][0]) / factorPlus10;
                double val0yplus10 = (params[3][0] * xDistPlus10 + params[4][0] * yDistPlus10 + params[5][0]) / factorPlus10;
                double factMinus10 = 1.0 - (params[10][0] - step10) - params[11][0] + (params[10][0] - step10) * r10 * r10 + quartic10;
                double xDistMinus10 = factMinus10 * x9 + params[8][0];
                double yDistMinus10 = factMinus10 * y10 + params[9][0];
                double factorMinus10 = params[6][0] * xDistMinus10 + params[7][0] * yDistMinus10 + Hk22;
                double val0xminus10 = (params[0][0] * xDistMinus10 + params[1][0] * yDistMinus10 + params[2][0]) / factorMinus10;
                double val0yminus10 = (params[3][0] * xDistMinus10 + params[4][0] * yDistMinus10 + params[5][0]) / factorMinus10;
                b[i3 * 2][10] = (val0xplus10 - val0xminus10) / (2.0 * step10);
                b[i3 * 2 + 1][10] = (val0yplus10 - val0yminus10) / (2.0 * step10);
                // Same treatment for k2, sharing the r² term and the radius r10 computed above.
                double step11 = params[11][0] * alpha;
                if (step11 == 0.0) {
                    step11 = alpha / normka;
                }
                double basePlus11 = 1.0 - params[10][0] - (params[11][0] + step11);
                double quad11 = params[10][0] * r10 * r10;
                double factPlus11 = basePlus11 + quad11 + (params[11][0] + step11) * r10 * r10 * r10 * r10;
                double xDistPlus11 = factPlus11 * x9 + params[8][0];
                double yDistPlus11 = factPlus11 * y10 + params[9][0];
                double factorPlus11 = params[6][0] * xDistPlus11 + params[7][0] * yDistPlus11 + Hk22;
                double val0xplus11 = (params[0][0] * xDistPlus11 + params[1][0] * yDistPlus11 + params[2][0]) / factorPlus11;
                double val0yplus11 = (params[3][0] * xDistPlus11 + params[4][0] * yDistPlus11 + params[5][0]) / factorPlus11;
                double factMinus11 = 1.0 - params[10][0] - (params[11][0] - step11) + quad11 + (params[11][0] - step11) * r10 * r10 * r10 * r10;
                double xDistMinus11 = factMinus11 * x9 + params[8][0];
                double yDistMinus11 = factMinus11 * y10 + params[9][0];
                double factorMinus11 = params[6][0] * xDistMinus11 + params[7][0] * yDistMinus11 + Hk22;
                double val0xminus11 = (params[0][0] * xDistMinus11 + params[1][0] * yDistMinus11 + params[2][0]) / factorMinus11;
                double val0yminus11 = (params[3][0] * xDistMinus11 + params[4][0] * yDistMinus11 + params[5][0]) / factorMinus11;
                b[i3 * 2][11] = (val0xplus11 - val0xminus11) / (2.0 * step11);
                b[i3 * 2 + 1][11] = (val0yplus11 - val0yminus11) / (2.0 * step11);
            }
            if (this.isCancelled()) {
                return null;
            }
            // gradient = bᵀ a, a 12x1 column. Since a is target minus model, it points opposite to
            // the gradient of the half squared cost, so subtracting the steps below moves
            // downhill.
            double[][] gradient = MatrixOperations.multiplyMatrices(MatrixOperations.transpose(b), a, false, false);
            double[][] jt = null;
            double[][] gradientT = MatrixOperations.transpose(gradient);
            // kck is gᵀg and dks is gᵀ·divisor·g. Their ratio is the length factor of the
            // steepest-descent step in the quadratic model that uses divisor as its curvature.
            double[][] kck = MatrixOperations.multiplyMatrices(gradientT, gradient, false, false);
            double[][] divisor = MatrixOperations.multiplyMatrices(b, null, true, false);
            double[][] jwork = null;
            double[][] skt = null;
            double[][] dks = MatrixOperations.multiplyMatrices(gradientT, MatrixOperations.multiplyMatrices(divisor, gradient, false, false), false, false);
            double[][] ks = null;
            // steepest descent step
            double[][] dk = new double[params.length][1];
            // dk = -(gᵀg / gᵀ·divisor·g)·g. For example gᵀg = 4 and gᵀ·divisor·g = 8 give dk =
            // -0.5 g; the chosen step is later subtracted from params.
            for (int kdk = 0; kdk < params.length; ++kdk) {
                dk[kdk][0] = -(kck[0][0] / dks[0][0]) * gradient[kdk][0];
            }
            double[][] kc = null;
            double[][] jt2 = null;
            double dxk = DistanceUtils.normOfFirstColumn(dk);
            int ok = 1;
            // When divisor cannot be inverted, the full model step p is unavailable and only the
            // scaled steepest-descent step is used.
            double[][] jk = MatrixOperations.invertMatrix(divisor);
            if (jk == null) {
                ok = 0;
            }
            // step limited by the trust region radius
            double[][] jhj = new double[params.length][1];
            if (ok != 0) {
                // p = -divisor⁻¹·g, the full step of the quadratic model, which is only combined
                // with dk when dk is shorter than the radius.
                double[][] p = MatrixOperations.multiplyMatrices(jk, gradient, false, false);
                double[][] pk = null;
                for (int k = 0; k < params.length; ++k) {
                    p[k][0] = -p[k][0];
                }
                if (this.isCancelled()) {
                    return null;
                }
                // A steepest-descent step that already reaches the radius is shortened to length
                // dtrustr.
                if (dxk >= dtrustr) {
                    double gk = dtrustr / dxk;
                    for (int k2 = 0; k2 < params.length; ++k2) {
                        jhj[k2][0] = gk * dk[k2][0];
                    }
                } else {
                    // Otherwise the step moves from dk towards p along rk = p - dk, with alf - 1
                    // equal to the spare radius over |rk| and capped at 1 so it never passes p.
                    // For example, radius 1e-3, |dk| = 4e-4 and |rk| = 2e-3 give alf = 1.3 and a
                    // step of dk + 0.3 rk.
                    double[][] rk = new double[params.length][1];
                    for (int j2 = 0; j2 < params.length; ++j2) {
                        rk[j2][0] = p[j2][0] - dk[j2][0];
                    }
                    double alf = (dtrustr - dxk) / DistanceUtils.normOfFirstColumn(rk) + 1.0;
                    if (alf > 2.0) {
                        alf = 2.0;
                    }
                    for (int j2 = 0; j2 < params.length; ++j2) {
                        jhj[j2][0] = dk[j2][0] + (alf - 1.0) * rk[j2][0];
                    }
                    double[][] qk = null;
                }
                double[][] tk = null;
            } else {
                if (this.isCancelled()) {
                    return null;
                }
                // Without p, a steepest-descent step shorter than the radius is taken whole (gk =
                // 1).
                if (dxk >= dtrustr) {
                    double gk = dtrustr / dxk;
                    for (int k = 0; k < params.length; ++k) {
                        jhj[k][0] = gk * dk[k][0];
                    }
                } else {
                    double gk = 1.0;
                    for (int k = 0; k < params.length; ++k) {
                        jhj[k][0] = gk * dk[k][0];
                    }
                }
            }
            double[][] ust = null;
            double[][] kst = MatrixOperations.transpose(jhj);
            double[][] lkck = MatrixOperations.multiplyMatrices(kst, gradient, false, false);
            double[][] mwm = MatrixOperations.multiplyMatrices(kst, MatrixOperations.multiplyMatrices(divisor, jhj, false, false), false, false);
            double[][] nvn = null;
            double[][] onuo = null;
            double[][] sksk = null;
            // dpred is the change the quadratic model predicts for the step, built from the linear
            // term stepᵀg and the curvature term stepᵀ·divisor·step.
            double dpred = -lkck[0][0] - 0.5 * mwm[0][0];
            double[][] ss1 = null;
            double[][] fs = null;
            // Candidate parameters; params itself stays untouched until the step is accepted.
            double[][] jp1Array = new double[params.length][params[0].length];
            for (int j6 = 0; j6 < jhj.length; ++j6) {
                jp1Array[j6][0] = params[j6][0] - jhj[j6][0];
            }
            double[][] jp1Mat = null;
            if (this.isCancelled()) {
                return null;
            }
            // ratio of actual to predicted reduction
            double rchisq = (DistortionFitWorker6.squaredCost(srcNorm, dstNorm, params, Hk22, d) - DistortionFitWorker6.squaredCost(srcNorm, dstNorm, jp1Array, Hk22, d)) / dpred;
            // rchisq is the actual drop in half squared cost divided by dpred. Above 0.25 the step
            // is accepted, and above 0.75 the radius also doubles; otherwise the step is dropped
            // and the radius halves, and the loop stops once the radius is below 1e-6.
            if (rchisq > 0.25) {
                dchi = DistortionFitWorker6.rmsError(srcNorm, dstNorm, jp1Array, Hk22, d);
                if (rchisq > 0.75) {
                    dtrustr *= 2.0;
                }
                params = jp1Array;
                double[][] ruk = null;
                // The non-short-circuit | evaluates all four comparisons. Any true one ends the
                // fit with a result whose row 0 is IDENTITY_PARAMS, row 1 a single 0, and row 2
                // the marker 99999.
                if (params[8][0] < xmin | params[8][0] > xmax | params[9][0] < ymin | params[9][0] > ymax) {
                    params = new double[3][1];
                    params[0] = LensDistortion.IDENTITY_PARAMS;
                    params[2][0] = 99999.0;
                    return params;
                }
                // Stops when the RMS error changes by less than one part in a million of the new
                // value. For example, 0.0100000 after 0.0100001 gives 1e-5, so the loop goes on.
                if (Math.abs((dchi - previousChi) / dchi) < 1.0E-6) {
                    break;
                }
            } else {
                double[][] ruk = null;
                dtrustr /= 2.0;
                if (dtrustr < 1.0E-6) {
                    break;
                }
            }
        }
        double[][] uix = null;
        double[][] uix2 = null;
        // Rebuilds the 3x3 homography in normalised units, with the fixed Hk22 back in the corner.
        double[][] Hk = new double[3][3];
        Hk[0][0] = params[0][0];
        Hk[0][1] = params[1][0];
        Hk[0][2] = params[2][0];
        Hk[1][0] = params[3][0];
        Hk[1][1] = params[4][0];
        Hk[1][2] = params[5][0];
        Hk[2][0] = params[6][0];
        Hk[2][1] = params[7][0];
        Hk[2][2] = Hk22;
        // undo the normalisation of both point sets
        SimpleMatrix Hksm = new SimpleMatrix(Hk);
        // Pixel homography = (target scale)⁻¹ · H · (source scale): source pixels are scaled
        // first, then mapped, then unscaled into target pixels.
        SimpleMatrix bufH = invTransformTransSnd.mult(Hksm);
        SimpleMatrix bufH2 = bufH.mult(scaleTransformSimpleMatrix);
        SimpleMatrix bufTransTransDstP = null;
        SimpleMatrix bufTransTransP = null;
        Hk = MatrixOperations.simpleMatrixToArray(bufH2);
        double[][] ksi = new double[params.length][1];
        ksi[0][0] = Hk[0][0];
        ksi[1][0] = Hk[0][1];
        ksi[2][0] = Hk[0][2];
        ksi[3][0] = Hk[1][0];
        ksi[4][0] = Hk[1][1];
        ksi[5][0] = Hk[1][2];
        ksi[6][0] = Hk[2][0];
        ksi[7][0] = Hk[2][1];
        // The new corner value goes into the final error check, since the unscaled matrix no
        // longer has the old one.
        Hk22 = Hk[2][2];
        // The centre returns to source pixels by dividing by the scale. The coefficients stay
        // unchanged because r is a ratio of distances and d is converted too, giving radius as the
        // half diagonal in pixels.
        ksi[8][0] = params[8][0] / scaleFactorSource;
        ksi[9][0] = params[9][0] / scaleFactorSource;
        double radius = d / scaleFactorSource;
        ksi[10][0] = params[10][0];
        ksi[11][0] = params[11][0];
        params = null;
        Hk = null;
        double[][] fk = null;
        bufH = null;
        bufH2 = null;
        Hksm = null;
        // Final RMS error in target pixels, measured over the original, unnormalised points.
        double rmsError = DistortionFitWorker6.rmsError(this.sourcePoints, this.targetPoints, ksi, Hk22, radius);
        // Result layout: row 0 has ten slots, with the centre at 0 and 1, the constant term at 2,
        // the r² coefficient at 4, the r⁴ coefficient at 6 and the reference radius at 9, the rest
        // zero. Row 1 is ten zeros, and row 2 holds the RMS error.
        double[][] distortionParameters = new double[3][];
        distortionParameters[0] = new double[10];
        distortionParameters[1] = new double[10];
        distortionParameters[2] = new double[1];
        distortionParameters[2][0] = rmsError;
        distortionParameters[0][0] = ksi[8][0];
        distortionParameters[0][1] = ksi[9][0];
        distortionParameters[0][2] = 1.0 - ksi[10][0] - ksi[11][0];
        distortionParameters[0][4] = ksi[10][0];
        distortionParameters[0][6] = ksi[11][0];
        distortionParameters[0][9] = radius;
        ksi = null;
        return distortionParameters;
    }

    /**
     * Root mean square distance between the targets and the modelled points: the summed squared x
     * and y residuals are divided by the point count, not by twice it. k is the 12-entry parameter
     * column, and hd is the radius that distances are divided by.
     */
    private static double rmsError(double[][] normalizedCoordinates, double[][] transformedPositions, double[][] k, double homogeneous, double hd) {
        double rmsError = 0.0;
        double aZms = 1.0 - k[10][0] - k[11][0];
        for (int i = 0; i < normalizedCoordinates.length; ++i) {
            double x = normalizedCoordinates[i][0] - k[8][0];
            double y = normalizedCoordinates[i][1] - k[9][0];
            double r2 = Math.sqrt(x * x + y * y) / hd;
            double factR = aZms + k[10][0] * r2 * r2 + k[11][0] * r2 * r2 * r2 * r2;
            x = factR * x + k[8][0];
            y = factR * y + k[9][0];
            double factor0 = k[6][0] * x + k[7][0] * y + homogeneous;
            double valx = (k[0][0] * x + k[1][0] * y + k[2][0]) / factor0;
            double valy = (k[3][0] * x + k[4][0] * y + k[5][0]) / factor0;
            valx = transformedPositions[i][0] - valx;
            valy = transformedPositions[i][1] - valy;
            rmsError += valx * valx + valy * valy;
        }
        return Math.sqrt(rmsError /= (double)normalizedCoordinates.length);
    }

    /**
     * Half the sum of squared residuals under the same model as rmsError. Differences of this
     * value drive the acceptance ratio in the loop, on the same half-squared scale as dpred.
     */
    private static double squaredCost(double[][] normalizedCoordinates, double[][] transformedPositions, double[][] k, double homogeneous, double hd) {
        double aZms = 1.0 - k[10][0] - k[11][0];
        double squaredCost = 0.0;
        for (int i = 0; i < normalizedCoordinates.length; ++i) {
            double x = normalizedCoordinates[i][0] - k[8][0];
            double y = normalizedCoordinates[i][1] - k[9][0];
            double r2 = Math.sqrt(x * x + y * y) / hd;
            double factR = aZms + k[10][0] * r2 * r2 + k[11][0] * r2 * r2 * r2 * r2;
            x = factR * x + k[8][0];
            y = factR * y + k[9][0];
            double factor0 = k[6][0] * x + k[7][0] * y + homogeneous;
            double valx = (k[0][0] * x + k[1][0] * y + k[2][0]) / factor0;
            double valy = (k[3][0] * x + k[4][0] * y + k[5][0]) / factor0;
            valx = transformedPositions[i][0] - valx;
            valy = transformedPositions[i][1] - valy;
            squaredCost = squaredCost + valx * valx + valy * valy;
        }
        return squaredCost *= 0.5;
    }

    @Override
    public void done() {
        // done() runs on the event dispatch thread after the background work. Clearing the arrays
        // lets them be collected while the result stays available through get().
        this.sourcePoints = null;
        this.targetPoints = null;
    }

    @Override
    protected Object doInBackground() {
        // Runs on a worker thread; the returned array, or null, becomes the value of get().
        return this.computeDistortion();
    }
}
