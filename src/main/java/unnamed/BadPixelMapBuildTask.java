/*
 * Merges the intermediate bad pixel maps into one map for each distinct combination of frame type,
 * width and height. Each merged map is analysed and written as a FITS file, and the files are
 * returned in group order. buildMaps first lists the distinct groups. For each group it overlays
 * the images of that group's entries, then submits a BadPixelMapAnalyser and a FrameSaver to
 * shared pools and polls each every 100 ms. A stop request on the progress monitor cancels the
 * running sub-task and ends the build with null.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class BadPixelMapBuildTask extends SwingWorker {
	
	/**
	 * Supplies the CalibrationPanel whose gain, ratio, scaling, exposure and temperature values
	 * are copied into each map's header properties.
	 */
	final CreateBadPixelMapTask owner;
	
	/**
	 * Each entry is an Object[4] of {loader result array whose element 1 is the image, frame type,
	 * width, height}. The first entry of each group has its image written over in place during the
	 * merge.
	 */
	private ArrayList entries;
	/**
	 * Written unchanged into header slot 12; CreateBadPixelMapTask passes its panel's failedTasks
	 * here.
	 */
	private int stage;
	/**
	 * Written unchanged into header slot 11; CreateBadPixelMapTask passes its panel's
	 * completedTasks here.
	 */
	private int variant;

	BadPixelMapBuildTask(CreateBadPixelMapTask owner, ArrayList entries, int stage, int variant) {
		this.owner = owner;
		this.entries = entries;
		this.stage = stage;
		this.variant = variant;
		// Written when the task is constructed, before it is submitted, so the line appears even
		// if the build never starts.
		ProgressPanel.progressMonitor.writeLineAndMark("2) CALIBRATE: constructing Bad Pixel Map(s)");
	}
		
    // Creates the final Bad Pixel Maps.
	// The intermediate maps are grouped by frame type,
	// width and height; within each group they are merged
	// into one map, which is then analysed and saved.
	protected File[] buildMaps() {
		
		// Exit if task was cancelled.
		if (isCancelled()) return null;
		
		// 1) Enumerate all resolutions.
		int i;
		int j;
		boolean resolutionExists;
		Object[] currentFrame;
		Object[] compareFrame;
		ArrayList resolutionList = new ArrayList();
		for (i = 0; i < entries.size(); i++) {
			
			// Exit if task was cancelled.
			if (isCancelled()) return null;
			
			currentFrame = (Object[]) entries.get(i);
			// The key is {type, width, height}. A key is added only if no earlier key matches on
			// all three, so the list keeps first-appearance order. Example: entries typed A, B, A
			// at equal size give two groups, A then B.
			Object[] resolution = new Object[3];
			resolution[0] = (String) currentFrame[1]; 
			resolution[1] = (Integer)currentFrame[2];
			resolution[2] = (Integer)currentFrame[3];
			
			resolutionExists = false;
			for (j = 0; j < resolutionList.size(); j++) {
				
				// Exit if task was cancelled.
				if (isCancelled()) return null;
				
				compareFrame = (Object[]) resolutionList.get(j);
				// Types are compared with equals; widths and heights are compared as unboxed ints.
				if (((String)resolution[0]).equals((String)compareFrame[0]) &&
					(Integer)resolution[1] == ((Integer)compareFrame[1]).intValue() &&
					(Integer)resolution[2] == ((Integer)compareFrame[2]).intValue()) {
					resolutionExists = true;
					resolution = null;
					break;
				}
				compareFrame = null;
			}
			if (!resolutionExists) resolutionList.add(resolution);
			resolution = null;
			currentFrame = null;
		}
		
		// 2) Process all frames with all resolutions.
		int k;
		String stackResolutionType;
		int stackWidth;
		int stackHeight;
		int localWidth;
		int localHeight;
		Object[] stackFrame;
		// One slot per group, filled at the same index j. With no entries the loop below is
		// skipped and an empty array is returned.
		File[] pixelMaps = new File[resolutionList.size()];
		for (j = 0; j < resolutionList.size(); j++) {
			
			// Exit if task was cancelled.
			if (isCancelled()) return null;
			
			currentFrame = (Object[]) resolutionList.get(j);
			stackResolutionType = (String) currentFrame[0];
			stackWidth = (Integer) currentFrame[1];
			stackHeight = (Integer) currentFrame[2];
			
			stackFrame = null;
		    // Every entry is scanned again for each group, so the cost grows with entries times
		    // groups.
		    for (k = 0; k < entries.size(); k++) {
		    	
				// Exit if task was cancelled.
				if (isCancelled()) return null;
				
		    	compareFrame = (Object[]) entries.get(k);
				Object[] indexedResolution = new Object[3];
				indexedResolution[0] = (String) compareFrame[1]; 
				indexedResolution[1] = (Integer)compareFrame[2];
				indexedResolution[2] = (Integer)compareFrame[3];
		    	
		    	if (stackResolutionType.equals((String)indexedResolution[0]) &&
		    		stackWidth == (Integer)indexedResolution[1] &&
		    		stackHeight == (Integer)indexedResolution[2]) {
		    		
		    		// Retrieve current frame.
		    		currentFrame = (Object[]) compareFrame[0];
		    		
		    		// 2a) Create a new stack frame.
		    		if (stackFrame == null) stackFrame = currentFrame;			
					
					// 2b) Or add the current frame to the stack.
					else {
						// The first matching entry's result array becomes the stack itself, so
						// merging writes into that entry's image. Each later entry overwrites band
						// 0 pixel by pixel wherever its sample is not 127; a 127 keeps the value
						// already in the stack. Example: stack 0, then 255, then 127 leaves 255,
						// so later entries win at each pixel.
						for (localHeight = 0; localHeight < stackHeight; localHeight++) {
			    			for (localWidth = 0; localWidth < stackWidth; localWidth++) {
								int currentSample = ((BufferedImage) currentFrame[1]).getRaster().getSample(localWidth,
																				 							localHeight,
																				 							0);
								if (currentSample != 127) ((BufferedImage) stackFrame[1]).getRaster().setSample(localWidth,
						             		   						                                   				    localHeight,
						             		   						                                   				    0,
						             		   						                                   				    currentSample); 
			    			}
			    			
		    	             // Exit if task was cancelled.
		    	             if (isCancelled()) return null;
			    			
						}	
					}
					currentFrame = null;
		    	}
		    	compareFrame = null;
		    	indexedResolution = null;
		    }
		    
		    // Analyse and save the generated stack.
			if (stackFrame != null) {
				
			    // Perform BadPixelMap analysis.
			    BadPixelMapAnalyser analysis;
				// The analyser gets the merged result array, and its get() yields the Object[]
				// property array whose slots 9 to 15 are filled below.
				analysis = new BadPixelMapAnalyser(stackFrame);
	       		WorkerPools.bpmPool.submit(analysis);
	           	// Polls instead of blocking in get(), so a stop request can cancel both this task
	           	// and the analyser. An interrupted sleep is ignored and polling continues.
	           	while (!analysis.isDone()) {
	           		try {
	    				Thread.sleep(100L);
	    			}
	    			catch (InterruptedException e) { }
	    			if (ProgressPanel.progressMonitor.isStopRequested()) cancel(true);
	    			if (isCancelled()) {
	            		  analysis.cancel(true);
	            		  analysis = null;
	            		  stackFrame = null;
	                      return null;
	                }
	    		}
				Object[] properties = null;
				// Every failure path becomes cancel(true) on this task, so the isCancelled check
				// below returns before properties, still null then, is indexed.
				try {
					
					// Return the analysed properties.
		    		properties = (Object[]) analysis.get();
				}
    	        catch (InterruptedException e1) {
    	            cancel(true);
    	        }
				catch (ExecutionException e2) {
					WorkerErrorDialog.showWorkerError(e2, new String("BadPixelMapAnalyser"));
                    cancel(true);
                }
                catch (java.util.concurrent.CancellationException e3) {
    	            cancel(true);
    	        }
	          	analysis = null;
				    	            
	          	// Exit if task was cancelled.
	          	if (isCancelled()) return null;
			    	    
			    // Complete with relevant integration parameters needed for the header.
			    properties[9] = owner.calibration.gainValue;
			    properties[10] = owner.calibration.percentRatio;
			    properties[11] = variant;
			    properties[12] = stage; 							
				properties[13] = owner.calibration.scaledValues;
				properties[14] = owner.calibration.exposureValue;
				properties[15] = owner.calibration.temperatureValue;
		    	    
			    // Save the stacked frame.
			    String stackFileName = stackResolutionType;
			    String localWidthString = Integer.toString(stackWidth);
			    String localHeightString = Integer.toString(stackHeight);
			    // Example: type T at 4000 by 3000 gives the frame type "BPM-T-4000x3000"; the bare
			    // type string is passed as the save name.
			    String frameType = new String("BPM-"+stackFileName+"-"+localWidthString+"x"+localHeightString);
			    
		        FrameSaver imageSaver = new FrameSaver("FITS",
																 	 0,	
															     null,	
															     null,
															     frameType,
															     false,					
															     stackFrame,						
															     TalbeVik.labels[6],
															     "no",
															     "",																									
															     null,
															     0,    
															     stackFileName,
															     0,								    								    
															     null,
															     null,
															     null,
															     null,
															     null,
															     (double[][]) null,
															     false,
															     true,
															     (Object[][]) null,
															     (Object[][]) null,
															     properties,
															     null,
															     (double[][]) null,
															     null,
															     null,
															     null);
			    // The saver is its own listener while it saves and is detached after its result is
			    // read.
			    imageSaver.addPropertyChangeListener(imageSaver);	     	    		        
			    properties = null;
			    	    
				WorkerPools.savePool.submit(imageSaver);
			    while (!imageSaver.isDone()) {
					try {
						Thread.sleep(100L);
					}
					catch (InterruptedException e) { }
					if (ProgressPanel.progressMonitor.isStopRequested()) cancel(true);
					if (isCancelled()) {
		            		 imageSaver.cancel(true);
		            		 imageSaver = null;
		            		 currentFrame = null;
		    			     stackFrame = null;
		                     return null;
		                }
				}
				try {
					// Index j keeps each file at its group's position in the returned array.
					pixelMaps[j] = (File) imageSaver.get();
				}
				catch (InterruptedException e1) {
					cancel(true);
				}
				catch (ExecutionException e2) {
					WorkerErrorDialog.showWorkerError(e2, new String("GeneralImageSaver"));
					cancel(true);
				}
				catch (java.util.concurrent.CancellationException e3) {
					cancel(true);
				}
				imageSaver.clearResults();
				imageSaver.removePropertyChangeListener(imageSaver);
				imageSaver = null;
				
				// Exit if task was cancelled.
				if (isCancelled()) return null;
			    	    
			   stackFrame = null;
			}
			currentFrame = null;
		}   
		
		// 3) Return the set of Bad Pixel Maps.
		return pixelMaps;
	}
	
    /**
     * Executed in Swing's event dispatching thread.
     */
    public void done() {
        // Calls get() only to surface an ExecutionException from buildMaps in an error dialog;
        // interruption and cancellation are ignored here.
        try {
        	get();
        }
        catch (InterruptedException e) {
        }
        catch (ExecutionException e) {
    		WorkerErrorDialog.showWorkerError(e, new String("CreateTheActualBPMsTask"));
        }
        catch (java.util.concurrent.CancellationException e3) {
    	}
        // Drops only this task's reference; the list itself belongs to the calibration panel.
        entries = null;
    }
    
    /**
     * Runs when the worker is executed, which CreateBadPixelMapTask does through
     * WorkerPools.finalPool.
     */
    protected Object doInBackground() {
        return buildMaps();
    }
}
