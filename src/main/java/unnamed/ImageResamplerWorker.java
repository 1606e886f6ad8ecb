package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Resamples raster data into an output raster with a box kernel.
 *
 * The destination rows are split across several ResampleBandWorker
 * instances that run on the application's executor.
 */
public class ImageResamplerWorker extends SwingWorker {

	/** Raster to contain the result of resampling. */
	WritableRaster output;

	/** multi-band transforms defining pixel coordinate transformation */
	Object[][] sources;    

	/** Size of source raster */
	int srcWidth, srcHeight;

	/** Size of destination raster */
	int dstWidth, dstHeight;

	/** Number of bands to resample. */
	int bandCount;

	/** Transformation parameter passed to the inverse point transform. */
	double scaleX;    		

	/** Transformation parameter passed to the inverse point transform. */
	double scaleY;

	/** Transformation parameter passed to the inverse point transform. */
	double shiftX;

	/** maximum output value given the input */
	private double maxValue;

	/** array of floating point values used as auxiliary input by the projections */
	double[] projectionParams;

	/** projection used for the destination. */
	String projection;    

	/** Lookup table of the box kernel. */
	double[] kernelWeights;

	/** Half the kernel size in source pixels. */
	private double halfWidth;

	/** The number of kernel table samples per source pixel. */
	double kernelSamplesPerUnit;
	/** The odd number of source pixels in one row or column of the interpolation window. */
	int kernelSize;
	/** Index of the center of the interpolation window. */
	int centerIndex;

	/** Source pixel values per band, row and column. */
	float[][][] samples;

	/** Width of the box kernel in source pixels. */
	private double radius;

