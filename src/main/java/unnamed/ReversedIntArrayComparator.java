package unnamed;

import java.util.Comparator;

/*-------------------------------------------------------------------------------------------
 * Sorts int rows by the value in column 1, opposite to the request's sort direction
 */
class ReversedIntArrayComparator implements Comparator {
    final FrameListWorker owner;

    ReversedIntArrayComparator(final FrameListWorker reference) {
        this.owner = reference;
    }

    public int compareRows(final int[] row1, final int[] row2) {
        // The negation reverses the requested direction; rows must be int arrays with at least two
        // entries.
        return -owner.request.sortDirection * (Integer.compare(row1[1], row2[1]));
    }

    @Override
    public int compare(final Object objectOne, final Object objectTwo) {
        // Passing anything other than an int array throws ClassCastException.
        return compareRows((int[]) objectOne, (int[]) objectTwo);
    }
}
