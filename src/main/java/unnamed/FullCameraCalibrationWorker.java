/*
 * Fits a camera's focal lengths, principal point and three Euler angles per view so that, for each
 * view, the homography K·Rz·Rx·Ry·K⁻¹ carries every first-image point onto its matched
 * second-image point. doInBackground runs calibrate on the worker thread. calibrate scales all
 * points by one factor and runs a trust-region loop that mixes steepest-descent and Gauss-Newton
 * steps, using a central-difference Jacobian. It uses computeCost to accept or reject each step
 * and computeRmsError to log progress and test convergence. At the end it scales the intrinsics
 * back to pixels and appends an RMS measured on the unscaled points. Cancellation is polled
 * throughout and yields null, and done drops the input arrays.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

/**
 * Calibrates a camera's intrinsic parameters and the rotation of each view from point correspondences
 * across multiple views
 */
public class FullCameraCalibrationWorker extends SwingWorker {

    /**
     * Points of the first image, indexed [view][point][coordinate]; point j of view i is matched
     * to viewPoints2[i][j].
     */
    private double[][][] viewPoints1;

    /**
     * Matched points of the second image, paired with viewPoints1 by view and point index, so each
     * view here needs at least as many points as the same view in viewPoints1.
     */
    private double[][][] viewPoints2;

    private int imageWidth;

    private int imageHeight;

    /**
     * Starting intrinsic matrix in pixels; only [0][0], [1][1], [0][2] and [1][2] are read, as fx,
     * fy, cx and cy.
     */
    private double[][] initialCameraMatrix;

    /**
     * Starting Euler angles, three per view in x, y, z order, so it must hold 3 × viewCount
     * values.
     */
    private double[] initialParams;

    public FullCameraCalibrationWorker(double[][][] viewPoints1, double[][][] viewPoints2, int imageWidth, int imageHeight, double[][] initialCameraMatrix, double[] initialParams) {
        this.viewPoints1 = viewPoints1;
        this.viewPoints2 = viewPoints2;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.initialCameraMatrix = initialCameraMatrix;
        this.initialParams = initialParams;
    }

