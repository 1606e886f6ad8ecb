/*
 * Lazily builds a fixed 5x5 kernel on first call and caches it, returning that same array on every
 * later call.
 */
package unnamed;

public class WaveletKernel {

	public static double[][] kernel = null;
	
	public static double[][] getKernel() {
		if (kernel == null) {
			// Entries are the outer product of (1,4,6,4,1)/16 with itself, e.g. centre 6/16 times
			// 6/16 = 0.140625, so they sum to one.
			double[][] tmp = new double[][] {
				{
					0.00390625,
					0.015625, 
					0.0234375, 
					0.015625, 
					0.00390625
				},
				{
					0.015625, 
					0.0625,
					0.09375, 
					0.0625, 
					0.015625
				},
				{
					0.0234375, 
					0.09375, 
					0.140625, 
					0.09375,
					0.0234375
				},
				{
					0.015625, 
					0.0625, 
					0.09375, 
					0.0625,
					0.015625
				},		
				{
					0.00390625, 
					0.015625, 
					0.0234375, 
					0.015625, 
					0.00390625
				},
			};
			kernel = tmp;
			return kernel;
		} 
		return kernel;
	}

}
