/*
 * Runs one image-calibration task on a SwingWorker background thread. It either loads a file
 * through GeneralImageLoader or takes an image data array handed in, then branches on the task
 * name to light-pollution removal, background calibration, star color calibration or vignetting
 * removal. Each branch opens a TaskPanel to collect samples or a model, runs any calibrator on a
 * WorkerPools executor, and saves the result with FrameSaver, polling each sub-worker every 100 ms
 * while watching for its own cancellation. The constructor captures GUI settings and detaches the
 * frame selection listener; done() reattaches it, clears preview data, closes the owner's frame
 * and hands the saved file, or nulls, to a FrameDetailsUpdater.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

//------------------------------------------------------------------------------
// 
// subclass of SwingWorker for executing the image data calibrations
// 
//------------------------------------------------------------------------------

public class ImageCalibrationWorker extends SwingWorker {
	
	/**
	 * Exact task title compared with equals() in processImage to pick a branch; a title matching
	 * none of the four leaves outputData holding three nulls.
	 */
	private String taskName;
	private File inputFile;
	/**
	 * Image array handed in directly; it is used only when inputFile is null, and the field is
	 * nulled once copied into the local imageData.
	 */
	private Object[] inputData;
	/**
	 * Passed through unchanged to both FrameDetailsUpdater calls in done().
	 */
	private boolean preferNewWindow;
	/**
	 * Scale slider positions divided by 1000, so a slider at 1250 gives 1.25; they reach only the
	 * GeneralImageLoader used when a file is loaded.
	 */
	private double scaleA;
	private double scaleB;
	private double scaleC;
	
	/**
	 * Checkbox and combo states are copied here at construction, so the background thread reads
	 * these snapshots rather than the live Swing components.
	 */
	private boolean linearSelected;
	private boolean stretchSelected;
	private String selectedModel;
	private String selectedMode;
	/**
	 * Frame type label given to every saver except the artificial-flat one, which uses index 7,
	 * and passed to the FrameDetailsUpdater in done().
	 */
	private String labelText = TalbeVik.frameTypeLabels[4];
	private int instanceId;
	
	/**
	 * Current TaskPanel; each branch releases its resources and nulls it, both on a null result
	 * and before saving.
	 */
	public TaskPanel imageSession;
	/**
	 * Panel whose frame, openImageData and viewerDisabled fields are used by done() and by the two
	 * dispose runnables.
	 */
	final TaskPanel2 owner;
	

	/**
	 * Reads and edits Swing components directly, so under Swing's threading rule it belongs on the
	 * event dispatch thread, before execution starts.
	 */
	ImageCalibrationWorker(TaskPanel2 owner, File inFile, Object[] inData, boolean prefNewWindow, String task,
			int worker_instance){
		super();
		this.owner = owner;
		taskName = task;
		instanceId = worker_instance;
	
		inputFile = inFile;
		
		inputData = inData;
		
		preferNewWindow = prefNewWindow;
		// Copies the current positions of the two main sliders into shared static fields when the
		// task is created.
		TalbeVik.primarySliderValue = TalbeVik.primarySlider.getValue();
		TalbeVik.secondarySliderValue = TalbeVik.secondarySlider.getValue();
		
		// The listener is detached first so clearing the row selection below fires no selection
		// handling; done() adds it back.
		WorkerPools.frameSelectionModel.removeListSelectionListener(WorkerPools.frameSelectionListener);	
		int oldSelectedRow = WorkerPools.frameTableView.getSelectedRow();
		// getSelectedRow returns -1 when no row is selected, in which case there is nothing to
		// clear.
		if (oldSelectedRow != -1) {
			WorkerPools.frameTableView.removeRowSelectionInterval(oldSelectedRow, oldSelectedRow);
		}
		WorkerPools.taskRunning = true;	
		
		// The alternate indicator is chosen only when OpenGL is available and both viewer flags
		// are set; otherwise the primary indicator is activated.
		if (TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled) {			
			WorkerPools.alternateIndicator.activate();	
		}
		else {
			WorkerPools.primaryIndicator.activate();	
		}
		
		scaleA =  WorkerPools.scalePanel.firstSlider.getValue() / 1000.0;
		scaleB =  WorkerPools.scalePanel.secondSlider.getValue() / 1000.0;
		scaleC =  WorkerPools.scalePanel.thirdSlider.getValue() / 1000.0;
				
		if (TalbeVik.linearCheckBox.isSelected()) {
			linearSelected = true;
		}
		else {
			linearSelected = false;
		}
		
		if (TalbeVik.stretchCheckBox.isSelected()) {
			stretchSelected = true;
		}
		else {
			stretchSelected = false;
		}
		
		selectedModel = TalbeVik.modelComboBox.getItemAt(TalbeVik.modelComboBox.getSelectedIndex());
		selectedMode = TalbeVik.modeComboBox.getItemAt(TalbeVik.modeComboBox.getSelectedIndex());
		
	}
	
	/**
	 * The array or null returned here is what get() yields in done(); a cancelled worker makes
	 * get() throw instead.
	 */
	@Override
	protected Object doInBackground() {
		return processImage();
	}

	//********************************************************************************************************************************
	//------------------------------------------------------------------------------
	// 
	// Worker wraps the image calibration methods with GUI constraints for displaying the output image
	// 
	//------------------------------------------------------------------------------

	@SuppressWarnings("unused")
	protected Object[] processImage() {
		
		// Metadata defaults that stay 0 or null when neither input source supplies them; they are
		// forwarded to the savers.
		Object[] imageData = null;
		
		double exposureTime = 0;
		double iso = 0;
		String cameraModel = null;
		String cfa = null;
		String captureDate = null;
		
		setProgress(Math.min(1, 100));	
	
		// File mode applies only when a file is given and no data; the direct-data branch needs
		// the reverse, so if both or neither are set neither branch runs and imageData stays null.
		if (inputFile != null && inputData == null) {
			//load the input file to process the image
			String fileName = ImageFormatDetector.stripExtension(inputFile.getName());
			
			if (isCancelled()) {
				return null;
			}
			setProgress(Math.min(5, 100));	
			
			// Metadata is read through a separate ImageInfo, which is cleared and dropped before
			// the pixel data is loaded.
			ImageInfo imageInfo = new ImageInfo();			
			imageInfo.loadImage(inputFile, fileName);
			
			exposureTime = imageInfo.getExposureTime();
			iso = imageInfo.getIso();
			cameraModel = imageInfo.getCameraModel();
			cfa = imageInfo.getCfaPresence();
			captureDate = imageInfo.getDateTaken();
			imageInfo.clear();
			imageInfo = null;
			
			GeneralImageLoader getLinearIMG = null;
			
			if (isCancelled()) {
				return null;
			}
			setProgress(Math.min(10, 100));	
			
			// The loader is started with execute(), so it runs on SwingWorker's own thread pool
			// rather than on one of the WorkerPools executors used below.
			getLinearIMG = new GeneralImageLoader(fileName, "linearImage", false, inputFile,
					scaleA, scaleB, scaleC, linearSelected, selectedModel, selectedMode,
					stretchSelected, false, false, null, null, false, null, null, false, null,
					null, false, null, null, false, null, 0, null, TalbeVik.processingOptions[0],
					null, false,false, false, 1.0, 1.0, null, false, WorkerPools.loaderSettings, null,
					null, null, "getComposition", false, 0.0, null, false, null, false);

			getLinearIMG.execute();
			
			// Polls every 100 ms; loader progress p maps to 10 + 0.89p, so 50 gives 54 after the
			// int cast and 100 gives 99. An interrupt during the sleep cancels the loader and ends
			// this task with null.
			while (!getLinearIMG.isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ignore){
					getLinearIMG.cancel(true);
					getLinearIMG = null;
					return null;
				}
				setProgress(Math.min((int)(10 + 0.89 * getLinearIMG.getProgress()), 100));
			}
			
			try {
				imageData = (Object[])getLinearIMG.get(); //the loaded image data
				
				// For a dark-scaled load, the polygon in slot 42, possibly null, is copied into
				// column 10 of the first frameTable row whose column 0 path string equals the
				// loaded file's path; later rows are not checked.
				if(getLinearIMG.isDarkScaled()) { //store the polygon in the matching frame list entry
					double[] bgPolygon = null;
					
					if(imageData[42] != null) {
						 bgPolygon = (double[])imageData[42];
					}
					
					File imageFile = getLinearIMG.getFrameFile();
					int numberOfFiles = WorkerPools.frameTable.length;
	
					for(int n = 0; n < numberOfFiles; ++n) {
						File copyFile = (File)WorkerPools.frameTable[n][0];					
						if(imageFile.toString().equals(copyFile.toString())) {
							WorkerPools.frameTable[n][10] = bgPolygon;
							imageFile = null;
							copyFile = null;
							break;
						}
						copyFile = null;
					}
				}
				getLinearIMG = null;
			} catch (InterruptedException ignore) {
				return null;
			} catch (java.util.concurrent.ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
				return null;
			} catch (java.util.concurrent.CancellationException e) {
				return null;
			}
			
			if (isCancelled()) {
				return null;
			}
			setProgress(Math.min(100, 100));
			// Disposal of the owner's frame is queued on the event thread; this runs only on the
			// file-loading path.
			SwingUtilities.invokeLater(new DialogDisposer(this));
	
		} else if (inputFile == null && inputData != null) {
			// Direct mode: metadata comes from slots 17 to 22, each left at its default when null;
			// slots 17 and 18 must hold Double and 19, 20 and 22 String.
			imageData = inputData; //image data passed in directly
			inputData = null;
			
			if (imageData[18] != null) {
				exposureTime = ((Double)(imageData[18])).doubleValue();
			}			
			if (imageData[17] != null) {
				iso = ((Double)(imageData[17])).doubleValue();
			}
			if (imageData[19] != null) {
				cameraModel = (String)imageData[19];
			}
			if (imageData[22] != null) {
				cfa = (String)imageData[22];
			}
			if (imageData[20] != null) {
				captureDate = (String)imageData[20];
			}
			
			if (isCancelled()) {
				return null;
			}
			setProgress(Math.min(100, 100));
		}
		
		// Header text from slot 43 and star text from slot 44 pass unchanged into outputData and
		// from there to the FrameDetailsUpdater.
		String[] headerText = null;
		if(imageData[43] != null) {
			headerText = (String[])imageData[43];
		}
						
		String[] identifiedStarsText = null;
		if(imageData[44] != null) {
			identifiedStarsText = (String[])imageData[44];
		}
		
		// Slot 0 receives the saver's result, which done() reads as a File; slots 1 and 2 receive
		// the two text arrays. If no branch saves, all three stay null.
		Object[] outputData = new Object[3];

		// This branch runs for non-RGB images as well; the RGB check only decides the name suffix
		// further down.
		if (taskName.equals("Remove Light Pollution/ Gradients Task")) {
			boolean isRgb = TaskPanel2.checkRgbImage(imageData, taskName, false);
			// The output name is the input file's name, otherwise the File in slot 16, otherwise a
			// fixed placeholder; the other three branches derive it the same way.
			String outputFileName = null;
			if(inputFile != null) {
				outputFileName = new String(inputFile.getName().toString());
			} else if(imageData[16] != null) {
				outputFileName = new String(((File)imageData[16]).getName().toString());
			} else {
				outputFileName = new String("image-viewer-image");
			}
			
			// The panel gathers the samples and the background model; a null result ends the task
			// with null after its resources are released.
			imageSession = new TaskPanel(outputFileName, imageData, taskName, instanceId, false, false, true, null);
			Object[] samplesAndModel = imageSession.getTaskResult();
			
			if(samplesAndModel == null) {
				imageSession.releaseResources();
				imageSession = null;
				imageData = null;
				return null;
			}
				
			// The calibrator receives the panel's result, whose slot 5 later supplies the model
			// parameters for block calibration.
			LightPollutionCalibrator calibrator = new LightPollutionCalibrator(samplesAndModel, imageData);
			WorkerPools.modelCalibrationExecutor.submit(calibrator);
			
			// The interrupt from sleep is swallowed because cancel(true) on this worker interrupts
			// its thread; the isCancelled check right after then cancels the sub-worker and
			// returns null.
			while (!calibrator.isDone()){
				try {
					Thread.sleep(100);
				} catch (InterruptedException ignore){
				}
				if (this.isCancelled()) {
					calibrator.cancel(true);
					calibrator = null;
					return null;
				} 
			}

			// Any failure here only sets this worker's cancelled flag; the next polling loop sees
			// it, cancels the block worker and returns null.
			try {	
				calibrator.get();	//wait for the light pollution model calibration
				calibrator = null;
			} catch (InterruptedException ignore) {
				this.cancel(true);
			} catch (java.util.concurrent.ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("LightPollutionModelCalibration"));
				
				this.cancel(true);
			} catch (java.util.concurrent.CancellationException e) {
				this.cancel(true);
			}
		
			imageSession.releaseResources();
			imageSession = null;
				
			//apply the model results to the image data 
				
			double[] background_Model = (double[])samplesAndModel[5]; //the estimated background model parameters
			samplesAndModel = null;			
				
			//calibrate the image data with the background model
			BlockCalibrationWorker calibrationWorker = new BlockCalibrationWorker(imageData, background_Model);
				
			WorkerPools.backgroundCalibrationExecutor.submit(calibrationWorker);	
			
			while (!calibrationWorker.isDone()){
				try {
					Thread.sleep(100);
				} catch (InterruptedException ignore){
				}
				if (this.isCancelled()) {
					calibrationWorker.cancel(true);
					calibrationWorker = null;
					return null;
				} 
			}

			try {	
				// The block worker's result replaces imageData, so later slot reads and the saver
				// use the calibrated array.
				imageData = calibrationWorker.get();
			} catch (InterruptedException ignore) {
				this.cancel(true);
			} catch (java.util.concurrent.ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("BackGroundCalibraterWorker"));

				this.cancel(true);
			} catch (java.util.concurrent.CancellationException e) {
				this.cancel(true);
			}
			calibrationWorker = null;
			
			background_Model = null;
				
			if (isCancelled()) {
				return null;
			}				
			String name = ImageFormatDetector.stripExtension(outputFileName);
			outputFileName = null; //includes extension		
			
			// Slot 30 is read back as the saver's samples argument below, so this copy has to come
			// before the saver is built.
			imageData[30] = imageData[28]; //store the calibrated samples as the original samples
		
			// Suffix example: a base name m31 becomes m31-lpc for a non-RGB image and m31-lpc-cbg
			// for an RGB one.
			if(isRgb == false) {
				name = new String(name + "-lpc");
				
			} else {
				name = new String(name + "-lpc-cbg");
			}
			
			FrameSaver saver = new FrameSaver(null, 0, null , null, name, true,
					imageData, 
					labelText, cfa, "", captureDate, iso, cameraModel, exposureTime, null,
					null, null, null, null, null, false, true, null, null, null, null, null, 
					(double[])imageData[30], headerText, identifiedStarsText); //use original samples
			// The saver listens to its own property changes and is removed as listener again once
			// its result has been read.
			saver.addPropertyChangeListener(saver);
			name = null;
	
			WorkerPools.saverExecutor.submit(saver);
			
			while (!saver.isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ignore){}
				if (this.isCancelled()) {
					saver.cancel(true);
					saver = null;
					return null;
				} 	
			}
			
			try {					
				// The saver is already done, so get() returns at once; any exception only marks
				// this worker cancelled, and the isCancelled check below then returns null.
				outputData[0] = saver.get();
				outputData[1] = headerText;
				outputData[2] = identifiedStarsText;
			} catch (InterruptedException e) {			
				this.cancel(true);
			} catch (java.util.concurrent.ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));
		
				this.cancel(true);
			} catch (java.util.concurrent.CancellationException e) {
				this.cancel(true);
			}
			
			//dereference the large data arrays and threads for enabling the garbage collector to free the memory
			saver.clearResults();
			saver.removePropertyChangeListener(saver);
			saver = null;
			
			if (isCancelled()) {
				return null;
			}			
			
		} else if (taskName.equals("Calibrate Background Task")) {
			// When TaskPanel2.checkRgbImage returns false, this task ends with null before any
			// panel is opened.
			if (TaskPanel2.checkRgbImage(imageData, taskName, true) == false) {
				return null;
			}
			
			String outputFileName = null;
			if(inputFile != null) {
				outputFileName = new String(inputFile.getName().toString());
			} else if(imageData[16] != null) {
				outputFileName = new String(((File)imageData[16]).getName().toString());
			} else {
				outputFileName = new String("image-viewer-image");
			}
			
			imageSession = new TaskPanel(outputFileName, imageData, taskName, instanceId, false, false, true, null);			
			// The sample result is saved as it is, with its slots 6, 9, 7, 8 and 30 passed as
			// separate saver arguments; no calibrator runs in this branch.
			Object[] samplesData = imageSession.getSampleResult();
	
			if(samplesData == null) {
				imageSession.releaseResources();
				imageSession = null;
				imageData = null;
				return null;
			}
			
			imageSession.releaseResources();
			imageSession = null;	
			
			String fileName = ImageFormatDetector.stripExtension(outputFileName);
			outputFileName = null; //includes extension
					
			// A base name m31 is saved as m31-cbg.
			fileName = fileName + "-cbg";
			FrameSaver saver = new FrameSaver(null, 0, null , null, fileName, true, 
					samplesData,
					labelText, cfa, "", captureDate, iso, cameraModel, exposureTime, 
					null, (double[])samplesData[6], (double[])samplesData[9], 
					(double[])samplesData[7], (double[])samplesData[8], null, 
					false, true, null, null, null, null, null, (double[])samplesData[30], headerText, identifiedStarsText);
			saver.addPropertyChangeListener(saver);
			fileName = null;
			
			WorkerPools.saverExecutor.submit(saver);
			
			while (!saver.isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ignore){}
				if (this.isCancelled()) {
					saver.cancel(true);
					saver = null;
					return null;
				} 	
			}
				
			try {					
				outputData[0] = saver.get();
				outputData[1] = headerText;
				outputData[2] = identifiedStarsText;
			} catch (InterruptedException e) {			
				this.cancel(true);
			} catch (java.util.concurrent.ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));

				this.cancel(true);
			} catch (java.util.concurrent.CancellationException e) {
				this.cancel(true);
			}
			
			//dereference the large data arrays and threads for enabling the garbage collector to free the memory
			saver.clearResults();
			saver.removePropertyChangeListener(saver);
			saver = null;
			
			if (isCancelled()) {
				return null;
			}			

		} else if (taskName.equals("Star Color Calibration Task")) {
			// Same gate as background calibration: a false check ends the task with null.
			if (TaskPanel2.checkRgbImage(imageData, taskName, true) == false) {
				return null;
			}
				
			String outputFileName = null;
			if(inputFile != null) {
				outputFileName = new String(inputFile.getName().toString());
			} else if(imageData[16] != null) {
				outputFileName = new String(((File)imageData[16]).getName().toString());
			} else {
				outputFileName = new String("image-viewer-image");
			}
			
			// Follows the background-calibration flow, except that this panel gets false as its
			// seventh argument and the name suffix below is -csc.
			imageSession = new TaskPanel(outputFileName, imageData, taskName, instanceId, false, false, false, null);			
			Object[] samplesData = imageSession.getSampleResult();
				
			if(samplesData == null) {
				imageSession.releaseResources();
				imageSession = null;
				imageData = null;
				return null;
			}
			
			imageSession.releaseResources();
			imageSession = null;
				
			String fileName = ImageFormatDetector.stripExtension(outputFileName);
			outputFileName = null; //includes extension
			
			fileName = fileName + "-csc";
			FrameSaver saver = new FrameSaver(null, 0, null , null, fileName, true, 
					samplesData,
					labelText, cfa, "", captureDate, iso, cameraModel, exposureTime, 
					null, (double[])samplesData[6], (double[])samplesData[9], 
					(double[])samplesData[7], (double[])samplesData[8], null, 
					false, true, null, null, null, null, null, (double[])samplesData[30], headerText, identifiedStarsText);
			saver.addPropertyChangeListener(saver);
			fileName = null;
			
			WorkerPools.saverExecutor.submit(saver);
			
			while (!saver.isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ignore){}
				if (this.isCancelled()) {
					saver.cancel(true);
					saver = null;
					return null;
				} 	
			}
				
			try {					
				outputData[0] = saver.get();
				outputData[1] = headerText;
				outputData[2] = identifiedStarsText;
			} catch (InterruptedException e) {			
				this.cancel(true);
			} catch (java.util.concurrent.ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));

				this.cancel(true);
			} catch (java.util.concurrent.CancellationException e) {
				this.cancel(true);
			}
			
			//dereference the large data arrays and threads for enabling the garbage collector to free the memory
			saver.clearResults();
			saver.removePropertyChangeListener(saver);
			saver = null;
			
			if (isCancelled()) {
				return null;
			}			

		} else if (taskName.equals("Remove Vignetting Task")) {
			// The vignetting branch has no RGB check and reads the panel's task result rather than
			// its sample result.
			String outputFileName = null;
			if(inputFile != null) {
				outputFileName = new String(inputFile.getName().toString());
			} else if(imageData[16] != null) {
				outputFileName = new String(((File)imageData[16]).getName().toString());
			} else {
				outputFileName = new String("image-viewer-image");
			}
			
			imageSession = new TaskPanel(outputFileName, imageData, taskName, instanceId, false, false, true, null);			
			Object[] samplesData = imageSession.getTaskResult();
			
			if(samplesData == null) {
				imageSession.releaseResources();
				imageSession = null;
				imageData = null;
				return null;
			}
			
			// The panel's flag chooses between saving the padded result under a master-flat name
			// and applying a flat-field model to the image data.
			if(imageSession.useArtificialFlat) {
				
				imageSession.releaseResources();
				imageSession = null;
				
				// The samples are padded using the int array stored in slot 15 of the image data
				// before they are saved.
				samplesData = TaskPanel2.padImage(samplesData, (int[])imageData[15]);
					
				// Example: iso 800.0, exposure 30.0 and camera Cam give
				// MasterFlat-ISO_gain_800.0-exposure_30.0s-Instrument_Cam-artificialFlatFromLight,
				// since doubles concatenate with a decimal part.
				String fileName = new String("MasterFlat-ISO_gain_" + iso + "-exposure_" + exposureTime + "s-Instrument_" +
						cameraModel + "-" + "artificialFlatFromLight");

				// This save uses label index 7, "no" where the other savers pass an empty string,
				// a null date, and slot 5 of the samples.
				FrameSaver saver = new FrameSaver(null, 0, null , null, fileName, true, 
						samplesData,
						TalbeVik.frameTypeLabels[7], cfa, "no", null, iso, cameraModel, exposureTime, 
						(double[])samplesData[5], null, null, null, null, null, true, false,
						null, null, null, null, null, null, headerText, identifiedStarsText);
				saver.addPropertyChangeListener(saver);
					 
				WorkerPools.saverExecutor.submit(saver);
				
				while (!saver.isDone()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ignore){}
					if (this.isCancelled()) {
						saver.cancel(true);
						saver = null;
						return null;
					} 	
				}
				
				try {		
					outputData[0] = saver.get();
					outputData[1] = headerText;
					outputData[2] = identifiedStarsText;
				} catch (InterruptedException e) {			
					this.cancel(true);
				} catch (java.util.concurrent.ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));

					this.cancel(true);
				} catch (java.util.concurrent.CancellationException e) {
					this.cancel(true);
				}	
				
				samplesData = null;
				imageData = null;
				//dereference the large data arrays and threads for enabling the garbage collector to free the memory
				saver.clearResults();
				saver.removePropertyChangeListener(saver);
				saver = null;
				
				if (isCancelled()) {
					return null;
				}		

			
			} else {
			
				// The calibrator receives the same imageData reference that is saved below, once
				// it has finished.
				FlatFieldCalibrator calibrator = new FlatFieldCalibrator(samplesData, imageData);
				WorkerPools.modelCalibrationExecutor.submit(calibrator);
				
				while (!calibrator.isDone()){
					try {
						Thread.sleep(100);
					} catch (InterruptedException ignore){
					}
					if (this.isCancelled()) {
						calibrator.cancel(true);
						calibrator = null;
						return null;
					} 
				}
				  
				try {	
					calibrator.get();	//wait for the flat field model calibration
					calibrator = null;
				} catch (InterruptedException ignore) {
					this.cancel(true);
				} catch (java.util.concurrent.ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("VignetteModelCalibration"));
					
					this.cancel(true);
				} catch (java.util.concurrent.CancellationException e) {
					this.cancel(true);
				}
				
				// Here the panel is released only after the calibrator has finished, whereas the
				// artificial-flat path releases it before padding.
				imageSession.releaseResources();
				imageSession= null;
							
				if (isCancelled()) {
					return null;
				}
				
				String fileName = ImageFormatDetector.stripExtension(outputFileName);
				outputFileName = null; //includes extension
				
				// A base name m31 is saved as m31-vc.
				fileName = fileName + "-vc";
				FrameSaver saver = new FrameSaver(null, 0, null , null, fileName, true, 
						imageData, 
						labelText, cfa, "", captureDate, iso, cameraModel, exposureTime, 
						null, null, null, null, null, null, 
						false, true, null, null, null, null, null, null, headerText, identifiedStarsText);
				saver.addPropertyChangeListener(saver); 
				fileName = null;
				
				WorkerPools.saverExecutor.submit(saver);
				
				while (!saver.isDone()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ignore){}
					if (this.isCancelled()) {
						saver.cancel(true);
						saver = null;
						return null;
					} 	
				}
					
				try {		
					outputData[0] = saver.get();
					outputData[1] = headerText;
					outputData[2] = identifiedStarsText;
				} catch (InterruptedException e) {			
					this.cancel(true);
				} catch (java.util.concurrent.ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));

					this.cancel(true);
				} catch (java.util.concurrent.CancellationException e) {
					this.cancel(true);
				}
				//dereference the large data arrays and threads for enabling the garbage collector to free the memory
				saver.clearResults();
				saver.removePropertyChangeListener(saver);
				saver = null;
				
				if (isCancelled()) {
					return null;
				}			
			}
		}

		// Reached only if no cancellation check fired; for an unknown task name this is still an
		// array of three nulls.
		return outputData;
	}


    /**
     * Runs on the event thread after processImage returns or the worker is cancelled, and undoes
     * the constructor's GUI changes.
     */
    @Override
    public void done() {
    	
		//check for exceptions from worker thread
    	Object[] dataSet = null;
		try{
			// Only on a normal result are preview slots 34 and 35 cleared before the refresh; on
			// cancellation, handleCancellation runs before the refresh.
			dataSet = (Object[])get();				
			if(PreviewStretchWorker.frameData != null){
				if(PreviewStretchWorker.frameData[34] != null) {
					PreviewStretchWorker.frameData[34] = null;
				}
				if(PreviewStretchWorker.frameData[35] != null) {
					PreviewStretchWorker.frameData[35] = null;
				}
			}

			UiRefresher.refresh(true);
			
		} catch (InterruptedException ignore){
					
		} catch (java.util.concurrent.ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("BackgroundModellerTask"));
			
		} catch (java.util.concurrent.CancellationException e) {
			WorkerPools.handleCancellation();
			UiRefresher.refresh(true);
		}

		// The cleanup from here on runs whatever the outcome, dropping the input file, the owner's
		// open image data and the model selections.
		inputFile = null;
		owner.openImageData = null;
		selectedModel = null;
		selectedMode = null;
		
		// Disposal is queued only if the frame is still set, since on the file-loading path the
		// earlier DialogDisposer may already have nulled it.
		if (owner.frame != null) {
			SwingUtilities.invokeLater(new DoneDialogDisposer(this));
		}
		WorkerPools.resultPanel.removeAll();
		
		PreviewStretchWorker.scheduleUpdate(true);
		// Restores the listener detached in the constructor, so frame table selections are handled
		// again.
		WorkerPools.frameSelectionModel.addListSelectionListener(WorkerPools.frameSelectionListener);
	
		// A non-null result is processImage's outputData; its slot 0 becomes the single entry of
		// the file array, which stays null if nothing was saved.
		if(dataSet != null) { //hand the saved file to a FrameDetailsUpdater
			
			File outputFile[] = new File[1];
			if(dataSet[0] != null) {
				outputFile[0] = (File)dataSet[0];
			}
			
			String[] headerText = null;
			if(dataSet[1] != null) {
				headerText = (String[])dataSet[1];
			}
			
			String[] identifiedStarsText = null;
			if(dataSet[2] != null) {
				identifiedStarsText = (String[])dataSet[2];
			}
			FrameDetailsUpdater details = new FrameDetailsUpdater(
						false, outputFile, labelText, preferNewWindow, false, false, true, true,
						headerText, identifiedStarsText);
			details.addPropertyChangeListener(details);
											
			WorkerPools.frameDetailsExecutor.submit(details);
			
			outputFile = null;
			headerText = null;
			identifiedStarsText = null;
			details = null;

		} else {
			// A null result from cancellation, an error or an early return still starts an
			// updater, only with no file, label or texts.
			FrameDetailsUpdater details = new FrameDetailsUpdater(
				false, null, null, preferNewWindow, false, false, true, true, null, null);
			details.addPropertyChangeListener(details);
										
			WorkerPools.frameDetailsExecutor.submit(details); 
			details = null;
		}
		
		
		/* re-enable the main frame */
		if (owner.viewerDisabled) {
			// The main frame is re-enabled only when the owner has marked the viewer as disabled.
			TalbeVik.mainFrame.setEnabled(true);
		}
 
    }

}
