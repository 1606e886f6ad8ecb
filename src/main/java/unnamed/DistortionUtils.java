/*
 * Maps single points through a camera distortion model stored as an Object array, where slot 0 is
 * a tag string and the other slots hold coefficient arrays and matrices. It also derives
 * quantities from that mapping. transformPoint applies the lens term before the global term, then
 * shifts and scales. inverseTransformPoint undoes the shift and scale, then applies the global
 * term before a bounded lens term. computeBounds feeds image edge pixels through transformPoint,
 * and computeScale uses estimateScaleFactor to measure how a homography stretches unit diagonal
 * steps; the other methods are stateless helpers for error, centre, centroid and grid values.
 */
package unnamed;

/**
 * Utility methods for distortion operations, bounds computation
 * and error metrics.
 */
public class DistortionUtils {

    // sin of half a degree in radians -- used for identity transform checks
    private static final double sinHalfDegree = Math.sin(0.008726646259971648);

    /**
     * Applies a forward distortion transform to a single point, then shifts
     * the result by (xc, yc) and multiplies it by scale.
     */
    public static void transformPoint(Object[] modelArray, double[] point, double[] result,
                                      String flag, double xc, double yc, double scale) {
        // Holds the lens-distorted point for compound tags; single-stage tags write straight into
        // result.
        double[] intermediate = new double[2];

        // Tags are matched by exact string equality, and each tag fixes the slot layout: slot 3
        // holds lens coefficients, 4 a matrix, 5 polynomial coefficients, 6 and 7 spline data, and
        // 9 to 12 projection parameters. If no tag matches, result is not written here, and its
        // previous content is still shifted and scaled below.
        if (((String)modelArray[0]).equals("pol")) {
            TransformFitter.applyTransform((double[])modelArray[5], point, result);
        } else if (((String)modelArray[0]).equals("pol radialUndistortion undistortionTransformation")) {
            // Compound tags apply the lens term first and pass its output, not the raw point, to
            // the global transform.
            LensDistortion.distortPoint((double[])modelArray[3], point, intermediate);
            TransformFitter.applyTransform((double[])modelArray[5], intermediate, result);
        } else if (((String)modelArray[0]).equals("tps")) {
            ThinPlateSpline.evaluateSpline((double[])modelArray[6], point, (double[][])modelArray[7], result);
        } else if (((String)modelArray[0]).equals("tps radialUndistortion undistortionTransformation")) {
            LensDistortion.distortPoint((double[])modelArray[3], point, intermediate);
            ThinPlateSpline.evaluateSpline((double[])modelArray[6], intermediate, (double[][])modelArray[7], result);
        } else if (((String)modelArray[0]).equals("projective")) {
            HomographyUtil.applyHomographyPoint((double[][])modelArray[4], point, result);
        } else if (((String)modelArray[0]).equals("projective radialUndistortion undistortionTransformation")) {
            LensDistortion.distortPoint((double[])modelArray[3], point, intermediate);
            HomographyUtil.applyHomographyPoint((double[][])modelArray[4], intermediate, result);
        } else if (((String)modelArray[0]).equals("projective radialTangentialUndistortion undistortionTransformation")) {
            DistortionMath.applyDistortion((double[])modelArray[3], point, intermediate);
            HomographyUtil.applyHomographyPoint((double[][])modelArray[4], intermediate, result);
            intermediate = null;
        } else if (((String)modelArray[0]).equals("radialUndistortion")) {
            LensDistortion.distortPoint((double[])modelArray[3], point, result);
        } else if (((String)modelArray[0]).equals("radialTangentialUndistortion")) {
            DistortionMath.applyDistortion((double[])modelArray[3], point, result);
        } else if (((String)modelArray[0]).equals("calibratedProjective radialUndistortion undistortionTransformation")) {
            LensDistortion.distortPoint((double[])modelArray[3], point, intermediate);
            // With a flag other than these two, result is left as it was before the call.
            if (flag.equals("rectilinearProjection")) {
                MatrixOps.multiplyMatrixVector((double[][])modelArray[4], intermediate, result);
            } else if (flag.equals("equirectangularProjection")) {
                SkyTransform.pixelToSky((double[][])modelArray[9], (double[][])modelArray[10],
                    (double[][])modelArray[11], (Double)modelArray[12], intermediate, true, result);
            }
        }
        intermediate = null;

        // Shift then scale: result (110, 60) with xc 100, yc 50 and scale 2 becomes (20, 20).
        // computeBounds passes 0, 0, 1, so this step leaves the point unchanged there.
        result[0] = scale * (result[0] - xc);
        result[1] = scale * (result[1] - yc);
    }

