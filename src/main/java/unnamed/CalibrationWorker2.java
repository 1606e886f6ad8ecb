/*
 * Fits a camera model shared by several images to pairs of point lists using damped least squares,
 * and runs as a Swing background task. The constructor stores the point sets, the image size, the
 * starting intrinsics and angles, and an optional distortion vector. doInBackground calls
 * runCalibration, which scales all coordinates and then repeats three steps: build residuals and a
 * central-difference Jacobian, take a dogleg step inside a trust region, and accept or reject that
 * step by comparing computeCost before and after. computeRms supplies the logged error and the
 * convergence test, and both helpers use the same point model as the residual loop. done drops the
 * stored arrays once the work ends.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

/**
 * Used as a raw SwingWorker, so get() yields an Object: a double[] from runCalibration, or null
 * when the fit was cancelled.
 */
public class CalibrationWorker2 extends SwingWorker{

    /**
     * Source points per image: sourcePoints[j][i] holds x at index 0 and y at index 1. The number
     * of images sets how many angle triples are estimated.
     */
    private double[][][] sourcePoints;
    /**
     * Observed points, paired by index with sourcePoints: targetPoints[j][i] matches
     * sourcePoints[j][i], and each residual is this point minus the model's prediction.
     */
    private double[][][] targetPoints;
    /**
     * Image size in pixels, passed to DistanceUtils for the default distortion center, the default
     * reference distance and the center used to derive the scale factor.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Starting values in pixels and angles: indices 0 to 3 are fx, fy, cx and cy, and image j adds
     * three angles at 4+3j, 5+3j and 6+3j. For n images it must hold 4+3n values. The angles go
     * through Math.cos and Math.sin, so they are radians.
     */
    private double[] initialGuess;
    /**
     * Optional distortion vector: 0 and 1 are the distortion center, 2 is the constant term, 3 to
     * 8 are the six coefficients and 9 is the reference distance. A null value makes
     * runCalibration build defaults and store them in this field.
     */
    private double[] parameters;

    /**
     * Stores the array references without copying them, so the worker sees any change the caller
     * makes before or during the run.
     */
    public CalibrationWorker2 (double[][][] sourcePoints, double[][][] targetPoints, int imageWidth, int imageHeight, double[] initialGuess, double[] parameters) {
        this.sourcePoints = sourcePoints;
        this.targetPoints = targetPoints;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.initialGuess = initialGuess;
        this.parameters = parameters;
    }


