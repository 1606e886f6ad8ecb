/*
 * Applies a 25 by 25 median-style filter to a band of rows in a flat, row-major array held by a
 * MedianDPFilterWorker, writing each filtered value into that object's resultData at the same
 * index. For every pixel it takes the median of each of the 25 window columns and then the median
 * of those 25 column medians. Along a row the column medians slide: at the first column 24 of them
 * are sorted from scratch, and afterwards only the column entering on the right is read and sorted
 * while the older medians shift one place left. doInBackground hands control to filterRows, which
 * checks for cancellation after each finished row.
 */
package unnamed;

import java.util.Arrays;

import javax.swing.SwingWorker;

/**
 * A SwingWorker whose background work is the row band fixed at construction; it reads
 * source.sourceData, writes source.resultData and publishes no intermediate results, so its
 * returned value is always null. Because the row range is a constructor argument, the rows of one
 * image can be split across several such workers, each writing only the resultData entries of its
 * own rows and inner columns.
 */
class MedianFilterWorker6 extends SwingWorker {

    /**
     * Half-open range of rows to filter: row startRow is processed, row endRow is not. The
     * constructor replaces a start of exactly 0 with 12 and caps the end at rowCount - 12;
     * filterRows then reads 12 rows above and 12 below every row in the range without further
     * bounds checks, so a caller's nonzero start must already leave that margin.
     */
    int startRow, endRow;
    /**
     * Shared object supplying rowCount, columnCount, the input sourceData and the output
     * resultData. The reference is final, but the arrays behind it are read and written directly
     * with no locking, so changes made to sourceData while filterRows runs would mix old and new
     * values inside one window, and workers sharing one source need row ranges that do not
     * overlap.
     */
    final MedianDPFilterWorker source;

    /**
     * Stores the shared source and clamps the requested rows. Example: with rowCount = 100, a
     * request for rows 0 to 100 becomes 12 to 88, so rows 12 through 87 are filtered and the
     * lowest window reaches row 99. No filtering happens here; work starts only when the
     * SwingWorker is executed and doInBackground runs.
     */
    public MedianFilterWorker6(MedianDPFilterWorker source, int startRow, int endRow) {
        super();
        this.source = source;
        this.startRow = startRow;
        // Only a start of exactly 0 is raised; row 12 is the first row whose window, rows 0 to 24,
        // begins inside the array. A start of 12 or more is kept as given, and so is a start
        // between 1 and 11.
        if (this.startRow == 0) {
            this.startRow = 12;
        }
        // A requested end below the cap is kept as given, so a caller can stop short of the bottom
        // margin and leave the remaining rows to another range.
        this.endRow = endRow;
        // Caps the end so the last filtered row is rowCount - 13, whose window ends on row
        // rowCount - 1. Example: rowCount = 50 gives endRow = 38 and rows up to 37. With fewer
        // than 25 rows the cap falls below 12, e.g. rowCount = 20 gives endRow = 8, so with a
        // start of 12 the row loop in filterRows runs zero times and nothing is written.
        if (this.endRow > source.rowCount - 12) {
            this.endRow = source.rowCount - 12;
        }
    }

