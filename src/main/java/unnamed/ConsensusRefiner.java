/*
 * Refines a RANSAC consensus in a SwingWorker. Each round copies the current pairs into srcPoints
 * and dstPoints of the outer RegistrationWorker2 and fits a homography with a HomographyWorker on
 * TalbeVik.homographyExecutor. It then projects every point in normSrc and looks up the nearest
 * destination in hypothesisGrid within the radius. The matched pairs become the next consensus for
 * as long as their count keeps rising. Working data sits in fields of that outer object, so
 * normSrc, hypothesisGrid and pairComparator must be set before this runs, and nothing else may
 * use those fields meanwhile.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * owner.owner reaches the RegistrationWorker2 held by the RansacOutlierWorker that created this
 * refiner.
 */
class ConsensusRefiner extends SwingWorker {

    // containing class
    final RansacOutlierWorker owner;

    // instance variables
    private double radius, baseCutoffDistance;
    private int width, height;
    private ArrayList points;

    /**
     * refineConsensus reads points, radius, width and height. The double[][] argument is not kept.
     */
    ConsensusRefiner(RansacOutlierWorker owner, ArrayList points,
                     double[][] unused, double radius, double baseCutoffDistance, int width, int height) {
        this.owner = owner;
        this.radius = radius;
        this.baseCutoffDistance = baseCutoffDistance;
        this.width = width;
        this.height = height;
        this.points = points;
    }

