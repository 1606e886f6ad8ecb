/*
 * Computes a local-contrast correction for rows startRow up to endRow of the image in
 * owner.arguments[1]. It reads unsigned bytes from owner.bandSamples and writes each band's result
 * to the raster. For every pixel and band it convolves owner.kernel around the pixel to get a
 * blurred value, then divides the pixel by that value plus an offset and rescales the result. With
 * hasColorBalance set, the blurred value is first held within colorBalance percent of the pixel.
 * Both branches use the same blur and mapping steps and report progress from 1 to 100.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class RowFilterWorker extends SwingWorker {
    int          startRow;
    int          endRow;
    final ByteImageBuffer owner;


    public RowFilterWorker(ByteImageBuffer boss, int row0, int row1) {

        owner    = boss;
        startRow = row0;
	    endRow   = row1;

    }

    
    protected Void filterRows() {

        double  value;
        double  sum;
        double  sample;
        double  blurred;
        double  limit;
        double  lowLimit;
        double  gammaOffset;
	    double  delta0;
	    double  delta1;
	    double  span_0;
	    int     promille;

        
        if ( isCancelled() ) return null;

        setProgress(1);

	    span_0 = (double) (endRow - startRow);

        
        if ( ! owner.hasColorBalance ) {

            for ( int iy=startRow; iy<endRow; iy++ ) {

                for ( int ix=0; ix<owner.width; ix++ ) {

	                
	                if ( isCancelled() ) return null;
                    

                    for ( int k=0; k<owner.bandCount; k++ ) {

                        value = ( owner.bandSamples[k][iy][ix] & 255 );
			
			            if ( isCancelled() ) return null;

                        
                        // The full kernel is used when the pixel is at least kernelRadius from
                        // every edge; the reads stay inside the image only while kernelSize is at
                        // most 2*kernelRadius+1.
                        if (

                             ix >= owner.kernelRadius &&
                             ix <  ( owner.width  - owner.kernelRadius ) &&
			                 iy >= owner.kernelRadius &&
                             iy <  ( owner.height - owner.kernelRadius )

			   
                        ) {

                            blurred = 0.0;

			                for (int ky=0; ky<owner.kernelSize; ky++) {

                                for (int kx=0; kx<owner.kernelSize; kx++) {

                                    sample = (double) ( owner.bandSamples[k][iy+(ky-owner.kernelRadius)][ix+(kx-owner.kernelRadius)] & 255 );
                                    // Interior sums are used undivided while border sums are
                                    // divided by the inside weights, so the two agree only when
                                    // the kernel weights total 1.
                                    blurred += owner.kernel[ky][kx] * sample;
                                                                                          
                                } // kx

                            } // ky

                            
                        } else {

                                // border pixels: normalize by the kernel weights that fall inside the image
                                blurred = 0.0;
				                sum     = 0.0;

                                for (int ky=0; ky<owner.kernelSize; ky++) {

                                    for (int kx=0; kx<owner.kernelSize; kx++) {

					                   // Only taps that land inside the image count: a 3x3 kernel
					                   // with kernelRadius 1 at the top-left corner uses the 4
					                   // taps whose kx and ky are 1 or 2.
					                   if (  
					                          ix+(kx-owner.kernelRadius) >= 0 &&
							                  ix+(kx-owner.kernelRadius) <  owner.width &&
							                  iy+(ky-owner.kernelRadius) >= 0 &&
					         		          iy+(ky-owner.kernelRadius) <  owner.height
					         		      ) {
					        		
							                  sample   = (double) ( owner.bandSamples[k][iy+(ky-owner.kernelRadius)][ix+(kx-owner.kernelRadius)] & 255 );
                                              blurred += owner.kernel[ky][kx] * sample;
					        		          sum     += owner.kernel[ky][kx];
					        
					                   }
                                                                                               
					         } // kx

                          } // ky

                          // Dividing by the weights that fell inside rescales the partial sum to
                          // the scale of a full kernel.
                          blurred /= sum;
                                    
                        }

                        
			            if ( isCancelled() ) return null;

			

                        // A blurred value of exactly 0.0 maps straight to outputBlack without
                        // using the ratio.
                        if ( blurred == 0.0 ) {

                            value = owner.outputBlack;

			            } else if ( owner.sharpening == 0 ) {

				                // With sharpening 0, value 100, blurred 100, shoulder 0, midSlope
				                // 200 and outputBlack 10 give 200*1+10 = 210, which is then
				                // clamped to maxLevel.
				                value = owner.midSlope * ( value / ( blurred + owner.shoulder ) ) + owner.outputBlack;
				                value = ByteImageBuffer.clamp(value,owner.maxLevel);	

			            } else {
                                    // The offset grows with brightness: at gamma 1 and value equal
                                    // to maxValue, it is twice owner.shoulder.
                                    gammaOffset = ( 1.0 + owner.sharpening * value / owner.maxLevel ) * owner.shoulder;
                                    // The gain makes a pixel equal to its surroundings at full
                                    // brightness land on maxLevel exactly, whatever the offset g
                                    // and outputBlack b: with maxLevel 255, (255-b)*(255+g)/255 *
                                    // 255/(255+g) + b = 255.
                                    value = ByteImageBuffer.clamp(
                                                   ( owner.maxLevel - owner.outputBlack ) * ( owner.maxLevel + gammaOffset ) / owner.maxLevel
                                                   * ( value / ( blurred + gammaOffset ) ) + owner.outputBlack,
                                                   owner.maxLevel
                                            );
		                }
			

                        if ( isCancelled() ) return null;
                    

                        // setting value
                        ((BufferedImage) owner.arguments[1]).getRaster().setSample(ix, iy, k, value);    	                        

	                } // for k

               } // for ix

	           delta1 = 2.0;
	           delta0 = ( (double) (iy - startRow) ) / span_0;
               promille = (int) ( (delta0 * 97.0) + delta1);

	           // Progress is updated once per row with the same 2 to 98 mapping as the other row
	           // workers.
	           setProgress(promille);
	    
           } // for iy

                
       } else { 

                // colorBalance is a percentage: 20 gives bounds of 1.2 and 0.8 times the pixel
                // value.
                limit    = 1.0 + owner.colorBalance / 100.0;
                lowLimit = 1.0 - owner.colorBalance / 100.0;
                    
                for ( int iy=startRow; iy<endRow; iy++ ) {
                    for ( int ix=0; ix<owner.width; ix++ ) {

			
			            if ( isCancelled() ) return null;


                        for (int k=0; k<owner.bandCount; k++) { 

                            value = (double) ( owner.bandSamples[k][iy][ix] & 255 );

			
			                if ( isCancelled() ) return null;


			                if (

				                            ix >= owner.kernelRadius &&
                                       	    ix <  ( owner.width  - owner.kernelRadius ) &&
			                       	        iy >= owner.kernelRadius &&
                                      	    iy <  ( owner.height - owner.kernelRadius )
				            ) {

                                blurred = 0.0;

			                    for (int ky=0; ky<owner.kernelSize; ky++) {

                                    for (int kx=0; kx<owner.kernelSize; kx++) {

                                        sample   = (double) ( owner.bandSamples[k][iy+(ky-owner.kernelRadius)][ix+(kx-owner.kernelRadius)] & 255 );
                                        blurred += owner.kernel[ky][kx] * sample;
                                                                                      
                                    } // kx

			                    } // ky


                             } else {

                                    blurred = 0.0;
				                    sum     = 0.0;

                                    for (int ky=0; ky<owner.kernelSize; ky++) {

                                        for (int kx=0; kx<owner.kernelSize; kx++) {

				        	                if (
				        		                 ix+(kx-owner.kernelRadius) >= 0 &&
				        		        	     ix+(kx-owner.kernelRadius) <  owner.width &&
				        			             iy+(ky-owner.kernelRadius) >= 0 &&
				        			             iy+(ky-owner.kernelRadius) <  owner.height
				        	                ) {
        			

                                                sample   = (double) ( owner.bandSamples[k][iy+(ky-owner.kernelRadius)][ix+(kx-owner.kernelRadius)] & 255 );
                                                blurred += owner.kernel[ky][kx] * sample;
        			                            sum     += owner.kernel[ky][kx];

				        	                }
        					              
                                        } // kx
                                            
                                    } // ky

                                    blurred /= sum;
                                    
                              }


			                  if ( isCancelled() ) return null;

		     
   	                          // delta0 and delta1 are reused here as the low and high bounds, not
   	                          // as progress terms. Value 100 with colorBalance 20 keeps blurred
   	                          // within 80 to 120, so a blurred 150 becomes 120. A zero pixel
   	                          // bounds blurred to 0 and so goes to outputBlack.
   	                          delta1 = limit * value;
			                  delta0 = lowLimit * value;
			
			                  // keep the blurred value within the allowed band around the pixel value
			                  if ( blurred < delta0 ) {
    			        
                                 blurred = delta0;

      				          } else if ( blurred > delta1 ) {

                                  blurred = delta1;

				          }


                           if ( blurred == 0.0 ) {
                                value = owner.outputBlack;

				           } else if ( owner.sharpening == 0 ) {

				                value = owner.midSlope * ( value / ( blurred + owner.shoulder ) ) + owner.outputBlack;
				                value = ByteImageBuffer.clamp(value,owner.maxLevel);	

      		                } else {

                                // Same brightness-dependent offset and gain as in the branch
                                // without colour balance, applied to the bounded blurred value.
                                gammaOffset = ( 1.0 + owner.sharpening * value / owner.maxLevel ) * owner.shoulder;
                                value = ByteImageBuffer.clamp(
                                               ( owner.maxLevel - owner.outputBlack ) * ( owner.maxLevel + gammaOffset ) / owner.maxLevel
                                               * ( value / ( blurred + gammaOffset ) ) + owner.outputBlack,
                                               owner.maxLevel
                                        );
				                    
			               }   // if blurred
			        

			                if ( isCancelled() ) return null;
                        
			    
                            ((BufferedImage) owner.arguments[1]).getRaster().setSample(ix, iy, k, value);    	                        
                    	
	                      } // for k


		        } // for ix

			    delta1 = 2.0;
		        delta0 = ( (double) (iy - startRow) ) / span_0;
                promille = (int) ( (delta0 * 97.0) + delta1);

			    setProgress(promille);
	    
                } // for iy


            } // if clampEnabled




            setProgress(100);

            return null;

    }


    /**
     * Interruption, failure and cancellation are all swallowed. If filterRows fails, the rows it
     * had not reached stay unwritten and nothing is reported.
     */
    @Override
    public void done() {
        try { 
	            get(); 
	  
	        } catch ( InterruptedException ignore ) {

            } catch ( ExecutionException ignore ) {

            } catch ( CancellationException e) {

	
		    }

    }

	@Override
    protected Object doInBackground() {

        return filterRows();

    }


}
