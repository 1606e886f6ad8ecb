/*
 * Demosaics one band of rows in a shared, interleaved float image by filling in the colour
 * channels that each mosaic sample lacks. It works in 2x2 blocks, placing the four mosaic
 * positions with the image's cfaOffset fields. A first pass estimates the channel one index away
 * from two of those positions, choosing the interpolation direction by comparing gradients. A
 * second pass derives the remaining channels from neighbour ratios, and it reads values the first
 * pass wrote. Several workers can share one image, each owning its band, and the work runs off the
 * event thread through the SwingWorker lifecycle.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Runs the demosaic of one row band in the background and reports progress from 1 to 100, or shows
 * an error dialog when it fails.
 */
class FloatAdaptiveEdgeDemosaicWorker
extends SwingWorker
{
    /**
     * Shared image whose floatData this worker reads and writes in place. Other workers may write
     * neighbouring rows of the same array.
     */
    final DemosaicAdaptiveEdgeWorker image;
    /**
     * First row of the band, raised to at least 2 so that reads two rows up stay inside the array.
     */
    private int startRow;
    private int endRow;
    
    /**
     * The band covers rows from startRow up to but not including endRow, after clamping. Example:
     * with height 100 and a band of 0 to 100, the worker processes rows 2 to 97.
     */
    FloatAdaptiveEdgeDemosaicWorker(DemosaicAdaptiveEdgeWorker image, int startRow, int endRow)
    {
        super();
        this.image = image;
        this.startRow = startRow;
        if(this.startRow < 2)
        {
            this.startRow = 2;
        }
        this.endRow = endRow;
        // Keeps reads two rows below the last processed row inside the image.
        if(this.endRow > (image.height -2))
        {
            this.endRow = image.height -2;
        }
    }
    
    /**
     * Returns null in every case. A cancel check after each row pair stops the work early and
     * leaves the array partly updated.
     */
    protected Void runDemosaic()
    {
        if(isCancelled()) return null;
        // Progress 1 marks a worker that has started. It stays there until the worker reaches 100
        // or is cancelled.
        this.setProgress(1);
        // first pass: interpolate along the direction with the smaller gradient
        // Also covers the two rows past each end of the band: the second pass reads one row beyond
        // the band, which the worker of the neighbouring band may not have filled yet.
        for(int row = Math.max(startRow - 2, 2); row < Math.min(endRow + 2, image.height - 2); row+=2)
        {
            int rowAddress = image.rowStride * row;
            // Columns step by two pixels and keep a two-pixel margin on each side, so every ±2
            // pixelStride offset below stays within the row.
            for(int colAddress = 2 * image.pixelStride; colAddress < (image.rowStride - 2 * image.pixelStride); colAddress+=(2*image.pixelStride))
            {
                int baseAddress = colAddress + rowAddress;
                // The four offsets pick out the four mosaic positions of the 2x2 block at
                // baseAddress. In this pass only the samples at rAddress and IAddress are used.
                int rAddress = baseAddress + image.cfaOffsetH;
                int RAddress = baseAddress + image.cfaOffsetI;
                int iAddress = baseAddress + image.cfaOffsetG;
                int IAddress = baseAddress + image.cfaOffsetJ;
                // Horizontal gradient: the difference between the left and right neighbours in the
                // next channel, plus the second difference of the sample's own channel two pixels
                // away.
                double diff1 = 
                        Math.abs(image.floatData[rAddress -image.pixelStride + 1] 
                                - image.floatData[rAddress + image.pixelStride + 1])
                        + Math.abs(2.0f * image.floatData[rAddress] 
                                - image.floatData[rAddress - 2 * image.pixelStride] 
                                - image.floatData[rAddress + 2 * image.pixelStride]);
                // Vertical gradient, built the same way from the rows above and below.
                double diff2 = 
                        Math.abs(image.floatData[rAddress -image.rowStride + 1] 
                                - image.floatData[rAddress + image.rowStride + 1])
                        + Math.abs(2.0f * image.floatData[rAddress] 
                                - image.floatData[rAddress - 2 * image.rowStride] 
                                - image.floatData[rAddress + 2 * image.rowStride]);
                // A larger horizontal gradient means interpolating vertically, across the smaller
                // change. Example: horizontal neighbours 0.2 and 0.6 with a flat own channel of
                // 0.5 give diff1 0.4, while flat vertical neighbours of 0.3 give diff2 0. The
                // vertical formula then yields -0.125 + 0.15 + 0.25 + 0.15 - 0.125 = 0.3.
                if(diff1 > diff2)
                {
                    image.floatData[rAddress + 1] = (image.clampToFloat((-0.25 
                            * image.floatData[rAddress - 2 * image.rowStride] 
                            + 0.5 * image.floatData[rAddress - image.rowStride + 1]
                            + 0.5 * image.floatData[rAddress] 
                            + 0.5 * image.floatData[rAddress + image.rowStride + 1] 
                            - 0.25 *image.floatData[rAddress + 2 * image.rowStride]), 1.0));
                }
                else
                if(diff2 > diff1)
                {
                    // Horizontal counterpart of the vertical formula, used when the vertical
                    // gradient is larger.
                    image.floatData[rAddress + 1] = image.clampToFloat((-0.25 
                            * image.floatData[rAddress - 2 * image.pixelStride] 
                            + 0.5 * image.floatData[rAddress - image.pixelStride + 1] 
                            + 0.5 * image.floatData[rAddress] 
                            + 0.5 * image.floatData[rAddress + image.pixelStride + 1] 
                            - 0.25 * image.floatData[rAddress + 2 * image.pixelStride]), 1.0);                }
                else
                {
                    // On a tie, the two directional formulas are averaged. This is why each weight
                    // here is half of its directional value.
                    image.floatData[rAddress + 1] = image.clampToFloat(0.5 * image.floatData[rAddress] 
                            + 0.25 * (image.floatData[rAddress - image.rowStride + 1] 
                            + image.floatData[rAddress + image.rowStride + 1] 
                            + image.floatData[rAddress - image.pixelStride + 1] 
                            + image.floatData[rAddress + image.pixelStride + 1]) 
                            - 0.125 * (image.floatData[rAddress - 2 * image.rowStride] 
                            + image.floatData[rAddress + 2 * image.rowStride]
                            + image.floatData[rAddress - 2 * image.pixelStride] 
                            + image.floatData[rAddress + 2 * image.pixelStride]), 1.0);
                }
                // The same scheme for the IAddress sample, estimating the channel one index below
                // its own from that channel's values in the neighbouring pixels.
                diff1 =  
                        Math.abs(image.floatData[IAddress - image.pixelStride - 1] 
                                - image.floatData[IAddress + image.pixelStride - 1])
                        + Math.abs(2.0f * image.floatData[IAddress] 
                                - image.floatData[IAddress - 2 * image.pixelStride] 
                                - image.floatData[IAddress + 2 * image.pixelStride]);
                diff2 = 
                        Math.abs(image.floatData[IAddress - image.rowStride - 1] 
                                - image.floatData[IAddress + image.rowStride - 1])
                        + Math.abs(2.0f * image.floatData[IAddress] 
                                - image.floatData[IAddress - 2 * image.rowStride] 
                                - image.floatData[IAddress + 2 * image.rowStride]);
                if(diff1 > diff2)
                {
                    image.floatData[IAddress - 1] = image.clampToFloat((-0.25 
                            * image.floatData[IAddress - 2 * image.rowStride] 
                            + 0.5 * image.floatData[IAddress - image.rowStride - 1]
                            + 0.5 * image.floatData[IAddress] 
                            + 0.5 * image.floatData[IAddress + image.rowStride - 1] 
                            - 0.25 *image.floatData[IAddress + 2 * image.rowStride]), 1.0);
                }
                else
                if(diff2 > diff1)
                {
                    image.floatData[IAddress - 1] = image.clampToFloat((-0.25 
                            * image.floatData[IAddress - 2 * image.pixelStride] 
                            + 0.5 * image.floatData[IAddress - image.pixelStride - 1] 
                            + 0.5 * image.floatData[IAddress] 
                            + 0.5 * image.floatData[IAddress + image.pixelStride - 1] 
                            - 0.25 * image.floatData[IAddress + 2 * image.pixelStride]), 1.0);                }
                else
                {
                    image.floatData[IAddress - 1] = image.clampToFloat(0.5 * image.floatData[IAddress] 
                            + 0.25 * (image.floatData[IAddress - image.rowStride - 1] 
                            + image.floatData[IAddress + image.rowStride - 1] 
                            + image.floatData[IAddress - image.pixelStride - 1] 
                            + image.floatData[IAddress + image.pixelStride - 1]) 
                            - 0.125 * (image.floatData[IAddress - 2 * image.rowStride] 
                            + image.floatData[IAddress + 2 * image.rowStride]
                            + image.floatData[IAddress - 2 * image.pixelStride] 
                            + image.floatData[IAddress + 2 * image.pixelStride]), 1.0);
                }
            }
            // A cancel check once per processed row pair, so a cancel never interrupts a block
            // halfway.
            if(isCancelled()) return null;
        }
        // Epsilon keeps the ratio denominators below from reaching zero when neighbouring values
        // are all zero.
        double epsilon = image.floatEpsilon;
        // second pass: interpolate the remaining samples from neighbour ratios
        for(int row = startRow; row < endRow; row+=2)
        {
            int rowAddress = image.rowStride * row;
            for(int colAddress = 2 * image.pixelStride; colAddress < (image.rowStride - 2 * image.pixelStride); colAddress+=(2 * image.pixelStride))
            {
                int baseAddress = rowAddress + colAddress;
                int rAddress = baseAddress + image.cfaOffsetH;
                int RAddress = baseAddress + image.cfaOffsetI;
                int iAddress = baseAddress + image.cfaOffsetG;
                int IAddress = baseAddress + image.cfaOffsetJ;
                // RAddress estimates the channel one index below from its left and right
                // neighbours. Each side's value is corrected by how far the centre sample differs
                // from that side, scaled by the ratio of the two neighbour sums.
                double v1 = image.floatData[RAddress - image.pixelStride - 1];
                double v2 = image.floatData[RAddress + image.pixelStride - 1];
                double v3 = image.floatData[RAddress - image.pixelStride];
                double v4 = image.floatData[RAddress] ;
                double v5 = image.floatData[RAddress + image.pixelStride];
                double v6 = v3 + v5 + epsilon;
                double v7 = v1 + v2 + epsilon;
                // Example, ignoring epsilon: v1 0.1, v2 0.3, v3 0.2, v4 0.3, v5 0.4 give v6 0.6
                // and v7 0.4. That makes f17 0.1667 and f18 0.2333, so 0.2 is stored.
                double f17 = v1 + (1.0 * (v4 - v3) / v6 * v7);
                double f18 = v2 + (1.0 * (v4 - v5) / v6 * v7);
                image.floatData[RAddress -1] = image.clampToFloat(0.5f * (f17 + f18), 1.0);
                // The same ratio estimate at iAddress, but taken vertically from the rows above
                // and below.
                double v8 = image.floatData[iAddress - image.rowStride - 1];
                double v9 = image.floatData[iAddress + image.rowStride - 1];
                double v10 = image.floatData[iAddress - image.rowStride];
                double v11 = image.floatData[iAddress];
                double v12 = image.floatData[iAddress + image.rowStride];
                double v13 = v10 + v12 + epsilon;
                double v14 = v8 + v9 + epsilon;
                double f19 = v8 + (1.0 * (v11 - v10) / v13 * v14);
                double f20 = v9 + (1.0 * (v11 - v12) / v13 * v14);
                image.floatData[iAddress -1] = image.clampToFloat(0.5f * (f19 + f20), 1.0);
                // At IAddress, the channel two indices below comes from the two diagonals. The
                // values one channel below at those diagonals and at the centre were written by
                // the first pass, which is why that pass must finish first.
                double v15 = image.floatData[IAddress - image.pixelStride - image.rowStride - 2];
                double v16 = image.floatData[IAddress + image.pixelStride + image.rowStride - 2];
                double v17 = image.floatData[IAddress - image.pixelStride - image.rowStride - 1];
                double v18 = image.floatData[IAddress - 1] ;
                double v19 = image.floatData[IAddress + image.pixelStride + image.rowStride - 1];
                double v20 = v17 + v19 + epsilon;
                double v21 = v15 + v16 + epsilon;
                double f21 = v15 + (1.0 * (v18 - v17) / v20 * v21);
                double f22 = v16 + (1.0 * (v18 - v19) / v20 * v21);
                // Second diagonal, running the other way. Its centre value v25 is the same element
                // as v18.
                double v22 = image.floatData[IAddress - image.pixelStride + image.rowStride - 2];
                double v23 = image.floatData[IAddress + image.pixelStride - image.rowStride - 2];
                double v24 = image.floatData[IAddress - image.pixelStride + image.rowStride - 1];
                double v25 = image.floatData[IAddress - 1];
                double v26 = image.floatData[IAddress + image.pixelStride - image.rowStride - 1];
                double v27 = v24 + v26 + epsilon;
                double v28 = v22 + v23 + epsilon;
                double f23 = v22 + (1.0 * (v25 - v24) / v27 * v28);
                double f24 = v23 + (1.0 * (v25 - v26) / v27 * v28);
                // All four diagonal estimates are averaged with equal weight.
                image.floatData[IAddress -2] = image.clampToFloat(0.25f * (f21 + f22 + f23 + f24), 1.0);
                // The mirror steps for the channels one index above: horizontal at iAddress,
                // vertical at RAddress, then diagonal at rAddress using the first pass's values at
                // rAddress + 1.
                v1 = image.floatData[iAddress - image.pixelStride + 1];
                v2 = image.floatData[iAddress + image.pixelStride + 1];
                v3 = image.floatData[iAddress - image.pixelStride];
                v4 = image.floatData[iAddress] ;
                v5 = image.floatData[iAddress + image.pixelStride];
                v6 = v3 + v5 + epsilon;
                v7 = v1 + v2 + epsilon;
                f17 = v1 + (1.0 * (v4 - v3) / v6 * v7);
                f18 = v2 + (1.0 * (v4 - v5) / v6 * v7);
                image.floatData[iAddress +1] = image.clampToFloat(0.5f * (f17 + f18), 1.0);
                v8 = image.floatData[RAddress - image.rowStride + 1];
                v9 = image.floatData[RAddress + image.rowStride + 1];
                v10 = image.floatData[RAddress - image.rowStride];
                v11 = image.floatData[RAddress];
                v12 = image.floatData[RAddress + image.rowStride];
                v13 = v10 + v12 + epsilon;
                v14 = v8 + v9 + epsilon;
                f19 = v8 + (1.0 * (v11 - v10) / v13 * v14);
                f20 = v9 + (1.0 * (v11 - v12) / v13 * v14);
                image.floatData[RAddress +1] = image.clampToFloat(0.5f * (f19 + f20), 1.0);
                // These reads span one row above and below the band's edge rows. That dependence
                // on rows written by the neighbouring band is why the first pass covers extra
                // rows.
                v15 = image.floatData[rAddress - image.pixelStride - image.rowStride + 2];
                v16 = image.floatData[rAddress + image.pixelStride + image.rowStride + 2];
                v17 = image.floatData[rAddress - image.pixelStride - image.rowStride + 1];
                v18 = image.floatData[rAddress + 1];
                v19 = image.floatData[rAddress + image.pixelStride + image.rowStride + 1];
                v20 = v17 + v19 + epsilon;
                v21 = v15 + v16 + epsilon;
                f21 = v15 + (1.0 * (v18 - v17) / v20 * v21);
                f22 = v16 + (1.0 * (v18 - v19) / v20 * v21);
                v22 = image.floatData[rAddress - image.pixelStride + image.rowStride + 2];
                v23 = image.floatData[rAddress + image.pixelStride - image.rowStride + 2];
                v24 = image.floatData[rAddress - image.pixelStride + image.rowStride + 1];
                v25 = image.floatData[rAddress + 1];
                v26 = image.floatData[rAddress + image.pixelStride - image.rowStride + 1];
                v27 = v24 + v26 + epsilon;
                v28 = v22 + v23 + epsilon;
                f23 = v22 + (1.0 * (v25 - v24) / v27 * v28);
                f24 = v23 + (1.0 * (v25 - v26) / v27 * v28);
                image.floatData[rAddress +2] = image.clampToFloat(0.25f * (f21 + f22 + f23 + f24), 1.0);
            }
            // A row pair has finished, so cancelling here leaves only whole rows written.
            if(isCancelled()) return null;
        }
        if(isCancelled()) return null;
        // Progress is set to 100 only when both passes complete without cancellation.
        this.setProgress(100);
        return null;
    }
    
    
    /**
     * Runs on the event thread after the background work ends. get() rethrows any exception from
     * runDemosaic wrapped in ExecutionException, which is the only case shown to the user.
     * Interruption and cancellation end the worker silently.
     */
    @Override
    public void done() 
    {
        try 
        {
            get();
        } 
        catch (InterruptedException ignore) 
        {
        } 
        catch (ExecutionException e) 
        {
            WorkerErrorDialog.showWorkerError(e, new String("FloatAdaptiveEdgeDemosaicWorker"));
        }
        catch (CancellationException e)
        {
        }
    }
    
    
    /**
     * Delegates to runDemosaic, whose null result is the worker's value.
     */
    @Override
    protected Object doInBackground()
    {
        return runDemosaic();
    }

}
