/*
 * Orders double arrays by their third element using Double.compare, so NaN sorts above every
 * number and -0.0 below 0.0.
 */
package unnamed;

import java.util.Comparator;

class ThirdValueComparator implements Comparator {

    final ShapeWorker2 parent;

    ThirdValueComparator(ShapeWorker2 p_) {
        parent = p_;
    }

    public int compareThirdEntries(final double one[], final double two[]) {
        double thirdOne = one[2];
        double thirdTwo = two[2];

        return Double.compare(thirdOne, thirdTwo);
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Raw Comparator: a non-double[] argument throws ClassCastException, and an array shorter
        // than three throws ArrayIndexOutOfBoundsException.
        return compareThirdEntries((double[]) o1, (double[]) o2);
    }

}
