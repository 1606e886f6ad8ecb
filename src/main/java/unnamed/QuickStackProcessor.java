package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Shorter pipeline for one raw frame: decode, optional calibration, crop, optional normalization
 * or background neutralization, then CFA hole fixing and CFA image creation for every frame. It
 * has no interpolation, demosaic or alignment stage.
 */
final class QuickStackProcessor extends ImageLoaderTask {
	public QuickStackProcessor(java.io.File file, double blackLevel, double whiteLevel, double gamma, boolean stretch, String imageType, String demosaicingAlgo, boolean equalized, boolean equalizeOnly, boolean subtractBias, File masterBias, String subKeywordBias, boolean subtractDark, File masterDark, String subKeywordDark, boolean divideByFlat, File masterFlat, String divKeywordFlat, boolean darkOptimization, File masterDarkFlat, String optimKeywordDarkFlat, boolean debayer, Object[][][] headerData, int crossIndex, Object[] crossCharts, String alignMode, String resampleMode, boolean bilinear, boolean fastMode, boolean edgeDetection, double threshold, double scale, String kappa, boolean flux, String clipMin, String clipMax, String scaleOffset, String offsetCoeff, String alignInterpolation, boolean limitBrightness, double maxBrightness, String autoAdjustOffsetCoeff, boolean updateUI, double[] cloudStatistics, boolean resetExtraData) {
		super(file, blackLevel, whiteLevel, gamma, stretch, imageType, demosaicingAlgo, equalized, equalizeOnly, subtractBias, masterBias, subKeywordBias, subtractDark, masterDark, subKeywordDark, divideByFlat, masterFlat, divKeywordFlat, darkOptimization, masterDarkFlat, optimKeywordDarkFlat, debayer, headerData, crossIndex, crossCharts, alignMode, resampleMode, bilinear, fastMode, edgeDetection, threshold, scale, kappa, flux, clipMin, clipMax, scaleOffset, offsetCoeff, alignInterpolation, limitBrightness, maxBrightness, autoAdjustOffsetCoeff, updateUI, cloudStatistics, resetExtraData);
	}

	@Override
	public Object[] loadData() {
		if (isCancelled()) return null;
		extraData[2] = 1;
		setProgress(1);
		CanonRawDecoder decoder = new CanonRawDecoder();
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
			decoder.decodeRaw(loadMode, false);
		} catch (java.io.IOException e) {
			cancel(true);
			return null;
		}
		if (isCancelled()) return null;
		setProgress(45);
		decoder.normalizeLevels(false);
		// Slot 4 takes the normalization factor; this pipeline skips white balance, so the factor
		// is recorded for later stages.
		extraData[4] = decoder.getNormalization();
		if (isCancelled()) return null;
		setProgress(52);
		decoder.applyDenoise();
		if (isCancelled()) return null;
		setProgress(58);
		// Maximum 16-bit sample value: 2^16 - 1 = 65535.
		extraData[23] =	PowerUtil.power(2.0, 16.0) - 1.0;
		if ((subtractDark) | (flipVertical) | (subtractFlat) | (calibrate)) {
			int[] cropRect = decoder.getCropRect(imageType, false);
			decoder.createBufferedImage();
			extraData[1] = decoder.getOutputImage();
			// Calibration writes the corrected image into slot 1, which is pushed back into the
			// decoder below.
			final LightFrameCalibrator worker = new LightFrameCalibrator(extraData, biasFile, keywordC, flatFile, keywordA, maskFile, keywordD, darkFile, keywordB, flagN, sampleValues, imageType, (Double)extraData[18], (Double)extraData[17], autoStretch, cropRect);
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
				if (flagN) extraData[42] = worker.getCurve();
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
		// The crop uses the uncropped flag here, unlike the full pipeline's final crop.
		extraData[15] = decoder.getCropRect(imageType, false);
		if (isCancelled()) return null;
		setProgress(80);
		extraData[1] = decoder.getOutputImage();
		if (headerData != null) {
			final ImageNormalizer normalizeWorker = new ImageNormalizer(extraData, (Object[][]) headerData[0], frameIndex, keywordE, normalize, false, null, null, 0, 0, 0.0);
			WorkerPools.normalizerPool.submit(normalizeWorker);
			while (!normalizeWorker.isDone()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					normalizeWorker.cancel(true);
					return null;
				}
				// Maps worker progress 0..100 onto 80..86.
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
		} else if ((headerData == null) & (normalize == true)) {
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
		// The CFA hole fix always runs, whatever the image type. Its progress maps onto 71..72,
		// below the 87 already reported, so the progress bar moves backwards during this step.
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
		// The CFA image is always built, whatever resetExtraData says.
		final CFAImageCreator worker = new CFAImageCreator((BufferedImage)extraData[1]);
		WorkerPools.cfaImagePool.submit(worker);
		while (!worker.isDone()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				worker.cancel(true);
				return null;
			}
			// Maps progress 0..100 onto 94..98.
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
		try {
			decoder.close();
		} catch (java.io.IOException e) {}
		// The file is stored after all stages that may replace the extraData array.
		extraData[16] = file;
		setProgress(100);
		Object[] imageData = extraData;
		return imageData;
	}
	
	@Override
	public Object doInBackground() {
		return loadData();
	}
}
