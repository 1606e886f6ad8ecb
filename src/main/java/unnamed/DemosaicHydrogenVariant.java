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
 * Demosaics a three-banded raster in place for the narrowband variant patterns. The rows are split
 * into bands that overlap by two rows, and one typed row worker per band runs on the shared
 * executor (ByteDemosaicWorker, DemosaicWorker4, IntegerOIIIDemosaicWorker2,
 * FloatOIIIDemosaicWorker2 or DoubleDemosaicWorker).
 */
public class DemosaicHydrogenVariant extends SwingWorker<Void, Void> {
	private WritableRaster raster;
	private String bayerPattern;

	/** Rows of whole 2x2 CFA cells. */
	int height;
	/** Samples per pixel; colOffset and step are the two names the row workers use for it. */
	int colOffset, step;
	/** Samples per image row; DemosaicWorker4 reads it as width. */
	int rowStride, width;
	/**
	 * Positions of the samples of one 2x2 cell, channel included: H (and A) the red site, I (B) the
	 * green in the red row, G (C) the green in the blue row, J (D) the blue site.
	 */
	int offsetG, offsetH, offsetI, offsetJ;
	int offsetA, offsetB, offsetC, offsetD;

	byte[] pixels;
	short[] rawPixels;
	int[] intData;
	float[] floatData;
	double[] doubles;
	/** Ratio smoothing terms of the float and double workers. */
	double smoothing, skyLevel;

	/** Largest unsigned 32-bit value, the upper bound of the integer averages. */
	static final long maxValue = (long) (Math.pow(2, 32) - 1);
	/** Largest unsigned 16-bit value, the upper bound of the short averages. */
	static final int MAX_16BIT = (int) (Math.pow(2, 16) - 1);
	/** Ratio smoothing term for 32-bit data: 2^32/1000. */
	static final double smoothingConstant = Math.pow(2, 32) / 1000.0;

	public DemosaicHydrogenVariant(WritableRaster raster, String bayerPattern) {
		this.raster = raster;
		this.bayerPattern = bayerPattern;
	}

