/*
 * Fills the owner's double buffer for the rows from startRow up to endRow. It reads band 0 of the
 * owner's raster as doubles and stores each value in the one output band that the pixel's 2x2
 * position selects through bandMap, leaving the other two bands at zero. The owner creates one
 * such worker per row interval and shows the progress of the first.
 */
package unnamed;

import javax.swing.SwingWorker;

class DoubleRowCopyWorker extends SwingWorker
    {
    int startRow;
    int endRow;
    
    final CfaToRgbRasterWorker owner;

    DoubleRowCopyWorker(CfaToRgbRasterWorker owner, int startRow, int endRow)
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
                owner.doubleBuffer[(yIndex * owner.rowStride) + xIndex * owner.bandCount + owner.bandMap[patternIndex]] = owner.raster.getSampleDouble(xIndex, yIndex, 0);
                }
                
            if (isCancelled()) // check new cancelled state
                return null;
                
            // Progress stays between 1 and 99 before the final 100. For rows 0 to 100, row 49
            // reports 1 + 98 * 49 / 100 = 49.02, truncated to 49. An empty or inverted range skips
            // the loop and reports only 1 and then 100.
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
            WorkerErrorDialog.showWorkerError(e, new String("DoubleThreeBandedRasterWorker"));
            }
        catch (java.util.concurrent.CancellationException e) {}
        }

    @Override 
    protected Object doInBackground() 
        { 
        return copyRows();
        } 
    }
