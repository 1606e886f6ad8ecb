package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Output has half the input width and half the input height. Red and blue are copied from their
 * mosaic sites, and the two greens are averaged. The input raster is assumed to hold three
 * interleaved bands per pixel, and each Bayer site is read from one band.
 */
public class DemosaicSuperPixelWorker extends SwingWorker {
	/* This class holds maximum value constants and is a SwingWorker class to do demosaicing based on string
	 * describing Bayer Pattern.  String can be "RGGB", "BGGR", "GRBG" or "GBRG."  Pattern of Red, Green and
	 * Blue indicate what wavelength that pixel detects. In "RGGB" the first red is pixel upper left, first 
	 * green is upper right, second green is lower left, blue lower right.  Other patters rotate this 0, or 90, or 
	 * 180 degrees, or flip it about a diagonal. Each 2x2 pixel mosaic, with 1 Red pixel, 1 Blue pixel and
	 * two Green pixels, becomes one output pixel. */
	
	static final short MAX_BYTE_VALUE = (short) (Math.pow(2, 8) - 1);
	/**
	 * Both the USHORT limit (65535) and the UINT limit (4294967295) exceed their signed Java
	 * types, so they are held in the next wider type.
	 */
	static final int MAX_USHORT_VALUE = (int) (Math.pow(2, 16) - 1);
	static final long MAX_UINT_VALUE = (long) (Math.pow(2, 32) - 1);

	private WritableRaster raster; /* this is the original mosaiced image data being process, either initially 
	or as processing is done mosaiced data becomes replaced by linear demoisaced image data */
	private String bayerPattern; /* Bayer pattern describing how math is done */
	private int width; /* width of a row in pixels */
	/**
	 * An odd last row has no partner row to complete a mosaic, so it is dropped.
	 */
	int height; /* number of rows in image to process, made even */
	private int dataType; /* this is default data buffer type from raster image being processed, one of 
	DataBuffer constants, only byte, short, int, float or double primitive types are handled */
	int channelCount, rowStride;
	int greenOffsetRow0 = 0;
	int redOffset = 0;
	int greenOffsetRow1 = 0;
	int blueOffset = 0;

	byte[] outputBytes; /* any of these should always only be unequal to null if they hold data being processed */
	short[] outputShorts;
	int[] outputInts;
	float[] outputFloats;
	double[] outputDoubles;

	byte[] inputBytes; /* copy of the mosaiced image data being processed, should all be null unless being processed */
	short[] inputShorts;
	int[] inputInts;
	float[] inputFloats;
	double[] inputDoubles;
	
	public DemosaicSuperPixelWorker(WritableRaster raster, String bayerPattern) {
		/* This constructor accepts the Raster and string describing the Bayer pattern for this mosaic image */
		this.raster = raster;
		this.bayerPattern = bayerPattern;
	}
	
