package unnamed;

import java.util.Comparator;

/*-------------------------------------------------------------------------------------------
 * Sorts rows by the Double value in column 1, opposite to the request's sort direction
 */
class ReversedColumnOneComparator implements Comparator {
    final FrameListWorker owner;

    ReversedColumnOneComparator(final FrameListWorker reference) {
        this.owner = reference;
    }

    public int compareRows(final Object[] row1, final Object[] row2) {
        // The negation gives the opposite of the requested order.
        return (-owner.request.sortDirection * (Double.compare((Double) row1[1], (Double) row2[1])));
    }

    @Override
    public int compare(final Object o1, final Object o2) {
        // Rows must be Object arrays holding a Double in column 1.
        return compareRows((Object[]) o1, (Object[]) o2);
    }
}
