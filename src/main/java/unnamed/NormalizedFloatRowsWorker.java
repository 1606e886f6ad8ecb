/*
 * Fills rows startRow to endRow-1 of owner.outputRaster from the image in owner.data[1], dividing
 * each float sample by owner.scaleFactor and clamping the result to 0..owner.maxValue. It relies
 * on the owner having set bandCount, width, outputRaster, scaleFactor and maxValue before
 * submission.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * A {@link SwingWorker}
 * that converts a set of rows to normalized floats.
 */
class NormalizedFloatRowsWorker extends SwingWorker {

	final IntegersToNormalizedFloatsWorker owner;

	private int startRow, endRow;

	public NormalizedFloatRowsWorker(final IntegersToNormalizedFloatsWorker owner,
			final int startRow, final int endRow) {
		this.owner = owner;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	protected Void convertRows() {
		if (isCancelled()) {
			return null;
		}
		setProgress(1);
		for (int y = startRow; y < endRow; y++) {
			if (isCancelled()) {
				return null;
			}
			for (int b = 0; b < owner.bandCount; b++) {
				for (int x = 0; x < owner.width; x++) {
					float value = ((BufferedImage) owner.data[1])
							.getRaster().getSampleFloat(x, y, b);
					// With scaleFactor 65537, a sample of 131074 becomes 2. Zero samples skip the
					// division and are written as 0.
					if (value != 0.0f) {
						owner.outputRaster.setSample(x, y, b, IntegersToNormalizedFloatsWorker.clamp(
								(value / owner.scaleFactor), owner.maxValue));
					} else {
						owner.outputRaster.setSample(x, y, b, 0);
					}
				}
			}
			// Progress runs from 1 to 99 across the slice and is set to 100 only if the worker was
			// not cancelled.
			setProgress((int) (((float) y - startRow) / ((float) endRow - startRow) * 98 + 1));
		}
		if (isCancelled()) {
			return null;
		}
		setProgress(100);
		return null;
	}

	@Override
	public void done() {
		try {
			get();
		} catch (final InterruptedException e) {
		} catch (final ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String(
					"ConvertPixelsWorker"));
		} catch (final CancellationException e) {
		}
	}

	@Override
	protected Object doInBackground() {
		return convertRows();
	}
}
