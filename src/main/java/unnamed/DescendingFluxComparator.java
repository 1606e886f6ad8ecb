/*
 * Sorts double[] records by element 5 from largest to smallest by negating Double.compare; compare
 * casts its raw Object arguments to double[].
 */
package unnamed;

import java.util.Comparator;

class DescendingFluxComparator implements Comparator {
	
	final PsfStarAnalyser analysis;
	
	DescendingFluxComparator(PsfStarAnalyser analysis) {
		this.analysis = analysis;
	}
	
	// compare flux, largest first
	public int compareFlux(double[] info1, double[] info2) {
		return -Double.compare(info1[5], info2[5]);
    }
	
	@Override
	public int compare(Object obj1, Object obj2) {
		return compareFlux((double[])obj1, (double[])obj2);
    }

}
