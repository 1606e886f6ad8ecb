/*
 * Fits a planar homography combined with one radial distortion coefficient that maps source image
 * points onto target image points, and runs the fit on a Swing background thread. doInBackground
 * hands control to estimateWarp. estimateWarp rescales both point sets and seeds the homography
 * from points pre-distorted with a small coefficient. It then refines eight homography entries and
 * the coefficient with a dogleg trust-region loop driven by computeCost and computeRmsError, and
 * undoes the scaling at the end. The point arrays are shared state that done clears, so the fit
 * must finish before done runs.
 */
package unnamed;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

public class WarpFitTask extends SwingWorker {
    /**
     * Source points as rows of {x, y}, in source image pixels. They are paired by row index with
     * targetPoints, and every loop in estimateWarp reads targetPoints[b] for each source index b.
     */
    private double[][] sourcePoints;
    private double[][] targetPoints;
    /**
     * Source image size. estimateWarp uses it for the source distortion center and for the radius
     * that scales r.
     */
    private int width;
    private int height;
    /**
     * Target image size, used the same way for the target center and radius.
     */
    private int targetWidth;
    private int targetHeight;

    /**
     * Creates a new {@code WarpFitTask} instance.
     *
     * @param src     set of input points
     * @param dst     set of output points
     * @param width   width of image
     * @param height  height of image
     * @param twidth  output width
     * @param theight output height
     */
    public WarpFitTask(double[][] src, double[][] dst, int width, int height,
                       int twidth, int theight) {
        // The arrays are stored without copying, so the caller must not change them while the
        // worker runs.
        this.sourcePoints = src;
        this.targetPoints = dst;
        this.width = width;
        this.height = height;
        this.targetWidth = twidth;
        this.targetHeight = theight;
    }

