package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Worker thread for the plain black point, white point and gamma stretch of a range of rows of
 * params.images[1], in place; used when DDP is off.
 */
class BWYFilterWorker extends
	SwingWorker<Void, Void>
{

	int startRow, endRow;
	final ImageFilterWorker params;

	public BWYFilterWorker(ImageFilterWorker params, int startRow, int endRow) {
		this.params = params;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	/**
	 * Values at or below blackPoint become 0, at or above whitePoint become scale, and the rest
	 * go through the gamma curve, bounded by scale.
	 */
	protected Void processRows() {

		if (isCancelled())
			return null;

		// Progress 1 is reported before the first row, so a worker whose range is empty still goes
		// from 1 to 100.
		setProgress(1);
		// A double, so the progress fraction below is not cut to 0 by integer division.
		final double workerRows = endRow - startRow;
		double toneRef, result;

		for (int y = startRow; y < endRow; y++) {
			for (int x = 0; x < params.width; x++) {
				// Cancel is checked once per pixel, so rows already filtered stay changed in
				// place.
				if (isCancelled())
					return null;
				for (int band = 0; band < params.channels; band++) {
					toneRef = ((BufferedImage) params.images[1]).getRaster().getSampleDouble(x, y, band);
					if (toneRef <= params.blackPoint)
						result = 0;
					else if (toneRef >= params.whitePoint)
						result = params.scale;
					else
						result = ImageFilterWorker.clampTo(ImageFilterWorker.power((toneRef - params.blackPoint) / params.range, 1.0 / params.gamma)
								/ params.exponent, params.scale);
					((BufferedImage) params.images[1]).getRaster().setSample(x, y, band, result);
				}
			}
			// Rows map onto progress 2 to 99. For startRow 0 and endRow 100, row 50 gives 2 + 0.5
			// * 97 = 50.
			setProgress((int) (2 + (((double) y - (double) startRow) / workerRows) * 97));
		}

		setProgress(100);
		return null;
	}

	/**
	 * Waits for the result, ignoring interruption, failure and cancellation.
	 */
	@Override
	public void done()
	{
		// A failure of processRows is dropped here and never reported.
		try {
			get();
		} catch (InterruptedException | ExecutionException | CancellationException e) { }
	}

	@Override
	protected Void doInBackground() {
		return processRows();
	}
}
