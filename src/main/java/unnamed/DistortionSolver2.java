/*
 * Fits six radial distortion coefficients on a background Swing worker, so that source points
 * moved toward or away from a fixed centre by a polynomial in their normalised radius land on the
 * matching destination points. solveDistortion scales both point sets, the centre and the radius
 * by the inverse mean source distance from the centre. It then runs a dogleg trust-region loop
 * whose residuals, finite-difference Jacobian and trial errors all use the same model as rmsError
 * and halfSquaredError. Only the coefficients are refined: centre and radius stay fixed and are
 * scaled back before the ten-value result is returned. isCancelled is polled between stages, and
 * done clears the inputs once the worker finishes.
 */
package unnamed;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker, so get() yields an Object that is either the double[10] from solveDistortion or
 * null when cancellation was seen.
 */
public class DistortionSolver2 extends SwingWorker{
	/**
	 * Rows hold x at index 0 and y at index 1; destination row j is paired with source row j, so
	 * dstPoints needs at least as many rows as srcPoints.
	 */
	private double[][] srcPoints;
	private double[][] dstPoints;
	/**
	 * Read as centre x and y at 0 and 1, six coefficients at 3 to 8 and radius at 9; index 2 is
	 * not read.
	 */
	private double[] initParams;
	public DistortionSolver2(double[][] srcStart, double[][] dstStart, double[] initialParams){
		srcPoints = srcStart;
		dstPoints = dstStart;
		initParams = initialParams;
	}

