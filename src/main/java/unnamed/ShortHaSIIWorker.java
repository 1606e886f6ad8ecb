/*
 * Fills in missing 16-bit samples for one band of rows of an interleaved raster held by
 * DemosaicWorker3, using that owner's stride, rowStride, height and three per-cell offsets. For
 * each 2×2 cell it writes three values: an average of two horizontal neighbours, one of two
 * vertical neighbours and one of four diagonal neighbours. Values are read as unsigned, summed in
 * int arithmetic and bounded by DemosaicWorker3.clampToShort.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ShortHaSIIWorker extends SwingWorker {
     final private DemosaicWorker3 owner;
     private int startRow, endRow;

     ShortHaSIIWorker(DemosaicWorker3 owner, int startrow, int stoprow) {
          super();
          this.owner = owner;
          startRow = startrow;
          // Raised to 2 so the reads one row above a cell stay inside the image.
          if (startRow < 2) startRow = 2;
          endRow = stoprow;
          // Reads owner.height at construction, so it must already be set. Ending at height-2
          // keeps the reads of the row below in bounds.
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

          for (int i = startRow; i < endRow ; i+=2) {

               final int y_mult_width = owner.rowStride * i;

               // Steps two pixels in samples from pixel 2 and stops before the last two pixels, so
               // the ±stride reads stay in the row.
               for (int j = 2* owner.stride; j<(owner.rowStride- 2* owner.stride); j+=(2* owner.stride)) {

                    final int p = j + y_mult_width;

                    // & 0xFFFF reads each short as 0..65535, so a stored -1 counts as 65535. Four
                    // such values sum to 262140, well within int. The write goes one sample before
                    // p01.
                    final int p01 = p + owner.greenColumnOffset;

                    // Vertical average, one rowStride above and below. For example, 1000 and 1003
                    // give 1001 after integer truncation.
                    final int p10 = p + owner.greenRowOffset;

                    // The diagonal write goes two samples before p11; the other two writes go one
                    // sample before their offsets.
                    final int p11 = p + owner.blueOffset;

                    //Values are channel interleaved; average of the horizontal neighbours
                    owner.shortData[p01-1] = DemosaicWorker3.clampToShort(((owner.shortData[(p01- owner.stride)-1] & 0xFFFF) + (owner.shortData[(p01+ owner.stride)-1] & 0xFFFF))/2, DemosaicWorker3.MAX_16BIT);

                    //Average of the vertical neighbours
                    owner.shortData[p10-1] = DemosaicWorker3.clampToShort(((owner.shortData[(p10- owner.rowStride)-1] & 0xFFFF) + (owner.shortData[(p10+ owner.rowStride)-1] & 0xFFFF))/2, DemosaicWorker3.MAX_16BIT);

                    //Average of the four diagonal neighbours
                    owner.shortData[p11-2] = DemosaicWorker3.clampToShort(((owner.shortData[(p11- owner.stride - owner.rowStride) - 2] & 0xFFFF) +
                          (owner.shortData[(p11-owner.stride + owner.rowStride) - 2] & 0xFFFF) +
                          (owner.shortData[(p11+owner.stride + owner.rowStride) - 2] & 0xFFFF) +
                          (owner.shortData[(p11+owner.stride - owner.rowStride) - 2] & 0xFFFF))/4,
                          DemosaicWorker3.MAX_16BIT);
               }

               // Cancellation is seen only between row pairs, and progress then stays at 1.
               if(this.isCancelled()) {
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
               WorkerErrorDialog.showWorkerError(e, new String("ShortHaSIIDemosaicWorker"));
          } catch (CancellationException ex) {
          }

     }

     @Override
     protected Object doInBackground() {
          return this.interpolateRows();
     }


}
