/*
 * Fits a radial vignetting model to sampled image intensities as a Swing background task, and
 * evaluates the fitted model over a pixel rectangle. The model gives log intensity as p0 +
 * log(1/(1+q/4)^2) + log(1 - Σ p_k·√q^(k-5)), with k running from 6 to 12, where q is a quadratic
 * form in the offset from the center (p1, p2) with coefficients p3, p4 and p5. doInBackground runs
 * fitModel on the worker thread. fitModel scales the coordinates, refines the 13 parameters with a
 * dogleg trust-region loop built on a central-difference Jacobian, converts them back to pixel
 * units, and stores the error, residuals and report. done then runs on the event thread, shows any
 * failure and drops the input arrays. The result getters are meant to be read after that.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class VignetteFitTask extends SwingWorker {

  /**
   * Stores the input arrays by reference. samples holds rows of [x, y, value]. initialParams must
   * have at least six rows, read at column 0: the log background, the center x and y in pixels,
   * and the three quadratic coefficients in pixel units.
   */
  protected VignetteFitTask(double[][] samples, int  width, int height, double[][] initialParams)
  {
    this.samples=samples;
    this.width=width;
    this.height=height;
    this.initialParams = initialParams;
  }

  /**
   * Returns null until fitModel has finished without being cancelled.
   */
  protected String getModelName() {return modelName;}

  /**
   * Holds the multi-line text that fitModel builds last. It stays null if the task was cancelled
   * or failed.
   */
  public String getReport()
  {
    return report;
  }

  /**
   * Evaluates the fitted model in linear intensity, as exp(p0)·f·(1-poly), over columns x0..x1-1
   * and rows y0..y1-1. The values are stored row-major at index (y-y0)·width + (x-x0). The method
   * returns {double[] values, Double min, Double max}, and params must be in pixel units, as
   * fitModel returns them. For example, x0=10, x1=13, y0=5, y1=7 gives width 3, height 2 and six
   * values, and pixel (12, 6) lands at index 1·3+2 = 5. If the rectangle is empty, the array is
   * empty, min stays +Infinity and max stays -Infinity.
   */
  public static Object[] evaluateGrid(int x0, int x1, int y0, int y1, double[][] params)
  {
    Object[] result = new Object[3];
    double min = Double.POSITIVE_INFINITY;
    double max = Double.NEGATIVE_INFINITY;
    double q;
    double f;
    double z;
    int foffset;
    int index;
    int xarg;
    int yarg;
    Object values = null;
    int height = y1 - y0;
    int width = x1 - x0;
    double[] valuesDouble = new double[width * height];
    double backgroundLevel = backgroundLevel(params); 
    // foffset is recomputed after yarg is incremented, so it always points at the start of row
    // yarg in the flat array.
    for (yarg = 0, foffset = 0; yarg < height; yarg++, foffset = yarg*width) {
      f = (yarg + y0 - params[2][0]);
      for (xarg = 0; xarg < width; xarg++) {
        index = xarg + foffset; 
        // Coordinates are absolute pixel positions (xarg+x0, yarg+y0), measured from the fitted
        // center.
        z = (xarg + x0 -  params[1][0]); 
        q =  (params[3][0]*z*z + params[4][0]*z*f + params[5][0]*f*f);
        // This is the exponential of the log model used in fitModel. If q is negative, Math.sqrt
        // returns NaN and so does this value. NaN then fails both comparisons below, so it never
        // becomes min or max.
        valuesDouble[index] = backgroundLevel * (1.0/((1.0 + q/4.0)*(1.0 + q/4.0))) *
            (1.0 - (params[6][0]* Math.sqrt(q) + params[7][0]*q + params[8][0]*power(Math.sqrt(q),3.0)
                            + params[9][0]*power(Math.sqrt(q),4.0) + params[10][0]*power(Math.sqrt(q),5.0)
                            + params[11][0]*power(Math.sqrt(q),6.0) + params[12][0]*power(Math.sqrt(q),7.0))
            ); 
        if (valuesDouble[index] < min) min = valuesDouble[index];
        if (valuesDouble[index] > max) max = valuesDouble[index]; 
      }
    }
    result[0] = valuesDouble;
    result[1] = min;
    result[2] = max;
    return result;
  }

  /**
   * params[0][0] holds the natural log of the background, so this undoes it. For example, a value
   * of 4.605 gives about 100.
   */
  public static double backgroundLevel(double[][] params) {
    return Math.exp(params[0][0]);
  }
 
  /**
   * Root-mean-square of the log-domain residuals after the fit, in pixel coordinates. It is 0
   * until fitModel completes.
   */
  protected double getFitError() {return fitError;}
  /**
   * One residual per sample, in sample order: the log of the measured value minus the log of the
   * model. It is null until a fit completes.
   */
  protected double[] getResiduals() {return residuals;}
  /**
   * Returns the 13×1 parameter column in pixel units, or null if cancellation is seen at any of
   * the checkpoints. On success it also fills fitError, residuals, modelName and report.
   */
  protected double[][] fitModel()
  {
    // Reports 1 percent progress at the start. SwingWorker accepts progress values from 0 to 100.
    setProgress(Math.min(1, 100));

    if (isCancelled()) {
      return null;
    }
    // Holds the 13 parameters as a 13×1 column, so they can go straight into the matrix products
    // used by the trust-region step.
    double[][] params = new double[13][1];
    int i;
    double[][] data = new double[samples.length][3];
    double scale;
    double[] logValues = new double[samples.length];
    double[][] residualVec;
    int r;
    double[][] jacobian;
    double x;
    double y;
    double q;
    double f;
    double z;
    double delta = 1e-5; // relative step for numerical derivatives
    double deltaValue;
    int iter;

    // Each sample value must be positive. Zero gives -Infinity and a negative value gives NaN, and
    // either spreads through every error sum.
    for (i = 0; i < logValues.length; i++) logValues[i] = Math.log(samples[i][2]);
    double max = Statistics.max(logValues); 
    
    // first - convert to scaled units
    scale = Math.sqrt(2) / VignetteModelFitter
          .meanDistanceTo(data, VignetteModelFitter.computeCenter(this.width, this.height));
    
    // Multiplying the coordinates by scale makes the fit work in dimensionless units. Column 2
    // holds log intensity, so the model is fitted in the log domain.
    for (i = 0; i < samples.length; i++) {
      data[i][0] = samples[i][0] * scale;
      data[i][1] = samples[i][1] * scale; 
      data[i][2] = Math.log(samples[i][2]); // logarithm of pixel value
    }

    // create initial vector
    double bg0 = initialParams[0][0];
    // Used as-is, so it must already be a log level. The report later prints Math.exp of the
    // fitted value.
    params[0][0] = bg0; // p [0]
    double min = Statistics.min(logValues); 
    
    double [][] weights = new double[samples.length][samples.length];
    for (i = 0; i < weights.length; i++) {
      weights[i][i] =  Math.pow(1.0 -  ((logValues[i] - min)/(max - min)), 2.0);
    }
    
    // Center coordinates scale like x. With scale 0.01, a center at pixel 1000 becomes 10.
    double x0 = initialParams[1][0] * scale;
    params[1][0] = x0; // p[1]
    
    double y0 = initialParams[2][0] * scale;
    params[2][0] = y0; // p [2]

    // The quadratic coefficients scale inversely with the square of scale, so that A·x² keeps its
    // value. With scale 0.01, A = 1e-6 becomes 1e-6/1e-4 = 0.01.
    double xx0 = initialParams[3][0] / ((scale) * (scale));
    params[3][0] = xx0; // A;  p[3]

    double xy0 = initialParams[4][0] / ((scale) * (scale));
    params[4][0] = xy0; // B; p[4]

    double yy0 = initialParams[5][0] / ((scale) * (scale));
    params[5][0] = yy0; // C0; p[5]
    // The seven polynomial coefficients start small but nonzero. The relative derivative step
    // params[r]·1e-5 is then nonzero at the first iteration, and the fallback step is not needed.
    double L0 = 1e-3;
    
    params[6][0] = L0; // p [6]
    params[7][0] = L0; // p [7]
    params[8][0] = L0; // p [8]
    params[9][0] = L0; // p [9]
    params[10][0] =  L0; // p [10]
    params[11][0] =  L0; // p [11]
    params[12][0] =  L0; // p [12]

    double rmsPrevious, rmsNew;
    // The error of the starting guess seeds rmsPrevious for the first convergence test.
    rmsNew = rmsError(data, params);
    // trust radius
    double trustRadius = 1e-4;
    double rho; // ratio between actual reduction and predicted reduction from the local quadratic model
    double deltaNorm;
    double[][] Jt_r;
    double[][] JTJ;
    // At most 10000 iterations. The loop ends earlier when an accepted step changes the RMS by a
    // relative amount below 1e-5, or when rejected steps shrink the trust radius below 1e-10.
    for (iter = 0; iter < 10000; iter++) {
      rmsPrevious = rmsNew;
      residualVec = new double[data.length][1];
      for (i = 0; i < data.length; i++) {
        x = data[i][0] - params[1][0];
        y = data[i][1] - params[2][0];
        q =  (params[3][0]*x*x + params[4][0]*x*y + params[5][0]*y*y);
        f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0)); 
        z =  Math.sqrt(q);

        // The residual is the measured log value minus the model's log value at the current
        // parameters. These residuals feed the gradient Jᵀr below.
        residualVec[i][0] = data[i][2] - 
        (
            params[0][0] + Math.log(f) + Math.log( 1.0 - ( params[6][0]* Math.sqrt(q)  + params[7][0]*q  + params[8][0]*power(z,3.0)
                + params[9][0]*power(z,4.0) + params[10][0]*power(z,5.0) + params[11][0]*power(z,6.0)
                + params[12][0]*power(z,7.0)))
        );
      }
      
      // calculate jacobian - central differences by each parameter 
      jacobian = new double[data.length][params.length];
    
      // Each column r of the Jacobian holds the derivative of the model's log value (not of the
      // residual) with respect to p_r. It is taken as (m(p_r+d) - m(p_r-d)) / (2d), with d =
      // p_r·1e-5.
      for (i = 0; i < data.length; i++) {
        x = data[i][0] - params[1][0];
        y = data[i][1] - params[2][0];
        q =  (params[3][0]*x*x + params[4][0]*x*y + params[5][0]*y*y);
        f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0)); 
        z =  Math.sqrt(q);
        r = 0;
        deltaValue = (params[r][0])*delta;
        // If p_r is exactly zero, the relative step would be zero and the quotient 0/0. The step
        // is then taken relative to a starting value instead.
        if (deltaValue == 0.0) deltaValue = delta*bg0;
        // p0 enters the model additively, so this quotient is 2d/2d = 1, up to rounding, for every
        // sample.
        jacobian[i][r] = (
            (
            (params[0][0]+deltaValue) 
            + Math.log(f) 
            + Math.log( 1.0 - ( params[6][0]* Math.sqrt(q) + params[7][0]*q  + params[8][0]*power(z,3.0)
                + params[9][0]*power(z,4.0) + params[10][0]*power(z,5.0) + params[11][0]*power(z,6.0)
                + params[12][0]*power(z,7.0)))
                    )
            -
            (
            (params[0][0]-deltaValue) 
            + Math.log(f) 
            + Math.log( 1.0 - ( params[6][0]* Math.sqrt(q) + params[7][0]*q+ params[8][0]*power(z,3.0)
                + params[9][0]*power(z,4.0) + params[10][0]*power(z,5.0) + params[11][0]*power(z,6.0)
                + params[12][0]*power(z,7.0)))
            )) / (2*deltaValue);

        // Moving the center by ±d changes the offsets x and y, and so q, f and z. The whole model
        // is recomputed for both perturbed centers.
        r = 1;
        deltaValue = params[r][0] * delta;
        if (deltaValue == 0.0) deltaValue = delta*x0;
        x = data[i][0] - (params[1][0] + deltaValue);
        y = data[i][1] - params[2][0];
        q =  (params[3][0]*x*x + params[4][0]*x*y + params[5][0]*y*y);
        f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0)); 
        z =  Math.sqrt(q);
        jacobian[i][r] = (
        params[0][0] + Math.log(f) 
        + Math.log( 1.0 - ( params[6][0]* Math.sqrt(q) + params[7][0]*q+ params[8][0]*power(z,3.0)
        + params[9][0]*power(z,4.0) + params[10][0]*power(z,5.0)
        + params[11][0]*power(z,6.0) + params[12][0]*power(z,7.0)))
            );

        x = data[i][0] - (params[1][0] - deltaValue);
        y = data[i][1] - params[2][0];
        q =  (params[3][0]*x*x + params[4][0]*x*y + params[5][0]*y*y);
        f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0)); 
        z =  Math.sqrt(q);

        jacobian[i][r] -= 
        (
        params[0][0] + Math.log(f) 
        + Math.log( 1.0 - ( params[6][0]* Math.sqrt(q) + params[7][0]*q+ params[8][0]*power(z,3.0)
        + params[9][0]*power(z,4.0) + params[10][0]*power(z,5.0)
        + params[11][0]*power(z,6.0) + params[12][0]*power(z,7.0)))
            );

        jacobian[i][r] /= (2*deltaValue);

        // The same pattern as for the x center, this time moving the y center.
        r = 2;
        deltaValue = params[r][0] * delta;
        if (deltaValue == 0.0) deltaValue = delta*y0;
        x = data[i][0] - params[1][0];
        y = data[i][1] - (params[2][0] + deltaValue);
        q =  (params[3][0]*x*x + params[4][0]*x*y + params[5][0]*y*y);
        f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0)); 
        z =  Math.sqrt(q);
        jacobian[i][r] = (
        params[0][0] + Math.log(f) 
        + Math.log( 1.0 - ( params[6][0]* Math.sqrt(q) + params[7][0]*q+ params[8][0]*power(z,3.0)
        + params[9][0]*power(z,4.0) + params[10][0]*power(z,5.0)
        + params[11][0]*power(z,6.0) + params[12][0]*power(z,7.0)))
            );

        x = data[i][0] - params[1][0];
        y = data[i][1] - (params[2][0] - deltaValue);
        q =  (params[3][0]*x*x + params[4][0]*x*y + params[5][0]*y*y);
        f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0)); 
        z =  Math.sqrt(q);

        jacobian[i][r] -= 
        (
        params[0][0] + Math.log(f) 
        + Math.log( 1.0 - ( params[6][0]* Math.sqrt(q) + params[7][0]*q+ params[8][0]*power(z,3.0)
        + params[9][0]*power(z,4.0) + params[10][0]*power(z,5.0)
        + params[11][0]*power(z,6.0) + params[12][0]*power(z,7.0)))
            );

        jacobian[i][r] /= (2*deltaValue);

        // Only the x² coefficient is perturbed. x and y stay fixed, and q is rebuilt for the plus
        // and minus cases. For example, p3 = 0.02 gives d = 2e-7 and a divisor of 4e-7.
        r = 3;
        deltaValue = params[r][0] * delta;
        if (deltaValue == 0.0) deltaValue = delta*xx0;
        x = data[i][0] - params[1][0];
        y = data[i][1] - params[2][0];
        q =  ((params[3][0]+deltaValue)*x*x + params[4][0]*x*y + params[5][0]*y*y);
        f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0)); 
        z =  Math.sqrt(q);
        jacobian[i][r] = (
        params[0][0] + Math.log(f) 
        + Math.log( 1.0 - ( params[6][0]* Math.sqrt(q) + params[7][0]*q+ params[8][0]*power(z,3.0)
        + params[9][0]*power(z,4.0) + params[10][0]*power(z,5.0)
        + params[11][0]*power(z,6.0) + params[12][0]*power(z,7.0)))
            );

        q =  ((params[3][0]-deltaValue)*x*x + params[4][0]*x*y + params[5][0]*y*y);
        f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0)); 
        z =  Math.sqrt(q);
 
        jacobian[i][r] -= 
        (
        params[0][0] + Math.log(f) 
        + Math.log( 1.0 - ( params[6][0]* Math.sqrt(q) + params[7][0]*q+ params[8][0]*power(z,3.0)
        + params[9][0]*power(z,4.0) + params[10][0]*power(z,5.0)
        + params[11][0]*power(z,6.0) + params[12][0]*power(z,7.0)))
            );

        jacobian[i][r] /= (2*deltaValue);

        // Perturbs the xy cross coefficient in q, keeping the same offsets.
        r = 4;
        deltaValue = params[r][0] * delta;
        if (deltaValue == 0.0) deltaValue = delta*xy0;
        x = data[i][0] - params[1][0];
        y = data[i][1] - params[2][0];
        q =  (params[3][0]*x*x + (params[4][0]+deltaValue)*x*y + params[5][0]*y*y);
        f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0)); 
        z =  Math.sqrt(q);
        jacobian[i][r] = (
        params[0][0] + Math.log(f) 
        + Math.log( 1.0 - ( params[6][0]* Math.sqrt(q) + params[7][0]*q+ params[8][0]*power(z,3.0)
        + params[9][0]*power(z,4.0) + params[10][0]*power(z,5.0)
        + params[11][0]*power(z,6.0) + params[12][0]*power(z,7.0)))
            );
        
        q =  (params[3][0]*x*x + (params[4][0]-deltaValue)*x*y + params[5][0]*y*y);
        f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0)); 
        z =  Math.sqrt(q);

        jacobian[i][r] -= 
        (
        params[0][0] + Math.log(f) 
        + Math.log( 1.0 - ( params[6][0]* Math.sqrt(q) + params[7][0]*q+ params[8][0]*power(z,3.0)
        + params[9][0]*power(z,4.0) + params[10][0]*power(z,5.0)
        + params[11][0]*power(z,6.0) + params[12][0]*power(z,7.0)))
            );

        jacobian[i][r] /= (2*deltaValue);

        // Perturbs the y² coefficient in q, keeping the same offsets.
        r=5;
        deltaValue = params[r][0] * delta;
        if (deltaValue == 0.0) deltaValue = delta*yy0;
        x = data[i][0] - params[1][0];
        y = data[i][1] - params[2][0];
        q =  (params[3][0]*x*x + params[4][0]*x*y + (params[5][0]+deltaValue)*y*y);
        f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0));
        z =  Math.sqrt(q);
        jacobian[i][r] = (
                params[0][0] + Math.log(f) 
                + Math.log( 1.0 - ( params[6][0]* Math.sqrt(q) + params[7][0]*q+ params[8][0]*power(z,3.0)
                        + params[9][0]*power(z,4.0) + params[10][0]*power(z,5.0)
                        + params[11][0]*power(z,6.0) + params[12][0]*power(z,7.0)))
                  );

        q =  (params[3][0]*x*x + params[4][0]*x*y  + (params[5][0]-deltaValue)*y*y);
        f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0));
        z =  Math.sqrt(q);

        jacobian[i][r] -= 
            (
                    params[0][0] + Math.log(f) 
                    + Math.log( 1.0 - ( params[6][0]* Math.sqrt(q) + params[7][0]*q+ params[8][0]*power(z,3.0)
                            + params[9][0]*power(z,4.0) + params[10][0]*power(z,5.0)
                            + params[11][0]*power(z,6.0) + params[12][0]*power(z,7.0)))
                      );

        jacobian[i][r] /= (2*deltaValue);

        // From here on only a polynomial coefficient is perturbed. q, f and z are the same for
        // both evaluations, so only the log(1 - poly) term differs.
        r=6;
        deltaValue = params[r][0] * delta;
        if (deltaValue == 0.0) deltaValue = delta*yy0;
        x = data[i][0] - params[1][0];
        y = data[i][1] - params[2][0];
        q =  (params[3][0]*x*x + params[4][0]*x*y + params[5][0]*y*y);
        f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0));
        z =  Math.sqrt(q);
        jacobian[i][r] = (
                params[0][0] + Math.log(f) 
                + Math.log( 1.0 - ( (params[6][0]+ deltaValue)* Math.sqrt(q) + params[7][0]*q+ params[8][0]*power(z,3.0)
                          + params[9][0]*power(z,4.0) + params[10][0]*power(z,5.0)
                          + params[11][0]*power(z,6.0) + params[12][0]*power(z,7.0)))
                    );
        q =  (params[3][0]*x*x + params[4][0]*x*y + params[5][0]*y*y);
        f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0));
        z =  Math.sqrt(q);
         
        jacobian[i][r] -= 
            (
                    params[0][0] + Math.log(f) 
                    + Math.log( 1.0 - ((params[6][0]- deltaValue)* Math.sqrt(q) + params[7][0]*q+ params[8][0]*power(z,3.0)
                            + params[9][0]*power(z,4.0) + params[10][0]*power(z,5.0)
                            + params[11][0]*power(z,6.0) + params[12][0]*power(z,7.0)))
                        );

        jacobian[i][r] /= (2*deltaValue);

        // Derivative with respect to the coefficient of q, which is the square of z.
        r=7;
        deltaValue = params[r][0] * delta;
        if (deltaValue == 0.0) deltaValue = delta*yy0;
        x = data[i][0] - params[1][0];
        y = data[i][1] - params[2][0];
        q =  (params[3][0]*x*x + params[4][0]*x*y + params[5][0]*y*y);
        f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0));
        z =  Math.sqrt(q);
        jacobian[i][r] = (
                params[0][0] + Math.log(f) 
                + Math.log( 1.0 - (  params[6][0]* Math.sqrt(q) + (params[7][0]+deltaValue)*q+ params[8][0]*power(z,3.0)
                        + params[9][0]*power(z,4.0) + params[10][0]*power(z,5.0)
                        + params[11][0]*power(z,6.0) + params[12][0]*power(z,7.0)))
                  );
           
        q =  (params[3][0]*x*x + params[4][0]*x*y + params[5][0]*y*y);
        f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0));
        z =  Math.sqrt(q);

        jacobian[i][r] -= 
            (
                    params[0][0] + Math.log(f) 
                    + Math.log( 1.0 - (  params[6][0]* Math.sqrt(q) + (params[7][0]-deltaValue)*q+ params[8][0]*power(z,3.0)
                            + params[9][0]*power(z,4.0) + params[10][0]*power(z,5.0)
                            + params[11][0]*power(z,6.0) + params[12][0]*power(z,7.0)))
                      );

        jacobian[i][r] /= (2*deltaValue);

        // Derivative with respect to the coefficient of z³.
        r=8;
        deltaValue = params[r][0] * delta;
        if (deltaValue == 0.0) deltaValue = delta*yy0;
        x = data[i][0] - params[1][0];
        y = data[i][1] - params[2][0];
        q =  (params[3][0]*x*x + params[4][0]*x*y + params[5][0]*y*y);
        f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0));
        z =  Math.sqrt(q);
        jacobian[i][r] = (
                params[0][0] + Math.log(f) 
                + Math.log( 1.0 - (  params[6][0]* Math.sqrt(q) + params[7][0]*q+ (params[8][0]+deltaValue)*power(z,3.0)
                        + params[9][0]*power(z,4.0) + params[10][0]*power(z,5.0)
                        + params[11][0]*power(z,6.0) + params[12][0]*power(z,7.0)))
                  );
           
        q =  (params[3][0]*x*x + params[4][0]*x*y + params[5][0]*y*y);
        f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0));
        z =  Math.sqrt(q);

        jacobian[i][r] -= 
            (
                    params[0][0] + Math.log(f) 
                    + Math.log( 1.0 - (  params[6][0]* Math.sqrt(q) + params[7][0]*q+ (params[8][0]-deltaValue)*power(z,3.0)
                            + params[9][0]*power(z,4.0) + params[10][0]*power(z,5.0)
                            + params[11][0]*power(z,6.0) + params[12][0]*power(z,7.0)))
                      );

        jacobian[i][r] /= (2*deltaValue);

        // Derivative with respect to the coefficient of z⁴.
        r=9;
        deltaValue = params[r][0] * delta;
        if (deltaValue == 0.0) deltaValue = delta*yy0;
        x = data[i][0] - params[1][0];
        y = data[i][1] - params[2][0];
        q =  (params[3][0]*x*x + params[4][0]*x*y + params[5][0]*y*y);
        f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0));
        z =  Math.sqrt(q);
        jacobian[i][r] = (
                params[0][0] + Math.log(f) 
                + Math.log( 1.0 - (  params[6][0]* Math.sqrt(q) + params[7][0]*q+ params[8][0]*power(z,3.0)
                        + (params[9][0]+deltaValue)*power(z,4.0) + params[10][0]*power(z,5.0)
                        + params[11][0]*power(z,6.0) + params[12][0]*power(z,7.0)))
                  );
                   
        q =  (params[3][0]*x*x + params[4][0]*x*y + params[5][0]*y*y);
        f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0));
        z =  Math.sqrt(q);

        jacobian[i][r] -= 
            (
                    params[0][0] + Math.log(f) 
                    + Math.log( 1.0 - (  params[6][0]* Math.sqrt(q) + params[7][0]*q+ params[8][0]*power(z,3.0)
                    + (params[9][0]-deltaValue)*power(z,4.0) + params[10][0]*power(z,5.0)
                    + params[11][0]*power(z,6.0) + params[12][0]*power(z,7.0)))
                      );

        jacobian[i][r] /= (2*deltaValue);

        // Derivative with respect to the coefficient of z⁵.
        r=10;
        deltaValue = params[r][0] * delta;
        if (deltaValue == 0.0) deltaValue = delta*yy0;
        x = data[i][0] - params[1][0];
        y = data[i][1] - params[2][0];
        q =  (params[3][0]*x*x + params[4][0]*x*y + params[5][0]*y*y);
        f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0));
        z =  Math.sqrt(q);
        jacobian[i][r] = (
                params[0][0] + Math.log(f) 
                + Math.log( 1.0 - (  params[6][0]* Math.sqrt(q) + params[7][0]*q+ params[8][0]*power(z,3.0)
                        + params[9][0]*power(z,4.0) + (params[10][0]+deltaValue)*power(z,5.0)
                        + params[11][0]*power(z,6.0) + params[12][0]*power(z,7.0)))
                  );
                            
        q =  (params[3][0]*x*x + params[4][0]*x*y + params[5][0]*y*y);
        f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0));
        z =  Math.sqrt(q);

        jacobian[i][r] -= 
            (
                    params[0][0] + Math.log(f) 
                    + Math.log( 1.0 - (  params[6][0]* Math.sqrt(q) + params[7][0]*q+ params[8][0]*power(z,3.0)
                    + params[9][0]*power(z,4.0) + (params[10][0]-deltaValue)*power(z,5.0)
                    + params[11][0]*power(z,6.0) + params[12][0]*power(z,7.0)))
                      );

        jacobian[i][r] /= (2*deltaValue);

        // Derivative with respect to the coefficient of z⁶.
        r=11;
        deltaValue = params[r][0] * delta;
        if (deltaValue == 0.0) deltaValue = delta*yy0;
        x = data[i][0] - params[1][0];
        y = data[i][1] - params[2][0];
        q =  (params[3][0]*x*x + params[4][0]*x*y + params[5][0]*y*y);
        f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0));
        z =  Math.sqrt(q);
        jacobian[i][r] = (
                params[0][0] + Math.log(f) 
                + Math.log( 1.0 - (  params[6][0]* Math.sqrt(q) + params[7][0]*q+ params[8][0]*power(z,3.0)
                        + params[9][0]*power(z,4.0) + params[10][0]*power(z,5.0)
                        + (params[11][0]+deltaValue)*power(z,6.0) + params[12][0]*power(z,7.0)))
                  );
                                     
        q =  (params[3][0]*x*x + params[4][0]*x*y + params[5][0]*y*y);
        f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0));
        z =  Math.sqrt(q);

        jacobian[i][r] -= 
            (
                    params[0][0] + Math.log(f) 
                    + Math.log( 1.0 - (  params[6][0]* Math.sqrt(q) + params[7][0]*q+ params[8][0]*power(z,3.0)
                    + params[9][0]*power(z,4.0) + params[10][0]*power(z,5.0)
                    + (params[11][0]-deltaValue)*power(z,6.0) + params[12][0]*power(z,7.0)))
                      );

        jacobian[i][r] /= (2*deltaValue);

        // Derivative with respect to the coefficient of z⁷, the last of the 13 parameters.
        r=12;
        deltaValue = params[r][0] * delta;
        if (deltaValue == 0.0) deltaValue = delta*yy0;
        x = data[i][0] - params[1][0];
        y = data[i][1] - params[2][0];
        q =  (params[3][0]*x*x + params[4][0]*x*y + params[5][0]*y*y);
        f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0));
        z =  Math.sqrt(q);
        jacobian[i][r] = (
                params[0][0] + Math.log(f) 
                + Math.log( 1.0 - (  params[6][0]* Math.sqrt(q) + params[7][0]*q+ params[8][0]*power(z,3.0)
                        + params[9][0]*power(z,4.0) + params[10][0]*power(z,5.0)
                        + params[11][0]*power(z,6.0) + (params[12][0]+deltaValue)*power(z,7.0)))
                  );
                                              
        q =  (params[3][0]*x*x + params[4][0]*x*y + params[5][0]*y*y);
        f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0));
        z =  Math.sqrt(q);

        jacobian[i][r] -= 
            (
                    params[0][0] + Math.log(f) 
                    + Math.log( 1.0 - (  params[6][0]* Math.sqrt(q) + params[7][0]*q+ params[8][0]*power(z,3.0)
                    + params[9][0]*power(z,4.0) + params[10][0]*power(z,5.0)
                    + params[11][0]*power(z,6.0) + (params[12][0]-deltaValue)*power(z,7.0)))
                      );

        jacobian[i][r] /= (2*deltaValue);
      }
      
      // Cancellation is checked after the costliest phase, so a cancelled task stops before the
      // matrix work.
      if (isCancelled()) {
        return null;
      }
      // g = Jᵀr is a 13×1 column. It is the direction that the steepest-descent and Gauss-Newton
      // steps are built from.
      Jt_r = MatrixOperations.multiplyMatrices(MatrixOperations.transpose(jacobian), residualVec, false, false);
      double [][] Jt_rTransposed = MatrixOperations.transpose(Jt_r);
      double [][] gradNormSquared = MatrixOperations.multiplyMatrices(Jt_rTransposed, Jt_r, false, false);
      // Used below as the 13×13 curvature matrix H. It is multiplied by g and by the step, and it
      // is inverted for the Gauss-Newton step.
      JTJ = MatrixOperations.multiplyMatrices(jacobian, null, true, false);
      // gᵀHg is the curvature along g. Together with gᵀg, it gives the step length that minimizes
      // the quadratic model along that direction.
      double [][] gradCurvature = MatrixOperations.multiplyMatrices(Jt_rTransposed,
              MatrixOperations.multiplyMatrices(JTJ, Jt_r, false, false), false, false);

      // steepest descent (Cauchy) step
      double [][] deltaParamsGD = new double [params.length][1];
      for (r = 0; r < params.length; r++) {
        // The Cauchy step is -(gᵀg / gᵀHg)·g. For example, gᵀg = 4 and gᵀHg = 8 give the step
        // -0.5·g.
        deltaParamsGD[r][0] = -(gradNormSquared[0][0] / gradCurvature[0][0]) * Jt_r[r][0];
      }

      // Now try Trust Region algorithm (dogleg)
      deltaNorm = DistanceUtils.normOfFirstColumn(deltaParamsGD);
      // invertMatrix returning null marks H as singular. In that case only the steepest-descent
      // step is used.
      boolean invertible = true;
      double [][] inverse = MatrixOperations.invertMatrix(JTJ);
      if (inverse == null) {
        invertible = false;
      }
      double [][] step = new double [params.length][1];
      if (invertible) {
        // Gauss-Newton step
        double [][] deltaParamsGN = MatrixOperations.multiplyMatrices(inverse, Jt_r, false, false);
        for (r = 0; r < params.length; r++) {
          deltaParamsGN[r][0] = -deltaParamsGN[r][0];
        }
        if (isCancelled()) {
          return null;
        }
        // If the Cauchy step already reaches the trust radius, it is scaled down to length
        // trustRadius. For example, a norm of 4e-4 with a radius of 1e-4 gives a factor of 0.25.
        if (deltaNorm >= trustRadius) {
          double stepScale = trustRadius / deltaNorm;
          for (r = 0; r < params.length; r++) {
            step[r][0] = stepScale*deltaParamsGD[r][0];
          }
        } else {
          // dogleg runs from the Cauchy point to the Gauss-Newton point.
          double [][] dogleg = new double [params.length][1];
          for (r = 0; r < params.length; r++) {
            dogleg[r][0] = deltaParamsGN[r][0] - deltaParamsGD[r][0];
          }
          // The fraction of the dogleg leg taken is (trustRadius - deltaNorm) / |dogleg|, stored
          // plus 1. For example, a radius of 1e-4, deltaNorm 4e-5 and |dogleg| 1.2e-4 give a
          // fraction of 0.5, so scale2funct is 1.5.
          double scale2funct = (trustRadius - deltaNorm)/DistanceUtils.normOfFirstColumn(dogleg) + 1.0;
          // Capping at 2 limits the fraction to 1, so the step never goes past the Gauss-Newton
          // point.
          if (scale2funct > 2.0) {
            scale2funct = 2.0;
          }
          for (r = 0; r < params.length; r++) {
            step[r][0] = deltaParamsGD[r][0] + (scale2funct - 1.0)*dogleg[r][0];
          }
        }
      } else {
        if (isCancelled()) {
          return null;
        }
        // With no Gauss-Newton step available, a short Cauchy step is used whole instead of being
        // extended.
        if (deltaNorm >= trustRadius) {
          double stepScale = trustRadius / deltaNorm;
          for (r = 0; r < params.length; r++) {
            step[r][0] = stepScale*deltaParamsGD[r][0];
          }
        } else {
          double stepScale = 1.0;
          for (r = 0; r < params.length; r++) {
            step[r][0] = stepScale*deltaParamsGD[r][0];
          }
        }
      }

      // The predicted reduction is -stepᵀg - ½·stepᵀH·step, computed from the local quadratic
      // model. rho divides the actual reduction by it.
      double [][] stepTransposed = MatrixOperations.transpose(step);
      double [][] stepGradient = MatrixOperations.multiplyMatrices(stepTransposed, Jt_r, false, false);
      double [][] stepCurvature = MatrixOperations.multiplyMatrices(stepTransposed,
              MatrixOperations.multiplyMatrices(JTJ, step, false, false), false, false);
      // reduction predicted by the local quadratic model
      double predictedReduction = -stepGradient[0][0] - 0.5*stepCurvature[0][0];
      // The step is subtracted, matching the sign convention of the steps built above.
      double [][] newParams = new double[params.length][params[0].length];
      for (r = 0; r < step.length; r++) {
        newParams[r][0] = params[r][0] - step[r][0];
      }
      if (isCancelled()) {
        return null;
      }
      // rho compares the actual drop in half the sum of squared residuals with the predicted drop.
      // Both use the same objective as halfSumSquares.
      rho = (halfSumSquares(data, params) - halfSumSquares(data, newParams)) / predictedReduction;
      // A ratio above 0.25 accepts the step, and one above 0.75 also doubles the radius. Otherwise
      // the parameters stay and the radius halves. Starting from 1e-4, 20 halvings in a row with
      // no doubling take it below 1e-10.
      if (rho > 0.25) { // accept step
        rmsNew = rmsError(data, newParams);
        if (rho > 0.75) {
          trustRadius = 2 * trustRadius;
        }
        params = newParams;
        // check rms changes
        if (Math.abs((rmsNew - rmsPrevious) / rmsNew) < 1e-5) {
          // Stops only after an accepted step whose relative RMS change is below 1e-5. A rejected
          // step never triggers this test.
          break;
        }
      } else {
        trustRadius = trustRadius / 2.0;
        if (trustRadius < 1e-10) {
          break; 
        }
      }
    }

    // now convert back to non-scaled units
    params[1][0] = params[1][0] / scale;
    // Together with the x center just above, this divides the center back into pixels, reversing
    // the scaling applied before the loop.
    params[2][0] = params[2][0] / scale;
    // The quadratic coefficients are multiplied by scale², the inverse of their division at the
    // start.
    params[3][0] = params[3][0] * scale * scale;
    params[4][0] = params[4][0] * scale * scale;
    params[5][0] = params[5][0] * scale * scale;

    // convert data back to non-scaled units
    for (i = 0; i < data.length; i++) {
          // The sample coordinates are restored as well, so that fitError and residuals are
          // evaluated in pixel units with the converted parameters.
          data[i][0] = data[i][0] / scale;
          data[i][1] = data[i][1] / scale;
    }
     
    // The results are written on the worker thread. They are set only when the fit runs to the
    // end, because every cancellation path returns earlier.
    fitError = rmsError(data, params);
    residuals = computeResiduals(data, params);
    modelName = "Kang-Weiss elliptical vignetting model with geometric factor";
    // The center is printed with TalbeVik.numberFormat. The background is shown as exp(p0), and
    // the other coefficients in scientific form with 9 significant digits.
    report =
        "vignette center [x, y] [" + TalbeVik.numberFormat.format(params[1][0]) + ", "
            + TalbeVik.numberFormat.format(params[2][0])

            + "]" + System.lineSeparator() + "bg " + ScientificFormatter
                .formatScientific(Math.exp(params[0][0]), 9) // 9 significant digits

            + System.lineSeparator() + "xx " + ScientificFormatter.formatScientific(params[3][0], 9)

            + " xy " + ScientificFormatter.formatScientific(params[4][0], 9) + " yy " + ScientificFormatter
            .formatScientific(params[5][0], 9)      
                      
            + System.lineSeparator() + "geometric r " + ScientificFormatter.formatScientific(params[6][0], 9) + 
            " r^2 " + ScientificFormatter.formatScientific(params[7][0], 9)+ 
            " r^3 " + ScientificFormatter.formatScientific(params[8][0], 9)            
            + " r^4 " + ScientificFormatter.formatScientific(params[9][0], 9) + 
            " r^5 " + ScientificFormatter.formatScientific(params[10][0], 9)+ 
            " r^6 " + ScientificFormatter.formatScientific(params[11][0], 9);    

    String sss = "";
    for (i = 0; i < params.length; i++) {
        sss += " " + params[i][0];
    }
    // Returns the column in pixel units. params[0][0] is still the log background.
    return params; 
  }

  /**
   * Computes base^pwr as exp(ln(base)·pwr). For example, power(2, 3) is about 8 with rounding. A
   * zero base with a positive pwr gives exp(-Infinity) = 0, and a negative base gives NaN.
   */
  private static double power(double base, double pwr)
  {
    return Math.exp(Math.log(base) * pwr);
  }

  /**
   * Square root of the mean squared log-domain residual. With no samples this is 0/0, which gives
   * NaN.
   */
  private static double rmsError(double data[][], double params[][]) {
    int countPixels = data.length;
    double rms = 0;
    for (int i = 0; i < countPixels; i++) {
       double x = data[i][0] - params[1][0];
       double y = data[i][1] - params[2][0];
       double q =  (params[3][0]*x*x + params[4][0]*x*y  + params[5][0]*y*y);
       double f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0)); 
       double z =  Math.sqrt(q);
       double dif = data[i][2] - (
            params[0][0] // background level
            + Math.log(f)
            + Math.log( 1.0 - ( params[6][0]* Math.sqrt(q) + params[7][0]*q  + params[8][0]*power(z,3.0)
                + params[9][0]*power(z,4.0) + params[10][0]*power(z,5.0) + params[11][0]*power(z,6.0)
                + params[12][0]*power(z,7.0))
            )
       );
    
       rms += dif*dif;
    }
    rms = Math.sqrt(rms/countPixels);
    return rms;
  }
  
  /**
   * Half the sum of squared residuals, with no averaging. fitModel uses it as the objective whose
   * actual decrease rho compares with the quadratic model's prediction.
   */
  private static double halfSumSquares(double data[][], double params[][]) {
	    int countPixels = data.length;
	    double rms = 0;
	    for (int i = 0; i < countPixels; i++) {
	       double x = data[i][0] - params[1][0];
	       double y = data[i][1] - params[2][0];
	       double q =  (params[3][0]*x*x + params[4][0]*x*y  + params[5][0]*y*y);
	       double f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0)); 
	       double z =  Math.sqrt(q);
	       double dif = data[i][2] - (
	            params[0][0] // background level
	            + Math.log(f)
	            + Math.log( 1.0 - ( params[6][0]* Math.sqrt(q)   + params[7][0]*q  + params[8][0]*power(z,3.0)
	                + params[9][0]*power(z,4.0) + params[10][0]*power(z,5.0)  + params[11][0]*power(z,6.0)
	                + params[12][0]*power(z,7.0))
	            )
	       );
	    
	       rms += dif*dif;
	    }
	    return 0.5*rms;
	  }
  
  /**
   * Uses the same residual formula as rmsError. Each entry is in sample order, so it can be
   * matched back to samples by index.
   */
  private static double [] computeResiduals(double data[][], double params[][]) {
    int countPixels = data.length;
    double residuals[] = new double[countPixels];
    for (int i = 0; i < countPixels; i++) {
       double x = data[i][0] - params[1][0];
       double y = data[i][1] - params[2][0];
       double q =  (params[3][0]*x*x + params[4][0]*x*y  + params[5][0]*y*y);
       double f = 1.0/((1.0 + q/4.0)*(1.0 + q/4.0)); 
       double z =  Math.sqrt(q);
       residuals[i] = data[i][2] - (
            params[0][0]
            + Math.log(f)
            + Math.log( 1.0 - ( params[6][0]* Math.sqrt(q)  + params[7][0]*q  + params[8][0]*power(z,3.0)
                + params[9][0]*power(z,4.0) + params[10][0]*power(z,5.0) + params[11][0]*power(z,6.0)
                + params[12][0]*power(z,7.0))
            )
       );
    }
    return residuals;
  }

  /**
   * Executed in event dispatching thread
   */
  @Override
  public void done() 
  {
      // get() rethrows a failure from fitModel as ExecutionException, which is shown in a dialog.
      // Interruption and cancellation are absorbed without any message.
      try {
        get();
      }
      catch (InterruptedException e) {
      }
      catch (ExecutionException e) {
        WorkerErrorDialog.showWorkerError(e, new String("ModelVignetteFunctionKangWeissWithGeometricFactor"));
      } 
      catch (CancellationException e) {
      } 
      // Dropping the input arrays releases them once the worker has finished. The result fields
      // stay readable.
      samples = null;
      initialParams = null;
  }

  /**
   * Runs on the worker thread. It returns the fitted column, or null when cancelled, and done
   * retrieves it through get().
   */
  @Override
  protected Object doInBackground() 
  {
    return fitModel();
  }
  
  /**
   * Rows of [x, y, value] in pixels, read by fitModel and cleared in done.
   */
  private double[][] samples=null;
  /**
   * The image size passed to VignetteModelFitter.computeCenter when deriving the coordinate scale.
   */
  private int width;
  private int height;
  private double fitError;
  private double [] residuals;
  private String modelName;
  /**
   * Starting values in pixel units, read only at rows 0 to 5, and cleared in done.
   */
  private double [][] initialParams=null;
  private String report;
}
