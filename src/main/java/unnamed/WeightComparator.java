/*
 * Sorts star-pair arrays by their weight in element 4, highest first, which is how
 * RegistrationTask orders pairs before pruning conflicts.
 */
package unnamed;

import java.util.Comparator;

class WeightComparator implements Comparator {
    final RegistrationTask owner;

    WeightComparator(final RegistrationTask o) {
        owner = o;
    }

    @Override
    public int compare(final Object a, final Object b) {
        return compareWeight((double[])a, (double[])b);
    }
    public int compareWeight(final double[] a, final double[] b) {
        // weight, highest first
        int comparison = -Double.compare(a[4], b[4]);
        // Negating Double.compare reverses the order. Ties return 0, and because Collections.sort
        // is stable, tied pairs keep their merge order.
        if (comparison != 0) return comparison;
        
        return 0;
    }
}
