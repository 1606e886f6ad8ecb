/*
 * Fits a radial distortion model to each of two matched point sets, plus a homography linking
 * them, and runs as a SwingWorker: doInBackground calls fitParameters, and done drops the input
 * arrays afterwards. fitParameters scales both point sets so that their mean distance from the
 * scaled image center is 1. It then seeds the distortion centers and small coefficients, gets a
 * starting homography from HomographyUtil, and refines 24 parameters with a trust-region dogleg
 * search driven by a central-difference Jacobian. computeCost gives the gain ratio that accepts or
 * rejects each step, and rmsError tracks convergence. The result is converted back to pixels and
 * returned as two 10-value model rows plus an error row; null means cancelled or failed, -1 too
 * few points, and 99999 a bound breach.
 */
package unnamed;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * Fits a radial lens distortion model for the source points and one for the target points,
 * together with a homography between them, so that the distance between corresponding
 * points in the source and target videos is minimized.
 * 
 * Uses an iterative trust-region search with bounds on the distortion centers.
 */
public class LensDistortionFitter extends SwingWorker {
	/**
	 * Each row holds one point, x at index 0 and y at index 1, in source pixel coordinates. Row i
	 * pairs with row i of targetPoints, and only those two columns are read.
	 */
	private double[][] sourcePoints;
	private double[][] targetPoints;
	/**
	 * The image sizes give the image center used for normalization and the half-diagonal that sets
	 * the distortion radius, so each size must match the video its points come from.
	 */
	private int sourceWidth;
	private int sourceHeight;
	private int targetWidth;
	private int targetHeight;

	/**
	 * Stores the arrays themselves, not copies, so the caller must not change them while the
	 * worker runs; done later clears these references.
	 */
	public LensDistortionFitter(double[][] sourcePoints, double[][] targetPoints, int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
		this.sourcePoints = sourcePoints;
		this.targetPoints = targetPoints;
		this.sourceWidth = sourceWidth;
		this.sourceHeight = sourceHeight;
		this.targetWidth = targetWidth;
		this.targetHeight = targetHeight;
	}