    /**
     * Applies the inverse of transformPoint: undoes the scale and shift on the
     * input point (modifying it in place), then maps it back through the model.
     */
    public static void inverseTransformPoint(Object[] model, double[] point, double[] result,
                                             String flag, double xc, double yc, double scale,
                                             double[] bounds) {
        double[] intermediate = new double[2];

        // Undoes the output shift and scale by overwriting the caller's point, so the array no
        // longer holds the original afterwards. For example, (20, 20) with scale 2, xc 100 and yc
        // 50 becomes (110, 60).
        point[0] = point[0] / scale + xc;
        point[1] = point[1] / scale + yc;

        if (((String)model[0]).equals("pol")) {
            TransformFitter.applyTransform((double[])model[5], point, result);
        } else if (((String)model[0]).equals("pol radialUndistortion undistortionTransformation")) {
            // The order mirrors transformPoint in reverse: the global transform runs first and the
            // bounded lens step last, with bounds passed through to it.
            TransformFitter.applyTransform((double[])model[5], point, intermediate);
            LensDistortion.distortPointBounded((double[])model[3], intermediate, bounds, result);
        } else if (((String)model[0]).equals("tps")) {
            ThinPlateSpline.evaluateSpline((double[])model[6], point, (double[][])model[7], result);
        } else if (((String)model[0]).equals("tps radialUndistortion undistortionTransformation")) {
            ThinPlateSpline.evaluateSpline((double[])model[6], point, (double[][])model[7], intermediate);
            LensDistortion.distortPointBounded((double[])model[3], intermediate, bounds, result);
        } else if (((String)model[0]).equals("projective")) {
            HomographyUtil.applyHomographyPoint((double[][])model[4], point, result);
        } else if (((String)model[0]).equals("projective radialUndistortion undistortionTransformation")) {
            HomographyUtil.applyHomographyPoint((double[][])model[4], point, intermediate);
            LensDistortion.distortPointBounded((double[])model[3], intermediate, bounds, result);
        } else if (((String)model[0]).equals("projective radialTangentialUndistortion undistortionTransformation")) {
            HomographyUtil.applyHomographyPoint((double[][])model[4], point, intermediate);
            DistortionMath.applyDistortionBounded((double[])model[3], intermediate, bounds, result);
            intermediate = null;
        } else if (((String)model[0]).equals("radialUndistortion")) {
            LensDistortion.distortPointBounded((double[])model[3], point, bounds, result);
        } else if (((String)model[0]).equals("radialTangentialUndistortion")) {
            DistortionMath.applyDistortionBounded((double[])model[3], point, bounds, result);
        } else if (((String)model[0]).equals("calibratedProjective radialUndistortion undistortionTransformation")) {
            // If the flag matches neither projection, intermediate stays at (0, 0), and that is
            // what the lens step receives.
            if (flag.equals("rectilinearProjection")) {
                MatrixOps.multiplyMatrixVector((double[][])model[4], point, intermediate);
            } else if (flag.equals("equirectangularProjection")) {
                // The inverse projection reads slot 8 where the forward one reads slot 9; slots 10
                // to 12 are shared.
                SkyTransform.skyToPixel((double[][])model[8], (double[][])model[10],
                    (double[][])model[11], (Double)model[12], point, true, intermediate);
            }
            LensDistortion.distortPointBounded((double[])model[3], intermediate, bounds, result);
        }
        intermediate = null;
    }