    /**
     * Returns the fitted values in pixel units, or null if cancelled. A completed fit returns
     * 15+3n values: fx, fy, cx, cy, the distortion center, k1 to k6, three angles per image, then
     * the constant term, the reference distance and the RMS. Too few points returns 12+3n starting
     * values. A distortion center that leaves its box returns the single value 99999.0, so callers
     * must check the length.
     */
    protected double[] runCalibration () {

        // Progress messages go to ConsolePanel on every accepted or rejected step as well as here.
        ConsolePanel.writeLine("Multiple View Full Camera Calibration complex DDC: starting");
        // estimate fx, fy, cx, cy, the distortion center, six distortion coefficients
        // and three rotation angles per image (12 + 3*number of images parameters)
        int numberOfPoints = 0;
        // Total point count over all images. It sets the number of residual rows (two per point)
        // and the offsets used to place each image's rows.
        for (int i=0; i<sourcePoints.length; i++) numberOfPoints += sourcePoints[i].length;
        // Twelve shared values plus three angles per image. For example, 3 images give 12 + 9 = 21
        // Jacobian columns.
        int numberOfParameters = 12 + 3 * sourcePoints.length;
        // Defaults place the distortion center at the image center and the reference distance at
        // half the diagonal, as returned by DistanceUtils.
        if (parameters == null) {
            parameters = new double [10];
            double[] imageCenter = DistanceUtils.imageCenter(imageWidth, imageHeight);
            double halfDiagonal = DistanceUtils.halfDiagonal(imageWidth, imageHeight);
            parameters[0] = imageCenter[0];
            parameters[1] = imageCenter[1];
            // Small coefficients of alternating sign that sum to zero. Because they are non-zero,
            // the relative derivative step below scales with them instead of falling back to the
            // fixed step.
            parameters[3] = 0.00001;
            parameters[4] = -0.00001;
            parameters[5] = 0.00001;
            parameters[6] = -0.00001;
            parameters[7] = 0.00001;
            parameters[8] = -0.00001;
            // The constant term is chosen so the whole polynomial equals 1 at radius ratio 1. With
            // the defaults above it is about 1.0 because the six coefficients cancel.
            parameters[2] = 1.0 - parameters[3] - parameters[4] - parameters[5] - parameters[6] - parameters[7] - parameters[8];
            parameters[9] = halfDiagonal;
        }
        // When there are no more points than unknowns, the fit is skipped and the starting values
        // come back in pixels with all six coefficients zero. The array has 12+3n values, without
        // the three trailing entries of the full result. Example: 2 images of 9 points give 18
        // points against 12 + 6 = 18 unknowns, so this branch runs.
        if (numberOfPoints <= numberOfParameters) {
            double[] out = new double[numberOfParameters];
            out[0] = initialGuess[0];
            out[1] = initialGuess[1];
            out[2] = initialGuess[2];
            out[3] = initialGuess[3];
            // The distortion center is taken from parameters in pixels, whether supplied or
            // defaulted above.
            out[4] = parameters[0];
            out[5] = parameters[1];
            out[6] = 0.0;
            out[7] = 0.0;
            out[8] = 0.0;
            out[9] = 0.0;
            out[10] = 0.0;
            out[11] = 0.0;
            // Each image's three angles are copied unchanged from initialGuess, shifted from index
            // 4+3i to 12+3i.
            for (int i=0; i<sourcePoints.length; i++) {
                out[12+i*3] = initialGuess[4+i*3];
                out[13+i*3] = initialGuess[5+i*3];
                out[14+i*3] = initialGuess[6+i*3];
            }
            return out;
        }

// iterative minimization of the cost
// using a dogleg trust region method

        int i, j;

        // Working state as a column vector in scaled units: 0-3 are intrinsics, 4-5 the distortion
        // center, 6-11 the coefficients, and 12+3j to 14+3j the angles of image j.
        double[][] aState = new double[numberOfParameters][1];

// scale the problem
        double unit = 1.0;
        double[] center = DistanceUtils.imageCenter(imageWidth, imageHeight);
        // scaleFactor is unit divided by the value meanDistanceToNested gives for the source
        // points and the center. If that value is 500, scaleFactor is 0.002, and a 1000 px focal
        // length enters the state as 2.0.
        double scaleFactor = unit / DistanceUtils.meanDistanceToNested(sourcePoints, center);

        // diag(s, s, 1) with a zero translation column, so source coordinates are scaled about the
        // origin, not about the center.
        double[][] aScale = new double[3][3];
        aScale[0][0]=scaleFactor;
        aScale[1][1]=scaleFactor;
        aScale[2][2]=1.0;
        aScale[0][2]=0.0;
        aScale[1][2]=0.0;

// scale the source points
        double[][][] origin = new double[sourcePoints.length][][];
        double[][][] nicer = new double[sourcePoints.length][][];
        for (j=0; j<sourcePoints.length; j++) {
            // Homogeneous copy with third coordinate 1, the form passed to transformPoints.
            origin[j] = new double[sourcePoints[j].length][3];
            for (i=0; i<sourcePoints[j].length; i++) {
                origin[j][i][0] = sourcePoints[j][i][0];
                origin[j][i][1] = sourcePoints[j][i][1];
                origin[j][i][2] = 1.0;
            }
            // nicer holds the scaled source points that every later step uses; the pixel copies
            // are only read again for the final RMS.
            nicer[j] = MatrixOperations.transformPoints(aScale, origin[j]);
        }
        origin = null;

        // The same scaling is applied to the targets so both sides of each residual share one
        // unit.
        double[][] aBase = new double[3][3];
        aBase[0][0]=scaleFactor;
        aBase[1][1]=scaleFactor;
        aBase[2][2]=1.0;
        aBase[0][2]=0.0;
        aBase[1][2]=0.0;

// scale the target points
        double[][][] interesting0 = new double[targetPoints.length][][];
        double[][][] neat = new double[targetPoints.length][][];
        for (j=0; j<targetPoints.length; j++) {
            interesting0[j] = new double[targetPoints[j].length][3];
            // Pairs are indexed by the source count of image j, so each target list must hold at
            // least as many entries as the matching source list.
            for (i=0; i<sourcePoints[j].length; i++) {
                interesting0[j][i][0] = targetPoints[j][i][0];
                interesting0[j][i][1] = targetPoints[j][i][1];
                interesting0[j][i][2] = 1.0;
            }
            neat[j] = MatrixOperations.transformPoints(aBase, interesting0[j]);
        }
        interesting0 = null;

// initial rotation angles of each image
        for (j=0; j<nicer.length; j++) {
            // Angles start from initialGuess and are not scaled, since a rotation has no length
            // unit.
            aState[12+j*3][0]=initialGuess[4+j*3];
            aState[13+j*3][0]=initialGuess[5+j*3];
            aState[14+j*3][0]=initialGuess[6+j*3];
        }

// initial solution scale
        aState[0][0] = scaleFactor * initialGuess[0];
        aState[1][0] = scaleFactor * initialGuess[1];
        aState[2][0] = scaleFactor * initialGuess[2];
        aState[3][0] = scaleFactor * initialGuess[3];
        aState[4][0] = scaleFactor * parameters[0];
        aState[5][0] = scaleFactor * parameters[1];
        aState[6][0] = parameters[3];
        aState[7][0] = parameters[4];
        aState[8][0] = parameters[5];
        aState[9][0] = parameters[6];
        aState[10][0] = parameters[7];
        aState[11][0] = parameters[8];
        // Reference distance in scaled units. Every radius below is divided by it, so the
        // polynomial sees the same ratio as it would in pixels.
        double dTot = scaleFactor * parameters[9];

// limit the distortion center to +/- half the reference distance
        double minX = aState[4][0] - 0.5 * dTot;
        double maxX = aState[4][0] + 0.5 * dTot;
        double minY = aState[5][0] - 0.5 * dTot;
        double maxY = aState[5][0] + 0.5 * dTot;

// helper arrays
        double[] toSensor = new double[2];
        double[] result = new double[2];

// calculate the initial cost
        double cost = computeRms(nicer, neat, aState, dTot);
// relative step of the numerical derivatives
        double fit = 0.00001;
        // Initial trust-region radius in scaled state units. It is halved after a poor step and
        // doubled after a very good one.
        double trustRegion = 0.001;
        double costNew = cost;
        // Each long stage checks isCancelled, so a cancelled worker returns null within one point
        // of work.
        if (isCancelled()) return null;
        // Runs at most 10000 iterations. It exits earlier on a small relative RMS change, on a
        // collapsed trust region, or when the distortion center leaves its box.
        for (int iteration = 0; iteration < 10000; iteration++) {
            if (isCancelled()) return null;
            // cost keeps the previous accepted RMS. costNew changes only when a step is accepted,
            // so after a rejected step the two are equal.
            cost = costNew;
            int offset = 0;
            // Residual column: rows 2k and 2k+1 hold the x and y residual of the k-th point,
            // counting across all images in order.
            double[][] deltaSL =  new double[numberOfPoints*2][1];

// helper variables (calibration matrix and its inverse)
            double[][] aCal = new double[3][3];
            aCal[0][0]=aState[0][0];
            aCal[1][1]=aState[1][0];
            aCal[2][2]=1.0;
            aCal[0][2]=aState[2][0];
            aCal[1][2]=aState[3][0];
            // The inverse of K comes from EJML. Together with K it forms K·R·K⁻¹ for each image
            // below.
            SimpleMatrix calIn = new SimpleMatrix(aCal);
            calIn = calIn.invert();
            double[][] lambda = MatrixOperations.simpleMatrixToArray(calIn);
            calIn = null;
            // The constant term is recomputed from the current coefficients so the polynomial
            // stays 1 at radius ratio 1 after every update.
            double aK3Z = 1.0 - aState[6][0] - aState[7][0] - aState[8][0] - aState[9][0] - aState[10][0] - aState[11][0];

// residuals of all points
            for (j=0; j<nicer.length; j++) {
                if (isCancelled()) return null;

// rotation matrices of this image
                double[][] aTX = new double[3][3];
                aTX[0][0]=1.0;
                aTX[1][1]=Math.cos(aState[12+j*3][0]);
                aTX[2][2]=Math.cos(aState[12+j*3][0]);
                aTX[1][2]=Math.sin(aState[12+j*3][0]);
                aTX[2][1]=-Math.sin(aState[12+j*3][0]);
                double[][] aTY = new double[3][3];
                aTY[1][1]=1.0;
                aTY[0][0]=Math.cos(aState[13+j*3][0]);
                aTY[2][2]=Math.cos(aState[13+j*3][0]);
                aTY[0][2]=-Math.sin(aState[13+j*3][0]);
                aTY[2][0]=Math.sin(aState[13+j*3][0]);
                double[][] aTZ = new double[3][3];
                aTZ[2][2]=1.0;
                aTZ[0][0]=Math.cos(aState[14+j*3][0]);
                aTZ[1][1]=Math.cos(aState[14+j*3][0]);
                aTZ[0][1]=Math.sin(aState[14+j*3][0]);
                aTZ[1][0]=-Math.sin(aState[14+j*3][0]);
                double[][] aTZTYTX = MatrixOperations.multiplyMatrices(aTZ, MatrixOperations.multiplyMatrices(aTX,aTY,false,false), false, false);
                // K·R·K⁻¹ for this image: it maps a point through the image's rotation using the
                // current intrinsics.
                double[][] H0 = MatrixOperations.multiplyMatrices(aCal, MatrixOperations.multiplyMatrices(aTZTYTX, lambda, false, false), false, false);
                for (i=0; i<nicer[j].length; i++) {

// map points to sensor positions
                    double dx = nicer[j][i][0] - aState[4][0];
                    double dy = nicer[j][i][1] - aState[5][0];
                    // The radius is divided by dTot, so a point at the reference distance gets d =
                    // 1 whatever the scale.
                    double d = Math.sqrt(dx*dx + dy*dy) / dTot;
                    double alpha = aK3Z + aState[6][0]*d + aState[7][0]*d*d + aState[8][0]*d*d*d + aState[9][0]*d*d*d*d + aState[10][0]*d*d*d*d*d + aState[11][0]*d*d*d*d*d*d;
                    toSensor[0] = alpha * dx + aState[4][0];
                    toSensor[1] = alpha * dy + aState[5][0];
// distortion at the target point
                    double tdx = neat[j][i][0] - aState[4][0];
                    double tdy = neat[j][i][1] - aState[5][0];
                    double dt = Math.sqrt(tdx*tdx + tdy*tdy) / dTot;
                    double beta = aK3Z + aState[6][0]*dt + aState[7][0]*dt*dt + aState[8][0]*dt*dt*dt + aState[9][0]*dt*dt*dt*dt + aState[10][0]*dt*dt*dt*dt*dt + aState[11][0]*dt*dt*dt*dt*dt*dt;
                    // result receives the mapped point. px and py then remove the target factor
                    // about the distortion center.
                    HomographyUtil.applyHomographyPoint(H0, toSensor, result);
                    double px = (result[0] - aState[4][0]) / beta + aState[4][0];
                    double py = (result[1] - aState[5][0]) / beta + aState[5][0];
                    // Residual is the observed target minus the prediction, x first, then y.
                    deltaSL[(offset + i) * 2][0] = neat[j][i][0] - px;
                    deltaSL[(offset + i) * 2 + 1][0] = neat[j][i][1] - py;
                }
                // Advances the row offset by this image's point count. The Jacobian loop advances
                // ind the same way so that its rows line up with these.
                offset += nicer[j].length;
            }
            if (isCancelled()) return null;

// Jacobian by central differences
            int ind = 0;
            // Each point fills two rows. Columns 0-11 get values for every point, columns 12+3j to
            // 14+3j only for points of image j, and all other entries stay zero.
            double[][] jacobian = new double[numberOfPoints*2][numberOfParameters];
            for (j=0; j<nicer.length; j++) {
                if (isCancelled()) return null;
                // aCaL and the three rotation matrices are shared by all parameter blocks of a
                // point. Each block restores the entry the previous block perturbed before
                // perturbing its own.
                double[][] aCaL = new double[3][3];
                double[][] aTX = new double[3][3];
                double[][] aTY = new double[3][3];
                double[][] aTZ = new double[3][3];
                for (i=0; i<nicer[j].length; i++) {
                    // Row of this point's x residual, matching the layout of deltaSL.
                    int row = (ind + i) * 2;
                    aCaL[0][0]=aState[0][0];
                    aCaL[1][1]=aState[1][0];
                    aCaL[2][2]=1.0;
                    aCaL[0][2]=aState[2][0];
                    aCaL[1][2]=aState[3][0];
                    // K and its inverse are rebuilt for every point from the unchanged state.
                    SimpleMatrix calI = new SimpleMatrix(aCaL);
                    calI = calI.invert();
                    double[][] lambdaI = MatrixOperations.simpleMatrixToArray(calI);
                    aK3Z = 1.0 - aState[6][0] - aState[7][0] - aState[8][0] - aState[9][0] - aState[10][0] - aState[11][0];
                    aTX[0][0]=1.0;
                    aTX[1][1]=Math.cos(aState[12+j*3][0]);
                    aTX[2][2]=Math.cos(aState[12+j*3][0]);
                    aTX[1][2]=Math.sin(aState[12+j*3][0]);
                    aTX[2][1]=-Math.sin(aState[12+j*3][0]);
                    aTY[1][1]=1.0;
                    aTY[0][0]=Math.cos(aState[13+j*3][0]);
                    aTY[2][2]=Math.cos(aState[13+j*3][0]);
                    aTY[0][2]=-Math.sin(aState[13+j*3][0]);
                    aTY[2][0]=Math.sin(aState[13+j*3][0]);
                    aTZ[2][2]=1.0;
                    aTZ[0][0]=Math.cos(aState[14+j*3][0]);
                    aTZ[1][1]=Math.cos(aState[14+j*3][0]);
                    aTZ[0][1]=Math.sin(aState[14+j*3][0]);
                    aTZ[1][0]=-Math.sin(aState[14+j*3][0]);
                    double[][] aTZTYTX = MatrixOperations.multiplyMatrices(aTZ, MatrixOperations.multiplyMatrices(aTX,aTY,false,false), false, false);
                    MatrixOperations.multiplyMatrices(aCaL, MatrixOperations.multiplyMatrices(aTZTYTX, lambdaI, false, false), false, false);

// unperturbed source and target distortion
                    double srcDx = nicer[j][i][0] - aState[4][0];
                    double srcDy = nicer[j][i][1] - aState[5][0];
                    double srcR = Math.sqrt(srcDx*srcDx + srcDy*srcDy) / dTot;
                    double srcAlpha = aK3Z + aState[6][0]*srcR + aState[7][0]*srcR*srcR + aState[8][0]*srcR*srcR*srcR + aState[9][0]*srcR*srcR*srcR*srcR + aState[10][0]*srcR*srcR*srcR*srcR*srcR + aState[11][0]*srcR*srcR*srcR*srcR*srcR*srcR;
                    toSensor[0] = srcAlpha * srcDx + aState[4][0];
                    toSensor[1] = srcAlpha * srcDy + aState[5][0];
                    double tgtDx = neat[j][i][0] - aState[4][0];
                    double tgtDy = neat[j][i][1] - aState[5][0];
                    // tgtAlpha is divided out in every block that leaves the distortion unchanged.
                    double tgtR = Math.sqrt(tgtDx*tgtDx + tgtDy*tgtDy) / dTot;
                    double tgtAlpha = aK3Z + aState[6][0]*tgtR + aState[7][0]*tgtR*tgtR + aState[8][0]*tgtR*tgtR*tgtR + aState[9][0]*tgtR*tgtR*tgtR*tgtR + aState[10][0]*tgtR*tgtR*tgtR*tgtR*tgtR + aState[11][0]*tgtR*tgtR*tgtR*tgtR*tgtR*tgtR;
                    double step, plusX, plusY, minusX, minusY;
                    double d, alpha, beta, k0;

// fx
                    step = aState[0][0] * fit;
                    if (step == 0.0) step = fit / unit;
                    aCaL[0][0]=aState[0][0]+step;
                    SimpleMatrix calIa = new SimpleMatrix(aCaL);
                    calIa = calIa.invert();
                    double[][] lambdaIa = MatrixOperations.simpleMatrixToArray(calIa);
                    HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(aCaL, MatrixOperations.multiplyMatrices(aTZTYTX, lambdaIa, false, false), false, false), toSensor, result);
                    plusX = (result[0] - aState[4][0]) / tgtAlpha + aState[4][0];
                    plusY = (result[1] - aState[5][0]) / tgtAlpha + aState[5][0];
                    aCaL[0][0]=aState[0][0]-step;
                    calIa = new SimpleMatrix(aCaL);
                    calIa = calIa.invert();
                    lambdaIa = MatrixOperations.simpleMatrixToArray(calIa);
                    HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(aCaL, MatrixOperations.multiplyMatrices(aTZTYTX, lambdaIa, false, false), false, false), toSensor, result);
                    minusX = (result[0] - aState[4][0]) / tgtAlpha + aState[4][0];
                    minusY = (result[1] - aState[5][0]) / tgtAlpha + aState[5][0];
                    // The columns hold derivatives of the predicted point, not of the residual,
                    // which is their negative. The update below relies on this sign.
                    jacobian[row][0] = (plusX - minusX) / (2.0 * step);
                    jacobian[row+1][0] = (plusY - minusY) / (2.0 * step);

// fy
                    step = aState[1][0] * fit;
                    if (step == 0.0) step = fit / unit;
                    // Restores fx before perturbing fy.
                    aCaL[0][0]=aState[0][0];
                    aCaL[1][1]=aState[1][0]+step;
                    calIa = new SimpleMatrix(aCaL);
                    calIa = calIa.invert();
                    lambdaIa = MatrixOperations.simpleMatrixToArray(calIa);
                    HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(aCaL, MatrixOperations.multiplyMatrices(aTZTYTX, lambdaIa, false, false), false, false), toSensor, result);
                    plusX = (result[0] - aState[4][0]) / tgtAlpha + aState[4][0];
                    plusY = (result[1] - aState[5][0]) / tgtAlpha + aState[5][0];
                    aCaL[1][1]=aState[1][0]-step;
                    calIa = new SimpleMatrix(aCaL);
                    calIa = calIa.invert();
                    lambdaIa = MatrixOperations.simpleMatrixToArray(calIa);
                    HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(aCaL, MatrixOperations.multiplyMatrices(aTZTYTX, lambdaIa, false, false), false, false), toSensor, result);
                    minusX = (result[0] - aState[4][0]) / tgtAlpha + aState[4][0];
                    minusY = (result[1] - aState[5][0]) / tgtAlpha + aState[5][0];
                    jacobian[row][1] = (plusX - minusX) / (2.0 * step);
                    jacobian[row+1][1] = (plusY - minusY) / (2.0 * step);

// cx
                    step = aState[2][0] * fit;
                    if (step == 0.0) step = fit / unit;
                    // Restores fy before perturbing cx.
                    aCaL[1][1]=aState[1][0];
                    aCaL[0][2]=aState[2][0]+step;
                    calIa = new SimpleMatrix(aCaL);
                    calIa = calIa.invert();
                    lambdaIa = MatrixOperations.simpleMatrixToArray(calIa);
                    HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(aCaL, MatrixOperations.multiplyMatrices(aTZTYTX, lambdaIa, false, false), false, false), toSensor, result);
                    plusX = (result[0] - aState[4][0]) / tgtAlpha + aState[4][0];
                    plusY = (result[1] - aState[5][0]) / tgtAlpha + aState[5][0];
                    aCaL[0][2]=aState[2][0]-step;
                    calIa = new SimpleMatrix(aCaL);
                    calIa = calIa.invert();
                    lambdaIa = MatrixOperations.simpleMatrixToArray(calIa);
                    HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(aCaL, MatrixOperations.multiplyMatrices(aTZTYTX, lambdaIa, false, false), false, false), toSensor, result);
                    minusX = (result[0] - aState[4][0]) / tgtAlpha + aState[4][0];
                    minusY = (result[1] - aState[5][0]) / tgtAlpha + aState[5][0];
                    jacobian[row][2] = (plusX - minusX) / (2.0 * step);
                    jacobian[row+1][2] = (plusY - minusY) / (2.0 * step);