    /**
     * Fits a homography combined with a single-coefficient radial distortion
     * between the source and the target points with a dogleg trust-region iteration.
     *
     * @return fitted model, or {@code null} if the fit failed or was cancelled, with the following structure:
     *         double[0][0-9] => source image: {cx, cy, 1 - k, 0, k, 0, 0, 0, 0, radius}
     *         double[1][0-9] => target image: {cx, cy, 1 - k, 0, k, 0, 0, 0, 0, radius}
     *         double[2][0]   => quality of the fit, the lower the better (-1 if there are too few points)
     */
    protected double[][] estimateWarp() {
        // Ten or fewer point pairs give only a default result: identity distortion for both images
        // and a quality of -1. No fit is attempted.
        if (this.sourcePoints.length <= 10) {
            double[][] defaultParams = new double[3][];
            defaultParams[0] = LensDistortion.IDENTITY_PARAMS;
            defaultParams[1] = LensDistortion.IDENTITY_PARAMS;
            defaultParams[2] = new double[1];
            defaultParams[2][0] = -1.0;
            return defaultParams;
        }

        //h00..h21 of the homography followed by the distortion coefficient
        int numberOfParameters = 9;
        // The 9x1 parameter column. Rows 0..7 hold h00,h01,h02,h10,h11,h12,h20,h21 and row 8 holds
        // the distortion coefficient k. h22 is kept outside the vector and stays fixed during the
        // iteration.
        double[][] factor = new double[numberOfParameters][1];
        //linear scaling
        double alpha = 1.0;

        //normalize source points
        double[] sourceCenter = DistanceUtils.imageCenter(this.width, this.height);
        // Scaling so that the mean distance of the source points to the image center becomes
        // alpha. For example, a mean distance of 200 px gives endFactor 0.005, so that distance
        // maps to 1.
        double endFactor = alpha / DistanceUtils.meanDistanceTo(this.sourcePoints, sourceCenter);
        //new transformation
        double[][] factor2 = new double[3][3];
        // The matrix is a pure scale with no translation. Centers and radii are therefore scaled
        // by the same endFactor instead of being shifted to the origin.
        factor2[0][0] = endFactor;
        factor2[1][1] = endFactor;
        factor2[2][2] = 1.0;
        factor2[0][2] = 0.0;
        factor2[1][2] = 0.0;
        SimpleMatrix centerOfDistortion = new SimpleMatrix(factor2);
        //apply transformation
        double[][] psArr = new double[this.sourcePoints.length][3];
        // The points are lifted to homogeneous coordinates with w = 1 so the 3x3 scaling can be
        // applied to them.
        for (int b = 0; b < this.sourcePoints.length; b++) {
            psArr[b][0] = this.sourcePoints[b][0];
            psArr[b][1] = this.sourcePoints[b][1];
            psArr[b][2] = 1.0;
        }
        double[][] pSourceHomogeneous = MatrixOperations.transformPoints(factor2, psArr);

        //initial image center in source image coordinates
        double centerX = endFactor * sourceCenter[0];
        double centerY = endFactor * sourceCenter[1];
        //calculates the maximum half-diagonal circle
        double maxCircle = endFactor * DistanceUtils.halfDiagonal(this.width, this.height);

        //normalize target points
        double[] targetCenter = DistanceUtils.imageCenter(this.targetWidth, this.targetHeight);
        double endFactor2 = alpha / DistanceUtils.meanDistanceTo(this.targetPoints, targetCenter);
        //new transformation
        double[][] factor3 = new double[3][3];
        factor3[0][0] = endFactor2;
        factor3[1][1] = endFactor2;
        factor3[2][2] = 1.0;
        factor3[0][2] = 0.0;
        factor3[1][2] = 0.0;

        SimpleMatrix targetCenterOfDistortion = new SimpleMatrix(factor3);
        SimpleMatrix simpleMatrixCenterOfDistortionInverse;
        try {
            //invert to revert the transformation on the old points
            simpleMatrixCenterOfDistortionInverse = targetCenterOfDistortion.invert();
        } catch (SingularMatrixException ex) {
            return null;
        }

        //apply transformation
        psArr = new double[this.targetPoints.length][3];
        // The target points get the same homogeneous lifting and their own scale. The loop runs
        // over targetPoints.length, but later loops read pe by source index.
        for (int b = 0; b < this.targetPoints.length; b++) {
            psArr[b][0] = this.targetPoints[b][0];
            psArr[b][1] = this.targetPoints[b][1];
            psArr[b][2] = 1.0;
        }
        double[][] pe = MatrixOperations.transformPoints(factor3, psArr);

        //initial image center in target image coordinates
        double centerX2 = endFactor2 * targetCenter[0];
        double centerY2 = endFactor2 * targetCenter[1];
        //calculates the maximum half-diagonal circle
        double maxCircle2 = endFactor2 * DistanceUtils.halfDiagonal(this.targetWidth, this.targetHeight);

        //should be a number below 1
        double deltaK = 0.0001;
        // Seeds k with a small nonzero value. This keeps its relative derivative step from
        // starting at zero and makes the initial homography include a slight distortion.
        factor[8][0] = deltaK;

        double[][] psXTemp = new double[pSourceHomogeneous.length][2];
        double[][] peXTemp = new double[pe.length][2];

        double ak = 1.0 - factor[8][0];
        //initialize new points
        for (int b = 0; b < pSourceHomogeneous.length; b++) {
            // Each point is moved radially by fr = (1 - k) + k r². For example, with k = 0.0001: r
            // = 0 gives fr = 0.9999, r = 0.5 gives 0.999925, and r = 1 (on the radius) gives
            // exactly 1.
            double deltax = pSourceHomogeneous[b][0] - centerX;
            double deltay = pSourceHomogeneous[b][1] - centerY;
            double r = Math.sqrt(deltax * deltax + deltay * deltay) / maxCircle;
            double fr = ak + factor[8][0] * r * r;
            psXTemp[b][0] = fr * deltax + centerX;
            psXTemp[b][1] = fr * deltay + centerY;

            // The target points are distorted with the same k, each around its own center and
            // radius.
            double deltaX2 = pe[b][0] - centerX2;
            double deltaY2 = pe[b][1] - centerY2;
            double r2 = Math.sqrt(deltaX2 * deltaX2 + deltaY2 * deltaY2) / maxCircle2;
            double fr2 = ak + factor[8][0] * r2 * r2;
            peXTemp[b][0] = fr2 * deltaX2 + centerX2;
            peXTemp[b][1] = fr2 * deltaY2 + centerY2;
        }

        // The starting homography comes from these pre-distorted pairs. If HomographyUtil returns
        // null, the whole fit returns null.
        double[][] hMatrix = HomographyUtil.estimateHomography(psXTemp, peXTemp);

        if (hMatrix == null) {
            return null;
        }
        factor[0][0] = hMatrix[0][0];
        factor[1][0] = hMatrix[0][1];
        factor[2][0] = hMatrix[0][2];
        factor[3][0] = hMatrix[1][0];
        factor[4][0] = hMatrix[1][1];
        factor[5][0] = hMatrix[1][2];
        factor[6][0] = hMatrix[2][0];
        factor[7][0] = hMatrix[2][1];
        // h22 is taken from the initial estimate and used as a fixed constant in every model
        // evaluation below.
        double h22 = hMatrix[2][2];

        //original computed error
        double rmsOError = computeRmsError(
                pSourceHomogeneous,
                pe,
                factor, centerX, centerY,
                centerX2, centerY2, h22, maxCircle, maxCircle2);

        //relative step of the numerical derivatives
        double epsilon = 1.0e-5;
        //trust region radius
        double lambda = 0.001;

        //computed error
        double rmsCError = rmsOError;

        //main loop
        int maxIterations = 10000;
        // Cancellation is checked between the costly phases. A cancelled worker returns null, and
        // no partial parameters are returned.
        if (isCancelled()) {
            return null;
        }

        for (int i = 0; i < maxIterations; i++) {
            if (isCancelled()) {
                return null;
            }

            // Keeps the RMS of the last accepted parameters. It is compared with the new RMS after
            // an accepted step to decide whether to stop.
            rmsOError = rmsCError;
            //compute error
            double[][] e = new double[pSourceHomogeneous.length * 2][1];
            double akError = 1.0 - factor[8][0];
            for (int b = 0; b < pSourceHomogeneous.length; b++) {
                double deltax = pSourceHomogeneous[b][0] - centerX;
                double deltay = pSourceHomogeneous[b][1] - centerY;
                double r = Math.sqrt(deltax * deltax + deltay * deltay) / maxCircle;
                double fr = akError + factor[8][0] * r * r;
                // The model undistorts the source point, then applies the homography, dividing by
                // the projective term col2. It then divides the offset from the target center by
                // the target point's own fr2 before comparing with the observed target point.
                double xu = fr * deltax + centerX;
                double yu = fr * deltay + centerY;
                double deltaX2 = pe[b][0] - centerX2;
                double deltaY2 = pe[b][1] - centerY2;
                double r2 = Math.sqrt(deltaX2 * deltaX2 + deltaY2 * deltaY2) / maxCircle2;
                double fr2 = akError + factor[8][0] * r2 * r2;
                double col2 = factor[6][0] * xu + factor[7][0] * yu + h22;
                double xp = ((factor[0][0] * xu + factor[1][0] * yu + factor[2][0]) / col2 - centerX2) / fr2 + centerX2;
                double yp = ((factor[3][0] * xu + factor[4][0] * yu + factor[5][0]) / col2 - centerY2) / fr2 + centerY2;
                e[b * 2][0] = pe[b][0] - xp;
                e[b * 2 + 1][0] = pe[b][1] - yp;
            }
            if (isCancelled()) {
                return null;
            }

            //jacobian calculation by central differences
            double[][] jacobian = new double[pSourceHomogeneous.length * 2][numberOfParameters];
            for (int p = 0; p < pSourceHomogeneous.length; p++) {
                double akJacobian = 1.0 - factor[8][0];
                double deltax = pSourceHomogeneous[p][0] - centerX;
                double deltay = pSourceHomogeneous[p][1] - centerY;
                double r = Math.sqrt(deltax * deltax + deltay * deltay) / maxCircle;
                double fr = akJacobian + factor[8][0] * r * r;
                double xu = fr * deltax + centerX;
                double yu = fr * deltay + centerY;
                double deltaX2 = pe[p][0] - centerX2;
                double deltaY2 = pe[p][1] - centerY2;
                double r2 = Math.sqrt(deltaX2 * deltaX2 + deltaY2 * deltaY2) / maxCircle2;
                double fr2 = akJacobian + factor[8][0] * r2 * r2;
                // The undistorted source point and the target factor fr2 are computed once per
                // pair. For the eight homography entries they do not depend on the perturbed
                // parameter, so only the projected coordinate is re-evaluated.
                double col2 = factor[6][0] * xu + factor[7][0] * yu + h22;

                //derivative with respect to h00
                double step = factor[0][0] * epsilon;
                double xp1 = (((factor[0][0] + step) * xu + factor[1][0] * yu + factor[2][0]) / col2 - centerX2) / fr2 + centerX2;
                double xp2 = (((factor[0][0] - step) * xu + factor[1][0] * yu + factor[2][0]) / col2 - centerX2) / fr2 + centerX2;
                jacobian[p * 2][0] = (xp1 - xp2) / (2.0 * step);

                //derivative with respect to h01
                step = factor[1][0] * epsilon;
                xp1 = ((factor[0][0] * xu + (factor[1][0] + step) * yu + factor[2][0]) / col2 - centerX2) / fr2 + centerX2;
                xp2 = ((factor[0][0] * xu + (factor[1][0] - step) * yu + factor[2][0]) / col2 - centerX2) / fr2 + centerX2;
                jacobian[p * 2][1] = (xp1 - xp2) / (2.0 * step);

                //derivative with respect to h02
                step = factor[2][0] * epsilon;
                xp1 = ((factor[0][0] * xu + factor[1][0] * yu + (factor[2][0] + step)) / col2 - centerX2) / fr2 + centerX2;
                xp2 = ((factor[0][0] * xu + factor[1][0] * yu + (factor[2][0] - step)) / col2 - centerX2) / fr2 + centerX2;
                jacobian[p * 2][2] = (xp1 - xp2) / (2.0 * step);

                //derivative with respect to h10
                step = factor[3][0] * epsilon;
                double yp1 = (((factor[3][0] + step) * xu + factor[4][0] * yu + factor[5][0]) / col2 - centerY2) / fr2 + centerY2;
                double yp2 = (((factor[3][0] - step) * xu + factor[4][0] * yu + factor[5][0]) / col2 - centerY2) / fr2 + centerY2;
                jacobian[p * 2 + 1][3] = (yp1 - yp2) / (2.0 * step);

                //derivative with respect to h11
                step = factor[4][0] * epsilon;
                yp1 = ((factor[3][0] * xu + (factor[4][0] + step) * yu + factor[5][0]) / col2 - centerY2) / fr2 + centerY2;
                yp2 = ((factor[3][0] * xu + (factor[4][0] - step) * yu + factor[5][0]) / col2 - centerY2) / fr2 + centerY2;
                jacobian[p * 2 + 1][4] = (yp1 - yp2) / (2.0 * step);

                //derivative with respect to h12
                step = factor[5][0] * epsilon;
                yp1 = ((factor[3][0] * xu + factor[4][0] * yu + (factor[5][0] + step)) / col2 - centerY2) / fr2 + centerY2;
                yp2 = ((factor[3][0] * xu + factor[4][0] * yu + (factor[5][0] - step)) / col2 - centerY2) / fr2 + centerY2;
                jacobian[p * 2 + 1][5] = (yp1 - yp2) / (2.0 * step);

                //derivative with respect to h20
                step = factor[6][0] * epsilon;
                // h20 and h21 enter only through the denominator col2, so they change both the x
                // and the y projection. That is why both rows are filled for them.
                double colp1 = (factor[6][0] + step) * xu + factor[7][0] * yu + h22;
                xp1 = ((factor[0][0] * xu + factor[1][0] * yu + factor[2][0]) / colp1 - centerX2) / fr2 + centerX2;
                yp1 = ((factor[3][0] * xu + factor[4][0] * yu + factor[5][0]) / colp1 - centerY2) / fr2 + centerY2;
                double colp2 = (factor[6][0] - step) * xu + factor[7][0] * yu + h22;
                xp2 = ((factor[0][0] * xu + factor[1][0] * yu + factor[2][0]) / colp2 - centerX2) / fr2 + centerX2;
                yp2 = ((factor[3][0] * xu + factor[4][0] * yu + factor[5][0]) / colp2 - centerY2) / fr2 + centerY2;
                jacobian[p * 2][6] = (xp1 - xp2) / (2.0 * step);
                jacobian[p * 2 + 1][6] = (yp1 - yp2) / (2.0 * step);

                //derivative with respect to h21
                step = factor[7][0] * epsilon;
                colp1 = factor[6][0] * xu + (factor[7][0] + step) * yu + h22;
                xp1 = ((factor[0][0] * xu + factor[1][0] * yu + factor[2][0]) / colp1 - centerX2) / fr2 + centerX2;
                yp1 = ((factor[3][0] * xu + factor[4][0] * yu + factor[5][0]) / colp1 - centerY2) / fr2 + centerY2;
                colp2 = factor[6][0] * xu + (factor[7][0] - step) * yu + h22;
                xp2 = ((factor[0][0] * xu + factor[1][0] * yu + factor[2][0]) / colp2 - centerX2) / fr2 + centerX2;
                yp2 = ((factor[3][0] * xu + factor[4][0] * yu + factor[5][0]) / colp2 - centerY2) / fr2 + centerY2;
                jacobian[p * 2][7] = (xp1 - xp2) / (2.0 * step);
                jacobian[p * 2 + 1][7] = (yp1 - yp2) / (2.0 * step);

                //derivative with respect to the distortion coefficient
                step = factor[8][0] * epsilon;
                // If k is exactly zero, a relative step would be zero. An absolute step of epsilon
                // / alpha is used in that case.
                if (step == 0.0) {
                    step = epsilon / alpha;
                }
                // Changing k alters both the source undistortion (through fr and hence xu, yu,
                // col2) and the target factor fr2. The whole chain is therefore re-evaluated on
                // each side of the step.
                double akPlus = 1.0 - (factor[8][0] + step);
                double frPlus = akPlus + (factor[8][0] + step) * r * r;
                double xuPlus = frPlus * deltax + centerX;
                double yuPlus = frPlus * deltay + centerY;
                double fr2Plus = akPlus + (factor[8][0] + step) * r2 * r2;
                colp1 = factor[6][0] * xuPlus + factor[7][0] * yuPlus + h22;
                xp1 = ((factor[0][0] * xuPlus + factor[1][0] * yuPlus + factor[2][0]) / colp1 - centerX2) / fr2Plus + centerX2;
                yp1 = ((factor[3][0] * xuPlus + factor[4][0] * yuPlus + factor[5][0]) / colp1 - centerY2) / fr2Plus + centerY2;
                double akMinus = 1.0 - (factor[8][0] - step);
                double frMinus = akMinus + (factor[8][0] - step) * r * r;
                double xuMinus = frMinus * deltax + centerX;
                double yuMinus = frMinus * deltay + centerY;
                double fr2Minus = akMinus + (factor[8][0] - step) * r2 * r2;
                colp2 = factor[6][0] * xuMinus + factor[7][0] * yuMinus + h22;
                xp2 = ((factor[0][0] * xuMinus + factor[1][0] * yuMinus + factor[2][0]) / colp2 - centerX2) / fr2Minus + centerX2;
                yp2 = ((factor[3][0] * xuMinus + factor[4][0] * yuMinus + factor[5][0]) / colp2 - centerY2) / fr2Minus + centerY2;
                jacobian[p * 2][8] = (xp1 - xp2) / (2.0 * step);
                jacobian[p * 2 + 1][8] = (yp1 - yp2) / (2.0 * step);
            }
            if (isCancelled()) {
                return null;
            }

            //gradient
            double[][] propOfE = MatrixOperations.multiplyMatrices(
                    MatrixOperations.transpose(jacobian),
                    e,
                    false,
                    false);

            double[][] jj = MatrixOperations.transpose(propOfE);
            // d1 is gᵀg, with g = propOfE, computed as a 1x1 product.
            double[][] d1 = MatrixOperations.multiplyMatrices(jj, propOfE, false, false);

            //approximation of the Hessian
            double[][] matrixJ = MatrixOperations.multiplyMatrices(
                    jacobian,
                    null,
                    true,
                    false
            );

            // d2 is gᵀHg. The ratio d1 / d2 is the length along g that minimizes the quadratic
            // model.
            double[][] d2 = MatrixOperations.multiplyMatrices(
                    jj,
                    MatrixOperations.multiplyMatrices(matrixJ, propOfE, false, false),
                    false,
                    false);

            //steepest descent step
            double[][] ej = new double[factor.length][1];
            for (int b = 0; b < factor.length; b++) {
                // Steepest-descent (Cauchy) step: the gradient scaled by -d1/d2.
                ej[b][0] = -(d1[0][0] / d2[0][0]) * propOfE[b][0];
            }

            //Now find magnitude
            double magnitudeP = DistanceUtils.normOfFirstColumn(ej);

            boolean hasInverse = true;
            // A null result means the Hessian approximation could not be inverted. The step then
            // falls back to steepest descent alone.
            double[][] inverse = MatrixOperations.invertMatrix(matrixJ);
            if (inverse == null) {
                hasInverse = false;
            }
            double[][] ej2 = new double[factor.length][1];
            if (hasInverse) {
                //Gauss-Newton step
                double[][] gaussNewton = MatrixOperations.multiplyMatrices(
                        inverse,
                        propOfE,
                        false,
                        false);
                for (int b = 0; b < factor.length; b++) {
                    // The sign is flipped so the Gauss-Newton step uses the same sign convention
                    // as ej.
                    gaussNewton[b][0] = -gaussNewton[b][0];
                }
                if (isCancelled()) {
                    return null;
                }
                // If the steepest step already reaches the trust radius lambda, it is shortened to
                // exactly length lambda, and the Gauss-Newton step is not used.
                if (magnitudeP >= lambda) {
                    double element = lambda / magnitudeP;
                    for (int b = 0; b < factor.length; b++) {
                        ej2[b][0] = element * ej[b][0];
                    }
                } else {
                    double[][] eDiff = new double[factor.length][1];
                    for (int b = 0; b < factor.length; b++) {
                        eDiff[b][0] = gaussNewton[b][0] - ej[b][0];
                    }
                    //dogleg parameter
                    double element = (lambda - magnitudeP) / DistanceUtils.normOfFirstColumn(eDiff) + 1.0;
                    // The cap at 2 stops the step at the full Gauss-Newton step. For example,
                    // |eDiff| = 0.0003 in the case above gives element = 3, which is capped to 2.
                    if (element > 2.0) {
                        element = 2.0;
                    }
                    for (int b = 0; b < factor.length; b++) {
                        ej2[b][0] = ej[b][0] + (element - 1.0) * eDiff[b][0];
                    }
                }
            } else {
                if (isCancelled()) {
                    return null;
                }

                //only the steepest descent step is available
                if (magnitudeP >= lambda) {
                    double element = lambda / magnitudeP;
                    for (int b = 0; b < factor.length; b++) {
                        ej2[b][0] = element * ej[b][0];
                    }
                } else {
                    // Without an inverse and inside the radius, the full steepest step is taken
                    // unchanged.
                    double element = 1.0;
                    for (int b = 0; b < factor.length; b++) {
                        ej2[b][0] = element * ej[b][0];
                    }
                }
            }

            //now estimate the improvement trend
            double[][] auxiliar = MatrixOperations.transpose(ej2);
            double[][] aux = MatrixOperations.multiplyMatrices(
                    auxiliar,
                    propOfE,
                    false,
                    false);
            double[][] aux2 = MatrixOperations.multiplyMatrices(
                    auxiliar,
                    MatrixOperations.multiplyMatrices(
                            matrixJ,
                            ej2,
                            false,
                            false),
                    false,
                    false);

            //should be scalar
            double improvementTrend = -aux[0][0] - 0.5 * aux2[0][0];

            //candidate parameters
            auxiliar = new double[factor.length][factor[0].length];
            for (int b = 0; b < ej2.length; b++) {
                // The candidate is the current parameters minus the chosen step. It is evaluated
                // before it is accepted.
                auxiliar[b][0] = factor[b][0] - ej2[b][0];
            }

            if (isCancelled()) {
                return null;
            }
            // error2 is the half sum of squares at the current parameters. error1 is the same cost
            // at the candidate.
            double error2 = computeCost(
                    pSourceHomogeneous,
                    pe,
                    factor, centerX, centerY,
                    centerX2, centerY2, h22, maxCircle, maxCircle2);
            double error1 = computeCost(
                    pSourceHomogeneous,
                    pe,
                    auxiliar, centerX, centerY,
                    centerX2, centerY2, h22, maxCircle, maxCircle2);
            // The gain ratio compares the actual reduction in cost with the reduction the model
            // predicted.
            double qDelta = (error2 - error1) / improvementTrend;

            // A ratio above 0.25 accepts the candidate. Above 0.75 the trust radius is also
            // doubled. Otherwise the candidate is discarded and the radius is halved.
            if (qDelta > 0.25) {
                rmsCError = computeRmsError(
                        pSourceHomogeneous,
                        pe,
                        auxiliar, centerX, centerY,
                        centerX2, centerY2, h22, maxCircle, maxCircle2);
                //decides to increase the trust region
                if (qDelta > 0.75) {
                    lambda *= 2.0;
                }
                factor = auxiliar;
                //decides to finish the iteration
                if (Math.abs((rmsCError - rmsOError) / rmsCError) < 1.0e-7) {
                    break;
                }
            } else {
                lambda /= 2.0;
                // Starting from 0.001 with no growth, 23 halvings leave about 1.19e-10 and the
                // 24th gives about 5.96e-11. So 24 rejections in a row end the loop.
                if (lambda < 1.0e-10) {
                    break;
                }
            }

        } //for i

        //revert the normalization of the homography
        double[][] matrix6 = new double[3][3];
        matrix6[0][0] = factor[0][0];
        matrix6[0][1] = factor[1][0];
        matrix6[0][2] = factor[2][0];
        matrix6[1][0] = factor[3][0];
        matrix6[1][1] = factor[4][0];
        matrix6[1][2] = factor[5][0];
        matrix6[2][0] = factor[6][0];
        matrix6[2][1] = factor[7][0];
        matrix6[2][2] = h22;

        // H_pixels = T2⁻¹ · H · T1. The fitted homography then takes source pixels to target
        // pixels directly.
        SimpleMatrix hh7 = (simpleMatrixCenterOfDistortionInverse.mult(
                new SimpleMatrix(matrix6))).mult(
                centerOfDistortion);

        double[][] hh = MatrixOperations.simpleMatrixToArray(hh7);
        double[][] ps = new double[factor.length][1];
        ps[0][0] = hh[0][0];
        ps[1][0] = hh[0][1];
        ps[2][0] = hh[0][2];
        ps[3][0] = hh[1][0];
        ps[4][0] = hh[1][1];
        ps[5][0] = hh[1][2];
        ps[6][0] = hh[2][0];
        ps[7][0] = hh[2][1];
        // The pixel-space h22 replaces the normalized one as the fixed denominator constant when
        // the final error is measured.
        double hh22 = hh[2][2];
        //undo the normalization
        double sCX = centerX / endFactor;
        double sCY = centerY / endFactor;
        double tCX = centerX2 / endFactor2;
        double tCY = centerY2 / endFactor2;
        double sEX = maxCircle / endFactor;
        double tEX = maxCircle2 / endFactor2;
        ps[8][0] = factor[8][0];

        //find new error with reported points
        double finalError = computeRmsError(
                this.sourcePoints,
                this.targetPoints,
                ps, sCX, sCY,
                tCX, tCY, hh22, sEX, tEX);
        // Slots 3 and 5..8 of each parameter row stay zero, matching the layout documented above.
        double[][] output = new double[3][];
        output[0] = new double[10];
        output[1] = new double[10];
        output[2] = new double[1];
        output[2][0] = finalError;
        output[0][0] = sCX; //center.x
        output[0][1] = sCY; //center.y
        output[0][2] = 1.0 - ps[8][0]; //1 - k
        output[0][4] = ps[8][0]; //k
        output[0][9] = sEX; //maxCircle
        output[1][0] = tCX;
        output[1][1] = tCY;
        output[1][2] = 1.0 - ps[8][0]; //1 - k
        output[1][4] = ps[8][0]; //k
        output[1][9] = tEX; //maxCircle
        return output;
    }