	/**
	 * Returns {source model, target model, {error}} or null. The whole fit works in normalized
	 * coordinates, and only the final conversion uses pixels. Callers tell outcomes apart by the
	 * error row: -1 for too few points, 99999 for a center or scale bound breach, and otherwise
	 * the RMS error in pixels.
	 */
	protected double[][] fitParameters() {
		//Return identity parameters if we don't have enough points
		if (sourcePoints.length <= 24) {
			//2 LensDistortion models plus 1 extra element, -1 means not enough points
			double[][] out = new double[3][]; 
			// Both model rows refer to the same IDENTITY_PARAMS array, so writing into one of them
			// changes the other.
			out[0] = LensDistortion.IDENTITY_PARAMS;
			out[1] = LensDistortion.IDENTITY_PARAMS; 
			out[2] = new double[1];
			out[2][0] = -1;
			return out;
		}

		// Index layout used throughout: 0-7 are the first eight homography entries in row order
		// (the last entry is held apart as h22 and never optimized), 8-9 the source distortion
		// center, 10-15 the source coefficients for r through r^6, 16-17 the target center, and
		// 18-23 the target coefficients.
		int numP = 24; //# of params total
		double[][] parameters = new double[numP][1]; //start values for parameters

		/*
		 * PREPROCESSING
		 */

		//Precondition the sourcePoints!

		// Normalization: scale so that the mean distance of the points from the image center is 1
		double[] sourceCenter = DistanceUtils.imageCenter(sourceWidth,sourceHeight);
		// Example: if the source points lie on average 400 px from the image center, the factor is
		// 0.0025. The matrix below scales about the origin rather than the center, so the center
		// scales by the same factor, and the mean distance to the scaled center becomes 1.
		double sourceNormalizationScalingFactor = (1 / DistanceUtils.meanDistanceTo(sourcePoints, sourceCenter));
		double[][] sourceNormalizationMat = new double[3][3];
		sourceNormalizationMat[0][0] = sourceNormalizationScalingFactor;
		sourceNormalizationMat[1][1] = sourceNormalizationScalingFactor;
		sourceNormalizationMat[2][2] = 1;
		sourceNormalizationMat[0][2] = 0;
		sourceNormalizationMat[1][2] = 0;
		// Kept for the final conversion, where it is the right-hand factor of the denormalized
		// homography.
		SimpleMatrix mat = new SimpleMatrix(sourceNormalizationMat);
		double[][] sPn = new double[sourcePoints.length][3];

		//initialize points
		for(int i = 0; i < sourcePoints.length; i++){
			sPn[i][0] = sourcePoints[i][0];
			sPn[i][1] = sourcePoints[i][1];
			// A homogeneous w of 1 lets the 3x3 normalization matrix act on the points by plain
			// multiplication.
			sPn[i][2] = 1;
		}
		//normalize points
		sPn = MatrixOperations.transformPoints(sourceNormalizationMat, sPn);

		//Same normalization for the target points
		double[] targetCenter = DistanceUtils.imageCenter(targetWidth,targetHeight);
		double targetNormalizationScalingFactor = (1 / DistanceUtils.meanDistanceTo(targetPoints, targetCenter));
		double[][] targetNormalizationMat = new double[3][3];
		targetNormalizationMat[0][0] = targetNormalizationScalingFactor;
		targetNormalizationMat[1][1] = targetNormalizationScalingFactor;
		targetNormalizationMat[2][2] = 1;
		targetNormalizationMat[0][2] = 0;
		targetNormalizationMat[1][2] = 0;

		SimpleMatrix targetMat = new SimpleMatrix(targetNormalizationMat);

		//We need this later for converting our normalized parameters to non-normalized
		SimpleMatrix inverseTargetMat;
		try {
			// The inverse is needed at the end as the left factor that maps the fitted
			// homography's output back to target pixels. If inversion throws, the method returns
			// null before any fitting.
			inverseTargetMat = targetMat.invert();
		} catch (SingularMatrixException e) {
			// Target normalization cannot be inverted
			return null;
		}
		// Indexed with the same i as sPn below, so targetPoints must have at least as many rows as
		// sourcePoints.
		double[][] tPn = new double[targetPoints.length][3];
		//initialize points
		for(int i = 0; i < targetPoints.length; i++){
			tPn[i][0] = targetPoints[i][0];
			tPn[i][1] = targetPoints[i][1];
			tPn[i][2] = 1;
		}
		//normalize points
		tPn = MatrixOperations.transformPoints(targetNormalizationMat, tPn);

		//distortion radius is the half-diagonal times the scaling factor
		double sRadius = sourceNormalizationScalingFactor * DistanceUtils.halfDiagonal(sourceWidth, sourceHeight);  
		// With these radii, the normalized radius r = distance / radius equals 1 at the scaled
		// half-diagonal, so the image corners sit at r = 1 in both models.
		double tRadius = targetNormalizationScalingFactor * DistanceUtils.halfDiagonal(targetWidth, targetHeight);

		// The distortion centers start at the scaled image centers, because a center moves with
		// the points when they are scaled.
		parameters[8][0] = sourceNormalizationScalingFactor * sourceCenter[0];
		parameters[9][0] = sourceNormalizationScalingFactor * sourceCenter[1];
		// The six coefficients alternate +0.0001 and -0.0001, so they sum to zero and the constant
		// term starts at exactly 1. The model therefore starts close to the identity: at r = 0.5
		// the scale is 1 + 0.0001*0.328125, about 1.000033.
		parameters[10][0] = 0.0001;
		parameters[11][0] = -0.0001;
		parameters[12][0] = 0.0001;
		parameters[13][0] = -0.0001;
		parameters[14][0] = 0.0001;
		parameters[15][0] = -0.0001;

		parameters[16][0] = targetNormalizationScalingFactor * targetCenter[0];
		parameters[17][0] = targetNormalizationScalingFactor * targetCenter[1];
		parameters[18][0] = 0.0001;
		parameters[19][0] = -0.0001;   
		parameters[20][0] = 0.0001;
		parameters[21][0] = -0.0001;
		parameters[22][0] = 0.0001;
		parameters[23][0] = -0.0001;

		//Error bounds on distortion centers
		double cErrorBound = 0.5; //centers may move by half the distortion radius
		// Each center coordinate may move half its radius from its start; for example, a
		// normalized radius of 1.5 allows 0.75 either way. An accepted step that leaves this box
		// ends the fit with the 99999 error.
		double xMin []= new double[2];
		double xMax []= new double[2];
		double yMin []= new double[2];
		double yMax []= new double[2];
		xMin[0] = parameters[8][0] - cErrorBound * sRadius;
		xMax[0] = parameters[8][0] + cErrorBound * sRadius;
		yMin[0] = parameters[9][0] - cErrorBound * sRadius;
		yMax[0] = parameters[9][0] + cErrorBound * sRadius;
		xMin[1] = parameters[16][0] - cErrorBound * tRadius; 
		xMax[1] = parameters[16][0] + cErrorBound * tRadius;
		yMin[1] = parameters[17][0] - cErrorBound * tRadius;
		yMax[1] = parameters[17][0] + cErrorBound * tRadius;

		//Maximum variation allowed in scaling factor
		final double scaleErrorBound = 1.0;

		// Compute distorted points from undistorted points
		double[][] sPd = new double[sPn.length][2];
		double[][] tPd = new double[tPn.length][2];

		// The constant term is 1 minus the coefficient sum, so the scale k0 + k1 r + ... + k6 r^6
		// is exactly 1 at r = 1 for any coefficients; points at the half-diagonal are never moved
		// by either model.
		double scaleFactor = 1-parameters[10][0]-parameters[11][0]-parameters[12][0]-parameters[13][0]-parameters[14][0]-parameters[15][0];
		double tScaleFactor = 1-parameters[18][0]-parameters[19][0]-parameters[20][0]-parameters[21][0]-parameters[22][0]-parameters[23][0];

		// Applies each radial model to its own points: offset from the center, scale by the
		// polynomial in normalized radius, shift back. The two distorted sets then feed the
		// starting homography estimate. tPn[i] is read with the source count, which again needs
		// matching row counts.
		for( int i = 0; i < sPn.length ; i++){
			double x = sPn[i][0] - parameters[8][0];
			double y = sPn[i][1] - parameters[9][0];
			double r = Math.sqrt(x*x+y*y)/sRadius;
			double rPrime = scaleFactor + parameters[10][0]*r+parameters[11][0]*r*r+parameters[12][0]*r*r*r
					+parameters[13][0]*r*r*r*r+parameters[14][0]*r*r*r*r*r+parameters[15][0]*r*r*r*r*r*r;
			sPd[i][0] = rPrime*x + parameters[8][0];
			sPd[i][1] = rPrime*y + parameters[9][0];
			double xT = tPn[i][0] - parameters[16][0];
			double yT = tPn[i][1] - parameters[17][0];
			double rT = Math.sqrt(xT*xT+yT*yT)/tRadius;
			double rPrimeT = tScaleFactor + parameters[18][0]*rT+parameters[19][0]*rT*rT+parameters[20][0]*rT*rT*rT
					+parameters[21][0]*rT*rT*rT*rT+parameters[22][0]*rT*rT*rT*rT*rT+parameters[23][0]*rT*rT*rT*rT*rT*rT;
			tPd[i][0] = rPrimeT*xT + parameters[16][0];
			tPd[i][1] = rPrimeT*yT + parameters[17][0];
		}

		// Use distorted points to fit homography
		double[][] homographyMat = HomographyUtil.estimateHomography(sPd, tPd); 

		//return null if no homography found
		if(homographyMat==null)
			return null;

		//splice homographyParameters into full parameter array
		parameters[0][0] = homographyMat[0][0];
		parameters[1][0] = homographyMat[0][1];
		parameters[2][0] = homographyMat[0][2];
		parameters[3][0] = homographyMat[1][0];
		parameters[4][0] = homographyMat[1][1];
		parameters[5][0] = homographyMat[1][2];
		parameters[6][0] = homographyMat[2][0];
		parameters[7][0] = homographyMat[2][1];

		// Only eight entries are optimized. The corner entry stays fixed as h22, which removes the
		// homography's free overall scale from the search.
		double h22 = homographyMat[2][2];

		// Initial parameters are set. (i.e. distortion centers, homography matrix, etc)
		double[][] p = parameters; 

		// Starting RMS error in normalized units; it becomes prevE in the first iteration for the
		// relative-change test.
		double e = rmsError(sPn, tPn, p, h22, sRadius, tRadius); 
		// Example: a homography entry of 1.2 gets a step of 1.2e-5 on each side. The coefficient
		// blocks fall back to an absolute 1e-5 when their value is exactly zero.
		double eH = .00001; // relative step for the central differences
		// Bounds the length of each step in the 24-dimensional normalized parameter space. It
		// halves after a poor step and doubles after a very good one.
		double del = .001; // trust region radius

		// Break if iteration reaches 10,000 iterations
		// Or reach convergence
		if(isCancelled()){
			return null;
		}
		// The loop ends after 10,000 iterations, on a tiny relative change in error, or when the
		// trust region shrinks below 1e-10. It can also return early on cancellation, which is
		// polled between each costly phase, or on a bound breach.
		for (int iteration = 0; iteration < 10000; iteration++) { 
			if(isCancelled()){
				return null;
			}
			//store previous error
			double prevE = e; 

			// R is the residual vector 
			double[][] R = new double[sPn.length * 2][1]; 

			//Compute first k-coefficient before entering loop over points
			double kParam1 = 1-p[10][0]-p[11][0]-p[12][0]-p[13][0]-p[14][0]-p[15][0];
			// Recomputed each iteration because p may have been replaced by the last accepted
			// step. R holds two rows per point, x then y, matching the Jacobian row layout.
			double tkParam1 = 1-p[18][0]-p[19][0]-p[20][0]-p[21][0]-p[22][0]-p[23][0];

			//Compute DISTORTED points and residual vector
			for (int jH = 0; jH < sPn.length; jH++ ) {

				// The source point is distorted about its center, mapped by the homography, then
				// divided by the target scale, so the result is compared with the observed target
				// point in the target model's undistorted frame.
				double x = sPn[jH][0] - p[8][0];
				double y = sPn[jH][1] - p[9][0];
				double r = Math.sqrt(x*x+y*y)/sRadius;
				double rPrime = kParam1 + p[10][0]*r+p[11][0]*r*r+p[12][0]*r*r*r
						+p[13][0]*r*r*r*r+p[14][0]*r*r*r*r*r+p[15][0]*r*r*r*r*r*r;
				double xPrime = rPrime*x + p[8][0];
				double yPrime = rPrime*y + p[9][0];

				double xT = tPn[jH][0] - p[16][0];
				double yT = tPn[jH][1] - p[17][0];
				double rT = Math.sqrt(xT*xT+yT*yT)/tRadius;
				double rPrimeT = tkParam1 + p[18][0]*rT+p[19][0]*rT*rT+p[20][0]*rT*rT*rT
						+p[21][0]*rT*rT*rT*rT+p[22][0]*rT*rT*rT*rT*rT+p[23][0]*rT*rT*rT*rT*rT*rT;
				// Projective denominator of the homography, with the fixed h22 as its constant
				// term.
				double w = p[6][0]*xPrime+p[7][0]*yPrime+h22;
				// The offset from the target center is divided by the target scale. That scale is
				// evaluated at the observed target point's radius rT, not at the mapped point.
				double xPrimeT = (((p[0][0]*xPrime+p[1][0]*yPrime+p[2][0])/w-p[16][0])/rPrimeT)+p[16][0];
				double yPrimeT = (((p[3][0]*xPrime+p[4][0]*yPrime+p[5][0])/w-p[17][0])/rPrimeT)+p[17][0];

				// Compute residual vector
				R[2*jH ][0] = tPn[jH][0] - xPrimeT;
				// The residual is observed minus modeled, so its entries shrink as the model
				// approaches the targets.
				R[2*jH+1 ][0] = tPn[jH][1] - yPrimeT;
			}

			if(isCancelled()){
				return null;
			}

			// JACOBIAN by central differences, two rows per point
			double[][] J = new double[2*sPn.length][numP];

			// Each column of J holds the derivative of one point's modeled x and y with respect to
			// one parameter, found by central differences; entries that are never written stay
			// zero.
			for (int iJ = 0; iJ < sPn.length; iJ++){
				// Holds the same value as kParam1 for every point; it serves as the unperturbed
				// constant term in the source perturbations below.
				double kBase = 1-p[10][0]-p[11][0]-p[12][0]-p[13][0]-p[14][0]-p[15][0];
				double tkBase = 1-p[18][0]-p[19][0]-p[20][0]-p[21][0]-p[22][0]-p[23][0];

				double x = sPn[iJ][0] - p[8][0];
				double y = sPn[iJ][1] - p[9][0];
				double r = Math.sqrt(x*x+y*y)/sRadius;
				double rPrime = kBase + p[10][0]*r+p[11][0]*r*r+p[12][0]*r*r*r
						+p[13][0]*r*r*r*r+p[14][0]*r*r*r*r*r+p[15][0]*r*r*r*r*r*r;
				double xPrime = rPrime*x + p[8][0];
				double yPrime = rPrime*y + p[9][0];

				double xT = tPn[iJ][0] - p[16][0];
				double yT = tPn[iJ][1] - p[17][0];
				double rT = Math.sqrt(xT*xT+yT*yT)/tRadius;
				double rPrimeT = tkBase + p[18][0]*rT+p[19][0]*rT*rT+p[20][0]*rT*rT*rT
						+p[21][0]*rT*rT*rT*rT+p[22][0]*rT*rT*rT*rT*rT+p[23][0]*rT*rT*rT*rT*rT*rT;
				// Base model quantities for this point. Each perturbation below changes one
				// parameter and recomputes only the parts that depend on it.
				double w = p[6][0]*xPrime+p[7][0]*yPrime+h22;

				double step;
				double xPlus, yPlus, xMinus, yMinus;
				double wPlus, wMinus;
				double sxPlus, syPlus, sxMinus, syMinus;
				double scalePlus, scaleMinus;
				double dShift, rS;

				// homography, x row
				step = p[0][0]*eH;
				// p0 to p2 enter only the numerator of the x output, so only the x row gets an
				// entry and the y row stays zero; p3 to p5 mirror this for y.
				xPlus = ((((p[0][0]+step)*xPrime+p[1][0]*yPrime+p[2][0])/w-p[16][0])/rPrimeT)+p[16][0];
				xMinus = ((((p[0][0]-step)*xPrime+p[1][0]*yPrime+p[2][0])/w-p[16][0])/rPrimeT)+p[16][0];
				J[2*iJ][0] = (xPlus-xMinus)/(2.0*step);

				step = p[1][0]*eH;
				xPlus = (((p[0][0]*xPrime+(p[1][0]+step)*yPrime+p[2][0])/w-p[16][0])/rPrimeT)+p[16][0];
				xMinus = (((p[0][0]*xPrime+(p[1][0]-step)*yPrime+p[2][0])/w-p[16][0])/rPrimeT)+p[16][0];
				J[2*iJ][1] = (xPlus-xMinus)/(2.0*step);

				step = p[2][0]*eH;
				xPlus = (((p[0][0]*xPrime+p[1][0]*yPrime+(p[2][0]+step))/w-p[16][0])/rPrimeT)+p[16][0];
				xMinus = (((p[0][0]*xPrime+p[1][0]*yPrime+(p[2][0]-step))/w-p[16][0])/rPrimeT)+p[16][0];
				J[2*iJ][2] = (xPlus-xMinus)/(2.0*step);

				// homography, y row
				step = p[3][0]*eH;
				yPlus = ((((p[3][0]+step)*xPrime+p[4][0]*yPrime+p[5][0])/w-p[17][0])/rPrimeT)+p[17][0];
				yMinus = ((((p[3][0]-step)*xPrime+p[4][0]*yPrime+p[5][0])/w-p[17][0])/rPrimeT)+p[17][0];
				J[2*iJ+1][3] = (yPlus-yMinus)/(2.0*step);

				step = p[4][0]*eH;
				yPlus = (((p[3][0]*xPrime+(p[4][0]+step)*yPrime+p[5][0])/w-p[17][0])/rPrimeT)+p[17][0];
				yMinus = (((p[3][0]*xPrime+(p[4][0]-step)*yPrime+p[5][0])/w-p[17][0])/rPrimeT)+p[17][0];
				J[2*iJ+1][4] = (yPlus-yMinus)/(2.0*step);

				step = p[5][0]*eH;
				yPlus = (((p[3][0]*xPrime+p[4][0]*yPrime+(p[5][0]+step))/w-p[17][0])/rPrimeT)+p[17][0];
				yMinus = (((p[3][0]*xPrime+p[4][0]*yPrime+(p[5][0]-step))/w-p[17][0])/rPrimeT)+p[17][0];
				J[2*iJ+1][5] = (yPlus-yMinus)/(2.0*step);

				// homography, projective row
				step = p[6][0]*eH;
				// p6 and p7 sit in the shared denominator w, so they affect both outputs and both
				// rows get entries.
				wPlus = (p[6][0]+step)*xPrime+p[7][0]*yPrime+h22;
				xPlus = (((p[0][0]*xPrime+p[1][0]*yPrime+p[2][0])/wPlus-p[16][0])/rPrimeT)+p[16][0];
				yPlus = (((p[3][0]*xPrime+p[4][0]*yPrime+p[5][0])/wPlus-p[17][0])/rPrimeT)+p[17][0];
				wMinus = (p[6][0]-step)*xPrime+p[7][0]*yPrime+h22;
				xMinus = (((p[0][0]*xPrime+p[1][0]*yPrime+p[2][0])/wMinus-p[16][0])/rPrimeT)+p[16][0];
				yMinus = (((p[3][0]*xPrime+p[4][0]*yPrime+p[5][0])/wMinus-p[17][0])/rPrimeT)+p[17][0];
				J[2*iJ][6] = (xPlus-xMinus)/(2.0*step);
				J[2*iJ+1][6] = (yPlus-yMinus)/(2.0*step);

				step = p[7][0]*eH;
				wPlus = p[6][0]*xPrime+(p[7][0]+step)*yPrime+h22;
				xPlus = (((p[0][0]*xPrime+p[1][0]*yPrime+p[2][0])/wPlus-p[16][0])/rPrimeT)+p[16][0];
				yPlus = (((p[3][0]*xPrime+p[4][0]*yPrime+p[5][0])/wPlus-p[17][0])/rPrimeT)+p[17][0];
				wMinus = p[6][0]*xPrime+(p[7][0]-step)*yPrime+h22;
				xMinus = (((p[0][0]*xPrime+p[1][0]*yPrime+p[2][0])/wMinus-p[16][0])/rPrimeT)+p[16][0];
				yMinus = (((p[3][0]*xPrime+p[4][0]*yPrime+p[5][0])/wMinus-p[17][0])/rPrimeT)+p[17][0];
				J[2*iJ][7] = (xPlus-xMinus)/(2.0*step);
				J[2*iJ+1][7] = (yPlus-yMinus)/(2.0*step);

				// source distortion center x
				step = p[8][0]*eH;
				// Moving the source center changes the offset from it, and therefore the radius
				// and the scale; the y offset is untouched for an x shift, and the shifted center
				// is added back.
				dShift = sPn[iJ][0] - (p[8][0]+step);
				rS = Math.sqrt(dShift*dShift+y*y)/sRadius;
				scalePlus = kBase + p[10][0]*rS+p[11][0]*rS*rS+p[12][0]*rS*rS*rS
						+p[13][0]*rS*rS*rS*rS+p[14][0]*rS*rS*rS*rS*rS+p[15][0]*rS*rS*rS*rS*rS*rS;
				sxPlus = scalePlus*dShift + (p[8][0]+step);
				syPlus = scalePlus*y + p[9][0];
				wPlus = p[6][0]*sxPlus+p[7][0]*syPlus+h22;
				xPlus = (((p[0][0]*sxPlus+p[1][0]*syPlus+p[2][0])/wPlus-p[16][0])/rPrimeT)+p[16][0];
				yPlus = (((p[3][0]*sxPlus+p[4][0]*syPlus+p[5][0])/wPlus-p[17][0])/rPrimeT)+p[17][0];
				dShift = sPn[iJ][0] - (p[8][0]-step);
				rS = Math.sqrt(dShift*dShift+y*y)/sRadius;
				scaleMinus = kBase + p[10][0]*rS+p[11][0]*rS*rS+p[12][0]*rS*rS*rS
						+p[13][0]*rS*rS*rS*rS+p[14][0]*rS*rS*rS*rS*rS+p[15][0]*rS*rS*rS*rS*rS*rS;
				sxMinus = scaleMinus*dShift + (p[8][0]-step);
				syMinus = scaleMinus*y + p[9][0];
				wMinus = p[6][0]*sxMinus+p[7][0]*syMinus+h22;
				xMinus = (((p[0][0]*sxMinus+p[1][0]*syMinus+p[2][0])/wMinus-p[16][0])/rPrimeT)+p[16][0];
				yMinus = (((p[3][0]*sxMinus+p[4][0]*syMinus+p[5][0])/wMinus-p[17][0])/rPrimeT)+p[17][0];
				J[2*iJ][8] = (xPlus-xMinus)/(2.0*step);
				J[2*iJ+1][8] = (yPlus-yMinus)/(2.0*step);

				// source distortion center y
				step = p[9][0]*eH;
				dShift = sPn[iJ][1] - (p[9][0]+step);
				rS = Math.sqrt(x*x+dShift*dShift)/sRadius;
				scalePlus = kBase + p[10][0]*rS+p[11][0]*rS*rS+p[12][0]*rS*rS*rS
						+p[13][0]*rS*rS*rS*rS+p[14][0]*rS*rS*rS*rS*rS+p[15][0]*rS*rS*rS*rS*rS*rS;
				sxPlus = scalePlus*x + p[8][0];
				syPlus = scalePlus*dShift + (p[9][0]+step);
				wPlus = p[6][0]*sxPlus+p[7][0]*syPlus+h22;
				xPlus = (((p[0][0]*sxPlus+p[1][0]*syPlus+p[2][0])/wPlus-p[16][0])/rPrimeT)+p[16][0];
				yPlus = (((p[3][0]*sxPlus+p[4][0]*syPlus+p[5][0])/wPlus-p[17][0])/rPrimeT)+p[17][0];
				dShift = sPn[iJ][1] - (p[9][0]-step);
				rS = Math.sqrt(x*x+dShift*dShift)/sRadius;
				scaleMinus = kBase + p[10][0]*rS+p[11][0]*rS*rS+p[12][0]*rS*rS*rS
						+p[13][0]*rS*rS*rS*rS+p[14][0]*rS*rS*rS*rS*rS+p[15][0]*rS*rS*rS*rS*rS*rS;
				sxMinus = scaleMinus*x + p[8][0];
				syMinus = scaleMinus*dShift + (p[9][0]-step);
				wMinus = p[6][0]*sxMinus+p[7][0]*syMinus+h22;
				xMinus = (((p[0][0]*sxMinus+p[1][0]*syMinus+p[2][0])/wMinus-p[16][0])/rPrimeT)+p[16][0];
				yMinus = (((p[3][0]*sxMinus+p[4][0]*syMinus+p[5][0])/wMinus-p[17][0])/rPrimeT)+p[17][0];
				J[2*iJ][9] = (xPlus-xMinus)/(2.0*step);
				J[2*iJ+1][9] = (yPlus-yMinus)/(2.0*step);

				// source distortion coefficients
				double sTerm1 = p[10][0]*r;
				// The unperturbed terms are cached, so each coefficient's perturbation rebuilds
				// the polynomial while changing only its own term.
				double sTerm2 = p[11][0]*r*r;
				double sTerm3 = p[12][0]*r*r*r;
				double sTerm4 = p[13][0]*r*r*r*r;
				double sTerm5 = p[14][0]*r*r*r*r*r;
				double sTerm6 = p[15][0]*r*r*r*r*r*r;

				// A relative step would be zero for a zero coefficient and give 0/0, so the
				// absolute eH is used instead.
				step = p[10][0]*eH;
				if (step == 0.0) {
					step = eH;
				}
				// The coefficient appears twice, in its own term and negated in the constant, so
				// the scale changes by step*(r - 1); these columns approach zero near r = 1.
				scalePlus = 1-(p[10][0]+step)-p[11][0]-p[12][0]-p[13][0]-p[14][0]-p[15][0]
						+(p[10][0]+step)*r+sTerm2+sTerm3+sTerm4+sTerm5+sTerm6;
				sxPlus = scalePlus*x + p[8][0];
				syPlus = scalePlus*y + p[9][0];
				wPlus = p[6][0]*sxPlus+p[7][0]*syPlus+h22;
				xPlus = (((p[0][0]*sxPlus+p[1][0]*syPlus+p[2][0])/wPlus-p[16][0])/rPrimeT)+p[16][0];
				yPlus = (((p[3][0]*sxPlus+p[4][0]*syPlus+p[5][0])/wPlus-p[17][0])/rPrimeT)+p[17][0];
				scaleMinus = 1-(p[10][0]-step)-p[11][0]-p[12][0]-p[13][0]-p[14][0]-p[15][0]
						+(p[10][0]-step)*r+sTerm2+sTerm3+sTerm4+sTerm5+sTerm6;
				sxMinus = scaleMinus*x + p[8][0];
				syMinus = scaleMinus*y + p[9][0];
				wMinus = p[6][0]*sxMinus+p[7][0]*syMinus+h22;
				xMinus = (((p[0][0]*sxMinus+p[1][0]*syMinus+p[2][0])/wMinus-p[16][0])/rPrimeT)+p[16][0];
				yMinus = (((p[3][0]*sxMinus+p[4][0]*syMinus+p[5][0])/wMinus-p[17][0])/rPrimeT)+p[17][0];
				J[2*iJ][10] = (xPlus-xMinus)/(2.0*step);
				J[2*iJ+1][10] = (yPlus-yMinus)/(2.0*step);

				step = p[11][0]*eH;
				if (step == 0.0) {
					step = eH;
				}
				scalePlus = 1-p[10][0]-(p[11][0]+step)-p[12][0]-p[13][0]-p[14][0]-p[15][0]
						+sTerm1+(p[11][0]+step)*r*r+sTerm3+sTerm4+sTerm5+sTerm6;
				sxPlus = scalePlus*x + p[8][0];
				syPlus = scalePlus*y + p[9][0];
				wPlus = p[6][0]*sxPlus+p[7][0]*syPlus+h22;
				xPlus = (((p[0][0]*sxPlus+p[1][0]*syPlus+p[2][0])/wPlus-p[16][0])/rPrimeT)+p[16][0];
				yPlus = (((p[3][0]*sxPlus+p[4][0]*syPlus+p[5][0])/wPlus-p[17][0])/rPrimeT)+p[17][0];
				scaleMinus = 1-p[10][0]-(p[11][0]-step)-p[12][0]-p[13][0]-p[14][0]-p[15][0]
						+sTerm1+(p[11][0]-step)*r*r+sTerm3+sTerm4+sTerm5+sTerm6;
				sxMinus = scaleMinus*x + p[8][0];
				syMinus = scaleMinus*y + p[9][0];
				wMinus = p[6][0]*sxMinus+p[7][0]*syMinus+h22;
				xMinus = (((p[0][0]*sxMinus+p[1][0]*syMinus+p[2][0])/wMinus-p[16][0])/rPrimeT)+p[16][0];
				yMinus = (((p[3][0]*sxMinus+p[4][0]*syMinus+p[5][0])/wMinus-p[17][0])/rPrimeT)+p[17][0];
				J[2*iJ][11] = (xPlus-xMinus)/(2.0*step);
				J[2*iJ+1][11] = (yPlus-yMinus)/(2.0*step);

				step = p[12][0]*eH;
				if (step == 0.0) {
					step = eH;
				}
				scalePlus = 1-p[10][0]-p[11][0]-(p[12][0]+step)-p[13][0]-p[14][0]-p[15][0]
						+sTerm1+sTerm2+(p[12][0]+step)*r*r*r+sTerm4+sTerm5+sTerm6;
				sxPlus = scalePlus*x + p[8][0];
				syPlus = scalePlus*y + p[9][0];
				wPlus = p[6][0]*sxPlus+p[7][0]*syPlus+h22;
				xPlus = (((p[0][0]*sxPlus+p[1][0]*syPlus+p[2][0])/wPlus-p[16][0])/rPrimeT)+p[16][0];
				yPlus = (((p[3][0]*sxPlus+p[4][0]*syPlus+p[5][0])/wPlus-p[17][0])/rPrimeT)+p[17][0];
				scaleMinus = 1-p[10][0]-p[11][0]-(p[12][0]-step)-p[13][0]-p[14][0]-p[15][0]
						+sTerm1+sTerm2+(p[12][0]-step)*r*r*r+sTerm4+sTerm5+sTerm6;
				sxMinus = scaleMinus*x + p[8][0];
				syMinus = scaleMinus*y + p[9][0];
				wMinus = p[6][0]*sxMinus+p[7][0]*syMinus+h22;
				xMinus = (((p[0][0]*sxMinus+p[1][0]*syMinus+p[2][0])/wMinus-p[16][0])/rPrimeT)+p[16][0];
				yMinus = (((p[3][0]*sxMinus+p[4][0]*syMinus+p[5][0])/wMinus-p[17][0])/rPrimeT)+p[17][0];
				J[2*iJ][12] = (xPlus-xMinus)/(2.0*step);
				J[2*iJ+1][12] = (yPlus-yMinus)/(2.0*step);

				step = p[13][0]*eH;
				if (step == 0.0) {
					step = eH;
				}
				scalePlus = 1-p[10][0]-p[11][0]-p[12][0]-(p[13][0]+step)-p[14][0]-p[15][0]
						+sTerm1+sTerm2+sTerm3+(p[13][0]+step)*r*r*r*r+sTerm5+sTerm6;
				sxPlus = scalePlus*x + p[8][0];
				syPlus = scalePlus*y + p[9][0];
				wPlus = p[6][0]*sxPlus+p[7][0]*syPlus+h22;
				xPlus = (((p[0][0]*sxPlus+p[1][0]*syPlus+p[2][0])/wPlus-p[16][0])/rPrimeT)+p[16][0];
				yPlus = (((p[3][0]*sxPlus+p[4][0]*syPlus+p[5][0])/wPlus-p[17][0])/rPrimeT)+p[17][0];
				scaleMinus = 1-p[10][0]-p[11][0]-p[12][0]-(p[13][0]-step)-p[14][0]-p[15][0]
						+sTerm1+sTerm2+sTerm3+(p[13][0]-step)*r*r*r*r+sTerm5+sTerm6;
				sxMinus = scaleMinus*x + p[8][0];
				syMinus = scaleMinus*y + p[9][0];
				wMinus = p[6][0]*sxMinus+p[7][0]*syMinus+h22;
				xMinus = (((p[0][0]*sxMinus+p[1][0]*syMinus+p[2][0])/wMinus-p[16][0])/rPrimeT)+p[16][0];
				yMinus = (((p[3][0]*sxMinus+p[4][0]*syMinus+p[5][0])/wMinus-p[17][0])/rPrimeT)+p[17][0];
				J[2*iJ][13] = (xPlus-xMinus)/(2.0*step);
				J[2*iJ+1][13] = (yPlus-yMinus)/(2.0*step);

				step = p[14][0]*eH;
				if (step == 0.0) {
					step = eH;
				}
				scalePlus = 1-p[10][0]-p[11][0]-p[12][0]-p[13][0]-(p[14][0]+step)-p[15][0]
						+sTerm1+sTerm2+sTerm3+sTerm4+(p[14][0]+step)*r*r*r*r*r+sTerm6;
				sxPlus = scalePlus*x + p[8][0];
				syPlus = scalePlus*y + p[9][0];
				wPlus = p[6][0]*sxPlus+p[7][0]*syPlus+h22;
				xPlus = (((p[0][0]*sxPlus+p[1][0]*syPlus+p[2][0])/wPlus-p[16][0])/rPrimeT)+p[16][0];
				yPlus = (((p[3][0]*sxPlus+p[4][0]*syPlus+p[5][0])/wPlus-p[17][0])/rPrimeT)+p[17][0];
				scaleMinus = 1-p[10][0]-p[11][0]-p[12][0]-p[13][0]-(p[14][0]-step)-p[15][0]
						+sTerm1+sTerm2+sTerm3+sTerm4+(p[14][0]-step)*r*r*r*r*r+sTerm6;
				sxMinus = scaleMinus*x + p[8][0];
				syMinus = scaleMinus*y + p[9][0];
				wMinus = p[6][0]*sxMinus+p[7][0]*syMinus+h22;
				xMinus = (((p[0][0]*sxMinus+p[1][0]*syMinus+p[2][0])/wMinus-p[16][0])/rPrimeT)+p[16][0];
				yMinus = (((p[3][0]*sxMinus+p[4][0]*syMinus+p[5][0])/wMinus-p[17][0])/rPrimeT)+p[17][0];
				J[2*iJ][14] = (xPlus-xMinus)/(2.0*step);
				J[2*iJ+1][14] = (yPlus-yMinus)/(2.0*step);

				step = p[15][0]*eH;
				if (step == 0.0) {
					step = eH;
				}
				scalePlus = 1-p[10][0]-p[11][0]-p[12][0]-p[13][0]-p[14][0]-(p[15][0]+step)
						+sTerm1+sTerm2+sTerm3+sTerm4+sTerm5+(p[15][0]+step)*r*r*r*r*r*r;
				sxPlus = scalePlus*x + p[8][0];
				syPlus = scalePlus*y + p[9][0];
				wPlus = p[6][0]*sxPlus+p[7][0]*syPlus+h22;
				xPlus = (((p[0][0]*sxPlus+p[1][0]*syPlus+p[2][0])/wPlus-p[16][0])/rPrimeT)+p[16][0];
				yPlus = (((p[3][0]*sxPlus+p[4][0]*syPlus+p[5][0])/wPlus-p[17][0])/rPrimeT)+p[17][0];
				scaleMinus = 1-p[10][0]-p[11][0]-p[12][0]-p[13][0]-p[14][0]-(p[15][0]-step)
						+sTerm1+sTerm2+sTerm3+sTerm4+sTerm5+(p[15][0]-step)*r*r*r*r*r*r;
				sxMinus = scaleMinus*x + p[8][0];
				syMinus = scaleMinus*y + p[9][0];
				wMinus = p[6][0]*sxMinus+p[7][0]*syMinus+h22;
				xMinus = (((p[0][0]*sxMinus+p[1][0]*syMinus+p[2][0])/wMinus-p[16][0])/rPrimeT)+p[16][0];
				yMinus = (((p[3][0]*sxMinus+p[4][0]*syMinus+p[5][0])/wMinus-p[17][0])/rPrimeT)+p[17][0];
				J[2*iJ][15] = (xPlus-xMinus)/(2.0*step);
				J[2*iJ+1][15] = (yPlus-yMinus)/(2.0*step);

				// target distortion center x
				step = p[16][0]*eH;
				// A target center shift changes only the inverse target scaling, so w and the
				// homography output stay at their base values.
				dShift = tPn[iJ][0] - (p[16][0]+step);
				rS = Math.sqrt(dShift*dShift+yT*yT)/tRadius;
				scalePlus = tkBase + p[18][0]*rS+p[19][0]*rS*rS+p[20][0]*rS*rS*rS
						+p[21][0]*rS*rS*rS*rS+p[22][0]*rS*rS*rS*rS*rS+p[23][0]*rS*rS*rS*rS*rS*rS;
				xPlus = (((p[0][0]*xPrime+p[1][0]*yPrime+p[2][0])/w-(p[16][0]+step))/scalePlus)+(p[16][0]+step);
				yPlus = (((p[3][0]*xPrime+p[4][0]*yPrime+p[5][0])/w-p[17][0])/scalePlus)+p[17][0];
				dShift = tPn[iJ][0] - (p[16][0]-step);
				rS = Math.sqrt(dShift*dShift+yT*yT)/tRadius;
				scaleMinus = tkBase + p[18][0]*rS+p[19][0]*rS*rS+p[20][0]*rS*rS*rS
						+p[21][0]*rS*rS*rS*rS+p[22][0]*rS*rS*rS*rS*rS+p[23][0]*rS*rS*rS*rS*rS*rS;
				xMinus = (((p[0][0]*xPrime+p[1][0]*yPrime+p[2][0])/w-(p[16][0]-step))/scaleMinus)+(p[16][0]-step);
				yMinus = (((p[3][0]*xPrime+p[4][0]*yPrime+p[5][0])/w-p[17][0])/scaleMinus)+p[17][0];
				J[2*iJ][16] = (xPlus-xMinus)/(2.0*step);
				J[2*iJ+1][16] = (yPlus-yMinus)/(2.0*step);

				// target distortion center y
				step = p[17][0]*eH;
				dShift = tPn[iJ][1] - (p[17][0]+step);
				rS = Math.sqrt(xT*xT+dShift*dShift)/tRadius;
				scalePlus = tkBase + p[18][0]*rS+p[19][0]*rS*rS+p[20][0]*rS*rS*rS
						+p[21][0]*rS*rS*rS*rS+p[22][0]*rS*rS*rS*rS*rS+p[23][0]*rS*rS*rS*rS*rS*rS;
				xPlus = (((p[0][0]*xPrime+p[1][0]*yPrime+p[2][0])/w-p[16][0])/scalePlus)+p[16][0];
				yPlus = (((p[3][0]*xPrime+p[4][0]*yPrime+p[5][0])/w-(p[17][0]+step))/scalePlus)+(p[17][0]+step);
				dShift = tPn[iJ][1] - (p[17][0]-step);
				rS = Math.sqrt(xT*xT+dShift*dShift)/tRadius;
				scaleMinus = tkBase + p[18][0]*rS+p[19][0]*rS*rS+p[20][0]*rS*rS*rS
						+p[21][0]*rS*rS*rS*rS+p[22][0]*rS*rS*rS*rS*rS+p[23][0]*rS*rS*rS*rS*rS*rS;
				xMinus = (((p[0][0]*xPrime+p[1][0]*yPrime+p[2][0])/w-p[16][0])/scaleMinus)+p[16][0];
				yMinus = (((p[3][0]*xPrime+p[4][0]*yPrime+p[5][0])/w-(p[17][0]-step))/scaleMinus)+(p[17][0]-step);
				J[2*iJ][17] = (xPlus-xMinus)/(2.0*step);
				J[2*iJ+1][17] = (yPlus-yMinus)/(2.0*step);

				// target distortion coefficients
				double tTerm1 = p[18][0]*rT;
				// The target coefficients only change the divisor applied after the homography, so
				// the base homography output is reused in every perturbation below.
				double tTerm2 = p[19][0]*rT*rT;
				double tTerm3 = p[20][0]*rT*rT*rT;
				double tTerm4 = p[21][0]*rT*rT*rT*rT;
				double tTerm5 = p[22][0]*rT*rT*rT*rT*rT;
				double tTerm6 = p[23][0]*rT*rT*rT*rT*rT*rT;

				step = p[18][0]*eH;
				if (step == 0.0) {
					step = eH;
				}
				scalePlus = 1-(p[18][0]+step)-p[19][0]-p[20][0]-p[21][0]-p[22][0]-p[23][0]
						+(p[18][0]+step)*rT+tTerm2+tTerm3+tTerm4+tTerm5+tTerm6;
				xPlus = (((p[0][0]*xPrime+p[1][0]*yPrime+p[2][0])/w-p[16][0])/scalePlus)+p[16][0];
				yPlus = (((p[3][0]*xPrime+p[4][0]*yPrime+p[5][0])/w-p[17][0])/scalePlus)+p[17][0];
				scaleMinus = 1-(p[18][0]-step)-p[19][0]-p[20][0]-p[21][0]-p[22][0]-p[23][0]
						+(p[18][0]-step)*rT+tTerm2+tTerm3+tTerm4+tTerm5+tTerm6;
				xMinus = (((p[0][0]*xPrime+p[1][0]*yPrime+p[2][0])/w-p[16][0])/scaleMinus)+p[16][0];
				yMinus = (((p[3][0]*xPrime+p[4][0]*yPrime+p[5][0])/w-p[17][0])/scaleMinus)+p[17][0];
				J[2*iJ][18] = (xPlus-xMinus)/(2.0*step);
				J[2*iJ+1][18] = (yPlus-yMinus)/(2.0*step);

				step = p[19][0]*eH;
				if (step == 0.0) {
					step = eH;
				}
				scalePlus = 1-p[18][0]-(p[19][0]+step)-p[20][0]-p[21][0]-p[22][0]-p[23][0]
						+tTerm1+(p[19][0]+step)*rT*rT+tTerm3+tTerm4+tTerm5+tTerm6;
				xPlus = (((p[0][0]*xPrime+p[1][0]*yPrime+p[2][0])/w-p[16][0])/scalePlus)+p[16][0];
				yPlus = (((p[3][0]*xPrime+p[4][0]*yPrime+p[5][0])/w-p[17][0])/scalePlus)+p[17][0];
				scaleMinus = 1-p[18][0]-(p[19][0]-step)-p[20][0]-p[21][0]-p[22][0]-p[23][0]
						+tTerm1+(p[19][0]-step)*rT*rT+tTerm3+tTerm4+tTerm5+tTerm6;
				xMinus = (((p[0][0]*xPrime+p[1][0]*yPrime+p[2][0])/w-p[16][0])/scaleMinus)+p[16][0];
				yMinus = (((p[3][0]*xPrime+p[4][0]*yPrime+p[5][0])/w-p[17][0])/scaleMinus)+p[17][0];
				J[2*iJ][19] = (xPlus-xMinus)/(2.0*step);
				J[2*iJ+1][19] = (yPlus-yMinus)/(2.0*step);

				step = p[20][0]*eH;
				if (step == 0.0) {
					step = eH;
				}
				scalePlus = 1-p[18][0]-p[19][0]-(p[20][0]+step)-p[21][0]-p[22][0]-p[23][0]
						+tTerm1+tTerm2+(p[20][0]+step)*rT*rT*rT+tTerm4+tTerm5+tTerm6;
				xPlus = (((p[0][0]*xPrime+p[1][0]*yPrime+p[2][0])/w-p[16][0])/scalePlus)+p[16][0];
				yPlus = (((p[3][0]*xPrime+p[4][0]*yPrime+p[5][0])/w-p[17][0])/scalePlus)+p[17][0];
				scaleMinus = 1-p[18][0]-p[19][0]-(p[20][0]-step)-p[21][0]-p[22][0]-p[23][0]
						+tTerm1+tTerm2+(p[20][0]-step)*rT*rT*rT+tTerm4+tTerm5+tTerm6;
				xMinus = (((p[0][0]*xPrime+p[1][0]*yPrime+p[2][0])/w-p[16][0])/scaleMinus)+p[16][0];
				yMinus = (((p[3][0]*xPrime+p[4][0]*yPrime+p[5][0])/w-p[17][0])/scaleMinus)+p[17][0];
				J[2*iJ][20] = (xPlus-xMinus)/(2.0*step);
				J[2*iJ+1][20] = (yPlus-yMinus)/(2.0*step);

				step = p[21][0]*eH;
				if (step == 0.0) {
					step = eH;
				}
				scalePlus = 1-p[18][0]-p[19][0]-p[20][0]-(p[21][0]+step)-p[22][0]-p[23][0]
						+tTerm1+tTerm2+tTerm3+(p[21][0]+step)*rT*rT*rT*rT+tTerm5+tTerm6;
				xPlus = (((p[0][0]*xPrime+p[1][0]*yPrime+p[2][0])/w-p[16][0])/scalePlus)+p[16][0];
				yPlus = (((p[3][0]*xPrime+p[4][0]*yPrime+p[5][0])/w-p[17][0])/scalePlus)+p[17][0];
				scaleMinus = 1-p[18][0]-p[19][0]-p[20][0]-(p[21][0]-step)-p[22][0]-p[23][0]
						+tTerm1+tTerm2+tTerm3+(p[21][0]-step)*rT*rT*rT*rT+tTerm5+tTerm6;
				xMinus = (((p[0][0]*xPrime+p[1][0]*yPrime+p[2][0])/w-p[16][0])/scaleMinus)+p[16][0];
				yMinus = (((p[3][0]*xPrime+p[4][0]*yPrime+p[5][0])/w-p[17][0])/scaleMinus)+p[17][0];
				J[2*iJ][21] = (xPlus-xMinus)/(2.0*step);
				J[2*iJ+1][21] = (yPlus-yMinus)/(2.0*step);

				step = p[22][0]*eH;
				if (step == 0.0) {
					step = eH;
				}
				scalePlus = 1-p[18][0]-p[19][0]-p[20][0]-p[21][0]-(p[22][0]+step)-p[23][0]
						+tTerm1+tTerm2+tTerm3+tTerm4+(p[22][0]+step)*rT*rT*rT*rT*rT+tTerm6;
				xPlus = (((p[0][0]*xPrime+p[1][0]*yPrime+p[2][0])/w-p[16][0])/scalePlus)+p[16][0];
				yPlus = (((p[3][0]*xPrime+p[4][0]*yPrime+p[5][0])/w-p[17][0])/scalePlus)+p[17][0];
				scaleMinus = 1-p[18][0]-p[19][0]-p[20][0]-p[21][0]-(p[22][0]-step)-p[23][0]
						+tTerm1+tTerm2+tTerm3+tTerm4+(p[22][0]-step)*rT*rT*rT*rT*rT+tTerm6;
				xMinus = (((p[0][0]*xPrime+p[1][0]*yPrime+p[2][0])/w-p[16][0])/scaleMinus)+p[16][0];
				yMinus = (((p[3][0]*xPrime+p[4][0]*yPrime+p[5][0])/w-p[17][0])/scaleMinus)+p[17][0];
				J[2*iJ][22] = (xPlus-xMinus)/(2.0*step);
				J[2*iJ+1][22] = (yPlus-yMinus)/(2.0*step);

				step = p[23][0]*eH;
				if (step == 0.0) {
					step = eH;
				}
				scalePlus = 1-p[18][0]-p[19][0]-p[20][0]-p[21][0]-p[22][0]-(p[23][0]+step)
						+tTerm1+tTerm2+tTerm3+tTerm4+tTerm5+(p[23][0]+step)*rT*rT*rT*rT*rT*rT;
				xPlus = (((p[0][0]*xPrime+p[1][0]*yPrime+p[2][0])/w-p[16][0])/scalePlus)+p[16][0];
				yPlus = (((p[3][0]*xPrime+p[4][0]*yPrime+p[5][0])/w-p[17][0])/scalePlus)+p[17][0];
				// constant term for the minus side of the last coefficient
				tkParam1 = 1-p[18][0]-p[19][0]-p[20][0]-p[21][0]-p[22][0]-(p[23][0]-step);
				// Reuses tkParam1 as scratch space for the minus-side constant. This has no effect
				// beyond this step, because tkParam1 is reassigned before its next read, either
				// after an accepted step or at the start of the next iteration.
				scaleMinus = tkParam1
						+tTerm1+tTerm2+tTerm3+tTerm4+tTerm5+(p[23][0]-step)*rT*rT*rT*rT*rT*rT;
				xMinus = (((p[0][0]*xPrime+p[1][0]*yPrime+p[2][0])/w-p[16][0])/scaleMinus)+p[16][0];
				yMinus = (((p[3][0]*xPrime+p[4][0]*yPrime+p[5][0])/w-p[17][0])/scaleMinus)+p[17][0];
				J[2*iJ][23] = (xPlus-xMinus)/(2.0*step);
				J[2*iJ+1][23] = (yPlus-yMinus)/(2.0*step);
			}//end for

			if(isCancelled()){
				return null;
			}

			//gradient and Gauss-Newton approximation of the Hessian
			double[][] g = MatrixOperations.multiplyMatrices(MatrixOperations.transpose(J), R, false, false);
			double[][] gT = MatrixOperations.transpose(g);
			double[][] gTg = MatrixOperations.multiplyMatrices(gT, g, false, false);

			//information matrix J^T J
			double[][] IM = MatrixOperations.multiplyMatrices(J, null, true, false);
			double[][] gTIMg = MatrixOperations.multiplyMatrices(gT,
					MatrixOperations.multiplyMatrices(IM, g, false, false), false, false);

			//steepest descent step
			double[][] hM = new double[p.length][1];
			for(int k = 0; k < p.length;k++){
				// The factor g^T g / g^T (J^T J) g minimizes the quadratic model along g. For
				// example, g^T g = 4 and g^T IM g = 8 give 0.5, so hM = -0.5 g.
				hM[k][0] = -(gTg[0][0]/gTIMg[0][0])*g[k][0];
			}

			// Length of the steepest-descent step; it decides whether that step is cut to the
			// trust region or extended toward the Gauss-Newton point.
			double nH = DistanceUtils.normOfFirstColumn(hM);
			boolean invertedMatrix = true;
			// A null result means the matrix could not be inverted and sends the step computation
			// to the branch that uses steepest descent only.
			double[][] inverseIM = 
					MatrixOperations.invertMatrix(IM);
			if(inverseIM == null){
				invertedMatrix = false;
			}
			double[][] hN = new double[p.length][1];

			//IF INVERSE, COMBINE STEEPEST DESCENT AND GAUSS-NEWTON STEPS
			if(invertedMatrix){ 
				//Gauss-Newton step
				double[][] hGN = MatrixOperations.multiplyMatrices(inverseIM, g, false, false);
				// After negation, hGN = -(J^T J)^-1 g, so p - hGN is the Gauss-Newton update.
				for (int k = 0; k < p.length; k++) {
					hGN[k][0] = -(hGN[k][0]);
				}

				if (isCancelled()) {
					return null;
				}

				// The steepest-descent step already reaches the boundary, so it is scaled to
				// length del exactly.
				if (nH >= del) {
					//steepest descent step cut back to the trust region
					double factor = del / nH;
					for (int k = 0; k < p.length; k++) {
						hN[k][0] = factor * hM[k][0];
					}
				} else {					
					double[][] t7 = new double[p.length][1];
					for(int iDelta = 0; iDelta < p.length; iDelta++){
						t7[iDelta][0] = hGN[iDelta][0] - hM[iDelta][0];
					}
					// Moves from hM toward hGN by the fraction (factor - 1) of the segment between
					// them. For example, nH = 0.0006, del = 0.001 and a segment length of 0.002
					// give factor 1.2, so hN = hM + 0.2*(hGN - hM). The cap at 2 stops exactly at
					// the Gauss-Newton step.
					double factor = (((del - nH) / DistanceUtils.normOfFirstColumn(t7)) + 1);
					if (factor > 2.0) {
						factor = 2.0;
					}
					for(int iDelta = 0; iDelta < p.length; iDelta++){
						hN[iDelta][0] = hM[iDelta][0] + (factor-1)*t7[iDelta][0];
					}
				}
			}else{
				//Matrix is not invertible, use the steepest descent step only
				if(isCancelled()){
					return null;
				}
				if(nH >= del){
					double factor = del / nH;
					for(int k = 0; k < p.length;k++){
						hN[k][0] = factor * hM[k][0];
					}
				}else{
					// A steepest-descent step shorter than the radius is used at full length.
					double factor = 1.0;
					for(int k = 0; k < p.length;k++){
						hN[k][0] = factor * hM[k][0];
					}
				}
			}//end else

			//predicted decrease of the model
			double[][] hNT = MatrixOperations.transpose(hN);
			double[][] t12 = MatrixOperations.multiplyMatrices(hNT, g, false, false);
			double[][] t13 = MatrixOperations.multiplyMatrices(hNT,
					MatrixOperations.multiplyMatrices(IM, hN, false, false), false, false);
			// The decrease that the quadratic model predicts for the step p - hN: -hN^T g - 0.5
			// hN^T (J^T J) hN.
			double dNom = -t12[0][0] - 0.5*t13[0][0];

			// The candidate goes into a fresh array and p is left intact, so a rejected step needs
			// no undo.
			double[][] aP = new double[p.length][p[0].length];
			for (int k = 0; k < hN.length;k++) {
				aP[k][0] = p[k][0] - hN[k][0];
			}

			if(isCancelled()){
				return null;
			}

			//ratio of actual to predicted decrease
			double theta = (computeCost(sPn, tPn, p, h22, sRadius, tRadius)
					- computeCost(sPn, tPn, aP, h22, sRadius, tRadius))/dNom;

			//if theta is above .25 the step is accepted, above .75 the trust region doubles,
			//otherwise the trust region is halved
			if (theta > 0.25f) {
				// theta is the actual cost decrease divided by the predicted one. Near 1 the
				// quadratic model is reliable, and theta is negative if the cost rose. The error
				// is updated only on acceptance, so prevE and e compare successive accepted
				// points.
				e = rmsError(sPn, tPn, aP, h22, sRadius, tRadius);
				if(theta > .75){
					del = 2.0f*del;
				}
				// From here on p is the accepted array, while parameters keeps the starting
				// values.
				p = aP;
				//catch center error
				if (p[8][0] < xMin[0] | p[8][0] > xMax[0] | p[9][0]
						< yMin[0] | p[9][0] > yMax[0] | p[16][0] < xMin[1] 
								| p[16][0] > xMax[1] | p[17][0] < yMin[1] 
										| p[17][0] > yMax[1]) { 
					// Reached when any center leaves its box; the non-short-circuit | evaluates
					// all eight comparisons. The returned 3x1 array has single zeros in its first
					// two rows and 99999 in the error slot.
					double[][] failed = new double[3][1];
					failed[2][0] = 99999.0;
					return failed;
				}
				//catch radial discrepancy
				kParam1 = 1-p[10][0]-p[11][0]-p[12][0]-p[13][0]-p[14][0]-p[15][0];
				tkParam1 = 1-p[18][0]-p[19][0]-p[20][0]-p[21][0]-p[22][0]-p[23][0];
				// |k0 - 1| equals the size of the coefficient sum, so this rejects accepted
				// coefficients summing to more than 1 or less than -1.
				if (Math.abs(kParam1-1) > scaleErrorBound | 
						Math.abs(tkParam1-1) > scaleErrorBound) {
					double[][] failed = new double[3][1];
					failed[2][0] = 99999.0;
					return failed;
				}
				//Break if relative change of the error is less than 10^-7
				if (Math.abs((e-prevE)/e) < 1e-7) {
					// Example: e going from 0.0100000 to 0.0099999995 is a relative change of
					// 5e-8, below 1e-7, so the loop stops.
					break;
				}
			} else {
				// On a rejected step p stays and the radius halves. Starting from 0.001, 24
				// straight halvings drop it below 1e-10 and end the loop (0.001/2^24 is about
				// 6e-11).
				del = 0.5f*del; 
				if (del < 1e-10) {
					break;
				}
			}
		}   // end iterative loop

		// Rebuilds the full 3x3 normalized homography, with the fixed h22 in the corner.
		double[][] H = new double[3][3];
		H[0][0] = p[0][0];
		H[0][1] = p[1][0];
		H[0][2] = p[2][0];
		H[1][0] = p[3][0];
		H[1][1] = p[4][0];
		H[1][2] = p[5][0];
		H[2][0] = p[6][0];
		H[2][1] = p[7][0];
		H[2][2] = h22;

		// In pixels the model sends source point s to T^-1 * H * S * s, where S and T are the
		// diagonal scaling matrices; folding them in gives a homography that works directly on
		// pixel coordinates.
		SimpleMatrix denormedH = 
				inverseTargetMat.mult(new SimpleMatrix(H)).mult(mat);

		// Entries 0-7 go back into the parameter layout, and norH[2][2] replaces h22 below because
		// the final error call on pixel points needs the denormalized corner entry.
		double[][] norH = MatrixOperations.simpleMatrixToArray(denormedH);

		double[][] denormedParameters = new double[p.length][1];
		denormedParameters[0][0] = norH[0][0];
		denormedParameters[1][0] = norH[0][1];
		denormedParameters[2][0] = norH[0][2];
		denormedParameters[3][0] = norH[1][0];
		denormedParameters[4][0] = norH[1][1];
		denormedParameters[5][0] = norH[1][2];
		denormedParameters[6][0] = norH[2][0];
		denormedParameters[7][0] = norH[2][1];

		//put the value of the denormalized homography in h22
		h22 = norH[2][2];

		//Denormalize the distortion centers and radii
		denormedParameters[8][0] = p[8][0]/sourceNormalizationScalingFactor;
		// Centers and radii are divided by their scaling factor to return to pixels.
		denormedParameters[9][0] = p[9][0]/sourceNormalizationScalingFactor;
		sRadius = sRadius/sourceNormalizationScalingFactor;
		// The coefficients carry over unchanged, because r is a distance divided by a radius and
		// both scale by the same factor.
		denormedParameters[10][0] = p[10][0];
		denormedParameters[11][0] = p[11][0];
		denormedParameters[12][0] = p[12][0];
		denormedParameters[13][0] = p[13][0];
		denormedParameters[14][0] = p[14][0];
		denormedParameters[15][0] = p[15][0];

		denormedParameters[16][0] = p[16][0]/targetNormalizationScalingFactor;
		denormedParameters[17][0] = p[17][0]/targetNormalizationScalingFactor;
		tRadius = tRadius/targetNormalizationScalingFactor;
		denormedParameters[18][0] = p[18][0];
		denormedParameters[19][0] = p[19][0];
		denormedParameters[20][0] = p[20][0];
		denormedParameters[21][0] = p[21][0];
		denormedParameters[22][0] = p[22][0];
		denormedParameters[23][0] = p[23][0];

		//Calculate the final error
		double rmsError = rmsError(sourcePoints, targetPoints, denormedParameters, 
				h22, sRadius, tRadius);

		//Transferring to more convenient format for LensDistortion constructor
		double[][] lensDistortionValues = new double[3][];
		// Each model row holds center x, center y, constant term, six coefficients, and radius in
		// pixels.
		lensDistortionValues[0] = new double[10];
		lensDistortionValues[1] = new double[10];
		lensDistortionValues[2] = new double[1];
		// The error is recomputed on the original pixel points, so it is reported in pixels rather
		// than normalized units.
		lensDistortionValues[2][0] = rmsError;

		lensDistortionValues[0][0] = denormedParameters[8][0];
		lensDistortionValues[0][1] = denormedParameters[9][0];
		// The constant term is stated explicitly as 1 minus the coefficient sum, matching what the
		// fit used.
		lensDistortionValues[0][2] = 1 - denormedParameters[10][0] - denormedParameters[11][0] - 
				denormedParameters[12][0] - denormedParameters[13][0] - denormedParameters[14][0] - denormedParameters[15][0];
		lensDistortionValues[0][3] = denormedParameters[10][0];
		lensDistortionValues[0][4] = denormedParameters[11][0];
		lensDistortionValues[0][5] = denormedParameters[12][0];
		lensDistortionValues[0][6] = denormedParameters[13][0];
		lensDistortionValues[0][7] = denormedParameters[14][0];
		lensDistortionValues[0][8] = denormedParameters[15][0];
		lensDistortionValues[0][9] = sRadius;

		lensDistortionValues[1][0] = denormedParameters[16][0];
		lensDistortionValues[1][1] = denormedParameters[17][0];
		lensDistortionValues[1][2] = 1 - denormedParameters[18][0] - denormedParameters[19][0] -
				denormedParameters[20][0] - denormedParameters[21][0] - denormedParameters[22][0] - denormedParameters[23][0];
		lensDistortionValues[1][3] = denormedParameters[18][0];
		lensDistortionValues[1][4] = denormedParameters[19][0];
		lensDistortionValues[1][5] = denormedParameters[20][0];
		lensDistortionValues[1][6] = denormedParameters[21][0];
		lensDistortionValues[1][7] = denormedParameters[22][0];
		lensDistortionValues[1][8] = denormedParameters[23][0];
		lensDistortionValues[1][9] = tRadius;

		// Normal result; the error slot holds a nonnegative RMS value, unlike the -1 and 99999 of
		// the early returns.
		return lensDistortionValues;
	}

