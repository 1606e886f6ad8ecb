package unnamed;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * DistortionEstimator estimates a homography between two point sets together
 * with a single radial distortion term. It uses a trust region (dogleg)
 * optimisation with central-difference derivatives and runs in the background.
 */
public class DistortionEstimator extends SwingWorker {
	/**
	 * Both point arrays are read in step: pair i of sourcePoints matches pair i of targetPoints,
	 * and targetPoints must have at least as many rows as sourcePoints.
	 */
	private double[][] sourcePoints;
	private double[][] targetPoints;
	private int imageWidth;
	private int imageHeight;

	public DistortionEstimator(double[][] sourcePoints, double[][] targetPoints,
			int imageWidth, int imageHeight) {
		this.sourcePoints = sourcePoints;
		this.targetPoints = targetPoints;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	/**
	 * Performs the estimation of the homography and the radial distortion term
	 * using whole image coordinates.
	 * 
	 * @return the distortion parameters for both point sets followed by the RMS
	 *         error, or null if cancelled or no estimate could be made
	 */
	protected double[][] estimateDistortion() {
		if (isCancelled()) {
			return null;
		}
		// Eleven or more pairs are needed; with ten or fewer the identity parameters come back
		// with an RMS error of -1 to mark that no fit was made.
		if (sourcePoints.length <= 10) {
			return new double[][] {
					LensDistortion.IDENTITY_PARAMS,
					LensDistortion.IDENTITY_PARAMS,
					new double[] { -1 } };
		}
		// Nine parameters: p[0..7] are the first eight homography entries and p[8] is the radial
		// term; the ninth homography entry is held fixed as h22.
		final int size = 9;
		double[][] p = new double[size][1];

		double focalLength = 1;

		double[] sourceCenter = DistanceUtils
				.imageCenter(imageWidth, imageHeight);
		// scale factor: inverse of the mean distance of the source points from the image centre
		focalLength /= DistanceUtils.meanDistanceTo(sourcePoints, sourceCenter);		
		// Kept so the centre, half diagonal and error can be mapped back to pixel units at the
		// end; for a mean distance of 250 px the scale is 0.004.
		final double initialFocalLength = focalLength;

		double[][] intrinsic = new double[3][3];
		intrinsic[0][0] = focalLength;
		intrinsic[1][1] = focalLength;
		intrinsic[2][2] = 1;
		intrinsic[0][2] = 0;	
		intrinsic[1][2] = 0;	
		SimpleMatrix intrinsicSimple = new SimpleMatrix(intrinsic);

		//Normalize the input coordinates so that mean distance is 1.
		double[][] sourcePointsHomogenous = new double[sourcePoints.length][3];
		for (int i = 0; i < sourcePoints.length; i++) {
			sourcePointsHomogenous[i][0] = sourcePoints[i][0];
			sourcePointsHomogenous[i][1] = sourcePoints[i][1];
			sourcePointsHomogenous[i][2] = 1d;
		}
		sourcePointsHomogenous = MatrixOperations.transformPoints(intrinsic,
				sourcePointsHomogenous);

		double[][] targetPointsHomogenous = null;

		intrinsic = new double[3][3];
		intrinsic[0][0] = focalLength;
		intrinsic[1][1] = focalLength;
		intrinsic[2][2] = 1;

		intrinsic[0][2] = 0;	
		intrinsic[1][2] = 0;	
		SimpleMatrix intrinsicInvSimple;
		try {
			// The scaling matrix is built a second time so that its inverse can undo the
			// normalisation of the final homography.
			intrinsicInvSimple = new SimpleMatrix(intrinsic)
			.invert();
		} catch (SingularMatrixException e2) {
			return null;
		}

		//normalize target points
		targetPointsHomogenous = new double[targetPoints.length][3];
		for (int i = 0; i < targetPoints.length; i++) {
			targetPointsHomogenous[i][0] = targetPoints[i][0];
			targetPointsHomogenous[i][1] = targetPoints[i][1];
			targetPointsHomogenous[i][2] = 1d;
		}
		targetPointsHomogenous = MatrixOperations.transformPoints(intrinsic, targetPointsHomogenous);
		intrinsic = null;

		//initialize undistortion parameters, etc
		final double xc = focalLength * sourceCenter[0];
		final double yc = focalLength * sourceCenter[1];
		final double halfDiagonal = focalLength * DistanceUtils.halfDiagonal(imageWidth,imageHeight);
		sourceCenter = null;

		// Initial value of the radial distortion term
		p[8][0] = 0.000001;

		if (isCancelled()) {
			return null;
		}

		final double[][]xsu = new double[sourcePointsHomogenous.length][2];
		final double[][] ysu = new double[targetPointsHomogenous.length][2];
		// With k = 1 - p8 the radial factor is 1 at the centre and exactly 1 again where the
		// distance equals the half diagonal, so points on that circle do not move.
		double ex, ey, norm, r, s,x,y,k = (1 - p[8][0]); 
		// Both point sets are undistorted with the same starting term before the linear homography
		// fit.
		for (int i = 0; i < sourcePointsHomogenous.length; i++) {
			ex = sourcePointsHomogenous[i][0] - xc;
			ey = sourcePointsHomogenous[i][1] - yc;
			norm = Math.sqrt(ex * ex + ey * ey) / (halfDiagonal);

			r = k + (p[8][0] * norm * norm);
			xsu[i][0] = ((r) * ex) + xc;
			xsu[i][1] = ((r) * ey) + yc;

			x = targetPointsHomogenous[i][0] - xc;
			y = targetPointsHomogenous[i][1] - yc;
			norm = Math.sqrt(x * x + y * y) / (halfDiagonal);
			s = k + (p[8][0] * norm * norm);
			ysu[i][0] = (s * x) + xc;
			ysu[i][1] = (s * y) + yc;
		}

		//Estimate H with normalized parameters and no radial distortion
		final double[][] H = HomographyUtil.estimateHomography(xsu, ysu);
		if (H == null) {
			// A degenerate H is not acceptable
			return null;
		}

		// Transfer the elements of H so as to fill the homography portion of p
		p[0][0] = H[0][0];
		p[1][0] = H[0][1];
		p[2][0] = H[0][2];
		p[3][0] = H[1][0];
		p[4][0] = H[1][1];
		p[5][0] = H[1][2];
		p[6][0] = H[2][0];
		p[7][0] = H[2][1];
		// h22 stays fixed as the scale of the homography; only the other eight entries are
		// optimised.
		final double h22 = H[2][2];

		if (isCancelled()) {
			return null;
		}

		// First guess at the value of the objective
		double Fprev = rmsError(sourcePointsHomogenous, targetPointsHomogenous, p, xc, yc, h22, halfDiagonal);

		// Relative step for the central-difference derivatives
		double step = 0.00001;

		// Trust region
		double trustRegion = 0.001;

		// Objective value
		double F = Fprev;

		/* Loop until the fractional change of the objective or the trust region
		 * becomes small, or the iteration limit is reached.
		 */
		if (isCancelled()) {
			return null;
		}

		double[][] g, Hess, dp, r2;

		double numerator,denominator,x2,y2,v;
		double sourceNorm, perturbedDenominator, xShifted, yShifted, plusX, plusY, minusX, minusY;
		// At most 10000 iterations; each one builds a dense Jacobian with 2n rows and 9 columns.
		for (int iter = 0; iter < 10000; iter++) {
			if (isCancelled()) {
				return null;
			}

			Fprev = F;
			r2 = new double[sourcePointsHomogenous.length * 2][1];

			/*
			 * Residuals between the target points and the source points mapped
			 * by the current parameters.
			 */
			k = (1 - p[8][0]);
			for (int i = 0; i < sourcePointsHomogenous.length; i++) {
				ex = sourcePointsHomogenous[i][0] - xc;
				ey = sourcePointsHomogenous[i][1] - yc;
				norm = Math.sqrt(ex * ex + ey * ey) / (halfDiagonal);

				r = k + (p[8][0] * norm * norm);
				x = ((r) * ex) + xc;
				y = ((r) * ey) + yc;

				ex = targetPointsHomogenous[i][0] - xc;
				ey = targetPointsHomogenous[i][1] - yc;
				norm = Math.sqrt(ex * ex + ey * ey) / (halfDiagonal);
				s = k + (p[8][0] * norm * norm);

				//Compute objective
				numerator = (x * p[0][0]) + (y * p[1][0]) + p[2][0];
				denominator = (x * p[6][0]) + (y * p[7][0]) + (h22);

				x2 = (numerator / denominator - xc) / s  + xc;
				y2 = ((x * p[3][0]) + (y * p[4][0]) + p[5][0]) / denominator;
				y2 = (y2 - yc) / s + yc;
				// Rows alternate x and y: row 2i is the x residual of pair i and row 2i+1 its y
				// residual.
				r2[i * 2][0] = targetPointsHomogenous[i][0] - x2;
				r2[(i * 2) + 1][0] = targetPointsHomogenous[i][1] - y2;
			}

			if (isCancelled()) {
				return null;
			}
			/* Jacobian computation.
			 * Every parameter gets a central-difference derivative of the mapped point.
			 */
			final double[][] J = new double[sourcePointsHomogenous.length * 2][size];
			for (int i = 0; i < sourcePointsHomogenous.length; i++) {
				k = (1 - p[8][0]);
				ex = sourcePointsHomogenous[i][0] - xc;
				ey = sourcePointsHomogenous[i][1] - yc;
				sourceNorm = Math.sqrt(ex * ex + ey * ey) / (halfDiagonal);

				r = k + (p[8][0] * sourceNorm * sourceNorm);
				x = ((r) * ex) + xc;
				y = ((r) * ey) + yc;

				x2 = targetPointsHomogenous[i][0] - xc;
				y2 = targetPointsHomogenous[i][1] - yc;
				norm = Math.sqrt(x2 * x2 + y2 * y2) / (halfDiagonal);
				s = k + (p[8][0] * norm * norm);
				// Parameters 0 to 5 leave the denominator unchanged, so it is computed once per
				// point here.
				denominator = (x * p[6][0]) + (y * p[7][0]) + (h22);

				//Partial derivative with respect to p[0][0]
				v = p[0][0] * step;
				plusX = ((((p[0][0] + v) * x) + (p[1][0] * y) + p[2][0]) / denominator - xc) / s + xc;
				minusX = ((((p[0][0] - v) * x) + (p[1][0] * y) + p[2][0]) / denominator - xc) / s + xc;

				// p0 to p2 only affect the x coordinate and p3 to p5 only the y coordinate, so the
				// other Jacobian entries for them stay zero.
				J[2 * i][0] = (plusX - minusX) / (2 * v);

				// Partial derivative with respect to p[1][0]
				v = p[1][0] * step;
				plusX = (((p[0][0] * x) + ((p[1][0] + v) * y) + p[2][0]) / denominator - xc) / s + xc;
				minusX = (((p[0][0] * x) + ((p[1][0] - v) * y) + p[2][0]) / denominator - xc) / s + xc;

				J[2 * i][1] = (plusX - minusX) / (2 * v);

				// Partial derivative with respect to p[2][0]
				v = p[2][0] * step;
				plusX = (((p[0][0] * x) + (p[1][0] * y) + (p[2][0] + v)) / denominator - xc) / s + xc;
				minusX = (((p[0][0] * x) + (p[1][0] * y) + (p[2][0] - v)) / denominator - xc) / s + xc;

				J[2 * i][2] = (plusX - minusX) / (2 * v);

				// Partial derivative with respect to p[3][0]
				v = p[3][0] * step;
				plusY = ((((p[3][0] + v) * x) + (p[4][0] * y) + p[5][0]) / denominator - yc) / s + yc;
				minusY = ((((p[3][0] - v) * x) + (p[4][0] * y) + p[5][0]) / denominator - yc) / s + yc;

				J[(2 * i) + 1][3] = (plusY - minusY) / (2 * v);

				// Partial derivative with respect to p[4][0]
				v = p[4][0] * step;
				plusY = (((p[3][0] * x) + ((p[4][0] + v) * y) + p[5][0]) / denominator - yc) / s + yc;
				minusY = (((p[3][0] * x) + ((p[4][0] - v) * y) + p[5][0]) / denominator - yc) / s + yc;

				J[(2 * i) + 1][4] = (plusY - minusY) / (2 * v);

				// Partial derivative with respect to p[5][0]
				v = p[5][0] * step;
				plusY = (((p[3][0] * x) + (p[4][0] * y) + (p[5][0] + v)) / denominator - yc) / s + yc;
				minusY = (((p[3][0] * x) + (p[4][0] * y) + (p[5][0] - v)) / denominator - yc) / s + yc;

				J[(2 * i) + 1][5] = (plusY - minusY) / (2 * v);

				// Partial derivative with respect to p[6][0]
				v = p[6][0] * step;
				perturbedDenominator = ((p[6][0] + v) * x) + (p[7][0] * y) + (h22);
				plusX = (((p[0][0] * x) + (p[1][0] * y) + p[2][0]) / perturbedDenominator - xc) / s + xc;
				plusY = (((p[3][0] * x) + (p[4][0] * y) + p[5][0]) / perturbedDenominator - yc) / s + yc;
				perturbedDenominator = ((p[6][0] - v) * x) + (p[7][0] * y) + (h22);
				minusX = (((p[0][0] * x) + (p[1][0] * y) + p[2][0]) / perturbedDenominator - xc) / s + xc;
				minusY = (((p[3][0] * x) + (p[4][0] * y) + p[5][0]) / perturbedDenominator - yc) / s + yc;

				J[(2 * i)][6] = (plusX - minusX) / (2 * v);
				J[2 * i + 1][6] = (plusY - minusY) / (2 * v);

				// Partial derivative with respect to p[7][0]
				v = p[7][0] * step;
				perturbedDenominator = (p[6][0] * x) + ((p[7][0] + v) * y) + (h22);
				plusX = (((p[0][0] * x) + (p[1][0] * y) + p[2][0]) / perturbedDenominator - xc) / s + xc;
				plusY = (((p[3][0] * x) + (p[4][0] * y) + p[5][0]) / perturbedDenominator - yc) / s + yc;
				perturbedDenominator = (p[6][0] * x) + ((p[7][0] - v) * y) + (h22);
				minusX = (((p[0][0] * x) + (p[1][0] * y) + p[2][0]) / perturbedDenominator - xc) / s + xc;
				minusY = (((p[3][0] * x) + (p[4][0] * y) + p[5][0]) / perturbedDenominator - yc) / s + yc;

				J[(2 * i)][7] = (plusX - minusX) / (2 * v);
				J[2 * i + 1][7] = (plusY - minusY) / (2 * v);

				// partial derivative with respect to p[8][0]
				v = p[8][0] * step;
				// Only p8 has a fallback to an absolute step when the relative step is zero.
				if (v == 0) {
					v = step / 1;
				}
				// Changing p8 also changes k = 1 - p8, so both the source undistortion and the
				// target factor s are recomputed for each side of the difference.
				k = (1 - (p[8][0] + v));
				r = k + ((p[8][0] + v) * sourceNorm * sourceNorm);
				xShifted = ((r) * ex) + xc;
				yShifted = ((r) * ey) + yc;
				s = k + ((p[8][0] + v) * norm * norm);
				perturbedDenominator = (p[6][0] * xShifted) + (p[7][0] * yShifted) + (h22);
				plusX = (((p[0][0] * xShifted) + (p[1][0] * yShifted) + p[2][0]) / perturbedDenominator - xc) / s + xc;
				plusY = (((p[3][0] * xShifted) + (p[4][0] * yShifted) + p[5][0]) / perturbedDenominator - yc) / s + yc;

				k = (1 - (p[8][0] - v));
				r = k + ((p[8][0] - v) * sourceNorm * sourceNorm);
				xShifted = ((r) * ex) + xc;
				yShifted = ((r) * ey) + yc;
				s = k + ((p[8][0] - v) * norm * norm);
				perturbedDenominator = (p[6][0] * xShifted) + (p[7][0] * yShifted) + (h22);
				minusX = (((p[0][0] * xShifted) + (p[1][0] * yShifted) + p[2][0]) / perturbedDenominator - xc) / s + xc;
				minusY = (((p[3][0] * xShifted) + (p[4][0] * yShifted) + p[5][0]) / perturbedDenominator - yc) / s + yc;

				J[2 * i][8] = (plusX - minusX) / (2 * v);
				J[2 * i + 1][8] = (plusY - minusY) / (2 * v);
			}//Done generating Jacobian
			if (isCancelled()) {
				return null;
			}

			// gradient estimation
			g = MatrixOperations.multiplyMatrices(
					MatrixOperations.transpose(J), r2, false, false);
			r2 = null;

			final double[][] gTransposed = MatrixOperations.transpose(g);
			final double[][] gTg = MatrixOperations.multiplyMatrices(gTransposed, g, false, false);

			//Compute Hessian
			Hess = MatrixOperations.multiplyMatrices(J, null, true, false);
			final double[][] gTHg = MatrixOperations.multiplyMatrices(gTransposed,
					MatrixOperations.multiplyMatrices(Hess, g, false, false), false, false);

			// Step to the Cauchy point
			final double[][] cauchyStep = new double[p.length][1];
			for (int i = 0; i < p.length; i++) {
				// The Cauchy step is -(gᵀg / gᵀHg)·g; when gᵀHg is zero it becomes non-finite.
				cauchyStep[i][0] = -(gTg[0][0] / gTHg[0][0]) * g[i][0];
			}
			final double distanceToCauchyPoint = DistanceUtils.normOfFirstColumn(cauchyStep);
			//Invert Hessian to compute the dogleg
			boolean isInverseHessian = true;	//something to know if inverse Hessian exists
			double[][] inverseHessian_d = MatrixOperations.invertMatrix(Hess);
			if (inverseHessian_d == null) {
				isInverseHessian = false;
			}
			dp = new double[p.length][1];
			if (isInverseHessian) {//Determine step by dogleg method
				//Get Newton point
				final double[][] newtonStep = MatrixOperations.multiplyMatrices(inverseHessian_d, g, false, false);
				for (int i = 0; i < p.length; i++) {
					newtonStep[i][0] = -newtonStep[i][0];
				}
				if (isCancelled()) {
					return null;
				}

				// Cauchy point outside the trust region: shorten the Cauchy step
				if (distanceToCauchyPoint >= trustRegion) {
					// The Cauchy step is shortened to exactly the trust region radius.
					final double trustRadjusted = trustRegion / distanceToCauchyPoint;
					for (int i = 0; i < p.length; i++) {
						dp[i][0] = trustRadjusted * cauchyStep[i][0];
					}					
				} else { //Implement the dogleg method
					// Vector connecting Cauchy to Newton point
					final double[][]dog = new double[p.length][1]; 
					for (int i =0; i < p.length; i++){
						dog[i][0] = newtonStep[i][0] - cauchyStep[i][0];
					}
					// Move along the dog leg by the remaining trust region, at most up to the Newton point
					double tau = (trustRegion - distanceToCauchyPoint) / DistanceUtils.normOfFirstColumn(dog) + 1;
					if (tau > 2) {
						tau = 2;
					}
					for (int i = 0; i < p.length ; i++) {
						dp[i][0] = cauchyStep[i][0] + (tau - 1) * dog[i][0];
					}
				}
			} else {
				if (isCancelled()) {
					return null;
				}
				// Step is based on the Cauchy step only (since Hessian is non-invertible)
				if (distanceToCauchyPoint >= trustRegion) {
					final double trustRadjusted = trustRegion / distanceToCauchyPoint;
					for (int i = 0; i < p.length; i++) {
						dp[i][0] = trustRadjusted * cauchyStep[i][0];
					}
				} else {
					// Inside the trust region without an inverse Hessian the full Cauchy step is
					// taken.
					final double linearAdjusted = 1;
					for (int i = 0; i < p.length; i++) {
						dp[i][0] = linearAdjusted * cauchyStep[i][0];
					}
				}
			}
			inverseHessian_d = null;

			//Estimate the change to the objective
			final double[][] dpTransposed = MatrixOperations.transpose(dp);
			final double[][] gradientTerm = MatrixOperations.multiplyMatrices(dpTransposed, g, false, false);
			final double[][] curvatureTerm = MatrixOperations.multiplyMatrices(dpTransposed,
					MatrixOperations.multiplyMatrices(Hess,
							dp, false, false), false, false);	//this is just a number (not a matrix!)
			// Predicted change of the quadratic model for the step dp; its sign must agree with
			// dF_actual for the ratio test to accept the step.
			double dF_estimate = -gradientTerm[0][0] - (0.5 * curvatureTerm[0][0]) ;

			//Update the parameter estimates
			double[][] pnew = new double[p.length][p[0].length];
			for (int i = 0; i < dp.length; i++) {
				// The step is subtracted, matching the residual sign target minus mapped point,
				// whose gradient is -Jᵀr.
				pnew[i][0] = (p[i][0] - dp[i][0]);
			}
			dp = null;
			g = null;
			Hess = null;
			if (isCancelled()) {
				return null;
			}

			// Both errors use squaredError, the same half-sum-of-squares objective the quadratic
			// model predicts.
			double newFrmsError = squaredError(sourcePointsHomogenous, targetPointsHomogenous, p, xc, yc, h22, halfDiagonal);
			double newFrmsError2 = squaredError(sourcePointsHomogenous, targetPointsHomogenous, pnew, xc, yc, h22, halfDiagonal);
			double dF_actual = newFrmsError  - newFrmsError2;

			//Select whether to update according to trust updating algorithm
			if ((dF_actual / dF_estimate) > 0.25) {
				F =  rmsError(sourcePointsHomogenous, targetPointsHomogenous, pnew, xc, yc, h22, halfDiagonal);
				if ((dF_actual / dF_estimate) > 0.75) {
					trustRegion *= 2;
				}
				p = pnew;
				pnew = null;
				// Terminate if fractional change is small
				if ((Math.abs((F - Fprev) / F)) < 0.0000001) {
					break;
				}
			} else {
				trustRegion /= 2;
				// Terminate if the trust region has collapsed completely
				if (trustRegion < 0.0000000001) {
					break;
				}
			}
		} // end iterations
		if (isCancelled()) {
			return null;
		}
		double[][] homography = new double[3][3];
		homography[0][0] = p[0][0];		
		homography[0][1] = p[1][0];		
		homography[0][2] = p[2][0];		
		homography[1][0] = p[3][0];		
		homography[1][1] = p[4][0];		
		homography[1][2] = p[5][0];		
		homography[2][0] = p[6][0];		
		homography[2][1] = p[7][0];		
		homography[2][2] = h22;
		// Undoing the normalisation as inverse scale times H times scale gives the homography in
		// pixel coordinates.
		SimpleMatrix homography_ss = intrinsicInvSimple.mult(new SimpleMatrix(homography));
		homography_ss = homography_ss.mult(intrinsicSimple);
		intrinsicSimple = null;
		intrinsicInvSimple = null;
		homography = MatrixOperations.simpleMatrixToArray(homography_ss);
		homography_ss = null;
		double[][] p3=new double[p.length][1];
		p3[0][0] = homography[0][0];		
		p3[1][0] = homography[0][1];		
		p3[2][0] = homography[0][2];		
		p3[3][0] = homography[1][0];		
		p3[4][0] = homography[1][1];		
		p3[5][0] = homography[1][2];		
		p3[6][0] = homography[2][0];		
		p3[7][0] = homography[2][1];
		double h33 = homography[2][2];
		// Centre and half diagonal are returned in pixel units by dividing out the initial scale.
		double xc2 = xc / initialFocalLength;
		double yc2 = yc / initialFocalLength;
		double halfDiagonal2 = halfDiagonal / initialFocalLength;
		// The radial term needs no rescaling because the distance is measured relative to the half
		// diagonal.
		p3[8][0] = p[8][0];
		homography = null;
		if (isCancelled()) {
			return null;
		}
		//estimate error in original pixel space without any normalizing
		sourcePointsHomogenous = null;
		targetPointsHomogenous = null;
		p = null;
		// The final error is measured on the unnormalised input points, so it is in pixels.
		F = rmsError(sourcePoints, targetPoints, p3, xc2, yc2, h33, halfDiagonal2);
		if (isCancelled()) {
			return null;
		}
		// Both rows hold the same layout: centre x, centre y, 1 - p8, 0, p8, four zeros and the
		// half diagonal; the last row holds the pixel RMS error.
		return new double[][] {
				new double[] { xc2, yc2, (1-p3[8][0]) , 0, p3[8][0], 0, 0, 0,
				0, halfDiagonal2 },
				new double[] { xc2, yc2, (1-p3[8][0]) , 0, p3[8][0], 0, 0, 0,
				0, halfDiagonal2 }, new double[] { F } };
	}//estimate undistortion

	/**
	 * Compute the root mean squared error of the image distance
	 * 
	 * @param sourcePointsHomogeneous
	 * @param targetPointsHomogeneous
	 * @param p
	 * @param xc
	 * @param yc
	 * @param h22
	 * @param halfDiagonal
	 * @return the root mean squared distance between the target points and the mapped source points
	 */
	private static double rmsError(double[][] sourcePointsHomogeneous, double[][] targetPointsHomogeneous,
			double[][] p, double xc, double yc, double h22, double halfDiagonal) {
		double error = 0, x2, y2,x,y,ex,ey,numerator,denominator,norm,r,s,k;
		k = (1 - p[8][0]);
		for (int i = 0; i < sourcePointsHomogeneous.length; i++) {
			ex = sourcePointsHomogeneous[i][0] - xc;
			ey = sourcePointsHomogeneous[i][1] - yc;
			norm = Math.sqrt(ex * ex + ey * ey) / (halfDiagonal);

			r = k + (p[8][0] * norm * norm);
			x =((r) * ex) + xc;
			y= ((r) * ey) + yc;

			ex = targetPointsHomogeneous[i][0] - xc;
			ey = targetPointsHomogeneous[i][1] - yc;
			norm = Math.sqrt(ex * ex + ey * ey) / (halfDiagonal);
			s = k + (p[8][0] * norm * norm);

			numerator = (x * p[0][0]) + (y * p[1][0]) + p[2][0];
			denominator = (x * p[6][0]) + (y * p[7][0]) + (h22);

			x2 = (numerator / denominator - xc) / s  + xc;
			y2 = ((x * p[3][0]) + (y * p[4][0]) + p[5][0]) / denominator;
			y2 = (y2 - yc) / s + yc;

			ex = targetPointsHomogeneous[i][0] - x2;
			ey = targetPointsHomogeneous[i][1] - y2;
			error += ex * ex + ey * ey;
		}

		return Math.sqrt(error / sourcePointsHomogeneous.length);
	}

	/**
	 * Compute half the sum of the squared errors of the image distance
	 * 
	 * @param sourcePointsHomogeneous
	 * @param targetPointsHomogeneous
	 * @param p
	 * @param xc
	 * @param yc
	 * @param h22
	 * @param halfDiagonal
	 * @return half the sum of the squared distances between the target points and the mapped source points
	 */
	private static double squaredError(double[][] sourcePointsHomogeneous, double[][] targetPointsHomogeneous,
			double[][] p, double xc, double yc, double h22, double halfDiagonal) {
		double k = (1 - p[8][0]), r, s, x2, y2, x, y, ex, ey, norm, numerator, denominator, error = 0;		
		for (int i = 0; i < sourcePointsHomogeneous.length; i++) {
			ex = sourcePointsHomogeneous[i][0] - xc;
			ey = sourcePointsHomogeneous[i][1] - yc;
			norm = Math.sqrt(ex * ex + ey * ey) / (halfDiagonal);

			r = k + (p[8][0] * norm * norm);
			x =((r) * ex) + xc;
			y= ((r) * ey) + yc;

			ex = targetPointsHomogeneous[i][0] - xc;
			ey = targetPointsHomogeneous[i][1] - yc;
			norm = Math.sqrt(ex * ex + ey * ey) / (halfDiagonal);
			s = k + (p[8][0] * norm * norm);

			//Compute objective
			numerator = (x * p[0][0]) + (y * p[1][0]) + p[2][0];
			denominator = (x * p[6][0]) + (y * p[7][0]) + (h22);

			x2 = (numerator / denominator - xc) / s  + xc;
			y2 = ((x * p[3][0]) + (y * p[4][0]) + p[5][0]) / denominator;
			y2 = (y2 - yc) / s + yc;

			ex = targetPointsHomogeneous[i][0] - x2;
			ey = targetPointsHomogeneous[i][1] - y2;
			error = error + ex * ex + ey
			* ey;

		}
		return 0.5 * error;
	}
	@Override
	public void done(){
		// The point arrays are dropped once the worker has finished, so estimateDistortion must
		// not run again on this instance.
		sourcePoints = null;
		targetPoints = null;
	}
	@Override
	protected Object doInBackground() {
		return estimateDistortion();
	}

}
