/*
 * Fits, for each time step, one two-dimensional fourth-degree polynomial per active tracer, so
 * that wherever two tracers cover the same pixel, each tracer's amplitude plus its own polynomial
 * agree in the least-squares sense. computeFourthDegreeFit builds one row per shared pixel plus
 * zero-valued anchor rows at the target tracer's valid pixels, then solves the system with EJML.
 * It then shifts every constant term so the target's becomes zero and records the root-mean-square
 * overlap mismatch. doInBackground runs this computation off the event thread, and done reports
 * any failure and then releases the input arrays. Cancellation is checked between stages and
 * inside the tracer loops, and the computation returns null when it is seen.
 */
package unnamed;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;

/**
 * Runs as a SwingWorker whose background result is an Object[] {coefficients, per-step RMS,
 * label}, or null when cancelled.
 */
public class FourthDegreeRegressionWorker extends SwingWorker{
    // indices into a tracer entry and into a coordinate pair
    private static final int PIXEL = 0;
    private static final int AMPL = 1;
    private static final int AXISX = 0;
    private static final int AXISY = 1;

    /**
     * One entry per tracer, null for an inactive tracer; otherwise entry[PIXEL] is an int[][] of
     * {x, y} pixel coordinates and entry[AMPL] is a double[][] indexed [timeStep][pixel], where
     * 0.0 marks a pixel with no valid value at that step.
     */
    private Object[][] data;
    /**
     * Original index into data (not the compacted index) of the tracer whose polynomial is
     * anchored to zero; its entry must be non-null, since its amplitude array is read before
     * fitting.
     */
    private int targetIndex;
    /**
     * Per original tracer index, the {x, y} centre from which that tracer's pixel offsets are
     * measured.
     */
    private double[][] positions;
    /**
     * timeSteps sets how many independent systems are solved; the grid dimensions only set the
     * coordinate scale.
     */
    private int timeSteps, gridWidth, gridHeight;

    /**
     * Keeps the given array references as they are, and they are read from the worker thread while
     * it runs; done clears data and positions afterwards.
     */
    protected FourthDegreeRegressionWorker(Object[][] data, int targetIndex,
                                           double[][] positions,
                                           int timeSteps,
                                           int gridWidth,
                                           int gridHeight){
        this.data = data;
        this.targetIndex = targetIndex;
        this.positions = positions;
        this.timeSteps = timeSteps;
        this.gridWidth = gridWidth;
        this.gridHeight = gridHeight;
    }

