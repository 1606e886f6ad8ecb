/*
 * Fits one shared radial distortion model plus one projective transform per view to paired point
 * sets, running on a SwingWorker background thread. doInBackground calls computeSolution, which
 * scales all points into a working frame and seeds the parameter column X: two center coordinates,
 * six coefficients, then eight transform entries per view, with each view's ninth entry kept apart
 * in denomTemp. A trust-region loop then mixes a steepest-descent step and a Gauss-Newton step,
 * both built from a central-difference Jacobian. rmsError and costFunction evaluate the same
 * residual model, and done() drops the input references when the worker finishes.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * Runs a multi-view trust-region solver to estimate a shared camera distortion
 * model and a separate homography for each view.
 *
 * <p>The returned parameter vector contains:</p>
 * <ul>
 * <li>index 0: optical center X</li>
 * <li>index 1: optical center Y</li>
 * <li>index 2: remaining model factor, computed as {@code 1 - k1 - k2 - k3 - k4 - k5 - k6}</li>
 * <li>indices 3-8: distortion coefficients {@code k1..k6}</li>
 * <li>index 9: distortion radius</li>
 * <li>index 10: RMS reprojection error after fitting</li>
 * </ul>
 */
public class MultiViewDistortionWorker  extends SwingWorker {
	/**
	 * Per-view source control points; only indices 0 and 1 of each point are read, as x and y, and
	 * point j of view i is paired with point j of the same view in targetPoints.
	 */
	private double[][][] sourcePoints;
	private double[][][] targetPoints;
	/**
	 * Image size is read only to seed the center and radius when no distortionParams are supplied.
	 */
	private int width;
	private int height;
	
	/**
	 * Seed vector read at indices 0 to 9; when null, computeSolution replaces it with a default
	 * 10-element seed, so a run changes this field.
	 */
	private double[] distortionParams;

	/**
	 * Creates a worker that estimates a shared distortion model for a set of image views.
	 *
	 * <p>{@code sourcePoints} and {@code targetPoints} contain one point set per image.
	 * The method fits a common optical center, complex distortion coefficients, radius,
	 * and one projective transform for each view.</p>
	 *
	 * @param sourcePoints per-image source control points
	 * @param targetPoints per-image target control points
	 * @param width image width used to initialize and normalize the distortion model
	 * @param height image height used to initialize and normalize the distortion model
	 * @param distortionParams optional shared distortion seed parameters in the layout of the
	 *        returned vector, or {@code null} to start from default values
	 */
	public MultiViewDistortionWorker(double[][][] sourcePoints, double[][][] targetPoints,
			int width, int height, double[] distortionParams) {
		// The arrays are kept by reference; computeSolution reads them, and done() clears these
		// fields.
		this.sourcePoints = sourcePoints;
		this.targetPoints = targetPoints;
		this.width = width;
		this.height = height;
		this.distortionParams = distortionParams;
	}

