package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * Background worker for the complex DDC full mosaic. Like MultiViewSolver it jointly fits one radial
 * distortion per frame and the homographies of all frames to the reference frame with a dogleg
 * trust-region least squares over all star-pair correspondences, but each frame's radial factor has
 * six terms, as in MultiViewDistortionWorker: d(r) = 1 - k1 - ... - k6 + k1·r + k2·r² + ... + k6·r⁶,
 * with r measured in half diagonals, so d = 1 at the field corner.
 */
public class MultiViewDdcSolver extends SwingWorker {

	/** Radial terms per frame, and parameters per frame (the six terms and eight homography entries). */
	private static final int TERMS = 6;
	/**
	 * Example: with 3 frames, parameters 0-13 and 14-27 belong to the first two frames and 28-33,
	 * distortion only, to the anchor, 34 in all.
	 */
	private static final int BLOCK = TERMS + 8;

	/**
	 * Each row holds [0] and [1] field indices, [2],[3] and [4],[5] the dimensions of those fields,
	 * and [6] and [7] the matched point lists of the two fields, as for MultiViewSolver.
	 */
	private Object[][] pairs;
	private int referenceIndex;
	private double[][][] homographies;

	// Packed frame of the first (m) and second (l) field of each pair, the anchor frame, each
	// frame's h33 (kept out of the parameters to fix the projective scale), centers and half
	// diagonals.
	private int[] frameM;
	private int[] frameL;
	private int anchorFrame;
	private double[] h33Array;
	private double[] xcArray;
	private double[] ycArray;
	private double[] cArray;

	public MultiViewDdcSolver(Object[][] pairs, int referenceIndex, double homographies[][][]) {
		this.pairs = pairs;
		this.referenceIndex = referenceIndex;
		this.homographies = homographies;
	}

