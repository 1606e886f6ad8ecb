/*
 * Loads one image file through a fresh ImageFileReader and fills the inherited extraData array
 * with the raw data, header values, image, histogram and source file, raising progress from 1 to
 * 100. loadData runs its steps in a fixed order: open, read, parse the header, set stretch and
 * crop, apply the load mode and bias, optionally calibrate, then demosaic, convert color, stretch
 * or prepare channels, crop, count and post-process. Calibration and demosaicing run as separate
 * workers in AppState.priorityPool and AppState.demosaicPool, and each is polled every 100 ms.
 * After each step a cancel check returns null, and a failed open, read, load mode or worker
 * cancels the task itself.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Subclass of ImageLoaderTask whose constructor forwards every argument to super and keeps its own
 * copy of the calibration settings for loadData.
 */
final class ImagePipelineLoader extends ImageLoaderTask{
	
		
	// The settings under the names that loadData reads them by, taken from the inherited fields
	// that hold the callers' values.
	private File biasFile;
	private String biasImageType;
	private File darkFile;
	private String darkImageType;
	private File flatFile;
	private String flatImageType;
	private File badPixelMapFile;
	private String badPixelMapImageType;
	private boolean scaleDark;
	private double[] darkScaleFactors;
	/**
	 * Filled from the autoStretch argument, since there is no separate argument for it, and handed
	 * to LightFrameCalibrator.
	 */
	private boolean adaptivePedestal;

	public ImagePipelineLoader(File file, double blackPoint, double whitePoint, double gamma, boolean autoStretch, String demosaicAlgorithm, String cfaPatternName, boolean forceCfa, boolean showProgress, boolean useDark, File darkFile, String darkImageType, boolean useBadPixelMap, File badPixelMapFile, String badPixelMapImageType, boolean useBias, File biasFile, String biasImageType, boolean useFlat, File flatFile, String flatImageType, boolean applyRegistration, Object[][][] registrationTable, int frameIndex, Object[] normalizationData, String normalizationMethod, String keywordF, boolean normalize, boolean drizzle, boolean bayerDrizzle, double pixelScale, double drizzleScale, String dropShape, boolean multiBandBlend, String keywordH, String blendMode, String resamplerName, String compositionType, String compositionOperation, boolean blendEnabled, double blendWeight, String frameType, boolean scaleDark, double[] darkScaleFactors, boolean flagO) {
		
		super(file, blackPoint, whitePoint, gamma, autoStretch, demosaicAlgorithm, cfaPatternName, forceCfa, showProgress, useDark, darkFile, darkImageType, useBadPixelMap, badPixelMapFile, badPixelMapImageType, useBias, biasFile, biasImageType, useFlat, flatFile, flatImageType, applyRegistration, registrationTable, frameIndex, normalizationData, normalizationMethod, keywordF, normalize, drizzle, bayerDrizzle, pixelScale, drizzleScale, dropShape, multiBandBlend, keywordH, blendMode, resamplerName, compositionType, compositionOperation, blendEnabled, blendWeight, frameType, scaleDark, darkScaleFactors, flagO);
		this.biasFile = biasFile;
		this.biasImageType = biasImageType;
		this.darkFile = darkFile;
		this.darkImageType = darkImageType;
		this.flatFile = flatFile;
		this.flatImageType = flatImageType;
		this.badPixelMapFile = badPixelMapFile;
		this.badPixelMapImageType = badPixelMapImageType;
		this.scaleDark = scaleDark;
		this.darkScaleFactors = darkScaleFactors;
		// The calibrator therefore receives the autoStretch flag in the adaptivePedestal position.
		this.adaptivePedestal = autoStretch;
	}
		
