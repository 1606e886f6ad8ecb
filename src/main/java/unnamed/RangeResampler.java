/*
 * Fills a range of output rows, from startRow up to endRow, in the raster of a
 * LanczosResamplerWorker, reading that worker's layers, kernel table and distortion fields. For
 * each output position a source position comes from DistortionUtils.inverseTransformPoint; outside
 * the source bounds zero is written, otherwise a kernel-weighted average over a square of
 * neighbouring samples is formed, optionally limited to the range of the four nearest samples.
 * Each row is gathered in one buffer per band and written with one setSamples call per band.
 * Progress rises from 5 to 95 over the rows and ends at 100.
 */
package unnamed;

import javax.swing.SwingWorker;

class RangeResampler extends SwingWorker {

        int startRow;
        int endRow;
        /**
         * Upper limit handed to LanczosResamplerWorker.clamp for every written sample.
         */
        double maxValue;
        /**
         * When true the source position is recomputed per band from that band's entry in
         * sourceFrames; otherwise the entry at index 0 serves all bands.
         */
        boolean perBand;
        final LanczosResamplerWorker resampler;

        RangeResampler(LanczosResamplerWorker resampler, int startRow, int endRow, double maxValue, boolean perBand) {
            this.resampler = resampler;
            this.perBand = perBand;
            this.startRow = startRow;
            this.endRow = endRow;
            // Ranges from the caller may run past the last row, so endRow is cut to rowCount; if
            // startRow also lies beyond it, endRow ends below startRow and the row loops run zero
            // times.
            if (this.endRow > resampler.rowCount) {
                this.endRow = resampler.rowCount;
            }
            this.maxValue = maxValue;
        }

