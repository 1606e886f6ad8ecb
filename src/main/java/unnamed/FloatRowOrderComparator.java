/*
 * Orders float[] rows by first element, the same way FloatRowComparator does, and the in-place
 * branch of Statistics.weightedMedian uses it. Each row needs at least one element, and arguments
 * that are not float[] throw ClassCastException.
 */
package unnamed;

import java.util.Comparator;

final class FloatRowOrderComparator implements Comparator {
	
    public int compareByFirst(float[] firstElementOfRow1, float[] firstElementOfRow2){
        int value1 = Double.compare(firstElementOfRow1[0] , firstElementOfRow2[0]);
          // compare value of first element of each array 
        return value1; 
    }
    
    @Override
    public int compare(Object firstElementOfRow1, Object firstElementOfRow2){
        return this.compareByFirst((float[]) firstElementOfRow1, (float[]) firstElementOfRow2);
    }

}
