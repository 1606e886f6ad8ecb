/*
 * Fills one band of rows of the owner's interleaved output pixel array from its per-channel color
 * input, applying black level, scale, clamping and optional normalization. The owner runs several
 * of these on disjoint row ranges in parallel, then reads back the pixels and the running maximum
 * it shares with them.
 */
package unnamed;

import javax.swing.SwingWorker;

@SuppressWarnings("rawtypes")
class ColorRowsWorker extends SwingWorker {
	private int startRow, endRow; // Array index start and end(noninclusive)
	final ImageConverterWorker owner; // ImageConverterWorker instance in whose thread pool this will execute for
										// access to fields/methods in that instance if necessary

	ColorRowsWorker(ImageConverterWorker owner, int startRow, int endRow) {
		this.owner = owner;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	protected Void convertRows() {
		if (isCancelled())
			return null;
		setProgress(0);
		for (int h = startRow; h < endRow; ++h) {
			int arrHeight = (owner.channelStride * h);
			for (int w = 0; w < owner.width; ++w) {
				// Each sample lands at h*channelStride + w*channels + channel; e.g. width 4 with 3
				// channels puts row 1, column 2, channel 1 at 12+6+1 = 19.
				int arrWidth = (w * owner.channels + arrHeight);
				for (int myz = 0; myz < owner.channels; myz++) {
					int i = myz + arrWidth;
					owner.pixels[i] = ImageConverterWorker.clampNegative(
							owner.blackLevel + owner.scale * owner.colorData[myz][h][w]);
					if (owner.normalize)
						owner.pixels[i] = owner.pixels[i] / owner.scale;
					// Locks on the owner because all row workers update the same maxValue; without
					// the lock, a larger value could be overwritten by a smaller one.
					synchronized (owner) {
						if ((owner.pixels[i] > owner.maxValue))
							owner.maxValue = owner.pixels[i];
					}
				}
			}
			if (isCancelled())
				return null;
			// Maps row progress into 1..99; e.g. with 10 rows it reports 1 after the first row and
			// 89 after the last, before 100 is set below.
			setProgress((int) (((1.0 * (h - startRow)) / (endRow - startRow)) * 98 + 1));
		}
		setProgress(100);
		return null;
	} // end method convertRows

	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException ie) {
		} catch (java.util.concurrent.ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("ConverterWorkerColor"));
		} catch (java.util.concurrent.CancellationException ignore) {
		}
	}

	@Override
	protected Object doInBackground() {
		return convertRows();
	}
}
