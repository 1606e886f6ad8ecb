/*
 * Fits a joint model to point matches between several star fields: two radial distortion
 * coefficients per field, measured about the field centre, and a homography from each field except
 * the anchor into the shared anchor field. computeSolution remaps field indices and scales all
 * coordinates by one factor. It seeds the homographies from the supplied ones, then runs a
 * trust-region loop that blends a steepest-descent step with a Gauss-Newton step, taking
 * derivatives by central differences. computeCost and computeRmsError evaluate the same residual
 * model as that loop. The fitted values are scaled back to input units and returned per star. The
 * work runs on a SwingWorker background thread and checks for cancellation throughout.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * Raw SwingWorker, so doInBackground returns Object and a caller receives computeSolution's array,
 * or null, through get(). done() clears two array references once the background work ends, and a
 * SwingWorker runs only once, so each instance serves a single fit.
 */
public class MultiViewSolver extends SwingWorker {

    
/**
 * One row per matched field pair. Columns 0 and 1 are star indices of the first and second field,
 * looked up in the remap table. Columns 2-3 and 4-5 are the two Integers passed to imageCenter and
 * halfDiagonal for the first and second field. Columns 6 and 7 are double[][] point lists with x,
 * y in components 0 and 1. The lists are read index by index, so row i of column 7 is taken as the
 * match of row i of column 6.
 */
private Object[][] pairs;
/**
 * Compared with the star index j in the seeding loop; the star with this index gets no homography
 * written into the parameter vector.
 */
private int referenceIndex;
/**
 * Indexed by star index; each entry is a 3x3 starting homography in input coordinates. Null
 * entries of matched non-reference stars are replaced by the identity inside this same array, so
 * the caller's array changes during the run.
 */
private double[][][] homographies;



/**
 * Stores the three arrays by reference; nothing is copied or checked until computeSolution runs.
 */
public MultiViewSolver(Object[][] pairs, int referenceIndex,	double homographies[][][]) {
 
this.pairs = pairs;
this.referenceIndex = referenceIndex; 
this.homographies = homographies;
}


/**
 * Returns null when cancelled or when the scale matrix can't be inverted. With too few matches it
 * returns a two-element array. Otherwise it returns four elements: per-star distortion rows, the
 * final RMS in input units, the match count and per-star 3x3 transforms. Callers must tell these
 * apart by null and by length.
 */
protected Object[] computeSolution() {


        ConsolePanel.writeLine("Multiple View Uncalibrated Simple DDC Full, Not Same Camera: starting"); 
        
        // The remap result is positional. Element 0 maps each star index 0..numStars to a compact
        // frame number plus one, with 0 meaning the star has no matches. Elements 1 to 3 are the
        // frame count, the highest star index and the 0-based compact number of the anchor frame,
        // which is compared directly with map value minus one.
        Object[] remap = FrameSelector.remapStarIndices(pairs, referenceIndex);
        int[] starIndexMap = (int[])remap[0];
        int numFrames = (Integer)remap[1];
        int numStars = (Integer)remap[2];
        int anchorFrame = (Integer)remap[3];
 
        // Count total point correspondences.
        int totalPairs = 0;
        // Each match contributes one point per field, so totalPairs counts matched points; the
        // residual vector later gets two rows, x and y, per point.
        for(int i = 0; i < pairs.length; i++){
        totalPairs += ((double[][])(pairs[i][6])).length;
            
        }

        // Two distortion coefficients and eight homography coefficients per frame.
        int numParams = 2 + (numFrames - 1) * 10; 

        // The test compares points, not residual rows, of which there are two per point. Example:
        // three frames give numParams = 2 + 2*10 = 22, so 22 matched points or fewer take the
        // early exit.
        if(totalPairs <= numParams){
        

         // The early result has only two elements. Every star row is the same
         // LensDistortion.IDENTITY_PARAMS array object, not a copy, so writing into any row
         // changes the shared array.
         Object[] output = new Object[2];
         double[][] params = new double[numStars + 1][];
         for(int i = 0; i <= numStars; i++){
            params[i] = LensDistortion.IDENTITY_PARAMS;
         }
         output[0] = params;
         double[][] distortedPoints = null;
         // A fixed large number goes in the slot where the full result puts its RMS; this result
         // has no match-count or transform slots.
         output[1] = 99999.0;

         return output;   
                
        }

       // Column vector with one row per parameter. Frame i owns rows i*10 to i*10+9: k1, k2, then
       // h11 h12 h13, h21 h22 h23, h31 h32; h33 is kept in h33Array and never optimised. Example:
       // frame 1 uses rows 10 and 11 for k1 and k2, and rows 12-19 for its homography. The block
       // at index numFrames-1 has room only for k1 and k2, so that frame must be the one without
       // homography entries.
       double[][] parameters = new double[numParams][1];

       // Scale factor for the image coordinates.
       double xScale = 1.0;
       // All coordinates are multiplied by sx, which is xScale over the value
       // meanFrameResidual(pairs) returns. Example: a return of 500 gives sx = 0.002, and a point
       // at (1000, 400) becomes (2, 0.8). Residuals, step sizes and the trust radius are all in
       // these scaled units, which is why logged RMS values are divided by sx.
       double sx = xScale/DistanceUtils.meanFrameResidual(pairs);

       // S = diag(sx, sx, 1) on homogeneous points. With zero translation it scales about the
       // origin, so centres and half diagonals below are scaled by simply multiplying by sx.
       double[][] scaleTransform = new double[3][3];
       scaleTransform[0][0] = sx; scaleTransform[1][1] = sx; // Scale image coords.
       scaleTransform[2][2] = 1.0;
       scaleTransform[0][2] = 0; scaleTransform[1][2] = 0; //no translation


       SimpleMatrix scaleTransformMatrix = new SimpleMatrix(scaleTransform);
       
       double[][][] inputPointsA = new double[pairs.length][][];
       double[][][] homogeneousA = new double[pairs.length][][];

       // Builds (x, y, 1) rows for the first field of every pair and maps them through S. Only
       // components 0 and 1 of the results are read later, and the unscaled homogeneous copies are
       // dropped after the loop.
       for(int i = 0; i < pairs.length; i++){
       
           double[][] pointList = ((double[][])(pairs[i][6]));
          
          homogeneousA[i] = new double[pointList.length][3]; 
          for(int j = 0; j < pointList.length; j++){
              homogeneousA[i][j][0] = pointList[j][0];
              homogeneousA[i][j][1] = pointList[j][1];
              homogeneousA[i][j][2] = 1.0;
          
          }//next j
          pointList = null;
          inputPointsA[i] = MatrixOperations.transformPoints(scaleTransform, homogeneousA[i]);

       }// next i
 
       homogeneousA = null;

       // Same scaling for the points of the other frame.
       double[][] scaleTransformB = new double[3][3];
       // Same diagonal as S. Its inverse converts the seed homographies into scaled coordinates
       // here and converts the results back at the end.
       scaleTransformB[0][0] = sx; scaleTransformB[1][1] = sx; // Scale image coords.
       scaleTransformB[2][2] = 1.0;
       scaleTransformB[0][2] = 0; scaleTransformB[1][2] = 0; //no translation
     
       SimpleMatrix scaleTransformMatrixB = new SimpleMatrix(scaleTransformB);

       SimpleMatrix scaleTransformInverseMatrix = null;

       // For this diagonal matrix with a 1 in the corner, inversion can fail only when sx is zero.
       // The method then returns null, and that null becomes the worker's result.
       try{
          scaleTransformInverseMatrix = scaleTransformMatrixB.invert();

       }catch(SingularMatrixException e){
       
           return null;
       
       } 

       double[][][] inputPointsB = new double[pairs.length][][];
       double[][][] homogeneousB = new double[pairs.length][][];

       // Same conversion for the second field's points. The column 7 list must have at least as
       // many rows as column 6, because later loops index both lists by the first list's length.
       for(int i = 0; i < pairs.length; i++){
       
          double[][] pointList = ((double[][])(pairs[i][7]));
          
          homogeneousB[i] = new double[pointList.length][3]; 
          for(int j = 0; j < pointList.length; j++){
              homogeneousB[i][j][0] = pointList[j][0];
              homogeneousB[i][j][1] = pointList[j][1];
              homogeneousB[i][j][2] = 1.0;
          
          }//next j
          pointList = null;
          inputPointsB[i] = MatrixOperations.transformPoints(scaleTransformB, homogeneousB[i]);

       }// next i

       homogeneousB = null;

       // One h33 per frame that owns a homography, held outside the parameter vector so it stays
       // fixed during the fit; fixing one entry removes the homography's overall scale freedom.
       // The centre and half-diagonal arrays are per compact frame, in scaled units.
       double[] h33Array = new double[numFrames - 1];
       double[] xcArray  = new double[numFrames];// x star field centers.
       double[] ycArray  = new double[numFrames]; // y star field centers.
       double[] cArray  = new double[numFrames]; // star field half diagonals.
       
      
       for(int i = 0; i < pairs.length; i++){

                  // k is the second field's compact index (column 1) and m the first's (column 0).
                  // Both are map value minus one, and each pair writes values for both of its
                  // fields. A field named by several pairs keeps the values of the last pair that
                  // names it.
                  int k = starIndexMap[(Integer)pairs[i][1]] - 1; // The other star field.
                  int m = starIndexMap[(Integer)pairs[i][0]] - 1;  
                 
                  // Save the centers and half diagonals of both star fields.
                  double[] theCenter =  DistanceUtils.imageCenter((Integer)pairs[i][4],
				                                                  (Integer)pairs[i][5]);
                  // Centre and half diagonal are computed in input units and then multiplied by sx
                  // to match the scaled points.
                  xcArray[k] = sx*theCenter[0];
		          ycArray[k] = sx*theCenter[1];
		          cArray[k]  = sx*DistanceUtils.halfDiagonal((Integer)pairs[i][4],				                                       
				                                       (Integer)pairs[i][5]);
				 
			      theCenter =  DistanceUtils.imageCenter((Integer)pairs[i][2],
				                                         (Integer)pairs[i][3]);

                  xcArray[m] = sx*theCenter[0];
		          ycArray[m] = sx*theCenter[1];
                  cArray[m]  = sx*DistanceUtils.halfDiagonal((Integer)pairs[i][2],
				                                             (Integer)pairs[i][3]);
		  
       }//Next i


       // Seeds every matched star. Each non-reference star gets its homography, and every matched
       // star, reference included, gets k1 = 1e-5 and k2 = -1e-5. Unmatched stars (map value 0)
       // are skipped and own no parameter block.
       for(int j = 0; j <= numStars; j++){

            int i = starIndexMap[j] - 1;

            if(i >= 0){ // Star field with point correspondences.

            if(j == referenceIndex){// Reference frame: no actions.
            
            }else{//Need to initialize a transformation.
            
            // Check value of initial homography.
                if(homographies[j] == null){
                 
                    ConsolePanel.writeLine("Multiple View Uncalibrated Simple DDC Full, Not Same Camera: WARNING initial"
                    + " homography is null...");
                    // The identity seed is written into the caller's homographies array itself, so
                    // the caller sees it after the run.
                    homographies[j] = new double[3][3]; 
                    homographies[j][0][0] = 1.0;   homographies[j][1][1] = 1.0;  homographies[j][2][2] = 1.0;
                    homographies[j][0][1] = 0.0;   homographies[j][1][0] = 0.0;  homographies[j][0][2] = 0.0;
                    homographies[j][2][0] = 0.0;   homographies[j][1][2] = 0.0;  homographies[j][2][1] = 0.0;
                 
                
                }
            
            // Express the homography in scaled coordinates.
            SimpleMatrix initialHomography = (scaleTransformMatrix.mult(
                    new SimpleMatrix(homographies[j]))).mult(scaleTransformInverseMatrix);

            // The product S·H·S⁻¹ gives the homography acting on scaled points: entry (r, c)
            // becomes s_r·h_rc/s_c with s = (sx, sx, 1). Example with sx = 0.002: h13 = 100
            // becomes 0.2, h31 = 0.0001 becomes 0.05, and h11 and h33 stay as they are.
            double[][] homogeneous  = MatrixOperations.simpleMatrixToArray(initialHomography);
 

            initialHomography = null;

            // The eight entries go into the frame's block row by row, the same order the residual,
            // Jacobian and helper code use when they rebuild the matrix.
            parameters[2 + i*10][0] = homogeneous[0][0];  
            parameters[3 + i*10][0] = homogeneous[0][1];  
            parameters[4 + i*10][0] = homogeneous[0][2];  

            parameters[5 + i*10][0] = homogeneous[1][0];  
            parameters[6 + i*10][0] = homogeneous[1][1];  
            parameters[7 + i*10][0] = homogeneous[1][2];  

            parameters[8 + i*10][0] = homogeneous[2][0];  
            parameters[9 + i*10][0] = homogeneous[2][1];  

            // Indexed by compact frame i. h33Array has numFrames-1 slots, so this also needs i
            // below numFrames-1.
            h33Array[i] = homogeneous[2][2];

            homogeneous = null;

            }// end if/else

            // The scale factor is d = (1-k1-k2) + k1·r² + k2·r⁴, which equals 1 at r = 1 for any
            // k1 and k2. With these seeds the constant term is also exactly 1. Example r = 0.5: d
            // = 1 + 2.5e-6 - 6.25e-7 ≈ 1.0000019, so the start is almost free of distortion.
            parameters[0 + i*10][0] = 0.00001;
            parameters[1 + i*10][0] = -0.00001;
     
            }
           
       }// next j.

       // Initial RMS in scaled units. It serves as oldRms for the first iteration and feeds the
       // relative-change stopping test.
       double rms = computeRmsError(inputPointsA, inputPointsB,
       parameters, h33Array, xcArray, ycArray, cArray,pairs,starIndexMap, anchorFrame);

       // Each derivative uses a step of epsilon times the parameter's current value, or
       // epsilon/xScale (here 1e-5) when the value is exactly zero. Example: h11 = 1.2 gives a
       // step of 1.2e-5.
       double epsilon = 0.00001; // Relative step of the numerical derivatives.
       // Initial trust radius in scaled parameter units. It doubles after very good steps, halves
       // after poor ones, and the loop ends once it falls below 1e-6.
       double rho = 0.001; // trust region size.

       // Cancellation is checked before each costly phase and inside the per-point loops, and
       // every check returns null without a partial result.
       if(isCancelled()){
           return null;
       }

       // Reused 3x3 buffers. homography is reassigned for every pair and may end up referring to
       // homographyM itself or to a new array from invertMatrix or multiplyMatrices.
       double[][] homography = new double[3][3];
       double[][] homographyL = new double[3][3];
       double[][] homographyM = new double[3][3];
       double[][] scratchHomography = new double[3][3];

       // At most 10000 iterations. Each one recomputes residuals and the full Jacobian at the
       // current parameters, proposes a step, and accepts or rejects it by comparing the actual
       // cost change with the predicted one. A rejected step leaves the parameters unchanged, so
       // the next iteration repeats the same Jacobian work with a smaller radius.
       for (int k = 0; k < 10000 ; k++){

            if(isCancelled()){
                return null;
            }   

            double oldRms = rms;

            // Residuals of the current parameters.
            int start = 0;
            // Residual vector with two rows per point: rows 2(start+i) and 2(start+i)+1 hold the x
            // and y errors of point i in pair j, where start counts the points of earlier pairs.
            // Example: if pair 0 has 5 points, point 2 of pair 1 uses rows 14 and 15.
            double[][] functValue = new double[totalPairs*2][1];
            for(int j = 0; j < inputPointsA.length; j++){

                if(isCancelled()){
                    return null;
                }

                // l is the second field (column 1) and m the first (column 0); the model maps
                // points of m into l.
                int l = starIndexMap[(Integer)pairs[j][1]] - 1; // The other star field.
                int m = starIndexMap[(Integer)pairs[j][0]] - 1;  
           
                // Constant terms 1-k1-k2 of the scale factor for l and m, which make d equal 1 at
                // the half-diagonal distance.
                double dx = 1.0 - parameters[0 + l*10][0] - parameters[1 + l*10][0];
                double dw = 1.0 - parameters[0 + m*10][0] - parameters[1 + m*10][0];

                // Each stored homography maps its frame into the anchor frame, so the m-to-l map
                // is inverse(H_l) when m is the anchor, H_m when l is the anchor, and
                // inverse(H_l)·H_m otherwise. The three conditions cover every case, so homography
                // is set for every pair.
                if(m == anchorFrame){//Reverse transformation.
                    homographyL[0][0] = parameters[2 + l*10][0]; homographyL[0][1] = parameters[3 + l*10][0]; homographyL[0][2] = parameters[4 + l*10][0];
                    homographyL[1][0] = parameters[5 + l*10][0]; homographyL[1][1] = parameters[6 + l*10][0]; homographyL[1][2] = parameters[7 + l*10][0];
                    homographyL[2][0] = parameters[8 + l*10][0]; homographyL[2][1] = parameters[9 + l*10][0]; homographyL[2][2] = h33Array[l];
                    homography = MatrixOperations.invertMatrix(homographyL);
                } else if(l == anchorFrame){// Normal transformation.
                    homographyM[0][0] = parameters[2 + m*10][0]; homographyM[0][1] = parameters[3 + m*10][0]; homographyM[0][2] = parameters[4 + m*10][0];
                    homographyM[1][0] = parameters[5 + m*10][0]; homographyM[1][1] = parameters[6 + m*10][0]; homographyM[1][2] = parameters[7 + m*10][0];
                    homographyM[2][0] = parameters[8 + m*10][0]; homographyM[2][1] = parameters[9 + m*10][0]; homographyM[2][2] = h33Array[m];
                    // Assigns the buffer itself, not a copy, so later writes into homographyM show
                    // up in homography too.
                    homography = homographyM;
                } else if(l != anchorFrame && m != anchorFrame){// Through the reference frame.
                    homographyL[0][0] = parameters[2 + l*10][0]; homographyL[0][1] = parameters[3 + l*10][0]; homographyL[0][2] = parameters[4 + l*10][0];
                    homographyL[1][0] = parameters[5 + l*10][0]; homographyL[1][1] = parameters[6 + l*10][0]; homographyL[1][2] = parameters[7 + l*10][0];
                    homographyL[2][0] = parameters[8 + l*10][0]; homographyL[2][1] = parameters[9 + l*10][0]; homographyL[2][2] = h33Array[l];
                    double[][] leftMatrix = MatrixOperations.invertMatrix(homographyL);
                    homographyM[0][0] = parameters[2 + m*10][0]; homographyM[0][1] = parameters[3 + m*10][0]; homographyM[0][2] = parameters[4 + m*10][0];
                    homographyM[1][0] = parameters[5 + m*10][0]; homographyM[1][1] = parameters[6 + m*10][0]; homographyM[1][2] = parameters[7 + m*10][0];
                    homographyM[2][0] = parameters[8 + m*10][0]; homographyM[2][1] = parameters[9 + m*10][0]; homographyM[2][2] = h33Array[m];
                    // Maps m into the anchor with H_m, then the anchor into l with inverse(H_l).
                    homography = MatrixOperations.multiplyMatrices(leftMatrix, homographyM, false, false);
                }

                for(int i = 0; i < inputPointsA[j].length; i++){

                    // Checked once per point, so a cancel request is noticed within a single
                    // point's work.
                    if(isCancelled()){
                      return null;
                    }   

                    // Corrects the first point: its offset from m's centre is scaled by da, which
                    // depends on its distance from that centre divided by m's half diagonal.
                    // Example: with k1 = 0.01 and k2 = 0, a point at ra = 0.5 gets da = 0.99 +
                    // 0.0025 = 0.9925.
                    double xa = inputPointsA[j][i][0] - xcArray[m];
                    double ya = inputPointsA[j][i][1] - ycArray[m];
                    double ra = Math.sqrt(xa*xa + ya*ya)/cArray[m];
                    double da = dw + parameters[0 + m*10][0]*ra*ra + parameters[1 + m*10][0]*ra*ra*ra*ra;
                    double ua = da*xa + xcArray[m];
                    double va = da*ya + ycArray[m];

                    // db is evaluated at the observed point in l, not at the mapped one, so the
                    // inverse scaling two lines below needs no iteration.
                    double xb = inputPointsB[j][i][0] - xcArray[l];
                    double yb = inputPointsB[j][i][1] - ycArray[l];
                    double rb = Math.sqrt(xb*xb + yb*yb)/cArray[l];
                    double db = dx + parameters[0 + l*10][0]*rb*rb + parameters[1 + l*10][0]*rb*rb*rb*rb;

                    // Divides by w, then divides the offset from l's centre by db to put the
                    // prediction back into l's distorted coordinates. A point with w equal to zero
                    // gives an infinite or NaN residual.
                    double w  = homography[2][0]*ua + homography[2][1]*va + homography[2][2];
                    double ub = ((homography[0][0]*ua + homography[0][1]*va + homography[0][2])/w - xcArray[l])/db + xcArray[l];
                    double vb = ((homography[1][0]*ua + homography[1][1]*va + homography[1][2])/w - ycArray[l])/db + ycArray[l];

                    // The residual is observed minus predicted, so its derivative is the negative
                    // of the Jacobian built below from the predicted point; the parameter update
                    // subtracts its step to account for that sign.
                    functValue[(start + i)*2][0] = inputPointsB[j][i][0] - ub;
                    functValue[(start + i)*2 + 1][0] = inputPointsB[j][i][1] - vb;

                }// Next i.
                // Advances the row offset so the next pair's rows follow on directly.
                start += inputPointsA[j].length;

            }// Next j.      

            if(isCancelled()){
                return null;
            }

            // Numerical Jacobian by central differences.
            double[][] jacobian = new double[totalPairs*2][numParams];

            // One column per parameter. Only the columns of frames l and m get entries for a given
            // pair; all others stay zero. Each entry is (pred(p+h) - pred(p-h))/(2h) of the
            // predicted ub or vb, not of the residual.
            start = 0;
            for(int j = 0; j < inputPointsA.length; j++){

                if(isCancelled()){
                    return null;
                }

                for(int i = 0; i < inputPointsA[j].length; i++){
                    
                    int l = starIndexMap[(Integer)pairs[j][1]] - 1; // The other image.
                    int m = starIndexMap[(Integer)pairs[j][0]] - 1;  
           
                    double dx = 1.0 - parameters[0 + l*10][0] - parameters[1 + l*10][0];
                    double dw = 1.0 - parameters[0 + m*10][0] - parameters[1 + m*10][0];

                    // homographyL and homographyM are reloaded from parameters for every point,
                    // which clears the perturbed entries left by the previous point's derivative
                    // steps.
                    if(m == anchorFrame){//Reverse transformation.
                        homographyL[0][0] = parameters[2 + l*10][0]; homographyL[0][1] = parameters[3 + l*10][0]; homographyL[0][2] = parameters[4 + l*10][0];
                        homographyL[1][0] = parameters[5 + l*10][0]; homographyL[1][1] = parameters[6 + l*10][0]; homographyL[1][2] = parameters[7 + l*10][0];
                        homographyL[2][0] = parameters[8 + l*10][0]; homographyL[2][1] = parameters[9 + l*10][0]; homographyL[2][2] = h33Array[l];
                        homography = MatrixOperations.invertMatrix(homographyL);
                    } else if(l == anchorFrame){// Normal transformation.
                        homographyM[0][0] = parameters[2 + m*10][0]; homographyM[0][1] = parameters[3 + m*10][0]; homographyM[0][2] = parameters[4 + m*10][0];
                        homographyM[1][0] = parameters[5 + m*10][0]; homographyM[1][1] = parameters[6 + m*10][0]; homographyM[1][2] = parameters[7 + m*10][0];
                        homographyM[2][0] = parameters[8 + m*10][0]; homographyM[2][1] = parameters[9 + m*10][0]; homographyM[2][2] = h33Array[m];
                        homography = homographyM;
                    } else if(l != anchorFrame && m != anchorFrame){// Through the reference frame.
                        homographyL[0][0] = parameters[2 + l*10][0]; homographyL[0][1] = parameters[3 + l*10][0]; homographyL[0][2] = parameters[4 + l*10][0];
                        homographyL[1][0] = parameters[5 + l*10][0]; homographyL[1][1] = parameters[6 + l*10][0]; homographyL[1][2] = parameters[7 + l*10][0];
                        homographyL[2][0] = parameters[8 + l*10][0]; homographyL[2][1] = parameters[9 + l*10][0]; homographyL[2][2] = h33Array[l];
                        double[][] leftMatrix = MatrixOperations.invertMatrix(homographyL);
                        homographyM[0][0] = parameters[2 + m*10][0]; homographyM[0][1] = parameters[3 + m*10][0]; homographyM[0][2] = parameters[4 + m*10][0];
                        homographyM[1][0] = parameters[5 + m*10][0]; homographyM[1][1] = parameters[6 + m*10][0]; homographyM[1][2] = parameters[7 + m*10][0];
                        homographyM[2][0] = parameters[8 + m*10][0]; homographyM[2][1] = parameters[9 + m*10][0]; homographyM[2][2] = h33Array[m];
                        homography = MatrixOperations.multiplyMatrices(leftMatrix, homographyM, false, false);
                    }

                    // Unperturbed values reused by the derivative blocks. raTerm2 and rbTerm2 are
                    // kept so that a block varying only k1 can reuse the k2 term unchanged.
                    double xa = inputPointsA[j][i][0] - xcArray[m];
                    double ya = inputPointsA[j][i][1] - ycArray[m];
                    double ra = Math.sqrt(xa*xa + ya*ya)/cArray[m];
                    double raTerm1 = parameters[0 + m*10][0]*ra*ra;
                    double raTerm2 = parameters[1 + m*10][0]*ra*ra*ra*ra;
                    double da = dw + raTerm1 + raTerm2;
                    double ua = da*xa + xcArray[m];
                    double va = da*ya + ycArray[m];

                    double xb = inputPointsB[j][i][0] - xcArray[l];
                    double yb = inputPointsB[j][i][1] - ycArray[l];
                    double rb = Math.sqrt(xb*xb + yb*yb)/cArray[l];
                    double rbTerm1 = parameters[0 + l*10][0]*rb*rb;
                    double rbTerm2 = parameters[1 + l*10][0]*rb*rb*rb*rb;
                    double db = dx + rbTerm1 + rbTerm2;
                    double w  = homography[2][0]*ua + homography[2][1]*va + homography[2][2];

                    // Derivative w.r.t. the first distortion coefficient of frame l.
                    double stepL0 = parameters[0 + l*10][0]*epsilon;
                    // A zero parameter would give a zero step and a division by zero, so an
                    // absolute step is used instead. A negative parameter gives a negative step,
                    // which still yields the same central difference because the division uses the
                    // same signed step.
                    if(stepL0 == 0.0){
                        stepL0 = epsilon/xScale;
                    }
                    // Varying k1 of l changes only db, through both the constant term and the r²
                    // term. The homography recomputed here is the unchanged one.
                    double dxPlusL0 = 1.0 - (parameters[0 + l*10][0] + stepL0) - parameters[1 + l*10][0];
                    if(m == anchorFrame){
                        homography = MatrixOperations.invertMatrix(homographyL);
                    } else if(l == anchorFrame){
                        homography = homographyM;
                    } else if(l != anchorFrame && m != anchorFrame){
                        homography = MatrixOperations.multiplyMatrices(MatrixOperations.invertMatrix(homographyL), homographyM, false, false);
                    }
                    double dbPlusL0 = dxPlusL0 + (parameters[0 + l*10][0] + stepL0)*rb*rb + rbTerm2;
                    double wPlusL0 = homography[2][0]*ua + homography[2][1]*va + homography[2][2];
                    double ubPlusL0 = ((homography[0][0]*ua + homography[0][1]*va + homography[0][2])/wPlusL0 - xcArray[l])/dbPlusL0 + xcArray[l];
                    double vbPlusL0 = ((homography[1][0]*ua + homography[1][1]*va + homography[1][2])/wPlusL0 - ycArray[l])/dbPlusL0 + ycArray[l];
                    double dxMinusL0 = 1.0 - (parameters[0 + l*10][0] - stepL0) - parameters[1 + l*10][0];
                    if(m == anchorFrame){
                        homography = MatrixOperations.invertMatrix(homographyL);
                    } else if(l == anchorFrame){
                        homography = homographyM;
                    } else if(l != anchorFrame && m != anchorFrame){
                        homography = MatrixOperations.multiplyMatrices(MatrixOperations.invertMatrix(homographyL), homographyM, false, false);
                    }
                    double dbMinusL0 = dxMinusL0 + (parameters[0 + l*10][0] - stepL0)*rb*rb + rbTerm2;
                    double wMinusL0 = homography[2][0]*ua + homography[2][1]*va + homography[2][2];
                    double ubMinusL0 = ((homography[0][0]*ua + homography[0][1]*va + homography[0][2])/wMinusL0 - xcArray[l])/dbMinusL0 + xcArray[l];
                    double vbMinusL0 = ((homography[1][0]*ua + homography[1][1]*va + homography[1][2])/wMinusL0 - ycArray[l])/dbMinusL0 + ycArray[l];
                    // Central difference stored in column l*10, x row then y row for this point.
                    jacobian[(start + i)*2][0 + l*10] = (ubPlusL0 - ubMinusL0)/(2.0*stepL0);
                    jacobian[(start + i)*2 + 1][0 + l*10] = (vbPlusL0 - vbMinusL0)/(2.0*stepL0);

                    // Derivative w.r.t. the second distortion coefficient of frame l.
                    double stepL1 = parameters[1 + l*10][0]*epsilon;
                    if(stepL1 == 0.0){
                        stepL1 = epsilon/xScale;
                    }
                    double dxPlusL1 = 1.0 - parameters[0 + l*10][0] - (parameters[1 + l*10][0] + stepL1);
                    if(m == anchorFrame){
                        homography = MatrixOperations.invertMatrix(homographyL);
                    } else if(l == anchorFrame){
                        homography = homographyM;
                    } else if(l != anchorFrame && m != anchorFrame){
                        homography = MatrixOperations.multiplyMatrices(MatrixOperations.invertMatrix(homographyL), homographyM, false, false);
                    }
                    double rbSquareTerm = parameters[0 + l*10][0]*rb*rb;
                    double dbPlusL1 = dxPlusL1 + rbSquareTerm + (parameters[1 + l*10][0] + stepL1)*rb*rb*rb*rb;
                    double wPlusL1 = homography[2][0]*ua + homography[2][1]*va + homography[2][2];
                    double ubPlusL1 = ((homography[0][0]*ua + homography[0][1]*va + homography[0][2])/wPlusL1 - xcArray[l])/dbPlusL1 + xcArray[l];
                    double vbPlusL1 = ((homography[1][0]*ua + homography[1][1]*va + homography[1][2])/wPlusL1 - ycArray[l])/dbPlusL1 + ycArray[l];
                    double dxMinusL1 = 1.0 - parameters[0 + l*10][0] - (parameters[1 + l*10][0] - stepL1);
                    if(m == anchorFrame){
                        homography = MatrixOperations.invertMatrix(homographyL);
                    } else if(l == anchorFrame){
                        homography = homographyM;
                    } else if(l != anchorFrame && m != anchorFrame){
                        homography = MatrixOperations.multiplyMatrices(MatrixOperations.invertMatrix(homographyL), homographyM, false, false);
                    }
                    // Holds db at k2 minus its step. It is reset to the unperturbed db at the
                    // start of l's homography block.
                    double dbCurrent = dxMinusL1 + rbSquareTerm + (parameters[1 + l*10][0] - stepL1)*rb*rb*rb*rb;
                    double wMinusL1 = homography[2][0]*ua + homography[2][1]*va + homography[2][2];
                    double ubMinusL1 = ((homography[0][0]*ua + homography[0][1]*va + homography[0][2])/wMinusL1 - xcArray[l])/dbCurrent + xcArray[l];
                    double vbMinusL1 = ((homography[1][0]*ua + homography[1][1]*va + homography[1][2])/wMinusL1 - ycArray[l])/dbCurrent + ycArray[l];
                    jacobian[(start + i)*2][1 + l*10] = (ubPlusL1 - ubMinusL1)/(2.0*stepL1);
                    jacobian[(start + i)*2 + 1][1 + l*10] = (vbPlusL1 - vbMinusL1)/(2.0*stepL1);

                    // Skipped when l is the anchor, which has no homography entries in the vector.
                    if(l != anchorFrame){ // Homography coefficients of frame l.

                        // h11.
                        double stepL2 = parameters[2 + l*10][0]*epsilon;
                        if(stepL2 == 0.0){
                            stepL2 = epsilon/xScale;
                        }
                        double dxBaseL = 1.0 - parameters[0 + l*10][0] - parameters[1 + l*10][0];
                        if(m == anchorFrame){
                            // The perturbed entry is written into homographyL in place. Each
                            // following coefficient first restores the previous entry and then
                            // perturbs its own, so h11 to h32 must stay in this order. The last
                            // entry is restored before the first derivative for m.
                            homographyL[0][0] = parameters[2 + l*10][0] + stepL2;
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            homographyL[0][0] = parameters[2 + l*10][0] + stepL2;
                            homography = MatrixOperations.multiplyMatrices(MatrixOperations.invertMatrix(homographyL), homographyM, false, false);
                        }
                        // Homography entries don't touch distortion, so db is the unperturbed
                        // value for all eight coefficients of l.
                        dbCurrent = dxBaseL + rbSquareTerm + parameters[1 + l*10][0]*rb*rb*rb*rb;
                        double wPlusL2 = homography[2][0]*ua + homography[2][1]*va + homography[2][2];
                        double ubPlusL2 = ((homography[0][0]*ua + homography[0][1]*va + homography[0][2])/wPlusL2 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbPlusL2 = ((homography[1][0]*ua + homography[1][1]*va + homography[1][2])/wPlusL2 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        if(m == anchorFrame){
                            homographyL[0][0] = parameters[2 + l*10][0] - stepL2;
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            homographyL[0][0] = parameters[2 + l*10][0] - stepL2;
                            homography = MatrixOperations.multiplyMatrices(MatrixOperations.invertMatrix(homographyL), homographyM, false, false);
                        }
                        double wMinusL2 = homography[2][0]*ua + homography[2][1]*va + homography[2][2];
                        double ubMinusL2 = ((homography[0][0]*ua + homography[0][1]*va + homography[0][2])/wMinusL2 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbMinusL2 = ((homography[1][0]*ua + homography[1][1]*va + homography[1][2])/wMinusL2 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        jacobian[(start + i)*2][2 + l*10] = (ubPlusL2 - ubMinusL2)/(2.0*stepL2);
                        jacobian[(start + i)*2 + 1][2 + l*10] = (vbPlusL2 - vbMinusL2)/(2.0*stepL2);

                        // h12.
                        double stepL3 = parameters[3 + l*10][0]*epsilon;
                        if(stepL3 == 0.0){
                            stepL3 = epsilon/xScale;
                        }
                        // Restores h11 to its parameter value before perturbing h12; otherwise
                        // this derivative would be taken with two entries shifted.
                        if(m == anchorFrame){
                            homographyL[0][0] = parameters[2 + l*10][0];
                            homographyL[0][1] = parameters[3 + l*10][0] + stepL3;
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            homographyL[0][0] = parameters[2 + l*10][0];
                            homographyL[0][1] = parameters[3 + l*10][0] + stepL3;
                            homography = MatrixOperations.multiplyMatrices(MatrixOperations.invertMatrix(homographyL), homographyM, false, false);
                        }
                        double wPlusL3 = homography[2][0]*ua + homography[2][1]*va + homography[2][2];
                        double ubPlusL3 = ((homography[0][0]*ua + homography[0][1]*va + homography[0][2])/wPlusL3 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbPlusL3 = ((homography[1][0]*ua + homography[1][1]*va + homography[1][2])/wPlusL3 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        if(m == anchorFrame){
                            homographyL[0][1] = parameters[3 + l*10][0] - stepL3;
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            homographyL[0][1] = parameters[3 + l*10][0] - stepL3;
                            homography = MatrixOperations.multiplyMatrices(MatrixOperations.invertMatrix(homographyL), homographyM, false, false);
                        }
                        double wMinusL3 = homography[2][0]*ua + homography[2][1]*va + homography[2][2];
                        double ubMinusL3 = ((homography[0][0]*ua + homography[0][1]*va + homography[0][2])/wMinusL3 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbMinusL3 = ((homography[1][0]*ua + homography[1][1]*va + homography[1][2])/wMinusL3 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        jacobian[(start + i)*2][3 + l*10] = (ubPlusL3 - ubMinusL3)/(2.0*stepL3);
                        jacobian[(start + i)*2 + 1][3 + l*10] = (vbPlusL3 - vbMinusL3)/(2.0*stepL3);

                        // h13.
                        double stepL4 = parameters[4 + l*10][0]*epsilon;
                        if(stepL4 == 0.0){
                            stepL4 = epsilon/xScale;
                        }
                        if(m == anchorFrame){
                            homographyL[0][1] = parameters[3 + l*10][0];
                            homographyL[0][2] = parameters[4 + l*10][0] + stepL4;
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            homographyL[0][1] = parameters[3 + l*10][0];
                            homographyL[0][2] = parameters[4 + l*10][0] + stepL4;
                            homography = MatrixOperations.multiplyMatrices(MatrixOperations.invertMatrix(homographyL), homographyM, false, false);
                        }
                        double wPlusL4 = homography[2][0]*ua + homography[2][1]*va + homography[2][2];
                        double ubPlusL4 = ((homography[0][0]*ua + homography[0][1]*va + homography[0][2])/wPlusL4 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbPlusL4 = ((homography[1][0]*ua + homography[1][1]*va + homography[1][2])/wPlusL4 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        if(m == anchorFrame){
                            homographyL[0][2] = parameters[4 + l*10][0] - stepL4;
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            homographyL[0][2] = parameters[4 + l*10][0] - stepL4;
                            homography = MatrixOperations.multiplyMatrices(MatrixOperations.invertMatrix(homographyL), homographyM, false, false);
                        }
                        double wMinusL4 = homography[2][0]*ua + homography[2][1]*va + homography[2][2];
                        double ubMinusL4 = ((homography[0][0]*ua + homography[0][1]*va + homography[0][2])/wMinusL4 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbMinusL4 = ((homography[1][0]*ua + homography[1][1]*va + homography[1][2])/wMinusL4 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        jacobian[(start + i)*2][4 + l*10] = (ubPlusL4 - ubMinusL4)/(2.0*stepL4);
                        jacobian[(start + i)*2 + 1][4 + l*10] = (vbPlusL4 - vbMinusL4)/(2.0*stepL4);

                        // h21.
                        double stepL5 = parameters[5 + l*10][0]*epsilon;
                        if(stepL5 == 0.0){
                            stepL5 = epsilon/xScale;
                        }
                        if(m == anchorFrame){
                            homographyL[0][2] = parameters[4 + l*10][0];
                            homographyL[1][0] = parameters[5 + l*10][0] + stepL5;
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            homographyL[0][2] = parameters[4 + l*10][0];
                            homographyL[1][0] = parameters[5 + l*10][0] + stepL5;
                            homography = MatrixOperations.multiplyMatrices(MatrixOperations.invertMatrix(homographyL), homographyM, false, false);
                        }
                        double wPlusL5 = homography[2][0]*ua + homography[2][1]*va + homography[2][2];
                        double ubPlusL5 = ((homography[0][0]*ua + homography[0][1]*va + homography[0][2])/wPlusL5 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbPlusL5 = ((homography[1][0]*ua + homography[1][1]*va + homography[1][2])/wPlusL5 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        if(m == anchorFrame){
                            homographyL[1][0] = parameters[5 + l*10][0] - stepL5;
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            homographyL[1][0] = parameters[5 + l*10][0] - stepL5;
                            homography = MatrixOperations.multiplyMatrices(MatrixOperations.invertMatrix(homographyL), homographyM, false, false);
                        }
                        double wMinusL5 = homography[2][0]*ua + homography[2][1]*va + homography[2][2];
                        double ubMinusL5 = ((homography[0][0]*ua + homography[0][1]*va + homography[0][2])/wMinusL5 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbMinusL5 = ((homography[1][0]*ua + homography[1][1]*va + homography[1][2])/wMinusL5 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        jacobian[(start + i)*2][5 + l*10] = (ubPlusL5 - ubMinusL5)/(2.0*stepL5);
                        jacobian[(start + i)*2 + 1][5 + l*10] = (vbPlusL5 - vbMinusL5)/(2.0*stepL5);

                        // h22.
                        double stepL6 = parameters[6 + l*10][0]*epsilon;
                        if(stepL6 == 0.0){
                            stepL6 = epsilon/xScale;
                        }
                        if(m == anchorFrame){
                            homographyL[1][0] = parameters[5 + l*10][0];
                            homographyL[1][1] = parameters[6 + l*10][0] + stepL6;
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            homographyL[1][0] = parameters[5 + l*10][0];
                            homographyL[1][1] = parameters[6 + l*10][0] + stepL6;
                            homography = MatrixOperations.multiplyMatrices(MatrixOperations.invertMatrix(homographyL), homographyM, false, false);
                        }
                        double wPlusL6 = homography[2][0]*ua + homography[2][1]*va + homography[2][2];
                        double ubPlusL6 = ((homography[0][0]*ua + homography[0][1]*va + homography[0][2])/wPlusL6 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbPlusL6 = ((homography[1][0]*ua + homography[1][1]*va + homography[1][2])/wPlusL6 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        if(m == anchorFrame){
                            homographyL[1][1] = parameters[6 + l*10][0] - stepL6;
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            homographyL[1][1] = parameters[6 + l*10][0] - stepL6;
                            homography = MatrixOperations.multiplyMatrices(MatrixOperations.invertMatrix(homographyL), homographyM, false, false);
                        }
                        double wMinusL6 = homography[2][0]*ua + homography[2][1]*va + homography[2][2];
                        double ubMinusL6 = ((homography[0][0]*ua + homography[0][1]*va + homography[0][2])/wMinusL6 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbMinusL6 = ((homography[1][0]*ua + homography[1][1]*va + homography[1][2])/wMinusL6 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        jacobian[(start + i)*2][6 + l*10] = (ubPlusL6 - ubMinusL6)/(2.0*stepL6);
                        jacobian[(start + i)*2 + 1][6 + l*10] = (vbPlusL6 - vbMinusL6)/(2.0*stepL6);

                        // h23.
                        double stepL7 = parameters[7 + l*10][0]*epsilon;
                        if(stepL7 == 0.0){
                            stepL7 = epsilon/xScale;
                        }
                        if(m == anchorFrame){
                            homographyL[1][1] = parameters[6 + l*10][0];
                            homographyL[1][2] = parameters[7 + l*10][0] + stepL7;
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            homographyL[1][1] = parameters[6 + l*10][0];
                            homographyL[1][2] = parameters[7 + l*10][0] + stepL7;
                            homography = MatrixOperations.multiplyMatrices(MatrixOperations.invertMatrix(homographyL), homographyM, false, false);
                        }
                        double wPlusL7 = homography[2][0]*ua + homography[2][1]*va + homography[2][2];
                        double ubPlusL7 = ((homography[0][0]*ua + homography[0][1]*va + homography[0][2])/wPlusL7 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbPlusL7 = ((homography[1][0]*ua + homography[1][1]*va + homography[1][2])/wPlusL7 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        if(m == anchorFrame){
                            homographyL[1][2] = parameters[7 + l*10][0] - stepL7;
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            homographyL[1][2] = parameters[7 + l*10][0] - stepL7;
                            homography = MatrixOperations.multiplyMatrices(MatrixOperations.invertMatrix(homographyL), homographyM, false, false);
                        }
                        double wMinusL7 = homography[2][0]*ua + homography[2][1]*va + homography[2][2];
                        double ubMinusL7 = ((homography[0][0]*ua + homography[0][1]*va + homography[0][2])/wMinusL7 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbMinusL7 = ((homography[1][0]*ua + homography[1][1]*va + homography[1][2])/wMinusL7 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        jacobian[(start + i)*2][7 + l*10] = (ubPlusL7 - ubMinusL7)/(2.0*stepL7);
                        jacobian[(start + i)*2 + 1][7 + l*10] = (vbPlusL7 - vbMinusL7)/(2.0*stepL7);

                        // h31.
                        double stepL8 = parameters[8 + l*10][0]*epsilon;
                        if(stepL8 == 0.0){
                            stepL8 = epsilon/xScale;
                        }
                        if(m == anchorFrame){
                            homographyL[1][2] = parameters[7 + l*10][0];
                            homographyL[2][0] = parameters[8 + l*10][0] + stepL8;
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            homographyL[1][2] = parameters[7 + l*10][0];
                            homographyL[2][0] = parameters[8 + l*10][0] + stepL8;
                            homography = MatrixOperations.multiplyMatrices(MatrixOperations.invertMatrix(homographyL), homographyM, false, false);
                        }
                        double wPlusL8 = homography[2][0]*ua + homography[2][1]*va + homography[2][2];
                        double ubPlusL8 = ((homography[0][0]*ua + homography[0][1]*va + homography[0][2])/wPlusL8 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbPlusL8 = ((homography[1][0]*ua + homography[1][1]*va + homography[1][2])/wPlusL8 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        if(m == anchorFrame){
                            homographyL[2][0] = parameters[8 + l*10][0] - stepL8;
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            homographyL[2][0] = parameters[8 + l*10][0] - stepL8;
                            homography = MatrixOperations.multiplyMatrices(MatrixOperations.invertMatrix(homographyL), homographyM, false, false);
                        }
                        double wMinusL8 = homography[2][0]*ua + homography[2][1]*va + homography[2][2];
                        double ubMinusL8 = ((homography[0][0]*ua + homography[0][1]*va + homography[0][2])/wMinusL8 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbMinusL8 = ((homography[1][0]*ua + homography[1][1]*va + homography[1][2])/wMinusL8 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        jacobian[(start + i)*2][8 + l*10] = (ubPlusL8 - ubMinusL8)/(2.0*stepL8);
                        jacobian[(start + i)*2 + 1][8 + l*10] = (vbPlusL8 - vbMinusL8)/(2.0*stepL8);

                        // h32.
                        double stepL9 = parameters[9 + l*10][0]*epsilon;
                        if(stepL9 == 0.0){
                            stepL9 = epsilon/xScale;
                        }
                        if(m == anchorFrame){
                            homographyL[2][0] = parameters[8 + l*10][0];
                            homographyL[2][1] = parameters[9 + l*10][0] + stepL9;
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            homographyL[2][0] = parameters[8 + l*10][0];
                            homographyL[2][1] = parameters[9 + l*10][0] + stepL9;
                            homography = MatrixOperations.multiplyMatrices(MatrixOperations.invertMatrix(homographyL), homographyM, false, false);
                        }
                        double wPlusL9 = homography[2][0]*ua + homography[2][1]*va + homography[2][2];
                        double ubPlusL9 = ((homography[0][0]*ua + homography[0][1]*va + homography[0][2])/wPlusL9 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbPlusL9 = ((homography[1][0]*ua + homography[1][1]*va + homography[1][2])/wPlusL9 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        if(m == anchorFrame){
                            homographyL[2][1] = parameters[9 + l*10][0] - stepL9;
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            homographyL[2][1] = parameters[9 + l*10][0] - stepL9;
                            homography = MatrixOperations.multiplyMatrices(MatrixOperations.invertMatrix(homographyL), homographyM, false, false);
                        }
                        double wMinusL9 = homography[2][0]*ua + homography[2][1]*va + homography[2][2];
                        double ubMinusL9 = ((homography[0][0]*ua + homography[0][1]*va + homography[0][2])/wMinusL9 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbMinusL9 = ((homography[1][0]*ua + homography[1][1]*va + homography[1][2])/wMinusL9 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        jacobian[(start + i)*2][9 + l*10] = (ubPlusL9 - ubMinusL9)/(2.0*stepL9);
                        jacobian[(start + i)*2 + 1][9 + l*10] = (vbPlusL9 - vbMinusL9)/(2.0*stepL9);

                    } // End if l != anchorFrame

                    // Derivative w.r.t. the first distortion coefficient of frame m.
                    double stepM0 = parameters[0 + m*10][0]*epsilon;
                    // Steps for m's coefficients follow the same rule as for l's: relative to the
                    // value, or 1e-5 when the value is exactly zero.
                    if(stepM0 == 0.0){
                        stepM0 = epsilon/xScale;
                    }
                    double dwPlusM0 = 1.0 - (parameters[0 + m*10][0] + stepM0) - parameters[1 + m*10][0];
                    if(m == anchorFrame){
                        // Puts back h32 of l, the last entry changed in l's block, before the
                        // derivatives for m use homographyL.
                        homographyL[2][1] = parameters[9 + l*10][0];
                        homography = MatrixOperations.invertMatrix(homographyL);
                    } else if(l == anchorFrame){
                        homography = homographyM;
                    } else if(l != anchorFrame && m != anchorFrame){
                        homographyL[2][1] = parameters[9 + l*10][0];
                        homography = MatrixOperations.multiplyMatrices(MatrixOperations.invertMatrix(homographyL), homographyM, false, false);
                    }
                    // Varying k1 of m moves the corrected point, because both the constant term
                    // and the r² term change. So ua and va are recomputed from daPlusM0 while the
                    // homography stays fixed.
                    double daPlusM0 = dwPlusM0 + (parameters[0 + m*10][0] + stepM0)*ra*ra + raTerm2;
                    double uaPlusM0 = daPlusM0*xa + xcArray[m];
                    double vaPlusM0 = daPlusM0*ya + ycArray[m];
                    double wPlusM0 = homography[2][0]*uaPlusM0 + homography[2][1]*vaPlusM0 + homography[2][2];
                    double ubPlusM0 = ((homography[0][0]*uaPlusM0 + homography[0][1]*vaPlusM0 + homography[0][2])/wPlusM0 - xcArray[l])/dbCurrent + xcArray[l];
                    double vbPlusM0 = ((homography[1][0]*uaPlusM0 + homography[1][1]*vaPlusM0 + homography[1][2])/wPlusM0 - ycArray[l])/dbCurrent + ycArray[l];
                    double dwMinusM0 = 1.0 - (parameters[0 + m*10][0] - stepM0) - parameters[1 + m*10][0];
                    if(m == anchorFrame){
                        homography = MatrixOperations.invertMatrix(homographyL);
                    } else if(l == anchorFrame){
                        homography = homographyM;
                    } else if(l != anchorFrame && m != anchorFrame){
                        homography = MatrixOperations.multiplyMatrices(MatrixOperations.invertMatrix(homographyL), homographyM, false, false);
                    }
                    double daMinusM0 = dwMinusM0 + (parameters[0 + m*10][0] - stepM0)*ra*ra + raTerm2;
                    double uaMinusM0 = daMinusM0*xa + xcArray[m];
                    double vaMinusM0 = daMinusM0*ya + ycArray[m];
                    double wMinusM0 = homography[2][0]*uaMinusM0 + homography[2][1]*vaMinusM0 + homography[2][2];
                    double ubMinusM0 = ((homography[0][0]*uaMinusM0 + homography[0][1]*vaMinusM0 + homography[0][2])/wMinusM0 - xcArray[l])/dbCurrent + xcArray[l];
                    double vbMinusM0 = ((homography[1][0]*uaMinusM0 + homography[1][1]*vaMinusM0 + homography[1][2])/wMinusM0 - ycArray[l])/dbCurrent + ycArray[l];
                    // Column m*10 for this point.
                    jacobian[(start + i)*2][0 + m*10] = (ubPlusM0 - ubMinusM0)/(2.0*stepM0);
                    jacobian[(start + i)*2 + 1][0 + m*10] = (vbPlusM0 - vbMinusM0)/(2.0*stepM0);

                    // Derivative w.r.t. the second distortion coefficient of frame m.
                    double stepM1 = parameters[1 + m*10][0]*epsilon;
                    if(stepM1 == 0.0){
                        stepM1 = epsilon/xScale;
                    }
                    double dwPlusM1 = 1.0 - parameters[0 + m*10][0] - (parameters[1 + m*10][0] + stepM1);
                    if(m == anchorFrame){
                        homography = MatrixOperations.invertMatrix(homographyL);
                    } else if(l == anchorFrame){
                        homography = homographyM;
                    } else if(l != anchorFrame && m != anchorFrame){
                        homography = MatrixOperations.multiplyMatrices(MatrixOperations.invertMatrix(homographyL), homographyM, false, false);
                    }
                    // raSquareTerm holds the same k1·ra² value as raTerm1.
                    double raSquareTerm = parameters[0 + m*10][0]*ra*ra;
                    double daPlusM1 = dwPlusM1 + raSquareTerm + (parameters[1 + m*10][0] + stepM1)*ra*ra*ra*ra;
                    double uaPlusM1 = daPlusM1*xa + xcArray[m];
                    double vaPlusM1 = daPlusM1*ya + ycArray[m];
                    double wPlusM1 = homography[2][0]*uaPlusM1 + homography[2][1]*vaPlusM1 + homography[2][2];
                    double ubPlusM1 = ((homography[0][0]*uaPlusM1 + homography[0][1]*vaPlusM1 + homography[0][2])/wPlusM1 - xcArray[l])/dbCurrent + xcArray[l];
                    double vbPlusM1 = ((homography[1][0]*uaPlusM1 + homography[1][1]*vaPlusM1 + homography[1][2])/wPlusM1 - ycArray[l])/dbCurrent + ycArray[l];
                    double dwMinusM1 = 1.0 - parameters[0 + m*10][0] - (parameters[1 + m*10][0] - stepM1);
                    if(m == anchorFrame){
                        homography = MatrixOperations.invertMatrix(homographyL);
                    } else if(l == anchorFrame){
                        homography = homographyM;
                    } else if(l != anchorFrame && m != anchorFrame){
                        homography = MatrixOperations.multiplyMatrices(MatrixOperations.invertMatrix(homographyL), homographyM, false, false);
                    }
                    double daMinusM1 = dwMinusM1 + raSquareTerm + (parameters[1 + m*10][0] - stepM1)*ra*ra*ra*ra;
                    double uaMinusM1 = daMinusM1*xa + xcArray[m];
                    double vaMinusM1 = daMinusM1*ya + ycArray[m];
                    double wMinusM1 = homography[2][0]*uaMinusM1 + homography[2][1]*vaMinusM1 + homography[2][2];
                    double ubMinusM1 = ((homography[0][0]*uaMinusM1 + homography[0][1]*vaMinusM1 + homography[0][2])/wMinusM1 - xcArray[l])/dbCurrent + xcArray[l];
                    double vbMinusM1 = ((homography[1][0]*uaMinusM1 + homography[1][1]*vaMinusM1 + homography[1][2])/wMinusM1 - ycArray[l])/dbCurrent + ycArray[l];
                    jacobian[(start + i)*2][1 + m*10] = (ubPlusM1 - ubMinusM1)/(2.0*stepM1);
                    jacobian[(start + i)*2 + 1][1 + m*10] = (vbPlusM1 - vbMinusM1)/(2.0*stepM1);

                    // Skipped when m is the anchor frame, which has no homography block.
                    if(m != anchorFrame){ // Homography coefficients of frame m.

                        // h11.
                        double stepM2 = parameters[2 + m*10][0]*epsilon;
                        if(stepM2 == 0.0){
                            stepM2 = epsilon/xScale;
                        }
                        double dwBaseM = 1.0 - parameters[0 + m*10][0] - parameters[1 + m*10][0];
                        if(m == anchorFrame){
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            // With l as the anchor, homography is homographyM itself, so this
                            // in-place edit is what changes the mapped point.
                            homographyM[0][0] = parameters[2 + m*10][0] + stepM2;
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            double[][] leftMatrix = MatrixOperations.invertMatrix(homographyL);
                            homographyM[0][0] = parameters[2 + m*10][0] + stepM2;
                            homography = MatrixOperations.multiplyMatrices(leftMatrix, homographyM, false, false);
                        }
                        // The corrected point of m at the current k1 and k2. All eight derivatives
                        // for m's homography share it, since those coefficients don't affect
                        // distortion.
                        double daBaseM = dwBaseM + raSquareTerm + parameters[1 + m*10][0]*ra*ra*ra*ra;
                        double uaBase = daBaseM*xa + xcArray[m];
                        double vaBase = daBaseM*ya + ycArray[m];
                        double wPlusM2 = homography[2][0]*uaBase + homography[2][1]*vaBase + homography[2][2];
                        double ubPlusM2 = ((homography[0][0]*uaBase + homography[0][1]*vaBase + homography[0][2])/wPlusM2 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbPlusM2 = ((homography[1][0]*uaBase + homography[1][1]*vaBase + homography[1][2])/wPlusM2 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        if(m == anchorFrame){
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homographyM[0][0] = parameters[2 + m*10][0] - stepM2;
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            double[][] leftMatrix = MatrixOperations.invertMatrix(homographyL);
                            homographyM[0][0] = parameters[2 + m*10][0] - stepM2;
                            homography = MatrixOperations.multiplyMatrices(leftMatrix, homographyM, false, false);
                        }
                        double wMinusM2 = homography[2][0]*uaBase + homography[2][1]*vaBase + homography[2][2];
                        double ubMinusM2 = ((homography[0][0]*uaBase + homography[0][1]*vaBase + homography[0][2])/wMinusM2 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbMinusM2 = ((homography[1][0]*uaBase + homography[1][1]*vaBase + homography[1][2])/wMinusM2 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        jacobian[(start + i)*2][2 + m*10] = (ubPlusM2 - ubMinusM2)/(2.0*stepM2);
                        jacobian[(start + i)*2 + 1][2 + m*10] = (vbPlusM2 - vbMinusM2)/(2.0*stepM2);

                        // h12.
                        double stepM3 = parameters[3 + m*10][0]*epsilon;
                        if(stepM3 == 0.0){
                            stepM3 = epsilon/xScale;
                        }
                        if(m == anchorFrame){
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            // Same restore-then-perturb chain as for l. homographyM's last
                            // perturbed entry is not restored here but is reloaded at the next
                            // point.
                            homographyM[0][0] = parameters[2 + m*10][0];
                            homographyM[0][1] = parameters[3 + m*10][0] + stepM3;
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            double[][] leftMatrix = MatrixOperations.invertMatrix(homographyL);
                            homographyM[0][0] = parameters[2 + m*10][0];
                            homographyM[0][1] = parameters[3 + m*10][0] + stepM3;
                            homography = MatrixOperations.multiplyMatrices(leftMatrix, homographyM, false, false);
                        }
                        double wPlusM3 = homography[2][0]*uaBase + homography[2][1]*vaBase + homography[2][2];
                        double ubPlusM3 = ((homography[0][0]*uaBase + homography[0][1]*vaBase + homography[0][2])/wPlusM3 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbPlusM3 = ((homography[1][0]*uaBase + homography[1][1]*vaBase + homography[1][2])/wPlusM3 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        if(m == anchorFrame){
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homographyM[0][1] = parameters[3 + m*10][0] - stepM3;
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            double[][] leftMatrix = MatrixOperations.invertMatrix(homographyL);
                            homographyM[0][1] = parameters[3 + m*10][0] - stepM3;
                            homography = MatrixOperations.multiplyMatrices(leftMatrix, homographyM, false, false);
                        }
                        double wMinusM3 = homography[2][0]*uaBase + homography[2][1]*vaBase + homography[2][2];
                        double ubMinusM3 = ((homography[0][0]*uaBase + homography[0][1]*vaBase + homography[0][2])/wMinusM3 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbMinusM3 = ((homography[1][0]*uaBase + homography[1][1]*vaBase + homography[1][2])/wMinusM3 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        jacobian[(start + i)*2][3 + m*10] = (ubPlusM3 - ubMinusM3)/(2.0*stepM3);
                        jacobian[(start + i)*2 + 1][3 + m*10] = (vbPlusM3 - vbMinusM3)/(2.0*stepM3);

                        // h13.
                        double stepM4 = parameters[4 + m*10][0]*epsilon;
                        if(stepM4 == 0.0){
                            stepM4 = epsilon/xScale;
                        }
                        if(m == anchorFrame){
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homographyM[0][1] = parameters[3 + m*10][0];
                            homographyM[0][2] = parameters[4 + m*10][0] + stepM4;
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            double[][] leftMatrix = MatrixOperations.invertMatrix(homographyL);
                            homographyM[0][1] = parameters[3 + m*10][0];
                            homographyM[0][2] = parameters[4 + m*10][0] + stepM4;
                            homography = MatrixOperations.multiplyMatrices(leftMatrix, homographyM, false, false);
                        }
                        double wPlusM4 = homography[2][0]*uaBase + homography[2][1]*vaBase + homography[2][2];
                        double ubPlusM4 = ((homography[0][0]*uaBase + homography[0][1]*vaBase + homography[0][2])/wPlusM4 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbPlusM4 = ((homography[1][0]*uaBase + homography[1][1]*vaBase + homography[1][2])/wPlusM4 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        if(m == anchorFrame){
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homographyM[0][2] = parameters[4 + m*10][0] - stepM4;
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            double[][] leftMatrix = MatrixOperations.invertMatrix(homographyL);
                            homographyM[0][2] = parameters[4 + m*10][0] - stepM4;
                            homography = MatrixOperations.multiplyMatrices(leftMatrix, homographyM, false, false);
                        }
                        double wMinusM4 = homography[2][0]*uaBase + homography[2][1]*vaBase + homography[2][2];
                        double ubMinusM4 = ((homography[0][0]*uaBase + homography[0][1]*vaBase + homography[0][2])/wMinusM4 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbMinusM4 = ((homography[1][0]*uaBase + homography[1][1]*vaBase + homography[1][2])/wMinusM4 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        jacobian[(start + i)*2][4 + m*10] = (ubPlusM4 - ubMinusM4)/(2.0*stepM4);
                        jacobian[(start + i)*2 + 1][4 + m*10] = (vbPlusM4 - vbMinusM4)/(2.0*stepM4);

                        // h21.
                        double stepM5 = parameters[5 + m*10][0]*epsilon;
                        if(stepM5 == 0.0){
                            stepM5 = epsilon/xScale;
                        }
                        if(m == anchorFrame){
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homographyM[0][2] = parameters[4 + m*10][0];
                            homographyM[1][0] = parameters[5 + m*10][0] + stepM5;
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            double[][] leftMatrix = MatrixOperations.invertMatrix(homographyL);
                            homographyM[0][2] = parameters[4 + m*10][0];
                            homographyM[1][0] = parameters[5 + m*10][0] + stepM5;
                            homography = MatrixOperations.multiplyMatrices(leftMatrix, homographyM, false, false);
                        }
                        double wPlusM5 = homography[2][0]*uaBase + homography[2][1]*vaBase + homography[2][2];
                        double ubPlusM5 = ((homography[0][0]*uaBase + homography[0][1]*vaBase + homography[0][2])/wPlusM5 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbPlusM5 = ((homography[1][0]*uaBase + homography[1][1]*vaBase + homography[1][2])/wPlusM5 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        if(m == anchorFrame){
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homographyM[1][0] = parameters[5 + m*10][0] - stepM5;
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            double[][] leftMatrix = MatrixOperations.invertMatrix(homographyL);
                            homographyM[1][0] = parameters[5 + m*10][0] - stepM5;
                            homography = MatrixOperations.multiplyMatrices(leftMatrix, homographyM, false, false);
                        }
                        double wMinusM5 = homography[2][0]*uaBase + homography[2][1]*vaBase + homography[2][2];
                        double ubMinusM5 = ((homography[0][0]*uaBase + homography[0][1]*vaBase + homography[0][2])/wMinusM5 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbMinusM5 = ((homography[1][0]*uaBase + homography[1][1]*vaBase + homography[1][2])/wMinusM5 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        jacobian[(start + i)*2][5 + m*10] = (ubPlusM5 - ubMinusM5)/(2.0*stepM5);
                        jacobian[(start + i)*2 + 1][5 + m*10] = (vbPlusM5 - vbMinusM5)/(2.0*stepM5);

                        // h22.
                        double stepM6 = parameters[6 + m*10][0]*epsilon;
                        if(stepM6 == 0.0){
                            stepM6 = epsilon/xScale;
                        }
                        if(m == anchorFrame){
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homographyM[1][0] = parameters[5 + m*10][0];
                            homographyM[1][1] = parameters[6 + m*10][0] + stepM6;
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            double[][] leftMatrix = MatrixOperations.invertMatrix(homographyL);
                            homographyM[1][0] = parameters[5 + m*10][0];
                            homographyM[1][1] = parameters[6 + m*10][0] + stepM6;
                            homography = MatrixOperations.multiplyMatrices(leftMatrix, homographyM, false, false);
                        }
                        double wPlusM6 = homography[2][0]*uaBase + homography[2][1]*vaBase + homography[2][2];
                        double ubPlusM6 = ((homography[0][0]*uaBase + homography[0][1]*vaBase + homography[0][2])/wPlusM6 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbPlusM6 = ((homography[1][0]*uaBase + homography[1][1]*vaBase + homography[1][2])/wPlusM6 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        if(m == anchorFrame){
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homographyM[1][1] = parameters[6 + m*10][0] - stepM6;
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            double[][] leftMatrix = MatrixOperations.invertMatrix(homographyL);
                            homographyM[1][1] = parameters[6 + m*10][0] - stepM6;
                            homography = MatrixOperations.multiplyMatrices(leftMatrix, homographyM, false, false);
                        }
                        double wMinusM6 = homography[2][0]*uaBase + homography[2][1]*vaBase + homography[2][2];
                        double ubMinusM6 = ((homography[0][0]*uaBase + homography[0][1]*vaBase + homography[0][2])/wMinusM6 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbMinusM6 = ((homography[1][0]*uaBase + homography[1][1]*vaBase + homography[1][2])/wMinusM6 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        jacobian[(start + i)*2][6 + m*10] = (ubPlusM6 - ubMinusM6)/(2.0*stepM6);
                        jacobian[(start + i)*2 + 1][6 + m*10] = (vbPlusM6 - vbMinusM6)/(2.0*stepM6);

                        // h23.
                        double stepM7 = parameters[7 + m*10][0]*epsilon;
                        if(stepM7 == 0.0){
                            stepM7 = epsilon/xScale;
                        }
                        if(m == anchorFrame){
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homographyM[1][1] = parameters[6 + m*10][0];
                            homographyM[1][2] = parameters[7 + m*10][0] + stepM7;
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            double[][] leftMatrix = MatrixOperations.invertMatrix(homographyL);
                            homographyM[1][1] = parameters[6 + m*10][0];
                            homographyM[1][2] = parameters[7 + m*10][0] + stepM7;
                            homography = MatrixOperations.multiplyMatrices(leftMatrix, homographyM, false, false);
                        }
                        double wPlusM7 = homography[2][0]*uaBase + homography[2][1]*vaBase + homography[2][2];
                        double ubPlusM7 = ((homography[0][0]*uaBase + homography[0][1]*vaBase + homography[0][2])/wPlusM7 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbPlusM7 = ((homography[1][0]*uaBase + homography[1][1]*vaBase + homography[1][2])/wPlusM7 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        if(m == anchorFrame){
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homographyM[1][2] = parameters[7 + m*10][0] - stepM7;
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            double[][] leftMatrix = MatrixOperations.invertMatrix(homographyL);
                            homographyM[1][2] = parameters[7 + m*10][0] - stepM7;
                            homography = MatrixOperations.multiplyMatrices(leftMatrix, homographyM, false, false);
                        }
                        double wMinusM7 = homography[2][0]*uaBase + homography[2][1]*vaBase + homography[2][2];
                        double ubMinusM7 = ((homography[0][0]*uaBase + homography[0][1]*vaBase + homography[0][2])/wMinusM7 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbMinusM7 = ((homography[1][0]*uaBase + homography[1][1]*vaBase + homography[1][2])/wMinusM7 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        jacobian[(start + i)*2][7 + m*10] = (ubPlusM7 - ubMinusM7)/(2.0*stepM7);
                        jacobian[(start + i)*2 + 1][7 + m*10] = (vbPlusM7 - vbMinusM7)/(2.0*stepM7);

                        // h31.
                        double stepM8 = parameters[8 + m*10][0]*epsilon;
                        if(stepM8 == 0.0){
                            stepM8 = epsilon/xScale;
                        }
                        if(m == anchorFrame){
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homographyM[1][2] = parameters[7 + m*10][0];
                            homographyM[2][0] = parameters[8 + m*10][0] + stepM8;
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            double[][] leftMatrix = MatrixOperations.invertMatrix(homographyL);
                            homographyM[1][2] = parameters[7 + m*10][0];
                            homographyM[2][0] = parameters[8 + m*10][0] + stepM8;
                            homography = MatrixOperations.multiplyMatrices(leftMatrix, homographyM, false, false);
                        }
                        double wPlusM8 = homography[2][0]*uaBase + homography[2][1]*vaBase + homography[2][2];
                        double ubPlusM8 = ((homography[0][0]*uaBase + homography[0][1]*vaBase + homography[0][2])/wPlusM8 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbPlusM8 = ((homography[1][0]*uaBase + homography[1][1]*vaBase + homography[1][2])/wPlusM8 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        if(m == anchorFrame){
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homographyM[2][0] = parameters[8 + m*10][0] - stepM8;
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            double[][] leftMatrix = MatrixOperations.invertMatrix(homographyL);
                            homographyM[2][0] = parameters[8 + m*10][0] - stepM8;
                            homography = MatrixOperations.multiplyMatrices(leftMatrix, homographyM, false, false);
                        }
                        double wMinusM8 = homography[2][0]*uaBase + homography[2][1]*vaBase + homography[2][2];
                        double ubMinusM8 = ((homography[0][0]*uaBase + homography[0][1]*vaBase + homography[0][2])/wMinusM8 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbMinusM8 = ((homography[1][0]*uaBase + homography[1][1]*vaBase + homography[1][2])/wMinusM8 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        jacobian[(start + i)*2][8 + m*10] = (ubPlusM8 - ubMinusM8)/(2.0*stepM8);
                        jacobian[(start + i)*2 + 1][8 + m*10] = (vbPlusM8 - vbMinusM8)/(2.0*stepM8);

                        // h32.
                        double stepM9 = parameters[9 + m*10][0]*epsilon;
                        if(stepM9 == 0.0){
                            stepM9 = epsilon/xScale;
                        }
                        if(m == anchorFrame){
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homographyM[2][0] = parameters[8 + m*10][0];
                            homographyM[2][1] = parameters[9 + m*10][0] + stepM9;
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            double[][] leftMatrix = MatrixOperations.invertMatrix(homographyL);
                            homographyM[2][0] = parameters[8 + m*10][0];
                            homographyM[2][1] = parameters[9 + m*10][0] + stepM9;
                            homography = MatrixOperations.multiplyMatrices(leftMatrix, homographyM, false, false);
                        }
                        double wPlusM9 = homography[2][0]*uaBase + homography[2][1]*vaBase + homography[2][2];
                        double ubPlusM9 = ((homography[0][0]*uaBase + homography[0][1]*vaBase + homography[0][2])/wPlusM9 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbPlusM9 = ((homography[1][0]*uaBase + homography[1][1]*vaBase + homography[1][2])/wPlusM9 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        if(m == anchorFrame){
                            homography = MatrixOperations.invertMatrix(homographyL);
                        } else if(l == anchorFrame){
                            homographyM[2][1] = parameters[9 + m*10][0] - stepM9;
                            homography = homographyM;
                        } else if(l != anchorFrame && m != anchorFrame){
                            double[][] leftMatrix = MatrixOperations.invertMatrix(homographyL);
                            homographyM[2][1] = parameters[9 + m*10][0] - stepM9;
                            homography = MatrixOperations.multiplyMatrices(leftMatrix, homographyM, false, false);
                        }
                        double wMinusM9 = homography[2][0]*uaBase + homography[2][1]*vaBase + homography[2][2];
                        double ubMinusM9 = ((homography[0][0]*uaBase + homography[0][1]*vaBase + homography[0][2])/wMinusM9 - xcArray[l])/dbCurrent
                                + xcArray[l];
                        double vbMinusM9 = ((homography[1][0]*uaBase + homography[1][1]*vaBase + homography[1][2])/wMinusM9 - ycArray[l])/dbCurrent
                                + ycArray[l];
                        jacobian[(start + i)*2][9 + m*10] = (ubPlusM9 - ubMinusM9)/(2.0*stepM9);
                        jacobian[(start + i)*2 + 1][9 + m*10] = (vbPlusM9 - vbMinusM9)/(2.0*stepM9);

                    } // End if m != anchorFrame

                }// next i.
                // Same offset advance as in the residual loop, which keeps residual rows and
                // Jacobian rows aligned.
                start += inputPointsA[j].length;

            }// Next j.
     
            if(isCancelled()){
                return null;
            }

            // Compute the trust region step.
            double[][] gradient = MatrixOperations.multiplyMatrices(MatrixOperations.transpose(jacobian), functValue, false, false);
            // g = Jᵀf is the gradient of the cost with respect to a step δ applied as p - δ;
            // gradientSquare is gᵀg, held as a 1x1 matrix.
            double[][] gradientTransposed = MatrixOperations.transpose(gradient);
            double[][] gradientSquare = MatrixOperations.multiplyMatrices(gradientTransposed, gradient, false, false);
            // Quadratic-model matrix B; it has to be numParams by numParams for the products below
            // and for invertMatrix.
            double[][] jtjMatrix = MatrixOperations.multiplyMatrices(jacobian, null, true, false);
            // gᵀBg, the model's curvature along g.
            double[][] curvature = MatrixOperations.multiplyMatrices(gradientTransposed,
                    MatrixOperations.multiplyMatrices(jtjMatrix, gradient, false, false), false, false);

            // Steepest descent step.
            double[][] theta = new double[parameters.length][1];
            for(int i = 0; i < parameters.length; i++){
                // Cauchy step, the minimiser of the quadratic model along the gradient direction,
                // with length (gᵀg/gᵀBg)·|g|. A zero curvature makes the factor infinite or NaN.
                theta[i][0] = -(gradientSquare[0][0]/curvature[0][0])*gradient[i][0];
            }

            // Length of the Cauchy step, compared with the radius rho.
            double norm2 = DistanceUtils.normOfFirstColumn(theta);
 
            boolean done = true;
            // A null from invertMatrix is taken to mean B is singular, and then only the
            // steepest-descent step is used.
            double[][] jMatrix = MatrixOperations.invertMatrix(jtjMatrix);
            if(jMatrix == null)done = false;
            double[][] newIncrement = new double[parameters.length][1];
            if(done){
                
                // Gauss-Newton step.
                double[][] gaussNewton = MatrixOperations.multiplyMatrices(jMatrix, gradient, false, false);
                // Gauss-Newton step -B⁻¹g, the minimiser of the quadratic model in δ.
                for(int i = 0; i < parameters.length; i++){
                    gaussNewton[i][0] = -gaussNewton[i][0];
                }
              
                if(isCancelled()){
                    return null;
                }

                // The Cauchy step already reaches the boundary, so it is shortened to length rho
                // in the same direction. Example: norm2 = 0.004 and rho = 0.001 give factor 0.25.
                if(norm2 >= rho){
                
                    double factor = rho/norm2;// Project onto border.
                    for(int i = 0; i < parameters.length; i++){
                        newIncrement[i][0] = factor*theta[i][0];
                    }
                } else {
                
                    // Inside the region, the step moves from the Cauchy point toward the
                    // Gauss-Newton point along p2.
                    double[][] p2 = new double[parameters.length][1];
                    for(int i = 0; i < parameters.length; i++){
                        p2[i][0] = gaussNewton[i][0] - theta[i][0];
                    }
                    // sigma - 1 is the fraction of p2 that is added: the leftover radius over
                    // |p2|, capped at 1 so the step never passes the Gauss-Newton point. Example:
                    // rho = 0.001, norm2 = 0.0004 and |p2| = 0.0012 give sigma = 1.5, so half of
                    // p2 is added. With |p2| = 0.0003 the cap yields the full Gauss-Newton step.
                    double sigma = (rho - norm2)/DistanceUtils.normOfFirstColumn(p2) + 1.0;
                    if(sigma > 2.0)sigma = 2.0;
                    for(int i = 0; i < parameters.length; i++){
                        newIncrement[i][0] = theta[i][0] + (sigma - 1.0)*p2[i][0];
                    }
                    p2 = null;

                }// Now have an updated increment vector.

           } else {
               
               if(isCancelled()){
                   return null;
               }

               // Without a Gauss-Newton step, the Cauchy step is clipped to rho when too long and
               // used as it is otherwise.
               if(norm2 >= rho){
               
                    double factor = rho/norm2;// Project onto border.
                    for(int i = 0; i < parameters.length; i++){
                        newIncrement[i][0] = factor*theta[i][0];
                    }
                
               }else {
               
                    double factor = 1.0;
                    for(int i = 0; i < parameters.length; i++){
                        newIncrement[i][0] = factor*theta[i][0];
                    }
               }
              
           }

            // Predict change in objective function.
            double[][] incrementTransposed = MatrixOperations.transpose(newIncrement);
            // For p_new = p - δ, the model predicts a cost change of gᵀδ + ½δᵀBδ; these two
            // products are its terms.
            double[][] linearTerm = MatrixOperations.multiplyMatrices(incrementTransposed, gradient, false, false);
            double[][] quadraticTerm = MatrixOperations.multiplyMatrices(incrementTransposed,
                    MatrixOperations.multiplyMatrices(jtjMatrix, newIncrement, false, false), false, false);

            // The negated model change, i.e. the predicted reduction, which is positive for a
            // useful step.
            double predictDiff =  -linearTerm[0][0] - 0.5*quadraticTerm[0][0];
 
            // Update parameter matrix.
            double[][] newParameters = new double[parameters.length][parameters[0].length];
            for(int i = 0; i < newIncrement.length; i++){
                // Subtracting δ is the update the model assumes. Because the residual is observed
                // minus predicted and J is taken of the predicted point, this sign moves the
                // predictions toward the observations.
                newParameters[i][0] = parameters[i][0] - newIncrement[i][0];
            }
           
            if(isCancelled()){
             return null;
            }

           // Ratio of actual to predicted change in cost.
           double eRho = (computeCost(inputPointsA, inputPointsB,
            parameters, h33Array, xcArray, ycArray, cArray,pairs,starIndexMap,anchorFrame) 
            -
           computeCost(inputPointsA, inputPointsB, 
           newParameters, h33Array, xcArray, ycArray, cArray,pairs,starIndexMap,anchorFrame))/predictDiff; 

             // Ratio of actual to predicted reduction; computeCost uses the same half sum of
             // squares as the model. Above 0.25 the step is accepted, and above 0.75 the radius
             // also doubles. A zero predictDiff gives an infinite or NaN ratio; a NaN fails this
             // test and counts as a rejection.
             if(eRho > 0.25){
           
                 rms = computeRmsError(inputPointsA, inputPointsB,
                 newParameters, h33Array, xcArray, ycArray, cArray ,pairs,starIndexMap,anchorFrame);
                 if(eRho > 0.75){
                      rho *= 2.0; // Successful reduction expand trust region.
                 }
                 // Replaces the vector reference; the old array is no longer used.
                 parameters = newParameters;
                 
                 // Dividing by sx reports the RMS in input units, while rms itself stays in scaled
                 // units for the stopping test.
                 ConsolePanel.writeLine("Multiple View Uncalibrated Simple DDC Full , Not Same Camera: iteration "
                + k + " RMS " + TalbeVik.numberFormat.format(rms/sx)); 

                // Stopping criterium.
                if(Math.abs((rms - oldRms)/rms) < 0.000001){
                    // A relative RMS change below 1e-6 ends the loop. Example: going from 0.5 to
                    // 0.4999996 is a relative change of 8e-7, so the fit stops.
                    ConsolePanel.writeLine("Multiple View Uncalibrated Simple DDC Full, Not Same Camera: iteration "
                + k + " convergence criterium reached"); 

                    break;
                 }

                } else {// reduce trust region size and try again.
                
                        ConsolePanel.writeLine("Multiple View Uncalibrated Simple DDC Full, Not Same Camera: iteration "
                + k + " decreasing trust region size"); 
                        // The parameters stay as they were; only the radius shrinks.
                        rho /= 2.0;
                        // From the initial 0.001, ten halvings with no doubling in between give
                        // about 9.8e-7, below this limit, which ends the loop.
                        if(rho  < 0.000001){
                            
                            ConsolePanel.writeLine("Multiple View Uncalibrated Simple DDC Full, Not Same Camera: iteration "
                            + k + " convergence criterium reached"); 

                            break;
                        }
                
                }

      } // End for k.

        // Renormalise parameters.
        double[][] finalParameters = new double[parameters.length][1];
        // Converts centres and half diagonals back to input units in place. k1 and k2 need no
        // conversion, because r divides a distance by the half diagonal and both scale by the same
        // factor.
        for(int i = 0; i < numFrames; i++){
            xcArray[i] /= sx;
            ycArray[i] /= sx;
            cArray[i]  /= sx;
            finalParameters[0 + i*10][0] = parameters[0 + i*10][0];
            finalParameters[1 + i*10][0] = parameters[1 + i*10][0];

            // The last compact frame has no homography block, matching the parameter layout.
            if(i != numFrames-1){

            homography = new double[3][3];

            homography[0][0] = parameters[2+ i*10][0]; homography[0][1] = parameters[3+ i*10][0];
            homography[0][2] = parameters[4+ i*10][0]; homography[1][0] = parameters[5+ i*10][0];
            homography[1][1] = parameters[6+ i*10][0]; homography[1][2] = parameters[7+ i*10][0];
            homography[2][0] = parameters[8+ i*10][0]; homography[2][1] = parameters[9+ i*10][0];
            homography[2][2] = h33Array[i];

            SimpleMatrix theMatrix = new SimpleMatrix(homography);
            homography = null;
           
            // S⁻¹·H·S undoes the seeding conversion: entry (r, c) becomes h_rc·s_c/s_r. h33 is
            // left as it was by this, and h33Array is refreshed from the result.
            SimpleMatrix inputMatrix = scaleTransformInverseMatrix.mult(theMatrix).mult(scaleTransformMatrix);
            
            double[][] theHomography = MatrixOperations.simpleMatrixToArray(inputMatrix);
            inputMatrix = null;
           
            finalParameters[2+ i*10][0] = theHomography[0][0]; 
            finalParameters[3+ i*10][0] = theHomography[0][1];
            finalParameters[4+ i*10][0] = theHomography[0][2]; 
            finalParameters[5+ i*10][0] = theHomography[1][0];
            finalParameters[6+ i*10][0] = theHomography[1][1]; 
            finalParameters[7+ i*10][0] = theHomography[1][2];
            finalParameters[8+ i*10][0] = theHomography[2][0]; 
            finalParameters[9+ i*10][0] = theHomography[2][1];

           // Final h33.
           h33Array[i] = theHomography[2][2];

           theMatrix = null;
           theHomography = null;

           }

        }// next i.

        // Final RMS on the unscaled points.
        inputPointsA = new double[pairs.length][][];
        inputPointsB = new double[pairs.length][][];
        
        // The final RMS uses the caller's original point arrays, already in input units, so unlike
        // the iteration log it needs no division by sx.
        for(int i = 0; i < pairs.length; i++){

           inputPointsA[i] = (double[][])(pairs[i][6]);
           inputPointsB[i] = (double[][])(pairs[i][7]);
        
        }

        // Every argument is now in input units: the centres and half diagonals were divided by sx
        // and the homographies converted back.
        rms = computeRmsError(inputPointsA, inputPointsB,
        finalParameters, h33Array, xcArray, ycArray, cArray,pairs,starIndexMap,anchorFrame);
       
        inputPointsA = null; inputPointsB = null;
        

        // Four slots: per-star parameter rows, RMS, match count and per-star transforms. Both
        // per-star arrays have numStars+1 rows indexed by star index.
        Object[] output = new Object[4];
        double[][] xFinal = new double[numStars + 1][];
        double[][][] transforms = new double[numStars + 1][][];
        for(int i = 0; i <= numStars; i++){

           // An unmatched star copies the ten LensDistortion.IDENTITY_PARAMS values and gets an
           // identity transform.
           if(starIndexMap[i] == 0){// No point correspondence.
           xFinal[i] = new double[11];  
           xFinal[i][0] = LensDistortion.IDENTITY_PARAMS[0];
           xFinal[i][1] = LensDistortion.IDENTITY_PARAMS[1];
           xFinal[i][2] = LensDistortion.IDENTITY_PARAMS[2];
           xFinal[i][3] = LensDistortion.IDENTITY_PARAMS[3];
           xFinal[i][4] = LensDistortion.IDENTITY_PARAMS[4];
           xFinal[i][5] = LensDistortion.IDENTITY_PARAMS[5];
           xFinal[i][6] = LensDistortion.IDENTITY_PARAMS[6];
           xFinal[i][7] = LensDistortion.IDENTITY_PARAMS[7];
           xFinal[i][8] = LensDistortion.IDENTITY_PARAMS[8];
           xFinal[i][9] = LensDistortion.IDENTITY_PARAMS[9];
           // Slot 10 stores the star index in every row, matched or not.
           xFinal[i][10] = i;
           transforms[i] = new double[3][3];
           // Homography is identity matrix.
           transforms[i][0][0] = 1.0;  
           transforms[i][0][1] = 0.0;
           transforms[i][0][2] = 0.0; 
           transforms[i][1][0] = 0.0;
           transforms[i][1][1] = 1.0; 
           transforms[i][1][2] = 0.0;
           transforms[i][2][0] = 0.0; 
           transforms[i][2][1] = 0.0;
           transforms[i][2][2] = 1.0;
           

           }else{// Has point correspondences.

           // Get center coordinates and half diagonal.
           int k = starIndexMap[i] - 1;
           // Centre and half diagonal in input units for the star's compact frame.
           double xC = xcArray[k];
           double yC = ycArray[k];
           double r  = cArray[k];

           // Report results for this field.
           xFinal[i] = new double[11];
           // Slots 2, 4 and 6 hold the constant, r² and r⁴ coefficients of the scale factor used
           // in the residual model. Slot 9 holds the half diagonal that normalises r, and slots 3,
           // 5, 7 and 8 stay zero.
           xFinal[i][0] = xC;
           xFinal[i][1] = yC;
           xFinal[i][2] = 1.0 - finalParameters[0 + k*10][0] - finalParameters[1 + k*10][0];
           xFinal[i][4] = finalParameters[0 + k*10][0];
           xFinal[i][6] = finalParameters[1 + k*10][0];
           xFinal[i][9] = r;
           xFinal[i][10] = i;
           // Non-anchor frames report their fitted homography into the anchor frame; the anchor
           // reports the identity.
           if(k !=  anchorFrame){
          transforms[i] = new double[3][3];
          transforms[i][0][0] = finalParameters[2 + k*10][0]; 
          transforms[i][0][1]  = finalParameters[3 + k*10][0]; transforms[i][0][2]  = finalParameters[4 + k*10][0];
          transforms[i][1][0]  = finalParameters[5 + k*10][0]; transforms[i][1][1]  = finalParameters[6 + k*10][0]; 
          transforms[i][1][2]  = finalParameters[7 + k*10][0]; transforms[i][2][0]  = finalParameters[8 + k*10][0]; 
          transforms[i][2][1]  = finalParameters[9 + k*10][0]; transforms[i][2][2]  = h33Array[k];
       
          }else{

          transforms[i] = new double[3][3];
           // Reference homography is identity matrix.
          transforms[i][0][0] = 1.0;  transforms[i][0][1] = 0.0; transforms[i][0][2] = 0.0; 
          transforms[i][1][0] = 0.0; transforms[i][1][1] = 1.0;  transforms[i][1][2] = 0;
          transforms[i][2][0] = 0.0; transforms[i][2][1] = 0.0;  transforms[i][2][2] = 1;
           
          }
        }// End if else.

        }// next i 
 
         
        finalParameters = null;
        output[0] = xFinal;
        output[1] = rms;
        // Stored as an Integer by autoboxing; it counts matched points across all pairs, which the
        // final message calls star pairs.
        output[2] = totalPairs;
        
        output[3] = transforms;
         
        ConsolePanel.writeLine("Multiple View Uncalibrated Simple DDC Full , Not Same Camera: "
           + "final solution RMS : " + TalbeVik.numberFormat.format(rms) + " on " 
           + totalPairs + " star pairs");
           
        // Returned to doInBackground and from there becomes the SwingWorker result.
        return output;

}

/**
 * Root mean square distance between the observed and predicted second-field points, using the same
 * model as the residual loop: the square root of the summed squared x and y errors over the point
 * count. Example: errors (3, 4) on one point and (0, 0) on another give sqrt(25/2) ≈ 3.54. Units
 * follow the inputs, so scaled points give a scaled RMS.
 */
private static double computeRmsError(double[][][] inputPointsA, double[][][] inputPointsB, 
double[][] parameters, double[] h33Array, double[] xcArray, double[] ycArray, 
double[] cArray, Object[][] pairs, int[] starIndexMap,int anchorFrame){

        double ssr = 0;
        double[][] homography = new double[3][3];
        double[][] loadH = new double[3][3];
        double[][] loadH1 = new double[3][3];
        double[][] theH = new double[3][3];
        int start = 0;
         for(int j = 0; j < inputPointsA.length; j++){

                  // k is the second field and m the first, matching l and m in computeSolution.
                  int k = starIndexMap[(Integer)pairs[j][1]] -1; // The other star field.
                  int m = starIndexMap[(Integer)pairs[j][0]] -1;  
           
                  double dx = 1.0 - parameters[0+ k*10][0]-parameters[1+ k*10][0];
                  double dw = 1.0 - parameters[0+ m*10][0]-parameters[1+ m*10][0];

                  // Same three-way choice of the m-to-k map as the residual loop; loadH and loadH1
                  // are reused across pairs.
                  if(m == anchorFrame){//Reverse lookthrough.

                    loadH[0][0] = parameters[2+ k*10][0]; loadH[0][1] = parameters[3+ k*10][0]; loadH[0][2] = parameters[4+ k*10][0];
                    loadH[1][0] = parameters[5+ k*10][0]; loadH[1][1] = parameters[6+ k*10][0]; loadH[1][2] = parameters[7+ k*10][0];
                    loadH[2][0] = parameters[8+ k*10][0]; loadH[2][1] = parameters[9+ k*10][0]; loadH[2][2] = h33Array[k];

                    homography = MatrixOperations.invertMatrix(loadH);

                    }else if (k == anchorFrame){

                    loadH1[0][0] = parameters[2+ m*10][0]; loadH1[0][1] = parameters[3+ m*10][0]; loadH1[0][2] = parameters[4+ m*10][0];
                    loadH1[1][0] = parameters[5+ m*10][0]; loadH1[1][1] = parameters[6+ m*10][0]; loadH1[1][2] = parameters[7+ m*10][0];
                    loadH1[2][0] = parameters[8+ m*10][0]; loadH1[2][1] = parameters[9+ m*10][0]; loadH1[2][2] = h33Array[m];

                    homography = loadH1;
                    
                    }else if (k != anchorFrame && m != anchorFrame){//Double lookthrough.

                    loadH[0][0] = parameters[2+ k*10][0]; loadH[0][1] = parameters[3+ k*10][0]; loadH[0][2] = parameters[4+ k*10][0];
                    loadH[1][0] = parameters[5+ k*10][0]; loadH[1][1] = parameters[6+ k*10][0]; loadH[1][2] = parameters[7+ k*10][0];
                    loadH[2][0] = parameters[8+ k*10][0]; loadH[2][1] = parameters[9+ k*10][0]; loadH[2][2] = h33Array[k];

                    double[][] loadH0 = MatrixOperations.invertMatrix(loadH);

                    loadH1[0][0] = parameters[2+ m*10][0]; loadH1[0][1] = parameters[3+ m*10][0]; loadH1[0][2] = parameters[4+ m*10][0];
                    loadH1[1][0] = parameters[5+ m*10][0]; loadH1[1][1] = parameters[6+ m*10][0]; loadH1[1][2] = parameters[7+ m*10][0];
                    loadH1[2][0] = parameters[8+ m*10][0]; loadH1[2][1] = parameters[9+ m*10][0]; loadH1[2][2] = h33Array[m];

                    homography = MatrixOperations.multiplyMatrices(loadH0,loadH1,false,false);
                  }// End if else.

                 // Corrects the first point with m's distortion, maps it through the homography,
                 // and applies k's factor taken at the observed point, exactly as the residual
                 // loop does.
                 for(int i = 0; i < inputPointsA[j].length; i++){
                
                    double xa = inputPointsA[j][i][0] - xcArray[m];
                    double ya = inputPointsA[j][i][1] - ycArray[m];
                    double ra = Math.sqrt(xa*xa + ya*ya)/cArray[m];
                    double da = dw + parameters[0+ m*10][0]*ra*ra +
                    parameters[1+ m*10][0]*ra*ra*ra*ra;
                             
                    double ua = da*xa + xcArray[m]; 
                    double va = da*ya + ycArray[m];

                    double xb = inputPointsB[j][i][0] - xcArray[k];
                    double yb = inputPointsB[j][i][1] - ycArray[k];
                    double rb = Math.sqrt(xb*xb + yb*yb)/cArray[k];
                    double db = dx + parameters[0+ k*10][0]*rb*rb +
                    parameters[1+ k*10][0]*rb*rb*rb*rb;

                    double w  = homography[2][0]*ua + homography[2][1]*va + homography[2][2];
                    double ub = ((homography[0][0]*ua + homography[0][1]*va + homography[0][2])/w - xcArray[k])/db + xcArray[k];
                    double vb = ((homography[1][0]*ua + homography[1][1]*va + homography[1][2])/w - ycArray[k])/db + ycArray[k];
                  
                    double xDiff = inputPointsB[j][i][0] - ub;
                    double yDiff = inputPointsB[j][i][1] - vb;
                    ssr += xDiff*xDiff + yDiff*yDiff;

                 }// Next i
             // start ends as the total point count, which is the RMS denominator.
             start += inputPointsA[j].length;

        }// Next j 

        // computeSolution calls this only after its count check, so start is then larger than
        // numParams.
        return Math.sqrt(ssr / start);

}

/**
 * Half the sum of squared residuals over all points, the quantity whose change the quadratic model
 * predicts. For N points it equals N·RMS²/2: two points with an RMS of 2 give a cost of 4.
 */
private static double computeCost(double[][][] inputPointsA, double[][][] inputPointsB, 
double[][] parameters, double[] h33Array, double[] xcArray, double[] ycArray, 
double[] cArray, Object[][] pairs, int[] starIndexMap,int anchorFrame){

        double[][] homography = new double[3][3];
        double[][] loadH = new double[3][3];
        double[][] loadH1 = new double[3][3];
        double[][] theH = new double[3][3];
        double ssr = 0;
         for(int j = 0; j < inputPointsA.length; j++){

                  int k = starIndexMap[(Integer)pairs[j][1]] - 1; // The other star field.
                  int m = starIndexMap[(Integer)pairs[j][0]] - 1;  
           
                  double dx = 1.0 - parameters[0+ k*10][0]-parameters[1+ k*10][0];
                  double dw = 1.0 - parameters[0+ m*10][0]-parameters[1+ m*10][0];

                  // Same homography selection as computeRmsError; no row offset is needed because
                  // only the total is kept.
                  if(m== anchorFrame){//Reverse lookthrough.

                    loadH[0][0] = parameters[2+ k*10][0]; loadH[0][1] = parameters[3+ k*10][0]; loadH[0][2] = parameters[4+ k*10][0];
                    loadH[1][0] = parameters[5+ k*10][0]; loadH[1][1] = parameters[6+ k*10][0]; loadH[1][2] = parameters[7+ k*10][0];
                    loadH[2][0] = parameters[8+ k*10][0]; loadH[2][1] = parameters[9+ k*10][0]; loadH[2][2] = h33Array[k];

                    homography = MatrixOperations.invertMatrix(loadH);

                  } else if (k == anchorFrame){

                    loadH1[0][0] = parameters[2+ m*10][0]; loadH1[0][1] = parameters[3+ m*10][0]; loadH1[0][2] = parameters[4+ m*10][0];
                    loadH1[1][0] = parameters[5+ m*10][0]; loadH1[1][1] = parameters[6+ m*10][0]; loadH1[1][2] = parameters[7+ m*10][0];
                    loadH1[2][0] = parameters[8+ m*10][0]; loadH1[2][1] = parameters[9+ m*10][0]; loadH1[2][2] = h33Array[m];

                    homography = loadH1;
                    
                  } else if (k != anchorFrame && m != anchorFrame){ //Double lookthrough.

                    loadH[0][0] = parameters[2+ k*10][0]; loadH[0][1] = parameters[3+ k*10][0]; loadH[0][2] = parameters[4+ k*10][0];
                    loadH[1][0] = parameters[5+ k*10][0]; loadH[1][1] = parameters[6+ k*10][0]; loadH[1][2] = parameters[7+ k*10][0];
                    loadH[2][0] = parameters[8+ k*10][0]; loadH[2][1] = parameters[9+ k*10][0]; loadH[2][2] = h33Array[k];

                    double[][] loadH0 = MatrixOperations.invertMatrix(loadH);

                    loadH1[0][0] = parameters[2+ m*10][0]; loadH1[0][1] = parameters[3+ m*10][0]; loadH1[0][2] = parameters[4+ m*10][0];
                    loadH1[1][0] = parameters[5+ m*10][0]; loadH1[1][1] = parameters[6+ m*10][0]; loadH1[1][2] = parameters[7+ m*10][0];
                    loadH1[2][0] = parameters[8+ m*10][0]; loadH1[2][1] = parameters[9+ m*10][0]; loadH1[2][2] = h33Array[m];

                    homography = MatrixOperations.multiplyMatrices(loadH0,loadH1,false,false);
                  }// End if else.

                 for(int i = 0; i < inputPointsA[j].length; i++){
                
                    double xa = inputPointsA[j][i][0] - xcArray[m];
                    double ya = inputPointsA[j][i][1] - ycArray[m];
                    double ra = Math.sqrt(xa*xa + ya*ya)/cArray[m];
                    double da = dw + parameters[0+ m*10][0]*ra*ra +
                    parameters[1+ m*10][0]*ra*ra*ra*ra;
                             
                    double ua = da*xa + xcArray[m]; 
                    double va = da*ya + ycArray[m];

                    double xb = inputPointsB[j][i][0] - xcArray[k];
                    double yb = inputPointsB[j][i][1] - ycArray[k];
                    double rb = Math.sqrt(xb*xb + yb*yb)/cArray[k];
                    double db = dx + parameters[0+ k*10][0]*rb*rb +
                    parameters[1+ k*10][0]*rb*rb*rb*rb;

                    double w  = homography[2][0]*ua + homography[2][1]*va + homography[2][2];
                    double ub = ((homography[0][0]*ua + homography[0][1]*va + homography[0][2])/w - xcArray[k])/db + xcArray[k];
                    double vb = ((homography[1][0]*ua + homography[1][1]*va + homography[1][2])/w - ycArray[k])/db + ycArray[k];
                  
                    double xDiff = inputPointsB[j][i][0] - ub;
                    double yDiff = inputPointsB[j][i][1] - vb;
                    ssr = ssr + xDiff*xDiff + yDiff*yDiff;

                 }// Next i

        }// Next j 
        // The factor ½ matches predictDiff, so the ratio in computeSolution compares quantities on
        // the same scale.
        return 0.5*ssr;

}


/**
 * SwingWorker calls done on the Event Dispatch Thread after the background work finishes or is
 * cancelled; afterwards this worker no longer holds the pair data or the homography array.
 */
@Override
public void done(){

pairs = null;
homographies = null;
}

/**
 * Runs on the SwingWorker background thread; its return value is what get() yields.
 */
@Override
protected Object doInBackground(){
return computeSolution();
}
 
}
