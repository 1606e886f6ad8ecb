/*
 * Fits a planar homography and one radial distortion coefficient per image from matched point
 * pairs, as a Swing background task. doInBackground calls computeParameters. That method scales
 * both point sets so their mean distance from the image center is one, then seeds a homography
 * from points pre-warped with a small coefficient. It then refines the eight free homography
 * entries and the two coefficients with a trust-region loop that blends a steepest-descent step
 * with a Gauss-Newton step. The residual model is written out in the loop's residuals, in its
 * numeric Jacobian, and in rmsError and halfSquaredError, so all four copies must change together.
 * The result describes each image's distortion plus a final pixel error, or is null when the fit
 * stops early.
 */
package unnamed;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * SwingWorker whose background result is the double[][] built by computeParameters; because the
 * raw type is used, get() returns Object and callers must cast.
 */
public class DistortionFitWorker3 extends SwingWorker {

	/**
	 * Matched points, one row per pair with x in column 0 and y in column 1; row i of sourcePoints
	 * pairs with row i of targetPoints, and targetPoints needs at least as many rows because every
	 * loop is bounded by the source length.
	 */
	private double[][] sourcePoints;
	private double[][] targetPoints;

	/**
	 * Image sizes in pixels; they fix the center the model scales about and the reference radius R
	 * of the distortion model.
	 */
	private int sourceWidth;
	private int sourceHeight;
	private int targetWidth;
	private int targetHeight;

	/**
	 * Stores references to the caller's arrays, not copies, so the caller must leave them
	 * unchanged while the worker runs.
	 */
	public DistortionFitWorker3(double[][] sourcePoints_, double[][] targetPoints_,
			int sourceWidth_, int sourceHeight_, int targetWidth_, int targetHeight_) {

		sourcePoints = sourcePoints_;
		targetPoints = targetPoints_;

		sourceWidth = sourceWidth_;
		sourceHeight = sourceHeight_;
		targetWidth = targetWidth_;
		targetHeight = targetHeight_;
	}

