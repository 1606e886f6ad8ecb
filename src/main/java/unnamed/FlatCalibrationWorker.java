/*
 * Builds master flat frames, cold pixel maps, or both, from the selected flat frames on a
 * SwingWorker thread. calibrate first waits on flags of the shared CalibrationPanel and on
 * WorkerPools, then copies the frame and session tables and groups the flats by ISO/gain, frame
 * size and shared channels or sessions. For each group it matches bias, dark and bad pixel
 * masters, builds one GeneralImageLoader per flat and integrates them, either directly or after
 * medianAnalysis-based normalization through a MemoryFileMapper. The integrated flat then feeds a
 * bad pixel map creator, a blur or a fitted vignette model, and FrameSaver. The saved files travel
 * in the returned array to done, which registers them, closes a mapping left open and sets
 * calibrator.biasSkipped; helper workers are polled in sleep loops that also watch for
 * cancellation.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * The background result is an Object array with four slots per master flat: saved master file,
 * channel list, session list and rejection map file. It is null when nothing is to be registered.
 * The class also listens to property changes so it can pass its own progress on to the shared
 * progress monitor.
 */
class FlatCalibrationWorker extends SwingWorker implements PropertyChangeListener {

    /**
     * Selects the work to do. It is compared with CalibrationPanel.onlyFlatMode, onlyColdPixelMode
     * and bothFlatModes to decide whether the integrated flat yields a bad pixel map, a saved
     * master flat, or both.
     */
    private String frameType;
    /**
     * Passed to every ImageNormalizer and to the integrator. It is also matched against
     * TalbeVik.combineMethodCodes to find the label that goes into the saved file name.
     */
    private String filterName;
    /**
     * Rejection method handed to the integrator. It is also looked up in
     * TalbeVik.rejectionMethodNames to build the rejection tag of the master flat's file name.
     */
    private String denoiseMethod;
    /**
     * passes and threshold go to the integrator and, for any rejection method but the first one
     * listed, into the rejection tag. For example, passes 3 and threshold 2.5 add the suffix
     * _3_2.5.
     */
    private int passes;
    private double threshold;
    /**
     * When true, the integrator is told to keep a rejection map, the direct branch's disk estimate
     * adds its size, and a rejection map file is saved next to each master flat.
     */
    private boolean saveRejectionMap;
    /**
     * Copied from calibrator.inputFolder in the constructor. The value TalbeVik.flatBlurMethods[6]
     * selects the fitted model. Any other value picks a blur index and file name tag from
     * flatBlurMethods 0 to 5.
     */
    private String blurMethod;
    /**
     * Shared panel state. It holds the flags this worker waits on, the progress step and pending
     * count, options such as useBiasFrames and coldPixelsEnabled, the frame list that receives bad
     * pixel maps, and biasSkipped, which this worker clears and sets.
     */
    final CalibrationPanel calibrator;
    /**
     * Copied from calibrator.outputFolder in the constructor. TalbeVik.normalizationModes[0] makes
     * the flats integrate straight from their loaders. Any other value sends them through the file
     * mapping normalization and is handed to each ImageNormalizer.
     */
    private String integrationMode;
    /**
     * Disk-backed store of the flats being normalized, one slot per flat. It is kept as a field so
     * that done() can close it when calibrate returns early and leaves it open.
     */
    private MemoryFileMapper fileMapping;

    /**
     * Stores the options and reads the blur and integration settings from the calibrator once, at
     * construction. Later changes to those calibrator fields therefore do not reach this worker.
     */
    public FlatCalibrationWorker(CalibrationPanel calibrator, String frameType, String filterName, String denoiseMethod, int passes,
            double threshold, boolean saveRejectionMap) {
        this.calibrator = calibrator;
        this.frameType = frameType;
        this.filterName = filterName;
        this.denoiseMethod = denoiseMethod;
        this.passes = passes;
        this.threshold = threshold;
        this.saveRejectionMap = saveRejectionMap;
        blurMethod = calibrator.inputFolder;
        integrationMode = calibrator.outputFolder;

        // biasSkipped stays false from here until done() sets it back to true, which happens on
        // every way this worker ends. It is therefore false while this worker is unfinished.
        calibrator.biasSkipped = false;
    }

    // Invoked when task's progress property changes.
    @Override
    public void propertyChange(PropertyChangeEvent evt) {

        // Only progress events are handled. The new value, 0 to 100, goes to the progress bar and
        // to the monitor's log as a completion line; for example, 42 gives "Completed 42%".
        if ("progress" == evt.getPropertyName()) {

            int progress = (Integer) evt.getNewValue();

            // set progress-string to percent value
            IntegrationPanel.progressMonitor.setProgressValue(progress);

            String messageString = String.format("Completed %d%% \n", Integer.valueOf(progress));
            IntegrationPanel.progressMonitor.appendLine(messageString);

            // A cancel request on the monitor becomes cancel(true) on this worker here. The
            // isCancelled checks spread through calibrate then see it and return null.
            if (IntegrationPanel.progressMonitor.isCancelRequested() || isDone()) {
                if (IntegrationPanel.progressMonitor.isCancelRequested()) {

                    // Cancel button clicked
                    cancel(true);

                } else if (isDone()) {

                    // all tasks have been completed
                }
            }

        }

    }

    /**
     * Does the whole background job and returns the info array that done() registers. It returns
     * null when there is no selected flat, when a wait is interrupted, when the worker is
     * cancelled, or in cold-pixel-only mode. The steps run strictly in order: waits, grouping,
     * then per group matching, loading, optional normalization, integration, bad pixel map and
     * master flat save.
     */
    protected Object[] calibrate() {

        // wait until the calibrator is ready
        while (!calibrator.calibrated) {

            // calibrated is set elsewhere; this loop only polls it every 100 ms. An interrupt
            // during the sleep ends the job with null instead of waiting on.
            try {

                Thread.sleep(100L);

            } catch (InterruptedException ignore) {

                return null;
            }

        }

        // set activity label content to current task.
        if (frameType.equals(CalibrationPanel.onlyFlatMode)) {

            // The status text depends only on frameType. A mode that matches none of the three
            // constants shows no status, but the job still runs.
            IntegrationPanel.progressMonitor.showStatus("2) CALIBRATE: Creating master flat frame(s)...");

        } else if (frameType.equals(CalibrationPanel.onlyColdPixelMode)) {

            IntegrationPanel.progressMonitor.showStatus("2) CALIBRATE: Collecting cold pixels from flats");

        } else if (frameType.equals(CalibrationPanel.bothFlatModes)) {

            IntegrationPanel.progressMonitor.showStatus(
                    "2) CALIBRATE: Collecting cold pixels from flats & creating master flat frame(s)...");

        }

        // Checked before pendingCount is raised, so a worker cancelled this early leaves the
        // shared count unchanged.
        if (this.isCancelled()) {

            return null;

        }

        // pendingCount counts the calibration workers started so far. This worker's progress is
        // offset by (pendingCount - 1) progress steps, so each stage fills its own share of the
        // bar. Example: progressStep 0.25 and pendingCount 2 give (0.0025 + 0.25) * 90 = 22.7,
        // shown as 22; at fraction 1.0 the same formula gives 45.
        calibrator.pendingCount++;

        // this worker only accounts for 90 % of the whole progress
        this.setProgress(Math.min(
                (int) ((0.01 * calibrator.progressStep + (calibrator.pendingCount - 1.0) * calibrator.progressStep) * 90.0),
                100));

        // wait for the preceding calibration stages
        while (!calibrator.darkSkipped) {

            // Waits for calibrator.darkSkipped before moving on, polling every 100 ms. An
            // interrupt ends the job with null, as in every wait of this method.
            try {

                Thread.sleep(100L);

            } catch (InterruptedException ignore) {

                return null;
            }

        }

        // All three flags, coldPixelEnabledFlag, flatEnabledFlag and darkEnabledFlag, must be true
        // at the same poll. The loop keeps waiting while any one of them is false.
        while (!calibrator.coldPixelEnabledFlag || !calibrator.flatEnabledFlag || !calibrator.darkEnabledFlag) {

            try {

                Thread.sleep(100L);

            } catch (InterruptedException ignore) {

                return null;
            }

        }

        // wait till all running tasks of the worker pools have finished
        while (!WorkerPools.ready || WorkerPools.activeTasks.get() != 0) {

            // WorkerPools.ready must be set and activeTasks must read zero. Only then are
            // frameRows and sessionRows copied, so no counted pool task is running while the copy
            // is taken.
            try {

                Thread.sleep(100L);

            } catch (InterruptedException ignore) {

                return null;
            }

        }

        // copy synchronized lists for iteration
        Object[][] frameArray = MatrixOperations.copyObjects2D(WorkerPools.frameRows);
        // frameArray columns read below are: 0 selected flag, 1 frame type name, 2 File, 3
        // ISO/gain, 4 exposure, 12 the processed name used in file names, 14 dimensions, 15 CFA
        // source, 16 filter name. Each sessionArray row holds a File, a channel list and a session
        // list. The code allows sessionArray to be null and then skips every lookup.
        Object[][] sessionArray = MatrixOperations.copyObjects2D(WorkerPools.sessionRows);

        // count the selected flat frames
        int entryCount = 0;

        // Counts the rows whose type name starts with TalbeVik.frameTypeNames[1] and whose
        // selected flag is true. The fill loop below uses the same test, so entryCount is exactly
        // the length of the group table.
        for (int i = 0; i < frameArray.length; i++) {
            if (((String) frameArray[i][1]).startsWith(TalbeVik.frameTypeNames[1])
                    && (Boolean) frameArray[i][0]) {
                entryCount++;

                if (this.isCancelled()) {

                    return null;

                }

            }

        }

        // must have at least one flat sub, otherwise return
        if (entryCount == 0) {

            // With no selected flat the job returns null after the first progress update. done()
            // then registers nothing.
            return null;

        }

        if (this.isCancelled()) {

            return null;

        }

        // update progressbar to 3 % as we are about to start the next task
        this.setProgress(Math.min(
                (int) ((0.03 * calibrator.progressStep + (calibrator.pendingCount - 1.0) * calibrator.progressStep) * 90.0),
                100));

        // instantiate a complete table for flat-subs
        Object[][] groupStringArray = new Object[entryCount][13];

        // groupCount is raised once per new group in the similarity loop, so groups are numbered
        // from 1. The 0 written into column 4 while filling is overwritten for every row there.
        int groupCount = 0;
        int counter = 0;

        // Fills one row per selected flat, in frame table order. Columns: 0 type, 1 File, 2
        // ISO/gain, 3 exposure, 4 group number, 5 processed flag, 6 processed name, 7 CFA source,
        // 8 filter name, 9 channels, 10 sessions, 11 and 12 frame size.
        for (int i = 0; i < frameArray.length; i++) {

            if (((String) frameArray[i][1]).startsWith(TalbeVik.frameTypeNames[1])
                    && (Boolean) frameArray[i][0]) {

                groupStringArray[counter][0] = (String) frameArray[i][1]; // frame type
                groupStringArray[counter][1] = (File) frameArray[i][2]; // file-path
                groupStringArray[counter][2] = ((Double) frameArray[i][3]).doubleValue(); // ISO - gain
                groupStringArray[counter][3] = ((Double) frameArray[i][4]).doubleValue(); // exposure time
                groupStringArray[counter][4] = groupCount; // group number
                groupStringArray[counter][5] = false; // processed
                groupStringArray[counter][6] = (String) frameArray[i][12];
                groupStringArray[counter][7] = (String) frameArray[i][15]; // cfa source
                groupStringArray[counter][8] = (String) frameArray[i][16]; // filter name

                // Here filter holds the CFA source, not the filter name. It is "no", "yes", or a
                // Bayer pattern string, which counts as "yes". It only decides whether the frame
                // size is trimmed to even values.
                String filter = (String) frameArray[i][15];
                String metaCfaString = "";

                // a cfa source other than "no" or "yes" is the bayer pattern itself
                if (!filter.equals("no") && !filter.equals("yes")) {

                    metaCfaString = filter;

                    filter = "yes";

                }

                // When calibrator.useBiasFrames is set, every flat counts as CFA, so its size is
                // trimmed to even values even if its CFA source says "no".
                if (calibrator.useBiasFrames) {

                    filter = "yes";

                    if (calibrator.frameSelection.equals(TalbeVik.bayerPatternNames[0])) {

                        metaCfaString = "RGGB";
                    }

                }

                // A dimension array of length 2 gives width and height. A length 4 array supplies
                // its last two entries instead. null or any other length leaves the size at 0,
                // which then only groups with other flats of size 0.
                int[] dimensions = (int[]) frameArray[i][14];

                groupStringArray[counter][11] = 0;
                groupStringArray[counter][12] = 0;

                if (dimensions != null) {

                    if (dimensions.length == 2) {

                        // cfa frames need even dimensions
                        if (filter.equals("yes")) {

                            // An odd size drops to the next even value so that a 2x2 colour
                            // pattern fits; for example, 4023 x 3001 becomes 4022 x 3000. The
                            // decrement changes the array held in frameArray, so any later read of
                            // this row sees the trimmed size.
                            if ((dimensions[0] & 1) != 0) {

                                dimensions[0]--;

                            }

                            if ((dimensions[1] & 1) != 0) {

                                dimensions[1]--;

                            }

                        }

                        groupStringArray[counter][11] = dimensions[0];
                        groupStringArray[counter][12] = dimensions[1];

                    } else if (dimensions.length == 4) {

                        groupStringArray[counter][11] = dimensions[2]; // x index
                        groupStringArray[counter][12] = dimensions[3]; // y index

                    }

                }

                // Finds the frame's row in the session table by comparing File.toString() paths.
                // The first match wins, and a frame without a row keeps null channel and session
                // lists.
                if (sessionArray != null) {

                    // find the session-table entry of the current frame
                    String matchStr = ((File) frameArray[i][2]).toString();

                    for (int k = 0; k < sessionArray.length; k++) {

                        if (matchStr.equals(((File) sessionArray[k][0]).toString())) {

                            if (sessionArray[k][1] != null) {
                                // channels of the frame
                                groupStringArray[counter][9] = (String[]) sessionArray[k][1];
                            }

                            if (sessionArray[k][2] != null) {
                                // sessions of the frame
                                groupStringArray[counter][10] = (String[]) sessionArray[k][2];
                            }

                            break;
                        }

                    }

                }

                counter++;

                if (this.isCancelled()) {

                    return null;

                }

            }

        }

        // now start with checking similarity-criteria
        String[] iChannels = null;
        String[] iSessions = null;

        // Greedy grouping. Each row i not yet processed opens the next group, and every later
        // unprocessed row j that matches it joins. A match always needs equal ISO/gain and equal
        // frame size. If row i has channels, j must share at least one channel name; if i has
        // sessions, j must share at least one session. Rows that do not match are tagged
        // groupCount + 1 until a later pass claims them.
        for (int i = 0; i < groupStringArray.length; i++) {
            if (this.isCancelled()) {

                return null;

            }

            // object could be already processed in the inner loop
            if (groupStringArray[i][5].equals(true)) {
                continue;
            }

            // Row i becomes the first member of a new group, and groupCount now equals that
            // group's number.
            groupStringArray[i][5] = true;

            groupCount++;

            groupStringArray[i][4] = groupCount;

            // Stays false only if every later row is either already processed or joins this group.
            // In that case no further group can exist, and the outer loop stops.
            boolean otherGroupFound = false;

            // Iiso and the frame size of row i are the keys every later row is compared with. The
            // doubles are compared with ==, so 100.0 and 100.00001 end up in different groups.
            double Iiso = (Double) groupStringArray[i][2];

            if (groupStringArray[i][9] != null) {
                iChannels = (String[]) groupStringArray[i][9];
            } else {
                iChannels = null;
            }
            if (groupStringArray[i][10] != null) {
                iSessions = (String[]) groupStringArray[i][10];
            } else {
                iSessions = null;
            }

            int iRows = (Integer) groupStringArray[i][11];
            int iColumns = (Integer) groupStringArray[i][12];

            for (int j = i + 1; j < groupStringArray.length; j++) {

                // no channels and no sessions
                if (iChannels == null && iSessions == null) {

                    // A row j that is already processed also enters this branch through the ||
                    // term and is left untouched, so rows claimed by an earlier group keep their
                    // number. Example with ISO 100, 200, 100: row 0 opens group 1 and claims row
                    // 2; row 1 is tagged 2 and opens group 2 on the next pass; that pass finds no
                    // foreign row, so the loop stops with groupCount 2.
                    if (((Double) groupStringArray[j][2]).doubleValue() == Iiso
                            && ((Integer) groupStringArray[j][11]).intValue() == iRows
                            && ((Integer) groupStringArray[j][12]).intValue() == iColumns
                            || (Boolean) groupStringArray[j][5]) {

                        if (groupStringArray[j][5].equals(false)) {
                            groupStringArray[j][5] = true;
                            groupStringArray[j][4] = groupCount;
                        }

                    } else {

                        // Tentative number for a row that does not match. Every row later opens or
                        // joins a group, which overwrites it, so this value is never a final group
                        // number.
                        groupStringArray[j][4] = groupCount + 1;
                        otherGroupFound = true;

                    }

                // channels only
                } else if (iChannels != null && iSessions == null) {

                    // Channel overlap uses exact equality of any pair of names. A row j without a
                    // channel list never matches an i that has one. Sessions of j are ignored in
                    // this branch because row i has none.
                    boolean isPresent = false;

                    if (groupStringArray[j][9] != null) {

                        String[] jChannels = (String[]) groupStringArray[j][9];

                        outer: for (int p = 0; p < jChannels.length; p++) {
                            for (int q = 0; q < iChannels.length; q++) {
                                if (jChannels[p].equals(iChannels[q])) {
                                    isPresent = true;
                                    break outer;
                                }
                            }
                        }

                    }

                    if (((Double) groupStringArray[j][2]).doubleValue() == Iiso
                            && ((Integer) groupStringArray[j][11]).intValue() == iRows
                            && ((Integer) groupStringArray[j][12]).intValue() == iColumns && isPresent
                            || (Boolean) groupStringArray[j][5]) {

                        if (groupStringArray[j][5].equals(false)) {
                            groupStringArray[j][5] = true;
                            groupStringArray[j][4] = groupCount;
                        }

                    } else {

                        groupStringArray[j][4] = groupCount + 1;
                        otherGroupFound = true;

                    }

                // sessions only
                } else if (iChannels == null && iSessions != null) {

                    // Mirror of the channel case for session names: row j must list at least one
                    // session equal to one of row i's.
                    boolean isPresent = false;

                    if (groupStringArray[j][10] != null) {

                        String[] jSessions = (String[]) groupStringArray[j][10];

                        outer: for (int p = 0; p < jSessions.length; p++) {
                            for (int q = 0; q < iSessions.length; q++) {
                                if (jSessions[p].equals(iSessions[q])) {
                                    isPresent = true;
                                    break outer;
                                }
                            }
                        }

                    }

                    if (((Double) groupStringArray[j][2]).doubleValue() == Iiso
                            && ((Integer) groupStringArray[j][11]).intValue() == iRows
                            && ((Integer) groupStringArray[j][12]).intValue() == iColumns && isPresent
                            || (Boolean) groupStringArray[j][5]) {

                        if (groupStringArray[j][5].equals(false)) {
                            groupStringArray[j][5] = true;
                            groupStringArray[j][4] = groupCount;
                        }

                    } else {

                        groupStringArray[j][4] = groupCount + 1;
                        otherGroupFound = true;

                    }

                // channels and sessions
                } else if (iChannels != null && iSessions != null) {

                    // Both lists of row i must overlap with row j's: one shared channel and one
                    // shared session, each found by its own search. Channels and sessions are
                    // matched by exact names here, without the wildcard names used for darks and
                    // biases.
                    boolean isPresentSnippet = false;

                    if (groupStringArray[j][9] != null) {

                        String[] jChannels = (String[]) groupStringArray[j][9];

                        outer: for (int p = 0; p < jChannels.length; p++) {
                            for (int q = 0; q < iChannels.length; q++) {
                                if (jChannels[p].equals(iChannels[q])) {
                                    isPresentSnippet = true;
                                    break outer;
                                }
                            }
                        }

                    }

                    boolean isPresentObserved = false;

                    if (groupStringArray[j][10] != null) {

                        String[] jSessions = (String[]) groupStringArray[j][10];

                        outer: for (int p = 0; p < jSessions.length; p++) {
                            for (int q = 0; q < iSessions.length; q++) {
                                if (jSessions[p].equals(iSessions[q])) {
                                    isPresentObserved = true;
                                    break outer;
                                }
                            }
                        }

                    }

                    if (((Double) groupStringArray[j][2]).doubleValue() == Iiso
                            && ((Integer) groupStringArray[j][11]).intValue() == iRows
                            && ((Integer) groupStringArray[j][12]).intValue() == iColumns && isPresentObserved
                            && isPresentSnippet
                            || (Boolean) groupStringArray[j][5]) {

                        if (groupStringArray[j][5].equals(false)) {
                            groupStringArray[j][5] = true;
                            groupStringArray[j][4] = groupCount;
                        }

                    } else {

                        groupStringArray[j][4] = groupCount + 1;
                        otherGroupFound = true;

                    }

                }

            }

            // stop as soon as no frame of another group remains
            if (!otherGroupFound) {
                // Once a pass finds no foreign row, every remaining row is already in a group, so
                // leaving early changes no numbering.
                break;
            }

        }

        // groupCount is the number of master flats to make. It sizes the info array and drives the
        // per group loop below.
        String loadString = "2) CALIBRATE: will create " + groupCount + " MasterFlat frames...";

        ConsolePanel.writeLine(loadString);
        // for showing operations in the status popup
        IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadString, null, 0, 0);