	/**
	 * Returns null when cancelled, when interrupted while waiting on slice workers, or when the
	 * buffer type is unhandled. Otherwise it returns a new three-band raster of size width/2 by
	 * height/2.
	 */
	protected WritableRaster demosaic() {
		/* Based on Bayer Patern (RGGB, BGGR, GBRG, GRBG) creates a half size Red, Green, Blue image
		 * from input mosaiced image, then returns it as a three band raster
		 * */
		if (isCancelled()) return null;
		setProgress(1); /* indicate at least some work is done */

		// These are instance fields rather than locals because the slice workers read width,
		// height, rowStride and the offsets through their owner reference.
		width = raster.getWidth();
		height = raster.getHeight();
		if(height % 2 == 1) {
			height--;
		}
		channelCount = 3;
		// With three bands, rowStride is 3 * width. For example, width 100 gives 300 array
		// elements per input row.
		rowStride = channelCount * width; /* input data buffer is read linearly, 1 row of pixels per stride of the buffer */
		int[] outputPixelBands = {0, 1, 2};
		// Any pattern string not listed below falls back to RGGB.
		String pattern = "RGGB"; /* pattern indicates what of Red, Green, and Blue are expected at the 
		location of the pixels in the 2x2 mosaic being processed, one of R, G or B for each location, with
		1 Red, 2 Green, and 1 Blue in the mosaic */

		/* pattern can be one of, or has to be set to RGGB */
		if (bayerPattern.equals("RGGB"))
			pattern = "RGGB";
		else if (bayerPattern.equals("GBRG"))
			pattern = "GBRG";
		else if (bayerPattern.equals("BGGR"))
			pattern = "BGGR";
		else if (bayerPattern.equals("GRBG"))
			pattern = "GRBG";

		/* based on pattern types positions of red, green, and blue from pixel arrays are different,
			compute pixel arrays offsets to where those pixels are relative to the top left of the mosaic */
		if (pattern == "RGGB") {
			// Offsets are array indexes from a mosaic's top-left element. For width 100, RGGB
			// gives red at band 0 of (0,0), green at band 1 of (1,0) = 4, green at band 1 of (0,1)
			// = 301, and blue at band 2 of (1,1) = 305.
			redOffset = 0;
			greenOffsetRow0 = channelCount + 1;
			greenOffsetRow1 = rowStride + 1;
			blueOffset = rowStride + channelCount + 2;
		} else if (pattern == "GBRG") {
			redOffset = rowStride ;
			greenOffsetRow0 = rowStride + channelCount + 1;
			greenOffsetRow1 = 1;
			blueOffset = channelCount + 2;
		} else if (pattern == "BGGR") {
			redOffset = rowStride + channelCount;
			greenOffsetRow0 = rowStride + 1;
			greenOffsetRow1 = channelCount + 1;
			blueOffset = 2;
		} else if (pattern == "GRBG") {
			redOffset = channelCount;
			greenOffsetRow0 = 1;
			greenOffsetRow1 = rowStride + channelCount + 1;
			blueOffset = rowStride + 2;
		}

		// The later branch is chosen on this type, and the raster is replaced inside each branch,
		// so it must be read before that happens.
		dataType = raster.getDataBuffer().getDataType(); /* get type of data buffer for input raster */

		// Each worker gets an even number of rows so that no mosaic is split across slices. For
		// example, height 1000 with 8 workers gives 1000/8 + 1 = 126 rows each.
		int workerCount = TalbeVik.threadCount;
		int rowsToDo = height / workerCount + 1;
		/* make sure rows to do is divisible by 2 */
		if (rowsToDo % 2 != 0) rowsToDo++;
		/* get start and ending rows these worker classes will use to process this images */
		int[][] startAndEnd = new int[workerCount][2];
		for (int w = 0; w < workerCount; w++) {
			// Neighbouring slices overlap by 2 rows on each side, and the workers clamp the range
			// to [2, height-2]. Overlapping rows are written twice with identical values.
			startAndEnd[w][0] = (rowsToDo * w) - 2;
			startAndEnd[w][1] = (rowsToDo * (w + 1)) + 2;
		}

			if (dataType == DataBuffer.TYPE_BYTE) {

				// The input array is copied before the raster is replaced. Workers must read only
				// the input copy and write only the new output buffer.
				outputBytes = ((DataBufferByte) raster.getDataBuffer()).getData();

				/* copy input data, then release the input raster */
				inputBytes = outputBytes.clone();
				raster = null;
				outputBytes = null;

				// The output has half as many pixels per row, so its stride is 3 * width / 2. For
				// example, width 100 gives 150.
				int outputRowStride = channelCount * width / 2;
				raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, width / 2, height / 2, 
						outputRowStride, channelCount, outputPixelBands, null);
				outputBytes = ((DataBufferByte) raster.getDataBuffer()).getData();

				ByteSuperPixelDemosaicWorker[] worker = new ByteSuperPixelDemosaicWorker[workerCount];
				for (int w = 0; w < workerCount; w++) {
					// Workers are handed this object and read the shared arrays through it. Those
					// arrays must stay set until every worker has finished.
					worker[w] = new ByteSuperPixelDemosaicWorker(this, startAndEnd[w][0], startAndEnd[w][1]);
					TalbeVik.executor.submit(worker[w]);
				}
				for (int w = 0; w < workerCount; w++) {
					// Workers are polled rather than joined, so an interrupt during the wait can
					// cancel every unfinished slice before returning.
					while (!worker[w].isDone()) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException i) {
							if (worker != null) {
								for (int i1 = 0; i1 < workerCount; i1++) {
									if (worker[i1] != null) {
										if (!worker[i1].isDone()) worker[i1].cancel(true);
										worker[i1] = null;
									}
								}
								worker = null;
							}
							return null;
						}
						// Only the first worker reports progress. Its 0–100 is mapped onto 35–95
						// of this worker's progress.
						if (w == 0) {
							setProgress((int) (worker[w].getProgress() * 0.6 + 35));
						}
					}
					// Any failure or cancellation of one slice cancels the whole demosaic. The
					// remaining workers are then cancelled by the check below.
					try { worker[w].get(); worker[w] = null; }
                    catch (InterruptedException i) { cancel(true); }
                    catch (ExecutionException e) { WorkerErrorDialog.showWorkerError(e, 
                    		new String("ByteSuperPixelDemosaicWorker")); cancel(true); }
                    catch (CancellationException c) { cancel(true); }
					if (this.isCancelled()) {
						if (worker != null) {
							for (int i = 0; i < workerCount; i++) {
								if (worker[i] != null) {
									if (!worker[i].isDone()) worker[i].cancel(true);
									worker[i] = null;
								}
							}
							worker = null;
						}
						return null;
					}
                }
				/* release worker references */
				worker = null;
				
			} else if (dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {
				
				/* signed shorts are treated as unsigned */
				if (dataType == DataBuffer.TYPE_USHORT) {
					/* copy input data, then release the input raster */
					outputShorts = ((DataBufferUShort) raster.getDataBuffer()).getData();
					// Signed SHORT input is read into the same array as USHORT. The output raster
					// below is always USHORT.
					inputShorts = outputShorts.clone();
					raster = null;
					outputShorts = null;
				} else if (dataType == DataBuffer.TYPE_SHORT) {
					outputShorts = ((DataBufferShort) raster.getDataBuffer()).getData();
					inputShorts = outputShorts.clone();
					raster = null;
					outputShorts = null;
				}

				int outputRowStride = channelCount * width / 2;
				raster = Raster.createInterleavedRaster(DataBuffer.TYPE_USHORT, width / 2, height / 2, 
						outputRowStride, channelCount, outputPixelBands, null);
				outputShorts = ((DataBufferUShort) raster.getDataBuffer()).getData();

				ShortSuperPixelDemosaicWorker[] worker = new ShortSuperPixelDemosaicWorker[workerCount];
				for (int w = 0; w < workerCount; w++) {
					worker[w] = new ShortSuperPixelDemosaicWorker(this, startAndEnd[w][0], startAndEnd[w][1]);
					TalbeVik.executor.submit(worker[w]);
				}

				for (int w = 0; w < workerCount; w++) {
					while (!worker[w].isDone()) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException i) {
							if (worker != null) {
								for (int i1 = 0; i1 < workerCount; i1++) {
									if (worker[i1] != null) {
										if (!worker[i1].isDone()) worker[i1].cancel(true);
										worker[i1] = null;
									}
								}
								worker = null;
							}
							return null;
						}
						if (w == 0) {
							setProgress((int) (worker[w].getProgress() * 0.6 + 35));
						}
					}
                    try { worker[w].get(); worker[w] = null; }
                    catch (InterruptedException i) { cancel(true); }
                    catch (ExecutionException e) { WorkerErrorDialog.showWorkerError(e, 
                    		new String("ShortSuperPixelDemosaicWorker")); cancel(true); }
                    catch (CancellationException c) { cancel(true); }
					if (this.isCancelled()) {
						if (worker != null) {
							for (int i = 0; i < workerCount; i++) {
								if (worker[i] != null){
									if (!worker[i].isDone()) worker[i].cancel(true);
									worker[i] = null;
								}
							}
							worker = null;
						}
						return null;
					}
                }
				worker = null;

			} else if (dataType == DataBuffer.TYPE_INT) {		
				outputInts = ((DataBufferInt) raster.getDataBuffer()).getData();

				/* integers are treated as unsigned */
				inputInts = outputInts.clone();
				raster = null;
				outputInts = null;
				int outputRowStride = channelCount * width / 2;
				raster = Raster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_INT, width / 2, height / 2, 
						channelCount, outputRowStride, outputPixelBands), null);
				outputInts = ((DataBufferInt) raster.getDataBuffer()).getData();

				IntegerSuperPixelDemosaicWorker[] worker = new IntegerSuperPixelDemosaicWorker[workerCount];
				for (int w = 0; w < workerCount; w++) {
					worker[w] = new IntegerSuperPixelDemosaicWorker(this, startAndEnd[w][0], startAndEnd[w][1]);
					TalbeVik.executor.submit(worker[w]);
				}

				for (int w = 0; w < workerCount; w++) {
					while (!worker[w].isDone()) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException i) {
							if (worker != null) {
								for (int i1 = 0; i1 < workerCount; i1++) {
									if (worker[i1] != null) {
										if (!worker[i1].isDone()) worker[i1].cancel(true);
										worker[i1] = null;
									}
								}
								worker = null;
							}
							return null;
						}
						if (w == 0) {
							setProgress((int) (worker[w].getProgress() * 0.6 + 35));
						}
					}
                    try { worker[w].get(); worker[w] = null; }
                    catch (InterruptedException i) { cancel(true); }
                    catch (ExecutionException e) { WorkerErrorDialog.showWorkerError(e, 
                    		new String("IntegerSuperPixelDemosaicWorker")); cancel(true); }
                    catch (CancellationException c) { cancel(true); }
					if (this.isCancelled()) {
						if (worker != null) {
							for (int i = 0; i < workerCount; i++){
								if (worker[i] != null) {
									if (!worker[i].isDone()) worker[i].cancel(true);
									worker[i] = null;
								}
							}
							worker = null;
						}
						return null;
					}
                }
				worker = null;

			} else if (dataType == DataBuffer.TYPE_FLOAT) {		
				outputFloats = ((DataBufferFloat) raster.getDataBuffer()).getData();

				/* copy input data, then release the input raster */
				inputFloats = outputFloats.clone();
				raster = null;
				outputInts = null;
				int outputRowStride = channelCount * width / 2;
				raster = Raster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, width / 2, height / 2, 
						channelCount, outputRowStride, outputPixelBands), null);
				outputFloats = ((DataBufferFloat) raster.getDataBuffer()).getData();

				FloatSuperPixelDemosaicWorker[] worker = new FloatSuperPixelDemosaicWorker[workerCount];
				for (int w = 0; w < workerCount; w++) {
					worker[w] = new FloatSuperPixelDemosaicWorker(this, startAndEnd[w][0], startAndEnd[w][1]);
					TalbeVik.executor.submit(worker[w]);
				}

				for (int w = 0; w < workerCount; w++) {
					while (!worker[w].isDone()) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException i) {
							if (worker != null) {
								for (int i1 = 0; i1 < workerCount; i1++) {
									if (worker[i1] != null){
										if (!worker[i1].isDone()) worker[i1].cancel(true);
										worker[i1] = null;
									}
								}
								worker = null;
							}
							return null;
						}
						if (w == 0) {
							setProgress((int) ((worker[w].getProgress() * 0.6) + 35));
						}
					}
                    try { worker[w].get(); worker[w] = null; }
                    catch (InterruptedException i) { cancel(true); }
                    catch (ExecutionException e) { WorkerErrorDialog.showWorkerError(e, 
                    		new String("FloatSuperPixelDemosaicWorker")); cancel(true); }
                    catch (CancellationException c) { cancel(true); }
					if (this.isCancelled()) {
						if (worker != null) {
							for (int i = 0; i < workerCount; i++) {
								if (worker[i] != null) {
									if (!worker[i].isDone()) worker[i].cancel(true);
									worker[i] = null;
								}
							}
							worker = null;
						}
						return null;
					}
                }
				worker = null;

			} else if (dataType == DataBuffer.TYPE_DOUBLE) {		
				outputDoubles = ((DataBufferDouble) raster.getDataBuffer()).getData();

				/* copy input data, then release the input raster */
				inputDoubles = outputDoubles.clone();
				raster = null;
				outputDoubles = null;
				int outputRowStride = channelCount * width / 2;
				raster = Raster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_DOUBLE, width / 2, height / 2, 
						channelCount, outputRowStride, outputPixelBands), null);
				outputDoubles = ((DataBufferDouble) raster.getDataBuffer()).getData();

				DoubleSuperPixelDemosaicWorker[] worker = new DoubleSuperPixelDemosaicWorker[workerCount];
				for (int w = 0; w < workerCount; w++) {
					worker[w] = new DoubleSuperPixelDemosaicWorker(this, startAndEnd[w][0], startAndEnd[w][1]);
					TalbeVik.executor.submit(worker[w]);
				}

				for (int w = 0; w < workerCount; w++) {
					while (!worker[w].isDone()) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException i) {
							if (worker != null) {
								for (int i1 = 0; i1 < workerCount; i1++) {
									if (worker[i1] != null) {
										if (!worker[i1].isDone()) worker[i1].cancel(true);
										worker[i1] = null;
									}
								}
								worker = null;
							}
							return null;
						}
						if (w == 0) {
							setProgress((int) ((worker[w].getProgress() * 0.6) + 35));
						}
					}
                    try { worker[w].get(); worker[w] = null; }
                    catch (InterruptedException i) { cancel(true); }
                    catch (ExecutionException e) { WorkerErrorDialog.showWorkerError(e, 
                    		new String("DoubleSuperPixelDemosaicWorker")); cancel(true); }
                    catch (CancellationException c) { cancel(true); }
					if (this.isCancelled()) {
						if (worker != null) {
							for (int i = 0; i < workerCount; i++) {
								if (worker[i] != null) {
									if (!worker[i].isDone()) worker[i].cancel(true);
									worker[i] = null;
								}
							}
							worker = null;
						}
						return null;
					}
                }
				worker = null;

			} else cancel(true); /* unknown data type */

		if (this.isCancelled()) return null;

		// The arrays are dropped here so that only the returned raster keeps the output data
		// alive.
		outputBytes = null;
		outputShorts = null;
		outputInts = null;
		outputFloats = null;
		outputDoubles = null;
		inputBytes = null;
		inputShorts = null;
		inputInts = null;
		inputFloats = null;
		inputDoubles = null;

		if (this.isCancelled()) return null;

		setProgress(100); /* indicate complete */

		return raster;
	}

	@Override
	public void done() {
        // get() surfaces any exception from demosaic() so it can be shown to the user.
        // Cancellation and interrupts are ignored.
        try { this.get(); }
        catch (InterruptedException i) { }
        catch (ExecutionException e) { WorkerErrorDialog.showWorkerError(e, new String("DemosaicSuperPixel")); }
        catch (CancellationException c) { }

		raster = null;
		bayerPattern = null;
		outputShorts = null;
		outputBytes = null;
		outputInts = null;
		outputFloats = null;
		outputDoubles = null;
		inputBytes = null;
		inputShorts = null;
		inputInts = null;
		inputFloats = null;
		inputDoubles = null;
	}


	/**
	 * The byte value is returned in unsigned meaning. For example, 255 is returned as (byte) -1.
	 */
	static byte clampToByte(int pixel, short maxValue) {
		/* clamp values to interval maxValue for maximum of unsigned numbers of this size */
		if (pixel > maxValue) pixel = maxValue;	if (pixel < 0) pixel = 0; return (byte) pixel;
	}

	static short clampToShort(int pixel, int maxValue) {
		if (pixel > maxValue) pixel = maxValue; if (pixel < 0) pixel = 0; return (short) pixel;
	}

	/**
	 * The value is clamped in long and returned as the int with the same low 32 bits. For example,
	 * 4294967295 becomes -1.
	 */
	static int clampToInt(long pixel, long maxValue) {
		/* take signed pixel value and clamp to unsigned integers max value, returns signed integer */
		if (pixel > maxValue) pixel = maxValue;	if (pixel < 0) pixel = 0; return (int) pixel;
	}

	/**
	 * Only the float and double workers call these, with a max of 1.0, which limits averaged green
	 * to [0, 1].
	 */
	static float clampToFloat(float pixel, double maxValue) {
		if (pixel > maxValue) pixel = (float) maxValue;	if (pixel < 0) pixel = 0; return pixel;
	}

	static double clampToDouble(double pixel, double maxValue) {
		if (pixel > maxValue) pixel = maxValue;	if (pixel < 0) pixel = 0; return pixel;
	}
	
	@Override
	protected Object doInBackground() {

		return demosaic();
	}

}