    /**
     * Computes a set of camera calibration (intrinsic) parameters, the parameters are:
     * - x focal length in pixels
     * - y focal length in pixels
     * - x principal point in image plane in pixels
     * - y principal point in image plane in pixels
     *
     * Followed, for every view, by the Euler angles of its rotation:
     * - angle around x axis
     * - angle around y axis
     * - angle around z axis
     *
     * The last element is the RMS error of the fit; it is omitted when there are too few points to fit.
     *
     * @return an array of the above described parameters, null if the user has aborted the calculation
     */
    protected double[] calibrate() {
        ConsolePanel.writeLine("Multiple View Full Camera Calibration: starting");

        int viewCount = viewPoints1.length;
        int totalNumPoints = 0;
        for (int i = 0; i < viewPoints1.length; i++) {
            totalNumPoints += viewPoints1[i].length;
        }

        // Parameter layout: indices 0–3 hold fx, fy, cx, cy and view i owns indices 4+3i to 6+3i.
        // For example, 2 views give 10 parameters, so at least 11 matched points in total are
        // needed before any fitting happens.
        int paramsLength = 4 + viewCount * 3;
        // With too few points the starting values are returned unchanged in pixel units, and the
        // array is one element shorter than in the fitted case because no RMS is appended.
        if (totalNumPoints <= paramsLength) {
            // Not over-determined
            double[] returnAr = new double[paramsLength];
            returnAr[0] = initialCameraMatrix[0][0];
            returnAr[1] = initialCameraMatrix[1][1];
            returnAr[2] = initialCameraMatrix[0][2];
            returnAr[3] = initialCameraMatrix[1][2];
            for (int i = 0; i < viewPoints1.length; i++) {
                returnAr[4 + i * 3] = initialParams[i * 3];
                returnAr[5 + i * 3] = initialParams[1 + i * 3];
                returnAr[6 + i * 3] = initialParams[2 + i * 3];
            }
            return returnAr;
        }

        // Column vector of the current estimate, kept in scaled coordinates: intrinsics are
        // multiplied by initFocalLengthEstimate and angles are stored as they are.
        double[][] x = new double[paramsLength][1];
        // trust region radius
        double eps1 = 1.0E-3;
        // epsDiff is the relative RMS change that ends the loop; relStep sets each
        // finite-difference step as a fraction of the parameter's value.
        final double epsDiff = 1.0E-7;
        final double relStep = 1.0E-5;

        int maxIt = 10000;
        int it;
        double[] centerPoint = DistanceUtils.imageCenter(imageWidth, imageHeight);
        // Scale factor s applied to all coordinates, the reciprocal of the distance value returned
        // for the points around the image centre. If that distance is 200 px, s = 0.005, and
        // typical point coordinates end up on the order of 1.
        double initFocalLengthEstimate = 1 / DistanceUtils.meanDistanceToNested(viewPoints1, centerPoint);

        // scale coordinates relative to initFocalLengthEstimate
        double[][][] normalized1 = new double[viewPoints1.length][][];
        double[][] hNorm1 = null;
        double[][][] transNormalized1 = new double[viewPoints1.length][][];
        // kNorm1 is diag(s, s, 1) with a zero offset, so applying it scales each homogeneous
        // point's x and y by s. Scaling both images by the same S lets S·K·R·K⁻¹·S⁻¹ =
        // (S·K)·R·(S·K)⁻¹, so the scaled problem has the same angles and intrinsics multiplied by
        // s.
        double[][] kNorm1 = new double[3][3];
        kNorm1[0][0] = initFocalLengthEstimate;
        kNorm1[1][1] = initFocalLengthEstimate;
        kNorm1[2][2] = 1;
        kNorm1[0][2] = 0;
        kNorm1[1][2] = 0;
        for (int i = 0; i < viewPoints1.length; i++) {
            // Builds homogeneous (x, y, 1) copies because kNorm1 is a 3×3 matrix.
            normalized1[i] = new double[viewPoints1[i].length][3];
            for (int j = 0; j < viewPoints1[i].length; j++) {
                normalized1[i][j][0] = viewPoints1[i][j][0];
                normalized1[i][j][1] = viewPoints1[i][j][1];
                normalized1[i][j][2] = 1;
            }

            transNormalized1[i] = MatrixOperations.transformPoints(kNorm1, normalized1[i]);
        }
        // Only the scaled copies are needed from here on.
        normalized1 = null;
        hNorm1 = null;

        // The second image is scaled with the same factor as the first; a different factor would
        // break the exact correspondence between the scaled and pixel-space models.
        double[][][] normalized2 = new double[viewPoints2.length][][];
        double[][] hNorm2 = null;
        double[][][] transNormalized2 = new double[viewPoints2.length][][];
        double[][] kNorm2 = new double[3][3];
        kNorm2[0][0] = initFocalLengthEstimate;
        kNorm2[1][1] = initFocalLengthEstimate;
        kNorm2[2][2] = 1;
        kNorm2[0][2] = 0;
        kNorm2[1][2] = 0;
        for (int i = 0; i < viewPoints2.length; i++) {
            normalized2[i] = new double[viewPoints2[i].length][3];
            for (int j = 0; j < viewPoints1[i].length; j++) {
                normalized2[i][j][0] = viewPoints2[i][j][0];
                normalized2[i][j][1] = viewPoints2[i][j][1];
                normalized2[i][j][2] = 1;
            }

            transNormalized2[i] = MatrixOperations.transformPoints(kNorm2, normalized2[i]);
        }
        normalized2 = null;
        hNorm2 = null;

        // initialize x-vector
        x[0][0] = initialCameraMatrix[0][0] * initFocalLengthEstimate;
        x[1][0] = initialCameraMatrix[1][1] * initFocalLengthEstimate;
        x[2][0] = initialCameraMatrix[0][2] * initFocalLengthEstimate;
        x[3][0] = initialCameraMatrix[1][2] * initFocalLengthEstimate;
        for (int i = 0; i < transNormalized1.length; i++) {
            x[4 + i * 3][0] = initialParams[i * 3];
            x[5 + i * 3][0] = initialParams[1 + i * 3];
            x[6 + i * 3][0] = initialParams[2 + i * 3];
        }

        // Starting RMS, in scaled units, used as the baseline for the first relative-change test.
        double rmsError = computeRmsError(transNormalized1, transNormalized2, x);
        // Shared two-element output buffer that applyHomographyPoint fills with the mapped point;
        // it is overwritten on every call.
        double[] p = new double[2];

        if (this.isCancelled()) {
            return null;
        }
        double lastErr = rmsError;
        double err = rmsError;

        // Each pass builds residuals and a Jacobian at x, proposes one step inside the trust
        // radius eps1, and then either accepts it or shrinks the radius. It stops after maxIt
        // passes, on a tiny relative RMS change, or when the radius falls below 1e-10.
        for (it = 0; it < maxIt; it++) {
            if (this.isCancelled()) {
                return null;
            }
            lastErr = err;
            // Two rows per point, x then y, laid out view by view; resNr counts the points of the
            // views already processed so each view writes after the previous one.
            double[][] residuals = new double[totalNumPoints * 2][1];
            int resNr = 0;
            double[][] jac = null;

            double[][] k = new double[3][3];
            k[0][0] = x[0][0];
            k[1][1] = x[1][0];
            k[2][2] = 1;
            k[0][2] = x[2][0];
            k[1][2] = x[3][0];
            SimpleMatrix kMat = new SimpleMatrix(k);
            // K⁻¹ is computed once per pass and shared by all views, since the intrinsics are
            // common to every view.
            SimpleMatrix kMatInv = kMat.invert();
            kMat = null;
            double[][] kInv = MatrixOperations.simpleMatrixToArray(kMatInv);
            kMatInv = null;
            for (int i = 0; i < transNormalized1.length; i++) {
                if (this.isCancelled()) {
                    return null;
                }

                // rX, rY and rZ are elementary rotations about x, y and z built from this view's
                // three angles.
                double[][] rX = new double[3][3];
                rX[0][0] = 1;
                rX[1][1] = Math.cos(x[4 + i * 3][0]);
                rX[2][2] = Math.cos(x[4 + i * 3][0]);
                rX[1][2] = Math.sin(x[4 + i * 3][0]);
                rX[2][1] = -Math.sin(x[4 + i * 3][0]);

                double[][] rY = new double[3][3];
                rY[1][1] = 1;
                rY[0][0] = Math.cos(x[5 + i * 3][0]);
                rY[2][2] = Math.cos(x[5 + i * 3][0]);
                rY[0][2] = -Math.sin(x[5 + i * 3][0]);
                rY[2][0] = Math.sin(x[5 + i * 3][0]);

                double[][] rZ = new double[3][3];
                rZ[2][2] = 1;
                rZ[0][0] = Math.cos(x[6 + i * 3][0]);
                rZ[1][1] = Math.cos(x[6 + i * 3][0]);
                rZ[0][1] = Math.sin(x[6 + i * 3][0]);
                rZ[1][0] = -Math.sin(x[6 + i * 3][0]);

                double[][] tmp1 = MatrixOperations.multiplyMatrices(rX, rY, false, false);
                // The combined rotation is Rz·(Rx·Ry); the Jacobian code and both cost functions
                // build it in the same order, which they must keep in step.
                double[][] tmp2 = MatrixOperations.multiplyMatrices(rZ, tmp1, false, false);
                tmp1 = null;
                rZ = null;
                rY = null;
                rX = null;

                double[][] h = null;
                h = MatrixOperations.multiplyMatrices(tmp2, kInv, false, false);
                tmp2 = null;
                // h = K·R·K⁻¹, the homography that a pure rotation of a camera with intrinsics K
                // induces between the two images.
                h = MatrixOperations.multiplyMatrices(k, h, false, false);
                for (int j = 0; j < transNormalized1[i].length; j++) {
                    // Transform P to Q
                    HomographyUtil.applyHomographyPoint(h, transNormalized1[i][j], p);
                    // Residuals are target minus prediction, so they are zero where the model maps
                    // a point exactly onto its match.
                    residuals[(resNr + j) * 2][0] = transNormalized2[i][j][0] - p[0];
                    residuals[(resNr + j) * 2 + 1][0] = transNormalized2[i][j][1] - p[1];
                }
                h = null;

                resNr += transNormalized1[i].length;

                jac = null;
            }

            if (this.isCancelled()) {
                return null;
            }

            // Rows match the residual layout. Each view fills only the four intrinsic columns and
            // its own three angle columns; the columns of other views' angles stay 0, because
            // those angles do not move this view's points.
            double[][] jacobi = new double[totalNumPoints * 2][paramsLength];
            resNr = 0;
            for (int i = 0; i < transNormalized1.length; i++) {
                if (this.isCancelled()) {
                    return null;
                }

                // Calculate Jacobi
                double[][] kJ = new double[3][3];
                double[][] kJInv = null;
                double[][] rXJ = new double[3][3];
                double[][] rYJ = new double[3][3];
                double[][] rZJ = new double[3][3];
                double[][] tmp1J = null;
                double[][] hJ = null;

                // For every point the matrices are rebuilt from x, and then one parameter at a
                // time is nudged up and down. Each block restores the previously nudged entry
                // before nudging its own, so this order must be kept if blocks are added or moved.
                for (int m = 0; m < transNormalized1[i].length; m++) {
                    kJ[0][0] = x[0][0];
                    kJ[1][1] = x[1][0];
                    kJ[2][2] = 1;
                    kJ[0][2] = x[2][0];
                    kJ[1][2] = x[3][0];
                    kMat = new SimpleMatrix(kJ);
                    kMatInv = kMat.invert();
                    kJInv = MatrixOperations.simpleMatrixToArray(kMatInv);
                    kMatInv = null;

                    kMat = null;

                    rXJ[0][0] = 1;
                    rXJ[1][1] = Math.cos(x[4 + i * 3][0]);
                    rXJ[2][2] = Math.cos(x[4 + i * 3][0]);
                    rXJ[1][2] = Math.sin(x[4 + i * 3][0]);
                    rXJ[2][1] = -Math.sin(x[4 + i * 3][0]);

                    rYJ[1][1] = 1;
                    rYJ[0][0] = Math.cos(x[5 + i * 3][0]);
                    rYJ[2][2] = Math.cos(x[5 + i * 3][0]);
                    rYJ[0][2] = -Math.sin(x[5 + i * 3][0]);
                    rYJ[2][0] = Math.sin(x[5 + i * 3][0]);

                    rZJ[2][2] = 1;
                    rZJ[0][0] = Math.cos(x[6 + i * 3][0]);
                    rZJ[1][1] = Math.cos(x[6 + i * 3][0]);
                    rZJ[0][1] = Math.sin(x[6 + i * 3][0]);
                    rZJ[1][0] = -Math.sin(x[6 + i * 3][0]);

                    tmp1J = MatrixOperations.multiplyMatrices(rXJ, rYJ, false, false);
                    tmp1J = MatrixOperations.multiplyMatrices(rZJ, tmp1J, false, false);

                    // Calculate Jacobi of camera matrix parameters
                    double step = x[0][0] * relStep;
                    // The step is relative to the parameter, for example x = 4.0 gives 4e-5. A
                    // zero parameter would give a zero step and a division by zero below, so
                    // relStep itself is used instead.
                    if (step == 0) {
                        step = relStep;
                    }
                    kJ[0][0] = x[0][0] + step;
                    kMat = new SimpleMatrix(kJ);
                    kMatInv = kMat.invert();
                    kJInv = MatrixOperations.simpleMatrixToArray(kMatInv);
                    kMatInv = null;

                    hJ = MatrixOperations.multiplyMatrices(tmp1J, kJInv, false, false);
                    hJ = MatrixOperations.multiplyMatrices(kJ, hJ, false, false);
                    HomographyUtil.applyHomographyPoint(hJ, transNormalized1[i][m], p);

                    double x1 = p[0];
                    double y1 = p[1];

                    kJ[0][0] = x[0][0] - step;
                    kMat = new SimpleMatrix(kJ);
                    kMatInv = kMat.invert();
                    kJInv = MatrixOperations.simpleMatrixToArray(kMatInv);
                    kMatInv = null;

                    hJ = MatrixOperations.multiplyMatrices(tmp1J, kJInv, false, false);
                    hJ = MatrixOperations.multiplyMatrices(kJ, hJ, false, false);
                    HomographyUtil.applyHomographyPoint(hJ, transNormalized1[i][m], p);

                    double x2 = p[0];
                    double y2 = p[1];
                    // Central difference of the predicted point, (f(x+h) − f(x−h)) / 2h. It holds
                    // derivatives of the prediction rather than of the residual, so it has the
                    // opposite sign to the residual's derivative.
                    jacobi[(resNr + m) * 2][0] = (x1 - x2) / (2 * step);
                    jacobi[(resNr + m) * 2 + 1][0] = (y1 - y2) / (2 * step);

                    step = x[1][0] * relStep;
                    if (step == 0) {
                        step = relStep;
                    }
                    // Restores fx before perturbing fy so that only one intrinsic differs from x
                    // at a time.
                    kJ[0][0] = x[0][0];
                    kJ[1][1] = x[1][0] + step;
                    kMat = new SimpleMatrix(kJ);
                    kMatInv = kMat.invert();
                    kJInv = MatrixOperations.simpleMatrixToArray(kMatInv);
                    kMatInv = null;

                    hJ = MatrixOperations.multiplyMatrices(tmp1J, kJInv, false, false);
                    hJ = MatrixOperations.multiplyMatrices(kJ, hJ, false, false);
                    HomographyUtil.applyHomographyPoint(hJ, transNormalized1[i][m], p);

                    x1 = p[0];
                    y1 = p[1];
                    kJ[1][1] = x[1][0] - step;

                    kMat = new SimpleMatrix(kJ);
                    kMatInv = kMat.invert();
                    kJInv = MatrixOperations.simpleMatrixToArray(kMatInv);
                    kMatInv = null;

                    hJ = MatrixOperations.multiplyMatrices(tmp1J, kJInv, false, false);
                    hJ = MatrixOperations.multiplyMatrices(kJ, hJ, false, false);
                    HomographyUtil.applyHomographyPoint(hJ, transNormalized1[i][m], p);

                    x2 = p[0];
                    y2 = p[1];
                    jacobi[(resNr + m) * 2][1] = (x1 - x2) / (2 * step);
                    jacobi[(resNr + m) * 2 + 1][1] = (y1 - y2) / (2 * step);

                    step = x[2][0] * relStep;
                    if (step == 0) {
                        step = relStep;
                    }
                    // Restores fy before perturbing cx.
                    kJ[1][1] = x[1][0];
                    kJ[0][2] = x[2][0] + step;
                    kMat = new SimpleMatrix(kJ);
                    kMatInv = kMat.invert();
                    kJInv = MatrixOperations.simpleMatrixToArray(kMatInv);
                    kMatInv = null;

                    hJ = MatrixOperations.multiplyMatrices(tmp1J, kJInv, false, false);
                    hJ = MatrixOperations.multiplyMatrices(kJ, hJ, false, false);
                    HomographyUtil.applyHomographyPoint(hJ, transNormalized1[i][m], p);

                    x1 = p[0];
                    y1 = p[1];
                    kJ[0][2] = x[2][0] - step;

                    kMat = new SimpleMatrix(kJ);
                    kMatInv = kMat.invert();
                    kJInv = MatrixOperations.simpleMatrixToArray(kMatInv);
                    kMatInv = null;

                    hJ = MatrixOperations.multiplyMatrices(tmp1J, kJInv, false, false);
                    hJ = MatrixOperations.multiplyMatrices(kJ, hJ, false, false);
                    HomographyUtil.applyHomographyPoint(hJ, transNormalized1[i][m], p);

                    x2 = p[0];
                    y2 = p[1];
                    jacobi[(resNr + m) * 2][2] = (x1 - x2) / (2 * step);
                    jacobi[(resNr + m) * 2 + 1][2] = (y1 - y2) / (2 * step);

                    step = x[3][0] * relStep;
                    if (step == 0) {
                        step = relStep;
                    }
                    // Restores cx before perturbing cy.
                    kJ[0][2] = x[2][0];
                    kJ[1][2] = x[3][0] + step;
                    kMat = new SimpleMatrix(kJ);
                    kMatInv = kMat.invert();
                    kJInv = MatrixOperations.simpleMatrixToArray(kMatInv);
                    kMatInv = null;

                    hJ = MatrixOperations.multiplyMatrices(tmp1J, kJInv, false, false);
                    hJ = MatrixOperations.multiplyMatrices(kJ, hJ, false, false);
                    HomographyUtil.applyHomographyPoint(hJ, transNormalized1[i][m], p);

                    x1 = p[0];
                    y1 = p[1];

                    kJ[1][2] = x[3][0] - step;
                    kMat = new SimpleMatrix(kJ);
                    kMatInv = kMat.invert();
                    kJInv = MatrixOperations.simpleMatrixToArray(kMatInv);
                    kMatInv = null;

                    hJ = MatrixOperations.multiplyMatrices(tmp1J, kJInv, false, false);
                    hJ = MatrixOperations.multiplyMatrices(kJ, hJ, false, false);
                    HomographyUtil.applyHomographyPoint(hJ, transNormalized1[i][m], p);

                    x2 = p[0];
                    y2 = p[1];
                    jacobi[(resNr + m) * 2][3] = (x1 - x2) / (2 * step);
                    jacobi[(resNr + m) * 2 + 1][3] = (y1 - y2) / (2 * step);

                    // Jacobi of eul_x parameter
                    step = x[4 + i * 3][0] * relStep;
                    if (step == 0) {
                        step = relStep;
                    }
                    // Restores cy and recomputes K⁻¹ from the unperturbed intrinsics, so the three
                    // angle derivatives below are taken at the unperturbed intrinsics.
                    kJ[1][2] = x[3][0];
                    kMat = new SimpleMatrix(kJ);
                    kMatInv = kMat.invert();
                    kJInv = MatrixOperations.simpleMatrixToArray(kMatInv);
                    kMatInv = null;

                    // Only the x-angle entries change; rYJ and rZJ still hold this view's
                    // unperturbed y and z rotations.
                    rXJ[1][1] = Math.cos(x[4 + i * 3][0] + step);
                    rXJ[2][2] = Math.cos(x[4 + i * 3][0] + step);
                    rXJ[1][2] = Math.sin(x[4 + i * 3][0] + step);
                    rXJ[2][1] = -Math.sin(x[4 + i * 3][0] + step);

                    tmp1J = MatrixOperations.multiplyMatrices(rXJ, rYJ, false, false);
                    tmp1J = MatrixOperations.multiplyMatrices(rZJ, tmp1J, false, false);

                    hJ = MatrixOperations.multiplyMatrices(tmp1J, kJInv, false, false);
                    hJ = MatrixOperations.multiplyMatrices(kJ, hJ, false, false);

                    HomographyUtil.applyHomographyPoint(hJ, transNormalized1[i][m], p);
                    x1 = p[0];
                    y1 = p[1];

                    rXJ[1][1] = Math.cos(x[4 + i * 3][0] - step);
                    rXJ[2][2] = Math.cos(x[4 + i * 3][0] - step);
                    rXJ[1][2] = Math.sin(x[4 + i * 3][0] - step);
                    rXJ[2][1] = -Math.sin(x[4 + i * 3][0] - step);

                    tmp1J = MatrixOperations.multiplyMatrices(rXJ, rYJ, false, false);
                    tmp1J = MatrixOperations.multiplyMatrices(rZJ, tmp1J, false, false);

                    hJ = MatrixOperations.multiplyMatrices(tmp1J, kJInv, false, false);
                    hJ = MatrixOperations.multiplyMatrices(kJ, hJ, false, false);

                    HomographyUtil.applyHomographyPoint(hJ, transNormalized1[i][m], p);
                    x2 = p[0];
                    y2 = p[1];
                    jacobi[(resNr + m) * 2][4 + i * 3] = (x1 - x2) / (2 * step);
                    jacobi[(resNr + m) * 2 + 1][4 + i * 3] = (y1 - y2) / (2 * step);

                    // Eul_y parameter
                    step = x[5 + i * 3][0] * relStep;
                    if (step == 0) {
                        step = relStep;
                    }

                    // Restores the x rotation, which was left at x − step, before perturbing the y
                    // angle.
                    rXJ[1][1] = Math.cos(x[4 + i * 3][0]);
                    rXJ[2][2] = Math.cos(x[4 + i * 3][0]);
                    rXJ[1][2] = Math.sin(x[4 + i * 3][0]);
                    rXJ[2][1] = -Math.sin(x[4 + i * 3][0]);

                    rYJ[0][0] = Math.cos(x[5 + i * 3][0] + step);
                    rYJ[2][2] = Math.cos(x[5 + i * 3][0] + step);
                    rYJ[0][2] = -Math.sin(x[5 + i * 3][0] + step);
                    rYJ[2][0] = Math.sin(x[5 + i * 3][0] + step);

                    tmp1J = MatrixOperations.multiplyMatrices(rXJ, rYJ, false, false);
                    tmp1J = MatrixOperations.multiplyMatrices(rZJ, tmp1J, false, false);

                    hJ = MatrixOperations.multiplyMatrices(tmp1J, kJInv, false, false);
                    hJ = MatrixOperations.multiplyMatrices(kJ, hJ, false, false);

                    HomographyUtil.applyHomographyPoint(hJ, transNormalized1[i][m], p);
                    x1 = p[0];
                    y1 = p[1];

                    rYJ[0][0] = Math.cos(x[5 + i * 3][0] - step);
                    rYJ[2][2] = Math.cos(x[5 + i * 3][0] - step);
                    rYJ[0][2] = -Math.sin(x[5 + i * 3][0] - step);
                    rYJ[2][0] = Math.sin(x[5 + i * 3][0] - step);

                    tmp1J = MatrixOperations.multiplyMatrices(rXJ, rYJ, false, false);
                    tmp1J = MatrixOperations.multiplyMatrices(rZJ, tmp1J, false, false);

                    hJ = MatrixOperations.multiplyMatrices(tmp1J, kJInv, false, false);
                    hJ = MatrixOperations.multiplyMatrices(kJ, hJ, false, false);

                    HomographyUtil.applyHomographyPoint(hJ, transNormalized1[i][m], p);
                    x2 = p[0];
                    y2 = p[1];
                    jacobi[(resNr + m) * 2][5 + i * 3] = (x1 - x2) / (2 * step);
                    jacobi[(resNr + m) * 2 + 1][5 + i * 3] = (y1 - y2) / (2 * step);

                    // Eul_z parameter
                    step = x[6 + i * 3][0] * relStep;
                    if (step == 0) {
                        step = relStep;
                    }
                    // Restores the y rotation before perturbing the z angle. rZJ is left perturbed
                    // after this point, but it is rebuilt for the next point.
                    rYJ[0][0] = Math.cos(x[5 + i * 3][0]);
                    rYJ[2][2] = Math.cos(x[5 + i * 3][0]);
                    rYJ[0][2] = -Math.sin(x[5 + i * 3][0]);
                    rYJ[2][0] = Math.sin(x[5 + i * 3][0]);

                    rZJ[0][0] = Math.cos(x[6 + i * 3][0] + step);
                    rZJ[1][1] = Math.cos(x[6 + i * 3][0] + step);
                    rZJ[0][1] = Math.sin(x[6 + i * 3][0] + step);
                    rZJ[1][0] = -Math.sin(x[6 + i * 3][0] + step);

                    tmp1J = MatrixOperations.multiplyMatrices(rXJ, rYJ, false, false);
                    tmp1J = MatrixOperations.multiplyMatrices(rZJ, tmp1J, false, false);

                    hJ = MatrixOperations.multiplyMatrices(tmp1J, kJInv, false, false);
                    hJ = MatrixOperations.multiplyMatrices(kJ, hJ, false, false);

                    HomographyUtil.applyHomographyPoint(hJ, transNormalized1[i][m], p);
                    x1 = p[0];
                    y1 = p[1];
                    rZJ[0][0] = Math.cos(x[6 + i * 3][0] - step);
                    rZJ[1][1] = Math.cos(x[6 + i * 3][0] - step);
                    rZJ[0][1] = Math.sin(x[6 + i * 3][0] - step);
                    rZJ[1][0] = -Math.sin(x[6 + i * 3][0] - step);

                    tmp1J = MatrixOperations.multiplyMatrices(rXJ, rYJ, false, false);
                    tmp1J = MatrixOperations.multiplyMatrices(rZJ, tmp1J, false, false);

                    hJ = MatrixOperations.multiplyMatrices(tmp1J, kJInv, false, false);
                    hJ = MatrixOperations.multiplyMatrices(kJ, hJ, false, false);

                    HomographyUtil.applyHomographyPoint(hJ, transNormalized1[i][m], p);
                    x2 = p[0];
                    y2 = p[1];
                    jacobi[(resNr + m) * 2][6 + i * 3] = (x1 - x2) / (2 * step);
                    jacobi[(resNr + m) * 2 + 1][6 + i * 3] = (y1 - y2) / (2 * step);
                }

                // Advances past this view's points so that the next view's rows start right after
                // them, matching the residual layout.
                resNr += transNormalized1[i].length;

                hJ = null;
                tmp1J = null;
                rZJ = null;
                rYJ = null;
                rXJ = null;
                kJInv = null;
                kJ = null;
            }

            if (this.isCancelled()) {
                return null;
            }

            // Gradient of the cost: J^T * residuals
            double[][] P = MatrixOperations.multiplyMatrices(MatrixOperations.transpose(jacobi),
                    residuals, false, false);
            jac = null;

            // Steepest descent (Cauchy) step
            double[][] P1 = MatrixOperations.transpose(P);
            double[][] P1P = MatrixOperations.multiplyMatrices(P1, P, false, false);

            // JtJ serves below as the curvature matrix of the quadratic model of the cost.
            double[][] JtJ = MatrixOperations.multiplyMatrices(jacobi, null, true, false);
            double[][] JtJP = null;
            JtJP = MatrixOperations.multiplyMatrices(JtJ, P, false, false);
            double[][] P2P = MatrixOperations.multiplyMatrices(P1, JtJP, false, false);
            JtJP = null;
            // Step length along P that minimises the quadratic model on that line, |P|² /
            // (Pᵀ·JtJ·P).
            double lambda1 = P1P[0][0] / P2P[0][0];

            P2P = null;
            P1P = null;
            // N = −λ·P. Because xPlusErr subtracts the step, the move is x + λ·P; P = Jᵀ·r with r
            // = target − prediction is the negative gradient of computeCost, so the move is
            // downhill.
            double[][] N = new double[x.length][1];
            for (int i = 0; i < x.length; i++) {
                N[i][0] = -lambda1 * P[i][0];
            }

            // range is the length of the steepest-descent step, which decides below whether it
            // already reaches the trust radius.
            double range = DistanceUtils.normOfFirstColumn(N);
            // The Gauss-Newton step is only available when J^T*J can be inverted
            boolean useLevenbergMarquard = true;
            // A null result is taken to mean JtJ could not be inverted, and only the
            // steepest-descent step is used then.
            double[][] JtJInv = MatrixOperations.invertMatrix(JtJ);
            if (JtJInv == null) {
                useLevenbergMarquard = false;
            }
            double[][] tmpIt = new double[x.length][1];
            if (useLevenbergMarquard) {
                // P3 = −JtJ⁻¹·P is the Gauss-Newton step in the same sign convention as N, so
                // subtracting it from x applies the full Gauss-Newton move.
                double[][] P3 = MatrixOperations.multiplyMatrices(JtJInv, P, false, false);
                P1 = null;
                for (int i = 0; i < x.length; i++) {
                    P3[i][0] = -P3[i][0];
                }
                if (this.isCancelled()) {
                    return null;
                }

                // If the steepest-descent step already reaches the radius, it is cut to length
                // eps1 and the Gauss-Newton step is not used.
                if (range >= eps1) {
                    // Calculate an inner point in the trust region
                    double temp1 = eps1 / range;
                    for (int i = 0; i < x.length; i++) {
                        tmpIt[i][0] = temp1 * N[i][0];
                    }
                } else {
                    // Calculate an outer point in the trust region
                    double[][] dist = new double[x.length][1];
                    for (int i = 0; i < x.length; i++) {
                        dist[i][0] = P3[i][0] - N[i][0];
                    }
                    // Moves from N toward P3 by the fraction (eps1 − range) / |P3 − N|, capped at
                    // 1 so the step never passes P3. For example, eps1 = 1e-3, range = 4e-4 and
                    // |P3 − N| = 1.2e-3 give 0.5, halfway to P3; with |P3 − N| = 3e-4 the fraction
                    // would be 2 and is capped to 1, which gives P3 itself.
                    double temp2 = eps1 - range;
                    temp2 = temp2 / DistanceUtils.normOfFirstColumn(dist);
                    temp2 = temp2 + 1.0;
                    if (temp2 > 2.0) {
                        temp2 = 2.0;
                    }
                    for (int i = 0; i < x.length; i++) {
                        tmpIt[i][0] = N[i][0] + (temp2 - 1.0) * dist[i][0];
                    }
                    dist = null;
                }
                P3 = null;
            } else {
                if (this.isCancelled()) {
                    return null;
                }

                // Calculate an inner point in the trust region
                if (range >= eps1) {
                    double temp1 = eps1 / range;
                    for (int i = 0; i < x.length; i++) {
                        tmpIt[i][0] = temp1 * N[i][0];
                    }
                } else {
                    // Within the radius, the full steepest-descent step is taken unchanged.
                    double temp2 = 1.0;
                    for (int i = 0; i < x.length; i++) {
                        tmpIt[i][0] = temp2 * N[i][0];
                    }
                }
            }
            N = null;

            double[][] tmpItTrans = MatrixOperations.transpose(tmpIt);
            // quad1 = tmpItᵀ·P and quad2 = tmpItᵀ·JtJ·tmpIt are the linear and quadratic terms of
            // the model for the step −tmpIt.
            double[][] quad1 = MatrixOperations.multiplyMatrices(tmpItTrans, P, false, false);

            double[][] quad2 = null;

            quad2 = MatrixOperations.multiplyMatrices(JtJ, tmpIt, false, false);
            quad2 = MatrixOperations.multiplyMatrices(tmpItTrans, quad2, false, false);

            tmpItTrans = null;
            JtJ = null;
            JtJInv = null;

            // Reduction predicted by the quadratic model for moving x by −tmpIt; it is positive
            // for a descent step.
            double quadVal = -quad1[0][0] - (0.5) * quad2[0][0];
            quad1 = null;
            quad2 = null;

            double[][] xPlusErr = new double[x.length][x[0].length];
            for (int i = 0; i < tmpIt.length; i++) {
                // Candidate point; x is not changed unless the step is accepted.
                xPlusErr[i][0] = x[i][0] - tmpIt[i][0];
            }
            tmpIt = null;

            if (this.isCancelled()) {
                return null;
            }

            // ro compares the actual drop in half the sum of squares with the predicted drop. Both
            // use the same 0.5 scaling, so ro near 1 means the model fits well; for example, 0.9
            // accepts the step and doubles the radius.
            double rhs1 = computeCost(transNormalized1, transNormalized2, x);
            double rhs2 = computeCost(transNormalized1, transNormalized2, xPlusErr);
            double ro = (rhs1 - rhs2) / quadVal;
            // Steps with ro at or below 0.25 are rejected and the radius is halved; steps above
            // 0.75 also enlarge the radius.
            if (ro > 0.25) {
                // Accept the step
                lastErr = err;
                err = computeRmsError(transNormalized1, transNormalized2, xPlusErr);
                if (ro > 0.75) {
                    eps1 *= 2;
                }
                x = xPlusErr;
                xPlusErr = null;
                // err is in scaled units, so dividing by s restores pixels; for example, 0.005
                // with s = 0.005 logs 1 px.
                ConsolePanel.writeLine("Multiple View Full Camera Calibration: iteration " + it + " RMS "
                        + TalbeVik.rmsFormat.format(err / initFocalLengthEstimate));
                // Relative RMS change: going from 1.0 to 0.99999995 gives 5e-8, which is below
                // epsDiff, so the loop stops.
                if (Math.abs((err - lastErr) / err) < epsDiff) {
                    // Check the relative improvement
                    ConsolePanel.writeLine("Multiple View Full Camera Calibration: iteration " + it + " convergence criterium reached");
                    break;
                }
            } else {
                xPlusErr = null;
                ConsolePanel.writeLine("Multiple View Full Camera Calibration: iteration " + it + " decreasing trust region size");
                eps1 /= 2;
                // Repeated rejections halve eps1 each time, so starting from 1e-3 about 24
                // consecutive rejections fall below 1e-10 and end the loop.
                if (eps1 < 1.0E-10) {
                    ConsolePanel.writeLine("Multiple View Full Camera Calibration: iteration " + it + " convergence criterium reached");
                    break;
                }
            }
        }

        double[][] result = new double[x.length][1];
        // Dividing by s undoes the scaling applied at initialisation, which returns the intrinsics
        // to pixels; angles need no conversion.
        result[0][0] = x[0][0] / initFocalLengthEstimate;
        result[1][0] = x[1][0] / initFocalLengthEstimate;
        result[2][0] = x[2][0] / initFocalLengthEstimate;
        result[3][0] = x[3][0] / initFocalLengthEstimate;
        for (int i = 0; i < transNormalized1.length; i++) {
            result[4 + i * 3][0] = x[4 + i * 3][0];
            result[5 + i * 3][0] = x[5 + i * 3][0];
            result[6 + i * 3][0] = x[6 + i * 3][0];
        }

        transNormalized1 = null;
        transNormalized2 = null;

        // The original input points should be used to return the rms
        double errorTmp = computeRmsError(viewPoints1, viewPoints2, result);
        x = null;

        // The returned array has the parameter layout followed by one extra slot for the RMS in
        // pixels, so its length is 4 + 3·viewCount + 1.
        double[] returnArray = new double[result.length + 1];
        for (int i = 0; i < result.length; i++) {
            returnArray[i] = result[i][0];
        }
        returnArray[returnArray.length - 1] = errorTmp;
        result = null;

        return returnArray;
    }

