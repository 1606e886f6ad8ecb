/*
 * Splits demosaicing of a Bayer-mosaic WritableRaster across TalbeVik.threadCount pooled workers,
 * one per horizontal band of rows. demosaic(), run from doInBackground, reads the raster size and
 * turns the Bayer pattern name into three sample offsets. It then picks the typed backing array
 * for the buffer's data type and hands each worker this object plus a row range, so the workers
 * share its fields. It waits on the workers in order, reports progress from the first one, and
 * cancels all of them on failure or interruption. done() then surfaces any error and drops the
 * references.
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

public class DemosaicWorker3 extends SwingWorker {

	/**
	 * Upper bounds for the clamp helpers: 255, 65535 and 4294967295, the largest unsigned 8-, 16-
	 * and 32-bit values.
	 */
	final static short MAX_8BIT = (short)(Math.pow(2,8) - 1);	
	final static int MAX_16BIT = (int) (Math.pow(2,16) - 1);
	final static long MAX_32BIT = (long) (Math.pow(2,32) - 1);
	
	private WritableRaster raster;
	private String bayerPattern;
	private int width;
	/**
	 * Row count, rounded down to even by demosaic. It is package-visible, like stride, rowStride
	 * and the arrays, so code given this object can read it.
	 */
	int height;	
	private int dataType;
	/**
	 * Samples per pixel in the interleaved RGB data; rowStride is samples per row. The offsets
	 * below move right one pixel by adding stride and down one row by adding rowStride.
	 */
	int stride;
	int rowStride;

	/**
	 * At most one of these is set per run, to the raster's backing array for its data type; the
	 * others stay null.
	 */
	byte[] byteData;
	short[] shortData;
	int[] intData;
	float[] floatData;
	double[] doubleData;

	/**
	 * Offsets, in samples, from the first sample of a 2x2 cell's top-left pixel to the sample
	 * channels holding the two measured greens and the measured blue.
	 */
	int greenRowOffset = 0;
	int greenColumnOffset = 0;
	int blueOffset = 0;

	/**
	 * Demosaic SwingWorker	
	 * @param raster the raster to demosaic
	 * @param bayerPattern the Bayer pattern name
	 */
	public DemosaicWorker3(WritableRaster raster, String bayerPattern) {
		this.raster = raster;
		this.bayerPattern = bayerPattern;
	}

	/**
	 * Returns null in every case, and returns early when cancelled, interrupted or given an
	 * unsupported buffer type.
	 */
	protected Void demosaic() {	

		if (isCancelled()) return null;		
		setProgress(1);

		width = raster.getWidth();
		height = raster.getHeight();		
		// if the height is odd, make it even
		if (height % 2 == 1) height--;
		stride = 3; // samples per pixel (RGB)
		rowStride = stride * width;

		// Unrecognized names fall back to RGGB. Each branch assigns a string literal, so the ==
		// comparisons below match the same interned literals.
		String pattern = "RGGB";
		if (bayerPattern.equals("RGGB"))
			pattern = "RGGB";
		else if (bayerPattern.equals("GBRG"))
			pattern = "GBRG";
		else if (bayerPattern.equals("BGGR"))
			pattern = "BGGR";
		else if (bayerPattern.equals("GRBG"))
			pattern = "GRBG";

		// Example for RGGB with width 10 (rowStride 30): greenRowOffset 4 is the next pixel's G,
		// greenColumnOffset 31 is the G of the pixel below, and blueOffset 35 is the B of the
		// diagonal pixel.
		if (pattern == "RGGB") {
			greenRowOffset = stride + 1;
			greenColumnOffset = rowStride + 1;
			blueOffset = rowStride + stride +2;			
		} else if (pattern == "GBRG") {			
			greenRowOffset = rowStride + stride + 1;
			greenColumnOffset = + 1;
			blueOffset = stride + 2;			
		} else if (pattern == "BGGR") {
			greenRowOffset = rowStride + 1;
			greenColumnOffset = stride + 1;
			blueOffset = 2;			
		} else if (pattern == "GRBG") {					
			greenRowOffset = + 1;
			greenColumnOffset = rowStride + stride + 1;
			blueOffset = rowStride + 2;						
		}

		dataType = raster.getDataBuffer().getDataType();

		// Example: height 1000 and 4 threads give 1000/4 + 1 = 251, bumped to 252 so bands start
		// on even rows. The +1 makes threadCount bands cover every row even when the division
		// truncates.
		int threadCount = TalbeVik.threadCount;		
		int blockRows = (height / threadCount) + 1;
		// the image is striped vertically into blocks
		if (blockRows % 2 != 0) // block size must be a multiple of two
			blockRows++;
		
		// Start and end rows for each thread, with 2 rows of overlap
		int[][] blockStartEndRows = new int[threadCount][2];

		// Each range reaches two rows past its band on both sides. With 252-row bands, thread 0
		// gets -2..254 and thread 3 gets 754..1010; the bounds are passed on unclamped.
		for (int t = 0; t < threadCount; t++)  {
			blockStartEndRows[t][0] = (t * blockRows) - 2;	
			blockStartEndRows[t][1] = ((t + 1) * blockRows) + 2;	
		}

		// The five branches below differ only in array type and worker class, so a change to one
		// needs the same change in the others.
		if (dataType == DataBuffer.TYPE_BYTE) {

			// getData returns the array backing the raster, so writes through byteData change the
			// raster in place.
			byteData = ((DataBufferByte)raster.getDataBuffer()).getData();
			ByteHaSIIDemosaicWorker[] byteDemosaicWorkers = new ByteHaSIIDemosaicWorker[threadCount];	
			// Every worker is submitted before any is awaited, so the bands run in parallel.
			for (int t = 0; t < threadCount; t++) {							
				byteDemosaicWorkers[t] = new ByteHaSIIDemosaicWorker(this, blockStartEndRows[t][0], blockStartEndRows[t][1]);															
				TalbeVik.executor.submit(byteDemosaicWorkers[t]);
			}

			// Wait for each worker to finish
			for (int t = 0; t < threadCount; t++) {	

				// Polls every 50 ms instead of blocking in get(), so progress can be reported
				// while waiting. A later worker that finishes early is simply found done when its
				// turn comes.
				while(!byteDemosaicWorkers[t].isDone()) {
					try {							
						Thread.sleep(50);
					} catch (InterruptedException ignore) {
						// An interrupt while sleeping cancels every unfinished worker and returns,
						// without marking this worker cancelled.
						if(byteDemosaicWorkers != null) {
							for (int j = 0; j < threadCount; j++) {
								if(byteDemosaicWorkers[j] != null) {
									if (!byteDemosaicWorkers[j].isDone())
										byteDemosaicWorkers[j].cancel(true);
									byteDemosaicWorkers[j] = null;
								}								
							}
							byteDemosaicWorkers = null;
						}
						return null;						
					}	
					// Only worker 0's progress is shown, mapped into 35..95: 0 gives 35, 50 gives
					// 65 and 100 gives 95.
					if (t == 0)
						setProgress((int)((double)byteDemosaicWorkers[t].getProgress() * .6 + 35));
				}

				// get() rethrows a worker's failure as ExecutionException. Any failure cancels
				// this worker, and the isCancelled check below then cancels the remaining workers.
				try {											
					byteDemosaicWorkers[t].get();
					byteDemosaicWorkers[t] = null;
				} catch (InterruptedException ignore) { 
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("ByteHaSIIDemosaicWorker"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}

				// This is also true when cancellation was requested from outside while waiting.
				if (isCancelled()) {
					if(byteDemosaicWorkers != null) {
						for (int j = 0; j < threadCount; j++) {
							if(byteDemosaicWorkers[j] != null) {
								if (!byteDemosaicWorkers[j].isDone())
									byteDemosaicWorkers[j].cancel(true);
								byteDemosaicWorkers[j] = null;
							}								
						}
						byteDemosaicWorkers = null;
					}
					return null;
				}		
			}			
			byteDemosaicWorkers = null;

		} else if ((dataType == DataBuffer.TYPE_USHORT) | (dataType == DataBuffer.TYPE_SHORT))  {
			// Signed and unsigned 16-bit buffers both land in shortData, so one worker class
			// serves both.
			if (dataType == DataBuffer.TYPE_USHORT)		
				shortData = ((DataBufferUShort)raster.getDataBuffer()).getData();
			else if (dataType == DataBuffer.TYPE_SHORT)
				shortData = ((DataBufferShort)raster.getDataBuffer()).getData();		
			ShortHaSIIWorker[] shortDemosaicWorkers = new ShortHaSIIWorker[threadCount];	
			for (int t = 0; t < threadCount; t++) {	
				shortDemosaicWorkers[t] = new ShortHaSIIWorker(this, blockStartEndRows[t][0], blockStartEndRows[t][1]);					
				TalbeVik.executor.submit(shortDemosaicWorkers[t]);
			}

			// Wait for each worker to finish
			for (int t = 0; t < threadCount; t++) {	

				while(!shortDemosaicWorkers[t].isDone()) {
					try {							
						Thread.sleep(50);
					} catch (InterruptedException ignore) {
						if(shortDemosaicWorkers != null) {
							for (int j = 0; j < threadCount; j++) {
								if(shortDemosaicWorkers[j] != null) {
									if (!shortDemosaicWorkers[j].isDone())
										shortDemosaicWorkers[j].cancel(true);
									shortDemosaicWorkers[j] = null;
								}								
							}
							shortDemosaicWorkers = null;
						}
						return null;						
					}	
					if (t == 0)
						setProgress((int)((double)shortDemosaicWorkers[t].getProgress() * .6 + 35));
				}

				try {											
					shortDemosaicWorkers[t].get();
					shortDemosaicWorkers[t] = null;
				} catch (InterruptedException ignore) { 
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("ShortHaSIIDemosaicWorker"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}

				if (isCancelled()) {
					if(shortDemosaicWorkers != null) {
						for (int j = 0; j < threadCount; j++) {
							if(shortDemosaicWorkers[j] != null) {
								if (!shortDemosaicWorkers[j].isDone())
									shortDemosaicWorkers[j].cancel(true);
								shortDemosaicWorkers[j] = null;
							}								
						}
						shortDemosaicWorkers = null;
					}
					return null;
				}		
			}
			shortDemosaicWorkers = null;

		} else if (dataType == DataBuffer.TYPE_INT)  {
			intData = ((DataBufferInt)raster.getDataBuffer()).getData();	

			IntegerHaSIIWorker[] intDemosaicWorkers = new IntegerHaSIIWorker[threadCount];		

			for (int t = 0; t < threadCount; t++) {	
				intDemosaicWorkers[t] = new IntegerHaSIIWorker(this, blockStartEndRows[t][0], blockStartEndRows[t][1]);		
				TalbeVik.executor.submit(intDemosaicWorkers[t]);														
			}

			// Wait for each worker to finish
			for (int t = 0; t < threadCount; t++) {		

				while(!intDemosaicWorkers[t].isDone()) {
					try {							
						Thread.sleep(50);
					} catch (InterruptedException ignore) {
						if(intDemosaicWorkers != null) {
							for (int j = 0; j < threadCount; j++) {
								if(intDemosaicWorkers[j] != null) {
									if (!intDemosaicWorkers[j].isDone())
										intDemosaicWorkers[j].cancel(true);
									intDemosaicWorkers[j] = null;
								}								
							}
							intDemosaicWorkers = null;
						}
						return null;							
					}	
					if (t == 0)
						setProgress((int)((double)intDemosaicWorkers[t].getProgress() * .6 + 35));
				}

				try {											
					intDemosaicWorkers[t].get();
					intDemosaicWorkers[t] = null;
				} catch (InterruptedException ignore) { 
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("IntegerHaSIIDemosaicWorker"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}

				if (isCancelled()) {
					if(intDemosaicWorkers != null) {
						for (int j = 0; j < threadCount; j++) {
							if(intDemosaicWorkers[j] != null) {
								if (!intDemosaicWorkers[j].isDone())
									intDemosaicWorkers[j].cancel(true);
								intDemosaicWorkers[j] = null;
							}								
						}
						intDemosaicWorkers = null;
					}
					return null;
				}		
			}
			intDemosaicWorkers = null;

		} else if (dataType == DataBuffer.TYPE_FLOAT)  {
			floatData = ((DataBufferFloat)raster.getDataBuffer()).getData();	

			FloatHaSIIDemosaicWorker[] floatDemosaicWorkers = new FloatHaSIIDemosaicWorker[threadCount];		

			for (int t = 0; t < threadCount; t++) {			
				floatDemosaicWorkers[t] = new FloatHaSIIDemosaicWorker(this, blockStartEndRows[t][0], blockStartEndRows[t][1]);	
				TalbeVik.executor.submit(floatDemosaicWorkers[t]);						
			}

			// Wait for each worker to finish
			for (int t = 0; t < threadCount; t++) {		

				while(!floatDemosaicWorkers[t].isDone()) {
					try {							
						Thread.sleep(50);
					} catch (InterruptedException ignore) {
						if(floatDemosaicWorkers != null) {
							for (int j = 0; j < threadCount; j++) {
								if(floatDemosaicWorkers[j] != null) {
									if (!floatDemosaicWorkers[j].isDone())
										floatDemosaicWorkers[j].cancel(true);
									floatDemosaicWorkers[j] = null;
								}								
							}
							floatDemosaicWorkers = null;
						}
						return null;						
					}	
					if (t == 0)
						setProgress((int)((double)floatDemosaicWorkers[t].getProgress() * .6 + 35));
				}

				try {											
					floatDemosaicWorkers[t].get();
					floatDemosaicWorkers[t] = null;
				} catch (InterruptedException ignore) { 
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("FloatHaSIIDemosaicWorker"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}

				if (isCancelled()) {
					if(floatDemosaicWorkers != null) {
						for (int j = 0; j < threadCount; j++) {
							if(floatDemosaicWorkers[j] != null) {
								if (!floatDemosaicWorkers[j].isDone())
									floatDemosaicWorkers[j].cancel(true);
								floatDemosaicWorkers[j] = null;
							}								
						}
						floatDemosaicWorkers = null;
					}
					return null;
				}	
			}
			floatDemosaicWorkers = null;

		} else if (dataType == DataBuffer.TYPE_DOUBLE)  {
			doubleData = ((DataBufferDouble)raster.getDataBuffer()).getData();

			DoubleHaSIIDemosaicWorker[] doubleDemosaicWorkers = new DoubleHaSIIDemosaicWorker[threadCount];		

			for (int t = 0; t < threadCount; t++) {			
				doubleDemosaicWorkers[t] = new DoubleHaSIIDemosaicWorker(this, blockStartEndRows[t][0], blockStartEndRows[t][1]);				
				TalbeVik.executor.submit(doubleDemosaicWorkers[t]);
			}

			// Wait for each worker to finish
			for (int t = 0; t < threadCount; t++) {		

				while(!doubleDemosaicWorkers[t].isDone()) {
					try {							
						Thread.sleep(50);
					} catch (InterruptedException ignore) {
						if(doubleDemosaicWorkers != null) {
							for (int j = 0; j < threadCount; j++) {
								if(doubleDemosaicWorkers[j] != null) {
									if (!doubleDemosaicWorkers[j].isDone())
										doubleDemosaicWorkers[j].cancel(true);
									doubleDemosaicWorkers[j] = null;
								}								
							}
							doubleDemosaicWorkers = null;
						}
						return null;							
					}	
					if (t == 0)
						setProgress((int)((double)doubleDemosaicWorkers[t].getProgress() * .6 + 35));
				}
				try {											
					doubleDemosaicWorkers[t].get();
					doubleDemosaicWorkers[t] = null;
				} catch (InterruptedException ignore) { 
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("DoubleHaSIIDemosaicWorker"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}

				if (isCancelled()) {
					if(doubleDemosaicWorkers != null) {
						for (int j = 0; j < threadCount; j++) {
							if(doubleDemosaicWorkers[j] != null) {
								if (!doubleDemosaicWorkers[j].isDone())
									doubleDemosaicWorkers[j].cancel(true);
								doubleDemosaicWorkers[j] = null;
							}								
						}
						doubleDemosaicWorkers = null;
					}
					return null;
				}	
			}
			doubleDemosaicWorkers = null;
		}												
		else
		{				
			// Other buffer types are not processed; cancelling makes the check below return early.
			cancel(true);
		}

		if (isCancelled()) return null;

		// Drops this object's array references once all bands are done; the raster still holds its
		// data.
		byteData = null;
		shortData = null;
		intData = null;
		floatData = null;
		doubleData = null;		

		if (isCancelled()) return null;
		setProgress(100);			

		return null;		
	}

	/**
	 * Runs after the background work ends, including after cancellation. get() rethrows a
	 * background failure as ExecutionException, which is shown in a dialog; the
	 * CancellationException from a cancelled run is ignored.
	 */
	public void done() {	
		try {
			get();
		} catch (InterruptedException ignore) {
	    } catch (ExecutionException e) {
	    	WorkerErrorDialog.showWorkerError(e, new String("DemosaicHaSIINII"));
	        
	    } catch (CancellationException ignore) {
        }
	
		// Drops the references so this finished worker does not keep the raster alive.
		raster = null;
		bayerPattern = null;
		
		shortData = null;
		byteData = null;
		intData = null;
		floatData = null;
		doubleData = null;		
	}

	/**
	 * Clamps to 0..maxValue before narrowing. With maxValue 255, 300 becomes 255 and is stored as
	 * byte -1, whose unsigned reading is 255; -5 becomes 0.
	 */
	static byte clampToByte(int pixelValue, short maxValue) {
		if (pixelValue > maxValue)
			pixelValue = maxValue;
		if (pixelValue < 0)
			pixelValue = 0;
		return (byte)pixelValue; 
	}

	/**
	 * Applies the same rule to 16-bit samples: 70000 with maxValue 65535 gives 65535, stored as
	 * short -1.
	 */
	static short clampToShort(int pixelValue, int maxValue) {
		if (pixelValue > maxValue)
			pixelValue = maxValue;
		if (pixelValue < 0)
			pixelValue = 0;
		return (short)pixelValue; 
	}

	/**
	 * Takes a long so values above Integer.MAX_VALUE survive the comparison: 5000000000 with
	 * MAX_32BIT gives 4294967295, stored as int -1.
	 */
	static int clampToInt(long pixelValue, long maxValue) {
		if (pixelValue > maxValue)
			pixelValue = maxValue;
		if (pixelValue < 0)
			pixelValue = 0;
		return (int)pixelValue; 		
	}

	/**
	 * Float and double have no fixed sample range, so the limit comes only from maxValue;
	 * negatives become 0.
	 */
	static float clampToFloat(float pixelValue, double maxValue) {
		if (pixelValue > maxValue)
			pixelValue = (float)maxValue;
		if (pixelValue < 0)
			pixelValue = 0;
		return pixelValue; 		
	}

	static double clampToDouble(double pixelValue, double maxValue) {
		if (pixelValue > maxValue)
			pixelValue = maxValue;
		if (pixelValue < 0)
			pixelValue = 0;
		return pixelValue; 		
	}

	/**
	 * SwingWorker runs this on a background thread, and done() follows on the event dispatch
	 * thread.
	 */
	@Override
	protected Object doInBackground() {
		return demosaic();
	}		
}
