package unnamed;

import java.util.Comparator;

/**
 * A TreeSet using this comparator treats pairs with equal index 4 values as duplicates and keeps
 * only the first added.
 */
class PairDistanceComparator implements Comparator {

    // containing object
    final RegistrationWorker2 owner;

    PairDistanceComparator(RegistrationWorker2 owner) {this.owner = owner;}

    /*
     * Orders point pairs by the value at index 4, smallest first.
     */
    public int compareIndex4(double[] a1, double[]a2) {
       return Double.compare(a1[4], a2[4]);
   }

  // Comparator interface requires defining compare method.
  @Override
  public int compare(Object o1, Object o2) {
      return this.compareIndex4((double[])o1, (double[])o2);
  }
}