        if (this.isCancelled()) {

            return null;

        }

        // update progressbar to 5 % as we are about to start the next task
        this.setProgress(Math.min(
                (int) ((0.05 * calibrator.progressStep + (calibrator.pendingCount - 1.0) * calibrator.progressStep) * 90.0),
                100));

        // holds the integrated master flat
        Object[] temp = new Object[5];

        // per master flat: file, channels, sessions, rejection map file
        Object[] info = new Object[4 * groupCount];

        // step size of master-flat-frame
        double flatGroupStep = 1.0 / groupCount;

        // Each pass makes one master flat from the rows with group number i. flatGroupStep = 1 /
        // groupCount splits this worker's share of progress between groups; for example, 4 groups
        // get 0.25 each, and group i starts at (i - 1) * 0.25 of it. info slots (i - 1) * 4 to (i
        // - 1) * 4 + 3 belong to group i.
        for (int i = 1; i <= groupCount; i++) {

            // These values are filled from the group's rows in the scan below. With several rows,
            // the last row in table order wins. ISO and frame size agree within a group, but the
            // processed name, CFA values and channel and session lists come from that last row.
            double ISOnumber = 0.0;
            String ProcessedFileName = "";
            double ExpTimeNumber = 0.0;
            String cfaString = "";
            Boolean cfaPreSet = false;
            String metaCfaString = "";
            String[] channelStringArray = null;
            String[] sessionStringArray = null;
            int dimX = 0;
            int dimY = 0;
            int groupLength = 0;

            // collect the frames of the current group
            for (int k = 0; k < groupStringArray.length; k++) {
                // This scan also counts the group's rows, and groupLength becomes n, the number of
                // subframes of this master flat.
                if (((Integer) groupStringArray[k][4]).intValue() == i) {

                    groupLength++;

                    ISOnumber = (Double) groupStringArray[k][2];

                    ProcessedFileName = (String) groupStringArray[k][6];

                    cfaString = (String) groupStringArray[k][7];

                    // cfaString and metaCfaString set here are read again after the loaders are
                    // built. The dark, bias and bad pixel loops below use them for calibration
                    // frames and then restore the flat values, which the integration and save
                    // steps use.
                    if (!cfaString.equals("no") && !cfaString.equals("yes")) {

                        metaCfaString = cfaString;

                        cfaString = "yes";

                        cfaPreSet = true;

                    }

                    // useBiasFrames forces CFA handling and takes the pattern from
                    // calibrator.frameSelection, with TalbeVik.bayerPatternNames[0] replaced by
                    // "RGGB". This overrides any pattern read from the CFA source just above.
                    if (calibrator.useBiasFrames) {

                        cfaString = "yes";

                        cfaPreSet = true;

                        metaCfaString = calibrator.frameSelection;

                        if (metaCfaString.equals(TalbeVik.bayerPatternNames[0])) {

                            metaCfaString = "RGGB";
                        }

                    }

                    channelStringArray = (String[]) groupStringArray[k][9];
                    sessionStringArray = (String[]) groupStringArray[k][10];

                    dimX = (Integer) groupStringArray[k][11];
                    dimY = (Integer) groupStringArray[k][12];

                }

            }

            String channelString = "";

            if (channelStringArray != null) {

                channelString = " channel:";

                for (int j = 0; j < channelStringArray.length; j++) {

                    channelString = channelString + " " + channelStringArray[j];

                }

            }

            String sessionString = "";

            if (sessionStringArray != null) {

                sessionString = " session:";

                for (int j = 0; j < sessionStringArray.length; j++) {

                    sessionString = sessionString + " " + sessionStringArray[j];

                }

            }

            // Joins the channel names with underscores; for example, {"R", "G"} gives "R_G". The
            // result stays null when the group has no channel list or an empty one, and
            // GroupString below relies on that null.
            String concatenated = null;

            if (channelStringArray != null) {

                for (int j = 0; j < channelStringArray.length; j++) {

                    if (j == 0) {

                        concatenated = channelStringArray[j];

                    } else {

                        concatenated = concatenated + "_" + channelStringArray[j];

                    }

                }

            }

            // Joins the session names the same way, for example {"s1", "s2"} gives "s1_s2". The
            // result stays null without sessions.
            String concatenated2 = null;

            if (sessionStringArray != null) {

                for (int j = 0; j < sessionStringArray.length; j++) {

                    if (j == 0) {

                        concatenated2 = sessionStringArray[j];

                    } else {

                        concatenated2 = concatenated2 + "_" + sessionStringArray[j];

                    }

                }

            }

            // GroupString is appended to the log lines and to the master flat's file name.
            // Channels "R_G" with sessions "s1" give "-R_G-s1"; only one of them gives "-R_G" or
            // "-s1"; neither gives an empty string.
            String GroupString;

            // if no information on channels and no on sessions
            if (concatenated == null && concatenated2 == null) {

                GroupString = "";

            } else if (concatenated != null && concatenated2 == null) {

                // only channels
                GroupString = "-" + concatenated;

            } else if (concatenated == null && concatenated2 != null) {

                // only sessions
                GroupString = "-" + concatenated2;

            } else {

                // channels AND sessions
                GroupString = "-" + concatenated + "-" + concatenated2;

            }

            // frame size string
            String dimA = Integer.toString(dimX) + "x" + Integer.toString(dimY);

            // dimA reads, for example, "4022x3000" and also becomes part of the file name.
            // ISOnumber is a double, so it prints as, for example, "100.0".
            String loadString2 = "2) CALIBRATE: creating MasterFlat, ISO/gain: " + ISOnumber + " DIM: " + dimA
                    + GroupString;

            IntegrationPanel.progressMonitor.showStatus(loadString2);

            ConsolePanel.writeLine(loadString2);

            // for showing operations in the status popup
            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadString2, null, 0, 0);

            // n keeps the subframe count for the saved master's analysis. It equals flatCount
            // below, since both count the rows of group i.
            int n = groupLength;

            if (this.isCancelled()) {

                return null;

            }

