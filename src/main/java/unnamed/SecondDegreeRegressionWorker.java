package unnamed;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;

/**
 * Fits, on a worker thread and separately for each sample, one second-degree polynomial in x and y
 * per region so that pixels shared by two regions get matching corrected values.
 */
public class SecondDegreeRegressionWorker extends SwingWorker {

    // Structure of 'regions':
    // One entry for each region.
    // Each entry is either 'null' or an array with two entries:
    //  * Entry 0: A two-dimensional array with size [pixels] * [2] holding the x and y coordinates of the
    //             pixels in the region.
    //  * Entry 1: A two-dimensional array with size [samples] * [pixels] holding the value of each pixel
    //             in the region for each sample.
    private Object[][] regions;
    
    private int referenceIndex;
    private double[][] centers;
    private int sampleCount;
    private int width;
    private int height;

    
    
    /**
     * Arrays are kept as given, not copied; 'centers' is indexed like 'regions', and
     * 'referenceIndex' must point to a non-null region.
     */
    protected SecondDegreeRegressionWorker (Object[][] regions_, int referenceIndex_, double[][] centers_, int sampleCount_, int width_, int height_) {
        regions = regions_;
        referenceIndex = referenceIndex_;
        centers = centers_;
        sampleCount = sampleCount_;
        width = width_;
        height = height_;
    } // end constructor
    
    
    
