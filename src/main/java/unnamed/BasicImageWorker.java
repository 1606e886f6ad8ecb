/*
 * Reads one light frame file into a shared result array, optionally calibrates it, then normalizes
 * or neutralizes its background when asked, fills CFA holes and builds the CFA image, returning
 * the array or null once cancelled. loadData drives a single ImageFileReader through a fixed
 * order: open, read data, headers, pattern detection, flip, load mode and header normalization,
 * then buffers, stats and the working image. Each heavier stage runs as a separate task submitted
 * to a pool in WorkerPools and polled until done, and this task's own cancel state is checked
 * between every pair of steps. frameData is the array every stage reads and writes, and stages
 * that return a new array replace it. doInBackground only runs loadData.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import unnamed.ImageFileReader.CFAHoleFixer;

/**
 * Loads a light frame, calibrates it, optionally normalizes it and builds the CFA image.
 */
final class BasicImageWorker extends ImageLoaderTask
{

    // The settings under the names that loadData reads them by, taken from the inherited fields
    // that hold the callers' values.
    private boolean scaleDark;
    private String biasImageType;
    private String badPixelMapImageType;
    private String darkImageType;
    private String flatImageType;
    /**
     * Copied from frameIndex and passed to ImageNormalizer.
     */
    private int referenceFrameIndex;
    private Object[] normalizationData;
    private String normalizationMethod;
    /**
     * Copied from normalize. It is passed to ImageNormalizer, and on its own it selects
     * BackgroundNeutralizer when normalizationData is null.
     */
    private boolean neutralizeBackground;
    /**
     * Copied from autoStretch and passed only to LightFrameCalibrator.
     */
    private boolean adaptivePedestal;
    /**
     * The result array that loadData fills by index: 0 raw data, 1 working image, 2 Bayer pattern,
     * 3 object name, 4 frame count, 15 stats, 16 source file, 17 to 22 exposure, gain,
     * temperature, date, filter and observer, 23 a level from PowerUtil, and 42 the calibration
     * curve.
     */
    private Object[] frameData;
    private double[] darkScaleFactors;

    /**
     * Passes every argument to ImageLoaderTask and keeps the subset that loadData needs. The
     * remaining arguments reach loadData only through inherited fields such as file, useDark or
     * cfaPatternName.
     */
    public BasicImageWorker(File file, double blackPoint, double whitePoint, double gamma, boolean autoStretch, String demosaicAlgorithm, String cfaPatternName, boolean forceCfa, boolean showProgress, boolean useDark, 
    						 File darkFile, String darkImageType, boolean useBadPixelMap, File badPixelMapFile, String badPixelMapImageType, boolean useBias, File biasFile, String biasImageType, boolean useFlat, File flatFile, 
							 String flatImageType, boolean applyRegistration, Object registrationTable[][][], int frameIndex, Object normalizationData[], String normalizationMethod, String keywordF, boolean normalize, boolean drizzle, 
   						 	 boolean bayerDrizzle, double pixelScale, double drizzleScale, String dropShape, boolean multiBandBlend, String keywordH, String blendMode, String resamplerName, String compositionType, 
							 String compositionOperation, boolean blendEnabled, double blendWeight, String frameType, boolean scaleDark, double darkScaleFactors[], boolean flagO) 
    {
    	super(file, blackPoint, whitePoint, gamma, autoStretch, demosaicAlgorithm, cfaPatternName, forceCfa, showProgress, useDark, darkFile, darkImageType, useBadPixelMap, badPixelMapFile, badPixelMapImageType,
  		        useBias, biasFile, biasImageType, useFlat, flatFile, flatImageType, applyRegistration, registrationTable, frameIndex,
  		        normalizationData, normalizationMethod, keywordF, normalize, drizzle, bayerDrizzle, pixelScale, drizzleScale,
  		        dropShape, multiBandBlend, keywordH, blendMode, resamplerName, compositionType, compositionOperation, blendEnabled, blendWeight, frameType, scaleDark, darkScaleFactors, flagO);
        this.scaleDark = scaleDark;
        this.biasImageType = biasImageType;
        this.badPixelMapImageType = badPixelMapImageType;
        this.darkImageType = darkImageType;
        this.flatImageType = flatImageType;
        this.referenceFrameIndex = frameIndex;
        this.normalizationData = normalizationData;
        this.normalizationMethod = normalizationMethod;
        this.neutralizeBackground = normalize;
        this.adaptivePedestal = autoStretch;
        // Aliases the inherited extraData array instead of copying it. That array must be non-null
        // with at least 24 slots, or 43 when calibration runs with scaleDark, because loadData
        // writes up to index 42.
        this.frameData = extraData;
        this.darkScaleFactors = darkScaleFactors;
    }