    /**
     * Compute RMS error
     */
    private double computeRmsError(double[][][] viewPoints1, double[][][] viewPoints2, double[][] fv) {
        // Builds K and K⁻¹ from the first four entries of fv and, for each view, the same
        // K·Rz·Rx·Ry·K⁻¹ homography used in calibrate. It returns the square root of the mean
        // squared point distance, averaged over points rather than coordinates. For example,
        // errors (3, 4) and (0, 0) give sqrt(25 / 2) ≈ 3.54. With no points at all, count stays 0
        // and the result is NaN.
        double error = 0;
        double[][] k = new double[3][3];
        k[0][0] = fv[0][0];
        k[1][1] = fv[1][0];
        k[2][2] = 1;
        k[0][2] = fv[2][0];
        k[1][2] = fv[3][0];
        SimpleMatrix kMat = new SimpleMatrix(k);
        SimpleMatrix kMatInv = kMat.invert();
        kMat = null;
        double[][] kInv = MatrixOperations.simpleMatrixToArray(kMatInv);
        kMatInv = null;

        double[] p = new double[2];
        int count = 0;
        for (int i = 0; i < viewPoints1.length; i++) {
            double[][] rX = new double[3][3];
            rX[0][0] = 1;
            rX[1][1] = Math.cos(fv[4 + i * 3][0]);
            rX[2][2] = Math.cos(fv[4 + i * 3][0]);
            rX[1][2] = Math.sin(fv[4 + i * 3][0]);
            rX[2][1] = -Math.sin(fv[4 + i * 3][0]);

            double[][] rY = new double[3][3];
            rY[1][1] = 1;
            rY[0][0] = Math.cos(fv[5 + i * 3][0]);
            rY[2][2] = Math.cos(fv[5 + i * 3][0]);
            rY[0][2] = -Math.sin(fv[5 + i * 3][0]);
            rY[2][0] = Math.sin(fv[5 + i * 3][0]);

            double[][] rZ = new double[3][3];
            rZ[2][2] = 1;
            rZ[0][0] = Math.cos(fv[6 + i * 3][0]);
            rZ[1][1] = Math.cos(fv[6 + i * 3][0]);
            rZ[0][1] = Math.sin(fv[6 + i * 3][0]);
            rZ[1][0] = -Math.sin(fv[6 + i * 3][0]);

            double[][] tmp1 = MatrixOperations.multiplyMatrices(rX, rY, false, false);
            double[][] tmp2 = MatrixOperations.multiplyMatrices(rZ, tmp1, false, false);

            tmp1 = null;
            rZ = null;
            rY = null;
            rX = null;

            tmp1 = MatrixOperations.multiplyMatrices(tmp2, kInv, false, false);
            tmp2 = null;
            tmp1 = MatrixOperations.multiplyMatrices(k, tmp1, false, false);
            // Points are paired by index, so viewPoints2[i] must have at least as many points as
            // viewPoints1[i].
            for (int j = 0; j < viewPoints1[i].length; j++) {
                // Transform P to Q
                HomographyUtil.applyHomographyPoint(tmp1, viewPoints1[i][j], p);
                double x2t = p[0];
                double y2t = p[1];
                double epsX = viewPoints2[i][j][0] - x2t;
                double epsY = viewPoints2[i][j][1] - y2t;
                error += epsX * epsX + epsY * epsY;
            }

            count += viewPoints1[i].length;
            tmp1 = null;
        }

        error = error / count;
        error = Math.sqrt(error);
        k = null;
        kInv = null;

        return error;
    }