// cy
                    step = aState[3][0] * fit;
                    if (step == 0.0) step = fit / unit;
                    // Restores cx before perturbing cy.
                    aCaL[0][2]=aState[2][0];
                    aCaL[1][2]=aState[3][0]+step;
                    calIa = new SimpleMatrix(aCaL);
                    calIa = calIa.invert();
                    lambdaIa = MatrixOperations.simpleMatrixToArray(calIa);
                    HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(aCaL, MatrixOperations.multiplyMatrices(aTZTYTX, lambdaIa, false, false), false, false), toSensor, result);
                    plusX = (result[0] - aState[4][0]) / tgtAlpha + aState[4][0];
                    plusY = (result[1] - aState[5][0]) / tgtAlpha + aState[5][0];
                    aCaL[1][2]=aState[3][0]-step;
                    calIa = new SimpleMatrix(aCaL);
                    calIa = calIa.invert();
                    lambdaIa = MatrixOperations.simpleMatrixToArray(calIa);
                    HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(aCaL, MatrixOperations.multiplyMatrices(aTZTYTX, lambdaIa, false, false), false, false), toSensor, result);
                    minusX = (result[0] - aState[4][0]) / tgtAlpha + aState[4][0];
                    minusY = (result[1] - aState[5][0]) / tgtAlpha + aState[5][0];
                    jacobian[row][3] = (plusX - minusX) / (2.0 * step);
                    jacobian[row+1][3] = (plusY - minusY) / (2.0 * step);