	/**
	 * Returns the ten values in the initParams layout, with index 2 set to 1 minus the coefficient
	 * sum, or null at any cancellation checkpoint. It must run before done nulls the fields.
	 */
	protected double[] solveDistortion(){
		//*****normalize to mean distance from origin & identity rotation****//
		if(isCancelled()) {
			return null;
		}

		double[] oc = new double[2];
		oc[0] = initParams[0]; oc[1] = initParams[1];
        double r = initParams[9];

        int numparams = 6;
        double[][] c = new double[numparams][1];
		double inormconst = 1.0 / DistanceUtils.meanDistanceTo(srcPoints, oc);
		double[][] iTransmat = new double[][]{{inormconst, 0, 0}, {0, inormconst, 0}, {0, 0, 1}};
        iTransmat[0][2] = 0;
        iTransmat[1][2] = 0;
		// Points become homogeneous rows with w = 1 so the 3x3 matrix can scale them.
		double[][] isrcPoints = new double[srcPoints.length][3];
		for(int i = 0; i < srcPoints.length; i++){
			isrcPoints[i][0] = srcPoints[i][0]; isrcPoints[i][1] = srcPoints[i][1]; isrcPoints[i][2] = 1;
		}
		isrcPoints = MatrixOperations.transformPoints(iTransmat, isrcPoints);
        iTransmat = null;

		double[][] idTransmat = new double[][]{{inormconst, 0, 0}, {0, inormconst, 0}, {0, 0, 1}};
        idTransmat[0][2] = 0;
        idTransmat[1][2] = 0;
		
		if(isCancelled()) {
			return null;
		}

		double[][] idstPoints = new double[dstPoints.length][3];
		for(int i = 0; i < dstPoints.length; i++){
			idstPoints[i][0] = dstPoints[i][0]; idstPoints[i][1] = dstPoints[i][1]; idstPoints[i][2] = 1;
		}
		idstPoints = MatrixOperations.transformPoints(idTransmat, idstPoints);
        idTransmat = null;

		// Coefficients are loaded negated into a 6x1 column vector; the result writes c back at
		// indices 3 to 8 without negation.
		c[0][0] = -initParams[3]; c[1][0] = -initParams[4]; c[2][0] = -initParams[5]; c[3][0] = -initParams[6]; c[4][0] = -initParams[7]; c[5][0] = -initParams[8];
		// rp divides a distance by r, and both shrink by the same factor, so ip for every point
		// and the meaning of each coefficient are unchanged; only oc and r are converted back at
		// the end. Example: inormconst 0.01, a point 200 from the centre and r = 400 give rp = 0.5
		// before and after (2 / 4).
		oc[0] = oc[0] * inormconst; oc[1] = oc[1] * inormconst; r = r * inormconst;

//*****run dogleg trust-region iteration****//

		if(isCancelled()) {
			return null;
		}

		// Measured before zero coefficients are nudged, and used only to seed ierror.
		double ioriginalerror = rmsError(isrcPoints, idstPoints, c, oc, r);
		for(int i = 0; i < c.length; i++){
			if(c[i][0] == 0){
				c[i][0] = 1.E-5 / 1;
			}
		}
		// lambda is the trust radius on the coefficient step length; it doubles on very good steps
		// and halves on rejected ones.
		double lambda = 1.E-3;
		double ierror = ioriginalerror;
		double err = 0;

		if(isCancelled()) {
			return null;
		}

		for(int i = 0; i < 10000; i++){
			
			if(isCancelled()) {
				return null;
			}

			// err keeps the last accepted error, because ierror changes only when a step is
			// accepted.
			err = ierror;
			double[][] cj = new double[isrcPoints.length * 2][1];
			// k1 makes ip equal 1 at rp = 1, so any point exactly r from the centre maps to itself
			// whatever the coefficients are: 1 - sum(c) + sum(c * 1) = 1.
			double k1 = 1 - c[0][0] - c[1][0] - c[2][0] - c[3][0] - c[4][0] - c[5][0];
			for(int j = 0; j < isrcPoints.length; j++){
				double xprime_xp = (isrcPoints[j][0] - oc[0]);
				double yprime_yp = (isrcPoints[j][1] - oc[1]);
				double rp = Math.sqrt((xprime_xp * xprime_xp) + (yprime_yp * yprime_yp)) / r;
				
				double ip = k1 + (c[0][0] * rp) + (c[1][0] * rp * rp) + (c[2][0] * rp * rp * rp) + (c[3][0] * rp * rp * rp * rp)
                        + (c[4][0] * rp * rp * rp * rp * rp) + (c[5][0] * rp * rp * rp * rp * rp * rp);
				double ix = (ip * xprime_xp) + oc[0];
				double iy = (ip * yprime_yp) + oc[1];
				// Residuals are stacked x then y for each point, giving 2n rows that line up with
				// the Jacobian rows.
				cj[j * 2][0] = idstPoints[j][0] - ix;
				cj[j * 2 + 1][0] = idstPoints[j][1] - iy;
			}

			if(isCancelled()) {
				return null;
			}

			// numerical Jacobian of the model points by central differences
			double[][] iJ = new double[isrcPoints.length * 2][numparams];
			for(int j = 0; j < isrcPoints.length; j++){
				double xprime_xp = (isrcPoints[j][0] - oc[0]);
				double yprime_yp = (isrcPoints[j][1] - oc[1]);
				
				double rp = Math.sqrt((xprime_xp * xprime_xp) + (yprime_yp * yprime_yp)) / r;
				// These unperturbed terms are reused while one coefficient at a time is moved by
				// plus or minus k2coeff.
				double k2ip = c[0][0] * rp;
				double k3ip = c[1][0] * rp * rp;
				double k4ip = c[2][0] * rp * rp * rp;
				double k5ip = c[3][0] * rp * rp * rp * rp;
				double k6ip = c[4][0] * rp * rp * rp * rp * rp;
				double k7ip = c[5][0] * rp * rp * rp * rp * rp * rp;

				// The step is 1e-5 times the coefficient, or 1e-5 when it is zero, so 2 * k2coeff
				// is never zero; a negative coefficient gives a negative step whose sign cancels
				// in the quotient. Because ip is linear in each coefficient, each entry equals
				// (rp^k - 1) times the offset up to rounding, e.g. (rp - 1) * xprime_xp for c[0].
				double k2coeff = c[0][0] * 1.E-5;
				if(k2coeff == 0){
					k2coeff = 1.E-5 / 1;
				}
				double ipk2coeffplus = 1 - (c[0][0] + k2coeff) - c[1][0] - c[2][0] - c[3][0] - c[4][0] - c[5][0]
						+ (c[0][0] + k2coeff) * rp + k3ip + k4ip + k5ip + k6ip + k7ip;
				double ipk2coeffminus = 1 - (c[0][0] - k2coeff) - c[1][0] - c[2][0] - c[3][0] - c[4][0] - c[5][0]
						+ (c[0][0] - k2coeff) * rp + k3ip + k4ip + k5ip + k6ip + k7ip;
				iJ[j * 2][0] = (((ipk2coeffplus * xprime_xp) + oc[0]) - ((ipk2coeffminus * xprime_xp) + oc[0])) / (2 * k2coeff);
				iJ[j * 2 + 1][0] = (((ipk2coeffplus * yprime_yp) + oc[1]) - ((ipk2coeffminus * yprime_yp) + oc[1])) / (2 * k2coeff);
				
				k2coeff = c[1][0] * 1.E-5;
				if(k2coeff == 0){
					k2coeff = 1.E-5 / 1;
				}
				ipk2coeffplus = 1 - c[0][0] - (c[1][0] + k2coeff) - c[2][0] - c[3][0] - c[4][0] - c[5][0]
						+ k2ip + (c[1][0] + k2coeff) * rp * rp + k4ip + k5ip + k6ip + k7ip;
				ipk2coeffminus = 1 - c[0][0] - (c[1][0] - k2coeff) - c[2][0] - c[3][0] - c[4][0] - c[5][0]
						+ k2ip + (c[1][0] - k2coeff) * rp * rp + k4ip + k5ip + k6ip + k7ip;
				iJ[j * 2][1] = (((ipk2coeffplus * xprime_xp) + oc[0]) - ((ipk2coeffminus * xprime_xp) + oc[0])) / (2 * k2coeff);
				iJ[j * 2 + 1][1] = (((ipk2coeffplus * yprime_yp) + oc[1]) - ((ipk2coeffminus * yprime_yp) + oc[1])) / (2 * k2coeff);
				
				k2coeff = c[2][0] * 1.E-5;
				if(k2coeff == 0){
					k2coeff = 1.E-5 / 1;
				}
				ipk2coeffplus = 1 - c[0][0] - c[1][0] - (c[2][0] + k2coeff) - c[3][0] - c[4][0] - c[5][0]
						+ k2ip + k3ip + (c[2][0] + k2coeff) * rp * rp * rp + k5ip + k6ip + k7ip;
				ipk2coeffminus = 1 - c[0][0] - c[1][0] - (c[2][0] - k2coeff) - c[3][0] - c[4][0] - c[5][0]
						+ k2ip + k3ip + (c[2][0] - k2coeff) * rp * rp * rp + k5ip + k6ip + k7ip;
				iJ[j * 2][2] = (((ipk2coeffplus * xprime_xp) + oc[0]) - ((ipk2coeffminus * xprime_xp) + oc[0])) / (2 * k2coeff);
				iJ[j * 2 + 1][2] = (((ipk2coeffplus * yprime_yp) + oc[1]) - ((ipk2coeffminus * yprime_yp) + oc[1])) / (2 * k2coeff);
				
				k2coeff = c[3][0] * 1.E-5;
				if(k2coeff == 0){
					k2coeff = 1.E-5 / 1;
				}
				ipk2coeffplus = 1 - c[0][0] - c[1][0] - c[2][0] - (c[3][0] + k2coeff) - c[4][0] - c[5][0]
						+ k2ip + k3ip + k4ip + (c[3][0] + k2coeff) * rp * rp * rp * rp + k6ip + k7ip;
				ipk2coeffminus = 1 - c[0][0] - c[1][0] - c[2][0] - (c[3][0] - k2coeff) - c[4][0] - c[5][0]
						+ k2ip + k3ip + k4ip + (c[3][0] - k2coeff) * rp * rp * rp * rp + k6ip + k7ip;
				iJ[j * 2][3] = (((ipk2coeffplus * xprime_xp) + oc[0]) - ((ipk2coeffminus * xprime_xp) + oc[0])) / (2 * k2coeff);
				iJ[j * 2 + 1][3] = (((ipk2coeffplus * yprime_yp) + oc[1]) - ((ipk2coeffminus * yprime_yp) + oc[1])) / (2 * k2coeff);
				
				k2coeff = c[4][0] * 1.E-5;
				if(k2coeff == 0){
					k2coeff = 1.E-5 / 1;
				}
				ipk2coeffplus = 1 - c[0][0] - c[1][0] - c[2][0] - c[3][0] - (c[4][0] + k2coeff) - c[5][0]
						+ k2ip + k3ip + k4ip + k5ip + (c[4][0] + k2coeff) * rp * rp * rp * rp * rp + k7ip;
				ipk2coeffminus = 1 - c[0][0] - c[1][0] - c[2][0] - c[3][0] - (c[4][0] - k2coeff) - c[5][0]
						+ k2ip + k3ip + k4ip + k5ip + (c[4][0] - k2coeff) * rp * rp * rp * rp * rp + k7ip;
				iJ[j * 2][4] = (((ipk2coeffplus * xprime_xp) + oc[0]) - ((ipk2coeffminus * xprime_xp) + oc[0])) / (2 * k2coeff);
				iJ[j * 2 + 1][4] = (((ipk2coeffplus * yprime_yp) + oc[1]) - ((ipk2coeffminus * yprime_yp) + oc[1])) / (2 * k2coeff);

				k2coeff = c[5][0] * 1.E-5;
				if(k2coeff == 0){
					k2coeff = 1.E-5 / 1;
				}
				ipk2coeffplus = 1 - c[0][0] - c[1][0] - c[2][0] - c[3][0] - c[4][0] - (c[5][0] + k2coeff)
						+ k2ip + k3ip + k4ip + k5ip + k6ip + (c[5][0] + k2coeff) * rp * rp * rp * rp * rp * rp;
				ipk2coeffminus = 1 - c[0][0] - c[1][0] - c[2][0] - c[3][0] - c[4][0] - (c[5][0] - k2coeff)
						+ k2ip + k3ip + k4ip + k5ip + k6ip + (c[5][0] - k2coeff) * rp * rp * rp * rp * rp * rp;
				iJ[j * 2][5] = (((ipk2coeffplus * xprime_xp) + oc[0]) - ((ipk2coeffminus * xprime_xp) + oc[0])) / (2 * k2coeff);
				iJ[j * 2 + 1][5] = (((ipk2coeffplus * yprime_yp) + oc[1]) - ((ipk2coeffminus * yprime_yp) + oc[1])) / (2 * k2coeff);
			}
			
			if(isCancelled()) {
				return null;
			}

			// g is J transposed times (destination minus model), the negative gradient of
			// halfSquaredError. The trial point is c - iH_g with iaS = -(gTg / gTHg) * g, so the
			// Cauchy step moves c along +g, downhill.
			double[][] g = MatrixOperations.multiplyMatrices(MatrixOperations.transpose(iJ), cj, false, false);
            cj = null;
			double[][] gT = MatrixOperations.transpose(g);
			double[][] gTg = MatrixOperations.multiplyMatrices(gT, g, false, false);
            // iJTJ serves as the Gauss-Newton curvature matrix in gTHg, the Newton step and the
            // predicted reduction.
            double[][] iJTJ = MatrixOperations.multiplyMatrices(iJ, null, true, false);
            double[][] gTHg = MatrixOperations.multiplyMatrices(gT, MatrixOperations.multiplyMatrices(iJTJ, g, false, false), false, false);

            // steepest descent step (Cauchy point)
            double ig1 = -(gTg[0][0] / gTHg[0][0]);
            double[][] iaS = new double[c.length][1];
			for(int j = 0; j < c.length; j++){
				iaS[j][0] = ig1 * g[j][0];
			}

			double f1norm = DistanceUtils.normOfFirstColumn(iaS);
			
			boolean ihexSuccess = true;
			
			// A null inverse sends the step through the Cauchy-only branch below.
			double[][] ih = MatrixOperations.invertMatrix(iJTJ);
			if(ih == null) ihexSuccess = false;
			// dogleg step limited by the trust radius lambda
			double[][] iH_g = new double[c.length][1];
			if(ihexSuccess){
				// Negating H^-1 g puts the Gauss-Newton point in the same sign convention as iaS,
				// so both are subtracted from c.
				double[][] iJ_g = MatrixOperations.multiplyMatrices(ih, g, false, false);
				for(int j = 0; j < c.length; j++){
					iJ_g[j][0] = - iJ_g[j][0];
				}

				if(isCancelled()) {
					return null;
				}

				// When the Cauchy point already reaches the radius, it is rescaled to length
				// exactly lambda.
				if(f1norm >= lambda){
					for(int j = 0; j < c.length; j++){
						iH_g[j][0] = (lambda / f1norm) * iaS[j][0];
					}
				}
				else{
					double iaS_np[][] = new double[c.length][1];
					for(int j = 0; j < c.length; j++){
						iaS_np[j][0] = iJ_g[j][0] - iaS[j][0];
					}
					double iaS_np_dt = DistanceUtils.normOfFirstColumn(iaS_np);
					// Moves lambda - f1norm along the segment from the Cauchy point toward the
					// Gauss-Newton point, so the step stays within lambda; the cap 2 stops at the
					// Gauss-Newton point. Example: f1norm 0.4, lambda 1, segment 1.2 gives beta
					// 1.5, halfway; a segment of 0.3 gives 3, capped at 2.
					double iBeta = ((lambda - f1norm) / iaS_np_dt) + 1;
					if(iBeta > 2){
						iBeta = 2;
					}
					for(int j = 0; j < c.length; j++){
						iH_g[j][0] = iaS[j][0] + ((iBeta - 1) * iaS_np[j][0]);
					}
                    iaS_np = null;
				}
                iJ_g = null;
                ih = null;
			}
			else{
				
				if(isCancelled()) {
					return null;
				}

				// Without an inverse the step is the Cauchy point, truncated to lambda when
				// longer.
				if(f1norm >= lambda){
					for(int j = 0; j < c.length; j++){
						iH_g[j][0] = (lambda / f1norm) * iaS[j][0];
					}
				}
				else{
					double iBeta = 1;
					for(int j = 0; j < c.length; j++){
						iH_g[j][0] = iBeta * iaS[j][0];
					}
				}
            }

            double[][] iJtheta = MatrixOperations.transpose(iH_g);
            double[][] iThetaG = MatrixOperations.multiplyMatrices(iJtheta, g, false, false);
            double[][] iB = MatrixOperations.multiplyMatrices(iJtheta, MatrixOperations.multiplyMatrices(iJTJ, iH_g, false, false), false, false);
            // Predicted drop of half the squared error for the step -iH_g under the quadratic
            // model: -theta'g - 0.5 theta'H theta.
            double iact = -iThetaG[0][0] - (.5 * iB[0][0]);
            double[][] iMatrix = new double[c.length][c[0].length];

			for(int i1 = 0; i1 < iH_g.length; i1++){
				iMatrix[i1][0] = c[i1][0] - iH_g[i1][0];
			}

			if(isCancelled()) {
				return null;
			}

			// Actual drop in the same objective, compared with iact to judge the model.
			double icontrol = halfSquaredError(isrcPoints, idstPoints, c, oc, r) - halfSquaredError(isrcPoints, idstPoints, iMatrix, oc, r);
			double iratio = icontrol / iact;

			// Ratio above 0.25 accepts the step, above 0.75 also doubles lambda; between them the
			// radius stays. Example: actual 0.09 against predicted 0.1 gives 0.9, so accept and
			// double.
			if(iratio > 0.25){
				ierror = rmsError(isrcPoints, idstPoints, iMatrix, oc, r);
				if(iratio > 0.75){
					lambda = 2 * lambda;
				}
				c = iMatrix;
                iMatrix = null;
				// Stops on a relative error change below 1e-7; e.g. err 0.5000001 to ierror 0.5
				// gives 2e-7, so iteration continues.
				if(Math.abs((ierror - err) / ierror) < 1.E-7) {
					break;
				}
			}
			else{
                iMatrix = null;
				lambda = 0.5 * lambda;
				// A rejected step halves the radius; once it falls below 1e-10 the loop ends with
				// the last accepted coefficients.
				if(lambda < 1.E-10){
					break;
				}
			}
		}

        isrcPoints = null;
        idstPoints = null;

		// Undoes the normalisation of radius and centre; the coefficients need no conversion.
		r = r / inormconst;
		oc[0] = oc[0] / inormconst;
		oc[1] = oc[1] / inormconst;
		double[] iparams = new double[10];
		iparams[0] = oc[0]; iparams[1] = oc[1];
		iparams[2] = 1 - c[0][0] - c[1][0] - c[2][0] - c[3][0] - c[4][0] - c[5][0];
		iparams[3] = c[0][0];
		iparams[4] = c[1][0];
		iparams[5] = c[2][0];
		iparams[6] = c[3][0];
		iparams[7] = c[4][0];
		iparams[8] = c[5][0];
		iparams[9] = r;
		
		return iparams;
	}
	
