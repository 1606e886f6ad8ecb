/*
 * Estimates one lower and one upper location for an image in the background. It runs a
 * location-and-scale estimate for the lower side as a nested worker on the shared executor, then
 * reduces that worker's per-channel results to a single minimum and maximum. doInBackground calls
 * estimateRange, which checks the nested worker every 100 ms, maps its progress into this worker's
 * own progress and cancels it if this worker is cancelled. params is passed unchanged to the
 * nested worker, its element 1 must be a BufferedImage, and done drops it once the result has been
 * collected.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

//
//                Estimates the black point range of an image in the background.
//
public class BlackPointWorker extends SwingWorker {

  private Object[] params;

  public BlackPointWorker (Object[] params) {
    
    this.params = params;
      
  }

  /**
   * Returns {lowest location, highest location} over all bands, or null if this worker is
   * cancelled before, during or right after the nested estimate.
   */
  protected double[] estimateRange (){
            
      if (isCancelled () == true) return null;
      
      setProgress(1);
      
      setProgress(20);
      
      double[][] lokationAndScale = null;
      int m;
      
      //
      //                       calculate lokation and scale estimates for lower side
      LocationScaleEstimateWorker worker = new LocationScaleEstimateWorker(params, null, "lokationForBlackPointCalculation", "scaleNegativeSideForBlackPointCalculation", 
                                                        false, 128, -1, -1, false, 64, (int[][]) null, false);
      SharedState.executor.submit(worker);
      while (worker.isDone () == false){
          try{
              Thread.sleep(100);
          }
          catch(InterruptedException e1){
          }

          if (isCancelled () == true) {
              worker.cancel(true);
              worker = null;
              return null;                
          }
          
          // Maps the nested progress 0..100 onto 20..95; for example, nested progress 40 gives 20
          // + 30 = 50.
          m = (int)(20.0+0.75*worker.getProgress());
          
          setProgress(m);
          
      }
      try{
          lokationAndScale = (double[][])worker.get();          
      }
      catch (InterruptedException ignore) {cancel(true);}
      catch (java.util.concurrent.ExecutionException e) {
          WorkerErrorDialog.showWorkerError (e, new String ("LokationAndScaleEstimateWorker"));
          cancel(true);
      }
      catch (java.util.concurrent.CancellationException ignore) {cancel(true);}


      worker = null;

      if (isCancelled () == true) {
          return null;
      }      
      
      // Row 0 holds one lower location per band and row 1 one upper location per band.
      double[] lokationMin_m = lokationAndScale[0];
      double[] lokationMax_m = lokationAndScale[1];
      
      lokationAndScale = null;

      int nChannels = ((BufferedImage)params[1]).getRaster().getNumBands();

      double lokationMin, lokationMax;
      
      if(nChannels == 1){
          lokationMin = lokationMin_m[0];
          lokationMax = lokationMax_m[0];
      }
      
      else{
          // The minimum starts at Double.MAX_VALUE so the first band always replaces it; for bands
          // with lower locations 0.02, 0.01 and 0.03 the result is 0.01.
          lokationMin = Double.MAX_VALUE;
          lokationMax = 0.0;
          for(int ii = 0; ii < nChannels; ii++){
              if (lokationMin_m[ii] < lokationMin) lokationMin = lokationMin_m[ii];
              if (lokationMax_m[ii] > lokationMax) lokationMax = lokationMax_m[ii];
          }          
          
      }

      lokationMin_m = null;
      lokationMax_m = null;

      setProgress(100);      
      return new double[]{lokationMin, lokationMax};
      
  }
  
  
  /**
   * Calling get here makes an exception thrown by estimateRange appear as an error dialog;
   * interruption and cancellation are ignored.
   */
  @Override
  public void done (){
      
      try{
          get();
      }
      catch(InterruptedException e){
      }
      catch(java.util.concurrent.ExecutionException e){
          WorkerErrorDialog.showWorkerError(e, new String ("AutomaticDDPBlackPointCalculation"));
      }
      catch(java.util.concurrent.CancellationException e){
      }

      params = null;
      
  }
  
  @Override
  protected Object doInBackground (){
      
      return estimateRange ();
 
      
  }
  

}
