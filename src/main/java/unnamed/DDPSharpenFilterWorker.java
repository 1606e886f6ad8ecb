/*
 * Sharpens one block of rows by local normalization. For each pixel and channel, the original
 * sample from owner.channelBuffer is divided by a kernel-weighted neighbourhood average plus a
 * bias, then scaled, offset and clamped. The result is written to the same band of
 * owner.images[1]. When owner.hasContrast is set, the average is first limited to a band around
 * the original sample. All parameters come from the shared owner, and only rows in [startRow,
 * endRow) are written, though neighbours are read from any row.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker whose background run is processRows; progress goes from 1 through per-row values
 * to 100.
 */
class DDPSharpenFilterWorker extends SwingWorker {
    /**
     * Row range [startRow, endRow); an empty range writes nothing.
     */
    int startRow;
    int endRow;

    final ImageFilterWorker owner;

    public DDPSharpenFilterWorker(ImageFilterWorker owner, int startRow, int endRow) {
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    /**
     * Each channel result depends only on the input buffer and owner parameters, never on other
     * output pixels, so rows can be processed in any order. Cancellation is checked before each
     * pixel and within each channel, and returning early leaves earlier rows written.
     */
    protected Void processRows() {
        if (isCancelled()) {
            return null;
        }

        setProgress(1);

        // A double, so the progress fraction is not truncated by integer division.
        double totalProgress = endRow - startRow;

        double originalPixel;

        double pixel;

        // Chosen once per run; the two loops differ only in the contrast clamp.
        if (!owner.hasContrast) {
            for (int y = startRow; y < endRow; y++) {
                for (int x = 0; x < owner.width; x++) {

                    if (isCancelled()) {
                        return null;
                    }

                    for (int b = 0; b < owner.channels; b++) {

                        originalPixel = owner.channelBuffer[b][y][x];

                        if (isCancelled()) {
                            return null;
                        }

                        double averagePixel;

                        // Inside this test every kernel tap lands in the image, so raw weights are
                        // applied with no bounds checks.
                        if (x >= owner.kernelHalfWidth && x < (owner.width - owner.kernelHalfWidth)
                                && y >= owner.kernelHalfWidth && y < (owner.height - owner.kernelHalfWidth)) {

                            averagePixel = 0.0;

                            for (int yy = 0; yy < owner.kernelLength; yy++) {
                                for (int xx = 0; xx < owner.kernelLength; xx++) {
                                    averagePixel += owner.kernel[yy][xx]
                                            * owner.channelBuffer[b][y + (yy - owner.kernelHalfWidth)][x + (xx - owner.kernelHalfWidth)];
                                }
                            }

                        } else {

                            // At the edges, out-of-range taps are skipped and the sum is divided
                            // by the in-range weight total. For example, a 3×3 kernel on the top
                            // edge away from corners keeps six taps.
                            averagePixel = 0.0;
                            double totalWeight = 0.0;

                            for (int yy = 0; yy < owner.kernelLength; yy++) {
                                for (int xx = 0; xx < owner.kernelLength; xx++) {

                                    if (x + (xx - owner.kernelHalfWidth) >= 0
                                            && x + (xx - owner.kernelHalfWidth) < owner.width
                                            && y + (yy - owner.kernelHalfWidth) >= 0
                                            && y + (yy - owner.kernelHalfWidth) < owner.height) {

                                        averagePixel += owner.kernel[yy][xx]
                                                * owner.channelBuffer[b][y + (yy - owner.kernelHalfWidth)][x + (xx - owner.kernelHalfWidth)];

                                        totalWeight += owner.kernel[yy][xx];

                                    }
                                }
                            }
                            averagePixel /= totalWeight;
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        // An exactly zero average gives owner.offset directly, without clamping.
                        if (averagePixel == 0.0) {
                            pixel = owner.offset;
                        } else {
                            // amount 0 selects a fixed bias and owner.highlightGain; otherwise
                            // both scale with the sample's brightness.
                            if (owner.amount == 0.0) {
                                pixel = owner.highlightGain * (originalPixel / (averagePixel + owner.bias)) + owner.offset;
                                pixel = ImageFilterWorker.clampTo(pixel, owner.scale);
                            } else {
                                // With bias 0.1, amount 1, scale 1, offset 0 and original 0.5, the
                                // bias becomes 0.15 and the gain 1.15. A flat area then gives 1.15
                                // × 0.5/0.65 ≈ 0.885 before clamping.
                                double dynamicBias = owner.bias * (1.0 + owner.amount * originalPixel / owner.scale);
                                double dynamicGain = (owner.scale - owner.offset) * (owner.scale + dynamicBias) / owner.scale;
                                pixel = dynamicGain * (originalPixel / (averagePixel + dynamicBias))
                                        + owner.offset;
                                pixel = ImageFilterWorker.clampTo(pixel, owner.scale);
                            }
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        ((BufferedImage) owner.images[1]).getRaster().setSample(x, y, b, pixel);
                    }
                }
                setProgress((int) (2 + (y - startRow) / totalProgress * 97));
            }
        } else {

            // Contrast c gives bounds of 1 − c/100 and 1 + c/100, computed once for all rows.
            double lowerBound = 1.0 - owner.contrast / 100.0;
            double upperBound = 1.0 + owner.contrast / 100.0;

            for (int y = startRow; y < endRow; y++) {
                for (int x = 0; x < owner.width; x++) {

                    if (isCancelled()) {
                        return null;
                    }

                    for (int b = 0; b < owner.channels; b++) {

                        originalPixel = owner.channelBuffer[b][y][x];

                        if (isCancelled()) {
                            return null;
                        }

                        double averagePixel;

                        if (x >= owner.kernelHalfWidth && x < (owner.width - owner.kernelHalfWidth)
                                && y >= owner.kernelHalfWidth && y < (owner.height - owner.kernelHalfWidth)) {

                            averagePixel = 0.0;

                            for (int yy = 0; yy < owner.kernelLength; yy++) {
                                for (int xx = 0; xx < owner.kernelLength; xx++) {
                                    averagePixel += owner.kernel[yy][xx]
                                            * owner.channelBuffer[b][y + (yy - owner.kernelHalfWidth)][x + (xx - owner.kernelHalfWidth)];
                                }
                            }
                        } else {

                            averagePixel = 0.0;
                            double totalWeight = 0.0;

                            for (int yy = 0; yy < owner.kernelLength; yy++) {
                                for (int xx = 0; xx < owner.kernelLength; xx++) {
                                    if (x + (xx - owner.kernelHalfWidth) >= 0
                                            && x + (xx - owner.kernelHalfWidth) < owner.width
                                            && y + (yy - owner.kernelHalfWidth) >= 0
                                            && y + (yy - owner.kernelHalfWidth) < owner.height) {

                                        averagePixel += owner.kernel[yy][xx]
                                                * owner.channelBuffer[b][y + (yy - owner.kernelHalfWidth)][x + (xx - owner.kernelHalfWidth)];

                                        totalWeight += owner.kernel[yy][xx];

                                    }
                                }
                            }
                            averagePixel /= totalWeight;
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        // clamping

                        double upperLimit = originalPixel * upperBound;
                        double lowerLimit = originalPixel * lowerBound;

                        // Keeps the average within those multiples of the original. For example,
                        // contrast 20 with an original of 0.5 allows 0.4 to 0.6, and a raw average
                        // of 0.3 is raised to 0.4.
                        if (averagePixel < lowerLimit) {
                            averagePixel = lowerLimit;
                        } else if (averagePixel > upperLimit) {
                            averagePixel = upperLimit;
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        if (averagePixel == 0.0) {
                            pixel = owner.offset;
                        } else {
                            if (owner.amount == 0.0) {
                                pixel = owner.highlightGain * (originalPixel / (averagePixel + owner.bias)) + owner.offset;
                                pixel = ImageFilterWorker.clampTo(pixel, owner.scale);
                            } else {
                                double dynamicBias = owner.bias * (1.0 + owner.amount * originalPixel / owner.scale);
                                double dynamicGain = (owner.scale - owner.offset) * (owner.scale + dynamicBias) / owner.scale;
                                pixel = dynamicGain * (originalPixel / (averagePixel + dynamicBias))
                                        + owner.offset;
                                pixel = ImageFilterWorker.clampTo(pixel, owner.scale);
                            }
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        ((BufferedImage) owner.images[1]).getRaster().setSample(x, y, b, pixel);
                    }
                }

                // Maps row progress onto 2 to 99. For example, the last of 100 rows reports 2 +
                // 0.99 × 97 = 98.03, which becomes 98.
                setProgress((int) (2 + (y - startRow) / totalProgress * 97));
            }
        }
        // Set only when the loops complete without cancellation.
        setProgress(100);

        return null;
    }

    /**
     * Calls get() to collect the outcome; failures, interruptions and cancellation are caught and
     * ignored.
     */
    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException | ExecutionException | CancellationException ignore) {
        }
    }

    /**
     * Background entry point, always returning null through processRows.
     */
    @Override
    protected Object doInBackground() {
        return processRows();
    }
}
