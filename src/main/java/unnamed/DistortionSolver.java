/*
 * Fits, by trust-region least squares, a radial distortion model for a reference image together
 * with, for each other image, its own radial distortion and a homography that carries its points
 * onto the matching reference points. computeSolution scales all coordinates by one factor and
 * seeds the parameter vector, including one homography per image from HomographyUtil. It then
 * repeats three steps: build residuals and a central-difference Jacobian, mix a steepest-descent
 * and a Gauss-Newton step inside a radius that grows or shrinks with the ratio of actual to
 * predicted cost drop, and accept or reject that step. At the end it scales the results back to
 * pixels. rmsError reports progress and the final error, while costValue supplies the half sum of
 * squares that the step test compares. As a SwingWorker, doInBackground runs computeSolution on
 * the worker thread, and done then drops the point arrays.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * The worker's result is the double[] from computeSolution, or null when the work was cancelled or
 * a setup step (inverting the scaling, estimating a homography) failed.
 */
public class DistortionSolver extends SwingWorker {

	/**
	 * Per image i, the [x, y] points seen in that image; entry [i][j] pairs with
	 * targetPoints[i][j], and the outer length sets the image count for every loop below.
	 */
	private double[][][] sourcePoints;
	/**
	 * Matching points in reference image coordinates; the mean distance of all of them from the
	 * reference center fixes the scale factor used throughout the fit.
	 */
	private double[][][] targetPoints;
	/**
	 * Reference size, used for the reference center and for the half diagonal that normalizes
	 * reference-side radii.
	 */
	private int _referenceImageWidth;
	private int _referenceImageHeight;
	/**
	 * Per-image sizes, indexed like sourcePoints; each array must have an entry for every image,
	 * since each image's center and maximum radius read entry i.
	 */
	private int[] _imageWidths;
	private int[] _imageHeights;

	/**
	 * Keeps the given arrays by reference, so callers should leave them unchanged while the worker
	 * runs.
	 */
	public DistortionSolver(double[][][] sourcePoints, double[][][] targetPoints, int[] imageWidths, int[] imageHeights, int referenceImageWidth, int referenceImageHeight) {
		this.sourcePoints = sourcePoints;
		this.targetPoints = targetPoints;
		_referenceImageWidth = referenceImageWidth;
		_referenceImageHeight = referenceImageHeight;
		_imageWidths = imageWidths;
		_imageHeights = imageHeights;
	}

