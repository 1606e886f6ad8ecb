/*
 * Fits a 3×3 perspective transform to paired 2D points and applies such a transform to points.
 * estimateHomography builds a normalizing transform for each point set and maps both sets through
 * it. It then solves the DLT equations in normalized coordinates, using one of two methods chosen
 * by point count, and undoes both normalizations. It returns null when an inversion or solve
 * fails. The two apply methods take the resulting [row][column] matrix and map Cartesian points by
 * projective division; no state is kept between calls.
 */
package unnamed;

import org.ejml.data.FMatrixRMaj;
import org.ejml.data.SingularMatrixException;
import org.ejml.dense.row.factory.LinearSolverFactory_FDRM;
import org.ejml.interfaces.linsol.LinearSolverDense;
import org.ejml.simple.SimpleMatrix;

/**
 * HomographyUtil: estimation and application of a perspective transform
 * (normalized DLT), single threaded, using EJML.
 */
public class HomographyUtil {

    /**
     * @param srcPoints Points that are transformed to match dstPoints.
     * @param dstPoints Points the srcPoints are mapped to.
     * @return double[3][3] Homography matrix describing a perspective transform
     * which warps the srcPoints to dstPoints, or null if a solve fails.
     * Same computation as HomographyWorker.computeHomography().
     * <p>
     * Both point sets are normalized (centroid to the origin, mean distance sqrt(2)).
     * Below 40 point pairs the homography is taken from the null vector of the
     * 9-unknown DLT system, otherwise the 8-unknown system with h22 = 1 is solved
     * in least squares. The result is denormalized with T_dst^-1 * H_norm * T_src.
     */
    public static double[][] estimateHomography(double[][] srcPoints, double[][] dstPoints) {
        double[][] normTransform;
        SimpleMatrix normTransformMatrix;
        SimpleMatrix normTransformTMatrix;
        SimpleMatrix normTransformTInverseMatrix;
        double src_meanDistance, dst_meanDistance, src_scale, dst_scale;
        double[] src_centroid, dst_centroid;
        int src_v, dst_v;
        double[][] srcPoints_homogeneous;
        double[][] srcNormalized;
        double[][] dstNormalized;
        double[][] dstPoints_homogeneous;
        double[][] matA = null;
        double[][] homographyMatrixNormalized;

        // Source normalization: scale is sqrt(2) divided by the mean distance, so a mean distance
        // of 10 gives a scale of about 0.1414, and a centroid at (50, 20) gives a translation of
        // about (-7.07, -2.83). If the mean distance is 0, double division gives an infinite scale
        // instead of throwing.
        src_centroid =
                DistortionUtils.computeCentroid(srcPoints);
        src_meanDistance =
                DistanceUtils.meanDistanceTo(srcPoints, src_centroid);
        src_scale = Math.sqrt(2.0) / src_meanDistance;
        // Rows are [s 0 -s*cx], [0 s -s*cy], [0 0 1]: centering followed by a uniform scale, which
        // is invertible for any finite nonzero s.
        normTransform = new double[3][3];
        normTransform[0][0] = src_scale;
        normTransform[1][1] = src_scale;
        normTransform[2][2] = 1.0;
        normTransform[0][2] = -src_scale * src_centroid[0];
        normTransform[1][2] = -src_scale * src_centroid[1];
        // Kept as T_src for the final denormalization, where it is the right-most factor.
        normTransformMatrix = new SimpleMatrix(normTransform);

        // Each point is lifted to w = 1 so the 3×3 transform can act on it; only columns 0 and 1
        // of each input row are read.
        srcPoints_homogeneous = new double[srcPoints.length][3];
        for (src_v = 0; src_v < srcPoints.length; src_v++) {
            srcPoints_homogeneous[src_v][0] = srcPoints[src_v][0];
            srcPoints_homogeneous[src_v][1] = srcPoints[src_v][1];
            srcPoints_homogeneous[src_v][2] = 1.0;
        }

        srcNormalized =
                MatrixOperations.transformPoints(
                        normTransform, srcPoints_homogeneous);

        dst_centroid =
                DistortionUtils.computeCentroid(dstPoints);
        dst_meanDistance =
                DistanceUtils.meanDistanceTo(dstPoints, dst_centroid);
        dst_scale = Math.sqrt(2.0) / dst_meanDistance;
        // A new array is allocated instead of overwriting the old one, so srcNormalized and
        // normTransformMatrix, built from the source transform, stay as they were; from here
        // normTransform holds T_dst.
        normTransform = new double[3][3];
        normTransform[0][0] = dst_scale;
        normTransform[1][1] = dst_scale;
        normTransform[2][2] = 1.0;
        normTransform[0][2] = -dst_scale * dst_centroid[0];
        normTransform[1][2] = -dst_scale * dst_centroid[1];
        normTransformTMatrix = new SimpleMatrix(normTransform);
        // T_dst^-1 is needed to bring the solved matrix back to destination coordinates; a
        // SingularMatrixException from EJML makes the whole estimate return null.
        try {
            normTransformTInverseMatrix = normTransformTMatrix.invert();
        } catch (SingularMatrixException m) {
            return null;
        }
        normTransformTMatrix = null;

        dstPoints_homogeneous = new double[dstPoints.length][3];
        for (dst_v = 0; dst_v < dstPoints.length; dst_v++) {
            dstPoints_homogeneous[dst_v][0] = dstPoints[dst_v][0];
            dstPoints_homogeneous[dst_v][1] = dstPoints[dst_v][1];
            dstPoints_homogeneous[dst_v][2] = 1.0;
        }
        // normTransform is T_dst at this point, so the destination set is normalized with its own
        // centroid and scale.
        dstNormalized =
                MatrixOperations.transformPoints(normTransform, dstPoints_homogeneous);

        // Equivalent to fewer than 40 pairs. For example, 30 pairs give a 60×9 homogeneous system
        // solved for its null vector, while 50 pairs give a 100×8 system A·h = b solved in least
        // squares.
        if ((2 * srcNormalized.length) < 80) {
            matA = new double[2 * srcNormalized.length][9];
            // Pairs are matched by index, so dstPoints needs at least as many rows as srcPoints;
            // extra destination rows affect only its centroid and scale.
            for (int i = 0; i < srcNormalized.length; i++) {
                double src_x = srcNormalized[i][0];
                double src_y = srcNormalized[i][1];
                double dst_x = dstNormalized[i][0];
                double dst_y = dstNormalized[i][1];

                // rows [x y 1 0 0 0 -xx` -yx` -x`] and [0 0 0 x y 1 -xy` -yy` -y`]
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
            // The helper's 3×3 result serves as H_norm, and a null from it is passed on as the
            // method's null result.
            homographyMatrixNormalized = MatrixOperations.nullVectorAs3x3(matA);
            if (homographyMatrixNormalized == null) {
                return null;
            }
        } else {
            // Fixing h22 = 1 moves the last column to the right-hand side, leaving 8 unknowns.
            // Entries are cast to float because this path uses EJML's single-precision FDRM
            // solver, so its results carry float rounding.
            float[][] matA_EJML = new float[2 * srcNormalized.length][8];
            float[][] vecB = new float[2 * srcNormalized.length][1];
            for (int i = 0; i < srcNormalized.length; i++) {
                float src_x = (float) srcNormalized[i][0];
                float src_y = (float) srcNormalized[i][1];
                float dst_x = (float) dstNormalized[i][0];
                float dst_y = (float) dstNormalized[i][1];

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
                //[x y 1 0 0 0 -xx` -yx`] [x`]
                //[0 0 0 x y 1 -xy` -yy`] [y`]
                //with h22 fixed to 1
                vecB[2 * i][0] = dst_x;
                vecB[2 * i + 1][0] = dst_y;
            }
            FMatrixRMaj mat_a = new FMatrixRMaj(matA_EJML);
            FMatrixRMaj mat_b = new FMatrixRMaj(vecB);
            FMatrixRMaj result = new FMatrixRMaj(new float[8][1]);
            LinearSolverDense<FMatrixRMaj> solverX;
            // The solver is sized for the overdetermined 2n×8 system; setA returns false when
            // decomposing A fails, and that becomes a null result.
            solverX =
                    LinearSolverFactory_FDRM.general(
                            2 * srcNormalized.length, 8);
            if (!solverX.setA(mat_a)) {
                return null;
            }
            solverX.solve(mat_b, result);
            matA_EJML = null;
            vecB = null;
            mat_a = null;
            mat_b = null;
            solverX = null;
            // The 8 solved values are laid out row-wise: indices 0-2 fill row 0, 3-5 fill row 1
            // and 6-7 fill row 2, with h22 set back to the fixed 1.
            homographyMatrixNormalized = new double[3][3];
            homographyMatrixNormalized[0][0] = (double) result.get(0, 0);
            homographyMatrixNormalized[0][1] = (double) result.get(1, 0);
            homographyMatrixNormalized[0][2] = (double) result.get(2, 0);
            homographyMatrixNormalized[1][0] = (double) result.get(3, 0);
            homographyMatrixNormalized[1][1] = (double) result.get(4, 0);
            homographyMatrixNormalized[1][2] = (double) result.get(5, 0);
            homographyMatrixNormalized[2][0] = (double) result.get(6, 0);
            homographyMatrixNormalized[2][1] = (double) result.get(7, 0);
            homographyMatrixNormalized[2][2] = 1.0;
            result = null;
        }
        normTransform = null;
        srcPoints_homogeneous = null;
        srcNormalized = null;
        dstNormalized = null;
        dstPoints_homogeneous = null;

        SimpleMatrix homographyMatrix;
        homographyMatrix = new SimpleMatrix(homographyMatrixNormalized);
        homographyMatrixNormalized = null;
        // denormalize: T_dst^-1 * H_norm * T_src
        homographyMatrix = normTransformTInverseMatrix.mult(homographyMatrix).mult(normTransformMatrix);
        normTransformMatrix = null;
        normTransformTInverseMatrix = null;

        return MatrixOperations.simpleMatrixToArray(homographyMatrix);
    }

    /**
     * @param H   Homography
     * @param src finite coordinates in U,V, double[nsamples,2]
     * @param dst finite coordinates in U,V, double[nsamples,2], pre-instantiate to [][2]
     */
    public static void applyHomography(double[][] H, double[][] src, double[][] dst) {
        // Each point is lifted to (x, y, 1), multiplied by H and divided by the third component.
        // With H the identity, (3, 4) stays (3, 4); with H[2][2] changed to 2, it becomes (1.5,
        // 2). Where den is 0 the coordinates become infinite or NaN, since double division does
        // not throw. dst must already have src.length rows of at least length 2.
        for (int i = 0; i < src.length; i++) {
            double x = src[i][0];
            double y = src[i][1];
            double den = H[2][0] * x + H[2][1] * y + H[2][2];
            dst[i][0] = (H[0][0] * x + H[0][1] * y + H[0][2]) / den;
            dst[i][1] = (H[1][0] * x + H[1][1] * y + H[1][2]) / den;
        }
    }

    /**
     * Single-point form of applyHomography with the same math. src and dst may be the same array,
     * because x and y are read before either output is written.
     */
    public static void applyHomographyPoint(double[][] H, double[] src, double[] dst) {
        double x = src[0];
        double y = src[1];
        double den = H[2][0] * x + H[2][1] * y + H[2][2];
        dst[0] = (H[0][0] * x + H[0][1] * y + H[0][2]) / den;
        dst[1] = (H[1][0] * x + H[1][1] * y + H[1][2]) / den;
    }
}
