/*
 * Fits a 3-by-3 matrix and a 3-element offset to sampled 3-component data on a SwingWorker
 * background thread, using a trust-region dogleg least-squares search. Each sample is mapped
 * through the matrix plus offset, three log-ratio differences of the mapped components are formed,
 * and four residuals per sample compare them with fixed linear coefficients and with a lower and
 * an upper limit. runCalibration holds the loop: it builds the residuals and a central-difference
 * Jacobian, picks a clipped Cauchy or dogleg step, and keeps it only if the actual drop in
 * halfSquaredError reaches enough of the predicted drop. Progress goes to the Swing event thread
 * through log tasks that receive this worker, and fitting starts only after busy, set before the
 * first task is posted, has been cleared elsewhere. The result is an Object array holding the
 * matrix and the offsets.
 */
package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;

/**
 * Runs one calibration per instance; doInBackground returns the two-element array from
 * runCalibration, so get() on this worker yields the fitted matrix at index 0 and the offsets at
 * index 1.
 */
public class CalibrationWorker5
extends SwingWorker
{
	/**
	 * Held fixed during the fit: residual one measures q1 against currentA * q3 + currentB and
	 * residual two measures q2 against currentC * q3 + currentD; only params move.
	 */
	private double currentA, currentB, currentC, currentD; // Coefficients used by the residuals
	/**
	 * Set in runCalibration to span * (scaleFactor - 1); for bounds {0, 2} and scaleFactor 0.5
	 * that is -1.
	 */
	private double lowerLimit; // Lower allowed limit
	/**
	 * Set to span * (scaleFactor + 1), 3 in the same example, so the midpoint of the two limits is
	 * span * scaleFactor, here 1.
	 */
	private double upperLimit; // Upper allowed limit
	/**
	 * Each offset is noiseLevel * (1 + sin p), so it stays within 0 to 2 * noiseLevel, 0 to 0.25
	 * with this default; it must be changed before the worker runs to affect the fit.
	 */
	public double noiseLevel = 0.125; // Amplitude of the fitted offsets
	/**
	 * Equals 1 / (upperLimit - lowerLimit), because the limits are always 2 * span apart; it
	 * scales residuals three and four by the width of the allowed range, 0.25 in the example
	 * above.
	 */
	private double inverseSpan; // inverse of twice the bounds span
	/**
	 * Columns 0, 1 and 2 of every row are read, so each row needs at least three entries; the
	 * array reference is kept, not copied.
	 */
	private double[][] samples; // Sampled data, one row per sample
	private double inputA, inputB, inputC, inputD; // Conversion constants
	/**
	 * Shifts both limits by span * scaleFactor without changing their distance apart.
	 */
	private double scaleFactor; // Calibration scale factor
	/**
	 * Only entries 0 and 1 are read; equal entries give a zero span and an infinite inverseSpan.
	 */
	private double[] bounds; // Lower and upper limits for scaling
	/**
	 * Not assigned in this class; runCalibration reads it only after the start handshake, as the
	 * line after the one whose start offset it looks up.
	 */
	int lineNumber;
	/**
	 * Index of the latest pass that reached the end of the loop body; a pass that stops the loop
	 * early does not update it.
	 */
	int iteration;
	/**
	 * Handshake flag: runCalibration sets it true, posts CalcStartLogTask and then polls; nothing
	 * in this class sets it back to false, so the worker waits until other code does.
	 */
	boolean busy = false;
	/**
	 * Start offset of line lineNumber - 1 in TaskPanel.outputArea, captured once before fitting.
	 */
	int lineStartOffset;
	int unusedCounter;
	/**
	 * rmsError of the starting parameters.
	 */
	double initialCost;
	/**
	 * rmsError after the latest accepted step; it starts equal to initialCost and is compared with
	 * the previous pass's value to stop the loop.
	 */
	double currentCost;
	/**
	 * Copied from the constructor's panelNumber; a value of 1 or more adds the adaptive round
	 * number to each status message.
	 */
	int adaptiveMode;

	/**
	 * Stores the arguments only; nothing is computed until the worker runs, and a, b, c and d
	 * become the fixed residual coefficients.
	 */
	public CalibrationWorker5(double[][] sampleArray, double a, double b, double c, double d, double scaleFact, double[] limitArray, int panelNumber)
	{
		samples = sampleArray;
		inputA = a;
		inputB = b;
		inputC = c;
		inputD = d;
		scaleFactor = scaleFact;
		bounds = limitArray;
		adaptiveMode = panelNumber;
	}

	/**
	 * Derives the limits, waits for the start handshake, then iterates at most 5000 times,
	 * stopping early when an accepted step changes the RMS cost by under 0.01 percent relative or
	 * when the trust radius falls below 1e-6. InterruptedException comes from the polling sleep
	 * and BadLocationException from the line-offset lookup.
	 */
	protected Object[] runCalibration()
	throws InterruptedException, BadLocationException
	{
		// Working copies of the constructor coefficients; the residual code in all three
		// evaluators reads only these.
		currentA = inputA;
		currentB = inputB;
		currentC = inputC;
		currentD = inputD;
		// Each sample contributes four residual rows, so ncon below is 4 * SAMPLES.
		final int SAMPLES = samples.length;
		double lowerSpan = bounds[0]; // Scaled lower limit
		double upperSpan = bounds[1]; // Scaled upper limit

		// Limits of the allowed range, shifted by the scale factor
		double span = upperSpan - lowerSpan;
		// For span 2 and scaleFactor 0.5 this gives -2 + 1 = -1, and the next line gives 2 + 1 =
		// 3; wherever scaleFactor puts them, the limits stay 2 * span apart.
		double tmin_1 = -0.5 * 2 * span + 0.5 * 2 * span * scaleFactor;
		double tmax_1 = 0.5 * 2 * span + 0.5 * 2 * span * scaleFactor;
		lowerLimit = tmin_1;
		upperLimit = tmax_1;
		// A zero span makes this infinite, and the limit residuals then become non-finite.
		inverseSpan = 1.0 / (2 * span);
		// Twelve unknowns: params rows 0 to 8 fill the matrix row by row and rows 9 to 11 feed the
		// x, y and z offsets.
		final int NFREEVAR = 12;
		// Upper bound on passes when neither stopping test fires.
		final int loopmax = 5000;
		int ncon = SAMPLES * 4;
		// Reused for every sample and every probe; the Jacobian blocks rely on the components they
		// do not rebuild still holding the base values.
		double[] sampleVector = new double[3];
		// Column vector of unknowns, shaped 12 by 1 so it can go straight into MatrixOperations
		// products.
		double[][] params = new double[NFREEVAR][1];

		// Define a sample vector for use later
		double[] X = new double[3];

		// Initial values of the 12 free parameters (9 matrix elements, 3 offsets)
		params[0][0] = 3.0 * Math.PI / 2.0;
		// Each matrix element is 0.5 * sin(p) off the diagonal and 1.5 + 0.5 * sin(p) on it, so
		// off-diagonal values stay within -0.5 to 0.5 and diagonal values within 1 to 2 whatever
		// value the search gives p.
		params[1][0] = -1.0 / 100;
		params[2][0] = -1.0 / 100;
		params[3][0] = -1.0 / 100;
		// 3π/2 has sine -1, so every diagonal element starts at 1.5 - 0.5 = 1.0; the -0.01 entries
		// give off-diagonal elements of about -0.005.
		params[4][0] = 3.0 * Math.PI / 2.0;
		params[5][0] = -1.0 / 100;
		params[6][0] = -1.0 / 100;
		params[7][0] = -1.0 / 100;
		params[8][0] = 3.0 * Math.PI / 2.0;
		// The three offset angles start equal, so all three axes begin with the same offset.
		params[9][0] = 4.5553093477052;
		params[10][0] = 4.5553093477052;
		params[11][0] = 4.5553093477052;

		// busy is set before the task is posted, so a clear made by any code after the post cannot
		// be overwritten by this assignment.
		busy = true;
		SwingUtilities.invokeLater(new CalcStartLogTask(this));
		while (busy)
		{
			// Polls every 50 ms; an interrupt during the sleep ends the run with
			// InterruptedException.
			Thread.sleep(50);
		}
		// Runs only after the wait, so it uses lineNumber as it stands once busy is false.
		lineStartOffset = TaskPanel.outputArea.getLineStartOffset(lineNumber - 1);

		// Baseline cost; currentCost takes this value for the first convergence test.
		initialCost = rmsError(samples, params, SAMPLES);

		// Each unknown is nudged by p * 1e-5, or by 1e-5 itself when p is 0.
		double epsilon = 1.0e-5; // Relative step for the numerical derivatives
		// Maximum step length; it doubles after a very good step and halves after a rejected one.
		double stepBound = 1e-3; // Trust region radius
		currentCost = initialCost;

		Object[] returnarray = new Object[2];

		// Reinitialize params
		params[0][0] = 3.0 * Math.PI / 2.0;
		params[1][0] = -1.0 / 100;
		params[2][0] = -1.0 / 100;
		params[3][0] = -1.0 / 100;
		params[4][0] = 3.0 * Math.PI / 2.0;
		params[5][0] = -1.0 / 100;
		params[6][0] = -1.0 / 100;
		params[7][0] = -1.0 / 100;
		params[8][0] = 3.0 * Math.PI / 2.0;
		params[9][0] = 4.5553093477052;
		params[10][0] = 4.5553093477052;
		params[11][0] = 4.5553093477052;

		// Recomputed for the same starting values, so it equals the value already held in
		// currentCost.
		initialCost = rmsError(samples, params, SAMPLES);

		// Each pass builds residuals and Jacobian at the current params, proposes one step and
		// either accepts it into params or shrinks the radius; a rejected pass leaves params
		// unchanged, so the next pass rebuilds the same Jacobian and tries a shorter step from the
		// same point.
		for (int loop = 0; loop < loopmax; loop++)
		{
			// Cost before this pass, for the relative-change stopping test after an accepted step.
			double previousCostITER = currentCost;

			// Rows 4n to 4n+3 hold sample n's four residuals, stored negated relative to the
			// quantities differentiated below, so the product with the Jacobian's transpose is
			// minus the gradient of halfSquaredError.
			double[][] componentArray = new double[ncon][1];
			for (int n = 0; n < SAMPLES; n++)
			{
				// Original vector components
				X[0] = samples[n][0];
				X[1] = samples[n][1];
				X[2] = samples[n][2];

				// Build vector components
				sampleVector[0] = (1.5 + 0.5 * Math.sin(params[0][0])) * X[0] + 0.5 * Math.sin(params[1][0]) * X[1] + 0.5 * Math.sin(params[2][0]) * X[2];
				sampleVector[1] = 0.5 * Math.sin(params[3][0]) * X[0] + (1.5 + 0.5 * Math.sin(params[4][0])) * X[1] + 0.5 * Math.sin(params[5][0]) * X[2];
				sampleVector[2] = 0.5 * Math.sin(params[6][0]) * X[0] + 0.5 * Math.sin(params[7][0]) * X[1] + (1.5 + 0.5 * Math.sin(params[8][0])) * X[2];

				// Add in the offset
				sampleVector[0] += noiseLevel + noiseLevel * Math.sin(params[9][0]);
				sampleVector[1] += noiseLevel + noiseLevel * Math.sin(params[10][0]);
				sampleVector[2] += noiseLevel + noiseLevel * Math.sin(params[11][0]);

				// On the mapped components x, y and z, q1 is 2.5 * log10(y / z), q2 is 2.5 *
				// log10(x / z) and q3 is 2.5 * log10(x / y); a pair with a value that is not
				// positive gives 0.
				double q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
				double q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
				double q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);
				// Build the residual vector (component Array)
				double component2 = q2 - (currentC * q3 + currentD);
				double component1 = q1 - (currentA * q3 + currentB);
				// Residuals three and four are (lowerLimit - q2) and (upperLimit - q2) scaled by
				// inverseSpan, which together pull q2 towards the midpoint of the limits.
				componentArray[4 * n + 0][0] = 0.0 - component1;
				componentArray[4 * n + 1][0] = 0.0 - component2;
				// With limits -1 and 3 and q2 = 1 these are -0.5 and 0.5, summing in squares to
				// 0.5, the smallest possible; q2 = 2 gives -0.75 and 0.25, summing to 0.625.
				componentArray[4 * n + 2][0] = inverseSpan * lowerLimit - inverseSpan * q2;
				componentArray[4 * n + 3][0] = inverseSpan * upperLimit - inverseSpan * q2;
			}

			// Jacobian of the residuals by central differences
			double[][] partialDerivs = new double[ncon][NFREEVAR];
			// Columns follow the 12 unknowns; only q1 to q3 depend on params, so each column is a
			// central difference with the constant limit terms dropped, and rows 4n+2 and 4n+3
			// come out identical.
			for (int n = 0; n < SAMPLES; n++)
			{
				// Original vector components
				X[0] = samples[n][0];
				X[1] = samples[n][1];
				X[2] = samples[n][2];

				// Build vector components
				sampleVector[0] = (1.5 + 0.5 * Math.sin(params[0][0])) * X[0] + 0.5 * Math.sin(params[1][0]) * X[1] + 0.5 * Math.sin(params[2][0]) * X[2];
				sampleVector[1] = 0.5 * Math.sin(params[3][0]) * X[0] + (1.5 + 0.5 * Math.sin(params[4][0])) * X[1] + 0.5 * Math.sin(params[5][0]) * X[2];
				sampleVector[2] = 0.5 * Math.sin(params[6][0]) * X[0] + 0.5 * Math.sin(params[7][0]) * X[1] + (1.5 + 0.5 * Math.sin(params[8][0])) * X[2];

				// Add in the offset
				sampleVector[0] += noiseLevel + noiseLevel * Math.sin(params[9][0]);
				sampleVector[1] += noiseLevel + noiseLevel * Math.sin(params[10][0]);
				sampleVector[2] += noiseLevel + noiseLevel * Math.sin(params[11][0]);

				double q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
				double q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
				double q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);

				double component1;
				double component2;
				double component3;
				double component4;
				double component1p;
				double component2p;
				double component3p;
				double component4p;

				double paramStep;
				// Free variable 1 of 12...matrix element (0,0)
				paramStep = params[0][0] * epsilon;
				// A parameter of exactly 0 would give a zero step and a division by zero in the
				// difference quotient, so epsilon is used instead.
				if (paramStep == 0.0)
				{
					paramStep = epsilon;
				}
				// Only sampleVector[0] depends on params[0], so only it is rebuilt; components 1
				// and 2 keep their base values from the evaluation above.
				sampleVector[0] = (1.5 + 0.5 * Math.sin(params[0][0] + paramStep)) * X[0] + 0.5 * Math.sin(params[1][0]) * X[1] + 0.5 * Math.sin(params[2][0]) * X[2];
				sampleVector[0] += noiseLevel + noiseLevel * Math.sin(params[9][0]); // add offset
				q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
				q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
				q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);
				component1 = q1 - (currentA * q3 + currentB); // main component1
				component2 = q2 - (currentC * q3 + currentD); // main component2
				component3 = inverseSpan * q2;
				component4 = inverseSpan * q2;

				// The minus-perturbed value stays in sampleVector[0]; the next block rebuilds that
				// component before using it.
				sampleVector[0] = (1.5 + 0.5 * Math.sin(params[0][0] - paramStep)) * X[0] + 0.5 * Math.sin(params[1][0]) * X[1] + 0.5 * Math.sin(params[2][0]) * X[2];
				sampleVector[0] += noiseLevel + noiseLevel * Math.sin(params[9][0]); // add offset
				q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
				q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
				q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);
				// decremented component array
				component1p = q1 - (currentA * q3 + currentB); // main component1
				component2p = q2 - (currentC * q3 + currentD); // main component2
				component3p = inverseSpan * q2;
				component4p = inverseSpan * q2;
				// Central difference (f(p + h) - f(p - h)) / 2h, whose error shrinks with h
				// squared.
				partialDerivs[4 * n + 0][0] = (component1 - component1p) / (2.0 * paramStep);
				partialDerivs[4 * n + 1][0] = (component2 - component2p) / (2.0 * paramStep);
				partialDerivs[4 * n + 2][0] = (component3 - component3p) / (2.0 * paramStep);
				partialDerivs[4 * n + 3][0] = (component4 - component4p) / (2.0 * paramStep);

				// Free variable 2 of 12...matrix element (0,1)
				paramStep = params[1][0] * epsilon;
				if (paramStep == 0.0)
				{
					paramStep = epsilon;
				}
				sampleVector[0] = (1.5 + 0.5 * Math.sin(params[0][0])) * X[0] + 0.5 * Math.sin(params[1][0] + paramStep) * X[1] + 0.5 * Math.sin(params[2][0]) * X[2];
				sampleVector[0] += noiseLevel + noiseLevel * Math.sin(params[9][0]); // add offset
				q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
				q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
				q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);
				component1 = q1 - (currentA * q3 + currentB); // main component1
				component2 = q2 - (currentC * q3 + currentD); // main component2
				component3 = inverseSpan * q2;
				component4 = inverseSpan * q2;

				sampleVector[0] = (1.5 + 0.5 * Math.sin(params[0][0])) * X[0] + 0.5 * Math.sin(params[1][0] - paramStep) * X[1] + 0.5 * Math.sin(params[2][0]) * X[2];
				sampleVector[0] += noiseLevel + noiseLevel * Math.sin(params[9][0]); // add offset
				q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
				q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
				q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);
				// decremented component array
				component1p = q1 - (currentA * q3 + currentB); // main component1
				component2p = q2 - (currentC * q3 + currentD); // main component2
				component3p = inverseSpan * q2;
				component4p = inverseSpan * q2;
				partialDerivs[4 * n + 0][1] = (component1 - component1p) / (2.0 * paramStep);
				partialDerivs[4 * n + 1][1] = (component2 - component2p) / (2.0 * paramStep);
				partialDerivs[4 * n + 2][1] = (component3 - component3p) / (2.0 * paramStep);
				partialDerivs[4 * n + 3][1] = (component4 - component4p) / (2.0 * paramStep);

				// Free variable 3 of 12...matrix element (0,2)
				paramStep = params[2][0] * epsilon;
				if (paramStep == 0.0)
				{
					paramStep = epsilon;
				}
				sampleVector[0] = (1.5 + 0.5 * Math.sin(params[0][0])) * X[0] + 0.5 * Math.sin(params[1][0]) * X[1] + 0.5 * Math.sin(params[2][0] + paramStep) * X[2];
				sampleVector[0] += noiseLevel + noiseLevel * Math.sin(params[9][0]); // add offset
				q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
				q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
				q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);
				component1 = q1 - (currentA * q3 + currentB); // main component1
				component2 = q2 - (currentC * q3 + currentD); // main component2
				component3 = inverseSpan * q2;
				component4 = inverseSpan * q2;

				sampleVector[0] = (1.5 + 0.5 * Math.sin(params[0][0])) * X[0] + 0.5 * Math.sin(params[1][0]) * X[1] + 0.5 * Math.sin(params[2][0] - paramStep) * X[2];
				sampleVector[0] += noiseLevel + noiseLevel * Math.sin(params[9][0]); // add offset
				q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
				q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
				q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);
				// decremented component array
				component1p = q1 - (currentA * q3 + currentB); // main component1
				component2p = q2 - (currentC * q3 + currentD); // main component2
				component3p = inverseSpan * q2;
				component4p = inverseSpan * q2;
				partialDerivs[4 * n + 0][2] = (component1 - component1p) / (2.0 * paramStep);
				partialDerivs[4 * n + 1][2] = (component2 - component2p) / (2.0 * paramStep);
				partialDerivs[4 * n + 2][2] = (component3 - component3p) / (2.0 * paramStep);
				partialDerivs[4 * n + 3][2] = (component4 - component4p) / (2.0 * paramStep);

				// Free variable 4 of 12...matrix element (1,0)
				paramStep = params[3][0] * epsilon;
				if (paramStep == 0.0)
				{
					paramStep = epsilon;
				}
				// Moving to the second row: sampleVector[0] is first restored to its base value,
				// because the previous block left it minus-perturbed.
				sampleVector[0] = (1.5 + 0.5 * Math.sin(params[0][0])) * X[0] + 0.5 * Math.sin(params[1][0]) * X[1] + 0.5 * Math.sin(params[2][0]) * X[2];
				sampleVector[1] = 0.5 * Math.sin(params[3][0] + paramStep) * X[0] + (1.5 + 0.5 * Math.sin(params[4][0])) * X[1] + 0.5 * Math.sin(params[5][0]) * X[2];
				sampleVector[0] += noiseLevel + noiseLevel * Math.sin(params[9][0]); // add offset
				sampleVector[1] += noiseLevel + noiseLevel * Math.sin(params[10][0]); // add offset
				q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
				q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
				q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);
				component1 = q1 - (currentA * q3 + currentB); // main component1
				component2 = q2 - (currentC * q3 + currentD); // main component2
				component3 = inverseSpan * q2;
				component4 = inverseSpan * q2;

				// sampleVector[0] is already restored, so only the perturbed row is rebuilt here.
				sampleVector[1] = 0.5 * Math.sin(params[3][0] - paramStep) * X[0] + (1.5 + 0.5 * Math.sin(params[4][0])) * X[1] + 0.5 * Math.sin(params[5][0]) * X[2];
				sampleVector[1] += noiseLevel + noiseLevel * Math.sin(params[10][0]); // add offset
				q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
				q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
				q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);
				// decremented component array
				component1p = q1 - (currentA * q3 + currentB); // main component1
				component2p = q2 - (currentC * q3 + currentD); // main component2
				component3p = inverseSpan * q2;
				component4p = inverseSpan * q2;
				partialDerivs[4 * n + 0][3] = (component1 - component1p) / (2.0 * paramStep);
				partialDerivs[4 * n + 1][3] = (component2 - component2p) / (2.0 * paramStep);
				partialDerivs[4 * n + 2][3] = (component3 - component3p) / (2.0 * paramStep);
				partialDerivs[4 * n + 3][3] = (component4 - component4p) / (2.0 * paramStep);

				// Free variable 5 of 12...matrix element (1,1)
				paramStep = params[4][0] * epsilon;
				if (paramStep == 0.0)
				{
					paramStep = epsilon;
				}
				sampleVector[1] = 0.5 * Math.sin(params[3][0]) * X[0] + (1.5 + 0.5 * Math.sin(params[4][0] + paramStep)) * X[1] + 0.5 * Math.sin(params[5][0]) * X[2];
				sampleVector[1] += noiseLevel + noiseLevel * Math.sin(params[10][0]); // add offset
				q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
				q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
				q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);
				component1 = q1 - (currentA * q3 + currentB); // main component1
				component2 = q2 - (currentC * q3 + currentD); // main component2
				component3 = inverseSpan * q2;
				component4 = inverseSpan * q2;

				sampleVector[1] = 0.5 * Math.sin(params[3][0]) * X[0] + (1.5 + 0.5 * Math.sin(params[4][0] - paramStep)) * X[1] + 0.5 * Math.sin(params[5][0]) * X[2];
				sampleVector[1] += noiseLevel + noiseLevel * Math.sin(params[10][0]); // add offset
				q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
				q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
				q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);
				// decremented component array
				component1p = q1 - (currentA * q3 + currentB); // main component1
				component2p = q2 - (currentC * q3 + currentD); // main component2
				component3p = inverseSpan * q2;
				component4p = inverseSpan * q2;
				partialDerivs[4 * n + 0][4] = (component1 - component1p) / (2.0 * paramStep);
				partialDerivs[4 * n + 1][4] = (component2 - component2p) / (2.0 * paramStep);
				partialDerivs[4 * n + 2][4] = (component3 - component3p) / (2.0 * paramStep);
				partialDerivs[4 * n + 3][4] = (component4 - component4p) / (2.0 * paramStep);

				// Free variable 6 of 12...matrix element (1,2)
				paramStep = params[5][0] * epsilon;
				if (paramStep == 0.0)
				{
					paramStep = epsilon;
				}
				sampleVector[1] = 0.5 * Math.sin(params[3][0]) * X[0] + (1.5 + 0.5 * Math.sin(params[4][0])) * X[1] + 0.5 * Math.sin(params[5][0] + paramStep) * X[2];
				sampleVector[1] += noiseLevel + noiseLevel * Math.sin(params[10][0]); // add offset
				q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
				q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
				q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);
				component1 = q1 - (currentA * q3 + currentB); // main component1
				component2 = q2 - (currentC * q3 + currentD); // main component2
				component3 = inverseSpan * q2;
				component4 = inverseSpan * q2;

				sampleVector[1] = 0.5 * Math.sin(params[3][0]) * X[0] + (1.5 + 0.5 * Math.sin(params[4][0])) * X[1] + 0.5 * Math.sin(params[5][0] - paramStep) * X[2];
				sampleVector[1] += noiseLevel + noiseLevel * Math.sin(params[10][0]); // add offset
				q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
				q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
				q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);
				// decremented component array
				component1p = q1 - (currentA * q3 + currentB); // main component1
				component2p = q2 - (currentC * q3 + currentD); // main component2
				component3p = inverseSpan * q2;
				component4p = inverseSpan * q2;
				partialDerivs[4 * n + 0][5] = (component1 - component1p) / (2.0 * paramStep);
				partialDerivs[4 * n + 1][5] = (component2 - component2p) / (2.0 * paramStep);
				partialDerivs[4 * n + 2][5] = (component3 - component3p) / (2.0 * paramStep);
				partialDerivs[4 * n + 3][5] = (component4 - component4p) / (2.0 * paramStep);

				// Free variable 7 of 12...matrix element (2,0)
				paramStep = params[6][0] * epsilon;
				if (paramStep == 0.0)
				{
					paramStep = epsilon;
				}
				// Restores sampleVector[1], left perturbed by the previous block, before the third
				// row is perturbed.
				sampleVector[1] = 0.5 * Math.sin(params[3][0]) * X[0] + (1.5 + 0.5 * Math.sin(params[4][0])) * X[1] + 0.5 * Math.sin(params[5][0]) * X[2];
				sampleVector[2] = 0.5 * Math.sin(params[6][0] + paramStep) * X[0] + 0.5 * Math.sin(params[7][0]) * X[1] + (1.5 + 0.5 * Math.sin(params[8][0])) * X[2];
				sampleVector[1] += noiseLevel + noiseLevel * Math.sin(params[10][0]); // add offset
				sampleVector[2] += noiseLevel + noiseLevel * Math.sin(params[11][0]); // add offset
				q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
				q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
				q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);
				component1 = q1 - (currentA * q3 + currentB); // main component1
				component2 = q2 - (currentC * q3 + currentD); // main component2
				component3 = inverseSpan * q2;
				component4 = inverseSpan * q2;

				sampleVector[2] = 0.5 * Math.sin(params[6][0] - paramStep) * X[0] + 0.5 * Math.sin(params[7][0]) * X[1] + (1.5 + 0.5 * Math.sin(params[8][0])) * X[2];
				sampleVector[2] += noiseLevel + noiseLevel * Math.sin(params[11][0]); // add offset
				q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
				q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
				q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);
				// decremented component array
				component1p = q1 - (currentA * q3 + currentB); // main component1
				component2p = q2 - (currentC * q3 + currentD); // main component2
				component3p = inverseSpan * q2;
				component4p = inverseSpan * q2;
				partialDerivs[4 * n + 0][6] = (component1 - component1p) / (2.0 * paramStep);
				partialDerivs[4 * n + 1][6] = (component2 - component2p) / (2.0 * paramStep);
				partialDerivs[4 * n + 2][6] = (component3 - component3p) / (2.0 * paramStep);
				partialDerivs[4 * n + 3][6] = (component4 - component4p) / (2.0 * paramStep);

				// Free variable 8 of 12...matrix element (2,1)
				paramStep = params[7][0] * epsilon;
				if (paramStep == 0.0)
				{
					paramStep = epsilon;
				}
				sampleVector[2] = 0.5 * Math.sin(params[6][0]) * X[0] + 0.5 * Math.sin(params[7][0] + paramStep) * X[1] + (1.5 + 0.5 * Math.sin(params[8][0])) * X[2];
				sampleVector[2] += noiseLevel + noiseLevel * Math.sin(params[11][0]); // add offset
				q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
				q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
				q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);
				component1 = q1 - (currentA * q3 + currentB); // main component1
				component2 = q2 - (currentC * q3 + currentD); // main component2
				component3 = inverseSpan * q2;
				component4 = inverseSpan * q2;

				sampleVector[2] = 0.5 * Math.sin(params[6][0]) * X[0] + 0.5 * Math.sin(params[7][0] - paramStep) * X[1] + (1.5 + 0.5 * Math.sin(params[8][0])) * X[2];
				sampleVector[2] += noiseLevel + noiseLevel * Math.sin(params[11][0]); // add offset
				q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
				q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
				q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);
				// decremented component array
				component1p = q1 - (currentA * q3 + currentB); // main component1
				component2p = q2 - (currentC * q3 + currentD); // main component2
				component3p = inverseSpan * q2;
				component4p = inverseSpan * q2;
				partialDerivs[4 * n + 0][7] = (component1 - component1p) / (2.0 * paramStep);
				partialDerivs[4 * n + 1][7] = (component2 - component2p) / (2.0 * paramStep);
				partialDerivs[4 * n + 2][7] = (component3 - component3p) / (2.0 * paramStep);
				partialDerivs[4 * n + 3][7] = (component4 - component4p) / (2.0 * paramStep);

				// Free variable 9 of 12...matrix element (2,2)
				paramStep = params[8][0] * epsilon;
				if (paramStep == 0.0)
				{
					paramStep = epsilon;
				}
				sampleVector[2] = 0.5 * Math.sin(params[6][0]) * X[0] + 0.5 * Math.sin(params[7][0]) * X[1] + (1.5 + 0.5 * Math.sin(params[8][0] + paramStep)) * X[2];
				sampleVector[2] += noiseLevel + noiseLevel * Math.sin(params[11][0]); // add offset
				q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
				q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
				q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);
				component1 = q1 - (currentA * q3 + currentB); // main component1
				component2 = q2 - (currentC * q3 + currentD); // main component2
				component3 = inverseSpan * q2;
				component4 = inverseSpan * q2;

				sampleVector[2] = 0.5 * Math.sin(params[6][0]) * X[0] + 0.5 * Math.sin(params[7][0]) * X[1] + (1.5 + 0.5 * Math.sin(params[8][0] - paramStep)) * X[2];
				sampleVector[2] += noiseLevel + noiseLevel * Math.sin(params[11][0]); // add offset
				q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
				q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
				q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);
				// decremented component array
				component1p = q1 - (currentA * q3 + currentB); // main component1
				component2p = q2 - (currentC * q3 + currentD); // main component2
				component3p = inverseSpan * q2;
				component4p = inverseSpan * q2;
				partialDerivs[4 * n + 0][8] = (component1 - component1p) / (2.0 * paramStep);
				partialDerivs[4 * n + 1][8] = (component2 - component2p) / (2.0 * paramStep);
				partialDerivs[4 * n + 2][8] = (component3 - component3p) / (2.0 * paramStep);
				partialDerivs[4 * n + 3][8] = (component4 - component4p) / (2.0 * paramStep);

				// Free variable 10 of 12...offset x component
				paramStep = params[9][0] * epsilon;
				if (paramStep == 0.0)
				{
					paramStep = epsilon;
				}
				// The x offset changes, so sampleVector[0] is rebuilt; sampleVector[2] is also
				// restored because the previous block left it perturbed.
				sampleVector[0] = (1.5 + 0.5 * Math.sin(params[0][0])) * X[0] + 0.5 * Math.sin(params[1][0]) * X[1] + 0.5 * Math.sin(params[2][0]) * X[2];
				sampleVector[2] = 0.5 * Math.sin(params[6][0]) * X[0] + 0.5 * Math.sin(params[7][0]) * X[1] + (1.5 + 0.5 * Math.sin(params[8][0])) * X[2];
				sampleVector[0] += noiseLevel + noiseLevel * Math.sin(params[9][0] + paramStep); // add offset
				sampleVector[2] += noiseLevel + noiseLevel * Math.sin(params[11][0]); // add offset
				q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
				q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
				q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);
				component1 = q1 - (currentA * q3 + currentB); // main component1
				component2 = q2 - (currentC * q3 + currentD); // main component2
				component3 = inverseSpan * q2;
				component4 = inverseSpan * q2;

				sampleVector[0] = (1.5 + 0.5 * Math.sin(params[0][0])) * X[0] + 0.5 * Math.sin(params[1][0]) * X[1] + 0.5 * Math.sin(params[2][0]) * X[2];
				sampleVector[0] += noiseLevel + noiseLevel * Math.sin(params[9][0] - paramStep); // add offset
				q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
				q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
				q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);
				// decremented component array
				component1p = q1 - (currentA * q3 + currentB); // main component1
				component2p = q2 - (currentC * q3 + currentD); // main component2
				component3p = inverseSpan * q2;
				component4p = inverseSpan * q2;
				partialDerivs[4 * n + 0][9] = (component1 - component1p) / (2.0 * paramStep);
				partialDerivs[4 * n + 1][9] = (component2 - component2p) / (2.0 * paramStep);
				partialDerivs[4 * n + 2][9] = (component3 - component3p) / (2.0 * paramStep);
				partialDerivs[4 * n + 3][9] = (component4 - component4p) / (2.0 * paramStep);

				// Free variable 11 of 12...offset y component
				paramStep = params[10][0] * epsilon;
				if (paramStep == 0.0)
				{
					paramStep = epsilon;
				}
				// sampleVector[0] is restored after the x-offset block, while sampleVector[1]
				// carries the perturbed y offset.
				sampleVector[0] = (1.5 + 0.5 * Math.sin(params[0][0])) * X[0] + 0.5 * Math.sin(params[1][0]) * X[1] + 0.5 * Math.sin(params[2][0]) * X[2];
				sampleVector[1] = 0.5 * Math.sin(params[3][0]) * X[0] + (1.5 + 0.5 * Math.sin(params[4][0])) * X[1] + 0.5 * Math.sin(params[5][0]) * X[2];
				sampleVector[0] += noiseLevel + noiseLevel * Math.sin(params[9][0]); // add offset
				sampleVector[1] += noiseLevel + noiseLevel * Math.sin(params[10][0] + paramStep); // add offset
				q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
				q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
				q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);
				component1 = q1 - (currentA * q3 + currentB); // main component1
				component2 = q2 - (currentC * q3 + currentD); // main component2
				component3 = inverseSpan * q2;
				component4 = inverseSpan * q2;

				sampleVector[1] = 0.5 * Math.sin(params[3][0]) * X[0] + (1.5 + 0.5 * Math.sin(params[4][0])) * X[1] + 0.5 * Math.sin(params[5][0]) * X[2];
				sampleVector[1] += noiseLevel + noiseLevel * Math.sin(params[10][0] - paramStep); // add offset
				q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
				q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
				q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);
				// decremented component array
				component1p = q1 - (currentA * q3 + currentB); // main component1
				component2p = q2 - (currentC * q3 + currentD); // main component2
				component3p = inverseSpan * q2;
				component4p = inverseSpan * q2;
				partialDerivs[4 * n + 0][10] = (component1 - component1p) / (2.0 * paramStep);
				partialDerivs[4 * n + 1][10] = (component2 - component2p) / (2.0 * paramStep);
				partialDerivs[4 * n + 2][10] = (component3 - component3p) / (2.0 * paramStep);
				partialDerivs[4 * n + 3][10] = (component4 - component4p) / (2.0 * paramStep);

				// Free variable 12 of 12...offset z component
				paramStep = params[11][0] * epsilon;
				if (paramStep == 0.0)
				{
					paramStep = epsilon;
				}
				// Restores sampleVector[1] and perturbs the z offset; sampleVector[2] is left
				// perturbed afterwards, which is harmless because the next sample rebuilds all
				// three components.
				sampleVector[1] = 0.5 * Math.sin(params[3][0]) * X[0] + (1.5 + 0.5 * Math.sin(params[4][0])) * X[1] + 0.5 * Math.sin(params[5][0]) * X[2];
				sampleVector[2] = 0.5 * Math.sin(params[6][0]) * X[0] + 0.5 * Math.sin(params[7][0]) * X[1] + (1.5 + 0.5 * Math.sin(params[8][0])) * X[2];
				sampleVector[1] += noiseLevel + noiseLevel * Math.sin(params[10][0]); // add offset
				sampleVector[2] += noiseLevel + noiseLevel * Math.sin(params[11][0] + paramStep); // add offset
				q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
				q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
				q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);
				component1 = q1 - (currentA * q3 + currentB); // main component1
				component2 = q2 - (currentC * q3 + currentD); // main component2
				component3 = inverseSpan * q2;
				component4 = inverseSpan * q2;

				sampleVector[2] = 0.5 * Math.sin(params[6][0]) * X[0] + 0.5 * Math.sin(params[7][0]) * X[1] + (1.5 + 0.5 * Math.sin(params[8][0])) * X[2];
				sampleVector[2] += noiseLevel + noiseLevel * Math.sin(params[11][0] - paramStep); // add offset
				q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
				q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
				q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);
				// decremented component array
				component1p = q1 - (currentA * q3 + currentB); // main component1
				component2p = q2 - (currentC * q3 + currentD); // main component2
				component3p = inverseSpan * q2;
				component4p = inverseSpan * q2;
				partialDerivs[4 * n + 0][11] = (component1 - component1p) / (2.0 * paramStep);
				partialDerivs[4 * n + 1][11] = (component2 - component2p) / (2.0 * paramStep);
				partialDerivs[4 * n + 2][11] = (component3 - component3p) / (2.0 * paramStep);
				partialDerivs[4 * n + 3][11] = (component4 - component4p) / (2.0 * paramStep);
			} // Next n

			// J^T times the negated residuals, which is minus the gradient of halfSquaredError;
			// every step below is subtracted from params, so the two signs cancel and steps go
			// downhill.
			double[][] jtranswtge = MatrixOperations.multiplyMatrices(MatrixOperations.transpose(partialDerivs), componentArray, false, false); // Gradient vector

			// Row form of the same vector, for the scalar products that follow.
			double[][] gradient = MatrixOperations.transpose(jtranswtge);

			// Find dot product of gradient with itself
			double[][] JTV = MatrixOperations.multiplyMatrices(gradient, jtranswtge, false, false);

			// Approximate Hessian built from the Jacobian
			double[][] wgte = MatrixOperations.multiplyMatrices(partialDerivs, null, true, false);

			// Curvature along the gradient direction
			double[][] Hessian = MatrixOperations.multiplyMatrices(gradient, MatrixOperations.multiplyMatrices(wgte, jtranswtge, false, false), false, false);

			// Cauchy step: jtranswtge scaled by |g|^2 / (g^T W g), with W being wgte; subtracting
			// it from params moves along the negative gradient to the minimum of the quadratic
			// model on that line.
			double[][] delta = new double[params.length][1]; // Cauchy (steepest descent) step

			for (int n = 0; n < params.length; n++)
			{
				delta[n][0] = -(JTV[0][0] / Hessian[0][0]) * jtranswtge[n][0];
			}

			// Length of the Cauchy step, compared with stepBound to choose between a clipped
			// Cauchy step and a dogleg step.
			double distance = DistanceUtils.normOfFirstColumn(delta);
			boolean moreToDo = true;
			// When invertMatrix gives null there is no Gauss-Newton point, and the later branches
			// use only the Cauchy direction.
			double[][] Hinv = MatrixOperations.invertMatrix(wgte);
			if (Hinv == null)
			{
				moreToDo = false;
			}
			// The chosen step; params - LMAstep2 becomes the trial point.
			double[][] LMAstep2 = new double[params.length][1];
			if (moreToDo)
			{
				// Gauss-Newton step
				double[][] newton = MatrixOperations.multiplyMatrices(Hinv, jtranswtge, false, false);
				// Negated so that, like delta, it is subtracted from params: params - newton
				// equals params minus W inverse times the gradient.
				for (int n = 0; n < params.length; n++)
				{
					newton[n][0] = -newton[n][0];
				}
				// The Cauchy step already reaches the radius, so it is shortened to exactly that
				// length. Example: distance 4e-3 with stepBound 1e-3 gives lambda 0.25.
				if (distance >= stepBound)
				{
					// Cauchy step cut back to the trust region
					double lambda = stepBound / distance;
					for (int n = 0; n < params.length; n++)
					{
						LMAstep2[n][0] = lambda * delta[n][0];
					}
				} else
				{
					// Dogleg: move from the Cauchy point towards the Gauss-Newton point
					double[][] doglegLeg = new double[params.length][1];
					for (int n = 0; n < params.length; n++)
					{
						doglegLeg[n][0] = newton[n][0] - delta[n][0];
					}
					// tau - 1 is the fraction of the leg added to the Cauchy step; the cap at 2
					// keeps the step from passing the Gauss-Newton point. Example: stepBound 1e-3,
					// distance 4e-4 and a leg of length 1.2e-3 give tau 1.5, half the leg. A
					// zero-length leg gives infinity, capped to 2, and the step is just delta.
					double tau = (stepBound - distance) / DistanceUtils.normOfFirstColumn(doglegLeg) + 1.0;
					if (tau > 2.0)
					{
						tau = 2.0;
					}
					for (int n = 0; n < params.length; n++)
					{
						LMAstep2[n][0] = delta[n][0] + (tau - 1.0) * doglegLeg[n][0];
					}
				}
			} else if (distance >= stepBound)
			{
				// Without a Gauss-Newton point an over-long Cauchy step is clipped to the radius
				// in the same way.
				double lambda = stepBound / distance;
				for (int n = 0; n < params.length; n++)
				{
					LMAstep2[n][0] = lambda * delta[n][0];
				}
			} else
			{
				// A Cauchy step within the radius is taken whole.
				double lambda = 1.0;
				for (int n = 0; n < params.length; n++)
				{
					LMAstep2[n][0] = lambda * delta[n][0];
				}
			}

			// Reduction predicted by the quadratic model
			double[][] stepTrans = MatrixOperations.transpose(LMAstep2);
			double[][] linearTerm = MatrixOperations.multiplyMatrices(stepTrans, jtranswtge, false, false);
			double[][] quadraticTerm = MatrixOperations.multiplyMatrices(stepTrans, MatrixOperations.multiplyMatrices(wgte, LMAstep2, false, false), false, false);
			// Predicted drop of halfSquaredError at params - s: the model is F - g·s + 0.5 s^T W
			// s, and with jtranswtge = -g the drop is -s·jtranswtge - 0.5 s^T W s.
			double errorReduction = -linearTerm[0][0] - 0.5 * quadraticTerm[0][0];

			// Trial point built in a new array, so params keeps the old point if the step is
			// rejected.
			double[][] modelParams = new double[params.length][params[0].length];
			for (int n = 0; n < LMAstep2.length; n++)
			{
				modelParams[n][0] = params[n][0] - LMAstep2[n][0];
			}
			// halfSquaredError is the function the quadratic model approximates, so this actual
			// drop is on the same scale as the predicted one.
			double actualReduction = halfSquaredError(samples, params, SAMPLES) - halfSquaredError(samples, modelParams, SAMPLES);
			double ratio = actualReduction / errorReduction;
			// Accepts only a real decrease that exceeds a quarter of the prediction. Example:
			// predicted 0.010 and actual 0.008 give ratio 0.8, so the step is accepted and the
			// radius doubled; actual 0.002 gives 0.2 and is rejected.
			if ((ratio > 0.25) & (actualReduction > 0.0))
			{
				// Accept the step
				currentCost = rmsError(samples, modelParams, SAMPLES);
				if (ratio > 0.75)
				{
					stepBound *= 2.0;
				}
				params = modelParams;
				// A relative change below 1e-4 ends the fit. Example: 0.50000 to 0.49998 gives
				// 4e-5 and stops; breaking here skips the iteration update and status message
				// below.
				if (Math.abs((currentCost - previousCostITER) / currentCost) < 0.0001)
				{
					break;
				}
			} else
			{
				// Reject the step and shrink the trust region
				stepBound /= 2.0;
				// Starting from 1e-3, ten rejections in a row bring the radius to about 9.8e-7 and
				// stop the fit; nine leave it at about 1.95e-6.
				if (stepBound < 1e-6)
				{
					break;
				}
			}

			// Reached only when this pass did not stop the loop.
			iteration = loop;
			// The task receives this worker itself rather than a copy of its values, and runs
			// later on the event thread.
			SwingUtilities.invokeLater(new CalcIterationLogTask(this));
			// The status text is set from this worker thread on every pass that continues.
			if (adaptiveMode >= 1)
			{
				TaskPanel.currentHandle.setStatus("Please wait, calculating calibration parameters... Adaptive iteration: " + adaptiveMode + ": iteration "
						+ iteration);
			} else
			{
				TaskPanel.currentHandle.setStatus("Please wait, calculating calibration parameters... iteration " + iteration);
			}
		}
		// Posted once after the loop, however it ended.
		SwingUtilities.invokeLater(new CalcRmsLogTask(this));

		// Same mapping as the residual code, evaluated at the final params; the result is a
		// general 3 by 3 matrix with diagonal in 1 to 2 and off-diagonal in -0.5 to 0.5, not
		// necessarily a rotation.
		double[][] rotation = new double[3][3];
		rotation[0][0] = 1.5 + 0.5 * Math.sin(params[0][0]);
		rotation[0][1] = 0.5 * Math.sin(params[1][0]);
		rotation[0][2] = 0.5 * Math.sin(params[2][0]);

		rotation[1][0] = 0.5 * Math.sin(params[3][0]);
		rotation[1][1] = 1.5 + 0.5 * Math.sin(params[4][0]);
		rotation[1][2] = 0.5 * Math.sin(params[5][0]);

		rotation[2][0] = 0.5 * Math.sin(params[6][0]);
		rotation[2][1] = 0.5 * Math.sin(params[7][0]);
		rotation[2][2] = 1.5 + 0.5 * Math.sin(params[8][0]);

		// Each offset lies within 0 to 2 * noiseLevel.
		double[] offset = new double[3];
		offset[0] = noiseLevel + noiseLevel * Math.sin(params[9][0]);
		offset[1] = noiseLevel + noiseLevel * Math.sin(params[10][0]);
		offset[2] = noiseLevel + noiseLevel * Math.sin(params[11][0]);

		returnarray[0] = rotation;
		returnarray[1] = offset;
		rotation = null;
		offset = null;

		return returnarray;
	}

	/**
	 * Square root of the squares of all four residuals per sample, summed and divided by the
	 * number of samples, not the number of residuals. Example: two samples whose squares sum to
	 * 0.02 and 0.06 give sqrt(0.08 / 2) = 0.2. Zero samples give 0 / 0, which is NaN. It reads
	 * currentA to currentD and the limits from fields, so it is only meaningful after
	 * runCalibration has set them.
	 */
	private double rmsError(double[][] samples, double[][] params, int SAMPLES)
	{
		double Rms_error = 0.0;
		double component1;
		double component2;
		double component3;
		double component4;
		double q1;
		double q2;
		double q3;
		double[] sampleVector = new double[3];
		for (int n = 0; n < SAMPLES; n++)
		{
			double X1 = samples[n][0];
			double X2 = samples[n][1];
			double X3 = samples[n][2];

			// Build vector components
			sampleVector[0] = (1.5 + 0.5 * Math.sin(params[0][0])) * X1 + 0.5 * Math.sin(params[1][0]) * X2 + 0.5 * Math.sin(params[2][0]) * X3;
			sampleVector[1] = 0.5 * Math.sin(params[3][0]) * X1 + (1.5 + 0.5 * Math.sin(params[4][0])) * X2 + 0.5 * Math.sin(params[5][0]) * X3;
			sampleVector[2] = 0.5 * Math.sin(params[6][0]) * X1 + 0.5 * Math.sin(params[7][0]) * X2 + (1.5 + 0.5 * Math.sin(params[8][0])) * X3;

			// Add in the offset
			sampleVector[0] += noiseLevel + noiseLevel * Math.sin(params[9][0]);
			sampleVector[1] += noiseLevel + noiseLevel * Math.sin(params[10][0]);
			sampleVector[2] += noiseLevel + noiseLevel * Math.sin(params[11][0]);

			// calc
			q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
			q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
			q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);
			component1 = q1 - (currentA * q3 + currentB);
			component2 = q2 - (currentC * q3 + currentD);
			component3 = inverseSpan * lowerLimit - inverseSpan * q2;
			component4 = inverseSpan * upperLimit - inverseSpan * q2;
			Rms_error = Rms_error + component1 * component1 + component2 * component2 + component3 * component3 + component4 * component4;
		}
		Rms_error = Rms_error / (double) (SAMPLES);
		Rms_error = Math.sqrt(Rms_error); // RMS_error
		return Rms_error;
	}

	/**
	 * Half the sum of the same squared residuals as rmsError, with no division or root, matching
	 * the quadratic model used for the trust-region ratio. Example: the sums 0.02 and 0.06 above
	 * give 0.04.
	 */
	private double halfSquaredError(double[][] samples, double[][] params, int SAMPLES)
	{
		double Func_error = 0.0;
		double component1;
		double component2;
		double component3;
		double component4;
		double q1;
		double q2;
		double q3;
		double[] sampleVector = new double[3];
		for (int n = 0; n < SAMPLES; n++)
		{
			double X1 = samples[n][0];
			double X2 = samples[n][1];
			double X3 = samples[n][2];

			// Build vector components
			sampleVector[0] = (1.5 + 0.5 * Math.sin(params[0][0])) * X1 + 0.5 * Math.sin(params[1][0]) * X2 + 0.5 * Math.sin(params[2][0]) * X3;
			sampleVector[1] = 0.5 * Math.sin(params[3][0]) * X1 + (1.5 + 0.5 * Math.sin(params[4][0])) * X2 + 0.5 * Math.sin(params[5][0]) * X3;
			sampleVector[2] = 0.5 * Math.sin(params[6][0]) * X1 + 0.5 * Math.sin(params[7][0]) * X2 + (1.5 + 0.5 * Math.sin(params[8][0])) * X3;

			// Add in the offset
			sampleVector[0] += noiseLevel + noiseLevel * Math.sin(params[9][0]);
			sampleVector[1] += noiseLevel + noiseLevel * Math.sin(params[10][0]);
			sampleVector[2] += noiseLevel + noiseLevel * Math.sin(params[11][0]);

			// calc
			q1 = magnitudeDifference(sampleVector[2], sampleVector[1]);
			q2 = magnitudeDifference(sampleVector[2], sampleVector[0]);
			q3 = magnitudeDifference(sampleVector[1], sampleVector[0]);
			component1 = q1 - (currentA * q3 + currentB);
			component2 = q2 - (currentC * q3 + currentD);
			component3 = inverseSpan * lowerLimit - inverseSpan * q2;
			component4 = inverseSpan * upperLimit - inverseSpan * q2;
			Func_error = Func_error + component1 * component1 + component2 * component2 + component3 * component3 + component4 * component4;
		}
		Func_error = 0.5 * Func_error;
		return Func_error;
	}

	/**
	 * Returns 2.5 * log10(vector2 / vector1), so 1 and 10 give 2.5 and equal values give 0. If
	 * either value is zero or negative it returns 0, so a central difference whose two probes both
	 * fall in that case comes out 0.
	 */
	private static double magnitudeDifference(double vector1, double vector2)
	{
		double difference;
		if (vector1 > 0 && vector2 > 0)
		{
			difference = 2.5 * Math.log10((vector2 / vector1));
		} else
		{
			difference = 0.0;
		}
		return difference;
	}

	/**
	 * Called by SwingWorker on its background thread; the array from runCalibration becomes this
	 * worker's result.
	 */
	@Override
	protected Object doInBackground()
	throws InterruptedException, BadLocationException
	{
		return runCalibration();
	}
}