	/** Creates the resampler for the given source samples and output raster. */
	public ImageResamplerWorker(float[][][] samples, WritableRaster output, int srcWidth, int srcHeight, 
			int dstWidth, int dstHeight, double scaleX, double scaleY, double shiftX, Object[][] sources, 
			String projection, double maxValue, double[] projectionParams, double radius) {

		this.sources = sources;
		this.srcWidth = srcWidth;
		this.srcHeight = srcHeight;
		this.dstWidth = dstWidth;
		this.dstHeight = dstHeight;
		this.scaleX = scaleX;
		this.scaleY = scaleY;    		
		this.shiftX = shiftX;
		this.projectionParams = projectionParams;
		this.projection = projection;
		this.samples = samples;
		this.output = output;
		this.bandCount = samples.length;
		this.maxValue = maxValue;
		this.radius = radius;
	}
	/** Carries out resampling and returns the output raster. */
	protected WritableRaster resample() {

		if (isCancelled())
			return null;
		setProgress(Math.min(1, 100));
		int length = sources.length;
		boolean multiBand;

		/* one transform per band */
		if (bandCount == length && bandCount != 1)
			multiBand = true;
		else
			multiBand = false;


		/* assemble kernel function table */
		kernelSize = (int) Math.ceil(radius*2);
		// The window must be odd so that it has one centre pixel, e.g. radius 2 gives 4, which
		// becomes 5 with a centre index of 2.
		if ((kernelSize & 1) == 0)
			kernelSize++;
		halfWidth = (kernelSize-1)/2;
		centerIndex = (kernelSize-1)/2;
		// halfWidth must be set before buildKernel, which uses it to size the table.
		buildKernel(radius);

		int threadCount =  TalbeVik.threadCount;

		if (isCancelled())
			return null;
		setProgress(Math.min(5, 100));

		// The +1 makes step times threadCount cover every row, e.g. 1000 rows and 8 threads give a
		// step of 126; the overshoot is cut in each worker's constructor.
		int step = dstHeight/threadCount + 1;

		int[][] thread = new int[threadCount][2];

		for (int i=0;i<threadCount;i++) {
			thread[i][0] = i*step;
			thread[i][1] = i*step+step;
		}

		ResampleBandWorker[] currentResampleWorker = new ResampleBandWorker[threadCount];

		/* start resampling */
		for (int j=0; j<threadCount;j++)	 {
			currentResampleWorker[j]  = new ResampleBandWorker(this, thread[j][0], thread[j][1],
					maxValue, multiBand);
			// Workers run on the shared executor; this worker only polls them and does not run
			// rows itself.
			TalbeVik.executor.submit(currentResampleWorker[j]);
		}

			/* wait for resampling to finish */
			for (int i=0; i< threadCount; i++) {
				// Polls every 100 ms so that cancelling this worker is noticed while band workers
				// still run.
				while (!currentResampleWorker[i].isDone()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// An interrupt is treated as a cancellation of the whole resample.
						this.cancel(true);
					}
					if (isCancelled()) {
						// Cancels every unfinished band worker so that none keeps writing into the
						// output raster.
						for (int j = 0; j < currentResampleWorker.length;j++)
							if (currentResampleWorker[j] != null) {
								if (!currentResampleWorker[j].isDone())
									currentResampleWorker[j].cancel(true);
								currentResampleWorker[j] = null;
							}
						currentResampleWorker = null;
						return null;
					}	
					/* progress follows the first worker */
					if (i == 0)
						setProgress(Math.min((int) (currentResampleWorker[i].getProgress()*0.85)+10, 100));
				}
				/* clean up */
				try {
					// get rethrows a worker's failure, which is reported here and then cancels the
					// remaining workers.
					currentResampleWorker[i].get();
					currentResampleWorker[i] = null;
				} catch (InterruptedException e) {
					this.cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e,new String("BilinearResamplerWorker"));
					this.cancel(true);
				} catch (CancellationException e) {
					this.cancel(true);
				}          				      		   
				if (isCancelled()) {
					for (int j = 0; j < currentResampleWorker.length;j++)
						if (currentResampleWorker[j] != null) {
							if (!currentResampleWorker[j].isDone())
								currentResampleWorker[j].cancel(true);
							currentResampleWorker[j] = null;
						}
					currentResampleWorker = null;
					return null;
				}
			}

		currentResampleWorker = null;
		thread = null;

		if (isCancelled())
			return null;
		setProgress(Math.min(95, 100));

		// Source references are released once all rows are written, since the workers no longer
		// read them.
		samples = null;
		sources = null;

		setProgress(Math.min(100, 100));

		return output;
	}

	/** Shows an error dialog if worker finished with error. */
	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException ignore) {
		} catch (java.util.concurrent.ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e,new String("NearestNeighbourResampler"));
		} catch (CancellationException ig) {
		}

		/* memory cleanup */
		samples = null;
		// Output is dropped only after get has handed the result to the caller.
		output = null;
		sources = null;
		projection = null;
		projectionParams = null;
	}

	/**
	 * Clamps a value to the range [0, max].
	 */
	static double clamp(double value, double max) {
		// Upper bound first, then lower, so a negative max yields 0.
		if ( value > max)
			value = max;
		if (value < 0)
			value = 0;
		return value;
	}

	/**
	 * Lookup table for the box kernel function.
	 *
	 * The function is sampled in steps of 1/kernelSamplesPerUnit and is 1
	 * where the offset divided by the given width is at most 0.5.
	 */
	private void buildKernel(double scale) {

		// 100 table samples per source pixel; with a window of 3 the table has ceil(2*1*100+1) =
		// 201 entries.
		kernelSamplesPerUnit = 100;
		kernelWeights = new double[(int) Math.ceil(halfWidth*2*kernelSamplesPerUnit + 1)];     


		// The weight is 1 where the offset from centre divided by scale is at most 0.5, giving a
		// box whose width equals scale.
		for (int i = 0; i < kernelWeights.length; i++)
			if (Math.abs((-halfWidth + (double) i / kernelSamplesPerUnit)/scale) <= 0.5)
				kernelWeights[i] = 1;
			else
				kernelWeights[i] =0;

	}            
	/**
	 * Main loop of worker.
	 */
	@Override
	protected Object doInBackground() {
		return resample();
	}

}
