/*
 * Fills in the two missing colour channels of every pixel of a Bayer-mosaic raster that holds
 * three samples per pixel. It works in place, averaging neighbouring known samples. demosaic works
 * out where the known sample of each 2x2 block lies, splits the rows into overlapping bands and
 * gives each band to a row worker chosen by the buffer's data type. Those workers read this
 * object's package-private stride, offset, height and array fields directly, so these must be set
 * before the workers are built. demosaic then polls the workers in turn, passes on the first
 * worker's progress, and cancels the rest and stops on an interrupt, a failure or a cancellation.
 * done reports any failure and clears the references to the raster and the pixel arrays.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Estimates 2 missing channels in the Bayer map by bilinear interpolation.
 * The rows are split into bands that are processed by parallel workers.
 */
public class BilinearDemosaicWorker extends SwingWorker
{
	/**
	 * Upper bounds for the clamp helpers: 255 for byte, 65535 for unsigned short and 4294967295
	 * for unsigned int. The last is kept as a long because it does not fit in an int.
	 */
	final static short	MAX_BYTE_VALUE	= (short) (Math.pow(2, 8) - 1);
	final static int	MAX_USHORT_VALUE	= (int) (Math.pow(2, 16) - 1);
	final static long	MAX_UINT_VALUE		= (long) (Math.pow(2, 32) - 1);

	private WritableRaster	raster;
	private String			bayerPattern;
	private int				width;
	/**
	 * Number of rows used for banding. demosaic drops an odd last row so that two-row blocks tile
	 * it, and each row worker clamps its end row to height - 2.
	 */
	int height;
	private int				dataType;
	/**
	 * pixelStride is fixed at 3 samples per pixel, so rowStride is the number of array elements in
	 * one image row; for example, width 100 gives rowStride 300.
	 */
	int pixelStride, rowStride;
	/**
	 * During a run, only the array that matches the raster's data type is set; the row workers
	 * read and write it directly.
	 */
	byte[]	byteData;
	short[] shortData;
	int[] intData;
	float[] floatData;
	double[] doubleData;
	/**
	 * Index of each known sample in a 2x2 block, relative to the block's top-left sample: the
	 * pixel's position plus the channel it holds (0, 1 or 2). A is the channel-0 site and D the
	 * channel-2 site. B and C are the channel-1 sites, B on A's row and C on D's row.
	 */
	int offsetC = 0, offsetA = 0, offsetB = 0, offsetD = 0;

	/**
	 * The pattern string is only stored here; all layout work is done in demosaic.
	 */
	public BilinearDemosaicWorker(WritableRaster _raster, String _channel) {
		super();
		raster = _raster;
		bayerPattern = _channel;
	}

