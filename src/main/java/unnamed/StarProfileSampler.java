/*
 * Measures one detected star in the analyser's luminosity image and writes the results into that
 * star's row of detections. It first estimates the local background (column 6) and noise (column
 * 8) from the pixels around the star, plus per-channel backgrounds (columns 23 to 25) when
 * fromArrays is set. It then walks outward from the star centre over a window of 24 pixels each
 * way, summing background-subtracted pixels above a threshold into the flux (column 5). The same
 * walk fills a grid, and half-maximum crossings along its central row and column give the x and y
 * widths (columns 16 and 17). Narrow stars are marked rejected in column 0, and with colour data
 * the per-channel sums go to columns 26 to 28.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class StarProfileSampler
extends SwingWorker<Void, Void> {
    /**
     * This is the shared analyser; this sampler writes only row starIndex of its detections.
     */
    final PsfStarAnalyser owner;
    private int starIndex;
    /**
     * Position of this sampler within its batch.
     */
    private int slot;

    StarProfileSampler(PsfStarAnalyser host, int sampleIndex, int slotIndex) {
        this.owner = host;
        this.starIndex = sampleIndex;
        this.slot = slotIndex;
    }

    @Override
    protected Void doInBackground() {
        return this.sampleProfile();
    }

    /**
     * Only an execution failure is reported; interruption and cancellation end the sampler
     * silently.
     */
    @Override
    public void done() {
        try {
            this.get();
        }
        catch (InterruptedException interruptedException) {
        }
        catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("StarLuminosityBackGroundProfileSampler"));
        }
        catch (CancellationException cancellationException) {
            // empty catch block
        }
    }

    protected Void sampleProfile() {
        double rowData = 0.0;
        double rowData1 = 0.0;
        double rowData2 = 0.0;
        double rowData3 = 0.0;
        // innerSampleSize (24) bounds the profile walk and the grid; outerSampleSize (48) only
        // sizes the larger background box.
        int innerSampleSize = 24;
        int outerSampleSize = 48;
        int index = 0;
        double pixelValue = 0.0;
        double localBackground = 0.0;
        double submit = 0.0;
        double halfMaxRadius = 0.0;
        double currentValue = 0.0;
        double noisePixelLimit = 0.0;
        double noiseThreshold = 0.0;
        int rows;
        int rowsInLum;
        int cols;
        int col;
        // Indexed [x][y] with the star centre at [24][24]; cells the walk never reaches stay 0.
        double[][] histogramData = new double[innerSampleSize * 2 + 1][innerSampleSize * 2 + 1];
        // The centre coordinates come from columns 1 and 2, truncated to whole pixels.
        int cx = (int)this.owner.detections[this.starIndex][1];
        int cy = (int)this.owner.detections[this.starIndex][2];
        // The x/yInner values span ±48 around the centre and the x/yOuter values span ±24; all are
        // clamped to the image, so cx = 10 gives xInnerL 0 and xOuterL 0 instead of -38 and -14.
        int xInnerL = cx - outerSampleSize;
        int xInnerH = cx + outerSampleSize;
        int yInnerL = cy - outerSampleSize;
        int yInnerH = cy + outerSampleSize;
        int xOuterL = cx - innerSampleSize;
        int xOuterH = cx + innerSampleSize;
        int yOuterL = cy - innerSampleSize;
        int yOuterH = cy + innerSampleSize;
        if (yInnerL < 0) {
            yInnerL = 0;
        }
        if (yInnerH > this.owner.height - 1) {
            yInnerH = this.owner.height - 1;
        }
        if (xInnerL < 0) {
            xInnerL = 0;
        }
        if (xInnerH > this.owner.width - 1) {
            xInnerH = this.owner.width - 1;
        }
        if (xOuterL < 0) {
            xOuterL = 0;
        }
        if (yOuterH > this.owner.height - 1) {
            yOuterH = this.owner.height - 1;
        }
        if (yOuterL < 0) {
            yOuterL = 0;
        }
        if (xOuterH > this.owner.width - 1) {
            xOuterH = this.owner.width - 1;
        }
        // Background and noise must be in columns 6 and 8 before the walk, because the walk
        // subtracts column 6 from every pixel and takes part of its threshold from column 8.
        this.measureBackground(xInnerL, xInnerH, xOuterL, xOuterH, yInnerL, yInnerH, yOuterL, yOuterH, this.starIndex, this.owner.progressId, this.slot);
        if (this.owner.fromArrays) {
            this.measureChannelBackground(xInnerL, xInnerH, xOuterL, xOuterH, yInnerL, yInnerH, yOuterL, yOuterH, this.starIndex);
        }
        // The stopping limit is the larger of 5% of column 3 above background and three times the
        // noise: column 3 at 1000, background 200 and noise 10 give 40 against 30, so the limit is
        // 40.
        if ((localBackground = 0.05 * (this.owner.detections[this.starIndex][3] - this.owner.detections[this.starIndex][6])) > (noiseThreshold = 3.0 * this.owner.detections[this.starIndex][8])) {
            noisePixelLimit = localBackground;
        } else {
            noisePixelLimit = noiseThreshold;
        }
        // walk outward from the star centre, row by row, until the profile drops below the limit
        done: {
            for (int y = 0; y <= innerSampleSize; ++y) {
                done2: {
                    // Rows and columns are clamped at the image edge, so near a border the same
                    // edge pixel can be read again for later offsets.
                    rows = cy - y < 0 ? 0 : cy - y;
                    rowsInLum = this.owner.width * rows;
                    for (int x = 0; x <= innerSampleSize; ++x) {
                        cols = cx - x < 0 ? 0 : cx - x;
                        pixelValue = this.owner.luminosity[cols + rowsInLum] - this.owner.detections[this.starIndex][6];
                        if (pixelValue < noisePixelLimit) {
                            if (x != 0) break done2;
                            break done;
                        }
                        ++index;
                        submit += pixelValue;
                        // Pixels to the left and above go to [24 - x][24 - y].
                        histogramData[innerSampleSize - x][innerSampleSize - y] = pixelValue;
                    }
                }
                for (int x = 1; x <= innerSampleSize; ++x) {
                    col = cx + x > this.owner.width - 1 ? this.owner.width - 1 : cx + x;
                    pixelValue = this.owner.luminosity[col + rowsInLum] - this.owner.detections[this.starIndex][6];
                    if (pixelValue < noisePixelLimit) {
                        if (x != 1) break;
                        break done;
                    }
                    histogramData[innerSampleSize + x][innerSampleSize - y] = pixelValue;
                    submit += pixelValue;
                    ++index;
                }
            }
        }
        // The lower half starts at y = 1 so the centre row is not counted twice; its stopping
        // rules match the upper half.
        done3: {
            for (int y = 1; y <= innerSampleSize; ++y) {
                rows = cy + y > this.owner.height - 1 ? this.owner.height - 1 : cy + y;
                rowsInLum = this.owner.width * rows;
                pixelValue = Double.MAX_VALUE;
                done4: {
                    for (int x = 0; x <= innerSampleSize; ++x) {
                        cols = cx - x < 0 ? 0 : cx - x;
                        pixelValue = this.owner.luminosity[cols + rowsInLum] - this.owner.detections[this.starIndex][6];
                        if (pixelValue < noisePixelLimit) {
                            if (x != 0) break done4;
                            break done3;
                        }
                        histogramData[innerSampleSize - x][innerSampleSize + y] = pixelValue;
                        submit += pixelValue;
                        ++index;
                    }
                }
                double d = Double.MAX_VALUE;
                for (int x = 1; x <= innerSampleSize; ++x) {
                    col = cx + x > this.owner.width - 1 ? this.owner.width - 1 : cx + x;
                    pixelValue = this.owner.luminosity[col + rowsInLum] - this.owner.detections[this.starIndex][6];
                    if (pixelValue < noisePixelLimit) {
                        if (x != 1) break;
                        break done3;
                    }
                    histogramData[innerSampleSize + x][innerSampleSize + y] = pixelValue;
                    submit += pixelValue;
                    ++index;
                }
            }
        }
        // If nothing was summed, all four outputs are zeroed.
        if (submit != 0.0) {
            // Column 7 holds the half-maximum level, which is half of column 3 above background:
            // 1000 and 200 give 400.
            this.owner.detections[this.starIndex][7] = halfMaxRadius = 0.5 * (this.owner.detections[this.starIndex][3] - this.owner.detections[this.starIndex][6]);
            // If no crossing is found within 24 pixels in a direction, that bound stays at the
            // window edge.
            double fwhm4XLowerBound = -innerSampleSize;
            double fwhm4XUpperBound = innerSampleSize;
            double fwhm4YLowerBound = -innerSampleSize;
            double fwhm4YUpperBound = innerSampleSize;
            // interpolate the half-maximum crossings along the horizontal and vertical axes
            for (int i = 0; i < innerSampleSize; ++i) {
                if (!(histogramData[innerSampleSize - i][innerSampleSize] < this.owner.detections[this.starIndex][7])) continue;
                fwhm4XLowerBound = (double)(innerSampleSize - i) + (this.owner.detections[this.starIndex][7] - histogramData[innerSampleSize - i][innerSampleSize]) / (histogramData[innerSampleSize - i + 1][innerSampleSize] - histogramData[innerSampleSize - i][innerSampleSize]);
                break;
            }
            // On the right the interpolation starts from the inner neighbour: cell 26 at 500 and
            // cell 27 at 300 give 26 + (400 - 500)/(300 - 500) = 26.5, so the x width is 26.5 -
            // 21.5 = 5 pixels. The vertical pair below works the same way along the centre column.
            for (int i = 0; i < innerSampleSize; ++i) {
                if (!(histogramData[innerSampleSize + i][innerSampleSize] < this.owner.detections[this.starIndex][7])) continue;
                fwhm4XUpperBound = (double)(innerSampleSize + i) - 1.0 + (this.owner.detections[this.starIndex][7] - histogramData[innerSampleSize + i - 1][innerSampleSize]) / (histogramData[innerSampleSize + i][innerSampleSize] - histogramData[innerSampleSize + i - 1][innerSampleSize]);
                break;
            }
            for (int i = 0; i < innerSampleSize; ++i) {
                if (!(histogramData[innerSampleSize][innerSampleSize - i] < this.owner.detections[this.starIndex][7])) continue;
                fwhm4YLowerBound = (double)(innerSampleSize - i) + (this.owner.detections[this.starIndex][7] - histogramData[innerSampleSize][innerSampleSize - i]) / (histogramData[innerSampleSize][innerSampleSize - i + 1] - histogramData[innerSampleSize][innerSampleSize - i]);
                break;
            }
            for (int i = 0; i < innerSampleSize; ++i) {
                if (!(histogramData[innerSampleSize][innerSampleSize + i] < this.owner.detections[this.starIndex][7])) continue;
                fwhm4YUpperBound = (double)(innerSampleSize + i) - 1.0 + (this.owner.detections[this.starIndex][7] - histogramData[innerSampleSize][innerSampleSize + i - 1]) / (histogramData[innerSampleSize][innerSampleSize + i] - histogramData[innerSampleSize][innerSampleSize + i - 1]);
                break;
            }
            this.owner.detections[this.starIndex][16] = fwhm4XUpperBound - fwhm4XLowerBound;
            this.owner.detections[this.starIndex][17] = fwhm4YUpperBound - fwhm4YLowerBound;
            this.owner.detections[this.starIndex][5] = submit;
            // Equal neighbouring values make the interpolation divide by zero, which gives NaN or
            // infinite widths; such stars get zeroed outputs.
            if (Double.isNaN(this.owner.detections[this.starIndex][16]) || Double.isNaN(this.owner.detections[this.starIndex][17]) || Double.isInfinite(this.owner.detections[this.starIndex][16]) || Double.isInfinite(this.owner.detections[this.starIndex][17])) {
                this.owner.detections[this.starIndex][7] = 0.0;
                this.owner.detections[this.starIndex][16] = 0.0;
                this.owner.detections[this.starIndex][17] = 0.0;
                this.owner.detections[this.starIndex][5] = 0.0;
            }
        } else {
            this.owner.detections[this.starIndex][7] = 0.0;
            this.owner.detections[this.starIndex][16] = 0.0;
            this.owner.detections[this.starIndex][17] = 0.0;
            this.owner.detections[this.starIndex][5] = 0.0;
        }
        // A star is rejected only when both widths are under 1.5 pixels, which includes every star
        // zeroed above; the batch worker skips rows whose column 0 is zero.
        if (this.owner.detections[this.starIndex][16] < 1.5 && this.owner.detections[this.starIndex][17] < 1.5) {
            this.owner.detections[this.starIndex][0] = 0.0;
        }
        if (this.owner.fromArrays) {
            // per colour channel: sum the star's flux above the channel background
            for (int color = 0; color < 3; ++color) {
                halfMaxRadius = this.owner.detections[this.starIndex][3] / 3.0;
                currentValue = this.owner.detections[this.starIndex][23 + color];
                noisePixelLimit = 0.1 * (halfMaxRadius - currentValue);
                double channelSum = 0.0;
                // When a left scan stops after its first pixel, the right scan still runs for that
                // row; a first pixel under the limit ends the whole half.
                upperRows: for (int y = 0; y <= innerSampleSize; ++y) {
                    rows = cy - y < 0 ? 0 : cy - y;
                    rowsInLum = this.owner.width * rows;
                    for (int x = 0; x <= innerSampleSize; ++x) {
                        cols = cx - x < 0 ? 0 : cx - x;
                        pixelValue = this.owner.colorData[color][cols + rowsInLum] - currentValue;
                        if (pixelValue < noisePixelLimit) {
                            if (x != 0) break;
                            break upperRows;
                        }
                        channelSum += pixelValue;
                    }
                    for (int x = 1; x <= innerSampleSize; ++x) {
                        col = cx + x > this.owner.width - 1 ? this.owner.width - 1 : cx + x;
                        pixelValue = this.owner.colorData[color][col + rowsInLum] - currentValue;
                        if (pixelValue < noisePixelLimit) {
                            if (x != 1) break;
                            break upperRows;
                        }
                        channelSum += pixelValue;
                    }
                }
                lowerRows: for (int y = 1; y <= innerSampleSize; ++y) {
                    rows = cy + y > this.owner.height - 1 ? this.owner.height - 1 : cy + y;
                    rowsInLum = this.owner.width * rows;
                    pixelValue = Double.MAX_VALUE;
                    for (int x = 0; x <= innerSampleSize; ++x) {
                        cols = cx - x < 0 ? 0 : cx - x;
                        pixelValue = this.owner.colorData[color][cols + rowsInLum] - currentValue;
                        if (pixelValue < noisePixelLimit) {
                            if (x != 0) break;
                            break lowerRows;
                        }
                        channelSum += pixelValue;
                    }
                    pixelValue = Double.MAX_VALUE;
                    for (int x = 1; x <= innerSampleSize; ++x) {
                        col = cx + x > this.owner.width - 1 ? this.owner.width - 1 : cx + x;
                        pixelValue = this.owner.colorData[color][col + rowsInLum] - currentValue;
                        if (pixelValue < noisePixelLimit) {
                            if (x != 1) break;
                            break lowerRows;
                        }
                        channelSum += pixelValue;
                    }
                }
                this.owner.detections[this.starIndex][26 + color] = channelSum + currentValue;
            }
        }
        return null;
    }

    /**
     * Copies the pixels RegionCopier selects from the two boxes and takes the median of the
     * sigma-clipped samples as the background. The noise is the scaled median absolute deviation
     * of the unclipped samples around that median. Both go into row frame, in columns 6 and 8.
     */
    private void measureBackground(int xOF0, int xOF1, int xIF0, int xIF1, int yOF0, int yOF1, int yIF0, int yIF1, int frame, int fileInMemberPosition, int sampleID) {
        double[] xfg = RegionCopier.copyRegion(xOF0, xOF1, xIF0, xIF1, yOF0, yOF1, yIF0, yIF1, this.owner.width, this.owner.luminosity);
        double xfgbg = Statistics.median(SigmaClipper.clipDoubleArray(TalbeVik.sigmaClipModes[1], xfg, 3, 3.0, false, false), false);
        double xfgSigma = Statistics.scaledMedianAbsoluteDeviation(xfg, xfgbg, false);
        xfg = null;
        this.owner.detections[frame][6] = xfgbg;
        this.owner.detections[frame][8] = xfgSigma;
    }

    /**
     * Repeats the background estimate for each of the three colour channels and stores only the
     * median, in columns 23 to 25; no per-channel noise is kept.
     */
    private void measureChannelBackground(int xOF0, int xOF1, int xIF0, int xIF1, int yOF0, int yOF1, int yIF0, int yIF1, int frame) {
        for (int c = 0; c < 3; ++c) {
            double[] xf = RegionCopier.copyRegion(xOF0, xOF1, xIF0, xIF1, yOF0, yOF1, yIF0, yIF1, this.owner.width, this.owner.colorData[c]);
            double bg = Statistics.median(SigmaClipper.clipDoubleArray(TalbeVik.sigmaClipModes[1], xf, 3, 3.0, false, false), false);
            xf = null;
            this.owner.detections[frame][23 + c] = bg;
        }
    }
}