	/**
	 * Square root of the mean squared distance between each destination point and its modelled
	 * source point; an empty array divides 0 by 0 and gives NaN.
	 */
	private static double rmsError(double[][] srcPoints, double[][] dstPoints, double c[][], double[] oc, double r){
		double rmsErr = 0.0;

        double k1 = 1 - c[0][0] - c[1][0] - c[2][0] - c[3][0] - c[4][0] - c[5][0];
        for(int i = 0; i < srcPoints.length; i++) {
            double xpr = srcPoints[i][0] - oc[0];
            double ypr = srcPoints[i][1] - oc[1];
            double rp = Math.sqrt((xpr * xpr) + (ypr * ypr)) / r;
            double ip = k1 + (c[0][0] * rp) + (c[1][0] * rp * rp) + (c[2][0] * rp * rp * rp) + (c[3][0] * rp * rp * rp * rp)
                    + (c[4][0] * rp * rp * rp * rp * rp) + (c[5][0] * rp * rp * rp * rp * rp * rp);
            double ix = (ip * xpr) + oc[0];
            double iy = (ip * ypr) + oc[1];
            double ixprime = dstPoints[i][0] - ix;
            double iyprime = dstPoints[i][1] - iy;

            rmsErr += (ixprime * ixprime) + (iyprime * iyprime);
        }
		
		rmsErr /= srcPoints.length;
		rmsErr = Math.sqrt(rmsErr);
		return rmsErr;
	}
	
