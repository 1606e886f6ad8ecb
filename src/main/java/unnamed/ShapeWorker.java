/*
 * Matches the stars inside one image block against auxiliary points by turning small groups of
 * bright stars into normalised shapes and looking those shapes up in the owner's k-d trees.
 * computeShapes builds triangles, quadrilaterals or pentagons, as owner.shapeType says. For each
 * shape it fits TransformFitter.fitSimilarity from two anchor vertices to the reference points
 * (0,0) and (1,1), then queries the trees with the remaining mapped vertices, plus a mirrored copy
 * when owner.flipAllowed is set. Each tree hit goes to addMatchedPair, which fits a transform and
 * matches nearby points. It filters them through selectInliers and refineInliers and appends the
 * survivors to owner.starPairs, removing them from this worker's lists.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.SwingWorker;

/**
 * One background job covers one block. It is constructed with the block bounds and an index. It
 * reads owner.starCoords, owner.settings, owner.scales, owner.shapeType and owner.flipAllowed, and
 * it records its results by adding rows to owner.starPairs.
 */
class ShapeWorker extends SwingWorker {

  /**
   * indexP selects this block's tree and scale: entry index - owner.settings.minLevel is used
   * when owner.settings.sameCamera is set.
   */
  ShapeWorker(RegistrationTask owner, int minXP, int maxXP, int minYP, int maxYP, int indexP) {
    // The bounds are stored as given. Every block test in this class compares against them with
    // strict inequalities, so a star lying exactly on minX, maxX, minY or maxY is not treated as
    // part of this block.
    super();
    this.owner = owner;
    minX = minXP;
    maxX = maxXP;
    minY = minYP;
    maxY = maxYP;
    // index is read only in the sameCamera branches. There, index - owner.settings.minLevel picks
    // both the k-d tree from owner.settings.trees and the entry of owner.scales that caps the
    // search scale.
    index = indexP;
  }