	/**
	 * Returns null, after cancelling the remaining bands, when any band fails or this worker is
	 * cancelled.
	 */
	protected Void demosaic() {
		if (isCancelled()) return null;
		setProgress(1);
		height = raster.getHeight();
		// An odd last row is dropped so that rows pair into whole CFA cells.
		if (height % 2 == 1) height--;
		colOffset = step = 3;
		rowStride = width = 3 * raster.getWidth();

		// Any pattern other than these falls back to RGGB.
		if (bayerPattern.equals("GBRG")) {
			// Each offset is a channel (0 red, 1 green, 2 blue) plus the pixel position within the
			// cell. For GBRG, red is channel 0 at the start of the second row, and blue is channel
			// 2 of the second pixel in the first row.
			offsetH = rowStride;
			offsetI = 1 + rowStride + step;
			offsetG = 1;
			offsetJ = 2 + step;
		} else if (bayerPattern.equals("BGGR")) {
			offsetH = rowStride + step;
			offsetI = 1 + rowStride;
			offsetG = 1 + step;
			offsetJ = 2;
		} else if (bayerPattern.equals("GRBG")) {
			offsetH = step;
			offsetI = 1;
			offsetG = 1 + rowStride + step;
			offsetJ = 2 + rowStride;
		} else {
			offsetH = 0;
			offsetI = 1 + step;
			offsetG = 1 + rowStride;
			offsetJ = 2 + rowStride + step;
		}
		// A..D repeat H..J for the row workers that read those names.
		offsetA = offsetH;
		offsetB = offsetI;
		offsetC = offsetG;
		offsetD = offsetJ;

		int numSegments = TalbeVik.threadCount;
		// Even slice height so that every segment starts on a CFA row pair.
		int slice = height / numSegments + 1;
		if (slice % 2 != 0) slice++;
		SwingWorker[] workers = new SwingWorker[numSegments];
		DataBuffer buffer = raster.getDataBuffer();
		String name;
		for (int k = 0; k < numSegments; k++) {
			// Each band reaches two rows past its slice on both sides. Segment 0 starts at -2, and
			// the last segment ends past height.
			int first = k * slice - 2;
			int last = (k + 1) * slice + 2;
			// The data type is the same for every segment, so each pass stores the same array
			// again.
			switch (buffer.getDataType()) {
			case DataBuffer.TYPE_BYTE:
				pixels = ((DataBufferByte) buffer).getData();
				workers[k] = new ByteDemosaicWorker(this, first, last);
				break;
			case DataBuffer.TYPE_USHORT:
				rawPixels = ((DataBufferUShort) buffer).getData();
				workers[k] = new DemosaicWorker4(this, first, last);
				break;
			// Signed and unsigned shorts share rawPixels and DemosaicWorker4.
			case DataBuffer.TYPE_SHORT:
				rawPixels = ((DataBufferShort) buffer).getData();
				workers[k] = new DemosaicWorker4(this, first, last);
				break;
			case DataBuffer.TYPE_INT:
				intData = ((DataBufferInt) buffer).getData();
				workers[k] = new IntegerOIIIDemosaicWorker2(this, first, last);
				break;
			case DataBuffer.TYPE_FLOAT:
				// Only the float worker gets smoothing and only the double worker gets skyLevel;
				// both are 0.001.
				smoothing = 0.001;
				floatData = ((DataBufferFloat) buffer).getData();
				workers[k] = new FloatOIIIDemosaicWorker2(this, first, last);
				break;
			case DataBuffer.TYPE_DOUBLE:
				skyLevel = 0.001;
				doubles = ((DataBufferDouble) buffer).getData();
				workers[k] = new DoubleDemosaicWorker(this, first, last);
				break;
			// The type is checked at k = 0 already, so no band has been submitted when this
			// returns.
			default:
				cancel(true);
				return null;
			}
			TalbeVik.executor.submit(workers[k]);
		}
		// The worker class name labels any band failure in the error dialog.
		name = workers[0].getClass().getSimpleName();
		// Segments are joined in order; only segment 0 drives the progress, mapped onto 35..95.
		for (int k = 0; k < numSegments && !isCancelled(); k++) {
			// Polls every 50 ms. An interrupt cancels this worker and ends the wait.
			while (!workers[k].isDone()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {
					cancel(true);
					break;
				}
				// Maps segment 0's 0..100 onto 35..95, e.g. 50 gives 65.
				if (k == 0) setProgress((int) (35.0 + workers[k].getProgress() * 0.6));
			}
			try {
				workers[k].get();
			} catch (InterruptedException ex) {
				cancel(true);
			} catch (ExecutionException ex) {
				WorkerErrorDialog.showWorkerError(ex, name);
				cancel(true);
			} catch (CancellationException ex) {
				cancel(true);
			}
		}
		// Bands still running are cancelled so they stop writing into the raster.
		if (isCancelled()) {
			for (SwingWorker worker : workers) {
				if (worker != null && !worker.isDone()) worker.cancel(true);
			}
			return null;
		}
		// Drops the array references once every band has finished.
		pixels = null;
		rawPixels = null;
		intData = null;
		floatData = null;
		doubles = null;
		setProgress(100);
		return null;
	}

	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException ex) {
		} catch (ExecutionException ex) {
			WorkerErrorDialog.showWorkerError(ex, new String("DemosaicHydrogenVariant"));
		} catch (CancellationException ex) { }
		// Releases the raster and pattern whatever the outcome.
		raster = null;
		bayerPattern = null;
	}

	@Override
	protected Void doInBackground() {
		return demosaic();
	}

	/** Limits to 0..255. */
	static byte toByte(double value) {
		return (byte) Math.max(0, Math.min(255, value));
	}

	/** Limits to 0..min(upper, 255). */
	static byte scaleToByte(long value, long upper) {
		return (byte) Math.max(0, Math.min(Math.min(upper, 255), value));
	}

	/** Limits to 0..65535. */
	static short toPixel(double value) {
		return (short) Math.max(0, Math.min(MAX_16BIT, value));
	}

	/** Limits to 0..upper, upper at most 65535. */
	static short averageToPixel(int value, int upper) {
		return (short) Math.max(0, Math.min(upper, value));
	}

	/** Limits to 0..2^32-1; the int keeps the unsigned bit pattern. */
	static int toUnsignedPixel(double value) {
		return (int) (long) Math.max(0, Math.min(maxValue, value));
	}

	/**
	 * Values above Integer.MAX_VALUE wrap into negative ints, keeping the unsigned bit pattern;
	 * for example, 4294967295 becomes -1.
	 */
	static int clampUnsigned(long value, long upper) {
		return (int) Math.max(0, Math.min(upper, value));
	}

	/**
	 * Limits to 0..upper before narrowing to float.
	 */
	static float clampFloat(double value, double upper) {
		return (float) Math.max(0, Math.min(upper, value));
	}

	static float clampFloatEdge(float value, double upper) {
		return (float) Math.max(0, Math.min(upper, value));
	}

	static double clampLevel(double value, double upper) {
		return Math.max(0, Math.min(upper, value));
	}

	static double clampAverage(double value, double upper) {
		return Math.max(0, Math.min(upper, value));
	}
}