	/**
	 * Half the summed squared residual, the objective whose decrease is compared with the
	 * quadratic prediction.
	 */
	private static double halfSquaredError(double[][] srcPoints, double[][] dstPoints, double c[][], double[] oc, double r){
		double sqErr = 0;

        double k1 = 1 - c[0][0] - c[1][0] - c[2][0] - c[3][0] - c[4][0] - c[5][0];
        for(int i = 0; i < srcPoints.length; i++) {
            double xpr = srcPoints[i][0] - oc[0];
            double ypr = srcPoints[i][1] - oc[1];
            double rp1 = (xpr * xpr) + (ypr * ypr);
            double rp = Math.sqrt(rp1) / r;
            double ip = k1 + (c[0][0] * rp) + (c[1][0] * rp * rp) + (c[2][0] * rp * rp * rp) + (c[3][0] * rp * rp * rp * rp)
                    + (c[4][0] * rp * rp * rp * rp * rp) + (c[5][0] * rp * rp * rp * rp * rp * rp);
            double ix = (ip * xpr) + oc[0];
            double iy = (ip * ypr) + oc[1];
            double ixprime = dstPoints[i][0] - ix;
            double iyprime = dstPoints[i][1] - iy;

            sqErr = sqErr + (ixprime * ixprime) + (iyprime * iyprime);
        }

		sqErr = 0.5 * sqErr;
		return sqErr;
	}

    @Override
    public void done() {
        srcPoints = null;
        dstPoints = null;
        initParams = null;
    }

    @Override
    protected Object doInBackground(){
        return solveDistortion();
    }
}