        protected Void resample() {

            if (isCancelled()) {
                return null;
            }
            // Starting at 5 lines up with the per-row formula below, which also adds 5.
            setProgress(Math.min(5, 100));

            double[] refPoint = {0.0, 0.0};
            double[] inPoint = {0.0, 0.0};
            // neighbourIndex[i][0] and neighbourIndex[i][1] hold the clamped column and row of tap
            // i on each axis; indexValues keeps the samples of the current square so the clamping
            // step can reuse the central four. Both are reused for every pixel.
            int[][] neighbourIndex = new int[resampler.kernelSize][2];
            double[][] indexValues = new double[resampler.kernelSize][resampler.kernelSize];

            double value, value2, value3;
            value = value2 = value3 = 0.0;

            value3 = Double.MAX_VALUE;
            // One output row per band, outHeight samples long, matching the width passed to
            // setSamples below.
            double[][] buffer = new double[resampler.layerCount][resampler.outHeight];
            if (!perBand) {

                for (int y = startRow; y < endRow; y++) {

                    for (int x = 0; x < resampler.outHeight; x++) {

                        if (isCancelled()) {
                            return null;
                        }
                        inPoint[0] = x;
                        inPoint[1] = y;

                        // refPoint is overwritten from inPoint using the first frame and the
                        // shared distortion fields; the code below treats component 0 as bounded
                        // by channelCount and component 1 by outWidth.
                        DistortionUtils.inverseTransformPoint(
                                resampler.sourceFrames[0],
                                inPoint,
                                refPoint,
                                resampler.taskName,
                                resampler.distortionA,
                                resampler.distortionB,
                                resampler.distortionC,
                                resampler.stampValues);

                        // outside the source image: write zeros
                        if (!((refPoint[0] >= 0)
                                && (refPoint[0] <= resampler.channelCount - 1)
                                && (refPoint[1] >= 0)
                                && (refPoint[1] <= resampler.outWidth - 1))) {
                            for (int band = 0; band < resampler.layerCount; band++) {
                                buffer[band][x] = 0;
                            }

                        } else {

                            // collect the neighbouring pixel indices, clamped to the image borders
                            int s1, s2;
                            // Truncation equals floor here because both components passed the
                            // non-negative check; the remainders become xDiff and yDiff below.
                            s1 = (int) refPoint[0];
                            s2 = (int) refPoint[1];

                            // Taps are laid out around centre index kernelHalfWidth and clamped at
                            // the borders, so edge samples repeat: with kernelSize 5, s1 = 0 gives
                            // columns 0, 0, 0, 1, 2, and with channelCount 10, s1 = 9 gives 7, 8,
                            // 9, 9, 9.
                            neighbourIndex[resampler.kernelHalfWidth][0] = s1;
                            for (int i = resampler.kernelHalfWidth - 1; i >= 0; i--) {
                                neighbourIndex[i][0] = neighbourIndex[i + 1][0] - 1;
                                if (neighbourIndex[i][0] < 0) {
                                    neighbourIndex[i][0] = 0;
                                }
                            }
                            for (int i = resampler.kernelHalfWidth + 1; i < resampler.kernelSize; i++) {
                                neighbourIndex[i][0] = neighbourIndex[i - 1][0] + 1;
                                if (neighbourIndex[i][0] > resampler.channelCount - 1) {
                                    neighbourIndex[i][0] = resampler.channelCount - 1;
                                }
                            }
                            // Rows follow the same pattern with outWidth - 1 as the limit, since
                            // component 1 indexes the middle dimension of layers.
                            neighbourIndex[resampler.kernelHalfWidth][1] = s2;
                            for (int i = resampler.kernelHalfWidth - 1; i >= 0; i--) {
                                neighbourIndex[i][1] = neighbourIndex[i + 1][1] - 1;
                                if (neighbourIndex[i][1] < 0) {
                                    neighbourIndex[i][1] = 0;
                                }
                            }
                            for (int i = resampler.kernelHalfWidth + 1; i < resampler.kernelSize; i++) {
                                neighbourIndex[i][1] = neighbourIndex[i - 1][1] + 1;
                                if (neighbourIndex[i][1] > resampler.outWidth - 1) {
                                    neighbourIndex[i][1] = resampler.outWidth - 1;
                                }
                            }
                            double xDiff = (refPoint[0] - s1);
                            double yDiff = (refPoint[1] - s2);

                            // do interpolation
                            for (int band = 0; band < resampler.layerCount; band++) {
                                value = 0;
                                value2 = 0;

                                // weighted sum over the non-zero neighbours
                                for (int n = 1; n < indexValues.length; n++) {
                                    // The table is read at position n - yDiff (and m - xDiff)
                                    // scaled by kernelResolution, for taps 1 to kernelSize - 1 on
                                    // each axis; n = 2 with yDiff = 0.25 reads index (int) (1.75 *
                                    // kernelResolution).
                                    double yWeight = resampler.kernel[(int) ((n - yDiff) * resampler.kernelResolution)];
                                    for (int m = 1; m < indexValues[0].length; m++) {
                                        indexValues[n][m] = resampler.layers[band][neighbourIndex[n][1]][neighbourIndex[m][0]];
                                        // Zero samples add nothing to either sum, so dividing
                                        // value by value2 re-weights over the non-zero neighbours
                                        // only: values 10 and 20 with weights 0.6 and 0.2 give 10
                                        // / 0.8 = 12.5 whatever the zero taps weigh.
                                        if (indexValues[n][m] != 0) {
                                            double weight = resampler.kernel[(int) ((m - xDiff) * resampler.kernelResolution)] * yWeight;
                                            value2 += weight;
                                            value += indexValues[n][m] * weight;
                                        }
                                    }
                                }
                                // With frameMatched false the plain normalised sum is used; a zero
                                // weight total, as when every tap is zero, writes 0.
                                if (!resampler.frameMatched) {
                                    // normal interpolation 
                                    if (value2 != 0) {
                                        value3 = value / value2;
                                    } else {
                                        value3 = 0;
                                    }

                                } else {
                                    // nearest neighbour clamping
                                    if (value2 != 0) {
                                        double max, min;
                                        max = 0;
                                        min = Double.MAX_VALUE;

                                        // Bounds come from the 2x2 block at indices
                                        // kernelHalfWidth and kernelHalfWidth + 1, the pixel at
                                        // (s1, s2) and its clamped right, lower and diagonal
                                        // neighbours. max starts at 0, so it never falls below 0,
                                        // and a zero in the block pulls min down to 0.
                                        for (int n = resampler.kernelHalfWidth; n <= resampler.kernelHalfWidth + 1; n++) {
                                            for (int m = resampler.kernelHalfWidth; m <= resampler.kernelHalfWidth + 1; m++) {
                                                if (indexValues[n][m] > max) {
                                                    max = indexValues[n][m];
                                                }
                                                if (indexValues[n][m] < min) {
                                                    min = indexValues[n][m];
                                                }
                                            }
                                        }
                                        value = value / value2;
                                        // The interpolated value is pinned into [min, max]: block
                                        // values 10, 11, 12 and 40 turn 45 into 40 and 5 into 10.
                                        if (value > max) {
                                            value3 = max;
                                        } else {
                                            if (value < min) {
                                                value3 = min;
                                            } else {
                                                value3 = value;
                                            }
                                        }
                                    } else {
                                        value3 = 0;
                                    }
                                }

                                // clamp to valid range 
                                buffer[band][x] = LanczosResamplerWorker.clamp(value3, maxValue);
                            }
                        }
                    }
                    // write all the buffer band values to the target image for the entire row
                    for (int band = 0; band < resampler.layerCount; band++) {
                        // x runs over outHeight, so each call writes a one-row strip of outHeight
                        // samples starting at column 0 of row y.
                        resampler.resultRaster.setSamples(0, y, resampler.outHeight, 1, band, buffer[band]);
                    }
                    // Progress is taken before the row advances: for rows 0 to 50, y = 25 reports
                    // 5 + 45 = 50 and the last row reports 93, leaving the final step to 100
                    // below.
                    setProgress(Math.min((int) (((double) y - startRow) / ((double) endRow - startRow) * 90 + 5), 100));
                }
            } else {
                // different offsets in the bands
                for (int y = startRow; y < endRow; y++) {

                    for (int x = 0; x < resampler.outHeight; x++) {

                        // Cancellation is checked per band per pixel here, because each band
                        // repeats the transform and the whole neighbourhood sum.
                        for (int band = 0; band < resampler.layerCount; band++) {

                            if (isCancelled()) {
                                return null;
                            }
                            inPoint[0] = x;
                            inPoint[1] = y;

                            // Each band uses its own sourceFrames entry, so bands can land at
                            // different source positions and one band can be zero while others are
                            // filled.
                            DistortionUtils.inverseTransformPoint(
                                    resampler.sourceFrames[band],
                                    inPoint,
                                    refPoint,
                                    resampler.taskName,
                                    resampler.distortionA,
                                    resampler.distortionB,
                                    resampler.distortionC,
                                    resampler.stampValues);

                            // outside the source image: write zero
                            if (!((refPoint[0] >= 0)
                                    && (refPoint[0] <= resampler.channelCount - 1)
                                    && (refPoint[1] >= 0)
                                    && (refPoint[1] <= resampler.outWidth - 1))) {
                                buffer[band][x] = 0;

                            } else {

                                // collect the neighbouring pixel indices, clamped to the image borders
                                int s1, s2;
                                s1 = (int) refPoint[0];
                                s2 = (int) refPoint[1];

                                // Same tap layout, weighting and min/max clamping as the
                                // shared-transform branch, applied to the current band only.
                                neighbourIndex[resampler.kernelHalfWidth][0] = s1;
                                for (int i = resampler.kernelHalfWidth - 1; i >= 0; i--) {
                                    neighbourIndex[i][0] = neighbourIndex[i + 1][0] - 1;
                                    if (neighbourIndex[i][0] < 0) {
                                        neighbourIndex[i][0] = 0;
                                    }
                                }
                                for (int i = resampler.kernelHalfWidth + 1; i < resampler.kernelSize; i++) {
                                    neighbourIndex[i][0] = neighbourIndex[i - 1][0] + 1;
                                    if (neighbourIndex[i][0] > resampler.channelCount - 1) {
                                        neighbourIndex[i][0] = resampler.channelCount - 1;
                                    }
                                }
                                neighbourIndex[resampler.kernelHalfWidth][1] = s2;
                                for (int i = resampler.kernelHalfWidth - 1; i >= 0; i--) {
                                    neighbourIndex[i][1] = neighbourIndex[i + 1][1] - 1;
                                    if (neighbourIndex[i][1] < 0) {
                                        neighbourIndex[i][1] = 0;
                                    }
                                }
                                for (int i = resampler.kernelHalfWidth + 1; i < resampler.kernelSize; i++) {
                                    neighbourIndex[i][1] = neighbourIndex[i - 1][1] + 1;
                                    if (neighbourIndex[i][1] > resampler.outWidth - 1) {
                                        neighbourIndex[i][1] = resampler.outWidth - 1;
                                    }
                                }
                                double xDiff = (refPoint[0] - s1);
                                double yDiff = (refPoint[1] - s2);

                                // do interpolation
                                value = 0;
                                value2 = 0;

                                // weighted sum over the non-zero neighbours
                                for (int n = 1; n < indexValues.length; n++) {
                                    double yWeight = resampler.kernel[(int) ((n - yDiff) * resampler.kernelResolution)];
                                    for (int m = 1; m < indexValues[0].length; m++) {
                                        indexValues[n][m] = resampler.layers[band][neighbourIndex[n][1]][neighbourIndex[m][0]];
                                        if (indexValues[n][m] != 0) {
                                            double weight = resampler.kernel[(int) ((m - xDiff) * resampler.kernelResolution)] * yWeight;
                                            value2 += weight;
                                            value += indexValues[n][m] * weight;
                                        }
                                    }
                                }
                                if (!resampler.frameMatched) {
                                    // normal interpolation 
                                    if (value2 != 0) {
                                        value3 = value / value2;
                                    } else {
                                        value3 = 0;
                                    }
                                } else {
                                    // nearest neighbour clamping
                                    if (value2 != 0) {
                                        double max, min;
                                        max = 0;
                                        min = Double.MAX_VALUE;

                                        for (int n = resampler.kernelHalfWidth; n <= resampler.kernelHalfWidth + 1; n++) {
                                            for (int m = resampler.kernelHalfWidth; m <= resampler.kernelHalfWidth + 1; m++) {
                                                if (indexValues[n][m] > max) {
                                                    max = indexValues[n][m];
                                                }
                                                if (indexValues[n][m] < min) {
                                                    min = indexValues[n][m];
                                                }
                                            }
                                        }
                                        value = value / value2;
                                        if (value > max) {
                                            value3 = max;
                                        } else {
                                            if (value < min) {
                                                value3 = min;
                                            } else {
                                                value3 = value;
                                            }
                                        }
                                    } else {
                                        value3 = 0;
                                    }
                                }
                                // clamp to valid range 
                                buffer[band][x] = LanczosResamplerWorker.clamp(value3, maxValue);
                            }
                        }
                    }
                    // write all the buffer band values to the target image for the entire row
                    for (int band = 0; band < resampler.layerCount; band++) {
                        resampler.resultRaster.setSamples(0, y, resampler.outHeight, 1, band, buffer[band]);
                    }
                    setProgress(Math.min((int) (((double) y - startRow) / ((double) endRow - startRow) * 90 + 5), 100));
                }
            }
            if (isCancelled()) {
                return null;
            }
            setProgress(Math.min(100, 100));
            // clear some memory
            neighbourIndex = null;
            indexValues = null;
            buffer = null;
            return null;
        }

        @Override
        protected Object doInBackground() {

            // resample returns null in every case; the output is only the rows written into
            // resultRaster.
            return resample();
        }

    }
