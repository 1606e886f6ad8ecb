/*
 * Builds master calibration frames in the background from the checked rows of the shared frame
 * table, producing one master for each group of frames that share gain, exposure and size and
 * overlap in channel and session lists. computeMasters first polls owner flags and WorkerPools
 * state until earlier stages are ready, then snapshots the frame and master tables, selects and
 * groups rows, and runs each group through ImageIntegrator. Depending on the mode, it then derives
 * a bad-pixel map, estimates noise and saves the master, plus an optional rejection map, through
 * FrameSaver, waiting on each helper by polling. Progress is mapped into this worker's share of
 * the owner's global progress and relayed by propertyChange, which also turns a stop request into
 * cancellation. done() registers the saved files through FrameDetailsUpdater and sets back to true
 * the owner flag that the constructor cleared.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Result is a flat Object array with four slots per group: the saved master, its channel names,
 * its session names, and the saved rejection map or null. Cancellation is cooperative: every wait
 * loop checks isCancelled and returns null.
 */
class CalibrationWorker extends SwingWorker<Object, Object> implements PropertyChangeListener {
	
	/**
	 * calibrationType is compared against the CalibrationPanel mode constants throughout to choose
	 * the log text, the frame type selected, the bad-pixel step, the noise and save step, and
	 * which owner flag is cleared and restored.
	 */
	private String calibrationType, combineMethod, rejectionMethod;
	
	/**
	 * rejectionSize and rejectionKappa go to ImageIntegrator and into the saved file name when the
	 * rejection method is not the first code in TalbeVik.rejectionMethodCodes.
	 */
	private int rejectionSize;
	
	private double rejectionKappa;
	
	/**
	 * When true, the integrator is asked for a rejection map, its pixel count enters the
	 * disk-space estimate, and a second file with the suffix -rm is saved per group.
	 */
	private boolean saveRejectionMap;
	
	/**
	 * Shared panel state: this worker reads its readiness flags, progress step and options, and
	 * writes pendingCount, thresholdValue, frameList and the enable flags.
	 */
	final CalibrationPanel owner;
	
	/**
	 * Runs on the creating thread before execution, so the flag changes take effect before
	 * computeMasters starts polling.
	 */
	public CalibrationWorker(CalibrationPanel owner, String calibrationType, String combineMethod, String rejectionMethod, int rejectionSize, double rejectionKappa, boolean saveRejectionMap){			
		super();
		
		this.owner = owner;
		this.calibrationType = calibrationType;
		this.combineMethod = combineMethod;
		this.rejectionMethod = rejectionMethod;
		this.rejectionSize = rejectionSize;
		this.rejectionKappa = rejectionKappa;
		this.saveRejectionMap = saveRejectionMap;

		// Reset here and set true in done() only when no flat or dark-flat task is held by the
		// owner, so anything waiting on biasSkipped waits for this worker.
		owner.biasSkipped = false;
					
		// Hot-pixel, dark-only and both-dark modes hold back the flat stage by clearing
		// flatEnabledFlag; dark-flat mode clears coldPixelEnabledFlag instead. Any other mode
		// leaves both flags as they are, but done() still sets flatEnabledFlag true for it.
		if (this.calibrationType.equals(CalibrationPanel.onlyHotPixelMode)) 
			owner.flatEnabledFlag = false;
		else if(this.calibrationType.equals(CalibrationPanel.onlyDarkMode)) 
			owner.flatEnabledFlag = false;
		else if(this.calibrationType.equals(CalibrationPanel.bothDarkModes)) 
			owner.flatEnabledFlag = false;			
		else if(this.calibrationType.equals(CalibrationPanel.darkFlatMode)) 
			owner.coldPixelEnabledFlag = false;
	}

	@Override
    public void propertyChange(PropertyChangeEvent evt) {
    	// Only progress events are relayed; their value is already the global percentage computed
    	// in computeMasters, so the dialog shows the overall figure rather than this worker's own.
    	if ("progress" == evt.getPropertyName()) {
    		int progress = ((Integer)evt.getNewValue()).intValue();
    		
    		// Each progress event both moves the dialog bar and appends a line such as Completed
    		// 22%.
    		ConsoleLogger.progressDialog.updateProgress(progress);
    		
    		String text = String.format("Completed %d%% \n", progress);

    		ConsoleLogger.progressDialog.writeLine(text);
    		
    		text = null;
    		
    		// A stop request from the dialog cancels this worker with interruption; computeMasters
    		// notices it at its next isCancelled check or through an interrupted sleep and returns
    		// null.
    		if (ConsoleLogger.progressDialog.isStopRequested() || isDone()) {
    			if (ConsoleLogger.progressDialog.isStopRequested()) {
    				cancel(true);
    			}
    			else if(isDone()) {
    				// nothing left to do
    				
    			}
    		}
    	}
    } 
    
    /**
     * Returns null when interrupted during a readiness wait, when cancelled at any check, when no
     * checked rows of the selected type exist, or in hot-pixel-only mode, where the result array
     * is dropped. Otherwise it returns 4 * groupCount slots, filled group by group.
     */
    protected Object[] computeMasters(){    	
    	// wait until the panel is ready    	
    	while(owner.calibrated == false) {
    		try {
    			Thread.sleep(100);
    		} catch (InterruptedException e) {
    			return null;
    		}
    	}
    	
    	if (calibrationType.equals(CalibrationPanel.onlyHotPixelMode))
    		ConsoleLogger.progressDialog.writeLineAndMark("2) CALIBRATE: Collecting hot pixel information from darks...");
    	else if(calibrationType.equals(CalibrationPanel.onlyDarkMode))
    		ConsoleLogger.progressDialog.writeLineAndMark("2) CALIBRATE: Creating master dark frame(s)...");
    	else if(calibrationType.equals(CalibrationPanel.bothDarkModes))
    		ConsoleLogger.progressDialog.writeLineAndMark("2) CALIBRATE: Collecting hot pixel information from darks & creating master dark frame(s)...");
    	else if(calibrationType.equals(CalibrationPanel.darkFlatMode))
    		ConsoleLogger.progressDialog.writeLineAndMark("2) CALIBRATE: Creating master dark flat frame(s)...");
    	    	
    	// Cancellation is checked before pendingCount is incremented, so a worker cancelled this
    	// early does not take a progress slot.
    	if(isCancelled())	
			return null;
    	
    	// pendingCount numbers this worker among the stages sharing the progress bar; each stage
    	// owns a band of width progressStep starting at (pendingCount - 1) * progressStep.
    	owner.pendingCount += 1;
		
		// progress recalculation to global value
		int progress = Math.min((int)((0.01 * owner.progressStep + (owner.pendingCount - 1.0) * owner.progressStep) * 90.0), 100);
		
		setProgress(progress);
    	
    	// wait for the preceding stages
		while(owner.darkSkipped == false) {
    		try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return null;
			} 
    	}
		
