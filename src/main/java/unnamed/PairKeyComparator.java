/*
 * Gives the ordering on star-pair arrays that RegistrationTask creates and hands to its
 * registration worker. It compares five elements in turn with Double.compare, so NaN sorts last
 * and -0.0 sorts before 0.0.
 */
package unnamed;

import java.util.Comparator;

class PairKeyComparator implements Comparator {
    final RegistrationTask owner;

    PairKeyComparator(final RegistrationTask o) {
        owner = o;
    }

    @Override
    public int compare(final Object a, final Object b) {
        return compareByKeys((double[])a, (double[])b);
    }
    
    /**
     * Returns 0 only when all five elements are equal. Each array needs at least five elements, or
     * an ArrayIndexOutOfBoundsException is thrown.
     */
    public int compareByKeys(final double[] a, final double[] b) {
        // order by elements 2 and 3, then the weight in element 4, then elements 0 and 1
        int comparison;
        comparison = Double.compare(a[2], b[2]); if (comparison != 0) return comparison;
        comparison = Double.compare(a[3], b[3]); if (comparison != 0) return comparison;
        comparison = Double.compare(a[4], b[4]); if (comparison != 0) return comparison;
        comparison = Double.compare(a[0], b[0]); if (comparison != 0) return comparison;
        comparison = Double.compare(a[1], b[1]); if (comparison != 0) return comparison;
        
        return 0;
    }
}
