package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Fills output rows for input rows [startRow, endRow) in steps of 2, reading and writing the
 * owner's shared int arrays.
 */
class IntegerSuperPixelDemosaicWorker extends SwingWorker {
	/* Threads for slices of linear super pixel demosaicing of Integer primitive data types */
	
	final DemosaicSuperPixelWorker owner;
	private int startRow, endRow; /* rows that this worker will process */
	
	IntegerSuperPixelDemosaicWorker(DemosaicSuperPixelWorker demosaicer, 
			int startRow, int endRow) {
		/* This constructor accepts information needed to do a slice of processing for this step. */
		owner = demosaicer; /* get reference to main class that called this, but this should not be used
		if owner class removes class level data after calling this one and does not wait for it to complete */
		this.startRow = startRow; if (this.startRow < 0) this.startRow = 0;
		// Clamping to [0, height-1] keeps each 2x2 cell inside the image. This keeps the
		// overlapping ranges from indexing outside the image.
		this.endRow = endRow; if (this.endRow > owner.height -1) this.endRow = owner.height - 1;
	}
	
	protected Void demosaicRows() {
		/* Function doing demosaicing on this set of rows */
		
		if (this.isCancelled()) return null;
		
		setProgress(1); /* indicate at least some work is done */

		for (int row = startRow; row < endRow; row+=2) {
			int inOffset = row * owner.rowStride;
			// The output row start is a quarter of the input row start because the output stride
			// is half and only every second row is used.
			int outOffset = row / 2 * (owner.rowStride / 2);

			for (int strideOffset = 0; strideOffset <= owner.rowStride - 2 * owner.channelCount; 
					strideOffset += 2 * owner.channelCount) {
				int mosaicOffset = strideOffset + inOffset;
				int pixel0 = mosaicOffset + owner.redOffset;
				int pixel1 = mosaicOffset + owner.greenOffsetRow0;
				int pixel2 = mosaicOffset + owner.greenOffsetRow1;
				int pixel3 = mosaicOffset + owner.blueOffset;
				int outIndex = strideOffset / 2 + outOffset;
				owner.outputInts[outIndex] = owner.inputInts[pixel0];
				// Widening to long with the mask makes the sum unsigned, up to 2^33 - 2, so it
				// cannot overflow before halving.
				owner.outputInts[outIndex + 1] = DemosaicSuperPixelWorker.clampToInt(
						((owner.inputInts[pixel1] & 0xffffffffL) + (owner.inputInts[pixel2] & 0xffffffffL)) / 2, 
						DemosaicSuperPixelWorker.MAX_UINT_VALUE);
				owner.outputInts[outIndex + 2] = owner.inputInts[pixel3];
			}
		
			if (this.isCancelled()) return null;
		}
		
		if (this.isCancelled()) return null;
		
		setProgress(100); /* indicate complete */
		return null;
	}
	
	@Override
	public void done() {
        try { this.get(); }
        catch (InterruptedException i) { }
        catch (ExecutionException e) { WorkerErrorDialog.showWorkerError(e, 
        		new String("IntegerSuperPixelDemosaicWorker")); }
        catch (CancellationException c) { }
	}
	
	@Override
	protected Object doInBackground() {
		return demosaicRows();
	}
	
}
