/*
 * Demosaics one horizontal band of rows of the parent's shared int sample array, in place, reading
 * every sample as unsigned 32-bit. The parent passes a row range, which the constructor trims to
 * keep a two-row margin. doInBackground runs demosaic in two passes over 2x2 CFA cells, each cell
 * located through the parent's cfaOffset values. The first pass fills the +1 channel at H and the
 * -1 channel at J by edge direction; the second fills further entries of all four sites by ratio
 * correction, using those values. done reports failures through WorkerErrorDialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Worker that demosaics a band of rows of the parent's integer image data
 * using adaptive edge-directed interpolation.
 */
class IntegerAdaptiveEdgeDemosaicWorker extends SwingWorker {
    private int startRow, endRow; // rows to be processed by this worker
    /**
     * Parent worker whose intData, strides, CFA offsets and height are read here; all results are
     * written straight into its intData, so the band workers of one image share that array.
     */
    final DemosaicAdaptiveEdgeWorker image;
    
    /**
     * Constructs a new AdaptiveEdgeDemosaicWorker object.
     * 
     * @param cone               the parent worker
     * @param startRow, endRow   the range of rows that this worker will process
     */
    IntegerAdaptiveEdgeDemosaicWorker(DemosaicAdaptiveEdgeWorker cone, int startRow, int endRow) {
        super();
        this.image = cone;
        // Example: a band starting at row 0 begins at row 2, so the first pass's reads two rows up
        // land on row 0 and stay inside the array.
        this.startRow = startRow;
        if (this.startRow < 2) this.startRow =  2;  // keep a border of 2 rows to stay inside the array
        this.endRow = endRow;
        // endRow is exclusive (the first pass goes on two rows past it). It is clamped to height-2
        // for the same two-row margin.
        if (this.endRow > this.image.height-2) this.endRow = this.image.height-2;
    }
    
    
    /**
     * Runs in two passes over the band of rows, the first also over the two rows past each end.
     * The second pass reads the values the first pass wrote at index_h+1 (k4, l4) and index_j-1
     * (jd4), so the first pass must finish before the second starts. Returns null in every case,
     * including cancellation.
     */
    protected Void demosaic() {
        // Checked before any work, so a worker cancelled while still queued leaves the array
        // untouched.
        if (isCancelled()) return null;
        // Progress stays at 1 for the whole run and reaches 100 only after both passes finish; no
        // steps are reported in between.
        setProgress(1);
        
        // First pass: edge-directed interpolation next to the H and J sites,
        // choosing the direction with the smaller gradient.
        // Also covers the two rows past each end of the band: the second pass reads one row beyond
        // the band, which the worker of the neighbouring band may not have filled yet.
        for (int row = Math.max(this.startRow-2, 2); row < Math.min(endRow+2, image.height-2); row+=2) {
            // index is the first sample of the row in the flat array; rowStride counts samples,
            // not pixels.
            int index   = row*image.rowStride;
            // col advances two pixels at a time, so each iteration handles one 2x2 cell, and the
            // first and last two pixels of each row are skipped so the ±2·pixelStride reads stay
            // inside the row. Example: with rowStride 30 and pixelStride 3, col takes 6, 12 and
            // 18.
            for (int col = (2*image.pixelStride); col < (image.rowStride - 2*image.pixelStride); col+=(2*image.pixelStride)) {
                // The four sites come from adding the parent's CFA offsets to the cell's first
                // sample; the ±1 and ±2 added to these indices below select another channel sample
                // of the same pixel.
                int index_h = index+col+image.cfaOffsetH;
                int index_i = index+col+image.cfaOffsetI;
                int index_g = index+col+image.cfaOffsetG;
                int index_j = index+col+image.cfaOffsetJ;
                
                // horizontal gradient around H
                double delH1H =  Math.abs((image.intData[index_h - image.pixelStride +1] & 0xffffffffL) - (image.intData[index_h + image.pixelStride +1] & 0xffffffffL)) +
                                 Math.abs(2*(image.intData[index_h] & 0xffffffffL) - (image.intData[index_h - 2*image.pixelStride] & 0xffffffffL) - (image.intData[index_h + 2*image.pixelStride] & 0xffffffffL));
                // vertical gradient around H
                double delH1V =  Math.abs((image.intData[index_h - image.rowStride +1] & 0xffffffffL)  - (image.intData[index_h + image.rowStride +1] & 0xffffffffL)) +
                                 Math.abs(2*(image.intData[index_h] & 0xffffffffL) - (image.intData[index_h - 2*image.rowStride] & 0xffffffffL) - (image.intData[index_h + 2*image.rowStride] & 0xffffffffL));
                
                // Each gradient sums the target channel's difference across H with a second
                // difference of H's own channel. For example, target reads of 100 and 300 on
                // either side with a flat own channel give delH1H 200. An exact tie goes to the
                // blended branch.
                if (delH1H > delH1V) { // stronger horizontal gradient: interpolate vertically
                    // The weights -0.25, 0.5, 0.5, 0.5 and -0.25 sum to 1, so a flat patch keeps
                    // its value; the result passes through clampToInt before it is stored.
                    image.intData[index_h+1] = DemosaicAdaptiveEdgeWorker.clampToInt(-0.25*(image.intData[index_h - 2*image.rowStride] & 0xffffffffL) + 0.5*(image.intData[index_h - image.rowStride +1] & 0xffffffffL) + 0.5*(image.intData[index_h] & 0xffffffffL)
                        + 0.5*(image.intData[index_h + image.rowStride +1] & 0xffffffffL) - 0.25*(image.intData[index_h + 2*image.rowStride] & 0xffffffffL));
                }
                else if (delH1V > delH1H) { // stronger vertical gradient: interpolate horizontally
                    // The same five-tap filter as in the vertical case, laid along the row in
                    // pixelStride steps instead of rowStride steps.
                    image.intData[index_h+1] = DemosaicAdaptiveEdgeWorker.clampToInt(-0.25*(image.intData[index_h - 2*image.pixelStride] & 0xffffffffL) + 0.5*(image.intData[index_h - image.pixelStride +1] & 0xffffffffL) + 0.5*(image.intData[index_h] & 0xffffffffL)
                        + 0.5*(image.intData[index_h + image.pixelStride +1] & 0xffffffffL) - 0.25*(image.intData[index_h + 2*image.pixelStride] & 0xffffffffL));
                }
                else { // equal gradients: combine both directions
                    // Taken on exactly equal gradients, as in a flat region: with every sample v,
                    // the result is 0.5v + 0.25·4v − 0.125·4v = v.
                    image.intData[index_h+1] = DemosaicAdaptiveEdgeWorker.clampToInt(0.5*(image.intData[index_h] & 0xffffffffL)
                        + 0.25*((image.intData[index_h - image.rowStride +1] & 0xffffffffL) + (image.intData[index_h + image.rowStride +1] & 0xffffffffL)
                        + (image.intData[index_h - image.pixelStride +1] & 0xffffffffL) + (image.intData[index_h + image.pixelStride +1] & 0xffffffffL)) - 0.125*((image.intData[index_h - 2*image.rowStride] & 0xffffffffL)
                        + (image.intData[index_h + 2*image.rowStride] & 0xffffffffL) + (image.intData[index_h - 2*image.pixelStride] & 0xffffffffL) +(image.intData[index_h + 2*image.pixelStride] & 0xffffffffL)));
                }
                
                // horizontal gradient around J
                double delJ1H =  Math.abs((image.intData[index_j - image.pixelStride -1] & 0xffffffffL) - (image.intData[index_j + image.pixelStride -1] & 0xffffffffL)) +
                                 Math.abs(2*(image.intData[index_j] & 0xffffffffL) - (image.intData[index_j - 2*image.pixelStride] & 0xffffffffL) - (image.intData[index_j + 2*image.pixelStride] & 0xffffffffL));
                // vertical gradient around J
                double delJ1V =  Math.abs((image.intData[index_j - image.rowStride -1] & 0xffffffffL)  - (image.intData[index_j + image.rowStride -1] & 0xffffffffL)) +
                                 Math.abs(2*(image.intData[index_j] & 0xffffffffL) - (image.intData[index_j - 2*image.rowStride] & 0xffffffffL) - (image.intData[index_j + 2*image.rowStride] & 0xffffffffL));
                
                // The same test as for H, but the target is at index_j-1, one sample below J's own
                // channel, so the neighbour reads use -1.
                if (delJ1H > delJ1V) { // stronger horizontal gradient: interpolate vertically
                    image.intData[index_j-1] = DemosaicAdaptiveEdgeWorker.clampToInt(-0.25*(image.intData[index_j - 2*image.rowStride] & 0xffffffffL) + 0.5*(image.intData[index_j - image.rowStride -1] & 0xffffffffL) + 0.5*(image.intData[index_j] & 0xffffffffL)
                        + 0.5*(image.intData[index_j + image.rowStride -1] & 0xffffffffL) - 0.25*(image.intData[index_j + 2*image.rowStride] & 0xffffffffL));
                }
                else if (delJ1V > delJ1H) { // stronger vertical gradient: interpolate horizontally
                    image.intData[index_j-1] = DemosaicAdaptiveEdgeWorker.clampToInt(-0.25*(image.intData[index_j - 2*image.pixelStride] & 0xffffffffL) + 0.5*(image.intData[index_j - image.pixelStride -1] & 0xffffffffL) + 0.5*(image.intData[index_j] & 0xffffffffL)
                        + 0.5*(image.intData[index_j + image.pixelStride -1] & 0xffffffffL) - 0.25*(image.intData[index_j + 2*image.pixelStride] & 0xffffffffL));
                }
                else { // equal gradients: combine both directions
                    // As for H, the weights 0.5, four times 0.25 and four times -0.125 sum to 1.
                    image.intData[index_j-1] = DemosaicAdaptiveEdgeWorker.clampToInt(0.5*(image.intData[index_j] & 0xffffffffL)
                        + 0.25*((image.intData[index_j - image.rowStride -1] & 0xffffffffL) + (image.intData[index_j + image.rowStride -1] & 0xffffffffL)
                        + (image.intData[index_j - image.pixelStride -1] & 0xffffffffL) + (image.intData[index_j + image.pixelStride -1] & 0xffffffffL)) - 0.125*((image.intData[index_j - 2*image.rowStride] & 0xffffffffL)
                        + (image.intData[index_j + 2*image.rowStride] & 0xffffffffL) + (image.intData[index_j - 2*image.pixelStride] & 0xffffffffL) + (image.intData[index_j + 2*image.pixelStride] & 0xffffffffL)));
                }
            }
            // Cancellation is checked once per row pair, so a cancelled worker stops with the
            // first pass partly written and never starts the second.
            if (isCancelled()) return null;
        }
        
        // Second pass: ratio-corrected interpolation of the remaining channels.
        // scale is added to every denominator to avoid division by zero.
        double scale = DemosaicAdaptiveEdgeWorker.UINT_SCALE;
        // Only the band's own rows: a band of 10 to 20 runs rows 10 to 18 here, relying on the
        // first pass having covered rows 8 to 20.
        for (int row = this.startRow; row < endRow; row+=2) {
            int index   = row*image.rowStride;
            for (int col = (2*image.pixelStride); col < (image.rowStride - 2*image.pixelStride); col+=(2*image.pixelStride)) {
                // Site indices are computed as in the first pass; the writes below go to
                // index_i-1, index_g-1, index_j-2, index_g+1, index_i+1 and index_h+2, none of
                // which the first pass writes.
                int index_h = index+col+image.cfaOffsetH;
                int index_i = index+col+image.cfaOffsetI;
                int index_g = index+col+image.cfaOffsetG;
                int index_j = index+col+image.cfaOffsetJ;
                
                // I site, horizontal neighbours
                double b1 =  (image.intData[index_i - image.pixelStride   -1] & 0xffffffffL);
                double b2 =  (image.intData[index_i + image.pixelStride   -1] & 0xffffffffL);
                double b3 =  (image.intData[index_i   - image.pixelStride] & 0xffffffffL);
                double b4 =  (image.intData[index_i] & 0xffffffffL);
                double b5 =  (image.intData[index_i + image.pixelStride   ] & 0xffffffffL);
                // dm sums the site's own channel at the two neighbours, and zm sums the target
                // channel there; adding scale keeps dm above zero when both reads are 0.
                double dm =  b3+b5 + scale;
                double zm =  b1+b2 + scale;
                // Each estimate takes one neighbour's target value and adds the own-channel step
                // from that side, scaled by zm/dm. Example, ignoring scale: b1 = b2 = 100, b3 = b5
                // = 200 and b4 = 240 give dm 400 and zm 200, so estI1 = estI2 = 100 + 40/400·200 =
                // 120, and 120 is stored.
                double estI1 =  b1+1.0*(b4-b3)/dm*zm;
                double estI2 =  b2+1.0*(b4-b5)/dm*zm;
                image.intData[index_i - 1] = DemosaicAdaptiveEdgeWorker.clampToInt(0.5*(estI1+estI2));
                
                // G site, vertical neighbours
                double g1 =  (image.intData[index_g - image.rowStride   -1] & 0xffffffffL);
                double g2 =  (image.intData[index_g + image.rowStride   -1] & 0xffffffffL);
                double g3 =  (image.intData[index_g   - image.rowStride] & 0xffffffffL);
                double g4 =  (image.intData[index_g] & 0xffffffffL);
                double g5 =  (image.intData[index_g + image.rowStride   ] & 0xffffffffL);
                // The same ratio form along the column, with neighbours at ±rowStride, filling the
                // channel one below G.
                double dn =  g3+g5 + scale;
                double zn =  g1+g2 + scale;
                double estG1 =  g1+1.0*(g4-g3)/dn*zn;
                double estG2 =  g2+1.0*(g4-g5)/dn*zn;
                image.intData[index_g - 1] = DemosaicAdaptiveEdgeWorker.clampToInt(0.5*(estG1+estG2));
  
                // J site, first diagonal
                double jd1 =  (image.intData[index_j - image.pixelStride   -   image.rowStride   -2] & 0xffffffffL);      
                double jd2 =  (image.intData[index_j + image.pixelStride   +   image.rowStride   -2] & 0xffffffffL); 
                double jd3 =  (image.intData[index_j   - image.pixelStride   -   image.rowStride   -1] & 0xffffffffL);     
                // jd4 and je4 both read index_j-1, the first pass's result, as the centre value;
                // jd1 and jd2 read the -2 channel at the up-left and down-right pixels.
                double jd4 =  (image.intData[index_j -1] & 0xffffffffL); 
                double jd5 =  (image.intData[index_j   + image.pixelStride   +   image.rowStride   -1] & 0xffffffffL); 
                double jdgn =  jd3+jd5 + scale;
                double jdgz =  jd1+jd2 + scale;
                double jdE1 =  jd1 + 1.0*(jd4-jd3)/jdgn*jdgz;
                double jdE2 =  jd2 + 1.0*(jd4-jd5)/jdgn*jdgz; 
 
                // J site, second diagonal
                double je1 =  (image.intData[index_j - image.pixelStride + image.rowStride -2] & 0xffffffffL);   
                double je2 =  (image.intData[index_j + image.pixelStride - image.rowStride -2] & 0xffffffffL);    
                // The second diagonal uses the down-left and up-right pixels with the same ratio
                // form.
                double je3 =  (image.intData[index_j - image.pixelStride + image.rowStride -1] & 0xffffffffL);   
                double je4 =  (image.intData[index_j   -1] & 0xffffffffL);
                double je5 =  (image.intData[index_j + image.pixelStride - image.rowStride -1] & 0xffffffffL);
                double jegn =  je3+je5 + scale;
                double jegz =  je1+je2 + scale;
                double jeE1 =  je1 + 1.0*(je4-je3)/jegn*jegz;
                double jeE2 =  je2 + 1.0*(je4-je5)/jegn*jegz;
                
                // The value stored at index_j-2 is the plain mean of four estimates, two per
                // diagonal; for example, 118, 122, 120 and 120 give 120.
                double estJ2 =  0.25*(jdE1+jdE2+jeE1+jeE2);
                image.intData[index_j - 2] = DemosaicAdaptiveEdgeWorker.clampToInt(estJ2);
                
                // G site, horizontal neighbours
                double i1 =  (image.intData[index_g - image.pixelStride + 1] & 0xffffffffL);
                double i2 =  (image.intData[index_g + image.pixelStride + 1] & 0xffffffffL);
                double i3 =  (image.intData[index_g - image.pixelStride] & 0xffffffffL);
                double i4 =  (image.intData[index_g] & 0xffffffffL);
                double i5 =  (image.intData[index_g + image.pixelStride] & 0xffffffffL);
                double idm =  i3+i5 + scale;
                double izm =  i1+i2 + scale;
                double estR1 =  i1+1.0*(i4-i3)/idm*izm;
                double estR2 =  i2+1.0*(i4-i5)/idm*izm;
                image.intData[index_g + 1] = DemosaicAdaptiveEdgeWorker.clampToInt(0.5*(estR1+estR2));
                
                // I site, vertical neighbours
                double h1 =  (image.intData[index_i - image.rowStride +1] & 0xffffffffL);
                double h2 =  (image.intData[index_i + image.rowStride +1] & 0xffffffffL);
                double h3 =  (image.intData[index_i - image.rowStride] & 0xffffffffL);
                double h4 =  (image.intData[index_i] & 0xffffffffL);
                double h5 =  (image.intData[index_i + image.rowStride] & 0xffffffffL);
                double hdm =  h3+h5 + scale;
                double hzm =  h1+h2 + scale;
                double estH1 =  h1+1.0*(h4-h3)/hdm*hzm;
                double estH2 =  h2+1.0*(h4-h5)/hdm*hzm;
                image.intData[index_i + 1] = DemosaicAdaptiveEdgeWorker.clampToInt(0.5*(estH1+estH2));
                
                // H site, first diagonal
                double k1 =  (image.intData[index_h - image.pixelStride-image.rowStride+2] & 0xffffffffL);      
                double k2 =  (image.intData[index_h + image.pixelStride+image.rowStride+2] & 0xffffffffL);
                double k3 =  (image.intData[index_h - image.pixelStride-image.rowStride+1] & 0xffffffffL);
                // k4 and l4 read index_h+1, written by the first pass; the +2 channel at H is then
                // built from both diagonals in the same way as index_j-2.
                double k4 =  (image.intData[index_h+1] & 0xffffffffL);
                double k5 =  (image.intData[index_h + image.pixelStride+image.rowStride+1] & 0xffffffffL);
                double kdm =  k3+k5 + scale;
                double kzm =  k1+k2 + scale;
                double estK1 =  k1+1.0*(k4-k3)/kdm*kzm;
                double estK2 =  k2+1.0*(k4-k5)/kdm*kzm; 
                
                // H site, second diagonal
                double l1 =  (image.intData[index_h - image.pixelStride +image.rowStride +2] & 0xffffffffL);   
                double l2 =  (image.intData[index_h + image.pixelStride -image.rowStride +2] & 0xffffffffL);   
                double l3 =  (image.intData[index_h - image.pixelStride +image.rowStride +1] & 0xffffffffL);
                double l4 =  (image.intData[index_h+1] & 0xffffffffL);
                double l5 =  (image.intData[index_h + image.pixelStride -image.rowStride +1] & 0xffffffffL);  
                double ldm =  l3+l5 + scale;
                double lzm =  l1+l2 + scale;
                double estL1 =  l1+1.0*(l4-l3)/ldm*lzm;
                double estL2 =  l2+1.0*(l4-l5)/ldm*lzm;        
               
                // As at J, the stored value is the mean of the four diagonal estimates.
                double estHDiag =  0.25*(estK1 +estK2 +estL1+estL2);
                image.intData[index_h + 2] = DemosaicAdaptiveEdgeWorker.clampToInt(estHDiag);      
            }
            // A cancel here leaves the second pass partly written, and the worker returns without
            // setting progress 100.
            if (isCancelled()) return null;
        }
        
        // Catches a cancel that arrives after the last row, so progress 100 is only set for a run
        // that was not cancelled.
        if (isCancelled()) return null;
        setProgress(100);
        
        // All output is in the shared array, so get() in done serves only to surface exceptions.
        return null;
    }
    
    @Override
    public void done() {
        // get() rethrows any exception from demosaic wrapped in ExecutionException, which is shown
        // with this class's name; interruption and cancellation are silently ignored.
        try {
            get();
        } catch (InterruptedException ex) {
        } catch (ExecutionException ex) {      
            WorkerErrorDialog.showWorkerError(ex, 
                    new String("IntegerAdaptiveEdgeDemosaicWorker"));
        } catch (CancellationException e) {
        } 
    }
    
    
    @Override
    protected Object doInBackground() {
        // demosaic runs on the worker thread; done is run afterwards on the Swing event thread.
        return demosaic();
    }
}
