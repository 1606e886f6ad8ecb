/*
 * Each row is an Object array with a Double at index 1. Double.compare is multiplied by the
 * request's sortDirection on every call, so a negative direction reverses the order.
 */
package unnamed;

import java.util.Comparator;

/*-------------------------------------------------------------------------------------------
 * Sorts rows by the Double value in column 1, in the request's sort direction
 */
class ScaledColumnOneComparator implements Comparator {
    final FrameListWorker owner;

    ScaledColumnOneComparator(final FrameListWorker reference) {
        this.owner = reference;
    }

    public int compareRows(final Object[] row1, final Object[] row2) {
        // A direction of zero makes all rows equal, and a non-Double at index 1 throws a
        // ClassCastException.
        return (owner.request.sortDirection * (Double.compare((Double) row1[1], (Double) row2[1])));
    }

    @Override
    public int compare(final Object o1, final Object o2) {
        return compareRows((Object[]) o1, (Object[]) o2);
    }
}
