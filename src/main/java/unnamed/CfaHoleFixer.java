/*
 * Clears, in place, the colour channels of an interleaved image that don't belong to each pixel's
 * CFA colour. It splits the rows into even-aligned bands and gives each band to a background
 * worker chosen by the raster's data type. fixCfaHoles runs on this worker's own background
 * thread: it queues one band worker per thread on the shared TalbeVik executor, then waits for
 * them in index order. While waiting it forwards the first worker's progress and stops the rest if
 * this fixer is cancelled or a worker fails. All band workers write into the one backing array of
 * the image's DataBuffer, and the same image object is returned unless the run is cancelled.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Removes holes form CFA. Just creates array of workers, doing the main job.
 *
 */
public class CfaHoleFixer extends SwingWorker {
  /**
   * CFA layout name, passed unchanged to each band worker, which matches it against four
   * two-by-two layouts; cleared in done().
   */
  private String cfaPattern;
  /**
   * Image whose data buffer is modified in place and handed back as the result; released in
   * done().
   */
  private BufferedImage image;
  /**
   * Array elements per pixel; with a sample-model width of 4 and a pixelStride of 3 the row stride
   * becomes 12.
   */
  private int pixelStride;

	/**
	 * Only stores its arguments; nothing is read from the image until the worker is executed.
	 */
	public CfaHoleFixer(String cfa, BufferedImage image, int pixelStride) {
		this.cfaPattern = cfa;
		this.image = image;
		this.pixelStride = pixelStride;
	}
  /**
   * Splits the image rows into bands and lets one worker per band clear the
   * channels that don't match the CFA colour of each pixel.
   */
	protected BufferedImage fixCfaHoles() {
		// Checked before any setup so a fixer cancelled before it started does no work.
		if(isCancelled())
			return null;
		setProgress(1);
	// The shared thread count sets both the number of row bands and the number of workers.
	int numberOfThreads = TalbeVik.threadCount;
  // The workers address a sample as row * rowStride + column * pixelStride + channel, so each row
  // is treated as width times pixelStride consecutive elements.
  int rowStride = image.getSampleModel().getWidth() * pixelStride;
  int h = image.getSampleModel().getHeight();    

  // band height, kept even so every band starts on a 2x2 CFA block
  int st = h/numberOfThreads + 1;
  // Adding 1 and then rounding up to even makes the bands cover every row. With h = 10 and 4
  // threads, st = 10/4 + 1 = 3, raised to 4, giving bands 0-4, 4-8, 8-12 and 12-16. The workers
  // clamp ends to 10, so the third band covers rows 8 and 9 and the last is empty.
  if(st%2 != 0)
    st++;
  // Half-open row ranges [start, end) per band; ends may pass h and are clamped by each worker's
  // constructor.
  int[][] idx = new int[numberOfThreads][2];
  for(int i=0; i<numberOfThreads; i++) {
    idx[i][0] = i*st;
    idx[i][1] = i*st+st;
  }

  // The buffer's data type picks the worker class; a type matching none of the six branches starts
  // no workers, and the image is still returned unchanged.
  int dataType = image.getRaster().getDataBuffer().getDataType();

	if(isCancelled())
		return null;
	setProgress(5);
		
  // Every branch follows the same steps: fetch the backing array, start one worker per band, then
  // wait on them in index order.
  if (dataType == DataBuffer.TYPE_BYTE)
  {
    // getData gives the buffer's backing array, so the workers' writes land directly in the image.
    byte[] data = ( (DataBufferByte) image.getRaster().getDataBuffer()).getData();
    ByteCfaHoleWorker[] worker = new ByteCfaHoleWorker[numberOfThreads];
    for(int it=0; it<numberOfThreads; it++)
    {
      worker[it] = new ByteCfaHoleWorker(this, idx[it][0], idx[it][1], h, cfaPattern, pixelStride, rowStride, data);
      // Workers are queued on the shared executor, so the bands run concurrently up to whatever
      // that executor allows.
      TalbeVik.executor.submit(worker[it]);
    }

    // Waiting goes in index order; a later worker that finishes early is only collected once all
    // earlier ones are done.
    for(int it=0; it<numberOfThreads; it++)
    {
      while(!worker[it].isDone())
      {
        // Polls every 100 ms instead of blocking in get() so progress can be forwarded while
        // waiting; cancelling this fixer with cancel(true) interrupts its thread, and the sleep
        // then lands in the catch below.
        try{ Thread.sleep(100); }
        catch ( InterruptedException ex )
        {
          // On interruption every unfinished worker is cancelled and every reference dropped
          // before returning null, so each band worker stops at its next row check.
          if(worker != null)
          {
            for(int i=0; i < numberOfThreads; i++)
            {
              if(worker[i] != null)
              {
                if(!worker[i].isDone())
                  worker[i].cancel(true);
                worker[i] = null;
              }
            }
            worker = null;
          }
          return null;
        }
        // Only the first worker's progress is forwarded, mapped from 0-100 onto 5-95: a worker
        // progress of 100 gives 5 + 0.9 * 100 = 95. Once worker 0 is done no further updates occur
        // until the final 100.
        if(it == 0)
          setProgress((int) (5 + 0.9 * (double) worker[it].getProgress()));
      }
      try
      {
        // get() on a finished worker returns at once; it rethrows a worker failure as
        // ExecutionException and reports a cancelled worker with CancellationException.
        worker[it].get();
        worker[it] = null;
      }
      catch ( InterruptedException e ) { this.cancel(true); }
      catch (ExecutionException e)
      {
        // A failed worker is reported under its label and the whole run is cancelled, which the
        // check below turns into cleanup.
        WorkerErrorDialog.showWorkerError(e, new String("FixByteCFAHolesWorker"));
        this.cancel(true);
      }
      catch(CancellationException e) { this.cancel(true); }
      // this.cancel(true) from any of the catch blocks sets the flag tested here, so a failed or
      // cancelled worker makes the fixer stop the others and return null.
      if(isCancelled())
      {
        if(worker != null)
        {
          for(int i=0; i < numberOfThreads; i++)
          {
            if(worker[i] != null)
            {
              if(!worker[i].isDone())
                worker[i].cancel(true);
              worker[i] = null;
            }
          }
          worker = null;
        }
        return null;
      }
    }
    worker = null;
  }
  else if (dataType == DataBuffer.TYPE_USHORT)
  {
    // Unsigned and signed 16-bit buffers are both backed by short[], so both branches hand their
    // array to FixShortCFAHolesWorker.
    short[] data = ( (DataBufferUShort) image.getRaster().getDataBuffer()).getData();
    
    FixShortCFAHolesWorker[] worker = new FixShortCFAHolesWorker[numberOfThreads];
    for(int it=0; it<numberOfThreads; it++)
    {
      worker[it] = new FixShortCFAHolesWorker(this, idx[it][0], idx[it][1], h, cfaPattern, pixelStride, rowStride, data);
      TalbeVik.executor.submit(worker[it]);
    }

    for(int it=0; it<numberOfThreads; it++)
    {
      while(!worker[it].isDone())
      {
        try{ Thread.sleep(100); }
        catch ( InterruptedException ex )
        {
          if(worker != null)
          {
            for(int i=0; i < numberOfThreads; i++)
            {
              if(worker[i] != null)
              {
                if(!worker[i].isDone())
                  worker[i].cancel(true);
                worker[i] = null;
              }
            }
            worker = null;
          }
          return null;
        }
        if(it == 0)
          setProgress((int) (5 + 0.9 * (double) worker[it].getProgress()));
      }
      try
      {
        worker[it].get();
        worker[it] = null;
      }
      catch ( InterruptedException e ) { this.cancel(true); }
      catch (ExecutionException e)
      {
        WorkerErrorDialog.showWorkerError(e, new String("FixShortCFAHolesWorker"));
        this.cancel(true);
      }
      catch(CancellationException e) { this.cancel(true); }
      if(isCancelled())
      {
        if(worker != null)
        {
          for(int i=0; i < numberOfThreads; i++)
          {
            if(worker[i] != null)
            {
              if(!worker[i].isDone())
                worker[i].cancel(true);
              worker[i] = null;
            }
          }
          worker = null;
        }
        return null;
      }
    }
    worker = null;
  }
  else if (dataType == DataBuffer.TYPE_SHORT)
  {
    // DataBufferShort also exposes a short[], so this branch repeats the unsigned one with the
    // same worker class.
    short[] data = ( (DataBufferShort) image.getRaster().getDataBuffer()).getData();
    
    FixShortCFAHolesWorker[] worker = new FixShortCFAHolesWorker[numberOfThreads];
    for(int it=0; it<numberOfThreads; it++)
    {
      worker[it] = new FixShortCFAHolesWorker(this, idx[it][0], idx[it][1], h, cfaPattern, pixelStride, rowStride, data);
      TalbeVik.executor.submit(worker[it]);
    }

    for(int it=0; it<numberOfThreads; it++)
    {
      while(!worker[it].isDone())
      {
        try{ Thread.sleep(100); }
        catch ( InterruptedException ex )
        {
          if(worker != null)
          {
            for(int i=0; i < numberOfThreads; i++)
            {
              if(worker[i] != null)
              {
                if(!worker[i].isDone())
                  worker[i].cancel(true);
                worker[i] = null;
              }
            }
            worker = null;
          }
          return null;
        }
        if(it == 0)
          setProgress( (int) (5 + 0.9 * (double) worker[it].getProgress()));
      }
      try
      {
        worker[it].get();
        worker[it] = null;
      }
      catch ( InterruptedException e ) { this.cancel(true);}
      catch (ExecutionException e)
      {
        WorkerErrorDialog.showWorkerError(e, new String("FixShortCFAHolesWorker"));
        this.cancel(true);
      }
      catch(CancellationException e) { this.cancel(true); }
      if(isCancelled())
      {
        if(worker != null)
        {
          for(int i=0; i < numberOfThreads; i++)
          {
            if(worker[i] != null)
            {
              if(!worker[i].isDone())
                worker[i].cancel(true);
              worker[i] = null;
            }
          }
          worker = null;
        }
        return null;
      }
    }
    worker = null;
  }
  else if (dataType == DataBuffer.TYPE_INT)
  {
    // 32-bit integer samples go to IntCfaHoleWorker, which writes int zeros.
    int[] data = ( (DataBufferInt) image.getRaster().getDataBuffer()).getData();
    IntCfaHoleWorker[] worker = new IntCfaHoleWorker[numberOfThreads];
    for(int it=0; it<numberOfThreads; it++)
    {
      worker[it] = new IntCfaHoleWorker(this, idx[it][0], idx[it][1], h, cfaPattern, pixelStride, rowStride, data);
      TalbeVik.executor.submit(worker[it]);
    }

    for(int it=0; it<numberOfThreads; it++)
    {
      while(!worker[it].isDone())
      {
        try{ Thread.sleep(100); }
        catch ( InterruptedException ex )
        {
          if(worker != null)
          {
            for(int i=0; i < numberOfThreads; i++)
            {
              if(worker[i] != null)
              {
                if(!worker[i].isDone())
                  worker[i].cancel(true);
                worker[i] = null;
              }
            }
            worker = null;
          }
          return null;
        }
        if(it == 0)
          setProgress((int) (5 + 0.9 * (double) worker[it].getProgress()));
      }
      try
      {
        worker[it].get();
        worker[it] = null;
      }
      catch ( InterruptedException e ) { this.cancel(true); }
      catch (ExecutionException e)
      {
        WorkerErrorDialog.showWorkerError(e, new String("FixIntCFAHolesWorker"));
        this.cancel(true);
      }
      catch(CancellationException e) { this.cancel(true); }
      if(isCancelled())
      {
        if(worker != null)
        {
          for(int i=0; i < numberOfThreads; i++)
          {
            if(worker[i] != null)
            {
              if(!worker[i].isDone())
                worker[i].cancel(true);
              worker[i] = null;
            }
          }
          worker = null;
        }
        return null;
      }
    }
    worker = null;
  }
  else if (dataType == DataBuffer.TYPE_FLOAT)
  {
    // Float samples go to FloatCfaHoleWorker over the buffer's float[].
    float[] data = ( (DataBufferFloat) image.getRaster().getDataBuffer()).getData();

    FloatCfaHoleWorker[] worker = new FloatCfaHoleWorker[numberOfThreads];
    for(int it=0; it<numberOfThreads; it++)
    {
      worker[it] = new FloatCfaHoleWorker(this, idx[it][0], idx[it][1], h, cfaPattern, pixelStride, rowStride, data);
      TalbeVik.executor.submit(worker[it]);
    }

    for(int it=0; it<numberOfThreads; it++)
    {
      while(!worker[it].isDone())
      {
        try{ Thread.sleep(100); }
        catch ( InterruptedException ex )
        {
          if(worker != null)
          {
            for(int i=0; i < numberOfThreads; i++)
            {
              if(worker[i] != null)
              {
                if(!worker[i].isDone())
                  worker[i].cancel(true);
                worker[i] = null;
              }
            }
            worker = null;
          }
          return null;
        }
        if(it == 0)
          setProgress( (int) (5 + 0.9 * (double) worker[it].getProgress()));
      }
      try
      {
        worker[it].get();
        worker[it] = null;
      }
      catch ( InterruptedException e ) { this.cancel(true); }
      catch (ExecutionException e)
      {
        WorkerErrorDialog.showWorkerError(e, new String("FixFloatCFAHolesWorker"));
        this.cancel(true);
      }
      catch(CancellationException e) { this.cancel(true); }
      if(isCancelled())
      {
        if(worker != null)
        {
          for(int i=0; i < numberOfThreads; i++)
          {
            if(worker[i] != null)
            {
              if(!worker[i].isDone())
                worker[i].cancel(true);
              worker[i] = null;
            }
          }
          worker = null;
        }
        return null;
      }
    }
    worker = null;
  }
  else if (dataType == DataBuffer.TYPE_DOUBLE)
  {
    // Double samples go to DoubleCfaHoleWorker over the buffer's double[].
    double[] data = ( (DataBufferDouble) image.getRaster().getDataBuffer()).getData();

    DoubleCfaHoleWorker[] worker = new DoubleCfaHoleWorker[numberOfThreads];
    for(int it=0; it<numberOfThreads; it++)
    {
      worker[it] = new DoubleCfaHoleWorker(this, idx[it][0], idx[it][1], h, cfaPattern, pixelStride, rowStride, data);
      TalbeVik.executor.submit(worker[it]);
    }

    for(int it=0; it<numberOfThreads; it++)
    {
      while(!worker[it].isDone())
      {
        try{ Thread.sleep(100); }
        catch ( InterruptedException ex )
        {
          if(worker != null)
          {
            for(int i=0; i < numberOfThreads; i++)
            {
              if(worker[i] != null)
              {
                if(!worker[i].isDone())
                  worker[i].cancel(true);
                worker[i] = null;
              }
            }
            worker = null;
          }
          return null;
        }
        if(it == 0)
          setProgress( (int) (5 + 0.9 * (double) worker[it].getProgress()));
      }
      try
      {
        worker[it].get();
        worker[it] = null;
      }
      catch ( InterruptedException e ) { this.cancel(true); }
      catch (ExecutionException e)
      {
        WorkerErrorDialog.showWorkerError(e, new String("FixDoubleCFAHolesWorker"));
        this.cancel(true);
      }
      catch(CancellationException e) { this.cancel(true); }
      if(isCancelled())
      {
        if(worker != null)
        {
          for(int i=0; i < numberOfThreads; i++)
          {
            if(worker[i] != null)
            {
              if(!worker[i].isDone())
                worker[i].cancel(true);
              worker[i] = null;
            }
          }
          worker = null;
        }
        return null;
      }
    }
    worker = null;
  }
  idx = null;
	// A cancellation that arrives after the last worker finished still yields null rather than the
	// image.
	if(isCancelled())
		return null;
	setProgress(100);
  return image;
  }

  @Override
  public void done() {
    // Runs after fixCfaHoles returns; get() rethrows anything it threw. Only ExecutionException is
    // reported, while interruption and cancellation are ignored.
    try {
      get();
    } catch (InterruptedException e) {
    } catch (ExecutionException e) {
      WorkerErrorDialog.showWorkerError(e, new String("CFAHoleFixxer"));
    } catch (CancellationException e) {      
    }
    // Dropping the fields lets the image be collected once callers release it; a SwingWorker runs
    // only once, so nothing reads them again.
    cfaPattern = null;
    image = null;
  }

  @Override
  protected Object doInBackground()  {
    // Delegates to fixCfaHoles; its result, the image or null, is what get() yields when the run
    // was not cancelled.
    return this.fixCfaHoles();
  }
 
}
