/*
 * Orders double arrays by their first element via Double.compare; a non-double[] or an empty array
 * makes compare throw.
 */
package unnamed;

import java.util.Comparator;

final class FirstValueOrderComparator implements Comparator {
    public int compareFirst(double[] first, double[] second) {
        return Double.compare(first[0], second[0]);
    }

    @Override // java.util.Comparator
    public int compare(Object obj, Object obj2) {
        return compareFirst((double[]) obj, (double[]) obj2);
    }
}
