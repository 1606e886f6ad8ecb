package unnamed;

import talbeVik.TalbeVik;

import java.util.Comparator;

/*-------------------------------------------------------------------------------------------
 * Sorts rows by the String value in column 5, but only when the cleaned names in column 1
 * of both rows match the same known name; otherwise the rows compare as equal
 */
class FilteredColumnFiveComparator implements Comparator {
    final FrameListWorker owner;

    FilteredColumnFiveComparator(final FrameListWorker reference) {
        this.owner = reference;
    }

    public int compareRows(final Object[] row1, final Object[] row2) {
        int result = 0;

        // Rows that do not share one known name compare as 0, so a sort leaves their order as it
        // was.
        for (int index = 0; index < TalbeVik.knownNames.length; index++) {
            // cleanName is called again on every pass of the loop.
            String sort5NameA = AppState.cleanName((String) row1[1]);
            String sort5NameB = AppState.cleanName((String) row2[1]);

            if(sort5NameA.equals(TalbeVik.knownNames[index]) && sort5NameB.equals(TalbeVik.knownNames[index])) {

                // The String compareTo is case sensitive; a null in column 5 throws a
                // NullPointerException.
                result = owner.request.sortDirection * ((String)row1[5]).compareTo((String)row2[5]);
                break;
            }
        }
        Object sort5NameA = null;
        Object sort5NameB = null;

        return result;
    }

    @Override
    public int compare(final Object objectOne, final Object objectTwo) {
        return compareRows((Object[]) objectOne, (Object[]) objectTwo);
    }
}
