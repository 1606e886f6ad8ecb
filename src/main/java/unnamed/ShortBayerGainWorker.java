/*
 * Applies one shared adjustment value, through PixelLevelAdjuster.subtractClamped, to all four
 * sites of every 2x2 Bayer block in one band of rows of a 16-bit mosaic, in place. The constructor
 * stores the band limits, strides and value and caps the end at the row count. processBand derives
 * the site offsets from the pattern name and walks the band two rows at a time, and doInBackground
 * runs it off the event thread.
 */
package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingWorker;

class ShortBayerGainWorker extends SwingWorker implements PropertyChangeListener {
    int startRow;
    int endRow;
    int rowCount;
    String bayerPattern;
    int pairStride;
    int rowStride;
    /**
     * A single value used for every site, unlike the band workers above that take a separate gain
     * per colour.
     */
    int gain;
    short[] pixels;

    final PixelLevelAdjuster owner;
    
    public ShortBayerGainWorker(final PixelLevelAdjuster parent, int startRow, int endRow, int rowCount, String bayerPattern, int pairStride, int rowStride, short[] pixels, int gain) {
        super();
        
        this.owner = parent;
        
        this.pixels = pixels;
        this.gain = gain;
        
        this.bayerPattern =  bayerPattern;
        this.pairStride = pairStride;
        this.rowStride = rowStride;
        this.rowCount = rowCount;
        
        this.startRow = startRow;
        this.endRow = endRow;
        // The band end is capped at rowCount; startRow is kept as passed, so it must be in range
        // and on a block's first row.
        if (this.endRow > this.rowCount) {
            this.endRow = this.rowCount;
        }
    }

    /**
    * Invoked when task's progress property changes.
    */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
    }

    protected Void processBand() {
        
        // With an unrecognised pattern all offsets stay zero, so each block's first element is
        // adjusted four times and the other three sites are left unchanged.
        int offsetA=0, offsetB=0, offsetC=0, offsetD=0;
        
        if("RGGB".equals(bayerPattern)) {
            offsetA = 0;        // RED
            offsetB = pairStride+1;  // GREEN
            offsetC = rowStride+1;     // GREEN
            offsetD = rowStride+pairStride+2;    // BLUE
        } else if("GBRG".equals(bayerPattern)) {
            offsetA = rowStride;  // RED
            offsetB = rowStride+pairStride+1;       // GREEN
            offsetC = 1;         // GREEN
            offsetD = pairStride+2;    // BLUE
        } else if("BGGR".equals(bayerPattern)) {
            offsetA = rowStride+pairStride;  // RED
            offsetB = rowStride+1;     // GREEN
            offsetC = pairStride+1; // GREEN
            offsetD = 2;         // BLUE
        } else if("GRBG".equals(bayerPattern)) {
            offsetA = pairStride;  // RED
            offsetB = 1;         // GREEN
            offsetC = rowStride+pairStride+1; // GREEN
            offsetD = rowStride+2;     // BLUE
        }
        
        // Walks row pairs from startRow; each iteration touches the row at i and, through the
        // rowStride offsets, the row at i+1.
        for(int i=startRow; i<endRow; i=i+2) {
            final int rowOffset = rowStride*i;
            // One step per 2x2 block, 2*pairStride elements wide. With width 4000 and pairStride 3
            // that is 2000 steps per row pair.
            for(int j=0; j<rowStride; j=j+(2*pairStride)) {
                final int baseOffset = j+rowOffset;
                final int aIndex = baseOffset + offsetA;
                final int bIndex = baseOffset + offsetB;
                final int cIndex = baseOffset + offsetC;
                final int dIndex = baseOffset + offsetD;

                // The same value goes to all four sites, so the colour balance between red, green
                // and blue sites is not changed by a different amount per colour.
                pixels[aIndex] = PixelLevelAdjuster.subtractClamped(pixels[aIndex], gain);
                pixels[bIndex] = PixelLevelAdjuster.subtractClamped(pixels[bIndex], gain);
                pixels[cIndex] = PixelLevelAdjuster.subtractClamped(pixels[cIndex], gain);
                pixels[dIndex] = PixelLevelAdjuster.subtractClamped(pixels[dIndex], gain);
            }
        }
        
        return null;
    }
    
    @Override
    protected Object doInBackground() {
        return processBand();
    }
}
