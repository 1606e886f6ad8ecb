/*
 * Iterative outlier rejection for stacks of pixel values. Each public clip method picks a scheme
 * by comparing its method string with entries of TalbeVik.x or TalbeVik.z. It then repeatedly
 * computes a centre and a spread, drops values outside centre ± clipThreshold × spread, and
 * returns the surviving entries, or null when a step leaves none. Centres are medians (weighted in
 * the row forms) or a line fitted against sorted position; spreads are standard deviations or
 * scaled median absolute deviations from Statistics, optionally refined on clamped copies.
 * configure stores a grid and a correction table in static fields that the grid branches of
 * clipFloatRows read, so it must run before those branches, and every caller shares one
 * configuration. The filter helpers drop NaN and zero entries and run before clipping when
 * ignoreInvalidRows is set.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.Arrays;

import org.ejml.simple.SimpleMatrix;

public class SigmaClipper {
	/**
	 * Grid geometry copied from the int array in annInfo[0], in the order columns, rows, cell
	 * width, cell height, min x, min y, max x, max y; each stays zero until configure supplies it,
	 * and returns to zero on reset.
	 */
	private static int gridColumns, gridRows, cellWidth, cellHeight, minX, minY, maxX, maxY;
	/**
	 * Indexed [row][wave][2][cell] by the grid branches of clipFloatRows; only index 2 of the
	 * third level is read in this class.
	 */
	private static double[][][][] correctionTable;
	/**
	 * Indexed by wave and added to each corrected value after its table entry is subtracted.
	 */
	private static double[] offsets;
	
	/**
	 * Replaces the shared configuration: a null annInfo clears everything through reset, otherwise
	 * grid info and table are replaced only where their slot is non-null, so a null slot keeps the
	 * earlier value. offsets is always replaced by bgLevels, even a null one. annInfo needs at
	 * least two slots, holding an int[] of at least eight entries and a double[][][][]
	 * respectively, or the indexing and casts throw.
	 */
	public static void configure(Object[] annInfo, double[][] noiseFactors, double[] bgLevels) {
		if (annInfo != null) {		
			//Get annInfo
			if (annInfo[0] != null) { 
				int[] gridInfo = (int[]) annInfo[0];
				gridColumns = gridInfo[0];
				gridRows = gridInfo[1];
				cellWidth = gridInfo[2];
				cellHeight = gridInfo[3];
				minX = gridInfo[4];
				minY = gridInfo[5];
				maxX = gridInfo[6];
				maxY = gridInfo[7];
				gridInfo = null;
			}
					
			//Correction table
			if (annInfo[1] != null) { 
				correctionTable = (double[][][][]) annInfo[1];
			}
		
			offsets = bgLevels;
		} else {
			reset();
		}
	}
	
	/**
	 * After reset the grid branches of clipFloatRows need configure again before use, since
	 * cellWidth and cellHeight are zero and the table and offsets are null.
	 */
	public static void reset() {
		gridColumns = 0;
		gridRows = 0;
		cellWidth = 0;
		cellHeight = 0;
		minX = 0;
		minY = 0;
		maxX = 0;
		maxY = 0;
		correctionTable = null;
		offsets = null;
	}
	
	/**
	 * Clips rows whose column 0 is a value and column 1 a pixel ID and returns the kept rows, or
	 * null when filtering or clipping leaves none. The caller's clippedValuesAndPixelIDs comes
	 * back as passed when no branch matches or, in the non-grid branches, maxClipIterations is
	 * zero. A positive maxPixelsClipped caps how many rows one iteration may remove. Array clone
	 * is shallow, so returned rows can be the caller's own row arrays.
	 */
	public static float[][] clipFloatRows(String sigmaClipMethod, float[][] valuesAndPixelIDs, int maxClipIterations, double clipThreshold, int maxPixelsClipped, boolean useSampStdDev, boolean ignoreInvalidRows, float[][] invalidRowIDs, float[][] clippedValuesAndPixelIDs, float[][] refValues, int wave, int x, int y, float zeroLevel) {
		// Only a positive maxPixelsClipped turns the per-iteration cap on; zero or a negative
		// value leaves it off.
		boolean performCheck = false;
		if (maxPixelsClipped > 0) performCheck = true;
		int nValues, nClipped = 0, gridX, gridY;
		float median, stdDev, lowerLimit = 0, upperLimit = 0;
		
		// Starts as the caller's array, so that is what comes back when no branch or no iteration
		// assigns a result.
		float[][] clippedValsAndPixelIDs = clippedValuesAndPixelIDs;
		
		// Weighted-median branch: the limits are centre ± clipThreshold × weighted standard
		// deviation about that centre. Without filtering the input is only shallow-cloned, and its
		// rows are read but never written.
		if (sigmaClipMethod.equals(TalbeVik.x[1])) {
			float[][] a;
			if (ignoreInvalidRows) {
				// filterValidRows drops rows whose value is NaN or zero and returns null when none
				// remain, which the next check turns into a null result.
				a = filterValidRows(valuesAndPixelIDs, invalidRowIDs);
			} else {
				a = valuesAndPixelIDs.clone();
			}		
			if (a == null) return null;

			for (int k = 0; k < maxClipIterations; k++) {			
				//Median and stdDev wrt center
				nValues = a.length;
				// stdDev already includes clipThreshold here, so the limits below are just median
				// ± stdDev; e.g. median 100, spread 4 and clipThreshold 3 give limits 88 and 112.
				median = Statistics.weightedMedian(a, false);
				stdDev = (float) clipThreshold * Statistics.weightedStdDevAroundCenter(a, median, useSampStdDev);
				//Define which pixels are kept
				lowerLimit = median - stdDev;
				upperLimit = median + stdDev;
				
				// nClipped counts the rows inside the limits, the ones that are kept, not those
				// removed; a value equal to a limit is kept.
				nClipped = 0;
				nValues = a.length;
				for (int i = 0; i < nValues; i++) {
					if (a[i][0] >= lowerLimit && a[i][0] <= upperLimit) {
						nClipped++;
					}
				}
	
				// A pass that removes nothing is a fixed point, so the loop stops and returns a
				// copy of the current rows.
				if (nClipped == a.length) { //Nothing to clip
					clippedValsAndPixelIDs = a.clone();
					break;
				}
				
				if (nClipped == 0) return null; //Everything was clipped					
				// The cap applies per iteration, not in total: with 10 rows, 7 kept and
				// maxPixelsClipped 2, three would go, so the iteration is abandoned and the 10
				// rows from before it are returned.
				if (performCheck && (nValues - nClipped) > maxPixelsClipped) { //Over maxPixelsClipped have been clipped
					clippedValsAndPixelIDs = a.clone();
					break;
				}
					
				//Copy the values to the clippedValues array if they are within the upper and lower limits
				clippedValsAndPixelIDs = new float[nClipped][2];
				// n ends equal to nClipped because this loop tests the same rows against the same
				// limits as the counting loop; kept rows stay in input order.
				int n = 0;
				nValues = a.length;
				for (int i = 0; i < nValues; i++) {
					if (a[i][0] >= lowerLimit && a[i][0] <= upperLimit) {
						clippedValsAndPixelIDs[n][0] = a[i][0];
						clippedValsAndPixelIDs[n][1] = a[i][1];
						n++;
					}
				}
				
				// On the last pass the survivors are already in clippedValsAndPixelIDs, so a is
				// left alone; otherwise the next pass reclips the survivors with a freshly
				// computed median and spread.
				if (k != maxClipIterations - 1) a = clippedValsAndPixelIDs.clone(); 				
			}
				
		} else if (sigmaClipMethod.equals(TalbeVik.x[2])) {
			float[][] a;
			if (ignoreInvalidRows) {
				a = filterValidRows(valuesAndPixelIDs, invalidRowIDs);
			} else {
				a = valuesAndPixelIDs.clone();
			}
			if (a == null) return null;
											
			for (int k = 0; k < maxClipIterations; k++) {
				nValues = a.length;
				median = Statistics.weightedMedian(a, false);
				stdDev = Statistics.weightedStdDevAroundCenter(a, median, useSampStdDev);
				// b is the working array for the refinement: on each pass its column 0 values
				// beyond median ± 1.5 × stdDev are pulled onto those bounds, so clamps from
				// earlier passes carry into later ones.
				float[][] b = MatrixOperations.copyFloats2D(a);
				float ratio = 1;
				nValues = b.length;
				//Refine stdDev on a copy with values clamped to 1.5 stdDev
				while (ratio > 0.0005f) {						
					float lolim = median - (1.5f * stdDev);
					float uplim = median + (1.5f * stdDev);
					for (int i = 0; i < nValues; i++) {		
						if (b[i][0] < lolim) b[i][0] = lolim;
						else if (b[i][0] > uplim) b[i][0] = uplim;
					}
						
					float sd_prev = stdDev;
					// The median stays fixed during refinement; only the spread is recomputed from
					// the clamped values and scaled by 1.134.
					stdDev = 1.134f * Statistics.weightedStdDevAroundCenter(b, median, useSampStdDev);
					ratio = Math.abs(stdDev - sd_prev) / sd_prev;	
				
				}
					
				b = null;
				//Define which pixels are kept
				lowerLimit = median - ((float) clipThreshold * stdDev);
				upperLimit = median + ((float) clipThreshold * stdDev);
					
				nClipped = 0;
				nValues = a.length;
				for (int i = 0; i < nValues; i++) {
					if (a[i][0] >= lowerLimit && a[i][0] <= upperLimit) {
						nClipped++;
					}
				}
				
				if (nClipped == a.length) { //Nothing to clip
					clippedValsAndPixelIDs = a.clone();
					break;
				}
					
				if (nClipped == 0) return null; //Everything was clipped				
				if (performCheck && (nValues - nClipped) > maxPixelsClipped) { //Over maxPixelsClipped have been clipped
					clippedValsAndPixelIDs = a.clone();
					break;
				}
					
				//Copy the values to the clippedArrays if they are within the upper and lower limits
				clippedValsAndPixelIDs = new float[nClipped][2];
				int n = 0;
				nValues = a.length;
				for (int i = 0; i < nValues; i++) {
					if (a[i][0] >= lowerLimit && a[i][0] <= upperLimit) {
						clippedValsAndPixelIDs[n][0] = a[i][0];
						clippedValsAndPixelIDs[n][1] = a[i][1];
						n++;
					}
				}
	
				if (k != maxClipIterations - 1) a = clippedValsAndPixelIDs.clone();	
			}
		} else if (sigmaClipMethod.equals(TalbeVik.x[3])) {
			// An input value equal to this is treated as empty, so it is neither corrected nor
			// checked against the table.
			float nullVal = 0;
			//Column 2 keeps the original value
			float[][] a = new float[valuesAndPixelIDs.length][3];
			// Outside the inclusive rectangle minX..maxX by minY..maxY no correction is applied.
			// Inside it, cellWidth and cellHeight must be non-zero, so configure with grid info
			// has to have run.
			if ((x < minX) | (x > maxX) | (y < minY) | (y > maxY)) {
				//Return the same image
				for (int k = 0; k < a.length; k++) {
					a[k][2] = valuesAndPixelIDs[k][0];
					a[k][1] = valuesAndPixelIDs[k][1];
					a[k][0] = valuesAndPixelIDs[k][0];
				}
			} else {
				// Cell lookup: e.g. minX 0, cellWidth 100, gridColumns 4 and x 450 give 4, clamped
				// to column 3, and with gridY 2 the cell ID is 3 + 2 × 4 = 11. The clamps catch
				// points near the far edge that fall past the last whole cell.
				gridX = (x - minX) / cellWidth;
				if (gridX > gridColumns - 1) gridX = gridColumns - 1;
				gridY = (y - minY) / cellHeight;
				if (gridY > gridRows - 1) gridY = gridRows - 1;
				int nCells = gridColumns * gridRows;
				int ID = gridX + gridY * gridColumns;
				// A final clamp keeps ID within the gridColumns × gridRows cells.
				if (ID > nCells - 1) ID = nCells - 1;
				boolean nullValEncountered = false;
				//Create array with subtracted values
				for (int k = 0; k < a.length; k++) {
					a[k][2] = valuesAndPixelIDs[k][0];
					a[k][1] = valuesAndPixelIDs[k][1];		
					if (valuesAndPixelIDs[k][0] == nullVal) {
						a[k][0] = 0;
					} else {
						// A zero table entry for any non-zero value abandons correction for the
						// whole stack, not just that row. The loop stops and the block below
						// rewrites every row unadjusted, including rows already corrected.
						if (correctionTable[k][wave][2][ID] == 0) {
							nullValEncountered = true;
							break;
						}
						// Corrected value is input − table entry + offsets[wave]; e.g. 1200 − 1000
						// + 100 gives 300.
						a[k][0] = valuesAndPixelIDs[k][0] - (float) correctionTable[k][wave][2][ID] + (float) offsets[wave];
					} 
				}
				if (nullValEncountered) { //Return the same image
					for (int k = 0; k < a.length; k++) {
						a[k][2] = valuesAndPixelIDs[k][0];
						a[k][1] = valuesAndPixelIDs[k][1];
						a[k][0] = valuesAndPixelIDs[k][0];
					}
				}		
			}
			
			float[][] clippedVals;
			if (ignoreInvalidRows) {
				// Filtering sees the corrected values, so rows whose input was zero are dropped,
				// as is any row whose correction lands exactly on zero.
				clippedVals = filterValidRows(a, invalidRowIDs);
			} else {
				clippedVals = a.clone();
			}		
			if (clippedVals == null) return null;
			
			for (int k = 0; k < maxClipIterations; k++) {	
				nValues = clippedVals.length;		
				median = Statistics.weightedMedian(clippedVals, false);
				// stdDev includes clipThreshold, as in the weighted-median branch.
				stdDev = (float) clipThreshold * Statistics.weightedStdDevAroundCenter(clippedVals, median, useSampStdDev);
			
				//Define which pixels are kept
				lowerLimit = median - stdDev;
				upperLimit = median + stdDev;
					
				nClipped = 0;
				nValues = clippedVals.length;
				for (int i = 0; i < nValues; i++) {
					if (clippedVals[i][0] >= lowerLimit && clippedVals[i][0] <= upperLimit) {
						nClipped++;
					}
				}
						
				if (nClipped == clippedVals.length) { //Nothing to clip
					clippedValsAndPixelIDs = clippedVals.clone();
					break;
				}
				
				if (nClipped == 0) return null; //Everything was clipped					
				if (performCheck && (nValues - nClipped) > maxPixelsClipped) { //Over maxPixelsClipped have been clipped
					clippedValsAndPixelIDs = clippedVals.clone();
					break;
				}
					
				//Copy the values to the clippedValues array if they are within the upper and lower limits
				clippedValsAndPixelIDs = new float[nClipped][3];
				int n = 0;
				nValues = clippedVals.length;
				for (int i = 0; i < nValues; i++) {
					if (clippedVals[i][0] >= lowerLimit && clippedVals[i][0] <= upperLimit) {
						clippedValsAndPixelIDs[n][0] = clippedVals[i][0];
						clippedValsAndPixelIDs[n][1] = clippedVals[i][1];
						clippedValsAndPixelIDs[n][2] = clippedVals[i][2];
						n++;
					}
				}
				
				if (k != maxClipIterations - 1) {
					clippedVals = clippedValsAndPixelIDs.clone(); 
				}					
			}
			
			//Add the background image pixel values back
			for (int k = 0; k < clippedValsAndPixelIDs.length; k++) {
				// Callers get uncorrected input values for the surviving rows, while the
				// keep-or-drop decision was made on corrected ones.
				clippedValsAndPixelIDs[k][0] = clippedValsAndPixelIDs[k][2];
			}
			
		} else if (sigmaClipMethod.equals(TalbeVik.x[4])) {
			float nullVal = 0;
			//Column 2 keeps the original value
			float[][] a = new float[valuesAndPixelIDs.length][3];
			if ((x < minX) | (x > maxX) | (y < minY) | (y > maxY)) {
				//Return the same image
				for (int k = 0; k < a.length; k++) {
					a[k][2] = valuesAndPixelIDs[k][0];
					a[k][1] = valuesAndPixelIDs[k][1];
					a[k][0] = valuesAndPixelIDs[k][0];
				}
			} else {
				gridX = (x - minX) / cellWidth;
				if (gridX > gridColumns - 1) gridX = gridColumns - 1;
				gridY = (y - minY) / cellHeight;
				if (gridY > gridRows - 1) gridY = gridRows - 1;
				int nCells = gridColumns * gridRows;
				int ID = gridX + gridY * gridColumns;
				if (ID > nCells - 1) ID = nCells - 1;
				boolean nullValEncountered = false;
				//Create array with subtracted values
				for (int k = 0; k < a.length; k++) {
					a[k][2] = valuesAndPixelIDs[k][0];
					a[k][1] = valuesAndPixelIDs[k][1];		
					if (valuesAndPixelIDs[k][0] == nullVal) {
						a[k][0] = 0;
					} else {
						if (correctionTable[k][wave][2][ID] == 0) {
							nullValEncountered = true;
							break;
						}	
						a[k][0] = valuesAndPixelIDs[k][0] - (float) correctionTable[k][wave][2][ID] + (float) offsets[wave];
					} 
				}
				if (nullValEncountered) { //Return the same image
					for (int k = 0; k < a.length; k++) {
						a[k][2] = valuesAndPixelIDs[k][0];
						a[k][1] = valuesAndPixelIDs[k][1];
						a[k][0] = valuesAndPixelIDs[k][0];
					}
				}		
			}
			
			float[][] clippedVals;
			if (ignoreInvalidRows) {
				clippedVals = filterValidRows(a, invalidRowIDs);
			} else {
				clippedVals = a.clone();
			}		
			if (clippedVals == null) return null;
			
			for (int k = 0; k < maxClipIterations; k++) {	
				nValues = clippedVals.length;			
				median = Statistics.weightedMedian(clippedVals, false);
				stdDev = Statistics.weightedStdDevAroundCenter(clippedVals, median, useSampStdDev);
				float[][] b = MatrixOperations.copyFloats2D(clippedVals);
				// nValues comes from b, which has as many rows as clippedVals, and the counting
				// and copying loops below reuse it.
				nValues = b.length;
				float ratio = 1;
				
				//Refine stdDev on a copy with values clamped to 1.5 stdDev
				while (ratio > 0.0005f) {						
					float lolim = median - (1.5f * stdDev);
					float uplim = median + (1.5f * stdDev);
					for (int i = 0; i < nValues; i++) {			
						if (b[i][0] < lolim) b[i][0] = lolim;
						else if (b[i][0] > uplim) b[i][0] = uplim;
					}
						
					float sd_prev = stdDev;
					stdDev = 1.134f * Statistics.weightedStdDevAroundCenter(b, median, useSampStdDev);
					ratio = Math.abs(stdDev - sd_prev) / sd_prev;			
				}
					
				b = null;
			
				//Define which pixels are kept
				lowerLimit = median - ((float) clipThreshold * stdDev);
				upperLimit = median + ((float) clipThreshold * stdDev);
					
				nClipped = 0;
				for (int i = 0; i < nValues; i++) {
					if (clippedVals[i][0] >= lowerLimit && clippedVals[i][0] <= upperLimit) {
						nClipped++;
					}
				}
					
				if (nClipped == clippedVals.length) { //Nothing to clip
					clippedValsAndPixelIDs = clippedVals.clone();
					break;
				}
					
				if (nClipped == 0) return null; //Everything was clipped			
				if (performCheck && (nValues - nClipped) > maxPixelsClipped) { //Over maxPixelsClipped have been clipped
					clippedValsAndPixelIDs = clippedVals.clone();
					break;
				}
					
				//Copy the values to the clippedArrays if they are within the upper and lower limits
				clippedValsAndPixelIDs = new float[nClipped][3];
				int n = 0;
				for (int i = 0; i < nValues; i++) {
					if (clippedVals[i][0] >= lowerLimit && clippedVals[i][0] <= upperLimit) {
						clippedValsAndPixelIDs[n][0] = clippedVals[i][0];
						clippedValsAndPixelIDs[n][1] = clippedVals[i][1];
						clippedValsAndPixelIDs[n][2] = clippedVals[i][2];
						n++;
					}
				}
	
				if (k != maxClipIterations - 1) {
					clippedVals = clippedValsAndPixelIDs.clone();	
				}			
			}
			
			//Add the background image pixel values back
			for (int k = 0; k < clippedValsAndPixelIDs.length; k++) {
				// Restores the uncorrected values, as in the x[3] branch.
				clippedValsAndPixelIDs[k][0] = clippedValsAndPixelIDs[k][2];
			}
			
		} else if (sigmaClipMethod.equals(TalbeVik.x[5])) {
			float[][] a;
			if (ignoreInvalidRows) {
				a = filterValidRows(valuesAndPixelIDs, invalidRowIDs);
			} else {
				a = valuesAndPixelIDs.clone();
			}		
			if (a == null) return null;

			for (int k = 0; k < maxClipIterations; k++) {			
				//Median and MAD wrt center
				nValues = a.length;
				median = Statistics.weightedMedian(a, false);
				stdDev = (float) clipThreshold * Statistics.scaledWeightedMedianAbsoluteDeviation(a, median, false);
				//Define which pixels are kept
				lowerLimit = median - stdDev;
				upperLimit = median + stdDev;
				
				nClipped = 0;
				nValues = a.length;
				for (int i = 0; i < nValues; i++) {
					if (a[i][0] >= lowerLimit && a[i][0] <= upperLimit) {
						nClipped++;
					}
				}
	
				if (nClipped == a.length) { //Nothing to clip
					clippedValsAndPixelIDs = a.clone();
					break;
				}
				
				if (nClipped == 0) return null; //Everything was clipped					
				if (performCheck && (nValues - nClipped) > maxPixelsClipped) { //Over maxPixelsClipped have been clipped
					clippedValsAndPixelIDs = a.clone();
					break;
				}
					
				//Copy the values to the clippedValues array if they are within the upper and lower limits
				clippedValsAndPixelIDs = new float[nClipped][2];
				int n = 0;
				nValues = a.length;
				for (int i = 0; i < nValues; i++) {
					if (a[i][0] >= lowerLimit && a[i][0] <= upperLimit) {
						clippedValsAndPixelIDs[n][0] = a[i][0];
						clippedValsAndPixelIDs[n][1] = a[i][1];
						n++;
					}
				}
				
				if (k != maxClipIterations - 1) a = clippedValsAndPixelIDs.clone(); 				
			}
				
		} else if (sigmaClipMethod.equals(TalbeVik.x[6])) {
			float[][] a;
			if (ignoreInvalidRows) {
				a = filterValidRows(valuesAndPixelIDs, invalidRowIDs);
			} else {
				a = valuesAndPixelIDs.clone();
			}
			if (a == null) return null;
											
			for (int k = 0; k < maxClipIterations; k++) {
				nValues = a.length;
				median = Statistics.weightedMedian(a, false);
				stdDev = Statistics.scaledWeightedMedianAbsoluteDeviation(a, median, useSampStdDev);
				float[][] b = MatrixOperations.copyFloats2D(a);
				float ratio = 1;
				nValues = b.length;
				//Refine the deviation on a copy with values clamped to 1.5 times it
				while (ratio > 0.0005f) {						
					float lolim = median - (1.5f * stdDev);
					float uplim = median + (1.5f * stdDev);
					for (int i = 0; i < nValues; i++) {				
						if (b[i][0] < lolim) b[i][0] = lolim;
						else if (b[i][0] > uplim) b[i][0] = uplim;
					}
						
					float sd_prev = stdDev;
					stdDev = 1.134f * Statistics.scaledWeightedMedianAbsoluteDeviation(b, median, useSampStdDev);
					ratio = Math.abs(stdDev - sd_prev) / sd_prev;	
				
				}
					
				b = null;
				//Define which pixels are kept
				lowerLimit = median - ((float) clipThreshold * stdDev);
				upperLimit = median + ((float) clipThreshold * stdDev);
					
				nClipped = 0;
				nValues = a.length;
				for (int i = 0; i < nValues; i++) {
					if (a[i][0] >= lowerLimit && a[i][0] <= upperLimit) {
						nClipped++;
					}
				}
				
				if (nClipped == a.length) { //Nothing to clip
					clippedValsAndPixelIDs = a.clone();
					break;
				}
					
				if (nClipped == 0) return null; //Everything was clipped				
				if (performCheck && (nValues - nClipped) > maxPixelsClipped) { //Over maxPixelsClipped have been clipped
					clippedValsAndPixelIDs = a.clone();
					break;
				}
					
				//Copy the values to the clippedArrays if they are within the upper and lower limits
				clippedValsAndPixelIDs = new float[nClipped][2];
				int n = 0;
				nValues = a.length;
				for (int i = 0; i < nValues; i++) {
					if (a[i][0] >= lowerLimit && a[i][0] <= upperLimit) {
						clippedValsAndPixelIDs[n][0] = a[i][0];
						clippedValsAndPixelIDs[n][1] = a[i][1];
						n++;
					}
				}
	
				if (k != maxClipIterations - 1) a = clippedValsAndPixelIDs.clone();	
			}
		} else if (sigmaClipMethod.equals(TalbeVik.x[7])) {
			float nullVal = 0;
			//Column 2 keeps the original value
			float[][] a = new float[valuesAndPixelIDs.length][3];
			if ((x < minX) | (x > maxX) | (y < minY) | (y > maxY)) {
				//Return the same image
				for (int k = 0; k < a.length; k++) {
					a[k][2] = valuesAndPixelIDs[k][0];
					a[k][1] = valuesAndPixelIDs[k][1];
					a[k][0] = valuesAndPixelIDs[k][0];
				}
			} else {
				gridX = (x - minX) / cellWidth;
				if (gridX > gridColumns - 1) gridX = gridColumns - 1;
				gridY = (y - minY) / cellHeight;
				if (gridY > gridRows - 1) gridY = gridRows - 1;
				int nCells = gridColumns * gridRows;
				int ID = gridX + gridY * gridColumns;
				if (ID > nCells - 1) ID = nCells - 1;
				boolean nullValEncountered = false;
				//Create array with subtracted values
				for (int k = 0; k < a.length; k++) {
					a[k][2] = valuesAndPixelIDs[k][0];
					a[k][1] = valuesAndPixelIDs[k][1];		
					if (valuesAndPixelIDs[k][0] == nullVal) {
						a[k][0] = 0;
					} else {
						if (correctionTable[k][wave][2][ID] == 0) {
							nullValEncountered = true;
							break;
						}
						a[k][0] = valuesAndPixelIDs[k][0] - (float) correctionTable[k][wave][2][ID] + (float) offsets[wave];
					} 
				}
				if (nullValEncountered) { //Return the same image
					for (int k = 0; k < a.length; k++) {
						a[k][2] = valuesAndPixelIDs[k][0];
						a[k][1] = valuesAndPixelIDs[k][1];
						a[k][0] = valuesAndPixelIDs[k][0];
					}
				}		
			}
			
			float[][] clippedVals;
			if (ignoreInvalidRows) {
				clippedVals = filterValidRows(a, invalidRowIDs);
			} else {
				clippedVals = a.clone();
			}		
			if (clippedVals == null) return null;
			
			for (int k = 0; k < maxClipIterations; k++) {	
				nValues = clippedVals.length;		
				median = Statistics.weightedMedian(clippedVals, false);
				stdDev = (float) clipThreshold * Statistics.scaledWeightedMedianAbsoluteDeviation(clippedVals, median, false);
			
				//Define which pixels are kept
				lowerLimit = median - stdDev;
				upperLimit = median + stdDev;
					
				nClipped = 0;
				nValues = clippedVals.length;
				for (int i = 0; i < nValues; i++) {
					if (clippedVals[i][0] >= lowerLimit && clippedVals[i][0] <= upperLimit) {
						nClipped++;
					}
				}
						
				if (nClipped == clippedVals.length) { //Nothing to clip
					clippedValsAndPixelIDs = clippedVals.clone();
					break;
				}
				
				if (nClipped == 0) return null; //Everything was clipped					
				if (performCheck && (nValues - nClipped) > maxPixelsClipped) { //Over maxPixelsClipped have been clipped
					clippedValsAndPixelIDs = clippedVals.clone();
					break;
				}
					
				//Copy the values to the clippedValues array if they are within the upper and lower limits
				clippedValsAndPixelIDs = new float[nClipped][3];
				int n = 0;
				nValues = clippedVals.length;
				for (int i = 0; i < nValues; i++) {
					if (clippedVals[i][0] >= lowerLimit && clippedVals[i][0] <= upperLimit) {
						clippedValsAndPixelIDs[n][0] = clippedVals[i][0];
						clippedValsAndPixelIDs[n][1] = clippedVals[i][1];
						clippedValsAndPixelIDs[n][2] = clippedVals[i][2];
						n++;
					}
				}
				
				if (k != maxClipIterations - 1) {
					clippedVals = clippedValsAndPixelIDs.clone(); 
				}					
			}
			
			//Add the background image pixel values back
			for (int k = 0; k < clippedValsAndPixelIDs.length; k++) {
				clippedValsAndPixelIDs[k][0] = clippedValsAndPixelIDs[k][2];
			}
			
		} else if (sigmaClipMethod.equals(TalbeVik.x[8])) {
			float nullVal = 0;
			//Column 2 keeps the original value
			float[][] a = new float[valuesAndPixelIDs.length][3];
			if ((x < minX) | (x > maxX) | (y < minY) | (y > maxY)) {
				//Return the same image
				for (int k = 0; k < a.length; k++) {
					a[k][2] = valuesAndPixelIDs[k][0];
					a[k][1] = valuesAndPixelIDs[k][1];
					a[k][0] = valuesAndPixelIDs[k][0];
				}
			} else {
				gridX = (x - minX) / cellWidth;
				if (gridX > gridColumns - 1) gridX = gridColumns - 1;
				gridY = (y - minY) / cellHeight;
				if (gridY > gridRows - 1) gridY = gridRows - 1;
				int nCells = gridColumns * gridRows;
				int ID = gridX + gridY * gridColumns;
				if (ID > nCells - 1) ID = nCells - 1;
				boolean nullValEncountered = false;
				//Create array with subtracted values
				for (int k = 0; k < a.length; k++) {
					a[k][2] = valuesAndPixelIDs[k][0];
					a[k][1] = valuesAndPixelIDs[k][1];		
					if (valuesAndPixelIDs[k][0] == nullVal) {
						a[k][0] = 0;
					} else {
						if (correctionTable[k][wave][2][ID] == 0) {
							nullValEncountered = true;
							break;
						}	
						a[k][0] = valuesAndPixelIDs[k][0] - (float) correctionTable[k][wave][2][ID] + (float) offsets[wave];
					} 
				}
				if (nullValEncountered) { //Return the same image
					for (int k = 0; k < a.length; k++) {
						a[k][2] = valuesAndPixelIDs[k][0];
						a[k][1] = valuesAndPixelIDs[k][1];
						a[k][0] = valuesAndPixelIDs[k][0];
					}
				}	
			}
			
			float[][] clippedVals;
			if (ignoreInvalidRows) {
				clippedVals = filterValidRows(a, invalidRowIDs);
			} else {
				clippedVals = a.clone();
			}		
			if (clippedVals == null) return null;
			
			for (int k = 0; k < maxClipIterations; k++) {	
				nValues = clippedVals.length;			
				median = Statistics.weightedMedian(clippedVals, false);
				stdDev = Statistics.scaledWeightedMedianAbsoluteDeviation(clippedVals, median, useSampStdDev);
				float[][] b = MatrixOperations.copyFloats2D(clippedVals);
				nValues = b.length;
				float ratio = 1;
				
				//Refine the deviation on a copy with values clamped to 1.5 times it
				while (ratio > 0.0005f) {						
					float lolim = median - (1.5f * stdDev);
					float uplim = median + (1.5f * stdDev);
					for (int i = 0; i < nValues; i++) {			
						if (b[i][0] < lolim) b[i][0] = lolim;
						else if (b[i][0] > uplim) b[i][0] = uplim;
					}
						
					float sd_prev = stdDev;
					stdDev = 1.134f * Statistics.scaledWeightedMedianAbsoluteDeviation(b, median, useSampStdDev);
					ratio = Math.abs(stdDev - sd_prev) / sd_prev;			
				}
					
				b = null;
			
				//Define which pixels are kept
				lowerLimit = median - ((float) clipThreshold * stdDev);
				upperLimit = median + ((float) clipThreshold * stdDev);
					
				nClipped = 0;
				for (int i = 0; i < nValues; i++) {
					if (clippedVals[i][0] >= lowerLimit && clippedVals[i][0] <= upperLimit) {
						nClipped++;
					}
				}
					
				if (nClipped == clippedVals.length) { //Nothing to clip
					clippedValsAndPixelIDs = clippedVals.clone();
					break;
				}
					
				if (nClipped == 0) return null; //Everything was clipped			
				if (performCheck && (nValues - nClipped) > maxPixelsClipped) { //Over maxPixelsClipped have been clipped
					clippedValsAndPixelIDs = clippedVals.clone();
					break;
				}
					
				//Copy the values to the clippedArrays if they are within the upper and lower limits
				clippedValsAndPixelIDs = new float[nClipped][3];
				int n = 0;
				for (int i = 0; i < nValues; i++) {
					if (clippedVals[i][0] >= lowerLimit && clippedVals[i][0] <= upperLimit) {
						clippedValsAndPixelIDs[n][0] = clippedVals[i][0];
						clippedValsAndPixelIDs[n][1] = clippedVals[i][1];
						clippedValsAndPixelIDs[n][2] = clippedVals[i][2];
						n++;
					}
				}
	
				if (k != maxClipIterations - 1) {
					clippedVals = clippedValsAndPixelIDs.clone();	
				}			
			}
			
			//Add the background image pixel values back
			for (int k = 0; k < clippedValsAndPixelIDs.length; k++) {
				clippedValsAndPixelIDs[k][0] = clippedValsAndPixelIDs[k][2];
			}
			
		} else if (sigmaClipMethod.equals(TalbeVik.x[0])) {
			float[][] a;
			if (ignoreInvalidRows) {
				a = filterValidRows(valuesAndPixelIDs, invalidRowIDs);
			} else {
				a = valuesAndPixelIDs.clone();
			}		
			if (a == null) return null;
			
			clippedValsAndPixelIDs = a.clone();
		}
				
		return clippedValsAndPixelIDs;
	}
	
	/**
	 * Double variant with a transposed layout: a[0] holds the values and a[1] the entries paired
	 * with them, which fitLine uses as weights. There is no per-iteration cap. null comes back
	 * when no branch matches, when clipMaxIterations is zero, when every value is invalid under
	 * ignoreInvalidRows, or when everything is clipped.
	 */
	public static double[][] clipDoubleRows(String sigmaClipMethod, double[][] valuesAndPixelIDs, int clipMaxIterations, double clipThreshold, boolean useSampStdDev, boolean ignoreInvalidRows) {
		double[][] a = valuesAndPixelIDs;
		
		if (ignoreInvalidRows) {
			double[][] b = valuesAndPixelIDs.clone();
			// This only clears the local parameter; the caller's array is unaffected.
			valuesAndPixelIDs = null;
			a = filterValidRows(b);
			if (a == null) return null;
		}
		
		double[][] clippedValsAndPixelIDs = null;
	
		if (sigmaClipMethod.equals(TalbeVik.x[1])) {
			for (int k = 0; k < clipMaxIterations; k++) {			
				//Median and stdDev wrt center
				double median = Statistics.weightedMedian(a);
				double stdDev = clipThreshold * Statistics.weightedStdDevAroundCenter(a, median, useSampStdDev);
				//Define which pixels are kept
				double lowerLimit = median - stdDev;
				double upperLimit = median + stdDev;
				
				int nClipped = 0;
				// Values run along a[0], so counting and copying walk its columns and move a[1]
				// alongside.
				for (int i = 0; i < a[0].length; i++) {
					if (a[0][i] >= lowerLimit && a[0][i] <= upperLimit) {
						nClipped++;
					}
				}
	
				if (nClipped == a[0].length) { //Nothing to clip
					clippedValsAndPixelIDs = a.clone();
					break;
				}
				
				if (nClipped == 0) return null; //Everything was clipped
	
				//Copy the values to the clippedValues array if they are within the upper and lower limits
				clippedValsAndPixelIDs = new double[2][nClipped];
				int n = 0;
				for (int i = 0; i < a[0].length; i++) {
					if (a[0][i] >= lowerLimit && a[0][i] <= upperLimit) {
						clippedValsAndPixelIDs[0][n] = a[0][i];
						clippedValsAndPixelIDs[1][n] = a[1][i];
						n++;
					}
				}
				
				if (k != clipMaxIterations - 1) a = clippedValsAndPixelIDs.clone(); 			
			}
				
		} else if (sigmaClipMethod.equals(TalbeVik.x[2])) {
			for (int k = 0; k < clipMaxIterations; k++) {
				double median = Statistics.weightedMedian(a);
				double stdDev = Statistics.weightedStdDevAroundCenter(a, median, useSampStdDev);
				double ratio = 1;
				double[][] b = MatrixOperations.copyDoubles2D(a);
				//Refine stdDev on a copy with values clamped to 1.5 stdDev
				while (ratio > 0.0005) {						
					double lolim = median - (1.5f * stdDev);
					double uplim = median + (1.5f * stdDev);
					for (int i = 0; i < b[0].length; i++) {		
						if (b[0][i] < lolim) b[0][i] = lolim;
						else if (b[0][i] > uplim) b[0][i] = uplim;
					}
					
					double sd_prev = stdDev;
					stdDev = 1.134 * Statistics.weightedStdDevAroundCenter(b, median, useSampStdDev);
					ratio = Math.abs(stdDev - sd_prev) / sd_prev;			
				}
				b = null;
				
				//Define which pixels are kept
				double lolim = median - (clipThreshold * stdDev);
				double uplim = median + (clipThreshold * stdDev);
				
				int nClipped = 0;
				for (int i = 0; i < a[0].length; i++) {
					if (a[0][i] >= lolim && a[0][i] <= uplim) {
						nClipped++;
					}
				}
				
				if (nClipped == a[0].length) { //Nothing to clip
					clippedValsAndPixelIDs = a.clone();
					break;
				}
				
				if (nClipped == 0) return null; //Everything was clipped
				
				//Copy the values to the clippedArrays if they are within the upper and lower limits
				clippedValsAndPixelIDs = new double[2][nClipped];
				int n = 0;
				for (int i = 0; i < a[0].length; i++) {
					if (a[0][i] >= lolim && a[0][i] <= uplim) {
						clippedValsAndPixelIDs[0][n] = a[0][i];
						clippedValsAndPixelIDs[1][n] = a[1][i];
						n++;
					}
				}
	
				if (k != clipMaxIterations - 1) a = clippedValsAndPixelIDs.clone();
			}

		} else if (sigmaClipMethod.equals(TalbeVik.x[3])) {
			double lolim, uplim;
			// Transposing makes each value and its partner one row, so the sort moves them
			// together; transposing back restores the two-row layout.
			double[][] z = MatrixOperations.transpose(a);
			double[] linecoeffs;
			Arrays.sort(z, new FirstValueOrderComparator());
			a = MatrixOperations.transpose(z);
			z = null;			
			for (int k = 0; k < clipMaxIterations; k++) {
				// Positions are indices into the current a, so after a pass removes entries the
				// survivors are renumbered from 0 and the next fit uses the new positions.
				// Clipping keeps order, so the sort is not repeated.
				linecoeffs = fitLine(a);
				double stdDev = Statistics.weightedStdDevOfLineFit(a, linecoeffs, false);
				int nClipped = 0;
				for (int i = 0; i < a[0].length; i++) {
					// e.g. slope 0.5, intercept 10, stdDev 1 and clipThreshold 2 at i = 4 give
					// line value 12 and limits 10 to 14.
					double l = linecoeffs[0] * i + linecoeffs[1];
					lolim = l - (clipThreshold * stdDev);
					uplim = l + (clipThreshold * stdDev);
					if (a[0][i] >= lolim && a[0][i] <= uplim) nClipped++;
				}	
				
				//Nothing to clip
				if (nClipped == a[0].length) {
					clippedValsAndPixelIDs = a.clone();
					break;
				}
				
				if (nClipped == 0) return null;

				//Copy the values to the clippedArrays if they are within the stdDev about the lineFit
				clippedValsAndPixelIDs = new double[2][nClipped];
				int n = 0;
				for (int i = 0; i < a[0].length; i++) {
					double l = linecoeffs[0] * i + linecoeffs[1];
					lolim = l - (clipThreshold * stdDev);
					uplim = l + (clipThreshold * stdDev);
					if (a[0][i] >= lolim && a[0][i] <= uplim) {
						clippedValsAndPixelIDs[0][n] = a[0][i];
						clippedValsAndPixelIDs[1][n] = a[1][i];
						n++;
					}	
				}
								
				if (k != clipMaxIterations - 1) a = clippedValsAndPixelIDs.clone();
			}
		}else if (sigmaClipMethod.equals(TalbeVik.x[0])) {
			// No clipping; the up-front filtering still applies when ignoreInvalidRows is set.
			clippedValsAndPixelIDs = a.clone();
		}
		
		return clippedValsAndPixelIDs;
	}
	
	/**
	 * Weighted least-squares line through a[0] against position, returned as {slope, intercept}
	 * from pseudoInverse(W·X) · (W·y). X has rows [i, 1], and W is diagonal with a[1][i] /
	 * max(a[1]) on a central band and zero elsewhere. Four or fewer points, or a null
	 * pseudo-inverse, give a flat line at the weighted median.
	 */
	private static double[] fitLine(double[][] a) {
		//Weight by row 1 of a
		int npts = a[0].length;
		if (npts <= 4) {
			double[] linecoeffs = new double[2];
			linecoeffs[0] = 0;
			linecoeffs[1] = Statistics.weightedMedian(a);
			return linecoeffs;
		}
		
		double[][] x = new double[npts][2];
		for (int i = 0; i < npts; i++) {
			x[i][0] = i;
			x[i][1] = 1;
		}
		//Weighting array for the values, a
		double[][] w = new double[npts][npts];
		double maxW = Statistics.max(a[1]);
		
		//Only the central two thirds of the points get a weight
		int centralWidth = (int) Math.floor(0.66 * npts);
		int s = 0;
		int e = npts - 1;
		if (centralWidth >= 4) {
			s = (int) (Math.round((double) npts - centralWidth) / 2.0);
			e = s + centralWidth - 1;
		}
		for (int i = 0; i < npts; i++) {
			if ((i >= s) & (i <= e)) {
				w[i][i] = a[1][i] / maxW;
			}
		}
		//w is symetric so we don't need to transpose it
		double[][] m = MatrixOperations.multiplyMatrices(w, x, false, false);
		x = null;
		double[][] mPseudoInv = MatrixOperations.pseudoInverse(m);
		//If mPseudoInv is null then we return the median as a horizontal line
		double[] linecoeffs;
		if (mPseudoInv == null) {
			linecoeffs = new double[2];
			linecoeffs[0] = 0;
			linecoeffs[1] = Statistics.weightedMedian(a);
			return linecoeffs;
		}
		
		SimpleMatrix mPseudoInvSM = new SimpleMatrix(mPseudoInv);
		mPseudoInv = null;
		m = null;
		double[][] b = new double[npts][1];
		for (int i = 0; i < npts; i++) {
			b[i][0] = a[0][i];			
		}
		
		// The right-hand side W·y uses the same weights as the design matrix.
		b = MatrixOperations.multiplyMatrices(w, b, false, false);
		m = null;
		mPseudoInv = null;
		SimpleMatrix bSM = new SimpleMatrix(b);
		b = null;
		SimpleMatrix linecoeffsSM = mPseudoInvSM.mult(bSM); 
		mPseudoInvSM = null;
		bSM = null;	
		b = MatrixOperations.simpleMatrixToArray(linecoeffsSM);
		linecoeffsSM = null;
		linecoeffs = new double[2];
		// The product is a 2×1 column: entry 0 multiplies i and entry 1 is the constant term.
		for (int i = 0; i < 2; i++) {
			linecoeffs[i] = b[i][0];
		}
		
		b = null;
		
		return linecoeffs;
	}

	/**
	 * Clips a plain float array with no pixel IDs attached. It returns the kept values, or null
	 * when filtering or clipping leaves none, or the caller's clippedValsAndPixIDs as passed when
	 * no branch matches or clipMaxIterations is zero.
	 */
	public static float[] clipFloatArray(String sigmaClipMethod, float[] values, int clipMaxIterations, double clipThreshold, boolean useSampStdDev, boolean ignoreInvalidRows, float[] pixIDs, float[] clippedValsAndPixIDs, float[] refValues) {
		int nClipped;
		float[] clippedValues = clippedValsAndPixIDs;
		float[] a = null;
		
		// Median-and-standard-deviation branch; as in clipFloatRows, clipThreshold is folded into
		// stdDev.
		if (sigmaClipMethod.equals(TalbeVik.z[1])) {
			if (ignoreInvalidRows) {
				// filterValid can return values itself when every entry is valid, but this branch
				// only reads a and builds new arrays, so the input is not changed.
				a = filterValid(values, pixIDs);
			} else {
				a = values.clone();
			}		
			if (a == null) return null;
			for (int k = 0; k < clipMaxIterations; k++) {			
				//Median and stdDev wrt center
				float median = Statistics.median(a, false);
				float stdDev = (float) clipThreshold * Statistics.stdDevAroundCenter(a, median, useSampStdDev);
				//Define which pixels are kept
				float lowerLimit = median - stdDev;
				float upperLimit = median + stdDev;
				
				nClipped = 0;
				for (int i = 0, l = a.length; i < l; i++) {
					if (a[i] >= lowerLimit && a[i] <= upperLimit) {
						nClipped++;
					}
				}
	
				if (nClipped == a.length) { //Nothing to clip
					clippedValues = a.clone();
					break;
				}
				
				if (nClipped == 0) return null; //Everything was clipped
	
				//Copy the values to the clippedValues array if they are within the upper and lower limits
				clippedValues = new float[nClipped];
				int n = 0;
				for (int i = 0, l = a.length; i < l; i++) {
					if (a[i] >= lowerLimit && a[i] <= upperLimit) {
						clippedValues[n] = a[i];
						n++;
					}
				}
				
				if (k != clipMaxIterations - 1) a = clippedValues.clone(); 
				
			}
				
		} else if (sigmaClipMethod.equals(TalbeVik.z[2])) {
			if (ignoreInvalidRows) {
				a = filterValid(values, pixIDs);
			} else {
				a = values.clone();
			}		
			if (a == null) return null;
											
			for (int k = 0; k < clipMaxIterations; k++) {
				float median = Statistics.median(a, false);
				float stdDev = Statistics.stdDevAroundCenter(a, median, useSampStdDev);
				float ratio = 1;
				float[] b = MatrixOperations.copyFloats(a);
				//Refine stdDev on a copy with values clamped to 1.5 stdDev
				while (ratio > 0.0005f) {						
					float lolim = median - (1.5f * stdDev);
					float uplim = median + (1.5f * stdDev);
					for (int i = 0, l = b.length; i < l; i++) {		
						if (b[i] < lolim) b[i] = lolim;
						else if (b[i] > uplim) b[i] = uplim;
					}
					
					float sd_prev = stdDev;
					stdDev = 1.134f * Statistics.stdDevAroundCenter(b, median, useSampStdDev);
					ratio = Math.abs(stdDev - sd_prev) / sd_prev;			
				}
				b = null;
				
				float lowerLimit = median - (stdDev * (float) clipThreshold);
				float upperLimit = median + (stdDev * (float) clipThreshold);
				float tempValue = 0;			
				//Find out how many aren't clipped
				nClipped = 0;
				for (int i = 0, l = a.length; i < l; i++) {
					tempValue = a[i];
					if (tempValue >= lowerLimit && tempValue <= upperLimit) {
						nClipped++;
					}
				}
				
				if (nClipped == a.length) { //Nothing to clip
					clippedValues = a.clone();
					break;
				}
				
				if (nClipped == 0) return null; //Everything was clipped
				//Copy the values to the clippedValues array if they are within the upper and lower limits
				clippedValues = new float[nClipped];
				int n = 0;
				for (int i = 0, l = a.length; i < l; i++) {
					tempValue = a[i];	
					if (tempValue >= lowerLimit && tempValue <= upperLimit) {
						clippedValues[n] = tempValue;
						n++;
					}
				}			
		
				if (k != clipMaxIterations - 1) a = clippedValues.clone();	
	
			}		
		} 
		
		// This if starts a second chain that is evaluated after the first, so the method string is
		// also tested against z[3], z[4] and z[0] when an earlier branch has already run.
		if (sigmaClipMethod.equals(TalbeVik.z[3])) {
			if (ignoreInvalidRows) {
				a = filterValid(values, pixIDs);
			} else {
				a = values.clone();
			}		
			if (a == null) return null;
			
			for (int k = 0; k < clipMaxIterations; k++) {			
				//Median and MAD wrt center
				float median = Statistics.median(a, false);
				// Scaled median absolute deviation, with useSampStdDev passed through, multiplied
				// by clipThreshold.
				float stdDev = (float) clipThreshold * Statistics.scaledMedianAbsoluteDeviation(a, median, useSampStdDev);
				//Define which pixels are kept
				float lowerLimit = median - stdDev;
				float upperLimit = median + stdDev;
				
				nClipped = 0;
				for (int i = 0, l = a.length; i < l; i++) {
					if (a[i] >= lowerLimit && a[i] <= upperLimit) {
						nClipped++;
					}
				}
	
				if (nClipped == a.length) { //Nothing to clip
					clippedValues = a.clone();
					break;
				}
				
				if (nClipped == 0) return null; //Everything was clipped
	
				//Copy the values to the clippedValues array if they are within the upper and lower limits
				clippedValues = new float[nClipped];
				int n = 0;
				for (int i = 0, l = a.length; i < l; i++) {
					if (a[i] >= lowerLimit && a[i] <= upperLimit) {
						clippedValues[n] = a[i];
						n++;
					}
				}
				
				if (k != clipMaxIterations - 1) {
					a = clippedValues.clone(); 
				}
			}
		
		} else if (sigmaClipMethod.equals(TalbeVik.z[4])) {
			if (ignoreInvalidRows) {
				a = filterValid(values, pixIDs);
			} else {
				a = values.clone();
			}		
			if (a == null) return null;
								
			for (int k = 0; k < clipMaxIterations; k++) {
				float median = Statistics.median(a, false);
				float stdDev = Statistics.scaledMedianAbsoluteDeviation(a, median, useSampStdDev);
				float ratio = 1;
				float[] b = MatrixOperations.copyFloats(a);
				//Refine the deviation on a copy with values clamped to 1.5 times it
				while (ratio > 0.0005f) {						
					float lolim = median - (1.5f * stdDev);
					float uplim = median + (1.5f * stdDev);
					for (int i = 0, l = b.length; i < l; i++) {		
						if (b[i] < lolim) b[i] = lolim;
						else if (b[i] > uplim) b[i] = uplim;
					}
					
					float sd_prev = stdDev;
					stdDev = 1.134f * Statistics.scaledMedianAbsoluteDeviation(b, median, useSampStdDev);
					ratio = Math.abs(stdDev - sd_prev) / sd_prev;			
				}
				
				b = null;
				
				float lowerLimit = median - (stdDev * (float) clipThreshold);
				float upperLimit = median + (stdDev * (float) clipThreshold);
				float tempValue = 0;			
				//Find out how many aren't clipped
				nClipped = 0;
				for (int i = 0, l = a.length; i < l; i++) {
					tempValue = a[i];
					if (tempValue >= lowerLimit && tempValue <= upperLimit) {
						nClipped++;
					}
				}
				
				if (nClipped == a.length) { //Nothing to clip
					clippedValues = a.clone();
					break;
				}
				
				if (nClipped == 0) return null; //Everything was clipped
				//Copy the values to the clippedValues array if they are within the upper and lower limits
				clippedValues = new float[nClipped];
				int n = 0;
				for (int i = 0, l = a.length; i < l; i++) {
					tempValue = a[i];	
					if (tempValue >= lowerLimit && tempValue <= upperLimit) {			
						clippedValues[n] = tempValue;			
						n++;
					}
				}			
		
				if (k != clipMaxIterations - 1) {
					a = clippedValues.clone();	
				}		
			}
		} else if (sigmaClipMethod.equals(TalbeVik.z[0])) {
			// Returns a clone of the unfiltered input; ignoreInvalidRows is not applied in this
			// branch.
			clippedValues = values.clone();
		}
		
		return clippedValues;
	}
	
	/**
	 * Double counterpart of clipFloatArray. Filtering runs once up front for every branch, and
	 * null comes back when no branch matches, clipMaxIterations is zero, every value is invalid,
	 * or nothing survives.
	 */
	public static double[] clipDoubleArray(String sigmaClipMethod, double[] values, int clipMaxIterations, double clipThreshold, boolean useSampStdDev, boolean ignoreInvalidRows) {
		double[] a = values;
		
		if (ignoreInvalidRows) {
			double[] b = values.clone();
			// This only clears the local parameter.
			values = null;
			a = filterValid(b);
			if (a == null) return null;
		}
		
		int nClipped;
		double[] clippedValues = null;
		if (sigmaClipMethod.equals(TalbeVik.z[1])) {
			for (int k = 0; k < clipMaxIterations; k++) {	
				//Median and stdDev wrt center			
				double median = Statistics.median(a, false);
				double stdDev = clipThreshold * Statistics.stdDevAroundCenter(a, median, useSampStdDev);
				//Define which pixels are kept
				double lowerLimit = median - stdDev;
				double upperLimit = median + stdDev;
				
				nClipped = 0;
				for (int i = 0; i < a.length; i++) {
					if (a[i] >= lowerLimit && a[i] <= upperLimit) {
						nClipped++;
					}
				}
					
				if (nClipped == a.length) { //Nothing to clip
					clippedValues = a.clone();
					break;
				}
					
				if (nClipped == 0) return null; //Everything was clipped
				//Copy the values to the clippedValues array if they are within the upper and lower limits				
				clippedValues = new double[nClipped];
	
				int n = 0;
				for (int i = 0; i < a.length; i++) {
					if (a[i] >= lowerLimit && a[i] <= upperLimit) {
						clippedValues[n] = a[i];
						n++;
					}
				}
				
				if (k != clipMaxIterations - 1) a = clippedValues.clone();
			}
			
		} else if (sigmaClipMethod.equals(TalbeVik.z[2])) {
			// Same refinement as clipFloatArray in double precision; the 1.5f literal is widened
			// to double.
			for (int k = 0; k < clipMaxIterations; k++) {
				double median = Statistics.median(a, false);
				double stdDev = Statistics.stdDevAroundCenter(a, median, useSampStdDev);
					
				double ratio = 1;
				double[] b = MatrixOperations.copyDoubles(a);
						
				//Refine stdDev on a copy with values clamped to 1.5 stdDev
				while (ratio > 0.0005) {						
					double lolim = median - (1.5f * stdDev);
					double uplim = median + (1.5f * stdDev);
					for (int i = 0; i < b.length; i++) {			
						if (b[i] < lolim) b[i] = lolim;
						else if (b[i] > uplim) b[i] = uplim;
					}
					
					double sd_prev = stdDev;
					stdDev = 1.134 * Statistics.stdDevAroundCenter(b, median, useSampStdDev);
					ratio = Math.abs(stdDev - sd_prev) / sd_prev;			
				}
				b = null;				
					
				double lolim = median - (clipThreshold * stdDev);
				double uplim = median + (clipThreshold * stdDev);
				double tempValue = 0;
				
				nClipped = 0;
				for (int i = 0; i < a.length; i++) {
					tempValue = a[i];
					if (tempValue >= lolim && tempValue <= uplim) {
						nClipped++;
					}
				}
					
				if (nClipped == a.length) { //Nothing to clip
					clippedValues = a.clone();
					break;
				}
					
				if (nClipped == 0) return null; //Everything was clipped
				//Copy the values to the clippedArrays if they are within the upper and lower limits
				clippedValues = new double[nClipped];
				int n = 0;
				for (int i = 0; i < a.length; i++) {
					tempValue = a[i];
					if (tempValue >= lolim && tempValue <= uplim) {
						clippedValues[n] = a[i];
						clippedValues[n] = a[i];
						n++;
					}
				}
				
				if (k != clipMaxIterations - 1) a = clippedValues.clone();			
			}	
		} else if (sigmaClipMethod.equals(TalbeVik.z[3])) {
			// Sorts ascending in place, so values rise with position and a line against index can
			// follow them. When ignoreInvalidRows is false, a is the caller's array, which is
			// therefore reordered.
			Arrays.sort(a);
			double[] linecoeffs;
			
			for (int k = 0; k < clipMaxIterations; k++) {	
				// Unit-weight line over the central band; positions renumber after each pass, as
				// in clipDoubleRows.
				linecoeffs = fitLine1D(a);
				double stdDev = Statistics.stdDevOfLineFit(a, linecoeffs, false);
				
				nClipped = 0;
				for (int i = 0; i < a.length; i++) {
					//Define which pixels are kept, relative to the fitted line
					double l = linecoeffs[0] * i + linecoeffs[1];
					double lolim = l - (clipThreshold * stdDev);
					double uplim = l + (clipThreshold * stdDev);
					if (a[i] >= lolim && a[i] <= uplim) {
						nClipped++;
					}
				}
					
				if (nClipped == a.length) { //Nothing to clip
					clippedValues = a.clone();
					break;
				}
					
				if (nClipped == 0) return null; //Everything was clipped
				//Copy the values to the clippedArrays if they are within the upper and lower limits
				clippedValues = new double[nClipped];
				int n = 0;
				for (int i = 0; i < a.length; i++) {
					double l = linecoeffs[0] * i + linecoeffs[1];
					double lolim = l - (clipThreshold * stdDev);
					double uplim = l + (clipThreshold * stdDev);
					if (a[i] >= lolim && a[i] <= uplim) {
						clippedValues[n] = a[i];
						clippedValues[n] = a[i];
						n++;
					}
				}
				
				if (k != clipMaxIterations - 1) a = clippedValues.clone();	
			}
			
			
		} else if (sigmaClipMethod.equals(TalbeVik.z[0])) {
			// Returns a clone of the values, filtered when ignoreInvalidRows is set.
			clippedValues = a.clone();
		}
		
		return clippedValues;
	}
	
	/**
	 * Unweighted counterpart of fitLine for a plain array: fewer than four points, or a null
	 * pseudo-inverse, give a flat line at the median, and otherwise the central band gets weight 1
	 * and the rest 0. Exactly four points are fitted here; centralWidth is then 2, so all four are
	 * weighted.
	 */
	private static double[] fitLine1D(double[] a) {
		int npts = a.length;
		if (npts < 4) {
			double[] linecoeffs = new double[2];
			linecoeffs[0] = 0;
			linecoeffs[1] = Statistics.median(a, false);
			return linecoeffs;
		}
		
		double[][] x = new double[npts][2];
		for (int i = 0; i < npts; i++) {
			x[i][0] = i;
			x[i][1] = 1;
		}
		//Weighting array for the values, a
		double[][] w = new double[npts][npts];
		//Only the central two thirds of the points get a weight
		int centralWidth = (int) Math.floor(0.66 * npts);
		int s = 0;
		int e = npts - 1;
		if (centralWidth >= 4) {
			s = (int) (Math.round((double) npts - centralWidth) / 2.0);
			e = s + centralWidth - 1;
		}
		for (int i = 0; i < npts; i++) {
			//Same weighting for each weighted point
			if ((i >= s) & (i <= e)) {
				w[i][i] = (double) 1;
			}
		}
		//w is symetric so we don't need to transpose it
		double[][] m = MatrixOperations.multiplyMatrices(w, x, false, false);
		x = null;
		double[][] mPseudoInv = MatrixOperations.pseudoInverse(m);
		//If mPseudoInv is null then we return the median as a horizontal line
		double[] linecoeffs;
		if (mPseudoInv == null) {
			linecoeffs = new double[2];
			linecoeffs[0] = 0;
			linecoeffs[1] = Statistics.median(a, false);
			return linecoeffs;
		}
		
		SimpleMatrix mPseudoInvSM = new SimpleMatrix(mPseudoInv);
		mPseudoInv = null;
		m = null;
		double[][] b = new double[npts][1];
		for (int i = 0; i < npts; i++) {
			b[i][0] = a[i];			
		}
		
		b = MatrixOperations.multiplyMatrices(w, b, false, false);
		m = null;
		mPseudoInv = null;
		SimpleMatrix bSM = new SimpleMatrix(b);
		b = null;
		SimpleMatrix linecoeffsSM = mPseudoInvSM.mult(bSM); 
		mPseudoInvSM = null;
		bSM = null;	
		b = MatrixOperations.simpleMatrixToArray(linecoeffsSM);
		linecoeffsSM = null;
		linecoeffs = new double[2];
		for (int i = 0; i < 2; i++) {
			linecoeffs[i] = b[i][0];
		}
	
		b = null;
		
		return linecoeffs;
	}
	
	//Removes entries whose row 0 value is NaN or zero in 2 row arrays
	public static double[][] filterValidRows(double[][] a) {
		// Returns null when there are no entries or none is valid, the same array rather than a
		// copy when all are valid, and otherwise a new 2×nValid array; a needs both rows.
		int nValid = 0;
		for (int i = 0; i < a[0].length; i++) {
			if (!Double.isNaN(a[0][i]) && a[0][i] != 0) {
				nValid++;
			}
		}
		
		double[][] r = null;
		
		if (nValid > 0 && nValid != a[0].length) {
			r = new double[2][nValid];
			int n = 0;
			for (int i = 0; i < a[0].length; i++) {	
				if (!Double.isNaN(a[0][i]) && a[0][i] != 0) {
					r[0][n] = a[0][i];
					r[1][n] = a[1][i];
					n++;
				}
			}
		} else if (nValid > 0 && nValid == a[0].length) {
			r = a;
		}
				
		return r;
	}
	
	//Removes rows whose first value is NaN or zero
	public static float[][] filterValidRows(float[][] a, float[][] invalidIDs) {
		// Returns null when a is empty or no row is valid, a shallow clone when all rows are
		// valid, and otherwise new rows with as many columns as row 0, in input order.
		int nRows = a.length;
		int nValid = 0;
		for (int i = 0; i < nRows; i++) {
			if (!Float.isNaN(a[i][0]) && a[i][0] != 0) {
				nValid++;
			}
		}
		
		float[][] r = null;
		
		if (nValid > 0 && nValid != nRows) {
			int nColumns = a[0].length;
			r = new float[nValid][nColumns];
			int n = 0;
			for (int row = 0; row < nRows; row++) {					
				if (!Float.isNaN(a[row][0]) && a[row][0] != 0) {
					for (int col = 0; col < nColumns; col++) {
						r[n][col] = a[row][col];
					}
					n++;
				}
			}
		} else if (nValid > 0 && nValid == nRows) { 
			r = a.clone();
		}
				
		return r;
	}

	//Removes NaN or zero values
	public static double[] filterValid(double[] a) {
		// Returns null for empty or all-invalid input, the same array when all values are valid,
		// and otherwise a new array of the valid values in order.
		int b = a.length;
		int nValid = 0;
		for (int i = 0; i < b; i++) {
			if (!Double.isNaN(a[i]) && a[i] != 0) {
				nValid++;
			}
		}
		
		double[] r = null;
		
		if (nValid > 0 && nValid != a.length) {
			r = new double[nValid];
			int n = 0;
			for (int i = 0; i < b; i++) {	
				if (!Double.isNaN(a[i]) && a[i] != 0) {
					r[n] = a[i];
					n++;
				}
			}
		} else if (nValid > 0 && nValid == a.length) {
			r = a;
		}
				
		return r;
	}
	
	//Removes NaN or zero values
	public static float[] filterValid(float[] a, float[] invalidIDs) {
		// Same result rules as the double version: null, the same array, or a new array of the
		// non-NaN, non-zero values in order.
		int b = a.length;
		int nValid = 0;
		for (int i = 0; i < b; i++) {
			if (!Float.isNaN(a[i]) && a[i] != 0) {
				nValid++;
			}
		}
		
		float[] r = null;
		
		if (nValid > 0 && nValid != a.length) {
			r = new float[nValid];
			int n = 0;
			for (int i = 0; i < b; i++) {	
				if (!Float.isNaN(a[i]) && a[i] != 0) {
					r[n] = a[i];
					n++;
				}
			}
		} else if (nValid > 0 && nValid == a.length) {
			r = a;
		}
				
		return r;
	}

	/**
	 * Drops zeros: null for empty or all-zero input, the same array when there are no zeros, and
	 * otherwise a new array in input order.
	 */
	public static int[] filterNonZero(int[] a) {
		int b = a.length;
		int n = 0;
		for (int i = 0; i < b; i++) {
			if (a[i] != 0) {
				n++;
			}
		}
		int[] r = null;
		
		if (n > 0 && n != a.length) {
			r = new int[n];
			n = 0;
			for (int i = 0; i < b; i++) {	
				if (a[i] != 0) {
					r[n] = a[i];
					n++;
				}
			}
		} else if (n > 0 && n == a.length) {
			r = a;
		}
		
		return r;		
	}
	
	/**
	 * Keeps values strictly between min and max, both bounds excluded, in order and always in a
	 * new array; null when none qualify. NaN fails both comparisons and is dropped.
	 */
	public static double[] filterRange(double[] a, double min, double max) {
		int b = a.length;
		int n = 0;
		for (int i = 0; i < b; i++) {
			if (a[i] > min && a[i] < max) {
				n++;
			}
		}
		double[] r = null;
		
		if (n > 0) {
			r = new double[n];
			n = 0;
			for (int i = 0; i < b; i++) {	
				if (a[i] > min && a[i] < max) {
					r[n] = a[i];
					n++;
				}
			}
		}
		
		return r;		
	}
}
