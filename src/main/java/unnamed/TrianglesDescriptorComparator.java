/*
 * Orders triangle descriptor rows by column 2, then 3, then 4, using Double.compare. As a TreeSet
 * ordering, rows equal in all three columns count as one element.
 */
package unnamed;

import java.util.Comparator;

class TrianglesDescriptorComparator implements Comparator {
    final CreateQualityRegistrationDescriptorsTask task;

    TrianglesDescriptorComparator(CreateQualityRegistrationDescriptorsTask task) {
        this.task = task;
    }

    public int compareDescriptors(double[] first, double[] second) {
        int result = Double.compare(first[2], second[2]);
        if (result != 0) {
            return result;
        } else {
            result = Double.compare(first[3], second[3]);
            return result != 0 ? result : Double.compare(first[4], second[4]);
        }
    }

    @Override
    public int compare(Object first, Object second) {
        // Arguments must be double[] rows of at least five entries.
        return this.compareDescriptors((double[]) first, (double[]) second);
    }
}
