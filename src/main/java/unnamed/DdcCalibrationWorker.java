/*
 * Fits a camera model to point pairs from several images of one camera on a Swing background
 * thread, using a trust-region dogleg search. The parameter vector holds four entries of a 3x3
 * matrix K, six radial coefficients, and three rotation angles per image. Each source point is
 * radially rescaled about the center held in K, mapped by K·Rz·Rx·Ry·K⁻¹ for its image, and
 * divided by its target's radial factor; the residual is target minus that result. doInBackground
 * calls calibrate, which normalizes coordinates, iterates using computeRms and computeCost as the
 * shared error models, then unscales the answer. Cancellation makes calibrate return null, and
 * done drops the input arrays afterwards.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

/**
 * Raw SwingWorker: the Object that get() yields is the double[] from calibrate, or null after
 * cancellation. Nothing is published while running; progress goes to ConsolePanel lines instead.
 */
public class DdcCalibrationWorker extends SwingWorker {

   /**
    * Per-image point arrays where sourcePoints[i][j] pairs with targetPoints[i][j] and only
    * indices 0 and 1 of each point are read. The outer length is the image count, which sizes the
    * angle block of the parameter vector.
    */
   private double[][][] sourcePoints;
   /**
    * Target positions the mapped source points are fitted to; the loops index each target image
    * with the source image's point count, so every target image needs at least that many entries.
    */
   private double[][][] targetPoints;
   /**
    * Image size in pixels, used to derive the default center and radius when params is null and
    * the center for the scale factor.
    */
   private int width;
   private int height;
   /**
    * Starting values in pixel units: seed[0..3] become the four K entries after scaling, and
    * seed[4+3i..6+3i] are image i's three angles, used unchanged, so the array needs at least 4 +
    * 3 × image count entries.
    */
   private double seed[];
   /**
    * Distortion start values, replaced by a default array in calibrate when null; entries 3..8
    * seed the six coefficients and entry 9 the radius divisor in pixels.
    */
   private double[] params;

   /**
    * Stores all arrays by reference without copying or checking lengths; calibrate may replace a
    * null params with its default, and done nulls these references when the work ends.
    */
   public DdcCalibrationWorker(double[][][] sp, double[][][] cp, int w, int h, double[] seed, double[] params) {
      this.sourcePoints = sp;
      this.targetPoints = cp;
      this.width = w;
      this.height = h;
      this.seed = seed;
      this.params = params;
   }

