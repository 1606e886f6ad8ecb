package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * Fits a smoothed thin plate spline to (x, y, z) samples, then evaluates it over the crop in a
 * CropGridFitWorker; results are read through the getters after completion.
 */
public class ThinPlateSplineWorker extends SwingWorker {

    // members
    private double[][] points;
    private int flexibility;
    private String description;  // description text for output model
    private double[]   residuals;   // residuals of the model
    private double rmsResidual;
    private double   median;
    private double[] stats;         // min and max
    private int xStart;
    private int xEnd;
    private int yStart;
    private int yEnd;
    private double[] coefficients; // model values over the crop

    public ThinPlateSplineWorker(double[][] points, int flexibility, int xStart, int xEnd, int yStart, int yEnd) {
        this.points = points;
        this.flexibility = flexibility;
        this.xStart = xStart;
        this.xEnd = xEnd;
        this.yStart = yStart;
        this.yEnd = yEnd;
    }

    public double[] getCoefficients() {
        return coefficients;
    }

    public double getMedian() {
        return median;
    }

    public double[] getStats() {
        return stats;
    }

    public double getRmsResidual() {
        return rmsResidual;
    }

    public String getDescription() {
        return description;
    }

    public double[] getResiduals() {
        return residuals;
    }

    public void clearData() {
        residuals = null;
        points = null;
        description = null;
        coefficients = null;
    }

    /**
     * Returns null always; outputs are left in the fields. A singular system returns early with
     * coefficients still null.
     */
    protected Void fitModel() {
        // Legend:
        // n = number of points
        // point[i] = (x, y, z) of the i-th sample
        // S = smoothing value on the diagonal (depends on flexibility)
        // N_i(x,y) = thin plate spline radial basis centred on point[i]
        // A * lambda = B
        // lambda = A^-1 * B
        // B = [z[0] - median, ..., z[n-1] - median, 0, 0, 0]
        // A = qlfull matrix (see below)
        // f(x,y) = lambda[0] * N_0(x,y) + ... + lambda[n-1] * N_(n-1)(x,y)
        //          + a[0] + a[1] * x + a[2] * y
        //          + median
        // qlfull = [[N_j(point[i]) off the diagonal, S on the diagonal, 1, x_i, y_i], [1 ...], [x ...], [y ...]]
        // qlfull is of order (n + 3, n + 3)

        setProgress(1);
        if (isCancelled()) {
            return null;
        }
        // compute median
        int w = points.length;
        double[] val = new double[w];
        for (int i = 0; i < w; i++) {
            val[i] = points[i][2];
        }
        // The median is subtracted from the sample values before solving and added back on
        // evaluation, so the spline models only the deviation.
        double m = Statistics.median(val,false);
        val = null;
        // smoothing value for the diagonal
        double s;
        // Flexibility 16, or any value outside 1..15, gives no smoothing, so the spline
        // interpolates the samples exactly.
        if (flexibility == 16) {
            s = 0;
        } else if (flexibility > 0 && flexibility < 16) {
            // Smoothing halves with each flexibility step: flexibility 1 gives 0.64*m, flexibility
            // 7 gives 0.01*m.
            s = m/100*(64/Math.pow(2,flexibility-1));
        } else {
            s = 0;
        }
        description = "Thin Plate Spline light-pollution model with flexibility " + flexibility;
        // create qlfull
        double[][] qlfull = new double[w + 3][w + 3];
        for (int r = 0; r < w; r++) {
            for (int c = 0; c < w; c++) {
                if (r != c) {
                    qlfull[r][c] = ThinPlateSplineWorker.radialBasis(points[r], points[c]);
                }
                if (r == c) {
                    qlfull[r][c] = s;
                }
            }
        }
        for (int r = 0; r < w; r++) {
            qlfull[r][w] = 1;
            qlfull[r][w + 1] = points[r][0];
            qlfull[r][w + 2] = points[r][1];
        }
        // The three extra rows mirror the extra columns; the bottom-right 3x3 block stays zero,
        // which is the side condition tying the affine part to the spline weights.
        for (int c = 0; c < w; c++) {
            qlfull[w][c] = 1;
            qlfull[w + 1][c] = points[c][0];
            qlfull[w + 2][c] = points[c][1];
        }
        SimpleMatrix qlfullm = new SimpleMatrix(qlfull);
        qlfull = null;
        SimpleMatrix A;
        try {
            A = qlfullm.invert();
        } catch (SingularMatrixException e) {
            // signal the singular matrix we encountered
            return null;
        }
        qlfullm = null;
        // solve for the coefficients
        double[][] B = new double[1][w + 3];
        for (int c = 0; c < w; c++) {
            // The last three entries of B stay zero, matching the three constraint rows.
            B[0][c] = points[c][2] - m;
        }
        double[][] Btrans = MatrixOperations.transpose(B);
        B = null;
        SimpleMatrix Bmtrx = new SimpleMatrix(Btrans);
        Btrans = null;
        SimpleMatrix coeffsMtrx = A.mult(Bmtrx);
        Bmtrx = null;
        A = null;
        // The system is a single column, so the column-major array is the n spline weights
        // followed by the constant, x and y terms.
        double[] coeffs = MatrixOperations.toColumnMajorArray(coeffsMtrx);
        coeffsMtrx = null;
        setProgress(5);
        if (isCancelled()) {
            return null;
        }
        // Evaluating at the sample positions themselves gives the fitted values used for the
        // residuals.
        double[][] model = evaluateGrid(coeffs,points,points,m);

        // create additional parameters...
        double sumSq = 0;
        double[] values = new double[w];
        residuals = new double[w];
        for (int i = 0; i < points.length; i++) {
            values[i] = model[i][2];
            residuals[i] = points[i][2] - model[i][2];
            sumSq += residuals[i]*residuals[i];
        }
        rmsResidual = Math.sqrt(sumSq/points.length);
        // median is overwritten here with the minimum fitted value, so getMedian() and stats[0]
        // report the same number.
        median = Statistics.min(values);
        double[] stats = new double[2];
        stats[0] = median;
        stats[1] = Statistics.max(values);
        this.stats = stats;
        setProgress(10);
        if (isCancelled()) {
            return null;
        }

        // free unused memory
        model = null;

        // compute fit
        CropGridFitWorker modelFitWorker = new CropGridFitWorker( xStart, xEnd, yStart, yEnd, coeffs, points, m);
        // This loop busy-waits without sleeping while the crop is evaluated.
        WorkerPools.executor.submit(modelFitWorker);

        // wait for the fit, updating the progress
        while(!modelFitWorker.isDone()) {
            if (isCancelled()) {
                modelFitWorker.cancel(true);
                return null;
            }
            // Maps the crop worker's 0..100 onto 10..99.
            setProgress( Math.min((int)(modelFitWorker.getProgress()*0.89) + 10,100) );
        }
        // collect the model values
        this.coefficients = null;
        try {
            coefficients = (double[]) modelFitWorker.get();
        } catch (InterruptedException e) {
            cancel(true);
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("ThinPlateSplineLPModelConstructorWorker"));
            cancel(true);
        } catch (CancellationException e) {
            cancel(true);
        }
        if (isCancelled()) {
            return null;
        }
        // worker completed its execution, data output by worker.get() is here in variable 'coefficients'
        modelFitWorker = null;
        setProgress(100);
        if (isCancelled()) {
            return null;
        }

