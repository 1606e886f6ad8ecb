package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Worker thread for local tone mapping of the input image.  Each value is mapped relative
 * to the kernel-weighted mean of its neighbourhood.  Contrast is chosen, or is not chosen;
 * when it is, the neighbourhood mean is limited to a band around the value itself.  Within
 * either case, pixels near the image edges are normalized by the weights of the in-bounds
 * kernel samples only.
 */
class DDPSaturationContrastSharpenFilterWorker extends
	SwingWorker<Void, Void>
{

	/**
	 * Rows written to images[1]. Reads come from channelBuffer, which this worker never writes, so
	 * rows owned by other workers are read unchanged.
	 */
	int startRow, endRow;
	final ImageFilterWorker params;

	/**
	 * Constructor for DDPSaturationContrastSharpenFilterWorker class.
	 * 
	 * @param params The filter holding the image, kernel and tone parameters.
	 * @param startRow The starting row index.
	 * @param endRow The ending row index.
	 */
	public DDPSaturationContrastSharpenFilterWorker(ImageFilterWorker params, int startRow, int endRow) {
		this.params = params;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	/**
	 * The main worker thread that processes a subset of the local tone mapping of an image.
	 * It runs through each pixel of its allotted rows.  For each pixel, it runs through
	 * each channel of the source buffer and computes the blurred neighbourhood value,
	 * handling pixels at or near the edges of the image.  The value is then tone mapped
	 * against this local mean and passed through an S-shaped contrast curve.  Once all
	 * channels are done, the mean curve value scaled by the saturation adjusts the results,
	 * which are written to the output image.
	 */
	protected Void processRows() {

		// A cancelled worker returns before reporting any progress.
		if (isCancelled()) return null;

		setProgress(1);
		final double workerRows = endRow - startRow;

		double result, sum, toneRef;
		double reduce, expand, adjustedWhite;
		
		// Reused across pixels; advanceClamped may replace it with the array it returns.
		double[] results = new double[params.channels];
		double finalResult;

		final double S_CURVE_CONTRAST_CONSTANT =  100004.00016;
		// Equals 1 when sharpenAmount is 0, leaving the S-curve a no-op.
		final double topMed = (S_CURVE_CONTRAST_CONSTANT * 
				(params.sharpenAmount + 100000.0) / (((S_CURVE_CONTRAST_CONSTANT - params.sharpenAmount)  * 100000.0) )); 
		
		// The two branches are the same except that the contrast branch limits the neighbourhood
		// mean to a band around the source value.
		if(!params.hasContrast){
		// Branch without contrast: the blurred mean is used directly as localMean.
		for (int y = startRow; y < endRow; y++) {
			for (int x = 0; x < params.width; x++) {
				if (isCancelled())
					return null;
				
				// Reset per pixel so the saturation step sees only this pixel's bands.
				sum = 0;
				for (int band = 0; band < params.channels; band++) {
					// Source values come from channelBuffer, indexed [band][y][x], not from the
					// image being written, so the blur never sees already mapped pixels.
					toneRef = params.channelBuffer[band][y][x];
					
					if (isCancelled()) return null;							
					// Pixels within kernelHalfWidth of any border take the checked path; with
					// kernelHalfWidth 2 these are columns 0, 1, width - 2 and width - 1, and the
					// same rows.
					final double blurRef;

					// get sum of blurry area and normalizing constant beyond image bounds
					if (x < params.kernelHalfWidth || 
					    x >= (params.width  - params.kernelHalfWidth) ||
						y < params.kernelHalfWidth || 
						y >= (params.height - params.kernelHalfWidth)) {

						// near the edge, normalize by the weights of the in-bounds samples
						double sumSamples = 0f, sumCoeff = 0f;
						// Kernel offsets run from -kernelHalfWidth to kernelLength - 1 -
						// kernelHalfWidth, so the unchecked interior path stays in bounds only
						// when kernelLength is at most 2 * kernelHalfWidth + 1.
						for (int ky = 0; ky < params.kernelLength; ky++) {
							for (int kx = 0; kx < params.kernelLength; kx++) {
								// if not out of bounds of source pixel, include values
								if (x + kx - params.kernelHalfWidth >= 0 && x + kx - params.kernelHalfWidth < params.width &&
									y + ky - params.kernelHalfWidth >= 0 && y + ky - params.kernelHalfWidth < params.height) {

									// calculate neighborhood sum
									final double sample = params.channelBuffer[band][y+(ky-params.kernelHalfWidth)][x+(kx-params.kernelHalfWidth)];
									sumSamples += params.kernel[ky][kx] * sample;
									sumCoeff += params.kernel[ky][kx];
								}
							}
						}
						// Dividing by the in-bounds weights keeps an edge mean on the same scale
						// as an interior one: at a corner with a 3x3 box kernel, 4 of 9 weights
						// remain and their sum replaces 1.
						blurRef = sumSamples / sumCoeff;
					}
					else {
						// not out of bounds, full sum
						double sumSamples = 0f;
						// Interior pixels index without bounds checks, relying on the edge test
						// above.
						for (int ky = 0; ky < params.kernelLength; ky++)
							for (int kx = 0; kx < params.kernelLength; kx++) {
								// calculate neighborhood sum
								final double sample = params.channelBuffer[band][y+(ky-params.kernelHalfWidth)][x+(kx-params.kernelHalfWidth)];
								sumSamples += params.kernel[ky][kx] * sample;
							}
						// No division here, so the interior path assumes the kernel weights sum to
						// 1; otherwise interior and edge means differ in scale.
						blurRef = sumSamples;
					}
					final double localMean = (blurRef);
					
					if (isCancelled()) return null;
					// Target pixel values are mapped to non-linear output value
					if (localMean == 0){
						// A zero local mean gives offset and adds nothing to sum, lowering the
						// pixel's mean curve value.
						result = params.offset;
						results[band] = result;
					}else if (params.amount == 0) {
						// The value is divided by its local mean, so a pixel equal to its
						// surroundings maps to about 1 minus the bias effect, whatever its
						// absolute level.
						result = toneRef / (localMean + params.bias);
						sum += params.computeCurve(result);
						result = ImageFilterWorker.clampTo((params.highlightGain * result) + params.offset, params.scale);
						results[band] = result;
					} else {
						// The bias grows with the source value, so bright pixels are compressed
						// more than dark ones.
						adjustedWhite = (1 + ((params.amount * toneRef) / (params.scale)) ) * params.bias;
						reduce = (params.scale - params.offset) * (params.scale + adjustedWhite) / params.scale;
						// Unlike the global workers, the divisor is the local mean plus the bias:
						// a source value equal to its local mean m gives m / (m + adjustedWhite).
						expand = toneRef / (localMean + adjustedWhite);
						sum += params.computeCurve(expand);
						result = ImageFilterWorker.clampTo((reduce * expand) + params.offset, params.scale);
						results[band] = result;
					}

					final double flattenOne;
					if (results[band] > 0.5){
						flattenOne = (2 * (1 - (results[band])));				
					}else{
						flattenOne = (2 * results[band]);
					}
					
					// The S-curve gain is topMed at 0.5 and 1 at both ends, as in the other
					// contrast workers.
					final double flatten = (1 + (flattenOne * (topMed - 1)));
					final double flatten2 = .5 + ((results[band] - 0.5) * (flatten));
					results[band] = ImageFilterWorker.clampTo(flatten2, params.scale);
					
					if (isCancelled()) return null;
					
				}
				
				finalResult = sum/(double)params.channels;
				// The saturation step uses the mean curve value over all channels, counting
				// skipped zero-mean bands as zero.
				results = BoundedStepper.advanceClamped(results, finalResult*params.saturation, params.scale);
				
				if (isCancelled()) return null;
				
				((BufferedImage) params.images[1]).getRaster().setSample(x, y, 0, results[0]);
				((BufferedImage) params.images[1]).getRaster().setSample(x, y, 1, results[1]);
				((BufferedImage) params.images[1]).getRaster().setSample(x, y, 2, results[2]);
			}
			// Progress from 2 toward 99; with 4 rows, the row where y - startRow is 2 reports 2 +
			// 0.5 * 97 = 50.5, cast to 50.
			setProgress((int) (1 + 1 + (((double) y - (double) startRow) / workerRows)*97));
		}
		}else{
			// contrast is a percentage: with contrast 20, the mean is held between 0.8 and 1.2
			// times the source value. At 100 the lower bound is 0, and above 100 it turns
			// negative.
			final double hiInfluence = (1 + params.contrast / 100.0);
			final double lowInfluence = (1 - params.contrast / 100.0);
			// Same loop as the branch without contrast, apart from limiting the blurred mean to a
			// band around the source value.
			for (int y = startRow; y < endRow; y++) {
				for (int x = 0; x < params.width; x++) {
					if (isCancelled())
						return null;
					
					// Reset per pixel so only this pixel's bands feed the saturation step.
					sum = 0;
					for (int band = 0; band < params.channels; band++) {
						//get source pixel value
						toneRef = params.channelBuffer[band][y][x];					
						if (isCancelled()) return null;							
						// Pixels within kernelHalfWidth of a border use the bounds-checked sum
						// below.
						final double blurRef;

						// get sum of blurry area and normalizing constant beyond image bounds
						if (x < params.kernelHalfWidth || 
						    x >= (params.width  - params.kernelHalfWidth) ||
							y < params.kernelHalfWidth || 
							y >= (params.height - params.kernelHalfWidth)) {

							// near the edge, normalize by the weights of the in-bounds samples
							double sumSamples = 0f, sumCoeff = 0f;
							// The same kernel-size rule holds: the interior path needs
							// kernelLength at most 2 * kernelHalfWidth + 1.
							for (int ky = 0; ky < params.kernelLength; ky++) {
								for (int kx = 0; kx < params.kernelLength; kx++) {
									// if not out of bounds of source pixel, include values
									if (x + kx - params.kernelHalfWidth >= 0 && x + kx - params.kernelHalfWidth < params.width &&
										y + ky - params.kernelHalfWidth >= 0 && y + ky - params.kernelHalfWidth < params.height) {

										// calculate neighborhood sum
										final double sample = params.channelBuffer[band][y+(ky-params.kernelHalfWidth)][x+(kx-params.kernelHalfWidth)];
										sumSamples += params.kernel[ky][kx] * sample;
										sumCoeff += params.kernel[ky][kx];
									}
								}
							}
							// Same edge normalization as the branch without contrast; the weights
							// of in-bounds samples replace the kernel total.
							blurRef = sumSamples / sumCoeff;
						}
						else {
							// not out of bounds, full sum
							double sumSamples = 0f;
							// Interior pixels index without bounds checks, relying on the edge
							// test above.
							for (int ky = 0; ky < params.kernelLength; ky++)
								for (int kx = 0; kx < params.kernelLength; kx++) {
									// calculate neighborhood sum
									final double sample = params.channelBuffer[band][y+(ky-params.kernelHalfWidth)][x+(kx-params.kernelHalfWidth)];
									sumSamples += params.kernel[ky][kx] * sample;
								}
							blurRef = sumSamples;
						}
						if (isCancelled()) return null;
						// limit the local mean to a band around the source value
						final double lowCon = toneRef * lowInfluence;
						final double hiCon = toneRef * hiInfluence;
						final double localMean;
						// With toneRef 100 and contrast 20, a blurred mean of 150 becomes 120 and
						// one of 50 becomes 80. A toneRef of 0 makes both bounds 0, so localMean
						// is 0 and the band takes offset.
						if(blurRef < lowCon)
							localMean = lowCon;
						else if (blurRef > hiCon)
							localMean = hiCon;
						else
							localMean = blurRef;
						if (isCancelled()) return null;
						// Target pixel values are mapped to non-linear output value
						if (localMean == 0){
							result = params.offset;
							results[band] = result;
						}else if (params.amount == 0) {
							// Against the limited mean, toneRef / localMean stays between 1 /
							// hiInfluence and 1 / lowInfluence before the bias; with contrast 20
							// that is about 0.83 to 1.25.
							result = toneRef / (localMean + params.bias);
							sum += params.computeCurve(result);
							result = ImageFilterWorker.clampTo((params.highlightGain * result) + params.offset, params.scale);
							results[band] = result;
						} else {
							adjustedWhite = (1 + ((params.amount * toneRef) / (params.scale)) ) * params.bias;
							reduce = (params.scale - params.offset) * (params.scale + adjustedWhite) / params.scale;
							expand = toneRef / (localMean + adjustedWhite);
							sum += params.computeCurve(expand);
							result = ImageFilterWorker.clampTo((reduce * expand) + params.offset, params.scale);
							results[band] = result;
						}

						final double flattenOne;
						if (results[band] > 0.5){
							flattenOne = (2 * (1 - (results[band])));				
						}else{
							flattenOne = (2 * results[band]);
						}
						
						final double flatten = (1 + (flattenOne * (topMed - 1)));
						final double flatten2 = .5 + ((results[band] - 0.5) * (flatten));
						results[band] = ImageFilterWorker.clampTo(flatten2, params.scale);
						
						if (isCancelled()) return null;
						
					}
					
					finalResult = sum/(double)params.channels;
					// Saturation is applied once per pixel after all bands are mapped and
					// contrast-curved.
					results = BoundedStepper.advanceClamped(results, finalResult*params.saturation, params.scale);
					
					if (isCancelled()) return null;
					
					((BufferedImage) params.images[1]).getRaster().setSample(x, y, 0, results[0]);
					((BufferedImage) params.images[1]).getRaster().setSample(x, y, 1, results[1]);
					((BufferedImage) params.images[1]).getRaster().setSample(x, y, 2, results[2]);
				}
				// Progress runs from 2 toward 99 over the rows.
				setProgress((int) (1 + 1 + (((double) y - (double) startRow) / workerRows)*97));
			}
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
		// Exceptions from processRows are discarded, leaving a partly written image with no error
		// reported.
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
