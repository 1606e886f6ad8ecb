/*
 * Sorts 29-column star rows for cell 1 brightest first: compareFlux negates Double.compare on
 * column 5, and compare casts both arguments to double[].
 */
package unnamed;

import java.util.Comparator;

class DescendingFluxComparatorCell1 implements Comparator {
    final RemoveStarsTooCloseWorker worker;

    DescendingFluxComparatorCell1(RemoveStarsTooCloseWorker worker) {
        this.worker = worker;
    }

    public int compareFlux(double[] a, double[] b) {
        return -Double.compare(a[5], b[5]);
    }
    @Override
    public int compare(Object a, Object b) {
        return compareFlux((double[]) a, (double[]) b);
    }
}
