/*
 * Fits 2D point-correspondence mappings by linear least squares and evaluates them: a
 * four-parameter similarity, a six-parameter affine map, and full bivariate polynomials of degree
 * two through eight, each solved as X = A⁺·B with a pseudo-inverse from MatrixOperations. Every
 * fit returns one flat coefficient array whose length alone identifies the model (6, 12, 20, 30,
 * 42, 56, 72 or 90), and applyTransform dispatches on that length, so each fitter's monomial order
 * must match its evaluator's. The polynomial fitters scale source monomials and destination
 * coordinates before solving and fold those scales back into the coefficients, so results apply to
 * raw coordinates. fitBestDegree sits on top: it picks a model from the pair count and a label,
 * then fits, evaluates and RMS-scores successive degrees until a lower degree wins. All methods
 * are static and share no state between calls.
 */
package unnamed;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * Utility class for fitting 2D transformation models to point correspondences.
 *
 * <p>Supports a similarity transformation and transformations of increasing polynomial degree:
 * affine (degree 1), quadratic (degree 2), cubic (degree 3), quartic (degree 4), quintic (degree 5),
 * sextic (degree 6), septic (degree 7), and octic (degree 8) polynomials. All fits solve the
 * linear system with a pseudo-inverse; the polynomial fits of degree 2 and higher also scale
 * the source and destination points before solving.
 *
 * <p>The class includes automatic degree selection based on point count and RMS error comparison:
 * a higher-degree model is only kept when its RMS error is not larger than that of the next
 * lower degree.
 */
public class TransformFitter {

    /**
     * Fits a transformation model to point correspondences with adaptive degree selection.
     *
     * <p>The method selects an appropriate degree based on the number of points
     * and compares RMS errors between consecutive degrees. The lower-degree model is returned
     * as soon as its RMS error is smaller than that of the next higher degree.
     *
     * @param src source points as [x, y] pairs
     * @param dst destination points corresponding to source points
     * @param degree the requested model ("similarityDegree", "affine degree", "2nd degree" ... "8th degree")
     * @return transformation coefficients as a 1D array, or null if the fit fails
     */

    public static double[] fitBestDegree(double[][] src, double[][] dst, String degree) {
        // Returns null when there are fewer than two pairs or no label. The single | evaluates
        // both operands, which is harmless here once src is non-null. src and dst must have equal
        // length: each fitter sizes A from src and B from dst, and the product A⁺·B needs A's row
        // count to match B's.
        if (src.length < 2 | degree == null) return null;

        // Exactly two pairs always give a similarity fit whatever the label, because their four
        // equations match the four similarity unknowns. The "similarityDegree" label forces a
        // similarity at any larger count too. Since this test runs first, "affine degree" with
        // only two points still yields a similarity.
        if((src.length >= 2 && src.length <  3) | degree.equals("similarityDegree")) {
            // The result is already in the six-entry affine layout, so callers evaluate it through
            // applyTransform exactly like an affine fit.
            return fitSimilarity(src,dst);
        }


        // Three to eleven pairs always give an affine fit, ignoring any higher-degree label.
        // "affine degree" forces affine at any count of three or more. Example: eleven pairs give
        // 22 equations for 6 unknowns; the quadratic branch below is first entered at 12 pairs.
        if((src.length >= 3 && src.length <  12) | degree.equals("affine degree")) {
            return fitAffine(src,dst);
        }


        else if(src.length >= 12){
            // From 12 pairs the quadratic is always fitted first. Twelve is its full coefficient
            // count, so the system has at least 24 equations for 12 unknowns. Every later
            // threshold in this method likewise equals that degree's coefficient count.
            double[] quadCoeffs = fitQuadratic(src, dst);
            // A null quadratic, from a failed pseudo-inverse or a singular destination scale,
            // falls back to affine instead of returning null.
            if(quadCoeffs == null){
                return fitAffine(src,dst);
            }

            // The "2nd degree" label returns the quadratic at once, with no RMS comparison against
            // any other degree.
            if (degree.equals("2nd degree")) {
                return  quadCoeffs;
            }


            // From 20 pairs the cubic competes with the quadratic. Every later stage repeats one
            // pattern: fit, predict every source point with applyTransform, score the predictions
            // against dst with DistortionUtils.computeRmsError, and compare with the previous
            // degree's score. With 12 to 19 pairs the else at the end of this block returns the
            // quadratic.
            if (src.length >= 20) {
                // One [x, y] row per source point; applyTransform writes into it in place, so it
                // needs src.length rows before the call.
                double[][] quadPred = new double[src.length][2];
                applyTransform(quadCoeffs, src, quadPred);
                // The quadratic's RMS error over all pairs, the baseline the cubic must match or
                // beat.
                double quadRMS = DistortionUtils.computeRmsError(quadPred, dst);
                // The prediction array is not read again; only the scalar score is carried
                // forward.
                quadPred = null;

                // The cubic is fitted on the same pairs; a null cubic keeps the quadratic on the
                // next line.
                double[] cubicCoeffs = fitCubic(src, dst);

                if (cubicCoeffs == null) return quadCoeffs;

                double[][] cubicPred = new double[src.length][2];
                applyTransform(cubicCoeffs, src, cubicPred);
                double cubicRMS = DistortionUtils.computeRmsError(cubicPred, dst);
                cubicPred = null;

                // Strict less-than: the lower degree wins only when its error is strictly smaller,
                // so a tie, for example both fits exact at RMS 0.0, moves on to the higher degree.
                // Every later comparison uses the same rule, so the climb stops at the first
                // degree whose successor scores worse.
                if (quadRMS < cubicRMS ) {
                    return  quadCoeffs;
                }

                else if (degree.equals("3rd degree")) {
                    // Reached only when the cubic scored no worse than the quadratic. "3rd degree"
                    // then stops the climb here; had the quadratic won, the label would not have
                    // mattered.
                    return   cubicCoeffs;
                }

                else if (src.length >= 30) {
                    // From 30 pairs the quartic competes with the cubic. Example: with 25 pairs
                    // this test fails and the else near the end returns the cubic without fitting
                    // a quartic.
                    double[] quarticCoeffs = fitQuartic(src, dst);

                    // A failed quartic keeps the cubic, which has already tied or beaten the
                    // quadratic.
                    if (quarticCoeffs == null) return cubicCoeffs;

                    double[][] quarticPred = new double[src.length][2];
                    applyTransform(quarticCoeffs, src, quarticPred);
                    // The quartic's score becomes the baseline the quintic must match or beat in
                    // the next stage.
                    double quarticRMS = DistortionUtils.computeRmsError(quarticPred, dst);
                    quarticPred = null;

                    // Same strict rule: the cubic is kept only when its error is strictly below
                    // the quartic's.
                    if (cubicRMS < quarticRMS ) {
                        return   cubicCoeffs;
                    }

                    else if (degree.equals("4th degree")) {
                        // "4th degree" ends the climb once the quartic has tied or beaten the
                        // cubic.
                        return   quarticCoeffs;
                    }

                    else if (src.length >= 42) {
                        // From 42 pairs the quintic is tried. Example with 50 pairs and label "8th
                        // degree": quadratic, cubic and quartic are fitted and compared in turn;
                        // the quintic is tried because 50 ≥ 42; since 50 < 56 no sextic is fitted,
                        // so the quintic is returned if it tied or beat the quartic.
                        double[] quinticCoeffs = fitQuintic(src, dst);

                        // A failed quintic returns the quartic, the best model found so far.
                        if(quinticCoeffs == null) return quarticCoeffs;

                        double[][] quinticPred = new double[src.length][2];
                        applyTransform(quinticCoeffs, src, quinticPred);
                        double quinticRMS = DistortionUtils.computeRmsError(quinticPred, dst);
                        quinticPred = null;

                       // The quartic is kept only when its error is strictly below the quintic's.
                       if (quarticRMS < quinticRMS) {
                            return   quarticCoeffs;
                        }
                       else if (degree.equals("5th degree")) {
                          // "5th degree" stops here once the quintic has tied or beaten the
                          // quartic.
                          return    quinticCoeffs;
                       }

                       else if (src.length >= 56) {
                           // From 56 pairs the sextic, with 56 coefficients, is tried against the
                           // quintic.
                           double[] sexticCoeffs = fitSextic(src, dst);

                           // A failed sextic returns the quintic.
                           if(sexticCoeffs == null) return quinticCoeffs;

                           double[][] sexticPred = new double[src.length][2];
                           applyTransform(sexticCoeffs, src, sexticPred);
                           double sexticRMS = DistortionUtils.computeRmsError(sexticPred, dst);
                           sexticPred = null;

                           // The quintic wins only with a strictly smaller RMS error than the
                           // sextic.
                           if (quinticRMS < sexticRMS ) {
                               return  quinticCoeffs;
                           }
                           else if (degree.equals("6th degree")) {
                               // "6th degree" stops here once the sextic has tied or beaten the
                               // quintic.
                               return  sexticCoeffs;
                           }

                           else if (src.length >= 72) {
                               // From 72 pairs the septic, with 72 coefficients, is tried against
                               // the sextic.
                               double[] septicCoeffs = fitSeptic(src, dst);

                               // A failed septic returns the sextic.
                               if(septicCoeffs == null) return sexticCoeffs;

                               double[][] septicPred = new double[src.length][2];
                               applyTransform(septicCoeffs, src, septicPred);
                               double septicRMS = DistortionUtils.computeRmsError(septicPred, dst);
                               septicPred = null;

                               // The sextic wins only with a strictly smaller RMS error than the
                               // septic.
                               if (sexticRMS < septicRMS ) {
                                   return  sexticCoeffs;
                               }
                               else if (degree.equals("7th degree")) {
                                   // "7th degree" stops here once the septic has tied or beaten
                                   // the sextic.
                                   return  septicCoeffs;
                               }


                               else if (src.length >= 90) {
                                   // From 90 pairs the octic, the highest degree this method fits,
                                   // is tried against the septic. Building its system allocates a
                                   // 180×90 matrix at the minimum count.
                                   double[] octicCoeffs = fitOctic(src, dst);

                                   // A failed octic returns the septic.
                                   if(octicCoeffs == null) return septicCoeffs;

                                   double[][] octicPred = new double[src.length][2];
                                   applyTransform(octicCoeffs, src, octicPred);
                                   double octicRMS = DistortionUtils.computeRmsError(octicPred, dst);
                                   octicPred = null;

                                   // The septic wins only with a strictly smaller RMS error than
                                   // the octic.
                                   if (septicRMS < octicRMS ) {
                                       return  septicCoeffs;
                                   }
                                   else if (degree.equals("8th degree")) {
                                       // The "8th degree" label and every other label both end
                                       // with the octic here, since no higher degree exists to
                                       // compare against.
                                       return  octicCoeffs;
                                   }
                                   else return  octicCoeffs;

                               }
                               else return  septicCoeffs;

                           }
                           else return   sexticCoeffs;

                       }
                       else return   quinticCoeffs;
                    }
                    else return  quarticCoeffs;
                }
                else return   cubicCoeffs;
            }
            else return quadCoeffs;

        }
        return null;
    }

    /**
     * Applies a transformation to a set of points.
     *
     * <p>Supports affine (6 coefficients), quadratic (12), cubic (20), quartic (30),
     * quintic (42), sextic (56), septic (72), and octic (90) transformations.
     * Returns immediately without modifying output points if input validation fails.
     *
     * @param coeffs transformation coefficients (6, 12, 20, 30, 42, 56, 72, or 90 elements)
     * @param points array of input points as [x, y] pairs
     * @param output array to store transformed points as [x, y] pairs
     */
    public static void applyTransform(double[] coeffs, double[][] points, double[][] output) {
        // Returns without writing when coeffs or points is null. output must hold at least
        // points.length rows of two entries each; nothing here checks it.
        if (coeffs == null | points == null) return;
        // The coefficient count alone selects the model. A length matching none of the eight
        // sizes, such as 4, falls through every branch and leaves output as it was, with no error
        // raised.
        int numCoeffs = coeffs.length;
        if(numCoeffs == 6) {
            // Similarity results also land here, because fitSimilarity stores its four parameters
            // in the six-entry affine layout.
            applyAffine(coeffs,points,output);
        }
        else if(numCoeffs == 12) {
            // Twelve entries: six per output axis, in the monomial order fitQuadratic builds.
            applyQuadratic(coeffs,points,output);
        }
        else if(numCoeffs == 20) {
            // Twenty entries: ten monomials of degree at most 3 per axis, constant included.
            applyCubic(coeffs,points,output);
        }

        else if(numCoeffs == 30) {
            // Thirty entries: fifteen monomials of degree at most 4 per axis.
            applyQuartic(coeffs,points,output);
        }
        else if(numCoeffs == 42) {
            // Forty-two entries: twenty-one monomials of degree at most 5 per axis.
            applyQuintic(coeffs,points,output);
        }
        else if(numCoeffs == 56) {
            // Fifty-six entries: twenty-eight monomials of degree at most 6 per axis.
            applySextic(coeffs,points,output);
        }
        else if(numCoeffs == 72) {
            // Seventy-two entries: thirty-six monomials of degree at most 7 per axis.
            applySeptic(coeffs,points,output);
        }
        else if(numCoeffs == 90) {
            // Ninety entries is 2×45, where 45 = (8+1)(8+2)/2 counts the monomials of degree at
            // most 8 including the constant; the same formula gives every size above, e.g.
            // (2+1)(2+2)/2 = 6 for the quadratic.
            applyOctic(coeffs,points,output);
        }
    }

    /**
     * Applies a transformation to a single point.
     *
     * <p>Supports affine (6 coefficients), quadratic (12), cubic (20), quartic (30),
     * quintic (42), sextic (56), septic (72), and octic (90) transformations.
     * Returns immediately without modifying output if input validation fails.
     *
     * @param coeffs transformation coefficients (6, 12, 20, 30, 42, 56, 72, or 90 elements)
     * @param input input point as [x, y]
     * @param output array to store transformed point as [x, y]
     */
    public static void applyTransform(double[] coeffs, double[] input, double[] output) {
        // Same checks and length dispatch as the array overload, for one point. output needs two
        // entries and is left untouched on a null argument or an unmatched length.
        if (coeffs == null | input == null) return;

        int numCoeffs = coeffs.length;
        if(numCoeffs == 6) {
            applyAffine(coeffs,input,output);
        }
        else if(numCoeffs == 12) {
            applyQuadratic(coeffs,input,output);
        }
        else if(numCoeffs == 20) {
            applyCubic(coeffs,input,output);
        }
        else if(numCoeffs == 30) {
            applyQuartic(coeffs,input,output);
        }
        else if(numCoeffs == 42) {
            applyQuintic(coeffs,input,output);
        }
        else if(numCoeffs == 56) {
            applySextic(coeffs,input,output);
        }
        else if(numCoeffs == 72) {
            applySeptic(coeffs,input,output);
        }
        else if(numCoeffs == 90) {
            applyOctic(coeffs,input,output);
        }
    }

