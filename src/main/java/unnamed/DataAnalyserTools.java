package unnamed;

import talbeVik.ConsolePanel;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared static work arrays and sampling-region layout; the static state makes these calls
 * unsuitable for parallel callers with different sizes.
 */
public class DataAnalyserTools
{
	/*
	 * Variables being used as memory blocks: the budget is an eighth of the heap.
	 */
	public static long memoryBudget = Runtime.getRuntime().maxMemory() / 8;

	private static int lastSizeA = -1, lastSizeB = -1, lastSizeC = -1;

	protected static double[][][] analysisBlocks, secondaryBlocks;

	/*
	 * Allocate analytical memory blocks: 
	 */
	public static int allocateBlocks(int sizeA, int sizeB, int sizeC, boolean allocateSecondary)
	{
		// Workers fit the budget at 16 bytes per cell, e.g. 1 GiB over 16*64*64*16 bytes gives
		// 1024 workers; the size product is computed in long arithmetic.
		int maxWorkersAvail = (int) (memoryBudget / ((long) 2 * 8 * sizeA * sizeB * sizeC)), realAvailCores = maxWorkersAvail;

		/*
		 * It is desired not to re-instantiate arrays, but if they were not constructed at all, then instantiate them now.
		 */
		if (analysisBlocks == null | (allocateSecondary ? secondaryBlocks == null : false))
		{
			// Each worker gets sizeC planes of sizeA*sizeB doubles; secondary planes are left
			// unallocated for callers to fill.
			analysisBlocks = new double[realAvailCores][sizeC][sizeA * sizeB];
			if (allocateSecondary)
				//allocate secondary analytical engine
				secondaryBlocks = new double[realAvailCores][sizeC][];
			else
				//not allocated

				secondaryBlocks = null;

			// Reported size in MB uses int arithmetic and the same 16-byte factor as the budget.
			ConsolePanel.writeLine("DATA ANALYSER TOOLS: instantiated multi-core analytical memory blocks, size " + (realAvailCores * sizeC * sizeA * sizeB * 8 * 2) / 1048576 + "  MBs ");

		} else if (sizeA != lastSizeA || sizeB != lastSizeB || sizeC != lastSizeC)
		{
			/*
			 * OK arrays are 1) not NULL pointers, 2) and sizes have changed
			 * 
			 * try to re-instantiate with new dimensions after flushing the old ones
			 */

			analysisBlocks = null;
			secondaryBlocks = null;
			// Reallocation happens only when a dimension changes; a changed worker count alone
			// keeps the old arrays.
			analysisBlocks = new double[realAvailCores][sizeC][sizeA * sizeB];

			if (allocateSecondary)
				//allocate secondary analytical engine
				secondaryBlocks = new double[realAvailCores][sizeC][];
			else
				//not allocated
				secondaryBlocks = null;

			ConsolePanel.writeLine("DATA ANALYSER TOOLS: re-instantiated multi-core analytical memory blocks, size " + (realAvailCores * sizeC * sizeA * sizeB * 8 * 2) / 1048576 + "  MBs ");
		}

		/* 
		 * End of array's instantiation
		 */

		if (sizeA != lastSizeA)
			lastSizeA = sizeA;
		if (sizeB != lastSizeB)
			lastSizeB = sizeB;
		if (sizeC != lastSizeC)
			lastSizeC = sizeC;

		// Callers must use this count, not a core count, to index the blocks.
		return realAvailCores;

	}

	/**
	 * Drops both references so the memory can be collected; the next allocateBlocks call rebuilds
	 * them.
	 */
	public static void releaseBlocks()
	{
		/*
		 * release all numbers from memory
		 */
		analysisBlocks = null;
		secondaryBlocks = null;
	}

