/*
 * Builds, in the background, one KdTree per subdivision level from an array of star rows.
 * computeDescriptors derives a level range from the point count and shape type and writes it into
 * the shared CandidateCollector settings. It can move star coordinates through LensDistortion,
 * then tiles the image into overlapping blocks at each level and submits one ShapeWorker2 per
 * block to TalbeVik.taskExecutor. Each worker receives this task, whose levelSets hold one
 * comparator-ordered set per level, and once every worker is collected those sets are turned into
 * trees. done() cancels workers still outstanding when the run fails, is cancelled or is
 * interrupted, then drops the task's references.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * The value of get() is the Object[] built by computeDescriptors, or null when the run stops early
 * or the point count is too small.
 */
public class CreateQualityRegistrationDescriptorsTask extends SwingWorker {
    /**
     * Positional inputs: index 0 is the Integer point count, 3 the star rows whose columns 1 and 2
     * hold x and y, and 4 and 5 the Integer image width and height; other indices are not read
     * here.
     */
    Object[] arguments;
    String shapeType;
    /**
     * Holds one synchronized sorted set per level, at index level minus minLevel, and is read back
     * in the same order when the trees are built.
     */
    ArrayList levelSets = new ArrayList();
    /**
     * Holds one worker per block in submission order; a slot is set to null once its worker's
     * result has been collected, so later waits skip it.
     */
    ShapeWorker2[] blockTasks;
    /**
     * This task writes the level, grid and image size fields into the shared settings before any
     * block worker is created.
     */
    final CandidateCollector settings;

    protected CreateQualityRegistrationDescriptorsTask(CandidateCollector settings, Object[] arguments, String shapeType) {
        this.settings = settings;
        this.arguments = arguments;
        this.shapeType = shapeType;
    }