    /**
     * Fits a similarity transformation to point correspondences using linear least squares.
     *
     * <p>The similarity model has 4 unknowns:
     * {@code x' = a*x + b*y + c, y' = -b*x + a*y + d}.
     * The result is returned in the 6-coefficient affine layout.
     *
     * @param src source points as [x, y] pairs
     * @param dst destination points corresponding to source points
     * @return coefficients as [a, b, c, -b, a, d], or null if the pseudo-inverse could not be computed
     */
    public static double[] fitSimilarity(double[][] src, double[][] dst) {
        // a*x + b*y + c = x'
        // a*y - b*x + d = y'

        // constructing A and b in Ax = b
        double[][] A = new double[2* src.length][4];

        // Each point adds two rows against the unknowns [a, b, c, d]: row 2i is the x' equation
        // [x, y, 1, 0] and row 2i+1 the y' equation [y, -x, 0, 1]. Because a and b appear in both
        // rows, the model allows only uniform scale, rotation and translation; two distinct points
        // give a square 4×4 system.
        for (int i = 0; i < src.length; i++) {
            A[2*i] [0] = src[i] [0];
            A[2*i] [1] = src[i] [1];
            A[2*i] [2] = 1;
            // Explicit zero; Java already zero-fills a new double array, so this assignment leaves
            // the matrix unchanged.
            A[2*i] [3]= 0;

            A[2*i+1] [0]= src[i] [1];
            // The minus sign encodes y' = a*y - b*x + d, so b enters the y' equation negated.
            // Example: point (2, 0) contributes the row [0, -2, 0, 1].
            A[2*i+1] [1]= -src[i] [0];
            A[2*i+1] [2]= 0;
            A[2*i+1] [3]= 1;
        }

        // Solve using the pseudo-inverse of A

        double[][] AInverse = MatrixOperations.pseudoInverse(A);
        // A null pseudo-inverse, the only failure this method checks, makes the whole fit return
        // null.
        if (AInverse == null) return null;
        // A is not read after this point.
        A = null;
        // Wrapped as an EJML SimpleMatrix so the solution is one matrix product.
        SimpleMatrix AInverseS = new SimpleMatrix(AInverse);

        // One target per equation row, so B has the same 2·n rows as A.
        double[][] B = new double [2* dst.length][1];

        // Even rows take target x and odd rows target y, matching A's row order; swapping them
        // would pair x targets with y equations.
        for (int i = 0; i < dst.length; i++) {
            B[2*i] [0] = dst[i] [0];
            B[2*i+1] [0] = dst[i] [1];
        }


        SimpleMatrix BS = new SimpleMatrix(B);
        // X = A⁺·B, the least-squares solution as a 4×1 column [a, b, c, d].
        SimpleMatrix X = AInverseS.mult(BS);
        B = null;
        double[][] c = MatrixOperations.simpleMatrixToArray(X);

        double[] coeffs = new double[6];
        // Unpacks into [a, b, c, -b, a, d] so applyAffine evaluates x' = a*x + b*y + c and y' =
        // -b*x + a*y + d. Example: a = 0, b = 1, c = d = 0 gives [0, 1, 0, -1, 0, 0], mapping (1,
        // 0) to (0, -1).
        coeffs[0] = c[0][0];
        coeffs[1] = c[1][0];
        coeffs[2] = c[2][0];
        // The translation d goes to index 5, leaving indices 3 and 4 for the derived
        // rotation-scale terms.
        coeffs[5] = c[3][0];
        // Indices 3 and 4 are copies derived from b and a, not separate unknowns; editing one
        // without its partner breaks the similarity form.
        coeffs[3] = -coeffs[1];
        coeffs[4] = coeffs[0];

        c = null;
        return coeffs;
    }



    /**
     * Fits an affine transformation to point correspondences using linear least squares.
     *
     * <p>Constructs the linear system for 2D affine registration and solves it using
     * a pseudo-inverse. The affine model has 6 degrees of freedom:
     * {@code x' = a*x + b*y + c, y' = d*x + e*y + f}.
     * Requires at least 3 non-collinear point pairs for a well-conditioned solution.
     *
     * @param src source points as [x, y] pairs (must have at least 3 points)
     * @param dst destination points corresponding to source points
     * @return affine coefficients as [a, b, c, d, e, f], or null if the pseudo-inverse could not be computed
     */
    public static double[] fitAffine(double[][] src, double[][] dst) {
        // Six unknowns in evaluation order [a, b, c, d, e, f]: three for the x' equation and three
        // for y'.
        int size = 6;
        // constructing A and b in Ax = b
        double[][] A = new double[2* src.length][size];

        // Row 2i is [x, y, 1, 0, 0, 0] and row 2i+1 is [0, 0, 0, x, y, 1]; the unset cells rely on
        // Java zero-filling the array. The x' and y' equations share no unknowns, so this is two
        // independent three-parameter fits stacked in one system. Three non-collinear points give
        // 6 equations for 6 unknowns.
        for (int i = 0; i < src.length; i++) {
            A[2*i] [0] = src[i] [0];
            A[2*i] [1] = src[i] [1];
            A[2*i] [2] = 1;

            A[2*i+1] [3]= src[i] [0];
            A[2*i+1] [4]= src[i] [1];
            A[2*i+1] [5]= 1;
        }

        // Solve using the pseudo-inverse of A

        double[][] AInverse = MatrixOperations.pseudoInverse(A);
        // A failed pseudo-inverse makes the fit return null; fitBestDegree passes that null
        // straight to its caller.
        if (AInverse == null) return null;
        // A is not read again once its pseudo-inverse exists.
        A = null;
        SimpleMatrix AInverseS = new SimpleMatrix(AInverse);

        // B has one row per equation row of A, 2·n in all.
        double[][] B = new double [2* dst.length][1];

        // Target x on even rows and target y on odd rows, matching A's interleaved rows.
        for (int i = 0; i < dst.length; i++) {
            B[2*i] [0] = dst[i] [0];
            B[2*i+1] [0] = dst[i] [1];
        }


        SimpleMatrix BS = new SimpleMatrix(B);
        // X = A⁺·B gives the 6×1 least-squares solution.
        SimpleMatrix X = AInverseS.mult(BS);
        B = null;

        double[][] c = MatrixOperations.simpleMatrixToArray(X);

        double[] coeffs = new double[size];
        // The unknown order already equals the layout applyAffine reads, so the column is copied
        // across unchanged.
        for (int i = 0; i < size; i++) {
            coeffs[i] = c[i] [0];
        }
        c = null;
        return coeffs;
    }

    /**
     * Applies an affine transformation to an array of 2D points.
     *
     * <p>Transforms each input point using the affine model:
     * {@code x' = coeffs[0]*x + coeffs[1]*y + coeffs[2], y' = coeffs[3]*x + coeffs[4]*y + coeffs[5]}.
     *
     * @param coeffs affine transformation coefficients [a, b, c, d, e, f]
     * @param src source points as [x, y] pairs
     * @param dst output array for transformed points (must be pre-allocated with same size as src)
     */
    public static void applyAffine(double[] coeffs, double[][] src, double[][] dst) {
        // dst needs at least src.length rows. src and dst must be distinct arrays: dst[i][0] is
        // written before the y' line reads src[i][0], so one array passed as both would feed the
        // new x' into y'.
        for (int i = 0; i < src.length; i++) {
            // Example: coeffs [1, 0, 5, 0, 1, -2] is a pure translation, mapping (3, 4) to (8, 2).
            dst[i][0] = coeffs[0]*src[i][0] + coeffs[1]*src[i][1] + coeffs[2];
            dst[i][1] = coeffs[3]*src[i][0] + coeffs[4]*src[i][1] + coeffs[5];
        }
    }

    /**
     * Applies an affine transformation to a single 2D point.
     *
     * <p>Transforms the input point using the affine model:
     * {@code x' = coeffs[0]*x + coeffs[1]*y + coeffs[2], y' = coeffs[3]*x + coeffs[4]*y + coeffs[5]}.
     *
     * @param coeffs affine transformation coefficients [a, b, c, d, e, f]
     * @param input input point as [x, y]
     * @param output array to store transformed point as [x, y]
     */
    public static void applyAffine(double[] coeffs, double[] input, double[] output) {
            // output[0] is written before input[0] is read again for y', so input and output must
            // be different arrays.
            output[0] = coeffs[0]*input[0] + coeffs[1]*input[1] + coeffs[2];
            output[1] = coeffs[3]*input[0] + coeffs[4]*input[1] + coeffs[5];
    }

    // quadratic registration

    /**
     * Fits a quadratic transformation to point correspondences using linear least squares.
     *
     * <p>The quadratic model has 12 coefficients:
     * {@code x' = a*x + b*y + c*x² + d*x*y + e*y² + f, y' = g*x + h*y + i*x²  + j*x*y + k*y² + l}.
     * Points are scaled before solving, and the system is solved using a pseudo-inverse.
     * Requires at least 6 point pairs for a solution.
     *
     * @param src source points as [x, y] pairs (must have at least 6 points)
     * @param dst destination points corresponding to source points
     * @return quadratic coefficients as a 12-element array, or null if the system is singular
     */
    public static double[] fitQuadratic(double[][] src, double[][] dst) {
        // size is the full unknown count and hsize the per-axis monomial count: x, y, x², xy, y²
        // and the constant.
        int size = 12;
        int hsize = size/2;

        // A zero-filled two-element array handed to DistortionUtils.meanDistanceTo for both src
        // and dst; it is not reset between the two calls.
        double[] centroid = new double[2];
        // The source scale s is the reciprocal of meanDistanceTo's result for src. Double division
        // by zero yields Infinity rather than throwing. Example: a result of 100 gives s = 0.01.
        double scalingFactorSrc = 1/DistortionUtils.meanDistanceTo(src, centroid);

        // scaling matrix for the monomial terms of the source points
        double[][] scalingMatrixS = new double[hsize][hsize];
        // Diagonal entry j is s raised to the degree of monomial j: s for x and y, s² for x², xy
        // and y², and 1 for the constant, since scaling x and y by s multiplies a degree-k term by
        // s^k. With s = 0.01 the x² entry is 0.0001.
        scalingMatrixS[0][0] = scalingFactorSrc;
        scalingMatrixS[1][1] = scalingFactorSrc;
        scalingMatrixS[2][2] = scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[3][3] = scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[4][4] = scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[5][5] = 1;

        // Kept as a SimpleMatrix because the same S is needed after solving to map the
        // coefficients back.
        SimpleMatrix sMatrix = new SimpleMatrix(scalingMatrixS);


        // One row of six monomials per source point.
        double[][] nSrcArr = new double[src.length][hsize];

        // Monomials in the fixed order x, y, x², xy, y², 1; applyQuadratic reads coefficients in
        // this same order, so reordering one without the other pairs coefficients with the wrong
        // terms.
        for (int i = 0; i < src.length; i++) {
            nSrcArr[i][0] = src[i][0];
            nSrcArr[i][1] = src[i][1];
            nSrcArr[i][2] = src[i][0]*src[i][0];
            nSrcArr[i][3] = src[i][0]*src[i][1];
            nSrcArr[i][4] = src[i][1]*src[i][1];
            nSrcArr[i][5] = 1;
        }

        // Applying the diagonal S to each raw monomial row gives the same values as forming
        // monomials from scaled points, so src itself is never scaled.
        double[][] nSrc = MatrixOperations.transformPoints(scalingMatrixS, nSrcArr);

        // The raw monomials and the array form of S are not used again; sMatrix still holds S.
        nSrcArr = null;
        scalingMatrixS = null;

        // The destination scale sd is the reciprocal of meanDistanceTo's result for dst, computed
        // with the same centroid array.
        double scalingFactorDst = 1/DistortionUtils.meanDistanceTo(dst, centroid);

        double[][] scalingMatrixD = new double[2][2];
        scalingMatrixD[0][0] = scalingFactorDst;
        scalingMatrixD[1][1] = scalingFactorDst;
        SimpleMatrix dMatrix = new SimpleMatrix(scalingMatrixD);
        SimpleMatrix dMatrixInv;
        // EJML's invert throws SingularMatrixException for a singular matrix; the fit turns that
        // into null, the same failure value as a failed pseudo-inverse.
        try {
            dMatrixInv = dMatrix.invert();
        } catch (SingularMatrixException e) {
            return null;
        }

        // A fresh copy of dst, so scaling below never touches the caller's points.
        double[][] nDst = new double[dst.length][2];

        for (int i = 0; i < dst.length; i++) {
            nDst[i][0] = dst[i][0];
            nDst[i][1] = dst[i][1];
        }

        // Each row now stands for D·p, the scaled target point.
        nDst = MatrixOperations.transformPoints(scalingMatrixD, nDst);

        scalingMatrixD = null;
        centroid = null;

        // Two equation rows per point and one column per unknown: a 2n×12 system.
        double[][] A = new double[2* nSrc.length][size];

        // Row 2i fills columns 0–5 and row 2i+1 columns 6–11 with the same scaled monomials; each
        // chained assignment writes one value into both. Unknowns 0–5 thus form the x' polynomial
        // and 6–11 the y' polynomial, and all other cells stay zero.
        for (int i = 0; i < nSrc.length; i++) {
            A[2*i] [0]  = A[2*i+1] [6]  = nSrc[i] [0];
            A[2*i] [1]  = A[2*i+1] [7]  = nSrc[i] [1];
            A[2*i] [2]  = A[2*i+1] [8]  = nSrc[i] [2];
            A[2*i] [3]  = A[2*i+1] [9]  = nSrc[i] [3];
            A[2*i] [4]  = A[2*i+1] [10] = nSrc[i] [4];
            A[2*i] [5]  = A[2*i+1] [11] = nSrc[i] [5];
        }

        nSrc = null;

        // Solve using the pseudo-inverse of A
        double[][] AInverse = MatrixOperations.pseudoInverse(A);
        // Returns null when the pseudo-inverse cannot be formed.
        if (AInverse == null) return null;
        A = null;
        SimpleMatrix AInverseS = new SimpleMatrix(AInverse);

        double[][] B = new double [2* nDst.length][1];

        // Scaled target x on even rows and scaled target y on odd rows, in A's row order.
        for (int i = 0; i < nDst.length; i++) {
            B[2*i] [0] = nDst[i] [0];
            B[2*i+1] [0] = nDst[i] [1];
        }

        nDst = null;

        SimpleMatrix BS = new SimpleMatrix(B);
        // X = A⁺·B, the 12×1 least-squares solution in scaled units.
        SimpleMatrix X = AInverseS.mult(BS);
        B = null;
        double[][] cC = MatrixOperations.simpleMatrixToArray(X);

        // Reshapes the column into a 2×6 matrix C: row 0 from unknowns 0–5 (x'), row 1 from 6–11
        // (y').
        double[][] c = new double[2][hsize];
        for (int i = 0; i < hsize; i++) {
            c[0][i] = cC[i] [0];
            c[1][i] = cC[i+ hsize] [0];
        }

        cC = null;


        SimpleMatrix C = new SimpleMatrix(c);
        // The solve found D·p ≈ C·(S·m); multiplying by D⁻¹ on the left and S on the right gives p
        // ≈ (D⁻¹·C·S)·m, coefficients for raw x and y. Entry (r, j) becomes C[r][j]·S[j][j]/sd.
        // Example: sd = 0.02, C[0][2] = 3 and S[2][2] = 0.0001 give 3·0.0001/0.02 = 0.015 for the
        // x² term of x'.
        SimpleMatrix Cnorm = dMatrixInv.mult(C);
        // The constant column's scale is 1, so the constant terms are only divided by sd: a scaled
        // constant of 2 with sd = 0.02 becomes 100.
        SimpleMatrix Creal = Cnorm.mult(sMatrix);
        double[][] cArr = MatrixOperations.simpleMatrixToArray(Creal);

        double[] coeffs = new double[size];
        // Row 0 goes to indices 0–5 and row 1 to 6–11, the 12-entry layout applyTransform
        // recognises.
        for (int i = 0; i < hsize; i++) {
            coeffs[i] = cArr[0][i];
            coeffs[i+ hsize] = cArr[1][i];
        }

        return coeffs;
    }