	/**
	 * Computes root mean square error to get goodness of fit
	 * 
	 * @param points Source points
	 * @param targets Target points
	 * @param p Current parameters
	 * @param h22 Value at the h22 position of the homography
	 * @param sRadius Radius of distortion for source
	 * @param tRadius Radius of distortion for target
	 * @return RMS error
	 */
	private static double rmsError(double[][] points, double[][] targets, double[][] p, 
			double h22, double sRadius, double tRadius) {
		// Maps each source point through the source distortion, the homography and the inverse
		// target scaling, as the residual loop does, and returns sqrt(sum of squared point
		// distances / number of points). Example: residuals (3,4) and (0,0) give sqrt(25/2), about
		// 3.54.
		double error = 0;
		double kParam1 = 1-p[10][0]-p[11][0]-p[12][0]-p[13][0]-p[14][0]-p[15][0];
		double tkParam1 = 1-p[18][0]-p[19][0]-p[20][0]-p[21][0]-p[22][0]-p[23][0];
		// targets is indexed by the source index, so both arrays need the same row order and at
		// least as many target rows.
		for (int iJ = 0; iJ < points.length; iJ++) {

			double xS = points[iJ][0] - p[8][0];
			double yS = points[iJ][1] - p[9][0];
			double rS = Math.sqrt(xS*xS+yS*yS)/sRadius;

			double scaler = kParam1 + p[10][0]*rS+
					p[11][0]*rS*rS + p[12][0]*rS*rS*rS + p[13][0]*rS*rS*rS*rS
					+ p[14][0]*rS*rS*rS*rS*rS + p[15][0]*rS*rS*rS*rS*rS*rS;
			double pXD = scaler * xS + p[8][0];
			double pYD = scaler * yS + p[9][0];

			double xT = targets[iJ][0] - p[16][0];
			double yT = targets[iJ][1] - p[17][0];
			double rT = Math.sqrt(xT*xT+yT*yT)/tRadius;

			double tScaler = tkParam1 + p[18][0]*rT+
					p[19][0]*rT*rT + p[20][0]*rT*rT*rT + p[21][0]*rT*rT*rT*rT
					+ p[22][0]*rT*rT*rT*rT*rT + p[23][0]*rT*rT*rT*rT*rT*rT;

			double deltaX, deltaY;

			// Same mapping as the residual in fitParameters, with the sign flipped; squaring makes
			// the sign irrelevant.
			deltaX = ((p[0][0]*pXD+p[1][0]*pYD+p[2][0])/(p[6][0]*pXD+p[7][0]*pYD+h22) -
					p[16][0]) / tScaler + p[16][0] - targets[iJ][0];
			deltaY = ((p[3][0]*pXD+p[4][0]*pYD+p[5][0])/(p[6][0]*pXD+p[7][0]*pYD+h22) -
					p[17][0]) / tScaler + p[17][0] - targets[iJ][1];

			error += deltaX*deltaX + deltaY*deltaY;
		}

		// Divides by the number of points, not coordinates. An empty array gives 0/0, which is
		// NaN.
		error /= points.length;
		error = Math.sqrt(error);
		return error;
	}

