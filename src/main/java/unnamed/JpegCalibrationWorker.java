/*
 * Loads one JPEG frame into a shared Object array and passes that array through a chain of
 * processing stages, most of them tasks submitted to pools held by WorkerRegistry and polled until
 * they finish. The array's slots carry state between stages: 0 the reader header, 1 the working
 * image, 2 a type code, 3 the colour mode, 15 margins or calibration metadata, 16 the source file,
 * 17 to 22 camera metadata, 23 the maximum pixel value and 42 a dark-scaling curve. Colour frames
 * are calibrated, channel-multiplied, normalized or background-neutralized, then resampled when
 * registration is requested. Single-band frames with forceCfa on are first spread into an RGB
 * raster by CFA position, then calibrated, multiplied, de-Bayered, cropped, rescaled, normalized,
 * hole-fixed and registered. A cancellation seen between stages makes loadData return null rather
 * than a partial array.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Loads a JPEG frame and runs it through light frame calibration, channel
 * multipliers, normalization or background neutralization and alignment.
 * Single-band frames are treated as CFA data and are de-Bayered first.
 */
final class JpegCalibrationWorker extends ImageLoaderTask {

    // The settings under the names that loadData reads them by, taken from the inherited fields
    // that hold the callers' values.
    private double gamma;
    /**
     * Together with useBias, useFlat and the inherited useDark, this flag decides whether
     * LightFrameCalibrator runs at all on either path.
     */
    private boolean useBadPixelMap;
    private File biasFile;
    private String biasImageType;
    private boolean useBias;
    private File badPixelMapFile;
    private String badPixelMapImageType;
    private File darkFile;
    private String darkImageType;
    /**
     * One of the four flags tested with non-short-circuit OR before calibration; since all four
     * are plain booleans, the result matches a short-circuit test.
     */
    private boolean useFlat;
    private File flatFile;
    private String flatImageType;
    /**
     * Registration runs only when this is true and the inherited registrationTable is non-null.
     */
    private boolean applyRegistration;
    private double drizzleScale;
    private String dropShape;
    private boolean blendEnabled;
    private String compositionType;
    private String compositionOperation;
    /**
     * Passed twice to ResamplingWorker, and on the mosaic path a true value skips CFAImageCreator,
     * leaving the hole-fixed image in slot 1.
     */
    private boolean multiBandBlend;
    private double blendWeight;
    /**
     * Handed to LightFrameCalibrator and also read by loadData to decide whether the calibrator's
     * curve is copied into slot 42.
     */
    private boolean scaleDark;
    private double pixelScale;
    /**
     * Starts as the inherited extraData array and is written in place until the normalizer,
     * neutralizer, resampler or an ImageFrames helper returns a new array, after which every later
     * slot write goes into that returned array.
     */
    private Object[] sharedData;
    /**
     * Read only on the mosaic path, where it selects the CFA band map and the pattern string given
     * to the demosaic and hole-fixing workers.
     */
    private String cfaPatternName;
    /**
     * Passed unchanged to both ImageNormalizer and ResamplingWorker, so both stages see the same
     * frame position.
     */
    private int frameIndex;
    private String normalizationMethod;
    private String blendMode;
    private String resamplerName;
    /**
     * Forwarded to ResamplingWorker; the drizzle-specific handling on the mosaic path is chosen by
     * demosaicAlgorithm strings instead.
     */
    private boolean drizzle;

