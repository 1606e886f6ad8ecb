/*
 * Static helpers for plane Euclidean geometry: the half diagonal of an area, the mean distance of
 * points to a reference (as a flat array, per-frame arrays or frame records), the integer image
 * center and the length of a matrix's first column. The methods share no state.
 */
package unnamed;

public class DistanceUtils {

    public static double halfDiagonal(int width, int height) {
        // Distance from the center to a corner: 8 by 6 gives sqrt(16 + 9) = 5.
        return Math.sqrt(((width / 2.0) * (width / 2.0)) + ((height / 2.0) * (height / 2.0)));
    }

    public static double meanDistanceTo(double[][] points, double[] reference) {
        double totalDistance = 0;
        for (int i = 0; i < points.length; i++) {
            totalDistance += Math.sqrt(((points[i][0] - reference[0]) * (points[i][0] - reference[0]) + (points[i][1] - reference[1]) * (points[i][1] - reference[1])));
        }
        // With no points this is 0 / 0, which gives NaN.
        return totalDistance / (double) points.length;
    }

    public static double meanDistanceToNested(double points[][][], double[] reference) {
        double totalDistance = 0;
        int totalPoints = 0;
        for (int f = 0; f < points.length; f++) {
            for (int p = 0; p < points[f].length; p++) {
                totalDistance += Math.sqrt(((points[f][p][0] - reference[0]) * (points[f][p][0] - reference[0]) + (points[f][p][1] - reference[1]) * (points[f][p][1] - reference[1])));
            }
            totalPoints += points[f].length;
        }
        // Averages over all points of all frames, so larger frames weigh more than they would in a
        // mean of per-frame means.
        return totalDistance / (double) totalPoints;
    }

    public static double meanFrameResidual(Object framesData[][]) {
        double totalDistance = 0;
        int totalPoints = 0;
        for (int f = 0; f < framesData.length; f++) {
            double[][] framePoints = (double[][]) framesData[f][7];
            for (int p = 0; p < framePoints.length; p++) {
                // Slot 7 holds the frame's points, and slots 4 and 5 hold the reference x and y,
                // which must be Integer objects for the int casts.
                totalDistance += Math.sqrt(((framePoints[p][0] - (int) framesData[f][4]) * (framePoints[p][0] - (int) framesData[f][4]) + (framePoints[p][1] - (int) framesData[f][5]) * (framePoints[p][1] - (int) framesData[f][5])));
            }
            totalPoints += framePoints.length;
            framePoints = null;
        }
        return totalDistance / (double) totalPoints;
    }

    public static double[] imageCenter(int width, int height) {
        double[] center = new double[2];
        // Integer division happens first, so width 5 gives 2.0, not 2.5.
        center[0] = width / 2;
        center[1] = height / 2;
        return center;
    }

    public static double normOfFirstColumn(double[][] m) {
        double sum = 0;
        for (int i = 0; i < m.length; i++) {
            sum += m[i][0]*m[i][0];
        }
        return Math.sqrt(sum);
    }
}