    /**
     * Estimates the appropriate output scale for a distortion model.
     * For homography models, computes the scale factor from the matrix.
     * Otherwise defaults to scale of 1. The result is rounded to 5 decimals.
     */
    public static double computeScale(Object[][] models, double scale, int imageWidth, int imageHeight) {
        double h = 1.0;
        // Only the first model's slot 4 is consulted; without a matrix the factor stays 1 and the
        // result is just 1 / scale, rounded.
        if (models[0][4] != null) {
            h = DistortionUtils.estimateScaleFactor((double[][])models[0][4], imageWidth, imageHeight);
        }
        // Rounds to 5 decimals through an int cast: h 1.5 and scale 1 give 0.666666..., times
        // 100000 is 66666.67, which rounds to 66667 and yields 0.66667.
        return (int) Math.round(1.0 / (h * scale) * 100000.0) / 100000.0;
    }

    /**
     * Computes the bounding box of distorted image space by transforming
     * the image boundaries through the distortion model.
     * Returns {minX, maxX, minY, maxY}.
     */
    public static double[] computeBounds(Object[][] models, String flag, int width, int height) {
        // Minima start at Double.MAX_VALUE so the first sample replaces them; maxima start at 0,
        // so they never end below 0.
        double minVal = Double.MAX_VALUE; double maxVal = 0.0D;
        double minVal2 = Double.MAX_VALUE; double maxVal2 = 0.0D;
        double[] p1 = new double[2];
        double[] p2 = new double[2];
        for (int i = 0; i < models.length; i++) {
            // Only models whose tag mentions the undistortion stage are sampled; the rest
            // contribute the plain rectangle from (0, 0) to (width, height).
            if (((String)models[i][0]).contains("undistortionTransformation")) {
                // Builds a copy tagged with only the lens stage, so transformPoint applies just
                // that step. Slots 1 onward refer to the same coefficient objects as the source
                // model.
                Object[] modelArray = new Object[models[i].length];
                if (((String)models[i][0]).contains("radialUndistortion")) {
                    modelArray[0] = "radialUndistortion";
                } else if (((String)models[i][0]).contains("radialTangentialUndistortion")) {
                    modelArray[0] = "radialTangentialUndistortion";
                } else if (((String)models[i][0]).contains("polynomialUndistortion")) {
                    modelArray[0] = "polynomialUndistortion";
                }

                for (int t = 1; t < modelArray.length; t++) {
                    modelArray[t] = models[i][t];
                }

                // Transform boundary point samples
                for (int j = 0; j < width; ++j) {
                    // Every pixel on the top edge is mapped, then the bottom, left and right
                    // edges. Corners are visited twice, which does not change the extremes.
                    p1[0] = j;
                    p1[1] = 0;
                    // Passing xc 0, yc 0 and scale 1 keeps the lens output in its own coordinates.
                    DistortionUtils.transformPoint(modelArray, p1, p2, flag, 0, 0, 1);
                    if (p2[0] > maxVal) { maxVal = p2[0]; }
                    if (p2[1] > maxVal2) { maxVal2 = p2[1]; }
                    if (p2[0] < minVal) { minVal = p2[0]; }
                    if (p2[1] < minVal2) { minVal2 = p2[1]; }
                }

                for (int j = 0; j < width; ++j) {
                    p1[0] = j;
                    p1[1] = height - 1;
                    DistortionUtils.transformPoint(modelArray, p1, p2, flag, 0, 0, 1);
                    if (p2[0] > maxVal) { maxVal = p2[0]; }
                    if (p2[1] > maxVal2) { maxVal2 = p2[1]; }
                    if (p2[0] < minVal) { minVal = p2[0]; }
                    if (p2[1] < minVal2) { minVal2 = p2[1]; }
                }

                for (int j = 0; j < height; ++j) {
                    p1[0] = 0;
                    p1[1] = j;
                    DistortionUtils.transformPoint(modelArray, p1, p2, flag, 0, 0, 1);
                    if (p2[0] > maxVal) { maxVal = p2[0]; }
                    if (p2[1] > maxVal2) { maxVal2 = p2[1]; }
                    if (p2[0] < minVal) { minVal = p2[0]; }
                    if (p2[1] < minVal2) { minVal2 = p2[1]; }
                }

                for (int j = 0; j < height; ++j) {
                    p1[0] = width - 1;
                    p1[1] = j;
                    DistortionUtils.transformPoint(modelArray, p1, p2, flag, 0, 0, 1);
                    if (p2[0] > maxVal) { maxVal = p2[0]; }
                    if (p2[1] > maxVal2) { maxVal2 = p2[1]; }
                    if (p2[0] < minVal) { minVal = p2[0]; }
                    if (p2[1] < minVal2) { minVal2 = p2[1]; }
                }
                modelArray = null;
            } else {
                // Models without the undistortion stage widen the box to the full image, using
                // width and height rather than width - 1 and height - 1.
                if (width > maxVal) { maxVal = width; }
                if (0 < minVal) { minVal = 0; }
                if (height > maxVal2) { maxVal2 = height; }
                if (0 < minVal2) { minVal2 = 0; }
            }
        }
        p1 = null; p2 = null;

        double[] result = new double[4];
        // Order is {minX, maxX, minY, maxY}; an empty models array gives {MAX_VALUE, 0, MAX_VALUE,
        // 0}.
        result[0] = minVal; result[1] = maxVal; result[2] = minVal2; result[3] = maxVal2;
        return result;
    }

