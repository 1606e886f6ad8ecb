package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Holds per-frame registration settings and results; toFrameArgs and emptyFrameArgs pack them into
 * 16-slot argument arrays.
 */
public class CandidateCollector {

    // instance fields
    ArrayList pointList;
    double[][] centroids;
    int width, height, newWidth, newHeight;

    double minScore = 0;

    boolean restrictLargerAxis, isMonochrome;
    int minPixelRadius, nPointsFirstPass, pointCount, matchedCount, rejectedCount, pixelBuffer;
    protected int stopAt;
    int xOffset, yOffset;

    double areaEstimateScalar = 3d;
    double confidence;
    double[][] pointCoords;
    double[][] brightTargets;
    boolean useRefinement;
    double[] kFactors;
    boolean isDebug;
    double[] peakWeights;
    double[][] centroidProjections;
    double[][] correctedImage;
    double[][] overlapDistribution;
    String endTime, calibrationTime, registrationTime, startTime;

    public CandidateCollector(boolean isMonochrome, boolean restrictLargerAxis,
        boolean useRefinement, double[] kFactors, float confidence, int minPixelRadius,
        int pixelBuffer, String startTime) {

        this.isMonochrome = isMonochrome;
        this.restrictLargerAxis = restrictLargerAxis;
        this.kFactors = kFactors;
        this.useRefinement = useRefinement;
        this.confidence = confidence;
        this.minPixelRadius = minPixelRadius;
        this.pixelBuffer = pixelBuffer;
        this.startTime = startTime;
    }

    public void loadParameters(Object[] imageArgs, Object[] registrationArgs, boolean isDebug,
        double[] peakWeights, String calibrationTime, String registrationTime) {

        // registrationArgs must hold double[][] at 0 and 1, an ArrayList at 2 and Integers at 3
        // and 4; imageArgs needs Integers at 4 and 5. A null or another type there throws during
        // the cast.
        this.centroids = (double[][]) registrationArgs[0];
        this.centroidProjections = (double[][]) registrationArgs[1];

        this.pointList = (ArrayList) registrationArgs[2];
        this.width = (int) registrationArgs[3];
        this.height = (int) registrationArgs[4];

        this.newWidth = (int) imageArgs[4];
        this.newHeight = (int) imageArgs[5];

        this.isDebug = isDebug;

        this.peakWeights = peakWeights;

        this.calibrationTime = calibrationTime;

        this.registrationTime = registrationTime;
    }

    /*
    * Returns a copy of the array, sorted by the 6th (index 5) component
    * from largest to smallest.
     */
    static double[][] sortedCopy(double[][] unsorted) {
        // Create new arrays and copy data from the unsorted array to the sorted array
        double[][] sorted = new double[unsorted.length][unsorted[0].length];
        for(int i = 0; i < unsorted.length; i++){
            for(int j = 0; j < unsorted[i].length; j++){
                sorted[i][j] = unsorted[i][j];
            }
        }

        // implementation of the sort operation
        Arrays.sort(sorted, new DescendingIndex5Comparator());
        return sorted;
    }

    /*
    * Walks the set in its order and keeps each point pair whose destination point
    * (indices 2 and 3) differs from that of the previous pair. A first pair whose
    * destination point is (0, 0) is dropped as well.
    *
    * return the kept point pairs
    */
    protected static ArrayList uniqueByCoords(TreeSet staticStars) {
        // Only adjacent duplicates are removed: destinations (5,5), (5,5), (7,1), (5,5) keep the
        // first, third and fourth pairs. An empty set gives an empty list, never null.
        ArrayList nodes = new ArrayList();
        Iterator<double[]> it = staticStars.iterator();
        double[] prevCoord = new double[5];
        double[] currCoord;

        // retain only unique normalized points
        while (it.hasNext()) {
            currCoord = (double[])it.next();
            if (currCoord[2] != prevCoord[2] || currCoord[3] != prevCoord[3]) {
                nodes.add(currCoord);
            }
            prevCoord = currCoord;
            currCoord = null;
        }
        prevCoord = null;
        currCoord = null;
        return nodes;
    }

    // copies pairs from the list, stopping once stopAt of them are taken
    private ArrayList firstPairs(ArrayList list) {
        // If stopAt is 0, negative or above the list size, every pair is copied.
        ArrayList pairs = new ArrayList();
        for (double[] pair : (ArrayList<double[]>) list) {
            pairs.add(pair);
            pair = null;
            if (pairs.size() == this.stopAt) {
                break;
            }
        }
        return pairs;
    }

    /**
     * pointCoords must be set, since slot 11 reads its length. Slot 4 is true here and false in
     * emptyFrameArgs.
     */
    public Object[] toFrameArgs() {

        Object[] frameArgs = new Object[16];
        frameArgs[0] = this.pointCoords;
        frameArgs[1] = this.brightTargets;
        frameArgs[2] = "registerFrameString";
        frameArgs[3] = null;
        frameArgs[4] = true;
        frameArgs[5] = null;
        frameArgs[6] = this.endTime;
        frameArgs[7] = this.overlapDistribution;
        frameArgs[8] = null;
        frameArgs[9] = null;
        frameArgs[10] = 0;
        frameArgs[11] = this.pointCoords.length;
        frameArgs[12] = null;
        frameArgs[13] = null;
        frameArgs[14] = null;
        frameArgs[15] = null;

        return frameArgs;
    }

    public Object[] emptyFrameArgs() {
        Object[] frameArgs = new Object[16];
        frameArgs[0] = null;
        frameArgs[1] = null;
        frameArgs[2] = null;
        frameArgs[3] = null;
        frameArgs[4] = false;
        frameArgs[5] = null;
        frameArgs[6] = null;
        frameArgs[7] = null;
        frameArgs[8] = null;
        frameArgs[9] = null;
        frameArgs[10] = null;
        frameArgs[11] = null;
        frameArgs[12] = null;
        frameArgs[13] = null;
        frameArgs[14] = null;
        frameArgs[15] = null;
        return frameArgs;
    }

    public void releaseBuffers() {

        // Scalar settings survive; loadParameters must run again before the arrays are used, and
        // toFrameArgs throws until pointCoords is set again.
        this.pointList = null;
        this.centroids = null;
        this.pointCoords = null;
        this.brightTargets = null;
        this.kFactors = null;
        this.peakWeights = null;
        this.centroidProjections = null;
        this.correctedImage = null;
        this.overlapDistribution = null;
        this.endTime = null;
        this.calibrationTime = null;
        this.registrationTime = null;
    }
}