	/**
	 * Returns null when cancelled, when the target scaling matrix cannot be inverted, or when no
	 * seed homography is found; with ten or fewer pairs it returns LensDistortion.IDENTITY_PARAMS
	 * for both images and -1.0 as the error. The fitted homography itself only feeds the final
	 * error and is not part of the returned arrays.
	 */
	protected double[][] computeParameters() {

		// Eleven or more pairs are needed to fit: the model has ten unknowns and each pair
		// contributes two residuals.
		if (sourcePoints.length <= 10) {
			return new double[][] { LensDistortion.IDENTITY_PARAMS, LensDistortion.IDENTITY_PARAMS, {-1.0} };
		}

		// Parameter column of ten rows: entries 0-7 are the homography row by row without its
		// bottom-right entry, 8 is the source distortion coefficient k and 9 the target one.
		double[][] p = new double[10][1];

		double desiredMeanRadius = 1.0;

		//center of source

		double[] source_image_center = DistanceUtils.imageCenter(sourceWidth, sourceHeight);
		// Scale so the mean distance from the image center becomes desiredMeanRadius; a mean
		// distance of 250 pixels gives a factor of 0.004, turning a coordinate of 750 into 3.
		// Values near one keep the finite differences and the normal matrix well scaled.
		double source_mean_radius = DistanceUtils.meanDistanceTo(sourcePoints, source_image_center);
		double source_normalizing_factor = desiredMeanRadius / source_mean_radius;

		// Pure scaling with zero translation terms, so points are not moved to the origin; the
		// image center is scaled along with them instead.
		double[][] source_Tnormalize= new double[3][3];
		source_Tnormalize[0][0] = source_normalizing_factor;
		source_Tnormalize[1][1] = source_normalizing_factor;
		source_Tnormalize[2][2] = 1.0;
		source_Tnormalize[0][2] = 0;
		source_Tnormalize[1][2] = 0;

		SimpleMatrix source_Tnormalize_simple = new SimpleMatrix(source_Tnormalize);

		// Appending w = 1 lets the 3x3 transform act on each point.
		double[][] sourcePoints_homogeneous = new double[sourcePoints.length][3];
		for (int PP = 0; PP < sourcePoints.length; PP++) {
			sourcePoints_homogeneous[PP][0] = sourcePoints[PP][0];
			sourcePoints_homogeneous[PP][1] = sourcePoints[PP][1];
			sourcePoints_homogeneous[PP][2] = 1.0;
		}

		// Only columns 0 and 1 of the transformed rows are read from here on.
		double[][] sourcePoints_normalized = MatrixOperations.transformPoints(source_Tnormalize, sourcePoints_homogeneous);

		//target normalizing transform

		source_Tnormalize = null;

		sourcePoints_homogeneous = null;

		// Model center and reference radius in normalized units; R is the value
		// DistanceUtils.halfDiagonal gives for the image size, scaled by the same factor, so r/R
		// stays the same ratio as in pixels.
		double sourceEllipseCenterX = source_normalizing_factor * source_image_center[0];
		double sourceEllipseCenterY = source_normalizing_factor * source_image_center[1];
		double sourceRadius = source_normalizing_factor * DistanceUtils.halfDiagonal(sourceWidth, sourceHeight);

		double[] target_image_center = DistanceUtils.imageCenter(targetWidth, targetHeight);
		double target_mean_radius = DistanceUtils.meanDistanceTo(targetPoints, target_image_center);
		double target_normalizing_factor = desiredMeanRadius / target_mean_radius;

		double[][] target_Tnormalize = new double[3][3];
		target_Tnormalize[0][0] = target_normalizing_factor;
		target_Tnormalize[1][1] = target_normalizing_factor;
		target_Tnormalize[2][2] = 1.0;
		target_Tnormalize[0][2] = 0;
		target_Tnormalize[1][2] = 0;

		// The inverse maps normalized target coordinates back to pixels and is applied to the
		// fitted homography after the loop; a diagonal matrix like this is singular only when its
		// scale factor is zero.
		SimpleMatrix target_Tnormalize_simple = new SimpleMatrix(target_Tnormalize);
		SimpleMatrix original_target_Tnormalize_simple;
		try {
			original_target_Tnormalize_simple = target_Tnormalize_simple.invert();
		} catch (SingularMatrixException smex) {
			//let's hope that does not ever happen
			return null;
		}

		target_Tnormalize_simple = null;

		double[][] targetPoints_homogeneous = new double[targetPoints.length][3];
		for (int PP = 0; PP < targetPoints.length; PP++) {
			targetPoints_homogeneous[PP][0] = targetPoints[PP][0];
			targetPoints_homogeneous[PP][1] = targetPoints[PP][1];
			targetPoints_homogeneous[PP][2] = 1.0;
		}

		double[][] targetPoints_normalized = MatrixOperations.transformPoints(target_Tnormalize, targetPoints_homogeneous);

		targetPoints_homogeneous = null;

		double targetEllipseCenterX = target_normalizing_factor * target_image_center[0];
		double targetEllipseCenterY = target_normalizing_factor * target_image_center[1];
		double targetRadius = target_normalizing_factor * DistanceUtils.halfDiagonal(targetWidth, targetHeight);

		double[][] source_points_distorted;
		double[][] target_points_distorted;

		// Small non-zero starting coefficients; the finite-difference steps for entries 8 and 9
		// are proportional to these values.
		p[8][0] = 0.001;
		p[9][0] = 0.001;

		source_points_distorted = new double[sourcePoints_normalized.length][2];
		target_points_distorted = new double[targetPoints_normalized.length][2];

		// Radial model: multiplier = (1 − k) + k·(r/R)², so points at distance R are unchanged and
		// the center is scaled by 1 − k. With k = 0.001 and r/R = 0.5 the multiplier is 0.999 +
		// 0.00025 = 0.99925.
		double source_multiplier = 1.0 - p[8][0];
		double target_multiplier = 1.0 - p[9][0];

		// Both sets are multiplied here, while the residual model divides the target side instead;
		// m_t·(t − c) + c ≈ H(u) is the same condition as t ≈ c + (H(u) − c)/m_t, so the seed
		// homography fits that model.
		for (int i = 0; i < sourcePoints_normalized.length; i++) {
			double source_x = sourcePoints_normalized[i][0] - sourceEllipseCenterX;
			double source_y = sourcePoints_normalized[i][1] - sourceEllipseCenterY;
			double factor_source = Math.sqrt(source_x * source_x + source_y * source_y) / sourceRadius;
			double multiplier = source_multiplier + p[8][0] * factor_source * factor_source;
			source_x = multiplier * source_x;
			source_y = multiplier * source_y;
			source_x += sourceEllipseCenterX;
			source_y += sourceEllipseCenterY;
			source_points_distorted[i][0] = source_x;
			source_points_distorted[i][1] = source_y;

			// The target point of pair i is mapped about its own center and radius.
			double target_x = targetPoints_normalized[i][0] - targetEllipseCenterX;
			double target_y = targetPoints_normalized[i][1] - targetEllipseCenterY;
			double factor_target = Math.sqrt(target_x * target_x + target_y * target_y) / targetRadius;
			multiplier = target_multiplier + p[9][0] * factor_target * factor_target;
			target_x = multiplier * target_x;
			target_y = multiplier * target_y;
			target_x += targetEllipseCenterX;
			target_y += targetEllipseCenterY;
			target_points_distorted[i][0] = target_x;
			target_points_distorted[i][1] = target_y;
		}

		// The seed homography is estimated between the two warped point sets; a null result ends
		// the fit with null.
		double[][] h = HomographyUtil.estimateHomography(source_points_distorted, target_points_distorted);

		source_points_distorted = null;
		target_points_distorted = null;

		if (h == null) {
			return null;
		}

		// Only eight entries become parameters; p22 stays fixed through the loop, which pins the
		// overall scale that a homography leaves free.
		p[0][0] = h[0][0];
		p[1][0] = h[0][1];
		p[2][0] = h[0][2];
		p[3][0] = h[1][0];
		p[4][0] = h[1][1];
		p[5][0] = h[1][2];
		p[6][0] = h[2][0];
		p[7][0] = h[2][1];
		double p22 = h[2][2];

		h = null;

		// Starting RMS error in normalized units, the baseline for the first relative-improvement
		// check.
		double current_error_1 = rmsError(sourcePoints_normalized, targetPoints_normalized, p,
				sourceEllipseCenterX, sourceEllipseCenterY, targetEllipseCenterX, targetEllipseCenterY,
				p22, sourceRadius, targetRadius);
		double current_error_2;

		// h_scale is the relative step for central differences, lambda the trust-region radius
		// (doubled or halved by the gain test), and minDeltaP the radius below which the loop
		// stops.
		double h_scale = 1e-5;
		double initial_lambda = 0.001;
		double lambda = initial_lambda;
		double minDeltaP = 1e-10;

		current_error_2 = current_error_1;

		// Cancellation is polled before the loop and between the stages of each iteration, so
		// cancel() makes the task return null without finishing the current iteration.
		if (isCancelled()) {
			return null;
		} //interrupted

		// At most 10000 iterations; the loop exits earlier when an accepted step barely changes
		// the RMS error or when the radius falls below minDeltaP.
		for (int iter = 0; iter < 10000; iter++) {

			if (isCancelled()) {
				return null;
			} //interrupted

			// current_error_2 holds the error after the last accepted step; after a rejected step
			// both values stay equal.
			current_error_1 = current_error_2;
			// Row 2j holds the x residual of pair j and row 2j+1 its y residual; the Jacobian uses
			// the same row layout, with one column per parameter.
			double[][] residuals = new double[sourcePoints_normalized.length * 2][1];
			double[][] jacobian = new double[sourcePoints_normalized.length * 2][p.length];

			double source_multiplier2 = 1.0 - p[8][0];
			double target_multiplier2 = 1.0 - p[9][0];

			for (int j = 0; j < sourcePoints_normalized.length; j++) {
				// The source point is mapped through the radial model before the homography is
				// applied: u = c + m·(s − c).
				double xs = sourcePoints_normalized[j][0] - sourceEllipseCenterX;
				double ys = sourcePoints_normalized[j][1] - sourceEllipseCenterY;
				double factor_source = Math.sqrt(xs * xs + ys * ys) / sourceRadius;
				double multiplier = source_multiplier2 + p[8][0] * factor_source * factor_source;
				double undistorted_source_x = multiplier * xs + sourceEllipseCenterX;
				double undistorted_source_y = multiplier * ys + sourceEllipseCenterY;

				//undo target distortions
				double xt = targetPoints_normalized[j][0] - targetEllipseCenterX;
				double yt = targetPoints_normalized[j][1] - targetEllipseCenterY;
				double factor_target = Math.sqrt(xt * xt + yt * yt) / targetRadius;
				// The target multiplier comes from the observed target point's radius, not from
				// the predicted point, so it is the same under every perturbation except that of
				// entry 9.
				multiplier = target_multiplier2 + p[9][0] * factor_target * factor_target;

				// Projective map of u, with the fixed p22 in the denominator.
				double predicted_target_x_1 =
						(p[0][0] * undistorted_source_x + p[1][0] * undistorted_source_y + p[2][0]) /
						(p[6][0] * undistorted_source_x + p[7][0] * undistorted_source_y + p22);
				double predicted_target_y_1 =
						(p[3][0] * undistorted_source_x + p[4][0] * undistorted_source_y + p[5][0]) /
						(p[6][0] * undistorted_source_x + p[7][0] * undistorted_source_y + p22);

				//undo target distortions
				predicted_target_x_1 -= targetEllipseCenterX;
				predicted_target_y_1 -= targetEllipseCenterY;
				// Dividing by the target multiplier about the target center carries the homography
				// output into the distorted target frame, where it is compared with the observed
				// point.
				predicted_target_x_1 /= multiplier;
				predicted_target_y_1 /= multiplier;
				predicted_target_x_1 += targetEllipseCenterX;
				predicted_target_y_1 += targetEllipseCenterY;

				// Residuals are observed minus predicted.
				residuals[j*2][0] = targetPoints_normalized[j][0] - predicted_target_x_1;
				residuals[j*2+1][0] = targetPoints_normalized[j][1] - predicted_target_y_1;
			}

			if (isCancelled()) {
				return null;
			} //interrupted

			//estimate jacobian by numeric approximation

			for (int j = 0; j < sourcePoints_normalized.length; j++) {

				// Central differences: each entry is perturbed by ±δ and the derivative is (f(p+δ)
				// − f(p−δ)) / 2δ with δ = p·h_scale, so p[0] = 2 gives δ = 2e-5. The multipliers
				// are reset for each pair because the entry 8 and 9 perturbations below overwrite
				// these locals.
				source_multiplier2 = 1.0 - p[8][0];
				target_multiplier2 = 1.0 - p[9][0];

				//undo source distortions
				double xs = sourcePoints_normalized[j][0] - sourceEllipseCenterX;
				double ys = sourcePoints_normalized[j][1] - sourceEllipseCenterY;
				double factor_source = Math.sqrt(xs * xs + ys * ys) / sourceRadius;
				double multiplier = source_multiplier2 + p[8][0] * factor_source * factor_source;
				double undistorted_source_x = multiplier * xs + sourceEllipseCenterX;
				double undistorted_source_y = multiplier * ys + sourceEllipseCenterY;

				//undo target distortions
				double xt = targetPoints_normalized[j][0] - targetEllipseCenterX;
				double yt = targetPoints_normalized[j][1] - targetEllipseCenterY;
				double factor_target = Math.sqrt(xt * xt + yt * yt) / targetRadius;
				multiplier = target_multiplier2 + p[9][0] * factor_target * factor_target;

				double predicted_target_x_1 =
						(p[0][0] * undistorted_source_x + p[1][0] * undistorted_source_y + p[2][0]) /
						(p[6][0] * undistorted_source_x + p[7][0] * undistorted_source_y + p22);
				double predicted_target_y_1 =
						(p[3][0] * undistorted_source_x + p[4][0] * undistorted_source_y + p[5][0]) /
						(p[6][0] * undistorted_source_x + p[7][0] * undistorted_source_y + p22);

				//undo target distortions
				predicted_target_x_1 -= targetEllipseCenterX;
				predicted_target_y_1 -= targetEllipseCenterY;
				predicted_target_x_1 /= multiplier;
				predicted_target_y_1 /= multiplier;
				predicted_target_x_1 += targetEllipseCenterX;
				predicted_target_y_1 += targetEllipseCenterY;

				double predicted_target_x_2;
				double predicted_target_y_2;

				//discretized partial derivatives
				double discretized_partial_derivative;

				// Entries 0-2 appear only in the x numerator, so only the x row gets a derivative;
				// the y rows of these columns keep their zero from allocation.
				discretized_partial_derivative = p[0][0] * h_scale;
				predicted_target_x_1 =
						((p[0][0]+discretized_partial_derivative) * undistorted_source_x + p[1][0] * undistorted_source_y + p[2][0]) /
						(p[6][0] * undistorted_source_x + p[7][0] * undistorted_source_y + p22);

				predicted_target_x_2 =
						((p[0][0]-discretized_partial_derivative) * undistorted_source_x + p[1][0] * undistorted_source_y + p[2][0]) /
						(p[6][0] * undistorted_source_x + p[7][0] * undistorted_source_y + p22);

				predicted_target_x_1 -= targetEllipseCenterX;
				predicted_target_x_1 /= multiplier;
				predicted_target_x_1 += targetEllipseCenterX;
				predicted_target_x_2 -= targetEllipseCenterX;
				predicted_target_x_2 /= multiplier;
				predicted_target_x_2 += targetEllipseCenterX;

				jacobian[j*2][0] = (predicted_target_x_1 - predicted_target_x_2) / (2.0 * discretized_partial_derivative);

				discretized_partial_derivative = p[1][0] * h_scale;
				predicted_target_x_1 =
						(p[0][0] * undistorted_source_x + (p[1][0]+discretized_partial_derivative) * undistorted_source_y + p[2][0]) /
						(p[6][0] * undistorted_source_x + p[7][0] * undistorted_source_y + p22);

				predicted_target_x_1 -= targetEllipseCenterX;
				predicted_target_x_1 /= multiplier;
				predicted_target_x_1 += targetEllipseCenterX;

				predicted_target_x_2 =
						(p[0][0] * undistorted_source_x + (p[1][0]-discretized_partial_derivative) * undistorted_source_y + p[2][0]) /
						(p[6][0] * undistorted_source_x + p[7][0] * undistorted_source_y + p22);

				predicted_target_x_2 -= targetEllipseCenterX;
				predicted_target_x_2 /= multiplier;
				predicted_target_x_2 += targetEllipseCenterX;

				jacobian[j*2][1] = (predicted_target_x_1 - predicted_target_x_2) / (2.0 * discretized_partial_derivative);

				discretized_partial_derivative = p[2][0] * h_scale;
				predicted_target_x_1 =
						(p[0][0] * undistorted_source_x + p[1][0] * undistorted_source_y + (p[2][0]+discretized_partial_derivative)) /
						(p[6][0] * undistorted_source_x + p[7][0] * undistorted_source_y + p22);

				predicted_target_x_1 -= targetEllipseCenterX;
				predicted_target_x_1 /= multiplier;
				predicted_target_x_1 += targetEllipseCenterX;

				predicted_target_x_2 =
						(p[0][0] * undistorted_source_x + p[1][0] * undistorted_source_y + (p[2][0]-discretized_partial_derivative)) /
						(p[6][0] * undistorted_source_x + p[7][0] * undistorted_source_y + p22);

				predicted_target_x_2 -= targetEllipseCenterX;
				predicted_target_x_2 /= multiplier;
				predicted_target_x_2 += targetEllipseCenterX;

				jacobian[j*2][2] = (predicted_target_x_1 - predicted_target_x_2) / (2.0 * discretized_partial_derivative);

				// Entries 3-5 appear only in the y numerator, so only the y row of these columns
				// is filled.
				discretized_partial_derivative = p[3][0] * h_scale;
				predicted_target_y_1 =
						((p[3][0]+discretized_partial_derivative) * undistorted_source_x + p[4][0] * undistorted_source_y + p[5][0]) /
						(p[6][0] * undistorted_source_x + p[7][0] * undistorted_source_y + p22);

				predicted_target_y_1 -= targetEllipseCenterY;
				predicted_target_y_1 /= multiplier;
				predicted_target_y_1 += targetEllipseCenterY;

				predicted_target_y_2 =
						((p[3][0]-discretized_partial_derivative) * undistorted_source_x + p[4][0] * undistorted_source_y + p[5][0]) /
						(p[6][0] * undistorted_source_x + p[7][0] * undistorted_source_y + p22);

				predicted_target_y_2 -= targetEllipseCenterY;
				predicted_target_y_2 /= multiplier;
				predicted_target_y_2 += targetEllipseCenterY;

				jacobian[j*2+1][3] = (predicted_target_y_1 - predicted_target_y_2) / (2.0 * discretized_partial_derivative);

				discretized_partial_derivative = p[4][0] * h_scale;
				predicted_target_y_1 =
						(p[3][0] * undistorted_source_x + (p[4][0]+discretized_partial_derivative) * undistorted_source_y + p[5][0]) /
						(p[6][0] * undistorted_source_x + p[7][0] * undistorted_source_y + p22);

				predicted_target_y_1 -= targetEllipseCenterY;
				predicted_target_y_1 /= multiplier;
				predicted_target_y_1 += targetEllipseCenterY;

				predicted_target_y_2 =
						(p[3][0] * undistorted_source_x + (p[4][0]-discretized_partial_derivative) * undistorted_source_y + p[5][0]) /
						(p[6][0] * undistorted_source_x + p[7][0] * undistorted_source_y + p22);

				predicted_target_y_2 -= targetEllipseCenterY;
				predicted_target_y_2 /= multiplier;
				predicted_target_y_2 += targetEllipseCenterY;

				jacobian[j*2+1][4] = (predicted_target_y_1 - predicted_target_y_2) / (2.0 * discretized_partial_derivative);

				discretized_partial_derivative = p[5][0] * h_scale;
				predicted_target_y_1 =
						(p[3][0] * undistorted_source_x + p[4][0] * undistorted_source_y + (p[5][0]+discretized_partial_derivative)) /
						(p[6][0] * undistorted_source_x + p[7][0] * undistorted_source_y + p22);

				predicted_target_y_1 -= targetEllipseCenterY;
				predicted_target_y_1 /= multiplier;
				predicted_target_y_1 += targetEllipseCenterY;

				predicted_target_y_2 =
						(p[3][0] * undistorted_source_x + p[4][0] * undistorted_source_y + (p[5][0]-discretized_partial_derivative)) /
						(p[6][0] * undistorted_source_x + p[7][0] * undistorted_source_y + p22);

				predicted_target_y_2 -= targetEllipseCenterY;
				predicted_target_y_2 /= multiplier;
				predicted_target_y_2 += targetEllipseCenterY;

				jacobian[j*2+1][5] = (predicted_target_y_1 - predicted_target_y_2) / (2.0 * discretized_partial_derivative);

				// Entries 6 and 7 sit in the shared denominator, so both the x and the y row get a
				// derivative.
				discretized_partial_derivative = p[6][0] * h_scale;
				predicted_target_x_1 =
						(p[0][0] * undistorted_source_x + p[1][0] * undistorted_source_y + p[2][0]) /
						((p[6][0]+discretized_partial_derivative) * undistorted_source_x + p[7][0] * undistorted_source_y + p22);
				predicted_target_y_1 =
						(p[3][0] * undistorted_source_x + p[4][0] * undistorted_source_y + p[5][0]) /
						((p[6][0]+discretized_partial_derivative) * undistorted_source_x + p[7][0] * undistorted_source_y + p22);

				predicted_target_x_1 -= targetEllipseCenterX;
				predicted_target_x_1 /= multiplier;
				predicted_target_x_1 += targetEllipseCenterX;

				predicted_target_y_1 -= targetEllipseCenterY;
				predicted_target_y_1 /= multiplier;
				predicted_target_y_1 += targetEllipseCenterY;

				predicted_target_x_2 =
						(p[0][0] * undistorted_source_x + p[1][0] * undistorted_source_y + p[2][0]) /
						((p[6][0]-discretized_partial_derivative) * undistorted_source_x + p[7][0] * undistorted_source_y + p22);
				predicted_target_y_2 =
						(p[3][0] * undistorted_source_x + p[4][0] * undistorted_source_y + p[5][0]) /
						((p[6][0]-discretized_partial_derivative) * undistorted_source_x + p[7][0] * undistorted_source_y + p22);

				predicted_target_x_2 -= targetEllipseCenterX;
				predicted_target_x_2 /= multiplier;
				predicted_target_x_2 += targetEllipseCenterX;

				predicted_target_y_2 -= targetEllipseCenterY;
				predicted_target_y_2 /= multiplier;
				predicted_target_y_2 += targetEllipseCenterY;

				jacobian[j*2][6] = (predicted_target_x_1 - predicted_target_x_2) / (2.0 * discretized_partial_derivative);
				jacobian[j*2+1][6] = (predicted_target_y_1 - predicted_target_y_2) / (2.0 * discretized_partial_derivative);

				discretized_partial_derivative = p[7][0] * h_scale;
				predicted_target_x_1 =
						(p[0][0] * undistorted_source_x + p[1][0] * undistorted_source_y + p[2][0]) /
						(p[6][0] * undistorted_source_x + (p[7][0]+discretized_partial_derivative) * undistorted_source_y + p22);
				predicted_target_y_1 =
						(p[3][0] * undistorted_source_x + p[4][0] * undistorted_source_y + p[5][0]) /
						(p[6][0] * undistorted_source_x + (p[7][0]+discretized_partial_derivative) * undistorted_source_y + p22);

				predicted_target_x_1 -= targetEllipseCenterX;
				predicted_target_x_1 /= multiplier;
				predicted_target_x_1 += targetEllipseCenterX;

				predicted_target_y_1 -= targetEllipseCenterY;
				predicted_target_y_1 /= multiplier;
				predicted_target_y_1 += targetEllipseCenterY;

				predicted_target_x_2 =
						(p[0][0] * undistorted_source_x + p[1][0] * undistorted_source_y + p[2][0]) /
						(p[6][0] * undistorted_source_x + (p[7][0]-discretized_partial_derivative) * undistorted_source_y + p22);
				predicted_target_y_2 =
						(p[3][0] * undistorted_source_x + p[4][0] * undistorted_source_y + p[5][0]) /
						(p[6][0] * undistorted_source_x + (p[7][0]-discretized_partial_derivative) * undistorted_source_y + p22);

				predicted_target_x_2 -= targetEllipseCenterX;
				predicted_target_x_2 /= multiplier;
				predicted_target_x_2 += targetEllipseCenterX;

				predicted_target_y_2 -= targetEllipseCenterY;
				predicted_target_y_2 /= multiplier;
				predicted_target_y_2 += targetEllipseCenterY;

				jacobian[j*2][7] = (predicted_target_x_1 - predicted_target_x_2) / (2.0 * discretized_partial_derivative);
				jacobian[j*2+1][7] = (predicted_target_y_1 - predicted_target_y_2) / (2.0 * discretized_partial_derivative);

				// A zero coefficient falls back to an absolute step of h_scale, so 2δ is never
				// zero for this column; k = 0.001 gives δ = 1e-8.
				discretized_partial_derivative = p[8][0] * h_scale;
				if (discretized_partial_derivative == 0) {
					discretized_partial_derivative = h_scale / 1.0;
				}

				// Perturbing k changes both terms of the source multiplier; multiplier still holds
				// the unperturbed target value, so only the source side varies.
				source_multiplier2 = 1.0 - (p[8][0] + discretized_partial_derivative);

				double alt_multiplier = source_multiplier2 + (p[8][0] + discretized_partial_derivative) * factor_source * factor_source;
				double alt_rectified_point_x = alt_multiplier * xs + sourceEllipseCenterX;
				double alt_rectified_point_y = alt_multiplier * ys + sourceEllipseCenterY;

				predicted_target_x_1 =
						(p[0][0] * alt_rectified_point_x + p[1][0] * alt_rectified_point_y + p[2][0]) /
						(p[6][0] * alt_rectified_point_x + p[7][0] * alt_rectified_point_y + p22);

				predicted_target_y_1 =
						(p[3][0] * alt_rectified_point_x + p[4][0] * alt_rectified_point_y + p[5][0]) /
						(p[6][0] * alt_rectified_point_x + p[7][0] * alt_rectified_point_y + p22);

				predicted_target_x_1 -= targetEllipseCenterX;
				predicted_target_x_1 /= multiplier;
				predicted_target_x_1 += targetEllipseCenterX;

				predicted_target_y_1 -= targetEllipseCenterY;
				predicted_target_y_1 /= multiplier;
				predicted_target_y_1 += targetEllipseCenterY;

				source_multiplier2 = 1.0 - (p[8][0] - discretized_partial_derivative);

				alt_multiplier = source_multiplier2 + (p[8][0] - discretized_partial_derivative) * factor_source * factor_source;
				alt_rectified_point_x = alt_multiplier * xs + sourceEllipseCenterX;
				alt_rectified_point_y = alt_multiplier * ys + sourceEllipseCenterY;

				predicted_target_x_2 =
						(p[0][0] * alt_rectified_point_x + p[1][0] * alt_rectified_point_y + p[2][0]) /
						(p[6][0] * alt_rectified_point_x + p[7][0] * alt_rectified_point_y + p22);

				predicted_target_y_2 =
						(p[3][0] * alt_rectified_point_x + p[4][0] * alt_rectified_point_y + p[5][0]) /
						(p[6][0] * alt_rectified_point_x + p[7][0] * alt_rectified_point_y + p22);

				predicted_target_x_2 -= targetEllipseCenterX;
				predicted_target_x_2 /= multiplier;
				predicted_target_x_2 += targetEllipseCenterX;

				predicted_target_y_2 -= targetEllipseCenterY;
				predicted_target_y_2 /= multiplier;
				predicted_target_y_2 += targetEllipseCenterY;

				jacobian[j*2][8] = (predicted_target_x_1 - predicted_target_x_2) / (2.0 * discretized_partial_derivative);

				jacobian[j*2+1][8] = (predicted_target_y_1 - predicted_target_y_2) / (2.0 * discretized_partial_derivative);

				// Same fallback for the target coefficient.
				discretized_partial_derivative = p[9][0] * h_scale;
				if (discretized_partial_derivative == 0) {
					discretized_partial_derivative = h_scale / 1.0;
				}

				source_multiplier2 = 1.0 - p[8][0]; //was adjusted above, set back to right values

				target_multiplier2 = 1.0 - (p[9][0] + discretized_partial_derivative);

				//undo source distortions

				xs = sourcePoints_normalized[j][0] - sourceEllipseCenterX;
				ys = sourcePoints_normalized[j][1] - sourceEllipseCenterY;
				factor_source = Math.sqrt(xs * xs + ys * ys) / sourceRadius;
				multiplier = source_multiplier2 + p[8][0] * factor_source * factor_source;
				undistorted_source_x = multiplier * xs + sourceEllipseCenterX;
				undistorted_source_y = multiplier * ys + sourceEllipseCenterY;

				//undo target distortions
				xt = targetPoints_normalized[j][0] - targetEllipseCenterX;
				yt = targetPoints_normalized[j][1] - targetEllipseCenterY;
				factor_target = Math.sqrt(xt * xt + yt * yt) / targetRadius;
				// Only the target multiplier depends on entry 9; the homography output is
				// identical for +δ and −δ, so this derivative comes entirely from the changed
				// divisor.
				multiplier = target_multiplier2 + (p[9][0] + discretized_partial_derivative) * factor_target * factor_target;

				predicted_target_x_1 =
						(p[0][0] * undistorted_source_x + p[1][0] * undistorted_source_y + p[2][0]) /
						(p[6][0] * undistorted_source_x + p[7][0] * undistorted_source_y + p22);
				predicted_target_y_1 =
						(p[3][0] * undistorted_source_x + p[4][0] * undistorted_source_y + p[5][0]) /
						(p[6][0] * undistorted_source_x + p[7][0] * undistorted_source_y + p22);

				//undo target distortions
				predicted_target_x_1 -= targetEllipseCenterX;
				predicted_target_x_1 /= multiplier;
				predicted_target_x_1 += targetEllipseCenterX;

				predicted_target_y_1 -= targetEllipseCenterY;
				predicted_target_y_1 /= multiplier;
				predicted_target_y_1 += targetEllipseCenterY;

				target_multiplier2 = 1.0 - (p[9][0] - discretized_partial_derivative);

				multiplier = target_multiplier2 + (p[9][0] - discretized_partial_derivative) * factor_target * factor_target;

				predicted_target_x_2 =
						(p[0][0] * undistorted_source_x + p[1][0] * undistorted_source_y + p[2][0]) /
						(p[6][0] * undistorted_source_x + p[7][0] * undistorted_source_y + p22);
				predicted_target_y_2 =
						(p[3][0] * undistorted_source_x + p[4][0] * undistorted_source_y + p[5][0]) /
						(p[6][0] * undistorted_source_x + p[7][0] * undistorted_source_y + p22);

				//undo target distortions
				predicted_target_x_2 -= targetEllipseCenterX;
				predicted_target_x_2 /= multiplier;
				predicted_target_x_2 += targetEllipseCenterX;

				predicted_target_y_2 -= targetEllipseCenterY;
				predicted_target_y_2 /= multiplier;
				predicted_target_y_2 += targetEllipseCenterY;

				jacobian[j*2][9] = (predicted_target_x_1 - predicted_target_x_2) / (2.0 * discretized_partial_derivative);
				jacobian[j*2+1][9] = (predicted_target_y_1 - predicted_target_y_2) / (2.0 * discretized_partial_derivative);
			}

			if (isCancelled()) {
				return null;
			} //interrupted

			// gradient = Jᵀr, with J the derivative of the prediction; since r = observed −
			// predicted, this is the negative gradient of ½‖r‖². That sign is why every step below
			// is stored negated and subtracted from p.
			double[][] gradient = MatrixOperations.multiplyMatrices(MatrixOperations.transpose(jacobian), residuals, false, false);

			residuals = null;

			double[][] gradient_T = MatrixOperations.transpose(gradient);
			// gᵀg as a 1x1 matrix.
			double[][] gradient_irritating_matrix = MatrixOperations.multiplyMatrices(gradient_T, gradient, false, false);

			// Called with the Jacobian and a null second operand; the result must be square in the
			// parameter count, because it is multiplied by the gradient and inverted below, and it
			// serves as the curvature matrix M of the quadratic model.
			double[][] J_T_J = MatrixOperations.multiplyMatrices(jacobian, null, true, false);

			double[][] artificial_J_T_J_multiplication = MatrixOperations.multiplyMatrices(J_T_J, gradient, false, false);

			jacobian = null;

			// gᵀMg, the curvature of the model along the gradient.
			double[][] artificial_J_T_J_multiplication_2 = MatrixOperations.multiplyMatrices(gradient_T, artificial_J_T_J_multiplication, false, false);

			artificial_J_T_J_multiplication = null;

			double[][] Dp = new double[p.length][1];

			// Cauchy step: the minimizer of the quadratic model along the gradient, −(gᵀg /
			// gᵀMg)·g, negated to match the subtraction applied later.
			for (int j = 0; j < p.length; j++) {
				Dp[j][0] = -(gradient_irritating_matrix[0][0] / artificial_J_T_J_multiplication_2[0][0]) * gradient[j][0];
			}

			gradient_irritating_matrix = null;
			artificial_J_T_J_multiplication_2 = null;

			// The Cauchy step's length, as given by DistanceUtils.normOfFirstColumn, is compared
			// with lambda to choose the step.
			double currentTrustRegionSize = DistanceUtils.normOfFirstColumn(Dp);

			// A null inverse is treated as singular, and then only the Cauchy step is used.
			double[][] JT_J_inverse = MatrixOperations.invertMatrix(J_T_J);
			boolean regularJ_T_J = (JT_J_inverse != null);

			double[][] new_estimate = new double[p.length][1];

			if (regularJ_T_J) {

				// Gauss-Newton step M⁻¹g, negated below to match the sign of Dp.
				JT_J_inverse = MatrixOperations.multiplyMatrices(JT_J_inverse, gradient, false, false);

				for (int mm = 0; mm < p.length; mm++) {
					JT_J_inverse[mm][0] = -JT_J_inverse[mm][0];
				}

				if (isCancelled()) {
					return null;
				} //interrupted

				//if outside trust region
				if (currentTrustRegionSize >= lambda) {
					// The Cauchy step already reaches the radius, so it is shortened to length
					// lambda; lambda = 0.001 and a step of length 0.004 give a factor of 0.25.
					double scaling_factor = lambda / currentTrustRegionSize;
					for (int m = 0; m < p.length; m++) {
						new_estimate[m][0] = scaling_factor * Dp[m][0];
					}
				} else {
					// Otherwise the step moves from the Cauchy point toward the Gauss-Newton point
					// by β = (lambda − ‖Dp‖)/‖Dp2‖, with β capped at 1 through scaling_factor ≤ 2.
					// With lambda = 0.01, ‖Dp‖ = 0.004 and ‖Dp2‖ = 0.012, β = 0.5; with ‖Dp2‖ =
					// 0.003, β would be 2 and is capped, giving the full Gauss-Newton step.
					double[][] Dp2 = new double[p.length][1];
					for (int m = 0; m < p.length; m++) {
						Dp2[m][0] = JT_J_inverse[m][0] - Dp[m][0];
					}
					double scaling_factor = (lambda - currentTrustRegionSize) / DistanceUtils.normOfFirstColumn(Dp2) + 1.0;
					if (scaling_factor > 2.0) {
						scaling_factor = 2.0;
					}
					for (int m = 0; m < p.length; m++) {
						new_estimate[m][0] = Dp[m][0] + (scaling_factor - 1.0) * Dp2[m][0];
					}
					Dp2 = null;
				}
				JT_J_inverse = null;
			} else {

				if (isCancelled()) {
					return null;
				} //interrupted

				if (currentTrustRegionSize >= lambda) {
					double scaling_factor = lambda / currentTrustRegionSize;
					for (int m = 0; m < p.length; m++) {
						new_estimate[m][0] = scaling_factor * Dp[m][0];
					}
				} else {
					// With no usable inverse, the unscaled Cauchy step is taken when it fits
					// inside the radius.
					double scaling_factor = 1.0;
					for (int m = 0; m < p.length; m++) {
						new_estimate[m][0] = scaling_factor * Dp[m][0];
					}
				}
			}

			JT_J_inverse = null;

			// The quadratic model predicts that moving to p − d lowers ½‖r‖² by −dᵀg − ½·dᵀMd,
			// using the same sign convention for d and g as above.
			double[][] transposed_new_estimate = MatrixOperations.transpose(new_estimate);
			double[][] tentative_change0 = MatrixOperations.multiplyMatrices(transposed_new_estimate, gradient, false, false);
			double[][] J_T_J_artificial = MatrixOperations.multiplyMatrices(J_T_J, new_estimate, false, false);
			double[][] tentative_change1 = MatrixOperations.multiplyMatrices(transposed_new_estimate, J_T_J_artificial, false, false);
			transposed_new_estimate = null;
			J_T_J_artificial = null;
			J_T_J = null;

			double predicted_change = -tentative_change0[0][0] - (0.5 * tentative_change1[0][0]);

			gradient = null;
			tentative_change0 = null;
			tentative_change1 = null;
			double[][] new_estimate_p = new double[p.length][p[0].length];

			// The step is applied by subtraction because d is stored negated.
			for (int k = 0; k < new_estimate.length; k++) {
				new_estimate_p[k][0] = p[k][0] - new_estimate[k][0];
			}

			new_estimate = null;

			if (isCancelled()) {
				return null;
			} //interrupted

			// Both errors come from halfSquaredError, the quantity the quadratic model
			// approximates, so the ratio below compares actual and predicted decrease on one
			// scale.
			double original_error = halfSquaredError(sourcePoints_normalized, targetPoints_normalized, p,
				sourceEllipseCenterX, sourceEllipseCenterY, targetEllipseCenterX, targetEllipseCenterY,
				p22, sourceRadius, targetRadius);
			double new_error0 = halfSquaredError(sourcePoints_normalized, targetPoints_normalized, new_estimate_p,
				sourceEllipseCenterX, sourceEllipseCenterY, targetEllipseCenterX, targetEllipseCenterY,
				p22, sourceRadius, targetRadius);
			// gain_factor is actual over predicted decrease: near 1 means the model was reliable,
			// and negative means the error grew.
			double gain_factor = (original_error - new_error0) / predicted_change;
			double threshold = 0.25;

			// A step is accepted when the gain exceeds 0.25; above 0.75 the radius doubles, and
			// between the two it stays unchanged.
			if (gain_factor > threshold) { //could add improvement condition
				current_error_2 = rmsError(sourcePoints_normalized, targetPoints_normalized, new_estimate_p,
					sourceEllipseCenterX, sourceEllipseCenterY, targetEllipseCenterX, targetEllipseCenterY,
					p22, sourceRadius, targetRadius);
				if (gain_factor > (1.0 - threshold)) {
					lambda = 2.0 * lambda;
				}
				p = new_estimate_p;
				new_estimate_p = null;
				// Relative change in RMS error after an accepted step; below 1e-7 in magnitude the
				// fit counts as converged. Going from 0.0100000 to 0.0099999 gives about -1e-5, so
				// the loop goes on.
				double relative_improvement = (current_error_2 - current_error_1) / current_error_2;
				if (Math.abs(relative_improvement) < 1e-7) {
					break;
				}
			} else {
				// A rejected step leaves p unchanged and halves the radius; with no doublings, 24
				// halvings take it from 0.001 below 1e-10.
				new_estimate_p = null;
				lambda = lambda / 2.0;
				if (lambda < minDeltaP) {
					break;
				}
			}
		}

		source_Tnormalize = null;
		target_Tnormalize = null;

		// The 3x3 homography is rebuilt with the fixed p22 in the corner.
		double[][] v = new double[3][3];
		v[0][0] = p[0][0];
		v[0][1] = p[1][0];
		v[0][2] = p[2][0];
		v[1][0] = p[3][0];
		v[1][1] = p[4][0];
		v[1][2] = p[5][0];
		v[2][0] = p[6][0];
		v[2][1] = p[7][0];
		v[2][2] = p22;

		SimpleMatrix new_homography_simple = new SimpleMatrix(v);

		// Normalization is undone as T_target⁻¹ · H · T_source, so the matrix works on pixel
		// coordinates instead of normalized ones.
		new_homography_simple = original_target_Tnormalize_simple.mult(new_homography_simple);
		new_homography_simple = new_homography_simple.mult(source_Tnormalize_simple);

		source_Tnormalize_simple = null;
		original_target_Tnormalize_simple = null;

		v = MatrixOperations.simpleMatrixToArray(new_homography_simple);

		double[][] new_estimate = new double[p.length][1];

		new_estimate[0][0] = v[0][0];
		new_estimate[1][0] = v[0][1];
		new_estimate[2][0] = v[0][2];
		new_estimate[3][0] = v[1][0];
		new_estimate[4][0] = v[1][1];
		new_estimate[5][0] = v[1][2];
		new_estimate[6][0] = v[2][0];
		new_estimate[7][0] = v[2][1];

		p22 = v[2][2];

		// Dividing by the factors returns the center and radius to pixels, giving back the image
		// center and the DistanceUtils.halfDiagonal value.
		double new_sourceEllipseCenterX = sourceEllipseCenterX / source_normalizing_factor;
		double new_sourceEllipseCenterY = sourceEllipseCenterY / source_normalizing_factor;
		double new_targetEllipseCenterX = targetEllipseCenterX / target_normalizing_factor;
		double new_targetEllipseCenterY = targetEllipseCenterY / target_normalizing_factor;
		double new_sourceRadius = sourceRadius / source_normalizing_factor;
		double new_targetRadius = targetRadius / target_normalizing_factor;

		// The coefficients need no conversion: the multiplier depends only on r/R, and scaling r
		// and R by one factor leaves that ratio unchanged.
		double final_source_multiplier = p[8][0];
		double final_target_multiplier = p[9][0];

		new_estimate[8][0] = final_source_multiplier;
		new_estimate[9][0] = final_target_multiplier;

		v = null;
		new_homography_simple = null;

		// The denormalized model is checked against the original pixel points, so final_error is
		// in pixels.
		double final_error = rmsError(sourcePoints, targetPoints, new_estimate,
			new_sourceEllipseCenterX, new_sourceEllipseCenterY, new_targetEllipseCenterX, new_targetEllipseCenterY,
			p22, new_sourceRadius, new_targetRadius);

		// Result layout: one ten-slot row for the source, one for the target, and a one-slot row
		// holding the pixel RMS error.
		double[][] dbg_collector = new double[3][];
		dbg_collector[0] = new double[10];
		dbg_collector[1] = new double[10];
		dbg_collector[2] = new double[1];
		dbg_collector[2][0] = final_error;

		dbg_collector[0][0] = new_sourceEllipseCenterX;
		dbg_collector[0][1] = new_sourceEllipseCenterY;
		// Slot 0 and 1 hold the center, slot 2 the constant term 1 − k, slot 4 the coefficient of
		// (r/R)², and slot 9 the reference radius; slots 3 and 5-8 stay zero.
		dbg_collector[0][2] = 1.0 - final_source_multiplier;
		dbg_collector[0][4] = final_source_multiplier;
		dbg_collector[0][9] = new_sourceRadius;

		dbg_collector[1][0] = new_targetEllipseCenterX;
		dbg_collector[1][1] = new_targetEllipseCenterY;
		dbg_collector[1][2] = 1.0 - final_target_multiplier;
		dbg_collector[1][4] = final_target_multiplier;
		dbg_collector[1][9] = new_targetRadius;

        new_estimate = null;

		return dbg_collector;
	}

