/*
 * Builds, on a background thread, a byte mask for the image in arguments[1] that rises from 0 at
 * the edges of its nonzero region to 100 inside. Pixels with any band sample above 0 start at 100.
 * Each row is then ramped from its left and right ends, and each column from its top and bottom,
 * always keeping the smaller value. The result is copied into every band, and a cancel check in
 * each outer loop makes the build return null.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class BorderMaskWorker extends SwingWorker {
	private Object[] arguments;
	private double spreadPercent;

	public BorderMaskWorker(Object[] argmnts, double percent) {
		arguments = argmnts;
		spreadPercent = percent;
	}

	/**
	 * Works on a single height-by-width plane and only ever lowers values, so background pixels
	 * stay 0 because every ramp value is at least 0.
	 */
	protected byte[][][] buildMask() {
		boolean bool1;
		if (isCancelled())
			return null;
		setProgress(Math.min(5, 100));
		int width = ((BufferedImage) arguments[1]).getWidth();
		int height = ((BufferedImage) arguments[1]).getHeight();
		int kSlices = ((BufferedImage) arguments[1]).getRaster().getNumBands();
		byte[][] mask = new byte[height][width]; // boolean
													// mask
		for (int k = 0; k < kSlices; k++) {
			for (int i = 0; i < height; i++) {
				if (isCancelled())
					return null;
				for (int j = 0; j < width; j++) {
					if ((((BufferedImage) arguments[1]).getRaster()
							.getSampleDouble(j, i, k) > 0))
						mask[i][j] = (byte) 100;
				}
			}
		}
		setProgress(Math.min(20, 100));
		// The ramp length comes from the image width, even for the column passes. For example,
		// spreadPercent 10 on a width of 50 gives round(5.0) = 5, which yields the values 0, 25,
		// 50, 75 and 100.
		int toIndex = (int) Math
				.round(spreadPercent * width / 100); // number horizontal
														// pixels where border is
														// drawn
		for (int i = 0; i < height; i++) {
			if (isCancelled())
				return null;
			bool1 = false;
			for (int j = 0; j < width; j++) {
				if (!bool1 && mask[i][j] != 0) {
					for (int m = 0; m < toIndex; m++) {
						if (j + m < width) {
							byte val = (byte) Math
									.floor(100 * m / (toIndex - 1.0));
							if (val < mask[i][j + m])
								mask[i][j + m] = val;
						}
					}
					bool1 = true;
				}
				if (bool1)
					break;
			}
			bool1 = false;
			for (int j = width - 1; j >= 0; j--) {
				if (!bool1 && mask[i][j] != 0) {
					for (int m = 0; m < toIndex; m++) {
						if (j - m >= 0) {
							byte val = (byte) Math
									.floor(100 * m / (toIndex - 1.0));
							if (val < mask[i][j - m])
								mask[i][j - m] = val;
						}
					}
					bool1 = true;
				}
				if (bool1)
					break;
			}
		}
		setProgress(Math.min(55, 100));
		// The row passes have already set each row's outermost foreground pixels to 0, so each
		// column pass starts at the first pixel that is still nonzero.
		for (int j = 0; j < width; j++) {
			if (isCancelled())
				return null;
			bool1 = false;
			for (int i = 0; i < height; i++) {
				if (!bool1 && mask[i][j] != 0) {
					for (int m = 0; m < toIndex; m++) {
						if (i + m < height) {
							byte val = (byte) Math
									.floor(100 * m / (toIndex - 1.0));
							if (val < mask[i + m][j])
								mask[i + m][j] = val;
						}
					}
					bool1 = true;
				}
				if (bool1)
					break;
			}
			bool1 = false;
			for (int i = height - 1; i >= 0; i--) {
				if (!bool1 && mask[i][j] != 0) {
					for (int m = 0; m < toIndex; m++) {
						if (i - m >= 0) {
							byte val = (byte) Math
									.floor(100 * m / (toIndex - 1.0));
							if (val < mask[i - m][j])
								mask[i - m][j] = val;
						}
					}
					bool1 = true;
				}
				if (bool1)
					break;
			}
		}
		setProgress(Math.min(90, 100));
		byte[][][] mask2 = new byte[kSlices][height][width];
		for (int i = 0; i < height; i++) {
			if (isCancelled())
				return null;
			for (int j = 0; j < width; j++) {
				if (mask[i][j] != 0) {
					for (int k = 0; k < kSlices; k++) {
						mask2[k][i][j] = mask[i][j];
					}
				}
			}
		}
		mask = null;
		setProgress(Math.min(100, 100));
		return mask2;
	}

	@Override
	public void done() {
		// get() rethrows any failure or cancellation of the build; each one is caught with no
		// action before the image reference is dropped.
		try {
			get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
		} catch (CancellationException e) {
		}
		arguments = null;
	}

	@Override
	protected Object doInBackground() throws Exception {
		return buildMask();
	}

}