            // do not stack empty groups
            if (groupLength < 1) {

                // A group without rows only shows this warning and leaves its four info slots
                // null. Processing then continues with the next group.
                JOptionPane.showMessageDialog(TalbeVik.mainFrame, "Please supply at least 1 frame for stacking",
                        "We will not stack zero frames...", JOptionPane.WARNING_MESSAGE);

            } else {

                int counter2 = 0;

                if (this.isCancelled()) {

                    return null;

                }

                // Called once per group, before the first MasterCalibrationFrameMatcher of that
                // group is created.
                MasterCalibrationFrameMatcher.resetCaches();

                // per flat: file, bias, dark and bad pixel map masters, cold pixel info
                Object[][] loaderTable = new Object[n][11];

                // One loader per subframe, in the same order as the rows of loaderTable, with
                // counter2 indexing both. In loaderTable, column 0 is the flat, columns 1 to 4 and
                // 7 to 8 are the chosen masters, and 9 to 10 hold cold pixel data; columns 5 and 6
                // are not filled here.
                GeneralImageLoader[] generalImageLoader = new GeneralImageLoader[groupLength];

                // For each flat of group i, builds candidate lists of darks, bad pixel maps and
                // biases, lets MasterCalibrationFrameMatcher choose one master of each kind, and
                // creates the flat's GeneralImageLoader. The loaders are not started here. They
                // are executed later in the normalization branch, or handed to the integrator in
                // the direct branch.
                for (int k = 0; k < groupStringArray.length; k++) {

                    if (this.isCancelled()) {

                        return null;

                    }

                    if (((Integer) groupStringArray[k][4]).intValue() == i) {

                        loaderTable[counter2][0] = (File) groupStringArray[k][1];

                        String[] flatChannels = null;
                        String[] flatSessions = null;

                        // Looks up the flat's own channels and sessions again by path. They decide
                        // which darks and biases become candidates below.
                        if (sessionArray != null) {

                            String matchStr = ((File) groupStringArray[k][1]).toString();

                            for (int j = 0; j < sessionArray.length; j++) {

                                if (matchStr.equals(((File) sessionArray[j][0]).toString())) {

                                    if (sessionArray[j][1] != null) {
                                        flatChannels = (String[]) sessionArray[j][1];
                                    }

                                    if (sessionArray[j][2] != null) {
                                        flatSessions = (String[]) sessionArray[j][2];
                                    }

                                    break;
                                }

                            }

                        }

                        boolean darkMaster = false;
                        boolean badPixelMapMaster = false;
                        boolean biasMaster = false;
                        File biasMapFilePath = null;
                        File darkMapFilePath = null;
                        File badPixelMapFilePath = null;
                        String biasMapFile = null;
                        String darkMapFile = null;
                        String badPixelMapFile = null;

                        // Column 9 records whether cold pixels are wanted. Column 10 later
                        // receives the cold pixel data of the loaded flat, but it is filled only
                        // in the normalization branch.
                        loaderTable[counter2][9] = calibrator.coldPixelsEnabled;
                        loaderTable[counter2][10] = null;

                        boolean coldPixelsEnabled = calibrator.coldPixelsEnabled;
                        double[] loaderValues = null;
                        // The loader always gets the first blur method. this.blurMethod is applied
                        // only to the integrated master flat.
                        String defaultBlurMethod = TalbeVik.flatBlurMethods[0];

                        // These overwrite the group values with this row's values. After the loop
                        // they hold the last row's values, which the file name and the saver use.
                        ISOnumber = (Double) groupStringArray[k][2];
                        ExpTimeNumber = (Double) groupStringArray[k][3];
                        ProcessedFileName = (String) groupStringArray[k][6];

                        int frameWidth = (Integer) groupStringArray[k][11];
                        int frameHeight = (Integer) groupStringArray[k][12];

                        if (this.isCancelled()) {

                            return null;

                        }

                        // candidate darks matching the channels and sessions of the flat
                        String flatCfaString = cfaString;
                        // The candidate loops below reuse cfaString and metaCfaString for each
                        // calibration frame. The flat's values are kept here and restored after
                        // the bias loop, before the loader and the later steps read them.
                        String flatMetaCfaString = metaCfaString;
                        // Each dark entry holds File, the column 16 name, ISO/gain, exposure,
                        // width and height.
                        ArrayList darkList = new ArrayList<>();

                        // A dark is a candidate when its row is selected and its type starts with
                        // TalbeVik.frameTypeNames[12]. Which darks join depends on whether the
                        // flat has channels, sessions, both or neither.
                        for (int j = 0; j < frameArray.length; j++) {

                            if (((String) frameArray[j][1]).startsWith(TalbeVik.frameTypeNames[12])
                                    && (Boolean) frameArray[j][0]) {

                                String[] darkChannels = null;
                                String[] darkSessions = null;

                                if (sessionArray != null) {

                                    String matchStr = ((File) frameArray[j][2]).toString();

                                    for (int s = 0; s < sessionArray.length; s++) {

                                        if (matchStr.equals(((File) sessionArray[s][0]).toString())) {

                                            if (sessionArray[s][1] != null) {
                                                darkChannels = (String[]) sessionArray[s][1];
                                            }

                                            if (sessionArray[s][2] != null) {
                                                darkSessions = (String[]) sessionArray[s][2];
                                            }

                                            break;
                                        }

                                    }

                                }

                                // The dark's own CFA state decides whether its size is trimmed to
                                // even values, by the same rule as for flats, useBiasFrames
                                // included.
                                cfaString = (String) frameArray[j][15];
                                metaCfaString = "";

                                if (!cfaString.equals("no") && !cfaString.equals("yes")) {
                                    metaCfaString = cfaString;
                                    cfaString = "yes";
                                }

                                if (calibrator.useBiasFrames) {
                                    cfaString = "yes";
                                    metaCfaString = calibrator.frameSelection;
                                    if (metaCfaString.equals(TalbeVik.bayerPatternNames[0])) {
                                        metaCfaString = "RGGB";
                                    }
                                }

                                // A flat with neither channels nor sessions accepts every selected
                                // dark, whatever lists the dark has.
                                if (flatChannels == null && flatSessions == null) {

                                    // darkMaster becomes true as soon as one candidate is listed.
                                    // It is passed to the loader together with the path the
                                    // matcher picks, and that path may still be null.
                                    darkMaster = true;

                                    Object[] darkEntry = new Object[6];
                                    darkEntry[0] = (File) frameArray[j][2];
                                    darkEntry[1] = (String) frameArray[j][16];
                                    darkEntry[2] = ((Double) frameArray[j][3]).doubleValue();
                                    darkEntry[3] = ((Double) frameArray[j][4]).doubleValue();

                                    // Dimensions follow the flats' rule. Length 2 gives width and
                                    // height, trimmed to even for CFA. Length 4 gives its last two
                                    // entries. Anything else gives 0 x 0.
                                    int[] dims = (int[]) frameArray[j][14];

                                    darkEntry[4] = 0;
                                    darkEntry[5] = 0;

                                    if (dims != null) {
                                        if (dims.length == 2) {
                                            if (cfaString.equals("yes")) {
                                                if ((dims[0] & 1) != 0) {
                                                    dims[0]--;
                                                }
                                                if ((dims[1] & 1) != 0) {
                                                    dims[1]--;
                                                }
                                            }
                                            darkEntry[4] = dims[0];
                                            darkEntry[5] = dims[1];
                                        } else if (dims.length == 4) {
                                            darkEntry[4] = dims[2];
                                            darkEntry[5] = dims[3];
                                        }
                                    }

                                    darkList.add(darkEntry);

                                } else if (flatChannels != null && flatSessions == null) {

                                    // A channel matches when the names are equal or when either
                                    // side is "all channels". For example, flat {"Ha"} matches
                                    // dark {"all channels"} but not dark {"OIII"}.
                                    boolean channelMatch = false;

                                    outer: for (int p = 0; darkChannels != null && p < flatChannels.length; p++) {
                                        // darkChannels is null when the dark has no session-table
                                        // row or no channel list, and then it does not match by
                                        // channel. The same holds for darkSessions and the bias
                                        // arrays below.
                                        for (int q = 0; q < darkChannels.length; q++) {
                                            if (flatChannels[p].equals(darkChannels[q]) | darkChannels[q].equals("all channels")
                                                    | flatChannels[p].equals("all channels")) {
                                                channelMatch = true;
                                                break outer;
                                            }
                                        }
                                    }

                                    if (channelMatch) {

                                        darkMaster = true;

                                        Object[] darkEntry = new Object[6];
                                        darkEntry[0] = (File) frameArray[j][2];
                                        darkEntry[1] = (String) frameArray[j][16];
                                        darkEntry[2] = ((Double) frameArray[j][3]).doubleValue();
                                        darkEntry[3] = ((Double) frameArray[j][4]).doubleValue();

                                        int[] dims = (int[]) frameArray[j][14];

                                        darkEntry[4] = 0;
                                        darkEntry[5] = 0;

                                        if (dims != null) {
                                            if (dims.length == 2) {
                                                if (cfaString.equals("yes")) {
                                                    if ((dims[0] & 1) != 0) {
                                                        dims[0]--;
                                                    }
                                                    if ((dims[1] & 1) != 0) {
                                                        dims[1]--;
                                                    }
                                                }
                                                darkEntry[4] = dims[0];
                                                darkEntry[5] = dims[1];
                                            } else if (dims.length == 4) {
                                                darkEntry[4] = dims[2];
                                                darkEntry[5] = dims[3];
                                            }
                                        }

                                        darkList.add(darkEntry);
                                    }

                                } else if (flatChannels == null && flatSessions != null) {

                                    // Same test on session names, where "all sessions" on either
                                    // side matches any session.
                                    boolean sessionMatch = false;

                                    outer: for (int p = 0; darkSessions != null && p < flatSessions.length; p++) {
                                        for (int q = 0; q < darkSessions.length; q++) {
                                            if (flatSessions[p].equals(darkSessions[q]) | darkSessions[q].equals("all sessions")
                                                    | flatSessions[p].equals("all sessions")) {
                                                sessionMatch = true;
                                                break outer;
                                            }
                                        }
                                    }

                                    if (sessionMatch) {

                                        darkMaster = true;

                                        Object[] darkEntry = new Object[6];
                                        darkEntry[0] = (File) frameArray[j][2];
                                        darkEntry[1] = (String) frameArray[j][16];
                                        darkEntry[2] = ((Double) frameArray[j][3]).doubleValue();
                                        darkEntry[3] = ((Double) frameArray[j][4]).doubleValue();

                                        int[] dims = (int[]) frameArray[j][14];

                                        darkEntry[4] = 0;
                                        darkEntry[5] = 0;

                                        if (dims != null) {
                                            if (dims.length == 2) {
                                                if (cfaString.equals("yes")) {
                                                    if ((dims[0] & 1) != 0) {
                                                        dims[0]--;
                                                    }
                                                    if ((dims[1] & 1) != 0) {
                                                        dims[1]--;
                                                    }
                                                }
                                                darkEntry[4] = dims[0];
                                                darkEntry[5] = dims[1];
                                            } else if (dims.length == 4) {
                                                darkEntry[4] = dims[2];
                                                darkEntry[5] = dims[3];
                                            }
                                        }

                                        darkList.add(darkEntry);
                                    }

                                } else if (flatChannels != null && flatSessions != null) {

                                    // A flat with both lists needs a dark that matches on at least
                                    // one channel and on at least one session. Failing either test
                                    // leaves the dark out.
                                    boolean channelMatch = false;

                                    outer: for (int p = 0; darkChannels != null && p < flatChannels.length; p++) {
                                        for (int q = 0; q < darkChannels.length; q++) {
                                            if (flatChannels[p].equals(darkChannels[q]) | darkChannels[q].equals("all channels")
                                                    | flatChannels[p].equals("all channels")) {
                                                channelMatch = true;
                                                break outer;
                                            }
                                        }
                                    }

                                    boolean sessionMatch = false;

                                    outer: for (int p = 0; darkSessions != null && p < flatSessions.length; p++) {
                                        for (int q = 0; q < darkSessions.length; q++) {
                                            if (flatSessions[p].equals(darkSessions[q]) | darkSessions[q].equals("all sessions")
                                                    | flatSessions[p].equals("all sessions")) {
                                                sessionMatch = true;
                                                break outer;
                                            }
                                        }
                                    }

                                    if (sessionMatch && channelMatch) {

                                        darkMaster = true;

                                        Object[] darkEntry = new Object[6];
                                        darkEntry[0] = (File) frameArray[j][2];
                                        darkEntry[1] = (String) frameArray[j][16];
                                        darkEntry[2] = ((Double) frameArray[j][3]).doubleValue();
                                        darkEntry[3] = ((Double) frameArray[j][4]).doubleValue();

                                        int[] dims = (int[]) frameArray[j][14];

                                        darkEntry[4] = 0;
                                        darkEntry[5] = 0;

                                        if (dims != null) {
                                            if (dims.length == 2) {
                                                if (cfaString.equals("yes")) {
                                                    if ((dims[0] & 1) != 0) {
                                                        dims[0]--;
                                                    }
                                                    if ((dims[1] & 1) != 0) {
                                                        dims[1]--;
                                                    }
                                                }
                                                darkEntry[4] = dims[0];
                                                darkEntry[5] = dims[1];
                                            } else if (dims.length == 4) {
                                                darkEntry[4] = dims[2];
                                                darkEntry[5] = dims[3];
                                            }
                                        }

                                        darkList.add(darkEntry);
                                    }

                                }

                            }

                        }

                        // candidate bad pixel maps
                        ArrayList badPixelMapList = new ArrayList<>();

                        // Every selected frame whose type starts with TalbeVik.frameTypeNames[6]
                        // becomes a candidate, with no channel or session filter. Each entry holds
                        // File, the column 16 name, the column 12 name, width and height.
                        for (int j = 0; j < frameArray.length; j++) {

                            if (((String) frameArray[j][1]).startsWith(TalbeVik.frameTypeNames[6])
                                    && (Boolean) frameArray[j][0]) {

                                // Set once any bad pixel map is selected at all, before the
                                // matcher makes its choice.
                                badPixelMapMaster = true;

                                cfaString = (String) frameArray[j][15];
                                metaCfaString = "";

                                if (!cfaString.equals("no") && !cfaString.equals("yes")) {
                                    metaCfaString = cfaString;
                                    cfaString = "yes";
                                }

                                if (calibrator.useBiasFrames) {
                                    cfaString = "yes";
                                    metaCfaString = calibrator.frameSelection;
                                    if (metaCfaString.equals(TalbeVik.bayerPatternNames[0])) {
                                        metaCfaString = "RGGB";
                                    }
                                }

                                Object[] badPixelEntry = new Object[5];
                                badPixelEntry[0] = (File) frameArray[j][2];
                                badPixelEntry[1] = (String) frameArray[j][16];
                                badPixelEntry[2] = (String) frameArray[j][12];

                                int[] dims = (int[]) frameArray[j][14];

                                badPixelEntry[3] = 0;
                                badPixelEntry[4] = 0;

                                if (dims != null) {
                                    if (dims.length == 2) {
                                        if (cfaString.equals("yes")) {
                                            if ((dims[0] & 1) != 0) {
                                                dims[0]--;
                                            }
                                            if ((dims[1] & 1) != 0) {
                                                dims[1]--;
                                            }
                                        }
                                        badPixelEntry[3] = dims[0];
                                        badPixelEntry[4] = dims[1];
                                    } else if (dims.length == 4) {
                                        badPixelEntry[3] = dims[2];
                                        badPixelEntry[4] = dims[3];
                                    }
                                }

                                badPixelMapList.add(badPixelEntry);
                            }

                        }

                        // candidate biases matching the channels and sessions of the flat
                        ArrayList biasList = new ArrayList<>();

                        // Bias candidates have the type prefix TalbeVik.frameTypeNames[9] and
                        // follow the same channel and session rules as darks. Each entry holds
                        // File, the column 16 name, ISO/gain, width and height, but no exposure.
                        for (int j = 0; j < frameArray.length; j++) {

                            if (((String) frameArray[j][1]).startsWith(TalbeVik.frameTypeNames[9])
                                    && (Boolean) frameArray[j][0]) {

                                String[] biasChannels = null;
                                String[] biasSessions = null;

                                if (sessionArray != null) {

                                    String matchStr = ((File) frameArray[j][2]).toString();

                                    for (int s = 0; s < sessionArray.length; s++) {

                                        if (matchStr.equals(((File) sessionArray[s][0]).toString())) {

                                            if (sessionArray[s][1] != null) {
                                                biasChannels = (String[]) sessionArray[s][1];
                                            }

                                            if (sessionArray[s][2] != null) {
                                                biasSessions = (String[]) sessionArray[s][2];
                                            }

                                            break;
                                        }

                                    }

                                }

                                cfaString = (String) frameArray[j][15];
                                metaCfaString = "";

                                if (!cfaString.equals("no") && !cfaString.equals("yes")) {
                                    metaCfaString = cfaString;
                                    cfaString = "yes";
                                }

                                if (calibrator.useBiasFrames) {
                                    cfaString = "yes";
                                    metaCfaString = calibrator.frameSelection;
                                    if (metaCfaString.equals(TalbeVik.bayerPatternNames[0])) {
                                        metaCfaString = "RGGB";
                                    }
                                }

                                if (flatChannels == null && flatSessions == null) {

                                    biasMaster = true;

                                    Object[] biasEntry = new Object[5];
                                    biasEntry[0] = (File) frameArray[j][2];
                                    biasEntry[1] = (String) frameArray[j][16];
                                    biasEntry[2] = ((Double) frameArray[j][3]).doubleValue();

                                    int[] dims = (int[]) frameArray[j][14];

                                    biasEntry[3] = 0;
                                    biasEntry[4] = 0;

                                    if (dims != null) {
                                        if (dims.length == 2) {
                                            if (cfaString.equals("yes")) {
                                                if ((dims[0] & 1) != 0) {
                                                    dims[0]--;
                                                }
                                                if ((dims[1] & 1) != 0) {
                                                    dims[1]--;
                                                }
                                            }
                                            biasEntry[3] = dims[0];
                                            biasEntry[4] = dims[1];
                                        } else if (dims.length == 4) {
                                            biasEntry[3] = dims[2];
                                            biasEntry[4] = dims[3];
                                        }
                                    }

                                    biasList.add(biasEntry);

                                } else if (flatChannels != null && flatSessions == null) {

                                    boolean channelMatch = false;

                                    outer: for (int p = 0; biasChannels != null && p < flatChannels.length; p++) {
                                        for (int q = 0; q < biasChannels.length; q++) {
                                            if (flatChannels[p].equals(biasChannels[q]) | biasChannels[q].equals("all channels")
                                                    | flatChannels[p].equals("all channels")) {
                                                channelMatch = true;
                                                break outer;
                                            }
                                        }
                                    }

                                    if (channelMatch) {

                                        biasMaster = true;

                                        Object[] biasEntry = new Object[5];
                                        biasEntry[0] = (File) frameArray[j][2];
                                        biasEntry[1] = (String) frameArray[j][16];
                                        biasEntry[2] = ((Double) frameArray[j][3]).doubleValue();

                                        int[] dims = (int[]) frameArray[j][14];

                                        biasEntry[3] = 0;
                                        biasEntry[4] = 0;

                                        if (dims != null) {
                                            if (dims.length == 2) {
                                                if (cfaString.equals("yes")) {
                                                    if ((dims[0] & 1) != 0) {
                                                        dims[0]--;
                                                    }
                                                    if ((dims[1] & 1) != 0) {
                                                        dims[1]--;
                                                    }
                                                }
                                                biasEntry[3] = dims[0];
                                                biasEntry[4] = dims[1];
                                            } else if (dims.length == 4) {
                                                biasEntry[3] = dims[2];
                                                biasEntry[4] = dims[3];
                                            }
                                        }

                                        biasList.add(biasEntry);
                                    }

                                } else if (flatChannels == null && flatSessions != null) {

                                    boolean sessionMatch = false;

                                    outer: for (int p = 0; biasSessions != null && p < flatSessions.length; p++) {
                                        for (int q = 0; q < biasSessions.length; q++) {
                                            if (flatSessions[p].equals(biasSessions[q]) | biasSessions[q].equals("all sessions")
                                                    | flatSessions[p].equals("all sessions")) {
                                                sessionMatch = true;
                                                break outer;
                                            }
                                        }
                                    }

                                    if (sessionMatch) {

                                        biasMaster = true;

                                        Object[] biasEntry = new Object[5];
                                        biasEntry[0] = (File) frameArray[j][2];
                                        biasEntry[1] = (String) frameArray[j][16];
                                        biasEntry[2] = ((Double) frameArray[j][3]).doubleValue();

                                        int[] dims = (int[]) frameArray[j][14];

                                        biasEntry[3] = 0;
                                        biasEntry[4] = 0;

                                        if (dims != null) {
                                            if (dims.length == 2) {
                                                if (cfaString.equals("yes")) {
                                                    if ((dims[0] & 1) != 0) {
                                                        dims[0]--;
                                                    }
                                                    if ((dims[1] & 1) != 0) {
                                                        dims[1]--;
                                                    }
                                                }
                                                biasEntry[3] = dims[0];
                                                biasEntry[4] = dims[1];
                                            } else if (dims.length == 4) {
                                                biasEntry[3] = dims[2];
                                                biasEntry[4] = dims[3];
                                            }
                                        }

                                        biasList.add(biasEntry);
                                    }

                                } else if (flatChannels != null && flatSessions != null) {

                                    boolean channelMatch = false;

                                    outer: for (int p = 0; biasChannels != null && p < flatChannels.length; p++) {
                                        for (int q = 0; q < biasChannels.length; q++) {
                                            if (flatChannels[p].equals(biasChannels[q]) | biasChannels[q].equals("all channels")
                                                    | flatChannels[p].equals("all channels")) {
                                                channelMatch = true;
                                                break outer;
                                            }
                                        }
                                    }

                                    boolean sessionMatch = false;

                                    outer: for (int p = 0; biasSessions != null && p < flatSessions.length; p++) {
                                        for (int q = 0; q < biasSessions.length; q++) {
                                            if (flatSessions[p].equals(biasSessions[q]) | biasSessions[q].equals("all sessions")
                                                    | flatSessions[p].equals("all sessions")) {
                                                sessionMatch = true;
                                                break outer;
                                            }
                                        }
                                    }

                                    if (sessionMatch && channelMatch) {

                                        biasMaster = true;

                                        Object[] biasEntry = new Object[5];
                                        biasEntry[0] = (File) frameArray[j][2];
                                        biasEntry[1] = (String) frameArray[j][16];
                                        biasEntry[2] = ((Double) frameArray[j][3]).doubleValue();

                                        int[] dims = (int[]) frameArray[j][14];

                                        biasEntry[3] = 0;
                                        biasEntry[4] = 0;

                                        if (dims != null) {
                                            if (dims.length == 2) {
                                                if (cfaString.equals("yes")) {
                                                    if ((dims[0] & 1) != 0) {
                                                        dims[0]--;
                                                    }
                                                    if ((dims[1] & 1) != 0) {
                                                        dims[1]--;
                                                    }
                                                }
                                                biasEntry[3] = dims[0];
                                                biasEntry[4] = dims[1];
                                            } else if (dims.length == 4) {
                                                biasEntry[3] = dims[2];
                                                biasEntry[4] = dims[3];
                                            }
                                        }

                                        biasList.add(biasEntry);
                                    }

                                }

                            }

                        }

                        // Restores the flat's CFA values. Otherwise the loader and the bad pixel,
                        // blur and model steps would see the values of the last calibration frame
                        // scanned.
                        cfaString = flatCfaString;
                        metaCfaString = flatMetaCfaString;

                        // The list is passed empty, so the matcher gets no flat candidates for a
                        // flat.
                        ArrayList flatList = new ArrayList<>();

                        // find the matching master calibration frames for this flat
                        MasterCalibrationFrameMatcher matcher = new MasterCalibrationFrameMatcher(biasList, darkList, flatList,
                                badPixelMapList, ISOnumber, ExpTimeNumber, ProcessedFileName, frameWidth, frameHeight,
                                (File) groupStringArray[k][1], TalbeVik.frameTypeNames[1],
                                calibrator.coldPixelsEnabled);
                        // The matcher runs on its own SwingWorker thread. This thread polls it
                        // every 20 ms and stops it when this worker is cancelled or the monitor
                        // asks to cancel.
                        matcher.execute();

                        while (!matcher.isDone()) {
                            try {
                                Thread.sleep(20L);
                            } catch (InterruptedException ignore) {
                                // An interrupt marks this worker as cancelled. The check just
                                // below then cancels the matcher and returns null.
                                cancel(true);
                            }
                            if (IntegrationPanel.progressMonitor.isCancelRequested()) {
                                cancel(true);
                            }
                            if (this.isCancelled()) {
                                matcher.cancel(true);
                                matcher = null;
                                return null;
                            }
                        }

                        Object[] matchResult = null;

                        try {

                            matchResult = (Object[]) matcher.get();

                        } catch (InterruptedException e) {

                            cancel(true);

                        } catch (ExecutionException e) {

                            // popup only once for the same class
                            WorkerErrorDialog.showWorkerError(e, new String("MasterCalibrationFrameMatcher"));
                            cancel(true);

                        } catch (CancellationException e) {

                            cancel(true);
                        }

                        // Any failure of get cancels this worker, so past this check matchResult
                        // comes from a matcher that finished normally.
                        if (this.isCancelled()) {

                            return null;

                        }

                        // Result slots read here are 0 and 1 for the bias path and name, 2 and 3
                        // for the dark, and 6 and 7 for the bad pixel map. A non-null path also
                        // sets the matching flag. Slots 4 and 5 are not read.
                        if (matchResult[0] != null) {
                            biasMapFilePath = (File) matchResult[0];
                            biasMapFile = (String) matchResult[1];
                            biasMaster = true;
                        }

                        if (matchResult[2] != null) {
                            darkMapFilePath = (File) matchResult[2];
                            darkMapFile = (String) matchResult[3];
                            darkMaster = true;
                        }

                        if (matchResult[6] != null) {
                            badPixelMapFilePath = (File) matchResult[6];
                            badPixelMapFile = (String) matchResult[7];
                            badPixelMapMaster = true;
                        }

                        // Stores the masters chosen for this flat, or null where none was found.
                        loaderTable[counter2][1] = biasMapFilePath;
                        loaderTable[counter2][2] = biasMapFile;
                        loaderTable[counter2][3] = darkMapFilePath;
                        loaderTable[counter2][4] = darkMapFile;
                        loaderTable[counter2][7] = badPixelMapFilePath;
                        loaderTable[counter2][8] = badPixelMapFile;

                        // Column 8 holds the flat's filter name, copied from column 16 of the
                        // frame table.
                        String flatFilterName = (String) groupStringArray[k][8];

                        // The loader gets the flat's File, the restored metaCfaString,
                        // useBiasFrames, and the chosen dark, bad pixel map and bias with their
                        // flags. It also gets the flat frame type TalbeVik.frameTypeNames[1],
                        // coldPixelsEnabled and WorkerPools.currentDebayer.
                        generalImageLoader[counter2] = new GeneralImageLoader(flatFilterName, "rawLinearImage", false,
                                (File) groupStringArray[k][1], 1.0, 1.0, 1.0, false, WorkerPools.currentDebayer,
                                metaCfaString, calibrator.useBiasFrames, false, darkMaster, darkMapFilePath, darkMapFile,
                                badPixelMapMaster, badPixelMapFilePath, badPixelMapFile, biasMaster, biasMapFilePath,
                                biasMapFile, false, null, null, false, (Object[][][]) null, 0, CalibrationPanel.emptyArgs,
                                CalibrationPanel.optionTitle, CalibrationPanel.optionMessage, false, false, false,
                                1.0, 1.0, null, false, defaultBlurMethod, null, null, null, "getComposition", false, 0.0,
                                TalbeVik.frameTypeNames[1], coldPixelsEnabled, loaderValues, false);

                        counter2++;
                    }

                }

                // flatCount is the number of loaders made for group i. It sizes the file mapping,
                // the analysis table and the normalization loop, and it goes into the file name.
                int flatCount = counter2;

                // Any mode other than TalbeVik.normalizationModes[0] takes this branch. Each flat
                // is loaded, analysed and written to a file mapping, then normalized there against
                // the group's median statistics, and finally integrated from the mapping.
                if (!integrationMode.equals(TalbeVik.normalizationModes[0])) {

                    // normalize the flats in a file mapping before integration
                    int width = -1;
                    int height = -1;
                    int pixelsLength = -1;
                    int numBands = -1;
                    int dataType = DataBuffer.TYPE_DOUBLE;
                    // 4194304 is 4 x 1024 x 1024 values. It is lowered to the pixel count of one
                    // band for smaller frames; for example, 2000 x 1500 gives 3000000.
                    int chunkSize = 4194304;
                    String filePath = "flats";
                    byte[] byteInputBuffer = null;
                    short[] shortInputBuffer = null;
                    int[] intInputBuffer = null;
                    float[] floatInputBuffer = null;
                    double[] backgroundCorners = null;
                    // Filled from the first flat by Statistics.maxPixelValue, then passed to every
                    // normalizer and, through mappingInfo, to the integrator.
                    double divisor = 0.0;
                    ColorSpace colorSpace = null;
                    boolean hasAlpha = false;
                    boolean alphaPremultiplied = false;
                    int transparency = -1;
                    ComponentColorModel colorModel = null;

                    if (this.isCancelled()) {

                        return null;

                    }

                    // Within a group, a percentage p of the group's work maps to ((p *
                    // flatGroupStep + (i - 1) * flatGroupStep * 100) * 0.8 + 10) / 100 of this
                    // worker's step. Loading covers p 5 to 50, normalization 50 to 70, and
                    // integration 70 to 95. Example with one group, step 1 and pendingCount 1: p =
                    // 5 gives (4 + 10) / 100 * 90 = 12.6, shown as 12.
                    this.setProgress(Math.min((int) ((((5.0 * flatGroupStep + (i - 1) * flatGroupStep * 100.0) * 0.8
                            + 10.0) / 100.0 * calibrator.progressStep
                            + (calibrator.pendingCount - 1.0) * calibrator.progressStep) * 90.0), 100));

                    loadString = "2) CALIBRATE: loading and analysing " + flatCount + " flats for flat normalization...";

                    ConsolePanel.writeLine(loadString);
                    IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadString, null, 0, 0);

                    // Called before the first FlatAnalysisTask of the group, and again after the
                    // last one has been joined.
                    FlatAnalysisTask.clearBuffers();

                    int numBandsFlat = -1;

                    Object[][][] flatInfoTable = null;

                    // flatStep = 1 / flatCount measures loading progress; for example, 10 flats
                    // give 0.1 per flat.
                    double flatStep = 1.0 / flatCount;

                    int loadIndex = 0;

                    // loadIndex follows the row order used when the loaders were built, so
                    // generalImageLoader[loadIndex] is the loader of row k.
                    for (int k = 0; k < groupStringArray.length; k++) {

                        if (((Integer) groupStringArray[k][4]).intValue() == i) {

                            // Flats are loaded one at a time. The next loader starts only after
                            // this one is done and its data has been written and analysed.
                            generalImageLoader[loadIndex].execute();

                            while (!generalImageLoader[loadIndex].isDone()) {

                                try {
                                    Thread.sleep(100L);

                                } catch (InterruptedException ignore) {

                                    // On interrupt the loader is cancelled and the job ends with
                                    // null. If a mapping is already open, done() closes it later.
                                    generalImageLoader[loadIndex].cancel(true);

                                    // clean up
                                    generalImageLoader[loadIndex] = null;
                                    return null;

                                }

                            }

                            Object[] frameResult = null;

                            try {

                                // frameResult slots used below: 1 is the image, 4 the corner
                                // background, and 42 the cold pixel data.
                                frameResult = (Object[]) generalImageLoader[loadIndex].get();

                                // store the cold pixel info of the loaded flat
                                if (calibrator.coldPixelsEnabled) {

                                    double[] coldPix = null;

                                    if (frameResult[42] != null) {

                                        coldPix = (double[]) frameResult[42];

                                    }

                                    // Finds this flat's loaderTable row by comparing paths and
                                    // stores its cold pixel data there. A flat without such data
                                    // stores null.
                                    File workerFile = generalImageLoader[loadIndex].getFrameFile();

                                    int rows = loaderTable.length;

                                    for (int g = 0; g < rows; g++) {

                                        File file = (File) loaderTable[g][0];

                                        if (workerFile.toString().equals(file.toString())) {

                                            loaderTable[g][10] = coldPix;

                                            break;

                                        }

                                    }

                                }

                                // clean up
                                generalImageLoader[loadIndex] = null;

                            } catch (InterruptedException e) {

                                cancel(true);

                            } catch (ExecutionException e) {

                                // popup only once for the same class
                                WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
                                cancel(true);

                            } catch (CancellationException e) {

                                cancel(true);
                            }

                            if (this.isCancelled()) {

                                return null;

                            }

                            // The first flat fixes the band count of the analysis table: 3 for CFA
                            // flats, otherwise the raster's band count. Every later flat's results
                            // go into a table of that size.
                            if (loadIndex == 0) {

                                if (!cfaString.equals("yes")) {

                                    // Reads the band count from the loaded image in slot 1 of the
                                    // loader's result.
                                    numBandsFlat = ((BufferedImage) frameResult[1]).getRaster().getNumBands();

                                } else {

                                    numBandsFlat = 3;

                                }

                                flatInfoTable = new Object[flatCount][2][numBandsFlat];

                            }

                            if (this.isCancelled()) {

                                return null;

                            }

                            // loadIndex is still 0-based here, so the message counts from 1; for
                            // example, the first flat reads "1 of 10".
                            loadString = "2) CALIBRATE: loaded flat " + (loadIndex + 1) + " of " + flatCount
                                    + " flats, starting analysis...";

                            ConsolePanel.writeLine(loadString);
                            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadString,
                                    null, 0, 0);

                            // analyse the flat in the background while it is written to the file mapping
                            FlatAnalysisTask aFT = new FlatAnalysisTask(frameResult, cfaString, metaCfaString);

                            // The task listens to its own property changes. It is removed as its
                            // own listener once its result is taken, or when this job stops while
                            // waiting for it.
                            aFT.addPropertyChangeListener(aFT);

                            // The analysis runs on the analysis executor while this thread copies
                            // the same flat into the mapping. Its result is joined after the copy.
                            WorkerPools.analysisExecutor.submit(aFT);

                            // The first flat fixes the layout of the whole mapping: size, band
                            // count, sample type, colour model, corner background and divisor.
                            // Every later flat is written with this layout.
                            if (loadIndex == 0) {

                                loadString = "2) CALIBRATE: creating file mapper for flats...";

                                ConsolePanel.writeLine(loadString);
                                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadString,
                                        null, 0, 0);

                                width = ((BufferedImage) frameResult[1]).getWidth();
                                height = ((BufferedImage) frameResult[1]).getHeight();
                                pixelsLength = width * height;
                                numBands = ((BufferedImage) frameResult[1]).getRaster().getNumBands();
                                dataType = ((BufferedImage) frameResult[1]).getRaster().getDataBuffer().getDataType();

                                // totalPix counts all samples of one flat; for example, 4000 x
                                // 3000 with 1 band gives 12000000.
                                int totalPix = pixelsLength * numBands;

                                if (chunkSize > pixelsLength) {

                                    chunkSize = pixelsLength;

                                }

                                if (frameResult[4] != null) {

                                    // average background of the 4 corners of the image
                                    backgroundCorners = (double[]) frameResult[4];

                                } else {

                                    backgroundCorners = null;

                                }

                                // The first flat's colour model parts are kept separately. They
                                // are stored in mappingInfo so the integrator can describe the
                                // mapped flats.
                                colorSpace = ((BufferedImage) frameResult[1]).getColorModel().getColorSpace();
                                hasAlpha = ((BufferedImage) frameResult[1]).getColorModel().hasAlpha();
                                alphaPremultiplied = ((BufferedImage) frameResult[1]).getColorModel().isAlphaPremultiplied();
                                transparency = ((BufferedImage) frameResult[1]).getColorModel().getTransparency();

                                // Rebuilt from the first flat's colour space, alpha settings and
                                // transparency with its data type, and passed to the integrator in
                                // mappingInfo.
                                colorModel = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, transparency,
                                        dataType);

                                divisor = Statistics.maxPixelValue(frameResult);

                                // bytes needed for one flat
                                long byteSize;

                                // Bytes per sample follow the data type: 1 for byte, 2 for either
                                // short type, 4 for int and float, and 8 for double or anything
                                // else. Example: 12000000 unsigned shorts take 24000000 bytes,
                                // which rounds to 23 MB.
                                if (dataType == DataBuffer.TYPE_BYTE) {

                                    byteSize = totalPix;

                                } else if (dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {

                                    byteSize = totalPix * 2L;

                                } else if (dataType == DataBuffer.TYPE_INT | dataType == DataBuffer.TYPE_FLOAT) {

                                    byteSize = totalPix * 4L;

                                } else if (dataType == DataBuffer.TYPE_DOUBLE) {

                                    byteSize = totalPix * 8L;

                                } else {

                                    byteSize = totalPix * 8L;

                                }

                                int megaBytes = (int) Math.round(byteSize / 1.048576E06);

                                loadString = "2) CALIBRATE:  got size of 1 flat frame: " + megaBytes + " MegaBytes";

                                ConsolePanel.writeLine(loadString);
                                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadString,
                                        null, 0, 0);

                                // in GigaBytes
                                calibrator.thresholdValue = megaBytes * flatCount / 1024.0;

                                // The mapping needs megaBytes * flatCount / 1024 GB; for example,
                                // 23 MB x 50 flats = 1.12 GB. Free space must exceed that plus a 2
                                // GB reserve, or the job is cancelled after the warning.
                                if (TalbeVik.freeSpaceGb - 2.0 < calibrator.thresholdValue) {
                                    this.cancel(true);

                                    JTextArea showDrive = new JTextArea();
                                    showDrive.setEditable(false);
                                    showDrive.setFont(TalbeVik.messageFont);
                                    showDrive.setBackground(Color.DARK_GRAY);
                                    showDrive.setForeground(new Color(204, 255, 255));
                                    showDrive.append(System.lineSeparator());
                                    showDrive.append("There isn't enough free space on this harddisk partition");
                                    showDrive.append(System.lineSeparator());
                                    showDrive.append("for APP to perform it's task.");
                                    showDrive.append(System.lineSeparator() + System.lineSeparator());
                                    showDrive.append("Please make room on your harddrive or");
                                    showDrive.append(System.lineSeparator() + System.lineSeparator());
                                    showDrive.append("choose another harddisk partition with enough free space");
                                    showDrive.append(System.lineSeparator() + System.lineSeparator());
                                    showDrive.append("                      free space left in GBs: "
                                            + TalbeVik.gbFormatter.format(TalbeVik.freeSpaceGb));
                                    showDrive.append(System.lineSeparator());
                                    showDrive.append("harddisk space required for this task in GBs: "
                                            + TalbeVik.gbFormatter.format(calibrator.thresholdValue));
                                    showDrive.append(System.lineSeparator() + System.lineSeparator());

                                    JOptionPane.showMessageDialog(TalbeVik.mainFrame, showDrive,
                                            "Not enough free harddisk space", JOptionPane.WARNING_MESSAGE,
                                            TalbeVik.warningIcon);

                                    // important to cancel the process
                                    this.cancel(true);
                                } else {

                                    // With enough space, the notifier is queued on the event
                                    // dispatch thread, since Swing components are updated there.
                                    SwingUtilities.invokeLater(new IntegrationSpaceNotifier(this));

                                }

                                if (this.isCancelled()) {

                                    return null;

                                }

                                // Created once per group from the first flat's layout: flatCount
                                // slots, totalPix values per slot, dataType and chunkSize. Each
                                // flat is then written into slot loadIndex.
                                fileMapping = new MemoryFileMapper(filePath, flatCount, totalPix, dataType, chunkSize, false,
                                        (Object[][]) null);

                                // The band buffers hold one band of pixelsLength values. Byte data
                                // uses the byte buffer, int data the int buffer, float and double
                                // data the float buffer, and short data the short buffer.
                                if (dataType == DataBuffer.TYPE_BYTE) {

                                    byteInputBuffer = new byte[pixelsLength];
                                    intInputBuffer = new int[pixelsLength];

                                } else if (dataType != DataBuffer.TYPE_USHORT && dataType != DataBuffer.TYPE_SHORT) {

                                    if (dataType == DataBuffer.TYPE_INT) {

                                        intInputBuffer = new int[pixelsLength];

                                    } else if (dataType == DataBuffer.TYPE_FLOAT | dataType == DataBuffer.TYPE_DOUBLE) {

                                        floatInputBuffer = new float[pixelsLength];

                                    }

                                } else {

                                    shortInputBuffer = new short[pixelsLength];
                                    intInputBuffer = new int[pixelsLength];

                                }

                            }

