/*
 * Fits a radial distortion model on each side of a planar homography, so that control points, once
 * undistorted, mapped by the homography and redistorted about a reference center, land on their
 * paired reference points. As a SwingWorker, doInBackground runs fitTransform off the event
 * thread, and done later drops the point arrays. fitTransform rescales both point sets and seeds
 * the homography from points undistorted with small starting coefficients. It then refines all 16
 * parameters in a dogleg trust-region loop over numeric Jacobians, judging steps with
 * halfSquaredError and convergence with residualError. Results are scaled back to pixel units and
 * returned as three rows (source distortion, reference distortion, error), with fixed markers for
 * too few points or a rejected fit.
 */
package unnamed;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

	/** 
	 * The <code>DistortionFitWorker2</code> is a threaded
	 * computation that calculates the distortion parameters
	 * that best result in the transformation of the specified
	 * Control Points to the specified Reference Points under
	 * the model of Distortion transformation.
	 */
	public class DistortionFitWorker2 extends SwingWorker 
	{	
		/** The Control Points */
		private double[][] points;
		/** The Reference Points */
		private double[][] refPoints;
		
		/**
		 * Width and height of the source and destination images; fitTransform derives the starting
		 * distortion centers and the normalized radii from them.
		 */
		private int srcWidth, srcHeight, dstWidth, dstHeight;
		
		/**
		 * Creates a new instance of <code>DistortionFitWorker2</code>
		 * using the specified Control Points and Reference Points.
		 * @param p the input Control Points
		 * @param rp the reference points
		 */
		public DistortionFitWorker2(double[][] p, double[][] rp, int sw, int sh, int dw, int dh)
		{
			// The arrays are stored as given, not copied; points[i] pairs with refPoints[i], and
			// refPoints needs at least as many rows as points because fitTransform reads both with
			// the same index.
			points = p;
			refPoints = rp;
			srcWidth = sw;
			srcHeight = sh;
			dstWidth = dw;
			dstHeight = dh;
		}
		
		/**
		 * Returns null when L cannot be inverted, when the starting homography is null or when the
		 * worker is cancelled; otherwise it returns the three-row result built at the end. Each
		 * point row needs at least an x and a y.
		 */
		protected double[][] fitTransform()
		{
			// With 16 or fewer pairs, a count equal to the parameter count p, no fit is tried:
			// both distortion rows are LensDistortion.IDENTITY_PARAMS and the error row holds -1
			// as a marker.
			if (points.length <= 16)
			{
				// return identity
				return new double[][] {
						LensDistortion.IDENTITY_PARAMS,
						LensDistortion.IDENTITY_PARAMS,
						{-1}
				};
			}
			
			// initialize distortion parameters
			// 0-7: homography, 8-9: source center, 10-11: source k1,k2,
			// 12-13: reference center, 14-15: reference k1,k2
			int p = 16;
			// dp is a 16 by 1 column so the matrix helpers can take it directly; its indices
			// follow the layout above.
			double[][] dp = new double[p][1];
			double unit = 1.0;
			
			// calculate appropriate constants to scale points
			double[] srcCenter = DistanceUtils.imageCenter(srcWidth, srcHeight);
			// For a value of 500 from meanDistanceTo, src_scale is 0.002. The matrix has zero
			// translation, so points are scaled about the origin, and the center must be scaled by
			// the same factor, as done for dp[8] and dp[9].
			double src_scale = unit / DistanceUtils.meanDistanceTo(points, srcCenter);
			double[][] src_scale_mat = new double[3][3];
			src_scale_mat[0][0] = src_scale;
			src_scale_mat[1][1] = src_scale;
			src_scale_mat[2][2] = 1.0;
			src_scale_mat[0][2] = 0.0;
			src_scale_mat[1][2] = 0.0;
			// M is kept to undo this scaling on the fitted homography at the end.
			SimpleMatrix M = new SimpleMatrix(src_scale_mat);	// scaling
			// Homogeneous copies with w = 1, so the 3x3 matrix applies to them; the points array
			// itself is never passed to transformPoints.
			double[][] transformed_points = new double[points.length][3];	// projective coordinates
			for (int i = 0; i < points.length; ++i)
			{
				transformed_points[i][0] = points[i][0];	// copy control point coordinates
				transformed_points[i][1] = points[i][1];
				transformed_points[i][2] = 1.0;	// add projective component
			}
			// transform the control points using the matrix
			double[][] norm_src_points = MatrixOperations.transformPoints(src_scale_mat, transformed_points);
			
			// now scale output points
			double[] dstCenter = DistanceUtils.imageCenter(dstWidth, dstHeight);
			double dst_scale = unit / DistanceUtils.meanDistanceTo(refPoints, dstCenter);
			double[][] dst_scale_mat = new double[3][3];
			dst_scale_mat[0][0] = dst_scale;
			dst_scale_mat[1][1] = dst_scale;
			dst_scale_mat[2][2] = 1.0;
			dst_scale_mat[0][2] = 0.0;
			dst_scale_mat[1][2] = 0.0;
			// L_inv later maps the output of the fitted homography back to reference pixels.
			SimpleMatrix L = new SimpleMatrix(dst_scale_mat);
			SimpleMatrix L_inv;
			// LXM = X', so L^-1*X' = X*M
			try
			{
				L_inv = L.invert();
			}
			catch (SingularMatrixException sme)
			{
				// L is diagonal, so it can only be singular when dst_scale is zero.
				return null;
			}
			
			double[][] transformed_ref = new double[refPoints.length][3];
			for (int i = 0; i < refPoints.length; ++i)
			{
				transformed_ref[i][0] = refPoints[i][0];
				transformed_ref[i][1] = refPoints[i][1];
				transformed_ref[i][2] = 1.0;
			}
			// transform the reference points using the matrix
			double[][] transformed_ref_points = MatrixOperations.transformPoints(dst_scale_mat, transformed_ref);
			
			// normalized radii (from center to edge)
			double src_norm_radius = src_scale * DistanceUtils.halfDiagonal(srcWidth, srcHeight);
			// Dividing a radial distance by these radii puts a point at halfDiagonal distance from
			// its center at r = 1, where 1 - k1 - k2 + k1 r^2 + k2 r^4 equals 1 for any k1 and k2.
			double dst_norm_radius = dst_scale * DistanceUtils.halfDiagonal(dstWidth, dstHeight);
			
			dp[8][0] = src_scale * srcCenter[0];
			dp[9][0] = src_scale * srcCenter[1];
			// All four k coefficients start at 0.001 rather than zero, so the relative Jacobian
			// steps start from a nonzero base.
			dp[10][0] = 0.001;
			dp[11][0] = 0.001;
			dp[12][0] = dst_scale * dstCenter[0];
			dp[13][0] = dst_scale * dstCenter[1];
			dp[14][0] = 0.001;
			dp[15][0] = 0.001;
			
			// allowed range of the distortion centers
			double src_cx_min = dp[8][0] - 0.5 * src_norm_radius;
			// Each center may move at most half its normalized radius along each axis; leaving
			// this box ends the fit with the failure marker below. For example, src_norm_radius
			// 1.2 allows plus or minus 0.6.
			double src_cx_max = dp[8][0] + 0.5 * src_norm_radius;
			double src_cy_min = dp[9][0] - 0.5 * src_norm_radius;
			double src_cy_max = dp[9][0] + 0.5 * src_norm_radius;
			double dst_cx_min = dp[12][0] - 0.5 * dst_norm_radius;
			double dst_cx_max = dp[12][0] + 0.5 * dst_norm_radius;
			double dst_cy_min = dp[13][0] - 0.5 * dst_norm_radius;
			double dst_cy_max = dp[13][0] + 0.5 * dst_norm_radius;
			// scaleTol bounds how far Ld and Lu may stray from 1 before the fit is rejected.
			double scaleTol = 1.0;
			
			double[][] p_x = new double[norm_src_points.length][2];
			double[][] p_y = new double[transformed_ref_points.length][2];
			// The constant terms are 1 - k1 - k2, which is 0.998 with both starting coefficients.
			double lambda_d = 1.0 - dp[10][0] - dp[11][0],
				lambda_u = 1.0 - dp[14][0] - dp[15][0];
			// undistort both point sets with the initial parameters
			for (int i = 0; i < norm_src_points.length; ++i)
			{
				double x = norm_src_points[i][0] - dp[8][0];
				double y = norm_src_points[i][1] - dp[9][0];
				// Ls rescales the offset from the source center. At r = 0.5 with the starting
				// coefficients, Ls = 0.998 + 0.00025 + 0.0000625 = 0.9983125.
				double rs = Math.sqrt(x*x + y*y)/src_norm_radius;
				double Ls = lambda_d + dp[10][0]*rs*rs + dp[11][0]*rs*rs*rs*rs;
				p_x[i][0] = Ls*x + dp[8][0];
				p_x[i][1] = Ls*y + dp[9][0];
				// Reference points are undistorted in the same way about the reference center,
				// using the refPoints row with the same index.
				double rx = transformed_ref_points[i][0] - dp[12][0];
				double ry = transformed_ref_points[i][1] - dp[13][0];
				double rd = Math.sqrt(rx*rx + ry*ry)/dst_norm_radius;
				double Lr = lambda_u + dp[14][0]*rd*rd + dp[15][0]*rd*rd*rd*rd;
				p_y[i][0] = Lr*rx + dp[12][0];
				p_y[i][1] = Lr*ry + dp[13][0];
			}
			// initial homography between the undistorted point sets
			double[][] H0 = HomographyUtil.estimateHomography(p_x, p_y);
			// Without a starting homography no fit is possible, so null is returned.
			if (H0 == null)
				return null;
			dp[0][0] = H0[0][0];
			dp[1][0] = H0[0][1];
			dp[2][0] = H0[0][2];
			dp[3][0] = H0[1][0];
			dp[4][0] = H0[1][1];
			dp[5][0] = H0[1][2];
			dp[6][0] = H0[2][0];
			dp[7][0] = H0[2][1];
			// h33 comes from the starting estimate and is never changed, so only eight homography
			// entries are optimized and the overall scale of H stays pinned.
			double h33 = H0[2][2];
			
			// Starting RMS error in scaled units; cur_error and prev_error carry it into the
			// convergence test.
			double res_error = residualError(norm_src_points, transformed_ref_points, dp, h33, src_norm_radius, dst_norm_radius);
			double eps = 1e-05;	// relative change for calculating derivatives
			// lambda bounds the length of each parameter step; it doubles after very good steps
			// and halves after rejected ones.
			double lambda = 0.001;	// trust region radius
			double cur_error = res_error;
			
			// isCancelled is polled between the costly stages, so a cancel returns null without
			// finishing the loop.
			if (isCancelled())
				return null;
			
			// ---------- MAIN BUSINESS, NOW --------------
			for (int it = 0; it < 10000; ++it)
			{
				if (isCancelled())
					return null;
				
				// prev_error keeps the error from before this iteration for the relative-change
				// test after an accepted step.
				double prev_error = cur_error;
				
				// first set up residual error vector
				double[][] err_vector = new double[2*norm_src_points.length][1];	// need 2 values per point
				// Ld and Lu are reassigned later inside the Jacobian loop, and the scaleTol check
				// reads the last values set there.
				double Ld = 1.0 - dp[10][0] - dp[11][0];
				double Lu = 1.0 - dp[14][0] - dp[15][0];
				for (int i = 0; i < norm_src_points.length; ++i)
				{
					double x = norm_src_points[i][0] - dp[8][0];
					double y = norm_src_points[i][1] - dp[9][0];
					double rs = Math.sqrt(x*x + y*y)/src_norm_radius;
					double Ls = Ld + dp[10][0]*rs*rs + dp[11][0]*rs*rs*rs*rs;
					double ux = Ls*x + dp[8][0];
					double uy = Ls*y + dp[9][0];
					double rx = transformed_ref_points[i][0] - dp[12][0];
					double ry = transformed_ref_points[i][1] - dp[13][0];
					double rd = Math.sqrt(rx*rx + ry*ry)/dst_norm_radius;
					double Lr = Lu + dp[14][0]*rd*rd + dp[15][0]*rd*rd*rd*rd;
					// Forward model: the undistorted source point goes through the homography with
					// divisor hw, then its offset from the reference center is divided by Lr, the
					// factor at the reference point's own radius.
					double hw = dp[6][0]*ux + dp[7][0]*uy + h33;
					double px = ((dp[0][0]*ux + dp[1][0]*uy + dp[2][0])/hw - dp[12][0])/Lr + dp[12][0];
					double py = ((dp[3][0]*ux + dp[4][0]*uy + dp[5][0])/hw - dp[13][0])/Lr + dp[13][0];
					// Residuals are interleaved, x at 2i and y at 2i+1, matching the row layout of
					// J.
					err_vector[i*2][0] = transformed_ref_points[i][0] - px;
					err_vector[i*2+1][0] = transformed_ref_points[i][1] - py;
				}
				
				if (isCancelled())
					return null;
				
				// numerical Jacobian by central differences
				double[][] J = new double[2*norm_src_points.length][p];
				// J holds derivatives of the predicted point, not of the residual; that sign is
				// absorbed by the update, which subtracts dvector from dp.
				for (int i = 0; i < norm_src_points.length; ++i)
				{
					double Ld0 = 1.0 - dp[10][0] - dp[11][0];
					double Lu0 = 1.0 - dp[14][0] - dp[15][0];
					double x = norm_src_points[i][0] - dp[8][0];
					double y = norm_src_points[i][1] - dp[9][0];
					double rs = Math.sqrt(x*x + y*y)/src_norm_radius;
					double Ls = Ld0 + dp[10][0]*rs*rs + dp[11][0]*rs*rs*rs*rs;
					double ux = Ls*x + dp[8][0];
					double uy = Ls*y + dp[9][0];
					double rx = transformed_ref_points[i][0] - dp[12][0];
					double ry = transformed_ref_points[i][1] - dp[13][0];
					double rd = Math.sqrt(rx*rx + ry*ry)/dst_norm_radius;
					double Lr = Lu0 + dp[14][0]*rd*rd + dp[15][0]*rd*rd*rd*rd;
					double hw = dp[6][0]*ux + dp[7][0]*uy + h33;
					
					// homography parameters 0-2 (x row)
					double step = dp[0][0]*eps;
					// Central differences with a step relative to the parameter: for dp[0] = 2.0
					// the step is 2e-5, and the slope is (ep - em)/4e-5.
					double ep = (((dp[0][0] + step)*ux + dp[1][0]*uy + dp[2][0])/hw - dp[12][0])/Lr + dp[12][0];
					double em = (((dp[0][0] - step)*ux + dp[1][0]*uy + dp[2][0])/hw - dp[12][0])/Lr + dp[12][0];
					// Entries 0 to 2 only move the predicted x, so J[i*2+1][0..2] stay zero;
					// entries 3 to 5 likewise leave the x row zero.
					J[i*2][0] = (ep - em)/(2.0*step);
					step = dp[1][0]*eps;
					ep = ((dp[0][0]*ux + (dp[1][0] + step)*uy + dp[2][0])/hw - dp[12][0])/Lr + dp[12][0];
					em = ((dp[0][0]*ux + (dp[1][0] - step)*uy + dp[2][0])/hw - dp[12][0])/Lr + dp[12][0];
					J[i*2][1] = (ep - em)/(2.0*step);
					step = dp[2][0]*eps;
					ep = ((dp[0][0]*ux + dp[1][0]*uy + (dp[2][0] + step))/hw - dp[12][0])/Lr + dp[12][0];
					em = ((dp[0][0]*ux + dp[1][0]*uy + (dp[2][0] - step))/hw - dp[12][0])/Lr + dp[12][0];
					J[i*2][2] = (ep - em)/(2.0*step);
					
					// homography parameters 3-5 (y row)
					step = dp[3][0]*eps;
					ep = (((dp[3][0] + step)*ux + dp[4][0]*uy + dp[5][0])/hw - dp[13][0])/Lr + dp[13][0];
					em = (((dp[3][0] - step)*ux + dp[4][0]*uy + dp[5][0])/hw - dp[13][0])/Lr + dp[13][0];
					J[i*2+1][3] = (ep - em)/(2.0*step);
					step = dp[4][0]*eps;
					ep = ((dp[3][0]*ux + (dp[4][0] + step)*uy + dp[5][0])/hw - dp[13][0])/Lr + dp[13][0];
					em = ((dp[3][0]*ux + (dp[4][0] - step)*uy + dp[5][0])/hw - dp[13][0])/Lr + dp[13][0];
					J[i*2+1][4] = (ep - em)/(2.0*step);
					step = dp[5][0]*eps;
					ep = ((dp[3][0]*ux + dp[4][0]*uy + (dp[5][0] + step))/hw - dp[13][0])/Lr + dp[13][0];
					em = ((dp[3][0]*ux + dp[4][0]*uy + (dp[5][0] - step))/hw - dp[13][0])/Lr + dp[13][0];
					J[i*2+1][5] = (ep - em)/(2.0*step);
					
					// homography parameters 6-7 (both rows)
					step = dp[6][0]*eps;
					// Entries 6 and 7 change the divisor, which moves both coordinates, so both
					// rows get a derivative.
					double hwp = (dp[6][0] + step)*ux + dp[7][0]*uy + h33;
					double epx = ((dp[0][0]*ux + dp[1][0]*uy + dp[2][0])/hwp - dp[12][0])/Lr + dp[12][0];
					double epy = ((dp[3][0]*ux + dp[4][0]*uy + dp[5][0])/hwp - dp[13][0])/Lr + dp[13][0];
					double hwm = (dp[6][0] - step)*ux + dp[7][0]*uy + h33;
					double emx = ((dp[0][0]*ux + dp[1][0]*uy + dp[2][0])/hwm - dp[12][0])/Lr + dp[12][0];
					double emy = ((dp[3][0]*ux + dp[4][0]*uy + dp[5][0])/hwm - dp[13][0])/Lr + dp[13][0];
					J[i*2][6] = (epx - emx)/(2.0*step);
					J[i*2+1][6] = (epy - emy)/(2.0*step);
					step = dp[7][0]*eps;
					hwp = dp[6][0]*ux + (dp[7][0] + step)*uy + h33;
					epx = ((dp[0][0]*ux + dp[1][0]*uy + dp[2][0])/hwp - dp[12][0])/Lr + dp[12][0];
					epy = ((dp[3][0]*ux + dp[4][0]*uy + dp[5][0])/hwp - dp[13][0])/Lr + dp[13][0];
					hwm = dp[6][0]*ux + (dp[7][0] - step)*uy + h33;
					emx = ((dp[0][0]*ux + dp[1][0]*uy + dp[2][0])/hwm - dp[12][0])/Lr + dp[12][0];
					emy = ((dp[3][0]*ux + dp[4][0]*uy + dp[5][0])/hwm - dp[13][0])/Lr + dp[13][0];
					J[i*2][7] = (epx - emx)/(2.0*step);
					J[i*2+1][7] = (epy - emy)/(2.0*step);
					
					// source distortion center x
					step = dp[8][0]*eps;
					// Shifting the source center changes both the radius and the offset it
					// rescales, and the center is added back afterwards, so the whole undistortion
					// is recomputed for each shifted value.
					double xs = norm_src_points[i][0] - (dp[8][0] + step);
					double rsp = Math.sqrt(xs*xs + y*y)/src_norm_radius;
					double Lsp = Ld0 + dp[10][0]*rsp*rsp + dp[11][0]*rsp*rsp*rsp*rsp;
					double uxp = Lsp*xs + (dp[8][0] + step);
					double uyp = Lsp*y + dp[9][0];
					hwp = dp[6][0]*uxp + dp[7][0]*uyp + h33;
					epx = ((dp[0][0]*uxp + dp[1][0]*uyp + dp[2][0])/hwp - dp[12][0])/Lr + dp[12][0];
					epy = ((dp[3][0]*uxp + dp[4][0]*uyp + dp[5][0])/hwp - dp[13][0])/Lr + dp[13][0];
					xs = norm_src_points[i][0] - (dp[8][0] - step);
					rsp = Math.sqrt(xs*xs + y*y)/src_norm_radius;
					Lsp = Ld0 + dp[10][0]*rsp*rsp + dp[11][0]*rsp*rsp*rsp*rsp;
					uxp = Lsp*xs + (dp[8][0] - step);
					uyp = Lsp*y + dp[9][0];
					hwm = dp[6][0]*uxp + dp[7][0]*uyp + h33;
					emx = ((dp[0][0]*uxp + dp[1][0]*uyp + dp[2][0])/hwm - dp[12][0])/Lr + dp[12][0];
					emy = ((dp[3][0]*uxp + dp[4][0]*uyp + dp[5][0])/hwm - dp[13][0])/Lr + dp[13][0];
					J[i*2][8] = (epx - emx)/(2.0*step);
					J[i*2+1][8] = (epy - emy)/(2.0*step);
					
					// source distortion center y
					step = dp[9][0]*eps;
					double dx = norm_src_points[i][0] - dp[8][0];
					double ys = norm_src_points[i][1] - (dp[9][0] + step);
					rsp = Math.sqrt(dx*dx + ys*ys)/src_norm_radius;
					Lsp = Ld0 + dp[10][0]*rsp*rsp + dp[11][0]*rsp*rsp*rsp*rsp;
					uxp = Lsp*dx + dp[8][0];
					uyp = Lsp*ys + (dp[9][0] + step);
					hwp = dp[6][0]*uxp + dp[7][0]*uyp + h33;
					epx = ((dp[0][0]*uxp + dp[1][0]*uyp + dp[2][0])/hwp - dp[12][0])/Lr + dp[12][0];
					epy = ((dp[3][0]*uxp + dp[4][0]*uyp + dp[5][0])/hwp - dp[13][0])/Lr + dp[13][0];
					ys = norm_src_points[i][1] - (dp[9][0] - step);
					rsp = Math.sqrt(dx*dx + ys*ys)/src_norm_radius;
					Lsp = Ld0 + dp[10][0]*rsp*rsp + dp[11][0]*rsp*rsp*rsp*rsp;
					uxp = Lsp*dx + dp[8][0];
					uyp = Lsp*ys + (dp[9][0] - step);
					hwm = dp[6][0]*uxp + dp[7][0]*uyp + h33;
					emx = ((dp[0][0]*uxp + dp[1][0]*uyp + dp[2][0])/hwm - dp[12][0])/Lr + dp[12][0];
					emy = ((dp[3][0]*uxp + dp[4][0]*uyp + dp[5][0])/hwm - dp[13][0])/Lr + dp[13][0];
					J[i*2][9] = (epx - emx)/(2.0*step);
					J[i*2+1][9] = (epy - emy)/(2.0*step);
					
					// source k1; a zero coefficient gets an absolute step
					step = dp[10][0]*eps;
					// A zero coefficient would give a zero relative step, so the absolute step
					// eps/unit, 1e-5, is used instead.
					if (step == 0.0)
						step = eps/unit;
					// Changing k1 also changes the constant term 1 - k1 - k2, so the perturbed
					// polynomial still equals 1 at r = 1.
					double Lk = 1.0 - (dp[10][0] + step) - dp[11][0];
					double dy = norm_src_points[i][1] - dp[9][0];
					double r0 = Math.sqrt(dx*dx + dy*dy)/src_norm_radius;
					double k1term = (dp[10][0] + step)*r0*r0;
					double k2term = dp[11][0]*r0*r0*r0*r0;
					Lsp = Lk + k1term + k2term;
					uxp = Lsp*dx + dp[8][0];
					uyp = Lsp*dy + dp[9][0];
					hwp = dp[6][0]*uxp + dp[7][0]*uyp + h33;
					epx = ((dp[0][0]*uxp + dp[1][0]*uyp + dp[2][0])/hwp - dp[12][0])/Lr + dp[12][0];
					epy = ((dp[3][0]*uxp + dp[4][0]*uyp + dp[5][0])/hwp - dp[13][0])/Lr + dp[13][0];
					// The minus side is built in one expression from the same pieces, reusing
					// k2term unchanged.
					Lsp = 1.0 - (dp[10][0] - step) - dp[11][0] + (dp[10][0] - step)*r0*r0 + k2term;
					uxp = Lsp*dx + dp[8][0];
					uyp = Lsp*dy + dp[9][0];
					hwm = dp[6][0]*uxp + dp[7][0]*uyp + h33;
					emx = ((dp[0][0]*uxp + dp[1][0]*uyp + dp[2][0])/hwm - dp[12][0])/Lr + dp[12][0];
					emy = ((dp[3][0]*uxp + dp[4][0]*uyp + dp[5][0])/hwm - dp[13][0])/Lr + dp[13][0];
					J[i*2][10] = (epx - emx)/(2.0*step);
					J[i*2+1][10] = (epy - emy)/(2.0*step);
					
					// source k2
					step = dp[11][0]*eps;
					if (step == 0.0)
						step = eps/unit;
					Lk = 1.0 - dp[10][0] - (dp[11][0] + step);
					double k1base = dp[10][0]*r0*r0;
					Lsp = Lk + k1base + (dp[11][0] + step)*r0*r0*r0*r0;
					uxp = Lsp*dx + dp[8][0];
					uyp = Lsp*dy + dp[9][0];
					hwp = dp[6][0]*uxp + dp[7][0]*uyp + h33;
					epx = ((dp[0][0]*uxp + dp[1][0]*uyp + dp[2][0])/hwp - dp[12][0])/Lr + dp[12][0];
					epy = ((dp[3][0]*uxp + dp[4][0]*uyp + dp[5][0])/hwp - dp[13][0])/Lr + dp[13][0];
					Lsp = 1.0 - dp[10][0] - (dp[11][0] - step) + k1base
							+ (dp[11][0] - step)*r0*r0*r0*r0;
					uxp = Lsp*dx + dp[8][0];
					uyp = Lsp*dy + dp[9][0];
					hwm = dp[6][0]*uxp + dp[7][0]*uyp + h33;
					emx = ((dp[0][0]*uxp + dp[1][0]*uyp + dp[2][0])/hwm - dp[12][0])/Lr + dp[12][0];
					emy = ((dp[3][0]*uxp + dp[4][0]*uyp + dp[5][0])/hwm - dp[13][0])/Lr + dp[13][0];
					J[i*2][11] = (epx - emx)/(2.0*step);
					J[i*2+1][11] = (epy - emy)/(2.0*step);
					
					// reference distortion center x
					step = dp[12][0]*eps;
					// Reference-side parameters do not touch the source side, so the unperturbed
					// undistorted point (cx, cy) and its divisor hc are computed once and reused
					// for entries 12 to 15.
					Ld = 1.0 - dp[10][0] - dp[11][0];
					double Lc = Ld + k1base + dp[11][0]*r0*r0*r0*r0;
					double cx = Lc*dx + dp[8][0];
					double cy = Lc*dy + dp[9][0];
					double xr = transformed_ref_points[i][0] - (dp[12][0] + step);
					double rdp = Math.sqrt(xr*xr + ry*ry)/dst_norm_radius;
					double Lrp = Lu0 + dp[14][0]*rdp*rdp + dp[15][0]*rdp*rdp*rdp*rdp;
					double hc = dp[6][0]*cx + dp[7][0]*cy + h33;
					// The reference center enters twice, in the offset divided by Lrp and in the
					// term added back, so both use the shifted value; the shift also changes the
					// radius rdp.
					epx = ((dp[0][0]*cx + dp[1][0]*cy + dp[2][0])/hc - (dp[12][0] + step))/Lrp
							+ (dp[12][0] + step);
					epy = ((dp[3][0]*cx + dp[4][0]*cy + dp[5][0])/hc - dp[13][0])/Lrp + dp[13][0];
					xr = transformed_ref_points[i][0] - (dp[12][0] - step);
					rdp = Math.sqrt(xr*xr + ry*ry)/dst_norm_radius;
					Lrp = Lu0 + dp[14][0]*rdp*rdp + dp[15][0]*rdp*rdp*rdp*rdp;
					emx = ((dp[0][0]*cx + dp[1][0]*cy + dp[2][0])/hc - (dp[12][0] - step))/Lrp
							+ (dp[12][0] - step);
					emy = ((dp[3][0]*cx + dp[4][0]*cy + dp[5][0])/hc - dp[13][0])/Lrp + dp[13][0];
					J[i*2][12] = (epx - emx)/(2.0*step);
					J[i*2+1][12] = (epy - emy)/(2.0*step);
					
					// reference distortion center y
					step = dp[13][0]*eps;
					double rx0 = transformed_ref_points[i][0] - dp[12][0];
					double yr = transformed_ref_points[i][1] - (dp[13][0] + step);
					rdp = Math.sqrt(rx0*rx0 + yr*yr)/dst_norm_radius;
					Lrp = Lu0 + dp[14][0]*rdp*rdp + dp[15][0]*rdp*rdp*rdp*rdp;
					epx = ((dp[0][0]*cx + dp[1][0]*cy + dp[2][0])/hc - dp[12][0])/Lrp + dp[12][0];
					epy = ((dp[3][0]*cx + dp[4][0]*cy + dp[5][0])/hc - (dp[13][0] + step))/Lrp
							+ (dp[13][0] + step);
					yr = transformed_ref_points[i][1] - (dp[13][0] - step);
					rdp = Math.sqrt(rx0*rx0 + yr*yr)/dst_norm_radius;
					Lrp = Lu0 + dp[14][0]*rdp*rdp + dp[15][0]*rdp*rdp*rdp*rdp;
					emx = ((dp[0][0]*cx + dp[1][0]*cy + dp[2][0])/hc - dp[12][0])/Lrp + dp[12][0];
					emy = ((dp[3][0]*cx + dp[4][0]*cy + dp[5][0])/hc - (dp[13][0] - step))/Lrp
							+ (dp[13][0] - step);
					J[i*2][13] = (epx - emx)/(2.0*step);
					J[i*2+1][13] = (epy - emy)/(2.0*step);
					
					// reference k1
					step = dp[14][0]*eps;
					if (step == 0.0)
						step = eps/unit;
					// As with the source k1, the constant term moves with the coefficient, which
					// keeps Lrp at 1 where r1 is 1.
					double Lm = 1.0 - (dp[14][0] + step) - dp[15][0];
					double ry0 = transformed_ref_points[i][1] - dp[13][0];
					double r1 = Math.sqrt(rx0*rx0 + ry0*ry0)/dst_norm_radius;
					double l1term = (dp[14][0] + step)*r1*r1;
					double l2term = dp[15][0]*r1*r1*r1*r1;
					Lrp = Lm + l1term + l2term;
					epx = ((dp[0][0]*cx + dp[1][0]*cy + dp[2][0])/hc - dp[12][0])/Lrp + dp[12][0];
					epy = ((dp[3][0]*cx + dp[4][0]*cy + dp[5][0])/hc - dp[13][0])/Lrp + dp[13][0];
					Lrp = 1.0 - (dp[14][0] - step) - dp[15][0] + (dp[14][0] - step)*r1*r1 + l2term;
					emx = ((dp[0][0]*cx + dp[1][0]*cy + dp[2][0])/hc - dp[12][0])/Lrp + dp[12][0];
					emy = ((dp[3][0]*cx + dp[4][0]*cy + dp[5][0])/hc - dp[13][0])/Lrp + dp[13][0];
					J[i*2][14] = (epx - emx)/(2.0*step);
					J[i*2+1][14] = (epy - emy)/(2.0*step);
					
					// reference k2
					step = dp[15][0]*eps;
					if (step == 0.0)
						step = eps/unit;
					Lm = 1.0 - dp[14][0] - (dp[15][0] + step);
					double l1base = dp[14][0]*r1*r1;
					Lrp = Lm + l1base + (dp[15][0] + step)*r1*r1*r1*r1;
					epx = ((dp[0][0]*cx + dp[1][0]*cy + dp[2][0])/hc - dp[12][0])/Lrp + dp[12][0];
					epy = ((dp[3][0]*cx + dp[4][0]*cy + dp[5][0])/hc - dp[13][0])/Lrp + dp[13][0];
					Lu = 1.0 - dp[14][0] - (dp[15][0] - step);
					Lrp = Lu + l1base + (dp[15][0] - step)*r1*r1*r1*r1;
					emx = ((dp[0][0]*cx + dp[1][0]*cy + dp[2][0])/hc - dp[12][0])/Lrp + dp[12][0];
					emy = ((dp[3][0]*cx + dp[4][0]*cy + dp[5][0])/hc - dp[13][0])/Lrp + dp[13][0];
					J[i*2][15] = (epx - emx)/(2.0*step);
					J[i*2+1][15] = (epy - emy)/(2.0*step);
				}
				
				if (isCancelled())
					return null;
				
				// dogleg step: gradient, Gauss-Newton approximation of the Hessian
				double[][] coeffvec = MatrixOperations.multiplyMatrices(MatrixOperations.transpose(J), err_vector, false, false);
				// coeffvec is J'e; gg and gHg give the length gg/gHg of the minimizing step along
				// it under the quadratic model with J'J.
				double[][] coeffvec_t = MatrixOperations.transpose(coeffvec);
				double[][] gg = MatrixOperations.multiplyMatrices(coeffvec_t, coeffvec, false, false);
				double[][] H = MatrixOperations.multiplyMatrices(J, null, true, false);	// J'*J
				double[][] gHg = MatrixOperations.multiplyMatrices(coeffvec_t,
						MatrixOperations.multiplyMatrices(H, coeffvec, false, false), false, false);
				// steepest descent step
				double[][] sd_step = new double[dp.length][1];
				for (int k = 0; k < dp.length; ++k)
				{
					// Since dp - sd_step is the new point, this moves dp along +J'e, which reduces
					// the error under this sign convention.
					sd_step[k][0] = -(gg[0][0]/gHg[0][0])*coeffvec[k][0];
				}
				double sd_norm = DistanceUtils.normOfFirstColumn(sd_step);
				boolean info = true;
				// If J'J cannot be inverted, info is false and only the steepest-descent step is
				// used, still clipped to lambda.
				double[][] H_inv = MatrixOperations.invertMatrix(H);
				if (H_inv == null)
					info = false;
				double[][] dvector = new double[dp.length][1];
				if (info)
				{
					// Gauss-Newton step
					double[][] gn_step = MatrixOperations.multiplyMatrices(H_inv, coeffvec, false, false);
					for (int k = 0; k < dp.length; ++k)
					{
						gn_step[k][0] = -gn_step[k][0];
					}
					if (isCancelled())
						return null;
					// A steepest-descent step longer than the trust radius is shortened to length
					// lambda, and the Gauss-Newton step is ignored.
					if (sd_norm >= lambda)
					{
						double scale = lambda/sd_norm;
						for (int k = 0; k < dp.length; ++k)
						{
							dvector[k][0] = scale*sd_step[k][0];
						}
					}
					else
					{
						double[][] diff = new double[dp.length][1];
						for (int k = 0; k < dp.length; ++k)
						{
							diff[k][0] = gn_step[k][0] - sd_step[k][0];
						}
						// Inside the radius the step moves from the steepest-descent point toward
						// the Gauss-Newton point, stopping at the latter when beta reaches 2.
						// Example: lambda 0.01, sd_norm 0.004 and |diff| 0.02 give beta 1.3, so
						// the step is sd_step + 0.3*diff.
						double beta = (lambda - sd_norm)/DistanceUtils.normOfFirstColumn(diff) + 1.0;
						if (beta > 2.0)
							beta = 2.0;
						for (int k = 0; k < dp.length; ++k)
						{
							dvector[k][0] = sd_step[k][0] + (beta - 1.0)*diff[k][0];
						}
					}
				}
				else
				{
					if (isCancelled())
						return null;
					if (sd_norm >= lambda)
					{
						double scale = lambda/sd_norm;
						for (int k = 0; k < dp.length; ++k)
						{
							dvector[k][0] = scale*sd_step[k][0];
						}
					}
					else
					{
						// With no Gauss-Newton step, a steepest-descent step inside the radius is
						// used at full length.
						double scale = 1.0;
						for (int k = 0; k < dp.length; ++k)
						{
							dvector[k][0] = scale*sd_step[k][0];
						}
					}
				}
				
				// predicted reduction of the quadratic model
				double[][] dvector_t = MatrixOperations.transpose(dvector);
				double[][] dg = MatrixOperations.multiplyMatrices(dvector_t, coeffvec, false, false);
				double[][] dHd = MatrixOperations.multiplyMatrices(dvector_t,
						MatrixOperations.multiplyMatrices(H, dvector, false, false), false, false);
				// predicted is the drop in half the squared error that the linear model expects
				// when dp becomes dp - dvector.
				double predicted = -dg[0][0] - 0.5*dHd[0][0];
				double[][] new_dp = new double[dp.length][dp[0].length];
				for (int k = 0; k < dvector.length; ++k)
				{
					new_dp[k][0] = dp[k][0] - dvector[k][0];
				}
				if (isCancelled())
					return null;
				// rho compares the actual drop with predicted; for example, an actual 0.6 against
				// a predicted 1.0 gives 0.6, which is accepted without growing lambda.
				double rho = (halfSquaredError(norm_src_points, transformed_ref_points, dp, h33, src_norm_radius, dst_norm_radius)
						- halfSquaredError(norm_src_points, transformed_ref_points, new_dp, h33, src_norm_radius, dst_norm_radius))
						/ predicted;
				if (rho > 0.25)
				{
					cur_error = residualError(norm_src_points, transformed_ref_points, new_dp, h33, src_norm_radius, dst_norm_radius);
					// Above 0.75 the model is trusted and the radius doubles.
					if (rho > 0.75)
						lambda *= 2.0;
					dp = new_dp;
					// distortion centers left their allowed range
					if (dp[8][0] < src_cx_min || dp[8][0] > src_cx_max || dp[9][0] < src_cy_min
							|| dp[9][0] > src_cy_max || dp[12][0] < dst_cx_min || dp[12][0] > dst_cx_max
							|| dp[13][0] < dst_cy_min || dp[13][0] > dst_cy_max)
					{
						// Failure marker: rows 0 and 1 hold a single 0, and row 2 holds 99999,
						// unlike the -1 of the identity case.
						double[][] failure = new double[3][1];
						failure[2][0] = 99999.0;
						return failure;
					}
					// Ld and Lu here are the values last set in the Jacobian loop; a difference
					// from 1 beyond scaleTol returns the same marker.
					if (Math.abs(Ld - 1.0) > scaleTol || Math.abs(Lu - 1.0) > scaleTol)
					{
						double[][] failure = new double[3][1];
						failure[2][0] = 99999.0;
						return failure;
					}
					// Stops on a relative change of the RMS error below 1e-7; a drop from 1.0 to
					// 0.99999995, about 5e-8, ends the loop.
					if (Math.abs((cur_error - prev_error)/cur_error) < 1e-07)
						break;	// converged
				}
				else
				{
					// A rejected step leaves dp unchanged and halves the radius; below 1e-10 the
					// loop ends with the current dp, as it also does after 10000 iterations.
					lambda /= 2.0;
					if (lambda < 1e-10)
						break;
				}
			}	// end max iteration for loop
			
			// undo the point scaling on the homography
			double[][] H_fit = new double[3][3];
			H_fit[0][0] = dp[0][0];
			H_fit[0][1] = dp[1][0];
			H_fit[0][2] = dp[2][0];
			H_fit[1][0] = dp[3][0];
			H_fit[1][1] = dp[4][0];
			H_fit[1][2] = dp[5][0];
			H_fit[2][0] = dp[6][0];
			H_fit[2][1] = dp[7][0];
			H_fit[2][2] = h33;
			// Back to pixels: M scales the source pixels, the fitted H maps them, and L_inv undoes
			// the reference scaling.
			SimpleMatrix H_image = L_inv.mult(new SimpleMatrix(H_fit)).mult(M);
			double[][] H_out = MatrixOperations.simpleMatrixToArray(H_image);
			double[][] out_dp = new double[dp.length][1];
			out_dp[0][0] = H_out[0][0];
			out_dp[1][0] = H_out[0][1];
			out_dp[2][0] = H_out[0][2];
			out_dp[3][0] = H_out[1][0];
			out_dp[4][0] = H_out[1][1];
			out_dp[5][0] = H_out[1][2];
			out_dp[6][0] = H_out[2][0];
			out_dp[7][0] = H_out[2][1];
			double out_h33 = H_out[2][2];
			// Centers are divided by their scale. The k values are copied because both offsets and
			// radii scale by the same factor, leaving r unchanged. src_radius is the halfDiagonal
			// in pixels.
			out_dp[8][0] = dp[8][0]/src_scale;
			out_dp[9][0] = dp[9][0]/src_scale;
			double src_radius = src_norm_radius/src_scale;
			out_dp[10][0] = dp[10][0];
			out_dp[11][0] = dp[11][0];
			out_dp[12][0] = dp[12][0]/dst_scale;
			out_dp[13][0] = dp[13][0]/dst_scale;
			double dst_radius = dst_norm_radius/dst_scale;
			out_dp[14][0] = dp[14][0];
			out_dp[15][0] = dp[15][0];
			// RMS error in reference pixels, measured on the original points with the pixel-space
			// parameters.
			double final_error = residualError(points, refPoints, out_dp, out_h33, src_radius, dst_radius);
			
			// rows: source distortion, reference distortion, rms error
			double[][] result = new double[3][];
			// Each distortion row has ten slots; only 0 and 1 (center), 2 (constant term), 4 (k1),
			// 6 (k2) and 9 (radius) are set, and the rest stay zero.
			result[0] = new double[10];
			result[1] = new double[10];
			result[2] = new double[1];
			result[2][0] = final_error;
			result[0][0] = out_dp[8][0];
			result[0][1] = out_dp[9][0];
			// Slot 2 stores 1 - k1 - k2; with k1 = 0.01 and k2 = -0.002 it is 0.992.
			result[0][2] = 1.0 - out_dp[10][0] - out_dp[11][0];
			result[0][4] = out_dp[10][0];
			result[0][6] = out_dp[11][0];
			result[0][9] = src_radius;
			result[1][0] = out_dp[12][0];
			result[1][1] = out_dp[13][0];
			result[1][2] = 1.0 - out_dp[14][0] - out_dp[15][0];
			result[1][4] = out_dp[14][0];
			result[1][6] = out_dp[15][0];
			result[1][9] = dst_radius;
			return result;
		}
		
		/** Root mean square distance between the mapped control points and the reference points. */
		private static double residualError(double[][] src, double[][] ref, double[][] dp, double h33,
				double src_radius, double dst_radius)
		{
			double sum = 0.0;
			double Ld = 1.0 - dp[10][0] - dp[11][0];
			double Lu = 1.0 - dp[14][0] - dp[15][0];
			// This loop repeats the forward model of the iteration loop step by step, so any
			// change to the model must also be made in halfSquaredError and in the Jacobian.
			for (int i = 0; i < src.length; ++i)
			{
				double x = src[i][0] - dp[8][0];
				double y = src[i][1] - dp[9][0];
				double rs = Math.sqrt(x*x + y*y)/src_radius;
				double Ls = Ld + dp[10][0]*rs*rs + dp[11][0]*rs*rs*rs*rs;
				double ux = Ls*x + dp[8][0];
				double uy = Ls*y + dp[9][0];
				double rx = ref[i][0] - dp[12][0];
				double ry = ref[i][1] - dp[13][0];
				double rd = Math.sqrt(rx*rx + ry*ry)/dst_radius;
				double Lr = Lu + dp[14][0]*rd*rd + dp[15][0]*rd*rd*rd*rd;
				double hw = dp[6][0]*ux + dp[7][0]*uy + h33;
				double px = ((dp[0][0]*ux + dp[1][0]*uy + dp[2][0])/hw - dp[12][0])/Lr + dp[12][0];
				double py = ((dp[3][0]*ux + dp[4][0]*uy + dp[5][0])/hw - dp[13][0])/Lr + dp[13][0];
				double ex = ref[i][0] - px;
				double ey = ref[i][1] - py;
				sum += ex*ex + ey*ey;
			}
			// Divides by the point count, not by 2n: two points off by 3 and 4 give sqrt(25/2),
			// about 3.54. An empty src gives 0/0, which is NaN.
			return Math.sqrt(sum/src.length);
		}
		
		/** Half of the sum of squared distances between the mapped control points and the reference points. */
		private static double halfSquaredError(double[][] src, double[][] ref, double[][] dp, double h33,
				double src_radius, double dst_radius)
		{
			double Ld = 1.0 - dp[10][0] - dp[11][0];
			double Lu = 1.0 - dp[14][0] - dp[15][0];
			double sum = 0.0;
			for (int i = 0; i < src.length; ++i)
			{
				double x = src[i][0] - dp[8][0];
				double y = src[i][1] - dp[9][0];
				double rs = Math.sqrt(x*x + y*y)/src_radius;
				double Ls = Ld + dp[10][0]*rs*rs + dp[11][0]*rs*rs*rs*rs;
				double ux = Ls*x + dp[8][0];
				double uy = Ls*y + dp[9][0];
				double rx = ref[i][0] - dp[12][0];
				double ry = ref[i][1] - dp[13][0];
				double rd = Math.sqrt(rx*rx + ry*ry)/dst_radius;
				double Lr = Lu + dp[14][0]*rd*rd + dp[15][0]*rd*rd*rd*rd;
				double hw = dp[6][0]*ux + dp[7][0]*uy + h33;
				double px = ((dp[0][0]*ux + dp[1][0]*uy + dp[2][0])/hw - dp[12][0])/Lr + dp[12][0];
				double py = ((dp[3][0]*ux + dp[4][0]*uy + dp[5][0])/hw - dp[13][0])/Lr + dp[13][0];
				double ex = ref[i][0] - px;
				double ey = ref[i][1] - py;
				sum = sum + ex*ex + ey*ey;
			}
			// The same two points give 12.5; the half matches the quadratic model behind
			// predicted, so rho compares like with like.
			return 0.5*sum;
		}
		
		/**
		 * Runs on the event dispatch thread after doInBackground ends and releases the point
		 * arrays; a result already returned is not affected.
		 */
		@Override
		public void done()
		{
			points = null;
			refPoints = null;
		}

		/**
		 * Returns the array from fitTransform, or null, as an Object because the worker extends
		 * the raw SwingWorker type.
		 */
		@Override
		protected Object doInBackground()
		{
			return fitTransform();
		}
	}