// distortion center x
                    step = aState[4][0] * fit;
                    if (step == 0.0) step = fit / unit;
                    // Restores cy so that HO below uses the current K.
                    aCaL[1][2]=aState[3][0];
                    SimpleMatrix calI0 = new SimpleMatrix(aCaL);
                    calI0 = calI0.invert();
                    double[][] lambdaI0 = MatrixOperations.simpleMatrixToArray(calI0);
                    double[][] HO = MatrixOperations.multiplyMatrices(aCaL, MatrixOperations.multiplyMatrices(aTZTYTX, lambdaI0, false, false), false, false);
                    // Moving the center changes the radius on both sides and the point the offset
                    // is added back to, so all three are recomputed at center x ± step. The y
                    // offsets stay srcDy and tgtDy.
                    double shiftedX = aState[4][0] + step;
                    double dxShifted = nicer[j][i][0] - shiftedX;
                    d = Math.sqrt(dxShifted*dxShifted + srcDy*srcDy) / dTot;
                    alpha = aK3Z + aState[6][0]*d + aState[7][0]*d*d + aState[8][0]*d*d*d + aState[9][0]*d*d*d*d + aState[10][0]*d*d*d*d*d + aState[11][0]*d*d*d*d*d*d;
                    toSensor[0] = alpha * dxShifted + shiftedX;
                    toSensor[1] = alpha * srcDy + aState[5][0];
                    double tdxShifted = neat[j][i][0] - shiftedX;
                    d = Math.sqrt(tdxShifted*tdxShifted + tgtDy*tgtDy) / dTot;
                    beta = aK3Z + aState[6][0]*d + aState[7][0]*d*d + aState[8][0]*d*d*d + aState[9][0]*d*d*d*d + aState[10][0]*d*d*d*d*d + aState[11][0]*d*d*d*d*d*d;
                    HomographyUtil.applyHomographyPoint(HO, toSensor, result);
                    plusX = (result[0] - shiftedX) / beta + shiftedX;
                    plusY = (result[1] - aState[5][0]) / beta + aState[5][0];
                    shiftedX = aState[4][0] - step;
                    dxShifted = nicer[j][i][0] - shiftedX;
                    d = Math.sqrt(dxShifted*dxShifted + srcDy*srcDy) / dTot;
                    alpha = aK3Z + aState[6][0]*d + aState[7][0]*d*d + aState[8][0]*d*d*d + aState[9][0]*d*d*d*d + aState[10][0]*d*d*d*d*d + aState[11][0]*d*d*d*d*d*d;
                    toSensor[0] = alpha * dxShifted + shiftedX;
                    toSensor[1] = alpha * srcDy + aState[5][0];
                    tdxShifted = neat[j][i][0] - shiftedX;
                    d = Math.sqrt(tdxShifted*tdxShifted + tgtDy*tgtDy) / dTot;
                    beta = aK3Z + aState[6][0]*d + aState[7][0]*d*d + aState[8][0]*d*d*d + aState[9][0]*d*d*d*d + aState[10][0]*d*d*d*d*d + aState[11][0]*d*d*d*d*d*d;
                    HomographyUtil.applyHomographyPoint(HO, toSensor, result);
                    minusX = (result[0] - shiftedX) / beta + shiftedX;
                    minusY = (result[1] - aState[5][0]) / beta + aState[5][0];
                    jacobian[row][4] = (plusX - minusX) / (2.0 * step);
                    jacobian[row+1][4] = (plusY - minusY) / (2.0 * step);

// distortion center y
                    step = aState[5][0] * fit;
                    if (step == 0.0) step = fit / unit;
                    // Same scheme for the center's y: the x offsets stay srcDx and tgtDx while
                    // both radii and the added-back y use the shifted value.
                    double shiftedY = aState[5][0] + step;
                    double dyShifted = nicer[j][i][1] - shiftedY;
                    d = Math.sqrt(srcDx*srcDx + dyShifted*dyShifted) / dTot;
                    alpha = aK3Z + aState[6][0]*d + aState[7][0]*d*d + aState[8][0]*d*d*d + aState[9][0]*d*d*d*d + aState[10][0]*d*d*d*d*d + aState[11][0]*d*d*d*d*d*d;
                    toSensor[0] = alpha * srcDx + aState[4][0];
                    toSensor[1] = alpha * dyShifted + shiftedY;
                    double tdyShifted = neat[j][i][1] - shiftedY;
                    d = Math.sqrt(tgtDx*tgtDx + tdyShifted*tdyShifted) / dTot;
                    beta = aK3Z + aState[6][0]*d + aState[7][0]*d*d + aState[8][0]*d*d*d + aState[9][0]*d*d*d*d + aState[10][0]*d*d*d*d*d + aState[11][0]*d*d*d*d*d*d;
                    HomographyUtil.applyHomographyPoint(HO, toSensor, result);
                    plusX = (result[0] - aState[4][0]) / beta + aState[4][0];
                    plusY = (result[1] - shiftedY) / beta + shiftedY;
                    shiftedY = aState[5][0] - step;
                    dyShifted = nicer[j][i][1] - shiftedY;
                    d = Math.sqrt(srcDx*srcDx + dyShifted*dyShifted) / dTot;
                    alpha = aK3Z + aState[6][0]*d + aState[7][0]*d*d + aState[8][0]*d*d*d + aState[9][0]*d*d*d*d + aState[10][0]*d*d*d*d*d + aState[11][0]*d*d*d*d*d*d;
                    toSensor[0] = alpha * srcDx + aState[4][0];
                    toSensor[1] = alpha * dyShifted + shiftedY;
                    tdyShifted = neat[j][i][1] - shiftedY;
                    d = Math.sqrt(tgtDx*tgtDx + tdyShifted*tdyShifted) / dTot;
                    beta = aK3Z + aState[6][0]*d + aState[7][0]*d*d + aState[8][0]*d*d*d + aState[9][0]*d*d*d*d + aState[10][0]*d*d*d*d*d + aState[11][0]*d*d*d*d*d*d;
                    HomographyUtil.applyHomographyPoint(HO, toSensor, result);
                    minusX = (result[0] - aState[4][0]) / beta + aState[4][0];
                    minusY = (result[1] - shiftedY) / beta + shiftedY;
                    jacobian[row][5] = (plusX - minusX) / (2.0 * step);
                    jacobian[row+1][5] = (plusY - minusY) / (2.0 * step);

// unperturbed polynomial terms of the source and target distortion
                    double srcT1 = aState[6][0]*srcR;
                    double srcT2 = aState[7][0]*srcR*srcR;
                    double srcT3 = aState[8][0]*srcR*srcR*srcR;
                    double srcT4 = aState[9][0]*srcR*srcR*srcR*srcR;
                    double srcT5 = aState[10][0]*srcR*srcR*srcR*srcR*srcR;
                    double srcT6 = aState[11][0]*srcR*srcR*srcR*srcR*srcR*srcR;
                    double tgtT1 = aState[6][0]*tgtR;
                    double tgtT2 = aState[7][0]*tgtR*tgtR;
                    double tgtT3 = aState[8][0]*tgtR*tgtR*tgtR;
                    double tgtT4 = aState[9][0]*tgtR*tgtR*tgtR*tgtR;
                    double tgtT5 = aState[10][0]*tgtR*tgtR*tgtR*tgtR*tgtR;
                    double tgtT6 = aState[11][0]*tgtR*tgtR*tgtR*tgtR*tgtR*tgtR;

// k1
                    step = aState[6][0] * fit;
                    if (step == 0.0) step = fit / unit;
                    k0 = 1.0 - (aState[6][0]+step) - aState[7][0] - aState[8][0] - aState[9][0] - aState[10][0] - aState[11][0];
                    // Both the source factor and the target factor use the perturbed coefficient,
                    // so the column captures its effect on both sides.
                    alpha = k0 + (aState[6][0]+step)*srcR + srcT2 + srcT3 + srcT4 + srcT5 + srcT6;
                    toSensor[0] = alpha * srcDx + aState[4][0];
                    toSensor[1] = alpha * srcDy + aState[5][0];
                    beta = k0 + (aState[6][0]+step)*tgtR + tgtT2 + tgtT3 + tgtT4 + tgtT5 + tgtT6;
                    HomographyUtil.applyHomographyPoint(HO, toSensor, result);
                    plusX = (result[0] - aState[4][0]) / beta + aState[4][0];
                    plusY = (result[1] - aState[5][0]) / beta + aState[5][0];
                    k0 = 1.0 - (aState[6][0]-step) - aState[7][0] - aState[8][0] - aState[9][0] - aState[10][0] - aState[11][0];
                    alpha = k0 + (aState[6][0]-step)*srcR + srcT2 + srcT3 + srcT4 + srcT5 + srcT6;
                    toSensor[0] = alpha * srcDx + aState[4][0];
                    toSensor[1] = alpha * srcDy + aState[5][0];
                    beta = k0 + (aState[6][0]-step)*tgtR + tgtT2 + tgtT3 + tgtT4 + tgtT5 + tgtT6;
                    HomographyUtil.applyHomographyPoint(HO, toSensor, result);
                    minusX = (result[0] - aState[4][0]) / beta + aState[4][0];
                    minusY = (result[1] - aState[5][0]) / beta + aState[5][0];
                    jacobian[row][6] = (plusX - minusX) / (2.0 * step);
                    jacobian[row+1][6] = (plusY - minusY) / (2.0 * step);

