/*
 * Multiplies rows startRow (inclusive) to endRow (exclusive) of the owner's image by the owner's
 * per-band factors, clamps them with MultiplyChannelsWorker.clamp and writes them back into the
 * same raster.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class MultiplyRowsWorker extends SwingWorker {

  private int startRow;
  private int endRow;
  final MultiplyChannelsWorker owner;

  MultiplyRowsWorker( MultiplyChannelsWorker owner, int startRow, int endRow){

    this.owner = owner;
    this.startRow = startRow;
    this.endRow = endRow;
  }

  protected Void  multiplyRows(){

    if (isCancelled()) return null;
    this.setProgress(1);
    // An empty or inverted range runs no rows and then reports 100 unless cancelled.
    for(int row = startRow; row<endRow; row++){
      if (isCancelled()) return null;
      for (int band = 0; band<owner.bandCount; band++){
        for(int col=0; col < owner.imageWidth; col++){
         	// Each sample is read, scaled and written back in place, and each block covers its own
         	// rows.
         	double multiplier = ((BufferedImage) owner.sources[1]).getRaster().getSampleDouble(col , row, band )*owner.bandFactors[band] ;
          multiplier = MultiplyChannelsWorker.clamp(multiplier, owner.maxSample);
          ( (BufferedImage) owner.sources[1]).getRaster().setSample(col, row, band, multiplier );
        	}
    	}
      // Progress after row r is 1 + 98*(r-start)/(end-start); for rows 0..13, row 6 gives 46.
      this.setProgress ((int) (1 + 98* ((double) (row-startRow)/ (double) (endRow-startRow) ))  );
  	}
    if (isCancelled()) return null;
    this.setProgress(100);
    return null;
  }

  @Override
  protected Object doInBackground(){

    return multiplyRows();
	}


  @Override
  public void done(){

    try {
    	@SuppressWarnings("unused")
		Object obj = this.get();
    } catch (InterruptedException e) {
    } catch (ExecutionException e) {
      WorkerErrorDialog.showWorkerError(e, new String ("MultiplyChannelsInBlockWorker"));
    } catch (CancellationException ignore){}

  }

}
