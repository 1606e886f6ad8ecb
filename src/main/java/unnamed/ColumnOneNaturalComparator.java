/*
 * Each row is an Object array with a Double at index 1, ordered by Double.compare. The result is
 * multiplied by owner.request.sortDirection, read on every call, so a negative direction reverses
 * the order.
 */
package unnamed;

import java.util.Comparator;

/*-------------------------------------------------------------------------------------------
 * Sorts rows by the Double value in column 1, in the request's sort direction
 */

class ColumnOneNaturalComparator implements Comparator {
    final FrameListWorker owner;

    ColumnOneNaturalComparator(final FrameListWorker reference) {
        this.owner = reference;
    }

    public int compareRows(final Object[] object1, final Object[] object2) {
        // A direction of zero makes every pair compare equal, and a non-Double at index 1 throws a
        // ClassCastException.
        return ( owner.request.sortDirection * (Double.compare((Double) object1[1], (Double) object2[1])) );
    }

    @Override
    public int compare(final Object firstObject, final Object secondObject) {
        return compareRows((Object[]) firstObject, (Object[]) secondObject);
    }
}
