/*
 * Demosaics a Bayer-pattern raster as a SwingWorker by splitting its rows into overlapping slices
 * and giving each slice to a worker class matched to the raster's data type. The workers are
 * submitted to a shared executor and receive this object, so they can read its fields: the raw
 * data array, the strides, the CFA offsets and the epsilons. The background thread then waits for
 * the workers in order and reports the first worker's progress. An interrupt, a failure or a
 * cancellation cancels every worker still running. Static clamp helpers fit computed values into
 * each storage type's range.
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
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class DemosaicAdaptiveEdgeWorker extends SwingWorker<Void, Void> {
	private WritableRaster raster;
	private String bayerPattern;
	private int width;
	private int dataType;
	/**
	 * Trimmed to an even count in demosaicImage, so rows pair into 2x2 CFA blocks.
	 */
	int height;
	/**
	 * Each pixel index holds three interleaved samples, so rowStride is 3 * width: a width of 100
	 * gives 300.
	 */
	int pixelStride;
	int rowStride;
	/**
	 * These evaluate to 255, 65535 and 4294967295, the unsigned maxima used by the clamp helpers.
	 */
	private static final short BYTE_MAX = (short)(Math.pow(2, 8) - 1);
	private static final int USHORT_MAX = (int)(Math.pow(2, 16) - 1);
	private static final long UINT_MAX = (long)(Math.pow(2, 32) - 1);
	/**
	 * Evaluates to about 4294967.296.
	 */
	static final double UINT_SCALE = Math.pow(2, 32) / 1000.0;
	double tolerance = 0.01;
	/**
	 * Both epsilons are set to 0.001, and only in the float or double branch, before the workers
	 * are created.
	 */
	double floatEpsilon;
	double doubleEpsilon;
	/**
	 * Only the array matching the buffer's data type is filled for a run, and all of them are
	 * cleared afterwards.
	 */
	byte[] byteData;
	short[] shortData;
	int[] intData;
	float[] floatData;
	double[] doubleData;
	/**
	 * Sample indexes relative to the top-left pixel of a 2x2 block, as channel + column *
	 * pixelStride + row * rowStride.
	 */
	int cfaOffsetG = 0;
	int cfaOffsetH = 0;
	int cfaOffsetI = 0;
	int cfaOffsetJ = 0;
	
	/**
	 * Only stores the inputs; the raster size and pattern are read when the background work runs.
	 */
	public DemosaicAdaptiveEdgeWorker(WritableRaster raster, String bayerPattern) {
		this.raster = raster;
		this.bayerPattern = bayerPattern;
	}
	
	protected Void demosaicImage() {   
		// setup
		if (isCancelled()) return null;
		// Progress starts at 1, jumps into the 35 to 95 band while workers run, and ends at 100.
		setProgress(1);
		width = raster.getWidth();
		height = raster.getHeight();
		// An odd final row is dropped: a height of 481 becomes 480.
		if (height % 2 == 1) height--;
		pixelStride = 3;
		rowStride = pixelStride * width;

    	// map the bayer pattern to a known CFA layout, RGGB by default
		String cfaPattern = "RGGB";
    	// An unrecognized pattern keeps the RGGB default.
    	if (bayerPattern.equals("RGGB")) {
    		cfaPattern = "RGGB";
    	} else if (bayerPattern.equals("GBRG")) {
    		cfaPattern = "GBRG";
    	} else if (bayerPattern.equals("BGGR")) {
    		cfaPattern = "BGGR";
    	} else if (bayerPattern.equals("GRBG")) {
    		cfaPattern = "GRBG";
    	}
    	// cache top left pixel relative cfa offsets
    	if (cfaPattern == "RGGB") {
    		cfaOffsetH = 0;
    		cfaOffsetI = 1 + pixelStride;
    		cfaOffsetG = rowStride + 1;
    		cfaOffsetJ = 2 + rowStride + pixelStride;
    	} else if (cfaPattern == "GBRG") {
    		// The same scheme applies here, moved to where each colour sits in a GBRG block: H is
    		// channel 0 at (0,1) and J is channel 2 at (1,0).
    		cfaOffsetH = rowStride;
    		cfaOffsetI = 1 + rowStride + pixelStride;
    		cfaOffsetG = 1;
    		cfaOffsetJ = 2 + pixelStride;
    	} else if (cfaPattern == "BGGR") {
    		cfaOffsetH = rowStride + pixelStride;
    		cfaOffsetI = 1 + rowStride;
    		cfaOffsetG = 1 + pixelStride;
    		cfaOffsetJ = 2;
    	} else if (cfaPattern == "GRBG") {
    		cfaOffsetH = pixelStride;
    		cfaOffsetI = 1;
    		cfaOffsetG = 1 + rowStride + pixelStride;
    		cfaOffsetJ = 2 + rowStride;
    	}

		// divide the image into numSegments slices that overlap by two rows
    	dataType = raster.getDataBuffer().getDataType();
		// A thread count of zero would throw ArithmeticException at the division below.
		int numSegments = TalbeVik.threadCount;
		int slice = (height / numSegments + 1);
		// An even slice keeps every start row, k * slice - 2, even, so each slice begins on a CFA
		// block boundary.
		if (slice % 2 != 0) slice++;
		int[][] segments = new int[numSegments][2];
		for (int k = 0; k < numSegments; k++)  {
			// Height 480 with 4 segments gives slice 122 and ranges [-2,124], [120,246],
			// [242,368], [364,490]. The first starts above row 0 and the last ends past the
			// height, because nothing clips them here.
			segments[k][0] = k * slice - 2;
			segments[k][1] = (k + 1) * slice + 2;
		}

		if (dataType == DataBuffer.TYPE_BYTE) {
			// getData returns the buffer's own array, so the workers share the raster's storage
			// and are not given a copy.
			byteData = ((DataBufferByte)raster.getDataBuffer()).getData(); 
			ByteAdaptiveEdgeDemosaicWorker[] workers = 
					new ByteAdaptiveEdgeDemosaicWorker[numSegments];
			for (int k = 0; k < numSegments; k++)	 {
				workers[k] = new ByteAdaptiveEdgeDemosaicWorker(this, segments[k][0], segments[k][1]);
				// All workers are submitted before any is awaited, so the slices run in parallel.
				TalbeVik.executor.submit(workers[k]);
			}
			// Workers are awaited in index order by polling isDone every 50 ms.
			for (int k = 0; k < numSegments; k++) {
				try {
					while (!workers[k].isDone()) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException ex) {
							// An interrupt while sleeping cancels every unfinished worker and
							// returns without reaching progress 100.
							if (workers != null) {
								for (int j = 0; j < numSegments; j++)	{
									if (workers[j] != null) {
										if (!workers[j].isDone()) workers[j].cancel(true);
										workers[j] = null;
									}
								}
								workers = null;
							}			
							return null;
						}
						// Only worker 0's progress is shown, mapped to 35 + p * 0.6: 0 gives 35,
						// 50 gives 65, and 100 gives 95.
						if (k == 0) setProgress((int)(35.0 + workers[k].getProgress() * 0.6));
					}
					// get rethrows a worker failure as ExecutionException, or throws
					// CancellationException if that worker was cancelled.
					workers[k].get();
					workers[k] = null;
				} catch (InterruptedException ex) { 
					cancel(true);
				}  catch (ExecutionException ex) { 
					// Every catch branch cancels this worker, so the isCancelled block below stops
					// the remaining workers.
					WorkerErrorDialog.showWorkerError(ex, new String("ByteAdaptiveEdgeDemosaicWorker"));
					cancel(true);
				} catch (java.util.concurrent.CancellationException ex) { 
					cancel(true);
				}
				// Workers not yet awaited may still be running, so they are cancelled here before
				// returning.
				if (isCancelled()) {
					if (workers != null) {
						for (int j = 0; j < numSegments; j++)	{
							if (workers[j] != null) {
								if (!workers[j].isDone()) workers[j].cancel(true);
								workers[j] = null;
							}
						}
						workers = null;
					}			
					return null;
				}
			} 
			workers = null;
		} 
		else if (dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {
			// Signed and unsigned 16-bit buffers both store a short[], so one array and one worker
			// class serve both types.
			if (dataType == DataBuffer.TYPE_USHORT) {
				shortData = ((DataBufferUShort)raster.getDataBuffer()).getData(); 
			} else if (dataType == DataBuffer.TYPE_SHORT) {	
				shortData = ((DataBufferShort)raster.getDataBuffer()).getData(); 
			}
			ShortAdaptiveEdgeDemosaicWorker[] workers = 
					new ShortAdaptiveEdgeDemosaicWorker[numSegments];
			for (int k = 0; k < numSegments; k++)	 {
				workers[k] = new ShortAdaptiveEdgeDemosaicWorker(this, segments[k][0], segments[k][1]);
				TalbeVik.executor.submit(workers[k]);
			}
			for (int k = 0; k < numSegments; k++) {
				try {
					while (!workers[k].isDone()) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException ex) {
							if (workers != null) {
								for (int j = 0; j < numSegments; j++)	{
									if (workers[j] != null) {
										if (!workers[j].isDone()) workers[j].cancel(true);
										workers[j] = null;
									}
								}
								workers = null;
							}			
							return null;
						}
						if (k == 0) setProgress((int)(35.0 + workers[k].getProgress() * 0.6));
					}
					workers[k].get();
					workers[k] = null;
				} catch (InterruptedException ex) { 
					cancel(true);
				}  catch (ExecutionException ex) { 
					WorkerErrorDialog.showWorkerError(ex, new String("ShortAdaptiveEdgeDemosaicWorker"));
					cancel(true);
				} catch (java.util.concurrent.CancellationException ex) { 
					cancel(true);
				}
				if (isCancelled()) {
					if (workers != null) {
						for (int j = 0; j < numSegments; j++)	{
							if (workers[j] != null) {
								if (!workers[j].isDone()) workers[j].cancel(true);
								workers[j] = null;
							}
						}
						workers = null;
					}			
					return null;
				}
			} 
			workers = null;
		} 
		else if (dataType == DataBuffer.TYPE_INT) {
			intData = ((DataBufferInt)raster.getDataBuffer()).getData(); 
			IntegerAdaptiveEdgeDemosaicWorker[] workers = 
					new IntegerAdaptiveEdgeDemosaicWorker[numSegments];
			for (int k = 0; k < numSegments; k++)	 {
				workers[k] = new IntegerAdaptiveEdgeDemosaicWorker(this, segments[k][0], segments[k][1]);
				TalbeVik.executor.submit(workers[k]);
			}
			for (int k = 0; k < numSegments; k++) {
				try {
					while (!workers[k].isDone()) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException ex) {
							if (workers != null) {
								for (int j = 0; j < numSegments; j++)	{
									if (workers[j] != null) {
										if (!workers[j].isDone()) workers[j].cancel(true);
										workers[j] = null;
									}
								}
								workers = null;
							}			
							return null;
						}
						if (k == 0) setProgress((int)(35.0 + workers[k].getProgress() * 0.6));
					}
					workers[k].get();
					workers[k] = null;
				} catch (InterruptedException ex) { 
					cancel(true);
				}  catch (ExecutionException ex) { 
					WorkerErrorDialog.showWorkerError(ex, new String("IntegerAdaptiveEdgeDemosaicWorker"));
					cancel(true);
				} catch (java.util.concurrent.CancellationException ex) { 
					cancel(true);
				}
				if (isCancelled()) {
					if (workers != null) {
						for (int j = 0; j < numSegments; j++)	{
							if (workers[j] != null) {
								if (!workers[j].isDone()) workers[j].cancel(true);
								workers[j] = null;
							}
						}
						workers = null;
					}			

					return null;
				}
			} 
			workers = null;
		} 
		else if (dataType == DataBuffer.TYPE_FLOAT) {
			// Actions taken before executor submission happen-before the task runs, so the workers
			// see this epsilon.
			floatEpsilon = 0.001;
			floatData = ((DataBufferFloat)raster.getDataBuffer()).getData(); 
			FloatAdaptiveEdgeDemosaicWorker[] workers = 
				new FloatAdaptiveEdgeDemosaicWorker[numSegments];
			for (int k = 0; k < numSegments; k++)	 {
				workers[k] = new FloatAdaptiveEdgeDemosaicWorker(this, segments[k][0], segments[k][1]);
				TalbeVik.executor.submit(workers[k]);
			}
			for (int k = 0; k < numSegments; k++) {
				try {
					while (!workers[k].isDone()) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException ex) {
							if (workers != null) {
								for (int j = 0; j < numSegments; j++)	{
									if (workers[j] != null) {
										if (!workers[j].isDone()) workers[j].cancel(true);
										workers[j] = null;
									}
								}
								workers = null;
							}			
							return null;
						}
						if (k == 0) setProgress((int)(35.0 + workers[k].getProgress() * 0.6));
					}
					workers[k].get();
					workers[k] = null;
				} catch (InterruptedException ex) { 
					cancel(true);
				}  catch (ExecutionException ex) { 
					WorkerErrorDialog.showWorkerError(ex, new String("FloatAdaptiveEdgeDemosaicWorker"));
					cancel(true);
				} catch (java.util.concurrent.CancellationException ex) { 
					cancel(true);
				}
				if (isCancelled()) {
					if (workers != null) {
						for (int j = 0; j < numSegments; j++)	{
							if (workers[j] != null) {
								if (!workers[j].isDone()) workers[j].cancel(true);
								workers[j] = null;
							}
						}
						workers = null;
					}			
					return null;
				}
			} 
			workers = null;
		} 
		else if (dataType == DataBuffer.TYPE_DOUBLE) {
			doubleEpsilon = 0.001;
			doubleData = ((DataBufferDouble)raster.getDataBuffer()).getData();
			DoubleAdaptiveEdgeDemosaicWorker[] workers = 
				new DoubleAdaptiveEdgeDemosaicWorker[numSegments];
			for (int k = 0; k < numSegments; k++) {
				workers[k] = new DoubleAdaptiveEdgeDemosaicWorker(this, segments[k][0], segments[k][1]);
				TalbeVik.executor.submit(workers[k]);
			}
			for (int k = 0; k < numSegments; k++) {
				try {
					while (!workers[k].isDone()) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException ex) {
							if (workers != null) {
								for (int j = 0; j < numSegments; j++)	{
									if (workers[j] != null) {
										if (!workers[j].isDone()) workers[j].cancel(true);
										workers[j] = null;
									}
								}
								workers = null;
							}			
							return null;
						}
						if (k == 0) setProgress((int)(35.0 + workers[k].getProgress() * 0.6));
					}
					workers[k].get();
					workers[k] = null;
				} catch (InterruptedException ex) { 
					cancel(true);
				}  catch (ExecutionException ex) { 
					WorkerErrorDialog.showWorkerError(ex, new String("DoubleAdaptiveEdgeDemosaicWorker"));
					cancel(true);
				} catch (java.util.concurrent.CancellationException ex) { 
					cancel(true);
				}
				if (isCancelled()) {
					if (workers != null) {
						for (int j = 0; j < numSegments; j++)	{
							if (workers[j] != null) {
								if (!workers[j].isDone()) workers[j].cancel(true);
								workers[j] = null;
							}
						}
						workers = null;
					}			
					return null;
				}
			} 
			workers = null;
		}
		else {
			// Any other buffer type cancels the run, and done then receives a
			// CancellationException, which it ignores.
			cancel(true);
		}
		if (isCancelled()) return null;
		// Reached only after every worker finished, so no worker still reads these arrays.
		byteData = null;
		shortData = null;
		intData = null;
		floatData = null;
		doubleData = null;
		if (isCancelled()) return null;
		setProgress(100);
		return null;
	}
	
	@Override
    public void done() {
    	try {
			get();
		} catch (InterruptedException ex) {
		} catch (ExecutionException ex) { 
			WorkerErrorDialog.showWorkerError(ex, new String("DemosaicAdaptiveEdge"));
		} catch (java.util.concurrent.CancellationException e) { }
		// Help the garbage collector
		raster = null;
		bayerPattern = null;
		shortData = null;
		byteData = null;
		intData = null;
		floatData = null;
		doubleData = null;
	}
	
	/**
	 * Clamps to 0..255 before the narrowing cast, so 200.7 becomes byte -56, which read unsigned
	 * is 200.
	 */
	static byte clampToByte(double value) {
		if (value > BYTE_MAX) value = (double)BYTE_MAX;
		if (value < 0) value = 0;
		return (byte)value;
	}

	/**
	 * 40000.0 becomes short -25536, the same bits as unsigned 40000.
	 */
	static short clampToShort(double value) {
		if (value > USHORT_MAX) value = (double)USHORT_MAX;
		if (value < 0) value = 0;
		return (short)value;
	}

	/**
	 * A double-to-int cast saturates at Integer.MAX_VALUE, so the cast goes through long to keep
	 * the low 32 bits: 3e9 becomes -1294967296, the same bits as unsigned 3e9.
	 */
	static int clampToInt(double value) {
		if (value > UINT_MAX) value = (double)UINT_MAX;
		if (value < 0) value = (float)0;
		return (int)(long)value;
	}

	/**
	 * The upper bound is supplied by the caller, and narrowing to float may round the clamped
	 * value.
	 */
	static float clampToFloat(double value, double upperBound) {
		if (value > upperBound) value = upperBound;
		if (value < 0) value = 0;
		return (float)value;
	}

	static double clampToDouble(double value, double upperBound) {
		if (value > upperBound) value = upperBound;
		if (value < 0) value = 0;
		return value;
	}

	@Override
	protected Void doInBackground()  {
		return demosaicImage();
	}
}
