/*
 * Fits a radial lens-distortion model, together with one projective mapping per image, to matched
 * point pairs on a background SwingWorker thread. doInBackground calls computeDistortion, which
 * scales every point by one common factor and seeds each image's mapping from HomographyUtil on
 * radially corrected points. It then refines all parameters with a trust-region loop that blends
 * steepest-descent and Gauss-Newton steps, scoring candidates with rmsError and halfSquaredError.
 * The result is converted back to the input's pixel units and returned as an 11-entry array, after
 * which done drops the point arrays. Cancellation is polled throughout and yields null.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * Holds the inputs in fields for the single background run; computeDistortion may replace
 * distortionParams with a default guess, so the fields are not stable while it runs.
 */
public class DistortionWorker extends SwingWorker<Object, Object>{

	/**
	 * Indexed [image][point][coordinate], with x at 0 and y at 1; point k of sourcePoints[j] is
	 * paired with point k of targetPoints[j], so both arrays need the same number of points per
	 * image.
	 */
	private double[][][] sourcePoints;
	private double[][][] targetPoints;
	/**
	 * Passed to DistanceUtils.imageCenter and DistanceUtils.halfDiagonal to derive the distortion
	 * center and the default normalising radius; they are never used as point coordinates
	 * themselves.
	 */
	private int centerX;
	private int centerY;
	/**
	 * Optional start guess in the output layout: [0] and [1] center, [2] constant term, [3..8] six
	 * radial coefficients, [9] normalising radius. When non-null only [3..8] and [9] are read, so
	 * the center always comes from centerX and centerY.
	 */
	private double[] distortionParams;
	
	/**
	 * Keeps the given array references as they are, so the caller must not modify them while the
	 * worker runs.
	 */
	public DistortionWorker(double[][][] sourcePoints, double[][][] targetPoints, int centerX,
			int centerY, double[] distortionParams) {
		this.sourcePoints = sourcePoints; 
		this.targetPoints = targetPoints;
		this.centerX = centerX;
		this.centerY = centerY;
		this.distortionParams = distortionParams;
	}
	
