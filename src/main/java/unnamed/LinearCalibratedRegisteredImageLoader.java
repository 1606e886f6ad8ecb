/*
 * Loads one light frame as a linear image on a background thread, calibrated with its matched
 * master frames and registered when its registration rows allow it. loadImage reads the stretch,
 * colour, crop, debayer and binning settings from the shared TalbeVik controls and WorkerPools,
 * and decides from the row at index whether registration applies. It then makes sure calibration
 * masters are matched: a CalibrationMatcher runs when WorkerPools.frameTable is null, otherwise a
 * CalibrationVerifyWorker runs, followed by a matcher if verification fails. The masters found for
 * the file go to a GeneralImageLoader, which is polled every 100 ms while cancellation is
 * honoured. When that load reports dark scaling, one of its results is written back into
 * frameTable, and done reports any failure and drops the references.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Every return in loadImage is null, so this worker is used only for its side effects and not for
 * a value.
 */
public class LinearCalibratedRegisteredImageLoader extends SwingWorker {

	String name;
	File file;
	/**
	 * clone copies only the outer array, so the rows stay shared with the caller. Column 1 holds
	 * the row text that picks the low clip method, and column 2 holds the frame's File.
	 */
	Object entries[][];
	/**
	 * For the row at index, column 6 is read as a Boolean and must be true for registration to
	 * apply.
	 */
	Object registrationRows[][];
	/**
	 * For each frame k, registrationData[k][0] item 3 is the frame's File and item 4 is a Boolean
	 * flag that registration also requires.
	 */
	Object registrationData[][][];
	/**
	 * Row in entries, registrationRows and registrationData that this load is for.
	 */
	int index;
	
