package unnamed;

import talbeVik.TalbeVik;

import java.util.Comparator;

/*-------------------------------------------------------------------------------------------
 * Sorts rows by the Double value in column 3, but only when the cleaned names in column 1
 * of both rows match the same known name; otherwise the rows compare as equal
 */
class FilteredColumnThreeComparator implements Comparator {
    final FrameListWorker owner;

    FilteredColumnThreeComparator(final FrameListWorker reference) {
        this.owner = reference;
    }

    public int compareRows(final Object[] row1, final Object[] row2) {
        int result = 0;

        // Rows that do not share one known name compare as 0, so a sort leaves their relative
        // order as it was.
        for (int index = 0; index < TalbeVik.knownNames.length; index++) {
            // cleanName is called again on every pass of the loop, giving the same result each
            // time.
            String sort3nameA = AppState.cleanName((String) row1[1]);
            String sort3nameB = AppState.cleanName((String) row2[1]);

            if(sort3nameA.equals(TalbeVik.knownNames[index]) && sort3nameB.equals(TalbeVik.knownNames[index])) {

                // A null in column 3 makes compareTo throw a NullPointerException.
                result = owner.request.sortDirection * ((Double)row1[3]).compareTo((Double)row2[3]);
                 break;
            }
        }
        Object sort3nameA = null;
        Object sort3nameB = null;
        return result;
    }

    @Override
    public int compare(final Object objectOne, final Object objectTwo) {
        return compareRows((Object[]) objectOne, (Object[]) objectTwo);
    }
}
