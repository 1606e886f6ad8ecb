/*
 * Runs the same two-pass band demosaic as ByteDemosaicWorker, but over the shared image's doubles
 * array, so samples are read directly without byte masking. Every written value passes through
 * clampLevel or clampAverage with 1.0 as the second argument. The ratio offset μ is taken from the
 * image's skyLevel rather than fixed. The constructor clamps the band, doInBackground runs
 * demosaic, and done reports failures. Progress moves from 1 to 100, with a cancellation check
 * after every row.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class DoubleDemosaicWorker extends SwingWorker {
	/**
	 * Half-open band of block rows, clamped by the constructor to [2, height-2) so stencils
	 * reaching two rows up or down stay in the image.
	 */
	private int firstRow, lastRow;

	/**
	 * Shared image read and written in place through its doubles array and layout fields.
	 */
	final DemosaicHydrogenVariant image;

	/**
	 * Clamping only; if lastRow ends up at or below firstRow, the second pass does nothing.
	 */
	DoubleDemosaicWorker(final DemosaicHydrogenVariant image, final int firstRow, final int lastRow) {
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
	 * The second pass depends on the H+1 and J-1 samples written by the first pass, so the two
	 * loops must run in sequence, the first also over the two rows past each end.
	 */
	protected Void demosaic() {
		if (this.isCancelled()) {
			return null;
		}
		// No intermediate progress is reported; a cancelled run stays at 1.
		setProgress(1);
		// First pass: edge-directed interpolation of the missing samples at H and J
		// Also covers the two rows past each end of the band: the second pass reads one row beyond
		// the band, which the worker of the neighbouring band may not have filled yet.
		for (int row = Math.max(firstRow - 2, 2); row < Math.min(lastRow + 2, image.height - 2); row += 2) {
			final int ma = image.rowStride * row;
			// Skips one block at each end of the row so that the ±2*colOffset reads stay in
			// bounds.
			for (int a = 2 * image.colOffset; a < image.rowStride - 2 * image.colOffset; a += 2 * image.colOffset) {
				final int b = a + ma;
				final int H = b + image.offsetH;
				final int I = b + image.offsetI;
				final int G = b + image.offsetG;
				final int J = b + image.offsetJ;
				// Horizontal and vertical gradients: the gap between the facing H+1 neighbours
				// plus the second difference of H two steps away.
				final double e0 = Math.abs(image.doubles[H - image.colOffset + 1] - image.doubles[H + image.colOffset + 1]) + Math.abs(2 * image.doubles[H] - image.doubles[H - 2 * image.colOffset] - image.doubles[H + 2 * image.colOffset]);
				final double e1 = Math.abs(image.doubles[H - image.rowStride + 1] - image.doubles[H + image.rowStride + 1]) + Math.abs(2 * image.doubles[H] - image.doubles[H - 2 * image.rowStride] - image.doubles[H + 2 * image.rowStride]);
				final double e = e0 + e1;
				if ((e0 != 0) && (e1 != 0)) {
					// With e0=0.2 and e1=0.6, e=0.8, so the row average is weighted 0.6/0.8=0.75
					// and the column average 0.25; the smoother direction wins.
					image.doubles[H + 1] = DemosaicHydrogenVariant.clampLevel(((e - e0) * ((image.doubles[H - image.colOffset + 1] + image.doubles[H + image.colOffset + 1]) / 2.0) + (e - e1) * ((image.doubles[H - image.rowStride + 1] + image.doubles[H + image.rowStride + 1]) / 2.0)) / e, 1.0);
				}
				else if ((e0 == 0) && (e1 != 0)) {
					image.doubles[H + 1] = DemosaicHydrogenVariant.clampLevel((image.doubles[H - image.colOffset + 1] + image.doubles[H + image.colOffset + 1]) / 2.0, 1.0);
				}
				else if ((e0 != 0) && (e1 == 0)) {
					image.doubles[H + 1] = DemosaicHydrogenVariant.clampLevel((image.doubles[H - image.rowStride + 1] + image.doubles[H + image.rowStride + 1]) / 2.0, 1.0);
				}
				else {
					// Both gradients are zero, so e is 0 and the plain four-neighbour mean is used
					// in place of the weighted form.
					image.doubles[H + 1] = DemosaicHydrogenVariant.clampLevel((image.doubles[H - image.colOffset + 1] + image.doubles[H + image.colOffset + 1] + image.doubles[H - image.rowStride + 1] + image.doubles[H + image.rowStride + 1]) / 4.0, 1.0);
				}

				// Mirror of the H case for the J-1 sample, using the J-1 neighbours and the J
				// samples two steps away.
				final double f0 = Math.abs(image.doubles[J - image.colOffset - 1] - image.doubles[J + image.colOffset - 1]) + Math.abs(2 * image.doubles[J] - image.doubles[J - 2 * image.colOffset] - image.doubles[J + 2 * image.colOffset]);
				final double f1 = Math.abs(image.doubles[J - image.rowStride - 1] - image.doubles[J + image.rowStride - 1]) + Math.abs(2 * image.doubles[J] - image.doubles[J - 2 * image.rowStride] - image.doubles[J + 2 * image.rowStride]);
				final double f = f0 + f1;
				if ((f0 != 0) && (f1 != 0)) {
					image.doubles[J - 1] = DemosaicHydrogenVariant.clampLevel(((f - f0) * ((image.doubles[J - image.colOffset - 1] + image.doubles[J + image.colOffset - 1]) / 2.0) + (f - f1) * ((image.doubles[J - image.rowStride - 1] + image.doubles[J + image.rowStride - 1]) / 2.0)) / f, 1.0);
				}
				else if ((f0 == 0) && (f1 != 0)) {
					image.doubles[J - 1] = DemosaicHydrogenVariant.clampLevel((image.doubles[J - image.colOffset - 1] + image.doubles[J + image.colOffset - 1]) / 2.0, 1.0);
				}
				else if ((f0 != 0) && (f1 == 0)) {
					image.doubles[J - 1] = DemosaicHydrogenVariant.clampLevel((image.doubles[J - image.rowStride - 1] + image.doubles[J + image.rowStride - 1]) / 2.0, 1.0);
				}
				else {
					image.doubles[J - 1] = DemosaicHydrogenVariant.clampLevel((image.doubles[J - image.colOffset - 1] + image.doubles[J + image.colOffset - 1] + image.doubles[J - image.rowStride - 1] + image.doubles[J + image.rowStride - 1]) / 4.0, 1.0);
				}
			}
			// Checked once per row; cancelling leaves earlier rows written and later ones
			// unchanged.
			if (this.isCancelled()) {
				return null;
			}
		}

		// Second pass: ratio-corrected interpolation of the remaining samples
		final double μ = image.skyLevel;
		// μ comes from image.skyLevel and is added to every ratio sum, so whether s, s2, S1 and S4
		// stay non-zero depends on that value and on the samples.
		for (int row = firstRow; row < lastRow; row += 2) {
			final int ma = image.rowStride * row;
			for (int a = 2 * image.colOffset; a < image.rowStride - 2 * image.colOffset; a += 2 * image.colOffset) {
				final int b = a + ma;
				final int H = b + image.offsetH;
				final int I = b + image.offsetI;
				final int G = b + image.offsetG;
				final int J = b + image.offsetJ;
				final double G0 = image.doubles[G - image.colOffset + 1];
				final double G1 = image.doubles[G + image.colOffset + 1];
				final double g0 = image.doubles[G - image.colOffset];
				final double g = image.doubles[G];
				final double g1 = image.doubles[G + image.colOffset];
				final double s = g0 + g1 + μ;
				final double S = G0 + G1 + μ;
				// With μ=0, g0=0.1, g=0.2, g1=0.3 give s=0.4 and G0=0.5, G1=0.7 give S=1.2; the
				// estimates 0.5+0.3 and 0.7-0.3 average to 0.6, the plain mean, since g lies
				// midway.
				image.doubles[G + 1] = DemosaicHydrogenVariant.clampLevel((G0 + (1.0 * (g - g0) / s) * S + (G1 + (1.0 * (g - g1) / s) * S)) * 0.5, 1.0);

				// Same ratio correction for I+1, run down the column instead of along the row.
				final double I0 = image.doubles[I - image.rowStride + 1];
				final double I1 = image.doubles[I + image.rowStride + 1];
				final double i0 = image.doubles[I - image.rowStride];
				final double i1 = image.doubles[I + image.rowStride];
				final double h = image.doubles[I];
				final double s2 = i0 + i1 + μ;
				final double S2 = I0 + I1 + μ;
				image.doubles[I + 1] = DemosaicHydrogenVariant.clampLevel((I0 + (1.0 * (h - i0) / s2) * S2 + (I1 + (1.0 * (h - i1) / s2) * S2)) * 0.5, 1.0);

				// H+2 averages four diagonal estimates, each corrected by how this block's
				// first-pass H+1 value differs from the matching neighbour's H+1.
				final double E000 = image.doubles[H - image.colOffset - image.rowStride + 2];
				final double E110 = image.doubles[H + image.colOffset + image.rowStride + 2];
				final double E0 = image.doubles[H - image.colOffset - image.rowStride + 1];
				final double e = image.doubles[H + 1];
				final double E1 = image.doubles[H + image.colOffset + image.rowStride + 1];
				final double S1 = E0 + E1 + μ;
				final double S0 = E000 + E110 + μ;
				final double E00 = E000 + (1.0 * (e - E0) / S1) * S0;
				final double E11 = E110 + (1.0 * (e - E1) / S1) * S0;
				final double E001 = image.doubles[H - image.colOffset + image.rowStride + 2];
				final double E111 = image.doubles[H + image.colOffset - image.rowStride + 2];
				final double E01 = image.doubles[H - image.colOffset + image.rowStride + 1];
				// Reads the same H+1 sample as e; the second diagonal pair is corrected against it
				// too.
				final double E2 = image.doubles[H + 1];
				final double E10 = image.doubles[H + image.colOffset - image.rowStride + 1];
				final double S4 = E01 + E10 + μ;
				final double S3 = E001 + E111 + μ;
				final double E0011 = E001 + (1.0 * (E2 - E01) / S4) * S3;
				final double E1111 = E111 + (1.0 * (E2 - E10) / S4) * S3;
				image.doubles[H + 2] = DemosaicHydrogenVariant.clampLevel((E00 + E11 + E0011 + E1111) * 0.25, 1.0);

				// Floating-point division here, so no truncation occurs, unlike the integer
				// halving in ByteDemosaicWorker.
				image.doubles[I - 1] = DemosaicHydrogenVariant.clampAverage((image.doubles[I - image.colOffset - 1] + image.doubles[I + image.colOffset - 1]) / 2, 1.0);

				image.doubles[G - 1] = DemosaicHydrogenVariant.clampAverage((image.doubles[G - image.rowStride - 1] + image.doubles[G + image.rowStride - 1]) / 2, 1.0);

				// J-2 becomes the mean of its four diagonal neighbours' J-2 samples.
				image.doubles[J - 2] = DemosaicHydrogenVariant.clampAverage((image.doubles[J - image.colOffset - image.rowStride - 2] + image.doubles[J - image.colOffset + image.rowStride - 2] + image.doubles[J + image.colOffset + image.rowStride - 2] + image.doubles[J + image.colOffset - image.rowStride - 2]) / 4, 1.0);

			}
			if (this.isCancelled()) {
				return null;
			}
		}

		// Final check so a run cancelled in its last row does not report 100.
		if (this.isCancelled()) {
			return null;
		}
		setProgress(100);
		return null;
	}

	/**
	 * Runs on the event dispatch thread; background exceptions arrive as ExecutionException and
	 * are shown with a label, while cancellation and interruption are ignored.
	 */
	@Override
	public void done() {
		try {
			get();
		} catch (final InterruptedException e) {
		} catch (final ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, "DoubleOIIIDemosaicWorker");
		} catch (final CancellationException e) {
		}
	}

	/**
	 * Executes demosaic on the worker thread; the result is always null.
	 */
	@Override
	protected Object doInBackground() {
		return demosaic();
	}

}
