/*
 * Sorts double[] entries ascending by their element 0 through Double.compare, so NaN goes last and
 * -0.0 comes before 0.0.
 */
package unnamed;

import java.util.Comparator;

class FlippedQuadStarComparator implements Comparator {
	final ShapeWorker outer;

	FlippedQuadStarComparator(ShapeWorker outer) {
		this.outer = outer;
	}

	public int compareFirstElement(double[] entry1, double[] entry2) {
		return Double.compare(entry1[0], entry2[0]);
	}
	@Override
	 public int compare(Object a, Object b) {
		 // Passing anything but double[] throws ClassCastException.
		 double[] values1 = (double[]) a;
		 double[] values2 = (double[]) b;
		 return compareFirstElement(values1, values2);
	 }
}