   /**
    * Returns a vector laid out like inTransform (four K entries, six coefficients, three angles
    * per image), followed by the constant radial term, the radius divisor in pixels and the final
    * RMS in pixels, so its length is 13 + 3 × images. The early exit for too few points returns
    * only 10 + 3 × images seed-based values, and every cancellation check returns null.
    */
   protected double[] calibrate() {
      ConsolePanel.writeLine("Multiple View Full Camera Calibration simple DDC: starting");

      // N counts point pairs over all images; the residual vector and the Jacobian both have 2N
      // rows, one for x and one for y per pair.
      int noOfImages = this.sourcePoints.length;
      int N = 0;
      for (int col = 0; col < this.sourcePoints.length; col++) {
         N += this.sourcePoints[col].length;
      }
      // Ten shared parameters plus three angles per image, e.g. 3 images give 19.
      int paramsNo = 10 + 3 * noOfImages;

      if (params == null) {
         // default distortion parameters: image center, small radial terms, radius normalization
         params = new double[10];
         // The center and half diagonal come from DistanceUtils for this image size; the same
         // center is passed again below when computing the scale.
         double[] center = DistanceUtils.imageCenter(this.width, this.height);
         double d = DistanceUtils.halfDiagonal(this.width, this.height);
         double u = center[0];
         double v = center[1];
         params[0] = u;
         params[1] = v;
         params[3] = 0.00001;
         params[4] = -0.00001;
         params[5] = 0.00001;
         params[6] = -0.00001;
         params[7] = 0.00001;
         params[8] = -0.00001;
         // Makes the radial factor equal 1 at normalized radius 1, because the factor is params[2]
         // plus the sum of coefficient × r^k. With the alternating ±1e-5 defaults the six
         // coefficients cancel, so params[2] is 1 up to rounding.
         params[2] = 1 - params[3] - params[4] - params[5] - params[6] - params[7] - params[8];
         // Radius divisor in pixels; it is multiplied by scale below, so the normalized radius r =
         // distance / d is the same before and after scaling.
         params[9] = d;
      }

      // Too few points for the parameter count, so no fit runs; e.g. 3 images (19 parameters) with
      // 19 points in total return here. The K entries and angles come straight from seed in pixel
      // units, all six coefficients are 0, and no trailing extras are appended.
      if (N <= paramsNo) {
         double[] tx = new double[paramsNo];
         tx[0] = seed[0];
         tx[1] = seed[1];
         tx[2] = seed[2];
         tx[3] = seed[3];
         tx[4] = 0;
         tx[5] = 0;
         tx[6] = 0;
         tx[7] = 0;
         tx[8] = 0;
         tx[9] = 0;
         for (int i = 0; i < this.sourcePoints.length; i++) {
            tx[10 + i * 3] = seed[4 + i * 3];
            tx[11 + i * 3] = seed[5 + i * 3];
            tx[12 + i * 3] = seed[6 + i * 3];
         }
         return tx;
      }

      // Parameter column vector (paramsNo × 1) updated by the trust-region loop; entries 0..3 are
      // in normalized units during the loop and are divided by scale at the end.
      double[][] inTransform = new double[paramsNo][1];
      double baseScale = 1.0;
      double[] center = DistanceUtils.imageCenter(this.width, this.height);
      // The scale makes the mean source distance to the center equal 1 after scaling, e.g. a mean
      // distance of 400 px gives scale 0.0025; a mean of 0 would make scale infinite.
      double scale = baseScale / DistanceUtils.meanDistanceToNested(this.sourcePoints, center);

      // Scaling-only matrix diag(scale, scale, 1) with zero translation, so points scale about the
      // origin; K's translation, its diagonal and the radius divisor are therefore scaled by the
      // same factor to keep the model consistent.
      double[][] temp3 = new double[3][3];
      temp3[0][0] = scale;
      temp3[1][1] = scale;
      temp3[2][2] = 1;
      temp3[0][2] = 0;
      temp3[1][2] = 0;

      double[][][] inPoints2D = new double[this.sourcePoints.length][][];
      // outPoints2D receives the scaled homogeneous source points and is what every later error
      // and Jacobian computation reads.
      double[][][] outPoints2D = new double[this.sourcePoints.length][][];
      for (int i = 0; i < this.sourcePoints.length; i++) {
         inPoints2D[i] = new double[this.sourcePoints[i].length][3];
         for (int j = 0; j < this.sourcePoints[i].length; j++) {
            inPoints2D[i][j][0] = this.sourcePoints[i][j][0];
            inPoints2D[i][j][1] = this.sourcePoints[i][j][1];
            // Homogeneous third coordinate so transformPoints can apply the 3x3 matrix.
            inPoints2D[i][j][2] = 1.;
         }
         //normalization: apply scale
         outPoints2D[i] = MatrixOperations.transformPoints(temp3, inPoints2D[i]);
      }
      inPoints2D = null;
      // The identical scaling matrix is rebuilt for the targets so both point sets share one
      // normalized frame, in which residuals and the trust radius are measured.
      temp3 = new double[3][3];
      temp3[0][0] = scale;
      temp3[1][1] = scale;
      temp3[2][2] = 1;
      temp3[0][2] = 0;
      temp3[1][2] = 0;

      // cPoints2Dtrans ends up holding the scaled targets, paired index for index with
      // outPoints2D.
      double[][][] cPoints2D = new double[this.targetPoints.length][][];
      double[][][] cPoints2Dtrans = new double[this.targetPoints.length][][];

      for (int i = 0; i < this.targetPoints.length; i++) {
         cPoints2D[i] = new double[this.targetPoints[i].length][3];
         for (int j = 0; j < this.sourcePoints[i].length; j++) {
            cPoints2D[i][j][0] = this.targetPoints[i][j][0];
            cPoints2D[i][j][1] = this.targetPoints[i][j][1];
            cPoints2D[i][j][2] = 1.;
         }
         //normalization: apply scale
         cPoints2Dtrans[i] = MatrixOperations.transformPoints(temp3, cPoints2D[i]);
      }
      cPoints2D = null;

      // Angles are copied without scaling because a uniform coordinate scale leaves rotations
      // unchanged.
      for (int i = 0; i < outPoints2D.length; i++) {
         inTransform[10 + i * 3][0] = seed[4 + i * 3];
         inTransform[11 + i * 3][0] = seed[5 + i * 3];
         inTransform[12 + i * 3][0] = seed[6 + i * 3];
      }
      // K = [[x0,0,x2],[0,x1,x3],[0,0,1]] built from entries 0..3; all four carry pixel units in
      // seed, so each is multiplied by scale.
      inTransform[0][0] = scale * seed[0];
      inTransform[1][0] = scale * seed[1];
      inTransform[2][0] = scale * seed[2];
      inTransform[3][0] = scale * seed[3];
      // The coefficients multiply powers of the unit-free radius distance / d, so they are copied
      // without scaling.
      inTransform[4][0] = this.params[3];
      inTransform[5][0] = this.params[4];
      inTransform[6][0] = this.params[5];
      inTransform[7][0] = this.params[6];
      inTransform[8][0] = this.params[7];
      inTransform[9][0] = this.params[8];

      //radius normalization
      double d = scale * this.params[9];
      //distorted point
      double[] p = new double[2];
      //mapped point
      double[] q = new double[2];
      // initial error
      double errMetric = computeRms(outPoints2D, cPoints2Dtrans, inTransform, d);

      // Relative step size for the central differences in the Jacobian.
      double epsilon1 = 1e-5;
      // Initial trust-region radius in normalized parameter units; it doubles after very good
      // steps and halves after rejected ones.
      double delta = 0.001;
      // A step is accepted when the actual cost drop exceeds a quarter of the predicted drop;
      // above three quarters (rho1) the radius also grows.
      double rho = 0.25;
      double rho1 = 0.75;
      // errMetric1 holds the RMS of the accepted parameters; each iteration copies it into
      // errMetric, so the relative change after an accepted step can be tested.
      double errMetric1 = errMetric;
      if (isCancelled()) {
         return null;
      }
      // At most 10000 iterations; the loop also ends on a relative RMS change below 1e-7 or a
      // trust radius below 1e-10. Each iteration rebuilds the residuals and the Jacobian from
      // scratch at the current inTransform.
      for (int big = 0; big < 10000; big++) {
         if (isCancelled()) {
            return null;
         }

         errMetric = errMetric1;

         // Row offset into b: the first point of image i starts at row 2l, so rows run image by
         // image, point by point, x then y. The Jacobian loop must use the same order through m.
         int l = 0;

         //residuals between the target points and the mapped source points
         double[][] b = new double[N * 2][1];

         // K must stay invertible, which needs entries 0 and 1 nonzero; its inverse closes the
         // homography K·R·K⁻¹.
         double[][] inputMatrix = new double[3][3];
         inputMatrix[0][0] = inTransform[0][0];
         inputMatrix[1][1] = inTransform[1][0];
         inputMatrix[2][2] = 1.0;
         inputMatrix[0][2] = inTransform[2][0];
         inputMatrix[1][2] = inTransform[3][0];

         SimpleMatrix temp4 = new SimpleMatrix(inputMatrix).invert();
         double[][] inputInverse = MatrixOperations.simpleMatrixToArray(temp4);

         // Constant term of the radial factor: λ(r) = K6term + Σ k_j r^j = 1 + Σ k_j (r^j − 1), so
         // λ(1) = 1 for any coefficients and λ(0) = K6term.
         double K6term = 1.0 - inTransform[4][0] - inTransform[5][0] - inTransform[6][0] - inTransform[7][0] - inTransform[8][0] - inTransform[9][0];

         for (int i = 0; i < outPoints2D.length; i++) {
            if (isCancelled()) {
               return null;
            }
            // The three elementary rotations of image i are multiplied as Rz·(Rx·Ry). computeRms,
            // computeCost and every Jacobian column build the same product, and changing it in one
            // place only would make the Jacobian disagree with the cost.
            double[][] rotX = new double[3][3];
            rotX[0][0] = 1.0;
            rotX[1][1] = Math.cos(inTransform[10 + i * 3][0]);
            rotX[2][2] = Math.cos(inTransform[10 + i * 3][0]);
            rotX[1][2] = Math.sin(inTransform[10 + i * 3][0]);
            rotX[2][1] = -Math.sin(inTransform[10 + i * 3][0]);

            double[][] rotY = new double[3][3];
            rotY[1][1] = 1.0;
            rotY[0][0] = Math.cos(inTransform[11 + i * 3][0]);
            rotY[2][2] = Math.cos(inTransform[11 + i * 3][0]);
            rotY[0][2] = -Math.sin(inTransform[11 + i * 3][0]);
            rotY[2][0] = Math.sin(inTransform[11 + i * 3][0]);

            double[][] rotZ = new double[3][3];
            rotZ[2][2] = 1.0;
            rotZ[0][0] = Math.cos(inTransform[12 + i * 3][0]);
            rotZ[1][1] = Math.cos(inTransform[12 + i * 3][0]);
            rotZ[0][1] = Math.sin(inTransform[12 + i * 3][0]);
            rotZ[1][0] = -Math.sin(inTransform[12 + i * 3][0]);

            double[][] rotation = MatrixOperations.multiplyMatrices(rotZ,
                    MatrixOperations.multiplyMatrices(rotX, rotY, false, false), false, false);
            // Conjugating R by K gives the per-image homography that maps a radially rescaled
            // source point toward its target.
            double[][] homography = MatrixOperations.multiplyMatrices(inputMatrix,
                    MatrixOperations.multiplyMatrices(rotation, inputInverse, false, false), false, false);

            for (int k = 0; k < outPoints2D[i].length; k++) {
               // Offset from the center held in entries 2 and 3; this same center is K's
               // translation, which is why the Jacobian columns for entries 2 and 3 shift both.
               double dx = outPoints2D[i][k][0] - inTransform[2][0];
               double dy = outPoints2D[i][k][1] - inTransform[3][0];
               // With the scaled divisor d, a point at exactly that distance from the center has
               // rr = 1 and λ = 1.
               double rr = Math.sqrt(dx * dx + dy * dy) / d;
               // Example with only inTransform[4] = 0.1: K6term = 0.9, and a point at rr = 0.5
               // gets λ = 0.9 + 0.05 = 0.95, so it moves 5% toward the center.
               double originalTerm = K6term + inTransform[4][0] * rr + inTransform[5][0] * rr * rr + inTransform[6][0] * rr * rr * rr
                       + inTransform[7][0] * rr * rr * rr * rr + inTransform[8][0] * rr * rr * rr * rr * rr
                       + inTransform[9][0] * rr * rr * rr * rr * rr * rr;
               // p is the source point moved along its ray from the center by λ; p and q are
               // scratch arrays reused for every point.
               p[0] = originalTerm * dx + inTransform[2][0];
               p[1] = originalTerm * dy + inTransform[3][0];

               double cdx = cPoints2Dtrans[i][k][0] - inTransform[2][0];
               double cdy = cPoints2Dtrans[i][k][1] - inTransform[3][0];
               double crr = Math.sqrt(cdx * cdx + cdy * cdy) / d;
               // The target's own radial factor; the mapped point is divided by it, which inverts
               // the rescaling applied to the source side. A factor of 0 here divides by zero.
               double targetTerm = K6term + inTransform[4][0] * crr + inTransform[5][0] * crr * crr + inTransform[6][0] * crr * crr * crr
                       + inTransform[7][0] * crr * crr * crr * crr + inTransform[8][0] * crr * crr * crr * crr * crr
                       + inTransform[9][0] * crr * crr * crr * crr * crr * crr;

               // The mapped point is read back from q.
               HomographyUtil.applyHomographyPoint(homography, p, q);
               double hx = (q[0] - inTransform[2][0]) / targetTerm + inTransform[2][0];
               double hy = (q[1] - inTransform[3][0]) / targetTerm + inTransform[3][0];

               // Residual is target minus prediction, and the cost minimized is half the sum of
               // squares of b.
               b[(l + k) * 2][0] = cPoints2Dtrans[i][k][0] - hx;
               b[(l + k) * 2 + 1][0] = cPoints2Dtrans[i][k][1] - hy;
            }
            l += outPoints2D[i].length;
         }

         if (isCancelled()) {
            return null;
         }

         //jacobi[i,j] = \partial e_i / \partial x_j, computed by central differences
         double[][] jacobi = new double[N * 2][paramsNo];
         // Entries are central differences of the predicted point (hx, hy), not of b, so each
         // column is the negative of the residual derivative; the later step update subtracts,
         // which accounts for this sign. m plays the role l played for row offsets.
         int m = 0;
         for (int i = 0; i < outPoints2D.length; i++) {
            if (isCancelled()) {
               return null;
            }
            // Scratch matrices shared by all points of image i; each point's pass reloads K and
            // the three rotations from inTransform, because the parameter blocks below leave some
            // entries perturbed.
            double[][] inputMatrixCopy = new double[3][3];
            double[][] rotX = new double[3][3];
            double[][] rotY = new double[3][3];
            double[][] rotZ = new double[3][3];
            // Each point fills the ten shared columns and the three angle columns of image i; the
            // other images' angle columns stay 0 since those angles do not affect this point.
            for (int k = 0; k < outPoints2D[i].length; k++) {
               inputMatrixCopy[0][0] = inTransform[0][0];
               inputMatrixCopy[1][1] = inTransform[1][0];
               inputMatrixCopy[2][2] = 1.0;
               inputMatrixCopy[0][2] = inTransform[2][0];
               inputMatrixCopy[1][2] = inTransform[3][0];
               temp4 = new SimpleMatrix(inputMatrixCopy).invert();
               double[][] inverseCopy = MatrixOperations.simpleMatrixToArray(temp4);

               // The residual loop's base values are recomputed here for this point, so each
               // column's differences start from the current parameters.
               K6term = 1.0 - inTransform[4][0] - inTransform[5][0] - inTransform[6][0] - inTransform[7][0] - inTransform[8][0] - inTransform[9][0];

               rotX[0][0] = 1.0;
               rotX[1][1] = Math.cos(inTransform[10 + i * 3][0]);
               rotX[2][2] = Math.cos(inTransform[10 + i * 3][0]);
               rotX[1][2] = Math.sin(inTransform[10 + i * 3][0]);
               rotX[2][1] = -Math.sin(inTransform[10 + i * 3][0]);

               rotY[1][1] = 1.0;
               rotY[0][0] = Math.cos(inTransform[11 + i * 3][0]);
               rotY[2][2] = Math.cos(inTransform[11 + i * 3][0]);
               rotY[0][2] = -Math.sin(inTransform[11 + i * 3][0]);
               rotY[2][0] = Math.sin(inTransform[11 + i * 3][0]);

               rotZ[2][2] = 1.0;
               rotZ[0][0] = Math.cos(inTransform[12 + i * 3][0]);
               rotZ[1][1] = Math.cos(inTransform[12 + i * 3][0]);
               rotZ[0][1] = Math.sin(inTransform[12 + i * 3][0]);
               rotZ[1][0] = -Math.sin(inTransform[12 + i * 3][0]);

               double[][] rotation = MatrixOperations.multiplyMatrices(rotZ,
                       MatrixOperations.multiplyMatrices(rotX, rotY, false, false), false, false);
               MatrixOperations.multiplyMatrices(inputMatrixCopy,
                       MatrixOperations.multiplyMatrices(rotation, inverseCopy, false, false), false, false);

               // Base distortion values at the unperturbed parameters, reused unchanged by the
               // columns for entries 0 and 1, where only K changes.
               double dx = outPoints2D[i][k][0] - inTransform[2][0];
               double dy = outPoints2D[i][k][1] - inTransform[3][0];
               double rr = Math.sqrt(dx * dx + dy * dy) / d;
               double originalTerm = K6term + inTransform[4][0] * rr + inTransform[5][0] * rr * rr + inTransform[6][0] * rr * rr * rr
                       + inTransform[7][0] * rr * rr * rr * rr + inTransform[8][0] * rr * rr * rr * rr * rr
                       + inTransform[9][0] * rr * rr * rr * rr * rr * rr;
               p[0] = originalTerm * dx + inTransform[2][0];
               p[1] = originalTerm * dy + inTransform[3][0];

               double cdx = cPoints2Dtrans[i][k][0] - inTransform[2][0];
               double cdy = cPoints2Dtrans[i][k][1] - inTransform[3][0];
               double crr = Math.sqrt(cdx * cdx + cdy * cdy) / d;
               double targetTerm = K6term + inTransform[4][0] * crr + inTransform[5][0] * crr * crr + inTransform[6][0] * crr * crr * crr
                       + inTransform[7][0] * crr * crr * crr * crr + inTransform[8][0] * crr * crr * crr * crr * crr
                       + inTransform[9][0] * crr * crr * crr * crr * crr * crr;

               //inTransform[0]
               double delta1 = inTransform[0][0] * epsilon1;
               // Steps are relative, delta1 = value × 1e-5, e.g. 2.5 gives 2.5e-5; an exact zero
               // falls back to 1e-5 / baseScale = 1e-5. A negative value gives a negative step,
               // which is harmless because the difference is divided by the same 2·delta1.
               if (delta1 == 0.0) {
                  delta1 = epsilon1 / baseScale;
               }
               // Only K changes for entries 0 and 1, so p and targetTerm keep their base values
               // and only the homography is rebuilt, with a fresh inverse.
               inputMatrixCopy[0][0] = inTransform[0][0] + delta1;
               temp4 = new SimpleMatrix(inputMatrixCopy).invert();
               double[][] perturbedInverse = MatrixOperations.simpleMatrixToArray(temp4);
               HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(inputMatrixCopy,
                       MatrixOperations.multiplyMatrices(rotation, perturbedInverse, false, false), false, false), p, q);
               double h6_x = (q[0] - inTransform[2][0]) / targetTerm + inTransform[2][0];
               double h6_y = (q[1] - inTransform[3][0]) / targetTerm + inTransform[3][0];

               inputMatrixCopy[0][0] = inTransform[0][0] - delta1;
               temp4 = new SimpleMatrix(inputMatrixCopy).invert();
               perturbedInverse = MatrixOperations.simpleMatrixToArray(temp4);
               HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(inputMatrixCopy,
                       MatrixOperations.multiplyMatrices(rotation, perturbedInverse, false, false), false, false), p, q);
               double h6_x2 = (q[0] - inTransform[2][0]) / targetTerm + inTransform[2][0];
               double h6_y2 = (q[1] - inTransform[3][0]) / targetTerm + inTransform[3][0];

               // Central difference (f(x+δ) − f(x−δ)) / 2δ, whose error shrinks with δ².
               jacobi[(m + k) * 2][0] = (h6_x - h6_x2) / (2.0 * delta1);
               jacobi[(m + k) * 2 + 1][0] = (h6_y - h6_y2) / (2.0 * delta1);

               //inTransform[1]
               delta1 = inTransform[1][0] * epsilon1;
               if (delta1 == 0.0) {
                  delta1 = epsilon1 / baseScale;
               }
               // Restores entry 0 before perturbing entry 1. Each block resets the entry the
               // previous block changed, so the blocks must stay in this order.
               inputMatrixCopy[0][0] = inTransform[0][0];
               inputMatrixCopy[1][1] = inTransform[1][0] + delta1;
               temp4 = new SimpleMatrix(inputMatrixCopy).invert();
               perturbedInverse = MatrixOperations.simpleMatrixToArray(temp4);
               HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(inputMatrixCopy,
                       MatrixOperations.multiplyMatrices(rotation, perturbedInverse, false, false), false, false), p, q);
               h6_x = (q[0] - inTransform[2][0]) / targetTerm + inTransform[2][0];
               h6_y = (q[1] - inTransform[3][0]) / targetTerm + inTransform[3][0];

               inputMatrixCopy[1][1] = inTransform[1][0] - delta1;
               temp4 = new SimpleMatrix(inputMatrixCopy).invert();
               perturbedInverse = MatrixOperations.simpleMatrixToArray(temp4);
               HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(inputMatrixCopy,
                       MatrixOperations.multiplyMatrices(rotation, perturbedInverse, false, false), false, false), p, q);
               h6_x2 = (q[0] - inTransform[2][0]) / targetTerm + inTransform[2][0];
               h6_y2 = (q[1] - inTransform[3][0]) / targetTerm + inTransform[3][0];