	/**
	 * Returns null if cancelled. Returns a two-entry result (identity distortion, RMS 99999.0) when
	 * there are too few points, otherwise {per-field parameters in the LensDistortion layout with the
	 * field index in [10], RMS in pixels, point count, per-field homographies}.
	 */
	protected Object[] computeSolution() {
		ConsolePanel.writeLine("Multiple View Uncalibrated Complex DDC Full, Not Same Camera: starting");

		// starIndexMap[field] is the packed frame plus one; 0 marks a field with no
		// correspondences.
		Object[] remap = FrameSelector.remapStarIndices(pairs, referenceIndex);
		int[] starIndexMap = (int[]) remap[0];
		int numFrames = (Integer) remap[1];
		int numStars = (Integer) remap[2];
		anchorFrame = (Integer) remap[3];

		int totalPairs = 0;
		for (int i = 0; i < pairs.length; i++) {
			totalPairs += ((double[][]) pairs[i][6]).length;
		}
		// Six distortion coefficients per frame, eight homography coefficients per non-anchor frame.
		// The anchor is the last packed frame, so its block is cut after the distortion terms.
		int numParams = TERMS + (numFrames - 1) * BLOCK;
		// This falls back when there are no more correspondences than unknowns.
		if (totalPairs <= numParams) {
			Object[] output = new Object[2];
			double[][] params = new double[numStars + 1][];
			for (int i = 0; i <= numStars; i++) {
				params[i] = LensDistortion.IDENTITY_PARAMS;
			}
			output[0] = params;
			output[1] = 99999.0;
			return output;
		}

		// Coordinates are scaled so that parameters of different kinds have comparable magnitudes.
		double sx = 1.0 / DistanceUtils.meanFrameResidual(pairs);
		double[][] scaleTransform = { { sx, 0, 0 }, { 0, sx, 0 }, { 0, 0, 1.0 } };
		SimpleMatrix scaleMatrix = new SimpleMatrix(scaleTransform);
		SimpleMatrix scaleInverse = scaleMatrix.invert();

		double[][][] pointsA = new double[pairs.length][][];
		double[][][] pointsB = new double[pairs.length][][];
		frameM = new int[pairs.length];
		frameL = new int[pairs.length];
		xcArray = new double[numFrames];
		ycArray = new double[numFrames];
		cArray = new double[numFrames];
		h33Array = new double[numFrames];
		for (int i = 0; i < pairs.length; i++) {
			pointsA[i] = scalePoints((double[][]) pairs[i][6], sx);
			pointsB[i] = scalePoints((double[][]) pairs[i][7], sx);
			// A field that appears in several pairs has its center and half diagonal rewritten
			// each time, from that pair's dimensions.
			int m = starIndexMap[(Integer) pairs[i][0]] - 1;
			int l = starIndexMap[(Integer) pairs[i][1]] - 1; // The other star field.
			frameM[i] = m;
			frameL[i] = l;
			double[] center = DistanceUtils.imageCenter((Integer) pairs[i][2], (Integer) pairs[i][3]);
			xcArray[m] = sx * center[0];
			ycArray[m] = sx * center[1];
			cArray[m] = sx * DistanceUtils.halfDiagonal((Integer) pairs[i][2], (Integer) pairs[i][3]);
			center = DistanceUtils.imageCenter((Integer) pairs[i][4], (Integer) pairs[i][5]);
			xcArray[l] = sx * center[0];
			ycArray[l] = sx * center[1];
			cArray[l] = sx * DistanceUtils.halfDiagonal((Integer) pairs[i][4], (Integer) pairs[i][5]);
		}

		double[] parameters = new double[numParams];
		for (int j = 0; j <= numStars && j < starIndexMap.length; j++) {
			int i = starIndexMap[j] - 1;
			if (i < 0) {
				continue; // Star field without point correspondences.
			}
			if (i != anchorFrame) {
				if (homographies[j] == null) {
					ConsolePanel.writeLine("Multiple View Uncalibrated Complex DDC Full, Not Same Camera: WARNING initial"
							+ " homography is null...");
					// This changes the caller's array: the missing entry is replaced by the
					// identity.
					homographies[j] = MatrixOperations.identityMatrix(3);
				}
				// The homography in scaled coordinates.
				double[][] h = MatrixOperations.simpleMatrixToArray(
						scaleMatrix.mult(new SimpleMatrix(homographies[j])).mult(scaleInverse));
				setHomography(parameters, i, h);
			}
			// Small nonzero, alternating start values, as in MultiViewDistortionWorker, so the relative
			// derivative steps are nonzero from the first iteration.
			for (int t = 0; t < TERMS; t++) {
				parameters[i * BLOCK + t] = (t % 2 == 0) ? 0.00001 : -0.00001;
			}
		}

		double rms = computeRmsError(pointsA, pointsB, parameters);
		double epsilon = 0.00001; // Relative step of the numerical derivatives.
		double rho = 0.001; // Trust region size.

		for (int k = 0; k < 10000; k++) {
			if (isCancelled()) {
				return null;
			}
			double oldRms = rms;

			// Residuals (observed minus predicted) and the central-difference Jacobian of the
			// predictions. A pair depends only on the blocks of its two frames.
			double[][] functValue = new double[totalPairs * 2][1];
			// Rows 2i and 2i + 1 hold the x and y residual of correspondence i, counted across all
			// pairs.
			double[][] jacobian = new double[totalPairs * 2][numParams];
			int start = 0;
			for (int j = 0; j < pairs.length; j++) {
				if (isCancelled()) {
					return null;
				}
				double[][] predicted = predictPair(j, pointsA[j], pointsB[j], parameters);
				for (int i = 0; i < predicted.length; i++) {
					functValue[(start + i) * 2][0] = pointsB[j][i][0] - predicted[i][0];
					functValue[(start + i) * 2 + 1][0] = pointsB[j][i][1] - predicted[i][1];
				}
				// A pair within a single frame perturbs that block only once.
				int[] frames = frameM[j] == frameL[j] ? new int[] { frameM[j] } : new int[] { frameM[j], frameL[j] };
				for (int f : frames) {
					// The cap at numParams cuts the anchor's block, so only its six distortion
					// terms are varied.
					int blockEnd = Math.min(f * BLOCK + BLOCK, numParams);
					for (int q = f * BLOCK; q < blockEnd; q++) {
						double base = parameters[q];
						// The step is relative to the parameter; a zero parameter gets the
						// absolute step epsilon. Example: 0.2 gets a step of 2e-6.
						double step = base * epsilon;
						if (step == 0.0) {
							step = epsilon;
						}
						parameters[q] = base + step;
						double[][] plus = predictPair(j, pointsA[j], pointsB[j], parameters);
						parameters[q] = base - step;
						double[][] minus = predictPair(j, pointsA[j], pointsB[j], parameters);
						// The parameter is restored before the next one, so each column sees only
						// its own perturbation.
						parameters[q] = base;
						for (int i = 0; i < plus.length; i++) {
							jacobian[(start + i) * 2][q] = (plus[i][0] - minus[i][0]) / (2.0 * step);
							jacobian[(start + i) * 2 + 1][q] = (plus[i][1] - minus[i][1]) / (2.0 * step);
						}
					}
				}
				start += pointsA[j].length;
			}
			if (isCancelled()) {
				return null;
			}

			// Dogleg step, with the same sign convention as MultiViewSolver: the increment is
			// subtracted from the parameters.
			SimpleMatrix jMatrix = new SimpleMatrix(jacobian);
			// The array is dropped, so only the matrix copy is held while jtj is built.
			jacobian = null;
			SimpleMatrix gradient = jMatrix.transpose().mult(new SimpleMatrix(functValue));
			SimpleMatrix jtj = jMatrix.transpose().mult(jMatrix);
			jMatrix = null;
			double gradientSquare = gradient.dot(gradient);
			double curvature = gradient.dot(jtj.mult(gradient));
			// Cauchy point: theta = -(g·g)/(gᵀ·JᵀJ·g)·g minimises the quadratic model along the
			// gradient.
			SimpleMatrix theta = gradient.scale(-gradientSquare / curvature); // Steepest descent step.
			double norm2 = theta.normF();
			SimpleMatrix increment;
			// A steepest descent step longer than rho is shortened to length rho.
			if (norm2 >= rho) {
				increment = theta.scale(rho / norm2); // Project onto border.
			} else {
				SimpleMatrix gaussNewton = null;
				try {
					gaussNewton = jtj.invert().mult(gradient).negative();
				} catch (SingularMatrixException e) {
					// No Gauss-Newton step: only the steepest descent step is used.
				}
				if (gaussNewton == null || gaussNewton.hasUncountable()) {
					increment = theta;
				} else {
					SimpleMatrix p2 = gaussNewton.minus(theta);
					// sigma - 1 is at most 1, so the step never goes past the full Gauss-Newton
					// step theta + p2.
					double sigma = (rho - norm2) / p2.normF() + 1.0;
					if (sigma > 2.0) {
						sigma = 2.0;
					}
					increment = theta.plus(sigma - 1.0, p2);
				}
			}
			// This is the decrease of the quadratic model 0.5·|r + J·inc|²; eRho compares the
			// actual decrease with it.
			double predictDiff = -increment.dot(gradient) - 0.5 * increment.dot(jtj.mult(increment));

			double[] newParameters = new double[numParams];
			for (int i = 0; i < numParams; i++) {
				newParameters[i] = parameters[i] - increment.get(i, 0);
			}
			// Ratio of actual to predicted change in cost.
			double eRho = (computeCost(pointsA, pointsB, parameters) - computeCost(pointsA, pointsB, newParameters))
					/ predictDiff;
			// Steps with eRho ≤ 0.25 are rejected and the trust region is halved; accepted steps
			// with eRho above 0.75 also double it.
			if (eRho > 0.25) {
				rms = computeRmsError(pointsA, pointsB, newParameters);
				if (eRho > 0.75) {
					rho *= 2.0; // Successful reduction: expand the trust region.
				}
				parameters = newParameters;
				ConsolePanel.writeLine("Multiple View Uncalibrated Complex DDC Full, Not Same Camera: iteration " + k
						+ " RMS " + TalbeVik.numberFormat.format(rms / sx));
				// Stops when an accepted step changes the RMS by less than 1e-6 relative.
				if (Math.abs((rms - oldRms) / rms) < 0.000001) {
					ConsolePanel.writeLine("Multiple View Uncalibrated Complex DDC Full, Not Same Camera: iteration " + k
							+ " convergence criterium reached");
					break;
				}
			} else {
				ConsolePanel.writeLine("Multiple View Uncalibrated Complex DDC Full, Not Same Camera: iteration " + k
						+ " decreasing trust region size");
				rho /= 2.0;
				// Stops when the trust region shrinks below 1e-6.
				if (rho < 0.000001) {
					ConsolePanel.writeLine("Multiple View Uncalibrated Complex DDC Full, Not Same Camera: iteration " + k
							+ " convergence criterium reached");
					break;
				}
			}
		}

		// Back to pixel coordinates: H = S⁻¹·H_scaled·S. The distortion coefficients need no change
		// because r is a ratio of lengths.
		for (int i = 0; i < numFrames; i++) {
			// Centers and half diagonals are divided by sx. S⁻¹·H·S keeps h33 and the 2×2 block,
			// divides h13 and h23 by sx and multiplies h31 and h32 by sx.
			xcArray[i] /= sx;
			ycArray[i] /= sx;
			cArray[i] /= sx;
			if (i != anchorFrame) {
				double[][] h = MatrixOperations.simpleMatrixToArray(
						scaleInverse.mult(new SimpleMatrix(homographyOf(parameters, i))).mult(scaleMatrix));
				setHomography(parameters, i, h);
			}
		}
		// Final RMS on the original pixel points.
		double[][][] pixelA = new double[pairs.length][][];
		double[][][] pixelB = new double[pairs.length][][];
		for (int i = 0; i < pairs.length; i++) {
			pixelA[i] = (double[][]) pairs[i][6];
			pixelB[i] = (double[][]) pairs[i][7];
		}
		// Points, centers and homographies are all in pixels here, so this RMS needs no division
		// by sx.
		rms = computeRmsError(pixelA, pixelB, parameters);

		double[][] xFinal = new double[numStars + 1][];
		double[][][] transforms = new double[numStars + 1][][];
		for (int i = 0; i <= numStars; i++) {
			// Fields past the end of the map, or without correspondences, get the identity
			// distortion and the identity homography.
			int k = i < starIndexMap.length ? starIndexMap[i] - 1 : -1;
			if (k < 0) { // No point correspondence.
				xFinal[i] = new double[11];
				System.arraycopy(LensDistortion.IDENTITY_PARAMS, 0, xFinal[i], 0, 10);
				xFinal[i][10] = i;
				transforms[i] = MatrixOperations.identityMatrix(3);
				continue;
			}
			// Per-field layout: [0] x center, [1] y center, [2] 1 - k1 - ... - k6, [3..8] k1..k6,
			// [9] half diagonal, [10] field index.
			xFinal[i] = new double[11];
			xFinal[i][0] = xcArray[k];
			xFinal[i][1] = ycArray[k];
			// Example: k = (0.01, -0.002, 0, 0, 0, 0) gives [2] = 0.992.
			xFinal[i][2] = 1.0;
			for (int t = 0; t < TERMS; t++) {
				xFinal[i][3 + t] = parameters[k * BLOCK + t];
				xFinal[i][2] -= parameters[k * BLOCK + t];
			}
			xFinal[i][9] = cArray[k];
			xFinal[i][10] = i;
			transforms[i] = homographyOf(parameters, k);
		}

		Object[] output = new Object[4];
		output[0] = xFinal;
		output[1] = rms;
		output[2] = totalPairs;
		output[3] = transforms;
		ConsolePanel.writeLine("Multiple View Uncalibrated Complex DDC Full, Not Same Camera: final solution RMS : "
				+ TalbeVik.numberFormat.format(rms) + " on " + totalPairs + " star pairs");
		return output;
	}

