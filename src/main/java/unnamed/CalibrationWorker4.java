/*
 * Fits a planar homography and two radial distortion coefficients to pairs of matched points, as a
 * SwingWorker whose doInBackground runs computeDistortion off the event thread. computeDistortion
 * rescales both point sets so the source points sit at mean distance 1 from the image center. It
 * then seeds the homography from points corrected with near-zero coefficients and refines all ten
 * unknowns with a dogleg trust-region loop over a finite-difference Jacobian. reprojectionError
 * and halfSquaredError evaluate the same forward model and drive the loop's acceptance and
 * stopping tests. The result is mapped back to pixel units before the final error is measured, and
 * done drops the point arrays once the task ends.
 */
package unnamed;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * The worker's result, read through get once it finishes, is the double[][] from
 * computeDistortion, or null when the task was cancelled or a step of the fit failed.
 */
public class CalibrationWorker4 extends SwingWorker {

	// array of first point locations
	private double[][] srcPoints;

	// array of second point locations; each pair of points is a match
	private double[][] dstPoints;

	// image width and height
	private int imageWidth;
	private int imageHeight;

	/**
	 * Creates a worker which calculates distortion parameters for two sets of corresponding points.
	 * 
	 * @param srcPoints
	 *            - array of first point set
	 * @param dstPoints
	 *            - array of second point set (where point i in srcPoints maps to point i in dstPoints)
	 * @param imageWidth
	 *            - width of image we are computing distortion on
	 * @param imageHeight
	 *            - height of image we are computing distortion on
	 */
	public CalibrationWorker4(double[][] srcPoints, double[][] dstPoints, int imageWidth, int imageHeight) {
		// The arrays are kept by reference and read only in computeDistortion. Each row needs at
		// least an x and a y, and dstPoints must have at least as many rows as srcPoints, since
		// the loops index both by the source count.
		this.srcPoints = srcPoints;
		this.dstPoints = dstPoints;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	/**
	 * Runs the algorithm to calculate lens distortion.
	 * 
	 * @return - three rows where rows 0 and 1 each hold the 10 calculated lens distortion parameters and
	 *         entry [2][0] holds the RMS reprojection error (-1 if there were too few points); null if
	 *         cancelled or the computation failed
	 */
	protected double[][] computeDistortion() {

		// Cancellation is polled between every costly stage. Any positive check ends the run with
		// null rather than a partial result.
		if (isCancelled()) {
			return null;
		}

		// with 10 points or fewer, no point in calculating lens distortion
		if (srcPoints.length <= 10) {
			// Both rows hold the same LensDistortion.IDENTITY_PARAMS array, not copies. The -1 in
			// [2][0] marks that no fit was run, since a real RMS error is never negative.
			double[][] params = new double[3][];
			params[0] = LensDistortion.IDENTITY_PARAMS;
			params[1] = LensDistortion.IDENTITY_PARAMS;
			params[2] = new double[1];
			params[2][0] = -1;

			return params;
		}

		// define the vector of unknowns as h11, h12, h13, h21, h22, h23, h31, h32, a1, a2
		int numUnknowns = 10;
		// A 10x1 column vector, so the matrix helpers can multiply it directly. Rows 0-7 are
		// h11..h32, row 8 is the r^2 coefficient and row 9 the r^4 coefficient; h33 is kept
		// outside and never optimized.
		double[][] params = new double[numUnknowns][1];

		// target mean distance of the scaled source points from the image center
		double unit = 1.0;

		double [] center = DistanceUtils.imageCenter(imageWidth, imageHeight);
		// For example, if the source points average 200 pixels from the center, s = 1 / 200 =
		// 0.005, so coordinates shrink by that factor and the Jacobian columns end up at
		// comparable magnitudes.
		double s = unit / DistanceUtils.meanDistanceTo(srcPoints, center);
		double scaling = s;

		// K scales x and y by s and leaves the homogeneous coordinate at 1, with no translation.
		double[][] K = new double[3][3];
		K[0][0] = s;
		K[1][1] = s;
		K[2][2] = 1;
		K[0][2] = 0;
		K[1][2] = 0;

		SimpleMatrix AMatrix = new SimpleMatrix(K);

		// Homogeneous copies with w = 1, so transformPoints can apply the 3x3 scaling matrix.
		double[][] src3D = new double[srcPoints.length][3];
		for(int i = 0; i < srcPoints.length; i++) {
			src3D[i][0] = srcPoints[i][0];
			src3D[i][1] = srcPoints[i][1];
			src3D[i][2] = 1;
		}

		// scaled copy of the source points
		double[][] scaledSrc = MatrixOperations.transformPoints(K, src3D);

		// K2 holds the same values as K. Its inverse is what takes the fitted homography's output
		// back to pixel units at the end.
		double[][] K2 = new double[3][3];
		K2[0][0] = s;
		K2[1][1] = s;
		K2[2][2] = 1;
		K2[0][2] = 0;
		K2[1][2] = 0;

		SimpleMatrix BMatrix = new SimpleMatrix(K2);
		SimpleMatrix CMatrix = null;
		try {
			// Inversion is done before the fit so that a failure returns null without spending the
			// optimization.
			CMatrix = BMatrix.invert();
		} catch (SingularMatrixException sme) {
			return null;
		}

		SimpleMatrix tempH = null;

		double[][] dst3D = new double[dstPoints.length][3];
		for(int i = 0; i < dstPoints.length; i++) {
			dst3D[i][0] = dstPoints[i][0];
			dst3D[i][1] = dstPoints[i][1];
			dst3D[i][2] = 1;
		}

		// scaled copy of the destination points
		double[][] scaledDst = MatrixOperations.transformPoints(K2, dst3D);

		double cx, cy, radius;

		// distortion center and radius in scaled coordinates
		cx = s * center[0];
		cy = s * center[1];
		radius = s * DistanceUtils.halfDiagonal(imageWidth, imageHeight);

		// store lens distortion parameters in the initial estimate
		params[8][0] = 0.000001;
		params[9][0] = -0.000001;

		if (isCancelled()) {
			return null;
		}

		// create copy arrays with distortion removed from each observation
		double[][] srcCorrectedPoints = new double[scaledSrc.length][2];
		double[][] dstCorrectedPoints = new double[scaledDst.length][2];
		double r, factor;
		double scale;

		// Using 1 - a1 - a2 as the constant term makes the factor equal 1 at r = 1 for any a1 and
		// a2. Points at exactly one radius from the center are therefore never moved.
		scale = 1 - params[8][0] - params[9][0];

		// Each point is moved along its ray from the center by its own factor, which depends only
		// on its normalized distance r.
		for(int m = 0; m < scaledSrc.length; m++) {
			double xs, ys, xd, yd;

			xs = scaledSrc[m][0] - cx;
			ys = scaledSrc[m][1] - cy;

			r = Math.sqrt(xs * xs + ys * ys) / radius;
			factor = scale + params[8][0] * r * r + params[9][0] * r * r * r * r;

			srcCorrectedPoints[m][0] = factor * xs + cx;
			srcCorrectedPoints[m][1] = factor * ys + cy;

			// also calculate distortion-removed coordinates for the destination points
			xd = scaledDst[m][0] - cx;
			yd = scaledDst[m][1] - cy;

			r = Math.sqrt(xd * xd + yd * yd) / radius;
			factor = scale + params[8][0] * r * r + params[9][0] * r * r * r * r;

			dstCorrectedPoints[m][0] = factor * xd + cx;
			dstCorrectedPoints[m][1] = factor * yd + cy;
		}

		// use corrected points to find initial value for homography
		double[][] h = HomographyUtil.estimateHomography(srcCorrectedPoints, dstCorrectedPoints);
		srcCorrectedPoints = null;
		dstCorrectedPoints = null;

		if(h == null){
			return null;
		}

		// assign homography to initial guess
		params[0][0] = h[0][0];
		params[1][0] = h[0][1];
		params[2][0] = h[0][2];
		params[3][0] = h[1][0];
		params[4][0] = h[1][1];
		params[5][0] = h[1][2];
		params[6][0] = h[2][0];
		params[7][0] = h[2][1];

		double h33 = h[2][2];

		h = null;

		if (isCancelled()) {
			return null;
		}

		// trust region constants
		int iterations = 0;
		// This caps the loop, which otherwise ends only through the two convergence tests below.
		int maxIterations = 10000;

		// The RMS error is used only for the relative-change stopping test; step acceptance uses
		// halfSquaredError.
		double error = reprojectionError(scaledSrc, scaledDst, params, cx, cy, h33, radius);
		// relative step used for the numerical derivatives
		double eps = 0.00001;
		// The initial trust-region radius bounds the step norm in scaled parameter space.
		double delta = 0.001;

		double previousError = error;

		if (isCancelled()) {
			return null;
		}

		while (iterations < maxIterations) {

			if (isCancelled()) {
				return null;
			}

			iterations++;

			previousError = error;

			// residuals of the current model
			double[][] approximationError = new double[2 * scaledSrc.length][1];
			// The forward model undistorts the source point, applies the homography, then divides
			// out the destination factor evaluated at the observed destination radius.
			scale = 1 - params[8][0] - params[9][0];

			for(int m = 0; m < scaledSrc.length; m++) {

				double xs, ys, xd, yd;

				xs = scaledSrc[m][0] - cx;
				ys = scaledSrc[m][1] - cy;

				r = Math.sqrt(xs * xs + ys * ys) / radius;
				factor = scale + params[8][0] * r * r + params[9][0] * r * r * r * r;

				double obsX = factor * xs + cx;
				double obsY = factor * ys + cy;

				xd = scaledDst[m][0] - cx;
				yd = scaledDst[m][1] - cy;

				r = Math.sqrt(xd * xd + yd * yd) / radius;
				double dstFactor = scale + params[8][0] * r * r + params[9][0] * r * r * r * r;

				// This projective denominator is shared by the x and y predictions of one pair.
				double denominator = params[6][0] * obsX + params[7][0] * obsY + h33;

				double approxX = ((params[0][0] * obsX + params[1][0] * obsY + params[2][0])
						/ denominator - cx) / dstFactor + cx;
				double approxY = ((params[3][0] * obsX + params[4][0] * obsY + params[5][0])
						/ denominator - cy) / dstFactor + cy;

				// The residual is observed minus predicted. The Jacobian below differentiates the
				// predicted value, so the residual's true derivative is its negation, and the step
				// signs below account for that.
				approximationError[2 * m][0] = scaledDst[m][0] - approxX;
				approximationError[2 * m + 1][0] = scaledDst[m][1] - approxY;
			}

			if (isCancelled()) {
				return null;
			}

			// approximate Jacobian using central differences
			double[][] jacobian = new double[2 * scaledSrc.length][numUnknowns];

			for(int m = 0; m < scaledSrc.length; m++) {

				double xs, ys, xd, yd;
				// The unshifted terms are kept in srcTerm2/srcTerm4 and dstTerm2/dstTerm4, so each
				// distortion column changes only its own coefficient.
				double scale2 = 1 - params[8][0] - params[9][0];

				xs = scaledSrc[m][0] - cx;
				ys = scaledSrc[m][1] - cy;

				r = Math.sqrt(xs * xs + ys * ys) / radius;
				double srcTerm2 = params[8][0] * r * r;
				double srcTerm4 = params[9][0] * r * r * r * r;
				factor = scale2 + srcTerm2 + srcTerm4;

				double obsX = factor * xs + cx;
				double obsY = factor * ys + cy;

				xd = scaledDst[m][0] - cx;
				yd = scaledDst[m][1] - cy;

				double r1 = Math.sqrt(xd * xd + yd * yd) / radius;
				double dstTerm2 = params[8][0] * r1 * r1;
				double dstTerm4 = params[9][0] * r1 * r1 * r1 * r1;
				double dstFactor = scale2 + dstTerm2 + dstTerm4;

				double factor1 = params[6][0] * obsX + params[7][0] * obsY + h33;
				double localFactor, ex, ey, dx, dy, dpx, dpy;

				// Central difference: (f(p + h) - f(p - h)) / 2h with h = p * eps. For example, p
				// = 2 gives h = 2e-5 and a divisor of 4e-5.
				localFactor = params[0][0] * eps;
				ex = (((params[0][0] + localFactor) * obsX + params[1][0] * obsY + params[2][0])
						/ factor1 - cx) / dstFactor + cx;
				dpx = (((params[0][0] - localFactor) * obsX + params[1][0] * obsY + params[2][0])
						/ factor1 - cx) / dstFactor + cx;
				jacobian[2 * m][0] = (ex - dpx) / (2 * localFactor);

				localFactor = params[1][0] * eps;
				ex = ((params[0][0] * obsX + (params[1][0] + localFactor) * obsY + params[2][0])
						/ factor1 - cx) / dstFactor + cx;
				dpx = ((params[0][0] * obsX + (params[1][0] - localFactor) * obsY + params[2][0])
						/ factor1 - cx) / dstFactor + cx;
				jacobian[2 * m][1] = (ex - dpx) / (2 * localFactor);

				localFactor = params[2][0] * eps;
				ex = ((params[0][0] * obsX + params[1][0] * obsY + (params[2][0] + localFactor))
						/ factor1 - cx) / dstFactor + cx;
				dpx = ((params[0][0] * obsX + params[1][0] * obsY + (params[2][0] - localFactor))
						/ factor1 - cx) / dstFactor + cx;
				jacobian[2 * m][2] = (ex - dpx) / (2 * localFactor);

				localFactor = params[3][0] * eps;
				ey = (((params[3][0] + localFactor) * obsX + params[4][0] * obsY + params[5][0])
						/ factor1 - cy) / dstFactor + cy;
				dpy = (((params[3][0] - localFactor) * obsX + params[4][0] * obsY + params[5][0])
						/ factor1 - cy) / dstFactor + cy;
				jacobian[2 * m + 1][3] = (ey - dpy) / (2 * localFactor);

				localFactor = params[4][0] * eps;
				ey = ((params[3][0] * obsX + (params[4][0] + localFactor) * obsY + params[5][0])
						/ factor1 - cy) / dstFactor + cy;
				dpy = ((params[3][0] * obsX + (params[4][0] - localFactor) * obsY + params[5][0])
						/ factor1 - cy) / dstFactor + cy;
				jacobian[2 * m + 1][4] = (ey - dpy) / (2 * localFactor);

				localFactor = params[5][0] * eps;
				ey = ((params[3][0] * obsX + params[4][0] * obsY + (params[5][0] + localFactor))
						/ factor1 - cy) / dstFactor + cy;
				dpy = ((params[3][0] * obsX + params[4][0] * obsY + (params[5][0] - localFactor))
						/ factor1 - cy) / dstFactor + cy;
				jacobian[2 * m + 1][5] = (ey - dpy) / (2 * localFactor);

				// h31 and h32 sit in the shared denominator, so their columns fill both the x and
				// the y row of the pair.
				localFactor = params[6][0] * eps;
				double plusDenominator = (params[6][0] + localFactor) * obsX + params[7][0] * obsY + h33;
				ex = ((params[0][0] * obsX + params[1][0] * obsY + params[2][0]) / plusDenominator
						- cx) / dstFactor + cx;
				ey = ((params[3][0] * obsX + params[4][0] * obsY + params[5][0]) / plusDenominator
						- cy) / dstFactor + cy;
				double minusDenominator = (params[6][0] - localFactor) * obsX + params[7][0] * obsY + h33;
				dx = ((params[0][0] * obsX + params[1][0] * obsY + params[2][0]) / minusDenominator
						- cx) / dstFactor + cx;
				dy = ((params[3][0] * obsX + params[4][0] * obsY + params[5][0]) / minusDenominator
						- cy) / dstFactor + cy;
				jacobian[2 * m][6] = (ex - dx) / (2 * localFactor);
				jacobian[2 * m + 1][6] = (ey - dy) / (2 * localFactor);

				localFactor = params[7][0] * eps;
				plusDenominator = params[6][0] * obsX + (params[7][0] + localFactor) * obsY + h33;
				ex = ((params[0][0] * obsX + params[1][0] * obsY + params[2][0]) / plusDenominator
						- cx) / dstFactor + cx;
				ey = ((params[3][0] * obsX + params[4][0] * obsY + params[5][0]) / plusDenominator
						- cy) / dstFactor + cy;
				minusDenominator = params[6][0] * obsX + (params[7][0] - localFactor) * obsY + h33;
				dx = ((params[0][0] * obsX + params[1][0] * obsY + params[2][0]) / minusDenominator
							- cx) / dstFactor + cx;
				dy = ((params[3][0] * obsX + params[4][0] * obsY + params[5][0]) / minusDenominator
							- cy) / dstFactor + cy;
				jacobian[2 * m][7] = (ex - dx) / (2 * localFactor);
				jacobian[2 * m + 1][7] = (ey - dy) / (2 * localFactor);

				// distortion coefficients need the points re-corrected with the shifted value
				localFactor = params[8][0] * eps;
				// A zero coefficient would give a zero step and a zero divisor, so an absolute
				// step of eps / unit = 1e-5 is used instead.
				if (localFactor == 0) {
					localFactor = eps / unit;
				}
				double scale3 = 1 - (params[8][0] + localFactor) - params[9][0];
				double srcShifted = scale3 + (params[8][0] + localFactor) * r * r + srcTerm4;
				double px = srcShifted * xs + cx;
				double py = srcShifted * ys + cy;
				double dstShifted = scale3 + (params[8][0] + localFactor) * r1 * r1 + dstTerm4;
				double shiftedDenominator = params[6][0] * px + params[7][0] * py + h33;
				ex = ((params[0][0] * px + params[1][0] * py + params[2][0]) / shiftedDenominator - cx)
						/ dstShifted + cx;
				ey = ((params[3][0] * px + params[4][0] * py + params[5][0]) / shiftedDenominator - cy)
						/ dstShifted + cy;
				scale3 = 1 - (params[8][0] - localFactor) - params[9][0];
				srcShifted = scale3 + (params[8][0] - localFactor) * r * r + srcTerm4;
				px = srcShifted * xs + cx;
				py = srcShifted * ys + cy;
				dstShifted = scale3 + (params[8][0] - localFactor) * r1 * r1 + dstTerm4;
				shiftedDenominator = params[6][0] * px + params[7][0] * py + h33;
				dx = ((params[0][0] * px + params[1][0] * py + params[2][0]) / shiftedDenominator - cx)
						/ dstShifted + cx;
				dy = ((params[3][0] * px + params[4][0] * py + params[5][0]) / shiftedDenominator - cy)
						/ dstShifted + cy;
				jacobian[2 * m][8] = (ex - dx) / (2 * localFactor);
				jacobian[2 * m + 1][8] = (ey - dy) / (2 * localFactor);

				localFactor = params[9][0] * eps;
				if (localFactor == 0) {
					localFactor = eps / unit;
				}
				scale3 = 1 - params[8][0] - (params[9][0] + localFactor);
				srcShifted = scale3 + srcTerm2 + (params[9][0] + localFactor) * r * r * r * r;
				px = srcShifted * xs + cx;
				py = srcShifted * ys + cy;
				dstShifted = scale3 + dstTerm2 + (params[9][0] + localFactor) * r1 * r1 * r1 * r1;
				shiftedDenominator = params[6][0] * px + params[7][0] * py + h33;
				ex = ((params[0][0] * px + params[1][0] * py + params[2][0]) / shiftedDenominator - cx)
						/ dstShifted + cx;
				ey = ((params[3][0] * px + params[4][0] * py + params[5][0]) / shiftedDenominator - cy)
						/ dstShifted + cy;
				scale3 = 1 - params[8][0] - (params[9][0] - localFactor);
				srcShifted = scale3 + srcTerm2 + (params[9][0] - localFactor) * r * r * r * r;
				px = srcShifted * xs + cx;
				py = srcShifted * ys + cy;
				dstShifted = scale3 + dstTerm2 + (params[9][0] - localFactor) * r1 * r1 * r1 * r1;
				shiftedDenominator = params[6][0] * px + params[7][0] * py + h33;
				dx = ((params[0][0] * px + params[1][0] * py + params[2][0]) / shiftedDenominator - cx)
						/ dstShifted + cx;
				dy = ((params[3][0] * px + params[4][0] * py + params[5][0]) / shiftedDenominator - cy)
						/ dstShifted + cy;
				jacobian[2 * m][9] = (ex - dx) / (2 * localFactor);
				jacobian[2 * m + 1][9] = (ey - dy) / (2 * localFactor);
			}

			if (isCancelled()) {
				return null;
			}

			// calculate J^t * R to use in solving normal equations
			double[][] jtr = MatrixOperations.multiplyMatrices(MatrixOperations.transpose(jacobian), approximationError, false, false);

			double[][] jtrT = MatrixOperations.transpose(jtr);
			// g^T g with g = jtr, the numerator of the steepest-descent step length.
			double[][] rjjr = MatrixOperations.multiplyMatrices(jtrT, jtr, false, false);

			// This product serves as the Gauss-Newton approximation of the Hessian in every
			// formula that follows.
			double[][] jtj = MatrixOperations.multiplyMatrices(jacobian, null, true, false);

			// g^T (J^T J) g, the model curvature along g.
			double[][] rtjjtr = MatrixOperations.multiplyMatrices(jtrT,
					MatrixOperations.multiplyMatrices(jtj, jtr, false, false), false, false);

			// steepest descent step
			double[][] b = new double[params.length][1];
			for (int i = 0; i < params.length; i++) {
				// b is the negated Cauchy step: its length g^T g / g^T J^T J g minimizes the
				// quadratic model along the gradient direction. The parameter update subtracts the
				// step, which turns b back into a move along +jtr.
				b[i][0] = -(rjjr[0][0] / rtjjtr[0][0]) * jtr[i][0];
			}

			double bNorm = DistanceUtils.normOfFirstColumn(b);

			// When J^T J cannot be inverted, only the steepest-descent step is used.
			boolean useoldmethod = true;

			// solve the normal equations with matrix inversion
			double[][] jtjInv = MatrixOperations.invertMatrix(jtj);

			if (jtjInv == null) {
				useoldmethod = false;
			}

			double[][] a = new double[params.length][1];
			if (useoldmethod) {
				// Gauss-Newton step
				double[][] gaussNewton = MatrixOperations.multiplyMatrices(jtjInv, jtr, false, false);
				for (int i = 0; i < params.length; i++) {
					gaussNewton[i][0] = -gaussNewton[i][0];
				}

				if (isCancelled()) {
					return null;
				}

				// If the Cauchy step already reaches the trust radius, it is shortened to length
				// delta. For example, bNorm = 0.004 with delta = 0.001 scales it by 0.25.
				if (bNorm >= delta) {
					double stepScale = delta / bNorm;

					for (int i = 0; i < params.length; i++) {
						a[i][0] = stepScale * b[i][0];
					}
				} else {

					// move from the steepest descent step towards the Gauss-Newton step (dogleg)
					double[][] d = new double[params.length][1];
					for (int i = 0; i < params.length; i++) {
						d[i][0] = gaussNewton[i][0] - b[i][0];
					}

					double dnorm = DistanceUtils.normOfFirstColumn(d);

					// Moving along d by (delta - bNorm) / dnorm keeps the step norm at most delta.
					// For example, bNorm = 0.0004, delta = 0.001 and dnorm = 0.0012 give 0.5,
					// halfway to the Gauss-Newton step.
					double stepScale = (delta - bNorm) / dnorm;

					stepScale += 1;

					// A fraction above 1 means the full Gauss-Newton step already fits inside the
					// radius. The cap at 2 makes a equal the Gauss-Newton step exactly.
					if (stepScale > 2.0) {
						stepScale = 2.0;
					}

					for (int i = 0; i < params.length; i++) {
						a[i][0] = b[i][0] + (stepScale - 1) * d[i][0];
					}

					d = null;
				}
			} else {
				if (isCancelled()) {
					return null;
				}

				if (bNorm >= delta) {
					double stepScale = delta / bNorm;

					for (int i = 0; i < params.length; i++) {
						a[i][0] = stepScale * b[i][0];
					}
				} else {
					// Without an inverse, the Cauchy step is taken whole when it lies inside the
					// radius.
					double stepScale = 1.0;

					for (int i = 0; i < params.length; i++) {
						a[i][0] = stepScale * b[i][0];
					}
				}
			}

			// reduction predicted by the quadratic model
			double[][] stepT = MatrixOperations.transpose(a);
			double[][] deltalta = MatrixOperations.multiplyMatrices(stepT, jtr, false, false);
			double[][] curvature = MatrixOperations.multiplyMatrices(stepT,
					MatrixOperations.multiplyMatrices(jtj, a, false, false), false, false);
			// Reduction predicted by the quadratic model for the applied step p = -a: p^T J^T r -
			// 0.5 p^T J^T J p.
			double deltalca = -deltalta[0][0] - 0.5 * curvature[0][0];

			// copy parameters into new array
			double[][] paramsNew = new double[params.length][params[0].length];
			for (int i = 0; i < a.length; i++) {
				// Subtracting a applies the descent step. params itself is left untouched until
				// the step is accepted.
				paramsNew[i][0] = params[i][0] - a[i][0];
			}

			if (isCancelled()) {
				return null;
			}

			double ok_ratio = halfSquaredError(scaledSrc, scaledDst, params, cx, cy, h33, radius)
					- halfSquaredError(scaledSrc, scaledDst, paramsNew, cx, cy, h33, radius);

			// The ratio of actual to predicted reduction measures how well the quadratic model
			// matched the true error.
			ok_ratio = ok_ratio / deltalca;

			// A step is accepted when the ratio is above 0.25, and the radius doubles when the
			// ratio is above 0.75. A rejected step halves delta and leaves params unchanged.
			if (ok_ratio > 0.25) {

				error = reprojectionError(scaledSrc, scaledDst, paramsNew, cx, cy, h33, radius);

				if (ok_ratio > 0.75) {
					delta = delta * 2;
				}

				params = paramsNew;

				// The loop stops once the RMS error changes by under one part in 10^7 between
				// accepted steps.
				double relError = Math.abs((error - previousError) / error);

				// check stopping parameters
				if (relError < 0.0000001) {
					break;
				}
			} else {
				delta = delta / 2;
				// check stopping parameters
				if (delta < 0.0000000001) {
					break;
				}
			}

		}

		if (isCancelled()) {
			return null;
		}

		// convert homography matrix to a SimpleMatrix object
		double[][] converter = new double[3][3];
		converter[0][0] = params[0][0];
		converter[0][1] = params[1][0];
		converter[0][2] = params[2][0];
		converter[1][0] = params[3][0];
		converter[1][1] = params[4][0];
		converter[1][2] = params[5][0];
		converter[2][0] = params[6][0];
		converter[2][1] = params[7][0];
		converter[2][2] = h33;

		// undo the point scaling
		SimpleMatrix simpleConverter = new SimpleMatrix(converter);
		// K2^-1 * H * K maps pixel source points to pixel destination points, undoing the scaling
		// applied to both sets before the fit.
		SimpleMatrix h3MatrixP = CMatrix.mult(simpleConverter);
		tempH = h3MatrixP.mult(AMatrix);

		// create a double[][] from the result
		double[][] newHomog = MatrixOperations.simpleMatrixToArray(tempH);

		double[][] finalParams = new double[params.length][1];
		finalParams[0][0] = newHomog[0][0];
		finalParams[1][0] = newHomog[0][1];
		finalParams[2][0] = newHomog[0][2];
		finalParams[3][0] = newHomog[1][0];
		finalParams[4][0] = newHomog[1][1];
		finalParams[5][0] = newHomog[1][2];
		finalParams[6][0] = newHomog[2][0];
		finalParams[7][0] = newHomog[2][1];

		// The last row of K2^-1 is unscaled and K's last column is [0, 0, 1], so this entry comes
		// out equal to h33.
		double finalH33 = newHomog[2][2];

		// center and radius in image coordinates
		double xCoord = cx / scaling;
		double yCoord = cy / scaling;
		double radiusFinal = radius / scaling;

		// The coefficients need no conversion, since r is scale invariant.
		finalParams[8][0] = params[8][0];
		finalParams[9][0] = params[9][0];

		if (isCancelled()) {
			return null;
		}

		// error of the final model on the original points
		double totalError = reprojectionError(this.srcPoints, this.dstPoints, finalParams, xCoord, yCoord, finalH33, radiusFinal);

		if (isCancelled()) {
			return null;
		}

		// Rows 0 and 1 get identical contents. Entry 0 is the center x, 1 the center y, 2 the
		// constant term 1 - a1 - a2, 4 the r^2 coefficient, 6 the r^4 coefficient and 9 the
		// radius; every other entry stays 0.
		double[][] toReturn = new double[3][];
		toReturn[0] = new double[10];
		toReturn[1] = new double[10];
		toReturn[2] = new double[1];
		toReturn[2][0] = totalError;

		toReturn[0][0] = xCoord;
		toReturn[0][1] = yCoord;
		toReturn[0][2] = 1 - finalParams[8][0] - finalParams[9][0];
		toReturn[0][4] = finalParams[8][0];
		toReturn[0][6] = finalParams[9][0];
		toReturn[0][9] = radiusFinal;

		toReturn[1][0] = xCoord;
		toReturn[1][1] = yCoord;
		toReturn[1][2] = 1 - finalParams[8][0] - finalParams[9][0];
		toReturn[1][4] = finalParams[8][0];
		toReturn[1][6] = finalParams[9][0];
		toReturn[1][9] = radiusFinal;

		return toReturn;
	}

	/**
	 * The root mean square reprojection error for the given parameters.
	 * 
	 * @param source
	 *            - source points
	 * @param destination
	 *            - destination points
	 * @param params
	 *            - homography entries h11..h32 followed by the two distortion coefficients
	 * @param cx
	 *            - x of the distortion center
	 * @param cy
	 *            - y of the distortion center
	 * @param scale
	 *            - homography entry h33
	 * @param radius
	 *            - normalizing radius
	 */
	private static double reprojectionError(double[][] source, double[][] destination, double[][] params, double cx, double cy, double scale, double radius) {

		// Iterates over source.length, so destination must have at least that many rows.
		double totalError = 0;
		double factor;

		double r;
		// The constant term is computed once, since it depends only on the two coefficients.
		double scale2 = 1 - params[8][0] - params[9][0];

		for (int m = 0; m < source.length; m++) {
			double xs, ys, xd, yd;

			xs = source[m][0] - cx;
			ys = source[m][1] - cy;

			// r is normalized by radius, so the factor at r = 1 always equals 1.
			r = Math.sqrt(xs * xs + ys * ys) / radius;
			factor = scale2 + params[8][0] * r * r + params[9][0] * r * r * r * r;

			double obsX = factor * xs + cx;
			double obsY = factor * ys + cy;

			xd = destination[m][0] - cx;
			yd = destination[m][1] - cy;

			r = Math.sqrt(xd * xd + yd * yd) / radius;
			double dstFactor = scale2 + params[8][0] * r * r + params[9][0] * r * r * r * r;

			// scale plays the role of h33 in the denominator.
			double denominator = params[6][0] * obsX + params[7][0] * obsY + scale;

			final double predictedX = ((params[0][0] * obsX + params[1][0] * obsY + params[2][0]) / denominator - cx) / dstFactor + cx;
			final double predictedY = ((params[3][0] * obsX + params[4][0] * obsY + params[5][0]) / denominator - cy) / dstFactor + cy;

			double errorX = destination[m][0] - predictedX;
			double errorY = destination[m][1] - predictedY;

			totalError += errorX * errorX + errorY * errorY;
		}

		// The mean is over points, not coordinates. For example, errors (3, 4) and (0, 0) sum to
		// 25, giving sqrt(25 / 2) ≈ 3.54.
		return Math.sqrt(totalError / source.length);
	}

	/**
	 * Half the sum of squared reprojection errors for the given parameters.
	 */
	private static double halfSquaredError(double[][] source, double[][] destination, double[][] params, double cx, double cy, double scale, double radius) {

		// Uses the same forward model as reprojectionError, but returns 0.5 * sum of squared
		// errors, the quantity the trust-region model predicts.
		double scale2 = 1 - params[8][0] - params[9][0];
		double halfSquaredError = 0;
		double factor;

		double r;

		for (int m = 0; m < source.length; m++) {
			double xs, ys, xd, yd;

			xs = source[m][0] - cx;
			ys = source[m][1] - cy;

			r = Math.sqrt(xs * xs + ys * ys) / radius;
			factor = scale2 + params[8][0] * r * r + params[9][0] * r * r * r * r;

			double obsX = factor * xs + cx;
			double obsY = factor * ys + cy;

			xd = destination[m][0] - cx;
			yd = destination[m][1] - cy;

			r = Math.sqrt(xd * xd + yd * yd) / radius;
			double dstFactor = scale2 + params[8][0] * r * r + params[9][0] * r * r * r * r;

			double denominator = params[6][0] * obsX + params[7][0] * obsY + scale;

			final double predictedX = ((params[0][0] * obsX + params[1][0] * obsY + params[2][0]) / denominator - cx) / dstFactor + cx;
			final double predictedY = ((params[3][0] * obsX + params[4][0] * obsY + params[5][0]) / denominator - cy) / dstFactor + cy;

			double errorX = destination[m][0] - predictedX;
			double errorY = destination[m][1] - predictedY;

			halfSquaredError = halfSquaredError + errorX * errorX + errorY * errorY;
		}

		// For errors (3, 4) and (0, 0) this returns 12.5.
		return 0.5 * halfSquaredError;
	}

	/**
	 * When this task is complete or canceled, this is called. Here, the class's fields are set to null so they will be
	 * reclaimed during garbage collection.
	 */
	@Override
	public void done() {
		// SwingWorker invokes done on the event dispatch thread after doInBackground returns or
		// the task is cancelled. The result already produced is not affected by clearing these
		// arrays.
		this.srcPoints = null;
		this.dstPoints = null;
	}

	@Override
	protected Object doInBackground() {
		// Runs on the worker thread. The returned array, or null, becomes the value of get.
		return computeDistortion();
	}
}