               jacobi[(m + k) * 2][1] = (h6_x - h6_x2) / (2.0 * delta1);
               jacobi[(m + k) * 2 + 1][1] = (h6_y - h6_y2) / (2.0 * delta1);

               //inTransform[2]
               delta1 = inTransform[2][0] * epsilon1;
               if (delta1 == 0.0) {
                  delta1 = epsilon1 / baseScale;
               }
               inputMatrixCopy[1][1] = inTransform[1][0];
               // Entry 2 is both K's x translation and the x coordinate of the distortion center,
               // so p, the target's radial factor and the final division are all recomputed with
               // the shifted value; dy and cdy are reused since the y center is unchanged.
               double uShift = inTransform[2][0] + delta1;
               inputMatrixCopy[0][2] = uShift;
               temp4 = new SimpleMatrix(inputMatrixCopy).invert();
               perturbedInverse = MatrixOperations.simpleMatrixToArray(temp4);
               double[][] perturbedHomography = MatrixOperations.multiplyMatrices(inputMatrixCopy,
                       MatrixOperations.multiplyMatrices(rotation, perturbedInverse, false, false), false, false);
               double sx = outPoints2D[i][k][0] - uShift;
               double sr = Math.sqrt(sx * sx + dy * dy) / d;
               double sTerm = K6term + inTransform[4][0] * sr + inTransform[5][0] * sr * sr + inTransform[6][0] * sr * sr * sr
                       + inTransform[7][0] * sr * sr * sr * sr + inTransform[8][0] * sr * sr * sr * sr * sr
                       + inTransform[9][0] * sr * sr * sr * sr * sr * sr;
               p[0] = sTerm * sx + uShift;
               p[1] = sTerm * dy + inTransform[3][0];
               double tx = cPoints2Dtrans[i][k][0] - uShift;
               double tr = Math.sqrt(tx * tx + cdy * cdy) / d;
               double tTerm = K6term + inTransform[4][0] * tr + inTransform[5][0] * tr * tr + inTransform[6][0] * tr * tr * tr
                       + inTransform[7][0] * tr * tr * tr * tr + inTransform[8][0] * tr * tr * tr * tr * tr
                       + inTransform[9][0] * tr * tr * tr * tr * tr * tr;
               HomographyUtil.applyHomographyPoint(perturbedHomography, p, q);
               h6_x = (q[0] - uShift) / tTerm + uShift;
               h6_y = (q[1] - inTransform[3][0]) / tTerm + inTransform[3][0];

               // Minus side of the same shift: K, its inverse, p and the target factor are rebuilt
               // with the center moved the other way.
               uShift = inTransform[2][0] - delta1;
               inputMatrixCopy[0][2] = uShift;
               temp4 = new SimpleMatrix(inputMatrixCopy).invert();
               perturbedInverse = MatrixOperations.simpleMatrixToArray(temp4);
               perturbedHomography = MatrixOperations.multiplyMatrices(inputMatrixCopy,
                       MatrixOperations.multiplyMatrices(rotation, perturbedInverse, false, false), false, false);
               sx = outPoints2D[i][k][0] - uShift;
               sr = Math.sqrt(sx * sx + dy * dy) / d;
               sTerm = K6term + inTransform[4][0] * sr + inTransform[5][0] * sr * sr + inTransform[6][0] * sr * sr * sr
                       + inTransform[7][0] * sr * sr * sr * sr + inTransform[8][0] * sr * sr * sr * sr * sr
                       + inTransform[9][0] * sr * sr * sr * sr * sr * sr;
               p[0] = sTerm * sx + uShift;
               p[1] = sTerm * dy + inTransform[3][0];
               tx = cPoints2Dtrans[i][k][0] - uShift;
               tr = Math.sqrt(tx * tx + cdy * cdy) / d;
               tTerm = K6term + inTransform[4][0] * tr + inTransform[5][0] * tr * tr + inTransform[6][0] * tr * tr * tr
                       + inTransform[7][0] * tr * tr * tr * tr + inTransform[8][0] * tr * tr * tr * tr * tr
                       + inTransform[9][0] * tr * tr * tr * tr * tr * tr;
               HomographyUtil.applyHomographyPoint(perturbedHomography, p, q);
               h6_x2 = (q[0] - uShift) / tTerm + uShift;
               h6_y2 = (q[1] - inTransform[3][0]) / tTerm + inTransform[3][0];

