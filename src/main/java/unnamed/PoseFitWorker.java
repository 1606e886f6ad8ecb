/*
 * Estimates three rotation angles that best map one set of 2D points onto another, running on a
 * SwingWorker background thread. The model maps points through the matrix K1·Rz·(Rx·Ry)·K2⁻¹. Both
 * point sets and both intrinsic matrices are first scaled by the inverse mean distance of
 * fromPoints to the image center. A trust-region loop builds a Jacobian by central differences,
 * blends a Cauchy step with a Gauss-Newton step, and accepts or rejects each candidate using
 * rmsError and halfSquaredError, which rebuild the same matrix for given angles. done() drops the
 * input references once the run has finished.
 */
package unnamed;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

public class PoseFitWorker extends SwingWorker<Object, Object> {

	/**
	 * fromPoints and toPoints are paired by row index, and only columns 0 and 1 of each row are
	 * read. The residual loop walks fromPoints.length rows of toPoints, so toPoints needs at least
	 * that many rows.
	 */
	private double[][] fromPoints;
	private double[][] toPoints;
	private int width;
	private int height;
	/**
	 * Only the entries [0][0], [1][1], [0][1], [0][2] and [1][2] of each intrinsic matrix are
	 * read; the bottom row is replaced by (0, 0, 1).
	 */
	private double[][] sourceIntrinsics;
	private double[][] targetIntrinsics;
	/**
	 * May be null; otherwise its first three entries are read as the x, y and z starting angles.
	 */
	private double[] initialAngles;

	/**
	 * The parameter order puts targetIntrinsics before sourceIntrinsics, the reverse of the field
	 * order, so callers must pass them in this order.
	 */
	public PoseFitWorker(double[][] fromPoints, double[][] toPoints,
                         int width, int height, double[][] targetIntrinsics,
                         double[][] sourceIntrinsics, double[] initialAngles) {
		this.fromPoints = fromPoints;
		this.toPoints = toPoints;
		this.width = width;
		this.height = height;
		this.targetIntrinsics = targetIntrinsics;
		this.sourceIntrinsics = sourceIntrinsics;
		this.initialAngles = initialAngles;
	}