  /**
   * Returns null on every path; its real output is the rows added to owner.starPairs through
   * addMatchedPair. Progress goes 1 to 5 during setup, climbs toward 99 across the outer shape
   * loop, and ends at 100. A cancelled run, or a block with too few stars, nulls candidates,
   * auxPoints and points and returns before reaching 100.
   */
  protected Boolean computeShapes() {
    /*------------------------------------------------------------------------
     Check to see if computeShapes is in cancelled state
     ------------------------------------------------------------------------*/
    if (isCancelled()) {
      return null;
    }
    setProgress(Math.min(1, 100));

    /*--------------------------------------------------------------------
     Fill auxPoints
     --------------------------------------------------------------------*/
    double[] auxPoint;
    // auxPoints holds {x, y} copies of columns 1 and 2 of owner.settings.auxPoints, in the same
    // order. A position in owner.settings.auxPoints therefore matches the list position only until
    // removeUsedPoints deletes entries from this list.
    auxPoints = new ArrayList();
    for (int i = 0; i < owner.settings.auxPoints.length; i++) {
      auxPoint = new double[2];
      auxPoint[0] = owner.settings.auxPoints[i][1];
      auxPoint[1] = owner.settings.auxPoints[i][2];
      auxPoints.add(auxPoint);
      auxPoint = null;
    }

    double[] point;
    // points mirrors owner.starCoords in the same way. addMatchedPair draws its reference stars
    // from this list, and removeUsedPoints shrinks it, while shape vertices are still read from
    // owner.starCoords directly.
    points = new ArrayList();
    for (int i = 0; i < owner.starCoords.length; i++) {
      point = new double[2];
      point[0] = owner.starCoords[i][1];
      point[1] = owner.starCoords[i][2];
      points.add(point);
      point = null;
    }
    /*--------------------------------------------------------------------
     Set scale to search from the block width, the sky level and the scale.
     --------------------------------------------------------------------*/
    double searchScale = ((double) (maxX - minX) / (double) owner.settings.imageWidth) * owner.settings.sigmaScale;
    // searchScale is the block's share of the image width times sigmaScale. For example, a
    // 512-pixel block in a 2048-pixel image with sigmaScale 0.02 gives 0.25 × 0.02 = 0.005, which
    // this floor raises to 0.01. Each tree search later uses the smaller of this value and that
    // tree's entry in owner.scales.
    if (searchScale < .01) {
      searchScale = .01;
    }

    /*-----------------------------------------------------------------------
     If triangles are used to register the images decompose
     -----------------------------------------------------------------------*/
    if (owner.shapeType.equals("triangles")) {
      /*--------------------------------------------------------------------
       Create a registration reference of known size and orientation.
       --------------------------------------------------------------------*/
      double[][] riTriangle = new double[2][2];
      // The two rows are the fixed targets (0,0) and (1,1) for the triangle's anchor stars. Once
      // the anchors are fitted onto them, the mapped position of the third star describes the
      // triangle relative to its anchors, and that position is what the trees are searched with.
      riTriangle[0][0] = 0.0d;
      riTriangle[0][1] = 0.0d;
      riTriangle[1][0] = 1.0d;
      riTriangle[1][1] = 1.0d;

      /*--------------------------------------------------------------------
       Create control points and transformed control points
       --------------------------------------------------------------------*/
      double[][] controlPtsRI = new double[2][2];
      // controlPtsIdeal holds the non-anchor vertex in image coordinates, and testControlPts
      // receives its mapped position from applyAffine. beacons and aux carry the three
      // corresponding vertices, image side and auxiliary side, into addMatchedPair.
      double[][] controlPtsIdeal = new double[1][2];
      double[][] testControlPts = new double[1][2];
      double[][] beacons = new double[3][2];
      double[][] aux = new double[3][2];

      /*------------------------------------------------------------------------
       Make sure we have at least three stars
       ------------------------------------------------------------------------*/
      if (isCancelled()) {
        candidates = null;
        auxPoints = null;
        points = null;
        return null;
      }
      setProgress(Math.min(2, 100));

      int count = 0;
      for (int i = 0; i < owner.starCoords.length; i++) {
        // The non-short-circuit & evaluates all four comparisons. With boolean operands the result
        // is the same as with &&. count covers every in-block star before the sampleCount cap is
        // applied.
        if ((owner.starCoords[i][1] > minX) & (owner.starCoords[i][1] < maxX) & (owner.starCoords[i][2] > minY) & (owner.starCoords[i][2] < maxY)) {
          count++;
        }
      }

      /*--------------------------------------------------------------------
       Cap the number of candidates at owner.settings.sampleCount.
       --------------------------------------------------------------------*/
      int combos = 0;
      // combos = min(count, sampleCount). For example, 40 in-block stars with sampleCount 25 give
      // 25 candidates, and 2 in-block stars give 2. With fewer than three, no triangle exists, so
      // the method leaves early with its fields nulled.
      if (count >= owner.settings.sampleCount) {
        combos = owner.settings.sampleCount;
      } else {
        combos = count;
      }
      if (combos < 3) {
        candidates = null;
        auxPoints = null;
        points = null;
        return null;
      }

      if (isCancelled()) {
        candidates = null;
        auxPoints = null;
        points = null;
        return null;
      }
      setProgress(Math.min(3, 100));

      // Each in-block star overwrites the first slot whose stored column-5 value is lower than its
      // own, then stops. Slots start at zero, so a star whose column-5 value is zero or less never
      // enters a slot. RegistrationTask sorts starCoords by column 5, largest first, so each star
      // takes the next empty slot and the array is the block's top-N, brightest first. Each row is
      // {column-5 value, x, y, starCoords index}.
      candidates = new double[combos][4];
      for (int i = 0; i < owner.starCoords.length; i++) {
        if ((owner.starCoords[i][1] > minX) & (owner.starCoords[i][1] < maxX) & (owner.starCoords[i][2] > minY) & (owner.starCoords[i][2] < maxY)) {
          for (int j = 0; j < candidates.length; j++) {
            if (owner.starCoords[i][5] > candidates[j][0]) {
              candidates[j][0] = owner.starCoords[i][5];
              candidates[j][1] = owner.starCoords[i][1];
              candidates[j][2] = owner.starCoords[i][2];
              candidates[j][3] = i;
              break;
            }
          }
        }
      }

      /*------------------------------------------------------------------------
       Check to see if computeShapes is in cancelled state
       ------------------------------------------------------------------------*/
      if (isCancelled()) {
        candidates = null;
        auxPoints = null;
        points = null;
        return null;
      }
      setProgress(Math.min(4, 100));

      /*========================================================================
       Create and iterate over the series of ⁿC₃ combos.  First make array
       of distances between all pairs of points
       ========================================================================*/
      double deltaX = 0.0d;
      double deltaY = 0.0d;
      // Each row of triples describes one side of the current triangle. Columns 0 and 1 hold its
      // endpoint candidate indices, column 2 its length, and column 3 the opposite vertex. The
      // three rows are rewritten for every triangle and reordered by StartXComparator.
      int nTriples = 3;
      double[][] triples = new double[nTriples][4];
      // distances fills only the upper half (i < j). Every lookup in the triangle, quadrilateral
      // and pentagon branches passes the smaller candidate index first, because loop indices
      // satisfy i < j < k < l < m.
      double[][] distances = new double[candidates.length][candidates.length];
      for (int i = 0; i < (distances.length - 1); i++) {
        for (int j = i + 1; j < distances.length; j++) {
          deltaX = candidates[j][1] - candidates[i][1];
          deltaY = candidates[j][2] - candidates[i][2];
          distances[i][j] = Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
        }
      }
      // mappedTri is the tree query. It holds the mapped x and y of the third vertex, then the
      // starCoords indices of anchor p, third vertex r and anchor q. mappedTriR has the same
      // layout for the mirrored image and is allocated only when owner.flipAllowed is set.
      double[] mappedTri = new double[5];
      double[] mappedTriR = null;
      if (owner.flipAllowed) {
        mappedTriR = new double[5];
      }

      if (isCancelled()) {
        candidates = null;
        auxPoints = null;
        points = null;
        return null;
      }
      setProgress(Math.min(5, 100));

      triangleLoop:
      for (int i = 0; i < (candidates.length - 2); i++) {
        /*--------------------------------------------------------------------
         Set the maximum index to test for j
         --------------------------------------------------------------------*/
        int jmax = i + owner.settings.minSampleSize + 1;
        // The three loops keep every triangle within candidates i through i + minSampleSize + 1,
        // capped at the array end. For example, minSampleSize 3 and 10 candidates give, for i = 0,
        // j in 1..3 and k up to 4, so star 0 only forms triangles with the next four brightest.
        // With minSampleSize 1 the only triangle per i is i, i+1, i+2.
        if ((candidates.length - 1) < jmax) {
          jmax = candidates.length - 1;
        }

        for (int j = i + 1; j < jmax; j++) {
          /*-----------------------------------------------------------------
           Set the maximum index to test for k
           -----------------------------------------------------------------*/
          int kmax = i + owner.settings.minSampleSize + 2;
          if (candidates.length < kmax) {
            kmax = candidates.length;
          }

          for (int k = j + 1; k < kmax; k++) {
            /*-------------------------------------------------------------
             Check to see if computeShapes is in cancelled state
             -------------------------------------------------------------*/
            if (isCancelled()) {
              candidates = null;
              auxPoints = null;
              points = null;
              return null;
            }

            /*-------------------------------------------------------------
             Load triples, containing the triple star indices as well as
             the side lengths.
             -------------------------------------------------------------*/
            triples[0][0] = (double) (k);
            triples[1][0] = (double) (k);
            triples[2][0] = (double) (j);
            triples[0][1] = (double) (j);
            triples[1][1] = (double) (i);
            triples[2][1] = (double) (i);
            triples[0][2] = distances[j][k];
            triples[1][2] = distances[i][k];
            triples[2][2] = distances[i][j];
            triples[0][3] = i;
            triples[1][3] = j;
            triples[2][3] = k;
            // After sorting, the last row decides the roles. Its two endpoints become the anchors
            // p and q, and its opposite vertex becomes r. Which side ends up last is fixed by
            // StartXComparator, so changing that comparator changes every descriptor and must
            // match how the trees were built.
            Arrays.sort(triples, new StartXComparator(this));
            // Column 3 of candidates stores a starCoords row number as a double. Both the
            // candidate index taken from the sorted row and the stored row number are cast back to
            // int here.
            int p = (int) (candidates[(int) (triples[2][0])][3]);
            int q = (int) (candidates[(int) (triples[2][1])][3]);
            int r = (int) (candidates[(int) (triples[2][3])][3]);
            controlPtsRI[0][0] = owner.starCoords[p][1];
            controlPtsRI[0][1] = owner.starCoords[p][2];
            controlPtsRI[1][0] = owner.starCoords[q][1];
            controlPtsRI[1][1] = owner.starCoords[q][2];
            // The anchors p and q are fitted to riTriangle. A null result skips this triangle in
            // both orientations, since everything below sits inside the non-null branch.
            double[] transformMatrix = TransformFitter.fitSimilarity(controlPtsRI,
                    riTriangle);
            if (transformMatrix != null) {
              controlPtsIdeal[0][0] = owner.starCoords[r][1];
              controlPtsIdeal[0][1] = owner.starCoords[r][2];
              // The transform is applied to r alone. The anchors need no mapped copy because their
              // targets are the fixed reference points.
              TransformFitter.applyAffine(transformMatrix, controlPtsIdeal,
                      testControlPts);
              mappedTri[0] = testControlPts[0][0];
              mappedTri[1] = testControlPts[0][1];
              mappedTri[2] = (double) p;
              mappedTri[3] = (double) r;
              mappedTri[4] = (double) q;

              if (owner.flipAllowed) {
                // The mirrored triangle keeps the same roles p, q and r but replaces each x with
                // imageWidth - x. For example, with imageWidth 2048 a star at x = 300 becomes 1748
                // while its y is unchanged. mappedTriR therefore carries the same indices as
                // mappedTri, and only its mapped coordinates differ.
                p = (int) (candidates[(int) (triples[2][0])][3]);
                q = (int) (candidates[(int) (triples[2][1])][3]);
                r = (int) (candidates[(int) (triples[2][3])][3]);
                controlPtsRI[0][0] = -1.0 * owner.starCoords[p][1] + owner.settings.imageWidth;
                controlPtsRI[0][1] = owner.starCoords[p][2];
                controlPtsRI[1][0] = -1.0 * owner.starCoords[q][1] + owner.settings.imageWidth;
                controlPtsRI[1][1] = owner.starCoords[q][2];
                transformMatrix = null;
                transformMatrix = TransformFitter.fitSimilarity(controlPtsRI,
                        riTriangle);
                if (transformMatrix == null) {
                  // A null mirrored fit ends work on this triple with continue, before any tree is
                  // searched for it.
                  continue;
                }
                controlPtsIdeal[0][0] = -1.0 * owner.starCoords[r][1] + owner.settings.imageWidth;
                controlPtsIdeal[0][1] = owner.starCoords[r][2];
                TransformFitter.applyAffine(transformMatrix, controlPtsIdeal,
                        testControlPts);
                mappedTriR[0] = testControlPts[0][0];
                mappedTriR[1] = testControlPts[0][1];
                mappedTriR[2] = (double) p;
                mappedTriR[3] = (double) r;
                mappedTriR[4] = (double) q;
              }
              // With sameCamera, the block's index offset by minLevel picks one tree and one
              // scale. An offset index at or beyond the tree count ends the whole triangle search
              // through the labelled break. That break still reaches the cleanup below and the
              // final progress of 100.
              if (owner.settings.sameCamera) {
                if ((index - owner.settings.minLevel) >= owner.settings.trees.size()) {
                  break triangleLoop;
                }
                KdTree tree = (KdTree) (owner.settings.trees.get(index - owner.settings.minLevel));
                // useScale = min(searchScale, owner.scales[index - minLevel]). For example, a
                // searchScale of 0.01 against a tree scale of 0.004 searches with 0.004.
                double useScale = searchScale;
                if (owner.scales[index - owner.settings.minLevel] < useScale) {
                  useScale = owner.scales[index - owner.settings.minLevel];
                }
                // Each returned row is read from column 2 onward as indices into
                // owner.settings.auxPoints, in the same vertex order as mappedTri's index columns.
                // A null result means the tree reported no hit, and the loop below is skipped.
                double[][] pairs = tree.pointsInBox(mappedTri, useScale);

                if (pairs != null) {
                  for (int o = 0; o < pairs.length; o++) {
                    // p is reused here as the vertex counter, so the star indices are read back
                    // from mappedTri columns 2 to 4 and rounded to int. beacons[v] and aux[v] then
                    // hold matching image and auxiliary coordinates for vertex v, in the order
                    // anchor p, r, anchor q.
                    for (p = 0; p < 3; p++) {
                      beacons[p][0] = owner.starCoords[(int) (Math.round(mappedTri[p + 2]))][1];
                      beacons[p][1] = owner.starCoords[(int) (Math.round(mappedTri[p + 2]))][2];
                      aux[p][0] = owner.settings.auxPoints[(int) (Math.round(pairs[o][p + 2]))][1];
                      aux[p][1] = owner.settings.auxPoints[(int) (Math.round(pairs[o][p + 2]))][2];
                    }
                    // addMatchedPair runs once per tree hit, so a single triangle can propose
                    // several transforms. Each proposal may add pairs and remove points from this
                    // worker's lists before the next one is tried.
                    addMatchedPair(beacons, aux);
                  }
                }
                pairs = null;
                if (owner.flipAllowed) {
                  pairs = tree.pointsInBox(mappedTriR, useScale);
                  if (pairs != null) {
                    for (int o = 0; o < pairs.length; o++) {
                      for (p = 0; p < 3; p++) {
                        beacons[p][0] = owner.starCoords[(int) (Math.round(mappedTriR[p + 2]))][1];
                        beacons[p][1] = owner.starCoords[(int) (Math.round(mappedTriR[p + 2]))][2];
                        aux[p][0] = owner.settings.auxPoints[(int) (Math.round(pairs[o][p + 2]))][1];
                        aux[p][1] = owner.settings.auxPoints[(int) (Math.round(pairs[o][p + 2]))][2];
                      }
                      addMatchedPair(beacons, aux);
                    }
                  }
                  pairs = null;
                }
                tree = null;
              } else {
                // Without sameCamera every tree is searched. Tree t, counted from 1, uses
                // owner.scales[t - 1], or the last scale once t exceeds the scales array, always
                // capped by searchScale. For example, three trees and two scales make the third
                // tree reuse scales[1].
                for (int treeIndex = 1; treeIndex <= owner.settings.trees.size(); treeIndex++) {
                  KdTree tree = (KdTree) (owner.settings.trees.get(treeIndex - 1));
                  double useScale = searchScale;
                  if (((treeIndex - 1)) < owner.scales.length) {
                    if (owner.scales[treeIndex - 1] < useScale) {
                      useScale = owner.scales[treeIndex - 1];
                    }
                  } else {
                    if (owner.scales[owner.scales.length - 1] < useScale) {
                      useScale = owner.scales[owner.scales.length - 1];
                    }
                  }
                  double[][] pairs = tree.pointsInBox(mappedTri, useScale);
                  if (pairs != null) {
                    for (int o = 0; o < pairs.length; o++) {
                      for (p = 0; p < 3; p++) {
                        beacons[p][0] = owner.starCoords[(int) (Math.round(mappedTri[p + 2]))][1];
                        beacons[p][1] = owner.starCoords[(int) (Math.round(mappedTri[p + 2]))][2];
                        aux[p][0] = owner.settings.auxPoints[(int) (Math.round(pairs[o][p + 2]))][1];
                        aux[p][1] = owner.settings.auxPoints[(int) (Math.round(pairs[o][p + 2]))][2];
                      }
                      addMatchedPair(beacons, aux);
                    }
                  }
                  pairs = null;
                  if (owner.flipAllowed) {
                    pairs = tree.pointsInBox(mappedTriR, useScale);
                    if (pairs != null) {
                      for (int o = 0; o < pairs.length; o++) {
                        for (p = 0; p < 3; p++) {
                          beacons[p][0] = owner.starCoords[(int) (Math.round(mappedTriR[p + 2]))][1];
                          beacons[p][1] = owner.starCoords[(int) (Math.round(mappedTriR[p + 2]))][2];
                          aux[p][0] = owner.settings.auxPoints[(int) (Math.round(pairs[o][p + 2]))][1];
                          aux[p][1] = owner.settings.auxPoints[(int) (Math.round(pairs[o][p + 2]))][2];
                        }
                        addMatchedPair(beacons, aux);
                      }
                    }
                    pairs = null;
                  }
                  tree = null;
                }
              }
            }
          }
        }

        /*--------------------------------------------------------------------
         Return if the task has been cancelled, otherwise update the progress
         --------------------------------------------------------------------*/
        if (isCancelled()) {
          candidates = null;
          auxPoints = null;
          points = null;
          return null;
        }
        // Progress climbs from 5 toward 99 as i advances through its candidates.length - 2 passes.
        // For example, with 10 candidates the last pass, i = 7, reports 5 + 8/8 × 94 = 99.
        setProgress(Math
                .min((int) (5.0d + (((double) (i + 1) / (candidates.length - 2.0d) * 94.0d))), 100));
      }
      /*------------------------------------------------------------------------
       Destroy ancillary matrices
       ------------------------------------------------------------------------*/
      controlPtsRI = null;
      controlPtsIdeal = null;
      testControlPts = null;
      riTriangle = null;
      triples = null;
      mappedTri = null;
      mappedTriR = null;
      // After the triangle loops finish, the per-block lists are dropped here. done also clears
      // them once the worker completes.
      candidates = null;
      distances = null;
      candidates = null;
      auxPoints = null;
      points = null;
    } /*----------------------------------------------------------------------
     Else if quadrilaterals are used to register the images decompose
     ----------------------------------------------------------------------*/ else if (owner.shapeType.equals("quadrilaterals")) {
      /*--------------------------------------------------------------------
       Create a registration reference of known size and orientation.
       --------------------------------------------------------------------*/
      double[][] riQuad = new double[2][2];
      // The quadrilateral branch follows the same scheme with two non-anchor vertices to map,
      // which is why controlPtsIdeal and testControlPts have two rows and beaconsX and auxX have
      // four.
      riQuad[0][0] = 0.0d;
      riQuad[0][1] = 0.0d;
      riQuad[1][0] = 1.0d;
      riQuad[1][1] = 1.0d;

      /*--------------------------------------------------------------------
       Create control points and transformed control points
       --------------------------------------------------------------------*/
      double[][] controlPtsRI = new double[2][2];
      double[][] controlPtsIdeal = new double[2][2];
      double[][] testControlPts = new double[2][2];
      double[][] beaconsX = new double[4][2];
      double[][] auxX = new double[4][2];

      /*------------------------------------------------------------------------
       Make sure we have at least four stars
       ------------------------------------------------------------------------*/
      if (isCancelled()) {
        candidates = null;
        auxPoints = null;
        points = null;
        return null;
      }
      setProgress(Math.min(2, 100));

      int count = 0;
      for (int i = 0; i < owner.starCoords.length; i++) {
        if ((owner.starCoords[i][1] > minX) & (owner.starCoords[i][1] < maxX) & (owner.starCoords[i][2] > minY) & (owner.starCoords[i][2] < maxY)) {
          count++;
        }
      }

      /*--------------------------------------------------------------------
       Cap the number of candidates at owner.settings.sampleCount.
       --------------------------------------------------------------------*/
      int combos = 0;
      if (count >= owner.settings.sampleCount) {
        combos = owner.settings.sampleCount;
      } else {
        combos = count;
      }
      // A quadrilateral needs four distinct candidates. With combos below four, the block yields
      // no pairs and returns early.
      if (combos < 4) {
        candidates = null;
        auxPoints = null;
        points = null;
        return null;
      }

      if (isCancelled()) {
        candidates = null;
        auxPoints = null;
        points = null;
        return null;
      }
      setProgress(Math.min(3, 100));

      // This uses the same top-N fill as the triangle branch: each in-block star takes the first
      // slot whose stored column-5 value is lower than its own, giving up to combos rows.
      candidates = new double[combos][4];
      for (int i = 0; i < owner.starCoords.length; i++) {
        if ((owner.starCoords[i][1] > minX) & (owner.starCoords[i][1] < maxX) & (owner.starCoords[i][2] > minY) & (owner.starCoords[i][2] < maxY)) {
          for (int j = 0; j < candidates.length; j++) {
            if (owner.starCoords[i][5] > candidates[j][0]) {
              candidates[j][0] = owner.starCoords[i][5];
              candidates[j][1] = owner.starCoords[i][1];
              candidates[j][2] = owner.starCoords[i][2];
              candidates[j][3] = i;
              break;
            }
          }
        }
      }

      /*------------------------------------------------------------------------
       Check to see if computeShapes is in cancelled state
       ------------------------------------------------------------------------*/
      if (isCancelled()) {
        candidates = null;
        auxPoints = null;
        points = null;
        return null;
      }
      setProgress(Math.min(4, 100));

      /*========================================================================
       Create and iterate over the series of ⁿC₄ combos.  First make array
       of distances between all pairs of points
       ========================================================================*/
      double deltaX = 0.0d;
      double deltaY = 0.0d;
      // Each of the six rows of quads is one vertex pair of the quadrilateral. Columns 0 and 1
      // hold the endpoints, column 2 their distance, and columns 3 and 4 the other two vertices.
      int nQuads = 6;
      double[][] quads = new double[nQuads][5];
      double[][] distances = new double[candidates.length][candidates.length];
      for (int i = 0; i < (distances.length - 1); i++) {
        for (int j = i + 1; j < distances.length; j++) {
          deltaX = candidates[j][1] - candidates[i][1];
          deltaY = candidates[j][2] - candidates[i][2];
          distances[i][j] = Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
        }
      }
      // mappedQuad holds the two mapped non-anchor vertices as x0, y0, x1, y1, followed by the
      // star indices p, s, r and q. That is the vertex order in which tree hits are read and
      // passed to addMatchedPair.
      double[] mappedQuad = new double[8];
      double[] mappedQuadR = null;
      if (owner.flipAllowed) {
        mappedQuadR = new double[8];
      }

      if (isCancelled()) {
        candidates = null;
        auxPoints = null;
        points = null;
        return null;
      }
      setProgress(Math.min(5, 100));

      quadLoop:
      for (int i = 0; i < (candidates.length - 3); i++) {
        /*--------------------------------------------------------------------
         Set the maximum index to test for j
         --------------------------------------------------------------------*/
        int jmax = i + 1 + owner.settings.minSampleSize;
        // The four loops keep every quadrilateral within candidates i through i + minSampleSize +
        // 2. The caps n - 2, n - 1 and n leave room for the later indices. For example, 6
        // candidates with minSampleSize 5 give i in 0..2 and, for i = 0, j up to 3, k up to 4 and
        // l up to 5.
        if ((candidates.length - 2) < jmax) {
          jmax = candidates.length - 2;
        }

        for (int j = i + 1; j < jmax; j++) {
          /*-----------------------------------------------------------------
           Set the maximum index to test for k
           -----------------------------------------------------------------*/
          int kmax = i + 2 + owner.settings.minSampleSize;
          if ((candidates.length - 1) < kmax) {
            kmax = candidates.length - 1;
          }

          for (int k = j + 1; k < kmax; k++) {
            int lmax = i + 3 + owner.settings.minSampleSize;
            if (candidates.length < lmax) {
              lmax = candidates.length;
            }

            for (int l = k + 1; l < lmax; l++) {
              /*-------------------------------------------------------------
               Check to see if computeShapes is in cancelled state
               -------------------------------------------------------------*/
              if (isCancelled()) {
                candidates = null;
                auxPoints = null;
                points = null;
                return null;
              }

              /*-------------------------------------------------------------
               Load quads, containing the quad star indices as well as
               the side lengths.
               -------------------------------------------------------------*/
              quads[0][0] = (double) (l);
              quads[1][0] = (double) (l);
              quads[2][0] = (double) (l);
              quads[3][0] = (double) (k);
              quads[4][0] = (double) (k);
              quads[5][0] = (double) (j);
              quads[0][1] = (double) (k);
              quads[1][1] = (double) (j);
              quads[2][1] = (double) (i);
              quads[3][1] = (double) (j);
              quads[4][1] = (double) (i);
              quads[5][1] = (double) (i);
              quads[0][2] = distances[k][l];
              quads[1][2] = distances[j][l];
              quads[2][2] = distances[i][l];
              quads[3][2] = distances[j][k];
              quads[4][2] = distances[i][k];
              quads[5][2] = distances[i][j];
              quads[0][3] = j;
              quads[1][3] = k;
              quads[2][3] = k;
              quads[3][3] = l;
              quads[4][3] = l;
              quads[5][3] = l;
              quads[0][4] = i;
              quads[1][4] = i;
              quads[2][4] = j;
              quads[3][4] = i;
              quads[4][4] = j;
              quads[5][4] = k;
              // After EndXComparator sorts the rows, the last row's endpoints become the anchors p
              // and q, and its other two vertices become s and r. The comparator therefore decides
              // which vertex pair anchors the descriptor.
              Arrays.sort(quads, new EndXComparator(this));
              int p = (int) (candidates[(int) (quads[5][0])][3]);
              int q = (int) (candidates[(int) (quads[5][1])][3]);
              int s = (int) (candidates[(int) (quads[5][3])][3]);
              int r = (int) (candidates[(int) (quads[5][4])][3]);
              controlPtsRI[0][0] = owner.starCoords[p][1];
              controlPtsRI[0][1] = owner.starCoords[p][2];
              controlPtsRI[1][0] = owner.starCoords[q][1];
              controlPtsRI[1][1] = owner.starCoords[q][2];
              double[] transformMatrix = TransformFitter.fitSimilarity(controlPtsRI,
                      riQuad);
              if (transformMatrix != null) {
                controlPtsIdeal[0][0] = owner.starCoords[s][1];
                controlPtsIdeal[0][1] = owner.starCoords[s][2];
                controlPtsIdeal[1][0] = owner.starCoords[r][1];
                controlPtsIdeal[1][1] = owner.starCoords[r][2];
                TransformFitter.applyAffine(transformMatrix, controlPtsIdeal,
                        testControlPts);
                // When the mapped x values of s and r sum to more than 1 in absolute value, both
                // points are reflected through (0.5, 0.5), and p and q swap, because that
                // reflection exchanges the targets (0,0) and (1,1). For example, (0.8, 0.3) and
                // (0.9, 0.6) sum to 1.7 and become (0.2, 0.7) and (0.1, 0.4).
                if (!(Math.abs(testControlPts[0][0] + testControlPts[1][0]) <= 1.0d)) {
                  testControlPts[0][0] = 1.0d - testControlPts[0][0];
                  testControlPts[0][1] = 1.0d - testControlPts[0][1];
                  testControlPts[1][0] = 1.0d - testControlPts[1][0];
                  testControlPts[1][1] = 1.0d - testControlPts[1][1];
                  q = (int) (candidates[(int) (quads[5][0])][3]);
                  p = (int) (candidates[(int) (quads[5][1])][3]);
                }
                // If the two mapped points are not in strictly increasing x order, they are sorted
                // by FirstValueComparator2 with their star indices carried in column 2. s, r and
                // testControlPts are then read back in the sorted order, so the query's
                // coordinates and indices stay paired.
                if (!(testControlPts[0][0] < testControlPts[1][0])) {
                  double[][] point22 = new double[2][3];
                  point22[0][0] = testControlPts[0][0];
                  point22[1][0] = testControlPts[1][0];
                  point22[0][1] = testControlPts[0][1];
                  point22[1][1] = testControlPts[1][1];
                  point22[0][2] = s;
                  point22[1][2] = r;
                  Arrays.sort(point22, new FirstValueComparator2(this));
                  s = (int) point22[0][2];
                  r = (int) point22[1][2];
                  testControlPts[0][0] = point22[0][0];
                  testControlPts[0][1] = point22[0][1];
                  testControlPts[1][0] = point22[1][0];
                  testControlPts[1][1] = point22[1][1];
                  point22 = null;
                }
                mappedQuad[0] = testControlPts[0][0];
                mappedQuad[1] = testControlPts[0][1];
                mappedQuad[2] = testControlPts[1][0];
                mappedQuad[3] = testControlPts[1][1];
                mappedQuad[4] = (double) p;
                mappedQuad[5] = (double) s;
                mappedQuad[6] = (double) r;
                mappedQuad[7] = (double) q;

                /*-----------------------------------------------------------------
                 Create a separate quad using the x-axis flipped image.
                 -----------------------------------------------------------------*/
                if (owner.flipAllowed) {
                  // The mirrored quadrilateral restarts from the roles given by the sorted rows,
                  // not from the swapped or reordered ones above. It then flips x as imageWidth -
                  // x before repeating the fit.
                  p = (int) (candidates[(int) (quads[5][0])][3]);
                  q = (int) (candidates[(int) (quads[5][1])][3]);
                  s = (int) (candidates[(int) (quads[5][3])][3]);
                  r = (int) (candidates[(int) (quads[5][4])][3]);
                  controlPtsRI[0][0] = -1.0 * owner.starCoords[p][1] + owner.settings.imageWidth;
                  controlPtsRI[0][1] = owner.starCoords[p][2];
                  controlPtsRI[1][0] = -1.0 * owner.starCoords[q][1] + owner.settings.imageWidth;
                  controlPtsRI[1][1] = owner.starCoords[q][2];
                  transformMatrix = null;
                  transformMatrix = TransformFitter.fitSimilarity(controlPtsRI,
                          riQuad);
                  if (transformMatrix == null) {
                    continue;
                  }
                  controlPtsIdeal[0][0] = -1.0 * owner.starCoords[s][1] + owner.settings.imageWidth;
                  controlPtsIdeal[0][1] = owner.starCoords[s][2];
                  controlPtsIdeal[1][0] = -1.0 * owner.starCoords[r][1] + owner.settings.imageWidth;
                  controlPtsIdeal[1][1] = owner.starCoords[r][2];
                  TransformFitter.applyAffine(transformMatrix, controlPtsIdeal,
                          testControlPts);
                  // The flipped quad gets the same canonicalisation but uses
                  // FlippedQuadStarComparator for the final ordering.
                  if (!(Math.abs(testControlPts[0][0] + testControlPts[1][0]) <= 1.0d)) {
                    testControlPts[0][0] = 1.0d - testControlPts[0][0];
                    testControlPts[0][1] = 1.0d - testControlPts[0][1];
                    testControlPts[1][0] = 1.0d - testControlPts[1][0];
                    testControlPts[1][1] = 1.0d - testControlPts[1][1];
                    q = (int) (candidates[(int) (quads[5][0])][3]);
                    p = (int) (candidates[(int) (quads[5][1])][3]);
                  }
                  if (!(testControlPts[0][0] < testControlPts[1][0])) {
                    double[][] point22 = new double[2][3];
                    point22[0][0] = testControlPts[0][0];
                    point22[1][0] = testControlPts[1][0];
                    point22[0][1] = testControlPts[0][1];
                    point22[1][1] = testControlPts[1][1];
                    point22[0][2] = s;
                    point22[1][2] = r;
                    Arrays.sort(point22, new FlippedQuadStarComparator(this));
                    s = (int) point22[0][2];
                    r = (int) point22[1][2];
                    testControlPts[0][0] = point22[0][0];
                    testControlPts[0][1] = point22[0][1];
                    testControlPts[1][0] = point22[1][0];
                    testControlPts[1][1] = point22[1][1];
                    point22 = null;
                  }
                  mappedQuadR[0] = testControlPts[0][0];
                  mappedQuadR[1] = testControlPts[0][1];
                  mappedQuadR[2] = testControlPts[1][0];
                  mappedQuadR[3] = testControlPts[1][1];
                  mappedQuadR[4] = (double) p;
                  mappedQuadR[5] = (double) s;
                  mappedQuadR[6] = (double) r;
                  mappedQuadR[7] = (double) q;
                }
                // This is the same single-tree choice as for triangles. Hits are read from columns
                // 4 to 7 as auxiliary indices for p, s, r and q.
                if (owner.settings.sameCamera) {
                  if ((index - owner.settings.minLevel) >= owner.settings.trees.size()) {
                    break quadLoop;
                  }
                  KdTree tree = (KdTree) (owner.settings.trees.get(index - owner.settings.minLevel));
                  double useScale = searchScale;
                  if (owner.scales[index - owner.settings.minLevel] < useScale) {
                    useScale = owner.scales[index - owner.settings.minLevel];
                  }
                  double[][] pairs = tree.pointsInBox(mappedQuad, useScale);

                  if (pairs != null) {
                    for (int o = 0; o < pairs.length; o++) {
                      // p becomes the vertex counter again, so the indices come from mappedQuad
                      // columns 4 to 7. Four vertex pairs send addMatchedPair down its homography
                      // path.
                      for (p = 0; p < 4; p++) {
                        beaconsX[p][0] = owner.starCoords[(int) (Math.round(mappedQuad[p + 4]))][1];
                        beaconsX[p][1] = owner.starCoords[(int) (Math.round(mappedQuad[p + 4]))][2];
                        auxX[p][0] = owner.settings.auxPoints[(int) (Math.round(pairs[o][p + 4]))][1];
                        auxX[p][1] = owner.settings.auxPoints[(int) (Math.round(pairs[o][p + 4]))][2];
                      }
                      addMatchedPair(beaconsX, auxX);
                    }
                  }
                  pairs = null;
                  if (owner.flipAllowed) {
                    pairs = tree.pointsInBox(mappedQuadR, useScale);
                    if (pairs != null) {
                      for (int o = 0; o < pairs.length; o++) {
                        for (p = 0; p < 4; p++) {
                          beaconsX[p][0] = owner.starCoords[(int) (Math.round(mappedQuadR[p + 4]))][1];
                          beaconsX[p][1] = owner.starCoords[(int) (Math.round(mappedQuadR[p + 4]))][2];
                          auxX[p][0] = owner.settings.auxPoints[(int) (Math.round(pairs[o][p + 4]))][1];
                          auxX[p][1] = owner.settings.auxPoints[(int) (Math.round(pairs[o][p + 4]))][2];
                        }
                        addMatchedPair(beaconsX, auxX);
                      }
                    }
                    pairs = null;
                  }
                  tree = null;
                } else {
                  // Every tree is searched, using the same per-tree scale rule as in the triangle
                  // branch, with the unflipped query first and then the mirrored one.
                  for (int treeIndex = 1; treeIndex <= owner.settings.trees.size(); treeIndex++) {
                    KdTree tree = (KdTree) (owner.settings.trees.get(treeIndex - 1));
                    double useScale = searchScale;
                    if (((treeIndex - 1)) < owner.scales.length) {
                      if (owner.scales[treeIndex - 1] < useScale) {
                        useScale = owner.scales[treeIndex - 1];
                      }
                    } else {
                      if (owner.scales[owner.scales.length - 1] < useScale) {
                        useScale = owner.scales[owner.scales.length - 1];
                      }
                    }
                    double[][] pairs = tree.pointsInBox(mappedQuad, useScale);
                    if (pairs != null) {
                      for (int o = 0; o < pairs.length; o++) {
                        for (p = 0; p < 4; p++) {
                          beaconsX[p][0] = owner.starCoords[(int) (Math.round(mappedQuad[p + 4]))][1];
                          beaconsX[p][1] = owner.starCoords[(int) (Math.round(mappedQuad[p + 4]))][2];
                          auxX[p][0] = owner.settings.auxPoints[(int) (Math.round(pairs[o][p + 4]))][1];
                          auxX[p][1] = owner.settings.auxPoints[(int) (Math.round(pairs[o][p + 4]))][2];
                        }
                        addMatchedPair(beaconsX, auxX);
                      }
                    }
                    pairs = null;
                    if (owner.flipAllowed) {
                      pairs = tree.pointsInBox(mappedQuadR, useScale);
                      if (pairs != null) {
                        for (int o = 0; o < pairs.length; o++) {
                          for (p = 0; p < 4; p++) {
                            beaconsX[p][0] = owner.starCoords[(int) (Math.round(mappedQuadR[p + 4]))][1];
                            beaconsX[p][1] = owner.starCoords[(int) (Math.round(mappedQuadR[p + 4]))][2];
                            auxX[p][0] = owner.settings.auxPoints[(int) (Math.round(pairs[o][p + 4]))][1];
                            auxX[p][1] = owner.settings.auxPoints[(int) (Math.round(pairs[o][p + 4]))][2];
                          }
                          addMatchedPair(beaconsX, auxX);
                        }
                      }
                      pairs = null;
                    }
                    tree = null;
                  }
                }
              }
            }
          }
        }

        /*--------------------------------------------------------------------
         Return if the task has been cancelled, otherwise update the progress
         --------------------------------------------------------------------*/
        if (isCancelled()) {
          candidates = null;
          auxPoints = null;
          points = null;
          return null;
        }
        // The divisor candidates.length - 3 is the outer loop's pass count. For example, 8
        // candidates give i = 0..4 and a final report of 5 + 5/5 × 94 = 99.
        setProgress(Math.min((int) (5.0d + (((double) (i + 1) / (candidates.length - 3.0d) * 94.0d))), 100));
      }
      /*------------------------------------------------------------------------
       Destroy ancillary matrices
       ------------------------------------------------------------------------*/
      controlPtsRI = null;
      controlPtsIdeal = null;
      testControlPts = null;
      riQuad = null;
      quads = null;
      mappedQuad = null;
      mappedQuadR = null;
      candidates = null;
      distances = null;
      candidates = null;
      auxPoints = null;
      points = null;
    } /*----------------------------------------------------------------------
     Else if pentagons are used to register the images decompose
     ----------------------------------------------------------------------*/ else if (owner.shapeType.equals("pentagons")) {
      /*--------------------------------------------------------------------
       Create a registration reference of known size and orientation.
       --------------------------------------------------------------------*/
      double[][] riPentagon = new double[2][2];
      // Pentagons follow the quadrilateral scheme with three mapped non-anchor vertices, hence the
      // three-row control arrays and five-row vertex arrays.
      riPentagon[0][0] = 0.0d;
      riPentagon[0][1] = 0.0d;
      riPentagon[1][0] = 1.0d;
      riPentagon[1][1] = 1.0d;

      /*--------------------------------------------------------------------
       Create control points and transformed control points
       --------------------------------------------------------------------*/
      double[][] controlPtsRI = new double[2][2];
      double[][] controlPtsIdeal = new double[3][2];
      double[][] testControlPts = new double[3][2];
      double[][] beaconsX = new double[5][2];
      double[][] auxX = new double[5][2];

      /*------------------------------------------------------------------------
       Make sure we have at least five stars
       ------------------------------------------------------------------------*/
      if (isCancelled()) {
        candidates = null;
        auxPoints = null;
        points = null;
        return null;
      }
      setProgress(Math.min(2, 100));

      int count = 0;
      for (int i = 0; i < owner.starCoords.length; i++) {
        if ((owner.starCoords[i][1] > minX) & (owner.starCoords[i][1] < maxX) & (owner.starCoords[i][2] > minY) & (owner.starCoords[i][2] < maxY)) {
          count++;
        }
      }

      /*--------------------------------------------------------------------
       Cap the number of candidates at owner.settings.sampleCount.
       --------------------------------------------------------------------*/
      int combos = 0;
      if (count >= owner.settings.sampleCount) {
        combos = owner.settings.sampleCount;
      } else {
        combos = count;
      }
      // A pentagon needs five distinct candidates, so fewer than five ends the block early.
      if (combos < 5) {
        candidates = null;
        auxPoints = null;
        points = null;
        return null;
      }

      if (isCancelled()) {
        candidates = null;
        auxPoints = null;
        points = null;
        return null;
      }
      setProgress(Math.min(3, 100));

      candidates = new double[combos][4];
      for (int i = 0; i < owner.starCoords.length; i++) {
        if ((owner.starCoords[i][1] > minX) & (owner.starCoords[i][1] < maxX) & (owner.starCoords[i][2] > minY) & (owner.starCoords[i][2] < maxY)) {
          for (int j = 0; j < candidates.length; j++) {
            if (owner.starCoords[i][5] > candidates[j][0]) {
              candidates[j][0] = owner.starCoords[i][5];
              candidates[j][1] = owner.starCoords[i][1];
              candidates[j][2] = owner.starCoords[i][2];
              candidates[j][3] = i;
              break;
            }
          }
        }
      }

      /*------------------------------------------------------------------------
       Check to see if computeShapes is in cancelled state
       ------------------------------------------------------------------------*/
      if (isCancelled()) {
        candidates = null;
        auxPoints = null;
        points = null;
        return null;
      }
      setProgress(Math.min(4, 100));

      /*========================================================================
       Create and iterate over the series of ⁿC₅ combos.  First make array
       of distances between all pairs of points
       ========================================================================*/
      double deltaX = 0.0d;
      double deltaY = 0.0d;
      // Each of the ten rows of pentagons is one vertex pair. Columns 0 and 1 hold the endpoints,
      // column 2 their distance, and columns 3 to 5 the other three vertices.
      int nPentagons = 10;
      double[][] pentagons = new double[nPentagons][6];
      // In this branch p is shared across all pentagons. It is reassigned from the sorted rows
      // before each use, since the hit loops below overwrite it as a counter.
      int p = 0;
      double[][] distances = new double[candidates.length][candidates.length];
      for (int i = 0; i < (distances.length - 1); i++) {
        for (int j = i + 1; j < distances.length; j++) {
          deltaX = candidates[j][1] - candidates[i][1];
          deltaY = candidates[j][2] - candidates[i][2];
          distances[i][j] = Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
        }
      }
      // mappedPentagon holds the three mapped points as x, y pairs in columns 0 to 5, then the
      // indices p, r, s, t and q in columns 6 to 10.
      double[] mappedPentagon = new double[11];
      double[] mappedPentagonR = null;
      if (owner.flipAllowed) {
        mappedPentagonR = new double[11];
      }

      if (isCancelled()) {
        candidates = null;
        auxPoints = null;
        points = null;
        return null;
      }
      setProgress(Math.min(5, 100));

      pentagonLoop:
      for (int i = 0; i < (candidates.length - 4); i++) {
        /*--------------------------------------------------------------------
         Set the maximum index to test for j
         --------------------------------------------------------------------*/
        int jmax = i + 1 + owner.settings.minSampleSize;
        // The five loops keep every pentagon within candidates i through i + minSampleSize + 3.
        // With minSampleSize 1, each i yields exactly one pentagon, the five consecutive
        // candidates i to i + 4.
        if ((candidates.length - 3) < jmax) {
          jmax = candidates.length - 3;
        }

        for (int j = i + 1; j < jmax; j++) {
          /*-----------------------------------------------------------------
           Set the maximum index to test for k
           -----------------------------------------------------------------*/
          int kmax = i + 2 + owner.settings.minSampleSize;
          if ((candidates.length - 2) < kmax) {
            kmax = candidates.length - 2;
          }

          for (int k = j + 1; k < kmax; k++) {
            int lmax = i + 3 + owner.settings.minSampleSize;
            if ((candidates.length - 1) < lmax) {
              lmax = candidates.length - 1;
            }

            for (int l = k + 1; l < lmax; l++) {
              int mmax = i + 4 + owner.settings.minSampleSize;
              if (candidates.length < mmax) {
                mmax = candidates.length;
              }
              for (int m = l + 1; m < mmax; m++) {
                /*-------------------------------------------------------------
                 Check to see if computeShapes is in cancelled state
                 -------------------------------------------------------------*/
                if (isCancelled()) {
                  candidates = null;
                  auxPoints = null;
                  points = null;
                  return null;
                }

                /*-------------------------------------------------------------
                 Load pentagons, containing the pentagon star indices as well
                 as the side lengths.
                 -------------------------------------------------------------*/
                pentagons[0][0] = (double) (m);
                pentagons[1][0] = (double) (m);
                pentagons[2][0] = (double) (m);
                pentagons[3][0] = (double) (m);
                pentagons[4][0] = (double) (l);
                pentagons[5][0] = (double) (l);
                pentagons[6][0] = (double) (l);
                pentagons[7][0] = (double) (k);
                pentagons[8][0] = (double) (k);
                pentagons[9][0] = (double) (j);
                pentagons[0][1] = (double) (l);
                pentagons[1][1] = (double) (k);
                pentagons[2][1] = (double) (j);
                pentagons[3][1] = (double) (i);

                pentagons[4][1] = (double) (k);
                pentagons[5][1] = (double) (j);
                pentagons[6][1] = (double) (i);

                pentagons[7][1] = (double) (j);
                pentagons[8][1] = (double) (i);

                pentagons[9][1] = (double) (i);
                pentagons[0][2] = distances[l][m];
                pentagons[1][2] = distances[k][m];
                pentagons[2][2] = distances[j][m];
                pentagons[3][2] = distances[i][m];

                pentagons[4][2] = distances[k][l];
                pentagons[5][2] = distances[j][l];
                pentagons[6][2] = distances[i][l];

                pentagons[7][2] = distances[j][k];
                pentagons[8][2] = distances[i][k];

                pentagons[9][2] = distances[i][j];
                pentagons[0][3] = (double) (k);
                pentagons[1][3] = (double) (l);
                pentagons[2][3] = (double) (l);
                pentagons[3][3] = (double) (l);

                pentagons[4][3] = (double) (m);
                pentagons[5][3] = (double) (m);
                pentagons[6][3] = (double) (m);

                pentagons[7][3] = (double) (m);
                pentagons[8][3] = (double) (m);

                pentagons[9][3] = (double) (m);

                pentagons[0][4] = (double) (j);
                pentagons[1][4] = (double) (j);
                pentagons[2][4] = (double) (k);
                pentagons[3][4] = (double) (k);

                pentagons[4][4] = (double) (j);
                pentagons[5][4] = (double) (k);
                pentagons[6][4] = (double) (k);
                pentagons[7][4] = (double) (l);
                pentagons[8][4] = (double) (l);

                pentagons[9][4] = (double) (l);

                pentagons[0][5] = (double) (i);
                pentagons[1][5] = (double) (i);
                pentagons[2][5] = (double) (i);
                pentagons[3][5] = (double) (j);

                pentagons[4][5] = (double) (i);
                pentagons[5][5] = (double) (i);
                pentagons[6][5] = (double) (j);

                pentagons[7][5] = (double) (i);
                pentagons[8][5] = (double) (j);

                pentagons[9][5] = (double) (k);

                // After ThirdValueComparator2 sorts the rows, the last row gives the anchors p and
                // q from columns 0 and 1, and the other vertices r, s and t from columns 3 to 5.
                Arrays.sort(pentagons, new ThirdValueComparator2(this));
                p = (int) (candidates[(int) (pentagons[9][0])][3]);
                int q = (int) (candidates[(int) (pentagons[9][1])][3]);
                int r = (int) (candidates[(int) (pentagons[9][3])][3]);
                int s = (int) (candidates[(int) (pentagons[9][4])][3]);
                int t = (int) (candidates[(int) (pentagons[9][5])][3]);
                controlPtsRI[0][0] = owner.starCoords[p][1];
                controlPtsRI[0][1] = owner.starCoords[p][2];
                controlPtsRI[1][0] = owner.starCoords[q][1];
                controlPtsRI[1][1] = owner.starCoords[q][2];
                double[] transformMatrix = TransformFitter.fitSimilarity(controlPtsRI,
                        riPentagon);
                if (transformMatrix != null) {
                  controlPtsIdeal[0][0] = owner.starCoords[r][1];
                  controlPtsIdeal[0][1] = owner.starCoords[r][2];
                  controlPtsIdeal[1][0] = owner.starCoords[s][1];
                  controlPtsIdeal[1][1] = owner.starCoords[s][2];
                  controlPtsIdeal[2][0] = owner.starCoords[t][1];
                  controlPtsIdeal[2][1] = owner.starCoords[t][2];
                  TransformFitter.applyAffine(transformMatrix, controlPtsIdeal,
                          testControlPts);
                  // With three mapped points the reflection threshold is 1.5 instead of 1. For
                  // example, x values 0.9, 0.7 and 0.4 sum to 2.0, so all three points become 1
                  // minus each coordinate (x values 0.1, 0.3, 0.6) and p and q swap.
                  if (!(Math.abs(testControlPts[0][0] + testControlPts[1][0] + testControlPts[2][0]) <= 1.5d)) {
                    testControlPts[0][0] = 1.0d - testControlPts[0][0];
                    testControlPts[0][1] = 1.0d - testControlPts[0][1];
                    testControlPts[1][0] = 1.0d - testControlPts[1][0];
                    testControlPts[1][1] = 1.0d - testControlPts[1][1];
                    testControlPts[2][0] = 1.0d - testControlPts[2][0];
                    testControlPts[2][1] = 1.0d - testControlPts[2][1];
                    q = (int) (candidates[(int) (pentagons[9][0])][3]);
                    p = (int) (candidates[(int) (pentagons[9][1])][3]);
                  }
                  // Unless x strictly increases across the three points, PentagonStarComparator
                  // reorders them with r, s and t carried in column 2, and both the indices and
                  // the coordinates are read back in that order.
                  if (!(testControlPts[0][0] < testControlPts[1][0]) || !(testControlPts[1][0] < testControlPts[2][0])) {
                    double[][] firstValue = new double[3][3];
                    firstValue[0][0] = testControlPts[0][0];
                    firstValue[1][0] = testControlPts[1][0];
                    firstValue[2][0] = testControlPts[2][0];
                    firstValue[0][1] = testControlPts[0][1];
                    firstValue[1][1] = testControlPts[1][1];
                    firstValue[2][1] = testControlPts[2][1];
                    firstValue[0][2] = r;
                    firstValue[1][2] = s;
                    firstValue[2][2] = t;
                    Arrays.sort(firstValue, new PentagonStarComparator(this));
                    r = (int) firstValue[0][2];
                    s = (int) firstValue[1][2];
                    t = (int) firstValue[2][2];
                    testControlPts[0][0] = firstValue[0][0];
                    testControlPts[0][1] = firstValue[0][1];
                    testControlPts[1][0] = firstValue[1][0];
                    testControlPts[1][1] = firstValue[1][1];
                    testControlPts[2][0] = firstValue[2][0];
                    testControlPts[2][1] = firstValue[2][1];
                    firstValue = null;
                  }

                  mappedPentagon[0] = testControlPts[0][0];
                  mappedPentagon[1] = testControlPts[0][1];
                  mappedPentagon[2] = testControlPts[1][0];
                  mappedPentagon[3] = testControlPts[1][1];
                  mappedPentagon[4] = testControlPts[2][0];
                  mappedPentagon[5] = testControlPts[2][1];
                  mappedPentagon[6] = (double) p;
                  mappedPentagon[7] = (double) r;
                  mappedPentagon[8] = (double) s;
                  mappedPentagon[9] = (double) t;
                  mappedPentagon[10] = (double) q;

                  /*-----------------------------------------------------------------
                   Create a separate pentagon using the x-axis flipped image.
                   -----------------------------------------------------------------*/
                  if (owner.flipAllowed) {
                    // The mirrored pentagon reloads p, q, r, s and t from the sorted rows, undoing
                    // the swap and reorder above, then fits and canonicalises the x-flipped points
                    // in the same way. The final reorder uses FlippedPentagonStarComparator.
                    p = (int) (candidates[(int) (pentagons[9][0])][3]);
                    q = (int) (candidates[(int) (pentagons[9][1])][3]);
                    r = (int) (candidates[(int) (pentagons[9][3])][3]);
                    s = (int) (candidates[(int) (pentagons[9][4])][3]);
                    t = (int) (candidates[(int) (pentagons[9][5])][3]);
                    controlPtsRI[0][0] = -1.0 * owner.starCoords[p][1] + owner.settings.imageWidth;
                    controlPtsRI[0][1] = owner.starCoords[p][2];
                    controlPtsRI[1][0] = -1.0 * owner.starCoords[q][1] + owner.settings.imageWidth;
                    controlPtsRI[1][1] = owner.starCoords[q][2];
                    transformMatrix = null;
                    transformMatrix = TransformFitter.fitSimilarity(controlPtsRI,
                            riPentagon);
                    if (transformMatrix == null) {
                      // A null mirrored fit moves straight to the next m with this pentagon
                      // unsearched.
                      continue;
                    }
                    controlPtsIdeal[0][0] = -1.0 * owner.starCoords[r][1] + owner.settings.imageWidth;
                    controlPtsIdeal[0][1] = owner.starCoords[r][2];
                    controlPtsIdeal[1][0] = -1.0 * owner.starCoords[s][1] + owner.settings.imageWidth;
                    controlPtsIdeal[1][1] = owner.starCoords[s][2];
                    controlPtsIdeal[2][0] = -1.0 * owner.starCoords[t][1] + owner.settings.imageWidth;
                    controlPtsIdeal[2][1] = owner.starCoords[t][2];
                    TransformFitter.applyAffine(transformMatrix, controlPtsIdeal,
                            testControlPts);
                    if (!(Math.abs(testControlPts[0][0] + testControlPts[1][0] + testControlPts[2][0]) <= 1.5d)) {
                      testControlPts[0][0] = 1.0d - testControlPts[0][0];
                      testControlPts[0][1] = 1.0d - testControlPts[0][1];
                      testControlPts[1][0] = 1.0d - testControlPts[1][0];
                      testControlPts[1][1] = 1.0d - testControlPts[1][1];
                      testControlPts[2][0] = 1.0d - testControlPts[2][0];
                      testControlPts[2][1] = 1.0d - testControlPts[2][1];
                      q = (int) (candidates[(int) (pentagons[9][0])][3]);
                      p = (int) (candidates[(int) (pentagons[9][1])][3]);
                    }
                    if (!(testControlPts[0][0] < testControlPts[1][0]) || !(testControlPts[1][0] < testControlPts[2][0])) {
                      double[][] firstValue = new double[3][3];
                      firstValue[0][0] = testControlPts[0][0];
                      firstValue[1][0] = testControlPts[1][0];
                      firstValue[2][0] = testControlPts[2][0];
                      firstValue[0][1] = testControlPts[0][1];
                      firstValue[1][1] = testControlPts[1][1];
                      firstValue[2][1] = testControlPts[2][1];
                      firstValue[0][2] = r;
                      firstValue[1][2] = s;
                      firstValue[2][2] = t;
                      Arrays.sort(firstValue, new FlippedPentagonStarComparator(this));
                      r = (int) firstValue[0][2];
                      s = (int) firstValue[1][2];
                      t = (int) firstValue[2][2];
                      testControlPts[0][0] = firstValue[0][0];
                      testControlPts[0][1] = firstValue[0][1];
                      testControlPts[1][0] = firstValue[1][0];
                      testControlPts[1][1] = firstValue[1][1];
                      testControlPts[2][0] = firstValue[2][0];
                      testControlPts[2][1] = firstValue[2][1];
                      firstValue = null;
                    }
                    mappedPentagonR[0] = testControlPts[0][0];
                    mappedPentagonR[1] = testControlPts[0][1];
                    mappedPentagonR[2] = testControlPts[1][0];
                    mappedPentagonR[3] = testControlPts[1][1];
                    mappedPentagonR[4] = testControlPts[2][0];
                    mappedPentagonR[5] = testControlPts[2][1];
                    mappedPentagonR[6] = (double) p;
                    mappedPentagonR[7] = (double) r;
                    mappedPentagonR[8] = (double) s;
                    mappedPentagonR[9] = (double) t;
                    mappedPentagonR[10] = (double) q;
                  }
                  // This is the same single-tree choice as in the other branches. Hits are read
                  // from columns 6 to 10 as auxiliary indices for p, r, s, t and q.
                  if (owner.settings.sameCamera) {
                    if ((index - owner.settings.minLevel) >= owner.settings.trees.size()) {
                      break pentagonLoop;
                    }
                    KdTree tree = (KdTree) (owner.settings.trees.get(index - owner.settings.minLevel));
                    double useScale = searchScale;
                    if (owner.scales[index - owner.settings.minLevel] < useScale) {
                      useScale = owner.scales[index - owner.settings.minLevel];
                    }
                    double[][] pairs = tree.pointsInBox(mappedPentagon, useScale);

                    if (pairs != null) {
                      for (int o = 0; o < pairs.length; o++) {
                        // The vertex counter overwrites the shared p. The next pentagon reloads p
                        // from its sorted rows before using it, so the query's indices come from
                        // mappedPentagon here.
                        for (p = 0; p < 5; p++) {
                          beaconsX[p][0] = owner.starCoords[(int) (Math.round(mappedPentagon[p + 6]))][1];
                          beaconsX[p][1] = owner.starCoords[(int) (Math.round(mappedPentagon[p + 6]))][2];
                          auxX[p][0] = owner.settings.auxPoints[(int) (Math.round(pairs[o][p + 6]))][1];
                          auxX[p][1] = owner.settings.auxPoints[(int) (Math.round(pairs[o][p + 6]))][2];
                        }
                        addMatchedPair(beaconsX, auxX);
                      }
                    }
                    pairs = null;
                    if (owner.flipAllowed) {
                      pairs = tree.pointsInBox(mappedPentagonR, useScale);
                      if (pairs != null) {
                        for (int o = 0; o < pairs.length; o++) {
                          for (p = 0; p < 5; p++) {
                            beaconsX[p][0] = owner.starCoords[(int) (Math.round(mappedPentagonR[p + 6]))][1];
                            beaconsX[p][1] = owner.starCoords[(int) (Math.round(mappedPentagonR[p + 6]))][2];
                            auxX[p][0] = owner.settings.auxPoints[(int) (Math.round(pairs[o][p + 6]))][1];
                            auxX[p][1] = owner.settings.auxPoints[(int) (Math.round(pairs[o][p + 6]))][2];
                          }
                          addMatchedPair(beaconsX, auxX);
                        }
                      }
                      pairs = null;
                    }
                    tree = null;
                  } else {
                    for (int treeIndex = 1; treeIndex <= owner.settings.trees.size(); treeIndex++) {
                      KdTree tree = (KdTree) (owner.settings.trees.get(treeIndex - 1));
                      double useScale = searchScale;
                      if (((treeIndex - 1)) < owner.scales.length) {
                        if (owner.scales[treeIndex - 1] < useScale) {
                          useScale = owner.scales[treeIndex - 1];
                        }
                      } else {
                        if (owner.scales[owner.scales.length - 1] < useScale) {
                          useScale = owner.scales[owner.scales.length - 1];
                        }
                      }
                      double[][] pairs = tree.pointsInBox(mappedPentagon, useScale);

                      if (pairs != null) {
                        for (int o = 0; o < pairs.length; o++) {
                          for (p = 0; p < 5; p++) {
                            beaconsX[p][0] = owner.starCoords[(int) (Math.round(mappedPentagon[p + 6]))][1];
                            beaconsX[p][1] = owner.starCoords[(int) (Math.round(mappedPentagon[p + 6]))][2];
                            auxX[p][0] = owner.settings.auxPoints[(int) (Math.round(pairs[o][p + 6]))][1];
                            auxX[p][1] = owner.settings.auxPoints[(int) (Math.round(pairs[o][p + 6]))][2];
                          }
                          addMatchedPair(beaconsX, auxX);
                        }
                      }
                      pairs = null;
                      if (owner.flipAllowed) {
                        pairs = tree.pointsInBox(mappedPentagonR, useScale);
                        if (pairs != null) {
                          for (int o = 0; o < pairs.length; o++) {
                            for (p = 0; p < 5; p++) {
                              beaconsX[p][0] = owner.starCoords[(int) (Math.round(mappedPentagonR[p + 6]))][1];
                              beaconsX[p][1] = owner.starCoords[(int) (Math.round(mappedPentagonR[p + 6]))][2];
                              auxX[p][0] = owner.settings.auxPoints[(int) (Math.round(pairs[o][p + 6]))][1];
                              auxX[p][1] = owner.settings.auxPoints[(int) (Math.round(pairs[o][p + 6]))][2];
                            }
                            addMatchedPair(beaconsX, auxX);
                          }
                        }
                        pairs = null;
                      }
                      tree = null;
                    }
                  }
                }
              }
            }
          }
        }

        /*--------------------------------------------------------------------
         Return if the task has been cancelled, otherwise update the progress
         --------------------------------------------------------------------*/
        if (isCancelled()) {
          candidates = null;
          auxPoints = null;
          points = null;
          return null;
        }
        // The divisor candidates.length - 4 equals the number of outer passes, so the last pass
        // reports 99. For example, 9 candidates give i = 0..4 and 5 + 5/5 × 94 = 99.
        setProgress(Math.min((int) (5.0d + (((double) (i + 1) / (candidates.length - 4.0d) * 94.0d))), 100));
      }
      /*------------------------------------------------------------------------
       Destroy ancillary matrices
       ------------------------------------------------------------------------*/
      controlPtsRI = null;
      controlPtsIdeal = null;
      testControlPts = null;
      riPentagon = null;
      pentagons = null;
      mappedPentagon = null;
      mappedPentagonR = null;
      candidates = null;
      distances = null;
      candidates = null;
      auxPoints = null;
      points = null;
    }
    // This is reached after any completed branch, and also when owner.shapeType names none of the
    // three shapes. In that last case no shapes are built and points and auxPoints stay filled
    // until done.
    setProgress(Math.min(100, 100));
    return null;
  }

