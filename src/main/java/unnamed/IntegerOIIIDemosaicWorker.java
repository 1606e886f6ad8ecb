/*
 * Interpolates missing samples in place in the intData array of a shared DemosaicOIIIWorker, over
 * a band of rows, as a Swing background task. Every stored int is read as an unsigned 32-bit value
 * and processed in long and double arithmetic. A first pass writes the slots beside the B and D
 * positions of each pattern cell from gradient-weighted neighbour averages. A second pass, run
 * only after the first covers the whole band, writes three more slots from ratio-corrected
 * estimates that depend on those results. Cancellation is checked after each row, and failures are
 * reported from done().
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class IntegerOIIIDemosaicWorker extends SwingWorker<Void, Void> {

	/**
	 * Half-open row range, kept two rows in from each edge to match the reads up to two rows above
	 * and below each cell.
	 */
	private int startRow, endRow;
	/**
	 * Shared image: its dimensions and offsets are read, and its intData is overwritten in place.
	 */
	final DemosaicOIIIWorker image;

	/**
	 * Clamps the requested range: with height 50, row1 1 and row2 60 give startRow 2 and endRow
	 * 48, so rows 2, 4, ..., 46 are processed.
	 */
	IntegerOIIIDemosaicWorker(DemosaicOIIIWorker m, int row1, int row2) {
		image = m;
		startRow = row1 < 2 ? 2 : row1;
		endRow = row2 > image.height - 2 ? image.height - 2 : row2;
	}

	/**
	 * Runs both passes over the same rows; on cancellation it returns early, leaving rows already
	 * written changed.
	 */
	protected Void demosaicRows() {
		if (isCancelled()) {
			return null;
		}
		// Progress goes from 1 here straight to 100 at the end, with no steps between.
		setProgress(1);
		double localGradient; // local image intensity gradient
		int start = startRow;
		int rowIndex, colIndex, i, j, i1, i2, i3, i4;
		double R1, R2, R3, B1, B2, B3; // interpolated neighbour values
		double N, E, W, NN, SS;   // neighbouring pixel values
		double NE, SE, NW, SW, NNW, SSE, NNE, SSW;       // diagonal neighbouring pixel values
		double delh, delv;
		
		for (rowIndex = start; rowIndex < endRow; rowIndex = rowIndex + 2) {
			i = image.rowStride * rowIndex; // offset of the current row
			// walk along the row one pattern cell at a time, leaving a border of two cells on each side
			for (colIndex = 2 * image.cellSize; colIndex < image.rowStride - 2*image.cellSize; colIndex = colIndex + 2* image.cellSize) {			
				j = colIndex + i; i1 = j + image.offsetB; i2 = j + image.offsetC; i3 = j + image.offsetA; i4 = j + image.offsetD;
				
				// Horizontal and vertical gradients around the pixel decide the weights; values are unsigned
				delh = Math.abs((image.intData[i1 - image.cellSize + 1] & 0xffffffffL) - (image.intData[i1 + image.cellSize + 1] & 0xffffffffL)) + Math.abs(2 * (image.intData[i1]  & 0xffffffffL) - (image.intData[i1 - 2*image.cellSize] & 0xffffffffL) - (image.intData[i1 + 2*image.cellSize] & 0xffffffffL));
				// Masking with 0xffffffffL widens each int to a long holding its unsigned value,
				// so an element with the top bit set counts as a large positive number, and 2*x or
				// the differences cannot overflow int.
				delv = Math.abs((image.intData[i1 - image.rowStride + 1] & 0xffffffffL) - (image.intData[i1 + image.rowStride + 1] & 0xffffffffL)) + Math.abs(2 * (image.intData[i1] & 0xffffffffL) - (image.intData[i1 - 2*image.rowStride] & 0xffffffffL) - (image.intData[i1 + 2*image.rowStride] & 0xffffffffL));
				localGradient = delh + delv;
				// We now determine our smoothed linear interpolation with adaptive weighting.
				if (delh != 0 && delv != 0) {
					// Because localGradient - delh equals delv, the horizontal mean gets weight
					// delv/G: delh 2 and delv 6 give (6*hAvg + 2*vAvg)/8. Dividing by 2.0 keeps
					// the half that long division would drop.
					image.intData[i1 + 1] = DemosaicOIIIWorker.clampToInt(((localGradient - delh) * (((image.intData[i1 - image.cellSize + 1] & 0xffffffffL) + (image.intData[i1 + image.cellSize + 1] & 0xffffffffL)) / 2.0)
							+ (localGradient - delv) * (((image.intData[i1 - image.rowStride + 1] & 0xffffffffL) + (image.intData[i1 + image.rowStride + 1] & 0xffffffffL)) / 2.0)) / localGradient);				
				} else if (delh == 0 && delv != 0) {
					// A flat horizontal direction takes the horizontal mean alone, the limit of
					// the weights above.
					image.intData[i1 + 1] = DemosaicOIIIWorker.clampToInt(((image.intData[i1 - image.cellSize + 1] & 0xffffffffL) + (image.intData[i1 + image.cellSize + 1] & 0xffffffffL)) / 2.0);				
				} else if (delh != 0 && delv == 0) {
					image.intData[i1 + 1] = DemosaicOIIIWorker.clampToInt(((image.intData[i1 - image.rowStride + 1] & 0xffffffffL) + (image.intData[i1 + image.rowStride + 1] & 0xffffffffL)) / 2.0);
				} else {
					// Both gradients zero would make localGradient zero, so the four-neighbour
					// mean avoids the division; the sum of four unsigned values still fits in a
					// long.
					image.intData[i1 + 1] = DemosaicOIIIWorker.clampToInt(((image.intData[i1 - image.cellSize + 1] & 0xffffffffL) + (image.intData[i1 + image.cellSize + 1] & 0xffffffffL) + (image.intData[i1 - image.rowStride + 1] & 0xffffffffL) + (image.intData[i1 + image.rowStride + 1] & 0xffffffffL)) / 4.0);				

				}
				
				// Same scheme mirrored for the D position: it reads neighbours one slot before
				// each position and writes i4 - 1.
				delh = Math.abs((image.intData[i4 - image.cellSize - 1] & 0xffffffffL) - (image.intData[i4 + image.cellSize - 1] & 0xffffffffL)) + Math.abs(2 * (image.intData[i4]  & 0xffffffffL) - (image.intData[i4 - 2*image.cellSize]  & 0xffffffffL) - (image.intData[i4 + 2*image.cellSize] & 0xffffffffL));
				delv = Math.abs((image.intData[i4 - image.rowStride - 1] & 0xffffffffL) - (image.intData[i4 + image.rowStride - 1] & 0xffffffffL)) + Math.abs(2 * (image.intData[i4] & 0xffffffffL) - (image.intData[i4 - 2*image.rowStride] & 0xffffffffL) - (image.intData[i4 + 2*image.rowStride] & 0xffffffffL));
				localGradient = delh + delv;

				if (delh != 0 && delv != 0) {			
					image.intData[i4 - 1] = DemosaicOIIIWorker.clampToInt(((localGradient - delh) * (((image.intData[i4 - image.cellSize - 1] & 0xffffffffL) + (image.intData[i4 + image.cellSize - 1] & 0xffffffffL)) / 2.0)
							+ (localGradient - delv) * (((image.intData[i4 - image.rowStride - 1] & 0xffffffffL) + (image.intData[i4 + image.rowStride - 1] & 0xffffffffL)) / 2.0)) / localGradient);
				} else if (delh == 0 && delv != 0) {
					image.intData[i4 - 1] = DemosaicOIIIWorker.clampToInt(((image.intData[i4 - image.cellSize - 1] & 0xffffffffL) + (image.intData[i4 + image.cellSize - 1] & 0xffffffffL)) / 2.0);

				} else if (delh != 0 && delv == 0) {
					image.intData[i4 - 1] = DemosaicOIIIWorker.clampToInt(((image.intData[i4 - image.rowStride - 1] & 0xffffffffL) + (image.intData[i4 + image.rowStride - 1] & 0xffffffffL)) / 2.0);

				} else {
					image.intData[i4 - 1] = DemosaicOIIIWorker.clampToInt(((image.intData[i4 - image.cellSize - 1] & 0xffffffffL) + (image.intData[i4 + image.cellSize - 1] & 0xffffffffL) + (image.intData[i4 - image.rowStride - 1] & 0xffffffffL) + (image.intData[i4 + image.rowStride - 1] & 0xffffffffL)) / 4.0);

				}
			}
			// Checked once per row, so a cancel stops within one row of work.
			if (isCancelled()) {
				return null;
			}
						
		}
		
		// The static scaleFactor, not an instance field, is added to each ratio denominator below,
		// offsetting it when both reference values are zero.
		double eps = DemosaicOIIIWorker.scaleFactor;
		// second pass: uses the values filled in by the first pass
		for (rowIndex = start; rowIndex < endRow; rowIndex = rowIndex + 2) {
			i = image.rowStride * rowIndex; // offset of the current row
			for (colIndex = 2 * image.cellSize; colIndex < image.rowStride - 2*image.cellSize; colIndex = colIndex + 2* image.cellSize) {			
				j = colIndex + i; i1 = j + image.offsetB; i2 = j + image.offsetC; i3 = j + image.offsetA; i4 = j + image.offsetD;
				
				// Interpolate horizontally, corrected by the ratio of the neighbouring values
				R1 = image.intData[i3 - image.cellSize + 1] & 0xffffffffL;
				R3 = image.intData[i3 + image.cellSize + 1] & 0xffffffffL;				
				W = image.intData[i3 - image.cellSize] & 0xffffffffL;
				N = image.intData[i3] & 0xffffffffL;
				E = image.intData[i3 + image.cellSize] & 0xffffffffL;
				delh = W + E + eps;
				delv = R1 + R3 + eps;
				// Each side estimate adds to its neighbour R the difference N - W or N - E, scaled
				// by (R1 + R3)/(W + E). With W = E = 100, N = 110, R1 = R3 = 300 and eps small,
				// each is 300 + 10/200*600 = 330, so the result is 330.
				image.intData[i3 + 1] = DemosaicOIIIWorker.clampToInt(0.5 * (R1 + (1 * (N - W)) / (delh) * delv
				 + (R3 + (1 * (N - E)) / (delh) * delv)));
				
				// Interpolate vertically, corrected by the ratio of the neighbouring values
				B1 = image.intData[i2 - image.rowStride + 1] & 0xffffffffL;
				B3 = image.intData[i2 + image.rowStride + 1] & 0xffffffffL;				
				NN = image.intData[i2 - image.rowStride] & 0xffffffffL;
				N = image.intData[i2] & 0xffffffffL;
				SS = image.intData[i2 + image.rowStride] & 0xffffffffL;
				delv = NN + SS + eps;
				delh = B1 + B3 + eps;
				// Vertical counterpart for the C position, with NN and SS as the reference pair
				// and the ratio (B1 + B3)/(NN + SS).
				image.intData[i2 + 1] = DemosaicOIIIWorker.clampToInt(0.5 * (B1 + (1 * (N - NN)) / (delv) * delh
				+ (B3 + (1 * (N - SS)) / (delv) * delh)));
				
				// Average the four diagonal estimates
				NNW = image.intData[i1 -  image.cellSize - image.rowStride + 2] & 0xffffffffL;
				SSE = image.intData[i1 + image.cellSize + image.rowStride + 2] & 0xffffffffL;
				NW = image.intData[i1 -  image.cellSize - image.rowStride + 1] & 0xffffffffL;
				// N is the slot beside i1 that the first pass filled, so this pass depends on
				// running after it.
				N = image.intData[i1 + 1] & 0xffffffffL;
				SE = image.intData[i1 + image.cellSize + image.rowStride + 1] & 0xffffffffL;				
				delh = NW + SE + eps;
				delv = NNW + SSE + eps;								
				// Two estimates along one diagonal, each corrected by N minus its near neighbour,
				// times the ratio of far to near sums.
				R1 = NNW + (1 * (N - NW)) / (delh) * (delv);
				B1 = SSE + (1 * (N - SE)) / (delh) * (delv);
				NNE = image.intData[i1 -  image.cellSize + image.rowStride + 2] & 0xffffffffL;
				SSW = image.intData[i1 + image.cellSize -  image.rowStride + 2] & 0xffffffffL;
				NE = image.intData[i1 - image.cellSize + image.rowStride + 1] & 0xffffffffL;
				N = image.intData[i1 + 1] & 0xffffffffL;
				SW = image.intData[i1 + image.cellSize -  image.rowStride + 1] & 0xffffffffL;
				delh = NE + SW + eps;
				delv = NNE + SSW + eps;
				R2 = NNE + (1 * (N - NE)) / (delh) * (delv);
				B2 = SSW + (1 * (N - SW)) / (delh) * (delv);
				// Each diagonal estimate contributes a quarter; the double mean goes through
				// clampToInt before being stored.
				image.intData[i1 + 2] = DemosaicOIIIWorker.clampToInt(R1/4 + B1/4 + R2/4 + B2/4);
			}			
			if (isCancelled()) {
				return null;
			}			
		}		
		// A cancel after the last row still skips the final progress update.
		if (isCancelled()) {
			return null;
		}		
		setProgress(100);		
		return null;
	}

	/**
	 * Runs on the Swing event thread after the task ends; get() rethrows any exception from the
	 * background work, and only an ExecutionException is shown, while interruption and
	 * cancellation are ignored.
	 */
	@Override
    public void done() {
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("IntegerOIIIDemosaicWorker"));
        } catch (CancellationException ignore) {
        }
    }
	
	/**
	 * Entry point on the background thread; all the work is done in demosaicRows.
	 */
	@Override
	protected Void doInBackground() {
		return demosaicRows();
	}

}
