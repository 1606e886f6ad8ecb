/*
 * Loads one light frame and runs it through calibration and background handling, keeping every
 * result in the extraData slot array that it returns. loadData reads the header and image metadata
 * first, then takes one of two paths based on forceCfa and the band count of the preview image.
 * Multi-band or non-forced images are calibrated, then normalized or background-neutralized.
 * Single-band images with forceCfa set are first spread into a three-band raster by CFA position,
 * then calibrated, normalized, hole-filled and rebuilt. Each step runs on a WorkerPools executor
 * while this task polls it, passing on cancellation and mapping the step's progress into a fixed
 * band of 0-100.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Overrides loadData of ImageLoaderTask. The file, extraData, frameIndex, demosaicAlgorithm,
 * calibration files and darkScaleFactors used below are not declared here, so they come from the
 * superclass.
 */
public class ImageCalibrationWorker2 extends ImageLoaderTask
{
	// The inherited settings under the names that loadData reads them by; set in the constructor.
	private boolean forceCfa;
	private String cfaPatternName;
	private boolean useDark;
	private boolean useBadPixelMap;
	private String darkImageType;
	private boolean useBias;
	private String badPixelMapImageType;
	private String biasImageType;
	private boolean useFlat;
	private File flatFile;
	private String flatImageType;
	/**
	 * When non-null, element 0 is cast to Object[][] and handed to ImageNormalizer. When null,
	 * normalize alone decides whether BackgroundNeutralizer runs.
	 */
	private Object[] normalizationData;
	private String normalizationMethod;
	private boolean normalize;
	private boolean adaptivePedestal;
	private boolean scaleDark;

	/**
	 * Passes every argument unchanged and in order to the superclass, then copies the ones
	 * loadData reads into this class's own fields.
	 */
	public ImageCalibrationWorker2(
			File file, 
			double blackPoint, 
			double whitePoint,
			double gamma, 
			boolean autoStretch, 
			String demosaicAlgorithm, 
			String cfaPatternName, 
			boolean forceCfa, 
			boolean showProgress, 
			boolean useDark, 
			File darkFile, 
			String darkImageType, 
			boolean useBadPixelMap, 
			File badPixelMapFile, 
			String badPixelMapImageType, 
			boolean useBias, 
			File biasFile, 
			String biasImageType, 
			boolean useFlat, 
			File flatFile, 
			String flatImageType, 
			boolean applyRegistration, 
			Object[][][] registrationTable, 
			int frameIndex, 
			Object[] normalizationData, 
			String normalizationMethod, 
			String keywordF,
			boolean normalize, 
			boolean drizzle, 
			boolean bayerDrizzle, 
			double pixelScale, 
			double drizzleScale,
			String dropShape, 
			boolean multiBandBlend, 
			String keywordH, 
			String blendMode, 
			String resamplerName, 
			String compositionType, 
			String compositionOperation,
			boolean blendEnabled,
			double blendWeight,
			String frameType, 
			boolean scaleDark, 
			double[] darkScaleFactors, 
			boolean flagO
			)
	{
		super(file, blackPoint, whitePoint, gamma, autoStretch, demosaicAlgorithm, cfaPatternName, forceCfa, showProgress,
				useDark, darkFile, darkImageType, useBadPixelMap, badPixelMapFile, badPixelMapImageType, useBias, biasFile,
				biasImageType, useFlat, flatFile, flatImageType, applyRegistration, registrationTable, frameIndex, normalizationData,
				normalizationMethod, keywordF, normalize, drizzle, bayerDrizzle, pixelScale, drizzleScale,
				dropShape, multiBandBlend, keywordH, blendMode, resamplerName,
				compositionType, compositionOperation, blendEnabled, blendWeight, frameType, scaleDark, darkScaleFactors,
				flagO
				);
		this.forceCfa = forceCfa;
		this.cfaPatternName = cfaPatternName;
		this.useDark = useDark;
		this.useBadPixelMap = useBadPixelMap;
		this.darkImageType = darkImageType;
		this.useBias = useBias;
		this.badPixelMapImageType = badPixelMapImageType;
		this.biasImageType = biasImageType;
		this.useFlat = useFlat;
		this.flatFile = flatFile;
		this.flatImageType = flatImageType;
		this.normalizationData = normalizationData;
		this.normalizationMethod = normalizationMethod;
		this.normalize = normalize;
		// Filled from autoStretch rather than from a parameter of its own; loadData passes it to
		// LightFrameCalibrator.
		this.adaptivePedestal = autoStretch;
		this.scaleDark = scaleDark;
	}

