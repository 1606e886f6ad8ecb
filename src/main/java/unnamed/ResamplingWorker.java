/*
 * Resamples one frame's image onto a composite canvas on a background thread and, when blending is
 * on, attaches a blending mask. compute first gets the canvas offset, size and rotation from
 * CompositionEngine, serialised through its static busy flag and optionally reused from the static
 * cachedComposition. It then copies the frame's samples into float arrays and hands them to a
 * resampler chosen by name, or to a drizzle task. Every sub-task is submitted to an executor and
 * polled every 100 ms to relay progress and cancellation. Results go back into the caller's
 * resultData array, which compute returns.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 *  SwingWorker subclass. This {@code ResamplingWorker} handles
 * a single frame only: it resamples the frame onto the
 * composition and optionally creates a multi band blending mask.
 */
public class ResamplingWorker extends SwingWorker {

    //   ----------------------------------------------------------------------------
    public static final int QUARTER_MAX_INT = (int)Math.pow(2.0, 31.0) / 4;    
    /**
     * compute fills these five from the composition result before any raster is made. All of them
     * stay 0 if operation matches neither composition mode.
     */
    private double offsetX;  // x-offset
    private double offsetY;  // y-offset
    private int outWidth;  // new width (= width stacking/composite frame)
    private int outHeight;  // new height (= height stacking/composite frame)
    private double rotation;  // interpolating frame rotation angle    
    /**
     * The caller's per-frame record. compute reads the image from index 1 and writes the resampled
     * image back there, the mask to 10, a zeroed int[4] to 15 and the output size to 21, then
     * returns this same array.
     */
    private Object[] resultData;
    /**
     * Indexed [frame][entry][field]. The fields read here are 2 tag string, 3 file, 4 Boolean
     * flag, 5 status, 6 width, 7 height, 8 mapping info, 9 source points and 15 overlap file;
     * per-frame values come from entry 0.
     */
    private Object[][][] frameTable;    
    private int frameIndex;   
    /**
     * The value "overlap" turns off the N/A shortcut and makes compute look up the paired overlap
     * frame.
     */
    private String blendMode;  
    /**
     * Matched against TalbeVik.resamplerNames; a "-NUOS" substring anywhere in it selects the NUOS
     * variant of the cubic and Lanczos filters.
     */
    private String resamplerName;   
    /**
     * A named resampler is used only when both skipResample and skipBlend are false. If either is
     * set, the drizzle branch runs instead, and any mask is later merged with its coverage map.
     */
    private boolean skipResample;
    private boolean skipBlend;
    /**
     * Used only on the drizzle branch, together with dropShape below.
     */
    private double scaleFactor;
    private String dropShape;     
    private double pixelScale;
    private boolean blendEnabled;
    private String compositionType;  
    private String operation;
    /**
     * Shared by all workers. The first getStackCompositionString run that finds it null stores the
     * compose result here, and later runs copy it instead of recomputing. Nothing in this class
     * clears it.
     */
    public static double[] cachedComposition;
    private boolean multiBand;
    private double blendWeight;
    private boolean useCache;
    private int threadCount;
    /**
     * A single thread serves all workers, so resampling tasks from different frames run one after
     * another in submission order while their workers wait and poll.
     */
    public static ExecutorService resampleExecutor= Executors.newSingleThreadExecutor();
                                                      
    //   ----------------------------------------------------------------------------	   

	/**
	 * Constructor.
	 * 
	 * @param resultData the result data object of the current frame
	 * @param frameTable the frame data table
	 * @param frameIndex array index of current object to process 
	 * @param blendMode blend mode to use for the blending process
	 * @param resamplerName name of the resampler to use
	 * @param skipResample together with skipBlend, selects the drizzle path when set
     * @param scaleFactor (when using drizzle) the scaling factor
     * @param dropShape (when using drizzle) the drop shape to use
	 * @param skipBlend together with skipResample, selects the drizzle path when set
     * @param pixelScale passed on to the composition calculation
     * @param blendEnabled true if blending is enabled
     * @param compositionType the type of composition to use
     * @param operation the composition operation to perform
     * @param multiBand true if multi band blending is required
     * @param blendWeight blend weight to use (when using multi band blending)
     * @param useCache passed on to the composition calculation
     * @param threadCount number of threads to use
     *
	 */
	
	public ResamplingWorker(Object[] resultData, Object[][][] frameTable, int frameIndex,
		                    String blendMode, String resamplerName, boolean skipResample,
		                    double scaleFactor, String dropShape, boolean skipBlend, double pixelScale,
		                    boolean blendEnabled, String compositionType, String operation,
		                    boolean multiBand, double blendWeight, boolean useCache,
		                    int threadCount) {
		// Only stores the arguments. The offsets, canvas size and rotation are left at 0 until
		// compute derives them.
		this.resultData= resultData;	
		this.frameIndex= frameIndex;  
		this.blendMode= blendMode;
		this.resamplerName= resamplerName; 
		this.skipResample= skipResample; 
		this.scaleFactor= scaleFactor;
		this. dropShape=  dropShape;
		this.skipBlend= skipBlend;
		this.pixelScale= pixelScale;
		this.blendEnabled= blendEnabled;
		this.frameTable= frameTable;
		this.compositionType= compositionType;
		this.operation= operation;
		this.multiBand= multiBand;
		this.blendWeight= blendWeight;
		this.useCache= useCache;
		this.threadCount= threadCount;
	}
		   
