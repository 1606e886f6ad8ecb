/*
 * Copies the rows from startRow up to, but not including, endRow out of the owner's one-band CFA
 * raster into the owner's interleaved three-band byte buffer. Each sample goes to one band only,
 * picked by bandMap from the pixel's position in its 2x2 cell. The owner must set width,
 * rowStride, bandCount, bandMap, raster and byteBuffer before it submits this worker. Sibling
 * workers get row ranges that don't overlap, so each buffer element has a single writer.
 */
package unnamed;

import javax.swing.SwingWorker;

class ByteRowCopyWorker extends SwingWorker
    {
    int startRow;
    int endRow;
    
    final CfaToRgbRasterWorker owner;

    ByteRowCopyWorker(CfaToRgbRasterWorker owner, int startRow, int endRow)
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
                // Example with RGGB and width 4 (rowStride 12): pixel (1,1) has patternIndex 3, so
                // it goes to band 2 at index 12 + 3 + 2 = 17. The cast keeps the low 8 bits of the
                // sample.
                owner.byteBuffer[(yIndex * owner.rowStride) + xIndex * owner.bandCount + owner.bandMap[patternIndex]] = (byte)owner.raster.getSample(xIndex, yIndex, 0);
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
            WorkerErrorDialog.showWorkerError(e, new String("ByteThreeBandedRasterWorker"));
            }
        catch (java.util.concurrent.CancellationException e) {}
        }

    @Override 
    protected Object doInBackground() 
        { 
        return copyRows();
        } 
    }
