/*
 * Fills in the missing samples of an interleaved int image in place by averaging neighbouring
 * samples, as a Swing background task over one band of rows. Each int is read as an unsigned
 * 32-bit value widened to long, and the sum is shifted right to divide. The result is passed
 * through BilinearDemosaicWorker.clampToInt with MAX_UINT_VALUE. doInBackground runs demosaic on a
 * worker thread over two-row by two-pixel blocks, writing into the owner's intData, which it also
 * reads. Strides, height and offsets come from the owner, and done shows a failure through
 * WorkerErrorDialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class IntegerBilinearDemosaicWorker extends SwingWorker
{
    final BilinearDemosaicWorker owner;
    private int startRow;
    private int endRow;
    
    /**
     * startRow is raised to at least 2 and endRow lowered to at most height-2, so the ±rowStride
     * reads around each block stay within the image rows.
     */
    IntegerBilinearDemosaicWorker(BilinearDemosaicWorker owner, int startRow, int endRow) 
    {
        this.owner = owner;
        this.startRow = startRow;
        if (this.startRow < 2) this.startRow = 2;
        this.endRow = endRow;
        if (this.endRow > owner.height-2) this.endRow = owner.height-2;
    }

    //NOTE: samples are masked as unsigned and summed as longs
    //so that the averages do not overflow.
    
    protected Void demosaic()
    {
        if (isCancelled()) return null;        
        
        // Progress is set only twice, 1 here and 100 at the end, so listeners see no intermediate
        // values.
        setProgress(1); //indicate work has started

        /////////////
        // Bayer Demosaicing - Bilinear interpolation
        /////////////

        for (int r = startRow; r < endRow; r += 2)
        {
            // Rows advance by two from startRow, so an odd startRow shifts every block down one
            // row relative to offsets A to D.
            int srcStartBaseIdx = owner.rowStride * r;

            // Steps two pixels at a time in sample units and stops two pixels before the row end,
            // leaving the horizontal margin for the ±pixelStride reads.
            for (int sx = 2 * owner.pixelStride; sx < owner.rowStride-2*owner.pixelStride; sx += 2*owner.pixelStride)
            {    
                final int idx = sx + srcStartBaseIdx; 
                final int Aidx = idx + owner.offsetA;
                final int Bidx = idx + owner.offsetB;
                final int Cidx = idx + owner.offsetC;
                final int Didx = idx + owner.offsetD;

                //fill in the missing samples of the block by averaging their neighbours

                owner.intData[Bidx-1] = BilinearDemosaicWorker.clampToInt(
                    (((owner.intData[Bidx-owner.pixelStride-1]&0xFFFFFFFFl) + 
                    (owner.intData[Bidx+owner.pixelStride-1]&0xFFFFFFFFl)) >> 1), //needs to be unsigned
                    BilinearDemosaicWorker.MAX_UINT_VALUE);

                // Masking matters because the stored bits may exceed the signed range. For samples
                // 0x80000000 and 0, the masked sum 2147483648 shifted right once gives 1073741824.
                // Averaging the raw ints would have produced a negative value.
                owner.intData[Cidx-1] = BilinearDemosaicWorker.clampToInt(
                    (((owner.intData[Cidx-owner.rowStride-1]&0xFFFFFFFFl) + 
                    (owner.intData[Cidx+owner.rowStride-1]&0xFFFFFFFFl)) >> 1), //needs to be unsigned
                    BilinearDemosaicWorker.MAX_UINT_VALUE);

                // Four masked samples sum to at most 4 × 4294967295, below 2^34, so the long
                // cannot overflow. A shift of 2 on this non-negative sum is a floor division by
                // four.
                owner.intData[Didx-2] = BilinearDemosaicWorker.clampToInt(
                    (((owner.intData[Didx-owner.pixelStride-owner.rowStride-2]&0xFFFFFFFFl) + 
                    (owner.intData[Didx-owner.pixelStride+owner.rowStride-2]&0xFFFFFFFFl) +  
                    (owner.intData[Didx+owner.pixelStride+owner.rowStride-2]&0xFFFFFFFFl) + 
                    (owner.intData[Didx+owner.pixelStride-owner.rowStride-2]&0xFFFFFFFFl)) >> 2), //needs to be unsigned
                    BilinearDemosaicWorker.MAX_UINT_VALUE);

                owner.intData[Aidx+1] = BilinearDemosaicWorker.clampToInt(
                    (((owner.intData[Aidx+owner.pixelStride+1]&0xFFFFFFFFl) + 
                    (owner.intData[Aidx-owner.pixelStride+1]&0xFFFFFFFFl) + 
                    (owner.intData[Aidx+owner.rowStride+1]&0xFFFFFFFFl) + 
                    (owner.intData[Aidx-owner.rowStride+1]&0xFFFFFFFFl)) >> 2), //needs to be unsigned
                    BilinearDemosaicWorker.MAX_UINT_VALUE);

                owner.intData[Didx-1] = BilinearDemosaicWorker.clampToInt(
                    (((owner.intData[Didx+owner.pixelStride-1]&0xFFFFFFFFl) + 
                    (owner.intData[Didx-owner.pixelStride-1]&0xFFFFFFFFl) + 
                    (owner.intData[Didx+owner.rowStride-1]&0xFFFFFFFFl) + 
                    (owner.intData[Didx-owner.rowStride-1]&0xFFFFFFFFl)) >> 2), //needs to be unsigned
                    BilinearDemosaicWorker.MAX_UINT_VALUE);

                owner.intData[Aidx+2] = BilinearDemosaicWorker.clampToInt(
                    (((owner.intData[Aidx-owner.pixelStride-owner.rowStride+2]&0xFFFFFFFFl) + 
                    (owner.intData[Aidx-owner.pixelStride+owner.rowStride+2]&0xFFFFFFFFl) + 
                    (owner.intData[Aidx+owner.pixelStride+owner.rowStride+2]&0xFFFFFFFFl) + 
                    (owner.intData[Aidx+owner.pixelStride-owner.rowStride+2]&0xFFFFFFFFl)) >> 2), //needs to be unsigned
                    BilinearDemosaicWorker.MAX_UINT_VALUE);

                owner.intData[Bidx+1] = BilinearDemosaicWorker.clampToInt(
                    (((owner.intData[Bidx-owner.rowStride+1]&0xFFFFFFFFl) + 
                    (owner.intData[Bidx+owner.rowStride+1]&0xFFFFFFFFl)) >> 1), //needs to be unsigned
                    BilinearDemosaicWorker.MAX_UINT_VALUE);

                owner.intData[Cidx+1] = BilinearDemosaicWorker.clampToInt(
                    (((owner.intData[Cidx-owner.pixelStride+1]&0xFFFFFFFFl) + 
                    (owner.intData[Cidx+owner.pixelStride+1]&0xFFFFFFFFl)) >> 1), //needs to be unsigned
                    BilinearDemosaicWorker.MAX_UINT_VALUE);
            }
            
            // Cancellation is polled per row pair, so a cancel returns null with the rows already
            // written left in intData.
            if (isCancelled()) return null;  //check for cancel        
        }

        if (isCancelled()) return null;  //check for cancel       
        
        // Only reached when the task was not cancelled.
        setProgress(100); //indicate work complete        
        
        return null;
    }

    @Override
    public void done ()
    {                
        // Runs on the event dispatch thread after demosaic finishes. get rethrows any exception
        // from it as ExecutionException, which is reported below, while interruption and
        // cancellation are ignored.
        try 
        { 
            get();   //return results or throw exceptions      
        }           
        catch (InterruptedException ignore){} 
        catch (ExecutionException e) 
        {
            WorkerErrorDialog.showWorkerError(e, new String("IntegerBilinearDemosaicWorker"));
        } 
        catch (CancellationException ignore){}
    }
        
    @Override
    protected Object doInBackground() 
    {             
        // demosaic always returns null, so the task result carries no data; the output is in
        // intData.
        return demosaic();
    }
}
