package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import javax.swing.SwingWorker;

/**
 * The median filter of a calibrated light before it is saved (SaveCalibratedLightsTask): every
 * band of the frame's image (slot 1) goes through a 3x3 median, in place. The resampler, file name
 * and index of the save run are not read.
 */
class ImageProcessingTask extends SwingWorker {

	private final Object[] frame;

	ImageProcessingTask(Object[] frame, String resampler, String fileName, int index) {
		this.frame = frame;
	}

	@Override
	protected Object doInBackground() {
		WritableRaster raster = ((BufferedImage) frame[1]).getRaster();
		int width = raster.getWidth();
		int height = raster.getHeight();
		// Bands are filtered one after another, so a cancel between bands leaves the earlier bands
		// filtered in the image.
		for (int band = 0; band < raster.getNumBands() && !isCancelled(); band++) {
			MedianFilterWorker2 median = new MedianFilterWorker2(
					raster.getSamples(0, 0, width, height, band, (double[]) null), width, height, 3, 1, false);
			// Runs on this task's thread rather than as a separate worker.
			median.run();
			raster.setSamples(0, 0, width, height, band, median.getResult());
		}
		return frame;
	}
}
