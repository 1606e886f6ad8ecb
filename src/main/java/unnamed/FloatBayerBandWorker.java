/*
 * Multiplies each site of a Bayer mosaic by a per-colour gain over one band of rows, writing back
 * into the shared float array in place. The constructor caps the band end at the image's row
 * count. processBand derives the four site offsets from the pattern name and steps through 2x2
 * blocks, and doInBackground runs it on a worker thread.
 */
package unnamed;

import javax.swing.SwingWorker;

class FloatBayerBandWorker extends SwingWorker {
    private int startRow;
    private int endRow;
    private int rowCount;
    private String bayerPattern;
    private int pairStride;
    private int rowStride;
    private float[] pixels;
    private double gainA;
    private double gainB;
    private double gainC;
    private double gainD;

    /**
     * The adjuster that created this band. The scaling itself goes through its static scaleFloat.
     */
    final PixelLevelAdjuster owner;
    
    public FloatBayerBandWorker(final PixelLevelAdjuster parent, int startRow, int endRow, String bayerPattern, float[] pixels, int pairStride, int rowStride, int rowCount, double gainA, double gainB, double gainC, double gainD) {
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
        // Only the end is capped: a band ending past the last row stops at rowCount, and startRow
        // is used as given.
        if (this.endRow > this.rowCount) {
            this.endRow = this.rowCount;
        }
    }

    protected Void processBand() {
        // An unrecognised pattern leaves all four offsets at zero, so the first element of each
        // block receives all four gains in turn.
        int offsetA=0, offsetB=0, offsetC=0, offsetD=0;
        
        if("RGGB".equals(bayerPattern)) {
            // With pairStride 3, RGGB selects element 0 of pixel 0 and element 1 of pixel 1
            // (offset 4). It also selects element 1 of the pixel below (rowStride+1) and element 2
            // of the diagonal pixel (rowStride+5).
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
        
        // Steps two rows at a time, so startRow must be the first row of a Bayer block for the
        // offsets to hit their intended sites.
        for(int i=startRow; i<endRow; i=i+2) {
            int rowOffset = rowStride*i;
            // Each step covers two pixels across, 2*pairStride elements. With rowStride 12000 and
            // pairStride 3, one row pair holds 2000 blocks.
            for(int j=0; j<rowStride; j=j+(2*pairStride)) {
                final int baseOffset = j+rowOffset;
                final int aIndex = baseOffset + offsetA;
                final int bIndex = baseOffset + offsetB;
                final int cIndex = baseOffset + offsetC;
                final int dIndex = baseOffset + offsetD;

                // The red site takes gainA, the two green sites take gainB and gainC, and the blue
                // site takes gainD.
                pixels[aIndex] = PixelLevelAdjuster.scaleFloat(pixels[aIndex], gainA);
                pixels[bIndex] = PixelLevelAdjuster.scaleFloat(pixels[bIndex], gainB);
                pixels[cIndex] = PixelLevelAdjuster.scaleFloat(pixels[cIndex], gainC);
                pixels[dIndex] = PixelLevelAdjuster.scaleFloat(pixels[dIndex], gainD);
            }
        }
        
        return null;
    }
    
    @Override
    protected Object doInBackground() {
        return processBand();
    }
}
