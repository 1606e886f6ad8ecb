/*
 * Fills in the missing colour samples of a raw mosaic image, in place, for one band of rows of the
 * shared processor's rawPixels array, on a SwingWorker background thread. demosaic makes two
 * passes: the first estimates the green sample at two sites of every 2x2 cell from
 * gradient-weighted neighbour averages, and the second derives the remaining sites from those
 * greens. The second pass reads greens the first one wrote, so the passes must run in this order.
 * Progress is set to 1 at the start and 100 at the end, with cancellation checked after every row;
 * done then reports any failure on the event dispatch thread.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class DemosaicWorker4 extends SwingWorker {

    private int startRow;
    private int endRow;
    /**
     * Shared with the caller and read and written directly: its rawPixels array is changed in
     * place, and height, width, step and the four offsets fix the layout of the cells.
     */
    final DemosaicHydrogenVariant processor;

    /**
     * Clamps the band to rows [2, height-2) so the two-row reach of every neighbour read stays
     * inside the image; for example, height 100 with rows 0 to 100 becomes 2 to 98. endRow is
     * exclusive.
     */
    DemosaicWorker4(DemosaicHydrogenVariant processor, int startRow, int endRow) {
        this.processor = processor;
        this.startRow = startRow;
        if (this.startRow < 2) {
            this.startRow = 2;
        }
        this.endRow = endRow;
        if (this.endRow > processor.height - 2) {
            this.endRow = processor.height - 2;
        }
    }

    /**
     * The return value is always null; the useful result is the change to processor.rawPixels.
     * Each early return leaves the pixels partly filled, and progress stays below 100.
     */
    protected Void demosaic() {
        if (isCancelled()) {
            return null;
        }
        setProgress(1);

        //interpolate missing green pixels
        double x1, x2, x3, x4;
        double phiH, phiV, phiSum;

        // Rows advance by 2 and columns by 2*step, so each pass visits one 2x2 cell. The four
        // offsets pick the pixel sites inside that cell.
        // Also covers the two rows past each end of the band: the second pass reads one row beyond
        // the band, which the worker of the neighbouring band may not have filled yet.
        for (int y = Math.max(startRow - 2, 2); y < Math.min(endRow + 2, processor.height - 2); y += 2) {

            int yw = y * processor.width;
            // Columns keep a 2*step margin on both sides, so the reads at plus and minus 2*step
            // around a site stay within the row.
            for (int x = 2 * processor.step; x < processor.width - 2 * processor.step; x += 2 * processor.step) {

                int yw_plus_x = yw + x;
                int yw_plus_x_plus_blue = yw_plus_x + processor.offsetA;
                int yw_plus_x_plus_red = yw_plus_x + processor.offsetB;
                int yw_plus_x_plus_green1 = yw_plus_x + processor.offsetC;
                int yw_plus_x_plus_green2 = yw_plus_x + processor.offsetD;

                //estimate non-selected greens

                phiH = Math.abs(
                        (processor.rawPixels[yw_plus_x_plus_blue - processor.step + 1] & 0xffff) - (processor.rawPixels[yw_plus_x_plus_blue + processor.step + 1] & 0xffff))
                        + Math.abs((2 * (processor.rawPixels[yw_plus_x_plus_blue] & 0xffff)) - (processor.rawPixels[yw_plus_x_plus_blue - processor.step * 2] & 0xffff) - (processor.rawPixels[yw_plus_x_plus_blue + processor.step * 2] & 0xffff));

                // phiH measures change along the row (a step on each side of the target and a
                // second difference through the centre sample over 2*step), and phiV does the same
                // along the column using width. Masking with 0xffff reads every sample as an
                // unsigned value from 0 to 65535.
                phiV = Math.abs(
                        (processor.rawPixels[yw_plus_x_plus_blue - processor.width + 1] & 0xffff) - (processor.rawPixels[yw_plus_x_plus_blue + processor.width + 1] & 0xffff))
                        + Math.abs((2 * (processor.rawPixels[yw_plus_x_plus_blue] & 0xffff)) - (processor.rawPixels[yw_plus_x_plus_blue - processor.width * 2] & 0xffff) - (processor.rawPixels[yw_plus_x_plus_blue + processor.width * 2] & 0xffff));

                phiSum = phiH + phiV;

                // A zero gradient cannot serve as a weight, so these branches choose plainly: the
                // flat direction alone if only one gradient is zero, and the mean of all four
                // neighbours if both are zero, which also avoids dividing by a zero phiSum.
                if (phiH == 0.0 || phiV == 0.0) {
                    if (phiH == 0.0 && phiV != 0.0) {
                        x1 = (processor.rawPixels[yw_plus_x_plus_blue - processor.step + 1] & 0xffff) + (processor.rawPixels[yw_plus_x_plus_blue + processor.step + 1] & 0xffff);
                        x1 /= 2.0;
                        processor.rawPixels[yw_plus_x_plus_blue + 1] = DemosaicHydrogenVariant.toPixel(x1);
                    } else if (phiH != 0.0 && phiV == 0.0) {
                        x1 = (processor.rawPixels[yw_plus_x_plus_blue - processor.width + 1] & 0xffff) + (processor.rawPixels[yw_plus_x_plus_blue + processor.width + 1] & 0xffff);
                        x1 /= 2.0;
                        processor.rawPixels[yw_plus_x_plus_blue + 1] = DemosaicHydrogenVariant.toPixel(x1);
                    } else {
                        x1 = (processor.rawPixels[yw_plus_x_plus_blue - processor.step + 1] & 0xffff) + (processor.rawPixels[yw_plus_x_plus_blue + processor.step + 1] & 0xffff)
                                + (processor.rawPixels[yw_plus_x_plus_blue - processor.width + 1] & 0xffff) + (processor.rawPixels[yw_plus_x_plus_blue + processor.width + 1] & 0xffff);
                        x1 /= 4.0;
                        processor.rawPixels[yw_plus_x_plus_blue + 1] = DemosaicHydrogenVariant.toPixel(x1);
                    }
                } else {
                    //each direction is weighted by the gradient of the other one
                    x1 = (phiSum - phiH) * (((processor.rawPixels[yw_plus_x_plus_blue - processor.step + 1] & 0xffff) + (processor.rawPixels[yw_plus_x_plus_blue + processor.step + 1] & 0xffff)) / 2.0)
                            + (phiSum - phiV) * (((processor.rawPixels[yw_plus_x_plus_blue - processor.width + 1] & 0xffff) + (processor.rawPixels[yw_plus_x_plus_blue + processor.width + 1] & 0xffff)) / 2.0);
                    // The smoother direction dominates. For example, phiH 10, phiV 30, a
                    // horizontal mean of 100 and a vertical mean of 200 give (30*100 + 10*200) /
                    // 40 = 125.
                    x1 /= phiSum;
                    processor.rawPixels[yw_plus_x_plus_blue + 1] = DemosaicHydrogenVariant.toPixel(x1);
                }

                // Same estimate for the second site, whose target sits one element before green2,
                // so every neighbour is taken at an offset of -1.
                phiH = Math.abs(
                        (processor.rawPixels[yw_plus_x_plus_green2 - processor.step - 1] & 0xffff) - (processor.rawPixels[yw_plus_x_plus_green2 + processor.step - 1] & 0xffff))
                        + Math.abs((2 * (processor.rawPixels[yw_plus_x_plus_green2] & 0xffff)) - (processor.rawPixels[yw_plus_x_plus_green2 - processor.step * 2] & 0xffff) - (processor.rawPixels[yw_plus_x_plus_green2 + processor.step * 2] & 0xffff));

                phiV = Math.abs(
                        (processor.rawPixels[yw_plus_x_plus_green2 - processor.width - 1] & 0xffff) - (processor.rawPixels[yw_plus_x_plus_green2 + processor.width - 1] & 0xffff))
                        + Math.abs((2 * (processor.rawPixels[yw_plus_x_plus_green2] & 0xffff)) - (processor.rawPixels[yw_plus_x_plus_green2 - processor.width * 2] & 0xffff) - (processor.rawPixels[yw_plus_x_plus_green2 + processor.width * 2] & 0xffff));

                phiSum = phiH + phiV;

                if (phiH == 0.0 || phiV == 0.0) {
                    if (phiH == 0.0 && phiV != 0.0) {
                        x2 = (processor.rawPixels[yw_plus_x_plus_green2 - processor.step - 1] & 0xffff) + (processor.rawPixels[yw_plus_x_plus_green2 + processor.step - 1] & 0xffff);
                        x2 /= 2.0;
                        processor.rawPixels[yw_plus_x_plus_green2 - 1] = DemosaicHydrogenVariant.toPixel(x2);
                    } else if (phiH != 0.0 && phiV == 0.0) {
                        x2 = (processor.rawPixels[yw_plus_x_plus_green2 - processor.width - 1] & 0xffff) + (processor.rawPixels[yw_plus_x_plus_green2 + processor.width - 1] & 0xffff);
                        x2 /= 2.0;
                        processor.rawPixels[yw_plus_x_plus_green2 - 1] = DemosaicHydrogenVariant.toPixel(x2);
                    } else {
                        x2 = (processor.rawPixels[yw_plus_x_plus_green2 - processor.step - 1] & 0xffff) + (processor.rawPixels[yw_plus_x_plus_green2 + processor.step - 1] & 0xffff)
                                + (processor.rawPixels[yw_plus_x_plus_green2 - processor.width - 1] & 0xffff) + (processor.rawPixels[yw_plus_x_plus_green2 + processor.width - 1] & 0xffff);
                        x2 /= 4.0;
                        processor.rawPixels[yw_plus_x_plus_green2 - 1] = DemosaicHydrogenVariant.toPixel(x2);
                    }
                } else {
                    x2 = (phiSum - phiH) * (((processor.rawPixels[yw_plus_x_plus_green2 - processor.step - 1] & 0xffff) + (processor.rawPixels[yw_plus_x_plus_green2 + processor.step - 1] & 0xffff)) / 2.0)
                            + (phiSum - phiV) * (((processor.rawPixels[yw_plus_x_plus_green2 - processor.width - 1] & 0xffff) + (processor.rawPixels[yw_plus_x_plus_green2 + processor.width - 1] & 0xffff)) / 2.0);
                    x2 /= phiSum;
                    processor.rawPixels[yw_plus_x_plus_green2 - 1] = DemosaicHydrogenVariant.toPixel(x2);
                }
            }
            // Checked once per row, not per pixel, so a cancel takes effect only after the current
            // row finishes.
            if (isCancelled()) {
                return null;
            }
        }

        // eps is added to every denominator below, so a dark area whose neighbours sum to zero
        // still divides by 64 and not by zero.
        double eps = 64.0;
        double g0, g1, g2, g3, g4;
        int g;

        //interpolate missing blue and red pixels
        for (int y = startRow; y < endRow; y += 2) {
            int yw = y * processor.width;
            for (int x = 2 * processor.step; x < processor.width - 2 * processor.step; x += 2 * processor.step) {

                int yw_plus_x = yw + x;
                int yw_plus_x_plus_blue = yw_plus_x + processor.offsetA;
                int yw_plus_x_plus_red = yw_plus_x + processor.offsetB;
                int yw_plus_x_plus_green1 = yw_plus_x + processor.offsetC;
                int yw_plus_x_plus_green2 = yw_plus_x + processor.offsetD;

                g1 = processor.rawPixels[yw_plus_x_plus_green1 - processor.step + 1] & 0xffff;
                g2 = processor.rawPixels[yw_plus_x_plus_green1 + processor.step + 1] & 0xffff;

                g3 = processor.rawPixels[yw_plus_x_plus_green1 - processor.step] & 0xffff;
                g0 = processor.rawPixels[yw_plus_x_plus_green1] & 0xffff;
                g4 = processor.rawPixels[yw_plus_x_plus_green1 + processor.step] & 0xffff;

                x1 = g1 + g2 + eps;
                x2 = g3 + g4 + eps;

                // Averages two neighbours, each corrected by the difference at the centre scaled
                // by the ratio of the sums. For example, g1 100, g2 120, g3 50, g4 60 and g0 55
                // give x1 284 and x2 174; the corrections of +8.16 and -8.16 cancel, giving (100 +
                // 120) / 2 = 110.
                processor.rawPixels[yw_plus_x_plus_green1 + 1] = DemosaicHydrogenVariant.toPixel((g1 + 1 * (g0 - g3) / x2 * x1 + (g2 + 1 * (g0 - g4) / x2 * x1)) / 2);

                // Same correction as for green1, but taken along the column, with width as the
                // offset.
                g1 = processor.rawPixels[yw_plus_x_plus_red - processor.width + 1] & 0xffff;
                g2 = processor.rawPixels[yw_plus_x_plus_red + processor.width + 1] & 0xffff;

                g3 = processor.rawPixels[yw_plus_x_plus_red - processor.width] & 0xffff;
                g0 = processor.rawPixels[yw_plus_x_plus_red] & 0xffff;
                g4 = processor.rawPixels[yw_plus_x_plus_red + processor.width] & 0xffff;

                x1 = g1 + g2 + eps;
                x2 = g3 + g4 + eps;

                processor.rawPixels[yw_plus_x_plus_red + 1] = DemosaicHydrogenVariant.toPixel((g1 + 1 * (g0 - g3) / x2 * x1 + (g2 + 1 * (g0 - g4) / x2 * x1)) / 2);

                // g0 and the diagonal samples at +1 are greens written by the first pass, some of
                // them in the neighbouring rows. This is why that pass ran first and extended two
                // rows beyond the band.
                g1 = processor.rawPixels[yw_plus_x_plus_blue - processor.step - processor.width + 2] & 0xffff;
                g2 = processor.rawPixels[yw_plus_x_plus_blue + processor.step + processor.width + 2] & 0xffff;

                g3 = processor.rawPixels[yw_plus_x_plus_blue - processor.step - processor.width + 1] & 0xffff;
                g0 = processor.rawPixels[yw_plus_x_plus_blue + 1] & 0xffff;
                g4 = processor.rawPixels[yw_plus_x_plus_blue + processor.step + processor.width + 1] & 0xffff;

                x1 = g3 + g4 + eps;
                x2 = g1 + g2 + eps;

                x3 = g1 + 1 * (g0 - g3) / x1 * x2;
                x4 = g2 + 1 * (g0 - g4) / x1 * x2;

                g1 = processor.rawPixels[yw_plus_x_plus_blue - processor.step + processor.width + 2] & 0xffff;
                g2 = processor.rawPixels[yw_plus_x_plus_blue + processor.step - processor.width + 2] & 0xffff;

                g3 = processor.rawPixels[yw_plus_x_plus_blue - processor.step + processor.width + 1] & 0xffff;
                g0 = processor.rawPixels[yw_plus_x_plus_blue + 1] & 0xffff;
                g4 = processor.rawPixels[yw_plus_x_plus_blue + processor.step - processor.width + 1] & 0xffff;

                x1 = g3 + g4 + eps;
                x2 = g1 + g2 + eps;

                x3 += g1 + 1 * (g0 - g3) / x1 * x2;
                x4 += g2 + 1 * (g0 - g4) / x1 * x2;

                // x3 and x4 each hold the sum of two estimates, one from each diagonal, so
                // dividing by 4 averages all four.
                processor.rawPixels[yw_plus_x_plus_blue + 2] = DemosaicHydrogenVariant.toPixel((x3 + x4) / 4);

                g1 = processor.rawPixels[yw_plus_x_plus_red - processor.step - 1] & 0xffff;
                g2 = processor.rawPixels[yw_plus_x_plus_red + processor.step - 1] & 0xffff;
                // The int cast applies to the double sum before the division by 2, so the result
                // is truncated. The average is then clamped to MAX_16BIT, not written raw.
                g = (int) (g1 + g2) / 2;
                processor.rawPixels[yw_plus_x_plus_red - 1] = DemosaicHydrogenVariant.averageToPixel(g, DemosaicHydrogenVariant.MAX_16BIT);

                g1 = processor.rawPixels[yw_plus_x_plus_green1 - processor.width - 1] & 0xffff;
                g2 = processor.rawPixels[yw_plus_x_plus_green1 + processor.width - 1] & 0xffff;
                // Same truncating average, taken along the column.
                g = (int) (g1 + g2) / 2;
                processor.rawPixels[yw_plus_x_plus_green1 - 1] = DemosaicHydrogenVariant.averageToPixel(g, DemosaicHydrogenVariant.MAX_16BIT);

                g1 = processor.rawPixels[yw_plus_x_plus_green2 - processor.step - processor.width - 2] & 0xffff;
                g2 = processor.rawPixels[yw_plus_x_plus_green2 - processor.step + processor.width - 2] & 0xffff;
                g3 = processor.rawPixels[yw_plus_x_plus_green2 + processor.step + processor.width - 2] & 0xffff;
                g4 = processor.rawPixels[yw_plus_x_plus_green2 + processor.step - processor.width - 2] & 0xffff;
                // Four diagonal neighbours; the integer division truncates, so a sum of 401 gives
                // 100.
                g = (int) (g1 + g2 + g3 + g4) / 4;
                processor.rawPixels[yw_plus_x_plus_green2 - 2] = DemosaicHydrogenVariant.averageToPixel(g, DemosaicHydrogenVariant.MAX_16BIT);
            }

            if (isCancelled()) {
                return null;
            }
        }

        // This final check ensures that a cancelled run never reports 100 percent.
        if (isCancelled()) {
            return null;
        }
        setProgress(100);
        return null;
    }

    //Executed in event dispatching thread
    @Override
    public void done() {
        // get rethrows a failure from demosaic wrapped in an ExecutionException. A cancelled
        // worker throws CancellationException here, and this code ignores it along with
        // interruption.
        try {
            get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
            // Only a real failure inside the background work reaches the dialog; the string is the
            // label passed to it.
            WorkerErrorDialog.showWorkerError(e, new String("ShortOIIIDemosaicWorker"));
        } catch (CancellationException e) {
        }
    }

    @Override
    protected Object doInBackground() {
        // Runs on the worker thread and returns null in every case.
        return demosaic();
    }
}
