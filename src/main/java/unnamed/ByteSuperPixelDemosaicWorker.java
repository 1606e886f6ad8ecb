package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Fills output rows for input rows [startRow, endRow) in steps of 2, reading and writing the
 * owner's shared byte arrays.
 */
class ByteSuperPixelDemosaicWorker extends SwingWorker {
	/* Threads for slices of linear super pixel demosaicing of byte integer image data types */
	
	final DemosaicSuperPixelWorker owner;
	private int startRow, endRow; /* rows that this worker will process */
	
	ByteSuperPixelDemosaicWorker(DemosaicSuperPixelWorker demosaicer, 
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
			// Output row r/2 has a stride of rowStride/2, so its start is r * rowStride / 4. For
			// example, row 4 with stride 300 gives 1200 in and 300 out.
			int outOffset = row / 2 * (owner.rowStride / 2);

			// Loop bounds cover every whole mosaic of the row. Each step advances one 2x2
			// mosaic, which is 2 pixels or 6 elements.
			for (int strideOffset = 0; strideOffset <= owner.rowStride - 2 * owner.channelCount; 
					strideOffset += 2 * owner.channelCount) {
				int mosaicOffset = strideOffset + inOffset;
				int pixel0 = mosaicOffset + owner.redOffset;
				int pixel1 = mosaicOffset + owner.greenOffsetRow0;
				int pixel2 = mosaicOffset + owner.greenOffsetRow1;
				int pixel3 = mosaicOffset + owner.blueOffset;
				// Halving a 6-element step gives 3 elements, which is one output pixel per mosaic.
				int outIndex = strideOffset / 2 + outOffset;
				owner.outputBytes[outIndex] = owner.inputBytes[pixel0];
				// Masking with 0xff reads bytes unsigned. The largest result is (255 + 255) / 2 =
				// 255.
				owner.outputBytes[outIndex + 1] = DemosaicSuperPixelWorker.clampToByte(((owner.inputBytes[pixel1] & 0xff) 
						+ (owner.inputBytes[pixel2] & 0xff)) / 2, DemosaicSuperPixelWorker.MAX_BYTE_VALUE);
				owner.outputBytes[outIndex + 2] = owner.inputBytes[pixel3];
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
        		new String("ByteSuperPixelDemosaicWorker")); }
        catch (CancellationException c) { }
	}
	
	@Override
	protected Object doInBackground() {
		return demosaicRows();
	}
	
}
