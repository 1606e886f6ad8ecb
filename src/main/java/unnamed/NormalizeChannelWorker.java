/*
 * Rewrites a band of rows of the parent ImageNormalizer's data array in place. compute() picks a
 * formula from parent.normalizationMode and parent.rescale. It derives its coefficients from rows
 * of parent.statistics, using rows 0 and 2 as base values and rows 1 and 3 as spread values. It
 * then passes every pixel of rows start to end-1, together with parent.maxValue, through the
 * matching ImageNormalizer helper. Pixels are addressed row-major as xi + width * yi.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class NormalizeChannelWorker extends SwingWorker {

    /**
     * Row range [start, end), pixels per row, and the row count that end may not pass.
     */
    int start, end, width, limit;
    final ImageNormalizer parent;

    public NormalizeChannelWorker(final ImageNormalizer p_, int start_, int end_, int width_, int limit_) {
        super();
        parent = p_;
        width = width_;
        limit = limit_;
        start = start_;
        end = end_;
        // Caps end at limit: with limit 480, a band given as 450 to 500 is cut to rows 450 to 479.
        if (end > limit) {
            end = limit;
        }
    }

    /**
     * Always returns null; the result is the rewritten parent.data. Every coefficient is computed
     * once before its pixel loops, which touch only pixels inside this worker's rows.
     */
    protected Void compute() {
        if (this.isCancelled()) {
            return null;
        }
        setProgress(1);
        // Mode 0 or the noNorm label leaves the pixels untouched unless rescale is set.
        if (parent.normalizationMode.equals(TalbeVik.normalizationModes[0]) || parent.normalizationMode.equals("noNorm")) {
            // without normalization only the optional rescaling is applied
            if (parent.rescale) {

                double targetStats[] = parent.statistics[2];

                // The rescale factor is the value Statistics.max gives for row 2, divided by that
                // row's first element (200 / 50 = 4); the rescale branches below take it from row
                // 0 instead.
                float b0rs = (float) (Statistics.max(targetStats) / targetStats[0]);

                for (int yi = start; yi < end; yi++) {
                    final int yi_width = width * yi;
                    for (int xi = 0; xi < width; xi++) {
                        // Checked before every pixel, so cancellation can stop mid-row and leave
                        // the band partly rewritten.
                        if (this.isCancelled()) {
                            return null;
                        }
                        // Row-major index: with width 640, pixel (3, 2) is 3 + 1280 = 1283.
                        final int index = xi + yi_width;
                        parent.data[index] = ImageNormalizer.applyRescale(parent.data[index], b0rs, parent.maxValue);
                    }
                    double progress = (double) (yi + 1 - start) / (end - start);
                    setProgress((int) (5. + .9 * progress));
                }
                targetStats = null;
            }
        } else if (parent.normalizationMode.equals(TalbeVik.normalizationModes[1])) {
            if (!parent.rescale) {

                double targetStats[] = parent.statistics[2];
                double referenceStats[] = parent.statistics[0];

                float b0;

                // Mode 1 shifts each pixel by row 0's first value minus row 2's: 120 and 100 give
                // an offset of 20.
                b0 = (float) (-targetStats[0] + referenceStats[0]);

                for (int yi = start; yi < end; yi++) {
                    final int yi_width = width * yi;
                    for (int xi = 0; xi < width; xi++) {
                        if (this.isCancelled()) {
                            return null;
                        }
                        final int index = xi + yi_width;
                        parent.data[index] = ImageNormalizer.applyOffset(parent.data[index], b0, parent.maxValue);
                    }
                    double progress = (double) (yi + 1 - start) / (end - start);
                    setProgress((int) (5. + .9 * progress));
                }
                targetStats = null;
                referenceStats = null;
            } else if (parent.rescale) {
                int yi_width;
                double targetStats[] = parent.statistics[2];
                double referenceStats[] = parent.statistics[0];

                float b0;

                double[] mrs3 = parent.statistics[0];
                double mrs = Statistics.max(mrs3);
                double mrs0 = mrs3[0];
                float b0rs = (float) (mrs / mrs0);

                b0 = (float) (-targetStats[0] + referenceStats[0]);

                for (int yi = start; yi < end; yi++) {
                    yi_width = width * yi;
                    for (int xi = 0; xi < width; xi++) {
                        if (this.isCancelled()) {
                            return null;
                        }
                        final int index = xi + yi_width;
                        parent.data[index] = ImageNormalizer.applyOffsetAndRescale(parent.data[index], b0, b0rs, parent.maxValue);
                    }
                    double progress = (double) (yi + 1 - start) / (end - start);
                    setProgress((int) (5. + .9 * progress));
                }
                targetStats = null;
                referenceStats = null;
            }
        } else if (parent.normalizationMode.equals(TalbeVik.normalizationModes[2])) {
            if (!parent.rescale) {
                int yi_width;
                double targetStats[] = parent.statistics[2];

                float b0;

                // Mode 2 multiplies by the ratio of first values, row 0 over row 2: 120 / 100
                // gives 1.2.
                b0 = (float) (parent.statistics[0][0] / targetStats[0]);

                for (int yi = start; yi < end; yi++) {
                    yi_width = width * yi;
                    for (int xi = 0; xi < width; xi++) {
                        if (this.isCancelled()) {
                            return null;
                        }
                        final int index = xi + yi_width;
                        parent.data[index] = ImageNormalizer.applyScale(parent.data[index], b0, parent.maxValue);
                    }
                    double progress = (double) (yi + 1 - start) / (end - start);
                    setProgress((int) (5. + .9 * progress));
                }
                targetStats = null;
            } else if (parent.rescale) {

                double targetStats[] = parent.statistics[2];
                double referenceStats[] = parent.statistics[0];

                float b0;

                double[] mrs3 = parent.statistics[0];
                double mrs = Statistics.max(mrs3);
                double mrs0 = mrs3[0];

                // Scale and rescale fold into one factor: a row 0 first value of 120, a row 2
                // first value of 100 and a row 0 maximum of 240 give 1.2 * (240 / 120) = 2.4, so a
                // single applyScale call does both.
                b0 = (float) (referenceStats[0] / targetStats[0] * (mrs / mrs0));

                for (int yi = start; yi < end; yi++) {
                    final int yi_width = width * yi;
                    for (int xi = 0; xi < width; xi++) {
                        if (this.isCancelled()) {
                            return null;
                        }
                        final int index = xi + yi_width;
                        parent.data[index] = ImageNormalizer.applyScale(parent.data[index], b0, parent.maxValue);
                    }
                    double progress = (double) (yi + 1 - start) / (end - start);
                    setProgress((int) (5. + .9 * progress));
                }
                targetStats = null;
                referenceStats = null;
            }
        } else if (parent.normalizationMode.equals(TalbeVik.normalizationModes[3])) {
            if (!parent.rescale) {
                int yi_width;
                double targetStats[] = parent.statistics[2];
                double referenceStats[] = parent.statistics[0];

                double referenceSpread[] = parent.statistics[1];

                float rb0;
                float base2 = (float) targetStats[0];
                float base3 = (float) referenceStats[0];
                // Mode 3 hands applyOffsetWithSpread the spread ratio of row 1 over row 3 (30 / 20
                // = 1.5) together with the first values of rows 2 and 0.
                rb0 = (float) (referenceSpread[0] / parent.statistics[3][0]);

                for (int yi = start; yi < end; yi++) {
                    yi_width = width * yi;
                    for (int xi = 0; xi < width; xi++) {
                        if (this.isCancelled()) {
                            return null;
                        }
                        final int index = xi + yi_width;
                        parent.data[index] = ImageNormalizer.applyOffsetWithSpread(parent.data[index], rb0, base2, base3, parent.maxValue);
                    }
                    double progress = (double) (yi + 1 - start) / (end - start);
                    setProgress((int) (5. + .9 * progress));
                }
                targetStats = null;
                referenceStats = null;
                referenceSpread = null;
            } else if (parent.rescale) {

                double targetStats[] = parent.statistics[2];
                double referenceStats[] = parent.statistics[0];

                double referenceSpread[] = parent.statistics[1];

                double targetSpread[] = parent.statistics[3];
                double[] mrs3 = parent.statistics[0];
                double mrs = Statistics.max(mrs3);
                double mrs0 = mrs3[0];
                float b0rs = (float) (mrs / mrs0);
                // The same spread ratio as in the branch above, here with the row 0 rescale factor
                // passed as a separate argument.
                float spreadRatio = (float) (referenceSpread[0] / targetSpread[0]);

                for (int yi = start; yi < end; yi++) {
                    final int yi_width = width * yi;
                    for (int xi = 0; xi < width; xi++) {
                        if (this.isCancelled()) {
                            return null;
                        }
                        final int index = xi + yi_width;
                        parent.data[index] = ImageNormalizer.applyOffsetWithSpreadAndRescale(parent.data[index], spreadRatio, (float) targetStats[0], (float) referenceStats[0], b0rs, parent.maxValue);
                    }
                    double progress = (double) (yi + 1 - start) / (end - start);
                    setProgress((int) (5. + .9 * progress));
                }
                targetStats = null;
                referenceStats = null;
                referenceSpread = null;
                targetSpread = null;
            }
        } else if (parent.normalizationMode.equals(TalbeVik.normalizationModes[4])) {
            if (!parent.rescale) {
                int yi_width;
                double targetStats[] = parent.statistics[2];
                double referenceStats[] = parent.statistics[0];

                double targetSpread[] = parent.statistics[3];
                double referenceSpread[] = parent.statistics[1];

                float base2 = (float) targetStats[0];
                float b = (float) (referenceStats[0] / targetStats[0]);
                // Mode 4 uses the base ratio b and a spread ratio divided by b: first values 120
                // and 100 give b = 1.2, and spreads 30 and 20 give rb = 1.5 / 1.2 = 1.25.
                float rb = (float) (referenceSpread[0] / targetSpread[0] / b);

                for (int yi = start; yi < end; yi++) {
                    yi_width = width * yi;
                    for (int xi = 0; xi < width; xi++) {
                        if (this.isCancelled()) {
                            return null;
                        }
                        final int index = xi + yi_width;
                        parent.data[index] = ImageNormalizer.applyScaleWithSpread(parent.data[index], b, rb, base2, parent.maxValue);
                    }
                    double progress = (double) (yi + 1 - start) / (end - start);
                    setProgress((int) (5. + .9 * progress));
                }
                targetStats = null;
                referenceStats = null;
                targetSpread = null;
                referenceSpread = null;
            } else if (parent.rescale) {
                int yi_width;

                double targetStats[] = parent.statistics[2];
                double referenceStats[] = parent.statistics[0];

                double targetSpread[] = parent.statistics[3];
                double referenceSpread[] = parent.statistics[1];

                double[] mrs3 = parent.statistics[0];
                double mrs = Statistics.max(mrs3);
                double mrs0 = mrs3[0];

                float base2 = (float) targetStats[0];
                float b = (float) (referenceStats[0] / targetStats[0]);
                float rb = (float) (referenceSpread[0] / targetSpread[0] / b);

                // Only the base factor takes the rescale ratio; rb stays as in the branch above,
                // e.g. 1.2 * (240 / 120) = 2.4 with rb still 1.25.
                float rb0 = (float) (b * (mrs / mrs0));

                for (int yi = start; yi < end; yi++) {
                    yi_width = width * yi;
                    for (int xi = 0; xi < width; xi++) {
                        if (this.isCancelled()) {
                            return null;
                        }
                        final int index = xi + yi_width;
                        parent.data[index] = ImageNormalizer.applyScaleWithSpread(parent.data[index], rb0, rb, base2, parent.maxValue);
                    }
                }
                targetStats = null;
                referenceStats = null;
                targetSpread = null;
                referenceSpread = null;
            }
        }
        // A mode that matches no branch leaves the rows unchanged and still reports 100.
        setProgress(100);
        return null;
    }

    @Override
    public void done() {
        try {
            this.get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException t) {
            WorkerErrorDialog.showWorkerError(t, new String("NormalizeChannel"));
        } catch (CancellationException ignore) {
        }
    }

    @Override
    protected Object doInBackground() {
        return compute();
    }
}