// k2
                    step = aState[7][0] * fit;
                    if (step == 0.0) step = fit / unit;
                    k0 = 1.0 - aState[6][0] - (aState[7][0]+step) - aState[8][0] - aState[9][0] - aState[10][0] - aState[11][0];
                    alpha = k0 + srcT1 + (aState[7][0]+step)*srcR*srcR + srcT3 + srcT4 + srcT5 + srcT6;
                    toSensor[0] = alpha * srcDx + aState[4][0];
                    toSensor[1] = alpha * srcDy + aState[5][0];
                    beta = k0 + tgtT1 + (aState[7][0]+step)*tgtR*tgtR + tgtT3 + tgtT4 + tgtT5 + tgtT6;
                    HomographyUtil.applyHomographyPoint(HO, toSensor, result);
                    plusX = (result[0] - aState[4][0]) / beta + aState[4][0];
                    plusY = (result[1] - aState[5][0]) / beta + aState[5][0];
                    k0 = 1.0 - aState[6][0] - (aState[7][0]-step) - aState[8][0] - aState[9][0] - aState[10][0] - aState[11][0];
                    alpha = k0 + srcT1 + (aState[7][0]-step)*srcR*srcR + srcT3 + srcT4 + srcT5 + srcT6;
                    toSensor[0] = alpha * srcDx + aState[4][0];
                    toSensor[1] = alpha * srcDy + aState[5][0];
                    beta = k0 + tgtT1 + (aState[7][0]-step)*tgtR*tgtR + tgtT3 + tgtT4 + tgtT5 + tgtT6;
                    HomographyUtil.applyHomographyPoint(HO, toSensor, result);
                    minusX = (result[0] - aState[4][0]) / beta + aState[4][0];
                    minusY = (result[1] - aState[5][0]) / beta + aState[5][0];
                    jacobian[row][7] = (plusX - minusX) / (2.0 * step);
                    jacobian[row+1][7] = (plusY - minusY) / (2.0 * step);

// k3
                    step = aState[8][0] * fit;
                    if (step == 0.0) step = fit / unit;
                    k0 = 1.0 - aState[6][0] - aState[7][0] - (aState[8][0]+step) - aState[9][0] - aState[10][0] - aState[11][0];
                    alpha = k0 + srcT1 + srcT2 + (aState[8][0]+step)*srcR*srcR*srcR + srcT4 + srcT5 + srcT6;
                    toSensor[0] = alpha * srcDx + aState[4][0];
                    toSensor[1] = alpha * srcDy + aState[5][0];
                    beta = k0 + tgtT1 + tgtT2 + (aState[8][0]+step)*tgtR*tgtR*tgtR + tgtT4 + tgtT5 + tgtT6;
                    HomographyUtil.applyHomographyPoint(HO, toSensor, result);
                    plusX = (result[0] - aState[4][0]) / beta + aState[4][0];
                    plusY = (result[1] - aState[5][0]) / beta + aState[5][0];
                    k0 = 1.0 - aState[6][0] - aState[7][0] - (aState[8][0]-step) - aState[9][0] - aState[10][0] - aState[11][0];
                    alpha = k0 + srcT1 + srcT2 + (aState[8][0]-step)*srcR*srcR*srcR + srcT4 + srcT5 + srcT6;
                    toSensor[0] = alpha * srcDx + aState[4][0];
                    toSensor[1] = alpha * srcDy + aState[5][0];
                    beta = k0 + tgtT1 + tgtT2 + (aState[8][0]-step)*tgtR*tgtR*tgtR + tgtT4 + tgtT5 + tgtT6;
                    HomographyUtil.applyHomographyPoint(HO, toSensor, result);
                    minusX = (result[0] - aState[4][0]) / beta + aState[4][0];
                    minusY = (result[1] - aState[5][0]) / beta + aState[5][0];
                    jacobian[row][8] = (plusX - minusX) / (2.0 * step);
                    jacobian[row+1][8] = (plusY - minusY) / (2.0 * step);

// k4
                    step = aState[9][0] * fit;
                    if (step == 0.0) step = fit / unit;
                    k0 = 1.0 - aState[6][0] - aState[7][0] - aState[8][0] - (aState[9][0]+step) - aState[10][0] - aState[11][0];
                    alpha = k0 + srcT1 + srcT2 + srcT3 + (aState[9][0]+step)*srcR*srcR*srcR*srcR + srcT5 + srcT6;
                    toSensor[0] = alpha * srcDx + aState[4][0];
                    toSensor[1] = alpha * srcDy + aState[5][0];
                    beta = k0 + tgtT1 + tgtT2 + tgtT3 + (aState[9][0]+step)*tgtR*tgtR*tgtR*tgtR + tgtT5 + tgtT6;
                    HomographyUtil.applyHomographyPoint(HO, toSensor, result);
                    plusX = (result[0] - aState[4][0]) / beta + aState[4][0];
                    plusY = (result[1] - aState[5][0]) / beta + aState[5][0];
                    k0 = 1.0 - aState[6][0] - aState[7][0] - aState[8][0] - (aState[9][0]-step) - aState[10][0] - aState[11][0];
                    alpha = k0 + srcT1 + srcT2 + srcT3 + (aState[9][0]-step)*srcR*srcR*srcR*srcR + srcT5 + srcT6;
                    toSensor[0] = alpha * srcDx + aState[4][0];
                    toSensor[1] = alpha * srcDy + aState[5][0];
                    beta = k0 + tgtT1 + tgtT2 + tgtT3 + (aState[9][0]-step)*tgtR*tgtR*tgtR*tgtR + tgtT5 + tgtT6;
                    HomographyUtil.applyHomographyPoint(HO, toSensor, result);
                    minusX = (result[0] - aState[4][0]) / beta + aState[4][0];
                    minusY = (result[1] - aState[5][0]) / beta + aState[5][0];
                    jacobian[row][9] = (plusX - minusX) / (2.0 * step);
                    jacobian[row+1][9] = (plusY - minusY) / (2.0 * step);

// k5
                    step = aState[10][0] * fit;
                    if (step == 0.0) step = fit / unit;
                    k0 = 1.0 - aState[6][0] - aState[7][0] - aState[8][0] - aState[9][0] - (aState[10][0]+step) - aState[11][0];
                    alpha = k0 + srcT1 + srcT2 + srcT3 + srcT4 + (aState[10][0]+step)*srcR*srcR*srcR*srcR*srcR + srcT6;
                    toSensor[0] = alpha * srcDx + aState[4][0];
                    toSensor[1] = alpha * srcDy + aState[5][0];
                    beta = k0 + tgtT1 + tgtT2 + tgtT3 + tgtT4 + (aState[10][0]+step)*tgtR*tgtR*tgtR*tgtR*tgtR + tgtT6;
                    HomographyUtil.applyHomographyPoint(HO, toSensor, result);
                    plusX = (result[0] - aState[4][0]) / beta + aState[4][0];
                    plusY = (result[1] - aState[5][0]) / beta + aState[5][0];
                    k0 = 1.0 - aState[6][0] - aState[7][0] - aState[8][0] - aState[9][0] - (aState[10][0]-step) - aState[11][0];
                    alpha = k0 + srcT1 + srcT2 + srcT3 + srcT4 + (aState[10][0]-step)*srcR*srcR*srcR*srcR*srcR + srcT6;
                    toSensor[0] = alpha * srcDx + aState[4][0];
                    toSensor[1] = alpha * srcDy + aState[5][0];
                    beta = k0 + tgtT1 + tgtT2 + tgtT3 + tgtT4 + (aState[10][0]-step)*tgtR*tgtR*tgtR*tgtR*tgtR + tgtT6;
                    HomographyUtil.applyHomographyPoint(HO, toSensor, result);
                    minusX = (result[0] - aState[4][0]) / beta + aState[4][0];
                    minusY = (result[1] - aState[5][0]) / beta + aState[5][0];
                    jacobian[row][10] = (plusX - minusX) / (2.0 * step);
                    jacobian[row+1][10] = (plusY - minusY) / (2.0 * step);