               jacobi[(m + k) * 2][2] = (h6_x - h6_x2) / (2.0 * delta1);
               jacobi[(m + k) * 2 + 1][2] = (h6_y - h6_y2) / (2.0 * delta1);

               //inTransform[3]
               delta1 = inTransform[3][0] * epsilon1;
               if (delta1 == 0.0) {
                  delta1 = epsilon1 / baseScale;
               }
               // Restores entry 2 before shifting the y center; ex and cex use the unshifted x
               // center and are reused by the later columns.
               inputMatrixCopy[0][2] = inTransform[2][0];
               double vShift = inTransform[3][0] + delta1;
               inputMatrixCopy[1][2] = vShift;
               temp4 = new SimpleMatrix(inputMatrixCopy).invert();
               perturbedInverse = MatrixOperations.simpleMatrixToArray(temp4);
               perturbedHomography = MatrixOperations.multiplyMatrices(inputMatrixCopy,
                       MatrixOperations.multiplyMatrices(rotation, perturbedInverse, false, false), false, false);
               double ex = outPoints2D[i][k][0] - inTransform[2][0];
               double sy = outPoints2D[i][k][1] - vShift;
               sr = Math.sqrt(ex * ex + sy * sy) / d;
               sTerm = K6term + inTransform[4][0] * sr + inTransform[5][0] * sr * sr + inTransform[6][0] * sr * sr * sr
                       + inTransform[7][0] * sr * sr * sr * sr + inTransform[8][0] * sr * sr * sr * sr * sr
                       + inTransform[9][0] * sr * sr * sr * sr * sr * sr;
               p[0] = sTerm * ex + inTransform[2][0];
               p[1] = sTerm * sy + vShift;
               double cex = cPoints2Dtrans[i][k][0] - inTransform[2][0];
               double ty = cPoints2Dtrans[i][k][1] - vShift;
               tr = Math.sqrt(cex * cex + ty * ty) / d;
               tTerm = K6term + inTransform[4][0] * tr + inTransform[5][0] * tr * tr + inTransform[6][0] * tr * tr * tr
                       + inTransform[7][0] * tr * tr * tr * tr + inTransform[8][0] * tr * tr * tr * tr * tr
                       + inTransform[9][0] * tr * tr * tr * tr * tr * tr;
               HomographyUtil.applyHomographyPoint(perturbedHomography, p, q);
               h6_x = (q[0] - inTransform[2][0]) / tTerm + inTransform[2][0];
               h6_y = (q[1] - vShift) / tTerm + vShift;

               // Minus side of the y shift; ex and cex stay at their unshifted values.
               vShift = inTransform[3][0] - delta1;
               inputMatrixCopy[1][2] = vShift;
               temp4 = new SimpleMatrix(inputMatrixCopy).invert();
               perturbedInverse = MatrixOperations.simpleMatrixToArray(temp4);
               perturbedHomography = MatrixOperations.multiplyMatrices(inputMatrixCopy,
                       MatrixOperations.multiplyMatrices(rotation, perturbedInverse, false, false), false, false);
               sy = outPoints2D[i][k][1] - vShift;
               sr = Math.sqrt(ex * ex + sy * sy) / d;
               sTerm = K6term + inTransform[4][0] * sr + inTransform[5][0] * sr * sr + inTransform[6][0] * sr * sr * sr
                       + inTransform[7][0] * sr * sr * sr * sr + inTransform[8][0] * sr * sr * sr * sr * sr
                       + inTransform[9][0] * sr * sr * sr * sr * sr * sr;
               p[0] = sTerm * ex + inTransform[2][0];
               p[1] = sTerm * sy + vShift;
               ty = cPoints2Dtrans[i][k][1] - vShift;
               tr = Math.sqrt(cex * cex + ty * ty) / d;
               tTerm = K6term + inTransform[4][0] * tr + inTransform[5][0] * tr * tr + inTransform[6][0] * tr * tr * tr
                       + inTransform[7][0] * tr * tr * tr * tr + inTransform[8][0] * tr * tr * tr * tr * tr
                       + inTransform[9][0] * tr * tr * tr * tr * tr * tr;
               HomographyUtil.applyHomographyPoint(perturbedHomography, p, q);
               h6_x2 = (q[0] - inTransform[2][0]) / tTerm + inTransform[2][0];
               h6_y2 = (q[1] - vShift) / tTerm + vShift;

               jacobi[(m + k) * 2][3] = (h6_x - h6_x2) / (2.0 * delta1);
               jacobi[(m + k) * 2 + 1][3] = (h6_y - h6_y2) / (2.0 * delta1);

               //inTransform[4]
               delta1 = inTransform[4][0] * epsilon1;
               if (delta1 == 0.0) {
                  delta1 = epsilon1 / baseScale;
               }
               // Restores entry 3, so inputMatrixCopy, baseInverse and baseHomography are the
               // unperturbed K, K⁻¹ and homography, reused by all coefficient and angle columns of
               // this point.
               inputMatrixCopy[1][2] = inTransform[3][0];
               temp4 = new SimpleMatrix(inputMatrixCopy).invert();
               double[][] baseInverse = MatrixOperations.simpleMatrixToArray(temp4);
               // Raising a coefficient by δ also lowers the constant term by δ, so λ(r) changes by
               // δ(r^j − 1); for the first coefficient this is −0.5δ at r = 0.5 and zero at r = 1.
               double kTerm = 1.0 - (inTransform[4][0] + delta1) - inTransform[5][0] - inTransform[6][0] - inTransform[7][0] - inTransform[8][0] - inTransform[9][0];
               double[][] baseHomography = MatrixOperations.multiplyMatrices(inputMatrixCopy,
                       MatrixOperations.multiplyMatrices(rotation, baseInverse, false, false), false, false);
               double ey = outPoints2D[i][k][1] - inTransform[3][0];
               double er = Math.sqrt(ex * ex + ey * ey) / d;
               // sTerm1..sTerm6 and cTerm1..cTerm6 cache the six source and target power terms;
               // sTerm1 and cTerm1 hold the plus-perturbed first coefficient until they are reset
               // at the next column.
               double sTerm1 = (inTransform[4][0] + delta1) * er;
               double sTerm2 = inTransform[5][0] * er * er;
               double sTerm3 = inTransform[6][0] * er * er * er;
               double sTerm4 = inTransform[7][0] * er * er * er * er;
               double sTerm5 = inTransform[8][0] * er * er * er * er * er;
               double sTerm6 = inTransform[9][0] * er * er * er * er * er * er;
               double lambda = kTerm + sTerm1 + sTerm2 + sTerm3 + sTerm4 + sTerm5 + sTerm6;
               p[0] = lambda * ex + inTransform[2][0];
               p[1] = lambda * ey + inTransform[3][0];
               double cey = cPoints2Dtrans[i][k][1] - inTransform[3][0];
               double cer = Math.sqrt(cex * cex + cey * cey) / d;
               double cTerm1 = (inTransform[4][0] + delta1) * cer;
               double cTerm2 = inTransform[5][0] * cer * cer;
               double cTerm3 = inTransform[6][0] * cer * cer * cer;
               double cTerm4 = inTransform[7][0] * cer * cer * cer * cer;
               double cTerm5 = inTransform[8][0] * cer * cer * cer * cer * cer;
               double cTerm6 = inTransform[9][0] * cer * cer * cer * cer * cer * cer;
               double cLambda = kTerm + cTerm1 + cTerm2 + cTerm3 + cTerm4 + cTerm5 + cTerm6;
               // K is unchanged for coefficient columns, so the base homography is applied and
               // only p and the target's factor differ between the two sides.
               HomographyUtil.applyHomographyPoint(baseHomography, p, q);
               h6_x = (q[0] - inTransform[2][0]) / cLambda + inTransform[2][0];
               h6_y = (q[1] - inTransform[3][0]) / cLambda + inTransform[3][0];

               // The minus side writes the first term inline and reuses the unperturbed
               // sTerm2..sTerm6 and cTerm2..cTerm6.
               kTerm = 1.0 - (inTransform[4][0] - delta1) - inTransform[5][0] - inTransform[6][0] - inTransform[7][0] - inTransform[8][0] - inTransform[9][0];
               lambda = kTerm + (inTransform[4][0] - delta1) * er + sTerm2 + sTerm3 + sTerm4 + sTerm5 + sTerm6;
               p[0] = lambda * ex + inTransform[2][0];
               p[1] = lambda * ey + inTransform[3][0];
               cLambda = kTerm + (inTransform[4][0] - delta1) * cer + cTerm2 + cTerm3 + cTerm4 + cTerm5 + cTerm6;
               HomographyUtil.applyHomographyPoint(baseHomography, p, q);
               h6_x2 = (q[0] - inTransform[2][0]) / cLambda + inTransform[2][0];
               h6_y2 = (q[1] - inTransform[3][0]) / cLambda + inTransform[3][0];

               jacobi[(m + k) * 2][4] = (h6_x - h6_x2) / (2.0 * delta1);
               jacobi[(m + k) * 2 + 1][4] = (h6_y - h6_y2) / (2.0 * delta1);

