package unnamed;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

/**
 * Camera calibration worker implemented as {@link SwingWorker}.
 */
public class CameraCalibrationWorker extends SwingWorker {

    /**
     * View-key pairs; released in done() once the worker has finished.
     */
    private Object [][] edgePairs;

    /**
     * Point sets used by the calibration, indexed first by pair.
     */
    private double [][][] points;

    /**
     * Computes RMS re-projection error.
     *
     * @param x_v1v2 - points per pair, undistorted with the camera of the first pair entry
     * @param y_v1v2 - points per pair, compared in the camera of the second pair entry
     * @param params - camera parameters, 9 rows per camera
     * @param p1s - radial normalization per pair for the second pair entry
     * @param p2s - radial normalization per pair for the first pair entry
     * @param pairsToWeights - pairs of view keys
     * @param indXY - maps a view key to its 1-based camera index
     * @param i - index of the reference camera
     * @return - RMS re-projection error
     */
    private double computeRmsError(
            double [][][] x_v1v2,
            double [][][] y_v1v2,
            double [][] params,
            double [] p1s,
            double [] p2s,
            Object[][] pairsToWeights,
            int[] indXY,
            int i) {

        double[][] k1 = new double[3][3];
        double[][] k2 = new double[3][3];
        double[] pn21 = new double[2];
        double[] irpvcurr = new double[2];
        double rms = 0;
        double[][] rx = new double[3][3];
        double[][] ry = new double[3][3];
        double[][] rz = new double[3][3];
        double[][] rmat = null;

        int counter = 0;
        for (int pn = 0; pn < x_v1v2.length; pn++) {

            // Entry 1 of a pair selects f1 and entry 0 selects f2. indXY holds 1-based camera
            // indices, so subtracting 1 gives the 0-based block in params. Each camera owns rows
            // f*9 to f*9+8.
            int f1 = indXY[((Integer)pairsToWeights[pn][1]).intValue()] - 1;
            int f2 = indXY[((Integer)pairsToWeights[pn][0]).intValue()] - 1;

            // base radial correction terms of both cameras
            double bk1c = 1.0 - params[4+f1*9][0] - params[5+f1*9][0];
            double bk2c = 1.0 - params[4+f2*9][0] - params[5+f2*9][0];

            // The reference camera i contributes no rotation of its own. When f2 is the reference,
            // only f1's rotation is used, and it is inverted. If f1 and f2 are both i, this branch
            // is the one taken.
            if (f2 == i) {
                // k1, k2, rx, ry and rz are reused across pairs. Every branch writes the same
                // entries of each matrix, so the untouched entries stay zero and no stale values
                // carry over.
                k1[0][0] = params[0+f2*9][0];
                k1[1][1] = params[1+f2*9][0];
                k1[2][2] = 1;
                k1[0][2] = params[2+f2*9][0];
                k1[1][2] = params[3+f2*9][0];

                k2[0][0] = params[0+f1*9][0];
                k2[1][1] = params[1+f1*9][0];
                k2[2][2] = 1;
                k2[0][2] = params[2+f1*9][0];
                k2[1][2] = params[3+f1*9][0];

                // Rows 6, 7 and 8 are rotation angles about x, y and z. The rotation is composed
                // as Rz*Rx*Ry, and all branches must keep this order for the matrices to agree.
                rx[0][0] = 1;
                rx[1][1] = Math.cos(params[6+f1*9][0]);
                rx[2][2] = Math.cos(params[6+f1*9][0]);
                rx[1][2] = Math.sin(params[6+f1*9][0]);
                rx[2][1] = -Math.sin(params[6+f1*9][0]);

                ry[1][1] = 1;
                ry[0][0] = Math.cos(params[7+f1*9][0]);
                ry[2][2] = Math.cos(params[7+f1*9][0]);
                ry[0][2] = -Math.sin(params[7+f1*9][0]);
                ry[2][0] = Math.sin(params[7+f1*9][0]);

                rz[2][2] = 1;
                rz[0][0] = Math.cos(params[8+f1*9][0]);
                rz[1][1] = Math.cos(params[8+f1*9][0]);
                rz[0][1] = Math.sin(params[8+f1*9][0]);
                rz[1][0] = -Math.sin(params[8+f1*9][0]);

                rmat = MatrixOperations.invertMatrix( MatrixOperations.multiplyMatrices(rz, MatrixOperations.multiplyMatrices(rx, ry, false, false), false, false) );

            } else
            if (f1 == i) {
                k1[0][0] = params[0+f1*9][0];
                k1[1][1] = params[1+f1*9][0];
                k1[2][2] = 1;
                k1[0][2] = params[2+f1*9][0];
                k1[1][2] = params[3+f1*9][0];

                k2[0][0] = params[0+f2*9][0];
                k2[1][1] = params[1+f2*9][0];
                k2[2][2] = 1;
                k2[0][2] = params[2+f2*9][0];
                k2[1][2] = params[3+f2*9][0];

                rx[0][0] = 1;
                rx[1][1] = Math.cos(params[6+f2*9][0]);
                rx[2][2] = Math.cos(params[6+f2*9][0]);
                rx[1][2] = Math.sin(params[6+f2*9][0]);
                rx[2][1] = -Math.sin(params[6+f2*9][0]);

                ry[1][1] = 1;
                ry[0][0] = Math.cos(params[7+f2*9][0]);
                ry[2][2] = Math.cos(params[7+f2*9][0]);
                ry[0][2] = -Math.sin(params[7+f2*9][0]);
                ry[2][0] = Math.sin(params[7+f2*9][0]);

                rz[2][2] = 1;
                rz[0][0] = Math.cos(params[8+f2*9][0]);
                rz[1][1] = Math.cos(params[8+f2*9][0]);
                rz[0][1] = Math.sin(params[8+f2*9][0]);
                rz[1][0] = -Math.sin(params[8+f2*9][0]);

                rmat = MatrixOperations.multiplyMatrices(rz, MatrixOperations.multiplyMatrices(rx, ry, false, false), false, false);
            } else
            if (f1 != i && f2 != i)
            {
                k1[0][0] = params[0+f1*9][0];
                k1[1][1] = params[1+f1*9][0];
                k1[2][2] = 1;
                k1[0][2] = params[2+f1*9][0];
                k1[1][2] = params[3+f1*9][0];

                k2[0][0] = params[0+f2*9][0];
                k2[1][1] = params[1+f2*9][0];
                k2[2][2] = 1;
                k2[0][2] = params[2+f2*9][0];
                k2[1][2] = params[3+f2*9][0];

                rx[0][0] = 1;
                rx[1][1] = Math.cos(params[6+f1*9][0]);
                rx[2][2] = Math.cos(params[6+f1*9][0]);
                rx[1][2] = Math.sin(params[6+f1*9][0]);
                rx[2][1] = -Math.sin(params[6+f1*9][0]);

                ry[1][1] = 1;
                ry[0][0] = Math.cos(params[7+f1*9][0]);
                ry[2][2] = Math.cos(params[7+f1*9][0]);
                ry[0][2] = -Math.sin(params[7+f1*9][0]);
                ry[2][0] = Math.sin(params[7+f1*9][0]);

                rz[2][2] = 1;
                rz[0][0] = Math.cos(params[8+f1*9][0]);
                rz[1][1] = Math.cos(params[8+f1*9][0]);
                rz[0][1] = Math.sin(params[8+f1*9][0]);
                rz[1][0] = -Math.sin(params[8+f1*9][0]);

                // The inverse must be taken before rx, ry and rz are overwritten with f2's angles
                // below.
                double[][] tempmat = MatrixOperations.invertMatrix( MatrixOperations.multiplyMatrices(rz, MatrixOperations.multiplyMatrices(rx, ry, false, false), false, false) );

                rx[0][0] = 1;
                rx[1][1] = Math.cos(params[6+f2*9][0]);
                rx[2][2] = Math.cos(params[6+f2*9][0]);
                rx[1][2] = Math.sin(params[6+f2*9][0]);
                rx[2][1] = -Math.sin(params[6+f2*9][0]);

                ry[1][1] = 1;
                ry[0][0] = Math.cos(params[7+f2*9][0]);
                ry[2][2] = Math.cos(params[7+f2*9][0]);
                ry[0][2] = -Math.sin(params[7+f2*9][0]);
                ry[2][0] = Math.sin(params[7+f2*9][0]);

                rz[2][2] = 1;
                rz[0][0] = Math.cos(params[8+f2*9][0]);
                rz[1][1] = Math.cos(params[8+f2*9][0]);
                rz[0][1] = Math.sin(params[8+f2*9][0]);
                rz[1][0] = -Math.sin(params[8+f2*9][0]);

                rmat = MatrixOperations.multiplyMatrices(tempmat, MatrixOperations.multiplyMatrices(rz, MatrixOperations.multiplyMatrices(rx, ry, false, false), false, false), false, false);
            }

            // h21 = K1 * R * K2^-1 maps pixel coordinates of one view into the other. Rows 0 to 3
            // give K as [[p0,0,p2],[0,p1,p3],[0,0,1]].
            SimpleMatrix sh2 = (SimpleMatrix)new SimpleMatrix(k2).invert();
            double[][] ik21 = MatrixOperations.simpleMatrixToArray(sh2);
            double[][] h21 = MatrixOperations.multiplyMatrices(k1, MatrixOperations.multiplyMatrices(rmat, ik21, false, false), false, false);
            // Cleared so that each pair's rotation comes only from the branch that ran for that
            // pair.
            rmat = null; // done

            for (int i1 = 0; i1 < x_v1v2[pn].length; i1++) {

                // undistort the point with the camera of the first pair entry
                double dx2 = x_v1v2[pn][i1][0] - params[2+f2*9][0];
                double dy2 = x_v1v2[pn][i1][1] - params[3+f2*9][0];
                double r2 = Math.sqrt(dx2*dx2 + dy2*dy2) / p2s[pn];
                double k_rad2 = bk2c + params[4+f2*9][0]*r2*r2 + params[5+f2*9][0]*r2*r2*r2*r2;
                irpvcurr[0] = k_rad2*dx2 + params[2+f2*9][0];
                irpvcurr[1] = k_rad2*dy2 + params[3+f2*9][0];

                // The radial factor of the observed point in the other camera is taken from the
                // observation itself, using the p1s normalization.
                double dx1 = y_v1v2[pn][i1][0] - params[2+f1*9][0];
                double dy1 = y_v1v2[pn][i1][1] - params[3+f1*9][0];
                double r1 = Math.sqrt(dx1*dx1 + dy1*dy1) / p1s[pn];
                double k_rad1 = bk1c + params[4+f1*9][0]*r1*r1 + params[5+f1*9][0]*r1*r1*r1*r1;

                // map into the other view and distort there
                HomographyUtil.applyHomographyPoint(h21, irpvcurr, pn21);
                // Dividing by the factor re-applies f1's distortion about its centre, so the
                // prediction is compared in distorted pixel space.
                double px = (pn21[0] - params[2+f1*9][0]) / k_rad1 + params[2+f1*9][0];
                double py = (pn21[1] - params[3+f1*9][0]) / k_rad1 + params[3+f1*9][0];

                double dx = y_v1v2[pn][i1][0] - px;
                double dy = y_v1v2[pn][i1][1] - py;
                rms += dx*dx + dy*dy;
            }

            // Counts every point so the mean is over all points of all pairs, not per pair. With
            // no points at all this is 0, and the result is NaN.
            counter += x_v1v2[pn].length;
        }

        // Root of the mean squared pixel distance. For example, residuals of 3 and 4 over two
        // points give sqrt((9+16)/2) ≈ 3.54.
        return Math.sqrt(rms/counter);
    }

