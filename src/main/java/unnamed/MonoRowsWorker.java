/*
 * Fills one band of rows of the owner's single-channel pixel array from its monochrome input,
 * applying black level, scale, clamping and optional normalization, and raises the owner's shared
 * maximum. The owner runs several of these on disjoint row ranges in parallel and reads the
 * results once all are done.
 */
package unnamed;

import javax.swing.SwingWorker;

@SuppressWarnings("rawtypes")
class MonoRowsWorker extends SwingWorker {
	private int startRow, endRow; // Array index start and end(noninclusive)
	final ImageConverterWorker owner; // ImageConverterWorker instance in whose thread pool this will execute for
										// access to fields/methods in that instance if necessary

	MonoRowsWorker(ImageConverterWorker owner, int startRow, int endRow) {
		this.owner = owner;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	protected Void convertRows() {
		if (isCancelled())
			return null;
		setProgress(0);
		for (int h = startRow; h < endRow; ++h) {
			// Output row h starts at h*width, matching the raster with pixel stride 1 that the
			// owner builds.
			int heightI = (owner.width * h);
			for (int w = 0; w < owner.width; ++w) {
				int i = w + heightI;
				owner.pixels[i] = ImageConverterWorker
						.clampNegative(owner.blackLevel + owner.scale * owner.monoData[h][w]);
				// Normalizing divides the clamped value by scale, so a scale of 0 yields infinity
				// or NaN.
				if (owner.normalize)
					owner.pixels[i] = owner.pixels[i] / owner.scale;
				// Locks on the owner because all row workers compare and update the same maxValue.
				synchronized (owner) {
					if ((owner.pixels[i] > owner.maxValue))
						owner.maxValue = owner.pixels[i];
				}
			}
			if (isCancelled())
				return null;
			setProgress((int) (((1.0 * (h - startRow)) / (endRow - startRow)) * 98 + 1));
		}
		setProgress(100);
		return null;
	} // end method convertRows

	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException ignore) {
		} catch (java.util.concurrent.ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("ConverterWorkerMono"));
		} catch (java.util.concurrent.CancellationException ignore) {
		}
	}

	@Override
	protected Object doInBackground() {
		return convertRows();
	}
}