    /**
     * Fills source.resultData for every row in [startRow, endRow) and every column from 12 to
     * columnCount - 13, leaving the first and last 12 columns and all other rows untouched. Per
     * row it builds 24 column medians once, then for each column adds the median of the column 12
     * to the right, sorts the 25 medians and stores the middle one. The method returns null both
     * on completion and after a cancellation is seen.
     */
    protected Void filterRows() {

        // Half width of the window and also the middle index of a sorted 25-element array: 12
        // values lie below position 12 and 12 above. It serves as the column margin and as the
        // index read after every sort; the offsets from -12 to +12 and the 25 array slots are
        // written out literally, so changing m alone would not resize the window.
        final int m = 12;
        // Window height and width, 2 * m + 1 = 25; every scratch array has this length and each
        // one is entirely overwritten before it is sorted, so no stale values from an earlier row
        // or column take part in a median.
        final int buffer = 25;

        // pixels0 to pixels23 hold the 25 vertical samples of window columns col - 12 to col + 11
        // at the first column of each row. They are sorted in place to find each median, which
        // scrambles their order, so they are used once per row and refilled from the source at the
        // start of the next row.
        double[] pixels0 = new double[buffer];
        double[] pixels1 = new double[buffer];
        double[] pixels2 = new double[buffer];
        double[] pixels3 = new double[buffer];
        double[] pixels4 = new double[buffer];
        double[] pixels5 = new double[buffer];
        double[] pixels6 = new double[buffer];
        double[] pixels7 = new double[buffer];
        double[] pixels8 = new double[buffer];
        double[] pixels9 = new double[buffer];
        double[] pixels10 = new double[buffer];
        double[] pixels11 = new double[buffer];
        double[] pixels12 = new double[buffer];
        double[] pixels13 = new double[buffer];
        double[] pixels14 = new double[buffer];
        double[] pixels15 = new double[buffer];
        double[] pixels16 = new double[buffer];
        double[] pixels17 = new double[buffer];
        double[] pixels18 = new double[buffer];
        double[] pixels19 = new double[buffer];
        double[] pixels20 = new double[buffer];
        double[] pixels21 = new double[buffer];
        double[] pixels22 = new double[buffer];
        double[] pixels23 = new double[buffer];
        // pixels24 receives the column entering on the right, col + 12, at every column including
        // the first, so it is refilled and sorted once per output pixel.
        double[] pixels24 = new double[buffer];

        // pixels gathers the 25 column medians for the current output pixel. Sorting it reorders
        // the entries, which is why the sliding state lives in the scalar value variables rather
        // than here; all 25 slots are rewritten from those scalars before every sort.
        double[] pixels = new double[buffer];

        // value0 to value24 are the medians of window columns col - 12 to col + 12, left to right.
        // They carry state between columns: after a pixel is written each takes its right-hand
        // neighbour's value, so on the next column they already hold the medians of columns (col +
        // 1) - 12 to (col + 1) + 11 and only value24 must be computed anew.
        double value0 = 0;
        double value1 = 0;
        double value2 = 0;
        double value3 = 0;
        double value4 = 0;
        double value5 = 0;
        double value6 = 0;
        double value7 = 0;
        double value8 = 0;
        double value9 = 0;
        double value10 = 0;
        double value11 = 0;
        double value12 = 0;
        double value13 = 0;
        double value14 = 0;
        double value15 = 0;
        double value16 = 0;
        double value17 = 0;
        double value18 = 0;
        double value19 = 0;
        double value20 = 0;
        double value21 = 0;
        double value22 = 0;
        double value23 = 0;
        // value24 is the median of the rightmost window column, recomputed at every column before
        // the shift copies it into value23.
        double value24 = 0;

        // value is the median of the 25 column medians, the number written to resultData for one
        // pixel.
        double value = 0;

        // Rows are handled independently: nothing from the last column of one row is reused on the
        // next, because the col == m branch rebuilds all left-hand column medians. A row therefore
        // costs 26 sorts of 25 values at its first column and 2 at each later column.
        for (int row = startRow; row < endRow; row++) {
            // index1 is the flat index of the row's first element, so element (r, c) of the
            // row-major source lies at r * columnCount + c. Example: columnCount = 100 and row =
            // 12 give index1 = 1200.
            int index1 = source.columnCount * row;

            // Columns 12 to columnCount - 13 are filtered, those whose window columns col - 12 and
            // col + 12 both lie inside the row. Example: columnCount = 100 gives columns 12 to 87,
            // and at column 87 the entering column is 99, the last one. With columnCount of 24 or
            // less the loop does not run; with exactly 25 only column 12 is filtered.
            for (int col = m; col < source.columnCount - m; col++) {

                // index2 is the flat index of the output pixel. Adding or subtracting k *
                // columnCount moves k rows down or up in the same column, and adding a small
                // constant moves sideways, which is how every sample below is addressed relative
                // to this one index.
                int index2 = col + index1;

                // The column medians of the 25x25 window are computed once per row;
                // afterwards only the newly entering column is sorted and the rest shift left.
                if (col == m) {

                    // Fills the leftmost window column, col - 12, from row - 12 down to row + 12,
                    // slot 0 being the top. Example: columnCount = 100, row = 12, col = 12 give
                    // index2 = 1212, so slot 0 reads 1212 - 12 - 1200 = 0, row 0 column 0, and
                    // slot 24 reads 1212 - 12 + 1200 = 2400, row 24 column 0.
                    pixels0[0] = source.sourceData[index2 - 12 - 12 * source.columnCount];
                    pixels0[1] = source.sourceData[index2 - 12 - 11 * source.columnCount];
                    pixels0[2] = source.sourceData[index2 - 12 - 10 * source.columnCount];
                    pixels0[3] = source.sourceData[index2 - 12 - 9 * source.columnCount];
                    pixels0[4] = source.sourceData[index2 - 12 - 8 * source.columnCount];
                    pixels0[5] = source.sourceData[index2 - 12 - 7 * source.columnCount];
                    pixels0[6] = source.sourceData[index2 - 12 - 6 * source.columnCount];
                    pixels0[7] = source.sourceData[index2 - 12 - 5 * source.columnCount];
                    pixels0[8] = source.sourceData[index2 - 12 - 4 * source.columnCount];
                    pixels0[9] = source.sourceData[index2 - 12 - 3 * source.columnCount];
                    pixels0[10] = source.sourceData[index2 - 12 - 2 * source.columnCount];
                    pixels0[11] = source.sourceData[index2 - 12 - source.columnCount];
                    pixels0[12] = source.sourceData[index2 - 12];
                    pixels0[13] = source.sourceData[index2 - 12 + source.columnCount];
                    pixels0[14] = source.sourceData[index2 - 12 + 2 * source.columnCount];
                    pixels0[15] = source.sourceData[index2 - 12 + 3 * source.columnCount];
                    pixels0[16] = source.sourceData[index2 - 12 + 4 * source.columnCount];
                    pixels0[17] = source.sourceData[index2 - 12 + 5 * source.columnCount];
                    pixels0[18] = source.sourceData[index2 - 12 + 6 * source.columnCount];
                    pixels0[19] = source.sourceData[index2 - 12 + 7 * source.columnCount];
                    pixels0[20] = source.sourceData[index2 - 12 + 8 * source.columnCount];
                    pixels0[21] = source.sourceData[index2 - 12 + 9 * source.columnCount];
                    pixels0[22] = source.sourceData[index2 - 12 + 10 * source.columnCount];
                    pixels0[23] = source.sourceData[index2 - 12 + 11 * source.columnCount];
                    pixels0[24] = source.sourceData[index2 - 12 + 12 * source.columnCount];

                    // Same vertical pattern one column to the right; each following block moves
                    // the horizontal offset by one more, from -11 here up to +11 for pixels23.
                    pixels1[0] = source.sourceData[index2 - 11 - 12 * source.columnCount];
                    pixels1[1] = source.sourceData[index2 - 11 - 11 * source.columnCount];
                    pixels1[2] = source.sourceData[index2 - 11 - 10 * source.columnCount];
                    pixels1[3] = source.sourceData[index2 - 11 - 9 * source.columnCount];
                    pixels1[4] = source.sourceData[index2 - 11 - 8 * source.columnCount];
                    pixels1[5] = source.sourceData[index2 - 11 - 7 * source.columnCount];
                    pixels1[6] = source.sourceData[index2 - 11 - 6 * source.columnCount];
                    pixels1[7] = source.sourceData[index2 - 11 - 5 * source.columnCount];
                    pixels1[8] = source.sourceData[index2 - 11 - 4 * source.columnCount];
                    pixels1[9] = source.sourceData[index2 - 11 - 3 * source.columnCount];
                    pixels1[10] = source.sourceData[index2 - 11 - 2 * source.columnCount];
                    pixels1[11] = source.sourceData[index2 - 11 - source.columnCount];
                    pixels1[12] = source.sourceData[index2 - 11];
                    pixels1[13] = source.sourceData[index2 - 11 + source.columnCount];
                    pixels1[14] = source.sourceData[index2 - 11 + 2 * source.columnCount];
                    pixels1[15] = source.sourceData[index2 - 11 + 3 * source.columnCount];
                    pixels1[16] = source.sourceData[index2 - 11 + 4 * source.columnCount];
                    pixels1[17] = source.sourceData[index2 - 11 + 5 * source.columnCount];
                    pixels1[18] = source.sourceData[index2 - 11 + 6 * source.columnCount];
                    pixels1[19] = source.sourceData[index2 - 11 + 7 * source.columnCount];
                    pixels1[20] = source.sourceData[index2 - 11 + 8 * source.columnCount];
                    pixels1[21] = source.sourceData[index2 - 11 + 9 * source.columnCount];
                    pixels1[22] = source.sourceData[index2 - 11 + 10 * source.columnCount];
                    pixels1[23] = source.sourceData[index2 - 11 + 11 * source.columnCount];
                    pixels1[24] = source.sourceData[index2 - 11 + 12 * source.columnCount];

                    pixels2[0] = source.sourceData[index2 - 10 - 12 * source.columnCount];
                    pixels2[1] = source.sourceData[index2 - 10 - 11 * source.columnCount];
                    pixels2[2] = source.sourceData[index2 - 10 - 10 * source.columnCount];
                    pixels2[3] = source.sourceData[index2 - 10 - 9 * source.columnCount];
                    pixels2[4] = source.sourceData[index2 - 10 - 8 * source.columnCount];
                    pixels2[5] = source.sourceData[index2 - 10 - 7 * source.columnCount];
                    pixels2[6] = source.sourceData[index2 - 10 - 6 * source.columnCount];
                    pixels2[7] = source.sourceData[index2 - 10 - 5 * source.columnCount];
                    pixels2[8] = source.sourceData[index2 - 10 - 4 * source.columnCount];
                    pixels2[9] = source.sourceData[index2 - 10 - 3 * source.columnCount];
                    pixels2[10] = source.sourceData[index2 - 10 - 2 * source.columnCount];
                    pixels2[11] = source.sourceData[index2 - 10 - source.columnCount];
                    pixels2[12] = source.sourceData[index2 - 10];
                    pixels2[13] = source.sourceData[index2 - 10 + source.columnCount];
                    pixels2[14] = source.sourceData[index2 - 10 + 2 * source.columnCount];
                    pixels2[15] = source.sourceData[index2 - 10 + 3 * source.columnCount];
                    pixels2[16] = source.sourceData[index2 - 10 + 4 * source.columnCount];
                    pixels2[17] = source.sourceData[index2 - 10 + 5 * source.columnCount];
                    pixels2[18] = source.sourceData[index2 - 10 + 6 * source.columnCount];
                    pixels2[19] = source.sourceData[index2 - 10 + 7 * source.columnCount];
                    pixels2[20] = source.sourceData[index2 - 10 + 8 * source.columnCount];
                    pixels2[21] = source.sourceData[index2 - 10 + 9 * source.columnCount];
                    pixels2[22] = source.sourceData[index2 - 10 + 10 * source.columnCount];
                    pixels2[23] = source.sourceData[index2 - 10 + 11 * source.columnCount];
                    pixels2[24] = source.sourceData[index2 - 10 + 12 * source.columnCount];

                    pixels3[0] = source.sourceData[index2 - 9 - 12 * source.columnCount];
                    pixels3[1] = source.sourceData[index2 - 9 - 11 * source.columnCount];
                    pixels3[2] = source.sourceData[index2 - 9 - 10 * source.columnCount];
                    pixels3[3] = source.sourceData[index2 - 9 - 9 * source.columnCount];
                    pixels3[4] = source.sourceData[index2 - 9 - 8 * source.columnCount];
                    pixels3[5] = source.sourceData[index2 - 9 - 7 * source.columnCount];
                    pixels3[6] = source.sourceData[index2 - 9 - 6 * source.columnCount];
                    pixels3[7] = source.sourceData[index2 - 9 - 5 * source.columnCount];
                    pixels3[8] = source.sourceData[index2 - 9 - 4 * source.columnCount];
                    pixels3[9] = source.sourceData[index2 - 9 - 3 * source.columnCount];
                    pixels3[10] = source.sourceData[index2 - 9 - 2 * source.columnCount];
                    pixels3[11] = source.sourceData[index2 - 9 - source.columnCount];
                    pixels3[12] = source.sourceData[index2 - 9];
                    pixels3[13] = source.sourceData[index2 - 9 + source.columnCount];
                    pixels3[14] = source.sourceData[index2 - 9 + 2 * source.columnCount];
                    pixels3[15] = source.sourceData[index2 - 9 + 3 * source.columnCount];
                    pixels3[16] = source.sourceData[index2 - 9 + 4 * source.columnCount];
                    pixels3[17] = source.sourceData[index2 - 9 + 5 * source.columnCount];
                    pixels3[18] = source.sourceData[index2 - 9 + 6 * source.columnCount];
                    pixels3[19] = source.sourceData[index2 - 9 + 7 * source.columnCount];
                    pixels3[20] = source.sourceData[index2 - 9 + 8 * source.columnCount];
                    pixels3[21] = source.sourceData[index2 - 9 + 9 * source.columnCount];
                    pixels3[22] = source.sourceData[index2 - 9 + 10 * source.columnCount];
                    pixels3[23] = source.sourceData[index2 - 9 + 11 * source.columnCount];
                    pixels3[24] = source.sourceData[index2 - 9 + 12 * source.columnCount];

                    pixels4[0] = source.sourceData[index2 - 8 - 12 * source.columnCount];
                    pixels4[1] = source.sourceData[index2 - 8 - 11 * source.columnCount];
                    pixels4[2] = source.sourceData[index2 - 8 - 10 * source.columnCount];
                    pixels4[3] = source.sourceData[index2 - 8 - 9 * source.columnCount];
                    pixels4[4] = source.sourceData[index2 - 8 - 8 * source.columnCount];
                    pixels4[5] = source.sourceData[index2 - 8 - 7 * source.columnCount];
                    pixels4[6] = source.sourceData[index2 - 8 - 6 * source.columnCount];
                    pixels4[7] = source.sourceData[index2 - 8 - 5 * source.columnCount];
                    pixels4[8] = source.sourceData[index2 - 8 - 4 * source.columnCount];
                    pixels4[9] = source.sourceData[index2 - 8 - 3 * source.columnCount];
                    pixels4[10] = source.sourceData[index2 - 8 - 2 * source.columnCount];
                    pixels4[11] = source.sourceData[index2 - 8 - source.columnCount];
                    pixels4[12] = source.sourceData[index2 - 8];
                    pixels4[13] = source.sourceData[index2 - 8 + source.columnCount];
                    pixels4[14] = source.sourceData[index2 - 8 + 2 * source.columnCount];
                    pixels4[15] = source.sourceData[index2 - 8 + 3 * source.columnCount];
                    pixels4[16] = source.sourceData[index2 - 8 + 4 * source.columnCount];
                    pixels4[17] = source.sourceData[index2 - 8 + 5 * source.columnCount];
                    pixels4[18] = source.sourceData[index2 - 8 + 6 * source.columnCount];
                    pixels4[19] = source.sourceData[index2 - 8 + 7 * source.columnCount];
                    pixels4[20] = source.sourceData[index2 - 8 + 8 * source.columnCount];
                    pixels4[21] = source.sourceData[index2 - 8 + 9 * source.columnCount];
                    pixels4[22] = source.sourceData[index2 - 8 + 10 * source.columnCount];
                    pixels4[23] = source.sourceData[index2 - 8 + 11 * source.columnCount];
                    pixels4[24] = source.sourceData[index2 - 8 + 12 * source.columnCount];

                    pixels5[0] = source.sourceData[index2 - 7 - 12 * source.columnCount];
                    pixels5[1] = source.sourceData[index2 - 7 - 11 * source.columnCount];
                    pixels5[2] = source.sourceData[index2 - 7 - 10 * source.columnCount];
                    pixels5[3] = source.sourceData[index2 - 7 - 9 * source.columnCount];
                    pixels5[4] = source.sourceData[index2 - 7 - 8 * source.columnCount];
                    pixels5[5] = source.sourceData[index2 - 7 - 7 * source.columnCount];
                    pixels5[6] = source.sourceData[index2 - 7 - 6 * source.columnCount];
                    pixels5[7] = source.sourceData[index2 - 7 - 5 * source.columnCount];
                    pixels5[8] = source.sourceData[index2 - 7 - 4 * source.columnCount];
                    pixels5[9] = source.sourceData[index2 - 7 - 3 * source.columnCount];
                    pixels5[10] = source.sourceData[index2 - 7 - 2 * source.columnCount];
                    pixels5[11] = source.sourceData[index2 - 7 - source.columnCount];
                    pixels5[12] = source.sourceData[index2 - 7];
                    pixels5[13] = source.sourceData[index2 - 7 + source.columnCount];
                    pixels5[14] = source.sourceData[index2 - 7 + 2 * source.columnCount];
                    pixels5[15] = source.sourceData[index2 - 7 + 3 * source.columnCount];
                    pixels5[16] = source.sourceData[index2 - 7 + 4 * source.columnCount];
                    pixels5[17] = source.sourceData[index2 - 7 + 5 * source.columnCount];
                    pixels5[18] = source.sourceData[index2 - 7 + 6 * source.columnCount];
                    pixels5[19] = source.sourceData[index2 - 7 + 7 * source.columnCount];
                    pixels5[20] = source.sourceData[index2 - 7 + 8 * source.columnCount];
                    pixels5[21] = source.sourceData[index2 - 7 + 9 * source.columnCount];
                    pixels5[22] = source.sourceData[index2 - 7 + 10 * source.columnCount];
                    pixels5[23] = source.sourceData[index2 - 7 + 11 * source.columnCount];
                    pixels5[24] = source.sourceData[index2 - 7 + 12 * source.columnCount];

                    pixels6[0] = source.sourceData[index2 - 6 - 12 * source.columnCount];
                    pixels6[1] = source.sourceData[index2 - 6 - 11 * source.columnCount];
                    pixels6[2] = source.sourceData[index2 - 6 - 10 * source.columnCount];
                    pixels6[3] = source.sourceData[index2 - 6 - 9 * source.columnCount];
                    pixels6[4] = source.sourceData[index2 - 6 - 8 * source.columnCount];
                    pixels6[5] = source.sourceData[index2 - 6 - 7 * source.columnCount];
                    pixels6[6] = source.sourceData[index2 - 6 - 6 * source.columnCount];
                    pixels6[7] = source.sourceData[index2 - 6 - 5 * source.columnCount];
                    pixels6[8] = source.sourceData[index2 - 6 - 4 * source.columnCount];
                    pixels6[9] = source.sourceData[index2 - 6 - 3 * source.columnCount];
                    pixels6[10] = source.sourceData[index2 - 6 - 2 * source.columnCount];
                    pixels6[11] = source.sourceData[index2 - 6 - source.columnCount];
                    pixels6[12] = source.sourceData[index2 - 6];
                    pixels6[13] = source.sourceData[index2 - 6 + source.columnCount];
                    pixels6[14] = source.sourceData[index2 - 6 + 2 * source.columnCount];
                    pixels6[15] = source.sourceData[index2 - 6 + 3 * source.columnCount];
                    pixels6[16] = source.sourceData[index2 - 6 + 4 * source.columnCount];
                    pixels6[17] = source.sourceData[index2 - 6 + 5 * source.columnCount];
                    pixels6[18] = source.sourceData[index2 - 6 + 6 * source.columnCount];
                    pixels6[19] = source.sourceData[index2 - 6 + 7 * source.columnCount];
                    pixels6[20] = source.sourceData[index2 - 6 + 8 * source.columnCount];
                    pixels6[21] = source.sourceData[index2 - 6 + 9 * source.columnCount];
                    pixels6[22] = source.sourceData[index2 - 6 + 10 * source.columnCount];
                    pixels6[23] = source.sourceData[index2 - 6 + 11 * source.columnCount];
                    pixels6[24] = source.sourceData[index2 - 6 + 12 * source.columnCount];

                    pixels7[0] = source.sourceData[index2 - 5 - 12 * source.columnCount];
                    pixels7[1] = source.sourceData[index2 - 5 - 11 * source.columnCount];
                    pixels7[2] = source.sourceData[index2 - 5 - 10 * source.columnCount];
                    pixels7[3] = source.sourceData[index2 - 5 - 9 * source.columnCount];
                    pixels7[4] = source.sourceData[index2 - 5 - 8 * source.columnCount];
                    pixels7[5] = source.sourceData[index2 - 5 - 7 * source.columnCount];
                    pixels7[6] = source.sourceData[index2 - 5 - 6 * source.columnCount];
                    pixels7[7] = source.sourceData[index2 - 5 - 5 * source.columnCount];
                    pixels7[8] = source.sourceData[index2 - 5 - 4 * source.columnCount];
                    pixels7[9] = source.sourceData[index2 - 5 - 3 * source.columnCount];
                    pixels7[10] = source.sourceData[index2 - 5 - 2 * source.columnCount];
                    pixels7[11] = source.sourceData[index2 - 5 - source.columnCount];
                    pixels7[12] = source.sourceData[index2 - 5];
                    pixels7[13] = source.sourceData[index2 - 5 + source.columnCount];
                    pixels7[14] = source.sourceData[index2 - 5 + 2 * source.columnCount];
                    pixels7[15] = source.sourceData[index2 - 5 + 3 * source.columnCount];
                    pixels7[16] = source.sourceData[index2 - 5 + 4 * source.columnCount];
                    pixels7[17] = source.sourceData[index2 - 5 + 5 * source.columnCount];
                    pixels7[18] = source.sourceData[index2 - 5 + 6 * source.columnCount];
                    pixels7[19] = source.sourceData[index2 - 5 + 7 * source.columnCount];
                    pixels7[20] = source.sourceData[index2 - 5 + 8 * source.columnCount];
                    pixels7[21] = source.sourceData[index2 - 5 + 9 * source.columnCount];
                    pixels7[22] = source.sourceData[index2 - 5 + 10 * source.columnCount];
                    pixels7[23] = source.sourceData[index2 - 5 + 11 * source.columnCount];
                    pixels7[24] = source.sourceData[index2 - 5 + 12 * source.columnCount];

                    pixels8[0] = source.sourceData[index2 - 4 - 12 * source.columnCount];
                    pixels8[1] = source.sourceData[index2 - 4 - 11 * source.columnCount];
                    pixels8[2] = source.sourceData[index2 - 4 - 10 * source.columnCount];
                    pixels8[3] = source.sourceData[index2 - 4 - 9 * source.columnCount];
                    pixels8[4] = source.sourceData[index2 - 4 - 8 * source.columnCount];
                    pixels8[5] = source.sourceData[index2 - 4 - 7 * source.columnCount];
                    pixels8[6] = source.sourceData[index2 - 4 - 6 * source.columnCount];
                    pixels8[7] = source.sourceData[index2 - 4 - 5 * source.columnCount];
                    pixels8[8] = source.sourceData[index2 - 4 - 4 * source.columnCount];
                    pixels8[9] = source.sourceData[index2 - 4 - 3 * source.columnCount];
                    pixels8[10] = source.sourceData[index2 - 4 - 2 * source.columnCount];
                    pixels8[11] = source.sourceData[index2 - 4 - source.columnCount];
                    pixels8[12] = source.sourceData[index2 - 4];
                    pixels8[13] = source.sourceData[index2 - 4 + source.columnCount];
                    pixels8[14] = source.sourceData[index2 - 4 + 2 * source.columnCount];
                    pixels8[15] = source.sourceData[index2 - 4 + 3 * source.columnCount];
                    pixels8[16] = source.sourceData[index2 - 4 + 4 * source.columnCount];
                    pixels8[17] = source.sourceData[index2 - 4 + 5 * source.columnCount];
                    pixels8[18] = source.sourceData[index2 - 4 + 6 * source.columnCount];
                    pixels8[19] = source.sourceData[index2 - 4 + 7 * source.columnCount];
                    pixels8[20] = source.sourceData[index2 - 4 + 8 * source.columnCount];
                    pixels8[21] = source.sourceData[index2 - 4 + 9 * source.columnCount];
                    pixels8[22] = source.sourceData[index2 - 4 + 10 * source.columnCount];
                    pixels8[23] = source.sourceData[index2 - 4 + 11 * source.columnCount];
                    pixels8[24] = source.sourceData[index2 - 4 + 12 * source.columnCount];

                    pixels9[0] = source.sourceData[index2 - 3 - 12 * source.columnCount];
                    pixels9[1] = source.sourceData[index2 - 3 - 11 * source.columnCount];
                    pixels9[2] = source.sourceData[index2 - 3 - 10 * source.columnCount];
                    pixels9[3] = source.sourceData[index2 - 3 - 9 * source.columnCount];
                    pixels9[4] = source.sourceData[index2 - 3 - 8 * source.columnCount];
                    pixels9[5] = source.sourceData[index2 - 3 - 7 * source.columnCount];
                    pixels9[6] = source.sourceData[index2 - 3 - 6 * source.columnCount];
                    pixels9[7] = source.sourceData[index2 - 3 - 5 * source.columnCount];
                    pixels9[8] = source.sourceData[index2 - 3 - 4 * source.columnCount];
                    pixels9[9] = source.sourceData[index2 - 3 - 3 * source.columnCount];
                    pixels9[10] = source.sourceData[index2 - 3 - 2 * source.columnCount];
                    pixels9[11] = source.sourceData[index2 - 3 - source.columnCount];
                    pixels9[12] = source.sourceData[index2 - 3];
                    pixels9[13] = source.sourceData[index2 - 3 + source.columnCount];
                    pixels9[14] = source.sourceData[index2 - 3 + 2 * source.columnCount];
                    pixels9[15] = source.sourceData[index2 - 3 + 3 * source.columnCount];
                    pixels9[16] = source.sourceData[index2 - 3 + 4 * source.columnCount];
                    pixels9[17] = source.sourceData[index2 - 3 + 5 * source.columnCount];
                    pixels9[18] = source.sourceData[index2 - 3 + 6 * source.columnCount];
                    pixels9[19] = source.sourceData[index2 - 3 + 7 * source.columnCount];
                    pixels9[20] = source.sourceData[index2 - 3 + 8 * source.columnCount];
                    pixels9[21] = source.sourceData[index2 - 3 + 9 * source.columnCount];
                    pixels9[22] = source.sourceData[index2 - 3 + 10 * source.columnCount];
                    pixels9[23] = source.sourceData[index2 - 3 + 11 * source.columnCount];
                    pixels9[24] = source.sourceData[index2 - 3 + 12 * source.columnCount];

                    pixels10[0] = source.sourceData[index2 - 2 - 12 * source.columnCount];
                    pixels10[1] = source.sourceData[index2 - 2 - 11 * source.columnCount];
                    pixels10[2] = source.sourceData[index2 - 2 - 10 * source.columnCount];
                    pixels10[3] = source.sourceData[index2 - 2 - 9 * source.columnCount];
                    pixels10[4] = source.sourceData[index2 - 2 - 8 * source.columnCount];
                    pixels10[5] = source.sourceData[index2 - 2 - 7 * source.columnCount];
                    pixels10[6] = source.sourceData[index2 - 2 - 6 * source.columnCount];
                    pixels10[7] = source.sourceData[index2 - 2 - 5 * source.columnCount];
                    pixels10[8] = source.sourceData[index2 - 2 - 4 * source.columnCount];
                    pixels10[9] = source.sourceData[index2 - 2 - 3 * source.columnCount];
                    pixels10[10] = source.sourceData[index2 - 2 - 2 * source.columnCount];
                    pixels10[11] = source.sourceData[index2 - 2 - source.columnCount];
                    pixels10[12] = source.sourceData[index2 - 2];
                    pixels10[13] = source.sourceData[index2 - 2 + source.columnCount];
                    pixels10[14] = source.sourceData[index2 - 2 + 2 * source.columnCount];
                    pixels10[15] = source.sourceData[index2 - 2 + 3 * source.columnCount];
                    pixels10[16] = source.sourceData[index2 - 2 + 4 * source.columnCount];
                    pixels10[17] = source.sourceData[index2 - 2 + 5 * source.columnCount];
                    pixels10[18] = source.sourceData[index2 - 2 + 6 * source.columnCount];
                    pixels10[19] = source.sourceData[index2 - 2 + 7 * source.columnCount];
                    pixels10[20] = source.sourceData[index2 - 2 + 8 * source.columnCount];
                    pixels10[21] = source.sourceData[index2 - 2 + 9 * source.columnCount];
                    pixels10[22] = source.sourceData[index2 - 2 + 10 * source.columnCount];
                    pixels10[23] = source.sourceData[index2 - 2 + 11 * source.columnCount];
                    pixels10[24] = source.sourceData[index2 - 2 + 12 * source.columnCount];

                    pixels11[0] = source.sourceData[index2 - 1 - 12 * source.columnCount];
                    pixels11[1] = source.sourceData[index2 - 1 - 11 * source.columnCount];
                    pixels11[2] = source.sourceData[index2 - 1 - 10 * source.columnCount];
                    pixels11[3] = source.sourceData[index2 - 1 - 9 * source.columnCount];
                    pixels11[4] = source.sourceData[index2 - 1 - 8 * source.columnCount];
                    pixels11[5] = source.sourceData[index2 - 1 - 7 * source.columnCount];
                    pixels11[6] = source.sourceData[index2 - 1 - 6 * source.columnCount];
                    pixels11[7] = source.sourceData[index2 - 1 - 5 * source.columnCount];
                    pixels11[8] = source.sourceData[index2 - 1 - 4 * source.columnCount];
                    pixels11[9] = source.sourceData[index2 - 1 - 3 * source.columnCount];
                    pixels11[10] = source.sourceData[index2 - 1 - 2 * source.columnCount];
                    pixels11[11] = source.sourceData[index2 - 1 - source.columnCount];
                    pixels11[12] = source.sourceData[index2 - 1];
                    pixels11[13] = source.sourceData[index2 - 1 + source.columnCount];
                    pixels11[14] = source.sourceData[index2 - 1 + 2 * source.columnCount];
                    pixels11[15] = source.sourceData[index2 - 1 + 3 * source.columnCount];
                    pixels11[16] = source.sourceData[index2 - 1 + 4 * source.columnCount];
                    pixels11[17] = source.sourceData[index2 - 1 + 5 * source.columnCount];
                    pixels11[18] = source.sourceData[index2 - 1 + 6 * source.columnCount];
                    pixels11[19] = source.sourceData[index2 - 1 + 7 * source.columnCount];
                    pixels11[20] = source.sourceData[index2 - 1 + 8 * source.columnCount];
                    pixels11[21] = source.sourceData[index2 - 1 + 9 * source.columnCount];
                    pixels11[22] = source.sourceData[index2 - 1 + 10 * source.columnCount];
                    pixels11[23] = source.sourceData[index2 - 1 + 11 * source.columnCount];
                    pixels11[24] = source.sourceData[index2 - 1 + 12 * source.columnCount];

                    // The window's centre column, the output pixel's own column; its slot 12 is
                    // the pixel itself at index2, and at the first column this is column 12.
                    pixels12[0] = source.sourceData[index2 - 12 * source.columnCount];
                    pixels12[1] = source.sourceData[index2 - 11 * source.columnCount];
                    pixels12[2] = source.sourceData[index2 - 10 * source.columnCount];
                    pixels12[3] = source.sourceData[index2 - 9 * source.columnCount];
                    pixels12[4] = source.sourceData[index2 - 8 * source.columnCount];
                    pixels12[5] = source.sourceData[index2 - 7 * source.columnCount];
                    pixels12[6] = source.sourceData[index2 - 6 * source.columnCount];
                    pixels12[7] = source.sourceData[index2 - 5 * source.columnCount];
                    pixels12[8] = source.sourceData[index2 - 4 * source.columnCount];
                    pixels12[9] = source.sourceData[index2 - 3 * source.columnCount];
                    pixels12[10] = source.sourceData[index2 - 2 * source.columnCount];
                    pixels12[11] = source.sourceData[index2 - source.columnCount];
                    pixels12[12] = source.sourceData[index2];
                    pixels12[13] = source.sourceData[index2 + source.columnCount];
                    pixels12[14] = source.sourceData[index2 + 2 * source.columnCount];
                    pixels12[15] = source.sourceData[index2 + 3 * source.columnCount];
                    pixels12[16] = source.sourceData[index2 + 4 * source.columnCount];
                    pixels12[17] = source.sourceData[index2 + 5 * source.columnCount];
                    pixels12[18] = source.sourceData[index2 + 6 * source.columnCount];
                    pixels12[19] = source.sourceData[index2 + 7 * source.columnCount];
                    pixels12[20] = source.sourceData[index2 + 8 * source.columnCount];
                    pixels12[21] = source.sourceData[index2 + 9 * source.columnCount];
                    pixels12[22] = source.sourceData[index2 + 10 * source.columnCount];
                    pixels12[23] = source.sourceData[index2 + 11 * source.columnCount];
                    pixels12[24] = source.sourceData[index2 + 12 * source.columnCount];

                    // Columns right of the centre use positive horizontal offsets; pixels13 is
                    // column col + 1.
                    pixels13[0] = source.sourceData[index2 + 1 - 12 * source.columnCount];
                    pixels13[1] = source.sourceData[index2 + 1 - 11 * source.columnCount];
                    pixels13[2] = source.sourceData[index2 + 1 - 10 * source.columnCount];
                    pixels13[3] = source.sourceData[index2 + 1 - 9 * source.columnCount];
                    pixels13[4] = source.sourceData[index2 + 1 - 8 * source.columnCount];
                    pixels13[5] = source.sourceData[index2 + 1 - 7 * source.columnCount];
                    pixels13[6] = source.sourceData[index2 + 1 - 6 * source.columnCount];
                    pixels13[7] = source.sourceData[index2 + 1 - 5 * source.columnCount];
                    pixels13[8] = source.sourceData[index2 + 1 - 4 * source.columnCount];
                    pixels13[9] = source.sourceData[index2 + 1 - 3 * source.columnCount];
                    pixels13[10] = source.sourceData[index2 + 1 - 2 * source.columnCount];
                    pixels13[11] = source.sourceData[index2 + 1 - source.columnCount];
                    pixels13[12] = source.sourceData[index2 + 1];
                    pixels13[13] = source.sourceData[index2 + 1 + source.columnCount];
                    pixels13[14] = source.sourceData[index2 + 1 + 2 * source.columnCount];
                    pixels13[15] = source.sourceData[index2 + 1 + 3 * source.columnCount];
                    pixels13[16] = source.sourceData[index2 + 1 + 4 * source.columnCount];
                    pixels13[17] = source.sourceData[index2 + 1 + 5 * source.columnCount];
                    pixels13[18] = source.sourceData[index2 + 1 + 6 * source.columnCount];
                    pixels13[19] = source.sourceData[index2 + 1 + 7 * source.columnCount];
                    pixels13[20] = source.sourceData[index2 + 1 + 8 * source.columnCount];
                    pixels13[21] = source.sourceData[index2 + 1 + 9 * source.columnCount];
                    pixels13[22] = source.sourceData[index2 + 1 + 10 * source.columnCount];
                    pixels13[23] = source.sourceData[index2 + 1 + 11 * source.columnCount];
                    pixels13[24] = source.sourceData[index2 + 1 + 12 * source.columnCount];

                    pixels14[0] = source.sourceData[index2 + 2 - 12 * source.columnCount];
                    pixels14[1] = source.sourceData[index2 + 2 - 11 * source.columnCount];
                    pixels14[2] = source.sourceData[index2 + 2 - 10 * source.columnCount];
                    pixels14[3] = source.sourceData[index2 + 2 - 9 * source.columnCount];
                    pixels14[4] = source.sourceData[index2 + 2 - 8 * source.columnCount];
                    pixels14[5] = source.sourceData[index2 + 2 - 7 * source.columnCount];
                    pixels14[6] = source.sourceData[index2 + 2 - 6 * source.columnCount];
                    pixels14[7] = source.sourceData[index2 + 2 - 5 * source.columnCount];
                    pixels14[8] = source.sourceData[index2 + 2 - 4 * source.columnCount];
                    pixels14[9] = source.sourceData[index2 + 2 - 3 * source.columnCount];
                    pixels14[10] = source.sourceData[index2 + 2 - 2 * source.columnCount];
                    pixels14[11] = source.sourceData[index2 + 2 - source.columnCount];
                    pixels14[12] = source.sourceData[index2 + 2];
                    pixels14[13] = source.sourceData[index2 + 2 + source.columnCount];
                    pixels14[14] = source.sourceData[index2 + 2 + 2 * source.columnCount];
                    pixels14[15] = source.sourceData[index2 + 2 + 3 * source.columnCount];
                    pixels14[16] = source.sourceData[index2 + 2 + 4 * source.columnCount];
                    pixels14[17] = source.sourceData[index2 + 2 + 5 * source.columnCount];
                    pixels14[18] = source.sourceData[index2 + 2 + 6 * source.columnCount];
                    pixels14[19] = source.sourceData[index2 + 2 + 7 * source.columnCount];
                    pixels14[20] = source.sourceData[index2 + 2 + 8 * source.columnCount];
                    pixels14[21] = source.sourceData[index2 + 2 + 9 * source.columnCount];
                    pixels14[22] = source.sourceData[index2 + 2 + 10 * source.columnCount];
                    pixels14[23] = source.sourceData[index2 + 2 + 11 * source.columnCount];
                    pixels14[24] = source.sourceData[index2 + 2 + 12 * source.columnCount];

                    pixels15[0] = source.sourceData[index2 + 3 - 12 * source.columnCount];
                    pixels15[1] = source.sourceData[index2 + 3 - 11 * source.columnCount];
                    pixels15[2] = source.sourceData[index2 + 3 - 10 * source.columnCount];
                    pixels15[3] = source.sourceData[index2 + 3 - 9 * source.columnCount];
                    pixels15[4] = source.sourceData[index2 + 3 - 8 * source.columnCount];
                    pixels15[5] = source.sourceData[index2 + 3 - 7 * source.columnCount];
                    pixels15[6] = source.sourceData[index2 + 3 - 6 * source.columnCount];
                    pixels15[7] = source.sourceData[index2 + 3 - 5 * source.columnCount];
                    pixels15[8] = source.sourceData[index2 + 3 - 4 * source.columnCount];
                    pixels15[9] = source.sourceData[index2 + 3 - 3 * source.columnCount];
                    pixels15[10] = source.sourceData[index2 + 3 - 2 * source.columnCount];
                    pixels15[11] = source.sourceData[index2 + 3 - source.columnCount];
                    pixels15[12] = source.sourceData[index2 + 3];
                    pixels15[13] = source.sourceData[index2 + 3 + source.columnCount];
                    pixels15[14] = source.sourceData[index2 + 3 + 2 * source.columnCount];
                    pixels15[15] = source.sourceData[index2 + 3 + 3 * source.columnCount];
                    pixels15[16] = source.sourceData[index2 + 3 + 4 * source.columnCount];
                    pixels15[17] = source.sourceData[index2 + 3 + 5 * source.columnCount];
                    pixels15[18] = source.sourceData[index2 + 3 + 6 * source.columnCount];
                    pixels15[19] = source.sourceData[index2 + 3 + 7 * source.columnCount];
                    pixels15[20] = source.sourceData[index2 + 3 + 8 * source.columnCount];
                    pixels15[21] = source.sourceData[index2 + 3 + 9 * source.columnCount];
                    pixels15[22] = source.sourceData[index2 + 3 + 10 * source.columnCount];
                    pixels15[23] = source.sourceData[index2 + 3 + 11 * source.columnCount];
                    pixels15[24] = source.sourceData[index2 + 3 + 12 * source.columnCount];

                    pixels16[0] = source.sourceData[index2 + 4 - 12 * source.columnCount];
                    pixels16[1] = source.sourceData[index2 + 4 - 11 * source.columnCount];
                    pixels16[2] = source.sourceData[index2 + 4 - 10 * source.columnCount];
                    pixels16[3] = source.sourceData[index2 + 4 - 9 * source.columnCount];
                    pixels16[4] = source.sourceData[index2 + 4 - 8 * source.columnCount];
                    pixels16[5] = source.sourceData[index2 + 4 - 7 * source.columnCount];
                    pixels16[6] = source.sourceData[index2 + 4 - 6 * source.columnCount];
                    pixels16[7] = source.sourceData[index2 + 4 - 5 * source.columnCount];
                    pixels16[8] = source.sourceData[index2 + 4 - 4 * source.columnCount];
                    pixels16[9] = source.sourceData[index2 + 4 - 3 * source.columnCount];
                    pixels16[10] = source.sourceData[index2 + 4 - 2 * source.columnCount];
                    pixels16[11] = source.sourceData[index2 + 4 - source.columnCount];
                    pixels16[12] = source.sourceData[index2 + 4];
                    pixels16[13] = source.sourceData[index2 + 4 + source.columnCount];
                    pixels16[14] = source.sourceData[index2 + 4 + 2 * source.columnCount];
                    pixels16[15] = source.sourceData[index2 + 4 + 3 * source.columnCount];
                    pixels16[16] = source.sourceData[index2 + 4 + 4 * source.columnCount];
                    pixels16[17] = source.sourceData[index2 + 4 + 5 * source.columnCount];
                    pixels16[18] = source.sourceData[index2 + 4 + 6 * source.columnCount];
                    pixels16[19] = source.sourceData[index2 + 4 + 7 * source.columnCount];
                    pixels16[20] = source.sourceData[index2 + 4 + 8 * source.columnCount];
                    pixels16[21] = source.sourceData[index2 + 4 + 9 * source.columnCount];
                    pixels16[22] = source.sourceData[index2 + 4 + 10 * source.columnCount];
                    pixels16[23] = source.sourceData[index2 + 4 + 11 * source.columnCount];
                    pixels16[24] = source.sourceData[index2 + 4 + 12 * source.columnCount];

                    pixels17[0] = source.sourceData[index2 + 5 - 12 * source.columnCount];
                    pixels17[1] = source.sourceData[index2 + 5 - 11 * source.columnCount];
                    pixels17[2] = source.sourceData[index2 + 5 - 10 * source.columnCount];
                    pixels17[3] = source.sourceData[index2 + 5 - 9 * source.columnCount];
                    pixels17[4] = source.sourceData[index2 + 5 - 8 * source.columnCount];
                    pixels17[5] = source.sourceData[index2 + 5 - 7 * source.columnCount];
                    pixels17[6] = source.sourceData[index2 + 5 - 6 * source.columnCount];
                    pixels17[7] = source.sourceData[index2 + 5 - 5 * source.columnCount];
                    pixels17[8] = source.sourceData[index2 + 5 - 4 * source.columnCount];
                    pixels17[9] = source.sourceData[index2 + 5 - 3 * source.columnCount];
                    pixels17[10] = source.sourceData[index2 + 5 - 2 * source.columnCount];
                    pixels17[11] = source.sourceData[index2 + 5 - source.columnCount];
                    pixels17[12] = source.sourceData[index2 + 5];
                    pixels17[13] = source.sourceData[index2 + 5 + source.columnCount];
                    pixels17[14] = source.sourceData[index2 + 5 + 2 * source.columnCount];
                    pixels17[15] = source.sourceData[index2 + 5 + 3 * source.columnCount];
                    pixels17[16] = source.sourceData[index2 + 5 + 4 * source.columnCount];
                    pixels17[17] = source.sourceData[index2 + 5 + 5 * source.columnCount];
                    pixels17[18] = source.sourceData[index2 + 5 + 6 * source.columnCount];
                    pixels17[19] = source.sourceData[index2 + 5 + 7 * source.columnCount];
                    pixels17[20] = source.sourceData[index2 + 5 + 8 * source.columnCount];
                    pixels17[21] = source.sourceData[index2 + 5 + 9 * source.columnCount];
                    pixels17[22] = source.sourceData[index2 + 5 + 10 * source.columnCount];
                    pixels17[23] = source.sourceData[index2 + 5 + 11 * source.columnCount];
                    pixels17[24] = source.sourceData[index2 + 5 + 12 * source.columnCount];

                    pixels18[0] = source.sourceData[index2 + 6 - 12 * source.columnCount];
                    pixels18[1] = source.sourceData[index2 + 6 - 11 * source.columnCount];
                    pixels18[2] = source.sourceData[index2 + 6 - 10 * source.columnCount];
                    pixels18[3] = source.sourceData[index2 + 6 - 9 * source.columnCount];
                    pixels18[4] = source.sourceData[index2 + 6 - 8 * source.columnCount];
                    pixels18[5] = source.sourceData[index2 + 6 - 7 * source.columnCount];
                    pixels18[6] = source.sourceData[index2 + 6 - 6 * source.columnCount];
                    pixels18[7] = source.sourceData[index2 + 6 - 5 * source.columnCount];
                    pixels18[8] = source.sourceData[index2 + 6 - 4 * source.columnCount];
                    pixels18[9] = source.sourceData[index2 + 6 - 3 * source.columnCount];
                    pixels18[10] = source.sourceData[index2 + 6 - 2 * source.columnCount];
                    pixels18[11] = source.sourceData[index2 + 6 - source.columnCount];
                    pixels18[12] = source.sourceData[index2 + 6];
                    pixels18[13] = source.sourceData[index2 + 6 + source.columnCount];
                    pixels18[14] = source.sourceData[index2 + 6 + 2 * source.columnCount];
                    pixels18[15] = source.sourceData[index2 + 6 + 3 * source.columnCount];
                    pixels18[16] = source.sourceData[index2 + 6 + 4 * source.columnCount];
                    pixels18[17] = source.sourceData[index2 + 6 + 5 * source.columnCount];
                    pixels18[18] = source.sourceData[index2 + 6 + 6 * source.columnCount];
                    pixels18[19] = source.sourceData[index2 + 6 + 7 * source.columnCount];
                    pixels18[20] = source.sourceData[index2 + 6 + 8 * source.columnCount];
                    pixels18[21] = source.sourceData[index2 + 6 + 9 * source.columnCount];
                    pixels18[22] = source.sourceData[index2 + 6 + 10 * source.columnCount];
                    pixels18[23] = source.sourceData[index2 + 6 + 11 * source.columnCount];
                    pixels18[24] = source.sourceData[index2 + 6 + 12 * source.columnCount];

                    pixels19[0] = source.sourceData[index2 + 7 - 12 * source.columnCount];
                    pixels19[1] = source.sourceData[index2 + 7 - 11 * source.columnCount];
                    pixels19[2] = source.sourceData[index2 + 7 - 10 * source.columnCount];
                    pixels19[3] = source.sourceData[index2 + 7 - 9 * source.columnCount];
                    pixels19[4] = source.sourceData[index2 + 7 - 8 * source.columnCount];
                    pixels19[5] = source.sourceData[index2 + 7 - 7 * source.columnCount];
                    pixels19[6] = source.sourceData[index2 + 7 - 6 * source.columnCount];
                    pixels19[7] = source.sourceData[index2 + 7 - 5 * source.columnCount];
                    pixels19[8] = source.sourceData[index2 + 7 - 4 * source.columnCount];
                    pixels19[9] = source.sourceData[index2 + 7 - 3 * source.columnCount];
                    pixels19[10] = source.sourceData[index2 + 7 - 2 * source.columnCount];
                    pixels19[11] = source.sourceData[index2 + 7 - source.columnCount];
                    pixels19[12] = source.sourceData[index2 + 7];
                    pixels19[13] = source.sourceData[index2 + 7 + source.columnCount];
                    pixels19[14] = source.sourceData[index2 + 7 + 2 * source.columnCount];
                    pixels19[15] = source.sourceData[index2 + 7 + 3 * source.columnCount];
                    pixels19[16] = source.sourceData[index2 + 7 + 4 * source.columnCount];
                    pixels19[17] = source.sourceData[index2 + 7 + 5 * source.columnCount];
                    pixels19[18] = source.sourceData[index2 + 7 + 6 * source.columnCount];
                    pixels19[19] = source.sourceData[index2 + 7 + 7 * source.columnCount];
                    pixels19[20] = source.sourceData[index2 + 7 + 8 * source.columnCount];
                    pixels19[21] = source.sourceData[index2 + 7 + 9 * source.columnCount];
                    pixels19[22] = source.sourceData[index2 + 7 + 10 * source.columnCount];
                    pixels19[23] = source.sourceData[index2 + 7 + 11 * source.columnCount];
                    pixels19[24] = source.sourceData[index2 + 7 + 12 * source.columnCount];

                    pixels20[0] = source.sourceData[index2 + 8 - 12 * source.columnCount];
                    pixels20[1] = source.sourceData[index2 + 8 - 11 * source.columnCount];
                    pixels20[2] = source.sourceData[index2 + 8 - 10 * source.columnCount];
                    pixels20[3] = source.sourceData[index2 + 8 - 9 * source.columnCount];
                    pixels20[4] = source.sourceData[index2 + 8 - 8 * source.columnCount];
                    pixels20[5] = source.sourceData[index2 + 8 - 7 * source.columnCount];
                    pixels20[6] = source.sourceData[index2 + 8 - 6 * source.columnCount];
                    pixels20[7] = source.sourceData[index2 + 8 - 5 * source.columnCount];
                    pixels20[8] = source.sourceData[index2 + 8 - 4 * source.columnCount];
                    pixels20[9] = source.sourceData[index2 + 8 - 3 * source.columnCount];
                    pixels20[10] = source.sourceData[index2 + 8 - 2 * source.columnCount];
                    pixels20[11] = source.sourceData[index2 + 8 - source.columnCount];
                    pixels20[12] = source.sourceData[index2 + 8];
                    pixels20[13] = source.sourceData[index2 + 8 + source.columnCount];
                    pixels20[14] = source.sourceData[index2 + 8 + 2 * source.columnCount];
                    pixels20[15] = source.sourceData[index2 + 8 + 3 * source.columnCount];
                    pixels20[16] = source.sourceData[index2 + 8 + 4 * source.columnCount];
                    pixels20[17] = source.sourceData[index2 + 8 + 5 * source.columnCount];
                    pixels20[18] = source.sourceData[index2 + 8 + 6 * source.columnCount];
                    pixels20[19] = source.sourceData[index2 + 8 + 7 * source.columnCount];
                    pixels20[20] = source.sourceData[index2 + 8 + 8 * source.columnCount];
                    pixels20[21] = source.sourceData[index2 + 8 + 9 * source.columnCount];
                    pixels20[22] = source.sourceData[index2 + 8 + 10 * source.columnCount];
                    pixels20[23] = source.sourceData[index2 + 8 + 11 * source.columnCount];
                    pixels20[24] = source.sourceData[index2 + 8 + 12 * source.columnCount];

                    pixels21[0] = source.sourceData[index2 + 9 - 12 * source.columnCount];
                    pixels21[1] = source.sourceData[index2 + 9 - 11 * source.columnCount];
                    pixels21[2] = source.sourceData[index2 + 9 - 10 * source.columnCount];
                    pixels21[3] = source.sourceData[index2 + 9 - 9 * source.columnCount];
                    pixels21[4] = source.sourceData[index2 + 9 - 8 * source.columnCount];
                    pixels21[5] = source.sourceData[index2 + 9 - 7 * source.columnCount];
                    pixels21[6] = source.sourceData[index2 + 9 - 6 * source.columnCount];
                    pixels21[7] = source.sourceData[index2 + 9 - 5 * source.columnCount];
                    pixels21[8] = source.sourceData[index2 + 9 - 4 * source.columnCount];
                    pixels21[9] = source.sourceData[index2 + 9 - 3 * source.columnCount];
                    pixels21[10] = source.sourceData[index2 + 9 - 2 * source.columnCount];
                    pixels21[11] = source.sourceData[index2 + 9 - source.columnCount];
                    pixels21[12] = source.sourceData[index2 + 9];
                    pixels21[13] = source.sourceData[index2 + 9 + source.columnCount];
                    pixels21[14] = source.sourceData[index2 + 9 + 2 * source.columnCount];
                    pixels21[15] = source.sourceData[index2 + 9 + 3 * source.columnCount];
                    pixels21[16] = source.sourceData[index2 + 9 + 4 * source.columnCount];
                    pixels21[17] = source.sourceData[index2 + 9 + 5 * source.columnCount];
                    pixels21[18] = source.sourceData[index2 + 9 + 6 * source.columnCount];
                    pixels21[19] = source.sourceData[index2 + 9 + 7 * source.columnCount];
                    pixels21[20] = source.sourceData[index2 + 9 + 8 * source.columnCount];
                    pixels21[21] = source.sourceData[index2 + 9 + 9 * source.columnCount];
                    pixels21[22] = source.sourceData[index2 + 9 + 10 * source.columnCount];
                    pixels21[23] = source.sourceData[index2 + 9 + 11 * source.columnCount];
                    pixels21[24] = source.sourceData[index2 + 9 + 12 * source.columnCount];

                    pixels22[0] = source.sourceData[index2 + 10 - 12 * source.columnCount];
                    pixels22[1] = source.sourceData[index2 + 10 - 11 * source.columnCount];
                    pixels22[2] = source.sourceData[index2 + 10 - 10 * source.columnCount];
                    pixels22[3] = source.sourceData[index2 + 10 - 9 * source.columnCount];
                    pixels22[4] = source.sourceData[index2 + 10 - 8 * source.columnCount];
                    pixels22[5] = source.sourceData[index2 + 10 - 7 * source.columnCount];
                    pixels22[6] = source.sourceData[index2 + 10 - 6 * source.columnCount];
                    pixels22[7] = source.sourceData[index2 + 10 - 5 * source.columnCount];
                    pixels22[8] = source.sourceData[index2 + 10 - 4 * source.columnCount];
                    pixels22[9] = source.sourceData[index2 + 10 - 3 * source.columnCount];
                    pixels22[10] = source.sourceData[index2 + 10 - 2 * source.columnCount];
                    pixels22[11] = source.sourceData[index2 + 10 - source.columnCount];
                    pixels22[12] = source.sourceData[index2 + 10];
                    pixels22[13] = source.sourceData[index2 + 10 + source.columnCount];
                    pixels22[14] = source.sourceData[index2 + 10 + 2 * source.columnCount];
                    pixels22[15] = source.sourceData[index2 + 10 + 3 * source.columnCount];
                    pixels22[16] = source.sourceData[index2 + 10 + 4 * source.columnCount];
                    pixels22[17] = source.sourceData[index2 + 10 + 5 * source.columnCount];
                    pixels22[18] = source.sourceData[index2 + 10 + 6 * source.columnCount];
                    pixels22[19] = source.sourceData[index2 + 10 + 7 * source.columnCount];
                    pixels22[20] = source.sourceData[index2 + 10 + 8 * source.columnCount];
                    pixels22[21] = source.sourceData[index2 + 10 + 9 * source.columnCount];
                    pixels22[22] = source.sourceData[index2 + 10 + 10 * source.columnCount];
                    pixels22[23] = source.sourceData[index2 + 10 + 11 * source.columnCount];
                    pixels22[24] = source.sourceData[index2 + 10 + 12 * source.columnCount];

                    // The last column filled in this branch is col + 11; column col + 12 is left
                    // to the pixels24 code after the branch, which runs for every column and so
                    // also covers the first one.
                    pixels23[0] = source.sourceData[index2 + 11 - 12 * source.columnCount];
                    pixels23[1] = source.sourceData[index2 + 11 - 11 * source.columnCount];
                    pixels23[2] = source.sourceData[index2 + 11 - 10 * source.columnCount];
                    pixels23[3] = source.sourceData[index2 + 11 - 9 * source.columnCount];
                    pixels23[4] = source.sourceData[index2 + 11 - 8 * source.columnCount];
                    pixels23[5] = source.sourceData[index2 + 11 - 7 * source.columnCount];
                    pixels23[6] = source.sourceData[index2 + 11 - 6 * source.columnCount];
                    pixels23[7] = source.sourceData[index2 + 11 - 5 * source.columnCount];
                    pixels23[8] = source.sourceData[index2 + 11 - 4 * source.columnCount];
                    pixels23[9] = source.sourceData[index2 + 11 - 3 * source.columnCount];
                    pixels23[10] = source.sourceData[index2 + 11 - 2 * source.columnCount];
                    pixels23[11] = source.sourceData[index2 + 11 - source.columnCount];
                    pixels23[12] = source.sourceData[index2 + 11];
                    pixels23[13] = source.sourceData[index2 + 11 + source.columnCount];
                    pixels23[14] = source.sourceData[index2 + 11 + 2 * source.columnCount];
                    pixels23[15] = source.sourceData[index2 + 11 + 3 * source.columnCount];
                    pixels23[16] = source.sourceData[index2 + 11 + 4 * source.columnCount];
                    pixels23[17] = source.sourceData[index2 + 11 + 5 * source.columnCount];
                    pixels23[18] = source.sourceData[index2 + 11 + 6 * source.columnCount];
                    pixels23[19] = source.sourceData[index2 + 11 + 7 * source.columnCount];
                    pixels23[20] = source.sourceData[index2 + 11 + 8 * source.columnCount];
                    pixels23[21] = source.sourceData[index2 + 11 + 9 * source.columnCount];
                    pixels23[22] = source.sourceData[index2 + 11 + 10 * source.columnCount];
                    pixels23[23] = source.sourceData[index2 + 11 + 11 * source.columnCount];
                    pixels23[24] = source.sourceData[index2 + 11 + 12 * source.columnCount];

                    // Arrays.sort on a double array orders values ascending, placing -0.0 before
                    // 0.0 and any NaN after every number, so a NaN sample counts as larger than
                    // all numbers; it can move a column median up by one position but becomes the
                    // median only if at least 13 of the 25 samples are NaN.
                    Arrays.sort(pixels0);
                    // Index m = 12 of the sorted array is the exact median of 25 samples. Example:
                    // samples 0 to 24 in any order sort to 0..24 and give 12; a column of 24 zeros
                    // and one 255 gives 0, so a single outlier never reaches the median.
                    value0 = pixels0[m];
                    Arrays.sort(pixels1);
                    value1 = pixels1[m];
                    Arrays.sort(pixels2);
                    value2 = pixels2[m];
                    Arrays.sort(pixels3);
                    value3 = pixels3[m];
                    Arrays.sort(pixels4);
                    value4 = pixels4[m];
                    Arrays.sort(pixels5);
                    value5 = pixels5[m];
                    Arrays.sort(pixels6);
                    value6 = pixels6[m];
                    Arrays.sort(pixels7);
                    value7 = pixels7[m];
                    Arrays.sort(pixels8);
                    value8 = pixels8[m];
                    Arrays.sort(pixels9);
                    value9 = pixels9[m];
                    Arrays.sort(pixels10);
                    value10 = pixels10[m];
                    Arrays.sort(pixels11);
                    value11 = pixels11[m];
                    Arrays.sort(pixels12);
                    value12 = pixels12[m];
                    Arrays.sort(pixels13);
                    value13 = pixels13[m];
                    Arrays.sort(pixels14);
                    value14 = pixels14[m];
                    Arrays.sort(pixels15);
                    value15 = pixels15[m];
                    Arrays.sort(pixels16);
                    value16 = pixels16[m];
                    Arrays.sort(pixels17);
                    value17 = pixels17[m];
                    Arrays.sort(pixels18);
                    value18 = pixels18[m];
                    Arrays.sort(pixels19);
                    value19 = pixels19[m];
                    Arrays.sort(pixels20);
                    value20 = pixels20[m];
                    Arrays.sort(pixels21);
                    value21 = pixels21[m];
                    Arrays.sort(pixels22);
                    value22 = pixels22[m];
                    Arrays.sort(pixels23);
                    // After the branch value0 to value23 hold the medians of columns col - 12 to
                    // col + 11; on later columns the same variables already hold these values from
                    // the shift at the end of the previous iteration, which is why the branch is
                    // needed only once per row.
                    value23 = pixels23[m];

                }

                // Copies the 24 retained column medians into pixels left to right. Their order
                // does not affect the result, since pixels is sorted next, but the copy is
                // required because the previous sort left pixels holding the last pixel's medians
                // in sorted order.
                pixels[0] = value0;
                pixels[1] = value1;
                pixels[2] = value2;
                pixels[3] = value3;
                pixels[4] = value4;
                pixels[5] = value5;
                pixels[6] = value6;
                pixels[7] = value7;
                pixels[8] = value8;
                pixels[9] = value9;
                pixels[10] = value10;
                pixels[11] = value11;
                pixels[12] = value12;
                pixels[13] = value13;
                pixels[14] = value14;
                pixels[15] = value15;
                pixels[16] = value16;
                pixels[17] = value17;
                pixels[18] = value18;
                pixels[19] = value19;
                pixels[20] = value20;
                pixels[21] = value21;
                pixels[22] = value22;
                pixels[23] = value23;

                // Reads the entering column, col + 12, for every column including the first.
                // Example: columnCount = 100, row = 12, col = 12 give slot 0 at 1212 + 12 - 1200 =
                // 24, row 0 column 24, and slot 24 at 1212 + 12 + 1200 = 2424, row 24 column 24.
                pixels24[0] = source.sourceData[index2 + 12 - 12 * source.columnCount];
                pixels24[1] = source.sourceData[index2 + 12 - 11 * source.columnCount];
                pixels24[2] = source.sourceData[index2 + 12 - 10 * source.columnCount];
                pixels24[3] = source.sourceData[index2 + 12 - 9 * source.columnCount];
                pixels24[4] = source.sourceData[index2 + 12 - 8 * source.columnCount];
                pixels24[5] = source.sourceData[index2 + 12 - 7 * source.columnCount];
                pixels24[6] = source.sourceData[index2 + 12 - 6 * source.columnCount];
                pixels24[7] = source.sourceData[index2 + 12 - 5 * source.columnCount];
                pixels24[8] = source.sourceData[index2 + 12 - 4 * source.columnCount];
                pixels24[9] = source.sourceData[index2 + 12 - 3 * source.columnCount];
                pixels24[10] = source.sourceData[index2 + 12 - 2 * source.columnCount];
                pixels24[11] = source.sourceData[index2 + 12 - source.columnCount];
                pixels24[12] = source.sourceData[index2 + 12];
                pixels24[13] = source.sourceData[index2 + 12 + source.columnCount];
                pixels24[14] = source.sourceData[index2 + 12 + 2 * source.columnCount];
                pixels24[15] = source.sourceData[index2 + 12 + 3 * source.columnCount];
                pixels24[16] = source.sourceData[index2 + 12 + 4 * source.columnCount];
                pixels24[17] = source.sourceData[index2 + 12 + 5 * source.columnCount];
                pixels24[18] = source.sourceData[index2 + 12 + 6 * source.columnCount];
                pixels24[19] = source.sourceData[index2 + 12 + 7 * source.columnCount];
                pixels24[20] = source.sourceData[index2 + 12 + 8 * source.columnCount];
                pixels24[21] = source.sourceData[index2 + 12 + 9 * source.columnCount];
                pixels24[22] = source.sourceData[index2 + 12 + 10 * source.columnCount];
                pixels24[23] = source.sourceData[index2 + 12 + 11 * source.columnCount];
                pixels24[24] = source.sourceData[index2 + 12 + 12 * source.columnCount];

                // On every column after the first only this column is sorted, so each later output
                // pixel costs two sorts of 25 values instead of sorting all 625 window samples.
                Arrays.sort(pixels24);
                value24 = pixels24[m];

                // With this slot filled, pixels holds the medians of all 25 window columns, col -
                // 12 through col + 12.
                pixels[24] = value24;

                // Sorting the column medians reorders pixels; the sliding state stays intact
                // because it is kept in value0 to value24, not in this array.
                Arrays.sort(pixels);
                // The stored value is the median of the 25 column medians, which in general
                // differs from the median of all 625 window samples. Example: if 13 columns have
                // median 10 and 12 columns have median 200, the output is 10 however the other
                // samples within those columns are spread.
                value = pixels[m];
                // Each covered index is written once per call. The result goes to resultData while
                // windows read only sourceData, so as long as the two are separate arrays earlier
                // outputs do not feed back into the windows of later pixels.
                source.resultData[index2] = value;

                // Shifts the medians one column left for the next pixel: value0 is discarded and
                // value24 moves into value23. The assignments run from value0 upward so each reads
                // its neighbour before that neighbour is overwritten; running them from value23
                // downward would copy value24 into every slot.
                value0 = value1;
                value1 = value2;
                value2 = value3;
                value3 = value4;
                value4 = value5;
                value5 = value6;
                value6 = value7;
                value7 = value8;
                value8 = value9;
                value9 = value10;
                value10 = value11;
                value11 = value12;
                value12 = value13;
                value13 = value14;
                value14 = value15;
                value15 = value16;
                value16 = value17;
                value17 = value18;
                value18 = value19;
                value19 = value20;
                value20 = value21;
                value21 = value22;
                value22 = value23;
                // value24 itself is left as is and is overwritten by the next column's pixels24
                // median before it is read again.
                value23 = value24;

            }

            // Cancellation is polled only after a whole row has been written, so a cancel request
            // takes effect at the next row boundary and the rows already finished keep their
            // filtered values in resultData.
            if (isCancelled()) {
                // Returns before the cleanup below; the result is null on this path too, and
                // calling get() on a cancelled SwingWorker throws a CancellationException rather
                // than yielding this value.
                return null;
            }

        }

        // Drops the references to the scratch arrays before returning; the arrays are local to
        // this call, so each run of filterRows allocates its own 26 arrays and no state is kept
        // between calls.
        pixels0 = null;
        pixels1 = null;
        pixels2 = null;
        pixels3 = null;
        pixels4 = null;
        pixels5 = null;
        pixels6 = null;
        pixels7 = null;
        pixels8 = null;
        pixels9 = null;
        pixels10 = null;
        pixels11 = null;
        pixels12 = null;
        pixels13 = null;
        pixels14 = null;
        pixels15 = null;
        pixels16 = null;
        pixels17 = null;
        pixels18 = null;
        pixels19 = null;
        pixels20 = null;
        pixels21 = null;
        pixels22 = null;
        pixels23 = null;
        pixels24 = null;
        pixels = null;

        // Completion is signalled only by returning normally; there is no result object, the
        // filtered data being in source.resultData.
        return null;
    }

    /**
     * Runs on the SwingWorker background thread once execute() is called, so filtering happens off
     * the event dispatch thread; the Object return type follows from the class extending
     * SwingWorker without type arguments.
     */
    @Override
    protected Object doInBackground() {

        // Passes on whatever filterRows returns, always null, so the filtered output has to be
        // read from source.resultData, not from get().
        return filterRows();

    }

}
