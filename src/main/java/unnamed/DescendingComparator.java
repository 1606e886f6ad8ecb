package unnamed;

import java.util.Comparator;

/**
 * 
 * This implements a comparator so we can sort the array in descending order
 */
class DescendingComparator implements Comparator

{

    final DarkScaler owner;

    /**
     * Constructor
     * 
     * @param associatedFrame
     *            The associated frame
     */
    DescendingComparator(DarkScaler associatedFrame) {
        owner = associatedFrame;
    }

    /**
     * Negated so we get a descending order
     * 
     * @param ob1
     *            1st double[] to compare against
     * @param ob2
     *            2nd double[] to compare against
     * @return result of the negated comparison
     */
    public int compareByValue(double[] ob1, double[] ob2) {
        // The comparison uses element 2 of each array, negated so larger values sort first; the
        // other elements do not affect the order.
        return (-1 * Double.compare(ob1[2], ob2[2]));
    }

    @Override
    public int compare(Object ob1, Object ob2) {
        // Both arguments must be double arrays with at least three elements, or the cast or index
        // fails.
        return compareByValue((double[]) ob1, (double[]) ob2);
    }

}