    /**
     * Delegates all parameters directly to the superclass.
     */
    public JpegCalibrationWorker(File file, double blackPoint, double whitePoint,
                                 double gamma, boolean autoStretch, String demosaicAlgorithm, String cfaPatternName,
                                 boolean forceCfa, boolean showProgress, boolean useDark, File darkFile,
                                 String darkImageType, boolean useBadPixelMap, File badPixelMapFile,
                                 String badPixelMapImageType, boolean useBias, File biasFile,
                                 String biasImageType, boolean useFlat, File flatFile,
                                 String flatImageType, boolean applyRegistration, Object[][][] registrationTable,
                                 int frameIndex, Object[] normalizationData, String normalizationMethod, String keywordF, boolean normalize,
                                 boolean drizzle, boolean bayerDrizzle, double pixelScale, double drizzleScale,
                                 String dropShape, boolean multiBandBlend, String keywordH, String blendMode,
                                 String resamplerName, String compositionType, String compositionOperation, boolean blendEnabled,
                                 double blendWeight, String frameType, boolean scaleDark, double[] darkScaleFactors,
                                 boolean flagO) {

        // Delegate to superclass.
        super(file, blackPoint, whitePoint, gamma, autoStretch, demosaicAlgorithm,
                cfaPatternName, forceCfa, showProgress, useDark, darkFile, darkImageType,
                useBadPixelMap, badPixelMapFile, badPixelMapImageType, useBias,
                biasFile, biasImageType, useFlat, flatFile, flatImageType,
                applyRegistration, registrationTable, frameIndex, normalizationData,
                normalizationMethod, keywordF, normalize, drizzle, bayerDrizzle, pixelScale,
                drizzleScale, dropShape, multiBandBlend, keywordH,
                blendMode, resamplerName, compositionType, compositionOperation,
                blendEnabled, blendWeight, frameType, scaleDark, darkScaleFactors,
                flagO);
        // Copies the parameters into this class's own fields; loadData reads these, while values
        // such as file, forceCfa, useDark, normalize, bayerDrizzle, normalizationData and
        // registrationTable come from inherited fields set by the superclass constructor.
        this.gamma = gamma;
        this.useBadPixelMap = useBadPixelMap;
        this.biasFile = biasFile;
        this.biasImageType = biasImageType;
        this.useBias = useBias;
        this.badPixelMapFile = badPixelMapFile;
        this.badPixelMapImageType = badPixelMapImageType;
        this.darkFile = darkFile;
        this.darkImageType = darkImageType;
        this.useFlat = useFlat;
        this.flatFile = flatFile;
        this.flatImageType = flatImageType;
        this.applyRegistration = applyRegistration;
        this.drizzleScale = drizzleScale;
        this.dropShape = dropShape;
        this.blendEnabled = blendEnabled;
        this.compositionType = compositionType;
        this.compositionOperation = compositionOperation;
        this.multiBandBlend = multiBandBlend;
        this.blendWeight = blendWeight;
        this.scaleDark = scaleDark;
        this.pixelScale = pixelScale;
        // sharedData aliases the inherited extraData array, so slot writes in loadData are visible
        // through that array until a stage replaces the reference. Slot 23 is always written and
        // slot 42 is written after calibration with scaleDark, so a shorter array throws
        // ArrayIndexOutOfBoundsException.
        this.sharedData = extraData;
        this.cfaPatternName = cfaPatternName;
        this.frameIndex = frameIndex;
        this.normalizationMethod = normalizationMethod;
        this.blendMode = blendMode;
        this.resamplerName = resamplerName;
        this.drizzle = drizzle;
    }