    /**
     * Computes half of the summed squared re-projection error.
     *
     * @param x_v1v2 - points per pair, undistorted with the camera of the first pair entry
     * @param y_v1v2 - points per pair, compared in the camera of the second pair entry
     * @param params - camera parameters, 9 rows per camera
     * @param p1s - radial normalization per pair for the second pair entry
     * @param p2s - radial normalization per pair for the first pair entry
     * @param pairsToWeights - pairs of view keys
     * @param indXY - maps a view key to its 1-based camera index
     * @param i - index of the reference camera
     * @return - cost function
     */
    private double computeCost(
            double [][][] x_v1v2,
            double [][][] y_v1v2,
            double [][] params,
            double [] p1s,
            double [] p2s,
            Object[][] pairsToWeights,
            int[] indXY,
            int i) {

        double[][] k1 = new double[3][3];
        double[][] k2 = new double[3][3];
        double[] pn21 = new double[2];
        double[] irpvcurr = new double[2];
        double cost = 0;
        double[][] rx = new double[3][3];
        double[][] ry = new double[3][3];
        double[][] rz = new double[3][3];
        double[][] rmat = null;

        for (int pn = 0; pn < x_v1v2.length; pn++) {

            // Same pair-to-camera mapping as in computeRmsError. The two methods must stay
            // identical, or the reported RMS will not match the optimized cost.
            int f1 = indXY[((Integer)pairsToWeights[pn][1]).intValue()] - 1;
            int f2 = indXY[((Integer)pairsToWeights[pn][0]).intValue()] - 1;

            // base radial correction terms of both cameras
            double bk1c = 1.0 - params[4+f1*9][0] - params[5+f1*9][0];
            double bk2c = 1.0 - params[4+f2*9][0] - params[5+f2*9][0];

            // The reference camera's rotation is not used. Here f1's rotation is inverted.
            if (f2 == i) {
                // Reused matrices: each branch writes the same entries, so the zero entries stay
                // zero.
                k1[0][0] = params[0+f2*9][0];
                k1[1][1] = params[1+f2*9][0];
                k1[2][2] = 1;
                k1[0][2] = params[2+f2*9][0];
                k1[1][2] = params[3+f2*9][0];

                k2[0][0] = params[0+f1*9][0];
                k2[1][1] = params[1+f1*9][0];
                k2[2][2] = 1;
                k2[0][2] = params[2+f1*9][0];
                k2[1][2] = params[3+f1*9][0];

                // Rotation is composed as Rz*Rx*Ry from rows 6, 7 and 8.
                rx[0][0] = 1;
                rx[1][1] = Math.cos(params[6+f1*9][0]);
                rx[2][2] = Math.cos(params[6+f1*9][0]);
                rx[1][2] = Math.sin(params[6+f1*9][0]);
                rx[2][1] = -Math.sin(params[6+f1*9][0]);

                ry[1][1] = 1;
                ry[0][0] = Math.cos(params[7+f1*9][0]);
                ry[2][2] = Math.cos(params[7+f1*9][0]);
                ry[0][2] = -Math.sin(params[7+f1*9][0]);
                ry[2][0] = Math.sin(params[7+f1*9][0]);

                rz[2][2] = 1;
                rz[0][0] = Math.cos(params[8+f1*9][0]);
                rz[1][1] = Math.cos(params[8+f1*9][0]);
                rz[0][1] = Math.sin(params[8+f1*9][0]);
                rz[1][0] = -Math.sin(params[8+f1*9][0]);

                rmat = MatrixOperations.invertMatrix( MatrixOperations.multiplyMatrices(rz, MatrixOperations.multiplyMatrices(rx, ry, false, false), false, false) );
            }
            else
            if (f1 == i) {
                k1[0][0] = params[0+f1*9][0];
                k1[1][1] = params[1+f1*9][0];
                k1[2][2] = 1;
                k1[0][2] = params[2+f1*9][0];
                k1[1][2] = params[3+f1*9][0];

                k2[0][0] = params[0+f2*9][0];
                k2[1][1] = params[1+f2*9][0];
                k2[2][2] = 1;
                k2[0][2] = params[2+f2*9][0];
                k2[1][2] = params[3+f2*9][0];

                rx[0][0] = 1;
                rx[1][1] = Math.cos(params[6+f2*9][0]);
                rx[2][2] = Math.cos(params[6+f2*9][0]);
                rx[1][2] = Math.sin(params[6+f2*9][0]);
                rx[2][1] = -Math.sin(params[6+f2*9][0]);

                ry[1][1] = 1;
                ry[0][0] = Math.cos(params[7+f2*9][0]);
                ry[2][2] = Math.cos(params[7+f2*9][0]);
                ry[0][2] = -Math.sin(params[7+f2*9][0]);
                ry[2][0] = Math.sin(params[7+f2*9][0]);

                rz[2][2] = 1;
                rz[0][0] = Math.cos(params[8+f2*9][0]);
                rz[1][1] = Math.cos(params[8+f2*9][0]);
                rz[0][1] = Math.sin(params[8+f2*9][0]);
                rz[1][0] = -Math.sin(params[8+f2*9][0]);

                rmat = MatrixOperations.multiplyMatrices(rz, MatrixOperations.multiplyMatrices(rx, ry, false, false), false, false);
            }
            else
            if (f1 != i && f2 != i)
            {
                k1[0][0] = params[0+f1*9][0];
                k1[1][1] = params[1+f1*9][0];
                k1[2][2] = 1;
                k1[0][2] = params[2+f1*9][0];
                k1[1][2] = params[3+f1*9][0];

                k2[0][0] = params[0+f2*9][0];
                k2[1][1] = params[1+f2*9][0];
                k2[2][2] = 1;
                k2[0][2] = params[2+f2*9][0];
                k2[1][2] = params[3+f2*9][0];

                rx[0][0] = 1;
                rx[1][1] = Math.cos(params[6+f1*9][0]);
                rx[2][2] = Math.cos(params[6+f1*9][0]);
                rx[1][2] = Math.sin(params[6+f1*9][0]);
                rx[2][1] = -Math.sin(params[6+f1*9][0]);

                ry[1][1] = 1;
                ry[0][0] = Math.cos(params[7+f1*9][0]);
                ry[2][2] = Math.cos(params[7+f1*9][0]);
                ry[0][2] = -Math.sin(params[7+f1*9][0]);
                ry[2][0] = Math.sin(params[7+f1*9][0]);

                rz[2][2] = 1;
                rz[0][0] = Math.cos(params[8+f1*9][0]);
                rz[1][1] = Math.cos(params[8+f1*9][0]);
                rz[0][1] = Math.sin(params[8+f1*9][0]);
                rz[1][0] = -Math.sin(params[8+f1*9][0]);

                // Inverted before rx, ry and rz are reused for f2.
                double[][] tempmat = MatrixOperations.invertMatrix( MatrixOperations.multiplyMatrices(rz, MatrixOperations.multiplyMatrices(rx, ry, false, false), false, false) );

                rx[0][0] = 1;
                rx[1][1] = Math.cos(params[6+f2*9][0]);
                rx[2][2] = Math.cos(params[6+f2*9][0]);
                rx[1][2] = Math.sin(params[6+f2*9][0]);
                rx[2][1] = -Math.sin(params[6+f2*9][0]);

                ry[1][1] = 1;
                ry[0][0] = Math.cos(params[7+f2*9][0]);
                ry[2][2] = Math.cos(params[7+f2*9][0]);
                ry[0][2] = -Math.sin(params[7+f2*9][0]);
                ry[2][0] = Math.sin(params[7+f2*9][0]);

                rz[2][2] = 1;
                rz[0][0] = Math.cos(params[8+f2*9][0]);
                rz[1][1] = Math.cos(params[8+f2*9][0]);
                rz[0][1] = Math.sin(params[8+f2*9][0]);
                rz[1][0] = -Math.sin(params[8+f2*9][0]);

                rmat = MatrixOperations.multiplyMatrices(tempmat, MatrixOperations.multiplyMatrices(rz, MatrixOperations.multiplyMatrices(rx, ry, false, false), false, false), false, false);
            }

            // h21 = K1 * R * K2^-1, the homography between the two views.
            SimpleMatrix sh2 = (SimpleMatrix)new SimpleMatrix(k2).invert();
            double[][] ik21 = MatrixOperations.simpleMatrixToArray(sh2);
            double[][] h21 = MatrixOperations.multiplyMatrices(k1, MatrixOperations.multiplyMatrices(rmat, ik21, false, false), false, false);
            // Cleared so each pair gets its rotation only from its own branch.
            rmat = null; // done

            for (int k = 0; k < x_v1v2[pn].length; k++) {

                // undistort the point with the camera of the first pair entry
                double dx2 = x_v1v2[pn][k][0] - params[2+f2*9][0];
                double dy2 = x_v1v2[pn][k][1] - params[3+f2*9][0];
                double r2 = Math.sqrt(dx2*dx2 + dy2*dy2) / p2s[pn];
                double k_rad2 = bk2c + params[4+f2*9][0]*r2*r2 + params[5+f2*9][0]*r2*r2*r2*r2;
                irpvcurr[0] = k_rad2*dx2 + params[2+f2*9][0];
                irpvcurr[1] = k_rad2*dy2 + params[3+f2*9][0];

                // Radial factor of the observation in the other camera, normalized by p1s.
                double dx1 = y_v1v2[pn][k][0] - params[2+f1*9][0];
                double dy1 = y_v1v2[pn][k][1] - params[3+f1*9][0];
                double r1 = Math.sqrt(dx1*dx1 + dy1*dy1) / p1s[pn];
                double k_rad1 = bk1c + params[4+f1*9][0]*r1*r1 + params[5+f1*9][0]*r1*r1*r1*r1;

                // map into the other view and distort there
                HomographyUtil.applyHomographyPoint(h21, irpvcurr, pn21);
                // Re-distorts the mapped point so the residual is measured in observed pixels.
                double px = (pn21[0] - params[2+f1*9][0]) / k_rad1 + params[2+f1*9][0];
                double py = (pn21[1] - params[3+f1*9][0]) / k_rad1 + params[3+f1*9][0];

                double dx = y_v1v2[pn][k][0] - px;
                double dy = y_v1v2[pn][k][1] - py;
                // Summed over all pairs and points, with no per-pair averaging.
                cost = cost + dx*dx + dy*dy;
            }
        }

        // The factor 0.5 makes the gradient of the cost equal J^T r for the residual vector r, the
        // usual least-squares form. With no points the cost is 0.
        return 0.5*cost;
    }

    /**
     * Called after doInBackground returns. It releases the pair data so it can be reclaimed.
     */
    @Override
    public void done() {
        edgePairs = null;
    }

    /**
     * Runs on the worker thread, not the event dispatch thread, so the calibration must not touch
     * Swing components directly.
     */
    @Override
    protected Object doInBackground() {
        return calibrate();
    }
}