    /**
     * Computes root mean square error between expected and actual point positions.
     */
    public static double computeRmsError(double[][] expected, double[][] actual) {
        double sum = 0.0D;
        // actual must have at least as many rows as expected, and extra rows are ignored. Errors
        // (3, 4) and (0, 0) give sum 25, mean 12.5 and a result of about 3.54.
        for (int i = 0; i < expected.length; i++) {
            double dx = actual[i][0] - expected[i][0];
            double dy = actual[i][1] - expected[i][1];
            sum += dx * dx + dy * dy;
        }
        // With no points this divides 0 by 0 and returns NaN.
        return Math.sqrt(sum / expected.length);
    }

    /** Returns image center coordinates as {width/2, height/2}. */
    public static double[] imageCenter(int width, int height) {
        double[] center = new double[2];
        center[0] = width / 2.0; center[1] = height / 2.0;
        return center;
    }

    /** Half-diagonal radius from image center. */
    public static double halfDiagonal(int width, int height) {
        double w2 = width / 2.0, h2 = height / 2.0;
        // For 640 by 480 this is sqrt(320^2 + 240^2) = 400.
        return Math.sqrt(w2 * w2 + h2 * h2);
    }

    /** Computes the centroid (mean position) of a point set. */
    public static double[] computeCentroid(double[][] pts) {
        double sumX = 0.0, sumY = 0.0;
        for (int i = 0; i < pts.length; i++) {
            sumX += pts[i][0]; sumY += pts[i][1];
        }
        double[] centroid = new double[2];
        // An empty set yields NaN in both coordinates.
        centroid[0] = sumX / pts.length; centroid[1] = sumY / pts.length;
        return centroid;
    }

    /** Computes mean distance of all points to a reference point. */
    public static double meanDistanceTo(double[][] pts, double[] ref) {
        double total = 0.0;
        for (int i = 0; i < pts.length; i++) {
            double dx = pts[i][0] - ref[0];
            double dy = pts[i][1] - ref[1];
            total += Math.sqrt(dx * dx + dy * dy);
        }
        // Each term is a Euclidean distance, not a squared one; an empty set gives NaN.
        return total / pts.length;
    }

    /**
     * Generates a uniform grid of points across image coordinates.
     */
    public static double[][] generateGridPoints(int numPoints, int width, int height) {
        double sqrtN = Math.sqrt(numPoints);
        // Rows and columns are both the truncated square root, so 10 requested points give a 3 by
        // 3 grid of 9.
        int cols = (int) sqrtN, rows = (int) sqrtN;
        // Steps come from int division, so width 300 with 3 columns gives step 100 and x values 0,
        // 100 and 200. A numPoints below 1 makes cols 0, and this division throws
        // ArithmeticException.
        double stepX = width / cols, stepY = height / rows;
        int total = rows * cols;
        double[][] grid = new double[total][2];
        for (int r = 0; r < rows; r++) {
            // Points are stored row by row at index r * cols + c.
            int rowOffset = r * cols;
            for (int c = 0; c < cols; c++) {
                grid[rowOffset + c][0] = c * stepX;
                grid[rowOffset + c][1] = r * stepY;
            }
        }
        return grid;
    }