    /**
     * Returns sqrt(Σ(dx² + dy²) / n) over the n pairs, using the same model as the iteration. The
     * h11 argument holds the fixed lower-right homography entry. pe must have at least ps.length
     * rows.
     */
    private static double computeRmsError(double[][] ps, double[][] pe, double[][] paramsK, double centerX, double centerY, double centerX2, double centerY2, double h11, double maxCircle, double maxCircle2) {
        //computed error
        double rmsError = 0.0;
        double ak = 1.0 - paramsK[8][0];

        for (int j = 0; j < ps.length; j++) {
            double deltax = ps[j][0] - centerX;
            double deltay = ps[j][1] - centerY;
            double r = Math.sqrt(deltax * deltax + deltay * deltay) / maxCircle;
            double fr = ak + paramsK[8][0] * r * r;
            double xu = fr * deltax + centerX;
            double yu = fr * deltay + centerY;

            double deltaX2 = pe[j][0] - centerX2;
            double deltaY2 = pe[j][1] - centerY2;
            double r2 = Math.sqrt(deltaX2 * deltaX2 + deltaY2 * deltaY2) / maxCircle2;
            double fr2 = ak + paramsK[8][0] * r2 * r2;
            // col2 is the projective denominator. The model has no guard here, so a point where it
            // reaches zero produces a non-finite error.
            double col2 = paramsK[6][0] * xu + paramsK[7][0] * yu + h11;
            double xp = ((paramsK[0][0] * xu + paramsK[1][0] * yu + paramsK[2][0]) / col2 - centerX2) / fr2 + centerX2;
            double yp = ((paramsK[3][0] * xu + paramsK[4][0] * yu + paramsK[5][0]) / col2 - centerY2) / fr2 + centerY2;

            double tempX = pe[j][0] - xp;
            double tempY = pe[j][1] - yp;
            rmsError += tempX * tempX + tempY * tempY;
        } //for j

        // The sum is divided by the number of pairs, not by the number of coordinates.
        return Math.sqrt(rmsError / ps.length);
    }

