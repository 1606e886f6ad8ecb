/*
 * Reconstructs missing colour samples in place for one band of rows of an interleaved unsigned
 * 16-bit image held in image.shortData, as a background SwingWorker. Step 1 runs over the band
 * widened by two rows. It fills the sample beside H and the sample beside J by interpolating along
 * the direction with the smaller gradient. Step 2 then runs over the band itself and fills the
 * remaining samples from ratio-corrected neighbours, some of which are step-1 output, so step 1
 * must finish first. done() reports any failure on the event thread.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker whose result is always null; the only progress values it publishes are 1 at the
 * start and 100 on a finish without cancellation.
 */
class ShortAdaptiveEdgeDemosaicWorker extends SwingWorker {

    /**
     * Supplies the buffer, strides, CFA offsets and height; the buffer is read and written in
     * place rather than copied here.
     */
    final DemosaicAdaptiveEdgeWorker image;
    /**
     * After construction, step 2 covers rows startRow up to but not including endRow, with
     * startRow >= 2 and endRow <= height - 2; if startRow >= endRow, step 2 does nothing.
     */
    private int startRow, endRow;
    
    /**
     * The row range is clamped so that every read at up to two rows above or below a cell stays
     * inside the buffer. Step 1 also writes the two rows past each end of the range, within the same
     * margin; the other rows of the image are never written by this worker.
     */
    ShortAdaptiveEdgeDemosaicWorker(final DemosaicAdaptiveEdgeWorker image, final int startRow, final int endRow) 
    {
        this.image = image;
        this.startRow = startRow;
        // Example: a band requested from row 0 starts at row 2, so reads two rows above never go
        // before the buffer start.
        if(this.startRow < 2)
            this.startRow = 2;
        this.endRow = endRow;
        // Example: with height 100, endRow 100 becomes 98, so an even startRow gives a last step-2
        // row of 96.
        if(this.endRow > image.height - 2)
            this.endRow = image.height - 2;
    }
    
