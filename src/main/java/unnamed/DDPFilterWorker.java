package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Worker thread for tonal rendering of a range of rows of an input image.
 */
class DDPFilterWorker extends
	SwingWorker<Void, Void>
{

	/**
	 * Rows from startRow up to endRow, exclusive; workers given disjoint ranges never write the
	 * same pixel.
	 */
	int startRow, endRow;
	final ImageFilterWorker params;

	/**
	 * Constructor for DDPFilterWorker class.
	 * 
	 * @param params The filter holding the image and tone parameters.
	 * @param startRow The starting row index.
	 * @param endRow The ending row index.
	 */
	public DDPFilterWorker(ImageFilterWorker params, int startRow, int endRow) {
		this.params = params;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	/**
	 * The main worker thread that processes a subset of the tone mapping of an image.
	 * It runs through each pixel of its allotted rows.  For each pixel, it maps each
	 * channel of the input image through the non-linear tone curve, with or without
	 * amount, and writes the result back to the image.
	 */
	protected Void processRows() {

		if (isCancelled())
			return null;

		setProgress(1);
		// Double so the per-row progress keeps its fraction; an empty range skips the loop and
		// reports 100 at once.
		final double workerRows = endRow - startRow;

		double result;
		double reduce, expand, toneRef, adjustedWhite;

		for (int y = startRow; y < endRow; y++) {
			for (int x = 0; x < params.width; x++) {
				// Cancellation is checked per pixel, so a cancelled run leaves earlier pixels of
				// the row already written.
				if (isCancelled())
					return null;
				for (int band = 0; band < params.channels; band++) {
					// Read and written in images[1] itself; each sample is read just before its
					// own band is overwritten, so no earlier write feeds a later read.
					toneRef = ((BufferedImage) params.images[1]).getRaster().getSampleDouble(x, y, band);

					// Target pixel values are mapped to non-linear output value
					if (toneRef <= params.blackPoint)
						result = 0;
					else if (toneRef >= params.whitePoint)
						result = params.scale;
					else
						result = ImageFilterWorker.power((toneRef - params.blackPoint) / params.range, 1.0 / params.gamma)
								/ params.exponent;

					// With amount 0 the bias is fixed, giving result / (result + bias) scaled by
					// highlightGain; otherwise the bias rises with the value.
					if (params.amount == 0)
						result = ImageFilterWorker.clampTo(
								((result / (result + params.bias)) * params.highlightGain) + params.offset,
								params.scale);
					else {
						// With amount 2 and result at half of scale, the bias becomes (1 + 1) *
						// bias, twice its base value.
						adjustedWhite = (1 + ((params.amount * result) / params.scale)) * params.bias;
						// At result equal to scale, reduce times expand is scale - offset, so the
						// output after adding offset is exactly scale.
						reduce = (params.scale - params.offset) * (params.scale + adjustedWhite) / params.scale;
						expand = (result) / (result + adjustedWhite);
						result = ImageFilterWorker.clampTo((reduce * expand) + params.offset, params.scale);
					}

					((BufferedImage) params.images[1]).getRaster().setSample(x, y, band, result);
				}
			}
			// Progress runs from 2 toward 99; at the first row it reports 2.
			setProgress((int) (1 + 1 + (((double) y - (double) startRow) / workerRows)*97));
		}
		
		// Reached only if no cancellation was seen; a cancelled run leaves progress at its last
		// row value.
		setProgress(100);

		return null;
	}

	/**
	 * Waits for the result, ignoring interruption, failure and cancellation.
	 */
	@Override
	public void done()
	{
		// Failures inside processRows are swallowed here, so callers see only progress, never an
		// error.
		try {
			get();
		} catch (InterruptedException | ExecutionException | CancellationException e) { }
	}

	/**
	 * Runs processRows on the worker thread; done() then runs on the event dispatch thread.
	 */
	@Override
	protected Void doInBackground() {
		return processRows();
	}
}
