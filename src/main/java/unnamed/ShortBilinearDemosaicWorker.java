/*
 * Fills in the missing samples of an interleaved short image in place by averaging neighbouring
 * samples, as a Swing background task over one band of rows. Each short is read as an unsigned
 * 16-bit value in an int, and the averages are passed through BilinearDemosaicWorker.clampToShort
 * with MAX_USHORT_VALUE before being stored back. doInBackground runs demosaic on a worker thread
 * over two-row by two-pixel blocks, writing into the owner's shortData, which it also reads.
 * Strides, height and site offsets come from the owner, and done shows a failure through
 * WorkerErrorDialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ShortBilinearDemosaicWorker extends SwingWorker
{
    final BilinearDemosaicWorker owner;
    private int startRow;
    private int endRow;
    
    /**
     * Narrows the band to rows 2 through height-3. For height 8 and a request of 0 to 8, endRow
     * becomes 6 and only the row pairs starting at 2 and 4 are processed.
     */
    ShortBilinearDemosaicWorker(BilinearDemosaicWorker owner, int startRow, int endRow) 
    {
        this.owner = owner;
        this.startRow = startRow;
        if (this.startRow < 2) this.startRow = 2;
        this.endRow = endRow;
        if (this.endRow > owner.height-2) this.endRow = owner.height-2;
    }

    //NOTE: samples are masked as unsigned and summed as ints
    //so that the averages do not overflow.

    protected Void demosaic()
    {
        // A task cancelled before it starts returns at once without ever setting progress.
        if (isCancelled()) return null;

        setProgress(1); //indicate work has started

        /////////////
        // Bayer Demosaicing - Bilinear interpolation
        /////////////

        for (int r = startRow; r < endRow; r += 2)
        {
            // Row r begins at sample rowStride × r, so rowStride is measured in samples, not
            // pixels.
            int srcStartBaseIdx = owner.rowStride * r;

            // With pixelStride 4 and rowStride 32, sx takes 8, 16 and 24 before reaching the limit
            // of 24, giving two blocks per row pair.
            for (int sx = 2 * owner.pixelStride; sx < owner.rowStride - 2*owner.pixelStride; sx += 2 * owner.pixelStride)
            {    
                final int idx = sx + srcStartBaseIdx; 
                final int Aidx = idx + owner.offsetA;
                final int Bidx = idx + owner.offsetB;
                final int Cidx = idx + owner.offsetC;
                final int Didx = idx + owner.offsetD;

                //fill in the missing samples of the block by averaging their neighbours

                owner.shortData[Bidx-1] = BilinearDemosaicWorker.clampToShort(
                    (((owner.shortData[Bidx-owner.pixelStride-1]&0xFFFF) + 
                    (owner.shortData[Bidx+owner.pixelStride-1]&0xFFFF)) / 2), //needs to be unsigned
                    BilinearDemosaicWorker.MAX_USHORT_VALUE);

                // Masking with 0xFFFF reads the shorts as 0 to 65535. Stored -1 and 1 become 65535
                // and 1, which average to 32768, where signed arithmetic would give 0.
                owner.shortData[Cidx-1] = BilinearDemosaicWorker.clampToShort(
                    (((owner.shortData[Cidx-owner.rowStride-1]&0xFFFF) + 
                    (owner.shortData[Cidx+owner.rowStride-1]&0xFFFF)) / 2), //needs to be unsigned
                    BilinearDemosaicWorker.MAX_USHORT_VALUE);


                // Four masked samples sum to at most 262140, well inside int, and integer division
                // by 4 floors this non-negative sum.
                owner.shortData[Didx-2] = BilinearDemosaicWorker.clampToShort(
                    (((owner.shortData[Didx-owner.pixelStride-owner.rowStride-2]&0xFFFF) +
                    (owner.shortData[Didx-owner.pixelStride+owner.rowStride-2]&0xFFFF) + 
                    (owner.shortData[Didx+owner.pixelStride+owner.rowStride-2]&0xFFFF) + 
                    (owner.shortData[Didx+owner.pixelStride-owner.rowStride-2]&0xFFFF)) / 4), //needs to be unsigned
                    BilinearDemosaicWorker.MAX_USHORT_VALUE);

                owner.shortData[Aidx+1] = BilinearDemosaicWorker.clampToShort(
                    (((owner.shortData[Aidx+owner.pixelStride+1]&0xFFFF) +
                    (owner.shortData[Aidx-owner.pixelStride+1]&0xFFFF) + 
                    (owner.shortData[Aidx+owner.rowStride+1]&0xFFFF) + 
                    (owner.shortData[Aidx-owner.rowStride+1]&0xFFFF)) / 4), //needs to be unsigned
                    BilinearDemosaicWorker.MAX_USHORT_VALUE);

                owner.shortData[Didx-1] = BilinearDemosaicWorker.clampToShort(
                    (((owner.shortData[Didx+owner.pixelStride-1]&0xFFFF) +
                    (owner.shortData[Didx-owner.pixelStride-1]&0xFFFF) + 
                    (owner.shortData[Didx+owner.rowStride-1]&0xFFFF) + 
                    (owner.shortData[Didx-owner.rowStride-1]&0xFFFF)) / 4), //needs to be unsigned
                    BilinearDemosaicWorker.MAX_USHORT_VALUE);

                owner.shortData[Aidx+2] = BilinearDemosaicWorker.clampToShort(
                    (((owner.shortData[Aidx-owner.pixelStride-owner.rowStride+2]&0xFFFF) +
                    (owner.shortData[Aidx-owner.pixelStride+owner.rowStride+2]&0xFFFF) + 
                    (owner.shortData[Aidx+owner.pixelStride+owner.rowStride+2]&0xFFFF) + 
                    (owner.shortData[Aidx+owner.pixelStride-owner.rowStride+2]&0xFFFF)) / 4), //needs to be unsigned
                    BilinearDemosaicWorker.MAX_USHORT_VALUE);

                owner.shortData[Bidx+1] = BilinearDemosaicWorker.clampToShort(
                    (((owner.shortData[Bidx-owner.rowStride+1]&0xFFFF) + 
                    (owner.shortData[Bidx+owner.rowStride+1]&0xFFFF)) / 2), //needs to be unsigned
                    BilinearDemosaicWorker.MAX_USHORT_VALUE);

                owner.shortData[Cidx+1] = BilinearDemosaicWorker.clampToShort(
                    (((owner.shortData[Cidx-owner.pixelStride+1]&0xFFFF) + 
                    (owner.shortData[Cidx+owner.pixelStride+1]&0xFFFF)) / 2), //needs to be unsigned
                    BilinearDemosaicWorker.MAX_USHORT_VALUE);
            }
            
            // Polled once per row pair, so a cancel stops only between pairs and skips the final
            // progress update.
            if (isCancelled()) return null;  //check for cancel        
        }

        if (isCancelled()) return null;  //check for cancel       
        
        setProgress(100); //indicate work complete
        
        return null;
    }

    @Override
    public void done ()
    {                
        // done runs on the event dispatch thread. get rethrows a failure from demosaic as
        // ExecutionException, which is reported below, while interruption and cancellation are
        // swallowed.
        try 
        { 
            get();   //return results or throw exceptions      
        }          
        catch (InterruptedException ignore){} 
        catch (ExecutionException e) 
        {
            WorkerErrorDialog.showWorkerError(e, new String("ShortBilinearDemosaicWorker"));
        } 
        catch (CancellationException ignore){}
    }
        
    @Override
    protected Object doInBackground() 
    {             
        // The task result is always null; callers find the demosaiced samples in shortData.
        return demosaic();
    }
}
