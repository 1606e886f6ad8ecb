/*
 * Reads one image file and turns it into a calibrated, scaled and, if requested, normalized and
 * registered frame. The result is a shared Object[] whose numbered slots hold the header, the
 * working image, camera metadata, crop amounts and the source file. loadData first fills the
 * metadata slots from ImageFileReader and ImageInfo. It then takes one of two mutually exclusive
 * branches: images with several bands, and every image when forceCfa is off, go straight to
 * calibration and scaling, while single band frames with forceCfa on are first spread into a
 * sparse three channel raster, then calibrated, demosaiced, cropped and rescaled. Each heavy step
 * runs as a task on a ThreadPools pool while this worker polls it, forwards its progress and stops
 * on cancellation; several tasks return a new array that replaces resultObjectArray, so each later
 * step must read the array the step before it returned.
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

/*
 * Loads an image file with its metadata and calibrates it. Multi band images are
 * normalized and aligned directly, single band CFA frames are debayered first.
 */
final class CalibrationPipelineWorker extends unnamed.ImageLoaderTask {

    // The inherited settings under the names that loadData reads them by; set in the constructor.
    private Object[] resultObjectArray;
    private double blackPoint;
    private double whitePoint;
    private double gamma;
    private String demosaicAlgorithm;
    private String cfaPatternName;
    private boolean useDark;
    private boolean useBias;
    private File badPixelMapFile;
    private String badPixelMapImageType;
    private boolean useFlat;
    private File darkFile;
    private String darkImageType;
    private boolean useBadPixelMap;
    private File biasFile;
    private String biasImageType;
    private File flatFile;
    private String flatImageType;
    /**
     * Registration data handed unchanged to ResamplingWorker; resampling runs only when this is
     * non-null and applyRegistration is also set.
     */
    private Object[][][] registrationTable;
    /**
     * Position of this frame, given to both ImageNormalizer and ResamplingWorker together with
     * their shared tables.
     */
    private int frameIndex;
    /**
     * When non-null, element 0 must be an Object[][] for ImageNormalizer; when null, the normalize
     * flag selects background neutralization instead.
     */
    private Object[] normalizationData;
    private String normalizationMethod;
    /**
     * Holds the constructor's autoStretch flag; loadData only forwards it to LightFrameCalibrator.
     */
    private boolean adaptivePedestal;
    private boolean normalize;
    private boolean applyRegistration;
    private boolean drizzle;
    private double drizzleScale;
    private String dropShape;
    private boolean bayerDrizzle;
    private double pixelScale;
    private boolean blendEnabled;
    private String compositionType;
    private String compositionOperation;
    private String blendMode;
    private String resamplerName;
    private boolean multiBandBlend;
    private double blendWeight;
    /**
     * When set, the calibrator's curve is read after a successful calibration and stored in result
     * slot 42.
     */
    private boolean scaleDark;
    /**
     * Forwarded unchanged to LightFrameCalibrator alongside scaleDark.
     */
    private double[] darkScaleFactors;

    /**
     * Passes every setting straight to the base task, then takes the inherited fields under the
     * names that loadData reads.
     */
    public CalibrationPipelineWorker(final File file, final double blackPoint, final double whitePoint,
                final double gamma, final boolean autoStretch, final String demosaicAlgorithm,
                final String cfaPatternName, final boolean forceCfa, final boolean showProgress, 
                final boolean useDark, final File darkFile, final String darkImageType,
                final boolean useBadPixelMap, final File badPixelMapFile, final String badPixelMapImageType,
        	final boolean useBias, final File biasFile, final String biasImageType, 
        	final boolean useFlat, final File flatFile, final String flatImageType,
        	final boolean applyRegistration,
        	final Object[][][] registrationTable, final int frameIndex,
        	final Object[] normalizationData,
                final String normalizationMethod, final String keywordF,
                final boolean normalize, final boolean drizzle,
		final boolean bayerDrizzle, final double pixelScale, 
		final double drizzleScale, final String dropShape, 
		final boolean multiBandBlend, final String keywordH, 
		final String blendMode, final String resamplerName, 
		final String compositionType, final String compositionOperation, 
		final boolean blendEnabled, final double blendWeight, 
		final String frameType, final boolean scaleDark,
		final double[] darkScaleFactors, final boolean flagO) {
        // The base task receives every argument in the same order, including flags this class
        // keeps no copy of, such as forceCfa, showProgress, keywordF, keywordH, frameType and
        // flagO. loadData reads forceCfa and file from the base class.
        super(file, blackPoint, whitePoint, gamma, autoStretch,
            demosaicAlgorithm, cfaPatternName, forceCfa, showProgress, useDark, 
            darkFile, darkImageType, useBadPixelMap, badPixelMapFile, badPixelMapImageType, 
            useBias, biasFile, biasImageType, 
            useFlat, flatFile, flatImageType,
	applyRegistration, 
    	registrationTable, frameIndex,
	normalizationData, normalizationMethod, keywordF, normalize, 
	drizzle, bayerDrizzle, pixelScale, drizzleScale,
	dropShape, multiBandBlend, keywordH, 
	blendMode, resamplerName, compositionType, compositionOperation, 
	blendEnabled, blendWeight, frameType,
	scaleDark, darkScaleFactors, flagO);
        // The result array is the base class's extraData reference, so the slot writes in loadData
        // go into that same array until a subtask returns a replacement array.
        this.resultObjectArray = extraData;
        this.blackPoint = blackPoint;
        this.whitePoint = whitePoint;
        this.gamma = gamma;
        this.demosaicAlgorithm = demosaicAlgorithm;
        this.cfaPatternName = cfaPatternName;
        this.useDark = useDark;
        this.useBias = useBias;
        this.badPixelMapFile = badPixelMapFile;
        this.badPixelMapImageType = badPixelMapImageType;
        this.useFlat = useFlat;
        this.darkFile = darkFile;
        this.darkImageType = darkImageType;
        this.useBadPixelMap = useBadPixelMap;
        this.biasFile = biasFile;
        this.biasImageType = biasImageType;
        this.flatFile = flatFile;
        this.flatImageType = flatImageType;
        this.registrationTable = registrationTable;
        this.frameIndex = frameIndex;
        this.normalizationData = normalizationData;
        this.normalizationMethod = normalizationMethod;
        // autoStretch is kept under the name adaptivePedestal, which is the name loadData passes
        // to the calibrator.
        this.adaptivePedestal = autoStretch;
        this.normalize = normalize;
        this.applyRegistration = applyRegistration;
        this.blendMode = blendMode;
        this.resamplerName = resamplerName;
        this.drizzle = drizzle;
        this.drizzleScale = drizzleScale;
        this.dropShape = dropShape;
        this.bayerDrizzle = bayerDrizzle;
        this.pixelScale = pixelScale;
        this.blendEnabled = blendEnabled;
        this.compositionType = compositionType;
        this.compositionOperation = compositionOperation;
        this.multiBandBlend = multiBandBlend;
        this.blendWeight = blendWeight;
        this.scaleDark = scaleDark;
        this.darkScaleFactors = darkScaleFactors;
    }
    
