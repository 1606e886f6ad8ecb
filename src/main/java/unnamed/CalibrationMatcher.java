/*
 * Matches calibration masters in the background: for each light frame row it collects the usable
 * dark, flat, bias and bad pixel map rows and passes them, with the light frame's temperature,
 * exposure, instrument and offsets, to a MasterCalibrationFrameMatcher, then records the eight
 * values that matcher returns. Settings from the dark scaling box, pattern combo box and force-CFA
 * box are read once in the constructor. The prior WorkerPools.frameTable is kept so that column 10
 * of a row can carry over into the new table. When this object is registered as a listener,
 * progress set in matchMasters reaches propertyChange, which mirrors it on a ConsolePanel and
 * turns a cancel on that panel into cancel(true) on this worker. done then stores the new table or
 * logs an error, and in both cases submits a FrameDetailsUpdater and stops the console.
 */
package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Produces an Object[][] with one 11-column row per input frame row; only rows whose type starts
 * with frameTypeLabels[0] get matcher output, and the rest carry only their file in column 0.
 */
public class CalibrationMatcher extends SwingWorker<Object[][], Void> implements
PropertyChangeListener {
	
	/**
	 * Progress window opened in the constructor; done() stops it and sets this field to null, so
	 * it cannot be used after the worker finishes.
	 */
	private ConsolePanel console;
	/**
	 * Snapshot of darkScalingBox taken in the constructor; it is written into column 9 of each
	 * light row and passed to every matcher.
	 */
	private boolean darkScaling;
	/**
	 * Table from the previous run, searched by frame path to carry column 10 over; when null,
	 * nothing is carried over. done() clears it.
	 */
	private Object[][] previousMasters;
	/**
	 * Static, so one value is shared by all instances; the constructor sets it to false.
	 */
	public static boolean running = false;
	/**
	 * Selected entry of patternComboBox; it is only compared with bayerPatterns[0], and only when
	 * overrideCfa is set.
	 */
	private String bayerPattern;
	/**
	 * When true, every frame counts as CFA whatever its column 15 says, so odd two-element offsets
	 * are always rounded down to even.
	 */
	private boolean overrideCfa;


	
	/**
	 * Reads the UI controls once here, so matchMasters, which runs on the worker thread, works
	 * from these fields instead of the controls. It also logs the step title and opens a console
	 * window with that title.
	 */
	public CalibrationMatcher(){
		running = false;
		// Taken before done() replaces WorkerPools.frameTable, so it holds the rows left by the
		// earlier run.
		previousMasters = WorkerPools.frameTable;
		
		WorkerPools.logLine(new String("2) CALIBRATE: MATCH CALIBRATION MASTERS"));
		console = new ConsolePanel(talbeVik.TalbeVik.owner, 
				"2) CALIBRATE: MATCH CALIBRATION MASTERS", 
				"2) CALIBRATE: MATCH CALIBRATION MASTERS", 
				false, true, talbeVik.TalbeVik.timeoutMillis);
		darkScaling = false;
		// The if/else leaves darkScaling equal to the checkbox state.
		if (talbeVik.TalbeVik.darkScalingBox.isSelected()){
			darkScaling = true;
		} else darkScaling = false;
		
		// Stores the text of the entry at the selected index.
		bayerPattern = talbeVik.TalbeVik.patternComboBox.getItemAt(
				talbeVik.TalbeVik.patternComboBox.getSelectedIndex());
		
		// The if/else leaves overrideCfa equal to the force-CFA checkbox state.
		if (talbeVik.TalbeVik.forceCfaCheckBox.isSelected()) overrideCfa = true;
		else overrideCfa = false;
		
	}
	
	/**
	 * Handles only "progress" events and ignores every other property. The value is shown both as
	 * a bar position and as text, for example "Completed 42% \n" for 42. On each such event the
	 * console is also checked: a cancel pressed there becomes cancel(true), which interrupts the
	 * worker thread; otherwise, once the worker is done, the console is stopped.
	 */
	@Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("progress" == evt.getPropertyName() ) {
        	// SwingWorker only accepts progress from 0 to 100, so the unboxed value stays in that
        	// range.
        	int progress = (int) evt.getNewValue();
            console.setProgress(progress);
            String message = String.format( "Completed %d%% \n", progress);
            console.setSubTask(message);
            message = null;  
            // The cancel test comes first, so a console cancel wins even if the worker has already
            // finished.
            if (console.isCancelled() || isDone()) {
                if (console.isCancelled()) cancel(true);
                else if(isDone()) console.stop();
            }
        }
    }
	
	/**
	 * matchMasters: This method will attempt to match the master calibration frames with the light frames.
	 * @return frameMatches: return Object[][] containing the best matches for each light frame
	 */
	protected Object[][] matchMasters(){
		// Each isCancelled check returns null. done() then gets a CancellationException from
		// get(), so a cancelled run leaves WorkerPools.frameTable unchanged.
		if (isCancelled()) return null;
		// Math.min(x, 100) keeps each value inside the 0 to 100 range that setProgress enforces
		// with an IllegalArgumentException; here the value is 1.
		setProgress(Math.min(1, 100));
		// Clears the shared stop flag before the run starts.
		WorkerPools.stopRequested = false;
		console.startTask();
		// Rows are read by column: 0 is a boolean that must be true for a calibration row to be
		// used, 1 is the type label, 2 is the File, 3 and 4 are doubles used as temperature and
		// exposure, 12 is the instrument string, 14 is an int[] of offsets, 15 is the CFA string,
		// and 16 is a string copied into each calibration info array.
		Object[][] frames = MatrixOperations.copyObjects2D(WorkerPools.frameRows);
		// Override rows hold a File in column 0, matched by its toString() path, a String[] of
		// channels in column 1 and a String[] of sessions in column 2; either array may be null.
		// If the whole table is null, no frame has overrides.
		Object[][] overrides = MatrixOperations.copyObjects2D(WorkerPools.overrides);
		
		// Called once per run, before any matcher is created.
		MasterCalibrationFrameMatcher.resetCaches();
		
		//The results of the best calibration master file matches for each frame. 11 Elements:
		//0 frame file
		//1 master bias file
		//3 master dark file
		//5 master flat file
		//7 bad pixel map file
		//2, 4, 6 and 8 further output of the matcher
		//9 dark scaling
		//10 value taken over from the previous results
		Object[][] results = new Object[frames.length][11];
				
		if (isCancelled()) return null;
		// 5 marks the end of setup; the loop below moves progress from 5 to 99.
		setProgress(Math.min(5, 100));
		
		// total counts the light rows so that per-row progress can be scaled; count advances only
		// when a light row is reached.
		int total = 0;
		for (int m = 0; m < frames.length; m++){
			if (((String) frames[m][1]).startsWith(talbeVik.TalbeVik.frameTypeLabels[0])) total++;
		}
		if (isCancelled()) return null;
		int count = 0;
		MasterCalibrationFrameMatcher matcher;
		Object[] masters;
		//get all matches
		for (int f = 0; f < frames.length; f++){
			if (isCancelled()) return null;
			
			//frame file
			results[f][0] = (File) frames[f][2];
			
			// Only light rows are matched; the else branch leaves every other row with nulls in
			// columns 1 to 10.
			if (((String) frames[f][1]).startsWith(talbeVik.TalbeVik.frameTypeLabels[0])){
				count++;
				//check if this light frame has overrides
				String[] channelsOverride = null;
				String[] sessionsOverride = null;
				if (overrides != null){
					String pathString = ((File) frames[f][2]).toString();
					for (int o = 0; o < overrides.length; o++){
						if (pathString.equals(((File) overrides[o][0]).toString())){
							if (overrides[o][1] != null) channelsOverride = (String[]) overrides[o][1];
							if (overrides[o][2] != null) sessionsOverride = (String[]) overrides[o][2];
							pathString = null;
							break;
						}
					}
					pathString = null;
				}
				
				//enable dark scaling setting for this frame in results
				results[f][9] = darkScaling;
				// Cleared here and refilled after matching only when both a bias and a dark master
				// are found.
				results[f][10] = null;
				
				// Columns 3 and 4 must hold Double values, since these casts unbox them.
				double frameTemperature = (double) frames[f][3];
				double exposure = (double) frames[f][4];
				String instrument = (String) frames[f][12];
				//treat any CFA value other than "no" or "yes" as a CFA frame
				String cfa = (String) frames[f][15];
				String originalCfa = "";
				if (!cfa.equals("no") && !cfa.equals("yes")){
					originalCfa = cfa;
					cfa = "yes";
				}
				// With overrideCfa set, even a row marked "no" is treated as CFA.
				if (overrideCfa){
					cfa = "yes";
					if (bayerPattern.equals(talbeVik.TalbeVik.bayerPatterns[0])){ 
						originalCfa = "RGGB";
					}
				}
				// A two-element array gives x and y directly, rounded down to even for CFA frames;
				// a four-element array gives its elements 2 and 3 unchanged; null or any other
				// length gives 0, 0. For a CFA frame {3, 5} becomes {2, 4}, and {-3, 4} becomes
				// {-4, 4} because the low bit of -3 is set. The rounding writes back into the
				// array held by the row.
				int[] xy = (int[]) frames[f][14];
				int x = 0; int y = 0;
				if (xy != null){
					if (xy.length == 2){
						//constrain the x and y offsets to even numbers for CFA frames
						if (cfa.equals("yes")){
							if ((xy[0] & 1) != 0) xy[0] = xy[0] - 1;
							if ((xy[1] & 1) != 0) xy[1] = xy[1] - 1;
						}
						x = xy[0];
						y = xy[1];
					} else if (xy.length == 4){
						x = xy[2];
						y = xy[3];
					}
				}
				
				
				// Scratch values shared by the three calibration loops below; pathString,
				// channelsString and sessionsString are reset for each row.
				String pathString = null;
				String filterString = null;
				String[] channelsString = null;
				String[] sessionsString = null;
				//get the dark frames using the overrides if they specified any and they matched
				ArrayList<Object[]> darkFrames = new ArrayList<Object[]>();
				// Scans every row for darks, meaning rows starting with frameTypeLabels[9] whose
				// column 0 is true. Each accepted dark becomes a five-element array: File, column
				// 16 string, column 3 double, then x and y offsets worked out as for the light
				// frame.
				for (int r = 0; r < frames.length; r++)
					if (((String) frames[r][1]).startsWith(talbeVik.TalbeVik.frameTypeLabels[9])
							&& (boolean) frames[r][0]){
						// Reset for each dark so that overrides of an earlier row do not leak into
						// this one.
						channelsString = null;
						sessionsString = null;
						//check if this dark frame has overrides
						if (overrides != null){
							// Looks up the dark's own override row the same way as the light
							// frame's, by exact path string.
							pathString = ((File) frames[r][2]).toString();
							for (int o = 0; o < overrides.length; o++){
								if (pathString.equals(((File) overrides[o][0]).toString())){
									if (overrides[o][1] != null) channelsString = (String[]) overrides[o][1];
									if (overrides[o][2] != null) sessionsString = (String[]) overrides[o][2];
									pathString = null;
									break;
								}
							}
							pathString = null;
						}
						
						//treat any CFA value other than "no" or "yes" as a CFA frame
						String darkCfa = (String) frames[r][15];
						String originalDarkCfa = "";
						if (!darkCfa.equals("no") && !darkCfa.equals("yes")){
							originalDarkCfa = darkCfa;
							darkCfa = "yes";
						}
						if (overrideCfa){
							darkCfa = "yes";
							if (bayerPattern.equals(talbeVik.TalbeVik.bayerPatterns[0])){ 
								originalDarkCfa = "RGGB";
							}
						}
						
						// A calibration row with no override entry gets empty lists. When the
						// light frame has overrides, the match loops then find nothing and the row
						// is left out.
						if (channelsString == null) channelsString = new String[0];
						if (sessionsString == null) sessionsString = new String[0];
						//if there were no overrides, use this dark frame for master matching
						if ((channelsOverride == null) && (sessionsOverride == null)){
							Object[] darkFrameInfo = new Object[5];
								darkFrameInfo[0] = (File) frames[r][2];
								darkFrameInfo[1] = (String) frames[r][16];
								darkFrameInfo[2] = (double) frames[r][3];
								xy = (int[]) frames[r][14];
								darkFrameInfo[3] = 0;
								darkFrameInfo[4] = 0;
								if (xy != null){
									if (xy.length == 2){
										//constrain the x and y offsets to even numbers for CFA frames
										if (darkCfa.equals("yes")){
											if ((xy[0] & 1) != 0) xy[0] = xy[0] - 1;
											if ((xy[1] & 1) != 0) xy[1] = xy[1] - 1;
										}
										darkFrameInfo[3] = xy[0];
										darkFrameInfo[4] = xy[1];
									} else if (xy.length == 4){
										darkFrameInfo[3] = xy[2];
										darkFrameInfo[4] = xy[3];
									}
								}
								xy = null;
							darkFrames.add(darkFrameInfo);
							darkFrameInfo = null;
						} else {
							// Channel-only case: the dark is kept if any requested channel appears
							// in its list or its list holds "all channels". For example, a light
							// asking for {"Ha"} matches a dark listing {"OIII", "Ha"} or {"all
							// channels"}, but not a dark without an override row.
							if ((channelsOverride != null) && (sessionsOverride == null)){
								boolean channelMatch = false;
								for (int c = 0; c < channelsOverride.length; c++){
									for (int fc = 0; fc < channelsString.length; fc++){
										// The single | evaluates both equals calls, but for these
										// two booleans the result is the same as ||.
										if (channelsOverride[c].equals(channelsString[fc]) | channelsString[fc].equals("all channels")){
											channelMatch = true;
											break;
										}
									}
									if (channelMatch) break;
								}
								//dark has one of the specified channels use it
								if (channelMatch){
									Object[] darkFrameInfo = new Object[5];
										darkFrameInfo[0] = (File) frames[r][2];
										darkFrameInfo[1] = (String) frames[r][16];
										darkFrameInfo[2] = (double) frames[r][3];
										xy = (int[]) frames[r][14];
										darkFrameInfo[3] = 0;
										darkFrameInfo[4] = 0;
										if (xy != null){
											if (xy.length == 2){
												//constrain the x and y offsets to even numbers for CFA frames
												if (darkCfa.equals("yes")){
													if ((xy[0] & 1) != 0) xy[0] = xy[0] - 1;
													if ((xy[1] & 1) != 0) xy[1] = xy[1] - 1;
												}
												darkFrameInfo[3] = xy[0];
												darkFrameInfo[4] = xy[1];
											} else if (xy.length == 4){
												darkFrameInfo[3] = xy[2];
												darkFrameInfo[4] = xy[3];
											}
										}
										xy = null;
									darkFrames.add(darkFrameInfo);
									darkFrameInfo = null;
								}

							} else if ((channelsOverride == null) && (sessionsOverride != null)){
								boolean sessionMatch = false;
								for (int s = 0; s < sessionsOverride.length; s++){
									for (int fs = 0; fs < sessionsString.length; fs++){
										if (sessionsOverride[s].equals(sessionsString[fs]) | sessionsString[fs].equals("all sessions")){
											sessionMatch = true;
											break;
										}
									}
									if (sessionMatch) break;
								}
								//dark has one of the specified sessions use it
								if (sessionMatch){
									Object[] darkFrameInfo = new Object[5];
										darkFrameInfo[0] = (File) frames[r][2];
										darkFrameInfo[1] = (String) frames[r][16];
										darkFrameInfo[2] = (double) frames[r][3];
										xy = (int[]) frames[r][14];
										darkFrameInfo[3] = 0;
										darkFrameInfo[4] = 0;
										if (xy != null){
											if (xy.length == 2){
												//constrain the x and y offsets to even numbers for CFA frames
												if (darkCfa.equals("yes")){
													if ((xy[0] & 1) != 0) xy[0] = xy[0] - 1;
													if ((xy[1] & 1) != 0) xy[1] = xy[1] - 1;
												}
												darkFrameInfo[3] = xy[0];
												darkFrameInfo[4] = xy[1];
											} else if (xy.length == 4){
												darkFrameInfo[3] = xy[2];
												darkFrameInfo[4] = xy[3];
											}
										}
										xy = null;
									darkFrames.add(darkFrameInfo);
									darkFrameInfo = null;
								}

							} else if ((channelsOverride != null) && (sessionsOverride != null)){
								boolean sessionMatch = false;
								for (int s = 0; s < sessionsOverride.length; s++){
									for (int fs = 0; fs < sessionsString.length; fs++){
										if (sessionsOverride[s].equals(sessionsString[fs]) | sessionsString[fs].equals("all sessions")){
											sessionMatch = true;
											break;
										}
									}
									if (sessionMatch) break;
								}
								boolean channelMatch = false;
								for (int c = 0; c < channelsOverride.length; c++){
									for (int fc = 0; fc < channelsString.length; fc++){
										if (channelsOverride[c].equals(channelsString[fc]) | channelsString[fc].equals("all channels")){
											channelMatch = true;
											break;
										}
									}
									if (channelMatch) break;
								}
								//dark has one of the specified sessions and channels, use it
								if (sessionMatch && channelMatch){
									Object[] darkFrameInfo = new Object[5];
										darkFrameInfo[0] = (File) frames[r][2];
										darkFrameInfo[1] = (String) frames[r][16];
										darkFrameInfo[2] = (double) frames[r][3];
										xy = (int[]) frames[r][14];
										darkFrameInfo[3] = 0;
										darkFrameInfo[4] = 0;
										if (xy != null){
											if (xy.length == 2){
												//constrain the x and y offsets to even numbers for CFA frames
												if (darkCfa.equals("yes")){
													if ((xy[0] & 1) != 0) xy[0] = xy[0] - 1;
													if ((xy[1] & 1) != 0) xy[1] = xy[1] - 1;
												}
												darkFrameInfo[3] = xy[0];
												darkFrameInfo[4] = xy[1];
											} else if (xy.length == 4){
												darkFrameInfo[3] = xy[2];
												darkFrameInfo[4] = xy[3];
											}
										}
										xy = null;
									darkFrames.add(darkFrameInfo);
									darkFrameInfo = null;
								}
							}
						}
					}

				//get the flat frames using the overrides if they specified any and they matched
				ArrayList<Object[]> flatFrames = new ArrayList<Object[]>();
				// Flats are enabled rows starting with frameTypeLabels[8] that do not contain
				// frameTypeLabels[12]. They follow the dark override rules but carry six values,
				// with column 4 added as a double before the offsets.
				for (int r = 0; r < frames.length; r++)
					if (((String) frames[r][1]).startsWith(talbeVik.TalbeVik.frameTypeLabels[8])
							&& !((String) frames[r][1]).contains(talbeVik.TalbeVik.frameTypeLabels[12])
							&& (boolean) frames[r][0]){
						channelsString = null;
						sessionsString = null;
						//check if this flat frame has overrides
						if (overrides != null){
							pathString = ((File) frames[r][2]).toString();
							for (int o = 0; o < overrides.length; o++){
								if (pathString.equals(((File) overrides[o][0]).toString())){
									if (overrides[o][1] != null) channelsString = (String[]) overrides[o][1];
									if (overrides[o][2] != null) sessionsString = (String[]) overrides[o][2];
									pathString = null;
									break;
								}
							}
							pathString = null;
						}

						//treat any CFA value other than "no" or "yes" as a CFA frame
						String flatCfa = (String) frames[r][15];
						String originalFlatCfa = "";
						if (!flatCfa.equals("no") && !flatCfa.equals("yes")){
							originalFlatCfa = flatCfa;
							flatCfa = "yes";
						}
						if (overrideCfa){
							flatCfa = "yes";
							if (bayerPattern.equals(talbeVik.TalbeVik.bayerPatterns[0])){ 
								originalFlatCfa = "RGGB";
							}
						}

						// As with darks, a flat without its own override row matches nothing once
						// the light frame has overrides.
						if (channelsString == null) channelsString = new String[0];
						if (sessionsString == null) sessionsString = new String[0];
						//if there were no channel and session overrides, use this flat frame
						if ((channelsOverride == null) && (sessionsOverride == null)){
							// For flats the offsets go in positions 4 and 5, not 3 and 4 as for
							// darks and biases.
							Object[] flatFrameInfo = new Object[6];
								flatFrameInfo[0] = (File) frames[r][2];
								flatFrameInfo[1] = (String) frames[r][16];
								flatFrameInfo[2] = (double) frames[r][3];
								flatFrameInfo[3] = (double) frames[r][4];
								xy = (int[]) frames[r][14];
								flatFrameInfo[4] = 0;
								flatFrameInfo[5] = 0;
								if (xy != null){
									if (xy.length == 2){
										//constrain the x and y offsets to even numbers for CFA frames
										if (flatCfa.equals("yes")){
											if ((xy[0] & 1) != 0) xy[0] = xy[0] - 1;
											if ((xy[1] & 1) != 0) xy[1] = xy[1] - 1;
										}
										flatFrameInfo[4] = xy[0];
										flatFrameInfo[5] = xy[1];
									} else if (xy.length == 4){
										flatFrameInfo[4] = xy[2];
										flatFrameInfo[5] = xy[3];
									}
								}
								xy = null;
							flatFrames.add(flatFrameInfo);
							flatFrameInfo = null;
						} else {
							if ((channelsOverride != null) && (sessionsOverride == null)){
								boolean channelMatch = false;
								for (int c = 0; c < channelsOverride.length; c++){
									for (int fc = 0; fc < channelsString.length; fc++){
										if (channelsOverride[c].equals(channelsString[fc]) | channelsString[fc].equals("all channels")){
											channelMatch = true;
											break;
										}
									}
									if (channelMatch) break;
								}
								//flat has one of the specified channels use it
								if (channelMatch){
									Object[] flatFrameInfo = new Object[6];
										flatFrameInfo[0] = (File) frames[r][2];
										flatFrameInfo[1] = (String) frames[r][16];
										flatFrameInfo[2] = (double) frames[r][3];
										flatFrameInfo[3] = (double) frames[r][4];
										xy = (int[]) frames[r][14];
										flatFrameInfo[4] = 0;
										flatFrameInfo[5] = 0;
										if (xy != null){
											if (xy.length == 2){
												//constrain the x and y offsets to even numbers for CFA frames
												if (flatCfa.equals("yes")){
													if ((xy[0] & 1) != 0) xy[0] = xy[0] - 1;
													if ((xy[1] & 1) != 0) xy[1] = xy[1] - 1;
												}
												flatFrameInfo[4] = xy[0];
												flatFrameInfo[5] = xy[1];
											} else if (xy.length == 4){
												flatFrameInfo[4] = xy[2];
												flatFrameInfo[5] = xy[3];
											}
										}
										xy = null;
									flatFrames.add(flatFrameInfo);
									flatFrameInfo = null;
								}

							} else if ((channelsOverride == null) && (sessionsOverride != null)){
								boolean sessionMatch = false;
								for (int s = 0; s < sessionsOverride.length; s++){
									for (int fs = 0; fs < sessionsString.length; fs++){
										if (sessionsOverride[s].equals(sessionsString[fs]) | sessionsString[fs].equals("all sessions")){
											sessionMatch = true;
											break;
										}
									}
									if (sessionMatch) break;
								}
								//flat has one of the specified sessions use it
								if (sessionMatch){
									Object[] flatFrameInfo = new Object[6];
										flatFrameInfo[0] = (File) frames[r][2];
										flatFrameInfo[1] = (String) frames[r][16];
										flatFrameInfo[2] = (double) frames[r][3];
										flatFrameInfo[3] = (double) frames[r][4];
										xy = (int[]) frames[r][14];
										flatFrameInfo[4] = 0;
										flatFrameInfo[5] = 0;
										if (xy != null){
											if (xy.length == 2){
												//constrain the x and y offsets to even numbers for CFA frames
												if (flatCfa.equals("yes")){
													if ((xy[0] & 1) != 0) xy[0] = xy[0] - 1;
													if ((xy[1] & 1) != 0) xy[1] = xy[1] - 1;
												}
												flatFrameInfo[4] = xy[0];
												flatFrameInfo[5] = xy[1];
											} else if (xy.length == 4){
												flatFrameInfo[4] = xy[2];
												flatFrameInfo[5] = xy[3];
											}
										}
										xy = null;
									flatFrames.add(flatFrameInfo);
									flatFrameInfo = null;
								}

							} else if ((channelsOverride != null) && (sessionsOverride != null)){
								boolean sessionMatch = false;
								for (int s = 0; s < sessionsOverride.length; s++){
									for (int fs = 0; fs < sessionsString.length; fs++){
										if (sessionsOverride[s].equals(sessionsString[fs]) | sessionsString[fs].equals("all sessions")){
											sessionMatch = true;
											break;
										}
									}
									if (sessionMatch) break;
								}
								boolean channelMatch = false;
								for (int c = 0; c < channelsOverride.length; c++){
									for (int fc = 0; fc < channelsString.length; fc++){
										if (channelsOverride[c].equals(channelsString[fc]) | channelsString[fc].equals("all channels")){
											channelMatch = true;
											break;
										}
									}
									if (channelMatch) break;
								}
								//flat has one of the specified sessions and channels, use it
								if (sessionMatch && channelMatch){
									Object[] flatFrameInfo = new Object[6];
										flatFrameInfo[0] = (File) frames[r][2];
										flatFrameInfo[1] = (String) frames[r][16];
										flatFrameInfo[2] = (double) frames[r][3];
										flatFrameInfo[3] = (double) frames[r][4];
										xy = (int[]) frames[r][14];
										flatFrameInfo[4] = 0;
										flatFrameInfo[5] = 0;
										if (xy != null){
											if (xy.length == 2){
												//constrain the x and y offsets to even numbers for CFA frames
												if (flatCfa.equals("yes")){
													if ((xy[0] & 1) != 0) xy[0] = xy[0] - 1;
													if ((xy[1] & 1) != 0) xy[1] = xy[1] - 1;
												}
												flatFrameInfo[4] = xy[0];
												flatFrameInfo[5] = xy[1];
											} else if (xy.length == 4){
												flatFrameInfo[4] = xy[2];
												flatFrameInfo[5] = xy[3];
											}
										}
										xy = null;
									flatFrames.add(flatFrameInfo);
									flatFrameInfo = null;
								}
							}
						}
					}

				//get the bias frames using the overrides if they specified any and they matched
				ArrayList<Object[]> biasFrames = new ArrayList<Object[]>();
				// Biases are rows starting with frameTypeLabels[7]; they follow the dark rules
				// exactly and produce the same five-element layout.
				for (int b = 0; b < frames.length; b++)
					if (((String) frames[b][1]).startsWith(talbeVik.TalbeVik.frameTypeLabels[7])
							&& (boolean) frames[b][0]){
						channelsString = null;
						sessionsString = null;
						//check if this bias frame has overrides
						if (overrides != null){
							pathString = ((File) frames[b][2]).toString();
							for (int o = 0; o < overrides.length; o++){
								if (pathString.equals(((File) overrides[o][0]).toString())){
									if (overrides[o][1] != null) channelsString = (String[]) overrides[o][1];
									if (overrides[o][2] != null) sessionsString = (String[]) overrides[o][2];
									pathString = null;
									break;
								}
							}
							pathString = null;
						}

						//treat any CFA value other than "no" or "yes" as a CFA frame
						String biasCfa = (String) frames[b][15];
						String originalBiasCfa = "";
						if (!biasCfa.equals("no") && !biasCfa.equals("yes")){
							originalBiasCfa = biasCfa;
							biasCfa = "yes";
						}
						if (overrideCfa){
							biasCfa = "yes";
							if (bayerPattern.equals(talbeVik.TalbeVik.bayerPatterns[0])){ 
								originalBiasCfa = "RGGB";
							}
						}

						if (channelsString == null) channelsString = new String[0];
						if (sessionsString == null) sessionsString = new String[0];
						//if there were no channel and session overrides, use this bias frame
						if ((channelsOverride == null) && (sessionsOverride == null)){
							Object[] biasFrameInfo = new Object[5];
								biasFrameInfo[0] = (File) frames[b][2];
								biasFrameInfo[1] = (String) frames[b][16];
								biasFrameInfo[2] = (double) frames[b][3];
								xy = (int[]) frames[b][14];
								biasFrameInfo[3] = 0;
								biasFrameInfo[4] = 0;
								if (xy != null){
									if (xy.length == 2){
										//constrain the x and y offsets to even numbers for CFA frames
										if (biasCfa.equals("yes")){
											if ((xy[0] & 1) != 0) xy[0] = xy[0] - 1;
											if ((xy[1] & 1) != 0) xy[1] = xy[1] - 1;
										}
										biasFrameInfo[3] = xy[0];
										biasFrameInfo[4] = xy[1];
									} else if (xy.length == 4){
										biasFrameInfo[3] = xy[2];
										biasFrameInfo[4] = xy[3];
									}
								}
								xy = null;
							biasFrames.add(biasFrameInfo);
							biasFrameInfo = null;
						} else {
							if ((channelsOverride != null) && (sessionsOverride == null)){
								boolean channelMatch = false;
								for (int c = 0; c < channelsOverride.length; c++){
									for (int fc = 0; fc < channelsString.length; fc++){
										if (channelsOverride[c].equals(channelsString[fc]) | channelsString[fc].equals("all channels")){
											channelMatch = true;
											break;
										}
									}
									if (channelMatch) break;
								}
								//bias has one of the specified channels use it
								if (channelMatch){
									Object[] biasFrameInfo = new Object[5];
										biasFrameInfo[0] = (File) frames[b][2];
										biasFrameInfo[1] = (String) frames[b][16];
										biasFrameInfo[2] = (double) frames[b][3];
										xy = (int[]) frames[b][14];
										biasFrameInfo[3] = 0;
										biasFrameInfo[4] = 0;
										if (xy != null){
											if (xy.length == 2){
												//constrain the x and y offsets to even numbers for CFA frames
												if (biasCfa.equals("yes")){
													if ((xy[0] & 1) != 0) xy[0] = xy[0] - 1;
													if ((xy[1] & 1) != 0) xy[1] = xy[1] - 1;
												}
												biasFrameInfo[3] = xy[0];
												biasFrameInfo[4] = xy[1];
											} else if (xy.length == 4){
												biasFrameInfo[3] = xy[2];
												biasFrameInfo[4] = xy[3];
											}
										}
										xy = null;
									biasFrames.add(biasFrameInfo);
									biasFrameInfo = null;
								}

							} else if ((channelsOverride == null) && (sessionsOverride != null)){
								boolean sessionMatch = false;
								for (int s = 0; s < sessionsOverride.length; s++){
									for (int fs = 0; fs < sessionsString.length; fs++){
										if (sessionsOverride[s].equals(sessionsString[fs]) | sessionsString[fs].equals("all sessions")){
											sessionMatch = true;
											break;
										}
									}
									if (sessionMatch) break;
								}
								//bias has one of the specified sessions use it
								if (sessionMatch){
									Object[] biasFrameInfo = new Object[5];
										biasFrameInfo[0] = (File) frames[b][2];
										biasFrameInfo[1] = (String) frames[b][16];
										biasFrameInfo[2] = (double) frames[b][3];
										xy = (int[]) frames[b][14];
										biasFrameInfo[3] = 0;
										biasFrameInfo[4] = 0;
										if (xy != null){
											if (xy.length == 2){
												//constrain the x and y offsets to even numbers for CFA frames
												if (biasCfa.equals("yes")){
													if ((xy[0] & 1) != 0) xy[0] = xy[0] - 1;
													if ((xy[1] & 1) != 0) xy[1] = xy[1] - 1;
												}
												biasFrameInfo[3] = xy[0];
												biasFrameInfo[4] = xy[1];
											} else if (xy.length == 4){
												biasFrameInfo[3] = xy[2];
												biasFrameInfo[4] = xy[3];
											}
										}
										xy = null;
									biasFrames.add(biasFrameInfo);
									biasFrameInfo = null;
								}

							} else if ((channelsOverride != null) && (sessionsOverride != null)){
								boolean sessionMatch = false;
								for (int s = 0; s < sessionsOverride.length; s++){
									for (int fs = 0; fs < sessionsString.length; fs++){
										if (sessionsOverride[s].equals(sessionsString[fs]) | sessionsString[fs].equals("all sessions")){
											sessionMatch = true;
											break;
										}
									}
									if (sessionMatch) break;
								}
								boolean channelMatch = false;
								for (int c = 0; c < channelsOverride.length; c++){
									for (int fc = 0; fc < channelsString.length; fc++){
										if (channelsOverride[c].equals(channelsString[fc]) | channelsString[fc].equals("all channels")){
											channelMatch = true;
											break;
										}
									}
									if (channelMatch) break;
								}
								//bias has one of the specified sessions and channels, use it
								if (sessionMatch && channelMatch){
									Object[] biasFrameInfo = new Object[5];
										biasFrameInfo[0] = (File) frames[b][2];
										biasFrameInfo[1] = (String) frames[b][16];
										biasFrameInfo[2] = (double) frames[b][3];
										xy = (int[]) frames[b][14];
										biasFrameInfo[3] = 0;
										biasFrameInfo[4] = 0;
										if (xy != null){
											if (xy.length == 2){
												//constrain the x and y offsets to even numbers for CFA frames
												if (biasCfa.equals("yes")){
													if ((xy[0] & 1) != 0) xy[0] = xy[0] - 1;
													if ((xy[1] & 1) != 0) xy[1] = xy[1] - 1;
												}
												biasFrameInfo[3] = xy[0];
												biasFrameInfo[4] = xy[1];
											} else if (xy.length == 4){
												biasFrameInfo[3] = xy[2];
												biasFrameInfo[4] = xy[3];
											}
										}
										xy = null;
									biasFrames.add(biasFrameInfo);
									biasFrameInfo = null;
								}
							}
						}
					}

				//get the badpixel map frames
				ArrayList<Object[]> badpixelFrames = new ArrayList<Object[]>();
				// Bad pixel maps, rows starting with frameTypeLabels[6], ignore overrides, so
				// every enabled row is included. Position 2 holds the column 12 instrument string
				// instead of a temperature.
				for (int p = 0; p < frames.length; p++)
					if (((String) frames[p][1]).startsWith(talbeVik.TalbeVik.frameTypeLabels[6])
							&& (boolean) frames[p][0]){
						//treat any CFA value other than "no" or "yes" as a CFA frame
						String badpixelCfa = (String) frames[p][15];
						String originalbadpixelCfa = "";
						if (!badpixelCfa.equals("no") && !badpixelCfa.equals("yes")){
							originalbadpixelCfa = badpixelCfa;
							badpixelCfa = "yes";
						}
						if (overrideCfa){
							badpixelCfa = "yes";
							if (bayerPattern.equals(talbeVik.TalbeVik.bayerPatterns[0])){ 
								originalbadpixelCfa = "RGGB";
							}
						}

						Object[] badpixelFrameInfo = new Object[5];
							badpixelFrameInfo[0] = (File) frames[p][2];
							badpixelFrameInfo[1] = (String) frames[p][16];
							badpixelFrameInfo[2] = (String) frames[p][12];
							xy = (int[]) frames[p][14];
							badpixelFrameInfo[3] = 0;
							badpixelFrameInfo[4] = 0;
							if (xy != null){
								if (xy.length == 2){
									//constrain the x and y offsets to even numbers for CFA frames
									if (badpixelCfa.equals("yes")){
										if ((xy[0] & 1) != 0) xy[0] = xy[0] - 1;
										if ((xy[1] & 1) != 0) xy[1] = xy[1] - 1;
									}
									badpixelFrameInfo[3] = xy[0];
									badpixelFrameInfo[4] = xy[1];
								} else if (xy.length == 4){
									badpixelFrameInfo[3] = xy[2];
									badpixelFrameInfo[4] = xy[3];
								}
							}
							xy = null;
						badpixelFrames.add(badpixelFrameInfo);
						badpixelFrameInfo = null;
					}

				// Last cancel check before the matcher for this light frame starts.
				if (isCancelled()) return null;
				// Receives the four candidate lists plus the light frame's values;
				// frameTypeLabels[0] and darkScaling are passed through unchanged.
				matcher = new MasterCalibrationFrameMatcher(darkFrames, flatFrames, biasFrames, 
						badpixelFrames, frameTemperature, exposure, instrument, 
						x, y,
						(File) results[f][0], talbeVik.TalbeVik.frameTypeLabels[0], darkScaling);
				matcher.execute();
				// Polls every 20 ms until the matcher finishes. An interrupt during sleep, as
				// caused by cancel(true) from propertyChange, cancels this worker, and the check
				// below then cancels the matcher and returns null.
				while (!matcher.isDone()){
					try{
						Thread.sleep(20);
					} catch (InterruptedException ie){
						cancel(true);
					}
					if (isCancelled()){
						matcher.cancel(true);
						matcher = null;
						return null;
					}
				}

				masters = null;
				// Any failure to fetch the result cancels this worker, so the isCancelled check
				// right after it returns null before masters is read.
				try{
					masters = (Object[]) matcher.get();
				} catch(InterruptedException ie){
					cancel(true);
				} catch(ExecutionException ee){
					// An ExecutionException is also shown to the user in an error dialog before
					// the run is cancelled.
					WorkerErrorDialog.showWorkerError(ee, new String("MasterCalibrationFrameMatcher"));
					cancel(true);
				} catch(CancellationException ce){
					cancel(true);
				}
				if (isCancelled()) return null;
				matcher = null;
				pathString = filterString = null; channelsString = sessionsString = null;
				darkFrames = flatFrames = biasFrames = badpixelFrames = null;
				// Copies the eight matcher outputs in order into columns 1 to 8, so masters must
				// have at least eight elements. Following the table above, outputs 0, 2, 4 and 6
				// are the bias, dark, flat and bad pixel map files.
				results[f][1] = masters[0];
				results[f][2] = masters[1];
				results[f][3] = masters[2];
				results[f][4] = masters[3];
				results[f][5] = masters[4];
				results[f][6] = masters[5];
				results[f][7] = masters[6];
				results[f][8] = masters[7];
				masters = null;


				pathString = null;
				xy = null;
				x = y = 0;
				pathString = null;
				filterString = null;
				channelsString = sessionsString = null;
				darkFrames = flatFrames = biasFrames = badpixelFrames = null;

				// Dark scaling stays on for a row only when both a bias (column 1) and a dark
				// (column 3) were found; otherwise column 9 is forced to false.
				if ((results[f][1] != null) && (results[f][3] != null)){
					//enable dark scaling setting for this frame in results
					results[f][9] = darkScaling;
					results[f][10] = null;

					// Column 10 is copied from the previous table's row with the same path only
					// when dark scaling is on both now and in that row. The first path match ends
					// the search, and if nothing matches the column stays null.
					if (previousMasters != null){
						int p = 0;
						for (p = 0; p < previousMasters.length; p++){
							// Paths are compared as File.toString() strings, the same key used for
							// the override lookups.
							if (((File) previousMasters[p][0]).toString().equals(((File) results[f][0]).toString())){
								if ((boolean) results[f][9] && (boolean) previousMasters[p][9]){
									results[f][10] = previousMasters[p][10];
								} else {
									results[f][10] = null;
								}
								break;
							}
						}
					}
				} else {
					//disable dark scaling for this frame in results
					results[f][9] = false;
					results[f][10] = null;
				}



				//construct the verbose output message
				boolean success = false;
				// Builds the report with one line for each master found, in bias, dark, flat, bad
				// pixel order. The bad pixel line comes last and has no line separator. Finding
				// any one master makes the row count as a success.
				pathString = "";
				filterString = "";
				channelsString = sessionsString = null;
				String biasPath = "";
				if (results[f][1] != null){
					success = true;
					biasPath = new String(
							"2) CALIBRATE: frame: " + ((File) results[f][0]).getName() + 
							" MasterBias :" +
							((File) results[f][1]).getName() + 
							System.lineSeparator());
				}
				String flatPath = "";
				if (results[f][5] != null){
					success = true;
					flatPath = new String(
							"2) CALIBRATE: frame: " + ((File) results[f][0]).getName() + 
							" MasterFlat :" +
							((File) results[f][5]).getName() + 
							System.lineSeparator());
				}				
				String badpixelPath = "";
				if (results[f][7] != null){
					success = true;
					badpixelPath = new String(
							"2) CALIBRATE: frame: " + ((File) results[f][0]).getName() + 
							" Bad Pixel Map :" +
							((File) results[f][7]).getName());
				}
				String darkPath = "";
				if (results[f][3] != null){
					success = true;
					darkPath = new String(
							"2) CALIBRATE: frame: " + ((File) results[f][0]).getName() + 
							" MasterDark :" +
							((File) results[f][3]).getName() + 
							System.lineSeparator());
					
					// The scaling notice is added only under the dark line, so it appears only
					// when a dark was found and column 9 is still true.
					if ((boolean) results[f][9]) darkPath += new String("2) CALIBRATE: applying dark frame scaling... " + System.lineSeparator());
				}
				String message = "";
				if (success){
					message = 
							"2) CALIBRATE: MATCH CALIBRATION MASTERS: found calibration masters for light frame: " + 
							((File) results[f][0]).getName() + 
							System.lineSeparator() +
							biasPath +
							darkPath +
							flatPath +
							badpixelPath;
				} else {
					// Used when none of the four masters was found.
					message = new String("2) CALIBRATE: MATCH CALIBRATION MASTERS: DID NOT FIND calibration masters for light frame: " + ((File) results[f][0]).getName());
				}
				biasPath = null;
				darkPath = null;
				flatPath = null;
				badpixelPath = null;
				// The same text goes both to talbeVik.ConsolePanel.writeLine and to this run's
				// console window.
				talbeVik.ConsolePanel.writeLine(message);
				console.sendConsoleMessage("writeLineToConsoleString", 0, 0, message, null, 0, 0);
				message = null;
			} else {
				//not a light frame, don't do anything with this frame
				results[f][1] = null;
				results[f][2] = null;
				results[f][3] = null;
				results[f][4] = null;
				results[f][5] = null;
				results[f][6] = null;
				results[f][7] = null;
				results[f][8] = null;
				results[f][9] = null;
				results[f][10] = null;
			}
			// Maps finished light frames to 5..99: with 4 light frames, after the third the value
			// is 5 + 0.75 * 94 = 75.5, cast to 75, and after the last it is 99. Non-light rows
			// reuse the current count. With no light rows at all, 0.0/0.0 is NaN, the int cast
			// gives 0, and progress stays at 5.
			setProgress(Math.min((int)(5 + (((double) count)/((double) total)*94)),100));
		}



		frames = null;
		overrides = null;
		matcher = null;
		masters = null;

		// Reaches 100 only after every row has been handled.
		setProgress(Math.min(100, 100));
		// Reached only on a full pass with no cancellation; done() stores this table.
		return results;
	}

	/**
	 * Runs after the background work ends. A successful result replaces WorkerPools.frameTable; a
	 * failed or cancelled run only logs an error and leaves the stored results as they were.
	 */
	@Override
	public void done(){
		
		// get() returns what matchMasters returned, or throws CancellationException if the worker
		// was cancelled, which covers every null return above.
		try{ 
			WorkerPools.frameTable = get(); 
			WorkerPools.stopRequested = false;
		} catch (InterruptedException | ExecutionException | CancellationException e){
			WorkerPools.logError(new String("2) CALIBRATE: MATCH CALIBRATION MASTERS:"));
		}
		
		// Drops the old table now that the new one, if any, has been stored.
		previousMasters = null;
		// The FrameDetailsUpdater is submitted after both success and failure, and it is
		// registered as its own property listener.
		FrameDetailsUpdater updater = new FrameDetailsUpdater(false, null, null, false, false, false, true, true, null, null);
		updater.addPropertyChangeListener(updater);
		WorkerPools.executor.submit(updater);
		
		WorkerPools.logLine(new String("2) CALIBRATE: MATCH CALIBRATION MASTERS: finished"));
		// Stops and releases the console window opened in the constructor.
		console.stop();
		console = null;
	}

	/**
	 * Runs on SwingWorker's worker thread after execute(); its return value is what get() returns
	 * in done().
	 */
	@Override
	protected Object[][] doInBackground() {
		return matchMasters();
	}
	
}
