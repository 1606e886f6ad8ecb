/*
 * Builds shape descriptors for one rectangular block of a point list and adds them to the sorted
 * set parentTask.levelSets.get(index), running as a SwingWorker. doInBackground calls
 * computeShapes, which selects up to sampleCount in-block points and computes their pairwise
 * distances. For each group of three, four or five nearby slots (chosen by parentTask.shapeType),
 * it maps the group's anchor pair onto (0,0) and (1,1) with TransformFitter and stores the other
 * points' mapped coordinates with their point rows. Progress rises from 1 to 100 through
 * setProgress, with cancellation checks between stages. done reports any failure and releases
 * points.
 */
package unnamed;

import java.util.Arrays;
import java.util.SortedSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Holds one block's bounds and a reference to the point array; like any SwingWorker, an instance
 * runs doInBackground at most once, so each block needs a new worker.
 */
class ShapeWorker2 extends SwingWorker {
    /**
     * Each row is one point: column 1 is x, column 2 is y and column 5 is the value used to pick
     * slots; no other column is read here. Set to null on cancellation, when too few points fall
     * in the block, and in done, so later reads of this field see null.
     */
    double[][] points;
    /**
     * Exclusive block bounds compared against columns 1 and 2, so a point lying exactly on an edge
     * is outside; index selects which entry of parentTask.levelSets receives this block's rows.
     */
    int minX, maxX, minY, maxY, index;
    /**
     * Supplies shapeType, the levelSets list and settings (sampleCount, minSampleSize); the worker
     * reads these but never assigns them.
     */
    final CreateQualityRegistrationDescriptorsTask parentTask;


    ShapeWorker2(CreateQualityRegistrationDescriptorsTask parentTask, double[][] points, int minX, int maxX, int minY, int maxY, int index) {
        super();
        this.parentTask = parentTask;
        this.points = points;
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.index = index;
    }