	private static double[][] scalePoints(double[][] points, double sx) {
		double[][] scaled = new double[points.length][2];
		for (int i = 0; i < points.length; i++) {
			scaled[i][0] = sx * points[i][0];
			scaled[i][1] = sx * points[i][1];
		}
		return scaled;
	}

	private void setHomography(double[] parameters, int frame, double[][] h) {
		// h33 goes to h33Array rather than the parameters, so it is never fitted.
		int b = frame * BLOCK + TERMS;
		h33Array[frame] = h[2][2];
		parameters[b] = h[0][0];
		parameters[b + 1] = h[0][1];
		parameters[b + 2] = h[0][2];
		parameters[b + 3] = h[1][0];
		parameters[b + 4] = h[1][1];
		parameters[b + 5] = h[1][2];
		parameters[b + 6] = h[2][0];
		parameters[b + 7] = h[2][1];
	}

	/** The homography of a frame to the anchor frame; the anchor's is the identity. */
	private double[][] homographyOf(double[] parameters, int frame) {
		if (frame == anchorFrame) {
			return MatrixOperations.identityMatrix(3);
		}
		int b = frame * BLOCK + TERMS;
		return new double[][] { { parameters[b], parameters[b + 1], parameters[b + 2] },
				{ parameters[b + 3], parameters[b + 4], parameters[b + 5] },
				{ parameters[b + 6], parameters[b + 7], h33Array[frame] } };
	}