                            // check disk space
                            if (TalbeVik.freeSpaceGb - 2.0 < 0.0) {
                                this.cancel(true);

                                JTextArea showDrive = new JTextArea();
                                showDrive.setEditable(false);
                                showDrive.setFont(TalbeVik.messageFont);
                                showDrive.setBackground(Color.DARK_GRAY);
                                showDrive.setForeground(new Color(204, 255, 255));
                                showDrive.append(System.lineSeparator());
                                showDrive.append("There isn't enough free space on this harddisk partition");
                                showDrive.append(System.lineSeparator());
                                showDrive.append("for APP to perform it's task.");
                                showDrive.append(System.lineSeparator() + System.lineSeparator());
                                showDrive.append("Please make room on your harddrive or");
                                showDrive.append(System.lineSeparator() + System.lineSeparator());
                                showDrive.append("choose another harddisk partition with enough free space");
                                showDrive.append(System.lineSeparator() + System.lineSeparator());
                                showDrive.append("                      free space left in GBs: "
                                        + TalbeVik.gbFormatter.format(TalbeVik.freeSpaceGb));
                                showDrive.append(System.lineSeparator());
                                showDrive.append("harddisk space required for this task in GBs: "
                                        + TalbeVik.gbFormatter.format(calibrator.thresholdValue));
                                showDrive.append(System.lineSeparator() + System.lineSeparator());

                                JOptionPane.showMessageDialog(TalbeVik.mainFrame, showDrive,
                                        "Not enough free harddisk space", JOptionPane.WARNING_MESSAGE,
                                        TalbeVik.warningIcon);

                                // important to cancel the process
                                this.cancel(true);
                            }

