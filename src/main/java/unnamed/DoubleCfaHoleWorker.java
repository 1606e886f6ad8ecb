/*
 * Clears, in one band of rows of a double[] interleaved image, each of the first three channels
 * that doesn't match the pixel's colour in a two-by-two CFA layout. CfaHoleFixer builds it with a
 * band, queues it, polls isDone and reads its progress. doInBackground runs fixHoles, and done()
 * reports any failure.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class DoubleCfaHoleWorker extends SwingWorker
{
  int startRow;
  int endRow;
  int height;
  String cfaPattern;
  int pixelStride;
  int rowStride;
  double[]  data;
  final CfaHoleFixer owner;

  public DoubleCfaHoleWorker(CfaHoleFixer aThis, int st, int end, int h, String cfa, int pixStride, int rowStr, double[] d)
  {
    owner = aThis;
    data = d;
    cfaPattern = cfa;
    pixelStride = pixStride;
    rowStride = rowStr;
    height = h;
    startRow = st;
    endRow = end;
    // Clamping to the height shrinks bands computed past the last row; band 12-16 of a 10-row
    // image gets endRow 10, and its loop never runs.
    if(endRow > height)
      endRow = height;
  }
  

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
    double zero = 0;

    // The match compares the pattern by value. An unmatched pattern leaves all offsets at 0.
    if("RGGB".equals(cfaPattern)) {
      idx0 = 0;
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
    // Each pass covers rows i and i+1, so a band with an odd number of rows leaves its last row as
    // it was: startRow 8 and endRow 11 process rows 8 and 9 and skip row 10.
    for (i=startRow, iend= endRow; i+1<iend; i+=2)
    {
			if(isCancelled())
				return null;
      rowIdx = i*rowStride;
      // j advances two pixels at a time, one 2x2 block per pass; with pixelStride 3 and rowStride
      // 12, j takes 0 and 6.
      for (j=0, jend=rowStride; j<jend; j+= 2*pixelStride)
      {
        idx = j+rowIdx;
        // For RGGB with pixelStride 3 and rowStride 12, the block at row 0 and j 0 has offsets 0,
        // 4, 13 and 17, and the writes below clear elements 3, 12, 15, 1, 16, 2, 5 and 14. This
        // keeps channel 0 of R, channel 1 of both G pixels and channel 2 of B.
        idx00 = idx+idx0;
        idx11 = idx+idx1;
        idx22 = idx+idx2;
        idx33 = idx+idx3;
        // clear the channels that don't match the sample's CFA colour
        data[idx11-1]= zero;
        data[idx22-1]= zero;
        data[idx33-2]= zero;
        data[idx00+1]= zero;
        data[idx33-1]= zero;
        data[idx00+2]= zero;
        data[idx11+1]= zero;
        data[idx22+1]= zero;
      }
      // The cast truncates, and the fraction stays between 0 and 1, so the value stays 5; halfway,
      // 5 + 0.45 = 5.45 becomes 5.
      setProgress((int) (5 + 0.9 * ( (double) (i+1-startRow)/ (double) (iend-startRow))));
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
      WorkerErrorDialog.showWorkerError(e, new String("FixDoubleCFAHolesWorker"));
    }
    catch(CancellationException e) { }
    // Releases the pattern once the result has been read; the data array stays shared with the
    // image.
    cfaPattern = null;
  }

  @Override
  protected Object doInBackground() 
  {
    return this.fixHoles();
  }
}
