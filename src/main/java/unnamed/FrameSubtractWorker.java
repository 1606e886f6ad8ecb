/*
 * Subtracts the shared master bias frame from one band of rows of the owner's light frame and
 * writes the results back into the same raster. Each non-zero sample z becomes z minus the bias
 * value plus LightFrameCalibrator.pedestalLevel, is passed through owner.clampValue, and is stored
 * only while owner.pedestalSettled is true. Rows run from startRow up to endRow, with endRow
 * clamped to the frame height. Progress is reported from 1 to 100, and cancellation is checked
 * after each row.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FrameSubtractWorker extends SwingWorker{
    private int startRow;
    private int endRow;
    final LightFrameCalibrator owner;    
    FrameSubtractWorker(LightFrameCalibrator fc,int sr,int er) { 
        super();        
        owner=fc;    
        startRow=sr;
        endRow=er;
        if(endRow>owner.frameHeight) {
            endRow=owner.frameHeight;
        }
    }
    protected Void subtract() {
        if(isCancelled()==true){
            return null;
        }
        setProgress(1);
        // When the channel counts match, channel k of the light frame is corrected with channel k
        // of the bias frame; e.g. z=1200, bias 1000 and pedestal 100 give 300 before clamping.
        if(owner.channelCount==owner.lightChannels) {	 // RGB light frame 	
            for (int y=startRow;y<endRow;y++) { // for image lines
                int x;
                for (x=0;x<owner.frameWidth;x++) { // for cursor pixels in line
                    for (int k=0;k<owner.lightChannels;k++) { // data channels
                         // Samples that are exactly 0 are skipped and stay 0, so they never
                         // receive the pedestal.
                         if (((BufferedImage)(owner.frameData[1])).getRaster().getSampleDouble(x,y,k)!= 0) {  // for non zero data
                             double z=((BufferedImage)(owner.frameData[1])).getRaster().getSampleDouble(x,y,k);
                             double masterBiasValue=((BufferedImage)(LightFrameCalibrator.masterBias[1])).getRaster().getSampleDouble(x,y,k);
                                 z=z-masterBiasValue+LightFrameCalibrator.pedestalLevel; // subtract master
                                 double z2=owner.clampValue(z,owner.frameScale,owner.adaptivePedestal,x,y); // clamp
                                // While pedestalSettled is false, the clamped value is discarded
                                // and the sample keeps its old value.
                                if(owner.pedestalSettled==true) {
                                      ((BufferedImage)(owner.frameData[1])).getRaster().setSample(x,y,k,z2);// master subtracted ready image frame pixel                           
                                }
                         }
                    }
                }
                if(isCancelled()==true){
                    return null;
                }
                setProgress((int)(1.0+(98.0)*((double)(y-startRow)/(endRow-startRow))));
           }
         } else if(owner.channelCount==1) {
            // With channelCount 1, the bias value is read from channel 0 once per pixel and
            // subtracted from every one of the lightChannels channels.
            for (int y=startRow;y<endRow;y++) { // for image lines
                for (int x=0;x<owner.frameWidth;x++) { // for cursor pixels in line
                        double masterBiasValue=((BufferedImage)(LightFrameCalibrator.masterBias[1])).getRaster().getSampleDouble(x,y,0);
                        for (int k=0;k<owner.lightChannels;k++) { // data channels
                             if (((BufferedImage)(owner.frameData[1])).getRaster().getSampleDouble(x,y,k)!= 0) {  // for non zero data
                                 double z=((BufferedImage)(owner.frameData[1])).getRaster().getSampleDouble(x,y,k);// element
                                 z=z-masterBiasValue+LightFrameCalibrator.pedestalLevel; // subtract master
                                double z2=owner.clampValue(z,owner.frameScale,owner.adaptivePedestal,x,y); 
                                if(owner.pedestalSettled==true) {
                                    ((BufferedImage)(owner.frameData[1])).getRaster().setSample(x,y,k,z2);// master subtracted ready image frame pixel 
                                } 
                            }
                        }                           
                }
                if(isCancelled()==true){
                    return null;
                }
                setProgress((int)(1.0+(98.0)*((double)(y-startRow)/(endRow-startRow))));
                } 
            }
        if(isCancelled()==true){
                return null;
            }
            setProgress(100);
            return null;
    }
    /**
     * Calls get only to end the task; execution failures, interruption and cancellation are all
     * ignored here, so no error dialog is shown.
     */
    @Override
    public void done() {
        try {
            get();
        } 
        catch (InterruptedException ex) {
        } 
        catch(ExecutionException e) {
        }
        catch(CancellationException e) {
        return;
        }
    }    
    @Override
    protected Object doInBackground() { 
        return subtract();
    } 
    
    
    
} // end class FrameSubtractWorker
