/*
 * Orders quadrilateral descriptor rows lexicographically by columns 4 to 7 with Double.compare,
 * moving to the next column only on a tie. As a TreeSet ordering it also decides equality, so rows
 * that match in all four columns count as one element.
 */
package unnamed;

import java.util.Comparator;

class QuadrilateralsDescriptorComparator implements Comparator {
    final CreateQualityRegistrationDescriptorsTask task;

    QuadrilateralsDescriptorComparator(CreateQualityRegistrationDescriptorsTask task) {
        this.task = task;
    }

    public int compareDescriptors(double[] first, double[] second) {
        int result = Double.compare(first[4], second[4]);
        if (result != 0) {
            return result;
        } else {
            result = Double.compare(first[5], second[5]);
            if (result != 0) {
                return result;
            } else {
                result = Double.compare(first[6], second[6]);
                return result != 0 ? result : Double.compare(first[7], second[7]);
            }
        }
    }

    @Override
    public int compare(Object first, Object second) {
        return this.compareDescriptors((double[]) first, (double[]) second);
    }
}
