/*
 * Runs a 15 by 15 median-style filter over a band of image rows as a SwingWorker background task,
 * reading the shared image object's flat row-major sourceData and writing its resultData. The
 * constructor clamps the band so every window stays inside the image, and doInBackground calls
 * filterRows, which walks each row from left to right. Rather than sorting all 225 pixels, it
 * takes the median of each 15-pixel column and then the median of those 15 column medians.
 * Fourteen column medians carry over from one pixel to the next, so each step sorts only one new
 * column. A worker writes resultData only at indices in its own rows, and rows and columns within
 * 7 of an edge are never written.
 */
package unnamed;

import java.util.Arrays;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker with no result or progress type; the work returns null whether it finishes or is
 * cancelled.
 */
class MedianFilterWorker5 extends SwingWorker {

  /**
   * First row filtered, inclusive; after the constructor it is at least 7 when it was passed as 0.
   */
  int startRow;
  /**
   * Row bound, exclusive; the constructor caps it at rowCount - 7 so the lowest window row is the
   * last image row.
   */
  int endRow;
  /**
   * Holds the dimensions and both pixel arrays. Pixel [row, col] sits at row * columnCount + col,
   * as filterRows computes the index.
   */
  final MedianDPFilterWorker image;

  /**
   * Only a startRow of exactly 0 is moved to 7. Any other startRow is kept as given, so a caller's
   * band must start at 0 or at a row of at least 7 for the upward reach of 7 rows to stay in
   * bounds.
   */
  public MedianFilterWorker5(final MedianDPFilterWorker image, final int startRow, final int endRow) {
    super();
    this.image = image;
    this.startRow = startRow;
    if (this.startRow == 0) {
      this.startRow = 7;
    }
    this.endRow = endRow;
    // Example: rowCount 480 and endRow 480 gives endRow 473. The last row filtered is then 472,
    // whose window spans rows 465 to 479. A smaller endRow is left alone.
    if (this.endRow > image.rowCount - 7) {
      this.endRow = image.rowCount - 7;
    }
  }

