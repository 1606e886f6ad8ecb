package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

////////////////////////////////////////////////////////////////////////////////
////////////////////////// class StarAnalysisWorker ////////////////////////////
////////////////////////////////////////////////////////////////////////////////
class StarAnalysisWorker extends SwingWorker<Object[][], Integer> 
	{
	/*********** fields of class StarAnalysisWorker ************/
	
	// reference to the owning panel
	final StarAnalysisPanel context;
	

	/********** constructor of class StarAnalysisWorker ***********/
	
	StarAnalysisWorker(StarAnalysisPanel c)
		{
		// calling the super class (SwingWorker)
		super();
		
		// importing parameters to class fields
		context = c;
		}
	
	
	/********** background work of class StarAnalysisWorker ************/
			
	// runs the star analysis of all selected light frames
	protected Object[][] analyseStars ()
		{
		// intialize thread(s)
		StarAnalysisTask starAnalyser = null;
		// Loaders are created for all rows up front, indexed like tempTable. Rows that are not
		// selected or use another filter stay null.
		GeneralImageLoader[] imageLoader = null;
		CalibrationVerifyWorker calibrationVerifyWorker = null;
		CalibrationMatcher calibrationMatcher = null;
		
		// stop thread if no lights are found
		if (!context.lightsFound) this.cancel(true);
			
		// check if user cancelled operation
		if (this.isCancelled()) return null;
			
		// set progress bar to 1 percent
		setProgress(Math.min(1, 100));
			
		// wait for calibration thread to start...
		while (CalibrationPanel.calibrationEnabled == false)
			{
			// sleeping a bit...
			try { Thread.sleep(100L); }
			catch (final InterruptedException ignore) { return null; }
			}
			
		// wait for workers to finish their pending tasks...
		while ((WorkerPools.ready == false) || (WorkerPools.pendingTasks.get() != 0))
			{
			// sleeping a bit...
			try { Thread.sleep(100L); }
			catch (final InterruptedException ignore) { return null; }
			}
		
		// check if calibration was stopped
		if (CalibrationPanel.calibrationCancelled == true)
			{
			// calibration was stopped, so star analysis is cancelled as well
			ConsolePanel.writeLine("3) ANALYSE STARS: CALIBRATE was stopped, cancelling star analysis task as well");
			// Cancelling only sets the state here. The isCancelled() check after the verification
			// step then returns null.
			this.cancel(true);
			}
			
		// start a background thread that scans for available calibration frames
		calibrationVerifyWorker = new CalibrationVerifyWorker();
		// The worker listens to its own property changes, so it reports its own progress. The
		// listener is removed in the clean-up below.
		calibrationVerifyWorker.addPropertyChangeListener(calibrationVerifyWorker);
		calibrationVerifyWorker.execute();
			
		// wait for verification thread to finish...
		while ( (CalibrationVerifyWorker.verifying == false) || (WorkerPools.ready == false) || (WorkerPools.pendingTasks.get() != 0) )
			{
			// sleeping a bit...
			try { Thread.sleep(100L); }
			catch (final InterruptedException ignore) {}
			
			// check if star analysis task was cancelled by user
			if (this.isCancelled())
				{
				// cancel verification thread as well
				calibrationVerifyWorker.cancel(true); calibrationVerifyWorker = null;
				return null;
				}
			}
			
		// initializing a boolean variable
		boolean mastersFound = false;
			
		// Reached once the verifier reports it is running and the worker pools are idle. get()
		// then waits for its boolean result: true means masters were found and matching is
		// skipped.
		try 
			{
			// fetching the background threat return value
			mastersFound = (boolean) calibrationVerifyWorker.get();
			} 
		catch (InterruptedException ignore) { this.cancel(true); } 
		catch (ExecutionException e) 
			{
			// showing the error dialog
			WorkerErrorDialog.showWorkerError (e, new String("VerifyCalibrationMasters"));
			
			// cancelling the worker ( no need to catch this worker again )
			this.cancel(true);
			} 
		catch (CancellationException ignore) { this.cancel(true); }
				
		// cleaning up
		calibrationVerifyWorker.removePropertyChangeListener(calibrationVerifyWorker);
		// Dropping the reference lets the finished verifier be collected before the image loading
		// starts.
		calibrationVerifyWorker = null;
			
		// check if user cancelled operation
		if (this.isCancelled()) return null;
			
		// check if any master calibration frames where found
		if ( ! mastersFound) 
			{
			// no calibration masters found ! checking for calibration frames to match and create masters
			calibrationMatcher = new CalibrationMatcher();
			// Same self-listener pattern as the verifier. Masters are matched or created before
			// any light frame is loaded, because each loader needs the calibration files.
			calibrationMatcher.addPropertyChangeListener(calibrationMatcher);
			calibrationMatcher.execute();
						
			// wait for matching thread to finish...
			while ( (CalibrationMatcher.running == false) || (WorkerPools.ready == false) || (WorkerPools.pendingTasks.get() != 0) )
				{
				// sleeping a bit...
				try { Thread.sleep(100L); }
				catch (final InterruptedException ignore) {}
		
				// check if star analysis task was cancelled by user
				if (this.isCancelled())
					{
					// cancel matching thread as well
					calibrationMatcher.cancel(true); calibrationMatcher = null;
					return null;
					}
				}
			
			try 
				{
				// requesting the result from background thread
				calibrationMatcher.get();
				}
			catch (InterruptedException ignore) { this.cancel(true); }
			catch (ExecutionException e) 
				{
				// showing the error dialog
				WorkerErrorDialog.showWorkerError (e, new String("ReMatchCalibrationMasters"));
				
				// cancelling the worker ( no need to catch this worker again )
				this.cancel(true);
				} 
			catch (CancellationException ignore) { this.cancel(true); }
			
			// cleaning up
			calibrationMatcher.removePropertyChangeListener(calibrationMatcher);
			calibrationMatcher = null;
			
			// check if user cancelled operation
			if (this.isCancelled()) return null;
			} 
	
		// reset progress dialog
		context.progressDialog.reset();
		// Every message is sent both to the console panel and to the progress dialog's console.
		context.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "3) ANALYSE STARS: starting...", null, 0, 0);
						
		// writing to console
		ConsolePanel.writeLine("3) ANALYSE STARS: starting...");
		
		// check if user cancelled operation
		if (this.isCancelled()) return null;
		
		// copying the WorkerPools.frameRows to temp table
		Object[][] tempTable = MatrixOperations.copyObjects2D(WorkerPools.frameRows);
			
		// initialising counter variables
		int loaderCount;
		// count holds the frames whose analysis has finished and drives the progress formula. i is
		// later reused as the "first loader started" flag.
		int i, n, count = 0;
		// Each analysed frame is worth this share of the progress bar. For example, with
		// frameCount 4 it is 0.25. While the second frame (count 1) is at analyser progress 40,
		// the bar shows (int)(0.25*15 + 40*0.25*0.75 + 1*0.25*90 + 5) = (int)38.75 = 38. Math.min
		// caps the value at 100.
		double workAmount = 1.0 / WorkerPools.frameCount;
				
		// initializing detection results array
		Object[][] results = new Object[tempTable.length][8];
		
		// check if user cancelled operation
		if (this.isCancelled()) return null;
		
		// set progress bar to 5 percent
		setProgress(Math.min(5, 100));
				
		//////////////////////// creation of the loader instances ////////////////////////
				
		// creating an array of image loader instances
		loaderCount = 0; imageLoader = new GeneralImageLoader[tempTable.length];
		
		// create all background loaders (without execution),
		// required for pre-caching of the next image while the current one is processed
		for (i = 0; i < tempTable.length; i++) 
			{
			// loader should be cached only if the filter is selected !
			if ( ((String)tempTable[i][1]).contains(TalbeVik.filterTags[0]))
				{
				// further processing is conditional to if the frame is selected for integration
				if ((boolean)tempTable[i][0])
					{
					// check if user cancelled operation
					if (this.isCancelled()) return null;
					
					// initialising variables...
					boolean primaryCalibrationExists = false, bias = false, secondaryCalibrationExists = false, secondaryScaled = false, 
							tertiaryCalibrationExists = false;
					// These stay null or false when findCalibration returns null, so the loader
					// runs without calibration.
					File biasFile = null, primaryCalibrationFile = null, dark = null, flat = null;
					String biasFileString = null, primaryCalibrationFileString = null, darkString = null,
							flatString = null;
					// Stays null unless the primary calibration supplies scale factors.
					double[] secondaryScaleFactors = null;
					
					// getting the calibration settings for current light frame identified by its path...
					Object[] calibration = LightFrameCalibrator.findCalibration ((File)tempTable[i][2]);
					
					// check if a bias and/or dark and/or flat must be subtracted / divided from this light frame
					if (calibration != null)
						{
						// bias calibration
						if (calibration[1] != null)
							{
							// we do have a bias calibration
							biasFile = (File)calibration[1];
							// Layout of the calibration array: file/name pairs at 1-2 bias, 3-4
							// primary, 5-6 dark, 7-8 flat. Index 9 is the scaling flag and 10 the
							// optional scale factors. A null file leaves that step unused.
							biasFileString = (String)calibration[2];
							bias = true;
							}
						
						// primary calibration with optional scaling
						if (calibration[3] != null)
							{
							// we do have a primary calibration
							primaryCalibrationFile = (File)calibration[3];
							primaryCalibrationFileString = (String)calibration[4];
							secondaryScaled = (boolean)calibration[9];
							if (calibration[10] != null) secondaryScaleFactors = (double[])calibration[10];
							primaryCalibrationExists = true;
							}
						
						// dark frame
						if (calibration[5] != null)
							{
							// we do have a dark frame
							dark = (File)calibration[5];
							darkString = (String)calibration[6];
							secondaryCalibrationExists = true;
							}
								
						// flat frame
						if (calibration[7] != null)
							{
							// we do have a flat frame
							flat = (File)calibration[7];
							flatString = (String)calibration[8];
							tertiaryCalibrationExists = true;
							}
						}
					
					// check if user cancelled operation
					if (this.isCancelled()) return null;
						
					// get the filter used by this frame
					String currentFilter = tempTable[i][16].toString();
						
					// counting the found frames
					loaderCount++;
									
					// create the instance of the GeneralImageLoader worker to fetch image to be examined for star analysis...
					imageLoader[i] = 
							new GeneralImageLoader
								(
								currentFilter, 					// String ... 						the filter attached to the frame
								"linearImage",  				// String ... 						loading purpose
								false, 							// boolean
								(File)tempTable[i][2], 			// File ... 						file path of the image
								context.thresholdMin, 			// threshold min
								context.thresholdMax,  			// threshold max
								context.thresholdStep, 			// threshold step
								context.useMedianMode, 			// flags if median threshold mode should be used
								context.filterName,				// demosaic algorithm
								context.projection, 			// CFA pattern
								context.useCentroid,  			// force CFA
								false,  						// boolean
								primaryCalibrationExists,  		// boolean ... 						flags if primary calibration is being used
								primaryCalibrationFile, 		// File ... 						primary calibration img
								primaryCalibrationFileString,	// String ... 						primary calibration img name 
								tertiaryCalibrationExists,		// boolean ... 						flags if flat frame is being used
								flat,  							// File ... 						flat frame
								flatString,  					// String ... 						flat frame name
								bias,	 						// boolean ... 						flags if bias frame is being used
								biasFile, 						// File ... 						bias frame
								biasFileString,  				// String ... 						bias frame name
								secondaryCalibrationExists,		// boolean ... 						flags if dark frame is being used
								dark,  							// File ... 						dark frame 
								darkString,  					// String ... 						dark frame name
								false, 							// boolean
								(Object[][][]) null,			// Object[][][]
								0,  							// int
								context.lastResults, 			// last results
								context.targetName, 			// target name
								context.outputPath, 			// output path
								context.useFlat, 				// flag indicating whether to apply flat calibration
								false, 							// boolean
								false, 							// boolean
								1.0, 							// double
								1.0, 							// double
								null, 							// no target canvas
								false, 							// boolean
								WorkerPools.fastMode, 			// boolean ... 						fast saving mode
								null, 							// not used here
								null, 							// not used here
								null, 							// not used here
								"getComposition", 				// String ... 						the composition purpose
								false, 							// boolean
								0.0, 							// double
								TalbeVik.filterTags[0],	// the unique filter tag of the selected filter
								secondaryScaled,  				// boolean ... 						flags if primary calibration should be scaled
								secondaryScaleFactors, 			// double[] ... 					scale factors
								context.showResults); 			// boolean ... 						show results
						}
				}
			}
		
		// loaderCount is the "y" in the later "received x of y" lines.
		ConsolePanel.writeLine("3) ANALYSE STARS: " + loaderCount + " image loaders created...");
		context.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "3) ANALYSE STARS: " + loaderCount + " image loaders created...", null, 0, 0);
		
		//////////////////////// starting the loader instances /////////////////////////
		
		// flag marking that the first loader was started
		i = 0;
		// j scans ahead for the next loader to pre-start. received counts the analysis results
		// taken so far and is used for the "received x of y" report.
		int j = 0;
		int received = 0;
		
		// the first loader is started at the very first iteration (to initialize loading)
		// then starts the one that comes next (pre-caching next image while this one is being processed)
		for (int loaderNumber = 0; loaderNumber < tempTable.length; loaderNumber++)
			{
			// loader should be started only if the filter is selected !
			if ( ((String)tempTable[loaderNumber][1]).contains(TalbeVik.filterTags[0]))
				{
				// further processing is conditional to if the frame is selected for integration
				if ((boolean)tempTable[loaderNumber][0])
					{
					// executing worker of first processable image...
					if ((imageLoader[loaderNumber] != null) && (i == 0))
						{
						// can now execute the loader worker thread
						imageLoader[loaderNumber].execute(); 
						// Only the first selected row starts its own loader here. Every later
						// row's loader was already started as the "next" loader of the row before
						// it.
						i = 1;
						}
					
					// while the current loader thread is busy executing, 
					// start the next loader thread to pre-cache the next image...
					if (loaderNumber < tempTable.length - 1)
						{
						// Starts the next non-null loader after this row so its image loads while
						// the current one is analysed. This may execute a loader the previous pass
						// already started. A SwingWorker runs its task only once, so the repeat
						// call does not load the image again.
						for (j = loaderNumber + 1; j < tempTable.length; j++)
							{
							// execute the next loader thread
							if (imageLoader[j] != null)
								{
								// can now execute the loader worker thread
								imageLoader[j].execute();
								break;
								}
							}
						}
					
					// retrieve the loaded image
					while (imageLoader[loaderNumber].isDone() == false) 
						{
						// sleeping a bit...
						try { Thread.sleep(100L); }
						catch (final InterruptedException ignore) {}
							
						// check if user cancelled operation
						if (context.progressDialog.isCancelRequested()) this.cancel(true);
						
						// canceling workers if user requested...
						if (this.isCancelled() == true) 
							{
							// On cancel, all loaders are cancelled and nulled. The outer wait loop
							// is then left.
							for (n = 0; n < tempTable.length; n++) 
								{
								// canceling loader thread(s)
								if (imageLoader[n] != null) { imageLoader[n].cancel(true); imageLoader[n] = null; }
								}
							break;
							}
						}
					
					// check if user cancelled operation
					if (this.isCancelled()) 
						{
						// cancelling remaining loader workers
						for (n = 0; n < tempTable.length; n++) 
							{
							// canceling loader thread(s)
							if (imageLoader[n] != null) { imageLoader[n].cancel(true); imageLoader[n] = null; }
							}
						// Every still-existing loader, including pre-started ones, is cancelled
						// before leaving, so no background load is left running.
						return null;
						}
					
					// preparing...
					Object[] imageData = null;
					
					// isDone() is already true here, so get() returns at once or throws the
					// loader's failure or cancellation.
					try 
						{
						// fetching the back ground threat return value...
						imageData = (Object[]) imageLoader[loaderNumber].get();
						
						// check if image was cropped and, if yes, update fwhmRange...
						if (imageLoader[loaderNumber].isDarkScaled())
							{
							// required local variables
							double[] fwhmRange;
														
							// image was cropped
							if (imageData[42] != null) fwhmRange = (double[])imageData[42]; else fwhmRange = null;

							// file currently processed...
							File nFile = imageLoader[loaderNumber].getFrameFile();
							
							// determine number of all frames
							final int fnCount = WorkerPools.frameTable.length;
							
							// compare names of frames and write fwhm into master list of frames...
							for (n = 0; n < fnCount; n++)
								{
								// file to be compared with
								File sFile = (File)WorkerPools.frameTable[n][0];
								
								// compare...
								if ( nFile.toString().equals(sFile.toString()) == true)
									{
									// adding the fwhm analysis results to the row
									WorkerPools.frameTable[n][10] = fwhmRange;
									
									// clean up...
									sFile = null; break;
									}

								// clean up...
								sFile = null;
								}
							
							// clean up...
							nFile = null; fwhmRange = null;
							}
						} 
					catch (InterruptedException ignore) { this.cancel(true); } 
					catch (ExecutionException e) 
						{
						// showing the error dialog
						WorkerErrorDialog.showWorkerError (e, new String("GeneralImageLoader"));
						
						// cancelling the worker ( no need to catch this worker again )
						this.cancel(true);
						} 
					catch (CancellationException ignore) { this.cancel(true); }
					
					// clean up...
					imageLoader[loaderNumber] = null;
									
					// check if user cancelled operation
					if (this.isCancelled()) 
						{
						// cancelling remaining loader workers
						for (n = 0; n < tempTable.length; n++) 
							{
							// canceling loader thread(s)
							if (imageLoader[n] != null) { imageLoader[n].cancel(true); imageLoader[n] = null; }
							}
						// A failed get() cancels this worker, so the loop stops here instead of
						// analysing an image that was never loaded.
						return null;
						}
					
					// writing to console
					ConsolePanel.writeLine("3) ANALYSE STARS: " + ((File)tempTable[loaderNumber][2]).getName() 
															+ " : starting analysis of stars in frame ");
					context.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "3) ANALYSE STARS: " + ((File)tempTable[loaderNumber][2]).getName() 
																								+ " : starting analysis of stars in frame ", null, 0, 0);
					
					// preparing...
					String frameName = ((File)tempTable[loaderNumber][2]).getName().toString(); 
					
					// instantiate the star analyser...
					starAnalyser = 
						new StarAnalysisTask (
							imageData, 					// the image loaded by the image loader
							context.useBias, 			// flags usage of bias calibration
							frameName, 					// name of the source frame file
							context.saveProfiles,		// flag controlling writing star profiles
							context.minStarArea,		// star area threshold
							0); 						// int
								
					// clean up...
					imageData = null; frameName = null;
							
					// registering a PropertyChangeListener that will react to state changes
					// ( of the star analyser worker thread ) and visualize them
					starAnalyser.addPropertyChangeListener(starAnalyser);
					
					// execute background thread...
					WorkerPools.analysisExecutor.submit(starAnalyser);
							
					// wait for star analyser thread to finish...
					while (!starAnalyser.isDone()) 
						{
						// update master progress bar...
						setProgress(Math.min((int)(((workAmount * 15.0) + (starAnalyser.getProgress() * workAmount * 0.75)) + (count * workAmount * 90.0) + 5.0), 100));
												
						// sleeping a bit...
						try { Thread.sleep(50L); }
						catch (final InterruptedException ignore) {}
						
						// check if user cancelled operation
						if (context.progressDialog.isCancelRequested()) this.cancel(true);
							
						// canceling workers if user requested...
						if (this.isCancelled() == true) 
							{
							// canceling star analyser thread and unregistering its listener
							starAnalyser.cancel(true); starAnalyser.removePropertyChangeListener(starAnalyser); starAnalyser = null; 
							// Removes the self-listener before returning, so the cancelled
							// analyser stops reporting state changes.
							return null;
							}
						}
										
					// check if user cancelled operation
					if (this.isCancelled()) return null;

					// counting the received results...
					received++;
					
					// The analyser returns a 2D array whose first row replaces this row of
					// results. After this, the row has the analyser's length and not the preset 8.
					// Index 7 is written afterwards, so that row needs at least 8 entries.
					try 
						{
						// fetching the back ground threat return value
						results[loaderNumber] = ((Object[][]) starAnalyser.get())[0]; 
						
						// creating an instance of class Object[] and importing the analyser results
						Object[] workerReturn = results[loaderNumber];
								
						// preparing...
						int numberOfStars = 0; 
						// Analyser row layout as used here: 0 star count (int), 1 quality score
						// (double), 2 FWHM min/max (double[2]), 6 success flag (boolean).
						double qualityScore = 0.0;
						double[] fwhm = null;
						boolean analysisOK = false;
								
						// casting and retrieving from instance of class Object[]...
						numberOfStars = (int)workerReturn[0];
						qualityScore = (double)workerReturn[1];
						fwhm = (double[])workerReturn[2];
						analysisOK = (boolean)workerReturn[6];

						// preparing...
						String analysisReport = "";
								
						// build report...
						if (analysisOK) 
							{
							// success...
							analysisReport =  
								"3) ANALYSE STARS: # stars " + numberOfStars + System.lineSeparator() + 
								"3) ANALYSE STARS: quality score " + 
								TalbeVik.decimalFormat.format(qualityScore) + System.lineSeparator() + 
								"3) ANALYSE STARS: Full Width at Half Maximum of the average analyzed star" + System.lineSeparator() + 
								"3) ANALYSE STARS: FWHM minimum: " + TalbeVik.decimalFormat.format(fwhm[0]) + System.lineSeparator() + 
								"3) ANALYSE STARS: FWHM maximum: " + TalbeVik.decimalFormat.format(fwhm[1]);
							} 
						else 
							{ 
							// fail...
							analysisReport = "3) ANALYSE STARS: analysis failed";
							}								
								
						// clean up
						workerReturn = null;
								
						// report
						analysisReport =  
							"3) ANALYSE STARS: " + ((File)tempTable[loaderNumber][2]).getName() + 
							" : received star analysis results of frame " + System.lineSeparator() + 
							analysisReport + System.lineSeparator() + 
							"3) ANALYSE STARS: received " + received + " of " + loaderCount + " frames to analyse" + System.lineSeparator() + 
							"3) ANALYSE STARS:";
								
						// writing to console
						ConsolePanel.writeLine(analysisReport);
						// Mirrors the report in the progress dialog.
						context.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, analysisReport, null, 0, 0);

						// clean up
						analysisReport = null; fwhm = null;
						
						} 
					catch (InterruptedException ignore) { this.cancel(true); } 
					catch (ExecutionException e) 
						{
						// showing the error dialog
						WorkerErrorDialog.showWorkerError (e, new String("StarAnalysisTask"));
						
						// cancelling the worker ( no need to catch this worker again )
						this.cancel(true);
						} 
					catch (CancellationException ignore) { this.cancel(true); }
					
					// clean up
					starAnalyser.removePropertyChangeListener(starAnalyser); starAnalyser = null;

					// increment counter...
					count++;
					
					// check if user cancelled operation
					if (this.isCancelled()) return null;
					}
				else
					{
					// frame is not selected ! no star analysis, all results are reported as not available...
					results [loaderNumber][0] = "-";
					// Placeholder row for a frame that is not selected. done() reads index 6 as
					// the success flag, so it must be a Boolean false and not "-".
					results [loaderNumber][1] = "-";
					results [loaderNumber][2] = "-";
					results [loaderNumber][3] = "-";
					results [loaderNumber][4] = "-";
					results [loaderNumber][5] = "-";
					results [loaderNumber][6] = false;
							
					// check if user cancelled operation
					if (this.isCancelled()) return null;
					}
				}
			else
				{
				// other filter ! no star analysis, all results are reported as not available...
				results[loaderNumber][0] = "-";
				// Same placeholder layout for frames of another filter, so every row has a Boolean
				// at index 6 and a path at index 7.
				results[loaderNumber][1] = "-";
				results[loaderNumber][2] = "-";
				results[loaderNumber][3] = "-";
				results[loaderNumber][4] = "-";
				results[loaderNumber][5] = "-";
				results[loaderNumber][6] = false;
						
				// check if user cancelled operation
				if (this.isCancelled()) return null;
				}
			
			// adding the frame path
			results[loaderNumber][7] = (File)tempTable[loaderNumber][2];
			
			// check if user cancelled operation
			if (this.isCancelled()) return null;
			}
				
		// writing to console
		ConsolePanel.writeLine("3) ANALYSE STARS: finished");
		// Reached only when no cancellation happened during the loop.
		context.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "3) ANALYSE STARS: finished", null, 0, 0);
		
		// set progress bar to 100 percent
		setProgress(Math.min(100, 100));
			
		// star analysis done
		return results;
		}
	
	
	/********** done of class StarAnalysisWorker ************/
			
	@Override
	public void done() 
		{	
		// get() throws CancellationException when the worker was cancelled, which leads to the
		// skip handling below instead of filling the table.
		try
			{
			// fetching the back ground threat return value
			WorkerPools.results = this.get();
			
			// preparing...
			int i;
			double score = 0.0;
			// Per-row quality score. It stays 0.0 for failed, unselected or other-filter rows, so
			// those rows are never chosen as the best frame.
			double[] quality = new double[WorkerPools.frameRows.length];
			boolean foundOK = false;
			// Sentinel for "no frame with a positive score". The comparison is strict, so a tie
			// keeps the earliest row and all-zero scores select nothing.
			int maxRow = 999999;
			
			// analyze results ( fill 'Frame Details' )...
			for (i = 0; i < WorkerPools.frameRows.length; i++)
				{
				// filter is selected...
				if (((String)(WorkerPools.frameRows[i][1])).contains(TalbeVik.filterTags[0]))
					{
					// star analysis succeeded...
					if ((boolean)(WorkerPools.results [i][6]))
						{
						// update 'Frame Details' ...
						WorkerPools.frameRows[i][6] = TalbeVik.integerFormat.format(WorkerPools.results [i][0]); // number of stars
						// FWHM is shown as "min max" in column 9.
						double[] fwhm = (double[])(WorkerPools.results [i][2]);
						WorkerPools.frameRows[i][9] =  // fwhm minimum && fwhm maximum
							TalbeVik.decimalFormat.format(fwhm[0]) + " " + TalbeVik.decimalFormat.format(fwhm[1]);
						
						// clean up...
						fwhm = null;
						
						// sum up...
						quality[i] += (double)WorkerPools.results [i][1]; // quality score
						
						// update 'Frame Details' ...
						WorkerPools.frameRows[i][10] = TalbeVik.decimalFormat.format(quality[i]);
						}
					else
						{
						// star analysis not ok or failed...
						quality[i] = 0.0;
						// Column 0 is the selection flag. It tells a failed analysis apart from a
						// frame that was simply not selected.
						if ((boolean) WorkerPools.frameRows[i][0])
							{
							// mark frame details as "failed"...
							WorkerPools.frameRows[i][6] = "star analysis failed";
							WorkerPools.frameRows[i][9] = "star analysis failed";
							WorkerPools.frameRows[i][10] = "star analysis failed";
								
							// mark failing analysis
							foundOK = true;
							}
						else
							{
							// mark frame details as "not selected"...
							WorkerPools.frameRows[i][6] = "not selected";
							WorkerPools.frameRows[i][9] = "not selected";
							WorkerPools.frameRows[i][10] = "not selected";
							}
						}
					}
				else
					{
					// other filter (not analyzed)...
					WorkerPools.frameRows[i][10] = "-";
					WorkerPools.frameRows[i][9] = "-";
					WorkerPools.frameRows[i][6] = "-";
					}

				// cleaning up cell contents...
				WorkerPools.frameRows[i][7] = "-";
				WorkerPools.frameRows[i][8] = "-";
				WorkerPools.frameRows[i][11] = "-";
				
				// find frame with the best quality score
				if (quality[i] > score) { score = quality[i]; maxRow = i; }	
				}
			
			// check for failure...
			if (foundOK)
				{
				// preparing...
				StarAnalysisPanel.skipRequested = true;
				
				// outputting warning...
				JTextArea areaLong = new JTextArea();
				areaLong.append(System.lineSeparator() + System.lineSeparator());
				areaLong.append("Star analysis failed on some of the frames !" + System.lineSeparator() + System.lineSeparator());
				areaLong.append("Please check the problematic frames for any artefacts." + System.lineSeparator() + System.lineSeparator());
				areaLong.append("If the frames don't have clear artefacts or capture issues " + System.lineSeparator() + "and if the frames do contain stars," + System.lineSeparator());
				areaLong.append("please report this problem to support at " + System.lineSeparator() + System.lineSeparator());
				areaLong.append("support@imaging-app.example" + System.lineSeparator() + System.lineSeparator());

				// showing warning message
				new WarningDialog().showWarning(areaLong);
				
				// clean up...
				areaLong = null;
				}
			
			// best frame found ?
			if (maxRow != 999999)
				{
				// set the selected frame...
				WorkerPools.selectedFrame = (File)WorkerPools.frameRows[maxRow][2];
				}
			
			// clean up...
			quality = null;
				
			// writing to console
			ConsolePanel.writeLine("3) ANALYSE STARS: received all results");
			context.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "3) ANALYSE STARS: received all results", null, 0, 0);
			}
		catch (InterruptedException e) // when "get" waits. the SwingWorker thread may interrupt its waiting thread.
			{
			// handle the interruption
			ConsolePanel.writeLine("3) ANALYSE STARS: was interrupted");
			
			// request skip
			StarAnalysisPanel.skipRequested = true;
			
			// logging
			WorkerPools.reportFailure (new String("3) ANALYSE STARS"));
			}
		catch (ExecutionException e) // thrown when the background work throws an exception.
			{
			// handle the exception
			ConsolePanel.writeLine("3) ANALYSE STARS: encountered an execution exception");

			// request skip
			StarAnalysisPanel.skipRequested = true;
			
			// showing the error dialog
			WorkerErrorDialog.showWorkerError (e, new String("StarAnalysisActionListener"));
			
			// logging
			WorkerPools.reportFailure (new String("3) ANALYSE STARS"));
			}
		catch (CancellationException e) // thrown when the worker has been cancelled.
			{
			// handle the cancellation
			ConsolePanel.writeLine("3) ANALYSE STARS: was cancelled");

			// request skip
			StarAnalysisPanel.skipRequested = true;
			
			// logging
			WorkerPools.reportFailure (new String("3) ANALYSE STARS"));
			}
		
		// updating the frame details in background
		FrameDetailsUpdater frameDetailsUpdater = new FrameDetailsUpdater (false, null, null, context.framesLoaded, false, false, true, true, null, null);
		
		// registering a PropertyChangeListener that will react to state changes
		frameDetailsUpdater.addPropertyChangeListener(frameDetailsUpdater);
						
		// execute background thread...
		WorkerPools.frameDetailsExecutor.submit(frameDetailsUpdater);
		
		// GC
		System.gc();
		
		// clean up
		context.progressDialog.close(); context.progressDialog = null;

		// log work done
		WorkerPools.setStatus (new String("3) ANALYSE STARS: finished..."));

		// setting signal for the next step...
		StarAnalysisPanel.stopRequested = true;
		}
		

	/**
	 * SwingWorker entry point. All work runs off the event thread, and done() receives the result.
	 */
	@Override
	protected Object[][] doInBackground() {
		
		// A null return (cancelled or interrupted) reaches done() through get().
		return analyseStars();
}
	} // end of class StarAnalysisWorker
