/*
 * Builds a k-d tree over fixed-length double points and answers box queries. Each KdTree wraps one
 * KdNode root. Building sorts the points on the axis for the current level, takes the lower-middle
 * entry as the node, and recurses on the two halves through KdNode. pointsInBox and
 * nearestNeighbor both turn the query into an open box of the given half-width around a reference
 * point, then fill the shared matches list through collectInBox and read it out. They are
 * synchronized because matches is an instance field that every query reuses.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class KdTree 
{
    public KdNode root;
    
    public int dimensions;
    
    /**
     * Scratch list filled during a query and set to null again before the query returns.
     */
    public ArrayList matches;
    
    public void buildTree(double[][] lists, int dimensions)
    {
        // A null input gives a root whose point is null. Queries check for this and return null.
        if(lists == null)
        {
            root = new KdNode(this, null, null, null, 1);
        }
        else
        {
            buildSubtree(lists, dimensions, 0);
        }
    }
    
    public void buildSubtree(double[][] lists, int dimensions, int level)
    {
        int listSize;
        int l;
        double[][] transposedLists;
        double[] targetList;
        Object[] medianValueIndex;
        int medianIndex;
        double[] nodePoint;
        double[][] leftLists;
        double[][] rightLists;
        
        nodePoint = null;
        leftLists = null;
        rightLists = null;
        listSize = lists.length;
        this.dimensions = dimensions;
        
        // The axis cycles through the coordinates. With 2 dimensions, levels 0, 1 and 2 split on
        // axes 0, 1 and 0.
        l = level % this.dimensions;
        
        // Sorting reorders the array passed in, so the median's position in the sorted column is
        // also its row in lists.
        Arrays.sort(lists, new AxisComparator(this, l));
        transposedLists = MatrixOperations.transpose(lists);
        targetList = transposedLists[l];
        // The lower middle is chosen: 5 points give index 2, and 4 points give index 1.
        medianValueIndex = findMedian(targetList);
        medianIndex = (int)medianValueIndex[1] ;
        
        nodePoint = lists[medianIndex];
        
        // Points before the median go left and points after it go right. Rows with a coordinate
        // equal to the median's can end up on either side.
        if(medianIndex > 0)
        {
            leftLists = Arrays.copyOfRange(lists, 0, medianIndex);
        }
        
        // A single point gives median 0 and leaves both children null, which ends the recursion.
        if(medianIndex + 1 < listSize)
        {
            rightLists = Arrays.copyOfRange(lists, medianIndex + 1, listSize);
        }
        
        root = new KdNode(this, nodePoint, leftLists, rightLists, level + 1);
        nodePoint = null;
        leftLists = null;
        rightLists = null;
    }
    
    public synchronized double[][] pointsInBox(double[] referencePoint, double distance)
    {
        double[][] coordinates;
        int listTotal;
        Iterator matchesIt;
        int i;
        double[][] output;
        
        // Row c holds the low and high bounds on axis c.
        coordinates = new double[dimensions][2];
        
        for(int c = 0; c < dimensions; c ++)
        {
            coordinates[c][0] = referencePoint[c] - distance;
            coordinates[c][1] = referencePoint[c] + distance;
        }
        
        matches = new ArrayList();
        
        if(root.point != null)
        {
            collectInBox(this, coordinates, 0);
        }
        
        coordinates = null;
        listTotal = matches.size();
        
        // An empty result comes back as null rather than an empty array, so callers must check for
        // null.
        if(listTotal == 0)
        {
            matches = null;
            
            return null;
        }
        else
        {
            output = new double[listTotal][];
            matchesIt = matches.iterator();
            i = 0;
            
            while(matchesIt.hasNext())
            {
                output[i] = (double[])matchesIt.next();
                i ++;
            }
        }
        
        matches = null;
        
        return output;
    }
    
    /**
     * Returns a pair: element 0 is the closest point found, and element 1 is a one-element array
     * holding its distance. Candidates come from the square box, not a circle. With radius 5, a
     * point offset by (4, 4) lies in the box at distance about 5.66 and can still be returned.
     */
    public synchronized double[][] nearestNeighbor(double[] referencePoint, double searchRadius)
    {
        double[][] coordinates;
        int listTotal;
        Iterator matchesIt;
        double[][] output;
        double[][] current;
        
        coordinates = new double[dimensions][2];
        
        for(int c = 0; c < dimensions; c ++)
        {
            coordinates[c][0] = referencePoint[c] - searchRadius;
            coordinates[c][1] = referencePoint[c] + searchRadius;
        }
        
        matches = new ArrayList();
        
        if(root.point != null)
        {
            collectInBox(this, coordinates, 0);
        }
        
        coordinates = null;
        listTotal = matches.size();
        
        if(listTotal == 0)
        {
            matches = null;
            
            return null;
        }
        
        current = new double[2][];
        matchesIt = matches.iterator();
        output = new double[2][];
        // Starting at Double.MAX_VALUE makes the first candidate win at once. On ties the earlier
        // match is kept.
        output[1] = new double[]{Double.MAX_VALUE};
        
        while(matchesIt.hasNext())
        {
            current[0] = (double[])matchesIt.next();
            current[1] = new double[]{euclideanDistance(current[0], referencePoint)};
            
            if(current[1][0] < output[1][0])
            {
                output[1][0] = current[1][0];
                output[0] = current[0];
            }
        }
        
        current = null;
        matches = null;
        
        return output;
    }
    
    private double euclideanDistance(double[] point1, double[] point2)
    {
        double sum;
        
        sum = 0f;
        
        // Only the first dimensions coordinates count, so any extra trailing values in a point are
        // ignored.
        for(int i = 0; i < dimensions; i ++)
        {
            sum += (point2[i] - point1[i]) * (point2[i] - point1[i]);
        }
        
        return Math.sqrt(sum);
    }
    
    /**
     * When the node's split coordinate lies strictly inside the range, the node is tested on every
     * axis and both children are searched. At or above the upper bound only the left subtree is
     * searched, and at or below the lower bound only the right. Bounds are exclusive, so a point
     * exactly on an edge never matches.
     */
    private void collectInBox(KdTree node, double[][] rangeList, int level)
    {
        int axis;
        boolean pointMatches;
        int i;
        
        axis = level % dimensions;
        
        if(node.root.point[axis] > rangeList[axis][0] && node.root.point[axis] < rangeList[axis][1])
        {
            pointMatches = true;
            i = 0;
            
            while(pointMatches & i < dimensions)
            {
                if(node.root.point[i] > rangeList[i][0] && node.root.point[i] < rangeList[i][1])
                {
                    i ++;
                }
                else
                {
                    pointMatches = false;
                }
            }
            
            if(pointMatches)
            {
                matches.add(node.root.point);
            }
            
            if(node.root.left != null)
            {
                collectInBox(node.root.left, rangeList, level + 1);
            }
            
            if(node.root.right != null)
            {
                collectInBox(node.root.right, rangeList, level + 1);
            }
        }
        else if(node.root.point[axis] >= rangeList[axis][1])
        {
            if(node.root.left != null)
            {
                collectInBox(node.root.left, rangeList, level + 1);
            }
        }
        else 
        {
            if(node.root.point[axis] <= rangeList[axis][0])
            {
                if(node.root.right != null)
                {
                    collectInBox(node.root.right, rangeList, level + 1);
                }
            }
        }
    }
    
    /**
     * Returns {value, index} for the lower middle of a sorted copy, so the caller's column is left
     * unsorted. An empty array gives {0.0, 0}. buildSubtree reads only the index.
     */
    private static Object[] findMedian(double[] values)
    {
        double[] valuesSorted;
        int valueNr;
        double value;
        int listSize;
        
        valueNr = 0;
        value = 0;
        valuesSorted = values.clone();
        Arrays.sort(valuesSorted);
        listSize = valuesSorted.length;
        
        if(listSize >= 2)
        {
            valueNr = (listSize - 1) / 2;
            value = valuesSorted[valueNr];
        }
        else if(listSize == 2)
        {
            valueNr = 0;
            value = valuesSorted[valueNr];
        }
        else if(listSize == 1)
        {
            valueNr = 0;
            value = valuesSorted[valueNr];
        }
        
        valuesSorted = null;
        
        return new Object[]{value, valueNr};
    }
}
