/*
 * Runs one frame's star registration as a SwingWorker. register picks grid levels from the region
 * count and optionally distorts the star coordinates. It then splits the image into shifted blocks
 * at each level and runs one ShapeWorker per block on TalbeVik.workerPool. The pairs found in
 * starPairs are merged, weighted and pruned, then passed to a RegistrationWorker2 on
 * TalbeVik.registrationPool. Its pairs, model name and transform end up in the shared
 * CandidateCollector together with the final source and reference coordinates. Each stage returns
 * false early on cancellation or when fewer than 5 pairs remain, and done cancels leftover block
 * workers and clears the fields.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * doInBackground returns the Boolean from register, and done retrieves it with get.
 */
public class RegistrationTask extends SwingWorker {
    /**
     * Positional inputs: element 0 is the region count (Integer), element 3 holds the star rows,
     * and elements 4 and 5 are the width and height split into blocks. No other element is read
     * here.
     */
    private Object[] taskArgs;
    /**
     * Holds one entry per block in submission order. An entry is set to null once its result is
     * fetched, so later sweeps skip it, and done cancels any entry left unfinished.
     */
    private ShapeWorker blockTasks[];
    /**
     * Holds one scale factor per level, indexed by level minus minLevel. It is filled before the
     * block workers are created and cleared after they have all been collected.
     */
    double[] scales;
    /**
     * Star rows with x at element 1 and y at element 2. They are overwritten in place with
     * distorted positions when distortion is on, then handed to RegistrationWorker2.
     */
    double[][] starCoords;
    Comparator pairComparator;
    /**
     * The synchronized wrapper makes each single call synchronized. register only reads the list
     * after the final sweep over all block workers.
     */
    List starPairs = Collections.synchronizedList(new ArrayList());
    /**
     * Forced to false by the constructor whenever settings.sameCamera is set, whatever the caller
     * passed.
     */
    boolean flipAllowed;
    /**
     * Selects the level table in register. Only "triangles", "quadrilaterals" and "pentagons"
     * change the level and sample settings.
     */
    String shapeType;
    /**
     * Both the source of every parameter and the place register writes its results, so this task
     * mutates it.
     */
    final CandidateCollector settings;
    
    protected RegistrationTask(final CandidateCollector settings, final Object args[],
        final boolean flipAllowed, final String shapeType) {
        
        super();
        this.settings = settings;
        taskArgs = args;
        this.flipAllowed = flipAllowed;
        // This runs after the parameter is stored so that the sameCamera setting overrides the
        // caller's choice.
        if (settings.sameCamera) this.flipAllowed = false;
        this.shapeType = shapeType;
    }
    