    //   ----------------------------------------------------------------------------
	
	protected Object[] compute() {
		// Checked before any work, so a worker cancelled while still queued returns null without
		// touching resultData.
		if (isCancelled()) {
			return null;
		}
		// --------------------------------------------------------------------
		// preliminary check: a frame marked N/A is not resampled
		if ((frameTable[frameIndex][0][5] != null) &&
			(!blendMode.equals("overlap")))
		{
			// Such a frame keeps its original image, and resultData is returned with only index 10
			// possibly changed, when multiband blending is requested.
			if (((String)frameTable[frameIndex][0][5]).equals("N/A")) {	
				// Math.min(5, 100) is 5; the same clamp form recurs below with constants already
				// under 100.
				setProgress(Math.min(5, 100));
				// also a multiband blending step?
				if (blendEnabled) {
					if (multiBand) {
						// get the mask for the current frame using multi band blending
							BorderMaskWorker maskTask= new BorderMaskWorker(resultData, blendWeight);
		                    // The mask task runs on WorkerPools.executor, separate from
		                    // resampleExecutor. It is polled every 100 ms rather than waited on,
		                    // so this worker's own cancellation is noticed and passed on to it.
		                    WorkerPools.executor.submit(maskTask);
		                    while(!maskTask.isDone()) {
				        	    try {
				        	        Thread.sleep(100);
				        	    } 
				        	    catch (InterruptedException ex) {
				        	        // Cancelling this worker makes the check just below cancel the
				        	        // mask task and return null.
				        	        cancel(true);  // throw exception
				        	    }
				        	    if (isCancelled()) {
				        	        maskTask.cancel(true);
				        	        return null;
				        	    }
		                    	// Maps mask progress 0 to 100 onto 5 to 95; for example, mask
		                    	// progress 50 gives 5 + 45 = 50.
		                    	setProgress(Math.min(5 + (int)(maskTask.getProgress() * 0.9), 100));
		                    }
		                    byte[][][] mask= null;
		                    try {
		                    	// The loop has already seen isDone, so get returns at once with
		                    	// the mask or throws the task's failure.
		                    	mask= (byte[][][])maskTask.get();
		                    }            	                    
				        	catch (InterruptedException ex) {
				        		cancel(true);
				        	}
				        	catch (ExecutionException ex) {	
				        	    // A failed mask task is shown in a dialog and cancels this worker,
				        	    // which the check below turns into a null result.
				        	    WorkerErrorDialog.showWorkerError(ex, new String("MultiBandBlender"));  
		     			     	cancel(true);
				        	}
				            catch (CancellationException ex) {
				        	    cancel(true);  // throw exception
				            }
		                    maskTask= null;
		                    // After any failure above, null is returned rather than a resultData
		                    // lacking its requested mask.
		                    if (isCancelled()) {
		                    	mask= null;
		                    	return null;
		                    }
		                    resultData[10]= mask;
		                    mask= null;
				    	}
				}				    		
			 	return resultData;
			}
		}
		// --------------------------------------------------------------------
		// get maximum pixel value 
		double maxPixel= Statistics.maxPixelValue(resultData);		
		// --------------------------------------------------------------------
		int[] frameWidths= new int[frameTable.length];
    	// Sizes of every frame, not only this one, are collected because compose needs them all;
    	// each is read from entry 0, fields 6 and 7, as an Integer.
    	int[] frameHeights= new int[frameTable.length];
    	for (int i= 0; i<frameTable.length; i++) {
    		frameWidths[i]= (Integer)frameTable[i][0][6];
    		frameHeights[i]= (Integer)frameTable[i][0][7];
    	}		
    	int width= frameWidths[frameIndex]; // width
    	int height= frameHeights[frameIndex]; // height		
    	// --------------------------------------------------------------------
		if (isCancelled()) {
			return null;
		}
		// --------------------------------------------------------------------
		Object[] refInfo= (Object[])frameTable[frameIndex][0][8];
		// The origin is taken from elements 1 and 2 of this frame's entry-0 mapping info and
		// passed to compose.
		int originX= (Integer)refInfo[1];
		int originY= (Integer)refInfo[2];          
        // Stays Integer.MAX_VALUE if no entry is flagged and tagged "referenceFrameString". The
        // scan does not stop at a match, so the last matching frame wins.
        int refIndex= Integer.MAX_VALUE;		
        // find the reference frame index (matching tag and value)
        for (int i= 0; i<frameTable.length; i++) {
        	for (int j= 0; j<frameTable[i].length; j++) {
        		if (((Boolean)frameTable[i][j][4] == true) && 
        			(((String)frameTable[i][j][2]).equals("referenceFrameString")))	
        		{
        			refIndex= i;
        		}
        	}
        }
        //--------------------------------------------------------------------------
        if (isCancelled()) {
			return null;
		}
        // The entry count per frame comes from frame 0 and sizes this frame's mapping arrays. The
        // band count and data type read next come from the input raster, so the output raster is
        // created with the same layout.
        int frameTableSecDimSize= frameTable[0].length;
        // number of bands or channels
        int bands= ((BufferedImage)resultData[1]).getRaster().getNumBands();
         // data buffer type
        int dataType= ((BufferedImage)resultData[1]).getRaster().getDataBuffer().getDataType();
        // Stays null unless blendMode is overlap. Then index 0 is this frame and index 1 the frame
        // whose file (field 3) equals this frame's overlap file (field 15); index 1 stays 0 if
        // none matches.
        int overlapPair[]= null;
		// if overlap method wanted, get paired frame index
		if (blendMode.equals("overlap")) {
			// get the overlap frame
			File overlapFile= (File)frameTable[frameIndex][0][15];
			// set the current index and neighbour index
			overlapPair= new int[2];
			overlapPair[0]= frameIndex;  // set this current index
			for (int i=0; i<frameTable.length; i++) {
				// File.equals compares path names, and the first matching frame is taken.
				if (((File)frameTable[i][0][3]).equals(overlapFile)) {
					overlapPair[1]= i;  // the index of the overlapping frame
					overlapFile= null;
					break;
				}
			}
			overlapFile= null;
        } 
        //--------------------------------------------------------------------------
        if (operation.equals("getComposition")) {		
			// wait until no other thread is calculating a composition
			synchronized (ResamplingWorker.class) {
				// This mode recomputes the composition on every call. Waiting and claiming busy
				// inside the class lock makes the check and the claim one step for workers
				// entering this block. An interrupt while waiting returns null before busy is
				// claimed.
				while(CompositionEngine.busy) {
					try {
						Thread.sleep(20);
					}
					catch (InterruptedException ex) {
						return null;
					}
				}
				CompositionEngine.busy= true;
			}
			// --------------------------------------------------------------
			double[] compositionBounds;
			// The finally block clears busy even if compose throws; otherwise every later worker
			// would spin forever in the waits.
			try {
				compositionBounds= CompositionEngine.compose(
						refIndex,
						frameIndex,
						overlapPair,
						frameWidths,  // frame widths
						frameHeights,  // frame heights
						originX, originY,
						pixelScale,
						blendMode,
						bands, dataType,
						frameTable,
						compositionType,
						useCache,
						threadCount);
			}
			finally {
				// --------------------------
				CompositionEngine.busy= false;
			}
			// compose returns [x-offset, y-offset, width, height, rotation]. Width and height are
			// truncated to int, so 1023.7 becomes 1023.
			offsetX= compositionBounds[0];  // x-offset
			offsetY= compositionBounds[1];  // y-offset
			outWidth= (int)compositionBounds[2];  // new width (= width stacking/composite frame)
			outHeight= (int)compositionBounds[3];  // new height (= height stacking/compositeframe)
			rotation= compositionBounds[4]; // rotation angle		
			refInfo= null;
			compositionBounds= null;
        } 
		// --------------------------------------------------------------------
        else if (operation.equals("getStackCompositionString")) {		
			// use a retained composition or calculate again
			// wait until no other thread is calculating a composition
			synchronized (ResamplingWorker.class) {
			// In this mode the wait and compose both run while holding the class lock. Concurrent
			// workers queue on the lock, and only one finding cachedComposition null computes it;
			// the rest copy the stored values.
			while(CompositionEngine.busy) {
				try {
					Thread.sleep(20);
				}
				catch (InterruptedException ex) {
					return null;
				}
			}
			// --------------------------------------------------------------
			if (cachedComposition != null) {
				// does exist, just fill in the existing parameters
				offsetX= cachedComposition[0];
				offsetY= cachedComposition[1];
				outWidth= (int)cachedComposition[2];
				outHeight= (int)cachedComposition[3];
				rotation= cachedComposition[4];
            }
			else {
				// first time, calculate the composition
				CompositionEngine.busy= true;
				try {
				// The fresh result is stored before the fields are filled, so later workers read
				// exactly the values this one uses.
				cachedComposition= CompositionEngine.compose(
						refIndex,
						frameIndex,
						overlapPair,
						frameWidths,  // frame widths
						frameHeights,  // frame heights
						originX, originY,
						pixelScale,
						blendMode,
						bands, dataType,
						frameTable,
						compositionType,
						useCache,
						threadCount);
				}
				finally {
				// --------------------------
				CompositionEngine.busy= false;
				}
				offsetX= cachedComposition[0];  // x-offset
				offsetY= cachedComposition[1];  // y-offset		
				outWidth= (int)cachedComposition[2];  // new width (= width stacking/composite frame)
				outHeight= (int)cachedComposition[3];  // new height (= height stacking/compositeframe)
				rotation= cachedComposition[4]; // rotation angle		
			}
			}
			refInfo= null;
        } 
		// --------------------------------------------------------------------		
        if (outWidth <= 0 | outHeight <= 0) {
        	// Non-positive canvas dimensions, including the all-zero case when operation matched
        	// neither mode, show a warning and cancel. The isCancelled check below then turns that
        	// into a null result.
        	JTextArea textArea= new JTextArea();
        	textArea.append(System.lineSeparator());
			textArea.append("No valid composition parameters were found"
                    + System.lineSeparator()
			        + System.lineSeparator());
			textArea.append("Something must have gone wrong in the registration engine."
                    + System.lineSeparator()
			        + System.lineSeparator());
			new WarningDialog().showWarning(textArea);
			textArea= null;
			refInfo= null;
			cancel(true);
		}
                
		// --------------------------------------------------------------------		
		if (isCancelled()) {
			return null;
		}
		// --------------------------------------------------------------------
		// current progress load
		setProgress(Math.min(5, 100));
        // --------------------------------------------------------------------	
		refInfo= null;
		// Fetched again because refInfo was set to null after the composition step.
		refInfo= (Object[])frameTable[frameIndex][0][8];	
		// Per-entry mapping info (field 8) and source points (field 9) for this frame. The named
		// resamplers get the source points, while the drizzle task gets the mapping info.
		Object[][] actInf= new Object[frameTableSecDimSize][];
		Object[][] sourcePoints= new Object[frameTableSecDimSize][];			
		float[][][] floatPixels= null;
		ColorSpace colorSpace= null;
		boolean hasAlpha;
		boolean isPreMultiplied;
		int type;
		WritableRaster raster= null;
		// check for frame -----------------------------
		if (refInfo != null) {
			// get the mapping information of all entries of this frame
			for (int i= 0; i<frameTableSecDimSize; i++) {
				actInf[i]= (Object[])frameTable[frameIndex][i][8];
				sourcePoints[i]= (Object[])frameTable[frameIndex][i][9];
			}
			// boundsXY and scale are derived from the mapping info and handed only to the named
			// resamplers.
			double[] boundsXY= DistortionUtils.computeBounds(actInf, compositionType, width, height);
			// --------------------------------------------------------------------
				double scale= DistortionUtils.computeScale(
					actInf, rotation,
					width, height);
			// Scale is kept at 1.0 or above, so a computed 0.8 is raised to 1.0.
			if (scale < 1.0) {
				scale= 1.0;
			}
			// Samples are copied band by band and row by row into [band][row][column] floats, one
			// row of width samples per getSamples call. The cancel check on each row lets a large
			// frame stop early and releases the input image at that point.
			floatPixels= new float[bands][height][width];
            for (int band= 0; band<bands; band++) {
				for (int j= 0; j<height; j++) {
					if(isCancelled()) {
						floatPixels= null;
					    resultData[1]= null;
					    return null;
				    }
					((BufferedImage)resultData[1]).getRaster().getSamples(0, j, width, 1, band, floatPixels[band][j]);
				}
			}
			// --------------------------------------------------------------------
			colorSpace= ((BufferedImage)resultData[1]).getColorModel().getColorSpace();
			// These colour model settings are captured before the input image is released at index
			// 1, so the output image can be rebuilt with the same colour space and alpha handling.
			hasAlpha= ((BufferedImage)resultData[1]).getColorModel().hasAlpha();
			isPreMultiplied= ((BufferedImage)resultData[1]).getColorModel().isAlphaPremultiplied();
			type= ((BufferedImage)resultData[1]).getColorModel().getTransparency();
			// From here on, the float copy is the only pixel data this method holds for the frame.
			resultData[1]= null;
			if (isCancelled()) {
				floatPixels= null;
				return null;
			}
			setProgress(Math.min(10, 100));	
			// --------------------------------------------------------------------
			// resample ---------------------------------------------------------
			if (isCancelled()) {
				floatPixels= null;
				return null;
			} // -----------------
			// Progress 15 marks the float copy as done. Next, both skip flags false selects a
			// named resampler, and any other combination takes the drizzle branch.
			setProgress(Math.min(15, 100));	
			// -----------------------------------------------------------------
			if (!skipResample & !skipBlend) {				
				// NEAREST NEIGHBOURHOOD RESAMPLER --------------------------
				if (resamplerName.equals(TalbeVik.resamplerNames[0])) {
					// The first two names are compared exactly and the rest by contains, so
					// suffixed variants such as "-NUOS" still match. The output raster has the
					// canvas size and the input's band count and type, and the task's result
					// replaces this reference.
					raster= createRaster(bands, dataType);
                    // ----------------------
                    ImageResamplerWorker resamplerTask= new ImageResamplerWorker( 
                    	                                floatPixels, raster, 
	                   		   	                        width, height,
                                                        outWidth, outHeight,
					                                    offsetX, offsetY, rotation, // initialize with global angle 
				                                        sourcePoints, compositionType, 
				                                        maxPixel,
				                                        boundsXY,
				                                        scale);
                    // Dropping this method's reference leaves the task as the array's only holder
                    // here.
                    floatPixels= null;
                    // The task queues behind any resampling already on the shared single thread,
                    // so the time spent waiting counts toward this worker's run.
                    resampleExecutor.submit(resamplerTask);
                    while(!resamplerTask.isDone()) {
            	        try {
            	            Thread.sleep(100);
            	        } 
            	        catch (InterruptedException ex) {
            	            cancel(true);  // throw exception
            	        }
            	        if (isCancelled()) {
            	            resamplerTask.cancel(true);
            	            return null;
            	        }
                        // Maps resampler progress 0 to 100 onto 15 to 85; for example, progress 40
                        // gives 15 + 28 = 43.
                        setProgress(Math.min(15 + (int)(resamplerTask.getProgress() * 0.7), 100));
                    }
            	    try {
            	        // isDone is already true, so get returns the filled raster immediately or
            	        // throws the task's failure.
            	        raster= (WritableRaster)resamplerTask.get();
            	    }
            	    catch (InterruptedException ex) {
            	        // cancel does not leave the branch; the isCancelled check after both
            	        // branches returns null.
            	        cancel(true);
            	    }
            	    catch (ExecutionException ex) {	
            	        WorkerErrorDialog.showWorkerError(ex, new String("NearestNeighbourResampler"));  
		     		    cancel(true);
            	    }
            	    catch (CancellationException ex) {
            	        cancel(true);  // throw exception
            	    }
                    resamplerTask= null;
				}
				// --------------------------------------------------------------
				// BILINEAR RESAMPLER -------------------------------------------
				else if (resamplerName.equals(TalbeVik.resamplerNames[1])) {
					raster= createRaster(bands, dataType);				
                    // --------------------------
                    BilinearResampler resamplerTask= new BilinearResampler( 
                    	                             floatPixels, raster, 
	                   		   	                     width, height,
                                                     outWidth, outHeight,
					                                 offsetX, offsetY, rotation, // initialize with global angle 
				                                     sourcePoints, compositionType, 
				                                     maxPixel,
				                                     boundsXY,
				                                     scale);
                    // --------------------------
                    floatPixels= null;
                    // --------------------------
                    resampleExecutor.submit(resamplerTask);
                    while(!resamplerTask.isDone()) {
            	        try {
            	            Thread.sleep(100);
            	        } 
            	        catch (InterruptedException ex) {
            	            cancel(true);  // throw exception
            	        }
            	        if (isCancelled()) {
            	            resamplerTask.cancel(true);
                            return null;
            	        }
                        setProgress(Math.min(15 + (int)(resamplerTask.getProgress() * 0.7), 100));
                    }
            	    try {
            	        raster= (WritableRaster)resamplerTask.get();
            	    }
            	    catch (InterruptedException ex) {
            	        cancel(true);
            	    }
            	    catch (ExecutionException ex) {	
            	        WorkerErrorDialog.showWorkerError(ex, new String("BilinearResampler"));  
		     		    cancel(true);
            	    }
            	    catch (CancellationException ex) {
            	        cancel(true);  // throw exception
            	    }
                    resamplerTask= null;
                }
				// --------------------------------------------------------------
				// MITCHELL-NETRAVALI RESAMPLER ---------------------------------
				else if (resamplerName.contains(TalbeVik.resamplerNames[2]) |
					     resamplerName.contains(TalbeVik.resamplerNames[3]) |
				      	 resamplerName.contains(TalbeVik.resamplerNames[4])) 
				{
					boolean isNUOS;
					if (!resamplerName.contains("-NUOS")) {
						isNUOS= false;
					}
					else {
						isNUOS= true;
					}
					// --------------------------------------------------------------
					double cardinalB= -99.0; 
					// The entry condition guarantees that one of the three names matches, so these
					// -99 initial values are always replaced. If a name contains more than one,
					// the earliest test wins.
					double cardinalC= -99.0;
					if (resamplerName.contains(TalbeVik.resamplerNames[2])) {
						cardinalB= 1.0;
						cardinalC= 0.0;
					}
					else if (resamplerName.contains(TalbeVik.resamplerNames[3])) {
						cardinalB= 1.0 / 3.0;
						cardinalC= 1.0 / 3.0;
					}
					else if (resamplerName.contains(TalbeVik.resamplerNames[4])) {
						cardinalB= 0.0;
						cardinalC= 0.5;
					}
					// --------------------------------------------------------------
					raster= createRaster(bands, dataType);
                    // --------------------------
                    MitchellNetravaliResampler resamplerTask= new MitchellNetravaliResampler(                            
                                                             floatPixels, raster, 									                                    										    	
                                                             width, height,
                                                             outWidth, outHeight,
									                         offsetX, offsetY, rotation, // initialize with global angle 
									                         sourcePoints, compositionType, 
								                             maxPixel,
								                             boundsXY, isNUOS,
								                             scale, cardinalB, cardinalC);
                    // --------------------------
                    floatPixels= null;
                    // --------------------------
                    resampleExecutor.submit(resamplerTask);
                    while(!resamplerTask.isDone()) {
            	        try {
            	            Thread.sleep(100);
            	        } 
            	        catch (InterruptedException ex) {
            	            cancel(true);  // throw exception
            	        }
            	        if (isCancelled()) {
            	            resamplerTask.cancel(true);
                            return null;
            	        }
                        setProgress(Math.min(15 + (int)(resamplerTask.getProgress() * 0.7), 100));
                    }
            	    try {
            	        raster= (WritableRaster)resamplerTask.get();
           	        }
                    catch (InterruptedException ex) {
            	        cancel(true);
            	    }
            	    catch (ExecutionException ex) {	
            	        WorkerErrorDialog.showWorkerError(ex, new String("MitchellNetravaliCubicFilterResampler"));  
		     		    cancel(true);
            	    }
            	    catch (CancellationException ex) {
            	        cancel(true);  // throw exception
            	    }
                    resamplerTask= null;
				}					
				// --------------------------------------------------------------
				// LANCZOS RESAMPLER --------------------------------------------
				else if (resamplerName.contains(TalbeVik.resamplerNames[5]) |
						 resamplerName.contains(TalbeVik.resamplerNames[6]) |
						 resamplerName.contains(TalbeVik.resamplerNames[7])) {
					// convolution kernel order
				    // a = 3 | a = 4 | a = 5			
					// NUOS filter? ------------------------------------------------
					boolean isNUOS;
					if (!resamplerName.contains("-NUOS")) {
						isNUOS= false;
					}
					else {
						isNUOS= true;
					}
					// -------------------------------------------------------------
					int a= -99; 
					// As with B and C above, the entry condition guarantees a = 3, 4 or 5, tested
					// in that order.
					if (resamplerName.contains(TalbeVik.resamplerNames[5])) {
						a= 3;
					}
					else if (resamplerName.contains(TalbeVik.resamplerNames[6])) {
						a= 4;
					}
					else if (resamplerName.contains(TalbeVik.resamplerNames[7])) {
						a= 5;
					}
					// --------------------------
					raster= createRaster(bands, dataType);
                    // --------------------------
                    LanczosResamplerWorker resamplerTask= new LanczosResamplerWorker( 
                    	                                   floatPixels, raster,                                		    
			                                               width, height,																
			                                               outWidth, outHeight,
								                           offsetX, offsetY, rotation, // initialize with global angle 
								                           sourcePoints, compositionType, 
								                           maxPixel, a,
								                           boundsXY, isNUOS,
								                           scale);
                    // --------------------------
                    floatPixels= null;
                    // --------------------------
                    resampleExecutor.submit(resamplerTask);
                    while(!resamplerTask.isDone()) {
            	        try {
            	            Thread.sleep(100);
            	        } 
            	        catch (InterruptedException ex) {
            	            cancel(true);  // throw exception
            	        }
            	        if (isCancelled()) {
            	            resamplerTask.cancel(true);
                            return null;
            	        }
                        setProgress(Math.min(15 + (int)(resamplerTask.getProgress() * 0.7), 100));
                    }
            	    try {
            	        raster= (WritableRaster)resamplerTask.get();
            	    }
			     	catch (InterruptedException ex) {
			            cancel(true);
			        }
			     	catch (ExecutionException ex) {	
			            WorkerErrorDialog.showWorkerError(ex, new String("LanczosResampler"));  
			     		cancel(true);
			         }
			     	catch (CancellationException ex) {
			            cancel(true);  // throw exception
                    }
                    resamplerTask= null;
				}
				// --------------------------------------------------------------
				actInf= null;
				// Released after a named resampler. The drizzle branch still needs actInf and
				// keeps it until after blending.
				sourcePoints= null;
		    }
	    	else {  
				// Drizzle writes into a float canvas it is given rather than into a raster.
				// Mapping info, scaleFactor and dropShape take the place of source points, bounds,
				// scale and maxPixel.
				raster= null;
		    	float[][][] resampledPixels= new float[bands][outHeight][outWidth];
				DrizzleResampler resamplerTask= new DrizzleResampler(floatPixels, resampledPixels,
						                                             width, height, outWidth, outHeight,
					                                                 offsetX, offsetY, rotation, actInf,
				                                                     compositionType, scaleFactor, dropShape);
                floatPixels= null;
                // Only the task still references the canvas; get() below supplies the array used
                // afterwards.
                resampledPixels= null;
                resampleExecutor.submit(resamplerTask);
                while(!resamplerTask.isDone()) {
            	    try {
            	        Thread.sleep(100);
            	    } 
            	    catch (InterruptedException ex) {
            	        cancel(true);
            	    }
            	    if (isCancelled()) {
            	        resamplerTask.cancel(true);
            	        return null;
            	    }
                    setProgress(Math.min(15 + (int)(resamplerTask.getProgress() * 0.7), 100));
                }
            	try {
            	    resampledPixels= (float[][][])resamplerTask.get();
            	}
				catch (InterruptedException ex) {
                    cancel(true);
                }
			    catch (ExecutionException ex) {	
                    WorkerErrorDialog.showWorkerError(ex, new String("DrizzleResampler"));  
		     		cancel(true);
                }
			 	 catch (CancellationException ex) {
    	         cancel(true);
                }
				// --------------------------------------------------------------
				// create an image raster to be returned
				raster= createRaster(bands, dataType);				
				// The raster is filled row by row from the float canvas, with setSamples
				// converting each float into the raster's own data type.
				for (int band= 0; band<bands; band++) {
					for (int j= 0; j<outHeight; j++) {
					    raster.setSamples(0, j, outWidth, 1, band, resampledPixels[band][j]);
					}
				}
				// --------------------------------------------------------------
				resampledPixels= null;
				// With blending on, the drizzle coverage map becomes the mask at index 10.
				// Multiband blending below may then scale it by a border mask.
				if (blendEnabled) {
					// save the coverage map as a multi band mask
					resultData[10]= resamplerTask.getCoverageMap();
				}				
				resamplerTask.clearCoverageMap();
				resamplerTask= null;
		    }
	    	// --------------------------------------------------------------------
	    	floatPixels= null;
	        // --------------------------------------------------------------------		    
			if (isCancelled()) {
				return null;
			}
			// --------------------------------------------------------------------
			// create new buffered image and store this
			ComponentColorModel model= new ComponentColorModel(colorSpace, hasAlpha, isPreMultiplied, type, 
					raster.getDataBuffer().getDataType());
            // The image is rebuilt from the captured colour model settings and the new raster's
            // data type, which createRaster matched to the input's. It replaces the input image at
            // index 1 with the canvas-sized result.
            resultData[1]= new BufferedImage(model, raster, false, new Properties());
			colorSpace= null;
			model= null;
			raster= null;
			// Progress 90 marks resampling as done; the mask phase fills 90 to 98.
			setProgress(Math.min(90, 100));
		}
            // --------------------------------------------------------------------- 			
            // SECOND PHASE: blending (if needed) ---------------------------------	
			if (blendEnabled) {					
				if (multiBand) {
					// get the mask for the current frame using multi band blending
					   BorderMaskWorker maskTask= new BorderMaskWorker(resultData, blendWeight);
		               WorkerPools.executor.submit(maskTask);
			        while(!maskTask.isDone()) {
						try {
			        	    Thread.sleep(100);
			            } 
			        	catch (InterruptedException ex) {
			        	    cancel(true);  
			        	}
			        	if (isCancelled()) {
			        	    maskTask.cancel(true);
			        	    return null;
			        	}
			            // Maps mask progress 0 to 100 onto 90 to 98; for example, 100 gives 90 + 8
			            // = 98.
			            setProgress(Math.min(90 + (int)(maskTask.getProgress() * 0.08), 100));
			         }
			         byte[][][] mask= null;
			         try {
			             mask= (byte[][][])maskTask.get();
			         }            	                    
			         catch (InterruptedException ex) {
			             cancel(true);
			         }
				     catch (ExecutionException ex) {	
			             WorkerErrorDialog.showWorkerError(ex, new String("MultiBandBlender"));  
		     		     cancel(true);
				     }
				     catch (CancellationException ex) {
                         cancel(true);  // throw exception
				     }
			         maskTask= null;		                    
			         // After a failed or cancelled mask task, null is returned and the mask at
			         // index 10 is left as it was.
			         if (isCancelled()) {
			             mask= null;
			             return null;
			         }
					 // ---------------------------------------------------------------
					 if (!skipResample & !skipBlend) {
					 	 // replace the previous mask
						 resultData[10]= mask;
						 // clean up
						 mask= null;
					 }
					 else {
						 // scale the existing mask by the new one (percent)
						 byte[][][] tmp= (byte[][][])resultData[10];
						 // Drizzle branch: index 10 already holds the coverage map, since this
						 // phase also requires blendEnabled. Each element becomes coverage times
						 // mask divided by 100, rounded, so 50 and 80 give 40. The loop bounds
						 // come from the coverage map.
						 int sz1= tmp.length;
						 int  sz2= tmp[0].length;
						 int  sz3= tmp[0][0].length;
						 byte[][][] byteArray= new byte[sz1][sz2][sz3];
						 for (int q= 0; q<sz1; q++) {
							 for (int r= 0; r<sz2; r++) {
								for (int s= 0; s<sz3; s++) {								 
									 byteArray[q][r][s]= (byte)Math.round((double)(tmp[q][r][s] * mask[q][r][s]) / 100.0);
								}
							 }
						 }
						 resultData[10]= byteArray;
					     byteArray= null;
					     // clean up
					     mask= null;
					     tmp= null;
					}
				}										
			}
		actInf= null;
		sourcePoints= null;
        // --------------------------------------------------------------------------
		// empty pixel statistics
		resultData[15]= new int[4];
		// image size
		int[] size= new int[2];
		// Size is read from the final image at index 1.
		size[0]= ((BufferedImage)resultData[1]).getWidth();
		size[1]= ((BufferedImage)resultData[1]).getHeight();
		resultData[21]= size;
		size= null;
		setProgress(Math.min(100, 100));
		return resultData;
	}
	