// k6
                    step = aState[11][0] * fit;
                    if (step == 0.0) step = fit / unit;
                    k0 = 1.0 - aState[6][0] - aState[7][0] - aState[8][0] - aState[9][0] - aState[10][0] - (aState[11][0]+step);
                    alpha = k0 + srcT1 + srcT2 + srcT3 + srcT4 + srcT5 + (aState[11][0]+step)*srcR*srcR*srcR*srcR*srcR*srcR;
                    toSensor[0] = alpha * srcDx + aState[4][0];
                    toSensor[1] = alpha * srcDy + aState[5][0];
                    beta = k0 + tgtT1 + tgtT2 + tgtT3 + tgtT4 + tgtT5 + (aState[11][0]+step)*tgtR*tgtR*tgtR*tgtR*tgtR*tgtR;
                    HomographyUtil.applyHomographyPoint(HO, toSensor, result);
                    plusX = (result[0] - aState[4][0]) / beta + aState[4][0];
                    plusY = (result[1] - aState[5][0]) / beta + aState[5][0];
                    k0 = 1.0 - aState[6][0] - aState[7][0] - aState[8][0] - aState[9][0] - aState[10][0] - (aState[11][0]-step);
                    alpha = k0 + srcT1 + srcT2 + srcT3 + srcT4 + srcT5 + (aState[11][0]-step)*srcR*srcR*srcR*srcR*srcR*srcR;
                    toSensor[0] = alpha * srcDx + aState[4][0];
                    toSensor[1] = alpha * srcDy + aState[5][0];
                    beta = k0 + tgtT1 + tgtT2 + tgtT3 + tgtT4 + tgtT5 + (aState[11][0]-step)*tgtR*tgtR*tgtR*tgtR*tgtR*tgtR;
                    HomographyUtil.applyHomographyPoint(HO, toSensor, result);
                    minusX = (result[0] - aState[4][0]) / beta + aState[4][0];
                    minusY = (result[1] - aState[5][0]) / beta + aState[5][0];
                    jacobian[row][11] = (plusX - minusX) / (2.0 * step);
                    jacobian[row+1][11] = (plusY - minusY) / (2.0 * step);

// rotation x
                    step = aState[12+j*3][0] * fit;
                    if (step == 0.0) step = fit / unit;
                    aTX[1][1]=Math.cos(aState[12+j*3][0]+step);
                    aTX[2][2]=Math.cos(aState[12+j*3][0]+step);
                    aTX[1][2]=Math.sin(aState[12+j*3][0]+step);
                    aTX[2][1]=-Math.sin(aState[12+j*3][0]+step);
                    // The same aTZ·(aTX·aTY) order as the residual loop, so these derivatives
                    // match the model there.
                    double[][] HOrotaxplus = MatrixOperations.multiplyMatrices(aCaL, MatrixOperations.multiplyMatrices(MatrixOperations.multiplyMatrices(aTZ, MatrixOperations.multiplyMatrices(aTX,aTY,false,false), false, false), lambdaI0, false, false), false, false);
                    toSensor[0] = srcAlpha * srcDx + aState[4][0];
                    toSensor[1] = srcAlpha * srcDy + aState[5][0];
                    HomographyUtil.applyHomographyPoint(HOrotaxplus, toSensor, result);
                    plusX = (result[0] - aState[4][0]) / tgtAlpha + aState[4][0];
                    plusY = (result[1] - aState[5][0]) / tgtAlpha + aState[5][0];
                    aTX[1][1]=Math.cos(aState[12+j*3][0]-step);
                    aTX[2][2]=Math.cos(aState[12+j*3][0]-step);
                    aTX[1][2]=Math.sin(aState[12+j*3][0]-step);
                    aTX[2][1]=-Math.sin(aState[12+j*3][0]-step);
                    HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(aCaL, MatrixOperations.multiplyMatrices(MatrixOperations.multiplyMatrices(aTZ, MatrixOperations.multiplyMatrices(aTX,aTY,false,false), false, false), lambdaI0, false, false), false, false), toSensor, result);
                    minusX = (result[0] - aState[4][0]) / tgtAlpha + aState[4][0];
                    minusY = (result[1] - aState[5][0]) / tgtAlpha + aState[5][0];
                    // Angle columns for image j only; rows of other images keep zero here.
                    jacobian[row][12+j*3] = (plusX - minusX) / (2.0 * step);
                    jacobian[row+1][12+j*3] = (plusY - minusY) / (2.0 * step);

// rotation y
                    step = aState[13+j*3][0] * fit;
                    if (step == 0.0) step = fit / unit;
                    // Restores the x rotation before perturbing y.
                    aTX[1][1]=Math.cos(aState[12+j*3][0]);
                    aTX[2][2]=Math.cos(aState[12+j*3][0]);
                    aTX[1][2]=Math.sin(aState[12+j*3][0]);
                    aTX[2][1]=-Math.sin(aState[12+j*3][0]);
                    aTY[0][0]=Math.cos(aState[13+j*3][0]+step);
                    aTY[2][2]=Math.cos(aState[13+j*3][0]+step);
                    aTY[0][2]=-Math.sin(aState[13+j*3][0]+step);
                    aTY[2][0]=Math.sin(aState[13+j*3][0]+step);
                    HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(aCaL, MatrixOperations.multiplyMatrices(MatrixOperations.multiplyMatrices(aTZ, MatrixOperations.multiplyMatrices(aTX,aTY,false,false), false, false), lambdaI0, false, false), false, false), toSensor, result);
                    plusX = (result[0] - aState[4][0]) / tgtAlpha + aState[4][0];
                    plusY = (result[1] - aState[5][0]) / tgtAlpha + aState[5][0];
                    aTY[0][0]=Math.cos(aState[13+j*3][0]-step);
                    aTY[2][2]=Math.cos(aState[13+j*3][0]-step);
                    aTY[0][2]=-Math.sin(aState[13+j*3][0]-step);
                    aTY[2][0]=Math.sin(aState[13+j*3][0]-step);
                    HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(aCaL, MatrixOperations.multiplyMatrices(MatrixOperations.multiplyMatrices(aTZ, MatrixOperations.multiplyMatrices(aTX,aTY,false,false), false, false), lambdaI0, false, false), false, false), toSensor, result);
                    minusX = (result[0] - aState[4][0]) / tgtAlpha + aState[4][0];
                    minusY = (result[1] - aState[5][0]) / tgtAlpha + aState[5][0];
                    jacobian[row][13+j*3] = (plusX - minusX) / (2.0 * step);
                    jacobian[row+1][13+j*3] = (plusY - minusY) / (2.0 * step);

// rotation z
                    step = aState[14+j*3][0] * fit;
                    if (step == 0.0) step = fit / unit;
                    // Restores the y rotation. aTZ is left perturbed, but all three matrices are
                    // refilled at the start of the next point.
                    aTY[0][0]=Math.cos(aState[13+j*3][0]);
                    aTY[2][2]=Math.cos(aState[13+j*3][0]);
                    aTY[0][2]=-Math.sin(aState[13+j*3][0]);
                    aTY[2][0]=Math.sin(aState[13+j*3][0]);
                    aTZ[0][0]=Math.cos(aState[14+j*3][0]+step);
                    aTZ[1][1]=Math.cos(aState[14+j*3][0]+step);
                    aTZ[0][1]=Math.sin(aState[14+j*3][0]+step);
                    aTZ[1][0]=-Math.sin(aState[14+j*3][0]+step);
                    HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(aCaL, MatrixOperations.multiplyMatrices(MatrixOperations.multiplyMatrices(aTZ, MatrixOperations.multiplyMatrices(aTX,aTY,false,false), false, false), lambdaI0, false, false), false, false), toSensor, result);
                    plusX = (result[0] - aState[4][0]) / tgtAlpha + aState[4][0];
                    plusY = (result[1] - aState[5][0]) / tgtAlpha + aState[5][0];
                    aTZ[0][0]=Math.cos(aState[14+j*3][0]-step);
                    aTZ[1][1]=Math.cos(aState[14+j*3][0]-step);
                    aTZ[0][1]=Math.sin(aState[14+j*3][0]-step);
                    aTZ[1][0]=-Math.sin(aState[14+j*3][0]-step);
                    HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(aCaL, MatrixOperations.multiplyMatrices(MatrixOperations.multiplyMatrices(aTZ, MatrixOperations.multiplyMatrices(aTX,aTY,false,false), false, false), lambdaI0, false, false), false, false), toSensor, result);
                    minusX = (result[0] - aState[4][0]) / tgtAlpha + aState[4][0];
                    minusY = (result[1] - aState[5][0]) / tgtAlpha + aState[5][0];
                    jacobian[row][14+j*3] = (plusX - minusX) / (2.0 * step);
                    jacobian[row+1][14+j*3] = (plusY - minusY) / (2.0 * step);
                }
                // Advances ind the same way offset advanced in the residual loop.
                ind += nicer[j].length;
            }
            if (isCancelled()) return null;

