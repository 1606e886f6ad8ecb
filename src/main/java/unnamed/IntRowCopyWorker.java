/*
 * Copies a row range of the owner's mono CFA raster into the owner's int buffer at three ints per
 * pixel. Each sample goes only to the band that bandMap chooses for its 2x2 cell position.
 * Cancellation is checked before starting and after each row, and the method returns as soon as it
 * sees one, leaving the later rows of its range at zero.
 */
package unnamed;

import javax.swing.SwingWorker;

class IntRowCopyWorker extends SwingWorker
    {
    int startRow;
    int endRow;
    
    final CfaToRgbRasterWorker owner;

    IntRowCopyWorker(CfaToRgbRasterWorker owner, int startRow, int endRow)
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
                // getSample already returns an int, so no cast is needed. With BGGR {2,1,1,0},
                // pixel (0,0) goes to band 2.
                owner.intBuffer[(yIndex * owner.rowStride) + xIndex * owner.bandCount + owner.bandMap[patternIndex]] = owner.raster.getSample(xIndex, yIndex, 0);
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
            WorkerErrorDialog.showWorkerError(e, new String("IntegerThreeBandedRasterWorker"));
            }
        catch (java.util.concurrent.CancellationException e) {}
        }

    @Override 
    protected Object doInBackground() 
        { 
        return copyRows();
        } 
    }