	/** Radial factor of a frame at radius r (in half diagonals). */
	private static double radialFactor(double[] parameters, int frame, double r) {
		// Computes d = 1 + Σ k_t·(r^t - 1), the class formula, so r = 1 gives d = 1. Example: k1 =
		// 0.01 with the rest 0 and r = 0.5 gives 0.995.
		double d = 1.0;
		double rn = 1.0;
		for (int t = 0; t < TERMS; t++) {
			rn *= r;
			d += parameters[frame * BLOCK + t] * (rn - 1.0);
		}
		return d;
	}

	/**
	 * Predicted positions in field l of the points of pair j: each point of field m is undistorted
	 * about m's center, mapped through the anchor frame by inv(H_l)·H_m, and the distortion of l,
	 * taken at the observed point B, is divided out about l's center.
	 */
	private double[][] predictPair(int j, double[][] a, double[][] b, double[] parameters) {
		int m = frameM[j];
		int l = frameL[j];
		double[][] homography;
		// When l is the anchor, H_l is the identity and the inversion is skipped.
		if (l == anchorFrame) {
			homography = homographyOf(parameters, m);
		} else {
			homography = MatrixOperations.multiplyMatrices(
					MatrixOperations.invertMatrix(homographyOf(parameters, l)), homographyOf(parameters, m), false, false);
		}
		double[][] predicted = new double[a.length][2];
		double[] undistorted = new double[2];
		double[] mapped = new double[2];
		for (int i = 0; i < a.length; i++) {
			double xa = a[i][0] - xcArray[m];
			double ya = a[i][1] - ycArray[m];
			// The radius is in half diagonals, so cArray must be nonzero.
			double da = radialFactor(parameters, m, Math.sqrt(xa * xa + ya * ya) / cArray[m]);
			undistorted[0] = da * xa + xcArray[m];
			undistorted[1] = da * ya + ycArray[m];
			HomographyUtil.applyHomographyPoint(homography, undistorted, mapped);
			double xb = b[i][0] - xcArray[l];
			double yb = b[i][1] - ycArray[l];
			// l's factor is taken at the observed point, so the prediction depends on B as well as
			// on A.
			double db = radialFactor(parameters, l, Math.sqrt(xb * xb + yb * yb) / cArray[l]);
			// Dividing by db undoes l's distortion about l's center.
			predicted[i][0] = (mapped[0] - xcArray[l]) / db + xcArray[l];
			predicted[i][1] = (mapped[1] - ycArray[l]) / db + ycArray[l];
		}
		return predicted;
	}

