package unnamed;

import talbeVik.ConsolePanel;
import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * SwingWorker that builds a Bad Pixel Map from a master frame that is not a CFA mosaic. It works
 * like BadPixelMapCfaCreator, with each band of the frame taken as one plane instead of the four
 * CFA channel planes: hot pixels and bad columns come from a MasterDark, cold/defect pixels from a
 * MasterFlat. The map is a one-band byte image: 127 for good pixels, 255 for hot and 0 for cold.
 */
class BadPixelMapCreator extends SwingWorker {

	private Object[] frames;
	private double hotSigma;
	private double scaleFactor;
	private boolean fromMasterDark;
	private boolean fromMasterFlat;
	private boolean rejectBadColumns;
	private double coldColumnKappa;
	private double hotColumnKappa;
	final CalibrationPanel owner;

	/**
	 * Only stores the settings; frames[1] must hold the master frame as a BufferedImage.
	 */
	BadPixelMapCreator(CalibrationPanel owner, Object[] frames, double hotSigma, double scaleFactor, boolean fromMasterDark,
			boolean fromMasterFlat, boolean rejectBadColumns, double coldColumnKappa, double hotColumnKappa) {
		this.owner = owner;
		this.frames = frames;
		this.hotSigma = hotSigma;
		this.scaleFactor = scaleFactor;
		this.fromMasterDark = fromMasterDark;
		this.fromMasterFlat = fromMasterFlat;
		this.rejectBadColumns = rejectBadColumns;
		this.coldColumnKappa = coldColumnKappa;
		this.hotColumnKappa = hotColumnKappa;
	}

	/**
	 * Returns the map, or null when cancelled or when a sub-worker failed.
	 */
	protected BufferedImage createBadPixelMap() {
		// A cancel before the start gives null and logs nothing.
		if (isCancelled()) return null;
		log("2) CALIBRATE: starting BadPixelMap creator for non-CFA frame...");
		BufferedImage master = (BufferedImage) frames[1];
		int width = master.getWidth();
		int height = master.getHeight();
		int pixelCount = width * height;
		double[] badPixelMap = new double[pixelCount];
		// Every pixel starts as good (127). Only the passes below set 0 or 255.
		java.util.Arrays.fill(badPixelMap, 127.0D);
		double[] plane = new double[pixelCount];
		// All bands write into the same map; a later band's mark wins.
		for (int band = 0; band < master.getRaster().getNumBands(); band++) {
			master.getRaster().getSamples(0, 0, width, height, band, plane);
			// When both flags are set, only the MasterDark pass runs.
			if (fromMasterDark) {
				if (!markHotPixels(plane, width, height, badPixelMap)) return null;
			} else if (fromMasterFlat) {
				// pixels below a fraction of the band level are marked as cold/defect
				double[] clipped = SigmaClipper.clipDoubleArray(TalbeVik.executors[1], plane, 3, 3.0D, false, false);
				// The cold pass is skipped for a band when clipping leaves 4096 samples or fewer.
				if ((clipped != null) && (clipped.length > 4096)) {
					// For example, a median of 1000 with scaleFactor 0.5 gives a limit of 500.
					double limit = Statistics.median(clipped, false) * scaleFactor;
					for (int p = 0; p < pixelCount; p++) {
						if (plane[p] < limit) badPixelMap[p] = 0.0D;
					}
				}
			}
			if (isCancelled()) return null;
		}
		// Type 10 is BufferedImage.TYPE_BYTE_GRAY
		BufferedImage image = new BufferedImage(width, height, 10);
		// Only 0, 127 and 255 are ever written, so every value fits the byte raster.
		image.getRaster().setSamples(0, 0, width, height, 0, badPixelMap);
		log("2) CALIBRATE: BadPixelMap: finished detecting bad pixels...");
		return image;
	}

