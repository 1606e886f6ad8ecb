/*
 * Sharpens one block of rows by local normalization and then applies a midtone-weighted contrast
 * curve to each sample, writing every channel of owner.images[1]. For each pixel and channel it
 * forms a kernel-weighted neighbourhood average, clamped to a band around the original when
 * contrast is on. The original is divided by that average plus a bias, then scaled, offset and
 * clamped. That value is pushed away from 0.5 by a factor that peaks at 0.5 and falls to 1 at 0
 * and 1, with its strength set by owner.sharpenAmount. Samples are read from owner.channelBuffer,
 * and only rows in [startRow, endRow) are written.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker that runs processRows in the background and reports progress from 1 to 100.
 */
class DDPSharpenContrastFilterWorker extends SwingWorker {
    int startRow;
    int endRow;

    /**
     * Shared source of the geometry, kernel, filter parameters, input buffer and output image.
     */
    final ImageFilterWorker owner;

    public DDPSharpenContrastFilterWorker(ImageFilterWorker owner, int startRow, int endRow) {
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    /**
     * Processes each pixel and channel of the row range. The two branches differ only in the
     * contrast clamp of the neighbourhood average. Cancellation is polled between steps, and an
     * early return leaves the output partly written.
     */
    protected Void processRows() {
        if (isCancelled()) {
            return null;
        }

        setProgress(1);

        // A double, so the row fraction used for progress keeps its fractional part.
        double totalProgress = endRow - startRow;

        double originalPixel;

        double pixel;

        double tempL, tempA, M, pixelTemp;

        // E is the peak factor of the contrast curve. With sharpenAmount 0 it works out to
        // K·100000/(100000·K) = 1, which makes M equal to 1 everywhere and leaves each sample
        // unchanged.
        double K = 100004.00016;

        double E = K * (owner.sharpenAmount + 100000.0)
                / (100000.0 * (K - owner.sharpenAmount));

        // The contrast bounds are fixed for the run, so the branch is taken once for the whole
        // loop.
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

                        // Interior pixels have the whole kernel footprint in range and use the raw
                        // weights without normalizing.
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

                            // Near the edges only in-range taps are summed, and the result is
                            // divided by their weight total. For example, with a 3×3 kernel at a
                            // corner, four taps remain.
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

                        // An exactly zero average yields owner.offset, which then still passes
                        // through the contrast curve below.
                        if (averagePixel == 0.0) {
                            pixel = owner.offset;
                        } else {
                            if (owner.amount == 0.0) {
                                pixel = owner.highlightGain * (originalPixel / (averagePixel + owner.bias)) + owner.offset;
                                pixel = ImageFilterWorker.clampTo(pixel, owner.scale);
                            } else {
                                // The brightness-dependent bias and gain match the saturation
                                // worker. With bias 0.1, amount 1, scale 1, offset 0 and original
                                // 0.5, the bias is 0.15 and the gain is 1.15.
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

                        // tempA is a tent that is 0 at samples 0 and 1 and peaks at 1 for 0.5, so
                        // M runs from 1 up to E. For example, with E = 2 and a sample of 0.25,
                        // tempA is 0.5 and M is 1.5, giving 1.5 × (−0.25) + 0.5 = 0.125.
                        tempL = pixel;
                        tempA = tempL > 0.5 ? 2 * (1 - tempL) : 2 * tempL;
                        M = 1 + (E - 1) * tempA;
                        pixelTemp = M * (pixel - 0.5) + 0.5;

                        // M may push values outside the range, so the result is clamped against
                        // owner.scale before it is written.
                        pixelTemp = ImageFilterWorker.clampTo(pixelTemp, owner.scale);

                        ((BufferedImage) owner.images[1]).getRaster().setSample(x, y, b, pixelTemp);
                    }
                }
                setProgress((int) (2 + (y - startRow) / totalProgress * 97));
            }
        } else {

            // Contrast c keeps the average within (1 ± c/100) × original. For example, c = 20 and
            // an original of 0.5 bound it to 0.4 to 0.6.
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

                        // With contrast 0 both bounds equal the original, so the quotient uses the
                        // sample itself as its average.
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

                        tempL = pixel;
                        tempA = tempL > 0.5 ? 2 * (1 - tempL) : 2 * tempL;
                        M = 1 + (E - 1) * tempA;
                        pixelTemp = M * (pixel - 0.5) + 0.5;

                        pixelTemp = ImageFilterWorker.clampTo(pixelTemp, owner.scale);

                        ((BufferedImage) owner.images[1]).getRaster().setSample(x, y, b, pixelTemp);

                        if (isCancelled()) {
                            return null;
                        }

                        ((BufferedImage) owner.images[1]).getRaster().setSample(x, y, b, pixelTemp);
                    }
                }

                // Progress moves from 2 to 99 across the rows. For example, y = 49 of rows 0 to
                // 100 reports 49.
                setProgress((int) (2 + (y - startRow) / totalProgress * 97));
            }
        }
        // Only reached when no cancellation interrupted the loops.
        setProgress(100);

        return null;
    }

    /**
     * Collects the result with get(), catching and dropping every failure, interruption or
     * cancellation.
     */
    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException | ExecutionException | CancellationException ignore) {
        }
    }

    /**
     * Runs processRows on the worker thread; the result is always null.
     */
    @Override
    protected Object doInBackground() {
        return processRows();
    }
}
