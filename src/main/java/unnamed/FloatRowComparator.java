/*
 * Orders float[] rows by their first element, widened to double for Double.compare. The copying
 * branch of Statistics.weightedMedian sorts with it.
 */
package unnamed;

import java.util.Comparator;

final class FloatRowComparator implements Comparator {
	
    public int compareByFirst(float[] firstElementOfRow1, float[] firstElementOfRow2){
        return Double.compare(firstElementOfRow1[0] , firstElementOfRow2[0]);
    }
    
    @Override
    public int compare(Object firstElementOfRow1, Object firstElementOfRow2){
        return this.compareByFirst((float[]) firstElementOfRow1, (float[]) firstElementOfRow2);
    }

}
