/*
 * Convolves one band of image rows, from startRow up to but not including endRow, for a shared
 * ConvolutionTask. It reads task.input and writes task.output, so several of these workers can run
 * at once on separate bands. A pixel whose whole kernel fits inside the image gets a plain
 * weighted sum. An edge pixel uses only the taps that fall inside the image and divides by their
 * total weight. In sharpen mode, each result is also held within sharpness percent of the value
 * already in task.output before the final clamp to [0, maxValue], and cancellation is checked once
 * per pixel.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ConvolutionRowWorker extends SwingWorker 
{	
	/**
	 * Row bounds: startRow is inclusive and endRow exclusive. ConvolutionTask clamps both to the
	 * image height, so a band can be empty and then writes nothing.
	 */
	int startRow;
	int endRow;
	final ConvolutionTask task;
	
	public ConvolutionRowWorker (ConvolutionTask _task, int _startRow, int _endRow)
	{
		super();
		task = _task;
		startRow = _startRow;
		endRow = _endRow;
	}
	
	protected Void convolveRows()
	{					
		double value = 0.;
		double calcValue = 0.;
		double localSum = 0.;
		double localWeight = 0.;
		int irow = 0;
		int i = 0;
		// With sharpness 20, upperThreshold is 1.2 and lowerThreshold is 0.8, so in the sharpen
		// path a pixel whose old value is 100 ends in [80, 120].
		double upperThreshold = 1. + task.sharpness / 100.;
		double lowerThreshold = 1. - task.sharpness / 100.;
		
		if (task.sharpen == false)
		{
			for (int y=startRow; y<endRow; y++)
			{
				irow = y*task.width;
				for (int x=0; x<task.width; x++)
				{
					i = x + irow;
					
					// task cancelled?
					if (isCancelled()) return null;
																								
					// With kernelRadius 2 and width 10, x from 2 to 7 passes this test, so every
					// tap index ii below stays inside the pixel's row range and inside the array.
					if ((x >= task.kernelRadius && x < (task.width - task.kernelRadius)) &&
							(y >= task.kernelRadius && y < (task.height - task.kernelRadius)))
					{
						// case for inner pixels ...
						value = 0.;
						for (int yy=0; yy<task.kernelSize; yy++)
						{
							for (int xx=0; xx<task.kernelSize; xx++)
							{									
								// The tap offset (xx - kernelRadius, yy - kernelRadius) is added
								// to (x, y), and the row-major index is x + y*width.
								int ii = ( x + (xx - task.kernelRadius ) ) + ( ( y + (yy - task.kernelRadius ))*task.width );
								double xy = task.input[ii];
								value = value + task.kernel[yy][xx] * xy;
							}								
						}								
						calcValue = value;
					}
					else		
					{
						// case for outer pixels: only kernel taps inside the image contribute
						localSum = localWeight = 0;
						for (int yy=0; yy<task.kernelSize; yy++)
						{
							for (int xx=0; xx<task.kernelSize; xx++)
							{
								if (	( (x + (xx - task.kernelRadius)) >= 0 ) 
										&&
										( (x + (xx - task.kernelRadius)) < task.width )
										&&
										( (y + (yy - task.kernelRadius)) >= 0 ) 
										&& 
										( (y + (yy - task.kernelRadius)) < task.height ) 
										)
								{										
									int ii = ( x + (xx - task.kernelRadius) ) + task.width*( y + (yy - task.kernelRadius) );
									double xy = task.input[ii];
									localSum += task.kernel[yy][xx] * xy;
									localWeight += task.kernel[yy][xx];									
								}
							}
						}
						// Dividing by the weight of the taps that were used rescales a clipped
						// kernel. For a corner pixel with a 3x3 kernel of 1/9 each, only 4 taps
						// are inside, their weight is 4/9, and the result is the plain mean of
						// those 4 pixels instead of a darker value.
						calcValue = localSum / localWeight;
					}				  					        
		        	// The result is limited to [0, maxValue] before it is stored.
		        	task.output[i] = ConvolutionTask.clamp( calcValue, task.maxValue );
		        }  //	for x*y
			} // for y
		}
		else
		// Sharpen
		{
			for (int y=startRow; y<endRow; y++)
			{
				irow = y*task.width;
				for (int x=0; x<task.width; x++)
				{
					i = x + irow;
					
					// task cancelled?
					if (isCancelled()) return null;
																				
					if ((x >= task.kernelRadius && x < (task.width - task.kernelRadius)) &&
							(y >= task.kernelRadius && y < (task.height - task.kernelRadius)))
					{
						// case for inner pixels ...
						value = 0.;
						for (int yy=0; yy<task.kernelSize; yy++)
						{
							for (int xx=0; xx<task.kernelSize; xx++)
							{
								int ii = ( x + (xx - task.kernelRadius ) ) + ( ( y + (yy - task.kernelRadius ))*task.width );
								double xy = task.input[ii];
								value = value + task.kernel[yy][xx] * xy;
							}								
						}								
						calcValue = value;
					}
					else		
					{
						// case for outer pixels: only kernel taps inside the image contribute
						localSum = localWeight = 0;
						for (int yy=0; yy<task.kernelSize; yy++)
						{
							for (int xx=0; xx<task.kernelSize; xx++)
							{
								if (	( (x + (xx - task.kernelRadius)) >= 0 ) 
										&&
										( (x + (xx - task.kernelRadius)) < task.width )
										&&
										( (y + (yy - task.kernelRadius)) >= 0 ) 
										&& 
										( (y + (yy - task.kernelRadius)) < task.height ) 
										)
								{										
									int ii = ( x + (xx - task.kernelRadius) ) + task.width*( y + (yy - task.kernelRadius) );
									double xy = task.input[ii];
									localSum = localSum + task.kernel[yy][xx] * xy;
									localWeight = localWeight + task.kernel[yy][xx];									
								}
							}
						}
						calcValue = localSum / localWeight;
					}

					// output[i] still holds the copy of the input here: each pixel is written only
					// once, after this read, and other workers write only other rows.
					value = task.output[i];
					double upperValue = value * upperThreshold;
					double lowerValue = value * lowerThreshold;
					
					// clamp to masked sharpening!
		        	if (calcValue < lowerValue) calcValue = lowerValue;
		        	else if (calcValue > upperValue) calcValue = upperValue;
					task.output[i] = ConvolutionTask.clamp( calcValue, task.maxValue );
				}  //	for x
			} // for y
		}
		return null;
	}
	
	/**
	 * get() rethrows anything convolveRows threw. An ExecutionException is shown through
	 * WorkerErrorDialog, while interruption and cancellation only print a marker.
	 */
	@Override
	public void done()
	{
		try
		{
			get();
		} catch (InterruptedException ie)
		{
			System.out.println(" 4 ");
		} catch (ExecutionException e)
		{
			WorkerErrorDialog.showWorkerError (e, new String ("ConvolutionWorker"));
			System.out.println(" 5 ");
		} catch (CancellationException ce)
		{
			System.out.println(" 6 ");
		}
	}
	
	/**
	 * The background entry point runs the band and always yields null, so the result lives only in
	 * task.output.
	 */
	@Override
	protected Object doInBackground() 
	{		
		return convolveRows();
	}
	
}  // class ConvolutionRowWorker
