package unnamed;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * Runs a joint fit of a homography between two point sets and a radial distortion model for each
 * side, off the event thread. doInBackground returns the three-row array from fitDistortionModel,
 * or null when a matrix could not be inverted, the homography could not be estimated, or the task
 * was cancelled.
 */
public class DistortionFitTask extends SwingWorker {

    private double sourcePoints[][];
    private double targetPoints[][];
    private int sourceOriginX, sourceOriginY;
    private int targetOriginX, targetOriginY;

    public DistortionFitTask(double sourcePoints[][], double targetPoints[][],
                             int sourceOriginX, int sourceOriginY,
                             int targetOriginX, int targetOriginY) {
        this.sourcePoints = sourcePoints;
        this.targetPoints = targetPoints;
        this.sourceOriginX = sourceOriginX;
        this.sourceOriginY = sourceOriginY;
        this.targetOriginX = targetOriginX;
        this.targetOriginY = targetOriginY;
    }

    protected double[][] fitDistortionModel() {
        // With 12 or fewer point pairs the fit is not run. Row 2 holds -1 where a fitted run
        // stores its error, so callers can tell this result apart from a real fit. The cutoff
        // equals C, the number of model parameters.
        if (sourcePoints.length <= 12) {
            double[][] returnParams = new double[3][];
            returnParams[0] = LensDistortion.IDENTITY_PARAMS;
            returnParams[1] = LensDistortion.IDENTITY_PARAMS;
            returnParams[2] = new double[1];
            returnParams[2][0] = -1;
            return returnParams;
        }


        // Twelve parameters: indices 0..7 are the homography entries with the bottom-right entry
        // held fixed as h3. Indices 8 and 9 are the source r^2 and r^4 coefficients, and 10 and 11
        // are the target ones.
        int C = 12;
        // Model parameters: the first eight entries of the homography,
        // then two radial distortion coefficients for the source and
        // two for the target.
        double params[][] = new double[C][1];

        // Normalize image coordinates

        // Zoom down to an average distance of 1 from each point
        // to the image center.
        double normalizationFactor, norm[][];
        double homogSourcePoints[][], normalSourcePoints[][];
        double sourceCenter[];
        double sourceZoom;

        normalizationFactor = 1.0;
        sourceCenter = DistanceUtils.imageCenter(sourceOriginX, sourceOriginY);
        // If every source point sits exactly on the image center, the mean distance is zero and
        // the zoom becomes infinite. Each later normalized value is then NaN or infinite.
        sourceZoom = normalizationFactor /
                DistanceUtils.meanDistanceTo(sourcePoints, sourceCenter);
        norm = new double[3][3];
        norm[0][0] = sourceZoom;
        norm[1][1] = sourceZoom;
        norm[2][2] = 1;
        // The translation entries stay zero, so normalization only scales about the origin and
        // does not recenter. This is why the center (cx, cy) has to be scaled and subtracted
        // separately.
        norm[0][2] = 0;
        norm[1][2] = 0;
        SimpleMatrix normInverse;
        SimpleMatrix simpleNorm = new SimpleMatrix(norm);

        // Apply normalization to the points.
        homogSourcePoints = new double[sourcePoints.length][3];
        for (int p = 0; p < sourcePoints.length; p++) {
            homogSourcePoints[p][0] = sourcePoints[p][0];
            homogSourcePoints[p][1] = sourcePoints[p][1];
            homogSourcePoints[p][2] = 1.0;
        }
        normalSourcePoints =
                MatrixOperations.transformPoints(norm, homogSourcePoints);

        // The center of the image and the distance from the center
        // to the corner of the image in the normalized image space.
        double cx, cy, radius;
        // The center and the corner radius are scaled by the same zoom as the points. Ratios such
        // as r = distance / radius are then the same in pixel and in normalized space.
        cx = sourceZoom * sourceCenter[0];
        cy = sourceZoom * sourceCenter[1];
        radius = sourceZoom *
                DistanceUtils.halfDiagonal(sourceOriginX, sourceOriginY);

        // Repeat with the target

        double targetNorm[][];
        double homogTargetPoints[][], normalTargetPoints[][];
        double targetCenter[];
        double targetZoom;
        targetCenter = DistanceUtils.imageCenter(targetOriginX, targetOriginY);
        targetZoom = normalizationFactor /
                DistanceUtils.meanDistanceTo(targetPoints, targetCenter);
        targetNorm = new double[3][3];
        targetNorm[0][0] = targetZoom;
        targetNorm[1][1] = targetZoom;
        targetNorm[2][2] = 1;
        targetNorm[0][2] = 0;
        targetNorm[1][2] = 0;
        SimpleMatrix simpleTargetNorm = new SimpleMatrix(targetNorm);
        try {
            // The target inverse is kept so the fitted homography can be mapped back to pixels at
            // the end. It only fails if targetZoom is zero.
            normInverse = simpleTargetNorm.invert();
        } catch (SingularMatrixException exc) {
            return null;
        } // try

        // Apply normalization to the points.
        homogTargetPoints = new double[targetPoints.length][3];
        // The loops below index the target points by the source index p, so targetPoints must have
        // at least as many rows as sourcePoints, paired row by row.
        for (int p = 0; p < targetPoints.length; p++) {
            homogTargetPoints[p][0] = targetPoints[p][0];
            homogTargetPoints[p][1] = targetPoints[p][1];
            homogTargetPoints[p][2] = 1.0;
        }
        normalTargetPoints = MatrixOperations.transformPoints(targetNorm,
                homogTargetPoints);

        double targetCx, targetCy, normalizedTargetCornerRadius;
        targetCx = targetZoom * targetCenter[0];
        targetCy = targetZoom * targetCenter[1];
        normalizedTargetCornerRadius = targetZoom *
                DistanceUtils.halfDiagonal(targetOriginX, targetOriginY);

        // The starting coefficients are small and nonzero. With relative perturbations (opex *
        // epsilon) a coefficient of zero would give a zero step. Example: 0.001 * 1e-5 = 1e-8.
        double sx = 0.001, sy = 0.001;
        params[8][0] = sx;
        params[9][0] = sx;
        params[10][0] = sy;
        params[11][0] = sy;

        double[][] noisySourceHomogPoints, noisyTargetHomogPoints;
        double dx, dy, r, noisyX, noisyY, distraction, alpha1, alpha2;
        noisySourceHomogPoints = new double[normalSourcePoints.length][2];
        noisyTargetHomogPoints = new double[normalTargetPoints.length][2];

        // alpha = 1 - k1 - k2 makes the radial factor exactly 1 at r = 1, the image corner, so the
        // corner is a fixed point of the distortion. At r = 0.5 the factor is 0.998 + 0.001*0.25 +
        // 0.001*0.0625 ≈ 0.99831.
        alpha1 = 1.0 - params[8][0] - params[9][0]; // coeff of r^0
        alpha2 = 1.0 - params[10][0] - params[11][0]; // coeff of r^0
        for (int p = 0; p < normalSourcePoints.length; p++) {
            dx = normalSourcePoints[p][0] - cx;
            dy = normalSourcePoints[p][1] - cy;
            r = Math.sqrt(dx * dx + dy * dy) / radius;
            distraction = alpha1 + params[8][0] * r * r +
                    params[9][0] * r * r * r * r;
            noisyX = distraction * dx + cx;
            noisyY = distraction * dy + cy;
            noisySourceHomogPoints[p][0] = noisyX;
            noisySourceHomogPoints[p][1] = noisyY;

            // Repeat for the target.
            dx = normalTargetPoints[p][0] - targetCx;
            dy = normalTargetPoints[p][1] - targetCy;
            r = Math.sqrt(dx * dx + dy * dy) / normalizedTargetCornerRadius;
            distraction = alpha2 + params[10][0] * r * r +
                    params[11][0] * r * r * r * r;
            noisyX = distraction * dx + targetCx;
            noisyY = distraction * dy + targetCy;
            noisyTargetHomogPoints[p][0] = noisyX;
            noisyTargetHomogPoints[p][1] = noisyY;
        } // for (int p = 0; p < normalSourcePoints.length; p++)

        // Get an initial estimate of the homography between the
        // noisy points.
        double homography[][] = HomographyUtil.estimateHomography(noisySourceHomogPoints,
                noisyTargetHomogPoints);
        // A null homography ends the whole fit with null, the same result as a singular
        // normalization or cancellation.
        if (homography == null) return null;

        params[0][0] = homography[0][0];
        params[1][0] = homography[0][1];
        params[2][0] = homography[0][2];
        params[3][0] = homography[1][0];
        params[4][0] = homography[1][1];
        params[5][0] = homography[1][2];
        params[6][0] = homography[2][0];
        params[7][0] = homography[2][1];
        // h3 is not a free parameter and is never updated during the fit. This fixes the
        // projective scale so that the twelve parameters are not redundant.
        double h3 = homography[2][2];

        // Perform a nonlinear least squares fit (trust region with
        // dogleg steps) to refine the homography and the distortion.
        double epsilon = 0.00001;
        // Trust region radius.
        double threshold = 0.001;
        double b0;
        // b0 is the RMS error before the first step. Each accepted step replaces it, and b1 keeps
        // the previous value for the relative-change stop test.
        b0 = rootMeanSquareError(normalSourcePoints, normalTargetPoints,
                params, cx, cy, targetCx, targetCy, h3,
                radius, normalizedTargetCornerRadius);
        int num, m;
        int maxIters = 10000;
        double b1;
        // phi caps how far the dogleg blend may move past the steepest-descent point. Because
        // deltaFactor - 1 is at most 1, the step never overshoots the Gauss-Newton point.
        double phi = 2.0;
        final double MIN_THRESHOLD = 1.0E-10;
        final double RELATIVE_ERROR = 1.0E-7;
        if (isCancelled()) return null;
        for (int i = 0; i < maxIters; i++) {
            // Cancellation is checked at each stage of an iteration so a cancelled worker returns
            // null promptly instead of finishing up to 10000 iterations.
            if (isCancelled()) return null;
            b1 = b0;

            // For C parameters, and N data points
            // J is 2N x C, y is 2N x 1
            num = 2 * normalSourcePoints.length;

            // The difference between the target point and the
            // transformed, distorted source point.
            double[][] y = new double[num][1];

            double s, t, rs2, rs4, ptx, pty, w;
            double tx, ty, rt, rt2, rt4;
            double bx, by, u;
            int p;

            double expNorm;
            alpha1 = 1.0 - params[8][0] - params[9][0]; // coeff of r^0
            alpha2 = 1.0 - params[10][0] - params[11][0]; // coeff of r^0
            // The residuals use the same model as rootMeanSquareError and halfSquaredError. If the
            // model changes here, those two methods and the Jacobian blocks below must change with
            // it, or the step and acceptance tests disagree.
            for (p = 0; p < normalSourcePoints.length; p++) {
                s = normalSourcePoints[p][0];
                t = normalSourcePoints[p][1];

                // Subtract the approximate image center (cx, cy)
                s = s - cx;
                t = t - cy;
                // Distance from the image center relative to the
                // corner radius.
                r = Math.sqrt(s * s + t * t) / radius;
                w = alpha1 + params[8][0] * r * r + params[9][0] * r * r * r * r;
                ptx = w * s + cx;
                pty = w * t + cy;

                // Repeat for the target image.
                tx = normalTargetPoints[p][0];
                ty = normalTargetPoints[p][1];
                tx -= targetCx;
                ty -= targetCy;
                rt = Math.sqrt(tx * tx + ty * ty) / normalizedTargetCornerRadius;
                expNorm = alpha2 + params[10][0] * rt * rt +
                        params[11][0] * rt * rt * rt * rt;

                // Transform the corrected source point by the homography
                // and undo the target distortion.
                u = params[6][0] * ptx + params[7][0] * pty + h3;
                bx = params[0][0] * ptx + params[1][0] * pty + params[2][0];
                bx = bx / u;
                bx = bx - targetCx;
                // The target point is distorted with its own radius rt, taken from the observed
                // target position and not from the prediction. So this division is a fixed
                // per-point scale, and it is infinite if expNorm is zero.
                bx = bx / expNorm;
                bx = bx + targetCx;
                by = params[3][0] * ptx + params[4][0] * pty + params[5][0];
                by = by / u;
                by = by - targetCy;
                by = by / expNorm;
                by = by + targetCy;
                // Residual rows are interleaved: 2p holds x and 2p+1 holds y. The Jacobian rows
                // follow the same layout.
                y[2 * p][0] = normalTargetPoints[p][0] - bx;
                y[2 * p + 1][0] = normalTargetPoints[p][1] - by;
            } // for (p = 0; p < normalSourcePoints.length; p++)
            if (isCancelled()) return null;

            // Store the Jacobian matrix of partial derivatives.
            // jacob[i][j] is the partial derivative of prediction i
            // with respect to parameter j, where i = 2p
            // gives the x coordinate for the pth point
            // and i = 2p + 1 gives the y coordinate for
            // the pth point.
            // The derivatives are central differences.
            double[][] jacob = new double[num][C];

            double opex, perturbation;

            // The central difference step for homography entries is relative: perturbation = |value|
            // * 1e-5, but never smaller than epsilon / normalizationFactor, so an entry at or near
            // zero still gets a usable step.
            for (p = 0; p < normalSourcePoints.length; p++) {

                // Rectify the noisy source point.
                alpha1 = 1.0 - params[8][0] - params[9][0]; // coeff of r^0
                alpha2 = 1.0 - params[10][0] - params[11][0]; // coeff of r^0

                s = normalSourcePoints[p][0];
                t = normalSourcePoints[p][1];
                // Subtract the approximate image center (cx, cy)
                s = s - cx;
                t = t - cy;
                // Distance from the image center relative to the
                // corner radius.
                r = Math.sqrt(s * s + t * t) / radius;
                // rs2, rs4, rt2 and rt4 depend only on the observed points, not on the parameters.
                // They are computed once per point and reused by the distortion perturbations.
                rs2 = r * r;
                rs4 = rs2 * rs2;
                w = alpha1 + params[8][0] * r * r + params[9][0] * r * r * r * r;
                ptx = w * s + cx;
                pty = w * t + cy;

                // Repeat for the target image.
                tx = normalTargetPoints[p][0];
                ty = normalTargetPoints[p][1];
                // Subtract the approximate image center of the target.
                tx -= targetCx;
                ty -= targetCy;
                rt = Math.sqrt(tx * tx + ty * ty) / normalizedTargetCornerRadius;
                rt2 = rt * rt;
                rt4 = rt2 * rt2;
                expNorm = alpha2 + params[10][0] * rt * rt +
                        params[11][0] * rt * rt * rt * rt;

                // Parameter 0
                opex = params[0][0];
                perturbation = Math.max(Math.abs(opex), 1.0 / normalizationFactor) * epsilon;
                params[0][0] = opex + perturbation;
                u = params[6][0] * ptx + params[7][0] * pty + h3;
                tx = params[0][0] * ptx + params[1][0] * pty + params[2][0];
                // Include distortion from lens.
                tx = tx / u;
                tx = tx - targetCx;
                tx = tx / expNorm;
                tx = tx + targetCx;
                // Each parameter is restored to opex right after its pair of evaluations. The next
                // column then sees unperturbed values; leaving one perturbed would corrupt every
                // later column for this point.
                params[0][0] = opex - perturbation;
                u = params[6][0] * ptx + params[7][0] * pty + h3;
                bx = params[0][0] * ptx + params[1][0] * pty + params[2][0];
                // Include distortion from lens.
                bx = bx / u;
                bx = bx - targetCx;
                bx = bx / expNorm;
                bx = bx + targetCx;
                params[0][0] = opex;
                // Parameters 0 to 2 only enter the x prediction, so only the x row is filled.
                // jacob[2p+1][0..2] stays zero from allocation, and likewise for 3 to 5 in the x
                // rows.
                jacob[2 * p][0] = (tx - bx) / (2.0 * perturbation);
                // Parameter 1
                opex = params[1][0];
                perturbation = Math.max(Math.abs(opex), 1.0 / normalizationFactor) * epsilon;
                params[1][0] = opex + perturbation;
                u = params[6][0] * ptx + params[7][0] * pty + h3;
                tx = params[0][0] * ptx + params[1][0] * pty + params[2][0];
                // Include distortion from lens.
                tx = tx / u;
                tx = tx - targetCx;
                tx = tx / expNorm;
                tx = tx + targetCx;
                params[1][0] = opex - perturbation;
                u = params[6][0] * ptx + params[7][0] * pty + h3;
                bx = params[0][0] * ptx + params[1][0] * pty + params[2][0];
                // Include distortion from lens.
                bx = bx / u;
                bx = bx - targetCx;
                bx = bx / expNorm;
                bx = bx + targetCx;
                params[1][0] = opex;
                jacob[2 * p][1] = (tx - bx) / (2.0 * perturbation);
                // Parameter 2
                opex = params[2][0];
                perturbation = Math.max(Math.abs(opex), 1.0 / normalizationFactor) * epsilon;
                params[2][0] = opex + perturbation;
                u = params[6][0] * ptx + params[7][0] * pty + h3;
                tx = params[0][0] * ptx + params[1][0] * pty + params[2][0];
                // Include distortion from lens.
                tx = tx / u;
                tx = tx - targetCx;
                tx = tx / expNorm;
                tx = tx + targetCx;
                params[2][0] = opex - perturbation;
                u = params[6][0] * ptx + params[7][0] * pty + h3;
                bx = params[0][0] * ptx + params[1][0] * pty + params[2][0];
                // Include distortion from lens.
                bx = bx / u;
                bx = bx - targetCx;
                bx = bx / expNorm;
                bx = bx + targetCx;
                params[2][0] = opex;
                jacob[2 * p][2] = (tx - bx) / (2.0 * perturbation);
                // Parameter 3
                opex = params[3][0];
                perturbation = Math.max(Math.abs(opex), 1.0 / normalizationFactor) * epsilon;
                params[3][0] = opex + perturbation;
                u = params[6][0] * ptx + params[7][0] * pty + h3;
                ty = params[3][0] * ptx + params[4][0] * pty + params[5][0];
                // Include distortion from lens.
                ty = ty / u;
                ty = ty - targetCy;
                ty = ty / expNorm;
                ty = ty + targetCy;
                params[3][0] = opex - perturbation;
                u = params[6][0] * ptx + params[7][0] * pty + h3;
                by = params[3][0] * ptx + params[4][0] * pty + params[5][0];
                // Include distortion from lens.
                by = by / u;
                by = by - targetCy;
                by = by / expNorm;
                by = by + targetCy;
                params[3][0] = opex;
                jacob[2 * p + 1][3] = (ty - by) / (2.0 * perturbation);
                // Parameter 4
                opex = params[4][0];
                perturbation = Math.max(Math.abs(opex), 1.0 / normalizationFactor) * epsilon;
                params[4][0] = opex + perturbation;
                u = params[6][0] * ptx + params[7][0] * pty + h3;
                ty = params[3][0] * ptx + params[4][0] * pty + params[5][0];
                // Include distortion from lens.
                ty = ty / u;
                ty = ty - targetCy;
                ty = ty / expNorm;
                ty = ty + targetCy;
                params[4][0] = opex - perturbation;
                u = params[6][0] * ptx + params[7][0] * pty + h3;
                by = params[3][0] * ptx + params[4][0] * pty + params[5][0];
                // Include distortion from lens.
                by = by / u;
                by = by - targetCy;
                by = by / expNorm;
                by = by + targetCy;
                params[4][0] = opex;
                jacob[2 * p + 1][4] = (ty - by) / (2.0 * perturbation);
                // Parameter 5
                opex = params[5][0];
                perturbation = Math.max(Math.abs(opex), 1.0 / normalizationFactor) * epsilon;
                params[5][0] = opex + perturbation;
                u = params[6][0] * ptx + params[7][0] * pty + h3;
                ty = params[3][0] * ptx + params[4][0] * pty + params[5][0];
                // Include distortion from lens.
                ty = ty / u;
                ty = ty - targetCy;
                ty = ty / expNorm;
                ty = ty + targetCy;
                params[5][0] = opex - perturbation;
                u = params[6][0] * ptx + params[7][0] * pty + h3;
                by = params[3][0] * ptx + params[4][0] * pty + params[5][0];
                // Include distortion from lens.
                by = by / u;
                by = by - targetCy;
                by = by / expNorm;
                by = by + targetCy;
                params[5][0] = opex;
                jacob[2 * p + 1][5] = (ty - by) / (2.0 * perturbation);
                // Parameter 6
                opex = params[6][0];
                perturbation = Math.max(Math.abs(opex), 1.0 / normalizationFactor) * epsilon;
                params[6][0] = opex + perturbation;
                // The perspective entries 6 and 7 change the denominator u, so they move both the
                // x and the y prediction. Both rows are filled.
                u = params[6][0] * ptx + params[7][0] * pty + h3;
                tx = params[0][0] * ptx + params[1][0] * pty + params[2][0];
                tx = tx / u;
                tx = tx - targetCx;
                tx = tx / expNorm;
                tx = tx + targetCx;
                ty = params[3][0] * ptx + params[4][0] * pty + params[5][0];
                ty = ty / u;
                ty = ty - targetCy;
                ty = ty / expNorm;
                ty = ty + targetCy;
                params[6][0] = opex - perturbation;
                u = params[6][0] * ptx + params[7][0] * pty + h3;
                bx = params[0][0] * ptx + params[1][0] * pty + params[2][0];
                bx = bx / u;
                bx = bx - targetCx;
                bx = bx / expNorm;
                bx = bx + targetCx;
                by = params[3][0] * ptx + params[4][0] * pty + params[5][0];
                by = by / u;
                by = by - targetCy;
                by = by / expNorm;
                by = by + targetCy;
                params[6][0] = opex;
                jacob[2 * p][6] = (tx - bx) / (2.0 * perturbation);
                jacob[2 * p + 1][6] = (ty - by) / (2.0 * perturbation);
                // Parameter 7
                opex = params[7][0];
                perturbation = Math.max(Math.abs(opex), 1.0 / normalizationFactor) * epsilon;
                params[7][0] = opex + perturbation;
                u = params[6][0] * ptx + params[7][0] * pty + h3;
                tx = params[0][0] * ptx + params[1][0] * pty + params[2][0];
                tx = tx / u;
                tx = tx - targetCx;
                tx = tx / expNorm;
                tx = tx + targetCx;
                ty = params[3][0] * ptx + params[4][0] * pty + params[5][0];
                ty = ty / u;
                ty = ty - targetCy;
                ty = ty / expNorm;
                ty = ty + targetCy;
                params[7][0] = opex - perturbation;
                u = params[6][0] * ptx + params[7][0] * pty + h3;
                bx = params[0][0] * ptx + params[1][0] * pty + params[2][0];
                bx = bx / u;
                bx = bx - targetCx;
                bx = bx / expNorm;
                bx = bx + targetCx;
                by = params[3][0] * ptx + params[4][0] * pty + params[5][0];
                by = by / u;
                by = by - targetCy;
                by = by / expNorm;
                by = by + targetCy;
                params[7][0] = opex;
                jacob[2 * p][7] = (tx - bx) / (2.0 * perturbation);
                jacob[2 * p + 1][7] = (ty - by) / (2.0 * perturbation);
                // Parameter 8
                opex = params[8][0];
                perturbation = opex * epsilon;
                // When a coefficient reaches zero, an absolute step of epsilon is used instead of
                // the relative one, so the difference quotient stays finite.
                if (perturbation == 0.0) {
                    perturbation = epsilon / normalizationFactor;
                }
                // Changing a source coefficient changes alpha1 too, because the r^0 term is 1 - k1
                // - k2. The whole factor is rebuilt here and not just the r^2 term.
                params[8][0] = opex + perturbation;
                // Rectify the noisy point using the new parameters.
                alpha1 = 1.0 - params[8][0] - params[9][0]; //r^0 coeff
                // Include correction from the center
                alpha1 += params[8][0] * rs2 + params[9][0] * rs4;
                // Correct the source point.
                ptx = alpha1 * s + cx;
                pty = alpha1 * t + cy;
                // Transform the point by the homography and undistort
                // the target point.
                u = params[6][0] * ptx + params[7][0] * pty + h3;
                tx = params[0][0] * ptx + params[1][0] * pty + params[2][0];
                tx = tx / u;
                tx = tx - targetCx;
                // Perturbing a source coefficient leaves the target factor expNorm unchanged, so
                // the value computed before the perturbation is reused.
                tx = tx / expNorm;
                tx = tx + targetCx;
                ty = params[3][0] * ptx + params[4][0] * pty + params[5][0];
                ty = ty / u;
                ty = ty - targetCy;
                ty = ty / expNorm;
                ty = ty + targetCy;
                // Now for the gradient
                param8Gradient:
                {
                    params[8][0] = opex - perturbation;
                    // Rectify the noisy point again.
                    alpha1 = 1.0 - params[8][0] - params[9][0]; //r^0 coeff
                    // Include correction from the center
                    alpha1 += params[8][0] * rs2 + params[9][0] * rs4;
                    // Correct the source point.
                    ptx = alpha1 * s + cx;
                    pty = alpha1 * t + cy;
                    // Transform the point by the homography and undistort
                    // the target point.
                    u = params[6][0] * ptx + params[7][0] * pty + h3;
                    bx = params[0][0] * ptx + params[1][0] * pty + params[2][0];
                    bx = bx / u;
                    bx = bx - targetCx;
                    bx = bx / expNorm;
                    bx = bx + targetCx;
                    by = params[3][0] * ptx + params[4][0] * pty + params[5][0];
                    by = by / u;
                    by = by - targetCy;
                    by = by / expNorm;
                    by = by + targetCy;
                    params[8][0] = opex;
                    jacob[2 * p][8] = (tx - bx) / (2.0 * perturbation);
                    jacob[2 * p + 1][8] = (ty - by) / (2.0 * perturbation);
                }

                // Parameter 9
                opex = params[9][0];
                perturbation = opex * epsilon;
                if (perturbation == 0.0) {
                    perturbation = epsilon / normalizationFactor;
                }
                params[9][0] = opex + perturbation;
                // Rectify the noisy point using the new parameters.
                alpha1 = 1.0 - params[8][0] - params[9][0]; //r^0 coeff
                // Include correction from the center
                alpha1 += params[8][0] * rs2 + params[9][0] * rs4;
                // Correct the source point.
                ptx = alpha1 * s + cx;
                pty = alpha1 * t + cy;
                // Transform the point by the homography and undistort
                // the target point.
                u = params[6][0] * ptx + params[7][0] * pty + h3;
                tx = params[0][0] * ptx + params[1][0] * pty + params[2][0];
                tx = tx / u;
                tx = tx - targetCx;
                tx = tx / expNorm;
                tx = tx + targetCx;
                ty = params[3][0] * ptx + params[4][0] * pty + params[5][0];
                ty = ty / u;
                ty = ty - targetCy;
                ty = ty / expNorm;
                ty = ty + targetCy;
                // Now for the gradient
                param9Gradient:
                {
                    params[9][0] = opex - perturbation;
                    // Rectify the noisy point again.
                    alpha1 = 1.0 - params[8][0] - params[9][0]; //r^0 coeff
                    // Include correction from the center
                    alpha1 += params[8][0] * rs2 + params[9][0] * rs4;
                    // Correct the source point.
                    ptx = alpha1 * s + cx;
                    pty = alpha1 * t + cy;
                    // Transform the point by the homography and undistort
                    // the target point.
                    u = params[6][0] * ptx + params[7][0] * pty + h3;
                    bx = params[0][0] * ptx + params[1][0] * pty + params[2][0];
                    bx = bx / u;
                    bx = bx - targetCx;
                    bx = bx / expNorm;
                    bx = bx + targetCx;
                    by = params[3][0] * ptx + params[4][0] * pty + params[5][0];
                    by = by / u;
                    by = by - targetCy;
                    by = by / expNorm;
                    by = by + targetCy;
                    params[9][0] = opex;
                    jacob[2 * p][9] = (tx - bx) / (2.0 * perturbation);
                    jacob[2 * p + 1][9] = (ty - by) / (2.0 * perturbation);
                }

                // Parameter 10
                opex = params[10][0];
                perturbation = opex * epsilon;
                if (perturbation == 0.0) {
                    perturbation = epsilon / normalizationFactor;
                }
                params[10][0] = opex + perturbation;
                // Rectify the noisy point using the new parameters.
                alpha1 = 1.0 - params[8][0] - params[9][0]; // r^0 coeff
                alpha2 = 1.0 - params[10][0] - params[11][0]; // r^0 coeff
                // Include correction from the center
                alpha1 += params[8][0] * rs2 + params[9][0] * rs4;
                // Only the target factor depends on parameters 10 and 11. alpha2 is rebuilt from
                // rt2 and rt4 and replaces expNorm in the division.
                alpha2 += params[10][0] * rt2 + params[11][0] * rt4;
                // Correct the source point.
                ptx = alpha1 * s + cx;
                pty = alpha1 * t + cy;
                // Transform the point by the homography.
                u = params[6][0] * ptx + params[7][0] * pty + h3;
                tx = params[0][0] * ptx + params[1][0] * pty + params[2][0];
                tx = tx / u;
                ty = params[3][0] * ptx + params[4][0] * pty + params[5][0];
                ty = ty / u;
                // Undo the target distortion with the perturbed
                // target coefficients.
                tx = tx - targetCx;
                tx = tx / alpha2;
                tx = tx + targetCx;
                ty = ty - targetCy;
                ty = ty / alpha2;
                ty = ty + targetCy;
                // Now for the gradient
                param10Gradient:
                {
                    params[10][0] = opex - perturbation;
                    // Rectify the noisy point again.
                    alpha1 = 1.0 - params[8][0] - params[9][0]; // r^0 coeff
                    alpha2 = 1.0 - params[10][0] - params[11][0]; // r^0 coeff
                    // Include correction from the center
                    alpha1 += params[8][0] * rs2 + params[9][0] * rs4;
                    alpha2 += params[10][0] * rt2 + params[11][0] * rt4;
                    // Correct the source point.
                    ptx = alpha1 * s + cx;
                    pty = alpha1 * t + cy;
                    // Transform the point by the homography.
                    u = params[6][0] * ptx + params[7][0] * pty + h3;
                    bx = (params[0][0] * ptx + params[1][0] * pty +
                            params[2][0]);
                    bx = bx / u;
                    by = (params[3][0] * ptx + params[4][0] * pty +
                            params[5][0]);
                    by = by / u;
                    // Undo the target distortion with the perturbed
                    // target coefficients.
                    bx = bx - targetCx;
                    bx = bx / alpha2;
                    bx = bx + targetCx;
                    by = by - targetCy;
                    by = by / alpha2;
                    by = by + targetCy;
                    params[10][0] = opex;
                    jacob[2 * p][10] = (tx - bx) / (2.0 * perturbation);
                    jacob[2 * p + 1][10] = (ty - by) / (2.0 * perturbation);
                }

                // Parameter 11
                opex = params[11][0];
                perturbation = opex * epsilon;
                if (perturbation == 0.0) {
                    perturbation = epsilon / normalizationFactor;
                }
                params[11][0] = opex + perturbation;
                // Rectify the noisy point using the new parameters.
                alpha1 = 1.0 - params[8][0] - params[9][0]; // r^0 coeff
                alpha2 = 1.0 - params[10][0] - params[11][0]; // r^0 coeff
                // Include correction from the center
                alpha1 += params[8][0] * rs2 + params[9][0] * rs4;
                alpha2 += params[10][0] * rt2 + params[11][0] * rt4;
                // Correct the source point.
                ptx = alpha1 * s + cx;
                pty = alpha1 * t + cy;
                // Transform the point by the homography and undistort
                // the target point.
                u = params[6][0] * ptx + params[7][0] * pty + h3;
                tx = params[0][0] * ptx + params[1][0] * pty + params[2][0];
                tx = tx / u;
                tx = tx - targetCx;
                tx = tx / alpha2;
                tx = tx + targetCx;
                ty = params[3][0] * ptx + params[4][0] * pty + params[5][0];
                ty = ty / u;
                ty = ty - targetCy;
                ty = ty / alpha2;
                ty = ty + targetCy;
                // Now for the gradient
                param11Gradient:
                {
                    params[11][0] = opex - perturbation;
                    // Rectify the noisy point again.
                    alpha1 = 1.0 - params[8][0] - params[9][0]; // r^0 coeff
                    alpha2 = 1.0 - params[10][0] - params[11][0]; // r^0 coeff
                    // Include correction from the center
                    alpha1 += params[8][0] * rs2 + params[9][0] * rs4;
                    alpha2 += params[10][0] * rt2 + params[11][0] * rt4;
                    // Correct the source point.
                    ptx = alpha1 * s + cx;
                    pty = alpha1 * t + cy;
                    // Transform the point by the homography and undistort
                    // the target point.
                    u = params[6][0] * ptx + params[7][0] * pty + h3;
                    bx = (params[0][0] * ptx + params[1][0] * pty +
                            params[2][0]);
                    bx = bx / u;
                    bx = bx - targetCx;
                    bx = bx / alpha2;
                    bx = bx + targetCx;
                    by = (params[3][0] * ptx + params[4][0] * pty +
                            params[5][0]);
                    by = by / u;
                    by = by - targetCy;
                    by = by / alpha2;
                    by = by + targetCy;
                    params[11][0] = opex;
                    jacob[2 * p][11] = (tx - bx) / (2.0 * perturbation);
                    jacob[2 * p + 1][11] = (ty - by) / (2.0 * perturbation);
                } // jacob parameter 11 calculation

            } // for (p = 0; p < normalSourcePoints.length; p++)
            if (isCancelled()) return null;


            // Calculate xTY = J'y, which is a Cx1 array
            double[][] xTY, xTYTranspose, gradientNormSquared, curvature,
                    transposeJacob, X, z;
            transposeJacob = MatrixOperations.transpose(jacob);
            xTY = MatrixOperations.multiplyMatrices(transposeJacob, y, false, false);
            xTYTranspose = MatrixOperations.transpose(xTY);
            // gradientNormSquared is g'g and curvature is g'(J'J)g, both 1x1. Their ratio is the
            // exact minimizer along the gradient of the quadratic model. If curvature is zero the
            // step becomes infinite or NaN.
            gradientNormSquared = MatrixOperations.multiplyMatrices(xTYTranspose, xTY, false, false);

            // X = J'J
            X = MatrixOperations.multiplyMatrices(jacob, null, true, false);
            curvature = MatrixOperations.multiplyMatrices(xTYTranspose,
                    MatrixOperations.multiplyMatrices(X, xTY, false, false), false, false);

            // Steepest descent step to the minimum along the gradient.
            double[][] steepestStep = new double[params.length][1];
            for (m = 0; m < params.length; m++) {
                // The signs are reversed relative to the textbook form because y is target minus
                // prediction, so xTY = J'y is minus the true gradient. The step is later
                // subtracted from params, and that corrects the direction again.
                steepestStep[m][0] = -(gradientNormSquared[0][0] / curvature[0][0]) * xTY[m][0];
            }
            double steepestNorm = DistanceUtils.normOfFirstColumn(steepestStep);

            boolean invertible = true;
            // A null inverse means J'J is singular, for example when a whole column is zero. The
            // fit then falls back to steepest descent alone.
            z = MatrixOperations.invertMatrix(X);
            if (z == null) invertible = false;
            double[][] delta = new double[params.length][1];
            double deltaFactor;
            if (invertible) {
                // Gauss-Newton step.
                double[][] gaussNewtonStep = MatrixOperations.multiplyMatrices(z, xTY, false, false);
                for (m = 0; m < params.length; m++) {
                    gaussNewtonStep[m][0] = -gaussNewtonStep[m][0];
                }
                if (isCancelled()) return null;

                // If the steepest-descent point is already outside the trust region, it is scaled
                // back to the radius. Example: norm 0.004 with threshold 0.001 gives a factor of
                // 0.25.
                if (steepestNorm >= threshold) {
                    deltaFactor = threshold / steepestNorm;
                    for (m = 0; m < params.length; m++) delta[m][0] = deltaFactor * steepestStep[m][0];
                } // if (steepestNorm >= threshold)
                else {
                    // Move from the steepest descent step toward the
                    // Gauss-Newton step up to the trust region radius.
                    double[][] k;
                    k = new double[params.length][1];
                    for (m = 0; m < params.length; m++) k[m][0] = gaussNewtonStep[m][0] - steepestStep[m][0];
                    // The blend solves ||steepest + (f-1)k|| ≈ threshold by assuming the two
                    // pieces add linearly. It is an estimate of the crossing point, not an exact
                    // one. Zero distance between the two steps makes this a division by zero.
                    deltaFactor = (threshold - steepestNorm) / DistanceUtils.normOfFirstColumn(k) + 1.0;
                    if (deltaFactor > phi) deltaFactor = phi;
                    for (m = 0; m < params.length; m++) delta[m][0] = steepestStep[m][0] + (deltaFactor - 1.0) * k[m][0];
                } // if (steepestNorm >= threshold) {...} else {...}
            } // if (invertible)
            else {
                if (isCancelled()) return null;
                if (steepestNorm >= threshold) {
                    deltaFactor = threshold / steepestNorm;
                    for (m = 0; m < params.length; m++) delta[m][0] = deltaFactor * steepestStep[m][0];
                } else {
                    deltaFactor = 1.0;
                    for (m = 0; m < params.length; m++) delta[m][0] = deltaFactor * steepestStep[m][0];
                }
            } // else

            // Reduction predicted by the quadratic model.
            double deltaTranspose[][], deltaTransposeTimesGradient[][],
                    deltaTransposeXDelta[][], innerQuadOppDelta;
            deltaTranspose = MatrixOperations.transpose(delta);
            deltaTransposeTimesGradient = MatrixOperations.multiplyMatrices(deltaTranspose, xTY, false, false);
            deltaTransposeXDelta = MatrixOperations.multiplyMatrices(deltaTranspose,
                    MatrixOperations.multiplyMatrices(X, delta, false, false), false, false);
            // The predicted reduction comes from the quadratic model using the same sign
            // conventions as xTY. The ratio below compares it with the actual drop in half the
            // squared error.
            innerQuadOppDelta = -deltaTransposeTimesGradient[0][0] - 0.5 * deltaTransposeXDelta[0][0];

            // Try parameters - delta
            double[][] newParams = new double[params.length][params[0].length];
            for (m = 0; m < delta.length; m++) newParams[m][0] = params[m][0] - delta[m][0];
            if (isCancelled()) return null;
            double ratioObtainedOppPredicted =
                    (halfSquaredError(normalSourcePoints, normalTargetPoints, params, cx, cy, targetCx, targetCy, h3, radius, normalizedTargetCornerRadius)
                    - halfSquaredError(normalSourcePoints, normalTargetPoints, newParams, cx, cy, targetCx, targetCy, h3, radius, normalizedTargetCornerRadius))
                    / innerQuadOppDelta;

            // Accept the step and possibly enlarge the trust region,
            // or shrink the trust region.
            if (ratioObtainedOppPredicted > 0.25) {
                b0 = rootMeanSquareError(normalSourcePoints, normalTargetPoints, newParams, cx, cy, targetCx, targetCy, h3, radius, normalizedTargetCornerRadius);
                if (ratioObtainedOppPredicted > 0.75) threshold = threshold * 2.0;
                params = newParams;
                // The stop test is a relative RMS change. It divides by the new b0, so an exact
                // fit with b0 == 0 gives NaN, the comparison is false, and the loop continues.
                if (Math.abs((b0 - b1) / b0) < RELATIVE_ERROR) break;
            } else {
                threshold = threshold / 2.0;
                if (threshold < MIN_THRESHOLD) break;
            }
        } // for (int i = 0; i < maxIters; i++)

        // Now that we have the best fit parameters,
        // convert the homography back to unnormalized coordinates:
        // left multiply by the inverse of the target normalization
        // and right multiply by the source normalization.
        double[][] homogMatrix1;
        homogMatrix1 = new double[3][3];
        homogMatrix1[0][0] = params[0][0];
        homogMatrix1[0][1] = params[1][0];
        homogMatrix1[0][2] = params[2][0];
        homogMatrix1[1][0] = params[3][0];
        homogMatrix1[1][1] = params[4][0];
        homogMatrix1[1][2] = params[5][0];
        homogMatrix1[2][0] = params[6][0];
        homogMatrix1[2][1] = params[7][0];
        homogMatrix1[2][2] = h3;
        SimpleMatrix simpleHomog1, simpleHomog2, simpleHomog3;
        simpleHomog1 = new SimpleMatrix(homogMatrix1);
        // The normalized model maps N_s*x to N_t*x', so the pixel homography is inverse(N_t) * H *
        // N_s. The multiplication order must stay as written.
        simpleHomog2 = normInverse.mult(simpleHomog1);
        simpleHomog3 = simpleHomog2.mult(simpleNorm);
        double otherHomog[][];
        otherHomog = MatrixOperations.simpleMatrixToArray(simpleHomog3);

        double[][] newParams, distortRetVal;
        newParams = new double[params.length][1];
        newParams[0][0] = otherHomog[0][0];
        newParams[1][0] = otherHomog[0][1];
        newParams[2][0] = otherHomog[0][2];
        newParams[3][0] = otherHomog[1][0];
        newParams[4][0] = otherHomog[1][1];
        newParams[5][0] = otherHomog[1][2];
        newParams[6][0] = otherHomog[2][0];
        newParams[7][0] = otherHomog[2][1];
        // h3 is rescaled together with the rest, so the pixel matrix is not normalized to a
        // bottom-right entry of 1.
        h3 = otherHomog[2][2];

        // Get the original image center and corner radius.
        double sourceCenterX = cx / sourceZoom;
        double sourceCenterY = cy / sourceZoom;
        double targetCenterX = targetCx / targetZoom;
        double targetCenterY = targetCy / targetZoom;
        // The radius is the half diagonal
        double sourceRadius = radius / sourceZoom;
        double targetRadius = normalizedTargetCornerRadius / targetZoom;

        newParams[8][0] = params[8][0];
        newParams[9][0] = params[9][0];
        newParams[10][0] = params[10][0];
        newParams[11][0] = params[11][0];
        double b;
        // This final error is measured in pixels on the original points, unlike b0, which is
        // measured in normalized space.
        b = rootMeanSquareError(sourcePoints, targetPoints, newParams,
                sourceCenterX, sourceCenterY, targetCenterX, targetCenterY,
                h3, sourceRadius, targetRadius);

        // Generate the distortion parameter rows.
        distortRetVal = new double[3][];
        // Each distortion row holds center x and y, polynomial coefficients for r^0 to r^6 in
        // slots 2 to 8, then the corner radius in slot 9. Only the even powers r^0, r^2 and r^4
        // are nonzero, and r^0 keeps the sum equal to 1 at the corner. Row 2 holds the pixel RMS
        // error.
        distortRetVal[0] = new double[10];
        distortRetVal[1] = new double[10];
        distortRetVal[2] = new double[1];
        distortRetVal[2][0] = b;
        // sourcePoints
        distortRetVal[0][0] = sourceCenterX;
        distortRetVal[0][1] = sourceCenterY;
        distortRetVal[0][2] = 1.0 - newParams[8][0] - newParams[9][0];
        distortRetVal[0][3] = 0.0;
        distortRetVal[0][4] = newParams[8][0];
        distortRetVal[0][5] = 0.0;
        distortRetVal[0][6] = newParams[9][0];
        distortRetVal[0][7] = 0.0;
        distortRetVal[0][8] = 0.0;
        distortRetVal[0][9] = sourceRadius;
        // targetPoints
        distortRetVal[1][0] = targetCenterX;
        distortRetVal[1][1] = targetCenterY;
        distortRetVal[1][2] = 1.0 - newParams[10][0] - newParams[11][0];
        distortRetVal[1][3] = 0.0;
        distortRetVal[1][4] = newParams[10][0];
        distortRetVal[1][5] = 0.0;
        distortRetVal[1][6] = newParams[11][0];
        distortRetVal[1][7] = 0.0;
        distortRetVal[1][8] = 0.0;
        distortRetVal[1][9] = targetRadius;
        return distortRetVal;
    } // fitDistortionModel



