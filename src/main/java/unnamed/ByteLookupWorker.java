/*
 * Applies a byte tone lookup in place, in the background, to the entries of owner.dataBuffer from
 * index startRow up to endRow, replacing each byte with the owner.toneLut entry at its unsigned
 * value and reporting progress from 1 to 100.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ByteLookupWorker extends SwingWorker {


    int             startRow;
    int             endRow;
    final ByteImageBuffer owner;


    public ByteLookupWorker(ByteImageBuffer boss, int row0, int row1) {

        owner    = boss;
        startRow = row0;
	    endRow   = row1;

    }

    
    protected Void applyLookup() {

        double  span_0;
	    double  delta0;
	    double  delta1;

	    int     promille;

        if ( isCancelled() ) return null;

        setProgress(1);

	    span_0 = (double) (endRow - startRow);

        for ( int iy=startRow; iy<endRow; iy++ ) {

                if ( isCancelled() ) return null;
                

                // The & 255 turns the signed byte into an index from 0 to 255, and the cast back
                // to byte keeps only the low 8 bits of the table value.
                owner.dataBuffer[iy] = (byte) (int) owner.toneLut[owner.dataBuffer[iy] & 255];
                

	            delta1 = 2.0;
	            delta0 = ( (double) (iy - startRow) ) / span_0;
                // Progress maps the range onto 2 to 98: over 100 entries the last one gives
                // 99/100*97+2 = 98.03, truncated to 98.
                promille = (int) ( (delta0 * 97.0) + delta1);

	            setProgress(promille);
	    
            } // for iy

            setProgress(100);

            return null;

    }      // applyLookup()


    @Override
    public void done() {
        try { 
	            get(); 
	  
	        } catch ( InterruptedException ignore ) {

            } catch ( ExecutionException ignore ) {

            } catch ( CancellationException ignore) {

		    }

    }

	 @Override
    protected Object doInBackground() {

        return applyLookup();

    }


}
