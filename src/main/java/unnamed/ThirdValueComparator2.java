/*
 * Orders double[] entries ascending by their third element (index 2) through Double.compare, so
 * NaN sorts last; arrays shorter than three throw ArrayIndexOutOfBoundsException.
 */
package unnamed;

import java.util.Comparator;

class ThirdValueComparator2 implements Comparator {
	final ShapeWorker outer;

	ThirdValueComparator2(ShapeWorker outer) {
		this.outer = outer;
	}

	public int compareThirdElement(double[] entry1, double[] entry2) {
		return Double.compare(entry1[2], entry2[2]);
	}
	@Override
	 public int compare(Object a, Object b) {
		 // Any element that is not a double[] throws ClassCastException.
		 double[] values1 = (double[]) a;
		 double[] values2 = (double[]) b;
		 return compareThirdElement(values1, values2);
	 }
}
