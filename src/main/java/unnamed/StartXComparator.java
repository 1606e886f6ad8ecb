/*
 * Sorts double arrays in ascending order by element 2 for a ShapeWorker, with ties comparing as
 * equal.
 */
package unnamed;

import java.util.Comparator;

class StartXComparator implements Comparator {
    final ShapeWorker owner;

    StartXComparator(final ShapeWorker o) {
        owner = o;
    }

    @Override
    public int compare(final Object a, final Object b) {
        return compareStartX((double[])a, (double[])b);
    }
    /**
     * Double.compare places -0.0 before 0.0 and NaN after every number.
     */
    public int compareStartX(final double[] a, final double[] b) {
        int comparison = Double.compare(a[2], b[2]);
        if (comparison != 0) return comparison;

        return 0;
    }
}
