/*
 * Fits a radial-plus-projective point mapping between matched source and target points on a
 * SwingWorker background thread. doInBackground calls fitModel, which scales both point sets by
 * the inverse of their mean distance to a centre and seeds the projective part from HomographyUtil
 * on radially pre-corrected points. It then refines ten parameters with a dogleg trust-region loop
 * that builds central-difference Jacobians. residualError (RMS) and halfSquaredError apply the
 * same forward model: a radial factor on the squared and fourth-power normalized radius, then a
 * 3x3 projective division. After the loop, the projective part is composed back into pixel
 * coordinates and the radial terms, centre, radius and RMS error fill the result array.
 * isCancelled is polled between stages so a cancel ends the fit with null, and done drops the
 * point arrays.
 */
package unnamed;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/*
 * Class to do the intensive work of the fitting in a separate thread
 * so that the user interface can cancel it while it runs.
 */
public class DistortionFitWorker extends SwingWorker {

    /**
     * Paired by index: row k of srcPoints matches row k of dstPoints, and each row is read only at
     * [0] (x) and [1] (y). fitModel indexes the target lists with the source index, so the target
     * list needs at least as many rows as the source list.
     */
    private double[][] srcPoints, dstPoints;
    /**
     * The source pair is passed both to DistanceUtils.imageCenter and to
     * DistanceUtils.halfDiagonal, which supplies the radius that normalizes distances in the
     * radial factor. The target pair goes only to imageCenter.
     */
    private int srcCenterX, srcCenterY, dstCenterX, dstCenterY;

    /**
     * Constructor.
     * @param srcPoints the source points
     * @param dstPoints the corresponding target points
     * @param srcHorizCenter horizontal value used to locate the source center and radius
     * @param srcVertCenter vertical value used to locate the source center and radius
     * @param dstHorizCenter horizontal value used to locate the target center
     * @param dstVertCenter vertical value used to locate the target center
     */
    public DistortionFitWorker(double[][] srcPoints, double[][] dstPoints,
                 int srcHorizCenter, int srcVertCenter,
                 int dstHorizCenter, int dstVertCenter) {
        // The arrays are stored by reference, not copied, so the caller must not change them while
        // the worker runs. done() later clears these fields.
        this.srcPoints = srcPoints;
        this.dstPoints = dstPoints;
        this.srcCenterX = srcHorizCenter;
        this.srcCenterY = srcVertCenter;
        this.dstCenterX = dstHorizCenter;
        this.dstCenterY = dstVertCenter;
    }

