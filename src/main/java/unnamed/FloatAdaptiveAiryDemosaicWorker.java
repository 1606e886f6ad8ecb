/*
 * Fills in the missing colour components of a float mosaic image held by an
 * AiryDiscDemosaicWorker, for one band of rows, as a SwingWorker whose background task runs
 * interpolate. Each 2x2 cell has four sites at offsetA to offsetD. A first pass estimates the
 * component next to the A and D samples from whichever direction has the smaller gradient. A
 * second pass then fills the remaining components by ratio-corrected averaging, reading values the
 * first pass wrote. All results go straight into the shared floatData, and rows within two of the
 * top or bottom edge are never visited.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FloatAdaptiveAiryDemosaicWorker extends SwingWorker<Void, Void>
{

	/**
	 * Band limits in rows, clamped by the constructor; endRow is exclusive and both passes step
	 * rows by two.
	 */
	private int startRow, endRow;
	/**
	 * Owner of the image: it supplies floatData, height, rowStride, channels, the four cell
	 * offsets and floatEpsilon, and receives every result in place.
	 */
	final AiryDiscDemosaicWorker demosaic;

	/** 
	 * Creates a new FloatAdaptiveAiryDemosaicWorker
	 */
	FloatAdaptiveAiryDemosaicWorker(final AiryDiscDemosaicWorker d, final int startRow, final int endRow)
	{
		demosaic = d;
		this.startRow = startRow;
		// Stencils reach two rows up, so the band may not start above row 2; for example, startRow
		// 0 becomes 2.
		if (this.startRow < 2) this.startRow = 2;
		this.endRow = endRow;
		// Likewise the band stops two rows short of the bottom; with height 100, an endRow of 120
		// becomes 98.
		if (this.endRow > demosaic.height - 2) this.endRow = demosaic.height - 2;
	}

	/*
	 * Interpolate
	 */
	protected Void interpolate()
	{
		// A worker cancelled before it starts leaves the data untouched.
		if (isCancelled()) return null;

		int pos;
		float value;
		final double h[] = new double[2], v[] = new double[2];
		double sum;

		// Progress is 1 while running and reaches 100 only if both passes finish.
		setProgress(1);
		// Edge directed interpolations (green)
		// Also covers the two rows past each end of the band: the second pass reads one row beyond
		// the band, which the worker of the neighbouring band may not have filled yet.
		for (int y = Math.max(startRow - 2, 2); y < Math.min(endRow + 2, demosaic.height - 2); y += 2)
		{
			pos = demosaic.rowStride * y;
			// x steps over whole cells, two pixels of channels values each, and skips two pixels
			// at each row end so the ±2-pixel horizontal reads stay inside the row.
			for (int x = 2 * demosaic.channels; x < demosaic.rowStride - 2 * demosaic.channels; x += 2 * demosaic.channels)
			{
				final int cell = x + pos;
				final int offsetA = cell + demosaic.offsetA;
				final int offsetC = cell + demosaic.offsetC;
				final int offsetB = cell + demosaic.offsetB;
				final int offsetD = cell + demosaic.offsetD;
				// Horizontal gradient at A: the difference of the neighbouring component at A's
				// left and right neighbours, plus the second difference of A's own component two
				// pixels either side; v[0] is the same taken vertically.
				h[0] = Math.abs(demosaic.floatData[offsetA - demosaic.channels + 1] - demosaic.floatData[offsetA + demosaic.channels + 1]) + Math
						.abs(2.0f * demosaic.floatData[offsetA] - demosaic.floatData[offsetA - 2 * demosaic.channels] - demosaic.floatData[offsetA + 2 * demosaic.channels]);
				v[0] = Math.abs(demosaic.floatData[offsetA - demosaic.rowStride + 1] - demosaic.floatData[offsetA + demosaic.rowStride + 1]) + Math
						.abs(2.0f * demosaic.floatData[offsetA] - demosaic.floatData[offsetA - 2 * demosaic.rowStride] - demosaic.floatData[offsetA + 2 * demosaic.rowStride]);
				sum = h[0] + v[0];
				// A zero gradient in exactly one direction selects that direction's plain average.
				// Zero in both directions takes the four-neighbour mean, which also keeps the
				// weighted branch from dividing by a zero sum.
				if (h[0] == 0 || v[0] == 0)
				{
					if (h[0] == 0 && v[0] != 0) value = AiryDiscDemosaicWorker.clampToFloat((demosaic.floatData[offsetA - demosaic.channels + 1] + demosaic.floatData[offsetA + demosaic.channels + 1]) / 2.0, 1.0);
					else if (h[0] != 0 && v[0] == 0) value = AiryDiscDemosaicWorker.clampToFloat((demosaic.floatData[offsetA - demosaic.rowStride + 1] + demosaic.floatData[offsetA + demosaic.rowStride + 1]) / 2.0, 1.0);
					else value = AiryDiscDemosaicWorker.clampToFloat((demosaic.floatData[offsetA - demosaic.channels + 1] + demosaic.floatData[offsetA + demosaic.channels + 1] + demosaic.floatData[offsetA - demosaic.rowStride + 1] + demosaic.floatData[offsetA + demosaic.rowStride + 1]) / 4.0, 1.0);
				}
				else
				{
					// Each direction's average is weighted by the other direction's gradient, so
					// the flatter direction dominates: h=1 and v=3 give 3/4 of the horizontal
					// average plus 1/4 of the vertical one.
					h[1] = ((sum - h[0]) * (demosaic.floatData[offsetA - demosaic.channels + 1] + demosaic.floatData[offsetA + demosaic.channels + 1]) / 2.0 + (sum - v[0])
							* (demosaic.floatData[offsetA - demosaic.rowStride + 1] + demosaic.floatData[offsetA + demosaic.rowStride + 1]) / 2.0)
							/ sum;
					value = AiryDiscDemosaicWorker.clampToFloat(h[1], 1.0);
				}
				// The second pass reads this value back, so the first pass must have covered the
				// band and its margin before the second starts.
				demosaic.floatData[offsetA + 1] = value;
				// Same estimate mirrored for D, whose missing neighbour component lies one index
				// below its own sample.
				h[0] = Math.abs(demosaic.floatData[offsetD - demosaic.channels - 1] - demosaic.floatData[offsetD + demosaic.channels - 1]) + Math
						.abs(2.0f * demosaic.floatData[offsetD] - demosaic.floatData[offsetD - 2 * demosaic.channels] - demosaic.floatData[offsetD + 2 * demosaic.channels]);
				v[0] = Math.abs(demosaic.floatData[offsetD - demosaic.rowStride - 1] - demosaic.floatData[offsetD + demosaic.rowStride - 1]) + Math
						.abs(2.0f * demosaic.floatData[offsetD] - demosaic.floatData[offsetD - 2 * demosaic.rowStride] - demosaic.floatData[offsetD + 2 * demosaic.rowStride]);
				sum = h[0] + v[0];
				if (h[0] == 0 || v[0] == 0)
				{
					if (h[0] == 0 && v[0] != 0)
						value = AiryDiscDemosaicWorker.clampToFloat((demosaic.floatData[offsetD - demosaic.channels - 1] + demosaic.floatData[offsetD + demosaic.channels - 1]) / 2.0, 1.0);
					else if (h[0] != 0 && v[0] == 0)
						value = AiryDiscDemosaicWorker.clampToFloat((demosaic.floatData[offsetD - demosaic.rowStride - 1] + demosaic.floatData[offsetD + demosaic.rowStride - 1]) / 2.0, 1.0);
					else
						value = AiryDiscDemosaicWorker.clampToFloat((demosaic.floatData[offsetD - demosaic.channels - 1] + demosaic.floatData[offsetD + demosaic.channels - 1] + demosaic.floatData[offsetD - demosaic.rowStride - 1] + demosaic.floatData[offsetD + demosaic.rowStride - 1]) / 4.0, 1.0);
				}
				else
				{
					h[1] = ((sum - h[0]) * (demosaic.floatData[offsetD - demosaic.channels - 1] + demosaic.floatData[offsetD + demosaic.channels - 1]) / 2.0 + (sum - v[0])
							* (demosaic.floatData[offsetD - demosaic.rowStride - 1] + demosaic.floatData[offsetD + demosaic.rowStride - 1]) / 2.0)
							/ sum;
					value = AiryDiscDemosaicWorker.clampToFloat(h[1], 1.0);
				}
				demosaic.floatData[offsetD - 1] = value;
			}
			// Cancellation is polled once per row pair; returning here leaves the band only partly
			// filled.
			if (isCancelled()) return null;
		}

		// Non-iterative color correction terms for R and B
		double epsilon = demosaic.floatEpsilon;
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

				p = demosaic.floatData[offsetC - demosaic.channels - 1];
				q = demosaic.floatData[offsetC + demosaic.channels - 1];
				r = demosaic.floatData[offsetC - demosaic.channels];
				s = demosaic.floatData[offsetC];
				t = demosaic.floatData[offsetC + demosaic.channels];
				// p and q are the wanted component at C's left and right neighbours, r and t are
				// those neighbours' values of the component C itself samples, and s is C's sample.
				// Each side adds its neighbour value plus s's excess over r or t, scaled by v0/u.
				// With epsilon ignored, p=q=0.4, r=t=0.5 and s=0.6 give u=1, v0=0.8, corrections
				// of 0.08 and a result of 0.48.
				u = r + t + epsilon;
				v0 = p + q + epsilon;
				value = AiryDiscDemosaicWorker.clampToFloat(0.5 * (p + 1.0 * (s - r) / u * v0 + (q + 1.0 * (s - t) / u * v0)), 1.0);
				demosaic.floatData[offsetC - 1] = value;

				// Weighted sum of R or B values vertical

				p = demosaic.floatData[offsetB - demosaic.rowStride - 1];
				// Same ratio estimate for B, using its upper and lower neighbours instead.
				q = demosaic.floatData[offsetB + demosaic.rowStride - 1];
				r = demosaic.floatData[offsetB - demosaic.rowStride];
				s = demosaic.floatData[offsetB];
				t = demosaic.floatData[offsetB + demosaic.rowStride];
				u = r + t + epsilon;
				v0 = p + q + epsilon;
				value = AiryDiscDemosaicWorker.clampToFloat(0.5 * (p + 1.0 * (s - r) / u * v0 + (q + 1.0 * (s - t) / u * v0)), 1.0);
				demosaic.floatData[offsetB - 1] = value;

				// Laplacian interpolation of R or B at B or R point

				// Weighted differential of R or B values horizontal

				p = demosaic.floatData[offsetD - demosaic.channels - demosaic.rowStride - 2];
				// For D, the component two below its sample comes from the four diagonal
				// neighbours. s, r and t are component values that the first pass wrote.
				q = demosaic.floatData[offsetD + demosaic.channels + demosaic.rowStride - 2];
				r = demosaic.floatData[offsetD - demosaic.channels - demosaic.rowStride - 1];
				s = demosaic.floatData[offsetD - 1];
				t = demosaic.floatData[offsetD + demosaic.channels + demosaic.rowStride - 1];
				u = r + t + epsilon;
				v0 = p + q + epsilon;
				// v1 keeps the unhalved sum of one diagonal so that the final value can average
				// all four corner terms with 0.25.
				v1 = p + 1.0 * (s - r) / u * v0 + (q + 1.0 * (s - t) / u * v0);

				// Weighted differential of R or B values vertical

				p = demosaic.floatData[offsetD - demosaic.channels + demosaic.rowStride - 2];
				q = demosaic.floatData[offsetD + demosaic.channels - demosaic.rowStride - 2];
				r = demosaic.floatData[offsetD - demosaic.channels + demosaic.rowStride - 1];
				s = demosaic.floatData[offsetD - 1];
				t = demosaic.floatData[offsetD + demosaic.channels - demosaic.rowStride - 1];
				u = r + t + epsilon;
				v0 = p + q + epsilon;
				// If all four corner terms equal 0.3, the result is 0.25*(0.6+0.6)=0.3.
				value = AiryDiscDemosaicWorker.clampToFloat(0.25 * (v1 + (p + 1.0 * (s - r) / u * v0) + (q + 1.0 * (s - t) / u * v0)), 1.0);
				demosaic.floatData[offsetD - 2] = value;

				// *** Pseudo laplacian of R or B
				// Laplacian interpolation done separately for vertical and
				// horizontal values

				// Weighted sum of R or B values horizontal

				p = demosaic.floatData[offsetB - demosaic.channels + 1];
				// Mirror of the C and B steps, this time for the component one above their
				// samples.
				q = demosaic.floatData[offsetB + demosaic.channels + 1];
				r = demosaic.floatData[offsetB - demosaic.channels];
				s = demosaic.floatData[offsetB];
				t = demosaic.floatData[offsetB + demosaic.channels];
				u = r + t + epsilon;
				v0 = p + q + epsilon;
				value = AiryDiscDemosaicWorker.clampToFloat(0.5 * (p + 1.0 * (s - r) / u * v0 + (q + 1.0 * (s - t) / u * v0)), 1.0);
				demosaic.floatData[offsetB + 1] = value;

				// Weighted sum of R or B values vertical

				p = demosaic.floatData[offsetC - demosaic.rowStride + 1];
				q = demosaic.floatData[offsetC + demosaic.rowStride + 1];
				r = demosaic.floatData[offsetC - demosaic.rowStride];
				s = demosaic.floatData[offsetC];
				t = demosaic.floatData[offsetC + demosaic.rowStride];
				u = r + t + epsilon;
				v0 = p + q + epsilon;
				value = AiryDiscDemosaicWorker.clampToFloat(0.5 * (p + 1.0 * (s - r) / u * v0 + (q + 1.0 * (s - t) / u * v0)), 1.0);
				demosaic.floatData[offsetC + 1] = value;

				// Laplacian interpolation of R or B at B or R point

				// Weighted differential of R or B values horizontal

				p = demosaic.floatData[offsetA - demosaic.channels - demosaic.rowStride + 2];
				// A's component two above its sample, from the diagonals; s is the value the first
				// pass stored at offsetA+1.
				q = demosaic.floatData[offsetA + demosaic.channels + demosaic.rowStride + 2];
				r = demosaic.floatData[offsetA - demosaic.channels - demosaic.rowStride + 1];
				s = demosaic.floatData[offsetA + 1];
				t = demosaic.floatData[offsetA + demosaic.channels + demosaic.rowStride + 1];
				u = r + t + epsilon;
				v0 = p + q + epsilon;
				v1 = p + 1.0 * (s - r) / u * v0 + (q + 1.0 * (s - t) / u * v0);

				// Weighted differential of R or B values vertical

				p = demosaic.floatData[offsetA - demosaic.channels + demosaic.rowStride + 2];
				q = demosaic.floatData[offsetA + demosaic.channels - demosaic.rowStride + 2];
				r = demosaic.floatData[offsetA - demosaic.channels + demosaic.rowStride + 1];
				s = demosaic.floatData[offsetA + 1];
				t = demosaic.floatData[offsetA + demosaic.channels - demosaic.rowStride + 1];
				u = r + t + epsilon;
				v0 = p + q + epsilon;
				value = AiryDiscDemosaicWorker.clampToFloat(0.25 * (v1 + (p + 1.0 * (s - r) / u * v0) + (q + 1.0 * (s - t) / u * v0)), 1.0);
				demosaic.floatData[offsetA + 2] = value;
			}
			if (isCancelled()) return null;
		}
		// Checked again after the last row so that a late cancel skips the final progress update.
		if (isCancelled()) return null;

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
			// get() throws ExecutionException wrapping anything interpolate threw; done runs after
			// the task has ended.
			nothing = get(); // this will raise an exception if something went
			// wrong
		}
		catch (final InterruptedException e)
		{
		}
		catch (final ExecutionException e)
		{
			// Only failures are shown to the user; interruption and cancellation are ignored.
			WorkerErrorDialog.showWorkerError(e, new String("FloatAdaptiveAiryDiscDemosaicWorker"));
		}
		catch (final java.util.concurrent.CancellationException e)
		{
		}
	}

	@Override
	protected Void doInBackground()
	{
		// Runs on the background thread; this is where every image write happens.
		return interpolate();
	}

}