    // Root mean squared distance between the target points and the
    // transformed source points with the target distortion removed.
    private static double rootMeanSquareError(double[][] normalSourcePoints,
                                              double[][] normalTargetPoints,
                                              double[][] params,
                                              double cx,
                                              double cy,
                                              double targetCenterX,
                                              double targetCenterY,
                                              double h3,
                                              double radius,
                                              double normalizedTargetCornerRadius) {
        double alpha1, alpha2;
        double b = 0.0;
        // alpha1 and alpha2 are hoisted out of the loop because they depend only on the
        // parameters, not on the point.
        alpha1 = 1.0 - params[8][0] - params[9][0]; // r^0 coeff
        alpha2 = 1.0 - params[10][0] - params[11][0]; // r^0 coeff
        for (int p = 0; p < normalSourcePoints.length; p++) {
            double s, t, r, w, ptx, pty, tx, ty, rt, u, bx, by,
                    expNorm, errx, erry;
            s = normalSourcePoints[p][0];
            t = normalSourcePoints[p][1];
            // Subtract the approximate image center (cx, cy)
            s = s - cx;
            t = t - cy;
            // Distance from the image center relative to the corner radius.
            r = Math.sqrt(s * s + t * t) / radius;
            w = alpha1 + params[8][0] * r * r + params[9][0] * r * r * r * r;
            ptx = w * s + cx;
            pty = w * t + cy;
            tx = normalTargetPoints[p][0];
            ty = normalTargetPoints[p][1];
            // Subtract the approximate image center of the target.
            tx -= targetCenterX;
            ty -= targetCenterY;
            // Distance from the image center relative to the corner radius.
            rt = Math.sqrt(tx * tx + ty * ty) / normalizedTargetCornerRadius;
            expNorm = alpha2 + params[10][0] * rt * rt + params[11][0] * rt * rt * rt * rt;
            u = params[6][0] * ptx + params[7][0] * pty + h3;
            bx = params[0][0] * ptx + params[1][0] * pty + params[2][0];
            // Include distortion from lens.
            bx = bx / u;
            bx = bx - targetCenterX;
            bx = bx / expNorm;
            bx = bx + targetCenterX;
            by = params[3][0] * ptx + params[4][0] * pty + params[5][0];
            // Include distortion from lens.
            by = by / u;
            by = by - targetCenterY;
            by = by / expNorm;
            by = by + targetCenterY;
            errx = normalTargetPoints[p][0] - bx;
            erry = normalTargetPoints[p][1] - by;
            b +=  errx*errx + erry*erry;
        } // for (p = 0; p < normalSourcePoints.length; p++)

        return Math.sqrt(b / normalSourcePoints.length);

    } // rootMeanSquareError

