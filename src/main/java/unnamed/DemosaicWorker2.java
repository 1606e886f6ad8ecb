/*
 * Fills in missing colour samples of an interleaved 16-bit image for one band of rows, as a
 * SwingWorker task, working in place on a buffer shared with an AiryDiscDemosaicWorker. The
 * constructor clamps the band to a two-row margin, and doInBackground runs demosaic. Its first
 * pass estimates the elements at A + 1 and D - 1 by gradient-weighted averaging. Its second pass
 * fills C - 1, B - 1, D - 2, B + 1, C + 1 and A + 2 from colour differences with neighbours,
 * reading the first pass's results, so the passes must run in that order. Progress goes from 1 at
 * the start to 100 at the end, and done reports failures through WorkerErrorDialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Demosaics rows [startRow, endRow) of the shared image.shortData buffer in place. The work
 * happens in two passes over these rows, the first also over the two rows past each end. Workers
 * running on nearby row ranges read rows that others write, within two rows of each range
 * boundary.
 */
class DemosaicWorker2 extends SwingWorker<Void, Void> {
    /**
     * Half-open band of rows that the second pass writes. After the constructor, startRow is at
     * least 2 and endRow at most height - 2. If startRow ends up at or past endRow, the second
     * pass does nothing.
     */
    private int startRow, endRow;

    /**
     * Supplies the buffer, rowStride (elements per row), channels and the four offsets, all read
     * and written in place and shared with other workers.
     */
    final AiryDiscDemosaicWorker image;

    DemosaicWorker2(AiryDiscDemosaicWorker image, int startRow, int endRow) {
        this.image = image;

        this.startRow = startRow;
        // Raising startRow to 2 and capping endRow at height - 2 keeps a two-row margin for the
        // reads at ±2 * rowStride. For example, with height 100, a band [0, 50) becomes [2, 50)
        // and [50, 100) becomes [50, 98).
        if (this.startRow < 2)
            this.startRow = 2;
        this.endRow = endRow;
        if (this.endRow > image.height - 2)
            this.endRow = image.height - 2;
    }


