/*
 * Computes one horizontal strip of an output image on a SwingWorker background thread. For each
 * pixel in rows startRow to endRow-1 and each band, it forms a kernel-weighted local mean from the
 * shared ByteImageBuffer's bandSamples, divides the pixel value by that mean plus an offset, and
 * scales the ratio to a clamped output level. Each band's ratio also goes through
 * lookupSaturation. The average of those values, times exposure, is handed with the levels to
 * BoundedStepper.advanceClamped, and bands 0 to 2 of its result go into the BufferedImage in
 * filter.arguments[1]. With hasColorBalance set, the mean is first held within a percentage of the
 * pixel value.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ColorBlendWorker extends SwingWorker<Void, Void> {

	int startRow, endRow;
	final ByteImageBuffer filter;

	public ColorBlendWorker(ByteImageBuffer filter, int startRow, int endRow) {
		super();
		this.filter = filter;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	protected Void processRows() {

		double epsilon, value, mean, increment;

		if (isCancelled()) {
			return null;
		}

		// Progress 1 marks the start, and per-row updates stay between 2 and 98. 100 is set only
		// when every row finishes, so a cancelled run never reports 100.
		setProgress(1);

		// This is a double, so the progress fraction divides in floating point. An empty range
		// never enters the loop, so a zero span is never divided by.
		double rowSpan = endRow - startRow;
		// Bands 0 to 2 are written out, so bandCount must be at least 3.
		double result[] = new double[filter.bandCount];

		if (!filter.hasColorBalance) {

			for (int row = startRow; row < endRow; row++) {
				for (int x = 0; x < filter.width; x++) {
					if (isCancelled()) {
						return null;
					}
					increment = 0.0;
					for (int channel = 0; channel < filter.bandCount; channel++) {
						value = (filter.bandSamples[channel][row][x] & 0xff);
						mean = value;
						if (isCancelled()) {
							return null;
						}
						// Interior pixels take the raw weighted sum of all kernel taps, without
						// dividing by the weight total. The indices stay in range only if
						// kernelSize is at most 2*kernelRadius+1.
						if ((x >= filter.kernelRadius) && (x < filter.width - filter.kernelRadius) && (row >= filter.kernelRadius)
								&& (row < filter.height - filter.kernelRadius)) {
							mean = 0;
							for (int ky = 0; ky < filter.kernelSize; ky++) {
								for (int kx = 0; kx < filter.kernelSize; kx++) {
									double nbr = (filter.bandSamples[channel][row + (ky - filter.kernelRadius)]
											[x + (kx - filter.kernelRadius)] & 0xff);
									mean += (filter.kernel[ky][kx] * nbr);
								}
							}
						} else {
							// near the border: normalise by the kernel weights that fall inside the image
							double acc = 0.0;
							double div = 0.0;
							for (int ky = 0; ky < filter.kernelSize; ky++) {
								for (int kx = 0; kx < filter.kernelSize; kx++) {
									if (((x + (kx - filter.kernelRadius)) >= 0) && ((x + (kx - filter.kernelRadius)) < filter.width)
											&& ((row + (ky - filter.kernelRadius)) >= 0)
											&& ((row + (ky - filter.kernelRadius)) < filter.height)) {
										double nbr = (filter.bandSamples[channel][row + (ky - filter.kernelRadius)]
												[x + (kx - filter.kernelRadius)] & 0xff);
										acc += (filter.kernel[ky][kx] * nbr);
										div += filter.kernel[ky][kx];
									}
								}
							}
							// Example: at corner (0,0) with radius 1, 4 of 9 taps are kept, and
							// dividing by their weight sum turns four equal neighbours of value v
							// into v.
							mean = acc / div;
						}
						if (isCancelled()) {
							return null;
						}
						// A zero mean sends the band to outputBlack and adds nothing to increment.
						if (mean == 0.0) {
							result[channel] = filter.outputBlack;
						} else if (filter.sharpening == 0.0) {
							// Example: value 100, mean 100 and shoulder 10 give 0.909, and with
							// midSlope 200 and outputBlack 10 the level is about 191.8.
							double nResult = value / (mean + filter.shoulder);
							increment += filter.lookupSaturation(nResult);
							result[channel] = filter.midSlope * nResult + filter.outputBlack;
							result[channel] = ByteImageBuffer.clamp(result[channel], filter.maxLevel);
						} else {
							// epsilon grows from shoulder at value 0 to (1+sharpening)*shoulder at
							// maxLevel.
							epsilon = (1 + filter.sharpening * value / filter.maxLevel) * filter.shoulder;
							// scale makes a flat area at maxLevel map to maxLevel: value = mean =
							// maxLevel gives nResult = maxLevel/(maxLevel+epsilon), and scale
							// times that is maxLevel - outputBlack.
							double scale = (filter.maxLevel - filter.outputBlack) * (filter.maxLevel + epsilon) / filter.maxLevel;
							double nResult = value / (mean + epsilon);
							increment += filter.lookupSaturation(nResult);
							result[channel] = scale * nResult + filter.outputBlack;
							result[channel] = ByteImageBuffer.clamp(result[channel], filter.maxLevel);
						}
						if (isCancelled()) {
							return null;
						}
					}

					// The returned array replaces result, so the written samples come from
					// advanceClamped, not straight from the band levels.
					result = BoundedStepper.advanceClamped(result, (increment / filter.bandCount) * filter.exposure, filter.maxLevel);

					if (isCancelled()) {
						return null;
					}
					((BufferedImage) filter.arguments[1]).getRaster().setSample(x, row, 0, result[0]);
					((BufferedImage) filter.arguments[1]).getRaster().setSample(x, row, 1, result[1]);
					((BufferedImage) filter.arguments[1]).getRaster().setSample(x, row, 2, result[2]);
				}
				// Example: for rows 0 to 100, progress after row 49 is 2 + 0.49*97 = 49.53,
				// truncated to 49.
				setProgress((int) (2 + (row - startRow) / rowSpan * 97));
			}
		} else {

			double lower;
			double upper;

			// colorBalance is a percentage; 20 gives bounds of 0.8 and 1.2 times each pixel value.
			upper = 1 + filter.colorBalance / 100.0;
			lower = 1 - filter.colorBalance / 100.0;

			for (int row = startRow; row < endRow; row++) {
				for (int x = 0; x < filter.width; x++) {
					if (isCancelled()) {
						return null;
					}
					increment = 0.0;
					for (int channel = 0; channel < filter.bandCount; channel++) {
						double div;
						value = (filter.bandSamples[channel][row][x] & 0xff);
						mean = value;
						if (isCancelled()) {
							return null;
						}
						if ((x >= filter.kernelRadius) && (x < filter.width - filter.kernelRadius) && (row >= filter.kernelRadius)
								&& (row < filter.height - filter.kernelRadius)) {
							mean = 0;
							for (int ky = 0; ky < filter.kernelSize; ky++) {
								for (int kx = 0; kx < filter.kernelSize; kx++) {
									double nbr = (filter.bandSamples[channel][row + (ky - filter.kernelRadius)]
											[x + (kx - filter.kernelRadius)] & 0xff);
									mean += (filter.kernel[ky][kx] * nbr);
								}
							}
						} else {
							// near the border: normalise by the kernel weights that fall inside the image
							double acc = 0.0;
							div = 0.0;
							for (int ky = 0; ky < filter.kernelSize; ky++) {
								for (int kx = 0; kx < filter.kernelSize; kx++) {
									if (((x + (kx - filter.kernelRadius)) >= 0) && ((x + (kx - filter.kernelRadius)) < filter.width)
											&& ((row + (ky - filter.kernelRadius)) >= 0)
											&& ((row + (ky - filter.kernelRadius)) < filter.height)) {
										double nbr = (filter.bandSamples[channel][row + (ky - filter.kernelRadius)]
												[x + (kx - filter.kernelRadius)] & 0xff);
										acc += (filter.kernel[ky][kx] * nbr);
										div += filter.kernel[ky][kx];
									}
								}
							}
							mean = acc / div;
						}
						if (isCancelled()) {
							return null;
						}
						// keep the local mean within a band around the pixel value
						double hi = value * upper;
						double lo = value * lower;
						// Example: with colorBalance 20 and value 100, mean is held within 80 to
						// 120. A zero value pins mean to zero, so that band gets outputBlack.
						mean = (mean < lo) ? lo : ((mean > hi) ? hi : mean);

						if (mean == 0.0) {
							result[channel] = filter.outputBlack;
						} else if (filter.sharpening == 0.0) {
							double nResult = value / (mean + filter.shoulder);
							increment += filter.lookupSaturation(nResult);
							result[channel] = filter.midSlope * nResult + filter.outputBlack;
							result[channel] = ByteImageBuffer.clamp(result[channel], filter.maxLevel);
						} else {
							epsilon = (1 + filter.sharpening * value / filter.maxLevel) * filter.shoulder;
							double scale = (filter.maxLevel - filter.outputBlack) * (filter.maxLevel + epsilon) / filter.maxLevel;
							double nResult = value / (mean + epsilon);
							increment += filter.lookupSaturation(nResult);

							result[channel] = scale * nResult + filter.outputBlack;
							result[channel] = ByteImageBuffer.clamp(result[channel], filter.maxLevel);
						}
						if (isCancelled()) {
							return null;
						}
					}

					result = BoundedStepper.advanceClamped(result, (increment / filter.bandCount) * filter.exposure, filter.maxLevel);

					if (isCancelled()) {
						return null;
					}
					((BufferedImage) filter.arguments[1]).getRaster().setSample(x, row, 0, result[0]);
					((BufferedImage) filter.arguments[1]).getRaster().setSample(x, row, 1, result[1]);
					((BufferedImage) filter.arguments[1]).getRaster().setSample(x, row, 2, result[2]);
				}
				setProgress((int) (2 + (row - startRow) / rowSpan * 97));
			}
		}
		setProgress(100);
		return null;
	}

	/**
	 * get() reports a failure in processRows as ExecutionException, or CancellationException after
	 * a cancel. Both are caught and dropped here.
	 */
	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException | ExecutionException | CancellationException e) {
		}
	}

	@Override
	protected Void doInBackground() {
		return processRows();
	}
}
