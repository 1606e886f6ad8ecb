/*
 * Runs the same blur-and-ratio pass as FilterRowsTask over a row range, but works on whole pixels.
 * Each band's clamped ratio result is kept in pixel with no sharpenLookup step, while
 * filter.lookupSaturation of each ratio is summed into worth. After all bands, the mean of worth
 * times filter.gain goes with pixel and filter.maxValue to BoundedStepper.advanceClamped. Bands 0,
 * 1 and 2 of the returned array are then written to filter.sources[1]. doInBackground runs
 * processRows, and done calls get and drops any result or exception.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class PlainColorTask extends SwingWorker
{
	/**
	 * This is the half-open range of output rows. Neighbouring rows are still read through the
	 * kernel window.
	 */
	int startRow, endRow;
	final ImageFilter filter;
	
public PlainColorTask(ImageFilter filter, int startRow, int endRow)
{
	super();
	this.filter = filter;
	this.startRow = startRow;
	this.endRow = endRow;
}

protected Void processRows()
{
    if (isCancelled())
		return null;

setProgress(1);
	double splits = endRow - startRow;
	// A single scratch array serves every pixel and is replaced by what advanceClamped returns.
	// The returned array must therefore hold at least numBands entries, and at least three for the
	// writes.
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

			// worth is reset per pixel. A band with a zero mean adds nothing to it but still
			// counts in the numBands divisor.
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

					// This divides by the in-image weight only. At the corner of a 3x3 kernel,
					// four of the nine weights count.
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

				// A zero mean sets the band to filter.floor, and that band contributes no
				// saturation term.
				if (blur == 0.0)
					pixel[channel] = filter.floor;
				else if (filter.sharpening == 0.0)
				{
					hp = use / (blur + filter.softness);
					worth += filter.lookupSaturation(hp);
					// The clamped double is stored and later written without any table lookup.
					pixel[channel] = ImageFilter.clamp(hp * filter.contrastScale + filter.floor, filter.maxValue);
				}
				else
				{
					amplify = (1.0 + filter.sharpening * use / filter.maxValue) * filter.softness;
					hp = use / (blur + amplify);
					worth += filter.lookupSaturation(hp);
					// The factor maps a ratio of maxValue / (maxValue + amplify) to maxValue.
					pixel[channel] = ImageFilter.clamp((filter.maxValue - filter.floor) * (filter.maxValue + amplify) / filter.maxValue * hp + filter.floor, filter.maxValue);
				}

				if (isCancelled())
					return null;
			}

			// For example, with three bands, saturations 0.3, 0.6 and 0 (the last band had a zero
			// mean) give worth 0.9, so the step passed is 0.3 * gain.
			pixel = BoundedStepper.advanceClamped(pixel, worth / filter.numBands * filter.gain, filter.maxValue);

			if (isCancelled())
				return null;

			((BufferedImage)filter.sources[1]).getRaster().setSample(x, y, 0, pixel[0]);
			((BufferedImage)filter.sources[1]).getRaster().setSample(x, y, 1, pixel[1]);
			((BufferedImage)filter.sources[1]).getRaster().setSample(x, y, 2, pixel[2]);
		}
		// Progress goes 1, then 2 up to below 99 per finished row, then 100.
		setProgress((int)((y - startRow) / splits * 97 + 2));
	}
}
else
{
	// With sharpenAmount 50, the mean is held between 0.5 and 1.5 times the sample.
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
				if (blur < amplify)
					blur = amplify;
				else if (blur > hp)
					blur = hp;

				// After the limits, a zero sample always has a zero mean, so it lands on
				// filter.floor.
				if (blur == 0.0)
					pixel[channel] = filter.floor;
				else if (filter.sharpening == 0.0)
				{
					hp = use / (blur + filter.softness);
					worth += filter.lookupSaturation(hp);
					pixel[channel] = ImageFilter.clamp(hp * filter.contrastScale + filter.floor, filter.maxValue);
				}
				else
				{
					amplify = (1.0 + filter.sharpening * use / filter.maxValue) * filter.softness;
					hp = use / (blur + amplify);
					worth += filter.lookupSaturation(hp);
					pixel[channel] = ImageFilter.clamp((filter.maxValue - filter.floor) * (filter.maxValue + amplify) / filter.maxValue * hp + filter.floor, filter.maxValue);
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
	setProgress(100);
	return null;
}

@Override
public void done()
{
    // get rethrows failure or cancellation, and every such exception is swallowed here.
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
