/*
 * Median-filters rows startRow up to endRow of the owner's data along x into owner.output. For
 * each pixel it copies a window from the same row into a fresh array and stores its median, or
 * copies the input through when the window is too short.
 */
package unnamed;

import javax.swing.SwingWorker;

class HorizontalFilterBand extends SwingWorker {
    int     startRow;
    int     endRow;
    final HorizontalDoubleFilter owner;


    // constructor

    public HorizontalFilterBand(HorizontalDoubleFilter boss, int row0, int row1) {


        super();

        owner = boss;

        // input
 
        startRow   = row0;
        endRow   = row1;


    }


    protected Void filterBand() {


        double median;

        double[] filterArray;
        
        filterArray = null;

        for ( int y = startRow; y< endRow; y++) {

                int offset = y * owner.width;

                for ( int x=0; x<owner.width; x++) {

                        int index = x + offset;



			            if ( isCancelled() ) return null;
                        

	                    // edge treatment

                        if ( x >= owner.radius && x < (owner.width - owner.radius) ) {

                                // Interior windows take the 2*radius values from x-radius to
                                // x+radius-1: radius 3 at x 5 reads columns 2 to 7.
                                filterArray = new double[2 * owner.radius];

                                for ( int k=-(owner.radius); k<owner.radius; k++) {

                                         filterArray[k+owner.radius] = owner.data[x+k+offset];        

                                }

                        } else if ( x < owner.radius ) {

                                // Near the left edge the window is the first 2*x values of the
                                // row: x 2 reads columns 0 to 3, and x 0 gives an empty array.
                                int length = x * 2;
                                filterArray = new double[length];
                                
                                for ( int k=0; k<length; k++) {

                                                filterArray[k] = owner.data[0+k+offset];
                            

                                } 

                        } else if ( x >= owner.width - owner.radius ) {

                                int length = ( owner.width - 1 - x) * 2;
                                filterArray = new double[length];

                                for ( int k=0; k<length; k++) {

                                                filterArray[k] = owner.data[(owner.width - 1)  - k + offset];
                             

                                } 

                        }
                        

                        // Four or fewer values pass the input through unchanged. With radius 3 or
                        // more, this covers the three outermost columns on each side; with radius
                        // 2 or less, it covers every pixel.
                        if ( filterArray.length > 4 ) {  // minimum filter size

                                median = Statistics.median(filterArray, false);
                                owner.output[index] = median;          

                        } else {

                         	owner.output[index] = owner.data[index];

                        }


                }
 
              
        }

	    return null;
    }

    @Override
    protected Object doInBackground() {

        return filterBand();

    }

}