    /**
     * Returns null in every case. Cancellation is checked before starting and after each row of
     * both passes, so a cancelled worker can leave the band partly demosaiced, with progress left
     * at 1.
     */
    protected Void demosaic() {
        if (isCancelled())
            return null;

        setProgress(1);

        double tempD1, tempD2, Dn, Ds, De, Dw, gradY, gradX;

        // Also covers the two rows past each end of the band: the second pass reads one row beyond
        // the band, which the worker of the neighbouring band may not have filled yet.
        for (int y = Math.max(startRow - 2, 2); y < Math.min(endRow + 2, image.height - 2); y += 2) {
            // Index of the first element of row y; rowStride counts buffer elements, not pixels.
            final int yRowStride = y * image.rowStride;

            // Starting two pixels in and stopping two pixels short of the row end leaves room for
            // the reads at ±2 * channels.
            for (int x = 2 * image.channels; x < image.rowStride - 2 * image.channels; x += 2 * image.channels) {

                // RGB image, each element is a color
                // You always traverse this way:
                // if the current element is in row Y and column X
                // then in the next step you traverse the FIRST COLOR in row Y
                // and column X + 2*channels
                // You do NOT do X++ and you do NOT traverse the element itself (e.g. G in RGB)

                int i = x + yRowStride;

                // A and D receive first-pass estimates here; C and B are used only in the second
                // pass.
                int A = i + image.offsetA;
                int C = i + image.offsetC;
                int B = i + image.offsetB;
                int D = i + image.offsetD;


                /**
                 * Green pixels (2 and 6)
                 */

                tempD1 = Math.abs((image.shortData[A - image.channels + 1] & 0xFFFF) - (image.shortData[A + image.channels + 1] & 0xFFFF));
                // Dw adds the difference between the left and right neighbours' A + 1 elements to
                // the second difference of A against its neighbours two pixels away along the row.
                // Dn does the same along the column, using ±rowStride and ±2 * rowStride.
                tempD2 = Math.abs(2 * (image.shortData[A] & 0xFFFF) - (image.shortData[A - 2 * image.channels] & 0xFFFF) - (image.shortData[A + 2 * image.channels] & 0xFFFF));
                Dw = tempD1 + tempD2;

                tempD1 = Math.abs((image.shortData[A - image.rowStride + 1] & 0xFFFF) - (image.shortData[A + image.rowStride + 1] & 0xFFFF));
                tempD2 = Math.abs(2 * (image.shortData[A] & 0xFFFF) - (image.shortData[A - 2 * image.rowStride] & 0xFFFF) - (image.shortData[A + 2 * image.rowStride] & 0xFFFF));
                Dn = tempD1 + tempD2;

                // Each direction's mean is weighted by the other direction's gradient, so the
                // smoother direction counts more. With Dw = 10 and Dn = 30, gradY = 40 and the
                // result is (30 * horizontal mean + 10 * vertical mean) / 40, three quarters
                // horizontal.
                gradY = Dn + Dw;

                // The branches keep gradY from being a zero divisor. A zero gradient in one
                // direction uses that direction's mean alone, and when both are zero the four
                // neighbours are averaged.
                if ((Dw != 0) && (Dn != 0)) {

                    // Reading with & 0xFFFF treats each short as an unsigned sample from 0 to
                    // 65535; the double result goes through clampToShort before it is stored.
                    image.shortData[A + 1] = AiryDiscDemosaicWorker.clampToShort((((gradY - Dw) * (((image.shortData[A - image.channels + 1] & 0xFFFF) + (image.shortData[A + image.channels + 1] & 0xFFFF)) / 2.0)) +
                            ((gradY - Dn) * (((image.shortData[A - image.rowStride + 1] & 0xFFFF) + (image.shortData[A + image.rowStride + 1] & 0xFFFF)) / 2.0))) / gradY);

                }

                else if ((Dw == 0) && (Dn != 0))
                    image.shortData[A + 1] = AiryDiscDemosaicWorker.clampToShort( ((image.shortData[A - image.channels + 1] & 0xFFFF) + (image.shortData[A + image.channels + 1] & 0xFFFF)) / 2.0 );

                else if ((Dw != 0) && (Dn == 0))
                    image.shortData[A + 1] = AiryDiscDemosaicWorker.clampToShort( ((image.shortData[A - image.rowStride + 1] & 0xFFFF) + (image.shortData[A + image.rowStride + 1] & 0xFFFF)) / 2.0 );

                else
                    image.shortData[A + 1] = AiryDiscDemosaicWorker.clampToShort( ((image.shortData[A - image.channels + 1] & 0xFFFF) + (image.shortData[A + image.channels + 1] & 0xFFFF) + (image.shortData[A - image.rowStride + 1] & 0xFFFF) + (image.shortData[A + image.rowStride + 1] & 0xFFFF)) / 4.0 );




                /**
                 * This is basically the same, but now at the D position
                 */

                tempD1 = Math.abs((image.shortData[D - image.channels - 1] & 0xFFFF) - (image.shortData[D + image.channels - 1] & 0xFFFF));
                // Same scheme at D, now estimating the element before D from the D - 1 elements of
                // its left/right and up/down neighbours.
                tempD2 = Math.abs(2 * (image.shortData[D] & 0xFFFF) - (image.shortData[D - 2 * image.channels] & 0xFFFF) - (image.shortData[D + 2 * image.channels] & 0xFFFF));
                Dw = tempD1 + tempD2;

                tempD1 = Math.abs((image.shortData[D - image.rowStride - 1] & 0xFFFF) - (image.shortData[D + image.rowStride - 1] & 0xFFFF));
                tempD2 = Math.abs(2 * (image.shortData[D] & 0xFFFF) - (image.shortData[D - 2 * image.rowStride] & 0xFFFF) - (image.shortData[D + 2 * image.rowStride] & 0xFFFF));
                Dn = tempD1 + tempD2;

                // gradX plays the role gradY had at A, and the weighting and zero-gradient
                // fallbacks below match that case.
                gradX = Dn + Dw;

                if ((Dw != 0) && (Dn != 0)) {

                    image.shortData[D - 1] = AiryDiscDemosaicWorker.clampToShort((((gradX - Dw) * (((image.shortData[D - image.channels - 1] & 0xFFFF) + (image.shortData[D + image.channels - 1] & 0xFFFF)) / 2.0)) +
                            ((gradX - Dn) * (((image.shortData[D - image.rowStride - 1] & 0xFFFF) + (image.shortData[D + image.rowStride - 1] & 0xFFFF)) / 2.0))) / gradX );

                }

                else if ((Dw == 0) && (Dn != 0))
                    image.shortData[D - 1] = AiryDiscDemosaicWorker.clampToShort( ((image.shortData[D - image.channels - 1] & 0xFFFF) + (image.shortData[D + image.channels - 1] & 0xFFFF)) / 2.0 );

                else if ((Dw != 0) && (Dn == 0))
                    image.shortData[D - 1] = AiryDiscDemosaicWorker.clampToShort( ((image.shortData[D - image.rowStride - 1] & 0xFFFF) + (image.shortData[D + image.rowStride - 1] & 0xFFFF)) / 2.0 );

                else image.shortData[D - 1] = AiryDiscDemosaicWorker.clampToShort( ((image.shortData[D - image.channels - 1] & 0xFFFF) + (image.shortData[D + image.channels - 1] & 0xFFFF) + (image.shortData[D - image.rowStride - 1] & 0xFFFF) + (image.shortData[D + image.rowStride - 1] & 0xFFFF)) / 4.0 );

            }

            // Checked once per row, so cancellation takes effect at row boundaries, not mid-row.
            if (isCancelled())
                return null;
        }

        // second pass over the rows, using the values estimated in the first pass
        for (int y = startRow; y < endRow; y += 2) {
            // Only the band's own rows are written here, while the rows just outside it, filled by
            // the first pass, are read.
            final int yRowStride = y * image.rowStride;

            for (int x = 2 * image.channels; x < image.rowStride - 2 * image.channels; x += 2 * image.channels) {

                int i = x + yRowStride;

                int A = i + image.offsetA;
                int C = i + image.offsetC;
                int B = i + image.offsetB;
                int D = i + image.offsetD;


                /**
                 * We start with R and B positions
                 */


                /**
                 * First we use the already-estimated values for a blue and a red pixel to estimate the other blue pixel
                 */

                Dw = (image.shortData[C - image.channels - 1] & 0xFFFF) + (image.shortData[C + image.channels - 1] & 0xFFFF);
                // Dw sums the left and right neighbours' C - 1 elements and Dn their C elements.
                // Their ratio scales the colour difference at C into the C - 1 element.
                Dn = (image.shortData[C - image.channels] & 0xFFFF) + (image.shortData[C + image.channels] & 0xFFFF);

                // adding 64 to avoid a zero denominator
                Dw = Dw + 64;
                Dn = Dn + 64;

                // Averages two one-sided estimates, each being the neighbour's C - 1 plus (C -
                // neighbour's C) * Dw / Dn. With left/right C - 1 of 100/140, left/right C of
                // 200/180 and C = 210, Dw = 304 and Dn = 444, so the result is 0.5 * (106.85 +
                // 160.54) ≈ 133.7.
                image.shortData[C - 1] = AiryDiscDemosaicWorker.clampToShort(0.5 * (((image.shortData[C - image.channels - 1] & 0xFFFF) + 1.0 * ((image.shortData[C] & 0xFFFF) - (image.shortData[C - image.channels] & 0xFFFF)) / Dn * Dw) +
                        ((image.shortData[C + image.channels - 1] & 0xFFFF) + 1.0 * ((image.shortData[C] & 0xFFFF) - (image.shortData[C + image.channels] & 0xFFFF)) / Dn * Dw )));



                /**
                 * Now we use the other already-estimated values for a B and an R pixel to estimate the other B pixel
                 */


                Dw = (image.shortData[B - image.rowStride - 1] & 0xFFFF) + (image.shortData[B + image.rowStride - 1] & 0xFFFF);
                // Same colour-difference estimate as at C, but from the neighbours above and below
                // (±rowStride).
                Dn = (image.shortData[B - image.rowStride] & 0xFFFF) + (image.shortData[B + image.rowStride] & 0xFFFF);

                Dw = Dw + 64;
                Dn = Dn + 64;

                image.shortData[B - 1] = AiryDiscDemosaicWorker.clampToShort(0.5 * (((image.shortData[B - image.rowStride - 1] & 0xFFFF) + 1.0 * ((image.shortData[B] & 0xFFFF) - (image.shortData[B - image.rowStride] & 0xFFFF)) / Dn * Dw) +
                        ((image.shortData[B + image.rowStride - 1] & 0xFFFF) + 1.0 * ((image.shortData[B] & 0xFFFF) - (image.shortData[B + image.rowStride] & 0xFFFF)) / Dn * Dw )));


                /**
                 * Averaging of the interpolations along both 45 degree diagonals at D - 2
                 */

                Dw = (image.shortData[D - image.channels - image.rowStride - 2] & 0xFFFF) + (image.shortData[D + image.channels + image.rowStride - 2] & 0xFFFF);
                // Dw, computed just above, and Dn pair the D - 2 and D - 1 elements of the up-left
                // and down-right neighbours. De and Ds pair them on the other diagonal.
                Dn = (image.shortData[D - image.channels - image.rowStride - 1] & 0xFFFF) + (image.shortData[D + image.channels + image.rowStride - 1] & 0xFFFF);
                De = (image.shortData[D - image.channels + image.rowStride - 2] & 0xFFFF) + (image.shortData[D + image.channels - image.rowStride - 2] & 0xFFFF);
                Ds = (image.shortData[D - image.channels + image.rowStride - 1] & 0xFFFF) + (image.shortData[D + image.channels - image.rowStride - 1] & 0xFFFF);

                Dw = Dw + 64;
                Dn = Dn + 64;
                De = De + 64;
                Ds = Ds + 64;

                // Each estimate adds a neighbour's D - 2 to the difference between D - 1 (filled
                // in the first pass) and that neighbour's D - 1, scaled by its diagonal's ratio.
                final double temp11 = (image.shortData[D - image.channels - image.rowStride - 2] & 0xFFFF) + 1.0 * ((image.shortData[D - 1] & 0xFFFF) - (image.shortData[D - image.channels - image.rowStride - 1] & 0xFFFF)) / Dn * Dw;
                final double temp12 = (image.shortData[D + image.channels + image.rowStride - 2] & 0xFFFF) + 1.0 * ((image.shortData[D - 1] & 0xFFFF) - (image.shortData[D + image.channels + image.rowStride - 1] & 0xFFFF)) / Dn * Dw;
                final double temp13 = (image.shortData[D - image.channels + image.rowStride - 2] & 0xFFFF) + 1.0 * ((image.shortData[D - 1] & 0xFFFF) - (image.shortData[D - image.channels + image.rowStride - 1] & 0xFFFF)) / Ds * De;
                final double temp14 = (image.shortData[D + image.channels - image.rowStride - 2] & 0xFFFF) + 1.0 * ((image.shortData[D - 1] & 0xFFFF) - (image.shortData[D + image.channels - image.rowStride - 1] & 0xFFFF)) / Ds * De;

                // Plain mean of the four diagonal estimates, giving both diagonals equal weight.
                image.shortData[D - 2] = AiryDiscDemosaicWorker.clampToShort(0.25 * (temp11 + temp12 + temp13 + temp14));


                /**
                 * Horizontal interpolation at B + 1
                 */


                Dw = (image.shortData[B - image.channels + 1] & 0xFFFF) + (image.shortData[B + image.channels + 1] & 0xFFFF);
                // Horizontal form of the same estimate, filling B + 1 from the left and right
                // neighbours' B + 1 and B elements.
                Dn = (image.shortData[B - image.channels] & 0xFFFF) + (image.shortData[B + image.channels] & 0xFFFF);

                Dw = Dw + 64;
                Dn = Dn + 64;

                image.shortData[B + 1] = AiryDiscDemosaicWorker.clampToShort(0.5 * (((image.shortData[B - image.channels + 1] & 0xFFFF) + 1.0 * ((image.shortData[B] & 0xFFFF) - (image.shortData[B - image.channels] & 0xFFFF)) / Dn * Dw) +
                        ((image.shortData[B + image.channels + 1] & 0xFFFF) + 1.0 * ((image.shortData[B] & 0xFFFF) - (image.shortData[B + image.channels] & 0xFFFF)) / Dn * Dw )));



                /**
                 * Vertical interpolation at C + 1
                 */


                Dw = (image.shortData[C - image.rowStride + 1] & 0xFFFF) + (image.shortData[C + image.rowStride + 1] & 0xFFFF);
                // Vertical form, filling C + 1 from the neighbours above and below.
                Dn = (image.shortData[C - image.rowStride] & 0xFFFF) + (image.shortData[C + image.rowStride] & 0xFFFF);

                Dw = Dw + 64;
                Dn = Dn + 64;

                image.shortData[C + 1] = AiryDiscDemosaicWorker.clampToShort(0.5 * (((image.shortData[C - image.rowStride + 1] & 0xFFFF) + 1.0 * ((image.shortData[C] & 0xFFFF) - (image.shortData[C - image.rowStride] & 0xFFFF)) / Dn * Dw) +
                        ((image.shortData[C + image.rowStride + 1] & 0xFFFF) + 1.0 * ((image.shortData[C] & 0xFFFF) - (image.shortData[C + image.rowStride] & 0xFFFF)) / Dn * Dw )));


                 /**
                  * final creation stage:
                  * diagonal interpolation at A + 2 from the values estimated at A + 1
                  */


                Dw = (image.shortData[A - image.channels - image.rowStride + 2] & 0xFFFF) + (image.shortData[A + image.channels + image.rowStride + 2] & 0xFFFF);
                Dn = (image.shortData[A - image.channels - image.rowStride + 1] & 0xFFFF) + (image.shortData[A + image.channels + image.rowStride + 1] & 0xFFFF);
                De = (image.shortData[A - image.channels + image.rowStride + 2] & 0xFFFF) + (image.shortData[A + image.channels - image.rowStride + 2] & 0xFFFF);
                Ds = (image.shortData[A - image.channels + image.rowStride + 1] & 0xFFFF) + (image.shortData[A + image.channels - image.rowStride + 1] & 0xFFFF);

                Dw = Dw + 64;
                Dn = Dn + 64;
                De = De + 64;
                Ds = Ds + 64;

                // Mirrors the D - 2 step. Each estimate adds A + 1 (from the first pass) minus a
                // diagonal neighbour's A + 1, scaled by that diagonal's ratio, and the four are
                // averaged.
                final double A1 = (image.shortData[A - image.channels - image.rowStride + 2] & 0xFFFF) + 1.0 * ((image.shortData[A + 1] & 0xFFFF) - (image.shortData[A - image.channels - image.rowStride + 1] & 0xFFFF)) / Dn * Dw;
                final double A2 = (image.shortData[A + image.channels + image.rowStride + 2] & 0xFFFF) + 1.0 * ((image.shortData[A + 1] & 0xFFFF) - (image.shortData[A + image.channels + image.rowStride + 1] & 0xFFFF)) / Dn * Dw;
                final double A3 = (image.shortData[A - image.channels + image.rowStride + 2] & 0xFFFF) + 1.0 * ((image.shortData[A + 1] & 0xFFFF) - (image.shortData[A - image.channels + image.rowStride + 1] & 0xFFFF)) / Ds * De;
                final double A4 = (image.shortData[A + image.channels - image.rowStride + 2] & 0xFFFF) + 1.0 * ((image.shortData[A + 1] & 0xFFFF) - (image.shortData[A + image.channels - image.rowStride + 1] & 0xFFFF)) / Ds * De;


                image.shortData[A + 2] = AiryDiscDemosaicWorker.clampToShort(0.25 * (A1 + A2 + A3 + A4));

            }

            // Per-row cancellation check, as in the first pass.
            if (isCancelled())
                return null;
        }

        if (isCancelled())
            return null;

        // Reached only when not cancelled; SwingWorker reports the change to listeners as the
        // progress property.
        setProgress(100);

        return null;
    }

    @Override
    public void done() {
        // done runs on the event dispatch thread after demosaic ends. get() does not block here
        // and rethrows any exception from demosaic wrapped in ExecutionException.
        try {
            get();
        }
        catch (InterruptedException e) { }
        catch (ExecutionException e) {
            // Only failures thrown by demosaic reach the dialog. Cancellation and interruption are
            // ignored, leaving the buffer as the worker left it.
            WorkerErrorDialog.showWorkerError(e, new String("ShortAdaptiveAiryDiscDemosaicWorker"));
        }
        catch (CancellationException e) { }
    }

    @Override
    protected Void doInBackground() {

        // All demosaicing runs on the SwingWorker background thread; the result is always null.
        return demosaic();

    }

}
