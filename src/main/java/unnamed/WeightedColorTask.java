/*
 * Sharpens a range of rows on a worker thread, joining the per-band pipeline of FilterRowsTask
 * with the per-pixel step of PlainColorTask. Each band is blurred with filter.kernel and divided
 * by its local mean plus softness, then scaled, clamped, truncated and mapped through
 * filter.sharpenLookup. Meanwhile filter.lookupSaturation of each ratio is summed, and the mean of
 * that sum times filter.gain drives BoundedStepper.advanceClamped on the whole pixel.
 * filter.hasSharpen first holds the mean within a percentage band around the sample. done calls
 * get and drops any result or exception.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Row-range worker like FilterRowsTask, but it works on whole pixels. Each channel is mapped
 * through filter.sharpenLookup, then all channels are shifted together by a weight built from the
 * per-pixel ratios.
 */
class WeightedColorTask extends SwingWorker
{
	/**
	 * Only these rows are written, though the kernel reads up to kernelRadius rows outside them.
	 */
	int startRow, endRow;
	final ImageFilter filter;

public WeightedColorTask(ImageFilter filter, int startRow, int endRow)
{
	super();
	this.filter = filter;
	this.startRow = startRow;
	this.endRow = endRow;
}

/**
 * It only ever writes bands 0, 1 and 2, so filter.numBands must be at least 3 and the output
 * raster needs three bands.
 */
protected Void processRows()
{
    if (isCancelled())
		return null;

setProgress(1);
	double splits = endRow - startRow;
	// The array is reused across pixels and replaced by advanceClamped's result, so that result
	// must have at least numBands entries.
	double[] pixel = new double[filter.numBands];
	double blur, use, hp, clamp, amplify, worth;
if (!filter.hasSharpen)
{
	for (int y = startRow; y < endRow; ++y)
	{
		for (int x = 0; x < filter.imageWidth; ++x)
		{
			if (isCancelled())
				return null;

			// worth is cleared per pixel. Bands with a zero mean add no term, yet the sum is still
			// divided by numBands.
			worth = 0.0;
			for (int channel = 0; channel < filter.numBands; ++channel)
			{
				// The 16-bit mask reads a stored short of -1 as 65535.
				use = (filter.samples[channel][y][x] & 0xffff);

				if (isCancelled())
					return null;

				if (x < filter.kernelRadius || x >= filter.imageWidth - filter.kernelRadius || y < filter.kernelRadius || y >= filter.imageHeight - filter.kernelRadius)
				{
					// kernel overhangs the image edge: normalise by the weight that falls inside
					double total = 0.0, mass = 0.0;
					for (int kernelY = 0; kernelY < filter.kernelSize; ++kernelY)
						for (int kernelX = 0; kernelX < filter.kernelSize; ++kernelX)
							if (x + (kernelX - filter.kernelRadius) >= 0 && x + (kernelX - filter.kernelRadius) < filter.imageWidth && y + (kernelY - filter.kernelRadius) >= 0 && y + (kernelY - filter.kernelRadius) < filter.imageHeight)
							{
								clamp = (filter.samples[channel][y + (kernelY - filter.kernelRadius)][x + (kernelX - filter.kernelRadius)] & 0xffff);
								total += filter.kernel[kernelY][kernelX] * clamp;
								mass += filter.kernel[kernelY][kernelX];
							}

					// This divides by only the weights that fall inside the image, while the
					// interior sum below does not divide. The two agree when the weights total 1.
					blur = (total / mass);
				}
				else
				{
					blur = 0.0;
					for (int kernelY = 0; kernelY < filter.kernelSize; ++kernelY)
						for (int kernelX = 0; kernelX < filter.kernelSize; ++kernelX)
						{
							clamp = (filter.samples[channel][y + (kernelY - filter.kernelRadius)][x + (kernelX - filter.kernelRadius)] & 0xffff);
							blur += filter.kernel[kernelY][kernelX] * clamp;
						}
				}

				if (isCancelled())
					return null;

				// A zero mean gives filter.floor with no saturation term and no lookup.
				if (blur == 0.0)
					pixel[channel] = filter.floor;
				else if (filter.sharpening == 0.0)
				{
					hp = use / (blur + filter.softness);
					worth += filter.lookupSaturation(hp);
					clamp = hp * filter.contrastScale + filter.floor;
					clamp = ImageFilter.clamp(clamp, filter.maxValue);
					// The cast truncates instead of rounding, so 12.7 indexes entry 12, where
					// FilterRowsTask would use 13.
					pixel[channel] = filter.sharpenLookup[(int)clamp];
				}
				else
				{
					// With sharpening 1 and use at maxValue, the softness term doubles, which
					// damps the ratio for bright samples.
					amplify = (1.0 + filter.sharpening * use / filter.maxValue) * filter.softness;
					hp = use / (blur + amplify);
					worth += filter.lookupSaturation(hp);
					// A ratio of maxValue / (maxValue + amplify) scales to exactly maxValue before
					// the clamp.
					clamp = (filter.maxValue - filter.floor) * (filter.maxValue + amplify) / filter.maxValue * hp + filter.floor;
					clamp = ImageFilter.clamp(clamp, filter.maxValue);
					pixel[channel] = filter.sharpenLookup[(int)clamp];
				}

				if (isCancelled())
					return null;
			}

			// For example, three band saturations of 0.2, 0.2 and 0.5 give worth 0.9, so with gain
			// 2 the step passed is 0.6.
			pixel = BoundedStepper.advanceClamped(pixel, worth / filter.numBands * filter.gain, filter.maxValue);

			if (isCancelled())
				return null;

			((BufferedImage)filter.sources[1]).getRaster().setSample(x, y, 0, pixel[0]);
			((BufferedImage)filter.sources[1]).getRaster().setSample(x, y, 1, pixel[1]);
			((BufferedImage)filter.sources[1]).getRaster().setSample(x, y, 2, pixel[2]);
		}
		// Progress is (int)((y - startRow) / splits * 97 + 2), so 2 after the first row and below
		// 99 before the final 100.
		setProgress((int)((y - startRow) / splits * 97 + 2));
	}
}
else
{
	// With sharpenAmount 10, the mean is confined to 0.9 to 1.1 times the sample.
	double widen = 1.0 + filter.sharpenAmount / 100.0, narrow = 1.0 - filter.sharpenAmount / 100.0;
	for (int y = startRow; y < endRow; ++y)
	{
		for (int x = 0; x < filter.imageWidth; ++x)
		{
			if (isCancelled())
				return null;

			worth = 0.0;
			for (int channel = 0; channel < filter.numBands; ++channel)
			{
				use = (filter.samples[channel][y][x] & 0xffff);

				if (isCancelled())
					return null;

				if (x < filter.kernelRadius || x >= filter.imageWidth - filter.kernelRadius || y < filter.kernelRadius || y >= filter.imageHeight - filter.kernelRadius)
				{
					// kernel overhangs the image edge: normalise by the weight that falls inside
					double total = 0.0, mass = 0.0;
					for (int kernelY = 0; kernelY < filter.kernelSize; ++kernelY)
						for (int kernelX = 0; kernelX < filter.kernelSize; ++kernelX)
							if (x + (kernelX - filter.kernelRadius) >= 0 && x + (kernelX - filter.kernelRadius) < filter.imageWidth && y + (kernelY - filter.kernelRadius) >= 0 && y + (kernelY - filter.kernelRadius) < filter.imageHeight)
							{
								clamp = (filter.samples[channel][y + (kernelY - filter.kernelRadius)][x + (kernelX - filter.kernelRadius)] & 0xffff);
								total += filter.kernel[kernelY][kernelX] * clamp;
								mass += filter.kernel[kernelY][kernelX];
							}

					blur = (total / mass);
				}
				else
				{
					blur = 0.0;
					for (int kernelY = 0; kernelY < filter.kernelSize; ++kernelY)
						for (int kernelX = 0; kernelX < filter.kernelSize; ++kernelX)
						{
							clamp = (filter.samples[channel][y + (kernelY - filter.kernelRadius)][x + (kernelX - filter.kernelRadius)] & 0xffff);
							blur += filter.kernel[kernelY][kernelX] * clamp;
						}
				}

				if (isCancelled())
					return null;

				// keep the local mean within the tolerance band around the pixel value
				hp = use * widen;
				amplify = use * narrow;
				// For a sample of 500 with sharpenAmount 10, a mean of 400 is raised to 450. A
				// zero sample forces a mean of 0.
				if (blur < amplify)
					blur = amplify;
				else if (blur > hp)
					blur = hp;

				if (blur == 0.0)
					pixel[channel] = filter.floor;
				else if (filter.sharpening == 0.0)
				{
					hp = use / (blur + filter.softness);
					worth += filter.lookupSaturation(hp);
					clamp = hp * filter.contrastScale + filter.floor;
					clamp = ImageFilter.clamp(clamp, filter.maxValue);
					pixel[channel] = filter.sharpenLookup[(int)clamp];
				}
				else
				{
					amplify = (1.0 + filter.sharpening * use / filter.maxValue) * filter.softness;
					hp = use / (blur + amplify);
					worth += filter.lookupSaturation(hp);
					clamp = (filter.maxValue - filter.floor) * (filter.maxValue + amplify) / filter.maxValue * hp + filter.floor;
					clamp = ImageFilter.clamp(clamp, filter.maxValue);
					pixel[channel] = filter.sharpenLookup[(int)clamp];
				}

				if (isCancelled())
					return null;
			}

			pixel = BoundedStepper.advanceClamped(pixel, worth / filter.numBands * filter.gain, filter.maxValue);

			if (isCancelled())
				return null;

			((BufferedImage)filter.sources[1]).getRaster().setSample(x, y, 0, pixel[0]);
			((BufferedImage)filter.sources[1]).getRaster().setSample(x, y, 1, pixel[1]);
			((BufferedImage)filter.sources[1]).getRaster().setSample(x, y, 2, pixel[2]);
		}
		setProgress((int)((y - startRow) / splits * 97 + 2));
	}
}
	// This is reached only when no cancellation occurred during the pass.
	setProgress(100);
	return null;
}

@Override
public void done()
{
    // get rethrows any exception from processRows or the cancellation, and all are ignored here.
    try
	{
        get();
    }
	catch (InterruptedException | ExecutionException | CancellationException ignore)
	{
	}
}

@Override
protected Object doInBackground()
{
	return processRows();
}
}
