/*
 * Copies a row range of the owner's one-band CFA raster into the owner's float buffer. Each sample
 * is read with getSampleFloat and written to the band that bandMap assigns to the pixel's row and
 * column parity. It reads the owner's fields directly, so they must be set before the worker is
 * submitted. The owner waits on it through isDone and get.
 */
package unnamed;

import javax.swing.SwingWorker;

class FloatRowCopyWorker extends SwingWorker
    {
    int startRow;
    int endRow;
    
    final CfaToRgbRasterWorker owner;

    FloatRowCopyWorker(CfaToRgbRasterWorker owner, int startRow, int endRow)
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
                // The index is the row offset plus three slots per pixel plus the band. With GBRG
                // {1,2,0,1}, pixel (0,1) gets band 0 at offset rowStride.
                owner.floatBuffer[(yIndex * owner.rowStride) + xIndex * owner.bandCount + owner.bandMap[patternIndex]] = owner.raster.getSampleFloat(xIndex, yIndex, 0);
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
            WorkerErrorDialog.showWorkerError(e, new String("FloatThreeBandedRasterWorker"));
            }
        catch (java.util.concurrent.CancellationException e) {}
        }

    @Override 
    protected Object doInBackground() 
        { 
        return copyRows();
        } 
    }
