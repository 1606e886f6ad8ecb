package unnamed;

import java.util.Comparator;

/*
 * Orders double[] arrays by their 6th component (index 5),
 * largest first.
 */
final class DescendingIndex5Comparator implements Comparator {
  // Descending comparator for double[] by index 5
  public int compareIndex5Desc(double[] a1, double[] a2) {
    // Negating Double.compare reverses the order, so NaN sorts first rather than last.
    return -Double.compare(a1[5], a2[5]);
  }

  // Comparator interface requires defining compare method.
  @Override
  public int compare(Object o1, Object o2) {
    return compareIndex5Desc((double[]) o1, (double[]) o2);
  }
}