	/**
	 * Returns 11 values in pixel units: the reference center x and y, then slots 2 to 8 holding
	 * 1-k1-k2, 0, k1, 0, k2, 0, 0 for the reference factor, then the maximum distortion radius and
	 * the RMS error. Returns LensDistortion.IDENTITY_PARAMS when there are too few points, and
	 * null on cancellation or a failed setup step.
	 */
	protected double[] computeSolution() {
		ConsolePanel.writeLine("Multiple View Uncalibrated Complex DDC, reference only: starting");

		// compute the number of point correspondences and parameters
		int referenceImageCount = sourcePoints.length;
		// Counts correspondences over all images; each one yields two residual rows (x and y)
		// later on.
		int pointCount = 0;
		for (int i = 0; i < sourcePoints.length; i++) {
			pointCount += sourcePoints[i].length;
		}
		// Twelve parameters per image (k1, k2, center x, center y and eight homography entries)
		// plus four for the reference (k1, k2, center x, center y). Written as 8n+4+4n it equals
		// 12n+4, e.g. 28 for two images. The ninth homography entry of each image is kept in
		// newCenters, outside this vector.
		int parameterCount = 8 * referenceImageCount + 4 + 4 * referenceImageCount;

		// More points than parameters are required; with two images that means at least 29 points
		// in total.
		if (pointCount <= parameterCount) {
			return LensDistortion.IDENTITY_PARAMS;
		}

		// create the matrix to contain the parameters
		double[][] a = new double[parameterCount][1];

		// set some initial values for the scale of the distortion and translate
		double unityScale = 1;
		double[] imageCenter = DistanceUtils.imageCenter(_referenceImageWidth, _referenceImageHeight);
		// One scale makes the mean distance of the target points from the reference center equal
		// to unityScale (1). A mean distance of 500 pixels gives tempf = 0.002, so a point 250
		// pixels from the center sits 0.5 units out.
		double tempf = unityScale / DistanceUtils.meanDistanceToNested(targetPoints, imageCenter);
		double[][] tempa;
		// The scaling matrix diag(tempf, tempf, 1) has a zero translation column, so the origin
		// stays where it is and only distances shrink or grow.
		tempa = new double[3][3];
		tempa[0][0] = tempf;
		tempa[1][1] = tempf;
		tempa[2][2] = 1;
		tempa[0][2] = 0;
		tempa[1][2] = 0;
		double[][] identityTransform = tempa;
		// H is kept for the end, where it carries original source coordinates into scaled ones in
		// front of the fitted homography.
		SimpleMatrix H = new SimpleMatrix(identityTransform);
		double[][][] normalizedTestPoints = new double[sourcePoints.length][][];
		double[][][] normalizedTestPoints_transformed = new double[sourcePoints.length][][];
		for (int i = 0; i < sourcePoints.length; i++) {
			// Points are lifted to homogeneous [x, y, 1] so that a 3x3 matrix can act on them.
			normalizedTestPoints[i] = new double[sourcePoints[i].length][3];
			for (int j = 0; j < sourcePoints[i].length; j++) {
				normalizedTestPoints[i][j][0] = sourcePoints[i][j][0];
				normalizedTestPoints[i][j][1] = sourcePoints[i][j][1];
				normalizedTestPoints[i][j][2] = 1;
			}
			normalizedTestPoints_transformed[i] = MatrixOperations.transformPoints(identityTransform, normalizedTestPoints[i]);
		}
		// The same scaling for the target side; its inverse Hinv later brings the fitted
		// homographies back to target pixel units.
		tempa = new double[3][3];
		tempa[0][0] = tempf;
		tempa[1][1] = tempf;
		tempa[2][2] = 1;
		tempa[0][2] = 0;
		tempa[1][2] = 0;
		double[][] targetTransform = tempa;
		SimpleMatrix targetMatrix = new SimpleMatrix(targetTransform);
		SimpleMatrix Hinv;
		try {
			Hinv = targetMatrix.invert();
		} catch (SingularMatrixException e) {
			// When the scaling matrix cannot be inverted, the worker result is null.
			return null;
		}
		double[][][] normalizedTargetPoints = new double[targetPoints.length][][];
		double[][][] normalizedTargetPoints_transformed = new double[targetPoints.length][][];
		for (int i = 0; i < targetPoints.length; i++) {
			normalizedTargetPoints[i] = new double[targetPoints[i].length][3];
			for (int j = 0; j < sourcePoints[i].length; j++) {
				normalizedTargetPoints[i][j][0] = targetPoints[i][j][0];
				normalizedTargetPoints[i][j][1] = targetPoints[i][j][1];
				normalizedTargetPoints[i][j][2] = 1;
			}
			normalizedTargetPoints_transformed[i] = MatrixOperations.transformPoints(targetTransform, normalizedTargetPoints[i]);
		}

		// Half the reference diagonal in scaled units; reference-side radii are divided by it, so
		// a target point at a corner gets radius 1.
		double maximumDistortionRadius = tempf * DistanceUtils.halfDiagonal(_referenceImageWidth, _referenceImageHeight);
		double[] maximumImageRadii = new double[sourcePoints.length];
		for (int i = 0; i < sourcePoints.length; i++) {
			// The same maximum radius for each image, used to normalize source-side radii.
			maximumImageRadii[i] = tempf * DistanceUtils.halfDiagonal(_imageWidths[i], _imageHeights[i]);
		}

		// set the initial radial distortion parameters to something
		// "reasonable"
		a[0][0] = +0.00001;
		// Starting values are tiny, with k2 = -k1, so 1-k1-k2 is exactly 1. At r = 0.5 the factor
		// is 1 + 1e-5·0.25 - 1e-5·0.0625 = 1.000001875, which is almost no correction.
		a[1][0] = -0.00001;
		a[2][0] = tempf * imageCenter[0]; // no parameter of the distortion, just the point of least distortion
		a[3][0] = tempf * imageCenter[1]; // no parameter of the distortion, just the point of least distortion

		// set the initial radial distortion parameters of every image
		for (int i = 0; i < normalizedTestPoints_transformed.length; i++) {
			// Each image gets the same small coefficients and its own center in scaled units, at
			// slots 4 + 12i to 7 + 12i.
			double[] imageCenter_src = DistanceUtils.imageCenter(_imageWidths[i], _imageHeights[i]);
			a[4 + i * 12][0] = +0.00001;
			a[5 + i * 12][0] = -0.00001;
			a[6 + i * 12][0] = tempf * imageCenter_src[0];
			a[7 + i * 12][0] = tempf * imageCenter_src[1];
		}

		// initialize values for the convergence test
		double newImageCenterX = a[2][0];
		double newImageCenterY = a[3][0];
		// A box of half the maximum distortion radius around the starting reference center; an
		// accepted step that moves the center out of it ends the fit early.
		double convergenceMaximumDistance = 0.5 * maximumDistortionRadius;
		double minimum_x = newImageCenterX - convergenceMaximumDistance;
		double maximum_x = newImageCenterX + convergenceMaximumDistance;
		double minimum_y = newImageCenterY - convergenceMaximumDistance;
		double maximum_y = newImageCenterY + convergenceMaximumDistance;
		// The constant term 1-k1-k2 makes the factor exactly 1 at radius 1, whatever k1 and k2
		// are.
		double newRadiusInv = (1 - a[0][0] - a[1][0]);
		// Holds entry [2][2] of each image's homography. It is fixed during the iterations and
		// only rescaled at the end, so the eight entries in a are fitted relative to it.
		double[] newCenters = new double[normalizedTestPoints_transformed.length];

		// estimate the initial homographies on the undistorted points
		for (int i = 0; i < normalizedTestPoints_transformed.length; i++) {
			// The seed homography maps source points corrected by the image factor around the
			// image center onto target points adjusted by the reference factor around the
			// reference center.
			double imageCenterRadiusInv = (1 - a[4 + i * 12][0] - a[5 + i * 12][0]);
			double[][] subMatorig = new double[normalizedTestPoints_transformed[i].length][2];
			double[][] subMatdest = new double[normalizedTargetPoints_transformed[i].length][2];
			for (int j = 0; j < normalizedTestPoints_transformed[i].length; j++) {
				double xorig = normalizedTestPoints_transformed[i][j][0] - a[6 + i * 12][0];
				double yorig = normalizedTestPoints_transformed[i][j][1] - a[7 + i * 12][0];
				double imageCenterRadius = Math.sqrt(xorig * xorig + yorig * yorig) / maximumImageRadii[i];
				// The factor model is (1-k1-k2) + k1 r² + k2 r⁴, with r the distance from the
				// center divided by the image's maximum radius; the point is moved along its ray
				// from the center by this factor.
				double factor = imageCenterRadiusInv + a[4 + i * 12][0] * imageCenterRadius * imageCenterRadius + a[5 + i * 12][0] * imageCenterRadius * imageCenterRadius * imageCenterRadius * imageCenterRadius;
				subMatorig[j][0] = factor * xorig + a[6 + i * 12][0];
				subMatorig[j][1] = factor * yorig + a[7 + i * 12][0];
				// On the target side the offset from the reference center is multiplied by the
				// reference factor before the homography is estimated.
				double xold = normalizedTargetPoints_transformed[i][j][0] - a[2][0];
				double yold = normalizedTargetPoints_transformed[i][j][1] - a[3][0];
				final double radiusOut = Math.sqrt(xold * xold + yold * yold) / maximumDistortionRadius;
				final double factorOut = newRadiusInv + a[0][0] * radiusOut * radiusOut + a[1][0] * radiusOut * radiusOut * radiusOut * radiusOut;
				subMatdest[j][0] = factorOut * xold + a[2][0];
				subMatdest[j][1] = factorOut * yold + a[3][0];
			}
			// When HomographyUtil cannot produce a homography for an image, the worker result is
			// null.
			final double[][] h = HomographyUtil.estimateHomography(subMatorig, subMatdest);
			if (h == null) {
				return null;
			}
			// The first eight entries are copied row by row into the image's slots 8 to 15.
			a[8 + i * 12][0] = h[0][0];
			a[9 + i * 12][0] = h[0][1];
			a[10 + i * 12][0] = h[0][2];
			a[11 + i * 12][0] = h[1][0];
			a[12 + i * 12][0] = h[1][1];
			a[13 + i * 12][0] = h[1][2];
			a[14 + i * 12][0] = h[2][0];
			a[15 + i * 12][0] = h[2][1];
			// The last entry stays outside a, so the optimizer never changes it.
			newCenters[i] = h[2][2];
		}

		// initialize and calculate the starting point for the trust region
		// iterations
		double mseTotal = rmsError(normalizedTestPoints_transformed,
				normalizedTargetPoints_transformed, a, newCenters,
				maximumDistortionRadius, maximumImageRadii);
		// Relative step for the numeric derivatives: each parameter is nudged by 1e-5 times its
		// own value.
		double distance = 0.00001;
		// The starting trust-region radius in scaled units; after each step it is doubled, kept or
		// halved.
		double initialConstraint = 0.001;
		if (isCancelled()) {
			return null;
		}

		// At most 10000 iterations. The loop also ends on a tiny relative change in RMS, on a
		// radius below 1e-6, or when the reference center leaves its box.
		for (int j = 0; j < 10000; j++) {
			// Cancellation is checked often, here and in the inner loops, so SwingWorker.cancel
			// stops the work soon and the result is null.
			if (isCancelled()) {
				return null;
			}
			double mseTotal_last = mseTotal;

			// STEP 1: evaluate the current residuals
			int usesPoints = 0;
			// The residual vector has two rows per point: the observed target minus the model's
			// prediction.
			double[][] vec8 = new double[pointCount * 2][1];
			double radiusInvOut = (1 - a[0][0] - a[1][0]);
			for (int i = 0; i < normalizedTestPoints_transformed.length; i++) {
				double imageCenterRadiusInv = (1 - a[4 + i * 12][0] - a[5 + i * 12][0]);
				if (isCancelled()) {
					return null;
				}
				for (int k = 0; k < normalizedTestPoints_transformed[i].length; k++) {
					if (isCancelled()) {
						return null;
					}
					// The source point is first corrected by its image's factor around the image
					// center.
					double xCenter = normalizedTestPoints_transformed[i][k][0] - a[6 + i * 12][0];
					double yCenter = normalizedTestPoints_transformed[i][k][1] - a[7 + i * 12][0];
					double imageCenterRadius = Math.sqrt(xCenter * xCenter + yCenter * yCenter) / maximumImageRadii[i];
					double factor = imageCenterRadiusInv + a[4 + i * 12][0] * imageCenterRadius * imageCenterRadius + a[5 + i * 12][0] * imageCenterRadius * imageCenterRadius * imageCenterRadius * imageCenterRadius;
					double imageT1 = factor * xCenter + a[6 + i * 12][0];
					double imageT2 = factor * yCenter + a[7 + i * 12][0];
					// The reference factor is taken at the observed target point's radius, not at
					// the predicted point's radius.
					double xOut = normalizedTargetPoints_transformed[i][k][0] - a[2][0];
					double yOut = normalizedTargetPoints_transformed[i][k][1] - a[3][0];
					double r_out = Math.sqrt(xOut * xOut + yOut * yOut) / maximumDistortionRadius;
					double factor_out = radiusInvOut + a[0][0] * r_out * r_out + a[1][0] * r_out * r_out * r_out * r_out;
					final double h33 = a[14 + i * 12][0] * imageT1 + a[15 + i * 12][0] * imageT2 + newCenters[i];
					// The homography maps the corrected point; h33 is the perspective divisor. The
					// result's offset from the reference center is divided by the reference factor
					// and added back.
					double x1 = ((a[8 + i * 12][0] * imageT1 + a[9 + i * 12][0] * imageT2 + a[10 + i * 12][0]) / h33 - a[2][0]) / factor_out + a[2][0];
					double y1 = ((a[11 + i * 12][0] * imageT1 + a[12 + i * 12][0] * imageT2 + a[13 + i * 12][0]) / h33 - a[3][0]) / factor_out + a[3][0];
					vec8[usesPoints * 2 + 0][0] = normalizedTargetPoints_transformed[i][k][0] - x1;
					vec8[usesPoints * 2 + 1][0] = normalizedTargetPoints_transformed[i][k][1] - y1;
					// usesPoints counts points across all images in one fixed order, which the
					// Jacobian loop repeats so that its rows line up with these residuals.
					usesPoints++;
				}
			}
			if (isCancelled()) {
				return null;
			}

			// The Jacobian has 2·pointCount rows and parameterCount columns. For a given point,
			// the columns of other images stay zero, because its prediction reads only its own
			// image's slots and the four reference slots.
			tempa = new double[pointCount * 2][parameterCount];

			// STEP 2: evaluate the Jacobian at the current point

			// Jacobian[i][j] = Diff(functions.evaluateFunction(point,a)[i],a[j])
			// (this is a matrix of m-rows and n-columns)

			usesPoints = 0;
			// Rebuilds the same intermediate values as the residual loop, then perturbs one
			// parameter at a time around them.
			for (int i = 0; i < normalizedTestPoints_transformed.length; i++) {
				if (isCancelled()) {
					return null;
				}
				for (int k = 0; k < normalizedTestPoints_transformed[i].length; k++) {
					double outRadiusInv = (1 - a[0][0] - a[1][0]);
					double imageCenterRadiusInv = (1 - a[4 + i * 12][0] - a[5 + i * 12][0]);
					double xCenter = normalizedTestPoints_transformed[i][k][0] - a[6 + i * 12][0];
					double yCenter = normalizedTestPoints_transformed[i][k][1] - a[7 + i * 12][0];
					double imageCenterRadius = Math.sqrt(xCenter * xCenter + yCenter * yCenter) / maximumImageRadii[i];

					double factor1 = a[4 + i * 12][0] * imageCenterRadius * imageCenterRadius;
					double factor2 = a[5 + i * 12][0] * imageCenterRadius * imageCenterRadius * imageCenterRadius * imageCenterRadius;
					double factor = imageCenterRadiusInv + factor1 + factor2;
					double imageT1 = factor * xCenter + a[6 + i * 12][0];
					double imageT2 = factor * yCenter + a[7 + i * 12][0];

					double xOut = normalizedTargetPoints_transformed[i][k][0] - a[2][0];
					double yOut = normalizedTargetPoints_transformed[i][k][1] - a[3][0];
					double r_out = Math.sqrt(xOut * xOut + yOut * yOut) / maximumDistortionRadius;
					double outFactor1 = a[0][0] * r_out * r_out;
					double outFactor2 = a[1][0] * r_out * r_out * r_out * r_out;
					double factor_out = outRadiusInv + outFactor1 + outFactor2;
					double temp = a[14 + i * 12][0] * imageT1 + a[15 + i * 12][0] * imageT2 + newCenters[i];

					// Numerically compute the 1st derivative, it is just
					// easier...
					double dis = a[0][0] * distance;
					// Each column is a central difference, (f(a+dis) - f(a-dis)) / (2·dis). A
					// value of 0.5 gives dis = 5e-6, and a parameter that is exactly zero falls
					// back to 1e-5. A negative parameter gives a negative dis, and the quotient
					// still keeps the right sign.
					if (dis == 0.0) {
						dis = distance / unityScale;
					}
					// k1 appears both in the constant term and in the r² term, so both are
					// shifted; the r⁴ term is reused unchanged.
					double shiftedFactor = 1 - (a[0][0] + dis) - a[1][0] + (a[0][0] + dis) * r_out * r_out + outFactor2;
					double x1 = ((a[8 + i * 12][0] * imageT1 + a[9 + i * 12][0] * imageT2 + a[10 + i * 12][0]) / temp - a[2][0]) / shiftedFactor + a[2][0];
					double y1 = ((a[11 + i * 12][0] * imageT1 + a[12 + i * 12][0] * imageT2 + a[13 + i * 12][0]) / temp - a[3][0]) / shiftedFactor + a[3][0];
					shiftedFactor = 1 - (a[0][0] - dis) - a[1][0] + (a[0][0] - dis) * r_out * r_out + outFactor2;
					double x2 = ((a[8 + i * 12][0] * imageT1 + a[9 + i * 12][0] * imageT2 + a[10 + i * 12][0]) / temp - a[2][0]) / shiftedFactor + a[2][0];
					double y2 = ((a[11 + i * 12][0] * imageT1 + a[12 + i * 12][0] * imageT2 + a[13 + i * 12][0]) / temp - a[3][0]) / shiftedFactor + a[3][0];
					tempa[usesPoints * 2 + 0][0] = (x1 - x2) / (2 * dis);
					tempa[usesPoints * 2 + 1][0] = (y1 - y2) / (2 * dis);

					// Numerically compute the 1st derivative
					dis = a[1][0] * distance;
					if (dis == 0.0) {
						dis = distance / unityScale;
					}
					// For k2 the constant and the r⁴ term are shifted, while the r² term
					// outFactor1 is reused.
					shiftedFactor = 1 - a[0][0] - (a[1][0] + dis) + outFactor1 + (a[1][0] + dis) * r_out * r_out * r_out * r_out;
					x1 = ((a[8 + i * 12][0] * imageT1 + a[9 + i * 12][0] * imageT2 + a[10 + i * 12][0]) / temp - a[2][0]) / shiftedFactor + a[2][0];
					y1 = ((a[11 + i * 12][0] * imageT1 + a[12 + i * 12][0] * imageT2 + a[13 + i * 12][0]) / temp - a[3][0]) / shiftedFactor + a[3][0];
					shiftedFactor = 1 - a[0][0] - (a[1][0] - dis) + outFactor1 + (a[1][0] - dis) * r_out * r_out * r_out * r_out;
					x2 = ((a[8 + i * 12][0] * imageT1 + a[9 + i * 12][0] * imageT2 + a[10 + i * 12][0]) / temp - a[2][0]) / shiftedFactor + a[2][0];
					y2 = ((a[11 + i * 12][0] * imageT1 + a[12 + i * 12][0] * imageT2 + a[13 + i * 12][0]) / temp - a[3][0]) / shiftedFactor + a[3][0];
					tempa[usesPoints * 2 + 0][1] = (x1 - x2) / (2 * dis);
					tempa[usesPoints * 2 + 1][1] = (y1 - y2) / (2 * dis);

					// Numerically compute the 1st derivative
					dis = a[2][0] * distance;
					if (dis == 0.0) {
						dis = distance / unityScale;
					}
					// The reference center enters twice: it sets the target point's radius, and
					// thus the factor, and it is the point the offset is taken from and added back
					// to. Both uses are shifted together.
					double baseOutRadiusInv = 1 - a[0][0] - a[1][0];
					double shiftedX = normalizedTargetPoints_transformed[i][k][0] - (a[2][0] + dis);
					double shiftedR = Math.sqrt(shiftedX * shiftedX + yOut * yOut) / maximumDistortionRadius;
					shiftedFactor = baseOutRadiusInv + a[0][0] * shiftedR * shiftedR + a[1][0] * shiftedR * shiftedR * shiftedR * shiftedR;
					x1 = ((a[8 + i * 12][0] * imageT1 + a[9 + i * 12][0] * imageT2 + a[10 + i * 12][0]) / temp - (a[2][0] + dis)) / shiftedFactor + (a[2][0] + dis);
					y1 = ((a[11 + i * 12][0] * imageT1 + a[12 + i * 12][0] * imageT2 + a[13 + i * 12][0]) / temp - a[3][0]) / shiftedFactor + a[3][0];
					shiftedX = normalizedTargetPoints_transformed[i][k][0] - (a[2][0] - dis);
					shiftedR = Math.sqrt(shiftedX * shiftedX + yOut * yOut) / maximumDistortionRadius;
					shiftedFactor = baseOutRadiusInv + a[0][0] * shiftedR * shiftedR + a[1][0] * shiftedR * shiftedR * shiftedR * shiftedR;
					x2 = ((a[8 + i * 12][0] * imageT1 + a[9 + i * 12][0] * imageT2 + a[10 + i * 12][0]) / temp - (a[2][0] - dis)) / shiftedFactor + (a[2][0] - dis);
					y2 = ((a[11 + i * 12][0] * imageT1 + a[12 + i * 12][0] * imageT2 + a[13 + i * 12][0]) / temp - a[3][0]) / shiftedFactor + a[3][0];
					tempa[usesPoints * 2 + 0][2] = (x1 - x2) / (2 * dis);
					tempa[usesPoints * 2 + 1][2] = (y1 - y2) / (2 * dis);

					// Numerically compute the 1st derivative
					dis = a[3][0] * distance;
					if (dis == 0.0) {
						dis = distance / unityScale;
					}
					// The same two uses for the center y, with the x offset left at its base
					// value.
					double targetX = normalizedTargetPoints_transformed[i][k][0] - a[2][0];
					double shiftedY = normalizedTargetPoints_transformed[i][k][1] - (a[3][0] + dis);
					shiftedR = Math.sqrt(targetX * targetX + shiftedY * shiftedY) / maximumDistortionRadius;
					shiftedFactor = baseOutRadiusInv + a[0][0] * shiftedR * shiftedR + a[1][0] * shiftedR * shiftedR * shiftedR * shiftedR;
					x1 = ((a[8 + i * 12][0] * imageT1 + a[9 + i * 12][0] * imageT2 + a[10 + i * 12][0]) / temp - a[2][0]) / shiftedFactor + a[2][0];
					y1 = ((a[11 + i * 12][0] * imageT1 + a[12 + i * 12][0] * imageT2 + a[13 + i * 12][0]) / temp - (a[3][0] + dis)) / shiftedFactor + (a[3][0] + dis);
					shiftedY = normalizedTargetPoints_transformed[i][k][1] - (a[3][0] - dis);
					shiftedR = Math.sqrt(targetX * targetX + shiftedY * shiftedY) / maximumDistortionRadius;
					shiftedFactor = baseOutRadiusInv + a[0][0] * shiftedR * shiftedR + a[1][0] * shiftedR * shiftedR * shiftedR * shiftedR;
					x2 = ((a[8 + i * 12][0] * imageT1 + a[9 + i * 12][0] * imageT2 + a[10 + i * 12][0]) / temp - a[2][0]) / shiftedFactor + a[2][0];
					y2 = ((a[11 + i * 12][0] * imageT1 + a[12 + i * 12][0] * imageT2 + a[13 + i * 12][0]) / temp - (a[3][0] - dis)) / shiftedFactor + (a[3][0] - dis);
					tempa[usesPoints * 2 + 0][3] = (x1 - x2) / (2 * dis);
					tempa[usesPoints * 2 + 1][3] = (y1 - y2) / (2 * dis);

					// Numerically compute the 1st derivative
					dis = a[4 + i * 12][0] * distance;
					// Image k1 changes only the source-side correction, so the mapped point and
					// its perspective divisor are recomputed while the reference factor stays at
					// baseFactorOut.
					if (dis == 0.0) {
						dis = distance / unityScale;
					}
					shiftedFactor = 1 - (a[4 + i * 12][0] + dis) - a[5 + i * 12][0] + (a[4 + i * 12][0] + dis) * imageCenterRadius * imageCenterRadius + factor2;
					double shiftedT1 = shiftedFactor * xCenter + a[6 + i * 12][0];
					double shiftedT2 = shiftedFactor * yCenter + a[7 + i * 12][0];
					double targetY = normalizedTargetPoints_transformed[i][k][1] - a[3][0];
					double baseR = Math.sqrt(targetX * targetX + targetY * targetY) / maximumDistortionRadius;
					double baseFactorOut = baseOutRadiusInv + a[0][0] * baseR * baseR + a[1][0] * baseR * baseR * baseR * baseR;
					double shiftedTemp = a[14 + i * 12][0] * shiftedT1 + a[15 + i * 12][0] * shiftedT2 + newCenters[i];
					x1 = ((a[8 + i * 12][0] * shiftedT1 + a[9 + i * 12][0] * shiftedT2 + a[10 + i * 12][0]) / shiftedTemp - a[2][0]) / baseFactorOut + a[2][0];
					y1 = ((a[11 + i * 12][0] * shiftedT1 + a[12 + i * 12][0] * shiftedT2 + a[13 + i * 12][0]) / shiftedTemp - a[3][0]) / baseFactorOut + a[3][0];
					shiftedFactor = 1 - (a[4 + i * 12][0] - dis) - a[5 + i * 12][0] + (a[4 + i * 12][0] - dis) * imageCenterRadius * imageCenterRadius + factor2;
					shiftedT1 = shiftedFactor * xCenter + a[6 + i * 12][0];
					shiftedT2 = shiftedFactor * yCenter + a[7 + i * 12][0];
					shiftedTemp = a[14 + i * 12][0] * shiftedT1 + a[15 + i * 12][0] * shiftedT2 + newCenters[i];
					x2 = ((a[8 + i * 12][0] * shiftedT1 + a[9 + i * 12][0] * shiftedT2 + a[10 + i * 12][0]) / shiftedTemp - a[2][0]) / baseFactorOut + a[2][0];
					y2 = ((a[11 + i * 12][0] * shiftedT1 + a[12 + i * 12][0] * shiftedT2 + a[13 + i * 12][0]) / shiftedTemp - a[3][0]) / baseFactorOut + a[3][0];
					tempa[usesPoints * 2 + 0][4 + i * 12] = (x1 - x2) / (2 * dis);
					tempa[usesPoints * 2 + 1][4 + i * 12] = (y1 - y2) / (2 * dis);

					// Numerically compute the 1st derivative
					dis = a[5 + i * 12][0] * distance;
					if (dis == 0.0) {
						dis = distance / unityScale;
					}
					// For image k2, the r² term factor1 is reused and the constant and r⁴ terms
					// are shifted.
					shiftedFactor = 1 - a[4 + i * 12][0] - (a[5 + i * 12][0] + dis) + factor1 + (a[5 + i * 12][0] + dis) * imageCenterRadius * imageCenterRadius * imageCenterRadius * imageCenterRadius;
					shiftedT1 = shiftedFactor * xCenter + a[6 + i * 12][0];
					shiftedT2 = shiftedFactor * yCenter + a[7 + i * 12][0];
					shiftedTemp = a[14 + i * 12][0] * shiftedT1 + a[15 + i * 12][0] * shiftedT2 + newCenters[i];
					x1 = ((a[8 + i * 12][0] * shiftedT1 + a[9 + i * 12][0] * shiftedT2 + a[10 + i * 12][0]) / shiftedTemp - a[2][0]) / baseFactorOut + a[2][0];
					y1 = ((a[11 + i * 12][0] * shiftedT1 + a[12 + i * 12][0] * shiftedT2 + a[13 + i * 12][0]) / shiftedTemp - a[3][0]) / baseFactorOut + a[3][0];
					shiftedFactor = 1 - a[4 + i * 12][0] - (a[5 + i * 12][0] - dis) + factor1 + (a[5 + i * 12][0] - dis) * imageCenterRadius * imageCenterRadius * imageCenterRadius * imageCenterRadius;
					shiftedT1 = shiftedFactor * xCenter + a[6 + i * 12][0];
					shiftedT2 = shiftedFactor * yCenter + a[7 + i * 12][0];
					shiftedTemp = a[14 + i * 12][0] * shiftedT1 + a[15 + i * 12][0] * shiftedT2 + newCenters[i];
					x2 = ((a[8 + i * 12][0] * shiftedT1 + a[9 + i * 12][0] * shiftedT2 + a[10 + i * 12][0]) / shiftedTemp - a[2][0]) / baseFactorOut + a[2][0];
					y2 = ((a[11 + i * 12][0] * shiftedT1 + a[12 + i * 12][0] * shiftedT2 + a[13 + i * 12][0]) / shiftedTemp - a[3][0]) / baseFactorOut + a[3][0];
					tempa[usesPoints * 2 + 0][5 + i * 12] = (x1 - x2) / (2 * dis);
					tempa[usesPoints * 2 + 1][5 + i * 12] = (y1 - y2) / (2 * dis);

					// Numerically compute the 1st derivative
					dis = a[6 + i * 12][0] * distance;
					// The image center changes both the source radius and the offset it is added
					// back to, as with the reference center.
					if (dis == 0.0) {
						dis = distance / unityScale;
					}
					double baseImageRadiusInv = 1 - a[4 + i * 12][0] - a[5 + i * 12][0];
					shiftedX = normalizedTestPoints_transformed[i][k][0] - (a[6 + i * 12][0] + dis);
					shiftedR = Math.sqrt(shiftedX * shiftedX + yCenter * yCenter) / maximumImageRadii[i];
					shiftedFactor = baseImageRadiusInv + a[4 + i * 12][0] * shiftedR * shiftedR + a[5 + i * 12][0] * shiftedR * shiftedR * shiftedR * shiftedR;
					shiftedT1 = shiftedFactor * shiftedX + (a[6 + i * 12][0] + dis);
					shiftedT2 = shiftedFactor * yCenter + a[7 + i * 12][0];
					shiftedTemp = a[14 + i * 12][0] * shiftedT1 + a[15 + i * 12][0] * shiftedT2 + newCenters[i];
					x1 = ((a[8 + i * 12][0] * shiftedT1 + a[9 + i * 12][0] * shiftedT2 + a[10 + i * 12][0]) / shiftedTemp - a[2][0]) / baseFactorOut + a[2][0];
					y1 = ((a[11 + i * 12][0] * shiftedT1 + a[12 + i * 12][0] * shiftedT2 + a[13 + i * 12][0]) / shiftedTemp - a[3][0]) / baseFactorOut + a[3][0];
					shiftedX = normalizedTestPoints_transformed[i][k][0] - (a[6 + i * 12][0] - dis);
					shiftedR = Math.sqrt(shiftedX * shiftedX + yCenter * yCenter) / maximumImageRadii[i];
					shiftedFactor = baseImageRadiusInv + a[4 + i * 12][0] * shiftedR * shiftedR + a[5 + i * 12][0] * shiftedR * shiftedR * shiftedR * shiftedR;
					shiftedT1 = shiftedFactor * shiftedX + (a[6 + i * 12][0] - dis);
					shiftedT2 = shiftedFactor * yCenter + a[7 + i * 12][0];
					shiftedTemp = a[14 + i * 12][0] * shiftedT1 + a[15 + i * 12][0] * shiftedT2 + newCenters[i];
					x2 = ((a[8 + i * 12][0] * shiftedT1 + a[9 + i * 12][0] * shiftedT2 + a[10 + i * 12][0]) / shiftedTemp - a[2][0]) / baseFactorOut + a[2][0];
					y2 = ((a[11 + i * 12][0] * shiftedT1 + a[12 + i * 12][0] * shiftedT2 + a[13 + i * 12][0]) / shiftedTemp - a[3][0]) / baseFactorOut + a[3][0];
					tempa[usesPoints * 2 + 0][6 + i * 12] = (x1 - x2) / (2 * dis);
					tempa[usesPoints * 2 + 1][6 + i * 12] = (y1 - y2) / (2 * dis);

					// Numerically compute the 1st derivative
					dis = a[7 + i * 12][0] * distance;
					if (dis == 0.0) {
						dis = distance / unityScale;
					}
					// Unshifted source x offset, reused for the y-center perturbation and for
					// every homography column below.
					double imageX = normalizedTestPoints_transformed[i][k][0] - a[6 + i * 12][0];
					shiftedY = normalizedTestPoints_transformed[i][k][1] - (a[7 + i * 12][0] + dis);
					shiftedR = Math.sqrt(imageX * imageX + shiftedY * shiftedY) / maximumImageRadii[i];
					shiftedFactor = baseImageRadiusInv + a[4 + i * 12][0] * shiftedR * shiftedR + a[5 + i * 12][0] * shiftedR * shiftedR * shiftedR * shiftedR;
					shiftedT1 = shiftedFactor * imageX + a[6 + i * 12][0];
					shiftedT2 = shiftedFactor * shiftedY + (a[7 + i * 12][0] + dis);
					shiftedTemp = a[14 + i * 12][0] * shiftedT1 + a[15 + i * 12][0] * shiftedT2 + newCenters[i];
					x1 = ((a[8 + i * 12][0] * shiftedT1 + a[9 + i * 12][0] * shiftedT2 + a[10 + i * 12][0]) / shiftedTemp - a[2][0]) / baseFactorOut + a[2][0];
					y1 = ((a[11 + i * 12][0] * shiftedT1 + a[12 + i * 12][0] * shiftedT2 + a[13 + i * 12][0]) / shiftedTemp - a[3][0]) / baseFactorOut + a[3][0];
					shiftedY = normalizedTestPoints_transformed[i][k][1] - (a[7 + i * 12][0] - dis);
					shiftedR = Math.sqrt(imageX * imageX + shiftedY * shiftedY) / maximumImageRadii[i];
					shiftedFactor = baseImageRadiusInv + a[4 + i * 12][0] * shiftedR * shiftedR + a[5 + i * 12][0] * shiftedR * shiftedR * shiftedR * shiftedR;
					shiftedT1 = shiftedFactor * imageX + a[6 + i * 12][0];
					shiftedT2 = shiftedFactor * shiftedY + (a[7 + i * 12][0] - dis);
					shiftedTemp = a[14 + i * 12][0] * shiftedT1 + a[15 + i * 12][0] * shiftedT2 + newCenters[i];
					x2 = ((a[8 + i * 12][0] * shiftedT1 + a[9 + i * 12][0] * shiftedT2 + a[10 + i * 12][0]) / shiftedTemp - a[2][0]) / baseFactorOut + a[2][0];
					y2 = ((a[11 + i * 12][0] * shiftedT1 + a[12 + i * 12][0] * shiftedT2 + a[13 + i * 12][0]) / shiftedTemp - a[3][0]) / baseFactorOut + a[3][0];
					tempa[usesPoints * 2 + 0][7 + i * 12] = (x1 - x2) / (2 * dis);
					tempa[usesPoints * 2 + 1][7 + i * 12] = (y1 - y2) / (2 * dis);

					// Numerically compute the 1st derivative
					dis = a[8 + i * 12][0] * distance;
					// Homography entries 8, 9 and 10 appear only in the x numerator, so only the x
					// row gets a value; the y row keeps the zero from allocation.
					if (dis == 0.0) {
						dis = distance / unityScale;
					}
					// undistorted point with the current image distortion,
					// shared by the homography derivatives
					double imageY = normalizedTestPoints_transformed[i][k][1] - a[7 + i * 12][0];
					// Base corrected point and divisor, computed once and shared by all eight
					// homography columns.
					double baseImageR = Math.sqrt(imageX * imageX + imageY * imageY) / maximumImageRadii[i];
					double baseImageFactor = baseImageRadiusInv + a[4 + i * 12][0] * baseImageR * baseImageR + a[5 + i * 12][0] * baseImageR * baseImageR * baseImageR * baseImageR;
					double baseT1 = baseImageFactor * imageX + a[6 + i * 12][0];
					double baseT2 = baseImageFactor * imageY + a[7 + i * 12][0];
					double baseTemp = a[14 + i * 12][0] * baseT1 + a[15 + i * 12][0] * baseT2 + newCenters[i];
					x1 = (((a[8 + i * 12][0] + dis) * baseT1 + a[9 + i * 12][0] * baseT2 + a[10 + i * 12][0]) / baseTemp - a[2][0]) / baseFactorOut + a[2][0];
					x2 = (((a[8 + i * 12][0] - dis) * baseT1 + a[9 + i * 12][0] * baseT2 + a[10 + i * 12][0]) / baseTemp - a[2][0]) / baseFactorOut + a[2][0];
					tempa[usesPoints * 2 + 0][8 + i * 12] = (x1 - x2) / (2 * dis);

					// Numerically compute the 1st derivative
					dis = a[9 + i * 12][0] * distance;
					if (dis == 0.0) {
						dis = distance / unityScale;
					}
					x1 = ((a[8 + i * 12][0] * baseT1 + (a[9 + i * 12][0] + dis) * baseT2 + a[10 + i * 12][0]) / baseTemp - a[2][0]) / baseFactorOut + a[2][0];
					x2 = ((a[8 + i * 12][0] * baseT1 + (a[9 + i * 12][0] - dis) * baseT2 + a[10 + i * 12][0]) / baseTemp - a[2][0]) / baseFactorOut + a[2][0];
					tempa[usesPoints * 2 + 0][9 + i * 12] = (x1 - x2) / (2 * dis);

					// Numerically compute the 1st derivative
					dis = a[10 + i * 12][0] * distance;
					if (dis == 0.0) {
						dis = distance / unityScale;
					}
					x1 = ((a[8 + i * 12][0] * baseT1 + a[9 + i * 12][0] * baseT2 + (a[10 + i * 12][0] + dis)) / baseTemp - a[2][0]) / baseFactorOut + a[2][0];
					x2 = ((a[8 + i * 12][0] * baseT1 + a[9 + i * 12][0] * baseT2 + (a[10 + i * 12][0] - dis)) / baseTemp - a[2][0]) / baseFactorOut + a[2][0];
					tempa[usesPoints * 2 + 0][10 + i * 12] = (x1 - x2) / (2 * dis);

					// Numerically compute the 1st derivative
					dis = a[11 + i * 12][0] * distance;
					// Entries 11 to 13 appear only in the y numerator, so only the y row is
					// filled.
					if (dis == 0.0) {
						dis = distance / unityScale;
					}
					y1 = (((a[11 + i * 12][0] + dis) * baseT1 + a[12 + i * 12][0] * baseT2 + a[13 + i * 12][0]) / baseTemp - a[3][0]) / baseFactorOut + a[3][0];
					y2 = (((a[11 + i * 12][0] - dis) * baseT1 + a[12 + i * 12][0] * baseT2 + a[13 + i * 12][0]) / baseTemp - a[3][0]) / baseFactorOut + a[3][0];
					tempa[usesPoints * 2 + 1][11 + i * 12] = (y1 - y2) / (2 * dis);

					// Numerically compute the 1st derivative
					dis = a[12 + i * 12][0] * distance;
					if (dis == 0.0) {
						dis = distance / unityScale;
					}
					y1 = ((a[11 + i * 12][0] * baseT1 + (a[12 + i * 12][0] + dis) * baseT2 + a[13 + i * 12][0]) / baseTemp - a[3][0]) / baseFactorOut + a[3][0];
					y2 = ((a[11 + i * 12][0] * baseT1 + (a[12 + i * 12][0] - dis) * baseT2 + a[13 + i * 12][0]) / baseTemp - a[3][0]) / baseFactorOut + a[3][0];
					tempa[usesPoints * 2 + 1][12 + i * 12] = (y1 - y2) / (2 * dis);

					// Numerically compute the 1st derivative
					dis = a[13 + i * 12][0] * distance;
					if (dis == 0.0) {
						dis = distance / unityScale;
					}
					y1 = ((a[11 + i * 12][0] * baseT1 + a[12 + i * 12][0] * baseT2 + (a[13 + i * 12][0] + dis)) / baseTemp - a[3][0]) / baseFactorOut + a[3][0];
					y2 = ((a[11 + i * 12][0] * baseT1 + a[12 + i * 12][0] * baseT2 + (a[13 + i * 12][0] - dis)) / baseTemp - a[3][0]) / baseFactorOut + a[3][0];
					tempa[usesPoints * 2 + 1][13 + i * 12] = (y1 - y2) / (2 * dis);

					// Numerically compute the 1st derivative
					dis = a[14 + i * 12][0] * distance;
					// Entries 14 and 15 sit in the divisor shared by x and y, so both rows are
					// filled.
					if (dis == 0.0) {
						dis = distance / unityScale;
					}
					shiftedTemp = (a[14 + i * 12][0] + dis) * baseT1 + a[15 + i * 12][0] * baseT2 + newCenters[i];
					x1 = ((a[8 + i * 12][0] * baseT1 + a[9 + i * 12][0] * baseT2 + a[10 + i * 12][0]) / shiftedTemp - a[2][0]) / baseFactorOut + a[2][0];
					y1 = ((a[11 + i * 12][0] * baseT1 + a[12 + i * 12][0] * baseT2 + a[13 + i * 12][0]) / shiftedTemp - a[3][0]) / baseFactorOut + a[3][0];
					shiftedTemp = (a[14 + i * 12][0] - dis) * baseT1 + a[15 + i * 12][0] * baseT2 + newCenters[i];
					x2 = ((a[8 + i * 12][0] * baseT1 + a[9 + i * 12][0] * baseT2 + a[10 + i * 12][0]) / shiftedTemp - a[2][0]) / baseFactorOut + a[2][0];
					y2 = ((a[11 + i * 12][0] * baseT1 + a[12 + i * 12][0] * baseT2 + a[13 + i * 12][0]) / shiftedTemp - a[3][0]) / baseFactorOut + a[3][0];
					tempa[usesPoints * 2 + 0][14 + i * 12] = (x1 - x2) / (2 * dis);
					tempa[usesPoints * 2 + 1][14 + i * 12] = (y1 - y2) / (2 * dis);

					// Numerically compute the 1st derivative
					dis = a[15 + i * 12][0] * distance;
					if (dis == 0.0) {
						dis = distance / unityScale;
					}
					shiftedTemp = a[14 + i * 12][0] * baseT1 + (a[15 + i * 12][0] + dis) * baseT2 + newCenters[i];
					x1 = ((a[8 + i * 12][0] * baseT1 + a[9 + i * 12][0] * baseT2 + a[10 + i * 12][0]) / shiftedTemp - a[2][0]) / baseFactorOut + a[2][0];
					y1 = ((a[11 + i * 12][0] * baseT1 + a[12 + i * 12][0] * baseT2 + a[13 + i * 12][0]) / shiftedTemp - a[3][0]) / baseFactorOut + a[3][0];
					shiftedTemp = a[14 + i * 12][0] * baseT1 + (a[15 + i * 12][0] - dis) * baseT2 + newCenters[i];
					x2 = ((a[8 + i * 12][0] * baseT1 + a[9 + i * 12][0] * baseT2 + a[10 + i * 12][0]) / shiftedTemp - a[2][0]) / baseFactorOut + a[2][0];
					y2 = ((a[11 + i * 12][0] * baseT1 + a[12 + i * 12][0] * baseT2 + a[13 + i * 12][0]) / shiftedTemp - a[3][0]) / baseFactorOut + a[3][0];
					tempa[usesPoints * 2 + 0][15 + i * 12] = (x1 - x2) / (2 * dis);
					tempa[usesPoints * 2 + 1][15 + i * 12] = (y1 - y2) / (2 * dis);

					// Advances to the next row pair in step with the residual loop.
					usesPoints++;
				}
			}
			if (isCancelled()) {
				return null;
			}
			// Gradient of the half squared error: the Jacobian transposed times the residuals, one
			// entry per parameter.
			double[][] matA_T = MatrixOperations.transpose(tempa);
			double[][] matbb = MatrixOperations.multiplyMatrices(matA_T, vec8, false, false);

			// STEP 4: evaluate 1x1 matrices
			double[][] maxPoint1 = MatrixOperations.transpose(matbb);
			// g^T g, the squared length of the gradient.
			double[][] maxPoint3 = MatrixOperations.multiplyMatrices(maxPoint1, matbb, false, false);
			// A square matrix built from the Jacobian. It serves below as the curvature, both for
			// the Gauss-Newton step and for the predicted cost drop.
			double[][] maxPoint2 = MatrixOperations.multiplyMatrices(tempa, null, true, false);
			// g^T M g, the curvature along the gradient, which sets the steepest step's length.
			double[][] maxPoint21 = MatrixOperations.multiplyMatrices(maxPoint1, MatrixOperations.multiplyMatrices(maxPoint2, matbb, false, false), false, false);

			// STEP 5: steepest descent step
			double[][] steepestStep = new double[a.length][1];
			for (int k = 0; k < a.length; k++) {
				// The steepest step lies along the gradient with length factor g^T g / (g^T M g),
				// the step length that the quadratic model gives along that line.
				steepestStep[k][0] = -(maxPoint3[0][0] / maxPoint21[0][0]) * matbb[k][0];
			}
			// Its length is compared with the radius to pick the step type.
			double steepestNorm = DistanceUtils.normOfFirstColumn(steepestStep);
			boolean invertible = true;
			// A null from invertMatrix means the curvature matrix has no inverse; the step then
			// uses steepest descent alone.
			double[][] inverseHessian = MatrixOperations.invertMatrix(maxPoint2);
			if (inverseHessian == null) {
				invertible = false;
			}

			// STEP 6: combine the steepest descent and Gauss-Newton steps
			// within the trust region
			double[][] aa = new double[a.length][1];
			if (invertible) {
				double[][] gaussNewtonStep = MatrixOperations.multiplyMatrices(inverseHessian, matbb, false, false);
				for (int k = 0; k < a.length; k++) {
					gaussNewtonStep[k][0] = -gaussNewtonStep[k][0];
				}
				if (isCancelled()) {
					return null;
				}
				// When even the steepest step reaches the radius, it is cut back to exactly the
				// radius.
				if (steepestNorm >= initialConstraint) {
					double scale = initialConstraint / steepestNorm;
					for (int k = 0; k < a.length; k++) {
						aa[k][0] = scale * steepestStep[k][0];
					}
				} else {
					double[][] stepDifference = new double[a.length][1];
					for (int k = 0; k < a.length; k++) {
						stepDifference[k][0] = gaussNewtonStep[k][0] - steepestStep[k][0];
					}
					// Otherwise the step moves from the steepest step toward the Gauss-Newton
					// step, and tau-1 is the fraction of the way. With radius 0.001, steepest
					// length 0.0004 and difference length 0.002, tau = 1.3 (30% of the way). A
					// difference length of 0.0003 gives tau = 3, capped to 2, which is the full
					// Gauss-Newton step.
					double tau = (initialConstraint - steepestNorm) / DistanceUtils.normOfFirstColumn(stepDifference) + 1.0;
					if (tau > 2.0) {
						tau = 2.0;
					}
					for (int k = 0; k < a.length; k++) {
						aa[k][0] = steepestStep[k][0] + (tau - 1.0) * stepDifference[k][0];
					}
				}
			} else {
				if (isCancelled()) {
					return null;
				}
				// Without an inverse, the steepest step is cut to the radius when longer, or else
				// taken at full length.
				if (steepestNorm >= initialConstraint) {
					double scale = initialConstraint / steepestNorm;
					for (int k = 0; k < a.length; k++) {
						aa[k][0] = scale * steepestStep[k][0];
					}
				} else {
					double scale = 1.0;
					for (int k = 0; k < a.length; k++) {
						aa[k][0] = scale * steepestStep[k][0];
					}
				}
			}

			// predicted reduction of the cost for this step
			double[][] aa_T = MatrixOperations.transpose(aa);
			final double[][] lp = MatrixOperations.multiplyMatrices(aa_T, matbb, false, false);
			final double[][] lp2 = MatrixOperations.multiplyMatrices(aa_T, MatrixOperations.multiplyMatrices(maxPoint2, aa, false, false), false, false);
			// Predicted drop of the quadratic model, -aa^T g - 0.5·aa^T M aa, compared below with
			// the actual change reported by costValue.
			double delta_d = -lp[0][0] - 0.5 * lp2[0][0];
			double[][] currentA_plus_aa = new double[a.length][a[0].length];
			for (int i = 0; i < aa.length; i++) {
				// The candidate is a minus aa; a itself is replaced only if the step is accepted.
				currentA_plus_aa[i][0] = a[i][0] - aa[i][0];
			}
			if (isCancelled()) {
				return null;
			}

			// STEP 7: calculate the cost of the current and the new point
			double res = costValue(normalizedTestPoints_transformed, normalizedTargetPoints_transformed, a, newCenters, maximumDistortionRadius, maximumImageRadii);
			// Both costs are half sums of squares, on the same scale as the model's predicted
			// drop.
			double newC = costValue(normalizedTestPoints_transformed, normalizedTargetPoints_transformed, currentA_plus_aa, newCenters, maximumDistortionRadius, maximumImageRadii);

			// STEP 8: check the error and make adjustment in distance to start point
			double ratio = (res - newC) / delta_d;

			// The ratio is the actual drop over the predicted drop. Above 0.25 the step is kept,
			// and above 0.75 the radius also doubles; otherwise the step is dropped and the radius
			// halves.
			if (ratio > 0.25) {
				mseTotal = rmsError(normalizedTestPoints_transformed, normalizedTargetPoints_transformed, currentA_plus_aa, newCenters, maximumDistortionRadius, maximumImageRadii);
				if (ratio > 0.75) {
					initialConstraint *= 2;
				}
				// From here on a is the accepted point, so the next iteration's residuals and
				// Jacobian are built around it.
				a = currentA_plus_aa;
				// If the reference center leaves the box set before the loop, the fit stops and
				// returns the current values, with 99999 in the slot where the normal return puts
				// the RMS error.
				if ((a[2][0]) < minimum_x || (a[2][0]) > maximum_x || (a[3][0]) < minimum_y || (a[3][0]) > maximum_y) {
					ConsolePanel.writeLine("Multiple View Uncalibrated Complex DDC, reference only: iteration " + j + " solution became unstable");
					return new double[]{
						a[2][0],
						a[3][0],
						1 - a[0][0] - a[1][0],
						0,
						a[0][0],
						0,
						a[1][0],
						0,
						0,
						maximumDistortionRadius,
						99999
					};
				}
				// Dividing by tempf reports the RMS error in pixels.
				ConsolePanel.writeLine("Multiple View Uncalibrated Complex DDC, reference only: iteration " + j + " RMS " + TalbeVik.numberFormat.format(mseTotal / tempf));
				// Stops when the RMS changes by less than one part in a million, e.g. a change
				// from 0.0010000 to 0.0009999995.
				if (Math.abs((mseTotal - mseTotal_last) / mseTotal) < 0.000001) {
					ConsolePanel.writeLine("Multiple View Uncalibrated Complex DDC, reference only: iteration " + j + " convergence criterium reached");
					break;
				}
			} else {
				ConsolePanel.writeLine("Multiple View Uncalibrated Complex DDC, reference only: iteration " + j + " decreasing trust region size");
				// Starting from 0.001 with no accepted steps, ten halvings reach about 9.8e-7,
				// which ends the loop.
				initialConstraint /= 2;
				if (initialConstraint < 0.000001) {
					ConsolePanel.writeLine("Multiple View Uncalibrated Complex DDC, reference only: iteration " + j + " convergence criterium reached");
					break;
				}
			}
		}

		// convert the parameters back to the original coordinates
		double[][] result = new double[a.length][1];
		// Radii and centers are divided by tempf to return to pixels. k1 and k2 need no change,
		// because every radius is divided by a maximum radius that was scaled by the same factor.
		maximumDistortionRadius = maximumDistortionRadius / tempf;
		for (int i = 0; i < sourcePoints.length; i++) {
			maximumImageRadii[i] = maximumImageRadii[i] / tempf;
		}
		result[0][0] = a[0][0];
		result[1][0] = a[1][0];
		result[2][0] = a[2][0] / tempf;
		result[3][0] = a[3][0] / tempf;
		for (int i = 0; i < sourcePoints.length; i++) {
			result[4 + i * 12][0] = a[4 + i * 12][0];
			result[5 + i * 12][0] = a[5 + i * 12][0];
			result[6 + i * 12][0] = a[6 + i * 12][0] / tempf;
			result[7 + i * 12][0] = a[7 + i * 12][0] / tempf;
			// Rebuilds the image's full 3x3 homography from its eight fitted entries and its fixed
			// last entry.
			tempa = new double[3][3];
			tempa[0][0] = a[8 + i * 12][0];
			tempa[0][1] = a[9 + i * 12][0];
			tempa[0][2] = a[10 + i * 12][0];
			tempa[1][0] = a[11 + i * 12][0];
			tempa[1][1] = a[12 + i * 12][0];
			tempa[1][2] = a[13 + i * 12][0];
			tempa[2][0] = a[14 + i * 12][0];
			tempa[2][1] = a[15 + i * 12][0];
			tempa[2][2] = newCenters[i];
			SimpleMatrix T;
			T = new SimpleMatrix(tempa);
			// Hinv·T·H scales original source points in, applies the fitted homography and scales
			// the result back out, which gives a homography in pixel coordinates.
			T = Hinv.mult(T).mult(H);

			double[][] identityTransform2 = MatrixOperations.simpleMatrixToArray(T);

			result[8 + i * 12][0] = identityTransform2[0][0];
			result[9 + i * 12][0] = identityTransform2[0][1];
			result[10 + i * 12][0] = identityTransform2[0][2];
			result[11 + i * 12][0] = identityTransform2[1][0];
			result[12 + i * 12][0] = identityTransform2[1][1];
			result[13 + i * 12][0] = identityTransform2[1][2];
			result[14 + i * 12][0] = identityTransform2[2][0];
			result[15 + i * 12][0] = identityTransform2[2][1];
			// The rescaled [2][2] entry replaces newCenters[i] for the final error.
			newCenters[i] = identityTransform2[2][2];
		}
		// The final RMS is measured on the original points with the rescaled parameters, so it is
		// in pixels.
		mseTotal = rmsError(sourcePoints, targetPoints, result,
				newCenters, maximumDistortionRadius, maximumImageRadii);
		// Only the reference values are returned; the per-image coefficients, centers and
		// homographies stay in result.
		return new double[]{
			result[2][0],
			result[3][0],
			1 - result[0][0] - result[1][0],
			0,
			result[0][0],
			0,
			result[1][0],
			0,
			0,
			maximumDistortionRadius,
			mseTotal
		};
	}

