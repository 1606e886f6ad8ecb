/*
 * Loads one raw camera file into the extraData slot array by a shorter path than
 * FullStackProcessor: no white balance, interpolation, demosaic worker or registration. loadData
 * opens and decodes the raw data, records metadata and the decoder's normalization, optionally
 * calibrates, and builds and crops the image. It then normalizes or neutralizes the image, and
 * always runs the CFA hole fix and the CFA image creator before closing the decoder. Workers share
 * and may replace extraData in that order, and a failed decode step, failed worker or cancellation
 * makes loadData return null.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

final class QuickStackProcessor extends ImageLoaderTask {
	/**
	 * Forwards every argument unchanged and in order to ImageLoaderTask.
	 */
	public QuickStackProcessor(java.io.File file, double blackPoint, double whitePoint, double gamma, boolean autoStretch, String demosaicAlgorithm, String cfaPatternName, boolean forceCfa, boolean showProgress, boolean useDark, File darkFile, String darkImageType, boolean useBadPixelMap, File badPixelMapFile, String badPixelMapImageType, boolean useBias, File biasFile, String biasImageType, boolean useFlat, File flatFile, String flatImageType, boolean applyRegistration, Object[][][] registrationTable, int frameIndex, Object[] normalizationData, String normalizationMethod, String keywordF, boolean normalize, boolean drizzle, boolean bayerDrizzle, double pixelScale, double drizzleScale, String dropShape, boolean multiBandBlend, String keywordH, String blendMode, String resamplerName, String compositionType, String compositionOperation, boolean blendEnabled, double blendWeight, String frameType, boolean scaleDark, double[] darkScaleFactors, boolean flagO) {
		super(file, blackPoint, whitePoint, gamma, autoStretch, demosaicAlgorithm, cfaPatternName, forceCfa, showProgress, useDark, darkFile, darkImageType, useBadPixelMap, badPixelMapFile, badPixelMapImageType, useBias, biasFile, biasImageType, useFlat, flatFile, flatImageType, applyRegistration, registrationTable, frameIndex, normalizationData, normalizationMethod, keywordF, normalize, drizzle, bayerDrizzle, pixelScale, drizzleScale, dropShape, multiBandBlend, keywordH, blendMode, resamplerName, compositionType, compositionOperation, blendEnabled, blendWeight, frameType, scaleDark, darkScaleFactors, flagO);
	}

	@Override
	public Object[] loadData() {
		if (isCancelled()) return null;
		extraData[2] = 1;
		setProgress(1);
		CanonRawDecoder decoder = new CanonRawDecoder();
		// Unlike the full processor, an open or decode failure cancels the task and returns null
		// immediately.
		try {
			decoder.open(file);
		} catch (java.io.IOException e) {
			cancel(true);
			return null;
		}
		if (isCancelled()) return null;
		setProgress(5);
		try {
			extraData[0] = decoder.describe();
		} catch (java.io.IOException e) {}
		if (isCancelled()) return null;
		setProgress(10);
		decoder.loadMetadata();
		extraData[17] = decoder.getExposureTime();
		extraData[18] = decoder.getFNumber();
		extraData[19] = decoder.getCameraModel();
		extraData[20] = decoder.getLensModel();
		extraData[21] = decoder.getActiveArea();
		extraData[22] = decoder.detectCfaPattern();
		if (isCancelled()) return null;
		setProgress(13);
		extraData[3] = decoder.getColorSpaceName();
		if (isCancelled()) return null;
		setProgress(15);
		extraData[2] = decoder.getIso();
		if (isCancelled()) return null;
		try {
			decoder.decodeRaw(cfaPatternName, false);
		} catch (java.io.IOException e) {
			cancel(true);
			return null;
		}
		if (isCancelled()) return null;
		setProgress(45);
		decoder.normalizeLevels(false);
		// Slot 4 takes the decoder's normalization right after normalizeLevels; the full processor
		// does not fill this slot.
		extraData[4] = decoder.getNormalization();
		if (isCancelled()) return null;
		setProgress(52);
		decoder.applyDenoise();
		if (isCancelled()) return null;
		setProgress(58);
		// Slot 23 is filled before the calibrator receives extraData.
		extraData[23] =	PowerUtil.power(2.0, 16.0) - 1.0;
		// Calibration works as in the full processor: it uses the rectangle from the false flag
		// and an image in slot 1. Slot 1 is read back into the decoder once the worker finishes,
		// and slot 42 gets the curve only when scaleDark is set.
		if ((useBias) | (useDark) | (useFlat) | (useBadPixelMap)) {
			int[] cropRect = decoder.getCropRect(demosaicAlgorithm, false);
			decoder.createBufferedImage();
			extraData[1] = decoder.getOutputImage();
			final LightFrameCalibrator worker = new LightFrameCalibrator(extraData, biasFile, biasImageType, darkFile, darkImageType, flatFile, flatImageType, badPixelMapFile, badPixelMapImageType, scaleDark, darkScaleFactors, demosaicAlgorithm, (Double)extraData[18], (Double)extraData[17], autoStretch, cropRect);
			WorkerPools.calibrationPool.submit(worker);
			// poll the worker so that cancelling this task also cancels it
			while (!worker.isDone()) {
				try {
					Thread.sleep(100);
				} catch(InterruptedException ignore) {}
				if (isCancelled()) {
					worker.cancel(true);
					return null;
				}
			}
			try {
				worker.get();
				if (scaleDark) extraData[42] = worker.getCurve();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("LightFrameCalibration"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			if (isCancelled()) return null;
			decoder.setImage((BufferedImage) extraData[1]);
		}
		if (isCancelled()) return null;
		setProgress(75);
		decoder.createBufferedImage();
		if (isCancelled()) return null;
		setProgress(77);
		// This crop rectangle uses the false flag, the same one used for calibration.
		extraData[15] = decoder.getCropRect(demosaicAlgorithm, false);
		if (isCancelled()) return null;
		setProgress(80);
		extraData[1] = decoder.getOutputImage();
		// Runs normalization, or background neutralization when there is no reference data and
		// normalize is set. Progress 0..100 maps to 80..86; for example, 50 gives 83.
		if (normalizationData != null) {
			final ImageNormalizer normalizeWorker = new ImageNormalizer(extraData, (Object[][]) normalizationData[0], frameIndex, normalizationMethod, normalize, false, null, null, 0, 0, 0.0);
			WorkerPools.normalizerPool.submit(normalizeWorker);
			while (!normalizeWorker.isDone()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					normalizeWorker.cancel(true);
					return null;
				}
				setProgress((int)(normalizeWorker.getProgress()*0.06 + 80));
			}
			try {
				extraData = (Object[]) normalizeWorker.get();
			} catch (InterruptedException ex) {
				cancel(true);
			} catch (ExecutionException ex) {
				WorkerErrorDialog.showWorkerError(ex, new String("ImageNormalizer"));
				cancel(true);			
			} catch (CancellationException ex) {
				cancel(true);
			}		
			if (isCancelled()) return null;
		} else if ((normalizationData == null) & (normalize == true)) {
			final BackgroundNeutralizer worker = new BackgroundNeutralizer(extraData);
			WorkerPools.neutralizerPool.submit(worker);
			while (!worker.isDone()) {
				try {
					Thread.sleep(100);
				} catch(InterruptedException ignore) {}
				if (isCancelled()) {
					worker.cancel(true);
					return null;
				}
				setProgress((int)(worker.getProgress()*0.06 + 80));
			}
			try {
				extraData = (Object[]) worker.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("BackgroundNeutralizerWorker"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			if (isCancelled()) return null;
		}
		if (isCancelled()) return null;
		setProgress(87);
		// The hole fix and CFA image creation run for every file, whatever demosaicAlgorithm or
		// bayerDrizzle hold, and each result replaces the image in slot 1.
		final CanonRawDecoder.CfaHoleFixWorker cfaFixxingWorker = decoder.new CfaHoleFixWorker((BufferedImage)extraData[1]);
		cfaFixxingWorker.execute();
		while (!cfaFixxingWorker.isDone()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				cfaFixxingWorker.cancel(true);
				return null;
			}
			setProgress((int)(cfaFixxingWorker.getProgress()*0.01 + 71));
		}
		try {
			extraData[1] = cfaFixxingWorker.get();				
		} catch (InterruptedException ex) {
			cancel(true);
		} catch (ExecutionException ex) {
			WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxerStarter"));
			cancel(true);			
		} catch (CancellationException ex) {
			cancel(true);
		}
		if (isCancelled()) return null;
		setProgress(94);
		// CFA image progress maps 0..100 onto 94..98; for example, 25 gives 95.
		final CFAImageCreator worker = new CFAImageCreator((BufferedImage)extraData[1]);
		WorkerPools.cfaImagePool.submit(worker);
		while (!worker.isDone()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				worker.cancel(true);
				return null;
			}
			setProgress((int)(worker.getProgress()*0.04 + 94));
		}
		try {
			extraData[1] = worker.get();
		} catch (InterruptedException ex) {
			cancel(true);
		} catch (ExecutionException ex) {
			WorkerErrorDialog.showWorkerError(ex, new String("CFAImageCreator"));
			cancel(true);			
		} catch (CancellationException ex) {
			cancel(true);
		}			
		if (isCancelled()) return null;
		// Closed only after the hole-fix worker built from this decoder has finished; a close
		// failure is ignored.
		try {
			decoder.close();
		} catch (java.io.IOException e) {}
		// Slot 16 is written after the last reassignment of extraData, so the returned array holds
		// the source file.
		extraData[16] = file;
		setProgress(100);
		return extraData;
	}
	
	/**
	 * Background entry point that returns loadData's result unchanged.
	 */
	@Override
	public Object doInBackground() {
		return loadData();
	}
}
