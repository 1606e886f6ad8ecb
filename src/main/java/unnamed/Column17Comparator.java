package unnamed;

import java.util.Comparator;

/**
 * Orders rows of a 2D double array by their column 17.
 */
class Column17Comparator implements Comparator {
    final PsfStarAnalyser owner;
    /**
     * Constructor giving access to a PsfStarAnalyser instance.
     *
     * @param owner The PsfStarAnalyser instance associated to this comparator.
     */
    Column17Comparator(PsfStarAnalyser owner){ this.owner = owner; }

    /**
     * Compares column 17 of the given rows.
     * @return 0 if equal, <0 if first is smaller, >0 if first is larger.
     */
    public int compareColumn17(double[] a, double[] b) {
        // Double.compare puts NaN above every number and -0.0 below 0.0, so rows with NaN in
        // column 17 sort last and the order stays a total order.
        return Double.compare(a[17],b[17]);
    }

    /**
     * Implements the Comparator compare method with the compareColumn17 method.
     */
    @Override
    public int compare(Object a, Object b){
        // Each argument must be a double[] with at least 18 entries; anything else throws
        // ClassCastException or ArrayIndexOutOfBoundsException.
        return compareColumn17((double[])a,(double[])b);
    }
}