    /**
     * Checks if a homography is close to identity: small translation,
     * small shear terms and diagonal terms near 1.
     */
    public static boolean isIdentityTransform(double[][] H) {
        // The translation test bounds the magnitude of both translation terms. The shear
        // limit is sin(0.5 degree), about 0.0087, and the diagonal tolerance is 3%.
        if (Math.abs(H[0][2]) < 3.0 && Math.abs(H[1][2]) < 3.0 &&
            Math.abs(H[0][1]) < sinHalfDegree &&
            Math.abs(H[1][0]) < sinHalfDegree &&
            Math.abs(H[0][0] - 1.0) < 0.03 &&
            Math.abs(H[1][1] - 1.0) < 0.03) {
            // Row 2 of H is never examined, so its terms do not affect the result.
            return true;
        }
        return false;
    }

    /**
     * Estimates scale factor by measuring how homography maps unit diagonal steps
     * at different image locations. Samples a grid for robustness.
     */
    public static double estimateScaleFactor(double[][] H, int width, int height) {
        // Keeps the smallest stretch seen; if width or height is 0, no sample runs and
        // Double.MAX_VALUE is returned.
        double scaleFactor = Double.MAX_VALUE;
        double[][] base = new double[2][2];
        double[][] mapped = new double[2][2];
        double[][] mappedBack = new double[2][2];

        double sqrt2 = Math.sqrt(2.0);
        double invH[][] = MatrixOperations.invertMatrix(H);
        boolean inverted = true;

        int gridSize = 64;
        // Takes about 64 samples per axis: width 640 gives step 10, while width 100 gives step 1
        // and so samples every column.
        int stepX = Math.max(1, width / gridSize), stepY = Math.max(1, height / gridSize);

        for (int y = 0; y < height; y += stepY) {
            for (int x = 0; x < width; x += stepX) {
                base[0][0] = x; base[0][1] = y;
                // Each sample is a one-pixel diagonal step of length sqrt(2), so ratio is the
                // local stretch along it.
                base[1][0] = x + 1; base[1][1] = y + 1;
                HomographyUtil.applyHomography(H, base, mapped);

                // Compute forward mapping scale relative to unit diagonal
                double dx = mapped[1][0] - mapped[0][0];
                double dy = mapped[1][1] - mapped[0][1];
                double mag = Math.sqrt(dx * dx + dy * dy);
                double ratio = mag / sqrt2;

                // Compare with the inverse mapping's scale and keep the larger ratio
                double s = ratio;

                // When invH undoes H, mappedBack equals base, mag2 is sqrt(2) and ratio2 is about
                // 1 / ratio.
                HomographyUtil.applyHomography(invH, mapped, mappedBack);
                dx = mappedBack[1][0] - mappedBack[0][0];
                dy = mappedBack[1][1] - mappedBack[0][1];
                double mag2 = Math.sqrt(dx * dx + dy * dy);
                double ratio2 = mag2 / mag;

                boolean forwardWins = true;
                // s becomes the larger of ratio and its reciprocal, which treats shrinking and
                // growing alike. For example, ratio 0.5 gives s 2 with forwardWins false.
                if (ratio2 > ratio) { s = ratio2; forwardWins = false; }

                // The sample whose stretch is closest to 1 wins, and inverted records whether its
                // forward ratio was the larger value.
                if (s < scaleFactor) {
                    scaleFactor = s; inverted = forwardWins;
                }
            }
        }

        if (inverted == false) {
            // Turns the stored reciprocal back into the forward ratio: a uniform 0.5 stretch
            // stores 2 and returns 0.5, while a uniform 2 stretch returns 2 directly.
            scaleFactor = 1.0D / scaleFactor;
        }
        invH = null; base = null; mapped = null; mappedBack = null;
        return scaleFactor;
    }
}
