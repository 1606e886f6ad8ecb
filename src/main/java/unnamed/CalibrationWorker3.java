/*
 * A background calibration job fits a model that maps source points to destination points. The
 * model has eight free homography coefficients, a fixed ninth coefficient f, a distortion centre
 * (cx, cy) and two radial coefficients. Points are first scaled by an estimated diagonal matrix. A
 * homography is estimated once on points corrected with the starting parameters, and all twelve
 * parameters are then refined by a trust-region loop. That loop mixes steepest-descent and
 * Gauss-Newton steps and uses central-difference Jacobians. doInBackground runs calibrate, which
 * polls isCancelled between stages. done drops the point arrays once the job has finished.
 */
package unnamed;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * SwingWorker used raw, so get() yields the Object that calibrate returned: a double[3][] result
 * or null.
 */
public class CalibrationWorker3 extends SwingWorker {

    /**
     * Source and destination points are paired by row index, and each row must hold at least x and
     * y. dstPoints needs at least as many rows as srcPoints, because every loop runs over the
     * source count.
     */
    private double[][] srcPoints;
    private double[][] dstPoints;
    /**
     * Width and height are only used to find the image centre and the half diagonal that
     * normalises radii.
     */
    private int width;
    private int height;

    /**
     * The arrays are stored as given and read later on the worker thread, so callers should not
     * change them while the job runs.
     */
    public CalibrationWorker3(double[][] srcPoints, double[][] dstPoints, int width, int height) {
        this.srcPoints = srcPoints;
        this.dstPoints = dstPoints;
        this.width = width;
        this.height = height;
    }

