/*
 * Builds square, normalised 2-D Gaussian kernels. Both builders sample exp(-(x²+y²)/(2a²)) with a
 * = sigma/2 around the centre cell and divide every cell by the total so the weights sum to 1;
 * they differ only in how wide the grid is.
 */
package unnamed;

public class GaussianKernels {

    public static double[][] gaussianKernel(double sigma) {
        return  buildKernel(sigma);
    }

    private static double[][] buildKernel(double sigma) {
        // An odd size keeps a single centre cell: sigma 2 gives 5x5, and any sigma rounding to 0
        // is raised to 3x3.
        int kernelSize = (int) Math.round(sigma)*2 + 1;
        if (kernelSize < 3) {kernelSize = 3;}
        double[][] kernel = new double[kernelSize][kernelSize];
        double sum = 0;
        double a = sigma / 2;
        // With sigma 2, a = 1 and scale 0.5, so a cell one step from the centre weighs exp(-0.5)
        // before normalisation.
        double scale = 1 / (2*a*a);
        double center = (kernelSize-1)/2.0;
        for (int row = 0; row < kernelSize; row++) {
            double y = row - center;
            for (int col = 0; col < kernelSize; col++) {
                double x = col - center;
                kernel[row][col] = Math.exp( - scale*(x*x + y*y));
                sum += kernel[row][col];
            }
        }
        for (int row = 0; row < kernelSize; row++) {
            for (int col = 0; col < kernelSize; col++) {
                kernel[row][col] /= sum;
            }
        }
        return kernel;
    }

    public static double[][] scaledGaussianKernel(double sigma) {
        return  buildScaledKernel(sigma);
    }

    private static double[][] buildScaledKernel(double sigma) {
        // in a scaled version the kernel is larger than usual
        int kernelSize = ((int) ((1.75*sigma)) + 1)*2 + 1;
        if (kernelSize < 3) {kernelSize = 3;}
        double[][] kernel = new double[kernelSize][kernelSize];
        double sum = 0;
        double a = sigma / 2;
        double scale = 1 / (2*a*a);
        double center = (kernelSize-1)/2.0;
        for (int row = 0; row < kernelSize; row++) {
            double y = row - center;
            for (int col = 0; col < kernelSize; col++) {
                double x = col - center;
                kernel[row][col] = Math.exp( - scale*(x*x + y*y));
                sum += kernel[row][col];
            }
        }
        for (int row = 0; row < kernelSize; row++) {
            for (int col = 0; col < kernelSize; col++) {
                kernel[row][col] /= sum;
            }
        }
        return kernel;
    }
}