  /**
   * SwingWorker calls done on the event dispatch thread once doInBackground ends or the worker is
   * cancelled. get rethrows a failure from computeShapes as ExecutionException, which is shown
   * through WorkerErrorDialog with a fixed task label, while interruption and cancellation are
   * passed over.
   */
  @Override
  public void done() {
    /*------------------------------------------------------------------------
     Report any exceptions that might have been thrown.
     ------------------------------------------------------------------------*/
    try {
      get();
    } catch (InterruptedException ignore) {
    } catch (ExecutionException e) {
      WorkerErrorDialog.showWorkerError(e, new String("CreateRegistrationDescriptorsInBlockTask"));
    } catch (CancellationException e) {
    }
    /*------------------------------------------------------------------------
     Clear variables.
     ------------------------------------------------------------------------*/
    candidates = null;
    auxPoints = null;
    points = null;
  }

  /*---------------------------------------------------------------------------
   Add star pairs to owner.starPairs if they are verified by the shape
   ---------------------------------------------------------------------------*/
  private void addMatchedPair(double[][] beacons, double[][] aux) {
    /*------------------------------------------------------------------------
     Use TransformFitter.fitAffine or HomographyUtil.estimateHomography to estimate the transformation matrix,
     depending on the number of points.
     ------------------------------------------------------------------------*/
    double[][] tFormMatrix = null;
    // The method turns one tree hit into accepted star pairs in stages, any of which may return
    // early. It fits a transform, bounds the block's projection, gathers nearby auxiliary and
    // reference points, matches them, prunes, runs selectInliers, and records the winners. beacons
    // and aux are corresponding vertices, image side and auxiliary side.
    if (beacons.length < 4) {
      double[] transformMatrix = TransformFitter.fitAffine(beacons, aux);
      if (transformMatrix == null) {
        return;
      }
      // The six affine coefficients fill the top two rows in order, and the bottom row becomes (0,
      // 0, 1). Both paths can therefore go through applyHomographyPoint; for example {a, b, c, d,
      // e, f} becomes [[a, b, c], [d, e, f], [0, 0, 1]].
      tFormMatrix = new double[3][3];
      tFormMatrix[0][0] = transformMatrix[0];
      tFormMatrix[0][1] = transformMatrix[1];
      tFormMatrix[0][2] = transformMatrix[2];
      tFormMatrix[1][0] = transformMatrix[3];
      tFormMatrix[1][1] = transformMatrix[4];
      tFormMatrix[1][2] = transformMatrix[5];
      tFormMatrix[2][2] = 1.0;
      transformMatrix = null;
    } /*------------------------------------------------------------------------
     If there are at least four points use HomographyUtil.estimateHomography.
     ------------------------------------------------------------------------*/ else {
      tFormMatrix = HomographyUtil.estimateHomography(beacons, aux);
      if (tFormMatrix == null) {
        return;
      }
    }
    double[] corner = new double[2];
    double[] transformedCorner = new double[2];
    double[][] transformedCorners = new double[4][2];
    // The four block corners are projected in the order (minX, minY), (minX, maxY), (maxX, minY),
    // (maxX, maxY). A fresh transformedCorner array is allocated for each corner because
    // transformedCorners keeps a reference to every one.
    corner[0] = (double) minX;
    corner[1] = (double) minY;
    HomographyUtil.applyHomographyPoint(tFormMatrix, corner, transformedCorner);
    transformedCorners[0] = transformedCorner;
    transformedCorner = new double[2];
    corner[0] = (double) minX;
    corner[1] = (double) maxY;
    HomographyUtil.applyHomographyPoint(tFormMatrix, corner, transformedCorner);
    transformedCorners[1] = transformedCorner;
    transformedCorner = new double[2];
    corner[0] = (double) maxX;
    corner[1] = (double) minY;
    HomographyUtil.applyHomographyPoint(tFormMatrix, corner, transformedCorner);
    transformedCorners[2] = transformedCorner;
    transformedCorner = new double[2];
    corner[0] = (double) maxX;
    corner[1] = (double) maxY;
    HomographyUtil.applyHomographyPoint(tFormMatrix, corner, transformedCorner);
    transformedCorners[3] = transformedCorner;
    transformedCorner = null;
    corner = null;
    // The extremes start at Integer.MAX_VALUE and 0. If every projected x is negative, the maximum
    // therefore stays 0 and clipping leaves a zero-width box, which the strict tests below find
    // empty.
    double transformedMinX = Integer.MAX_VALUE;
    double transformedMaxX = 0.0;
    double transformedMinY = Integer.MAX_VALUE;
    double transformedMaxY = 0.0;
    for (int i = 0; i < 4; i++) {
      if (transformedCorners[i][0] < transformedMinX) {
        transformedMinX = transformedCorners[i][0];
      }
      if (transformedCorners[i][0] > transformedMaxX) {
        transformedMaxX = transformedCorners[i][0];
      }
      if (transformedCorners[i][1] < transformedMinY) {
        transformedMinY = transformedCorners[i][1];
      }
      if (transformedCorners[i][1] > transformedMaxY) {
        transformedMaxY = transformedCorners[i][1];
      }
    }
    // The box is clipped to 0..width-1 by 0..height-1 of owner.settings.width and height. For
    // example, a projected x range of -20..530 with width 512 becomes 0..511.
    if (transformedMinX < 0.0) {
      transformedMinX = 0.0;
    }
    if (transformedMinY < 0.0) {
      transformedMinY = 0.0;
    }
    if (transformedMaxX > (double) (owner.settings.width - 1)) {
      transformedMaxX = (double) (owner.settings.width - 1);
    }
    if (transformedMaxY > (double) (owner.settings.height - 1)) {
      transformedMaxY = (double) (owner.settings.height - 1);
    }

    /*------------------------------------------------------------------------
     Count the number of points within the bounds of the box.  If it is less
     than owner.settings.vertexCount we cant use it.
     ------------------------------------------------------------------------*/
    int count = 0;
    double[] auxPoint;
    for (int i = 0; i < auxPoints.size(); i++) {
      auxPoint = (double[]) auxPoints.get(i);
      if ((auxPoint[0] > transformedMinX) & (auxPoint[0] < transformedMaxX) & (auxPoint[1] > transformedMinY) & (auxPoint[1] < transformedMaxY)) {
        count++;
      }
      auxPoint = null;
    }
    if (count < owner.settings.vertexCount) {
      return;
    }

    double[][] referenceCoords;
    double[][] auxiliaryCoords;
    double radius;
    // bArea is the area of the clipped box. It sets the neighbour radius here and again after
    // pruning.
    double bArea = (transformedMaxX - transformedMinX) * (transformedMaxY - transformedMinY);

    /*------------------------------------------------------------------------
     Cap number of auxiliary locations.
     ------------------------------------------------------------------------*/
    if (count >= owner.settings.gridCols) {
      count = owner.settings.gridCols;
    }
    // radius = sqrt(0.0025 × bArea / (4 × count)), floored at 0.5, with count already capped at
    // gridCols. For example, a 500 × 400 box with 50 points gives sqrt(500 / 200) = sqrt(2.5) ≈
    // 1.58.
    radius = Math.sqrt((.0025d / (4.0d * (double) count)) * bArea);
    if (radius < 0.5d) {
      radius = .5d;
    }
    /*------------------------------------------------------------------------
     Push those auxPoints within transformedMinX, transformedMaxX,
     transformedMinY, transformedMaxY in auxiliaryCoords.
     ----------------------------------------------------------------------*/
    auxiliaryCoords = new double[count][2];
    // Points are taken in list order until the capped count is reached. When more than gridCols
    // lie inside the box, the ones earliest in auxPoints are kept.
    count = 0;
    for (int i = 0; i < auxPoints.size(); i++) {
      auxPoint = (double[]) auxPoints.get(i);
      if ((auxPoint[0] > transformedMinX) & (auxPoint[0] < transformedMaxX) & (auxPoint[1] > transformedMinY) & (auxPoint[1] < transformedMaxY)) {
        auxiliaryCoords[count][0] = auxPoint[0];
        auxiliaryCoords[count][1] = auxPoint[1];
        count++;
        if (count >= (auxiliaryCoords.length)) {
          auxPoint = null;
          break;
        }
      }
      auxPoint = null;
    }
    /*------------------------------------------------------------------------
     Make sure we still have enough points.
     ----------------------------------------------------------------------*/
    if (count < owner.settings.vertexCount) {
      // count now equals the capped size, and enough points passed the first check, so this
      // rejection happens only when gridCols is below vertexCount.
      return;
    }
    /*------------------------------------------------------------------------
     Use auxiliaryCoords to build a k-d tree.
     ------------------------------------------------------------------------*/
    KdTree auxTree = new KdTree();
    // auxTree indexes only the capped auxiliary points, and the nearest-neighbour lookups below
    // search nothing else.
    auxTree.buildTree(auxiliaryCoords, 2);
    /*------------------------------------------------------------------------
     Push those points that are within the bounds of the block into the
     array referenceCoords.
     ------------------------------------------------------------------------*/
    referenceCoords = null;

    double[] point;
    count = 0;
    // Reference stars come from what is left of points and are bounded by the untransformed block,
    // since they are in image coordinates rather than auxiliary ones.
    for (int i = 0; i < points.size(); i++) {
      point = (double[]) points.get(i);
      if ((point[0] > minX) & (point[0] < maxX) & (point[1] > minY) & (point[1] < maxY)) {
        count++;
      }
      point = null;
    }
    if (count < owner.settings.vertexCount) {
      return;
    }

    if (count >= owner.settings.gridRows) {
      // gridRows caps the reference stars just as gridCols capped the auxiliary points, and the
      // earliest stars in points are kept. The later vertexCount check can then fail only when
      // gridRows is below vertexCount.
      count = owner.settings.gridRows;
    }
    referenceCoords = new double[count][2];
    count = 0;
    for (int i = 0; i < points.size(); i++) {
      point = (double[]) points.get(i);
      if ((point[0] > minX) & (point[0] < maxX) & (point[1] > minY) & (point[1] < maxY)) {
        referenceCoords[count][0] = point[0];
        referenceCoords[count][1] = point[1];
        count++;
        if (count >= (referenceCoords.length)) {
          point = null;
          break;
        }
      }
      point = null;
    }

    /*------------------------------------------------------------------------
     Make sure we have still have enough points.
     ------------------------------------------------------------------------*/
    if (count < owner.settings.vertexCount) {
      return;
    }

    /*------------------------------------------------------------------------
     Transform the points within the block to the aux coordinates and find
     their nearest neighbors in auxTree.  Push fitting point pairs into
     matchedPairs.
     ------------------------------------------------------------------------*/
    TreeSet matchedPairs = new TreeSet(owner.pairComparator);
    double[] starLocation = new double[2];
    double[] transformedStarLocation = new double[2];
    double[][] starNeighbors = null;
    double[] probePoint = null;
    for (int i = 0; i < referenceCoords.length; i++) {
      starLocation[0] = referenceCoords[i][0];
      starLocation[1] = referenceCoords[i][1];
      starNeighbors = null;
      HomographyUtil.applyHomographyPoint(tFormMatrix, starLocation, transformedStarLocation);
      // A reference star is matched only if its projection lies strictly inside 0..width-1 and
      // 0..height-1. Each match stores {star x, star y, aux x, aux y, starNeighbors[1][0]}, and
      // the last value is what the error sums in selectInliers and refineInliers treat as the
      // match cost.
      if ((transformedStarLocation[0] > 0.0d)
              && (transformedStarLocation[0] < (owner.settings.width - 1))
              && (transformedStarLocation[1] > 0.0d)
              && (transformedStarLocation[1] < (owner.settings.height - 1))) {
        starNeighbors = auxTree.nearestNeighbor(transformedStarLocation, radius);
        if (starNeighbors != null) {
          probePoint = new double[5];
          probePoint[0] = starLocation[0];
          probePoint[1] = starLocation[1];
          probePoint[2] = starNeighbors[0][0];
          probePoint[3] = starNeighbors[0][1];
          probePoint[4] = starNeighbors[1][0];
          matchedPairs.add(probePoint);
          probePoint = null;
        }
        probePoint = null;
      }
    }

    /*------------------------------------------------------------------------
     Destroy ancillary matrices
     ------------------------------------------------------------------------*/
    starLocation = null;
    probePoint = null;
    transformedStarLocation = null;
    tFormMatrix = null;
    referenceCoords = null;
    auxiliaryCoords = null;

    // Too few raw matches reject this transform before the more expensive collection, pruning and
    // sampling steps.
    if (matchedPairs.size() < owner.settings.vertexCount) {
      matchedPairs = null;
      return;
    }

    /*------------------------------------------------------------------------
     If there are still enough points prune redundant matches.
     ------------------------------------------------------------------------*/
    ArrayList matches = CandidateCollector.collect(matchedPairs);
    // Cancellation is checked only after collect returns. A cancel during collection is noticed
    // here, and the shape then yields nothing.
    if (isCancelled()) {
      return;
    }
    matchedPairs = null;

    /*------------------------------------------------------------------------
     Prune the candidate matches.
     ------------------------------------------------------------------------*/
    matches = owner.settings.pruneCandidates(matches);

    /*------------------------------------------------------------------------
     Recompute the search radius for the remaining matches.
     ------------------------------------------------------------------------*/
    radius = Math.sqrt((.0025d / (4.0d * (double) matches.size())) * bArea);
    // The radius now uses the pruned match count, so fewer matches widen it. For example, the 500
    // × 400 box with 10 matches gives sqrt(500 / 40) = sqrt(12.5) ≈ 3.54.
    if (radius < 0.5d) {
      radius = .5d;
    }
    if (matches.size() < owner.settings.vertexCount) {
      matches = null;
      return;
    }

    /*------------------------------------------------------------------------
     Fit a homographic transformation to the matches.  validl holds the pairs
     deemed close enough to be accurate.
     ------------------------------------------------------------------------*/
    ArrayList validl = selectInliers(matches, radius);
    // selectInliers gives null when no model is accepted or the worker was cancelled. In that case
    // no point is removed and no pair is recorded.
    if (validl == null) {
      return;
    }

    /*------------------------------------------------------------------------
     Remove validated points from points and auxPoints so as to prevent them
     from being reused when other candidate pairings are considered.
     ------------------------------------------------------------------------*/
    removeUsedPoints((ArrayList<double[]>) validl);

    /*------------------------------------------------------------------------
     Push points onto owner.starPairs and destroy ancillary vectors.
     ------------------------------------------------------------------------*/
    for (double[] match : (ArrayList<double[]>) validl) {
      // Accepted rows keep the five-value layout {star x, star y, aux x, aux y, cost}. They are
      // removed from this worker's lists before being added, so later shapes in this block cannot
      // match them again.
      owner.starPairs.add(match);
      match = null;
    }
    validl = null;
  }