    /**
     * Returns null on every path; the useful output is the rows added to the level set plus the
     * progress values. Each branch runs the same stages in order (count, select slots, distances,
     * enumerate groups, store rows), with a cancellation check between stages and after each outer
     * index1 step.
     */
    protected Void computeShapes() {
        // Checked before any work, so a worker cancelled while still queued only drops its points
        // reference.
        if (isCancelled()) {
            points = null;
            return null;
        }

        // setProgress rejects values outside 0 to 100, and every fixed stage value here and below
        // lies inside that range, so Math.min leaves them unchanged.
        setProgress(Math.min(1, 100));
        // shapeType is compared with equals, so a null shapeType throws here; a value matching
        // none of the three branches skips straight to progress 100 without adding rows.
        if (parentTask.shapeType.equals("triangles")) {

            // Rows from this branch are double[5]; because double[] has no natural ordering, the
            // set's own comparator decides where each row goes and whether a row it considers
            // equal is kept.
            SortedSet shapes = (SortedSet) parentTask.levelSets.get(index);

            // Reused buffers: tempPoints holds the two anchor points, ptsIn and ptsOut the third
            // point before and after mapping, and original the target frame (0,0) and (1,1).
            double[][] tempPoints = new double[2][2];
            double[][] ptsIn = new double[1][2];
            double[][] ptsOut = new double[1][2];
            double[][] original = new double[2][2];
            original[0][0] = 0.0;
            original[0][1] = 0.0;
            original[1][0] = 1.0;
            original[1][1] = 1.0;
            double[] transformDouble = null;

            if (isCancelled()) {
                points = null;
                return null;
            }
            setProgress(Math.min(3, 100));

            // count the maxima within the block
            int maxima = 0;
            // The count only decides how many slots the selection step allocates; the selection
            // loop repeats the same strict in-block test.
            for (int i = 0; i < points.length; i++) {
                if ((points[i][1] > minX) & (points[i][1] < maxX) & (points[i][2] > minY) & (points[i][2] < maxY))   // is maxima within the block?
                    maxima++;
            }
            // Caps the slot count at sampleCount; for example, 40 in-block points with sampleCount
            // 25 give 25 slots.
            if (maxima >= parentTask.settings.sampleCount) maxima = parentTask.settings.sampleCount;

            // Fewer than three slots cannot form a triangle, so the block is abandoned; this also
            // happens whenever sampleCount itself is below 3.
            if (maxima < 3) {
                points = null;
                return null;
            }

            if (isCancelled()) {
                points = null;
                return null;
            }
            setProgress(Math.min(5, 100));

            // Slots start at 0 in every column. Each in-block point scans the slots in order and
            // overwrites the first one whose column 0 is smaller than its column-5 value,
            // recording that value, x, y and its row in points. With two slots and values 5, 3, 7
            // arriving in that order, 5 takes slot 0, 3 takes slot 1, then 7 overwrites slot 0,
            // leaving 7 and 3. A slot never filled keeps x 0, y 0 and row 0.
            double[][] shortArray = new double[maxima][4];
            for (int index1 = 0; index1 < points.length; index1++) {
                if ((points[index1][1] > minX) & (points[index1][1] < maxX) & (points[index1][2] > minY) & (points[index1][2] < maxY)) {    // is maxima within the block?
                    for (int index2 = 0; index2 < shortArray.length; index2++) {
                        if (points[index1][5] > shortArray[index2][0]) {
                            shortArray[index2][0] = points[index1][5];
                            shortArray[index2][1] = points[index1][1];
                            shortArray[index2][2] = points[index1][2];
                            shortArray[index2][3] = index1;
                            break;
                        }
                    }
                }
            }

            if (isCancelled()) {
                points = null;
                return null;
            }
            setProgress(Math.min(10, 100));

            // Only the upper triangle (first index smaller than second) is filled, and every
            // lookup below passes the smaller slot index first, so the zero lower triangle is
            // never read; slots at (0,0) and (3,4) give shortDist[0][1] = 5.
            double[][] shortDist = new double[shortArray.length][shortArray.length];
            for (int index1 = 0; index1 < shortArray.length - 1; index1++) {
                for (int index2 = index1 + 1; index2 < shortArray.length; index2++) {
                    double tempx = shortArray[index2][1] - shortArray[index1][1];
                    double tempy = shortArray[index2][2] - shortArray[index1][2];
                    shortDist[index1][index2] = Math.sqrt((tempx*tempx) + (tempy*tempy));
                }
            }

            if (isCancelled()) {
                return null;
            }
            setProgress(Math.min(15, 100)); 

            // Scratch table with one row per side: columns 0 and 1 hold the side's slot endpoints
            // (larger index in column 0), column 2 its length and column 3 the opposite slot.
            double[][] fullArray = new double[3][4];
            // Enumerates slot triples index1 < index2 < index3 with every index below index1 +
            // minSampleSize + 2, so each triple lies in a window of consecutive slots starting at
            // index1. With 6 slots, minSampleSize 2 and index1 0, end1 is 3 and end2 is 4,
            // producing (0,1,2), (0,1,3) and (0,2,3). With minSampleSize 0 or less, end1 never
            // exceeds index1 + 1, so no triple is produced.
            for (int index1 = 0; index1 < shortArray.length - 2; index1++) {
                int end1 = index1 + parentTask.settings.minSampleSize + 1;
                if (shortArray.length - 1 < end1) end1 = shortArray.length - 1;
                for (int index2 = index1 + 1; index2 < end1; index2++) {
                    int end2 = index1 + parentTask.settings.minSampleSize + 2;
                    if (shortArray.length < end2) end2 = shortArray.length;
                    for (int index3 = index2 + 1; index3 < end2; index3++) {
                        // Every cell is rewritten for each triple because the sort below reorders
                        // the rows, so leftovers from the previous triple must not survive.
                        fullArray[0][0] = index3;
                        fullArray[1][0] = index3;
                        fullArray[2][0] = index2;
                        fullArray[0][1] = index2;
                        fullArray[1][1] = index1;
                        fullArray[2][1] = index1;
                        fullArray[0][2] = shortDist[index2][index3];
                        fullArray[1][2] = shortDist[index1][index3];
                        fullArray[2][2] = shortDist[index1][index2];
                        fullArray[0][3] = index1;
                        fullArray[1][3] = index2;
                        fullArray[2][3] = index3;

                        // TriangleSideComparator sorts ascending by column 2, so row 2 is
                        // afterwards the longest side; Arrays.sort on objects is stable, so equal
                        // lengths keep their fill order.
                        Arrays.sort(fullArray, new TriangleSideComparator(this));

                        // Turns slots back into rows of points: ind1 and ind2 are the longest
                        // side's endpoints (ind1 from column 0) and ind3 is the opposite vertex.
                        int ind1 = (int)shortArray[(int)fullArray[2][0]][3];
                        int ind2 = (int)shortArray[(int)fullArray[2][1]][3];
                        int ind3 = (int)shortArray[(int)fullArray[2][3]][3];

                        tempPoints[0][0] = points[ind1][1];
                        tempPoints[0][1] = points[ind1][2];
                        tempPoints[1][0] = points[ind2][1];
                        tempPoints[1][1] = points[ind2][2];

                        // transform the image triangle, normalize the two most distant maxima to (0,0) and (1,1)
                        transformDouble = TransformFitter.fitSimilarity(tempPoints, original);

                        // A null transform skips this triple without adding a row; the
                        // cancellation check and progress update still follow at the end of the
                        // index1 step.
                        if (transformDouble == null) continue;

                        // transform normalized image triangle by the model transformation
                        ptsIn[0][0] = points[ind3][1];
                        ptsIn[0][1] = points[ind3][2];
                        // Maps the opposite vertex with the fitted coefficients into ptsOut,
                        // giving its position in the frame fixed by ind1 and ind2.
                        TransformFitter.applyAffine(transformDouble, ptsIn, ptsOut);

                        // Row layout: mapped x and y of the opposite vertex, then the points rows
                        // of ind1, ind3 and ind2. A new array is needed for each row because the
                        // set keeps the reference it is given.
                        double[] row = new double[5];
                        row[0] = ptsOut[0][0];
                        row[1] = ptsOut[0][1];
                        row[2] = ind1;
                        row[3] = ind3;
                        row[4] = ind2;
                        shapes.add(row);
                        row = null;
                    }
                }

                // Checked once per index1 step rather than per triple, so a cancellation takes
                // effect only after the current group of triples finishes.
                if (isCancelled()) {
                    points = null;
                    return null;
                }

                // Spreads 15 to 99 across the index1 steps; with 10 slots there are 8 steps, after
                // index1 3 the value is (4/8)*84+15 = 57, and the last step gives 99.
                setProgress(Math.min((int)((((double)index1+1)/(double)(shortArray.length - 2))*84.0+15.0), 100));
            }

            ptsIn = null;
            ptsOut = null;
            tempPoints = null;
            original = null;
            transformDouble = null;
            shortArray = null;
            shortDist = null;
            fullArray = null;
        }
        else if (parentTask.shapeType.equals("quadrilaterals")) {

            // Same stages as the triangle branch but with four points per shape; rows added here
            // are double[8].
            SortedSet shapes = (SortedSet) parentTask.levelSets.get(index);

            // tempPoints holds the two anchor points, tempPoints2 the other two before mapping and
            // ptsOut after mapping; ptsIn is allocated only when those two need reordering.
            double[][] tempPoints = new double[2][2];
            double[][] tempPoints2 = new double[2][2];
            double[][] ptsIn = null;
            double[][] ptsOut = new double[2][2];
            double[][] original = new double[2][2];
            original[0][0] = 0.0;
            original[0][1] = 0.0;
            original[1][0] = 1.0;
            original[1][1] = 1.0;
            double[] transformDouble = null;

            if (isCancelled()) {
                points = null;
                return null;
            }
            setProgress(Math.min(3, 100));

            // count the maxima within the block
            int maxima = 0;
            for (int i = 0; i < points.length; i++) {
                if ((points[i][1] > minX) & (points[i][1] < maxX) & (points[i][2] > minY) & (points[i][2] < maxY))   // is maxima within the block?
                    maxima++;
            }
            if (maxima >= parentTask.settings.sampleCount) maxima = parentTask.settings.sampleCount;

            // Four slots are the minimum for a single quadrilateral.
            if (maxima < 4) {
                points = null;
                return null;
            }

            if (isCancelled()) {
                points = null;
                return null;
            }
            setProgress(Math.min(5, 100));

            double[][] shortArray = new double[maxima][4];
            for (int index1 = 0; index1 < points.length; index1++) {
                if ((points[index1][1] > minX) & (points[index1][1] < maxX) & (points[index1][2] > minY) & (points[index1][2] < maxY)) {    // is maxima within the block?
                    for (int index2 = 0; index2 < shortArray.length; index2++) {
                        if (points[index1][5] > shortArray[index2][0]) {
                            shortArray[index2][0] = points[index1][5];
                            shortArray[index2][1] = points[index1][1];
                            shortArray[index2][2] = points[index1][2];
                            shortArray[index2][3] = index1;
                            break;
                        }
                    }
                }
            }

            if (isCancelled()) {
                points = null;
                return null;
            }
            setProgress(Math.min(10, 100));

            double[][] shortDist = new double[shortArray.length][shortArray.length];
            for (int index1 = 0; index1 < shortArray.length - 1; index1++) {
                for (int index2 = index1 + 1; index2 < shortArray.length; index2++) {
                    double tempx = shortArray[index2][1] - shortArray[index1][1];
                    double tempy = shortArray[index2][2] - shortArray[index1][2];
                    shortDist[index1][index2] = Math.sqrt((tempx*tempx) + (tempy*tempy));
                }
            }

            if (isCancelled()) {
                return null;
            }
            setProgress(Math.min(15, 100)); 

            // One row per pair among the four slots (six pairs): columns 0 and 1 hold the pair,
            // column 2 its distance, and columns 3 and 4 the remaining two slots.
            double[][] fullArray = new double[6][5];
            // Enumerates slot quadruples inside a window of minSampleSize + 3 slots from index1,
            // each bound clamped so the later indices still fit; with 7 slots, minSampleSize 1 and
            // index1 0, end1 is 2, end2 is 3 and end3 is 4, giving only (0,1,2,3).
            for (int index1 = 0; index1 < shortArray.length - 3; index1++) {
                int end1 = index1 + parentTask.settings.minSampleSize + 1;
                if (shortArray.length - 2 < end1) end1 = shortArray.length - 2;
                for (int index2 = index1 + 1; index2 < end1; index2++) {
                    int end2 = index1 + parentTask.settings.minSampleSize + 2;
                    if (shortArray.length - 1 < end2) end2 = shortArray.length - 1;
                    for (int index3 = index2 + 1; index3 < end2; index3++) {
                        int end3 = index1 + parentTask.settings.minSampleSize + 3;
                        if (shortArray.length < end3) end3 = shortArray.length;
                        for (int index4 = index3 + 1; index4 < end3; index4++) {
                            // As with triangles, all six rows are rewritten before each sort
                            // because the sort reorders them.
                            fullArray[0][0] = index4;
                            fullArray[1][0] = index4;
                            fullArray[2][0] = index4;
                            fullArray[3][0] = index3;
                            fullArray[4][0] = index3;
                            fullArray[5][0] = index2;
                            fullArray[0][1] = index3;
                            fullArray[1][1] = index2;
                            fullArray[2][1] = index1;
                            fullArray[3][1] = index2;
                            fullArray[4][1] = index1;
                            fullArray[5][1] = index1;
                            fullArray[0][2] = shortDist[index3][index4];
                            fullArray[1][2] = shortDist[index2][index4];
                            fullArray[2][2] = shortDist[index1][index4];
                            fullArray[3][2] = shortDist[index2][index3];
                            fullArray[4][2] = shortDist[index1][index3];
                            fullArray[5][2] = shortDist[index1][index2];
                            fullArray[0][3] = index2;
                            fullArray[1][3] = index3;
                            fullArray[2][3] = index3;
                            fullArray[3][3] = index4;
                            fullArray[4][3] = index4;
                            fullArray[5][3] = index4;
                            fullArray[0][4] = index1;
                            fullArray[1][4] = index1;
                            fullArray[2][4] = index2;
                            fullArray[3][4] = index1;
                            fullArray[4][4] = index2;
                            fullArray[5][4] = index3;

                            // QuadrilateralSideComparator orders rows by distance, so row 5 holds
                            // the most distant pair.
                            Arrays.sort(fullArray, new QuadrilateralSideComparator(this));

                            // ind1 and ind2 are the most distant pair (ind1 from column 0); ind3
                            // and ind4 are the remaining two points.
                            int ind1 = (int)shortArray[(int)fullArray[5][0]][3];
                            int ind2 = (int)shortArray[(int)fullArray[5][1]][3];
                            int ind3 = (int)shortArray[(int)fullArray[5][3]][3];
                            int ind4 = (int)shortArray[(int)fullArray[5][4]][3];

                            tempPoints[0][0] = points[ind1][1];
                            tempPoints[0][1] = points[ind1][2];
                            tempPoints[1][0] = points[ind2][1];
                            tempPoints[1][1] = points[ind2][2];

                            // transform the image quadrilateral, normalize the two most distant maxima to (0,0) and (1,1)
                            transformDouble = TransformFitter.fitSimilarity(tempPoints, original);

                            // A null transform skips this quadruple.
                            if (transformDouble == null) continue;

                            // transform normalized image quadrilateral by the model transformation
                            tempPoints2[0][0] = points[ind3][1];
                            tempPoints2[0][1] = points[ind3][2];
                            tempPoints2[1][0] = points[ind4][1];
                            tempPoints2[1][1] = points[ind4][2];
                            // Maps both remaining points into ptsOut in the frame fixed by ind1
                            // and ind2.
                            TransformFitter.applyAffine(transformDouble, tempPoints2, ptsOut);

                            // When the absolute sum of the two mapped x values exceeds 1, or is
                            // NaN, every coordinate becomes 1 minus itself, which exchanges the
                            // roles of (0,0) and (1,1), so ind1 and ind2 are swapped to match. For
                            // example, x values 0.8 and 0.6 sum to 1.4 and become 0.2 and 0.4.
                            if (!(Math.abs(ptsOut[0][0] + ptsOut[1][0]) <= 1)) {
                                ptsOut[0][0] = 1 - ptsOut[0][0];
                                ptsOut[0][1] = 1 - ptsOut[0][1];
                                ptsOut[1][0] = 1 - ptsOut[1][0];
                                ptsOut[1][1] = 1 - ptsOut[1][1];

                                ind2 = (int)shortArray[(int)fullArray[5][0]][3];
                                ind1 = (int)shortArray[(int)fullArray[5][1]][3];
                            }

                            // Runs when the first mapped x is not strictly below the second,
                            // including equal values. The two points are sorted with
                            // FirstElementComparator2 while column 2 carries each point's row, so
                            // ind3 and ind4 stay tied to their coordinates.
                            if (!(ptsOut[0][0] < ptsOut[1][0])) {
                                ptsIn = new double[2][3];
                                ptsIn[0][0] = ptsOut[0][0];
                                ptsIn[1][0] = ptsOut[1][0];
                                ptsIn[0][1] = ptsOut[0][1];
                                ptsIn[1][1] = ptsOut[1][1];
                                ptsIn[0][2] = ind3;
                                ptsIn[1][2] = ind4;
                                Arrays.sort(ptsIn, new FirstElementComparator2(this));
                                ind3 = (int)ptsIn[0][2];
                                ind4 = (int)ptsIn[1][2];
                                ptsOut[0][0] = ptsIn[0][0];
                                ptsOut[0][1] = ptsIn[0][1];
                                ptsOut[1][0] = ptsIn[1][0];
                                ptsOut[1][1] = ptsIn[1][1];
                                ptsIn = null;
                            }

                            // Row layout: mapped x and y of ind3, mapped x and y of ind4, then
                            // ind1, ind3, ind4 and ind2.
                            double[] row = new double[8];
                            row[0] = ptsOut[0][0];
                            row[1] = ptsOut[0][1];
                            row[2] = ptsOut[1][0];
                            row[3] = ptsOut[1][1];
                            row[4] = ind1;
                            row[5] = ind3;
                            row[6] = ind4;
                            row[7] = ind2;
                            shapes.add(row);
                            row = null;
                        }
                    }
                }

                // Cancellation is checked once per index1 step; progress then spreads 15 to 99
                // over shortArray.length - 3 steps, so 9 slots give 6 steps and 15 + 84/6 = 29
                // after the first.
                if (isCancelled()) {
                    points = null;
                    return null;
                }
                setProgress(Math.min((int)((((double)index1+1)/(double)(shortArray.length - 3))*84.0+15.0), 100));
            }

            ptsIn = null;
            ptsOut = null;
            tempPoints = null;
            original = null;
            transformDouble = null;
            shortArray = null;
            shortDist = null;
            fullArray = null;
        }
        else if (parentTask.shapeType.equals("pentagons")) {

            // Same stages with five points per shape; rows added here are double[11].
            SortedSet shapes = (SortedSet) parentTask.levelSets.get(index);

            double[][] tempPoints = new double[2][2];
            // tempPoints2 and ptsOut hold the three non-anchor points before and after mapping.
            double[][] tempPoints2 = new double[3][2];
            double[][] ptsIn = null;
            double[][] ptsOut = new double[3][2];
            double[][] original = new double[2][2];
            original[0][0] = 0.0;
            original[0][1] = 0.0;
            original[1][0] = 1.0;
            original[1][1] = 1.0;
            double[] transformDouble = null;

            if (isCancelled()) {
                points = null;
                return null;
            }
            setProgress(Math.min(3, 100));

            // count the maxima within the block
            int maxima = 0;
            for (int i = 0; i < points.length; i++) {
                if ((points[i][1] > minX) & (points[i][1] < maxX) & (points[i][2] > minY) & (points[i][2] < maxY))   // is maxima within the block?
                    maxima++;
            }
            if (maxima >= parentTask.settings.sampleCount) maxima = parentTask.settings.sampleCount;

            // Five slots are the minimum for a single pentagon.
            if (maxima < 5) {
                points = null;
                return null;
            }

            if (isCancelled()) {
                points = null;
                return null;
            }
            setProgress(Math.min(5, 100));

            double[][] shortArray = new double[maxima][4];
            for (int index1 = 0; index1 < points.length; index1++) {
                if ((points[index1][1] > minX) & (points[index1][1] < maxX) & (points[index1][2] > minY) & (points[index1][2] < maxY)) {    // is maxima within the block?
                    for (int index2 = 0; index2 < shortArray.length; index2++) {
                        if (points[index1][5] > shortArray[index2][0]) {
                            shortArray[index2][0] = points[index1][5];
                            shortArray[index2][1] = points[index1][1];
                            shortArray[index2][2] = points[index1][2];
                            shortArray[index2][3] = index1;
                            break;
                        }
                    }
                }
            }

            if (isCancelled()) {
                points = null;
                return null;
            }
            setProgress(Math.min(10, 100));

            double[][] shortDist = new double[shortArray.length][shortArray.length];
            for (int index1 = 0; index1 < shortArray.length - 1; index1++) {
                for (int index2 = index1 + 1; index2 < shortArray.length; index2++) {
                    double tempx = shortArray[index2][1] - shortArray[index1][1];
                    double tempy = shortArray[index2][2] - shortArray[index1][2];
                    shortDist[index1][index2] = Math.sqrt((tempx*tempx) + (tempy*tempy));
                }
            }

            if (isCancelled()) {
                return null;
            }
            setProgress(Math.min(15, 100)); 

            // One row per pair among the five slots (ten pairs): columns 0 and 1 hold the pair,
            // column 2 its distance, and columns 3 to 5 the other three slots.
            double[][] fullArray = new double[10][6];
            // Enumerates slot quintuples inside a window of minSampleSize + 4 slots from index1,
            // with each loop bound clamped so the remaining indices still fit.
            for (int index1 = 0; index1 < shortArray.length - 4; index1++) {
                int end1 = index1 + parentTask.settings.minSampleSize + 1;
                if (shortArray.length - 3 < end1) end1 = shortArray.length - 3;
                for (int index2 = index1 + 1; index2 < end1; index2++) {
                    int end2 = index1 + parentTask.settings.minSampleSize + 2;
                    if (shortArray.length - 2 < end2) end2 = shortArray.length - 2;
                    for (int index3 = index2 + 1; index3 < end2; index3++) {
                        int end3 = index1 + parentTask.settings.minSampleSize + 3;
                        if (shortArray.length - 1 < end3) end3 = shortArray.length - 1;
                        for (int index4 = index3 + 1; index4 < end3; index4++) {
                            int end4 = index1 + parentTask.settings.minSampleSize + 4;
                            if (shortArray.length < end4) end4 = shortArray.length;
                            for (int index5 = index4 + 1; index5 < end4; index5++) {
                                fullArray[0][0] = index5;
                                fullArray[1][0] = index5;
                                fullArray[2][0] = index5;
                                fullArray[3][0] = index5;
                                fullArray[4][0] = index4;
                                fullArray[5][0] = index4;
                                fullArray[6][0] = index4;
                                fullArray[7][0] = index3;
                                fullArray[8][0] = index3;
                                fullArray[9][0] = index2;
                                fullArray[0][1] = index4;
                                fullArray[1][1] = index3;
                                fullArray[2][1] = index2;
                                fullArray[3][1] = index1;
                                fullArray[4][1] = index3;
                                fullArray[5][1] = index2;
                                fullArray[6][1] = index1;
                                fullArray[7][1] = index2;
                                fullArray[8][1] = index1;
                                fullArray[9][1] = index1;
                                fullArray[0][2] = shortDist[index4][index5];
                                fullArray[1][2] = shortDist[index3][index5];
                                fullArray[2][2] = shortDist[index2][index5];
                                fullArray[3][2] = shortDist[index1][index5];
                                fullArray[4][2] = shortDist[index3][index4];
                                fullArray[5][2] = shortDist[index2][index4];
                                fullArray[6][2] = shortDist[index1][index4];
                                fullArray[7][2] = shortDist[index2][index3];
                                fullArray[8][2] = shortDist[index1][index3];
                                fullArray[9][2] = shortDist[index1][index2];
                                fullArray[0][3] = index3;
                                fullArray[1][3] = index4;
                                fullArray[2][3] = index4;
                                fullArray[3][3] = index4;
                                fullArray[4][3] = index5;
                                fullArray[5][3] = index5;
                                fullArray[6][3] = index5;
                                fullArray[7][3] = index5;
                                fullArray[8][3] = index5;
                                fullArray[9][3] = index5;
                                fullArray[0][4] = index2;
                                fullArray[1][4] = index2;
                                fullArray[2][4] = index3;
                                fullArray[3][4] = index3;
                                fullArray[4][4] = index2;
                                fullArray[5][4] = index3;
                                fullArray[6][4] = index3;
                                fullArray[7][4] = index4;
                                fullArray[8][4] = index4;
                                fullArray[9][4] = index4;
                                fullArray[0][5] = index1;
                                fullArray[1][5] = index1;
                                fullArray[2][5] = index1;
                                fullArray[3][5] = index2;
                                fullArray[4][5] = index1;
                                fullArray[5][5] = index1;
                                fullArray[6][5] = index2;
                                fullArray[7][5] = index1;
                                fullArray[8][5] = index2;
                                fullArray[9][5] = index3;

                                // Rows are ordered by ThirdValueComparator, and row 9, the row
                                // that sorts last, supplies the anchor pair.
                                Arrays.sort(fullArray, new ThirdValueComparator(this));

                                // ind1 and ind2 come from row 9's pair (ind1 from column 0); ind3
                                // to ind5 are the other three points.
                                int ind1 = (int)shortArray[(int)fullArray[9][0]][3];
                                int ind2 = (int)shortArray[(int)fullArray[9][1]][3];
                                int ind3 = (int)shortArray[(int)fullArray[9][3]][3];
                                int ind4 = (int)shortArray[(int)fullArray[9][4]][3];
                                int ind5 = (int)shortArray[(int)fullArray[9][5]][3];

                                tempPoints[0][0] = points[ind1][1];
                                tempPoints[0][1] = points[ind1][2];
                                tempPoints[1][0] = points[ind2][1];
                                tempPoints[1][1] = points[ind2][2];

                                // transform the image pentagon, normalize the two most distant maxima to (0,0) and (1,1)
                                transformDouble = TransformFitter.fitSimilarity(tempPoints, original);

                                // A null transform skips this quintuple.
                                if (transformDouble == null) continue;

                                // transform normalized image pentagon by the model transformation
                                tempPoints2[0][0] = points[ind3][1];
                                tempPoints2[0][1] = points[ind3][2];
                                tempPoints2[1][0] = points[ind4][1];
                                tempPoints2[1][1] = points[ind4][2];
                                tempPoints2[2][0] = points[ind5][1];
                                tempPoints2[2][1] = points[ind5][2];
                                TransformFitter.applyAffine(transformDouble, tempPoints2, ptsOut);

                                // Same mirroring rule as for quadrilaterals, with a threshold of
                                // 1.5 on the sum of three x values; x values 0.9, 0.5 and 0.4 sum
                                // to 1.8, become 0.1, 0.5 and 0.6, and the anchor indices swap.
                                if (!(Math.abs(ptsOut[0][0] + ptsOut[1][0] + ptsOut[2][0]) <= 1.5)) {
                                    ptsOut[0][0] = 1 - ptsOut[0][0];
                                    ptsOut[0][1] = 1 - ptsOut[0][1];
                                    ptsOut[1][0] = 1 - ptsOut[1][0];
                                    ptsOut[1][1] = 1 - ptsOut[1][1];
                                    ptsOut[2][0] = 1 - ptsOut[2][0];
                                    ptsOut[2][1] = 1 - ptsOut[2][1];

                                    ind2 = (int)shortArray[(int)fullArray[9][0]][3];
                                    ind1 = (int)shortArray[(int)fullArray[9][1]][3];
                                }

                                // Reorders only when the three mapped x values are not strictly
                                // increasing; FirstValueComparator sorts the three rows while
                                // column 2 keeps ind3 to ind5 with their coordinates.
                                if (!(ptsOut[0][0] < ptsOut[1][0]) || !(ptsOut[1][0] < ptsOut[2][0])) {
                                    ptsIn = new double[3][3];
                                    ptsIn[0][0] = ptsOut[0][0];
                                    ptsIn[1][0] = ptsOut[1][0];
                                    ptsIn[2][0] = ptsOut[2][0];
                                    ptsIn[0][1] = ptsOut[0][1];
                                    ptsIn[1][1] = ptsOut[1][1];
                                    ptsIn[2][1] = ptsOut[2][1];
                                    ptsIn[0][2] = ind3;
                                    ptsIn[1][2] = ind4;
                                    ptsIn[2][2] = ind5;
                                    Arrays.sort(ptsIn, new FirstValueComparator(this));
                                    ind3 = (int)ptsIn[0][2];
                                    ind4 = (int)ptsIn[1][2];
                                    ind5 = (int)ptsIn[2][2];
                                    ptsOut[0][0] = ptsIn[0][0];
                                    ptsOut[0][1] = ptsIn[0][1];
                                    ptsOut[1][0] = ptsIn[1][0];
                                    ptsOut[1][1] = ptsIn[1][1];
                                    ptsOut[2][0] = ptsIn[2][0];
                                    ptsOut[2][1] = ptsIn[2][1];
                                    ptsIn = null;
                                }

                                // Row layout: mapped x and y of ind3, ind4 and ind5, then ind1,
                                // ind3, ind4, ind5 and ind2.
                                double[] row = new double[11];
                                row[0] = ptsOut[0][0];
                                row[1] = ptsOut[0][1];
                                row[2] = ptsOut[1][0];
                                row[3] = ptsOut[1][1];
                                row[4] = ptsOut[2][0];
                                row[5] = ptsOut[2][1];
                                row[6] = ind1;
                                row[7] = ind3;
                                row[8] = ind4;
                                row[9] = ind5;
                                row[10] = ind2;
                                shapes.add(row);
                                row = null;
                            }
                        }
                    }
                }

                // Cancellation is checked once per index1 step; progress spreads 15 to 99 over
                // shortArray.length - 4 steps.
                if (isCancelled()) {
                    points = null;
                    return null;
                }
                setProgress(Math.min((int)((((double)index1+1)/(double)(shortArray.length - 4))*84.0+15.0), 100));
            }

            ptsIn = null;
            ptsOut = null;
            tempPoints = null;
            original = null;
            transformDouble = null;
            shortArray = null;
            shortDist = null;
            fullArray = null;
        }

        // Reached after any branch completes, and also when shapeType matches none of them; the
        // early returns above skip it.
        setProgress(Math.min(100, 100));
        return null;
    }


    /**
     * Runs after computeShapes ends or the worker is cancelled. get() rethrows any exception from
     * computeShapes as ExecutionException, which is shown through WorkerErrorDialog under the
     * fixed label; interruption and cancellation are ignored. points is cleared in every case.
     */
    public void done() {
        try {
            get();
        }
        catch (InterruptedException ignore) {}
        catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("CreateReferenceDescriptorsInBlockTask"));
        }
        catch (CancellationException ignore) {}
        points = null;
    }

    /**
     * Called by SwingWorker on a background thread; the null that computeShapes returns is what
     * get() later yields.
     */
    protected Object doInBackground() {
        return computeShapes();
    }
}
