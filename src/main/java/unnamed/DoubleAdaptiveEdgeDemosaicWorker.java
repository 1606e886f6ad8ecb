package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Double-precision version of the byte worker. It uses the same geometry, the same two-pass order
 * and the same row clamping, but works on owner.doubleData with samples clamped to an upper limit
 * of 1.
 */
class DoubleAdaptiveEdgeDemosaicWorker extends SwingWorker
// Debayerize the CFA padded image for one block of image rows.
{
	private int startRow, endRow;
	final DemosaicAdaptiveEdgeWorker owner;

	DoubleAdaptiveEdgeDemosaicWorker (DemosaicAdaptiveEdgeWorker owner, int startRow, int endRow)
	{
		this.owner = owner;
		this.startRow = startRow;
		if (this.startRow < 2)
			this.startRow = 2;
		this.endRow = endRow;
		// The estimators read up to two rows beyond each processed row, so processing stops at
		// height-2.
		if (this.endRow > owner.height - 2)
			this.endRow = owner.height - 2;
	}
	
	protected Void demosaicRows ()
	// Do interpolation of missing pixels by the adaptive edge method.
	{
		if (isCancelled())
			return null;
		setProgress (1);

		// Step 1, estimate the missing values next to the H and J sites by directional interpolation.
		// Also covers the two rows past each end of the band: the second pass reads one row beyond
		// the band, which the worker of the neighbouring band may not have filled yet.
		for (int r=Math.max(startRow-2, 2); r<Math.min(endRow+2, owner.height-2); r+=2)
		{
			final int p0 = owner.rowStride * r;
			// Keep two pixels away from both ends of the row.
			for (int p=2*owner.pixelStride; p<owner.rowStride - (2*owner.pixelStride); p+=2*owner.pixelStride)
			{
				final int h = p + p0 + owner.cfaOffsetH; // H site
				final int i = p + p0 + owner.cfaOffsetI; // I site
				final int g = p + p0 + owner.cfaOffsetG; // G site
				final int j = p + p0 + owner.cfaOffsetJ; // J site

				// Check horizontal and vertical discrepancy of the estimators.
				final double deltah = Math.abs(
					owner.doubleData[h-owner.pixelStride+1]
					- owner.doubleData[h+owner.pixelStride+1])
					+ Math.abs (2 * owner.doubleData[h]
							- owner.doubleData[h-2*owner.pixelStride]
							- owner.doubleData[h+2*owner.pixelStride]);
				final double deltav = Math.abs(
					owner.doubleData[h-owner.rowStride+1]
					- owner.doubleData[h+owner.rowStride+1])
					+ Math.abs (2 * owner.doubleData[h]
							- owner.doubleData[h-2*owner.rowStride]
							- owner.doubleData[h+2*owner.rowStride]);
				// The smaller directional discontinuity is used. On an exact tie, for example a
				// flat region where both are 0.0, both directions are averaged.
				if (deltah > deltav) //use vertical direction
					owner.doubleData[h+1] = DemosaicAdaptiveEdgeWorker.clampToDouble(-0.25 * owner.doubleData[h-2*owner.rowStride]
							+ 0.5 * owner.doubleData[h-owner.rowStride+1]
							+ 0.5 * owner.doubleData[h]
							+ 0.5 * owner.doubleData[h+owner.rowStride+1]
							- 0.25 * owner.doubleData[h+2*owner.rowStride], 1);
				else if (deltav > deltah) //use horizontal direction
					owner.doubleData[h+1] = DemosaicAdaptiveEdgeWorker.clampToDouble(-0.25 * owner.doubleData[h-2*owner.pixelStride]
							+ 0.5 * owner.doubleData[h-owner.pixelStride+1]
							+ 0.5 * owner.doubleData[h]
							+ 0.5 * owner.doubleData[h+owner.pixelStride+1]
							- 0.25 * owner.doubleData[h+2*owner.pixelStride], 1);
				else //use both directions
					owner.doubleData[h+1] = DemosaicAdaptiveEdgeWorker.clampToDouble(0.5 * owner.doubleData[h]
						 + 0.25 * (owner.doubleData[h-owner.rowStride+1]
							+ owner.doubleData[h+owner.rowStride+1]
							+ owner.doubleData[h-owner.pixelStride+1]
							+ owner.doubleData[h+owner.pixelStride+1])
						 - 0.125 * (owner.doubleData[h-2*owner.rowStride]
							+ owner.doubleData[h+2*owner.rowStride]
							+ owner.doubleData[h-2*owner.pixelStride]
							+ owner.doubleData[h+2*owner.pixelStride]), 1);

				// Check horizontal and vertical discrepancy of the estimators at the other site.
				final double deltah2 = Math.abs (
					owner.doubleData[j-owner.pixelStride-1]
					- owner.doubleData[j+owner.pixelStride-1])
					+ Math.abs (2 * owner.doubleData[j]
							- owner.doubleData[j-2*owner.pixelStride]
							- owner.doubleData[j+2*owner.pixelStride]);
				final double deltav2 = Math.abs (
					owner.doubleData[j-owner.rowStride-1]
					- owner.doubleData[j+owner.rowStride-1])
					+ Math.abs (2 * owner.doubleData[j]
							- owner.doubleData[j-2*owner.rowStride]
							- owner.doubleData[j+2*owner.rowStride]);
				if (deltah2 > deltav2) //use vertical direction
					owner.doubleData[j-1] = DemosaicAdaptiveEdgeWorker.clampToDouble(-0.25 * owner.doubleData[j-2*owner.rowStride]
							+ 0.5 * owner.doubleData[j-owner.rowStride-1]
							+ 0.5 * owner.doubleData[j]
							+ 0.5 * owner.doubleData[j+owner.rowStride-1]
							- 0.25 * owner.doubleData[j+2*owner.rowStride], 1);
				else if (deltav2 > deltah2) //use horizontal direction
					owner.doubleData[j-1] = DemosaicAdaptiveEdgeWorker.clampToDouble(-0.25 * owner.doubleData[j-2*owner.pixelStride]
							+ 0.5 * owner.doubleData[j-owner.pixelStride-1]
							+ 0.5 * owner.doubleData[j]
							+ 0.5 * owner.doubleData[j+owner.pixelStride-1]
							- 0.25 * owner.doubleData[j+2*owner.pixelStride], 1);
				else //use both directions
					owner.doubleData[j-1] = DemosaicAdaptiveEdgeWorker.clampToDouble(0.5 * owner.doubleData[j]
						 + 0.25 * (owner.doubleData[j-owner.rowStride-1]
							+ owner.doubleData[j+owner.rowStride-1]
							+ owner.doubleData[j-owner.pixelStride-1]
							+ owner.doubleData[j+owner.pixelStride-1])
						 - 0.125 * (owner.doubleData[j-2*owner.rowStride]
							+ owner.doubleData[j+2*owner.rowStride]
							+ owner.doubleData[j-2*owner.pixelStride]
							+ owner.doubleData[j+2*owner.pixelStride]), 1);
			}
			if (isCancelled()) 
				return null;
		}	

		// Step 2, interpolate the remaining values along the direction of the
		// smaller ratio-weighted discontinuity, with eps keeping divisors positive.
		final double eps = owner.doubleEpsilon;
		// Pass 2 reads the h+1 and j-1 values written by pass 1, including those in the rows next
		// to the band, which pass 1 of this worker has filled too.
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
				x1 = owner.doubleData[i-owner.pixelStride-1];
				x2 = owner.doubleData[i+owner.pixelStride-1];
				x3 = owner.doubleData[i-owner.pixelStride];
				x4 = owner.doubleData[i];
				x5 = owner.doubleData[i+owner.pixelStride];
				// Example with eps=0.001: x1=x2=0.4, x3=x5=0.2, x4=0.24 gives alpha of about
				// 0.04/0.401*0.801, about 0.080, so the estimate is about 0.48 before clamping.
				final double alpha1 = 1.0 * (x4 - x3) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double alpha2 = 1.0 * (x4 - x5) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double e1 = x1 + alpha1;
				final double e2 = x2 + alpha2;

				owner.doubleData[i-1] = DemosaicAdaptiveEdgeWorker.clampToDouble((e1 + e2) / 2, 1);
				}

				// Interpolate before the g site, vertical neighbours
				{
				x1 = owner.doubleData[g-owner.rowStride-1];
				x2 = owner.doubleData[g+owner.rowStride-1];
				x3 = owner.doubleData[g-owner.rowStride];
				x4 = owner.doubleData[g];
				x5 = owner.doubleData[g+owner.rowStride];
				final double alpha1 = 1.0 * (x4 - x3) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double alpha2 = 1.0 * (x4 - x5) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double e1 = x1 + alpha1;
				final double e2 = x2 + alpha2;

				owner.doubleData[g-1] = DemosaicAdaptiveEdgeWorker.clampToDouble((e1 + e2) / 2, 1);
				}

				// Interpolate two before the j site, both diagonals
				{
				// Main diagonal
				x1 = owner.doubleData[j-owner.pixelStride-owner.rowStride-2];
				x2 = owner.doubleData[j+owner.pixelStride+owner.rowStride-2];
				x3 = owner.doubleData[j-owner.pixelStride-owner.rowStride-1];
				// The centre sample is j-1, from pass 1, so this must run after pass 1.
				x4 = owner.doubleData[j-1];
				x5 = owner.doubleData[j+owner.pixelStride+owner.rowStride-1];
				final double alpha1 = 1.0 * (x4 - x3) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double alpha2 = 1.0 * (x4 - x5) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double e1 = x1 + alpha1;
				final double e2 = x2 + alpha2;

				// Anti-diagonal
				x1 = owner.doubleData[j-owner.pixelStride+owner.rowStride-2];
				x2 = owner.doubleData[j+owner.pixelStride-owner.rowStride-2];
				x3 = owner.doubleData[j-owner.pixelStride+owner.rowStride-1];
				x4 = owner.doubleData[j-1];
				x5 = owner.doubleData[j+owner.pixelStride-owner.rowStride-1];
				final double alpha3 = 1.0 * (x4 - x3) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double alpha4 = 1.0 * (x4 - x5) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double e3 = x1 + alpha3;
				final double e4 = x2 + alpha4;

				owner.doubleData[j-2] = DemosaicAdaptiveEdgeWorker.clampToDouble((e1 + e2 + e3 + e4) / 4, 1);
				}

				// Interpolate after the g site, horizontal neighbours
				{
				x1 = owner.doubleData[g-owner.pixelStride+1];
				x2 = owner.doubleData[g+owner.pixelStride+1];
				x3 = owner.doubleData[g-owner.pixelStride];
				x4 = owner.doubleData[g];
				x5 = owner.doubleData[g+owner.pixelStride];
				final double alpha1 = 1.0 * (x4 - x3) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double alpha2 = 1.0 * (x4 - x5) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double e1 = x1 + alpha1;
				final double e2 = x2 + alpha2;

				owner.doubleData[g+1] = DemosaicAdaptiveEdgeWorker.clampToDouble((e1 + e2) / 2, 1);
				}

				// Interpolate after the i site, vertical neighbours
				{
				x1 = owner.doubleData[i-owner.rowStride+1];
				x2 = owner.doubleData[i+owner.rowStride+1];
				x3 = owner.doubleData[i-owner.rowStride];
				x4 = owner.doubleData[i];
				x5 = owner.doubleData[i+owner.rowStride];
				final double alpha1 = 1.0 * (x4 - x3) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double alpha2 = 1.0 * (x4 - x5) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double e1 = x1 + alpha1;
				final double e2 = x2 + alpha2;

				owner.doubleData[i+1] = DemosaicAdaptiveEdgeWorker.clampToDouble((e1 + e2) / 2, 1);
				}

				// Interpolate two after the h site, both diagonals
				{
				// Main diagonal
				x1 = owner.doubleData[h-owner.pixelStride-owner.rowStride+2];
				x2 = owner.doubleData[h+owner.pixelStride+owner.rowStride+2];
				x3 = owner.doubleData[h-owner.pixelStride-owner.rowStride+1];
				// h+1 was written in pass 1 of this same cell and is read here as the diagonal
				// centre.
				x4 = owner.doubleData[h+1];
				x5 = owner.doubleData[h+owner.pixelStride+owner.rowStride+1];
				final double alpha1 = 1.0 * (x4 - x3) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double alpha2 = 1.0 * (x4 - x5) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double e1 = x1 + alpha1;
				final double e2 = x2 + alpha2;

				// Anti-diagonal
				x1 = owner.doubleData[h-owner.pixelStride+owner.rowStride+2];
				x2 = owner.doubleData[h+owner.pixelStride-owner.rowStride+2];
				x3 = owner.doubleData[h-owner.pixelStride+owner.rowStride+1];
				x4 = owner.doubleData[h+1];
				x5 = owner.doubleData[h+owner.pixelStride-owner.rowStride+1];
				final double alpha3 = 1.0 * (x4 - x3) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double alpha4 = 1.0 * (x4 - x5) / (x3 + x5 + eps) * (x1 + x2 + eps);
				final double e3 = x1 + alpha3;
				final double e4 = x2 + alpha4;

				owner.doubleData[h+2] = DemosaicAdaptiveEdgeWorker.clampToDouble((e1 + e2 + e3 + e4) / 4, 1);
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
		// Failures inside doInBackground reach the user only through this get(), wrapped in
		// ExecutionException. Interruption and cancellation are ignored silently.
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
			WorkerErrorDialog.showWorkerError (e, new String ("DoubleAdaptiveEdgeDemosaicWorker"));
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