// steepest descent step
            double[][] gradient = MatrixOperations.multiplyMatrices(MatrixOperations.transpose(jacobian), deltaSL, false, false);
            // jacT holds the gradient transposed, so dotProduct is gᵀg.
            double[][] jacT = MatrixOperations.transpose(gradient);
            double[][] dotProduct = MatrixOperations.multiplyMatrices(jacT, gradient, false, false);
            // Used as the square curvature matrix of the parameter count, as its products with
            // gradient and delta require.
            double[][] hessian = MatrixOperations.multiplyMatrices(jacobian, null, true, false);
            // dotProduct1 is gᵀ·H·g.
            double[][] dotProduct1 = MatrixOperations.multiplyMatrices(jacT, MatrixOperations.multiplyMatrices(hessian, gradient, false, false), false, false);
            double[][] deltaBeta = new double[aState.length][1];
            for (i=0; i<aState.length; i++) {
                // After subtracting delta, the cost model is cost + gᵀδ + ½δᵀHδ. Along g it is
                // minimized at δ = −(gᵀg / gᵀHg)·g, which is this steepest-descent step.
                deltaBeta[i][0] = -(dotProduct[0][0] / dotProduct1[0][0]) * gradient[i][0];
            }
            // Length of the steepest-descent step, compared with the trust radius to choose the
            // dogleg branch.
            double normStep = DistanceUtils.normOfFirstColumn(deltaBeta);
            boolean jacinv = true;
            // A null result from the inversion leaves only the steepest-descent branch.
            double[][] jac = MatrixOperations.invertMatrix(hessian);
            if (jac == null) jacinv = false;
            double[][] delta = new double[aState.length][1];
            double factor;
            if (jacinv) {
// Gauss-Newton step
                double[][] deltaAlpha = MatrixOperations.multiplyMatrices(jac, gradient, false, false);
                for (i=0; i<aState.length; i++) deltaAlpha[i][0] = -deltaAlpha[i][0];
                if (isCancelled()) return null;
                // The steepest-descent step already reaches the radius, so it is shrunk onto the
                // boundary. Example: normStep 0.004 with radius 0.001 gives factor 0.25.
                if (normStep >= trustRegion) {
                    factor = trustRegion / normStep;
                    for (i=0; i<aState.length; i++) delta[i][0] = factor * deltaBeta[i][0];
                } else {
                    double[][] diff = new double[aState.length][1];
                    for (i=0; i<aState.length; i++) diff[i][0] = deltaAlpha[i][0] - deltaBeta[i][0];
                    // Moves from the steepest-descent point toward the Gauss-Newton point by the
                    // leftover radius over the length of their difference. Example: radius 0.001,
                    // normStep 0.0004 and a difference of length 0.002 give factor 1.3, so delta =
                    // deltaBeta + 0.3·diff.
                    factor = (trustRegion - normStep) / DistanceUtils.normOfFirstColumn(diff) + 1.0;
                    // The cap at 2 limits the move to the full Gauss-Newton step, since factor 2
                    // gives delta = deltaAlpha.
                    if (factor > 2.0) factor = 2.0;
                    for (i=0; i<aState.length; i++) delta[i][0] = deltaBeta[i][0] + (factor - 1.0) * diff[i][0];
                }
            } else {
                if (isCancelled()) return null;
                // Without an inverse, only the steepest-descent step is used, shortened to the
                // trust radius when it is longer.
                if (normStep >= trustRegion) {
                    factor = trustRegion / normStep;
                    for (i=0; i<aState.length; i++) delta[i][0] = factor * deltaBeta[i][0];
                } else {
                    factor = 1.0;
                    for (i=0; i<aState.length; i++) delta[i][0] = factor * deltaBeta[i][0];
                }
            }

// predicted reduction of the cost
            double[][] deltaT = MatrixOperations.transpose(delta);
            dotProduct = MatrixOperations.multiplyMatrices(deltaT, gradient, false, false);
            dotProduct1 = MatrixOperations.multiplyMatrices(deltaT, MatrixOperations.multiplyMatrices(hessian, delta, false, false), false, false);
            // Reduction the quadratic model predicts for subtracting delta: −(gᵀδ + ½δᵀHδ).
            double predRed = -dotProduct[0][0] - 0.5 * dotProduct1[0][0];
            double[][] bestCam = new double[aState.length][aState[0].length];
            // Candidate state. The subtraction matches the sign of gradient, so a positive model
            // reduction lowers the cost.
            for (i=0; i<delta.length; i++) bestCam[i][0] = aState[i][0] - delta[i][0];
            if (isCancelled()) return null;
            // Ratio of actual to predicted reduction of the half sum of squares. A value near 1
            // means the model fits well. If predRed is 0 the ratio is infinite or NaN, and NaN
            // fails the test below, which counts as a rejection.
            double realRed = (computeCost(nicer, neat, aState, dTot) - computeCost(nicer, neat, bestCam, dTot)) / predRed;
            // A ratio above 0.25 accepts the step, and above 0.75 the radius is also doubled.
            // Otherwise the state is kept and the radius is halved.
            if (realRed > 0.25) {
                costNew = computeRms(nicer, neat, bestCam, dTot);
                if (realRed > 0.75) trustRegion *= 2.0;
                aState = bestCam;
                // The non-short-circuit | evaluates all four comparisons. Any true one ends the
                // fit with the single value 99999.0 instead of a parameter vector.
                if ((aState[4][0] < minX) | (aState[4][0] > maxX) | (aState[5][0] < minY) | (aState[5][0] > maxY)) {
                    ConsolePanel.writeLine("Multiple View Full Camera Calibration complex DDC: iteration " + iteration + " solution became unstable...");
                    double[] ret = new double[1];
                    ret[0] = 99999.0;
                    return ret;
                }
                // Dividing by scaleFactor logs the RMS in pixels.
                ConsolePanel.writeLine("Multiple View Full Camera Calibration complex DDC: iteration " + iteration + " RMS "+TalbeVik.numberFormat.format( costNew / scaleFactor));
                // A relative RMS change below 1e-7 ends the loop. Example: 0.5 to 0.49999996 is a
                // relative change of about 8e-8, so the loop stops.
                if (Math.abs((costNew - cost) / costNew) < 0.0000001) {
                    ConsolePanel.writeLine("Multiple View Full Camera Calibration complex DDC: iteration " + iteration + " convergence criterium reached");
                    break;
                }
            } else {
                ConsolePanel.writeLine("Multiple View Full Camera Calibration complex DDC: iteration " + iteration + " decreasing trust region size");
                // Starting from 0.001 with no growth in between, 24 consecutive halvings bring the
                // radius below 1e-10 and end the loop.
                trustRegion /= 2.0;
                if (trustRegion < 0.0000000001) {
                    ConsolePanel.writeLine("Multiple View Full Camera Calibration complex DDC: iteration " + iteration + " convergence criterium reached");
                    break;
                }
            }
        }

