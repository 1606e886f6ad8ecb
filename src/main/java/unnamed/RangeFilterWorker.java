/*
 * Computes one horizontal strip of an output image on a SwingWorker background thread. For each
 * pixel in rows startRow to endRow-1 and each band, it divides the pixel value by a
 * kernel-weighted local mean from the shared ByteImageBuffer plus an offset, then scales and
 * clamps the ratio. It rounds the result, maps it through filter.sharpenLut, and writes it
 * straight into the same band of the BufferedImage in filter.arguments[1]. No cross-band step
 * runs, so bands are computed independently. With hasColorBalance set, the mean is first held
 * within a percentage of the pixel value.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class RangeFilterWorker extends SwingWorker<Void, Void> {

	int startRow, endRow;
	final ByteImageBuffer filter;

	public RangeFilterWorker(ByteImageBuffer filter, int startRow, int endRow) {
		super();
		this.filter = filter;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	protected Void processRows() {

		// result is a single level, because each band is written as soon as it is computed.
		double epsilon, value, mean, result;

		if (isCancelled()) {
			return null;
		}

		// Progress goes to 1, then 2 to 98 per row, then 100 only when all rows finish. A cancel
		// returns early without reaching 100.
		setProgress(1);

		double rowSpan = endRow - startRow;

		if (!filter.hasColorBalance) {

			for (int row = startRow; row < endRow; row++) {
				for (int x = 0; x < filter.width; x++) {
					if (isCancelled()) {
						return null;
					}
					// This writes band channel for every band up to bandCount, so the output image
					// needs at least that many bands.
					for (int channel = 0; channel < filter.bandCount; channel++) {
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
							// Edge pixels divide by the in-image weight sum, e.g. a corner with
							// radius 1 keeps 4 of 9 taps, so equal neighbours of value v still
							// give v.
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
							mean = acc / div;
						}
						if (isCancelled()) {
							return null;
						}
						if (mean == 0.0) {
							result = filter.outputBlack;
						} else if (filter.sharpening == 0.0) {
							// Example: value 50, mean 40 and shoulder 10 give 1.0, and midSlope
							// 150 with outputBlack 5 then gives 155 before clamping.
							result = value / (mean + filter.shoulder);
							result = ByteImageBuffer.clamp(filter.midSlope * result + filter.outputBlack, filter.maxLevel);
						} else {
							// Example: value = mean = maxLevel gives nResult =
							// maxLevel/(maxLevel+epsilon). scale cancels that to maxLevel -
							// outputBlack, so the sum is exactly maxLevel.
							epsilon = (1 + filter.sharpening * value / filter.maxLevel) * filter.shoulder;
							double scale = (filter.maxLevel - filter.outputBlack) * (filter.maxLevel + epsilon) / filter.maxLevel;
							result = value / (mean + epsilon);
							result = ByteImageBuffer.clamp(scale * result + filter.outputBlack, filter.maxLevel);
						}
						// The level is rounded, not truncated, e.g. 191.6 reads entry 192. All
						// three branches pass through the table, so zero-mean pixels get
						// sharpenLut[round(outputBlack)].
						result = filter.sharpenLut[(int) Math.round(result)];
						if (isCancelled()) {
							return null;
						}
						((BufferedImage) filter.arguments[1]).getRaster().setSample(x, row, channel, result);
					}
				}
				setProgress((int) (2 + (row - startRow) / rowSpan * 97));
			}
		} else {

			double lower;
			double upper;

			// colorBalance 10 bounds mean to 0.9 and 1.1 times the pixel value. A zero value pins
			// mean to zero and selects outputBlack.
			upper = 1 + filter.colorBalance / 100.0;
			lower = 1 - filter.colorBalance / 100.0;

			for (int row = startRow; row < endRow; row++) {
				for (int x = 0; x < filter.width; x++) {
					if (isCancelled()) {
						return null;
					}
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
						mean = (mean < lo) ? lo : ((mean > hi) ? hi : mean);

						if (mean == 0.0) {
							result = filter.outputBlack;
						} else if (filter.sharpening == 0.0) {
							result = value / (mean + filter.shoulder);
							result = ByteImageBuffer.clamp(filter.midSlope * result + filter.outputBlack, filter.maxLevel);
						} else {
							epsilon = (1 + filter.sharpening * value / filter.maxLevel) * filter.shoulder;
							double scale = (filter.maxLevel - filter.outputBlack) * (filter.maxLevel + epsilon) / filter.maxLevel;
							result = value / (mean + epsilon);
							result = ByteImageBuffer.clamp(scale * result + filter.outputBlack, filter.maxLevel);
						}
						result = filter.sharpenLut[(int) Math.round(result)];
						if (isCancelled()) {
							return null;
						}
						((BufferedImage) filter.arguments[1]).getRaster().setSample(x, row, channel, result);
					}
				}
				// Example: for rows 0 to 50, progress after row 24 is 2 + 0.48*97 = 48.56,
				// truncated to 48.
				setProgress((int) (2 + (row - startRow) / rowSpan * 97));
			}
		}
		setProgress(100);
		return null;
	}

	/**
	 * A cancel or a failure in processRows surfaces from get() as an exception, which is caught
	 * and dropped.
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