	/**
	 * Returns the 11-entry parameter array on success, LensDistortion.IDENTITY_PARAMS when there
	 * are too few points, and null when cancelled, when Kinv can't be formed, or when any initial
	 * homography can't be estimated. When distortionParams is null it is replaced in the field by
	 * a default guess.
	 */
	protected double[] computeDistortion() {
		// Parameter vector layout:
		// 0..5             radial distortion coefficients
		// 6+8*j .. 13+8*j  first eight entries of the homography of image j
		//                  (the ninth entry of each homography is kept in b3[j])
		ConsolePanel.writeLine("Multiple View Uncalibrated Simple DDC: starting");
		int nImages;
		int nPoints = 0;
		int nParameters;

		nImages = sourcePoints.length;
		for (int i = 0; i < sourcePoints.length; i++) {
			nPoints += sourcePoints[i].length;
		}
		// Each image adds the eight free entries of its homography on top of the six shared radial
		// coefficients; for example 3 images give 3*8+6 = 30 unknowns.
		nParameters = (nImages * 8) + 6;
		// The fit only runs with more points than unknowns, e.g. at least 31 points in total for 3
		// images; this also guarantees that rmsError never divides by zero.
		if (nPoints <= nParameters) {
			return LensDistortion.IDENTITY_PARAMS;
		}
		
		double[][] params = new double[nParameters][1];
		
		double fReal = 1.0;
		double[] center1 = DistanceUtils.imageCenter(centerX, centerY);
		double d = DistanceUtils.meanDistanceToNested(sourcePoints, center1);
		// Scales coordinates so the distance d becomes fReal; e.g. d = 400 gives magnifier 0.0025,
		// so a point 800 pixels from the center ends up 2.0 away. Keeping values near 1 makes the
		// fixed step and trust-region sizes below meaningful for any image size.
		double magnifier = fReal/d;
		double[][] KMatrix = new double[3][3];
		KMatrix[0][0] = magnifier;
		KMatrix[1][1] = magnifier;
		KMatrix[2][2] = 1.0;
		KMatrix[0][2] = 0.0;
		KMatrix[1][2] = 0.0;
		
		// Kept for the final conversion, where each fitted homography is multiplied on the right
		// by this scaling.
		SimpleMatrix KSimple = new SimpleMatrix(KMatrix);
		
		// normalize input points
		double[][][] srcNormalized = new double[sourcePoints.length][][];
		// srcTransformed holds the source points as homogeneous vectors multiplied by the scaling;
		// every residual and derivative in the loop is computed in these scaled coordinates.
		double[][][] srcTransformed = new double[sourcePoints.length][][];
		for (int j = 0; j < sourcePoints.length; j++) {
			srcNormalized[j] = new double[sourcePoints[j].length][3];
			for (int k = 0; k < sourcePoints[j].length; k++) {
				srcNormalized[j][k][0] = sourcePoints[j][k][0];
				srcNormalized[j][k][1] = sourcePoints[j][k][1];
				srcNormalized[j][k][2] = 1.0;
			}
			srcTransformed[j] = MatrixOperations.transformPoints(KMatrix, srcNormalized[j]);
		}
		
		// normalize input points
		KMatrix = new double[3][3];
		KMatrix[0][0] = magnifier;
		KMatrix[1][1] = magnifier;
		KMatrix[2][2] = 1.0;
		KMatrix[0][2] = 0.0;
		KMatrix[1][2] = 0.0;
		// Same diagonal matrix as before; its inverse Kinv undoes the scaling on the left side of
		// each homography when the results are converted back.
		SimpleMatrix KBaseSimple = new SimpleMatrix(KMatrix);
		SimpleMatrix Kinv;
		try {
			Kinv = KBaseSimple.invert();
		}
		catch(SingularMatrixException e) {
			// Without Kinv the fitted homographies couldn't be converted, so the run gives up with
			// no result.
			return null;
		}
		KBaseSimple = null;
		// Target points are scaled by the same matrix so that both sides of every pair share one
		// coordinate frame.
		double[][][] dstNormalized = new double[targetPoints.length][][];
		double[][][] dstTransformed = new double[targetPoints.length][][];
		for (int j = 0; j < targetPoints.length; j++) {
			dstNormalized[j] = new double[targetPoints[j].length][3];
			for (int k = 0; k < sourcePoints[j].length; k++) {
				dstNormalized[j][k][0] = targetPoints[j][k][0];
				dstNormalized[j][k][1] = targetPoints[j][k][1];
				dstNormalized[j][k][2] = 1.0;
			}
			dstTransformed[j] = MatrixOperations.transformPoints(KMatrix, dstNormalized[j]);
		}
		// Origin of the radial model in scaled coordinates; it is not a fitted parameter and stays
		// fixed through the whole optimisation.
		double cx = magnifier * center1[0];
		double cy = magnifier * center1[1];
		double R;
		// Default guess: the six coefficients alternate +1e-5 and -1e-5 and sum to zero, so [2] =
		// 1 - 0 = 1.0 and the starting model barely moves any point. The new array is stored in
		// the field, not in the caller's data.
		if (distortionParams == null) {
			distortionParams = new double[10];
			center1 = DistanceUtils.imageCenter(centerX, centerY);
			R = DistanceUtils.halfDiagonal(centerX, centerY);
	        distortionParams[0] = center1[0];
	        distortionParams[1] = center1[1];
	        distortionParams[3] = 1.0e-5;
	        distortionParams[4] = -1.0e-5;
	        distortionParams[5] = 1.0e-5;
	        distortionParams[6] = -1.0e-5;
	        distortionParams[7] = 1.0e-5;
	        distortionParams[8] = -1.0e-5;
	        distortionParams[2]  = 1.0 - distortionParams[3] - distortionParams[4] - distortionParams[5] - distortionParams[6] -
	    			distortionParams[7] - distortionParams[8];
	        distortionParams[9] = R;
	        center1 = null;
		}
		
		// R is scaled like the points, so the normalised radius r = distance/R is the same in
		// scaled and pixel coordinates.
		R = magnifier * distortionParams[9];
		params[0][0] = distortionParams[3];
		params[1][0] = distortionParams[4];
		params[2][0] = distortionParams[5];
		params[3][0] = distortionParams[6];
		params[4][0] = distortionParams[7];
		params[5][0] = distortionParams[8];
		// Tying the constant term to the coefficients makes the radial scale exactly 1 at r = 1,
		// so points at distance R from the center stay fixed. Example: p0 = 0.1 and the rest 0
		// give alpha0 = 0.9; at r = 0.5 the scale is 0.95, moving an offset of (10, 0) to (9.5,
		// 0).
		double alpha0 = 1.0 - params[0][0] - params[1][0] - params[2][0] - params[3][0] - 
		params[4][0] - params[5][0];
		// b3 keeps each image's bottom-right homography entry; it stays at the HomographyUtil
		// value during refinement and is not one of the optimised parameters.
		double b3[] = new double[srcTransformed.length];
		for (int i = 0; i < srcTransformed.length; i++) {
			double srcRadialElement[][] = new double[srcTransformed[i].length][2];
			double dstRadialElement[][] = new double[dstTransformed[i].length][2];
			for (int j = 0; j < srcTransformed[i].length; j++) {
				double h00 = srcTransformed[i][j][0] - cx;
				double h10 = srcTransformed[i][j][1] - cy;
				// Normalised radius of the source point; h30 below is the polynomial scale alpha0
				// + p0*r + ... + p5*r^6 applied to its offset from the center.
				double h20 = Math.sqrt(h00*h00 + h10*h10)/R;
				double h30 = alpha0 + params[0][0]*h20 + params[1][0]*h20*h20 +
				params[2][0]*h20*h20*h20 + params[3][0]*h20*h20*h20*h20 +
				params[4][0]*h20*h20*h20*h20*h20 + params[5][0]*h20*h20*h20*h20*h20*h20;
				srcRadialElement[j][0] = h30*h00 + cx;
				srcRadialElement[j][1] = h30*h10 + cy;
				// The same radial scale is applied to the target point, so the homography is
				// estimated between two corrected point sets.
				h20 = dstTransformed[i][j][0] - cx;
				h30 = dstTransformed[i][j][1] - cy;
				double h40 = Math.sqrt(h20*h20 + h30*h30)/R;
                double h50 = alpha0 + params[0][0]*h40 + params[1][0]*h40*h40 +
				   params[2][0]*h40*h40*h40 + params[3][0]*h40*h40*h40*h40 +
				   params[4][0]*h40*h40*h40*h40*h40 + params[5][0]*h40*h40*h40*h40*h40*h40;
                dstRadialElement[j][0] = h50*h20 + cx;
				dstRadialElement[j][1] = h50*h30 + cy; 
			}
			// The starting homography for image i comes from the corrected pairs under the
			// starting coefficients; if any image fails, the whole fit returns null.
			double H[][] = HomographyUtil.estimateHomography(srcRadialElement, dstRadialElement);
			if (H == null) {
				return null;
			}
            // The eight entries are stored row by row at 6+8i..13+8i, matching the layout comment
            // at the top of this method.
            params[6+i*8][0] = H[0][0];
            params[7+i*8][0] = H[0][1];
            params[8+i*8][0] = H[0][2];
            params[9+i*8][0] = H[1][0];
            params[10+i*8][0] = H[1][1];
            params[11+i*8][0] = H[1][2];
            params[12+i*8][0] = H[2][0];
            params[13+i*8][0] = H[2][1];
            b3[i] = H[2][2];
    
            srcRadialElement = null;
            dstRadialElement = null;
            H = null;
		}
		// Baseline for the relative-change convergence test of the first accepted step.
		double rms = rmsError(srcTransformed, dstTransformed, params,b3,cx,cy,R);
		// relative step used for the numerical derivatives
		double deltaLambda = 1.0E-5;
		// Maximum length of a step in scaled parameter space; it is halved after a rejected step
		// and doubled after a very good one.
		double trustRegionSize = 1.0E-3;
	    if (isCancelled()) {
	    	return null;
	    }
	    // Each pass either accepts or rejects one step; at most 10000 passes run, and if none
	    // triggers a stop the latest accepted parameters are returned.
	    for (int iter = 0; iter < 10000; iter++) {
	    	if (isCancelled()) {
	    		return null;
	    	}
	    	// RMS before this pass, compared against the RMS after an accepted step.
	    	double prevp = rms;
	    	int offset = 0;
	    	// residuals between the target points and the mapped source points
	    	double beta[][] = new double[nPoints*2][1];
	    	// Recomputed because the coefficients may have changed in the previous pass.
	    	alpha0 = 1.0 - params[0][0] - params[1][0] - params[2][0] - params[3][0] - 
    		    params[4][0] - params[5][0];
    		for (int j = 0; j < srcTransformed.length; j++) {
    			if (isCancelled()) {
    				return null;
    			}
    			for (int k = 0; k < srcTransformed[j].length; k++) {
    				if (isCancelled()) {
    					return null;
    				}
    				double srcU = srcTransformed[j][k][0] - cx;
    				double srcV = srcTransformed[j][k][1] - cy;
    				double srcR = Math.sqrt(srcU*srcU + srcV*srcV)/R;
    				double srcScale = alpha0 + params[0][0]*srcR + params[1][0]*srcR*srcR +
    				params[2][0]*srcR*srcR*srcR + params[3][0]*srcR*srcR*srcR*srcR +
    				params[4][0]*srcR*srcR*srcR*srcR*srcR + params[5][0]*srcR*srcR*srcR*srcR*srcR*srcR;
    				double srcX = srcScale*srcU + cx;
    				double srcY = srcScale*srcV + cy;
    				double dstU = dstTransformed[j][k][0] - cx;
    				double dstV = dstTransformed[j][k][1] - cy;
    				double dstR = Math.sqrt(dstU*dstU + dstV*dstV)/R;
    				double dstScale = alpha0 + params[0][0]*dstR + params[1][0]*dstR*dstR +
    				params[2][0]*dstR*dstR*dstR + params[3][0]*dstR*dstR*dstR*dstR +
    				params[4][0]*dstR*dstR*dstR*dstR*dstR + params[5][0]*dstR*dstR*dstR*dstR*dstR*dstR;
    				// Third homogeneous coordinate of the corrected source point after the
    				// homography, using the fixed b3[j] as its constant term.
    				double denom = params[12+8*j][0]*srcX + params[13+8*j][0]*srcY + b3[j];
    				// The model point is the corrected source point mapped by the homography, with
    				// its offset from the center then divided by the target's radial scale. That
    				// scale is evaluated at the observed target's radius, so the residual compares
    				// against the raw scaled target coordinates.
    				double modelX = ((params[6+8*j][0]*srcX + params[7+8*j][0]*srcY + params[8+8*j][0])/denom - cx)/dstScale + cx;
    				double modelY = ((params[9+8*j][0]*srcX + params[10+8*j][0]*srcY + params[11+8*j][0])/denom - cy)/dstScale + cy;
    				// Rows are interleaved per point, x then y, with offset counting the points of
    				// earlier images; e.g. with 5 points in image 0, point 2 of image 1 uses rows
    				// 14 and 15.
    				beta[(offset+k)*2][0] = dstTransformed[j][k][0] - modelX;
    				beta[(offset+k)*2+1][0] = dstTransformed[j][k][1] - modelY;
    			}
    			offset += srcTransformed[j].length;
    		}
    		if (isCancelled()) {
    			return null;
    		}
    		// Jacobian by central differences
    		double dFdh[][] = new double[nPoints*2][nParameters];
    		offset = 0;
    		for (int j = 0; j < srcTransformed.length; j++) {
    			if (isCancelled()) {
    				return null;
    			}
    			for (int k = 0; k < srcTransformed[j].length; k++) {
    				double alpha = 1.0 - params[0][0] - params[1][0] - params[2][0] - params[3][0] -
    				params[4][0] - params[5][0];
    				double srcU = srcTransformed[j][k][0] - cx;
    				double srcV = srcTransformed[j][k][1] - cy;
    				double srcR = Math.sqrt(srcU*srcU + srcV*srcV)/R;
    				// The unperturbed power terms are kept so that each perturbed scale below
    				// changes exactly one term.
    				double srcT1 = params[0][0]*srcR;
    				double srcT2 = params[1][0]*srcR*srcR;
    				double srcT3 = params[2][0]*srcR*srcR*srcR;
    				double srcT4 = params[3][0]*srcR*srcR*srcR*srcR;
    				double srcT5 = params[4][0]*srcR*srcR*srcR*srcR*srcR;
    				double srcT6 = params[5][0]*srcR*srcR*srcR*srcR*srcR*srcR;
    				double srcScale = alpha + srcT1 + srcT2 + srcT3 + srcT4 + srcT5 + srcT6;
    				double srcX = srcScale*srcU + cx;
    				double srcY = srcScale*srcV + cy;
    				double dstU = dstTransformed[j][k][0] - cx;
    				double dstV = dstTransformed[j][k][1] - cy;
    				double dstR = Math.sqrt(dstU*dstU + dstV*dstV)/R;
    				double dstT1 = params[0][0]*dstR;
    				double dstT2 = params[1][0]*dstR*dstR;
    				double dstT3 = params[2][0]*dstR*dstR*dstR;
    				double dstT4 = params[3][0]*dstR*dstR*dstR*dstR;
    				double dstT5 = params[4][0]*dstR*dstR*dstR*dstR*dstR;
    				double dstT6 = params[5][0]*dstR*dstR*dstR*dstR*dstR*dstR;
    				double dstScale = alpha + dstT1 + dstT2 + dstT3 + dstT4 + dstT5 + dstT6;
    				double denom = params[12+8*j][0]*srcX + params[13+8*j][0]*srcY + b3[j];

    				// Step is relative to the parameter's value, e.g. p0 = 0.02 gives 2e-7; an
    				// exactly zero parameter instead gets the absolute step deltaLambda/fReal =
    				// 1e-5, so the central difference never divides by zero.
    				double step0 = params[0][0]*deltaLambda;
    				if (step0 == 0.0) {
    					step0 = deltaLambda/fReal;
    				}
    				// Changing a coefficient also changes the tied constant term, and it moves the
    				// source scale, the target scale and the homography denominator, so the whole
    				// model point is recomputed for both signs.
    				double alphaPlus0 = 1.0 - (params[0][0] + step0) - params[1][0] - params[2][0] - params[3][0] -
    				params[4][0] - params[5][0];
    				double srcScalePlus0 = alphaPlus0 + (params[0][0] + step0)*srcR + srcT2 + srcT3 + srcT4 + srcT5 + srcT6;
    				double srcXPlus0 = srcScalePlus0*srcU + cx;
    				double srcYPlus0 = srcScalePlus0*srcV + cy;
    				double dstScalePlus0 = alphaPlus0 + (params[0][0] + step0)*dstR + dstT2 + dstT3 + dstT4 + dstT5 + dstT6;
    				double denomPlus0 = params[12+8*j][0]*srcXPlus0 + params[13+8*j][0]*srcYPlus0 + b3[j];
    				double xPlus0 = ((params[6+8*j][0]*srcXPlus0 + params[7+8*j][0]*srcYPlus0 + params[8+8*j][0])/denomPlus0 - cx)/dstScalePlus0 + cx;
    				double yPlus0 = ((params[9+8*j][0]*srcXPlus0 + params[10+8*j][0]*srcYPlus0 + params[11+8*j][0])/denomPlus0 - cy)/dstScalePlus0 + cy;
    				double alphaMinus0 = 1.0 - (params[0][0] - step0) - params[1][0] - params[2][0] - params[3][0] -
    				params[4][0] - params[5][0];
    				double srcScaleMinus0 = alphaMinus0 + (params[0][0] - step0)*srcR + srcT2 + srcT3 + srcT4 + srcT5 + srcT6;
    				double srcXMinus0 = srcScaleMinus0*srcU + cx;
    				double srcYMinus0 = srcScaleMinus0*srcV + cy;
    				double dstScaleMinus0 = alphaMinus0 + (params[0][0] - step0)*dstR + dstT2 + dstT3 + dstT4 + dstT5 + dstT6;
    				double denomMinus0 = params[12+8*j][0]*srcXMinus0 + params[13+8*j][0]*srcYMinus0 + b3[j];
    				double xMinus0 = ((params[6+8*j][0]*srcXMinus0 + params[7+8*j][0]*srcYMinus0 + params[8+8*j][0])/denomMinus0 - cx)/dstScaleMinus0 + cx;
    				double yMinus0 = ((params[9+8*j][0]*srcXMinus0 + params[10+8*j][0]*srcYMinus0 + params[11+8*j][0])/denomMinus0 - cy)/dstScaleMinus0 + cy;
    				// Central difference (f(p+s) - f(p-s)) / 2s, filled for both the x row and the
    				// y row.
    				dFdh[(offset+k)*2][0] = (xPlus0 - xMinus0)/(2.0*step0);
    				dFdh[(offset+k)*2+1][0] = (yPlus0 - yMinus0)/(2.0*step0);

    				double step1 = params[1][0]*deltaLambda;
    				if (step1 == 0.0) {
    					step1 = deltaLambda/fReal;
    				}
    				double alphaPlus1 = 1.0 - params[0][0] - (params[1][0] + step1) - params[2][0] - params[3][0] -
    				params[4][0] - params[5][0];
    				double srcScalePlus1 = alphaPlus1 + srcT1 + (params[1][0] + step1)*srcR*srcR + srcT3 + srcT4 + srcT5 + srcT6;
    				double srcXPlus1 = srcScalePlus1*srcU + cx;
    				double srcYPlus1 = srcScalePlus1*srcV + cy;
    				double dstScalePlus1 = alphaPlus1 + dstT1 + (params[1][0] + step1)*dstR*dstR + dstT3 + dstT4 + dstT5 + dstT6;
    				double denomPlus1 = params[12+8*j][0]*srcXPlus1 + params[13+8*j][0]*srcYPlus1 + b3[j];
    				double xPlus1 = ((params[6+8*j][0]*srcXPlus1 + params[7+8*j][0]*srcYPlus1 + params[8+8*j][0])/denomPlus1 - cx)/dstScalePlus1 + cx;
    				double yPlus1 = ((params[9+8*j][0]*srcXPlus1 + params[10+8*j][0]*srcYPlus1 + params[11+8*j][0])/denomPlus1 - cy)/dstScalePlus1 + cy;
    				double alphaMinus1 = 1.0 - params[0][0] - (params[1][0] - step1) - params[2][0] - params[3][0] -
    				params[4][0] - params[5][0];
    				double srcScaleMinus1 = alphaMinus1 + srcT1 + (params[1][0] - step1)*srcR*srcR + srcT3 + srcT4 + srcT5 + srcT6;
    				double srcXMinus1 = srcScaleMinus1*srcU + cx;
    				double srcYMinus1 = srcScaleMinus1*srcV + cy;
    				double dstScaleMinus1 = alphaMinus1 + dstT1 + (params[1][0] - step1)*dstR*dstR + dstT3 + dstT4 + dstT5 + dstT6;
    				double denomMinus1 = params[12+8*j][0]*srcXMinus1 + params[13+8*j][0]*srcYMinus1 + b3[j];
    				double xMinus1 = ((params[6+8*j][0]*srcXMinus1 + params[7+8*j][0]*srcYMinus1 + params[8+8*j][0])/denomMinus1 - cx)/dstScaleMinus1 + cx;
    				double yMinus1 = ((params[9+8*j][0]*srcXMinus1 + params[10+8*j][0]*srcYMinus1 + params[11+8*j][0])/denomMinus1 - cy)/dstScaleMinus1 + cy;
    				dFdh[(offset+k)*2][1] = (xPlus1 - xMinus1)/(2.0*step1);
    				dFdh[(offset+k)*2+1][1] = (yPlus1 - yMinus1)/(2.0*step1);

    				double step2 = params[2][0]*deltaLambda;
    				if (step2 == 0.0) {
    					step2 = deltaLambda/fReal;
    				}
    				double alphaPlus2 = 1.0 - params[0][0] - params[1][0] - (params[2][0] + step2) - params[3][0] -
    				params[4][0] - params[5][0];
    				double srcScalePlus2 = alphaPlus2 + srcT1 + srcT2 + (params[2][0] + step2)*srcR*srcR*srcR + srcT4 + srcT5 + srcT6;
    				double srcXPlus2 = srcScalePlus2*srcU + cx;
    				double srcYPlus2 = srcScalePlus2*srcV + cy;
    				double dstScalePlus2 = alphaPlus2 + dstT1 + dstT2 + (params[2][0] + step2)*dstR*dstR*dstR + dstT4 + dstT5 + dstT6;
    				double denomPlus2 = params[12+8*j][0]*srcXPlus2 + params[13+8*j][0]*srcYPlus2 + b3[j];
    				double xPlus2 = ((params[6+8*j][0]*srcXPlus2 + params[7+8*j][0]*srcYPlus2 + params[8+8*j][0])/denomPlus2 - cx)/dstScalePlus2 + cx;
    				double yPlus2 = ((params[9+8*j][0]*srcXPlus2 + params[10+8*j][0]*srcYPlus2 + params[11+8*j][0])/denomPlus2 - cy)/dstScalePlus2 + cy;
    				double alphaMinus2 = 1.0 - params[0][0] - params[1][0] - (params[2][0] - step2) - params[3][0] -
    				params[4][0] - params[5][0];
    				double srcScaleMinus2 = alphaMinus2 + srcT1 + srcT2 + (params[2][0] - step2)*srcR*srcR*srcR + srcT4 + srcT5 + srcT6;
    				double srcXMinus2 = srcScaleMinus2*srcU + cx;
    				double srcYMinus2 = srcScaleMinus2*srcV + cy;
    				double dstScaleMinus2 = alphaMinus2 + dstT1 + dstT2 + (params[2][0] - step2)*dstR*dstR*dstR + dstT4 + dstT5 + dstT6;
    				double denomMinus2 = params[12+8*j][0]*srcXMinus2 + params[13+8*j][0]*srcYMinus2 + b3[j];
    				double xMinus2 = ((params[6+8*j][0]*srcXMinus2 + params[7+8*j][0]*srcYMinus2 + params[8+8*j][0])/denomMinus2 - cx)/dstScaleMinus2 + cx;
    				double yMinus2 = ((params[9+8*j][0]*srcXMinus2 + params[10+8*j][0]*srcYMinus2 + params[11+8*j][0])/denomMinus2 - cy)/dstScaleMinus2 + cy;
    				dFdh[(offset+k)*2][2] = (xPlus2 - xMinus2)/(2.0*step2);
    				dFdh[(offset+k)*2+1][2] = (yPlus2 - yMinus2)/(2.0*step2);

    				double step3 = params[3][0]*deltaLambda;
    				if (step3 == 0.0) {
    					step3 = deltaLambda/fReal;
    				}
    				double alphaPlus3 = 1.0 - params[0][0] - params[1][0] - params[2][0] - (params[3][0] + step3) -
    				params[4][0] - params[5][0];
    				double srcScalePlus3 = alphaPlus3 + srcT1 + srcT2 + srcT3 + (params[3][0] + step3)*srcR*srcR*srcR*srcR + srcT5 + srcT6;
    				double srcXPlus3 = srcScalePlus3*srcU + cx;
    				double srcYPlus3 = srcScalePlus3*srcV + cy;
    				double dstScalePlus3 = alphaPlus3 + dstT1 + dstT2 + dstT3 + (params[3][0] + step3)*dstR*dstR*dstR*dstR + dstT5 + dstT6;
    				double denomPlus3 = params[12+8*j][0]*srcXPlus3 + params[13+8*j][0]*srcYPlus3 + b3[j];
    				double xPlus3 = ((params[6+8*j][0]*srcXPlus3 + params[7+8*j][0]*srcYPlus3 + params[8+8*j][0])/denomPlus3 - cx)/dstScalePlus3 + cx;
    				double yPlus3 = ((params[9+8*j][0]*srcXPlus3 + params[10+8*j][0]*srcYPlus3 + params[11+8*j][0])/denomPlus3 - cy)/dstScalePlus3 + cy;
    				double alphaMinus3 = 1.0 - params[0][0] - params[1][0] - params[2][0] - (params[3][0] - step3) -
    				params[4][0] - params[5][0];
    				double srcScaleMinus3 = alphaMinus3 + srcT1 + srcT2 + srcT3 + (params[3][0] - step3)*srcR*srcR*srcR*srcR + srcT5 + srcT6;
    				double srcXMinus3 = srcScaleMinus3*srcU + cx;
    				double srcYMinus3 = srcScaleMinus3*srcV + cy;
    				double dstScaleMinus3 = alphaMinus3 + dstT1 + dstT2 + dstT3 + (params[3][0] - step3)*dstR*dstR*dstR*dstR + dstT5 + dstT6;
    				double denomMinus3 = params[12+8*j][0]*srcXMinus3 + params[13+8*j][0]*srcYMinus3 + b3[j];
    				double xMinus3 = ((params[6+8*j][0]*srcXMinus3 + params[7+8*j][0]*srcYMinus3 + params[8+8*j][0])/denomMinus3 - cx)/dstScaleMinus3 + cx;
    				double yMinus3 = ((params[9+8*j][0]*srcXMinus3 + params[10+8*j][0]*srcYMinus3 + params[11+8*j][0])/denomMinus3 - cy)/dstScaleMinus3 + cy;
    				dFdh[(offset+k)*2][3] = (xPlus3 - xMinus3)/(2.0*step3);
    				dFdh[(offset+k)*2+1][3] = (yPlus3 - yMinus3)/(2.0*step3);

    				double step4 = params[4][0]*deltaLambda;
    				if (step4 == 0.0) {
    					step4 = deltaLambda/fReal;
    				}
    				double alphaPlus4 = 1.0 - params[0][0] - params[1][0] - params[2][0] - params[3][0] -
    				(params[4][0] + step4) - params[5][0];
    				double srcScalePlus4 = alphaPlus4 + srcT1 + srcT2 + srcT3 + srcT4 + (params[4][0] + step4)*srcR*srcR*srcR*srcR*srcR + srcT6;
    				double srcXPlus4 = srcScalePlus4*srcU + cx;
    				double srcYPlus4 = srcScalePlus4*srcV + cy;
    				double dstScalePlus4 = alphaPlus4 + dstT1 + dstT2 + dstT3 + dstT4 + (params[4][0] + step4)*dstR*dstR*dstR*dstR*dstR + dstT6;
    				double denomPlus4 = params[12+8*j][0]*srcXPlus4 + params[13+8*j][0]*srcYPlus4 + b3[j];
    				double xPlus4 = ((params[6+8*j][0]*srcXPlus4 + params[7+8*j][0]*srcYPlus4 + params[8+8*j][0])/denomPlus4 - cx)/dstScalePlus4 + cx;
    				double yPlus4 = ((params[9+8*j][0]*srcXPlus4 + params[10+8*j][0]*srcYPlus4 + params[11+8*j][0])/denomPlus4 - cy)/dstScalePlus4 + cy;
    				double alphaMinus4 = 1.0 - params[0][0] - params[1][0] - params[2][0] - params[3][0] -
    				(params[4][0] - step4) - params[5][0];
    				double srcScaleMinus4 = alphaMinus4 + srcT1 + srcT2 + srcT3 + srcT4 + (params[4][0] - step4)*srcR*srcR*srcR*srcR*srcR + srcT6;
    				double srcXMinus4 = srcScaleMinus4*srcU + cx;
    				double srcYMinus4 = srcScaleMinus4*srcV + cy;
    				double dstScaleMinus4 = alphaMinus4 + dstT1 + dstT2 + dstT3 + dstT4 + (params[4][0] - step4)*dstR*dstR*dstR*dstR*dstR + dstT6;
    				double denomMinus4 = params[12+8*j][0]*srcXMinus4 + params[13+8*j][0]*srcYMinus4 + b3[j];
    				double xMinus4 = ((params[6+8*j][0]*srcXMinus4 + params[7+8*j][0]*srcYMinus4 + params[8+8*j][0])/denomMinus4 - cx)/dstScaleMinus4 + cx;
    				double yMinus4 = ((params[9+8*j][0]*srcXMinus4 + params[10+8*j][0]*srcYMinus4 + params[11+8*j][0])/denomMinus4 - cy)/dstScaleMinus4 + cy;
    				dFdh[(offset+k)*2][4] = (xPlus4 - xMinus4)/(2.0*step4);
    				dFdh[(offset+k)*2+1][4] = (yPlus4 - yMinus4)/(2.0*step4);

    				double step5 = params[5][0]*deltaLambda;
    				if (step5 == 0.0) {
    					step5 = deltaLambda/fReal;
    				}
    				double alphaPlus5 = 1.0 - params[0][0] - params[1][0] - params[2][0] - params[3][0] -
    				params[4][0] - (params[5][0] + step5);
    				double srcScalePlus5 = alphaPlus5 + srcT1 + srcT2 + srcT3 + srcT4 + srcT5
    				+ (params[5][0] + step5)*srcR*srcR*srcR*srcR*srcR*srcR;
    				double srcXPlus5 = srcScalePlus5*srcU + cx;
    				double srcYPlus5 = srcScalePlus5*srcV + cy;
    				double dstScalePlus5 = alphaPlus5 + dstT1 + dstT2 + dstT3 + dstT4 + dstT5
    				+ (params[5][0] + step5)*dstR*dstR*dstR*dstR*dstR*dstR;
    				double denomPlus5 = params[12+8*j][0]*srcXPlus5 + params[13+8*j][0]*srcYPlus5 + b3[j];
    				double xPlus5 = ((params[6+8*j][0]*srcXPlus5 + params[7+8*j][0]*srcYPlus5 + params[8+8*j][0])/denomPlus5 - cx)/dstScalePlus5 + cx;
    				double yPlus5 = ((params[9+8*j][0]*srcXPlus5 + params[10+8*j][0]*srcYPlus5 + params[11+8*j][0])/denomPlus5 - cy)/dstScalePlus5 + cy;
    				double alphaMinus5 = 1.0 - params[0][0] - params[1][0] - params[2][0] - params[3][0] -
    				params[4][0] - (params[5][0] - step5);
    				double srcScaleMinus5 = alphaMinus5 + srcT1 + srcT2 + srcT3 + srcT4 + srcT5
    				+ (params[5][0] - step5)*srcR*srcR*srcR*srcR*srcR*srcR;
    				double srcXMinus5 = srcScaleMinus5*srcU + cx;
    				double srcYMinus5 = srcScaleMinus5*srcV + cy;
    				double dstScaleMinus5 = alphaMinus5 + dstT1 + dstT2 + dstT3 + dstT4 + dstT5
    				+ (params[5][0] - step5)*dstR*dstR*dstR*dstR*dstR*dstR;
    				double denomMinus5 = params[12+8*j][0]*srcXMinus5 + params[13+8*j][0]*srcYMinus5 + b3[j];
    				double xMinus5 = ((params[6+8*j][0]*srcXMinus5 + params[7+8*j][0]*srcYMinus5 + params[8+8*j][0])/denomMinus5 - cx)/dstScaleMinus5 + cx;
    				double yMinus5 = ((params[9+8*j][0]*srcXMinus5 + params[10+8*j][0]*srcYMinus5 + params[11+8*j][0])/denomMinus5 - cy)/dstScaleMinus5 + cy;
    				dFdh[(offset+k)*2][5] = (xPlus5 - xMinus5)/(2.0*step5);
    				dFdh[(offset+k)*2+1][5] = (yPlus5 - yMinus5)/(2.0*step5);

    				// Homography entries leave the radial corrections untouched, so the
    				// unperturbed srcX, srcY, denom and dstScale are reused; entries 6..8 only
    				// enter the x row, so the y row of this column stays zero.
    				double step6 = params[6+8*j][0]*deltaLambda;
    				if (step6 == 0.0) {
    					step6 = deltaLambda/fReal;
    				}
    				double xPlus6 = (((params[6+8*j][0] + step6)*srcX + params[7+8*j][0]*srcY + params[8+8*j][0])/denom - cx)/dstScale + cx;
    				double xMinus6 = (((params[6+8*j][0] - step6)*srcX + params[7+8*j][0]*srcY + params[8+8*j][0])/denom - cx)/dstScale + cx;
    				dFdh[(offset+k)*2][6+8*j] = (xPlus6 - xMinus6)/(2.0*step6);

    				double step7 = params[7+8*j][0]*deltaLambda;
    				if (step7 == 0.0) {
    					step7 = deltaLambda/fReal;
    				}
    				double xPlus7 = ((params[6+8*j][0]*srcX + (params[7+8*j][0] + step7)*srcY + params[8+8*j][0])/denom - cx)/dstScale + cx;
    				double xMinus7 = ((params[6+8*j][0]*srcX + (params[7+8*j][0] - step7)*srcY + params[8+8*j][0])/denom - cx)/dstScale + cx;
    				dFdh[(offset+k)*2][7+8*j] = (xPlus7 - xMinus7)/(2.0*step7);

    				double step8 = params[8+8*j][0]*deltaLambda;
    				if (step8 == 0.0) {
    					step8 = deltaLambda/fReal;
    				}
    				double xPlus8 = ((params[6+8*j][0]*srcX + params[7+8*j][0]*srcY + (params[8+8*j][0] + step8))/denom - cx)/dstScale + cx;
    				double xMinus8 = ((params[6+8*j][0]*srcX + params[7+8*j][0]*srcY + (params[8+8*j][0] - step8))/denom - cx)/dstScale + cx;
    				dFdh[(offset+k)*2][8+8*j] = (xPlus8 - xMinus8)/(2.0*step8);

    				// Entries 9..11 only enter the y row, so the x row of these columns stays
    				// zero.
    				double step9 = params[9+8*j][0]*deltaLambda;
    				if (step9 == 0.0) {
    					step9 = deltaLambda/fReal;
    				}
    				double yPlus9 = (((params[9+8*j][0] + step9)*srcX + params[10+8*j][0]*srcY + params[11+8*j][0])/denom - cy)/dstScale + cy;
    				double yMinus9 = (((params[9+8*j][0] - step9)*srcX + params[10+8*j][0]*srcY + params[11+8*j][0])/denom - cy)/dstScale + cy;
    				dFdh[(offset+k)*2+1][9+8*j] = (yPlus9 - yMinus9)/(2.0*step9);

    				double step10 = params[10+8*j][0]*deltaLambda;
    				if (step10 == 0.0) {
    					step10 = deltaLambda/fReal;
    				}
    				double yPlus10 = ((params[9+8*j][0]*srcX + (params[10+8*j][0] + step10)*srcY + params[11+8*j][0])/denom - cy)/dstScale + cy;
    				double yMinus10 = ((params[9+8*j][0]*srcX + (params[10+8*j][0] - step10)*srcY + params[11+8*j][0])/denom - cy)/dstScale + cy;
    				dFdh[(offset+k)*2+1][10+8*j] = (yPlus10 - yMinus10)/(2.0*step10);

    				double step11 = params[11+8*j][0]*deltaLambda;
    				if (step11 == 0.0) {
    					step11 = deltaLambda/fReal;
    				}
    				double yPlus11 = ((params[9+8*j][0]*srcX + params[10+8*j][0]*srcY + (params[11+8*j][0] + step11))/denom - cy)/dstScale + cy;
    				double yMinus11 = ((params[9+8*j][0]*srcX + params[10+8*j][0]*srcY + (params[11+8*j][0] - step11))/denom - cy)/dstScale + cy;
    				dFdh[(offset+k)*2+1][11+8*j] = (yPlus11 - yMinus11)/(2.0*step11);

    				// Entries 12 and 13 sit in the shared denominator, so they change both x and y
    				// and fill both rows.
    				double step12 = params[12+8*j][0]*deltaLambda;
    				if (step12 == 0.0) {
    					step12 = deltaLambda/fReal;
    				}
    				double denomPlus12 = (params[12+8*j][0] + step12)*srcX + params[13+8*j][0]*srcY + b3[j];
    				double xPlus12 = ((params[6+8*j][0]*srcX + params[7+8*j][0]*srcY + params[8+8*j][0])/denomPlus12 - cx)/dstScale + cx;
    				double yPlus12 = ((params[9+8*j][0]*srcX + params[10+8*j][0]*srcY + params[11+8*j][0])/denomPlus12 - cy)/dstScale + cy;
    				double denomMinus12 = (params[12+8*j][0] - step12)*srcX + params[13+8*j][0]*srcY + b3[j];
    				double xMinus12 = ((params[6+8*j][0]*srcX + params[7+8*j][0]*srcY + params[8+8*j][0])/denomMinus12 - cx)/dstScale + cx;
    				double yMinus12 = ((params[9+8*j][0]*srcX + params[10+8*j][0]*srcY + params[11+8*j][0])/denomMinus12 - cy)/dstScale + cy;
    				dFdh[(offset+k)*2][12+8*j] = (xPlus12 - xMinus12)/(2.0*step12);
    				dFdh[(offset+k)*2+1][12+8*j] = (yPlus12 - yMinus12)/(2.0*step12);

    				double step13 = params[13+8*j][0]*deltaLambda;
    				if (step13 == 0.0) {
    					step13 = deltaLambda/fReal;
    				}
    				double denomPlus13 = params[12+8*j][0]*srcX + (params[13+8*j][0] + step13)*srcY + b3[j];
    				double xPlus13 = ((params[6+8*j][0]*srcX + params[7+8*j][0]*srcY + params[8+8*j][0])/denomPlus13 - cx)/dstScale + cx;
    				double yPlus13 = ((params[9+8*j][0]*srcX + params[10+8*j][0]*srcY + params[11+8*j][0])/denomPlus13 - cy)/dstScale + cy;
    				double denomMinus13 = params[12+8*j][0]*srcX + (params[13+8*j][0] - step13)*srcY + b3[j];
    				double xMinus13 = ((params[6+8*j][0]*srcX + params[7+8*j][0]*srcY + params[8+8*j][0])/denomMinus13 - cx)/dstScale + cx;
    				double yMinus13 = ((params[9+8*j][0]*srcX + params[10+8*j][0]*srcY + params[11+8*j][0])/denomMinus13 - cy)/dstScale + cy;
    				dFdh[(offset+k)*2][13+8*j] = (xPlus13 - xMinus13)/(2.0*step13);
    				dFdh[(offset+k)*2+1][13+8*j] = (yPlus13 - yMinus13)/(2.0*step13);
    			}
    			offset += srcTransformed[j].length;
    		}
    		if (isCancelled()) {
    			return null;
    		}
    		// g = dFdh^T beta; because beta is target minus model, the gradient of
    		// halfSquaredError with respect to params is -g, so moving params along +g lowers the
    		// error.
    		double g[][] = MatrixOperations.multiplyMatrices(MatrixOperations.transpose(dFdh), beta, false, false);
    		double gT[][] = MatrixOperations.transpose(g);
    		double gTg[][] = MatrixOperations.multiplyMatrices(gT, g, false, false);
    		// Built from dFdh alone, without second derivatives, and used as the curvature of the
    		// local quadratic model in the steepest-descent length, the Gauss-Newton step and the
    		// predicted reduction.
    		double hessian[][] = MatrixOperations.multiplyMatrices(dFdh, (double[][]) null, true, false);
    		double gTHg[][] = MatrixOperations.multiplyMatrices(gT,
    				MatrixOperations.multiplyMatrices(hessian, g, false, false), false, false);
    		// steepest descent step
    		double hsd[][] = new double[params.length][1];
    		// Steps are stored with the sign opposite to the move, since paramsNew = params - h;
    		// this hsd moves params by +(gTg/gTHg)*g, the minimum of the quadratic model along the
    		// gradient direction.
    		for (int i = 0; i < params.length; i++) {
    			hsd[i][0] = -(gTg[0][0]/gTHg[0][0])*g[i][0];
    		}
    		double normHsd = DistanceUtils.normOfFirstColumn(hsd);
    		boolean doGaussNewton = true;
    		// A null inverse means no Gauss-Newton step can be formed, and the step falls back to
    		// steepest descent only.
    		double hessianInverse[][] = MatrixOperations.invertMatrix(hessian);
    		if (hessianInverse == null) {
    			doGaussNewton = false;
    		}
    		double h[][] = new double[params.length][1];
    		if (doGaussNewton) {
    			// Same sign convention: params - hgn equals params plus the inverse times g, the
    			// Gauss-Newton update.
    			double hgn[][] = MatrixOperations.multiplyMatrices(hessianInverse, g, false, false);
    			for (int i = 0; i < params.length; i++) {
    				hgn[i][0] = -hgn[i][0];
    			}
    			if (isCancelled()) {
    				return null;
    			}
    			// When the steepest-descent step alone reaches the radius it is shortened to the
    			// radius and the Gauss-Newton step is ignored; e.g. a norm of 4e-3 with radius
    			// 1e-3 gives t = 0.25.
    			if (normHsd >= trustRegionSize) {
    				double t = trustRegionSize/normHsd;
    				for (int i = 0; i < params.length; i++) {
    					h[i][0] = t*hsd[i][0];
    				}
    			} else {
    				// dog leg between the steepest descent and the Gauss-Newton step
    				double diff[][] = new double[params.length][1];
    				for (int i = 0; i < params.length; i++) {
    					diff[i][0] = hgn[i][0] - hsd[i][0];
    				}
    				// t - 1 is the remaining radius divided by the length of the leg from hsd to
    				// hgn; e.g. radius 1e-3, norm of hsd 4e-4 and leg length 1.2e-3 give t = 1.5,
    				// so h = hsd + 0.5*diff.
    				double t = (trustRegionSize - normHsd)/DistanceUtils.normOfFirstColumn(diff) + 1.0;
    				// The cap keeps the step from going past the Gauss-Newton point; t = 2 gives h
    				// = hgn exactly.
    				if (t > 2.0) {
    					t = 2.0;
    				}
    				for (int i = 0; i < params.length; i++) {
    					h[i][0] = hsd[i][0] + (t - 1.0)*diff[i][0];
    				}
    			}
    		} else {
    			if (isCancelled()) {
    				return null;
    			}
    			if (normHsd >= trustRegionSize) {
    				double t = trustRegionSize/normHsd;
    				for (int i = 0; i < params.length; i++) {
    					h[i][0] = t*hsd[i][0];
    				}
    			} else {
    				// Without an inverse and with a short steepest-descent step, the full hsd is
    				// taken.
    				double t = 1.0;
    				for (int i = 0; i < params.length; i++) {
    					h[i][0] = t*hsd[i][0];
    				}
    			}
    		}
    		double hT[][] = MatrixOperations.transpose(h);
    		double hTg[][] = MatrixOperations.multiplyMatrices(hT, g, false, false);
    		double hTHh[][] = MatrixOperations.multiplyMatrices(hT,
    				MatrixOperations.multiplyMatrices(hessian, h, false, false), false, false);
    		// Reduction the quadratic model predicts for the move -h, computed as -h^T g - 0.5 h^T
    		// H h with the hessian above.
    		double predicted = -hTg[0][0] - 0.5*hTHh[0][0];
            double paramsNew[][] = new double[params.length][params[0].length];
            for (int i = 0; i < h.length; i++) {
            	// Candidate parameters; params itself is only replaced if the step is accepted.
            	paramsNew[i][0] = params[i][0] - h[i][0];
            }
            if (isCancelled()) {
            	return null;
            }
    		// Ratio of the actual reduction in half squared error to the predicted one; e.g. an
    		// actual drop of 0.8e-4 against a predicted 1e-4 gives rho = 0.8, which accepts the
    		// step and doubles the radius.
    		double rho = (halfSquaredError(srcTransformed, dstTransformed,
    				params, b3,cx,cy,R) - halfSquaredError(srcTransformed, dstTransformed,
    				paramsNew, b3,cx,cy,R))/predicted;
    		// Only steps with rho above 0.25 are accepted; between 0.25 and 0.75 the radius stays
    		// the same.
    		if (rho > 0.25) {
    			rms = rmsError(srcTransformed, dstTransformed, paramsNew, b3,cx,cy,R);
    			if (rho > 0.75) {
    				trustRegionSize *= 2.0;
    			}
    			// Dividing by magnifier reports the RMS in input pixel units, e.g. 0.001 scaled
    			// with magnifier 0.0025 prints 0.4.
    			ConsolePanel.writeLine("Multiple View Uncalibrated Simple DDC: iteration " + iter + " RMS " + TalbeVik.decimalFormat.format(rms / magnifier));
    			// Update parameters
    			params = paramsNew;
                paramsNew = null;
                // Stops once an accepted step changes the RMS by less than one part in a million
                // relative to the value before this pass.
                if (Math.abs((rms-prevp)/rms) < 1.0E-6 ) {
                	ConsolePanel.writeLine("Multiple View Uncalibrated Simple DDC: iteration " + iter + " convergence criterium reached");
                	break;
                }
    		}
    		else {
    			ConsolePanel.writeLine("Multiple View Uncalibrated Simple DDC: iteration " + iter + " decreasing trust region size");
    			// A rejected step leaves params as they were, so the next pass rebuilds the same
    			// residuals and Jacobian with a smaller radius.
    			trustRegionSize = trustRegionSize/2.0;
    			// Starting from 1e-3 with no growth, ten consecutive rejections bring the radius
    			// to about 9.8e-7 and end the loop.
    			if (trustRegionSize < 1.0E-6) {
                	ConsolePanel.writeLine("Multiple View Uncalibrated Simple DDC: iteration " + iter + " convergence criterium reached");
    				break;	
    			}
    		}
	    }
	    // convert the results back to unscaled image coordinates
	    double convertedParams[][] = new double[params.length][1];
	    // Center and radius go back to pixel units; the six coefficients need no change because r
	    // = distance/R is a ratio that a common scale leaves unchanged.
	    cx = cx/magnifier;
	    cy = cy/magnifier;
	    R = R/magnifier;
	    convertedParams[0][0] = params[0][0];
	    convertedParams[1][0] = params[1][0];
	    convertedParams[2][0] = params[2][0];
	    convertedParams[3][0] = params[3][0];
	    convertedParams[4][0] = params[4][0];
	    convertedParams[5][0] = params[5][0];
		// Each homography fitted on scaled points becomes Kinv * H * K, which maps pixel
		// coordinates directly since scaled points are K times pixel points.
		for (int j = 0; j < srcTransformed.length; j++) {
	    	KMatrix = new double[3][3];
	    	KMatrix[0][0] = params[6+8*j][0];
	    	KMatrix[0][1] = params[7+8*j][0];
	    	KMatrix[0][2] = params[8+8*j][0];
	    	KMatrix[1][0] = params[9+8*j][0];
	    	KMatrix[1][1] = params[10+8*j][0];
	    	KMatrix[1][2] = params[11+8*j][0];
	    	KMatrix[2][0] = params[12+8*j][0];
	    	KMatrix[2][1] = params[13+8*j][0];
	    	KMatrix[2][2] = b3[j];
		    SimpleMatrix H = new SimpleMatrix(KMatrix);
		    KMatrix = null;
	    	SimpleMatrix KSimpleMatrix = Kinv.mult(H);
	    	KSimpleMatrix = KSimpleMatrix.mult(KSimple);
		    H = null;
		    KMatrix = MatrixOperations.simpleMatrixToArray(KSimpleMatrix);
		    KSimpleMatrix = null;
		    convertedParams[6+8*j][0] = KMatrix[0][0];
		    convertedParams[7+8*j][0] = KMatrix[0][1];
		    convertedParams[8+8*j][0] = KMatrix[0][2];
		    convertedParams[9+8*j][0] = KMatrix[1][0];
		    convertedParams[10+8*j][0] = KMatrix[1][1];
		    convertedParams[11+8*j][0] = KMatrix[1][2];
		    convertedParams[12+8*j][0] = KMatrix[2][0];
		    convertedParams[13+8*j][0] = KMatrix[2][1];
		    // With this diagonal scaling the bottom-right entry comes out equal to its scaled
		    // value, but it is still taken from the product so b3 matches convertedParams.
		    b3[j] = KMatrix[2][2];
		    KMatrix = null;
	    }
        KMatrix = null;
        KSimple = null;
        srcTransformed = null;
		params = null;
		// The final RMS is evaluated on the original input arrays with the converted homographies,
		// so parameters[10] is already in pixels; the homographies themselves are not part of the
		// returned array.
		rms = rmsError(sourcePoints, targetPoints, convertedParams,
				b3,cx,cy,R);
	    // Same layout as distortionParams, with the RMS appended at index 10.
	    double parameters[] = new double[11];
	    parameters[0] = cx;
	    parameters[1] = cy;
	    // Recomputed from the final coefficients so that the constant term and the six
	    // coefficients again sum to 1.
	    parameters[2] = 1.0 - convertedParams[0][0] - convertedParams[1][0] - convertedParams[2][0] - convertedParams[3][0] - 
			convertedParams[4][0] - convertedParams[5][0];
	    parameters[3] = convertedParams[0][0];
	    parameters[4] = convertedParams[1][0];
	    parameters[5] = convertedParams[2][0];
	    parameters[6] = convertedParams[3][0];
	    parameters[7] = convertedParams[4][0];
	    parameters[8] = convertedParams[5][0];
	    parameters[9] = R;
	    parameters[10] = rms;
	    convertedParams = null;
			
		return parameters;
	}
	