        return null;
    }

    /**
     * Uses r^2*ln(r^2), which is twice r^2*ln(r); the factor 2 is absorbed into the solved weights
     * as long as fitting and evaluation use this same function.
     */
    private static double radialBasis(double[] p1, double[] p2) {
        // R_N(r,S) = of the form r^2 * ln (r) where r = norm(point0 - point1);
        // this is the 2d thin plate spline radiobasis formula
        double x = p1[0] - p2[0], y = p1[1] - p2[1];
        double rsq = x*x+y*y;
        // as (r*r*ln(r)) tend to zero when r tend to zero too
        // we return zero immediately to avoid NaN or Infinity results
        if (rsq != 0) {
            return rsq*Math.log(rsq);
        } else {
            return 0;
        }

    }

    /**
     * Returns, for each grid point, {x, y, model value}; coeffs must hold one weight per point
     * followed by the three affine terms.
     */
    public static double[][] evaluateGrid(double[] coeffs, double[][] grid ,double[][] points, double median) {
        // f(x,y) = a[0] + a[1] * x + a[2] * y + sum(p[k] * R_N(point[k], (x,y))) + median
        //      a = vector of the last three coefficients
        //      p = vector of the first n coefficients
        //      R_N = the thin plate spline radiobasis
        int numOfPoints = coeffs.length - 3;
        double[][] f = new double[grid.length][3];
        for (int i = 0; i < grid.length; i++) {
            f[i][0] = grid[i][0];
            f[i][1] = grid[i][1];
            f[i][2] =   coeffs[numOfPoints] +
                    coeffs[numOfPoints + 1]*grid[i][0]
                    +  coeffs[numOfPoints + 2]*grid[i][1];
            for (int p = 0; p < numOfPoints; p++) {
                double R_N = radialBasis(points[p], grid[i]);
                f[i][2] += coeffs[p]*R_N;
            }
            // add back the offset
            f[i][2] += median;
        }
        return f;
    }

    /**
     * Single-point form of evaluateGrid; offset is the value subtracted from z before the fit.
     */
    public static double evaluatePoint(double[] coefficients, double[] point, double[][] points, final double offset) {
        int numOfPoints = coefficients.length - 3;
        double val = coefficients[numOfPoints]
                + coefficients[numOfPoints + 1]*point[0]
                + coefficients[numOfPoints + 2]*point[1];
        for (int p = 0; p < numOfPoints; p++) {
            double R_N = ThinPlateSplineWorker.radialBasis(points[p], point);
            val += coefficients[p]*R_N;
        }
        val += offset;
        return val;
    }

    @Override
    public void done() {
        // check for exceptions occurred in execution
        try {
            get(); // throw exceptions to capture them if any
        } catch (InterruptedException e) {
            // ignore
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("ThinPlateSplineLightPollutionModelling"));
        } catch (CancellationException e) {
            // ignore
        }
    }

    @Override
    protected Object doInBackground() {
        return fitModel();
    }
}
