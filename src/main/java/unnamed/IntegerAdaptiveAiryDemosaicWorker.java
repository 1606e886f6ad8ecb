/*
 * Demosaics one band of rows of an unsigned 32-bit mosaic held in the intData of an
 * AiryDiscDemosaicWorker, run as a SwingWorker. Each int is read as unsigned by widening it into a
 * long, and every estimate is computed in double and converted back with clampToInt. Each 2x2 cell
 * has four sites at offsetA to offsetD. The first pass writes an edge-directed estimate of the
 * component beside the A and D samples, over the band plus two rows of margin. The second pass
 * then combines those results with the raw samples to fill every remaining component, using
 * ratio-scaled corrections.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class IntegerAdaptiveAiryDemosaicWorker extends SwingWorker<Void, Void>
{

	/**
	 * Row limits of the band; endRow is exclusive, and the constructor keeps both at least two
	 * rows from the image edges.
	 */
	private int startRow, endRow;
	/**
	 * Shared image owner providing intData, height, rowStride, channels and the cell offsets;
	 * results are written back into its intData.
	 */
	final AiryDiscDemosaicWorker demosaic;

	/** 
	 * Creates a new IntegerAdaptiveAiryDemosaicWorker
	 */
	IntegerAdaptiveAiryDemosaicWorker(final AiryDiscDemosaicWorker d, final int startRow, final int endRow)
	{
		demosaic = d;
		this.startRow = startRow;
		// Reads reach two rows above a processed row, so the band begins no higher than row 2;
		// startRow 1 becomes 2.
		if (this.startRow < 2) this.startRow = 2;
		this.endRow = endRow;
		// endRow is capped at height-2 so that reads two rows below stay inside the array; height
		// 50 with endRow 60 gives 48.
		if (this.endRow > demosaic.height - 2) this.endRow = demosaic.height - 2;
	}

	/*
	 * Interpolate
	 */
	protected Void interpolate()
	{
		// A worker cancelled before starting returns without touching intData.
		if (isCancelled()) return null;

		int pos;
		int value;
		final double h[] = new double[2], v[] = new double[2];
		double sum;

		// Progress is set to 1 at start and to 100 only after both passes.
		setProgress(1);
		// Edge directed interpolations (green)
		// Also covers the two rows past each end of the band: the second pass reads one row beyond
		// the band, which the worker of the neighbouring band may not have filled yet.
		for (int y = Math.max(startRow - 2, 2); y < Math.min(endRow + 2, demosaic.height - 2); y += 2)
		{
			pos = demosaic.rowStride * y;
			// x advances one cell, two pixels, at a time and leaves two pixels at both row ends so
			// that the ±2-pixel reads stay in the row.
			for (int x = 2 * demosaic.channels; x < demosaic.rowStride - 2 * demosaic.channels; x += 2 * demosaic.channels)
			{
				final int cell = x + pos;
				final int offsetA = cell + demosaic.offsetA;
				final int offsetC = cell + demosaic.offsetC;
				final int offsetB = cell + demosaic.offsetB;
				final int offsetD = cell + demosaic.offsetD;
				// Masking with 0xFFFFFFFFL reads the int as unsigned: -1 becomes 4294967295, so
				// bright samples never count as negative. The long arithmetic also cannot overflow
				// when a sample is doubled for the second difference.
				h[0] = Math.abs((demosaic.intData[offsetA - demosaic.channels + 1] & 0xFFFFFFFFL) - (demosaic.intData[offsetA + demosaic.channels + 1] & 0xFFFFFFFFL)) + Math
						.abs(2 * (demosaic.intData[offsetA] & 0xFFFFFFFFL) - (demosaic.intData[offsetA - 2 * demosaic.channels] & 0xFFFFFFFFL) - (demosaic.intData[offsetA + 2 * demosaic.channels] & 0xFFFFFFFFL));
				v[0] = Math.abs((demosaic.intData[offsetA - demosaic.rowStride + 1] & 0xFFFFFFFFL) - (demosaic.intData[offsetA + demosaic.rowStride + 1] & 0xFFFFFFFFL)) + Math
						.abs(2 * (demosaic.intData[offsetA] & 0xFFFFFFFFL) - (demosaic.intData[offsetA - 2 * demosaic.rowStride] & 0xFFFFFFFFL) - (demosaic.intData[offsetA + 2 * demosaic.rowStride] & 0xFFFFFFFFL));
				sum = h[0] + v[0];
				// A zero gradient on one side only selects that side's two-point average; zero on
				// both sides falls back to the four-neighbour mean and avoids a zero divisor.
				if (h[0] == 0 || v[0] == 0)
				{
					if (h[0] == 0 && v[0] != 0) value = AiryDiscDemosaicWorker.clampToInt(((demosaic.intData[offsetA - demosaic.channels + 1] & 0xFFFFFFFFL) + (demosaic.intData[offsetA + demosaic.channels + 1] & 0xFFFFFFFFL)) / 2.0);
					else if (h[0] != 0 && v[0] == 0) value = AiryDiscDemosaicWorker.clampToInt(((demosaic.intData[offsetA - demosaic.rowStride + 1] & 0xFFFFFFFFL) + (demosaic.intData[offsetA + demosaic.rowStride + 1] & 0xFFFFFFFFL)) / 2.0);
					else value = AiryDiscDemosaicWorker.clampToInt(((demosaic.intData[offsetA - demosaic.channels + 1] & 0xFFFFFFFFL) + (demosaic.intData[offsetA + demosaic.channels + 1] & 0xFFFFFFFFL) + (demosaic.intData[offsetA - demosaic.rowStride + 1] & 0xFFFFFFFFL) + (demosaic.intData[offsetA + demosaic.rowStride + 1] & 0xFFFFFFFFL)) / 4.0);
				}
				else
				{
					// Horizontal average weighted by v and vertical average weighted by h, divided
					// by their sum; h=2 and v=6 give 6/8 horizontal and 2/8 vertical.
					h[1] = ((sum - h[0]) * ((demosaic.intData[offsetA - demosaic.channels + 1] & 0xFFFFFFFFL) + (demosaic.intData[offsetA + demosaic.channels + 1] & 0xFFFFFFFFL)) / 2.0 + (sum - v[0])
							* ((demosaic.intData[offsetA - demosaic.rowStride + 1] & 0xFFFFFFFFL) + (demosaic.intData[offsetA + demosaic.rowStride + 1] & 0xFFFFFFFFL)) / 2.0)
							/ sum;
					value = AiryDiscDemosaicWorker.clampToInt(h[1]);
				}
				// Stored beside A's sample; the second pass reads this back.
				demosaic.intData[offsetA + 1] = value;
				// Mirrored estimate for D, whose missing component is one index below its sample.
				h[0] = Math.abs((demosaic.intData[offsetD - demosaic.channels - 1] & 0xFFFFFFFFL) - (demosaic.intData[offsetD + demosaic.channels - 1] & 0xFFFFFFFFL)) + Math
						.abs(2 * (demosaic.intData[offsetD] & 0xFFFFFFFFL) - (demosaic.intData[offsetD - 2 * demosaic.channels] & 0xFFFFFFFFL) - (demosaic.intData[offsetD + 2 * demosaic.channels] & 0xFFFFFFFFL));
				v[0] = Math.abs((demosaic.intData[offsetD - demosaic.rowStride - 1] & 0xFFFFFFFFL) - (demosaic.intData[offsetD + demosaic.rowStride - 1] & 0xFFFFFFFFL)) + Math
						.abs(2 * (demosaic.intData[offsetD] & 0xFFFFFFFFL) - (demosaic.intData[offsetD - 2 * demosaic.rowStride] & 0xFFFFFFFFL) - (demosaic.intData[offsetD + 2 * demosaic.rowStride] & 0xFFFFFFFFL));
				sum = h[0] + v[0];
				if (h[0] == 0 || v[0] == 0)
				{
					if (h[0] == 0 && v[0] != 0) value = AiryDiscDemosaicWorker.clampToInt(((demosaic.intData[offsetD - demosaic.channels - 1] & 0xFFFFFFFFL) + (demosaic.intData[offsetD + demosaic.channels - 1] & 0xFFFFFFFFL)) / 2.0);
					else if (h[0] != 0 && v[0] == 0) value = AiryDiscDemosaicWorker.clampToInt(((demosaic.intData[offsetD - demosaic.rowStride - 1] & 0xFFFFFFFFL) + (demosaic.intData[offsetD + demosaic.rowStride - 1] & 0xFFFFFFFFL)) / 2.0);
					else value = AiryDiscDemosaicWorker.clampToInt(((demosaic.intData[offsetD - demosaic.channels - 1] & 0xFFFFFFFFL) + (demosaic.intData[offsetD + demosaic.channels - 1] & 0xFFFFFFFFL) + (demosaic.intData[offsetD - demosaic.rowStride - 1] & 0xFFFFFFFFL) + (demosaic.intData[offsetD + demosaic.rowStride - 1] & 0xFFFFFFFFL)) / 4.0);
				}
				else
				{
					h[1] = ((sum - h[0]) * ((demosaic.intData[offsetD - demosaic.channels - 1] & 0xFFFFFFFFL) + (demosaic.intData[offsetD + demosaic.channels - 1] & 0xFFFFFFFFL)) / 2.0 + (sum - v[0])
							* ((demosaic.intData[offsetD - demosaic.rowStride - 1] & 0xFFFFFFFFL) + (demosaic.intData[offsetD + demosaic.rowStride - 1] & 0xFFFFFFFFL)) / 2.0)
							/ sum;
					value = AiryDiscDemosaicWorker.clampToInt(h[1]);
				}
				demosaic.intData[offsetD - 1] = value;
			}
			// Cancellation is checked per row pair, so a cancelled run can leave some rows
			// unfilled.
			if (isCancelled()) return null;
		}

		// Non-iterative color correction terms for R and B
		double epsilon = AiryDiscDemosaicWorker.UINT32_PER_MILLI;
		double p, q, r, s, t, u, v0, v1;
		// Pseudo laplacian interpolations (for R and B)
		for (int y = startRow; y < endRow; y += 2)
		{
			pos = demosaic.rowStride * y;
			for (int x = 2 * demosaic.channels; x < demosaic.rowStride - 2 * demosaic.channels; x += 2 * demosaic.channels)
			{
				final int cell = x + pos;
				final int offsetA = cell + demosaic.offsetA;
				final int offsetC = cell + demosaic.offsetC;
				final int offsetB = cell + demosaic.offsetB;
				final int offsetD = cell + demosaic.offsetD;

				// *** Pseudo laplacian of R or B
				// Laplacian interpolation done separately for vertical and
				// horizontal values

				// Weighted sum of R or B values horizontal

				p = (demosaic.intData[offsetC - demosaic.channels - 1] & 0xFFFFFFFFL);
				q = (demosaic.intData[offsetC + demosaic.channels - 1] & 0xFFFFFFFFL);
				r = (demosaic.intData[offsetC - demosaic.channels] & 0xFFFFFFFFL);
				s = (demosaic.intData[offsetC] & 0xFFFFFFFFL);
				t = (demosaic.intData[offsetC + demosaic.channels] & 0xFFFFFFFFL);
				// p and q are the wanted component at C's horizontal neighbours, r and t are those
				// neighbours' values of C's own component, and s is C's sample. Each term is a
				// neighbour plus s's excess scaled by v0/u. With epsilon ignored, p=q=400, r=t=500
				// and s=600 give u=1000, v0=800, a correction of 80 per side and a result of 480.
				u = r + t + epsilon;
				v0 = p + q + epsilon;
				// Averages the two corrected terms; clampToInt turns the double back into a stored
				// int.
				value = AiryDiscDemosaicWorker.clampToInt(0.5 * (p + 1.0 * (s - r) / u * v0 + (q + 1.0 * (s - t) / u * v0)));
				demosaic.intData[offsetC - 1] = value;

				// Weighted sum of R or B values vertical

				p = (demosaic.intData[offsetB - demosaic.rowStride - 1] & 0xFFFFFFFFL);
				// Same ratio estimate at B along the vertical axis.
				q = (demosaic.intData[offsetB + demosaic.rowStride - 1] & 0xFFFFFFFFL);
				r = (demosaic.intData[offsetB - demosaic.rowStride] & 0xFFFFFFFFL);
				s = (demosaic.intData[offsetB] & 0xFFFFFFFFL);
				t = (demosaic.intData[offsetB + demosaic.rowStride] & 0xFFFFFFFFL);
				u = r + t + epsilon;
				v0 = p + q + epsilon;
				value = AiryDiscDemosaicWorker.clampToInt(0.5 * (p + 1.0 * (s - r) / u * v0 + (q + 1.0 * (s - t) / u * v0)));
				demosaic.intData[offsetB - 1] = value;

				// Laplacian interpolation of R or B at B or R point

				// Weighted differential of R or B values horizontal

				p = (demosaic.intData[offsetD - demosaic.channels - demosaic.rowStride - 2] & 0xFFFFFFFFL);
				// D's component two below its sample, from the four diagonals; s, r and t are
				// first-pass results.
				q = (demosaic.intData[offsetD + demosaic.channels + demosaic.rowStride - 2] & 0xFFFFFFFFL);
				r = (demosaic.intData[offsetD - demosaic.channels - demosaic.rowStride - 1] & 0xFFFFFFFFL);
				s = (demosaic.intData[offsetD - 1] & 0xFFFFFFFFL);
				t = (demosaic.intData[offsetD + demosaic.channels + demosaic.rowStride - 1] & 0xFFFFFFFFL);
				u = r + t + epsilon;
				v0 = p + q + epsilon;
				// Unhalved sum of one diagonal, kept so the final step can divide all four terms
				// by four.
				v1 = p + 1.0 * (s - r) / u * v0 + (q + 1.0 * (s - t) / u * v0);

				// Weighted differential of R or B values vertical

				p = (demosaic.intData[offsetD - demosaic.channels + demosaic.rowStride - 2] & 0xFFFFFFFFL);
				q = (demosaic.intData[offsetD + demosaic.channels - demosaic.rowStride - 2] & 0xFFFFFFFFL);
				r = (demosaic.intData[offsetD - demosaic.channels + demosaic.rowStride - 1] & 0xFFFFFFFFL);
				s = (demosaic.intData[offsetD - 1] & 0xFFFFFFFFL);
				t = (demosaic.intData[offsetD + demosaic.channels - demosaic.rowStride - 1] & 0xFFFFFFFFL);
				u = r + t + epsilon;
				v0 = p + q + epsilon;
				// With every corner term at 300, the result is 0.25*(600+600)=300.
				value = AiryDiscDemosaicWorker.clampToInt(0.25 * (v1 + (p + 1.0 * (s - r) / u * v0) + (q + 1.0 * (s - t) / u * v0)));
				demosaic.intData[offsetD - 2] = value;

				// *** Pseudo laplacian of R or B
				// Laplacian interpolation done separately for vertical and
				// horizontal values

				// Weighted sum of R or B values horizontal

				p = (demosaic.intData[offsetB - demosaic.channels + 1] & 0xFFFFFFFFL);
				// Mirror of the C and B steps for the component one above their samples.
				q = (demosaic.intData[offsetB + demosaic.channels + 1] & 0xFFFFFFFFL);
				r = (demosaic.intData[offsetB - demosaic.channels] & 0xFFFFFFFFL);
				s = (demosaic.intData[offsetB] & 0xFFFFFFFFL);
				t = (demosaic.intData[offsetB + demosaic.channels] & 0xFFFFFFFFL);
				u = r + t + epsilon;
				v0 = p + q + epsilon;
				value = AiryDiscDemosaicWorker.clampToInt(0.5 * (p + 1.0 * (s - r) / u * v0 + (q + 1.0 * (s - t) / u * v0)));
				demosaic.intData[offsetB + 1] = value;

				// Weighted sum of R or B values vertical

				p = (demosaic.intData[offsetC - demosaic.rowStride + 1] & 0xFFFFFFFFL);
				q = (demosaic.intData[offsetC + demosaic.rowStride + 1] & 0xFFFFFFFFL);
				r = (demosaic.intData[offsetC - demosaic.rowStride] & 0xFFFFFFFFL);
				s = (demosaic.intData[offsetC] & 0xFFFFFFFFL);
				t = (demosaic.intData[offsetC + demosaic.rowStride] & 0xFFFFFFFFL);
				u = r + t + epsilon;
				v0 = p + q + epsilon;
				value = AiryDiscDemosaicWorker.clampToInt(0.5 * (p + 1.0 * (s - r) / u * v0 + (q + 1.0 * (s - t) / u * v0)));
				demosaic.intData[offsetC + 1] = value;

				// Laplacian interpolation of R or B at B or R point

				// Weighted differential of R or B values horizontal

				p = (demosaic.intData[offsetA - demosaic.channels - demosaic.rowStride + 2] & 0xFFFFFFFFL);
				// A's component two above its sample, from the diagonals, using the first-pass
				// value at offsetA+1 as s.
				q = (demosaic.intData[offsetA + demosaic.channels + demosaic.rowStride + 2] & 0xFFFFFFFFL);
				r = (demosaic.intData[offsetA - demosaic.channels - demosaic.rowStride + 1] & 0xFFFFFFFFL);
				s = (demosaic.intData[offsetA + 1] & 0xFFFFFFFFL);
				t = (demosaic.intData[offsetA + demosaic.channels + demosaic.rowStride + 1] & 0xFFFFFFFFL);
				u = r + t + epsilon;
				v0 = p + q + epsilon;
				v1 = p + 1.0 * (s - r) / u * v0 + (q + 1.0 * (s - t) / u * v0);

				// Weighted differential of R or B values vertical

				p = (demosaic.intData[offsetA - demosaic.channels + demosaic.rowStride + 2] & 0xFFFFFFFFL);
				q = (demosaic.intData[offsetA + demosaic.channels - demosaic.rowStride + 2] & 0xFFFFFFFFL);
				r = (demosaic.intData[offsetA - demosaic.channels + demosaic.rowStride + 1] & 0xFFFFFFFFL);
				s = (demosaic.intData[offsetA + 1] & 0xFFFFFFFFL);
				t = (demosaic.intData[offsetA + demosaic.channels - demosaic.rowStride + 1] & 0xFFFFFFFFL);
				u = r + t + epsilon;
				v0 = p + q + epsilon;
				value = AiryDiscDemosaicWorker.clampToInt(0.25 * (v1 + (p + 1.0 * (s - r) / u * v0) + (q + 1.0 * (s - t) / u * v0)));
				demosaic.intData[offsetA + 2] = value;
			}
			if (isCancelled()) return null;
		}
		// A cancel during the last row skips the final progress update.
		if (isCancelled()) return null;

		// Marks completion; reached only when no cancellation was seen.
		setProgress(100);
		return null;
	}

	/*
	 * Executed in event dispatching thread
	 */
	@Override
	public void done()
	{
		@SuppressWarnings("unused")
		Void nothing;

		try
		{
			// get() rethrows any failure of interpolate wrapped in ExecutionException; by the time
			// done runs, the result is ready.
			nothing = get(); // this will raise an exception if something went
			// wrong
		}
		catch (final InterruptedException e)
		{
		}
		catch (final ExecutionException e)
		{
			// A failure opens an error dialog naming this worker; interruption and cancellation
			// are dropped silently.
			WorkerErrorDialog.showWorkerError(e, new String("IntegerAdaptiveAiryDiscDemosaicWorker"));
		}
		catch (final java.util.concurrent.CancellationException e)
		{
		}
	}

	@Override
	protected Void doInBackground()
	{
		// Executes on the SwingWorker background thread, which is where all writes to intData
		// happen.
		return interpolate();
	}

}
