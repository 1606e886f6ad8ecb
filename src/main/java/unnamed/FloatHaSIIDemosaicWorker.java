/*
 * Applies the same two-by-two interpolation as the other HaSII workers to the owner's floatData
 * buffer for rows from startRow up to endRow. Each cell takes the average of a horizontal pair, a
 * vertical pair and four diagonal neighbours, and clampToFloat limits each result to 1.0. Progress
 * is set to 1 at the start and 100 at the end unless the worker is cancelled first.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FloatHaSIIDemosaicWorker extends SwingWorker<Void, Void>
{
	private int startRow;
	private int endRow;
	final DemosaicWorker3 owner;

	FloatHaSIIDemosaicWorker(DemosaicWorker3 owner, int startRow, int endRow) {
		super();
		this.owner = owner;
		this.startRow = startRow;
		// Keeps two rows clear at each edge; startRow 1 is raised to 2.
		if (this.startRow < 2)
			this.startRow = 2;
		this.endRow = endRow;
		if (this.endRow > owner.height - 2)
			this.endRow = owner.height - 2;
	}

	protected Void processRows()
	{
		if (isCancelled())
		{
			return null;
		}
		setProgress(1);
		int rowIndex, pixelIndex, greenColumnIndex, greenRowIndex, blueIndex;
		// Rows advance in pairs, one two-row cell per pass.
		for (int r = startRow; r < endRow; r += 2)
		{
			rowIndex = owner.rowStride * r;
			// Columns are sample offsets stepping two pixels at a time, with two pixels left at
			// each side.
			for (int c = 2 * owner.stride; c < owner.rowStride - 2 * owner.stride; c += 2 * owner.stride)
			{
				pixelIndex = c + rowIndex;
				greenColumnIndex = pixelIndex + owner.greenColumnOffset;
				greenRowIndex = pixelIndex + owner.greenRowOffset;
				// Averages use float division; for example 0.25F and 0.75F give 0.5F before
				// clamping to 1.0.
				blueIndex = pixelIndex + owner.blueOffset;
				// average of the two horizontal neighbours
				owner.floatData[greenColumnIndex - 1] =
					DemosaicWorker3.clampToFloat(
						(owner.floatData[greenColumnIndex - owner.stride - 1] +
						owner.floatData[greenColumnIndex + owner.stride - 1]) / 2.0F, 1.0);
				// average of the two vertical neighbours
				owner.floatData[greenRowIndex - 1] =
					DemosaicWorker3.clampToFloat(
						(owner.floatData[greenRowIndex - owner.rowStride - 1] +
						owner.floatData[greenRowIndex + owner.rowStride - 1]) / 2.0F, 1.0);
				// average of the four diagonal neighbours
				owner.floatData[blueIndex - 2] =
					DemosaicWorker3.clampToFloat(
						(owner.floatData[blueIndex - owner.stride - owner.rowStride - 2] +
						owner.floatData[blueIndex - owner.stride + owner.rowStride - 2] +
						owner.floatData[blueIndex + owner.stride + owner.rowStride - 2] +
						owner.floatData[blueIndex + owner.stride - owner.rowStride - 2]) / 4.0F, 1.0);
			}
			// A cancel is noticed only between row pairs, so the current pair is always finished
			// first.
			if (isCancelled())
			{
				return null;
			}
		}
		if (isCancelled())
		{
			return null;
		}
		setProgress(100);
		return null;
	}

	@Override public void done()
	{
		try {
			get();
		}
		catch (InterruptedException e) {}
		catch (ExecutionException e) {
			// Background failures arrive wrapped in ExecutionException and go to the dialog; the
			// other two outcomes are ignored.
			WorkerErrorDialog.showWorkerError(e, new String("FloatHaSIIDemosaicWorker"));
		}
		catch (CancellationException e) {}
	}

	/**
	* The default {@code doInBackground} calls this to interpolate the rows.
	*/
	@Override protected Void doInBackground() {
		return processRows();
	}
}
