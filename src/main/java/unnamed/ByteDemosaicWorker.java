/*
 * Demosaics one band of rows of a shared DemosaicHydrogenVariant in place on a SwingWorker thread,
 * reading and writing its pixels array as unsigned bytes. The constructor clamps the band,
 * doInBackground runs demosaic, and done reports any exception thrown there. demosaic first fills
 * the samples next to H and J by gradient-weighted averaging. It then fills G+1, I+1 and H+2 by
 * ratio-corrected interpolation, and I-1, G-1 and J-2 by plain averages. Progress goes from 1
 * straight to 100, and cancellation is checked after every row.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ByteDemosaicWorker extends SwingWorker {
	/**
	 * Half-open band [firstRow, lastRow) of block rows to fill; the constructor keeps it inside
	 * [2, height-2), so the stencils below, which reach up to two rows either way, have rows to
	 * read.
	 */
	private int firstRow, lastRow;

	/**
	 * Shared image whose pixels, rowStride, colOffset, height and offsetH/I/G/J drive every index
	 * below; this worker writes into its pixels in place.
	 */
	final DemosaicHydrogenVariant image;

	/**
	 * Only clamps; a band that is empty after clamping (lastRow <= firstRow) makes the second pass
	 * run zero times.
	 */
	ByteDemosaicWorker(final DemosaicHydrogenVariant image, final int firstRow, final int lastRow) {
		this.image = image;
		this.firstRow = firstRow;
		if (this.firstRow < 2) {
			this.firstRow = 2;
		}
		this.lastRow = lastRow;
		if (this.lastRow > image.height - 2) {
			this.lastRow = image.height - 2;
		}
	}

	/**
	 * Runs two passes over the rows, the first also over the two rows past each end. The second
	 * pass reads the H+1 samples written by the first, so the passes must stay in this order and
	 * must not be merged into one loop.
	 */
	protected Void demosaic() {
		if (this.isCancelled()) {
			return null;
		}
		// Set before any work and not updated again until the end, so a cancelled run stays at 1.
		setProgress(1);
		// First pass: edge-directed interpolation of the missing samples at H and J
		// Also covers the two rows past each end of the band: the second pass reads one row beyond
		// the band, which the worker of the neighbouring band may not have filled yet.
		for (int row = Math.max(firstRow - 2, 2); row < Math.min(lastRow + 2, image.height - 2); row += 2) {
			final int ma = image.rowStride * row;
			// Steps one block (2*colOffset slots) at a time and skips the first and last block of
			// the row, so reads 2*colOffset slots to either side stay inside the row.
			for (int a = 2 * image.colOffset; a < image.rowStride - 2 * image.colOffset; a += 2 * image.colOffset) {
				final int b = a + ma;
				final int H = b + image.offsetH;
				final int I = b + image.offsetI;
				final int G = b + image.offsetG;
				final int J = b + image.offsetJ;
				// e0 and e1 measure change along the row and down the column: the difference of
				// the two facing H+1 neighbours plus the second difference of the H samples two
				// steps away; & 0xff reads each signed byte as 0..255.
				final double e0 = Math.abs((image.pixels[H - image.colOffset + 1] & 0xff) - (image.pixels[H + image.colOffset + 1] & 0xff)) + Math.abs(2 * (image.pixels[H] & 0xff) - (image.pixels[H - 2 * image.colOffset] & 0xff) - (image.pixels[H + 2 * image.colOffset] & 0xff));
				final double e1 = Math.abs((image.pixels[H - image.rowStride + 1] & 0xff) - (image.pixels[H + image.rowStride + 1] & 0xff)) + Math.abs(2 * (image.pixels[H] & 0xff) - (image.pixels[H - 2 * image.rowStride] & 0xff) - (image.pixels[H + 2 * image.rowStride] & 0xff));
				final double e = e0 + e1;
				if ((e0 != 0) && (e1 != 0)) {
					// Each direction's average is weighted by the other direction's gradient, so
					// the smoother direction dominates; with e0=10 and e1=30, e=40, the row
					// average gets weight 30/40=0.75 and the column average 0.25.
					image.pixels[H + 1] = DemosaicHydrogenVariant.toByte(((e - e0) * (((image.pixels[H - image.colOffset + 1] & 0xff) + (image.pixels[H + image.colOffset + 1] & 0xff)) / 2.0) + (e - e1) * (((image.pixels[H - image.rowStride + 1] & 0xff) + (image.pixels[H + image.rowStride + 1] & 0xff)) / 2.0)) / e);
				}
				else if ((e0 == 0) && (e1 != 0)) {
					// Equals the weighted formula's result when e0 is 0; keeping separate branches
					// lets the both-zero case below avoid dividing by e=0.
					image.pixels[H + 1] = DemosaicHydrogenVariant.toByte(((image.pixels[H - image.colOffset + 1] & 0xff) + (image.pixels[H + image.colOffset + 1] & 0xff)) / 2.0);
				}
				else if ((e0 != 0) && (e1 == 0)) {
					image.pixels[H + 1] = DemosaicHydrogenVariant.toByte(((image.pixels[H - image.rowStride + 1] & 0xff) + (image.pixels[H + image.rowStride + 1] & 0xff)) / 2.0);
				}
				else {
					// Both gradients are zero, so e is 0 and the four neighbours are averaged
					// equally instead.
					image.pixels[H + 1] = DemosaicHydrogenVariant.toByte(((image.pixels[H - image.colOffset + 1] & 0xff) + (image.pixels[H + image.colOffset + 1] & 0xff) + (image.pixels[H - image.rowStride + 1] & 0xff) + (image.pixels[H + image.rowStride + 1] & 0xff)) / 4.0);
				}

				// Same scheme mirrored for the sample one slot before J, using the facing J-1
				// neighbours and the J samples two steps away.
				final double f0 = Math.abs((image.pixels[J - image.colOffset - 1] & 0xff) - (image.pixels[J + image.colOffset - 1] & 0xff)) + Math.abs(2 * (image.pixels[J] & 0xff) - (image.pixels[J - 2 * image.colOffset] & 0xff) - (image.pixels[J + 2 * image.colOffset] & 0xff));
				final double f1 = Math.abs((image.pixels[J - image.rowStride - 1] & 0xff) - (image.pixels[J + image.rowStride - 1] & 0xff)) + Math.abs(2 * (image.pixels[J] & 0xff) - (image.pixels[J - 2 * image.rowStride] & 0xff) - (image.pixels[J + 2 * image.rowStride] & 0xff));
				final double f = f0 + f1;
				if ((f0 != 0) && (f1 != 0)) {
					image.pixels[J - 1] = DemosaicHydrogenVariant.toByte(((f - f0) * (((image.pixels[J - image.colOffset - 1] & 0xff) + (image.pixels[J + image.colOffset - 1] & 0xff)) / 2.0) + (f - f1) * (((image.pixels[J - image.rowStride - 1] & 0xff) + (image.pixels[J + image.rowStride - 1] & 0xff)) / 2.0)) / f);
				}
				else if ((f0 == 0) && (f1 != 0)) {
					image.pixels[J - 1] = DemosaicHydrogenVariant.toByte(((image.pixels[J - image.colOffset - 1] & 0xff) + (image.pixels[J + image.colOffset - 1] & 0xff)) / 2.0);
				}
				else if ((f0 != 0) && (f1 == 0)) {
					image.pixels[J - 1] = DemosaicHydrogenVariant.toByte(((image.pixels[J - image.rowStride - 1] & 0xff) + (image.pixels[J + image.rowStride - 1] & 0xff)) / 2.0);
				}
				else {
					image.pixels[J - 1] = DemosaicHydrogenVariant.toByte(((image.pixels[J - image.colOffset - 1] & 0xff) + (image.pixels[J + image.colOffset - 1] & 0xff) + (image.pixels[J - image.rowStride - 1] & 0xff) + (image.pixels[J + image.rowStride - 1] & 0xff)) / 4.0);
				}
			}
			// Checked once per row; on cancel, rows already processed stay written and later rows
			// are left as they were.
			if (this.isCancelled()) {
				return null;
			}
		}

		// Second pass: ratio-corrected interpolation of the remaining samples
		final double μ = 1;
		// μ is added to both sums of each ratio, so with unsigned byte values the denominators s,
		// s2, S1 and S4 are at least 1 and never zero.
		for (int row = firstRow; row < lastRow; row += 2) {
			final int ma = image.rowStride * row;
			for (int a = 2 * image.colOffset; a < image.rowStride - 2 * image.colOffset; a += 2 * image.colOffset) {
				final int b = a + ma;
				final int H = b + image.offsetH;
				final int I = b + image.offsetI;
				final int G = b + image.offsetG;
				final int J = b + image.offsetJ;
				final double G0 = (image.pixels[G - image.colOffset + 1] & 0xff);
				final double G1 = (image.pixels[G + image.colOffset + 1] & 0xff);
				final double g0 = (image.pixels[G - image.colOffset] & 0xff);
				final double g = (image.pixels[G] & 0xff);
				final double g1 = (image.pixels[G + image.colOffset] & 0xff);
				final double s = g0 + g1 + μ;
				final double S = G0 + G1 + μ;
				// G+1 is the mean of two estimates, each a neighbour's G+1 shifted by S/s times
				// the G difference; g0=10, g=20, g1=30 give s=41, G0=50, G1=70 give S=121, and the
				// estimates 50+29.5 and 70-29.5 average to exactly 60 because g lies midway.
				image.pixels[G + 1] = DemosaicHydrogenVariant.toByte((G0 + (1.0 * (g - g0) / s) * S + (G1 + (1.0 * (g - g1) / s) * S)) * 0.5);

				// Same correction for I+1, taken down the column (rowStride) instead of along the
				// row.
				final double I0 = (image.pixels[I - image.rowStride + 1] & 0xff);
				final double I1 = (image.pixels[I + image.rowStride + 1] & 0xff);
				final double i0 = (image.pixels[I - image.rowStride] & 0xff);
				final double i1 = (image.pixels[I + image.rowStride] & 0xff);
				final double h = (image.pixels[I] & 0xff);
				final double s2 = i0 + i1 + μ;
				final double S2 = I0 + I1 + μ;
				image.pixels[I + 1] = DemosaicHydrogenVariant.toByte((I0 + (1.0 * (h - i0) / s2) * S2 + (I1 + (1.0 * (h - i1) / s2) * S2)) * 0.5);

				// H+2 averages four estimates from the diagonal neighbours, two per diagonal, each
				// corrected by how this block's H+1 value, filled in the first pass, differs from
				// that neighbour's H+1 value.
				final double E000 = image.pixels[H - image.colOffset - image.rowStride + 2] & 0xff;
				final double E110 = image.pixels[H + image.colOffset + image.rowStride + 2] & 0xff;
				final double E0 = image.pixels[H - image.colOffset - image.rowStride + 1] & 0xff;
				final double e = image.pixels[H + 1] & 0xff;
				final double E1 = image.pixels[H + image.colOffset + image.rowStride + 1] & 0xff;
				final double S1 = E0 + E1 + μ;
				final double S0 = E000 + E110 + μ;
				final double E00 = E000 + (1.0 * (e - E0) / S1) * S0;
				final double E11 = E110 + (1.0 * (e - E1) / S1) * S0;
				final double E001 = image.pixels[H - image.colOffset + image.rowStride + 2] & 0xff;
				final double E111 = image.pixels[H + image.colOffset - image.rowStride + 2] & 0xff;
				final double E01 = image.pixels[H - image.colOffset + image.rowStride + 1] & 0xff;
				final double E2 = image.pixels[H + 1] & 0xff;
				final double E10 = image.pixels[H + image.colOffset - image.rowStride + 1] & 0xff;
				final double S4 = E01 + E10 + μ;
				final double S3 = E001 + E111 + μ;
				final double E0011 = E001 + (1.0 * (E2 - E01) / S4) * S3;
				final double E1111 = E111 + (1.0 * (E2 - E10) / S4) * S3;
				image.pixels[H + 2] = DemosaicHydrogenVariant.toByte((E00 + E11 + E0011 + E1111) * 0.25);

				// The int sum is divided by 2 with truncation before scaleToByte is applied with
				// maxValue, so 101+102 gives 101.
				image.pixels[I - 1] = DemosaicHydrogenVariant.scaleToByte(((image.pixels[I - image.colOffset - 1] & 0xff) + (image.pixels[I + image.colOffset - 1] & 0xff)) / 2, DemosaicHydrogenVariant.maxValue);
				image.pixels[G - 1] = DemosaicHydrogenVariant.scaleToByte(((image.pixels[G - image.rowStride - 1] & 0xff) + (image.pixels[G + image.rowStride - 1] & 0xff)) / 2, DemosaicHydrogenVariant.maxValue);

				// J-2 is the truncated mean of the four diagonal neighbours' J-2 samples.
				image.pixels[J - 2] = DemosaicHydrogenVariant.scaleToByte(
						((image.pixels[J - image.colOffset - image.rowStride - 2] & 0xff) +
								(image.pixels[J - image.colOffset + image.rowStride - 2] & 0xff) +
								(image.pixels[J + image.colOffset + image.rowStride - 2] & 0xff) + (image.pixels[J + image.colOffset - image.rowStride - 2] & 0xff)) / 4, DemosaicHydrogenVariant.maxValue);

			}
			if (this.isCancelled()) {
				return null;
			}
		}

		// A last check keeps a run cancelled during its final row from reporting 100.
		if (this.isCancelled()) {
			return null;
		}
		setProgress(100);
		return null;
	}

	/**
	 * Runs on the event dispatch thread after the background work ends; get() rethrows a
	 * background exception as ExecutionException, which is shown with a label, while cancellation
	 * and interruption are ignored.
	 */
	@Override
	public void done() {
		try {
			get();
		} catch (final InterruptedException e) {
		} catch (final ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, "ByteOIIIDemosaicWorker");
		} catch (final CancellationException e) {
		}
	}

	/**
	 * Runs on a background thread; demosaic returns null on every path.
	 */
	@Override
	protected Object doInBackground() {
		return demosaic();
	}

}
