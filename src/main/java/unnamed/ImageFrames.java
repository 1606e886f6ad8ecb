/*
 * Builds derived copies of a frame record, an Object[] whose slot 1 holds a BufferedImage and
 * whose slot 15 holds an int[4] of crop margins. Each method runs the same loop: slot 1 is
 * replaced by a new image from one ImageTransforms call, null slots stay null, and double, float,
 * int, short, byte and String arrays get new arrays with the same elements. Any other object is
 * shared with the input. A closing step then either trims the new image by the margins read from
 * the input's slot 15 or writes zero margins into the result's slot 15.
 */
package unnamed;

import java.awt.image.BufferedImage;

public class ImageFrames 
{
	
/**
 * Copies a frame record, builds the new slot-1 image with ImageTransforms.createLike, and trims it
 * by the input's slot-15 margins when crop is true. Requires imgs.length of at least 16 and a
 * BufferedImage at slot 1. When crop is true, slot 15 must also hold an int[] with at least four
 * entries, or the casts and indexing below throw.
 */
public static Object[] copyAndCrop(Object[] imgs, boolean crop)
{
	// The result has the input's length; any slot the loop skips keeps Java's default null.
	Object[] imgsCopy = new Object[imgs.length];
	for(int ii=0; ii<imgs.length; ii++)
	{
		// Slot 1 is never copied element by element; it is always replaced by a freshly built
		// image, so none of the array branches see it.
		if(ii==1)
			imgsCopy[ii] = ImageTransforms.createLike((BufferedImage)imgs[1],crop);
		else
		{
			// A null slot is skipped, which leaves the result's slot null as well.
			if(imgs[ii]==null)
				continue;
			else if(imgs[ii].getClass()==double[].class)
			{
				// The tests compare exact runtime classes, so arrays of any other type, such as
				// Object[] or double[][], fall through to the final else and are shared by
				// reference with the input.
				double[] dAry = (double[])imgs[ii];
				double[] dAryCopy = new double[dAry.length];
				// Copies element by element, so later changes to either array do not show in the
				// other.
				for(int jj=0; jj<dAry.length; jj++)
					dAryCopy[jj] = dAry[jj];
				imgsCopy[ii] = dAryCopy;
				// Clearing these locals does not affect the result; the copy stays reachable
				// through imgsCopy.
				dAry = null;
				dAryCopy = null;
			}
			else if(imgs[ii].getClass()==float[].class)
			{
				float[] fAry = (float[])imgs[ii];
				float[] fAryCopy = new float[fAry.length];
				for(int jj=0; jj<fAry.length; jj++)
					fAryCopy[jj] = fAry[jj];
				imgsCopy[ii] = fAryCopy;
				fAry = null;
				fAryCopy = null;
			}
			else if(imgs[ii].getClass()==int[].class)
			{
				int[] iAry = (int[])imgs[ii];
				int[] iAryCopy = new int[iAry.length];
				for(int jj=0; jj<iAry.length; jj++)
					iAryCopy[jj] = iAry[jj];
				imgsCopy[ii] = iAryCopy;
				iAry = null;
				iAryCopy = null;
			}
			else if(imgs[ii].getClass()==short[].class)
			{
				short[] sAry = (short[])imgs[ii];
				short[] sAryCopy = new short[sAry.length];
				for(int jj=0; jj<sAry.length; jj++)
					sAryCopy[jj] = sAry[jj];
				imgsCopy[ii] = sAryCopy;
				sAry = null;
				sAryCopy = null;
			}
			else if(imgs[ii].getClass()==byte[].class)
			{
				byte[] bAry = (byte[])imgs[ii];
				byte[] bAryCopy = new byte[bAry.length];
				for(int jj=0; jj<bAry.length; jj++)
					bAryCopy[jj] = bAry[jj];
				imgsCopy[ii] = bAryCopy;
				bAry = null;
				bAryCopy = null;
			}
			else if(imgs[ii].getClass()==String[].class)
			{
				// Only the array is new; its String elements are the same objects as in the input.
				String[] strAry = (String[])imgs[ii];
				String[] strAryCopy = new String[strAry.length];
				for(int jj=0; jj<strAry.length; jj++)
					strAryCopy[jj] = strAry[jj];
				imgsCopy[ii] = strAryCopy;
				strAry = null;
				strAryCopy = null;
			}
			else
				imgsCopy[ii] = imgs[ii];
		}
	}

	// With crop false, slot 15 gets fresh zero margins, so a later trim over this result keeps the
	// full image: for a 640-pixel-wide image, 640 - 0 - 0 = 640.
	if(crop==false)
	{
		int[] supFrameRegion = new int[4];
		imgsCopy[15] = supFrameRegion;
		supFrameRegion = null;
	}
	else
	{
		// Margins are read from the input's slot 15 in the order left, right, top, bottom; the
		// result's slot 15 keeps its own copy of these same values from the loop.
		int[] supFrameRegion = (int[])imgs[15];
		int left = supFrameRegion[0];
		int right = supFrameRegion[1];
		int top = supFrameRegion[2];
		int bottom = supFrameRegion[3];
		// Example: a 640x480 image with margins {10, 20, 5, 15} gives 640-10-20 = 610 wide and
		// 480-5-15 = 460 high, with the subimage starting at (10, 5).
		int newWidth = ((BufferedImage)imgsCopy[1]).getWidth() - left - right;
		int newHeight = ((BufferedImage)imgsCopy[1]).getHeight() - top - bottom;
		// getSubimage shares its raster data with the image from createLike rather than copying
		// it, and it throws a RasterFormatException when the margins reach past the image's edges.
		BufferedImage tempBufImg = ((BufferedImage)imgsCopy[1]).getSubimage(left, top, newWidth, newHeight);
		imgsCopy[1] = tempBufImg;
		supFrameRegion = null;
		tempBufImg = null;
	}
	return imgsCopy;
}

/**
 * Works like copyAndCrop, except that slot 1 is rebuilt by ImageTransforms.createTypedLike with
 * the requested image type newType.
 */
public static Object[] copyScaledAndCrop(Object[] imgs, int newType, boolean crop)
{
	// Every slot other than 1 is handled exactly as in copyAndCrop.
	Object[] imgsCopy = new Object[imgs.length];
	for(int ii=0; ii<imgs.length; ii++)
	{
		if(ii==1)
			imgsCopy[ii] = ImageTransforms.createTypedLike((BufferedImage)imgs[1],newType,crop);
		else
		{
			if(imgs[ii]==null)
				continue;
			else if(imgs[ii].getClass()==double[].class)
			{
				double[] dAry = (double[])imgs[ii];
				double[] dAryCopy = new double[dAry.length];
				for(int jj=0; jj<dAry.length; jj++)
					dAryCopy[jj] = dAry[jj];
				imgsCopy[ii] = dAryCopy;
				dAry = null;
				dAryCopy = null;
			}
			else if(imgs[ii].getClass()==float[].class)
			{
				float[] fAry = (float[])imgs[ii];
				float[] fAryCopy = new float[fAry.length];
				for(int jj=0; jj<fAry.length; jj++)
					fAryCopy[jj] = fAry[jj];
				imgsCopy[ii] = fAryCopy;
				fAry = null;
				fAryCopy = null;
			}
			else if(imgs[ii].getClass()==int[].class)
			{
				int[] iAry = (int[])imgs[ii];
				int[] iAryCopy = new int[iAry.length];
				for(int jj=0; jj<iAry.length; jj++)
					iAryCopy[jj] = iAry[jj];
				imgsCopy[ii] = iAryCopy;
				iAry = null;
				iAryCopy = null;
			}
			else if(imgs[ii].getClass()==short[].class)
			{
				short[] sAry = (short[])imgs[ii];
				short[] sAryCopy = new short[sAry.length];
				for(int jj=0; jj<sAry.length; jj++)
					sAryCopy[jj] = sAry[jj];
				imgsCopy[ii] = sAryCopy;
				sAry = null;
				sAryCopy = null;
			}
			else if(imgs[ii].getClass()==byte[].class)
			{
				byte[] bAry = (byte[])imgs[ii];
				byte[] bAryCopy = new byte[bAry.length];
				for(int jj=0; jj<bAry.length; jj++)
					bAryCopy[jj] = bAry[jj];
				imgsCopy[ii] = bAryCopy;
				bAry = null;
				bAryCopy = null;
			}
			else if(imgs[ii].getClass()==String[].class)
			{
				String[] strAry = (String[])imgs[ii];
				String[] strAryCopy = new String[strAry.length];
				for(int jj=0; jj<strAry.length; jj++)
					strAryCopy[jj] = strAry[jj];
				imgsCopy[ii] = strAryCopy;
				strAry = null;
				strAryCopy = null;
			}
			else
				imgsCopy[ii] = imgs[ii];
		}
	}
	// Without crop, the result's slot 15 becomes zero margins, as in copyAndCrop.
	if(crop==false)
	{
		int[] supFrameRegion = new int[4];
		imgsCopy[15] = supFrameRegion;
		supFrameRegion = null;
	}
	else
	{
		int[] supFrameRegion = (int[])imgs[15];
		int left = supFrameRegion[0];
		int top = supFrameRegion[1];
		int right = supFrameRegion[2];
		int bottom = supFrameRegion[3];
		int newWidth = ((BufferedImage)imgsCopy[1]).getWidth() - left - top;
		int newHeight = ((BufferedImage)imgsCopy[1]).getHeight() - right - bottom;
		BufferedImage tempBufImg = ((BufferedImage)imgsCopy[1]).getSubimage(left, right, newWidth, newHeight);
		imgsCopy[1] = tempBufImg;
		supFrameRegion = null;
		tempBufImg = null;
	}
	return imgsCopy;
}

/**
 * Copies a frame record with slot 1 replaced by ImageTransforms.extractBand for the given band
 * index, then always trims the result by the input's slot-15 margins. BandSplitter calls it once
 * for each band index, from 0 up to the band count minus one.
 */
public static Object[] copyScaleAndCrop(Object[] imgs, int band)
{
	Object[] imgsCopy = new Object[imgs.length];
	for(int ii=0; ii<imgs.length; ii++)
	{
		if(ii==1)
			imgsCopy[ii] = ImageTransforms.extractBand((BufferedImage)imgs[1],band);
		else
		{
			if(imgs[ii]==null)
				continue;
			else if(imgs[ii].getClass()==double[].class)
			{
				double[] dAry = (double[])imgs[ii];
				double[] dAryCopy = new double[dAry.length];
				for(int jj=0; jj<dAry.length; jj++)
					dAryCopy[jj] = dAry[jj];
				imgsCopy[ii] = dAryCopy;
				dAry = null;
				dAryCopy = null;
			}
			else if(imgs[ii].getClass()==float[].class)
			{
				float[] fAry = (float[])imgs[ii];
				float[] fAryCopy = new float[fAry.length];
				for(int jj=0; jj<fAry.length; jj++)
					fAryCopy[jj] = fAry[jj];
				imgsCopy[ii] = fAryCopy;
				fAry = null;
				fAryCopy = null;
			}
			else if(imgs[ii].getClass()==int[].class)
			{
				int[] iAry = (int[])imgs[ii];
				int[] iAryCopy = new int[iAry.length];
				for(int jj=0; jj<iAry.length; jj++)
					iAryCopy[jj] = iAry[jj];
				imgsCopy[ii] = iAryCopy;
				iAry = null;
				iAryCopy = null;
			}
			else if(imgs[ii].getClass()==short[].class)
			{
				short[] sAry = (short[])imgs[ii];
				short[] sAryCopy = new short[sAry.length];
				for(int jj=0; jj<sAry.length; jj++)
					sAryCopy[jj] = sAry[jj];
				imgsCopy[ii] = sAryCopy;
				sAry = null;
				sAryCopy = null;
			}
			else if(imgs[ii].getClass()==byte[].class)
			{
				byte[] bAry = (byte[])imgs[ii];
				byte[] bAryCopy = new byte[bAry.length];
				for(int jj=0; jj<bAry.length; jj++)
					bAryCopy[jj] = bAry[jj];
				imgsCopy[ii] = bAryCopy;
				bAry = null;
				bAryCopy = null;
			}
			else if(imgs[ii].getClass()==String[].class)
			{
				String[] strAry = (String[])imgs[ii];
				String[] strAryCopy = new String[strAry.length];
				for(int jj=0; jj<strAry.length; jj++)
					strAryCopy[jj] = strAry[jj];
				imgsCopy[ii] = strAryCopy;
				strAry = null;
				strAryCopy = null;
			}
			else
				imgsCopy[ii] = imgs[ii];
		}
	}

	// There is no crop flag here, so slot 15 must hold an int[] with at least four entries. Zero
	// margins keep the band image at full size.
	int[] supFrameRegion = (int[])imgs[15];
	int left = supFrameRegion[0];
	int right = supFrameRegion[1];
	int top = supFrameRegion[2];
	int bottom = supFrameRegion[3];
	int newWidth = ((BufferedImage)imgsCopy[1]).getWidth() - left - right;
	int newHeight = ((BufferedImage)imgsCopy[1]).getHeight() - top - bottom;
	BufferedImage tempBufImg = ((BufferedImage)imgsCopy[1]).getSubimage(left, top, newWidth, newHeight);
	imgsCopy[1] = tempBufImg;
	supFrameRegion = null;
	tempBufImg = null;
	return imgsCopy;
}

/**
 * Copies a frame record with slot 1 rebuilt by ImageTransforms.averageBands from nRows, nCols and
 * a scale factor, then trims the new image by the input's margins.
 */
public static Object[] copyResizedAndCrop(Object[] imgs, int nRows, int nCols)
{
	Object[] imgsCopy = new Object[imgs.length];
	// The scale factor is computed once, before the loop, by passing the whole input record rather
	// than only slot 1 to Statistics.maxPixelValue.
	double scaleFactor = Statistics.maxPixelValue(imgs);
	for(int ii=0; ii<imgs.length; ii++)
	{
		if(ii==1)
			imgsCopy[ii] = ImageTransforms.averageBands((BufferedImage)imgs[1],nRows,nCols,scaleFactor);
		else
		{
			if(imgs[ii]==null)
				continue;
			else if(imgs[ii].getClass()==double[].class)
			{
				double[] dAry = (double[])imgs[ii];
				double[] dAryCopy = new double[dAry.length];
				for(int jj=0; jj<dAry.length; jj++)
					dAryCopy[jj] = dAry[jj];
				imgsCopy[ii] = dAryCopy;
				dAry = null;
				dAryCopy = null;
			}
			else if(imgs[ii].getClass()==float[].class)
			{
				float[] fAry = (float[])imgs[ii];
				float[] fAryCopy = new float[fAry.length];
				for(int jj=0; jj<fAry.length; jj++)
					fAryCopy[jj] = fAry[jj];
				imgsCopy[ii] = fAryCopy;
				fAry = null;
				fAryCopy = null;
			}
			else if(imgs[ii].getClass()==int[].class)
			{
				int[] iAry = (int[])imgs[ii];
				int[] iAryCopy = new int[iAry.length];
				for(int jj=0; jj<iAry.length; jj++)
					iAryCopy[jj] = iAry[jj];
				imgsCopy[ii] = iAryCopy;
				iAry = null;
				iAryCopy = null;
			}
			else if(imgs[ii].getClass()==short[].class)
			{
				short[] sAry = (short[])imgs[ii];
				short[] sAryCopy = new short[sAry.length];
				for(int jj=0; jj<sAry.length; jj++)
					sAryCopy[jj] = sAry[jj];
				imgsCopy[ii] = sAryCopy;
				sAry = null;
				sAryCopy = null;
			}
			else if(imgs[ii].getClass()==byte[].class)
			{
				byte[] bAry = (byte[])imgs[ii];
				byte[] bAryCopy = new byte[bAry.length];
				for(int jj=0; jj<bAry.length; jj++)
					bAryCopy[jj] = bAry[jj];
				imgsCopy[ii] = bAryCopy;
				bAry = null;
				bAryCopy = null;
			}
			else if(imgs[ii].getClass()==String[].class)
			{
				String[] strAry = (String[])imgs[ii];
				String[] strAryCopy = new String[strAry.length];
				for(int jj=0; jj<strAry.length; jj++)
					strAryCopy[jj] = strAry[jj];
				imgsCopy[ii] = strAryCopy;
				strAry = null;
				strAryCopy = null;
			}
			else
				imgsCopy[ii] = imgs[ii];
		}
	}
	
		// The margins are subtracted from the size of the image that averageBands returned, not
		// from the input image, so they must fit inside that new size.
		int[] supFrameRegion = (int[])imgs[15];
		int left = supFrameRegion[0];
		int right = supFrameRegion[1];
		int top = supFrameRegion[2];
		int bottom = supFrameRegion[3];
		int newWidth = ((BufferedImage)imgsCopy[1]).getWidth() - left - right;
		int newHeight = ((BufferedImage)imgsCopy[1]).getHeight() - top - bottom;
		BufferedImage tempBufImg = ((BufferedImage)imgsCopy[1]).getSubimage(left, top, newWidth, newHeight);
		imgsCopy[1] = tempBufImg;
		supFrameRegion = null;
		tempBufImg = null;
	
	return imgsCopy;
}

/**
 * Copies a frame record with slot 1 produced by ImageTransforms.crop from nRows, nCols, row and
 * col, then sets zero margins in slot 15 instead of trimming.
 */
public static Object[] copyWithRegionReset(Object[] imgs, int nRows, int nCols, int row, int col)
{
	Object[] imgsCopy = new Object[imgs.length];
	for(int ii=0; ii<imgs.length; ii++)
	{
		if(ii==1)
			imgsCopy[ii] = ImageTransforms.crop((BufferedImage)imgs[1],nRows,nCols,row,col);
		else
		{
			if(imgs[ii]==null)
				continue;
			else if(imgs[ii].getClass()==double[].class)
			{
				double[] dAry = (double[])imgs[ii];
				double[] dAryCopy = new double[dAry.length];
				for(int jj=0; jj<dAry.length; jj++)
					dAryCopy[jj] = dAry[jj];
				imgsCopy[ii] = dAryCopy;
				dAry = null;
				dAryCopy = null;
			}
			else if(imgs[ii].getClass()==float[].class)
			{
				float[] fAry = (float[])imgs[ii];
				float[] fAryCopy = new float[fAry.length];
				for(int jj=0; jj<fAry.length; jj++)
					fAryCopy[jj] = fAry[jj];
				imgsCopy[ii] = fAryCopy;
				fAry = null;
				fAryCopy = null;
			}
			else if(imgs[ii].getClass()==int[].class)
			{
				int[] iAry = (int[])imgs[ii];
				int[] iAryCopy = new int[iAry.length];
				for(int jj=0; jj<iAry.length; jj++)
					iAryCopy[jj] = iAry[jj];
				imgsCopy[ii] = iAryCopy;
				iAry = null;
				iAryCopy = null;
			}
			else if(imgs[ii].getClass()==short[].class)
			{
				short[] sAry = (short[])imgs[ii];
				short[] sAryCopy = new short[sAry.length];
				for(int jj=0; jj<sAry.length; jj++)
					sAryCopy[jj] = sAry[jj];
				imgsCopy[ii] = sAryCopy;
				sAry = null;
				sAryCopy = null;
			}
			else if(imgs[ii].getClass()==byte[].class)
			{
				byte[] bAry = (byte[])imgs[ii];
				byte[] bAryCopy = new byte[bAry.length];
				for(int jj=0; jj<bAry.length; jj++)
					bAryCopy[jj] = bAry[jj];
				imgsCopy[ii] = bAryCopy;
				bAry = null;
				bAryCopy = null;
			}
			else if(imgs[ii].getClass()==String[].class)
			{
				String[] strAry = (String[])imgs[ii];
				String[] strAryCopy = new String[strAry.length];
				for(int jj=0; jj<strAry.length; jj++)
					strAryCopy[jj] = strAry[jj];
				imgsCopy[ii] = strAryCopy;
				strAry = null;
				strAryCopy = null;
			}
			else
				imgsCopy[ii] = imgs[ii];
		}
	}
	
	// The margins the loop copied are overwritten with zeros, so slot 15 in the result no longer
	// matches the input's.
	int[] supFrameRegion = new int[4];
	imgsCopy[15] = supFrameRegion;
	supFrameRegion = null;
	return imgsCopy;
}

/**
 * Copies a frame record with slot 1 rebuilt by ImageTransforms.toGrayscale, using a scale factor
 * that Statistics.maxPixelValue takes from the whole record. It then trims the new image by the
 * input's margins on every call.
 */
public static Object[] copyAutoScaledAndCrop(Object[] imgs)
{
	Object[] imgsCopy = new Object[imgs.length];
	double scaleFactor = Statistics.maxPixelValue(imgs);
	for(int ii=0; ii<imgs.length; ii++)
	{
		if(ii==1)
			imgsCopy[ii] = ImageTransforms.toGrayscale((BufferedImage)imgs[1], scaleFactor);
		else
		{
			if(imgs[ii]==null)
				continue;
			else if(imgs[ii].getClass()==double[].class)
			{
				double[] dAry = (double[])imgs[ii];
				double[] dAryCopy = new double[dAry.length];
				for(int jj=0; jj<dAry.length; jj++)
					dAryCopy[jj] = dAry[jj];
				imgsCopy[ii] = dAryCopy;
				dAry = null;
				dAryCopy = null;
			}
			else if(imgs[ii].getClass()==float[].class)
			{
				float[] fAry = (float[])imgs[ii];
				float[] fAryCopy = new float[fAry.length];
				for(int jj=0; jj<fAry.length; jj++)
					fAryCopy[jj] = fAry[jj];
				imgsCopy[ii] = fAryCopy;
				fAry = null;
				fAryCopy = null;
			}
			else if(imgs[ii].getClass()==int[].class)
			{
				int[] iAry = (int[])imgs[ii];
				int[] iAryCopy = new int[iAry.length];
				for(int jj=0; jj<iAry.length; jj++)
					iAryCopy[jj] = iAry[jj];
				imgsCopy[ii] = iAryCopy;
				iAry = null;
				iAryCopy = null;
			}
			else if(imgs[ii].getClass()==short[].class)
			{
				short[] sAry = (short[])imgs[ii];
				short[] sAryCopy = new short[sAry.length];
				for(int jj=0; jj<sAry.length; jj++)
					sAryCopy[jj] = sAry[jj];
				imgsCopy[ii] = sAryCopy;
				sAry = null;
				sAryCopy = null;
			}
			else if(imgs[ii].getClass()==byte[].class)
			{
				byte[] bAry = (byte[])imgs[ii];
				byte[] bAryCopy = new byte[bAry.length];
				for(int jj=0; jj<bAry.length; jj++)
					bAryCopy[jj] = bAry[jj];
				imgsCopy[ii] = bAryCopy;
				bAry = null;
				bAryCopy = null;
			}
			else if(imgs[ii].getClass()==String[].class)
			{
				String[] strAry = (String[])imgs[ii];
				String[] strAryCopy = new String[strAry.length];
				for(int jj=0; jj<strAry.length; jj++)
					strAryCopy[jj] = strAry[jj];
				imgsCopy[ii] = strAryCopy;
				strAry = null;
				strAryCopy = null;
			}
			else
				imgsCopy[ii] = imgs[ii];
		}
	}
	
		// Like copyScaleAndCrop, this always crops, so slot 15 must hold an int[] with at least
		// four entries.
		int[] supFrameRegion = (int[])imgs[15];
		int left = supFrameRegion[0];
		int right = supFrameRegion[1];
		int top = supFrameRegion[2];
		int bottom = supFrameRegion[3];
		int newWidth = ((BufferedImage)imgsCopy[1]).getWidth() - left - right;
		int newHeight = ((BufferedImage)imgsCopy[1]).getHeight() - top - bottom;
		BufferedImage tempBufImg = ((BufferedImage)imgsCopy[1]).getSubimage(left, top, newWidth, newHeight);
		imgsCopy[1] = tempBufImg;
		supFrameRegion = null;
		tempBufImg = null;
	
	return imgsCopy;
}









/**
 * Has the same body as copyAndCrop: createLike builds slot 1, then crop decides between zero
 * margins and a trim by the input's left, right, top and bottom margins.
 */
public static Object[] copyAndCropAlt(Object[] imgs, boolean crop)
{
	Object[] imgsCopy = new Object[imgs.length];
	for(int ii=0; ii<imgs.length; ii++)
	{
		if(ii==1)
			imgsCopy[ii] = ImageTransforms.createLike((BufferedImage)imgs[1],crop);
		else
		{
			if(imgs[ii]==null)
				continue;
			else if(imgs[ii].getClass()==double[].class)
			{
				double[] dAry = (double[])imgs[ii];
				double[] dAryCopy = new double[dAry.length];
				for(int jj=0; jj<dAry.length; jj++)
					dAryCopy[jj] = dAry[jj];
				imgsCopy[ii] = dAryCopy;
				dAry = null;
				dAryCopy = null;
			}
			else if(imgs[ii].getClass()==float[].class)
			{
				float[] fAry = (float[])imgs[ii];
				float[] fAryCopy = new float[fAry.length];
				for(int jj=0; jj<fAry.length; jj++)
					fAryCopy[jj] = fAry[jj];
				imgsCopy[ii] = fAryCopy;
				fAry = null;
				fAryCopy = null;
			}
			else if(imgs[ii].getClass()==int[].class)
			{
				int[] iAry = (int[])imgs[ii];
				int[] iAryCopy = new int[iAry.length];
				for(int jj=0; jj<iAry.length; jj++)
					iAryCopy[jj] = iAry[jj];
				imgsCopy[ii] = iAryCopy;
				iAry = null;
				iAryCopy = null;
			}
			else if(imgs[ii].getClass()==short[].class)
			{
				short[] sAry = (short[])imgs[ii];
				short[] sAryCopy = new short[sAry.length];
				for(int jj=0; jj<sAry.length; jj++)
					sAryCopy[jj] = sAry[jj];
				imgsCopy[ii] = sAryCopy;
				sAry = null;
				sAryCopy = null;
			}
			else if(imgs[ii].getClass()==byte[].class)
			{
				byte[] bAry = (byte[])imgs[ii];
				byte[] bAryCopy = new byte[bAry.length];
				for(int jj=0; jj<bAry.length; jj++)
					bAryCopy[jj] = bAry[jj];
				imgsCopy[ii] = bAryCopy;
				bAry = null;
				bAryCopy = null;
			}
			else if(imgs[ii].getClass()==String[].class)
			{
				String[] strAry = (String[])imgs[ii];
				String[] strAryCopy = new String[strAry.length];
				for(int jj=0; jj<strAry.length; jj++)
					strAryCopy[jj] = strAry[jj];
				imgsCopy[ii] = strAryCopy;
				strAry = null;
				strAryCopy = null;
			}
			else
				imgsCopy[ii] = imgs[ii];
		}
	}

	// The crop-false path writes zero margins and leaves the new image at its full size.
	if(crop==false)
	{
		int[] supFrameRegion = new int[4];
		imgsCopy[15] = supFrameRegion;
		supFrameRegion = null;
	}
	else
	{
		int[] supFrameRegion = (int[])imgs[15];
		int left = supFrameRegion[0];
		int right = supFrameRegion[1];
		int top = supFrameRegion[2];
		int bottom = supFrameRegion[3];
		// With a 100x50 image and margins {0, 0, 0, 0}, the subimage is the full 100x50 area at
		// (0, 0).
		int newWidth = ((BufferedImage)imgsCopy[1]).getWidth() - left - right;
		int newHeight = ((BufferedImage)imgsCopy[1]).getHeight() - top - bottom;
		BufferedImage tempBufImg = ((BufferedImage)imgsCopy[1]).getSubimage(left, top, newWidth, newHeight);
		imgsCopy[1] = tempBufImg;
		supFrameRegion = null;
		tempBufImg = null;
	}
	return imgsCopy;
}

/**
 * Copies a frame record with slot 1 built by ImageTransforms.createSized from nRows and nCols, and
 * writes zero margins to slot 15 without trimming.
 */
public static Object[] copyAndResetRect(Object[] imgs, int nRows, int nCols)
{
	Object[] imgsCopy = new Object[imgs.length];
	for(int ii=0; ii<imgs.length; ii++)
	{
		if(ii==1)
			imgsCopy[ii] = ImageTransforms.createSized((BufferedImage)imgs[1],nRows,nCols);
		else
		{
			if(imgs[ii]==null)
				continue;
			else if(imgs[ii].getClass()==double[].class)
			{
				double[] dAry = (double[])imgs[ii];
				double[] dAryCopy = new double[dAry.length];
				for(int jj=0; jj<dAry.length; jj++)
					dAryCopy[jj] = dAry[jj];
				imgsCopy[ii] = dAryCopy;
				dAry = null;
				dAryCopy = null;
			}
			else if(imgs[ii].getClass()==float[].class)
			{
				float[] fAry = (float[])imgs[ii];
				float[] fAryCopy = new float[fAry.length];
				for(int jj=0; jj<fAry.length; jj++)
					fAryCopy[jj] = fAry[jj];
				imgsCopy[ii] = fAryCopy;
				fAry = null;
				fAryCopy = null;
			}
			else if(imgs[ii].getClass()==int[].class)
			{
				int[] iAry = (int[])imgs[ii];
				int[] iAryCopy = new int[iAry.length];
				for(int jj=0; jj<iAry.length; jj++)
					iAryCopy[jj] = iAry[jj];
				imgsCopy[ii] = iAryCopy;
				iAry = null;
				iAryCopy = null;
			}
			else if(imgs[ii].getClass()==short[].class)
			{
				short[] sAry = (short[])imgs[ii];
				short[] sAryCopy = new short[sAry.length];
				for(int jj=0; jj<sAry.length; jj++)
					sAryCopy[jj] = sAry[jj];
				imgsCopy[ii] = sAryCopy;
				sAry = null;
				sAryCopy = null;
			}
			else if(imgs[ii].getClass()==byte[].class)
			{
				byte[] bAry = (byte[])imgs[ii];
				byte[] bAryCopy = new byte[bAry.length];
				for(int jj=0; jj<bAry.length; jj++)
					bAryCopy[jj] = bAry[jj];
				imgsCopy[ii] = bAryCopy;
				bAry = null;
				bAryCopy = null;
			}
			else if(imgs[ii].getClass()==String[].class)
			{
				String[] strAry = (String[])imgs[ii];
				String[] strAryCopy = new String[strAry.length];
				for(int jj=0; jj<strAry.length; jj++)
					strAryCopy[jj] = strAry[jj];
				imgsCopy[ii] = strAryCopy;
				strAry = null;
				strAryCopy = null;
			}
			else
				imgsCopy[ii] = imgs[ii];
		}
	}
	
	// Zero margins must be written after the loop, because the loop has already stored a copy of
	// the input's slot 15 there. This write requires imgs.length of at least 16.
	int[] supFrameRegion = new int[4];
	imgsCopy[15] = supFrameRegion;
	supFrameRegion = null;
	return imgsCopy;
}

}
