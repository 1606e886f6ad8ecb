/*
 * Fills in missing 32-bit samples for one band of rows of an interleaved raster held by
 * DemosaicWorker3, using that owner's stride, rowStride, height and three per-cell offsets. For
 * each 2×2 cell it writes three values: one from the two horizontal neighbours, one from the two
 * vertical neighbours and one from the four diagonal neighbours. Sums use unsigned values in long
 * arithmetic and go through DemosaicWorker3.clampToInt before narrowing.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class IntegerHaSIIWorker extends SwingWorker {
     final private DemosaicWorker3 owner;
     private int startRow, endRow;

     IntegerHaSIIWorker(DemosaicWorker3 owner, int startrow, int stoprow) {
          super();
          this.owner = owner;
          startRow = startrow;
          // Raised to 2 so the reads one row above a cell stay inside the image.
          if (startRow < 2) startRow = 2;
          endRow = stoprow;
          // Reads owner.height at construction, so the owner must set it before building workers.
          if (endRow > owner.height - 2) endRow = owner.height - 2;
     }

     /**
      * Interpolates the missing channel values for this worker's rows.
      *
      */
     protected Void interpolateRows() {

          if(this.isCancelled()){
               return null;
          }

          this.setProgress(1);

          for (int i = startRow; i< endRow ; i+=2) {

               final int y_mult_width = owner.rowStride * i;

               // j counts samples, starting at pixel 2 and stepping two pixels. It stops before
               // the last two pixels so the reads at ±stride stay in the row.
               for (int j = 2*owner.stride; j<(owner.rowStride-2*owner.stride); j+=(2*owner.stride)) {

                    final int p = j + y_mult_width;

                    // & 0xFFFFFFFFL treats each int as unsigned in a long. A stored -1 counts as
                    // 4294967295, and four such values sum without overflow. The write targets one
                    // sample before p01.
                    final int p01 = p + owner.greenColumnOffset;

                    // Vertical average: the same column, one rowStride above and one below,
                    // written one sample before p10.
                    final int p10 = p + owner.greenRowOffset;

                    // The diagonal average reads one pixel left or right and one row up or down,
                    // and writes two samples before p11 rather than one.
                    final int p11 = p + owner.blueOffset;

                    //Values are channel interleaved; average of the horizontal neighbours
                    owner.intData[p01-1] = DemosaicWorker3.clampToInt((((owner.intData[(p01-owner.stride)-1]&0xFFFFFFFFL) + (owner.intData[(p01+owner.stride)-1]&0xFFFFFFFFL))/2), DemosaicWorker3.MAX_32BIT);

                    //Average of the vertical neighbours
                    owner.intData[p10-1] = DemosaicWorker3.clampToInt((((owner.intData[(p10-owner.rowStride)-1]&0xFFFFFFFFL) + (owner.intData[(p10+owner.rowStride)-1]&0xFFFFFFFFL))/2), DemosaicWorker3.MAX_32BIT);

                    //Average of the four diagonal neighbours
                    owner.intData[p11-2] = DemosaicWorker3.clampToInt(((owner.intData[(p11-owner.stride-owner.rowStride)-2]&0xFFFFFFFFL) +
                              (owner.intData[(p11-owner.stride+owner.rowStride)-2]&0xFFFFFFFFL) +
                              (owner.intData[(p11+owner.stride+owner.rowStride)-2]&0xFFFFFFFFL) +
                              (owner.intData[(p11+owner.stride-owner.rowStride)-2]&0xFFFFFFFFL))/4, DemosaicWorker3.MAX_32BIT);


               }

               // Checked once per row pair; a cancelled worker returns without reaching progress
               // 100.
               if(this.isCancelled()){
                    return null;
               }
          }

          if(this.isCancelled()){
               return null;
          }

          this.setProgress(100);


          return null;
     }

     @Override
     public void done() {

          try {
               this.get();
          } catch (InterruptedException ignore) {
          } catch (ExecutionException e) {
               // Shows a dialog only when interpolateRows threw; cancellation is ignored.
               WorkerErrorDialog.showWorkerError(e, new String("IntegerHaSIIDemosaicWorker"));
          } catch (CancellationException ex) {
          }

     }

     @Override
     protected Object doInBackground() {
          return this.interpolateRows();
     }


}
