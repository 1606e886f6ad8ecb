/*
 * Fits one polynomial correction of degree eight for each non-null subimage, solved again for
 * every frame, so that corrected pixel values agree wherever two subimages cover the same pixel.
 * It then reports the coefficients and a per-frame residual. doInBackground runs computeFit on a
 * SwingWorker background thread, and done reports any exception once the work ends. For each
 * frame, computeFit stacks overlap equations and zero-valued anchor equations on the reference
 * subimage into one linear system. It solves that system with EJML, shifts the constant terms so
 * the reference's constant is zero, and walks the same overlaps again to measure the residual. The
 * sample arrays, centres and spacings are set at construction and read unchanged by every frame.
 */
package unnamed;

import java.util.ArrayList;

import javax.swing.SwingWorker;

import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;

/**
 * computeFit returns a three-element array: per-subimage, per-frame parameter rows, then per-frame
 * RMS values, then a label string. It returns null instead when a cancellation check sees the
 * worker cancelled.
 */
public class EightDegreeRegressionWorker extends SwingWorker {

    
    /**
     * Indexed by subimage, and a null entry leaves that subimage out of the fit. Otherwise element
     * 0 is an int[][] of pixel (x, y) coordinates and element 1 is a double[][] of values indexed
     * [frame][pixel]. A zero value keeps that pixel out of every equation and residual for that
     * frame.
     */
    private Object[][] samples;
    /**
     * Index into samples of the subimage whose correction is anchored and whose constant term is
     * shifted to zero. Its entry is read with no null check, so it must be non-null.
     */
    private int referenceIndex;
    /**
     * Per-subimage centre (x, y), indexed like samples. The polynomial variables are the pixel
     * coordinates minus this centre, multiplied by scaleFactor.
     */
    private double[][] centers;
    /**
     * Number of frames fitted. Every values array in samples must have at least this many rows.
     */
    private int frameCount;
    /**
     * This and spacingY are read only to derive the coordinate scale factor in computeFit.
     */
    private int spacingX;
    private int spacingY;
    
    /**
     * Stores the arrays as given, without checks. done releases samples and centers once the work
     * finishes.
     */
    protected EightDegreeRegressionWorker(
        Object[][] samples, 
        int referenceIndex,
        double[][] centers, 
        int frameCount,
        int spacingX,
        int spacingY)
    {
        super();
        this.samples = samples;
        this.referenceIndex = referenceIndex;
        this.centers = centers;
        this.frameCount = frameCount;
        this.spacingX = spacingX;
        this.spacingY = spacingY;
    }
    
