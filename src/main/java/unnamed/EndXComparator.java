/*
 * Orders double arrays in ascending order by element 2 alone, for sorting done with a ShapeWorker.
 * Arrays that are equal at that element compare as equal.
 */
package unnamed;

import java.util.Comparator;

class EndXComparator implements Comparator {
    final ShapeWorker owner;

    EndXComparator(final ShapeWorker o) {
        owner = o;
    }

    @Override
    public int compare(final Object a, final Object b) {
        return compareEndX((double[])a, (double[])b);
    }
    /**
     * Double.compare puts -0.0 before 0.0 and NaN after every number, so neither breaks the
     * ordering.
     */
    public int compareEndX(final double[] a, final double[] b) {
        int comparison = Double.compare(a[2], b[2]);
        if (comparison != 0) return comparison;

        return 0;
    }
}
