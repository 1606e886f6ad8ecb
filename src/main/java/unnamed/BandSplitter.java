/*
 * Splits a frame record by raster band: a one-band image returns the same input record wrapped in
 * an array, more bands give one ImageFrames.copyScaleAndCrop copy per band, and anything else
 * gives null.
 */
package unnamed;

import java.awt.image.BufferedImage;

public class BandSplitter 
{

public static Object[][] splitByBands(Object[] img)
{
	int numBands = ((BufferedImage)img[1]).getRaster().getNumBands();
	if(numBands==1)
	{
		Object[][] singleBandImg = new Object[1][];
		singleBandImg[0] = img;
		return singleBandImg;
	}
	else if(numBands>1)
	{
		Object[][] multiBandImg = new Object[numBands][];
		for(int ii=0; ii<numBands; ii++)
		{
			Object[] tempImg = ImageFrames.copyScaleAndCrop(img, ii);
			multiBandImg[ii] = tempImg;
			tempImg = null;
		}
		return multiBandImg;
	}
	else
		return null;

}
}
