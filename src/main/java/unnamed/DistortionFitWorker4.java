/*
 * Fits a 12-coefficient distortion model to pairs of matching points on a SwingWorker background
 * thread. The model is a radial polynomial in radius scaled by rmax, plus a tangential shift with
 * its own even-power scale, all around a fixed focal point. doInBackground calls runFit, which
 * copies the points, unpacks the 16-entry parameter vector into a coefficient column and runs a
 * dogleg trust-region least-squares loop on a numeric Jacobian, scoring candidates with rmsError
 * and sseError. Cancellation is polled between stages and yields null; otherwise runFit returns a
 * 16-entry vector in the input layout. done() drops the input references afterwards.
 */
package unnamed;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker, so the double[] produced by doInBackground comes back from get() typed as
 * Object, and nothing is published along the way.
 */
public class DistortionFitWorker4 extends SwingWorker {
	/**
	 * One row per point; only columns 0 and 1 (x, y) are read.
	 */
	private double[][] sourcePoints;
	/**
	 * Matched to sourcePoints by row index, so it needs at least as many rows as sourcePoints.
	 */
	private double[][] targetPoints;
	/**
	 * Needs at least 16 entries: [0] and [1] give the focal point, [9] is rmax, [3..8] and
	 * [10..15] seed the 12 coefficients.
	 */
	private double[] initialParams;

