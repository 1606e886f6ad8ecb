/*
 * Computes a ratio-based sharpening for a half-open band of image rows on a SwingWorker thread.
 * For each sample it takes a kernel-weighted local mean from filter.samples, divides the sample by
 * that mean plus a softness term, scales and clamps the ratio, maps it through
 * filter.sharpenLookup and writes it to the raster of filter.sources[1]. Bands are handled
 * independently, and every setting comes from the shared ImageFilter. doInBackground runs
 * processRows, and done calls get and discards the outcome.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Background worker that filters rows startRow (inclusive) to endRow (exclusive) of
 * filter.sources[1], one sample per channel, through filter.sharpenLookup.
 */
class FilterRowsTask extends SwingWorker
{
	/**
	 * Rows written are startRow up to but not including endRow, but the kernel also reads up to
	 * kernelRadius rows on either side.
	 */
	int startRow, endRow;
	final ImageFilter filter;
	
public FilterRowsTask(ImageFilter filter, int startRow, int endRow)
{
	super();
	this.filter = filter;
	this.startRow = startRow;
	this.endRow = endRow;
}

/**
 * Every path returns null. A cancellation check between steps returns early, which leaves samples
 * already written in place and progress below 100.
 */
protected Void processRows()
{
    if (isCancelled())
		return null;

// Progress is 1 at the start, then 2 plus 97 times the fraction of rows done before the current
// one, then 100. For example, rows 0 to 10 give (int)(4/10*97+2) = 40 after row 4.
setProgress(1);
	double splits = endRow - startRow;
	double blur, use, hp, clamp, bound, amplify;
if (!filter.hasSharpen)
{
	for (int y = startRow; y < endRow; ++y)
	{
		for (int x = 0; x < filter.imageWidth; ++x)
		{
			if (isCancelled())
				return null;

			for (int channel = 0; channel < filter.numBands; ++channel)
			{
				// Masking keeps the low 16 bits as a non-negative value, so a short holding -1
				// reads as 65535.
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
					// Interior pixels sum the weights without dividing, so this result matches the
					// edge path only when the kernel weights total 1.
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

				// A zero mean writes filter.floor directly and skips the division.
				if (blur == 0.0)
					bound = filter.floor;
				else if (filter.sharpening == 0.0)
				{
					hp = use / (blur + filter.softness);
					clamp = hp * filter.contrastScale + filter.floor;
					clamp = ImageFilter.clamp(clamp, filter.maxValue);
					// Rounding picks the nearest table entry, so sharpenLookup needs an index for
					// every value the clamp can round to.
					bound = filter.sharpenLookup[(int)Math.round(clamp)];
				}
				else
				{
					// The softness term grows with brightness: with sharpening 1 and use equal to
					// maxValue it doubles.
					amplify = (1.0 + filter.sharpening * use / filter.maxValue) * filter.softness;
					hp = use / (blur + amplify);
					// The scale factor sends a ratio of maxValue / (maxValue + amplify) exactly to
					// maxValue.
					clamp = (filter.maxValue - filter.floor) * (filter.maxValue + amplify) / filter.maxValue * hp + filter.floor;
					clamp = ImageFilter.clamp(clamp, filter.maxValue);
					bound = filter.sharpenLookup[(int)Math.round(clamp)];
				}

				if (isCancelled())
					return null;

				((BufferedImage)filter.sources[1]).getRaster().setSample(x, y, channel, bound);
			}
		}
		setProgress((int)((y - startRow) / splits * 97 + 2));
	}
}
else
{
	// With sharpenAmount 20, widen is 1.2 and narrow is 0.8, so for a sample of 1000 the mean is
	// held between 800 and 1200.
	double widen = 1.0 + filter.sharpenAmount / 100.0, narrow = 1.0 - filter.sharpenAmount / 100.0;
	for (int y = startRow; y < endRow; ++y)
	{
		for (int x = 0; x < filter.imageWidth; ++x)
		{
			if (isCancelled())
				return null;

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
				// A mean of 1300 becomes 1200 here. For a zero sample both limits are 0, so the
				// pixel takes filter.floor below.
				if (blur < amplify)
					blur = amplify;
				else if (blur > hp)
					blur = hp;

				if (blur == 0.0)
					bound = filter.floor;
				else if (filter.sharpening == 0.0)
				{
					hp = use / (blur + filter.softness);
					clamp = hp * filter.contrastScale + filter.floor;
					clamp = ImageFilter.clamp(clamp, filter.maxValue);
					bound = filter.sharpenLookup[(int)Math.round(clamp)];
				}
				else
				{
					amplify = (1.0 + filter.sharpening * use / filter.maxValue) * filter.softness;
					hp = use / (blur + amplify);
					clamp = (filter.maxValue - filter.floor) * (filter.maxValue + amplify) / filter.maxValue * hp + filter.floor;
					clamp = ImageFilter.clamp(clamp, filter.maxValue);
					bound = filter.sharpenLookup[(int)Math.round(clamp)];
				}

				if (isCancelled())
					return null;

				((BufferedImage)filter.sources[1]).getRaster().setSample(x, y, channel, bound);
			}
		}
		setProgress((int)((y - startRow) / splits * 97 + 2));
	}
}
	setProgress(100);
	return null;
}

/**
 * get rethrows any exception from processRows or the cancellation, and all of them are swallowed
 * here, so a failed run leaves only partly written rows.
 */
@Override
public void done()
{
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