    /**
     * Returns the filled result array, or null once cancellation is seen at any checkpoint. Each
     * subtask is submitted to its pool and polled every 50 or 100 ms. If a task fails, get
     * rethrows the failure, the error dialog is shown and this worker cancels itself, so the
     * isCancelled check that follows every step turns any failure into a null result.
     */
    @Override
    public Object[] loadData() {
        // Checked before any file access, so a worker cancelled before it starts reads nothing.
        if(this.isCancelled()) {
            return null;
        }  
        // default value, replaced below if the sensor info provides one
        resultObjectArray[2] = 1;
        if(this.isCancelled()) {
            return null;
        }
        // The start value 5 stays local; nothing is reported until the first setProgress call in a
        // branch.
        int progress = 5;

        // Slot 0 gets the header read from the file.
        final ImageFileReader sensorInfo = new ImageFileReader(this.file);
        resultObjectArray[0] = sensorInfo.header;       
        // A typeCode of 0 keeps the default 1 set in slot 2.
        if(sensorInfo.typeCode != 0) {
                resultObjectArray[2] = sensorInfo.typeCode;
        }
        
        // pixel size from the sensor info, if known
        if(sensorInfo.sensorSize_um_per_pixel_x != -1) {
            // A value of -1 for x marks an unknown size, and slot 30 then stays unset. The array
            // holds x, y and the extra value, in that order.
            final double[] realWorldImagePixelSize_um_preBinning = new double[3]; // pixel size can be different for x and y
            realWorldImagePixelSize_um_preBinning[0] = sensorInfo.sensorSize_um_per_pixel_x;
            realWorldImagePixelSize_um_preBinning[1] = sensorInfo.sensorSize_um_per_pixel_y;
            realWorldImagePixelSize_um_preBinning[2] = sensorInfo.sensorSize_um_extra;
            resultObjectArray[30] = realWorldImagePixelSize_um_preBinning;
        }
 
        // ImageInfo opens the same file under the "TIFF image" type label. Slot 1 becomes the
        // working image that every later step reads and replaces.
        final ImageInfo cameraInfo = new ImageInfo();
        cameraInfo.loadImage(this.file, "TIFF image");
       
        // put the meta data of the image into object arrays
        resultObjectArray[17] = cameraInfo.getIso();
        // Slots 18 and 17 are later cast to Double and passed to LightFrameCalibrator as exposure
        // time and ISO, in that order, so they must hold Double values or the casts throw
        // ClassCastException.
        resultObjectArray[18] = cameraInfo.getExposureTime();
        resultObjectArray[19] = cameraInfo.getCameraModel(); 
        resultObjectArray[20] = cameraInfo.getDateTaken(); 
        resultObjectArray[21] = cameraInfo.getDimensions();        
        resultObjectArray[22] = cameraInfo.getCfaPresence(); 
        resultObjectArray[1] = cameraInfo.getPreview();

        // clear runs only after all getters, so every value above is read before it.
        cameraInfo.clear(); 
        
        // The band count of the preview raster picks the branch below; only a single band image
        // with forceCfa on is handled as a CFA frame.
        final int numberOfBands = ((BufferedImage)resultObjectArray[1]).getRaster().getNumBands();
        // The maximum is computed from the result array before any calibration or scaling and kept
        // in slot 23.
        final double maxPixelValue = unnamed.Statistics.maxPixelValue(resultObjectArray);   
        resultObjectArray[23] = maxPixelValue;
        // Multi band images, and all images when forceCfa is off, take this path without spreading
        // into channels. Only forceCfa single band frames are treated as CFA in the branch below.
        if(!forceCfa | numberOfBands > 1) {       
            // This branch crops nothing, so all four crop amounts stay 0, and the same array ends
            // in slot 15.
            final int[] cropAmountGlobal = new int[] {0, 0, 0, 0};
            // calibration is needed when any calibration option is set
            if(useBias | useDark | useFlat | useBadPixelMap) {
                // The calibrator receives the whole result array plus the crop array, the
                // calibration frames with their types, the dark scaling settings, the demosaic
                // name, the exposure and ISO from slots 18 and 17, and the pedestal flag.
                final LightFrameCalibrator calibrateRGBFrame = 
                        new LightFrameCalibrator(resultObjectArray,
                                biasFile, biasImageType,
                                darkFile, darkImageType,
                                flatFile, flatImageType,
                                badPixelMapFile, badPixelMapImageType,
                                scaleDark, darkScaleFactors,
                                demosaicAlgorithm, (Double) resultObjectArray[18], 
                                (Double) resultObjectArray[17], 
                                adaptivePedestal, cropAmountGlobal);
                // Polling instead of blocking on get lets this worker notice its own cancellation
                // every 100 ms and cancel the subtask with interruption. An interrupt during sleep
                // is swallowed here, so the loop simply polls again.
                ThreadPools.lightFrameCalibrationPool.submit(calibrateRGBFrame);                      
                while(!calibrateRGBFrame.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch (final InterruptedException ignore) {                    
                    } 
                    if(isCancelled()) {                 
                        calibrateRGBFrame.cancel(true);
                        return null; 
                    } 
                }
                try { // now blocking !
                    // get runs only after isDone, so it returns at once; its purpose here is to
                    // rethrow a task failure as ExecutionException, which shows the dialog and
                    // cancels this worker.
                    calibrateRGBFrame.get();    
                    // Reached only if get returned normally, because every exception jumps past
                    // this line.
                    if(scaleDark) {
                        resultObjectArray[42] = calibrateRGBFrame.getCurve();
                    }
                }  catch (final InterruptedException ignore) {
                   cancel(true);
                } catch (final  ExecutionException e) {
                   WorkerErrorDialog.showWorkerError(e, new String("LightFrameCalibration"));    
                   cancel(true);
                } catch (final  CancellationException e) {
                   cancel(true);
                }
                // Each catch above cancels this worker, so this check converts any calibration
                // failure into a null result.
                if(this.isCancelled()) {
                   return null; 
                } 
            } 
            
            // now scaling with the given black point, white point
            final MultiplyChannelsWorker multiplyChannelWithPointValues = 
                    new MultiplyChannelsWorker(resultObjectArray, blackPoint, 
                    whitePoint, whitePoint, gamma);
            // The scaler gets blackPoint, whitePoint for both middle parameters, and gamma. Its
            // get result is not stored, so it must act on the shared array passed in.
            ThreadPools.channelPool.submit(multiplyChannelWithPointValues);                      
            while(!multiplyChannelWithPointValues.isDone()) {
                try {
                    Thread.sleep(100);
                } catch (final InterruptedException ignore) {                   
                } 
                if(isCancelled()) {                 
                    multiplyChannelWithPointValues.cancel(true);
                    return null; 
                } 
            }
            
            try { // now blocking            
                // Same wait and failure handling as calibration: failures show the dialog and
                // cancel this worker.
                multiplyChannelWithPointValues.get();                
            }  catch (final InterruptedException ignore) {
                cancel(true);
            } catch (final ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, new String("ImageObjectApplyChannelMultiplerWorker"));
                cancel(true);;
            } catch (final CancellationException e) {
                cancel(true);
            }    
            if(this.isCancelled()) {
                return null; 
            }

            // Progress jumps straight to 65 after scaling.
            progress = 65;
            setProgress(progress);
             
            // store the crop amount in the result object          
            resultObjectArray[15] = cropAmountGlobal;
            
            // Normalization with given data takes precedence; background neutralization runs only
            // when no data is given.
            if(normalizationData != null) {
                final ImageNormalizer normalizeImages = new ImageNormalizer(resultObjectArray,
                        (Object[][]) normalizationData[0], 
                        frameIndex,
                        normalizationMethod, normalize, false,
                        null, null, 0, 0, 0.0);
                // While polling, the normalizer's 0 to 100 progress maps into 65 to 72. At 50
                // percent, 65 + 7 * 50 / 100.0 = 68.5, truncated to 68. Unlike the calibration
                // loop, an interrupt during sleep cancels the normalizer and returns null at once.
                ThreadPools.normalizeAlignedImagesPool.submit(normalizeImages);
               while(!normalizeImages.isDone()) {                          
                   // less cpu load through wait
                    try {
                        Thread.sleep(50);
                    } catch (final InterruptedException ignore) {
                        normalizeImages.cancel(true);
                        return null;
                    }   
                    // set progress pool in percent                   
                    progress = (int)(65 + 7 * normalizeImages.getProgress() / 100.0d);
                    setProgress(progress);
                } 
                try { // now blocking !
                      // The returned array replaces the working one, so resampling and the final
                      // slot 16 write act on it.
                      resultObjectArray = (Object[]) normalizeImages.get(); 
                }  catch (final InterruptedException ignore) {
                    cancel(true);
                 } catch (final ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("ImageNormalizer"));
                    cancel(true);;
                 } catch (final CancellationException e) {
                    cancel(true);
                 }
                if(this.isCancelled()) {
                   return null; 
                }
            } else if(normalizationData == null & normalize) {
               // Runs only without normalization data and with normalize set. The non short
               // circuit & evaluates both sides, which changes nothing here because both sides are
               // plain reads.
               final BackgroundNeutralizer backgroundNeutralizeImages = new BackgroundNeutralizer(resultObjectArray);
               ThreadPools.backgroundNeutralizerPool.submit(backgroundNeutralizeImages);                      
               while(!backgroundNeutralizeImages.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch (final InterruptedException ignore) {                 
                    } 
                    if(isCancelled()) {                 
                        backgroundNeutralizeImages.cancel(true);
                        return null; 
                    }
                    // set progress pool in percent
                    progress = (int)(65 + 7 * backgroundNeutralizeImages.getProgress() / 100.0d);
                    setProgress(progress); 
                } 
                try { // now blocking !                    
                   // The neutralizer's array replaces the working one, as with the normalizer.
                   resultObjectArray = (Object[]) backgroundNeutralizeImages.get();
                } catch (final InterruptedException ignore) {
                    cancel(true);
                } catch (final ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("BackgroundNeutralizerWorker"));
                    cancel(true);;
                } catch (final CancellationException e) {
                    cancel(true);
                }  
                if(this.isCancelled()) {
                    return null; 
                }
            };                   
            
            // align the images to the reference frame
            if(this.isCancelled()) {
               return null; 
            } 
            
            // Reported before the registration check, so it is reached even when resampling is
            // skipped.
            progress = 73;
            setProgress(progress); 
            // Both the flag and a non-null table are needed; a null table skips resampling without
            // any message.
            if(applyRegistration && registrationTable != null) {    
                        
                // The resampler gets the working array, the registration table with this frame's
                // index, and the drizzle, blend and composition settings; the last two arguments
                // are fixed at false and -1.
                final ResamplingWorker reSampleImage = 
                        new ResamplingWorker(resultObjectArray,
                        registrationTable, frameIndex,
                        blendMode, resamplerName, 
                        drizzle, drizzleScale, dropShape,
                        bayerDrizzle, pixelScale, blendEnabled,
                        compositionType,
                        compositionOperation,
                        multiBandBlend, blendWeight,
                        false, -1);
                ThreadPools.resamplingFramePool.submit(reSampleImage);
                while(!reSampleImage.isDone()) {                          
                    // less cpu load through wait
                     try {
                         Thread.sleep(50);
                     } catch (final InterruptedException ignore) {
                        reSampleImage.cancel(true);
                        return null;
                   }   
                   // set progress pool in percent                   
                   progress = (int) (75 + 24 * reSampleImage.getProgress() / 100.0d);
                   setProgress(progress);
                }
                try { // now blocking !                                       
                    // The resampled array replaces the working one.
                    resultObjectArray = (Object[]) reSampleImage.get();
                }  catch (final InterruptedException ignore) {
                   cancel(true);
                } catch (final  ExecutionException e) {
                   WorkerErrorDialog.showWorkerError(e, new String("AlignAndResampler"));
                   cancel(true);;
                } catch (final  CancellationException e) {
                   cancel(true);
                }
                if(this.isCancelled()) {
                   return null; 
                }                       
            }       
        }
         else if(forceCfa & numberOfBands == 1) {      
            final int xOffsetInt =  0;
            final int yOffSetInt =  0;
            final int newCfaRedPosition =  0;
            final int newCfaBluePosition =  0;
            // CFA channel order for the bayer pattern
            int[] bayerArray = new int[] {0, 1, 1, 2}; // default
            // Each entry gives the RGB channel (0 red, 1 green, 2 blue) for one position in a 2x2
            // cell, ordered even row even column, even row odd column, odd row even column, odd
            // row odd column. For GBRG, {1, 2, 0, 1} sends pixel (1, 0) to blue. Any other name
            // keeps the RGGB defaults, and cfaPatternName must not be null because equals is
            // called on it.
            String newBayerPattern = "RGGB"; // default            
            if(cfaPatternName.equals("RGGB")) {
                bayerArray = new int[] {0, 1, 1, 2};
                newBayerPattern = "RGGB";
            } else if(cfaPatternName.equals("GBRG")) {
                bayerArray = new int[] {1, 2, 0, 1};
                newBayerPattern = "GBRG";
            }  else if(cfaPatternName.equals("BGGR")) {
                bayerArray = new int[] {2, 1, 1, 0};
                newBayerPattern = "BGGR";
            } else if(cfaPatternName.equals("GRBG")) {
                bayerArray = new int[] {1, 0, 2, 1};
                newBayerPattern = "GRBG";
            }
            // Width and height come from the single band preview in slot 1 before it is replaced
            // below.
            final int w = ((BufferedImage) resultObjectArray[1]).getWidth();
            final int h = ((BufferedImage) resultObjectArray[1]).getHeight();
            // use even dimensions only
            final int ww = ((w & 1) != 0)?w-1:w;
            // Odd sizes lose one column or row: 4001 x 3001 becomes 4000 x 3000, so every 2x2 cell
            // is complete and the index arithmetic below never reads past the pattern.
            final int hh = ((h & 1) != 0)?h-1:h;
            final int wh = ww*hh;
            final int[] bands = { 0, 1, 2 };
            final int numBands = bands.length;
            // Interleaved layout with three shorts per pixel, so a row 4000 pixels wide takes
            // 12000 shorts.
            final int scansize = numBands * ww;
            // Java zero-fills new arrays, so the two channels a pixel does not receive stay 0.
            final short[] data = new short[wh * numBands];
            double fileIndex = 0;                
            // spread the CFA samples into their RGB channels
            for (int y = 0; y < hh; y++) {
               for (int x = 0; x < ww; x++) {
                  fileIndex = x + ww * y;
                  // Worked index for x = 3, y = 1, ww = 4000 with RGGB: cell index (1 << 1) + 1 =
                  // 3, bayerArray[3] = 2, so the sample lands at 12000 + 9 + 2 = 12011, the blue
                  // slot of that pixel. The cast keeps the low 16 bits, which the unsigned buffer
                  // reads back unchanged for 16 bit samples.
                  data[y * scansize + x * numBands + bayerArray[((y % 2) << 1) + x % 2]] =
                     (short) ((BufferedImage) resultObjectArray[1]).
                              getRaster().
                              getSample(x, y, 0);
                  // Cancellation is checked for every pixel, so a large frame can stop partway
                  // through the copy.
                  if(this.isCancelled()) {
                    return null; 
                  }           
                  // Progress climbs from 25 to just under 65 across the frame; fileIndex is a
                  // double, so the division is not integer. The value set after the loop is 45,
                  // lower than the loop's last value.
                  progress = (int) (25 + 40 * (double) fileIndex / (double) wh);
                  setProgress(progress);    
               }
            }                                     
            // The raster r built here is the one passed to DemosaicRasterWorker further down.
            final DataBufferUShort db = new DataBufferUShort(data, wh);
            // Band offsets {0, 1, 2} with pixel stride numBands and scanline stride scansize match
            // the layout used when filling data.
            final PixelInterleavedSampleModel pism = new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, ww, hh, numBands, scansize, bands);
            final WritableRaster r = WritableRaster.createWritableRaster(pism, db, null);
                     
            // Slot 1 now holds the three channel image and slot 3 the "RGB" label, and the
            // calibration and scaling steps below read them from there.
            resultObjectArray[1] = ImageFactory.rgbImageFromRaster(r);
            resultObjectArray[3] = "RGB";
            if(this.isCancelled()) {
                return null;
            } 
            
            progress = 45;
            setProgress(progress);
                      
            int h_top_cropInt;
            int h_bottom_cropInt;
            int w_right_cropInt;
            int w_left_cropInt;
            // Crop amounts come from TalbeVik.rawCropAmounts in the order left, right, top,
            // bottom. demosaicAlgorithm must not be null because equals is called on it.
            if(!demosaicAlgorithm.equals(TalbeVik.demosaicModes[0])) {                         
                w_left_cropInt = TalbeVik.rawCropAmounts[0];
                w_right_cropInt = TalbeVik.rawCropAmounts[1];
                h_top_cropInt = TalbeVik.rawCropAmounts[2];
                h_bottom_cropInt = TalbeVik.rawCropAmounts[3];                
            } else if(demosaicAlgorithm.equals(TalbeVik.demosaicModes[4])) {
                w_left_cropInt = (int) (TalbeVik.rawCropAmounts[0]/2); 
                w_right_cropInt = (int) (TalbeVik.rawCropAmounts[1]/2);
                h_top_cropInt = (int) (TalbeVik.rawCropAmounts[2]/2);
                h_bottom_cropInt = (int) (TalbeVik.rawCropAmounts[3]/2);
            } else {
                w_left_cropInt = TalbeVik.rawCropAmounts[0];
                w_right_cropInt = TalbeVik.rawCropAmounts[1];
                h_top_cropInt = TalbeVik.rawCropAmounts[2];
                h_bottom_cropInt = TalbeVik.rawCropAmounts[3];                    
                
            }
            
            // crop amounts: left, right, top, bottom
            final int[] cropAmountGlobal = new int[] {w_left_cropInt, 
                w_right_cropInt, 
                h_top_cropInt,
                h_bottom_cropInt};
            
            
            // calibration is needed when any calibration option is set
            if(useBias | useDark | useFlat | useBadPixelMap) {
                // The same calibration as in the other branch, except that this crop array holds
                // the raw crop amounts instead of zeros.
                final LightFrameCalibrator calibrateRGBFrame = 
                        new LightFrameCalibrator(resultObjectArray,
                                biasFile, biasImageType,
                                darkFile, darkImageType,
                                flatFile, flatImageType,
                                badPixelMapFile, badPixelMapImageType,
                                scaleDark, darkScaleFactors,
                                demosaicAlgorithm, (Double) resultObjectArray[18], 
                                (Double) resultObjectArray[17], 
                                adaptivePedestal, cropAmountGlobal);
                // Same polling as the first branch: sleep interrupts are swallowed and only this
                // worker's cancellation stops the loop.
                ThreadPools.lightFrameCalibrationPool.submit(calibrateRGBFrame);                      
                while(!calibrateRGBFrame.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch (final InterruptedException ignore) {                    
                    } 
                    if(isCancelled()) {                 
                        calibrateRGBFrame.cancel(true);
                        return null; 
                    } 
                }
                try { // now blocking !
                    // Rethrows a calibration failure as ExecutionException; the slot 42 curve is
                    // stored only when scaleDark is set and get succeeded.
                    calibrateRGBFrame.get();
                    if(scaleDark) {
                       resultObjectArray[42] = calibrateRGBFrame.getCurve();                 
                    }
                }  catch (final  InterruptedException ignore) {
                   cancel(true);
                } catch (final  ExecutionException e) {
                   WorkerErrorDialog.showWorkerError(e, new String("LightFrameCalibration"));    
                   cancel(true);;
                } catch (final  CancellationException e) {
                   cancel(true);
                }                
                if(this.isCancelled()) {
                   return null; 
                }
            }       
             
            // now scaling with the given black point, white point
            final MultiplyChannelsWorker multiplyChannelWithPointValues = 
                    new MultiplyChannelsWorker(resultObjectArray, blackPoint, 
                    whitePoint, whitePoint, gamma);
            // Scales the calibrated three channel frame with the same black point, white point and
            // gamma arguments as in the first branch.
            ThreadPools.channelPool.submit(multiplyChannelWithPointValues);                      
            while(!multiplyChannelWithPointValues.isDone()) {
                try {
                    Thread.sleep(100);
                } catch (final InterruptedException ignore) {                   
                } 
                if(isCancelled()) {                 
                    multiplyChannelWithPointValues.cancel(true);
                    return null; 
                } 
            }
            
            try { // now blocking            
                multiplyChannelWithPointValues.get();                
            }  catch (final InterruptedException ignore) {
                cancel(true);
            } catch (final ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, new String("ImageObjectApplyChannelMultiplerWorker"));
                cancel(true);;
            } catch (final CancellationException e) {
                cancel(true);
            }    
            if(this.isCancelled()) {
                return null; 
            }

            // set progress pool in percent
            progress = 65;
            setProgress(progress);
             
            
            // The demosaicer gets the sparse raster r and the pattern name that matches
            // bayerArray; the last argument is fixed at false.
            final DemosaicRasterWorker demosaiser = new DemosaicRasterWorker(r, demosaicAlgorithm, newBayerPattern,
                    false);
            ThreadPools.demosaicPool.submit(demosaiser);                      
            while(!demosaiser.isDone()) {
                try {
                    Thread.sleep(100);
                } catch (final InterruptedException ignore) {                   
                } 
                if(isCancelled()) {                 
                    demosaiser.cancel(true);
                    return null; 
                } 
            }
            try { // now blocking
              // get rethrows a demosaic failure as ExecutionException, which shows the dialog and
              // cancels this worker.
              final WritableRaster demosaicedRaster = (WritableRaster) demosaiser.get();                        
            }  catch (final InterruptedException ignore) {
                cancel(true);
            } catch (final ExecutionException e) {
              WorkerErrorDialog.showWorkerError(e, new String("DemosaicRaster"));
              cancel(true);
            } catch (final CancellationException ingore) {
              cancel(true);
            }
            
            if(this.isCancelled()) {               
               return null; 
            }
            
            // The cropped width is the current width minus left and right: 4000 with 8 and 8 gives
            // 3984. If the crop sums reach the width or height, the size is not positive and
            // getSubimage throws RasterFormatException.
            final int w_right_cropInt2 = ((BufferedImage) resultObjectArray[1]).getWidth() - w_left_cropInt - w_right_cropInt;
            final int h_bottom_cropInt2 = ((BufferedImage) resultObjectArray[1]).getHeight() - h_top_cropInt - h_bottom_cropInt;
            // getSubimage shares the data array of the image it is cut from, so the smaller image
            // in slot 1 still uses the full size buffer.
            resultObjectArray[1] = 
                    ((BufferedImage) resultObjectArray[1]).
                    getSubimage(w_left_cropInt, h_top_cropInt, w_right_cropInt2, h_bottom_cropInt2);
            // now store the new crop values in the result object
            resultObjectArray[15] = cropAmountGlobal;                        
            
            // set the new image dimensions
            int[] succWidthHeightCountArray = new int[2];
            succWidthHeightCountArray[0] = w_right_cropInt2;
            succWidthHeightCountArray[1] = h_bottom_cropInt2;
            // Slot 21 now holds the cropped width and height, replacing the dimensions ImageInfo
            // stored.
            resultObjectArray[21] = succWidthHeightCountArray;
            
            succWidthHeightCountArray = null;
            
            if(this.isCancelled()) {                
               return null; 
            }
            progress = 70;
            setProgress(progress);
            
            // The copy step depends on the mode: modes 5, 7, 9 and 12 use copyScaleAndCrop with 0,
            // mode 6 uses it with 2, modes 8 and 13 use copyResizedAndCrop with 1 and 2, and mode
            // 11 uses copyAutoScaledAndCrop. Each returns a new working array, and any other mode
            // keeps the current one. The | operators evaluate all three equals calls.
            if(demosaicAlgorithm.equals(TalbeVik.demosaicModes[5]) | 
                    demosaicAlgorithm.equals(
                    TalbeVik.demosaicModes[7]) |
                    demosaicAlgorithm.equals(
                    TalbeVik.demosaicModes[9])) {
                resultObjectArray = ImageFrames.copyScaleAndCrop(resultObjectArray, 0);
            } else if(demosaicAlgorithm.equals(
                    TalbeVik.demosaicModes[6])) {
                resultObjectArray = ImageFrames.copyScaleAndCrop(resultObjectArray, 2);
            } else if(demosaicAlgorithm.equals(
                    TalbeVik.demosaicModes[8])) {
                resultObjectArray = ImageFrames.copyResizedAndCrop(resultObjectArray, 1, 2);
            } else if(demosaicAlgorithm.equals(
                    TalbeVik.demosaicModes[11])) {
                resultObjectArray = ImageFrames.copyAutoScaledAndCrop(resultObjectArray);
            } else if(demosaicAlgorithm.equals(
                    TalbeVik.demosaicModes[12])) {
                resultObjectArray = ImageFrames.copyScaleAndCrop(resultObjectArray, 0);
            } else if(demosaicAlgorithm.equals(
                    TalbeVik.demosaicModes[13])) {
                resultObjectArray = ImageFrames.copyResizedAndCrop(resultObjectArray, 1, 2);
            }
            
            
               
            // Same normalization choice as in the first branch, but its progress is mapped into
            // the narrower band of 70 to 72.
            if(normalizationData != null) {
                final ImageNormalizer normalizeImages = new ImageNormalizer(resultObjectArray,
                        (Object[][]) normalizationData[0],
                        frameIndex,
                        normalizationMethod, normalize, false,
                        null, null, 0, 0, 0.0);
                ThreadPools.normalizeAlignedImagesPool.submit(normalizeImages);
               while(!normalizeImages.isDone()) {                          
                   // less cpu load through wait
                    try {
                        Thread.sleep(50);
                    } catch (final InterruptedException ignore) {
                        normalizeImages.cancel(true);
                        return null;
                    }   
                    // set progress pool in percent                   
                    progress = (int)(70 + 2 * normalizeImages.getProgress() / 100.0d);
                    setProgress(progress);
                } 
                try { // now blocking !
                      resultObjectArray = (Object[]) normalizeImages.get(); 
                }  catch (final InterruptedException ignore) {
                    cancel(true);
                 } catch (final ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("ImageNormalizer"));
                    cancel(true);;
                 } catch (final CancellationException e) {
                    cancel(true);
                 }
                if(this.isCancelled()) {
                   return null; 
                }
            } else if(normalizationData == null & normalize) {
               // Runs only without normalization data and with normalize set, as in the first
               // branch.
               final BackgroundNeutralizer backgroundNeutralizeImages = new BackgroundNeutralizer(resultObjectArray);
               ThreadPools.backgroundNeutralizerPool.submit(backgroundNeutralizeImages);                      
               while(!backgroundNeutralizeImages.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch (final InterruptedException ignore) {                 
                    } 
                    if(isCancelled()) {                 
                        backgroundNeutralizeImages.cancel(true);
                        return null; 
                    }
                    // set progress pool in percent
                    progress = (int)(70 + 2 * backgroundNeutralizeImages.getProgress() / 100.0d);
                    setProgress(progress); 
                } 
                try { // now blocking !                    
                   resultObjectArray = (Object[]) backgroundNeutralizeImages.get();
                } catch (final InterruptedException ignore) {
                    cancel(true);
                } catch (final ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("BackgroundNeutralizerWorker"));
                    cancel(true);;
                } catch (final CancellationException e) {
                    cancel(true);
                }  
                if(this.isCancelled()) {
                    return null; 
                }
            };
            
            // Only for demosaic mode 0. CfaHoleFixer gets the pattern name, the image in slot 1
            // and numBands, which is 3 here; its progress is mapped into 72 to 78.
            if(demosaicAlgorithm.equals(TalbeVik.demosaicModes[0])) {
                // now fix the Hole R, G, B in the RGB frames
                final CfaHoleFixer holeFixer = new CfaHoleFixer(newBayerPattern,
                        (BufferedImage) resultObjectArray[1],
                        numBands);
                ThreadPools.rgbCFAHolefixPool.submit(holeFixer);                      
                while(!holeFixer.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch (final InterruptedException ignore) {
                        holeFixer.cancel(true);
                        return null;
                    }   
                    // set progress pool in percent                
                    progress = (int) (72 + 6 * holeFixer.getProgress() / 100.0d);
                    setProgress(progress);
                } 
                try { // now blocking !
                    // The image returned by the hole filling step replaces slot 1 before the next
                    // step reads it.
                    resultObjectArray[1] = holeFixer.get(); 
                }  catch (final InterruptedException ignore) {
                   cancel(true);
                } catch (final  ExecutionException e) {
                   WorkerErrorDialog.showWorkerError(e, new String("CFAHoleFixxer"));
                   cancel(true);;
                } catch (final  CancellationException e) {
                   cancel(true);
                }
                if(this.isCancelled()) {
                   return null; 
                }                             
                
                // With bayerDrizzle on, slot 1 keeps the hole filled image and CFAImageCreator is
                // skipped.
                if(!this.bayerDrizzle) {
               
                    final CFAImageCreator cfaColorImages = new CFAImageCreator(
                            (BufferedImage) resultObjectArray[1]);               
                    ThreadPools.rgbCFAImagesPool.submit(cfaColorImages);                                               
                    while(!cfaColorImages.isDone()) {
                        // less cpu load through wait
                         try {
                             Thread.sleep(50);
                         } catch (final InterruptedException ignore) {
                            cfaColorImages.cancel(true);
                            return null;
                       }   
                       // set progress pool in percent                   
                       progress = (int)(78 + 5 * cfaColorImages.getProgress() / 100.0d);
                       setProgress(progress);
                    } 
                    try { // now blocking !
                         // The created image replaces slot 1.
                         resultObjectArray[1] = cfaColorImages.get(); 
                    }  catch (final InterruptedException ignore) {
                       cancel(true);
                    } catch (final  ExecutionException e) {
                       WorkerErrorDialog.showWorkerError(e, new String("CFAImageCreator"));
                       cancel(true);;
                    } catch (final  CancellationException e) {
                       cancel(true);
                    }
                    if(this.isCancelled()) {
                       return null; 
                    }
               }
            }
                        
            // The four name checks that follow compare demosaicAlgorithm with fixed strings and
            // are separate ifs. Each one that matches runs CfaHoleFixer on slot 1 and then its own
            // copy step on the whole array.
            if(demosaicAlgorithm.equals("haSIINIIBayerDrizzleDemosaicString")) {
                final CfaHoleFixer holeFixer = new CfaHoleFixer(newBayerPattern,
                        (BufferedImage) resultObjectArray[1],
                        numBands);
                ThreadPools.rgbCFAHolefixPool.submit(holeFixer);                      
                while(!holeFixer.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch (final InterruptedException ignore) {
                        holeFixer.cancel(true);
                        return null;
                    }   
                    // set progress pool in percent                
                    progress = (int) (71 + 1 * holeFixer.getProgress() / 100.0d);
                    setProgress(progress);
                } 
                try { // now blocking !
                    resultObjectArray[1] = holeFixer.get(); 
                }  catch (final InterruptedException ignore) {
                   cancel(true);
                } catch (final  ExecutionException e) {
                   WorkerErrorDialog.showWorkerError(e, new String("CFAHoleFixxer"));
                   cancel(true);;
                } catch (final  CancellationException e) {
                   cancel(true);
                }
                if(this.isCancelled()) {
                   return null; 
                }
            
                // Uses copyScaleAndCrop with 0, as for modes 5, 7, 9 and 12, and takes the
                // returned array as the new working one.
                resultObjectArray = 
                    ImageFrames.copyScaleAndCrop(
                            resultObjectArray, 
                            0);
            
            }
                        
            
            if(demosaicAlgorithm.equals("OIIIBayerDrizzleDemosaicString")) {
                final CfaHoleFixer holeFixer = new CfaHoleFixer(newBayerPattern,
                        (BufferedImage) resultObjectArray[1],
                        numBands);
                ThreadPools.rgbCFAHolefixPool.submit(holeFixer);                      
                while(!holeFixer.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch (final InterruptedException ignore) {
                        holeFixer.cancel(true);
                        return null;
                    }   
                    // set progress pool in percent                
                    progress = (int) (71 + 1 * holeFixer.getProgress() / 100.0d);
                    setProgress(progress);
                } 
                try { // now blocking !
                    resultObjectArray[1] = holeFixer.get(); 
                }  catch (final InterruptedException ignore) {
                   cancel(true);
                } catch (final  ExecutionException e) {
                   WorkerErrorDialog.showWorkerError(e, new String("CFAHoleFixxer"));
                   cancel(true);;
                } catch (final  CancellationException e) {
                   cancel(true);
                }
                if(this.isCancelled()) {
                   return null; 
                }
            
                // Uses copyResizedAndCrop with 1 and 2, as for modes 8 and 13.
                resultObjectArray = 
                    ImageFrames.copyResizedAndCrop(
                            resultObjectArray, 
                            1, 
                            2);
            
            }
            
            
            if(demosaicAlgorithm.equals("hBetaBayerDrizzleDemosaicString")) {
                final CfaHoleFixer holeFixer = new CfaHoleFixer(newBayerPattern,
                        (BufferedImage) resultObjectArray[1],
                        numBands);
                ThreadPools.rgbCFAHolefixPool.submit(holeFixer);                      
                while(!holeFixer.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch (final InterruptedException ignore) {
                        holeFixer.cancel(true);
                        return null;
                    }   
                    // set progress pool in percent                
                    progress = (int) (71 + 1 * holeFixer.getProgress() / 100.0d);
                    setProgress(progress);
                } 
                try { // now blocking !
                    resultObjectArray[1] = holeFixer.get(); 
                }  catch (final InterruptedException ignore) {
                   cancel(true);
                } catch (final  ExecutionException e) {
                   WorkerErrorDialog.showWorkerError(e, new String("CFAHoleFixxer"));
                   cancel(true);;
                } catch (final  CancellationException e) {
                   cancel(true);
                }
                if(this.isCancelled()) {
                   return null; 
                }
                // Uses copyScaleAndCrop with 2, as for mode 6.
                resultObjectArray = 
                    ImageFrames.copyScaleAndCrop(
                            resultObjectArray, 
                            2);            
            
            }
            
            
            if(demosaicAlgorithm.equals("dualHaOIIIBayerDrizzleDemosaicString")) {
                final CfaHoleFixer holeFixer = new CfaHoleFixer(newBayerPattern,
                        (BufferedImage) resultObjectArray[1],
                        numBands);
                ThreadPools.rgbCFAHolefixPool.submit(holeFixer);                      
                while(!holeFixer.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch (final InterruptedException ignore) {
                        holeFixer.cancel(true);
                        return null;
                    }   
                    // set progress pool in percent                
                    progress = (int) (86 + 1 * holeFixer.getProgress() / 100.0d);
                    setProgress(progress);
                } 
                try { // now blocking !
                    resultObjectArray[1] = holeFixer.get(); 
                }  catch (final InterruptedException ignore) {
                   cancel(true);
                } catch (final  ExecutionException e) {
                   WorkerErrorDialog.showWorkerError(e, new String("CFAHoleFixxer"));
                   cancel(true);;
                } catch (final  CancellationException e) {
                   cancel(true);
                }
                if(this.isCancelled()) {
                   return null; 
                }
                
                // Uses copyAutoScaledAndCrop, as for mode 11.
                resultObjectArray = 
                    ImageFrames.copyAutoScaledAndCrop(
                            resultObjectArray);
            
            }
            
            
            if(this.isCancelled()) {
                return null; 
            }
            // Set whether or not any CFA image step ran, and reported before the registration
            // check.
            progress = 83;
            setProgress(progress);
            
            // align the images to the reference frame
            if(applyRegistration && registrationTable != null) {    
                   final ResamplingWorker reSampleImage = 
                        new ResamplingWorker(resultObjectArray,
                        registrationTable, frameIndex,
                        blendMode, resamplerName, 
                        drizzle, drizzleScale, dropShape,
                        bayerDrizzle, pixelScale, blendEnabled,
                        compositionType,
                        compositionOperation,
                        multiBandBlend, blendWeight,
                        false, -1);
                        ThreadPools.resamplingFramePool.submit(reSampleImage);
                        while(!reSampleImage.isDone()) {                          
                            // less cpu load through wait
                            try {
                                Thread.sleep(50);
                            } catch (final InterruptedException ignore) {
                               reSampleImage.cancel(true);
                               return null;
                          }                           
                          // set progress pool in percent                   
                          progress = (int) (85 + 14 * reSampleImage.getProgress() / 100.0d);
                          setProgress(progress);
                        }
            
                        try { // now blocking !                                        
                               // The resampled array replaces the working one.
                               resultObjectArray = (Object[]) reSampleImage.get();                       
                        }  catch (final InterruptedException ignore) {
                          cancel(true);
                        } catch (final ExecutionException e) {
                          WorkerErrorDialog.showWorkerError(e, new String("AlignAndResampler"));
                          cancel(true);;
                        } catch (final CancellationException e) {
                          cancel(true);
                       }   
                       if(this.isCancelled()) {
                          return null; 
                       }              
             }
         } 
        
        // Both branches end here. The source File goes into slot 16 of whichever array last
        // replaced the working one.
        resultObjectArray[16] = this.file; // return the original file of the image
        
        // 100 is reported only here, after all steps, so it marks a complete, non-cancelled run.
        progress = 100;
        setProgress(progress);
        return resultObjectArray;
    }

    
    /**
     * Delegates the whole pipeline to loadData and returns its result: the filled array, or null
     * after cancellation or a failed step.
     */
    @Override
    public Object doInBackground() {
        return loadData();
    }
    
}
