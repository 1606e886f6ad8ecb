package unnamed;

import java.util.Arrays;

import javax.swing.SwingWorker;

/**
 * Implements the median filter worker for a 3x3 sliding
 * window.  This worker is a helper class for the
 * MedianDPFilterWorker class.
 * <p>
 * To speed up computation a little bit, this median filter
 * implementation starts from the upper left corner of the image.
 * Moving along that row it takes a window of 2 columns wide and
 * 3 rows tall and sorts them.  Comparing them, It takes the middle
 * value (median) and inserts that into the proper column location
 * for the next step.
 * To compute the next step, it uses the same window, but now
 * skips the oldest column and inserts a new column on the right.
 * Move right, repeat.  When a new row of results is to begin, it
 * restarts at the far left column and begins again.
 * Repeat for all rows.
 */

class Median3Worker extends SwingWorker {
    int startRow ;
    int endRow ;
    final
    MedianDPFilterWorker image ;

    /**
     * Rows 0 and rowCount-1 have no row above or below, so a start of 0 is moved to 1 and the end
     * is clamped so the window never reads past the source array.
     */
    public Median3Worker ( MedianDPFilterWorker image , int startRow , int endRow ) {
        this.image = image;
        this.startRow = startRow ;
        if ( this.startRow == 0 )
            this.startRow = 1 ;
        this.endRow = endRow ;
        if ( this.endRow > image.rowCount - 1 )
            this.endRow = image.rowCount - 1 ;
        }

/**
 * Writes the median of three column medians, not the median of all nine values. Border rows and
 * columns of resultData are never written here. The method returns null, including when cancelled.
 */
protected Void filterRows ( ) {
    final int middle = 1 ;
    final int windowSize = 3 ;
    double[] window0 = new double[ windowSize ] ;
    double[] window1 = new double[ windowSize ] ;
    double[] window2 = new double[ windowSize ] ;
    double[] window3 = new double[ windowSize ] ;
    double median0 = 0 ;
    double median1 = 0 ;
    double median2 = 0 ;

    // endRow is exclusive, so the last row filtered is endRow - 1.
    for ( int row = this.startRow; row < this.endRow; row++ ) {
        // With columnCount 10, row 1 and col 1, sourceIndex is 11 and the window reads indices 0
        // through 22.
        int temp = row * image.columnCount ;
        for ( int col = 1; col < image.columnCount - 1; col++ ) {
            int sourceIndex = col + temp ;
            // The two left column medians are rebuilt at the start of each row; after that they
            // are carried over from the previous step.
            if ( col == 1 ) {
                window0[0] = image.sourceData[ sourceIndex - 1 - image.columnCount] ;
                window0[1] = image.sourceData[ sourceIndex -1] ;
                window0[2] = image.sourceData[ sourceIndex -1 + image.columnCount] ;

                window1[0] = image.sourceData[ sourceIndex - image.columnCount ] ;
                window1[1] = image.sourceData[ sourceIndex] ;
                window1[2] = image.sourceData[ sourceIndex + image.columnCount ] ;

                Arrays.sort( window0 ) ;
                median0 = window0[ middle ] ;
                Arrays.sort( window1 ) ;
                median1 = window1[ middle ] ;
                }
            window3[ 0 ] = median0 ;
            window3[ 1 ] = median1 ;

            window2[0] = image.sourceData[ sourceIndex + 1 - image.columnCount ] ;
            window2[1] = image.sourceData[ sourceIndex +1] ;
            window2[2] = image.sourceData[ sourceIndex +1 + image.columnCount ] ;
            Arrays.sort( window2 ) ;
            median2 = window2[ middle ] ;
            window3[2] = median2 ;

            // Sorting window3 in place is safe because all three slots are refilled on every step.
            Arrays.sort( window3 ) ;
            image.resultData[ sourceIndex ] = window3[ middle ] ;
            // Shift the medians left so only the new right column has to be sorted on the next
            // step.
            median0 = median1 ;
            median1 = median2 ;
            }
        // Cancellation is checked once per row, so a cancelled worker can leave a partly filtered
        // band.
        if ( isCancelled( ) ) {
            return null ;
            }
        }
    window0 = null ;
    window1 = null ;
    window2 = null ;
    window3 = null ;
    return null ;
    }

    @Override
    protected Object doInBackground ( ) {
        return filterRows ( ) ;
    }
}