    /**
     * Main calling process.
     * @return an array containing the distortion model, a second parameter row,
     *         and the root mean square error of the fit; null if the fit failed
     *         or was cancelled
     */
    protected double[][] fitModel() {

        // Do nothing if there are too few points to warrant it
        if (srcPoints.length <= 10) {
            // With ten or fewer pairs, the fit is skipped and identity parameters are returned.
            // The -1 in the error slot marks that no fit was made, since a real RMS error is never
            // negative. Eleven pairs already give 22 residual rows for the ten unknowns.
            double[][] shortResult = new double[3][];
            shortResult[0] = LensDistortion.IDENTITY_PARAMS;
            shortResult[1] = LensDistortion.IDENTITY_PARAMS;
            shortResult[2] = new double[] { -1 };
            return shortResult;
        }

        // Layout of model: rows 0-7 are the projective entries in row-major order without the
        // bottom-right one, and rows 8 and 9 are the coefficients on r^2 and r^4.
        int modelParamsCount = 10;
        // Receiver for the resulting parameters of the fit.
        double[][] model = new double[modelParamsCount][1];
        // Target mean distance after scaling. It also sets the fallback finite-difference step for
        // a radial coefficient that is exactly zero.
        double goalScale = 1.0;

        // Normalize the source points so that they have mean distance one from the center.
        double[] srcCenter = DistanceUtils.imageCenter(this.srcCenterX, this.srcCenterY);
        // Example: if the mean distance is 250, srcScale is 0.004, and a point at (500, 400)
        // becomes (2, 1.6). The matrix has no translation, so the scaling is about the origin, and
        // the centre and radius must be scaled by the same factor (below).
        double srcScale = goalScale / DistanceUtils.meanDistanceTo(srcPoints, srcCenter);
        double[][] scalingArray = new double[3][3];
        scalingArray[0][0] = srcScale;
        scalingArray[1][1] = srcScale;
        scalingArray[2][2] = 1;
        scalingArray[0][2] = 0.0;
        scalingArray[1][2] = 0.0;
        SimpleMatrix srcScalingMatrix = new SimpleMatrix(scalingArray);
        double[][] srcHomogPointsList = new double[srcPoints.length][3];
        for (int k = 0; k < srcPoints.length; k++) {
            srcHomogPointsList[k][0] = srcPoints[k][0];
            srcHomogPointsList[k][1] = srcPoints[k][1];
            srcHomogPointsList[k][2] = 1.0;
        }
        double[][] normalizedSrcs = MatrixOperations.transformPoints(scalingArray, srcHomogPointsList);
        double[][] homogSrcInput = null;
        double[][] rawSrcValues0 = null;
        // Scaling the centre and the radius together with the points leaves every ratio
        // distance/radius unchanged. This is why the radial coefficients found here remain valid
        // in pixel units.
        double srcCenterX = srcScale * srcCenter[0];
        double srcCenterY = srcScale * srcCenter[1];
        double srcRadius = srcScale * DistanceUtils.halfDiagonal(this.srcCenterX, this.srcCenterY);

        // Normalize the target points the same way.
        double[] dstCenter = DistanceUtils.imageCenter(dstCenterX, dstCenterY);
        double dstScale = goalScale / DistanceUtils.meanDistanceTo(dstPoints, dstCenter);
        double[][] dstScaling = new double[3][3];
        dstScaling[0][0] = dstScale;
        dstScaling[1][1] = dstScale;
        dstScaling[2][2] = 1;
        dstScaling[0][2] = 0.0;
        dstScaling[1][2] = 0.0;
        SimpleMatrix dstScalingMatrix = new SimpleMatrix(dstScaling);
        SimpleMatrix dstUnscalingMatrix;
        try {
            // dstScaling is diag(s, s, 1), which is singular only when s is zero. The caught
            // exception turns that case into a null result.
            dstUnscalingMatrix = dstScalingMatrix.invert();
        } catch (SingularMatrixException badArray) {
            return null;
        }
        SimpleMatrix newWarp = null;
        double[][] dstHomogPointsList = new double[dstPoints.length][3];
        for (int k = 0; k < dstPoints.length; k++) {
            dstHomogPointsList[k][0] = dstPoints[k][0];
            dstHomogPointsList[k][1] = dstPoints[k][1];
            dstHomogPointsList[k][2] = 1.0;
        }
        double[][] dstRawTargetMatrix = MatrixOperations.transformPoints(dstScaling, dstHomogPointsList);
        double[][] originalSrcs0 = null;
        double[][] rawSrcPointsList1 = null;

        // Set up the first guess for the radial coefficients
        model[8][0] = 1e-4;
        model[9][0] = 1e-4;

        // Initial perspective guess: homography from the radially corrected sources to the targets
        double[][] sourceCorners = new double[normalizedSrcs.length][2];
        double[][] targetCorners = new double[dstRawTargetMatrix.length][2];
        // Linear part of the radial factor. With both coefficients at 1e-4 it is 0.9998, and the
        // factor (1 - k1 - k2) + k1 r^2 + k2 r^4 equals exactly 1 at r = 1. Example: at r = 0.5 it
        // is 0.9998 + 0.000025 + 0.00000625 = 0.99983125.
        double linearFactor = 1.0 - model[8][0] - model[9][0];
        for (int k = 0; k < normalizedSrcs.length; k++) {
            double shiftX = normalizedSrcs[k][0] - srcCenterX;
            double shiftY = normalizedSrcs[k][1] - srcCenterY;
            double distance = Math.sqrt(shiftX * shiftX + shiftY * shiftY) / srcRadius;
            double multiplier = linearFactor + model[8][0] * distance * distance +
                            model[9][0] * distance * distance * distance * distance;
            sourceCorners[k][0] = multiplier * shiftX + srcCenterX;
            sourceCorners[k][1] = multiplier * shiftY + srcCenterY;
            targetCorners[k][0] = dstRawTargetMatrix[k][0];
            targetCorners[k][1] = dstRawTargetMatrix[k][1];
        }
        // The seed homography maps the radially corrected normalized sources to the normalized
        // targets. A null from the estimator ends the fit with null.
        double[][] homography = HomographyUtil.estimateHomography(sourceCorners, targetCorners);
        double[][] homographySources = null;
        double[][] homographyTargets = null;
        if (null == homography) {
            return null;
        }
        model[0][0] = homography[0][0];
        model[1][0] = homography[0][1];
        model[2][0] = homography[0][2];
        model[3][0] = homography[1][0];
        model[4][0] = homography[1][1];
        model[5][0] = homography[1][2];
        model[6][0] = homography[2][0];
        model[7][0] = homography[2][1];
        // The bottom-right entry is taken from the seed and held fixed: it has no Jacobian column
        // and is never reassigned. This makes it the scale that fixes the projective matrix.
        double normalization1 = homography[2][2];
        double[][] srcHomogPoints = null;

        // Trust-region (dogleg) iteration on the normalized points
        double currentQuadError = residualError(normalizedSrcs, dstRawTargetMatrix,
                model, srcCenterX, srcCenterY, normalization1, srcRadius);
        // Relative step for the numerical derivatives
        double smidge = 1e-5;
        // Trust region radius
        double lambda = 1e-3;
        if (isCancelled()) return null;
        // At most 10000 iterations. The loop normally leaves earlier, through the convergence test
        // or when the trust region collapses.
        for (int k = 0; k < 10000; k++) {
            if (isCancelled()) return null;
            double oldQuadError = currentQuadError;

            // Residuals are interleaved: the x residual of point p is at row 2p and its y residual
            // at row 2p+1. Each is the target minus the projected corrected source.
            double[][] residualMatrix = new double[normalizedSrcs.length * 2][1];
            double linearPartQuad = 1.0 - model[8][0] - model[9][0];
            for (int p = 0; p < normalizedSrcs.length; p++) {
                double shiftPCX = normalizedSrcs[p][0] - srcCenterX;
                double shiftPCY = normalizedSrcs[p][1] - srcCenterY;
                double rad = Math.sqrt(shiftPCX * shiftPCX + shiftPCY * shiftPCY) / srcRadius;
                double scaleFactor = linearPartQuad + model[8][0] * rad * rad +
                                model[9][0] * rad * rad * rad * rad;
                double rawSrcX = scaleFactor * shiftPCX + srcCenterX;
                double rawSrcY = scaleFactor * shiftPCY + srcCenterY;
                double deno = model[6][0] * rawSrcX + model[7][0] * rawSrcY + normalization1;
                double newDstX = (model[0][0] * rawSrcX + model[1][0] * rawSrcY + model[2][0]) / deno;
                double newDstY = (model[3][0] * rawSrcX + model[4][0] * rawSrcY + model[5][0]) / deno;
                residualMatrix[p * 2][0] = dstRawTargetMatrix[p][0] - newDstX;
                residualMatrix[p * 2 + 1][0] = dstRawTargetMatrix[p][1] - newDstY;
            }

            if (isCancelled()) return null;
            // Jacobian by central differences
            double[][] jacobian = new double[normalizedSrcs.length * 2][modelParamsCount];
            for (int j = 0; j < normalizedSrcs.length; j++) {
                double linearFactorJ = 1.0 - model[8][0] - model[9][0];
                double shiftX = normalizedSrcs[j][0] - srcCenterX;
                double shiftY = normalizedSrcs[j][1] - srcCenterY;
                double rad = Math.sqrt(shiftX * shiftX + shiftY * shiftY) / srcRadius;
                double twiceRadSquared = model[8][0] * rad * rad;
                double quarticFactor = model[9][0] * rad * rad * rad * rad;
                double standardFactor = linearFactorJ + twiceRadSquared + quarticFactor;
                double sourceAftCorrectionX = standardFactor * shiftX + srcCenterX;
                double sourceAftCorrectionY = standardFactor * shiftY + srcCenterY;
                // Perturbing entries 0 to 5 leaves the denominator unchanged, so this one value
                // serves all six differences.
                double denominatorX = model[6][0] * sourceAftCorrectionX + model[7][0] * sourceAftCorrectionY + normalization1;

                // Central difference (f(p+d) - f(p-d)) / 2d with d proportional to the parameter.
                // Because the projection is linear in entry 0, this yields the corrected x divided
                // by the denominator, up to rounding.
                double delta = model[0][0] * smidge;
                double targetX = ((model[0][0] + delta) * sourceAftCorrectionX + model[1][0] * sourceAftCorrectionY + model[2][0]) / denominatorX;
                double unperturbedTargetX = ((model[0][0] - delta) * sourceAftCorrectionX + model[1][0] * sourceAftCorrectionY + model[2][0]) / denominatorX;
                jacobian[j * 2][0] = (targetX - unperturbedTargetX) / (2.0 * delta);

                delta = model[1][0] * smidge;
                targetX = (model[0][0] * sourceAftCorrectionX + (model[1][0] + delta) * sourceAftCorrectionY + model[2][0]) / denominatorX;
                unperturbedTargetX = (model[0][0] * sourceAftCorrectionX + (model[1][0] - delta) * sourceAftCorrectionY + model[2][0]) / denominatorX;
                jacobian[j * 2][1] = (targetX - unperturbedTargetX) / (2.0 * delta);

                delta = model[2][0] * smidge;
                targetX = (model[0][0] * sourceAftCorrectionX + model[1][0] * sourceAftCorrectionY + (model[2][0] + delta)) / denominatorX;
                unperturbedTargetX = (model[0][0] * sourceAftCorrectionX + model[1][0] * sourceAftCorrectionY + (model[2][0] - delta)) / denominatorX;
                jacobian[j * 2][2] = (targetX - unperturbedTargetX) / (2.0 * delta);

                // Entries 3 to 5 only affect the y projection, so only the odd row is filled.
                // Likewise, entries 0 to 2 filled only the even row; the other cells stay at
                // Java's default zero.
                delta = model[3][0] * smidge;
                double targetY = ((model[3][0] + delta) * sourceAftCorrectionX + model[4][0] * sourceAftCorrectionY + model[5][0]) / denominatorX;
                double unperturbedTargetY = ((model[3][0] - delta) * sourceAftCorrectionX + model[4][0] * sourceAftCorrectionY + model[5][0]) / denominatorX;
                jacobian[2 * j + 1][3] = (targetY - unperturbedTargetY) / (2.0 * delta);

                delta = model[4][0] * smidge;
                targetY = (model[3][0] * sourceAftCorrectionX + (model[4][0] + delta) * sourceAftCorrectionY + model[5][0]) / denominatorX;
                unperturbedTargetY = (model[3][0] * sourceAftCorrectionX + (model[4][0] - delta) * sourceAftCorrectionY + model[5][0]) / denominatorX;
                jacobian[2 * j + 1][4] = (targetY - unperturbedTargetY) / (2.0 * delta);

                delta = model[5][0] * smidge;
                targetY = (model[3][0] * sourceAftCorrectionX + model[4][0] * sourceAftCorrectionY + (model[5][0] + delta)) / denominatorX;
                unperturbedTargetY = (model[3][0] * sourceAftCorrectionX + model[4][0] * sourceAftCorrectionY + (model[5][0] - delta)) / denominatorX;
                jacobian[2 * j + 1][5] = (targetY - unperturbedTargetY) / (2.0 * delta);

                // Entries 6 and 7 sit in the denominator, so they change both projections and fill
                // both rows.
                delta = model[6][0] * smidge;
                double perturbedDenominator = (model[6][0] + delta) * sourceAftCorrectionX + model[7][0] * sourceAftCorrectionY + normalization1;
                targetX = (model[0][0] * sourceAftCorrectionX + model[1][0] * sourceAftCorrectionY + model[2][0]) / perturbedDenominator;
                targetY = (model[3][0] * sourceAftCorrectionX + model[4][0] * sourceAftCorrectionY + model[5][0]) / perturbedDenominator;
                perturbedDenominator = (model[6][0] - delta) * sourceAftCorrectionX + model[7][0] * sourceAftCorrectionY + normalization1;
                unperturbedTargetX = (model[0][0] * sourceAftCorrectionX + model[1][0] * sourceAftCorrectionY + model[2][0]) / perturbedDenominator;
                unperturbedTargetY = (model[3][0] * sourceAftCorrectionX + model[4][0] * sourceAftCorrectionY + model[5][0]) / perturbedDenominator;
                jacobian[2 * j][6] = (targetX - unperturbedTargetX) / (2.0 * delta);
                jacobian[2 * j + 1][6] = (targetY - unperturbedTargetY) / (2.0 * delta);

                delta = model[7][0] * smidge;
                perturbedDenominator = model[6][0] * sourceAftCorrectionX + (model[7][0] + delta) * sourceAftCorrectionY + normalization1;
                targetX = (model[0][0] * sourceAftCorrectionX + model[1][0] * sourceAftCorrectionY + model[2][0]) / perturbedDenominator;
                targetY = (model[3][0] * sourceAftCorrectionX + model[4][0] * sourceAftCorrectionY + model[5][0]) / perturbedDenominator;
                perturbedDenominator = model[6][0] * sourceAftCorrectionX + (model[7][0] - delta) * sourceAftCorrectionY + normalization1;
                unperturbedTargetX = (model[0][0] * sourceAftCorrectionX + model[1][0] * sourceAftCorrectionY + model[2][0]) / perturbedDenominator;
                unperturbedTargetY = (model[3][0] * sourceAftCorrectionX + model[4][0] * sourceAftCorrectionY + model[5][0]) / perturbedDenominator;
                jacobian[2 * j][7] = (targetX - unperturbedTargetX) / (2.0 * delta);
                jacobian[2 * j + 1][7] = (targetY - unperturbedTargetY) / (2.0 * delta);

                // Perturbing k1 also changes the linear part 1 - k1 - k2, so the factor stays
                // pinned at 1 for r = 1. A point exactly on the radius therefore has zero
                // derivative here. A zero coefficient falls back to a step of 1e-5.
                delta = model[8][0] * smidge;
                if (delta == 0.0) { delta = smidge / goalScale; }
                standardFactor = 1.0 - (model[8][0] + delta) - model[9][0] +
                                (model[8][0] + delta) * rad * rad + quarticFactor;
                sourceAftCorrectionX = standardFactor * shiftX + srcCenterX;
                sourceAftCorrectionY = standardFactor * shiftY + srcCenterY;
                denominatorX = model[6][0] * sourceAftCorrectionX + model[7][0] * sourceAftCorrectionY + normalization1;
                targetX = (model[0][0] * sourceAftCorrectionX + model[1][0] * sourceAftCorrectionY + model[2][0]) / denominatorX;
                targetY = (model[3][0] * sourceAftCorrectionX + model[4][0] * sourceAftCorrectionY + model[5][0]) / denominatorX;
                standardFactor = 1.0 - (model[8][0] - delta) - model[9][0] +
                                (model[8][0] - delta) * rad * rad + quarticFactor;
                sourceAftCorrectionX = standardFactor * shiftX + srcCenterX;
                sourceAftCorrectionY = standardFactor * shiftY + srcCenterY;
                denominatorX = model[6][0] * sourceAftCorrectionX + model[7][0] * sourceAftCorrectionY + normalization1;
                unperturbedTargetX = (model[0][0] * sourceAftCorrectionX + model[1][0] * sourceAftCorrectionY + model[2][0]) / denominatorX;
                unperturbedTargetY = (model[3][0] * sourceAftCorrectionX + model[4][0] * sourceAftCorrectionY + model[5][0]) / denominatorX;
                jacobian[2 * j][8] = (targetX - unperturbedTargetX) / (2.0 * delta);
                jacobian[2 * j + 1][8] = (targetY - unperturbedTargetY) / (2.0 * delta);

                delta = model[9][0] * smidge;
                if (delta == 0.0) { delta = smidge / goalScale; }
                // k1's term is held at its current value while only k2 is perturbed, matching the
                // treatment of quarticFactor above.
                double quadraticTerm = model[8][0] * rad * rad;
                standardFactor = 1.0 - model[8][0] - (model[9][0] + delta) +
                                quadraticTerm + (model[9][0] + delta) * rad * rad * rad * rad;
                sourceAftCorrectionX = standardFactor * shiftX + srcCenterX;
                sourceAftCorrectionY = standardFactor * shiftY + srcCenterY;
                denominatorX = model[6][0] * sourceAftCorrectionX + model[7][0] * sourceAftCorrectionY + normalization1;
                targetX = (model[0][0] * sourceAftCorrectionX + model[1][0] * sourceAftCorrectionY + model[2][0]) / denominatorX;
                targetY = (model[3][0] * sourceAftCorrectionX + model[4][0] * sourceAftCorrectionY + model[5][0]) / denominatorX;
                standardFactor = 1.0 - model[8][0] - (model[9][0] - delta) +
                                quadraticTerm + (model[9][0] - delta) * rad * rad * rad * rad;
                sourceAftCorrectionX = standardFactor * shiftX + srcCenterX;
                sourceAftCorrectionY = standardFactor * shiftY + srcCenterY;
                denominatorX = model[6][0] * sourceAftCorrectionX + model[7][0] * sourceAftCorrectionY + normalization1;
                unperturbedTargetX = (model[0][0] * sourceAftCorrectionX + model[1][0] * sourceAftCorrectionY + model[2][0]) / denominatorX;
                unperturbedTargetY = (model[3][0] * sourceAftCorrectionX + model[4][0] * sourceAftCorrectionY + model[5][0]) / denominatorX;
                jacobian[2 * j][9] = (targetX - unperturbedTargetX) / (2.0 * delta);
                jacobian[2 * j + 1][9] = (targetY - unperturbedTargetY) / (2.0 * delta);
            }

            if (isCancelled()) return null;
            // Gradient of the half squared error
            double[][] gradientValue = MatrixOperations.multiplyMatrices(
                            MatrixOperations.transpose(jacobian),
                            residualMatrix,
                            false, false);
            double[][] strainMatrix = null;
            double[][] constraintNormalMatrix = MatrixOperations.transpose(gradientValue);
            // g^T g as a 1x1 matrix: the numerator of the Cauchy step length.
            double[][] constraintMatrix = MatrixOperations.multiplyMatrices(
                            constraintNormalMatrix,
                            gradientValue,
                            false, false);
            // Built from the Jacobian alone. It serves as the curvature of the quadratic model in
            // the Cauchy point, the Newton direction and the predicted decrease.
            double[][] hessianApproximation = MatrixOperations.multiplyMatrices(
                            jacobian,
                            null,
                            true, false);
            double[][] lindelofDerivative = null;
            double[][] parentDirection = null;
            // g^T H g as a 1x1 matrix: the curvature of the quadratic model along g.
            double[][] curvatureMatrix = MatrixOperations.multiplyMatrices(
                            constraintNormalMatrix,
                            MatrixOperations.multiplyMatrices(hessianApproximation,
                                            gradientValue, false, false),
                            false, false);
            double[][] curvatureCache = null;

            // Cauchy point along the gradient
            double[][] cauchyPoint = new double[model.length][1];
            for (int q = 0; q < model.length; q++) {
                // Minimizer of the quadratic model along g: -(g^T g / g^T H g) g. Because g
                // carries the opposite sign of the true gradient, subtracting this point from the
                // model moves downhill.
                cauchyPoint[q][0] = -(constraintMatrix[0][0] / curvatureMatrix[0][0]) *
                                gradientValue[q][0];
            }
            double[][] normalDirection = null;
            double[][] cauchyCache = null;
            double cauchyRadius = DistanceUtils.normOfFirstColumn(cauchyPoint);
            // Prepare the Newton direction
            boolean invertible = true;
            // invertMatrix signals failure with null. The code then uses only the Cauchy point for
            // the step.
            double[][] hessianInverse = MatrixOperations.invertMatrix(hessianApproximation);
            if (null == hessianInverse) {
                invertible = false;
            }
            double[][] deformationMatrix = new double[model.length][1];
            if (invertible) {
                double[][] newtonDirection = MatrixOperations.multiplyMatrices(
                                hessianInverse,
                                gradientValue,
                                false, false);
                double[][] newtonCopy = null;
                // Newton direction -H^{-1} g. Subtracting it from the model gives the Gauss-Newton
                // update.
                for (int q = 0; q < model.length; q++) { newtonDirection[q][0] = -newtonDirection[q][0]; }
                if (isCancelled()) return null;
                // Dogleg step within the trust region
                if (cauchyRadius >= lambda) {
                    double scaleFactor = lambda / cauchyRadius;
                    for (int q = 0; q < model.length; q++) { deformationMatrix[q][0] = scaleFactor * cauchyPoint[q][0]; }
                } else {
                    double[][] segmentFromCauchyToNewton = new double[model.length][1];
                    for (int q = 0; q < model.length; q++) {
                        segmentFromCauchyToNewton[q][0] = newtonDirection[q][0] - cauchyPoint[q][0];
                    }
                    // Example: lambda 1e-3, cauchyRadius 4e-4, segment length 2e-3 gives beta =
                    // 0.3 + 1 = 1.3, so the step is the Cauchy point plus 0.3 of the way to the
                    // Newton point.
                    double beta = (lambda - cauchyRadius) / DistanceUtils.normOfFirstColumn(segmentFromCauchyToNewton) + 1.0;
                    // The cap keeps the step from going past the Newton point: beta = 2 yields
                    // exactly the Newton direction.
                    if (beta > 2) { beta = 2; }
                    for (int q = 0; q < model.length; q++) {
                        deformationMatrix[q][0] = cauchyPoint[q][0] + (beta - 1) * segmentFromCauchyToNewton[q][0];
                    }
                    double[][] segmentCleared = null;
                }
                double[][] doglegSegment = null;
            } else {
                if (isCancelled()) return null;
                // Without an inverse, the step is the Cauchy point, shortened to lambda when it is
                // longer.
                if (cauchyRadius >= lambda) {
                    double scaleFactor = lambda / cauchyRadius;
                    for (int q = 0; q < model.length; q++) { deformationMatrix[q][0] = scaleFactor * cauchyPoint[q][0]; }
                } else {
                    double beta = 1.0;
                    for (int q = 0; q < model.length; q++) { deformationMatrix[q][0] = beta * cauchyPoint[q][0]; }
                }
            }
            double[][] newtonCleared = null;
            double[][] deformationTransposed = MatrixOperations.transpose(deformationMatrix);
            double[][] feasibleDHDVF = MatrixOperations.multiplyMatrices(
                            deformationTransposed,
                            gradientValue,
                            false, false);
            // Together with d^T g above, this gives the quadratic model's terms for the chosen
            // step d.
            double[][] feasibleDHDHVHF = MatrixOperations.multiplyMatrices(
                            deformationTransposed,
                            MatrixOperations.multiplyMatrices(hessianApproximation,
                                            deformationMatrix, false, false),
                            false, false);
            double[][] strainTrail = null;
            double[][] energyTrail = null;
            double[][] forceTrail = null;
            // Decrease predicted by the quadratic model
            double predictedDrop = -feasibleDHDVF[0][0] - 0.5 * feasibleDHDHVHF[0][0];
            double[][] tallyTrail = null;
            double[][] deformationEnergy = null;
            // The step is subtracted because of the sign of g (see the gradient comment).
            double[][] candidate = new double[model.length][model[0].length];
            for (int j = 0; j < deformationMatrix.length; j++) {
                candidate[j][0] = model[j][0] - deformationMatrix[j][0];
            }
            double[][] combinedForces = null;
            if (isCancelled()) return null;
            // Ratio of actual to predicted decrease
            double aggressiveness = (halfSquaredError(normalizedSrcs, dstRawTargetMatrix,
                            model, srcCenterX, srcCenterY, normalization1, srcRadius) -
                            halfSquaredError(normalizedSrcs, dstRawTargetMatrix, candidate, srcCenterX, srcCenterY,
                                            normalization1, srcRadius)) / predictedDrop;
            // Only steps that achieve more than a quarter of the predicted decrease are accepted.
            // Otherwise the model is kept and the trust region shrinks.
            if (aggressiveness > 0.25) {
                currentQuadError = residualError(normalizedSrcs, dstRawTargetMatrix,
                                candidate, srcCenterX, srcCenterY, normalization1, srcRadius);
                if (aggressiveness > 0.75) {// Enlarge the trust region
                    lambda *= 2.0;
                }
                model = candidate;
                double[][] tallies = null;
                // Stops when the RMS error changes by less than one part in 1e7. Example: old 0.01
                // and new 0.00999999 differ relatively by about 1e-6, so the iteration continues.
                if (Math.abs((currentQuadError - oldQuadError) / currentQuadError) < 1e-07) {
                    break;
                }
            } else {// Shrink the trust region
                double[][] tallies = null;
                // Starting from 1e-3, it takes 24 rejections in a row to fall below 1e-10, because
                // 2^24 is about 1.68e7.
                lambda /= 2.0;
                if (lambda < 1e-10) {
                    break;
                }
            }
        }

        double[][] finalResiduals = null;
        double[][] finalJacobian = null;
        // Compose the perspective adjustment with the scalings back to pixel coordinates
        double[][] largerImageToSmallerImage = new double[3][3];
        largerImageToSmallerImage[0][0] = model[0][0];
        largerImageToSmallerImage[0][1] = model[1][0];
        largerImageToSmallerImage[0][2] = model[2][0];
        largerImageToSmallerImage[1][0] = model[3][0];
        largerImageToSmallerImage[1][1] = model[4][0];
        largerImageToSmallerImage[1][2] = model[5][0];
        largerImageToSmallerImage[2][0] = model[6][0];
        largerImageToSmallerImage[2][1] = model[7][0];
        largerImageToSmallerImage[2][2] = normalization1;
        // Unscale-target times projective times scale-source maps pixel source points to pixel
        // target points. The radial correction can be applied in pixel units because it is
        // invariant under the shared scaling.
        SimpleMatrix aggregateMatrix1 = dstUnscalingMatrix.mult(new SimpleMatrix(largerImageToSmallerImage)).mult(srcScalingMatrix);
        SimpleMatrix perspectiveMatrix = null;
        SimpleMatrix smallerImageMatrix = null;
        double[][] aggregateArray = MatrixOperations.simpleMatrixToArray(aggregateMatrix1);
        // Transfer data to unnormalized form
        double[][] unscaledModel = new double[model.length][1];
        unscaledModel[0][0] = aggregateArray[0][0];
        unscaledModel[1][0] = aggregateArray[0][1];
        unscaledModel[2][0] = aggregateArray[0][2];
        unscaledModel[3][0] = aggregateArray[1][0];
        unscaledModel[4][0] = aggregateArray[1][1];
        unscaledModel[5][0] = aggregateArray[1][2];
        unscaledModel[6][0] = aggregateArray[2][0];
        unscaledModel[7][0] = aggregateArray[2][1];
        // The last row of the target unscaling and the last column of the source scaling are both
        // (0, 0, 1), so this entry equals normalization1.
        double dstInvScale = aggregateArray[2][2];
        // The centre and radius are divided by srcScale to return to pixel units. The radial
        // coefficients carry over unchanged, because distance/radius is the same in both units.
        double reelCenterX = srcCenterX / srcScale;
        double bobbinCif = srcCenterY / srcScale;
        double wagonWheelRadius = srcRadius / srcScale;
        unscaledModel[8][0] = model[8][0];
        unscaledModel[9][0] = model[9][0];
        double[][] aggregateMatrix2 = null;
        double[][] srcPointsList = null;
        double[][] dstPointsList = null;
        double[][] modelParameters = null;
        Object scalingHolder = null;
        Object unscalingHolder = null;
        Object perspectiveHolder = null;
        Object aggregateHolder = null;
        // RMS error in pixel coordinates
        double rmsd = residualError(srcPoints, dstPoints, unscaledModel,
                reelCenterX, bobbinCif, dstInvScale, wagonWheelRadius);
        // Assemble output array
        double[][] result = new double[3][];
        result[0] = new double[10];
        result[1] = new double[10];
        result[2] = new double[1];
        result[2][0] = rmsd;
        result[0][0] = reelCenterX;
        result[0][1] = bobbinCif;
        // The linear coefficient is chosen so the three radial coefficients sum to 1, keeping
        // points at the radius fixed.
        result[0][2] = 1.0 - unscaledModel[8][0] - unscaledModel[9][0];
        result[0][3] = 0.0;
        result[0][4] = unscaledModel[8][0];
        result[0][5] = 0.0;
        result[0][6] = unscaledModel[9][0];
        result[0][9] = wagonWheelRadius;
        double[][] resultCleared = null;
        return result;
    }