	/** Half the sum of squared residuals, on the scale of the trust-region model. */
	private double computeCost(double[][][] pointsA, double[][][] pointsB, double[] parameters) {
		double ssr = 0;
		for (int j = 0; j < pointsA.length; j++) {
			double[][] predicted = predictPair(j, pointsA[j], pointsB[j], parameters);
			for (int i = 0; i < predicted.length; i++) {
				double xDiff = pointsB[j][i][0] - predicted[i][0];
				double yDiff = pointsB[j][i][1] - predicted[i][1];
				ssr += xDiff * xDiff + yDiff * yDiff;
			}
		}
		return 0.5 * ssr;
	}

	/** Root-mean-square reprojection error over all correspondences: sqrt(sum(dx² + dy²) / N). */
	private double computeRmsError(double[][][] pointsA, double[][][] pointsB, double[] parameters) {
		int count = 0;
		for (int j = 0; j < pointsA.length; j++) {
			count += pointsA[j].length;
		}
		// N counts points, not coordinates, hence the factor 2 on the cost.
		return Math.sqrt(2.0 * computeCost(pointsA, pointsB, parameters) / count);
	}

	@Override
	public void done() {
		// Drops the inputs, including the caller's homography array, once the worker ends.
		pairs = null;
		homographies = null;
	}

	@Override
	protected Object doInBackground() {
		return computeSolution();
	}
}
