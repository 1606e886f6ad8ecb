/*
 * Orders double arrays by their first element using Double.compare, so NaN sorts above every
 * number and -0.0 below 0.0.
 */
package unnamed;

import java.util.Comparator;

class FirstValueComparator implements Comparator {

    final ShapeWorker2 parent;

    FirstValueComparator(ShapeWorker2 p_) {
        parent = p_;
    }

    public int compareFirstEntries(final double one[], final double two[]) {
        double firstOne = one[0];
        double firstTwo = two[0];

        return Double.compare(firstOne, firstTwo);
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Raw Comparator: a non-double[] argument throws ClassCastException, and an empty array
        // throws ArrayIndexOutOfBoundsException.
        return compareFirstEntries((double[]) o1, (double[]) o2);
    }

}
