/*
 * One node of the k-d tree: it holds a point and builds a child KdTree from the points on each
 * side, passing on the level it receives so the split axis advances.
 */
package unnamed;

public class KdNode 
{
    public double[] point;
    
    KdTree left;
    KdTree right;
    
    final KdTree owner;
    
    public KdNode(KdTree owner, double[] point, double[][] leftPoints, double[][] rightPoints, int level)
    {
        this.owner = owner;
        this.point = point;
        
        // A null list means there are no points on that side and leaves the child null, which
        // collectInBox checks before it descends.
        if(leftPoints != null)
        {
            left = new KdTree();
            left.buildSubtree(leftPoints, owner.dimensions, level);
        }
        
        if(rightPoints != null)
        {
            right = new KdTree();
            right.buildSubtree(rightPoints, owner.dimensions, level);
        }
    }
}