    // Half the sum of the squared errors for the given parameters
    // between normalized source and target points.
    private static double halfSquaredError(double[][] normalSourcePoints,
                                       double[][] normalTargetPoints,
                                       double[][] params,
                                       double cx,
                                       double cy,
                                       double targetCenterX,
                                       double targetCenterY,
                                       double h3,
                                       double radius,
                                       double normalizedTargetCornerRadius) {
        double alpha1, alpha2;
        alpha1 = 1.0 - params[8][0] - params[9][0]; // r^0 coeff
        alpha2 = 1.0 - params[10][0] - params[11][0]; // r^0 coeff
        double b = 0.0;
        for (int p = 0; p < normalSourcePoints.length; p++) {
            double s, t, r, w, ptx, pty, tx, ty, rt, u, bx, by,
                    expNorm, errx, erry;
            s = normalSourcePoints[p][0];
            t = normalSourcePoints[p][1];
            // Subtract the approximate image center (cx, cy)
            s = s - cx;
            t = t - cy;
            // Distance from the image center relative to the corner radius.
            r = Math.sqrt(s * s + t * t) / radius;
            w = alpha1 + params[8][0] * r * r + params[9][0] * r * r * r * r;
            ptx = w * s + cx;
            pty = w * t + cy;
            tx = normalTargetPoints[p][0];
            ty = normalTargetPoints[p][1];
            // Subtract the approximate image center of the target.
            tx -= targetCenterX;
            ty -= targetCenterY;
            // Distance from the image center relative to the corner radius.
            rt = Math.sqrt(tx * tx + ty * ty) / normalizedTargetCornerRadius;
            expNorm = alpha2 + params[10][0] * rt * rt + params[11][0] * rt * rt * rt * rt;
            u = params[6][0] * ptx + params[7][0] * pty + h3;
            bx = params[0][0] * ptx + params[1][0] * pty + params[2][0];
            // Include distortion from lens.
            bx = bx / u;
            bx = bx - targetCenterX;
            bx = bx / expNorm;
            bx = bx + targetCenterX;
            by = params[3][0] * ptx + params[4][0] * pty + params[5][0];
            // Include distortion from lens.
            by = by / u;
            by = by - targetCenterY;
            by = by / expNorm;
            by = by + targetCenterY;
            errx = normalTargetPoints[p][0] - bx;
            erry = normalTargetPoints[p][1] - by;
            b = b + errx*errx + erry*erry;
        } // for (p = 0; p < normalSourcePoints.length; p++)

        // Return 1/2*the sum of the squared error
        return 0.5*b;
    } // halfSquaredError

    @Override
    public void done() {
        // Release the point data.
        sourcePoints = null;
        targetPoints = null;
    }

    @Override
    protected Object doInBackground() {
        return fitDistortionModel();
    }
}
