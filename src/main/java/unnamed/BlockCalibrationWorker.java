/*
 * Balances the colour of the image in inputs[1] by scaling each of three channels so its target
 * level matches the highest one. runCalibration computes the gains and row bands, publishes them
 * in package fields that the BackgroundCalibrationWorker instances read, submits those to
 * TalbeVik.workerExecutor and polls them until all finish. The per-channel levels are written to
 * inputs[28] and the same array is returned. A single-channel request only records the level and
 * leaves pixels untouched.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class BlockCalibrationWorker extends SwingWorker<Object[], Void> {

    /**
     * Parameter array shared with the band workers; index 1 holds the image and index 28 receives
     * the channel levels.
     */
    Object[] inputs;
    int channelCount;
    int imageWidth;
    private double peakValue;
    private double[] targetLevels;
    /**
     * Upper bound for every calibrated sample, taken from Statistics.maxPixelValue.
     */
    double clipLimit;
    double[] gains;

    public BlockCalibrationWorker(Object[] inputs, double[] targetLevels) {
        super();
        this.inputs = inputs;
        this.targetLevels = targetLevels;
    }

    protected Object[] runCalibration() {
        if (isCancelled()) {
            return null;
        }
        setProgress(1);
        // Only 1 and 3 channels are handled; any other length skips calibration and stores a
        // zero-filled array in inputs[28].
        channelCount = targetLevels.length;
        peakValue = findMax(targetLevels);
        double[] channelValues = new double[channelCount];
        int imageHeight;
        //if start 3-channel calibration
        if (channelCount == 3) {
            imageHeight = ((BufferedImage) inputs[1]).getHeight();
            imageWidth = ((BufferedImage) inputs[1]).getWidth();
            clipLimit = Statistics.maxPixelValue(inputs);
            gains = new double[3];
            for (int channel = 0; channel < channelCount; channel++) {
                // Example: targets {0.2, 0.25, 0.1} give peak 0.25 and gains {1.25, 1.0, 2.5},
                // raising the weaker channels to the strongest.
                gains[channel] = peakValue / targetLevels[channel];
                channelValues[channel] = peakValue;
            }
            if (isCancelled()) {
                return null;
            }
            setProgress(10);
            //create blockBounds array with a start and end row for each block
            int blockCount = TalbeVik.threadCount;
            // The +1 keeps the bands covering every row when the division truncates: 1001 rows on
            // 4 threads gives 251-row bands 0–251, 251–502, 502–753 and 753–1004 clamped to 1001;
            // bands starting past the end stay empty.
            int blockHeight = imageHeight / blockCount + 1;
            int[][] blockBounds = new int[blockCount][2];
            for (int w = 0; w < blockCount; w++) {
                blockBounds[w][0] = w * blockHeight;
                blockBounds[w][1] = (w * blockHeight) + blockHeight;
                if (blockBounds[w][1] > imageHeight) {
                    blockBounds[w][1] = imageHeight;
                }
            }
            if (isCancelled()) {
                return null;
            }
            setProgress(15);
            //create BackgroundCalibrationWorker objects
            BackgroundCalibrationWorker[] workers = new BackgroundCalibrationWorker[blockCount];
            for (int w = 0; w < blockCount; w++) {
                workers[w] = new BackgroundCalibrationWorker(this, blockBounds[w][0], blockBounds[w][1]);
                TalbeVik.workerExecutor.submit(workers[w]);
            }
            //wait for the workers and update progress while they run
            for (int w = 0; w < blockCount; w++) {
                // Polls every 100 ms; an interrupt during sleep is ignored and polling goes on.
                while (!workers[w].isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }
                    if (isCancelled()) {
                        for (int k = 0; k < workers.length; k++) {
                            if ((workers[k] != null) && !workers[k].isDone()) {
                                workers[k].cancel(true);
                            }
                            workers[k] = null;
                        }
                        workers = null;
                        return null;
                    }
                    // Only band 0's progress drives this worker's bar, mapped onto 15–95.
                    if (w == 0) {
                        setProgress((int) (15 + (0.8 * workers[w].getProgress())));
                    }
                }
                //get results
                try {
                    // A failed or cancelled band cancels this worker, which then returns null at
                    // the next check.
                    workers[w].get();
                    workers[w] = null;
                } catch (InterruptedException interruptedException) {
                    this.cancel(true);
                } catch (ExecutionException executionException) {
                    WorkerErrorDialog.showWorkerError(executionException, new String("CalibrateInBlockWorker"));
                    this.cancel(true);
                } catch (CancellationException cancellationException) {
                    this.cancel(true);
                }
            }
            workers = null;
            blockBounds = null;
            if (isCancelled()) {
                return null;
            }
        } else if (channelCount == 1) {
            channelValues[0] = peakValue;
        }
        // After three-channel calibration every entry equals peakValue, since all channels were
        // scaled to it.
        inputs[28] = channelValues;
        channelValues = null;
        if (isCancelled()) {
            return null;
        }
        setProgress(100);
        return inputs;
    }

    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException ex) {
        } catch (ExecutionException executionException) {
            WorkerErrorDialog.showWorkerError(executionException, new String("CalibrateInBlockWorker"));
        } catch (CancellationException cancellationException) {
        }
        // Releases the arrays once the result is delivered; callers already holding the returned
        // inputs array keep it.
        inputs = null;
        targetLevels = null;
        gains = null;
    }

    /**
     * Bounds x to [0, max]: clamp(300, 255) gives 255 and clamp(-2, 255) gives 0; NaN passes
     * through because both comparisons are false.
     */
    static double clamp(double x, double max) {
        if (x > max) {
            x = max;
        } else if (x < 0) {
            x = 0;
        }
        return x;
    }//method clamp()

    /**
     * Linear scan starting from data[0], so an empty array throws ArrayIndexOutOfBoundsException.
     */
    private static double findMax(double[] data) {
        int length = data.length;
        double max = data[0];
        for (int i = 1; i < length; i++) {
            if (data[i] > max) {
                max = data[i];
            }
        }
        return max;
    }

    @Override
    protected Object[] doInBackground() {
        return runCalibration();
    }
}
