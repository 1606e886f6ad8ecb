/*
 * Splits demosaicing of a shared float image across several workers, each of which fills in the
 * missing samples for a band of rows in the shared `floatData` array in place. `demosaic` runs on
 * the background thread through `doInBackground` and makes two passes over each 2×2 cell, located
 * by `offsetA` to `offsetD`. The first pass writes the `n + 1` and `i3 - 1` samples with
 * gradient-weighted averages. The second pass reads those results to fill the remaining samples by
 * ratio correction and plain averaging. Errors thrown inside the pass are reported from `done`,
 * back on the Swing thread.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

  /**
   * Raw `SwingWorker`: the background result is always null, and progress only ever moves from 1
   * to 100.
   */
  class FloatOIIIDemosaicWorker2 extends SwingWorker
  {
    /**
     * First row of the band, inclusive, raised to at least 2 so the `- 2 * rowStride` reads stay
     * inside the array.
     */
    private int startRow;
    /**
     * End of the band, exclusive, lowered to at most `height - 2` so the `+ 2 * rowStride` reads
     * stay inside the array.
     */
    private int endRow;
    /**
     * Holds the pixel array, its geometry and `smoothing`; it is written by every worker at once,
     * each in its own rows.
     */
    final DemosaicHydrogenVariant demosaicer;

    /**
     * For example, with `height` 100, the arguments 0 and 100 become rows 2 to 98.
     */
    FloatOIIIDemosaicWorker2(DemosaicHydrogenVariant demosaicer, int startRow, int endRow)
    {
      this.demosaicer = demosaicer;
      this.startRow = startRow;
      if (this.startRow < 2)
        this.startRow = 2;
      this.endRow = endRow;
      if (this.endRow > demosaicer.height - 2)
        this.endRow = (demosaicer.height - 2);
    }

    /**
     * Returns null early whenever cancellation is seen, which leaves the rows already written in
     * the shared array.
     */
    protected Void demosaic()
    {
      if (isCancelled())
        return null;
      // Marks the start with 1 rather than 0 so that a property-change listener sees a change.
      setProgress(1);

      // First pass: gradient-weighted interpolation at the offsetA and offsetD sites
      // Also covers the two rows past each end of the band: the second pass reads one row beyond
      // the band, which the worker of the neighbouring band may not have filled yet.
      for (int i = Math.max(this.startRow - 2, 2); i < Math.min(this.endRow + 2, demosaicer.height - 2); i += 2)
      {
        // Index of the first element of row `i`; a row holds `rowStride` elements.
        int j = this.demosaicer.rowStride * i;

        // Steps one 2×2 cell at a time and keeps two pixels clear of each side for the `±2 * step`
        // reads.
        for (int k = 2 * this.demosaicer.step; k < this.demosaicer.rowStride - 2 * this.demosaicer.step; k += 2 * this.demosaicer.step)
        {
          int m = k + j;
          int n = m + this.demosaicer.offsetA;
          int i1 = m + this.demosaicer.offsetB;
          int i2 = m + this.demosaicer.offsetC;
          int i3 = m + this.demosaicer.offsetD;

          // Horizontal gradient: the difference between the left and right neighbours in the
          // target channel, plus the second difference of the centre's own channel.
          double d7 = Math.abs(this.demosaicer.floatData[(n - this.demosaicer.step + 1)] - this.demosaicer.floatData[(n + this.demosaicer.step + 1)]) + Math.abs(2.0F * this.demosaicer.floatData[n] - this.demosaicer.floatData[(n - 2 * this.demosaicer.step)] - this.demosaicer.floatData[(n + 2 * this.demosaicer.step)]);

          // Vertical gradient, built the same way from the neighbours above and below.
          double d6 = Math.abs(this.demosaicer.floatData[(n - this.demosaicer.rowStride + 1)] - this.demosaicer.floatData[(n + this.demosaicer.rowStride + 1)]) + Math.abs(2.0F * this.demosaicer.floatData[n] - this.demosaicer.floatData[(n - 2 * this.demosaicer.rowStride)] - this.demosaicer.floatData[(n + 2 * this.demosaicer.rowStride)]);

          double d5 = d7 + d6;

          // Each direction's average is weighted by the other direction's gradient, so the
          // smoother direction dominates. For example, d7 = 1 and d6 = 3 give a horizontal weight
          // of 3/4 and a vertical weight of 1/4.
          if ((d7 != 0.0D) && (d6 != 0.0D)) {
            this.demosaicer.floatData[(n + 1)] = DemosaicHydrogenVariant.clampFloat(((d5 - d7) * ((this.demosaicer.floatData[(n - this.demosaicer.step + 1)] + this.demosaicer.floatData[(n + this.demosaicer.step + 1)]) / 2.0D) + (d5 - d6) * ((this.demosaicer.floatData[(n - this.demosaicer.rowStride + 1)] + this.demosaicer.floatData[(n + this.demosaicer.rowStride + 1)]) / 2.0D)) / d5, 1.0D);
          }
          else if ((d7 == 0.0D) && (d6 != 0.0D))
            this.demosaicer.floatData[(n + 1)] = DemosaicHydrogenVariant.clampFloat((this.demosaicer.floatData[(n - this.demosaicer.step + 1)] + this.demosaicer.floatData[(n + this.demosaicer.step + 1)]) / 2.0D, 1.0D);
          else if ((d7 != 0.0D) && (d6 == 0.0D))
            this.demosaicer.floatData[(n + 1)] = DemosaicHydrogenVariant.clampFloat((this.demosaicer.floatData[(n - this.demosaicer.rowStride + 1)] + this.demosaicer.floatData[(n + this.demosaicer.rowStride + 1)]) / 2.0D, 1.0D);
          else {
            // When both gradients are 0 the weighted form would be 0/0, so the four neighbours are
            // averaged equally. When only one gradient is 0, the two branches above give the same
            // value as the weighted form.
            this.demosaicer.floatData[(n + 1)] = DemosaicHydrogenVariant.clampFloat((this.demosaicer.floatData[(n - this.demosaicer.step + 1)] + this.demosaicer.floatData[(n + this.demosaicer.step + 1)] + this.demosaicer.floatData[(n - this.demosaicer.rowStride + 1)] + this.demosaicer.floatData[(n + this.demosaicer.rowStride + 1)]) / 4.0D, 1.0D);
          }

          // Same scheme at the `offsetD` site, but the target is the channel one below the centre
          // (`- 1`).
          d7 = Math.abs(this.demosaicer.floatData[(i3 - this.demosaicer.step - 1)] - this.demosaicer.floatData[(i3 + this.demosaicer.step - 1)]) + Math.abs(2.0F * this.demosaicer.floatData[i3] - this.demosaicer.floatData[(i3 - 2 * this.demosaicer.step)] - this.demosaicer.floatData[(i3 + 2 * this.demosaicer.step)]);
          d6 = Math.abs(this.demosaicer.floatData[(i3 - this.demosaicer.rowStride - 1)] - this.demosaicer.floatData[(i3 + this.demosaicer.rowStride - 1)]) + Math.abs(2.0F * this.demosaicer.floatData[i3] - this.demosaicer.floatData[(i3 - 2 * this.demosaicer.rowStride)] - this.demosaicer.floatData[(i3 + 2 * this.demosaicer.rowStride)]);
          d5 = d7 + d6;

          if ((d7 != 0.0D) && (d6 != 0.0D)) {
            this.demosaicer.floatData[(i3 - 1)] = DemosaicHydrogenVariant.clampFloat(((d5 - d7) * ((this.demosaicer.floatData[(i3 - this.demosaicer.step - 1)] + this.demosaicer.floatData[(i3 + this.demosaicer.step - 1)]) / 2.0D) + (d5 - d6) * ((this.demosaicer.floatData[(i3 - this.demosaicer.rowStride - 1)] + this.demosaicer.floatData[(i3 + this.demosaicer.rowStride - 1)]) / 2.0D)) / d5, 1.0D);
          }
          else if ((d7 == 0.0D) && (d6 != 0.0D))
            this.demosaicer.floatData[(i3 - 1)] = DemosaicHydrogenVariant.clampFloat((this.demosaicer.floatData[(i3 - this.demosaicer.step - 1)] + this.demosaicer.floatData[(i3 + this.demosaicer.step - 1)]) / 2.0D, 1.0D);
          else if ((d7 != 0.0D) && (d6 == 0.0D))
            this.demosaicer.floatData[(i3 - 1)] = DemosaicHydrogenVariant.clampFloat((this.demosaicer.floatData[(i3 - this.demosaicer.rowStride - 1)] + this.demosaicer.floatData[(i3 + this.demosaicer.rowStride - 1)]) / 2.0D, 1.0D);
          else
            this.demosaicer.floatData[(i3 - 1)] = DemosaicHydrogenVariant.clampFloat((this.demosaicer.floatData[(i3 - this.demosaicer.step - 1)] + this.demosaicer.floatData[(i3 + this.demosaicer.step - 1)] + this.demosaicer.floatData[(i3 - this.demosaicer.rowStride - 1)] + this.demosaicer.floatData[(i3 + this.demosaicer.rowStride - 1)]) / 4.0D, 1.0D);
        }
        // Checked once per row pair so that cancelling stops the work within one row of cells.
        if (isCancelled())
          return null;
      }
      // Added to both denominators below, so a positive value keeps them away from zero when the
      // neighbours are dark.
      double d1 = this.demosaicer.smoothing;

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

          // `d2` and `d3` hold the `+1` channel at the left and right neighbours, `d4` and `d6`
          // hold the centre channel at those neighbours, and `d5` holds the centre itself.
          double d2 = this.demosaicer.floatData[(i2 - this.demosaicer.step + 1)];
          double d3 = this.demosaicer.floatData[(i2 + this.demosaicer.step + 1)];
          double d4 = this.demosaicer.floatData[(i2 - this.demosaicer.step)];
          double d5 = this.demosaicer.floatData[i2];
          double d6 = this.demosaicer.floatData[(i2 + this.demosaicer.step)];
          double d7 = d4 + d6 + d1;
          double d9 = d2 + d3 + d1;

          // Each neighbour's `+1` value is shifted by how far the centre differs from that
          // neighbour, scaled by `d9/d7`. For example, d2 = d3 = 10, d4 = d6 = 20, d5 = 24 and
          // smoothing 0 give d7 = 40, d9 = 20, a shift of 2 each, and a result of 12.
          this.demosaicer.floatData[(i2 + 1)] = DemosaicHydrogenVariant.clampFloat(0.5D * (d2 + 1.0D * (d5 - d4) / d7 * d9 + (d3 + 1.0D * (d5 - d6) / d7 * d9)), 1.0D);

          // Same correction at the `offsetB` site, using the neighbours above and below instead.
          d2 = this.demosaicer.floatData[(i1 - this.demosaicer.rowStride + 1)];
          d3 = this.demosaicer.floatData[(i1 + this.demosaicer.rowStride + 1)];
          d4 = this.demosaicer.floatData[(i1 - this.demosaicer.rowStride)];
          d5 = this.demosaicer.floatData[i1];
          d6 = this.demosaicer.floatData[(i1 + this.demosaicer.rowStride)];
          d7 = d4 + d6 + d1;
          d9 = d2 + d3 + d1;

          this.demosaicer.floatData[(i1 + 1)] = DemosaicHydrogenVariant.clampFloat(0.5D * (d2 + 1.0D * (d5 - d4) / d7 * d9 + (d3 + 1.0D * (d5 - d6) / d7 * d9)), 1.0D);

          // The `n + 2` sample is estimated along both diagonals from the `n + 1` values the first
          // pass wrote. The first pass must therefore have finished the neighbouring rows.
          d2 = this.demosaicer.floatData[(n - this.demosaicer.step - this.demosaicer.rowStride + 2)];
          d3 = this.demosaicer.floatData[(n + this.demosaicer.step + this.demosaicer.rowStride + 2)];
          d4 = this.demosaicer.floatData[(n - this.demosaicer.step - this.demosaicer.rowStride + 1)];
          d5 = this.demosaicer.floatData[(n + 1)];
          d6 = this.demosaicer.floatData[(n + this.demosaicer.step + this.demosaicer.rowStride + 1)];
          d7 = d4 + d6 + d1;
          d9 = d2 + d3 + d1;
          // These are the two estimates from the main diagonal; the anti-diagonal pair is computed
          // next.
          double d10 = d2 + 1.0D * (d5 - d4) / d7 * d9;
          double d11 = d3 + 1.0D * (d5 - d6) / d7 * d9;

          d4 = this.demosaicer.floatData[(n - this.demosaicer.step + this.demosaicer.rowStride + 2)];
          d2 = this.demosaicer.floatData[(n + this.demosaicer.step - this.demosaicer.rowStride + 2)];
          d3 = this.demosaicer.floatData[(n - this.demosaicer.step + this.demosaicer.rowStride + 1)];
          d5 = this.demosaicer.floatData[(n + 1)];
          d6 = this.demosaicer.floatData[(n + this.demosaicer.step - this.demosaicer.rowStride + 1)];
          d7 = d3 + d6 + d1;
          d9 = d4 + d2 + d1;

          // Takes the mean of all four diagonal estimates.
          this.demosaicer.floatData[(n + 2)] = DemosaicHydrogenVariant.clampFloat(0.25D * (d10 + d11 + (d4 + 1.0D * (d5 - d3) / d7 * d9) + (d2 + 1.0D * (d5 - d6) / d7 * d9)), 1.0D);

          // The last three samples are plain averages with no gradient test: horizontal pairs
          // here, vertical pairs next, and four diagonal corners last.
          this.demosaicer.floatData[(i1 - 1)] = DemosaicHydrogenVariant.clampFloatEdge((this.demosaicer.floatData[(i1 - this.demosaicer.step - 1)] + this.demosaicer.floatData[(i1 + this.demosaicer.step - 1)]) / 2.0F, 1.0D);

          this.demosaicer.floatData[(i2 - 1)] = DemosaicHydrogenVariant.clampFloatEdge((this.demosaicer.floatData[(i2 - this.demosaicer.rowStride - 1)] + this.demosaicer.floatData[(i2 + this.demosaicer.rowStride - 1)]) / 2.0F, 1.0D);

          this.demosaicer.floatData[(i3 - 2)] = DemosaicHydrogenVariant.clampFloatEdge((this.demosaicer.floatData[(i3 - this.demosaicer.step - this.demosaicer.rowStride - 2)] + this.demosaicer.floatData[(i3 - this.demosaicer.step + this.demosaicer.rowStride - 2)] + this.demosaicer.floatData[(i3 + this.demosaicer.step + this.demosaicer.rowStride - 2)] + this.demosaicer.floatData[(i3 + this.demosaicer.step - this.demosaicer.rowStride - 2)]) / 4.0F, 1.0D);
        }

        // Per-row cancellation check for the second pass.
        if (isCancelled())
          return null;
      }
      if (isCancelled()) {
        return null;
      }
      // Progress 100 is set only when both passes finish without cancellation.
      setProgress(100);
      return null;
    }

    @Override
    public void done()
    {
      // `get()` rethrows whatever `demosaic` threw, wrapped in an `ExecutionException`.
      // Interruption and cancellation are ignored on purpose.
      try
      {
        get();
      }
      catch (InterruptedException e)
      {
      }
      catch (ExecutionException e) {
        // Reports the failure under this worker's label.
        WorkerErrorDialog.showWorkerError(e, new String("FloatOIIIDemosaicWorker"));
      }
      catch (CancellationException e)
      {
      }
    }

    @Override
    protected Object doInBackground() {
      // Runs on the worker thread, so `demosaic` must not touch Swing components.
      return demosaic();
    }
  }