    /*
    * Repeatedly fits a homography to the current consensus, re-matches all normalized
    * source points with it and keeps the new consensus as long as it grows.
    *
    * return the final consensus of point pairs or null if cancelled
     */
    protected ArrayList refineConsensus() {

        // search radius for the nearest neighbor matches
        boolean refine;
        int size, oldSize;
        // The match radius is the constructor's radius and stays the same in every round.
        double cutoffDistance = this.radius;

        // A null list cancels the worker, so the check below returns null instead of failing on
        // size().
        if (this.points == null) {
            this.cancel(true);
        }

        if (this.isCancelled()) {
            return null;
        }

        // set up the arrays needed to model parameter estimation and cluster tree building
        size = this.points.size();
        refine = true;
        ArrayList finalSet = null;
        while (refine) {
            oldSize = this.points.size();
            size = this.points.size();
            // The arrays are rebuilt each round because the size of the consensus changes.
            this.owner.owner.srcPoints = new double[size][2];
            this.owner.owner.dstPoints = new double[size][2];
            Iterator<double[]> iterator = this.points.iterator();
            this.owner.owner.pairBuffer = null;
            int k = 0;
            while (iterator.hasNext()) {
                this.owner.owner.pairBuffer = iterator.next();
                this.owner.owner.srcPoints[k][0] = this.owner.owner.pairBuffer[0];
                this.owner.owner.srcPoints[k][1] = this.owner.owner.pairBuffer[1];
                this.owner.owner.dstPoints[k][0] = this.owner.owner.pairBuffer[2];
                this.owner.owner.dstPoints[k][1] = this.owner.owner.pairBuffer[3];
                k++;
                this.owner.owner.pairBuffer = null;
            }

            // fit a homography to the current consensus
            HomographyWorker hm
                = new HomographyWorker(
                    this.owner.owner.srcPoints,
                    this.owner.owner.dstPoints
                );
            // The HomographyWorker is polled every 50 ms. An interrupt during the sleep cancels it
            // and ends refinement with null.
            TalbeVik.homographyExecutor.submit(hm);
            while (!hm.isDone()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    hm.cancel(true);
                    hm = null;
                    return null;
                }
            }
            double[][] ltHm = null;
            // Any failure from get(), or a null matrix, cancels this worker so that the check
            // below returns null.
            try {
                ltHm = (double[][]) hm.get();
            } catch (InterruptedException ex) {
                this.cancel(true);
            } catch (ExecutionException ex) {
                this.cancel(true);
            } catch (CancellationException ex) {
                this.cancel(true);
            }
            if (ltHm == null) {
                this.cancel(true);
            }
            hm = null;
            if (this.isCancelled()) {
                return null;
            }
            this.owner.owner.srcPoints = null;
            this.owner.owner.dstPoints = null;

            // set the sample point pair hypotheses
            this.owner.owner.sortedCandidates = new TreeSet<>(this.owner.owner.pairComparator);
            // Every normalized source point is tried, not only the ones in the consensus. This is
            // what lets the set grow past its input.
            for (int i = 0; i < this.owner.owner.normSrc.length; i++) {
                HomographyUtil.applyHomographyPoint(
                        ltHm, this.owner.owner.normSrc[i], this.owner.owner.projectedPoint
                );
                // A projection must fall strictly inside (0, width - 1) by (0, height - 1). Points
                // on or beyond the edge get no match.
                if (this.owner.owner.projectedPoint[0] > 0d &&
                    this.owner.owner.projectedPoint[0] < this.width - 1 &&
                    this.owner.owner.projectedPoint[1] > 0d &&
                    this.owner.owner.projectedPoint[1] < this.height - 1) {

                    // get nearest neighbor
                    this.owner.owner.candidateHypothesis =
                        this.owner.owner.hypothesisGrid.nearestNeighbor(
                            this.owner.owner.projectedPoint, cutoffDistance
                    );
                    // nearestNeighbor gives null when no destination lies within cutoffDistance.
                    // Otherwise row 0 holds the matched coordinates and entry [1][0] goes into
                    // slot 4.
                    if (this.owner.owner.candidateHypothesis != null) {
                        this.owner.owner.pairBuffer = new double[5];
                        this.owner.owner.pairBuffer[0] = this.owner.owner.normSrc[i][0];
                        this.owner.owner.pairBuffer[1] = this.owner.owner.normSrc[i][1];
                        this.owner.owner.pairBuffer[2] = this.owner.owner.candidateHypothesis[0][0];
                        this.owner.owner.pairBuffer[3] = this.owner.owner.candidateHypothesis[0][1];
                        this.owner.owner.pairBuffer[4] = this.owner.owner.candidateHypothesis[1][0];
                        // sortedCandidates is a TreeSet ordered by pairComparator, so a pair that
                        // compares equal to one already held is not added.
                        this.owner.owner.sortedCandidates.add(this.owner.owner.pairBuffer);
                        this.owner.owner.pairBuffer = null;
                    }
                    this.owner.owner.candidateHypothesis = null;
                }
            }
            ltHm = null;

            // drop pairs that repeat the previous destination point
            finalSet = CandidateCollector.collect(this.owner.owner.sortedCandidates);
            // collect walks the set in comparator order and drops only repeats that sit next to
            // each other, plus a leading pair whose destination is (0, 0).
            this.owner.owner.sortedCandidates = null;

            if (this.isCancelled() == true)
                return null;

            // walk the new consensus; its residuals are not used further
            for (int i = 0; i < finalSet.size(); i++) {
                this.owner.owner.pairBuffer = (double[]) finalSet.get(i);
                if (this.owner.owner.pairBuffer[4] < 0.001d) {
                }
                this.owner.owner.pairBuffer = null;
            }

            // replace the consensus and try to refine again
            if (finalSet.size() > oldSize) {
                // Example: 40 pairs in and 52 matched makes 52 the input of the next round. If
                // that round matches 52 or fewer, the loop ends.
                this.points = finalSet;
                finalSet = null;
                refine = true;

                // the consensus did not grow: stop refining
            } else {
                // The last round's matches are returned even when there are fewer of them than the
                // input: 40 in and 35 matched returns the 35.
                refine = false;
            }
        }
        return finalSet;
    }

    @Override
    public void done() {
       // SwingWorker calls done after the work ends, cancelled or not, and this drops the
       // consensus reference.
       this.points = null;
    }

    @Override
    protected Object doInBackground() {
        return this.refineConsensus();
    }
}
