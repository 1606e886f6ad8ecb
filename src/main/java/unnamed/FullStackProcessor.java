/*
 * Turns one raw camera file into the slot array that the stacking tasks use, and runs in the
 * background as an ImageLoaderTask. loadData takes a CanonRawDecoder through open, metadata, raw
 * decode, white balance, level normalization and denoise. It then hands the image to pooled
 * workers in a fixed order: optional calibration, demosaic, cropping, normalization or background
 * neutralization, CFA hole fixing, and optional registration. The stages share the inherited
 * extraData array, and several replace it with the array their worker returns. Cancellation is
 * checked between steps, and a failed decode step or worker cancels the task so loadData returns
 * null.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Unlike QuickStackProcessor, this also white-balances, interpolates and demosaics the raster,
 * picks its crop by demosaicAlgorithm, and can register the frame.
 */
final class FullStackProcessor extends ImageLoaderTask {
	/**
	 * Forwards every argument unchanged and in order to ImageLoaderTask; loadData reads them as
	 * inherited members of the same names.
	 */
	public FullStackProcessor(java.io.File file, double blackPoint, double whitePoint, double gamma, boolean autoStretch, String demosaicAlgorithm, String cfaPatternName, boolean forceCfa, boolean showProgress, boolean useDark, File darkFile, String darkImageType, boolean useBadPixelMap, File badPixelMapFile, String badPixelMapImageType, boolean useBias, File biasFile, String biasImageType, boolean useFlat, File flatFile, String flatImageType, boolean applyRegistration, Object[][][] registrationTable, int frameIndex, Object[] normalizationData, String normalizationMethod, String keywordF, boolean normalize, boolean drizzle, boolean bayerDrizzle, double pixelScale, double drizzleScale, String dropShape, boolean multiBandBlend, String keywordH, String blendMode, String resamplerName, String compositionType, String compositionOperation, boolean blendEnabled, double blendWeight, String frameType, boolean scaleDark, double[] darkScaleFactors, boolean flagO) {
		super(file, blackPoint, whitePoint, gamma, autoStretch, demosaicAlgorithm, cfaPatternName, forceCfa, showProgress, useDark, darkFile, darkImageType, useBadPixelMap, badPixelMapFile, badPixelMapImageType, useBias, biasFile, biasImageType, useFlat, flatFile, flatImageType, applyRegistration, registrationTable, frameIndex, normalizationData, normalizationMethod, keywordF, normalize, drizzle, bayerDrizzle, pixelScale, drizzleScale, dropShape, multiBandBlend, keywordH, blendMode, resamplerName, compositionType, compositionOperation, blendEnabled, blendWeight, frameType, scaleDark, darkScaleFactors, flagO);
	}