    /**
     * Returns {double[active][timeSteps][18] solution, double[timeSteps] RMS, label}, or null if
     * cancelled at any checkpoint. Each time step is handled on its own: build rows, solve, shift
     * constants, score, store.
     */
    protected Object[] computeFourthDegreeFit(){
        if(this.isCancelled()){return null;}
        // Active tracers are the non-null entries, and each one gets a block of 15 unknowns.
        int numActivePoints = 0;
        for(int i = 0; i < this.data.length; i++){
            if(this.data[i] != null){numActivePoints++;}
        }
        // 15 polynomial coefficients per active tracer
        int matrixWidth = 15*numActivePoints;
        // coordinate scale: inverse of a quarter of the grid diagonal
        double scale0 = 1.0/Math.sqrt(
            0.25*this.gridWidth*0.25*this.gridWidth +
            0.25*this.gridHeight*0.25*this.gridHeight);
        // Maps an original tracer index to its position among the active tracers, which selects
        // its 15-column block. For data = {A, null, B} the map is {0, 0, 1}, so B uses columns 15
        // to 29; the 0 stored for the null entry is not read, because each later lookup first
        // skips null entries.
        int[] activePointMap = new int[this.data.length];
        int k = 0;
        for(int i = 0; i < this.data.length; i++){
            if(this.data[i] != null){
                activePointMap[i] = k;
                k++;
            }
        }
        // median of the target's valid values for each time step
        double[][] targetValues = (double[][])this.data[targetIndex][AMPL];
        double[] targetMedians = new double[this.timeSteps];
        for(int i = 0; i < this.timeSteps; i++){
            targetMedians[i] = Statistics.median(
                SigmaClipper.filterValid(targetValues[i]),true);
        }
        targetValues = null;
        // Worked example: for a 400 by 400 grid each quarter is 100, the root is sqrt(20000) ≈
        // 141.4 and the scale ≈ 0.00707, so a pixel 100 pixels from a tracer centre gets an offset
        // of about 0.707 and a fourth power of about 0.25, keeping all 15 columns of comparable
        // size.
        double normalizedScale = scale0;
        // Each tracer and step gets 18 values: centre x, centre y, scale, then the 15 coefficients
        // in column order.
        double[][][] solution = new double[numActivePoints][this.timeSteps][18];
        // Holds Double.MAX_VALUE for a step whose solve fails.
        double[] statisticsRMS = new double[this.timeSteps];
        // for each time-step, assemble and solve a linear system of equations
        for(int t = 0; t < this.timeSteps; t++){
            // Each element is an Object[] {double[] row, Double rhs}, collected in a list because
            // the row count is only known once every tracer has been scanned.
            ArrayList matrix = new ArrayList();
            // process each tracer
            for(int i = 0; i < this.data.length; i++){
                // Cancellation is checked once per tracer, since the overlap scan compares every
                // pixel with every pixel of every other tracer.
                if(this.isCancelled()){return null;}
                if(this.data[i] == null){continue;}
                // ii selects this tracer's column block, from ii*15 to ii*15+14.
                int ii = activePointMap[i];
                int[][] pixels1 = (int[][])this.data[i][PIXEL];
                double[][] ampls1 = (double[][])this.data[i][AMPL];
                // process all valid pixels under the tracer
                for(int j = 0; j < pixels1.length; j++){
                    // check if pixel is shared with other tracers
                    int overlaps = 0;
                    // Pixel j of tracer i counts as shared with tracer l when some pixel of l has
                    // the same coordinates and both amplitudes at step t are nonzero. The
                    // lowest-index such tracer yields one row, and the inner break moves on to the
                    // next l; a second match ends the search, so each pixel adds at most one
                    // overlap row even when three or more tracers cover it.
                    otherTracers:
                    for(int l = 0; l < this.data.length; l++){
                        if((this.data[l] != null) & (i != l)){
                            int ll = activePointMap[l];
                            int[][] pixels2 = (int[][])this.data[l][PIXEL];
                            double[][] ampls2 = (double[][])this.data[l][AMPL];
                            for(int m = 0; m < pixels2.length; m++){
                                // found pixel overlap
                                if((pixels1[j][AXISX] == pixels2[m][AXISX]) &&
                                    (pixels1[j][AXISY] == pixels2[m][AXISY]) &&
                                    ((ampls1[t][j] != 0.0) &
                                    (ampls2[t][m] != 0.0))){
                                    overlaps++;
                                    // more than one overlap -- stop searching
                                    if(overlaps > 1){
                                        pixels2 = null;
                                        ampls2 = null;
                                        break otherTracers;
                                    }
                                    // add a single equation to the matrix
                                    // for each overlap between pairs of
                                    // tracers (coordinates relative to each
                                    // tracer, scaled)
                                    double dx1 = (pixels1[j][AXISX] -
                                        this.positions[i][AXISX]) *
                                        normalizedScale;
                                    double dy1 = (pixels1[j][AXISY] -
                                        this.positions[i][AXISY]) *
                                        normalizedScale;
                                    double dx12 = dx1*dx1;
                                    double dx13 = dx12*dx1;
                                    double dx14 = dx13*dx1;
                                    double dy12 = dy1*dy1;
                                    double dy13 = dy12*dy1;
                                    double dy14 = dy13*dy1;
                                    // The same pixel is also expressed relative to tracer l's
                                    // centre, because each polynomial is evaluated in its own
                                    // tracer's frame.
                                    double dx2 = (pixels1[j][AXISX] -
                                        this.positions[l][AXISX]) *
                                        normalizedScale;
                                    double dy2 = (pixels1[j][AXISY] -
                                        this.positions[l][AXISY]) *
                                        normalizedScale;
                                    double dx22 = dx2*dx2;
                                    double dx23 = dx22*dx2;
                                    double dx24 = dx23*dx2;
                                    double dy22 = dy2*dy2;
                                    double dy23 = dy22*dy2;
                                    double dy24 = dy23*dy2;
                                    double[] equation =
                                        new double[matrixWidth];
                                    // Columns in each block follow total degree: 1, x, y, x², xy,
                                    // y², x³, x²y, xy², y³, x⁴, x³y, x²y², xy³, y⁴; the residual
                                    // and solution code read the coefficients in this same order.
                                    equation[0 + ii*15] =  1.0;
                                    equation[1 + ii*15] =  dx1;
                                    equation[2 + ii*15] =  dy1;
                                    equation[3 + ii*15] =  dx12;
                                    equation[4 + ii*15] =  dx1*dy1;
                                    equation[5 + ii*15] =  dy12;
                                    equation[6 + ii*15] =  dx13;
                                    equation[7 + ii*15] =  dx12*dy1;
                                    equation[8 + ii*15] =  dx1*dy12;
                                    equation[9 + ii*15] =  dy13;
                                    equation[10 + ii*15] = dx14;
                                    equation[11 + ii*15] = dx13*dy1;
                                    equation[12 + ii*15] = dx12*dy12;
                                    equation[13 + ii*15] = dx1*dy13;
                                    equation[14 + ii*15] = dy14;
                                    // Tracer l's terms enter negated, so the row states poly_i(p)
                                    // − poly_l(p) = a_l − a_i, that is a_i + poly_i(p) = a_l +
                                    // poly_l(p). ii and ll differ whenever i and l do, so the two
                                    // blocks never overwrite each other.
                                    equation[0 + ll*15] = -1.0;
                                    equation[1 + ll*15] = -dx2;
                                    equation[2 + ll*15] = -dy2;
                                    equation[3 + ll*15] = -dx22;
                                    equation[4 + ll*15] = -dx2*dy2;
                                    equation[5 + ll*15] = -dy22;
                                    equation[6 + ll*15] = -dx23;
                                    equation[7 + ll*15] = -dx22*dy2;
                                    equation[8 + ll*15] = -dx2*dy22;
                                    equation[9 + ll*15] = -dy23;
                                    equation[10 + ll*15] = -dx24;
                                    equation[11 + ll*15] = -dx23*dy2;
                                    equation[12 + ll*15] = -dx22*dy22;
                                    equation[13 + ll*15] = -dx2*dy23;
                                    equation[14 + ll*15] = -dy24;
                                    // right-hand side vector
                                    double rhsValue = ampls2[t][m] -
                                        ampls1[t][j];
                                    // For a pixel covered only by tracers i and l, the scan from
                                    // l's side adds this same equation multiplied by −1, so such a
                                    // pair contributes two rows.
                                    Object[] eqnRHS =
                                        new Object[] {equation, rhsValue};
                                    equation = null;
                                    // add to linear system matrix, null temp
                                    // arrays (they are not used anymore)
                                    matrix.add(eqnRHS);
                                    eqnRHS = null;
                                    pixels2 = null;
                                    ampls2 = null;
                                    // Leaves only the scan over tracer l's pixels; the search
                                    // continues with the next other tracer.
                                    break;
                                }
                            }
                        }
                    }
                }
                // These rows have a zero right-hand side and hold the target tracer's correction
                // at zero at its valid pixels. Without them, the overlap rows fix only
                // differences between tracers, and the polynomials could drift freely.
                for(int j = 0; j < pixels1.length; j++){
                    // constrain the target tracer's own polynomial to zero at each
                    // of its valid pixels
                    if(ampls1[t][j] != 0.0 && i == this.targetIndex){
                        double dx1 = (pixels1[j][AXISX] -
                            this.positions[i][AXISX]) *
                            normalizedScale;
                        double dy1 = (pixels1[j][AXISY] -
                            this.positions[i][AXISY]) *
                            normalizedScale;
                        double dx12 = dx1*dx1;
                        double dx13 = dx12*dx1;
                        double dx14 = dx13*dx1;
                        double dy12 = dy1*dy1;
                        double dy13 = dy12*dy1;
                        double dy14 = dy13*dy1;
                        double[] equation =
                            new double[matrixWidth];
                        equation[0 + ii*15] =  1.0;
                        equation[1 + ii*15] =  dx1;
                        equation[2 + ii*15] =  dy1;
                        equation[3 + ii*15] =  dx12;
                        equation[4 + ii*15] =  dx1*dy1;
                        equation[5 + ii*15] =  dy12;
                        equation[6 + ii*15] =  dx13;
                        equation[7 + ii*15] =  dx12*dy1;
                        equation[8 + ii*15] =  dx1*dy12;
                        equation[9 + ii*15] =  dy13;
                        equation[10 + ii*15] = dx14;
                        equation[11 + ii*15] = dx13*dy1;
                        equation[12 + ii*15] = dx12*dy12;
                        equation[13 + ii*15] = dx1*dy13;
                        equation[14 + ii*15] = dy14;
                        double rhsValue = 0.0;
                        Object[] eqnRHS =
                            new Object[] {equation, rhsValue};
                        equation = null;
                        // add to linear system matrix
                        matrix.add(eqnRHS);
                        eqnRHS = null;
                    }
                }
                pixels1 = null;
                ampls1 = null;
            }
            // matrixHeight counts the overlap rows plus the target's anchor rows and is reused
            // below as the RMS divisor.
            int matrixHeight = matrix.size();
            if(this.isCancelled()){return null;}
            double[][] A = new double[matrixHeight][matrixWidth];
            double[][] y = new double[matrixHeight][1];
            if(this.isCancelled()){return null;}
            for(int i = 0; i < matrixHeight; i++){
                Object[] eqnRHS = (Object[])matrix.get(i);
                // Each row was allocated with matrixWidth entries, so A is rectangular,
                // matrixHeight by matrixWidth.
                A[i] = (double[])eqnRHS[0];
                y[i][0] = (double)eqnRHS[1];
                eqnRHS = null;
            }
            matrix.clear();
            matrix = null;
            DMatrixRMaj a = new DMatrixRMaj(A);
            A = null;
            DMatrixRMaj b = new DMatrixRMaj(y);
            y = null;
            // result vector is required for CommonOps solving
            DMatrixRMaj result = new DMatrixRMaj(
                new double[matrixWidth][1]);
            // solve linear system in least squares sense
            if(!CommonOps_DDRM.solve(a,b,result)){
                // On failure, every active tracer's entry for step t becomes null and the RMS
                // becomes Double.MAX_VALUE, so a reader of the result must allow null entries per
                // step; the remaining steps are still solved.
                for(int i = 0; i < solution.length; i++){solution[i][t] = null;}
                statisticsRMS[t] = Double.MAX_VALUE;
            }
            else{
                b = null;
                a = null;
                // c is matrixWidth by 1; coefficient k of active tracer ii sits at c[ii*15 +
                // k][0].
                double[][] c = MatrixOperations.dmatrixToArray(result);
                result = null;
                // Overlap rows depend only on differences between two tracers' polynomials, so
                // subtracting one constant from every block leaves their residuals unchanged while
                // making the target's constant exactly zero. Example: constants 0.2 (target) and
                // 0.5 (another tracer) become 0.0 and 0.3.
                double targetVelOffset =
                    c[activePointMap[this.targetIndex]*15][0];
                // shift all constant terms so the target's constant term
                // is zero
                for(int i = 0; i < this.data.length; i++){
                    if(this.data[i] == null){continue;}
                    c[activePointMap[i]*15][0] = c[activePointMap[i]*15][0] -
                        targetVelOffset;
                }
                // calculate statistics -- residuals and goodness of fit
                double chiSquared = 0.0;
                // process each tracer
                for(int i = 0; i < this.data.length; i++){
                    if(this.isCancelled()){return null;}
                    if(this.data[i] == null){continue;}
                    int ii = activePointMap[i];
                    int[][] pixels1 = (int[][])this.data[i][PIXEL];
                    double[][] ampls1 = (double[][])this.data[i][AMPL];
                    // process all valid pixels under the tracer
                    for(int j = 0; j < pixels1.length; j++){
                        // check if pixel is shared with other tracers
                        int overlaps = 0;
                        // This search repeats the row-building scan with the same first-match
                        // rule, so the residuals summed are exactly those of the overlap rows.
                        otherTracers:
                        for(int l = 0; l < this.data.length; l++){
                            if((this.data[l] != null) & (i != l)){
                                int ll = activePointMap[l];
                                int[][] pixels2 = (int[][])this.data[l][PIXEL];
                                double[][] ampls2 =
                                    (double[][])this.data[l][AMPL];
                                for(int m = 0; m < pixels2.length; m++){
                                    // found pixel overlap
                                    if((pixels1[j][AXISX] == pixels2[m][AXISX])
                                        && (pixels1[j][AXISY] == pixels2[m][AXISY]) &&
                                        ((ampls1[t][j] != 0.0) &
                                        (ampls2[t][m] != 0.0))){
                                        overlaps++;
                                        // more than one overlap -- stop searching
                                        if(overlaps > 1){
                                            pixels2 = null;
                                            ampls2 = null;
                                            break otherTracers;
                                        }
                                        // shift + normalize grid
                                        double dx1 = (pixels1[j][AXISX] -
                                            this.positions[i][AXISX]) *
                                            normalizedScale;
                                        double dy1 = (pixels1[j][AXISY] -
                                            this.positions[i][AXISY]) *
                                            normalizedScale;
                                        double dx12 = dx1*dx1;
                                        double dx13 = dx12*dx1;
                                        double dx14 = dx13*dx1;
                                        double dy12 = dy1*dy1;
                                        double dy13 = dy12*dy1;
                                        double dy14 = dy13*dy1;
                                        double dx2 = (pixels1[j][AXISX] -
                                            this.positions[l][AXISX]) *
                                            normalizedScale;
                                        double dy2 = (pixels1[j][AXISY] -
                                            this.positions[l][AXISY]) *
                                            normalizedScale;
                                        double dx22 = dx2*dx2;
                                        double dx23 = dx22*dx2;
                                        double dx24 = dx23*dx2;
                                        double dy22 = dy2*dy2;
                                        double dy23 = dy22*dy2;
                                        double dy24 = dy23*dy2;
                                        // statistics -- difference between
                                        // model and data
                                        double dcx = ampls1[t][j] +
                                            c[ii*15][0] +
                                            (c[1 + ii*15][0]*dx1 +
                                            c[2 + ii*15][0]*dy1) +
                                            (c[3 + ii*15][0]*dx12 +
                                            c[4 + ii*15][0]*dx1*dy1 +
                                            c[5 + ii*15][0]*dy12) +
                                            (c[6 + ii*15][0]*dx13 +
                                            c[7 + ii*15][0]*dx12*dy1 +
                                            c[8 + ii*15][0]*dx1*dy12 +
                                            c[9 + ii*15][0]*dy13) +
                                            (c[10 + ii*15][0]*dx14 +
                                            c[11 + ii*15][0]*dx13*dy1 +
                                            c[12 + ii*15][0]*dx12*dy12 +
                                            c[13 + ii*15][0]*dx1*dy13 +
                                            c[14 + ii*15][0]*dy14);
                                        double dcy = ampls2[t][m] +
                                            c[ll*15][0] +
                                            (c[1 + ll*15][0]*dx2 +
                                            c[2 + ll*15][0]*dy2) +
                                            (c[3 + ll*15][0]*dx22 +
                                            c[4 + ll*15][0]*dx2*dy2 +
                                            c[5 + ll*15][0]*dy22) +
                                            (c[6 + ll*15][0]*dx23 +
                                            c[7 + ll*15][0]*dx22*dy2 +
                                            c[8 + ll*15][0]*dx2*dy22 +
                                            c[9 + ll*15][0]*dy23) +
                                            (c[10 + ll*15][0]*dx24 +
                                            c[11 + ll*15][0]*dx23*dy2 +
                                            c[12 + ll*15][0]*dx22*dy22 +
                                            c[13 + ll*15][0]*dx2*dy23 +
                                            c[14 + ll*15][0]*dy24);
                                        double delta = dcx - dcy;
                                        chiSquared += delta*delta;
                                        pixels2 = null;
                                        ampls2 = null;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    pixels1 = null;
                    ampls1 = null;
                }
                // better goodness of fit -- root-mean-square
                chiSquared /= matrixHeight;
                // The divisor includes the anchor rows, whose residuals are not summed. Example:
                // overlap residuals 0.3 and 0.4 with one anchor row give (0.09 + 0.16) / 3 ≈
                // 0.0833 and an RMS of about 0.289.
                double residualRMS = Math.sqrt(chiSquared);
                statisticsRMS[t] = residualRMS;
                if(this.isCancelled()){return null;}
                // calculate timestep solution and save the results
                for(int p = 0; p < activePointMap.length; p++){
                    if(this.data[p] == null){continue;}
                    int ii = activePointMap[p];
                    int i = ii;
                    solution[i][t][0] = this.positions[p][AXISX];
                    solution[i][t][1] = this.positions[p][AXISY];
                    // Storing the centre and scale with each step lets a reader evaluate the
                    // polynomial at a pixel (x, y) from ((x − cx)·scale, (y − cy)·scale).
                    solution[i][t][2] = normalizedScale;
                    solution[i][t][3] = c[ii*15][0];
                    solution[i][t][4] = c[1 + ii*15][0];
                    solution[i][t][5] = c[2 + ii*15][0];
                    solution[i][t][6] = c[3 + ii*15][0];
                    solution[i][t][7] = c[4 + ii*15][0];
                    solution[i][t][8] = c[5 + ii*15][0];
                    solution[i][t][9] = c[6 + ii*15][0];
                    solution[i][t][10] = c[7 + ii*15][0];
                    solution[i][t][11] = c[8 + ii*15][0];
                    solution[i][t][12] = c[9 + ii*15][0];
                    solution[i][t][13] = c[10 + ii*15][0];
                    solution[i][t][14] = c[11 + ii*15][0];
                    solution[i][t][15] = c[12 + ii*15][0];
                    solution[i][t][16] = c[13 + ii*15][0];
                    solution[i][t][17] = c[14 + ii*15][0];
                }
                c = null;
                if(this.isCancelled()){return null;}
            }
        }
        // The third element is a fixed label for this kind of fit.
        Object[] timestepSolution = new Object[] {solution, statisticsRMS,
            "4th degree LNC"};
        solution = null;
        statisticsRMS = null;
        return timestepSolution;
    }

    @Override
    public void done(){
        Object result = null;
        try{
            result = this.get();
        }
        catch(InterruptedException e){}
        catch(ExecutionException e){
            WorkerErrorDialog.showWorkerError(e,"FourthDegreeRegressionWorker");
        }
        catch(CancellationException e){}
        result = null;
        this.data = null;
        this.positions = null;
    }

    @Override
    protected Object doInBackground(){
        // Called by SwingWorker on a worker thread; yields null if the computation saw
        // cancellation.
        return this.computeFourthDegreeFit();
    }

}
