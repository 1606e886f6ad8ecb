package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Demosaics OIII patterns in short[] data, using edge detection and averaging
 * along the gradients, for the rows between startRow and endRow.
 */
class ShortOIIIDemosaicWorker extends SwingWorker {
	final DemosaicOIIIWorker demosaicer;
	private int startRow;
	private int endRow;
	
	
	/**
	 * Rows are clamped to [2, height-2) because every sample reaches up to two rows above or below
	 * its cell; a caller may pass the full image range and rely on this clamp.
	 */
	ShortOIIIDemosaicWorker(final DemosaicOIIIWorker demosaicer, final int startRow, final int endRow) {
		this.demosaicer = demosaicer;
		this.startRow = startRow;
		if (this.startRow < 2) this.startRow = 2;
		this.endRow = endRow;
		if (this.endRow > demosaicer.height - 2) this.endRow = demosaicer.height - 2;
	}
	
	 
	/**
	 * Runs two passes over the same rows: the first fills the pixel right of B and left of D, and
	 * the second reads those filled values, so the passes must stay in this order.
	 */
	protected Void interpolate() {
		if (isCancelled()) return null;
		setProgress(1);
		// kP scales the colour difference term in the second pass; with 1.0 that term is added at
		// full weight.
		final double kP = 1.0;
		int row;
		double sumV;
		double sumH;

		// Row steps by two and column by two cells, so each iteration handles one 2x2 cell block;
		// startRow's parity decides which rows of the mosaic are visited.
		for (row = startRow; row < endRow; row = row + 2) {
			int rowTimesRowStride = row * demosaicer.rowStride;
			// Columns stop two cells short of each edge since the cross pattern reads up to
			// 2*cellSize to either side.
			for (int col = 2 * demosaicer.cellSize; col < (demosaicer.rowStride) - (2 * demosaicer.cellSize); col = col + (2 * demosaicer.cellSize)) {
				int r = col + rowTimesRowStride;
				int rB = r + demosaicer.offsetB;
				int rC = r + demosaicer.offsetC;
				int rA = r + demosaicer.offsetA;
				int rD = r + demosaicer.offsetD;
				// demosaic B pixel(s)
				// Get the 4 inner corner HII pixel values
				//Mask with 0xffff so that all short values are positive. 
				int hU = demosaicer.shortData[rB - demosaicer.cellSize + 1] & 0xffff;
				int hV = demosaicer.shortData[rB + demosaicer.cellSize + 1] & 0xffff;
				int hP = demosaicer.shortData[rB - demosaicer.rowStride + 1] & 0xffff;
				int hQ = demosaicer.shortData[rB + demosaicer.rowStride + 1] & 0xffff;
				// Get the 5 OIII pixels value, in a cross pattern.
				int oU = demosaicer.shortData[rB - (2 * demosaicer.cellSize)] & 0xffff;
				int oV = demosaicer.shortData[rB + (2 * demosaicer.cellSize)] & 0xffff;
				int oP = demosaicer.shortData[rB - (2 * demosaicer.rowStride)] & 0xffff;
				int oQ = demosaicer.shortData[rB + (2 * demosaicer.rowStride)] & 0xffff;
				int oC = demosaicer.shortData[rB] & 0xffff;
				// Calculate the absolute value of the distance in the horizontal
				// and vertical directions
				double horizontal = Math.abs(hU - hV) + Math.abs((2 * oC) - oU - oV);
				double vertical = Math.abs(hP - hQ) + Math.abs((2 * oC) - oP - oQ);
				double sum = horizontal + vertical;
				// Weights each direction by the other's gradient, so the smoother direction
				// dominates. Example: horizontal 10, vertical 30, sum 40, gives 30/40 of the
				// horizontal average plus 10/40 of the vertical one.
				if ((horizontal != 0.0) && (vertical != 0.0)) {
					demosaicer.shortData[rB + 1] = demosaicer.clampToShort(((sum - horizontal) * ((hU + hV) / 2.0) + (sum - vertical) * ((hP + hQ) / 2.0)) / sum);
				} else if ((horizontal == 0.0) && (vertical != 0.0)) {
					demosaicer.shortData[rB + 1] = demosaicer.clampToShort((hU + hV) / 2.0);
				} else if ((horizontal != 0.0) && (vertical == 0.0)) {
					demosaicer.shortData[rB + 1] = demosaicer.clampToShort((hP + hQ) / 2.0);
				} else {
					demosaicer.shortData[rB + 1] = demosaicer.clampToShort((hU + hV + hP + hQ) / 4.0);
				}

				// demosaic D pixel(s)
				// Get the 4 inner corner OIII pixel values
				oU = demosaicer.shortData[rD - demosaicer.cellSize - 1] & 0xffff;
				oV = demosaicer.shortData[rD + demosaicer.cellSize - 1] & 0xffff;
				oP = demosaicer.shortData[rD - demosaicer.rowStride - 1] & 0xffff;
				oQ = demosaicer.shortData[rD + demosaicer.rowStride - 1] & 0xffff;
				// Get the 5 HII pixels value, in a cross pattern.
				hU = demosaicer.shortData[rD - (2 * demosaicer.cellSize)] & 0xffff;
				hV = demosaicer.shortData[rD + (2 * demosaicer.cellSize)] & 0xffff;
				hP = demosaicer.shortData[rD - (2 * demosaicer.rowStride)] & 0xffff;
				hQ = demosaicer.shortData[rD + (2 * demosaicer.rowStride)] & 0xffff;
				int hC = demosaicer.shortData[rD] & 0xffff;
				// Calculate the absolute value of the distance in the horizontal
				// and vertical directions
				horizontal = Math.abs(oU - oV) + Math.abs((2 * hC) - hU - hV);
				vertical = Math.abs(oP - oQ) + Math.abs((2 * hC) - hP - hQ);
				sum = horizontal + vertical;
				if ((horizontal != 0.0) && (vertical != 0.0)) {
					demosaicer.shortData[rD - 1] = demosaicer.clampToShort(((sum - horizontal) * ((oU + oV) / 2.0) + (sum - vertical) * ((oP + oQ) / 2.0)) / sum);
				} else if ((horizontal == 0.0) && (vertical != 0.0)) {
					demosaicer.shortData[rD - 1] = demosaicer.clampToShort((oU + oV) / 2.0);
				} else if ((horizontal != 0.0) && (vertical == 0.0)) {
					demosaicer.shortData[rD - 1] = demosaicer.clampToShort((oP + oQ) / 2.0);
				} else {
					demosaicer.shortData[rD - 1] = demosaicer.clampToShort((oU + oV + oP + oQ) / 4.0);
				}
			}
			if (isCancelled()) {
				return null;
			}
		}

		// kSmooth is added to both denominators so a dark neighbourhood cannot produce a huge
		// ratio or a division by zero. Example: oU=oV=0 gives sumV=64 rather than 0.
		double kSmooth = 64.0;
		for (row = startRow; row < endRow; row = row + 2) {
			int rowTimesRowStride = row * demosaicer.rowStride;
			for (int col = 2 * demosaicer.cellSize; col < (demosaicer.rowStride) - (2 * demosaicer.cellSize); col = col + (2 * demosaicer.cellSize)) {
				int r = col + rowTimesRowStride;
				int rB = r + demosaicer.offsetB;
				int rC = r + demosaicer.offsetC;
				int rA = r + demosaicer.offsetA;
				int rD = r + demosaicer.offsetD;
				// Interpolate next to the A pixel along its neighbours,
				// plus kSmooth to act as a low pass filter
				double hU = demosaicer.shortData[rA - demosaicer.cellSize + 1] & 0xffff;
				double hV = demosaicer.shortData[rA + demosaicer.cellSize + 1] & 0xffff;
				double oU = demosaicer.shortData[rA - demosaicer.cellSize] & 0xffff;
				double oC = demosaicer.shortData[rA] & 0xffff;
				double oV = demosaicer.shortData[rA + demosaicer.cellSize] & 0xffff;
				// This would be the vertical one
				sumV = oU + oV + kSmooth;
				sumH = hU + hV + kSmooth;
				// Each neighbour is corrected by the centre's difference scaled by sumH/sumV, then
				// the two estimates are averaged.
				demosaicer.shortData[rA + 1] = demosaicer.clampToShort(.5 * (hU + ((kP * (oC - oU) / sumV) * sumH) + (hV + ((kP * (oC - oV) / sumV) * sumH))));
				// Same for the C pixel, along the rows
				hU = demosaicer.shortData[rC - demosaicer.rowStride + 1] & 0xffff;
				hV = demosaicer.shortData[rC + demosaicer.rowStride + 1] & 0xffff;
				oU = demosaicer.shortData[rC - demosaicer.rowStride] & 0xffff;
				oC = demosaicer.shortData[rC] & 0xffff;
				oV = demosaicer.shortData[rC + demosaicer.rowStride] & 0xffff;
				// This would be the vertical one
				sumV = oU + oV + kSmooth;
				// This is the horizontal one
				sumH = hU + hV + kSmooth;
				demosaicer.shortData[rC + 1] = demosaicer.clampToShort(.5 * (hU + ((kP * (oC - oU) / sumV) * sumH) + (hV + ((kP * (oC - oV) / sumV) * sumH))));
				// Now infer the pixel two to the right of B from both diagonals.
				double oP = demosaicer.shortData[rB - demosaicer.cellSize - demosaicer.rowStride + 2] & 0xffff;
				double oQ = demosaicer.shortData[rB + demosaicer.cellSize + demosaicer.rowStride + 2] & 0xffff;
				hU = demosaicer.shortData[rB - demosaicer.cellSize - demosaicer.rowStride + 1] & 0xffff;
				// oC reads the value written at rB+1 by the first pass; this step is only valid
				// once that pass has completed for these rows.
				oC = demosaicer.shortData[rB + 1] & 0xffff;
				hV = demosaicer.shortData[rB + demosaicer.cellSize + demosaicer.rowStride + 1] & 0xffff;
				// Let hU be the hydrogen pixel above the reference oC;
				// Let hV be the hydrogen pixel below the reference oC;
				// Let oP and oQ be the oIII pixels "up" and "down."
				sumV = hU + hV + kSmooth;
				sumH = oP + oQ + kSmooth;
				// v1 and v2 are the estimates along one diagonal; the other diagonal is read next
				// and all four are averaged with 0.25.
				double v1 = oP + ((kP * (oC - hU) / sumV) * sumH);
				double v2 = oQ + ((kP * (oC - hV) / sumV) * sumH);
				hU = demosaicer.shortData[rB - demosaicer.cellSize + demosaicer.rowStride + 1] & 0xffff;
				oC = demosaicer.shortData[rB + 1] & 0xffff;
				hV = demosaicer.shortData[rB + demosaicer.cellSize - demosaicer.rowStride + 1] & 0xffff;
				oP = demosaicer.shortData[rB - demosaicer.cellSize + demosaicer.rowStride + 2] & 0xffff;
				oQ = demosaicer.shortData[rB + demosaicer.cellSize - demosaicer.rowStride + 2] & 0xffff;
				// Let hU be the hydrogen pixel above the reference oC;
				// Let hV be the hydrogen pixel below the reference oC;
				// Let oP and oQ be the oIII pixels "up" and "down."
				sumV = hU + hV + kSmooth;
				sumH = oP + oQ + kSmooth;
				demosaicer.shortData[rB + 2] = demosaicer.clampToShort(0.25 * (v1 + v2 + (oP + ((kP * (oC - hU) / sumV) * sumH)) + (oQ + ((kP * (oC - hV) / sumV) * sumH))));

			}
			// Cancellation is checked once per row pair, so a cancel can leave the earlier rows
			// updated and the rest untouched.
			if (isCancelled()) {
				return null;
			}
		}

		if (isCancelled()) {
			return null;
		}
		setProgress(100);

		return null;

	}

	
	/**
	 * The Swingworker get() method doesn't actually return anything.
	 * When and if used asynchronously, it just is a wait.
	 */
	@Override
	public void done() {
		try {
			 @SuppressWarnings("unused")
			Object dummy = this.get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("ShortOIIIDemosaicWorker"));
		} catch (CancellationException e) {
			// Do nothing
		}
	}


	@Override
	protected Object doInBackground() {
		return interpolate();
	}
}
