package unnamed;

import talbeVik.TalbeVik;

import java.util.Comparator;

/*-------------------------------------------------------------------------------------------
 * Sorts rows by the Double value in column 4, but only when the cleaned names in column 1
 * of both rows match the same known name; otherwise the rows compare as equal
 */
class FilteredColumnFourComparator implements Comparator {
    final FrameListWorker owner;

    FilteredColumnFourComparator(final FrameListWorker reference) {
        this.owner = reference;
    }

    public int compareRows(final Object[] row1, final Object[] row2) {
        int result = 0;

        // Rows that do not share one known name compare as 0, so a sort leaves their order as it
        // was.
        for (int index = 0; index < TalbeVik.knownNames.length; index++) {
            // cleanName is called again on every pass of the loop.
            String sort4NameA = AppState.cleanName((String) row1[1]);
            String sort4NameB = AppState.cleanName((String) row2[1]);

            if(sort4NameA.equals(TalbeVik.knownNames[index]) && sort4NameB.equals(TalbeVik.knownNames[index])) {

                // A null in column 4 makes compareTo throw a NullPointerException.
                result = owner.request.sortDirection * ((Double)row1[4]).compareTo((Double)row2[4]);
                break;
            }
        }
        Object sort4NameA = null;
        Object sort4NameB = null;

        return result;
    }

    @Override
    public int compare(final Object objectOne, final Object objectTwo) {
        return compareRows((Object[]) objectOne, (Object[]) objectTwo);
    }
}
