/*
 * Fills in the two missing channels of every 2x2 Bayer block in one band of rows of the owner's
 * shared double array. It uses the same block walk and neighbour pattern as the byte band worker.
 * Each missing sample is the mean of two or four known neighbours in that channel, clamped to the
 * range 0 to 1. The constructor limits the rows to 2 up to height - 2, and cancellation is checked
 * after each block row.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class DoubleBilinearRowWorker extends SwingWorker
{
	private int startRow;
	private int endRow;
	/**
	 * Strides, offsets, height and doubleData all come from the owner, which must set them before
	 * it creates this worker.
	 */
	final BilinearDemosaicWorker owner;
	
	DoubleBilinearRowWorker(BilinearDemosaicWorker _owner, int _startRow, int _endRow)
	{
		owner = _owner;
		
		startRow = _startRow;
		// The clamps keep the reads one row above and two rows below each block inside the image,
		// so the two outer rows at each edge are never written.
		if (startRow<2) startRow=2;
		
		endRow = _endRow;
		if (endRow>owner.height-2) endRow=owner.height-2;
	}
	
	protected Void demosaicRows()
	{
		if (isCancelled()) return null;
		setProgress(1);
		
		for (int y=startRow; y<endRow; y+=2)
		{
			int rowOffset = y*owner.rowStride;
			// Steps two pixels at a time, one block per step, leaving two pixels at each end of
			// the row for the neighbour reads.
			for (int x = 2*owner.pixelStride; x<owner.rowStride-2*owner.pixelStride; x+=2*owner.pixelStride)
			{
				int linkedIndexA = x + rowOffset + owner.offsetA;
				int linkedIndexB = x + rowOffset + owner.offsetB;
				int linkedIndexC = x + rowOffset + owner.offsetC;
				// No masking is needed for doubles. Results outside 0..1 are clipped; for example,
				// neighbours 0.8 and 1.4 give 1.1, which is stored as 1.0.
				int linkedIndexD = x + rowOffset + owner.offsetD;

				// Interpolate from the left and right neighbours
				owner.doubleData[ linkedIndexB - 1] = BilinearDemosaicWorker.clampToDouble((owner.doubleData[linkedIndexB - owner.pixelStride-1] + owner.doubleData[linkedIndexB+owner.pixelStride-1])/2.0, 1.0);
				
				// Interpolate from the upper and lower neighbours
				owner.doubleData[linkedIndexC-1] = BilinearDemosaicWorker.clampToDouble((owner.doubleData[linkedIndexC-owner.rowStride-1] + owner.doubleData[linkedIndexC+owner.rowStride-1])/2.0, 1.0);

				// Interpolate from the four diagonal neighbours
				owner.doubleData[linkedIndexD - 2] = BilinearDemosaicWorker.clampToDouble((owner.doubleData[linkedIndexD - owner.pixelStride - owner.rowStride - 2] + owner.doubleData[linkedIndexD - owner.pixelStride + owner.rowStride - 2] + owner.doubleData[linkedIndexD + owner.pixelStride + owner.rowStride - 2] + owner.doubleData[linkedIndexD + owner.pixelStride - owner.rowStride - 2])/4.0, 1.0);
				
				// Interpolate from the four direct neighbours
				owner.doubleData[linkedIndexA+1] = BilinearDemosaicWorker.clampToDouble((owner.doubleData[linkedIndexA+owner.pixelStride+1] + owner.doubleData[linkedIndexA - owner.pixelStride +1] + owner.doubleData[linkedIndexA+owner.rowStride+1] + owner.doubleData[linkedIndexA-owner.rowStride+1])/4.0, 1.0);
 				
				// Interpolate from the four direct neighbours
				owner.doubleData[linkedIndexD-1] = BilinearDemosaicWorker.clampToDouble((owner.doubleData[linkedIndexD+owner.pixelStride-1] + owner.doubleData[linkedIndexD-owner.pixelStride-1] + owner.doubleData[linkedIndexD+owner.rowStride-1] + owner.doubleData[linkedIndexD-owner.rowStride-1])/4.0, 1.0);
 				
				// Interpolate from the four diagonal neighbours
				owner.doubleData[linkedIndexA+2] = BilinearDemosaicWorker.clampToDouble((owner.doubleData[linkedIndexA-owner.pixelStride-owner.rowStride+2] + owner.doubleData[linkedIndexA-owner.pixelStride+owner.rowStride+2] + owner.doubleData[linkedIndexA+owner.pixelStride+owner.rowStride+2] + owner.doubleData[linkedIndexA+owner.pixelStride-owner.rowStride+2])/4.0, 1.0);
 				
				// Interpolate from the upper and lower neighbours
				owner.doubleData[linkedIndexB+1] = BilinearDemosaicWorker.clampToDouble((owner.doubleData[linkedIndexB-owner.rowStride+1] + owner.doubleData[linkedIndexB+owner.rowStride+1])/2.0, 1.0);
				
				// Interpolate from the left and right neighbours
				owner.doubleData[linkedIndexC+1] = BilinearDemosaicWorker.clampToDouble((owner.doubleData[linkedIndexC-owner.pixelStride+1] + owner.doubleData[linkedIndexC+owner.pixelStride+1])/2.0, 1.0);

			}
			// Checked after each block row so that a cancellation stops the band quickly.
			if (isCancelled()) return null;
		}
		if (isCancelled()) return null;
		setProgress(100);
		return null;
	}
	
	@Override
    public void done()
    {
		// A failure in this band is reported here and is also seen by the owner through get, which
		// then cancels the run.
		try {
			get();
		} catch (InterruptedException e){
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("DoubleBilinearDemosaicWorker"));
		} catch (CancellationException e) {
		}
    }

	@Override
	protected Object doInBackground() {
		return demosaicRows();
	}
}