	/**
	 * Predicts each target point with the same model as the residual loop and returns sqrt(sum of
	 * squared distances / point count). Two points off by 3 and 4 units give sqrt(25 / 2) ≈ 3.54.
	 * p holds source points and q holds target points, both indexed by image like the fields.
	 */
	private static double rmsError(double[][][] p,
			double[][][] q, double[][] a, double[] newCenters, double distortionRadius,
			double[] imageRadii) {
		// initialize
		double mseTotal = 0;
		// Number of points summed over all images, used as the divisor for the mean.
		int totalmse = 0;

		double xCenter;
		double yCenter;
		double imageCenterRadius;
		double factor;
		double imageT1;
		double imageT2;
		double x1;
		double y1;
		double r_out;
		double factor_out;
		// The reference constant term is computed once and shared by every point.
		double radiusInvOut = (1 - a[0][0] - a[1][0]);
		// iterate through all the images
		for (int i = 0; i < p.length; i++) {
			// Each image's constant term is computed once per image, from that image's own k1 and
			// k2 slots.
			double imageCenterRadiusInv = (1 - a[4 + i * 12][0] - a[5 + i * 12][0]);
			// iterate through all the points of an image
			for (int k = 0; k < p[i].length; k++) {
				xCenter = p[i][k][0] - a[6 + i * 12][0];
				yCenter = p[i][k][1] - a[7 + i * 12][0];
				imageCenterRadius = Math.sqrt(xCenter * xCenter + yCenter * yCenter) / imageRadii[i];
				factor = imageCenterRadiusInv + a[4 + i * 12][0] * imageCenterRadius * imageCenterRadius + a[5 + i * 12][0] * imageCenterRadius * imageCenterRadius * imageCenterRadius * imageCenterRadius;
				imageT1 = factor * xCenter + a[6 + i * 12][0];
				imageT2 = factor * yCenter + a[7 + i * 12][0];
				// xCenter and yCenter are reused for the target point's offset from the reference
				// center.
				xCenter = q[i][k][0] - a[2][0];
				yCenter = q[i][k][1] - a[3][0];
				r_out = Math.sqrt(xCenter * xCenter + yCenter * yCenter) / distortionRadius;
				factor_out = radiusInvOut + a[0][0] * r_out * r_out + a[1][0] * r_out * r_out * r_out * r_out;
				double a1 = a[8 + i * 12][0];
				double a2 = a[9 + i * 12][0];
				double a3 = a[10 + i * 12][0];
				double a4 = a[11 + i * 12][0];
				double a5 = a[12 + i * 12][0];
				double a6 = a[13 + i * 12][0];
				double newH1 = a[14 + i * 12][0];
				double newH2 = a[15 + i * 12][0];
				final double newH3 = newCenters[i];
				// The perspective divisor, with the fixed last entry from newCenters.
				final double h33 = newH1 * imageT1 + newH2 * imageT2 + newH3;
				x1 = ((a1 * imageT1 + a2 * imageT2 + a3) / h33 - a[2][0]) / factor_out + a[2][0];
				y1 = ((a4 * imageT1 + a5 * imageT2 + a6) / h33 - a[3][0]) / factor_out + a[3][0];

				double dx = q[i][k][0] - x1;
				double dy = q[i][k][1] - y1;
				mseTotal += ((dx * dx) + (dy * dy));
			}
			totalmse += p[i].length;
		}
		// With no points at all this is 0/0 and gives NaN.
		return Math.sqrt(mseTotal / (totalmse));
	}

