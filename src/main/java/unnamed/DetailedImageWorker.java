/*
 * Reads one light frame, stretches it, optionally calibrates it and demosaics it on a pool thread.
 * Depending on demosaicAlgorithm it then rescales or resizes with crop, normalizes or neutralizes
 * the background, fills CFA holes and builds the CFA image, and finally resamples against a
 * registration table when alignment is on. loadData drives one ImageFileReader step by step and
 * hands heavier work to pooled tasks that it polls, checking its own cancel state between steps
 * and returning null once cancelled. frameData is the shared result array; several stages return a
 * replacement array, so each later step must use the latest frameData. Progress rises from 1 to
 * 100, and polled stages are mapped into small bands.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import unnamed.ImageFileReader.CFAHoleFixer;

/**
 * Loads a light frame, calibrates and demosaics it, then optionally normalizes and aligns it.
 */
final class DetailedImageWorker extends ImageLoaderTask
{

    // The settings under the names that loadData reads them by, taken from the inherited fields
    // that hold the callers' values.
    private boolean scaleDark;
    /**
     * Copied from bayerDrizzle. It skips CFAImageCreator in the demosaicTypes[0] path and is also
     * passed to ResamplingWorker.
     */
    private boolean keepRawCfa;
    /**
     * Copied from applyRegistration. Resampling runs only when this is set and registrationTable
     * is non-null.
     */
    private boolean alignFrames;
    private String biasImageType;
    private String badPixelMapImageType;
    private String darkImageType;
    private String flatImageType;
    private int referenceFrameIndex;
    private Object[] normalizationData;
    private String normalizationMethod;
    /**
     * This field and the blend, drizzle, resampler and composition settings below are used only as
     * ResamplingWorker arguments.
     */
    private String blendMode;
    private boolean neutralizeBackground;
    private boolean drizzle;
    private boolean blendEnabled;
    private double pixelScale;
    private double drizzleScale;
    private String resamplerName;
    private boolean multiBandBlend;
    private String dropShape;
    private String compositionType;
    private String compositionOperation;
    /**
     * Copied from autoStretch and passed only to LightFrameCalibrator. The inherited autoStretch
     * is still what applyStretch receives.
     */
    private boolean adaptivePedestal;
    private double blendWeight;
    /**
     * The result array, filled by index: 0 raw data, 1 working image, 2 Bayer pattern, 3 object
     * name, 15 stats, 16 source file, 17 to 22 header values, 23 a level from PowerUtil, and 42
     * the calibration curve.
     */
    private Object[] frameData;
    private double[] darkScaleFactors;
    /**
     * Kept separately so the alignment check can test it for null and ResamplingWorker can receive
     * it.
     */
    private Object[][][] registrationTable;

