package unnamed;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;

/**
 * Least squares first degree regression of overlapping regions.
 * The result is {schema, rmsValues, "1st degree LNC"}:
 *  schema[field][sample] holds 0) x center, 1) y center, 2) coordinate scaling,
 *          3) constant term, 4) x coefficient, 5) y coefficient;
 *  rmsValues[sample] holds the rms residual of the overlapping points
 *          (Double.MAX_VALUE when the system could not be solved).
 */
public class FirstDegreeRegressionWorker extends SwingWorker {

    // members
    private Object[][] regionData;
    /**
     * Index of the field whose constant term is made the zero reference.
     */
    private int referenceIndex;
    private double[][] centers;
    private int sampleCount;
    private int cropWidth;
    private int cropHeight;

    protected FirstDegreeRegressionWorker(Object[] [] regionData, int referenceIndex, double[][] centers, int sampleCount, int cropWidth, int cropHeight) {

        this.regionData = regionData;
        this.referenceIndex = referenceIndex;
        this.centers = centers;
        this.sampleCount = sampleCount;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
    }

    /**
     * Each field gets an affine correction b1 + b2*x + b3*y on scaled coordinates; overlapping
     * points tie fields together and every nonzero point of the reference field adds a pull-to-zero row.
     */
    protected Object[] solveRegression() {
        if (isCancelled()) {
            return null;
        }
        int r;
        // find valid regions
        int validRegs = 0;
        for (r = 0; r < regionData.length; r++) {
            if (regionData[r] != null) {
                validRegs++;
            }
        }
        int columnsPerEq = 3;
        int eqWidth = columnsPerEq*validRegs;

        // Compute the scaling of coordinates
        double cornerDist = Math.sqrt(cropWidth*0.25*cropWidth*0.25 + cropHeight*0.25*cropHeight*0.25);
        double delta = 1/cornerDist;

        // create the node label table
        int[] nodeTable = new int[regionData.length];
        int nextNode = 0;
        for (int i = 0; i < regionData.length; i++) {
            if (regionData[i] != null) {
                nodeTable[i] = nextNode++;
            } else {
                nodeTable[i] = -1;
            }
        }

        // read the reference nodes
        double[][] refData = (double[][]) regionData[referenceIndex][1];

        // compute median base values for each point
        double[] medData = new double[sampleCount];
        for (int p = 0; p < sampleCount; p++) {
            // medData is computed per sample but not read afterwards.
            medData[p] = Statistics.median(SigmaClipper.filterValid(refData[p]),true);
        }
        refData = null;
        // pass 1:
        // create and solve the equation sets for each sample

        // output arrays are pre-initialized to the maximum size possible
        double[][][] schema = new double[validRegs][sampleCount][6]; // six values for each model: 0)xLoc 1)yLoc 2)Scale factor 3)CnstTerm 4)xCoeff 5)yCoeff
        double[] rmsValues = new double[sampleCount];

        for (int sc = 0; sc < sampleCount; sc++) {
            // list of the equations of this sample
            // its size is variable because the number of overlapping points
            // is not constant for every sample
            ArrayList<Object[]> eqSet = new ArrayList<>();
            for (int i = 0; i < regionData.length; i++) {
                if (isCancelled()) {
                    return null;
                }
                if (regionData[i] != null) {
                    int fieldCallNo = nodeTable[i];
                    Object[] fieldData = regionData[i];
                    int[][] points = (int[][]) fieldData[0];
                    double[][] values = (double[][]) fieldData[1];
                    // first check the points that overlap (duplicated points) with the remaining fields
                    for (int p1 = 0; p1 < points.length; p1++) {
                        boolean uniquePoint = true;
                        otherFields:
                        for (int j = 0; j < regionData.length; j++) {
                            // Non-short-circuit & evaluates both operands; both are plain
                            // booleans, so the result is the same as &&.
                            if ((i != j) & (regionData[j] != null)) {
                                int fieldCallNo2 = nodeTable[j];
                                Object[] fieldData2 = regionData[j];
                                int[][] points2 = (int[][]) fieldData2[0];
                                double[][] values2 = (double[][]) fieldData2[1];
                                for (int p2 = 0; p2 < points2.length; p2++) {
                                    // A value of 0 marks a point with no data in that sample; such
                                    // points form no equations.
                                    if (points[p1][0] == points2[p2][0] && points[p1][1] == points2[p2][1] && ((values[sc][p1] != 0) & (values2[sc][p2] != 0))) {
                                        // A point only links its field to one other field; any
                                        // further matching field ends the search for this point.
                                        if (uniquePoint == false) {
                                            // point shared by more than two fields: skip the remaining fields
                                            points2 = null;
                                            values2 = null;
                                            fieldData2 = null;
                                            break otherFields;
                                        }
                                        final double x1 = delta*(points[p1][0] - centers[i][0]);
                                        final double y1 = delta*(points[p1][1] - centers[i][1]);
                                        final double x2 = delta*(points[p1][0] - centers[j][0]);
                                        final double y2 = delta*(points[p1][1] - centers[j][1]);
                                        // reconstruct the equation that will be added to eqSet
                                        double[] overlapPointEq = new double[eqWidth];
                                        double intercept;
                                        // common model point:
                                        // just the difference of the overlapping point values is imported into the equation model
                                        overlapPointEq[fieldCallNo*columnsPerEq] = 1; // +b1+b2x1+b3y1
                                        overlapPointEq[fieldCallNo*columnsPerEq + 1] = x1; // +b1+b2x1+b3y1
                                        overlapPointEq[fieldCallNo*columnsPerEq + 2] = y1; // +b1+b2x1+b3y1
                                        overlapPointEq[fieldCallNo2*columnsPerEq] = -1; // -b1-b2x2-b3y2
                                        overlapPointEq[fieldCallNo2*columnsPerEq + 1] = -x2; // -b1-b2x2-b3y2
                                        overlapPointEq[fieldCallNo2*columnsPerEq + 2] = -y2; // -b1-b2x2-b3y2
                                        // The row says field1 correction minus field2 correction
                                        // equals f2 - f1, so corrected values agree at the shared
                                        // point.
                                        intercept = values2[sc][p2] - values[sc][p1]; // intercept = (f2 - f1)
                                        Object[] objContainer = {overlapPointEq, intercept};
                                        overlapPointEq = null;
                                        eqSet.add(objContainer);
                                        objContainer = null;
                                        uniquePoint = false;
                                        // only the first matching point of this field is used
                                        break;
                                    }
                                }
                                points2 = null;
                                values2 = null;
                                fieldData2 = null;
                            }
                        }
                    }
                    // then insert the remaining points into the equation set
                    for (int p = 0; p < points.length; p++) {
                        // These rows have target 0 and hold the reference field's correction at
                        // zero, so the system stays solvable and the other fields match the reference.
                        if (values[sc][p] != 0 && i == referenceIndex) {
                            final double x = delta*(points[p][0] - centers[i][0]);
                            final double y = delta*(points[p][1] - centers[i][1]);
                            double[] model;
                            model = new double[eqWidth];
                            // shift model-point target based on flat field index i
                            model[fieldCallNo*columnsPerEq] = 1; // b1 here (model-point target)
                            model[fieldCallNo*columnsPerEq + 1] = x; // b2 here (model-point target)
                            model[fieldCallNo*columnsPerEq + 2] = y; // b3 here (model-point target)
                            double intercept = 0d;
                            Object[] objContainer2 = {model, intercept};
                            model = null;
                            eqSet.add(objContainer2);
                            objContainer2 = null;
                            // push the reference to zero
                        }
                    }
                    fieldData = null;
                    values = null;
                    points = null;
                }
            }
            // now the equation set is composed: let's move it to the eqArray container
            int eqRows = eqSet.size();
            // check if App was closed or cancel worker (gracefully)
            if (isCancelled()) {
                return null;
            }
            // init final data array
            double[][] aValues = new double[eqRows][eqWidth];
            double[][] bValues = new double[eqRows][1]; // one column: a single right-hand side

            // check if App was closed or cancel worker (gracefully)
            if (isCancelled()) {
                return null;
            }
            for (r = 0; r < eqRows; r++) {
                Object[] objData = eqSet.get(r);
                aValues[r] = (double[]) objData[0];
                bValues[r][0] = (double) objData[1];
                objData = null;
            }
            eqSet.clear();
            eqSet = null;
            // solve the system
            DMatrixRMaj A = new DMatrixRMaj(aValues);
            DMatrixRMaj B = new DMatrixRMaj(bValues);
            DMatrixRMaj X = new DMatrixRMaj(new double[eqWidth][1]);
            aValues = null;
            bValues = null;
            // With more rows than unknowns, solve returns a least-squares solution; false means it
            // could not solve, and that sample gets MAX_VALUE as its rms.
            if (!CommonOps_DDRM.solve(A, B, X)) {
                // the system could not be solved for this sample
                for (int f = 0; f < schema.length; f++) {
                    schema[f][sc] = null;
                }
                rmsValues[sc] = Double.MAX_VALUE;
            } else {
                A = null;
                B = null;
                double[][] eqResults = MatrixOperations.dmatrixToArray(X);
                X = null;
                // constant term of the reference field
                double p0Val = eqResults[nodeTable[referenceIndex]*columnsPerEq][0];
                // make the constant terms relative to the reference field
                for (r = 0; r < regionData.length; r++) {
                    if (regionData[r] != null) {
                        eqResults[nodeTable[r] * columnsPerEq][0] -= p0Val;
                    }
                }

                // pass 2:
                // calculate residual statistics
                double ssrResidual = 0;
                for (r = 0; r < regionData.length; r++) {
                    if (isCancelled()) {
                        return null;
                    }
                    if (regionData[r] != null) {
                        int eqFieldCallNo1 = nodeTable[r];
                        Object[] fieldData1 = regionData[r];
                        int[][] points1 = (int[][]) fieldData1[0];
                        double[][] values1 = (double[][]) fieldData1[1];
                        // first check the points that overlap (duplicated points) with the remaining fields
                        for (int p1 = 0; p1 < points1.length; p1++) {
                            boolean uniquePoint = true;
                            otherFields:
                            for (int j = 0; j < regionData.length; j++) {
                                if ((r != j) & (regionData[j] != null)){
                                    int eqFieldCallNo2 = nodeTable[j];
                                    Object[] fieldData2 = regionData[j];
                                    int[][] points2 = (int[][]) fieldData2[0];
                                    double[][] values2 = (double[][])fieldData2[1];
                                    for (int p2 = 0; p2 < points2.length; p2++) {
                                        // Same overlap search as pass 1, so the residual counts
                                        // the same pairs the equations did.
                                        if (points1[p1][0] == points2[p2][0] && points1[p1][1] == points2[p2][1] && ((values1[sc][p1] != 0)&(values2[sc][p2] != 0))) {
                                            if (uniquePoint == false) {
                                                // point shared by more than two fields: skip the remaining fields
                                                points2 = null;
                                                values2 = null;
                                                fieldData2 = null;
                                                break otherFields;
                                            }
                                            final double x1 = delta*(points1[p1][0] - centers[r][0]);
                                            final double y1 = delta*(points1[p1][1] - centers[r][1]);
                                            final double x2 = delta*(points1[p1][0] - centers[j][0]);
                                            final double y2 = delta*(points1[p1][1] - centers[j][1]);
                                            // residual of the overlapping point
                                            double res1 = values1[sc][p1] + eqResults[eqFieldCallNo1*columnsPerEq][0] + (eqResults[eqFieldCallNo1*columnsPerEq + 1][0]*x1 + eqResults[eqFieldCallNo1*columnsPerEq + 2][0]*y1);
                                            double res2 = values2[sc][p2] + eqResults[eqFieldCallNo2*columnsPerEq][0] + (eqResults[eqFieldCallNo2*columnsPerEq + 1][0]*x2 + eqResults[eqFieldCallNo2*columnsPerEq + 2][0]*y2);
                                            double ssr = res1 - res2;
                                            ssrResidual += ssr*ssr;
                                            uniquePoint = false;
                                            // only the first matching point of this field is used
                                            break;
                                        }
                                    }
                                    points2 = null;
                                    values2 = null;
                                }
                            }
                        }
                        values1 = null;
                        points1 = null;
                        fieldData1 = null;
                    }
                }
                // Divided by the total row count, which includes the pull-to-zero rows, not only
                // the overlap rows.
                rmsValues[sc] = Math.sqrt(ssrResidual/eqRows);
                if (isCancelled()) {
                    return null;
                }

                // Centres are read by region index p; results are stored by node index.
                for (int p = 0; p < nodeTable.length; p++) {
                    final int eqFieldCallNo = nodeTable[p];
                    if (eqFieldCallNo < 0) {
                        continue;
                    }
                    schema[eqFieldCallNo][sc][0] = centers[p][0]; // x coordinate of the field center
                    schema[eqFieldCallNo][sc][1] = centers[p][1]; // y coordinate of the field center
                    schema[eqFieldCallNo][sc][2] = delta;       // coordinate scaling factor
                    schema[eqFieldCallNo][sc][3] = eqResults[columnsPerEq*eqFieldCallNo][0]; // constant term
                    schema[eqFieldCallNo][sc][4] = eqResults[columnsPerEq*eqFieldCallNo + 1][0]; // x term
                    schema[eqFieldCallNo][sc][5] = eqResults[columnsPerEq*eqFieldCallNo + 2][0]; // y term
                }
                eqResults = null;
                if (isCancelled()) {
                    return null;
                }
            } // if exists possible solution for the equation set (system is not singular)
        } // for sample count
        // format data to return
        Object[] resultToReturn = new Object[3];
        resultToReturn[0] = schema;
        resultToReturn[1] = rmsValues;
        resultToReturn[2] = "1st degree LNC"; // info for table output
        return resultToReturn;
    }

    @Override
    public void done() {
        // check for exceptions occurred in execution
        try {
            get(); // throw exceptions to capture them if any
        } catch (InterruptedException e) {
            // ignore
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("FirstDegreeRegressionWorker"));
        } catch (CancellationException e) {
            // ignore
        }
        regionData = null;
        centers = null;
    }

    @Override
    protected Object doInBackground() {
        return solveRegression();
    }
}
