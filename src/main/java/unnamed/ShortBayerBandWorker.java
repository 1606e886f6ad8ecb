/*
 * Applies a separate gain to each of the four sites of every 2x2 Bayer block in one band of rows
 * of a 16-bit mosaic, updating the shared short array in place. The constructor stores the array,
 * strides and gains and caps the band end at the row count. processBand picks the site offsets
 * from the pattern name and walks the band block by block through PixelLevelAdjuster.scaleShort.
 */
package unnamed;

import javax.swing.SwingWorker;

class ShortBayerBandWorker extends SwingWorker {
    private int startRow;
    private int endRow;
    private int rowCount;
    private String bayerPattern;
    private int pairStride;
    private int rowStride;
    private short[] pixels;
    private double gainA;
    private double gainB;
    private double gainC;
    private double gainD;

    /**
     * The adjuster that created this band; the per-element scaling is its static scaleShort.
     */
    final PixelLevelAdjuster owner;
    
    public ShortBayerBandWorker(final PixelLevelAdjuster parent, int startRow, int endRow, String bayerPattern, short[] pixels, int pairStride, int rowStride, int rowCount, double gainA, double gainB, double gainC, double gainD) {
        super();
        
        this.owner = parent;
        
        this.pixels = pixels;
        this.bayerPattern =  bayerPattern;
        this.pairStride = pairStride;
        this.rowStride = rowStride;
        this.rowCount = rowCount;
        this.gainA = gainA;
        this.gainB = gainB;
        this.gainC = gainC;
        this.gainD = gainD;        
        this.startRow = startRow;
        this.endRow = endRow;
        // Caps the band end so the last band stops at rowCount; the start row is kept as passed.
        if (this.endRow > this.rowCount) {
            this.endRow = this.rowCount;
        }
    }

    protected Void processBand() {
        
        // An unrecognised pattern leaves every offset at zero, so all four gains are applied one
        // after another to each block's first element.
        int offsetA=0, offsetB=0, offsetC=0, offsetD=0;
        
        if("RGGB".equals(bayerPattern)) {
            offsetA = 0;        // RED
            offsetB = pairStride+1;  // GREEN
            offsetC = rowStride+1;     // GREEN
            offsetD = rowStride+pairStride+2;    // BLUE
        } else if("GBRG".equals(bayerPattern)) {
            // In GBRG the red site is on the second row of the block, so A starts one rowStride
            // down and the blue site moves to the first row.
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
        
        // Advances by a row pair per iteration, so the band must begin on a block's first row for
        // red and blue to stay on their own sites.
        for(int i=startRow; i<endRow; i=i+2) {
            final int rowOffset = rowStride*i;
            // j jumps 2*pairStride elements, one block width. With pairStride 3, the blocks start
            // at 0, 6, 12 and so on within the row.
            for(int j=0; j<rowStride; j=j+(2*pairStride)) {
                final int baseOffset = j+rowOffset;
                final int aIndex = baseOffset + offsetA;
                final int bIndex = baseOffset + offsetB;
                final int cIndex = baseOffset + offsetC;
                final int dIndex = baseOffset + offsetD;

                // Gain A goes to red, B and C to the green sites, and D to blue.
                pixels[aIndex] = PixelLevelAdjuster.scaleShort(pixels[aIndex], gainA);
                pixels[bIndex] = PixelLevelAdjuster.scaleShort(pixels[bIndex], gainB);
                pixels[cIndex] = PixelLevelAdjuster.scaleShort(pixels[cIndex], gainC);
                pixels[dIndex] = PixelLevelAdjuster.scaleShort(pixels[dIndex], gainD);
            }
        }
        
        return null;
    }
    
    @Override
    protected Object doInBackground() {
        return processBand();
    }
}
