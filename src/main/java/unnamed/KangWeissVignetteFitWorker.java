/*
 * Fits a six-parameter elliptical vignetting model to brightness samples on a background thread,
 * then stores the rms error, per-sample residuals and a text summary for the caller to read once
 * the worker has finished. fitModel takes logarithms of the sample values and scales the
 * coordinates. Starting from the caller's guess, it runs a trust-region loop that blends a Cauchy
 * step with a Newton step and accepts or shrinks by comparing actual to predicted reduction.
 * Results are converted back to pixel units before storing. evaluateGrid and backgroundLevel
 * render the same model from a parameter vector.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class KangWeissVignetteFitWorker extends SwingWorker<Object, Object> {
	
	/**
	 * Each row is {x, y, value}; the value must be positive because its logarithm is fitted.
	 */
	private double[][] samples;
	private int centerX;
	private int centerY;
	private double rmsError;     		// rms error residual
	private double[] residuals;  		// residual for each sample
	private String description;  		// description of the fitted model
	/**
	 * Six-by-one column in pixel units, ordered as log background, x0, y0, a, b, c.
	 */
	private double[][] initialParams;	// initial guess of parameters
	private String summary;
	
	protected KangWeissVignetteFitWorker(double[][] samples, int centerX, int centerY, double[][] initialParams) {
		this.samples = samples;
		this.centerX = centerX;
		this.centerY = centerY;
		this.initialParams = initialParams;
	}
	
	protected String getDescription() {
		return description;
	}
	
	public String getSummary() {
		return summary;
	}
		
	/**
	 * Renders exp(p0) / (1 + q/4)^2 over the rectangle [minX, maxX) x [minY, maxY) in row-major
	 * order, with q = a*dx^2 + b*dx*dy + c*dy^2 about (x0, y0). Returns {double[] grid, Double
	 * min, Double max}.
	 */
	public static Object[] evaluateGrid(int minX, int maxX, int minY, int maxY, double[][] params) {
		Object[] result = new Object[3];
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		double[] flatModel = null;
		int h = maxY - minY;
		int w = maxX - minX;
		// Upper bounds are exclusive, so minX 0 and maxX 100 give 100 columns; an empty rectangle
		// leaves min at +Infinity and max at -Infinity.
		flatModel = new double[w * h];
		double backgroundLevel = Math.exp(params[0][0]);
		for (int j = 0; j < h; j++) {
			int p = j * w;
			double y = j + minY - params[2][0];
			for (int i = 0; i < w; i++) {
				int gridIndex = i + p;
				double x = i + minX - params[1][0];
				double q = params[3][0] * x * x + params[4][0] * x * y + params[5][0] * y * y;
				// At the center q is 0 and the value is the background level; where q is 4 it is
				// background / 4.
				flatModel[gridIndex] = backgroundLevel / ((1.0 + q/4.0) * (1.0 + q/4.0));
				if (flatModel[gridIndex] < min) {
					min = flatModel[gridIndex];
				}
				if (flatModel[gridIndex] > max) {
					max = flatModel[gridIndex];
				}
			}
		}
		result[0] = flatModel;
		result[1] = min;
		result[2] = max;
		return result;
	}

	/**
	 * Parameter 0 holds the logarithm of the background, so exp recovers the linear level.
	 */
	public static double backgroundLevel(double[][] params) {
		return Math.exp(params[0][0]);
	}

	protected double getRmsError() {
		return rmsError;
	}
	
	protected double[] getResiduals() {
		return residuals;
	}

	/**
	 * Returns the fitted six-by-one parameters in pixel units, or null whenever cancellation is
	 * seen at one of the checks.
	 */
	protected double[][] fitModel() {
		
		setProgress(Math.min(1, 100));
		
		// check for cancellation
		if (isCancelled()) {
			return null;
		}
		
		// number of parameters to be estimated
		int parameterNumber = 6;
		
		// vector of parameter estimates
		double[][] params = new double[parameterNumber][1];
		
		// number of samples
		int n = samples.length;
		
		// coordinates of vignetting sample points and logarithm of values of samples
		double[][] f = new double[n][3];
		
		// logarithm of the sample values
		double[] intensity = new double[n];
		for (int i = 0; i < n; i++) {
			// Samples with zero or negative values give -Infinity or NaN here and in the fitted
			// data.
			intensity[i] = Math.log(samples[i][2]);
		}
		double maxIntensity = Statistics.max(intensity);
		
		// scale factor for the sample coordinates
		double maxDistance = Math.sqrt(2.0);
		double currentMeanDistance = VignetteModelFitter.meanDistanceTo(f, VignetteModelFitter.computeCenter(centerX, centerY));
		double scaleFactor = maxDistance/(currentMeanDistance);

		// Columns 0 and 1 become scaled coordinates and column 2 the log value that the model is
		// compared against.
		for (int i = 0; i < n; i++) {
			f[i][0] = samples[i][0] * scaleFactor;
			f[i][1] = samples[i][1] * scaleFactor;
			f[i][2] = Math.log(samples[i][2]);
		}
		// compute initial parameters
		double initialBackground = initialParams[0][0];
		params[0][0] = initialBackground;  // logarithm of the background level

		double minIntensity = Statistics.min(intensity);
		// weights: small for bright samples, large for dark samples
		double[][] w = new double[n][n];

		for (int i = 0; i < n; i++) {
			w[i][i] = Math.pow(1.0 - (intensity[i] - minIntensity) / (maxIntensity - minIntensity), 2.0);
		}

		// Coordinates are multiplied by the scale factor and quadratic coefficients are divided by
		// its square, so q is unchanged. With a factor of 2, x0 100 becomes 200 and a 0.04 becomes
		// 0.01.
		double initialX0 = initialParams[1][0] * scaleFactor;
		params[1][0] = initialX0;	// x0
		double initialY0 = initialParams[2][0] * scaleFactor;
		params[2][0] = initialY0;	// y0
		double initialA = initialParams[3][0] / (scaleFactor * scaleFactor);
		params[3][0] = initialA;	// a
		double initialB = initialParams[4][0] / (scaleFactor * scaleFactor);
		params[4][0] = initialB;	// b
		double initialC = initialParams[5][0] / (scaleFactor * scaleFactor);
		params[5][0] = initialC;	// c

		// The starting rms seeds both chiSquare and previousChiSquare for the first convergence
		// test.
		double rms = rmsError(f, params);
		double deltaChisquare = 1e-5;		// relative step for the numerical derivatives
		final double minimumStep = 1e-10;	// minimum trust radius that triggers termination
		final int maximumIterations = 10000;	// maximum number of iterations
		final double relativeConvergence = 1e-5;	// convergence tolerance for ChiSquare
		double stepBound = 0.0001;		// initial radius of the trust region
		double chiSquare = rms;
		double previousChiSquare = rms;
		
		// main iteration loop 
		for (int iter = 0; iter < maximumIterations; iter++) {
			
			previousChiSquare = chiSquare;
			// compute the vector of residuals between current model and samples
			double[][] r = new double[n][1];
			for (int k = 0; k < n; k++) {
				double xx = f[k][0] - params[1][0];
				double yy = f[k][1] - params[2][0];
				double q = params[3][0] * xx * xx + params[4][0] * xx * yy + params[5][0] * yy * yy;
				// The model in log space is p0 - 2*log(1 + q/4), so a residual is the log of the
				// sample-to-model ratio.
				double model = params[0][0] + Math.log(1.0 / ((1.0 + q/4.0) * (1.0 + q/4.0)));
				r[k][0] = f[k][2] - model;
			}
			
			// compute jacobian by central differences
			double[][] j = new double[n][parameterNumber];
			// Each column k of row j is (model(p + h) - model(p - h)) / (2h), with h a relative
			// step of 1e-5 times the current parameter.
			for (int k = 0; k < n; k++) {
				double xx = f[k][0] - params[1][0];
				double yy = f[k][1] - params[2][0];
				double q = params[3][0] * xx * xx + params[4][0] * xx * yy + params[5][0] * yy * yy;
				double q1 = 1.0 + q / 4.0;
				double base = 1.0 / (q1  * q1);
				{
				// parameters (r0, x0, y0, a, b, c)
				// partial derivative with respect to params[0][0]
					double h = params[0][0] * deltaChisquare;
					// A parameter at exactly zero gives a zero relative step, so the step falls
					// back to the same fraction of the initial value.
					if (h == 0.0) {
						h = deltaChisquare * initialBackground;
					}
					double deltaF1 = params[0][0] + h + Math.log(base);
					double deltaF2 = params[0][0] - h + Math.log(base);
					// The model is linear in p0, so this column is 1 up to rounding.
					j[k][0] = (deltaF1 - deltaF2) / (2.0 * h);
				// partial derivative with respect to params[1][0] = x0
					double h1 = params[1][0] * deltaChisquare;
					if (h1 == 0.0) {
						h1 = deltaChisquare * initialX0;
					}
					double shiftedX = f[k][0] - (params[1][0] + h1);
					q = params[3][0] * shiftedX * shiftedX + params[4][0] * shiftedX * yy + params[5][0] * yy * yy;
					deltaF1 = params[0][0] + Math.log(1.0 / ((1.0 + q/4.0) * (1.0 + q/4.0)));
					shiftedX = f[k][0] - (params[1][0] - h1);
					q = params[3][0] * shiftedX * shiftedX + params[4][0] * shiftedX * yy + params[5][0] * yy * yy;
					deltaF2 = params[0][0] + Math.log(1.0 / ((1.0 + q/4.0) * (1.0 + q/4.0)));
					j[k][1] = (deltaF1 - deltaF2) / (2.0 * h1);
				// partial derivative with respect to params[2][0] = y0
					double h2 = params[2][0] * deltaChisquare;
					if (h2 == 0.0) {
						h2 = deltaChisquare * initialY0;
					}
					double shiftedY = f[k][1] - (params[2][0] + h2);
					q = params[3][0] * xx * xx + params[4][0] * xx * shiftedY + params[5][0] * shiftedY * shiftedY;
					deltaF1 = params[0][0] + Math.log(1.0 / ((1.0 + q/4.0) * (1.0 + q/4.0)));
					shiftedY = f[k][1] - (params[2][0] - h2);
					q = params[3][0] * xx * xx + params[4][0] * xx * shiftedY + params[5][0] * shiftedY * shiftedY;
					deltaF2 = params[0][0] + Math.log(1.0 / ((1.0 + q/4.0) * (1.0 + q/4.0)));
					j[k][2] = (deltaF1 - deltaF2) / (2.0 * h2);
				// partial derivative with respect to params[3][0]
				double h3 = params[3][0] * deltaChisquare;
					if (h3 == 0.0) {
						h3 = deltaChisquare * initialA;
					}
					q = (params[3][0] + h3) * xx * xx + params[4][0] * xx * yy + params[5][0] * yy * yy;
					deltaF1 = params[0][0] + Math.log(1.0 / ((1.0 + q/4.0) * (1.0 + q/4.0)));
					q = (params[3][0] - h3) * xx * xx + params[4][0] * xx * yy + params[5][0] * yy * yy;
					deltaF2 = params[0][0] + Math.log(1.0 / ((1.0 + q/4.0) * (1.0 + q/4.0)));
					j[k][3] = (deltaF1 - deltaF2) / (2.0 * h3);
				// partial derivative with respect to params[4][0]
				double h4 = params[4][0] * deltaChisquare;
					if (h4 == 0.0) {
						h4 = deltaChisquare * initialB;
					}
					q = params[3][0] * xx * xx + (params[4][0] + h4) * xx * yy + params[5][0] * yy * yy;
					deltaF1 = params[0][0] + Math.log(1.0 / ((1.0 + q/4.0) * (1.0 + q/4.0)));
					q = params[3][0] * xx * xx + (params[4][0] - h4) * xx * yy + params[5][0] * yy * yy;
					deltaF2 = params[0][0] + Math.log(1.0 / ((1.0 + q/4.0) * (1.0 + q/4.0)));
					j[k][4] = (deltaF1 - deltaF2) / (2.0 * h4);
				// partial derivative with respect to params[5][0]
				double h5 = params[5][0] * deltaChisquare;
					if (h5 == 0.0) {
						h5 = deltaChisquare * initialC;
					}
					q = params[3][0] * xx * xx + params[4][0] * xx * yy + (params[5][0] + h5) * yy * yy;
					deltaF1 = params[0][0] + Math.log(1.0 / ((1.0 + q/4.0) * (1.0 + q/4.0)));
					q = params[3][0] * xx * xx + params[4][0] * xx * yy + (params[5][0] - h5) * yy * yy;
					deltaF2 = params[0][0] + Math.log(1.0 / ((1.0 + q/4.0) * (1.0 + q/4.0)));
					j[k][5] = (deltaF1 - deltaF2) / (2.0 * h5);
				}
		}
			
			// check for cancellation
			if (isCancelled()) {
				return null;
			}
			
			// gradient g = J' * r
			double[][] jacobianTransposeR = 
				MatrixOperations.multiplyMatrices(MatrixOperations.transpose(j), r, false, false);
			r = null;
			double[][] jacobianTransposeRTransposed = MatrixOperations.transpose(jacobianTransposeR);
			double[][] JJ = 
				MatrixOperations.multiplyMatrices(jacobianTransposeRTransposed, jacobianTransposeR, false, false);
			double[][] W = MatrixOperations.multiplyMatrices(j, null, true, false);
			j = null;
			double[][] JWdRNJ = MatrixOperations.multiplyMatrices(jacobianTransposeRTransposed, 
					MatrixOperations.multiplyMatrices(W, jacobianTransposeR, false, false), false, false);
			
			
			//calculate negative x Cauchy descent step d_i, d_i = - (g' * g)/(g' * W * g)*g;
			//store d_i into pvec
			double alpha = JJ[0][0] / JWdRNJ[0][0];
			
			double[][] pvec = new double[params.length][1];
			for (int i = 0; i < params.length; i++) {
				pvec[i][0] = - alpha * jacobianTransposeR[i][0];
			}
			double origin = DistanceUtils.normOfFirstColumn(pvec);  //norm of Cauchy step
			
			boolean findPn = true;
			// A null inverse sends control to the branch that uses only the scaled Cauchy step.
			double[][] I = MatrixOperations.invertMatrix(W);
			if (I == null)
				findPn = false;   //we did not find L-M step	means we cant solve linear system
			
			
			double[][] pn = new double[params.length][1];
			if (findPn == true) { //if linear system OK		
				
				// calculate Newton direction pn = - W^-1 * g
				pn = MatrixOperations.multiplyMatrices(I, jacobianTransposeR, false, false);
				I = null;
				for (int i = 0; i < params.length; i++) {
					pn[i][0] = - pn[i][0];
				}
				
				// check for cancellation
				if (isCancelled()) {
					return null;
				}
				
				// A Cauchy step that reaches or crosses the radius is shortened to lie on it;
				// origin 0.0004 with radius 0.0001 gives a factor of 0.25.
				if (origin >= stepBound) { 
					//Cauchy step outside trust region, trust radius not relevant, radius left for later use
					alpha = stepBound / origin;
					for (int i = 0; i < params.length; i++) {
						pvec[i][0] = alpha * pvec[i][0];
					}
				}
				else { //newton step plus portion of Cauchy step inside trust region
						double distance = 0.0;
						double[][] pnmpcnt = new double[params.length][1];
						
						for (int i = 0; i < params.length; i++) {
							pnmpcnt[i][0] = pn[i][0] - pvec[i][0];
						}
						
						distance = DistanceUtils.normOfFirstColumn(pnmpcnt);
						
						// alpha - 1 is the fraction of the way from the Cauchy point toward the
						// Newton point. With radius 0.0001, origin 0.00006 and distance 0.0001,
						// alpha is 1.4, moving 40 percent. The cap of 2 keeps the step from going
						// past the Newton point.
						alpha = (stepBound - origin) / distance + 1.0;
						if (alpha > 2.0)
							alpha = 2.0;
						for (int i = 0; i < params.length; i++) {
							pvec[i][0] = pvec[i][0] + (alpha - 1.0) * pnmpcnt[i][0];
						}
						pnmpcnt = null;
				}
			}				
			else { //calculate dl = -alpha *g.  If findPn == false. then linear system could not be solved.
				
				// check for cancellation
				if (isCancelled()) {
					return null;
				}
				
				if (origin >= stepBound) { 
					// Cauchy step outside trust region, trust radius not relevant
					alpha = stepBound / origin;
					for (int i = 0; i < params.length; i++) {
						pvec[i][0] = alpha * pvec[i][0];
					}
				}
				else { //Cauchy step (pu) (and length of pu) is inside trust region
					// The full Cauchy step fits inside the radius and is kept as is.
					alpha = 1.0;
					for (int i = 0; i < params.length; i++) {
						pvec[i][0] = alpha * pvec[i][0];
					}
				}
			}
			pn = null;
			
			// predicted reduction of the quadratic model
			double [][] pvectransposed = MatrixOperations.transpose(pvec);
			double[][] pvectransposedtimesg = MatrixOperations.multiplyMatrices(pvectransposed, jacobianTransposeR, false, false);
			double [][] pvectimesWtimespvec = MatrixOperations.multiplyMatrices(pvectransposed,
					MatrixOperations.multiplyMatrices(W, pvec, false, false), false, false);
			// Predicted reduction of the quadratic model, used as the denominator of the
			// acceptance ratio.
			double RHSa = - pvectransposedtimesg[0][0] - 0.5 * pvectimesWtimespvec[0][0];
			
			double[][] trialparams = new double[params.length][params[0].length];
			for (int i = 0; i < pvec.length; i++) {
				trialparams[i][0] = params[i][0] - pvec[i][0];
			}
			pvec = null;
			
			// check for cancellation
			if (isCancelled()) {
				return null;
			}

			// compute ratio
			double ratio = (halfSquaredResidualSum(f, params) - halfSquaredResidualSum(f, trialparams)) / RHSa;
			
			// Steps with a ratio above 0.25 are accepted, and the radius doubles when the ratio is
			// above 0.75. Otherwise the parameters stay and the radius halves.
			if (ratio > 0.25) {
				rms = rmsError(f, trialparams);
				chiSquare = rms;
				if (ratio > 0.75) stepBound = 2.0 * stepBound;
				params = trialparams;
				trialparams = null;
				// Stops when the rms changes by less than 1e-5 relative to its new value.
				if (Math.abs((chiSquare - previousChiSquare) / chiSquare) < relativeConvergence)
					break;
			} else {
				trialparams = null;
				// Starting from 0.0001, twenty consecutive halvings bring the radius to about
				// 9.5e-11, below the 1e-10 floor, which ends the loop.
				stepBound = stepBound/2.0;
				if (stepBound < minimumStep) break;
			}
		}
		// Reverses the initial scaling so the returned center and coefficients are in pixel units.
		params[1][0] = params[1][0] / scaleFactor;	// x0
		params[2][0] = params[2][0] / scaleFactor;	// y0
		params[3][0] = params[3][0] * scaleFactor * scaleFactor;	// a0
		params[4][0] = params[4][0] * scaleFactor * scaleFactor;	// b0
		params[5][0] = params[5][0] * scaleFactor * scaleFactor;	// c0
		
		// Restores pixel coordinates so the stored rms error and residuals are evaluated with the
		// unscaled parameters.
		for (int i = 0; i < f.length; i++) {
			f[i][0] = f[i][0] / scaleFactor;
			f[i][1] = f[i][1] / scaleFactor;
		}
		
		rmsError = rmsError(f, params);
		residuals = computeResiduals(f, params);
		description = "Kang-Weiss elliptical vignetting model without geometric factor";
		// The background is printed as its linear level, exp of the fitted log value.
		summary = "vignette center [x, y] [" + TalbeVik.decimalFormat.format(params[1][0]) + ", " + 
				TalbeVik.decimalFormat.format(params[2][0]) + "]" + System.lineSeparator() + "bg " + 
				ScientificFormatter.formatScientific(Math.exp(params[0][0]), 9) + System.lineSeparator() + 
				"xx " + ScientificFormatter.formatScientific(params[3][0], 9) + " xy " + ScientificFormatter.formatScientific(params[4][0], 9) + 
				" yy " + ScientificFormatter.formatScientific(params[5][0], 9);
		f = null;
		return params;
	}
	
	/**
	 * Square root of the mean squared log residual; with zero samples this divides 0 by 0 and
	 * gives NaN.
	 */
	private static double rmsError(double[][] f, double[][] params) {
		int n = f.length;
		double squaredSum = 0.0;
		for (int k = 0; k < n; k++) {
			double x = f[k][0] - params[1][0];
			double y = f[k][1] - params[2][0];
			double q = params[3][0] * x * x + params[4][0] * x * y + params[5][0] * y * y;
			double model = params[0][0] + Math.log(1.0 / ((1.0 + q/4.0) * (1.0 + q/4.0)));
			double v = f[k][2] - model;
			squaredSum =  squaredSum + (v * v);
		}
		return Math.sqrt(squaredSum / n);
	}
	
	/**
	 * Objective whose drop is compared against the predicted reduction in the acceptance ratio.
	 */
	private static double halfSquaredResidualSum(double[][] f, double[][] params) {
		int n = f.length;
		double squaredSum = 0.0;
		for (int k = 0; k < n; k++) {
			double x = f[k][0] - params[1][0];
			double y = f[k][1] - params[2][0];
			double q = params[3][0] * x * x + params[4][0] * x * y + params[5][0] * y * y;
			double model = params[0][0] + Math.log(1.0 / ((1.0 + q/4.0) * (1.0 + q/4.0)));
			double v = f[k][2] - model;
			squaredSum =  squaredSum + (v * v);
		}
		return 0.5 * squaredSum;
	}
	
	/**
	 * Same log-space residuals as rmsError, kept per sample for the caller.
	 */
	private static double[] computeResiduals(double[][] f, double[][] params) {
		int n = f.length;
		double[] r = new double[n];
		for (int i = 0; i < n; i++) {
			double x = f[i][0] - params[1][0];
			double y = f[i][1] - params[2][0];
			double q = params[3][0] * x * x + params[4][0] * x * y + params[5][0] * y * y;
			double model = params[0][0] + Math.log(1.0 / ((1.0 + q/4.0) * (1.0 + q/4.0)));
			r[i] = f[i][2] - model;
		}
		return r;
	}

	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("ModelVignetteFunctionKangWeissWithoutGeometricFactor"));
		} catch (CancellationException ignore) {
		}
		// Inputs are released after every outcome; the worker cannot refit without new data.
		samples = null;
		initialParams = null;	
	}

	@Override
	protected Object doInBackground() {	
		return fitModel();
	}

}