    /**
     * Returns half the sum of squared residuals, the quantity whose change the gain ratio
     * measures. It relates to the RMS as cost = ½·n·rms², so 20 pairs at an RMS of 0.1 give a sum
     * of 0.2 and a cost of 0.1.
     */
    private static double computeCost(double[][] ps, double[][] pe, double[][] aux, double centerX, double centerY, double centerX2, double centerY2, double h11, double maxCircle, double maxCircle2) {
        double ak = 1.0 - aux[8][0];
        //computed error
        double sum = 0.0;

        for (int j = 0; j < ps.length; j++) {
            double deltax = ps[j][0] - centerX;
            double deltay = ps[j][1] - centerY;
            double r = Math.sqrt(deltax * deltax + deltay * deltay) / maxCircle;
            double fr = ak + aux[8][0] * r * r;
            double xu = fr * deltax + centerX;
            double yu = fr * deltay + centerY;

            double deltaX2 = pe[j][0] - centerX2;
            double deltaY2 = pe[j][1] - centerY2;
            double r2 = Math.sqrt(deltaX2 * deltaX2 + deltaY2 * deltaY2) / maxCircle2;
            double fr2 = ak + aux[8][0] * r2 * r2;
            double col2 = aux[6][0] * xu + aux[7][0] * yu + h11;
            double xp = ((aux[0][0] * xu + aux[1][0] * yu + aux[2][0]) / col2 - centerX2) / fr2 + centerX2;
            double yp = ((aux[3][0] * xu + aux[4][0] * yu + aux[5][0]) / col2 - centerY2) / fr2 + centerY2;

            double tempX = pe[j][0] - xp;
            double tempY = pe[j][1] - yp;
            sum = sum + tempX * tempX + tempY * tempY;
        } //for j

        // The factor ½ matches the ½ in the quadratic model's predicted improvement, so the gain
        // ratio compares like with like.
        return 0.5 * sum;
    }

    @Override
    public void done() {
        // The point arrays are released once the worker finishes. estimateWarp dereferences them,
        // so it cannot run again on this instance afterwards.
        this.sourcePoints = null;
        this.targetPoints = null;
    }

    @Override
    protected Object doInBackground() {
        // The fitted parameter arrays, or null, become the SwingWorker result that get() returns.
        return estimateWarp();
    }
}