	/*
	 * Compute now sampling image regions
	 */
	public static Object[] computeSampleRegions(int width, int height, int imgBorderSkip, int stride, boolean useBorderSkip)
	{
		// Holds the regions array, the region counts in x and y, and the region width and height,
		// in that order.
		Object[] container = new Object[5];
		int[][] regionPositions; //x from [0] to [1], and y from [2] to [3]

		int initMargin = 0; //border margin
		if (useBorderSkip)
		{
			// Margin is 1/16 of the width with a floor of 64, e.g. 2048 gives 128; images below
			// 512 on either side get none.
			initMargin = width / 16; // 1/16 is default
			if (initMargin < 64)
				initMargin = 64;
			if (width < 512 | height < 512)
				initMargin = 0; //no border margin for tiny images

		}

		// Zero or negative block size falls back to 128, which also prevents division by zero
		// below.
		if (imgBorderSkip <= 0)
			imgBorderSkip = 128; //default sampling size when not specified

		/*
		 * parity for stride: an odd stride is made even
		 */
		if (stride >= 1)
			if ((stride & 1) != 0)
				stride++;

		// For a 4000-wide image with margin 250 and block 128, (4000-500)/128 gives 27 columns.
		int blockWidth = imgBorderSkip, blockHeight = imgBorderSkip, sampleSizeX = (width - initMargin * 2) / blockWidth, sampleSizeY = (height - initMargin * 2) / blockHeight, regionWidth, regionHeight;

		if (sampleSizeX <= 0)
			sampleSizeX = 1;
		// Counts are forced odd so a region sits at the center; 26 becomes 27.
		if ((sampleSizeX & 1) == 0)
			sampleSizeX++; //parity

		if (sampleSizeY <= 0)
			sampleSizeY = 1;
		if ((sampleSizeY & 1) == 0)
			sampleSizeY++; //parity

		// Regions are sized by integer division, e.g. 3500/27 = 129, so the far edge keeps a
		// remainder handled below.
		regionWidth = (width - initMargin * 2) / sampleSizeX;
		regionHeight = (height - initMargin * 2) / sampleSizeY;

		/*
		 * Normalize sizes so that whole image is actually re-sampled
		 */

		boolean correctSurplus = false, correctSurplusY = false, repeatLoop = true;

		// Without a margin the whole image must be covered, so counts grow until the leftover is
		// under half a region, or the last region is stretched.
		if (!useBorderSkip)
		{
			while (repeatLoop)
			{
				/*
				 * Loop after correction
				 */
				int sup = ((width - 1) - (regionWidth * sampleSizeX));
				repeatLoop = false;

				if (sup > regionWidth)
				{
					/*
					 * correct upwards
					 */
					repeatLoop = true;
					sampleSizeX++;

				} else if (sup <= regionWidth && sup >= (regionWidth / 2))
					sampleSizeX++;
				else
					correctSurplus = true;

			} //end loop

			repeatLoop = true;

			while (repeatLoop)
			{
				/*
				 * The same for y
				 */
				int sup = ((height - 1) - (regionHeight * sampleSizeY));
				repeatLoop = false;

				if (sup > regionHeight)
				{
					/*
					 * correct upwards
					 */

					repeatLoop = true;
					sampleSizeY++;

				} else if (sup <= regionHeight && sup >= (regionHeight / 2))
					sampleSizeY++;
				else
					correctSurplusY = true;

			} //end loop

			// Prints only; the regions are still returned.
			if (((width - 1) - (regionWidth * sampleSizeX)) >= regionWidth | ((height - 1) - (regionHeight * sampleSizeY)) >= regionHeight)
				System.out.println("ERROR occurs for LNC rejecter and LNC, not whole image is sampled");

		} //end of normalization

		//now store regions
		int regionsCount = sampleSizeY * sampleSizeX;
		regionPositions = new int[regionsCount][4];

		for (int b = 0; b < sampleSizeY; b++)
		{
			int base = b * sampleSizeX; //index of the first region in this row

			for (int a = 0; a < sampleSizeX; a++)
			{
				int sub = a + base;
				regionPositions[sub][0] = initMargin + a * regionWidth;

				// Only the last column or row is stretched to the image edge when the leftover was
				// small.
				if (correctSurplus && a == sampleSizeX - 1)
					regionPositions[sub][1] = (width - 1);
				else
					regionPositions[sub][1] = initMargin + a * regionWidth + regionWidth;

				// Ends are clamped to the last pixel because added regions can run past the image.
				if (regionPositions[sub][1] > width - 1)
					regionPositions[sub][1] = width - 1;

				regionPositions[sub][2] = initMargin + b * regionHeight;

				if (correctSurplusY && b == sampleSizeY - 1)
					regionPositions[sub][3] = (height - 1);
				else
					regionPositions[sub][3] = initMargin + b * regionHeight + regionHeight;

				if (regionPositions[sub][3] > height - 1)
					regionPositions[sub][3] = height - 1;

			}
		}

		// Thinning needs more than 25 regions; stride shrinks by 2 until at least 64 regions
		// remain, and a stride reaching zero keeps all of them.
		if (stride != 0 && regionPositions.length > 5 * 5)
		{
			while (regionsCount / stride < 64)
			{
				stride -= 2;
				if (stride <= 0)
				{
					break;
				}
			}

			if (stride > 0)
			{
				List<int[]> listx = new ArrayList<int[]>();
				// Takes every stride-th region in row-major order, so picks can fall on different
				// columns in each row.
				for (int a = 0; a < regionsCount; a += stride)
				{
					int[] buf = new int[4];
					buf[0] = regionPositions[a][0];
					buf[1] = regionPositions[a][1];
					buf[2] = regionPositions[a][2];
					buf[3] = regionPositions[a][3];
					listx.add(buf);
					buf = null;
				}

				int[][] buffFs = new int[listx.size()][4];
				for (int a = 0; a < listx.size(); a++)
				{
					buffFs[a] = listx.get(a);
				}

				listx = null;
				regionPositions = buffFs;

				buffFs = null;
			}

		}

		container[0] = regionPositions; //assign computed regions to analyse
		container[1] = sampleSizeX;
		container[2] = sampleSizeY;
		container[3] = regionWidth;
		container[4] = regionHeight;

		regionPositions = null;
		return container;
	}

}
