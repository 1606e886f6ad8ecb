/*
 * Sorts star rows, each a double array, by the value at index 5, largest first: negating
 * Double.compare reverses ascending order, so 9.0 sorts before 3.0.
 */
package unnamed;

import java.util.Comparator;

class DescendingFluxComparatorCell9 implements Comparator 
{
    final RemoveStarsTooCloseWorker owner;
    
    DescendingFluxComparatorCell9(RemoveStarsTooCloseWorker owner)
    {
        this.owner = owner;
    }
    
    public int compareFluxDesc(double[] star1, double[] star2)
    {
        int output = - Double.compare(star1[5], star2[5]);
        
        return output;
    }
    
    @Override
    public int compare(Object star1, Object star2) 
    {
        return compareFluxDesc((double[])star1, (double[])star2);
    }
}