	/**
	 * Evaluates the full model for each pair (source radial map, homography with fixed p22,
	 * division by the target multiplier) in whatever units the points, centers and radii share.
	 * That is why the same method serves both the normalized loop and the final pixel error.
	 */
	private static double rmsError(double[][] sourcePoints_normalized_, double[][] targetPoints_normalized_, double[][] p_,
		double sourceCenterX, double sourceCenterY, double targetCenterX, double targetCenterY, double p22,
		double sourceRadius, double targetRadius) {

		double total_error = 0;

		double source_multiplier = 1.0 - p_[8][0];
		double target_multiplier = 1.0 - p_[9][0];

		for (int i = 0; i < sourcePoints_normalized_.length; i++) {
			//undo source distortions

			double source_x = sourcePoints_normalized_[i][0] - sourceCenterX;
			double source_y = sourcePoints_normalized_[i][1] - sourceCenterY;

			double factor_source = Math.sqrt(source_x*source_x + source_y*source_y) / sourceRadius;
			double multiplier = source_multiplier + p_[8][0] * factor_source * factor_source;

			double undistorted_source_x = multiplier * source_x + sourceCenterX;
			double undistorted_source_y = multiplier * source_y + sourceCenterY;

			//undo target distortions

			double target_x = targetPoints_normalized_[i][0] - targetCenterX;
			double target_y = targetPoints_normalized_[i][1] - targetCenterY;

			double factor_target = Math.sqrt(target_x*target_x + target_y*target_y) / targetRadius;
			multiplier = target_multiplier + p_[9][0] * factor_target * factor_target;

			double predicted_target_x_1 =
					(p_[0][0] * undistorted_source_x + p_[1][0] * undistorted_source_y + p_[2][0]) /
					(p_[6][0] * undistorted_source_x + p_[7][0] * undistorted_source_y + p22);

			predicted_target_x_1 -= targetCenterX;
			predicted_target_x_1 /= multiplier;
			predicted_target_x_1 += targetCenterX;

			double predicted_target_y_1 =
					(p_[3][0] * undistorted_source_x + p_[4][0] * undistorted_source_y + p_[5][0]) /
					(p_[6][0] * undistorted_source_x + p_[7][0] * undistorted_source_y + p22);

			predicted_target_y_1 -= targetCenterY;
			predicted_target_y_1 /= multiplier;
			predicted_target_y_1 += targetCenterY;

			double local_error = (targetPoints_normalized_[i][0] - predicted_target_x_1);
			total_error = total_error + (local_error * local_error);
			local_error = (targetPoints_normalized_[i][1] - predicted_target_y_1);
			total_error = total_error + (local_error * local_error);
		}

		// The sum is divided by the number of pairs, not of residuals: errors (3,4) and (0,0) give
		// √(25/2) ≈ 3.54.
		total_error = Math.sqrt(total_error / sourcePoints_normalized_.length);

		return total_error;
	}

