/*
 * Normalizes raw colour-filter-array samples in place for one band of rows, as one of several
 * sub-workers that share an ImageNormalizer. The constructor fixes the row range.
 * normalizeInBackground then turns the parent's bayerPattern into four offsets within a 2x2 cell
 * and picks a branch from normalizationMode and rescale. That branch derives per-channel
 * coefficients from the parent's statistics arrays and rewrites every cell of its rows in
 * parentWorker.data through one ImageNormalizer helper. Sub-workers read the same statistics and
 * write to the same data array, so their row ranges must not overlap and each must start on an
 * even row.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * 
 *	<p>SubWorker for threaded normalization of CFA pixel data over a range of rows of the parent worker</p>
 */
class NormalizeCFAChannelWorker extends SwingWorker {
	// internal variables
	final ImageNormalizer parentWorker;
	
	/**
	 * The sub-worker covers rows [startRow, endRow). The constructor clamps endRow to the even part
	 * of height so the last partition cannot run past the image.
	 */
	int startRow, endRow, width, height;

	/**
	 * startRow is stored as given. Only endRow is limited, so the caller must supply an even start
	 * inside the image.
	 */
	public NormalizeCFAChannelWorker(ImageNormalizer parentWorker, int startRow, int endRow, int width, int height) {
		super();
		this.parentWorker = parentWorker;		
		this.width = width;
		this.height = height;
		this.startRow = startRow;
		this.endRow = endRow;
		// Example: height 7 gives a limit of 6, so an endRow of 8 becomes 6 and the unpaired last
		// row is never touched. With height 8 the limit is 8.
		if (this.endRow > this.height - this.height % 2) {
			this.endRow = this.height - this.height % 2;
		}
	}
	
	
	/**
	 * Rewrites parentWorker.data in place, one 2x2 CFA cell at a time. Rows and columns both
	 * step by two, so each iteration handles the cell whose top-left sample is (x, y). startRow
	 * must fall on a cell boundary for the offsets to match the pattern.
	 */
	protected Void normalizeInBackground() {
		// Each index is an offset from a cell's top-left sample. With a row-major layout, adding
		// width reaches the sample directly below.
		int indexA, indexB, indexC, indexD; 
		int rowEvenOffset, rowOddOffset;

		// Columns step by two from 0 while a full cell fits within width.
		int lastEvenCol = width - 1;

		if (isCancelled()) return null;
		setProgress(1);
		
		// offsets of the four samples inside a 2x2 CFA cell
		indexA = 0; indexB = 0; indexC = 0; indexD = 0;
		// In every supported pattern A lands on the red sample, B and C on the two greens, and D
		// on blue. A string that matches no pattern leaves all four offsets at 0, so every write
		// hits the top-left sample.
		if (parentWorker.bayerPattern.equals("RGGB")) {
			indexA = 0; 
			indexB = 1; 
			indexC = width; 
			indexD = width+1; 
		} else if (parentWorker.bayerPattern.equals("GBRG")) {
			// GBRG puts red in the lower-left corner, so A is width and the top-left green becomes
			// C.
			indexA = width; 
			indexB = width+1; 
			indexC = 0; 
			indexD = 1; 
		} else if (parentWorker.bayerPattern.equals("BGGR")) {
			// Example with width 6 and a cell at x=2, y=4: the base is 26, so A=33, B=32, C=27 and
			// D=26.
			indexA = width+1; 
			indexB = width; 
			indexC = 1; 
			indexD = 0; 
		} else if (parentWorker.bayerPattern.equals("GRBG")) {
			// GRBG has red at top right, so A is 1 and the greens sit at 0 and width+1.
			indexA = 1; 
			indexB = 0; 
			indexC = width+1; 
			indexD = width; 
		}

		if (isCancelled()) return null;
		setProgress(15);

		// A mode name matching no branch leaves the data unchanged, and the method still reports
		// 100.
		if(parentWorker.normalizationMode.equals(TalbeVik.normModeNames[0]) || parentWorker.normalizationMode.equals("noNorm")) {
			// No color normalization selected: channels are only amplified to the common maximum
			if (parentWorker.rescale == true) {
				// Only statistics[2] is read here. Without rescale this mode changes nothing.
				int ch2=2;

				// Each statistics entry is indexed 0 for A, 1 for the B and C samples, and 2
				// for D. B and C share index 1.
				double[] subpixelMatrix2 = parentWorker.statistics[ch2];

				// calculate max
				double maxValue = Statistics.max(subpixelMatrix2);

				// amplification coefficients for each channel
				float normCoeffKernelA = (float) (maxValue / subpixelMatrix2[0]);
				float normCoeffKernelB = (float) (maxValue / subpixelMatrix2[1]);
				// D divides by statistics[2][2]. A zero entry gives Infinity or NaN rather than an
				// exception, because the division is done in double.
				float normCoeffKernelC = (float) (maxValue / subpixelMatrix2[2]);

				// execute normalization
				for (int y = startRow; y < endRow; y += 2) {
					rowEvenOffset = width * y;
					// Example: width 6 visits x = 0, 2, 4, and width 5 visits x = 0, 2, leaving
					// the odd last column untouched.
					for (int x = 0; x < lastEvenCol; x += 2) {
						// Cancellation is checked once per cell. Cells already rewritten keep
						// their new values.
						if (isCancelled()) return null;
						// This offset is the index of the cell's top-left sample. The four pattern
						// offsets are added to it.
						rowOddOffset = x+rowEvenOffset;
						int pixelA = rowOddOffset + indexA;
						int pixelB = rowOddOffset + indexB;
						int pixelC = rowOddOffset + indexC;
						int pixelD = rowOddOffset + indexD;
						parentWorker.data[pixelA] = ImageNormalizer.scaleToMax(parentWorker.data[pixelA], normCoeffKernelA, parentWorker.maxValue);
						parentWorker.data[pixelB] = ImageNormalizer.scaleToMax(parentWorker.data[pixelB], normCoeffKernelB, parentWorker.maxValue);
						// Pixel C takes the B coefficient because both greens share statistics
						// index 1.
						parentWorker.data[pixelC] = ImageNormalizer.scaleToMax(parentWorker.data[pixelC], normCoeffKernelB, parentWorker.maxValue);
						parentWorker.data[pixelD] = ImageNormalizer.scaleToMax(parentWorker.data[pixelD], normCoeffKernelC, parentWorker.maxValue);
					}

					setProgress((int) (5 + 0.90*(y+1.00-startRow)/(endRow - startRow)));

					
				}
			
				// This drops only a local reference; the parent's statistics arrays are left
				// unchanged.
				subpixelMatrix2 = null;
				
			}
		} else if (parentWorker.normalizationMode.equals(TalbeVik.normModeNames[1])) {
			// offset normalization
			if (parentWorker.rescale == false) {
				int ch0=0, ch2=2;

				double[] subpixelMatrix0 = parentWorker.statistics[ch0];
				double[] subpixelMatrix2 = parentWorker.statistics[ch2];

				// subtractive base deltas for each channel
				float normBaseDeltaKernelA = (float) (-subpixelMatrix2[0] + subpixelMatrix0[0]);
				// Each delta is statistics[0][k] minus statistics[2][k]. Example: 120 and 100 give
				// a delta of 20 for that channel.
				float normBaseDeltaKernelB = (float) (-subpixelMatrix2[1] + subpixelMatrix0[1]);
				float normBaseDeltaKernelC = (float) (-subpixelMatrix2[2] + subpixelMatrix0[2]);

				for (int y = startRow; y < endRow; y += 2) {
					rowEvenOffset = width * y;
					for (int x = 0; x < lastEvenCol; x += 2) {
						if (isCancelled()) return null;
						rowOddOffset = x+rowEvenOffset;
						int pixelA = rowOddOffset + indexA;
						int pixelB = rowOddOffset + indexB;
						int pixelC = rowOddOffset + indexC;
						int pixelD = rowOddOffset + indexD;
						// offsetPixel receives the delta and parentWorker.maxValue as the ceiling
						// for the stored sample.
						parentWorker.data[pixelA] = ImageNormalizer.offsetPixel(parentWorker.data[pixelA], normBaseDeltaKernelA, parentWorker.maxValue);
						parentWorker.data[pixelB] = ImageNormalizer.offsetPixel(parentWorker.data[pixelB], normBaseDeltaKernelB, parentWorker.maxValue);
						parentWorker.data[pixelC] = ImageNormalizer.offsetPixel(parentWorker.data[pixelC], normBaseDeltaKernelB, parentWorker.maxValue);
						parentWorker.data[pixelD] = ImageNormalizer.offsetPixel(parentWorker.data[pixelD], normBaseDeltaKernelC, parentWorker.maxValue);
					}
					setProgress((int) (5 + 0.90*(y+1.00-startRow)/(endRow - startRow)));
				}
				
				subpixelMatrix0 = null;
				subpixelMatrix2 = null;
				
			} else if (parentWorker.rescale == true) {
				// This branch combines the deltas of the non-rescaled offset mode with a gain of
				// maxValue / statistics[0][k].
				int ch0=0, ch2=2;

				double[] subpixelMatrix0 = parentWorker.statistics[ch0];
				double[] subpixelMatrix2 = parentWorker.statistics[ch2];

				// calculate max
				double maxValue = Statistics.max(subpixelMatrix0);

				// subtractive base deltas and amplification coefficients for each channel
				float normBaseDeltaKernelA = (float) (-subpixelMatrix2[0] + subpixelMatrix0[0]);
				// The amplification divides by the same statistics[0] entry that the maximum
				// was taken from, so the largest channel gets 1.
				float normCoeffKernelA = (float) (maxValue / subpixelMatrix0[0]);
				float normBaseDeltaKernelB = (float) (-subpixelMatrix2[1] + subpixelMatrix0[1]);
				// Example: with statistics[0] = {200, 400, 100} and a maxValue of 400, the gains
				// are 2, 1 and 4.
				float normCoeffKernelB = (float) (maxValue / subpixelMatrix0[1]);
				float normBaseDeltaKernelC = (float) (-subpixelMatrix2[2] + subpixelMatrix0[2]);
				float normCoeffKernelC = (float) (maxValue / subpixelMatrix0[2]);

				for (int y = startRow; y < endRow; y += 2) {
					rowEvenOffset = width * y;
					for (int x = 0; x < lastEvenCol; x += 2) {
						if (isCancelled()) return null;
						rowOddOffset = x+rowEvenOffset;
						int pixelA = rowOddOffset + indexA;
						int pixelB = rowOddOffset + indexB;
						int pixelC = rowOddOffset + indexC;
						int pixelD = rowOddOffset + indexD;
						// Delta and gain are applied together in a single call, so each sample is
						// read and written once.
						parentWorker.data[pixelA] = ImageNormalizer.offsetAndScalePixel(parentWorker.data[pixelA], normBaseDeltaKernelA, normCoeffKernelA, parentWorker.maxValue);
						parentWorker.data[pixelB] = ImageNormalizer.offsetAndScalePixel(parentWorker.data[pixelB], normBaseDeltaKernelB, normCoeffKernelB, parentWorker.maxValue);
						parentWorker.data[pixelC] = ImageNormalizer.offsetAndScalePixel(parentWorker.data[pixelC], normBaseDeltaKernelB, normCoeffKernelB, parentWorker.maxValue);
						parentWorker.data[pixelD] = ImageNormalizer.offsetAndScalePixel(parentWorker.data[pixelD], normBaseDeltaKernelC, normCoeffKernelC, parentWorker.maxValue);
					}
					setProgress((int) (5 + 0.90*(y+1.00-startRow)/(endRow - startRow)));
				}
		
				subpixelMatrix0 = null;
				subpixelMatrix2 = null;
				
			}
		} else if (parentWorker.normalizationMode.equals(TalbeVik.normModeNames[2])) {
			// histogram minimum ratio normalization
			if (parentWorker.rescale == false) {
				int ch0=0, ch2=2;

				double[] subpixelMatrix0 = parentWorker.statistics[ch0];
				double[] subpixelMatrix2 = parentWorker.statistics[ch2];

				// scaling coefficients for each channel
				float normCoeffKernelA = (float) (subpixelMatrix0[0] / subpixelMatrix2[0]);
				// Each coefficient is statistics[0][k] / statistics[2][k]. Example: 150 over 100
				// gives 1.5.
				float normCoeffKernelB = (float) (subpixelMatrix0[1] / subpixelMatrix2[1]);
				float normCoeffKernelC = (float) (subpixelMatrix0[2] / subpixelMatrix2[2]);

				for (int y = startRow; y < endRow; y += 2) {
					rowEvenOffset = width * y;
					for (int x = 0; x < lastEvenCol; x += 2) {
						if (isCancelled()) return null;
						rowOddOffset = x+rowEvenOffset;
						int pixelA = rowOddOffset + indexA;
						int pixelB = rowOddOffset + indexB;
						int pixelC = rowOddOffset + indexC;
						int pixelD = rowOddOffset + indexD;
						// scalePixel gets the coefficient and maxValue as the ceiling. B and C
						// again share one coefficient.
						parentWorker.data[pixelA] = ImageNormalizer.scalePixel(parentWorker.data[pixelA], normCoeffKernelA, parentWorker.maxValue);
						parentWorker.data[pixelB] = ImageNormalizer.scalePixel(parentWorker.data[pixelB], normCoeffKernelB, parentWorker.maxValue);
						parentWorker.data[pixelC] = ImageNormalizer.scalePixel(parentWorker.data[pixelC], normCoeffKernelB, parentWorker.maxValue);
						parentWorker.data[pixelD] = ImageNormalizer.scalePixel(parentWorker.data[pixelD], normCoeffKernelC, parentWorker.maxValue);
					}
					setProgress((int) (5 + 0.90*(y+1.00-startRow)/(endRow - startRow)));
				}
		
				subpixelMatrix0 = null;
				subpixelMatrix2 = null;
				
			} else if (parentWorker.rescale == true) {
				int ch0=0, ch2=2;

				double[] subpixelMatrix0 = parentWorker.statistics[ch0];
				double[] subpixelMatrix2 = parentWorker.statistics[ch2];

				// calculate max
				double maxValue = Statistics.max(subpixelMatrix0);

				// scaling coefficients including amplification to the common maximum
				float normCoeffKernelA = (float) ((subpixelMatrix0[0] / subpixelMatrix2[0]) * (maxValue / subpixelMatrix0[0]));
				// Algebraically the product reduces to maxValue / statistics[2][k]. Example:
				// statistics[2][1] = 100 with maxValue 400 gives 4.
				float normCoeffKernelB = (float) ((subpixelMatrix0[1] / subpixelMatrix2[1]) * (maxValue / subpixelMatrix0[1]));
				float normCoeffKernelC = (float) ((subpixelMatrix0[2] / subpixelMatrix2[2]) * (maxValue / subpixelMatrix0[2]));

				for (int y = startRow; y < endRow; y += 2) {
					rowEvenOffset = width * y;
					for (int x = 0; x < lastEvenCol; x += 2) {
						if (isCancelled()) return null;
						rowOddOffset = x+rowEvenOffset;
						int pixelA = rowOddOffset + indexA;
						int pixelB = rowOddOffset + indexB;
						int pixelC = rowOddOffset + indexC;
						int pixelD = rowOddOffset + indexD;
						// The same scalePixel call is used as without rescale; only the
						// coefficients differ.
						parentWorker.data[pixelA] = ImageNormalizer.scalePixel(parentWorker.data[pixelA], normCoeffKernelA, parentWorker.maxValue);
						parentWorker.data[pixelB] = ImageNormalizer.scalePixel(parentWorker.data[pixelB], normCoeffKernelB, parentWorker.maxValue);
						parentWorker.data[pixelC] = ImageNormalizer.scalePixel(parentWorker.data[pixelC], normCoeffKernelB, parentWorker.maxValue);
						parentWorker.data[pixelD] = ImageNormalizer.scalePixel(parentWorker.data[pixelD], normCoeffKernelC, parentWorker.maxValue);
					}
					setProgress((int) (5 + 0.90*(y+1.00-startRow)/(endRow - startRow)));
				}
		
				subpixelMatrix0 = null;
				subpixelMatrix2 = null;
				
			}
		} else if (parentWorker.normalizationMode.equals(TalbeVik.normModeNames[3])) {
			// offset and histogram minimum normalization
			if (parentWorker.rescale == false) {
				// This mode reads all four statistics rows. Each entry k again covers A, B and C,
				// and D in turn.
				int ch0=0, ch1=1, ch2=2, ch3=3;

				double[] subpixelMatrix0 = parentWorker.statistics[ch0];
				double[] subpixelMatrix1 = parentWorker.statistics[ch1];
				double[] subpixelMatrix2 = parentWorker.statistics[ch2];
				double[] subpixelMatrix3 = parentWorker.statistics[ch3];

				// scaling coefficients and base levels for each channel
				float normCoeffKernelA = (float) (subpixelMatrix1[0] / subpixelMatrix3[0]);
				// The offset base comes from statistics[0] and the base level from statistics[2];
				// both go to rescaleBetweenLevels.
				float normBaseDeltaOffsetKernelA = (float) subpixelMatrix0[0];
				float normBaseDeltaKernelA = (float) subpixelMatrix2[0];

				// Example: statistics[1][1] = 600 and statistics[3][1] = 200 give a coefficient of
				// 3 for both greens.
				float normCoeffKernelB = (float) (subpixelMatrix1[1] / subpixelMatrix3[1]);
				float normBaseDeltaOffsetKernelB = (float) subpixelMatrix0[1];
				float normBaseDeltaKernelB = (float) subpixelMatrix2[1];

				float normCoeffKernelC = (float) (subpixelMatrix1[2] / subpixelMatrix3[2]);
				float normBaseDeltaOffsetKernelC = (float) subpixelMatrix0[2];
				float normBaseDeltaKernelC = (float) subpixelMatrix2[2];

				for (int y = startRow; y < endRow; y += 2) {
					rowEvenOffset = width * y;
					for (int x = 0; x < lastEvenCol; x += 2) {
						if (isCancelled()) return null;
						rowOddOffset = x+rowEvenOffset;
						int pixelA = rowOddOffset + indexA;
						int pixelB = rowOddOffset + indexB;
						int pixelC = rowOddOffset + indexC;
						int pixelD = rowOddOffset + indexD;
						// The argument order is coefficient, base level, offset base, then the
						// ceiling.
						parentWorker.data[pixelA] = ImageNormalizer.rescaleBetweenLevels(parentWorker.data[pixelA], normCoeffKernelA, normBaseDeltaKernelA, normBaseDeltaOffsetKernelA, parentWorker.maxValue);
						parentWorker.data[pixelB] = ImageNormalizer.rescaleBetweenLevels(parentWorker.data[pixelB], normCoeffKernelB, normBaseDeltaKernelB, normBaseDeltaOffsetKernelB, parentWorker.maxValue);
						parentWorker.data[pixelC] = ImageNormalizer.rescaleBetweenLevels(parentWorker.data[pixelC], normCoeffKernelB, normBaseDeltaKernelB, normBaseDeltaOffsetKernelB, parentWorker.maxValue);
						parentWorker.data[pixelD] = ImageNormalizer.rescaleBetweenLevels(parentWorker.data[pixelD], normCoeffKernelC, normBaseDeltaKernelC, normBaseDeltaOffsetKernelC, parentWorker.maxValue);
					}
					setProgress((int) (5 + 0.90*(y+1.00-startRow)/(endRow - startRow)));
				}
		
				subpixelMatrix0 = null;
				subpixelMatrix1 = null;
				subpixelMatrix2 = null;
				subpixelMatrix3 = null;
				
			} else if (parentWorker.rescale == true) {
				// Coefficients and both base levels match the non-rescaled branch above. An
				// amplification factor is added for each channel.
				int ch0=0, ch1= 1, ch2=2, ch3=3;

				double[] subpixelMatrix0 = parentWorker.statistics[ch0];
				double[] subpixelMatrix1 = parentWorker.statistics[ch1];
				double[] subpixelMatrix2 = parentWorker.statistics[ch2];
				double[] subpixelMatrix3 = parentWorker.statistics[ch3];

				// calculate max
				double maxValue = Statistics.max(subpixelMatrix0);

				// scaling coefficients, base levels and amplification coefficients for each channel
				float normCoeffKernelA = (float) (subpixelMatrix1[0] / subpixelMatrix3[0]);
				float normBaseDeltaOffsetKernelA = (float) subpixelMatrix0[0];
				// Extra gain brings each channel's statistics[0] level to the common maximum.
				// The largest channel gets 1.
				float normCoeffAmpKernelA = (float) (maxValue / subpixelMatrix0[0]);
				float normBaseDeltaKernelA = (float) subpixelMatrix2[0];

				float normCoeffKernelB = (float) (subpixelMatrix1[1] / subpixelMatrix3[1]);
				float normBaseDeltaOffsetKernelB = (float) subpixelMatrix0[1];
				// Example: with maxValue 400 and statistics[0][1] = 400, both greens get an
				// amplification of 1.
				float normCoeffAmpKernelB = (float) (maxValue / subpixelMatrix0[1]);
				float normBaseDeltaKernelB = (float) subpixelMatrix2[1];

				float normCoeffKernelC = (float) (subpixelMatrix1[2] / subpixelMatrix3[2]);
				float normBaseDeltaOffsetKernelC = (float) subpixelMatrix0[2];
				float normCoeffAmpKernelC = (float) (maxValue / subpixelMatrix0[2]);
				float normBaseDeltaKernelC = (float) subpixelMatrix2[2];

				for (int y = startRow; y < endRow; y += 2) {
					rowEvenOffset = width * y;
					for (int x = 0; x < lastEvenCol; x += 2) {
						if (isCancelled()) return null;
						rowOddOffset = x+rowEvenOffset;
						int pixelA = rowOddOffset + indexA;
						int pixelB = rowOddOffset + indexB;
						int pixelC = rowOddOffset + indexC;
						int pixelD = rowOddOffset + indexD;
						// The amplification is passed as a separate argument, before the ceiling.
						parentWorker.data[pixelA] = ImageNormalizer.rescaleBetweenLevelsAmplified(parentWorker.data[pixelA], normCoeffKernelA, normBaseDeltaKernelA, normBaseDeltaOffsetKernelA, normCoeffAmpKernelA, parentWorker.maxValue);
						parentWorker.data[pixelB] = ImageNormalizer.rescaleBetweenLevelsAmplified(parentWorker.data[pixelB], normCoeffKernelB, normBaseDeltaKernelB, normBaseDeltaOffsetKernelB, normCoeffAmpKernelB, parentWorker.maxValue);
						parentWorker.data[pixelC] = ImageNormalizer.rescaleBetweenLevelsAmplified(parentWorker.data[pixelC], normCoeffKernelB, normBaseDeltaKernelB, normBaseDeltaOffsetKernelB, normCoeffAmpKernelB, parentWorker.maxValue);
						parentWorker.data[pixelD] = ImageNormalizer.rescaleBetweenLevelsAmplified(parentWorker.data[pixelD], normCoeffKernelC, normBaseDeltaKernelC, normBaseDeltaOffsetKernelC, normCoeffAmpKernelC, parentWorker.maxValue);
					}
					setProgress((int) (5 + 0.90*(y+1.00-startRow)/(endRow - startRow)));
				}
		
				subpixelMatrix0 = null;
				subpixelMatrix1 = null;
				subpixelMatrix2 = null;
				subpixelMatrix3 = null;
				
			}
		} else if (parentWorker.normalizationMode.equals(TalbeVik.normModeNames[4])) {
			// histogram minimum ratio combined with offset and histogram minimum scaling
			if (parentWorker.rescale == false) {
				int ch0=0, ch1=1, ch2=2, ch3=3;

				double[] subpixelMatrix0 = parentWorker.statistics[ch0];
				double[] subpixelMatrix1 = parentWorker.statistics[ch1];
				double[] subpixelMatrix2 = parentWorker.statistics[ch2];
				double[] subpixelMatrix3 = parentWorker.statistics[ch3];

				// ratio coefficients, scaling coefficients and base levels for each channel
				float normRatioKernelA = (float) (subpixelMatrix0[0] / subpixelMatrix2[0]);
				// The coefficient is divided by that channel's ratio. Example: a ratio of 200/100
				// = 2 with 600/100 = 6 gives 3.
				float normCoeffKernelA = (float) (subpixelMatrix1[0] / subpixelMatrix3[0] / normRatioKernelA);
				float normBaseDeltaKernelA = (float) subpixelMatrix2[0];

				float normRatioKernelB = (float) (subpixelMatrix0[1] / subpixelMatrix2[1]);
				float normCoeffKernelB = (float) (subpixelMatrix1[1] / subpixelMatrix3[1] / normRatioKernelB);
				float normBaseDeltaKernelB = (float) subpixelMatrix2[1];

				float normRatioKernelC = (float) (subpixelMatrix0[2] / subpixelMatrix2[2]);
				float normCoeffKernelC = (float) (subpixelMatrix1[2] / subpixelMatrix3[2] / normRatioKernelC);
				float normBaseDeltaKernelC = (float) subpixelMatrix2[2];

				for (int y = startRow; y < endRow; y += 2) {
					rowEvenOffset = width * y;
					for (int x = 0; x < lastEvenCol; x += 2) {
						if (isCancelled()) return null;
						rowOddOffset = x+rowEvenOffset;
						int pixelA = rowOddOffset + indexA;
						int pixelB = rowOddOffset + indexB;
						int pixelC = rowOddOffset + indexC;
						int pixelD = rowOddOffset + indexD;
						// scaleHistMinNorm receives ratio, coefficient, base level and ceiling, in
						// that order.
						parentWorker.data[pixelA] = ImageNormalizer.scaleHistMinNorm(parentWorker.data[pixelA], normRatioKernelA, normCoeffKernelA, normBaseDeltaKernelA, parentWorker.maxValue);
						parentWorker.data[pixelB] = ImageNormalizer.scaleHistMinNorm(parentWorker.data[pixelB], normRatioKernelB, normCoeffKernelB, normBaseDeltaKernelB, parentWorker.maxValue);
						parentWorker.data[pixelC] = ImageNormalizer.scaleHistMinNorm(parentWorker.data[pixelC], normRatioKernelB, normCoeffKernelB, normBaseDeltaKernelB, parentWorker.maxValue);
						parentWorker.data[pixelD] = ImageNormalizer.scaleHistMinNorm(parentWorker.data[pixelD], normRatioKernelC, normCoeffKernelC, normBaseDeltaKernelC, parentWorker.maxValue);
					}
					setProgress((int) (5 + 0.90*(y+1.00-startRow)/(endRow - startRow)));
				}
		
				subpixelMatrix0 = null;
				subpixelMatrix1 = null;
				subpixelMatrix2 = null;
				subpixelMatrix3 = null;
				
			} else if (parentWorker.rescale == true) {
				// Unlike the other row loops, this branch's loop makes no progress calls.
				int ch0=0, ch1=1, ch2=2, ch3=3;

				double[] subpixelMatrix0 = parentWorker.statistics[ch0];
				double[] subpixelMatrix1 = parentWorker.statistics[ch1];
				double[] subpixelMatrix2 = parentWorker.statistics[ch2];
				double[] subpixelMatrix3 = parentWorker.statistics[ch3];

				// calculate Maximum
				double maxValue = Statistics.max(subpixelMatrix0);

				// ratio coefficients amplified to the common maximum, scaling coefficients and base levels for each channel
				float normRatioKernelA = (float) (subpixelMatrix0[0] / subpixelMatrix2[0]);
				float normCoeffKernelA = (float) (subpixelMatrix1[0] / subpixelMatrix3[0] / normRatioKernelA);
				// The ratio is multiplied by maxValue / statistics[0] so the amplification
				// rides on the ratio argument. The coefficient and base level are the same as
				// without amplification.
				float normAmpRatioKernelA = (float) (normRatioKernelA * (maxValue / subpixelMatrix0[0]));
				float normBaseDeltaKernelA = (float) subpixelMatrix2[0];

				float normRatioKernelB = (float) (subpixelMatrix0[1] / subpixelMatrix2[1]);
				float normCoeffKernelB = (float) (subpixelMatrix1[1] / subpixelMatrix3[1] / normRatioKernelB);
				// Example: a ratio of 2 with maxValue 400 and statistics[0][1] = 200 gives an
				// amplified ratio of 4, while the coefficient still uses the plain ratio.
				float normAmpRatioKernelB = (float) (normRatioKernelB * (maxValue / subpixelMatrix0[1]));
				float normBaseDeltaKernelB = (float) subpixelMatrix2[1];

				float normRatioKernelC = (float) (subpixelMatrix0[2] / subpixelMatrix2[2]);
				float normCoeffKernelC = (float) (subpixelMatrix1[2] / subpixelMatrix3[2] / normRatioKernelC);
				float normAmpRatioKernelC = (float) (normRatioKernelC * (maxValue / subpixelMatrix0[2]));
				float normBaseDeltaKernelC = (float) subpixelMatrix2[2];

				for (int y = startRow; y < endRow; y += 2) {
					rowEvenOffset = width * y;
					for (int x = 0; x < lastEvenCol; x += 2) {
						if (isCancelled()) return null;
						rowOddOffset = x+rowEvenOffset;
						int pixelA = rowOddOffset + indexA;
						int pixelB = rowOddOffset + indexB;
						int pixelC = rowOddOffset + indexC;
						int pixelD = rowOddOffset + indexD;
						// The amplified ratio takes the place of the plain ratio in the same
						// helper call.
						parentWorker.data[pixelA] = ImageNormalizer.scaleHistMinNorm(parentWorker.data[pixelA], normAmpRatioKernelA, normCoeffKernelA, normBaseDeltaKernelA, parentWorker.maxValue);
						parentWorker.data[pixelB] = ImageNormalizer.scaleHistMinNorm(parentWorker.data[pixelB], normAmpRatioKernelB, normCoeffKernelB, normBaseDeltaKernelB, parentWorker.maxValue);
						parentWorker.data[pixelC] = ImageNormalizer.scaleHistMinNorm(parentWorker.data[pixelC], normAmpRatioKernelB, normCoeffKernelB, normBaseDeltaKernelB, parentWorker.maxValue);
						parentWorker.data[pixelD] = ImageNormalizer.scaleHistMinNorm(parentWorker.data[pixelD], normAmpRatioKernelC, normCoeffKernelC, normBaseDeltaKernelC, parentWorker.maxValue);
					}
				}
		
				subpixelMatrix0 = null;
				subpixelMatrix1 = null;
				subpixelMatrix2 = null;
				subpixelMatrix3 = null;
			
			}
		}

		// Reached only when no cancellation check returned early.
		setProgress(100);

		return null;
	}

	@Override
	public void done() {
		// get rethrows a failure from the background run as ExecutionException. Interruption and
		// cancellation are ignored without a message.
		try {
			get();
		} catch (InterruptedException ex) {
		} catch (ExecutionException ex) {
			WorkerErrorDialog.showWorkerError(ex, new String("NormalizeCFAChannel"));
		} catch (CancellationException ex) {
		}
	}


	@Override
	protected Object doInBackground() {
		// The method's result is discarded; data is changed in place, so the worker itself returns
		// null.
		normalizeInBackground();
		return null;
	}
}
