/*
 * Orders k-d tree points, each a double array, by the one coordinate at the chosen axis; KdTree
 * sorts with it before taking each node's median.
 */
package unnamed;

import java.util.Comparator;

class AxisComparator implements Comparator 
{
    final KdTree tree;
    final int axis;
    
    AxisComparator(KdTree tree, int axis)
    {
        this.tree = tree;
        this.axis = axis;
    }
    
    public int compareOnAxis(double[] point1, double[] point2)
    {
        int output = Double.compare(point1[axis], point2[axis]);
        
        return output;
    }
    
    @Override
    public int compare(Object point1, Object point2) 
    {
        return compareOnAxis((double[])point1, (double[])point2);
    }
}
