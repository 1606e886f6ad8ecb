package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Worker thread for tone mapping the channels of an input image with a saturation
 * adjustment and an S-shaped contrast curve.
 */
class DDPSaturationContrastFilterWorker extends
	SwingWorker<Void, Void>
{

	/**
	 * Rows from startRow up to endRow, exclusive, of the image shared with other workers.
	 */
	int startRow, endRow;
	final ImageFilterWorker params;

	/**
	 * Constructor for DDPSaturationContrastFilterWorker class.
	 * 
	 * @param params The filter holding the image and tone parameters.
	 * @param startRow The starting row index.
	 * @param endRow The ending row index.
	 */
	public DDPSaturationContrastFilterWorker(ImageFilterWorker params, int startRow, int endRow) {
		this.params = params;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	/**
	 * The main worker thread that processes a subset of the tone mapping of an image.
	 * It runs through each pixel of its allotted rows.  For each pixel, it runs
	 * through each channel of the input image.  For each of these values, it computes a non-
	 * linear tone mapping followed by an S-shaped contrast curve, storing the result in an
	 * array, and accumulates the curve value of each channel.  Once all channels are
	 * accounted for, the mean curve value scaled by the saturation adjusts the array.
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
		
		final double S_CURVE_CONTRAST_CONSTANT = 100004.00016;
		// Same gain as the other contrast workers: 1 when sharpenAmount is 0, and above 1 as
		// sharpenAmount grows positive.
		final double topMed = (S_CURVE_CONTRAST_CONSTANT * 
				(params.sharpenAmount + 100000.0) / (((S_CURVE_CONTRAST_CONSTANT - params.sharpenAmount)  * 100000.0) )); 
	
		// Reused for every pixel; advanceClamped may return a new array, which then becomes the
		// buffer for later pixels.
		double[] results = new double[params.channels];
		double finalResult;
		
		for (int y = startRow; y < endRow; y++) {
			for (int x = 0; x < params.width; x++) {
				if (isCancelled()) return null;
				// Reset per pixel so the saturation step uses only this pixel's channels.
				sum = 0;
				for (int band = 0; band < params.channels; band++) {
					toneRef = ((BufferedImage) params.images[1]).getRaster().getSampleDouble(x, y, band);

					// Target pixel values are mapped to non-linear output value
					if (toneRef <= params.blackPoint)
						result = 0;
					else if (toneRef >= params.whitePoint)
						result = params.scale;
					else
						result = ImageFilterWorker.power((toneRef - params.blackPoint) / params.range, 1.0 / params.gamma) / params.exponent;

					// A black input skips the curve sum, so it pulls the pixel's mean toward zero
					// without adding to it, and takes offset as its value.
					if (result == 0){
						result = params.offset;
						results[band] = result;
					}else if (params.amount == 0) {
						// Here result is the unscaled ratio in 0 to 1 fed to computeCurve;
						// highlightGain and offset are applied only afterwards.
						result = result / (result + params.bias);
						// sum collects one computeCurve value for each band that was not black;
						// black bands add nothing.
						sum += params.computeCurve(result);
						result = ImageFilterWorker.clampTo((params.highlightGain * result) + params.offset, params.scale);
						results[band] = result;
					} else {
						adjustedWhite = (1 + ((params.amount * result) / params.scale)) * params.bias;
						// At result equal to scale this branch yields scale before the S-curve,
						// since reduce * expand is scale - offset.
						reduce = (params.scale - params.offset) * (params.scale + adjustedWhite) / params.scale;
						expand = (result) / (result + adjustedWhite);
						// The curve is computed from the ratio before reduce and offset are
						// applied, matching the amount 0 branch.
						sum += params.computeCurve(expand);
						result = ImageFilterWorker.clampTo((reduce * expand) + params.offset, params.scale);
						results[band] = result;
					}
					
					final double flattenOne;
					// The S-curve is applied per band before the saturation step, so saturation
					// acts on contrast-adjusted values.
					if (results[band] > 0.5){
						flattenOne = (2 * (1 - (results[band])));				
					}else{
						flattenOne = (2 * results[band]);
					}
					// Mid-grey is a fixed point: with topMed 1.5 and a value of 0.5 the output
					// stays 0.5, while 0.25 has flatten 1.25 and becomes 0.5 - 0.25 * 1.25 =
					// 0.1875.
					final double flatten = (1 + (flattenOne * (topMed - 1)));
					final double flatten2 = .5 + ((results[band] - 0.5) * (flatten));
					results[band] = ImageFilterWorker.clampTo(flatten2, params.scale);
					
				}
				
				// Divides by all channels, including black ones that added nothing; with 3
				// channels and one black, the mean is two curve values over 3.
				finalResult = sum/(double)params.channels;
				// The step passed is the mean curve value times saturation, with scale as the
				// limit: a mean of 0.4 with saturation 0.5 passes 0.2.
				results = BoundedStepper.advanceClamped(results, finalResult*params.saturation, params.scale);
				
				// Checked again before writing, so a cancelled run leaves this pixel unchanged.
				// Only bands 0, 1 and 2 are written, so channels must be at least 3.
				if (isCancelled())
					return null;
				
				((BufferedImage) params.images[1]).getRaster().setSample(x, y, 0, results[0]);
				((BufferedImage) params.images[1]).getRaster().setSample(x, y, 1, results[1]);
				((BufferedImage) params.images[1]).getRaster().setSample(x, y, 2, results[2]);
			}
			// Progress runs from 2 toward 99 over the rows.
			setProgress((int) ((1 + 1) + (((double) y - (double) startRow) / workerRows)*97));
		}
		
		// Only reached when every row finished without cancellation.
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