    /**
     * In is cloned without a null check, so it must be non-null. In_rows or regData may be null,
     * and then the frame loads unregistered.
     */
    public LinearCalibratedRegisteredImageLoader(String name, File imageFile,Object[][] In, Object[][] In_rows,Object[][][] regData,int idx){
		super();
		this.name = name;
		this.file = imageFile;
		this.entries = In.clone();
		if (In_rows != null){
		    this.registrationRows = In_rows.clone();
		} else {
			this.registrationRows = null;;
		}
		if (regData != null){
		    this.registrationData = regData.clone();
		} else {
			this.registrationData = null;;
		}
		this.index = idx;
	}
    
    
/**
 * Runs on the worker thread and reads Swing controls directly. Cancellation and errors both end
 * the load with null, and errors are shown through WorkerErrorDialog.
 */
public Void loadImage(){
    	
    	ConsolePanel.writeLine("IMAGE VIEWER: loading into Linear Calibrated Registered Image Loader: "+file.toString());

        // WorkerPools maps the row text in column 1 to a low clip method name.
        String low_clip_method = WorkerPools.getLowClipMethod((String)entries[index][1]);
		// Slider values are in thousandths, so a slider at 250 gives 0.25.
		double black = (double)WorkerPools.stretchControls.blackPointSlider.getValue()/1000; 
	    double mtf_shadows = (double)WorkerPools.stretchControls.shadowsSlider.getValue()/1000;
	    double mtf_highlights = (double)WorkerPools.stretchControls.highlightsSlider.getValue()/1000;
	    boolean applyCurves;
	    if (TalbeVik.applyCurvesCheckBox.isSelected()) {
	    	applyCurves = true;
	    } else {
	    	applyCurves = false;
	    }
	    boolean flipvertical;
	    if (TalbeVik.flipVerticalCheckBox.isSelected()) {
	    	flipvertical = true;
	    } else {
	    	flipvertical = false;
	    }
	    
	    String view_image_Key;
	    view_image_Key = (String) TalbeVik.viewImageComboBox.getItemAt(TalbeVik.viewImageComboBox.getSelectedIndex());
	    
	    String colorSpace;
	    colorSpace = (String) TalbeVik.colorSpaceComboBox.getItemAt(TalbeVik.colorSpaceComboBox.getSelectedIndex());
	    
	    int idx;
	    boolean autoFunction;
	    
    	if (TalbeVik.autoFunctionCheckBox.isSelected()) {
    		autoFunction = true;
    	} else {
    		autoFunction = false;
    	}
	    
	    String RGBFrameControlKey;
	    boolean active_only;
	    boolean registration_on;
	    idx = 0;
	    // This loader applies no normalization: it uses the first normalization mode, no noise
	    // layers and no active-only filter.
	    RGBFrameControlKey = TalbeVik.normalizationModes[0];
	    active_only = false;
	    registration_on = false;
	    double[][] noise_layers = null;
	    // A row listed after the star analysis and registration (a saved stack) has no entry in
	    // their tables, and is loaded unregistered.
	    if (registrationRows != null && registrationData != null && index < registrationRows.length
	    		&& index < registrationData.length) {
		    // registration_on ends true only if column 6 of the row and item 4 of
		    // registrationData[index][0] are both true. Either one being false clears it and stops
		    // the loop, and an empty row leaves it false.
		    for (idx = 0; idx < registrationRows[index].length; idx++){
		    	if ((boolean)(registrationRows[index][6]) == true) {
		    		if ((boolean)(registrationData[index][0][4]) == true) {
		    			registration_on = true;
		    		} else {
		    			registration_on = false;
		    			break;
		    		}
		    	} else {
		    		registration_on = false;
		    		break;
		    	}
		    }
	    }
	    
	    String crop_Key;
	    crop_Key = (String) TalbeVik.cropComboBox.getItemAt(TalbeVik.cropComboBox.getSelectedIndex());
	    
	    String nchannelKey;
	    nchannelKey = (String) TalbeVik.nChannelComboBox.getItemAt(TalbeVik.nChannelComboBox.getSelectedIndex());
	    
	    int idx_old = 0;
	    boolean is_registered = false;
	    
	    String ditherKey;
	    ditherKey = (String) TalbeVik.ditherComboBox.getItemAt(TalbeVik.ditherComboBox.getSelectedIndex());
	    
	    String transposectrl_string = null;
	    
	    String CFAKey;
	    String cfaStr = "";
	    CFAKey = (String) TalbeVik.interpolationCombo.getItemAt(TalbeVik.interpolationCombo.getSelectedIndex());
	    if (TalbeVik.nuosCheckBox.isSelected()){
	    	cfaStr = "-NUOS";
	    } 
	    // The single | evaluates both comparisons. The first two interpolations never get the suffix.
	    // Every other one gets "-NUOS" when the NUOS box is ticked.
	    if (CFAKey.equals(TalbeVik.interpolationNames[0]) | CFAKey.equals(TalbeVik.interpolationNames[1])) {
	    	CFAKey = CFAKey;
	    } else {
	    	CFAKey = CFAKey+cfaStr;
	    }
	    boolean drizzleDemosaic = false;
	    boolean resample = false;
	    // The combo item is cast to float and then widened to double.
	    double multiplier = (float)TalbeVik.multiplierComboBox.getItemAt(TalbeVik.multiplierComboBox.getSelectedIndex());
	    double drizzlesigma = 1.0;
	    
	    // Finds the registrationData entry whose File is the same object (==) as the row's File.
	    // If several match, the last one wins; if none match, is_registered stays false and
	    // idx_old stays 0.
	    if (registration_on){
	    	for (int k = 0; k < registrationData.length; k++){
	    	    if ((File)registrationData[k][0][3] == (File)entries[index][2]){
	    	    	idx_old = k;
	    	    	is_registered = true;
	    	    }
	    	}
	       	String binKey;
	       	binKey = (String) TalbeVik.binComboBox.getItemAt(TalbeVik.binComboBox.getSelectedIndex());
	    	// Bin mode 0 debayers normally, mode 1 drizzles without resampling, and mode 2
	    	// drizzles with resampling. Any other bin mode keeps all three defaults, including
	    	// sigma 1.0.
	    	if (binKey.equals(TalbeVik.binModes[0])){
	    		drizzleDemosaic = false;
	    		resample = false;
	    	} else if (binKey.equals(TalbeVik.binModes[1])){
	    		drizzleDemosaic = true;
	    		resample = false;
	    		drizzlesigma = (double)(TalbeVik.drizzleSigmaComboBox.getItemAt(TalbeVik.drizzleSigmaComboBox.getSelectedIndex()));
	    	} else if (binKey.equals(TalbeVik.binModes[2])){
	    		drizzleDemosaic = true;
	    		resample = true;
	    		drizzlesigma = (double)(TalbeVik.drizzleSigmaComboBox.getItemAt(TalbeVik.drizzleSigmaComboBox.getSelectedIndex()));
			    // With resampling, the view key becomes a drizzle variant: modes 5, 7 and 9 give
			    // the haSIINII key, 8 gives OIII, 6 gives hBeta, and 11 to 13 give dualHaOIII.
			    // Every other mode falls back to view mode 0.
			    if ((view_image_Key.equals(TalbeVik.viewImageModes[5])) | (view_image_Key.equals(TalbeVik.viewImageModes[7])) | (view_image_Key.equals(TalbeVik.viewImageModes[9]))){	
			    	view_image_Key = "haSIINIIBayerDrizzleDemosaicString";
			    } else if (view_image_Key.equals(TalbeVik.viewImageModes[8])) {
			    	view_image_Key = "OIIIBayerDrizzleDemosaicString";
			    } else if (view_image_Key.equals(TalbeVik.viewImageModes[6])) {
			        view_image_Key = "hBetaBayerDrizzleDemosaicString";
			    } else if ((view_image_Key.equals(TalbeVik.viewImageModes[11])) | (view_image_Key.equals(TalbeVik.viewImageModes[12])) | (view_image_Key.equals(TalbeVik.viewImageModes[13]))){
			    	view_image_Key = "dualHaOIIIBayerDrizzleDemosaicString";
			    } else {
			    	view_image_Key = TalbeVik.viewImageModes[0];
			    }
	    	}
	    }
	    if (is_registered) {
	    	ConsolePanel.writeLine("IMAGE VIEWER: registration parameters were found for: "+file.toString());
	    } else {
	    	ConsolePanel.writeLine("IMAGE VIEWER: NOT FOUND registration parameters for: "+file.toString());
	    }
	    
	    boolean useBias = false;
	    File biasFile = null;
		String biasImageType = null;
	    boolean useDark = false;
	    boolean scaleDark = false;
	    double[] darkScaleFactors = null;
	    File darkFile = null;
		String darkImageType = null;
	    boolean useFlat = false;
	    File flatFile = null;
		String flatImageType = null;
	    boolean useBadPixelMap = false;
	    File badPixelMapFile = null;
		String badPixelMapImageType = null;
		
		// With no frame table yet, the masters must be matched first. With a table, they are
		// verified and matched again only if verification fails.
		if (WorkerPools.frameTable == null){
			CalibrationMatcher matchCalibration = new CalibrationMatcher();
			matchCalibration.addPropertyChangeListener(matchCalibration);
			
			matchCalibration.execute();
			// Polls every 100 ms until the matcher reports running and the pools are ready and
			// idle. Cancelling cancels the matcher and ends the load with null.
			while(!CalibrationMatcher.running | !WorkerPools.ready
					 | WorkerPools.activeTasks.get() != 0) {
			    try {
					Thread.sleep(100); // Spinning master thread
				} catch (InterruptedException ignore) {}
			    if (isCancelled()){
			    	matchCalibration.cancel(true);
					matchCalibration = null;
					return null;
			    }
			}
			// Any failure or cancellation of the matcher also cancels this worker, and the check
			// below then ends the load.
			try {
				matchCalibration.get();
			} catch (InterruptedException ignore) {
				this.cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, (new String ("ReMatchCalibrationMasters")));
				this.cancel(true);
			} catch (CancellationException ignore) {
				this.cancel(true);
			}
			matchCalibration.removePropertyChangeListener(matchCalibration);
			matchCalibration = null;
			if (isCancelled()){
				return null;
			}
			
		} else {

			CalibrationVerifyWorker verifyCalibration = new CalibrationVerifyWorker();
			verifyCalibration.addPropertyChangeListener(verifyCalibration);
			
			verifyCalibration.execute();
			// Waits in the same way as the matcher loop above, but on
			// CalibrationVerifyWorker.verifying.
			while(!CalibrationVerifyWorker.verifying | !WorkerPools.ready
					 | WorkerPools.activeTasks.get() != 0) {
			    try {
					Thread.sleep(100); // Spinning master thread
				} catch (InterruptedException ignore) {}
			    if (isCancelled()){
			    	verifyCalibration.cancel(true);
					verifyCalibration = null;
					return null;
			    }
			}
			// isOK stays false when get fails, but this worker has then been cancelled, so the
			// check below returns before any rematch.
			boolean isOK = false;
			try {
				isOK = (boolean)verifyCalibration.get();
			} catch (InterruptedException ignore) {
				this.cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, (new String ("VerifyCalibrationMasters")));
				this.cancel(true);
			} catch (CancellationException ignore) {
				this.cancel(true);
			}
			verifyCalibration.removePropertyChangeListener(verifyCalibration);
			verifyCalibration = null;
			if (isCancelled()){
				return null;
			}