	/**
	 * Keeps the caller's arrays by reference; runFit copies the points before fitting.
	 */
	public DistortionFitWorker4(double[][] source, double[][] target,
			double[] params) {
		this.sourcePoints = source;
		this.targetPoints = target;
		this.initialParams = params;
	}
/**
 * Requires a nonzero rmax, since every distance is divided by it.
 */
protected double[] runFit(){
	if (isCancelled()) {
		return null;
	}
	double[] focal_point = new double[2];
	focal_point[0] = this.initialParams[0];
	focal_point[1] = this.initialParams[1];

	// Radii are measured in units of rmax, so r equals 1 at distance rmax from the focal point.
	double rmax = this.initialParams[9];

	int paramCount = 12;
	// A 12x1 column, so it works with MatrixOperations: a[0..5] weight r to r^6 in the radial
	// factor, a[6] and a[7] weight the tangential patterns, a[8..11] weight r^2 to r^8 in the
	// tangential scale.
	double[][] a = new double[paramCount][1];

	// The fit reads only these copies, so later changes to the caller's arrays do not affect it.
	double[][] sourceCopy = new double[this.sourcePoints.length][2];
	for (int i = 0; i < this.sourcePoints.length; i++) {
		sourceCopy[i][0] = this.sourcePoints[i][0];
		sourceCopy[i][1] = this.sourcePoints[i][1];
	}
	double[][] targetCopy = new double[this.targetPoints.length][2];
	for (int i = 0; i < this.targetPoints.length; i++) {
		targetCopy[i][0] = this.targetPoints[i][0];
		targetCopy[i][1] = this.targetPoints[i][1];
	}

	// coefficients are fitted with inverted sign
	a[0][0] = -this.initialParams[3];
	a[1][0] = -this.initialParams[4];
	a[2][0] = -this.initialParams[5];
	a[3][0] = -this.initialParams[6];
	a[4][0] = -this.initialParams[7];
	a[5][0] = -this.initialParams[8];

	a[6][0] = -this.initialParams[10];
	a[7][0] = -this.initialParams[11];
	a[8][0] = -this.initialParams[12];
	a[9][0] = -this.initialParams[13];
	a[10][0] = -this.initialParams[14];
	a[11][0] = -this.initialParams[15];

	if (isCancelled()) {
		return null;
	}

	// Computed before the zero nudge below, and used only to seed previous_rmse.
	double rmse = rmsError(sourceCopy, targetCopy, a,
			focal_point, rmax);

	// Any coefficient that is exactly zero becomes 1e-5; the same factor is reused as the relative
	// finite-difference step.
	double tweak = .00001;
	for (int i = 0; i < a.length; i++) {
		if (a[i][0] == 0.0) {
			a[i][0] = tweak;
		}
	}
	// The loop stops when an accepted step changes RMS by a relative amount under minError, when
	// the radius shrinks below minTrustRadius, or after maxIter passes.
	double minError = 1e-7;
	int maxIter = 10000;
	double trustRadius = 1e-4;
	double minTrustRadius = 1e-10;
	double previous_rmse = rmse;
	if (isCancelled()) {
		return null;
	}
	for (int iter = 0; iter < maxIter; iter++) {
		if (isCancelled())
		{
			return null;
		}
		// RMS at the start of this pass, compared with the new RMS after an accepted step.
		double next_previous_rmse = previous_rmse;

		// residuals between the targets and the current model
		double[][] rmse_matrix = new double[sourceCopy.length * 2][1];
		// Subtracting a[0..5] here makes the radial factor exactly 1 at r = 1 for any
		// coefficients. Example: a[0] = 0.1 and the rest 0 gives offset 0.9, radial 0.95 at r =
		// 0.5 and 1.0 at r = 1.
		double offset = 1.0 - a[0][0] - a[1][0] - a[2][0] - a[3][0] - a[4][0] - a[5][0];
		for (int i = 0; i < sourceCopy.length; i++) {
			double x = sourceCopy[i][0] - focal_point[0];
			double y = sourceCopy[i][1] - focal_point[1];
			//calculate r'
			double r = Math.sqrt(x * x + y * y) / rmax;
			double radial = offset + a[0][0] * r + a[1][0] * r * r + a[2][0] * r * r * r
					+ a[3][0] * r * r * r * r + a[4][0] * r * r * r * r * r
					+ a[5][0] * r * r * r * r * r * r;
			double xn = x / rmax;
			double yn = y / rmax;
			double tangentialScale = 1.0 + a[8][0] * r * r + a[9][0] * r * r * r * r
					+ a[10][0] * r * r * r * r * r * r + a[11][0] * r * r * r * r * r * r * r * r;
			// a[6] and a[7] weight two patterns built from xn*yn and r^2 + 2*xn^2 (or 2*yn^2), and
			// the even polynomial scale multiplies both.
			double tangentialX = (2.0 * a[6][0] * xn * yn + a[7][0] * (r * r + 2.0 * xn * xn)) * tangentialScale;
			double tangentialY = (a[6][0] * (r * r + 2.0 * yn * yn) + 2.0 * a[7][0] * xn * yn) * tangentialScale;
			// The tangential shift is taken off before the radial factor scales the offset from
			// the focal point.
			double xprime = focal_point[0] + radial * (x - tangentialX);
			double yprime = focal_point[1] + radial * (y - tangentialY);
			// Residual is target minus model, interleaved: row 2i holds x, row 2i+1 holds y.
			rmse_matrix[i * 2][0] = targetCopy[i][0] - xprime;
			rmse_matrix[i * 2 + 1][0] = targetCopy[i][1] - yprime;
		}

		if (isCancelled()) {
			return null;
		}

		// Jacobian by central differences on each coefficient
		double[][] J = new double[sourceCopy.length * 2][paramCount];
		// Column k holds the derivative of the model x and y with respect to a[k]. The model is
		// linear in each single coefficient, so each central difference equals the exact partial
		// up to rounding. For a[0] it is (r - 1) times (x - tangentialX), because a[0] also
		// appears in the offset; at r = 0.5 that is -0.5*(x - tangentialX).
		for (int i = 0; i < sourceCopy.length; i++) {
			// Step scales with the coefficient, e.g. a[0] = 0.2 gives 2e-6. A negative coefficient
			// gives a negative step, which the division by 2*step cancels.
			double step0 = a[0][0] * tweak;
			if (step0 == 0.0) {
				step0 = tweak;
			}
			double x = sourceCopy[i][0] - focal_point[0];
			double y = sourceCopy[i][1] - focal_point[1];
			//calculate r'
			double r = Math.sqrt(x * x + y * y) / rmax;
			// term2 to term6 hold unperturbed powers and are reused by the minus variant and later
			// columns.
			double offset0 = 1.0 - (a[0][0] + step0) - a[1][0] - a[2][0] - a[3][0] - a[4][0] - a[5][0];
			double term1 = (a[0][0] + step0) * r;
			double term2 = a[1][0] * r * r;
			double term3 = a[2][0] * r * r * r;
			double term4 = a[3][0] * r * r * r * r;
			double term5 = a[4][0] * r * r * r * r * r;
			double term6 = a[5][0] * r * r * r * r * r * r;
			double radialPlus0 = offset0 + term1 + term2 + term3 + term4 + term5 + term6;
			double xn = x / rmax;
			double yn = y / rmax;
			// scale2 to scale8 and tangentialScale are unperturbed; columns 0 to 5 share this
			// tangential shift because those coefficients only enter the radial factor.
			double scale2 = a[8][0] * r * r;
			double scale4 = a[9][0] * r * r * r * r;
			double scale6 = a[10][0] * r * r * r * r * r * r;
			double scale8 = a[11][0] * r * r * r * r * r * r * r * r;
			double tangentialScale = 1.0 + scale2 + scale4 + scale6 + scale8;
			double tangentialX = (2.0 * a[6][0] * xn * yn + a[7][0] * (r * r + 2.0 * xn * xn)) * tangentialScale;
			double tangentialY = (a[6][0] * (r * r + 2.0 * yn * yn) + 2.0 * a[7][0] * xn * yn) * tangentialScale;
			double xPlus0 = focal_point[0] + radialPlus0 * (x - tangentialX);
			double yPlus0 = focal_point[1] + radialPlus0 * (y - tangentialY);
			double radialMinus0 = 1.0 - (a[0][0] - step0) - a[1][0] - a[2][0] - a[3][0] - a[4][0] - a[5][0]
					+ (a[0][0] - step0) * r + term2 + term3 + term4 + term5 + term6;
			double xMinus0 = focal_point[0] + radialMinus0 * (x - tangentialX);
			double yMinus0 = focal_point[1] + radialMinus0 * (y - tangentialY);
			J[i * 2][0] = (xPlus0 - xMinus0) / (2.0 * step0);
			J[i * 2 + 1][0] = (yPlus0 - yMinus0) / (2.0 * step0);

			// linear is the unperturbed a[0]*r term, reused by every later column.
			double step1 = a[1][0] * tweak;
			if (step1 == 0.0) {
				step1 = tweak;
			}
			double offset1 = 1.0 - a[0][0] - (a[1][0] + step1) - a[2][0] - a[3][0] - a[4][0] - a[5][0];
			double linear = a[0][0] * r;
			double radialPlus1 = offset1 + linear + (a[1][0] + step1) * r * r + term3 + term4 + term5 + term6;
			double xPlus1 = focal_point[0] + radialPlus1 * (x - tangentialX);
			double yPlus1 = focal_point[1] + radialPlus1 * (y - tangentialY);
			double radialMinus1 = 1.0 - a[0][0] - (a[1][0] - step1) - a[2][0] - a[3][0] - a[4][0] - a[5][0] + linear
					+ (a[1][0] - step1) * r * r + term3 + term4 + term5 + term6;
			double xMinus1 = focal_point[0] + radialMinus1 * (x - tangentialX);
			double yMinus1 = focal_point[1] + radialMinus1 * (y - tangentialY);
			J[i * 2][1] = (xPlus1 - xMinus1) / (2.0 * step1);
			J[i * 2 + 1][1] = (yPlus1 - yMinus1) / (2.0 * step1);

			// Columns 2 to 5 repeat this pattern, each adding the unperturbed term it introduces
			// (quadratic, cubic, quartic, quintic) for the columns after it.
			double step2 = a[2][0] * tweak;
			if (step2 == 0.0) {
				step2 = tweak;
			}
			double offset2 = 1.0 - a[0][0] - a[1][0] - (a[2][0] + step2) - a[3][0] - a[4][0] - a[5][0];
			double quadratic = a[1][0] * r * r;
			double radialPlus2 = offset2 + linear + quadratic + (a[2][0] + step2) * r * r * r + term4 + term5 + term6;
			double xPlus2 = focal_point[0] + radialPlus2 * (x - tangentialX);
			double yPlus2 = focal_point[1] + radialPlus2 * (y - tangentialY);
			double radialMinus2 = 1.0 - a[0][0] - a[1][0] - (a[2][0] - step2) - a[3][0] - a[4][0] - a[5][0] + linear
					+ quadratic + (a[2][0] - step2) * r * r * r + term4 + term5 + term6;
			double xMinus2 = focal_point[0] + radialMinus2 * (x - tangentialX);
			double yMinus2 = focal_point[1] + radialMinus2 * (y - tangentialY);
			J[i * 2][2] = (xPlus2 - xMinus2) / (2.0 * step2);
			J[i * 2 + 1][2] = (yPlus2 - yMinus2) / (2.0 * step2);

			double step3 = a[3][0] * tweak;
			if (step3 == 0.0) {
				step3 = tweak;
			}
			double offset3 = 1.0 - a[0][0] - a[1][0] - a[2][0] - (a[3][0] + step3) - a[4][0] - a[5][0];
			double cubic = a[2][0] * r * r * r;
			double radialPlus3 = offset3 + linear + quadratic + cubic + (a[3][0] + step3) * r * r * r * r + term5 + term6;
			double xPlus3 = focal_point[0] + radialPlus3 * (x - tangentialX);
			double yPlus3 = focal_point[1] + radialPlus3 * (y - tangentialY);
			double radialMinus3 = 1.0 - a[0][0] - a[1][0] - a[2][0] - (a[3][0] - step3) - a[4][0] - a[5][0] + linear
					+ quadratic + cubic + (a[3][0] - step3) * r * r * r * r + term5 + term6;
			double xMinus3 = focal_point[0] + radialMinus3 * (x - tangentialX);
			double yMinus3 = focal_point[1] + radialMinus3 * (y - tangentialY);
			J[i * 2][3] = (xPlus3 - xMinus3) / (2.0 * step3);
			J[i * 2 + 1][3] = (yPlus3 - yMinus3) / (2.0 * step3);

			double step4 = a[4][0] * tweak;
			if (step4 == 0.0) {
				step4 = tweak;
			}
			double offset4 = 1.0 - a[0][0] - a[1][0] - a[2][0] - a[3][0] - (a[4][0] + step4) - a[5][0];
			double quartic = a[3][0] * r * r * r * r;
			double radialPlus4 = offset4 + linear + quadratic + cubic + quartic + (a[4][0] + step4) * r * r * r * r * r + term6;
			double xPlus4 = focal_point[0] + radialPlus4 * (x - tangentialX);
			double yPlus4 = focal_point[1] + radialPlus4 * (y - tangentialY);
			double radialMinus4 = 1.0 - a[0][0] - a[1][0] - a[2][0] - a[3][0] - (a[4][0] - step4) - a[5][0] + linear
					+ quadratic + cubic + quartic + (a[4][0] - step4) * r * r * r * r * r + term6;
			double xMinus4 = focal_point[0] + radialMinus4 * (x - tangentialX);
			double yMinus4 = focal_point[1] + radialMinus4 * (y - tangentialY);
			J[i * 2][4] = (xPlus4 - xMinus4) / (2.0 * step4);
			J[i * 2 + 1][4] = (yPlus4 - yMinus4) / (2.0 * step4);

			double step5 = a[5][0] * tweak;
			if (step5 == 0.0) {
				step5 = tweak;
			}
			double offset5 = 1.0 - a[0][0] - a[1][0] - a[2][0] - a[3][0] - a[4][0] - (a[5][0] + step5);
			double quintic = a[4][0] * r * r * r * r * r;
			double radialPlus5 = offset5 + linear + quadratic + cubic + quartic + quintic + (a[5][0] + step5) * r * r * r * r * r * r;
			double xPlus5 = focal_point[0] + radialPlus5 * (x - tangentialX);
			double yPlus5 = focal_point[1] + radialPlus5 * (y - tangentialY);
			double radialMinus5 = 1.0 - a[0][0] - a[1][0] - a[2][0] - a[3][0] - a[4][0] - (a[5][0] - step5) + linear
					+ quadratic + cubic + quartic + quintic + (a[5][0] - step5) * r * r * r * r * r * r;
			double xMinus5 = focal_point[0] + radialMinus5 * (x - tangentialX);
			double yMinus5 = focal_point[1] + radialMinus5 * (y - tangentialY);
			J[i * 2][5] = (xPlus5 - xMinus5) / (2.0 * step5);
			J[i * 2 + 1][5] = (yPlus5 - yMinus5) / (2.0 * step5);

			double step6 = a[6][0] * tweak;
			if (step6 == 0.0) {
				step6 = tweak;
			}
			// Unperturbed radial factor, shared by columns 6 to 11, whose coefficients only enter
			// the tangential shift.
			double radial = 1.0 - a[0][0] - a[1][0] - a[2][0] - a[3][0] - a[4][0] - a[5][0] + linear + quadratic
					+ cubic + quartic + quintic + a[5][0] * r * r * r * r * r * r;
			double tanXPlus6 = (2.0 * (a[6][0] + step6) * xn * yn + a[7][0] * (r * r + 2.0 * xn * xn)) * tangentialScale;
			double tanYPlus6 = ((a[6][0] + step6) * (r * r + 2.0 * yn * yn) + 2.0 * a[7][0] * xn * yn) * tangentialScale;
			double xPlus6 = focal_point[0] + radial * (x - tanXPlus6);
			double yPlus6 = focal_point[1] + radial * (y - tanYPlus6);
			double tanXMinus6 = (2.0 * (a[6][0] - step6) * xn * yn + a[7][0] * (r * r + 2.0 * xn * xn)) * tangentialScale;
			double tanYMinus6 = ((a[6][0] - step6) * (r * r + 2.0 * yn * yn) + 2.0 * a[7][0] * xn * yn) * tangentialScale;
			double xMinus6 = focal_point[0] + radial * (x - tanXMinus6);
			double yMinus6 = focal_point[1] + radial * (y - tanYMinus6);
			J[i * 2][6] = (xPlus6 - xMinus6) / (2.0 * step6);
			J[i * 2 + 1][6] = (yPlus6 - yMinus6) / (2.0 * step6);

			double step7 = a[7][0] * tweak;
			if (step7 == 0.0) {
				step7 = tweak;
			}
			// a[7] is not part of the scale, so scalePlus7 and scaleMinus7 both equal
			// tangentialScale, and the two sides differ only in the a[7] term.
			double scalePlus7 = 1.0 + scale2 + scale4 + scale6 + scale8;
			double tanXPlus7 = (2.0 * a[6][0] * xn * yn + (a[7][0] + step7) * (r * r + 2.0 * xn * xn)) * scalePlus7;
			double tanYPlus7 = (a[6][0] * (r * r + 2.0 * yn * yn) + 2.0 * (a[7][0] + step7) * xn * yn) * scalePlus7;
			double xPlus7 = focal_point[0] + radial * (x - tanXPlus7);
			double yPlus7 = focal_point[1] + radial * (y - tanYPlus7);
			double scaleMinus7 = 1.0 + scale2 + scale4 + scale6 + scale8;
			double tanXMinus7 = (2.0 * a[6][0] * xn * yn + (a[7][0] - step7) * (r * r + 2.0 * xn * xn)) * scaleMinus7;
			double tanYMinus7 = (a[6][0] * (r * r + 2.0 * yn * yn) + 2.0 * (a[7][0] - step7) * xn * yn) * scaleMinus7;
			double xMinus7 = focal_point[0] + radial * (x - tanXMinus7);
			double yMinus7 = focal_point[1] + radial * (y - tanYMinus7);
			J[i * 2][7] = (xPlus7 - xMinus7) / (2.0 * step7);
			J[i * 2 + 1][7] = (yPlus7 - yMinus7) / (2.0 * step7);

			double step8 = a[8][0] * tweak;
			if (step8 == 0.0) {
				step8 = tweak;
			}
			// Columns 8 to 11 perturb one scale coefficient each while the tangential pattern
			// stays unperturbed.
			double scalePlus8 = 1.0 + (a[8][0] + step8) * r * r + scale4 + scale6 + scale8;
			double tanXPlus8 = (2.0 * a[6][0] * xn * yn + a[7][0] * (r * r + 2.0 * xn * xn)) * scalePlus8;
			double tanYPlus8 = (a[6][0] * (r * r + 2.0 * yn * yn) + 2.0 * a[7][0] * xn * yn) * scalePlus8;
			double xPlus8 = focal_point[0] + radial * (x - tanXPlus8);
			double yPlus8 = focal_point[1] + radial * (y - tanYPlus8);
			double scaleMinus8 = 1.0 + (a[8][0] - step8) * r * r + scale4 + scale6 + scale8;
			double tanXMinus8 = (2.0 * a[6][0] * xn * yn + a[7][0] * (r * r + 2.0 * xn * xn)) * scaleMinus8;
			double tanYMinus8 = (a[6][0] * (r * r + 2.0 * yn * yn) + 2.0 * a[7][0] * xn * yn) * scaleMinus8;
			double xMinus8 = focal_point[0] + radial * (x - tanXMinus8);
			double yMinus8 = focal_point[1] + radial * (y - tanYMinus8);
			J[i * 2][8] = (xPlus8 - xMinus8) / (2.0 * step8);
			J[i * 2 + 1][8] = (yPlus8 - yMinus8) / (2.0 * step8);

			double step9 = a[9][0] * tweak;
			if (step9 == 0.0) {
				step9 = tweak;
			}
			// Same value as scale2.
			double square2 = a[8][0] * r * r;
			double scalePlus9 = 1.0 + square2 + (a[9][0] + step9) * r * r * r * r + scale6 + scale8;
			double tanXPlus9 = (2.0 * a[6][0] * xn * yn + a[7][0] * (r * r + 2.0 * xn * xn)) * scalePlus9;
			double tanYPlus9 = (a[6][0] * (r * r + 2.0 * yn * yn) + 2.0 * a[7][0] * xn * yn) * scalePlus9;
			double xPlus9 = focal_point[0] + radial * (x - tanXPlus9);
			double yPlus9 = focal_point[1] + radial * (y - tanYPlus9);
			double scaleMinus9 = 1.0 + square2 + (a[9][0] - step9) * r * r * r * r + scale6 + scale8;
			double tanXMinus9 = (2.0 * a[6][0] * xn * yn + a[7][0] * (r * r + 2.0 * xn * xn)) * scaleMinus9;
			double tanYMinus9 = (a[6][0] * (r * r + 2.0 * yn * yn) + 2.0 * a[7][0] * xn * yn) * scaleMinus9;
			double xMinus9 = focal_point[0] + radial * (x - tanXMinus9);
			double yMinus9 = focal_point[1] + radial * (y - tanYMinus9);
			J[i * 2][9] = (xPlus9 - xMinus9) / (2.0 * step9);
			J[i * 2 + 1][9] = (yPlus9 - yMinus9) / (2.0 * step9);

			double step10 = a[10][0] * tweak;
			if (step10 == 0.0) {
				step10 = tweak;
			}
			double square4 = a[9][0] * r * r * r * r;
			double scalePlus10 = 1.0 + square2 + square4 + (a[10][0] + step10) * r * r * r * r * r * r + scale8;
			double tanXPlus10 = (2.0 * a[6][0] * xn * yn + a[7][0] * (r * r + 2.0 * xn * xn)) * scalePlus10;
			double tanYPlus10 = (a[6][0] * (r * r + 2.0 * yn * yn) + 2.0 * a[7][0] * xn * yn) * scalePlus10;
			double xPlus10 = focal_point[0] + radial * (x - tanXPlus10);
			double yPlus10 = focal_point[1] + radial * (y - tanYPlus10);
			double scaleMinus10 = 1.0 + square2 + square4 + (a[10][0] - step10) * r * r * r * r * r * r + scale8;
			double tanXMinus10 = (2.0 * a[6][0] * xn * yn + a[7][0] * (r * r + 2.0 * xn * xn)) * scaleMinus10;
			double tanYMinus10 = (a[6][0] * (r * r + 2.0 * yn * yn) + 2.0 * a[7][0] * xn * yn) * scaleMinus10;
			double xMinus10 = focal_point[0] + radial * (x - tanXMinus10);
			double yMinus10 = focal_point[1] + radial * (y - tanYMinus10);
			J[i * 2][10] = (xPlus10 - xMinus10) / (2.0 * step10);
			J[i * 2 + 1][10] = (yPlus10 - yMinus10) / (2.0 * step10);

			double step11 = a[11][0] * tweak;
			if (step11 == 0.0) {
				step11 = tweak;
			}
			double square6 = a[10][0] * r * r * r * r * r * r;
			double scalePlus11 = 1.0 + square2 + square4 + square6 + (a[11][0] + step11) * r * r * r * r * r * r * r * r;
			double tanXPlus11 = (2.0 * a[6][0] * xn * yn + a[7][0] * (r * r + 2.0 * xn * xn)) * scalePlus11;
			double tanYPlus11 = (a[6][0] * (r * r + 2.0 * yn * yn) + 2.0 * a[7][0] * xn * yn) * scalePlus11;
			double xPlus11 = focal_point[0] + radial * (x - tanXPlus11);
			double yPlus11 = focal_point[1] + radial * (y - tanYPlus11);
			double scaleMinus11 = 1.0 + square2 + square4 + square6 + (a[11][0] - step11) * r * r * r * r * r * r * r * r;
			double tanXMinus11 = (2.0 * a[6][0] * xn * yn + a[7][0] * (r * r + 2.0 * xn * xn)) * scaleMinus11;
			double tanYMinus11 = (a[6][0] * (r * r + 2.0 * yn * yn) + 2.0 * a[7][0] * xn * yn) * scaleMinus11;
			double xMinus11 = focal_point[0] + radial * (x - tanXMinus11);
			double yMinus11 = focal_point[1] + radial * (y - tanYMinus11);
			J[i * 2][11] = (xPlus11 - xMinus11) / (2.0 * step11);
			J[i * 2 + 1][11] = (yPlus11 - yMinus11) / (2.0 * step11);
		}

		if (isCancelled()) {
			return null;
		}
		
		// g = J^T times residual, a 12x1 column. Because the residual is target minus model, the
		// gradient of sseError is -g, so moving the coefficients along +g lowers the error. Steps
		// are stored negated and subtracted from a further down.
		double[][] jacob_times_rmse = MatrixOperations.multiplyMatrices(MatrixOperations.transpose(J), rmse_matrix, false, false);
		double[][] jacob_times_rmse_t = MatrixOperations.transpose(jacob_times_rmse);
		// Scalar g^T g.
		double[][] jacobian_t_times_jacob = MatrixOperations.multiplyMatrices(jacob_times_rmse_t, jacob_times_rmse, false, false);
		// Built from J alone; it multiplies the 12-row g and is inverted below, so it is the 12x12
		// curvature matrix H of the quadratic model.
		double[][] jacob_times_jacobt = MatrixOperations.multiplyMatrices(J, (double[][])null, true, false);
		// Scalar g^T H g.
		double[][] curvature = MatrixOperations.multiplyMatrices(jacob_times_rmse_t, MatrixOperations.multiplyMatrices(jacob_times_jacobt, jacob_times_rmse, false, false), false, false);
		// steepest descent (Cauchy) step
		double[][] aTemp5 = new double[a.length][1];
		for (int i = 0; i < a.length; i++) {
			// Minimizes the quadratic model along g with length t = g^T g / g^T H g, stored as
			// -t*g. Example: g = (2, 0, ...), g^T g = 4, g^T H g = 8 gives aTemp5 = (-1, 0, ...),
			// so a[0] later rises by 1.
			aTemp5[i][0] = -(jacobian_t_times_jacob[0][0] / curvature[0][0]) * jacob_times_rmse[i][0];
		}
		
		// Length of the Cauchy step, compared with the trust radius.
		double aGaussianMagnitude = DistanceUtils.normOfFirstColumn(aTemp5);

		int inverse_exists = 1;
		// A null result means no inverse, and the else branch falls back to Cauchy-only steps.
		double[][] jacob_times_jacotb_inverse = MatrixOperations.invertMatrix(jacob_times_jacobt);
		if (jacob_times_jacotb_inverse == null)
			inverse_exists = 0;
		double[][] aTemp4 = new double[a.length][1];
		if (inverse_exists != 0) {
			double alpha;
			// Gauss-Newton step
			double[][] aTemp2 = MatrixOperations
					.multiplyMatrices(jacob_times_jacotb_inverse, jacob_times_rmse, false, false);
			for (int i = 0; i < a.length; i++) {
				// Negated to match the sign convention of aTemp5.
				aTemp2[i][0] = -aTemp2[i][0];
			}
			if (isCancelled()) {
				return null;
			}
			// The Cauchy step alone reaches the radius, so it is scaled to exactly the radius and
			// the Gauss-Newton step is unused. Example: radius 1e-4 and length 4e-4 give alpha
			// 0.25.
			if (aGaussianMagnitude >= trustRadius) {
				alpha = trustRadius / aGaussianMagnitude;
				for (int i = 0; i < a.length; i++) {
					aTemp4[i][0] = alpha * aTemp5[i][0];
				}

			} else {
				// dogleg between the Cauchy and Gauss-Newton steps
				double[][] aGaugss = new double[a.length][1];
				for(int i=0; i<a.length; i++)
				{
					aGaugss[i][0]= aTemp2[i][0]-aTemp5[i][0];
				}
				// alpha - 1 is the radius left over from the Cauchy step divided by the length of
				// the leg toward the Gauss-Newton point, capped at 1 so the step never passes that
				// point. Example: radius 1e-4, Cauchy length 4e-5 and leg length 1.2e-4 give alpha
				// 1.5, i.e. halfway along the leg.
				alpha = (trustRadius-aGaussianMagnitude)/DistanceUtils.normOfFirstColumn(aGaugss)+1.0;
				if(alpha>2.0)
				{
					alpha=2.0;
				}
				for(int i=0; i<a.length; i++)
				{
					aTemp4[i][0]= aTemp5[i][0]+(alpha-1.0)*aGaugss[i][0];
				}
			}
		} else {
			
			if(isCancelled()){
				return null;
			}
			
			double alpha;

			// Without an inverse, the step is the Cauchy step, scaled down to the radius when it
			// is longer.
			if (aGaussianMagnitude >= trustRadius) {
				alpha = trustRadius / aGaussianMagnitude;
				for (int i = 0; i < a.length; i++) {
					aTemp4[i][0] = alpha * aTemp5[i][0];
				}

			} else {
				alpha=1.0;
				for (int i = 0; i < a.length; i++) {
					aTemp4[i][0] = alpha * aTemp5[i][0];
				}
			}
		}
		double[][] aTemp7 = MatrixOperations.transpose(aTemp4);
		double[][] aTemp6 = MatrixOperations.multiplyMatrices(aTemp7, jacob_times_rmse,
				false, false);
		double[][] aTemp8 =MatrixOperations.multiplyMatrices(aTemp7, MatrixOperations.multiplyMatrices(jacob_times_jacobt, aTemp4, false, false), false, false);
		// Reduction in the quadratic model of sseError for the applied step s = -aTemp4: -p^T g -
		// 0.5 p^T H p with p = aTemp4. The 0.5 matches the half sum of squares that sseError
		// returns.
		double a_pred_reduction = -aTemp6[0][0] - 0.5*aTemp8[0][0];
		double[][] a_temp9 = new double[a.length][a[0].length];
		for(int i=0; i<aTemp4.length; i++)
		{
			// Candidate coefficients; a stays unchanged unless the step is accepted.
			a_temp9[i][0]= a[i][0]-aTemp4[i][0];
		}
		if (isCancelled()) {
			return null;
		}
		// Actual over predicted reduction of sseError. A zero prediction gives an infinite or NaN
		// ratio, and NaN fails the test below, so the step counts as rejected.
		double ratio = (sseError(sourceCopy, targetCopy, a, focal_point, rmax)
				- sseError(sourceCopy, targetCopy, a_temp9, focal_point, rmax)) / a_pred_reduction;
		
		// Steps with ratio above 0.25 are accepted. The radius doubles above 0.75, is unchanged
		// between, and halves on rejection.
		if (ratio >.25) {
			previous_rmse = rmsError(sourceCopy, targetCopy, a_temp9, focal_point, rmax);
			if (ratio > 0.75) {
				trustRadius = 2.0 * trustRadius;
			} 
			a=a_temp9;
			// Relative RMS change, e.g. 1.00000005 to 1.0 gives 5e-8, which stops the loop. If the
			// new RMS is exactly 0 the quotient is NaN or infinite, the test fails, and the loop
			// goes on.
			if (Math.abs((previous_rmse-next_previous_rmse)/previous_rmse)<minError) {
				break;
			}
		} else {
			trustRadius = trustRadius / 2.0;
			// From the initial 1e-4, twenty rejections in a row without an acceptance bring the
			// radius to about 9.5e-11 and end the fit.
			if (trustRadius<minTrustRadius) {
				break;
			}
		}
}
// Same layout as initialParams: focal point and rmax pass through unchanged, coefficients are
// written as held in a, and result[2] is the radial factor at r = 0 for the fitted coefficients.
double[] result = new double[16];
result[0] = focal_point[0];
result[1] = focal_point[1];
result[2] = 1.0 - a[0][0] - a[1][0] - a[2][0] - a[3][0] - a[4][0] - a[5][0];
result[3] = a[0][0];
result[4] = a[1][0];
result[5] = a[2][0];
result[6] = a[3][0];
result[7] = a[4][0];
result[8] = a[5][0];
result[9] = rmax;
result[10] = a[6][0];
result[11] = a[7][0];
result[12] = a[8][0];
result[13] = a[9][0];
result[14] = a[10][0];
result[15] = a[11][0];

return result;
}
    /**
     * Square root of the summed squared x and y residuals divided by the point count N, not 2N.
     * Example: residuals (3, 4) and (0, 0) give sqrt(25 / 2), about 3.54. With no points the
     * result is 0/0, which is NaN.
     */
    private static double rmsError(
            final double[][] X,
            final double[][] d,
            final double[][] a, final double[] focal_point, final double rmax) {
        double f = 0.0;
        double offset = 1.0 - a[0][0] - a[1][0] - a[2][0] - a[3][0] - a[4][0] - a[5][0];
        for (int i = 0; i < X.length; i++) {
            double x = X[i][0] - focal_point[0];
            double y = X[i][1] - focal_point[1];
            double r = Math.sqrt(x * x + y * y) / rmax;
            double radial = offset + a[0][0] * r + a[1][0] * r * r + a[2][0] * r * r * r
                    + a[3][0] * r * r * r * r + a[4][0] * r * r * r * r * r
                    + a[5][0] * r * r * r * r * r * r;
            double xn = x / rmax;
            double yn = y / rmax;
            double tangentialScale = 1.0 + a[8][0] * r * r + a[9][0] * r * r * r * r
                    + a[10][0] * r * r * r * r * r * r + a[11][0] * r * r * r * r * r * r * r * r;
            double tangentialX = (2.0 * a[6][0] * xn * yn + a[7][0] * (r * r + 2.0 * xn * xn)) * tangentialScale;
            double tangentialY = (a[6][0] * (r * r + 2.0 * yn * yn) + 2.0 * a[7][0] * xn * yn) * tangentialScale;
            double x_prime = focal_point[0] + radial * (x - tangentialX);
            double y_prime = focal_point[1] + radial * (y - tangentialY);
            x_prime = d[i][0] - x_prime;
            y_prime = d[i][1] - y_prime;
            f += x_prime * x_prime + y_prime * y_prime;
        }
        return (Math.sqrt((f) / X.length));
    }
    /**
     * Half the summed squared residuals, the same quantity the quadratic model in runFit predicts.
     * Example: residuals (3, 4) and (0, 0) give 12.5.
     */
    private static double sseError(
            final double[][] X,
            final double[][] d,
            final double[][] a, final double[] focal_point, final double rmax) {
        double f = 0.0;
        double offset = 1.0 - a[0][0] - a[1][0] - a[2][0] - a[3][0] - a[4][0] - a[5][0];
        for (int i = 0; i < X.length; i++) {
            double x = X[i][0] - focal_point[0];
            double y = X[i][1] - focal_point[1];
            double r = Math.sqrt(x * x + y * y) / rmax;
            double radial = offset + a[0][0] * r + a[1][0] * r * r + a[2][0] * r * r * r
                    + a[3][0] * r * r * r * r + a[4][0] * r * r * r * r * r
                    + a[5][0] * r * r * r * r * r * r;
            double xn = x / rmax;
            double yn = y / rmax;
            double tangentialScale = 1.0 + a[8][0] * r * r + a[9][0] * r * r * r * r
                    + a[10][0] * r * r * r * r * r * r + a[11][0] * r * r * r * r * r * r * r * r;
            double tangentialX = (2.0 * a[6][0] * xn * yn + a[7][0] * (r * r + 2.0 * xn * xn)) * tangentialScale;
            double tangentialY = (a[6][0] * (r * r + 2.0 * yn * yn) + 2.0 * a[7][0] * xn * yn) * tangentialScale;
            double x_prime = focal_point[0] + radial * (x - tangentialX);
            double y_prime = focal_point[1] + radial * (y - tangentialY);
            x_prime = d[i][0] - x_prime;
            y_prime = d[i][1] - y_prime;
            f = f + x_prime * x_prime + y_prime * y_prime;
        }
        return 0.5 * (f );
    }

	/**
	 * SwingWorker calls this on the event dispatch thread after the background work ends or the
	 * worker is cancelled. The result stays available through get().
	 */
	@Override
	public void done()
	{
		this.sourcePoints=null;
		this.targetPoints=null;
		this.initialParams=null;
	}
	/**
	 * Runs on a worker thread and returns runFit's vector, or null when a cancellation check
	 * fires.
	 */
	@Override
	protected Object doInBackground() {
		return runFit();
	}

}