    /**
     * Compute half the sum of squared residuals
     */
    private double computeCost(double[][][] viewPoints1, double[][][] viewPoints2, double[][] fv) {
        // Builds the same model as computeRmsError but returns half the plain sum of squared
        // distances, with no averaging and no square root, so it is directly comparable with the
        // quadratic model's predicted reduction in calibrate.
        double cost = 0;
        double[][] k = new double[3][3];
        k[0][0] = fv[0][0];
        k[1][1] = fv[1][0];
        k[2][2] = 1;
        k[0][2] = fv[2][0];
        k[1][2] = fv[3][0];
        SimpleMatrix kMat = new SimpleMatrix(k);
        SimpleMatrix kMatInv = kMat.invert();
        kMat = null;
        double[][] kInv = MatrixOperations.simpleMatrixToArray(kMatInv);
        kMatInv = null;

        double[] p = new double[2];
        for (int i = 0; i < viewPoints1.length; i++) {
            double[][] rX = new double[3][3];
            rX[0][0] = 1;
            rX[1][1] = Math.cos(fv[4 + i * 3][0]);
            rX[2][2] = Math.cos(fv[4 + i * 3][0]);
            rX[1][2] = Math.sin(fv[4 + i * 3][0]);
            rX[2][1] = -Math.sin(fv[4 + i * 3][0]);

            double[][] rY = new double[3][3];
            rY[1][1] = 1;
            rY[0][0] = Math.cos(fv[5 + i * 3][0]);
            rY[2][2] = Math.cos(fv[5 + i * 3][0]);
            rY[0][2] = -Math.sin(fv[5 + i * 3][0]);
            rY[2][0] = Math.sin(fv[5 + i * 3][0]);

            double[][] rZ = new double[3][3];
            rZ[2][2] = 1;
            rZ[0][0] = Math.cos(fv[6 + i * 3][0]);
            rZ[1][1] = Math.cos(fv[6 + i * 3][0]);
            rZ[0][1] = Math.sin(fv[6 + i * 3][0]);
            rZ[1][0] = -Math.sin(fv[6 + i * 3][0]);

            double[][] tmp1 = MatrixOperations.multiplyMatrices(rX, rY, false, false);
            double[][] tmp2 = MatrixOperations.multiplyMatrices(rZ, tmp1, false, false);

            tmp1 = null;
            rZ = null;
            rY = null;
            rX = null;

            tmp1 = MatrixOperations.multiplyMatrices(tmp2, kInv, false, false);
            tmp1 = MatrixOperations.multiplyMatrices(k, tmp1, false, false);

            for (int j = 0; j < viewPoints1[i].length; j++) {
                // Transform P to Q
                HomographyUtil.applyHomographyPoint(tmp1, viewPoints1[i][j], p);
                double x2t = p[0];
                double y2t = p[1];
                double epsX = viewPoints2[i][j][0] - x2t;
                double epsY = viewPoints2[i][j][1] - y2t;
                cost += epsX * epsX + epsY * epsY;
            }

            tmp1 = null;
        }

        // The factor 0.5 matches the cost whose gradient is Jᵀ·r, as used in calibrate's step
        // model.
        cost = cost * 0.5;
        k = null;
        kInv = null;

        return cost;
    }

    @Override
    public void done() {
        // SwingWorker calls done on the event dispatch thread once doInBackground has finished or
        // been cancelled. Clearing the inputs releases the point arrays; a SwingWorker instance
        // runs only once in any case.
        this.viewPoints1 = null;
        this.viewPoints2 = null;
        this.initialCameraMatrix = null;
        this.initialParams = null;
    }

    @Override
    protected Object doInBackground() {
        // Runs on the worker thread; the returned array, or null after cancellation, is what get()
        // later delivers.
        return calibrate();
    }
}
