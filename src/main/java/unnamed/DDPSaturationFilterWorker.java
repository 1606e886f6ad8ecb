package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Worker thread for tone mapping the channels of an input image with a saturation
 * adjustment.
 */
class DDPSaturationFilterWorker extends
	SwingWorker<Void, Void>
{

	/**
	 * Rows from startRow up to endRow, exclusive; only these rows of images[1] are written.
	 */
	int startRow, endRow;
	final ImageFilterWorker params;

	/**
	 * Constructor for DDPSaturationFilterWorker class.
	 * 
	 * @param params The filter holding the image and tone parameters.
	 * @param startRow The starting row index.
	 * @param endRow The ending row index.
	 */
	public DDPSaturationFilterWorker(ImageFilterWorker params, int startRow, int endRow) {
		this.params = params;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	/**
	 * The main worker thread that processes a subset of the tone mapping of an image.
	 * It runs through each pixel of its allotted rows.  For each pixel, it runs
	 * through each channel of the input image.  For each of these values, it computes a non-
	 * linear tone mapping, storing the result in an array, and accumulates the curve value
	 * of each channel.  Once all channels are accounted for, the mean curve value scaled by
	 * the saturation adjusts the array.
	 * 
	 * Each output channel is then set to its adjusted result.
	 */
	protected Void processRows() {

		if (isCancelled())
			return null;
		
		// Progress 1 marks the start; the per-row updates then run from 2.
		setProgress(1);
		final double workerRows = endRow - startRow;

		double result, sum, toneRef;
		double reduce, expand, adjustedWhite;
	
		// Reused across pixels; advanceClamped may return a new array that replaces it.
		double[] results = new double[params.channels];
		double finalResult;
		
		for (int y = startRow; y < endRow; y++) {
			for (int x = 0; x < params.width; x++) {
				if (isCancelled()) return null;
				// Reset per pixel so the saturation step reflects only this pixel's channels.
				sum = 0;
				for (int band = 0; band < params.channels; band++) {
					// Reads images[1] in place; all of a pixel's bands are read and mapped into
					// results before any of them is written back.
					toneRef = ((BufferedImage) params.images[1]).getRaster().getSampleDouble(x, y, band);

					// Target pixel values are mapped to non-linear output value
					if (toneRef <= params.blackPoint)
						result = 0;
					else if (toneRef >= params.whitePoint)
						result = params.scale;
					else
						result = ImageFilterWorker.power((toneRef - params.blackPoint) / params.range, 1.0 / params.gamma) / params.exponent;

					// Values at or below blackPoint map to offset and add nothing to the curve
					// sum, darkening the pixel's mean.
					if (result == 0){
						result = params.offset;
						results[band] = result;
					}else if (params.amount == 0) {
						// Ratio in 0 to 1 passed to computeCurve before highlightGain and offset
						// are applied.
						result = result / (result + params.bias);
						sum += params.computeCurve(result);
						result = ImageFilterWorker.clampTo((params.highlightGain * result) + params.offset, params.scale);
						results[band] = result;
					} else {
						// With amount 1 and result equal to scale, the bias doubles, compressing
						// bright values more.
						adjustedWhite = (1 + ((params.amount * result) / params.scale)) * params.bias;
						// At result equal to scale, reduce * expand is scale - offset, so adding
						// offset gives exactly scale.
						reduce = (params.scale - params.offset) * (params.scale + adjustedWhite) / params.scale;
						expand = (result) / (result + adjustedWhite);
						sum += params.computeCurve(expand);
						result = ImageFilterWorker.clampTo((reduce * expand) + params.offset, params.scale);
						results[band] = result;
					}
				}
				
				// Divides by the full channel count, including bands that added nothing.
				finalResult = sum/(double)params.channels;
				// The step is the mean curve value times saturation, limited by scale; with
				// saturation 0 the step is 0.
				results = BoundedStepper.advanceClamped(results, finalResult*params.saturation, params.scale);
				
				// Checked before writing, so a cancelled run leaves this pixel as it was. Only
				// bands 0 to 2 are written, so channels must be at least 3.
				if (isCancelled()) return null;
				
				((BufferedImage) params.images[1]).getRaster().setSample(x, y, 0, results[0]);
				((BufferedImage) params.images[1]).getRaster().setSample(x, y, 1, results[1]);
				((BufferedImage) params.images[1]).getRaster().setSample(x, y, 2, results[2]);
			}
			// Progress runs from 2 toward 99 over the rows.
			setProgress((int) (1 + 1 + (((double) y - (double) startRow) / workerRows)*97));
		}
		
		// Reached only when every row finished without cancellation.
		setProgress(100);

		return null;
	}

	/**
	 * Waits for the result, ignoring interruption, failure and cancellation.
	 */
	@Override
	public void done()
	{
		try {
			get();
		} catch (InterruptedException | ExecutionException | CancellationException e) { }
	}

	/**
	 * Runs processRows on the worker thread; done() follows on the event dispatch thread.
	 */
	@Override
	protected Void doInBackground() {
		return processRows();
	}
}