// final solution
        double[][] resl = new double[aState.length][1];
        resl[0][0] = aState[0][0]/scaleFactor;
        resl[1][0] = aState[1][0]/scaleFactor;
        resl[2][0] = aState[2][0]/scaleFactor;
        resl[3][0] = aState[3][0]/scaleFactor;
        resl[4][0] = aState[4][0]/scaleFactor;
        resl[5][0] = aState[5][0]/scaleFactor;
        resl[6][0] = aState[6][0];
        resl[7][0] = aState[7][0];
        resl[8][0] = aState[8][0];
        resl[9][0] = aState[9][0];
        resl[10][0] = aState[10][0];
        resl[11][0] = aState[11][0];
        // Puts the reference distance back in pixels, so the RMS below and the returned value use
        // the original units.
        dTot /= scaleFactor;
        for (i=0; i<nicer.length; i++) {
            resl[12+i*3][0] = aState[12+i*3][0];
            resl[13+i*3][0] = aState[13+i*3][0];
            resl[14+i*3][0] = aState[14+i*3][0];
        }
        String ret = "";
        for (i=0; i<aState.length; i++) ret += " "+resl[i][0];
        nicer = null;
        neat = null;
        // Final RMS on the unscaled points with the unscaled state, so it is in pixels, unlike the
        // values logged during the loop.
        double RMS = computeRms(sourcePoints, targetPoints, resl, dTot);
        // Appends three values after the state: the constant term, the reference distance and the
        // RMS.
        double[] ret1 = new double[resl.length + 3];
        for (i=0; i<resl.length; i++) ret1[i] = resl[i][0];
        // The constant term is rebuilt from the fitted coefficients and keeps the polynomial at 1
        // for radius ratio 1.
        ret1[ret1.length-3] = 1.0 - resl[6][0] - resl[7][0] - resl[8][0] - resl[9][0] - resl[10][0] - resl[11][0];
        ret1[ret1.length-2] = dTot;
        ret1[ret1.length-1] = RMS;
        return ret1;

    }

    /**
     * Root mean square of the point distances between each target and its prediction, using the
     * same model as the residual loop: the square root of the summed squared x and y errors
     * divided by the point count. params is a column vector laid out like the state and must hold
     * three angles per image of points. With no points the division is 0/0 and returns NaN.
     */
    private double computeRms(double[][][] points, double[][][] pointsGC, double[][] params, double dTot) {
        double error = 0.0;
        double[][] ret1 = new double[3][3];
        ret1[0][0] = params[0][0];
        ret1[1][1] = params[1][0];
        ret1[2][2] = 1.0;
        ret1[0][2] = params[2][0];
        ret1[1][2] = params[3][0];
        SimpleMatrix calIn = new SimpleMatrix(ret1);
        calIn = calIn.invert();
        double[][] lambda = MatrixOperations.simpleMatrixToArray(calIn);
        calIn = null;
        double[] result = new double[2];
        double[] toSensor = new double[2];
        // Constant term from the current coefficients, as in runCalibration.
        double aK3Z = 1.0 - params[6][0] - params[7][0] - params[8][0] - params[9][0] - params[10][0] - params[11][0];
        int count = 0;
        for (int j=0; j<points.length; j++) {
            double[][] ret2 = new double[3][3];
            ret2[0][0]=1.0;
            ret2[1][1]=Math.cos(params[12+j*3][0]);
            ret2[2][2]=Math.cos(params[12+j*3][0]);
            ret2[1][2]=Math.sin(params[12+j*3][0]);
            ret2[2][1]=-Math.sin(params[12+j*3][0]);
            double[][] ret3 = new double[3][3];
            ret3[1][1]=1.0;
            ret3[0][0]=Math.cos(params[13+j*3][0]);
            ret3[2][2]=Math.cos(params[13+j*3][0]);
            ret3[0][2]=-Math.sin(params[13+j*3][0]);
            ret3[2][0]=Math.sin(params[13+j*3][0]);
            double[][] ret4 = new double[3][3];
            ret4[2][2]=1.0;
            ret4[0][0]=Math.cos(params[14+j*3][0]);
            ret4[1][1]=Math.cos(params[14+j*3][0]);
            ret4[0][1]=Math.sin(params[14+j*3][0]);
            ret4[1][0]=-Math.sin(params[14+j*3][0]);
            // Same aTZ·(aTX·aTY) order as the optimizer, so this error agrees with the residuals
            // it minimized.
            double[][] intermediate1 = MatrixOperations.multiplyMatrices(ret4, MatrixOperations.multiplyMatrices(ret2,ret3,false,false), false, false);
            intermediate1 = MatrixOperations.multiplyMatrices(ret1, MatrixOperations.multiplyMatrices(intermediate1,lambda,false,false), false, false);
            for (int i=0; i<points[j].length; i++) {
                double dx = points[j][i][0] - params[4][0];
                double dy = points[j][i][1] - params[5][0];
                // The radius is divided by dTot, so callers must pass it in the same units as the
                // points: scaled during the loop, pixels at the end.
                double d = Math.sqrt(dx*dx + dy*dy) / dTot;
                double alpha = aK3Z + params[6][0]*d + params[7][0]*d*d + params[8][0]*d*d*d + params[9][0]*d*d*d*d + params[10][0]*d*d*d*d*d + params[11][0]*d*d*d*d*d*d;
                toSensor[0] = alpha * dx + params[4][0];
                toSensor[1] = alpha * dy + params[5][0];
                double tdx = pointsGC[j][i][0] - params[4][0];
                double tdy = pointsGC[j][i][1] - params[5][0];
                double dt = Math.sqrt(tdx*tdx + tdy*tdy) / dTot;
                double beta = aK3Z + params[6][0]*dt + params[7][0]*dt*dt + params[8][0]*dt*dt*dt + params[9][0]*dt*dt*dt*dt + params[10][0]*dt*dt*dt*dt*dt + params[11][0]*dt*dt*dt*dt*dt*dt;
                HomographyUtil.applyHomographyPoint(intermediate1, toSensor, result);
                // Removes the target-side factor about the distortion center before comparing with
                // the target.
                double px = (result[0] - params[4][0]) / beta + params[4][0];
                double py = (result[1] - params[5][0]) / beta + params[5][0];
                double ex = pointsGC[j][i][0] - px;
                double ey = pointsGC[j][i][1] - py;
                error += ex*ex + ey*ey;
            }
            count += points[j].length;
        }
        // count includes every image's points, so images with more points weigh more.
        return Math.sqrt(error / count);
    }

    /**
     * Half the sum of squared x and y errors over all points. This is the quantity whose actual
     * change the trust-region ratio compares with the model's prediction. Unlike computeRms, it is
     * not divided by the count, so it grows with the number of points.
     */
    private double computeCost(double[][][] points, double[][][] pointsGC, double[][] params, double dTot) {
        double[][] ret = new double[3][3];
        ret[0][0] = params[0][0];
        ret[1][1] = params[1][0];
        ret[2][2] = 1.0;
        ret[0][2] = params[2][0];
        ret[1][2] = params[3][0];
        SimpleMatrix calIn = new SimpleMatrix(ret);
        calIn = calIn.invert();
        double[][] lambda = MatrixOperations.simpleMatrixToArray(calIn);
        calIn = null;
        double[] result = new double[2];
        double[] toSensor = new double[2];
        double aK3Z = 1.0 - params[6][0] - params[7][0] - params[8][0] - params[9][0] - params[10][0] - params[11][0];
        double error = 0.0;
        for (int j=0; j<points.length; j++) {
            double[][] ret1 = new double[3][3];
            ret1[0][0]=1.0;
            ret1[1][1]=Math.cos(params[12+j*3][0]);
            ret1[2][2]=Math.cos(params[12+j*3][0]);
            ret1[1][2]=Math.sin(params[12+j*3][0]);
            ret1[2][1]=-Math.sin(params[12+j*3][0]);
            double[][] ret2 = new double[3][3];
            ret2[1][1]=1.0;
            ret2[0][0]=Math.cos(params[13+j*3][0]);
            ret2[2][2]=Math.cos(params[13+j*3][0]);
            ret2[0][2]=-Math.sin(params[13+j*3][0]);
            ret2[2][0]=Math.sin(params[13+j*3][0]);
            double[][] ret3 = new double[3][3];
            ret3[2][2]=1.0;
            ret3[0][0]=Math.cos(params[14+j*3][0]);
            ret3[1][1]=Math.cos(params[14+j*3][0]);
            ret3[0][1]=Math.sin(params[14+j*3][0]);
            ret3[1][0]=-Math.sin(params[14+j*3][0]);
            double[][] intermediate1 = MatrixOperations.multiplyMatrices(ret3, MatrixOperations.multiplyMatrices(ret1,ret2,false,false), false, false);

// homography K * R * K^-1 of this image
            intermediate1 = MatrixOperations.multiplyMatrices(ret, MatrixOperations.multiplyMatrices(intermediate1,lambda,false,false), false, false);
            for (int i=0; i<points[j].length; i++) {
                double dx = points[j][i][0] - params[4][0];
                double dy = points[j][i][1] - params[5][0];
                // Source and target radii use the same coefficients and constant term, so one
                // parameter set models both sides.
                double d = Math.sqrt(dx*dx + dy*dy) / dTot;
                double alpha = aK3Z + params[6][0]*d + params[7][0]*d*d + params[8][0]*d*d*d + params[9][0]*d*d*d*d + params[10][0]*d*d*d*d*d + params[11][0]*d*d*d*d*d*d;
                toSensor[0] = alpha * dx + params[4][0];
                toSensor[1] = alpha * dy + params[5][0];
                double tdx = pointsGC[j][i][0] - params[4][0];
                double tdy = pointsGC[j][i][1] - params[5][0];
                double dt = Math.sqrt(tdx*tdx + tdy*tdy) / dTot;
                double beta = aK3Z + params[6][0]*dt + params[7][0]*dt*dt + params[8][0]*dt*dt*dt + params[9][0]*dt*dt*dt*dt + params[10][0]*dt*dt*dt*dt*dt + params[11][0]*dt*dt*dt*dt*dt*dt;

                HomographyUtil.applyHomographyPoint(intermediate1, toSensor, result);
                double px = (result[0] - params[4][0]) / beta + params[4][0];
                double py = (result[1] - params[5][0]) / beta + params[5][0];
                double ex = pointsGC[j][i][0] - px;
                double ey = pointsGC[j][i][1] - py;
                error = error + ex*ex + ey*ey;
            }
        }
        // The factor 0.5 matches the ½ in the quadratic model, so the ratio in runCalibration
        // compares like with like.
        return 0.5 * error;
    }

    /**
     * Runs after doInBackground ends, whether it finished, returned early or was cancelled. It
     * clears the input arrays so the worker no longer holds them; a SwingWorker executes only
     * once, so they are not needed again.
     */
    @Override
    public void done () {
        sourcePoints = null;
        targetPoints = null;
        initialGuess = null;
        parameters = null;
    }

    /**
     * Runs the fit on the worker thread. Cancelling the worker makes runCalibration return null at
     * its next isCancelled check.
     */
    @Override
    protected Object doInBackground() {
        return runCalibration();
    }
}