	/**
	 * Returns the filled extraData array, or null when the task is cancelled at any checkpoint.
	 * Progress climbs from 1 to 100, and each worker stage is mapped into a narrow band.
	 */
	@Override
	public Object[] loadData() {
		if (isCancelled()) return null;
		// Slot 2 starts at 1, and getIso replaces it further down.
		extraData[2] = 1;
		setProgress(1);
		CanonRawDecoder decoder = new CanonRawDecoder();
		try {
			// An IOException on open cancels this task, so the check below returns null instead of
			// running the following steps against a decoder that holds no data.
			decoder.open(file);
		} catch (java.io.IOException e) {
			cancel(true);
		}
		if (isCancelled()) return null;
		setProgress(5);
		try {
			// A failed describe is ignored: slot 0 keeps whatever it held and loading continues.
			extraData[0] = decoder.describe();
		} catch (java.io.IOException e) {}
		if (isCancelled()) return null;
		setProgress(10);
		// loadMetadata runs before the getters that fill slots 17 to 22; slots 17 and 18 are later
		// cast to Double for the calibrator.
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
			// A decode failure cancels the task, so the checkpoint that follows returns null.
			decoder.decodeRaw(cfaPatternName, false);
		} catch (java.io.IOException e) {
			cancel(true);
		}
		if (isCancelled()) return null;
		setProgress(30);
		// White balance, level normalization and denoise each act on the decoder's own data, and
		// each is followed by a cancel checkpoint.
		decoder.applyWhiteBalance(blackPoint, whitePoint, gamma, autoStretch);
		if (isCancelled()) return null;
		setProgress(35);
		decoder.normalizeLevels(false);
		if (isCancelled()) return null;
		setProgress(40);
		decoder.applyDenoise();
		if (isCancelled()) return null;
		setProgress(45);
		// Slot 23 is set before calibration, so it is already in the array the calibrator
		// receives.
		extraData[23] =	PowerUtil.power(2.0, 16.0) - 1.0;
		// Calibration runs if any of the bias, dark, flat or bad-pixel flags is set; the
		// non-short-circuit | evaluates all four booleans. The calibrator gets the rectangle from
		// the false flag and a freshly built image in slot 1.
		if ((useBias) | (useDark) | (useFlat) | (useBadPixelMap)) {
			int[] cropRect = decoder.getCropRect(demosaicAlgorithm, false);
			decoder.createBufferedImage();
			extraData[1] = decoder.getOutputImage();
			// The casts need slots 18 and 17 to hold Double or null; any other type throws
			// ClassCastException here.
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
				// The value from get is discarded: get is called to surface a worker exception.
				// The calibrated image is read back from slot 1 of the shared array instead.
				worker.get();
				if (scaleDark) extraData[42] = worker.getCurve();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				// A worker exception is shown under this label and the task is cancelled, so the
				// checkpoint below returns null.
				WorkerErrorDialog.showWorkerError(e, new String("LightFrameCalibration"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			if (isCancelled()) return null;
			// The decoder continues from the image left in slot 1 of extraData by the calibrator.
			decoder.setImage((BufferedImage) extraData[1]);
		}
		if (isCancelled()) return null;
		setProgress(55);
		// interpolate runs first; then the decoder's raster and CFA pattern go to the demosaic
		// worker.
		decoder.interpolate();
		if (isCancelled()) return null;
		setProgress(60);
		final DemosaicRasterWorker demosaicRasterWorker = new DemosaicRasterWorker(decoder.getRaster(), demosaicAlgorithm, decoder.getCfaPattern(), false);
		WorkerPools.demosaicPool.submit(demosaicRasterWorker);
		// Polling every 100 ms means a cancel of this task also stops the demosaic worker. An
		// interrupt during the sleep is ignored and the loop simply checks again.
		while (!demosaicRasterWorker.isDone()) {
			try {
				Thread.sleep(100);
			} catch(InterruptedException ignore) {}
			if (isCancelled()) {
				demosaicRasterWorker.cancel(true);
				return null;
			}
		}
		WritableRaster rawGreenInterpolated = null;
		try {
			rawGreenInterpolated = (WritableRaster) demosaicRasterWorker.get();
		} catch (InterruptedException e) {
			cancel(true);
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("DemosaicRaster"));
			cancel(true);
		} catch (CancellationException e) {
			cancel(true);
		}
		if (isCancelled()) return null;
		// This line is only reached when get succeeded, so the demosaiced raster replaces the
		// decoder's raster before color space selection and image building.
		decoder.setRaster(rawGreenInterpolated);
		if (isCancelled()) return null;
		if (isCancelled()) return null;
		setProgress(65);
		decoder.selectColorSpace();
		if (isCancelled()) return null;
		setProgress(66);
		decoder.createBufferedImage();
		if (isCancelled()) return null;
		setProgress(68);
		// This crop rectangle uses the true flag, unlike the false flag used for calibration.
		extraData[15] = decoder.getCropRect(demosaicAlgorithm, true);
		if (isCancelled()) return null;
		setProgress(69);
		extraData[1] = decoder.getOutputImage();
		// demosaicAlgorithm picks the crop by matching entries of TalbeVik.imageTypes. Indexes 5,
		// 7, 9 and 12 use copyScaleAndCrop with 0, and 6 uses it with 2. Indexes 8 and 13 use
		// copyResizedAndCrop with 1 and 2, and 11 uses copyAutoScaledAndCrop. Any other value
		// leaves extraData unchanged, and a null demosaicAlgorithm throws here.
		if ((demosaicAlgorithm.equals(TalbeVik.imageTypes[5])) | ((demosaicAlgorithm.equals(TalbeVik.imageTypes[7]))) | ((demosaicAlgorithm.equals(TalbeVik.imageTypes[9])))) extraData = ImageFrames.copyScaleAndCrop(extraData, 0);
		else if (demosaicAlgorithm.equals(TalbeVik.imageTypes[6])) extraData = ImageFrames.copyScaleAndCrop(extraData, 2);
		else if (demosaicAlgorithm.equals(TalbeVik.imageTypes[8])) extraData = ImageFrames.copyResizedAndCrop(extraData, 1, 2);
		else if (demosaicAlgorithm.equals(TalbeVik.imageTypes[11])) extraData = ImageFrames.copyAutoScaledAndCrop(extraData);
		else if (demosaicAlgorithm.equals(TalbeVik.imageTypes[12])) extraData = ImageFrames.copyScaleAndCrop(extraData, 0);
		else if (demosaicAlgorithm.equals(TalbeVik.imageTypes[13])) extraData = ImageFrames.copyResizedAndCrop(extraData, 1, 2);
		// Normalization against normalizationData[0] runs when that data exists. Otherwise the
		// background neutralizer runs if normalize is set, and with neither nothing changes. Both
		// map worker progress 0..100 onto 69..71; for example, 50 gives (int)(1.0 + 69) = 70.
		if (normalizationData != null) {
			final ImageNormalizer normalizeWorker = new ImageNormalizer(extraData, (Object[][]) normalizationData[0], frameIndex, normalizationMethod, normalize, false, null, null, 0, 0, 0.0);
			WorkerPools.normalizerPool.submit(normalizeWorker);
			while (!normalizeWorker.isDone()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// Here an interrupt during the sleep cancels the worker and returns null at
					// once, instead of waiting for a cancel check.
					normalizeWorker.cancel(true);
					return null;
				}
				setProgress((int)(normalizeWorker.getProgress()*0.02 + 69));
			}
			try {
				// The returned array replaces extraData, so every later slot read and write uses
				// it.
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
				setProgress((int)(worker.getProgress()*0.02 + 69));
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
		setProgress(71);
		// This branch runs only when demosaicAlgorithm equals imageTypes[0]. The hole-fix worker
		// is an inner instance of this decoder, started with execute rather than through a pool,
		// and its result replaces slot 1.
		if (demosaicAlgorithm.equals(TalbeVik.imageTypes[0])) {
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
			setProgress(72);
			// The CFA image is built only when bayerDrizzle is false; otherwise the hole-fixed image
			// stays in slot 1.
			if (!bayerDrizzle) {
				final CFAImageCreator worker = new CFAImageCreator((BufferedImage)extraData[1]);
				WorkerPools.cfaImagePool.submit(worker);
				while (!worker.isDone()) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						worker.cancel(true);
						return null;
					}
					setProgress((int)(worker.getProgress()*0.01 + 72));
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
			}
		}
		// Each of the four literal-string cases runs the hole fix through cfaHoleFixPool, mapping
		// its progress onto 70..72, and then crops. This case uses copyScaleAndCrop with 0; the
		// next three use copyResizedAndCrop with 1 and 2, copyScaleAndCrop with 2, and
		// copyAutoScaledAndCrop.
		if ((demosaicAlgorithm.equals("haSIINIIBayerDrizzleDemosaicString"))) {
			final CanonRawDecoder.CfaHoleFixWorker cfaFixxingWorker = decoder.new CfaHoleFixWorker((BufferedImage)extraData[1]);
			WorkerPools.cfaHoleFixPool.submit(cfaFixxingWorker);
			while (!cfaFixxingWorker.isDone()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					cfaFixxingWorker.cancel(true);
					return null;
				}
				setProgress((int)(cfaFixxingWorker.getProgress()*0.02 + 70));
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
			extraData = ImageFrames.copyScaleAndCrop(extraData, 0);
		}
		if ((demosaicAlgorithm.equals("OIIIBayerDrizzleDemosaicString"))) {
			final CanonRawDecoder.CfaHoleFixWorker cfaFixxingWorker = decoder.new CfaHoleFixWorker((BufferedImage)extraData[1]);
			WorkerPools.cfaHoleFixPool.submit(cfaFixxingWorker);
			while (!cfaFixxingWorker.isDone()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					cfaFixxingWorker.cancel(true);
					return null;
				}
				setProgress((int)(cfaFixxingWorker.getProgress()*0.02 + 70));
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
			extraData = ImageFrames.copyResizedAndCrop(extraData, 1, 2);			
		}
		if ((demosaicAlgorithm.equals("hBetaBayerDrizzleDemosaicString"))) {
			final CanonRawDecoder.CfaHoleFixWorker cfaFixxingWorker = decoder.new CfaHoleFixWorker((BufferedImage)extraData[1]);
			WorkerPools.cfaHoleFixPool.submit(cfaFixxingWorker);
			while (!cfaFixxingWorker.isDone()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					cfaFixxingWorker.cancel(true);
					return null;
				}
				setProgress((int)(cfaFixxingWorker.getProgress()*0.02 + 70));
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
			extraData = ImageFrames.copyScaleAndCrop(extraData, 2);			
		}
		if ((demosaicAlgorithm.equals("dualHaOIIIBayerDrizzleDemosaicString"))) {
			final CanonRawDecoder.CfaHoleFixWorker cfaFixxingWorker = decoder.new CfaHoleFixWorker((BufferedImage)extraData[1]);
			WorkerPools.cfaHoleFixPool.submit(cfaFixxingWorker);
			while (!cfaFixxingWorker.isDone()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					cfaFixxingWorker.cancel(true);
					return null;
				}
				setProgress((int)(cfaFixxingWorker.getProgress()*0.02 + 70));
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
			extraData = ImageFrames.copyAutoScaledAndCrop(extraData);			
		}
		if (isCancelled()) return null;
		setProgress(73);
		// The decoder is closed only after every CfaHoleFixWorker built from it has finished; a
		// close failure is ignored.
		try {
			decoder.close();
		} catch (java.io.IOException e) {}
		if (isCancelled()) return null;
		setProgress(75);
		// Registration runs only when applyRegistration is set and a table is given. Resampler
		// progress 0..100 maps to 75..99, so 100 gives 99, and 100 itself is set only after slot
		// 16 is written.
		if ((applyRegistration) & !(registrationTable == null)) {
			ResamplingWorker resamplingWorker = new ResamplingWorker(extraData, registrationTable, frameIndex, blendMode, resamplerName, drizzle, drizzleScale, dropShape, bayerDrizzle, pixelScale, blendEnabled, compositionType, compositionOperation, multiBandBlend, blendWeight, false, -1);
			WorkerPools.alignPool.submit(resamplingWorker);
			while (!resamplingWorker.isDone()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					resamplingWorker.cancel(true);
					return null;
				}
				setProgress((int)(resamplingWorker.getProgress()*0.24 + 75));
			}
			try {
				extraData = (Object[]) resamplingWorker.get();
			} catch (InterruptedException ex) {
				cancel(true);
			} catch (ExecutionException ex) {
				WorkerErrorDialog.showWorkerError(ex, new String("AlignAndResampler"));
				cancel(true);			
			} catch (CancellationException ex) {
				cancel(true);
			}
			if (isCancelled()) return null;
		}
		// Written after the last reassignment of extraData, so the source file lands in the array
		// that is returned.
		extraData[16] = file;
		setProgress(100);
		return extraData;
	}
	
	/**
	 * Background entry point; it returns loadData's array, or its null, unchanged.
	 */
	@Override
	public Object doInBackground() {
		return loadData();
	}
}