    /**
     * Applies a quadratic transformation to an array of 2D points.
     *
     * <p>Transforms each input point using the quadratic model with 12 coefficients.
     *
     * @param coefs quadratic transformation coefficients
     * @param src source points as [x, y] pairs
     * @param dst output array for transformed points
     */
    private static void applyQuadratic(double[] coefs, double[][] src, double[][] dst) {
        // x and y are copied into locals before any write, so the same array may be passed as src
        // and dst.
        for (int i = 0; i < src.length; i++) {
            double x = src[i][0];
            double y = src[i][1];
            // x' uses coefficients 0–5 in the order x, y, x², xy, y², constant, matching the
            // columns of fitQuadratic's system.
            dst[i][0] = coefs[0]*x + coefs[1]*y + coefs[2]*x*x + coefs[3]*x*y + coefs[4]*y*y + coefs[5];
            // y' uses coefficients 6–11 in the same term order.
            dst[i][1] = coefs[6]*x + coefs[7]*y + coefs[8]*x*x + coefs[9]*x*y + coefs[10]*y*y + coefs[11];
        }
    }

    /**
     * Applies a quadratic transformation to a single 2D point.
     *
     * <p>Transforms the input point using the quadratic model with 12 coefficients.
     *
     * @param coefs quadratic transformation coefficients
     * @param src source point as [x, y]
     * @param dst array to store transformed point as [x, y]
     */
    private static void applyQuadratic(double[] coefs, double[] src, double[] dst) {
        // Locals are read first, so src and dst may be the same two-entry array.
        double x = src[0];
        double y = src[1];
        // Example: coefs with 1 at index 0, 1 at index 7 and zeros elsewhere is the identity,
        // mapping (3, 4) to (3, 4).
        dst[0] = coefs[0]*x + coefs[1]*y + coefs[2]*x*x + coefs[3]*x*y + coefs[4]*y*y + coefs[5];
        dst[1] = coefs[6]*x + coefs[7]*y + coefs[8]*x*x + coefs[9]*x*y + coefs[10]*y*y + coefs[11];
    }

    /**
     * Fits a cubic transformation to point correspondences using linear least squares.
     *
     * <p>The cubic model has 20 coefficients, 10 per transformed dimension.
     * Points are scaled before solving, and the system is solved using a pseudo-inverse.
     * Requires at least 10 point pairs for an exact solution.
     *
     * @param src source points as [x, y] pairs (must have at least 10 points)
     * @param dst destination points corresponding to source points
     * @return cubic coefficients as a 20-element array, or null if the system is singular
     */
    public static double[] fitCubic(double[][] src, double[][] dst) {
        // Ten monomials per axis: two of degree 1, three of degree 2, four of degree 3, and the
        // constant.
        int size = 20;
        int hsize = size/2;

        double[] centroid = new double[2];
        // Same source scale s as in the quadratic fit, the reciprocal of meanDistanceTo's result
        // for src.
        double scalingFactorSrc = 1/DistortionUtils.meanDistanceTo(src, centroid);

        // Diagonal powers follow monomial degree: s at 0–1, s² at 2–4, s³ at 5–8. Example: s = 0.5
        // gives s³ = 0.125 for the x³, x²y, xy² and y³ columns.
        double[][] scalingMatrixS = new double[hsize][hsize];
        scalingMatrixS[0][0] = scalingFactorSrc;
        scalingMatrixS[1][1] = scalingFactorSrc;
        scalingMatrixS[2][2] = scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[3][3] = scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[4][4] = scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[5][5] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[6][6] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[7][7] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[8][8] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        // The constant column is never scaled.
        scalingMatrixS[9][9] = 1;

        SimpleMatrix sMatrix = new SimpleMatrix(scalingMatrixS);

        double[][] nSrcArr = new double[src.length][hsize];

        // Degree-3 terms follow the degree-2 block in the order x³, x²y, xy², y³; applyCubic uses
        // this exact order.
        for (int i = 0; i < src.length; i++) {
            nSrcArr[i][0] = src[i][0];
            nSrcArr[i][1] = src[i][1];
            nSrcArr[i][2] = src[i][0]*src[i][0];
            nSrcArr[i][3] = src[i][0]*src[i][1];
            nSrcArr[i][4] = src[i][1]*src[i][1];
            nSrcArr[i][5] = src[i][0]*src[i][0]*src[i][0];
            nSrcArr[i][6] = src[i][0]*src[i][0]*src[i][1];
            nSrcArr[i][7] = src[i][0]*src[i][1]*src[i][1];
            nSrcArr[i][8] = src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][9] = 1;
        }

        // Scaled monomial rows; the degree-3 columns shrink by s³ relative to raw values.
        double[][] nSrc = MatrixOperations.transformPoints(scalingMatrixS, nSrcArr);

        nSrcArr = null;
        scalingMatrixS = null;

        // Destination scale from the same centroid array as the source scale.
        double scalingFactorDst = 1/DistortionUtils.meanDistanceTo(dst, centroid);

        double[][] scalingMatrixD = new double[2][2];
        scalingMatrixD[0][0] = scalingFactorDst;
        scalingMatrixD[1][1] = scalingFactorDst;
        SimpleMatrix dMatrix = new SimpleMatrix(scalingMatrixD);
        SimpleMatrix dMatrixInv;
        try {
            // A singular 2×2 scale makes the cubic fit return null, and fitBestDegree then keeps
            // the quadratic.
            dMatrixInv = dMatrix.invert();
        } catch (SingularMatrixException e) {
            return null;
        }

        // A private copy, so the caller's dst is never scaled.
        double[][] nDst = new double[dst.length][2];

        for (int i = 0; i < dst.length; i++) {
            nDst[i][0] = dst[i][0];
            nDst[i][1] = dst[i][1];
        }

        nDst = MatrixOperations.transformPoints(scalingMatrixD, nDst);

        scalingMatrixD = null;
        centroid = null;

        // Twenty columns: ten for x' followed by ten for y'.
        double[][] A = new double[2* nSrc.length][size];

        // Row 2i writes columns 0–9 and row 2i+1 columns 10–19 with the same scaled monomials; the
        // remaining cells of each row stay zero.
        for (int i = 0; i < nSrc.length; i++) {
            A[2*i] [0]  = A[2*i+1] [10] = nSrc[i] [0];
            A[2*i] [1]  = A[2*i+1] [11] = nSrc[i] [1];
            A[2*i] [2]  = A[2*i+1] [12] = nSrc[i] [2];
            A[2*i] [3]  = A[2*i+1] [13] = nSrc[i] [3];
            A[2*i] [4]  = A[2*i+1] [14] = nSrc[i] [4];
            A[2*i] [5]  = A[2*i+1] [15] = nSrc[i] [5];
            A[2*i] [6]  = A[2*i+1] [16] = nSrc[i] [6];
            A[2*i] [7]  = A[2*i+1] [17] = nSrc[i] [7];
            A[2*i] [8]  = A[2*i+1] [18] = nSrc[i] [8];
            A[2*i] [9]  = A[2*i+1] [19] = nSrc[i] [9];
        }

        nSrc = null;

        // Solve using the pseudo-inverse of A
        double[][] AInverse = MatrixOperations.pseudoInverse(A);
        // A failed pseudo-inverse returns null.
        if (AInverse == null) return null;
        A = null;
        SimpleMatrix AInverseS = new SimpleMatrix(AInverse);

        double[][] B = new double [2* nDst.length][1];

        for (int i = 0; i < nDst.length; i++) {
            // Interleaved scaled targets in A's row order.
            B[2*i] [0] = nDst[i] [0];
            B[2*i+1] [0] = nDst[i] [1];
        }

        nDst = null;

        SimpleMatrix BS = new SimpleMatrix(B);
        // The 20×1 solution in scaled units; at fitBestDegree's threshold of 20 pairs this is 40
        // equations for 20 unknowns.
        SimpleMatrix X = AInverseS.mult(BS);
        B = null;
        double[][] cC = MatrixOperations.simpleMatrixToArray(X);

        // Splits the solution into a 2×10 matrix, one row per output axis.
        double[][] c = new double[2][hsize];
        for (int i = 0; i < hsize; i++) {
            c[0][i] = cC[i] [0];
            c[1][i] = cC[i+ hsize] [0];
        }

        cC = null;


        SimpleMatrix C = new SimpleMatrix(c);
        // Undoes both scalings as D⁻¹·C·S. Example: sd = 0.5, s = 0.5, and a scaled x³ coefficient
        // of 4 give 4·0.125/0.5 = 1 in raw units.
        SimpleMatrix Cnorm = dMatrixInv.mult(C);
        SimpleMatrix Creal = Cnorm.mult(sMatrix);
        double[][] cArr = MatrixOperations.simpleMatrixToArray(Creal);

        double[] coeffs = new double[size];
        // Flattens to the 20-entry layout: x' in 0–9, y' in 10–19.
        for (int i = 0; i < hsize; i++) {
            coeffs[i] = cArr[0][i];
            coeffs[i+ hsize] = cArr[1][i];
        }