    /**
     * Returns null when cancelled, when the scaling matrix cannot be inverted, or when no initial
     * homography is found. A short input returns an identity result with error -1. A centre that
     * leaves its bounds returns a marker with error 99999. Otherwise it returns two 10-entry
     * distortion arrays and the RMS error in input pixel units.
     */
    protected double[][] calibrate() {
        if (isCancelled()) {
            return null;
        }

        // Twelve parameters need more than twelve correspondences. With 12 points the method
        // returns identity parameters for both arrays and -1 as the error, and with 13 points
        // there are 26 residuals for 12 unknowns.
        if (srcPoints.length <= 4 * 3) {
            double[][] emptyList = new double[3][];
            emptyList[0] = LensDistortion.IDENTITY_PARAMS;
            emptyList[1] = LensDistortion.IDENTITY_PARAMS;
            emptyList[2] = new double[1];
            emptyList[2][0] = -1;
            return emptyList;
        }

        // Initialisation
        int nbParams = 4 * 3;
        // Column vector layout: rows 0..7 are the homography entries except the last one, rows 8
        // and 9 are cx and cy, and rows 10 and 11 are the r² and r⁴ coefficients. It is shaped n×1
        // so that MatrixOperations can multiply it directly.
        double[][] params = new double[nbParams][1];
        double unit = 1.0;

        // Estimation initiale de K
        double[] point = DistanceUtils.imageCenter(width, height);
        // The scale is the reciprocal of the source points' mean distance to the image centre. A
        // mean of 250 gives 0.004, so all further work happens in units of about 1.
        double scale_x = unit / DistanceUtils.meanDistanceTo(srcPoints, point);
        double scale_y = scale_x;
        double[][] K_estim = new double[][]{
                {scale_x, 0, 0},
                {0, scale_x, 0},
                {0, 0, 1}};
        SimpleMatrix K_estimMat = new SimpleMatrix(K_estim);

        double[][] m = new double[srcPoints.length][3];
        for (int i = 0; i < srcPoints.length; i++) {
            m[i][0] = srcPoints[i][0];
            m[i][1] = srcPoints[i][1];
            m[i][2] = 1.0;
        }

        // normSrc holds the homogeneous source points passed through K_estim, and only its first
        // two columns are read afterwards.
        double[][] normSrc = MatrixOperations.transformPoints(K_estim, m);

        K_estim = new double[][]{
                {scale_x, 0, 0},
                {0, scale_x, 0},
                {0, 0, 1}};

        SimpleMatrix K_estim_inv;
        try {
            // The inverse is needed at the end to carry the refined homography back to unscaled
            // coordinates.
            K_estim_inv = new SimpleMatrix(K_estim).invert();
        } catch (SingularMatrixException e2) {
            return null;
        }

        m = new double[dstPoints.length][3];
        for (int i = 0; i < dstPoints.length; i++) {
            m[i][0] = dstPoints[i][0];
            m[i][1] = dstPoints[i][1];
            m[i][2] = 1.0;
        }

        double[][] normDst = MatrixOperations.transformPoints(K_estim, m);

        // diag is the half diagonal in scaled units. Radii are divided by it, so a point at
        // distance diag from the centre has rn = 1.
        double diag = scale_x * DistanceUtils.halfDiagonal(width, height);

        // The distortion centre starts at the scaled image centre. The two radial coefficients
        // start at small opposite values, so the starting correction factor stays within about
        // 1e-6 of 1.
        params[8][0] = scale_x * point[0];
        params[9][0] = scale_x * point[1];
        params[10][0] = 1e-6;
        params[11][0] = -1e-6;

        // limites admissibles du centre de distorsion
        double u_minx = params[8][0] - 0.5 * diag;
        double u_maxx = params[8][0] + 0.5 * diag;
        double c_miny = params[9][0] - 0.5 * diag;
        double c_maxy = params[9][0] + 0.5 * diag;
        // Limit on |k1 + k2|, checked through the constant term of the correction factor after
        // each accepted step.
        double c_maxd = 1.0;

        boolean bParamReach;

        // Determination de params

        double[][] uPoint = new double[normSrc.length][2];
        double[][] ePoint = new double[normDst.length][2];

        double _dBeacoup = (1 - params[10][0] - params[11][0]);

        for (int i = 0; i < normSrc.length; i++) {
            double xu = normSrc[i][0] - params[8][0];
            double yu = normSrc[i][1] - params[9][0];
            double rn = Math.sqrt(xu * xu + yu * yu) / diag;
            // The correction factor is s(r) = (1 - k1 - k2) + k1·r² + k2·r⁴, which equals 1 at r =
            // 1 for any k1 and k2. With k1 = 0.1, k2 = 0 and r = 0.5, s = 0.9 + 0.025 = 0.925.
            double sx = _dBeacoup + params[10][0] * rn * rn + params[11][0] * rn * rn * rn * rn;

            // The source is corrected by scaling its offset from the centre by s. The destination
            // is multiplied by its own factor, because the residual model later divides the
            // projection by that same factor.
            uPoint[i][0] = sx * xu + params[8][0];
            uPoint[i][1] = sx * yu + params[9][0];

            double xed = normDst[i][0] - params[8][0];
            double yed = normDst[i][1] - params[9][0];
            rn = Math.sqrt(xed * xed + yed * yed) / diag;
            double sy = _dBeacoup + params[10][0] * rn * rn + params[11][0] * rn * rn * rn * rn;

            ePoint[i][0] = sy * xed + params[8][0];
            ePoint[i][1] = sy * yed + params[9][0];
        }

        //
        // On applique l'alogorithme d'estimation de la matrice d'homographie
        //
        double[][] hMatamique = HomographyUtil.estimateHomography(uPoint, ePoint);

        ePoint = null;
        uPoint = null;

        // Without an initial homography there is nothing to refine.
        if (hMatamique == null)
            return null;

        params[0][0] = hMatamique[0][0];
        params[1][0] = hMatamique[0][1];
        params[2][0] = hMatamique[0][2];

        params[3][0] = hMatamique[1][0];
        params[4][0] = hMatamique[1][1];
        params[5][0] = hMatamique[1][2];

        params[6][0] = hMatamique[2][0];
        params[7][0] = hMatamique[2][1];

        // The last homography entry is kept out of params and is never perturbed, so only eight
        // homography coefficients are free during optimisation.
        double f = hMatamique[2][2];

        hMatamique = null;

        // hMatamique contient les coef de la matrice d'homographie
        // params contient les coef. d'homographie etendue
        //

        // Optimisation de l'erreur de reprojection

        double lmax = 1e-10; // minimal trust region radius
        double deltaf = 0.25; // coefficient of the weak trust region acceptation
        double deltas = 0.75; // coefficient of the `strong' trust region acceptation
        double ptol = 1e-7; // relative error change to stop
        // Upper bound on iterations. The loop normally ends earlier through the relative-change
        // test or through the radius underflowing below lmax.
        int itmax = 10000;

        // Calcul de l'erreur par rapport à la vrai position de reference des
        // points

        double Fchap = rmsError(normSrc, normDst, params, f, diag);
        double eps = 1e-5; // relative step of the finite differences
        // Accepted steps with a ratio above 0.75 double the radius, and rejected steps halve it.
        // Starting at 0.001 with no doubling, 24 consecutive rejections bring it below 1e-10
        // (0.001/2^24 ≈ 6e-11) and end the loop.
        double lambdaLM = 0.001; // trust region radius

        if (isCancelled()) {
            return null;
        }

        // L'ALGORITHME D'OPTIMISATION PRINCIPAL
        //
        for (int iter = 0; iter < itmax; iter++) {
            if (isCancelled()) {
                return null;
            }

            double fPrev = Fchap;

            // residus de reprojection
            double[][] fB = new double[normSrc.length * 2][1];

            // Recomputed each iteration because k1 and k2 change when a step is accepted.
            _dBeacoup = (1 - params[10][0] - params[11][0]);

            // Residuals are stored interleaved: row 2i holds the x error of point i and row 2i+1
            // holds its y error. Each is the destination minus the prediction.
            for (int i = 0; i < normSrc.length; i++) {
                double dx = normSrc[i][0] - params[8][0];
                double dy = normSrc[i][1] - params[9][0];
                double rn = Math.sqrt(dx * dx + dy * dy) / diag;
                double sx = _dBeacoup + params[10][0] * rn * rn + params[11][0] * rn * rn * rn * rn;

                double xu = sx * dx + params[8][0];
                double yu = sx * dy + params[9][0];

                double xed = normDst[i][0] - params[8][0];
                double yed = normDst[i][1] - params[9][0];
                rn = Math.sqrt(xed * xed + yed * yed) / diag;
                double sy = _dBeacoup + params[10][0] * rn * rn + params[11][0] * rn * rn * rn * rn;

                // The prediction projects the corrected source point through the homography, then
                // undoes the destination correction by dividing the offset from the centre by sy.
                // Here sy is taken from the observed destination radius, not the predicted one.
                double eh = params[6][0] * xu + params[7][0] * yu + f;
                double px = ((params[0][0] * xu + params[1][0] * yu + params[2][0]) / eh - params[8][0]) / sy
                        + params[8][0];
                double py = ((params[3][0] * xu + params[4][0] * yu + params[5][0]) / eh - params[9][0]) / sy
                        + params[9][0];

                fB[i * 2][0] = normDst[i][0] - px;
                fB[i * 2 + 1][0] = normDst[i][1] - py;
            }

            if (isCancelled()) {
                return null;
            }

            // calculer la matrice Jacobian par differences centrees
            double[][] pi = new double[normSrc.length * 2][nbParams];

            // pi differentiates the predicted position, not the residual, so it is the negative of
            // the residual Jacobian. Columns 0..2 touch only x rows and columns 3..5 only y rows;
            // the other entries stay at the array's default 0. Columns 6..11 affect both
            // coordinates.
            for (int i = 0; i < normSrc.length; i++) {
                double old, plus, minus, plusX, plusY, minusX, minusY, ehPlus, ehMinus;
                double xs, ys, xp, yp, xd, yd, r, rd, s, sd;

                // base is kept apart from _dBeacoup because _dBeacoup is overwritten inside this
                // loop.
                double base = 1.0 - params[10][0] - params[11][0];

                double dx = normSrc[i][0] - params[8][0];
                double dy = normSrc[i][1] - params[9][0];
                double rSrc = Math.sqrt(dx * dx + dy * dy) / diag;
                double sx = base + params[10][0] * rSrc * rSrc + params[11][0] * rSrc * rSrc * rSrc * rSrc;

                double xu = sx * dx + params[8][0];
                double yu = sx * dy + params[9][0];

                double xed = normDst[i][0] - params[8][0];
                double yed = normDst[i][1] - params[9][0];
                double rDst = Math.sqrt(xed * xed + yed * yed) / diag;
                double sy = base + params[10][0] * rDst * rDst + params[11][0] * rDst * rDst * rDst * rDst;

                double eh = params[6][0] * xu + params[7][0] * yu + f;

                // J.1 a
                old = params[0][0] * eps;
                plus = (((params[0][0] + old) * xu + params[1][0] * yu + params[2][0]) / eh - params[8][0]) / sy
                        + params[8][0];
                minus = (((params[0][0] - old) * xu + params[1][0] * yu + params[2][0]) / eh - params[8][0]) / sy
                        + params[8][0];
                // Central difference with a relative step. With params[0] = 0.8 the step is 8e-6,
                // and the derivative is (plus - minus) / 1.6e-5.
                pi[i * 2][0] = (plus - minus) / (2.0 * old);

                // J.2 b
                old = params[1][0] * eps;
                plus = ((params[0][0] * xu + (params[1][0] + old) * yu + params[2][0]) / eh - params[8][0]) / sy
                        + params[8][0];
                minus = ((params[0][0] * xu + (params[1][0] - old) * yu + params[2][0]) / eh - params[8][0]) / sy
                        + params[8][0];
                pi[i * 2][1] = (plus - minus) / (2.0 * old);

                // J.3 c
                old = params[2][0] * eps;
                plus = ((params[0][0] * xu + params[1][0] * yu + (params[2][0] + old)) / eh - params[8][0]) / sy
                        + params[8][0];
                minus = ((params[0][0] * xu + params[1][0] * yu + (params[2][0] - old)) / eh - params[8][0]) / sy
                        + params[8][0];
                pi[i * 2][2] = (plus - minus) / (2.0 * old);

                // J.4 delta_a
                old = params[3][0] * eps;
                plus = (((params[3][0] + old) * xu + params[4][0] * yu + params[5][0]) / eh - params[9][0]) / sy
                        + params[9][0];
                minus = (((params[3][0] - old) * xu + params[4][0] * yu + params[5][0]) / eh - params[9][0]) / sy
                        + params[9][0];
                pi[i * 2 + 1][3] = (plus - minus) / (2.0 * old);

                // J.5 delta_b
                old = params[4][0] * eps;
                plus = ((params[3][0] * xu + (params[4][0] + old) * yu + params[5][0]) / eh - params[9][0]) / sy
                        + params[9][0];
                minus = ((params[3][0] * xu + (params[4][0] - old) * yu + params[5][0]) / eh - params[9][0]) / sy
                        + params[9][0];
                pi[i * 2 + 1][4] = (plus - minus) / (2.0 * old);

                // J.6 delta_c
                old = params[5][0] * eps;
                plus = ((params[3][0] * xu + params[4][0] * yu + (params[5][0] + old)) / eh - params[9][0]) / sy
                        + params[9][0];
                minus = ((params[3][0] * xu + params[4][0] * yu + (params[5][0] - old)) / eh - params[9][0]) / sy
                        + params[9][0];
                pi[i * 2 + 1][5] = (plus - minus) / (2.0 * old);

                // J.7 alpha
                old = params[6][0] * eps;
                // Perturbing a perspective coefficient changes only the shared denominator, so one
                // perturbation gives both the x and y derivatives.
                ehPlus = (params[6][0] + old) * xu + params[7][0] * yu + f;
                plusX = ((params[0][0] * xu + params[1][0] * yu + params[2][0]) / ehPlus - params[8][0]) / sy
                        + params[8][0];
                plusY = ((params[3][0] * xu + params[4][0] * yu + params[5][0]) / ehPlus - params[9][0]) / sy
                        + params[9][0];
                ehMinus = (params[6][0] - old) * xu + params[7][0] * yu + f;
                minusX = ((params[0][0] * xu + params[1][0] * yu + params[2][0]) / ehMinus - params[8][0]) / sy
                        + params[8][0];
                minusY = ((params[3][0] * xu + params[4][0] * yu + params[5][0]) / ehMinus - params[9][0]) / sy
                        + params[9][0];
                pi[i * 2][6] = (plusX - minusX) / (2.0 * old);
                pi[i * 2 + 1][6] = (plusY - minusY) / (2.0 * old);

                // J.8 beta
                old = params[7][0] * eps;
                ehPlus = params[6][0] * xu + (params[7][0] + old) * yu + f;
                plusX = ((params[0][0] * xu + params[1][0] * yu + params[2][0]) / ehPlus - params[8][0]) / sy
                        + params[8][0];
                plusY = ((params[3][0] * xu + params[4][0] * yu + params[5][0]) / ehPlus - params[9][0]) / sy
                        + params[9][0];
                ehMinus = params[6][0] * xu + (params[7][0] - old) * yu + f;
                minusX = ((params[0][0] * xu + params[1][0] * yu + params[2][0]) / ehMinus - params[8][0]) / sy
                        + params[8][0];
                minusY = ((params[3][0] * xu + params[4][0] * yu + params[5][0]) / ehMinus - params[9][0]) / sy
                        + params[9][0];
                pi[i * 2][7] = (plusX - minusX) / (2.0 * old);
                pi[i * 2 + 1][7] = (plusY - minusY) / (2.0 * old);

                // J.9 cx
                old = params[8][0] * eps;
                // Moving cx changes the source and destination x offsets, their radii and factors,
                // the corrected point and the final recentring. The y offsets dy and yed stay
                // valid and are reused.
                double cxPlus = params[8][0] + old;
                xs = normSrc[i][0] - cxPlus;
                r = Math.sqrt(xs * xs + dy * dy) / diag;
                s = base + params[10][0] * r * r + params[11][0] * r * r * r * r;
                xp = s * xs + cxPlus;
                yp = s * dy + params[9][0];
                xd = normDst[i][0] - cxPlus;
                rd = Math.sqrt(xd * xd + yed * yed) / diag;
                sd = base + params[10][0] * rd * rd + params[11][0] * rd * rd * rd * rd;
                ehPlus = params[6][0] * xp + params[7][0] * yp + f;
                plusX = ((params[0][0] * xp + params[1][0] * yp + params[2][0]) / ehPlus - cxPlus) / sd + cxPlus;
                plusY = ((params[3][0] * xp + params[4][0] * yp + params[5][0]) / ehPlus - params[9][0]) / sd
                        + params[9][0];

                double cxMinus = params[8][0] - old;
                xs = normSrc[i][0] - cxMinus;
                r = Math.sqrt(xs * xs + dy * dy) / diag;
                s = base + params[10][0] * r * r + params[11][0] * r * r * r * r;
                xp = s * xs + cxMinus;
                yp = s * dy + params[9][0];
                xd = normDst[i][0] - cxMinus;
                rd = Math.sqrt(xd * xd + yed * yed) / diag;
                sd = base + params[10][0] * rd * rd + params[11][0] * rd * rd * rd * rd;
                ehMinus = params[6][0] * xp + params[7][0] * yp + f;
                minusX = ((params[0][0] * xp + params[1][0] * yp + params[2][0]) / ehMinus - cxMinus) / sd + cxMinus;
                minusY = ((params[3][0] * xp + params[4][0] * yp + params[5][0]) / ehMinus - params[9][0]) / sd
                        + params[9][0];
                pi[i * 2][8] = (plusX - minusX) / (2.0 * old);
                pi[i * 2 + 1][8] = (plusY - minusY) / (2.0 * old);

                // J.10 cy
                old = params[9][0] * eps;
                // A zero centre coordinate would make the relative step zero and the quotient
                // undefined, so an absolute step of 1e-5 is used instead.
                if (old == 0.0) {
                    old = eps / unit;
                }
                double cyPlus = params[9][0] + old;
                ys = normSrc[i][1] - cyPlus;
                r = Math.sqrt(dx * dx + ys * ys) / diag;
                s = base + params[10][0] * r * r + params[11][0] * r * r * r * r;
                xp = s * dx + params[8][0];
                yp = s * ys + cyPlus;
                yd = normDst[i][1] - cyPlus;
                rd = Math.sqrt(xed * xed + yd * yd) / diag;
                sd = base + params[10][0] * rd * rd + params[11][0] * rd * rd * rd * rd;
                ehPlus = params[6][0] * xp + params[7][0] * yp + f;
                plusX = ((params[0][0] * xp + params[1][0] * yp + params[2][0]) / ehPlus - params[8][0]) / sd
                        + params[8][0];
                plusY = ((params[3][0] * xp + params[4][0] * yp + params[5][0]) / ehPlus - cyPlus) / sd + cyPlus;

                double cyMinus = params[9][0] - old;
                ys = normSrc[i][1] - cyMinus;
                r = Math.sqrt(dx * dx + ys * ys) / diag;
                s = base + params[10][0] * r * r + params[11][0] * r * r * r * r;
                xp = s * dx + params[8][0];
                yp = s * ys + cyMinus;
                yd = normDst[i][1] - cyMinus;
                rd = Math.sqrt(xed * xed + yd * yd) / diag;
                sd = base + params[10][0] * rd * rd + params[11][0] * rd * rd * rd * rd;
                ehMinus = params[6][0] * xp + params[7][0] * yp + f;
                minusX = ((params[0][0] * xp + params[1][0] * yp + params[2][0]) / ehMinus - params[8][0]) / sd
                        + params[8][0];
                minusY = ((params[3][0] * xp + params[4][0] * yp + params[5][0]) / ehMinus - cyMinus) / sd + cyMinus;
                pi[i * 2][9] = (plusX - minusX) / (2.0 * old);
                pi[i * 2 + 1][9] = (plusY - minusY) / (2.0 * old);

                // J.11 s0
                old = params[10][0] * eps;
                if (old == 0.0) {
                    old = eps / unit;
                }

                // Changing k1 also changes the constant term 1 - k1 - k2, so s(1) stays 1. The
                // radii rSrc and rDst do not depend on k1 and are reused for both sides.
                double _s0_ = 1.0 - (params[10][0] + old) - params[11][0];
                double k1Src = (params[10][0] + old) * rSrc * rSrc;
                double k2Src = params[11][0] * rSrc * rSrc * rSrc * rSrc;
                s = _s0_ + k1Src + k2Src;
                xp = s * dx + params[8][0];
                yp = s * dy + params[9][0];
                double k1Dst = (params[10][0] + old) * rDst * rDst;
                double k2Dst = params[11][0] * rDst * rDst * rDst * rDst;
                sd = _s0_ + k1Dst + k2Dst;
                ehPlus = params[6][0] * xp + params[7][0] * yp + f;
                plusX = ((params[0][0] * xp + params[1][0] * yp + params[2][0]) / ehPlus - params[8][0]) / sd
                        + params[8][0];
                plusY = ((params[3][0] * xp + params[4][0] * yp + params[5][0]) / ehPlus - params[9][0]) / sd
                        + params[9][0];

                _s0_ = 1.0 - (params[10][0] - old) - params[11][0];
                s = _s0_ + (params[10][0] - old) * rSrc * rSrc + k2Src;
                xp = s * dx + params[8][0];
                yp = s * dy + params[9][0];
                sd = _s0_ + (params[10][0] - old) * rDst * rDst + k2Dst;
                ehMinus = params[6][0] * xp + params[7][0] * yp + f;
                minusX = ((params[0][0] * xp + params[1][0] * yp + params[2][0]) / ehMinus - params[8][0]) / sd
                        + params[8][0];
                minusY = ((params[3][0] * xp + params[4][0] * yp + params[5][0]) / ehMinus - params[9][0]) / sd
                        + params[9][0];
                pi[i * 2][10] = (plusX - minusX) / (2.0 * old);
                pi[i * 2 + 1][10] = (plusY - minusY) / (2.0 * old);

                // J.12 s1
                old = params[11][0] * eps;
                if (old == 0.0) {
                    old = eps / unit;
                }

                double _s1_ = 1.0 - params[10][0] - (params[11][0] + old);
                k1Src = params[10][0] * rSrc * rSrc;
                s = _s1_ + k1Src + (params[11][0] + old) * rSrc * rSrc * rSrc * rSrc;
                xp = s * dx + params[8][0];
                yp = s * dy + params[9][0];
                k1Dst = params[10][0] * rDst * rDst;
                sd = _s1_ + k1Dst + (params[11][0] + old) * rDst * rDst * rDst * rDst;
                ehPlus = params[6][0] * xp + params[7][0] * yp + f;
                plusX = ((params[0][0] * xp + params[1][0] * yp + params[2][0]) / ehPlus - params[8][0]) / sd
                        + params[8][0];
                plusY = ((params[3][0] * xp + params[4][0] * yp + params[5][0]) / ehPlus - params[9][0]) / sd
                        + params[9][0];

                // _dBeacoup garde ce facteur pour le test de borne plus bas
                _dBeacoup = 1.0 - params[10][0] - (params[11][0] - old);
                s = _dBeacoup + k1Src + (params[11][0] - old) * rSrc * rSrc * rSrc * rSrc;
                xp = s * dx + params[8][0];
                yp = s * dy + params[9][0];
                sd = _dBeacoup + k1Dst + (params[11][0] - old) * rDst * rDst * rDst * rDst;
                ehMinus = params[6][0] * xp + params[7][0] * yp + f;
                minusX = ((params[0][0] * xp + params[1][0] * yp + params[2][0]) / ehMinus - params[8][0]) / sd
                        + params[8][0];
                minusY = ((params[3][0] * xp + params[4][0] * yp + params[5][0]) / ehMinus - params[9][0]) / sd
                        + params[9][0];
                pi[i * 2][11] = (plusX - minusX) / (2.0 * old);
                pi[i * 2 + 1][11] = (plusY - minusY) / (2.0 * old);
            }

            if (isCancelled()) {
                return null;
            }

            // Because pi is the negative residual Jacobian, gvec equals minus the gradient of
            // halfSquaredError. That is why every step below is subtracted from params.
            double[][] gvec = MatrixOperations.multiplyMatrices(
                    MatrixOperations.transpose(pi), fB, false, false);
            fB = null;

            double[][] gvecT = MatrixOperations.transpose(gvec);
            double[][] gTg = MatrixOperations.multiplyMatrices(gvecT, gvec, false, false);
            // hMat is built from pi alone and acts as the curvature matrix for the
            // steepest-descent length, the Gauss-Newton step and the predicted reduction.
            double[][] hMat = MatrixOperations.multiplyMatrices(pi, null, true, false);
            pi = null;
            double[][] gHg = MatrixOperations.multiplyMatrices(gvecT,
                    MatrixOperations.multiplyMatrices(hMat, gvec, false, false), false, false);

            // pas de plus grande pente
            double[][] deltax = new double[params.length][1];
            for (int k = 0; k < params.length; k++) {
                // Optimal steepest-descent step along gvec for the quadratic model: length factor
                // gᵀg / gᵀHg.
                deltax[k][0] = -(gTg[0][0] / gHg[0][0]) * gvec[k][0];
            }

            // Optimisation sur la longueur du delta_h
            double deltaL0 = DistanceUtils.normOfFirstColumn(deltax);

            boolean hinvOk = true;
            // A null inverse sends the step choice to the branch that uses only the
            // steepest-descent step.
            double[][] hInv = MatrixOperations.invertMatrix(hMat);
            if (hInv == null)
                hinvOk = false;

            double[][] h_0 = new double[params.length][1];
            if (hinvOk) {
                double[][] deltaGN = MatrixOperations.multiplyMatrices(hInv, gvec, false, false);

                for (int k = 0; k < params.length; k++) {
                    deltaGN[k][0] = -deltaGN[k][0];
                }

                if (isCancelled()) {
                    return null;
                }

                if (deltaL0 >= lambdaLM) {
                    // The steepest-descent step already reaches the radius, so it is shrunk to
                    // exactly lambdaLM.
                    double fa = lambdaLM / deltaL0;
                    for (int k = 0; k < params.length; k++) {
                        h_0[k][0] = fa * deltax[k][0];
                    }
                } else {
                    // pas dogleg entre la plus grande pente et Gauss-Newton
                    double[][] S = new double[params.length][1];
                    for (int k = 0; k < params.length; k++) {
                        S[k][0] = deltaGN[k][0] - deltax[k][0];
                    }

                    double deltaLlm = DistanceUtils.normOfFirstColumn(S);
                    // The walk from the steepest-descent point toward the Gauss-Newton point
                    // covers the remaining radius, capped at the full Gauss-Newton point. With
                    // lambdaLM = 0.001, deltaL0 = 0.0004 and |S| = 0.0012, fb = 1.5 and half of S
                    // is added. With |S| = 0.0003, fb would be 3 and is cut to 2, giving deltaGN
                    // itself.
                    double fb = (lambdaLM - deltaL0) / deltaLlm + 1.0;
                    if (fb > 2.0) {
                        fb = 2.0;
                    }

                    for (int k = 0; k < params.length; k++) {
                        h_0[k][0] = deltax[k][0] + (fb - 1.0) * S[k][0];
                    }

                    S = null;
                }
            } else {
                if (isCancelled()) {
                    return null;
                }

                double h;
                if (deltaL0 >= lambdaLM) {
                    h = lambdaLM / deltaL0;
                    for (int k = 0; k < params.length; k++) {
                        h_0[k][0] = h * deltax[k][0];
                    }
                } else {
                    // Without an inverse, a steepest-descent step shorter than the radius is taken
                    // in full.
                    h = 1.0;
                    for (int k = 0; k < params.length; k++) {
                        h_0[k][0] = h * deltax[k][0];
                    }
                }
            }

            // reduction predite par le modele quadratique
            double[][] h0T = MatrixOperations.transpose(h_0);
            double[][] linTerm = MatrixOperations.multiplyMatrices(h0T, gvec, false, false);
            double[][] quadTerm = MatrixOperations.multiplyMatrices(h0T,
                    MatrixOperations.multiplyMatrices(hMat, h_0, false, false), false, false);

            // Predicted drop of halfSquaredError for the move params - h_0 under the quadratic
            // model: -hᵀg - ½hᵀHh. It is the denominator of the acceptance ratio.
            double epspreds = -linTerm[0][0] - 0.5 * quadTerm[0][0];

            // Crée un nouveau paramètre

            double[][] _newparams_ = new double[params.length][params[0].length];

            for (int k = 0; k < h_0.length; k++) {
                // Subtracting h_0 moves against the gradient, because h_0 was built from gvec,
                // which is minus the gradient.
                _newparams_[k][0] = params[k][0] - h_0[k][0];
            }

            h_0 = null;

            if (isCancelled()) {
                return null;
            }

            // calcul le rapport entre la diminution réelle de l'erreur et celle de l'approxi.
            double pc = (halfSquaredError(normSrc, normDst, params, f, diag) -
                    halfSquaredError(normSrc, normDst, _newparams_, f, diag)) / epspreds;

            // Steps are accepted above a ratio of 0.25, and the radius grows only above 0.75.
            // Between the two thresholds the radius is kept.
            if (pc > deltaf) {
                Fchap = rmsError(normSrc, normDst, _newparams_, f, diag);

                if (pc > deltas) {
                    lambdaLM = lambdaLM * 2;
                }
                params = _newparams_;

                // IF 'cx' or 'cy' is out of bounds

                boolean tomin, tomax, tcmin, tcmax, tmaxd;

                // Bounds are tested only after a step is accepted, against the limits set around
                // the starting centre.
                tomin = (params[8][0] < u_minx);
                tomax = (params[8][0] > u_maxx);
                tcmin = (params[9][0] < c_miny);
                tcmax = (params[9][0] > c_maxy);

                // _dBeacoup here still holds the value from the last point's k2 perturbation,
                // built from the parameters before this step. The test is therefore |k1 + k2 -
                // step| > 1 for those parameters.
                tmaxd = (Math.abs(_dBeacoup - 1) > c_maxd);

                bParamReach = tomin | tomax | tcmin | tcmax | tmaxd;

                if (bParamReach) {
                    // The out-of-bounds marker has one-element rows 0 and 1 that stay 0, unlike
                    // the 10-element arrays of a normal result, so callers must check the error
                    // slot first.
                    double[][] joblistoflistspyramids = new double[3][1];
                    joblistoflistspyramids[2][0] = 99999;
                    return joblistoflistspyramids;
                }

                // Stops when RMS changes by less than 1e-7 relative. Going from 0.0200000 to
                // 0.0199999 is 5e-6 relative and does not stop the loop.
                if (Math.abs((Fchap - fPrev) / Fchap) < ptol) {
                    break;
                }

            } else {
                lambdaLM = lambdaLM / 2;

                // Check the underflow of the trust region radius
                if (lambdaLM < lmax) {
                    // A radius below 1e-10 means steps keep failing, so refinement ends with the
                    // last accepted parameters.
                    break;
                }
            }
        }

        // homographie ramenée dans le repère non normalisé
        double[][] K = new double[3][3];
        K[0][0] = params[0][0];
        K[0][1] = params[1][0];
        K[0][2] = params[2][0];
        K[1][0] = params[3][0];
        K[1][1] = params[4][0];
        K[1][2] = params[5][0];
        K[2][0] = params[6][0];
        K[2][1] = params[7][0];
        K[2][2] = f;

        // The homography was fitted in scaled coordinates (x' = K_estim·x), so the pixel-space
        // homography is K_estim⁻¹·H·K_estim.
        double[][] hMat = MatrixOperations.simpleMatrixToArray(K_estim_inv.mult(new SimpleMatrix(K)).mult(K_estimMat));
        K = K_estim = null;

        double[][] sparams = new double[params.length][1];
        sparams[0][0] = hMat[0][0];
        sparams[1][0] = hMat[0][1];
        sparams[2][0] = hMat[0][2];
        sparams[3][0] = hMat[1][0];
        sparams[4][0] = hMat[1][1];
        sparams[5][0] = hMat[1][2];
        sparams[6][0] = hMat[2][0];
        sparams[7][0] = hMat[2][1];
        f = hMat[2][2];
        double[][] N;

        // The centre is divided by the scale to return to pixel units, for example 3.2 / 0.01 =
        // 320. k1 and k2 are copied unchanged, because r is a ratio of distance to diag and both
        // scale alike.
        sparams[8][0] = params[8][0] / scale_y;
        sparams[9][0] = params[9][0] / scale_y;
        diag = diag / scale_y;
        sparams[10][0] = params[10][0];
        sparams[11][0] = params[11][0];

        // The error is measured on the original input points, so it is in the input's own units
        // rather than scaled ones.
        double rmsError =
                rmsError(srcPoints, dstPoints, sparams, f, diag);

        N = new double[3][];
        N[0] = new double[10];
        N[1] = new double[10];
        N[2] = new double[1];
        N[2][0] = rmsError;

        // Only slots 0, 1, 2, 4, 6 and 9 are set (cx, cy, 1 - k1 - k2, k1, k2, diag); the
        // remaining slots stay 0. The pixel-space homography is used only for the error and is not
        // part of the result.
        N[0][0] = sparams[8][0];
        N[0][1] = sparams[9][0];
        N[0][2] = 1.0 - sparams[10][0] - sparams[11][0];
        N[0][4] = sparams[10][0]; // k1
        N[0][6] = sparams[11][0]; // k2
        N[0][9] = diag;

        // The second array is filled with the same values as the first.
        N[1][0] = sparams[8][0];
        N[1][1] = sparams[9][0];
        N[1][2] = 1.0 - sparams[10][0] - sparams[11][0];
        N[1][4] = sparams[10][0]; // k1
        N[1][6] = sparams[11][0]; // k2
        N[1][9] = diag;

        return N;
    }