    public DetailedImageWorker(File file, double blackPoint, double whitePoint, double gamma, boolean autoStretch, String demosaicAlgorithm, String cfaPatternName, boolean forceCfa, boolean showProgress, boolean useDark, 
    						   File darkFile, String darkImageType, boolean useBadPixelMap, File badPixelMapFile, String badPixelMapImageType, boolean useBias, File biasFile, String biasImageType, boolean useFlat, File flatFile, 
    						   String flatImageType, boolean applyRegistration, Object registrationTable[][][], int frameIndex, Object normalizationData[], String normalizationMethod, String keywordF, boolean normalize, boolean drizzle, 
    						   boolean bayerDrizzle, double pixelScale, double drizzleScale, String dropShape, boolean multiBandBlend, String keywordH, String blendMode, String resamplerName, String compositionType, 
							   String compositionOperation, boolean blendEnabled, double blendWeight, String frameType, boolean scaleDark, double darkScaleFactors[], boolean flagO) {
    	super(file, blackPoint, whitePoint, gamma, autoStretch, demosaicAlgorithm, cfaPatternName, forceCfa, showProgress, useDark, darkFile, darkImageType, useBadPixelMap, badPixelMapFile, badPixelMapImageType,
    		      useBias, biasFile, biasImageType, useFlat, flatFile, flatImageType, applyRegistration, registrationTable, frameIndex,
    		      normalizationData, normalizationMethod, keywordF, normalize, drizzle, bayerDrizzle, pixelScale, drizzleScale,
    		      dropShape, multiBandBlend, keywordH, blendMode, resamplerName, compositionType, compositionOperation, blendEnabled, blendWeight, frameType, scaleDark, darkScaleFactors, flagO);
        this.scaleDark = scaleDark;
        this.keepRawCfa = bayerDrizzle;
        this.alignFrames = applyRegistration;
        this.biasImageType = biasImageType;
        this.badPixelMapImageType = badPixelMapImageType;
        this.darkImageType = darkImageType;
        this.flatImageType = flatImageType;
        this.referenceFrameIndex = frameIndex;
        this.normalizationData = normalizationData;
        this.normalizationMethod = normalizationMethod;
        this.blendMode = blendMode;
        this.neutralizeBackground = normalize;
        this.drizzle = drizzle;
        this.blendEnabled = blendEnabled;
        this.pixelScale = pixelScale;
        this.drizzleScale = drizzleScale;
        this.resamplerName = resamplerName;
        this.multiBandBlend = multiBandBlend;
        this.dropShape = dropShape;
        this.compositionType = compositionType;
        this.compositionOperation = compositionOperation;
        this.adaptivePedestal = autoStretch;
        this.blendWeight = blendWeight;
        // Aliases the inherited extraData array, which must be non-null with at least 24 slots, or
        // 43 when calibration runs with scaleDark.
        this.frameData = extraData;
        this.darkScaleFactors = darkScaleFactors;
        this.registrationTable = registrationTable;
    }