	/**
	 * Returns extraData, or null once the task is cancelled at any checkpoint. In the result, slot
	 * 0 holds the header, 1 the working image, 2 the format code, 15 the hot pixel counters, 16
	 * the source file, 17 to 22 metadata and 23 the bit depth factor. Progress reaches 89 on the
	 * plain path or 98 on the CFA path before the final 100.
	 */
	@Override
	public Object[] loadData()
	{
		int progress = 5;
		setProgress(progress);
		if (isCancelled()) return null;
		// Slot 2 defaults to 1 and is replaced only when the reader reports a nonzero format code.
		int noApplicationHeader = 1;
		extraData[2] = noApplicationHeader;
		progress = 10;
		setProgress(progress);
		//-----------------------------------------------------------------------------
		//IMAGE META FILE IMPORT
		if (isCancelled()) return null;
		String header;
		// The header text goes to slot 0, and the reader reference is dropped right after use.
		ImageFileReader imageFileReader = new ImageFileReader(file);
		header = imageFileReader.header;
		extraData[0]= header;
		int possibleHeader = imageFileReader.formatCode;
		if (possibleHeader != 0) extraData[2] = possibleHeader;
		imageFileReader = null;
		//-----------------------------------------------------------------------------
		// JPEG IMPORT
		BufferedImage debayeredImage = null;
		// ImageInfo is loaded with the "JPEG image" type. It fills metadata slots 17 to 22 and
		// puts the preview image in slot 1, which every later step reads and replaces.
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.loadImage(file,"JPEG image");
		extraData[17] = imageInfo.getIso();
		extraData[18] = imageInfo.getExposureTime();
		extraData[19] = imageInfo.getCameraModel();
		extraData[20] = imageInfo.getDateTaken();
		extraData[21] = imageInfo.getDimensions();
		extraData[22] = imageInfo.getCfaPresence();
		extraData[1	] = imageInfo.getPreview();
		//save heap space
		imageInfo.clear();
		imageInfo = null;
		//check whether image is CFA or not
		int bandCount = ((BufferedImage)extraData[1]).getRaster().getNumBands();
		// set bitDepth factor
		double bitDepthFactor = Statistics.maxPixelValue(extraData);
		// Computed from the whole slot array after the preview is in slot 1, so it must stay after
		// that assignment.
		extraData[23] = bitDepthFactor;
		//-----------------------------------------------------------------------------
		//IMAGE CALIBRATION
		if (!forceCfa|bandCount > 1)
		{
			// Four zeroed counters. The calibrator receives this same array, and whatever it holds
			// afterwards is stored in slot 15, even when no calibration ran.
			int[] hotPixelData = new int[4];
			hotPixelData[0] = 0;
			hotPixelData[1] = 0;
			hotPixelData[2] = 0;
			hotPixelData[3] = 0;
			//linear? -> calibrate
			if (useDark|useFlat|useBias|useBadPixelMap)
			{
				//find if there are calibration frames
				LightFrameCalibrator imageCalibrator = new LightFrameCalibrator(extraData, biasFile, biasImageType, darkFile, darkImageType, flatFile, flatImageType, badPixelMapFile, badPixelMapImageType, scaleDark, darkScaleFactors, demosaicAlgorithm,(Double)extraData[18],(Double)extraData[17], adaptivePedestal, hotPixelData);
				// The calibrator built above takes the exposure time from slot 18 before the ISO
				// from slot 17. The value returned by submit is not kept, so the calibrator itself
				// is polled as the future.
				WorkerPools.calibrationExecutor.submit(imageCalibrator);
				// Polls every 100 ms and ignores an interrupted sleep. A cancel of this task
				// cancels the calibrator with interruption and abandons the load.
				while(!imageCalibrator.isDone())
				{
					try {Thread.sleep(100);} catch (InterruptedException e) {}
					if (isCancelled())
					{
						imageCalibrator.cancel(true);
						imageCalibrator = null;
						return null;
					}
				}
				try {
					// get rethrows any failure from the calibrator, and its return value is
					// discarded. Every failure case cancels this task, so the check after the
					// block returns null.
					imageCalibrator.get();
					// Slot 42 is only written when scaleDark is set, so it may keep an
					// older value otherwise.
					if (scaleDark) extraData[42]=imageCalibrator.getCurve(); 
				} catch (InterruptedException e) {
					this.cancel(true);
				} catch (ExecutionException e) {
					// A calibration failure is shown in a dialog before this task cancels itself.
					WorkerErrorDialog.showWorkerError(e, "LightFrameCalibration");
					this.cancel(true);
				} catch (CancellationException e) {
					this.cancel(true);
				}
				imageCalibrator = null;
				if (isCancelled()) return null;
			}
			if (isCancelled()) return null;
			progress = 70;
			setProgress(progress);
			extraData[15] = hotPixelData;
			hotPixelData = null;
			//----------------------------------------------------------------------------
			//NORMALIZE BACKGROUND
			if (normalizationData != null)
			{
				// Receives element 0 of normalizationData and this frame's index; the remaining
				// arguments are fixed literals.
				ImageNormalizer imageNormalizer = new ImageNormalizer
						(
						extraData, 
						(Object[][]) normalizationData[0],
						frameIndex,
						normalizationMethod,
						normalize,
						false,
						null,
						null, 
						0, 
						0, 
						0
						);
				WorkerPools.normalizeExecutor.submit(imageNormalizer);

				// Only an interrupted sleep ends this loop early; a cancel of this task is acted
				// on by the isCancelled check after get. Normalizer progress is squeezed into
				// 70-87: a value of 50 gives 50*0.17+70 = 78.5, truncated to 78.
				while(!imageNormalizer.isDone())
				{
					try {Thread.sleep(50);} catch (InterruptedException e)
					{
						imageNormalizer.cancel(true);
						imageNormalizer = null;
						return null;
					}
					progress = (int)(imageNormalizer.getProgress()*0.17+70);
					setProgress(progress);
				}
				// On success, the normalizer's result replaces the whole slot array. On failure,
				// extraData keeps its earlier contents and this task is cancelled.
				try {extraData = (Object[]) imageNormalizer.get();} catch (InterruptedException e) {
				    		cancel(true);
				    } catch (ExecutionException e) {
				    		WorkerErrorDialog.showWorkerError(e,"ImageNormalizer");
				    		cancel(true);
				    } catch (CancellationException e)
				    {
				    		cancel(true);
				    }
				imageNormalizer = null;
				if (isCancelled()) return null;
			} else if (normalizationData==null&normalize)
			{
				//only do one-time backgoung neutralization of the image
				BackgroundNeutralizer backgroundNeutralizer = new BackgroundNeutralizer(extraData);
				// Runs when there is no normalization table but normalize is set. Its progress
				// maps into the same 70-87 band, and its result also replaces extraData.
				WorkerPools.backgroundExecutor.submit(backgroundNeutralizer);
				while(!backgroundNeutralizer.isDone())
				{
					try {Thread.sleep(100);} catch (InterruptedException e) {}
					if (isCancelled())
					{
						backgroundNeutralizer.cancel(true);
						backgroundNeutralizer = null;
						return null;
					} else
					{
						progress = (int)(backgroundNeutralizer.getProgress()*0.17+70);
						setProgress(progress);
					}
				}
				try {extraData = (Object[]) backgroundNeutralizer.get();} catch (InterruptedException e) {
			    		cancel(true);
			    } catch (ExecutionException e) {
			    		WorkerErrorDialog.showWorkerError(e,"BackgroundNeutralizerWorker");
			    		cancel(true);
			    } catch (CancellationException e)
			    {
			    		cancel(true);
			    }
				backgroundNeutralizer = null;
				if (isCancelled()) return null;
			}				
			if (isCancelled()) return null;
			// 89 marks the end of the plain path; slot 16 and the final 100 are set after the
			// branch.
			progress = 89;
			setProgress(progress);
		}
		//-----------------------------------------------------------------------------
		//DEBAYER CFA(RAW)
		else if (forceCfa&bandCount == 1)
		{
			debayeredImage = null;
			//establish CFA pixnel ordering
			int red = 0;
			int redG1 = 0;
			int redG2 = 0;
			int blue = 0;
			// cfaArray maps a pixel's place in its 2x2 cell, index (y%2)*2 + x%2, to band 0, 1 or
			// 2. RGGB stays when cfaPatternName matches none of the four names. Example for GBRG:
			// the pixel at x=0, y=1 has index 2 and lands in band 0.
			int[] cfaArray = {0,1,1,2};
			String cfaType = "RGGB";
			if (cfaPatternName.equals("RGGB"))
			{
				cfaType = "RGGB";
				cfaArray = new int[]{0,1,1,2};
			}
			else if (cfaPatternName.equals("GBRG"))
			{
				cfaType = "GBRG";
				cfaArray = new int[]{1,2,0,1};
			}
			else if (cfaPatternName.equals("BGGR"))
			{
				cfaType = "BGGR";
				cfaArray = new int[]{2,1,1,0};
			}
			else if (cfaPatternName.equals("GRBG"))
			{
				cfaType = "GRBG";
				cfaArray = new int[]{1,0,2,1};	
			}
			{
				int w = ((BufferedImage)extraData[1]).getWidth();
				int h = ((BufferedImage)extraData[1]).getHeight();
				// Width and height are cut to even values so every 2x2 cell is whole. For example,
				// 4001x3001 becomes 4000x3000, dropping the last column and row.
				if ((w&1)!=0) w--;
				if ((h&1)!=0) h--;
				int numPixels = w*h;				
				// Three interleaved shorts per pixel, so one row spans stride = 3*w shorts.
				int[] bandOffsets = new int[] {0, 1, 2};
				int numBands = bandOffsets.length; 
				int stride = numBands*w;

				// Starts zero-filled. Each pixel below writes only the band its CFA position
				// selects, so the other two bands stay 0 until CfaHoleFixer fills them.
				short[] bandedBuffer = new short[numBands*numPixels];
				
				for (int y = 0; y < h; y++)
				{
					for (int x = 0; x < w; x++) 
					{
						int i = x+w*y;
						// Index example for RGGB with w=4000: x=1, y=0 gives 12000*0 + 1*3 +
						// cfaArray[1] = 4. Samples above 32767 wrap to negative shorts, but
						// DataBufferUShort reads them back as unsigned 0-65535.
						bandedBuffer[stride*y+x*numBands+cfaArray[(y%2)*2+x%2]] = (short)((BufferedImage)extraData[1]).getRaster().getSample(x,y,0);
						//update progress
						if (isCancelled()) return null;
						// Maps the pixel loop into 25-65: halfway through, i/numPixels = 0.5 gives
						// 45. Cancellation is checked on every pixel.
						progress =(int)(i/(double)numPixels*40+25);
						setProgress(progress);
					}
				}
				// Length given here is the whole array, three shorts per pixel.
				DataBuffer bandedDB = new DataBufferUShort(bandedBuffer, bandedBuffer.length);
				// Describes an unsigned 16-bit layout with a pixel stride of 3 and a scanline
				// stride of stride, matching how the buffer was filled.
				SampleModel bandedSM = new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT,
					      w, h, numBands, stride, bandOffsets);
				WritableRaster raster = WritableRaster.createWritableRaster(bandedSM,bandedDB,null);			
				// The new image replaces the mosaic preview in slot 1, and slot 3 becomes "RGB".
				// The calibration step below receives extraData holding this three-band image.
				BufferedImage rgbImage = ImageFactory.rgbImageFromRaster(raster);		
				extraData[1]=rgbImage;
				extraData[3] = "RGB";
			}
			if (isCancelled()) return null;
			progress = 65;
			setProgress(progress);
			//-----------------------------------------------------------------------------
			//IMAGE CALIBRATION
			int[] hotPixelData = new int[4];
			// Same calibration step as the plain path, applied to the three-band image; progress
			// is 65 before it and 74 after.
			hotPixelData[0] = 0;
			hotPixelData[1] = 0;
			hotPixelData[2] = 0;
			hotPixelData[3] = 0;
			if (useDark|useFlat|useBias|useBadPixelMap)
			{
				//find if there are calibration frames
				LightFrameCalibrator imageCalibrator = new LightFrameCalibrator(extraData, biasFile, biasImageType, darkFile, darkImageType, flatFile, flatImageType, badPixelMapFile, badPixelMapImageType, scaleDark, darkScaleFactors, demosaicAlgorithm,(Double)extraData[18],(Double)extraData[17], adaptivePedestal, hotPixelData);
				WorkerPools.calibrationExecutor.submit(imageCalibrator);
				while(!imageCalibrator.isDone())
				{
					try {Thread.sleep(100);} catch (InterruptedException e) {}
					if (isCancelled())
					{
						imageCalibrator.cancel(true);
						imageCalibrator = null;
						return null;
					}
				}
				try {
					imageCalibrator.get();
					if (scaleDark) extraData[42]=imageCalibrator.getCurve(); 
				} catch (InterruptedException e) {
					this.cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, "LightFrameCalibration");
					this.cancel(true);
				} catch (CancellationException e) {
					this.cancel(true);
				}
				imageCalibrator = null;
				if (isCancelled()) return null;
			}
			if (isCancelled()) return null;
			progress = 74;
			setProgress(progress);
			//***************************************************************************
			extraData[15] = hotPixelData;
			// Next, slot 21 is reset from the image now in slot 1, because the even trim may leave
			// it one pixel narrower or shorter than the size ImageInfo reported.
			hotPixelData = null;
			//redefine image bounds
			extraData[21] = new int[]{((BufferedImage)extraData[1]).getWidth(),((BufferedImage)extraData[1]).getHeight()};
			//***************************************************************************
			//NORMALIZE BACKGROUND
			if (normalizationData != null)
			{
				// Same normalization as the plain path, but mapped into 74-85: a progress of 100
				// gives 100*0.11+74 = 85.
				ImageNormalizer imageNormalizer = new ImageNormalizer
						(	
						extraData, 
						(Object[][]) normalizationData[0],
						frameIndex,
						normalizationMethod,
						normalize,
						false,
						null,
						null, 
						0, 
						0, 
						0.0
						);
				WorkerPools.normalizeExecutor.submit(imageNormalizer);

				while (!imageNormalizer.isDone())
				{
					try {Thread.sleep(50);} catch (InterruptedException e) {
						imageNormalizer.cancel(true);
						imageNormalizer = null;
						return null;
					}
					progress = (int) (imageNormalizer.getProgress()*0.11+74);
					setProgress(progress);
				}
				try {extraData = (Object[]) imageNormalizer.get();} catch (InterruptedException e) {
			    		cancel(true);
			    } catch (ExecutionException e) {
			    		WorkerErrorDialog.showWorkerError(e,"ImageNormalizer");
			    		cancel(true);
			    } catch (CancellationException e)
			    {
			    		cancel(true);
			    }
				imageNormalizer = null;
				if (isCancelled()) return null;
			} else if (normalizationData==null&normalize)
			{
				//only do one-time backgoung neutralization of the image
				BackgroundNeutralizer backgroundNeutralizer = new BackgroundNeutralizer(extraData);
				// Background neutralization uses the same 74-85 progress band as the normalizer,
				// and its result likewise replaces extraData.
				WorkerPools.backgroundExecutor.submit(backgroundNeutralizer);
				while(!backgroundNeutralizer.isDone())
				{
					try {Thread.sleep(100);} catch (InterruptedException e) {}
					if (isCancelled())
					{
						backgroundNeutralizer.cancel(true);
						backgroundNeutralizer = null;
						return null;
					} else
					{
						progress = (int)(backgroundNeutralizer.getProgress()*0.11+74);
						setProgress(progress);
					}
				}
				try {extraData = (Object[]) backgroundNeutralizer.get();} catch (InterruptedException e) {
			    		cancel(true);
			    } catch (ExecutionException e) {
			    		WorkerErrorDialog.showWorkerError(e,"BackgroundNeutralizerWorker");
			    		cancel(true);
			    } catch (CancellationException e)
			    {
			    		cancel(true);
			    }
				backgroundNeutralizer = null;
				if (isCancelled()) return null;
			}				
			//-----------------------------------------------------------------------------
			//CFA HOLE FIXXER
			CfaHoleFixer cfaHoleFixer = new CfaHoleFixer(cfaType, (BufferedImage)extraData[1], 3);
			// CfaHoleFixer receives the cfaType name chosen above, the current image and the
			// literal 3. Its result replaces slot 1, and its progress maps into 85-90.
			WorkerPools.cfaExecutor.submit(cfaHoleFixer);
			while(!cfaHoleFixer.isDone())
			{
				try {Thread.sleep(100);} catch (InterruptedException e) {
					cfaHoleFixer.cancel(true);
					cfaHoleFixer = null;
					return null;
				}
				progress = (int)(85+cfaHoleFixer.getProgress()*0.05);
				setProgress(progress);
			}
			try {extraData[1] = cfaHoleFixer.get();} catch (InterruptedException e) {
	    			cancel(true);
	    		} catch (ExecutionException e) {
	    			WorkerErrorDialog.showWorkerError(e,"CFAHoleFixxer");
	    			cancel(true);
	    		} catch (CancellationException e)
	    		{
	    			cancel(true);
	    		}
			cfaHoleFixer = null;
			if (isCancelled()) return null;
			progress = 90;
			setProgress(progress);
			// CFAImageCreator takes the hole-filled image. Its result becomes the final image in
			// slot 1, with progress mapped into 90-98.
			CFAImageCreator cFAImageCreatorWorker = new CFAImageCreator((BufferedImage)extraData[1]);
			WorkerPools.imageCreatorExecutor.submit(cFAImageCreatorWorker);
			while(!cFAImageCreatorWorker.isDone())
			{
				try {Thread.sleep(50);} catch (InterruptedException e) {
					cFAImageCreatorWorker.cancel(true);
					cFAImageCreatorWorker = null;
					return null;
				}
				progress = (int)(90+cFAImageCreatorWorker.getProgress()*0.08);
				setProgress(progress);
			}
			try {extraData[1] = cFAImageCreatorWorker.get();} catch (InterruptedException e) {
	    			cancel(true);
	    		} catch (ExecutionException e) {
	    			WorkerErrorDialog.showWorkerError(e,"CFAImageCreator");
	    			cancel(true);
	    		} catch (CancellationException e)
	    		{
	    			cancel(true);
	    		}
			cFAImageCreatorWorker = null;
			if (isCancelled()) return null;
		}
		// Both paths end here, with slot 16 recording the source file before the array is
		// returned.
		extraData[16] = file;
		progress = 100;
		setProgress(progress);
		return extraData;
	}

	/**
	 * Delegates to loadData, so the task's result is the slot array, or null after a cancel.
	 */
	@Override
	public Object doInBackground() {
		return loadData();
	}

}