	//   ----------------------------------------------------------------------------
    
	@Override
	public void done() {
		// Runs after compute ends. get() only consumes the outcome, and any exception it throws is
		// ignored here.
		try {
			get();
		}
		catch (InterruptedException ex) {
		}
		catch (ExecutionException ex) {}
		catch (CancellationException ex) {}
		// Drops this worker's references to frame data. The value compute returned is still held
		// by the SwingWorker for get().
		resultData= null;
		blendMode= null;
		resamplerName= null;
		frameTable= null;
		compositionType= null;
		operation= null;
	}
	
	//   ----------------------------------------------------------------------------
	
	private WritableRaster createRaster(int bands, int dataType) {
		// create a WritableRaster
		int[] bandOffsets= new int[bands];
		// Band i sits at offset i within each pixel, so samples are interleaved pixel by pixel as
		// b0, b1, b2, b0, b1, b2 for three bands.
		for(int band= 0; band < bands; band++) {
     	    bandOffsets[band]= band;
        }
		// One buffer element per canvas sample, so 1000 x 800 with 3 bands needs 2,400,000
		// elements. Each row spans outWidth * bands elements, the scanline stride used below.
		int size= outWidth * outHeight * bands;
		SampleModel sampleModel;
		DataBuffer buf;
		// Each supported DataBuffer type gets a matching buffer and sample model; any other type
		// leaves raster null.
		WritableRaster raster= null;
		// DataBuffer.TYPE_BYTE ------------------------------------
		if (dataType == DataBuffer.TYPE_BYTE) {
			buf= new DataBufferByte(size);
			sampleModel= new PixelInterleavedSampleModel(
			                 DataBuffer.TYPE_BYTE, outWidth, outHeight, 
				             bands, outWidth * bands, bandOffsets);
			raster= Raster.createWritableRaster(sampleModel, buf, null);	
			sampleModel= null;
			buf= null;
		}
		// DataBuffer.TYPE_USHORT --------------------------------
		else if (dataType == DataBuffer.TYPE_USHORT) {
			buf= new DataBufferUShort(size);
			sampleModel= new PixelInterleavedSampleModel(
			                 DataBuffer.TYPE_USHORT, outWidth, outHeight, 
				             bands, outWidth * bands, bandOffsets);
			raster= Raster.createWritableRaster(sampleModel, buf, null);	
			sampleModel= null;
			buf= null;
		}
		// DataBuffer.TYPE_SHORT -------------------------------------
		else if (dataType == DataBuffer.TYPE_SHORT) {
			buf= new DataBufferShort(size);
			sampleModel= new PixelInterleavedSampleModel(
			                 DataBuffer.TYPE_SHORT, outWidth, outHeight, 
				             bands, outWidth * bands, bandOffsets);
			raster= Raster.createWritableRaster(sampleModel, buf, null);	
			sampleModel= null;
			buf= null;
		}
		// DataBuffer.TYPE_INT ----------------------------------------------------
		else if (dataType == DataBuffer.TYPE_INT) {
			buf= new DataBufferInt(size);
			sampleModel= new PixelInterleavedSampleModel(
			                 DataBuffer.TYPE_INT, outWidth, outHeight, 
				             bands, outWidth * bands, bandOffsets);
			raster= Raster.createWritableRaster(sampleModel, buf, null);	
			sampleModel= null;
			buf= null;
		}
		// DataBuffer.TYPE_FLOAT -----------------------------------------------------
		else if (dataType == DataBuffer.TYPE_FLOAT) {
			buf= new DataBufferFloat(size);
			sampleModel= new PixelInterleavedSampleModel(
			                 DataBuffer.TYPE_FLOAT, outWidth, outHeight, 
				             bands, outWidth * bands, bandOffsets);
			raster= Raster.createWritableRaster(sampleModel, buf, null);	
			sampleModel= null;
			buf= null;
		}
		// DataBuffer.TYPE_DOUBLE --------------------------------------------------
		else if (dataType == DataBuffer.TYPE_DOUBLE) {
			buf= new DataBufferDouble(size);
			sampleModel= new PixelInterleavedSampleModel(
			                 DataBuffer.TYPE_DOUBLE, outWidth, outHeight, 
				             bands, outWidth * bands, bandOffsets);
			raster= Raster.createWritableRaster(sampleModel, buf, null);	
			sampleModel= null;
			buf= null;
		}
		buf= null;
		return raster;
	}
	
	//   ----------------------------------------------------------------------------

  	@Override
	protected Object doInBackground() {
		// compute runs on the worker thread, and its return value becomes the SwingWorker's
		// result, read in done.
		return compute();
	}
  	
    //   ----------------------------------------------------------------------------
    
}
