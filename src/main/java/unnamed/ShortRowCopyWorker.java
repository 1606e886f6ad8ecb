/*
 * Fills the rows from startRow up to endRow of the owner's three-band short buffer from band 0 of
 * the owner's raster. The owner runs it for both unsigned and signed 16-bit sources. Each pixel
 * writes one of its three slots, chosen by bandMap from the pixel's row and column parity, and
 * sibling workers get row ranges that don't overlap.
 */
package unnamed;

import javax.swing.SwingWorker;

class ShortRowCopyWorker extends SwingWorker
    {
    int startRow, endRow;
    
    final CfaToRgbRasterWorker owner;

    ShortRowCopyWorker(CfaToRgbRasterWorker owner, int startRow, int endRow)
        {
        super();

        this.owner = owner;

        this.startRow = startRow;
        this.endRow = endRow;
        }

    protected Void copyRows()
        {
        if (isCancelled())
            return null;

        setProgress(1);

        for (int yIndex = startRow; yIndex < endRow; yIndex++)
            {
            for (int xIndex = 0; xIndex < owner.width; xIndex++)
                {
                // position within the 2x2 CFA cell
                int patternIndex = (yIndex % 2 * 2) + xIndex % 2;
                // The cast keeps the low 16 bits. With GRBG {1,0,2,1}, pixel (1,0) has
                // patternIndex 1 and goes to band 0.
                owner.shortBuffer[(yIndex * owner.rowStride) + xIndex * owner.bandCount + owner.bandMap[patternIndex]] = (short)owner.raster.getSample(xIndex, yIndex, 0);
                }
                
            if (isCancelled()) // check new cancelled state
                return null;
                
            setProgress((int)(1.0 + 98.0 * (yIndex - startRow) / (double)(endRow - startRow)));
            }
                
        if (isCancelled()) // check new cancelled state
            return null;
            
        setProgress(100);

        return null;
        }
        
    /**
     * Runs on the Swing event thread; get rethrows a copyRows failure for the error dialog, and
     * cancellation is ignored.
     */
    @Override
    public void done()
        {
        try
            {
            get();
            }
        catch (InterruptedException ignore){}
        catch (java.util.concurrent.ExecutionException e)
            {
            WorkerErrorDialog.showWorkerError(e, new String("ShortThreeBandedRasterWorker"));
            }
        catch (java.util.concurrent.CancellationException e) {}
        }

    @Override 
    protected Object doInBackground() 
        { 
        return copyRows();
        } 
    }
