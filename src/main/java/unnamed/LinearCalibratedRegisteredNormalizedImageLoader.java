/*
 * Loads one light frame as a linear image on a background thread, calibrated with matched masters,
 * registered when its rows allow it, and normalized when the row asks for it. loadImage reads
 * display, debayer, crop and binning settings from the shared TalbeVik controls and chooses
 * normalization modes from normalData and the row text. It sets active_only from the registration
 * flags, and that flag also gates the registration lookup. Masters are matched or verified as in
 * the unnormalized loader and looked up for the file, then passed with normalData to a
 * GeneralImageLoader that is polled every 100 ms. When that load reports dark scaling, one of its
 * results is copied into WorkerPools.frameTable, and done reports errors and clears the fields.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Every return in loadImage is null, so the worker serves only its side effects.
 */
public class LinearCalibratedRegisteredNormalizedImageLoader extends SwingWorker {

	String name;
	File file;
	/**
	 * Only the outer array is copied, so the rows stay shared with the caller. Column 1 holds the
	 * row text (low clip method and NORM marker), and column 2 holds the frame's File.
	 */
	Object entries[][];
	Object registrationRows[][];
	/**
	 * registrationData[k][0] item 3 is frame k's File, and item 4 is a Boolean flag that
	 * registration requires.
	 */
	Object registrationData[][][];
	/**
	 * Normalization data passed on to GeneralImageLoader as it is. A null array, or a null item 0,
	 * turns normalization off.
	 */
	Object normalData[];
	int index;
	