    /**
     * Root-mean-square distance between the destination points and their predictions under the
     * full model, using the same chain as the residual loop in calibrate. It divides by the point
     * count, so it needs a non-empty srcPts.
     */
    private static double rmsError(double[][] srcPts, double[][] dstPts, double[][] params, double f, double diag) {
        double sqrxn;
        double sqryn;
        double rn;        // la longueur du vect. distance/2
        double sx, sy;  // le facteur de correction
        double xu, yu; // coord. corrigé du point sur l'image
        double xed, yed;
        double epspreds = 0.0;
        double _dBeacoup = (1 - params[10][0] - params[11][0]);

        // Calcul de l'erreur par rapport à la vrai position de reference des
        // points
        for (int i = 0; i < srcPts.length; i++) {
            sqrxn = (srcPts[i][0] - params[8][0]) *
                    (srcPts[i][0] - params[8][0]);

            sqryn = (srcPts[i][1] - params[9][0]) *
                    (srcPts[i][1] - params[9][0]);

            rn = Math.sqrt(sqrxn + sqryn) / diag;

            sx = _dBeacoup +
                    params[10][0] * rn * rn + params[11][0] * rn * rn * rn * rn;

            xu = sx * (srcPts[i][0] - params[8][0]) + params[8][0];
            yu = sx * (srcPts[i][1] - params[9][0]) + params[9][0];

            xed = dstPts[i][0] - params[8][0];
            yed = dstPts[i][1] - params[9][0];
            rn = Math.sqrt(xed * xed + yed * yed) / diag;
            sy = _dBeacoup +
                    params[10][0] * rn * rn + params[11][0] * rn * rn * rn * rn;

            double eh = params[6][0] * xu + params[7][0] * yu + f;

            double xx = ((params[0][0] * xu + params[1][0] * yu + params[2][0]) / eh - params[8][0]) / sy + params[8][0];
            double yy = ((params[3][0] * xu + params[4][0] * yu + params[5][0]) / eh - params[9][0]) / sy + params[9][0];

            double rx = dstPts[i][0] - xx;
            double ry = dstPts[i][1] - yy;
            epspreds += rx * rx + ry * ry;
        }
        // The root of the mean squared distance. Two points with residuals (3,4) and (0,0) give
        // sqrt(25 / 2) ≈ 3.54.
        return Math.sqrt(epspreds / srcPts.length);
    }