	/*
	 * Estimates the three rotation angles that map fromPoints onto toPoints
	 * with a trust-region (dogleg) least-squares fit.
	 */
	protected double[] estimateRotation() {

		// Every cancellation check returns null at once, so a cancelled worker stops between
		// stages instead of finishing the fit.
		if (this.isCancelled()) {
			return null;
		}

		final int DIMENSION = 3;
		double[][] angles = new double[DIMENSION][1];
		double normalizedPixelUnit = 1;

		double[] center = DistanceUtils.imageCenter(width, height);
		// For example, a mean distance of 250 pixels gives lengthScale 0.004, so typical point
		// coordinates end up near unit size.
		double lengthScale = normalizedPixelUnit
				/ DistanceUtils.meanDistanceTo(fromPoints, center);

		// A pure scale matrix with zero offsets, so transformPoints multiplies x and y by
		// lengthScale without shifting them to the image center.
		double[][] fromCameraIntrinsics = new double[3][3];
		fromCameraIntrinsics[0][0] = lengthScale;
		fromCameraIntrinsics[1][1] = lengthScale;
		fromCameraIntrinsics[2][2] = 1;
		fromCameraIntrinsics[0][2] = 0;
		fromCameraIntrinsics[1][2] = 0;

		// Points become homogeneous rows (x, y, 1) so that 3x3 matrices can act on them.
		double[][] normalizedFromPoints = new double[fromPoints.length][3];

		for (int i = 0; i < fromPoints.length; i++) {
			normalizedFromPoints[i][0] = fromPoints[i][0];
			normalizedFromPoints[i][1] = fromPoints[i][1];
			normalizedFromPoints[i][2] = 1;
		}
		normalizedFromPoints = MatrixOperations.transformPoints(
				fromCameraIntrinsics, normalizedFromPoints);

		if (this.isCancelled()) {
			return null;
		}

		// toPoints are scaled with the same lengthScale, taken from fromPoints, so both sets and
		// the residuals share one unit.
		double[][] toCameraIntrinsics = new double[3][3];
		toCameraIntrinsics[0][0] = lengthScale;
		toCameraIntrinsics[1][1] = lengthScale;
		toCameraIntrinsics[2][2] = 1;
		toCameraIntrinsics[0][2] = 0;
		toCameraIntrinsics[1][2] = 0;

		double[][] normalizedToPoints = new double[toPoints.length][3];
		for (int i = 0; i < toPoints.length; i++) {
			normalizedToPoints[i][0] = toPoints[i][0];
			normalizedToPoints[i][1] = toPoints[i][1];
			normalizedToPoints[i][2] = 1;
		}

		normalizedToPoints = MatrixOperations.transformPoints(
				toCameraIntrinsics, normalizedToPoints);

		if (this.isCancelled()) {
			return null;
		}

		// without initial angles start from a small non-zero rotation
		if (initialAngles != null) {

			angles[0][0] = initialAngles[0];
			angles[1][0] = initialAngles[1];
			angles[2][0] = initialAngles[2];

		} else {
			// The fallback start is non-zero because the finite-difference step is proportional to
			// the angle; an angle of exactly zero would take the fixed fallback step instead.
			angles[0][0] = 0.001;
			angles[1][0] = 0.001;
			angles[2][0] = 0.001;
		}

		double[][] K1 = new double[3][3];

		// The pixel focal lengths, skew and principal point are multiplied by lengthScale to match
		// the scaled points; [2][2] stays 1.
		K1[0][0] = sourceIntrinsics[0][0] * lengthScale;
		K1[1][1] = sourceIntrinsics[1][1] * lengthScale;
		K1[2][2] = 1;
		K1[0][1] = sourceIntrinsics[0][1] * lengthScale;
		K1[0][2] = sourceIntrinsics[0][2] * lengthScale;
		K1[1][2] = sourceIntrinsics[1][2] * lengthScale;

		double[][] K2 = new double[3][3];

		K2[0][0] = targetIntrinsics[0][0] * lengthScale;
		K2[1][1] = targetIntrinsics[1][1] * lengthScale;
		K2[2][2] = 1;
		K2[0][1] = targetIntrinsics[0][1] * lengthScale;
		K2[0][2] = targetIntrinsics[0][2] * lengthScale;
		K2[1][2] = targetIntrinsics[1][2] * lengthScale;

		// K2 is upper triangular with a 1 in the corner, so it is invertible exactly when both
		// focal entries are non-zero.
		SimpleMatrix K2Inverse = new SimpleMatrix(K2).invert();

		double[][] K2Inv = null;
		K2Inv = MatrixOperations.simpleMatrixToArray(K2Inverse);

		K2Inverse = null;

		if (this.isCancelled()) {
			return null;
		}

		// Rotation about x. The signs put +sin at [1][2] and −sin at [2][1], and ry and rz follow
		// the same pattern for their own axes.
		double[][] rx = new double[3][3];

		rx[0][0] = 1;
		rx[1][1] = Math.cos(angles[0][0]);
		rx[2][2] = Math.cos(angles[0][0]);
		rx[1][2] = Math.sin(angles[0][0]);
		rx[2][1] = -Math.sin(angles[0][0]);

		double[][] ry = new double[3][3];

		ry[1][1] = 1;
		ry[0][0] = Math.cos(angles[1][0]);
		ry[2][2] = Math.cos(angles[1][0]);
		ry[0][2] = -Math.sin(angles[1][0]);
		ry[2][0] = Math.sin(angles[1][0]);

		double[][] rz = new double[3][3];

		rz[2][2] = 1;
		rz[0][0] = Math.cos(angles[2][0]);
		rz[1][1] = Math.cos(angles[2][0]);
		rz[0][1] = Math.sin(angles[2][0]);
		rz[1][0] = -Math.sin(angles[2][0]);

		if (this.isCancelled()) {
			return null;
		}

		// The composed mapping is K1·(Rz·(Rx·Ry))·K2⁻¹. The multiplication order fixes which axis
		// is applied first, so changing it changes the meaning of the returned angles.
		double[][] cameraSimulatorMatrix = MatrixOperations.multiplyMatrices(
				K1,
				MatrixOperations.multiplyMatrices(
						MatrixOperations.multiplyMatrices(rz,
								MatrixOperations.multiplyMatrices(rx, ry, false, false),
								false, false),
						K2Inv, false, false),
				false, false);

		double[][] simulatedPoints = new double[normalizedFromPoints.length][2];

		HomographyUtil.applyHomography(cameraSimulatorMatrix,
				normalizedFromPoints, simulatedPoints);

		if (this.isCancelled()) {
			return null;
		}

		double[] simulatedPoint = new double[2];

		// The RMS error of the starting angles; FxError takes the same value so that the first
		// iteration has a previous error to compare against.
		double CSError = DistortionUtils
				.computeRmsError(simulatedPoints, normalizedToPoints);

		// tau sets the relative finite-difference step, and radius is the starting trust-region
		// size in angle units.
		double tau = 1e-5;
		double radius = 1e-4;

		double FxError = CSError;

		// Each point contributes two residual rows, one for x and one for y.
		final int SubProblemDimension = 2;
		final int maxItr = 10000;

		if (this.isCancelled()) {
			return null;
		}

		// Besides the 10000-iteration cap, the loop stops on a tiny relative change in RMS error
		// or on a collapsed trust region.
		for (int iteration = 0; iteration < maxItr; iteration++) {

			if (this.isCancelled()) {
				return null;
			}

			// start iteration
			CSError = FxError;

			// CSError now holds the error of the current angles. phi stacks, for point i, the x
			// residual at row 2i and the y residual at row 2i+1, each as target minus simulated.
			double[][] phi = new double[normalizedFromPoints.length * SubProblemDimension][1];
			// The matrices are rebuilt from the current angles because the previous iteration's
			// derivative pass left rz set to a perturbed angle.
			rx[0][0] = 1;
			rx[1][1] = Math.cos(angles[0][0]);
			rx[2][2] = Math.cos(angles[0][0]);
			rx[1][2] = Math.sin(angles[0][0]);
			rx[2][1] = -Math.sin(angles[0][0]);

			ry[1][1] = 1;
			ry[0][0] = Math.cos(angles[1][0]);
			ry[2][2] = Math.cos(angles[1][0]);
			ry[0][2] = -Math.sin(angles[1][0]);
			ry[2][0] = Math.sin(angles[1][0]);

			rz[2][2] = 1;
			rz[0][0] = Math.cos(angles[2][0]);
			rz[1][1] = Math.cos(angles[2][0]);
			rz[0][1] = Math.sin(angles[2][0]);
			rz[1][0] = -Math.sin(angles[2][0]);

			cameraSimulatorMatrix = MatrixOperations.multiplyMatrices(
					K1,
					MatrixOperations.multiplyMatrices(
							MatrixOperations.multiplyMatrices(rz,
									MatrixOperations.multiplyMatrices(rx, ry, false, false),
									false, false),
							K2Inv, false, false),
					false, false);

			HomographyUtil.applyHomography(cameraSimulatorMatrix,
					normalizedFromPoints, simulatedPoints);

			for (int i = 0; i < normalizedFromPoints.length; i++) {
				phi[i * SubProblemDimension][0] = normalizedToPoints[i][0]
						- simulatedPoints[i][0];
				phi[i * SubProblemDimension + 1][0] = normalizedToPoints[i][1]
						- simulatedPoints[i][1];
			}

			if (this.isCancelled()) {
				return null;
			}

			double deltaX = 0;
			// t is the 2N×3 Jacobian of the simulated points, with column k holding the derivative
			// with respect to angle k.
			double[][] t = new double[normalizedFromPoints.length
					* SubProblemDimension][DIMENSION];

			for (int i = 0; i < normalizedFromPoints.length; i++) {

				if (this.isCancelled()) {
					return null;
				}

				// Reset for each point, since the z derivative of the previous point left rz at
				// angle − deltaX.
				rx[0][0] = 1;
				rx[1][1] = Math.cos(angles[0][0]);
				rx[2][2] = Math.cos(angles[0][0]);
				rx[1][2] = Math.sin(angles[0][0]);
				rx[2][1] = -Math.sin(angles[0][0]);

				ry[1][1] = 1;
				ry[0][0] = Math.cos(angles[1][0]);
				ry[2][2] = Math.cos(angles[1][0]);
				ry[0][2] = -Math.sin(angles[1][0]);
				ry[2][0] = Math.sin(angles[1][0]);

				rz[2][2] = 1;
				rz[0][0] = Math.cos(angles[2][0]);
				rz[1][1] = Math.cos(angles[2][0]);
				rz[0][1] = Math.sin(angles[2][0]);
				rz[1][0] = -Math.sin(angles[2][0]);

				// estimate derivative with respect to angle x
				deltaX = angles[0][0] * tau;

				// The step is zero only when the angle is exactly 0, and then the fixed step 1e-5
				// is used. For example, an angle of 0.2 gives deltaX = 2e-6. A negative angle
				// gives a negative deltaX, which still works because the difference is divided by
				// the same 2·deltaX.
				if (deltaX == 0) {
					deltaX = tau / normalizedPixelUnit;
				}

				// Only the cosine and sine entries change; rx[0][0] stays 1.
				rx[1][1] = Math.cos(angles[0][0] + deltaX);
				rx[2][2] = Math.cos(angles[0][0] + deltaX);
				rx[1][2] = Math.sin(angles[0][0] + deltaX);
				rx[2][1] = -Math.sin(angles[0][0] + deltaX);

				HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(
						K1,
						MatrixOperations.multiplyMatrices(
								MatrixOperations.multiplyMatrices(rz,
										MatrixOperations.multiplyMatrices(rx, ry, false, false),
										false, false),
								K2Inv, false, false),
						false, false), normalizedFromPoints[i], simulatedPoint);

				double part1X = simulatedPoint[0];
				double part1Y = simulatedPoint[1];

				rx[1][1] = Math.cos(angles[0][0] - deltaX);
				rx[2][2] = Math.cos(angles[0][0] - deltaX);
				rx[1][2] = Math.sin(angles[0][0] - deltaX);
				rx[2][1] = -Math.sin(angles[0][0] - deltaX);

				HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(
						K1,
						MatrixOperations.multiplyMatrices(
								MatrixOperations.multiplyMatrices(rz,
										MatrixOperations.multiplyMatrices(rx, ry, false, false),
										false, false),
								K2Inv, false, false),
						false, false), normalizedFromPoints[i], simulatedPoint);

				double part2X = simulatedPoint[0];
				double part2Y = simulatedPoint[1];

				// Central difference (f(a+d) − f(a−d)) / 2d, written into column 0 for angle x.
				t[i * SubProblemDimension][0] = (part1X - part2X)
						/ (2 * deltaX);
				t[i * SubProblemDimension + 1][0] = (part1Y - part2Y)
						/ (2 * deltaX);

				// estimate derivative with respect to angle y
				deltaX = angles[1][0] * tau;

				if (deltaX == 0) {
					deltaX = tau / normalizedPixelUnit;
				}

				// rx is restored to the unperturbed angle before differentiating y; otherwise the
				// y column would be taken at angle x − deltaX.
				rx[1][1] = Math.cos(angles[0][0]);
				rx[2][2] = Math.cos(angles[0][0]);
				rx[1][2] = Math.sin(angles[0][0]);
				rx[2][1] = -Math.sin(angles[0][0]);

				ry[0][0] = Math.cos(angles[1][0] + deltaX);
				ry[2][2] = Math.cos(angles[1][0] + deltaX);
				ry[0][2] = -Math.sin(angles[1][0] + deltaX);
				ry[2][0] = Math.sin(angles[1][0] + deltaX);

				HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(
						K1,
						MatrixOperations.multiplyMatrices(
								MatrixOperations.multiplyMatrices(rz,
										MatrixOperations.multiplyMatrices(rx, ry, false, false),
										false, false),
								K2Inv, false, false),
						false, false), normalizedFromPoints[i], simulatedPoint);

