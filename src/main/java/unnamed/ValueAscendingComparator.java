package unnamed;

import talbeVik.TalbeVik;

import java.io.File;
import java.util.Comparator;

/*-------------------------------------------------------------------------------------------
 * Sorts rows by the file name in column 2, but only when the cleaned names in column 1 of both
 * rows match the same known name; otherwise the rows compare as equal
 */
class ValueAscendingComparator implements Comparator {
    final FrameListWorker owner;

    ValueAscendingComparator(final FrameListWorker reference) {
        this.owner = reference;
    }

    public int compareRows(final Object[] row1, final Object[] row2) {
        String nameA = AppState.cleanName((String) row1[1]);
        String nameB = AppState.cleanName((String) row2[1]);
        // Both names must equal the same entry; two different known names, or an unknown name,
        // compare as 0.
        for (int index = 0; index < TalbeVik.knownNames.length; index++) {
            if (nameA.equals(TalbeVik.knownNames[index]) && nameB.equals(TalbeVik.knownNames[index])) {
                // A negative sortDirection reverses the order; zero makes every pair equal.
                return owner.request.sortDirection * ((File) row1[2]).getName().compareTo(((File) row2[2]).getName());
            }
        }
        return 0;
    }

    @Override
    public int compare(final Object objectOne, final Object objectTwo) {
        // Raw Comparator: rows must be Object[] with a String at index 1 and a File at index 2.
        return compareRows((Object[]) objectOne, (Object[]) objectTwo);
    }
}