  /**
   * For each accepted match, this removes the first entry of points equal to its star coordinates
   * and the first entry of auxPoints equal to its auxiliary coordinates, at most one each. The
   * comparison is exact, so coordinates differing in any bit leave the entry in place. The break
   * right after remove ends each scan, so no index is skipped.
   */
  private void removeUsedPoints(ArrayList validList) {
    double[] point;
    double[] auxPoint;
    for (double[] match : (ArrayList<double[]>) validList) {
      for (int i = 0; i < points.size(); i++) {
        point = (double[]) points.get(i);
        if ((point[0] == match[0]) & (point[1] == match[1])) {
          point = null;
          points.remove(i);
          break;
        }
        point = null;
      }
      for (int i = 0; i < auxPoints.size(); i++) {
        auxPoint = (double[]) auxPoints.get(i);
        if ((auxPoint[0] == match[2]) & (auxPoint[1] == match[3])) {
          auxPoint = null;
          auxPoints.remove(i);
          break;
        }
        auxPoint = null;
      }
      match = null;
    }
  }

  /*---------------------------------------------------------------------------
   Use RANSAC to select the inlier pairs among matches.  Returns null if no
   acceptable model is found.
   ---------------------------------------------------------------------------*/
  private ArrayList selectInliers(ArrayList matches, double radius) {

    // alpha1 and alpha0 are the two inlier fractions weighed by the final likelihood test. pGood
    // sets the required ratio rDes = 1 / (1 / 0.999999 - 1) ≈ 999999, and pBad is the weight given
    // to the alternative.
    double alpha1 = 0.75;
    double alpha0 = 0.25;
    double pGood = .999999;
    double rDes = 1.0d / ((1.0d / pGood) - 1.0d);
    double pBad = Math.pow(10.0d, -6);
    int maxLeaveOut = 4;
    // maxLeaveOut discounts four pairs, the sample size of each trial. For example, 20 matches
    // give minGoodPairs = (int)(0.75 × 16) = 12 and n = 16.
    int minGoodPairs = (int) (alpha1 * (matches.size() - maxLeaveOut));
    int n = matches.size() - maxLeaveOut;
    double stopProb = .0000001;
    // Pwbad = 1 - 0.75^4 = 0.68359375, so nTrials = ln(1e-7) / ln(0.68359375) ≈ 42.4. The loop
    // therefore makes at most 42 trials, whatever the match count.
    double Pwbad = 1.0d - Math.pow(alpha1, maxLeaveOut);
    double nTrials = Math.log(stopProb) / Math.log(Pwbad);
    int numMax = (int) nTrials;
    double inlierCost = 1.0d;
    // outlierCost = 4r², charged once per unmatched star, while a matched star adds its squared
    // cost. For example, r = sqrt(2.5) gives 10.
    double outlierCost = 2.0d * (radius * radius + radius * radius);
    double cost1;
    /*------------------------------------------------------------------------
     Fill beaconArray and aux
     ------------------------------------------------------------------------*/
    double[][] beaconArray = new double[matches.size()][2];
    // beaconArray and aux split the matches row by row into star and auxiliary coordinates.
    // auxTree is built from this aux array, and later assignments to aux rebind the variable
    // without changing the array passed to buildTree.
    double[][] aux = new double[matches.size()][2];
    double[] match;
    double[] probePair;
    for (int j = 0; j < matches.size(); j++) {
      match = (double[]) matches.get(j);
      beaconArray[j][0] = match[0];
      beaconArray[j][1] = match[1];
      aux[j][0] = match[2];
      aux[j][1] = match[3];
      match = null;
    }

    KdTree auxTree = new KdTree();
    auxTree.buildTree(aux, 2);

    double[][] transformMatrix;
    double[][] inliers = null;
    ArrayList maybeInliers = null;
    ArrayList thisModel = null;
    ArrayList good = null;
    ArrayList best = new ArrayList();
    TreeSet inliersTreeSet;
    double[] starLocation = new double[2];
    double[] transformedStarLocation = new double[2];
    double[][] starNeighbors;
    double[] probePoint;
    double binomialDistribution;
    int count;
    /*------------------------------------------------------------------------
     initialize bestError
     ------------------------------------------------------------------------*/
    double bestError = Double.MAX_VALUE;
    double thisError;
    /*------------------------------------------------------------------------
     Use a plain vanilla RANSAC scheme to more efficiently find a good candidate
     ------------------------------------------------------------------------*/
    for (int numcycles = 0; numcycles < numMax; numcycles++) {
      inliers = null;
      maybeInliers = null;
      thisModel = null;
      /*---------------------------------------------------------------------
       Randomly select pairs without duplication
       ---------------------------------------------------------------------*/
      inliersTreeSet = new TreeSet(owner.pairComparator);
      // Indices are drawn with replacement, and the set drops pairs that pairComparator treats as
      // equal. The loop stops at four distinct pairs or after matches.size() draws; with fewer
      // than four, the unfilled rows of inliers and aux stay zero.
      for (int i = 0; i < matches.size(); i++) {
        probePair = (double[]) (matches.get(ThreadLocalRandom.current().nextInt(matches.size())));
        inliersTreeSet.add(probePair);
        probePair = null;
        if (inliersTreeSet.size() == 4) {
          break;
        }
      }
      /*--------------------------------------------------------------------
       Fill inliers with probe pairs.
       --------------------------------------------------------------------*/
      inliers = new double[4][2];
      aux = new double[4][2];
      count = 0;
      for (double[] pair : (TreeSet<double[]>) inliersTreeSet) {
        inliers[count][0] = pair[0];
        inliers[count][1] = pair[1];
        aux[count][0] = pair[2];
        aux[count][1] = pair[3];
        count++;
        pair = null;
      }
      inliersTreeSet = null;

      /*--------------------------------------------------------------------
       Fit a homography to the sampled pairs, then identify the pairs that
       are consistent with it.
       --------------------------------------------------------------------*/
      transformMatrix = null;
      // A null homography abandons this trial, leaving best and bestError unchanged.
      transformMatrix = HomographyUtil.estimateHomography(inliers, aux);
      if (transformMatrix == null) {
        continue;
      }
      inliersTreeSet = new TreeSet(owner.pairComparator);
      transformedStarLocation = null;
      transformedStarLocation = new double[2];
      starLocation = null;
      starLocation = new double[2];
      for (int i = 0; i < beaconArray.length; i++) {
        starLocation[0] = beaconArray[i][0];
        starLocation[1] = beaconArray[i][1];
        starNeighbors = null;
        HomographyUtil.applyHomographyPoint(transformMatrix, starLocation, transformedStarLocation);
        if ((transformedStarLocation[0] > 0.0d)
                && (transformedStarLocation[0] < (owner.settings.width - 1))
                && (transformedStarLocation[1] > 0.0d)
                && (transformedStarLocation[1] < (owner.settings.height - 1))) {
          // Matching repeats the rule from addMatchedPair with this trial's homography: a
          // projection strictly inside the frame, then a nearest neighbour within radius among the
          // match set's auxiliary points.
          starNeighbors = auxTree.nearestNeighbor(transformedStarLocation, radius);
          if (starNeighbors != null) {
            probePoint = new double[5];
            probePoint[0] = starLocation[0];
            probePoint[1] = starLocation[1];
            probePoint[2] = starNeighbors[0][0];
            probePoint[3] = starNeighbors[0][1];
            probePoint[4] = starNeighbors[1][0];
            inliersTreeSet.add(probePoint);
            probePoint = null;
          }
          probePoint = null;
        }
      }
      starLocation = null;
      transformedStarLocation = null;
      transformMatrix = null;

      aux = null;

      /*  -------------------------------------------------------------------
       We now have an expanded list of pairs that are consistent with
       this transformMatrix.  Prune redundant matches.
       -------------------------------------------------------------------
       */
      maybeInliers = CandidateCollector.collect(inliersTreeSet);
      // collect runs before the check, so a cancel during it is seen here and ends the whole
      // search with null.
      if (isCancelled()) {
        return null;
      }
      inliersTreeSet = null;
      thisError = 0.0d;

      /*--------------------------------------------------------------------
       Get an error for thisModel.  First determine errors, square them and
       add them.
       --------------------------------------------------------------------*/
      for (double[] probe : (ArrayList<double[]>) maybeInliers) {
        // A cost below 0.001 counts as zero; otherwise it is squared. For example, 0.5 adds 0.25
        // and 2.0 adds 4.
        if (probe[4] < .001d) {
          cost1 = 0.0d;
        } else {
          cost1 = probe[4] * probe[4];
        }
        thisError = thisError + (cost1 * inlierCost);
        probe = null;
      }

      /*--------------------------------------------------------------------
       Add outlierCost for any points that did not match with aux points.
       The price is high to discriminate against using another image
       feature that is not a matched star.
       --------------------------------------------------------------------*/
      cost1 = (beaconArray.length - maybeInliers.size()) * outlierCost;
      // Unmatched stars each add outlierCost. For example, 20 stars with 17 matches and an
      // outlierCost of 10 add 30.
      thisError = thisError + cost1;

      /*-----------------------------------------------------------------
       Keep thisModel if its error is better than bestError.
       -----------------------------------------------------------------*/
      thisModel = maybeInliers;
      maybeInliers = null;
      if (thisError < bestError) {
        best = thisModel;
        bestError = thisError;

        /*-----------------------------------------------------------------
         Try to find a model that fits the best potential matches.
         -----------------------------------------------------------------*/
        if ((best.size() - maxLeaveOut) >= minGoodPairs) {
          good = refineInliers(best, beaconArray, auxTree, radius, outlierCost);
          if (good == null) {
            return null;
          }
          good = new ArrayList(good);
          return good;
        }
      }
      thisModel = null;
      maybeInliers = null;
      inliersTreeSet = null;

    }
    /*----------------------------------------------------------------------
     Accept the best model if the binomial likelihood ratio is high enough.
     ----------------------------------------------------------------------*/
    binomialDistribution = BinomialProbability.binomialProbability(best.size() - maxLeaveOut, n, alpha1);
    // When no trial qualified early, the best model is accepted only if P(k; n, 0.75) × pBad /
    // (P(k; n, 0.25) × (1 - pBad)) exceeds rDes. Here P is BinomialProbability.binomialProbability
    // and k is best.size() - 4. Otherwise good is still null and null is returned.
    binomialDistribution = (binomialDistribution * pBad) / (BinomialProbability.binomialProbability(best.size() - maxLeaveOut, n, alpha0) * (1.0d - pBad));
    if (binomialDistribution > rDes) {

      good = refineInliers(best, beaconArray, auxTree, radius, outlierCost);
      if (good == null) {
        return null;
      }
      good = new ArrayList(good);
    }

    return good;
  }

