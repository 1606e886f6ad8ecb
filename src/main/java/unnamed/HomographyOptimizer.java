/*
 * Refines the planar homographies that map each non-reference view into a common reference frame
 * by minimizing squared point-transfer error with a trust-region Gauss-Newton (dogleg) loop, run
 * off the Swing event thread as a SwingWorker. doInBackground calls optimize, which remaps view
 * indices, scales all points and starting homographies by one isotropic factor, then repeatedly
 * builds residuals and a central-difference Jacobian, proposes a step and accepts or rejects it
 * using computeCost and computeRms. Each view's homography contributes eight free entries to a
 * flat parameter column, while its bottom-right entry sits in a separate array that the loop does
 * not change. The results are unscaled, packed with identity lens parameters per view, and done
 * releases the input references once the worker has finished.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * Raw SwingWorker: whatever optimize returns (the result array, or null on cancellation or a
 * singular scaling matrix) is what get() hands back to the caller, and isCancelled is polled
 * throughout the long loops so a cancel request ends the work early.
 */
public class HomographyOptimizer extends SwingWorker{
	
	/**
	 * One row per matched view pair: slots 0 and 1 hold Integer view numbers that are looked up in
	 * the remapped index table, and slots 6 and 7 hold double[][] point lists with x in column 0
	 * and y in column 1; the slot 7 list must have at least as many rows as the slot 6 list,
	 * because both are read with the same index k.
	 */
	private Object[][] viewData;
	/**
	 * Reference view in the original numbering; it is handed to FrameSelector for remapping and
	 * compared against original indices while the starting parameters are filled, whereas the
	 * residual and Jacobian code compares against the remapped newReference.
	 */
	private int referenceIndex;
	/**
	 * Starting homographies indexed by original view number, with at least numberOfPsis+1 entries;
	 * any null entry is overwritten in place with the identity, so optimize changes the caller's
	 * array.
	 */
	private double[][][] initialHomographies;
	
	/**
	 * Stores the three references as given without copying, so the arrays must stay unchanged by
	 * other threads while the worker runs.
	 */
	public HomographyOptimizer(Object[][] vd, int rI, double[][][] hom){
		viewData = vd;
		referenceIndex = rI;
		initialHomographies = hom;
	}

