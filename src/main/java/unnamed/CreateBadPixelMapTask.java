/*
 * Runs the bad pixel map stage of calibration as a background worker. It waits for the calibration
 * panel and the worker pools, then loads each selected master dark and flat. A plain or CFA
 * creator turns each one into an intermediate map, which is appended to the panel's shared
 * frameList. A task built with buildFinal then hands that list to BadPixelMapBuildTask, and done()
 * loads the returned files. Sub-workers are polled every 100 ms so a stop request cancels them.
 * The panel's darkSkipped, biasSkipped and flatSkipped flags order this task against others using
 * the panel.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class CreateBadPixelMapTask extends SwingWorker
                                    implements PropertyChangeListener {
	
	/**
	 * Also reached by BadPixelMapBuildTask through its owner field; holds the counters, flags,
	 * settings and the frameList this task appends to.
	 */
	final CalibrationPanel calibration;
	
	private boolean darks;
	private boolean flats;
	private boolean buildFinal;
	private boolean isFinal;

    //Constructor.
    public CreateBadPixelMapTask(CalibrationPanel calibration,
    		                     boolean darks, boolean flats, boolean buildFinal) {
        super();
        this.calibration = calibration;
        // A non-final task clears darkSkipped here and done() sets it back to true; the
        // final-build wait in calibrate depends on that flag.
        if (!buildFinal) calibration.darkSkipped = false;
        this.darks = darks;
        this.flats = flats;
        this.buildFinal = buildFinal;
        // isFinal only mirrors buildFinal and decides in done() whether flatSkipped is set.
        if (!this.buildFinal) isFinal = false;
        else isFinal = true;
    }

    /**
     * Invoked when task's progress property changes.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // Reacts only to the progress property fed by setProgress in calibrate and echoes it to
        // the progress monitor.
        if ("progress" == evt.getPropertyName()) {
            int progress = (Integer) evt.getNewValue();
            ProgressPanel.progressMonitor.updateProgress(progress);
            String message =
                String.format("Completed %d%% \n", progress);
            ProgressPanel.progressMonitor.writeLine(message);
            message = null;
            // A stop request seen here cancels this task, which the polling loops in calibrate
            // then pass on to their sub-workers.
            if (ProgressPanel.progressMonitor.isStopRequested() || isDone()) {
                if (ProgressPanel.progressMonitor.isStopRequested()) cancel(true);
                else if (isDone()) { }
            }
        }
    }
        
    // Creates a Bad Pixel Map.
    protected File[] calibrate() {
    	
    	// Polls every 100 ms until the panel reports calibrated. An interrupt returns null, which
    	// done() treats as no maps rather than as an error.
    	while (!calibration.calibrated) {
			try {
				Thread.sleep(100L);
			}
			catch (InterruptedException e) {	
				return null;
			}
    	}
    	
        ProgressPanel.progressMonitor.writeLineAndMark("2) CALIBRATE: Creating bad pixel map(s)...");
        if (isCancelled()) return null;
            
        // Update progress.
        calibration.pendingCount++;
        // Progress formula used throughout: (f * progressStep + (pendingCount - 1) * progressStep)
        // * 90, capped at 100 because setProgress rejects larger values. pendingCount was just
        // incremented, so this task's share starts after the earlier ones. Example: progressStep
        // 0.25, pendingCount 2, f 0.01 gives (0.0025 + 0.25) * 90 = 22.7, set as 22.
        setProgress(Math.min((int)((0.01*calibration.progressStep+(calibration.pendingCount-1)*calibration.progressStep)*90), 100));
    
        // Wait until the frame table is ready and no tasks are active.
        while (!WorkerPools.ready ||
			   WorkerPools.activeTasks.get() != 0) {
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException e) {
				return null;
			}
    	}        
		// Taken only once the pools report ready with no active tasks; all row selection below
		// reads the returned array. Columns used are 0, a Boolean that must be true; 1, the label
		// text; 2, the File; 12, the frame type; 15, the CFA setting; and 16, the file name.
		Object[][] frameList = MatrixOperations.copyObjects2D(WorkerPools.frameRows);
		if (isCancelled()) return null;
        
	    // Update progress.
	    setProgress(Math.min((int)((0.05*calibration.progressStep+(calibration.pendingCount-1)*calibration.progressStep)*90), 100));
	        
        // First construct Bad Pixel Maps from Dark Frames.
        if (darks) {
            String message = "2) CALIBRATE: creating Bad Pixel Map from MasterDarks...";
        	// The message goes both to the console panel and through the progress monitor.
        	ConsolePanel.writeLine(message);
			ProgressPanel.progressMonitor.sendToConsole("writeLineToConsoleString",
											 0,
											 0,
											 message,
											 null,
											 0,
											 0);
            message = null;
 
            // Count the number of MasterDarks for dispatching.
	        int progress = 0;
	        int steps = 0;
			// steps counts exactly the rows the dispatch loop below selects: the label starts with
			// labels[8], does not contain labels[12], and column 0 is true. It is therefore
			// non-zero whenever the progress division below runs.
			for (int i = 0; i < frameList.length; i++) {
				if (((String)frameList[i][1]).startsWith(TalbeVik.labels[8]) &&
					!((String)frameList[i][1]).contains(TalbeVik.labels[12]) &&
					(Boolean)frameList[i][0]) steps++;
			}
			
	        // Run loader worker threads.
			for (int i = 0; i < frameList.length; i++) {
				if (((String)frameList[i][1]).startsWith(TalbeVik.labels[8]) &&
					!((String)frameList[i][1]).contains(TalbeVik.labels[12]) &&
					(Boolean)frameList[i][0]) {
										
					// Exit if task is cancelled.
					if (isCancelled()) return null;
					
					// Define image loader parameters.
					String fileName = (String) frameList[i][16];
					// Column 15 holds "yes", "no" or a pattern. Anything else is taken as a custom
					// pattern and switches CFA on; for example, "GBRG" gives cfaPattern "GBRG" and
					// useCFA "yes". After these checks useCFA is "yes" or "no", so one creator
					// branch below runs.
					String useCFA = (String) frameList[i][15];
					String cfaPattern = "";
					String frameType = (String) frameList[i][12];
						
					// Check if custom CFA pattern.
					if (!useCFA.equals("no") && !useCFA.equals("yes")) {
						cfaPattern = useCFA;
						useCFA = "yes";
					}
					
					// Check if manual CFA settings are selected.
					if (calibration.useBiasFrames) {
						// With useBiasFrames set, the panel's frameSelection replaces the row's
						// CFA setting, and a selection equal to bayerPatterns[0] is turned into
						// "RGGB".
						useCFA = "yes";
						cfaPattern = calibration.frameSelection;
						if (cfaPattern.equals(TalbeVik.bayerPatterns[0])) cfaPattern = "RGGB";
					}
						
					// Dispatch frame loader.
					GeneralImageLoader imageLoader = new GeneralImageLoader(fileName,
																		  "rawLinearImage",
																		  false,
																		  (File) frameList[i][2],
																		  1.0,
																		  1.0, 
																		  1.0,
																		  false,
																		  CalibrationPanel.calibrationLabel,
																		  cfaPattern,
																		  calibration.useBiasFrames,
																		  false,
																		  false,
																		  null,
																		  null,
																		  false,
																		  null,
																		  null,
																		  false,
																		  null,
																		  null,
																		  false,
																		  null,
																		  null,
																		  false,
																		  (Object[][][]) null,
																		  0,
																		  CalibrationPanel.emptyArgs,
																		  CalibrationPanel.optionTitle,
																		  CalibrationPanel.optionMessage,
																		  false,
																		  false,
																		  false,
																		  1.0,
																		  1.0,
																		  null,
																		  false,
																		  WorkerPools.loaderSettings,
																		  null,
																		  null,
																		  null,
																		  "getComposition",
																		  false,
																		  0.0,
																		  TalbeVik.labels[8],
																		  false,
																		  null,
																		  false);
					// Unlike the creators, which go to WorkerPools.blockingPool, the loader is
					// started with execute() on SwingWorker's own executor.
					imageLoader.execute();
					
					// Wait for the frame loader to finish.
					while (!imageLoader.isDone()) {
						try {
							Thread.sleep(100L);
						}
						catch (InterruptedException e) { }
						// An interrupted sleep is ignored. A stop request cancels this task, which
						// then cancels the loader and returns null.
						if (ProgressPanel.progressMonitor.isStopRequested()) cancel(true);
						if (isCancelled()) {
							imageLoader.cancel(true);
							imageLoader = null;
	                        return null;
	                    }
					}
							
					// Retrieve the loader result.
					Object[] workerReturns;
					try {
						// A loader failure ends calibrate with null instead of cancelling, so
						// done() loads nothing and does not reset the stage.
						workerReturns = (Object[]) imageLoader.get();
					}
					catch (InterruptedException e1) {
						return null;
					}
					catch (ExecutionException e2) {
						WorkerErrorDialog.showWorkerError(e2,
														  new String("GeneralImageLoader"));
	            	    return null;
	            	}
					catch (java.util.concurrent.CancellationException e3) {
						return null;
					}
					
					// Accumulate the returned count.
					if (workerReturns[32] != null) calibration.completedTasks += (Integer) workerReturns[32];
					
					// Update progress.
			        int subProgress = (int) ((10+(40*((double) progress/(double) steps)))); 
			        // Darks cover f from 0.10 to 0.50: subProgress = 10 + 40 * progress / steps,
			        // taken before progress is incremented. Example: steps 4 gives 10, 20, 30 and
			        // 40 for the four frames. Element 32 of the loader result, when present, was
			        // added to completedTasks above.
			        setProgress(Math.min((int)((((double) subProgress/100)*calibration.progressStep+(calibration.pendingCount-1)*calibration.progressStep)*90), 100));
			        progress++;
			        
			        // Create the bad pixel map using MasterDark data.
					BadPixelMapCreator badPixelMapCreator;
					// Both creator kinds get the same panel values; only the two boolean flags
					// differ, true, false here and false, true in the flat branch.
					BadPixelMapCfaCreator cfaBadPixelMapCreator;
					BufferedImage bpmImage = null;
					if (useCFA.equals("yes")) {
						cfaBadPixelMapCreator = new BadPixelMapCfaCreator(calibration,
																		  workerReturns,
																		  cfaPattern,
																		  calibration.gainValue,
																		  calibration.percentRatio,
																		  true,
																		  false,
																		  calibration.scaledValues,
																		  calibration.exposureValue,
																		  calibration.temperatureValue);
						// Submitted to blockingPool and polled like the loader. A failure cancels
						// this task and leaves bpmImage null, so nothing is added.
						WorkerPools.blockingPool.submit(cfaBadPixelMapCreator);
						while (!cfaBadPixelMapCreator.isDone()) {
							try {
								Thread.sleep(100L);
							}
							catch (InterruptedException e) { }
							if (ProgressPanel.progressMonitor.isStopRequested()) cancel(true);
							if (isCancelled()) {
								cfaBadPixelMapCreator.cancel(true);
								cfaBadPixelMapCreator = null;
	      	                    return null;
							}
						}
						try {
		    	            bpmImage = (BufferedImage) cfaBadPixelMapCreator.get();
		    	        }
		    	        catch (InterruptedException e1) {
		    	            cancel(true);
		    	        }
						catch (ExecutionException e2) {
							WorkerErrorDialog.showWorkerError(e2, new String("BadPixelMapCFACreator"));
		                    cancel(true);
		                }
		                catch (java.util.concurrent.CancellationException e3) {
		    	            cancel(true);
		    	        }
						cfaBadPixelMapCreator = null;
					}
					else if (useCFA.equals("no")) {
						badPixelMapCreator = new BadPixelMapCreator(calibration,
																	workerReturns,
																	calibration.gainValue,
																	calibration.percentRatio,
																	true,
																	false,
																	calibration.scaledValues,
																	calibration.exposureValue,
																	calibration.temperatureValue);
						WorkerPools.blockingPool.submit(badPixelMapCreator);
						while (!badPixelMapCreator.isDone()) {
							try {
								Thread.sleep(100L);
							}
							catch (InterruptedException e) { }
							if (ProgressPanel.progressMonitor.isStopRequested()) cancel(true);
							if (isCancelled()) {
								badPixelMapCreator.cancel(true);
								badPixelMapCreator = null;
	      	                    return null;
							}
						}
						try {
		    	            bpmImage = (BufferedImage) badPixelMapCreator.get();
		    	        }
		    	        catch (InterruptedException e1) {
		    	            cancel(true);
		    	        }
						catch (ExecutionException e2) {
							WorkerErrorDialog.showWorkerError(e2, new String("BadPixelMapCreator"));
		                    cancel(true);
		                }
		                catch (java.util.concurrent.CancellationException e3) {
		    	            cancel(true);
		    	        }
						badPixelMapCreator = null;
					}
					
					// If a Bad Pixel Map is generated, add it to the list.
					if (bpmImage != null) {
						// Builds the Object[4] layout that BadPixelMapBuildTask reads: the loader
						// result with image slot 1 replaced by the map, then the frame type, width
						// and height.
						Object[] completedFrame = new Object[4];
	                    workerReturns[1] = bpmImage;
						completedFrame[0] = workerReturns; 	
						completedFrame[1] = frameType;
						completedFrame[2] = bpmImage.getWidth();
						completedFrame[3] = bpmImage.getHeight();
						// frameList belongs to the panel, so entries pile up across the dark and
						// flat passes and across tasks using the panel until the final build reads
						// them.
						calibration.frameList.add(completedFrame);
						completedFrame = null;
						bpmImage = null;
					}
					workerReturns = null;
	                frameType = null;
	            }
	        
	            // Checked after each row, so a creator failure, which cancelled this task, stops
	            // the loop before the next file is loaded.
	            if (isCancelled()) return null;
	        }
        }
        
        // Otherwise only count the matching frames.
        else {
        	// Without darks no maps are made, but each selected row whose label starts with
        	// labels[2] still adds one to completedTasks.
        	for (int i = 0; i < frameList.length; i++) {
                if (((String)frameList[i][1]).startsWith(TalbeVik.labels[2]) &&
                    (Boolean)frameList[i][0]) { 
                    calibration.completedTasks++;
                    if (isCancelled()) return null;
                }
            }    
        }            
        if (isCancelled()) return null;
        
        // Update progress.
        setProgress(Math.min((int)((0.50*calibration.progressStep+(calibration.pendingCount-1)*calibration.progressStep)*90), 100));

        // Or use MasterFlats to construct Bad Pixel Maps.
        if (flats) {
            String message = "2) CALIBRATE: creating Bad Pixel Map from MasterFlats...";
            ConsolePanel.writeLine(message);
			ProgressPanel.progressMonitor.sendToConsole("writeLineToConsoleString",
											 0,
											 0,
											 message,
											 null,
											 0,
											 0);
            message = null;
            
            // Count the number of MasterFlats for dispatching.
	        int progress = 0;
	        int steps = 0;
			for (int i = 0; i < frameList.length; i++) {
				// Flats are selected by labels[7] alone, with no exclusion label as in the dark
				// selection.
				if (((String)frameList[i][1]).startsWith(TalbeVik.labels[7]) &&
							 (Boolean)frameList[i][0]) steps++;
			}
			
	        // Run image loader worker threads.
			for (int i = 0; i < frameList.length; i++) {
				if (((String)frameList[i][1]).startsWith(TalbeVik.labels[7]) &&
						(Boolean)frameList[i][0]) {
					
					// Exit if task is cancelled.
					if (isCancelled()) return null;
					
					// Define image loader parameters.
					String fileName = (String) frameList[i][16];
					String useCFA = (String) frameList[i][15];
					String cfaPattern = "";
					String frameType = (String) frameList[i][12];
						
					// Check if custom CFA pattern.
					if (!useCFA.equals("no") && !useCFA.equals("yes")) {
						cfaPattern = useCFA;
						useCFA = "yes";
					}
						
					// Check if manual CFA settings are selected.
					if (calibration.useBiasFrames) {
						useCFA = "yes";
						cfaPattern = calibration.frameSelection;
						if (cfaPattern.equals(TalbeVik.bayerPatterns[0])) cfaPattern = "RGGB";
					}
					
					// Dispatch frame loader.
					GeneralImageLoader imageLoader = new GeneralImageLoader(fileName,
																		    "rawLinearImage",
																		    false,
																		    (File) frameList[i][2],
																		    1.0,
																		    1.0, 
																		    1.0,
																			false,
																			CalibrationPanel.calibrationLabel,
																			cfaPattern,
																		    calibration.useBiasFrames,
																			false,
																			false,
																			null,
																			null,
																			false,
																			null,
																			null,
																			false,
																			null,
																			null,
									    									false,
									    									null,
									    									null,
									    									false,
									    									(Object[][][]) null,
									    									0,
									    									CalibrationPanel.emptyArgs,
																	        CalibrationPanel.optionTitle,
																	        CalibrationPanel.optionMessage,
																	        false,
																	        false,
																	        false,
																	        1.0,
																	        1.0,
																	        null,
																	        false,
																	        WorkerPools.loaderSettings,
																	        null,
																	        null,
																	        null,
																	        "getComposition",
																	        false,
																	        0.0,
																	        TalbeVik.labels[7],
																	        false,
																	        null,
																	        false);
					imageLoader.execute();
					
					// Wait for the frame loader to finish.
					while (!imageLoader.isDone()) {
						try {
							Thread.sleep(100L);
						}
						catch (InterruptedException e) { }
						if (ProgressPanel.progressMonitor.isStopRequested()) cancel(true);
						if (isCancelled()) {
							imageLoader.cancel(true);
							imageLoader = null;
	                        return null;
	                    }
					}
					
					// Retrieve the loader result.
					Object[] workerReturns;
					try {
						workerReturns = (Object[]) imageLoader.get();
					}
					catch (InterruptedException e1) {
						return null;
					}
					catch (ExecutionException e2) {
						WorkerErrorDialog.showWorkerError(e2,
														  new String("GeneralImageLoader"));
	            	    return null;
	            	}
					catch (java.util.concurrent.CancellationException e3) {
						return null;
					}
					
					// Accumulate the returned count.
					if (workerReturns[33] != null) calibration.failedTasks += (Integer) workerReturns[33];
					
					// Update progress.
			        int subProgress = (int) ((50+(40*((double) progress/(double) steps))));
			        // Flats cover f from 0.50 to 0.90 with the same stepping; for example, steps 2
			        // gives 50 then 70. Element 33 of the loader result was added to failedTasks
			        // above instead of 32.
			        setProgress(Math.min((int)((((double) subProgress/100)*calibration.progressStep+(calibration.pendingCount-1)*calibration.progressStep)*90), 100));
			        progress++;
				
			        // Create the Bad Pixel Map using MasterFlat data.
					BadPixelMapCreator badPixelMapCreator;
					BadPixelMapCfaCreator cfaBadPixelMapCreator;
					BufferedImage bpmImage = null;
					if (useCFA.equals("yes")) {
						cfaBadPixelMapCreator = new BadPixelMapCfaCreator(calibration,
																		  workerReturns,
																		  cfaPattern,
																		  calibration.gainValue,
																		  calibration.percentRatio,
																		  false,
																		  true,
																		  calibration.scaledValues,
																		  calibration.exposureValue,
																		  calibration.temperatureValue);
						WorkerPools.blockingPool.submit(cfaBadPixelMapCreator);
						while (!cfaBadPixelMapCreator.isDone()) {
							try {
								Thread.sleep(100L);
							}
							catch (InterruptedException e) { }
							if (ProgressPanel.progressMonitor.isStopRequested()) cancel(true);
							if (isCancelled()) {
								cfaBadPixelMapCreator.cancel(true);
								cfaBadPixelMapCreator = null;
	      	                    return null;
							}
						}
						try {
		    	            bpmImage = (BufferedImage) cfaBadPixelMapCreator.get();
		    	        }
		    	        catch (InterruptedException e1) {
		    	            cancel(true);
		    	        }
						catch (ExecutionException e2) {
							WorkerErrorDialog.showWorkerError(e2, new String("BadPixelMapCFACreator"));
		                    cancel(true);
		                }
		                catch (java.util.concurrent.CancellationException e3) {
		    	            cancel(true);
		    	        }	
						cfaBadPixelMapCreator = null;
					}
					else if (useCFA.equals("no")) {
						badPixelMapCreator = new BadPixelMapCreator(calibration,
																    workerReturns,
																    calibration.gainValue,
																	calibration.percentRatio,
																	false,
																	true,
																	calibration.scaledValues,
																	calibration.exposureValue,
																	calibration.temperatureValue);
						WorkerPools.blockingPool.submit(badPixelMapCreator);
						while (!badPixelMapCreator.isDone()) {
							try {
								Thread.sleep(100L);
							}
							catch (InterruptedException e) { }
							if (ProgressPanel.progressMonitor.isStopRequested()) cancel(true);
							if (isCancelled()) {
								badPixelMapCreator.cancel(true);
								badPixelMapCreator = null;
	      	                    return null;
							}
						}
						try {
		    	            bpmImage = (BufferedImage) badPixelMapCreator.get();
		    	        }
		    	        catch (InterruptedException e1) {
		    	            cancel(true);
		    	        }
						catch (ExecutionException e2) {
							WorkerErrorDialog.showWorkerError(e2, new String("BadPixelMapCreator"));
		                    cancel(true);
		                }
		                catch (java.util.concurrent.CancellationException e3) {
		    	            cancel(true);
		    	        }
						badPixelMapCreator = null;
					}
					
					// If a Bad Pixel Map is generated, add it to the list.
					if (bpmImage != null) {
						Object[] completedFrame = new Object[4];
	                    workerReturns[1] = bpmImage;
						completedFrame[0] = workerReturns; 	
						completedFrame[1] = frameType;
						completedFrame[2] = bpmImage.getWidth();
						completedFrame[3] = bpmImage.getHeight();
						calibration.frameList.add(completedFrame);
						completedFrame = null;
						bpmImage = null;
					}
					workerReturns = null;
	                frameType = null;
	            }
	        
	            if (isCancelled()) return null;
	        }
        }
                            
        // Otherwise only count the matching frames.
        else {
        	// Without flats, each selected row whose label starts with labels[1] adds one to
        	// failedTasks.
        	for (int i = 0; i < frameList.length; i++) {
                if (((String)frameList[i][1]).startsWith(TalbeVik.labels[1]) &&
                    (Boolean)frameList[i][0]) { 
                    calibration.failedTasks++;
                    if (isCancelled()) return null;
                }
            }    
        }
        if (isCancelled()) return null;
        
        // Update progress.
        setProgress(Math.min((int)((0.95*calibration.progressStep+(calibration.pendingCount-1)*calibration.progressStep)*90), 100));
        
        // Construct the final Bad Pixel Map.
        File[] pixelMaps = null;
        // Only a final-build task merges maps; otherwise pixelMaps stays null and done() loads
        // nothing.
        if (buildFinal) {
        	// The final build waits until biasSkipped and the maps of loaded masters (darkSkipped)
        	// are set, polling every 100 ms; an interrupt returns null without building anything.
        	while (!calibration.biasSkipped || !calibration.darkSkipped) {
    			try {
    				Thread.sleep(100L);
    			}
    			catch (InterruptedException e) {
    				return null;
    			}
        	}
            String message = "2) CALIBRATE: constructing the final Bad Pixel Map...";
            ConsolePanel.writeLine(message);
			ProgressPanel.progressMonitor.sendToConsole("writeLineToConsoleString",
											 0,
											 0,
											 message,
											 null,
											 0,
											 0);
            message = null;
            
	        // Create the Bad Pixel Map using the created intermediate Bad Pixel Maps.
	        BadPixelMapBuildTask badPixelMapCreator = new BadPixelMapBuildTask(this,
									                                	       calibration.frameList,
									                                	       calibration.failedTasks,
									                                	       calibration.completedTasks);
			// The merge receives the panel's frameList itself, with failedTasks as stage and
			// completedTasks as variant, and runs on finalPool while this task polls it.
			WorkerPools.finalPool.submit(badPixelMapCreator);
			while (!badPixelMapCreator.isDone()) {
				try {
					Thread.sleep(100L);
				}
				catch (InterruptedException e) { }
				if (ProgressPanel.progressMonitor.isStopRequested()) cancel(true);
				if (isCancelled()) {
					badPixelMapCreator.cancel(true);
					badPixelMapCreator = null;
    	            return null;
    	        }
			}
			try {
	            // Any failure of the build cancels this task, so the isCancelled check after this
	            // block returns null.
	            pixelMaps = (File[]) badPixelMapCreator.get();
	        }
	        catch (InterruptedException e1) {
	            cancel(true);
	        }
			catch (ExecutionException e2) {
				WorkerErrorDialog.showWorkerError(e2, new String("CreateTheActualBPMsTask"));
	            cancel(true);
	        }
	        catch (java.util.concurrent.CancellationException e3) {
	            cancel(true);
	        }
			badPixelMapCreator = null;
        	frameList = null;
        }
        frameList = null;
        if (isCancelled()) return null;
        
        // Update progress.
        setProgress(Math.min((int)((1.0*calibration.progressStep+(calibration.pendingCount-1)*calibration.progressStep)*90), 100));
 
        // Return the Bad Pixel Map file.
    	return pixelMaps;   
    }
    	
    /** Executed in Swing's event dispatching thread.*/
    public void done() {
        // get() rethrows what calibrate raised. A null result, as after an interrupted wait or a
        // failed load, loads nothing and is not treated as an error.
        try {
        	
            // Retrieve file.
        	File[] pixelMaps = (File[]) get();
        	
        	// Load final Bad Pixel Map into frame manager.
        	if (pixelMaps != null) {
	        	FrameDetailsUpdater detailsUpdater;
	            // The files are registered under labels[6], the same label FrameSaver received
	            // when they were written.
	            detailsUpdater = new FrameDetailsUpdater(false,
	            										 pixelMaps,
	            										 TalbeVik.labels[6],
	            										 false,
	            										 false,
	            										 false,
	            										 false,
	            										 false,
	            										 null,
	            										 null);
		        // The updater is its own listener and runs on analysisPool, so done() returns
		        // without waiting for the load.
		        detailsUpdater.addPropertyChangeListener(detailsUpdater);
		        WorkerPools.analysisPool.submit(detailsUpdater);
        	}
        }
        catch (InterruptedException e) {
        	// Each failure path marks dark and flat as skipped, cancels the panel's tasks and
        	// resets the calibrate stage.
        	calibration.darkSkipped = true;
			calibration.flatSkipped = true;
			calibration.cancelTasks();
			WorkerPools.resetStage(new String("2) CALIBRATE"));
        }
        catch (ExecutionException e) {
        	calibration.darkSkipped = true;
			calibration.flatSkipped = true;
            calibration.cancelTasks();
    		WorkerErrorDialog.showWorkerError(e, new String("CreateBadPixelMapTask"));
			WorkerPools.resetStage(new String("2) CALIBRATE"));
        }
        catch (java.util.concurrent.CancellationException e3) {
    		calibration.darkSkipped = true;
			calibration.flatSkipped = true;
    		calibration.cancelTasks();
			WorkerPools.resetStage(new String("2) CALIBRATE"));
    	}
		// Reached on every path, so tasks waiting on darkSkipped are released; flatSkipped is set
		// here only for a final task.
		calibration.darkSkipped = true;
		if (isFinal) calibration.flatSkipped = true;
    }
    
    /**
     * calibrate runs off the event thread, so its 100 ms polling loops do not block the UI.
     */
    protected Object doInBackground() {
        return calibrate();
    }
}
