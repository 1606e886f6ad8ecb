package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Tone maps rows startRow (inclusive) to endRow (exclusive) of params.images[1] in place, then
 * applies an S-shaped contrast curve; several workers may split one image by rows.
 */
class DDPContrastFilterWorker extends SwingWorker<Void, Void> {

	/**
	 * Rows from startRow up to but not including endRow; this worker writes only these rows of the
	 * shared image.
	 */
	int startRow, endRow;
	final ImageFilterWorker params;

	/**
	 * Constructor for DDPContrastFilterWorker class.
	 * 
	 * @param params The filter holding the image and tone parameters.
	 * @param startRow The starting row index.
	 * @param endRow The ending row index.
	 */
	public DDPContrastFilterWorker(ImageFilterWorker params, int startRow, int endRow) {
		this.params = params;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	/**
	 * The main worker thread that processes a subset of the tone mapping of an image.
	 * It runs through each pixel of its allotted rows.  For each pixel, it runs through
	 * each channel of the input image and maps the value through the non-linear tone
	 * curve, with or without amount.  Last, an S-shaped contrast curve is applied and the
	 * result is written back to the image.
	 */
	protected Void processRows() {

		if (isCancelled())
			return null;

		// Reports 1 before any row is done, so a started worker differs from one still at 0.
		setProgress(1);
		// Held as double so the progress fraction below is not integer division; if startRow
		// equals endRow the loop is skipped and progress goes straight to 100.
		final double workerRows = endRow - startRow;

		double result;
		double reduce, expand, toneRef, adjustedWhite;

		final double S_CURVE_CONTRAST_CONSTANT = 100004.00016;
		// Contrast gain at mid-tones. With sharpenAmount 0 this is 100004.00016 * 100000 /
		// (100004.00016 * 100000) = 1, so the S-curve leaves values unchanged; it grows with
		// sharpenAmount and divides by zero when sharpenAmount equals the constant.
		final double topMed = (S_CURVE_CONTRAST_CONSTANT * 
				(params.sharpenAmount + 100000.0) / (((S_CURVE_CONTRAST_CONSTANT - params.sharpenAmount)  * 100000.0) )); 
		for (int y = startRow; y < endRow; y++) {
			for (int x = 0; x < params.width; x++) {
				if (isCancelled())
					return null;
				for (int band = 0; band < params.channels; band++) {
					// Reads and writes the same raster, so each sample is read before its own band
					// is overwritten and no other pixel depends on it.
					toneRef = ((BufferedImage) params.images[1]).getRaster().getSampleDouble(x, y, band);

					// Target pixel values are mapped to non-linear output value
					if (toneRef <= params.blackPoint)
						result = 0;
					else if (toneRef >= params.whitePoint)
						result = params.scale;
					else
						result = ImageFilterWorker.power((toneRef - params.blackPoint) / params.range, 1.0 / params.gamma)
								/ params.exponent;

					if (params.amount == 0)
						result = ImageFilterWorker.clampTo(
								((result / (result + params.bias)) * params.highlightGain) + params.offset,
								params.scale);
					else {
						// The bias grows with the mapped value: with amount 1, result equal to
						// scale doubles the bias, compressing highlights more than shadows.
						adjustedWhite = (1 + ((params.amount * result) / params.scale)) * params.bias;
						// reduce undoes expand at the top: with result equal to scale, reduce *
						// expand is scale - offset, so adding offset gives exactly scale.
						reduce = (params.scale - params.offset) * (params.scale + adjustedWhite) / params.scale;
						expand = (result) / (result + adjustedWhite);
						result = ImageFilterWorker.clampTo((reduce * expand) + params.offset, params.scale);
					}
					final double flattenOne;
					// Weight is 1 at 0.5 and falls linearly to 0 at 0 and 1, so the curve steepens
					// mid-tones while leaving the ends fixed; these bounds assume values near the
					// 0 to 1 range.
					if (result > 0.5){
						flattenOne = (2 * (1 - (result)));				
					}else{
						flattenOne = (2 * result);
					}
					// flatten is topMed at 0.5 and 1 at 0 and 1. With topMed 2 and result 0.75,
					// flattenOne is 0.5, flatten is 1.5 and the output is 0.5 + 0.25 * 1.5 =
					// 0.875.
					final double flatten = (1 + (flattenOne * (topMed - 1)));
					final double flatten2 = .5 + ((result - 0.5) * (flatten));
					result = ImageFilterWorker.clampTo(flatten2, params.scale);
					((BufferedImage) params.images[1]).getRaster().setSample(x, y, band, result);
				}
			}
			// Progress runs from 2 toward 99 across the rows; with 10 rows, row 5 reports 2 + 0.5
			// * 97 = 50.
			setProgress((int) (1 + 1 + (((double) y - (double) startRow) / workerRows)*97));
		}
		
		// Reached only when not cancelled; a cancelled run stops at the last reported row.
		setProgress(100);

		return null;
	}

	/**
	 * Waits for the result, ignoring interruption, failure and cancellation.
	 */
	@Override
	public void done()
	{
		// get() is called only to finish the future; failures inside processRows are discarded
		// here, so an exception leaves the image partly processed without notice.
		try {
			get();
		} catch (InterruptedException | ExecutionException | CancellationException e) { }
	}

	/**
	 * Runs on the worker thread; done() follows on the event dispatch thread.
	 */
	@Override
	protected Void doInBackground() {
		return processRows();
	}
}