    /**
     * Progress rises in fixed steps from 1 to 100. The three polled stages map their sub-task
     * progress of 0 to 100 onto a 5-point band each: 80 to 85 for normalization or neutralization,
     * 85 to 90 for hole fixing and 90 to 95 for the CFA image.
     */
    @Override
    public Object[] loadData()
    {
        // Returns null at any stage once cancelled. IOExceptions during open, read and load mode
        // cancel the task; those during save are swallowed and processing continues.
        if(isCancelled())
        {
            return null;
        } else
        {
            setProgress(1);
            // One reader per call. It stays local, and everything it yields is copied into
            // frameData before it is released near the end.
            ImageFileReader imagefilereader = new ImageFileReader();
            try
            {
                imagefilereader.open(file);
            }
            catch(IOException e)
            {
                // Wraps the IOException in an ExecutionException so the same dialog used for
                // pooled-task failures can show it, labelled with the stage name.
                WorkerErrorDialog.showWorkerError(new ExecutionException(e), new String("ImageFileReader"));
                cancel(true);
                return null;
            }
            if(isCancelled())
            {
                return null;
            }
            setProgress(5);
            try
            {
                frameData[0] = imagefilereader.readData();
            }
            catch(IOException e)
            {
                WorkerErrorDialog.showWorkerError(new ExecutionException(e), new String("ImageFileReader"));
                cancel(true);
                return null;
            }
            if(isCancelled())
            {
                return null;
            }
            setProgress(5);
            // readHeaders runs before the six getters that copy header values into slots 17 to 22.
            // The calibrator later reads slots 17 and 18 from this array.
            imagefilereader.readHeaders();
            frameData[17] = imagefilereader.getExposure();
            frameData[18] = imagefilereader.getGain();
            frameData[19] = imagefilereader.getTemperature();
            frameData[20] = imagefilereader.getDate();
            frameData[21] = imagefilereader.getFilter();
            frameData[22] = imagefilereader.getObserver();
            if(isCancelled())
            {
                return null;
            }
            setProgress(13);
            frameData[3] = imagefilereader.getObjectName();
            if(isCancelled())
            {
                return null;
            }
            setProgress(15);
            frameData[2] = imagefilereader.getBayerPattern();
            if(isCancelled())
            {
                return null;
            }
            setProgress(17);
            imagefilereader.detectPattern();
            if(isCancelled())
            {
                return null;
            }
            setProgress(18);
            imagefilereader.applyFlip(false);
            frameData[4] = imagefilereader.getFrameCount();
            if(isCancelled())
            {
                return null;
            }
            setProgress(20);
            try
            {
                // cfaPatternName selects the reader's load mode. Failure here cancels the task
                // like an open or read failure does.
                imagefilereader.setLoadMode(cfaPatternName);
            }
            catch(IOException e)
            {
                WorkerErrorDialog.showWorkerError(new ExecutionException(e), new String("ImageFileReader"));
                cancel(true);
                return null;
            }
            if(isCancelled())
            {
                return null;
            }
            setProgress(50);
            imagefilereader.normalizeHeader();
            if(isCancelled())
            {
                return null;
            }
            setProgress(60);
            // Stored before the calibrator and the later stages receive frameData, so each of them
            // sees this slot already filled.
            frameData[23] = PowerUtil.power(2D, 16D) - 1.0D;
            // Same calibration trigger as the detailed worker. Any one of bias, dark, flat or
            // bad pixel map calls the calibrator, and the non-short-circuit OR evaluates all four.
            boolean needsCalibration = useBias | useDark | useFlat | useBadPixelMap;
            if(needsCalibration)
            {
                // These stats are taken with false before calibration and handed to the
                // calibrator. They are separate from the stats stored in slot 15 later.
                int stats[] = imagefilereader.getStats(demosaicAlgorithm, false);
                imagefilereader.prepareBuffers();
                // Seeds slot 1 with the reader's current image so the calibrator, which receives
                // the whole frameData array, has an image to work on.
                frameData[1] = imagefilereader.getCalibrated();
                // Slots 18 and 17 are cast to Double, so getGain and getExposure must have stored
                // Double values or null, or the cast throws ClassCastException.
                LightFrameCalibrator lightframecalibrator = new LightFrameCalibrator(frameData, biasFile, biasImageType, darkFile, darkImageType, flatFile, flatImageType, badPixelMapFile, badPixelMapImageType, scaleDark, darkScaleFactors, demosaicAlgorithm, (Double)frameData[18], (Double)frameData[17], adaptivePedestal, stats);
                WorkerPools.calibrationPool.submit(lightframecalibrator);
                // Polls every 100 ms. An interrupt during sleep is ignored and polling goes on, so
                // only this task's cancellation stops the wait, and that also cancels the
                // calibrator.
                while(!lightframecalibrator.isDone()) 
                {
                    try
                    {
                        Thread.sleep(100L);
                    }
                    catch(InterruptedException e) { }
                    if(isCancelled())
                    {
                        lightframecalibrator.cancel(true);
                        lightframecalibrator = null;
                        return null;
                    }
                }
                try
                {
                    // get() serves only to surface a failure or cancellation of the calibrator;
                    // its return value is discarded. The curve is collected only when scaleDark is
                    // set.
                    lightframecalibrator.get();
                    if(scaleDark)
                    {
                        frameData[42] = lightframecalibrator.getCurve();
                    }
                }
                catch(InterruptedException e)
                {
                    cancel(true);
                }
                catch(ExecutionException e)
                {
                    WorkerErrorDialog.showWorkerError(e, new String("LightFrameCalibration"));
                    cancel(true);
                }
                catch(CancellationException e)
                {
                    cancel(true);
                }
                // Any of the three catches above cancels this task, so the check below returns
                // null before a failed calibration can be used.
                lightframecalibrator = null;
                if(isCancelled())
                {
                    return null;
                }
                // Points the reader at whatever image slot 1 holds after the calibrator has
                // finished with the same array.
                imagefilereader.setImage((BufferedImage)frameData[1]);
            }
            
            if(isCancelled())
            {
                return null;
            }
            setProgress(75);
            // Runs on the image the reader now holds, which is the calibrated one when calibration
            // ran and the freshly loaded one otherwise.
            imagefilereader.prepareBuffers();
            if(isCancelled())
            {
                return null;
            }
            setProgress(77);
            frameData[15] = imagefilereader.getStats(demosaicAlgorithm, false);
            if(isCancelled())
            {
                return null;
            }
            setProgress(79);
            frameData[1] = imagefilereader.getCalibrated();
            if(isCancelled())
            {
                return null;
            } 
            setProgress(80);
            // Normalization and background neutralization are exclusive. When normalizationData is
            // present, its element 0 must be an Object[][], or the cast throws.
            if(normalizationData != null)
            {
                ImageNormalizer imagenormalizer = new ImageNormalizer(frameData, (Object[][])normalizationData[0], referenceFrameIndex, normalizationMethod, neutralizeBackground, false, null, null, 0, 0, 0.0D);
                WorkerPools.normalizerPool.submit(imagenormalizer);
                while(!imagenormalizer.isDone()) 
                {
                    try
                    {
                        // An interrupt here cancels the normalizer and returns null at once,
                        // without cancelling this task.
                        Thread.sleep(50L);
                    }
                    catch(InterruptedException e)
                    {
                        imagenormalizer.cancel(true);
                        imagenormalizer = null;
                        return null;
                    }
                    // Maps normalizer progress into the 80 to 85 band. For example, a progress of
                    // 40 gives 40 × 0.05 + 80 = 82.
                    setProgress((int)((double)imagenormalizer.getProgress() * 0.05D + 80D));
                }
                try
                {
                    // Replaces the whole array, so every later step works on the normalizer's
                    // result. If get throws, the old array stays, but the task is then cancelled
                    // and returns null.
                    frameData = (Object[])imagenormalizer.get();
                }
                catch(InterruptedException e)
                {
                    cancel(true);
                }
                catch(ExecutionException e)
                {
                    WorkerErrorDialog.showWorkerError(e, new String("ImageNormalizer"));
                    cancel(true);
                }
                catch(CancellationException e)
                {
                    cancel(true);
                }
                imagenormalizer = null;
                if(isCancelled())
                {
                    return null;
                }
            } else
            if(normalizationData == null & neutralizeBackground)
            {
                BackgroundNeutralizer backgroundneutralizer = new BackgroundNeutralizer(frameData);
                WorkerPools.backgroundPool.submit(backgroundneutralizer);
                while(!backgroundneutralizer.isDone()) 
                {
                    try
                    {
                        // Unlike the normalizer loop, an interrupt here is ignored, and only this
                        // task's cancellation ends the wait.
                        Thread.sleep(100L);
                    }
                    catch(InterruptedException e) { }
                    if(isCancelled())
                    {
                        backgroundneutralizer.cancel(true);
                        backgroundneutralizer = null;
                        return null;
                    }
                    setProgress((int)((double)backgroundneutralizer.getProgress() * 0.05D + 80D));
                }
                try
                {
                    frameData = (Object[])backgroundneutralizer.get();
                }
                catch(InterruptedException e)
                {
                    cancel(true);
                }
                catch(ExecutionException e)
                {
                    WorkerErrorDialog.showWorkerError(e, new String("BackgroundNeutralizerWorker"));
                    cancel(true);
                }
                catch(CancellationException e)
                {
                    cancel(true);
                }
                backgroundneutralizer = null;
                if(isCancelled())
                {
                    return null;
                }
            }
            if(isCancelled())
            {
                return null;
            }
            setProgress(85);
            // CFAHoleFixer is an inner class bound to this reader instance, so it must be created
            // before the reader reference is dropped below.
            CFAHoleFixer cfaholefixer = imagefilereader.new CFAHoleFixer((BufferedImage)frameData[1]);
            WorkerPools.cfaHoleFixerPool.submit(cfaholefixer);
            while(!cfaholefixer.isDone()) 
            {
                try
                {
                    Thread.sleep(50L);
                }
                catch(InterruptedException e)
                {
                    cfaholefixer.cancel(true);
                    cfaholefixer = null;
                    return null;
                }
                setProgress((int)((double)cfaholefixer.getProgress() * 0.05D + 85D));
            }
            try
            {
                // The hole-fixed image replaces slot 1, and the CFA image creator below is built
                // from it.
                frameData[1] = cfaholefixer.get();
            }
            catch(InterruptedException e)
            {
                cancel(true);
            }
            catch(ExecutionException e)
            {
                WorkerErrorDialog.showWorkerError(e, new String("CFAHoleFixxerStarter"));
                cancel(true);
            }
            catch(CancellationException e)
            {
                cancel(true);
            }
            cfaholefixer = null;
            if(isCancelled())
            {
                return null;
            }
            setProgress(90);
            CFAImageCreator cfaimagecreator = new CFAImageCreator((BufferedImage)frameData[1]);
            WorkerPools.cfaImagePool.submit(cfaimagecreator);
            while(!cfaimagecreator.isDone()) 
            {
                try
                {
                    Thread.sleep(50L);
                }
                catch(InterruptedException e)
                {
                    cfaimagecreator.cancel(true);
                    cfaimagecreator = null;
                    return null;
                }
                // Maps creator progress into the 90 to 95 band. For example, a progress of 100
                // gives 95, matching the fixed step that follows.
                setProgress((int)((double)cfaimagecreator.getProgress() * 0.05D + 90D));
            }
            try
            {
                frameData[1] = cfaimagecreator.get();
            }
            catch(InterruptedException e)
            {
                cancel(true);
            }
            catch(ExecutionException e)
            {
                WorkerErrorDialog.showWorkerError(e, new String("CFAImageCreator"));
                cancel(true);
            }
            catch(CancellationException e)
            {
                cancel(true);
            }
            cfaimagecreator = null;
            if(isCancelled())
            {
                return null;
            }
            setProgress(95);
            try
            {
                imagefilereader.saveResults();
            }
            catch(IOException e) { }
            // Drops the reader once its last call, saveResults, has run; all further work uses
            // frameData only.
            imagefilereader = null;
            // Stored after every stage that can replace the array, so the returned array always
            // carries its source file.
            frameData[16] = file;
            setProgress(100);
            return frameData;
        }
    }

    @Override
	public Object doInBackground() {
		return loadData();
	}
}