	/**
	 * Flattens the plane by its 9x9 median background (refined by two horizontal rounds when bad
	 * columns are rejected), then marks samples above level + hotSigma * noise as hot, and columns
	 * whose sample and three neighbours above and below all pass the column limits. Returns false
	 * when cancelled.
	 */
	private boolean markHotPixels(double[] plane, int width, int height, double[] badPixelMap) {
		log("2) CALIBRATE: BadPixelMap: " + (!rejectBadColumns ? "detecting hot pixels from MasterDark..." : "detecting hot pixels and bad columns from MasterDark..."));
		double[] background = median9x9(MatrixOperations.copyDoubles(plane), width, height);
		if (rejectBadColumns) {
			// A failed round leaves background null, which ends the loop and makes the method
			// return false.
			for (int round = 0; round < 2 && background != null; round++) {
				HorizontalDoubleFilter horizontal = new HorizontalDoubleFilter(background, width, height, 50);
				background = (double[]) await(horizontal, "MedianDoubleFilter");
				// The filter is released whether or not it gave a result.
				horizontal.release();
				if (background != null) background = median9x9(background, width, height);
			}
		}
		if (background == null || isCancelled()) return false;
		double median = Statistics.median(background, true);
		double[] flat = new double[plane.length];
		// The plane minus its background, lifted by the background median. For example, a sample
		// of 520 over a background of 500 with a median of 100 gives 120.
		for (int k = 0; k < plane.length; k++) flat[k] = plane[k] - background[k] + median;
		double[] clipped = SigmaClipper.clipDoubleArray(TalbeVik.executors[1], flat, 40, 3.0D, false, true);
		double level = Statistics.median(clipped, true);
		Object[] noise = (Object[]) await(new MultiResolutionNoiseWorker(null, flat, width, height, 0, true),
				"MultiResolutionSupportGaussianNoiseEstimateWorker");
		if (noise == null || isCancelled()) return false;
		// For example, a level of 100, hotSigma 5 and a noise of 4 give a target of 120.
		double target = level + hotSigma * ((double[]) noise[0])[0];
		for (int p = 0; p < flat.length; p++) {
			if (flat[p] > target) badPixelMap[p] = 255.0D;
		}
		if (rejectBadColumns) {
			double lowerDeviation = Statistics.lowerSemiDeviation(clipped, level, false) / 0.974D;
			double upperDeviation = Statistics.upperSemiDeviation(clipped, level, false) / 0.974D;
			double hotLimit = level + hotColumnKappa * upperDeviation;
			double coldLimit = level - coldColumnKappa * lowerDeviation;
			for (int x = 0; x < width; x++) {
				// y runs from 3 to height - 4, so the seven-sample window of columnMark stays
				// inside the frame.
				for (int y = 3; y < height - 3; y++) {
					double mark = columnMark(flat, x, y, width, coldLimit, hotLimit);
					// The first window in a column that passes decides that column. The mark
					// overwrites hot marks there, except in the first and last rows.
					if (mark >= 0) {
						for (int row = 1; row < height - 1; row++) badPixelMap[x + row * width] = mark;
						break;
					}
				}
			}
		}
		return !isCancelled();
	}

	/**
	 * 0 when the sample at (x, y) and its three neighbours above and below are all below the cold
	 * limit, 255 when all are above the hot limit, otherwise -1.
	 */
	private static double columnMark(double[] flat, int x, int y, int width, double coldLimit, double hotLimit) {
		boolean cold = true, hot = true;
		for (int d = -3; d <= 3; d++) {
			double v = flat[x + (y + d) * width];
			cold &= v < coldLimit;
			hot &= v > hotLimit;
		}
		// If a window is both cold and hot, cold wins.
		return cold ? 0.0D : (hot ? 255.0D : -1.0D);
	}

	private double[] median9x9(double[] values, int width, int height) {
		MedianFilterWorker2 filter = new MedianFilterWorker2(values, width, height, 9, 9, false);
		// await cancels this worker on any failure, so a null result with isCancelled set means
		// the filter did not finish.
		if (await(filter, "MedianDoubleFilter") == null && isCancelled()) return null;
		double[] result = filter.getResult();
		filter.releaseBuffers();
		return result;
	}

	/**
	 * Runs the sub-worker on the filter pool and waits for it, polling so that a cancel of this
	 * worker cancels it too. Returns its result, or null after a cancel or failure.
	 */
	private Object await(SwingWorker worker, String name) {
		// This thread polls every 50 ms, so a cancel reaches the sub-worker within about that
		// time.
		WorkerPools.filterPool.submit(worker);
		while (!worker.isDone()) {
			try {
				Thread.sleep(50L);
			} catch (InterruptedException ie) { }
			if (isCancelled()) {
				worker.cancel(true);
				return null;
			}
		}
		try {
			return worker.get();
		} catch (InterruptedException ie) {
			// Every failure also cancels this worker, so the callers' isCancelled checks stop the
			// run.
			cancel(true);
		} catch (ExecutionException ee) {
			WorkerErrorDialog.showWorkerError(ee, name);
			cancel(true);
		} catch (CancellationException ce) {
			cancel(true);
		}
		return null;
	}

	private static void log(String message) {
		ConsolePanel.writeLine(message);
		// Each message goes to both the console panel and the progress dialog.
		ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
	}

	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException ex) {
		} catch (ExecutionException ex) {
			WorkerErrorDialog.showWorkerError(ex, new String("BadPixelMapCreator"));
		} catch (CancellationException ex) { }
		// The frames are dropped whatever the outcome.
		this.frames = null;
	}

	@Override
	protected Object doInBackground() {
		return createBadPixelMap();
	}
}