    /**
     * Root mean square distance between the modelled source points and the target points.
     * @param srcPts list of source points
     * @param dstPts list of corresponding target points
     * @param model model parameters
     * @param srcCenterX horizontal position of the distortion center
     * @param srcCenterY vertical position of the distortion center
     * @param dstInvScale last entry of the perspective matrix
     * @param maxRadius radius by which distances from the center are divided
     * @return the root mean square error
     */
    private static double residualError(double[][] srcPts, double[][] dstPts,
                    double[][] model, double srcCenterX, double srcCenterY,
                    double dstInvScale, double maxRadius) {
        // Applies the same forward model as the fitting loop. Example: two points with errors (3,
        // 4) and (0, 0) give sum 25, so the result is sqrt(25/2), about 3.54. fitModel only calls
        // this with more than ten points, so the count in the divisor is never zero there.
        double sum = 0.0;
        double premise = 1.0 - model[8][0] - model[9][0];
        for (int i = 0; i < srcPts.length; i++) {
            double dstRawDeltaX = srcPts[i][0] - srcCenterX;
            double dstRawDeltaY = srcPts[i][1] - srcCenterY;
            double eccentricity = Math.sqrt(dstRawDeltaX * dstRawDeltaX + dstRawDeltaY * dstRawDeltaY) / maxRadius;
            double distortionFactor = premise + model[8][0] * eccentricity * eccentricity +
                            model[9][0] * eccentricity * eccentricity * eccentricity * eccentricity;
            double correctedX = distortionFactor * dstRawDeltaX + srcCenterX;
            double correctedY = distortionFactor * dstRawDeltaY + srcCenterY;
            double ditherProjected = model[6][0] * correctedX + model[7][0] * correctedY + dstInvScale;
            double projectedX = (model[0][0] * correctedX + model[1][0] * correctedY + model[2][0]) / ditherProjected;
            double projectedY = (model[3][0] * correctedX + model[4][0] * correctedY + model[5][0]) / ditherProjected;
            double errorX = dstPts[i][0] - projectedX;
            double errorY = dstPts[i][1] - projectedY;
            sum += errorX * errorX + errorY * errorY;
        }
        return Math.sqrt(sum / srcPts.length);
    }

