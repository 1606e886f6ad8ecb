package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Clears, in a band of rows, every channel that doesn't belong to the CFA colour of its pixel.
 *
 */
class ByteCfaHoleWorker extends SwingWorker
{
  /**
   * The band covers rows [startRow, endRow). endRow is clamped to height in the constructor.
   */
  int startRow;
  int endRow;
  int height;
  String cfaPattern;
  int pixelStride;
  int rowStride;
  byte[] data;
  final CfaHoleFixer owner;

  public ByteCfaHoleWorker(CfaHoleFixer aThis, int st, int end, int h, String cfa, int pixStride, int rowStr, byte[] d)
  {
    owner = aThis;
    data = d;
    cfaPattern = cfa;
    pixelStride = pixStride;
    rowStride = rowStr;
    height = h;
    startRow = st;
    endRow = end;
    // The last band is computed as i*st + st and can exceed the image height, so it is clamped
    // here.
    if(endRow > height)
      endRow = height;
  }

  /**
   * Main job.
   */
  protected Void fixHoles()
  {
		if(isCancelled())
			return null;
		setProgress(1);
    int i, iend, j, jend;
    int rowIdx, idx;
    // offsets of the R, first G, second G and B samples inside a 2x2 block
    int idx0 = 0, idx1 = 0, idx2 = 0, idx3 = 0;
    int idx00, idx11, idx22, idx33;
    byte zero = 0;

    // The pattern is compared by value. If no branch matches, all four offsets stay 0.
    if("RGGB".equals(cfaPattern)) {
      idx0 = 0;
      // RGGB example with pixelStride = 3: R is sample 0 of pixel (0,0), G is sample 1 of pixel
      // (0,1) at offset 4, the second G is sample 1 of pixel (1,0), and B is sample 2 of pixel
      // (1,1).
      idx1 = pixelStride + 1;
      idx2 = rowStride + 1;
      idx3 = rowStride + pixelStride + 2;
    }
    else if("GBRG".equals(cfaPattern)) {
      idx0 = rowStride;
      idx1 = rowStride + pixelStride + 1;
      idx2 = 1;
      idx3 = pixelStride + 2;
    }
    else if("BGGR".equals(cfaPattern)) {
      idx0 = rowStride + pixelStride;
      idx1 = rowStride + 1;
      idx2 = pixelStride + 1;
      idx3 = 2;
    }
    else if("GRBG".equals(cfaPattern)) {
      idx0 = pixelStride;
      idx1 = 1;
      idx2 = rowStride + pixelStride + 1;
      idx3 = rowStride + 2;
    }
    // Rows are stepped by 2 from an even startRow, and each pass handles one 2x2 block row. The
    // block row i+1 must exist, so a trailing odd row of the band is not processed.
    for (i = startRow, iend = endRow; i + 1 < iend; i += 2)
    {
			if(isCancelled())
				return null;
      rowIdx = i*rowStride;
      // Columns are stepped by two pixels, so each pass covers one 2x2 block.
      for (j = 0, jend = rowStride; j < jend; j += 2 * pixelStride)
      {
        idx = j + rowIdx;
        idx00 = idx + idx0;
        idx11 = idx + idx1;
        idx22 = idx + idx2;
        idx33 = idx + idx3;
        // clear the channels that don't match the sample's CFA colour
        data[idx11 - 1] = zero;
        // Each pixel keeps only its own CFA channel. For the G pixels, idx11-1 and idx11+1 clear R
        // and B. For the R pixel, idx00+1 and idx00+2 clear G and B. For the B pixel, idx33-2 and
        // idx33-1 clear R and G.
        data[idx22 - 1] = zero;
        data[idx33 - 2] = zero;
        data[idx00 + 1] = zero;
        data[idx33 - 1] = zero;
        data[idx00 + 2] = zero;
        data[idx11 + 1] = zero;
        data[idx22 + 1] = zero;
      }
      // The fraction is 0–1, so this value stays at 5 until setProgress(100) runs after the loop.
      setProgress((int) (5 + 0.9 * ((double) (i + 1 - startRow) / (double) (iend - startRow))));
    }
		setProgress(100);
	  return null;
  }

  @Override
  public void done()
  {
    try
    {
    									get();
    }
    catch ( InterruptedException e )  {}
    catch (ExecutionException e)
    {
      WorkerErrorDialog.showWorkerError(e, new String("FixByteCFAHolesWorker"));
    }
    catch(CancellationException e) { }
    // The array reference is kept. It is the shared image buffer and remains in use by the other
    // bands.
    cfaPattern = null;
  }

  @Override
  protected Object doInBackground() 
  {
    return this.fixHoles();
  }
  
}
