package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Median-blurs an image in place, splitting rows into horizontal strips that run on the shared
 * executor. Working arrays live in fields so the workers read samples and write blurredSamples;
 * one instance must not run two blurs at once.
 */
public class ImageBlurer {
    
    // main data
    double[] samples;
    double[] blurredSamples;
    // image dimensions
    int width;
    private int height;
    private int pixelCount;
    // Bayer matrix offsets in 1D-vector
    int offsetRight = 0;
    int offsetGreenA = 0;
    int offsetGreenB = 0;
    int offsetDown = 0;

    // bufferedImage = Color filter pattern (bayer matrix)
    public BufferedImage blurCfa(BufferedImage bufferedImage, String bayerPattern, int sigma) {
        // One strip per configured thread; the strip count equals threadCount even when the image
        // has fewer rows.
        int step = TalbeVik.threadCount;
        width = bufferedImage.getWidth();
        height = bufferedImage.getHeight();
        // Overflows int for images above about 2.1 billion pixels; the raster itself cannot be
        // that large either.
        pixelCount = width * height;
        // vert. piece length
        int dy = (height - 4) / step + 1;
        // Strip length is kept even so every strip starts on the same Bayer row parity as the
        // first one.
        if ((dy & 1) != 0) {
            dy++; // make even
        }
        // vector of vertical navigation through image
        int[][] vert = new int[step][2];
        for (int i = 0; i < step; i++) {
            vert[i][0] = 2 + i * dy;
            vert[i][1] = 2 + i * dy + dy;
            // Clamps strips past the bottom margin; with rounding up, trailing strips can become
            // empty or start beyond their end.
            if (vert[i][1] > height - 2) {
                vert[i][1] = height - 2; // last piece to end of image
            }
        }
        // magnitudes at pixel
        samples = new double[pixelCount];
        // magnitudes for gray (also = 0 for black)
        bufferedImage.getRaster().getSamples(0, 0, width, height, 0, samples);
        // deep copy image data for filtered data
        blurredSamples = MatrixOperations.copyDoubles(samples);
        // Prepare offsets
        if (bayerPattern.equals("RGGB")) {
            offsetRight = width;
            offsetGreenA = 0;
            offsetGreenB = 1;
            offsetDown = width + 1;
        }
        if (bayerPattern.equals("GBRG")) {
            offsetRight = 0;
            offsetGreenA = width;
            offsetGreenB = width + 1;
            offsetDown = 1;
        }
        if (bayerPattern.equals("BGGR")) {
            offsetRight = 1;
            offsetGreenA = width + 1;
            offsetGreenB = width;
            offsetDown = 0;
        }
        if (bayerPattern.equals("GRBG")) {
            offsetRight = width + 1;
            offsetGreenA = 1;
            offsetGreenB = 0;
            offsetDown = width;
        }
        // if sigma > 1 repeatedly blur the image
        for (int passInsBlurRaw = 0; passInsBlurRaw < sigma; passInsBlurRaw++) {
            if (passInsBlurRaw != 0) {
                // Workers must read a frozen copy so a pass never sees pixels it has already
                // rewritten.
                samples = blurredSamples.clone(); // 2nd or more pass copy back to samples
                // for processing
            }
            MedianWorker[] medianWorkers = new MedianWorker[step];
            for (int i = 0; i < step; i++) {
                // deal with different vertical parts of image in different threads
                medianWorkers[i] = new MedianWorker(this, vert[i][0], vert[i][1]);
                TalbeVik.executorService.submit(medianWorkers[i]);
            }
            // flush workers and wait for completion
            for (int i = 0; i < step; i++) {
                try {
                    medianWorkers[i].get();
                    medianWorkers[i] = null;
                }
                catch (InterruptedException interruptedException) {
                }
                catch (ExecutionException ee) {
                    WorkerErrorDialog.showWorkerError(ee, new String("BlurCFABufferedImageWorker"));
                }
                catch (CancellationException cancellationException) {
                }
            }
        }
        // cleanup
        samples = null;
        vert = null;
        // Writes band 0 only; a CFA raster is single-band.
        bufferedImage.getRaster().setSamples(0, 0, width, height, 0, blurredSamples);
        blurredSamples = null;
        return bufferedImage;
    }

    // bufferedImage = RGB-bands
    public BufferedImage blurBands(BufferedImage bufferedImage, int sigma) {
        int step = TalbeVik.threadCount;
        width = bufferedImage.getWidth();
        height = bufferedImage.getHeight();
        pixelCount = width * height;
        int bands = bufferedImage.getRaster().getNumBands();
        // vert. piece length
        int dy = (height - 2) / step + 1;
        if ((dy & 1) != 0) {
            dy++; // make even
        }
        // vector of vertical navigation through image
        int[][] vert = new int[step][2];
        for (int i = 0; i < step; i++) {
            vert[i][0] = 1 + i * dy;
            vert[i][1] = 1 + i * dy + dy;
            if (vert[i][1] > height - 1) {
                vert[i][1] = height - 1; // last piece to end of image
            }
        }
        // magnitudes at pixel
        samples = new double[pixelCount];
        // go through every band
        for (int bandRaw = 0; bandRaw < bands; bandRaw++) {
            // magnitudes for gray (also = 0 for black)
            bufferedImage.getRaster().getSamples(0, 0, width, height, bandRaw, samples);
            // deep copy image data for filtered data
            blurredSamples = MatrixOperations.copyDoubles(samples);
            // if sigma > 1 repeatedly blur the image
            for (int i = 0; i < sigma; i++) {
                if (i != 0) {
                    samples = blurredSamples.clone(); // 2nd or more pass copy back to samples
                    // for processing
                }
                MedianFilterWorker[] medianWorkers = new MedianFilterWorker[step];
                for (int k = 0; k < step; k++) {
                    medianWorkers[k] = new MedianFilterWorker(this, vert[k][0], vert[k][1]);
                    TalbeVik.executorService.submit(medianWorkers[k]);
                }
                // flush workers and wait for completion
                for (int k = 0; k < step; k++) {
                    try {
                        medianWorkers[k].get();
                        medianWorkers[k] = null;
                    }
                    catch (InterruptedException interruptedException) {
                    }
                    catch (ExecutionException ee) {
                        WorkerErrorDialog.showWorkerError(ee, new String("BlurBufferedImageWorker"));
                    }
                    catch (CancellationException cancellationException) {
                    }
                }
            }
            // Each band is written back before the next band overwrites samples and
            // blurredSamples.
            bufferedImage.getRaster().setSamples(0, 0, width, height, bandRaw, blurredSamples);
        }
        // cleanup
        samples = null;
        vert = null;
        blurredSamples = null;
        return bufferedImage;
    }
}