	/**
	 * Returns the filled extraData array, or null as soon as any cancel check finds the task
	 * cancelled.
	 */
	@Override
	public Object[] loadData(){
		
		/* If cancellation has been done by user, return immediately. */
		
        if(this.isCancelled())	return null;

        /* Default for slot 2; replaced by the reader's value below. */
        extraData[2] = 1;

        /* 1%
         * Open the file with a new reader.
         */
        this.setProgress(1); 
        ImageFileReader reader = new ImageFileReader();

        // A failed open cancels this task, so no later step runs on a reader that has not been opened.
        try{
            reader.open(this.file);
        } catch (IOException ex) {
            this.cancel(true);
        }

        // Checked right after the open, so a cancel made in the catch ends the run before readData
        // is called.
        if(this.isCancelled())	return null;		

        /* 5% 
         * Read the data.
         */
        try {
        	this.setProgress(5);
            // Slot 0 keeps the raw data returned by the reader; if the read fails this task
            // cancels itself.
            extraData[0] = reader.readData();
        } catch (IOException ex) {
            this.cancel(true);
        }

        if(this.isCancelled())	return null;		

        /* 10%
         * Parse the header and store its values in the results.
         */
        this.setProgress(10);
        // Header values go into slots 17 to 22; slots 18 and 17 are later cast to Double for the
        // calibrator, so the temperature and exposure must be Double values whenever calibration
        // runs, or a ClassCastException follows.
        reader.parseHeader();
        extraData[17] = reader.readExposure();
        extraData[18] = reader.readTemperature();
        extraData[19] = reader.readFilter();
        extraData[20] = reader.readDate();
        extraData[21] = reader.readGain();
        extraData[22] = reader.readOffset();

        if(this.isCancelled())	return null;		

        /* 13% */
        this.setProgress(13);
        extraData[3] = reader.readInstrument();

       if(this.isCancelled())	return null;		

        /* 15% */
        this.setProgress(15);
        // Overwrites the default of 1 that was placed in slot 2 at the start.
        extraData[2] = reader.readBinning();

       if(this.isCancelled())	return null;		

        /* 17% */
        this.setProgress(17);
        reader.prepareKeywords();

        if(this.isCancelled())	return null;		

        /* 20% 
         * Configure stretch. */
        this.setProgress(20);
        reader.setStretch(this.blackPoint, this.whitePoint, this.gamma, this.autoStretch);

        if(this.isCancelled())	return null;		

        /* 23% */
        this.setProgress(23);
        reader.setCropEnabled(true);

        if(this.isCancelled())	return null;		

        /* 25% */
        this.setProgress(25);

        try {
            // A failure to apply the load mode with the CFA pattern name cancels the task, in the
            // same way as a failed open.
            reader.applyLoadMode(this.cfaPatternName);
        } catch (IOException ex) {
            this.cancel(true);
        }

        if(this.isCancelled())	return null;		

        /* 45% */
        this.setProgress(45);
        reader.applyBias();

        if(this.isCancelled())	return null;		

        /* 50% */
       
        this.setProgress(50);
        
        // Slot 23 holds 2^16 − 1 = 65535.0, the largest 16-bit unsigned value.
        extraData[23] = PowerUtil.power(2.0,16.0) - 1.0;
        
        // The non-short-circuit | evaluates all four flags, and calibration runs if any of them is
        // set; otherwise the reader's image goes on unchanged.
        if(useBias | useDark | useFlat | this.useBadPixelMap) {
            LightFrameCalibrator worker;
            // These counts are built before calibration, with false as the second argument, and
            // are passed to the calibrator as its histogram; the final counts are rebuilt with
            // true at 93%.
            int[] localHistogram = reader.buildCounts(this.demosaicAlgorithm, false);

            reader.prepareChannels();
            // The calibrator receives the whole extraData array, and slot 1 is read back into the
            // reader once it finishes.
            extraData[1] = reader.getImage();
            worker = new LightFrameCalibrator(extraData, biasFile, biasImageType, darkFile, darkImageType, flatFile, flatImageType, badPixelMapFile, badPixelMapImageType, scaleDark, this.darkScaleFactors, this.demosaicAlgorithm, (Double)extraData[18], (Double)extraData[17], this.adaptivePedestal, localHistogram);
            AppState.priorityPool.submit(worker);
            // Polls instead of blocking on get, so cancelling this task also cancels the
            // calibrator and returns null; an interrupted sleep is ignored and the loop simply
            // polls again.
            while(!worker.isDone()){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }
                if(this.isCancelled()){
                    worker.cancel(true);
                    worker = null;
                    return null;
                }
            }
            
            try {
                // get rethrows the worker's failure: every kind cancels this task, and an
                // ExecutionException is also shown in an error dialog.
                worker.get();
                if(this.scaleDark){
                    // Slot 42 receives the curve only when dark scaling is on; otherwise it keeps
                    // whatever it already held.
                    extraData[42] = worker.getCurve();
                }
                
            } catch (InterruptedException ex) {
                this.cancel(true);
                
            } catch (ExecutionException ex) {
            	WorkerErrorDialog.showWorkerError(ex, new String("LightFrameCalibration"));
                this.cancel(true);
            } catch(CancellationException ex) {
                this.cancel(true);
            }
            worker = null;

           if(this.isCancelled())	return null;		

           /* Push the changes to the reader. */

           reader.setImage((BufferedImage)extraData[1]);
        }

        if(this.isCancelled())	return null;		

        /* 70% */
        this.setProgress(70);
        
        reader.applyFlat();

       if(this.isCancelled())	return null;		

