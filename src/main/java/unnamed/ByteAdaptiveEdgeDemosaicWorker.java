package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Worker that fills the missing colour samples of one band of rows in place in the owner's shared
 * byte buffer. Several workers may run on adjacent bands; each writes inside its own rows, step 1
 * also in the two rows past each end, and reads up to two rows beyond the rows it writes.
 */
class ByteAdaptiveEdgeDemosaicWorker extends SwingWorker
// Debayerize the CFA padded image for one block of image rows.
{
	private int startRow, endRow;
	final DemosaicAdaptiveEdgeWorker owner;

	ByteAdaptiveEdgeDemosaicWorker (DemosaicAdaptiveEdgeWorker owner, int startRow, int endRow)
	{
		this.owner = owner;
		this.startRow = startRow;
		// Rows below 2 and from height-2 on are never processed, because every estimator reads up
		// to two rows above and below the current one. This clamp keeps those reads inside the
		// buffer.
		if (this.startRow < 2)
			this.startRow = 2;
		this.endRow = endRow;
		if (this.endRow > owner.height - 2)
			this.endRow = owner.height - 2;
	}
	
	/**
	 * Runs in two passes whose order matters. Pass 2 reads the samples at h+1 and j-1 that pass 1
	 * writes, so pass 1 must finish for every row of the band first. Returns null early whenever
	 * the worker is cancelled.
	 */
	protected Void demosaicRows ()
	// Do interpolation of missing pixels by the adaptive edge method.
	{
		if (isCancelled())
			return null;
		// Progress starts at 1 so that a listener sees the worker as started before any row is
		// done.
		setProgress (1);
 
		// Step 1, estimate the missing values next to the H and J sites by directional interpolation.
		// Also covers the two rows past each end of the band: the second pass reads one row beyond
		// the band, which the worker of the neighbouring band may not have filled yet.
		for (int r=Math.max(startRow-2, 2); r<Math.min(endRow+2, owner.height-2); r+=2)
		{
			// Rows advance by 2 because one 2x2 CFA cell, at offsets H, I, G and J from p0+p,
			// covers two image rows.
			final int p0 = owner.rowStride * r;
			// Keep two pixels away from both ends of the row.
			for (int p=2*owner.pixelStride; p<owner.rowStride - (2*owner.pixelStride); p+=2*owner.pixelStride)
			{
				// The & 0xff masks read each byte as an unsigned 0..255 sample; without them,
				// values above 127 would enter the sums as negative numbers.
				final int h = p + p0 + owner.cfaOffsetH; // H site
				final int i = p + p0 + owner.cfaOffsetI; // I site
				final int g = p + p0 + owner.cfaOffsetG; // G site
				final int j = p + p0 + owner.cfaOffsetJ; // J site

				// Check horizontal and vertical discrepancy of the estimators.
				final double deltah = Math.abs(
					(owner.byteData[h-owner.pixelStride+1] & 0xff)
					- (owner.byteData[h+owner.pixelStride+1] & 0xff))
					+ Math.abs (2 * (owner.byteData[h] & 0xff)
							- (owner.byteData[h-2*owner.pixelStride] & 0xff)
							- (owner.byteData[h+2*owner.pixelStride] & 0xff));
				final double deltav = Math.abs(
					(owner.byteData[h-owner.rowStride+1] & 0xff)
					- (owner.byteData[h+owner.rowStride+1] & 0xff))
					+ Math.abs (2 * (owner.byteData[h] & 0xff)
							- (owner.byteData[h-2*owner.rowStride] & 0xff)
							- (owner.byteData[h+2*owner.rowStride] & 0xff));
				// The direction with the smaller gradient plus curvature sum is treated as lying
				// along the edge and is used for the estimate. For example, deltah=40 and deltav=5
				// pick the vertical formula. On an exact tie, including a flat area where both are
				// 0, the average of the two directions is used instead.
				if (deltah > deltav) //use vertical direction
					owner.byteData[h+1] = DemosaicAdaptiveEdgeWorker.clampToByte(-0.25 * (owner.byteData[h-2*owner.rowStride] & 0xff)
							+ 0.5 * (owner.byteData[h-owner.rowStride+1] & 0xff)
							+ 0.5 * (owner.byteData[h] & 0xff)
							+ 0.5 * (owner.byteData[h+owner.rowStride+1] & 0xff)
							- 0.25 * (owner.byteData[h+2*owner.rowStride] & 0xff));
				else if (deltav > deltah) //use horizontal direction
					owner.byteData[h+1] = DemosaicAdaptiveEdgeWorker.clampToByte(-0.25 * (owner.byteData[h-2*owner.pixelStride] & 0xff)
							+ 0.5 * (owner.byteData[h-owner.pixelStride+1] & 0xff)
							+ 0.5 * (owner.byteData[h] & 0xff)
							+ 0.5 * (owner.byteData[h+owner.pixelStride+1] & 0xff)
							- 0.25 * (owner.byteData[h+2*owner.pixelStride] & 0xff));
				else //use both directions
					owner.byteData[h+1] = DemosaicAdaptiveEdgeWorker.clampToByte(0.5 * (owner.byteData[h] & 0xff)
						 + 0.25 * ((owner.byteData[h-owner.rowStride+1] & 0xff)
							+ (owner.byteData[h+owner.rowStride+1] & 0xff)
							+ (owner.byteData[h-owner.pixelStride+1] & 0xff)
							+ (owner.byteData[h+owner.pixelStride+1] & 0xff))
						 - 0.125 * ((owner.byteData[h-2*owner.rowStride] & 0xff)
							+ (owner.byteData[h+2*owner.rowStride] & 0xff)
							+ (owner.byteData[h-2*owner.pixelStride] & 0xff)
							+ (owner.byteData[h+2*owner.pixelStride] & 0xff)));

				// Check horizontal and vertical discrepancy of the estimators at the other site.
				final double deltah2 = Math.abs (
					(owner.byteData[j-owner.pixelStride-1] & 0xff)
					- (owner.byteData[j+owner.pixelStride-1] & 0xff))
					+ Math.abs (2 * (owner.byteData[j] & 0xff)
							- (owner.byteData[j-2*owner.pixelStride] & 0xff)
							- (owner.byteData[j+2*owner.pixelStride] & 0xff));
				// Same test at the J site. Here the target sample is at offset -1, so the
				// neighbours used are the -1 channel samples.
				final double deltav2 = Math.abs (
					(owner.byteData[j-owner.rowStride-1] & 0xff)
					- (owner.byteData[j+owner.rowStride-1] & 0xff))
					+ Math.abs (2 * (owner.byteData[j] & 0xff)
							- (owner.byteData[j-2*owner.rowStride] & 0xff)
							- (owner.byteData[j+2*owner.rowStride] & 0xff));
				if (deltah2 > deltav2) //use vertical direction
					owner.byteData[j-1] = DemosaicAdaptiveEdgeWorker.clampToByte(-0.25 * (owner.byteData[j-2*owner.rowStride] & 0xff)
							+ 0.5 * (owner.byteData[j-owner.rowStride-1] & 0xff)
							+ 0.5 * (owner.byteData[j] & 0xff)
							+ 0.5 * (owner.byteData[j+owner.rowStride-1] & 0xff)
							- 0.25 * (owner.byteData[j+2*owner.rowStride] & 0xff));
				else if (deltav2 > deltah2) //use horizontal direction
					owner.byteData[j-1] = DemosaicAdaptiveEdgeWorker.clampToByte(-0.25 * (owner.byteData[j-2*owner.pixelStride] & 0xff)
							+ 0.5 * (owner.byteData[j-owner.pixelStride-1] & 0xff)
							+ 0.5 * (owner.byteData[j] & 0xff)
							+ 0.5 * (owner.byteData[j+owner.pixelStride-1] & 0xff)
							- 0.25 * (owner.byteData[j+2*owner.pixelStride] & 0xff));
				else //use both directions
					owner.byteData[j-1] = DemosaicAdaptiveEdgeWorker.clampToByte(0.5 * (owner.byteData[j] & 0xff)
						 + 0.25 * ((owner.byteData[j-owner.rowStride-1] & 0xff)
							+ (owner.byteData[j+owner.rowStride-1] & 0xff)
							+ (owner.byteData[j-owner.pixelStride-1] & 0xff)
							+ (owner.byteData[j+owner.pixelStride-1] & 0xff))
						 - 0.125 * ((owner.byteData[j-2*owner.rowStride] & 0xff)
							+ (owner.byteData[j+2*owner.rowStride] & 0xff)
							+ (owner.byteData[j-2*owner.pixelStride] & 0xff)
							+ (owner.byteData[j+2*owner.pixelStride] & 0xff)));
			}
			// Cancellation is checked once per row pair, so a cancel takes effect within one row
			// of work.
			if (isCancelled()) 
				return null;
		}	

		// Step 2, interpolate the remaining values along the direction of the
		// smaller ratio-weighted discontinuity, with eps keeping divisors positive.
		final double eps = 1.0;
		// Pass 2 relies on the h+1 and j-1 values written by pass 1 in the rows just above and
		// below, which pass 1 of this worker has filled past the ends of the band too.
		for (int r=startRow; r<endRow; r+=2)
		{
			final int p0 = owner.rowStride * r;
			for (int p=2*owner.pixelStride; p<owner.rowStride - (2*owner.pixelStride); p+=2*owner.pixelStride)
			{
				final int h = p + p0 + owner.cfaOffsetH; // H site
				final int i = p + p0 + owner.cfaOffsetI; // I site
				final int g = p + p0 + owner.cfaOffsetG; // G site
				final int j = p + p0 + owner.cfaOffsetJ; // J site


				double x1 = 0, x2 = 0, x3 = 0, x4 = 0, x5 = 0;
				// Interpolate before the i site, horizontal neighbours
				{
				x1 = owner.byteData[i-owner.pixelStride-1] & 0xff;
				x2 = owner.byteData[i+owner.pixelStride-1] & 0xff;
				x3 = owner.byteData[i-owner.pixelStride] & 0xff;
				x4 = owner.byteData[i] & 0xff;
				x5 = owner.byteData[i+owner.pixelStride] & 0xff;
				// Ratio-corrected estimate: the neighbour's value is adjusted by the local change
				// x4-x3, scaled by the ratio of the two channels. Adding eps=1 keeps the divisor
				// at least 1 for all-zero bytes. Example: x1=x2=100, x3=x5=50, x4=60 gives
				// alpha=10/101*201, about 19.9, so the estimate is about 119.9.
				final double alpha1 = 1.0 * (x4 - x3) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double alpha2 = 1.0 * (x4 - x5) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double e1 = x1 + alpha1;
				final double e2 = x2 + alpha2;

				owner.byteData[i-1] = DemosaicAdaptiveEdgeWorker.clampToByte((e1 + e2) / 2);
				}

				// Interpolate before the g site, vertical neighbours
				{
				x1 = owner.byteData[g-owner.rowStride-1] & 0xff;
				x2 = owner.byteData[g+owner.rowStride-1] & 0xff;
				x3 = owner.byteData[g-owner.rowStride] & 0xff;
				x4 = owner.byteData[g] & 0xff;
				x5 = owner.byteData[g+owner.rowStride] & 0xff;
				final double alpha1 = 1.0 * (x4 - x3) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double alpha2 = 1.0 * (x4 - x5) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double e1 = x1 + alpha1;
				final double e2 = x2 + alpha2;

				owner.byteData[g-1] = DemosaicAdaptiveEdgeWorker.clampToByte((e1 + e2) / 2);
				}

				// Interpolate two before the j site, both diagonals
				{
				// Main diagonal
				x1 = owner.byteData[j-owner.pixelStride-owner.rowStride-2] & 0xff;
				x2 = owner.byteData[j+owner.pixelStride+owner.rowStride-2] & 0xff;
				x3 = owner.byteData[j-owner.pixelStride-owner.rowStride-1] & 0xff;
				// Uses j-1, the value written in pass 1, as the centre sample for both diagonals.
				x4 = owner.byteData[j-1] & 0xff;
				x5 = owner.byteData[j+owner.pixelStride+owner.rowStride-1] & 0xff;
				final double alpha1 = 1.0 * (x4 - x3) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double alpha2 = 1.0 * (x4 - x5) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double e1 = x1 + alpha1;
				final double e2 = x2 + alpha2;

				// Anti-diagonal
				x1 = owner.byteData[j-owner.pixelStride+owner.rowStride-2] & 0xff;
				x2 = owner.byteData[j+owner.pixelStride-owner.rowStride-2] & 0xff;
				x3 = owner.byteData[j-owner.pixelStride+owner.rowStride-1] & 0xff;
				x4 = owner.byteData[j-1] & 0xff;
				x5 = owner.byteData[j+owner.pixelStride-owner.rowStride-1] & 0xff;
				final double alpha3 = 1.0 * (x4 - x3) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double alpha4 = 1.0 * (x4 - x5) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double e3 = x1 + alpha3;
				final double e4 = x2 + alpha4;

				// The four diagonal estimates are averaged equally, and the result is clamped to a
				// byte.
				owner.byteData[j-2] = DemosaicAdaptiveEdgeWorker.clampToByte((e1 + e2 + e3 + e4) / 4);
				}

				// Interpolate after the g site, horizontal neighbours
				{
				x1 = owner.byteData[g-owner.pixelStride+1] & 0xff;
				x2 = owner.byteData[g+owner.pixelStride+1] & 0xff;
				x3 = owner.byteData[g-owner.pixelStride] & 0xff;
				x4 = owner.byteData[g] & 0xff;
				x5 = owner.byteData[g+owner.pixelStride] & 0xff;
				final double alpha1 = 1.0 * (x4 - x3) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double alpha2 = 1.0 * (x4 - x5) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double e1 = x1 + alpha1;
				final double e2 = x2 + alpha2;

				owner.byteData[g+1] = DemosaicAdaptiveEdgeWorker.clampToByte((e1 + e2) / 2);
				}

				// Interpolate after the i site, vertical neighbours
				{
				x1 = owner.byteData[i-owner.rowStride+1] & 0xff;
				x2 = owner.byteData[i+owner.rowStride+1] & 0xff;
				x3 = owner.byteData[i-owner.rowStride] & 0xff;
				x4 = owner.byteData[i] & 0xff;
				x5 = owner.byteData[i+owner.rowStride] & 0xff;
				final double alpha1 = 1.0 * (x4 - x3) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double alpha2 = 1.0 * (x4 - x5) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double e1 = x1 + alpha1;
				final double e2 = x2 + alpha2;

				owner.byteData[i+1] = DemosaicAdaptiveEdgeWorker.clampToByte((e1 + e2) / 2);
				}

				// Interpolate two after the h site, both diagonals
				{
				// Main diagonal
				x1 = owner.byteData[h-owner.pixelStride-owner.rowStride+2] & 0xff;
				x2 = owner.byteData[h+owner.pixelStride+owner.rowStride+2] & 0xff;
				x3 = owner.byteData[h-owner.pixelStride-owner.rowStride+1] & 0xff;
				// Uses h+1 from pass 1 as the centre sample. It is written earlier in this same
				// loop iteration, so the read sees the new value.
				x4 = owner.byteData[h+1] & 0xff;
				x5 = owner.byteData[h+owner.pixelStride+owner.rowStride+1] & 0xff;
				final double alpha1 = 1.0 * (x4 - x3) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double alpha2 = 1.0 * (x4 - x5) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double e1 = x1 + alpha1;
				final double e2 = x2 + alpha2;

				// Anti-diagonal
				x1 = owner.byteData[h-owner.pixelStride+owner.rowStride+2] & 0xff;
				x2 = owner.byteData[h+owner.pixelStride-owner.rowStride+2] & 0xff;
				x3 = owner.byteData[h-owner.pixelStride+owner.rowStride+1] & 0xff;
				x4 = owner.byteData[h+1] & 0xff;
				x5 = owner.byteData[h+owner.pixelStride-owner.rowStride+1] & 0xff;
				final double alpha3 = 1.0 * (x4 - x3) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double alpha4 = 1.0 * (x4 - x5) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double e3 = x1 + alpha3;
				final double e4 = x2 + alpha4;

				owner.byteData[h+2] = DemosaicAdaptiveEdgeWorker.clampToByte((e1 + e2 + e3 + e4) / 4);
				}
			}
			if (isCancelled()) 
				return null;
		}	

		if (isCancelled ())
			return null;
		setProgress (100);
		return null;
	}

	@Override
	public void done ()
	// Checks for successful completion.
	{
		// get() rethrows any exception thrown by doInBackground, wrapped in ExecutionException.
		// This is the only place such a failure is reported to the user. Interruption and
		// cancellation are ignored on purpose, with no message.
		try
		{
			get(); // Wait here for background thread to complete.
		}
		catch (InterruptedException e)
		{
			// do nothing
		}
		catch (ExecutionException e)
		{
			WorkerErrorDialog.showWorkerError (e, new String ("ByteAdaptiveEdgeDemosaicWorker"));
		}
		catch (CancellationException e)
		{
			// do nothing
		}
	}

	@Override
	protected Object doInBackground() {
		return demosaicRows();
	}
}
