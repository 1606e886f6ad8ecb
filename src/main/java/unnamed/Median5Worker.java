/*
 * Runs a 5x5 median-style filter over a band of rows of the shared MedianDPFilterWorker image as a
 * SwingWorker task, reading image.sourceData and writing image.resultData, both flat row-major
 * arrays indexed row * columnCount + col. For each output pixel it takes the median of each of the
 * five columns in the window, then writes the median of those five column medians. Moving right
 * along a row, the four earlier column medians are shifted over and only the new rightmost column
 * is read and sorted. Pixels within two of any edge are never written by this worker.
 */
package unnamed;

import java.util.Arrays;

import javax.swing.SwingWorker;

/**
 *  Median 5x5 is a modification of the 3x3 filter
 */
class Median5Worker extends SwingWorker {
    /**
     * First row to filter; a start of 0 becomes 2 so that the two rows above every processed pixel
     * exist.
     */
    int startRow ;
    /**
     * Exclusive end row, clamped to rowCount - 2 so that the last row processed is rowCount - 3,
     * the last one with two rows below it.
     */
    int endRow ;
    final
    MedianDPFilterWorker image ;

    /**
     * Only an exact 0 start is adjusted; any other start value is kept as passed.
     */
    public Median5Worker ( MedianDPFilterWorker image , int startRow , int endRow ) {
        this.image = image;
        this.startRow = startRow ;
        if ( this.startRow == 0 )
            this.startRow = 2 ;
        this.endRow = endRow ;
        if ( this.endRow > image.rowCount - 2 )
            this.endRow = image.rowCount - 2 ;
        }

    /**
     * Always returns null; the output is the pixels written into image.resultData for rows
     * startRow to endRow - 1 and columns 2 to columnCount - 3.
     */
    protected Void filterRows ( ) {
        final int middle = 2 ;
        final int windowSize = 5 ;
        double[] window0 = new double[ windowSize ] ;
        double[] window1 = new double[ windowSize ] ;
        double[] window2 = new double[ windowSize ] ;
        double[] window3 = new double[ windowSize ] ;
        double[] window4 = new double[ windowSize ] ;
        double[] window5 = new double[ windowSize ] ;
        double median0 = 0 ;
        double median1 = 0 ;
        double median2 = 0 ;
        double median3 = 0 ;
        double median4 = 0 ;
        for ( int row = this.startRow; row < this.endRow; row++ ) {
                int temp = row * image.columnCount ;


                for ( int col = 2; col < image.columnCount - 2; col++ ) {
                    int sourceIndex = col + temp ;
                    // At the first column of each row the rolling state is rebuilt: the five-pixel
                    // columns at col-2 through col+1 are sorted to seed median0 to median3, so
                    // medians left over from the previous row's end are never used. Example with
                    // columnCount 10 and row 2: sourceIndex is 22, and window0[0] reads index 22 -
                    // 2 - 20 = 0, the top-left pixel.
                    if ( col == 2 ) {
                        // five components in each column, beginning on the left
                        window0[0] = image.sourceData[ sourceIndex -2 - ( 2 * image.columnCount)] ;
                        window0[1] = image.sourceData[ sourceIndex -2 - image.columnCount] ;
                        window0[2] = image.sourceData[ sourceIndex -2 ] ;
                        window0[3] = image.sourceData[ sourceIndex -2 + image.columnCount ] ;
                        window0[4] = image.sourceData[ sourceIndex -2 + (2 * image.columnCount ) ] ;
                        window1[0] = image.sourceData[ sourceIndex -1 - ( 2 * image.columnCount)] ;
                        window1[1] = image.sourceData[ sourceIndex -1 - image.columnCount] ;
                        window1[2] = image.sourceData[ sourceIndex - 1 ] ;
                        window1[3] = image.sourceData[ sourceIndex - 1 + image.columnCount ] ;
                        window1[4] = image.sourceData[ sourceIndex - 1 + (2 * image.columnCount ) ] ;

                        window2[0] = image.sourceData[ sourceIndex - ( 2 * image.columnCount)] ;
                        window2[1] = image.sourceData[ sourceIndex - image.columnCount] ;
                        window2[2] = image.sourceData[ sourceIndex ] ;
                        window2[3] = image.sourceData[ sourceIndex + image.columnCount ] ;
                        window2[4] = image.sourceData[ sourceIndex + (2 * image.columnCount ) ] ;

                        window3[0] = image.sourceData[ sourceIndex + 1 - ( 2 * image.columnCount)] ;
                        window3[1] = image.sourceData[ sourceIndex +1 - image.columnCount] ;
                        window3[2] = image.sourceData[ sourceIndex +1 ] ;
                        window3[3] = image.sourceData[ sourceIndex +1 + image.columnCount ] ;
                        window3[4] = image.sourceData[ sourceIndex +1 + (2 * image.columnCount ) ] ;

                        Arrays.sort( window0 ) ;
                        median0 = window0[ middle ] ;
                        Arrays.sort( window1 );
                        median1 = window1[ middle ];
                        Arrays.sort( window2 );
                        median2 = window2[ middle ] ;
                        Arrays.sort( window3 );
                        median3 = window3[ middle ] ;
                    }
                    window5[ 0 ] = median0 ;
                    window5[ 1 ] = median1 ;
                    window5[ 2 ] = median2 ;
                    window5[ 3 ] = median3 ;

                    // The rightmost column, col+2, is the only column read and sorted at every
                    // step.
                    window4[0] = image.sourceData[ sourceIndex + 2 - ( 2 * image.columnCount)] ;
                    window4[1] = image.sourceData[ sourceIndex + 2 - image.columnCount] ;
                    window4[2] = image.sourceData[ sourceIndex + 2 ] ;
                    window4[3] = image.sourceData[ sourceIndex + 2 + image.columnCount ] ;
                    window4[4] = image.sourceData[ sourceIndex + 2 + (2 * image.columnCount ) ] ;

                    Arrays.sort( window4 ) ;
                    median4 = window4[ middle ] ;

                    window5[4] = median4 ;
                    // window5 holds the five column medians; sorting it and taking index 2 picks
                    // their median, so 3, 7, 1, 9, 4 sorts to 1, 3, 4, 7, 9 and 4 is written.
                    Arrays.sort( window5 ) ;

                    image.resultData[ sourceIndex ] = window5[ middle ] ;
                    // Shift left so that the step at col+1 reuses four medians; the copies must
                    // run from median0 upward, or a value would be overwritten before it is
                    // copied.
                    median0 = median1 ;
                    median1 = median2 ;
                    median2 = median3 ;
                    median3 = median4 ;
                    }
                // Cancellation is only checked after a full row, so a cancel takes effect at the
                // next row boundary and leaves the earlier rows already written.
                if ( isCancelled( ) ) {
                    return null ;
                }
           }
        window0 = null ;
        window1 = null ;
        window2 = null ;
        window3 = null ;
        window4 = null ;
        window5 = null ;
        return null ;
    }

    /**
     * Runs on a SwingWorker background thread; writes stay inside this worker's row band of
     * resultData.
     */
    @Override
    protected Object doInBackground ( ) {
        return filterRows( ) ;
    }
}
