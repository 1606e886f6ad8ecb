/*
 * Runs a 7x7 median-style filter over a band of rows of the shared MedianDPFilterWorker image as a
 * SwingWorker task, reading image.sourceData and writing image.resultData, both flat row-major
 * arrays indexed row * columnCount + col. Each of the seven window columns is reduced to its
 * median, and the median of those seven column medians becomes the output pixel. Along a row, six
 * medians carry over from the previous step and only the column at col+3 is read fresh. Pixels
 * within three of any edge are left untouched here.
 */
package unnamed;

import java.util.Arrays;

import javax.swing.SwingWorker;

/**
 * Median 7x7 based upon Median5, which was based upon Median3
 * <p>
 * This processes all rows skipping the first 3.
 * At start as it enters the start row, it takes the
 * first 7 pixels in each of the 7 rows.
 * <pre>
 *     Row        <<< FILTER MASK >>>
 * ---------- - - - - - - - - - - - -
 *      0     3   3   3   3   3   3   3
 *      1     2   2   2   2   2   2   2
 *      2     1   1   1   1   1   1   1
 *      3     0   0   0   0   0   0   0
 *      4     1   1   1   1   1   1   1
 *      5     2   2   2   2   2   2   2
 *      6     3   3   3   3   3   3   3
 * </pre>
 * In each column it considers 7 distinct values.  It
 * sorts them using Arrays.sort() method and finds the
 * middle value, i.e. the "median".  It stores that value
 * in the top location in a series of similar windows.  A
 * variable is used to hold the top-most value so it can
 * be reused quickly at the start of the next series.
 * <pre>
 *     Row        <<< FILTER MASK >>>
 * ---------- - - - - - - - - - - - - -
 *      0     M0  M1  M2  M3  M4  M5  M6
 *      1     2   2   2   2   2   2   2
 *      2     1   1   1   1   1   1   1
 *      3     0   0   0   0   0   0   0
 *      4     1   1   1   1   1   1   1
 *      5     2   2   2   2   2   2   2
 *      6     3   3   3   3   3   3   3
 *
 * Top Value     M0  M1  M2  M3  M4  M5  M6
 *               2   3   4   4   4   4   3
 *               2   2   3   3   3   3   2
 *               1   1   2   3   3   3   2
 *               1   1   2   2   2   2   2
 * MEDIAN        1   2   2   3   3   3   3
 * </pre>
 * This MEDIAN row is what gets written to the filtered
 * image at that location.  The next window starts over again and
 * filtered in the same manner comparing to the next MEDIAN
 * window.
 */

class Median7Worker extends SwingWorker {
    /**
     * First row to filter; a start of 0 becomes 3 so that the three rows above each processed
     * pixel exist.
     */
    int startRow ;
    /**
     * Exclusive end row, clamped to rowCount - 3, so the last processed row is rowCount - 4, which
     * still has three rows below it.
     */
    int endRow ;
    final
    MedianDPFilterWorker image ;

