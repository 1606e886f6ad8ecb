/*
 * Converts a slice of rows, startRow inclusive to endRow exclusive, of the double image in
 * owner.data[1] into owner.raster, rounding each sample to a long and passing it through
 * ImageConvertWorker.clampToUShort, after first dividing by owner.levels when owner.normalizeFlag
 * is set. It reads owner's bandCount, width, raster and flags, so the owner must fill these before
 * the worker runs.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * A {@link SwingWorker} that converts a range of rows from doubles to integers.
 */
class DoublesToIntegersWorker extends SwingWorker {

	private int startRow, endRow;

	final ImageConvertWorker owner;

	public DoublesToIntegersWorker(final ImageConvertWorker owner,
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
					long rounded = Math.round(((BufferedImage) owner.data[1])
							.getRaster().getSampleDouble(x, y, b));
					// Zero samples are written as 0 directly, skipping the division and the clamp.
					if (rounded != 0) {
						if (owner.normalizeFlag)
							owner.raster.setSample(x, y, b, ImageConvertWorker.clampToUShort(rounded / owner.levels));
						else
							owner.raster.setSample(x, y, b, ImageConvertWorker.clampToUShort(rounded));
					} else {
						owner.raster.setSample(x, y, b, 0);
					}
				}
			}
			// Maps position in the slice onto 1..99: for rows 0 to 50, y=24 gives 24/50*98+1 = 48.
			// An empty slice never enters the loop, so this division is never by zero.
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
			// A failure inside convertRows arrives here as an ExecutionException and is shown in
			// the error dialog; interruption and cancellation end quietly.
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
