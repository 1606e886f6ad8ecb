package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Holds per-frame registration settings and results; collect and collectFallback pack them into
 * 16-slot argument arrays.
 */
public class CandidateCollector {

    // instance fields
    ArrayList trees;
    double[][] auxPoints;
    int width, height, imageWidth, imageHeight;

    double minScore = 0;

    boolean dynamicDistortion, sameCamera;
    int minLevel, maxLevel, sampleCount, minSampleSize, vertexCount, maxLevelCap;
    protected int stopAt;
    int gridCols, gridRows;

    double maxSpread = 3d;
    double sigmaScale;
    double[][] outputCoords;
    double[][] refCoords;
    boolean distortionEnabled;
    double[] distortionParams;
    double[][] distortionMatrix;
    double[][] distortionPairs;
    double[][] transform;
    String modelName, refCameraId, cameraId, frameName;

    public CandidateCollector(boolean sameCamera, boolean dynamicDistortion,
        boolean distortionEnabled, double[] distortionParams, float sigmaScale, int minLevel,
        int maxLevelCap, String frameName) {

        this.sameCamera = sameCamera;
        this.dynamicDistortion = dynamicDistortion;
        this.distortionParams = distortionParams;
        this.distortionEnabled = distortionEnabled;
        this.sigmaScale = sigmaScale;
        this.minLevel = minLevel;
        this.maxLevelCap = maxLevelCap;
        this.frameName = frameName;
    }

    public void prepare(Object[] imageArgs, Object[] registrationArgs, boolean distortionEnabled,
        double[] distortionParams, String refCameraId, String cameraId) {

        // registrationArgs must hold double[][] at 0 and 1, an ArrayList at 2 and Integers at 3
        // and 4; imageArgs needs Integers at 4 and 5. A null or another type there throws during
        // the cast.
        this.auxPoints = (double[][]) registrationArgs[0];
        this.distortionMatrix = (double[][]) registrationArgs[1];

        this.trees = (ArrayList) registrationArgs[2];
        this.width = (int) registrationArgs[3];
        this.height = (int) registrationArgs[4];

        this.imageWidth = (int) imageArgs[4];
        this.imageHeight = (int) imageArgs[5];

        this.distortionEnabled = distortionEnabled;

        this.distortionParams = distortionParams;

        this.refCameraId = refCameraId;

        this.cameraId = cameraId;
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
    protected static ArrayList collect(TreeSet staticStars) {
        // Only adjacent duplicates are removed: destinations (5,5), (5,5), (7,1), (5,5) keep the
        // first, third and fourth pairs. An empty set gives an empty list, never null.
        ArrayList nodes = new ArrayList();
        Iterator<double[]> it = staticStars.iterator();
        double[] prevCoord = new double[5];
        double[] currCoord;

        // retain only unique normalized points
        while (it.hasNext()) {
            currCoord = it.next();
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
    ArrayList pruneCandidates(ArrayList list) {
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
     * outputCoords must be set, since slot 11 reads its length. Slot 4 is true here and false in
     * collectFallback.
     */
    public Object[] collect() {

        Object[] frameArgs = new Object[16];
        frameArgs[0] = this.outputCoords;
        frameArgs[1] = this.refCoords;
        frameArgs[2] = "registerFrameString";
        frameArgs[3] = null;
        frameArgs[4] = true;
        frameArgs[5] = null;
        frameArgs[6] = this.modelName;
        frameArgs[7] = this.transform;
        frameArgs[8] = null;
        frameArgs[9] = null;
        frameArgs[10] = 0;
        frameArgs[11] = this.outputCoords.length;
        frameArgs[12] = null;
        frameArgs[13] = null;
        frameArgs[14] = null;
        frameArgs[15] = null;

        return frameArgs;
    }

    public Object[] collectFallback() {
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

    public void reset() {

        // Scalar settings survive; prepare must run again before the arrays are used, and
        // collect throws until outputCoords is set again.
        this.trees = null;
        this.auxPoints = null;
        this.outputCoords = null;
        this.refCoords = null;
        this.distortionParams = null;
        this.distortionMatrix = null;
        this.distortionPairs = null;
        this.transform = null;
        this.modelName = null;
        this.refCameraId = null;
        this.cameraId = null;
    }
}