	/**
	 * Called from doInBackground and always returns null. The result is the in-place change to the
	 * raster, and progress reaches 100 only when the run completes.
	 */
	protected Void demosaic() {
		if (isCancelled()) return null;
		setProgress(1);
		////////////////////////////////////////////////////////////////

		width = raster.getWidth();
		height = raster.getHeight();

		// Blocks are two rows tall, so an odd height loses its last row; for example, 1001 becomes
		// 1000, and row 1000 is never processed.
		if (height % 2 == 1) height -= 1;

		pixelStride = 3;
		rowStride = pixelStride*width;

		String pattern;
		// Any unrecognised pattern falls back to RGGB. pattern is always one of these string
		// literals, so the identity comparisons below match the interned constants.
		if (bayerPattern.equals("RGGB"))  pattern = "RGGB";
		else if (bayerPattern.equals("GBRG"))  pattern = "GBRG";
		else if (bayerPattern.equals("BGGR"))  pattern = "BGGR";
		else if (bayerPattern.equals("GRBG"))  pattern = "GRBG";
		else	pattern = "RGGB";

		// Example for RGGB with width 4 (rowStride 12): A = 0; B = 4, which is pixel 1, channel 1;
		// C = 13, which is pixel 4, channel 1; D = 17, which is pixel 5, channel 2.
		if (pattern == "RGGB")
		{
			offsetA = 0;
			offsetB = +pixelStride+1;
			offsetC = +rowStride+1;
			offsetD = +rowStride+pixelStride+2;
		} else if (pattern == "GBRG")
		{
			offsetA = +rowStride;
			offsetB = +rowStride+pixelStride+1;
			offsetC = +1;
			offsetD = +pixelStride+2;
		} else if (pattern == "BGGR")
		{
			offsetA = +rowStride+pixelStride;
			offsetB = +rowStride+1;
			offsetC = +pixelStride+1;
			offsetD = +2;
		} else if (pattern == "GRBG")
		{
			offsetA = +pixelStride;
			offsetB = +1;
			offsetC = +rowStride+pixelStride+1;
			offsetD = +rowStride+2;
		}


		dataType = raster.getDataBuffer().getDataType();

		// One band per configured thread; each band's row worker is submitted to the shared pool.
		final int nThreads = TalbeVik.numberOfThreads;
		// row data has length of rowStride
		// start at index 2*rowStride for cropped memory
		int rowStep = height / nThreads + 1;
		// Bands must start on even rows so they stay aligned to the 2x2 blocks. Example: height
		// 1000 with 4 threads gives 1000/4 + 1 = 251, rounded up to 252.
		if (rowStep%2 != 0) rowStep += 1;

		int[][] rowSteps = new int[nThreads][2];
		for (int i=0; i<nThreads; i++)
		{
			// Each band is widened by two rows on each side, so neighbouring bands overlap. With
			// rowStep 252 the bands are [-2,254), [250,506), [502,758) and [754,1010), and the
			// workers clamp them to [2, height-2). Blocks in an overlap are computed twice, but
			// each write reads only known samples, so both passes store the same value.
			rowSteps[i][0] = i*rowStep - 2;
			rowSteps[i][1] = (i+1)*rowStep + 2;
		}

		////////////////////////////////////////////////////////////////
		if (dataType == DataBuffer.TYPE_BYTE)
		{
			// getData returns the buffer's own array, so the workers' writes change the raster
			// itself.
			byteData = ((DataBufferByte) raster.getDataBuffer()).getData();
			ByteBilinearRowWorker[] threads = new ByteBilinearRowWorker[nThreads];
			for (int ti=0; ti<threads.length; ti++)
			{
				// The row worker's constructor reads height, so height must already hold its final
				// value for this run.
				threads[ti] = new ByteBilinearRowWorker(this, rowSteps[ti][0], rowSteps[ti][1]);
				TalbeVik.threadPool.submit(threads[ti]);
			}

			for (int ti=0; ti<threads.length; ti++)
			{
				// Waits for the workers in submission order, polling every 50 ms. While the first
				// worker runs, its progress p (0 to 100) is shown as 35 + 0.6p; for example, 50
				// gives 65.
				while (!threads[ti].isDone())
				{
					// An interrupt during the sleep cancels every unfinished worker and ends the
					// run at once, without a final progress update.
					try {
						Thread.sleep(50);
					} catch (InterruptedException ie) {
						if (threads != null)
						{
							for (int i=0; i<nThreads; i++)
							{
								if (threads[i] != null)
								{
									if (!threads[i].isDone()) threads[i].cancel(true);
									threads[i] = null;
								}
							}
							threads = null;
						}
						return null;
					}
					if (ti==0) setProgress((int) (35 + 0.6 * threads[ti].getProgress()));
				}

				try {
					// get rethrows a worker's failure. A failure is reported in a dialog and
					// cancels this worker too, as does a cancelled worker or an interrupt here.
					threads[ti].get();
					threads[ti] = null;
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("ByteBilinearDemosaicWorker"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				} 

				// Once this worker is cancelled, whether by the branch above or from outside, all
				// remaining workers are cancelled and no later band is waited for.
				if (isCancelled())
				{
					if (threads != null)
					{
						for (int i=0; i<nThreads; i++)
						{
							if (threads[i] != null)
							{
								if (!threads[i].isDone()) threads[i].cancel(true);
								threads[i] = null;
							}
						}
						threads = null;
					}
					return null;
				}
			}
			threads = null;
		}

		////////////////////////////////////////////////////////////////

		else if (dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT)
		{
			// Signed and unsigned 16-bit buffers share one array field and one worker type.
			if (dataType == DataBuffer.TYPE_USHORT)
			{
				shortData = ((DataBufferUShort) raster.getDataBuffer()).getData();
			} else if (dataType == DataBuffer.TYPE_SHORT)
			{
				shortData = ((DataBufferShort) raster.getDataBuffer()).getData();
			}

			// The same submit, poll and cancel sequence as the byte branch, run on shortData.
			ShortBilinearDemosaicWorker[] threads = new ShortBilinearDemosaicWorker[nThreads];
			for (int ti=0; ti<threads.length; ti++)
			{
				threads[ti] = new ShortBilinearDemosaicWorker(this, rowSteps[ti][0], rowSteps[ti][1]);
				TalbeVik.threadPool.submit(threads[ti]);
			}

			for (int ti=0; ti<threads.length; ti++)
			{
				while (!threads[ti].isDone())
				{
					try {
						Thread.sleep(50);
					} catch (InterruptedException ie) {
						if (threads != null)
						{
							for (int i=0; i<nThreads; i++)
							{
								if (threads[i] != null)
								{
									if (!threads[i].isDone()) threads[i].cancel(true);
									threads[i] = null;
								}
							}
							threads = null;
						}
						return null;
					}
					if (ti==0) setProgress((int) (35 + 0.6 * threads[ti].getProgress()));
				}

				try {
					threads[ti].get();
					threads[ti] = null;
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("ShortBilinearDemosaicWorker"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				} 

				if (isCancelled())
				{
					if (threads != null)
					{
						for (int i=0; i<nThreads; i++)
						{
							if (threads[i] != null)
							{
								if (!threads[i].isDone()) threads[i].cancel(true);
								threads[i] = null;
							}
						}
						threads = null;
					}
					return null;
				}
			}
			threads = null;
		}

		////////////////////////////////////////////////////////////////

		else if (dataType == DataBuffer.TYPE_INT)
		{
			intData = ((DataBufferInt) raster.getDataBuffer()).getData();
			// The same sequence again for 32-bit integer samples.
			IntegerBilinearDemosaicWorker[] threads = new IntegerBilinearDemosaicWorker[nThreads];
			for (int ti=0; ti<threads.length; ti++)
			{
				threads[ti] = new IntegerBilinearDemosaicWorker(this, rowSteps[ti][0], rowSteps[ti][1]);
				TalbeVik.threadPool.submit(threads[ti]);
			}

			for (int ti=0; ti<threads.length; ti++)
			{
				while (!threads[ti].isDone())
				{
					try {
						Thread.sleep(50);
					} catch (InterruptedException ie) {
						if (threads != null)
						{
							for (int i=0; i<nThreads; i++)
							{
								if (threads[i] != null)
								{
									if (!threads[i].isDone()) threads[i].cancel(true);
									threads[i] = null;
								}
							}
							threads = null;
						}
						return null;
					}
					if (ti==0) setProgress((int) (35 + 0.6 * threads[ti].getProgress()));
				}

				try {
					threads[ti].get();
					threads[ti] = null;
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("IntegerBilinearDemosaicWorker"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				} 

				if (isCancelled())
				{
					if (threads != null)
					{
						for (int i=0; i<nThreads; i++)
						{
							if (threads[i] != null)
							{
								if (!threads[i].isDone()) threads[i].cancel(true);
								threads[i] = null;
							}
						}
						threads = null;
					}
					return null;
				}
			}
			threads = null;
		}

		////////////////////////////////////////////////////////////////

		else if (dataType == DataBuffer.TYPE_FLOAT)
		{
			floatData = ((DataBufferFloat) raster.getDataBuffer()).getData();
			// The same sequence for float samples.
			FloatBilinearDemosaicWorker[] threads = new FloatBilinearDemosaicWorker[nThreads];
			for (int ti=0; ti<threads.length; ti++)
			{
				threads[ti] = new FloatBilinearDemosaicWorker(this, rowSteps[ti][0], rowSteps[ti][1]);
				TalbeVik.threadPool.submit(threads[ti]);
			}

			for (int ti=0; ti<threads.length; ti++)
			{
				while (!threads[ti].isDone())
				{
					try {
						Thread.sleep(50);
					} catch (InterruptedException ie) {
						if (threads != null)
						{
							for (int i=0; i<nThreads; i++)
							{
								if (threads[i] != null)
								{
									if (!threads[i].isDone()) threads[i].cancel(true);
									threads[i] = null;
								}
							}
							threads = null;
						}
						return null;
					}
					if (ti==0) setProgress((int) (35 + 0.6 * threads[ti].getProgress()));
				}

				try {
					threads[ti].get();
					threads[ti] = null;
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("FloatBilinearDemosaicWorker"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				} 

				if (isCancelled())
				{
					if (threads != null)
					{
						for (int i=0; i<nThreads; i++)
						{
							if (threads[i] != null)
							{
								if (!threads[i].isDone()) threads[i].cancel(true);
								threads[i] = null;
							}
						}
						threads = null;
					}
					return null;
				}
			}
			threads = null;
		}

		////////////////////////////////////////////////////////////////

		else if (dataType == DataBuffer.TYPE_DOUBLE)
		{
			doubleData = ((DataBufferDouble) raster.getDataBuffer()).getData();
			// The same sequence for double samples, whose worker clamps results to 0..1.
			DoubleBilinearRowWorker[] threads = new DoubleBilinearRowWorker[nThreads];
			for (int ti=0; ti<threads.length; ti++)
			{
				threads[ti] = new DoubleBilinearRowWorker(this, rowSteps[ti][0], rowSteps[ti][1]);
				TalbeVik.threadPool.submit(threads[ti]);
			}

			for (int ti=0; ti<threads.length; ti++)
			{
				while (!threads[ti].isDone())
				{
					try {
						Thread.sleep(50);
					} catch (InterruptedException ie) {
						if (threads != null)
						{
							for (int i=0; i<nThreads; i++)
							{
								if (threads[i] != null)
								{
									if (!threads[i].isDone()) threads[i].cancel(true);
									threads[i] = null;
								}
							}
							threads = null;
						}
						return null;
					}
					if (ti==0) setProgress((int) (35 + 0.6 * threads[ti].getProgress()));
				}

				try {
					threads[ti].get();
					threads[ti] = null;
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("DoubleBilinearDemosaicWorker"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				} 

				if (isCancelled())
				{
					if (threads != null)
					{
						for (int i=0; i<nThreads; i++)
						{
							if (threads[i] != null)
							{
								if (!threads[i].isDone()) threads[i].cancel(true);
								threads[i] = null;
							}
						}
						threads = null;
					}
					return null;
				}
			}
			threads = null;
		} else this.cancel(true);

		// An unsupported buffer type has already cancelled the run in the else above, so this
		// check stops it before progress reaches 100.
		if (isCancelled()) return null;

		//Unlock all memory for GC
		byteData = null;
		// Clears this object's references to the pixel array; the raster keeps its own.
		shortData = null;
		intData = null;
		floatData = null;
		doubleData = null;

		////////////////////////////////////////////////////////////////
		if (isCancelled()) return null;
		setProgress(100);
		return null;
	}

	@Override
	public void done()
	{
		// get rethrows any exception from demosaic, and that exception is shown in a dialog;
		// interrupts and cancellation are ignored.
		try {
			get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("DemosaicBilinear"));
		} catch (CancellationException e) {
		}
		// References are cleared on every outcome, including cancellation, so a worker that is
		// kept around does not keep the raster reachable.
		raster = null;
		bayerPattern = null;
		shortData = null;
		byteData = null;
		intData = null;
		floatData = null;
		doubleData = null;
	}
	/**************************************************************************/
	static byte clampToByte(int val, short maxVal)
	{
		// Limits val to 0..maxVal before narrowing. With maxVal 255, a value of 255 is stored as
		// byte -1, which readers turn back into 255 with 0xFF.
		if (val>maxVal) val=maxVal;
		if (val<0) val=0;
		return (byte) val;
	}

	static short clampToShort(int val, int maxVal)
	{
		// The same clamping for 16-bit samples; 65535 narrows to short -1, the same bit pattern.
		if (val>maxVal) val=maxVal;
		if (val<0) val=0;
		return (short) val;
	}

	static int clampToInt(long val, long maxVal)
	{
		// Takes long values so that a bound above the int range, such as MAX_UINT_VALUE, can be
		// compared before narrowing; 4294967295 narrows to int -1.
		if (val>maxVal) val=maxVal;
		if (val<0) val=0;
		return (int) val;
	}

	static float clampToFloat(float val, double maxVal)
	{
		// NaN fails both comparisons and is returned unchanged.
		if (val>maxVal) val=(float) maxVal;
		if (val<0) val=0;
		return val;
	}

	static double clampToDouble(double val, double maxVal)
	{
		// As with float, NaN passes through unchanged.
		if (val>maxVal) val=maxVal;
		if (val<0) val=0;
		return val;
	}

	@Override
	protected Object doInBackground() {
		// SwingWorker calls this off the event thread; the result is always null.
		return demosaic();
	}
}