	/**
	 * Same model as rmsError, but it returns ½·Σ squared residuals, the cost the trust-region gain
	 * test measures; the two methods must stay identical apart from this final reduction.
	 */
	private static double halfSquaredError(double[][] sourcePoints_normalized_, double[][] targetPoints_normalized_, double[][] p_,
		double sourceCenterX, double sourceCenterY, double targetCenterX, double targetCenterY, double p22,
		double sourceRadius, double targetRadius) {

		double total_error = 0.0;

		double source_multiplier = 1.0 - p_[8][0];
		double target_multiplier = 1.0 - p_[9][0];

		for (int i = 0; i < sourcePoints_normalized_.length; i++) {
			//undo source distortions

			double source_x = sourcePoints_normalized_[i][0] - sourceCenterX;
			double source_y = sourcePoints_normalized_[i][1] - sourceCenterY;

			double factor_source = Math.sqrt(source_x*source_x + source_y*source_y) / sourceRadius;
			double multiplier = source_multiplier + p_[8][0] * factor_source * factor_source;

			double undistorted_source_x = multiplier * source_x + sourceCenterX;
			double undistorted_source_y = multiplier * source_y + sourceCenterY;

			//undo target distortions

			double target_x = targetPoints_normalized_[i][0] - targetCenterX;
			double target_y = targetPoints_normalized_[i][1] - targetCenterY;

			double factor_target = Math.sqrt(target_x*target_x + target_y*target_y) / targetRadius;
			multiplier = target_multiplier + p_[9][0] * factor_target * factor_target;

			double predicted_target_x_1 =
					(p_[0][0] * undistorted_source_x + p_[1][0] * undistorted_source_y + p_[2][0]) /
					(p_[6][0] * undistorted_source_x + p_[7][0] * undistorted_source_y + p22);

			predicted_target_x_1 -= targetCenterX;
			predicted_target_x_1 /= multiplier;
			predicted_target_x_1 += targetCenterX;

			double predicted_target_y_1 =
					(p_[3][0] * undistorted_source_x + p_[4][0] * undistorted_source_y + p_[5][0]) /
					(p_[6][0] * undistorted_source_x + p_[7][0] * undistorted_source_y + p22);

			predicted_target_y_1 -= targetCenterY;
			predicted_target_y_1 /= multiplier;
			predicted_target_y_1 += targetCenterY;

			double local_error = (targetPoints_normalized_[i][0] - predicted_target_x_1);
			total_error = total_error + (local_error * local_error);
			local_error = (targetPoints_normalized_[i][1] - predicted_target_y_1);
			total_error = total_error + (local_error * local_error);
		}

		return (0.5 * total_error);
	}

	/**
	 * Runs on the event dispatch thread after the background work ends and drops the point arrays;
	 * the computed result is kept by the worker and remains available from get().
	 */
	@Override
	public void done() {
		sourcePoints = null;
		targetPoints = null;
	}

	/**
	 * Runs on a worker thread; the value returned here becomes the worker's result.
	 */
	@Override
	protected Object doInBackground() {
		return computeParameters();
	}
}