	/**
	 * Returns a four-entry array (per-view lens parameters, final RMS in original units, number of
	 * point pairs, per-view 3x3 homographies), a two-entry array when there are too few point
	 * pairs, or null when cancelled or when the scaling matrix cannot be inverted; callers must
	 * tell these cases apart by null and by length.
	 */
	protected Object[] optimize() {
		
		ConsolePanel.writeLine("Multiple View Uncalibrated no DDC Full, Not Same Camera: starting");
		

		//Remap the view indices
		
		Object[] selection = FrameSelector.remapStarIndices(viewData, referenceIndex);
		// Slot 0 maps each original view index to a 1-based remapped index, with 0 marking a view
		// that takes no part; loops below run from 0 up to and including numberOfPsis, so this
		// table needs numberOfPsis+1 entries.
		int[] viewIndexMap = (int[]) selection[0]; 
		int numberOfPsis = (Integer) selection[2];
		int numViews = (Integer) selection[1];         //number of frames or views
		int newReference = (Integer) selection[3];         //new reference index

		int numObs = 0;
		// Counts point pairs, one per row of each slot 6 list; each pair later yields two residual
		// rows, one for x and one for y.
		for (int i = 0; i < viewData.length; i++) numObs += ((double[][]) viewData[i][6]).length;	
		// Eight free entries per non-reference view; for example 4 views give (4-1)*8 = 24
		// parameters.
		int paramLength = (numViews-1)*8*1;
		
		// Requires strictly more point pairs than parameters: with 24 parameters, 24 pairs take
		// this exit and 25 do not. The early result has only two slots, every lens entry refers to
		// the same IDENTITY_PARAMS array, and 99999.0 occupies the RMS slot.
		if (numObs <= paramLength*1.0){
			Object[] result = new Object[2];
			double[][] finalLensParams = new double[numberOfPsis+1][];
			for (int i = 0; i <= numberOfPsis; i++){
				finalLensParams[i] =  LensDistortion.IDENTITY_PARAMS;
			}
			result[0] = finalLensParams;  	
			double[][] residuals = null;
			result[1] = 99999.0;
			return result;

		}
			
		
		// Column vector whose rows 8*v to 8*v+7 hold, row-major, the entries of remapped view v's
		// homography except [2][2]; entries for views skipped below stay at 0.
		double[][] param = new double[paramLength][1];
		double unit = 1.;
		
		// The scale factor s = 1/mean maps a length equal to mean onto 1, e.g. mean 4 gives s
		// 0.25; mean must be non-zero and finite, otherwise s is infinite or zero and every scaled
		// coordinate is unusable.
		double mean = DistanceUtils.meanFrameResidual(viewData);
		
		//Set up isotropic scaling matrix, which preserves aspect ratio and is centered at 0,0
		double s = unit/mean;
		// T = diag(s, s, 1) with zero translation, so the origin stays at 0,0 and only lengths
		// change.
		double[][] tMatrixArray = new double[3][3];
		tMatrixArray[0][0]=s;
		tMatrixArray[1][1]=s;
		tMatrixArray[2][2]=1.;
		tMatrixArray[0][2]=0;
		tMatrixArray[1][2]=0;
		SimpleMatrix tMatrix = new SimpleMatrix(tMatrixArray);		

		//Normalize pointsA coordinates
		double[][][] normalizedPointsA = new double[viewData.length][][]; 
		double[][][] transformedPointsA = new double[viewData.length][][];
		for (int i = 0; i < viewData.length; i++){
			// Each point is lifted to homogeneous [x, y, 1] so that transformPoints receives an
			// n-by-3 array.
			double[][] pointsA = (double[][]) viewData[i][6];
			normalizedPointsA[i] = new double[pointsA.length][3];
			for (int j = 0; j < pointsA.length; j++){
				normalizedPointsA[i][j][0] = pointsA[j][0];
				normalizedPointsA[i][j][1] = pointsA[j][1];
				normalizedPointsA[i][j][2] = 1;
			}
			pointsA = null;
			//Note: transformedPointsArray[viewIndex][starIndex][0, 1 or 2]
			transformedPointsA[i] = MatrixOperations.transformPoints(tMatrixArray, normalizedPointsA[i]); 
		}
		normalizedPointsA = null;
		
		//Set up an isotropic scaling matrix, which preserves aspect ratio and is centered at 0,0
		double[][] tPrimeMatrixArray = new double[3][3];
		// T' is built with the same s as T; that equality is what keeps [2][2] unchanged in the
		// scaled homographies and lets the final unscaling cancel the scaling exactly.
		s = unit/mean;
		tPrimeMatrixArray[0][0]=s;
		tPrimeMatrixArray[1][1]=s;
		tPrimeMatrixArray[2][2]=1.;
		tPrimeMatrixArray[0][2]=0;
		tPrimeMatrixArray[1][2]=0;
		SimpleMatrix tPrimeMatrix = new SimpleMatrix(tPrimeMatrixArray);		
		SimpleMatrix inverseTprimeMatrix = null;
		// Inverting diag(s, s, 1) fails only when s is zero; that case returns null, the same
		// value a cancelled run returns.
		try{
			inverseTprimeMatrix = tPrimeMatrix.invert();
		}catch (SingularMatrixException sme){		
			return null;
		}
		

		//Normalize pointsB coordinates
		double[][][] normalizedPointsB = new double[viewData.length][][]; 
		double[][][] transformedPointsB = new double[viewData.length][][];
		for (int i = 0; i < viewData.length; i++){
			// Second point list of each pair, scaled by T' so that both lists live in the same
			// normalized units.
			double[][] pointsB = (double[][]) viewData[i][7];
			normalizedPointsB[i] = new double[pointsB.length][3];
			for (int j = 0; j < pointsB.length; j++){
				normalizedPointsB[i][j][0] = pointsB[j][0];
				normalizedPointsB[i][j][1] = pointsB[j][1];
				normalizedPointsB[i][j][2] = 1;
			}
			pointsB = null;
			//Note: transformedPointsArray[viewIndex][starIndex][0, 1 or 2]
			transformedPointsB[i] = MatrixOperations.transformPoints(tPrimeMatrixArray, normalizedPointsB[i]); 
		}
		normalizedPointsB = null;
		
		//Set up the Homography parameter array, which doesn't contain the reference
				
		double[] h33Array = new double[numViews-1];

		for (int i = 0; i <= numberOfPsis; i++){
			// Converts the 1-based remapped index to a 0-based parameter block; views mapped to 0
			// become -1 and are skipped.
			int nDDi = viewIndexMap[i] - 1;
			if (nDDi < 0) continue;    //skip views without a mapped index
			
			// The reference is skipped by its original index, so it contributes no starting values
			// to param.
			if (i == referenceIndex) continue;
			// A missing start is replaced by the identity and written back into
			// initialHomographies, so later reads of that slot see the identity too.
			if (initialHomographies[i]== null){
				ConsolePanel.writeLine("Multiple View Uncalibrated no DDC Full, Not Same Camera: WARNING initial homography is null...");
				double[][] identity = new double[3][3];
				identity[0][0] = 1;
				identity[1][1] = 1;
				identity[2][2] = 1;
				initialHomographies[i] = identity;
				identity = null;
			}

			//Apply the scaling matrix to the homographies
			SimpleMatrix h = new SimpleMatrix(initialHomographies[i]);
			// Scales the start as T*H*T'^-1; element (i,j) becomes t_i*H_ij/t_j with t = (s, s,
			// 1). With s = 0.25 a translation entry [0][2] of 8 becomes 2, a perspective entry
			// [2][0] of 0.001 becomes 0.004, and the upper-left 2x2 block and [2][2] are
			// unchanged.
			h = tMatrix.mult(h);
			h = h.mult(inverseTprimeMatrix);
			double[][] hArray = MatrixOperations.simpleMatrixToArray(h);
			h = null;
			// Row-major packing: block offsets 0..2 are the first row, 3..5 the second, 6..7 the
			// first two entries of the third row.
			param[0+8*nDDi][0] = hArray[0][0];
			param[1+8*nDDi][0] = hArray[0][1];
			param[2+8*nDDi][0] = hArray[0][2];
			param[3+8*nDDi][0] = hArray[1][0];
			param[4+8*nDDi][0] = hArray[1][1];
			param[5+8*nDDi][0] = hArray[1][2];
			param[6+8*nDDi][0] = hArray[2][0];
			param[7+8*nDDi][0] = hArray[2][1];
			h33Array[nDDi] = hArray[2][2]; 
			hArray = null;
		}
	

		// epsilon is the relative finite-difference step, mu0 the starting trust radius in
		// normalized units, and maxIter the cap on outer iterations.
		double epsilon = 1e-05;
		double mu0 = 0.001;
		int maxIter = 1000;	
				
		double rms0 = 0;
		double mu = mu0; 				
		
		// Baseline RMS in normalized units; each accepted step replaces it and it is compared with
		// the previous value to detect convergence.
		rms0 = computeRms(transformedPointsA, transformedPointsB, param, h33Array, viewData, viewIndexMap, newReference); 			
		if (this.isCancelled()) return null;
	
		// Scratch matrices shared by every pass: A holds the homography of the view in slot 1
		// (inverted before use), B that of the view in slot 0, and res the transfer matrix
		// actually applied to the points; res may alias B or C.
		double[][] A = new double[3][3];
		double[][] B = new double[3][3];
		double[][] C = new double[3][3];
		double[][] res = new double[3][3];

		// Each iteration builds residuals, then the Jacobian, then a dogleg step, then accepts it
		// or shrinks the trust radius.
		for (int iter = 0; iter < maxIter; iter++){

			if (this.isCancelled()) return null;

			double residualCost = 0;				
			double distortedresidualCost = 0;
			
			// Keeps the RMS from before this iteration for the relative convergence test.
			double rms1 = rms0;	

			// Two rows per point pair, x at even rows and y at odd rows, in the same order the
			// Jacobian rows are written.
			double[][] residuals = new double[numObs*2][1];
			
			//compute residuals, all (x_i - x^_i)

			int currentObs = 0;
			for (int j = 0; j < transformedPointsA.length; j++){
				
				if (this.isCancelled()) return null;

				
				int nDDJ = viewIndexMap[(Integer) viewData[j][1]] - 1;
				int nDDI = viewIndexMap[(Integer) viewData[j][0]] - 1;
				
				//transform [x y 1]T coordinates of i in frame j with the homography matrix from
				//frame j to the reference frame Ir. These match the psi values of star i.

				// X_Ij_to_Ir = H^-1(Ij to Ir) in frame Ir
				// X_Ir are the psis in the reference frame

				if (nDDI == newReference){
					// First view is the reference, so the transfer matrix is the inverse of view
					// J's homography alone.
					A[0][0] = param[0+nDDJ*8][0];
					A[0][1] = param[1+nDDJ*8][0];
					A[0][2] = param[2+nDDJ*8][0];
					A[1][0] = param[3+nDDJ*8][0];
					A[1][1] = param[4+nDDJ*8][0];
					A[1][2] = param[5+nDDJ*8][0];
					A[2][0] = param[6+nDDJ*8][0];
					A[2][1] = param[7+nDDJ*8][0];
					A[2][2] = h33Array[nDDJ];
					C = MatrixOperations.invertMatrix(A);
					res = C;
				}
				else if (nDDJ == newReference){
					// Second view is the reference, so the transfer matrix is view I's homography
					// itself; res now aliases B.
					B[0][0] = param[0+nDDI*8][0];
					B[0][1] = param[1+nDDI*8][0];
					B[0][2] = param[2+nDDI*8][0];
					B[1][0] = param[3+nDDI*8][0];
					B[1][1] = param[4+nDDI*8][0];
					B[1][2] = param[5+nDDI*8][0];
					B[2][0] = param[6+nDDI*8][0];
					B[2][1] = param[7+nDDI*8][0];
					B[2][2] = h33Array[nDDI];
					res = B;
				}
				else if ((nDDJ != newReference) && (nDDI != newReference)){
					// Neither view is the reference, so the transfer matrix is inv(H_J)*H_I,
					// composing both blocks of param.
					A[0][0] = param[0+nDDJ*8][0];
					A[0][1] = param[1+nDDJ*8][0];
					A[0][2] = param[2+nDDJ*8][0];
					A[1][0] = param[3+nDDJ*8][0];
					A[1][1] = param[4+nDDJ*8][0];
					A[1][2] = param[5+nDDJ*8][0];
					A[2][0] = param[6+nDDJ*8][0];
					A[2][1] = param[7+nDDJ*8][0];
					A[2][2] = h33Array[nDDJ];
					double[][] Atemp = MatrixOperations.invertMatrix(A);
					
					B[0][0] = param[0+nDDI*8][0];
					B[0][1] = param[1+nDDI*8][0];
					B[0][2] = param[2+nDDI*8][0];
					B[1][0] = param[3+nDDI*8][0];
					B[1][1] = param[4+nDDI*8][0];
					B[1][2] = param[5+nDDI*8][0];
					B[2][0] = param[6+nDDI*8][0];
					B[2][1] = param[7+nDDI*8][0];
					B[2][2] = h33Array[nDDI];
					res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
					Atemp = null;
				}

				for (int k = 0; k < transformedPointsA[j].length; k++){
					
					if (this.isCancelled()) return null;
					
					//compute X_Ir = H^-1(Ii to Ir)*X_Ii
					double x1 = transformedPointsA[j][k][0];
					// Projective division by w; a w of zero makes the transferred coordinates
					// infinite or NaN.
					double y1 = transformedPointsA[j][k][1];
					double w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
					double x1Prime = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
					double y1Prime = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;

					// Residual is the observed second-list point minus the transferred first-list
					// point, in normalized units.
					residuals[(currentObs+k)*2][0]    = transformedPointsB[j][k][0] - x1Prime;
					residuals[(currentObs+k)*2 + 1][0]= transformedPointsB[j][k][1] - y1Prime;
					
				}
				

				// Advances by this pair's point count so later pairs land on the right residual
				// rows.
				currentObs = currentObs + transformedPointsA[j].length;		
			
			}
			
			
			if (this.isCancelled()) return null;
			
			//Compute the Jacobian - derivative of residual with respect to each parameter

			double[][] X = new double[numObs*2][paramLength];
			
			// eX is the difference between X_Ir and X^_Ir in camera i transformed into reference r frame
			//derivative of residual with respect to each parameter
	
			int rowIndex = 0;
			for (int j = 0; j < transformedPointsA.length; j++){
				
				if (this.isCancelled()) return null;

				for (int k = 0; k < transformedPointsA[j].length; k++){
					
					
					
					// Base matrices are rebuilt from param for every point; this also restores any
					// entry the previous point's last central difference left perturbed in A or B.
					int nDDJ = viewIndexMap[(Integer) viewData[j][1]] - 1;
					int nDDI = viewIndexMap[(Integer) viewData[j][0]] - 1;
					
					// Same three-way choice of transfer matrix as in the residual pass, so the
					// unperturbed projection matches the residuals.
					if (nDDI == newReference){
						A[0][0] = param[0+nDDJ*8][0];
						A[0][1] = param[1+nDDJ*8][0];
						A[0][2] = param[2+nDDJ*8][0];
						A[1][0] = param[3+nDDJ*8][0];
						A[1][1] = param[4+nDDJ*8][0];
						A[1][2] = param[5+nDDJ*8][0];
						A[2][0] = param[6+nDDJ*8][0];
						A[2][1] = param[7+nDDJ*8][0];
						A[2][2] = h33Array[nDDJ];
						C = MatrixOperations.invertMatrix(A);
						res = C;
					}
					else if (nDDJ == newReference){
						B[0][0] = param[0+nDDI*8][0];
						B[0][1] = param[1+nDDI*8][0];
						B[0][2] = param[2+nDDI*8][0];
						B[1][0] = param[3+nDDI*8][0];
						B[1][1] = param[4+nDDI*8][0];
						B[1][2] = param[5+nDDI*8][0];
						B[2][0] = param[6+nDDI*8][0];
						B[2][1] = param[7+nDDI*8][0];
						B[2][2] = h33Array[nDDI];
						res = B;
					}
					else if ((nDDJ != newReference) && (nDDI != newReference)){
						A[0][0] = param[0+nDDJ*8][0];
						A[0][1] = param[1+nDDJ*8][0];
						A[0][2] = param[2+nDDJ*8][0];
						A[1][0] = param[3+nDDJ*8][0];
						A[1][1] = param[4+nDDJ*8][0];
						A[1][2] = param[5+nDDJ*8][0];
						A[2][0] = param[6+nDDJ*8][0];
						A[2][1] = param[7+nDDJ*8][0];
						A[2][2] = h33Array[nDDJ];
						double[][] Atemp = MatrixOperations.invertMatrix(A);
						
						B[0][0] = param[0+nDDI*8][0];
						B[0][1] = param[1+nDDI*8][0];
						B[0][2] = param[2+nDDI*8][0];
						B[1][0] = param[3+nDDI*8][0];
						B[1][1] = param[4+nDDI*8][0];
						B[1][2] = param[5+nDDI*8][0];
						B[2][0] = param[6+nDDI*8][0];
						B[2][1] = param[7+nDDI*8][0];
						B[2][2] = h33Array[nDDI];
						res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
						Atemp = null;
					}

					//Differences eX =  X_Ir - X^_Ir in camera i transformed into reference r frame
					double x1 = transformedPointsA[j][k][0];
					double y1 = transformedPointsA[j][k][1];
					double w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
					
					// Compute derivatives of pointsA against the 8 parameters of each homography
					
					//delta is the step size
					double delta;

					//H00 (to reference frame r)				
					if (nDDJ != newReference){			

						// Step is relative to the entry, e.g. an entry of 2.0 gives delta 2e-5; a
						// zero entry falls back to epsilon/unit = 1e-5 so the step is never zero.
						delta = param[0+nDDJ*8][0]*epsilon;
						if (delta == 0) delta = epsilon/unit; 
		
						// positive (transform H00 by * (1 + epsilon) reference frame r)
						double x1Prime, y1Prime;
						
						if (nDDI == newReference){
							// The entry is perturbed in place in A, and the inverse is recomputed
							// for each side of the difference because the change enters through
							// inv(H_J).
							A[0][0] = param[0+nDDJ*8][0] + delta;
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							A[0][0] = param[0+nDDJ*8][0] + delta;
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
											
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1Prime = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1Prime = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						double x1t, y1t;
						
						// negative (transform H00 by * (1 - epsilon))
						if (nDDI == newReference){
							// The minus side reuses A with the same entry now at param - delta;
							// the entry is restored only by the next block.
							A[0][0] = param[0+nDDJ*8][0] - delta;
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							A[0][0] = param[0+nDDJ*8][0] - delta;
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
						
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1t = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1t = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;

						// Central difference (f(p+delta) - f(p-delta)) / (2*delta) of the
						// transferred point, not of the residual; since the residual is observed
						// minus transferred, these columns carry the opposite sign, which the step
						// formula below accounts for.
						X[(rowIndex+k)*2][0+nDDJ*8] = (x1Prime - x1t)/(2*delta);
						X[(rowIndex+k)*2+1][0+nDDJ*8] = (y1Prime - y1t)/(2*delta);
						
					}				

					
					//H01 (r frame)
					
					if (nDDJ != newReference){			
						
						delta = param[1+nDDJ*8][0]*epsilon;
						if (delta == 0) delta = epsilon/unit; 
						
						// (1 + epsilon)	
						
						double x1Prime, y1Prime;
						
						if (nDDI == newReference){
							// A[0][0] still holds param - delta from the previous block, so it is
							// reset before A[0][1] is perturbed; every later block resets its
							// predecessor the same way, so blocks cannot be reordered or removed
							// independently.
							A[0][0] = param[0+nDDJ*8][0];
							A[0][1] = param[1+nDDJ*8][0] + delta;
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							A[0][0] = param[0+nDDJ*8][0];
							A[0][1] = param[1+nDDJ*8][0] + delta;
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
											
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1Prime = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1Prime = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						double x1t, y1t;
						
						// (1 - epsilon)
						if (nDDI == newReference){
							A[0][1] = param[1+nDDJ*8][0] - delta;
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							A[0][1] = param[1+nDDJ*8][0] - delta;
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
						
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1t = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1t = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						X[(rowIndex+k)*2][1+nDDJ*8] = (x1Prime - x1t)/(2*delta);
						X[(rowIndex+k)*2+ 1][1+nDDJ*8] = (y1Prime - y1t)/(2*delta);	

					}

					
					//H02
					
					if (nDDJ != newReference){		
						
						delta = param[2+nDDJ*8][0]*epsilon;
						if (delta == 0) delta = epsilon/unit; 
		
						// positive (1 + epsilon)

						double x1Prime, y1Prime;
						
						if (nDDI == newReference){
							// Resets A[0][1] left by the previous block's minus side before
							// perturbing A[0][2].
							A[0][1] = param[1+nDDJ*8][0];
							A[0][2] = param[2+nDDJ*8][0] + delta;
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							A[0][1] = param[1+nDDJ*8][0];
							A[0][2] = param[2+nDDJ*8][0] + delta;
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
											
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1Prime = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1Prime = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						double x1t, y1t;
						
						// negative (1 - epsilon)
						if (nDDI == newReference){
							A[0][2] = param[2+nDDJ*8][0] - delta;
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							A[0][2] = param[2+nDDJ*8][0] - delta;
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
						
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1t = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1t = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						X[(rowIndex+k)*2][2+nDDJ*8] = (x1Prime - x1t)/(2*delta);
						X[(rowIndex+k)*2+ 1][2+nDDJ*8] = (y1Prime - y1t)/(2*delta);	

					}	

					
					//H10
					
					if (nDDJ != newReference){
						
						delta = param[3+nDDJ*8][0]*epsilon;
						if (delta == 0) delta = epsilon/unit; 
		
						// positive (1 + epsilon)
						double x1Prime, y1Prime;
						
						if (nDDI == newReference){
							// Resets A[0][2] before perturbing A[1][0].
							A[0][2] = param[2+nDDJ*8][0];
							A[1][0] = param[3+nDDJ*8][0] + delta;
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							A[0][2] = param[2+nDDJ*8][0];
							A[1][0] = param[3+nDDJ*8][0] + delta;
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
											
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1Prime = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1Prime = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						double x1t, y1t;
						
						// negative (1 - epsilon)
						if (nDDI == newReference){
							A[1][0] = param[3+nDDJ*8][0] - delta;
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							A[1][0] = param[3+nDDJ*8][0] - delta;
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
						
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1t = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1t = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						X[(rowIndex+k)*2][3+nDDJ*8] = (x1Prime - x1t)/(2*delta);
						X[(rowIndex+k)*2+ 1][3+nDDJ*8] = (y1Prime - y1t)/(2*delta);
						
					}
					
					//H11

					
					if (nDDJ != newReference){	
						delta = param[4+nDDJ*8][0]*epsilon;
						if (delta == 0) delta = epsilon/unit; 
		
						// positive (1 + epsilon)
						double x1Prime, y1Prime;
						
						if (nDDI == newReference){
							// Resets A[1][0] before perturbing A[1][1].
							A[1][0] = param[3+nDDJ*8][0];
							A[1][1] = param[4+nDDJ*8][0] + delta;
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							A[1][0] = param[3+nDDJ*8][0];
							A[1][1] = param[4+nDDJ*8][0] + delta;
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
											
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1Prime = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1Prime = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						double x1t, y1t;
						
						// negative (1 - epsilon)
						if (nDDI == newReference){
							A[1][1] = param[4+nDDJ*8][0] - delta;
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							A[1][1] = param[4+nDDJ*8][0] - delta;
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
						
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1t = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1t = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						X[(rowIndex+k)*2][4+nDDJ*8] = (x1Prime - x1t)/(2*delta);
						X[(rowIndex+k)*2+ 1][4+nDDJ*8] = (y1Prime - y1t)/(2*delta);	
					}
					
					//H12
					
					// r frame
					
					if (nDDJ != newReference){	
						delta = param[5+nDDJ*8][0]*epsilon;
						if (delta == 0) delta = epsilon/unit; 
		
						double x1Prime, y1Prime;
						
						if (nDDI == newReference){
							// Resets A[1][1] before perturbing A[1][2].
							A[1][1] = param[4+nDDJ*8][0];
							A[1][2] = param[5+nDDJ*8][0] + delta;
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							A[1][1] = param[4+nDDJ*8][0];
							A[1][2] = param[5+nDDJ*8][0] + delta;
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
											
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1Prime = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1Prime = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						double x1t, y1t;
						
						// negative (1 - epsilon)
						if (nDDI == newReference){
							A[1][2] = param[5+nDDJ*8][0] - delta;
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							A[1][2] = param[5+nDDJ*8][0] - delta;
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
						
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1t = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1t = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						X[(rowIndex+k)*2][5+nDDJ*8] = (x1Prime - x1t)/(2*delta);
						X[(rowIndex+k)*2+ 1][5+nDDJ*8] = (y1Prime - y1t)/(2*delta);
					}
					
					//H20
					
					if (nDDJ != newReference){			
					
						delta = param[6+nDDJ*8][0]*epsilon;
						if (delta == 0) delta = epsilon/unit; 
		
						//  + delta
						double x1Prime, y1Prime;
						
						if (nDDI == newReference){
							// Resets A[1][2] before perturbing A[2][0].
							A[1][2] = param[5+nDDJ*8][0];
							A[2][0] = param[6+nDDJ*8][0] + delta;
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							A[1][2] = param[5+nDDJ*8][0];
							A[2][0] = param[6+nDDJ*8][0] + delta;
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
											
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1Prime = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1Prime = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						double x1t, y1t;
						
						// negative (1 - epsilon)
						if (nDDI == newReference){
							A[2][0] = param[6+nDDJ*8][0] - delta;
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							A[2][0] = param[6+nDDJ*8][0] - delta;
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
						
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1t = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1t = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						X[(rowIndex+k)*2][6+nDDJ*8] = (x1Prime - x1t)/(2*delta);
						X[(rowIndex+k)*2+ 1][6+nDDJ*8] = (y1Prime - y1t)/(2*delta);
						
					}
						
					//H21
					
					if (nDDJ != newReference){			

						delta = param[7+nDDJ*8][0]*epsilon;
						if (delta == 0) delta = epsilon/unit; 
		
						// positive (1 + epsilon)
						double x1Prime, y1Prime;
						
						if (nDDI == newReference){
							A[2][0] = param[6+nDDJ*8][0];
							A[2][1] = param[7+nDDJ*8][0] + delta;
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							A[2][0] = param[6+nDDJ*8][0];
							A[2][1] = param[7+nDDJ*8][0] + delta;
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
											
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1Prime = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1Prime = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						double x1t, y1t;
						
						// negative (1 - epsilon)
						if (nDDI == newReference){
							A[2][1] = param[7+nDDJ*8][0] - delta;
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							A[2][1] = param[7+nDDJ*8][0] - delta;
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
						
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1t = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1t = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;	
						
						X[(rowIndex+k)*2][7+nDDJ*8] = (x1Prime - x1t)/(2*delta);
						X[(rowIndex+k)*2+ 1][7+nDDJ*8] = (y1Prime - y1t)/(2*delta);
	
						}
					
					
					//Parameters of the homography of view nDDI
						
					if (nDDI != newReference){	
																			
						//H00 (to reference frame r)				

						delta = param[0+nDDI*8][0]*epsilon;
						if (delta == 0) delta = epsilon/unit; 

						// positive (1 + epsilon)
						double x1Prime, y1Prime;
						
						if (nDDI == newReference){
							A[2][1] = param[7+nDDJ*8][0];
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							B[0][0] = param[0+nDDI*8][0] + delta;
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							A[2][1] = param[7+nDDJ*8][0];
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							// Here the unperturbed inv(H_J) is multiplied with the perturbed B on
							// each side of the difference.
							B[0][0] = param[0+nDDI*8][0] + delta;
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
					
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1Prime = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1Prime = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						double x1t, y1t;
						
						// negative (1 - epsilon)
						if (nDDI == newReference){
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							B[0][0] = param[0+nDDI*8][0] - delta;
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							B[0][0] = param[0+nDDI*8][0] - delta;
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}

						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1t = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1t = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						// Columns for view I's block; a pair whose views are both non-reference
						// fills 16 columns per row pair, otherwise 8.
						X[(rowIndex+k)*2][0+nDDI*8] = (x1Prime - x1t)/(2*delta);
						X[(rowIndex+k)*2+ 1][0+nDDI*8] = (y1Prime - y1t)/(2*delta);	
					}	
				
					if (nDDI != newReference){

						//H01

						delta = param[1+nDDI*8][0]*epsilon;
						if (delta == 0) delta = epsilon/unit; 
		
						// positive (1 + epsilon)
						double x1Prime, y1Prime;
						
						if (nDDI == newReference){
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							B[0][0] = param[0+nDDI*8][0];
							B[0][1] = param[1+nDDI*8][0] + delta;
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							B[0][0] = param[0+nDDI*8][0];
							B[0][1] = param[1+nDDI*8][0] + delta;
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
											
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1Prime = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1Prime = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						double x1t, y1t;
						
						// negative (1 - epsilon)
						if (nDDI == newReference){
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							B[0][1] = param[1+nDDI*8][0] - delta;
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							B[0][1] = param[1+nDDI*8][0] - delta;
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
						
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1t = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1t = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						X[(rowIndex+k)*2][1+nDDI*8] = (x1Prime - x1t)/(2*delta);
						X[(rowIndex+k)*2+ 1][1+nDDI*8] = (y1Prime - y1t)/(2*delta);
					}

					if (nDDI != newReference){

						//H02

						delta = param[2+nDDI*8][0]*epsilon;
						if (delta == 0) delta = epsilon/unit; 
		
						// positive (1 + epsilon)
						double x1Prime, y1Prime;
						
						if (nDDI == newReference){
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							// Resets B[0][1] before perturbing B[0][2].
							B[0][1] = param[1+nDDI*8][0];
							B[0][2] = param[2+nDDI*8][0] + delta;
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							B[0][1] = param[1+nDDI*8][0];
							B[0][2] = param[2+nDDI*8][0] + delta;
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
											
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1Prime = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1Prime = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						double x1t, y1t;
						
						// negative (1 - epsilon)
						if (nDDI == newReference){
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							B[0][2] = param[2+nDDI*8][0] - delta;
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							B[0][2] = param[2+nDDI*8][0] - delta;
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
						
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1t = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1t = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						X[(rowIndex+k)*2][2+nDDI*8] = (x1Prime - x1t)/(2*delta);
						X[(rowIndex+k)*2+ 1][2+nDDI*8] = (y1Prime - y1t)/(2*delta);
					}

					if (nDDI != newReference){

						//H10

						delta = param[3+nDDI*8][0]*epsilon;
						if (delta == 0) delta = epsilon/unit; 
		
						// positive (1 + epsilon)
						double x1Prime, y1Prime;
						
						if (nDDI == newReference){
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							// Resets B[0][2] before perturbing B[1][0].
							B[0][2] = param[2+nDDI*8][0];
							B[1][0] = param[3+nDDI*8][0] + delta;
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							B[0][2] = param[2+nDDI*8][0];
							B[1][0] = param[3+nDDI*8][0] + delta;
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
											
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1Prime = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1Prime = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						double x1t, y1t;
						
						// negative (1 - epsilon)
						
						if (nDDI == newReference){
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							B[1][0] = param[3+nDDI*8][0] - delta;
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							B[1][0] = param[3+nDDI*8][0] - delta;
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
						
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1t = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1t = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						X[(rowIndex+k)*2][3+nDDI*8] = (x1Prime - x1t)/(2*delta);
						X[(rowIndex+k)*2+ 1][3+nDDI*8] = (y1Prime - y1t)/(2*delta);
											
					}

					if (nDDI != newReference){

						//H11

						delta = param[4+nDDI*8][0]*epsilon;
						if (delta == 0) delta = epsilon/unit; 
		
						// positive (1 + epsilon)
						double x1Prime, y1Prime;
						
						if (nDDI == newReference){
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							// Resets B[1][0] before perturbing B[1][1].
							B[1][0] = param[3+nDDI*8][0];
							B[1][1] = param[4+nDDI*8][0] + delta;
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							B[1][0] = param[3+nDDI*8][0];
							B[1][1] = param[4+nDDI*8][0] + delta;
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
											
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1Prime = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1Prime = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						double x1t, y1t;
						
						// negative (1 - epsilon)
						if (nDDI == newReference){
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							B[1][1] = param[4+nDDI*8][0] - delta;
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							B[1][1] = param[4+nDDI*8][0] - delta;
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
						
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1t = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1t = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						X[(rowIndex+k)*2][4+nDDI*8] = (x1Prime - x1t)/(2*delta);
						X[(rowIndex+k)*2+ 1][4+nDDI*8] = (y1Prime - y1t)/(2*delta);
					}

					if (nDDI != newReference){

						//H12

						delta = param[5+nDDI*8][0]*epsilon;
						if (delta == 0) delta = epsilon/unit; 
		
						// positive (1 + epsilon)
						double x1Prime, y1Prime;
						
						if (nDDI == newReference){
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							// Resets B[1][1] before perturbing B[1][2].
							B[1][1] = param[4+nDDI*8][0];
							B[1][2] = param[5+nDDI*8][0] + delta;
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							B[1][1] = param[4+nDDI*8][0];
							B[1][2] = param[5+nDDI*8][0] + delta;
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
											
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1Prime = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1Prime = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						double x1t, y1t;
						
						// negative (1 - epsilon)
						if (nDDI == newReference){
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							B[1][2] = param[5+nDDI*8][0] - delta;
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							B[1][2] = param[5+nDDI*8][0] - delta;
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
						
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1t = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1t = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						X[(rowIndex+k)*2][5+nDDI*8] = (x1Prime - x1t)/(2*delta);
						X[(rowIndex+k)*2+ 1][5+nDDI*8] = (y1Prime - y1t)/(2*delta);
					}

					if (nDDI != newReference){				
						
						//H20
						
						delta = param[6+nDDI*8][0]*epsilon;
						if (delta == 0) delta = epsilon/unit; 
	
						//  + delta
						double x1Prime, y1Prime;
						
						if (nDDI == newReference){
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							// Resets B[1][2] before perturbing B[2][0].
							B[1][2] = param[5+nDDI*8][0];
							B[2][0] = param[6+nDDI*8][0] + delta;
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							B[1][2] = param[5+nDDI*8][0];
							B[2][0] = param[6+nDDI*8][0] + delta;
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
										
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1Prime = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1Prime = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						double x1t, y1t;
						

						// negative (1 - epsilon) 
						
						if (nDDI == newReference){
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							B[2][0] = param[6+nDDI*8][0] - delta;
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							B[2][0] = param[6+nDDI*8][0] - delta;
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
						
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1t = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1t = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						X[(rowIndex+k)*2][6+nDDI*8] = (x1Prime - x1t)/(2*delta);
						X[(rowIndex+k)*2+ 1][6+nDDI*8] = (y1Prime - y1t)/(2*delta);

					}

					if (nDDI != newReference){				
						
						//H21
						
						delta = param[7+nDDI*8][0]*epsilon;
						if (delta == 0) delta = epsilon/unit; 
	
						//  + delta
						double x1Prime, y1Prime;
						
						if (nDDI == newReference){
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							// Resets B[2][0] before perturbing B[2][1]; B[2][1] is left at param -
							// delta and is restored by the rebuild at the next point.
							B[2][0] = param[6+nDDI*8][0];
							B[2][1] = param[7+nDDI*8][0] + delta;
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							B[2][0] = param[6+nDDI*8][0];
							B[2][1] = param[7+nDDI*8][0] + delta;
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
										
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1Prime = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1Prime = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						double x1t, y1t;

						// negative (1 - epsilon) 
						
						if (nDDI == newReference){
							C = MatrixOperations.invertMatrix(A);
							res = C;
						}
						else if (nDDJ == newReference){
							B[2][1] = param[7+nDDI*8][0] - delta;
							res = B;
						}
						else if ((nDDJ != newReference) && (nDDI != newReference)){
							double[][] Atemp = MatrixOperations.invertMatrix(A);
							B[2][1] = param[7+nDDI*8][0] - delta;
							res = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
							Atemp = null;
						}
						
						w = res[2][0]*x1 + res[2][1]*y1 + res[2][2];
						x1t = (res[0][0]*x1 + res[0][1]*y1 + res[0][2])/w;
						y1t = (res[1][0]*x1 + res[1][1]*y1 + res[1][2])/w;
						
						X[(rowIndex+k)*2][7+nDDI*8] = (x1Prime - x1t)/(2*delta);
						X[(rowIndex+k)*2+ 1][7+nDDI*8] = (y1Prime - y1t)/(2*delta);

					}

					
				}
				
				// Advances by the pair's point count, matching currentObs in the residual pass so
				// Jacobian rows line up with residual rows.
				rowIndex += transformedPointsA[j].length;
					
				
			}
			
			if (this.isCancelled()) return null;

			
			//Compute the steepest descent step g
			
			double[][] d0 = MatrixOperations.multiplyMatrices(MatrixOperations.transpose(X), residuals, false, false);
			// d0 = X^T r; because X differentiates the transferred point rather than the residual,
			// the gradient of the half-sum-of-squares cost is -d0.
			double[][] dt = MatrixOperations.transpose(d0);
			// d1 is the 1x1 squared length of d0.
			double[][] d1 = MatrixOperations.multiplyMatrices(dt, d0, false, false);
			// Built from X alone with the transpose flag set; it is multiplied by the
			// parameter-length vector d0 and inverted, and serves as the Gauss-Newton matrix X^T
			// X.
			double[][] d2 = MatrixOperations.multiplyMatrices(X, null, true, false);
			
			// d4 = d0^T * d2 * d0, the curvature of the quadratic model along d0.
			double[][] d4 = MatrixOperations.multiplyMatrices(dt, MatrixOperations.multiplyMatrices(d2, d0, false, false), false, false);	
			double[][] g = new double[param.length][1];
			for (int i = 0; i < param.length; i++) g[i][0] = -(d1[0][0]/d4[0][0])*d0[i][0];
			
			
			d4 = null;
			
			double gNorm = DistanceUtils.normOfFirstColumn(g);
			boolean isH = true; //Hessian is assumed to be invertible
			// A null return from invertMatrix is treated as a singular matrix and switches to the
			// gradient-only step below.
			double [][] X2 = MatrixOperations.invertMatrix(d2);
			if (X2 == null) isH = false;
			
			//If h is invertible
			double[][] y = new double[param.length][1];
			if (isH) {
				// l = -d2^-1 * d0 is the full Gauss-Newton step in the same negated convention as
				// g.
				double[][] l0=MatrixOperations.multiplyMatrices(X2, d0, false, false);
				double[][] l = new double[param.length][1];
				for (int i = 0; i < param.length; i++) l[i][0] = -l0[i][0];
				l0 = null;
	
				if (this.isCancelled()) return null;
				// Cauchy step at or beyond the trust radius: rescale it to length mu, e.g. gNorm
				// 0.004 and mu 0.001 give beta 0.25.
				if (gNorm >= mu){
					double beta = mu/gNorm;
					for (int i = 0; i < param.length; i++) y[i][0] = beta*g[i][0];
				}
				else
				{
					double[][] xlMinusyu = new double[param.length][1];
					for (int i = 0; i < param.length; i++){
						xlMinusyu[i][0] = l[i][0] - g[i][0];
					}
					//norm(l - g,'fro')
					double a = DistanceUtils.normOfFirstColumn(xlMinusyu);

					// Dogleg: move from g toward l by t-1. Example: mu 0.001, gNorm 0.0004, |l -
					// g| 0.002 give t1 0.3, t 1.3 and y = g + 0.3*(l - g).
					double t1 = (mu - gNorm)/a;
					double t = t1 + 1;

					// Cap so y never goes past l: with |l - g| 0.0004 in the example above t1 is
					// 1.5, t would be 2.5 and becomes 2, giving y = l exactly.
					if(t > 2.) t = 2.;
					for (int i = 0; i < param.length; i++) y[i][0] = (g[i][0] + (t - 1)*xlMinusyu[i][0]);
					xlMinusyu=null;
					l=null;
				
				}
			}
			else
			{
				if (this.isCancelled()) return null;
				// Without an invertible matrix only the Cauchy step is used, shortened to the
				// trust radius when it is longer and taken whole otherwise.
				if (gNorm >= mu){
					double beta = mu/gNorm;
					for (int i = 0; i < param.length; i++){
						y[i][0] = beta*g[i][0];
					}
				}
				else
				{
					double beta = 1.;
					for (int i = 0; i < param.length; i++){
						y[i][0] = beta*g[i][0];
					}
				}
			
		    }
			
			dt=null;     
			X=null;
			d1=null;
			res=null;
			g=null;

			//Predicted cost reduction
			double[][] sPred0 = MatrixOperations.transpose(y);
			double[][] sPred00 = MatrixOperations.multiplyMatrices(sPred0, d0, false, false);
			double[][] sPred1 = MatrixOperations.multiplyMatrices(sPred0, MatrixOperations.multiplyMatrices(d2, y, false, false), false, false);
			// Reduction predicted by the quadratic model for the step -y: -y^T*d0 - 0.5*y^T*d2*y,
			// on the same half-sum-of-squares scale as computeCost.
			double sPred =  -sPred00[0][0] - 0.5*sPred1[0][0];
			sPred00 = null;
			sPred0=null;
			sPred1=null;

			double[][] currentParam = new double[param.length][param[0].length];	
			for (int i = 0; i < y.length; i++){
				// Candidate parameters; param itself stays untouched until the step is accepted.
				currentParam[i][0] = param[i][0] - y[i][0];
			}
			y=null;

			
			if (this.isCancelled()) return null;

			// Both costs use the normalized points and the same h33Array, so their difference is
			// the actual reduction on the same scale as sPred.
			residualCost = computeCost(transformedPointsA, transformedPointsB, param, h33Array, viewData, viewIndexMap, newReference);
		
			distortedresidualCost = computeCost(transformedPointsA, transformedPointsB, currentParam, h33Array, viewData, viewIndexMap, newReference);
		    
		    double sAct = residualCost - distortedresidualCost;				

		    //rho = sAct/sPred;
			double rho = sAct/sPred;
			
			// Accept when the model predicted at least a quarter of the real gain; above 0.75 the
			// trust radius doubles for the next iteration.
			if (rho > 0.25){
				rms0 = computeRms(transformedPointsA, transformedPointsB, currentParam, h33Array, viewData, viewIndexMap, newReference);
				if (rho > 0.75)	mu = 2*mu;
				
				// Only the eight free entries per view change; h33Array keeps its values.
				param = currentParam; 
				currentParam=null;
				
				// rms0/s converts back to original units: with mean 4, s is 0.25, so a normalized
				// RMS of 0.1 is logged as 0.4.
				ConsolePanel.writeLine("Multiple View Uncalibrated no DDC Full , Not Same Camera: iteration " + iter + " RMS " + TalbeVik.numberFormat.format((rms0/s)));

				//Check
				if (Math.abs((rms0-rms1)/rms0) < 1e-06) {
					// Reached when the relative RMS change between accepted steps drops below
					// 1e-6, e.g. from 0.1 to 0.09999995 gives about 5e-7.
					ConsolePanel.writeLine("Multiple View Uncalibrated no DDC Full, Not Same Camera: iteration " + iter + " convergence criterium reached");
					break;
				}

			}
			else{
				currentParam = null;
				ConsolePanel.writeLine("Multiple View Uncalibrated no DDC Full, Not Same Camera: iteration " + iter + " decreasing trust region size");
				// Rejected step: halve the radius; starting from 0.001, ten consecutive rejections
				// reach about 9.77e-7, below 1e-6, and stop the loop.
				mu = mu/2.;
				if (mu < 1e-06) {
					ConsolePanel.writeLine("Multiple View Uncalibrated no DDC Full, Not Same Camera: iteration " + iter + " convergence criterium reached");
					break;
				}
			}
		

			
		}
		
				
		// Unscaled copy of param in the same 8-per-view layout.
		double[][] finalParam = new double[param.length][1];
		for (int i = 0; i < numViews; i++){
			// param holds numViews-1 blocks, indices 0 to numViews-2, so the last index has no
			// block to read.
			if (i == numViews -1) continue;
			double[][] hArray = new double[3][3];
			hArray[0][0] = param[0+i*8][0];
			hArray[0][1] = param[1+i*8][0];
			hArray[0][2] = param[2+i*8][0];
			hArray[1][0] = param[3+i*8][0];
			hArray[1][1] = param[4+i*8][0];
			hArray[1][2] = param[5+i*8][0];
			hArray[2][0] = param[6+i*8][0];
			hArray[2][1] = param[7+i*8][0];
			hArray[2][2] = h33Array[i]; 
			SimpleMatrix h = new SimpleMatrix(hArray);
			//Destandardize
			h = inverseTprimeMatrix.mult(h);
			h = h.mult(tMatrix);			
			hArray = MatrixOperations.simpleMatrixToArray(h);
			h=null;
			finalParam[0+i*8][0] = hArray[0][0];
			finalParam[1+i*8][0] = hArray[0][1];
			finalParam[2+i*8][0] = hArray[0][2];
			finalParam[3+i*8][0] = hArray[1][0];
			finalParam[4+i*8][0] = hArray[1][1];
			finalParam[5+i*8][0] = hArray[1][2];
			finalParam[6+i*8][0] = hArray[2][0];
			finalParam[7+i*8][0] = hArray[2][1];
			// The [2][2] entry is overwritten with its unscaled value so that h33Array stays
			// paired with finalParam for the RMS and output below.
			h33Array[i] = hArray[2][2];
			hArray=null;

		}
		tPrimeMatrix = null;
		tMatrix = null;
		
		String finalParamtr = "";
		for (int i = 0; i < param.length; i++){
			finalParamtr += " " + finalParam[i][0];
		}

		double[][][] localPointsArrayA = new double[viewData.length][][];
		double[][][] localPointsArrayB = new double[viewData.length][][];		
		for (int i = 0; i < viewData.length; i++){
			// Unscaled point lists from the view rows, so the final RMS is measured in original
			// coordinate units.
			localPointsArrayA[i] = (double[][]) viewData[i][6];
		    localPointsArrayB[i] = (double[][]) viewData[i][7];
		}	
		double[][][] transientPointsArrayA = null;
		double[][][] transientPointsArrayB = null;
		// Measured with the unscaled parameters; it should agree with the last logged rms0/s.
		double finalRms = computeRms(localPointsArrayA, localPointsArrayB, finalParam, h33Array, viewData, viewIndexMap, newReference);
		localPointsArrayA = null;
		localPointsArrayB = null;
		transientPointsArrayA = null;
		transientPointsArrayB = null;
		
		Object[] result = new Object[4]; 
		double[][] finalLensParams = new double[numberOfPsis+1][];
		double[][][] finalHarray = new double[numberOfPsis+1][][];
		
		for (int i = 0; i <= numberOfPsis; i++){
			
			// Views that take no part get identity lens parameters and a null homography.
			if (viewIndexMap[i] == 0){
				finalLensParams[i] = new double[11];
				finalLensParams[i][0] =  LensDistortion.IDENTITY_PARAMS[0];
				finalLensParams[i][1] =  LensDistortion.IDENTITY_PARAMS[1];
				finalLensParams[i][2] =  LensDistortion.IDENTITY_PARAMS[2];
				finalLensParams[i][3] =  LensDistortion.IDENTITY_PARAMS[3];
				finalLensParams[i][4] =  LensDistortion.IDENTITY_PARAMS[4];
				finalLensParams[i][5] =  LensDistortion.IDENTITY_PARAMS[5];
				finalLensParams[i][6] =  LensDistortion.IDENTITY_PARAMS[6];
				finalLensParams[i][7] =  LensDistortion.IDENTITY_PARAMS[7];
				finalLensParams[i][8] =  LensDistortion.IDENTITY_PARAMS[8];
				finalLensParams[i][9] =  LensDistortion.IDENTITY_PARAMS[9];	
				// Slot 10 carries the original view index alongside the ten lens values copied
				// from IDENTITY_PARAMS.
				finalLensParams[i][10] =  i;
				finalHarray[i] = null;
			}
			else{
				int nDDi = viewIndexMap[i] - 1;
				finalLensParams[i] = new double[11];
				finalLensParams[i][0] =  LensDistortion.IDENTITY_PARAMS[0];
				finalLensParams[i][1] =  LensDistortion.IDENTITY_PARAMS[1];
				finalLensParams[i][2] =  LensDistortion.IDENTITY_PARAMS[2];
				finalLensParams[i][3] =  LensDistortion.IDENTITY_PARAMS[3];
				finalLensParams[i][4] =  LensDistortion.IDENTITY_PARAMS[4];
				finalLensParams[i][5] =  LensDistortion.IDENTITY_PARAMS[5];
				finalLensParams[i][6] =  LensDistortion.IDENTITY_PARAMS[6];
				finalLensParams[i][7] =  LensDistortion.IDENTITY_PARAMS[7];
				finalLensParams[i][8] =  LensDistortion.IDENTITY_PARAMS[8];
				finalLensParams[i][9] =  LensDistortion.IDENTITY_PARAMS[9];
				finalLensParams[i][10] =  i;
				// Non-reference views get their optimized, unscaled homography; the reference gets
				// the identity.
				if (nDDi != newReference){
					finalHarray[i] = new double[3][3];
					finalHarray[i][0][0] = finalParam[0+nDDi*8][0];
					finalHarray[i][0][1] = finalParam[1+nDDi*8][0];
					finalHarray[i][0][2] = finalParam[2+nDDi*8][0];
					finalHarray[i][1][0] = finalParam[3+nDDi*8][0];
					finalHarray[i][1][1] = finalParam[4+nDDi*8][0];
					finalHarray[i][1][2] = finalParam[5+nDDi*8][0];
					finalHarray[i][2][0] = finalParam[6+nDDi*8][0];
					finalHarray[i][2][1] = finalParam[7+nDDi*8][0];
					finalHarray[i][2][2] = h33Array[nDDi];
				}
				else
				{
					finalHarray[i] = new double[3][3];
					finalHarray[i][0][0] = 1;
					finalHarray[i][0][1] = 0;
					finalHarray[i][0][2] = 0;
					finalHarray[i][1][0] = 0;
					finalHarray[i][1][1] = 1;
					finalHarray[i][1][2] = 0;
					finalHarray[i][2][0] = 0;
					finalHarray[i][2][1] = 0;
					finalHarray[i][2][2] = 1;
				}
			}
		}
		
		double[][] residuals = null;
		 
		// Layout: [0] lens parameters per original view, [1] final RMS as a Double, [2] point-pair
		// count as an Integer, [3] homographies per original view.
		result[0] = finalLensParams;
		result[1] = finalRms;
		result[2] = numObs;
		result[3] = finalHarray;
	
		ConsolePanel.writeLine("Multiple View Uncalibrated no DDC Full , Not Same Camera: final solution RMS : " + TalbeVik.numberFormat.format(finalRms) + " on " + numObs +  " star pairs");

		return result;
		
	}

	
			
	/**
	 * Root-mean-square transfer error: chooses each pair's transfer matrix as optimize does, sums
	 * squared x and y differences over all points and returns sqrt(sum/count). Example: two points
	 * with differences (3,4) and (0,0) give sum 25 and sqrt(25/2) about 3.54. With no points the
	 * count is 0 and the result is NaN.
	 */
	private static double computeRms(double[][][] points1, double[][][] points2, double[][] param, double[] h33Array, Object[][] viewData, int[] nD, int pivotImage){
		
		double rms = 0;

		// tempMatrix may end up aliasing B or a freshly computed product, so it is reassigned
		// rather than filled.
		double[][] tempMatrix = new double[3][3];
		double[][] A = new double[3][3];
		double[][] B = new double[3][3];
		double[][] C = new double[3][3];

		int numObs0 = 0;
		
		for (int i = 0; i < points1.length; i++){
			
			// Remapped 0-based views: the pivot comparisons decide which homographies enter the
			// transfer.
			int nDDJ = nD[(Integer) viewData[i][1]] - 1;
			int nDDI = nD[(Integer) viewData[i][0]] - 1;
			
			//transform [x y 1]T coordinates of i in frame j with the homography matrix from
			//frame j to the reference frame. These should match the psi values of star i.

			// X_Ij_to_Ir = H^-1(Ij to Ir) in frame Ir
			// X_Ir are the psis in the reference frame
			
            if (nDDI == pivotImage){
            	A[0][0] = param[0+nDDJ*8][0];
            	A[0][1] = param[1+nDDJ*8][0];
            	A[0][2] = param[2+nDDJ*8][0];
            	A[1][0] = param[3+nDDJ*8][0];
            	A[1][1] = param[4+nDDJ*8][0];
            	A[1][2] = param[5+nDDJ*8][0];
            	A[2][0] = param[6+nDDJ*8][0];
            	A[2][1] = param[7+nDDJ*8][0];
            	A[2][2] = h33Array[nDDJ];
				// First view is the pivot: points are mapped by the inverse of view J's
				// homography.
				C = MatrixOperations.invertMatrix(A);
				tempMatrix = C;
            }
 	
			else if (nDDJ == pivotImage){
            	B[0][0] = param[0+nDDI*8][0];
            	B[0][1] = param[1+nDDI*8][0];
            	B[0][2] = param[2+nDDI*8][0];
            	B[1][0] = param[3+nDDI*8][0];
            	B[1][1] = param[4+nDDI*8][0];
            	B[1][2] = param[5+nDDI*8][0];
            	B[2][0] = param[6+nDDI*8][0];
            	B[2][1] = param[7+nDDI*8][0];
            	B[2][2] = h33Array[nDDI];
				
				// Second view is the pivot: view I's homography is used directly, aliasing B.
				tempMatrix = B;		
            }

			else if ((nDDJ != pivotImage) && (nDDI != pivotImage)){			
            	A[0][0] = param[0+nDDJ*8][0];
            	A[0][1] = param[1+nDDJ*8][0];
            	A[0][2] = param[2+nDDJ*8][0];
            	A[1][0] = param[3+nDDJ*8][0];
            	A[1][1] = param[4+nDDJ*8][0];
            	A[1][2] = param[5+nDDJ*8][0];
            	A[2][0] = param[6+nDDJ*8][0];
            	A[2][1] = param[7+nDDJ*8][0];
            	A[2][2] = h33Array[nDDJ];
    			double[][] Atemp = MatrixOperations.invertMatrix(A);

            	B[0][0] = param[0+nDDI*8][0];
            	B[0][1] = param[1+nDDI*8][0];
            	B[0][2] = param[2+nDDI*8][0];
            	B[1][0] = param[3+nDDI*8][0];
            	B[1][1] = param[4+nDDI*8][0];
            	B[1][2] = param[5+nDDI*8][0];
            	B[2][0] = param[6+nDDI*8][0];
            	B[2][1] = param[7+nDDI*8][0];
            	B[2][2] = h33Array[nDDI];

				// Neither view is the pivot: inv(H_J)*H_I.
				tempMatrix = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
				Atemp = null;
            }
           
          	for (int k = 0; k < points1[i].length; k++){	
				
				//Differences eX =  X_Ir - X^_Ir in camera i transformed into reference r frame
				double x0 = points1[i][k][0];
				double y0 = points1[i][k][1];
				double w0 = tempMatrix[2][0]*x0 + tempMatrix[2][1]*y0 + tempMatrix[2][2];
				double x1Prime = (tempMatrix[0][0]*x0 + tempMatrix[0][1]*y0 + tempMatrix[0][2])/w0;
				double y1Prime = (tempMatrix[1][0]*x0 + tempMatrix[1][1]*y0 + tempMatrix[1][2])/w0;
				
				// New backprojection is the observed minus the back projected
				double x1 = points2[i][k][0] - x1Prime;
				double y1 = points2[i][k][1] - y1Prime;
				// Squared Euclidean distance of one point, added to the running sum.
				rms += x1*x1 + y1*y1;
				
			}
			
			
				

			// Counts points, not coordinates, so the RMS is per point distance.
			numObs0 = numObs0 + points1[i].length;

		}

		A = null;
		B = null;
		C = null;
		tempMatrix = null;


		// Mean over points before the square root, e.g. sum 25 over 2 points gives about 3.54.
		rms = Math.sqrt(rms/numObs0);
		
		return rms;
		
		
	}
	
	/**
	 * Half sum of squared transfer errors over all points, using the same transfer matrix choice
	 * as computeRms; the factor 0.5 matches the quadratic model used for the predicted reduction.
	 * Example: a single point off by (3,4) gives 0.5*25 = 12.5.
	 */
	private static double computeCost(double[][][] points1, double[][][] points2, double[][] param, double[] h33Array, Object[][] viewData, int[] nD, int pivotImage){
	
			double[][] tempMatrix = new double[3][3];
			double[][] A = new double[3][3];
			double[][] B = new double[3][3];
			double[][] C = new double[3][3];

			//compute residuals from x1, x1Prime, y1, y1Prime for all overlap frame pairs
			
			double cost = 0;
			
			for (int i = 0; i < points1.length; i++){
				
				// Same remapping and pivot logic as computeRms so that cost and RMS describe the
				// same residuals.
				int nDDJ = nD[(Integer) viewData[i][1]] - 1;
				int nDDI = nD[(Integer) viewData[i][0]] - 1;

				//transform [x y 1]T coordinates of i in frame j with the homography matrix from
				//frame j to the reference frame. These should match the psi values of star i.

				// X_Ij_to_Ir = H^-1(Ij to Ir) in frame Ir
				// X_Ir are the psis in the reference frame
				
	            if (nDDI == pivotImage){
	            	A[0][0] = param[0+nDDJ*8][0];
	            	A[0][1] = param[1+nDDJ*8][0];
	            	A[0][2] = param[2+nDDJ*8][0];
	            	A[1][0] = param[3+nDDJ*8][0];
	            	A[1][1] = param[4+nDDJ*8][0];
	            	A[1][2] = param[5+nDDJ*8][0];
	            	A[2][0] = param[6+nDDJ*8][0];
	            	A[2][1] = param[7+nDDJ*8][0];
	            	A[2][2] = h33Array[nDDJ];
					// First view is the pivot: inverse of view J's homography.
					C = MatrixOperations.invertMatrix(A);
					tempMatrix = C;
	            }
	 	
				else if (nDDJ == pivotImage){
	            	B[0][0] = param[0+nDDI*8][0];
	            	B[0][1] = param[1+nDDI*8][0];
	            	B[0][2] = param[2+nDDI*8][0];
	            	B[1][0] = param[3+nDDI*8][0];
	            	B[1][1] = param[4+nDDI*8][0];
	            	B[1][2] = param[5+nDDI*8][0];
	            	B[2][0] = param[6+nDDI*8][0];
	            	B[2][1] = param[7+nDDI*8][0];
	            	B[2][2] = h33Array[nDDI];
					
					// Second view is the pivot: view I's homography, aliasing B.
					tempMatrix = B;		
	            }

				else if ((nDDJ != pivotImage) && (nDDI != pivotImage)){			
	            	A[0][0] = param[0+nDDJ*8][0];
	            	A[0][1] = param[1+nDDJ*8][0];
	            	A[0][2] = param[2+nDDJ*8][0];
	            	A[1][0] = param[3+nDDJ*8][0];
	            	A[1][1] = param[4+nDDJ*8][0];
	            	A[1][2] = param[5+nDDJ*8][0];
	            	A[2][0] = param[6+nDDJ*8][0];
	            	A[2][1] = param[7+nDDJ*8][0];
	            	A[2][2] = h33Array[nDDJ];
	    			double[][] Atemp = MatrixOperations.invertMatrix(A);

	            	B[0][0] = param[0+nDDI*8][0];
	            	B[0][1] = param[1+nDDI*8][0];
	            	B[0][2] = param[2+nDDI*8][0];
	            	B[1][0] = param[3+nDDI*8][0];
	            	B[1][1] = param[4+nDDI*8][0];
	            	B[1][2] = param[5+nDDI*8][0];
	            	B[2][0] = param[6+nDDI*8][0];
	            	B[2][1] = param[7+nDDI*8][0];
	            	B[2][2] = h33Array[nDDI];

					// Neither view is the pivot: inv(H_J)*H_I.
					tempMatrix = MatrixOperations.multiplyMatrices(Atemp, B, false,  false);
					Atemp = null;
	            }
		           
	          	for (int k = 0; k < points1[i].length; k++){	
				

					double x0 = points1[i][k][0];
					double y0 = points1[i][k][1];
					
					double w0 = tempMatrix[2][0]*x0 + tempMatrix[2][1]*y0 + tempMatrix[2][2];
					double x1Prime = (tempMatrix[0][0]*x0 + tempMatrix[0][1]*y0 + tempMatrix[0][2])/w0;
					double y1Prime = (tempMatrix[1][0]*x0 + tempMatrix[1][1]*y0 + tempMatrix[1][2])/w0;
					
					// New backprojection is the observed minus the back projected
					double x1 = points2[i][k][0] - x1Prime;
					double y1 = points2[i][k][1] - y1Prime;
					
					// Accumulates squared x and y differences; the halving is applied once after
					// the loop.
					cost += x1*x1 + y1*y1;
					
				}
	        
			}

	        // Half of the total, matching the 0.5 factor in sPred so the ratio rho compares like
	        // with like.
	        cost *=0.5;

			 
			tempMatrix = null;		
			A = null;
			B = null;
			C = null;
			
			return cost;

	}


	/**
	 * Runs after doInBackground has finished or been cancelled, and drops the references to the
	 * input arrays; the result itself is held by the SwingWorker and remains available through
	 * get().
	 */
	@Override
	public void done(){
		viewData = null;
		initialHomographies = null;
	}
	
	/**
	 * Runs on the worker thread; cancellation is detected inside optimize, which then returns
	 * null.
	 */
	@Override
	protected Object doInBackground(){
		return optimize();
	}

		
	

	
}
