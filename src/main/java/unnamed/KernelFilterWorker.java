/*
 * Produces the output of a local-contrast filter for rows [startRow, endRow) of an image. Each
 * band sample is compared with the kernel-weighted mean of its neighbourhood, and the ratio is
 * mapped through a softness, contrast and floor formula. The worker reads 16-bit samples from
 * owner.samples and writes doubles into the raster of owner.sources[1]. With hasSharpen set, the
 * local mean is first limited to a band around the pixel's own value. Progress runs from 1 through
 * 2–98 per row to 100, and any cancellation check returns early, leaving rows already written in
 * place.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Computes one band of output rows [startRow, endRow) into owner.sources[1], reading from
 * owner.samples, so several workers can split one image by row ranges.
 */
class KernelFilterWorker extends SwingWorker<Void, Void> {

    int startRow;
    int endRow;

    final unnamed.ImageFilter owner;



    /**
     * Keeps the shared filter state and the half-open row range; the range is not checked against
     * the image height.
     */
    public KernelFilterWorker(ImageFilter r, int startRow, int endRow) {
        this.owner = r;

        this.startRow = startRow;
        this.endRow = endRow;
    }

    // Executed in event dispatching thread
    @Override
    public void done() {
        // Calls get() only to finish the future; execution failures and interruptions are
        // swallowed without any report.
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
        } catch (CancellationException e) {
            return;
        }
    }

    // executed in a background thread
    @Override
    protected Void doInBackground() {
        return filterRows();
    }

    protected Void filterRows() {

        if (isCancelled()) {
            return null;
        }

        setProgress(1);
        // Kept as a double so (y - startRow) / rows below is a fractional division rather than
        // integer division.
        double rows = endRow - startRow;

        // Both branches share the same convolution; only the sharpen branch bounds the local mean
        // before the tone formula.
        if (!owner.hasSharpen) {
            for (int y = startRow; y < endRow; y++) {
                for (int x = 0; x < owner.imageWidth; x++) {

                    if (isCancelled()) {
                        return null;
                    }

                    for (int b = 0; b < owner.numBands; b++) {

                        // The mask reads the stored short as an unsigned 16-bit value, so 0xFFFF
                        // gives 65535 rather than -1.
                        final double luminance = owner.samples[b][y][x] & 0xFFFF;


                        if (isCancelled()) {
                            return null;
                        }

                        final double localLuminance;

                        // Interior pixels have all kernelSize x kernelSize taps in bounds, so no
                        // per-tap bounds test is needed.
                        if ((x >= owner.kernelRadius && x < owner.imageWidth - owner.kernelRadius)
                                && (y >= owner.kernelRadius && y < owner.imageHeight - owner.kernelRadius)) {

                            double acc = 0;
                            for (int ky = 0; ky < owner.kernelSize; ky++) {
                                for (int kx = 0; kx < owner.kernelSize; kx++) {

                                    final double kernelVal = owner.samples[b][y + ky - owner.kernelRadius][x + kx - owner.kernelRadius] & 0xFFFF;

                                    acc += owner.kernel[ky][kx] * kernelVal;
                                }
                            }
                            // The interior sum is used as it stands, while the border path divides
                            // by the weights it used; the two agree when the kernel weights sum to
                            // 1.
                            localLuminance = acc;

                        } else {

                            // near the border: only use kernel taps inside the image and renormalize
                            double acc = 0;
                            double mag = 0;
                            for (int ky = 0; ky < owner.kernelSize; ky++) {
                                for (int kx = 0; kx < owner.kernelSize; kx++) {

                                    if ((((x + kx - owner.kernelRadius >= 0) && (x + kx - owner.kernelRadius < owner.imageWidth)) &&
                                            ((y + ky - owner.kernelRadius >= 0) && (y + ky - owner.kernelRadius < owner.imageHeight)))) {

                                        final double kernelVal = owner.samples[b][y + ky - owner.kernelRadius][x + kx - owner.kernelRadius] & 0xFFFF;

                                        acc += owner.kernel[ky][kx] * kernelVal;
                                        mag += owner.kernel[ky][kx];
                                    }
                                }
                            }
                            // Example: with a 3x3 kernel (radius 1) at pixel (0,0), only the four
                            // taps with ky,kx in {1,2} fall inside, and their weighted sum is
                            // divided by those four weights.
                            localLuminance = acc / mag;
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        final double a = localLuminance;
                        // With sharpening 0 the result is luminance / (mean + softness) *
                        // contrastScale + floor, clamped by maxValue; e.g. 1000 / (800 + 200) *
                        // 1000 + 0 gives 1000. Otherwise softness is scaled by 1 + sharpening *
                        // luminance / maxValue, and a pixel at maxValue whose mean is also
                        // maxValue maps exactly to maxValue. A zero mean yields floor directly.
                        final double b2 = localLuminance == 0.0d ?
                                owner.floor :
                                owner.sharpening == 0 ? ImageFilter.clamp((luminance / (a + owner.softness)) * owner.contrastScale + owner.floor, owner.maxValue) :
                                        ImageFilter.clamp((owner.maxValue - owner.floor) * (owner.maxValue + owner.softness * (1.0d + owner.sharpening * luminance / owner.maxValue)) / owner.maxValue * (luminance / (a + owner.softness * (1.0d + owner.sharpening * luminance / owner.maxValue))) + owner.floor, owner.maxValue);

                        if (isCancelled()) {
                            return null;
                        }


                        ((BufferedImage)owner.sources[1]).getRaster().setSample(x, y, b, b2);
                    }
                }
                // Example: with 100 rows, the row 50 past startRow reports 2 + 0.5 * 97 = 50.5,
                // cast to 50; the last row stays below 99 until the final setProgress(100).
                setProgress((int) (2 + (y - startRow) / rows * 97));

            }
        } else {

            // sharpenAmount is a percentage: 20 gives mul 1.2 and div 0.8.
            final double mul = (1.0d + owner.sharpenAmount / 100.0d);
            final double div = (1.0d - owner.sharpenAmount / 100.0d);
            for (int y = startRow; y < endRow; y++) {
                for (int x = 0; x < owner.imageWidth; x++) {

                    if (isCancelled()) {
                        return null;
                    }

                    for (int b = 0; b < owner.numBands; b++) {

                        final double luminance = owner.samples[b][y][x] & 0xFFFF;


                        if (isCancelled()) {
                            return null;
                        }

                        final double localLuminance;

                        if ((x >= owner.kernelRadius && x < owner.imageWidth - owner.kernelRadius)
                                && (y >= owner.kernelRadius && y < owner.imageHeight - owner.kernelRadius)) {

                            double acc = 0;
                            for (int ky = 0; ky < owner.kernelSize; ky++) {
                                for (int kx = 0; kx < owner.kernelSize; kx++) {

                                    final double kernelVal = owner.samples[b][y + ky - owner.kernelRadius][x + kx - owner.kernelRadius] & 0xFFFF;

                                    acc += owner.kernel[ky][kx] * kernelVal;
                                }
                            }
                            localLuminance = acc;

                        } else {

                            // near the border: only use kernel taps inside the image and renormalize
                            double acc = 0;
                            double mag = 0;
                            for (int ky = 0; ky < owner.kernelSize; ky++) {
                                for (int kx = 0; kx < owner.kernelSize; kx++) {

                                    if ((((x + kx - owner.kernelRadius >= 0) && (x + kx - owner.kernelRadius < owner.imageWidth)) &&
                                            ((y + ky - owner.kernelRadius >= 0) && (y + ky - owner.kernelRadius < owner.imageHeight)))) {

                                        final double kernelVal = owner.samples[b][y + ky - owner.kernelRadius][x + kx - owner.kernelRadius] & 0xFFFF;


                                        acc += owner.kernel[ky][kx] * kernelVal;
                                        mag += owner.kernel[ky][kx];
                                    }
                                }
                            }
                            localLuminance = acc / mag;
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        // limit the local mean to a percentage band around the pixel value
                        final double aMul = luminance * mul;
                        final double aDiv = luminance * div;
                        // Keeps the local mean within [luminance * div, luminance * mul]; e.g.
                        // luminance 1000, sharpenAmount 20 and a mean of 1500 give a = 1200. When
                        // luminance is 0, both bounds are 0, so a is 0.
                        final double a = localLuminance < aDiv ? aDiv : localLuminance > aMul ? aMul : localLuminance;

                        // Unlike the plain branch, this tests the bounded mean, so any zero-valued
                        // pixel goes straight to floor.
                        final double b2 = a == 0.0d ?
                                owner.floor :
                                owner.sharpening == 0 ? ImageFilter.clamp((luminance / (a + owner.softness)) * owner.contrastScale + owner.floor, owner.maxValue) :
                                        ImageFilter.clamp((owner.maxValue - owner.floor) * (owner.maxValue + owner.softness * (1.0d + owner.sharpening * luminance / owner.maxValue)) / owner.maxValue * (luminance / (a + owner.softness * (1.0d + owner.sharpening * luminance / owner.maxValue))) + owner.floor, owner.maxValue);

                        if (isCancelled()) {
                            return null;
                        }


                        ((BufferedImage)owner.sources[1]).getRaster().setSample(x, y, b, b2);
                    }
                }
                setProgress((int) (2 + (y - startRow) / rows * 97));
            }
        }

        // Reached only when no cancellation occurred, so 100 means every row in the range was
        // written.
        setProgress(100);


        return null;
    }

}
