/*
 * Builds a square averaging kernel whose entries all equal one over its cell count, so they sum to
 * one.
 */
package unnamed;

public class BoxKernelFactory {
	
	public static double[][] createBoxKernel(int kernelRadius) {

		// create the kernel
		int kernelSize = kernelRadius * 2 + 1;
		double[][] kernel = new double[kernelSize][kernelSize];
		// For radius 2 the side is 5, so each of the 25 entries is 0.04.
		double kernelArea = kernelSize * kernelSize;
		for (int i = 0; i < kernelSize; i++) {
			for (int j = 0; j < kernelSize; j++) {
				kernel[i][j] = 1.0 / kernelArea;
			}
		}
		
		return kernel;
	
	}

}
