/*
 * Orders double[] rows ascending by element 2 using Double.compare; ShapeWorker2 uses it to sort a
 * quadrilateral's six pair rows so the most distant pair ends last.
 */
package unnamed;

import java.util.Comparator;

class QuadrilateralSideComparator implements Comparator {
    final ShapeWorker2 worker;

    QuadrilateralSideComparator(ShapeWorker2 worker) {
        this.worker = worker;
    }

    public int compareRows(double[] row1, double[] row2)
    {
        return Double.compare(row1[2], row2[2]);
    }

    public int compare(Object o, Object o1) {
        double[] row1 = (double[]) o;
        double[] row2 = (double[]) o1;
        return compareRows(row1, row2);
    }
}
