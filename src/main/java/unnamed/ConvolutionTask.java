/*
 * Applies a square kernel to a flattened width-by-height image of doubles on a background thread.
 * The rows are split among TalbeVik.threadCount ConvolutionRowWorker instances, which are
 * submitted to TalbeVik.executor. The workers read this object's fields directly: input, kernel,
 * the size values, sharpness and output. convolve() first fills output with a copy of input,
 * because the sharpen path reads it as the original pixel value. convolve() then waits for each
 * worker, reports progress from 1 to 100 and returns output. done() cancels any worker still
 * running if this task failed or was cancelled, and then drops the input and kernel references.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class ConvolutionTask extends SwingWorker
{			
	int width;
	int height;
	double maxValue;
	double[][] kernel;
	int kernelSize;
	int kernelRadius;
	double sharpness;
	boolean sharpen;
	private ConvolutionRowWorker rowWorkers[];
	double[] output;
	double[] input;
		
	public ConvolutionTask (double[] _input, int _width, int _height, double _maxValue, double[][] _kernel, double _sharpness)
	{
		input = _input;
		width = _width;
		height = _height;
						
		kernel = _kernel;
		maxValue = _maxValue;
		// Only the row count of the kernel is read and used for both dimensions, so the kernel is
		// treated as square. A size of 5 gives a radius of 2.
		kernelSize = kernel.length;	
		kernelRadius = (kernelSize - 1) / 2;
		sharpness = _sharpness;
		
		// Any nonzero sharpness, negative ones included, switches every worker to the bounded
		// sharpen path.
		if (sharpness != 0.)
		{
			sharpen = true;
		}
		else
		{
			sharpen = false;
		}
	}
	
	protected double[] convolve()
	{		
		int[][] rowRange;
		
		// task cancelled?
		if (isCancelled()) return null;
		setProgress(1);

		// initialize image objects
		output = MatrixOperations.copyDoubles(input);
		
		// get number of threads and image row intervals for workers
		int threads = TalbeVik.threadCount;
		// The +1 makes the bands cover every row. For height 100 and 4 threads the step is 26,
		// giving [0,26), [26,52), [52,78) and [78,100) after clamping. For height 2 and 4 threads
		// the last two bands come out as the empty [2,2).
		int rowRangeStep = (height / threads) + 1;
		rowRange = new int[threads][2];
		for (int i=0; i<threads; i++)
		{
			rowRange[i][0] = i*rowRangeStep;
			rowRange[i][1] = i*rowRangeStep + rowRangeStep;
			if (rowRange[i][0] > height) rowRange[i][0] = height;
			if (rowRange[i][1] > height) rowRange[i][1] = height;
		}
		
		// task cancelled?
		if (isCancelled()) return null;
		setProgress(10);		
		
		// create and launch workers to apply convolution to subsets of image rows
		rowWorkers = new ConvolutionRowWorker[threads];
		for (int i=0; i<threads; i++)
		{
			// Each worker gets this task and its own row band, so no two workers write the same
			// output index.
			rowWorkers[i] = new ConvolutionRowWorker (this, rowRange[i][0], rowRange[i][1]);
			TalbeVik.executor.submit(rowWorkers[i]);
		}
		
		// wait until all workers finished their tasks
		for (int i=0; i<threads; i++)
		{
			// Workers are awaited in the order they were submitted, checking isDone every 50 ms.
			// If the sleep is interrupted, convolve ends and returns null.
			while (rowWorkers[i].isDone() == false) 
			{ 
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException ie)
				{
					return null;
				}
			}	
			// get results from workers
			try
			{
				// get() brings up a worker's own failure, and an ExecutionException is shown in a
				// dialog. A slot is set to null only when its worker succeeded, so done() skips it
				// when cancelling.
				rowWorkers[i].get();
				rowWorkers[i] = null;
			}
			catch (InterruptedException ie)
			{
			} catch (ExecutionException e)
			{
				WorkerErrorDialog.showWorkerError (e, new String ("ConvolutionWorker"));								
			} catch (CancellationException ce)
			{
			}
			// Progress is 10 + 85*(i+1)/threads. With 4 threads the steps are 31, 52, 73 and 95.
			setProgress((int)(10. + (85. / threads) * (i + 1)));
		}

		// release references
		kernel = null;
		rowWorkers = null;
		setProgress(100);
		
		// return
		rowRange = null;
		return output;
	}
	
	@Override
	public void done()
	{
		try
		{
			get();
		} catch (InterruptedException ie)
		{
			// Each failure branch cancels the workers that are still running and clears the array,
			// so no band keeps computing after this task ends abnormally.
			if (rowWorkers != null)
			{
				for (int i=0; i<rowWorkers.length; i++)
				{
					if (rowWorkers[i] != null)
					{
						if (rowWorkers[i].isDone() == false) rowWorkers[i].cancel(true); 
						rowWorkers[i] = null;
					}
				}
				rowWorkers = null;
			}
			System.out.println(" 1 ");
		} catch (ExecutionException e)
		{
			if (rowWorkers != null)
			{
				for (int i=0; i<rowWorkers.length; i++)
				{
					if (rowWorkers[i] != null)
					{
						if (rowWorkers[i].isDone() == false) rowWorkers[i].cancel(true); 
						rowWorkers[i] = null;
					}
				}
				rowWorkers = null;
			}
			WorkerErrorDialog.showWorkerError (e, new String ("ConvoluteChannelWithKernel"));
			System.out.println(" 2 ");
		} catch (CancellationException ce)
		{
			if (rowWorkers != null)
			{
				for (int i=0; i<rowWorkers.length; i++)
				{
					if (rowWorkers[i] != null)
					{
						if (rowWorkers[i].isDone() == false) rowWorkers[i].cancel(true); 
						rowWorkers[i] = null;
					}
				}
				rowWorkers = null;
			}
			System.out.println(" 3 ");
		}
		
		kernel = null;
		rowWorkers = null;
		input = null;
	}

	
	/**
	 * Keeps value within [0, maxValue]. With maxValue 65535, -3 becomes 0 and 70000 becomes 65535.
	 * The upper test runs first, so a negative maxValue always yields 0.
	 */
	static double clamp(double value, double maxValue)
	{
		if (value > maxValue) value = maxValue;
		if (value < 0.) 		value = 0.;
		return value;
	}

	@Override
	protected Object doInBackground() 
	{
		return convolve();
	}
	
	
}  // class ConvolutionTask
