/*
 * Filters matched point pairs with RANSAC in a SwingWorker. runRansac can map source and
 * destination points through LensDistortion using transforms[0] and transforms[1], and it indexes
 * the destination points in a KdTree. It then repeatedly fits a homography to up to four random
 * pairs and scores how many source points land near a destination. The lowest-scoring consensus
 * goes to a ConsensusRefiner, and filterByReference converts the result back to unmapped
 * coordinates. Working arrays live in fields of the owning RegistrationWorker2, so two runs
 * sharing one owner would overwrite each other's data.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.SwingWorker;

class RansacOutlierWorker extends SwingWorker {

    // containing class
    final RegistrationWorker2 owner;

    // instance variables
    private ArrayList points;
    /**
     * Points go through LensDistortion only when useWarp is set and transforms is present.
     * Otherwise the coordinates are copied unchanged.
     */
    private boolean useWarp;
    private double[][] transforms;
    private int width;
    private int height;
    /**
     * inlierRatio sets how many random samples are drawn, and minRadius is the smallest match
     * radius allowed.
     */
    private double inlierRatio;
    private double minRadius;

    RansacOutlierWorker(RegistrationWorker2 owner, ArrayList points,
        boolean useWarp, double[][] transforms, int width, int height,
        double inlierRatio, double minRadius) {

        this.owner = owner;
        this.points = points;
        this.useWarp = useWarp;
        this.transforms = transforms;
        this.width = width;
        this.height = height;
        this.inlierRatio = inlierRatio;
        this.minRadius = minRadius;
    }

    /*
     * Runs RANSAC on the point pairs. Random samples of up to 4 pairs give homographies, and each
     * one is scored by how many normalized source points it projects close to a destination point.
     * A consensus that covers nearly all pairs is refined at once by ConsensusRefiner; otherwise
     * the best consensus found over all iterations is refined. The result is mapped back to the
     * original coordinates.
     *
     * @return the consensus point pairs, or null if cancelled
     */
    protected ArrayList runRansac() {

        int reducedIterations;
        double maxX, minX, maxY, minY, deltaX, deltaY, radius, area,
            cutoffDistance, beta, minDistance, score;
        ConsensusRefiner consensusFuture;
        ArrayList bestConsensus, hypotheses, finalConsensus;
        int i;
        double[][] homographyMatrix;

        // bounding radius of the destination points
        maxX = 0d;
        maxY = 0d;
        minX = Double.MAX_VALUE;
        minY = Double.MAX_VALUE;
        // Only the destination coordinates (slots 2 and 3) set the extent. maxX and maxY start at
        // 0, so all-negative coordinates leave them at 0.
        for (i = 0; i < this.points.size(); i++) {
            this.owner.pairBuffer = (double[]) this.points.get(i);
            if (this.owner.pairBuffer[2] > maxX) {
                maxX = this.owner.pairBuffer[2];
            }
            if (this.owner.pairBuffer[2] < minX) {
                minX = this.owner.pairBuffer[2];
            }
            if (this.owner.pairBuffer[3] > maxY) {
                maxY = this.owner.pairBuffer[3];
            }
            if (this.owner.pairBuffer[3] < minY) {
                minY = this.owner.pairBuffer[3];
            }
            this.owner.pairBuffer = null;
        }
        // Example: destination x from 100 to 500 and y from 50 to 250 give deltaX 200 and deltaY
        // 100. That makes radius 200 and area about 125664.
        deltaX = 0.5d*(maxX - minX);
        deltaY = 0.5d*(maxY - minY);
        if (deltaX >= deltaY) {
            radius = deltaX;
        } else {
            radius = deltaY;
        }
        area = Math.PI*radius*radius;

        // set up the points arrays
        this.owner.srcPoints = new double[this.points.size()][2];
        // srcPoints and dstPoints hold the raw coordinates only until the mapped copies and
        // unusedHypothesis are filled.
        this.owner.dstPoints = new double[this.points.size()][2];
        for (i = 0; i < this.points.size(); i++) {
            this.owner.pairBuffer = (double[]) this.points.get(i);
            this.owner.srcPoints[i][0] = this.owner.pairBuffer[0];
            this.owner.srcPoints[i][1] = this.owner.pairBuffer[1];
            this.owner.dstPoints[i][0] = this.owner.pairBuffer[2];
            this.owner.dstPoints[i][1] = this.owner.pairBuffer[3];
            this.owner.pairBuffer = null;
        }
        this.owner.normSrc = new double[this.points.size()][2];
        this.owner.normDst = new double[this.points.size()][2];
        // The single & evaluates both operands, and mapping happens only when both are true.
        if (this.useWarp & this.transforms != null) {
            LensDistortion.distortPoints(
                 this.transforms[0], this.owner.srcPoints, this.owner.normSrc
            );
            LensDistortion.distortPoints(
                this.transforms[1],this.owner.dstPoints, this.owner.normDst
            );
        } else {
          for (i = 0; i < this.points.size(); i++) {
                this.owner.normSrc[i][0] = this.owner.srcPoints[i][0];
                this.owner.normSrc[i][1] = this.owner.srcPoints[i][1];
                this.owner.normDst[i][0] = this.owner.dstPoints[i][0];
                this.owner.normDst[i][1] = this.owner.dstPoints[i][1];
            }
        }
        // unusedList holds the mapped pairs as double[5] with slot 4 left at 0. The random samples
        // are drawn from this list.
        this.owner.unusedList = new ArrayList();
        // Each row keeps the original pair in slots 0 to 3 and its mapped form in slots 4 to 7,
        // which is what lets filterByReference undo the mapping.
        this.owner.unusedHypothesis = new double[this.points.size()][8];
        for (i = 0; i < this.points.size(); i++) {
            this.owner.unusedHypothesis[i][0] = this.owner.srcPoints[i][0];
            this.owner.unusedHypothesis[i][1] = this.owner.srcPoints[i][1];
            this.owner.unusedHypothesis[i][2] = this.owner.dstPoints[i][0];
            this.owner.unusedHypothesis[i][3] = this.owner.dstPoints[i][1];
            this.owner.unusedHypothesis[i][4] = this.owner.normSrc[i][0];
            this.owner.unusedHypothesis[i][5] = this.owner.normSrc[i][1];
            this.owner.unusedHypothesis[i][6] = this.owner.normDst[i][0];
            this.owner.unusedHypothesis[i][7] = this.owner.normDst[i][1];
            this.owner.pairBuffer = new double[5];
            this.owner.pairBuffer[0] = this.owner.normSrc[i][0];
            this.owner.pairBuffer[1] = this.owner.normSrc[i][1];
            this.owner.pairBuffer[2] = this.owner.normDst[i][0];
            this.owner.pairBuffer[3] = this.owner.normDst[i][1];
            this.owner.unusedList.add(this.owner.pairBuffer);
            this.owner.pairBuffer = null;
        }
        // The raw arrays are dropped here, and unusedHypothesis keeps the originals.
        this.owner.srcPoints = null;
        this.owner.dstPoints = null;

        // a consensus larger than this ends the search early
        int sampleSize = 4;
        // Example: n = 100 gives floor(0.999 * 96) = 95. The early exit then needs
        // bestConsensus.size() - 4 > 95, so all 100 pairs must be matched.
        int maxIterations = (int)(
            0.999d*(this.points.size() - sampleSize)
        );

        // iterations for a 1e-7 chance of never drawing an all-inlier sample of 4 pairs
        reducedIterations = (int) (
            Math.log(1e-7) / Math.log(1d - Math.pow(this.inlierRatio, 4d))
        );

        // k-d tree over the normalized destination points
        this.owner.hypothesisGrid = new KdTree();
        this.owner.hypothesisGrid.buildTree(this.owner.normDst, 2);
        // From here on, lookups of destination points go through hypothesisGrid only.
        this.owner.normDst = null;

        // match radius from the point density, at least minRadius
        cutoffDistance = Math.sqrt(
            (0.0001d/(4d*this.points.size())) * area
        );
        // Example: n = 100 and area 125664 give sqrt(0.0001 / 400 * 125664), about 0.18. At
        // spreads like this, minRadius sets the radius.
        if (cutoffDistance < this.minRadius) {
            cutoffDistance = this.minRadius;
        }

        // score penalty for each unmatched point
        beta = 2d*(
            (cutoffDistance*cutoffDistance) + (cutoffDistance*cutoffDistance)
        );

        // lowest score so far
        minDistance = Double.MAX_VALUE;

        // consensus of inliers for the best model
        bestConsensus = null;

        // draw random samples and fit a homography to each
        double[][] src = new double[sampleSize][2];
        // src and dst are allocated once, and each sample overwrites their rows.
        double[][] dst = new double[sampleSize][2];
        // Example: inlierRatio 0.5 gives 0.5^4 = 0.0625 and log(1e-7) / log(0.9375), about 249.7,
        // so 249 iterations. A ratio of 0 or 1 drives the count to 0: no model is scored and the
        // run ends cancelled.
        for (i = 0; i < reducedIterations; i++) {

            // collect up to 4 random pairs in a TreeSet ordered by the owner's comparator
            this.owner.unusedSet = new TreeSet(this.owner.pairComparator);
            // At most n draws are made. A draw that compares equal to a pair already in the set
            // does not grow it, so a sample can hold fewer than 4 pairs.
            for (int j = 0; j < this.points.size(); j++) {
                this.owner.unusedPoints = (double[]) this.owner.unusedList.get(
                    ThreadLocalRandom.current().nextInt(
                        this.owner.unusedList.size()
                    )
                );
                this.owner.unusedSet.add(this.owner.unusedPoints);
                this.owner.unusedPoints = null;
                if (this.owner.unusedSet.size() == 4) {
                    break;
                }
            }

            // copy the sample into the source and destination arrays
            Iterator<double[]> iterator = this.owner.unusedSet.iterator();
            int count = 0;
            this.owner.unusedPoints = null;
            while (iterator.hasNext()) {
                this.owner.unusedPoints = iterator.next();
                src[count][0] = this.owner.unusedPoints[0];
                src[count][1] = this.owner.unusedPoints[1];
                dst[count][0] = this.owner.unusedPoints[2];
                dst[count][1] = this.owner.unusedPoints[3];
                count++;
                this.owner.unusedPoints = null;
            }
            this.owner.unusedPoints = null;
            this.owner.unusedSet = null;
            homographyMatrix = HomographyUtil.estimateHomography(
                src, dst
            );
            // If a sample yields no homography, the loop goes straight to the next iteration,
            // before the cancellation check.
            if (homographyMatrix == null)
                continue;

            if (this.isCancelled() == true)
                return null;

            // project each normalized source point and match it to a destination point
            this.owner.sortedCandidates = new TreeSet(this.owner.pairComparator);
            // Each mapped source point is projected. A match needs the projection strictly inside
            // (0, width - 1) by (0, height - 1) and a destination within cutoffDistance.
            for (int k = 0; k < this.owner.normSrc.length; k++) {
                HomographyUtil.applyHomographyPoint(
                    homographyMatrix, this.owner.normSrc[k], this.owner.projectedPoint
                );
                if (this.owner.projectedPoint[0] > 0d &&
                    this.owner.projectedPoint[0] < this.width - 1 &&
                    this.owner.projectedPoint[1] > 0d &&
                    this.owner.projectedPoint[1] < this.height - 1) {

                    // nearest destination point within cutoffDistance
                    this.owner.candidateHypothesis = this.owner.hypothesisGrid.nearestNeighbor(
                        this.owner.projectedPoint, cutoffDistance
                    );
                    if (this.owner.candidateHypothesis != null) {
                        this.owner.pairBuffer = new double[5];
                        this.owner.pairBuffer[0] = this.owner.normSrc[k][0];
                        this.owner.pairBuffer[1] = this.owner.normSrc[k][1];
                        this.owner.pairBuffer[2] = this.owner.candidateHypothesis[0][0];
                        this.owner.pairBuffer[3] = this.owner.candidateHypothesis[0][1];
                        // Entry [1][0] of the nearest-neighbor result goes into slot 4, and the
                        // score below sums the squares of those values.
                        this.owner.pairBuffer[4] = this.owner.candidateHypothesis[1][0];
                        this.owner.sortedCandidates.add(this.owner.pairBuffer);
                        this.owner.pairBuffer = null;
                    }
                    this.owner.candidateHypothesis = null;
                }
            }
            homographyMatrix = null;

            // drop pairs that repeat the previous destination point
            hypotheses = CandidateCollector.collect(this.owner.sortedCandidates);
            if (hypotheses == null) {
                this.cancel(true);
            }

            if (this.isCancelled() == true) {
                return null;
            }
            this.owner.sortedCandidates = null;

            if (this.isCancelled() == true)
                return null;

            /*
             * Score: squares of the values at index 4 (those below 0.001 are skipped)
             * plus beta for every source point left without a match. Lower is better.
             */
            score = 0d;
            // beta is 4 * cutoffDistance^2. Example: cutoffDistance 2 gives beta 16. With 100
            // source points, 80 matches that each hold 1.0 in slot 4 score 80 + 20 * 16 = 400.
            for (Object pair : hypotheses) {
                this.owner.pairBuffer = (double[]) pair;
                if (!(this.owner.pairBuffer[4] < 0.001d)) {
                    score += this.owner.pairBuffer[4] * this.owner.pairBuffer[4];
                }
                this.owner.pairBuffer = null;
            }
            score += (
                (this.owner.normSrc.length - hypotheses.size()) * beta
            );
            // Only a strictly lower score replaces the best, so on a tie the earlier consensus
            // stays.
            if (score < minDistance) {
                minDistance = score;
                bestConsensus = hypotheses;
                hypotheses = null;
                homographyMatrix = null;

                // consensus covers nearly all pairs: refine it and return early
                if (bestConsensus.size() - sampleSize > maxIterations) {
                    // Reached only when the new best covers almost every pair. The refiner runs at
                    // once, and its result is returned without further sampling.
                    finalConsensus = null;
                    consensusFuture = new ConsensusRefiner(
                        this, bestConsensus, this.owner.normSrc,
                        cutoffDistance, beta, this.width, this.height
                    );
                    // The refiner is polled every 50 ms. An interrupt during the sleep cancels the
                    // refiner and returns null.
                    TalbeVik.consensusExecutor.submit(consensusFuture);
                    while (!consensusFuture.isDone()) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ex) {
                            consensusFuture.cancel(true);
                            consensusFuture = null;
                            return null;
                        }
                    }
                    try {
                        finalConsensus = (ArrayList) consensusFuture.get();
                    } catch (InterruptedException ex) {
                        this.cancel(true);
                    } catch (ExecutionException ex) {
                        // An ExecutionException is shown in a dialog before this worker is
                        // cancelled. The other failures only cancel.
                        WorkerErrorDialog.showWorkerError(ex, new String("GetFinalConsensusSetWorker"));
                        this.cancel(true);
                    } catch (CancellationException ex) {
                        this.cancel(true);
                    }
                    consensusFuture = null;

                    if (this.isCancelled()) {
                        return null;
                    }

                    // exit loop and return point pairs
                    if (finalConsensus == null) {
                        // A null refiner result keeps the RANSAC consensus. Either way a new list
                        // is built from the chosen set.
                        this.points = new ArrayList(bestConsensus);
                        bestConsensus = null;
                    } else {
                        bestConsensus = null;
                        this.points = new ArrayList(finalConsensus);
                        finalConsensus = null;
                    }
                    this.owner.hypothesisGrid = null;

                    if (this.isCancelled() == true)
                        return null;

                    // map the filtered point pairs back to their original coordinates
                    this.points = this.filterByReference(
                            this.points, this.owner.unusedHypothesis
                    );
                    // The shared arrays are cleared only after filterByReference has read
                    // unusedHypothesis.
                    this.owner.unusedList = null;
                    this.owner.normSrc = null;
                    this.owner.unusedHypothesis = null;
                    return this.points;
                }
            }
            hypotheses = null;
            homographyMatrix = null;
        }

        homographyMatrix = null;

        // A null bestConsensus means no iteration scored a model, for example with zero iterations
        // or when every sample failed, so the run is cancelled.
        if (bestConsensus == null) {
            this.cancel(true);
        }

        if (this.isCancelled() == true)
            return null;

        hypotheses= null;
        this.owner.pairBuffer = null;

        finalConsensus = null;
        // After all iterations, the lowest-scoring consensus is refined the same way as on the
        // early exit.
        consensusFuture = new ConsensusRefiner(
            this, bestConsensus, this.owner.normSrc,
            cutoffDistance, beta, this.width, this.height
        );
        TalbeVik.consensusExecutor.submit(consensusFuture);
        while (!consensusFuture.isDone()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                consensusFuture.cancel(true);
                consensusFuture = null;
                return null;
            }
        }

        try {
            finalConsensus = (ArrayList) consensusFuture.get();
        } catch (InterruptedException ex) {
            this.cancel(true);
        } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("GetFinalConsensusSetWorker"));
            this.cancel(true);
        } catch (CancellationException ex) {
            this.cancel(true);
        }
        consensusFuture = null;

        if (this.isCancelled()) {
            return null;
        }

        // exit loop and return point pairs
        if (bestConsensus == null && finalConsensus == null) {
            this.cancel(true);
        } else if (finalConsensus == null) {
            this.points = new ArrayList(bestConsensus);
            bestConsensus = null;
        } else {
            bestConsensus = null;
            this.points = new ArrayList(finalConsensus);
            finalConsensus = null;
        }
        this.owner.hypothesisGrid = null;

        if (this.isCancelled() == true)
            return null;

        // map the filtered point pairs back to their original coordinates
        this.points = this.filterByReference(
            this.points, this.owner.unusedHypothesis
        );
        this.owner.unusedList = null;
        this.owner.normSrc = null;
        this.owner.unusedHypothesis = null;
        return this.points;
    }

    /*
     * For each double[] pair in the sampled list, finds the row of the unused array whose
     * normalized values (indices 4 to 7) equal the pair's first 4 values, and collects that
     * row's original coordinates (indices 0 to 3) as a new double[5].
     */
    private ArrayList filterByReference(ArrayList sampled, double[][] unused) {

        // collect the original coordinates of the matching rows
        ArrayList filtered = new ArrayList();
        // Matching uses exact == on doubles, and the source and destination must come from the
        // same row. A source point matched to another pair's destination therefore finds no row
        // and is left out, unless the values coincide. Only the first matching row is used, and
        // slot 4 of each output stays 0.
        for (int i = 0; i < sampled.size(); i++) {
            this.owner.pairBuffer = (double[]) sampled.get(i);
            for (int j = 0; j < unused.length; j++) {
                if (this.owner.pairBuffer[0] == unused[j][4] &&
                    this.owner.pairBuffer[1] == unused[j][5] &&
                    this.owner.pairBuffer[2] == unused[j][6] &&
                    this.owner.pairBuffer[3] == unused[j][7]) {
                    this.owner.matchBuffer = new double[5];
                    this.owner.matchBuffer[0] = unused[j][0];
                    this.owner.matchBuffer[1] = unused[j][1];
                    this.owner.matchBuffer[2] = unused[j][2];
                    this.owner.matchBuffer[3] = unused[j][3];
                    filtered.add(this.owner.matchBuffer);
                    this.owner.matchBuffer = null;
                    break;
                }
            }
            this.owner.pairBuffer = null;
        }
        return filtered;
    }

    // clean up
    @Override
    public void done() {
        // Drops this worker's own references once it finishes. The owner's fields are cleared
        // inside runRansac.
        this.points = null;
        this.transforms = null;
    }

    // execute
    @Override
    protected Object doInBackground() {
        return this.runRansac();
    }
}