			if (!isOK){
				
				CalibrationMatcher matchCalibration = new CalibrationMatcher();
				matchCalibration.addPropertyChangeListener(matchCalibration);
				
				matchCalibration.execute();
				while(!CalibrationMatcher.running | !WorkerPools.ready
						 | WorkerPools.activeTasks.get() != 0) {
				    try {
						Thread.sleep(100); // Spinning master thread
					} catch (InterruptedException ignore) {}
				    if (isCancelled()){
				    	matchCalibration.cancel(true);
						matchCalibration = null;
						return null;
				    }
				}
				try {
					matchCalibration.get();
				} catch (InterruptedException ignore) {
					this.cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, (new String ("ReMatchCalibrationMasters")));
					this.cancel(true);
				} catch (CancellationException ignore) {
					this.cancel(true);
				}
				matchCalibration.removePropertyChangeListener(matchCalibration);
				matchCalibration = null;
				if (isCancelled()){
					return null;
				}
				
			}

		}
		
		// Slots hold master file and image type pairs: 1 and 2 for bias, 3 and 4 for dark, 5 and 6
		// for flat, 7 and 8 for the bad pixel map. Slot 9 is the dark scaling flag and slot 10 holds
		// optional dark scale factors. A null master slot leaves that master off.
		Object[] calmasters = LightFrameCalibrator.findCalibration(file);
			
		// A null result leaves all four masters off.
		if (calmasters != null){
			if (calmasters[1] != null){
				useBias = true;
				biasFile = (File) calmasters[1];
				biasImageType = (String)calmasters[2];
			} 
			if (calmasters[3] != null){
				useDark = true;
				darkFile = (File) calmasters[3];
				darkImageType = (String)calmasters[4];
			    // The dark scaling flag and factors are read only when a dark master exists.
			    scaleDark = (boolean)calmasters[9];
			    if (calmasters[10] != null){
			    	darkScaleFactors = (double[]) calmasters[10];
			    }
			} 
			if (calmasters[5] != null){
				useFlat = true;
				flatFile = (File) calmasters[5];
				flatImageType = (String)calmasters[6];
			} 
			if (calmasters[7] != null){
				useBadPixelMap = true;
				badPixelMapFile = (File) calmasters[7];
				badPixelMapImageType = (String)calmasters[8];
			}
		}
		calmasters = null;
			
		GeneralImageLoader generalImageLoader = null;

		// The arguments are matched by position, so their order must follow the GeneralImageLoader
		// constructor. Registration uses is_registered, registrationData and idx_old, while the
		// normalization slots get the first mode and null layers.
		generalImageLoader = new GeneralImageLoader(	   
                   name,"linearImage", false,
                   file,
                   black, mtf_shadows, mtf_highlights,
                   applyCurves, 
                   view_image_Key, colorSpace,
                   flipvertical, true,
                   useDark,darkFile,darkImageType,
                   useBadPixelMap,badPixelMapFile,badPixelMapImageType,
                   useBias,biasFile,biasImageType,
                   useFlat,flatFile,flatImageType,
                   is_registered,
                   registrationData, idx_old,
                   noise_layers,
                   RGBFrameControlKey,transposectrl_string,
                   active_only,
                   drizzleDemosaic,resample,multiplier,
                   drizzlesigma,
                   nchannelKey,
                   false,
                   WorkerPools.loaderSettings,
                   ditherKey, 
                   CFAKey,
                   crop_Key,
                   "getComposition",
                   false,
                   0.0,
                   low_clip_method,
                   scaleDark,darkScaleFactors,
                   autoFunction);		
		
        // Polls every 100 ms until the image load finishes. A cancel of this worker is passed on
        // to the image loader with cancel(true).
        generalImageLoader.execute();
    	while (!generalImageLoader.isDone()) {
		    try {
				Thread.sleep(100); // Spinning master thread
			} catch (InterruptedException ignore) {}
		    
		    if (isCancelled()){
		    	generalImageLoader.cancel(true);
		    	generalImageLoader = null;
		    }
		}
    	if (isCancelled()){
    		return null;
    	}
    	try {
    		// This get rethrows any load failure before a result is used.
    		generalImageLoader.get();
    		// When the dark was scaled, item 42 of the result array (a double[] or null) goes into
    		// column 10 of the first frameTable row whose column 0 names the same path as the
    		// loaded frame. No other rows are touched.
    		if (generalImageLoader.isDarkScaled()) {
    			Object[] resultObjects = (Object[])generalImageLoader.get();
    			double[] fast_crop = null;
    			if (resultObjects[42] != null){
    				fast_crop = (double[])resultObjects[42];
    			} 
    			resultObjects = null;
				File cropped_to_file = generalImageLoader.getFrameFile();
				int loop1 = WorkerPools.frameTable.length;
				for (int preidx = 0; preidx < loop1; preidx++){
					File candidate = (File)WorkerPools.frameTable[preidx][0];
				    // Paths are compared as strings, so two different File objects for the same
				    // path still match.
				    if (cropped_to_file.toString().equals(candidate.toString())){
				    	WorkerPools.frameTable[preidx][10] = fast_crop;
				    	fast_crop = null;
				    	break;
				    } 
				    candidate = null;
				}
				cropped_to_file = null;
    		}
    	} catch (InterruptedException ignore) {
    		return null;
    	} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, (new String ("GeneralImageLoader")));
			return null;
	    } catch (CancellationException ignore) {
    		return null;
    	}
        generalImageLoader = null;
		return null;
        
    }
    
 	/**
 	 * Runs on the event thread after loadImage ends. Interruption and cancellation pass silently,
 	 * an exception thrown by loadImage is shown, and the fields are cleared in every case.
 	 */
 	@Override
    public void done() {
 	    try {
			get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e,(new String ("LinearCalibratedRegisteredImageLoader")));
		} catch (CancellationException ignore){
		} 
 	    file = null;
 	    name = null;
 	    entries = null;
 	    registrationRows = null;
 	    registrationData = null;
 	}

	/**
	 * The result is always the null that loadImage returns.
	 */
	@Override
	public Object doInBackground() {
		return loadImage();
	}
}