        this.setProgress(73);
        WritableRaster raster;
        // Demosaicing runs whether or not calibration did, using the reader's raw data and Bayer
        // pattern in the separate demosaic pool.
        DemosaicRasterWorker worker = new DemosaicRasterWorker(
                reader.getRawData(), 
                this.demosaicAlgorithm, 
                reader.getBayerPattern(), 
                false);
        AppState.demosaicPool.submit(worker);
		// Uses the same 100 ms poll-and-cancel loop as the calibration step.
		while(!worker.isDone()){
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
			}
			if(this.isCancelled()){
                            worker.cancel(true);
                            worker = null;
                            return null;
			}
		}
		// raster starts as null so that a failed get leaves it null; the cancel in each catch
		// makes the check that follows return before setRaster could receive it.
		raster = null;
		try {
                    raster = (WritableRaster)worker.get();
		} catch (InterruptedException ex) {
                    this.cancel(true);

                } catch (ExecutionException ex) {
                    	WorkerErrorDialog.showWorkerError(ex, new String("DemosaicRaster"));
                    this.cancel(true);
                } catch (CancellationException ex) {
                    this.cancel(true);
                }
                worker = null;
	        if(this.isCancelled())	return null;
	        reader.setRaster(raster);
	        raster = null;
	        if(this.isCancelled())	return null;

        /* 80% */
        this.setProgress(80);
        
        reader.convertColor();

        // Types 0 to 4 and 10 of TalbeVik.imageTypes take the stretch-and-finalize path; every
        // other type only has its channels prepared.
        if(this.demosaicAlgorithm.equals(TalbeVik.imageTypes[0]) | 
                this.demosaicAlgorithm.equals(TalbeVik.imageTypes[1]) | 
                this.demosaicAlgorithm.equals(TalbeVik.imageTypes[2]) | 
                this.demosaicAlgorithm.equals(TalbeVik.imageTypes[3]) | 
                this.demosaicAlgorithm.equals(TalbeVik.imageTypes[4]) |
                this.demosaicAlgorithm.equals(TalbeVik.imageTypes[10])) {

            if(this.isCancelled())	return null;		

            /* 81% */
            this.setProgress(81);
            reader.stretchChannels();

            if(this.isCancelled())	return null;		

            /* 85% */
            this.setProgress(85);
            reader.finalizeChannels();

        } else {

            if(this.isCancelled())	return null;					

            /* 84% */
            this.setProgress(84);
            reader.prepareChannels();
        }

        if(this.isCancelled())	return null;		

        /* 88% */
        this.setProgress(88);			
        reader.applyCrop();

        if(this.isCancelled())	return null;		

        /* 93% */
        this.setProgress(93);
        
        // The final histogram, built after the crop with true as the second argument, goes into
        // slot 15.
        extraData[15] = reader.buildCounts(this.demosaicAlgorithm, true);

        if(this.isCancelled())	return null;		

        /* 95% */
        this.setProgress(95);
        
        // Slot 1 takes the reader's final image before the post-processing below, which receives
        // the whole array and replaces extraData with its return value.
        extraData[1] = reader.getImage();
        
        /* Type-specific post-processing of the results. */

        if(this.demosaicAlgorithm.equals(TalbeVik.imageTypes[5]) | 
                this.demosaicAlgorithm.equals(TalbeVik.imageTypes[7]) | 
                this.demosaicAlgorithm.equals(TalbeVik.imageTypes[9])){

            // Types 5, 7, 9 and 12 use copyScaleAndCrop with 0, and type 6 uses it with 2; types 8
            // and 13 use copyResizedAndCrop with 1 and 2; type 11 uses copyAutoScaledAndCrop; any
            // other type keeps extraData as it is.
            extraData = ImageFrames.copyScaleAndCrop(extraData, 0);

        } else if(this.demosaicAlgorithm.equals(TalbeVik.imageTypes[6])) {

            extraData = ImageFrames.copyScaleAndCrop(extraData, 2);

        } else if(this.demosaicAlgorithm.equals(TalbeVik.imageTypes[8])) {
            extraData = ImageFrames.copyResizedAndCrop(extraData, 1, 2);

        } else if(this.demosaicAlgorithm.equals(TalbeVik.imageTypes[11])) {
            extraData = ImageFrames.copyAutoScaledAndCrop(extraData);

        } else if(this.demosaicAlgorithm.equals(TalbeVik.imageTypes[12])) {
            extraData = ImageFrames.copyScaleAndCrop(extraData, 0);

        } else if(this.demosaicAlgorithm.equals(TalbeVik.imageTypes[13])) {
            extraData = ImageFrames.copyResizedAndCrop(extraData, 1, 2);
        }
        try {
            // An IOException during release is ignored, so a cleanup failure never cancels a load
            // whose results are already stored.
            reader.release();
        } catch (IOException ex) {

        }
        reader = null;

        /* Store the source file in the results. */
        extraData[16] = this.file;
        
        this.setProgress(100);

        return extraData;
	}
	
	
    @Override
    public Object doInBackground() {
        // Runs the whole pipeline, so the task's result is the filled array, or null after a
        // cancel.
        return loadData();
    }
}