    // Main task. Executed in background thread.
    protected Void demosaic() {
        
        /*
         * STEP 1 - for every 2x2 cell, fill the samples next to H and J from the direction
         *          (horizontal or vertical) with the smaller gradient, or from both when equal.
         *
         * STEP 2 - fill the remaining samples around I, G, J and H with a ratio-corrected
         *          average of the neighbouring samples (epsilon keeps the weights away from zero).
         */
        if(isCancelled())
            return null;
        // Setting 1 first lets a listener tell a started worker from one that has not run.
        setProgress(1);
        //process the rows from startRow-2 to endRow+2, which stay at least two rows away from the image
        //edges: step 2 reads one row beyond the band, which the neighbouring band's worker may not have
        //filled yet
        for (int i=Math.max(startRow-2, 2); i<Math.min(endRow+2, image.height-2); i+=2) {
            // Index of the first element of row i, since each row occupies rowStride elements.
            int base=image.rowStride*i;
            // Two pixels are skipped at each side so that reads at ±2*pixelStride stay inside the
            // same row.
            for(int j=2*image.pixelStride; j<image.rowStride-2*image.pixelStride; j+=2*image.pixelStride) 
            {
                    int posH = j+base+image.cfaOffsetH;

                    int posI = j+base+image.cfaOffsetI;
                    int posG = j+base+image.cfaOffsetG;
                    int posJ = j+base+image.cfaOffsetJ;
                    /*
                     * STEP 1
                     */
                    double tempC =  Math.abs((image.shortData[posH-image.pixelStride+1]&0xffff) - (image.shortData[posH+image.pixelStride+1]&0xffff)) 
                                  + Math.abs(2*(image.shortData[posH]&0xffff) - (image.shortData[posH-2*image.pixelStride]&0xffff) - (image.shortData[posH+2*image.pixelStride]&0xffff));
                    // tempC (horizontal) and tempK (vertical) each add the difference between the
                    // two neighbours one step away at channel offset +1 to the second difference
                    // of H's own channel two steps away; a larger value means more change along
                    // that direction.
                    double tempK =  Math.abs((image.shortData[posH-image.rowStride+1]&0xffff) - (image.shortData[posH+image.rowStride+1]&0xffff)) 
                                  + Math.abs(2*(image.shortData[posH]&0xffff) - (image.shortData[posH-2*image.rowStride]&0xffff) - (image.shortData[posH+2*image.rowStride]&0xffff));
                    
                    // Interpolation runs across the larger gradient. Example: horizontal
                    // neighbours 100 and 300, vertical ones 150 and 150, and H and all four
                    // two-step samples 200 give tempC = 200 and tempK = 0. The vertical formula
                    // then gives -50 + 75 + 100 + 75 - 50 = 150. Every formula's weights sum to 1
                    // (tie: 0.5 + 4*0.25 - 4*0.125), so a flat area keeps its value.
                    if (tempC>tempK)
                        image.shortData[posH+1]=DemosaicAdaptiveEdgeWorker.clampToShort(-0.25*(image.shortData[posH-2*image.rowStride]&0xffff) + 0.5*(image.shortData[posH-image.rowStride+1]&0xffff) + 0.5*(image.shortData[posH]&0xffff) + 0.5*(image.shortData[posH+image.rowStride+1]&0xffff) - 0.25*(image.shortData[posH+2*image.rowStride]&0xffff));
                    else if(tempK>tempC) {
                    	// Mirror of the vertical case using pixelStride offsets; the tie case
                    	// below blends both directions.
                    	image.shortData[posH+1]=DemosaicAdaptiveEdgeWorker.clampToShort(-0.25*(image.shortData[posH-2*image.pixelStride]&0xffff) + 0.5*(image.shortData[posH-image.pixelStride+1]&0xffff) + 0.5*(image.shortData[posH]&0xffff) + 0.5*(image.shortData[posH+image.pixelStride+1]&0xffff) - 0.25*(image.shortData[posH+2*image.pixelStride]&0xffff));
                    }
                    else
                        image.shortData[posH+1]=DemosaicAdaptiveEdgeWorker.clampToShort(0.5*((image.shortData[posH]&0xffff)) 
                                + 0.25*((image.shortData[posH-image.rowStride+1]&0xffff)
                                +(image.shortData[posH+image.rowStride+1]&0xffff)+(image.shortData[posH-image.pixelStride+1]&0xffff)+(image.shortData[posH+image.pixelStride+1]&0xffff)) 
                                - 0.125*((image.shortData[posH-2*image.rowStride]&0xffff)+(image.shortData[posH+2*image.rowStride]&0xffff)+(image.shortData[posH-2*image.pixelStride]&0xffff)+(image.shortData[posH+2*image.pixelStride]&0xffff)));
                    
                     
                    // Same decision for J, but reading and writing at channel offset -1 instead of
                    // +1.
                    tempC = Math.abs((image.shortData[posJ-image.pixelStride-1]&0xffff) - (image.shortData[posJ+image.pixelStride-1]&0xffff)) + Math.abs(2*(image.shortData[posJ]&0xffff) - (image.shortData[posJ-2*image.pixelStride]&0xffff) - (image.shortData[posJ+2*image.pixelStride]&0xffff));
                    tempK = Math.abs((image.shortData[posJ-image.rowStride-1]&0xffff) - (image.shortData[posJ+image.rowStride-1]&0xffff)) + Math.abs(2*(image.shortData[posJ]&0xffff) - (image.shortData[posJ-2*image.rowStride]&0xffff) - (image.shortData[posJ+2*image.rowStride]&0xffff));
                    
                    // A larger horizontal gradient picks the vertical formula, as for H.
                    if (tempC>tempK)
                        image.shortData[posJ-1]=DemosaicAdaptiveEdgeWorker.clampToShort(-(0.25*(image.shortData[posJ-2*image.rowStride]&0xffff)) + 0.5*(image.shortData[posJ-image.rowStride-1]&0xffff) + 0.5*(image.shortData[posJ]&0xffff) + 0.5*(image.shortData[posJ+image.rowStride-1]&0xffff) - 0.25*(image.shortData[posJ+2*image.rowStride]&0xffff));
                    else if(tempK > tempC) {
                    	image.shortData[posJ-1]=DemosaicAdaptiveEdgeWorker.clampToShort(-(0.25*(image.shortData[posJ-2*image.pixelStride]&0xffff)) + 0.5*(image.shortData[posJ-image.pixelStride-1]&0xffff) + 0.5*(image.shortData[posJ]&0xffff) + 0.5*(image.shortData[posJ+image.pixelStride-1]&0xffff) - 0.25*(image.shortData[posJ+2*image.pixelStride]&0xffff));
                    }
                    else
                        image.shortData[posJ-1]=DemosaicAdaptiveEdgeWorker.clampToShort(0.5*((image.shortData[posJ]&0xffff)) + 0.25*((image.shortData[posJ-image.rowStride-1]&0xffff)+(image.shortData[posJ+image.rowStride-1]&0xffff)+(image.shortData[posJ-image.pixelStride-1]&0xffff)+(image.shortData[posJ+image.pixelStride-1]&0xffff)) - 0.125*((image.shortData[posJ-2*image.rowStride]&0xffff)+(image.shortData[posJ+2*image.rowStride]&0xffff)+(image.shortData[posJ-2*image.pixelStride]&0xffff)+(image.shortData[posJ+2*image.pixelStride]&0xffff)));
                    
                    }
              // Cancellation is checked once per pair of rows, so a cancelled run leaves the
              // buffer partly filled.
              if(isCancelled())
                    return null;             
            }
        // Masked samples are never negative, so every w4 and w5 below is at least 64 and no
        // division by zero can occur.
        double epsilon=64;
        // Runs only after step 1 has covered the widened band in this worker, because posJ-2 and
        // posH+2 read step-1 results.
        for (int i=startRow; i<endRow; i+=2)
              {
                 int base=image.rowStride*i;
                 // Same column range and pixel pairing as step 1.
                 for(int j=2*image.pixelStride; j<image.rowStride-2*image.pixelStride; j+= 2*image.pixelStride) 
                  {
                    int posH = j+base+image.cfaOffsetH;
                    int posI = j+base+image.cfaOffsetI;
                    int posG = j+base+image.cfaOffsetG;
                    int posJ = j+base+image.cfaOffsetJ;
                    
                    /*
                     * STEP 2
                     */
                    
                    double tempAa=(image.shortData[posI-image.pixelStride-1]&0xffff);
                    double tempBa=(image.shortData[posI+image.pixelStride-1]&0xffff);
                    double tempBb=(image.shortData[posI-image.pixelStride]&0xffff);
                    double tempBc=(image.shortData[posI]&0xffff);
                    double tempBd=(image.shortData[posI+image.pixelStride]&0xffff);

                    // The result averages two estimates, each a neighbour plus the centre's
                    // difference from its own neighbour scaled by w5/w4. Example: Aa = Ba = 100,
                    // Bb = Bd = 200, Bc = 260 give w4 = 464 and w5 = 264. Each correction is 60 *
                    // 264 / 464 ≈ 34.14, so the result is ≈ 134.14; with Bc = 200 it is 100.
                    double w4=epsilon+tempBb+tempBd;
                    double w5=epsilon+tempAa+tempBa;
                    image.shortData[posI-1]=DemosaicAdaptiveEdgeWorker.clampToShort(0.5*(tempAa+(tempBc-tempBb)/w4*w5+(tempBa+(tempBc-tempBd)/w4*w5)));

                    double tempAAa = image.shortData[posG-image.rowStride-1]&0xffff;
                    double tempAAb = image.shortData[posG+image.rowStride-1]&0xffff;
                    double tempAAc = image.shortData[posG-image.rowStride]&0xffff;
                    double tempAAd = image.shortData[posG]&0xffff;
                    double tempAAf = image.shortData[posG+image.rowStride]&0xffff;

                    w4 = epsilon+tempAAc+tempAAf;
                    w5 = epsilon+tempAAa+tempAAb;
                    // Same ratio formula as for posI-1, using the samples one row above and below
                    // posG instead of one pixel left and right.
                    image.shortData[posG-1]=DemosaicAdaptiveEdgeWorker.clampToShort(0.5*(tempAAa+(tempAAd-tempAAc)/w4*w5+(tempAAb+(tempAAd-tempAAf)/w4*w5)));

                    // posJ-2 is estimated from both diagonals around J, using posJ-1, which step 1
                    // wrote for this cell, as the centre value.
                    double tempBAa = image.shortData[posJ-image.pixelStride-image.rowStride-2]&0xffff;
                    double tempBAb = image.shortData[posJ+image.pixelStride+image.rowStride-2]&0xffff;
                    double tempBAc = image.shortData[posJ-image.pixelStride-image.rowStride-1]&0xffff;
                    double tempBAd = image.shortData[posJ-1]&0xffff;
                    double tempBAf = image.shortData[posJ+image.pixelStride+image.rowStride-1]&0xffff;
                    
                    w4 = epsilon+tempBAc+tempBAf;
                    w5 = epsilon+tempBAa+tempBAb;
                    // E1 and E2 are the two estimates along the up-left/down-right diagonal.
                    double E1=tempBAa+(tempBAd-tempBAc)/w4*w5;
                    double E2=tempBAb+(tempBAd-tempBAf)/w4*w5;

                    double tempAAAa = image.shortData[posJ-image.pixelStride+image.rowStride-2]&0xffff;
                    double tempAAAb = image.shortData[posJ+image.pixelStride-image.rowStride-2]&0xffff;
                    double tempAAAc = image.shortData[posJ-image.pixelStride+image.rowStride-1]&0xffff;
                    double tempAAAd = image.shortData[posJ-1]&0xffff;
                    double tempAAAf = image.shortData[posJ+image.pixelStride-image.rowStride-1]&0xffff;
                    
                    w4 = epsilon+tempAAAc+tempAAAf;
                    w5 = epsilon+tempAAAa+tempAAAb;
                    // E3 and E4 come from the other diagonal, with the same ratio formula.
                    double E3=tempAAAa+(tempAAAd-tempAAAc)/w4*w5;
                    double E4=tempAAAb+(tempAAAd-tempAAAf)/w4*w5;
                    
                    // The four diagonal estimates are weighted equally.
                    image.shortData[posJ-2]=DemosaicAdaptiveEdgeWorker.clampToShort(0.25*(E1+E2+E3+E4));
                     
                    
                    //G
                    double tempCAa=(image.shortData[posG-image.pixelStride+1]&0xffff);
                    // posG+1 uses the samples one pixel left and right of G, again with
                    // epsilon-padded weights.
                    double tempCAb=(image.shortData[posG+image.pixelStride+1]&0xffff);
                    double tempCAc=(image.shortData[posG-image.pixelStride]&0xffff);
                    double tempCAd=(image.shortData[posG]&0xffff);
                    double tempCAf=(image.shortData[posG+image.pixelStride]&0xffff);

                    w4=epsilon+tempCAc+tempCAf;
                    w5=epsilon+tempCAa+tempCAb;
                    image.shortData[posG+1]=DemosaicAdaptiveEdgeWorker.clampToShort(0.5*(tempCAa+(tempCAd-tempCAc)/w4*w5+(tempCAb+(tempCAd-tempCAf)/w4*w5)));

                    
                    // posI+1 uses the samples one row above and below I.
                    double tempDAa = image.shortData[posI-image.rowStride+1]&0xffff;
                    double tempDAb = image.shortData[posI+image.rowStride+1]&0xffff;
                    double tempDAc = image.shortData[posI-image.rowStride]&0xffff;
                    double tempDAd = image.shortData[posI]&0xffff;
                    double tempDAf = image.shortData[posI+image.rowStride]&0xffff;

                    w4 = epsilon+tempDAc+tempDAf;
                    w5 = epsilon+tempDAa+tempDAb;
                    image.shortData[posI+1]=DemosaicAdaptiveEdgeWorker.clampToShort(0.5*(tempDAa+(tempDAd-tempDAc)/w4*w5+(tempDAb+(tempDAd-tempDAf)/w4*w5)));

                    // posH+2 is built like posJ-2, but around posH+1, the step-1 value beside H,
                    // with channel offsets +1 and +2.
                    double tempBBAa = image.shortData[posH-image.pixelStride-image.rowStride+2]&0xffff;
                    double tempBBAb = image.shortData[posH+image.pixelStride+image.rowStride+2]&0xffff;
                    double tempBBAc = image.shortData[posH-image.pixelStride-image.rowStride+1]&0xffff;
                    double tempBBAd = image.shortData[posH+1]&0xffff;
                    double tempBBAf = image.shortData[posH+image.pixelStride+image.rowStride+1]&0xffff;
                    
                    w4 = epsilon+tempBBAc+tempBBAf;
                    w5 = epsilon+tempBBAa+tempBBAb;
                    double K1=tempBBAa+(tempBBAd-tempBBAc)/w4*w5;
                    double K2=tempBBAb+(tempBBAd-tempBBAf)/w4*w5;

                    double tempAAAAa = image.shortData[posH-image.pixelStride+image.rowStride+2]&0xffff;
                    double tempAAAAb = image.shortData[posH+image.pixelStride-image.rowStride+2]&0xffff;
                    double tempAAAAc = image.shortData[posH-image.pixelStride+image.rowStride+1]&0xffff;
                    double tempAAAAd = image.shortData[posH+1]&0xffff;
                    double tempAAAAf = image.shortData[posH+image.pixelStride-image.rowStride+1]&0xffff;

                    w4 = epsilon+tempAAAAc+tempAAAAf;
                    w5 = epsilon+tempAAAAa+tempAAAAb;
                    double K3=tempAAAAa+(tempAAAAd-tempAAAAc)/w4*w5;
                    double K4=tempAAAAb+(tempAAAAd-tempAAAAf)/w4*w5;

                    // Average of the four diagonal estimates K1 to K4.
                    image.shortData[posH+2]=DemosaicAdaptiveEdgeWorker.clampToShort(0.25*(K1+K2+K3+K4));
                 }
              // Per-row cancellation check, as in step 1.
              if(isCancelled())
                   return null;             

         }
       
    
     
       // A cancellation after the last row still skips the final progress update.
       if(isCancelled())
                return null; 
       // Marks the band finished for progress listeners.
       setProgress(100);
       return null;
       }
    
     // Executed in event dispatching thread
    @Override
    public void done() {
        // get() rethrows a failure raised inside demosaic() wrapped in ExecutionException;
        // interruption and cancellation are silently ignored.
        try {
            get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
          // The worker's class name is passed along with the exception so the dialog can say which
          // worker failed.
          WorkerErrorDialog.showWorkerError(e, new String("ShortAdaptiveEdgeDemosaicWorker"));
        } catch (CancellationException e) {
        } 
    }

     /**
      * Delegates to demosaic(), so the SwingWorker result is always null.
      */
     @Override
     protected Object doInBackground() {
        return demosaic();     
     } 
}