    /**
     * Returns {stars, distortion pairs or null, list of KdTree, width, height}. It returns null at
     * any cancellation checkpoint, on interruption while waiting, or when the point count is at or
     * below the shape's vertex count.
     */
    protected Object[] computeDescriptors() {
        if (this.isCancelled()) {
            return null;
        }
        this.setProgress(Math.min(1, 100));
        int pointCount = (Integer) this.arguments[0];
        // Each branch picks maxLevel as the smallest n with pointCount <= k*n*n, where k is 6, 8
        // or 10 for triangles, quadrilaterals and pentagons, and caps it at 15. For example, 100
        // triangle points fall in 96 < 100 <= 150, giving maxLevel 5 and sampleCount 8. An
        // unrecognised shapeType leaves the level settings as they were and the comparator null.
        if (this.shapeType.equals("triangles")) {
            settings.vertexCount = 6;
            settings.gridCols = 12;
            settings.gridRows = 12;
            // Too few points for the smallest level; vertexCount and the grid size are already
            // written at this point.
            if (pointCount <= 6) {
                return null;
            }

            if (pointCount > 6 && pointCount <= 24) {
                settings.maxLevel = 2;
                settings.sampleCount = 24;
                settings.minSampleSize = 8;
            } else if (pointCount > 24 && pointCount <= 54) {
                settings.maxLevel = 3;
                settings.sampleCount = 12;
                settings.minSampleSize = 8;
            } else if (pointCount > 54 && pointCount <= 96) {
                settings.maxLevel = 4;
                settings.sampleCount = 10;
                settings.minSampleSize = 8;
            } else if (pointCount > 96 && pointCount <= 150) {
                settings.maxLevel = 5;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 150 && pointCount <= 216) {
                settings.maxLevel = 6;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 216 && pointCount <= 294) {
                settings.maxLevel = 7;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 294 && pointCount <= 384) {
                settings.maxLevel = 8;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 384 && pointCount <= 486) {
                settings.maxLevel = 9;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 486 && pointCount <= 600) {
                settings.maxLevel = 10;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 600 && pointCount <= 726) {
                settings.maxLevel = 11;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 726 && pointCount <= 864) {
                settings.maxLevel = 12;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 864 && pointCount <= 1014) {
                settings.maxLevel = 13;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 1014 && pointCount <= 1176) {
                settings.maxLevel = 14;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 1176) {
                settings.maxLevel = 15;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            }
        } else if (this.shapeType.equals("quadrilaterals")) {
            settings.vertexCount = 8;
            settings.gridCols = 16;
            settings.gridRows = 16;
            if (pointCount <= 8) {
                return null;
            }

            if (pointCount > 8 && pointCount <= 32) {
                settings.maxLevel = 2;
                settings.sampleCount = 32;
                settings.minSampleSize = 8;
            } else if (pointCount > 32 && pointCount <= 72) {
                settings.maxLevel = 3;
                settings.sampleCount = 16;
                settings.minSampleSize = 8;
            } else if (pointCount > 72 && pointCount <= 128) {
                settings.maxLevel = 4;
                settings.sampleCount = 10;
                settings.minSampleSize = 8;
            } else if (pointCount > 128 && pointCount <= 200) {
                settings.maxLevel = 5;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 200 && pointCount <= 288) {
                settings.maxLevel = 6;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 288 && pointCount <= 392) {
                settings.maxLevel = 7;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 392 && pointCount <= 512) {
                settings.maxLevel = 8;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 512 && pointCount <= 648) {
                settings.maxLevel = 9;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 648 && pointCount <= 800) {
                settings.maxLevel = 10;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 800 && pointCount <= 968) {
                settings.maxLevel = 11;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 968 && pointCount <= 1152) {
                settings.maxLevel = 12;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 1152 && pointCount <= 1352) {
                settings.maxLevel = 13;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 1352 && pointCount <= 1568) {
                settings.maxLevel = 14;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 1568) {
                settings.maxLevel = 15;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            }
        } else if (this.shapeType.equals("pentagons")) {
            settings.vertexCount = 10;
            settings.gridCols = 20;
            settings.gridRows = 20;
            if (pointCount <= 10) {
                return null;
            }

            if (pointCount > 10 && pointCount <= 40) {
                settings.maxLevel = 2;
                settings.sampleCount = 40;
                settings.minSampleSize = 8;
            } else if (pointCount > 40 && pointCount <= 90) {
                settings.maxLevel = 3;
                settings.sampleCount = 20;
                settings.minSampleSize = 8;
            } else if (pointCount > 90 && pointCount <= 160) {
                settings.maxLevel = 4;
                settings.sampleCount = 10;
                settings.minSampleSize = 8;
            } else if (pointCount > 160 && pointCount <= 250) {
                settings.maxLevel = 5;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 250 && pointCount <= 360) {
                settings.maxLevel = 6;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 360 && pointCount <= 490) {
                settings.maxLevel = 7;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 490 && pointCount <= 640) {
                settings.maxLevel = 8;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 640 && pointCount <= 810) {
                settings.maxLevel = 9;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 810 && pointCount <= 1000) {
                settings.maxLevel = 10;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 1000 && pointCount <= 1210) {
                settings.maxLevel = 11;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 1210 && pointCount <= 1440) {
                settings.maxLevel = 12;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 1440 && pointCount <= 1690) {
                settings.maxLevel = 13;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 1690 && pointCount <= 1960) {
                settings.maxLevel = 14;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            } else if (pointCount > 1960) {
                settings.maxLevel = 15;
                settings.sampleCount = 8;
                settings.minSampleSize = 8;
            }
        }

        // These clamps give minLevel < maxLevel and minLevel >= 1, and the last one wins: when
        // maxLevel is 1, minLevel first becomes 0 and is then raised to 1, leaving a single level.
        if (settings.maxLevel > settings.maxLevelCap) {
            settings.maxLevel = settings.maxLevelCap;
        }

        if (settings.minLevel >= settings.maxLevel) {
            settings.minLevel = settings.maxLevel - 1;
        }

        if (settings.minLevel < 1) {
            settings.minLevel = 1;
        }

        // Columns 1 and 2 of each returned row are x and y; with distortion enabled they are
        // overwritten below, so result[0] then carries the distorted coordinates.
        double[][] stars = CandidateCollector.sortedCopy((double[][]) this.arguments[3]);
        if (this.isCancelled()) {
            return null;
        }

        double[][] distortionPairs = null;
        // Each row of distortionPairs is original x, original y, distorted x, distorted y; with
        // distortion off it stays null and is returned as null in result[1].
        if (settings.distortionEnabled) {
            double[][] originalPoints = new double[stars.length][2];

            for (int i = 0; i < stars.length; ++i) {
                originalPoints[i][0] = stars[i][1];
                originalPoints[i][1] = stars[i][2];
            }

            double[][] distortedPoints = new double[originalPoints.length][2];
            LensDistortion.distortPoints(settings.distortionParams, originalPoints, distortedPoints);
            distortionPairs = new double[stars.length][4];

            for (int i = 0; i < stars.length; ++i) {
                distortionPairs[i][0] = originalPoints[i][0];
                distortionPairs[i][1] = originalPoints[i][1];
                distortionPairs[i][2] = distortedPoints[i][0];
                distortionPairs[i][3] = distortedPoints[i][1];
            }

            for (int i = 0; i < stars.length; ++i) {
                stars[i][1] = distortedPoints[i][0];
                stars[i][2] = distortedPoints[i][1];
            }

            distortedPoints = null;
            originalPoints = null;
        }

        // The comparator fixes which columns decide order and equality in every level's TreeSet,
        // so it must exist before the sets are created.
        Comparator comparator = null;
        if (this.shapeType.equals("triangles")) {
            comparator = new TrianglesDescriptorComparator(this);
        } else if (this.shapeType.equals("quadrilaterals")) {
            comparator = new QuadrilateralsDescriptorComparator(this);
        } else if (this.shapeType.equals("pentagons")) {
            comparator = new PentagonsDescriptorComparator(this);
        }

        if (this.isCancelled()) {
            return null;
        }
        this.setProgress(Math.min(3, 100));
        // Width and height go into settings before the block loops, which test block edges against
        // them.
        settings.width = (Integer) this.arguments[4];
        settings.height = (Integer) this.arguments[5];
        if (this.isCancelled()) {
            return null;
        }
        this.setProgress(Math.min(5, 100));

        // Count the blocks first so the task array can be sized
        int blockCount = 0;
        // This pass must visit exactly the same blocks as the submission loop below, because
        // blockTasks is sized from blockCount and filled by taskIndex; a change to one loop has to
        // be mirrored in the other.
        for (int level = settings.minLevel; level <= settings.maxLevel; ++level) {
            int divisionCount = level;
            int blockWidth = ((Integer) this.arguments[4]).intValue() / divisionCount;
            int blockHeight = ((Integer) this.arguments[5]).intValue() / divisionCount;
            // steps is blockWidth/16 + 1, capped at maxSpread, and is also used for the vertical
            // offsets. For width 1000 at level 2, blockWidth is 500 and steps is 32.25, so stepX
            // takes the 33 values 0 to 32 unless maxSpread is lower.
            double steps = blockWidth / 16.0D + 1.0D;
            if (steps > settings.maxSpread) {
                steps = settings.maxSpread;
            }

            for (int row = 0; row < divisionCount; ++row) {
                for (int col = 0; col < divisionCount; ++col) {
                    stepLoop:
                    for (int stepX = 0; stepX < steps; ++stepX) {
                        for (int stepY = 0; stepY < steps; ++stepY) {
                            // Each step shifts the block by stepX/steps of a block, so windows
                            // overlap. In the example, col 1 gives right 1000 at stepX 0 and 1015
                            // at stepX 1, which exceeds the width.
                            int left = (int) (blockWidth * col + stepX / steps * blockWidth);
                            int right = (int) (blockWidth * col + blockWidth + stepX / steps * blockWidth);
                            int top = (int) (blockHeight * row + stepY / steps * blockHeight);
                            int bottom = (int) (blockHeight * row + blockHeight + stepY / steps * blockHeight);
                            // Past the right edge, all remaining x offsets for the block end,
                            // since larger stepX only moves further right. Past the bottom, only
                            // the current y sweep ends, and the next stepX restarts at stepY 0.
                            if (right > settings.width) {
                                break stepLoop;
                            }

                            if (bottom > settings.height) {
                                break;
                            }
                            ++blockCount;
                        }
                    }
                }
            }
        }

        // The counter is compared after it is incremented, so a wait happens after every 101
        // submissions.
        int batchSize = 100;
        int submittedSinceWait = 0;
        this.blockTasks = new ShapeWorker2[blockCount];
        int taskCount = blockCount;
        // Worker progress maps onto the range 5 to 90: with 200 tasks, index 100 at 50 percent
        // gives (100 + 0.5) / 200 * 85 + 5 = 47.7, reported as 47.
        double progressPerTask = 1.0D / taskCount;
        int taskIndex = 0;

        for (int level = settings.minLevel; level <= settings.maxLevel; ++level) {
            // The synchronized wrapper is needed because the set is reachable by the block workers
            // through this task. Under the comparator, rows equal in every compared column are one
            // element of the set.
            SortedSet levelSet = Collections.synchronizedSortedSet(new TreeSet(comparator));
            this.levelSets.add(levelSet);
            int divisionCount = level;
            int blockWidth = ((Integer) this.arguments[4]).intValue() / divisionCount;
            int blockHeight = ((Integer) this.arguments[5]).intValue() / divisionCount;
            double steps = blockWidth / 16.0D + 1.0D;
            if (steps > settings.maxSpread) {
                steps = settings.maxSpread;
            }

            for (int row = 0; row < divisionCount; ++row) {
                for (int col = 0; col < divisionCount; ++col) {
                    // Cancellation is checked once per block, so a cancel takes effect only after
                    // that block's offsets have been submitted.
                    if (this.isCancelled()) {
                        return null;
                    }

                    stepLoop:
                    for (int stepX = 0; stepX < steps; ++stepX) {
                        for (int stepY = 0; stepY < steps; ++stepY) {
                            int left = (int) (blockWidth * col + stepX / steps * blockWidth);
                            int right = (int) (blockWidth * col + blockWidth + stepX / steps * blockWidth);
                            int top = (int) (blockHeight * row + stepY / steps * blockHeight);
                            int bottom = (int) (blockHeight * row + blockHeight + stepY / steps * blockHeight);
                            if (right > settings.width) {
                                break stepLoop;
                            }

                            if (bottom > settings.height) {
                                break;
                            }

                            // The last argument is the level's index into levelSets, so minLevel
                            // maps to 0.
                            this.blockTasks[taskIndex] = new ShapeWorker2(this, stars, left, right, top, bottom, level - settings.minLevel);
                            TalbeVik.taskExecutor.submit(this.blockTasks[taskIndex]);
                            ++taskIndex;
                            // After each batch, wait for the submitted tasks before queuing more
                            if (++submittedSinceWait > batchSize) {
                                submittedSinceWait = 0;

                                // Every slot is scanned, not just the last batch, and collected
                                // slots are null, so each wait covers all workers submitted so
                                // far.
                                for (int i = 0; i < taskCount; ++i) {
                                    if (this.blockTasks[i] != null) {
                                        while (!this.blockTasks[i].isDone()) {
                                            try {
                                                // Polling every 50 ms rather than blocking in get()
                                                // lets progress be reported while a worker runs; an
                                                // interrupt abandons the whole computation with
                                                // null.
                                                Thread.sleep(50L);
                                            } catch (InterruptedException e) {
                                                return null;
                                            }

                                            this.setProgress(Math.min((int) (((double) i + (double) this.blockTasks[i].getProgress() / 100.0D) * progressPerTask * 85.0D + 5.0D), 100));
                                        }

                                        try {
                                            // get() rethrows a worker failure as
                                            // ExecutionException, which is shown in a dialog; on
                                            // success the slot is cleared. Interruption or
                                            // cancellation of a worker is ignored, and the scan
                                            // moves on.
                                            this.blockTasks[i].get();
                                            this.blockTasks[i] = null;
                                        } catch (InterruptedException e) {
                                        } catch (ExecutionException e) {
                                            WorkerErrorDialog.showWorkerError(e, new String("CreateReferenceDescriptorsInBlockTask"));
                                        } catch (CancellationException e) {
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // This final wait covers the workers submitted since the last batch wait, with the same
        // polling, progress and error handling.
        for (int i = 0; i < taskCount; ++i) {
            if (this.blockTasks[i] != null) {
                while (!this.blockTasks[i].isDone()) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        return null;
                    }

                    this.setProgress(Math.min((int) (((double) i + (double) this.blockTasks[i].getProgress() / 100.0D) * progressPerTask * 85.0D + 5.0D), 100));
                }

                try {
                    this.blockTasks[i].get();
                    this.blockTasks[i] = null;
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("CreateReferenceDescriptorsInBlockTask"));
                } catch (CancellationException e) {
                }
            }
        }

        // With the array cleared, done() finds no workers left to cancel after a normal finish.
        this.blockTasks = null;
        if (this.isCancelled()) {
            return null;
        }
        this.setProgress(Math.min(90, 100));
        ArrayList trees = new ArrayList();

        // Trees are added in level order, so trees.get(i) belongs to level minLevel + i.
        for (int level = settings.minLevel; level <= settings.maxLevel; ++level) {
            SortedSet levelSet = (SortedSet) this.levelSets.get(level - settings.minLevel);
            double[][] descriptors = null;
            // An empty set leaves descriptors null, and that null is passed to buildTree.
            if (levelSet.size() != 0) {
                descriptors = new double[levelSet.size()][11];
            }

            // Iterating a Collections.synchronizedSortedSet requires holding its lock. The set's
            // own arrays replace the rows allocated above, in comparator order.
            synchronized (levelSet) {
                Iterator iterator = levelSet.iterator();
                int index = 0;

                while (iterator.hasNext()) {
                    descriptors[index] = (double[]) iterator.next();
                    ++index;
                }
            }

            KdTree tree = new KdTree();
            // The second buildTree argument is 2, 4 or 6 by shape type; with an unrecognised
            // shapeType an unbuilt KdTree is still added.
            if (this.shapeType.equals("triangles")) {
                tree.buildTree(descriptors, 2);
            } else if (this.shapeType.equals("quadrilaterals")) {
                tree.buildTree(descriptors, 4);
            } else if (this.shapeType.equals("pentagons")) {
                tree.buildTree(descriptors, 6);
            }

            descriptors = null;
            trees.add(tree);
        }

        this.levelSets = null;
        if (this.isCancelled()) {
            return null;
        }
        this.setProgress(Math.min(95, 100));
        // Slots, in order: star rows, distortion pairs or null, the tree list, width and height.
        Object[] result = new Object[5];
        result[0] = stars;
        result[1] = distortionPairs;
        result[2] = trees;
        result[3] = (Integer) this.arguments[4];
        result[4] = (Integer) this.arguments[5];
        if (this.isCancelled()) {
            return null;
        }
        this.setProgress(Math.min(98, 100));
        distortionPairs = null;
        stars = null;
        this.setProgress(Math.min(100, 100));
        return result;
    }

    /**
     * SwingWorker calls this on the event dispatch thread once doInBackground ends, and get()
     * rethrows how the run ended so each outcome can stop leftover workers.
     */
    @Override
    public void done() {
        try {
            this.get();
        } catch (InterruptedException e) {
            // blockTasks is non-null here only if the run stopped with workers outstanding;
            // unfinished ones are cancelled with interruption.
            if (this.blockTasks != null) {
                for (int i = 0; i < this.blockTasks.length; ++i) {
                    if (this.blockTasks[i] != null) {
                        if (!this.blockTasks[i].isDone()) {
                            this.blockTasks[i].cancel(true);
                        }

                        this.blockTasks[i] = null;
                    }
                }

                this.blockTasks = null;
            }
        } catch (ExecutionException e) {
            if (this.blockTasks != null) {
                for (int i = 0; i < this.blockTasks.length; ++i) {
                    if (this.blockTasks[i] != null) {
                        if (!this.blockTasks[i].isDone()) {
                            this.blockTasks[i].cancel(true);
                        }

                        this.blockTasks[i] = null;
                    }
                }

                this.blockTasks = null;
            }

            // Only a failure of this task itself shows a dialog; interruption and cancellation
            // pass silently.
            WorkerErrorDialog.showWorkerError(e, new String("CreateQualityRegistrationDescriptorsTask"));
        } catch (CancellationException e) {
            if (this.blockTasks != null) {
                for (int i = 0; i < this.blockTasks.length; ++i) {
                    if (this.blockTasks[i] != null) {
                        if (!this.blockTasks[i].isDone()) {
                            this.blockTasks[i].cancel(true);
                        }

                        this.blockTasks[i] = null;
                    }
                }

                this.blockTasks = null;
            }
        }

        // References are cleared on every path, so the inputs and level sets can be collected even
        // while this worker object stays reachable.
        this.arguments = null;
        this.levelSets = null;
        this.blockTasks = null;
    }

    @Override
    protected Object doInBackground() {
        // The returned array or null becomes the value of get().
        return this.computeDescriptors();
    }
}