  /**
   * Refits one homography on every pair in best and re-matches every star in beacons against
   * auxTree within radius under that fit. It returns the output of CandidateCollector.collect, or
   * null when the fit fails or the worker has been cancelled.
   */
  private ArrayList refineInliers(ArrayList best,
          double[][] beacons,
          KdTree auxTree,
          double radius,
          double outlierCost) {
    /*------------------------------------------------------------------------
     Create an array of the pairs currently passing the criterion.
     ------------------------------------------------------------------------*/
    double[][] inliers = new double[best.size()][2];
    double[][] aux = new double[best.size()][2];
    int count = 0;
    for (double[] pair : (ArrayList<double[]>) best) {
      inliers[count][0] = pair[0];
      inliers[count][1] = pair[1];
      aux[count][0] = pair[2];
      aux[count][1] = pair[3];
      count++;
      pair = null;
    }
    /*------------------------------------------------------------------------
     Fit a homographic transformation matrix to these pairs.
     ------------------------------------------------------------------------*/
    double[][] transformMatrix = null;
    transformMatrix = HomographyUtil.estimateHomography(inliers, aux);
    if (transformMatrix == null) {
      return null;
    }

    /*------------------------------------------------------------------------
     Get transformed locations and find matches.
     ------------------------------------------------------------------------*/
    TreeSet bestTreeSet = new TreeSet(owner.pairComparator);
    double[] starLocation = new double[2];
    double[] transformedStarLocation = new double[2];
    double[][] starNeighbors;
    double[] probePoint = null;
    for (int i = 0; i < beacons.length; i++) {
      starLocation[0] = beacons[i][0];
      starLocation[1] = beacons[i][1];
      starNeighbors = null;
      HomographyUtil.applyHomographyPoint(transformMatrix, starLocation, transformedStarLocation);
      // Stars whose refined projection falls outside the strict frame 0..width-1 by 0..height-1
      // are not searched, just as in the trial matching.
      if ((transformedStarLocation[0] > 0.0d)
              && (transformedStarLocation[0] < (owner.settings.width - 1))
              && (transformedStarLocation[1] > 0.0d)
              && (transformedStarLocation[1] < (owner.settings.height - 1))) {
        starNeighbors = auxTree.nearestNeighbor(transformedStarLocation, radius);
        if (starNeighbors != null) {
          probePoint = new double[5];
          probePoint[0] = starLocation[0];
          probePoint[1] = starLocation[1];
          probePoint[2] = starNeighbors[0][0];
          probePoint[3] = starNeighbors[0][1];
          probePoint[4] = starNeighbors[1][0];
          bestTreeSet.add(probePoint);
          probePoint = null;
        }
        starNeighbors = null;
      }
    }
    starLocation = null;
    probePoint = null;
    transformedStarLocation = null;
    inliers = null;
    aux = null;
    transformMatrix = null;

    /*-----------------------------------------------------------------------
     Expand pairs given the transformation matrix.
     -----------------------------------------------------------------------*/
    ArrayList expandedPairs = null;
    // Cancellation is checked after collection, and a cancel then makes the caller return null as
    // well.
    expandedPairs = CandidateCollector.collect(bestTreeSet);
    if (isCancelled()) {
      return null;
    }
    bestTreeSet = null;
    /*------------------------------------------------------------------------
     Error of the refined model: the sum of the match distances of the
     inliers plus outlierCost for each beacon without a match.
     ------------------------------------------------------------------------*/
    double cost1 = 0.0d;
    double ransacError = 0.0d;
    for (double[] probe : (ArrayList<double[]>) expandedPairs) {
      if (probe[4] < .001d) {
        cost1 = 0.0d;
      } else {
        cost1 = probe[4];
      }
      ransacError = ransacError + cost1;
      probe = null;
    }
    ransacError = ransacError + ((beacons.length - expandedPairs.size()) * outlierCost);

    return expandedPairs;
  }

  /**
   * SwingWorker runs this on a background thread. computeShapes returns null on every path, so get
   * in done yields null unless an exception escaped.
   */
  @Override
  protected Object doInBackground() {
    return computeShapes();
  }

  /*--------------------------------------------------------------------------
   Private variables:
   --------------------------------------------------------------------------*/
  private double[][] candidates;
  /**
   * auxPoints and points hold {x, y} arrays copied at the start of computeShapes and shrink
   * through removeUsedPoints. candidates holds the block's brightest stars as {column-5 value, x,
   * y, starCoords index} rows while shapes are built.
   */
  private ArrayList auxPoints;
  private ArrayList points;
  /**
   * The block bounds are pixel coordinates used as open limits for candidate stars, for reference
   * stars in addMatchedPair, and as the corners projected into auxiliary space.
   */
  private int minX;
  private int maxX;
  private int minY;
  private int maxY;
  private int index;
  /**
   * owner is shared with the task that created this worker. This class reads its star data,
   * settings, trees and scales, and writes to owner.starPairs.
   */
  final RegistrationTask owner;
}