				part1X = simulatedPoint[0];
				part1Y = simulatedPoint[1];

				ry[0][0] = Math.cos(angles[1][0] - deltaX);
				ry[2][2] = Math.cos(angles[1][0] - deltaX);
				ry[0][2] = -Math.sin(angles[1][0] - deltaX);
				ry[2][0] = Math.sin(angles[1][0] - deltaX);

				HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(
						K1,
						MatrixOperations.multiplyMatrices(
								MatrixOperations.multiplyMatrices(rz,
										MatrixOperations.multiplyMatrices(rx, ry, false, false),
										false, false),
								K2Inv, false, false),
						false, false), normalizedFromPoints[i], simulatedPoint);

				part2X = simulatedPoint[0];
				part2Y = simulatedPoint[1];

				t[i * SubProblemDimension][1] = (part1X - part2X)
						/ (2 * deltaX);
				t[i * SubProblemDimension + 1][1] = (part1Y - part2Y)
						/ (2 * deltaX);

				// estimate derivative with respect to angle z
				deltaX = angles[2][0] * tau;

				if (deltaX == 0) {
					deltaX = tau / normalizedPixelUnit;
				}

				// ry is likewise restored before the z derivative.
				ry[0][0] = Math.cos(angles[1][0]);
				ry[2][2] = Math.cos(angles[1][0]);
				ry[0][2] = -Math.sin(angles[1][0]);
				ry[2][0] = Math.sin(angles[1][0]);

				rz[0][0] = Math.cos(angles[2][0] + deltaX);
				rz[1][1] = Math.cos(angles[2][0] + deltaX);
				rz[0][1] = Math.sin(angles[2][0] + deltaX);
				rz[1][0] = -Math.sin(angles[2][0] + deltaX);

				HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(
						K1,
						MatrixOperations.multiplyMatrices(
								MatrixOperations.multiplyMatrices(rz,
										MatrixOperations.multiplyMatrices(rx, ry, false, false),
										false, false),
								K2Inv, false, false),
						false, false), normalizedFromPoints[i], simulatedPoint);

				part1X = simulatedPoint[0];
				part1Y = simulatedPoint[1];

				rz[0][0] = Math.cos(angles[2][0] - deltaX);
				rz[1][1] = Math.cos(angles[2][0] - deltaX);
				rz[0][1] = Math.sin(angles[2][0] - deltaX);
				rz[1][0] = -Math.sin(angles[2][0] - deltaX);

				HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(
						K1,
						MatrixOperations.multiplyMatrices(
								MatrixOperations.multiplyMatrices(rz,
										MatrixOperations.multiplyMatrices(rx, ry, false, false),
										false, false),
								K2Inv, false, false),
						false, false), normalizedFromPoints[i], simulatedPoint);

				part2X = simulatedPoint[0];
				part2Y = simulatedPoint[1];

				t[i * SubProblemDimension][2] = (part1X - part2X)
						/ (2 * deltaX);
				t[i * SubProblemDimension + 1][2] = (part1Y - part2Y)
						/ (2 * deltaX);
			}

			if (this.isCancelled()) {
				return null;
			}

			// gradient t^T * phi and its squared length
			double[][] TtTT = MatrixOperations.multiplyMatrices(
					MatrixOperations.transpose(t), phi, false, false);
			// With g = tᵀ·phi as a 3×1 column, TtTb is the 1×1 product gᵀg.
			double[][] TtTTTranspose = MatrixOperations.transpose(TtTT);
			double[][] TtTb = MatrixOperations.multiplyMatrices(
					TtTTTranspose, TtTT, false, false);
			// t^T * t as approximation of the Hessian
			double[][] TtT = MatrixOperations.multiplyMatrices(t, null, true, false);
			// UtUT is the 1×1 curvature gᵀ·(tᵀt)·g along g. It serves as the denominator of the
			// Cauchy step length.
			double[][] UtUT = MatrixOperations.multiplyMatrices(TtTTTranspose,
					MatrixOperations.multiplyMatrices(TtT, TtTT, false, false),
					false, false);

			// Cauchy point along the steepest descent direction
			double[][] xc = new double[angles.length][1];

			// xc = −(gᵀg / gᵀHg)·g is the minimiser of the quadratic model along g.
			for (int i = 0; i < angles.length; i++) {
				xc[i][0] = -(TtTb[0][0] / UtUT[0][0]) * (TtTT[i][0]);
			}

			double ldsNorm = DistanceUtils.normOfFirstColumn(xc);
			boolean isRankOfUPsubTFine = true;
			// invertMatrix returning null marks tᵀt as not invertible, and the Gauss-Newton step
			// is then skipped.
			double[][] pseudoInverseOfT = MatrixOperations.invertMatrix(TtT);

			if (pseudoInverseOfT == null) {
				isRankOfUPsubTFine = false;
			}

			double[][] u = new double[angles.length][1];

			if (isRankOfUPsubTFine) {

				// Gauss-Newton step
				double[][] xn = MatrixOperations
						.multiplyMatrices(pseudoInverseOfT, TtTT, false, false);

				for (int i = 0; i < angles.length; i++) {
					xn[i][0] = -xn[i][0];
				}

				if (this.isCancelled()) {
					return null;
				}

				// If the Cauchy step already reaches the boundary, it is shrunk onto it. For
				// example, ldsNorm 3e-4 with radius 1e-4 scales xc by 1/3.
				if (ldsNorm >= radius) {

					for (int i = 0; i < angles.length; i++) {
						u[i][0] = radius / ldsNorm * xc[i][0];
					}

				} else {

					double[][] mu = new double[angles.length][1];

					for (int i = 0; i < angles.length; i++) {
						mu[i][0] = xn[i][0] - xc[i][0];
					}

					// Moves from xc toward xn by (Q − 1) times mu. For example, radius 1e-4,
					// ldsNorm 4e-5 and |mu| = 1e-4 give Q = 1.6, so u = xc + 0.6·mu.
					double Q = (radius - ldsNorm) / DistanceUtils.normOfFirstColumn(mu) + 1;

					// The cap at 2 makes the largest step u = xc + mu = xn, the full Gauss-Newton
					// step.
					if (Q > 2) {
						Q = 2;
					}

					for (int i = 0; i < angles.length; i++) {
						u[i][0] = xc[i][0] + (Q - 1) * mu[i][0];
					}
				}

			} else {

				if (this.isCancelled()) {
					return null;
				}

				// Without a Gauss-Newton step, only the Cauchy step is used, clipped to the radius
				// when it is longer.
				if (ldsNorm >= radius) {

					for (int i = 0; i < angles.length; i++) {
						u[i][0] = radius / ldsNorm * xc[i][0];
					}

				} else {

					for (int i = 0; i < angles.length; i++) {
						u[i][0] = xc[i][0];
					}
				}
			}

			double[][] uTranspose = MatrixOperations.transpose(u);
			double[][] uTg = MatrixOperations.multiplyMatrices(uTranspose,
					TtTT, false, false);
			double[][] uTHu = MatrixOperations.multiplyMatrices(uTranspose,
					MatrixOperations.multiplyMatrices(TtT, u, false, false),
					false, false);

			// The reduction the quadratic model predicts for step u, using gradient term uᵀg and
			// curvature uᵀ(tᵀt)u.
			double predictedReduction = -uTg[0][0] - 0.5 * uTHu[0][0];

			double[][] uSubProblem = new double[angles.length][angles[0].length];

			for (int i = 0; i < u.length; i++) {
				// The candidate subtracts u from the current angles and is kept only if the ratio
				// test below accepts it.
				uSubProblem[i][0] = angles[i][0] - u[i][0];
			}

			if (this.isCancelled()) {
				return null;
			}

			// ratio of actual to predicted reduction
			double rdFu = (halfSquaredError(normalizedFromPoints,
					normalizedToPoints, angles, K1, K2Inv) - halfSquaredError(
					normalizedFromPoints, normalizedToPoints, uSubProblem, K1,
					K2Inv)) / predictedReduction;

			// rdFu compares the actual drop in half squared error with the predicted drop. Above
			// 0.25 the step is accepted, and above 0.75 the radius also doubles. For example, an
			// actual drop of 3e-6 against a predicted 4e-6 gives exactly 0.75, so the step is
			// accepted with an unchanged radius.
			if (rdFu > 0.25) {

				FxError = rmsError(normalizedFromPoints, normalizedToPoints,
						uSubProblem, K1, K2Inv);

				if (rdFu > 0.75) {
					radius = 2 * radius;
				}

				angles = uSubProblem;

				// Stops when the relative change in RMS error between the previous and the
				// accepted angles falls below 1e-7.
				if (Math.abs((FxError - CSError) / FxError) < 1e-7) {
					break;
				}

			} else {

				radius = radius / 2;

				// Starting from 1e-4 and without any growth, 20 rejected steps in a row bring the
				// radius below 1e-10, since 1e-4 / 2^20 ≈ 9.5e-11.
				if (radius < 1e-10) {
					break;
				}
			}
		}

		if (this.isCancelled()) {
			return null;
		}

		double[][] sr = new double[DIMENSION][1];
		sr[0][0] = angles[0][0];
		sr[1][0] = angles[1][0];
		sr[2][0] = angles[2][0];

		if (this.isCancelled()) {
			return null;
		}

		// The result is flattened to {x, y, z} angles in the same order as initialAngles.
		double[] sra = new double[sr.length];

		for (int i = 0; i < sr.length; i++) {
			sra[i] = sr[i][0];
		}

		return sra;
	}

	/**
	 * Builds the same K1·Rz·(Rx·Ry)·K2⁻¹ mapping from fresh matrices for the given 3×1 angles. It
	 * returns the RMS error used for the convergence test.
	 */
	private double rmsError(double[][] normalizedFromPoints,
			double[][] normalizedToPoints, double[][] angles, double[][] K1,
			double[][] K2Inv) {

		double[][] rx = new double[3][3];

		rx[0][0] = 1;
		rx[1][1] = Math.cos(angles[0][0]);
		rx[2][2] = Math.cos(angles[0][0]);
		rx[1][2] = Math.sin(angles[0][0]);
		rx[2][1] = -Math.sin(angles[0][0]);

		double[][] ry = new double[3][3];

		ry[1][1] = 1;
		ry[0][0] = Math.cos(angles[1][0]);
		ry[2][2] = Math.cos(angles[1][0]);
		ry[0][2] = -Math.sin(angles[1][0]);
		ry[2][0] = Math.sin(angles[1][0]);

		double[][] rz = new double[3][3];

		rz[2][2] = 1;
		rz[0][0] = Math.cos(angles[2][0]);
		rz[1][1] = Math.cos(angles[2][0]);
		rz[0][1] = Math.sin(angles[2][0]);
		rz[1][0] = -Math.sin(angles[2][0]);

		double[][] rotation = MatrixOperations.multiplyMatrices(rz,
				MatrixOperations.multiplyMatrices(rx, ry, false, false), false,
				false);

		double[][] cameraSimulatorMatrix = MatrixOperations.multiplyMatrices(
				K1, MatrixOperations.multiplyMatrices(rotation, K2Inv, false,
						false), false, false);

		double[][] simulatedPoints = new double[normalizedFromPoints.length][2];

		HomographyUtil.applyHomography(cameraSimulatorMatrix,
				normalizedFromPoints, simulatedPoints);

		return DistortionUtils.computeRmsError(simulatedPoints,
				normalizedToPoints);
	}

	/**
	 * Uses the same mapping as rmsError but returns 0.5 times the summed squared residuals. This
	 * puts it on the scale of the quadratic model in predictedReduction, so their ratio compares
	 * like with like.
	 */
	private double halfSquaredError(double[][] normalizedFromPoints,
			double[][] normalizedToPoints, double[][] angles, double[][] K1,
			double[][] K2Inv) {

		double[][] rx = new double[3][3];

		rx[0][0] = 1;
		rx[1][1] = Math.cos(angles[0][0]);
		rx[2][2] = Math.cos(angles[0][0]);
		rx[1][2] = Math.sin(angles[0][0]);
		rx[2][1] = -Math.sin(angles[0][0]);

		double[][] ry = new double[3][3];

		ry[1][1] = 1;
		ry[0][0] = Math.cos(angles[1][0]);
		ry[2][2] = Math.cos(angles[1][0]);
		ry[0][2] = -Math.sin(angles[1][0]);
		ry[2][0] = Math.sin(angles[1][0]);

		double[][] rz = new double[3][3];

		rz[2][2] = 1;
		rz[0][0] = Math.cos(angles[2][0]);
		rz[1][1] = Math.cos(angles[2][0]);
		rz[0][1] = Math.sin(angles[2][0]);
		rz[1][0] = -Math.sin(angles[2][0]);

		double[][] rotation = MatrixOperations.multiplyMatrices(rz,
				MatrixOperations.multiplyMatrices(rx, ry, false, false), false,
				false);

		double[][] cameraSimulatorMatrix = MatrixOperations.multiplyMatrices(
				K1, MatrixOperations.multiplyMatrices(rotation, K2Inv, false,
						false), false, false);

		double[][] simulatedPoints = new double[normalizedFromPoints.length][2];

		HomographyUtil.applyHomography(cameraSimulatorMatrix,
				normalizedFromPoints, simulatedPoints);

		double sum = 0;

		for (int i = 0; i < normalizedFromPoints.length; i++) {
			double dx = normalizedToPoints[i][0] - simulatedPoints[i][0];
			double dy = normalizedToPoints[i][1] - simulatedPoints[i][1];
			sum = sum + dx * dx + dy * dy;
		}

		return 0.5 * sum;
	}

	/**
	 * Clears the input references once the background work has ended; estimateRotation run
	 * afterwards on this instance would read null inputs.
	 */
	@Override
	public void done() {

		fromPoints = null;
		toPoints = null;
		sourceIntrinsics = null;
		targetIntrinsics = null;
		initialAngles = null;

	}

	/**
	 * The result is the angle array, or null when cancellation was seen at any checkpoint.
	 */
	@Override
	protected Object doInBackground() {
		return estimateRotation();
	}

}
