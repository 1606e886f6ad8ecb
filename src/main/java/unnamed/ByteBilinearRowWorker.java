/*
 * Fills in the two missing channels of every 2x2 Bayer block in one band of rows of the owner's
 * shared byte array, in place and alongside the other band workers. The constructor clamps the
 * band to rows 2 up to height - 2. demosaicRows then visits each block, averages the nearby known
 * samples of each missing channel as unsigned values and clamps the result to 255 before storing
 * it. Progress goes from 1 to 100, and cancellation is checked after every block row.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ByteBilinearRowWorker extends SwingWorker
{
	private int startRow;
	private int endRow;
	/**
	 * Strides, offsets, height and byteData are all read from the owner, so the owner must set
	 * them before it creates and runs this worker.
	 */
	final BilinearDemosaicWorker owner;
	
	ByteBilinearRowWorker(BilinearDemosaicWorker _owner, int _startRow, int _endRow)
	{
		owner = _owner;
		
		startRow = _startRow;
		// The clamps keep the neighbour reads at rows y-1 and y+2 inside the image; rows 0 and 1,
		// and rows from height - 2 on, are never written.
		if (startRow<2) startRow=2;
		
		endRow = _endRow;
		if (endRow>owner.height-2) endRow=owner.height-2;
	}
	
	protected Void demosaicRows()
	{
		if (isCancelled()) return null;
		setProgress(1);
		
		// Each step covers one two-row line of blocks. x starts two pixels in and stops two pixels
		// before the row's end, so left and right neighbours stay inside the row.
		for (int y=startRow; y<endRow; y+=2)
		{
			int rowOffset = y*owner.rowStride;
			for (int x = 2*owner.pixelStride; x<owner.rowStride-2*owner.pixelStride; x+=2*owner.pixelStride)
			{
				// Each index points at one site's known sample. Adding or subtracting 1 or 2 moves
				// to another channel of the same pixel, and pixelStride or rowStride moves to a
				// neighbouring pixel.
				int linkedIndexA = x + rowOffset + owner.offsetA;
				int linkedIndexB = x + rowOffset + owner.offsetB;
				int linkedIndexC = x + rowOffset + owner.offsetC;
				// Each of the eight writes below fills a missing channel and reads only known
				// samples, so their order does not matter. The 0xFF masks make bytes read as 0 to
				// 255; for example, samples 200 and 100 average to 150.
				int linkedIndexD = x + rowOffset + owner.offsetD;

				// Interpolate from the left and right neighbours
				owner.byteData[ linkedIndexB - 1] = BilinearDemosaicWorker.clampToByte(((0xFF&owner.byteData[linkedIndexB - owner.pixelStride-1]) + (0xFF&owner.byteData[linkedIndexB+owner.pixelStride-1]))/2, BilinearDemosaicWorker.MAX_BYTE_VALUE);

				// Interpolate from the upper and lower neighbours
				owner.byteData[linkedIndexC-1] = BilinearDemosaicWorker.clampToByte(((0xFF&owner.byteData[linkedIndexC-owner.rowStride-1]) + (0xFF&owner.byteData[linkedIndexC+owner.rowStride-1]))/2, BilinearDemosaicWorker.MAX_BYTE_VALUE);

				// Interpolate from the four diagonal neighbours
				owner.byteData[linkedIndexD -2] = BilinearDemosaicWorker.clampToByte(((0xFF&owner.byteData[linkedIndexD - owner.pixelStride -owner.rowStride-2]) + (0xFF&owner.byteData[linkedIndexD - owner.pixelStride +owner.rowStride-2]) + (0xFF&owner.byteData[linkedIndexD + owner.pixelStride + owner.rowStride-2]) + (0xFF&owner.byteData[linkedIndexD + owner.pixelStride -owner.rowStride-2]))/4, BilinearDemosaicWorker.MAX_BYTE_VALUE);
				
				// Interpolate from the four direct neighbours
				owner.byteData[linkedIndexA+1] = BilinearDemosaicWorker.clampToByte(((0xFF&(owner.byteData[linkedIndexA+owner.pixelStride+1])) + (0xFF&(owner.byteData[linkedIndexA - owner.pixelStride +1])) + (0xFF&(owner.byteData[linkedIndexA+owner.rowStride+1])) + (0xFF&(owner.byteData[linkedIndexA-owner.rowStride+1])))/4, BilinearDemosaicWorker.MAX_BYTE_VALUE);
 				
				// Interpolate from the four direct neighbours
				owner.byteData[linkedIndexD-1] = BilinearDemosaicWorker.clampToByte(((0xFF&owner.byteData[linkedIndexD+owner.pixelStride-1]) + (0xFF&owner.byteData[linkedIndexD-owner.pixelStride-1]) + (0xFF&owner.byteData[linkedIndexD+owner.rowStride-1]) + (0xFF&owner.byteData[linkedIndexD-owner.rowStride-1]))/4, BilinearDemosaicWorker.MAX_BYTE_VALUE);
 				
				// Interpolate from the four diagonal neighbours
				owner.byteData[linkedIndexA+2] = BilinearDemosaicWorker.clampToByte(((0xFF&owner.byteData[linkedIndexA-owner.pixelStride-owner.rowStride+2]) + (0xFF&owner.byteData[linkedIndexA-owner.pixelStride+owner.rowStride+2]) + (0xFF&owner.byteData[linkedIndexA+owner.pixelStride+owner.rowStride+2]) + (0xFF&owner.byteData[linkedIndexA+owner.pixelStride-owner.rowStride+2]))/4, BilinearDemosaicWorker.MAX_BYTE_VALUE);
 				
				// Interpolate from the upper and lower neighbours
				owner.byteData[linkedIndexB+1] = BilinearDemosaicWorker.clampToByte(((0xFF&(owner.byteData[linkedIndexB-owner.rowStride+1])) + (0xFF&(owner.byteData[linkedIndexB+owner.rowStride+1])))/2, BilinearDemosaicWorker.MAX_BYTE_VALUE);
				
				// Interpolate from the left and right neighbours
				owner.byteData[linkedIndexC+1] = BilinearDemosaicWorker.clampToByte(((0xFF&(owner.byteData[linkedIndexC-owner.pixelStride+1])) + (0xFF&(owner.byteData[linkedIndexC+owner.pixelStride+1])))/2, BilinearDemosaicWorker.MAX_BYTE_VALUE);

			}
			// Checked after every block row, so a cancellation stops the band within one row pair.
			if (isCancelled()) return null;
		}
		if (isCancelled()) return null;
		setProgress(100);
		return null;
	}
	
	@Override
    public void done()
    {
		// Reports a failure of this band in a dialog; the owner also sees the failure through get
		// and cancels the whole run.
		try {
			get();
		} catch (InterruptedException e){
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("ByteBilinearDemosaicWorker"));
		} catch (CancellationException e) {
		}
    }

	@Override
	protected Object doInBackground() {
		return demosaicRows();
	}
}