        return coeffs;
    }

    /**
     * Applies a cubic transformation to an array of 2D points.
     *
     * <p>Transforms each input point using the cubic model with 20 coefficients.
     *
     * @param coefs cubic transformation coefficients
     * @param src source points as [x, y] pairs
     * @param dst output array for transformed points
     */
    private static void applyCubic(double[] coefs, double[][] src, double[][] dst) {
        // Locals make an aliased src and dst array work.
        for (int i = 0; i < src.length; i++) {
            double x = src[i][0];
            double y = src[i][1];
            // x' from coefficients 0–9: linear, quadratic and cubic terms in fitCubic's order,
            // then the constant at index 9.
            dst[i][0] = coefs[0]*x + coefs[1]*y + coefs[2]*x*x + coefs[3]*x*y + coefs[4]*y*y
                      + coefs[5]*x*x*x + coefs[6]*x*x*y + coefs[7]*x*y*y + coefs[8]*y*y*y + coefs[9];
            // y' from coefficients 10–19 in the same term order.
            dst[i][1] = coefs[10]*x + coefs[11]*y + coefs[12]*x*x + coefs[13]*x*y + coefs[14]*y*y
                      + coefs[15]*x*x*x + coefs[16]*x*x*y + coefs[17]*x*y*y + coefs[18]*y*y*y + coefs[19];
        }
    }

    /**
     * Applies a cubic transformation to a single 2D point.
     *
     * <p>Transforms the input point using the cubic model with 20 coefficients.
     *
     * @param coefs cubic transformation coefficients
     * @param input source point as [x, y]
     * @param output array to store transformed point as [x, y]
     */
    private static void applyCubic(double[] coefs, double[] input, double[] output) {
        // One-point version; input is read into locals before output is written.
        double x = input[0];
        double y = input[1];
        // Same ten-term order as the array overload.
        output[0] = coefs[0]*x + coefs[1]*y + coefs[2]*x*x + coefs[3]*x*y + coefs[4]*y*y
                + coefs[5]*x*x*x + coefs[6]*x*x*y + coefs[7]*x*y*y + coefs[8]*y*y*y + coefs[9];
        // The y' block starts at index 10.
        output[1] = coefs[10]*x + coefs[11]*y + coefs[12]*x*x + coefs[13]*x*y + coefs[14]*y*y
                + coefs[15]*x*x*x + coefs[16]*x*x*y + coefs[17]*x*y*y + coefs[18]*y*y*y + coefs[19];
    }

    /**
     * Fits a quartic transformation to point correspondences using linear least squares.
     *
     * <p>The quartic model has 30 coefficients, 15 per transformed dimension.
     * Points are scaled before solving, and the system is solved using a pseudo-inverse.
     * Requires at least 15 point pairs for an exact solution.
     *
     * @param src source points as [x, y] pairs (must have at least 15 points)
     * @param dst destination points corresponding to source points
     * @return quartic coefficients as a 30-element array, or null if the system is singular
     */
    public static double[] fitQuartic(double[][] src, double[][] dst) {
        // Fifteen monomials per axis: degrees 1 to 4 contribute 2 + 3 + 4 + 5 = 14 terms, plus the
        // constant.
        int size = 30;
        int hsize = size/2;

        double[] centroid = new double[2];
        // Source scale s, reused in every diagonal power below.
        double scalingFactorSrc = 1/DistortionUtils.meanDistanceTo(src, centroid);

        double[][] scalingMatrixS = new double[hsize][hsize];
        scalingMatrixS[0][0] = scalingFactorSrc;
        scalingMatrixS[1][1] = scalingFactorSrc;
        scalingMatrixS[2][2] = scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[3][3] = scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[4][4] = scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[5][5] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[6][6] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[7][7] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[8][8] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        // Indices 9–13 are the five degree-4 monomials and take s⁴. Example: s = 0.1 gives 0.0001.
        scalingMatrixS[9][9] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[10][10] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[11][11] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[12][12] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[13][13] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        // The constant keeps scale 1.
        scalingMatrixS[14][14] = 1;

        SimpleMatrix sMatrix = new SimpleMatrix(scalingMatrixS);

        double[][] nSrcArr = new double[src.length][hsize];

        // Degree-4 terms in the order x⁴, x³y, x²y², xy³, y⁴ follow the cubic block; applyQuartic
        // relies on this order.
        for (int i = 0; i < src.length; i++) {
            nSrcArr[i][0] = src[i][0];
            nSrcArr[i][1] = src[i][1];
            nSrcArr[i][2] = src[i][0]*src[i][0];
            nSrcArr[i][3] = src[i][0]*src[i][1];
            nSrcArr[i][4] = src[i][1]*src[i][1];
            nSrcArr[i][5] = src[i][0]*src[i][0]*src[i][0];
            nSrcArr[i][6] = src[i][0]*src[i][0]*src[i][1];
            nSrcArr[i][7] = src[i][0]*src[i][1]*src[i][1];
            nSrcArr[i][8] = src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][9] = src[i][0]*src[i][0]*src[i][0]*src[i][0];
            nSrcArr[i][10] = src[i][0]*src[i][0]*src[i][0]*src[i][1];
            nSrcArr[i][11] = src[i][0]*src[i][0]*src[i][1]*src[i][1];
            nSrcArr[i][12] = src[i][0]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][13] = src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][14] = 1;
        }

        // Scaled monomials for every source point.
        double[][] nSrc = MatrixOperations.transformPoints(scalingMatrixS, nSrcArr);

        nSrcArr = null;
        scalingMatrixS = null;

        // Destination scale sd for the two output axes.
        double scalingFactorDst = 1/DistortionUtils.meanDistanceTo(dst, centroid);

        double[][] scalingMatrixD = new double[2][2];
        scalingMatrixD[0][0] = scalingFactorDst;
        scalingMatrixD[1][1] = scalingFactorDst;
        SimpleMatrix dMatrix = new SimpleMatrix(scalingMatrixD);
        SimpleMatrix dMatrixInv;
        try {
            // A singular scale returns null; fitBestDegree then falls back to the cubic.
            dMatrixInv = dMatrix.invert();
        } catch (SingularMatrixException e) {
            return null;
        }

        // Copy of dst so the caller's array is untouched.
        double[][] nDst = new double[dst.length][2];

        for (int i = 0; i < dst.length; i++) {
            nDst[i][0] = dst[i][0];
            nDst[i][1] = dst[i][1];
        }

        nDst = MatrixOperations.transformPoints(scalingMatrixD, nDst);

        scalingMatrixD = null;
        centroid = null;

        double[][] A = new double[2* nSrc.length][size];

        // Columns 0–14 hold the x' unknowns and 15–29 the y' unknowns; each chained assignment
        // fills both halves of a point's row pair.
        for (int i = 0; i < nSrc.length; i++) {
            A[2*i] [0]  = A[2*i+1] [15] = nSrc[i] [0];
            A[2*i] [1]  = A[2*i+1] [16] = nSrc[i] [1];
            A[2*i] [2]  = A[2*i+1] [17] = nSrc[i] [2];
            A[2*i] [3]  = A[2*i+1] [18] = nSrc[i] [3];
            A[2*i] [4]  = A[2*i+1] [19] = nSrc[i] [4];
            A[2*i] [5]  = A[2*i+1] [20] = nSrc[i] [5];
            A[2*i] [6]  = A[2*i+1] [21] = nSrc[i] [6];
            A[2*i] [7]  = A[2*i+1] [22] = nSrc[i] [7];
            A[2*i] [8]  = A[2*i+1] [23] = nSrc[i] [8];
            A[2*i] [9]  = A[2*i+1] [24] = nSrc[i] [9];
            A[2*i] [10] = A[2*i+1] [25] = nSrc[i] [10];
            A[2*i] [11] = A[2*i+1] [26] = nSrc[i] [11];
            A[2*i] [12] = A[2*i+1] [27] = nSrc[i] [12];
            A[2*i] [13] = A[2*i+1] [28] = nSrc[i] [13];
            A[2*i] [14] = A[2*i+1] [29] = nSrc[i] [14];
        }

        nSrc = null;

        // Solve using the pseudo-inverse of A
        double[][] AInverse = MatrixOperations.pseudoInverse(A);
        // Null on pseudo-inverse failure.
        if (AInverse == null) return null;
        A = null;
        SimpleMatrix AInverseS = new SimpleMatrix(AInverse);

        double[][] B = new double [2* nDst.length][1];

        for (int i = 0; i < nDst.length; i++) {
            // Scaled target x and y interleaved to match A's rows.
            B[2*i] [0] = nDst[i] [0];
            B[2*i+1] [0] = nDst[i] [1];
        }

        nDst = null;

        SimpleMatrix BS = new SimpleMatrix(B);
        // The 30×1 solution in scaled units.
        SimpleMatrix X = AInverseS.mult(BS);
        B = null;
        double[][] cC = MatrixOperations.simpleMatrixToArray(X);

        double[][] c = new double[2][hsize];
        // Two rows of fifteen, one per output axis.
        for (int i = 0; i < hsize; i++) {
            c[0][i] = cC[i] [0];
            c[1][i] = cC[i+ hsize] [0];
        }

        cC = null;


        SimpleMatrix C = new SimpleMatrix(c);
        // Maps back with D⁻¹·C·S, so each degree-4 coefficient is multiplied by s⁴ and divided by
        // sd.
        SimpleMatrix Cnorm = dMatrixInv.mult(C);
        SimpleMatrix Creal = Cnorm.mult(sMatrix);
        double[][] cArr = MatrixOperations.simpleMatrixToArray(Creal);

        double[] coeffs = new double[size];
        // Builds the 30-entry layout applyTransform dispatches on.
        for (int i = 0; i < hsize; i++) {
            coeffs[i] = cArr[0][i];
            coeffs[i+ hsize] = cArr[1][i];
        }

        return coeffs;
    }

    /**
     * Applies a quartic transformation to an array of 2D points.
     *
     * <p>Transforms each input point using the quartic model with 30 coefficients.
     *
     * @param coefs quartic transformation coefficients
     * @param src source points as [x, y] pairs
     * @param dst output array for transformed points
     */
    private static void applyQuartic(double[] coefs, double[][] src, double[][] dst) {
        // Locals keep the evaluation correct when src and dst are the same array.
        for (int i = 0; i < src.length; i++) {
            double x = src[i][0];
            double y = src[i][1];
            // x' from indices 0–14, constant last.
            dst[i][0] = coefs[0]*x + coefs[1]*y + coefs[2]*x*x + coefs[3]*x*y + coefs[4]*y*y
                    + coefs[5]*x*x*x + coefs[6]*x*x*y + coefs[7]*x*y*y + coefs[8]*y*y*y
                    + coefs[9]*x*x*x*x + coefs[10]*x*x*x*y + coefs[11]*x*x*y*y + coefs[12]*x*y*y*y + coefs[13]*y*y*y*y + coefs[14];
            // y' from indices 15–29 in the same order.
            dst[i][1] = coefs[15]*x + coefs[16]*y + coefs[17]*x*x + coefs[18]*x*y + coefs[19]*y*y
                    + coefs[20]*x*x*x + coefs[21]*x*x*y + coefs[22]*x*y*y + coefs[23]*y*y*y
                    + coefs[24]*x*x*x*x + coefs[25]*x*x*x*y + coefs[26]*x*x*y*y + coefs[27]*x*y*y*y + coefs[28]*y*y*y*y + coefs[29];
        }
    }

    /**
     * Applies a quartic transformation to a single 2D point.
     *
     * <p>Transforms the input point using the quartic model with 30 coefficients.
     *
     * @param coefs quartic transformation coefficients
     * @param src source point as [x, y]
     * @param dst array to store transformed point as [x, y]
     */
    private static void applyQuartic(double[] coefs, double[] src, double[] dst) {
        // Single-point form with the same index layout.
        double x = src[0];
        double y = src[1];
        // Fifteen terms for x', ending with the constant at index 14.
        dst[0] = coefs[0]*x + coefs[1]*y + coefs[2]*x*x + coefs[3]*x*y + coefs[4]*y*y
                + coefs[5]*x*x*x + coefs[6]*x*x*y + coefs[7]*x*y*y + coefs[8]*y*y*y
                + coefs[9]*x*x*x*x + coefs[10]*x*x*x*y + coefs[11]*x*x*y*y + coefs[12]*x*y*y*y + coefs[13]*y*y*y*y + coefs[14];
        // y' terms start at index 15.
        dst[1] = coefs[15]*x + coefs[16]*y + coefs[17]*x*x + coefs[18]*x*y + coefs[19]*y*y
                + coefs[20]*x*x*x + coefs[21]*x*x*y + coefs[22]*x*y*y + coefs[23]*y*y*y
                + coefs[24]*x*x*x*x + coefs[25]*x*x*x*y + coefs[26]*x*x*y*y + coefs[27]*x*y*y*y + coefs[28]*y*y*y*y + coefs[29];
    }

    /**
     * Fits a quintic transformation to point correspondences using linear least squares.
     *
     * <p>The quintic model has 42 coefficients, 21 per transformed dimension.
     * Points are scaled before solving, and the system is solved using a pseudo-inverse.
     * Requires at least 21 point pairs for an exact solution.
     *
     * @param src source points as [x, y] pairs (must have at least 21 points)
     * @param dst destination points corresponding to source points
     * @return quintic coefficients as a 42-element array, or null if the system is singular
     */
    public static double[] fitQuintic(double[][] src, double[][] dst) {
        // Twenty-one monomials per axis: 2 + 3 + 4 + 5 + 6 = 20 non-constant terms plus the
        // constant.
        int size = 42;
        int hsize = size/2;

        double[] centroid = new double[2];
        // Source scale s for the diagonal below.
        double scalingFactorSrc = 1/DistortionUtils.meanDistanceTo(src, centroid);

        double[][] scalingMatrixS = new double[hsize][hsize];
        scalingMatrixS[0][0] = scalingFactorSrc;
        scalingMatrixS[1][1] = scalingFactorSrc;
        scalingMatrixS[2][2] = scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[3][3] = scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[4][4] = scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[5][5] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[6][6] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[7][7] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[8][8] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[9][9] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[10][10] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[11][11] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[12][12] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[13][13] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        // Indices 14–19 are the six degree-5 monomials and take s⁵. Example: s = 0.01 gives 1e-10.
        scalingMatrixS[14][14] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[15][15] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[16][16] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[17][17] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[18][18] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[19][19] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        // Constant scale stays 1.
        scalingMatrixS[20][20] = 1;

        SimpleMatrix sMatrix = new SimpleMatrix(scalingMatrixS);

        double[][] nSrcArr = new double[src.length][hsize];

        // Degree-5 terms run from x⁵ down to y⁵, one more power of y each, after the degree-4
        // block; applyQuintic uses the same order.
        for (int i = 0; i < src.length; i++) {
            nSrcArr[i][0] = src[i][0];
            nSrcArr[i][1] = src[i][1];
            nSrcArr[i][2] = src[i][0]*src[i][0];
            nSrcArr[i][3] = src[i][0]*src[i][1];
            nSrcArr[i][4] = src[i][1]*src[i][1];
            nSrcArr[i][5] = src[i][0]*src[i][0]*src[i][0];
            nSrcArr[i][6] = src[i][0]*src[i][0]*src[i][1];
            nSrcArr[i][7] = src[i][0]*src[i][1]*src[i][1];
            nSrcArr[i][8] = src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][9] = src[i][0]*src[i][0]*src[i][0]*src[i][0];
            nSrcArr[i][10] = src[i][0]*src[i][0]*src[i][0]*src[i][1];
            nSrcArr[i][11] = src[i][0]*src[i][0]*src[i][1]*src[i][1];
            nSrcArr[i][12] = src[i][0]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][13] = src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][14] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0];
            nSrcArr[i][15] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][1];
            nSrcArr[i][16] = src[i][0]*src[i][0]*src[i][0]*src[i][1]*src[i][1];
            nSrcArr[i][17] = src[i][0]*src[i][0]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][18] = src[i][0]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][19] = src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][20] = 1;
        }

        // Scaled monomials. Unscaled, a coordinate of 1000 gives x⁵ = 1e15 in the same row as a
        // constant 1; the scaled columns keep comparable magnitudes.
        double[][] nSrc = MatrixOperations.transformPoints(scalingMatrixS, nSrcArr);

        nSrcArr = null;
        scalingMatrixS = null;

        // Destination scale sd.
        double scalingFactorDst = 1/DistortionUtils.meanDistanceTo(dst, centroid);

        double[][] scalingMatrixD = new double[2][2];
        scalingMatrixD[0][0] = scalingFactorDst;
        scalingMatrixD[1][1] = scalingFactorDst;
        SimpleMatrix dMatrix = new SimpleMatrix(scalingMatrixD);
        SimpleMatrix dMatrixInv;
        try {
            // Singular scale returns null; fitBestDegree then keeps the quartic.
            dMatrixInv = dMatrix.invert();
        } catch (SingularMatrixException e) {
            return null;
        }

        // Private copy of the destination points.
        double[][] nDst = new double[dst.length][2];

        for (int i = 0; i < dst.length; i++) {
            nDst[i][0] = dst[i][0];
            nDst[i][1] = dst[i][1];
        }

        nDst = MatrixOperations.transformPoints(scalingMatrixD, nDst);

        scalingMatrixD = null;
        centroid = null;

        double[][] A = new double[2* nSrc.length][size];

        // Columns 0–20 for x' and 21–41 for y'.
        for (int i = 0; i < nSrc.length; i++) {
            A[2*i] [0]  = A[2*i+1] [21] = nSrc[i] [0];
            A[2*i] [1]  = A[2*i+1] [22] = nSrc[i] [1];
            A[2*i] [2]  = A[2*i+1] [23] = nSrc[i] [2];
            A[2*i] [3]  = A[2*i+1] [24] = nSrc[i] [3];
            A[2*i] [4]  = A[2*i+1] [25] = nSrc[i] [4];
            A[2*i] [5]  = A[2*i+1] [26] = nSrc[i] [5];
            A[2*i] [6]  = A[2*i+1] [27] = nSrc[i] [6];
            A[2*i] [7]  = A[2*i+1] [28] = nSrc[i] [7];
            A[2*i] [8]  = A[2*i+1] [29] = nSrc[i] [8];
            A[2*i] [9]  = A[2*i+1] [30] = nSrc[i] [9];
            A[2*i] [10]  = A[2*i+1] [31] = nSrc[i] [10];
            A[2*i] [11]  = A[2*i+1] [32] = nSrc[i] [11];
            A[2*i] [12]  = A[2*i+1] [33] = nSrc[i] [12];
            A[2*i] [13]  = A[2*i+1] [34] = nSrc[i] [13];
            A[2*i] [14]  = A[2*i+1] [35] = nSrc[i] [14];
            A[2*i] [15]  = A[2*i+1] [36] = nSrc[i] [15];
            A[2*i] [16]  = A[2*i+1] [37] = nSrc[i] [16];
            A[2*i] [17]  = A[2*i+1] [38] = nSrc[i] [17];
            A[2*i] [18]  = A[2*i+1] [39] = nSrc[i] [18];
            A[2*i] [19]  = A[2*i+1] [40] = nSrc[i] [19];
            A[2*i] [20]  = A[2*i+1] [41] = nSrc[i] [20];
        }

        nSrc = null;

        // Solve using the pseudo-inverse of A

        double[][] AInverse = MatrixOperations.pseudoInverse(A);
        // Null when the pseudo-inverse fails.
        if (AInverse == null) return null;
        A = null;
        SimpleMatrix AInverseS = new SimpleMatrix(AInverse);

        double[][] B = new double [2* nDst.length][1];

        for (int i = 0; i < nDst.length; i++) {
            // Interleaved scaled targets.
            B[2*i] [0] = nDst[i] [0];
            B[2*i+1] [0] = nDst[i] [1];
        }

        nDst = null;

        SimpleMatrix BS = new SimpleMatrix(B);
        // The 42×1 solution; at fitBestDegree's threshold of 42 pairs this is 84 equations.
        SimpleMatrix X = AInverseS.mult(BS);
        B = null;
        double[][] cC = MatrixOperations.simpleMatrixToArray(X);

        double[][] c = new double[2][hsize];
        // Two rows of twenty-one coefficients.
        for (int i = 0; i < hsize; i++) {
            c[0][i] = cC[i] [0];
            c[1][i] = cC[i+ hsize] [0];
        }

        cC = null;


        SimpleMatrix C = new SimpleMatrix(c);
        // D⁻¹·C·S restores raw units; degree-5 coefficients pick up s⁵/sd.
        SimpleMatrix Cnorm = dMatrixInv.mult(C);
        SimpleMatrix Creal = Cnorm.mult(sMatrix);
        double[][] cArr = MatrixOperations.simpleMatrixToArray(Creal);

        double[] coeffs = new double[size];
        // The 42-entry layout: x' at 0–20, y' at 21–41.
        for (int i = 0; i < hsize; i++) {
            coeffs[i] = cArr[0][i];
            coeffs[i+ hsize] = cArr[1][i];
        }

        return coeffs;
    }

    /**
     * Applies a quintic transformation to an array of 2D points.
     *
     * <p>Transforms each input point using the quintic model with 42 coefficients.
     *
     * @param coefs quintic transformation coefficients
     * @param src source points as [x, y] pairs
     * @param dst output array for transformed points
     */
    private static void applyQuintic(double[] coefs, double[][] src, double[][] dst) {
        // Locals allow src and dst to alias.
        for (int i = 0; i < src.length; i++) {
            double x = src[i][0];
            double y = src[i][1];
            // x' uses indices 0–20, degree by degree, constant at 20.
            dst[i][0] = coefs[0]*x + coefs[1]*y + coefs[2]*x*x + coefs[3]*x*y + coefs[4]*y*y
                    + coefs[5]*x*x*x + coefs[6]*x*x*y + coefs[7]*x*y*y + coefs[8]*y*y*y
                    + coefs[9]*x*x*x*x + coefs[10]*x*x*x*y + coefs[11]*x*x*y*y + coefs[12]*x*y*y*y + coefs[13]*y*y*y*y
                    + coefs[14]*x*x*x*x*x + coefs[15]*x*x*x*x*y + coefs[16]*x*x*x*y*y
                    + coefs[17]*x*x*y*y*y + coefs[18]*x*y*y*y*y + coefs[19]*y*y*y*y*y + coefs[20];
            // y' uses indices 21–41 in the same order.
            dst[i][1] = coefs[21]*x + coefs[22]*y + coefs[23]*x*x + coefs[24]*x*y + coefs[25]*y*y
                    + coefs[26]*x*x*x + coefs[27]*x*x*y + coefs[28]*x*y*y + coefs[29]*y*y*y
                    + coefs[30]*x*x*x*x + coefs[31]*x*x*x*y + coefs[32]*x*x*y*y + coefs[33]*x*y*y*y + coefs[34]*y*y*y*y
                    + coefs[35]*x*x*x*x*x + coefs[36]*x*x*x*x*y + coefs[37]*x*x*x*y*y + coefs[38]*x*x*y*y*y + coefs[39]*x*y*y*y*y + coefs[40]*y*y*y*y*y + coefs[41];
        }

    }

    /**
     * Applies a quintic transformation to a single 2D point.
     *
     * @param coefs quintic transformation coefficients
     * @param src source point as [x, y]
     * @param dst array to store transformed point as [x, y]
     */
    private static void applyQuintic(double[] coefs, double[] src, double[] dst) {
        // One-point version with the same 21-term blocks.
        double x = src[0];
        double y = src[1];
        // Constant for x' at index 20.
        dst[0] = coefs[0]*x + coefs[1]*y + coefs[2]*x*x + coefs[3]*x*y + coefs[4]*y*y
                + coefs[5]*x*x*x + coefs[6]*x*x*y + coefs[7]*x*y*y + coefs[8]*y*y*y
                + coefs[9]*x*x*x*x + coefs[10]*x*x*x*y + coefs[11]*x*x*y*y + coefs[12]*x*y*y*y + coefs[13]*y*y*y*y
                + coefs[14]*x*x*x*x*x + coefs[15]*x*x*x*x*y + coefs[16]*x*x*x*y*y
                + coefs[17]*x*x*y*y*y + coefs[18]*x*y*y*y*y + coefs[19]*y*y*y*y*y + coefs[20];
        // y' block begins at index 21 and its constant sits at 41.
        dst[1] = coefs[21]*x + coefs[22]*y + coefs[23]*x*x + coefs[24]*x*y + coefs[25]*y*y
                + coefs[26]*x*x*x + coefs[27]*x*x*y + coefs[28]*x*y*y + coefs[29]*y*y*y
                + coefs[30]*x*x*x*x + coefs[31]*x*x*x*y + coefs[32]*x*x*y*y + coefs[33]*x*y*y*y + coefs[34]*y*y*y*y
                + coefs[35]*x*x*x*x*x + coefs[36]*x*x*x*x*y + coefs[37]*x*x*x*y*y + coefs[38]*x*x*y*y*y + coefs[39]*x*y*y*y*y + coefs[40]*y*y*y*y*y + coefs[41];
    }

    /**
     * Fits a sextic transformation to point correspondences using linear least squares.
     *
     * <p>The sextic model has 56 coefficients, 28 per transformed dimension.
     * Points are scaled before solving, and the system is solved using a pseudo-inverse.
     * Requires at least 28 point pairs for an exact solution.
     *
     * @param src source points as [x, y] pairs (must have at least 28 points)
     * @param dst destination points corresponding to source points
     * @return sextic coefficients as a 56-element array, or null if the system is singular
     */
    public static double[] fitSextic(double[][] src, double[][] dst) {
        // Twenty-eight monomials per axis: degrees 1 to 6 give 27 terms plus the constant.
        int size = 56;
        int hsize = size/2;

        double[] centroid = new double[2];
        // Source scale s used for every power below.
        double scalingFactorSrc = 1/DistortionUtils.meanDistanceTo(src, centroid);

        double[][] scalingMatrixS = new double[hsize][hsize];
        scalingMatrixS[0][0] = scalingFactorSrc;
        scalingMatrixS[1][1] = scalingFactorSrc;
        scalingMatrixS[2][2] = scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[3][3] = scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[4][4] = scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[5][5] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[6][6] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[7][7] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[8][8] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[9][9] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[10][10] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[11][11] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[12][12] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[13][13] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[14][14] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[15][15] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[16][16] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[17][17] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[18][18] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[19][19] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        // Indices 20–26 are the seven degree-6 monomials and take s⁶. Example: s = 0.5 gives
        // 0.015625.
        scalingMatrixS[20][20] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[21][21] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[22][22] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[23][23] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[24][24] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[25][25] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[26][26] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        // Constant scale 1.
        scalingMatrixS[27][27] = 1;

        SimpleMatrix sMatrix = new SimpleMatrix(scalingMatrixS);

        double[][] nSrcArr = new double[src.length][hsize];

        // Degree-6 terms from x⁶ to y⁶ follow the degree-5 block; applySextic reads this order.
        for (int i = 0; i < src.length; i++) {
            nSrcArr[i][0] = src[i][0];
            nSrcArr[i][1] = src[i][1];
            nSrcArr[i][2] = src[i][0]*src[i][0];
            nSrcArr[i][3] = src[i][0]*src[i][1];
            nSrcArr[i][4] = src[i][1]*src[i][1];
            nSrcArr[i][5] = src[i][0]*src[i][0]*src[i][0];
            nSrcArr[i][6] = src[i][0]*src[i][0]*src[i][1];
            nSrcArr[i][7] = src[i][0]*src[i][1]*src[i][1];
            nSrcArr[i][8] = src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][9] = src[i][0]*src[i][0]*src[i][0]*src[i][0];
            nSrcArr[i][10] = src[i][0]*src[i][0]*src[i][0]*src[i][1];
            nSrcArr[i][11] = src[i][0]*src[i][0]*src[i][1]*src[i][1];
            nSrcArr[i][12] = src[i][0]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][13] = src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][14] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0];
            nSrcArr[i][15] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][1];
            nSrcArr[i][16] = src[i][0]*src[i][0]*src[i][0]*src[i][1]*src[i][1];
            nSrcArr[i][17] = src[i][0]*src[i][0]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][18] = src[i][0]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][19] = src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][20] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0];
            nSrcArr[i][21] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][1];
            nSrcArr[i][22] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][1]*src[i][1];
            nSrcArr[i][23] = src[i][0]*src[i][0]*src[i][0]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][24] = src[i][0]*src[i][0]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][25] = src[i][0]*src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][26] = src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][27] = 1;
        }

        // Scaled monomials for all points.
        double[][] nSrc = MatrixOperations.transformPoints(scalingMatrixS, nSrcArr);

        nSrcArr = null;
        scalingMatrixS = null;

        // Destination scale sd.
        double scalingFactorDst = 1/DistortionUtils.meanDistanceTo(dst, centroid);

        double[][] scalingMatrixD = new double[2][2];
        scalingMatrixD[0][0] = scalingFactorDst;
        scalingMatrixD[1][1] = scalingFactorDst;
        SimpleMatrix dMatrix = new SimpleMatrix(scalingMatrixD);
        SimpleMatrix dMatrixInv;
        try {
            // A singular scale returns null; fitBestDegree keeps the quintic.
            dMatrixInv = dMatrix.invert();
        } catch (SingularMatrixException e) {
            return null;
        }

        // Copy of dst.
        double[][] nDst = new double[dst.length][2];

        for (int i = 0; i < dst.length; i++) {
            nDst[i][0] = dst[i][0];
            nDst[i][1] = dst[i][1];
        }

        nDst = MatrixOperations.transformPoints(scalingMatrixD, nDst);

        scalingMatrixD = null;
        centroid = null;

        double[][] A = new double[2* nSrc.length][size];

        // Columns 0–27 for x' and 28–55 for y'; other cells stay zero.
        for (int i = 0; i < nSrc.length; i++) {
            A[2*i] [0]  = A[2*i+1] [28] = nSrc[i] [0];
            A[2*i] [1]  = A[2*i+1] [29] = nSrc[i] [1];
            A[2*i] [2]  = A[2*i+1] [30] = nSrc[i] [2];
            A[2*i] [3]  = A[2*i+1] [31] = nSrc[i] [3];
            A[2*i] [4]  = A[2*i+1] [32] =nSrc[i] [4];
            A[2*i] [5]  = A[2*i+1] [33] = nSrc[i] [5];
            A[2*i] [6]  = A[2*i+1] [34] = nSrc[i] [6];
            A[2*i] [7]  = A[2*i+1] [35] = nSrc[i] [7];
            A[2*i] [8]  = A[2*i+1] [36] = nSrc[i] [8];
            A[2*i] [9]  = A[2*i+1] [37] = nSrc[i] [9];
            A[2*i] [10]  = A[2*i+1] [38] = nSrc[i] [10];
            A[2*i] [11]  = A[2*i+1] [39] = nSrc[i] [11];
            A[2*i] [12]  = A[2*i+1] [40] = nSrc[i] [12];
            A[2*i] [13]  = A[2*i+1] [41] = nSrc[i] [13];
            A[2*i] [14]  = A[2*i+1] [42] = nSrc[i] [14];
            A[2*i] [15]  = A[2*i+1] [43] =  nSrc[i] [15];
            A[2*i] [16]  = A[2*i+1] [44] =  nSrc[i] [16];
            A[2*i] [17]  = A[2*i+1] [45] =  nSrc[i] [17];
            A[2*i] [18]  = A[2*i+1] [46] =  nSrc[i] [18];
            A[2*i] [19]  = A[2*i+1] [47] =  nSrc[i] [19];
            A[2*i] [20]  = A[2*i+1] [48] =  nSrc[i] [20];
            A[2*i] [21]  = A[2*i+1] [49] =  nSrc[i] [21];
            A[2*i] [22]  = A[2*i+1] [50] =  nSrc[i] [22];
            A[2*i] [23]  = A[2*i+1] [51] =  nSrc[i] [23];
            A[2*i] [24]  = A[2*i+1] [52] =  nSrc[i] [24];
            A[2*i] [25]  = A[2*i+1] [53] =  nSrc[i] [25];
            A[2*i] [26]  = A[2*i+1] [54] =  nSrc[i] [26];
            A[2*i] [27]  = A[2*i+1] [55] =  nSrc[i] [27];
        }

        nSrc = null;

        // Solve using the pseudo-inverse of A

        double[][] AInverse = MatrixOperations.pseudoInverse(A);
        // Null when no pseudo-inverse is produced.
        if (AInverse == null) return null;
        A = null;
        SimpleMatrix AInverseS = new SimpleMatrix(AInverse);

        double[][] B = new double [2* nDst.length][1];

        for (int i = 0; i < nDst.length; i++) {
            // Scaled targets interleaved like A's rows.
            B[2*i] [0] = nDst[i] [0];
            B[2*i+1] [0] = nDst[i] [1];
        }

        nDst = null;

        SimpleMatrix BS = new SimpleMatrix(B);
        // The 56×1 scaled solution; at 56 pairs the system is 112×56.
        SimpleMatrix X = AInverseS.mult(BS);
        B = null;
        double[][] cC = MatrixOperations.simpleMatrixToArray(X);

        double[][] c = new double[2][hsize];
        // Two rows of twenty-eight.
        for (int i = 0; i < hsize; i++) {
            c[0][i] = cC[i] [0];
            c[1][i] = cC[i+ hsize] [0];
        }

        cC = null;


        SimpleMatrix C = new SimpleMatrix(c);
        // Maps back; degree-6 coefficients are multiplied by s⁶ and divided by sd.
        SimpleMatrix Cnorm = dMatrixInv.mult(C);
        SimpleMatrix Creal = Cnorm.mult(sMatrix);
        double[][] cArr = MatrixOperations.simpleMatrixToArray(Creal);

        double[] coeffs = new double[size];
        // The 56-entry layout recognised by applyTransform.
        for (int i = 0; i < hsize; i++) {
            coeffs[i] = cArr[0][i];
            coeffs[i+ hsize] = cArr[1][i];
        }

        return coeffs;
    }

    /**
     * Applies a sextic transformation to an array of 2D points.
     *
     * <p>Transforms each input point using the sextic model with 56 coefficients.
     *
     * @param coefs sextic transformation coefficients
     * @param src source points as [x, y] pairs
     * @param dst output array for transformed points
     */
    private static void applySextic(double[] coefs, double[][] src, double[][] dst) {
        // Locals allow aliasing of src and dst.
        for (int i = 0; i < src.length; i++) {
            double x = src[i][0];
            double y = src[i][1];
            // x' from indices 0–27, constant at 27.
            dst[i][0] = coefs[0]*x + coefs[1]*y + coefs[2]*x*x + coefs[3]*x*y + coefs[4]*y*y
                    + coefs[5]*x*x*x + coefs[6]*x*x*y + coefs[7]*x*y*y + coefs[8]*y*y*y
                    + coefs[9]*x*x*x*x + coefs[10]*x*x*x*y + coefs[11]*x*x*y*y + coefs[12]*x*y*y*y + coefs[13]*y*y*y*y
                    + coefs[14]*x*x*x*x*x + coefs[15]*x*x*x*x*y + coefs[16]*x*x*x*y*y + coefs[17]*x*x*y*y*y + coefs[18]*x*y*y*y*y + coefs[19]*y*y*y*y*y
                    + coefs[20]*x*x*x*x*x*x + coefs[21]*x*x*x*x*x*y + coefs[22]*x*x*x*x*y*y
                    + coefs[23]*x*x*x*y*y*y + coefs[24]*x*x*y*y*y*y + coefs[25]*x*y*y*y*y*y + coefs[26]*y*y*y*y*y*y + coefs[27];
            // y' from indices 28–55; its degree-6 block starts at index 48.
            dst[i][1] = coefs[28]*x + coefs[29]*y + coefs[30]*x*x + coefs[31]*x*y + coefs[32]*y*y
                    + coefs[33]*x*x*x + coefs[34]*x*x*y + coefs[35]*x*y*y + coefs[36]*y*y*y
                    + coefs[37]*x*x*x*x + coefs[38]*x*x*x*y + coefs[39]*x*x*y*y + coefs[40]*x*y*y*y + coefs[41]*y*y*y*y
                    + coefs[42]*x*x*x*x*x + coefs[43]*x*x*x*x*y + coefs[44]*x*x*x*y*y
                    + coefs[45]*x*x*y*y*y + coefs[46]*x*y*y*y*y + coefs[47]*y*y*y*y*y + coefs[48]*x*x*x*x*x*x
                    + coefs[49]*x*x*x*x*x*y + coefs[50]*x*x*x*x*y*y + coefs[51]*x*x*x*y*y*y + coefs[52]*x*x*y*y*y*y + coefs[53]*x*y*y*y*y*y + coefs[54]*y*y*y*y*y*y + coefs[55];
        }

    }

    /**
     * Applies a sextic transformation to a single 2D point.
     *
     * <p>Transforms the input point using the sextic model with 56 coefficients.
     *
     * @param coefs sextic transformation coefficients
     * @param src source point as [x, y]
     * @param dst array to store transformed point as [x, y]
     */
    private static void applySextic(double[] coefs, double[] src, double[] dst) {
        // One-point version, same layout.
        double x = src[0];
        double y = src[1];
        // Constant for x' at 27.
        dst[0] = coefs[0]*x + coefs[1]*y + coefs[2]*x*x + coefs[3]*x*y + coefs[4]*y*y
                + coefs[5]*x*x*x + coefs[6]*x*x*y + coefs[7]*x*y*y + coefs[8]*y*y*y
                + coefs[9]*x*x*x*x + coefs[10]*x*x*x*y + coefs[11]*x*x*y*y + coefs[12]*x*y*y*y + coefs[13]*y*y*y*y
                + coefs[14]*x*x*x*x*x + coefs[15]*x*x*x*x*y + coefs[16]*x*x*x*y*y + coefs[17]*x*x*y*y*y + coefs[18]*x*y*y*y*y + coefs[19]*y*y*y*y*y
                + coefs[20]*x*x*x*x*x*x + coefs[21]*x*x*x*x*x*y + coefs[22]*x*x*x*x*y*y
                + coefs[23]*x*x*x*y*y*y + coefs[24]*x*x*y*y*y*y + coefs[25]*x*y*y*y*y*y + coefs[26]*y*y*y*y*y*y + coefs[27];
        // y' block starts at 28, constant at 55.
        dst[1] = coefs[28]*x + coefs[29]*y + coefs[30]*x*x + coefs[31]*x*y + coefs[32]*y*y
                + coefs[33]*x*x*x + coefs[34]*x*x*y + coefs[35]*x*y*y + coefs[36]*y*y*y
                + coefs[37]*x*x*x*x + coefs[38]*x*x*x*y + coefs[39]*x*x*y*y + coefs[40]*x*y*y*y + coefs[41]*y*y*y*y
                + coefs[42]*x*x*x*x*x + coefs[43]*x*x*x*x*y + coefs[44]*x*x*x*y*y
                + coefs[45]*x*x*y*y*y + coefs[46]*x*y*y*y*y + coefs[47]*y*y*y*y*y + coefs[48]*x*x*x*x*x*x
                + coefs[49]*x*x*x*x*x*y + coefs[50]*x*x*x*x*y*y + coefs[51]*x*x*x*y*y*y + coefs[52]*x*x*y*y*y*y + coefs[53]*x*y*y*y*y*y + coefs[54]*y*y*y*y*y*y + coefs[55];
    }

    /**
     * Fits a septic transformation to point correspondences using linear least squares.
     *
     * <p>The septic model has 72 coefficients, 36 per transformed dimension.
     * Points are scaled before solving, and the system is solved using a pseudo-inverse.
     * Requires at least 36 point pairs for an exact solution.
     *
     * @param src source points as [x, y] pairs (must have at least 36 points)
     * @param dst destination points corresponding to source points
     * @return septic coefficients as a 72-element array, or null if the system is singular
     */
    public static double[] fitSeptic(double[][] src, double[][] dst) {
        // Thirty-six monomials per axis: degrees 1 to 7 give 35 terms plus the constant.
        int size = 72;
        int hsize = size/2;

        double[] centroid = new double[2];
        // Source scale s.
        double scalingFactorSrc = 1/DistortionUtils.meanDistanceTo(src, centroid);

        double[][] scalingMatrixS = new double[hsize][hsize];
        scalingMatrixS[0][0] = scalingFactorSrc;
        scalingMatrixS[1][1] = scalingFactorSrc;
        scalingMatrixS[2][2] = scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[3][3] = scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[4][4] = scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[5][5] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[6][6] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[7][7] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[8][8] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[9][9] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[10][10] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[11][11] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[12][12] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[13][13] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[14][14] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[15][15] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[16][16] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[17][17] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[18][18] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[19][19] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[20][20] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[21][21] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[22][22] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[23][23] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[24][24] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[25][25] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[26][26] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        // Indices 27–34 are the eight degree-7 monomials and take s⁷. Example: s = 0.1 gives 1e-7.
        scalingMatrixS[27][27] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[28][28] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[29][29] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[30][30] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[31][31] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[32][32] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[33][33] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[34][34] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        // Constant scale 1.
        scalingMatrixS[35][35] = 1;

        SimpleMatrix sMatrix = new SimpleMatrix(scalingMatrixS);

        double[][] nSrcArr = new double[src.length][hsize];

        // Degree-7 terms from x⁷ to y⁷ follow the degree-6 block; applySeptic matches this order.
        for (int i = 0; i < src.length; i++) {
            nSrcArr[i][0] = src[i][0];
            nSrcArr[i][1] = src[i][1];
            nSrcArr[i][2] = src[i][0]*src[i][0];
            nSrcArr[i][3] = src[i][0]*src[i][1];
            nSrcArr[i][4] = src[i][1]*src[i][1];
            nSrcArr[i][5] = src[i][0]*src[i][0]*src[i][0];
            nSrcArr[i][6] = src[i][0]*src[i][0]*src[i][1];
            nSrcArr[i][7] = src[i][0]*src[i][1]*src[i][1];
            nSrcArr[i][8] = src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][9] = src[i][0]*src[i][0]*src[i][0]*src[i][0];
            nSrcArr[i][10] = src[i][0]*src[i][0]*src[i][0]*src[i][1];
            nSrcArr[i][11] = src[i][0]*src[i][0]*src[i][1]*src[i][1];
            nSrcArr[i][12] = src[i][0]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][13] = src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][14] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0];
            nSrcArr[i][15] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][1];
            nSrcArr[i][16] = src[i][0]*src[i][0]*src[i][0]*src[i][1]*src[i][1];
            nSrcArr[i][17] = src[i][0]*src[i][0]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][18] = src[i][0]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][19] = src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][20] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0];
            nSrcArr[i][21] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][1];
            nSrcArr[i][22] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][1]*src[i][1];
            nSrcArr[i][23] = src[i][0]*src[i][0]*src[i][0]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][24] = src[i][0]*src[i][0]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][25] = src[i][0]*src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][26] = src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][27] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0];
            nSrcArr[i][28] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][1];
            nSrcArr[i][29] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][1]*src[i][1];
            nSrcArr[i][30] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][31] = src[i][0]*src[i][0]*src[i][0]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][32] = src[i][0]*src[i][0]*src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][33] = src[i][0]*src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][34] = src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][35] = 1;
        }

        // Scaled monomials for all points.
        double[][] nSrc = MatrixOperations.transformPoints(scalingMatrixS, nSrcArr);

        nSrcArr = null;
        scalingMatrixS = null;

        // Destination scale sd.
        double scalingFactorDst = 1/DistortionUtils.meanDistanceTo(dst, centroid);

        double[][] scalingMatrixD = new double[2][2];
        scalingMatrixD[0][0] = scalingFactorDst;
        scalingMatrixD[1][1] = scalingFactorDst;
        SimpleMatrix dMatrix = new SimpleMatrix(scalingMatrixD);
        SimpleMatrix dMatrixInv;
        try {
            // Singular scale returns null; fitBestDegree keeps the sextic.
            dMatrixInv = dMatrix.invert();
        } catch (SingularMatrixException e) {
            return null;
        }

        // Copy of dst.
        double[][] nDst = new double[dst.length][2];

        for (int i = 0; i < dst.length; i++) {
            nDst[i][0] = dst[i][0];
            nDst[i][1] = dst[i][1];
        }

        nDst = MatrixOperations.transformPoints(scalingMatrixD, nDst);

        scalingMatrixD = null;
        centroid = null;

        double[][] A = new double[2* nSrc.length][size];

        // Columns 0–35 for x' and 36–71 for y'.
        for (int i = 0; i < nSrc.length; i++) {
            A[2*i] [0]  = A[2*i+1] [36] = nSrc[i] [0];
            A[2*i] [1]  = A[2*i+1] [37] = nSrc[i] [1];
            A[2*i] [2]  = A[2*i+1] [38] = nSrc[i] [2];
            A[2*i] [3]  = A[2*i+1] [39] = nSrc[i] [3];
            A[2*i] [4]  = A[2*i+1] [40] =nSrc[i] [4];
            A[2*i] [5]  = A[2*i+1] [41] = nSrc[i] [5];
            A[2*i] [6]  = A[2*i+1] [42] = nSrc[i] [6];
            A[2*i] [7]  = A[2*i+1] [43] = nSrc[i] [7];
            A[2*i] [8]  = A[2*i+1] [44] = nSrc[i] [8];
            A[2*i] [9]  = A[2*i+1] [45] = nSrc[i] [9];
            A[2*i] [10]  = A[2*i+1] [46] = nSrc[i] [10];
            A[2*i] [11]  = A[2*i+1] [47] = nSrc[i] [11];
            A[2*i] [12]  = A[2*i+1] [48] = nSrc[i] [12];
            A[2*i] [13]  = A[2*i+1] [49] = nSrc[i] [13];
            A[2*i] [14]  = A[2*i+1] [50] = nSrc[i] [14];
            A[2*i] [15]  = A[2*i+1] [51] =  nSrc[i] [15];
            A[2*i] [16]  = A[2*i+1] [52] =  nSrc[i] [16];
            A[2*i] [17]  = A[2*i+1] [53] =  nSrc[i] [17];
            A[2*i] [18]  = A[2*i+1] [54] =  nSrc[i] [18];
            A[2*i] [19]  = A[2*i+1] [55] =  nSrc[i] [19];
            A[2*i] [20]  = A[2*i+1] [56] =  nSrc[i] [20];
            A[2*i] [21]  = A[2*i+1] [57] =  nSrc[i] [21];
            A[2*i] [22]  = A[2*i+1] [58] =  nSrc[i] [22];
            A[2*i] [23]  = A[2*i+1] [59] =  nSrc[i] [23];
            A[2*i] [24]  = A[2*i+1] [60] =  nSrc[i] [24];
            A[2*i] [25]  = A[2*i+1] [61] =  nSrc[i] [25];
            A[2*i] [26]  = A[2*i+1] [62] =  nSrc[i] [26];
            A[2*i] [27]  = A[2*i+1] [63] =  nSrc[i] [27];
            A[2*i] [28]  = A[2*i+1] [64] =  nSrc[i] [28];
            A[2*i] [29]  = A[2*i+1] [65] =  nSrc[i] [29];
            A[2*i] [30]  = A[2*i+1] [66] =  nSrc[i] [30];
            A[2*i] [31]  = A[2*i+1] [67] =  nSrc[i] [31];
            A[2*i] [32]  = A[2*i+1] [68] =  nSrc[i] [32];
            A[2*i] [33]  = A[2*i+1] [69] =  nSrc[i] [33];
            A[2*i] [34]  = A[2*i+1] [70] =  nSrc[i] [34];
            A[2*i] [35]  = A[2*i+1] [71] =  nSrc[i] [35];
        }

        nSrc = null;

        // Solve using the pseudo-inverse of A

        double[][] AInverse = MatrixOperations.pseudoInverse(A);
        // Null when the pseudo-inverse fails.
        if (AInverse == null) return null;
        A = null;
        SimpleMatrix AInverseS = new SimpleMatrix(AInverse);

        double[][] B = new double [2* nDst.length][1];

        for (int i = 0; i < nDst.length; i++) {
            // Scaled targets interleaved.
            B[2*i] [0] = nDst[i] [0];
            B[2*i+1] [0] = nDst[i] [1];
        }

        nDst = null;

        SimpleMatrix BS = new SimpleMatrix(B);
        // The 72×1 scaled solution; at 72 pairs the system is 144×72.
        SimpleMatrix X = AInverseS.mult(BS);
        B = null;
        double[][] cC = MatrixOperations.simpleMatrixToArray(X);

        double[][] c = new double[2][hsize];
        // Two rows of thirty-six.
        for (int i = 0; i < hsize; i++) {
            c[0][i] = cC[i] [0];
            c[1][i] = cC[i+ hsize] [0];
        }

        cC = null;


        SimpleMatrix C = new SimpleMatrix(c);
        // Degree-7 coefficients gain the factor s⁷/sd when mapped back.
        SimpleMatrix Cnorm = dMatrixInv.mult(C);
        SimpleMatrix Creal = Cnorm.mult(sMatrix);
        double[][] cArr = MatrixOperations.simpleMatrixToArray(Creal);

        double[] coeffs = new double[size];
        // The 72-entry layout.
        for (int i = 0; i < hsize; i++) {
            coeffs[i] = cArr[0][i];
            coeffs[i+ hsize] = cArr[1][i];
        }

        return coeffs;
    }

    /**
     * Applies a septic transformation to an array of 2D points.
     *
     * <p>Transforms each input point using the septic model with 72 coefficients.
     *
     * @param coefs septic transformation coefficients
     * @param src source points as [x, y] pairs
     * @param dst output array for transformed points
     */
    private static void applySeptic(double[] coefs, double[][] src, double[][] dst) {
        // Locals allow aliasing of src and dst.
        for (int i = 0; i < src.length; i++) {
            double x = src[i][0];
            double y = src[i][1];
            // x' from indices 0–35, constant at 35.
            dst[i][0] = coefs[0]*x + coefs[1]*y + coefs[2]*x*x + coefs[3]*x*y + coefs[4]*y*y
                    + coefs[5]*x*x*x + coefs[6]*x*x*y + coefs[7]*x*y*y + coefs[8]*y*y*y
                    + coefs[9]*x*x*x*x + coefs[10]*x*x*x*y + coefs[11]*x*x*y*y + coefs[12]*x*y*y*y + coefs[13]*y*y*y*y
                    + coefs[14]*x*x*x*x*x + coefs[15]*x*x*x*x*y + coefs[16]*x*x*x*y*y + coefs[17]*x*x*y*y*y + coefs[18]*x*y*y*y*y + coefs[19]*y*y*y*y*y
                    + coefs[20]*x*x*x*x*x*x + coefs[21]*x*x*x*x*x*y + coefs[22]*x*x*x*x*y*y + coefs[23]*x*x*x*y*y*y + coefs[24]*x*x*y*y*y*y + coefs[25]*x*y*y*y*y*y + coefs[26]*y*y*y*y*y*y
                    + coefs[27]*x*x*x*x*x*x*x + coefs[28]*x*x*x*x*x*x*y + coefs[29]*x*x*x*x*x*y*y + coefs[30]*x*x*x*x*y*y*y + coefs[31]*x*x*x*y*y*y*y + coefs[32]*x*x*y*y*y*y*y
                    + coefs[33]*x*y*y*y*y*y*y + coefs[34]*y*y*y*y*y*y*y + coefs[35];
            // y' from indices 36–71; its degree-7 block starts at index 63.
            dst[i][1] = coefs[36]*x + coefs[37]*y + coefs[38]*x*x + coefs[39]*x*y + coefs[40]*y*y
                    + coefs[41]*x*x*x + coefs[42]*x*x*y + coefs[43]*x*y*y + coefs[44]*y*y*y
                    + coefs[45]*x*x*x*x + coefs[46]*x*x*x*y + coefs[47]*x*x*y*y + coefs[48]*x*y*y*y + coefs[49]*y*y*y*y
                    + coefs[50]*x*x*x*x*x + coefs[51]*x*x*x*x*y + coefs[52]*x*x*x*y*y + coefs[53]*x*x*y*y*y + coefs[54]*x*y*y*y*y + coefs[55]*y*y*y*y*y
                    + coefs[56]*x*x*x*x*x*x + coefs[57]*x*x*x*x*x*y + coefs[58]*x*x*x*x*y*y
                    + coefs[59]*x*x*x*y*y*y + coefs[60]*x*x*y*y*y*y + coefs[61]*x*y*y*y*y*y + coefs[62]*y*y*y*y*y*y
                    + coefs[63]*x*x*x*x*x*x*x + coefs[64]*x*x*x*x*x*x*y + coefs[65]*x*x*x*x*x*y*y + coefs[66]*x*x*x*x*y*y*y + coefs[67]*x*x*x*y*y*y*y + coefs[68]*x*x*y*y*y*y*y + coefs[69]*x*y*y*y*y*y*y + coefs[70]*y*y*y*y*y*y*y
                    + coefs[71];
        }
 }

    /**
     * Applies a septic transformation to a single 2D point.
     *
     * <p>Transforms the input point using the septic model with 72 coefficients.
     *
     * @param coefs septic transformation coefficients
     * @param src source point as [x, y]
     * @param dst array to store transformed point as [x, y]
     */
    private static void applySeptic(double[] coefs, double[] src, double[] dst) {
        // One-point version, same layout.
        double x = src[0];
        double y = src[1];
        // Constant for x' at 35.
        dst[0] = coefs[0]*x + coefs[1]*y + coefs[2]*x*x + coefs[3]*x*y + coefs[4]*y*y
                + coefs[5]*x*x*x + coefs[6]*x*x*y + coefs[7]*x*y*y + coefs[8]*y*y*y
                + coefs[9]*x*x*x*x + coefs[10]*x*x*x*y + coefs[11]*x*x*y*y + coefs[12]*x*y*y*y + coefs[13]*y*y*y*y
                + coefs[14]*x*x*x*x*x + coefs[15]*x*x*x*x*y + coefs[16]*x*x*x*y*y + coefs[17]*x*x*y*y*y + coefs[18]*x*y*y*y*y + coefs[19]*y*y*y*y*y
                + coefs[20]*x*x*x*x*x*x + coefs[21]*x*x*x*x*x*y + coefs[22]*x*x*x*x*y*y + coefs[23]*x*x*x*y*y*y + coefs[24]*x*x*y*y*y*y + coefs[25]*x*y*y*y*y*y + coefs[26]*y*y*y*y*y*y
                + coefs[27]*x*x*x*x*x*x*x + coefs[28]*x*x*x*x*x*x*y + coefs[29]*x*x*x*x*x*y*y + coefs[30]*x*x*x*x*y*y*y + coefs[31]*x*x*x*y*y*y*y + coefs[32]*x*x*y*y*y*y*y
                + coefs[33]*x*y*y*y*y*y*y + coefs[34]*y*y*y*y*y*y*y + coefs[35];
        // y' block from 36, constant at 71.
        dst[1] = coefs[36]*x + coefs[37]*y + coefs[38]*x*x + coefs[39]*x*y + coefs[40]*y*y
                + coefs[41]*x*x*x + coefs[42]*x*x*y + coefs[43]*x*y*y + coefs[44]*y*y*y
                + coefs[45]*x*x*x*x + coefs[46]*x*x*x*y + coefs[47]*x*x*y*y + coefs[48]*x*y*y*y + coefs[49]*y*y*y*y
                + coefs[50]*x*x*x*x*x + coefs[51]*x*x*x*x*y + coefs[52]*x*x*x*y*y + coefs[53]*x*x*y*y*y + coefs[54]*x*y*y*y*y + coefs[55]*y*y*y*y*y
                + coefs[56]*x*x*x*x*x*x + coefs[57]*x*x*x*x*x*y + coefs[58]*x*x*x*x*y*y
                + coefs[59]*x*x*x*y*y*y + coefs[60]*x*x*y*y*y*y + coefs[61]*x*y*y*y*y*y + coefs[62]*y*y*y*y*y*y
                + coefs[63]*x*x*x*x*x*x*x + coefs[64]*x*x*x*x*x*x*y + coefs[65]*x*x*x*x*x*y*y + coefs[66]*x*x*x*x*y*y*y + coefs[67]*x*x*x*y*y*y*y + coefs[68]*x*x*y*y*y*y*y + coefs[69]*x*y*y*y*y*y*y + coefs[70]*y*y*y*y*y*y*y
                + coefs[71];
    }

    /**
     * Fits an octic transformation to point correspondences using linear least squares.
     *
     * <p>The octic model has 90 coefficients, 45 per transformed dimension.
     * Points are scaled before solving, and the system is solved using a pseudo-inverse.
     * Requires at least 45 point pairs for an exact solution.
     *
     * @param src source points as [x, y] pairs (must have at least 45 points)
     * @param dst destination points corresponding to source points
     * @return octic coefficients as a 90-element array, or null if the system is singular
     */
    public static double[] fitOctic(double[][] src, double[][] dst) {
        // Forty-five monomials per axis: degrees 1 to 8 give 44 terms plus the constant.
        int size = 90;
        int hsize = size/2;

        double[] centroid = new double[2];
        // Source scale s.
        double scalingFactorSrc = 1/DistortionUtils.meanDistanceTo(src, centroid);

        double[][] scalingMatrixS = new double[hsize][hsize];
        scalingMatrixS[0][0] = scalingFactorSrc;
        scalingMatrixS[1][1] = scalingFactorSrc;
        scalingMatrixS[2][2] = scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[3][3] = scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[4][4] = scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[5][5] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[6][6] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[7][7] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[8][8] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[9][9] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[10][10] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[11][11] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[12][12] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[13][13] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[14][14] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[15][15] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[16][16] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[17][17] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[18][18] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[19][19] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[20][20] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[21][21] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[22][22] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[23][23] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[24][24] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[25][25] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[26][26] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[27][27] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[28][28] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[29][29] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[30][30] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[31][31] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[32][32] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[33][33] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[34][34] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        // Indices 35–43 are the nine degree-8 monomials and take s⁸. Example: s = 0.01 gives
        // 1e-16, while an unscaled coordinate of 1000 gives x⁸ = 1e24, so scaling keeps these
        // columns near the size of the constant column.
        scalingMatrixS[35][35] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[36][36] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[37][37] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[38][38] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[39][39] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[40][40] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[41][41] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[42][42] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        scalingMatrixS[43][43] = scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc * scalingFactorSrc;
        // Constant scale 1.
        scalingMatrixS[44][44] = 1;

        SimpleMatrix sMatrix = new SimpleMatrix(scalingMatrixS);

        double[][] nSrcArr = new double[src.length][hsize];

        // Degree-8 terms from x⁸ to y⁸ follow the degree-7 block; applyOctic reads the same order.
        for (int i = 0; i < src.length; i++) {
            nSrcArr[i][0] = src[i][0];
            nSrcArr[i][1] = src[i][1];
            nSrcArr[i][2] = src[i][0]*src[i][0];
            nSrcArr[i][3] = src[i][0]*src[i][1];
            nSrcArr[i][4] = src[i][1]*src[i][1];
            nSrcArr[i][5] = src[i][0]*src[i][0]*src[i][0];
            nSrcArr[i][6] = src[i][0]*src[i][0]*src[i][1];
            nSrcArr[i][7] = src[i][0]*src[i][1]*src[i][1];
            nSrcArr[i][8] = src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][9] = src[i][0]*src[i][0]*src[i][0]*src[i][0];
            nSrcArr[i][10] = src[i][0]*src[i][0]*src[i][0]*src[i][1];
            nSrcArr[i][11] = src[i][0]*src[i][0]*src[i][1]*src[i][1];
            nSrcArr[i][12] = src[i][0]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][13] = src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][14] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0];
            nSrcArr[i][15] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][1];
            nSrcArr[i][16] = src[i][0]*src[i][0]*src[i][0]*src[i][1]*src[i][1];
            nSrcArr[i][17] = src[i][0]*src[i][0]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][18] = src[i][0]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][19] = src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][20] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0];
            nSrcArr[i][21] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][1];
            nSrcArr[i][22] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][1]*src[i][1];
            nSrcArr[i][23] = src[i][0]*src[i][0]*src[i][0]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][24] = src[i][0]*src[i][0]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][25] = src[i][0]*src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][26] = src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][27] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0];
            nSrcArr[i][28] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][1];
            nSrcArr[i][29] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][1]*src[i][1];
            nSrcArr[i][30] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][31] = src[i][0]*src[i][0]*src[i][0]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][32] = src[i][0]*src[i][0]*src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][33] = src[i][0]*src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][34] = src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][35] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0];
            nSrcArr[i][36] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][1];
            nSrcArr[i][37] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][1]*src[i][1];
            nSrcArr[i][38] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][39] = src[i][0]*src[i][0]*src[i][0]*src[i][0]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][40] = src[i][0]*src[i][0]*src[i][0]*src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][41] = src[i][0]*src[i][0]*src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][42] = src[i][0]*src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][43] = src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1]*src[i][1];
            nSrcArr[i][44] = 1;
        }


        // Scaled monomials for every point.
        double[][] nSrc = MatrixOperations.transformPoints(scalingMatrixS, nSrcArr);

        nSrcArr = null;
        scalingMatrixS = null;

        // Destination scale sd.
        double scalingFactorDst = 1/DistortionUtils.meanDistanceTo(dst, centroid);

        double[][] scalingMatrixD = new double[2][2];
        scalingMatrixD[0][0] = scalingFactorDst;
        scalingMatrixD[1][1] = scalingFactorDst;
        SimpleMatrix dMatrix = new SimpleMatrix(scalingMatrixD);
        SimpleMatrix dMatrixInv;
        try {
            // Singular scale returns null; fitBestDegree keeps the septic.
            dMatrixInv = dMatrix.invert();
        } catch (SingularMatrixException e) {
            return null;
        }

        // Copy of dst.
        double[][] nDst = new double[dst.length][2];

        for (int i = 0; i < dst.length; i++) {
            nDst[i][0] = dst[i][0];
            nDst[i][1] = dst[i][1];
        }

        nDst = MatrixOperations.transformPoints(scalingMatrixD, nDst);

        scalingMatrixD = null;
        centroid = null;

        double[][] A = new double[2* nSrc.length][size];

        // Columns 0–44 for x' and 45–89 for y'.
        for (int i = 0; i < nSrc.length; i++) {
            A[2*i] [0]  = A[2*i+1] [45] = nSrc[i] [0];
            A[2*i] [1]  = A[2*i+1] [46] = nSrc[i] [1];
            A[2*i] [2]  = A[2*i+1] [47] = nSrc[i] [2];
            A[2*i] [3]  = A[2*i+1] [48] = nSrc[i] [3];
            A[2*i] [4]  = A[2*i+1] [49] =nSrc[i] [4];
            A[2*i] [5]  = A[2*i+1] [50] = nSrc[i] [5];
            A[2*i] [6]  = A[2*i+1] [51] = nSrc[i] [6];
            A[2*i] [7]  = A[2*i+1] [52] = nSrc[i] [7];
            A[2*i] [8]  = A[2*i+1] [53] = nSrc[i] [8];
            A[2*i] [9]  = A[2*i+1] [54] = nSrc[i] [9];
            A[2*i] [10]  = A[2*i+1] [55] = nSrc[i] [10];
            A[2*i] [11]  = A[2*i+1] [56] = nSrc[i] [11];
            A[2*i] [12]  = A[2*i+1] [57] = nSrc[i] [12];
            A[2*i] [13]  = A[2*i+1] [58] = nSrc[i] [13];
            A[2*i] [14]  = A[2*i+1] [59] = nSrc[i] [14];
            A[2*i] [15]  = A[2*i+1] [60] =  nSrc[i] [15];
            A[2*i] [16]  = A[2*i+1] [61] =  nSrc[i] [16];
            A[2*i] [17]  = A[2*i+1] [62] =  nSrc[i] [17];
            A[2*i] [18]  = A[2*i+1] [63] =  nSrc[i] [18];
            A[2*i] [19]  = A[2*i+1] [64] =  nSrc[i] [19];
            A[2*i] [20]  = A[2*i+1] [65] =  nSrc[i] [20];
            A[2*i] [21]  = A[2*i+1] [66] =  nSrc[i] [21];
            A[2*i] [22]  = A[2*i+1] [67] =  nSrc[i] [22];
            A[2*i] [23]  = A[2*i+1] [68] =  nSrc[i] [23];
            A[2*i] [24]  = A[2*i+1] [69] =  nSrc[i] [24];
            A[2*i] [25]  = A[2*i+1] [70] =  nSrc[i] [25];
            A[2*i] [26]  = A[2*i+1] [71] =  nSrc[i] [26];
            A[2*i] [27]  = A[2*i+1] [72] =  nSrc[i] [27];
            A[2*i] [28]  = A[2*i+1] [73] =  nSrc[i] [28];
            A[2*i] [29]  = A[2*i+1] [74] =  nSrc[i] [29];
            A[2*i] [30]  = A[2*i+1] [75] =  nSrc[i] [30];
            A[2*i] [31]  = A[2*i+1] [76] =  nSrc[i] [31];
            A[2*i] [32]  = A[2*i+1] [77] =  nSrc[i] [32];
            A[2*i] [33]  = A[2*i+1] [78] =  nSrc[i] [33];
            A[2*i] [34]  = A[2*i+1] [79] =  nSrc[i] [34];
            A[2*i] [35]  = A[2*i+1] [80] =  nSrc[i] [35];
            A[2*i] [36]  = A[2*i+1] [81] =  nSrc[i] [36];
            A[2*i] [37]  = A[2*i+1] [82] =  nSrc[i] [37];
            A[2*i] [38]  = A[2*i+1] [83] =  nSrc[i] [38];
            A[2*i] [39]  = A[2*i+1] [84] =  nSrc[i] [39];
            A[2*i] [40]  = A[2*i+1] [85] =  nSrc[i] [40];
            A[2*i] [41]  = A[2*i+1] [86] =  nSrc[i] [41];
            A[2*i] [42]  = A[2*i+1] [87] =  nSrc[i] [42];
            A[2*i] [43]  = A[2*i+1] [88] =  nSrc[i] [43];
            A[2*i] [44]  = A[2*i+1] [89] =  nSrc[i] [44];
        }

        nSrc = null;

        // Solve using the pseudo-inverse of A

        double[][] AInverse = MatrixOperations.pseudoInverse(A);
        // Null on pseudo-inverse failure.
        if (AInverse == null) return null;
        A = null;
        SimpleMatrix AInverseS = new SimpleMatrix(AInverse);

        double[][] B = new double [2* nDst.length][1];

        for (int i = 0; i < nDst.length; i++) {
            // Scaled targets interleaved.
            B[2*i] [0] = nDst[i] [0];
            B[2*i+1] [0] = nDst[i] [1];
        }

        nDst = null;

        SimpleMatrix BS = new SimpleMatrix(B);
        // The 90×1 scaled solution; at fitBestDegree's threshold of 90 pairs the system is 180×90.
        SimpleMatrix X = AInverseS.mult(BS);
        B = null;
        double[][] cC = MatrixOperations.simpleMatrixToArray(X);

        double[][] c = new double[2][hsize];
        // Two rows of forty-five.
        for (int i = 0; i < hsize; i++) {
            c[0][i] = cC[i] [0];
            c[1][i] = cC[i+ hsize] [0];
        }

        cC = null;


        SimpleMatrix C = new SimpleMatrix(c);
        // Degree-8 coefficients gain the factor s⁸/sd when mapped back; the constant is only
        // divided by sd.
        SimpleMatrix Cnorm = dMatrixInv.mult(C);
        SimpleMatrix Creal = Cnorm.mult(sMatrix);
        double[][] cArr = MatrixOperations.simpleMatrixToArray(Creal);

        double[] coeffs = new double[size];
        // The 90-entry layout applyTransform dispatches on.
        for (int i = 0; i < hsize; i++) {
            coeffs[i] = cArr[0][i];
            coeffs[i+ hsize] = cArr[1][i];
        }

        return coeffs;
    }

    /**
     * Applies an octic transformation to an array of 2D points.
     *
     * <p>Transforms each input point using the octic model with 90 coefficients.
     *
     * @param coefs octic transformation coefficients
     * @param src source points as [x, y] pairs
     * @param dst output array for transformed points
     */
    private static void applyOctic(double[] coefs, double[][] src, double[][] dst) {
        // Locals allow aliasing of src and dst.
        for (int i = 0; i < src.length; i++) {
            double x = src[i][0];
            double y = src[i][1];
            // x' from indices 0–44, constant at 44.
            dst[i][0] = coefs[0]*x + coefs[1]*y + coefs[2]*x*x + coefs[3]*x*y + coefs[4]*y*y
                    + coefs[5]*x*x*x + coefs[6]*x*x*y + coefs[7]*x*y*y + coefs[8]*y*y*y
                    + coefs[9]*x*x*x*x + coefs[10]*x*x*x*y + coefs[11]*x*x*y*y + coefs[12]*x*y*y*y + coefs[13]*y*y*y*y
                    + coefs[14]*x*x*x*x*x + coefs[15]*x*x*x*x*y + coefs[16]*x*x*x*y*y + coefs[17]*x*x*y*y*y + coefs[18]*x*y*y*y*y + coefs[19]*y*y*y*y*y
                    + coefs[20]*x*x*x*x*x*x + coefs[21]*x*x*x*x*x*y + coefs[22]*x*x*x*x*y*y + coefs[23]*x*x*x*y*y*y + coefs[24]*x*x*y*y*y*y + coefs[25]*x*y*y*y*y*y + coefs[26]*y*y*y*y*y*y
                    + coefs[27]*x*x*x*x*x*x*x + coefs[28]*x*x*x*x*x*x*y + coefs[29]*x*x*x*x*x*y*y + coefs[30]*x*x*x*x*y*y*y + coefs[31]*x*x*x*y*y*y*y + coefs[32]*x*x*y*y*y*y*y
                    + coefs[33]*x*y*y*y*y*y*y + coefs[34]*y*y*y*y*y*y*y + coefs[35]*x*x*x*x*x*x*x*x + coefs[36]*x*x*x*x*x*x*x*y + coefs[37]*x*x*x*x*x*x*y*y
                    + coefs[38]*x*x*x*x*x*y*y*y + coefs[39]*x*x*x*x*y*y*y*y + coefs[40]*x*x*x*y*y*y*y*y + coefs[41]*x*x*y*y*y*y*y*y
                    + coefs[42]*x*y*y*y*y*y*y*y + coefs[43]*y*y*y*y*y*y*y*y + coefs[44];
            // y' from indices 45–89; its degree-8 block starts at index 80.
            dst[i][1] = coefs[45]*x + coefs[46]*y + coefs[47]*x*x + coefs[48]*x*y + coefs[49]*y*y
                    + coefs[50]*x*x*x + coefs[51]*x*x*y + coefs[52]*x*y*y + coefs[53]*y*y*y
                    + coefs[54]*x*x*x*x + coefs[55]*x*x*x*y + coefs[56]*x*x*y*y + coefs[57]*x*y*y*y + coefs[58]*y*y*y*y
                    + coefs[59]*x*x*x*x*x + coefs[60]*x*x*x*x*y + coefs[61]*x*x*x*y*y + coefs[62]*x*x*y*y*y + coefs[63]*x*y*y*y*y + coefs[64]*y*y*y*y*y
                    + coefs[65]*x*x*x*x*x*x + coefs[66]*x*x*x*x*x*y + coefs[67]*x*x*x*x*y*y + coefs[68]*x*x*x*y*y*y + coefs[69]*x*x*y*y*y*y + coefs[70]*x*y*y*y*y*y + coefs[71]*y*y*y*y*y*y
                    + coefs[72]*x*x*x*x*x*x*x + coefs[73]*x*x*x*x*x*x*y + coefs[74]*x*x*x*x*x*y*y + coefs[75]*x*x*x*x*y*y*y + coefs[76]*x*x*x*y*y*y*y + coefs[77]*x*x*y*y*y*y*y + coefs[78]*x*y*y*y*y*y*y + coefs[79]*y*y*y*y*y*y*y
                    + coefs[80]*x*x*x*x*x*x*x*x + coefs[81]*x*x*x*x*x*x*x*y + coefs[82]*x*x*x*x*x*x*y*y
                    + coefs[83]*x*x*x*x*x*y*y*y + coefs[84]*x*x*x*x*y*y*y*y + coefs[85]*x*x*x*y*y*y*y*y + coefs[86]*x*x*y*y*y*y*y*y
                    + coefs[87]*x*y*y*y*y*y*y*y + coefs[88]*y*y*y*y*y*y*y*y + coefs[89];
        }

        }

    /**
     * Applies an octic transformation to a single 2D point.
     *
     * <p>Transforms the input point using the octic model with 90 coefficients.
     *
     * @param coefs octic transformation coefficients
     * @param src source point as [x, y]
     * @param dst array to store transformed point as [x, y]
     */
    private static void applyOctic(double[] coefs, double[] src, double[] dst) {
        // One-point version, same layout.
        double x = src[0];
        double y = src[1];
        // Constant for x' at 44.
        dst[0] = coefs[0]*x + coefs[1]*y + coefs[2]*x*x + coefs[3]*x*y + coefs[4]*y*y
                + coefs[5]*x*x*x + coefs[6]*x*x*y + coefs[7]*x*y*y + coefs[8]*y*y*y
                + coefs[9]*x*x*x*x + coefs[10]*x*x*x*y + coefs[11]*x*x*y*y + coefs[12]*x*y*y*y + coefs[13]*y*y*y*y
                + coefs[14]*x*x*x*x*x + coefs[15]*x*x*x*x*y + coefs[16]*x*x*x*y*y + coefs[17]*x*x*y*y*y + coefs[18]*x*y*y*y*y + coefs[19]*y*y*y*y*y
                + coefs[20]*x*x*x*x*x*x + coefs[21]*x*x*x*x*x*y + coefs[22]*x*x*x*x*y*y + coefs[23]*x*x*x*y*y*y + coefs[24]*x*x*y*y*y*y + coefs[25]*x*y*y*y*y*y + coefs[26]*y*y*y*y*y*y
                + coefs[27]*x*x*x*x*x*x*x + coefs[28]*x*x*x*x*x*x*y + coefs[29]*x*x*x*x*x*y*y + coefs[30]*x*x*x*x*y*y*y + coefs[31]*x*x*x*y*y*y*y + coefs[32]*x*x*y*y*y*y*y
                + coefs[33]*x*y*y*y*y*y*y + coefs[34]*y*y*y*y*y*y*y + coefs[35]*x*x*x*x*x*x*x*x + coefs[36]*x*x*x*x*x*x*x*y + coefs[37]*x*x*x*x*x*x*y*y
                + coefs[38]*x*x*x*x*x*y*y*y + coefs[39]*x*x*x*x*y*y*y*y + coefs[40]*x*x*x*y*y*y*y*y + coefs[41]*x*x*y*y*y*y*y*y
                + coefs[42]*x*y*y*y*y*y*y*y + coefs[43]*y*y*y*y*y*y*y*y + coefs[44];
        // y' block from 45, constant at 89.
        dst[1] = coefs[45]*x + coefs[46]*y + coefs[47]*x*x + coefs[48]*x*y + coefs[49]*y*y
                + coefs[50]*x*x*x + coefs[51]*x*x*y + coefs[52]*x*y*y + coefs[53]*y*y*y
                + coefs[54]*x*x*x*x + coefs[55]*x*x*x*y + coefs[56]*x*x*y*y + coefs[57]*x*y*y*y + coefs[58]*y*y*y*y
                + coefs[59]*x*x*x*x*x + coefs[60]*x*x*x*x*y + coefs[61]*x*x*x*y*y + coefs[62]*x*x*y*y*y + coefs[63]*x*y*y*y*y + coefs[64]*y*y*y*y*y
                + coefs[65]*x*x*x*x*x*x + coefs[66]*x*x*x*x*x*y + coefs[67]*x*x*x*x*y*y + coefs[68]*x*x*x*y*y*y + coefs[69]*x*x*y*y*y*y + coefs[70]*x*y*y*y*y*y + coefs[71]*y*y*y*y*y*y
                + coefs[72]*x*x*x*x*x*x*x + coefs[73]*x*x*x*x*x*x*y + coefs[74]*x*x*x*x*x*y*y + coefs[75]*x*x*x*x*y*y*y + coefs[76]*x*x*x*y*y*y*y + coefs[77]*x*x*y*y*y*y*y + coefs[78]*x*y*y*y*y*y*y + coefs[79]*y*y*y*y*y*y*y
                + coefs[80]*x*x*x*x*x*x*x*x + coefs[81]*x*x*x*x*x*x*x*y + coefs[82]*x*x*x*x*x*x*y*y
                + coefs[83]*x*x*x*x*x*y*y*y + coefs[84]*x*x*x*x*y*y*y*y + coefs[85]*x*x*x*y*y*y*y*y + coefs[86]*x*x*y*y*y*y*y*y
                + coefs[87]*x*y*y*y*y*y*y*y + coefs[88]*y*y*y*y*y*y*y*y + coefs[89];
    }
}
