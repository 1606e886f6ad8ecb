package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class DoubleSuperPixelDemosaicWorker extends SwingWorker {
	/* Threads for slices of linear super pixel demosaicing of Double primitive data types */
	
	final DemosaicSuperPixelWorker owner;
	private int startRow, endRow; /* rows that this worker will process */
	
	/**
	 * Fills output rows for input rows [startRow, endRow) in steps of 2, reading and writing the
	 * owner's shared double arrays.
	 */
	DoubleSuperPixelDemosaicWorker(DemosaicSuperPixelWorker demosaicer, 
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
			int inOffset = row * owner.rowStride; /* this is the start of row for this row set to process */
			int outOffset = row / 2 * (owner.rowStride / 2); /* output buffer has only 1/4 pixels as inputs, 2 on each side of mosaic */

			// Loop bounds cover every whole mosaic of each row.
			for (int strideOffset = 0; strideOffset <= owner.rowStride - 2 * owner.channelCount; 
					strideOffset += 2 * owner.channelCount) {
				/* strideOffset gives offset into the input row, it steps one 2x2 mosaic at a time */
				int mosaicOffset = strideOffset + inOffset;
				int pixel0 = mosaicOffset + owner.redOffset; /* get array index for red pixel */
				int pixel1 = mosaicOffset + owner.greenOffsetRow0;
				int pixel2 = mosaicOffset + owner.greenOffsetRow1;
				int pixel3 = mosaicOffset + owner.blueOffset;
				// Halving the input step of 6 elements gives 3 output elements, one RGB pixel.
				int outIndex = strideOffset / 2 + outOffset;
				owner.outputDoubles[outIndex] = owner.inputDoubles[pixel0];
				// Averaged green is clamped to [0, 1]. Red and blue are copied without clamping.
				owner.outputDoubles[outIndex + 1] = DemosaicSuperPixelWorker.clampToDouble((owner.inputDoubles[pixel1] 
						+ owner.inputDoubles[pixel2]) / 2., 1.);
				owner.outputDoubles[outIndex + 2] = owner.inputDoubles[pixel3];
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
        		new String("DoubleSuperPixelDemosaicWorker")); }
        catch (CancellationException c) { }
	}
	
	@Override
	protected Object doInBackground() {
		return demosaicRows();
	}
	
}
