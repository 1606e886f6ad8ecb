package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

//worker that neutralises a block of image rows by scaling every band of each pixel with its channel scale
class NeutralizeInBlockWorker extends SwingWorker<Void, Void> {
	final BackgroundNeutralizer owner;
	private int startRow, endRow;

	NeutralizeInBlockWorker(BackgroundNeutralizer owner, int startRow, int endRow) {
	this.owner = owner;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	@Override
	protected Void doInBackground() {
		return neutralizeBlock();
	}

	@Override
	public void done() {
		try {
			@SuppressWarnings("unused")
			Void result = get();
			// The worker yields no value; get() is called only to surface exceptions from the
			// background work.
			result = null; // discard immediately
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, "NeutralizeInBlockWorker");
		} catch (CancellationException e) {
		}
	}


	//scales and clamps the samples of the rows startRow (inclusive) to endRow (exclusive)
	protected Void neutralizeBlock() {   	

		// Checked before any work so a worker cancelled while still queued leaves its rows
		// untouched and never reports progress.
		if (isCancelled()) {
			return null;
		}
		setProgress(1);
		double pixelValue;

			// Rows are visited in place on imageData[1], so several workers may share the image
			// only if their row ranges do not overlap.
			for (int y = startRow; y < endRow; y++) {
				// Cancellation is only noticed between rows, so a cancelled block can leave the
				// image with some rows scaled and the rest not.
				if (isCancelled()) {
					return null;
				}

				for (int band=0; band<owner.bandCount; band++) {
					for (int x=0; x < owner.imageWidth; x++) {

						pixelValue = ((BufferedImage)owner.imageData[1]).getRaster().getSampleDouble(x, y, band);
						// Each band keeps its own scale factor, so channelScales must hold at
						// least bandCount entries.
						pixelValue *= owner.channelScales[band];
						((BufferedImage)owner.imageData[1]).getRaster().setSample(x, y, band, BackgroundNeutralizer.clamp(pixelValue, owner.scaleEstimate));
					}
				}		
				//report progress of the worker
				setProgress(1 + (int)(98.0 * (double)(y-startRow) / (double)(endRow-startRow)));
			}

			if (isCancelled()) {
				return null;
			}
			setProgress(100);

		return null;
	}

}