	/**
	 * Computes the cost as half the sum of squared distances between the target points
	 * and the source points mapped through the model.
	 * 
	 * @param points Source points
	 * @param targets Target points
	 * @param p Current parameters
	 * @param h22 Value at the h22 position of the homography
	 * @param sRadius Radius of distortion for source
	 * @param tRadius Radius of distortion for target
	 * @return Cost
	 */
	private static double computeCost(double[][] points, double[][] targets, double[][] p, 
			double h22, double sRadius, double tRadius) {
		// compute error
		double kParam1 = 1-p[10][0]-p[11][0]-p[12][0]-p[13][0]-p[14][0]-p[15][0];
		// Uses the same mapping as rmsError but returns half the plain sum of squares, the form
		// whose quadratic model dNom predicts. For N points, cost = N * rms^2 / 2, so both give
		// the same ordering of parameter sets.
		double tkParam1 = 1-p[18][0]-p[19][0]-p[20][0]-p[21][0]-p[22][0]-p[23][0];
		double error = 0;

		for (int iJ = 0; iJ < points.length; iJ++) {

			double xS = points[iJ][0] - p[8][0];
			double yS = points[iJ][1] - p[9][0];
			double rS = Math.sqrt(xS*xS+yS*yS)/sRadius;

			double scaler = kParam1 + p[10][0]*rS+
					p[11][0]*rS*rS + p[12][0]*rS*rS*rS + p[13][0]*rS*rS*rS*rS
					+ p[14][0]*rS*rS*rS*rS*rS + p[15][0]*rS*rS*rS*rS*rS*rS;
			double pXD = scaler * xS + p[8][0];
			double pYD = scaler * yS + p[9][0];

			double xT = targets[iJ][0] - p[16][0];
			double yT = targets[iJ][1] - p[17][0];
			double rT = Math.sqrt(xT*xT+yT*yT)/tRadius;

			double tScaler = tkParam1 + p[18][0]*rT+
					p[19][0]*rT*rT + p[20][0]*rT*rT*rT + p[21][0]*rT*rT*rT*rT
					+ p[22][0]*rT*rT*rT*rT*rT + p[23][0]*rT*rT*rT*rT*rT*rT;

			double deltaX, deltaY;

			deltaX = ((p[0][0]*pXD+p[1][0]*pYD+p[2][0])/(p[6][0]*pXD+p[7][0]*pYD+h22) -
					p[16][0]) / tScaler + p[16][0] - targets[iJ][0];
			deltaY = ((p[3][0]*pXD+p[4][0]*pYD+p[5][0])/(p[6][0]*pXD+p[7][0]*pYD+h22) -
					p[17][0]) / tScaler + p[17][0] - targets[iJ][1];

			// Point distances are summed without normalizing by count, so the cost grows with the
			// number of points.
			error = error + deltaX * deltaX + deltaY * deltaY;
		}

		// The half matches the 0.5 factor in the predicted decrease, so theta compares like with
		// like.
		return error / 2;
	}

	/**
	 * SwingWorker calls done after doInBackground finishes. Clearing the fields drops this
	 * worker's references to the caller's arrays, and the result stays available through get().
	 */
	@Override
	public void done() {
		// cleanup
		sourcePoints = null;
		targetPoints = null;
	}

	/**
	 * Runs on the SwingWorker background thread; the returned array, or null, becomes the result
	 * of get().
	 */
	@Override
	protected Object doInBackground() {
		return fitParameters();
	}
}