	/**
	 * Evaluates the same model as the optimisation loop for every pair and returns sqrt(sum of
	 * squared residual distances / number of points); e.g. two residual distances of 3 and 4 give
	 * sqrt((9 + 16) / 2) ≈ 3.54.
	 */
	private static double rmsError(double srcTransformed[][][],
			double dstTransformed[][][], double params[][],
			double b3[], double cx, double cy, double R){
		double rmsError = 0.0;
		int m = 0;
		int i;
		int j;
		double h00;
		double h10;
		double h20;
		double h30;
		double h40;
		double h50;
		double alpha0;
		double h60;
		double h70;
		alpha0 = 1.0 - params[0][0] - params[1][0] - params[2][0] - params[3][0] 
            - params[4][0] - params[5][0];
		for (i = 0; i < srcTransformed.length; i++) {
			for (j = 0; j < srcTransformed[i].length; j++) {
				h00 = srcTransformed[i][j][0] - cx;
				h10 = srcTransformed[i][j][1] - cy;
				h20 = Math.sqrt(h00*h00 + h10*h10)/R;
				h40 = alpha0 + params[0][0]*h20 + params[1][0]*h20*h20 +
					  params[2][0]*h20*h20*h20 + params[3][0]*h20*h20*h20*h20 +
					  params[4][0]*h20*h20*h20*h20*h20 + params[5][0]*h20*h20*h20*h20*h20*h20;
			    // h20 and h30 are reused here for the corrected source point, which the homography
			    // maps below.
			    h20 = h40*h00 + cx;
				h30 = h40*h10 + cy;
				h00 = dstTransformed[i][j][0] - cx;
				h10 = dstTransformed[i][j][1] - cy;
				h40 = Math.sqrt(h00*h00 + h10*h10)/R;
				h50 = alpha0 + params[0][0]*h40 + params[1][0]*h40*h40 +
				      params[2][0]*h40*h40*h40 + params[3][0]*h40*h40*h40*h40 +
				      params[4][0]*h40*h40*h40*h40*h40 + params[5][0]*h40*h40*h40*h40*h40*h40;
				// h00 is reused as the homography denominator for the corrected source point.
				h00 = params[12+8*i][0]*h20 + params[13+8*i][0]*h30 + b3[i];
				// Model point as in the optimisation loop: mapped by the homography, then the
				// target's radial scale h50 is divided out of the offset from the center.
				h60 = ((params[6+8*i][0]*h20 + params[7+8*i][0]*h30 + params[8+8*i][0]) /h00 - cx)/h50 + cx;
				h70 = ((params[9+8*i][0]*h20 + params[10+8*i][0]*h30 + params[11+8*i][0])/h00 - cy)/h50 + cy;
				rmsError += ((dstTransformed[i][j][0] - h60)*(dstTransformed[i][j][0] - h60)
						+ (dstTransformed[i][j][1] - h70)*(dstTransformed[i][j][1] - h70));
			}
			// m counts the points, so the mean is taken per point rather than per coordinate.
			m += srcTransformed[i].length;
		}
		rmsError = Math.sqrt(rmsError / (double)m);
		return rmsError;
	}
	