	/**
	 * Computes the shared distortion parameters and the per-view homography parameters.
	 *
	 * <p>The optimization scales all points to a common working frame, estimates one
	 * shared optical center and radial model, initializes one homography per view, and
	 * iterates a trust-region solver with a numerically differentiated Jacobian.</p>
	 *
	 * @return an 11-element solution vector containing, in order:
	 *         optical center X/Y, remaining model factor, coefficients
	 *         {@code k1..k6}, radius and RMS reprojection error; a 17-element vector with
	 *         only index 10 set to 99999 when the solution became unstable;
	 *         {@link LensDistortion#IDENTITY_PARAMS} when there are too few points;
	 *         or {@code null} on failure or cancellation
	 */
	protected double[] computeSolution() {
		ConsolePanel.writeLine("Multiple View Uncalibrated Complex DDC: starting");

		// Parameter count is 8 shared values plus 8 per view, so 3 views give 32 parameters and
		// need at least 33 points in total; otherwise the identity parameters are returned before
		// any fitting.
		int nrImages = sourcePoints.length;
		int nrPt = 0;
		for (int i = 0; i < sourcePoints.length; i++) {
			nrPt += sourcePoints[i].length;
		}
		int nrPar = 8 + nrImages * 8;
		if (nrPt <= nrPar) {
			return LensDistortion.IDENTITY_PARAMS;
		}

		// Column vector layout: rows 0-1 center, rows 2-7 the six coefficients, rows 8+8i to 15+8i
		// the first eight entries of view i's transform in row-major order.
		double [][] X = new double[nrPar][1];
		double radius = 1.0;

		//Scale everything to a 1-radius
		double [] center = DistanceUtils.imageCenter(this.width, this.height);
		// scale is radius divided by the value meanDistanceToNested returns for the source points
		// and center; if that value is 500, scale is 1.0/500 = 0.002 and a 500-pixel coordinate
		// becomes 1.0.
		double scale = radius/DistanceUtils.meanDistanceToNested(sourcePoints, center);

		// T1 is a pure diagonal scaling with no translation, so the pixel origin stays the origin;
		// T1simple keeps it for mapping the fitted transforms back to pixels at the end.
		double [][] T1 = new double[3][3];
		T1[0][0] = scale;
		T1[1][1] = scale;
		T1[2][2] = 1;
		T1[0][2] = 0.0;
		T1[1][2] = 0.0;
		SimpleMatrix T1simple = new SimpleMatrix(T1);

		double[][][] p = new double[sourcePoints.length][][];
		double[][][] pt = new double[sourcePoints.length][][];

		// Each source point is made homogeneous as (x, y, 1) before transformPoints scales it; p
		// and T1 are released once every view is converted.
		for(int i = 0; i < sourcePoints.length; i++) {
			p[i] = new double[sourcePoints[i].length][3];
			for (int j=0; j < sourcePoints[i].length; j++){
				p[i][j][0] = sourcePoints[i][j][0];
				p[i][j][1] = sourcePoints[i][j][1];
				p[i][j][2] = 1;
			}
			pt[i] = MatrixOperations.transformPoints(T1, p[i]);
		}
		p = null;
		T1 = null;

		// Tinv holds the same diagonal scaling as T1; the inverted SimpleMatrix, diag(1/scale,
		// 1/scale, 1), is used on the left when transforms are mapped back, while the raw Tinv
		// array scales the target points below.
		double [][] Tinv = new double[3][3];
		Tinv[0][0] = scale;
		Tinv[1][1] = scale;
		Tinv[2][2] = 1;
		Tinv[0][2] = 0.0;
		Tinv[1][2] = 0.0;
		SimpleMatrix Tinvsimple = new SimpleMatrix(Tinv);

		// A singular-matrix report from EJML ends the run with null.
		try {
			Tinvsimple=Tinvsimple.invert();
		} catch (SingularMatrixException e) {
			return null;
		}

		//Scale target points
		double[][][] ptt2 = new double[targetPoints.length][][];
		double[][] pt2 = null;
		// Target points are scaled by the same factor as the sources, so both sets share one
		// working frame and one distortion model.
		for(int i = 0; i < targetPoints.length; i++) {
			pt2 = new double[targetPoints[i].length][3];
			for (int j=0; j < sourcePoints[i].length; j++){
				pt2[j][0] = targetPoints[i][j][0];
				pt2[j][1] = targetPoints[i][j][1];
				pt2[j][2] = 1;
			}
			ptt2[i] = MatrixOperations.transformPoints(Tinv, pt2);
		}
		pt2 = null;

		//Set initial values.
		if(this.distortionParams == null) {
			this.distortionParams = new double[10];
			double [] center2 = DistanceUtils.imageCenter(width, height);
			double halfDiagonal = DistanceUtils.halfDiagonal(width, height);
			distortionParams[0] = center2[0];
			distortionParams[1] = center2[1];
			distortionParams[3] = 0.00001;
			distortionParams[4] = -0.00001;
			distortionParams[5] = 0.00001;
			distortionParams[6] = -0.00001;
			distortionParams[7] = 0.00001;
			distortionParams[8] = -0.00001;
			distortionParams[2] = 1 - distortionParams[3] - distortionParams[4] - distortionParams[5]
					- distortionParams[6] - distortionParams[7] - distortionParams[8];
			distortionParams[9] = halfDiagonal;
		}
		// The center and radius are multiplied by scale to enter the working frame; the
		// coefficients stay as they are because distances are divided by bound before the
		// polynomial is applied.
		X[0][0] = scale * distortionParams[0];
		X[1][0] = scale * distortionParams[1];

		// bound is the working-frame radius that normalizes every distance; a half diagonal of
		// 1000 with scale 0.002 gives bound 2.0.
		double bound = scale*distortionParams[9];

		// The center may move at most half of bound from its seed in each axis; with seed x 1.28
		// and bound 2.0 the allowed x range is 0.28 to 2.28, and leaving it ends the run with the
		// unstable marker.
		double lowerBoundX = X[0][0] - 0.5*bound;
		double upperBoundX = X[0][0] + 0.5*bound;
		double lowerBoundY = X[1][0] - 0.5*bound;
		double upperBoundY = X[1][0] + 0.5*bound;
		boolean unstable;

		X[2][0] = distortionParams[3];
		X[3][0] = distortionParams[4];
		X[4][0] = distortionParams[5];
		X[5][0] = distortionParams[6];
		X[6][0] = distortionParams[7];
		X[7][0] = distortionParams[8];

		// kfact makes the polynomial equal 1 at distance bound: the normalized ratio is 1 there,
		// so f = kfact + sum of coefficients = 1, and points on that circle keep their position.
		double kfact = 1 - X[2][0] - X[3][0] - X[4][0] - X[5][0] - X[6][0] - X[7][0];

		double[] denomTemp = new double[pt.length];

		// Initial transforms: both point sets of a view are distorted with the seed model, then
		// one transform is estimated from distorted sources to distorted targets; its ninth entry
		// goes into denomTemp and is never changed by the loop, since X has no row for it.
		for (int i=0; i < pt.length; i++) {
			// Distort both point sets with the initial model
			double[][] A2 = new double[pt[i].length][2];
			double[][] B2 = new double[ptt2[i].length][2];

			for (int j=0; j < pt[i].length; j++){
				double x = pt[i][j][0] - X[0][0];
				double y = pt[i][j][1] - X[1][0];
				// The distance from the center is divided by bound, and the polynomial below uses
				// powers 1 to 6 of that ratio.
				double r2 = Math.sqrt(x*x+y*y)/bound;
				double f = kfact + X[2][0]*r2 + X[3][0]*r2*r2 + X[4][0]*r2*r2*r2
						+ X[5][0]*r2*r2*r2*r2 + X[6][0]*r2*r2*r2*r2*r2 + X[7][0]*r2*r2*r2*r2*r2*r2;
				// Each point moves along its ray from the center by factor f: x' = f*(x - cx) +
				// cx, so the center itself never moves.
				A2[j][0] = f*x+X[0][0];
				A2[j][1] = f*y+X[1][0];

				double xt = ptt2[i][j][0] - X[0][0];
				double yt = ptt2[i][j][1] - X[1][0];
				double rt2 = Math.sqrt(xt*xt+yt*yt)/bound;
				double ft = kfact + X[2][0]*rt2 + X[3][0]*rt2*rt2 + X[4][0]*rt2*rt2*rt2
						+ X[5][0]*rt2*rt2*rt2*rt2 + X[6][0]*rt2*rt2*rt2*rt2*rt2 + X[7][0]*rt2*rt2*rt2*rt2*rt2*rt2;
				B2[j][0] = ft*xt+X[0][0];
				B2[j][1] = ft*yt+X[1][0];
			}
			//LINEAR ESTIMATES
			double[][] H = HomographyUtil.estimateHomography(A2, B2);
			// A failed estimate for any view aborts the whole computation with null.
			if(H == null) {
				return null;
			}
			A2 = null;
			B2 = null;
			X[8+i*8][0] = H[0][0];
			X[9+i*8][0] = H[0][1];
			X[10+i*8][0] = H[0][2];
			X[11+i*8][0] = H[1][0];
			X[12+i*8][0] = H[1][1];
			X[13+i*8][0] = H[1][2];
			X[14+i*8][0] = H[2][0];
			X[15+i*8][0] = H[2][1];
			denomTemp[i] = H[2][2];
			H = null;
		}

		// rms is in working-frame units; it is divided by scale only when printed.
		double rms = rmsError(pt, ptt2, X, denomTemp, bound);
		// h is the relative finite-difference step, stepcontrol the starting trust-region radius,
		// and maxit and tol cap the iterations and the relative RMS change that counts as
		// converged.
		double h = 0.00001;
		double stepcontrol = 0.001;

		int maxit = 10000;
		double tol = 0.000001;

		double rms_pre = rms;

		if(isCancelled()) {
			return null;
		}

		for(int iter=0; iter<maxit; iter++) {
			if(isCancelled()) {
				return null;
			}
			rms_pre = rms;
			// Residuals are interleaved x, y per point; n is the running point offset over earlier
			// views, so point j of view i lands at rows 2*(n+j) and 2*(n+j)+1.
			double [][] residuals = new double[2*nrPt][1];

			int n=0;
			kfact = 1 - X[2][0] - X[3][0] - X[4][0] - X[5][0] - X[6][0] - X[7][0];
			for (int i=0; i < pt.length; i++) {
				if(isCancelled()) {
					return null;
				}
				for (int j=0; j < pt[i].length; j++){
					if(isCancelled()) {
						return null;
					}
					double x = pt[i][j][0] - X[0][0];
					double y = pt[i][j][1] - X[1][0];
					double r2 = Math.sqrt(x*x+y*y)/bound;
					double f = kfact + X[2][0]*r2 + X[3][0]*r2*r2 + X[4][0]*r2*r2*r2
							+ X[5][0]*r2*r2*r2*r2 + X[6][0]*r2*r2*r2*r2*r2 + X[7][0]*r2*r2*r2*r2*r2*r2;
					double xa = f*x+X[0][0];
					double ya = f*y+X[1][0];

					double xt = ptt2[i][j][0] - X[0][0];
					double yt = ptt2[i][j][1] - X[1][0];
					double rt2 = Math.sqrt(xt*xt+yt*yt)/bound;
					double ft = kfact + X[2][0]*rt2 + X[3][0]*rt2*rt2 + X[4][0]*rt2*rt2*rt2
							+ X[5][0]*rt2*rt2*rt2*rt2 + X[6][0]*rt2*rt2*rt2*rt2*rt2 + X[7][0]*rt2*rt2*rt2*rt2*rt2*rt2;

					// Model per point: distort the source, apply the view's transform with
					// denomTemp[i] as the fixed ninth entry, then divide the offset from the
					// center by ft, the factor computed at the target point; the residual is
					// target minus that result.
					double den = X[14+i*8][0]*xa+X[15+i*8][0]*ya+denomTemp[i];

					double xat2 = ((X[8+i*8][0]*xa+X[9+i*8][0]*ya+X[10+i*8][0])/den - X[0][0])/ft + X[0][0];
					double yat2 = ((X[11+i*8][0]*xa+X[12+i*8][0]*ya+X[13+i*8][0])/den - X[1][0])/ft + X[1][0];

					residuals[0+(n+j)*2][0] = ptt2[i][j][0] - xat2;
					residuals[1+(n+j)*2][0] = ptt2[i][j][1] - yat2;
				}
				n = n+pt[i].length;
			}
			if(isCancelled()) {
				return null;
			}
//			DIFFERENTIATE R
			double [][] R = new double[2*nrPt][nrPar];
			n=0;
			for (int i=0; i < pt.length; i++) {
				if(isCancelled()) {
					return null;
				}
				for (int j=0; j < pt[i].length; j++){
					// X
					double step = h*X[0][0];		//	STEP SIZE
					if(step==0.0){
						step = h/radius;	//	IN CASE X(1) IS ZERO
					}
					// Moving the center leaves the coefficients untouched, so kf here equals
					// kfact; the center shifts both the source and target distortions and the
					// offsets around the transform.
					double kf = 1 - X[2][0] - X[3][0] - X[4][0] - X[5][0] - X[6][0] - X[7][0];
					double x = pt[i][j][0] - (X[0][0] + step);
					double y = pt[i][j][1] - (X[1][0]);
					double r2 = Math.sqrt(x*x+y*y)/bound;
					double f = kf + X[2][0]*r2 + X[3][0]*r2*r2 + X[4][0]*r2*r2*r2
							+ X[5][0]*r2*r2*r2*r2 + X[6][0]*r2*r2*r2*r2*r2 + X[7][0]*r2*r2*r2*r2*r2*r2;
					double xa = f*x+(X[0][0] + step);
					double ya = f*y+X[1][0];

					double xt = ptt2[i][j][0] - (X[0][0] + step);
					double yt = ptt2[i][j][1] - X[1][0];
					double rt2 = Math.sqrt(xt*xt+yt*yt)/bound;
					double ft = kf + X[2][0]*rt2 + X[3][0]*rt2*rt2 + X[4][0]*rt2*rt2*rt2
							+ X[5][0]*rt2*rt2*rt2*rt2 + X[6][0]*rt2*rt2*rt2*rt2*rt2 + X[7][0]*rt2*rt2*rt2*rt2*rt2*rt2;

					double den = X[14+i*8][0]*xa+X[15+i*8][0]*ya+denomTemp[i];

					double  xat2 = ((X[8+i*8][0]*xa+X[9+i*8][0]*ya+X[10+i*8][0])/den - (X[0][0] + step))/ft + (X[0][0] + step);
					double yat2 = ((X[11+i*8][0]*xa+X[12+i*8][0]*ya+X[13+i*8][0])/den - X[1][0])/ft + X[1][0];

					x = pt[i][j][0] - (X[0][0] - step);
					y = pt[i][j][1] - (X[1][0]);
					r2 = Math.sqrt(x*x+y*y)/bound;
					f = kf + X[2][0]*r2 + X[3][0]*r2*r2 + X[4][0]*r2*r2*r2
							+ X[5][0]*r2*r2*r2*r2 + X[6][0]*r2*r2*r2*r2*r2 + X[7][0]*r2*r2*r2*r2*r2*r2;
					double xa2 = f*x+(X[0][0] - step);
					double ya2 = f*y+X[1][0];

					xt = ptt2[i][j][0] - (X[0][0] - step);
					yt = ptt2[i][j][1] - X[1][0];
					rt2 = Math.sqrt(xt*xt+yt*yt)/bound;
					ft = kf + X[2][0]*rt2 + X[3][0]*rt2*rt2 + X[4][0]*rt2*rt2*rt2
							+ X[5][0]*rt2*rt2*rt2*rt2 + X[6][0]*rt2*rt2*rt2*rt2*rt2 + X[7][0]*rt2*rt2*rt2*rt2*rt2*rt2;

					den = X[14+i*8][0]*xa2+X[15+i*8][0]*ya2+denomTemp[i];

					double xat2a = ((X[8+i*8][0]*xa2+X[9+i*8][0]*ya2+X[10+i*8][0])/den - (X[0][0] - step))/ft + (X[0][0] - step);
					double yat2a = ((X[11+i*8][0]*xa2+X[12+i*8][0]*ya2+X[13+i*8][0])/den - X[1][0])/ft + X[1][0];

					R[0+(n+j)*2][0] = (xat2 - xat2a)/(2*step);
					R[1+(n+j)*2][0] = (yat2 - yat2a)/(2*step);

					// Y
					step = h*X[1][0];		// STEP SIZE
					if(step==0.0){
						step = h/radius;	// IN CASE X(2) IS ZERO
					}

					x = pt[i][j][0] - X[0][0];
					y = pt[i][j][1] - (X[1][0] + step);
					r2 = Math.sqrt(x*x+y*y)/bound;
					f = kf + X[2][0]*r2 + X[3][0]*r2*r2 + X[4][0]*r2*r2*r2
							+ X[5][0]*r2*r2*r2*r2 + X[6][0]*r2*r2*r2*r2*r2 + X[7][0]*r2*r2*r2*r2*r2*r2;
					xa = f*x+X[0][0];
					ya = f*y+(X[1][0] + step);

					xt = (ptt2[i][j][0]) - X[0][0];
					yt = (ptt2[i][j][1]) - (X[1][0] + step);
					rt2 = Math.sqrt(xt*xt+yt*yt)/bound;
					ft = kf + X[2][0]*rt2 + X[3][0]*rt2*rt2 + X[4][0]*rt2*rt2*rt2
							+ X[5][0]*rt2*rt2*rt2*rt2 + X[6][0]*rt2*rt2*rt2*rt2*rt2 + X[7][0]*rt2*rt2*rt2*rt2*rt2*rt2;

					den = X[14+i*8][0]*xa+X[15+i*8][0]*ya+denomTemp[i];

					xat2 = ((X[8+i*8][0]*xa+X[9+i*8][0]*ya+X[10+i*8][0])/den - X[0][0])/ft + X[0][0];
					yat2 = ((X[11+i*8][0]*xa+X[12+i*8][0]*ya+X[13+i*8][0])/den - (X[1][0] + step))/ft + (X[1][0] + step);

					y = pt[i][j][1] - (X[1][0] - step);
					r2 = Math.sqrt(x*x+y*y)/bound;
					f = kf + X[2][0]*r2 + X[3][0]*r2*r2 + X[4][0]*r2*r2*r2
							+ X[5][0]*r2*r2*r2*r2 + X[6][0]*r2*r2*r2*r2*r2 + X[7][0]*r2*r2*r2*r2*r2*r2;
					xa2 = f*x+X[0][0];
					ya2 = f*y+(X[1][0] - step);

					yt = (ptt2[i][j][1]) - (X[1][0] - step);
					rt2 = Math.sqrt(xt*xt+yt*yt)/bound;
					ft = kf + X[2][0]*rt2 + X[3][0]*rt2*rt2 + X[4][0]*rt2*rt2*rt2
							+ X[5][0]*rt2*rt2*rt2*rt2 + X[6][0]*rt2*rt2*rt2*rt2*rt2 + X[7][0]*rt2*rt2*rt2*rt2*rt2*rt2;

					den = X[14+i*8][0]*xa2+X[15+i*8][0]*ya2+denomTemp[i];

					xat2a = ((X[8+i*8][0]*xa2+X[9+i*8][0]*ya2+X[10+i*8][0])/den - X[0][0])/ft + X[0][0];
					yat2a = ((X[11+i*8][0]*xa2+X[12+i*8][0]*ya2+X[13+i*8][0])/den - (X[1][0] - step))/ft + (X[1][0] - step);

					R[0+(n+j)*2][1] = (xat2 - xat2a)/(2*step);
					R[1+(n+j)*2][1] = (yat2 - yat2a)/(2*step);

					//K3
					step = h*X[2][0];		// STEP SIZE
					if(step==0.0){
						step = h/radius;	// IN CASE X(3) IS ZERO
					}
					kf = 1 - (X[2][0] + step) - X[3][0] - X[4][0] - X[5][0] - X[6][0] - X[7][0];
					x = pt[i][j][0] - X[0][0];
					y = pt[i][j][1] - X[1][0];
					r2 = Math.sqrt(x*x+y*y)/bound;
					f = kf + (X[2][0] + step)*r2 + X[3][0]*r2*r2 + X[4][0]*r2*r2*r2
							+ X[5][0]*r2*r2*r2*r2 + X[6][0]*r2*r2*r2*r2*r2 + X[7][0]*r2*r2*r2*r2*r2*r2;
					xa = f*x+X[0][0];
					ya = f*y+X[1][0];

					xt = ptt2[i][j][0] - X[0][0];
					yt = ptt2[i][j][1] - X[1][0];
					rt2 = Math.sqrt(xt*xt+yt*yt)/bound;
					ft = kf + (X[2][0] + step)*rt2 + X[3][0]*rt2*rt2 + X[4][0]*rt2*rt2*rt2
							+ X[5][0]*rt2*rt2*rt2*rt2 + X[6][0]*rt2*rt2*rt2*rt2*rt2 + X[7][0]*rt2*rt2*rt2*rt2*rt2*rt2;

					den = X[14+i*8][0]*xa+X[15+i*8][0]*ya+denomTemp[i];

					xat2 = ((X[8+i*8][0]*xa+X[9+i*8][0]*ya+X[10+i*8][0])/den - X[0][0])/ft + X[0][0];
					yat2 = ((X[11+i*8][0]*xa+X[12+i*8][0]*ya+X[13+i*8][0])/den - X[1][0])/ft + X[1][0];

					// The minus side reuses x, y, r2 and rt2 from the plus side because
					// coefficients do not change distances from the center.
					kf = 1 - (X[2][0] - step) - X[3][0] - X[4][0] - X[5][0] - X[6][0] - X[7][0];

					f = kf + (X[2][0] - step)*r2 + X[3][0]*r2*r2 + X[4][0]*r2*r2*r2
							+ X[5][0]*r2*r2*r2*r2 + X[6][0]*r2*r2*r2*r2*r2 + X[7][0]*r2*r2*r2*r2*r2*r2;
					xa2 = f*x+X[0][0];
					ya2 = f*y+X[1][0];

					ft = kf + (X[2][0] - step)*rt2 + X[3][0]*rt2*rt2 + X[4][0]*rt2*rt2*rt2
							+ X[5][0]*rt2*rt2*rt2*rt2 + X[6][0]*rt2*rt2*rt2*rt2*rt2 + X[7][0]*rt2*rt2*rt2*rt2*rt2*rt2;

					den = X[14+i*8][0]*xa2+X[15+i*8][0]*ya2+denomTemp[i];

					xat2a = ((X[8+i*8][0]*xa2+X[9+i*8][0]*ya2+X[10+i*8][0])/den - X[0][0])/ft + X[0][0];
					yat2a = ((X[11+i*8][0]*xa2+X[12+i*8][0]*ya2+X[13+i*8][0])/den - X[1][0])/ft + X[1][0];

					R[0+(n+j)*2][2] = (xat2 - xat2a)/(2*step);
					R[1+(n+j)*2][2] = (yat2 - yat2a)/(2*step);

					// K4
					step = h*X[3][0];		// STEP SIZE
					if(step==0.0){
						step = h/radius;	// IN CASE X(4) IS ZERO
					}
					kf = 1 - X[2][0] - (X[3][0]+step) - X[4][0] - X[5][0] - X[6][0] - X[7][0];
					f = kf + X[2][0]*r2 + (X[3][0]+step)*r2*r2 + X[4][0]*r2*r2*r2
							+ X[5][0]*r2*r2*r2*r2 + X[6][0]*r2*r2*r2*r2*r2 + X[7][0]*r2*r2*r2*r2*r2*r2;
					xa = f*x+X[0][0];
					ya = f*y+X[1][0];

					ft = kf + X[2][0]*rt2 + (X[3][0]+step)*rt2*rt2 + X[4][0]*rt2*rt2*rt2
							+ X[5][0]*rt2*rt2*rt2*rt2 + X[6][0]*rt2*rt2*rt2*rt2*rt2 + X[7][0]*rt2*rt2*rt2*rt2*rt2*rt2;

					den = X[14+i*8][0]*xa+X[15+i*8][0]*ya+denomTemp[i];

					xat2 = ((X[8+i*8][0]*xa+X[9+i*8][0]*ya+X[10+i*8][0])/den - X[0][0])/ft + X[0][0];
					yat2 = ((X[11+i*8][0]*xa+X[12+i*8][0]*ya+X[13+i*8][0])/den - X[1][0])/ft + X[1][0];

					kf = 1 - X[2][0] - (X[3][0]-step) - X[4][0] - X[5][0] - X[6][0] - X[7][0];

					f = kf + X[2][0]*r2 + (X[3][0]-step)*r2*r2 + X[4][0]*r2*r2*r2
							+ X[5][0]*r2*r2*r2*r2 + X[6][0]*r2*r2*r2*r2*r2 + X[7][0]*r2*r2*r2*r2*r2*r2;
					xa2 = f*x+X[0][0];
					ya2 = f*y+X[1][0];

					ft = kf + X[2][0]*rt2 + (X[3][0]-step)*rt2*rt2 + X[4][0]*rt2*rt2*rt2
							+ X[5][0]*rt2*rt2*rt2*rt2 + X[6][0]*rt2*rt2*rt2*rt2*rt2 + X[7][0]*rt2*rt2*rt2*rt2*rt2*rt2;

					den = X[14+i*8][0]*xa2+X[15+i*8][0]*ya2+denomTemp[i];

					xat2a = ((X[8+i*8][0]*xa2+X[9+i*8][0]*ya2+X[10+i*8][0])/den - X[0][0])/ft + X[0][0];
					yat2a = ((X[11+i*8][0]*xa2+X[12+i*8][0]*ya2+X[13+i*8][0])/den - X[1][0])/ft + X[1][0];

					R[0+(n+j)*2][3] = (xat2 - xat2a)/(2*step);
					R[1+(n+j)*2][3] = (yat2 - yat2a)/(2*step);

					// K5
					step = h*X[4][0];		// STEP SIZE
					if(step==0.0){
						step = h/radius;	// IN CASE X(5) IS ZERO
					}
					kf = 1 - X[2][0] - X[3][0] - (X[4][0]+step) - X[5][0] - X[6][0] - X[7][0];
					f = kf + X[2][0]*r2 + X[3][0]*r2*r2 + (X[4][0]+step)*r2*r2*r2
							+ X[5][0]*r2*r2*r2*r2 + X[6][0]*r2*r2*r2*r2*r2 + X[7][0]*r2*r2*r2*r2*r2*r2;
					xa = f*x+X[0][0];
					ya = f*y+X[1][0];

					ft = kf + X[2][0]*rt2 + X[3][0]*rt2*rt2 + (X[4][0]+step)*rt2*rt2*rt2
							+ X[5][0]*rt2*rt2*rt2*rt2 + X[6][0]*rt2*rt2*rt2*rt2*rt2 + X[7][0]*rt2*rt2*rt2*rt2*rt2*rt2;

					den = X[14+i*8][0]*xa+X[15+i*8][0]*ya+denomTemp[i];

					xat2 = ((X[8+i*8][0]*xa+X[9+i*8][0]*ya+X[10+i*8][0])/den - X[0][0])/ft + X[0][0];
					yat2 = ((X[11+i*8][0]*xa+X[12+i*8][0]*ya+X[13+i*8][0])/den - X[1][0])/ft + X[1][0];

					kf = 1 - X[2][0] - X[3][0] - (X[4][0]-step) - X[5][0] - X[6][0] - X[7][0];

					f = kf + X[2][0]*r2 + X[3][0]*r2*r2 + (X[4][0]-step)*r2*r2*r2
							+ X[5][0]*r2*r2*r2*r2 + X[6][0]*r2*r2*r2*r2*r2 + X[7][0]*r2*r2*r2*r2*r2*r2;
					xa2 = f*x+X[0][0];
					ya2 = f*y+X[1][0];

					ft = kf + X[2][0]*rt2 + X[3][0]*rt2*rt2 + (X[4][0]-step)*rt2*rt2*rt2
							+ X[5][0]*rt2*rt2*rt2*rt2 + X[6][0]*rt2*rt2*rt2*rt2*rt2 + X[7][0]*rt2*rt2*rt2*rt2*rt2*rt2;

					den = X[14+i*8][0]*xa2+X[15+i*8][0]*ya2+denomTemp[i];

					xat2a = ((X[8+i*8][0]*xa2+X[9+i*8][0]*ya2+X[10+i*8][0])/den - X[0][0])/ft + X[0][0];
					yat2a = ((X[11+i*8][0]*xa2+X[12+i*8][0]*ya2+X[13+i*8][0])/den - X[1][0])/ft + X[1][0];

					R[0+(n+j)*2][4] = (xat2 - xat2a)/(2*step);
					R[1+(n+j)*2][4] = (yat2 - yat2a)/(2*step);

					// K6
					step = h*X[5][0];		// STEP SIZE
					if(step==0.0){
						step = h/radius;	// IN CASE X(6) IS ZERO
					}
					kf = 1 - X[2][0] - X[3][0] - X[4][0] - (X[5][0]+step) - X[6][0] - X[7][0];
					f = kf + X[2][0]*r2 + X[3][0]*r2*r2 + X[4][0]*r2*r2*r2
							+ (X[5][0]+step)*r2*r2*r2*r2 + X[6][0]*r2*r2*r2*r2*r2 + X[7][0]*r2*r2*r2*r2*r2*r2;
					xa = f*x+X[0][0];
					ya = f*y+X[1][0];

					ft = kf + X[2][0]*rt2 + X[3][0]*rt2*rt2 + X[4][0]*rt2*rt2*rt2
							+ (X[5][0]+step)*rt2*rt2*rt2*rt2 + X[6][0]*rt2*rt2*rt2*rt2*rt2 + X[7][0]*rt2*rt2*rt2*rt2*rt2*rt2;

					den = X[14+i*8][0]*xa+X[15+i*8][0]*ya+denomTemp[i];

					xat2 = ((X[8+i*8][0]*xa+X[9+i*8][0]*ya+X[10+i*8][0])/den - X[0][0])/ft + X[0][0];
					yat2 = ((X[11+i*8][0]*xa+X[12+i*8][0]*ya+X[13+i*8][0])/den - X[1][0])/ft + X[1][0];

					kf = 1 - X[2][0] - X[3][0] - X[4][0] - (X[5][0]-step) - X[6][0] - X[7][0];

					f = kf + X[2][0]*r2 + X[3][0]*r2*r2 + X[4][0]*r2*r2*r2
							+ (X[5][0]-step)*r2*r2*r2*r2 + X[6][0]*r2*r2*r2*r2*r2 + X[7][0]*r2*r2*r2*r2*r2*r2;
					xa2 = f*x+X[0][0];
					ya2 = f*y+X[1][0];

					ft = kf + X[2][0]*rt2 + X[3][0]*rt2*rt2 + X[4][0]*rt2*rt2*rt2
							+ (X[5][0]-step)*rt2*rt2*rt2*rt2 + X[6][0]*rt2*rt2*rt2*rt2*rt2 + X[7][0]*rt2*rt2*rt2*rt2*rt2*rt2;

					den = X[14+i*8][0]*xa2+X[15+i*8][0]*ya2+denomTemp[i];

					xat2a = ((X[8+i*8][0]*xa2+X[9+i*8][0]*ya2+X[10+i*8][0])/den - X[0][0])/ft + X[0][0];
					yat2a = ((X[11+i*8][0]*xa2+X[12+i*8][0]*ya2+X[13+i*8][0])/den - X[1][0])/ft + X[1][0];

					R[0+(n+j)*2][5] = (xat2 - xat2a)/(2*step);
					R[1+(n+j)*2][5] = (yat2 - yat2a)/(2*step);

					// K7
					step = h*X[6][0];		// STEP SIZE
					if(step==0.0){
						step = h/radius;	// IN CASE X(7) IS ZERO
					}
					kf = 1 - X[2][0] - X[3][0] - X[4][0] - X[5][0] - (X[6][0]+step) - X[7][0];
					f = kf + X[2][0]*r2 + X[3][0]*r2*r2 + X[4][0]*r2*r2*r2
							+ X[5][0]*r2*r2*r2*r2 + (X[6][0]+step)*r2*r2*r2*r2*r2 + X[7][0]*r2*r2*r2*r2*r2*r2;
					xa = f*x+X[0][0];
					ya = f*y+X[1][0];

					ft = kf + X[2][0]*rt2 + X[3][0]*rt2*rt2 + X[4][0]*rt2*rt2*rt2
							+ X[5][0]*rt2*rt2*rt2*rt2 + (X[6][0]+step)*rt2*rt2*rt2*rt2*rt2 + X[7][0]*rt2*rt2*rt2*rt2*rt2*rt2;

					den = X[14+i*8][0]*xa+X[15+i*8][0]*ya+denomTemp[i];

					xat2 = ((X[8+i*8][0]*xa+X[9+i*8][0]*ya+X[10+i*8][0])/den - X[0][0])/ft + X[0][0];
					yat2 = ((X[11+i*8][0]*xa+X[12+i*8][0]*ya+X[13+i*8][0])/den - X[1][0])/ft + X[1][0];

					kf = 1 - X[2][0] - X[3][0] - X[4][0] - X[5][0] - (X[6][0]-step) - X[7][0];

					f = kf + X[2][0]*r2 + X[3][0]*r2*r2 + X[4][0]*r2*r2*r2
							+ X[5][0]*r2*r2*r2*r2 + (X[6][0]-step)*r2*r2*r2*r2*r2 + X[7][0]*r2*r2*r2*r2*r2*r2;
					xa2 = f*x+X[0][0];
					ya2 = f*y+X[1][0];

					ft = kf + X[2][0]*rt2 + X[3][0]*rt2*rt2 + X[4][0]*rt2*rt2*rt2
							+ X[5][0]*rt2*rt2*rt2*rt2 + (X[6][0]-step)*rt2*rt2*rt2*rt2*rt2 + X[7][0]*rt2*rt2*rt2*rt2*rt2*rt2;

					den = X[14+i*8][0]*xa2+X[15+i*8][0]*ya2+denomTemp[i];

					xat2a = ((X[8+i*8][0]*xa2+X[9+i*8][0]*ya2+X[10+i*8][0])/den - X[0][0])/ft + X[0][0];
					yat2a = ((X[11+i*8][0]*xa2+X[12+i*8][0]*ya2+X[13+i*8][0])/den - X[1][0])/ft + X[1][0];

					R[0+(n+j)*2][6] = (xat2 - xat2a)/(2*step);
					R[1+(n+j)*2][6] = (yat2 - yat2a)/(2*step);

					// K8
					step = h*X[7][0];		// STEP SIZE
					if(step==0.0){
						step = h/radius;	// IN CASE X(8) IS ZERO
					}
					kf = 1 - X[2][0] - X[3][0] - X[4][0] - X[5][0] - X[6][0] - (X[7][0]+step);
					f = kf + X[2][0]*r2 + X[3][0]*r2*r2 + X[4][0]*r2*r2*r2
							+ X[5][0]*r2*r2*r2*r2 + X[6][0]*r2*r2*r2*r2*r2 + (X[7][0]+step)*r2*r2*r2*r2*r2*r2;
					xa = f*x+X[0][0];
					ya = f*y+X[1][0];

					ft = kf + X[2][0]*rt2 + X[3][0]*rt2*rt2 + X[4][0]*rt2*rt2*rt2
							+ X[5][0]*rt2*rt2*rt2*rt2 + X[6][0]*rt2*rt2*rt2*rt2*rt2 + (X[7][0]+step)*rt2*rt2*rt2*rt2*rt2*rt2;

					den = X[14+i*8][0]*xa+X[15+i*8][0]*ya+denomTemp[i];

					xat2 = ((X[8+i*8][0]*xa+X[9+i*8][0]*ya+X[10+i*8][0])/den - X[0][0])/ft + X[0][0];
					yat2 = ((X[11+i*8][0]*xa+X[12+i*8][0]*ya+X[13+i*8][0])/den - X[1][0])/ft + X[1][0];

					kf = 1 - X[2][0] - X[3][0] - X[4][0] - X[5][0] - X[6][0] - (X[7][0]-step);

					f = kf + X[2][0]*r2 + X[3][0]*r2*r2 + X[4][0]*r2*r2*r2
							+ X[5][0]*r2*r2*r2*r2 + X[6][0]*r2*r2*r2*r2*r2 + (X[7][0]-step)*r2*r2*r2*r2*r2*r2;
					xa2 = f*x+X[0][0];
					ya2 = f*y+X[1][0];

					ft = kf + X[2][0]*rt2 + X[3][0]*rt2*rt2 + X[4][0]*rt2*rt2*rt2
							+ X[5][0]*rt2*rt2*rt2*rt2 + X[6][0]*rt2*rt2*rt2*rt2*rt2 + (X[7][0]-step)*rt2*rt2*rt2*rt2*rt2*rt2;

					den = X[14+i*8][0]*xa2+X[15+i*8][0]*ya2+denomTemp[i];

					xat2a = ((X[8+i*8][0]*xa2+X[9+i*8][0]*ya2+X[10+i*8][0])/den - X[0][0])/ft + X[0][0];
					yat2a = ((X[11+i*8][0]*xa2+X[12+i*8][0]*ya2+X[13+i*8][0])/den - X[1][0])/ft + X[1][0];

					R[0+(n+j)*2][7] = (xat2 - xat2a)/(2*step);
					R[1+(n+j)*2][7] = (yat2 - yat2a)/(2*step);

					// HOMOGRAPHY OF THIS VIEW, evaluated with the unperturbed distortion model
					// H11
					step = h*X[8+i*8][0];		// STEP SIZE
					if(step==0.0){
						step = h/radius;
					}
					// Unperturbed distortion factors for this point, shared by all eight transform
					// columns of its view.
					kf = 1 - X[2][0] - X[3][0] - X[4][0] - X[5][0] - X[6][0] - X[7][0];
					f = kf + X[2][0]*r2 + X[3][0]*r2*r2 + X[4][0]*r2*r2*r2
							+ X[5][0]*r2*r2*r2*r2 + X[6][0]*r2*r2*r2*r2*r2 + X[7][0]*r2*r2*r2*r2*r2*r2;
					xa = f*x+X[0][0];
					ya = f*y+X[1][0];

					ft = kf + X[2][0]*rt2 + X[3][0]*rt2*rt2 + X[4][0]*rt2*rt2*rt2
							+ X[5][0]*rt2*rt2*rt2*rt2 + X[6][0]*rt2*rt2*rt2*rt2*rt2 + X[7][0]*rt2*rt2*rt2*rt2*rt2*rt2;

					den = X[14+i*8][0]*xa+X[15+i*8][0]*ya+denomTemp[i];

					xat2 = (((X[8+i*8][0]+step)*xa+X[9+i*8][0]*ya+X[10+i*8][0])/den - X[0][0])/ft + X[0][0];
					xat2a = (((X[8+i*8][0]-step)*xa+X[9+i*8][0]*ya+X[10+i*8][0])/den - X[0][0])/ft + X[0][0];

					R[0+(n+j)*2][8+i*8] = (xat2 - xat2a)/(2*step);

					// H12
					step = h*X[9+i*8][0];		// STEP SIZE
					if(step==0.0){
						step = h/radius;
					}
					xat2 = ((X[8+i*8][0]*xa+(X[9+i*8][0]+step)*ya+X[10+i*8][0])/den - X[0][0])/ft + X[0][0];
					xat2a = ((X[8+i*8][0]*xa+(X[9+i*8][0]-step)*ya+X[10+i*8][0])/den - X[0][0])/ft + X[0][0];

					R[0+(n+j)*2][9+i*8] = (xat2 - xat2a)/(2*step);

					// H13
					step = h*X[10+i*8][0];		// STEP SIZE
					if(step==0.0){
						step = h/radius;
					}
					xat2 = ((X[8+i*8][0]*xa+X[9+i*8][0]*ya+(X[10+i*8][0]+step))/den - X[0][0])/ft + X[0][0];
					xat2a = ((X[8+i*8][0]*xa+X[9+i*8][0]*ya+(X[10+i*8][0]-step))/den - X[0][0])/ft + X[0][0];

					R[0+(n+j)*2][10+i*8] = (xat2 - xat2a)/(2*step);

					// H21
					step = h*X[11+i*8][0];		// STEP SIZE
					if(step==0.0){
						step = h/radius;
					}
					yat2 = (((X[11+i*8][0]+step)*xa+X[12+i*8][0]*ya+X[13+i*8][0])/den - X[1][0])/ft + X[1][0];
					yat2a = (((X[11+i*8][0]-step)*xa+X[12+i*8][0]*ya+X[13+i*8][0])/den - X[1][0])/ft + X[1][0];

					R[1+(n+j)*2][11+i*8] = (yat2 - yat2a)/(2*step);

					// H22
					step = h*X[12+i*8][0];		// STEP SIZE
					if(step==0.0){
						step = h/radius;
					}
					yat2 = ((X[11+i*8][0]*xa+(X[12+i*8][0]+step)*ya+X[13+i*8][0])/den - X[1][0])/ft + X[1][0];
					yat2a = ((X[11+i*8][0]*xa+(X[12+i*8][0]-step)*ya+X[13+i*8][0])/den - X[1][0])/ft + X[1][0];

					R[1+(n+j)*2][12+i*8] = (yat2 - yat2a)/(2*step);

					// H23
					step = h*X[13+i*8][0];		// STEP SIZE
					if(step==0.0){
						step = h/radius;
					}
					yat2 = ((X[11+i*8][0]*xa+X[12+i*8][0]*ya+(X[13+i*8][0]+step))/den - X[1][0])/ft + X[1][0];
					yat2a = ((X[11+i*8][0]*xa+X[12+i*8][0]*ya+(X[13+i*8][0]-step))/den - X[1][0])/ft + X[1][0];

					R[1+(n+j)*2][13+i*8] = (yat2 - yat2a)/(2*step);

					// H31
					step = h*X[14+i*8][0];		// STEP SIZE
					if(step==0.0){
						step = h/radius;
					}
					// Perturbing a bottom-row entry changes only the shared denominator, so both
					// coordinates are recomputed from it.
					den = (X[14+i*8][0]+step)*xa+X[15+i*8][0]*ya+denomTemp[i];
					xat2 = ((X[8+i*8][0]*xa+X[9+i*8][0]*ya+X[10+i*8][0])/den - X[0][0])/ft + X[0][0];
					yat2 = ((X[11+i*8][0]*xa+X[12+i*8][0]*ya+X[13+i*8][0])/den - X[1][0])/ft + X[1][0];

					den = (X[14+i*8][0]-step)*xa+X[15+i*8][0]*ya+denomTemp[i];
					xat2a = ((X[8+i*8][0]*xa+X[9+i*8][0]*ya+X[10+i*8][0])/den - X[0][0])/ft + X[0][0];
					yat2a = ((X[11+i*8][0]*xa+X[12+i*8][0]*ya+X[13+i*8][0])/den - X[1][0])/ft + X[1][0];

					R[0+(n+j)*2][14+i*8] = (xat2 - xat2a)/(2*step);
					R[1+(n+j)*2][14+i*8] = (yat2 - yat2a)/(2*step);

					// H32
					step = h*X[15+i*8][0];		// STEP SIZE
					if(step==0.0){
						step = h/radius;
					}
					den = X[14+i*8][0]*xa+(X[15+i*8][0]+step)*ya+denomTemp[i];
					xat2 = ((X[8+i*8][0]*xa+X[9+i*8][0]*ya+X[10+i*8][0])/den - X[0][0])/ft + X[0][0];
					yat2 = ((X[11+i*8][0]*xa+X[12+i*8][0]*ya+X[13+i*8][0])/den - X[1][0])/ft + X[1][0];

					den = X[14+i*8][0]*xa+(X[15+i*8][0]-step)*ya+denomTemp[i];
					xat2a = ((X[8+i*8][0]*xa+X[9+i*8][0]*ya+X[10+i*8][0])/den - X[0][0])/ft + X[0][0];
					yat2a = ((X[11+i*8][0]*xa+X[12+i*8][0]*ya+X[13+i*8][0])/den - X[1][0])/ft + X[1][0];

					R[0+(n+j)*2][15+i*8] = (xat2 - xat2a)/(2*step);
					R[1+(n+j)*2][15+i*8] = (yat2 - yat2a)/(2*step);
				}
				n = n+pt[i].length;
			}
			if(isCancelled()) {
				return null;
			}
			// Gradient and approximated Hessian
			double [][] RR = MatrixOperations.multiplyMatrices(MatrixOperations.transpose(R), residuals, false, false);
			residuals = null;
			double [][] RRT = MatrixOperations.transpose(RR);
			// Derr is the squared length of RR and D its curvature under JTJ; JTJ, returned by
			// multiplyMatrices(R, null, true, false), serves as the curvature matrix of the
			// quadratic model everywhere below.
			double [][] Derr = MatrixOperations.multiplyMatrices(RRT, RR, false, false);
			double [][] JTJ = MatrixOperations.multiplyMatrices(R, null, true, false);
			R = null;
			double [][] D = MatrixOperations.multiplyMatrices(RRT, MatrixOperations.multiplyMatrices(JTJ, RR, false, false), false, false);

			// Steepest descent step
			double [][] H = new double[X.length][1];
			for (int i=0; i < H.length; i++) {
				H[i][0] = -(Derr[0][0]/D[0][0])*RR[i][0];
			}
			Derr = null;
			D = null;

			double normH = DistanceUtils.normOfFirstColumn(H);

			boolean regularsolution = true;
			// invertMatrix returning null marks the curvature matrix as singular, and then only
			// the steepest-descent step is available.
			double [][] Rinv = MatrixOperations.invertMatrix(JTJ);
			if(Rinv != null) {
				regularsolution = true;
			} else {
				regularsolution = false;
			}

			double [][] dX = new double[X.length][1];
			if(regularsolution) {
				// Gauss-Newton step
				double [][] hGN = MatrixOperations.multiplyMatrices(Rinv, RR, false, false);
				for (int i=0; i < X.length; i++) {
					hGN[i][0] = -hGN[i][0];
				}
				if(isCancelled()) {
					return null;
				}
				// When the descent step already reaches the trust radius it is shortened to
				// exactly stepcontrol; otherwise the step moves from H toward the Gauss-Newton
				// step.
				if (normH >= stepcontrol) {
					double factor = stepcontrol /normH;
					for(int l=0; l < X.length; l++) {
						dX[l][0] = factor*H[l][0];
					}
				} else {
					double [][] del = new double[X.length][1];
					for (int l = 0; l < X.length; l++) {
						del[l][0] = hGN[l][0]-H[l][0];
					}
					double ndel = DistanceUtils.normOfFirstColumn(del);
					// Example: normH 0.0004, stepcontrol 0.001 and ndel 0.003 give theta =
					// 0.0006/0.003 + 1 = 1.2, so dX = H + 0.2*del; the cap at 2 makes dX equal the
					// full Gauss-Newton step.
					double theta = ((stepcontrol-normH)/ndel)+1;
					if(theta > 2) {
						theta = 2;
					}
					for (int i=0; i < X.length; i++) {
						dX[i][0] = H[i][0]+(theta-1)*del[i][0];
					}
				}
			} else {
				if(isCancelled()) {
					return null;
				}
				if (normH >= stepcontrol) {
					double factor = stepcontrol /normH;
					for(int l=0; l < X.length; l++) {
						dX[l][0] = factor*H[l][0];
					}
				} else {
					// Without an inverse, a descent step shorter than the radius is taken at full
					// length.
					double factor = 1;
					for(int l=0; l < X.length; l++) {
						dX[l][0] = factor*H[l][0];
					}
				}
			}

			Rinv = null;
			// L is the reduction predicted by the quadratic model, -dX'RR - 0.5*dX'(JTJ)dX, and is
			// the denominator of the ratio ro.
			double [][] HT = MatrixOperations.transpose(dX);
			double [][] Down = MatrixOperations.multiplyMatrices(HT, RR, false, false);
			double [][] Down2 = MatrixOperations.multiplyMatrices(HT, MatrixOperations.multiplyMatrices(JTJ, dX, false, false), false, false);
			double L = -Down[0][0] - 0.5*Down2[0][0];
			Down = null;
			Down2 = null;

			double[][] Xn = new double[X.length][X[0].length];
			for(int j=0; j < dX.length; j++) {
				Xn[j][0] = X[j][0]-dX[j][0];
			}

			if(isCancelled()) {
				return null;
			}

			// Both costs are half sums of squares; ro compares the actual drop from X to Xn with
			// the predicted drop L.
			double rms_new = costFunction(pt, ptt2, X, denomTemp, bound);
			double rms_Xn = costFunction(pt, ptt2, Xn, denomTemp, bound);
			double ro = (rms_new-rms_Xn)/L;

			// ro above 0.25 accepts Xn, and above 0.75 the radius doubles; otherwise X stays and
			// the radius halves, so from 0.001 ten rejections in a row reach 0.001/1024, about
			// 9.8e-7, below the 1e-6 stop.
			if(ro > 0.25) {
				rms = rmsError(pt, ptt2, Xn, denomTemp, bound);
				if(ro > 0.75) {
					stepcontrol = 2*stepcontrol;
				}
				X = Xn;
				Xn = null;

				// Only the center is checked against its box; a violation returns a 17-element
				// array that is zero except 99999 at index 10.
				unstable = false || X[0][0] < lowerBoundX;
				unstable = unstable || X[0][0] > upperBoundX;
				unstable = unstable || X[1][0] < lowerBoundY;
				unstable = unstable || X[1][0] > upperBoundY;
				if(unstable) {
					ConsolePanel.writeLine("Multiple View Uncalibrated Complex DDC: iteration " + iter
							+ " solution became unstable ");
					//Set the RMS deliberately on a high value
					double[] sol = new double[17];
					sol[10] = 99999;
					return sol;
				}

				// Dividing by scale prints the RMS in pixel units.
				ConsolePanel.writeLine("Multiple View Uncalibrated Complex DDC: iteration " + iter + " RMS " +
						TalbeVik.decimalFormat.format(rms/scale));
				// Stops when the accepted step changes the RMS by less than one part in a million
				// of its new value.
				if(Math.abs((rms-rms_pre)/rms) < tol) {
					ConsolePanel.writeLine("Multiple View Uncalibrated Complex DDC: iteration " + iter
							+ " convergence criterium reached");
					break;
				}
			} else {
				Xn = null;
				ConsolePanel.writeLine("Multiple View Uncalibrated Complex DDC: iteration " + iter
						+ " decreasing trust region size");
				stepcontrol = 0.5*stepcontrol;
				if(stepcontrol < 0.000001) {
					ConsolePanel.writeLine("Multiple View Uncalibrated Complex DDC: iteration " + iter
							+ " convergence criterium reached");
					break;
				}
			}
		}

		// Leaving the working frame: center and bound are divided by scale, and the coefficients
		// carry over unchanged because they act on normalized distances.
		double [][] Xout = new double[X.length][1];
		Xout[0][0] = X[0][0]/scale;
		Xout[1][0] = X[1][0]/scale;
		bound = bound/scale;
		Xout[2][0] = X[2][0];
		Xout[3][0] = X[3][0];
		Xout[4][0] = X[4][0];
		Xout[5][0] = X[5][0];
		Xout[6][0] = X[6][0];
		Xout[7][0] = X[7][0];

		// Each view's transform, ninth entry included, is mapped back as Tinvsimple * H *
		// T1simple, and its pixel-frame ninth entry overwrites denomTemp[i] so the final rmsError
		// sees a consistent transform.
		for(int i=0; i<pt.length; i++) {
			double [][] Ht = new double[3][3];
			Ht[0][0] = X[8+i*8][0];
			Ht[0][1] = X[9+i*8][0];
			Ht[0][2] = X[10+i*8][0];
			Ht[1][0] = X[11+i*8][0];
			Ht[1][1] = X[12+i*8][0];
			Ht[1][2] = X[13+i*8][0];
			Ht[2][0] = X[14+i*8][0];
			Ht[2][1] = X[15+i*8][0];
			Ht[2][2] = denomTemp[i];
			SimpleMatrix Htsimple = new SimpleMatrix(Ht);
			Ht = null;
			Htsimple = Tinvsimple.mult(Htsimple);
			Htsimple = Htsimple.mult(T1simple);
			Ht = MatrixOperations.simpleMatrixToArray(Htsimple);
			Xout[8+i*8][0] = Ht[0][0];
			Xout[9+i*8][0] = Ht[0][1];
			Xout[10+i*8][0] = Ht[0][2];
			Xout[11+i*8][0] = Ht[1][0];
			Xout[12+i*8][0] = Ht[1][1];
			Xout[13+i*8][0] = Ht[1][2];
			Xout[14+i*8][0] = Ht[2][0];
			Xout[15+i*8][0] = Ht[2][1];
			denomTemp[i] = Ht[2][2];
			Ht = null;
		}
		Tinvsimple = null;
		T1simple = null;
		X = null;
		
		// The final RMS is measured on the raw pixel points with the mapped-back parameters, so
		// sol[10] is in pixels; the transform rows of Xout feed this call but are not copied into
		// sol.
		double rRMS = rmsError(sourcePoints, targetPoints, Xout, denomTemp, bound);
		
		double[] sol = new double[11];
		sol[0] = Xout[0][0];
		sol[1] = Xout[1][0];
		// Index 2 is recomputed from the fitted coefficients exactly as kfact is.
		sol[2] = 1 - Xout[2][0] - Xout[3][0] - Xout[4][0] - Xout[5][0] - Xout[6][0] - Xout[7][0];
		sol[3] = Xout[2][0];
		sol[4] = Xout[3][0];
		sol[5] = Xout[4][0];
		sol[6] = Xout[5][0];
		sol[7] = Xout[6][0];
		sol[8] = Xout[7][0];
		sol[9] = bound;
		sol[10] = rRMS;
		ptt2 = null;
		Xout = null;
		center = null;
		return sol;
	}
	