		// darkEnabledFlag must also be true before this worker proceeds, in addition to
		// darkSkipped above.
		while(owner.darkEnabledFlag == false) {
    		try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return null;
			} 
    	}
		
		if(calibrationType.equals(CalibrationPanel.darkFlatMode)) {
			// dark flats also wait for the flat flag
			while(owner.flatEnabledFlag == false) {
	    		try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return null;
				} 
	    	}
		}
    	    	
    	// wait until the frame tables are ready and no jobs are pending
    	while((WorkerPools.ready == false) || 
    		  (WorkerPools.activeTasks.get() != 0)) { 
    		try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return null;
			} 
    	}
    	
    	// From here on only these copies are read, not WorkerPools.frameRows and masterTable
    	// themselves. frameRows columns used: 0 checked flag, 1 type text, 2 File, 3 gain, 4
    	// exposure in seconds, 12 exposure text, 14 dimension array, 15 CFA text, 16 loader name.
    	Object[][] copyTable = MatrixOperations.copyObjects2D(WorkerPools.frameRows);
    	
    	// masterTable rows are matched by file path in column 0; columns 1 and 2 supply the
    	// channel and session lists.
    	Object[][] masterDarkTable = MatrixOperations.copyObjects2D(WorkerPools.masterTable);
    	
    	// calculate the number of frames per type
    	int count = 0;
    	
    	// The row test here must match the fill loop below exactly, because count sizes
    	// darkFlatList: extra fills would overrun it and fewer would leave null rows for the
    	// grouping pass to cast.
    	if(calibrationType.equals(CalibrationPanel.darkFlatMode) == false) {
	    	for(int i = 0; i < copyTable.length; i++) {	    		
	    		// A row qualifies when it is checked, its type starts with frameTypeNames[2] and
	    		// its type does not contain frameTypeNames[11].
	    		if(((((String)copyTable[i][1]).startsWith(TalbeVik.frameTypeNames[2]) == true) &&
	    		  (((String)copyTable[i][1]).contains(TalbeVik.frameTypeNames[11]) == false)) && 
	    		   ((Boolean) copyTable[i][0] == true)){	    	    			
	    			count += 1;
	    			
	    			if(isCancelled())	
	    				return null;	    				    			
	    		}	    			
	    	}
    	}
    	else { // for a dark frame flats
    		// In dark-flat mode, a row qualifies when it is checked and its type starts with
    		// frameTypeNames[11].
    		for(int i = 0; i < copyTable.length; i++) {	    		
	    		if(((((String)copyTable[i][1]).startsWith(TalbeVik.frameTypeNames[11]) == true)) && 
	    		   ((Boolean) copyTable[i][0] == true)){	    	    			
	    			count += 1;
	    			
	    			if(isCancelled())	
	    				return null;	    				    			
	    		}	    			
	    	}	
    	}
    	
    	// No qualifying row means there is nothing to integrate; the null result makes done()
    	// register nothing, and it still restores the flags.
    	if(count == 0)
    		return null;    	
    	    	
       	if(isCancelled())	
			return null;
    	
       	// 3% of this worker's band after counting.
       	progress = Math.min((int)((0.03 * owner.progressStep + (owner.pendingCount - 1.0) * owner.progressStep) * 90.0), 100);
		
		setProgress(progress);
		
    	// initialize a list with sufficient space
		Object[][] darkFlatList = new Object[count][13];    	
    	    	
    	int groupIndex = 0, index = 0;
    	
    	if(calibrationType.equals(CalibrationPanel.darkFlatMode) == false) {
    	
	    	for(int i = 0; i < copyTable.length; i++) {
	    		// select of each frame exposure, ISO/gain, x/y size -> separate group		
	    		if(((((String)copyTable[i][1]).startsWith(TalbeVik.frameTypeNames[2]) == true) &&
	    		   (((String)copyTable[i][1]).contains(TalbeVik.frameTypeNames[11]) == false) && 
	    		   ((Boolean) copyTable[i][0] == true))) {
	    			
	    			// Rows are copied in table order, so group members keep the order in which
	    			// they appear in the frame table.
	    			darkFlatList[index][0] = (String)copyTable[i][1];
	    			darkFlatList[index][1] = (File)copyTable[i][2];
	    			darkFlatList[index][2] = (Double)copyTable[i][3];
	    			darkFlatList[index][3] = (Double)copyTable[i][4];
	    			// Group number 0 and assigned false mark the row as not yet grouped; the
	    			// grouping pass below replaces both.
	    			darkFlatList[index][4] = groupIndex;
	    			darkFlatList[index][5] = false;
	    			darkFlatList[index][6] = (String)copyTable[i][12];
	    			darkFlatList[index][7] = (String)copyTable[i][15]; 
	    			darkFlatList[index][8] = (String)copyTable[i][16];
	    			
	    			// A two-element dimension is taken as width and height; a four-element one
	    			// uses its last two entries. Example: {0, 0, 4144, 2822} gives 4144 by 2822. A
	    			// null array or any other length leaves 0 by 0, and such rows only group with
	    			// other 0 by 0 rows.
	    			int[] dimension = (int[])copyTable[i][14];
	    			
	    			darkFlatList[index][11] = 0;
	    			darkFlatList[index][12] = 0;
	    			
	    			if (dimension != null) {
	    				if(dimension.length == 2) {		
							darkFlatList[index][11] = dimension[0];
							darkFlatList[index][12] = dimension[1];
						}
						else if(dimension.length == 4) {							
							darkFlatList[index][11] = dimension[2];
							darkFlatList[index][12] = dimension[3];			
						}
					}
	    			
					dimension = null;
						
					// Only the first masterTable row with the same path string is used; a row with
					// no match keeps null channel and session lists, so in grouping it is not
					// checked against lists.
					if (masterDarkTable != null) {
						String filepathString = ((File)copyTable[i][2]).toString();

						for (int k = 0; k < masterDarkTable.length; k++) {
							if (filepathString.equals(((File)masterDarkTable[k][0]).toString()) == true) {
								// we pick the first file element only
								if(masterDarkTable[k][1] != null) {
									// A null column in the matched row leaves the corresponding
									// list null instead of overwriting it.
									darkFlatList[index][9] = (String[])masterDarkTable[k][1];
							
								}
								if(masterDarkTable[k][2] != null) {							
									darkFlatList[index][10] = (String[])masterDarkTable[k][2];
									
								}
								filepathString = null;
								break;
							}	
						}
						filepathString = null;
					}
				
	    			
	    			index += 1;
	    			
	    			if(isCancelled())	
	    				return null;
	    		}	    			
	    	}
    	}
    	else { // only dark frames flats
    		// Same column mapping as the branch above, differing only in which rows qualify.
    		for(int i = 0; i < copyTable.length; i++) {
	    		// select of each frame exposure, ISO/gain, x/y size -> separate group		
	    		if(((((String)copyTable[i][1]).startsWith(TalbeVik.frameTypeNames[11]) == true)
	    		   && ((Boolean) copyTable[i][0] == true))) {
	    			
	    			// Dark-flat rows fill the same thirteen columns, so grouping and integration
	    			// below handle both modes alike.
	    			darkFlatList[index][0] = (String)copyTable[i][1];
	    			darkFlatList[index][1] = (File)copyTable[i][2];
	    			darkFlatList[index][2] = (Double)copyTable[i][3];
	    			darkFlatList[index][3] = (Double)copyTable[i][4];
	    			darkFlatList[index][4] = groupIndex;
	    			darkFlatList[index][5] = (Boolean)false;
	    			darkFlatList[index][6] = (String)copyTable[i][12];
	    			darkFlatList[index][7] = (String)copyTable[i][15]; 
	    			darkFlatList[index][8] = (String)copyTable[i][16];
	    			
	    			int[] dimension = (int[])copyTable[i][14];
	    			
	    			darkFlatList[index][11] = 0;
	    			darkFlatList[index][12] = 0;
	    			
	    			if (dimension != null) {
	    				if(dimension.length == 2) {		
							darkFlatList[index][11] = dimension[0];
							darkFlatList[index][12] = dimension[1];
						}
						else if(dimension.length == 4) {							
							darkFlatList[index][11] = dimension[2];
							darkFlatList[index][12] = dimension[3];			
						}
					}
	    			
					dimension = null; 
					
					if (masterDarkTable != null) {
						String filepathString = ((File)copyTable[i][2]).toString();

						for (int k = 0; k < masterDarkTable.length; k++) {
							if (filepathString.equals(((File)masterDarkTable[k][0]).toString()) == true) {
								// we pick the first file element only
								if(masterDarkTable[k][1] != null) {
									darkFlatList[index][9] = (String[])masterDarkTable[k][1];
							
								}
								if(masterDarkTable[k][2] != null) {							
									darkFlatList[index][10] = (String[])masterDarkTable[k][2];
									
								}
								filepathString = null;
								break;
							}	
						}
						filepathString = null;
					}
	    			
					index += 1;
					
	    			if(isCancelled())	
	    				return null;
	    		}	    			
	    	}
	    }
    	    	
    	boolean same;
    	
    	double gain1, gain2, exposure1;
    	
    	// channel and session lists of the current group, taken from its first frame
    	String[] groupChannels = null, groupSessions = null;
    	
    	int width1, width2, height1, height2;
    	
    	if(isCancelled())	
			return null;
    	
		// 5% of the band before grouping.
		progress = Math.min((int)((0.05 * owner.progressStep + (owner.pendingCount - 1.0) * owner.progressStep) * 90.0), 100);
		
		setProgress(progress);
    	
    	// grouping of frames by gain, exposure, dimension, channels and sessions
    	
    	for (int i = 0; i < darkFlatList.length; i++) {	
    		// start a new group
    		if(darkFlatList[i][5].equals(true) == false) {
    			// Each still-unassigned row opens a new group, numbered from 1 upward, and becomes
    			// its reference: the matching rules use only this row's gain, exposure, size and
    			// lists.
    			darkFlatList[i][5] = true; // set beginning of new group
        
    			// update group index
    			groupIndex += 1;
    			
    			darkFlatList[i][4] = groupIndex;
    		    		
    			// set when a remaining frame does not belong to this group
    			boolean unmatched = false;
    			
	    		// Gain and exposure are compared with exact double equality, so 60.0 and
	    		// 60.0000001 seconds form separate groups.
	    		gain1 = (Double)darkFlatList[i][2];
	    		
	    		exposure1 = (Double)darkFlatList[i][3];
	    		
	    		// groupChannels and groupSessions are reset per group, so a frame with null
	    		// lists does not inherit the previous group's lists for matching.
	    		groupChannels = null;
	    		
	    		groupSessions = null;
	    		
	    		// When the reference row has a channel or session list, a candidate must share at
	    		// least one string with it; a candidate whose own list is null then never matches.
	    		if(darkFlatList[i][9] != null)
	    			groupChannels = (String[])darkFlatList[i][9];
	    		    		
	    		if(darkFlatList[i][10] != null)
	    			groupSessions = (String[])darkFlatList[i][10];
	    			
	    		width1 = (Integer)darkFlatList[i][11];
	    		
	    		height1 = (Integer)darkFlatList[i][12];
	    		    		    		
	    		// A frame matches when gain, exposure and width/height are equal and, when the group has
	    		// channel or session lists, it shares at least one entry with each list. Frames
	    		// already assigned stay where they are; others are given groupIndex + 1 as a
	    		// provisional number until a later pass claims them.
	    		for (int k = i + 1; k < darkFlatList.length; k++) {
	    			
	    			// With no reference lists, candidates match on gain, exposure and size alone,
	    			// whatever lists they carry.
	    			if ((groupChannels == null) && (groupSessions == null)) {
	    				gain2 = (Double)darkFlatList[k][2];
	    				
	    				width2 = (Integer)darkFlatList[k][11];
	    				
	    	    		height2 = (Integer)darkFlatList[k][12];
	    	    		    	    			
	    				// The OR on column 5 lets rows already in an earlier group pass the test
	    				// without being touched, so they are never moved or counted as unmatched.
	    				if (((gain1 == gain2) && (exposure1 == (Double)darkFlatList[k][3]) && (width1 == width2) && (height1 == height2)) || (Boolean)darkFlatList[k][5]) {
	        				if (darkFlatList[k][5].equals(false) == true) {
	        					darkFlatList[k][5] = true; // set member of the group
	        					darkFlatList[k][4] = groupIndex;
	        				}	
	        			}	
	        			else {
	        				// A provisional number for a leftover row; it stays unassigned, so a
	        				// later pass of the outer loop reaches it and gives it its real group
	        				// number.
	        				darkFlatList[k][4] = groupIndex + 1;
	        				
	        				unmatched = true;
	        			}
	    			}
	    			else if ((groupChannels != null) && (groupSessions == null)) {
	    				// same becomes true as soon as any candidate channel equals any reference
	    				// channel; the labelled break stops both loops at the first hit.
	    				same = false;
	    				/// check array
	    				if(darkFlatList[k][9] != null) {
	    					String[] tempString = (String[])darkFlatList[k][9];
	
	    					recheck:
	    					for (int j = 0; j < tempString.length; j++) {
	    						for (int m = 0; m < groupChannels.length; m++) {
	    							if(tempString[j].equals(groupChannels[m])) {
	    								same = true;
	    								
	    								break recheck;
	    							}
	    						}
	    					}
	    				}
	    				
	    				gain2 = (Double)darkFlatList[k][2];
	    				
	    				width2 = (Integer)darkFlatList[k][11];
	    				
	    	    		height2 = (Integer)darkFlatList[k][12];
	    	    		
	    				if (((gain1 == gain2) && (exposure1 == (Double)darkFlatList[k][3]) && (width1 == width2) && (height1 == height2) && same) || (Boolean)darkFlatList[k][5]) {
	        				if (darkFlatList[k][5].equals(false) == true) {
	        					darkFlatList[k][5] = true; // set member of the group
	        					darkFlatList[k][4] = groupIndex;
	        				}	
	        			}	
	        			else {
	        				darkFlatList[k][4] = groupIndex + 1;
	        				
	        				unmatched = true;
	        			}    				
	    			}
	    			else if ((groupChannels == null) && (groupSessions != null)) {
	    				// Session-only case: the same overlap test, applied to column 10.
	    				same = false;
	    				/// check array
	    				if(darkFlatList[k][10] != null) {
	    					String[] tempString = (String[])darkFlatList[k][10];
	    					
	    					recheck:
	    					for (int j = 0; j < tempString.length; j++) {
	    						for (int m = 0; m < groupSessions.length; m++) {
	    							if(tempString[j].equals(groupSessions[m])) {
	    								same = true;
	    								
	    								break recheck;
	    							}
	    						}
	    					}
	    				}
	    				
	    				gain2 = (Double)darkFlatList[k][2];
	    				
	    				width2 = (Integer)darkFlatList[k][11];
	    				
	    	    		height2 = (Integer)darkFlatList[k][12];
	    	    		
	    				if (((gain1 == gain2) && (exposure1 == (Double)darkFlatList[k][3]) && (width1 == width2) && (height1 == height2) && same) || (Boolean)darkFlatList[k][5]) {
	        				if (darkFlatList[k][5].equals(false) == true) {
	        					darkFlatList[k][5] = true; // set member of the group
	        					darkFlatList[k][4] = groupIndex;
	        				}	
	        			}	
	        			else {
	        				darkFlatList[k][4] = groupIndex + 1;
	        				
	        				unmatched = true;
	        			}    				
	    			}
	    			else if ((groupChannels != null) && (groupSessions != null)) {
	    				// With both lists present, the candidate must overlap in channels and in
	    				// sessions.
	    				same = false;
	    				/// check array
	    				if(darkFlatList[k][9] != null) {
	    					String[] tempString = (String[])darkFlatList[k][9];
	
	    					recheck:
	    					for (int j = 0; j < tempString.length; j++) {
	    						for (int m = 0; m < groupChannels.length; m++) {
	    							if(tempString[j].equals(groupChannels[m])) {
	    								same = true;
	    								
	    								break recheck;
	    							}
	    						}
	    					}
	    				}
	    				
	    				// same2 holds the session overlap, while same holds the channel overlap.
	    				boolean same2 = false;
						/// check array
	    				if(darkFlatList[k][10] != null) {
	    					String[] tempString = (String[])darkFlatList[k][10];
	    					
	    					recheck:
	    					for (int j = 0; j < tempString.length; j++) {
	    						for (int m = 0; m < groupSessions.length; m++) {
	    							if(tempString[j].equals(groupSessions[m])) {
	    								same2 = true;
	    								
	    								break recheck;
	    							}
	    						}
	    					}
	    				}
	    				
	    				gain2 = (Double)darkFlatList[k][2];
	    				
	    				width2 = (Integer)darkFlatList[k][11];
	    				
	    	    		height2 = (Integer)darkFlatList[k][12];
	    	    		
	    				// A candidate with an empty or null list on either side fails this test.
	    				// Example: reference channels {R} and sessions {S1} against a candidate
	    				// with {R} and {S2} gives same true, same2 false, so the candidate is left
	    				// for a later group.
	    				if (((gain1 == gain2) && (exposure1 == (Double)darkFlatList[k][3]) && (width1 == width2) && (height1 == height2) && same2 && same) || (Boolean)darkFlatList[k][5]) {
	        				if (darkFlatList[k][5].equals(false) == true) {
	        					darkFlatList[k][5] = true; // set member of the group
	        					darkFlatList[k][4] = groupIndex;
	        				}	
	        			}	
	        			else {
	        				darkFlatList[k][4] = groupIndex + 1;
	        				
	        				unmatched = true;
	        			}    				
	    			}
	    		}
	    		
	    		// all remaining frames belong to a group: grouping is complete
	    		if (unmatched == false)
	    			break;
    		}
    		
    		// Trace: rows A(gain 100, 60 s), B(100, 120 s), C(100, 60 s). With A as reference, C
    		// joins group 1, B gets a provisional 2 and unmatched is set. With B as reference, C
    		// is already assigned and nothing is unmatched, so the loop ends with groupIndex 2.
    		if(isCancelled())	
    			return null;
    	}
    	    	
    	if(isCancelled())	
			return null;
    	
    	//start integrating   
		progress = Math.min((int)((0.1 * owner.progressStep + (owner.pendingCount - 1.0) * owner.progressStep) * 90.0), 100);
		
		// 10% of the band marks the start of integration, which fills the range from 10% to 90% of
		// the band below.
		setProgress(progress);    	
    	    	
    	// Group numbers run from 1 to groupIndex without gaps, so each value of g in the loop
    	// below names one group.
    	int integrationCount = groupIndex;
    	
    	if(calibrationType.equals(CalibrationPanel.darkFlatMode) == false) {
    		// The count goes both to ConsolePanel and, through the dialog, to the console.
    		ConsolePanel.writeLine("2) CALIBRATE: will create " + integrationCount + " MasterDark frames...");
    		ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "2) CALIBRATE: will create " + integrationCount + " MasterDark frames...", null, 0, 0);
    	}
    	else {
    		ConsolePanel.writeLine("2) CALIBRATE: will create " + integrationCount + " MasterDarkFlat frames...");
    		ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "2) CALIBRATE: will create " + integrationCount + " MasterDarkFlat frames...", null, 0, 0);            
    	}
    	    	
    	GeneralImageLoader[] images = null;
    	
    	Object[] savedFrame = null;
    	
    	// Slots for group g start at (g - 1) * 4; a skipped group leaves its four slots null.
    	Object[] returnValues = new Object[4 * integrationCount];
    	
    	// Each group's share of the integration phase. Example: 4 groups give 0.25 each.
    	float percentage = 1.0f / (float)integrationCount;
    	
    	// One full integrate, analyse and save cycle runs per group, in group-number order.
    	for (int g = 1; g <= integrationCount; g++) {
    		int frameCount = 0;
    		
    		images = null;
    		
    		double usedGain = 0.0;
    		
    		String exposure = "";
    		
    		double exposureValue = 0.0;
    		
    		String useCFA = "";
    		
    		String compressionMode = "";
    		
    		String[] channelNames = null, sessionNames = null;
    		
    		int usedWidth = 0, usedHeight = 0;
    		    		
    		// How many frames are in this group ?
    		for (int i = 0; i < darkFlatList.length; i++) {
    			if((Integer)darkFlatList[i][4] == g) {
    				frameCount += 1;
    				
    				usedGain = (Double)darkFlatList[i][2];
    				
    				exposure = (String)darkFlatList[i][6];
    				
    				exposureValue = (Double)darkFlatList[i][3];
    				
    				useCFA = (String)darkFlatList[i][7];
    				
    				// CFA text other than no or yes is taken as the pattern name and turns CFA on.
    				// Example: RGGB gives compressionMode RGGB and useCFA yes.
    				if (!useCFA.equals("no") && !useCFA.equals("yes")) {
    					compressionMode = useCFA;
    					
    					useCFA = "yes";
    				}
    				
    				// With force CFA ticked, CFA is forced on and the owner's selection becomes
    				// the pattern; the first Bayer entry maps to RGGB.
    				if (owner.useBiasFrames) {
    					useCFA  = "yes";	
    								
    					compressionMode = owner.frameSelection;
    					
    					if(compressionMode.equals(TalbeVik.bayerPatterns[0]))
    						compressionMode = "RGGB";
    				}
    					
    						
    				channelNames = (String[])darkFlatList[i][9];
    				
    				sessionNames =  (String[])darkFlatList[i][10];
    				
    				usedWidth = (Integer)darkFlatList[i][11];
    				
    				usedHeight = (Integer)darkFlatList[i][12];    			
    			}
    		}
    		
    		if(isCancelled())	
    			return null;
    		
    		String temp = "";
    		
    		if (channelNames != null) {
    			temp = " channel:";
    			
        		for (int l = 0; l < channelNames.length; l++) {
        			temp += " " + channelNames[l];
        		}
    		}
    				
			temp = "";
			
    		if (sessionNames != null) {
    			temp = " session:";
    			
        		for(int m = 0; m < sessionNames.length; m++) {
        			temp += " " + sessionNames[m];
        		}
    		}
    		
    		temp = null;
    		
    		// Joins the channel names with underscores. Example: {R, G} gives R_G.
    		String channelTail = null;
    		
    		if (channelNames != null) {  			    		
    			for (int l = 0; l < channelNames.length; l++) {
    				if (l == 0)
    					channelTail = channelNames[l];
    				else
    					channelTail += "_" + channelNames[l];
    			}
    		}
    		
    		String sessionTail = null;
    		
    		if (sessionNames != null) {    			    		
    			for (int l = 0; l < sessionNames.length; l++) {
    				if (l == 0)
    					sessionTail = sessionNames[l];
    				else
    					sessionTail += "_" + sessionNames[l];
    			}
    		}
    		    		    		
    		// Suffix used in log lines, the integrator call and the file name. Examples: channels
    		// only gives -R_G, both lists give -R_G-S1, neither gives an empty suffix.
    		String chanSession = "";
    		
    		if((channelTail == null) && (sessionTail == null)) {
    			chanSession = "";	
    		}
    		else if ((channelTail != null) && (sessionTail == null)) {
    			chanSession = "-" + channelTail;	
    		}	
    		else if ((channelTail == null) && (sessionTail != null)) {
    			chanSession = "-" + sessionTail;
    		}	
    		else {
    			chanSession = "-" + channelTail + "-" + sessionTail;
    		}     		
    		
    		// Size text such as 4144x2822, taken from the last member of the group.
    		String dimension = (Integer.toString(usedWidth)) + "x" + (Integer.toString(usedHeight));
    		    		    		
    		if (calibrationType.equals(CalibrationPanel.darkFlatMode) == false) {
    			ConsoleLogger.progressDialog.writeLineAndMark("2) CALIBRATE: creating MasterDark, ISO/gain: " + usedGain + " DIM: " + dimension + chanSession);
    			
    			ConsolePanel.writeLine("2) CALIBRATE: creating MasterDark, ISO/gain: " + usedGain + " DIM: " + dimension + chanSession);
    			
    			ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "2) CALIBRATE: creating MasterDark, ISO/gain: " + usedGain + " DIM: " + dimension + chanSession, null, 0, 0);
    		}
    		else {
    			ConsoleLogger.progressDialog.writeLineAndMark("2) CALIBRATE: creating MasterDarkFlat, ISO/gain: " + usedGain + " DIM: " + dimension + chanSession);
    			
    			ConsolePanel.writeLine("2) CALIBRATE: creating MasterDarkFlat, ISO/gain: " + usedGain + " DIM: " + dimension + chanSession);
    			
    			ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "2) CALIBRATE: creating MasterDarkFlat, ISO/gain: " + usedGain + " DIM: " + dimension + chanSession, null, 0, 0);
    		}
    			
    		// A group without members shows a warning and is skipped.
    		if (frameCount < 1) {
    			JOptionPane.showMessageDialog(TalbeVik.mainWindow, "Please supply more than 0 frame for stacking", "We will not stack zero frame...", JOptionPane.WARNING_MESSAGE);	
    			
    			continue;
    		}
    		else {
    			// One loader is created per member of group g, filled in table order through m. It
    			// is given the row's loader name and file, the pattern in compressionMode and
    			// owner.useBiasFrames, and it asks for a raw linear image.
    			images = new GeneralImageLoader[frameCount];
        		
        		int m = 0;
        		
        		for (int i = 0; i < darkFlatList.length; i++) {
        			if ((Integer)darkFlatList[i][4] == g) {	
        				if(isCancelled())	
        					return null;
        				
        				boolean outputOverwrite = false; 
    					
    					File outputDirectory = null;
    					
    					String outputName = null;
    					
        				String tname = (String)darkFlatList[i][8];
        				        				
        				images[m] = new GeneralImageLoader(tname,
        											      "rawLinearImage",
        							    				  false,
        							    				  (File)darkFlatList[i][1],
        							    				  1.0,
        							    				  1.0,
        							    				  1.0,
        							    				  false,
        							    				  CalibrationPanel.calibrationLabel,
        							    				  compressionMode,
        							    				  owner.useBiasFrames,
        							    				  false,
        							    				  false,
        							    				  null,
        							    				  null,
        							    				  false,
        							    				  null,
        							    				  null,
        							    				  outputOverwrite,
        							    				  outputDirectory,
        							    				  outputName,
        							   				      false,
        							   				      null,
        							   				      null,
        							   				      false,
        							   				      (Object[][][])null,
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
        							   				      WorkerPools.defaultCompositionMode,
        							   				      null,
        							   				      null,
        							   				      null,
        							   				      "getComposition",
        							   				      false,
        							   				      0.0,
        							   				      TalbeVik.frameTypeNames[2],
        							   				      false,
        							   				      null,
        							   				      false);
        				
        				m += 1;
        			}		

        			// Cancellation is checked on every row scanned, not only on members.
        			if(isCancelled())	
        				return null;
        		}
        		    		
        		ImageIntegrator engine = null;
        		
        		// The two integrator calls differ only in the frame type name: frameTypeNames[2]
        		// for darks and frameTypeNames[11] for dark flats. Combine, rejection, hot-pixel
        		// and rejection-map settings come from this worker and the owner.
        		if(calibrationType.equals(CalibrationPanel.darkFlatMode) == false)
        			engine = new ImageIntegrator(images, 
        										 false, 
        										 null, 
        										 combineMethod, 
        										 owner.useHotPixels, 
        										 rejectionSize, 
        										 rejectionKappa, 
        										 "none", 
        										 TalbeVik.frameTypeNames[2], 
        										 rejectionMethod, 
        										 null, 
        										 false, 
        										 saveRejectionMap, 
        										 false, 
        										 false, 
        										 false, 
        										 -1, 
        										 null, 
        										 0, 
        										 chanSession, 
        										 false,
        										 (Object[][])null,
        										 false,
        										 (Object[][])null);
        		else
        			engine = new ImageIntegrator(images, 
        										 false, 
        										 null, 
        										 combineMethod, 
        										 owner.useHotPixels, 
        										 rejectionSize, 
        										 rejectionKappa, 
        										 "none", 
        										 TalbeVik.frameTypeNames[11], 
        										 rejectionMethod, 
        										 null, 
        										 false, 
        										 saveRejectionMap, 
        										 false, 
        										 false, 
        										 false, 
        										 -1, 
        										 null, 
        										 0, 
        										 chanSession, 
        										 false,
        										 (Object[][])null,
        										 false,
        										 (Object[][])null);
        		
        		engine.addPropertyChangeListener(engine);
    			
    			images = null;
    			
    			// Reset per group so the disk estimate and the warning text describe only the
    			// current integration.
    			owner.thresholdValue = 0.0;
    			
    			int generatedCount = 0;
    			
    			// The integrator runs on WorkerPools.integrationExecutor while this thread polls
    			// it every 100 ms for space, progress and cancellation.
    			WorkerPools.integrationExecutor.submit(engine);
    			
    			while (!engine.isDone()) {
    				// keep track of the created stack size
    				if ((engine.frameDetailsReady) && (engine.finished == false)) {
    					double requiredSpace = engine.getFrameSizeGb();
    					
    					double requiredTempSpace = 0.0;
    					
    					if(saveRejectionMap)
    						requiredTempSpace = engine.getPixelCountGb();
    					    					
    					double usedFrameCount = frameCount;
    					
    					// Estimated need is frame size times member count, plus pixel-count size
    					// times member count when a rejection map is kept. Example: 0.1 GB frames
    					// and 20 members without a map need 2.0 GB, so at least 4.0 GB must be
    					// free because 2 GB is held in reserve.
    					owner.thresholdValue = (requiredSpace * usedFrameCount) + (requiredTempSpace * usedFrameCount);
    					    					    					
    					// if we have not enough space we present the warning
    					if (TalbeVik.freeSpaceGb - 2.0 < owner.thresholdValue) {
    						// Too little space stops the integrator and this worker after the
    						// warning; the poll loop then sees isCancelled and returns null.
    						engine.cancel(true);
    						
    						JTextArea area = new JTextArea();
    						area.setEditable(false);
    						area.setFont(TalbeVik.consoleFont);
    						area.setBackground(Color.DARK_GRAY);
    						area.setForeground(new Color(204, 255, 255));
    						area.append(System.lineSeparator());
    						area.append("There isn't enough free space on this harddisk partition");
    						area.append(System.lineSeparator());
    						area.append("for APP to perform it's task.");
    						area.append(System.lineSeparator());
    						area.append(System.lineSeparator());
    						area.append("Please make room on your harddrive or");
    						area.append(System.lineSeparator());
    						area.append(System.lineSeparator());
    						area.append("choose another harddisk partition with enough free space");
    						area.append(System.lineSeparator());
    						area.append(System.lineSeparator());
    						area.append("                      free space left in GBs: " + TalbeVik.gbFormat.format(TalbeVik.freeSpaceGb));
    						area.append(System.lineSeparator());
    						area.append("harddisk space required for this task in GBs: " + TalbeVik.gbFormat.format(owner.thresholdValue));
    						area.append(System.lineSeparator());
    						area.append(System.lineSeparator());

    						JOptionPane.showMessageDialog(TalbeVik.mainWindow, area, "Not enough free harddisk space", JOptionPane.WARNING_MESSAGE, TalbeVik.warningIcon);
									
    						area = null;
    								
    						cancel(true);
    					} 
    					else {
    						engine.finished = true;
        				
    						// Space is sufficient, so a StackSpaceUpdater for this worker is
    						// queued on the event dispatch thread.
    						SwingUtilities.invokeLater(new StackSpaceUpdater(this));
    					}	
    				}
					
    				// progress recalculation to global value
    				progress = Math.min((int)((((engine.getProgress() * percentage + (g - 1.0) * percentage * 100.0) * 0.8 + 10.0) / 100.0 * owner.progressStep + (owner.pendingCount - 1.0) * owner.progressStep) * 90.0), 100);
    				
    				setProgress(progress);
					
    				// sys loop for manager thread
    				try {
    					// An interrupt from cancel(true) is swallowed here; the isCancelled check
    					// below is what ends the loop.
    					Thread.sleep(100);
    				}
    				catch(InterruptedException interruptedException) {
    					// empty
    				}
    				
    				// last line of defense : if no space is left we cancel the process
    				double remainingSpaceGb = TalbeVik.freeSpaceGb - 2.0;
    				
    				// Rechecked on every poll against the current freeSpaceGb, so space that runs
    				// out during integration also stops the run.
    				if (remainingSpaceGb < 0.0) {
    					engine.cancel(true);
    					
						JTextArea area = new JTextArea();
						area.setEditable(false);
						area.setFont(TalbeVik.consoleFont);
						area.setBackground(Color.DARK_GRAY);
						area.setForeground(new Color(204, 255, 255));
						area.append(System.lineSeparator());
						area.append("There isn't enough free space on this harddisk partition");
						area.append(System.lineSeparator());
						area.append("for APP to perform it's task.");
						area.append(System.lineSeparator());
						area.append(System.lineSeparator());
						area.append("Please make room on your harddrive or");
						area.append(System.lineSeparator());
						area.append(System.lineSeparator());
						area.append("choose another harddisk partition with enough free space");
						area.append(System.lineSeparator());
						area.append(System.lineSeparator());
						area.append("                      free space left in GBs: " + TalbeVik.gbFormat.format(TalbeVik.freeSpaceGb));
						area.append(System.lineSeparator());
						area.append("harddisk space required for this task in GBs: " + TalbeVik.gbFormat.format(owner.thresholdValue));
						area.append(System.lineSeparator());
						area.append(System.lineSeparator());

						JOptionPane.showMessageDialog(TalbeVik.mainWindow, area, "Not enough free harddisk space", JOptionPane.WARNING_MESSAGE, TalbeVik.warningIcon);

						area = null;
								
						cancel(true);
    				}
    				
    				// A stop request from the dialog is turned into cancellation of this worker,
    				// which the next check acts on.
    				if (ConsoleLogger.progressDialog.isStopRequested()) {
						cancel(true);
					}
    				
    				// The integrator is cancelled and detached before returning, so it does not
    				// keep running after this worker gives up.
    				if(isCancelled()) {
    					engine.cancel(true);
    					
    					engine.removePropertyChangeListener(engine);
        				
        				engine = null;
        				
    					return null;
    				}
				}

    			if(isCancelled())	
    				return null;

    			// get the integrated frame
    			try {
    				// Any failure to get the integrated frame cancels this worker; an execution
    				// failure is also shown in a dialog. A null frame cancels as well.
    				savedFrame = (Object[])engine.get();
    			} catch (InterruptedException e1) {
    				cancel(true);
				} catch (ExecutionException e1) {
					// show the error and cancel the operation
					WorkerErrorDialog.showWorkerError(e1, "Integrator");
					
					cancel(true);
					
				} catch (CancellationException e1) {
					cancel(true);
				}
    			
    			engine = null;
    			
    			if(savedFrame == null)
    				cancel(true);
    			
    	        if(isCancelled()) {    	        	
    				return null;
    			}
    			
    			// Bad-pixel maps are built in both-dark and hot-pixel-only modes, with the CFA
    			// creator when CFA is yes and the plain creator when it is no.
    			if ((calibrationType.equals(CalibrationPanel.bothDarkModes)) | (calibrationType.equals(CalibrationPanel.onlyHotPixelMode))) {
    			
    				BufferedImage badcfaframe = null;
    				    				
    				if (useCFA.equals("yes")) {
    					
    					// The CFA creator receives the pattern in compressionMode along with the
    					// owner's rejection, ratio, scaling, exposure and temperature settings.
    					BadPixelMapCfaCreator creator = new BadPixelMapCfaCreator(owner, savedFrame, compressionMode, owner.rejectionPercent, owner.percentRatio, true, false, owner.scaledValues, owner.exposureValue, owner.temperatureValue);
    				
    					WorkerPools.workerExecutor.submit(creator);
    				
    					// Same polling pattern as for the integrator: 100 ms sleeps, stop request,
    					// then cancel the helper and return null.
    					while(!creator.isDone()) {		        			    		    			
    						// sys loop to wait for mapping thread to finish 
    						try {
    							Thread.sleep(100);
    						}
    						catch(InterruptedException interruptedException1) {
    							// empty
    						}
    						
    						// we check whether user wants to cancel the operation
    						if (ConsoleLogger.progressDialog.isStopRequested()) {
    							cancel(true);
    						}
			        			
    						if(isCancelled()) {
    							creator.cancel(true);
    							
    							creator = null;
    							
    							return null;
    						}
    					}
    				
    					try {
    						// A failed or cancelled map creation cancels this worker, which
    						// returns at the isCancelled check after this block.
    						badcfaframe = (BufferedImage)creator.get();
    					} catch (InterruptedException e1) {
    						cancel(true);
    					} catch (ExecutionException e1) {
    						// show the error and cancel the operation
    						WorkerErrorDialog.showWorkerError(e1, "BadPixelMapCFACreator");
    						
    						cancel(true);
    						
    					} catch (CancellationException e1) {
    						cancel(true);
    					}
    				
    					creator = null;
    				}
    				else if(useCFA.equals("no")){
    					
    					// Non-CFA frames use BadPixelMapCreator with the same owner settings but
    					// no pattern.
    					BadPixelMapCreator createTask = new BadPixelMapCreator(owner, savedFrame, owner.rejectionPercent, owner.percentRatio, true, false, owner.scaledValues, owner.exposureValue, owner.temperatureValue);
        				
    					WorkerPools.workerExecutor.submit(createTask);
    					
    		    		while(!createTask.isDone()) {		        			    		    			
    		    			// sys loop to wait for map creation thread to finish 
    		    			try {
    		    				Thread.sleep(100);
    		    			}
    		    			catch(InterruptedException interruptedException1) {
    		    				// empty
    		    			}
    		    			
    		    			// we check whether user wants to cancel the operation
    		    			if (ConsoleLogger.progressDialog.isStopRequested()) {
    							cancel(true);
    						}
			        			
    		    			if(isCancelled()) {
    		    				createTask.cancel(true);
    		    				
    		    				createTask = null;
    		    				
    		    				return null;
    		    			}
    		    		}
    		    		
    		    		try {
    		    			badcfaframe = (BufferedImage)createTask.get();
    					} catch (InterruptedException e1) {
    						cancel(true);
    					} catch (ExecutionException e1) {
    						// show the error and cancel the operation
    						WorkerErrorDialog.showWorkerError(e1, "BadPixelMapCreator");
    						
    						cancel(true);
    						
    					} catch (CancellationException e1) {
    						cancel(true);
    					}
    					
    					createTask = null;
    				}
    				
    				// The map is added to owner.frameList as [pixmap, exposure text, width,
    				// height], where pixmap is a copy of the master from
    				// ImageFrames.copyAndCropAlt with slot 1 replaced by the map image.
    				if (badcfaframe != null) {
    					
    					Object[] newFrameEntry = new Object[4];
    				
    					Object[] pixmap = ImageFrames.copyAndCropAlt(savedFrame, true);

    					pixmap[1] = badcfaframe;
    				
    					newFrameEntry[0] = pixmap;
    				
    					newFrameEntry[1] = exposure;
    				
    					newFrameEntry[2] = badcfaframe.getWidth();
    				
    					newFrameEntry[3] = badcfaframe.getHeight();
    					
    					owner.frameList.add(newFrameEntry);
    				
    					newFrameEntry = null;
    				
    					pixmap = null;
    				}
    				
    				badcfaframe = null;
    				
    				// In hot-pixel-only mode no master is saved, and the dropped result array
    				// makes computeMasters return null, so done() registers no files.
    				if(calibrationType.equals(CalibrationPanel.onlyHotPixelMode)) {
    					savedFrame = null;
    					
    					returnValues = null;
    				}
    				
    	    		if(isCancelled()) {
    	    			return null;
    	    		}
    			}
    				
    			// Noise estimation, saving and rejection-map saving run in the dark-only,
    			// dark-flat and both-dark modes.
    			if((calibrationType.equals(CalibrationPanel.onlyDarkMode)) | (calibrationType.equals(CalibrationPanel.darkFlatMode)) |  (calibrationType.equals(CalibrationPanel.bothDarkModes))) {
    				// The estimator receives the CFA flag and pattern, so CFA masters can be
    				// analysed per pattern.
    				NoiseEstimateWorker worker = new NoiseEstimateWorker(savedFrame, useCFA, compressionMode);
    				
    				WorkerPools.noiseExecutor.submit(worker);
    				
    	    		while(!worker.isDone()) {    
    	    			// sys loop to wait for noise estimation thread completion 
    	    			try {
    	    				Thread.sleep(100);
    	    			}
    	    			catch(InterruptedException interruptedException1) {
    	    				// empty
    	    			}
    	    			
    	    			if (ConsoleLogger.progressDialog.isStopRequested()) {
							cancel(true);
						}
	        			
    	    			if(isCancelled()) {
    	                    worker.cancel(true);
    	    				
    	                    worker = null;
    	    				
    	    				return null;
    	    			}
    	    		}
    	    		
    	    		Object[][] generalInfo = null;
    	    		
    	    		try {
    	    			generalInfo = (Object[][])worker.get();
    				} catch (InterruptedException e1) {
    					cancel(true);
    				} catch (ExecutionException e1) {
    					// show the error and cancel the operation
						WorkerErrorDialog.showWorkerError(e1, "MasterBiasDarkFrameAnalyser");
						
						cancel(true);    					
    				} catch (CancellationException e1) {
    					cancel(true);
    				}
    	    					    	    		
    	    		worker = null;    					
    	    		
    	    		// Records the group's member count in the info table that FrameSaver writes
    	    		// with the master.
    	    		generalInfo[0][5] = frameCount;
    	    		
    	    		if(isCancelled())	
    	    			return null;
    						    							
    				// we determine save location	
    				String fname = "", lead = "";
    						
    				// here we save frame and write name to the list on GUI
    				String rejectionString = "NR"; // no rejection
    				    					
    				// With no matching code the label stays NR. The first code uses its label
    				// alone, while other codes append size and kappa. Example: label L, size 3 and
    				// kappa 2.5 give L_3_2.5.
    				for (int k = 0; k < TalbeVik.rejectionMethodCodes.length; k++) {
    					if (rejectionMethod.equals(TalbeVik.rejectionMethodCodes[k])) {
    						if (k == 0) {
    							rejectionString = TalbeVik.rejectionMethodLabels[k];
    						}
    						else {
    							rejectionString = TalbeVik.rejectionMethodLabels[k] + "_" + rejectionSize + "_" + rejectionKappa;	
    						}
    					}    						
    				}
    						
    				// round the exposure to microseconds
    				exposureValue = Math.round(exposureValue * 1E06) / 1E06; 
    			
    				String combineMethodString = null;
    						
    				for (int k = 0; k < TalbeVik.combineMethodCodes.length; k++) {
    					if (combineMethod.equals(TalbeVik.combineMethodCodes[k])) {
    						combineMethodString = TalbeVik.combineMethodLabels[k];
    					}    						
    				}
    				
    				// The frame type and file prefix depend on the mode: frameTypeNames[8] with
    				// MD- for darks, frameTypeNames[12] with MDF- for dark flats.
    				if(calibrationType.equals(CalibrationPanel.darkFlatMode) == false) {
    					lead = TalbeVik.frameTypeNames[8];
    					    				
    					// Example name: MD-ISO_gain_100.0-exp_60.0s-20subs-<exposure
    					// text>-4144x2822-NR-<combine label>-R.
    					fname = "MD-ISO_gain_" + usedGain + "-exp_" + exposureValue + "s-" + frameCount + "subs-" + exposure + "-" + dimension + "-" + rejectionString + "-" + combineMethodString + chanSession;
    	    		
    					ConsolePanel.writeLine("2) CALIBRATE: saving MasterDark " + fname);
    					
    					ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "2) CALIBRATE: saving MasterDark " + fname, null, 0, 0);	
    				}
    				else {
    					lead = TalbeVik.frameTypeNames[12];
    				
    					fname = "MDF-ISO_gain_" + usedGain + "-exp_" + exposureValue + "s-" + frameCount + "subs-" + exposure + "-" + dimension + "-" + rejectionString + "-" + combineMethodString + chanSession;
    	    		
    					ConsolePanel.writeLine("2) CALIBRATE: saving MasterDarkFlat " + fname);
    					
    					ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "2) CALIBRATE: saving MasterDarkFlat " + fname, null, 0, 0);
    				}    				
    				
    				double[][] alignmentCorrection = null;
    				
    				// Saves the master as FITS with its gain, exposure, CFA settings, noise info
    				// and channel and session lists.
    				FrameSaver saver = new FrameSaver("FITS", 0, null, null, fname, false, savedFrame, lead, useCFA, compressionMode, null, usedGain, exposure, exposureValue, null, null, null, null, null, alignmentCorrection, false, true, generalInfo, (Object[][])null, null, null, (double[][])null, null, channelNames, sessionNames); 
    				
    				alignmentCorrection = null;
    				
    				saver.addPropertyChangeListener(saver);
    				
    				WorkerPools.saveExecutor.submit(saver);	
    				
    				// Waits for the save the same way as for the other helpers, cancelling the
    				// saver when this worker is cancelled.
    				while(!saver.isDone()) {    
    	    			// sys loop to wait for FrameSaver thread
    					try {
    	    				Thread.sleep(100);
    	    			}
    	    			catch(InterruptedException interruptedException1) {
    	    				// empty
    	    			}
    	    			
    					// we check whether user wants to cancel the operation
						if (ConsoleLogger.progressDialog.isStopRequested()) {
							cancel(true);
						}
						
    					if(isCancelled()) {
    						saver.cancel(true);
    						
    						saver = null;    	    				
    						
    						return null;
    					}
    	    		}
    				
    				try {
    	    			// The saver's result fills slot 0 of this group, and slots 1 and 2 get the
    	    			// lists that done() passes on when registering it.
    	    			returnValues[(g - 1) * 4] = saver.get();
    	    			
    	    			returnValues[(g - 1) * 4 + 1] = channelNames;
    	    			
    	    			returnValues[(g - 1) * 4 + 2] = sessionNames;
    				} catch (InterruptedException e1) {
    					cancel(true);
    				} catch (ExecutionException e1) {
    					// show the error and cancel the operation
    					WorkerErrorDialog.showWorkerError(e1, "GeneralImageSaver");
    					
    					cancel(true);
    					
    				} catch (CancellationException e1) {
    					cancel(true);
    				}
    				    			
    				// Results are cleared only after get has copied them into returnValues.
    				saver.clearResults();
    				
    				saver.removePropertyChangeListener(saver);
    				
    				saver = null;
    				
    				generalInfo = null;
    				    		
    				if(isCancelled())	
    				    return null;
    				
    				alignmentCorrection = null;
    				    				    				    					    				
					if(saveRejectionMap == true) {
						// The rejection map reuses savedFrame with its image slot replaced by a
						// new byte image, so it must run after the master itself has been saved.
						String rejectionName = fname + "-rm";
				
						// replace the image with a byte image for the rejection map 
						savedFrame[1] = null;
						
						// The byte image comes from RawImageFactory.createPrimaryByteImage; it is
						// saved as frameTypeNames[13] with CFA off and no noise info.
						savedFrame[1] = RawImageFactory.createPrimaryByteImage();
		    		
						if(calibrationType.equals(CalibrationPanel.darkFlatMode) == false) {
							ConsolePanel.writeLine("2) CALIBRATE: saving MasterDark Rejection Map " + fname);
						
							ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "2) CALIBRATE: saving MasterDark Rejection Map " + fname, null, 0, 0);
						}
						else {
							ConsolePanel.writeLine("2) CALIBRATE: saving MasterDarkFlat Rejection Map " + fname);
						
							ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "2) CALIBRATE: saving MasterDarkFlat Rejection Map " + fname, null, 0, 0);
						}
						
						// here we save frame and write name to the list on GUI
		    			FrameSaver rejectionsavedarksaver = new FrameSaver("FITS", 0, null, null, rejectionName, false, savedFrame, TalbeVik.frameTypeNames[13], "no", "", null, usedGain, exposure, exposureValue, null, null, null, null, null, alignmentCorrection, false, true, (Object[][])null, (Object[][])null, null, null, (double[][])null, null, channelNames, sessionNames); 
		    			
		    			rejectionsavedarksaver.addPropertyChangeListener(rejectionsavedarksaver);
		    			
		    			WorkerPools.saveExecutor.submit(rejectionsavedarksaver);	
		    			
		    			while(!rejectionsavedarksaver.isDone()) {    
		    	    		// sys loop
		    				try {
		    	    			Thread.sleep(100);
		    	    		}
		    	    		catch(InterruptedException interruptedException1) {
		    	    			// empty
		    	    		}
		    	    			
		    	    		// we check whether user wants to cancel the operation
							if (ConsoleLogger.progressDialog.isStopRequested()) {
								cancel(true);
							}
							
		    	    		if(isCancelled()) {
		    	    			rejectionsavedarksaver.cancel(true);
		    	    			
		    	    			rejectionsavedarksaver = null;   	    	    				
		    	    				
		    	    			return null;
		    	    		}
		    	    	}
		    			
		    			try {
		    	    		// Slot 3 stays null when no rejection map is saved, and done() uses
		    	    		// that to skip the second registration.
		    	    		returnValues[(g - 1) * 4 + 3] = rejectionsavedarksaver.get();
		    			} catch (InterruptedException e1) {
		    				cancel(true);
		    			} catch (ExecutionException e1) {
		    				// show the error and cancel the operation
		    				WorkerErrorDialog.showWorkerError(e1, "GeneralImageSaver");
		    					
		    				cancel(true);
		    					
		    			} catch (CancellationException e1) {
		    				cancel(true);
		    			}
		    			
		    			// clear resources
		    			rejectionsavedarksaver.clearResults();
		    			
		    			rejectionsavedarksaver.removePropertyChangeListener(rejectionsavedarksaver);
		    			
		    			rejectionsavedarksaver = null;   	    	    				
		    				
		    			if(isCancelled())	
		    				return null;
					}
					    				
					// Dropped after both saves, so the next group starts without this group's
					// frame.
					savedFrame = null;					    					
    			}
    			
				if(isCancelled())	
    				return null;
    		}
		}  
    	
    	// final progress update
    	progress = Math.min((int)((1.0 * owner.progressStep + (owner.pendingCount - 1.0) * owner.progressStep) * 90.0), 100);
		
		// Fraction 1.0 ends at the top of this worker's band. Example: progressStep 0.5 and
		// pendingCount 2 give 1.0 * 90 = 90.
		setProgress(progress);
		
    	return returnValues;
    }
   
    
    @Override
	protected java.lang.Object doInBackground() {
    	// The whole computation runs off the event dispatch thread; done() receives its result
    	// through get().
    	return computeMasters();
    }
    
    // Can safely update the GUI from this method.
 	@Override
 	public void done() {    			
 		// Runs on the event dispatch thread after computeMasters ends, whether it returned, failed
 		// or was cancelled.
 		Object[] savedFile = null;
 				
		try {
			
			savedFile = (Object[])get();
			
			// file arrived for processing
			if(savedFile != null) {
				
				// Each group of four slots is registered as a master dark under frameTypeNames[8],
				// and a saved rejection map in slot 3 is registered separately under
				// frameTypeNames[13].
				if(calibrationType.equals(CalibrationPanel.darkFlatMode) == false) {
					// register the saved master dark files
					int darkFilesCount = savedFile.length / 4;
					
					for (int k = 0; k < darkFilesCount; k++) {
						// FrameDetailsUpdater takes an array of files, so each saved file is
						// wrapped in a one-element array.
						File[] darkArray = new File[1];
						
						darkArray[0] = (File)savedFile[k * 4 + 0];
						
						String[] chanNames = null;
						
						if(savedFile[k * 4 + 1] != null)
							chanNames = (String[])savedFile[k * 4 + 1];
						
						String[] sessionNames = null;
						
						if(savedFile[k * 4 + 2] != null)
							sessionNames = (String[])savedFile[k * 4 + 2];
						
						FrameDetailsUpdater worker = new FrameDetailsUpdater(false, darkArray, TalbeVik.frameTypeNames[8], false, false, false, false, false, chanNames, sessionNames);
						
						worker.addPropertyChangeListener(worker);
						
						// Registration runs on WorkerPools.updateExecutor, so done() returns
						// without waiting for it.
						WorkerPools.updateExecutor.submit(worker);
						
						worker = null;
						
						if(savedFile[k * 4 + 3] != null) {
							darkArray = new File[1];
							
							darkArray[0] = (File)savedFile[k * 4 + 3];
							
							worker = new FrameDetailsUpdater(false, darkArray, TalbeVik.frameTypeNames[13], false, false, false, false, false, chanNames, sessionNames);
														
							worker.addPropertyChangeListener(worker);
							
							WorkerPools.updateExecutor.submit(worker);	
							
							worker = null;
						}
						
						darkArray = null;
						
						chanNames = null;
						
						sessionNames = null;
					}
					
					savedFile = null;			
				}
				else {
					// register the saved master dark flat files
					int darkFilesCount = savedFile.length / 4;
					
					// The dark-flat branch is the same loop, registering masters under
					// frameTypeNames[12].
					for (int k = 0; k < darkFilesCount; k++) {
						File[] darkArray = new File[1];
						
						darkArray[0] = (File)savedFile[k * 4 + 0];
						
						String[] chanNames = null;
						
						if(savedFile[k * 4 + 1] != null)
							chanNames = (String[])savedFile[k * 4 + 1];
						
						String[] sessionNames = null;
						
						if(savedFile[k * 4 + 2] != null)
							sessionNames = (String[])savedFile[k * 4 + 2];
						
						FrameDetailsUpdater worker = new FrameDetailsUpdater(false, darkArray, TalbeVik.frameTypeNames[12], false, false, false, false, false, chanNames, sessionNames);
						
						worker.addPropertyChangeListener(worker);
						
						WorkerPools.updateExecutor.submit(worker);
						
						worker = null;
						
						if(savedFile[k * 4 + 3] != null) {
							 darkArray = new File[1];
							
							darkArray[0] = (File)savedFile[k * 4 + 3];
							
							worker = new FrameDetailsUpdater(false, darkArray, TalbeVik.frameTypeNames[13], false, false, false, false, false, chanNames, sessionNames);
														
							worker.addPropertyChangeListener(worker);
							
							WorkerPools.updateExecutor.submit(worker);	
							
							worker = null;
						}
						
						darkArray = null;
						
						chanNames = null;
						
						sessionNames = null;
					}
					
					savedFile = null;
				}
			}
		} 
		catch (InterruptedException e1) {    					
			// On interruption, failure or cancellation, both enable flags are set true so later
			// stages are not left waiting. The owner's tasks are then cancelled and the 2)
			// CALIBRATE stage is released in WorkerPools.
			owner.flatEnabledFlag = true;
			owner.coldPixelEnabledFlag = true;
			
			owner.cancelTasks();
									
			WorkerPools.releaseStage("2) CALIBRATE");
		} 
		catch (ExecutionException e1) {					
			owner.flatEnabledFlag = true;
			owner.coldPixelEnabledFlag = true;
			
			owner.cancelTasks();
			
			// show the error and cancel the operation
			WorkerErrorDialog.showWorkerError(e1, "CreateMasterDarkTask");
			
			WorkerPools.releaseStage("2) CALIBRATE");
			
		} 
		catch (CancellationException e1) {					
			owner.flatEnabledFlag = true;
			owner.coldPixelEnabledFlag = true;
			
			owner.cancelTasks();
			
			WorkerPools.releaseStage("2) CALIBRATE");
		}			
				
		savedFile = null;
		    				
		// biasSkipped becomes true only when no later flat task, or for darks also no dark-flat
		// task, is held by the owner.
		if(calibrationType.equals(CalibrationPanel.darkFlatMode) == false) {
			
			if ((owner.flatTask == null) && (owner.darkFlatTask == null)) 
				owner.biasSkipped = true;
		}
		else {
			if (owner.flatTask == null)
				owner.biasSkipped = true;
		}
    	
		if(calibrationType.equals(CalibrationPanel.darkFlatMode) == false) {
			ConsolePanel.writeLine("2) CALIBRATE: MasterDark creation is finished");
			
			// The dialog may already be gone at this point, so the console message is sent only
			// when it exists.
			if(ConsoleLogger.progressDialog != null) 
				ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "2) CALIBRATE: MasterDark creation is finished", null, 0, 0);    		
		}
		else {
			ConsolePanel.writeLine("2) CALIBRATE: MasterDarkFlat creation is finished");
			
			if(ConsoleLogger.progressDialog != null) 
				ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "2) CALIBRATE: MasterDarkFlat creation is finished", null, 0, 0);    		
		}
						
		// Restores the flag cleared in the constructor, letting the waiting flat stage or
		// cold-pixel step continue. This runs on success as well as after the catch blocks.
		if(calibrationType.equals(CalibrationPanel.darkFlatMode) == false) {
			owner.flatEnabledFlag = true;				
		}
		else {
			owner.coldPixelEnabledFlag = true;
		}	
 	}
}
