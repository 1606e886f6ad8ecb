package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/* A CFA image can be thought of as an imprint of actual filters on
 * an actual CCD chip. The three filters used are red, green and blue.
 * Filtering removes all photons but those of one color for a particular
 * pixel on the CCD. This means that right next to a pixel that records red
 * is a pixel that records green, and next to that green pixel is a blue pixel.
 * Therefore it is possible to generate a color image from this filtered
 * information.
 * The pattern of pixels recording each color forms a repeating pattern,
 * commonly referred to as 'RGGB' or 'GBRG' depending where the pattern
 * starts. This pattern consists of 2x2 blocks of pixels with each block
 * containing two green pixels (note that there are always 2 green pixels
 * per each red and each blue pixel).
 * This worker fills the color holes of a short pixel array with 0's.
 */
class FixShortCFAHolesWorker extends SwingWorker {

    /**
     * Shared with the caller and written in place; the 2x2 block offsets below assume row-major
     * order with width samples per row.
     */
    short[] 
        pixelData = null;
    String 
        bayerPattern = null; // ="RGGB" or "GBRG" or "BGGR" or "GRBG"
    int 
        blockCols = 0,
        width = 0,
        height = 0,
        startRow = 0,
        endRow = 0;
    final CfaHoleFixer 
        owner;
    
    /**
     * Covers rows startRow up to endRow (exclusive), so several workers can each take a band of
     * rows of the same array.
     */
    public FixShortCFAHolesWorker(CfaHoleFixer owner,
                                  int startRow,
                                  int endRow,
                                  int height,
                                  String bayerPattern,
                                  int blockCols,
                                  int width,
                                  short[] pixelData) {
        
        this.owner = owner;
        this.pixelData = pixelData;
        this.bayerPattern = bayerPattern;
        this.blockCols = blockCols;
        this.width = width;
        this.height = height;
        this.startRow = startRow;
        this.endRow = endRow;
        // Clamps the band to the image so the last worker may be given an endRow past the bottom
        // edge.
        if (this.endRow > this.height) {
            this.endRow = this.height;
        }
    }

    /**
     * Zeroes the color holes in each 2x2 block of rows startRow to endRow. Returns null on
     * cancellation or when done; results are only visible through pixelData.
     */
    protected Void fixCfaHoles() {
        // find where the red, green and blue pixels can reside within
        // a repeating block
        int redTopLeft = 0,
            redTopRight = 0,
            redBottomLeft = 0,
            redBottomRight = 0,
            out = 0,
            in = 0,
            r = 0,
            c = 0,
            startCol = 0,
            endCol = 0,
            endRowIndex = 0;

        if (isCancelled())
            return null;
        setProgress(1);
        // Each offset is relative to the first sample of a block, one for each corner arrangement
        // of the pattern. With width 4 and blockCols 1, "RGGB" gives 0, 2, 5 and 7. An unmatched
        // pattern leaves all four offsets at 0.
        if ("RGGB".equals(bayerPattern)) {
            redTopLeft = 0;
            redTopRight = blockCols + 1;
            redBottomLeft = width + 1;
            redBottomRight = width + blockCols + 2;
        } else if ("GBRG".equals(bayerPattern)) {
            redTopLeft = width;
            redTopRight = width + blockCols + 1;
            redBottomLeft = 1;
            redBottomRight = blockCols + 2;
        } else if ("BGGR".equals(bayerPattern)) {
            redTopLeft = width + blockCols;
            redTopRight = width + 1;
            redBottomLeft = blockCols + 1;
            redBottomRight = 2;
        } else if ("GRBG".equals(bayerPattern)) {
            redTopLeft = blockCols;
            redTopRight = 1;
            redBottomLeft = width + blockCols + 1;
            redBottomRight = width + 2;
        }

        // Steps two rows at a time because each block spans two rows. startRow should keep the
        // same row parity as the pattern origin.
        for (r = this.startRow; r + 1 < endRow; r = r + 2) {
            if (isCancelled())
                return null;
            endRowIndex = width * r;
            // Steps 2 * blockCols samples, the width of one block. width should be a multiple of
            // that step, or the writes below can run past the row.
            for (c = 0; c < width; c = c + 2 * blockCols) {
                startCol = c + endRowIndex;
                endCol = startCol + redTopLeft;
                out = startCol + redTopRight;
                in = startCol + redBottomLeft;
                startCol = startCol + redBottomRight;

                // All eight writes are offsets of the four corners, so the index range for a block
                // must stay inside pixelData. With the RGGB example at block start 0, the writes
                // hit 1, 4, 5, 1, 6, 2, 3 and 6.
                pixelData[out - 1] = 0;
                pixelData[in - 1] = 0;
                pixelData[startCol - 2] = 0;
                pixelData[endCol + 1] = 0;
                pixelData[startCol - 1] = 0;
                pixelData[endCol + 2] = 0;
                pixelData[out + 1] = 0;
                pixelData[in + 1] = 0;
            }
            setProgress((int)(5. + .90 * (((double)(r + 1) - this.startRow) / ((double)(endRow) - this.startRow))));            
        }
        setProgress(100);
        return null;
    }

    @Override
    public void done() {
        try {
            get();
        }
        catch (InterruptedException e) {
            // Do nothing, this can't happen. 
        }
        catch (ExecutionException e) {
            // Any exception thrown in fixCfaHoles reaches this point wrapped, and is shown here on
            // the event thread.
            WorkerErrorDialog.showWorkerError(e, new String("FixShortCFAHolesWorker"));
        }
        catch (CancellationException e) {
            // Do nothing, job was cancelled.
        }
        // Releases the pattern reference once the job ends, whether it finished, failed or was
        // cancelled.
        bayerPattern = null;
    }

    @Override
    protected Object doInBackground() {
        return fixCfaHoles();
    }
}