               //inTransform[5]
               delta1 = inTransform[5][0] * epsilon1;
               if (delta1 == 0.0) {
                  delta1 = epsilon1 / baseScale;
               }
               kTerm = 1.0 - inTransform[4][0] - (inTransform[5][0] + delta1) - inTransform[6][0] - inTransform[7][0] - inTransform[8][0] - inTransform[9][0];
               // Resets the first power terms to unperturbed values; every later coefficient and
               // angle column relies on this reset.
               sTerm1 = inTransform[4][0] * er;
               lambda = kTerm + sTerm1 + (inTransform[5][0] + delta1) * er * er + sTerm3 + sTerm4 + sTerm5 + sTerm6;
               p[0] = lambda * ex + inTransform[2][0];
               p[1] = lambda * ey + inTransform[3][0];
               cTerm1 = inTransform[4][0] * cer;
               cLambda = kTerm + cTerm1 + (inTransform[5][0] + delta1) * cer * cer + cTerm3 + cTerm4 + cTerm5 + cTerm6;
               HomographyUtil.applyHomographyPoint(baseHomography, p, q);
               h6_x = (q[0] - inTransform[2][0]) / cLambda + inTransform[2][0];
               h6_y = (q[1] - inTransform[3][0]) / cLambda + inTransform[3][0];

               kTerm = 1.0 - inTransform[4][0] - (inTransform[5][0] - delta1) - inTransform[6][0] - inTransform[7][0] - inTransform[8][0] - inTransform[9][0];
               lambda = kTerm + sTerm1 + (inTransform[5][0] - delta1) * er * er + sTerm3 + sTerm4 + sTerm5 + sTerm6;
               p[0] = lambda * ex + inTransform[2][0];
               p[1] = lambda * ey + inTransform[3][0];
               cLambda = kTerm + cTerm1 + (inTransform[5][0] - delta1) * cer * cer + cTerm3 + cTerm4 + cTerm5 + cTerm6;
               HomographyUtil.applyHomographyPoint(baseHomography, p, q);
               h6_x2 = (q[0] - inTransform[2][0]) / cLambda + inTransform[2][0];
               h6_y2 = (q[1] - inTransform[3][0]) / cLambda + inTransform[3][0];

               jacobi[(m + k) * 2][5] = (h6_x - h6_x2) / (2.0 * delta1);
               jacobi[(m + k) * 2 + 1][5] = (h6_y - h6_y2) / (2.0 * delta1);

               //inTransform[6]
               delta1 = inTransform[6][0] * epsilon1;
               if (delta1 == 0.0) {
                  delta1 = epsilon1 / baseScale;
               }
               // Same pattern for each higher coefficient: the perturbed power replaces its cached
               // term, and kTerm absorbs the opposite change.
               kTerm = 1.0 - inTransform[4][0] - inTransform[5][0] - (inTransform[6][0] + delta1) - inTransform[7][0] - inTransform[8][0] - inTransform[9][0];
               lambda = kTerm + sTerm1 + sTerm2 + (inTransform[6][0] + delta1) * er * er * er + sTerm4 + sTerm5 + sTerm6;
               p[0] = lambda * ex + inTransform[2][0];
               p[1] = lambda * ey + inTransform[3][0];
               cLambda = kTerm + cTerm1 + cTerm2 + (inTransform[6][0] + delta1) * cer * cer * cer + cTerm4 + cTerm5 + cTerm6;
               HomographyUtil.applyHomographyPoint(baseHomography, p, q);
               h6_x = (q[0] - inTransform[2][0]) / cLambda + inTransform[2][0];
               h6_y = (q[1] - inTransform[3][0]) / cLambda + inTransform[3][0];

               kTerm = 1.0 - inTransform[4][0] - inTransform[5][0] - (inTransform[6][0] - delta1) - inTransform[7][0] - inTransform[8][0] - inTransform[9][0];
               lambda = kTerm + sTerm1 + sTerm2 + (inTransform[6][0] - delta1) * er * er * er + sTerm4 + sTerm5 + sTerm6;
               p[0] = lambda * ex + inTransform[2][0];
               p[1] = lambda * ey + inTransform[3][0];
               cLambda = kTerm + cTerm1 + cTerm2 + (inTransform[6][0] - delta1) * cer * cer * cer + cTerm4 + cTerm5 + cTerm6;
               HomographyUtil.applyHomographyPoint(baseHomography, p, q);
               h6_x2 = (q[0] - inTransform[2][0]) / cLambda + inTransform[2][0];
               h6_y2 = (q[1] - inTransform[3][0]) / cLambda + inTransform[3][0];

               jacobi[(m + k) * 2][6] = (h6_x - h6_x2) / (2.0 * delta1);
               jacobi[(m + k) * 2 + 1][6] = (h6_y - h6_y2) / (2.0 * delta1);

               //inTransform[7]
               delta1 = inTransform[7][0] * epsilon1;
               if (delta1 == 0.0) {
                  delta1 = epsilon1 / baseScale;
               }
               kTerm = 1.0 - inTransform[4][0] - inTransform[5][0] - inTransform[6][0] - (inTransform[7][0] + delta1) - inTransform[8][0] - inTransform[9][0];
               lambda = kTerm + sTerm1 + sTerm2 + sTerm3 + (inTransform[7][0] + delta1) * er * er * er * er + sTerm5 + sTerm6;
               p[0] = lambda * ex + inTransform[2][0];
               p[1] = lambda * ey + inTransform[3][0];
               cLambda = kTerm + cTerm1 + cTerm2 + cTerm3 + (inTransform[7][0] + delta1) * cer * cer * cer * cer + cTerm5 + cTerm6;
               HomographyUtil.applyHomographyPoint(baseHomography, p, q);
               h6_x = (q[0] - inTransform[2][0]) / cLambda + inTransform[2][0];
               h6_y = (q[1] - inTransform[3][0]) / cLambda + inTransform[3][0];

               kTerm = 1.0 - inTransform[4][0] - inTransform[5][0] - inTransform[6][0] - (inTransform[7][0] - delta1) - inTransform[8][0] - inTransform[9][0];
               lambda = kTerm + sTerm1 + sTerm2 + sTerm3 + (inTransform[7][0] - delta1) * er * er * er * er + sTerm5 + sTerm6;
               p[0] = lambda * ex + inTransform[2][0];
               p[1] = lambda * ey + inTransform[3][0];
               cLambda = kTerm + cTerm1 + cTerm2 + cTerm3 + (inTransform[7][0] - delta1) * cer * cer * cer * cer + cTerm5 + cTerm6;
               HomographyUtil.applyHomographyPoint(baseHomography, p, q);
               h6_x2 = (q[0] - inTransform[2][0]) / cLambda + inTransform[2][0];
               h6_y2 = (q[1] - inTransform[3][0]) / cLambda + inTransform[3][0];

               jacobi[(m + k) * 2][7] = (h6_x - h6_x2) / (2.0 * delta1);
               jacobi[(m + k) * 2 + 1][7] = (h6_y - h6_y2) / (2.0 * delta1);

               //inTransform[8]
               delta1 = inTransform[8][0] * epsilon1;
               if (delta1 == 0.0) {
                  delta1 = epsilon1 / baseScale;
               }
               kTerm = 1.0 - inTransform[4][0] - inTransform[5][0] - inTransform[6][0] - inTransform[7][0] - (inTransform[8][0] + delta1) - inTransform[9][0];
               lambda = kTerm + sTerm1 + sTerm2 + sTerm3 + sTerm4 + (inTransform[8][0] + delta1) * er * er * er * er * er
                       + sTerm6;
               p[0] = lambda * ex + inTransform[2][0];
               p[1] = lambda * ey + inTransform[3][0];
               cLambda = kTerm + cTerm1 + cTerm2 + cTerm3 + cTerm4 + (inTransform[8][0] + delta1) * cer * cer * cer * cer * cer
                       + cTerm6;
               HomographyUtil.applyHomographyPoint(baseHomography, p, q);
               h6_x = (q[0] - inTransform[2][0]) / cLambda + inTransform[2][0];
               h6_y = (q[1] - inTransform[3][0]) / cLambda + inTransform[3][0];

               kTerm = 1.0 - inTransform[4][0] - inTransform[5][0] - inTransform[6][0] - inTransform[7][0] - (inTransform[8][0] - delta1) - inTransform[9][0];
               lambda = kTerm + sTerm1 + sTerm2 + sTerm3 + sTerm4 + (inTransform[8][0] - delta1) * er * er * er * er * er
                       + sTerm6;
               p[0] = lambda * ex + inTransform[2][0];
               p[1] = lambda * ey + inTransform[3][0];
               cLambda = kTerm + cTerm1 + cTerm2 + cTerm3 + cTerm4 + (inTransform[8][0] - delta1) * cer * cer * cer * cer * cer
                       + cTerm6;
               HomographyUtil.applyHomographyPoint(baseHomography, p, q);
               h6_x2 = (q[0] - inTransform[2][0]) / cLambda + inTransform[2][0];
               h6_y2 = (q[1] - inTransform[3][0]) / cLambda + inTransform[3][0];

               jacobi[(m + k) * 2][8] = (h6_x - h6_x2) / (2.0 * delta1);
               jacobi[(m + k) * 2 + 1][8] = (h6_y - h6_y2) / (2.0 * delta1);

