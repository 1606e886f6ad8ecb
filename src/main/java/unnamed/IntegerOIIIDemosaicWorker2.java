/*
 * Performs the same banded two-pass demosaic as the float worker, but on the shared `intData`
 * array. Each `int` is treated as an unsigned 32-bit sample by masking it into a `long` before any
 * arithmetic. The first pass writes the `n + 1` and `i3 - 1` samples by gradient weighting, and
 * the second pass fills the remaining samples from those. The gradient-based results go back
 * through `toUnsignedPixel`, and the plain averages go through `clampUnsigned` with `maxValue`.
 * The second pass uses the static `smoothingConstant` instead of an instance field. Failures
 * surface in `done` through `WorkerErrorDialog`.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

  /**
   * Raw `SwingWorker`: the background result is always null, and progress only ever moves from 1
   * to 100.
   */
  class IntegerOIIIDemosaicWorker2 extends SwingWorker
  {
    /**
     * First row of the band, inclusive, raised to at least 2 because the gradients read two rows
     * up.
     */
    private int startRow;
    /**
     * End of the band, exclusive, lowered to at most `height - 2` because the gradients read two
     * rows down.
     */
    private int endRow;
    /**
     * Shared with the other workers; each worker writes only its own rows, though it reads a
     * neighbour's edge rows.
     */
    final DemosaicHydrogenVariant demosaicer;

    /**
     * For example, `startRow` 50 and `endRow` 120 with `height` 100 become 50 and 98. The first
     * pass then runs from row 48.
     */
    IntegerOIIIDemosaicWorker2(DemosaicHydrogenVariant demosaicHydrogenVariant, int startRow, int endRow)
    {
        this.demosaicer = demosaicHydrogenVariant;
      this.startRow = startRow;
      if (this.startRow < 2)
        this.startRow = 2;
      this.endRow = endRow;
      if (this.endRow > demosaicHydrogenVariant.height - 2)
        this.endRow = (demosaicHydrogenVariant.height - 2);
    }

    /**
     * Returns null on cancellation and keeps whatever has already been written into `intData`.
     */
    protected Void demosaic()
    {
      if (isCancelled())
        return null;
      // A value of 1 signals that work has started without claiming any real progress.
      setProgress(1);

      // First pass: gradient-weighted interpolation at the offsetA and offsetD sites (unsigned 32-bit samples)
      // Also covers the two rows past each end of the band: the second pass reads one row beyond
      // the band, which the worker of the neighbouring band may not have filled yet.
      for (int i = Math.max(this.startRow - 2, 2); i < Math.min(this.endRow + 2, demosaicer.height - 2); i += 2)
      {
        // Element offset of row `i`.
        int j = this.demosaicer.rowStride * i;

        // Moves one 2×2 cell per step and stays two pixels inside each edge.
        for (int k = 2 * this.demosaicer.step; k < this.demosaicer.rowStride - 2 * this.demosaicer.step; k += 2 * this.demosaicer.step)
        {
          int m = k + j;
          int n = m + this.demosaicer.offsetA;
          int i1 = m + this.demosaicer.offsetB;
          int i2 = m + this.demosaicer.offsetC;
          int i3 = m + this.demosaicer.offsetD;

          // Masking with 4294967295L reads the `int` as unsigned, so a stored value such as -1
          // counts as 4294967295. The sums and differences are done in `long`, which holds them
          // without wrapping.
          double d6 = Math.abs((this.demosaicer.intData[(n - this.demosaicer.step + 1)] & 4294967295L) - (this.demosaicer.intData[(n + this.demosaicer.step + 1)] & 4294967295L)) + Math.abs(2L * (this.demosaicer.intData[n] & 4294967295L) - (this.demosaicer.intData[(n - 2 * this.demosaicer.step)] & 4294967295L) - (this.demosaicer.intData[(n + 2 * this.demosaicer.step)] & 4294967295L));

          // Vertical counterpart: the difference between the pixels above and below, plus the
          // centre's second difference along the column.
          double d5 = Math.abs((this.demosaicer.intData[(n - this.demosaicer.rowStride + 1)] & 4294967295L) - (this.demosaicer.intData[(n + this.demosaicer.rowStride + 1)] & 4294967295L)) + Math.abs(2L * (this.demosaicer.intData[n] & 4294967295L) - (this.demosaicer.intData[(n - 2 * this.demosaicer.rowStride)] & 4294967295L) - (this.demosaicer.intData[(n + 2 * this.demosaicer.rowStride)] & 4294967295L));

          // Total gradient; each direction's weight is the opposite gradient divided by this
          // total.
          double d1 = d6 + d5;

          if ((d6 != 0.0D) && (d5 != 0.0D)) {
            // Weighted blend in `double`. For example, d6 = 2 and d5 = 6 give the horizontal
            // average 6/8 and the vertical average 2/8.
            this.demosaicer.intData[(n + 1)] = DemosaicHydrogenVariant.toUnsignedPixel(((d1 - d6) * (((this.demosaicer.intData[(n - this.demosaicer.step + 1)] & 4294967295L) + (this.demosaicer.intData[(n + this.demosaicer.step + 1)] & 4294967295L)) / 2.0D) + (d1 - d5) * (((this.demosaicer.intData[(n - this.demosaicer.rowStride + 1)] & 4294967295L) + (this.demosaicer.intData[(n + this.demosaicer.rowStride + 1)] & 4294967295L)) / 2.0D)) / d1);
          }
          else if ((d6 == 0.0D) && (d5 != 0.0D))
            this.demosaicer.intData[(n + 1)] = DemosaicHydrogenVariant.toUnsignedPixel(((this.demosaicer.intData[(n - this.demosaicer.step + 1)] & 4294967295L) + (this.demosaicer.intData[(n + this.demosaicer.step + 1)] & 4294967295L)) / 2.0D);
          else if ((d6 != 0.0D) && (d5 == 0.0D))
            this.demosaicer.intData[(n + 1)] = DemosaicHydrogenVariant.toUnsignedPixel(((this.demosaicer.intData[(n - this.demosaicer.rowStride + 1)] & 4294967295L) + (this.demosaicer.intData[(n + this.demosaicer.rowStride + 1)] & 4294967295L)) / 2.0D);
          else {
            // Both gradients are 0 here, so a plain four-neighbour mean replaces the 0/0
            // weighting.
            this.demosaicer.intData[(n + 1)] = DemosaicHydrogenVariant.toUnsignedPixel(((this.demosaicer.intData[(n - this.demosaicer.step + 1)] & 4294967295L) + (this.demosaicer.intData[(n + this.demosaicer.step + 1)] & 4294967295L) + (this.demosaicer.intData[(n - this.demosaicer.rowStride + 1)] & 4294967295L) + (this.demosaicer.intData[(n + this.demosaicer.rowStride + 1)] & 4294967295L)) / 4.0D);
          }

          // Repeats the weighting at the `offsetD` site for the channel just below the centre.
          d6 = Math.abs((this.demosaicer.intData[(i3 - this.demosaicer.step - 1)] & 4294967295L) - (this.demosaicer.intData[(i3 + this.demosaicer.step - 1)] & 4294967295L)) + Math.abs(2L * (this.demosaicer.intData[i3] & 4294967295L) - (this.demosaicer.intData[(i3 - 2 * this.demosaicer.step)] & 4294967295L) - (this.demosaicer.intData[(i3 + 2 * this.demosaicer.step)] & 4294967295L));

          d5 = Math.abs((this.demosaicer.intData[(i3 - this.demosaicer.rowStride - 1)] & 4294967295L) - (this.demosaicer.intData[(i3 + this.demosaicer.rowStride - 1)] & 4294967295L)) + Math.abs(2L * (this.demosaicer.intData[i3] & 4294967295L) - (this.demosaicer.intData[(i3 - 2 * this.demosaicer.rowStride)] & 4294967295L) - (this.demosaicer.intData[(i3 + 2 * this.demosaicer.rowStride)] & 4294967295L));

          d1 = d6 + d5;

          if ((d6 != 0.0D) && (d5 != 0.0D)) {
            this.demosaicer.intData[(i3 - 1)] = DemosaicHydrogenVariant.toUnsignedPixel(((d1 - d6) * (((this.demosaicer.intData[(i3 - this.demosaicer.step - 1)] & 4294967295L) + (this.demosaicer.intData[(i3 + this.demosaicer.step - 1)] & 4294967295L)) / 2.0D) + (d1 - d5) * (((this.demosaicer.intData[(i3 - this.demosaicer.rowStride - 1)] & 4294967295L) + (this.demosaicer.intData[(i3 + this.demosaicer.rowStride - 1)] & 4294967295L)) / 2.0D)) / d1);
          }
          else if ((d6 == 0.0D) && (d5 != 0.0D))
            this.demosaicer.intData[(i3 - 1)] = DemosaicHydrogenVariant.toUnsignedPixel(((this.demosaicer.intData[(i3 - this.demosaicer.step - 1)] & 4294967295L) + (this.demosaicer.intData[(i3 + this.demosaicer.step - 1)] & 4294967295L)) / 2.0D);
          else if ((d6 != 0.0D) && (d5 == 0.0D))
            this.demosaicer.intData[(i3 - 1)] = DemosaicHydrogenVariant.toUnsignedPixel(((this.demosaicer.intData[(i3 - this.demosaicer.rowStride - 1)] & 4294967295L) + (this.demosaicer.intData[(i3 + this.demosaicer.rowStride - 1)] & 4294967295L)) / 2.0D);
          else
            this.demosaicer.intData[(i3 - 1)] = DemosaicHydrogenVariant.toUnsignedPixel(((this.demosaicer.intData[(i3 - this.demosaicer.step - 1)] & 4294967295L) + (this.demosaicer.intData[(i3 + this.demosaicer.step - 1)] & 4294967295L) + (this.demosaicer.intData[(i3 - this.demosaicer.rowStride - 1)] & 4294967295L) + (this.demosaicer.intData[(i3 + this.demosaicer.rowStride - 1)] & 4294967295L)) / 4.0D);
        }
        // Cancellation is polled after every row pair.
        if (isCancelled())
          return null;
      }
      // This static constant keeps the ratio denominators above zero when all neighbours read 0.
      double d1 = DemosaicHydrogenVariant.smoothingConstant;
      double d2;
      double d3;
      double d4;
      double d5;
      double d6;
      double d7;
      double d9;
      // Second pass: ratio-corrected interpolation of the remaining sites
      for (int i = this.startRow; i < this.endRow; i += 2)
      {
        int j = this.demosaicer.rowStride * i;

        for (int k = 2 * this.demosaicer.step; k < this.demosaicer.rowStride - 2 * this.demosaicer.step; k += 2 * this.demosaicer.step)
        {
          int m = k + j;
          int n = m + this.demosaicer.offsetA;
          int i1 = m + this.demosaicer.offsetB;
          int i2 = m + this.demosaicer.offsetC;
          int i3 = m + this.demosaicer.offsetD;

          // `d2` and `d3` hold the `+1` channel to the left and right, `d4` and `d5` hold the
          // centre channel there, and `d6` holds the centre value.
          d2 = this.demosaicer.intData[(i2 - this.demosaicer.step + 1)] & 4294967295L;
          d3 = this.demosaicer.intData[(i2 + this.demosaicer.step + 1)] & 4294967295L;
          d4 = this.demosaicer.intData[(i2 - this.demosaicer.step)] & 4294967295L;
          d6 = this.demosaicer.intData[i2] & 4294967295L;
          d5 = this.demosaicer.intData[(i2 + this.demosaicer.step)] & 4294967295L;
          d7 = d4 + d5 + d1;
          d9 = d2 + d3 + d1;

          // Each side's `+1` value is corrected by `(d6 - d4)` or `(d6 - d5)` times the ratio
          // `d9/d7`. The two corrected values are then averaged.
          this.demosaicer.intData[(i2 + 1)] = DemosaicHydrogenVariant.toUnsignedPixel(0.5D * (d2 + 1.0D * (d6 - d4) / d7 * d9 + (d3 + 1.0D * (d6 - d5) / d7 * d9)));

          // Same ratio correction at the `offsetB` site, along the column.
          d2 = this.demosaicer.intData[(i1 - this.demosaicer.rowStride + 1)] & 4294967295L;
          d3 = this.demosaicer.intData[(i1 + this.demosaicer.rowStride + 1)] & 4294967295L;
          d4 = this.demosaicer.intData[(i1 - this.demosaicer.rowStride)] & 4294967295L;
          d6 = this.demosaicer.intData[i1] & 4294967295L;
          d5 = this.demosaicer.intData[(i1 + this.demosaicer.rowStride)] & 4294967295L;
          d7 = d4 + d5 + d1;
          d9 = d2 + d3 + d1;

          this.demosaicer.intData[(i1 + 1)] = DemosaicHydrogenVariant.toUnsignedPixel(0.5D * (d2 + 1.0D * (d6 - d4) / d7 * d9 + (d3 + 1.0D * (d6 - d5) / d7 * d9)));

          // The diagonal estimates for `n + 2` rely on the `n + 1` values from the first pass.
          // This is why that pass reaches past the band.
          d2 = this.demosaicer.intData[(n - this.demosaicer.step - this.demosaicer.rowStride + 2)] & 4294967295L;
          d3 = this.demosaicer.intData[(n + this.demosaicer.step + this.demosaicer.rowStride + 2)] & 4294967295L;
          d4 = this.demosaicer.intData[(n - this.demosaicer.step - this.demosaicer.rowStride + 1)] & 4294967295L;
          d6 = this.demosaicer.intData[(n + 1)] & 4294967295L;
          d5 = this.demosaicer.intData[(n + this.demosaicer.step + this.demosaicer.rowStride + 1)] & 4294967295L;
          d7 = d4 + d5 + d1;
          d9 = d2 + d3 + d1;
          // These two estimates use the main diagonal; the anti-diagonal pair follows.
          double d10 = d2 + 1.0D * (d6 - d4) / d7 * d9;
          double d11 = d3 + 1.0D * (d6 - d5) / d7 * d9;

          d4 = this.demosaicer.intData[(n - this.demosaicer.step + this.demosaicer.rowStride + 2)] & 4294967295L;
          d2 = this.demosaicer.intData[(n + this.demosaicer.step - this.demosaicer.rowStride + 2)] & 4294967295L;
          d3 = this.demosaicer.intData[(n - this.demosaicer.step + this.demosaicer.rowStride + 1)] & 4294967295L;
          d6 = this.demosaicer.intData[(n + 1)] & 4294967295L;
          d5 = this.demosaicer.intData[(n + this.demosaicer.step - this.demosaicer.rowStride + 1)] & 4294967295L;
          d7 = d3 + d5 + d1;
          d9 = d4 + d2 + d1;

          // Takes the mean of the four diagonal estimates.
          this.demosaicer.intData[(n + 2)] = DemosaicHydrogenVariant.toUnsignedPixel(0.25D * (d10 + d11 + (d4 + 1.0D * (d6 - d3) / d7 * d9) + (d2 + 1.0D * (d6 - d5) / d7 * d9)));

          // Integer division truncates, so 3 + 4 gives 3. The sum of two masked values fits easily
          // in a `long`.
          this.demosaicer.intData[(i1 - 1)] = DemosaicHydrogenVariant.clampUnsigned(((this.demosaicer.intData[(i1 - this.demosaicer.step - 1)] & 4294967295L) + (this.demosaicer.intData[(i1 + this.demosaicer.step - 1)] & 4294967295L)) / 2L, DemosaicHydrogenVariant.maxValue);

          // Vertical two-point average for the `i2 - 1` sample.
          this.demosaicer.intData[(i2 - 1)] = DemosaicHydrogenVariant.clampUnsigned(((this.demosaicer.intData[(i2 - this.demosaicer.rowStride - 1)] & 4294967295L) + (this.demosaicer.intData[(i2 + this.demosaicer.rowStride - 1)] & 4294967295L)) / 2L, DemosaicHydrogenVariant.maxValue);

          // Four-corner diagonal average; the sum of up to four 32-bit values still fits in a
          // `long`.
          this.demosaicer.intData[(i3 - 2)] = DemosaicHydrogenVariant.clampUnsigned(((this.demosaicer.intData[(i3 - this.demosaicer.step - this.demosaicer.rowStride - 2)] & 4294967295L) + (this.demosaicer.intData[(i3 - this.demosaicer.step + this.demosaicer.rowStride - 2)] & 4294967295L) + (this.demosaicer.intData[(i3 + this.demosaicer.step + this.demosaicer.rowStride - 2)] & 4294967295L) + (this.demosaicer.intData[(i3 + this.demosaicer.step - this.demosaicer.rowStride - 2)] & 4294967295L)) / 4L, DemosaicHydrogenVariant.maxValue);
        }

        // Per-row cancellation check for the second pass.
        if (isCancelled())
          return null;
      }
      if (isCancelled()) {
        return null;
      }
      // Progress 100 is reached only if neither pass was cancelled.
      setProgress(100);
      return null;
    }

    @Override
    public void done()
    {
      // `get()` surfaces any exception from the background run. Interruption and cancellation are
      // left silent.
      try
      {
        get();
      }
      catch (InterruptedException e)
      {
      }
      catch (ExecutionException e) {
        // Shows the wrapped failure under this worker's label.
        WorkerErrorDialog.showWorkerError(e, new String("IntegerOIIIDemosaicWorker"));
      }
      catch (CancellationException e)
      {
      }
    }

    @Override
    protected Object doInBackground() {
      // Runs `demosaic` off the Swing thread.
      return demosaic();
    }
  }
