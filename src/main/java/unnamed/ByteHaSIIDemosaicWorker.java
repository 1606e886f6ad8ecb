/*
 * Fills in missing colour samples in the 8-bit interleaved buffer owned by a DemosaicWorker3,
 * covering only rows from startRow up to endRow. For each two-by-two cell it writes one sample
 * from its horizontal pair, one from its vertical pair and one from its four diagonal neighbours,
 * each clamped by clampToByte. Progress goes from 1 to 100 unless the worker is cancelled, and
 * done reports failures through WorkerErrorDialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ByteHaSIIDemosaicWorker extends SwingWorker<Void, Void>
{
	private int startRow;
	private int endRow;
	final DemosaicWorker3 owner;
		
	ByteHaSIIDemosaicWorker(DemosaicWorker3 owner, int startRow, int endRow) {
		super();
		this.owner = owner;
		this.startRow = startRow;
		// Keeps a two-row margin at top and bottom; for example startRow 0 becomes 2, and with
		// height 100 an endRow of 120 becomes 98.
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
		// Steps two rows at a time, so each pass covers one two-row cell starting at the clamped
		// startRow.
		for (int r = startRow; r < endRow; r += 2)
		{
			rowIndex = owner.rowStride * r;
			// Steps two pixels (2 * stride samples) and leaves two pixels at each side; with
			// stride 3 and rowStride 30, c takes 6, 12 and 18.
			for (int c = 2 * owner.stride; c < owner.rowStride - 2 * owner.stride; c += 2 * owner.stride)
			{
				pixelIndex = c + rowIndex;
				greenColumnIndex = pixelIndex + owner.greenColumnOffset;
				greenRowIndex = pixelIndex + owner.greenRowOffset;
				// Samples are masked with & 0xFF so stored bytes 128 to 255 are not read as
				// negative; two such values sum to at most 510, so their half stays within 255.
				blueIndex = pixelIndex + owner.blueOffset;
				// average of the two horizontal neighbours
				owner.byteData[greenColumnIndex - 1] =
					DemosaicWorker3.clampToByte(
						((owner.byteData[greenColumnIndex - owner.stride - 1] & 0xFF) +
						(owner.byteData[greenColumnIndex + owner.stride - 1] & 0xFF)) / 2, DemosaicWorker3.MAX_8BIT);
				// average of the two vertical neighbours
				owner.byteData[greenRowIndex - 1] =
					DemosaicWorker3.clampToByte(
						((owner.byteData[greenRowIndex - owner.rowStride - 1] & 0xFF) +
						(owner.byteData[greenRowIndex + owner.rowStride - 1] & 0xFF)) / 2, DemosaicWorker3.MAX_8BIT);
				// average of the four diagonal neighbours
				owner.byteData[blueIndex - 2] =
					DemosaicWorker3.clampToByte(
						((owner.byteData[blueIndex - owner.stride - owner.rowStride - 2] & 0xFF) +
						(owner.byteData[blueIndex - owner.stride + owner.rowStride - 2] & 0xFF) +
						(owner.byteData[blueIndex + owner.stride + owner.rowStride - 2] & 0xFF) +
						(owner.byteData[blueIndex + owner.stride - owner.rowStride - 2] & 0xFF)) / 4, DemosaicWorker3.MAX_8BIT);
			}
			// Cancellation is checked after each row pair, so a cancelled worker leaves the rows
			// already written changed and progress at 1.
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
			// An ExecutionException wraps whatever processRows threw; interruption and
			// cancellation are ignored without a message.
			WorkerErrorDialog.showWorkerError(e, new String("ByteHaSIIDemosaicWorker"));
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