               //inTransform[9]
               delta1 = inTransform[9][0] * epsilon1;
               if (delta1 == 0.0) {
                  delta1 = epsilon1 / baseScale;
               }
               kTerm = 1.0 - inTransform[4][0] - inTransform[5][0] - inTransform[6][0] - inTransform[7][0] - inTransform[8][0] - (inTransform[9][0] + delta1);
               lambda = kTerm + sTerm1 + sTerm2 + sTerm3 + sTerm4 + sTerm5
                       + (inTransform[9][0] + delta1) * er * er * er * er * er * er;
               p[0] = lambda * ex + inTransform[2][0];
               p[1] = lambda * ey + inTransform[3][0];
               cLambda = kTerm + cTerm1 + cTerm2 + cTerm3 + cTerm4 + cTerm5
                       + (inTransform[9][0] + delta1) * cer * cer * cer * cer * cer * cer;
               HomographyUtil.applyHomographyPoint(baseHomography, p, q);
               h6_x = (q[0] - inTransform[2][0]) / cLambda + inTransform[2][0];
               h6_y = (q[1] - inTransform[3][0]) / cLambda + inTransform[3][0];

               kTerm = 1.0 - inTransform[4][0] - inTransform[5][0] - inTransform[6][0] - inTransform[7][0] - inTransform[8][0] - (inTransform[9][0] - delta1);
               lambda = kTerm + sTerm1 + sTerm2 + sTerm3 + sTerm4 + sTerm5
                       + (inTransform[9][0] - delta1) * er * er * er * er * er * er;
               p[0] = lambda * ex + inTransform[2][0];
               p[1] = lambda * ey + inTransform[3][0];
               cLambda = kTerm + cTerm1 + cTerm2 + cTerm3 + cTerm4 + cTerm5
                       + (inTransform[9][0] - delta1) * cer * cer * cer * cer * cer * cer;
               HomographyUtil.applyHomographyPoint(baseHomography, p, q);
               h6_x2 = (q[0] - inTransform[2][0]) / cLambda + inTransform[2][0];
               h6_y2 = (q[1] - inTransform[3][0]) / cLambda + inTransform[3][0];

               jacobi[(m + k) * 2][9] = (h6_x - h6_x2) / (2.0 * delta1);
               jacobi[(m + k) * 2 + 1][9] = (h6_y - h6_y2) / (2.0 * delta1);

               //inTransform[10+i*3]
               delta1 = inTransform[10 + i * 3][0] * epsilon1;
               if (delta1 == 0.0) {
                  delta1 = epsilon1 / baseScale;
               }
               // Angles leave the radial model unchanged, so kTerm is the base constant and λ and
               // cLambda are recomputed unperturbed; cLambda then serves both sides of the
               // difference.
               kTerm = 1.0 - inTransform[4][0] - inTransform[5][0] - inTransform[6][0] - inTransform[7][0] - inTransform[8][0] - inTransform[9][0];
               // rotX is edited in place with angle ± δ and multiplied with the unchanged rotY,
               // rotZ, base K and baseInverse.
               rotX[1][1] = Math.cos(inTransform[10 + i * 3][0] + delta1);
               rotX[2][2] = Math.cos(inTransform[10 + i * 3][0] + delta1);
               rotX[1][2] = Math.sin(inTransform[10 + i * 3][0] + delta1);
               rotX[2][1] = -Math.sin(inTransform[10 + i * 3][0] + delta1);
               perturbedHomography = MatrixOperations.multiplyMatrices(inputMatrixCopy,
                       MatrixOperations.multiplyMatrices(MatrixOperations.multiplyMatrices(rotZ,
                               MatrixOperations.multiplyMatrices(rotX, rotY, false, false), false, false), baseInverse, false, false), false,
                       false);
               lambda = kTerm + sTerm1 + sTerm2 + sTerm3 + sTerm4 + sTerm5 + inTransform[9][0] * er * er * er * er * er * er;
               p[0] = lambda * ex + inTransform[2][0];
               p[1] = lambda * ey + inTransform[3][0];
               cLambda = kTerm + cTerm1 + cTerm2 + cTerm3 + cTerm4 + cTerm5 + inTransform[9][0] * cer * cer * cer * cer * cer * cer;
               HomographyUtil.applyHomographyPoint(perturbedHomography, p, q);
               h6_x = (q[0] - inTransform[2][0]) / cLambda + inTransform[2][0];
               h6_y = (q[1] - inTransform[3][0]) / cLambda + inTransform[3][0];