    /**
     * In must be non-null because it is cloned unchecked. In_rows, regData and normData may each
     * be null.
     */
    public LinearCalibratedRegisteredNormalizedImageLoader(String name, File imageFile,Object[][] In, Object[][] In_rows,Object[][][] regData, Object[] normData,  int idx){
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
		if (normData != null){
		    this.normalData = normData.clone();
		} else {
			this.normalData = null;;
		}
		this.index = idx;
	}
    
/**
 * Runs on the worker thread and reads Swing controls directly. Cancellation and errors end it with
 * null, and errors are shown through WorkerErrorDialog.
 */
public Void loadImage(){
    	
    	ConsolePanel.writeLine("IMAGE VIEWER: loading into Linear Calibrated Registered Normalized Image Loader: "+file.toString());

        String low_clip_method = (String)entries[index][1];
        // WorkerPools turns the row text into a low clip method name.
        low_clip_method = WorkerPools.getLowClipMethod(low_clip_method);
	    
        String crop_Key;
	    crop_Key = (String) TalbeVik.cropComboBox.getItemAt(TalbeVik.cropComboBox.getSelectedIndex());
	     
		// Slider values are in thousandths, so a slider at 500 gives 0.5.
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
	    
	    String nchannelKey;
	    nchannelKey = (String) TalbeVik.nChannelComboBox.getItemAt(TalbeVik.nChannelComboBox.getSelectedIndex());
	    
	    String subChannel_Normalization = null;
	    String noise_Normalization = null;
	    boolean active_normalization_only = false;
	    // The chosen normalization modes apply only with normalData item 0 present and " NORM" in
	    // the row text. For example, a row text without " NORM" gets the first normalization mode
	    // and a null noise mode, whatever the combos show.
	    if (normalData != null) {
		    if (normalData[0] != null){
			    if (((String)entries[index][1]).contains(" NORM")){
				    subChannel_Normalization = (String) TalbeVik.subChannelNormalizationComboBox.getItemAt(TalbeVik.subChannelNormalizationComboBox.getSelectedIndex());
				    noise_Normalization = (String) TalbeVik.noiseNormalizationComboBox.getItemAt(TalbeVik.noiseNormalizationComboBox.getSelectedIndex());
				    if (TalbeVik.activeNormalizationOnlyCheckBox.isSelected()) {
				    	active_normalization_only = true;
				    }
			    } else {
				    subChannel_Normalization = TalbeVik.normalizationModes[0];
			    }
		    } else {
			    subChannel_Normalization = TalbeVik.normalizationModes[0];
		    }
	    } else {
		    subChannel_Normalization = TalbeVik.normalizationModes[0];
	    }
	    
	    boolean active_only;
	    idx = 0;
	    active_only = false;
	    // A row listed after the star analysis and registration (a saved stack) has no entry in
	    // their tables, and is loaded unregistered.
	    if (registrationRows != null && registrationData != null && index < registrationRows.length
	    		&& index < registrationData.length) {
		    // active_only becomes true only when column 6 of the row and item 4 of
		    // registrationData[index][0] are both true. It then decides whether registration is
		    // looked up below, while GeneralImageLoader receives active_normalization_only.
		    if ((boolean)registrationRows[index][6] == true) {
			    if ((boolean)(registrationData[index][0][4]) == true) {
			    	active_only = true;
			    } else {
			    	active_only = false;
			    }
		    } else {
			    active_only = false;
		    }
	    }
	    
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
	    // The single | evaluates both comparisons. The first two interpolations never get the
	    // "-NUOS" suffix, and every other one gets it when the NUOS box is ticked.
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
	    
	    // Picks the registrationData entry whose File is the same object (==) as the row's File,
	    // with the last match winning. With no match, is_registered stays false and idx_old stays
	    // 0.
	    if (active_only){
	    	for (int k = 0; k < registrationData.length; k++){
	    	    if ((File)registrationData[k][0][3] == (File)entries[index][2]){
	    	    	idx_old = k;
	    	    	is_registered = true;
	    	    }
	    	}
	       	String binKey;
	       	binKey = (String) TalbeVik.binComboBox.getItemAt(TalbeVik.binComboBox.getSelectedIndex());
	    	// Bin mode 0 is a plain debayer, mode 1 drizzles, and mode 2 drizzles with resampling.
	    	// Mode 2 also maps view modes 5, 7 and 9 to the haSIINII key, 8 to OIII, 6 to hBeta,
	    	// 11 to 13 to dualHaOIII, and any other mode to view mode 0.
	    	if (binKey.equals(TalbeVik.binModes[0])){
	    		drizzleDemosaic = false;
	    		resample = false;
	    	} else if (binKey.equals(TalbeVik.binModes[1])){
	    		drizzleDemosaic = true;
	    		resample = false;
	    		// The drizzle sigma stays 1.0 unless a drizzle bin mode is chosen.
	    		drizzlesigma = (double)(TalbeVik.drizzleSigmaComboBox.getItemAt(TalbeVik.drizzleSigmaComboBox.getSelectedIndex()));
	    	} else if (binKey.equals(TalbeVik.binModes[2])){
	    		drizzleDemosaic = true;
	    		resample = true;
	    		drizzlesigma = (double)(TalbeVik.drizzleSigmaComboBox.getItemAt(TalbeVik.drizzleSigmaComboBox.getSelectedIndex()));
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
		
		// With no frame table, masters are matched first. With a table, they are verified, and
		// matching runs only if verification fails.
		if (WorkerPools.frameTable == null){

			CalibrationMatcher matchCalibration = new CalibrationMatcher();
			matchCalibration.addPropertyChangeListener(matchCalibration);
			
			matchCalibration.execute();
			// Waits in 100 ms steps until the matcher is running and the pools are ready and idle.
			// Cancellation stops the matcher and ends the load with null.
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
			// A failed or cancelled matcher cancels this worker as well, and the check below then
			// returns null.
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
			// Same wait as for the matcher, but on CalibrationVerifyWorker.verifying.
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
			// If get fails, isOK stays false, but this worker has then been cancelled, so the
			// rematch is never reached.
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
		
		// Slot layout is the same as in the other loader: bias 1 and 2, dark 3 and 4, flat 5 and
		// 6, bad pixel map 7 and 8, dark scaling flag 9, dark scale factors 10.
		Object[] calmasters = LightFrameCalibrator.findCalibration(file);
			
		// A null result leaves every master off. The dark scaling flag and factors are read only
		// alongside a dark master.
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

		// The arguments are matched by position. Here normalData and the two normalization modes
		// fill the slots that the unnormalized loader leaves at null and the first mode.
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
		           normalData,
		           subChannel_Normalization,noise_Normalization,
		           active_normalization_only,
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
		
		// Polls every 100 ms until the image load finishes. Cancelling this worker cancels the
		// image loader with cancel(true).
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
			// This get rethrows a load failure before any result is read.
			generalImageLoader.get();
			// After a scaled dark, item 42 of the result array (a double[] or null) goes into
			// column 10 of the first frameTable row whose column 0 has the loaded frame's path.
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
				    // Comparing paths as strings lets separate File objects for the same path
				    // match.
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
 	 * Runs on the event thread after loadImage ends. Interruption and cancellation are silent, any
 	 * exception thrown by loadImage is shown, and the fields are cleared either way.
 	 */
 	@Override
    public void done() {
 	    try {
			get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e,(new String ("LinearCalibratedRegisteredNormalizedImageLoader")));
		} catch (CancellationException ignore){
		} 
 	    file = null;
 	    name = null;
 	    entries = null;
 	    registrationRows = null;
 	    registrationData = null;
 	    normalData = null;
 	}

	/**
	 * The result is always the null returned by loadImage.
	 */
	@Override
	public Object doInBackground() {
		return loadImage();
	}
}