  /**
   * Returns null in every case, whether the band is finished or cancellation stops it after a row.
   * Callers learn the outcome from the SwingWorker state, not from this value.
   */
  protected Void filterRows() {
    // Flat index of the centre pixel. It is assigned on every pass, so the window arrays are
    // always addressed relative to the current pixel.
    int index; // index of [i,j], middle pixel
    int rowOffset;
    // Middle slot of a sorted 15-element array, with 7 values below it and 7 above.
    int medianIndex = 7;
    int windowSize = 15;
    // Holds the 15 column medians for the current pixel. It is refilled from med0 to med14 before
    // every sort, because sorting loses their left-to-right order.
    double[] medianColumn = new double[windowSize];
    // double0 to double14 each hold one 15-pixel vertical column of the window, double0 at column
    // j - 7 and double14 at j + 7. They are allocated once per call and reused for every row.
    double[] double0 = new double[windowSize];
    double[] double1 = new double[windowSize];
    double[] double2 = new double[windowSize];
    double[] double3 = new double[windowSize];
    double[] double4 = new double[windowSize];
    double[] double5 = new double[windowSize];
    double[] double6 = new double[windowSize];
    double[] double7 = new double[windowSize];
    double[] double8 = new double[windowSize];
    double[] double9 = new double[windowSize];
    double[] double10 = new double[windowSize];
    double[] double11 = new double[windowSize];
    double[] double12 = new double[windowSize];
    double[] double13 = new double[windowSize];
    double[] double14 = new double[windowSize];
    // med0 to med14 are the column medians for columns j - 7 to j + 7 in order. The zeros are
    // never used, because every row enters the j == 7 branch first and sets med0 to med13.
    double med0 = 0;
    double med1 = 0;
    double med2 = 0;
    double med3 = 0;
    double med4 = 0;
    double med5 = 0;
    double med6 = 0;
    double med7 = 0;
    double med8 = 0;
    double med9 = 0;
    double med10 = 0;
    double med11 = 0;
    double med12 = 0;
    double med13 = 0;
    double med14 = 0;

    for (int i = startRow; i < endRow; i++) {
      // Start of row i in the flat arrays; adding j gives pixel [i, j].
      rowOffset = i * image.columnCount;
      // Columns 7 to columnCount - 8 are filtered, so reaching 7 columns left and right stays
      // within the row.
      for (int j = 7; j < image.columnCount - 7; j++) {
        index = j + rowOffset;
        // At the first column of each row no medians carry over from the row before, so the 14
        // left columns of the window are gathered and their medians taken from scratch. Later
        // columns reuse them.
        if (j == 7) {
          // first 14 columns of the 15 by 15 block gathered below
          // [i-7,j-7]...[i+7,j-7]
          // [i-7,j-6]...[i+7,j-6]
          // [i-7,j-5]...[i+7,j-5]
          // [i-7,j-4]...[i+7,j-4]
          // [i-7,j-3]...[i+7,j-3]
          // [i-7,j-2]...[i+7,j-2]
          // [i-7,j-1]...[i+7,j-1]
          // [i-7,j]...[i+7,j]
          // [i-7,j+1]...[i+7,j+1]
          // [i-7,j+2]...[i+7,j+2]
          // [i-7,j+3]...[i+7,j+3]
          // [i-7,j+4]...[i+7,j+4]
          // [i-7,j+5]...[i+7,j+5]
          // [i-7,j+6]...[i+7,j+6]

          double0[0] = image.sourceData[index - 7 - 7 * image.columnCount];
          // Example: columnCount 100, i 10 and j 7 give index 1007. double0[0] reads 1007 - 7 -
          // 700 = 300, which is [3, 0], the top-left corner of the window. Each following slot
          // steps one row down, by columnCount.
          double0[1] = image.sourceData[index - 7 - 6 * image.columnCount];
          double0[2] = image.sourceData[index - 7 - 5 * image.columnCount];
          double0[3] = image.sourceData[index - 7 - 4 * image.columnCount];
          double0[4] = image.sourceData[index - 7 - 3 * image.columnCount];
          double0[5] = image.sourceData[index - 7 - 2 * image.columnCount];
          double0[6] = image.sourceData[index - 7 - image.columnCount];
          double0[7] = image.sourceData[index - 7];
          double0[8] = image.sourceData[index - 7 + image.columnCount];
          double0[9] = image.sourceData[index - 7 + 2 * image.columnCount];
          double0[10] = image.sourceData[index - 7 + 3 * image.columnCount];
          double0[11] = image.sourceData[index - 7 + 4 * image.columnCount];
          double0[12] = image.sourceData[index - 7 + 5 * image.columnCount];
          double0[13] = image.sourceData[index - 7 + 6 * image.columnCount];
          double0[14] = image.sourceData[index - 7 + 7 * image.columnCount];

          double1[0] = image.sourceData[index - 6 - 7 * image.columnCount];
          double1[1] = image.sourceData[index - 6 - 6 * image.columnCount];
          double1[2] = image.sourceData[index - 6 - 5 * image.columnCount];
          double1[3] = image.sourceData[index - 6 - 4 * image.columnCount];
          double1[4] = image.sourceData[index - 6 - 3 * image.columnCount];
          double1[5] = image.sourceData[index - 6 - 2 * image.columnCount];
          double1[6] = image.sourceData[index - 6 - image.columnCount];
          double1[7] = image.sourceData[index - 6];
          double1[8] = image.sourceData[index - 6 + image.columnCount];
          double1[9] = image.sourceData[index - 6 + 2 * image.columnCount];
          double1[10] = image.sourceData[index - 6 + 3 * image.columnCount];
          double1[11] = image.sourceData[index - 6 + 4 * image.columnCount];
          double1[12] = image.sourceData[index - 6 + 5 * image.columnCount];
          double1[13] = image.sourceData[index - 6 + 6 * image.columnCount];
          double1[14] = image.sourceData[index - 6 + 7 * image.columnCount];

          double2[0] = image.sourceData[index - 5 - 7 * image.columnCount];
          double2[1] = image.sourceData[index - 5 - 6 * image.columnCount];
          double2[2] = image.sourceData[index - 5 - 5 * image.columnCount];
          double2[3] = image.sourceData[index - 5 - 4 * image.columnCount];
          double2[4] = image.sourceData[index - 5 - 3 * image.columnCount];
          double2[5] = image.sourceData[index - 5 - 2 * image.columnCount];
          double2[6] = image.sourceData[index - 5 - image.columnCount];
          double2[7] = image.sourceData[index - 5];
          double2[8] = image.sourceData[index - 5 + image.columnCount];
          double2[9] = image.sourceData[index - 5 + 2 * image.columnCount];
          double2[10] = image.sourceData[index - 5 + 3 * image.columnCount];
          double2[11] = image.sourceData[index - 5 + 4 * image.columnCount];
          double2[12] = image.sourceData[index - 5 + 5 * image.columnCount];
          double2[13] = image.sourceData[index - 5 + 6 * image.columnCount];
          double2[14] = image.sourceData[index - 5 + 7 * image.columnCount];

          double3[0] = image.sourceData[index - 4 - 7 * image.columnCount];
          double3[1] = image.sourceData[index - 4 - 6 * image.columnCount];
          double3[2] = image.sourceData[index - 4 - 5 * image.columnCount];
          double3[3] = image.sourceData[index - 4 - 4 * image.columnCount];
          double3[4] = image.sourceData[index - 4 - 3 * image.columnCount];
          double3[5] = image.sourceData[index - 4 - 2 * image.columnCount];
          double3[6] = image.sourceData[index - 4 - image.columnCount];
          double3[7] = image.sourceData[index - 4];
          double3[8] = image.sourceData[index - 4 + image.columnCount];
          double3[9] = image.sourceData[index - 4 + 2 * image.columnCount];
          double3[10] = image.sourceData[index - 4 + 3 * image.columnCount];
          double3[11] = image.sourceData[index - 4 + 4 * image.columnCount];
          double3[12] = image.sourceData[index - 4 + 5 * image.columnCount];
          double3[13] = image.sourceData[index - 4 + 6 * image.columnCount];
          double3[14] = image.sourceData[index - 4 + 7 * image.columnCount];

          double4[0] = image.sourceData[index - 3 - 7 * image.columnCount];
          double4[1] = image.sourceData[index - 3 - 6 * image.columnCount];
          double4[2] = image.sourceData[index - 3 - 5 * image.columnCount];
          double4[3] = image.sourceData[index - 3 - 4 * image.columnCount];
          double4[4] = image.sourceData[index - 3 - 3 * image.columnCount];
          double4[5] = image.sourceData[index - 3 - 2 * image.columnCount];
          double4[6] = image.sourceData[index - 3 - image.columnCount];
          double4[7] = image.sourceData[index - 3];
          double4[8] = image.sourceData[index - 3 + image.columnCount];
          double4[9] = image.sourceData[index - 3 + 2 * image.columnCount];
          double4[10] = image.sourceData[index - 3 + 3 * image.columnCount];
          double4[11] = image.sourceData[index - 3 + 4 * image.columnCount];
          double4[12] = image.sourceData[index - 3 + 5 * image.columnCount];
          double4[13] = image.sourceData[index - 3 + 6 * image.columnCount];
          double4[14] = image.sourceData[index - 3 + 7 * image.columnCount];

          double5[0] = image.sourceData[index - 2 - 7 * image.columnCount];
          double5[1] = image.sourceData[index - 2 - 6 * image.columnCount];
          double5[2] = image.sourceData[index - 2 - 5 * image.columnCount];
          double5[3] = image.sourceData[index - 2 - 4 * image.columnCount];
          double5[4] = image.sourceData[index - 2 - 3 * image.columnCount];
          double5[5] = image.sourceData[index - 2 - 2 * image.columnCount];
          double5[6] = image.sourceData[index - 2 - image.columnCount];
          double5[7] = image.sourceData[index - 2];
          double5[8] = image.sourceData[index - 2 + image.columnCount];
          double5[9] = image.sourceData[index - 2 + 2 * image.columnCount];
          double5[10] = image.sourceData[index - 2 + 3 * image.columnCount];
          double5[11] = image.sourceData[index - 2 + 4 * image.columnCount];
          double5[12] = image.sourceData[index - 2 + 5 * image.columnCount];
          double5[13] = image.sourceData[index - 2 + 6 * image.columnCount];
          double5[14] = image.sourceData[index - 2 + 7 * image.columnCount];

          double6[0] = image.sourceData[index - 1 - 7 * image.columnCount];
          double6[1] = image.sourceData[index - 1 - 6 * image.columnCount];
          double6[2] = image.sourceData[index - 1 - 5 * image.columnCount];
          double6[3] = image.sourceData[index - 1 - 4 * image.columnCount];
          double6[4] = image.sourceData[index - 1 - 3 * image.columnCount];
          double6[5] = image.sourceData[index - 1 - 2 * image.columnCount];
          double6[6] = image.sourceData[index - 1 - image.columnCount];
          double6[7] = image.sourceData[index - 1];
          double6[8] = image.sourceData[index - 1 + image.columnCount];
          double6[9] = image.sourceData[index - 1 + 2 * image.columnCount];
          double6[10] = image.sourceData[index - 1 + 3 * image.columnCount];
          double6[11] = image.sourceData[index - 1 + 4 * image.columnCount];
          double6[12] = image.sourceData[index - 1 + 5 * image.columnCount];
          double6[13] = image.sourceData[index - 1 + 6 * image.columnCount];
          double6[14] = image.sourceData[index - 1 + 7 * image.columnCount];

          // With no column offset, double7 is the centre column itself, from [i - 7, j] through [i
          // + 7, j].
          double7[0] = image.sourceData[index - 7 * image.columnCount];
          double7[1] = image.sourceData[index - 6 * image.columnCount];
          double7[2] = image.sourceData[index - 5 * image.columnCount];
          double7[3] = image.sourceData[index - 4 * image.columnCount];
          double7[4] = image.sourceData[index - 3 * image.columnCount];
          double7[5] = image.sourceData[index - 2 * image.columnCount];
          double7[6] = image.sourceData[index - image.columnCount];
          double7[7] = image.sourceData[index];
          double7[8] = image.sourceData[index + image.columnCount];
          double7[9] = image.sourceData[index + 2 * image.columnCount];
          double7[10] = image.sourceData[index + 3 * image.columnCount];
          double7[11] = image.sourceData[index + 4 * image.columnCount];
          double7[12] = image.sourceData[index + 5 * image.columnCount];
          double7[13] = image.sourceData[index + 6 * image.columnCount];
          double7[14] = image.sourceData[index + 7 * image.columnCount];

          double8[0] = image.sourceData[index + 1 - 7 * image.columnCount];
          double8[1] = image.sourceData[index + 1 - 6 * image.columnCount];
          double8[2] = image.sourceData[index + 1 - 5 * image.columnCount];
          double8[3] = image.sourceData[index + 1 - 4 * image.columnCount];
          double8[4] = image.sourceData[index + 1 - 3 * image.columnCount];
          double8[5] = image.sourceData[index + 1 - 2 * image.columnCount];
          double8[6] = image.sourceData[index + 1 - image.columnCount];
          double8[7] = image.sourceData[index + 1];
          double8[8] = image.sourceData[index + 1 + image.columnCount];
          double8[9] = image.sourceData[index + 1 + 2 * image.columnCount];
          double8[10] = image.sourceData[index + 1 + 3 * image.columnCount];
          double8[11] = image.sourceData[index + 1 + 4 * image.columnCount];
          double8[12] = image.sourceData[index + 1 + 5 * image.columnCount];
          double8[13] = image.sourceData[index + 1 + 6 * image.columnCount];
          double8[14] = image.sourceData[index + 1 + 7 * image.columnCount];

          double9[0] = image.sourceData[index + 2 - 7 * image.columnCount];
          double9[1] = image.sourceData[index + 2 - 6 * image.columnCount];
          double9[2] = image.sourceData[index + 2 - 5 * image.columnCount];
          double9[3] = image.sourceData[index + 2 - 4 * image.columnCount];
          double9[4] = image.sourceData[index + 2 - 3 * image.columnCount];
          double9[5] = image.sourceData[index + 2 - 2 * image.columnCount];
          double9[6] = image.sourceData[index + 2 - image.columnCount];
          double9[7] = image.sourceData[index + 2];
          double9[8] = image.sourceData[index + 2 + image.columnCount];
          double9[9] = image.sourceData[index + 2 + 2 * image.columnCount];
          double9[10] = image.sourceData[index + 2 + 3 * image.columnCount];
          double9[11] = image.sourceData[index + 2 + 4 * image.columnCount];
          double9[12] = image.sourceData[index + 2 + 5 * image.columnCount];
          double9[13] = image.sourceData[index + 2 + 6 * image.columnCount];
          double9[14] = image.sourceData[index + 2 + 7 * image.columnCount];

          double10[0] = image.sourceData[index + 3 - 7 * image.columnCount];
          double10[1] = image.sourceData[index + 3 - 6 * image.columnCount];
          double10[2] = image.sourceData[index + 3 - 5 * image.columnCount];
          double10[3] = image.sourceData[index + 3 - 4 * image.columnCount];
          double10[4] = image.sourceData[index + 3 - 3 * image.columnCount];
          double10[5] = image.sourceData[index + 3 - 2 * image.columnCount];
          double10[6] = image.sourceData[index + 3 - image.columnCount];
          double10[7] = image.sourceData[index + 3];
          double10[8] = image.sourceData[index + 3 + image.columnCount];
          double10[9] = image.sourceData[index + 3 + 2 * image.columnCount];
          double10[10] = image.sourceData[index + 3 + 3 * image.columnCount];
          double10[11] = image.sourceData[index + 3 + 4 * image.columnCount];
          double10[12] = image.sourceData[index + 3 + 5 * image.columnCount];
          double10[13] = image.sourceData[index + 3 + 6 * image.columnCount];
          double10[14] = image.sourceData[index + 3 + 7 * image.columnCount];

          double11[0] = image.sourceData[index + 4 - 7 * image.columnCount];
          double11[1] = image.sourceData[index + 4 - 6 * image.columnCount];
          double11[2] = image.sourceData[index + 4 - 5 * image.columnCount];
          double11[3] = image.sourceData[index + 4 - 4 * image.columnCount];
          double11[4] = image.sourceData[index + 4 - 3 * image.columnCount];
          double11[5] = image.sourceData[index + 4 - 2 * image.columnCount];
          double11[6] = image.sourceData[index + 4 - image.columnCount];
          double11[7] = image.sourceData[index + 4];
          double11[8] = image.sourceData[index + 4 + image.columnCount];
          double11[9] = image.sourceData[index + 4 + 2 * image.columnCount];
          double11[10] = image.sourceData[index + 4 + 3 * image.columnCount];
          double11[11] = image.sourceData[index + 4 + 4 * image.columnCount];
          double11[12] = image.sourceData[index + 4 + 5 * image.columnCount];
          double11[13] = image.sourceData[index + 4 + 6 * image.columnCount];
          double11[14] = image.sourceData[index + 4 + 7 * image.columnCount];

          double12[0] = image.sourceData[index + 5 - 7 * image.columnCount];
          double12[1] = image.sourceData[index + 5 - 6 * image.columnCount];
          double12[2] = image.sourceData[index + 5 - 5 * image.columnCount];
          double12[3] = image.sourceData[index + 5 - 4 * image.columnCount];
          double12[4] = image.sourceData[index + 5 - 3 * image.columnCount];
          double12[5] = image.sourceData[index + 5 - 2 * image.columnCount];
          double12[6] = image.sourceData[index + 5 - image.columnCount];
          double12[7] = image.sourceData[index + 5];
          double12[8] = image.sourceData[index + 5 + image.columnCount];
          double12[9] = image.sourceData[index + 5 + 2 * image.columnCount];
          double12[10] = image.sourceData[index + 5 + 3 * image.columnCount];
          double12[11] = image.sourceData[index + 5 + 4 * image.columnCount];
          double12[12] = image.sourceData[index + 5 + 5 * image.columnCount];
          double12[13] = image.sourceData[index + 5 + 6 * image.columnCount];
          double12[14] = image.sourceData[index + 5 + 7 * image.columnCount];

          double13[0] = image.sourceData[index + 6 - 7 * image.columnCount];
          double13[1] = image.sourceData[index + 6 - 6 * image.columnCount];
          double13[2] = image.sourceData[index + 6 - 5 * image.columnCount];
          double13[3] = image.sourceData[index + 6 - 4 * image.columnCount];
          double13[4] = image.sourceData[index + 6 - 3 * image.columnCount];
          double13[5] = image.sourceData[index + 6 - 2 * image.columnCount];
          double13[6] = image.sourceData[index + 6 - image.columnCount];
          double13[7] = image.sourceData[index + 6];
          double13[8] = image.sourceData[index + 6 + image.columnCount];
          double13[9] = image.sourceData[index + 6 + 2 * image.columnCount];
          double13[10] = image.sourceData[index + 6 + 3 * image.columnCount];
          double13[11] = image.sourceData[index + 6 + 4 * image.columnCount];
          double13[12] = image.sourceData[index + 6 + 5 * image.columnCount];
          double13[13] = image.sourceData[index + 6 + 6 * image.columnCount];
          double13[14] = image.sourceData[index + 6 + 7 * image.columnCount];

          // find median of each column
          Arrays.sort(double0);
          // Arrays.sort reorders the column in place. That does no harm, because the array is
          // refilled from sourceData before any later use.
          med0 = double0[medianIndex];
          Arrays.sort(double1);
          med1 = double1[medianIndex];
          Arrays.sort(double2);
          med2 = double2[medianIndex];
          Arrays.sort(double3);
          med3 = double3[medianIndex];
          Arrays.sort(double4);
          med4 = double4[medianIndex];
          Arrays.sort(double5);
          med5 = double5[medianIndex];
          Arrays.sort(double6);
          med6 = double6[medianIndex];
          Arrays.sort(double7);
          med7 = double7[medianIndex];
          Arrays.sort(double8);
          med8 = double8[medianIndex];
          Arrays.sort(double9);
          med9 = double9[medianIndex];
          Arrays.sort(double10);
          med10 = double10[medianIndex];
          Arrays.sort(double11);
          med11 = double11[medianIndex];
          Arrays.sort(double12);
          med12 = double12[medianIndex];
          Arrays.sort(double13);
          med13 = double13[medianIndex];
        }
        // Copy the carried medians in window order. This must happen before the sort below, which
        // leaves medianColumn in value order rather than column order.
        medianColumn[0] = med0;
        medianColumn[1] = med1;
        medianColumn[2] = med2;
        medianColumn[3] = med3;
        medianColumn[4] = med4;
        medianColumn[5] = med5;
        medianColumn[6] = med6;
        medianColumn[7] = med7;
        medianColumn[8] = med8;
        medianColumn[9] = med9;
        medianColumn[10] = med10;
        medianColumn[11] = med11;
        medianColumn[12] = med12;
        medianColumn[13] = med13;
        // Only the rightmost column, j + 7, is new at each step. It is gathered and sorted on
        // every pass, including j == 7, where it supplies the fifteenth median.
        double14[0] = image.sourceData[index + 7 - 7 * image.columnCount];
        double14[1] = image.sourceData[index + 7 - 6 * image.columnCount];
        double14[2] = image.sourceData[index + 7 - 5 * image.columnCount];
        double14[3] = image.sourceData[index + 7 - 4 * image.columnCount];
        double14[4] = image.sourceData[index + 7 - 3 * image.columnCount];
        double14[5] = image.sourceData[index + 7 - 2 * image.columnCount];
        double14[6] = image.sourceData[index + 7 - image.columnCount];
        double14[7] = image.sourceData[index + 7];
        double14[8] = image.sourceData[index + 7 + image.columnCount];
        double14[9] = image.sourceData[index + 7 + 2 * image.columnCount];
        double14[10] = image.sourceData[index + 7 + 3 * image.columnCount];
        double14[11] = image.sourceData[index + 7 + 4 * image.columnCount];
        double14[12] = image.sourceData[index + 7 + 5 * image.columnCount];
        double14[13] = image.sourceData[index + 7 + 6 * image.columnCount];
        double14[14] = image.sourceData[index + 7 + 7 * image.columnCount];
        
        Arrays.sort(double14);
        med14 = double14[medianIndex];
        medianColumn[14] = med14;
        // The result is the median of the 15 column medians. It can differ from the median of all
        // 225 window pixels.
        Arrays.sort(medianColumn);
        // Only the centre pixel is written, and sourceData is never written, so later windows
        // still read unfiltered values.
        image.resultData[index] = medianColumn[medianIndex];
        
        
        // Shift the window one column to the right. Example: at j = 7, med14 holds column 14, and
        // after the shift med13 holds it. At j = 8 the new med14 is column 15 and med0 is column
        // 1, which is j - 7.
        med0 = med1;
        med1 = med2;
        med2 = med3;
        med3 = med4;
        med4 = med5;
        med5 = med6;
        med6 = med7;
        med7 = med8;
        med8 = med9;
        med9 = med10;
        med10 = med11;
        med11 = med12;
        med12 = med13;
        med13 = med14;
      }
      // Cancellation is checked once per row, so a cancel takes effect only after the current row
      // is finished. Rows already done keep their results.
      if (isCancelled()) {
        return null;
      }
    }
    
// allow memory to be garbage collected
double0 = null;
double1 = null;
double2 = null;
double3 = null;
double4 = null;
double5 = null;
double6 = null;
double7 = null;
double8 = null;
double9 = null;
double10 = null;
double11 = null;
double12 = null;
double13 = null;
double14 = null;
medianColumn = null;
    
    // Reached only when every row in the band is done.
    return null;
  }

  /**
   * SwingWorker runs this on a background thread after execute(). filterRows does the whole band
   * there and publishes no intermediate results.
   */
  @Override
  protected Object doInBackground() {
    return filterRows();
  }
}
