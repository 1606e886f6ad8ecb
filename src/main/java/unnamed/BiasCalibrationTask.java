/*
 * Builds master bias frames on a background SwingWorker thread. Once the parent CalibrationPanel
 * signals readiness, calibrate reads the checked bias rows from WorkerPools.frameRows and joins
 * each with its channel and session names from WorkerPools.sessionTable. It then sorts them into
 * groups that share ISO/gain, canvas size and any assigned channels and sessions. For each group
 * it loads the frames, stacks them with an ImageIntegrator, analyses the stack with a
 * NoiseEstimateWorker and saves it with FrameSaver, each on a WorkerPools executor and polled
 * every 100 ms so cancel requests and free disk space are checked. done then submits a
 * FrameDetailsUpdater for each saved file, and the panel flags biasSkipped and darkEnabledFlag
 * coordinate this task with the dark and flat tasks.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

// Creates the MasterBias frame(s)
class BiasCalibrationTask extends SwingWorker implements PropertyChangeListener {

  /**
   * Integration algorithm key; passed to ImageIntegrator and matched against
   * TalbeVik.algorithmKeys to pick the short label used in the file name.
   */
  private String algorithm;
  /**
   * Rejection mode code; passed to the integrator and looked up in TalbeVik.rejectionMethodCodes
   * to build the mode part of the file name.
   */
  private String stackMode; 
  /**
   * Low rejection value; passed to the integrator and written into the file name for every
   * rejection mode except the first code.
   */
  private int lowReject;
  /**
   * High rejection value; used like lowReject, so a double such as 3.0 appears as "3.0" in the
   * file name.
   */
  private double highReject;
  /**
   * When true, the integrator builds a rejection map, the disk estimate adds its pixel count, and
   * a second "-rm" file is saved for each group.
   */
  private boolean useRejectionMap;
  /**
   * Shared panel whose flags and counters (calibrated, darkSkipped, pendingCount, progressStep,
   * thresholdValue) are read and written from this worker thread.
   */
  final CalibrationPanel parent;

  /**
   * Clears biasSkipped and darkEnabledFlag on the panel. done sets darkEnabledFlag back to true,
   * so it stays false from construction until this task ends in any way.
   */
  public BiasCalibrationTask(CalibrationPanel p, String algorithm, String stackMode, int lowReject, double highReject, boolean useRejectionMap) {

    this.parent = p;
    this.algorithm = algorithm;
    this.stackMode = stackMode;
    this.lowReject = lowReject;
    this.highReject = highReject;
    this.useRejectionMap = useRejectionMap;
    parent.biasSkipped = false;
    parent.darkEnabledFlag = false;

  }

  /**
   * Handles "progress" events, such as those fired by setProgress in calibrate, by copying the
   * value to the shared monitor as a bar value and a "Completed N%" line. A cancel request on the
   * monitor cancels this worker; a finished worker needs no action.
   */
  @Override
  public void propertyChange(final PropertyChangeEvent event) {
    if ("progress" == event.getPropertyName()) {
       // The new value of a SwingWorker progress event is an Integer from 0 to 100.
       final int progress = (Integer) event.getNewValue();
       ProgressDialog.progressMonitor.setValue(progress);
       final String progressMessage = String.format("Completed %d%% \n", progress);
       ProgressDialog.progressMonitor.appendText(progressMessage);
       final Object test = null;
       if (ProgressDialog.progressMonitor.isCancelRequested() || isDone()) {
          // Only a cancel request acts here. cancel(true) interrupts the worker thread, so a sleep
          // in calibrate ends and calibrate returns null.
          if (ProgressDialog.progressMonitor.isCancelRequested()) this.cancel(true);
          else if (isDone()) {
             //do nothing
          }
       } //end if progressMonitor
    }
 }

  // MasterBias creation by ImageIntegrator
  protected Object [] calibrate() {
     // Three waits run before any table is touched: the panel must report calibrated, then
     // darkSkipped, then loading must be complete with no active WorkerPools task. An interrupt
     // during any wait, as cancel(true) causes, returns null.
     while (!parent.calibrated){
        try { Thread.sleep(100); } catch (InterruptedException ignore) {
           return null;
        }
     }

     ProgressDialog.progressMonitor.appendLine("2) CALIBRATE: Creating master bias frame(s)...");
     if (this.isCancelled() ) return null;
     // pendingCount is raised before the first setProgress so that (pendingCount-1)*progressStep
     // offsets this task's bar past the steps of tasks counted before it.
     parent.pendingCount++;
     // Progress is (fraction of this step plus earlier steps) times 90, capped at 100 because
     // setProgress accepts only 0 to 100. For example, progressStep 0.5 and pendingCount 2 give
     // (0.005 + 0.5) * 90 = 45.45, so the bar shows 45.
     setProgress ( Math.min( (int) ( ( (0+(parent.progressStep*0.01)) + ((parent.pendingCount-1)*parent.progressStep) )*90), 100) );
     while (!parent.darkSkipped){
        try { Thread.sleep(100); } catch (InterruptedException ignore) {
           return null;
        }
     }
     // Waiting for loadingComplete and an activeTasks count of zero keeps the frame and session
     // tables read next from being still in the middle of filling.
     while ((!WorkerPools.loadingComplete) || (WorkerPools.activeTasks.get() != 0)) {
        try { Thread.sleep(100); } catch (InterruptedException ignore) {
           return null;
        }
     }
     // Rows of fc use column 0 for the checked flag, 1 frame type, 2 source File, 3 ISO/gain, 4
     // exposure, 12 type, 14 canvas size, 15 flat/Bayer value and 16 original name.
     final Object[][] fc = MatrixOperations.copyObjects2D(WorkerPools.frameRows);
     // Rows of bc use column 0 for the File, 1 for the channel names and 2 for the session names.
     final Object[][] bc = MatrixOperations.copyObjects2D(WorkerPools.sessionTable);

     // Determine number of files in current loading table marked bias 
     int arrayLen = 0;
     // This first pass only counts checked rows whose type starts with TalbeVik.frameTypes[3], so
     // sas can be sized exactly. The filling pass below must use the same test or sas will
     // overflow or keep null rows.
     for (int n=0; n < fc.length; n++) {
        if ( ((String)fc[n][1]).startsWith(TalbeVik.frameTypes[3]) ) {
           Boolean isChecked = (Boolean)fc[n][0];
           // Column 0 is unboxed here, so each matching row needs a non-null Boolean in it.
           if (isChecked == true) {
              arrayLen++;
              if (this.isCancelled() ) return null;
           }
        }
     }

     // With no checked bias rows the task returns null. done then submits nothing but still logs
     // completion and updates the panel flags.
     if (arrayLen == 0) return null;       

     // Get the info needed for process from the loading table ..
     if (this.isCancelled() ) return null; 
     setProgress ( Math.min( (int) ( ( (0+(parent.progressStep*0.03)) + ((parent.pendingCount-1)*parent.progressStep) )*90), 100) );

     // Columns of sas: 0 type, 1 file, 2 ISO/gain, 3 exposure, 4 group number, 5 grouped flag, 6
     // type, 7 flat or Bayer value, 8 name, 9 channels, 10 sessions, 11 width, 12 height.
     final Object[][] sas = new Object[arrayLen][13];

     int mdCount = 0;
     int x = 0;
     for (int k=0; k < fc.length; k++) {
        if ( ((String)fc[k][1]).startsWith(TalbeVik.frameTypes[3]) ) {
           final Boolean isChecked = (Boolean)fc[k][0];
           if (isChecked == true)  {
              sas[x][0] = (String) fc[k][1];                        // typeStr: frame type
              sas[x][1] = (File)   fc[k][2];                        // f:       Source file
              sas[x][2] = ((Double)fc[k][3]).doubleValue();         // biasISO: ISO/gain  
              sas[x][3] = ((Double)fc[k][4]).doubleValue();         // biasExp: EXP in seconds
              // mdCount stays 0, so every row starts in group 0 until the grouping pass numbers
              // groups from 1.
              sas[x][4] = mdCount;                                  // group number
              sas[x][5] = false;                                    // not yet grouped
              sas[x][6] = (String) fc[k][12];                       // biasType
              sas[x][7] = (String) fc[k][15];                       // biasFlat: "yes", "no" or a Bayer pattern
              sas[x][8] = (String) fc[k][16];                       // biasName Original file name

              final int[] oldDim = (int[]) fc[k][14];               // custom canvas size
              sas[x][11] = 0;                                       // default width
              sas[x][12] = 0;                                       // default height
              // A missing canvas size keeps width and height at 0, so such frames group together
              // and show as "0x0" in names. A two-entry array gives the size from indices 0 and 1
              // and a four-entry array from indices 2 and 3; any other length keeps 0.
              if (oldDim != null) {
                 if (oldDim.length == 2) {
                    sas[x][11] = oldDim[0];
                    sas[x][12] = oldDim[1];
                 }
                 else if (oldDim.length == 4) {
                    sas[x][11] = oldDim[2]; 
                    sas[x][12] = oldDim[3]; 
                 }
              }

              int[] rs = null;
              // Rows are matched on File.toString of both tables. The first matching session row
              // supplies the channel and session arrays and the scan stops. With no session table
              // or no match, columns 9 and 10 stay null.
              if (bc != null) {
                 final String f = ((File)fc[k][2]).toString();
                 for (int a=0; a < bc.length; a++) {
                    final String p = ((File)bc[a][0]).toString();
                    if (f.equals(p)) {
                       if (bc[a][1] != null) {
                          String [] channelTemp = (String []) bc[a][1];
                          sas[x][9] = channelTemp;                    // Channel frame has been assigned to
                       }
                       if (bc[a][2] != null) {
                          String [] sessionTemp = (String []) bc[a][2];
                          sas[x][10] = sessionTemp;                    // Session frame has been assigned to
                       }
                       rs = null;                                        // line found, break it
                       break;
                    }
                 }
                 rs = null;
              }

              x++;
              if (this.isCancelled() ) return null;
           }
        }
     }

     String [] channelList = null;
     String [] sessionList = null;
     int stackCount = 0; 
     
     // Create and count groups of bias frames based on their ISO, dimensions, channels and sessions
     if (this.isCancelled() ) return null; 
     setProgress ( Math.min( (int) ( ( (0+(parent.progressStep*0.05)) + ((parent.pendingCount-1)*parent.progressStep) )*90), 100) );
     // Each row not yet grouped becomes a leader, takes the next group number and claims every
     // later ungrouped row with equal ISO/gain, width and height. When the leader has channels or
     // sessions, the later row must also share at least one name in each list the leader has, so a
     // row with no list never joins such a leader. Rows that do not match get stackCount+1 as a
     // provisional number until they lead or join a later group.
     for (int l=0; l<sas.length; l++) {
        final Boolean v = (Boolean)sas[l][5];
        if ( ! v.equals(true) ) {
           sas[l][5] = true;
           stackCount = stackCount + 1;
           sas[l][4] = stackCount;
           final double biasISO1 = (Double)sas[l][2];
           final int biasWidth1 = (Integer)sas[l][11];
           final int biasHeight1 = (Integer)sas[l][12];
           // channelList and sessionList are reset for each l, so a frame with no channel list
           // does not keep the list left by the previous group leader.
           channelList = null;
           sessionList = null;
           if (sas[l][9] != null) {
              channelList = (String []) sas[l][9];
           }
           if (sas[l][10] != null) {
              sessionList = (String []) sas[l][10];
           }
           // Records whether any later row failed to match this leader.
           boolean dimChangedHappened = false;
           for (int m=l+1; m < sas.length; m++) {
              if (this.isCancelled() ) return null; 

              // Example with ISO 100, 200, 100, equal sizes and no lists: row 0 leads group 1, row
              // 1 is provisionally 2, and row 2 joins group 1. At l=1, row 1 leads group 2, row 2
              // is already grouped, no mismatch occurs, and the pass stops with stackCount 2.
              if (channelList == null && sessionList == null) {
                 final double biasISO2 = (Double)sas[m][2]; 
                 final int biasWidth2 = (Integer)sas[m][11];
                 final int biasHeight2 = (Integer)sas[m][12];
                 // Already grouped rows pass through the || branch, and the inner check leaves
                 // their group number unchanged.
                 if ( ( (biasISO2 == biasISO1) && (biasWidth2 == biasWidth1) && (biasHeight2 == biasHeight1) ) || (((Boolean)sas[m][5]).equals(true)) ) {
                    if ( sas[m][5].equals(false) ) {
                       sas[m][5] = true;
                       sas[m][4] = stackCount;
                    }
                 }
                 else {
                    sas[m][4] = stackCount+1;
                    dimChangedHappened = true;
                 }
              }
              else {
                 if ( (channelList != null) && (sessionList == null) ) {
                    boolean bothChannelMatch = false;
                    String [] channelTemp2 = null;
                    if (sas[m][9] != null) {
                       channelTemp2 = (String []) sas[m][9];
                       // One shared name between the two channel arrays is enough; the labelled
                       // break leaves both loops at the first hit.
                       mm: for (int jj = 0; jj < channelTemp2.length; jj++){
                          for (int jjj = 0; jjj < channelList.length; jjj++){
                             if (channelTemp2[jj].equals(channelList[jjj])){
                                bothChannelMatch = true;
                                break mm;
                             }
                          }
                       }
                    }
                    double biasISO2 = (Double)sas[m][2]; 
                    int biasWidth2 = (Integer)sas[m][11];
                    int biasHeight2 = (Integer)sas[m][12];
                    // && binds tighter than ||, so this reads as (same ISO, same size and channel
                    // overlap) or already grouped.
                    if ( ( (biasISO2 == biasISO1) && (biasWidth2 == biasWidth1) && (biasHeight2 == biasHeight1) ) && (bothChannelMatch) || (((Boolean)sas[m][5]).equals(true)) ) {
                       if ( sas[m][5].equals(false) ) {
                          sas[m][5] = true;
                          sas[m][4] = stackCount;
                       }
                    }
                    else {
                       sas[m][4] = stackCount + 1;
                       dimChangedHappened = true;
                    }
                 }   
                 else if ( (channelList == null) && (sessionList != null) ) {
                    // Sessions use the same any-shared-name rule as channels.
                    boolean bothSessionMatch = false;
                    String [] sessionTemp2 = null;
                    if (sas[m][10] != null) {
                       sessionTemp2 = (String []) sas[m][10];
                       m: for (int jj = 0; jj < sessionTemp2.length; jj++){
                          for (int jjj = 0; jjj < sessionList.length; jjj++){
                             if (sessionTemp2[jj].equals(sessionList[jjj])){
                                bothSessionMatch = true;
                                break m;
                             }
                          }
                       }
                    }
                    double biasISO2 = (Double)sas[m][2]; 
                    int biasWidth2 = (Integer)sas[m][11];
                    int biasHeight2 = (Integer)sas[m][12];
                    if ( ( (biasISO2 == biasISO1) && (biasWidth2 == biasWidth1) && (biasHeight2 == biasHeight1) ) && (bothSessionMatch) || (((Boolean)sas[m][5]).equals(true)) ) {
                       if ( sas[m][5].equals(false) ) {
                          sas[m][5] = true;
                          sas[m][4] = stackCount;
                       }
                    }
                    else {
                       sas[m][4] = stackCount + 1;
                       dimChangedHappened = true;
                    }
                 }
                 else if ( (channelList != null) && (sessionList != null) ) {
                    // With both lists on the leader, a later row must overlap in channels and in
                    // sessions as well as match ISO and size.
                    boolean bothChannelMatch = false;
                    String [] channelTemp2 = null;
                    if (sas[m][9] != null) {
                       channelTemp2 = (String []) sas[m][9];
                       m: for (int jj = 0; jj < channelTemp2.length; jj++){
                          for (int jjj = 0; jjj < channelList.length; jjj++){
                             if (channelTemp2[jj].equals(channelList[jjj])){
                                bothChannelMatch = true;
                                break m;
                             }
                          }
                       }
                    }
                    boolean bothSessionMatch = false;
                    String [] sessionTemp2 = null;
                    if (sas[m][10] != null) {
                       sessionTemp2 = (String []) sas[m][10];
                       m: for (int jj = 0; jj < sessionTemp2.length; jj++){
                          for (int jjj = 0; jjj < sessionList.length; jjj++){
                             if (sessionTemp2[jj].equals(sessionList[jjj])){
                                bothSessionMatch = true;
                                break m;
                             }
                          }
                       }
                    }
                    double biasISO2 = (Double)sas[m][2]; 
                    int biasWidth2 = (Integer)sas[m][11];
                    int biasHeight2 = (Integer)sas[m][12];
                    if ( ( (biasISO2 == biasISO1) && (biasWidth2 == biasWidth1) && (biasHeight2 == biasHeight1) ) && (bothSessionMatch) && (bothChannelMatch) || (((Boolean)sas[m][5]).equals(true)) ) {
                       if ( sas[m][5].equals(false) ) {
                          sas[m][5] = true;
                          sas[m][4] = stackCount;
                       }
                    }
                    else {
                       sas[m][4] = stackCount + 1;
                       dimChangedHappened = true;
                    }
                 }
              }
           } // end m loop
           // No mismatch means every later row is now grouped, and every earlier row was grouped
           // as a leader or member, so no further leader can arise.
           if (!dimChangedHappened) break;
        } // end if
        if (this.isCancelled() ) return null; 
     } //end l loop

     if (this.isCancelled() ) return null;
     // With grouping done, the bar reaches 10% of this task's step.
     setProgress ( Math.min( (int) ( ( (0+(parent.progressStep*0.1)) + ((parent.pendingCount-1)*parent.progressStep) )*90), 100) );
     
     Object[] stackResults = null;

     String msg1 = "2) CALIBRATE: will create "+ stackCount +" MasterBias frames...";
     ConsolePanel.writeLine(msg1);
     ProgressDialog.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, msg1, null, 0, 0);
     String barMessage = null;
     
     // One MasterBias per group
     int[] cfa = null;
     // Four slots per group: the saved master file, the channel list, the session list and the
     // rejection map file, which stays null when no map is saved. done reads them in this layout.
     Object[] outgoing = new Object[4 * stackCount];
     if (this.isCancelled() ) return null; 
     // sas has at least one row here, so stackCount is at least 1 and each group's share of the
     // integration bar is finite; with 4 groups it is 0.25.
     double cancelFactor = 1f / stackCount;
     for (int q=1; q <= stackCount; q++) {
        cfa = null;
        double tempISO = 0;
        String tempType = "";
        double tempExp = 0;
        String tempflat = "";
        String temppattern = "";
        double temp2ISO = (double)q;
        String temp2flat = "";
        String temp2pattern = "";
        String temp2type = "";
        channelList = null;
        sessionList = null;
        int tempDimWidth = 0;
        int tempDimHeight = 0;

        int batch = 0;
        // Each row of group q overwrites the temp values, so the last row supplies the exposure,
        // type, flat/pattern, lists and size used for naming and saving. ISO and size are equal
        // across the group because every member matched its leader.
        for (int n=0; n < sas.length; n++) {
           if (this.isCancelled() ) return null; 
           if (((Integer)sas[n][4]).intValue() == q) {
              batch = batch+1;
              tempISO = (Double)sas[n][2];
              tempType = (String)sas[n][6];
              tempExp = (Double)sas[n][3];
              tempflat = (String)sas[n][7];
              // A flat value other than "no" or "yes" is a Bayer pattern: it moves to temppattern
              // and tempflat becomes "yes".
              if ( (!tempflat.equals("no")) && (!tempflat.equals("yes")) ) {
                 temppattern = tempflat;
                 tempflat = "yes";
              }
              // When force CFA is ticked, the selected CFA pattern overrides the per-frame
              // value. The first entry of bayerPatterns maps to RGGB.
              if (parent.useBiasFrames) {
                 tempflat = "yes";
                 temppattern = parent.frameSelection;
                 if (temppattern.equals(TalbeVik.bayerPatterns[0])) temppattern = "RGGB";
              }
              channelList = (String [])sas[n][9];
              sessionList = (String [])sas[n][10];
              tempDimWidth = (Integer)sas[n][11];
              tempDimHeight = (Integer)sas[n][12];
           }
        }
        
        String channelString = "";
        if (channelList != null) {
           channelString = " channel:";
           for (int z=0; z < channelList.length; z++) {
              channelString = channelString + " " + channelList[z];
           }
        }
        String sessionString = "";
        if (sessionList != null) {
           sessionString = " session:";
           for (int z=0; z < sessionList.length; z++) {
              sessionString = sessionString + " " + sessionList[z];
           }
        }
        temp2ISO = tempISO;
        temp2flat = tempflat;
        temp2pattern = temppattern;
        temp2type = tempType;

        // Names are joined with underscores. For example, channels {"L","R"} and sessions {"s1"}
        // give stackPostfix "-L_R-s1", which tags the log lines, the integrator and the file name.
        String channelPostfix = null;
        if (channelList != null) {
           for (int z=0; z < channelList.length; z++) {
              if (z == 0){
                 channelPostfix = channelList[z];
              }
              else {
                 channelPostfix = channelPostfix + "_" + channelList[z];
              }
           }
        }
        String sessionPostfix = null;
        if (sessionList != null) {
           for (int z=0; z < sessionList.length; z++) {
              if (z == 0){
                 sessionPostfix = sessionList[z];
              }
              else {
                 sessionPostfix = sessionPostfix + "_" + sessionList[z];
              }
           }
        }
        String stackPostfix = "";
        if ((channelPostfix == null) && (sessionPostfix == null)) stackPostfix = "";
        else if ((channelPostfix != null) && (sessionPostfix == null)) stackPostfix = "-" + channelPostfix;
        else if ((channelPostfix == null) && (sessionPostfix != null)) stackPostfix = "-" + sessionPostfix;
        else stackPostfix = "-" + channelPostfix + "-" + sessionPostfix;

        // For example "4000x3000", or "0x0" when no canvas size was recorded.
        String canvasDim = Integer.toString(tempDimWidth) + "x" + Integer.toString(tempDimHeight);

        msg1 = "2) CALIBRATE: creating MasterBias, ISO/gain: "+temp2ISO+" DIM: " + canvasDim + stackPostfix;
        ProgressDialog.progressMonitor.appendLine(msg1);
        ConsolePanel.writeLine(msg1);
        ProgressDialog.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, msg1, null, 0, 0);
        String fileDirName = null; 
        int tempCount = batch;   
        // A group with no frames only gets a warning dialog; its outgoing slots stay null.
        if (batch < 1) {
           JOptionPane.showMessageDialog(TalbeVik.mainFrame, "Please supply more than 0 frame for stacking", "We will not stack zero frame...", JOptionPane.WARNING_MESSAGE);
        } 
        else {
           // Load a batch of the same ISO and different exposure bias frame(s)
           GeneralImageLoader[] biCo = new GeneralImageLoader[tempCount];
           int y = 0;
           // One loader is made per group row, in sas order, each with the group's pattern and the
           // panel's useBiasFrames setting. y ends equal to batch and becomes the sub count in the
           // file name.
           for (int p=0; p < sas.length; p++) {
              if (((Integer)sas[p][4]).intValue() == q) {
                 if (this.isCancelled() ) return null; 
                 String name = (String)sas[p][8];
                 biCo[y] = new GeneralImageLoader(name, "rawLinearImage", false, (File)sas[p][1],  1.0,  1.0,  1.0, false, CalibrationPanel.calibrationLabel, temppattern, parent.useBiasFrames, false, false, null, null, false, null, null, false, null, null, false, null, null, false, (Object [][][])null, 0, CalibrationPanel.emptyArgs, CalibrationPanel.optionTitle, CalibrationPanel.optionMessage, false, false, false, 1.0,  1.0, null, false, WorkerPools.compositionPolicy, null, null, null, "getComposition", false, 0.0, TalbeVik.frameTypes[3], false, null, false );
                 y++;
              }              
           }

           ImageIntegrator intTask = new ImageIntegrator(biCo, false, null, algorithm, parent.useHotPixels,     lowReject,     highReject,   "none", TalbeVik.frameTypes[3], stackMode, null, false, useRejectionMap, false, false, false, -1, null, 0, stackPostfix, false, null, false, null );
           // The integrator is registered as a listener on itself and then run on
           // integrationExecutor; this thread only polls it.
           intTask.addPropertyChangeListener(intTask);
           WorkerPools.integrationExecutor.submit(intTask);   
           // thresholdValue is cleared for each group so the space figure shown refers to the
           // current stack.
           parent.thresholdValue = 0.0;
           while (!intTask.isDone()) {
              // The space estimate runs once the integrator reports frame details: frame size
              // times frame count, plus pixel count times frame count when a rejection map is
              // built. For example, 0.1 GB frames times 20 is 2 GB; adding 0.05 times 20 gives 3
              // GB, which must stay under free space minus a 2 GB margin.
              if ( (intTask.frameDetailsReady) && (!intTask.finished) ) {
                   double tempVal1 = intTask.getFrameSizeGb() * biCo.length;
                   double tempVal2 = 0.0;
                   if (useRejectionMap) tempVal2 = (intTask.getPixelCountGb() * biCo.length);
                   parent.thresholdValue = tempVal1 + tempVal2;
                   if ( (TalbeVik.freeSpaceGb - 2) < parent.thresholdValue) {
                     intTask.cancel(true); 
                     JTextArea infoMessage = new JTextArea();
                     infoMessage.setEditable(false);
                     infoMessage.setFont(TalbeVik.consoleFont);
                     infoMessage.setBackground(Color.DARK_GRAY);
                     infoMessage.setForeground(new Color(204, 255, 255));
                     infoMessage.append( System.lineSeparator() );
                     infoMessage.append( "There isn't enough free space on this harddisk partition" );    
                     infoMessage.append( System.lineSeparator() );
                     infoMessage.append( "for APP to perform it's task." );    
                     infoMessage.append( System.lineSeparator() ); infoMessage.append( System.lineSeparator() );
                     infoMessage.append( "Please make room on your harddrive or" ); 
                     infoMessage.append( System.lineSeparator() ); infoMessage.append( System.lineSeparator() );
                     infoMessage.append( "choose another harddisk partition with enough free space" );  
                     infoMessage.append( System.lineSeparator() ); infoMessage.append( System.lineSeparator() );
                     infoMessage.append( "                      free space left in GBs: " + TalbeVik.freeSpaceFormat.format(TalbeVik.freeSpaceGb) );   
                     infoMessage.append( System.lineSeparator() );
                     infoMessage.append( "harddisk space required for this task in GBs: " + TalbeVik.freeSpaceFormat.format(parent.thresholdValue) );     
                     infoMessage.append( System.lineSeparator() ); infoMessage.append( System.lineSeparator() );
                     JOptionPane.showMessageDialog(TalbeVik.mainFrame, infoMessage, "Not enough free harddisk space", JOptionPane.WARNING_MESSAGE, TalbeVik.warningIcon); 
                     // Both the integrator and this task are cancelled, so the check at the bottom
                     // of the loop cleans up and returns null.
                     this.cancel(true);
                  }
                  else {
                     // Setting finished stops the estimate from repeating for this integrator;
                     // StackSpaceNotifier is queued on the event thread.
                     intTask.finished = true;
                     SwingUtilities.invokeLater(new StackSpaceNotifier(this));
                                     
                  }
              } 
              // Integrator progress (0 to 100) is scaled to this group's share, and accum maps it
              // into the 10 to 90% band of this task's step via (10 + (barValue + (q-1)*share*100)
              // * 0.8) / 100. For example, with 2 groups, q=2 and the integrator at 50: 25 + 50 =
              // 75, times 0.8 is 60, plus 10 gives 0.7 of the step.
              double barValue = intTask.getProgress() * cancelFactor;
              int accum = Math.min( (int) ( ( (10 + (barValue + ( (q-1) * (cancelFactor*100) ) ) * 0.8 ) /100 * (parent.progressStep) + ((parent.pendingCount-1)*parent.progressStep) )*90), 100) ;
              setProgress ( accum );
              try { Thread.sleep(100L); } catch (InterruptedException ignore) {}
              // check space
              if ( (TalbeVik.freeSpaceGb - 2) < 0.0) {
                 intTask.cancel(true); 
                 JTextArea infoMessage = new JTextArea();
                 infoMessage.setEditable(false);
                 infoMessage.setFont(TalbeVik.consoleFont);
                 infoMessage.setBackground(Color.DARK_GRAY);
                 infoMessage.setForeground(new Color(204, 255, 255));
                 infoMessage.append( System.lineSeparator() );
                 infoMessage.append( "There isn't enough free space on this harddisk partition" );    
                 infoMessage.append( System.lineSeparator() );
                 infoMessage.append( "for APP to perform it's task." );    
                 infoMessage.append( System.lineSeparator() ); infoMessage.append( System.lineSeparator() );
                 infoMessage.append( "Please make room on your harddrive or" ); 
                 infoMessage.append( System.lineSeparator() ); infoMessage.append( System.lineSeparator() );
                 infoMessage.append( "choose another harddisk partition with enough free space" );  
                 infoMessage.append( System.lineSeparator() ); infoMessage.append( System.lineSeparator() );
                 infoMessage.append( "                      free space left in GBs: " + TalbeVik.freeSpaceFormat.format(TalbeVik.freeSpaceGb) );   
                 infoMessage.append( System.lineSeparator() );
                 infoMessage.append( "harddisk space required for this task in GBs: " + TalbeVik.freeSpaceFormat.format(parent.thresholdValue) );     
                 infoMessage.append( System.lineSeparator() ); infoMessage.append( System.lineSeparator() );
                 JOptionPane.showMessageDialog(TalbeVik.mainFrame, infoMessage, "Not enough free harddisk space", JOptionPane.WARNING_MESSAGE, TalbeVik.warningIcon); 
                 this.cancel(true);
              } 
              if ( ProgressDialog.progressMonitor.isCancelRequested() ) this.cancel(true);

              // On cancel, the integrator is cancelled and unhooked from itself before returning
              // null.
              if (this.isCancelled() ) {
                 intTask.cancel(true);
                 intTask.removePropertyChangeListener(intTask);
                 intTask = null;
                 return null;
              }
           } // end while

           if (this.isCancelled() ) {
              return null;
           }

           // Failure or cancellation of the integrator, or a null result, cancels this task, so
           // the check below returns null.
           try             { stackResults = (Object[]) intTask.get();                                       } 
           catch (InterruptedException ignore) { this.cancel(true);                                         }
           catch (ExecutionException e) {
              WorkerErrorDialog.showWorkerError(e, new String("Integrator"));
              this.cancel(true);
           } 
           catch (CancellationException e) { this.cancel(true);                         }

           intTask = null;
           if (stackResults == null) this.cancel(true);

           if (this.isCancelled() ) {
              return null;
           }

           String msg2 = "2) CALIBRATE: analysing MasterBias...";
           ConsolePanel.writeLine(msg2);
           ProgressDialog.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, msg2, null, 0, 0);
           // The analysis takes the stack plus the group's flat flag and pattern; it runs on
           // analysisExecutor and is polled like the integrator.
           NoiseEstimateWorker stackAnalWork = new NoiseEstimateWorker(stackResults,     temp2flat, temp2pattern );
           WorkerPools.analysisExecutor.submit(stackAnalWork);
           // Wait, honouring cancel requests
           while (!stackAnalWork.isDone()) {
              try { Thread.sleep(100); } catch (InterruptedException ignore) {}
              if ( ProgressDialog.progressMonitor.isCancelRequested() ) this.cancel(true);

              if (this.isCancelled() ) {
                 stackAnalWork.cancel(true);
                 stackAnalWork = null;
                 return null;
              }
           }

           Object[][] fitsD = null;

           try             { fitsD = (Object[][]) stackAnalWork.get();                                       } 
           catch (InterruptedException ignore) { this.cancel(true);                                         }
           catch (ExecutionException e) {
              WorkerErrorDialog.showWorkerError(e, new String("MasterBiasDarkFrameAnalyser"));
              this.cancel(true);
           } 
           catch (CancellationException e) { this.cancel(true);                         }

           stackAnalWork = null;
           // fitsD is handed to the master's FrameSaver below, so the count set here travels with
           // the saved file.
           fitsD[0][5] = tempCount; // number of frames stacked

           if (this.isCancelled() ) {
              return null;
           }

           // Mode label: "NR" when stackMode matches no code, the bare label for the first code,
           // and otherwise the label, low and high joined by underscores, e.g. label_2_3.0 for low
           // 2 and high 3.0.
           String shortMode = "NR";
           for (int q1 =0; q1 < TalbeVik.rejectionMethodCodes.length; q1++) {
              if (stackMode.equals(TalbeVik.rejectionMethodCodes[q1])) {
                 if (q1 == 0) shortMode = TalbeVik.rejectionMethodLabels[q1];
                 else    shortMode = TalbeVik.rejectionMethodLabels[q1] + "_" + lowReject + "_" + highReject;
              }
           }
           // An algorithm key with no match leaves shortAlgorithm null, which string concatenation
           // writes as "null".
           String shortAlgorithm = null;
           for (int q1 =0; q1 < TalbeVik.algorithmKeys.length; q1++) {
              if (algorithm.equals(TalbeVik.algorithmKeys[q1]))  shortAlgorithm = TalbeVik.algorithmLabels[q1];
           }

           // Rounds the exposure to six decimals, e.g. 0.0012345678 becomes 0.001235.
           double varRound2Exp = Math.round(tempExp*1E06)/1E06;
           // For example, ISO 100.0, exposure 0.001, 20 frames, canvas 0x0 and postfix "-L" give
           // "MB-ISO_gain_100.0-exp_0.001s-20subs-" followed by the type, "0x0", the mode, the
           // algorithm and "-L".
           fileDirName = "MB-ISO_gain_" + temp2ISO + "-exp_" + varRound2Exp + "s-" + y + "subs-" + temp2type + "-" + canvasDim + "-" + shortMode + "-" + shortAlgorithm + stackPostfix;
           cfa = null;

           String msg4 = "2) CALIBRATE: saving MasterBias " + fileDirName;
           ConsolePanel.writeLine(msg4);
           ProgressDialog.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, msg4, null, 0, 0);
           // The master is saved as FITS with type frameTypes[9], the group's flat/pattern, ISO,
           // type, rounded exposure, analysis data and channel and session lists, then polled like
           // the other workers.
           FrameSaver fitsOut = new FrameSaver("FITS", 0, null, null, fileDirName, false, stackResults,     TalbeVik.frameTypes[9]  ,  temp2flat, temp2pattern,         null, temp2ISO, temp2type, varRound2Exp,      null,      null,    null,   null, null, null, false, true,         fitsD,        null, null,   null, null, null, channelList, sessionList );
           fitsOut.addPropertyChangeListener(fitsOut);
           WorkerPools.saveExecutor.submit(fitsOut);
           // Wait, honouring cancel requests
           while (!fitsOut.isDone()) {
              try { Thread.sleep(100); } catch (InterruptedException ignore) {}
              if ( ProgressDialog.progressMonitor.isCancelRequested() ) this.cancel(true);

              if (this.isCancelled() ) {
                 fitsOut.cancel(true);
                 fitsOut = null;
                 return null;
              }
           }

           try             { 
              // The saver's result is stored as the group's master file; done casts it to File.
              outgoing[(q-1)*4 + 0] = fitsOut.get();   
              outgoing[(q-1)*4 + 1] = channelList;   
              outgoing[(q-1)*4 + 2] = sessionList;   
           } 
           catch (InterruptedException ignore) { this.cancel(true);                                          }
           catch (ExecutionException e) {
              WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));
              this.cancel(true);
           } 
           catch (CancellationException e) { this.cancel(true);                         }

           fitsOut.clearResults();
           fitsOut.removePropertyChangeListener(fitsOut);
           fitsOut = null;
           if (this.isCancelled() ) {
              return null;
           }

           // save the rejection map
           if (useRejectionMap) {
              // The map is saved after the master's save has finished, under the same name plus
              // "-rm", with type frameTypes[13] and no CFA. Slot 1 of the integrator result is
              // first replaced by the image from createPrimaryByteImage.
              fileDirName = fileDirName + "-rm";
              stackResults[1] = null;
              stackResults[1] = RawImageFactory.createPrimaryByteImage();

              String msg8 = "2) CALIBRATE: saving MasterBias RejectionMap " + fileDirName;
              ConsolePanel.writeLine(msg8);
              ProgressDialog.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, msg8, null, 0, 0);
              FrameSaver fitsRMOut = new FrameSaver("FITS", 0, null, null, fileDirName, false, stackResults,     TalbeVik.frameTypes[13]  ,  "no", "",         null, temp2ISO, temp2type, varRound2Exp,      null,      null,    null,   null, null, null, false, true,         null,        null, null,   null, null, null, channelList, sessionList );
              fitsRMOut.addPropertyChangeListener(fitsRMOut);
              WorkerPools.saveExecutor.submit(fitsRMOut);
              // Wait, honouring cancel requests
              while (!fitsRMOut.isDone()) {
                 try { Thread.sleep(100); } catch (InterruptedException ignore) {}
                 if ( ProgressDialog.progressMonitor.isCancelRequested() ) this.cancel(true);

                 if (this.isCancelled() ) {
                    fitsRMOut.cancel(true);
                    fitsRMOut = null;
                    return null;
                 }
              }

              try {
                 // Slot 3 is filled only here, so it stays null when no map is saved and done
                 // skips it.
                 outgoing[(q-1)*4 + 3] = fitsRMOut.get();   
              } 
              catch (InterruptedException ignore) { this.cancel(true);                                          }
              catch (ExecutionException e) {
                 WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));
                 this.cancel(true);
              } 
              catch (CancellationException e) { this.cancel(true);                         }

              fitsRMOut.clearResults();
              fitsRMOut.removePropertyChangeListener(fitsRMOut);
              fitsRMOut = null;
              if (this.isCancelled() ) {
                 return null;
              }
           }

           // This group's references are dropped before the next group starts.
           stackResults = null;               // dispose results set if any
           fitsD = null;
           cfa = null;
           fitsD = null;
           if (this.isCancelled() ) {
              return null;
           }
        } // end if tempCount >= 1
     } //end q (number of master bias to create) for loop
     // After all groups the bar shows the whole step; for example, progressStep 0.5 and
     // pendingCount 1 give 0.5 * 90 = 45.
     setProgress ( Math.min( (int) ( ( (0+(parent.progressStep*1.0)) + ((parent.pendingCount-1)*parent.progressStep) )*90), 100) );
     return outgoing;
    }
    
  /**
   * done runs on the event thread after calibrate ends. For a result array it submits a
   * FrameDetailsUpdater for each slot-0 master and slot-3 rejection map, each with its group's
   * lists; a null result submits nothing. Cancellation, interruption or an exception re-enables
   * darks, cancels the panel's tasks and resets the "2) CALIBRATE" stage, and an exception also
   * shows an error dialog.
   */
  @Override
  public void done() {
     File[] tF = null;
     try {               
        Object[] outgoingTemp = (Object[])get();
        if (outgoingTemp != null) {
           // Four slots per group, in the layout filled by calibrate.
           int h = outgoingTemp.length/4;
           for (int w=0; w < h; w++) {
              tF = new File[1];
              tF[0] = (File)outgoingTemp[w*4+0];
              String[] channelList = null;
              if (outgoingTemp[w*4+1] != null) channelList = (String [])outgoingTemp[w*4+1];
              String[] sessionList = null;
              if (outgoingTemp[w*4+2] != null) sessionList = (String [])outgoingTemp[w*4+2];
              FrameDetailsUpdater frameM = new FrameDetailsUpdater(false, tF, TalbeVik.frameTypes[9], false, false, false, false, false, channelList, sessionList );      
              frameM.addPropertyChangeListener(frameM);
              WorkerPools.frameDetailsExecutor.submit(frameM);   
              frameM = null;
              if (outgoingTemp[w*4+3] != null) {
                 tF = new File[1];
                 tF[0] = (File)outgoingTemp[w*4+3];
                 FrameDetailsUpdater rMapM = new FrameDetailsUpdater(false, tF, TalbeVik.frameTypes[13], false, false, false, false, false, channelList, sessionList );      
                 rMapM.addPropertyChangeListener(rMapM);
                 WorkerPools.frameDetailsExecutor.submit(rMapM);   
                 rMapM = null;
              }
              channelList = null;
              sessionList = null;
           }
        }
     } catch (InterruptedException ignore) { 
        // Reached when get is interrupted; darks are enabled before the panel's tasks are
        // cancelled and the stage is reset.
        parent.darkEnabledFlag = true;
        parent.cancelTasks();
        WorkerPools.resetStage(new String("2) CALIBRATE"));
     }
     catch (ExecutionException e) {
        parent.darkEnabledFlag = true;
        parent.cancelTasks();
        WorkerErrorDialog.showWorkerError(e, new String("CreateMasterBiasTask"));
        WorkerPools.resetStage(new String("2) CALIBRATE"));
     } catch (CancellationException e) { 
        parent.darkEnabledFlag = true;
        parent.cancelTasks();
        WorkerPools.resetStage(new String("2) CALIBRATE"));
     }
     // Log MasterBias creation
     String msg9 = "2) CALIBRATE: MasterBias creation is finished";
     ConsolePanel.writeLine(msg9);
     if (ProgressDialog.progressMonitor != null) 
        ProgressDialog.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, msg9, null, 0, 0);

     // biasSkipped is set only when no dark, dark-flat or flat task exists; darkEnabledFlag is
     // restored on every path.
     if ((parent.darkTask == null) && (parent.darkFlatTask == null) && (parent.flatTask == null)) parent.biasSkipped = true;
     parent.darkEnabledFlag = true;
  }

  /**
   * Runs calibrate on the worker thread; its array or null is what get returns in done.
   */
  @Override
  protected Object doInBackground() {
     return calibrate();
  }

}
