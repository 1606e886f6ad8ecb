/*
 * Orders double arrays by their first element using Double.compare, so NaN sorts after every
 * number and -0.0 before 0.0.
 */
package unnamed;

import java.util.Comparator;

class FirstValueComparator3 implements Comparator {
    final StarColorCalibrationWorker2 worker;

    FirstValueComparator3(StarColorCalibrationWorker2 starColorCalibrationWorker2) {
        this.worker = starColorCalibrationWorker2;
    }

    public int compareFirst(double[] first, double[] second) {
        return Double.compare(first[0], second[0]);
    }

    @Override // java.util.Comparator
    public int compare(Object obj, Object obj2) {
        return compareFirst((double[]) obj, (double[]) obj2);
    }
}