    /**
     * Each frame is solved on its own, so the equation list, the matrices and the solution vector
     * are rebuilt inside the frame loop. Only parameters and rms carry results across frames. A
     * cancellation seen at any check point abandons all frames and returns null.
     */
    protected Object[] computeFit() {

        // Checked before any allocation, so a worker cancelled before it starts does no work.
        if(isCancelled()) return null;

        // The count of non-null subimages fixes how many blocks of unknowns the system has.
        int numCorrelatedSubimages = 0;
        for(int i=0; i<samples.length; i++) {
            if(samples[i] != null) numCorrelatedSubimages++;
        }
        
        // number of coefficients of a bivariate polynomial of degree maxN
        int maxN = 8;
        // With maxN = 8: (0.5*9)*10 = 45, so each block holds coefficients 0 to 44.
        // (maxN+1)(maxN+2) is always even, so the cast loses nothing.
        int P = (int)((0.5*(maxN+1))*(maxN+2));
        
        // Total unknowns per frame. For example, 4 non-null subimages give 45*4 = 180 columns, and
        // the subimage with compact index N owns columns N*45 to N*45+44.
        int NN = P*numCorrelatedSubimages;

        // Scales coordinates by the inverse of the diagonal of a quarter spacing. With spacingX =
        // spacingY = 40: sqrt(10*10 + 10*10) ≈ 14.14, so the factor is ≈ 0.0707 and a pixel 20
        // units from its centre maps to ≈ 1.41. If both spacings are zero, the double division
        // yields Infinity.
        double scaleFactor = 1.0/(Math.sqrt(
            0.25*spacingX*0.25*spacingX
                + 0.25*spacingY*0.25*spacingY));

        // Maps subimage indexes to compact block indexes that skip null entries. For samples = {A,
        // null, B}, A gets 0 and B gets 1. The slot for the null entry keeps its default and is
        // never read, because every read is guarded by a null check.
        int[] indexMap = new int[samples.length];
        int index = 0;
        for(int n=0; n<samples.length; n++) {
            if(samples[n] != null) {
                indexMap[n] = index;
                index++;
            }
        }

        // The reference subimage's values, read only to fill medianAperture below.
        double[][] referenceValues = 
            (double[][])samples[referenceIndex][1];

        double[] medianAperture =
            new double[frameCount];

        // For each frame, takes the median of the values that SigmaClipper.filterValid returns for
        // the reference row of that frame, passing true as the second argument of
        // Statistics.median.
        for(int t=0; t<frameCount; t++) {
            medianAperture[t] = Statistics.median(
                SigmaClipper.filterValid(
                    referenceValues[t]), true);
        }
        // Drops this local reference once the medians are taken. The array itself stays reachable
        // through samples.
        referenceValues = null;

        int[][] coords = null;
        
        // Per compact index and frame, 48 slots: 0 and 1 hold the centre, 2 holds scaleFactor, and
        // 3 to 47 hold coefficients 0 to 44. A frame whose solve fails leaves these rows null.
        double[][][] parameters = 
            new double[numCorrelatedSubimages][frameCount][P+3];
        // Double.MAX_VALUE marks a frame whose solve failed.
        double[] rms = new double[frameCount];
        for(int t=0; t<frameCount; t++) {

            // Each item is a two-element Object array: the double[] row of length NN, and the
            // right-hand side boxed as a Double.
            ArrayList eqnList = new ArrayList();
            for(int n1=0; n1<samples.length; n1++) {
                if(isCancelled()) return null;
                // n1 walks the original indexes, while N1 selects its block of columns.
                if(samples[n1] != null) {
                    int N1 = indexMap[n1];
                    Object[] sample1 = samples[n1];
                    int[][] coords1 = (int[][])(sample1[0]);
                    double[][] values1 = (double[][])(sample1[1]);
                    // one equation per pixel shared with exactly one other subimage
                    for(int i1=0; i1<coords1.length; i1++) {
                        // Counts the other subimages found to hold this pixel with nonzero values
                        // in both, in this frame.
                        int countMatches = 0;
                        // The label lets the second match leave the whole n2 search, not just the
                        // inner pixel scan.
                        findMatches:
                        for(int n2=0; n2<samples.length; n2++) {
                            if(((samples[n2] != null) & (n1 != n2))) {
                                int N2 = indexMap[n2];
                                Object[] sample2 = samples[n2];
                                int[][] coords2 = (int[][])(sample2[0]);
                                double[][] values2 =
                                    (double[][])(sample2[1]);
                                for(int i2=0; i2<coords2.length; i2++) {
                                    // A match needs identical integer coordinates and a nonzero
                                    // value in both subimages for frame t. The scan of coords2 is
                                    // linear, so the cost per frame grows with the product of the
                                    // pixel counts.
                                    if(((coords1[i1][0] == coords2[i2][0])
                                        && (coords1[i1][1]
                                            == coords2[i2][1])) &&
                                      ((values1[t][i1] != 0) &
                                      (values2[t][i2] != 0))) {
                                            
                                        countMatches++;
                                        
                                        // The first matching subimage produces an equation, and
                                        // finding a second one only stops the search. Each pixel
                                        // of n1 therefore yields at most one overlap row, paired
                                        // with the lowest-indexed other subimage that holds it.
                                        if(countMatches > 1) break findMatches;
                                    
                                        // Scaled offset from n1's centre. For example, x = 120,
                                        // centre 100 and scale 0.0707 give ≈ 1.41.
                                        double six1 = scaleFactor
                                            *(coords1[i1][0]
                                                - centers[n1][0]);
                                        double siy1
                                            = scaleFactor
                                          *(coords1[i1][1]-centers[n1][1]);
                                        // Uses coords1 for the n2 side because a match means both
                                        // subimages have the same coordinates. Only the centre
                                        // differs between the two sides.
                                        double six2
                                            = scaleFactor
                                            *(coords1[i1][0]
                                                - centers[n2][0]);
                                        double siy2
                                            = scaleFactor
                                            *(coords1[i1][1]
                                                - centers[n2][1]);
                                        
                                        // Powers up to 8 are built by repeated multiplication so
                                        // each monomial below is one product.
                                        double six1pow2 = six1*six1;
                                        double six1pow3 = six1pow2*six1;
                                        double six1pow4 = six1pow3*six1;
                                        double six1pow5 = six1pow4*six1;
                                        double six1pow6 = six1pow5*six1;
                                        double six1pow7 = six1pow6*six1;
                                        double six1pow8 = six1pow7*six1;
                                        
                                        double siy1pow2 = siy1*siy1;
                                        double siy1pow3 = siy1pow2*siy1;
                                        double siy1pow4 = siy1pow3*siy1;
                                        double siy1pow5 = siy1pow4*siy1;
                                        double siy1pow6 = siy1pow5*siy1;
                                        double siy1pow7 = siy1pow6*siy1;
                                        double siy1pow8 = siy1pow7*siy1;
                                    
                                        double six2pow2 = six2*six2;
                                        double six2pow3 = six2pow2*six2;
                                        double six2pow4 = six2pow3*six2;
                                        double six2pow5 = six2pow4*six2;
                                        double six2pow6 = six2pow5*six2;
                                        double six2pow7 = six2pow6*six2;
                                        double six2pow8 = six2pow7*six2;
                                        
                                        double siy2pow2 = siy2*siy2;
                                        double siy2pow3 = siy2pow2*siy2;
                                        double siy2pow4 = siy2pow3*siy2;
                                        double siy2pow5 = siy2pow4*siy2;
                                        double siy2pow6 = siy2pow5*siy2;
                                        double siy2pow7 = siy2pow6*siy2;
                                        double siy2pow8 = siy2pow7*siy2;
                                        
                                        // The row is zero except in the two blocks of n1 and n2.
                                        // These never overlap, because n1 != n2 and indexMap gives
                                        // distinct indexes to non-null entries.
                                        double[] eqn = new double[NN];
                                        // Monomials are grouped by total degree d, and within a
                                        // group the power of x falls from d to 0. So x^a*y^b sits
                                        // at offset d(d+1)/2 + b. For example, x^3*y^2 has d = 5
                                        // and lands at 15 + 2 = 17, the order that the residual
                                        // pass and the parameter copy also rely on.
                                        eqn[N1*P] = 1.0;
                                        eqn[N1*P + 1] = six1;
                                        eqn[N1*P + 2] = siy1;
                                        eqn[N1*P + 3] = six1pow2;
                                        eqn[N1*P + 4] = six1*siy1;
                                        eqn[N1*P + 5] = siy1pow2;
                                        eqn[N1*P + 6] = six1pow3;
                                        eqn[N1*P + 7] = six1pow2*siy1;
                                        eqn[N1*P + 8] = six1*siy1pow2;
                                        eqn[N1*P + 9] = siy1pow3;
                                        eqn[N1*P + 10] = six1pow4;
                                        eqn[N1*P + 11] = six1pow3*siy1;
                                        eqn[N1*P + 12] = six1pow2*siy1pow2;
                                        eqn[N1*P + 13] = six1*siy1pow3;
                                        eqn[N1*P + 14] = siy1pow4;
                                        eqn[N1*P + 15] = six1pow5;
                                        eqn[N1*P + 16] = six1pow4*siy1;
                                        eqn[N1*P + 17] = six1pow3*siy1pow2;
                                        eqn[N1*P + 18] = six1pow2*siy1pow3;
                                        eqn[N1*P + 19] = six1*siy1pow4;
                                        eqn[N1*P + 20] = siy1pow5;
                                        eqn[N1*P + 21] = six1pow6;
                                        eqn[N1*P + 22] = six1pow5*siy1;
                                        eqn[N1*P + 23] = six1pow4*siy1pow2;
                                        eqn[N1*P + 24] = six1pow3*siy1pow3;
                                        eqn[N1*P + 25] = six1pow2*siy1pow4;
                                        eqn[N1*P + 26] = six1*siy1pow5;
                                        eqn[N1*P + 27] = siy1pow6;
                                        eqn[N1*P + 28] = six1pow7;
                                        eqn[N1*P + 29] = six1pow6*siy1;
                                        eqn[N1*P + 30] = six1pow5*siy1pow2;
                                        eqn[N1*P + 31] = six1pow4*siy1pow3;
                                        eqn[N1*P + 32] = six1pow3*siy1pow4;
                                        eqn[N1*P + 33] = six1pow2*siy1pow5;
                                        eqn[N1*P + 34] = six1*siy1pow6;
                                        eqn[N1*P + 35] = siy1pow7;
                                        eqn[N1*P + 36] = six1pow8;
                                        eqn[N1*P + 37] = six1pow7*siy1;
                                        eqn[N1*P + 38] = six1pow6*siy1pow2;
                                        eqn[N1*P + 39] = six1pow5*siy1pow3;
                                        eqn[N1*P + 40] = six1pow4*siy1pow4;
                                        eqn[N1*P + 41] = six1pow3*siy1pow5;
                                        eqn[N1*P + 42] = six1pow2*siy1pow6;
                                        eqn[N1*P + 43] = six1*siy1pow7;
                                        eqn[N1*P + 44] = siy1pow8;
                                        // Negating the n2 block makes the row times the unknowns
                                        // equal f_n1(s1) - f_n2(s2), the difference of the two
                                        // corrections at this pixel.
                                        eqn[N2*P] = -1.0;
                                        eqn[N2*P + 1] = -six2;
                                        eqn[N2*P + 2] = -siy2;
                                        eqn[N2*P + 3] = -six2pow2;
                                        eqn[N2*P + 4] = -six2*siy2;
                                        eqn[N2*P + 5] = -siy2pow2;
                                        eqn[N2*P + 6] = -six2pow3;
                                        eqn[N2*P + 7] = -six2pow2*siy2;
                                        eqn[N2*P + 8] = -six2*siy2pow2;
                                        eqn[N2*P + 9] = -siy2pow3;
                                        eqn[N2*P + 10] = -six2pow4;
                                        eqn[N2*P + 11] = -six2pow3*siy2;
                                        eqn[N2*P + 12] = -six2pow2*siy2pow2;
                                        eqn[N2*P + 13] = -six2*siy2pow3;
                                        eqn[N2*P + 14] = -siy2pow4;
                                        eqn[N2*P + 15] = -six2pow5;
                                        eqn[N2*P + 16] = -six2pow4*siy2;
                                        eqn[N2*P + 17] = -six2pow3*siy2pow2;
                                        eqn[N2*P + 18] = -six2pow2*siy2pow3;
                                        eqn[N2*P + 19] = -six2*siy2pow4;
                                        eqn[N2*P + 20] = -siy2pow5;
                                        eqn[N2*P + 21] = -six2pow6;
                                        eqn[N2*P + 22] = -six2pow5*siy2;
                                        eqn[N2*P + 23] = -six2pow4*siy2pow2;
                                        eqn[N2*P + 24] = -six2pow3*siy2pow3;
                                        eqn[N2*P + 25] = -six2pow2*siy2pow4;
                                        eqn[N2*P + 26] = -six2*siy2pow5;
                                        eqn[N2*P + 27] = -siy2pow6;
                                        eqn[N2*P + 28] = -six2pow7;
                                        eqn[N2*P + 29] = -six2pow6*siy2;
                                        eqn[N2*P + 30] = -six2pow5*siy2pow2;
                                        eqn[N2*P + 31] = -six2pow4*siy2pow3;
                                        eqn[N2*P + 32] = -six2pow3*siy2pow4;
                                        eqn[N2*P + 33] = -six2pow2*siy2pow5;
                                        eqn[N2*P + 34] = -six2*siy2pow6;
                                        eqn[N2*P + 35] = -siy2pow7;
                                        eqn[N2*P + 36] = -six2pow8;
                                        eqn[N2*P + 37] = -six2pow7*siy2;
                                        eqn[N2*P + 38] = -six2pow6*siy2pow2;
                                        eqn[N2*P + 39] = -six2pow5*siy2pow3;
                                        eqn[N2*P + 40] = -six2pow4*siy2pow4;
                                        eqn[N2*P + 41] = -six2pow3*siy2pow5;
                                        eqn[N2*P + 42] = -six2pow2*siy2pow6;
                                        eqn[N2*P + 43] = -six2*siy2pow7;
                                        eqn[N2*P + 44] = -siy2pow8;
                                        double diff = 0.0;
                                        // The row asks for f_n1 - f_n2 = v2 - v1, which means v1 +
                                        // f_n1 = v2 + f_n2, so the corrected values agree. For
                                        // example, v1 = 10 and v2 = 12 ask for f_n1 - f_n2 = 2.
                                        diff = values2[t][i2] - values1[t][i1];
                                        Object[] eqnItem = new Object[2];
                                        eqnItem[0] = eqn;
                                        eqnItem[1] = new Double(diff);
                                        eqn = null;
                                        eqnList.add(eqnItem);
                                        eqnItem = null;
                                        diff = 0;
                                        // Stops scanning n2 after its first coordinate match. The
                                        // n2 loop then goes on looking for a second subimage that
                                        // holds the pixel.
                                        break;
                                    }
                                }
                                coords2 = null;
                                values2 = null;
                                sample2 = null;
                            }
                        }
                    }
                    // one equation with zero right-hand side per nonzero pixel of the reference subimage
                    for(int i1=0; i1<coords1.length; i1++) {
                        // Runs for every subimage, but only the reference passes the test. Adding
                        // the same constant to every block's constant term leaves all overlap rows
                        // unchanged, since their +1 and -1 cancel. These rows pin the reference
                        // correction toward zero and remove that freedom.
                        if(values1[t][i1] != 0 && n1 == referenceIndex) {
                            double six1 = scaleFactor*
                                (coords1[i1][0] - centers[n1][0]);
                            double siy1 = scaleFactor*
                                (coords1[i1][1] - centers[n1][1]);
                            
                            double six1pow2 = six1*six1;
                            double six1pow3 = six1pow2*six1;
                            double six1pow4 = six1pow3*six1;
                            double six1pow5 = six1pow4*six1;
                            double six1pow6 = six1pow5*six1;
                            double six1pow7 = six1pow6*six1;
                            double six1pow8 = six1pow7*six1;
                            
                            double siy1pow2 = siy1*siy1;
                            double siy1pow3 = siy1pow2*siy1;
                            double siy1pow4 = siy1pow3*siy1;
                            double siy1pow5 = siy1pow4*siy1;
                            double siy1pow6 = siy1pow5*siy1;
                            double siy1pow7 = siy1pow6*siy1;
                            double siy1pow8 = siy1pow7*siy1;
                            
                            // Same column layout as the overlap rows, but only the reference block
                            // is filled.
                            double[] eqn = new double[NN];
                            eqn[N1*P] = 1.0;
                            eqn[N1*P + 1] = six1;
                            eqn[N1*P + 2] = siy1;
                            eqn[N1*P + 3] = six1pow2;
                            eqn[N1*P + 4] = six1*siy1;
                            eqn[N1*P + 5] = siy1pow2;
                            eqn[N1*P + 6] = six1pow3;
                            eqn[N1*P + 7] = six1pow2*siy1;
                            eqn[N1*P + 8] = six1*siy1pow2;
                            eqn[N1*P + 9] = siy1pow3;
                            eqn[N1*P + 10] = six1pow4;
                            eqn[N1*P + 11] = six1pow3*siy1;
                            eqn[N1*P + 12] = six1pow2*siy1pow2;
                            eqn[N1*P + 13] = six1*siy1pow3;
                            eqn[N1*P + 14] = siy1pow4;
                            eqn[N1*P + 15] = six1pow5;
                            eqn[N1*P + 16] = six1pow4*siy1;
                            eqn[N1*P + 17] = six1pow3*siy1pow2;
                            eqn[N1*P + 18] = six1pow2*siy1pow3;
                            eqn[N1*P + 19] = six1*siy1pow4;
                            eqn[N1*P + 20] = siy1pow5;
                            eqn[N1*P + 21] = six1pow6;
                            eqn[N1*P + 22] = six1pow5*siy1;
                            eqn[N1*P + 23] = six1pow4*siy1pow2;
                            eqn[N1*P + 24] = six1pow3*siy1pow3;
                            eqn[N1*P + 25] = six1pow2*siy1pow4;
                            eqn[N1*P + 26] = six1*siy1pow5;
                            eqn[N1*P + 27] = siy1pow6;
                            eqn[N1*P + 28] = six1pow7;
                            eqn[N1*P + 29] = six1pow6*siy1;
                            eqn[N1*P + 30] = six1pow5*siy1pow2;
                            eqn[N1*P + 31] = six1pow4*siy1pow3;
                            eqn[N1*P + 32] = six1pow3*siy1pow4;
                            eqn[N1*P + 33] = six1pow2*siy1pow5;
                            eqn[N1*P + 34] = six1*siy1pow6;
                            eqn[N1*P + 35] = siy1pow7;
                            eqn[N1*P + 36] = six1pow8;
                            eqn[N1*P + 37] = six1pow7*siy1;
                            eqn[N1*P + 38] = six1pow6*siy1pow2;
                            eqn[N1*P + 39] = six1pow5*siy1pow3;
                            eqn[N1*P + 40] = six1pow4*siy1pow4;
                            eqn[N1*P + 41] = six1pow3*siy1pow5;
                            eqn[N1*P + 42] = six1pow2*siy1pow6;
                            eqn[N1*P + 43] = six1*siy1pow7;
                            eqn[N1*P + 44] = siy1pow8;
                            // A zero right-hand side asks for f_ref(s) = 0 at each nonzero
                            // reference pixel.
                            double diff = 0.0;
                            Object[] eqnItem = new Object[2];
                            eqnItem[0] = eqn;
                            eqnItem[1] = new Double(diff);
                            eqn = null;
                            eqnList.add(eqnItem);
                            eqnItem = null;
                            diff = 0;
                        }
                    }
                    coords1 = null;
                    values1 = null;
                    sample1 = null;
                }
            }
            // Count of overlap and anchor rows for this frame. It sets the height of A and B and
            // later divides the residual sum.
            int neqn = eqnList.size();
            if(isCancelled()) return null;
            double[][] A = new double[neqn][NN];
            double[][] B = new double[neqn][1];
            if(isCancelled()) return null;
            // A's rows are the same double[] objects built above, and each Double is unboxed into
            // B.
            for(int n=0; n<neqn; n++) {
                Object[] eqn =
                    (Object[])(eqnList.get(n));
                A[n] = (double[])(eqn[0]);
                B[n][0] = ((Double)(eqn[1])).doubleValue();
                eqn = null;
            }
            eqnList.clear();
            eqnList = null;
            // Wraps the stacked rows and right-hand sides as EJML row-major matrices.
            DMatrixRMaj Amat = new DMatrixRMaj(A);
            DMatrixRMaj Bmat = new DMatrixRMaj(B);
            // Preallocated NN x 1 matrix that receives the solution.
            DMatrixRMaj Cmat = new DMatrixRMaj(new double[NN][1]);
            A = null;
            B = null;
            // Solves A c = b, in the least-squares sense when there are more rows than unknowns. A
            // false return sends this frame to the failure branch.
            boolean solved =
                CommonOps_DDRM.solve(Amat, Bmat, Cmat);
            // On failure this frame keeps null parameter rows and the sentinel RMS, and the loop
            // moves on to the next frame.
            if(!solved) {
                for(int n=0; n<numCorrelatedSubimages; n++) {
                    parameters[n][t] = null;
                }
                rms[t] = Double.MAX_VALUE;
            } else {
                Amat = null;
                Bmat = null;
                // C is read below as C[row][0], one column holding all NN coefficients.
                double[][] C =
                    MatrixOperations.dmatrixToArray(Cmat);
                Cmat = null;
                // shift constant terms so the reference subimage's is zero
                double C00 = C[indexMap[referenceIndex]*P][0];
                // Subtracting the same C00 from every constant term, the reference's included,
                // leaves every difference f_n1 - f_n2 unchanged. So overlap residuals are
                // unaffected. For example, C00 = 3 turns the reference constant into 0 and another
                // constant of 5 into 2.
                for(int n=0; n<samples.length; n++) {
                    if(samples[n] != null) {
                        C[indexMap[n]*P][0] = C[indexMap[n]*P][0] - C00;
                    }
                }
                // The second pass repeats the matching rules of the equation pass, so it evaluates
                // the same pixel pairs as the overlap rows. Anchor rows are not evaluated again.
                double sumDiffsSq = 0.0;
                for(int n1=0; n1<samples.length; n1++) {
                    if(isCancelled()) return null;
                    if(samples[n1] != null) {
                        int N1 = indexMap[n1];
                        Object[] sample1 = samples[n1];
                        int[][] coords1 = (int[][])(sample1[0]);
                        double[][] values1 = (double[][])(sample1[1]);
                        for(int i1=0; i1<coords1.length; i1++) {
                            int countMatches = 0;
                            // Same first-match-then-stop rule as findMatches, so the residual
                            // covers exactly the pairs that were fitted.
                            findResidualMatches:
                            for(int n2=0; n2<samples.length; n2++) {
                                if(((samples[n2] != null) &
                                    (n1 != n2))) {

                                    int N2 = indexMap[n2];
                                    Object[] sample2 = samples[n2];
                                    int[][] coords2 = (int[][])(sample2[0]);
                                    double[][] values2 =
                                        (double[][])(sample2[1]);
                                    for(int i2=0; i2<coords2.length; i2++) {
                                        if(((coords1[i1][0] == coords2[i2][0])
                                            && (coords1[i1][1]
                                                == coords2[i2][1])) &&
                                                ((values1[t][i1] != 0) &
                                                (values2[t][i2] != 0))) {

                                            countMatches++;
                                            if(countMatches > 1) break findResidualMatches;
                                            
                                            double six1 = scaleFactor*
                                                (coords1[i1][0] -
                                                    centers[n1][0]);
                                            double siy1 = scaleFactor*
                                                (coords1[i1][1] -
                                                    centers[n1][1]);
                                            double six2 = scaleFactor*
                                                (coords1[i1][0] -
                                                    centers[n2][0]);
                                            double siy2 = scaleFactor*
                                                (coords1[i1][1] -
                                                    centers[n2][1]);
                                            
                                            double six1pow2 = six1*six1;
                                            double six1pow3 = six1pow2*six1;
                                            double six1pow4 = six1pow3*six1;
                                            double six1pow5 = six1pow4*six1;
                                            double six1pow6 = six1pow5*six1;
                                            double six1pow7 = six1pow6*six1;
                                            double six1pow8 = six1pow7*six1;
                                            
                                            double siy1pow2 = siy1*siy1;
                                            double siy1pow3 = siy1pow2*siy1;
                                            double siy1pow4 = siy1pow3*siy1;
                                            double siy1pow5 = siy1pow4*siy1;
                                            double siy1pow6 = siy1pow5*siy1;
                                            double siy1pow7 = siy1pow6*siy1;
                                            double siy1pow8 = siy1pow7*siy1;
                                        
                                            double six2pow2 = six2*six2;
                                            double six2pow3 = six2pow2*six2;
                                            double six2pow4 = six2pow3*six2;
                                            double six2pow5 = six2pow4*six2;
                                            double six2pow6 = six2pow5*six2;
                                            double six2pow7 = six2pow6*six2;
                                            double six2pow8 = six2pow7*six2;
                                            
                                            double siy2pow2 = siy2*siy2;
                                            double siy2pow3 = siy2pow2*siy2;
                                            double siy2pow4 = siy2pow3*siy2;
                                            double siy2pow5 = siy2pow4*siy2;
                                            double siy2pow6 = siy2pow5*siy2;
                                            double siy2pow7 = siy2pow6*siy2;
                                            double siy2pow8 = siy2pow7*siy2;
                                            
                                            // Evaluates f_n1 at the scaled offset, using the
                                            // shifted coefficients in the term order described
                                            // above.
                                            double fn1tmp = (C[N1*P][0] +
                                                C[N1*P + 1][0]*six1 +
                                                C[N1*P + 2][0]*siy1 +
                                                C[N1*P + 3][0]*six1pow2 +
                                                C[N1*P + 4][0]*six1*siy1 +
                                                C[N1*P + 5][0]*siy1pow2 +
                                                C[N1*P + 6][0]*six1pow3 +
                                                C[N1*P + 7][0]*six1pow2*siy1 +
                                                C[N1*P + 8][0]*six1*siy1pow2 +
                                                C[N1*P + 9][0]*siy1pow3 +
                                                C[N1*P + 10][0]*six1pow4 +
                                                C[N1*P + 11][0]*six1pow3*siy1 +
                                                C[N1*P + 12][0]*six1pow2*siy1pow2 +
                                                C[N1*P + 13][0]*six1*siy1pow3 +
                                                C[N1*P + 14][0]*siy1pow4 +
                                                C[N1*P + 15][0]*six1pow5 +
                                                C[N1*P + 16][0]*six1pow4*siy1 +
                                                C[N1*P + 17][0]*six1pow3*siy1pow2 +
                                                C[N1*P + 18][0]*six1pow2*siy1pow3 +
                                                C[N1*P + 19][0]*six1*siy1pow4 +
                                                C[N1*P + 20][0]*siy1pow5 +
                                                C[N1*P + 21][0]*six1pow6 +
                                                C[N1*P + 22][0]*six1pow5*siy1 +
                                                C[N1*P + 23][0]*six1pow4*siy1pow2 +
                                                C[N1*P + 24][0]*six1pow3*siy1pow3 +
                                                C[N1*P + 25][0]*six1pow2*siy1pow4 +
                                                C[N1*P + 26][0]*six1*siy1pow5 +
                                                C[N1*P + 27][0]*siy1pow6 +
                                                C[N1*P + 28][0]*six1pow7 +
                                                C[N1*P + 29][0]*six1pow6*siy1 +
                                                C[N1*P + 30][0]*six1pow5*siy1pow2 +
                                                C[N1*P + 31][0]*six1pow4*siy1pow3 +
                                                C[N1*P + 32][0]*six1pow3*siy1pow4 +
                                                C[N1*P + 33][0]*six1pow2*siy1pow5 +
                                                C[N1*P + 34][0]*six1*siy1pow6 +
                                                C[N1*P + 35][0]*siy1pow7 +
                                                C[N1*P + 36][0]*six1pow8 +
                                                C[N1*P + 37][0]*six1pow7*siy1 +
                                                C[N1*P + 38][0]*six1pow6*siy1pow2 +
                                                C[N1*P + 39][0]*six1pow5*siy1pow3 +
                                                C[N1*P + 40][0]*six1pow4*siy1pow4 +
                                                C[N1*P + 41][0]*six1pow3*siy1pow5 +
                                                C[N1*P + 42][0]*six1pow2*siy1pow6 +
                                                C[N1*P + 43][0]*six1*siy1pow7 +
                                                C[N1*P + 44][0]*siy1pow8);
                                            
                                            // Evaluates f_n2 the same way, with n2's block and
                                            // n2's centre offsets.
                                            double fn2tmp = (C[N2*P][0] +
                                                C[N2*P + 1][0]*six2 +
                                                C[N2*P + 2][0]*siy2 +
                                                C[N2*P + 3][0]*six2pow2 +
                                                C[N2*P + 4][0]*six2*siy2 +
                                                C[N2*P + 5][0]*siy2pow2 +
                                                C[N2*P + 6][0]*six2pow3 +
                                                C[N2*P + 7][0]*six2pow2*siy2 +
                                                C[N2*P + 8][0]*six2*siy2pow2 +
                                                C[N2*P + 9][0]*siy2pow3 +
                                                C[N2*P + 10][0]*six2pow4 +
                                                C[N2*P + 11][0]*six2pow3*siy2 +
                                                C[N2*P + 12][0]*six2pow2*siy2pow2 +
                                                C[N2*P + 13][0]*six2*siy2pow3 +
                                                C[N2*P + 14][0]*siy2pow4 +
                                                C[N2*P + 15][0]*six2pow5 +
                                                C[N2*P + 16][0]*six2pow4*siy2 +
                                                C[N2*P + 17][0]*six2pow3*siy2pow2 +
                                                C[N2*P + 18][0]*six2pow2*siy2pow3 +
                                                C[N2*P + 19][0]*six2*siy2pow4 +
                                                C[N2*P + 20][0]*siy2pow5 +
                                                C[N2*P + 21][0]*six2pow6 +
                                                C[N2*P + 22][0]*six2pow5*siy2 +
                                                C[N2*P + 23][0]*six2pow4*siy2pow2 +
                                                C[N2*P + 24][0]*six2pow3*siy2pow3 +
                                                C[N2*P + 25][0]*six2pow2*siy2pow4 +
                                                C[N2*P + 26][0]*six2*siy2pow5 +
                                                C[N2*P + 27][0]*siy2pow6 +
                                                C[N2*P + 28][0]*six2pow7 +
                                                C[N2*P + 29][0]*six2pow6*siy2 +
                                                C[N2*P + 30][0]*six2pow5*siy2pow2 +
                                                C[N2*P + 31][0]*six2pow4*siy2pow3 +
                                                C[N2*P + 32][0]*six2pow3*siy2pow4 +
                                                C[N2*P + 33][0]*six2pow2*siy2pow5 +
                                                C[N2*P + 34][0]*six2*siy2pow6 +
                                                C[N2*P + 35][0]*siy2pow7 +
                                                C[N2*P + 36][0]*six2pow8 +
                                                C[N2*P + 37][0]*six2pow7*siy2 +
                                                C[N2*P + 38][0]*six2pow6*siy2pow2 +
                                                C[N2*P + 39][0]*six2pow5*siy2pow3 +
                                                C[N2*P + 40][0]*six2pow4*siy2pow4 +
                                                C[N2*P + 41][0]*six2pow3*siy2pow5 +
                                                C[N2*P + 42][0]*six2pow2*siy2pow6 +
                                                C[N2*P + 43][0]*six2*siy2pow7 +
                                                C[N2*P + 44][0]*siy2pow8);
                                            // Zero when the corrected values agree. For example,
                                            // v1 = 10, f_n1 = 1, v2 = 12 and f_n2 = -1 give 11 -
                                            // 11 = 0.
                                            double diff = (values1[t][i1] + fn1tmp) -
                                                (values2[t][i2] + fn2tmp);
                                            sumDiffsSq = sumDiffsSq + (diff*diff);
                                            break;
                                        }
                                    }
                                    coords2 = null;
                                    values2 = null;
                                    sample2 = null;
                                }
                            }
                        }
                        coords1 = null;
                        values1 = null;
                        sample1 = null;
                    }
                }
                
                // Root of the squared residual sum over neqn, where neqn counts both overlap and
                // anchor rows. For example, a sum of 8 over 2 rows gives sqrt(4) = 2.
                rms[t] = Math.sqrt(sumDiffsSq/neqn);
                if(isCancelled()) return null;
                // Writes each non-null subimage into its compact slot. The centre and scale are
                // stored with the coefficients so the same coordinate transform can be rebuilt
                // when the polynomial is evaluated.
                for(int s=0; s<samples.length; s++) {
                    if(samples[s] == null) continue;
                    int n = indexMap[s];
                    int N = n;
                    parameters[n][t][0] = centers[s][0];
                    parameters[n][t][1] = centers[s][1];
                    parameters[n][t][2] = scaleFactor;
                    // Coefficient k goes to slot k+3. Slot 3 holds the shifted constant, which is
                    // zero for the reference.
                    parameters[n][t][3] = C[N*P][0];
                    parameters[n][t][4] = C[N*P + 1][0];
                    parameters[n][t][5] = C[N*P + 2][0];
                    parameters[n][t][6] = C[N*P + 3][0];
                    parameters[n][t][7] = C[N*P + 4][0];
                    parameters[n][t][8] = C[N*P + 5][0];
                    parameters[n][t][9] = C[N*P + 6][0];
                    parameters[n][t][10] = C[N*P + 7][0];
                    parameters[n][t][11] = C[N*P + 8][0];
                    parameters[n][t][12] = C[N*P + 9][0];
                    parameters[n][t][13] = C[N*P + 10][0];
                    parameters[n][t][14] = C[N*P + 11][0];
                    parameters[n][t][15] = C[N*P + 12][0];
                    parameters[n][t][16] = C[N*P + 13][0];
                    parameters[n][t][17] = C[N*P + 14][0];
                    parameters[n][t][18] = C[N*P + 15][0];
                    parameters[n][t][19] = C[N*P + 16][0];
                    parameters[n][t][20] = C[N*P + 17][0];
                    parameters[n][t][21] = C[N*P + 18][0];
                    parameters[n][t][22] = C[N*P + 19][0];
                    parameters[n][t][23] = C[N*P + 20][0];
                    parameters[n][t][24] = C[N*P + 21][0];
                    parameters[n][t][25] = C[N*P + 22][0];
                    parameters[n][t][26] = C[N*P + 23][0];
                    parameters[n][t][27] = C[N*P + 24][0];
                    parameters[n][t][28] = C[N*P + 25][0];
                    parameters[n][t][29] = C[N*P + 26][0];
                    parameters[n][t][30] = C[N*P + 27][0];
                    parameters[n][t][31] = C[N*P + 28][0];
                    parameters[n][t][32] = C[N*P + 29][0];
                    parameters[n][t][33] = C[N*P + 30][0];
                    parameters[n][t][34] = C[N*P + 31][0];
                    parameters[n][t][35] = C[N*P + 32][0];
                    parameters[n][t][36] = C[N*P + 33][0];
                    parameters[n][t][37] = C[N*P + 34][0];
                    parameters[n][t][38] = C[N*P + 35][0];
                    parameters[n][t][39] = C[N*P + 36][0];
                    parameters[n][t][40] = C[N*P + 37][0];
                    parameters[n][t][41] = C[N*P + 38][0];
                    parameters[n][t][42] = C[N*P + 39][0];
                    parameters[n][t][43] = C[N*P + 40][0];
                    parameters[n][t][44] = C[N*P + 41][0];
                    parameters[n][t][45] = C[N*P + 42][0];
                    parameters[n][t][46] = C[N*P + 43][0];
                    parameters[n][t][47] = C[N*P + 44][0];
                }
                if(isCancelled()) return null;
                C = null;
            }
        }
        
        // Element 0 holds the parameters indexed [compact subimage][frame][slot], element 1 the
        // per-frame RMS values and element 2 a label for the fit.
        Object[] returnResults = new Object[3];
        returnResults[0] = parameters;
        parameters = null;
        returnResults[1] = rms;
        rms = null;
        returnResults[2] = "8th degree LNC";

        return returnResults;

    }
    
    /**
     * SwingWorker calls this on the event dispatch thread after doInBackground returns, throws or
     * is cancelled. get() here serves only to surface an exception, and the result stays available
     * to other callers of get().
     */
    @Override
    public void done() {
        // InterruptedException and CancellationException are ignored. An exception thrown inside
        // computeFit, such as a ClassCastException from a sample entry of the wrong shape, arrives
        // wrapped in ExecutionException and is shown in a dialog.
        try {
            get();
        } catch (java.lang.InterruptedException e) {
        } catch (java.util.concurrent.ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("EightDegreeRegressionWorker"));
        } catch (java.util.concurrent.CancellationException e) {
        }
        // Releases the input arrays once the work has ended. A SwingWorker runs only once, so
        // nothing reads them again here.
        this.samples = null;
        this.centers = null;
    }
    
    @Override
    protected Object doInBackground()
    {
        // Runs on the worker thread. The returned array becomes the result of get(), and a null
        // here means the fit was abandoned after cancellation.
        return computeFit();
    }

}