	/**
	 * Returns 0.5 times the sum of squared residuals under the same model, the objective whose
	 * gradient is -g in computeDistortion; it equals 0.5*m*rms^2, e.g. 100 points at RMS 0.01 give
	 * 0.005.
	 */
	private static double halfSquaredError(double srcTransformed[][][],
			double dstTransformed[][][], double params[][], double b3[], double cx, double cy,
			double R) {
		int i;
		int j;
		double alpha0;
		double diff0;
		double diff1;
		double h01;
		double h11;
		double h21;
		double h31;
		double h41;
		double h51;
		double h61;
		double h71;
		double h81;
		double h91;
		double sqrError = 0.0;
		alpha0 = 1.0 - params[0][0] - params[1][0] - params[2][0] - params[3][0] 
            - params[4][0] - params[5][0];
		for (i = 0; i < srcTransformed.length; i++) {
			for (j = 0; j < srcTransformed[i].length; j++) {
				h01 = srcTransformed[i][j][0] - cx;
				h11 = srcTransformed[i][j][1] - cy;
				h21 = Math.sqrt(h01*h01 + h11*h11)/R;
				h41 = alpha0 + params[0][0]*h21 + params[1][0]*h21*h21 +
					  params[2][0]*h21*h21*h21 + params[3][0]*h21*h21*h21*h21 +
					  params[4][0]*h21*h21*h21*h21*h21 + params[5][0]*h21*h21*h21*h21*h21*h21;
			    h21 = h41*h01 + cx;
				h31 = h41*h11 + cy;
				h01 = dstTransformed[i][j][0] - cx;
				h11 = dstTransformed[i][j][1] - cy;
				h41 = Math.sqrt(h01*h01 + h11*h11)/R;
				h51 = alpha0 + params[0][0]*h41 + params[1][0]*h41*h41 +
				      params[2][0]*h41*h41*h41 + params[3][0]*h41*h41*h41*h41 +
				      params[4][0]*h41*h41*h41*h41*h41 + params[5][0]*h41*h41*h41*h41*h41*h41;
				h61 = params[12+8*i][0]*h21 + params[13+8*i][0]*h31 + b3[i];
				h71 = ((params[6+8*i][0]*h21 + params[7+8*i][0]*h31 + params[8+8*i][0]) /h61 - cx)/h51 + cx;
				h81 = ((params[9+8*i][0]*h21 + params[10+8*i][0]*h31 + params[11+8*i][0])/h61 - cy)/h51 + cy;
				diff0 = dstTransformed[i][j][0] - h71;
				diff1 = dstTransformed[i][j][1] - h81;
				sqrError = sqrError + diff0*diff0 + diff1*diff1;
			}
		}
		// The factor 0.5 puts this value on the same scale as the quadratic model's predicted
		// reduction, which the acceptance ratio relies on.
		h91 = 0.5*sqrError;
		return h91;
	}
	
	/**
	 * Called by SwingWorker after doInBackground has finished; it only drops the input references,
	 * and the value returned by get() is unaffected.
	 */
	@Override
	public void done() {
		sourcePoints = null;
		targetPoints = null;
		distortionParams = null;
	}
	
	/**
	 * Runs off the event thread and returns whatever computeDistortion gives, including null after
	 * cancellation or failure.
	 */
	@Override
	protected Object doInBackground() {
		return computeDistortion();
	}
}