                            if (this.isCancelled()) {

                                return null;

                            }

                            loadString = "2) CALIBRATE: writing flat " + (loadIndex + 1) + " of " + flatCount
                                    + " to flat file mapping...";

                            ConsolePanel.writeLine(loadString);
                            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadString,
                                    null, 0, 0);

                            // write every band of the flat to the file mapping
                            if (dataType == DataBuffer.TYPE_BYTE) {

                                for (int band = 0; band < numBands; band++) {

                                    for (int y = 0; y < height; y++) {

                                        int xy = y * width;

                                        for (int x = 0; x < width; x++) {

                                            byteInputBuffer[x + xy] = (byte) ((BufferedImage) frameResult[1]).getRaster()
                                                    .getSample(x, y, band);

                                        }

                                    }

                                    // Each band write goes to slot loadIndex, so flat order in the
                                    // mapping matches loader order.
                                    fileMapping.writeBytes(band * pixelsLength, byteInputBuffer, loadIndex);

                                }

                            } else if (dataType != DataBuffer.TYPE_USHORT && dataType != DataBuffer.TYPE_SHORT) {

                                if (dataType == DataBuffer.TYPE_INT) {

                                    for (int band = 0; band < numBands; band++) {

                                        for (int y = 0; y < height; y++) {

                                            int xy = y * width;

                                            for (int x = 0; x < width; x++) {

                                                intInputBuffer[x + xy] = ((BufferedImage) frameResult[1]).getRaster()
                                                        .getSample(x, y, band);

                                            }

                                        }

                                        fileMapping.writeInts(band * pixelsLength, intInputBuffer, loadIndex);

                                    }

                                } else if (dataType == DataBuffer.TYPE_FLOAT) {

                                    for (int band = 0; band < numBands; band++) {

                                        for (int y = 0; y < height; y++) {

                                            int xy = y * width;

                                            for (int x = 0; x < width; x++) {

                                                floatInputBuffer[x + xy] = ((BufferedImage) frameResult[1]).getRaster()
                                                        .getSampleFloat(x, y, band);

                                            }

                                        }

                                        fileMapping.writeFloats(band * pixelsLength, floatInputBuffer, loadIndex);

                                    }

                                } else if (dataType == DataBuffer.TYPE_DOUBLE) {

                                    for (int band = 0; band < numBands; band++) {

                                        for (int y = 0; y < height; y++) {

                                            int xy = y * width;

                                            for (int x = 0; x < width; x++) {

                                                // Double samples are narrowed to float, so double
                                                // flats are stored and read back as floats.
                                                floatInputBuffer[x + xy] = (float) ((BufferedImage) frameResult[1])
                                                        .getRaster().getSampleDouble(x, y, band);

                                            }

                                        }

                                        fileMapping.writeFloats(band * pixelsLength, floatInputBuffer, loadIndex);

                                    }

                                }

                            } else {

                                for (int band = 0; band < numBands; band++) {

                                    for (int y = 0; y < height; y++) {

                                        int xy = y * width;

                                        for (int x = 0; x < width; x++) {

                                            shortInputBuffer[x + xy] = (short) ((BufferedImage) frameResult[1]).getRaster()
                                                    .getSample(x, y, band);

                                        }

                                    }

                                    fileMapping.writeShorts(band * pixelsLength, shortInputBuffer, loadIndex);

                                }

                            }

                            // Joins the analysis started before the copy. An interrupt cancels the
                            // analysis, unlinks it and ends the job.
                            while (!aFT.isDone()) {

                                try {
                                    Thread.sleep(100L);

                                } catch (InterruptedException ignore) {

                                    aFT.cancel(true);

                                    // unlink from main container
                                    aFT.removePropertyChangeListener(aFT);

                                    return null;

                                }

                            }

                            // Loading moves p from 5 towards 50: for the flat at 0-based index k,
                            // p = 5 + 45 * k * flatStep. Example with one group of 10 flats at k =
                            // 4: p = 23, so (23 * 0.8 + 10) / 100 * 90 = 25.56, shown as 25.
                            this.setProgress(Math.min((int) ((((5.0 * flatGroupStep
                                    + 45.0 * (loadIndex * flatStep) * flatGroupStep
                                    + (i - 1) * flatGroupStep * 100.0) * 0.8 + 10.0) / 100.0 * calibrator.progressStep
                                    + (calibrator.pendingCount - 1.0) * calibrator.progressStep) * 90.0), 100));

                            try {

                                // Result layout: [0] holds per band locations and [1] per band
                                // dispersions, each numBandsFlat Double values.
                                flatInfoTable[loadIndex] = (Object[][]) aFT.get();

                            } catch (InterruptedException e) {

                                cancel(true);

                            } catch (ExecutionException e) {

                                // popup only once for the same class
                                WorkerErrorDialog.showWorkerError(e, new String("AnalyseFlatTask"));
                                cancel(true);

                            } catch (CancellationException e) {

                                cancel(true);

                            }

                            if (this.isCancelled()) {

                                return null;

                            }

                            aFT.removePropertyChangeListener(aFT);

                            // Copies this flat's statistics out of the table for the log lines
                            // only. The table itself goes unchanged to medianAnalysis.
                            double[] avgValues = new double[numBandsFlat];
                            double[] devValues = new double[numBandsFlat];

                            for (int j = 0; j < numBandsFlat; j++) {

                                avgValues[j] = (Double) flatInfoTable[loadIndex][0][j];
                                devValues[j] = (Double) flatInfoTable[loadIndex][1][j];
                            }

                            // Raised only after the flat's analysis is stored, so the log line
                            // below counts finished flats.
                            loadIndex++;

                            if (this.isCancelled()) {

                                return null;

                            }

                            String out = "";

                            for (int j = 0; j < numBandsFlat; j++) {

                                out = out + "2) CALIBRATE: location of flat "
                                        + ScientificFormatter.formatScientific(avgValues[j], 10)
                                        + " dispersion of flat " + ScientificFormatter.formatScientific(devValues[j], 10)
                                        + System.lineSeparator();

                            }

                            String tempString2 = "2) CALIBRATE: got analytical results of " + loadIndex + " of " + flatCount
                                    + " flats." + System.lineSeparator() + out;

                            ConsolePanel.writeLine(tempString2);
                            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, tempString2,
                                    null, 0, 0);

                            System.gc();

                        }

                    }

                    FlatAnalysisTask.clearBuffers();

                    loadString = "2) CALIBRATE: calculating normalization details of flats...";

                    ConsolePanel.writeLine(loadString);
                    IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadString, null, 0, 0);

                    // normArray[0] is the per flat table of median and own statistics. Every
                    // ImageNormalizer below gets it together with the index of the flat it works
                    // on.
                    Object[] normArray = medianAnalysis(flatInfoTable);

                    if (this.isCancelled()) {

                        return null;

                    }

                    this.setProgress(Math.min((int) ((((5.0 * flatGroupStep + 45.0 * flatGroupStep
                            + (i - 1) * flatGroupStep * 100.0) * 0.8 + 10.0) / 100.0 * calibrator.progressStep
                            + (calibrator.pendingCount - 1.0) * calibrator.progressStep) * 90.0), 100));

                    loadString = "2) CALIBRATE: normalizing all flats in file mapping...";

                    ConsolePanel.writeLine(loadString);
                    IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadString, null, 0, 0);

                    System.gc();

                    // Two buffers of all bands let one flat be normalized on the executor while the
                    // other is read from the mapping, each band through bandData to its own place.
                    float[] flatData = new float[pixelsLength * numBands];
                    float[] partnerFlatData = new float[pixelsLength * numBands];
                    float[] bandData = new float[pixelsLength];

                    // iNW normalizes the partner flat l - 1. It is started at the top of pass l
                    // and joined after flat l has been read.
                    ImageNormalizer iNW = null;

                    // flats are processed in pairs: one is normalized while the other is read
                    for (int l = 0; l < flatCount; l += 2) {

                        // True from l = 2 on: the partner flat l - 1, read into partnerFlatData in
                        // the previous pass, is normalized while flat l is read. Trace for 4
                        // flats: pass 0 reads 0, normalizes 0 while reading 1, writes 0; pass 2
                        // normalizes 1 while reading 2, writes 1, normalizes 2 while reading 3,
                        // writes 2, then normalizes and writes 3.
                        if (l - 1 > 0 && l - 1 < flatCount) {

                            loadString = "2) CALIBRATE: normalizing flat " + l + " of " + flatCount
                                    + " from flat file mapping...";

                            ConsolePanel.writeLine(loadString);
                            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadString,
                                    null, 0, 0);

                            iNW = new ImageNormalizer(null, (Object[][]) normArray[0], l - 1, integrationMode, false,
                                    filterName, metaCfaString, partnerFlatData, width, height, divisor);

                            WorkerPools.normalizeExecutor.submit(iNW);

                        }

                        loadString = "2) CALIBRATE: loading flat " + (l + 1) + " of " + flatCount
                                + " from flat file mapping...";

                        ConsolePanel.writeLine(loadString);
                        IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadString, null,
                                0, 0);

                        // Each band is read and widened to float into bandData, then copied to its
                        // place in flatData. The read method follows the stored sample type.
                        if (dataType == DataBuffer.TYPE_BYTE) {

                            for (int band = 0; band < numBands; band++) {

                                if (this.isCancelled()) {

                                    return null;

                                }

                                // Reads pixelsLength values of band band from slot l, starting at
                                // that band's offset.
                                fileMapping.readBytesAsFloats(band * pixelsLength, pixelsLength, l, bandData);
                                System.arraycopy(bandData, 0, flatData, band * pixelsLength, pixelsLength);

                            }

                        } else if (dataType != DataBuffer.TYPE_USHORT && dataType != DataBuffer.TYPE_SHORT) {

                            if (dataType == DataBuffer.TYPE_INT) {

                                for (int band = 0; band < numBands; band++) {

                                    if (this.isCancelled()) {

                                        return null;

                                    }

                                    fileMapping.readIntsAsFloats(band * pixelsLength, pixelsLength, l, bandData);
                                    System.arraycopy(bandData, 0, flatData, band * pixelsLength, pixelsLength);

                                }

                            } else if (dataType == DataBuffer.TYPE_FLOAT | dataType == DataBuffer.TYPE_DOUBLE) {

                                for (int band = 0; band < numBands; band++) {

                                    if (this.isCancelled()) {

                                        return null;

                                    }

                                    fileMapping.readFloats(band * pixelsLength, pixelsLength, l, bandData);
                                    System.arraycopy(bandData, 0, flatData, band * pixelsLength, pixelsLength);

                                }

                            }

                        } else {

                            for (int band = 0; band < numBands; band++) {

                                if (this.isCancelled()) {

                                    return null;

                                }

                                fileMapping.readShortsAsFloats(band * pixelsLength, pixelsLength, l, bandData);
                                System.arraycopy(bandData, 0, flatData, band * pixelsLength, pixelsLength);

                            }

                        }

                        // join result of the partner normalization
                        if (l - 1 > 0 && l - 1 < flatCount) {

                            // Joined only after flat l has been read, so the read overlaps the
                            // partner's normalization. The partner's result then goes back to slot
                            // l - 1.
                            while (!iNW.isDone()) {

                                try {
                                    Thread.sleep(50L);

                                } catch (InterruptedException ignore) {

                                    iNW.cancel(true);

                                    return null;

                                }

                            }

                            try {

                                // The partner's normalized data is written back below.
                                partnerFlatData = (float[]) ((Object[]) iNW.get())[0];

                            } catch (InterruptedException e) {

                                cancel(true);

                            } catch (ExecutionException e) {

                                // popup only once for the same class
                                WorkerErrorDialog.showWorkerError(e, new String("ImageNormalizer"));
                                cancel(true);

                            } catch (CancellationException e) {

                                cancel(true);

                            }

                            if (this.isCancelled()) {

                                return null;

                            }

                            // Writes all bands from offset 0 of slot l - 1, converting the floats
                            // back to the stored sample type.
                            if (dataType == DataBuffer.TYPE_BYTE) {

                                fileMapping.writeFloatsAsBytes(0, partnerFlatData, l - 1);

                            } else if (dataType != DataBuffer.TYPE_USHORT && dataType != DataBuffer.TYPE_SHORT) {

                                if (dataType == DataBuffer.TYPE_INT) {

                                    fileMapping.writeFloatsAsInts(0, partnerFlatData, l - 1);

                                } else if (dataType == DataBuffer.TYPE_FLOAT | dataType == DataBuffer.TYPE_DOUBLE) {

                                    fileMapping.writeFloats(0, partnerFlatData, l - 1);

                                }

                            } else {

                                fileMapping.writeFloatsAsShorts(0, partnerFlatData, l - 1);

                            }

                        }

                        loadString = "2) CALIBRATE: normalizing flat " + (l + 1) + " of " + flatCount
                                + " from flat file mapping...";

                        ConsolePanel.writeLine(loadString);
                        IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadString, null,
                                0, 0);

                        // Normalizes flat l on the executor. While it runs, the next flat l + 1 is
                        // read into partnerFlatData, which is free again because its previous
                        // contents were already written to slot l - 1.
                        ImageNormalizer flatNormalizer = new ImageNormalizer(null, (Object[][]) normArray[0], l,
                                integrationMode, false, filterName, metaCfaString, flatData, width, height, divisor);

                        WorkerPools.normalizeExecutor.submit(flatNormalizer);

                        // Skipped in the last pass when the flat count is odd, because flat l is
                        // then the last one; for example, with 3 flats, pass 2 reads nothing more.
                        if (l + 1 < flatCount) {

                            loadString = "2) CALIBRATE: loading flat " + (l + 1 + 1) + " of " + flatCount
                                    + " from flat file mapping...";

                            ConsolePanel.writeLine(loadString);
                            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadString,
                                    null, 0, 0);

                            // read partner flat
                            if (dataType == DataBuffer.TYPE_BYTE) {

                                for (int band = 0; band < numBands; band++) {

                                    if (this.isCancelled()) {

                                        return null;

                                    }

                                    fileMapping.readBytesAsFloats(band * pixelsLength, pixelsLength, l + 1, bandData);
                                    System.arraycopy(bandData, 0, partnerFlatData, band * pixelsLength, pixelsLength);

                                }

                            } else if (dataType != DataBuffer.TYPE_USHORT && dataType != DataBuffer.TYPE_SHORT) {

                                if (dataType == DataBuffer.TYPE_INT) {

                                    for (int band = 0; band < numBands; band++) {

                                        if (this.isCancelled()) {

                                            return null;

                                        }

                                        fileMapping.readIntsAsFloats(band * pixelsLength, pixelsLength, l + 1, bandData);
                                        System.arraycopy(bandData, 0, partnerFlatData, band * pixelsLength, pixelsLength);

                                    }

                                } else if (dataType == DataBuffer.TYPE_FLOAT | dataType == DataBuffer.TYPE_DOUBLE) {

                                    for (int band = 0; band < numBands; band++) {

                                        if (this.isCancelled()) {

                                            return null;

                                        }

                                        fileMapping.readFloats(band * pixelsLength, pixelsLength, l + 1, bandData);
                                        System.arraycopy(bandData, 0, partnerFlatData, band * pixelsLength, pixelsLength);

                                    }

                                }

                            } else {

                                for (int band = 0; band < numBands; band++) {

                                    if (this.isCancelled()) {

                                        return null;

                                    }

                                    fileMapping.readShortsAsFloats(band * pixelsLength, pixelsLength, l + 1, bandData);
                                    System.arraycopy(bandData, 0, partnerFlatData, band * pixelsLength, pixelsLength);

                                }

                            }

                        }

                        // Waits for flat l. flatData then holds the normalized values, which are
                        // written back to slot l below.
                        while (!flatNormalizer.isDone()) {

                            try {
                                Thread.sleep(50L);

                            } catch (InterruptedException ignore) {

                                flatNormalizer.cancel(true);

                                return null;

                            }

                        }

                        try {

                            flatData = (float[]) ((Object[]) flatNormalizer.get())[0];

                        } catch (InterruptedException e) {

                            cancel(true);

                        } catch (ExecutionException e) {

                            // popup only once for the same class
                            WorkerErrorDialog.showWorkerError(e, new String("ImageNormalizer"));
                            cancel(true);

                        } catch (CancellationException e) {

                            cancel(true);

                        }

                        iNW = null;

                        if (this.isCancelled()) {

                            return null;

                        }

                        // Normalization moves p from 50 towards 70: p = 50 + 20 * (l + 1) /
                        // flatCount. Example with 4 flats after pass 0: p = 55.
                        this.setProgress(Math.min((int) ((((5.0 * flatGroupStep + 45.0 * flatGroupStep
                                + 20.0 * ((l + 1) * flatStep) * flatGroupStep
                                + (i - 1) * flatGroupStep * 100.0) * 0.8 + 10.0) / 100.0 * calibrator.progressStep
                                + (calibrator.pendingCount - 1.0) * calibrator.progressStep) * 90.0), 100));

                        loadString = "2) CALIBRATE: writing normalized flat " + (l + 1) + " of " + flatCount
                                + " back to flat file mapping...";

                        ConsolePanel.writeLine(loadString);
                        IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadString, null,
                                0, 0);

                        // write back the normalized data into the file mapping
                        if (dataType == DataBuffer.TYPE_BYTE) {

                            // Writes back all bands, pixelsLength values each, from the start
                            // of slot l.
                            fileMapping.writeFloatsAsBytes(0, flatData, l);

                        } else if (dataType != DataBuffer.TYPE_USHORT && dataType != DataBuffer.TYPE_SHORT) {

                            if (dataType == DataBuffer.TYPE_INT) {

                                fileMapping.writeFloatsAsInts(0, flatData, l);

                            } else if (dataType == DataBuffer.TYPE_FLOAT | dataType == DataBuffer.TYPE_DOUBLE) {

                                fileMapping.writeFloats(0, flatData, l);

                            }

                        } else {

                            // Short data is written back as shorts, covering every band of slot l
                            // from offset 0.
                            fileMapping.writeFloatsAsShorts(0, flatData, l);

                        }

                        // last cycle: normalize the remaining partner flat
                        if (l + 1 == flatCount - 1) {

                            // Only an even flat count reaches this. Flat l + 1 was read in this
                            // pass and there is no next pass to normalize it, so it is normalized
                            // here without overlap. With 3 flats this never runs, because flat 2
                            // is handled as flat l.
                            ImageNormalizer lastNormalizer = new ImageNormalizer(null, (Object[][]) normArray[0], l + 1,
                                    integrationMode, false, filterName, metaCfaString, partnerFlatData, width, height,
                                    divisor);

                            WorkerPools.normalizeExecutor.submit(lastNormalizer);

                            while (!lastNormalizer.isDone()) {

                                try {
                                    Thread.sleep(50L);

                                } catch (InterruptedException ignore) {

                                    lastNormalizer.cancel(true);

                                    return null;

                                }

                            }

                            try {

                                // The last partner's normalized data replaces partnerFlatData
                                // before being written back to slot l + 1.
                                partnerFlatData = (float[]) ((Object[]) lastNormalizer.get())[0];

                            } catch (InterruptedException e) {

                                cancel(true);

                            } catch (ExecutionException e) {

                                // popup only once for the same class
                                WorkerErrorDialog.showWorkerError(e, new String("ImageNormalizer"));
                                cancel(true);

                            } catch (CancellationException e) {

                                cancel(true);

                            }

                            iNW = null;

                            loadString = "2) CALIBRATE: writing normalized flat " + (l + 1 + 1) + " of " + flatCount
                                    + " back to flat file mapping...";

                            ConsolePanel.writeLine(loadString);
                            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadString,
                                    null, 0, 0);

                            if (dataType == DataBuffer.TYPE_BYTE) {

                                fileMapping.writeFloatsAsBytes(0, partnerFlatData, l + 1);

                            } else if (dataType != DataBuffer.TYPE_USHORT && dataType != DataBuffer.TYPE_SHORT) {

                                if (dataType == DataBuffer.TYPE_INT) {

                                    fileMapping.writeFloatsAsInts(0, partnerFlatData, l + 1);

                                } else if (dataType == DataBuffer.TYPE_FLOAT | dataType == DataBuffer.TYPE_DOUBLE) {

                                    fileMapping.writeFloats(0, partnerFlatData, l + 1);

                                }

                            } else {

                                fileMapping.writeFloatsAsShorts(0, partnerFlatData, l + 1);

                            }

                        }

                    }

                    // Normalization is complete, so p = 70 for this group.
                    this.setProgress(Math.min((int) ((((5.0 * flatGroupStep + 45.0 * flatGroupStep + 20.0 * flatGroupStep
                            + (i - 1) * flatGroupStep * 100.0) * 0.8 + 10.0) / 100.0 * calibrator.progressStep
                            + (calibrator.pendingCount - 1.0) * calibrator.progressStep) * 90.0), 100));

                    if (this.isCancelled()) {

                        return null;

                    }

                    // image description of the mapped flats for the integrator
                    Object[] mappingInfo = new Object[23];
                    // Slots describe the mapped flats: 1 data type, 2 flat count, 8 a new int[4],
                    // 9 to 12 width, height, pixels per band and bands, 13 to 17 the colour model
                    // parts, 18 the divisor. Slots 5 to 7 stay null.
                    mappingInfo[0] = null;
                    mappingInfo[1] = dataType;
                    mappingInfo[2] = flatCount;
                    mappingInfo[3] = 0;
                    mappingInfo[4] = false;
                    mappingInfo[8] = new int[4];
                    mappingInfo[9] = width;
                    mappingInfo[10] = height;
                    mappingInfo[11] = pixelsLength;
                    mappingInfo[12] = numBands;
                    mappingInfo[13] = colorSpace;
                    mappingInfo[14] = hasAlpha;
                    mappingInfo[15] = alphaPremultiplied;
                    mappingInfo[16] = transparency;
                    mappingInfo[17] = colorModel;
                    mappingInfo[18] = divisor;
                    mappingInfo[19] = null;
                    mappingInfo[20] = null;
                    mappingInfo[21] = null;
                    mappingInfo[22] = null;

                    Object[][] mappingTable = new Object[flatCount][2];

                    // Each row gives the flat's slot index and the one mapped file shared by all
                    // flats.
                    for (int l = 0; l < flatCount; l++) {
                        mappingTable[l][0] = l;
                        mappingTable[l][1] = fileMapping.getMappedFile();
                    }

                    // This integrator gets no loaders, only mappingInfo and mappingTable, so it
                    // reads the normalized flats from the mapping.
                    ImageIntegrator xW = new ImageIntegrator(null, false, mappingInfo, this.filterName,
                            calibrator.useHotPixels, passes, threshold, "none", TalbeVik.frameTypeNames[1],
                            denoiseMethod, null, false, saveRejectionMap, false, false, false, -1, null, 0, GroupString,
                            true, mappingTable, false, (Object[][]) null);

                    // The integrator is its own property change listener and is unlinked again if
                    // this job is cancelled while it runs.
                    xW.addPropertyChangeListener(xW);
                    WorkerPools.integratorExecutor.submit(xW);

                    calibrator.thresholdValue = 0.0;

                    while (!xW.isDone()) {

                        // Integration moves p from 70 towards 95, adding 0.25 times the
                        // integrator's own 0 to 100 progress.
                        this.setProgress(Math.min((int) ((((5.0 * flatGroupStep + 45.0 * flatGroupStep
                                + 20.0 * flatGroupStep + 0.25 * xW.getProgress() * flatGroupStep
                                + (i - 1) * flatGroupStep * 100.0) * 0.8 + 10.0) / 100.0 * calibrator.progressStep
                                + (calibrator.pendingCount - 1.0) * calibrator.progressStep) * 90.0), 100));

                        // An interrupt during this sleep is ignored. Only cancel requests and
                        // isCancelled end the wait.
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ignore) {
                        }

                        if (IntegrationPanel.progressMonitor.isCancelRequested()) {
                            cancel(true);
                        }

                        if (this.isCancelled()) {

                            xW.cancel(true);

                            // unlink from main container
                            xW.removePropertyChangeListener(xW);

                            return null;

                        }

                    }

                    if (this.isCancelled()) {

                        return null;

                    }

                    try {

                        // The integrated master flat arrives here as an Object array. Slot 1 is
                        // read later as its image, and slot 4 is replaced just below.
                        temp = (Object[]) xW.get();

                    } catch (InterruptedException ie) {

                        cancel(true);

                    } catch (ExecutionException ee) {

                        // popup only once for the same class
                        WorkerErrorDialog.showWorkerError(ee, new String("Integrator"));
                        cancel(true);

                    } catch (CancellationException ce) {

                        cancel(true);

                    }

                    // A null result from the integrator also cancels the job, so temp is non-null
                    // after the next check.
                    if (temp == null) {
                        cancel(true);
                    }

                    if (this.isCancelled()) {

                        return null;

                    }

                    // The mapping is closed once the integrator is done with it. Setting the field
                    // to null keeps done() from closing it a second time.
                    fileMapping.close();
                    fileMapping = null;

                    // temp[4] is set to the first flat's corner background before the bad pixel
                    // and model steps read it.
                    temp[4] = backgroundCorners;

                } else {

                    // integrate the loaded flats directly
                    ImageIntegrator xW = new ImageIntegrator(generalImageLoader, false, null, this.filterName,
                            calibrator.useHotPixels, passes, threshold, "none", TalbeVik.frameTypeNames[1],
                            denoiseMethod, null, false, saveRejectionMap, false, false, false, -1, null, 0, GroupString,
                            false, (Object[][]) null, false, (Object[][]) null);

                    // This integrator gets the loaders and no mapping. It runs on
                    // integratorExecutor while this thread polls it every 100 ms.
                    xW.addPropertyChangeListener(xW);
                    WorkerPools.integratorExecutor.submit(xW);

                    calibrator.thresholdValue = 0.0;

                    // wait till the integrator has finished its job
                    while (!xW.isDone()) {

                        // Once the integrator reports frame details, the disk need is checked a
                        // single time. xW.finished is set after a passed check, so later polls
                        // skip this block.
                        if (xW.frameDetailsReady && !xW.finished) {

                            // Space needed is frame size times flatCount, plus pixel count times
                            // flatCount when a rejection map is kept. For example, 0.09 GB x 20 =
                            // 1.8 GB, and free space must then exceed 1.8 GB plus the 2 GB
                            // reserve.
                            double masterFrameRequiredSizeGb = xW.getFrameSizeGb() * flatCount;

                            double rejectionMapSizeGb = 0.0;

                            if (saveRejectionMap) {

                                rejectionMapSizeGb = xW.getPixelCountGb() * flatCount;

                            }

                            calibrator.thresholdValue = masterFrameRequiredSizeGb + rejectionMapSizeGb;

                            if (TalbeVik.freeSpaceGb - 2.0 < calibrator.thresholdValue) {

                                xW.cancel(true);

                                JTextArea showDrive = new JTextArea();
                                showDrive.setEditable(false);
                                showDrive.setFont(TalbeVik.messageFont);
                                showDrive.setBackground(Color.DARK_GRAY);
                                showDrive.setForeground(new Color(204, 255, 255));
                                showDrive.append(System.lineSeparator());
                                showDrive.append("There isn't enough free space on this harddisk partition");
                                showDrive.append(System.lineSeparator());
                                showDrive.append("for APP to perform it's task.");
                                showDrive.append(System.lineSeparator() + System.lineSeparator());
                                showDrive.append("Please make room on your harddrive or");
                                showDrive.append(System.lineSeparator() + System.lineSeparator());
                                showDrive.append("choose another harddisk partition with enough free space");
                                showDrive.append(System.lineSeparator() + System.lineSeparator());
                                showDrive.append("                      free space left in GBs: "
                                        + TalbeVik.gbFormatter.format(TalbeVik.freeSpaceGb));
                                showDrive.append(System.lineSeparator());
                                showDrive.append("harddisk space required for this task in GBs: "
                                        + TalbeVik.gbFormatter.format(calibrator.thresholdValue));
                                showDrive.append(System.lineSeparator() + System.lineSeparator());

                                JOptionPane.showMessageDialog(TalbeVik.mainFrame, showDrive,
                                        "Not enough free harddisk space", JOptionPane.WARNING_MESSAGE,
                                        TalbeVik.warningIcon);

                                // Cancels this job as well as the integrator, so the isCancelled
                                // check later in the same poll returns null.
                                cancel(true);

                            } else {

                                xW.finished = true;
                                SwingUtilities.invokeLater(new DiskSpaceLabelUpdater(this));

                            }

                        }

                        // Direct integration moves p from 5 towards 95 as 0.9 times the
                        // integrator's progress. Example with one group, step 1, pendingCount 1
                        // and the integrator at 50: ((5 + 45) * 0.8 + 10) / 100 * 90 = 45.
                        this.setProgress(Math.min((int) ((((5.0 * flatGroupStep + 0.9 * xW.getProgress() * flatGroupStep
                                + (i - 1) * flatGroupStep * 100.0) * 0.8 + 10.0) / 100.0 * calibrator.progressStep
                                + (calibrator.pendingCount - 1.0) * calibrator.progressStep) * 90.0), 100));

                        try {
                            Thread.sleep(100L);

                        } catch (InterruptedException ignore) {

                        }

                        // in case not enough disk space is available any more
                        if (TalbeVik.freeSpaceGb - 2.0 < 0.0) {

                            // Checked on every poll: once free space drops under the 2 GB reserve,
                            // the integrator and this job are cancelled after the warning.
                            xW.cancel(true);

                            JTextArea showDrive = new JTextArea();
                            showDrive.setEditable(false);
                            showDrive.setFont(TalbeVik.messageFont);
                            showDrive.setBackground(Color.DARK_GRAY);
                            showDrive.setForeground(new Color(204, 255, 255));
                            showDrive.append(System.lineSeparator());
                            showDrive.append("There isn't enough free space on this harddisk partition");
                            showDrive.append(System.lineSeparator());
                            showDrive.append("for APP to perform it's task.");
                            showDrive.append(System.lineSeparator() + System.lineSeparator());
                            showDrive.append("Please make room on your harddrive or");
                            showDrive.append(System.lineSeparator() + System.lineSeparator());
                            showDrive.append("choose another harddisk partition with enough free space");
                            showDrive.append(System.lineSeparator() + System.lineSeparator());
                            showDrive.append("                      free space left in GBs: "
                                    + TalbeVik.gbFormatter.format(TalbeVik.freeSpaceGb));
                            showDrive.append(System.lineSeparator());
                            showDrive.append("harddisk space required for this task in GBs: "
                                    + TalbeVik.gbFormatter.format(calibrator.thresholdValue));
                            showDrive.append(System.lineSeparator() + System.lineSeparator());

                            JOptionPane.showMessageDialog(TalbeVik.mainFrame, showDrive,
                                    "Not enough free harddisk space", JOptionPane.WARNING_MESSAGE,
                                    TalbeVik.warningIcon);

                            cancel(true);

                        }

                        // check for cancel request
                        if (IntegrationPanel.progressMonitor.isCancelRequested()) {

                            cancel(true);

                        }

                        if (this.isCancelled()) {

                            xW.cancel(true);

                            // unlink from main container
                            xW.removePropertyChangeListener(xW);

                            return null;

                        }

                    }

                    if (this.isCancelled()) {

                        return null;

                    }

                    try {

                        // As in the mapping branch, any failure cancels the job, and a null result
                        // is treated as a failure too.
                        temp = (Object[]) xW.get();

                    } catch (InterruptedException ie) {

                        cancel(true);

                    } catch (ExecutionException ee) {

                        // popup only once for the same class
                        WorkerErrorDialog.showWorkerError(ee, new String("Integrator"));
                        cancel(true);

                    } catch (CancellationException ce) {

                        cancel(true);

                    }

                    if (temp == null) {
                        cancel(true);
                    }

                    if (this.isCancelled()) {

                        return null;

                    }

                }

                // collect cold pixels from the master flat
                if (frameType.equals(CalibrationPanel.onlyColdPixelMode) | frameType.equals(CalibrationPanel.bothFlatModes)) {

                    // Cold pixel modes build a bad pixel map from the integrated master flat
                    // before any blur or model is applied to it. The map is then added to
                    // calibrator.frameList.
                    loadString = "2) CALIBRATE: creating BadPixelMap from masterflat...";

                    ConsolePanel.writeLine(loadString);
                    IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadString, null, 0, 0);

                    BufferedImage image = null;

                    // cfaString is the value of the flats of this group. A value other than "yes"
                    // or "no" makes neither creator run.
                    if (cfaString.equals("yes")) {

                        // CFA flats use the CFA creator with the flat's Bayer pattern. Both
                        // creators get the calibrator's gain, percent ratio, scaled values,
                        // exposure and temperature settings.
                        BadPixelMapCfaCreator cfaCreator = new BadPixelMapCfaCreator(calibrator, temp, metaCfaString,
                                calibrator.gainValue, calibrator.percentRatio, false, true,
                                calibrator.scaledValues, calibrator.exposureValue, calibrator.temperatureValue);

                        WorkerPools.badPixelExecutor.submit(cfaCreator);

                        // Runs on badPixelExecutor. An interrupt of this sleep is ignored, and
                        // only cancellation ends the wait early.
                        while (!cfaCreator.isDone()) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException ignore) {
                            }
                            if (IntegrationPanel.progressMonitor.isCancelRequested()) {
                                cancel(true);
                            }
                            if (this.isCancelled()) {
                                cfaCreator.cancel(true);
                                return null;
                            }
                        }

                        try {
                            image = (BufferedImage) cfaCreator.get();
                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("BadPixelMapCFACreator"));
                            cancel(true);
                        } catch (CancellationException e) {
                            cancel(true);
                        }

                    } else if (cfaString.equals("no")) {

                        // Used only when cfaString is exactly "no". Any other value that is not
                        // "yes" runs neither creator and leaves image null.
                        BadPixelMapCreator creator = new BadPixelMapCreator(calibrator, temp, calibrator.gainValue,
                                calibrator.percentRatio, false, true, calibrator.scaledValues,
                                calibrator.exposureValue, calibrator.temperatureValue);

                        WorkerPools.badPixelExecutor.submit(creator);

                        while (!creator.isDone()) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException ignore) {
                            }
                            if (IntegrationPanel.progressMonitor.isCancelRequested()) {
                                cancel(true);
                            }
                            if (this.isCancelled()) {
                                creator.cancel(true);
                                return null;
                            }
                        }

                        try {
                            image = (BufferedImage) creator.get();
                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("BadPixelMapCreator"));
                            cancel(true);
                        } catch (CancellationException e) {
                            cancel(true);
                        }

                    }

                    // A failed or cancelled creator leaves image null, and nothing is added. The
                    // entry holds a copy of temp from ImageFrames.copyAndCropAlt with slot 1
                    // replaced by the map, plus the processed name and the map's size.
                    if (image != null) {

                        Object[] badPixelEntry = new Object[4];
                        Object[] badPixelFrame = ImageFrames.copyAndCropAlt(temp, true);
                        badPixelFrame[1] = image;
                        badPixelEntry[0] = badPixelFrame;
                        badPixelEntry[1] = ProcessedFileName;
                        badPixelEntry[2] = image.getWidth();
                        badPixelEntry[3] = image.getHeight();

                        calibrator.frameList.add(badPixelEntry);
                    }

                    // In cold-pixel-only mode nothing is saved: temp is dropped and info is set to
                    // null. calibrate then returns null, and done() registers no files.
                    if (frameType.equals(CalibrationPanel.onlyColdPixelMode)) {
                        temp = null;
                        info = null;
                    }

                }

                // create and save the master flat
                if (frameType.equals(CalibrationPanel.onlyFlatMode) | frameType.equals(CalibrationPanel.bothFlatModes)) {

                    // flatBlurMethods[6] replaces the master flat with a smooth model fitted per
                    // band to region levels. Any other method keeps the integrated data and may
                    // blur it.
                    if (this.blurMethod.equals(TalbeVik.flatBlurMethods[6])) {

                        loadString = "2) CALIBRATE: modelling integrated MasterFlat to Kang-Weiss model..";

                        ConsolePanel.writeLine(loadString);
                        IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadString, null,
                                0, 0);

                        // CFA data is demosaiced first so that each band can be fitted on its own.
                        // temp[3] then reads "RGB".
                        if (cfaString.equals("yes")) {

                            WritableRaster raster = ((BufferedImage) temp[1]).getRaster();

                            DemosaicRasterWorker demosaic = new DemosaicRasterWorker(raster, WorkerPools.currentDebayer,
                                    metaCfaString, true);

                            WorkerPools.demosaicExecutor.submit(demosaic);

                            while (!demosaic.isDone()) {
                                try {
                                    Thread.sleep(100L);
                                } catch (InterruptedException ignore) {
                                }
                                if (IntegrationPanel.progressMonitor.isCancelRequested()) {
                                    cancel(true);
                                }
                                if (this.isCancelled()) {
                                    demosaic.cancel(true);
                                    return null;
                                }
                            }

                            WritableRaster demosaicedRaster = null;

                            try {
                                // A failure leaves demosaicedRaster null and cancels the job, so
                                // the next check returns before the raster is used.
                                demosaicedRaster = (WritableRaster) demosaic.get();
                            } catch (InterruptedException e) {
                                cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("DemosaicRaster"));
                                cancel(true);
                            } catch (CancellationException e) {
                                cancel(true);
                            }

                            if (this.isCancelled()) {
                                return null;
                            }

                            temp[1] = ImageTransforms.fromRaster(demosaicedRaster);
                            temp[3] = "RGB";
                        }

                        // Band count and size are read after any demosaicing, so a CFA flat is
                        // fitted as a 3-band image.
                        int numBands = ((BufferedImage) temp[1]).getRaster().getNumBands();
                        int width = ((BufferedImage) temp[1]).getWidth();
                        int height = ((BufferedImage) temp[1]).getHeight();

                        // The sample regions cover the image in a grid of up to 15 x 15. Their
                        // centres and levels are the points the model is fitted to.
                        int[][] regions = createSampleRegions(width, height);

                        // The estimate always uses the second normalization mode and the second
                        // scale estimator listed in TalbeVik, whatever the user chose for
                        // integration.
                        String normalizationMode = TalbeVik.normalizationModes[1];
                        String scaleEstimator = TalbeVik.scaleEstimatorNames[1];

                        LocationScaleEstimateWorker estimator = new LocationScaleEstimateWorker(temp, null, normalizationMode,
                                scaleEstimator, true, -1, -1, -1, true, 0, regions, true);

                        WorkerPools.estimateExecutor.submit(estimator);

                        while (!estimator.isDone()) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException ignore) {
                            }
                            if (IntegrationPanel.progressMonitor.isCancelRequested()) {
                                cancel(true);
                            }
                            if (this.isCancelled()) {
                                estimator.cancel(true);
                                return null;
                            }
                        }

                        try {
                            estimator.get();
                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("LokationAndScaleEstimateWorker"));
                            cancel(true);
                        } catch (CancellationException e) {
                            cancel(true);
                        }

                        if (this.isCancelled()) {
                            return null;
                        }

                        // getResults is read after get() has returned. estimates[0] gives one
                        // centre per region as x and y, and estimates[1] one level per band and
                        // region.
                        Object[] estimates = estimator.getResults();

                        int[][] regionCenters = (int[][]) estimates[0];
                        double[][] regionLevels = (double[][]) estimates[1];

                        // per band: x, y and level of each region
                        double[][][] samples = new double[numBands][regions.length][3];

                        // Each sample row holds x, y and level, so the fitter of one band sees
                        // every region as one point; for example, 15 x 15 regions give 225 points
                        // per band.
                        for (int band = 0; band < numBands; band++) {
                            for (int r = 0; r < regions.length; r++) {
                                if (this.isCancelled()) {
                                    return null;
                                }
                                samples[band][r][0] = regionCenters[r][0];
                                samples[band][r][1] = regionCenters[r][1];
                                samples[band][r][2] = regionLevels[band][r];
                            }
                        }

                        BufferedImage image = ImageTransforms.createLike((BufferedImage) temp[1], true);

                        double[] modelMaxima = new double[numBands];

                        VignetteModelFitter[] fitters = new VignetteModelFitter[numBands];

                        // All band fitters start at once on their own SwingWorker threads. They
                        // are then joined one after another in band order.
                        for (int band = 0; band < numBands; band++) {
                            fitters[band] = new VignetteModelFitter(samples[band], width, height, 3);
                            fitters[band].execute();
                        }

                        for (int band = 0; band < numBands; band++) {

                            while (!fitters[band].isDone()) {
                                try {
                                    Thread.sleep(100L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (IntegrationPanel.progressMonitor.isCancelRequested()) {
                                    cancel(true);
                                }
                                // On cancel, every fitter still running is stopped and all fitter
                                // references are dropped before returning null.
                                if (this.isCancelled()) {
                                    for (int b = 0; b < numBands; b++) {
                                        if (fitters[b] != null) {
                                            if (!fitters[b].isDone()) {
                                                fitters[b].cancel(true);
                                            }
                                            fitters[b] = null;
                                        }
                                    }
                                    return null;
                                }
                            }

                            double[][] coefficients = null;

                            try {
                                // A failed fitter only shows the error dialog. It does not cancel
                                // this job, and its coefficients stay null.
                                coefficients = (double[][]) fitters[band].get();
                            } catch (InterruptedException ignore) {
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e,
                                        new String("ModelVignetteFunctionGaussianApproximation"));
                            } catch (CancellationException ignore) {
                            }

                            String modelType = fitters[band].getModelName();

                            // The fitted model is evaluated over the whole frame and written into
                            // the model image as that band's values. modelMaxima keeps one value
                            // per band, which the saver receives with the frame.
                            double[] modelValues = fitters[band].computeModelGrid(0, width, 0, height, coefficients, modelType);

                            image.getRaster().setSamples(0, 0, width, height, band, modelValues);

                            modelMaxima[band] = fitters[band].computeModelValue(coefficients, modelType);

                            fitters[band] = null;
                        }

                        // CFA flats go through CfaHoleFixer and then CFAImageCreator, and the
                        // saved image is the output of the second worker. That matches cfaString
                        // "yes", which is passed to the analyser and the saver.
                        if (cfaString.equals("yes")) {

                            CfaHoleFixer holeFixer = new CfaHoleFixer(metaCfaString, image, 3);

                            WorkerPools.holeFixExecutor.submit(holeFixer);

                            while (!holeFixer.isDone()) {
                                try {
                                    Thread.sleep(100L);
                                } catch (InterruptedException ignore) {
                                }
                                if (IntegrationPanel.progressMonitor.isCancelRequested()) {
                                    cancel(true);
                                }
                                if (this.isCancelled()) {
                                    holeFixer.cancel(true);
                                    return null;
                                }
                            }

                            try {
                                image = (BufferedImage) holeFixer.get();
                            } catch (InterruptedException e) {
                                cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("CFAHoleFixxer"));
                                cancel(true);
                            } catch (CancellationException e) {
                                cancel(true);
                            }

                            if (this.isCancelled()) {
                                return null;
                            }

                            CFAImageCreator cfaImageCreator = new CFAImageCreator(image);

                            WorkerPools.cfaExecutor.submit(cfaImageCreator);

                            while (!cfaImageCreator.isDone()) {
                                try {
                                    Thread.sleep(50L);
                                } catch (InterruptedException ignore) {
                                }
                                if (IntegrationPanel.progressMonitor.isCancelRequested()) {
                                    cancel(true);
                                }
                                if (this.isCancelled()) {
                                    cfaImageCreator.cancel(true);
                                    return null;
                                }
                            }

                            try {
                                image = (BufferedImage) cfaImageCreator.get();
                            } catch (InterruptedException e) {
                                cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("CFAImageCreator"));
                                cancel(true);
                            } catch (CancellationException e) {
                                cancel(true);
                            }

                            if (this.isCancelled()) {
                                return null;
                            }
                        }

                        // Only slots 1, 4 and 5 are filled: the model image, the corner background
                        // copied from temp, and modelMaxima.
                        Object[] modelledFlat = new Object[47];
                        modelledFlat[1] = image;
                        modelledFlat[4] = temp[4];
                        modelledFlat[5] = modelMaxima;

                        loadString = "2) CALIBRATE: analysing modelled MasterFlat...";

                        ConsolePanel.writeLine(loadString);
                        IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadString, null,
                                0, 0);

                        // The analyser works on the modelled flat, not the integrated one, so the
                        // saved analysis describes the model.
                        MasterFlatFrameAnalyser analyser = new MasterFlatFrameAnalyser(modelledFlat, cfaString, metaCfaString);

                        WorkerPools.flatAnalyserExecutor.submit(analyser);

                        while (!analyser.isDone()) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException ignore) {
                            }
                            if (IntegrationPanel.progressMonitor.isCancelRequested()) {
                                cancel(true);
                            }
                            if (this.isCancelled()) {
                                analyser.cancel(true);
                                return null;
                            }
                        }

                        Object[][] analysis = null;

                        try {
                            analysis = (Object[][]) analyser.get();
                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("MasterFlatFrameAnalyser"));
                            cancel(true);
                        } catch (CancellationException e) {
                            cancel(true);
                        }

                        if (this.isCancelled()) {
                            return null;
                        }

                        // n is at least 1 here, since groups without rows never reach this branch,
                        // so analysis[0][4] always records the subframe count.
                        if (n != 0) {
                            analysis[0][4] = n;
                        }

                        // Rejection tag rules: "NR" when denoiseMethod is not listed, the plain
                        // tag for the first listed method, otherwise tag, passes and threshold.
                        // For example, passes 3 and threshold 2.5 give tag + "_3_2.5".
                        String rejectionTag = "NR";

                        for (int r = 0; r < TalbeVik.rejectionMethodNames.length; r++) {
                            if (denoiseMethod.equals(TalbeVik.rejectionMethodNames[r])) {
                                if (r == 0) {
                                    rejectionTag = TalbeVik.rejectionMethodTags[r];
                                } else {
                                    rejectionTag = TalbeVik.rejectionMethodTags[r] + "_" + passes + "_"
                                            + threshold;
                                }
                            }
                        }

                        String blurTag = "artificialFlat";

                        // Rounds the exposure to 6 decimals; for example, 1.23456789 s gives
                        // 1.234568.
                        double exposureRounded = Math.round(ExpTimeNumber * 1E06) / 1E06;

                        String filterTag = null;

                        // filterTag (the combination method's label) stays null, and reads "null"
                        // in the name, when the method is not listed.
                        for (int r = 0; r < TalbeVik.combineMethodCodes.length; r++) {
                            if (this.filterName.equals(TalbeVik.combineMethodCodes[r])) {
                                filterTag = TalbeVik.combineMethodLabels[r];
                            }
                        }

                        // Example name: "MF-ISO_gain_100.0-exp_1.5s-20subs-" + processed name +
                        // "-4022x3000-" + rejection tag + "-artificialFlat-" + combination label +
                        // "-R_G-s1". The ISO, exposure and processed name come from the last flat
                        // row of the group.
                        String masterFlatName = "MF-ISO_gain_" + ISOnumber + "-exp_" + exposureRounded + "s-" + flatCount
                                + "subs-" + ProcessedFileName + "-" + dimA + "-" + rejectionTag + "-" + blurTag + "-"
                                + filterTag + GroupString;

                        loadString = "2) CALIBRATE: saving modelled MasterFlat: " + masterFlatName;

                        ConsolePanel.writeLine(loadString);
                        IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadString, null,
                                0, 0);

                        // Saved as FITS with frame type TalbeVik.frameTypeNames[7], the group's
                        // CFA values, ISO, exposure, modelMaxima as band values, the analysis, and
                        // the channel and session lists.
                        FrameSaver saver = new FrameSaver("FITS", 0, null, null, masterFlatName, false,
                                modelledFlat, TalbeVik.frameTypeNames[7], cfaString, metaCfaString, null,
                                ISOnumber, ProcessedFileName, exposureRounded, modelMaxima, null, null, null, null,
                                (double[][]) null, false, true, (Object[][]) null, analysis, null, null, (double[][]) null,
                                null, channelStringArray, sessionStringArray);

                        saver.addPropertyChangeListener(saver);
                        WorkerPools.saveExecutor.submit(saver);

                        // The saver runs on saveExecutor. This thread polls it every 100 ms and
                        // cancels it on a cancel request.
                        while (!saver.isDone()) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException ignore) {
                            }
                            if (IntegrationPanel.progressMonitor.isCancelRequested()) {
                                cancel(true);
                            }
                            if (this.isCancelled()) {
                                saver.cancel(true);
                                return null;
                            }
                        }

                        try {
                            // Per group slot layout, read by done(): saved master, channels,
                            // sessions, and the rejection map at (i - 1) * 4 + 3. For example,
                            // group 2 uses slots 4 to 7.
                            info[(i - 1) * 4] = saver.get();
                            info[(i - 1) * 4 + 1] = channelStringArray;
                            info[(i - 1) * 4 + 2] = sessionStringArray;
                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));
                            cancel(true);
                        } catch (CancellationException e) {
                            cancel(true);
                        }

                        // clearResults and the listener removal follow get, so the saved file is
                        // already in info before the saver is released.
                        saver.clearResults();
                        saver.removePropertyChangeListener(saver);

                        if (this.isCancelled()) {
                            return null;
                        }

                        if (saveRejectionMap) {

                            String rejectionMapName = masterFlatName + "-rm";

                            // The rejection map is saved from temp with its image replaced by
                            // RawImageFactory.createPrimaryByteImage. It is stored as non-CFA data
                            // of type TalbeVik.frameTypeNames[13].
                            temp[1] = null;
                            temp[1] = RawImageFactory.createPrimaryByteImage();

                            loadString = "2) CALIBRATE: saving modelled MasterFlat RejectionMap: " + rejectionMapName;

                            ConsolePanel.writeLine(loadString);
                            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadString,
                                    null, 0, 0);

                            FrameSaver rejectionSaver = new FrameSaver("FITS", 0, null, null,
                                    rejectionMapName, false, temp, TalbeVik.frameTypeNames[13], "no", "", null,
                                    ISOnumber, ProcessedFileName, exposureRounded, null, null, null, null, null,
                                    (double[][]) null, false, true, (Object[][]) null, (Object[][]) null, null, null,
                                    (double[][]) null, null, channelStringArray, sessionStringArray);

                            rejectionSaver.addPropertyChangeListener(rejectionSaver);
                            WorkerPools.saveExecutor.submit(rejectionSaver);

                            while (!rejectionSaver.isDone()) {
                                try {
                                    Thread.sleep(100L);
                                } catch (InterruptedException ignore) {
                                }
                                if (IntegrationPanel.progressMonitor.isCancelRequested()) {
                                    cancel(true);
                                }
                                if (this.isCancelled()) {
                                    rejectionSaver.cancel(true);
                                    return null;
                                }
                            }

                            try {
                                // Filled only when a rejection map is saved. Otherwise the slot
                                // stays null, and done() skips it.
                                info[(i - 1) * 4 + 3] = rejectionSaver.get();
                            } catch (InterruptedException e) {
                                cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));
                                cancel(true);
                            } catch (CancellationException e) {
                                cancel(true);
                            }

                            rejectionSaver.clearResults();
                            rejectionSaver.removePropertyChangeListener(rejectionSaver);

                            if (this.isCancelled()) {
                                return null;
                            }
                        }

                        // Drops the master flat, so the next group starts from a fresh integrator
                        // result.
                        temp = null;

                        if (this.isCancelled()) {
                            return null;
                        }

                    } else if (!this.blurMethod.equals(TalbeVik.flatBlurMethods[6])) {

                        // blurTag goes into the file name. It is the TalbeVik.flatBlurTags entry
                        // of the matched method, or empty when blurMethod matches none of
                        // flatBlurMethods 0 to 6.
                        String blurTag = "";

                        loadString = "2) CALIBRATE: blur method on MasterFlat: " + this.blurMethod;

                        ConsolePanel.writeLine(loadString);
                        IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadString, null,
                                0, 0);

                        // flatBlurMethods[0] saves the flat without blurring and only supplies its
                        // tag.
                        if (this.blurMethod.equals(TalbeVik.flatBlurMethods[0])) {

                            blurTag = TalbeVik.flatBlurTags[0];

                        } else {

                            // A method that matches none of 1 to 5 keeps blurIndex 0 and is still
                            // passed to the blur call.
                            int blurIndex = 0;

                            if (this.blurMethod.equals(TalbeVik.flatBlurMethods[1])) {
                                blurIndex = 1;
                                blurTag = TalbeVik.flatBlurTags[1];
                            } else if (this.blurMethod.equals(TalbeVik.flatBlurMethods[2])) {
                                blurIndex = 2;
                                blurTag = TalbeVik.flatBlurTags[2];
                            } else if (this.blurMethod.equals(TalbeVik.flatBlurMethods[3])) {
                                blurIndex = 3;
                                blurTag = TalbeVik.flatBlurTags[3];
                            } else if (this.blurMethod.equals(TalbeVik.flatBlurMethods[4])) {
                                blurIndex = 4;
                                blurTag = TalbeVik.flatBlurTags[4];
                            } else if (this.blurMethod.equals(TalbeVik.flatBlurMethods[5])) {
                                blurIndex = 5;
                                blurTag = TalbeVik.flatBlurTags[5];
                            }

                            // CFA flats are blurred together with their Bayer pattern, and plain
                            // flats band by band. A cfaString other than "yes" or "no" leaves the
                            // flat unblurred.
                            if (cfaString.equals("yes")) {
                                temp[1] = new ImageBlurer().blurCfa((BufferedImage) temp[1], metaCfaString, blurIndex);
                            } else if (cfaString.equals("no")) {
                                temp[1] = new ImageBlurer().blurBands((BufferedImage) temp[1], blurIndex);
                            }
                        }

                        if (this.isCancelled()) {
                            return null;
                        }

                        loadString = "2) CALIBRATE: analysing MasterFlat...";

                        ConsolePanel.writeLine(loadString);
                        IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadString, null,
                                0, 0);

                        // This analyser sees the integrated flat, blurred where a blur ran, not a
                        // model.
                        MasterFlatFrameAnalyser analyser = new MasterFlatFrameAnalyser(temp, cfaString, metaCfaString);

                        WorkerPools.flatAnalyserExecutor.submit(analyser);

                        while (!analyser.isDone()) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException ignore) {
                            }
                            if (IntegrationPanel.progressMonitor.isCancelRequested()) {
                                cancel(true);
                            }
                            if (this.isCancelled()) {
                                analyser.cancel(true);
                                return null;
                            }
                        }

                        Object[][] analysis = null;

                        try {
                            analysis = (Object[][]) analyser.get();
                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("MasterFlatFrameAnalyser"));
                            cancel(true);
                        } catch (CancellationException e) {
                            cancel(true);
                        }

                        // Records the subframe count as in the model branch; n is at least 1 here
                        // too.
                        if (n != 0) {
                            analysis[0][4] = n;
                        }

                        if (this.isCancelled()) {
                            return null;
                        }

                        // Band levels saved with the master are per Bayer channel for CFA data and
                        // per band means otherwise. They stay null when cfaString is neither "yes"
                        // nor "no".
                        double[] bandLevels = null;

                        if (cfaString.equals("yes")) {
                            bandLevels = CalibrationPanel.extractBayerChannels((BufferedImage) temp[1], metaCfaString);
                        } else if (cfaString.equals("no")) {
                            bandLevels = CalibrationPanel.computeChannelMeans((BufferedImage) temp[1]);
                        }

                        if (this.isCancelled()) {
                            return null;
                        }

                        String rejectionTag = "NR";

                        for (int r = 0; r < TalbeVik.rejectionMethodNames.length; r++) {
                            if (denoiseMethod.equals(TalbeVik.rejectionMethodNames[r])) {
                                if (r == 0) {
                                    rejectionTag = TalbeVik.rejectionMethodTags[r];
                                } else {
                                    rejectionTag = TalbeVik.rejectionMethodTags[r] + "_" + passes + "_"
                                            + threshold;
                                }
                            }
                        }

                        double exposureRounded = Math.round(ExpTimeNumber * 1E06) / 1E06;

                        String filterTag = null;

                        for (int r = 0; r < TalbeVik.combineMethodCodes.length; r++) {
                            if (this.filterName.equals(TalbeVik.combineMethodCodes[r])) {
                                filterTag = TalbeVik.combineMethodLabels[r];
                            }
                        }

                        String masterFlatName = "MF-ISO_gain_" + ISOnumber + "-exp_" + exposureRounded + "s-" + flatCount
                                + "subs-" + ProcessedFileName + "-" + dimA + "-" + rejectionTag + "-" + blurTag + "-"
                                + filterTag + GroupString;

                        loadString = "2) CALIBRATE: saving MasterFlat: " + masterFlatName;

                        ConsolePanel.writeLine(loadString);
                        IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadString, null,
                                0, 0);

                        // Saved like the modelled master, but with the blurred or raw flat in temp
                        // and bandLevels as the band values.
                        FrameSaver saver = new FrameSaver("FITS", 0, null, null, masterFlatName, false, temp,
                                TalbeVik.frameTypeNames[7], cfaString, metaCfaString, null, ISOnumber,
                                ProcessedFileName, exposureRounded, bandLevels, null, null, null, null, (double[][]) null,
                                false, true, (Object[][]) null, analysis, null, null, (double[][]) null, null,
                                channelStringArray, sessionStringArray);

                        saver.addPropertyChangeListener(saver);
                        WorkerPools.saveExecutor.submit(saver);

                        while (!saver.isDone()) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException ignore) {
                            }
                            if (IntegrationPanel.progressMonitor.isCancelRequested()) {
                                cancel(true);
                            }
                            if (this.isCancelled()) {
                                saver.cancel(true);
                                return null;
                            }
                        }

                        try {
                            // Fills the same four-slot layout as the model branch, so done() reads
                            // both branches the same way.
                            info[(i - 1) * 4] = saver.get();
                            info[(i - 1) * 4 + 1] = channelStringArray;
                            info[(i - 1) * 4 + 2] = sessionStringArray;
                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));
                            cancel(true);
                        } catch (CancellationException e) {
                            cancel(true);
                        }

                        saver.clearResults();
                        saver.removePropertyChangeListener(saver);

                        if (this.isCancelled()) {
                            return null;
                        }

                        // Same rejection map save as in the model branch, with temp's image
                        // replaced before saving.
                        if (saveRejectionMap) {

                            String rejectionMapName = masterFlatName + "-rm";

                            temp[1] = null;
                            temp[1] = RawImageFactory.createPrimaryByteImage();

                            loadString = "2) CALIBRATE: saving MasterFlat RejectionMap: " + rejectionMapName;

                            ConsolePanel.writeLine(loadString);
                            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadString,
                                    null, 0, 0);

                            FrameSaver rejectionSaver = new FrameSaver("FITS", 0, null, null,
                                    rejectionMapName, false, temp, TalbeVik.frameTypeNames[13], "no", "", null,
                                    ISOnumber, ProcessedFileName, exposureRounded, null, null, null, null, null,
                                    (double[][]) null, false, true, (Object[][]) null, (Object[][]) null, null, null,
                                    (double[][]) null, null, channelStringArray, sessionStringArray);

                            rejectionSaver.addPropertyChangeListener(rejectionSaver);
                            WorkerPools.saveExecutor.submit(rejectionSaver);

                            while (!rejectionSaver.isDone()) {
                                try {
                                    Thread.sleep(100L);
                                } catch (InterruptedException ignore) {
                                }
                                if (IntegrationPanel.progressMonitor.isCancelRequested()) {
                                    cancel(true);
                                }
                                if (this.isCancelled()) {
                                    rejectionSaver.cancel(true);
                                    return null;
                                }
                            }

                            try {
                                info[(i - 1) * 4 + 3] = rejectionSaver.get();
                            } catch (InterruptedException e) {
                                cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));
                                cancel(true);
                            } catch (CancellationException e) {
                                cancel(true);
                            }

                            rejectionSaver.clearResults();
                            rejectionSaver.removePropertyChangeListener(rejectionSaver);

                            if (this.isCancelled()) {
                                return null;
                            }
                        }

                        if (this.isCancelled()) {
                            return null;
                        }

                        temp = null;
                    }

                }

            }

        }

        // Job done: fraction 1.0 of this worker's step. For example, step 1 and pendingCount 1
        // give 90.
        this.setProgress(Math.min(
                (int) ((1.0 * calibrator.progressStep + (calibrator.pendingCount - 1.0) * calibrator.progressStep) * 90.0),
                100));

        // info is null in cold-pixel-only mode. Otherwise it holds four slots per group, null
        // where a group saved nothing.
        return info;

    }

    // divides the image into a grid of sample regions: x start, x end, y start, y end
    public int[][] createSampleRegions(int width, int height) {
        // Starts with a 15 x 15 grid and lowers the count per axis so that regions are at least 32
        // pixels across.
        int columns = 15;
        int rows = 15;

        // The margin is 128 pixels as a fraction of the size, capped at 5 %, and it is split
        // evenly between both edges. Example width 6000: 128 / 6000 = 0.0213, startX = 64,
        // usableWidth = 5872, giving 15 columns of 391 pixels from x 64 to 5928.
        double marginX = 128.0 / width;
        if (marginX > 0.05) {
            marginX = 0.05;
        }

        double marginY = 128.0 / height;
        if (marginY > 0.05) {
            marginY = 0.05;
        }

        int startX = (int) (0.5 * marginX * width);
        int startY = (int) (0.5 * marginY * height);
        int usableWidth = (int) ((1.0 - marginX) * width);
        int usableHeight = (int) ((1.0 - marginY) * height);

        // Rows and columns drop to usable / 32 when 15 would make regions narrower than 32 pixels.
        if (usableHeight / rows < 32) {
            rows = usableHeight / 32;
        }

        // Example width 400: the margin is capped at 0.05, so startX is 10 and usableWidth 380.
        // 380 / 15 = 25 is under 32, so there are 11 columns of 34 pixels.
        if (usableWidth / columns < 32) {
            columns = usableWidth / 32;
        }

        // Integer division leaves a small remainder of the usable area unsampled at the far edge;
        // for example, 5872 - 15 x 391 = 7 pixels.
        int regionHeight = usableHeight / rows;
        int regionWidth = usableWidth / columns;

        // Regions are stored row-major: index = column + row * columns. Each row holds x start, x
        // end, y start and y end, all inclusive.
        int[][] regions = new int[rows * columns][4];

        for (int row = 0; row < rows; row++) {
            int rowOffset = row * columns;
            for (int column = 0; column < columns; column++) {
                int index = column + rowOffset;
                regions[index][0] = startX + column * regionWidth;
                regions[index][1] = startX + column * regionWidth + regionWidth - 1;
                regions[index][2] = startY + row * regionHeight;
                regions[index][3] = startY + row * regionHeight + regionHeight - 1;
                // The clamps keep every region inside the image, with a start no later than one
                // pixel before the last, so each region covers at least one pixel column and row.
                if (regions[index][0] > width - 2) {
                    regions[index][0] = width - 2;
                }
                if (regions[index][1] > width - 1) {
                    regions[index][1] = width - 1;
                }
                if (regions[index][2] > height - 2) {
                    regions[index][2] = height - 2;
                }
                if (regions[index][3] > height - 1) {
                    regions[index][3] = height - 1;
                }
            }
        }

        return regions;
    }

    /**
     * Turns the per flat analysis table, indexed [flat][0 location, 1 dispersion][band], into the
     * table each ImageNormalizer receives. The result is a one-element array holding one row per
     * flat. Slot 0 of each row is a 4 x bands array, and slot 1 stays null.
     */
    private Object[] medianAnalysis(Object[][][] analysisArray) {

        // per flat: median location, median dispersion, own location, own dispersion
        Object[] flatEntryResult = new Object[1];
        Object[][] flatEntryResults = new Object[analysisArray.length][2];

        // median table
        double[] mLocation = new double[analysisArray[0][0].length];
        double[] mDispersion = new double[analysisArray[0][0].length];

        double[][] someData;

        // For each band, the (location, dispersion) pairs of all flats are sorted with
        // FirstElementComparator, and the pair at the lower median index is taken. The median
        // dispersion is therefore the one paired with the chosen location, not a median of its
        // own. Example: 4 flats use index (4 - 1) / 2 = 1, and 5 flats use index 2.
        for (int j = 0; j < analysisArray[0][0].length; j++) {

            // sort by location and take the median entry
            someData = new double[analysisArray.length][2];

            for (int k = 0; k < analysisArray.length; k++) {

                someData[k][0] = (double) analysisArray[k][0][j];
                someData[k][1] = (double) analysisArray[k][1][j];

            }

            Arrays.sort(someData, new FirstElementComparator(this));

            // lower median for an even number of flats
            int index = (analysisArray.length - 1) / 2;

            if (index < 0) {
                index = 0;
            }

            mLocation[j] = someData[index][0];
            mDispersion[j] = someData[index][1];

        }

        double[][] fourSquare;

        // Each flat gets rows 0 and 1 with the group medians and rows 2 and 3 with its own values,
        // band by band.
        for (int k = 0; k < analysisArray.length; k++) {

            fourSquare = new double[4][analysisArray[0][0].length];

            for (int j = 0; j < analysisArray[0][0].length; j++) {

                // median location
                fourSquare[0][j] = mLocation[j];

                // median dispersion
                fourSquare[1][j] = mDispersion[j];

                // location of this flat
                fourSquare[2][j] = (double) analysisArray[k][0][j];

                // dispersion of this flat
                fourSquare[3][j] = (double) analysisArray[k][1][j];

            }

            flatEntryResults[k][0] = fourSquare;

        }

        flatEntryResult[0] = flatEntryResults;

        return flatEntryResult;

    }

    /**
     * Runs on the event dispatch thread after calibrate ends, including after cancellation. A
     * non-null result is read four slots per group, and each saved master flat, plus its rejection
     * map when one was saved, is registered through a FrameDetailsUpdater with the group's
     * channels and sessions. Failed or cancelled runs instead cancel the calibrator's tasks and
     * finish the 2) CALIBRATE stage.
     */
    @Override
    public void done() {

        try {

            Object[] temp = (Object[]) this.get();

            if (temp != null) {

                // temp.length is 4 * groupCount, so this is the group count.
                int groupLength = temp.length / 4;

                for (int k = 0; k < groupLength; k++) {

                    File[] files = new File[1];
                    // Slot 0 is the saved master flat file, as returned by the saver.
                    files[0] = (File) temp[k * 4 + 0];

                    String[] channelFrameResult = null;

                    if (temp[k * 4 + 1] != null) {

                        channelFrameResult = (String[]) temp[k * 4 + 1];

                    }

                    String[] sessionFrameResult = null;

                    if (temp[k * 4 + 2] != null) {

                        sessionFrameResult = (String[]) temp[k * 4 + 2];

                    }

                    // register the master flat
                    FrameDetailsUpdater frameDetailsWorker = new FrameDetailsUpdater(false, files,
                            TalbeVik.frameTypeNames[7], false, false, false, false, false, channelFrameResult,
                            sessionFrameResult);

                    // Each updater is its own listener and runs on detailsExecutor. This method
                    // submits it and does not wait.
                    frameDetailsWorker.addPropertyChangeListener(frameDetailsWorker);
                    WorkerPools.detailsExecutor.submit(frameDetailsWorker);

                    // register the rejection map of the master flat
                    if (temp[k * 4 + 3] != null) {

                        // The rejection map is registered with frame type
                        // TalbeVik.frameTypeNames[13] and the same channel and session lists as
                        // its master.
                        File[] rejectionMapFiles = new File[1];
                        rejectionMapFiles[0] = (File) temp[k * 4 + 3];

                        FrameDetailsUpdater rejectionMapWorker = new FrameDetailsUpdater(false, rejectionMapFiles,
                                TalbeVik.frameTypeNames[13], false, false, false, false, false,
                                channelFrameResult, sessionFrameResult);

                        rejectionMapWorker.addPropertyChangeListener(rejectionMapWorker);
                        WorkerPools.detailsExecutor.submit(rejectionMapWorker);

                    }

                }

            }

        } catch (InterruptedException e) {

            // Every failure path sets biasSkipped, cancels the calibrator's tasks and finishes the
            // stage.
            calibrator.biasSkipped = true;

            calibrator.cancelTasks();
            WorkerPools.finishStage(new String("2) CALIBRATE"));

        } catch (ExecutionException e) {

            calibrator.biasSkipped = true;

            calibrator.cancelTasks();
            // popup only once for the same class
            WorkerErrorDialog.showWorkerError(e, new String("CreateMasterFlatTask"));
            WorkerPools.finishStage(new String("2) CALIBRATE"));

        } catch (CancellationException e) {

            calibrator.biasSkipped = true;

            calibrator.cancelTasks();
            WorkerPools.finishStage(new String("2) CALIBRATE"));

        }

        // Closes a mapping that calibrate left open by returning early during normalization. After
        // a normal run the field is already null.
        if (fileMapping != null) {

            // unmap buffer
            fileMapping.close();

            fileMapping = null;

        }

        String tempString = "2) CALIBRATE: MasterFlat creation is finished";

        ConsolePanel.writeLine(tempString);

        // for showing operations in the status popup
        if (IntegrationPanel.progressMonitor != null) {
            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, tempString, null, 0, 0);
        }

        // Set on every path, success included, after the mapping is closed and the final log line
        // is written.
        calibrator.biasSkipped = true;

    }

    /**
     * Runs calibrate on the worker thread; its result is what get() returns inside done().
     */
    @Override
    protected Object doInBackground() {
        return calibrate();
    }

}