    /**
     * Half of the sum of squared distances between the modelled source points and the target points.
     */
    private static double halfSquaredError(double[][] srcPts, double[][] dstPts,
                    double[][] modelParams, double srcCenterX, double srcCenterY,
                    double dstInvScale, double maxRadius) {
        // Same forward model as residualError, but it returns half the plain sum, without dividing
        // by the count or taking a root. This is the quantity the quadratic model approximates.
        // For the two-point example above it returns 12.5.
        double premise = 1.0 - modelParams[8][0] - modelParams[9][0];
        double sum = 0.0;
        for (int i = 0; i < srcPts.length; i++) {
            double shiftX = srcPts[i][0] - srcCenterX;
            double shiftY = srcPts[i][1] - srcCenterY;
            double srcRadius = Math.sqrt(shiftX * shiftX + shiftY * shiftY) / maxRadius;
            double factor = premise + modelParams[8][0] * srcRadius * srcRadius +
                            modelParams[9][0] * srcRadius * srcRadius * srcRadius * srcRadius;
            double x = factor * shiftX + srcCenterX;
            double y = factor * shiftY + srcCenterY;
            double dstProjected = modelParams[6][0] * x + modelParams[7][0] * y + dstInvScale;
            double projectedX = (modelParams[0][0] * x + modelParams[1][0] * y + modelParams[2][0]) / dstProjected;
            double projectedY = (modelParams[3][0] * x + modelParams[4][0] * y + modelParams[5][0]) / dstProjected;
            double errorX = dstPts[i][0] - projectedX;
            double errorY = dstPts[i][1] - projectedY;
            sum = sum + errorX * errorX + errorY * errorY;
        }
        return 0.5 * sum;
    }

    /**
     * Release the point lists when the work is finished.
     */
    @Override
    public void done() {
        // SwingWorker runs done on the event dispatch thread once the work ends or is cancelled.
        // After this, the worker's point fields are null, so fitModel cannot be run again on this
        // instance.
        srcPoints = null;
        dstPoints = null;
    }

    /**
     * Runs the fit on the worker thread.
     * @return result
     */
    @Override
    protected Object doInBackground() {
        // The array, or null, reaches callers as an Object through SwingWorker.get(), since the
        // class extends the raw SwingWorker type.
        return fitModel();
    }

}
