/*
 * Runs the normalized homography estimation of HomographyUtil.estimateHomography on a Swing
 * background thread. The constructor stores both point sets, and doInBackground calls
 * computeHomography off the event thread. The matrix, or null, comes back through
 * SwingWorker.get(). computeHomography polls isCancelled() between stages and once per point pair,
 * returning null once cancellation is seen. done() runs after the background work ends and then
 * drops both point arrays.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.ejml.data.FMatrixRMaj;
import org.ejml.data.SingularMatrixException;
import org.ejml.dense.row.factory.LinearSolverFactory_FDRM;
import org.ejml.interfaces.linsol.LinearSolverDense;
import org.ejml.simple.SimpleMatrix;

public class HomographyWorker extends SwingWorker {

    /**
     * Input point sets read only by computeHomography; both are cleared in done(), so they are
     * valid only until the background run ends.
     */
    private double[][] srcPoints;
    private double[][] dstPoints;

    /**
     * Arrays are stored by reference, so changes the caller makes to them during the run are seen
     * by the computation; row i of srcPoints pairs with row i of dstPoints.
     */
    public HomographyWorker(double[][] srcPoints, double[][] dstPoints) {
        this.srcPoints = srcPoints;
        this.dstPoints = dstPoints;
    }

    /**
     * Returns null on cancellation, on a singular T_dst, on a failed null-vector extraction or on
     * a failed least-squares decomposition; otherwise it returns H mapping source points to
     * destination points.
     */
    protected double[][] computeHomography() {
        // Cancellation is polled at each stage boundary so that a cancel() stops the work before
        // the next allocation or solve.
        if (this.isCancelled()) { return null; }
        double[] src_centroid = DistortionUtils.computeCentroid(this.srcPoints);
        double meanDistance = DistanceUtils.meanDistanceTo(this.srcPoints, src_centroid);
        // scale is sqrt(2) divided by the mean distance, so a mean distance of 2 gives a scale of
        // about 0.707; the same locals are reused for the destination set below.
        double scale = Math.sqrt(2) / meanDistance;
        double[][] normTransform = new double[3][3];
        normTransform[0][0] = scale;
        normTransform[1][1] = scale;
        normTransform[2][2] = 1.0;
        normTransform[0][2] = -scale * src_centroid[0];
        normTransform[1][2] = -scale * src_centroid[1];
        SimpleMatrix normTransformMatrix = new SimpleMatrix(normTransform);
        if (this.isCancelled()) { return null; }
        double[][] srcPoints_homogeneous = new double[this.srcPoints.length][3];
        for (int v = 0; v < this.srcPoints.length; v++) {
            srcPoints_homogeneous[v][0] = this.srcPoints[v][0];
            srcPoints_homogeneous[v][1] = this.srcPoints[v][1];
            srcPoints_homogeneous[v][2] = 1.0;
        }
        double[][] srcNormalized =
                MatrixOperations.transformPoints(
                        normTransform, srcPoints_homogeneous);
        srcPoints_homogeneous = null;

        double[][] dstNormalized;
        double[][] dstPoints_homogeneous;
        double[] dst_centroid = DistortionUtils.computeCentroid(this.dstPoints);
        meanDistance = DistanceUtils.meanDistanceTo(this.dstPoints, dst_centroid);
        scale = Math.sqrt(2) / meanDistance;
        if (this.isCancelled()) { return null; }
        // A fresh array leaves normTransformMatrix, built from the source transform, untouched;
        // normTransform now holds T_dst and normalizes the destination points below.
        normTransform = new double[3][3];
        normTransform[0][0] = scale;
        normTransform[1][1] = scale;
        normTransform[2][2] = 1.0;
        normTransform[0][2] = -scale * dst_centroid[0];
        normTransform[1][2] = -scale * dst_centroid[1];
        SimpleMatrix dstNormTransformMatrix = new SimpleMatrix(normTransform);
        SimpleMatrix normTransform_inverseMatrix;
        // The inverse of T_dst is needed to leave normalized space at the end; if EJML reports the
        // matrix singular, the run returns null.
        try {
            normTransform_inverseMatrix = dstNormTransformMatrix.invert();
        } catch (SingularMatrixException e) {
            return null;
        }
        dstNormTransformMatrix = null;
        if (this.isCancelled()) { return null; }
        dstPoints_homogeneous = new double[this.dstPoints.length][3];
        for (int v = 0; v < this.dstPoints.length; v++) {
            dstPoints_homogeneous[v][0] = this.dstPoints[v][0];
            dstPoints_homogeneous[v][1] = this.dstPoints[v][1];
            dstPoints_homogeneous[v][2] = 1.0;
        }
        dstNormalized =
                MatrixOperations.transformPoints(
                        normTransform, dstPoints_homogeneous);
        normTransform = null;
        dstPoints_homogeneous = null;
        double[][] homographyMatrixNormalized = null;
        double[][] matA = null;
        // fewer than 40 point pairs: null vector of the 9-unknown system,
        // otherwise least squares on 8 unknowns with h22 fixed to 1
        if ((2 * srcNormalized.length) < 80) {
            if (this.isCancelled()) { return null; }
            matA = new double[2 * srcNormalized.length][9];
            for (int i = 0; i < srcNormalized.length; i++) {
                // Checked once per pair, so filling A for a large input can be cancelled partway
                // through.
                if (this.isCancelled()) { return null; }
                double src_x = srcNormalized[i][0];
                double src_y = srcNormalized[i][1];
                double dst_x = dstNormalized[i][0];
                double dst_y = dstNormalized[i][1];
                // coordinate mapping
                matA[2 * i][0] = src_x;
                matA[2 * i][1] = src_y;
                matA[2 * i][2] = 1.0;
                matA[2 * i][3] = 0.0;
                matA[2 * i][4] = 0.0;
                matA[2 * i][5] = 0.0;
                matA[2 * i][6] = -src_x * dst_x;
                matA[2 * i][7] = -src_y * dst_x;
                matA[2 * i][8] = -dst_x;

                matA[2 * i + 1][0] = 0.0;
                matA[2 * i + 1][1] = 0.0;
                matA[2 * i + 1][2] = 0.0;
                matA[2 * i + 1][3] = src_x;
                matA[2 * i + 1][4] = src_y;
                matA[2 * i + 1][5] = 1.0;
                matA[2 * i + 1][6] = -src_x * dst_y;
                matA[2 * i + 1][7] = -src_y * dst_y;
                matA[2 * i + 1][8] = -dst_y;
            }
            homographyMatrixNormalized = MatrixOperations.nullVectorAs3x3(matA);
            if (homographyMatrixNormalized == null) { return null; }
        } else {
            if (this.isCancelled()) { return null; }
            // Single-precision EJML path: entries are cast to float, and vecB holds x' and y' as
            // the right-hand side because h22 is fixed.
            float[][] matA_EJML = new float[2 * srcNormalized.length][8];
            float[][] vecB = new float[2 * srcNormalized.length][1];
            for (int i = 0; i < srcNormalized.length; i++) {
                if (this.isCancelled()) { return null; }
                float src_x = (float) srcNormalized[i][0];
                float src_y = (float) srcNormalized[i][1];
                float dst_x = (float) dstNormalized[i][0];
                float dst_y = (float) dstNormalized[i][1];
                // coordinate mapping
                matA_EJML[2 * i][0] = src_x;
                matA_EJML[2 * i][1] = src_y;
                matA_EJML[2 * i][2] = 1.0f;
                matA_EJML[2 * i][3] = 0.0f;
                matA_EJML[2 * i][4] = 0.0f;
                matA_EJML[2 * i][5] = 0.0f;
                matA_EJML[2 * i][6] = -src_x * dst_x;
                matA_EJML[2 * i][7] = -src_y * dst_x;

                matA_EJML[2 * i + 1][0] = 0.0f;
                matA_EJML[2 * i + 1][1] = 0.0f;
                matA_EJML[2 * i + 1][2] = 0.0f;
                matA_EJML[2 * i + 1][3] = src_x;
                matA_EJML[2 * i + 1][4] = src_y;
                matA_EJML[2 * i + 1][5] = 1.0f;
                matA_EJML[2 * i + 1][6] = -src_x * dst_y;
                matA_EJML[2 * i + 1][7] = -src_y * dst_y;

                vecB[2 * i][0] = dst_x;
                vecB[2 * i + 1][0] = dst_y;
            }
            FMatrixRMaj mat_a = new FMatrixRMaj(matA_EJML);
            FMatrixRMaj mat_b = new FMatrixRMaj(vecB);
            FMatrixRMaj result = new FMatrixRMaj(new float[8][1]);//8 rows, 1 column
            LinearSolverDense<FMatrixRMaj> solverX =
                    LinearSolverFactory_FDRM.general(
                            2 * srcNormalized.length, 8);
            // setA returns false when decomposing the 2n×8 matrix fails, and that makes the run
            // return null.
            if (!solverX.setA(mat_a)) {
                return null;
            }
            solverX.solve(mat_b, result);
            mat_a = null;
            mat_b = null;
            // The solved 8-vector fills H_norm row by row, with float values widened to double and
            // h22 set to 1.
            homographyMatrixNormalized = new double[3][3];
            homographyMatrixNormalized[0][0] = result.get(0, 0);
            homographyMatrixNormalized[0][1] = result.get(1, 0);
            homographyMatrixNormalized[0][2] = result.get(2, 0);
            homographyMatrixNormalized[1][0] = result.get(3, 0);
            homographyMatrixNormalized[1][1] = result.get(4, 0);
            homographyMatrixNormalized[1][2] = result.get(5, 0);
            homographyMatrixNormalized[2][0] = result.get(6, 0);
            homographyMatrixNormalized[2][1] = result.get(7, 0);
            homographyMatrixNormalized[2][2] = 1.0;
        }
        //denormalize
        if (this.isCancelled()) { return null; }
        SimpleMatrix homographyMatrix = new SimpleMatrix(homographyMatrixNormalized);
        homographyMatrixNormalized = null;
        //homography = T_dst^-1 * H_norm * T_src
        homographyMatrix = normTransform_inverseMatrix.mult(homographyMatrix);
        // Right-most factor first: T_src normalizes, H_norm maps, and the T_dst^-1 product already
        // taken restores destination coordinates.
        SimpleMatrix homography = homographyMatrix.mult(normTransformMatrix);
        homographyMatrix = null;
        normTransformMatrix = null;
        normTransform_inverseMatrix = null;
        if (this.isCancelled()) { return null; }
        double[][] homographyMatrixArray =
                MatrixOperations.simpleMatrixToArray(homography);
        homography = null;
        return homographyMatrixArray;
    }

    @Override
    public void done() {
        // done() runs only after doInBackground has finished or been cancelled, so get() does not
        // block here. Its value is discarded and every failure is ignored, so callers must call
        // get() themselves to read the matrix or see an exception.
        try {
            this.get();
        } catch (InterruptedException ignore) {
        } catch (CancellationException ignore) {
        } catch (ExecutionException ignore) {
        }
        // After this the worker keeps only its result; the inputs are no longer reachable from it.
        this.srcPoints = null;
        this.dstPoints = null;
    }

    @Override
    protected Object doInBackground() {
        // This return value becomes the result of get(); null means cancellation or a failed
        // inversion or solve.
        return this.computeHomography();
    }
}
