/*
 * Orders double arrays by their first element using Double.compare; every compared array needs at
 * least one element.
 */
package unnamed;

import java.util.Comparator;

	class FirstElementComparator implements Comparator<double[]> {
		
		final FlatCalibrationWorker outer;
		
		FirstElementComparator (FlatCalibrationWorker outer) {
			this.outer = outer;
		}
		
		@Override
		public int compare(double[] arrayOne, double[] arrayTwo){
			return Double.compare(arrayOne[0], arrayTwo[0]);
		}
	}