    protected Object[] fitSecondDegree () {
        // Every cancellation check returns null instead of a partial result.
        if (isCancelled()) { return null; }
        int regionCount = 0;
        for (int i = 0; i < regions.length; i++) if (regions[i] != null) regionCount++;
        // Six unknowns per non-null region: constant, x, y, x squared, x times y, y squared.
        int paramN = 6 * regionCount;
        // Inverse of a quarter of the frame diagonal; scales pixel offsets from the region centers.
        double dxyScale = 1.0 / Math.sqrt(0.25*width*0.25*width + 0.25*height*0.25*height);
        
        // Provide a more convenient mapping between indeces of nodes and region data.
        int[] regionsIdx = new int[regions.length];
        // Maps an index into 'regions' to a compact index over the non-null regions only, which
        // sets each region's block of six columns.
        for (int ri = 0, i = 0; i < regions.length; i++) {
            if (regions[i] != null) { regionsIdx[i] = ri; ri++; }
        }
        
        // Median of the reference region's values for each sample.
        double[][] reference = (double[][]) regions[referenceIndex][1];
        double[] independent_raw_TSPfluxes = new double[sampleCount];
        for (int j = 0; j < sampleCount; j++) {
            // Only values passed by SigmaClipper.filterValid enter the median.
            independent_raw_TSPfluxes[j] = Statistics.median(SigmaClipper.filterValid(reference[j]), true);
        } // end for (int j)
        reference = null;
        
        // Perform second degree LNC.
        // Per region and sample: center x, center y, scale, then the six polynomial coefficients.
        double[][][] coefficients = new double[regionCount][sampleCount][9];
        double[] error = new double[sampleCount];
        for (int j = 0; j < sampleCount; j++) {
            ArrayList list = new ArrayList();
            for (int ir0 = 0; ir0 < regions.length; ir0++) {
                if (isCancelled()) { return null; }
                if (regions[ir0] != null) {
                    int i0 = regionsIdx[ir0];
                    int n0 = ((int[][]) regions[ir0][0]).length;
                    double[][] flux0 = (double[][]) regions[ir0][1];
                    for (int b0 = 0; b0 < n0; b0++) {
                        // A pixel is paired with at most one other region; a second overlap ends the search.
                        for (int ir = 0, count1 = 0; ir < regions.length && (count1 <= 1); ir++) {
                            if ((regions[ir] == null) || (ir == ir0)) { continue; }
                            int i1 = regionsIdx[ir];
                            int[][] screenCoordinates2 = (int[][]) regions[ir][0];
                            double[][] flux2 = (double[][]) regions[ir][1];
                            for (int b1 = 0; b1 < screenCoordinates2.length; b1++) {
                                // Pixels pair only on equal screen coordinates with both values
                                // non-zero; zero is treated as no data.
                                if ((((int[][]) regions[ir0][0])[b0][0] != screenCoordinates2[b1][0]) || (((int[][]) regions[ir0][0])[b0][1] != screenCoordinates2[b1][1])
                                        || !((flux0[j][b0] != 0) & (flux2[j][b1] != 0))) { continue; }
                                count1++;
                                if (count1 > 1) {
                                    screenCoordinates2 = null;
                                    flux2 = null;
                                    break;
                                }
                                double dx0, dy0, dx0sq, dy0sq, dx1, dy1, dx1sq, dy1sq;
                                dx0 = dxyScale * (((int[][]) regions[ir0][0])[b0][0] - centers[ir0][0]);
                                dy0 = dxyScale * (((int[][]) regions[ir0][0])[b0][1] - centers[ir0][1]);
                                dx1 = dxyScale * (((int[][]) regions[ir0][0])[b0][0] - centers[ir][0]);
                                dy1 = dxyScale * (((int[][]) regions[ir0][0])[b0][1] - centers[ir][1]);
                                dx0sq = dx0*dx0;
                                dy0sq = dy0*dy0;
                                dx1sq = dx1*dx1;
                                dy1sq = dy1*dy1;
                                double[] ML = new double[paramN];
                                ML[6*i0  ] = 1;
                                ML[6*i0+1] = dx0;
                                ML[6*i0+2] = dy0;
                                ML[6*i0+3] = dx0sq;
                                ML[6*i0+4] = dx0*dy0;
                                ML[6*i0+5] = dy0sq;
                                ML[6*i1  ] = -1;
                                ML[6*i1+1] = -dx1;
                                ML[6*i1+2] = -dy1;
                                ML[6*i1+3] = -dx1sq;
                                ML[6*i1+4] = -dx1*dy1;
                                ML[6*i1+5] = -dy1sq;
                                // Each overlap row asks poly0 minus poly1 to equal flux2 minus
                                // flux0, so that flux plus polynomial agrees for both regions at
                                // that pixel.
                                double MDL = (flux2[j][b1]) - (flux0[j][b0]);
                                list.add(new Object[] { ML, MDL });
                                break;
                            } // end for (int b1)
                            screenCoordinates2 = null;
                            flux2 = null;
                        } // end for (int ir)
                    } // end for (int b0)
                    // One extra row per non-zero pixel of the reference region, with target zero,
                    // holds its polynomial at zero. Without these rows, adding the same constant to
                    // every region would leave all overlap rows unchanged, and the system would have
                    // no unique solution; the other regions match the reference.
                    for (int b0 = 0; b0 < n0; b0++) {
                        if (flux0[j][b0] == 0 || ir0 != referenceIndex) continue;
                        double dx0, dy0, dx0sq, dy0sq;
                        dx0 = dxyScale * (((int[][]) regions[ir0][0])[b0][0] - centers[ir0][0]);
                        dy0 = dxyScale * (((int[][]) regions[ir0][0])[b0][1] - centers[ir0][1]);
                        dx0sq = dx0*dx0;
                        dy0sq = dy0*dy0;
                        double[] ML = new double[paramN];
                        ML[6*i0  ] = 1;
                        ML[6*i0+1] = dx0;
                        ML[6*i0+2] = dy0;
                        ML[6*i0+3] = dx0sq;
                        ML[6*i0+4] = dx0*dy0;
                        ML[6*i0+5] = dy0sq;
                        double MDL = 0;
                        list.add(new Object[] { ML, MDL });
                    } // end for (int b0)
                    flux0 = null;
                } // end if (regions[ir0] != null)
            } // end for (int ir0)
            int N = list.size();
            if (isCancelled()) { return null; }
            double[][] M = new double[N][paramN];
            double[][] D = new double[N][1];
            if (isCancelled()) { return null; }
            for (int i = 0; i < N; i++) {
                // Row arrays are reused directly, not copied.
                M[i] = (double[]) (((Object[]) list.get(i))[0]);
                D[i][0] = ((Double) (((Object[]) list.get(i))[1])).doubleValue();
            }
            list.clear();
            list = null;
            DMatrixRMaj M_EJML = new DMatrixRMaj(M);
            DMatrixRMaj D_EJML = new DMatrixRMaj(D);
            DMatrixRMaj a_EJML = new DMatrixRMaj(new double[paramN][1]);
            // M has more rows than columns in general, so this is a least-squares solve; false
            // means EJML found the system singular.
            boolean singular = !CommonOps_DDRM.solve(M_EJML, D_EJML, a_EJML);
            // A singular sample is marked by an error of Double.MAX_VALUE and skipped.
            if (singular) {
                for (int i = 0; i < regionCount; i++) coefficients[i][j] = null;
                error[j] = Double.MAX_VALUE;
                continue;
            }
            M_EJML = null;
            M = null;
            double[][] a_raw = MatrixOperations.dmatrixToArray(a_EJML);
            a_EJML = null;
            // Zero the constant term for reference star.
            double origin0 = a_raw[6*regionsIdx[referenceIndex]][0];
            for (int i = 0; i < regions.length; i++) {
                if (regions[i] != null) a_raw[6*regionsIdx[i]][0] -= origin0;
            }
            double rms = 0;
            for (int ir0 = 0; ir0 < regions.length; ir0++) {
                if (isCancelled()) { return null; }
                if (regions[ir0] != null) {
                    int i0 = regionsIdx[ir0];
                    int n0 = ((int[][]) regions[ir0][0]).length;
                    double[][] flux0 = (double[][]) regions[ir0][1];
                    for (int b0 = 0; b0 < n0; b0++) {
                        // Walks the same overlap pairs, with the same limit of one pair per pixel,
                        // as the row-building loop, now using the solved coefficients.
                        for (int ir = 0, count1 = 0; ir < regions.length && (count1 <= 1); ir++) {
                            if ((regions[ir] == null) || (ir == ir0)) { continue; }
                            int i1 = regionsIdx[ir];
                            int[][] screenCoordinates2 = (int[][]) regions[ir][0];
                            double[][] flux2 = (double[][]) regions[ir][1];
                            for (int b1 = 0; b1 < screenCoordinates2.length; b1++) {
                                if ((((int[][]) regions[ir0][0])[b0][0] != screenCoordinates2[b1][0]) || (((int[][]) regions[ir0][0])[b0][1] != screenCoordinates2[b1][1])
                                        || !((flux0[j][b0] != 0) & (flux2[j][b1] != 0))) { continue; }
                                count1++;
                                if (count1 > 1) {
                                    screenCoordinates2 = null;
                                    flux2 = null;
                                    break;
                                }
                                double dx0, dy0, dx0sq, dy0sq, dx1, dy1, dx1sq, dy1sq, brt, brt1;
                                dx0 = dxyScale * (((int[][]) regions[ir0][0])[b0][0] - centers[ir0][0]);
                                dy0 = dxyScale * (((int[][]) regions[ir0][0])[b0][1] - centers[ir0][1]);
                                dx1 = dxyScale * (((int[][]) regions[ir0][0])[b0][0] - centers[ir][0]);
                                dy1 = dxyScale * (((int[][]) regions[ir0][0])[b0][1] - centers[ir][1]);
                                dx0sq = dx0*dx0;
                                dy0sq = dy0*dy0;
                                dx1sq = dx1*dx1;
                                dy1sq = dy1*dy1;
                                // Corrected value is the raw value plus that region's polynomial
                                // at the pixel's offset from its own center.
                                brt = flux0[j][b0] + a_raw[6*i0][0] + (a_raw[6*i0+1][0]*dx0 + a_raw[6*i0+2][0]*dy0) + (a_raw[6*i0+3][0]*dx0sq + a_raw[6*i0+4][0]*dx0*dy0 + a_raw[6*i0+5][0]*dy0sq);
                                brt1 = flux2[j][b1] + a_raw[6*i1][0] + (a_raw[6*i1+1][0]*dx1 + a_raw[6*i1+2][0]*dy1) + (a_raw[6*i1+3][0]*dx1sq + a_raw[6*i1+4][0]*dx1*dy1 + a_raw[6*i1+5][0]*dy1sq);
                                rms += (brt - brt1) * (brt - brt1);
                                break;
                            } // end for (int b1)
                            screenCoordinates2 = null;
                            flux2 = null;
                        } // end for (int ir)
                    } // end for (int b0)
                    flux0 = null;
                } // end if (regions[ir0] != null)
            } // end for (int ir0)
            // N also counts the zero-target rows, so the mean is taken over all rows, not only
            // over overlaps.
            rms /= N;
            rms = Math.sqrt(rms);
            error[j] = rms;
            if (isCancelled()) { return null; }
            // Each region stores its center, the scale and its six coefficients, so the polynomial
            // can be evaluated later at any pixel.
            for (int i = 0; i < regions.length; i++) {
                if (regions[i] == null) continue;
                int ir = regionsIdx[i];
                coefficients[ir][j][0] = centers[i][0];
                coefficients[ir][j][1] = centers[i][1];
                coefficients[ir][j][2] = dxyScale;
                coefficients[ir][j][3] = a_raw[6*ir][0];
                coefficients[ir][j][4] = a_raw[6*ir+1][0];
                coefficients[ir][j][5] = a_raw[6*ir+2][0];
                coefficients[ir][j][6] = a_raw[6*ir+3][0];
                coefficients[ir][j][7] = a_raw[6*ir+4][0];
                coefficients[ir][j][8] = a_raw[6*ir+5][0];
            } // end for (int i)
            if (isCancelled()) { return null; }
        } // end for (int j)
        
        // Result: coefficients per region and sample, the rms per sample, and a label for the
        // method.
        return new Object[] { coefficients, error, "2nd degree LNC" };
    } // end fitSecondDegree()
    
    
    
    // This method determines the cleanup to perform when the
    // SwingWorker thread has completed.
    @Override
    public void done () {
        // get rethrows any exception from doInBackground; only an ExecutionException is reported,
        // while cancellation and interruption end quietly.
        try { this.get(); }
        catch (InterruptedException e) { }
        catch (ExecutionException e) { WorkerErrorDialog.showWorkerError(e, new String("SecondDegreeRegressionWorker")); }
        catch (CancellationException e) { }
        // Drops the large inputs once the worker has finished, whatever the outcome.
        regions = null;
        centers = null;
    } // end done()
    
    
    
    @Override
    protected Object doInBackground () {
        return fitSecondDegree();
    } // end doInBackground()
    
    
    
} // end class SecondDegreeRegressionWorker
