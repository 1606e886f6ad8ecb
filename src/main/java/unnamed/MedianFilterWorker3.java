/*
 * Approximates a 9x9 median filter over a band of rows, reading image.pixels and writing
 * image.filtered, with both arrays laid out row after row using image.kernelSize as the row
 * length. Exact medians are taken only at grid points 8 pixels apart, and every pixel inside a
 * block of four grid points is filled by bilinear interpolation of those four medians. Grid rows
 * are walked top to bottom and columns left to right. The sorted windowRight and windowDiag
 * buffers hand the right-hand medians of one column step to the next, so columns must be visited
 * in that order. The work runs through SwingWorker's doInBackground and checks for cancellation
 * after each grid row.
 */
package unnamed;

import java.util.Arrays;

import javax.swing.SwingWorker;

/**
 * A SwingWorker with Void result and Void progress type, so callers see its outcome only through
 * the writes it makes into the shared image.filtered array.
 */
class MedianFilterWorker3 extends SwingWorker<Void, Void> {

    /**
     * First grid row handled by this worker; grid rows are startRow, startRow + 8, startRow + 16
     * and so on, and the constructor turns a start of 0 into 4.
     */
    int startRow;
    /**
     * Exclusive upper bound on grid rows, capped by the constructor at image.count - 4 so that no
     * window centered on a grid row reaches past the last row.
     */
    int endRow;

    /**
     * Shared holder of the input (pixels) and output (filtered) arrays; the code uses kernelSize
     * as the row stride of both arrays and count as the number of rows.
     */
    final MedianFilterWorker2 image;

    /**
     * Only stores and clamps the row bounds; nothing is read from or written to the image until
     * the worker executes.
     */
    public MedianFilterWorker3(MedianFilterWorker2 image, int startRow, int endRow) {
        this.image = image;
        this.startRow = startRow;
        // A 9x9 window reaches 4 rows above its center, so a center on rows 0 to 3 would index
        // before the start of the array; only a start of exactly 0 is moved, and values 1 to 3 are
        // kept as given.
        if (this.startRow == 0) {
            this.startRow = 4;
        }
        this.endRow = endRow;
        // The window also reaches 4 rows below its center; for example count = 100 caps endRow at
        // 96, so with startRow 4 the grid rows are 4, 12, ..., 92.
        if (this.endRow > image.count - 4) {
            this.endRow = image.count - 4;
        }
    }