    /**
     * Only a start of exactly 0 is moved; other values, and an end row at or below the clamp, are
     * kept as passed.
     */
    public Median7Worker ( MedianDPFilterWorker image , int startRow , int endRow ) {
        this.image = image;
        this.startRow = startRow ;
        if ( this.startRow == 0 )
            this.startRow = 3 ;
        this.endRow = endRow ;
        if ( this.endRow > ( image.rowCount - 3 ) )
            this.endRow = image.rowCount - 3 ;
        }

/**
 * Always returns null; the result is the values written into image.resultData for rows startRow to
 * endRow - 1 and columns 3 to columnCount - 4.
 */
protected Void filterRows ( ) {
    // Index 3 is the centre of a sorted 7-element array, so middle picks the 4th smallest value.
    final int middle = 3 ;
    final int windowSize = 7 ;
    // window0 to window6 each hold one 7-pixel column; window7 collects the seven column medians.
    double[] window0 = new double[ windowSize ] ;
    double[] window1 = new double[ windowSize ] ;
    double[] window2 = new double[ windowSize ] ;
    double[] window3 = new double[ windowSize ] ;
    double[] window4 = new double[ windowSize ] ;
    double[] window5 = new double[ windowSize ] ;
    double[] window6 = new double[ windowSize ] ;
    double[] window7 = new double[ windowSize ] ;
    double median0 = 0 ;
    double median1 = 0 ;
    double median2 = 0 ;
    double median3 = 0 ;
    double median4 = 0 ;
    double median5 = 0 ;
    double median6 = 0 ;

    // Each row restarts at column 3 and rebuilds its medians, so rows are independent of each
    // other and of the order they are visited in.
    for ( int row = this.startRow; row < this.endRow; row++ ) {
        int temp = row * image.columnCount ;
        for ( int col = 3; col < image.columnCount - 3; col++ ) {
            int sourceIndex = col + temp ;
            // Seeds the six columns col-3 through col+2 once per row. Example with columnCount 20
            // and row 3: sourceIndex is 63, and window0[0] reads 63 - 3 - 60 = 0, the top-left
            // pixel, while window5[6] reads 63 + 2 + 60 = 125, which is row 6, column 5.
            if ( col == 3 ) {
                window0[0] = image.sourceData[ sourceIndex - 3 - ( 3 * image.columnCount)] ;
                window0[1] = image.sourceData[ sourceIndex - 3 - ( 2 * image.columnCount)] ;
                window0[2] = image.sourceData[ sourceIndex - 3 - image.columnCount] ;
                window0[3] = image.sourceData[ sourceIndex - 3 ] ;
                window0[4] = image.sourceData[ sourceIndex - 3 + image.columnCount] ;
                window0[5] = image.sourceData[ sourceIndex - 3 + (2 * image.columnCount)] ;
                window0[6] = image.sourceData[ sourceIndex - 3 + (3 * image.columnCount)] ;
                // 2
                window1[0] = image.sourceData[ sourceIndex - 2 - ( 3 * image.columnCount)] ;
                window1[1] = image.sourceData[ sourceIndex - 2 - (2 * image.columnCount)] ;
                window1[2] = image.sourceData[ sourceIndex - 2 - image.columnCount] ;
                window1[3] = image.sourceData[ sourceIndex - 2 ] ;
                window1[4] = image.sourceData[ sourceIndex - 2 + image.columnCount] ;
                window1[5] = image.sourceData[ sourceIndex - 2 + (2 * image.columnCount)] ;
                window1[6] = image.sourceData[ sourceIndex - 2 + (3 * image.columnCount)] ;
                // 1
                window2[0] = image.sourceData[ sourceIndex - 1 - ( 3 * image.columnCount)] ;
                window2[1] = image.sourceData[ sourceIndex - 1 - (2 * image.columnCount)] ;
                window2[2] = image.sourceData[ sourceIndex - 1 - image.columnCount] ;
                window2[3] = image.sourceData[ sourceIndex - 1 ] ;
                window2[4] = image.sourceData[ sourceIndex - 1 + image.columnCount] ;
                window2[5] = image.sourceData[ sourceIndex - 1 + (2 * image.columnCount)] ;
                window2[6] = image.sourceData[ sourceIndex - 1 + (3 * image.columnCount)] ;
                // 0
                window3[0] = image.sourceData[ sourceIndex - ( 3 * image.columnCount)] ;
                window3[1] = image.sourceData[ sourceIndex - (2 * image.columnCount)] ;
                window3[2] = image.sourceData[ sourceIndex - image.columnCount] ;
                window3[3] = image.sourceData[ sourceIndex ] ;
                window3[4] = image.sourceData[ sourceIndex + image.columnCount] ;
                window3[5] = image.sourceData[ sourceIndex + (2 * image.columnCount)] ;
                window3[6] = image.sourceData[ sourceIndex + (3 * image.columnCount)] ;
                // +1
                window4[0] = image.sourceData[ sourceIndex + 1 - ( 3 * image.columnCount)] ;
                window4[1] = image.sourceData[ sourceIndex + 1 - (2 * image.columnCount)] ;
                window4[2] = image.sourceData[ sourceIndex + 1 - image.columnCount] ;
                window4[3] = image.sourceData[ sourceIndex + 1 ] ;
                window4[4] = image.sourceData[ sourceIndex + 1 + image.columnCount] ;
                window4[5] = image.sourceData[ sourceIndex + 1 + (2 * image.columnCount)] ;
                window4[6] = image.sourceData[ sourceIndex + 1 + (3 * image.columnCount)] ;
                // +2
                window5[0] = image.sourceData[ sourceIndex + 2 - ( 3 * image.columnCount)] ;
                window5[1] = image.sourceData[ sourceIndex + 2 - (2 * image.columnCount)] ;
                window5[2] = image.sourceData[ sourceIndex + 2 - image.columnCount] ;
                window5[3] = image.sourceData[ sourceIndex + 2 ] ;
                window5[4] = image.sourceData[ sourceIndex + 2 + image.columnCount] ;
                window5[5] = image.sourceData[ sourceIndex + 2 + (2 * image.columnCount)] ;
                window5[6] = image.sourceData[ sourceIndex + 2 + (3 * image.columnCount)] ;

                // Arrays.sort orders each column in place, so the raw pixel order is lost; only
                // the median taken from index 3 is kept.
                Arrays.sort( window0) ;
                median0 = window0[ middle ] ;
                Arrays.sort( window1 );
                median1 = window1[ middle ];
                Arrays.sort( window2) ;
                median2 = window2[ middle ] ;
                Arrays.sort(window3) ;
                median3 = window3[ middle ] ;
                Arrays.sort( window4 ) ;
                median4 = window4[ middle ] ;
                Arrays.sort(window5 ) ;
                median5 = window5[ middle ] ;
            }

            // fill the first six filter windows
            window7[ 0 ] = median0 ;
            window7[ 1] = median1 ;
            window7[ 2] = median2 ;
            window7[ 3] = median3 ;
            window7[ 4] = median4 ;
            window7[ 5] = median5 ;

            // The incoming right column at col+3 is the only one read at every step, so each later
            // pixel costs one 7-element sort plus the sort of window7.
            window6[0] = image.sourceData[ sourceIndex + 3 - ( 3 * image.columnCount)] ;
            window6[1] = image.sourceData[ sourceIndex + 3 - (2 * image.columnCount)] ;
            window6[2] = image.sourceData[ sourceIndex + 3 - image.columnCount] ;
            window6[3] = image.sourceData[ sourceIndex + 3 ] ;
            window6[4] = image.sourceData[ sourceIndex + 3 + image.columnCount] ;
            window6[5] = image.sourceData[ sourceIndex + 3 + (2 * image.columnCount)] ;
            window6[6] = image.sourceData[ sourceIndex + 3 + (3 * image.columnCount)] ;
            Arrays.sort( window6 ) ;
            median6 = window6[ middle ] ;

            window7[ 6] = median6 ;
            // window7 is filled again on every step before it is sorted, because the sort
            // rearranges it and its old order can't be reused. Example: column medians 1, 2, 2, 3,
            // 3, 3, 3 stay in that order when sorted, and index 3 gives 3.
            Arrays.sort( window7 ) ;

            // Only the centre pixel is written; sourceData is never modified, so later windows
            // still read unfiltered neighbours.
            image.resultData[ sourceIndex ] = window7[ middle ] ;

            // Slide the six medians left so the next column reuses them; copying from median0
            // upward ensures each value is read before it is replaced.
            median0 = median1 ;
            median1 = median2 ;
            median2 = median3 ;
            median3 = median4 ;
            median4 = median5 ;
            median5 = median6 ;
        }
        // Cancellation is checked once per row, so a cancelled worker stops at a row boundary, and
        // the rows it has already finished stay in resultData.
        if (isCancelled()) {
            return null ;
        }
    }
    // Clears the local array references before returning; the result lives only in resultData.
    window0 = null ;
    window1 = null ;
    window2 = null ;
    window3 = null ;
    window4 = null ;
    window5 = null ;
    window6 = null ;
    window7 = null ;
    return null ;
}

    /**
     * Runs filterRows on the SwingWorker background thread and passes on its null result.
     */
    @Override
    protected Object doInBackground ( ) {
        return filterRows( ) ;
    }
}
