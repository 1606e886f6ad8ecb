/*
 * Fills in the missing samples of an interleaved float image in place by averaging neighbouring
 * samples, as a Swing background task over one band of rows. The constructor takes the first two
 * and last two image rows out of the requested band. doInBackground then runs demosaic on a worker
 * thread, which walks two-row by two-pixel blocks and writes into the owner's floatData, the same
 * array it reads from. Height, strides and the site offsets A to D are all read from the owner on
 * every pass, and done reports any failure through WorkerErrorDialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FloatBilinearDemosaicWorker extends SwingWorker
{
    final BilinearDemosaicWorker owner;
    private int startRow;
    private int endRow;
    
    /**
     * Clamps the band so each block has a row above and below it. With height 10 and a request of
     * 0 to 10, the band becomes 2 to 8, and the rows handled are 2, 4 and 6.
     */
    FloatBilinearDemosaicWorker(BilinearDemosaicWorker owner, int startRow, int endRow) 
    {
        this.owner = owner;
        this.startRow = startRow;
        if (this.startRow < 2) this.startRow = 2;
        this.endRow = endRow;
        if (this.endRow > owner.height-2) this.endRow = owner.height-2;
    }

    protected Void demosaic()
    {
        if (isCancelled()) return null;
        
        setProgress(1); //indicate work has started
        
        for (int r = startRow; r < endRow; r += 2)
        {
            int srcStartBaseIdx = owner.rowStride * r;

            // sx counts samples, not pixels, and keeps a two-pixel margin at each end. With
            // pixelStride 3 and rowStride 30, sx takes 6, 12 and 18, so r 2 gives idx 66, 72 and
            // 78.
            for (int sx = 2 * owner.pixelStride; sx < owner.rowStride-2*owner.pixelStride; sx += 2*owner.pixelStride)
            {    
                final int idx = sx + srcStartBaseIdx; 
                final int Aidx = idx + owner.offsetA;
                final int Bidx = idx + owner.offsetB;
                final int Cidx = idx + owner.offsetC;
                final int Didx = idx + owner.offsetD;

                //fill in the missing samples of the block by averaging their neighbours

                owner.floatData[Bidx-1] = BilinearDemosaicWorker.clampToFloat(
                    (owner.floatData[Bidx-owner.pixelStride-1] + 
                    owner.floatData[Bidx+owner.pixelStride-1]) / 2.0f, 
                    1.0);

                // Each write targets a channel just before or after a site's sample. It averages
                // that channel at the two sites one row above and below, using float division so
                // fractions are kept.
                owner.floatData[Cidx-1] = BilinearDemosaicWorker.clampToFloat(
                    (owner.floatData[Cidx-owner.rowStride-1] + 
                    owner.floatData[Cidx+owner.rowStride-1]) / 2.0f, 
                    1.0);

                // Averages the four diagonal neighbours, each combining ±pixelStride with
                // ±rowStride.
                owner.floatData[Didx-2] = BilinearDemosaicWorker.clampToFloat(
                    (owner.floatData[Didx-owner.pixelStride-owner.rowStride-2] + 
                    owner.floatData[Didx-owner.pixelStride+owner.rowStride-2] + 
                    owner.floatData[Didx+owner.pixelStride+owner.rowStride-2] + 
                    owner.floatData[Didx+owner.pixelStride-owner.rowStride-2]) / 4.0f, 
                    1.0);

                owner.floatData[Aidx+1] = BilinearDemosaicWorker.clampToFloat(
                    (owner.floatData[Aidx+owner.pixelStride+1] + 
                    owner.floatData[Aidx-owner.pixelStride+1] + 
                    owner.floatData[Aidx+owner.rowStride+1] + 
                    owner.floatData[Aidx-owner.rowStride+1]) / 4.0f, 
                    1.0);

                owner.floatData[Didx-1] = BilinearDemosaicWorker.clampToFloat(
                    (owner.floatData[Didx+owner.pixelStride-1] + 
                    owner.floatData[Didx-owner.pixelStride-1] + 
                    owner.floatData[Didx+owner.rowStride-1] + 
                    owner.floatData[Didx-owner.rowStride-1]) / 4.0f, 
                    1.0);

                owner.floatData[Aidx+2] = BilinearDemosaicWorker.clampToFloat(
                    (owner.floatData[Aidx-owner.pixelStride-owner.rowStride+2] + 
                    owner.floatData[Aidx-owner.pixelStride+owner.rowStride+2] + 
                    owner.floatData[Aidx+owner.pixelStride+owner.rowStride+2] + 
                    owner.floatData[Aidx+owner.pixelStride-owner.rowStride+2]) / 4.0f, 
                    1.0);

                owner.floatData[Bidx+1] = BilinearDemosaicWorker.clampToFloat(
                    (owner.floatData[Bidx-owner.rowStride+1] + 
                    owner.floatData[Bidx+owner.rowStride+1]) / 2.0f, 
                    1.0);

                owner.floatData[Cidx+1] = BilinearDemosaicWorker.clampToFloat(
                    (owner.floatData[Cidx-owner.pixelStride+1] + 
                    owner.floatData[Cidx+owner.pixelStride+1]) / 2.0f, 
                    1.0);
            }
            
            // Checked once per row pair, so a cancel only takes effect after the whole pair is
            // written, and it leaves progress at 1.
            if (isCancelled()) return null;  //check for cancel        
        }

        if (isCancelled()) return null;  //check for cancel       
        
        setProgress(100); //indicate work complete
        
        return null;
    }

    @Override
    public void done ()
    {                
        try 
        { 
            get();   //return results or throw exceptions      
        }          
        catch (InterruptedException ignore){} 
        catch (ExecutionException e) 
        {
            // get rethrows a failure from demosaic wrapped in ExecutionException, which is shown
            // here. Interruption and cancellation are dropped silently.
            WorkerErrorDialog.showWorkerError(e, new String("FloatBilinearDemosaicWorker"));
        } 
        catch (CancellationException ignore){}
    }
        
    @Override
    protected Object doInBackground() 
    {             
        return demosaic();
    }
}