    /**
     * Reads the JPEG file and its metadata into the shared data array, then
     * calibrates, applies channel multipliers, normalizes and optionally
     * aligns the image. Single-band frames are de-Bayered and cropped on the way.
     *
     * @return Processed image data, or null if cancelled.
     */
    @Override
    public Object[] loadData() {
        // Progress rises from 5 through stage-specific values to 100 at the end; every isCancelled
        // check returns null so the caller never receives a half-processed array.
        setProgress(5);
        if (isCancelled()) return null;
        BufferedImage previewImage;

        // Default type code 1, replaced below only when the file reader reports a non-zero code.
        sharedData[2] = 1;
        previewImage = null;
        ImageInfo imageInfo = null;

        setProgress(10);
        if (isCancelled()) return null;

        //load frame
        ImageFileReader loader = new ImageFileReader(file);
        // The reader's header becomes slot 0 and the reader reference is dropped right after,
        // since only the header and type code are kept.
        sharedData[0] = loader.header;
        if (loader.typeCode != 0) {
            sharedData[2] = loader.typeCode;
        }
        loader = null;

        //metadata
        imageInfo = new ImageInfo();
        // Metadata is read from the same file a second time, through ImageInfo, to fill the camera
        // slots and the preview image.
        imageInfo.loadImage(file, "JPEG image");
        // Slots 17 and 18 are later cast to Double and passed to LightFrameCalibrator, so they
        // must hold Double values (or null) for those casts to succeed.
        sharedData[17] = imageInfo.getIso();
        sharedData[18] = imageInfo.getExposureTime();
        sharedData[19] = imageInfo.getCameraModel();
        sharedData[20] = imageInfo.getDateTaken();
        sharedData[21] = imageInfo.getDimensions();
        sharedData[22] = imageInfo.getCfaPresence();
        // Slot 1 holds the image that every later stage reads and most stages replace; loading it
        // here is what makes bandCount and maxPixelValue below possible.
        sharedData[1] = imageInfo.getPreview();
        // clear is called before the reference is dropped, so ImageInfo can release whatever it
        // holds once the needed values are copied out.
        imageInfo.clear();
        imageInfo = null;

        // A null preview in slot 1 makes getRaster throw NullPointerException here, before any
        // processing starts.
        previewImage = (BufferedImage) sharedData[1];
        final int bandCount = previewImage.getRaster().getNumBands();
        // maxPixelValue reads the array after slot 1 is set, and its result is kept in slot 23 for
        // later stages.
        final double maxValue = Statistics.maxPixelValue(sharedData);
        sharedData[23] = maxValue;

        // The two conditions are exact complements, so exactly one branch runs. Multi-band frames,
        // and any frame when forceCfa is off, take the colour path. Only a single-band frame with
        // forceCfa on is treated as mosaic data.
        if (!forceCfa | bandCount > 1) {

            //=== Stage 1: Apply Calibration ===
            int[] metadata = new int[]{0, 0, 0, 0};
            // Calibration is skipped entirely when all four flags are false, leaving the metadata
            // array all zeros when it is stored in slot 15.
            if (useBias | useDark | useFlat | useBadPixelMap ) {
                // The last argument takes the same place that the crop margins take on the mosaic
                // path; here no cropping happens, so all four entries are zero.
                LightFrameCalibrator lightFrameCalibration = new LightFrameCalibrator(sharedData, biasFile, biasImageType,
                        darkFile, darkImageType, flatFile, flatImageType, badPixelMapFile, badPixelMapImageType, scaleDark, this.darkScaleFactors,
                        this.demosaicAlgorithm, (Double) sharedData[18], (Double) sharedData[17], bayerDrizzle, metadata);
                // The task is submitted rather than called directly, and this thread polls every
                // 100 ms so a cancellation of this loader can be passed on with cancel(true) to
                // the calibrator.
                WorkerRegistry.lightCalibrationPool.submit(lightFrameCalibration);
                boolean finished = false;
                while (!finished) {
                    if (!lightFrameCalibration.isDone()) {
                        try {
                            // An interrupt during the sleep is swallowed; the loop leaves early
                            // only through the isCancelled test that follows.
                            Thread.sleep(100);
                        } catch (InterruptedException ignore) {
                        }
                        if (this.isCancelled()) {
                            lightFrameCalibration.cancel(true);
                            lightFrameCalibration = null;
                            return null;
                        }
                    } else {
                        finished = true;
                    }
                }
                try {
                    // get returns at once because isDone was already true, and it rethrows any
                    // failure inside the calibrator as ExecutionException.
                    lightFrameCalibration.get();
                    // The curve is stored in slot 42 only when scaleDark is set; otherwise slot 42
                    // keeps whatever it held.
                    if (scaleDark) sharedData[42] = lightFrameCalibration.getCurve();
                } catch (InterruptedException ignore) {
                    // Each failure path cancels this task itself, so the isCancelled check after
                    // the try block returns null whichever exception occurred.
                    cancel(true);
                } catch (ExecutionException exc) {
                    // The dialog is labelled with the stage name so the user can tell which stage
                    // failed.
                    WorkerErrorDialog.showWorkerError(exc, new String("LightFrameCalibration"));
                    cancel(true);
                } catch (CancellationException ig) {
                    cancel(true);
                }
                lightFrameCalibration = null;
                if (this.isCancelled()) {
                    return null;
                }
            }

            // Channel multipliers run on every colour frame, whether or not calibration ran;
            // whitePoint fills both the third and fourth arguments.
            MultiplyChannelsWorker channelMultWorker = new MultiplyChannelsWorker(sharedData, blackPoint, whitePoint, whitePoint, gamma);
            WorkerRegistry.channelPool.submit(channelMultWorker);
            boolean finished = false;
            while (!finished) {
                if (!channelMultWorker.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignore) {
                    }
                    if (this.isCancelled()) {
                        channelMultWorker.cancel(true);
                        channelMultWorker = null;
                        return null;
                    }
                } else {
                    finished = true;
                }
            }
            try {
                // The worker's return value is not kept, so sharedData remains the same array
                // reference after this stage.
                channelMultWorker.get();

            } catch (InterruptedException ignore) {
                cancel(true);
            } catch (ExecutionException exc) {
                WorkerErrorDialog.showWorkerError(exc, new String("ImageObjectApplyChannelMultiplerWorker"));
                cancel(true);
            } catch (CancellationException ig) {
                cancel(true);
            }
            channelMultWorker = null;
            if (this.isCancelled()) {
                return null;
            }

            if (this.isCancelled()) return null;

            // 65 marks the end of calibration and channel multipliers; normalization then reports
            // in the 65 to 72 range.
            setProgress(65);

            // On the colour path slot 15 receives the zero-margin array that was passed to the
            // calibrator.
            sharedData[15] = metadata;
            metadata = null;

            //=== Stage 2: Normalize Image ===

            if (normalizationData != null) {

                // When normalizationData is present, normalization uses its first element. Background
                // neutralization below is the fallback used only when there is no header data and
                // normalize is set.
                ImageNormalizer imageNormalizer = new ImageNormalizer(sharedData, (Object[][]) normalizationData[0], frameIndex, normalizationMethod, normalize, false, null, null, 0,0,0.0);
                // Only the first element of normalizationData is used, cast to a two-dimensional
                // Object array.
                WorkerRegistry.normalizerPool.submit(imageNormalizer);
                // Unlike the calibration loop, this loop never checks isCancelled; it ends early
                // only when the sleep is interrupted, which cancels the normalizer and returns
                // null.
                while (!imageNormalizer.isDone()) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        imageNormalizer.cancel(true);
                        imageNormalizer = null;
                        return null;
                    }
                    // Maps the normalizer's progress onto 65 to 72: a sub-progress of 50 gives
                    // (int) 68.5 = 68 and 100 gives 72.
                    setProgress((int) (65 + 0.07 * imageNormalizer.getProgress()));
                }
                try {

                    // The normalizer's returned array replaces sharedData, so later writes such as
                    // slot 16 land in the new array, not in extraData.
                    sharedData = (Object[]) imageNormalizer.get();
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException exc) {
                    WorkerErrorDialog.showWorkerError(exc, new String("ImageNormalizer"));
                    cancel(true);
                } catch (CancellationException ig) {
                    cancel(true);
                }
                imageNormalizer = null;
                if (this.isCancelled()) return null;

            } else if (normalizationData == null & normalize) {    //algorithmic background neutralisation
                BackgroundNeutralizer backgroundNeutralizer = new BackgroundNeutralizer(sharedData);
                WorkerRegistry.backgroundPool.submit(backgroundNeutralizer);
                while (!backgroundNeutralizer.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignore) {
                    }
                    if (this.isCancelled()) {
                        backgroundNeutralizer.cancel(true);
                        backgroundNeutralizer = null;
                        return null;
                    }
                    // Uses the same 65 to 72 mapping as the normalizer, since only one of the two
                    // runs.
                    setProgress((int) (65 + 0.07 * backgroundNeutralizer.getProgress()));
                }
                try {
                    // As with the normalizer, the neutralizer's returned array becomes the new
                    // sharedData.
                    sharedData = (Object[]) backgroundNeutralizer.get();
                } catch (InterruptedException ig) {
                    cancel(true);
                } catch (ExecutionException exc) {
                    WorkerErrorDialog.showWorkerError(exc, new String("BackgroundNeutralizerWorker"));
                    cancel(true);
                } catch (CancellationException ig) {
                    cancel(true);
                }
                backgroundNeutralizer = null;
                if (this.isCancelled()) return null;
            }

            //=== Stage 3: Registration & Alignment ===

            if (this.isCancelled()) return null;

            // 73 marks the start of registration; resampling progress then reports from 75 upward.
            setProgress(73);

            // Both the flag and a non-null table are needed; otherwise the frame is returned
            // unaligned.
            if (this.applyRegistration && registrationTable != null) {
                // The resampler gets the whole shared array plus the blend, drizzle and
                // composition settings, and its returned array replaces sharedData.
                ResamplingWorker resamplingWorker = new ResamplingWorker(sharedData, registrationTable, frameIndex, blendMode, resamplerName, drizzle, drizzleScale, dropShape, multiBandBlend, pixelScale, blendEnabled, compositionType, compositionOperation, multiBandBlend, blendWeight, false, -1);
                WorkerRegistry.alignPool.submit(resamplingWorker);
                // Same interrupt-only exit as the normalizer loop: an interrupted sleep cancels
                // the resampler and returns null.
                while (!resamplingWorker.isDone()) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        resamplingWorker.cancel(true);
                        resamplingWorker = null;
                        return null;
                    }
                    // Maps resampler progress onto 75 to 99, so a sub-progress of 100 gives (int)
                    // 99.0 = 99 before the final setProgress(100).
                    setProgress((int) (75 + 0.24 * resamplingWorker.getProgress()));
                }
                try {
                    sharedData = (Object[]) resamplingWorker.get();
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException exc) {
                    WorkerErrorDialog.showWorkerError(exc, new String("AlignAndResampler"));
                    cancel(true);
                } catch (CancellationException ig) {
                    cancel(true);
                }
                resamplingWorker = null;
                if (this.isCancelled()) return null;
            }

        } else if (forceCfa & bandCount == 1) {

            //=== Stage 1: CFA Demosaicing ===

            previewImage = null;
            // cfaPattern is the string later given to DemosaicRasterWorker and CfaHoleFixer, and
            // it is only changed together with cfaMap so the two always describe the same layout.
            String cfaPattern = "RGGB";
            // Bands are numbered 0 = R, 1 = G, 2 = B, and the four entries follow the 2x2 tile in
            // reading order. If cfaPatternName matches none of the four names, the RGGB defaults stay
            // in effect. A null cfaPatternName throws NullPointerException at the first equals.
            int[] cfaMap = new int[]{0, 1, 1, 2}; //RGB

            if (cfaPatternName.equals("RGGB")) {
                cfaMap = new int[]{0, 1, 1, 2};
                cfaPattern = "RGGB";
            } else if (cfaPatternName.equals("GBRG")) {
                // Worked example for GBRG: the top row reads G then B and the bottom row R then G,
                // so tile indices 0 to 3 map to bands 1, 2, 0 and 1.
                cfaMap = new int[]{1, 2, 0, 1};
                cfaPattern = "GBRG";
            } else if (cfaPatternName.equals("BGGR")) {
                cfaMap = new int[]{2, 1, 1, 0};
                cfaPattern = "BGGR";
            } else if (cfaPatternName.equals("GRBG")) {
                cfaMap = new int[]{1, 0, 2, 1};
                cfaPattern = "GRBG";
            }
            int guessArrayDim = 0;

            // Both dimensions come from the single-band preview in slot 1, before it is replaced
            // by the RGB image below.
            int guessWidth = ((BufferedImage) sharedData[1]).getWidth();
            int guessHeight = ((BufferedImage) sharedData[1]).getHeight();

            // Ensure everything has an even dimension (crops the excess row/column)
            if ((guessWidth & 1) != 0) {
                guessWidth--;
            }
            if ((guessHeight & 1) != 0) {
                guessHeight--;
            }

            // One RGB pixel per mosaic sample: planeSize counts pixels, and the short array holds
            // three samples for each.
            int planeSize = guessWidth * guessHeight;
            int[] bandOffsets = new int[]{0, 1, 2};

            // With three interleaved bands, pixelStride is 3 and scanlineStride is 3 times the
            // width, for example 12000 for a width of 4000.
            int pixelStride = bandOffsets.length;
            int scanlineStride = pixelStride * guessWidth;
            // The array starts at zero, and the loop fills only one of the three bands per pixel,
            // so the other two stay zero until de-Bayering.
            short[] demosaicData = new short[planeSize * pixelStride];
            // place each mosaic sample into the RGB band given by its CFA position
            for (int y = 0; y < guessHeight; y++) {
                for (int x = 0; x < guessWidth; x++) {

                    int maxPos = x + guessWidth * y;

                    // The index picks the pixel, then the band from cfaMap at 2 * (y % 2) + x % 2.
                    // For x = 3, y = 1, width 4000 and RGGB this is 12000 + 9 + cfaMap[3] = 12011,
                    // the blue sample. The cast to short keeps the low 16 bits, which the unsigned
                    // buffer reads back as 0 to 65535.
                    demosaicData[y * scanlineStride + x * pixelStride + cfaMap[2 * (y % 2) + x % 2]] = (short) ((BufferedImage) sharedData[1]).getRaster().getSample(x, y, 0);

                    // Cancellation is checked once per pixel, so a cancel stops the scatter loop
                    // promptly even on large frames.
                    if (this.isCancelled()) {
                        return null;
                    }
                    setProgress((int) (maxPos / planeSize * 40.0 + 25.0));

                }
            }

            DataBufferUShort demosaicedBuffer = new DataBufferUShort(demosaicData, planeSize);
            // The sample model reads the short array as interleaved unsigned RGB with bands at
            // offsets 0, 1 and 2, matching the layout the loop wrote.
            WritableRaster demosaicToRaster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, guessWidth, guessHeight, pixelStride, scanlineStride, bandOffsets), demosaicedBuffer, null);
            // Slot 1 now holds an RGB image built from the scattered raster, and slot 3 records
            // that colour mode for later stages.
            sharedData[1] = ImageFactory.rgbImageFromRaster(demosaicToRaster);
            sharedData[3] = "RGB";

            if (this.isCancelled()) return null;

            setProgress(45);

            // crop margins
            int left = 0;
            int right = 0;
            int top = 0;
            int bottom = 0;
            // A null demosaicAlgorithm throws NullPointerException here; every later type test on
            // this path calls equals on it as well.
            if (!demosaicAlgorithm.equals(TalbeVik.imageTypes[0])) {
                left = TalbeVik.defaultMargins[0];
                right = TalbeVik.defaultMargins[1];
                top = TalbeVik.defaultMargins[2];
                bottom = TalbeVik.defaultMargins[3];
            } else {
                if (this.demosaicAlgorithm.equals(TalbeVik.imageTypes[4])) {
                    // Integer division halves each default margin on this branch, so a margin of
                    // 10 becomes 5 and a margin of 7 becomes 3.
                    left = TalbeVik.defaultMargins[0] / 2;
                    right = TalbeVik.defaultMargins[1] / 2;
                    top = TalbeVik.defaultMargins[2] / 2;
                    bottom = TalbeVik.defaultMargins[3] / 2;

                } else {
                    left = TalbeVik.defaultMargins[0];
                    right = TalbeVik.defaultMargins[1];
                    top = TalbeVik.defaultMargins[2];
                    bottom = TalbeVik.defaultMargins[3];
                }
            }
            // The order left, right, top, bottom is the order the calibrator receives and slot 15
            // stores.
            int[] margins = new int[]{left, right, top, bottom};

            //=== Calibration ===
            if (useBias | useDark | useFlat | useBadPixelMap) {
                // Unlike the colour path, the calibrator here receives the real crop margins
                // instead of the all-zero array.
                LightFrameCalibrator lightFrameCalibration = new LightFrameCalibrator(sharedData, biasFile, biasImageType, darkFile, darkImageType, flatFile, flatImageType, badPixelMapFile, badPixelMapImageType, scaleDark, this.darkScaleFactors, this.demosaicAlgorithm, (Double) sharedData[18], (Double) sharedData[17], bayerDrizzle, margins);
                WorkerRegistry.lightCalibrationPool.submit(lightFrameCalibration);
                boolean finished = false;
                while (!finished) {
                    if (!lightFrameCalibration.isDone()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ignore) {
                        }
                        if (this.isCancelled()) {
                            lightFrameCalibration.cancel(true);
                            lightFrameCalibration = null;
                            return null;
                        }
                    } else {
                        finished = true;
                    }
                }
                try {
                    lightFrameCalibration.get();
                    if (scaleDark) sharedData[42] = lightFrameCalibration.getCurve();
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException exc) {
                    WorkerErrorDialog.showWorkerError(exc, new String("LightFrameCalibration"));
                    cancel(true);
                } catch (CancellationException ig) {
                    cancel(true);
                }
                lightFrameCalibration = null;
                if (this.isCancelled()) {
                    return null;
                }
            }

            //=== Channel multipliers ===

            MultiplyChannelsWorker channelMultWorker = new MultiplyChannelsWorker(sharedData, blackPoint, whitePoint, whitePoint, gamma);
            WorkerRegistry.channelPool.submit(channelMultWorker);
            boolean finished = false;
            while (!finished) {
                if (!channelMultWorker.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignore) {
                    }
                    if (this.isCancelled()) {
                        channelMultWorker.cancel(true);
                        channelMultWorker = null;
                        return null;
                    }
                } else {
                    finished = true;
                }
            }
            try {

                channelMultWorker.get();
            } catch (InterruptedException ignore) {
                cancel(true);
            } catch (ExecutionException exc) {
                WorkerErrorDialog.showWorkerError(exc, new String("ImageObjectApplyChannelMultiplerWorker"));
                cancel(true);
            } catch (CancellationException ig) {
                cancel(true);
            }
            channelMultWorker = null;
            if (this.isCancelled()) {
                return null;
            }

            // 65 marks the end of calibration and channel multipliers on this path; cropping then
            // reports 70.
            setProgress(65);
            if (this.isCancelled()) return null;

            //=== De-Bayer ===
            DemosaicRasterWorker demosaic = new DemosaicRasterWorker(demosaicToRaster, demosaicAlgorithm, cfaPattern, false);
            WorkerRegistry.demosaicPool.submit(demosaic);
            finished = false;
            while (!finished) {
                if (!demosaic.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignore) {
                    }
                    if (this.isCancelled()) {
                        demosaic.cancel(true);
                        demosaic = null;
                        return null;
                    }
                } else {
                    finished = true;
                }
            }
            try {
                WritableRaster interimWrasterPage = (WritableRaster) demosaic.get();
            } catch (InterruptedException ignore) {
                cancel(true);
            } catch (ExecutionException exc) {
                WorkerErrorDialog.showWorkerError(exc, new String("DemosaicRaster"));
                cancel(true);
            } catch (CancellationException ig) {
                cancel(true);
            }
            demosaic = null;
            if (this.isCancelled()) {
                return null;
            }

            //=== Stage 2: Stacking Pre-processing ===

            // crop by the margins
            int cropW = ((BufferedImage) sharedData[1]).getWidth() - left - right;
            int cropH = ((BufferedImage) sharedData[1]).getHeight() - top - bottom;
            // getSubimage shares its pixel data with the larger image rather than copying it.
            sharedData[1] = ((BufferedImage) sharedData[1]).getSubimage(left, top, cropW, cropH);
            // Slot 15 records the margins actually cropped, and slot 21 replaces the metadata
            // dimensions with the cropped size.
            sharedData[15] = margins;
            int[] newDims = new int[]{cropW, cropH};
            sharedData[21] = newDims;
            newDims = null;
            if (this.isCancelled()) return null;

            setProgress(70);

            //=== Normalize Image ===

            // rescale depending on the image type
            if (demosaicAlgorithm.equals(TalbeVik.imageTypes[5]) | demosaicAlgorithm.equals(TalbeVik.imageTypes[7]) | demosaicAlgorithm.equals(TalbeVik.imageTypes[9])) {
                int mode = 0;
                sharedData = ImageFrames.copyScaleAndCrop(sharedData, mode);
            } else if (demosaicAlgorithm.equals(TalbeVik.imageTypes[6])) {
                int mode = 2;
                sharedData = ImageFrames.copyScaleAndCrop(sharedData, mode);
            } else if (demosaicAlgorithm.equals(TalbeVik.imageTypes[8])) {
                int mode = 1;
                int bin = 2;

                sharedData = ImageFrames.copyResizedAndCrop(sharedData, mode, bin);
            } else if (demosaicAlgorithm.equals(TalbeVik.imageTypes[11])) {
                sharedData = ImageFrames.copyAutoScaledAndCrop(sharedData);
            } else if (demosaicAlgorithm.equals(TalbeVik.imageTypes[12])) {
                int mode = 0;
                sharedData = ImageFrames.copyScaleAndCrop(sharedData, mode);
            } else if (demosaicAlgorithm.equals(TalbeVik.imageTypes[13])) {
                int mode = 1;
                int bin = 2;
                sharedData = ImageFrames.copyResizedAndCrop(sharedData, mode, bin);
            }

            if (normalizationData != null) {

                // Same normalizer call as on the colour path, now on the cropped and rescaled
                // array.
                ImageNormalizer imageNormalizer = new ImageNormalizer(sharedData, (Object[][]) normalizationData[0], frameIndex, normalizationMethod, normalize, false, null, null, 0,0,0.0);
                WorkerRegistry.normalizerPool.submit(imageNormalizer);
                while (!imageNormalizer.isDone()) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        imageNormalizer.cancel(true);
                        imageNormalizer = null;
                        return null;
                    }
                    // Normalization gets only the 70 to 72 band on this path: a sub-progress of 50
                    // gives 71.
                    setProgress((int) (70 + 0.02 * imageNormalizer.getProgress()));
                }
                try {

                    sharedData = (Object[]) imageNormalizer.get();
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException exc) {
                    WorkerErrorDialog.showWorkerError(exc, new String("ImageNormalizer"));
                    cancel(true);
                } catch (CancellationException ig) {
                    cancel(true);
                }
                imageNormalizer = null;
                if (this.isCancelled()) return null;

            } else if (normalizationData == null & normalize) {    //algorithmic background neutralisation
                // Background neutralization runs only when there is no normalization data and
                // normalize is set, exactly as on the colour path.
                BackgroundNeutralizer backgroundNeutralizer = new BackgroundNeutralizer(sharedData);
                WorkerRegistry.backgroundPool.submit(backgroundNeutralizer);
                while (!backgroundNeutralizer.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignore) {
                    }
                    if (this.isCancelled()) {
                        backgroundNeutralizer.cancel(true);
                        backgroundNeutralizer = null;
                        return null;
                    }
                    // Uses the same 70 to 72 band as the normalizer, since only one of the two
                    // runs.
                    setProgress((int) (70 + 0.02 * backgroundNeutralizer.getProgress()));
                }
                try {
                    sharedData = (Object[]) backgroundNeutralizer.get();
                } catch (InterruptedException ig) {
                    cancel(true);
                } catch (ExecutionException exc) {
                    WorkerErrorDialog.showWorkerError(exc, new String("BackgroundNeutralizerWorker"));
                    cancel(true);
                } catch (CancellationException ig) {
                    cancel(true);
                }
                backgroundNeutralizer = null;
                if (this.isCancelled()) return null;
            }

            //=== Stage 3: CFA hole fixing and CFA image creation ===

            if (demosaicAlgorithm.equals(TalbeVik.imageTypes[0])) {

                // The hole fixer gets the pattern string and the pixel stride of 3 used when the
                // RGB raster was built, and its result replaces slot 1.
                CfaHoleFixer cfaHoleFixer = new CfaHoleFixer(cfaPattern, (BufferedImage) sharedData[1], pixelStride);
                WorkerRegistry.holeFixPool.submit(cfaHoleFixer);
                while (!cfaHoleFixer.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        cfaHoleFixer.cancel(true);
                        cfaHoleFixer = null;
                        return null;
                    }
                    // Hole fixing reports in the 72 to 78 band: a sub-progress of 50 gives 75.
                    setProgress((int) (72 + 0.06 * cfaHoleFixer.getProgress()));
                }
                try {
                    sharedData[1] = cfaHoleFixer.get();
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException exc) {
                    WorkerErrorDialog.showWorkerError(exc, new String("CFAHoleFixxer"));
                    cancel(true);
                } catch (CancellationException ig) {
                    cancel(true);
                }

                cfaHoleFixer = null;
                if (this.isCancelled()) {
                    return null;
                }
                // The CFA image is built only when multiBandBlend is false; otherwise the hole-fixed image
                // stays in slot 1.
                if (!multiBandBlend) {

                    // CFAImageCreator reads the hole-fixed image from slot 1 and its result
                    // replaces that slot.
                    CFAImageCreator creator = new CFAImageCreator((BufferedImage) sharedData[1]);
                    WorkerRegistry.cfaCreatorPool.submit(creator);
                    while (!creator.isDone()) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ex) {
                            creator.cancel(true);
                            creator = null;
                            return null;
                        }
                        // The creator reports in the 78 to 83 band, ending where setProgress(83)
                        // below picks up.
                        setProgress((int) (78 + 0.05 * creator.getProgress()));
                    }
                    try {
                        sharedData[1] = creator.get();
                    } catch (InterruptedException ignore) {
                        cancel(true);
                    } catch (ExecutionException exc) {
                        WorkerErrorDialog.showWorkerError(exc, new String("CFAImageCreator"));
                        cancel(true);
                    } catch (CancellationException ig) {
                        cancel(true);
                    }
                    creator = null;
                    if (this.isCancelled()) {
                        return null;
                    }
                }
            }

            // Each drizzle variant is matched by a literal string and then rescaled in its own way
            // after hole fixing. These checks are independent ifs, so an demosaicAlgorithm could match the
            // earlier block as well.
            if (demosaicAlgorithm.equals("haSIINIIBayerDrizzleDemosaicString")) {

                // This variant hole-fixes the image and then rescales it with copyScaleAndCrop in
                // mode 0.
                CfaHoleFixer cfaHoleFixer = new CfaHoleFixer(cfaPattern, (BufferedImage) sharedData[1], pixelStride);
                WorkerRegistry.holeFixPool.submit(cfaHoleFixer);
                while (!cfaHoleFixer.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        cfaHoleFixer.cancel(true);
                        cfaHoleFixer = null;
                        return null;
                    }
                    setProgress((int) (71 + 0.01 * cfaHoleFixer.getProgress()));
                }
                try {
                    sharedData[1] = cfaHoleFixer.get();
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException exc) {
                    WorkerErrorDialog.showWorkerError(exc, new String("CFAHoleFixxer"));
                    cancel(true);
                } catch (CancellationException ig) {
                    cancel(true);
                }
                cfaHoleFixer = null;
                if (this.isCancelled()) {
                    return null;
                }
                sharedData = ImageFrames.copyScaleAndCrop(sharedData, 0);
            }
            // This variant hole-fixes the image and then resizes it with copyResizedAndCrop in
            // mode 1 with a bin of 2.
            if (demosaicAlgorithm.equals("OIIIBayerDrizzleDemosaicString")) {
                CfaHoleFixer cfaHoleFixer = new CfaHoleFixer(cfaPattern, (BufferedImage) sharedData[1], pixelStride);
                WorkerRegistry.holeFixPool.submit(cfaHoleFixer);
                while (!cfaHoleFixer.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        cfaHoleFixer.cancel(true);
                        cfaHoleFixer = null;
                        return null;
                    }
                    setProgress((int) (71 + 0.01 * cfaHoleFixer.getProgress()));
                }
                try {
                    sharedData[1] = cfaHoleFixer.get();
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException exc) {
                    WorkerErrorDialog.showWorkerError(exc, new String("CFAHoleFixxer"));
                    cancel(true);
                } catch (CancellationException ig) {
                    cancel(true);
                }
                cfaHoleFixer = null;
                if (this.isCancelled()) {
                    return null;
                }
                sharedData = ImageFrames.copyResizedAndCrop(sharedData, 1, 2);
            }
            // This variant hole-fixes the image and then rescales it with copyScaleAndCrop in mode
            // 2.
            if (demosaicAlgorithm.equals("hBetaBayerDrizzleDemosaicString")) {
                CfaHoleFixer cfaHoleFixer = new CfaHoleFixer(cfaPattern, (BufferedImage) sharedData[1], pixelStride);
                WorkerRegistry.holeFixPool.submit(cfaHoleFixer);
                while (!cfaHoleFixer.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        cfaHoleFixer.cancel(true);
                        cfaHoleFixer = null;
                        return null;
                    }
                    setProgress((int) (71 + 0.01 * cfaHoleFixer.getProgress()));
                }
                try {
                    sharedData[1] = cfaHoleFixer.get();
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException exc) {
                    WorkerErrorDialog.showWorkerError(exc, new String("CFAHoleFixxer"));
                    cancel(true);
                } catch (CancellationException ig) {
                    cancel(true);
                }
                cfaHoleFixer = null;
                if (this.isCancelled()) {
                    return null;
                }
                sharedData = ImageFrames.copyScaleAndCrop(sharedData, 2);
            }
            // This variant hole-fixes the image and then uses the auto-scaling helper; its
            // hole-fixing progress reports from 86 upward.
            if (demosaicAlgorithm.equals("dualHaOIIIBayerDrizzleDemosaicString")) {
                CfaHoleFixer cfaHoleFixer = new CfaHoleFixer(cfaPattern, (BufferedImage) sharedData[1], pixelStride);
                WorkerRegistry.holeFixPool.submit(cfaHoleFixer);
                while (!cfaHoleFixer.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        cfaHoleFixer.cancel(true);
                        cfaHoleFixer = null;
                        return null;
                    }
                    setProgress((int) (86 + 0.01 * cfaHoleFixer.getProgress()));
                }
                try {
                    sharedData[1] = cfaHoleFixer.get();
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException exc) {
                    WorkerErrorDialog.showWorkerError(exc, new String("CFAHoleFixxer"));
                    cancel(true);
                } catch (CancellationException ig) {
                    cancel(true);
                }
                cfaHoleFixer = null;
                if (this.isCancelled()) {
                    return null;
                }

                sharedData = ImageFrames.copyAutoScaledAndCrop(sharedData);
            }

            if (this.isCancelled()) return null;

            // 83 marks the end of pre-processing; registration then reports in the 85 to 99 band.
            setProgress(83);

            //=== Stage 4: Registration & Alignment ===
            if (this.applyRegistration && registrationTable != null) {
                // Same resampler call as on the colour path, now applied to the cropped, rescaled
                // and hole-fixed array.
                ResamplingWorker resamplingWorker = new ResamplingWorker(sharedData, registrationTable, frameIndex, blendMode, resamplerName, drizzle, drizzleScale, dropShape, multiBandBlend, pixelScale, blendEnabled, compositionType, compositionOperation, multiBandBlend, blendWeight, false, -1);
                WorkerRegistry.alignPool.submit(resamplingWorker);
                while (!resamplingWorker.isDone()) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        resamplingWorker.cancel(true);
                        resamplingWorker = null;
                        return null;
                    }
                    // A sub-progress of 50 gives (int) 92.0 = 92, and 100 gives 99 before the
                    // final 100.
                    setProgress((int) (85 + 0.14 * resamplingWorker.getProgress()));
                }
                try {
                    sharedData = (Object[]) resamplingWorker.get();
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException exc) {
                    WorkerErrorDialog.showWorkerError(exc, new String("AlignAndResampler"));
                    cancel(true);
                } catch (CancellationException ig) {
                    cancel(true);
                }
                resamplingWorker = null;
                if (this.isCancelled()) return null;
            }
        }

        // The source file goes into slot 16 of whichever array is current, which may be one
        // returned by a later stage rather than extraData.
        sharedData[16] = file;
        setProgress(100);

        return sharedData;
    }

    /**
     * The background entry point simply runs loadData, so its result is either the processed array
     * or null after a cancellation.
     */
    @Override
    public Object doInBackground() {
        return loadData();
    }


}