               rotX[1][1] = Math.cos(inTransform[10 + i * 3][0] - delta1);
               rotX[2][2] = Math.cos(inTransform[10 + i * 3][0] - delta1);
               rotX[1][2] = Math.sin(inTransform[10 + i * 3][0] - delta1);
               rotX[2][1] = -Math.sin(inTransform[10 + i * 3][0] - delta1);
               HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(inputMatrixCopy,
                       MatrixOperations.multiplyMatrices(MatrixOperations.multiplyMatrices(rotZ,
                               MatrixOperations.multiplyMatrices(rotX, rotY, false, false), false, false), baseInverse, false, false),
                       false, false), p, q);
               h6_x2 = (q[0] - inTransform[2][0]) / cLambda + inTransform[2][0];
               h6_y2 = (q[1] - inTransform[3][0]) / cLambda + inTransform[3][0];

               jacobi[(m + k) * 2][10 + i * 3] = (h6_x - h6_x2) / (2.0 * delta1);
               jacobi[(m + k) * 2 + 1][10 + i * 3] = (h6_y - h6_y2) / (2.0 * delta1);

               //inTransform[11+i*3]
               delta1 = inTransform[11 + i * 3][0] * epsilon1;
               if (delta1 == 0.0) {
                  delta1 = epsilon1 / baseScale;
               }
               // Restores rotX before perturbing rotY, and later rotY before rotZ. rotZ is left
               // perturbed, which does not carry over because the next point rebuilds all three
               // from inTransform.
               rotX[1][1] = Math.cos(inTransform[10 + i * 3][0]);
               rotX[2][2] = Math.cos(inTransform[10 + i * 3][0]);
               rotX[1][2] = Math.sin(inTransform[10 + i * 3][0]);
               rotX[2][1] = -Math.sin(inTransform[10 + i * 3][0]);
               rotY[0][0] = Math.cos(inTransform[11 + i * 3][0] + delta1);
               rotY[2][2] = Math.cos(inTransform[11 + i * 3][0] + delta1);
               rotY[0][2] = -Math.sin(inTransform[11 + i * 3][0] + delta1);
               rotY[2][0] = Math.sin(inTransform[11 + i * 3][0] + delta1);
               HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(inputMatrixCopy,
                       MatrixOperations.multiplyMatrices(MatrixOperations.multiplyMatrices(rotZ,
                               MatrixOperations.multiplyMatrices(rotX, rotY, false, false), false, false), baseInverse, false, false),
                       false, false), p, q);
               h6_x = (q[0] - inTransform[2][0]) / cLambda + inTransform[2][0];
               h6_y = (q[1] - inTransform[3][0]) / cLambda + inTransform[3][0];

               rotY[0][0] = Math.cos(inTransform[11 + i * 3][0] - delta1);
               rotY[2][2] = Math.cos(inTransform[11 + i * 3][0] - delta1);
               rotY[0][2] = -Math.sin(inTransform[11 + i * 3][0] - delta1);
               rotY[2][0] = Math.sin(inTransform[11 + i * 3][0] - delta1);
               HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(inputMatrixCopy,
                       MatrixOperations.multiplyMatrices(MatrixOperations.multiplyMatrices(rotZ,
                               MatrixOperations.multiplyMatrices(rotX, rotY, false, false), false, false), baseInverse, false, false),
                       false, false), p, q);
               h6_x2 = (q[0] - inTransform[2][0]) / cLambda + inTransform[2][0];
               h6_y2 = (q[1] - inTransform[3][0]) / cLambda + inTransform[3][0];

               jacobi[(m + k) * 2][11 + i * 3] = (h6_x - h6_x2) / (2.0 * delta1);
               jacobi[(m + k) * 2 + 1][11 + i * 3] = (h6_y - h6_y2) / (2.0 * delta1);

               //inTransform[12+i*3]
               delta1 = inTransform[12 + i * 3][0] * epsilon1;
               if (delta1 == 0.0) {
                  delta1 = epsilon1 / baseScale;
               }
               rotY[0][0] = Math.cos(inTransform[11 + i * 3][0]);
               rotY[2][2] = Math.cos(inTransform[11 + i * 3][0]);
               rotY[0][2] = -Math.sin(inTransform[11 + i * 3][0]);
               rotY[2][0] = Math.sin(inTransform[11 + i * 3][0]);
               rotZ[0][0] = Math.cos(inTransform[12 + i * 3][0] + delta1);
               rotZ[1][1] = Math.cos(inTransform[12 + i * 3][0] + delta1);
               rotZ[0][1] = Math.sin(inTransform[12 + i * 3][0] + delta1);
               rotZ[1][0] = -Math.sin(inTransform[12 + i * 3][0] + delta1);
               HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(inputMatrixCopy,
                       MatrixOperations.multiplyMatrices(MatrixOperations.multiplyMatrices(rotZ,
                               MatrixOperations.multiplyMatrices(rotX, rotY, false, false), false, false), baseInverse, false, false),
                       false, false), p, q);
               h6_x = (q[0] - inTransform[2][0]) / cLambda + inTransform[2][0];
               h6_y = (q[1] - inTransform[3][0]) / cLambda + inTransform[3][0];

               rotZ[0][0] = Math.cos(inTransform[12 + i * 3][0] - delta1);
               rotZ[1][1] = Math.cos(inTransform[12 + i * 3][0] - delta1);
               rotZ[0][1] = Math.sin(inTransform[12 + i * 3][0] - delta1);
               rotZ[1][0] = -Math.sin(inTransform[12 + i * 3][0] - delta1);
               HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(inputMatrixCopy,
                       MatrixOperations.multiplyMatrices(MatrixOperations.multiplyMatrices(rotZ,
                               MatrixOperations.multiplyMatrices(rotX, rotY, false, false), false, false), baseInverse, false, false),
                       false, false), p, q);
               h6_x2 = (q[0] - inTransform[2][0]) / cLambda + inTransform[2][0];
               h6_y2 = (q[1] - inTransform[3][0]) / cLambda + inTransform[3][0];

               jacobi[(m + k) * 2][12 + i * 3] = (h6_x - h6_x2) / (2.0 * delta1);
               jacobi[(m + k) * 2 + 1][12 + i * 3] = (h6_y - h6_y2) / (2.0 * delta1);
            }

            // Advances the row offset by image i's point count, matching l in the residual loop.
            m += outPoints2D[i].length;
         }

         if (isCancelled()) {
            return null;
         }
         //gradient g = J' * b
         double[][] H = MatrixOperations.multiplyMatrices(MatrixOperations.transpose(jacobi), b, false, false);
         double[][] Ht = MatrixOperations.transpose(H);
         //F = g' * g
         double[][] F = MatrixOperations.multiplyMatrices(Ht, H, false, false);
         //approximated hessian J' * J
         double[][] Hstar = MatrixOperations.multiplyMatrices(jacobi, null, true, false);
         // J2star = Hᵀ(JᵀJ)H is the model's curvature along H. The ratio F / J2star is the step
         // length that minimizes the quadratic model along that direction, giving the Cauchy
         // point; a zero J2star would divide by zero.
         double[][] J2star = MatrixOperations.multiplyMatrices(Ht,
                 MatrixOperations.multiplyMatrices(Hstar, H, false, false), false, false);

         //steepest descent step
         double[][] v1 = new double[inTransform.length][1];
         for (int i = 0; i < inTransform.length; i++) {
            v1[i][0] = -(F[0][0] / J2star[0][0]) * H[i][0];
         }
         // Length of the Cauchy step, compared with the trust radius below.
         double v1Norm = DistanceUtils.normOfFirstColumn(v1);
         boolean JJinvertible = true;

         // A null result means invertMatrix produced no inverse, and only the steepest-descent
         // step is used.
         double[][] JJstarinvert = MatrixOperations.invertMatrix(Hstar);
         if (JJstarinvert == null) {
            JJinvertible = false;
         }

         //dogleg step inside the trust region
         double[][] v3 = new double[inTransform.length][1];
         if (JJinvertible) {
            //Gauss-Newton step
            double[][] v2 = MatrixOperations.multiplyMatrices(JJstarinvert, H, false, false);
            for (int i = 0; i < inTransform.length; i++) {
               v2[i][0] = -v2[i][0];
            }
            if (isCancelled()) {
               return null;
            }
            // The Cauchy step already reaches the radius, so it is scaled onto the boundary; e.g.
            // v1Norm = 0.004 with delta = 0.001 keeps a quarter of it.
            if (v1Norm >= delta) {
               double a = delta / v1Norm;
               for (int i = 0; i < inTransform.length; i++) {
                  v3[i][0] = a * v1[i][0];
               }
            } else {
               double[][] diff = new double[inTransform.length][1];
               for (int i = 0; i < inTransform.length; i++) {
                  diff[i][0] = v2[i][0] - v1[i][0];
               }
               // Moves from v1 toward v2 by (delta − v1Norm) / ‖v2 − v1‖, capped at the full
               // Gauss-Newton step. E.g. delta 0.001, v1Norm 0.0004, ‖diff‖ 0.0012 give a = 1.5,
               // halfway; ‖diff‖ 0.0003 gives 3, capped to 2, so v3 = v2. By the triangle
               // inequality the length stays at most delta, and a zero ‖diff‖ gives infinity,
               // which the cap also turns into v2.
               double a = (delta - v1Norm) / DistanceUtils.normOfFirstColumn(diff) + 1.0;
               if (a > 2.0) {
                  a = 2.0;
               }
               for (int i = 0; i < inTransform.length; i++) {
                  v3[i][0] = v1[i][0] + (a - 1.0) * diff[i][0];
               }
            }
         } else {
            if (isCancelled()) {
               return null;
            }
            // Without an inverse, only the Cauchy step is taken, shortened to the radius when it
            // is longer.
            if (v1Norm >= delta) {
               double a = delta / v1Norm;
               for (int i = 0; i < inTransform.length; i++) {
                  v3[i][0] = a * v1[i][0];
               }
            } else {
               double a = 1.0;
               for (int i = 0; i < inTransform.length; i++) {
                  v3[i][0] = a * v1[i][0];
               }
            }
         }

         double[][] v3t = MatrixOperations.transpose(v3);
         double[][] temp = MatrixOperations.multiplyMatrices(v3t, H, false, false);
         // r1 = v3ᵀH and r2 = v3ᵀ(JᵀJ)v3; for the applied step s = −v3 the quadratic model drops
         // by sᵀJᵀb − ½sᵀJᵀJs = −r1 − ½r2.
         double r1 = temp[0][0];
         temp = MatrixOperations.multiplyMatrices(v3t, MatrixOperations.multiplyMatrices(Hstar, v3, false, false), false, false);
         double r2 = temp[0][0];
         //predicted reduction of the model
         double predictedReduction = -r1 - 0.5 * r2;

         double[][] temp1 = new double[inTransform.length][inTransform[0].length];
         for (int i = 0; i < v3.length; i++) {
            // Candidate parameters: the stored steps are negated, so subtracting v3 moves along
            // the descent direction.
            temp1[i][0] = inTransform[i][0] - v3[i][0];
         }
         if (isCancelled()) {
            return null;
         }
         // Ratio of actual to predicted drop, both in ½Σ residual² units. A zero predicted drop
         // gives an infinite or NaN ratio, and NaN fails the test below, counting as rejected.
         double fraction = (computeCost(outPoints2D, cPoints2Dtrans, inTransform, d)
                 - computeCost(outPoints2D, cPoints2Dtrans, temp1, d)) / predictedReduction;
         // On good agreement the candidate is accepted and its RMS recorded; otherwise the
         // parameters stay and only the radius shrinks.
         if (fraction > rho) {
            errMetric1 = computeRms(outPoints2D, cPoints2Dtrans, temp1, d);
            if (fraction > rho1) {
               delta *= 2.0;
            }
            inTransform = temp1;

            // The RMS is divided by scale to report it in pixel units.
            ConsolePanel.writeLine("Multiple View Full Camera Calibration simple DDC: iteration " + big + " RMS " + TalbeVik.decimalFormat.format(errMetric1 / scale));

            // Relative change of the accepted RMS; e.g. 0.0100000 to 0.0099999 is a change of
            // 1e-5, not yet below the threshold.
            if (Math.abs((errMetric1 - errMetric) / (errMetric1)) < 1e-7) {
               ConsolePanel.writeLine("Multiple View Full Camera Calibration simple DDC: iteration " + big + " convergence criterium reached");
               break;
            }
         } else {
            ConsolePanel.writeLine("Multiple View Full Camera Calibration simple DDC: iteration " + big + " decreasing trust region size");
            delta /= 2.;
            // Starting from 0.001 with no doubling, 24 consecutive halvings bring the radius below
            // 1e-10.
            if (delta < 1E-10) {
               ConsolePanel.writeLine("Multiple View Full Camera Calibration simple DDC: iteration " + big + " convergence criterium reached");
               break;
            }
         }
      }

      // Undoes normalization: K entries return to pixels by dividing by scale, while coefficients
      // and angles are unit-free or unaffected and are copied.
      double[][] tempA = new double[inTransform.length][1];
      tempA[0][0] = inTransform[0][0] / scale;
      tempA[1][0] = inTransform[1][0] / scale;
      tempA[2][0] = inTransform[2][0] / scale;
      tempA[3][0] = inTransform[3][0] / scale;
      tempA[4][0] = inTransform[4][0];
      tempA[5][0] = inTransform[5][0];
      tempA[6][0] = inTransform[6][0];
      tempA[7][0] = inTransform[7][0];
      tempA[8][0] = inTransform[8][0];
      tempA[9][0] = inTransform[9][0];
      // Radius divisor back in pixels, equal to params[9] up to rounding.
      double newD = d / scale;
      for (int i = 0; i < outPoints2D.length; i++) {
         tempA[10 + i * 3][0] = inTransform[10 + i * 3][0];
         tempA[11 + i * 3][0] = inTransform[11 + i * 3][0];
         tempA[12 + i * 3][0] = inTransform[12 + i * 3][0];
      }

      inTransform = tempA;
      tempA = null;
      outPoints2D = null;
      temp3 = null;

      // Scaling K, the center and d together with the points leaves the model unchanged, so this
      // RMS on the original points is the pixel-unit counterpart of the normalized error, like the
      // logged values.
      double newError = computeRms(sourcePoints, targetPoints, inTransform, newD);

      double[] tempB = new double[inTransform.length + 3];
      for (int i = 0; i < inTransform.length; i++) {
         tempB[i] = inTransform[i][0];
      }
      inTransform = null;
      // Appends the constant radial term 1 − Σ coefficients, the pixel radius divisor and the
      // final RMS after the paramsNo fitted values.
      tempB[tempB.length - 3] = 1 - tempB[4] - tempB[5] - tempB[6] - tempB[7] - tempB[8] - tempB[9];
      tempB[tempB.length - 2] = newD;
      tempB[tempB.length - 1] = newError;

      return tempB;

   }

   /**
    * Root-mean-square point error under the same model as the main loop. Squared x and y residuals
    * over all pairs are summed and divided by the point count m, not 2m, giving the mean squared
    * distance per point. With no points, m is 0 and the result is NaN.
    */
   private double computeRms(double[][][] outPoints2D, double[][][] cPoints2D, double[][] inTransform, double d) {
      double errMetric = 0;

      // K and its inverse are shared by all images, so they are built once outside the image loop.
      double[][] inputMatrix = new double[3][3];
      inputMatrix[0][0] = inTransform[0][0];
      inputMatrix[1][1] = inTransform[1][0];
      inputMatrix[2][2] = 1;
      inputMatrix[0][2] = inTransform[2][0];
      inputMatrix[1][2] = inTransform[3][0];

      SimpleMatrix temp4 = new SimpleMatrix(inputMatrix).invert();
      double[][] inputInverse = MatrixOperations.simpleMatrixToArray(temp4);
      double[] q = new double[2];
      double[] p = new double[2];
      // Same constant radial term as K6term in calibrate, so λ(1) = 1 here too.
      double k6Term = 1.0 - inTransform[4][0] - inTransform[5][0] - inTransform[6][0] - inTransform[7][0] - inTransform[8][0] - inTransform[9][0];
      int m = 0;

      for (int i = 0; i < outPoints2D.length; i++) {
         double[][] outputMatrix = new double[3][3];
         outputMatrix[0][0] = 1;
         outputMatrix[1][1] = Math.cos(inTransform[10 + i * 3][0]);
         outputMatrix[2][2] = Math.cos(inTransform[10 + i * 3][0]);
         outputMatrix[1][2] = Math.sin(inTransform[10 + i * 3][0]);
         outputMatrix[2][1] = -Math.sin(inTransform[10 + i * 3][0]);

         double[][] temp11 = new double[3][3];
         temp11[1][1] = 1;
         temp11[0][0] = Math.cos(inTransform[11 + i * 3][0]);
         temp11[2][2] = Math.cos(inTransform[11 + i * 3][0]);
         temp11[0][2] = -Math.sin(inTransform[11 + i * 3][0]);
         temp11[2][0] = Math.sin(inTransform[11 + i * 3][0]);

         double[][] temp21 = new double[3][3];
         temp21[2][2] = 1;
         temp21[0][0] = Math.cos(inTransform[12 + i * 3][0]);
         temp21[1][1] = Math.cos(inTransform[12 + i * 3][0]);
         temp21[0][1] = Math.sin(inTransform[12 + i * 3][0]);
         temp21[1][0] = -Math.sin(inTransform[12 + i * 3][0]);

         // Same Rz·(Rx·Ry) order as calibrate; the three matrices here are the x, y and z
         // rotations under other names.
         double[][] rotation = MatrixOperations.multiplyMatrices(temp21,
                 MatrixOperations.multiplyMatrices(outputMatrix, temp11, false, false), false, false);
         double[][] homography = MatrixOperations.multiplyMatrices(inputMatrix,
                 MatrixOperations.multiplyMatrices(rotation, inputInverse, false, false), false, false);

         for (int j = 0; j < outPoints2D[i].length; j++) {
            double dx = outPoints2D[i][j][0] - inTransform[2][0];//u
            double dy = outPoints2D[i][j][1] - inTransform[3][0];//v
            double r = Math.sqrt(dx * dx + dy * dy) / d;
            double t2 = k6Term + inTransform[4][0] * r + inTransform[5][0] * r * r + inTransform[6][0] * r * r * r
                    + inTransform[7][0] * r * r * r * r + inTransform[8][0] * r * r * r * r * r
                    + inTransform[9][0] * r * r * r * r * r * r;
            p[0] = t2 * dx + inTransform[2][0];
            p[1] = t2 * dy + inTransform[3][0];

            double cx = cPoints2D[i][j][0] - inTransform[2][0];
            double cy = cPoints2D[i][j][1] - inTransform[3][0];
            double cr = Math.sqrt(cx * cx + cy * cy) / d;
            double lambda = k6Term + inTransform[4][0] * cr + inTransform[5][0] * cr * cr + inTransform[6][0] * cr * cr * cr
                    + inTransform[7][0] * cr * cr * cr * cr + inTransform[8][0] * cr * cr * cr * cr * cr
                    + inTransform[9][0] * cr * cr * cr * cr * cr * cr;

            //h-mapping
            HomographyUtil.applyHomographyPoint(homography, p, q);
            // Divides out the target's radial factor about the center, exactly as the residual
            // loop does.
            double x = (q[0] - inTransform[2][0]) / lambda + inTransform[2][0];
            double y = (q[1] - inTransform[3][0]) / lambda + inTransform[3][0];
            double ex = cPoints2D[i][j][0] - x;
            double ey = cPoints2D[i][j][1] - y;
            errMetric += ex * ex + ey * ey;
         }
         m += outPoints2D[i].length;
      }

      return Math.sqrt(errMetric / m);

   }

   /**
    * Half the sum of squared residuals, the quantity whose drop the dogleg model predicts. It must
    * use exactly the same mapping as the residual loop and computeRms, or the gain ratio would
    * compare different functions.
    */
   private double computeCost(double[][][] outPoints2D, double[][][] cPoints2D, double[][] inTransform, double d) {
      double[][] inputMatrix = new double[3][3];
      inputMatrix[0][0] = inTransform[0][0];
      inputMatrix[1][1] = inTransform[1][0];
      inputMatrix[2][2] = 1;
      inputMatrix[0][2] = inTransform[2][0];
      inputMatrix[1][2] = inTransform[3][0];

      SimpleMatrix temp4 = new SimpleMatrix(inputMatrix).invert();
      double[][] inputInverse = MatrixOperations.simpleMatrixToArray(temp4);
      double[] q = new double[2];
      double[] p = new double[2];
      double k6Term = 1.0 - inTransform[4][0] - inTransform[5][0] - inTransform[6][0] - inTransform[7][0] - inTransform[8][0] - inTransform[9][0];

      double ro = 0.0;
      for (int i = 0; i < outPoints2D.length; i++) {
         double[][] outputMatrix = new double[3][3];
         outputMatrix[0][0] = 1;
         outputMatrix[1][1] = Math.cos(inTransform[10 + i * 3][0]);
         outputMatrix[2][2] = Math.cos(inTransform[10 + i * 3][0]);
         outputMatrix[1][2] = Math.sin(inTransform[10 + i * 3][0]);
         outputMatrix[2][1] = -Math.sin(inTransform[10 + i * 3][0]);

         double[][] temp11 = new double[3][3];
         temp11[1][1] = 1;
         temp11[0][0] = Math.cos(inTransform[11 + i * 3][0]);
         temp11[2][2] = Math.cos(inTransform[11 + i * 3][0]);
         temp11[0][2] = -Math.sin(inTransform[11 + i * 3][0]);
         temp11[2][0] = Math.sin(inTransform[11 + i * 3][0]);

         double[][] temp21 = new double[3][3];
         temp21[2][2] = 1;
         temp21[0][0] = Math.cos(inTransform[12 + i * 3][0]);
         temp21[1][1] = Math.cos(inTransform[12 + i * 3][0]);
         temp21[0][1] = Math.sin(inTransform[12 + i * 3][0]);
         temp21[1][0] = -Math.sin(inTransform[12 + i * 3][0]);

         double[][] rotation = MatrixOperations.multiplyMatrices(temp21,
                 MatrixOperations.multiplyMatrices(outputMatrix, temp11, false, false), false, false);
         double[][] homography = MatrixOperations.multiplyMatrices(inputMatrix,
                 MatrixOperations.multiplyMatrices(rotation, inputInverse, false, false), false, false);

         for (int j = 0; j < outPoints2D[i].length; j++) {
            double dx = outPoints2D[i][j][0] - inTransform[2][0];//u
            double dy = outPoints2D[i][j][1] - inTransform[3][0];//v
            double r = Math.sqrt(dx * dx + dy * dy) / d;
            double t2 = k6Term + inTransform[4][0] * r + inTransform[5][0] * r * r + inTransform[6][0] * r * r * r
                    + inTransform[7][0] * r * r * r * r + inTransform[8][0] * r * r * r * r * r
                    + inTransform[9][0] * r * r * r * r * r * r;
            p[0] = t2 * dx + inTransform[2][0];
            p[1] = t2 * dy + inTransform[3][0];

            double cx = cPoints2D[i][j][0] - inTransform[2][0];
            double cy = cPoints2D[i][j][1] - inTransform[3][0];
            double cr = Math.sqrt(cx * cx + cy * cy) / d;
            double lambda = k6Term + inTransform[4][0] * cr + inTransform[5][0] * cr * cr + inTransform[6][0] * cr * cr * cr
                    + inTransform[7][0] * cr * cr * cr * cr + inTransform[8][0] * cr * cr * cr * cr * cr
                    + inTransform[9][0] * cr * cr * cr * cr * cr * cr;

            //h-mapping
            HomographyUtil.applyHomographyPoint(homography, p, q);
            double x = (q[0] - inTransform[2][0]) / lambda + inTransform[2][0];
            double y = (q[1] - inTransform[3][0]) / lambda + inTransform[3][0];
            double ex = cPoints2D[i][j][0] - x;
            double ey = cPoints2D[i][j][1] - y;
            ro = ro + ex * ex + ey * ey;
         }
      }
      // Factor ½ matches the predicted reduction −r1 − ½r2, which is expressed in the same units.
      return 0.5 * ro;

   }

   /**
    * Runs after the background work finishes or is cancelled and drops the input references; the
    * returned vector stays reachable through get().
    */
   @Override
   public void done() {
      this.sourcePoints = null;
      this.targetPoints = null;
      this.seed = null;
      this.params = null;
   }

   /**
    * Runs calibrate on the worker thread; its isCancelled checks between points and iterations let
    * cancel take effect mid-run by returning null.
    */
   @Override
   protected Object doInBackground() {
      return this.calibrate();
   }
}
