package unnamed;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;

/** This class fits a 6th degree polynomial correction across overlapping images, one sample at a time. The work is done in the background as a SwingWorker. */

public class SixthDegreeRegressionWorker extends SwingWorker {
	
	private Object[][] data;
	private int refIndex;
	private double[][] positions;
	private int numSamples;
	private int spacingX, spacingY;
	
	/** Constructor.
		data[n][2] where n is the index of the image on which image statistics was done. data[n][0] is the pointlist array. data[n][1] is the image statistics array.
		refIndex is the index of the reference image on which image statistics was done.
		positions[i] is the x,y spot locations of the image in data[i].
		numSamples is the number of samples per image (i.e. image_statistics[n].length)
		spacingX and spacingY are the spacings between samples in X and Y directions. */
	protected SixthDegreeRegressionWorker(Object[][] data, int refIndex, double[][] positions, int numSamples, int spacingX, int spacingY) {
		this.data = data;
		this.refIndex = refIndex;
		this.positions = positions;
		this.numSamples = numSamples;
		this.spacingX = spacingX;
		this.spacingY = spacingY;
	}
	
	protected Object[] computeRegression() {
		if (isCancelled()) return null;
		
		// find out how many images are included in the calculation
		int numImages = 0;
		for (int i=0; i<data.length; i++) {
			if (data[i]!=null) numImages++;
		}
		// A full 2D polynomial up to degree 6 has 1+2+3+4+5+6+7 = 28 terms.
		int coeff = 28; // # coefficients per image per sample
		int totalCoeff = coeff * numImages; // total number of coefficients (only for images included in the calculation)
		
		// normalization scale factor
		double scale = 1.0 / Math.sqrt(0.25*spacingX*0.25*spacingX + 0.25*spacingY*0.25*spacingY);
		
		// scan through all images, and assign a coefficient index
		int[] c = new int[data.length];
		int m = 0;
		for (int i=0; i<data.length; i++) {
			if (data[i]!=null) {
				// Non-null images get consecutive indices 0,1,2,...; image i owns columns c[i]*28
				// through c[i]*28+27 of A.
				c[i] = m;
				m++;
			}
		}
		
		// find the median of each sample in the reference image
		double[][] referenceSamples = (double[][])data[refIndex][1];
		// The median is computed for each sample but is not read later in this method.
		double[] median = new double[numSamples];
		for (int j=0; j<numSamples; j++) {
			double[] s = referenceSamples[j];
			// Invalid values are dropped before the median is taken.
			s = SigmaClipper.filterValid(s);
			median[j] = Statistics.median(s, true);
			s = null;
		}
		referenceSamples = null;
		
		// create the coefficients; each coefficients[x] contains a vector of coefficients; each coefficients[x][n] contains all the coefficients for one sample
		double[][][] coefficients = new double[data.length][numSamples][31];
		double[] rmsError = new double[numSamples];
		
		// assemble the matrix A and vector b
		// one sample at a time
		for (int j=0; j<numSamples; j++) {
			// list of equations
			ArrayList g = new ArrayList();
			// scan through all images (add one data point at a time)
			for (int i=0; i<data.length; i++) {
				// abort if cancelled
				if (isCancelled()) return null;
				if (data[i]==null) continue;
				int ci = c[i]; // i's coefficient index
				int[][] pointsList = (int[][])data[i][0];
				double[][] samples = (double[][])data[i][1];
				// scan through all spots in i
				for (int np=0; np<pointsList.length; np++) {
					int r = 0; // matching spots found so far for this spot
					// scan through all other images to find matching spots
					imageloop:
					for (int k=0; k<data.length; k++) {
						// Non-short-circuit & evaluates both sides; harmless here because both
						// operands are plain comparisons with no side effects.
						if ((data[k]!=null)&(i!=k)) {
							int ck = c[k]; // k's coefficient index
							int[][] pointsListK = (int[][])data[k][0];
							double[][] samplesK = (double[][])data[k][1];
							// try to locate a matching spot in k
							for (int np2=0; np2<pointsListK.length; np2++) {
								if ((pointsList[np][0]==pointsListK[np2][0])&(pointsList[np][1]==pointsListK[np2][1])) {
									// A zero sample marks a spot with no usable value, so a pair
									// is used only when both images have a nonzero value there.
									if ((samples[j][np]!=0.0)&(samplesK[j][np2]!=0.0)) {
										r++;
										// A spot found in more than one other image contributes no
										// further equations: after the first match, a second match
										// stops the search over the remaining images for this
										// spot.
										if (r>1) break imageloop;
										// positions
										double lnci = scale * (pointsList[np][0] - positions[i][0]);
										double mnci = scale * (pointsList[np][1] - positions[i][1]);
										double lnck = scale * (pointsList[np][0] - positions[k][0]);
										double mnck = scale * (pointsList[np][1] - positions[k][1]);
										double lnci2 = lnci*lnci;
										double lnci3 = lnci2*lnci;
										double lnci4 = lnci3*lnci;
										double lnci5 = lnci4*lnci;
										double lnci6 = lnci5*lnci;
										double mnci2 = mnci*mnci;
										double mnci3 = mnci2*mnci;
										double mnci4 = mnci3*mnci;
										double mnci5 = mnci4*mnci;
										double mnci6 = mnci5*mnci;
										double lnck2 = lnck*lnck;
										double lnck3 = lnck2*lnck;
										double lnck4 = lnck3*lnck;
										double lnck5 = lnck4*lnck;
										double lnck6 = lnck5*lnck;
										double mnck2 = mnck*mnck;
										double mnck3 = mnck2*mnck;
										double mnck4 = mnck3*mnck;
										double mnck5 = mnck4*mnck;
										double mnck6 = mnck5*mnck;
										// the equation
										double[] a = new double[totalCoeff]; // default empty vector, full of zeros
										a[ci*coeff+0] = 1.0;
										a[ci*coeff+1] = lnci;
										a[ci*coeff+2] = mnci;
										a[ci*coeff+3] = lnci2;
										a[ci*coeff+4] = lnci*mnci;
										a[ci*coeff+5] = mnci2;
										a[ci*coeff+6] = lnci3;
										a[ci*coeff+7] = lnci2*mnci;
										a[ci*coeff+8] = lnci*mnci2;
										a[ci*coeff+9] = mnci3;
										a[ci*coeff+10] = lnci4;
										a[ci*coeff+11] = lnci3*mnci;
										a[ci*coeff+12] = lnci2*mnci2;
										a[ci*coeff+13] = lnci*mnci3;
										a[ci*coeff+14] = mnci4;
										a[ci*coeff+15] = lnci5;
										a[ci*coeff+16] = lnci4*mnci;
										a[ci*coeff+17] = lnci3*mnci2;
										a[ci*coeff+18] = lnci2*mnci3;
										a[ci*coeff+19] = lnci*mnci4;
										a[ci*coeff+20] = mnci5;
										a[ci*coeff+21] = lnci6;
										a[ci*coeff+22] = lnci5*mnci;
										a[ci*coeff+23] = lnci4*mnci2;
										a[ci*coeff+24] = lnci3*mnci3;
										a[ci*coeff+25] = lnci2*mnci4;
										a[ci*coeff+26] = lnci*mnci5;
										a[ci*coeff+27] = mnci6;
										// Because i differs from k, ci differs from ck and these
										// 28 entries never overwrite the ones set for i above.
										a[ck*coeff+0] = -1.0;
										a[ck*coeff+1] = -lnck;
										a[ck*coeff+2] = -mnck;
										a[ck*coeff+3] = -lnck2;
										a[ck*coeff+4] = -lnck*mnck;
										a[ck*coeff+5] = -mnck2;
										a[ck*coeff+6] = -lnck3;
										a[ck*coeff+7] = -lnck2*mnck;
										a[ck*coeff+8] = -lnck*mnck2;
										a[ck*coeff+9] = -mnck3;
										a[ck*coeff+10] = -lnck4;
										a[ck*coeff+11] = -lnck3*mnck;
										a[ck*coeff+12] = -lnck2*mnck2;
										a[ck*coeff+13] = -lnck*mnck3;
										a[ck*coeff+14] = -mnck4;
										a[ck*coeff+15] = -lnck5;
										a[ck*coeff+16] = -lnck4*mnck;
										a[ck*coeff+17] = -lnck3*mnck2;
										a[ck*coeff+18] = -lnck2*mnck3;
										a[ck*coeff+19] = -lnck*mnck4;
										a[ck*coeff+20] = -mnck5;
										a[ck*coeff+21] = -lnck6;
										a[ck*coeff+22] = -lnck5*mnck;
										a[ck*coeff+23] = -lnck4*mnck2;
										a[ck*coeff+24] = -lnck3*mnck3;
										a[ck*coeff+25] = -lnck2*mnck4;
										a[ck*coeff+26] = -lnck*mnck5;
										a[ck*coeff+27] = -mnck6;
										// the data point
										double p = samplesK[j][np2]-samples[j][np];
										g.add(new Object[] { a, p });
										break;
									}
								}
							}
						}
					}
				}
				// pin the correction of the reference image to zero at each nonzero spot
				for (int np=0; np<pointsList.length; np++) {
					if ((samples[j][np]!=0.0) && i == refIndex) {
						// positions
						double lnci = scale * (pointsList[np][0] - positions[i][0]);
						double mnci = scale * (pointsList[np][1] - positions[i][1]);
						double lnci2 = lnci*lnci;
						double lnci3 = lnci2*lnci;
						double lnci4 = lnci3*lnci;
						double lnci5 = lnci4*lnci;
						double lnci6 = lnci5*lnci;
						double mnci2 = mnci*mnci;
						double mnci3 = mnci2*mnci;
						double mnci4 = mnci3*mnci;
						double mnci5 = mnci4*mnci;
						double mnci6 = mnci5*mnci;
						// the equation
						double[] a = new double[totalCoeff]; // default empty vector, full of zeros
						a[ci*coeff+0] = 1.0;
						a[ci*coeff+1] = lnci;
						a[ci*coeff+2] = mnci;
						a[ci*coeff+3] = lnci2;
						a[ci*coeff+4] = lnci*mnci;
						a[ci*coeff+5] = mnci2;
						a[ci*coeff+6] = lnci3;
						a[ci*coeff+7] = lnci2*mnci;
						a[ci*coeff+8] = lnci*mnci2;
						a[ci*coeff+9] = mnci3;
						a[ci*coeff+10] = lnci4;
						a[ci*coeff+11] = lnci3*mnci;
						a[ci*coeff+12] = lnci2*mnci2;
						a[ci*coeff+13] = lnci*mnci3;
						a[ci*coeff+14] = mnci4;
						a[ci*coeff+15] = lnci5;
						a[ci*coeff+16] = lnci4*mnci;
						a[ci*coeff+17] = lnci3*mnci2;
						a[ci*coeff+18] = lnci2*mnci3;
						a[ci*coeff+19] = lnci*mnci4;
						a[ci*coeff+20] = mnci5;
						a[ci*coeff+21] = lnci6;
						a[ci*coeff+22] = lnci5*mnci;
						a[ci*coeff+23] = lnci4*mnci2;
						a[ci*coeff+24] = lnci3*mnci3;
						a[ci*coeff+25] = lnci2*mnci4;
						a[ci*coeff+26] = lnci*mnci5;
						a[ci*coeff+27] = mnci6;
						// the data point
						double p = 0;
						// Stored boxed as a Double, while the matching equations above store p by
						// autoboxing; both are read back with a Double cast below.
						g.add(new Object[] { a, new Double(p) });
					}
				}
				pointsList = null;
				samples = null;
			}
			int numL = g.size();
			// abort if cancelled
			if (isCancelled()) return null;
			double[][] A = new double[numL][totalCoeff];
			double[][] b = new double[numL][1];
			// abort if cancelled
			if (isCancelled()) return null;
			for (int i=0; i<numL; i++) {
				Object[] data = (Object[])g.get(i);
				A[i] = (double[])data[0]; // only once for each i
				b[i][0] = ((Double)data[1]).doubleValue();
				data = null;
			}
			g.clear();
			g = null;
			DMatrixRMaj ma, mb;
			DMatrixRMaj mx;
			ma = new DMatrixRMaj(A);
			mb = new DMatrixRMaj(b);
			mx = new DMatrixRMaj(new double[totalCoeff][1]); // matrix to calculate
			// With more equations than unknowns the solve returns a least-squares fit; a false
			// result marks this sample as failed with the largest error and no coefficients.
			boolean success = CommonOps_DDRM.solve(ma,mb,mx);
			if (!success) {
				// This nulls the entry for sample j in the sample dimension of every image,
				// since coefficients is indexed [image][sample].
				for (int i=0; i<coefficients.length; i++) coefficients[i][j] = null;
				rmsError[j] = Double.MAX_VALUE;
				continue;
			}
			ma = mb = null;
			double[][] x = MatrixOperations.dmatrixToArray(mx);
			mx = null;
			// adjust for the reference image
			double ref0 = x[c[refIndex]*coeff][0];
			for (int i=0; i<data.length; i++) {
				if (data[i]!=null)
					x[c[i]*coeff][0] -= ref0;
			}
			// find residue
			double sumSquare = 0;
			// for each data point, find residue
			for (int i=0; i<data.length; i++) {
				// The residue pass repeats the same spot matching and pairing rules as the
				// assembly so it measures the same equations; if one loop changes, the other must
				// change with it.
				if (isCancelled()) return null;
				if (data[i]==null) continue;
				int ci = c[i]; // i's coefficient index
				int[][] pointsList = (int[][])data[i][0];
				double[][] samples = (double[][])data[i][1];
				// scan through all spots in i
				for (int np=0; np<pointsList.length; np++) {
					int r = 0; // matching spots found so far for this spot
					// scan through all other images to find matching spots
					imageloop:
					for (int k=0; k<data.length; k++) {
						if ((data[k]!=null)&(i!=k)) {
							int ck = c[k]; // k's coefficient index
							int[][] pointsListK = (int[][])data[k][0];
							double[][] samplesK = (double[][])data[k][1];
							// try to locate a matching spot in the other image
							for (int np2=0; np2<pointsListK.length; np2++) {
								if ((pointsList[np][0]==pointsListK[np2][0])&(pointsList[np][1]==pointsListK[np2][1])) {
									if ((samples[j][np]!=0.0)&(samplesK[j][np2]!=0.0)) {
										r++;
										if (r>1) break imageloop;
										// positions
										double lnci = scale * (pointsList[np][0] - positions[i][0]);
										double mnci = scale * (pointsList[np][1] - positions[i][1]);
										double lnck = scale * (pointsList[np][0] - positions[k][0]);
										double mnck = scale * (pointsList[np][1] - positions[k][1]);
										double lnci2 = lnci*lnci;
										double lnci3 = lnci2*lnci;
										double lnci4 = lnci3*lnci;
										double lnci5 = lnci4*lnci;
										double lnci6 = lnci5*lnci;
										double mnci2 = mnci*mnci;
										double mnci3 = mnci2*mnci;
										double mnci4 = mnci3*mnci;
										double mnci5 = mnci4*mnci;
										double mnci6 = mnci5*mnci;
										double lnck2 = lnck*lnck;
										double lnck3 = lnck2*lnck;
										double lnck4 = lnck3*lnck;
										double lnck5 = lnck4*lnck;
										double lnck6 = lnck5*lnck;
										double mnck2 = mnck*mnck;
										double mnck3 = mnck2*mnck;
										double mnck4 = mnck3*mnck;
										double mnck5 = mnck4*mnck;
										double mnck6 = mnck5*mnck;
										// polynomial terms of i, grouped by degree
										double fi0 = x[ci*coeff+0][0];
										double fi1 = x[ci*coeff+1][0]*lnci + x[ci*coeff+2][0]*mnci;
										double fi2 = x[ci*coeff+3][0]*lnci2 + x[ci*coeff+4][0]*lnci*mnci
												+ x[ci*coeff+5][0]*mnci2;
										double fi3 = x[ci*coeff+6][0]*lnci3 + x[ci*coeff+7][0]*lnci2*mnci
												+ x[ci*coeff+8][0]*lnci*mnci2 + x[ci*coeff+9][0]*mnci3;
										double fi4 = x[ci*coeff+10][0]*lnci4 + x[ci*coeff+11][0]*lnci3*mnci
												+ x[ci*coeff+12][0]*lnci2*mnci2 + x[ci*coeff+13][0]*lnci*mnci3
												+ x[ci*coeff+14][0]*mnci4;
										double fi5 = x[ci*coeff+15][0]*lnci5 + x[ci*coeff+16][0]*lnci4*mnci
												+ x[ci*coeff+17][0]*lnci3*mnci2 + x[ci*coeff+18][0]*lnci2*mnci3
												+ x[ci*coeff+19][0]*lnci*mnci4 + x[ci*coeff+20][0]*mnci5;
										double fi6 = x[ci*coeff+21][0]*lnci6 + x[ci*coeff+22][0]*lnci5*mnci
												+ x[ci*coeff+23][0]*lnci4*mnci2 + x[ci*coeff+24][0]*lnci3*mnci3
												+ x[ci*coeff+25][0]*lnci2*mnci4 + x[ci*coeff+26][0]*lnci*mnci5
												+ x[ci*coeff+27][0]*mnci6;
										// Evaluates sample plus correction at the spot in i's
										// coordinates; the k side below uses k's coordinates of
										// the same spot.
										double correctedI = samples[j][np] + fi0 + fi1 + fi2 + fi3 + fi4 + fi5 + fi6;
										// polynomial terms of k, grouped by degree
										double fk0 = x[ck*coeff+0][0];
										double fk1 = x[ck*coeff+1][0]*lnck + x[ck*coeff+2][0]*mnck;
										double fk2 = x[ck*coeff+3][0]*lnck2 + x[ck*coeff+4][0]*lnck*mnck
												+ x[ck*coeff+5][0]*mnck2;
										double fk3 = x[ck*coeff+6][0]*lnck3 + x[ck*coeff+7][0]*lnck2*mnck
												+ x[ck*coeff+8][0]*lnck*mnck2 + x[ck*coeff+9][0]*mnck3;
										double fk4 = x[ck*coeff+10][0]*lnck4 + x[ck*coeff+11][0]*lnck3*mnck
												+ x[ck*coeff+12][0]*lnck2*mnck2 + x[ck*coeff+13][0]*lnck*mnck3
												+ x[ck*coeff+14][0]*mnck4;
										double fk5 = x[ck*coeff+15][0]*lnck5 + x[ck*coeff+16][0]*lnck4*mnck
												+ x[ck*coeff+17][0]*lnck3*mnck2 + x[ck*coeff+18][0]*lnck2*mnck3
												+ x[ck*coeff+19][0]*lnck*mnck4 + x[ck*coeff+20][0]*mnck5;
										double fk6 = x[ck*coeff+21][0]*lnck6 + x[ck*coeff+22][0]*lnck5*mnck
												+ x[ck*coeff+23][0]*lnck4*mnck2 + x[ck*coeff+24][0]*lnck3*mnck3
												+ x[ck*coeff+25][0]*lnck2*mnck4 + x[ck*coeff+26][0]*lnck*mnck5
												+ x[ck*coeff+27][0]*mnck6;
										// result
										double result = correctedI - (samplesK[j][np2] + fk0 + fk1 + fk2 + fk3 + fk4 + fk5 + fk6);
										// The zero-target rows are not revisited here, yet numL
										// below counts them, so the average includes those rows.
										sumSquare += result*result;
										break;
									}
								}
							}
						}
					}
				}
				pointsList = null;
				samples = null;
			}
			// calculate rmsError
			rmsError[j] = Math.sqrt(sumSquare/numL);
			b = null;
			// abort if cancelled
			if (isCancelled()) return null;
			// put selected coefficients in their original order, grouped by channels
			for (int i=0; i<c.length; i++) {
				if (data[i]==null) continue;
				int ci = c[i];
				coefficients[i][j][0] = positions[i][0];
				coefficients[i][j][1] = positions[i][1];
				coefficients[i][j][2] = scale;
				coefficients[i][j][3] = x[ci*coeff+0][0];
				coefficients[i][j][4] = x[ci*coeff+1][0];
				coefficients[i][j][5] = x[ci*coeff+2][0];
				coefficients[i][j][6] = x[ci*coeff+3][0];
				coefficients[i][j][7] = x[ci*coeff+4][0];
				coefficients[i][j][8] = x[ci*coeff+5][0];
				coefficients[i][j][9] = x[ci*coeff+6][0];
				coefficients[i][j][10] = x[ci*coeff+7][0];
				coefficients[i][j][11] = x[ci*coeff+8][0];
				coefficients[i][j][12] = x[ci*coeff+9][0];
				coefficients[i][j][13] = x[ci*coeff+10][0];
				coefficients[i][j][14] = x[ci*coeff+11][0];
				coefficients[i][j][15] = x[ci*coeff+12][0];
				coefficients[i][j][16] = x[ci*coeff+13][0];
				coefficients[i][j][17] = x[ci*coeff+14][0];
				coefficients[i][j][18] = x[ci*coeff+15][0];
				coefficients[i][j][19] = x[ci*coeff+16][0];
				coefficients[i][j][20] = x[ci*coeff+17][0];
				coefficients[i][j][21] = x[ci*coeff+18][0];
				coefficients[i][j][22] = x[ci*coeff+19][0];
				coefficients[i][j][23] = x[ci*coeff+20][0];
				coefficients[i][j][24] = x[ci*coeff+21][0];
				coefficients[i][j][25] = x[ci*coeff+22][0];
				coefficients[i][j][26] = x[ci*coeff+23][0];
				coefficients[i][j][27] = x[ci*coeff+24][0];
				coefficients[i][j][28] = x[ci*coeff+25][0];
				coefficients[i][j][29] = x[ci*coeff+26][0];
				coefficients[i][j][30] = x[ci*coeff+27][0];
			}
			x = null;
			// abort if cancelled
			if (isCancelled()) return null;
		}
		
		// return value
		Object[] returnData = new Object[3];
		returnData[0] = coefficients;
		returnData[1] = rmsError;
		// Label returned alongside the results to name the fitting model.
		returnData[2] = "6th degree LNC";
		return returnData;
	}
	
	/**
	 * get() rethrows any exception from doInBackground wrapped in ExecutionException, so it can be
	 * shown to the user; interruption and cancellation are ignored.
	 */
	@Override // just in case there is an Exception
	public void done() {
		try {
			Object workerValue = get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("SixthDegreeRegressionWorker"));
		} catch (CancellationException  e) {
		}
		// Drops the input references after completion so they can be collected.
		data = null;
		positions = null;
	}
	
	@Override
	protected Object doInBackground() {
		// Returns null when cancelled; otherwise {coefficients, rmsError, label}.
		return computeRegression();
	}
	
}
