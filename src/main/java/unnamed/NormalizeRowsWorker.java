/*
 * Rewrites, in place, every band of the image in processor.images[1] for rows startRow to
 * endRow-1, choosing a per-band formula from processor.normalizationMode and processor.rescale.
 * For each band, constants are derived once from processor.statistics and then applied to every
 * sample through one of the ImageNormalizer.normalize helpers, with processor.maxValue passed as
 * the limit. Each sample is read and written back in the same step, and only rows inside this
 * worker's range are written.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Normalizes every band of the image for a range of rows.
 */
class NormalizeRowsWorker extends SwingWorker {
	int startRow;
	int endRow;
	int width;
	int height;
	final ImageNormalizer processor;

	public NormalizeRowsWorker(ImageNormalizer processorIn, int startRow,
			int endRow, int width, int height) {
		this.processor = processorIn;
		this.width = width;
		this.height = height;
		this.startRow = startRow;
		this.endRow = endRow;
		// Clamps the range to the image: with height 100, a request for rows 90 to 110 covers rows
		// 90 to 99.
		if (this.endRow > this.height)
			this.endRow = this.height;
	}

	/**
	 * Writes each band in place in images[1] for rows startRow to endRow. statistics[0] and statistics[1]
	 * hold the reference location and dispersion, and statistics[2] and statistics[3] hold this image's
	 * values. Cancellation is checked for every pixel.
	 */
	protected Void normalizeRows() {
		if (isCancelled())
			return null;
		setProgress(1);

		// Mode 0 and the literal "noNorm" change pixels only when rescale is set; otherwise the
		// rows are left as they are.
		if (processor.normalizationMode
				.equals(TalbeVik.NORMALIZATION_MODES[0])
				|| processor.normalizationMode.equals("noNorm")) {
			if (processor.rescale) {
				// Each band is scaled by globalMax over its own location, so with globalMax 200
				// and locations {100, 200} band 0 gets 2 and band 1 gets 1. Band indices come from
				// the length of location, which must match the raster's band count.
				final double[] location = processor.statistics[2];
				final double globalMax = Statistics.max(location);

				for (int i = 0; i < location.length; i++) {
					final double scaleLocal = globalMax / location[i];
					for (int j = startRow; j < endRow; j++) {
						for (int k = 0; k < width; k++) {
							if (isCancelled())
								return null;
							((BufferedImage) processor.images[1])
									.getRaster().setSample(
											k,
											j,
											i,
											ImageNormalizer.normalizeScale(
													((BufferedImage) processor.images[1])
															.getRaster()
															.getSampleDouble(k, j, i), scaleLocal, processor.maxValue));
						}
					}
					setProgress((int) (5 + 0.9 * (i + 1) / location.length));
				}
			}
		} else if (processor.normalizationMode
				.equals(TalbeVik.NORMALIZATION_MODES[1])) {
			if (processor.rescale) {
				final double[] location = processor.statistics[2];
				final double[] reference = processor.statistics[0];
				final double globalMax = Statistics.max(reference);

				for (int i = 0; i < location.length; i++) {
					// The offset moves this image's location onto the reference: location 80 and
					// reference 100 give +20. The scale then lifts each band's reference to
					// globalMax, for example 200/100 = 2.
					final double offset = -location[i] + reference[i];
					final double scaleLocal = globalMax / reference[i];
					for (int j = startRow; j < endRow; j++) {
						for (int k = 0; k < width; k++) {
							if (isCancelled())
								return null;
							((BufferedImage) processor.images[1])
									.getRaster().setSample(
											k,
											j,
											i,
											ImageNormalizer.normalizeAdditiveScaled(
													((BufferedImage) processor.images[1])
															.getRaster()
															.getSampleDouble(k, j, i), offset,
													scaleLocal, processor.maxValue));
						}
					}
					setProgress((int) (5 + 0.9 * (i + 1) / location.length));
				}
			} else if (!processor.rescale) {
				// Without rescale only the offset that aligns location with reference is applied.
				final double[] location = processor.statistics[2];
				final double[] reference = processor.statistics[0];

				for (int i = 0; i < location.length; i++) {
					final double offset = -location[i] + reference[i];
					for (int j = startRow; j < endRow; j++) {
						for (int k = 0; k < width; k++) {
							if (isCancelled())
								return null;
							((BufferedImage) processor.images[1])
									.getRaster().setSample(
											k,
											j,
											i,
											ImageNormalizer.normalizeAdditive(
													((BufferedImage) processor.images[1])
															.getRaster()
															.getSampleDouble(k, j, i), offset,
													processor.maxValue));
						}
					}
					setProgress((int) (5 + 0.9 * (i + 1) / location.length));
				}
			}
		} else if (processor.normalizationMode
				.equals(TalbeVik.NORMALIZATION_MODES[2])) {
			if (processor.rescale) {
				final double[] location = processor.statistics[2];
				final double[] reference = processor.statistics[0];
				final double globalMax = Statistics.max(reference);

				for (int i = 0; i < reference.length; i++) {
					// reference/location times globalMax/reference reduces to globalMax/location:
					// reference 50, location 100 and globalMax 200 give 0.5 * 4 = 2. A zero
					// location yields an infinite factor in double arithmetic, not an exception.
					final double factorLocal = reference[i] / location[i]
							* (globalMax / reference[i]);
					for (int j = startRow; j < endRow; j++) {
						for (int k = 0; k < width; k++) {
							if (isCancelled())
								return null;
							((BufferedImage) processor.images[1])
									.getRaster().setSample(
											k,
											j,
											i,
											ImageNormalizer.normalizeMultiplicative(
													((BufferedImage) processor.images[1])
															.getRaster()
															.getSampleDouble(k, j, i),
													factorLocal, processor.maxValue));
						}
					}
					setProgress((int) (5 + 0.9 * (i + 1) / location.length));
				}
			} else if (!processor.rescale) {
				final double[] location = processor.statistics[2];
				final double[] reference = processor.statistics[0];

				for (int i = 0; i < location.length; i++) {
					// Factor that maps this image's location onto the reference, for example
					// 50/100 = 0.5.
					final double factorLocal = reference[i] / location[i];
					for (int j = startRow; j < endRow; j++) {
						for (int k = 0; k < width; k++) {
							if (isCancelled())
								return null;
							((BufferedImage) processor.images[1])
									.getRaster().setSample(
											k,
											j,
											i,
											ImageNormalizer.normalizeMultiplicative(
													((BufferedImage) processor.images[1])
															.getRaster()
															.getSampleDouble(k, j, i),
													factorLocal, processor.maxValue));
						}
					}
					setProgress((int) (5 + 0.9 * (i + 1) / location.length));
				}
			}
		} else if (processor.normalizationMode
				.equals(TalbeVik.NORMALIZATION_MODES[3])) {
			if (processor.rescale) {
				final double[] location = processor.statistics[2];
				final double[] reference = processor.statistics[0];
				final double[] dispersion = processor.statistics[3];
				final double[] referenceDispersion = processor.statistics[1];
				final double globalMax = Statistics.max(reference);
				for (int i = 0; i < location.length; i++) {
					// Ratio of reference to image dispersion, for example 10/20 = 0.5, passed to
					// the helper along with both locations. scaleLocal then brings each band's
					// reference up to globalMax.
					final double dispersionRatio = referenceDispersion[i] / dispersion[i];
					final double scaleLocal = globalMax / reference[i];

					for (int j = startRow; j < endRow; j++) {
						for (int k = 0; k < width; k++) {
							if (isCancelled())
								return null;
							((BufferedImage) processor.images[1])
									.getRaster().setSample(
											k,
											j,
											i,
											ImageNormalizer.normalizeAdditiveWithScalingScaled(
													((BufferedImage) processor.images[1])
															.getRaster()
															.getSampleDouble(k, j, i), dispersionRatio, location[i], reference[i],
													scaleLocal, processor.maxValue));
						}
					}
					setProgress((int) (5 + 0.9 * (i + 1) / location.length));
				}
			} else if (!processor.rescale) {
				// Same inputs as the rescale branch, but without the globalMax step.
				final double[] location = processor.statistics[2];
				final double[] reference = processor.statistics[0];
				final double[] dispersion = processor.statistics[3];
				final double[] referenceDispersion = processor.statistics[1];
				for (int i = 0; i < location.length; i++) {
					final double dispersionRatio = referenceDispersion[i] / dispersion[i];

					for (int j = startRow; j < endRow; j++) {
						for (int k = 0; k < width; k++) {
							if (isCancelled())
								return null;
							((BufferedImage) processor.images[1])
									.getRaster().setSample(
											k,
											j,
											i,
											ImageNormalizer.normalizeAdditiveWithScaling(
													((BufferedImage) processor.images[1])
															.getRaster()
															.getSampleDouble(k, j, i), dispersionRatio,
													location[i], reference[i], processor.maxValue));
						}
					}
					setProgress((int) (5 + 0.9 * (i + 1) / location.length));
				}
			}
		} else if (processor.normalizationMode
				.equals(TalbeVik.NORMALIZATION_MODES[4])) {
			if (processor.rescale) {
				final double[] location = processor.statistics[2];
				final double[] reference = processor.statistics[0];
				final double[] dispersion = processor.statistics[3];
				final double[] referenceDispersion = processor.statistics[1];
				final double globalMax = Statistics.max(reference);

				for (int i = 0; i < location.length; i++) {
					// factor maps location onto reference, and the dispersion ratio is divided by
					// it: reference 50, location 100 and dispersions 10 and 20 give factor 0.5 and
					// ratio 0.5/0.5 = 1.
					final double factor = reference[i] / location[i];
					final double dispersionRatio = referenceDispersion[i] / dispersion[i] / factor;
					// With rescale the factor also lifts the reference to globalMax: 0.5 * 200/50
					// = 2.
					final double scaledFactor = factor * (globalMax / reference[i]);
					for (int j = startRow; j < endRow; j++) {
						for (int k = 0; k < width; k++) {
							if (isCancelled())
								return null;
							((BufferedImage) processor.images[1])
									.getRaster().setSample(
											k,
											j,
											i,
											ImageNormalizer.normalizeMultiplicativeWithScaling(
													((BufferedImage) processor.images[1])
															.getRaster()
															.getSampleDouble(k, j, i), scaledFactor, dispersionRatio,
													location[i], processor.maxValue));
						}
					}
					setProgress((int) (5 + 0.9 * (i + 1) / location.length));
				}
			} else if (!processor.rescale) {
				final double[] location = processor.statistics[2];
				final double[] reference = processor.statistics[0];
				final double[] dispersion = processor.statistics[3];
				final double[] referenceDispersion = processor.statistics[1];
				for (int i = 0; i < location.length; i++) {
					// Same factor and ratio as the rescale branch, without the globalMax step.
					final double factor = reference[i] / location[i];
					final double dispersionRatio = referenceDispersion[i] / dispersion[i] / factor;

					for (int j = startRow; j < endRow; j++) {
						for (int k = 0; k < width; k++) {
							if (isCancelled())
								return null;
							((BufferedImage) processor.images[1])
									.getRaster().setSample(
											k,
											j,
											i,
											ImageNormalizer.normalizeMultiplicativeWithScaling(
													((BufferedImage) processor.images[1])
															.getRaster()
															.getSampleDouble(k, j, i), factor, dispersionRatio,
													location[i], processor.maxValue));
						}
					}
					setProgress((int) (5 + 0.9 * (i + 1) / location.length));
				}
			}
		}
		// Also reached when no mode matches, in which case the rows are left unchanged.
		setProgress(100);
		return null;
	}

	@Override
	public void done() {
		try {
			get();
		} catch (final InterruptedException e) {
		} catch (final ExecutionException e) {
			// A failure inside normalizeRows arrives as an ExecutionException and is shown in the
			// error dialog; interruption and cancellation end quietly.
			WorkerErrorDialog.showWorkerError(e, new String(
					"NormalizeBufferedImageWorker"));
		} catch (final CancellationException e) {
		}
	}

	@Override
	protected Object doInBackground() {
		return normalizeRows();
	}

}