    @Override
    public Object[] loadData()
    {
        if(isCancelled())
        {
            return null;
        } else
        {
            // Slot 2 holds 1 until getBayerPattern overwrites it later in this method.
            frameData[2] = 1;
            setProgress(1);
            ImageFileReader imagefilereader = new ImageFileReader();
            try
            {
                imagefilereader.open(file);
            }
            catch(IOException e)
            {
                // No return follows here. The cancellation check right after returns null, so
                // readData never runs on a file that failed to open.
                WorkerErrorDialog.showWorkerError(new ExecutionException(e), new String("ImageFileReader"));
                cancel(true);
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
                // As with open, cancel(true) alone is enough, because the check below ends the
                // method.
                WorkerErrorDialog.showWorkerError(new ExecutionException(e), new String("ImageFileReader"));
                cancel(true);
            }
            if(isCancelled())
            {
                return null;
            }
            setProgress(10);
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
            setProgress(20);
            // Only this worker stretches. It uses the inherited blackPoint, whitePoint, gamma and
            // autoStretch, and does so before the flip and load mode are applied.
            imagefilereader.applyStretch(blackPoint, whitePoint, gamma, autoStretch);
            if(isCancelled())
            {
                return null;
            }
            setProgress(23);
            imagefilereader.applyFlip(false);
            if(isCancelled())
            {
                return null;
            }
            setProgress(25);
            try
            {
                // Unlike the open and read failures above, this failure returns null directly
                // after cancelling.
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
            setProgress(43);
            imagefilereader.normalizeHeader();
            if(isCancelled())
            {
                return null;
            }
            setProgress(45);
            // Stored before the calibrator receives frameData, so the calibrator sees this slot
            // already filled.
            frameData[23] = PowerUtil.power(2D, 16D) - 1.0D;
            // Non-short-circuit OR, so every operand is evaluated; any one flag true sends the
            // frame through LightFrameCalibrator.
            boolean needsCalibration = useBias | useDark | useFlat | useBadPixelMap;
            if(needsCalibration)
            {
                // Pre-calibration stats taken with false go only to the calibrator. The stats
                // stored in slot 15 are recomputed after demosaicing with true.
                int stats[] = imagefilereader.getStats(demosaicAlgorithm, false);
                imagefilereader.prepareBuffers();
                frameData[1] = imagefilereader.getCalibrated();
                // Slots 18 and 17 are cast to Double, so gain and exposure must have been stored
                // as Double values or null.
                LightFrameCalibrator lightframecalibrator = new LightFrameCalibrator(frameData, biasFile, biasImageType, darkFile, darkImageType, flatFile, flatImageType, badPixelMapFile, badPixelMapImageType, scaleDark, darkScaleFactors, demosaicAlgorithm, (Double)frameData[18], (Double)frameData[17], adaptivePedestal, stats);
                WorkerPools.calibrationPool.submit(lightframecalibrator);
                // Polls every 100 ms. Interrupts are ignored, and this task's cancellation stops
                // the wait and also cancels the calibrator.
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
                    // The result is discarded; get() only rethrows a calibrator failure or
                    // cancellation. The curve is read only with scaleDark.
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

                // Each catch above cancels this task, so the check below returns null before the
                // reader is pointed at a failed image.
                lightframecalibrator = null;
                if(isCancelled())
                {
                    return null;
                }
                // The reader continues from slot 1 as the calibrator left it, and pattern
                // application and demosaicing then work on that image.
                imagefilereader.setImage((BufferedImage)frameData[1]);
            }
            if(isCancelled())
            {
                return null;
            }
            setProgress(52);
            // Applies the pattern before getSamples is read for the demosaic task.
            imagefilereader.applyPattern();
            if(isCancelled())
            {
                return null;
            }
            setProgress(56);
            // Demosaicing takes the reader's samples and sensor info and returns a raster, not an
            // image.
            DemosaicRasterWorker demosaicrasterworker = new DemosaicRasterWorker(imagefilereader.getSamples(), demosaicAlgorithm, imagefilereader.getSensorInfo(), false);
            WorkerPools.demosaicPool.submit(demosaicrasterworker);
            while(!demosaicrasterworker.isDone()) 
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch(InterruptedException e) { }
                if(isCancelled())
                {
                    demosaicrasterworker.cancel(true);
                    demosaicrasterworker = null;
                    return null;
                }
            }
            // Stays null unless get succeeds. Every failure path cancels this task, so setRaster
            // is never reached with null.
            WritableRaster raster = null;
            try
            {
            	raster = (WritableRaster)demosaicrasterworker.get();
            }
            catch(InterruptedException e)
            {
                cancel(true);
            }
            catch(ExecutionException e)
            {
                WorkerErrorDialog.showWorkerError(e, new String("DemosaicRaster"));
                cancel(true);
            }
            catch(CancellationException e)
            {
                cancel(true);
            }
            demosaicrasterworker = null;
            if(isCancelled())
            {
                return null;
            }
           // Hands the demosaiced raster back to the reader, then drops the local reference.
           imagefilereader.setRaster(raster);
           raster = null;
            setProgress(61);
            // finishLoading and prepareBuffers must precede the stats and working image stored
            // next, which describe the demosaiced data.
            imagefilereader.finishLoading();
            if(isCancelled())
            {
                return null;
            }
            setProgress(63);
            imagefilereader.prepareBuffers();
            if(isCancelled())
            {
                return null;
            }
            setProgress(65);
            // Stats are taken with true here, unlike the false used before calibration.
            frameData[15] = imagefilereader.getStats(demosaicAlgorithm, true);
            if(isCancelled())
            {
                return null;
            }
            setProgress(67);
            frameData[1] = imagefilereader.getCalibrated();
            if(isCancelled())
            {
                return null;
            }
            setProgress(68);
            // Picks a rescale or resize with crop based on the position of demosaicAlgorithm in
            // demosaicTypes. Each branch replaces the whole frameData array, so later steps must
            // use the returned array and not any earlier reference. Types with no match keep their
            // frame unchanged.
            if(demosaicAlgorithm.equals(TalbeVik.demosaicTypes[5]) | demosaicAlgorithm.equals(TalbeVik.demosaicTypes[7]) | demosaicAlgorithm.equals(TalbeVik.demosaicTypes[9]))
            {
                // demosaicTypes indices 5, 7 and 9 share mode 0, and index 12 below uses it too.
                // The non-short-circuit OR evaluates all three equals calls.
                frameData = ImageFrames.copyScaleAndCrop(frameData, 0);
            } else
            if(demosaicAlgorithm.equals(TalbeVik.demosaicTypes[6]))
            {
                frameData = ImageFrames.copyScaleAndCrop(frameData, 2);
            } else
            if(demosaicAlgorithm.equals(TalbeVik.demosaicTypes[8]))
            {
                frameData = ImageFrames.copyResizedAndCrop(frameData, 1, 2);
            } else
            if(demosaicAlgorithm.equals(TalbeVik.demosaicTypes[11]))
            {
                frameData = ImageFrames.copyAutoScaledAndCrop(frameData);
            } else
            if(demosaicAlgorithm.equals(TalbeVik.demosaicTypes[12]))
            {
                frameData = ImageFrames.copyScaleAndCrop(frameData, 0);
            } else
            if(demosaicAlgorithm.equals(TalbeVik.demosaicTypes[13]))
            {
                frameData = ImageFrames.copyResizedAndCrop(frameData, 1, 2);
            }
            // Runs after the rescale or crop branch, so the normalizer receives the replaced array
            // when a branch matched. Element 0 of normalizationData must be an Object[][].
            if(normalizationData != null)
            {
                ImageNormalizer imagenormalizer = new ImageNormalizer(frameData, (Object[][])normalizationData[0], referenceFrameIndex, normalizationMethod, neutralizeBackground, false, null, null, 0, 0, 0.0D);
                WorkerPools.normalizerPool.submit(imagenormalizer);
                while(!imagenormalizer.isDone()) 
                {
                    try
                    {
                        Thread.sleep(50L);
                    }
                    catch(InterruptedException e)
                    {
                        // An interrupt here cancels the normalizer and returns null without
                        // cancelling this task.
                        imagenormalizer.cancel(true);
                        imagenormalizer = null;
                        return null;
                    }
                    // Maps progress into the 68 to 70 band. For example, a progress of 50 gives 50
                    // × 0.02 + 68 = 69.
                    setProgress((int)((double)imagenormalizer.getProgress() * 0.02D + 68D));
                }

                try
                {
                    // Replaces the whole array. If get throws, the old array stays, but the task
                    // is cancelled and returns null.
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
                        // Interrupts are ignored here, and only this task's cancellation ends the
                        // wait.
                        Thread.sleep(100L);
                    }
                    catch(InterruptedException e) { }
                    if(isCancelled())
                    {
                        backgroundneutralizer.cancel(true);
                        backgroundneutralizer = null;
                        return null;
                    }
                    setProgress((int)((double)backgroundneutralizer.getProgress() * 0.02D + 68D));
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
            setProgress(70);
            // Only demosaicTypes[0] gets hole filling and, unless keepRawCfa is set, the CFA
            // image. Other types skip both steps.
            if(demosaicAlgorithm.equals(TalbeVik.demosaicTypes[0]))
            {
                // CFAHoleFixer is an inner class bound to this reader, so it must be created while
                // the reader reference is still held.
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
                    // Maps progress into the 70 to 72 band. For example, a progress of 100 gives
                    // 72.
                    setProgress((int)((double)cfaholefixer.getProgress() * 0.02D + 70D));
                }
                try
                {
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
                setProgress(72);
                // With keepRawCfa set, the hole-filled image stays in slot 1 and goes on to
                // resampling unchanged.
                if(!keepRawCfa)
                {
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
                        // Maps progress into the 72 to 74 band.
                        setProgress((int)((double)cfaimagecreator.getProgress() * 0.02D + 72D));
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
                }
            }
            // These four comparisons test demosaicAlgorithm against fixed literals and not against
            // demosaicTypes entries. Each matching type gets hole filling followed by its own
            // rescale or resize with crop, and each reuses the 70 to 72 progress band.
            if(demosaicAlgorithm.equals("haSIINIIBayerDrizzleDemosaicString"))
            {
                // Each literal-matching block is a separate if, not an else-if, but a string
                // equals at most one literal, so at most one of these four blocks runs.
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
                    setProgress((int)((double)cfaholefixer.getProgress() * 0.02D + 70D));
                }
                try
                {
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
                // Resizes only after hole filling. The call returns a new array that replaces
                // frameData, so alignment receives the resized frame.
                frameData = ImageFrames.copyScaleAndCrop(frameData, 0);
            }
            if(demosaicAlgorithm.equals("OIIIBayerDrizzleDemosaicString"))
            {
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
                    setProgress((int)((double)cfaholefixer.getProgress() * 0.02D + 70D));
                }
                try
                {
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
                // Resize and crop with arguments 1 and 2 on the hole-filled frame, replacing the
                // array.
                frameData = ImageFrames.copyResizedAndCrop(frameData, 1, 2);
            }
            if(demosaicAlgorithm.equals("hBetaBayerDrizzleDemosaicString"))
            {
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
                    setProgress((int)((double)cfaholefixer.getProgress() * 0.02D + 70D));
                }
                try
                {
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
                // Rescale mode 2 on the hole-filled frame, replacing the array.
                frameData = ImageFrames.copyScaleAndCrop(frameData, 2);
            }
            if(demosaicAlgorithm.equals("dualHaOIIIBayerDrizzleDemosaicString"))
            {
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
                    setProgress((int)((double)cfaholefixer.getProgress() * 0.02D + 70D));
                }
                try
                {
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
                // Automatic scale and crop on the hole-filled frame, replacing the array.
                frameData = ImageFrames.copyAutoScaledAndCrop(frameData);
            }
            if(isCancelled())
            {
                return null;
            }
            setProgress(74);
            try
            {
                // A failed save is ignored and processing continues to alignment.
                imagefilereader.saveResults();
            }
            catch(IOException e) { }
            // Drops the reader before resampling, which works only from frameData.
            imagefilereader = null;
            // The short-circuit AND skips the whole stage when alignment is off, and also when
            // alignment is on but the table is null.
            if(alignFrames && registrationTable != null)
            {
                // The last two arguments are fixed at false and -1 for this worker. keepRawCfa
                // tells the resampler whether slot 1 still holds the hole-filled image instead of
                // the CFA image.
                ResamplingWorker resamplingworker = new ResamplingWorker(frameData, registrationTable, referenceFrameIndex, blendMode, resamplerName, drizzle, drizzleScale, dropShape, keepRawCfa, pixelScale, blendEnabled, compositionType, compositionOperation, multiBandBlend, blendWeight, false, -1);
                WorkerPools.alignPool.submit(resamplingworker);
                while(!resamplingworker.isDone()) 
                {
                    try
                    {
                        Thread.sleep(50L);
                    }
                    catch(InterruptedException e)
                    {
                        resamplingworker.cancel(true);
                        resamplingworker = null;
                        return null;
                    }
                    // Maps progress into the 75 to 99 band. For example, a progress of 50 gives 50
                    // × 0.24 + 75 = 87, and 100 gives 99.
                    setProgress((int)((double)resamplingworker.getProgress() * 0.24D + 75D));
                }
                try
                {
                    // The resampled array replaces frameData, so the source file below is written
                    // into the resampler's result.
                    frameData = (Object[])resamplingworker.get();
                }
                catch(InterruptedException e)
                {
                    cancel(true);
                }
                catch(ExecutionException e)
                {
                    WorkerErrorDialog.showWorkerError(e, new String("AlignAndResampler"));
                    cancel(true);
                }
                catch(CancellationException e)
                {
                    cancel(true);
                }
                resamplingworker = null;
                if(isCancelled())
                {
                    return null;
                }
            }
            // Stored last, after every stage that can replace the array, so the returned array
            // always carries its source file.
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
