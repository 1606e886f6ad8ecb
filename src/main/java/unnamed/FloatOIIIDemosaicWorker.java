/*
 * Interpolates missing samples in place in the floatData array of a shared DemosaicOIIIWorker,
 * over a band of rows, as a Swing background task. A first pass writes the slots beside the B and
 * D positions of each pattern cell. It uses horizontal and vertical neighbour averages weighted by
 * local gradients. A second pass runs only after the first has covered every row of the band. It
 * writes three more slots from ratio-corrected estimates that read the first pass's results.
 * Cancellation is checked after each row, and failures are reported from done().
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FloatOIIIDemosaicWorker extends SwingWorker<Void, Void> {

	/**
	 * Half-open row range, kept two rows in from each edge to match the reads up to two rows above
	 * and below each cell.
	 */
	private int startRow, endRow;
	/**
	 * Shared image: its dimensions and offsets are read, and its floatData is overwritten in
	 * place.
	 */
	final DemosaicOIIIWorker image;

	/**
	 * Clamps the requested range: with height 100, row1 0 and row2 100 give startRow 2 and endRow
	 * 98, so rows 2, 4, ..., 96 are processed.
	 */
	FloatOIIIDemosaicWorker(DemosaicOIIIWorker m, int row1, int row2) {
		image = m;
		startRow = row1 < 2 ? 2 : row1;
		endRow = row2 > image.height - 2 ? image.height - 2 : row2;
	}

	/**
	 * Runs both passes over the same rows; on cancellation it returns early, and rows already
	 * written stay changed.
	 */
	protected Void demosaicRows() {
		if (isCancelled()) {
			return null;
		}
		setProgress(1);
		double localGradient; // local image intensity gradient
		int start = startRow;
		int rowIndex, colIndex, i, j, i1, i2, i3, i4;
		double R1, R2, R3, B1, B2, B3; // interpolated neighbour values
		double N, E, W, NN, SS;   // neighbouring pixel values
		double NE, SE, NW, SW, NNW, SSE, NNE, SSW;       // diagonal neighbouring pixel values
		double delh, delv;
		
		// Rows advance by two, one pattern cell per step, keeping whatever parity startRow has.
		for (rowIndex = start; rowIndex < endRow; rowIndex = rowIndex + 2) {
			i = image.rowStride * rowIndex; // offset of the current row
			// walk along the row one pattern cell at a time, leaving a border of two cells on each side
			for (colIndex = 2 * image.cellSize; colIndex < image.rowStride - 2*image.cellSize; colIndex = colIndex + 2* image.cellSize) {			
				j = colIndex + i; i1 = j + image.offsetB; i2 = j + image.offsetC; i3 = j + image.offsetA; i4 = j + image.offsetD;
				
				// Horizontal and vertical gradients around the pixel decide the weights
				delh = Math.abs(image.floatData[i1 - image.cellSize + 1] - image.floatData[i1 + image.cellSize + 1]) + Math.abs(2 * image.floatData[i1] - image.floatData[i1 - 2*image.cellSize] - image.floatData[i1 + 2*image.cellSize]);
				delv = Math.abs(image.floatData[i1 - image.rowStride + 1] - image.floatData[i1 + image.rowStride + 1]) + Math.abs(2 * image.floatData[i1] - image.floatData[i1 - 2*image.rowStride] - image.floatData[i1 + 2*image.rowStride]);
				localGradient = delh + delv;
				// We now determine our smoothed linear interpolation with adaptive weighting.
				if (delh != 0 && delv != 0) {
					// Because localGradient - delh equals delv, the horizontal average gets weight
					// delv/G and the vertical one delh/G, favouring the smoother direction: delh 1
					// and delv 3 give (3*hAvg + 1*vAvg)/4.
					image.floatData[i1 + 1] = DemosaicOIIIWorker.clampToFloat(((localGradient - delh) * ((image.floatData[i1 - image.cellSize + 1] + image.floatData[i1 + image.cellSize + 1]) / 2)
							+ (localGradient - delv) * ((image.floatData[i1 - image.rowStride + 1] + image.floatData[i1 + image.rowStride + 1]) / 2)) / localGradient, 1);				
				} else if (delh == 0 && delv != 0) {
					// A flat horizontal direction takes the horizontal average alone, the limit of
					// the weights above.
					image.floatData[i1 + 1] = DemosaicOIIIWorker.clampToFloat((image.floatData[i1 - image.cellSize + 1] + image.floatData[i1 + image.cellSize + 1]) / 2, 1);				
				} else if (delh != 0 && delv == 0) {
					image.floatData[i1 + 1] = DemosaicOIIIWorker.clampToFloat((image.floatData[i1 - image.rowStride + 1] + image.floatData[i1 + image.rowStride + 1]) / 2, 1);
				} else {
					// Both gradients zero would make localGradient zero, so a plain four-neighbour
					// mean replaces the division.
					image.floatData[i1 + 1] = DemosaicOIIIWorker.clampToFloat((image.floatData[i1 - image.cellSize + 1] + image.floatData[i1 + image.cellSize + 1] + image.floatData[i1 - image.rowStride + 1] + image.floatData[i1 + image.rowStride + 1]) / 4, 1);				

				}
				
				// Same scheme mirrored for the D position: it reads neighbours one slot before
				// each position and writes i4 - 1.
				delh = Math.abs(image.floatData[i4 - image.cellSize - 1] - image.floatData[i4 + image.cellSize - 1]) + Math.abs(2 * image.floatData[i4] - image.floatData[i4 - 2*image.cellSize] - image.floatData[i4 + 2*image.cellSize]);
				delv = Math.abs(image.floatData[i4 - image.rowStride - 1] - image.floatData[i4 + image.rowStride - 1]) + Math.abs(2 * image.floatData[i4] - image.floatData[i4 - 2*image.rowStride] - image.floatData[i4 + 2*image.rowStride]);
				localGradient = delh + delv;

				if (delh != 0 && delv != 0) {			
					image.floatData[i4 - 1] = DemosaicOIIIWorker.clampToFloat(((localGradient - delh) * ((image.floatData[i4 - image.cellSize - 1] + image.floatData[i4 + image.cellSize - 1]) / 2)
							+ (localGradient - delv) * ((image.floatData[i4 - image.rowStride - 1] + image.floatData[i4 + image.rowStride - 1]) / 2)) / localGradient, 1);
				} else if (delh == 0 && delv != 0) {
					image.floatData[i4 - 1] = DemosaicOIIIWorker.clampToFloat((image.floatData[i4 - image.cellSize - 1] + image.floatData[i4 + image.cellSize - 1]) / 2, 1);

				} else if (delh != 0 && delv == 0) {
					image.floatData[i4 - 1] = DemosaicOIIIWorker.clampToFloat((image.floatData[i4 - image.rowStride - 1] + image.floatData[i4 + image.rowStride - 1]) / 2, 1);

				} else {
					image.floatData[i4 - 1] = DemosaicOIIIWorker.clampToFloat((image.floatData[i4 - image.cellSize - 1] + image.floatData[i4 + image.cellSize - 1] + image.floatData[i4 - image.rowStride - 1] + image.floatData[i4 + image.rowStride - 1]) / 4, 1);

				}
			}
			// Checked once per row, so a cancel stops within one row of work.
			if (isCancelled()) {
				return null;
			}
						
		}
		
		// Added to each ratio denominator below, offsetting it when the two reference values sum
		// to zero.
		double eps = image.floatEpsilon;
		// second pass: uses the values filled in by the first pass
		for (rowIndex = start; rowIndex < endRow; rowIndex = rowIndex + 2) {
			i = image.rowStride * rowIndex; // offset of the current row
			for (colIndex = 2 * image.cellSize; colIndex < image.rowStride - 2*image.cellSize; colIndex = colIndex + 2* image.cellSize) {			
				j = colIndex + i; i1 = j + image.offsetB; i2 = j + image.offsetC; i3 = j + image.offsetA; i4 = j + image.offsetD;
				
				// Interpolate horizontally, corrected by the ratio of the neighbouring values
				R1 = image.floatData[i3 - image.cellSize + 1];
				R3 = image.floatData[i3 + image.cellSize + 1];				
				W = image.floatData[i3 - image.cellSize];
				N = image.floatData[i3];
				E = image.floatData[i3 + image.cellSize];
				delh = W + E + eps;
				delv = R1 + R3 + eps;
				// Each side estimate adds to its neighbour R the difference N - W or N - E, scaled
				// by (R1 + R3)/(W + E). With W = E = 10, N = 12, R1 = R3 = 20 and eps negligible,
				// each is 20 + 2/20*40 = 24, so the result is 24.
				image.floatData[i3 + 1] = DemosaicOIIIWorker.clampToFloat(0.5 * (R1 + (1 * (N - W)) / (delh) * delv
				 + (R3 + (1 * (N - E)) / (delh) * delv)), 1);
				
				// Interpolate vertically, corrected by the ratio of the neighbouring values
				B1 = image.floatData[i2 - image.rowStride + 1];
				B3 = image.floatData[i2 + image.rowStride + 1];				
				NN = image.floatData[i2 - image.rowStride];
				N = image.floatData[i2];
				SS = image.floatData[i2 + image.rowStride];
				delv = NN + SS + eps;
				delh = B1 + B3 + eps;
				// Vertical counterpart for the C position, with NN and SS as the reference pair
				// and the ratio (B1 + B3)/(NN + SS).
				image.floatData[i2 + 1] = DemosaicOIIIWorker.clampToFloat(0.5 * (B1 + (1 * (N - NN)) / (delv) * delh
				+ (B3 + (1 * (N - SS)) / (delv) * delh)), 1);
				
				// Average the four diagonal estimates
				NNW = image.floatData[i1 -  image.cellSize - image.rowStride + 2];
				SSE = image.floatData[i1 + image.cellSize + image.rowStride + 2];
				NW = image.floatData[i1 -  image.cellSize - image.rowStride + 1];
				// N is the slot beside i1 that the first pass filled, which is why this pass must
				// follow it.
				N = image.floatData[i1 + 1];
				SE = image.floatData[i1 + image.cellSize + image.rowStride + 1];				
				delh = NW + SE + eps;
				delv = NNW + SSE + eps;								
				// Two estimates along one diagonal, each corrected by N minus its near neighbour,
				// times the ratio of far to near sums.
				R1 = NNW + (1 * (N - NW)) / (delh) * (delv);
				B1 = SSE + (1 * (N - SE)) / (delh) * (delv);
				NNE = image.floatData[i1 -  image.cellSize + image.rowStride + 2];
				SSW = image.floatData[i1 + image.cellSize -  image.rowStride + 2];
				NE = image.floatData[i1 - image.cellSize + image.rowStride + 1];
				N = image.floatData[i1 + 1];
				SW = image.floatData[i1 + image.cellSize -  image.rowStride + 1];
				delh = NE + SW + eps;
				delv = NNE + SSW + eps;
				R2 = NNE + (1 * (N - NE)) / (delh) * (delv);
				B2 = SSW + (1 * (N - SW)) / (delh) * (delv);
				image.floatData[i1 + 2] = DemosaicOIIIWorker.clampToFloat(R1/4 + B1/4 + R2/4 + B2/4, 1);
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
            WorkerErrorDialog.showWorkerError(e, new String("FloatOIIIDemosaicWorker"));
        } catch (CancellationException ignore) {
        }
    }
	
	@Override
	protected Void doInBackground() {
		return demosaicRows();
	}

}