	/**
	 * Root mean square of the point residuals under the same model as the loop: sqrt(sum of
	 * squared x and y errors / point count); two points with squared errors 3 and 5 give sqrt(8/2)
	 * = 2. A and B must share the view and point layout of X's transform blocks, and empty input
	 * makes 0/0, which is NaN.
	 */
	private static double rmsError(double[][][] A, double[][][] B, double[][]X, double[] denomTemp, double bound) {
		double sum = 0.0;
		double kfact = 1 - X[2][0] - X[3][0] - X[4][0] - X[5][0] - X[6][0] - X[7][0];
		int nrPt = 0;
		for (int i=0; i < A.length; i++) {
			for (int j=0; j < A[i].length; j++){
				nrPt++;
				double x = A[i][j][0] - X[0][0];
				double y = A[i][j][1] - X[1][0];
				double r2 = Math.sqrt(x*x+y*y)/bound;
				double f = kfact + X[2][0]*r2 + X[3][0]*r2*r2 + X[4][0]*r2*r2*r2
						+ X[5][0]*r2*r2*r2*r2 + X[6][0]*r2*r2*r2*r2*r2 + X[7][0]*r2*r2*r2*r2*r2*r2;
				double xa = f*x+X[0][0];
				double ya = f*y+X[1][0];

				double xt = B[i][j][0] - X[0][0];
				double yt = B[i][j][1] - X[1][0];
				double r2t = Math.sqrt(xt*xt+yt*yt)/bound;
				double ft = kfact + X[2][0]*r2t + X[3][0]*r2t*r2t + X[4][0]*r2t*r2t*r2t
						+ X[5][0]*r2t*r2t*r2t*r2t + X[6][0]*r2t*r2t*r2t*r2t*r2t + X[7][0]*r2t*r2t*r2t*r2t*r2t*r2t;
				double den = X[14+i*8][0]*xa+X[15+i*8][0]*ya+denomTemp[i];
				double xat = ((X[8+i*8][0]*xa+X[9+i*8][0]*ya+X[10+i*8][0])/den - X[0][0])/ft + X[0][0];
				double yat = ((X[11+i*8][0]*xa+X[12+i*8][0]*ya+X[13+i*8][0])/den - X[1][0])/ft + X[1][0];
				sum += (B[i][j][0] - xat)*(B[i][j][0] - xat) + (B[i][j][1] - yat)*(B[i][j][1] - yat);
			}
		}
		return Math.sqrt(sum/nrPt);
	}
	
