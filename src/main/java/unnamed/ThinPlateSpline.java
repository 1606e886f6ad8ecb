package unnamed;

public class ThinPlateSpline {
    /**
     * r^2 log r written as sqrd*log(sqrt(sqrd)). The r = 0 case returns 0, its limit, instead of
     * the NaN from 0*log 0.
     */
    private static double radialKernel(double[] point1, double[] point2) {
        // Thin plate spline radial basis: r^2 * log(r)
        double x = point1[0] - point2[0];
        double y = point1[1] - point2[1];
        double sqrd = x*x+y*y;
        if (sqrd != 0) {
            return sqrd * Math.log(Math.sqrt(sqrd));
        }
        else {
            return 0;
        }
    }

    public static void evaluateSpline(double[] params, double[] point, double[][] controlPoints, double[] result) {
        // params holds two halves, one per output axis. Each half is N weights followed by 3
        // affine terms, so a half has length N + 3 and the control point count is affineOffset.
        int landmarkQuantity = params.length / 2;
        // For 5 control points params has 16 entries: weights are 0..4 and the x affine terms
        // 5..7; the y weights are 8..12 and the y affine terms 13..15.
        int affineOffset = landmarkQuantity - 3;
        //
        // Evaluate the spline at the point in each dimension.  The
        // equation of the spline is (x,y are components of |p|):
        // a_0(x) + a_x(x) + a_y(y) + \sum_{i=0,N-1} \Phi_i(x,y) * w_i_dim
        // where Phi_i(x,y) = |p - p_i|^2 \log (|p - p_i|)
        result[0] = params[affineOffset]
                + params[affineOffset + 1] * point[0]
                + params[affineOffset + 2] * point[1];
        result[1] = params[landmarkQuantity + affineOffset + 0]
                + params[landmarkQuantity + affineOffset + 1] * point[0]
                + params[landmarkQuantity + affineOffset + 2] * point[1];
        double axisSum0 = 0.0;
        double axisSum1 = 0.0;
        // Only the first affineOffset control points are read; controlPoints needs at least that
        // many.
        for (int p = 0; p < affineOffset; p++) {
            double radDistance = radialKernel(controlPoints[p], point);
            axisSum0 += params[p] * radDistance;
            axisSum1 += params[p + landmarkQuantity] * radDistance;
        }
        // Add the weighted terms of the summation.
        result[0] += axisSum0;
        result[1] += axisSum1;
    }
}