	/**
	 * Uses the same prediction as rmsError but returns half the sum of squared residuals with no
	 * averaging, matching the half-squared-error model that gives the predicted drop.
	 */
	private static double costValue(double[][][] p,
			double[][][] q, double[][] a, double[] newCenters, double distortionRadius,
			double[] imageRadii) {
		// initialize
		double result = 0.0;
		double xCenter;
		double yCenter;
		double imageCenterRadius;
		double factor;
		double imageT1;
		double imageT2;
		double x1;
		double y1;
		double r_out;
		double factor_out;
		double radiusInvOut = 1 - a[0][0] - a[1][0];
		for (int i = 0; i < p.length; i++) {
			double imageCenterRadiusInv = (1 - a[4 + i * 12][0] - a[5 + i * 12][0]);
			for (int k = 0; k < p[i].length; k++) {
				xCenter = p[i][k][0] - a[6 + i * 12][0];
				yCenter = p[i][k][1] - a[7 + i * 12][0];
				imageCenterRadius = Math.sqrt(xCenter * xCenter + yCenter * yCenter) / imageRadii[i];
				factor = imageCenterRadiusInv + a[4 + i * 12][0] * imageCenterRadius * imageCenterRadius + a[5 + i * 12][0] * imageCenterRadius * imageCenterRadius * imageCenterRadius * imageCenterRadius;
				imageT1 = factor * xCenter + a[6 + i * 12][0];
				imageT2 = factor * yCenter + a[7 + i * 12][0];

				xCenter = q[i][k][0] - a[2][0];
				yCenter = q[i][k][1] - a[3][0];
				r_out = Math.sqrt(xCenter * xCenter + yCenter * yCenter) / distortionRadius;
				factor_out = radiusInvOut + a[0][0] * r_out * r_out + a[1][0] * r_out * r_out * r_out * r_out;
				double a1 = a[8 + i * 12][0];
				double a2 = a[9 + i * 12][0];
				double a3 = a[10 + i * 12][0];
				double a4 = a[11 + i * 12][0];
				double a5 = a[12 + i * 12][0];
				double a6 = a[13 + i * 12][0];
				double newH1 = a[14 + i * 12][0];
				double newH2 = a[15 + i * 12][0];
				final double newH3 = newCenters[i];
				final double h33 = newH1 * imageT1 + newH2 * imageT2 + newH3;

				x1 = ((a1 * imageT1 + a2 * imageT2 + a3) / h33 - a[2][0]) / factor_out + a[2][0];
				y1 = ((a4 * imageT1 + a5 * imageT2 + a6) / h33 - a[3][0]) / factor_out + a[3][0];

				double dx = q[i][k][0] - x1;
				double dy = q[i][k][1] - y1;
				result = result + dx * dx + dy * dy;
			}
		}
		// A squared sum of 25 yields 12.5.
		return 0.5 * result;
	}

	/**
	 * Runs after computeSolution finishes or is cancelled. Releasing the point arrays lets them be
	 * collected while the worker object itself may still be held; the result stays available
	 * through get().
	 */
	@Override
	public void done() {
		sourcePoints = null;
		targetPoints = null;
	}

	/**
	 * SwingWorker runs this off the event dispatch thread; the returned array, or null, is what
	 * get() yields.
	 */
	@Override
	protected Object doInBackground() {
		return computeSolution();
	}
}