	/**
	 * Objective for the trust-region ratio: half the summed squared residuals with no division by
	 * the count, so 100 points at RMS 0.01 give 0.5*100*0.0001 = 0.005.
	 */
	private static double costFunction(double[][][] A, double[][][] B, double[][]X, double[] denomTemp, double bound) {
		double kfact = 1 - X[2][0] - X[3][0] - X[4][0] - X[5][0] - X[6][0] - X[7][0];
		double sum = 0.0;
		for (int i=0; i < A.length; i++) {
			for (int j=0; j < A[i].length; j++){
				double x = A[i][j][0] - X[0][0];
				double y = A[i][j][1] - X[1][0];
				double r2 = Math.sqrt(x*x+y*y)/bound;
				double f = kfact + X[2][0]*r2 + X[3][0]*r2*r2 + X[4][0]*r2*r2*r2
						+ X[5][0]*r2*r2*r2*r2 + X[6][0]*r2*r2*r2*r2*r2 + X[7][0]*r2*r2*r2*r2*r2*r2;
				double xa = f*x+X[0][0];
				double ya = f*y+X[1][0];

				double xt = B[i][j][0] - X[0][0];
				double yt = B[i][j][1] - X[1][0];
				double r2t = Math.sqrt(xt*xt+yt*yt)/bound;
				double ft = kfact + X[2][0]*r2t + X[3][0]*r2t*r2t + X[4][0]*r2t*r2t*r2t
						+ X[5][0]*r2t*r2t*r2t*r2t + X[6][0]*r2t*r2t*r2t*r2t*r2t + X[7][0]*r2t*r2t*r2t*r2t*r2t*r2t;

				double den = X[14+i*8][0]*xa+X[15+i*8][0]*ya+denomTemp[i];

				double xat = ((X[8+i*8][0]*xa+X[9+i*8][0]*ya+X[10+i*8][0])/den - X[0][0])/ft + X[0][0];
				double yat = ((X[11+i*8][0]*xa+X[12+i*8][0]*ya+X[13+i*8][0])/den - X[1][0])/ft + X[1][0];

				sum = sum + (B[i][j][0] - xat)*(B[i][j][0] - xat) + (B[i][j][1] - yat)*(B[i][j][1] - yat);
			}
		}
		return 0.5*sum;
	}

	// called when we're done (to clear memory)
	@Override
	public void done() {
		sourcePoints = null;
		targetPoints = null;
		distortionParams = null;
	}

	/**
	 * The raw SwingWorker returns the double[] from computeSolution, or null, as an Object that
	 * callers of get() must cast.
	 */
	@Override
	protected Object doInBackground() {
		return computeSolution();
	}

}
