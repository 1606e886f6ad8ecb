/*
 * Sharpens one block of rows by local normalization and then adjusts saturation, reading
 * per-channel samples from owner.channelBuffer and writing three bands of owner.images[1]. For
 * each pixel and channel it forms a kernel-weighted average of the neighbourhood. With contrast
 * on, that average is first clamped to a band around the original sample. The original is then
 * divided by the average plus a bias, scaled, offset and clamped. The curve values of those
 * quotients are averaged over the channels and passed, with the channel results, to
 * BoundedStepper.advanceClamped before the pixel is written. Only rows in [startRow, endRow) are
 * written, but neighbours are read from any row, and all parameters come from the shared owner.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker whose background run is processRows; it always returns null and reports progress
 * through setProgress.
 */
class DDPSaturationSharpenFilterWorker extends SwingWorker {
    /**
     * First row to process (inclusive); endRow is exclusive, so an empty range writes nothing and
     * reports only progress 1 and 100.
     */
    int startRow;
    int endRow;

    /**
     * Supplies the geometry, kernel, filter parameters, input channelBuffer and output images[1];
     * this worker reads it and writes only pixels in its own rows.
     */
    final ImageFilterWorker owner;

    public DDPSaturationSharpenFilterWorker(ImageFilterWorker owner, int startRow, int endRow) {
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    /**
     * Walks every pixel of the row range and every channel. The contrast and non-contrast branches
     * are identical except for the clamp of the neighbourhood average. Cancellation is checked
     * before each pixel and between the steps of each channel, and returning early leaves the rows
     * already written in the output.
     */
    protected Void processRows() {
        if (isCancelled()) {
            return null;
        }

        // Progress 1 marks the start, rows report 2 to 99 and completion reports 100, so a
        // listener never sees 0 again after the run begins.
        setProgress(1);

        // Kept as a double so the per-row fraction below is not truncated by integer division;
        // with zero rows the loop never runs and nothing is divided.
        double totalProgress = endRow - startRow;

        double originalPixel;

        // One scratch array reused for every pixel; each channel slot is overwritten before it is
        // read.
        double[] pixel = new double[owner.channels];

        // Only channels whose average is non-zero add to T, yet the mean below still divides by
        // the full channel count.
        double T; // sum of the curve values over all channels

        // The contrast bounds are computed once for the whole run, so this branch chooses the
        // whole loop instead of testing on each sample.
        if (!owner.hasContrast) {
            for (int y = startRow; y < endRow; y++) {
                for (int x = 0; x < owner.width; x++) {

                    if (isCancelled()) {
                        return null;
                    }

                    T = 0.0;

                    for (int b = 0; b < owner.channels; b++) {

                        originalPixel = owner.channelBuffer[b][y][x];

                        if (isCancelled()) {
                            return null;
                        }

                        double averagePixel;

                        // Interior test: when the full kernel footprint lies inside the image,
                        // every tap is valid and no bounds checks or weight sums are needed.
                        if (x >= owner.kernelHalfWidth && x < (owner.width - owner.kernelHalfWidth)
                                && y >= owner.kernelHalfWidth && y < (owner.height - owner.kernelHalfWidth)) {

                            averagePixel = 0.0;

                            // Interior pixels use the kernel weights as they are, without dividing
                            // by their sum.
                            for (int yy = 0; yy < owner.kernelLength; yy++) {
                                for (int xx = 0; xx < owner.kernelLength; xx++) {
                                    averagePixel += owner.kernel[yy][xx]
                                            * owner.channelBuffer[b][y + (yy - owner.kernelHalfWidth)][x + (xx - owner.kernelHalfWidth)];
                                }
                            }

                        } else {

                            // Border pixels use only the taps that fall inside the image and
                            // divide by the sum of those weights. For example, with kernelLength 3
                            // (half width 1) at pixel (0,0), only 4 of the 9 taps are in range.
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

                        // When the neighbourhood average is exactly zero, the channel becomes
                        // owner.offset. It is not clamped and adds nothing to T.
                        if (averagePixel == 0.0) {
                            pixel[b] = owner.offset;
                        } else {

                            // With amount 0 the bias and gain are constant, namely owner.bias and
                            // owner.highlightGain.
                            if (owner.amount == 0.0) {
                                double quotient = originalPixel / (averagePixel + owner.bias);
                                T += owner.computeCurve(quotient);
                                pixel[b] = owner.highlightGain * quotient + owner.offset;
                                pixel[b] = ImageFilterWorker.clampTo(pixel[b], owner.scale);
                            } else {
                                // The bias grows with the sample's brightness. For example, with
                                // bias 0.1, amount 1, scale 1, offset 0 and original 0.5,
                                // dynamicBias is 0.15 and dynamicGain is 1.15. A flat area where
                                // the average equals 0.5 then gives 1.15 × 0.5/0.65 ≈ 0.885 before
                                // clamping.
                                double dynamicBias = owner.bias * (1.0 + owner.amount * originalPixel / owner.scale);
                                double dynamicGain = (owner.scale - owner.offset) * (owner.scale + dynamicBias) / owner.scale;

                                double quotient = originalPixel / (averagePixel + dynamicBias);
                                T += owner.computeCurve(quotient);
                                pixel[b] = dynamicGain * quotient + owner.offset;
                                pixel[b] = ImageFilterWorker.clampTo(pixel[b], owner.scale);
                            }
                        }
                        if (isCancelled()) {
                            return null;
                        }
                    }

                    // Mean curve value over the channels, scaled by owner.saturation to give the
                    // step passed to advanceClamped.
                    double averageLevel = T / owner.channels;
                    // The returned array replaces pixel, and its first three entries are written
                    // as bands 0 to 2.
                    pixel = BoundedStepper.advanceClamped(pixel, owner.saturation * averageLevel, owner.scale);

                    if (isCancelled()) {
                        return null;
                    }

                    ((BufferedImage) owner.images[1]).getRaster().setSample(x, y, 0, pixel[0]);
                    ((BufferedImage) owner.images[1]).getRaster().setSample(x, y, 1, pixel[1]);
                    ((BufferedImage) owner.images[1]).getRaster().setSample(x, y, 2, pixel[2]);
                }

                // Row fraction mapped onto 2 to 99. For example, rows 0 to 100 at y = 49 give 2 +
                // 0.49 × 97 = 49.53, which becomes 49, and the last row gives 98.
                setProgress((int) (2 + (y - startRow) / totalProgress * 97));
            }
        } else {

            // Sets how far the average may move from the sample. Contrast 20 gives bounds of 0.8
            // and 1.2, so for an original of 0.5 the average is held within 0.4 to 0.6.
            double lowerBound = 1.0 - owner.contrast / 100.0;
            double upperBound = 1.0 + owner.contrast / 100.0;

            for (int y = startRow; y < endRow; y++) {
                for (int x = 0; x < owner.width; x++) {

                    if (isCancelled()) {
                        return null;
                    }

                    T = 0.0;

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

                        // Clamping the average to the band around the original limits how far the
                        // quotient can move from original/(original + bias). A contrast of 0
                        // forces the average to equal the original.
                        if (averagePixel < lowerLimit) {
                            averagePixel = lowerLimit;
                        } else if (averagePixel > upperLimit) {
                            averagePixel = upperLimit;
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        if (averagePixel == 0.0) {
                            pixel[b] = owner.offset;
                        } else {
                            if (owner.amount == 0.0) {
                                double quotient = originalPixel / (averagePixel + owner.bias);
                                T += owner.computeCurve(quotient);
                                pixel[b] = owner.highlightGain * quotient + owner.offset;
                                pixel[b] = ImageFilterWorker.clampTo(pixel[b], owner.scale);
                            } else {
                                double dynamicBias = owner.bias * (1.0 + owner.amount * originalPixel / owner.scale);
                                double dynamicGain = (owner.scale - owner.offset) * (owner.scale + dynamicBias) / owner.scale;

                                double quotient = originalPixel / (averagePixel + dynamicBias);
                                T += owner.computeCurve(quotient);
                                pixel[b] = dynamicGain * quotient + owner.offset;
                                pixel[b] = ImageFilterWorker.clampTo(pixel[b], owner.scale);
                            }
                        }
                        if (isCancelled()) {
                            return null;
                        }

                    }

                    double averageLevel = T / owner.channels;
                    pixel = BoundedStepper.advanceClamped(pixel, owner.saturation * averageLevel, owner.scale);

                    if (isCancelled()) {
                        return null;
                    }

                    ((BufferedImage) owner.images[1]).getRaster().setSample(x, y, 0, pixel[0]);
                    ((BufferedImage) owner.images[1]).getRaster().setSample(x, y, 1, pixel[1]);
                    ((BufferedImage) owner.images[1]).getRaster().setSample(x, y, 2, pixel[2]);
                }

                setProgress((int) (2 + (y - startRow) / totalProgress * 97));
            }
        }
        // Reached only when the loops finish without cancellation.
        setProgress(100);

        return null;
    }

    /**
     * Runs after the background work ends. Calling get() collects its outcome, and any failure,
     * interruption or cancellation is caught and discarded, so nothing is reported from here.
     */
    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException | ExecutionException | CancellationException ignore) {
        }
    }

    /**
     * Delegates to processRows, whose result is always null.
     */
    @Override
    protected Object doInBackground() {
        return processRows();
    }
}