    // this is the actual task to create the registration descriptors and to find the best model for the registration of src and ref
    protected Boolean register() {
        // The cancel checks sit between stages, so a cancel takes effect at the next stage
        // boundary rather than inside a loop.
        if (isCancelled() == true) {
            return false;
        }
        setProgress(Math.min(1, 100));
        
        // Stays 0 when shapeType matches none of the three names. In that case maxLevel,
        // sampleCount and the grid keep whatever values settings already had.
        int shapePoints = 0;
        final int regionNum = (Integer)taskArgs[0];
        // Each band's upper bound is 6 times maxLevel squared (6*3*3 = 54), so 40 regions give
        // maxLevel 3 with 12 samples. Six or fewer regions, including zero or negative counts, end
        // the frame, and anything above 1176 gets level 15.
        if (shapeType.equals("triangles")) {
            shapePoints = 6;
            settings.vertexCount = shapePoints;
            settings.gridCols = 12;
            settings.gridRows = 12;
            
            // determine the levels and samples we'll do for this frame
            // not enough vertices for this shape: give up on this frame
            if (regionNum <= shapePoints) return false;
            else if (regionNum > 6 && regionNum <= 24) {
                settings.maxLevel = 2; settings.sampleCount = 24; settings.minSampleSize = 8;
            }
            else if (regionNum > 24 && regionNum <= 54) {
                settings.maxLevel = 3; settings.sampleCount = 12; settings.minSampleSize = 8;
            }
            else if (regionNum > 54 && regionNum <= 96) {
                settings.maxLevel = 4; settings.sampleCount = 10; settings.minSampleSize = 8;
            }
            else if (regionNum > 96 && regionNum <= 150) {
                settings.maxLevel = 5; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 150 && regionNum <= 216) {
                settings.maxLevel = 6; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 216 && regionNum <= 294) {
                settings.maxLevel = 7; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 294 && regionNum <= 384) {
                settings.maxLevel = 8; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 384 && regionNum <= 486) {
                settings.maxLevel = 9; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 486 && regionNum <= 600) {
                settings.maxLevel = 10; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 600 && regionNum <= 726) {
                settings.maxLevel = 11; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 726 && regionNum <= 864) {
                settings.maxLevel = 12; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 864 && regionNum <= 1014) {
                settings.maxLevel = 13; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 1014 && regionNum <= 1176) {
                settings.maxLevel = 14; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 1176) {
                settings.maxLevel = 15; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
        }
        else if (shapeType.equals("quadrilaterals")) {
            // Same scheme with 8 vertices, so the bounds are 8 times maxLevel squared. For
            // example, 100 regions fall in 72 < n <= 128 and get maxLevel 4 with 10 samples.
            shapePoints = 8;
            settings.vertexCount = shapePoints;
            settings.gridCols = 16;
            settings.gridRows = 16;
            
            // determine the levels and samples we'll do for this frame
            // not enough vertices for this shape: give up on this frame
            if (regionNum <= shapePoints) return false;
            else if (regionNum > 8 && regionNum <= 32) {
                settings.maxLevel = 2; settings.sampleCount = 32; settings.minSampleSize = 8;
            }
            else if (regionNum > 32 && regionNum <= 72) {
                settings.maxLevel = 3; settings.sampleCount = 16; settings.minSampleSize = 8;
            }
            else if (regionNum > 72 && regionNum <= 128) {
                settings.maxLevel = 4; settings.sampleCount = 10; settings.minSampleSize = 8;
            }
            else if (regionNum > 128 && regionNum <= 200) {
                settings.maxLevel = 5; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 200 && regionNum <= 288) {
                settings.maxLevel = 6; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 288 && regionNum <= 392) {
                settings.maxLevel = 7; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 392 && regionNum <= 512) {
                settings.maxLevel = 8; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 512 && regionNum <= 648) {
                settings.maxLevel = 9; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 648 && regionNum <= 800) {
                settings.maxLevel = 10; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 800 && regionNum <= 968) {
                settings.maxLevel = 11; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 968 && regionNum <= 1152) {
                settings.maxLevel = 12; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 1152 && regionNum <= 1352) {
                settings.maxLevel = 13; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 1352 && regionNum <= 1568) {
                settings.maxLevel = 14; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 1568) {
                settings.maxLevel = 15; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
        }
        else if (shapeType.equals("pentagons")) {
            // Uses 10 vertices, so the bounds are 10 times maxLevel squared. For example, 500
            // regions lie in 490 < n <= 640 and get maxLevel 8 with 8 samples.
            shapePoints = 10;
            settings.vertexCount = shapePoints;
            settings.gridCols = 20;
            settings.gridRows = 20;
            
            // determine the levels and samples we'll do for this frame
            // not enough vertices for this shape: give up on this frame
            if (regionNum <= shapePoints) return false;
            else if (regionNum > 10 && regionNum <= 40) {
                settings.maxLevel = 2; settings.sampleCount = 40; settings.minSampleSize = 8;
            }
            else if (regionNum > 40 && regionNum <= 90) {
                settings.maxLevel = 3; settings.sampleCount = 20; settings.minSampleSize = 8;
            }
            else if (regionNum > 90 && regionNum <= 160) {
                settings.maxLevel = 4; settings.sampleCount = 10; settings.minSampleSize = 8;
            }
            else if (regionNum > 160 && regionNum <= 250) {
                settings.maxLevel = 5; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 250 && regionNum <= 360) {
                settings.maxLevel = 6; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 360 && regionNum <= 490) {
                settings.maxLevel = 7; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 490 && regionNum <= 640) {
                settings.maxLevel = 8; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 640 && regionNum <= 810) {
                settings.maxLevel = 9; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 810 && regionNum <= 1000) {
                settings.maxLevel = 10; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 1000 && regionNum <= 1210) {
                settings.maxLevel = 11; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 1210 && regionNum <= 1440) {
                settings.maxLevel = 12; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 1440 && regionNum <= 1690) {
                settings.maxLevel = 13; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 1690 && regionNum <= 1960) {
                settings.maxLevel = 14; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
            else if (regionNum > 1960) {
                settings.maxLevel = 15; settings.sampleCount = 8; settings.minSampleSize = 8;
            }
        }
        // The clamps run in this order: cap maxLevel, keep minLevel below it, then raise minLevel
        // to at least 1. With maxLevelCap 1 and minLevel 1, minLevel first drops to 0 and is
        // raised back to 1, leaving a single level.
        if (settings.maxLevel > settings.maxLevelCap) settings.maxLevel = settings.maxLevelCap;
        if (settings.minLevel >= settings.maxLevel) settings.minLevel = settings.maxLevel - 1;
        if (settings.minLevel < 1) settings.minLevel = 1;
        
        // Later steps treat columns 1 and 2 of each row as x and y.
        starCoords = CandidateCollector.sortedCopy((double[][])taskArgs[3]);
        
        // apply the configured distortion to the star coordinates
        if (isCancelled() == true) {
            return false;
        }
        // When distortion is off, distortionPairs is not assigned here, so buildFinalPairs gets
        // whatever settings already holds.
        if (settings.distortionEnabled == true) {

            // copy the star positions
            double[][] distortedStarCoords = new double[starCoords.length][2];
            // Copies columns 1 and 2 of each star row into the plain x,y layout passed to
            // LensDistortion.distortPoints.
            for (int i = 0; i < starCoords.length; i++) {
                distortedStarCoords[i][0] = starCoords[i][1];
                distortedStarCoords[i][1] = starCoords[i][2];
            }
            
            // distort the calculated coordinates using the given distortion parameters
            double[][] distortedCoords = new double[distortedStarCoords.length][2];
            LensDistortion.distortPoints(settings.distortionParams, distortedStarCoords, distortedCoords);
            
            // store the mapping between the undistorted and the distorted coordinates
            settings.distortionPairs = new double[starCoords.length][4];
            // Each row holds undistorted x,y in columns 0-1 and distorted x,y in columns 2-3.
            // buildFinalPairs searches columns 2-3 to map matched source coordinates back.
            for (int i = 0; i < starCoords.length; i++) {
                settings.distortionPairs[i][0] = distortedStarCoords[i][0];
                settings.distortionPairs[i][1] = distortedStarCoords[i][1];
                settings.distortionPairs[i][2] = distortedCoords[i][0];
                settings.distortionPairs[i][3] = distortedCoords[i][1];
            }
            
            distortedStarCoords = null;
            
            // update the star coordinates with the distorted coordinates
            for (int i = 0; i < starCoords.length; i++) {
                // RegistrationWorker2 later receives starCoords carrying these distorted
                // positions.
                starCoords[i][1] = distortedCoords[i][0];
                starCoords[i][2] = distortedCoords[i][1];
            }
            distortedCoords = null;
        }
        
        // STEP 1: create the registration descriptors block by block
        if (isCancelled() == true) {
            return false;
        }
        // Descriptor creation reports progress from 3 to 50 percent, merging and pruning from 52
        // to 56, and the registration worker runs between 65 and 95.
        setProgress(Math.min(3, 100));
        
        // comparator for sorting the star pairs
        pairComparator = new PairKeyComparator(this);
        
        // count the blocks first so the task array can be sized and progress reported
        int totalBlocks = 0;
        // This counting pass must repeat the submission loop below step for step. If the two
        // diverge, blockTasks is either too small or left with null slots.
        for (int i = settings.minLevel; i <= settings.maxLevel; i++) {
            int blocksPerSide = i;
            // Example: with taskArgs[4] = 1000 at level 4, each block is 250 wide and
            // startingSamples is 250/16 + 1 = 16.625, unless settings.maxSpread is lower.
            int blockWidth = (Integer)taskArgs[4] / blocksPerSide; // get the width and height of each block
            int blockHeight = (Integer)taskArgs[5] / blocksPerSide;
            double startingSamples = (blockWidth / 16.0) + 1.0;
            if (startingSamples > settings.maxSpread) startingSamples = settings.maxSpread;
            for (int yShift = 0; yShift < blocksPerSide; yShift++) {
                for (int xShift = 0; xShift < blocksPerSide; xShift++) {
                    // The y counter shifts blocks sideways and the x counter shifts them down,
                    // each by y/startingSamples of a block. With startingSamples 4 and width 250,
                    // y = 1 moves startX by 62. A fractional limit such as 16.625 runs the
                    // counters 0 to 16. Breaking loop_2 stops this block's shifts once the right
                    // edge passes imageWidth, and continuing loop_2 jumps to the next y once the
                    // bottom passes imageHeight.
                    loop_2: for (int y = 0; y < startingSamples; y++) {
                        for (int x = 0; x < startingSamples; x++) {
                            int startX = (int)(xShift * blockWidth + ((y / startingSamples) * blockWidth));
                            int endX = (int)(xShift * blockWidth + blockWidth + ((y / startingSamples) * blockWidth));
                            int startY = (int)(yShift * blockHeight + ((x / startingSamples) * blockHeight));
                            int endY = (int)(yShift * blockHeight + blockHeight + ((x / startingSamples) * blockHeight));
                            if (endX > settings.imageWidth) break loop_2;
                            if (endY > settings.imageHeight) continue loop_2;
                            totalBlocks++;
                        }
                    }
                }
            }
        }
        // The value is the block width as a fraction of imageWidth times sigmaScale, which is
        // roughly sigmaScale divided by the level. For example, imageWidth 1000 at level 4 gives
        // 250/1000 = 0.25 times sigmaScale, and the result is never below 0.01.
        scales = new double[settings.maxLevel - settings.minLevel + 1];
        for (int i = settings.minLevel; i <= settings.maxLevel; i++) {
            double scale1 = (settings.imageWidth / i); // block width at this level
            scales[i - settings.minLevel] = (scale1 / settings.imageWidth) * settings.sigmaScale;
            if (scales[i - settings.minLevel] < 0.01) scales[i - settings.minLevel] = 0.01;
        }
        
        if (isCancelled() == true) {
            return false;
        }
        setProgress(Math.min(5, 100));
        int task = 0;
        // lookAhead limits how many blocks are submitted before the loop pauses to drain every
        // outstanding worker. currentLag > 100 fires on the 101st submission since the last drain.
        int lookAhead = 100;
        int currentLag = 0;
        // Sized by the counting pass; when both loops agree, the second pass fills every slot.
        blockTasks = new ShapeWorker[totalBlocks];
        // Each block is worth an equal share of the 5 to 50 percent progress range.
        double progressScale = 1.0 / blockTasks.length;
        
        for (int i = settings.minLevel; i <= settings.maxLevel; i++) {
            int blocksPerSide = i;
            int blockWidth = (Integer)taskArgs[4] / blocksPerSide; // get the width and height for each block
            int blockHeight = (Integer)taskArgs[5] / blocksPerSide;
            double startingSamples = (blockWidth / 16.0) + 1.0;
            if (startingSamples > settings.maxSpread) startingSamples = settings.maxSpread;
            for (int yShift = 0; yShift < blocksPerSide; yShift++) {
                for (int xShift = 0; xShift < blocksPerSide; xShift++) {
                    loop_2: for (int y = 0; y < startingSamples; y++) {
                        for (int x = 0; x < startingSamples; x++) {
                            int startX = (int)(xShift * blockWidth + ((y / startingSamples) * blockWidth));
                            int endX = (int)(xShift * blockWidth + blockWidth + ((y / startingSamples) * blockWidth));
                            int startY = (int)(yShift * blockHeight + ((x / startingSamples) * blockHeight));
                            int endY = (int)(yShift * blockHeight + blockHeight + ((x / startingSamples) * blockHeight));
                            if (endX > settings.imageWidth) break loop_2;
                            if (endY > settings.imageHeight) continue loop_2;
                            // Each ShapeWorker gets this task, its block bounds and the level. It
                            // is submitted immediately and tracked by its index.
                            blockTasks[task] = new ShapeWorker(this, startX, endX, startY, endY, blocksPerSide);
                            TalbeVik.workerPool.submit(blockTasks[task]);
                            task++;
                            
                            // after each batch of submitted blocks, wait for the submitted tasks to finish
                            currentLag++;
                            if (currentLag > lookAhead) {
                                currentLag = 0;
                                
                                // loop until we've finished querying all the tasks
                                for (int regionTask = 0; regionTask < blockTasks.length; regionTask++) {
                                    // Null slots are either already collected or not yet created,
                                    // so scanning the whole array drains exactly the blocks
                                    // submitted so far, oldest first.
                                    if (blockTasks[regionTask] != null) {
                                        while (blockTasks[regionTask].isDone() == false) {
                                            try {
                                                Thread.sleep(50);
                                            } catch (InterruptedException e) {
                                                // An interrupt during the wait ends register with
                                                // false without waiting for the other blocks.
                                                return false;
                                            }
                                            // Progress is 5 plus 45 times the share of blocks
                                            // done, counting the current block's own progress as a
                                            // fraction. With 200 blocks, block 100 at 50 percent
                                            // gives 5 + 100.5/200*45 = 27.
                                            setProgress(Math.min((int)(5 + ((regionTask + (blockTasks[regionTask].getProgress() / 100.0)) * progressScale * 45.0)), 100));
                                        }
                                        try {
                                            blockTasks[regionTask].get();
                                            // Setting the slot to null after a successful get
                                            // releases the worker and makes later sweeps skip it.
                                            blockTasks[regionTask] = null;
                                        } catch (InterruptedException e) {
                                        } catch (ExecutionException e) {
                                            // A failure inside a worker is shown to the user and
                                            // the sweep goes on; the slot is kept.
                                            WorkerErrorDialog.showWorkerError(e, new String("createRegistrationDescriptorsInBlockTasks"));
                                        } catch (CancellationException e) {
                                            // A cancelled worker is skipped and the sweep moves on
                                            // to the next slot.
                                            continue;
                                        }
                                    }
                                } // end TASK LOOP
                            }
                        }
                    }
                }
            }
        }
        
        // now loop until we've finished querying all the tasks
        for (int i = 0; i < blockTasks.length; i++) {
            // Final sweep after every block is submitted, with the same waiting, progress and
            // error handling as the periodic drain. Every block has therefore finished, failed or
            // been cancelled before starPairs is read.
            if (blockTasks[i] != null) {
                while (blockTasks[i].isDone() == false) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // As in the periodic drain, an interrupt while waiting abandons the frame
                        // with false.
                        return false;
                    }
                    setProgress(Math.min((int)(5 + ((i + (blockTasks[i].getProgress() / 100.0)) * progressScale * 45.0)), 100));
                }
                try {
                    blockTasks[i].get();
                    blockTasks[i] = null;
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("createRegistrationDescriptorsInBlockTasks"));
                } catch (CancellationException e) {
                    continue;
                }
            }
        } // end BLOCK LOOP
        // Both arrays are only needed while block workers run, so dropping them here lets them be
        // collected before the pair stages.
        blockTasks = null;
        scales = null;
        
        // STEP 3: merge duplicate star pairs, counting each duplicate in the pair's weight
        if (isCancelled() == true) {
            return false;
        }
        setProgress(Math.min(52, 100));
        
        // Each stage that can shrink the pair set logs the count and rechecks the 5-pair minimum
        // before going on.
        int psize = starPairs.size();
        ConsolePanel.writeLine("4) REGISTER: initial number of accepted star pairs for frame " + settings.frameName + " = " + psize);
        if (psize < 5) {
            ConsolePanel.writeLine("4) REGISTER: can't register this frame, less than 5 starpairs found");
            return false;
        }
        // The merge is quadratic: each incoming pair is compared on its four coordinates with
        // every kept pair. Its weight in element 4 is reset to 1 first, so three identical pairs
        // become one entry with weight 3.
        ArrayList pairList = new ArrayList();
        Iterator iterator = starPairs.iterator();
        while (iterator.hasNext()) {
            double[] pair = (double[])iterator.next();
            pair[4] = 1;
            boolean duplicate = false;
            for (int i = 0; i < pairList.size(); i++) {
                double[] p = (double[])pairList.get(i);
                if (pair[0] != p[0] || pair[1] != p[1] || pair[2] != p[2] || pair[3] != p[3]) continue;
                p[4] = p[4] + 1; pair = null;
                duplicate = true; break;
            }
            if (duplicate == false) {
                pairList.add(pair);
            }
            pair = null;
        }
        
        iterator = null;
        // starPairs is set to null after the merge, so a second call to register on this instance
        // would fail at starPairs.size().
        starPairs = null;
        
        if (isCancelled() == true) {
            return false;
        }
        setProgress(Math.min(54, 100));
        
        psize = pairList.size();
        ConsolePanel.writeLine("4) REGISTER: number of accepted star pairs after removing duplicates for frame " + settings.frameName + " = " + psize);
        // Merging only removes entries, so this check catches frames whose pairs were mostly
        // duplicates.
        if (psize < 5) {
            ConsolePanel.writeLine("4) REGISTER: can't register this frame, less than 5 starpairs found");
            return false;
        }
                
        // sort the pairs by descending weight
        Collections.sort(pairList, new WeightComparator(this));
        
        // i. find matches where either the source or reference star is used in a higher confidence match
        for(int i = 0; i < pairList.size(); i++) {
            // Because of the sort, no later p2 outweighs p1. A later pair is dropped if it shares
            // p1's source position but differs in both reference coordinates, or shares the
            // reference but differs in both source coordinates. A pair differing in only one of
            // the two coordinates is kept.
            double[] p1 = (double[])pairList.get(i);
            for(int j = i + 1; j < pairList.size(); j++) {
                double[] p2 = (double[])pairList.get(j);
                if ((p1[0] == p2[0] && p1[1] == p2[1] && p1[2] != p2[2] && p1[3] != p2[3]) ||
                    (p1[0] != p2[0] && p1[1] != p2[1] && p1[2] == p2[2] && p1[3] == p2[3])) { // this removes lower confidence matches that include stars in a higher confidence match
                    pairList.remove(j);
                    // j steps back so that the element shifted into slot j by remove is still
                    // checked.
                    j--;
                }
                p2 = null;
            }
            p1 = null;
        }
        
        // Pruning can leave fewer pairs than merging did, so the cancel and size checks are
        // repeated.
        if (isCancelled() == true) return false;
        setProgress(Math.min(56, 100));
        
        psize = pairList.size();
        ConsolePanel.writeLine("4) REGISTER: number of accepted star pairs after removing false positives for frame " + settings.frameName + " = " + psize);
        if (psize < 5) {
            ConsolePanel.writeLine("4) REGISTER: can't register this frame, less than 5 starpairs found");
            return false;
        }
        
        if (isCancelled() == true) {
            return false;
        }
        setProgress(Math.min(65, 100));
        
        // STEP 5: expand the registration hypothesis from the remaining pairs in a separate worker,
        // which returns the matched pairs, the model name and the transformation
        ConsolePanel.writeLine("4) REGISTER: start expansion of registration hypothesis for frame " + settings.frameName);
        // The worker receives the distorted starCoords, the pair comparator and the pruned pair
        // list, together with image size, distortion and camera fields from settings.
        RegistrationWorker2 registrationTask = new RegistrationWorker2(settings.auxPoints, settings.imageWidth,
            settings.imageHeight, starCoords, settings.width, settings.height, pairComparator, pairList,
            settings.dynamicDistortion, settings.sameCamera, settings.cameraId, settings.refCameraId, settings.frameName);
        TalbeVik.registrationPool.submit(registrationTask);
        // Polls every 50 ms. An interrupt cancels the worker, after which isDone reports true and
        // the loop ends.
        while (registrationTask.isDone() == false) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                registrationTask.cancel(true);
            }
        }
        Object[] results = null;
        try {
            results = (Object[])registrationTask.get();
            ConsolePanel.writeLine("4) REGISTER: finished expansion of registration hypothesis for frame " + settings.frameName);
        } catch (InterruptedException e) {
            ConsolePanel.writeLine("4) REGISTER: expansion of registration hypothesis for frame " + settings.frameName + " was interrupted");
            // Any failure to obtain a result cancels this task, so the next isCancelled check ends
            // register with false.
            cancel(true);
        } catch (ExecutionException e) {
            ConsolePanel.writeLine("4) REGISTER: expansion of registration hypothesis for frame " + settings.frameName + " encountered and execution exception");
            WorkerErrorDialog.showWorkerError(e, new String("FindBestRegistrationModel"));
            cancel(true);
        } catch (CancellationException e) {
            ConsolePanel.writeLine("4) REGISTER: expansion of registration hypothesis for frame " + settings.frameName + " was cancelled");
            cancel(true);
        }
        registrationTask = null;
        // A null result cancels this task so that the check below returns before results[0] is
        // read. Without it, the indexing would throw NullPointerException.
        if (results == null) cancel(true);
        
        if (isCancelled() == true) {
            return false;
        }
        
        // results holds the matched pair list, the model name and the transform, in that order.
        pairList = (ArrayList)results[0];
        settings.modelName = (String)results[1];
        settings.transform = (double[][])results[2];
        results = null;
        
        // A null pair list is handled like a failure: the task cancels itself and the next check
        // returns false.
        if (pairList == null) {
            ConsolePanel.writeLine("4) REGISTER: no registration pairs were found for for frame " + settings.frameName);
            cancel(true);
        }
        
        if (isCancelled() == true) {
            return false;
        }
        // Next, the matched source coordinates are mapped back through settings.distortionPairs
        // and the reference coordinates through settings.distortionMatrix.
        setProgress(Math.min(95, 100));
        
        // map the matched coordinates back to their undistorted positions
        List commons = buildFinalPairs(pairList, settings.distortionMatrix, settings.distortionPairs);
        pairList = null;
        
        if (isCancelled() == true) {
            return false;
        }
        setProgress(Math.min(98, 100));
        pairComparator = null;
        
        // STEP 6: store the final star pairs if there are enough of them
        psize = commons.size();
        ConsolePanel.writeLine("4) REGISTER: number of final star pairs for frame " + settings.frameName + " = " + psize);
        // With fewer than 5 final pairs the task still reports 100 percent so progress completes,
        // but it returns false and writes no coordinates.
        if (psize < 5) {
            setProgress(Math.min(100, 100));
            commons = null;
            return false;
        }
        
        // Source x,y from elements 0-1 go to outputCoords and reference x,y from elements 2-3 go
        // to refCoords, row for row, so index z names the same match in both arrays.
        settings.outputCoords = new double[commons.size()][2];
        settings.refCoords = new double[commons.size()][2];
        for (int z = 0; z < commons.size(); z++) {
            double[] p = (double[])commons.get(z);
            settings.outputCoords[z][0] = p[0];
            settings.outputCoords[z][1] = p[1];
            settings.refCoords[z][0] = p[2];
            settings.refCoords[z][1] = p[3];
            p = null;
        }
        commons = null;

        setProgress(Math.min(100, 100));
        return true;
    }
    
    // cleanup on completion
    @Override
    public void done() {
        // SwingWorker calls done once register ends, and get rethrows how it ended. On interrupt,
        // failure or cancellation, any block worker still running is cancelled. After a normal
        // finish blockTasks is already null. The fields are cleared in every case.
        try {
            get();
        } catch (InterruptedException e) {

            // free all of the working resources
            if (blockTasks != null) {
                for (int i = 0; i < blockTasks.length; i++) {
                    if (blockTasks[i] != null) {
                        if (blockTasks[i].isDone() == false) blockTasks[i].cancel(true);
                        blockTasks[i] = null;
                    }
                }
                blockTasks = null;
            }
        } catch (ExecutionException e) {

            // free all of the working resources
            if (blockTasks != null) {
                for (int i = 0; i < blockTasks.length; i++) {
                    if (blockTasks[i] != null) {
                        if (blockTasks[i].isDone() == false) blockTasks[i].cancel(true);
                        blockTasks[i] = null;
                    }
                }
                blockTasks = null;
            }
            // Only a failure thrown from register itself is reported to the user; cancels and
            // interrupts are silent.
            WorkerErrorDialog.showWorkerError(e, new String("CreateRegistrationDescriptorsOfAlignmentTask"));
        } catch (CancellationException e) {

            // free all of the working resources
            if (blockTasks != null) {
                for (int i = 0; i < blockTasks.length; i++) {
                    if (blockTasks[i] != null) {
                        if (blockTasks[i].isDone() == false) blockTasks[i].cancel(true);
                        blockTasks[i] = null;
                    }
                }
                blockTasks = null;
            }
        }
        taskArgs = null;
        blockTasks = null;
        starCoords = null;
        starPairs = null;
        scales = null;
        pairComparator = null;
        shapeType = null;
    }
    
    /* maps the coordinates of each pair back to the coordinates they had before the distortion was applied */
    private ArrayList buildFinalPairs(final ArrayList commons, final double[][] distortionMatrix,
        final double[][] distortionPairs) {

        // Builds a new list of four-element rows. The source x,y is found by exact match on
        // columns 2-3 of distortionPairs and replaced with columns 0-1, and the reference x,y is
        // looked up the same way in distortionMatrix. A null table leaves that side as it was, and
        // any input elements past index 3 are dropped.
        ArrayList finalPairs = new ArrayList();
        double[] p = new double[2];
        double[] r = new double[2];
        double[] undistorted = new double[2];
        double[] ref = new double[2];

        for (int z = 0; z < commons.size(); z++) {
            double[] p2 = (double[])commons.get(z);
            p[0] = p2[0];
            p[1] = p2[1];
            r[0] = p2[2];
            r[1] = p2[3];
            p2 = null;

            // locate the undistorted source coordinates
            if (distortionPairs != null) {
                for (int j = 0; j < distortionPairs.length; j++) {
                    // Matching uses exact double equality and stops at the first matching row.
                    if (p[0] == distortionPairs[j][2] && p[1] == distortionPairs[j][3]) {
                        undistorted[0] = distortionPairs[j][0];
                        undistorted[1] = distortionPairs[j][1];
                        break;
                    }
                }
            } else {
                undistorted[0] = p[0];
                undistorted[1] = p[1];
            }

            // locate the undistorted reference coordinates
            if (distortionMatrix != null) {
                for (int j = 0; j < distortionMatrix.length; j++) {
                    if (r[0] == distortionMatrix[j][2] && r[1] == distortionMatrix[j][3]) {
                        ref[0] = distortionMatrix[j][0];
                        ref[1] = distortionMatrix[j][1];
                        break;
                    }
                }
            } else {
                ref[0] = r[0];
                ref[1] = r[1];
            }
            
            // add the undistorted coordinates to the list
            double[] paired = new double[4];
            // A fresh array is needed for each row because p, r, undistorted and ref are reused
            // for every pair.
            paired[0] = undistorted[0];
            paired[1] = undistorted[1];
            paired[2] = ref[0];
            paired[3] = ref[1];
            finalPairs.add(paired);
            paired = null;
        }
        p = null;
        r = null;
        undistorted = null;
        ref = null;
        
        return finalPairs;
    }
    
    /**
     * Runs register on the worker thread, and its Boolean becomes the value get returns in done.
     */
    @Override
    protected Object doInBackground() {
        return register();
    }
}