    /**
     * Fills each 81-element buffer with a 9x9 neighbourhood and sorts it, so element 40, the 41st
     * smallest of 81 values, is the median. Returns null on every path, and its only output is
     * what it writes into image.filtered.
     */
    protected Void filterImage() {
        // The five buffers are allocated once per call and refilled for every grid point. window
        // and windowEdge are centered on the current point, windowRight 8 columns to its right,
        // windowDown 8 rows below, and windowDiag 8 right and 8 down. windowRight and windowDiag
        // keep their sorted contents into the next column's iteration, where element 40 is read
        // back.
        double[] window = new double[81];
        double[] windowRight = new double[81];
        double[] windowDown = new double[81];
        double[] windowDiag = new double[81];
        double[] windowEdge = new double[81];
        // Grid rows step by 8, and each iteration writes the block from row to row + 8, so
        // consecutive grid rows share their boundary row.
        for (int row = startRow; row < endRow; row += 8) {
            // Offset of this image row in the flattened arrays, reused for every column of the
            // row.
            final int rowOffset = row * image.kernelSize;
            // Columns keep the same 4-pixel margin on the left and stay below kernelSize - 4 on
            // the right; with kernelSize 40 the grid columns are 4, 12, 20 and 28.
            for (int col = 4; col < image.kernelSize - 4; col += 8) {
                // Flat position of the current grid point; each neighbour below is reached by
                // adding a column offset and a multiple of kernelSize.
                int index = col + rowOffset;
                // Only the first grid column of a row sorts its own window. Later columns take the
                // median already found as the previous column's right-hand neighbour, which saves
                // one sort per grid point.
                if (col == 4) {
                    // Layout is window[9 * i + j] for column offset i - 4 and row offset j - 4.
                    // The order has no effect on the result because the buffer is sorted before
                    // use.
                    window[0] = image.pixels[index - 4 - 4 * image.kernelSize];
                    window[1] = image.pixels[index - 4 - 3 * image.kernelSize];
                    window[2] = image.pixels[index - 4 - 2 * image.kernelSize];
                    window[3] = image.pixels[index - 4 - image.kernelSize];
                    window[4] = image.pixels[index - 4];
                    window[5] = image.pixels[index - 4 + image.kernelSize];
                    window[6] = image.pixels[index - 4 + 2 * image.kernelSize];
                    window[7] = image.pixels[index - 4 + 3 * image.kernelSize];
                    window[8] = image.pixels[index - 4 + 4 * image.kernelSize];
                    window[9] = image.pixels[index - 3 - 4 * image.kernelSize];
                    window[10] = image.pixels[index - 3 - 3 * image.kernelSize];
                    window[11] = image.pixels[index - 3 - 2 * image.kernelSize];
                    window[12] = image.pixels[index - 3 - image.kernelSize];
                    window[13] = image.pixels[index - 3];
                    window[14] = image.pixels[index - 3 + image.kernelSize];
                    window[15] = image.pixels[index - 3 + 2 * image.kernelSize];
                    window[16] = image.pixels[index - 3 + 3 * image.kernelSize];
                    window[17] = image.pixels[index - 3 + 4 * image.kernelSize];

                    window[18] = image.pixels[index - 2 - 4 * image.kernelSize];
                    window[19] = image.pixels[index - 2 - 3 * image.kernelSize];
                    window[20] = image.pixels[index - 2 - 2 * image.kernelSize];
                    window[21] = image.pixels[index - 2 - image.kernelSize];
                    window[22] = image.pixels[index - 2];
                    window[23] = image.pixels[index - 2 + image.kernelSize];
                    window[24] = image.pixels[index - 2 + 2 * image.kernelSize];
                    window[25] = image.pixels[index - 2 + 3 * image.kernelSize];
                    window[26] = image.pixels[index - 2 + 4 * image.kernelSize];

                    window[27] = image.pixels[index - 1 - 4 * image.kernelSize];
                    window[28] = image.pixels[index - 1 - 3 * image.kernelSize];
                    window[29] = image.pixels[index - 1 - 2 * image.kernelSize];
                    window[30] = image.pixels[index - 1 - image.kernelSize];
                    window[31] = image.pixels[index - 1];
                    window[32] = image.pixels[index - 1 + image.kernelSize];
                    window[33] = image.pixels[index - 1 + 2 * image.kernelSize];
                    window[34] = image.pixels[index - 1 + 3 * image.kernelSize];
                    window[35] = image.pixels[index - 1 + 4 * image.kernelSize];

                    window[36] = image.pixels[index - 4 * image.kernelSize];
                    window[37] = image.pixels[index - 3 * image.kernelSize];
                    window[38] = image.pixels[index - 2 * image.kernelSize];
                    window[39] = image.pixels[index - image.kernelSize];
                    window[40] = image.pixels[index];
                    window[41] = image.pixels[index + image.kernelSize];
                    window[42] = image.pixels[index + 2 * image.kernelSize];
                    window[43] = image.pixels[index + 3 * image.kernelSize];
                    window[44] = image.pixels[index + 4 * image.kernelSize];

                    window[45] = image.pixels[index + 1 - 4 * image.kernelSize];
                    window[46] = image.pixels[index + 1 - 3 * image.kernelSize];
                    window[47] = image.pixels[index + 1 - 2 * image.kernelSize];
                    window[48] = image.pixels[index + 1 - image.kernelSize];
                    window[49] = image.pixels[index + 1];
                    window[50] = image.pixels[index + 1 + image.kernelSize];
                    window[51] = image.pixels[index + 1 + 2 * image.kernelSize];
                    window[52] = image.pixels[index + 1 + 3 * image.kernelSize];
                    window[53] = image.pixels[index + 1 + 4 * image.kernelSize];

                    window[54] = image.pixels[index + 2 - 4 * image.kernelSize];
                    window[55] = image.pixels[index + 2 - 3 * image.kernelSize];
                    window[56] = image.pixels[index + 2 - 2 * image.kernelSize];
                    window[57] = image.pixels[index + 2 - image.kernelSize];
                    window[58] = image.pixels[index + 2];
                    window[59] = image.pixels[index + 2 + image.kernelSize];
                    window[60] = image.pixels[index + 2 + 2 * image.kernelSize];
                    window[61] = image.pixels[index + 2 + 3 * image.kernelSize];
                    window[62] = image.pixels[index + 2 + 4 * image.kernelSize];

                    window[63] = image.pixels[index + 3 - 4 * image.kernelSize];
                    window[64] = image.pixels[index + 3 - 3 * image.kernelSize];
                    window[65] = image.pixels[index + 3 - 2 * image.kernelSize];
                    window[66] = image.pixels[index + 3 - image.kernelSize];
                    window[67] = image.pixels[index + 3];
                    window[68] = image.pixels[index + 3 + image.kernelSize];
                    window[69] = image.pixels[index + 3 + 2 * image.kernelSize];
                    window[70] = image.pixels[index + 3 + 3 * image.kernelSize];
                    window[71] = image.pixels[index + 3 + 4 * image.kernelSize];

                    window[72] = image.pixels[index + 4 - 4 * image.kernelSize];
                    window[73] = image.pixels[index + 4 - 3 * image.kernelSize];
                    window[74] = image.pixels[index + 4 - 2 * image.kernelSize];
                    window[75] = image.pixels[index + 4 - image.kernelSize];
                    window[76] = image.pixels[index + 4];
                    window[77] = image.pixels[index + 4 + image.kernelSize];
                    window[78] = image.pixels[index + 4 + 2 * image.kernelSize];
                    window[79] = image.pixels[index + 4 + 3 * image.kernelSize];
                    window[80] = image.pixels[index + 4 + 4 * image.kernelSize];

                    // Sorting reorders the buffer in place, which is why every grid point refills
                    // all 81 entries instead of shifting the previous window.
                    Arrays.sort(window);
                    // Median of the 9x9 block centered on this grid point becomes its output value
                    // and the top-left corner of the block interpolated below.
                    image.filtered[index] = window[40];
                } else {
                    // windowRight was last sorted at column col - 8, whose right-hand neighbour is
                    // col - 8 + 8 = col, so its middle element is this point's median.
                    image.filtered[index] = windowRight[40];
                }

                // The first row of the band, and the first column of later rows, compute the
                // median of the grid point 8 rows down (rows +4 to +12 around it). Other columns
                // write that position from windowDiag[40], left there by the previous column's
                // interior step.
                if (row == startRow || (col == 4 && row + 12 < image.count)) {
                    windowDown[0] = image.pixels[index - 4 + 4 * image.kernelSize];
                    windowDown[1] = image.pixels[index - 4 + 5 * image.kernelSize];
                    windowDown[2] = image.pixels[index - 4 + 6 * image.kernelSize];
                    windowDown[3] = image.pixels[index - 4 + 7 * image.kernelSize];
                    windowDown[4] = image.pixels[index - 4 + 8 * image.kernelSize];
                    windowDown[5] = image.pixels[index - 4 + 9 * image.kernelSize];
                    windowDown[6] = image.pixels[index - 4 + 10 * image.kernelSize];
                    windowDown[7] = image.pixels[index - 4 + 11 * image.kernelSize];
                    windowDown[8] = image.pixels[index - 4 + 12 * image.kernelSize];

                    windowDown[9] = image.pixels[index - 3 + 4 * image.kernelSize];
                    windowDown[10] = image.pixels[index - 3 + 5 * image.kernelSize];
                    windowDown[11] = image.pixels[index - 3 + 6 * image.kernelSize];
                    windowDown[12] = image.pixels[index - 3 + 7 * image.kernelSize];
                    windowDown[13] = image.pixels[index - 3 + 8 * image.kernelSize];
                    windowDown[14] = image.pixels[index - 3 + 9 * image.kernelSize];
                    windowDown[15] = image.pixels[index - 3 + 10 * image.kernelSize];
                    windowDown[16] = image.pixels[index - 3 + 11 * image.kernelSize];
                    windowDown[17] = image.pixels[index - 3 + 12 * image.kernelSize];

                    windowDown[18] = image.pixels[index - 2 + 4 * image.kernelSize];
                    windowDown[19] = image.pixels[index - 2 + 5 * image.kernelSize];
                    windowDown[20] = image.pixels[index - 2 + 6 * image.kernelSize];
                    windowDown[21] = image.pixels[index - 2 + 7 * image.kernelSize];
                    windowDown[22] = image.pixels[index - 2 + 8 * image.kernelSize];
                    windowDown[23] = image.pixels[index - 2 + 9 * image.kernelSize];
                    windowDown[24] = image.pixels[index - 2 + 10 * image.kernelSize];
                    windowDown[25] = image.pixels[index - 2 + 11 * image.kernelSize];
                    windowDown[26] = image.pixels[index - 2 + 12 * image.kernelSize];

                    windowDown[27] = image.pixels[index - 1 + 4 * image.kernelSize];
                    windowDown[28] = image.pixels[index - 1 + 5 * image.kernelSize];
                    windowDown[29] = image.pixels[index - 1 + 6 * image.kernelSize];
                    windowDown[30] = image.pixels[index - 1 + 7 * image.kernelSize];
                    windowDown[31] = image.pixels[index - 1 + 8 * image.kernelSize];
                    windowDown[32] = image.pixels[index - 1 + 9 * image.kernelSize];
                    windowDown[33] = image.pixels[index - 1 + 10 * image.kernelSize];
                    windowDown[34] = image.pixels[index - 1 + 11 * image.kernelSize];
                    windowDown[35] = image.pixels[index - 1 + 12 * image.kernelSize];

                    windowDown[36] = image.pixels[index + 4 * image.kernelSize];
                    windowDown[37] = image.pixels[index + 5 * image.kernelSize];
                    windowDown[38] = image.pixels[index + 6 * image.kernelSize];
                    windowDown[39] = image.pixels[index + 7 * image.kernelSize];
                    windowDown[40] = image.pixels[index + 8 * image.kernelSize];
                    windowDown[41] = image.pixels[index + 9 * image.kernelSize];
                    windowDown[42] = image.pixels[index + 10 * image.kernelSize];
                    windowDown[43] = image.pixels[index + 11 * image.kernelSize];
                    windowDown[44] = image.pixels[index + 12 * image.kernelSize];

                    windowDown[45] = image.pixels[index + 1 + 4 * image.kernelSize];
                    windowDown[46] = image.pixels[index + 1 + 5 * image.kernelSize];
                    windowDown[47] = image.pixels[index + 1 + 6 * image.kernelSize];
                    windowDown[48] = image.pixels[index + 1 + 7 * image.kernelSize];
                    windowDown[49] = image.pixels[index + 1 + 8 * image.kernelSize];
                    windowDown[50] = image.pixels[index + 1 + 9 * image.kernelSize];
                    windowDown[51] = image.pixels[index + 1 + 10 * image.kernelSize];
                    windowDown[52] = image.pixels[index + 1 + 11 * image.kernelSize];
                    windowDown[53] = image.pixels[index + 1 + 12 * image.kernelSize];

                    windowDown[54] = image.pixels[index + 2 + 4 * image.kernelSize];
                    windowDown[55] = image.pixels[index + 2 + 5 * image.kernelSize];
                    windowDown[56] = image.pixels[index + 2 + 6 * image.kernelSize];
                    windowDown[57] = image.pixels[index + 2 + 7 * image.kernelSize];
                    windowDown[58] = image.pixels[index + 2 + 8 * image.kernelSize];
                    windowDown[59] = image.pixels[index + 2 + 9 * image.kernelSize];
                    windowDown[60] = image.pixels[index + 2 + 10 * image.kernelSize];
                    windowDown[61] = image.pixels[index + 2 + 11 * image.kernelSize];
                    windowDown[62] = image.pixels[index + 2 + 12 * image.kernelSize];

                    windowDown[63] = image.pixels[index + 3 + 4 * image.kernelSize];
                    windowDown[64] = image.pixels[index + 3 + 5 * image.kernelSize];
                    windowDown[65] = image.pixels[index + 3 + 6 * image.kernelSize];
                    windowDown[66] = image.pixels[index + 3 + 7 * image.kernelSize];
                    windowDown[67] = image.pixels[index + 3 + 8 * image.kernelSize];
                    windowDown[68] = image.pixels[index + 3 + 9 * image.kernelSize];
                    windowDown[69] = image.pixels[index + 3 + 10 * image.kernelSize];
                    windowDown[70] = image.pixels[index + 3 + 11 * image.kernelSize];
                    windowDown[71] = image.pixels[index + 3 + 12 * image.kernelSize];

                    windowDown[72] = image.pixels[index + 4 + 4 * image.kernelSize];
                    windowDown[73] = image.pixels[index + 4 + 5 * image.kernelSize];
                    windowDown[74] = image.pixels[index + 4 + 6 * image.kernelSize];
                    windowDown[75] = image.pixels[index + 4 + 7 * image.kernelSize];
                    windowDown[76] = image.pixels[index + 4 + 8 * image.kernelSize];
                    windowDown[77] = image.pixels[index + 4 + 9 * image.kernelSize];
                    windowDown[78] = image.pixels[index + 4 + 10 * image.kernelSize];
                    windowDown[79] = image.pixels[index + 4 + 11 * image.kernelSize];
                    windowDown[80] = image.pixels[index + 4 + 12 * image.kernelSize];
                    // After sorting, element 40 is the median of the 9x9 block centered 8 rows
                    // below the current grid point.
                    Arrays.sort(windowDown);
                    // Writes the lower-left corner of this block. The interior step reads it as
                    // the start of both the bottom-row and the left-column interpolation, so this
                    // step must come first.
                    image.filtered[index + 8 * image.kernelSize] = windowDown[40];
                } else if (row + 12 < image.count) {
                    // windowDiag was sorted at column col - 8 for the point (row + 8, col - 8 + 8)
                    // = (row + 8, col), which is exactly this lower-left corner.
                    image.filtered[index + 8 * image.kernelSize] = windowDiag[40];
                }

                // The block to the right and below needs pixels up to 12 rows and 12 columns past
                // index, so both row + 12 < count and col + 12 < kernelSize must hold. The first
                // and third tests always pass given where the loops start. With kernelSize 40, col
                // 20 passes (32 < 40) but col 28 fails (40 is not below 40).
                if (row >= startRow && row + 12 < image.count && col >= 4 && col + 12 < image.kernelSize) {
                    // windowRight is centered on (row, col + 8), so it uses column offsets +4 to
                    // +12 and row offsets -4 to +4.
                    windowRight[0] = image.pixels[index + 4 - 4 * image.kernelSize];
                    windowRight[1] = image.pixels[index + 4 - 3 * image.kernelSize];
                    windowRight[2] = image.pixels[index + 4 - 2 * image.kernelSize];
                    windowRight[3] = image.pixels[index + 4 - image.kernelSize];
                    windowRight[4] = image.pixels[index + 4];
                    windowRight[5] = image.pixels[index + 4 + image.kernelSize];
                    windowRight[6] = image.pixels[index + 4 + 2 * image.kernelSize];
                    windowRight[7] = image.pixels[index + 4 + 3 * image.kernelSize];
                    windowRight[8] = image.pixels[index + 4 + 4 * image.kernelSize];

                    windowRight[9] = image.pixels[index + 5 - 4 * image.kernelSize];
                    windowRight[10] = image.pixels[index + 5 - 3 * image.kernelSize];
                    windowRight[11] = image.pixels[index + 5 - 2 * image.kernelSize];
                    windowRight[12] = image.pixels[index + 5 - image.kernelSize];
                    windowRight[13] = image.pixels[index + 5];
                    windowRight[14] = image.pixels[index + 5 + image.kernelSize];
                    windowRight[15] = image.pixels[index + 5 + 2 * image.kernelSize];
                    windowRight[16] = image.pixels[index + 5 + 3 * image.kernelSize];
                    windowRight[17] = image.pixels[index + 5 + 4 * image.kernelSize];

                    windowRight[18] = image.pixels[index + 6 - 4 * image.kernelSize];
                    windowRight[19] = image.pixels[index + 6 - 3 * image.kernelSize];
                    windowRight[20] = image.pixels[index + 6 - 2 * image.kernelSize];
                    windowRight[21] = image.pixels[index + 6 - image.kernelSize];
                    windowRight[22] = image.pixels[index + 6];
                    windowRight[23] = image.pixels[index + 6 + image.kernelSize];
                    windowRight[24] = image.pixels[index + 6 + 2 * image.kernelSize];
                    windowRight[25] = image.pixels[index + 6 + 3 * image.kernelSize];
                    windowRight[26] = image.pixels[index + 6 + 4 * image.kernelSize];

                    windowRight[27] = image.pixels[index + 7 - 4 * image.kernelSize];
                    windowRight[28] = image.pixels[index + 7 - 3 * image.kernelSize];
                    windowRight[29] = image.pixels[index + 7 - 2 * image.kernelSize];
                    windowRight[30] = image.pixels[index + 7 - image.kernelSize];
                    windowRight[31] = image.pixels[index + 7];
                    windowRight[32] = image.pixels[index + 7 + image.kernelSize];
                    windowRight[33] = image.pixels[index + 7 + 2 * image.kernelSize];
                    windowRight[34] = image.pixels[index + 7 + 3 * image.kernelSize];
                    windowRight[35] = image.pixels[index + 7 + 4 * image.kernelSize];

                    windowRight[36] = image.pixels[index + 8 - 4 * image.kernelSize];
                    windowRight[37] = image.pixels[index + 8 - 3 * image.kernelSize];
                    windowRight[38] = image.pixels[index + 8 - 2 * image.kernelSize];
                    windowRight[39] = image.pixels[index + 8 - image.kernelSize];
                    windowRight[40] = image.pixels[index + 8];
                    windowRight[41] = image.pixels[index + 8 + image.kernelSize];
                    windowRight[42] = image.pixels[index + 8 + 2 * image.kernelSize];
                    windowRight[43] = image.pixels[index + 8 + 3 * image.kernelSize];
                    windowRight[44] = image.pixels[index + 8 + 4 * image.kernelSize];

                    windowRight[45] = image.pixels[index + 9 - 4 * image.kernelSize];
                    windowRight[46] = image.pixels[index + 9 - 3 * image.kernelSize];
                    windowRight[47] = image.pixels[index + 9 - 2 * image.kernelSize];
                    windowRight[48] = image.pixels[index + 9 - image.kernelSize];
                    windowRight[49] = image.pixels[index + 9];
                    windowRight[50] = image.pixels[index + 9 + image.kernelSize];
                    windowRight[51] = image.pixels[index + 9 + 2 * image.kernelSize];
                    windowRight[52] = image.pixels[index + 9 + 3 * image.kernelSize];
                    windowRight[53] = image.pixels[index + 9 + 4 * image.kernelSize];

                    windowRight[54] = image.pixels[index + 10 - 4 * image.kernelSize];
                    windowRight[55] = image.pixels[index + 10 - 3 * image.kernelSize];
                    windowRight[56] = image.pixels[index + 10 - 2 * image.kernelSize];
                    windowRight[57] = image.pixels[index + 10 - image.kernelSize];
                    windowRight[58] = image.pixels[index + 10];
                    windowRight[59] = image.pixels[index + 10 + image.kernelSize];
                    windowRight[60] = image.pixels[index + 10 + 2 * image.kernelSize];
                    windowRight[61] = image.pixels[index + 10 + 3 * image.kernelSize];
                    windowRight[62] = image.pixels[index + 10 + 4 * image.kernelSize];

                    windowRight[63] = image.pixels[index + 11 - 4 * image.kernelSize];
                    windowRight[64] = image.pixels[index + 11 - 3 * image.kernelSize];
                    windowRight[65] = image.pixels[index + 11 - 2 * image.kernelSize];
                    windowRight[66] = image.pixels[index + 11 - image.kernelSize];
                    windowRight[67] = image.pixels[index + 11];
                    windowRight[68] = image.pixels[index + 11 + image.kernelSize];
                    windowRight[69] = image.pixels[index + 11 + 2 * image.kernelSize];
                    windowRight[70] = image.pixels[index + 11 + 3 * image.kernelSize];
                    windowRight[71] = image.pixels[index + 11 + 4 * image.kernelSize];

                    windowRight[72] = image.pixels[index + 12 - 4 * image.kernelSize];
                    windowRight[73] = image.pixels[index + 12 - 3 * image.kernelSize];
                    windowRight[74] = image.pixels[index + 12 - 2 * image.kernelSize];
                    windowRight[75] = image.pixels[index + 12 - image.kernelSize];
                    windowRight[76] = image.pixels[index + 12];
                    windowRight[77] = image.pixels[index + 12 + image.kernelSize];
                    windowRight[78] = image.pixels[index + 12 + 2 * image.kernelSize];
                    windowRight[79] = image.pixels[index + 12 + 3 * image.kernelSize];
                    windowRight[80] = image.pixels[index + 12 + 4 * image.kernelSize];
                    // After this sort, element 40 stays in windowRight for the next column, which
                    // reads it as its own median in the else path above.
                    Arrays.sort(windowRight);
                    // Upper-right corner of the block, which is also the next grid point on this
                    // row.
                    image.filtered[index + 8] = windowRight[40];

                    // Top edge: column offset c from 1 to 7 gets ((8 - c) * left + c * right) / 8.
                    // With left 10 and right 18, c = 1 gives 11, c = 4 gives 14 and c = 7 gives
                    // 17. The sum is computed in double, so no integer truncation occurs.
                    image.filtered[index + 1] = (7 * image.filtered[index] + 1 * windowRight[40]) / 8.0;
                    image.filtered[index + 2] = (6 * image.filtered[index] + 2 * windowRight[40]) / 8.0;
                    image.filtered[index + 3] = (5 * image.filtered[index] + 3 * windowRight[40]) / 8.0;
                    // The midpoint c = 4 is written as a plain average, which equals (4 * left + 4
                    // * right) / 8.
                    image.filtered[index + 4] = (image.filtered[index] + windowRight[40]) / 2.0;
                    image.filtered[index + 5] = (3 * image.filtered[index] + 5 * windowRight[40]) / 8.0;
                    image.filtered[index + 6] = (2 * image.filtered[index] + 6 * windowRight[40]) / 8.0;
                    image.filtered[index + 7] = (1 * image.filtered[index] + 7 * windowRight[40]) / 8.0;

                    // windowDiag is centered on (row + 8, col + 8), covering row and column
                    // offsets +4 to +12; its farthest read is index + 12 + 12 * kernelSize, which
                    // the interior test keeps inside the image.
                    windowDiag[0] = image.pixels[index + 4 + 4 * image.kernelSize];
                    windowDiag[1] = image.pixels[index + 4 + 5 * image.kernelSize];
                    windowDiag[2] = image.pixels[index + 4 + 6 * image.kernelSize];
                    windowDiag[3] = image.pixels[index + 4 + 7 * image.kernelSize];
                    windowDiag[4] = image.pixels[index + 4 + 8 * image.kernelSize];
                    windowDiag[5] = image.pixels[index + 4 + 9 * image.kernelSize];
                    windowDiag[6] = image.pixels[index + 4 + 10 * image.kernelSize];
                    windowDiag[7] = image.pixels[index + 4 + 11 * image.kernelSize];
                    windowDiag[8] = image.pixels[index + 4 + 12 * image.kernelSize];

                    windowDiag[9] = image.pixels[index + 5 + 4 * image.kernelSize];
                    windowDiag[10] = image.pixels[index + 5 + 5 * image.kernelSize];
                    windowDiag[11] = image.pixels[index + 5 + 6 * image.kernelSize];
                    windowDiag[12] = image.pixels[index + 5 + 7 * image.kernelSize];
                    windowDiag[13] = image.pixels[index + 5 + 8 * image.kernelSize];
                    windowDiag[14] = image.pixels[index + 5 + 9 * image.kernelSize];
                    windowDiag[15] = image.pixels[index + 5 + 10 * image.kernelSize];
                    windowDiag[16] = image.pixels[index + 5 + 11 * image.kernelSize];
                    windowDiag[17] = image.pixels[index + 5 + 12 * image.kernelSize];

                    windowDiag[18] = image.pixels[index + 6 + 4 * image.kernelSize];
                    windowDiag[19] = image.pixels[index + 6 + 5 * image.kernelSize];
                    windowDiag[20] = image.pixels[index + 6 + 6 * image.kernelSize];
                    windowDiag[21] = image.pixels[index + 6 + 7 * image.kernelSize];
                    windowDiag[22] = image.pixels[index + 6 + 8 * image.kernelSize];
                    windowDiag[23] = image.pixels[index + 6 + 9 * image.kernelSize];
                    windowDiag[24] = image.pixels[index + 6 + 10 * image.kernelSize];
                    windowDiag[25] = image.pixels[index + 6 + 11 * image.kernelSize];
                    windowDiag[26] = image.pixels[index + 6 + 12 * image.kernelSize];

                    windowDiag[27] = image.pixels[index + 7 + 4 * image.kernelSize];
                    windowDiag[28] = image.pixels[index + 7 + 5 * image.kernelSize];
                    windowDiag[29] = image.pixels[index + 7 + 6 * image.kernelSize];
                    windowDiag[30] = image.pixels[index + 7 + 7 * image.kernelSize];
                    windowDiag[31] = image.pixels[index + 7 + 8 * image.kernelSize];
                    windowDiag[32] = image.pixels[index + 7 + 9 * image.kernelSize];
                    windowDiag[33] = image.pixels[index + 7 + 10 * image.kernelSize];
                    windowDiag[34] = image.pixels[index + 7 + 11 * image.kernelSize];
                    windowDiag[35] = image.pixels[index + 7 + 12 * image.kernelSize];

                    windowDiag[36] = image.pixels[index + 8 + 4 * image.kernelSize];
                    windowDiag[37] = image.pixels[index + 8 + 5 * image.kernelSize];
                    windowDiag[38] = image.pixels[index + 8 + 6 * image.kernelSize];
                    windowDiag[39] = image.pixels[index + 8 + 7 * image.kernelSize];
                    windowDiag[40] = image.pixels[index + 8 + 8 * image.kernelSize];
                    windowDiag[41] = image.pixels[index + 8 + 9 * image.kernelSize];
                    windowDiag[42] = image.pixels[index + 8 + 10 * image.kernelSize];
                    windowDiag[43] = image.pixels[index + 8 + 11 * image.kernelSize];
                    windowDiag[44] = image.pixels[index + 8 + 12 * image.kernelSize];

                    windowDiag[45] = image.pixels[index + 9 + 4 * image.kernelSize];
                    windowDiag[46] = image.pixels[index + 9 + 5 * image.kernelSize];
                    windowDiag[47] = image.pixels[index + 9 + 6 * image.kernelSize];
                    windowDiag[48] = image.pixels[index + 9 + 7 * image.kernelSize];
                    windowDiag[49] = image.pixels[index + 9 + 8 * image.kernelSize];
                    windowDiag[50] = image.pixels[index + 9 + 9 * image.kernelSize];
                    windowDiag[51] = image.pixels[index + 9 + 10 * image.kernelSize];
                    windowDiag[52] = image.pixels[index + 9 + 11 * image.kernelSize];
                    windowDiag[53] = image.pixels[index + 9 + 12 * image.kernelSize];

                    windowDiag[54] = image.pixels[index + 10 + 4 * image.kernelSize];
                    windowDiag[55] = image.pixels[index + 10 + 5 * image.kernelSize];
                    windowDiag[56] = image.pixels[index + 10 + 6 * image.kernelSize];
                    windowDiag[57] = image.pixels[index + 10 + 7 * image.kernelSize];
                    windowDiag[58] = image.pixels[index + 10 + 8 * image.kernelSize];
                    windowDiag[59] = image.pixels[index + 10 + 9 * image.kernelSize];
                    windowDiag[60] = image.pixels[index + 10 + 10 * image.kernelSize];
                    windowDiag[61] = image.pixels[index + 10 + 11 * image.kernelSize];
                    windowDiag[62] = image.pixels[index + 10 + 12 * image.kernelSize];

                    windowDiag[63] = image.pixels[index + 11 + 4 * image.kernelSize];
                    windowDiag[64] = image.pixels[index + 11 + 5 * image.kernelSize];
                    windowDiag[65] = image.pixels[index + 11 + 6 * image.kernelSize];
                    windowDiag[66] = image.pixels[index + 11 + 7 * image.kernelSize];
                    windowDiag[67] = image.pixels[index + 11 + 8 * image.kernelSize];
                    windowDiag[68] = image.pixels[index + 11 + 9 * image.kernelSize];
                    windowDiag[69] = image.pixels[index + 11 + 10 * image.kernelSize];
                    windowDiag[70] = image.pixels[index + 11 + 11 * image.kernelSize];
                    windowDiag[71] = image.pixels[index + 11 + 12 * image.kernelSize];

                    windowDiag[72] = image.pixels[index + 12 + 4 * image.kernelSize];
                    windowDiag[73] = image.pixels[index + 12 + 5 * image.kernelSize];
                    windowDiag[74] = image.pixels[index + 12 + 6 * image.kernelSize];
                    windowDiag[75] = image.pixels[index + 12 + 7 * image.kernelSize];
                    windowDiag[76] = image.pixels[index + 12 + 8 * image.kernelSize];
                    windowDiag[77] = image.pixels[index + 12 + 9 * image.kernelSize];
                    windowDiag[78] = image.pixels[index + 12 + 10 * image.kernelSize];
                    windowDiag[79] = image.pixels[index + 12 + 11 * image.kernelSize];
                    windowDiag[80] = image.pixels[index + 12 + 12 * image.kernelSize];
                    // The sorted contents stay in windowDiag for the next column, which writes
                    // element 40 as its lower-left corner through the else-if branch above.
                    Arrays.sort(windowDiag);
                    // Lower-right corner of the block, at the grid point one step down and one
                    // step right.
                    image.filtered[index + 8 + 8 * image.kernelSize] = windowDiag[40];

                    // Bottom edge on row + 8 between the lower-left and lower-right corners, using
                    // the same weights as the top edge. It must run before the vertical fill,
                    // which reads these values.
                    image.filtered[index + 1 + 8 * image.kernelSize] = (7 * image.filtered[index + 8 * image.kernelSize] + 1 * windowDiag[40]) / 8.0;
                    image.filtered[index + 2 + 8 * image.kernelSize] = (6 * image.filtered[index + 8 * image.kernelSize] + 2 * windowDiag[40]) / 8.0;
                    image.filtered[index + 3 + 8 * image.kernelSize] = (5 * image.filtered[index + 8 * image.kernelSize] + 3 * windowDiag[40]) / 8.0;
                    image.filtered[index + 4 + 8 * image.kernelSize] = (image.filtered[index + 8 * image.kernelSize] + windowDiag[40]) / 2.0;
                    image.filtered[index + 5 + 8 * image.kernelSize] = (3 * image.filtered[index + 8 * image.kernelSize] + 5 * windowDiag[40]) / 8.0;
                    image.filtered[index + 6 + 8 * image.kernelSize] = (2 * image.filtered[index + 8 * image.kernelSize] + 6 * windowDiag[40]) / 8.0;
                    image.filtered[index + 7 + 8 * image.kernelSize] = (1 * image.filtered[index + 8 * image.kernelSize] + 7 * windowDiag[40]) / 8.0;

                    // Vertical fill: for column offset c and row offset r from 1 to 7, the value
                    // is ((8 - r) * top + r * bottom) / 8. Both edges are already linear in c, so
                    // the result is bilinear interpolation of the four corner medians. With top 10
                    // and bottom 26, r = 2 gives (60 + 52) / 8 = 14.
                    image.filtered[index + 0 + 1 * image.kernelSize] = (7 * image.filtered[index] + 1 * image.filtered[index + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 0 + 2 * image.kernelSize] = (6 * image.filtered[index] + 2 * image.filtered[index + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 0 + 3 * image.kernelSize] = (5 * image.filtered[index] + 3 * image.filtered[index + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 0 + 4 * image.kernelSize] = (image.filtered[index] + image.filtered[index + 8 * image.kernelSize]) / 2.0;
                    image.filtered[index + 0 + 5 * image.kernelSize] = (3 * image.filtered[index] + 5 * image.filtered[index + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 0 + 6 * image.kernelSize] = (2 * image.filtered[index] + 6 * image.filtered[index + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 0 + 7 * image.kernelSize] = (1 * image.filtered[index] + 7 * image.filtered[index + 8 * image.kernelSize]) / 8.0;

                    // Each column reads filtered[index + c] and filtered[index + c + 8 *
                    // kernelSize] written by the two edge passes above, so those passes must stay
                    // ahead of this fill.
                    image.filtered[index + 1 + 1 * image.kernelSize] = (7 * image.filtered[index + 1] + 1 * image.filtered[index + 1 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 1 + 2 * image.kernelSize] = (6 * image.filtered[index + 1] + 2 * image.filtered[index + 1 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 1 + 3 * image.kernelSize] = (5 * image.filtered[index + 1] + 3 * image.filtered[index + 1 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 1 + 4 * image.kernelSize] = (image.filtered[index + 1] + image.filtered[index + 1 + 8 * image.kernelSize]) / 2.0;
                    image.filtered[index + 1 + 5 * image.kernelSize] = (3 * image.filtered[index + 1] + 5 * image.filtered[index + 1 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 1 + 6 * image.kernelSize] = (2 * image.filtered[index + 1] + 6 * image.filtered[index + 1 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 1 + 7 * image.kernelSize] = (1 * image.filtered[index + 1] + 7 * image.filtered[index + 1 + 8 * image.kernelSize]) / 8.0;

                    image.filtered[index + 2 + 1 * image.kernelSize] = (7 * image.filtered[index + 2] + 1 * image.filtered[index + 2 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 2 + 2 * image.kernelSize] = (6 * image.filtered[index + 2] + 2 * image.filtered[index + 2 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 2 + 3 * image.kernelSize] = (5 * image.filtered[index + 2] + 3 * image.filtered[index + 2 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 2 + 4 * image.kernelSize] = (image.filtered[index + 2] + image.filtered[index + 2 + 8 * image.kernelSize]) / 2.0;
                    image.filtered[index + 2 + 5 * image.kernelSize] = (3 * image.filtered[index + 2] + 5 * image.filtered[index + 2 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 2 + 6 * image.kernelSize] = (2 * image.filtered[index + 2] + 6 * image.filtered[index + 2 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 2 + 7 * image.kernelSize] = (1 * image.filtered[index + 2] + 7 * image.filtered[index + 2 + 8 * image.kernelSize]) / 8.0;

                    image.filtered[index + 3 + 1 * image.kernelSize] = (7 * image.filtered[index + 3] + 1 * image.filtered[index + 3 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 3 + 2 * image.kernelSize] = (6 * image.filtered[index + 3] + 2 * image.filtered[index + 3 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 3 + 3 * image.kernelSize] = (5 * image.filtered[index + 3] + 3 * image.filtered[index + 3 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 3 + 4 * image.kernelSize] = (image.filtered[index + 3] + image.filtered[index + 3 + 8 * image.kernelSize]) / 2.0;
                    image.filtered[index + 3 + 5 * image.kernelSize] = (3 * image.filtered[index + 3] + 5 * image.filtered[index + 3 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 3 + 6 * image.kernelSize] = (2 * image.filtered[index + 3] + 6 * image.filtered[index + 3 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 3 + 7 * image.kernelSize] = (1 * image.filtered[index + 3] + 7 * image.filtered[index + 3 + 8 * image.kernelSize]) / 8.0;

                    image.filtered[index + 4 + 1 * image.kernelSize] = (7 * image.filtered[index + 4] + 1 * image.filtered[index + 4 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 4 + 2 * image.kernelSize] = (6 * image.filtered[index + 4] + 2 * image.filtered[index + 4 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 4 + 3 * image.kernelSize] = (5 * image.filtered[index + 4] + 3 * image.filtered[index + 4 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 4 + 4 * image.kernelSize] = (image.filtered[index + 4] + image.filtered[index + 4 + 8 * image.kernelSize]) / 2.0;
                    image.filtered[index + 4 + 5 * image.kernelSize] = (3 * image.filtered[index + 4] + 5 * image.filtered[index + 4 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 4 + 6 * image.kernelSize] = (2 * image.filtered[index + 4] + 6 * image.filtered[index + 4 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 4 + 7 * image.kernelSize] = (1 * image.filtered[index + 4] + 7 * image.filtered[index + 4 + 8 * image.kernelSize]) / 8.0;

                    image.filtered[index + 5 + 1 * image.kernelSize] = (7 * image.filtered[index + 5] + 1 * image.filtered[index + 5 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 5 + 2 * image.kernelSize] = (6 * image.filtered[index + 5] + 2 * image.filtered[index + 5 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 5 + 3 * image.kernelSize] = (5 * image.filtered[index + 5] + 3 * image.filtered[index + 5 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 5 + 4 * image.kernelSize] = (image.filtered[index + 5] + image.filtered[index + 5 + 8 * image.kernelSize]) / 2.0;
                    image.filtered[index + 5 + 5 * image.kernelSize] = (3 * image.filtered[index + 5] + 5 * image.filtered[index + 5 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 5 + 6 * image.kernelSize] = (2 * image.filtered[index + 5] + 6 * image.filtered[index + 5 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 5 + 7 * image.kernelSize] = (1 * image.filtered[index + 5] + 7 * image.filtered[index + 5 + 8 * image.kernelSize]) / 8.0;

                    image.filtered[index + 6 + 1 * image.kernelSize] = (7 * image.filtered[index + 6] + 1 * image.filtered[index + 6 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 6 + 2 * image.kernelSize] = (6 * image.filtered[index + 6] + 2 * image.filtered[index + 6 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 6 + 3 * image.kernelSize] = (5 * image.filtered[index + 6] + 3 * image.filtered[index + 6 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 6 + 4 * image.kernelSize] = (image.filtered[index + 6] + image.filtered[index + 6 + 8 * image.kernelSize]) / 2.0;
                    image.filtered[index + 6 + 5 * image.kernelSize] = (3 * image.filtered[index + 6] + 5 * image.filtered[index + 6 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 6 + 6 * image.kernelSize] = (2 * image.filtered[index + 6] + 6 * image.filtered[index + 6 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 6 + 7 * image.kernelSize] = (1 * image.filtered[index + 6] + 7 * image.filtered[index + 6 + 8 * image.kernelSize]) / 8.0;

                    // Column offset 7 is the last filled here. The rows between the two right-hand
                    // corners (offset 8) are filled as column offset 0 of the next grid column's
                    // block, when that column reaches this interior branch.
                    image.filtered[index + 7 + 1 * image.kernelSize] = (7 * image.filtered[index + 7] + 1 * image.filtered[index + 7 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 7 + 2 * image.kernelSize] = (6 * image.filtered[index + 7] + 2 * image.filtered[index + 7 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 7 + 3 * image.kernelSize] = (5 * image.filtered[index + 7] + 3 * image.filtered[index + 7 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 7 + 4 * image.kernelSize] = (image.filtered[index + 7] + image.filtered[index + 7 + 8 * image.kernelSize]) / 2.0;
                    image.filtered[index + 7 + 5 * image.kernelSize] = (3 * image.filtered[index + 7] + 5 * image.filtered[index + 7 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 7 + 6 * image.kernelSize] = (2 * image.filtered[index + 7] + 6 * image.filtered[index + 7 + 8 * image.kernelSize]) / 8.0;
                    image.filtered[index + 7 + 7 * image.kernelSize] = (1 * image.filtered[index + 7] + 7 * image.filtered[index + 7 + 8 * image.kernelSize]) / 8.0;
                } else {
                    // Edge branch, taken when the block to the right or below would run past the
                    // image. Only the current grid point gets a value, recomputed from scratch; no
                    // neighbour medians are found and no interpolation is done here.
                    windowEdge[0] = image.pixels[index - 4 - 4 * image.kernelSize];
                    windowEdge[1] = image.pixels[index - 4 - 3 * image.kernelSize];
                    windowEdge[2] = image.pixels[index - 4 - 2 * image.kernelSize];
                    windowEdge[3] = image.pixels[index - 4 - image.kernelSize];
                    windowEdge[4] = image.pixels[index - 4];
                    windowEdge[5] = image.pixels[index - 4 + image.kernelSize];
                    windowEdge[6] = image.pixels[index - 4 + 2 * image.kernelSize];
                    windowEdge[7] = image.pixels[index - 4 + 3 * image.kernelSize];
                    windowEdge[8] = image.pixels[index - 4 + 4 * image.kernelSize];

                    windowEdge[9] = image.pixels[index - 3 - 4 * image.kernelSize];
                    windowEdge[10] = image.pixels[index - 3 - 3 * image.kernelSize];
                    windowEdge[11] = image.pixels[index - 3 - 2 * image.kernelSize];
                    windowEdge[12] = image.pixels[index - 3 - image.kernelSize];
                    windowEdge[13] = image.pixels[index - 3];
                    windowEdge[14] = image.pixels[index - 3 + image.kernelSize];
                    windowEdge[15] = image.pixels[index - 3 + 2 * image.kernelSize];
                    windowEdge[16] = image.pixels[index - 3 + 3 * image.kernelSize];
                    windowEdge[17] = image.pixels[index - 3 + 4 * image.kernelSize];

                    windowEdge[18] = image.pixels[index - 2 - 4 * image.kernelSize];
                    windowEdge[19] = image.pixels[index - 2 - 3 * image.kernelSize];
                    windowEdge[20] = image.pixels[index - 2 - 2 * image.kernelSize];
                    windowEdge[21] = image.pixels[index - 2 - image.kernelSize];
                    windowEdge[22] = image.pixels[index - 2];
                    windowEdge[23] = image.pixels[index - 2 + image.kernelSize];
                    windowEdge[24] = image.pixels[index - 2 + 2 * image.kernelSize];
                    windowEdge[25] = image.pixels[index - 2 + 3 * image.kernelSize];
                    windowEdge[26] = image.pixels[index - 2 + 4 * image.kernelSize];

                    windowEdge[27] = image.pixels[index - 1 - 4 * image.kernelSize];
                    windowEdge[28] = image.pixels[index - 1 - 3 * image.kernelSize];
                    windowEdge[29] = image.pixels[index - 1 - 2 * image.kernelSize];
                    windowEdge[30] = image.pixels[index - 1 - image.kernelSize];
                    windowEdge[31] = image.pixels[index - 1];
                    windowEdge[32] = image.pixels[index - 1 + image.kernelSize];
                    windowEdge[33] = image.pixels[index - 1 + 2 * image.kernelSize];
                    windowEdge[34] = image.pixels[index - 1 + 3 * image.kernelSize];
                    windowEdge[35] = image.pixels[index - 1 + 4 * image.kernelSize];

                    windowEdge[36] = image.pixels[index - 4 * image.kernelSize];
                    windowEdge[37] = image.pixels[index - 3 * image.kernelSize];
                    windowEdge[38] = image.pixels[index - 2 * image.kernelSize];
                    windowEdge[39] = image.pixels[index - image.kernelSize];
                    windowEdge[40] = image.pixels[index];
                    windowEdge[41] = image.pixels[index + image.kernelSize];
                    windowEdge[42] = image.pixels[index + 2 * image.kernelSize];
                    windowEdge[43] = image.pixels[index + 3 * image.kernelSize];
                    windowEdge[44] = image.pixels[index + 4 * image.kernelSize];

                    windowEdge[45] = image.pixels[index + 1 - 4 * image.kernelSize];
                    windowEdge[46] = image.pixels[index + 1 - 3 * image.kernelSize];
                    windowEdge[47] = image.pixels[index + 1 - 2 * image.kernelSize];
                    windowEdge[48] = image.pixels[index + 1 - image.kernelSize];
                    windowEdge[49] = image.pixels[index + 1];
                    windowEdge[50] = image.pixels[index + 1 + image.kernelSize];
                    windowEdge[51] = image.pixels[index + 1 + 2 * image.kernelSize];
                    windowEdge[52] = image.pixels[index + 1 + 3 * image.kernelSize];
                    windowEdge[53] = image.pixels[index + 1 + 4 * image.kernelSize];

                    windowEdge[54] = image.pixels[index + 2 - 4 * image.kernelSize];
                    windowEdge[55] = image.pixels[index + 2 - 3 * image.kernelSize];
                    windowEdge[56] = image.pixels[index + 2 - 2 * image.kernelSize];
                    windowEdge[57] = image.pixels[index + 2 - image.kernelSize];
                    windowEdge[58] = image.pixels[index + 2];
                    windowEdge[59] = image.pixels[index + 2 + image.kernelSize];
                    windowEdge[60] = image.pixels[index + 2 + 2 * image.kernelSize];
                    windowEdge[61] = image.pixels[index + 2 + 3 * image.kernelSize];
                    windowEdge[62] = image.pixels[index + 2 + 4 * image.kernelSize];

                    windowEdge[63] = image.pixels[index + 3 - 4 * image.kernelSize];
                    windowEdge[64] = image.pixels[index + 3 - 3 * image.kernelSize];
                    windowEdge[65] = image.pixels[index + 3 - 2 * image.kernelSize];
                    windowEdge[66] = image.pixels[index + 3 - image.kernelSize];
                    windowEdge[67] = image.pixels[index + 3];
                    windowEdge[68] = image.pixels[index + 3 + image.kernelSize];
                    windowEdge[69] = image.pixels[index + 3 + 2 * image.kernelSize];
                    windowEdge[70] = image.pixels[index + 3 + 3 * image.kernelSize];
                    windowEdge[71] = image.pixels[index + 3 + 4 * image.kernelSize];

                    windowEdge[72] = image.pixels[index + 4 - 4 * image.kernelSize];
                    windowEdge[73] = image.pixels[index + 4 - 3 * image.kernelSize];
                    windowEdge[74] = image.pixels[index + 4 - 2 * image.kernelSize];
                    windowEdge[75] = image.pixels[index + 4 - image.kernelSize];
                    windowEdge[76] = image.pixels[index + 4];
                    windowEdge[77] = image.pixels[index + 4 + image.kernelSize];
                    windowEdge[78] = image.pixels[index + 4 + 2 * image.kernelSize];
                    windowEdge[79] = image.pixels[index + 4 + 3 * image.kernelSize];
                    windowEdge[80] = image.pixels[index + 4 + 4 * image.kernelSize];

                    // Uses the same 9x9 neighbourhood as window, centered on the current point, so
                    // the sorted middle element is this point's median.
                    Arrays.sort(windowEdge);
                    // Overwrites the value stored above with a median taken directly from pixels,
                    // so this point's result does not depend on which earlier path set it.
                    image.filtered[index] = windowEdge[40];
                }
            }
            // Cancellation is checked once per grid row, after up to nine image rows have been
            // written. Returning early keeps everything already written and leaves later rows
            // untouched.
            if (isCancelled()) {
                return null;
            }
        }

        // Releases the buffers before returning; the null return is the only value a Void method
        // can give.
        window = null;
        windowRight = null;
        windowDown = null;
        windowDiag = null;
        windowEdge = null;
        return null;
    }

    /**
     * SwingWorker runs this on a background thread instead of the event dispatch thread. An
     * exception thrown here is held by the worker and surfaces from get() wrapped in an
     * ExecutionException.
     */
    @Override
    protected Void doInBackground() {
        // All the work is delegated, so the filtering code itself carries no dependence on
        // SwingWorker beyond the isCancelled check.
        return filterImage();
    }
}
