/*
 * Orders double[] rows by their first element using Double.compare, so NaN sorts after every
 * number. weightedMedian uses it to sort [value, weight] rows by value.
 */
package unnamed;

import java.util.Comparator;

final class DoubleRowComparator implements Comparator {
	
    public int compareByFirst(double[] firstElementOfRow1, double[] firstElementOfRow2){
        int value1 = Double.compare(firstElementOfRow1[0] , firstElementOfRow2[0]);
          // compare value of first element of each array 
        return value1; 
    }
    
    @Override
    public int compare(Object firstElementOfRow1, Object firstElementOfRow2){
        return this.compareByFirst((double[]) firstElementOfRow1, (double[]) firstElementOfRow2);
    }

}
