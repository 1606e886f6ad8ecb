/*
 * Orders pentagon descriptor rows lexicographically by columns 6, 7, 8, 9 and 10, each with
 * Double.compare, so NaN sorts above every number and -0.0 below 0.0. Used as a TreeSet ordering,
 * it also defines equality: two rows equal in all five columns are one element.
 */
package unnamed;

import java.util.Comparator;

class PentagonsDescriptorComparator implements Comparator {
    final CreateQualityRegistrationDescriptorsTask task;

    PentagonsDescriptorComparator(CreateQualityRegistrationDescriptorsTask task) {
        this.task = task;
    }

    public int compareDescriptors(double[] first, double[] second) {
        int result = Double.compare(first[6], second[6]);
        if (result != 0) {
            return result;
        } else {
            result = Double.compare(first[7], second[7]);
            if (result != 0) {
                return result;
            } else {
                result = Double.compare(first[8], second[8]);
                if (result != 0) {
                    return result;
                } else {
                    result = Double.compare(first[9], second[9]);
                    return result != 0 ? result : Double.compare(first[10], second[10]);
                }
            }
        }
    }

    @Override
    public int compare(Object first, Object second) {
        // Arguments must be double[] rows of at least 11 entries.
        return this.compareDescriptors((double[]) first, (double[]) second);
    }
}
