/*
 * Corrects the colour bands of the image in owner.arguments[1] in place, for rows startRow up to
 * endRow, as a background SwingWorker. Each band sample goes through toneLut, then sharpenLut,
 * adds a weight from owner.lookupSaturation and is replaced through saturationLut. The mean weight
 * times exposure then drives BoundedStepper.advanceClamped over the band values, and the result
 * goes back to the raster. Progress runs from 1 to 100 by rows.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ChannelCorrectionWorker extends SwingWorker {
    int             startRow;
    int             endRow;
    final ByteImageBuffer owner;


    public ChannelCorrectionWorker(ByteImageBuffer boss, int row0, int row1) {

        owner    = boss;
        startRow = row0;
	    endRow   = row1;

    }

    
    protected Void applyChannelCorrection() {


        double  span_0;
        double  sum;
	    double  delta0;
	    double  delta1;
        double  weight;
        double  sample;
	    double  wavelength;

        double [] inValues;
        

	    int     promille;


        if ( isCancelled() ) return null;

        setProgress(1);

	    span_0 = (double) (endRow - startRow);

	    // The scratch array is reassigned from advanceClamped's result at each pixel, and the next
	    // pixel fills that array.
	    inValues = new double[owner.bandCount];
	

        for ( int iy=startRow; iy<endRow; iy++ ) {

                for ( int ix=0; ix<owner.width; ix++ ) {

        			
			        if ( isCancelled() ) return null;
			

    	            sum = 0.0;



                    for (int k=0; k<owner.bandCount; k++) {


				        if ( isCancelled() ) return null;    
			        
			
				        sample = owner.toneLut[ ( (BufferedImage) owner.arguments[1]).getRaster().getSample(ix, iy, k) ];

			            // A zero sample takes outputBlack and adds no weight, but it still counts
			            // in the divide by bandCount: with 3 bands, one of them zero, weights 0.6
			            // and 0.9 average to 0.5.
			            if ( sample == 0.0 ) {            // avoid unnecessary operations
			        	
			        	    inValues[k] = owner.outputBlack;

				        } else {


					            // The sample is rounded to an index, so 12.5 reads sharpenLut
					            // entry 13.
					            wavelength = owner.sharpenLut[ (int) Math.round(sample)];
					            weight     = owner.lookupSaturation(wavelength);

                                    
					            sum += weight;


					            // The wavelength is scaled by 100000 and rounded, so 0.00045 reads
					            // saturationLut entry 45.
					            inValues[k] = owner.saturationLut[ (int) Math.round(wavelength * 100000.0)];
			
				        }


				        if ( isCancelled() ) return null;
                        

		            } // for k


                    // average weight over the channels, scaled
                    sum /= (double) owner.bandCount;
                    sum *= owner.exposure;


                    // The averaged, exposure-scaled weight and the maxLevel ceiling are passed
                    // with the band values, and only bands 0, 1 and 2 of the returned array are
                    // written back.
                    inValues = BoundedStepper.advanceClamped(inValues, sum, owner.maxLevel);

			
  		            if ( isCancelled() ) return null;
                        

		            ( (BufferedImage) owner.arguments[1]).getRaster().setSample(ix, iy, 0, inValues[0]);
		            ( (BufferedImage) owner.arguments[1]).getRaster().setSample(ix, iy, 1, inValues[1]);
  		            ( (BufferedImage) owner.arguments[1]).getRaster().setSample(ix, iy, 2, inValues[2]);


               } // for ix


	           delta1 = 2.0;
	           delta0 = ( (double) (iy - startRow) ) / span_0;
               promille = (int) ( (delta0 * 97.0) + delta1);

	           setProgress(promille);
	    
        } // for iy

        inValues = null;

        setProgress(100);

        return null;

    }      // applyChannelCorrection()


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


        return  applyChannelCorrection();

    }


}