    /**
     * Same prediction chain as rmsError, but it returns half the summed squared residuals. This
     * matches the quadratic model behind epspreds, so the acceptance ratio compares like with
     * like.
     */
    private static double halfSquaredError(double[][] srcPts, double[][] dstPts, double[][] params, double f, double diag) {
        double sqrxn;
        double sqryn;
        double rn;        // la longueur du vect. distance/2
        double sx, sy;  // le facteur de correction
        double xu, yu; // coord. corrigé du point sur l'image
        double xed, yed;
        double _dBeacoup = (1 - params[10][0] - params[11][0]);
        double epspreds = 0.0;

        // Calcul de l'erreur par rapport à la vrai position de reference des
        // points
        for (int i = 0; i < srcPts.length; i++) {
            sqrxn = (srcPts[i][0] - params[8][0]) *
                    (srcPts[i][0] - params[8][0]);

            sqryn = (srcPts[i][1] - params[9][0]) *
                    (srcPts[i][1] - params[9][0]);

            rn = Math.sqrt(sqrxn + sqryn) / diag;

            sx = _dBeacoup +
                    params[10][0] * rn * rn + params[11][0] * rn * rn * rn * rn;

            xu = (sx * (srcPts[i][0] - params[8][0]) + params[8][0]);
            yu = (sx * (srcPts[i][1] - params[9][0]) + params[9][0]);

            xed = dstPts[i][0] - params[8][0];
            yed = dstPts[i][1] - params[9][0];
            rn = Math.sqrt(xed * xed + yed * yed) / diag;
            sy = _dBeacoup +
                    params[10][0] * rn * rn + params[11][0] * rn * rn * rn * rn;

            double eh = params[6][0] * xu + params[7][0] * yu + f;

            double xx = ((params[0][0] * xu + params[1][0] * yu + params[2][0]) / eh - params[8][0]) / sy + params[8][0];
            double yy = ((params[3][0] * xu + params[4][0] * yu + params[5][0]) / eh - params[9][0]) / sy + params[9][0];

            double rx = dstPts[i][0] - xx;
            double ry = dstPts[i][1] - yy;
            epspreds = epspreds + rx * rx + ry * ry;
        }
        return 0.5 * epspreds;
    }

    @Override
    public void done() {
        srcPoints = null;
        dstPoints = null;
    }

    @Override
    protected Object doInBackground() {
        return calibrate();
    }
}
