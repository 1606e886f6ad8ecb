/*
 * Runs the light-frame integration stage on the SwingWorker thread. integrate polls static flags
 * every 100 ms until NormalizationPanel and WorkerPools report ready, then waits the same way on
 * each helper worker it submits. Rows of the shared WorkerPools tables, read row by row, become an
 * 18-column import table that is numbered into groups; each group of two or more frames is
 * stacked, measured and saved. Results land in a flat array with six slots per stack, which done
 * reads back in that layout. Mapped files kept in owner.pendingItems for merges are closed by the
 * merge stage, a cancel path or done.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * SwingWorker that runs the integration stage: waits for the earlier stages, checks the
 * calibration masters, groups light frames by channel and session, stacks each group, analyses and
 * saves the stacks, then optionally builds merged stacks across groups. It is used by
 * {@link IntegrationPanel} to implement automatic integration.
 */
@SuppressWarnings("rawtypes")
class IntegrationWorker extends SwingWorker {
    /**
     * Stacking key, read once from the owner's stackingAlgorithm when the worker is built. It
     * selects the stacking label in every output name and is passed to each ImageIntegrator of the
     * run, merges included. done sets it to null once the run has finished.
     */
    private String filterName;
    /**
     * Pixel window size and sigma, copied at construction so every group and merge of this run
     * uses the same pair. For any integration mode other than index 0 both are also written into
     * the file name, for example LABEL_3_2.5_mode.
     */
    private int scale;
    private double sigma;
    /**
     * The panel that started the worker. integrate reads most settings from it live while it runs,
     * and writes pendingItems and requiredDiskGb back into it; done reads integrationSucceeded
     * from it.
     */
    final IntegrationPanel owner;


    /**
     * Only the stacking key, window size and sigma are fixed here. Every other owner setting is
     * read at the moment integrate reaches it, so a change made in the panel during a long run can
     * reach later groups.
     */
    public IntegrationWorker(IntegrationPanel owner) {
        super();
        this.owner = owner;
        filterName = owner.stackingAlgorithm;
        scale = owner.pixelWindowSize;
        sigma = owner.sigmaValue;
    }


    /**
     * Does the whole stage and returns the flat result array: six slots per group in group order,
     * then six per merged stack when merges ran. It returns null when there are no lights, no
     * qualifying frames, or when the run is cancelled at any checkpoint, and done treats null as
     * nothing to load.
     */
    protected Object[] integrate() {

        // cancel(true) only flags this worker. The isCancelled test below is what ends the run, so
        // a missing light set stops here before any waiting starts.
        if (!owner.lightsAvailable)
            cancel(true);
        if (isCancelled())
            return null;

        // Polls every 100 ms until NormalizationPanel.stretchEnabled turns true. This loop does
        // not test isCancelled; only an interrupt of the worker thread, which cancel(true)
        // delivers to a running SwingWorker, leaves it early with null.
        while (!NormalizationPanel.stretchEnabled) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                return null;
            }
        }
        // Second wait, in the same 100 ms steps, until WorkerPools.ready is true and pendingTasks
        // reads zero. The shared tables are read only after this point.
        while (!WorkerPools.ready || WorkerPools.pendingTasks.get() != 0) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                return null;
            }
        }

        // A set clipEnabled is taken, as the console message says, to mean the normalization stage
        // broke down; the run is flagged cancelled and stops at the next test.
        if (NormalizationPanel.clipEnabled) {
            talbeVik.ConsolePanel.writeLine("6) INTEGRATE: normalization was broken down, so cancelling integration as well.");
            cancel(true);
        }

        if (isCancelled())
            return null;


        //#######################################################################

        CalibrationVerifyWorker verifyWorker = new CalibrationVerifyWorker();
        // The verifier listens to its own property changes and is started with execute on the
        // SwingWorker executor, unlike the later helpers, which are submitted to the WorkerPools
        // executors.
        verifyWorker.addPropertyChangeListener(verifyWorker);
        verifyWorker.execute();

        // Blocks until CalibrationVerifyWorker has set its static verifying flag and the pools are
        // idle again. An interrupt only shortens one sleep, since its catch is empty.
        while (!CalibrationVerifyWorker.verifying || !WorkerPools.ready || WorkerPools.pendingTasks.get() != 0) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
            }
            // On cancel the verify worker is cancelled and this run ends.
            if (isCancelled()) {
                verifyWorker.cancel(true);
                verifyWorker = null;
                return null;
            }
        }

        // verified starts false, so the masters count as unverified unless the verifier returns
        // true; every failure path below also flags the run cancelled.
        boolean verified = false;
        try {
            // get waits for the verifier if it is still running and unboxes its Boolean verdict.
            // An interrupt, an exception inside the verifier or its cancellation all flag this run
            // cancelled, and an exception is first shown in an error dialog.
            verified = (Boolean) verifyWorker.get();
        } catch (InterruptedException ex) {
            cancel(true);
        } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, "VerifyCalibrationMasters");
            cancel(true);
        } catch (CancellationException ex) {
            cancel(true);
        }

        // The listener is removed on every path that gets here, failed ones included, before the
        // cancel test decides whether to go on.
        verifyWorker.removePropertyChangeListener(verifyWorker);

        if (isCancelled())
            return null;


        //#######################################################################


        if (!verified) {

            // Masters that failed verification are matched again by CalibrationMatcher. It is
            // started like the verifier, and its static running flag serves as the start signal
            // that the loop below waits for.
            CalibrationMatcher matcherWorker = new CalibrationMatcher();

            matcherWorker.addPropertyChangeListener(matcherWorker);
            matcherWorker.execute();

            // Waits until CalibrationMatcher.running is set and the pools are idle, sleeping 100
            // ms between checks.
            while (!CalibrationMatcher.running || !WorkerPools.ready || WorkerPools.pendingTasks.get() != 0) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ex) {
                }
                // A cancel of this run while waiting is passed on to the matcher, and its
                // reference is then cleared.
                if (isCancelled()) {
                    matcherWorker.cancel(true);
                    matcherWorker = null;
                }
            }

            try {
                // The matcher's return value is not used. get only waits for it to end and
                // surfaces its failure, and that failure cancels this run.
                matcherWorker.get();
            } catch (InterruptedException ex) {
                cancel(true);
            } catch (ExecutionException ex) {
                WorkerErrorDialog.showWorkerError(ex, "ReMatchCalibrationMasters");
                cancel(true);
            } catch (CancellationException ex) {
                cancel(true);
            }

            matcherWorker.removePropertyChangeListener(matcherWorker);

            if (isCancelled())
                return null;
        }

        //#######################################################################


        IntegrationPanel.progressMonitor = new ProgressPanel(TalbeVik.mainFrame, "6) INTEGRATE",
                "6) INTEGRATE: integrating light frames...", true, true, TalbeVik.appIcon);
        // The progress window is kept in the static IntegrationPanel.progressMonitor; every helper
        // loop below polls it for a user cancel, and done closes it. Values passed to setProgress
        // are percentages, and Math.min caps each at 100.
        setProgress(Math.min(1, 100));

        owner.showFullCompositionWarning();

        IntegrationPanel.progressMonitor.startTask();

        IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                "6) INTEGRATE: integrating light frames...", null, 0, 0);


        // All later reads use these five local references instead of the WorkerPools fields. The
        // loops below index them with one shared row number, so row i of the frame rows, results
        // and registration results, and entry i of the normalization slots, must describe the same
        // frame. frameMetaData is the exception and is searched by file path.
        Object[][] zeroTableCopy = MatrixOperations.copyObjects2D(WorkerPools.frameRows);
        Object[][] alignmentTableCopy = MatrixOperations.copyObjects2D(WorkerPools.frameMetaData);
        Object[] statisticsTableCopy = MatrixOperations.copyObjects(WorkerPools.normalizationRows);
        Object[][] flagTableCopy = MatrixOperations.copyObjects2D(WorkerPools.results);
        Object[][][] calibrationTableCopy = MatrixOperations.copyObjects3D(WorkerPools.registrationResults);


        //#######################################################################


        int itemCount = 0;
        // The first pass only counts, so that importTable can be sized exactly. The && chain stops
        // at the first false test, so later columns are cast only for light rows; each tested
        // column must hold a non-null value for such rows, since the Boolean casts unbox it.
        for (int i = 0; i < zeroTableCopy.length; i++) {
            // A row qualifies when it carries the light tag, is enabled, its star analysis (column
            // 6) and registration (entry 0 column 4) succeeded, and column 10 contains " INTEGRATE".
            if (((String) zeroTableCopy[i][1]).contains(TalbeVik.FRAME_TAGS[0]) && (Boolean) zeroTableCopy[i][0]
                    && (Boolean) flagTableCopy[i][6] && (Boolean) calibrationTableCopy[i][0][4]
                    && ((String) zeroTableCopy[i][10]).contains(" INTEGRATE")) {
                itemCount++;
                // Cancellation is tested only for qualifying rows, so a table with none is scanned
                // to its end.
                if (isCancelled())
                    return null;
            }
        }
        // The count goes once straight to the console panel and once through the progress
        // monitor's console message channel.
        talbeVik.ConsolePanel.writeLine("6) INTEGRATE: found: " + itemCount + " light frames to integrate...");
        IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                "6) INTEGRATE: found: " + itemCount + " light frames to integrate...", null, 0, 0);


        // No qualifying frame means nothing to stack. null is returned without a cancel, and done
        // then queues only its single status update without files.
        if (itemCount == 0) {
            return null;
        }
        if (isCancelled())
            return null;


        //#######################################################################


        setProgress(Math.min(3, 100));
        // one row of 18 values per light frame that takes part in the integration
        Object[][] importTable = new Object[itemCount][18];


        //#######################################################################


        int importCount = 0;
        // Group number counter. It stays 0 while rows are filled, so every row starts in group 0.
        // The grouping pass increments it before each assignment, which makes real groups 1, 2, 3
        // and leaves iteration equal to the number of groups.
        int iteration = 0;

        // Fills one importTable row per qualifying frame in frame list order; the conditions match
        // the counting loop above.
        for (int y = 0; y < zeroTableCopy.length; y++) {
            // Because these tests together with the inner ones match the counting pass,
            // importCount ends equal to itemCount. Any mismatch would leave trailing null rows in
            // importTable that the later casts read.
            if (((String) zeroTableCopy[y][1]).contains(TalbeVik.FRAME_TAGS[0]) && (Boolean) zeroTableCopy[y][0]) {

                // The sums are reset for every frame list row, so each frame gets only its own
                // values.
                double hfrSum = 0.0;
                double medDevSum = 0.0;
                double stdDevSum = 0.0;

                if ((Boolean) flagTableCopy[y][6] && (Boolean) calibrationTableCopy[y][0][4]
                        && ((String) zeroTableCopy[y][10]).contains(" INTEGRATE")) {

                    // Row layout: 0 name, 1 file, 2 and 3 doubles from frame list columns 3 and 4,
                    // 4 summed calibration column 12, 5 and 6 strings, 7 and 8 normalization sums,
                    // 9 integer count, 10 derived ratio, 11 grouped flag, 12 group number, 13 and
                    // 14 name arrays, 15 row index, 16 locations, 17 scales.
                    importTable[importCount][0] = (String) zeroTableCopy[y][1];
                    // The File is stored as the same object. Loader creation later compares it by
                    // reference with entry 0, column 3 of the registration rows.
                    importTable[importCount][1] = (File) zeroTableCopy[y][2];
                    // Frame list column 3 becomes import column 2 and column 4 becomes import
                    // column 3. Import column 3 later feeds the group's summed time in the file
                    // name and the square-root weight criterion.
                    importTable[importCount][2] = ((Double) zeroTableCopy[y][3]).doubleValue();
                    importTable[importCount][3] = ((Double) zeroTableCopy[y][4]).doubleValue();
                    // Sums column 12 over every entry of this frame's registration row, not only
                    // entry 0. For two entries holding 1.5 and 2.0 the import value is 3.5.
                    for (int t = 0; t < calibrationTableCopy[y].length; t++)
                        hfrSum += (Double) calibrationTableCopy[y][t][12];
                    importTable[importCount][4] = hfrSum;
                    // Frame list columns 12 and 16 are copied as strings; the column 16 value
                    // comes back later as the filter type handed to this frame's image loader.
                    importTable[importCount][5] = (String) zeroTableCopy[y][12];
                    importTable[importCount][6] = (String) zeroTableCopy[y][16];

                    // The normalization table slot 1 holds one entry per frame; within it, slot 3 holds
                    // per-channel values and slot 4 per-channel locations, both of the same
                    // length.
                    Object[] normEntry = (Object[]) ((Object[][]) statisticsTableCopy[1])[y][0];
                    double[] normValues = (double[]) normEntry[3];
                    double[] normLocations = (double[]) normEntry[4];
                    // Both sums run over the length of the slot 4 array, so slot 3 must be at
                    // least as long. Column 7 receives the sum of the slot 3 values and column 8
                    // the sum of the slot 4 values, and the slot 4 array itself is also kept whole
                    // in column 16.
                    for (int t = 0; t < normLocations.length; t++) {
                        medDevSum += normValues[t];
                        stdDevSum += normLocations[t];
                    }
                    importTable[importCount][16] = normLocations;
                    importTable[importCount][7] = medDevSum;
                    importTable[importCount][8] = stdDevSum;
                    // Entry 0, column 14 must be an Integer. Weight criterion 5 later divides it
                    // by the group maximum.
                    importTable[importCount][9] = ((Integer) calibrationTableCopy[y][0][14]).intValue();

                    double[] sqmValues = (double[]) calibrationTableCopy[y][0][13];
                    double quantity;
                    double unit;
                    // Orders the pair so that quantity is the larger value and unit the smaller.
                    // The stored ratio is smaller over larger, scaled by 3 over their mean: for 4
                    // and 2 it is 2 / 4 * (3 / 3) = 0.5, for 2 and 2 it is 1 * (3 / 2) = 1.5.
                    if (sqmValues[0] >= sqmValues[1]) {
                        quantity = sqmValues[0];
                        unit = sqmValues[1];
                    } else {
                        unit = sqmValues[0];
                        quantity = sqmValues[1];
                    }
                    // The mean is the plain average of both values, so the order chosen above does
                    // not change it.
                    double sqmMean = (sqmValues[0] + sqmValues[1]) / 2.0;
                    importTable[importCount][10] = unit / quantity * (3.0 / sqmMean);

                    // The normalization table slot 2 holds one per-frame array per row; slot 1 of that row
                    // holds the per-channel scales.
                    double[] scaleValues = (double[]) ((Object[][]) statisticsTableCopy[2])[y][1];
                    importTable[importCount][17] = scaleValues;

                    // Every filled row starts ungrouped in group 0, because iteration has not yet
                    // been incremented by the grouping pass.
                    importTable[importCount][11] = false;
                    importTable[importCount][12] = iteration;
                    // Channel and session names come from the metadata row whose file path string
                    // equals this frame's. The first equal row wins and the search stops. With no
                    // match, or with a null table, columns 13 and 14 stay null, which the grouping
                    // pass reads as a frame without names.
                    if (alignmentTableCopy != null) {
                        String pathString = ((File) zeroTableCopy[y][2]).toString();
                        int w = 0;
                        while (w < alignmentTableCopy.length) {
                            if (!pathString.equals(((File) alignmentTableCopy[w][0]).toString())) {
                                w++;
                                continue;
                            }
                            // Each name array is copied only when present, so a metadata row can
                            // supply channel names, session names, both or neither.
                            if (alignmentTableCopy[w][1] != null)
                                importTable[importCount][13] = (String[]) alignmentTableCopy[w][1];
                            if (alignmentTableCopy[w][2] != null)
                                importTable[importCount][14] = (String[]) alignmentTableCopy[w][2];
                            break;
                        }
                    }
                    // Row index inside importTable, independent of the frame's position in
                    // the frame list.
                    importTable[importCount][15] = importCount;
                    importCount++;

                    if (isCancelled())
                        return null;
                }
            }
        }


        //#######################################################################


        String[] itChannelNames = null;
        String[] dualChannelNames = null;
        boolean dualMode = false;
        // pendingItems is cleared at the start of every run. Only dual mode replaces it with a
        // list, and the merge stage and done both take null to mean that no mapped files are kept.
        owner.pendingItems = null;


        // Dual mode is on when either selection is option 2. The non-short-circuit | evaluates
        // both equals calls and gives the same truth value as || would. In dual mode each stacked
        // group's mapped files are kept in pendingItems for the later merges.
        if (owner.channelSelection.equals(TalbeVik.CHANNEL_OPTIONS[2])
                | owner.sessionSelection.equals(TalbeVik.SESSION_OPTIONS[2])) {
            dualMode = true;
            owner.pendingItems = new ArrayList<>();
        }


        //#######################################################################
        // assign every light frame to an integration group by channel and session


        for (int y = 0; y < importTable.length; y++) {
            // equals(true) compares the boxed Boolean in column 11. Every row arrives here with a
            // Boolean in that column, set when the row was filled.
            if (!importTable[y][11].equals(true)) {

                importTable[y][11] = true;
                iteration++;
                importTable[y][12] = iteration;
                // doLoop records whether any later row was deferred to a further group. If none
                // was, every remaining row has just been grouped, and the outer loop can stop.
                boolean doLoop = false;

                // The head row's names are compared with each later row. The two name variables
                // are replaced only from a non-null column, and which branch runs depends on which
                // of them is null and on the two selections.
                if (importTable[y][13] != null)
                    itChannelNames = (String[]) importTable[y][13];

                if (importTable[y][14] != null)
                    dualChannelNames = (String[]) importTable[y][14];


                for (int z = y + 1; z < importTable.length; z++) {
                    if (isCancelled())
                        return null;

                    // The head row has no names at all: every ungrouped later row joins the
                    // current group without any comparison.
                    if (itChannelNames == null && dualChannelNames == null) {
                        if (importTable[z][11].equals(false)) {
                            importTable[z][11] = true;
                            importTable[z][12] = iteration;
                        }
                    } else if (owner.channelSelection.equals(TalbeVik.CHANNEL_OPTIONS[0])
                            | owner.channelSelection.equals(TalbeVik.CHANNEL_OPTIONS[2])
                            && itChannelNames != null && dualChannelNames == null) {
                        // | binds more tightly than &&, so this branch reads (channel option 0 or
                        // option 2) and channel names only. Later rows sharing at least one
                        // channel name with the head row join it; a later row without channel
                        // names counts as sharing none and is deferred.
                        boolean f = false;
                        if (importTable[z][13] != null) {
                            String[] itChannelNames2 = (String[]) importTable[z][13];
                            // The label C lets break leave both nested loops at the first shared
                            // name, so the search costs at most one pass over each pair of names.
                            C:
                            for (int w2 = 0; w2 < itChannelNames2.length; w2++)
                                for (int w = 0; w < itChannelNames.length; w++)
                                    if (itChannelNames2[w2].equals(itChannelNames[w])) {
                                        f = true;
                                        break C;
                                    }
                        }
                        // A row that is not yet grouped and shares no name moves to the next group
                        // number; a sharing row joins now. Rows that are already grouped fail both
                        // tests and stay unchanged.
                        if (!f && !(Boolean) importTable[z][11]) {
                            importTable[z][12] = iteration + 1;
                            doLoop = true;
                        } else if (importTable[z][11].equals(false)) {
                            importTable[z][11] = true;
                            importTable[z][12] = iteration;
                        }
                    } else if (owner.channelSelection.equals(TalbeVik.CHANNEL_OPTIONS[1])
                            && itChannelNames != null && dualChannelNames == null) {
                        // Channel option 1 with channel names only does not split by channel:
                        // every remaining row joins the head row's group.
                        if (importTable[z][11].equals(false)) {
                            importTable[z][11] = true;
                            importTable[z][12] = iteration;
                        }
                    } else if (itChannelNames == null
                            && owner.sessionSelection.equals(TalbeVik.SESSION_OPTIONS[0])
                            | owner.sessionSelection.equals(TalbeVik.SESSION_OPTIONS[2])
                            && dualChannelNames != null) {
                        // Session names only with session option 0 or 2 (again the | pair is
                        // grouped first): rows are split on shared session names, with the same
                        // join and defer rule as for channels.
                        boolean f = false;
                        if (importTable[z][14] != null) {
                            String[] dualChannelNames2 = (String[]) importTable[z][14];
                            C:
                            for (int w2 = 0; w2 < dualChannelNames2.length; w2++)
                                for (int w = 0; w < dualChannelNames.length; w++)
                                    if (dualChannelNames2[w2].equals(dualChannelNames[w])) {
                                        f = true;
                                        break C;
                                    }
                        }
                        // Same decision as in the channel case, driven here by the session
                        // comparison.
                        if (!f && !(Boolean) importTable[z][11]) {
                            importTable[z][12] = iteration + 1;
                            doLoop = true;
                        } else if (importTable[z][11].equals(false)) {
                            importTable[z][11] = true;
                            importTable[z][12] = iteration;
                        }
                    } else if (itChannelNames == null
                            && owner.sessionSelection.equals(TalbeVik.SESSION_OPTIONS[1])
                            && dualChannelNames != null) {
                        // Session option 1 with session names only does not split: every remaining
                        // row joins.
                        if (importTable[z][11].equals(false)) {
                            importTable[z][11] = true;
                            importTable[z][12] = iteration;
                        }
                    } else if (owner.channelSelection.equals(TalbeVik.CHANNEL_OPTIONS[0])
                            | owner.channelSelection.equals(TalbeVik.CHANNEL_OPTIONS[2])
                            && itChannelNames != null
                            && owner.sessionSelection.equals(TalbeVik.SESSION_OPTIONS[0])
                            | owner.sessionSelection.equals(TalbeVik.SESSION_OPTIONS[2])
                            && dualChannelNames != null) {
                        // Both name kinds are present and both selections split: a later row joins
                        // only when it shares a channel name and a session name with the head row.
                        // For a head row [R]/[S1], a row [R]/[S2] is deferred and a row [R,
                        // G]/[S1] joins.
                        boolean f1 = false;
                        if (importTable[z][13] != null) {
                            String[] itChannelNames2 = (String[]) importTable[z][13];
                            C:
                            for (int w2 = 0; w2 < itChannelNames2.length; w2++)
                                for (int w = 0; w < itChannelNames.length; w++)
                                    if (itChannelNames2[w2].equals(itChannelNames[w])) {
                                        f1 = true;
                                        break C;
                                    }
                        }
                        // f2 runs the same first-match search over the session names.
                        boolean f2 = false;
                        if (importTable[z][14] != null) {
                            String[] dualChannelNames2 = (String[]) importTable[z][14];
                            C:
                            for (int w2 = 0; w2 < dualChannelNames2.length; w2++)
                                for (int w = 0; w < dualChannelNames.length; w++)
                                    if (dualChannelNames2[w2].equals(dualChannelNames[w])) {
                                        f2 = true;
                                        break C;
                                    }
                        }
                        // An already grouped row enters the first branch, but its inner test
                        // fails, so it stays as it is; only ungrouped rows lacking either match
                        // are deferred.
                        if (f1 && f2 || (Boolean) importTable[z][11]) {
                            if (importTable[z][11].equals(false)) {
                                importTable[z][11] = true;
                                importTable[z][12] = iteration;
                            }
                        } else {
                            importTable[z][12] = iteration + 1;
                            doLoop = true;
                        }
                    } else if (owner.channelSelection.equals(TalbeVik.CHANNEL_OPTIONS[1]) && itChannelNames != null
                            && owner.sessionSelection.equals(TalbeVik.SESSION_OPTIONS[0])
                            | owner.sessionSelection.equals(TalbeVik.SESSION_OPTIONS[2])
                            && dualChannelNames != null) {
                        // Channels are not split but sessions are: only the session comparison
                        // decides, as in the session-only case.
                        boolean f = false;
                        if (importTable[z][14] != null) {
                            String[] dualChannelNames2 = (String[]) importTable[z][14];
                            C:
                            for (int w2 = 0; w2 < dualChannelNames2.length; w2++)
                                for (int w = 0; w < dualChannelNames.length; w++)
                                    if (dualChannelNames2[w2].equals(dualChannelNames[w])) {
                                        f = true;
                                        break C;
                                    }
                        }
                        if (!f && !(Boolean) importTable[z][11]) {
                            importTable[z][12] = iteration + 1;
                            doLoop = true;
                        } else if (importTable[z][11].equals(false)) {
                            importTable[z][11] = true;
                            importTable[z][12] = iteration;
                        }
                    } else if (owner.channelSelection.equals(TalbeVik.CHANNEL_OPTIONS[0])
                            | owner.channelSelection.equals(TalbeVik.CHANNEL_OPTIONS[2])
                            && itChannelNames != null && owner.sessionSelection.equals(TalbeVik.SESSION_OPTIONS[1])
                            && dualChannelNames != null) {
                        // Sessions are not split but channels are: only the channel comparison
                        // decides.
                        boolean f = false;
                        if (importTable[z][13] != null) {
                            String[] itChannelNames2 = (String[]) importTable[z][13];
                            C:
                            for (int w2 = 0; w2 < itChannelNames2.length; w2++)
                                for (int w = 0; w < itChannelNames.length; w++)
                                    if (itChannelNames2[w2].equals(itChannelNames[w])) {
                                        f = true;
                                        break C;
                                    }
                        }
                        if (!f && !(Boolean) importTable[z][11]) {
                            importTable[z][12] = iteration + 1;
                            doLoop = true;
                        } else if (importTable[z][11].equals(false)) {
                            importTable[z][11] = true;
                            importTable[z][12] = iteration;
                        }
                    } else if (owner.channelSelection.equals(TalbeVik.CHANNEL_OPTIONS[1]) && itChannelNames != null
                            && owner.sessionSelection.equals(TalbeVik.SESSION_OPTIONS[1]) && dualChannelNames != null
                            && importTable[z][11].equals(false)) {
                        // Neither axis splits, so every remaining row joins. Here the grouped test
                        // sits in the branch condition instead of in its body.
                        importTable[z][11] = true;
                        importTable[z][12] = iteration;
                    }
                }

                // With no deferred row left every row is grouped, so later y values need no visit.
                if (!doLoop)
                    break;
            }

            if (isCancelled())
                return null;
        }


        //#######################################################################
        // parts of the output file names


        String integrationTypeFull = null;
        // Looks up the integration mode label. Index 0 uses the bare label, and every other index
        // appends window size, sigma and alignment mode, for example LABEL_3_2.5_mode. With no
        // matching key the variable stays null, and string concatenation later writes it as null.
        for (int w = 0; w < TalbeVik.INTEGRATION_KEYS.length; w++)
            if (owner.integrationMode.equals(TalbeVik.INTEGRATION_KEYS[w])) {
                if (w == 0)
                    integrationTypeFull = TalbeVik.INTEGRATION_LABELS[w];
                else
                    integrationTypeFull = TalbeVik.INTEGRATION_LABELS[w] + "_" + scale + "_" + sigma + "_"
                            + owner.alignmentMode;
            }

        // The weighting label is taken from one of two key tables, chosen by nuosSelected. It
        // appears in the file name only when drizzle is off.
        String weightingTypeFull = null;
        if (owner.nuosSelected) {
            for (int w = 0; w < TalbeVik.WEIGHTING_KEYS.length; w++)
                if (owner.weightingName.equals(TalbeVik.WEIGHTING_KEYS[w]))
                    weightingTypeFull = TalbeVik.WEIGHTING_LABELS[w];
        } else {
            for (int w = 0; w < TalbeVik.ALT_WEIGHTING_KEYS.length; w++)
                if (owner.weightingName.equals(TalbeVik.ALT_WEIGHTING_KEYS[w]))
                    weightingTypeFull = TalbeVik.ALT_WEIGHTING_LABELS[w];
        }

        String outputFormatFull = null;
        for (int w = 0; w < TalbeVik.OUTPUT_FORMAT_KEYS.length; w++)
            if (owner.outputFormat.equals(TalbeVik.OUTPUT_FORMAT_KEYS[w]))
                outputFormatFull = TalbeVik.OUTPUT_FORMAT_LABELS[w];

        // Truncates the rejection percent to four decimals and keeps it as a float: 0.123456 *
        // 10000 = 1234.56, the int cast gives 1234, and 1234 / 10000 gives 0.1234.
        float percent = (int) (owner.rejectionPercent * 10000.0) / 10000.0F;

        // With drizzle the part carries its scale and output format, the narrowband variant with a
        // leading underscore and _bdr_; without drizzle the weighting label follows the percent.
        // For percent 0.1234, scale 2 and format F the part is _x_0.1234_2_bdr_F or
        // x_0.1234_2_dr-F.
        String drzName;
        if (owner.drizzleEnabled) {
            if (owner.narrowbandDrizzle)
                drzName = "_x_" + percent + "_" + owner.drizzleScale + "_bdr_" + outputFormatFull;
            else
                drzName = "x_" + percent + "_" + owner.drizzleScale + "_dr-" + outputFormatFull;
        } else {
            drzName = "x_" + percent + "_" + weightingTypeFull;
        }

        // The first two stacking modes become nor and adv; any other mode leaves an empty string,
        // and the normalization part then ends in an underscore.
        String stackingModeFull = "";
        if (owner.stackMode.equals(TalbeVik.STACK_MODES[0]))
            stackingModeFull = "nor";
        else if (owner.stackMode.equals(TalbeVik.STACK_MODES[1]))
            stackingModeFull = "adv";

        String normalizationTypeFull = null;
        for (int w = 0; w < TalbeVik.NORMALIZATION_KEYS.length; w++)
            if (owner.normalizationMode.equals(TalbeVik.NORMALIZATION_KEYS[w]))
                normalizationTypeFull = TalbeVik.NORMALIZATION_LABELS[w];
        // Joins the normalization label, the rejection method and the mode, for example
        // LABEL_method_nor.
        String normalizationFull = normalizationTypeFull + "_" + owner.rejectionMethod + "_" + stackingModeFull;

        // Math.round gives the nearest whole strength, so a strength of 2.6 becomes MBB3; with the
        // option off the part is noMBB.
        String lncTypeFull;
        if (owner.lncActive)
            lncTypeFull = "MBB" + (int) Math.round(owner.lncStrength);
        else
            lncTypeFull = "noMBB";

        String demosaicingTypeFull = null;
        for (int w = 0; w < TalbeVik.DEMOSAIC_KEYS.length; w++)
            if (owner.demosaicMethod.equals(TalbeVik.DEMOSAIC_KEYS[w]))
                demosaicingTypeFull = TalbeVik.DEMOSAIC_LABELS[w];

        // These four demosaic keys override the looked-up label with NB-BD. The | operators
        // evaluate every comparison, with the same result as ||.
        if (owner.demosaicMethod.equals("haSIINIIBayerDrizzleDemosaicString")
                | owner.demosaicMethod.equals("OIIIBayerDrizzleDemosaicString")
                | owner.demosaicMethod.equals("hBetaBayerDrizzleDemosaicString")
                | owner.demosaicMethod.equals("dualHaOIIIBayerDrizzleDemosaicString"))
            demosaicingTypeFull = "NB-BD";

        String compositionModeFull = null;
        for (int w = 0; w < TalbeVik.COMPOSITION_KEYS.length; w++)
            if (owner.compositionMode.equals(TalbeVik.COMPOSITION_KEYS[w]))
                compositionModeFull = TalbeVik.COMPOSITION_LABELS[w];

        // Uses the filterName snapshot taken at construction, not the owner's current value.
        String stackingTypeFull = null;
        for (int w = 0; w < TalbeVik.STACKING_KEYS.length; w++)
            if (filterName.equals(TalbeVik.STACKING_KEYS[w]))
                stackingTypeFull = TalbeVik.STACKING_LABELS[w];

        // owner.bitDepth is matched against the weight criterion keys here and again in the weight
        // loop below, so one setting picks both the name label and each frame's weight formula.
        String weightCriterionFull = null;
        for (int w = 0; w < TalbeVik.WEIGHT_CRITERIA_KEYS.length; w++)
            if (owner.bitDepth.equals(TalbeVik.WEIGHT_CRITERIA_KEYS[w]))
                weightCriterionFull = TalbeVik.WEIGHT_CRITERIA_LABELS[w];

        String pixelFormatFull = null;
        for (int w = 0; w < TalbeVik.PIXEL_FORMAT_KEYS.length; w++)
            if (owner.pixelFormat.equals(TalbeVik.PIXEL_FORMAT_KEYS[w]))
                pixelFormatFull = TalbeVik.PIXEL_FORMAT_LABELS[w];


        // Each stack gets an equal share of the 90 points between 5 and 95 percent. Dual mode
        // reserves one extra share for the merge stage, so three groups get 1 / 4 each instead of
        // 1 / 3.
        double part;
        if (owner.channelSelection.equals(TalbeVik.CHANNEL_OPTIONS[2])
                | owner.sessionSelection.equals(TalbeVik.SESSION_OPTIONS[2]))
            part = 1.0 / (iteration + 1.0);
        else
            part = 1.0 / iteration;


        //#######################################################################
        // stacking loop: each group writes its results into six statusArray positions
        Object[] statusArray = new Object[6 * iteration];
        setProgress(Math.min(5, 100));
        if (isCancelled())
            return null;

        // Group numbers run from 1 to iteration. Group 0 is never visited, so a row still numbered
        // 0 is not stacked.
        for (int u = 1; u <= iteration; u++) {
            if (isCancelled())
                return null;

            String[] channelNames = null;
            String[] sessionNames = null;
            // Per-group maxima that scale the weight criteria, so every weight is relative to the
            // best frame of the same group.
            double maxNoise = 0.0;
            double maxSigma = 0.0;
            double maxMadSum = 0.0;
            double maxStdSum = 0.0;
            double maxStars = 0.0;
            double maxSqm = 0.0;
            double groupTimeSum = 0.0;
            int frameCount = 0;

            // One pass over all rows gathers the group's maxima and summed time. channelNames and
            // sessionNames end up holding the lists of the last row in the group that has them.
            for (int z = 0; z < importTable.length; z++) {
                if (isCancelled())
                    return null;

                if (((Integer) importTable[z][12]).intValue() == u) {
                    frameCount++;
                    if (importTable[z][13] != null)
                        channelNames = (String[]) importTable[z][13];
                    if (importTable[z][14] != null)
                        sessionNames = (String[]) importTable[z][14];
                    if ((Double) importTable[z][3] > maxNoise)
                        maxNoise = (Double) importTable[z][3];
                    if ((Double) importTable[z][4] > maxSigma)
                        maxSigma = (Double) importTable[z][4];
                    if ((Double) importTable[z][7] > maxMadSum)
                        maxMadSum = (Double) importTable[z][7];
                    if ((Double) importTable[z][8] > maxStdSum)
                        maxStdSum = (Double) importTable[z][8];
                    if (((Integer) importTable[z][9]).intValue() > maxStars)
                        maxStars = ((Integer) importTable[z][9]).intValue();
                    if ((Double) importTable[z][10] > maxSqm)
                        maxSqm = (Double) importTable[z][10];
                    // Column 3 is summed as the group's time; the same column is divided by its
                    // group maximum under criterion 1.
                    groupTimeSum += (Double) importTable[z][3];
                }
            }
            // Math.round returns a whole number that is stored as a double, so the name shows it
            // with .0: a sum of 1199.6 becomes 1200.0 and the name part 1200.0s.
            double groupTime = Math.round(groupTimeSum);
            // loaderCount keeps the group size for the reference index and the console message;
            // counter below reaches the same value.
            int loaderCount = frameCount;

            // The channel count is taken from import row 0, so every row's column 16 array must be
            // equally long. Both arrays are laid out as [channel][frame within group].
            int sliceLength = ((double[]) importTable[0][16]).length;
            double[][] groupLocations = new double[sliceLength][frameCount];
            double[][] groupScales = new double[sliceLength][frameCount];
            // New short arrays start at 0, so the weights stay all zero when bitDepth matches none
            // of the seven criterion keys.
            short[] weights = new short[frameCount];


            // counter is the frame's position inside its group, in import table order; locations,
            // scales and weights are all indexed by it.
            int counter = 0;
            for (int z1 = 0; z1 < importTable.length; z1++) {
                if (isCancelled())
                    return null;

                if (((Integer) importTable[z1][12]).intValue() == u) {
                    double[] locationValues = (double[]) importTable[z1][16];
                    double[] scaleValues = (double[]) importTable[z1][17];
                    for (int v = 0; v < sliceLength; v++) {
                        groupLocations[v][counter] = locationValues[v];
                        groupScales[v][counter] = scaleValues[v];
                    }

                    // Criterion 0 gives every frame 100. Criterion 1 uses sqrt(v / max) * 100, so
                    // 60 against a maximum of 240 gives 50. Criteria 2, 3, 5 and 6 use v / max *
                    // 100, which gives the best frame 100. Criterion 4 inverts the ratio: 1 /
                    // sqrt(v / max) * 100, so a quarter of the maximum gives 200. The short cast
                    // keeps only the low 16 bits of any value above 32767.
                    if (owner.bitDepth.equals(TalbeVik.WEIGHT_CRITERIA_KEYS[0]))
                        weights[counter] = 100;
                    else if (owner.bitDepth.equals(TalbeVik.WEIGHT_CRITERIA_KEYS[1]))
                        weights[counter] = (short) (int) Math.round(Math.sqrt(((Double) importTable[z1][3]).doubleValue() / maxNoise) * 100.0);
                    else if (owner.bitDepth.equals(TalbeVik.WEIGHT_CRITERIA_KEYS[2]))
                        weights[counter] = (short) (int) Math.round(((Double) importTable[z1][4]).doubleValue() / maxSigma * 100.0);
                    else if (owner.bitDepth.equals(TalbeVik.WEIGHT_CRITERIA_KEYS[3]))
                        weights[counter] = (short) (int) Math.round(((Double) importTable[z1][7]).doubleValue() / maxMadSum * 100.0);
                    else if (owner.bitDepth.equals(TalbeVik.WEIGHT_CRITERIA_KEYS[4]))
                        weights[counter] = (short) (int) Math.round(1.0 / Math.sqrt(((Double) importTable[z1][8]).doubleValue() / maxStdSum) * 100.0);
                    else if (owner.bitDepth.equals(TalbeVik.WEIGHT_CRITERIA_KEYS[5]))
                        weights[counter] = (short) (int) Math.round(((Integer) importTable[z1][9]).intValue() / maxStars * 100.0);
                    else if (owner.bitDepth.equals(TalbeVik.WEIGHT_CRITERIA_KEYS[6]))
                        weights[counter] = (short) (int) Math.round(((Double) importTable[z1][10]).doubleValue() / maxSqm * 100.0);

                    counter++;
                }
            }

            // reference frame for normalization and transformation
            int slice = -1;

            // The reference is the lower middle frame of the group: (int)(n / 2.0 - 1.0) gives 1
            // for 5 frames, 2 for 6 and 0 for 2. One frame gives -0.5, which the int cast
            // truncates to 0, so only an empty group reaches -1 and is clamped.
            if (slice == -1) {
                slice = (int) (loaderCount / 2.0 - 1.0);
                if (slice < 0)
                    slice = 0;
            }

            // A group needs at least two frames. A smaller group only gets the warning dialog:
            // none of its result slots are filled and in dual mode it adds nothing to
            // pendingItems, so the merges never see it.
            if (counter < 2) {
                JOptionPane.showMessageDialog(TalbeVik.mainFrame, "Please supply more than 1 frame for integration",
                        "We will not integrate one frame...", JOptionPane.WARNING_MESSAGE);
            } else {

                // Reference location and scale per channel come from the frame at index slice
                // within the group.
                double[] refLocation = new double[groupLocations.length];
                double[] refScale = new double[groupScales.length];
                for (int b = 0; b < groupScales.length; b++) {
                    refLocation[b] = groupLocations[b][slice];
                    refScale[b] = groupScales[b][slice];
                }

                // Per-channel medians across the group's frames. The SNR table below divides them
                // by the stack's noise and scale.
                double[] medianLocation = new double[groupLocations.length];
                double[] medianScale = new double[groupScales.length];
                for (int b = 0; b < groupLocations.length; b++) {
                    medianLocation[b] = Statistics.median(groupLocations[b], false);
                    medianScale[b] = Statistics.median(groupScales[b], false);
                }

                // Stays null until the integrator returns; a null result then cancels the run.
                Object[] extendedImageArray = null;
                if (isCancelled())
                    return null;

                // Progress at the start of group u is 5 + 90 * part * (u - 1) plus 5 percent of
                // its share. With part 0.25 and u = 2: 5 + 22.5 + 1.125 = 28.625, reported as 28.
                setProgress(Math.min((int) (5.0 + 90.0 * part * (u - 1.0) + 90.0 * part * 0.05), 100));


                String channelTag = null;
                String[] channelIndices = null;
                // Channel option 1 does not split by channel, so the tag lists the union of all
                // channel names of the group in first-seen order: rows [R, G] and [G, B] give
                // R_G_B. Otherwise the last named row's list is used as it stands.
                if (owner.channelSelection.equals(TalbeVik.CHANNEL_OPTIONS[1]) && channelNames != null) {
                    ArrayList<String> uniqueNames = new ArrayList<>();
                    for (int z = 0; z < importTable.length; z++) {
                        if (((Integer) importTable[z][12]).intValue() == u && importTable[z][13] != null) {
                            String[] names = (String[]) importTable[z][13];
                            if (names != null && names.length > 0) {
                                for (int q = 0; q < names.length; q++) {
                                    String name = names[q];
                                    boolean found = false;
                                    for (int n2 = 0; n2 < uniqueNames.size(); n2++) {
                                        if (name.equals((String) uniqueNames.get(n2))) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found)
                                        uniqueNames.add(name);
                                }
                            }
                        }
                    }
                    // channelIndices holds the same names as an array; it goes to the savers and,
                    // in dual mode, into slot 21 of the kept item.
                    if (uniqueNames.size() > 0) {
                        channelIndices = new String[uniqueNames.size()];
                        for (int q = 0; q < uniqueNames.size(); q++) {
                            if (q == 0)
                                channelTag = uniqueNames.get(q);
                            else
                                channelTag = channelTag + "_" + uniqueNames.get(q);
                            channelIndices[q] = uniqueNames.get(q);
                        }
                    }
                } else if (channelNames != null) {
                    channelIndices = new String[channelNames.length];
                    for (int q = 0; q < channelNames.length; q++) {
                        if (q == 0)
                            channelTag = channelNames[q];
                        else
                            channelTag = channelTag + "_" + channelNames[q];
                        channelIndices[q] = channelNames[q];
                    }
                }


                String sessionTag = null;
                String[] sessionIndices = null;
                // Session names follow the same rule: the union over the group under session
                // option 1, otherwise the last named row's list.
                if (owner.sessionSelection.equals(TalbeVik.SESSION_OPTIONS[1]) && sessionNames != null) {
                    ArrayList<String> uniqueNames = new ArrayList<>();
                    for (int z = 0; z < importTable.length; z++) {
                        if (((Integer) importTable[z][12]).intValue() == u && importTable[z][14] != null) {
                            String[] names = (String[]) importTable[z][14];
                            if (names != null && names.length > 0) {
                                for (int q = 0; q < names.length; q++) {
                                    String name = names[q];
                                    boolean found = false;
                                    for (int n2 = 0; n2 < uniqueNames.size(); n2++) {
                                        if (name.equals((String) uniqueNames.get(n2))) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found)
                                        uniqueNames.add(name);
                                }
                            }
                        }
                    }
                    if (uniqueNames.size() > 0) {
                        sessionIndices = new String[uniqueNames.size()];
                        for (int q = 0; q < uniqueNames.size(); q++) {
                            if (q == 0)
                                sessionTag = uniqueNames.get(q);
                            else
                                sessionTag = sessionTag + "_" + uniqueNames.get(q);
                            sessionIndices[q] = uniqueNames.get(q);
                        }
                    }
                } else if (sessionNames != null) {
                    sessionIndices = new String[sessionNames.length];
                    for (int q = 0; q < sessionNames.length; q++) {
                        if (q == 0)
                            sessionTag = sessionNames[q];
                        else
                            sessionTag = sessionTag + "_" + sessionNames[q];
                        sessionIndices[q] = sessionNames[q];
                    }
                }


                // The suffix puts - before each present tag: channel R_G and session S1 give
                // -R_G-S1, a session alone gives -S1, and no tags give an empty suffix.
                String sequenceName;
                if (channelTag == null && sessionTag == null) {
                    sequenceName = "";
                } else if (channelTag != null && sessionTag == null) {
                    sequenceName = "-" + channelTag;
                } else if (channelTag == null && sessionTag != null) {
                    sequenceName = "-" + sessionTag;
                } else {
                    sequenceName = "-" + channelTag + "-" + sessionTag;
                }

                // The base name joins the label parts with - in a fixed order, for example
                // St-<stack>-1200.0s-<integration>-<drz>-<pixel>-<weight>-<norm>-<demosaic>-<composition>-MBB3-R_G-S1.
                // Iteration labels may be appended once the stack is done.
                String fileName = "St-" + stackingTypeFull + "-" + groupTime + "s-" + integrationTypeFull + "-" + drzName + "-"
                        + pixelFormatFull + "-" + weightCriterionFull + "-" + normalizationFull + "-" + demosaicingTypeFull
                        + "-" + compositionModeFull + "-" + lncTypeFull + sequenceName;


                //#############
                // one image loader per frame of this group
                GeneralImageLoader[] sourceLoaders = new GeneralImageLoader[counter];
                // The cached composition is cleared before this group's loaders are built and
                // again after its stack is finished.
                ResamplingWorker.cachedComposition = null;
                int loaderIndex = 0;
                for (int z = 0; z < importTable.length; z++) {
                    if (isCancelled())
                        return null;

                    if (((Integer) importTable[z][12]).intValue() == u) {
                        boolean hasBias = false;
                        File biasFile = null;
                        String biasName = null;
                        boolean hasDark = false;
                        boolean darkOption = false;
                        double[] darkParameters = null;
                        File darkFile = null;
                        String darkName = null;
                        boolean hasFlat = false;
                        File flatFile = null;
                        String flatName = null;
                        boolean hasDedicatedFlat = false;
                        File dedicatedFlatFile = null;
                        String dedicatedFlatName = null;
                        // findCalibration returns a slot array: 1 and 2 the bias file and name; 3
                        // and 4 the dark file and name, with 9 the dark option and 10 optional
                        // dark parameters; 5 and 6 the flat; 7 and 8 the dedicated flat. A null
                        // array or a null file slot means that master is not applied.
                        Object[] calibration = LightFrameCalibrator.findCalibration((File) importTable[z][1]);
                        if (calibration != null) {
                            if (calibration[1] != null) {
                                biasFile = (File) calibration[1];
                                biasName = (String) calibration[2];
                                hasBias = true;
                            }
                            if (calibration[3] != null) {
                                darkFile = (File) calibration[3];
                                darkName = (String) calibration[4];
                                darkOption = (Boolean) calibration[9];
                                if (calibration[10] != null) {
                                    darkParameters = (double[]) calibration[10];
                                }
                                hasDark = true;
                            }
                            if (calibration[5] != null) {
                                flatFile = (File) calibration[5];
                                flatName = (String) calibration[6];
                                hasFlat = true;
                            }
                            if (calibration[7] != null) {
                                dedicatedFlatFile = (File) calibration[7];
                                dedicatedFlatName = (String) calibration[8];
                                hasDedicatedFlat = true;
                            }
                        }
                        if (isCancelled())
                            return null;
                        // Import column 6, the frame list's column 16 string, becomes the loader's
                        // filter type.
                        String filterType = (String) importTable[z][6];
                        int match = 0;
                        // Finds this frame's registration row by comparing File references with
                        // ==, so only the same object matches. The last matching row wins, and
                        // with no match the index stays 0.
                        for (int y = 0; y < calibrationTableCopy.length; y++) {
                            if ((File) calibrationTableCopy[y][0][3] == (File) importTable[z][1])
                                match = y;
                        }
                        // Each loader receives this frame's masters, the whole registration and
                        // normalization tables with the matching row index, and the owner's
                        // current settings.
                        sourceLoaders[loaderIndex] = new GeneralImageLoader(filterType, "linearImage", false, (File) importTable[z][1],
                                owner.thresholdOne, owner.thresholdTwo, owner.thresholdThree, owner.outputEnabled,
                                owner.demosaicMethod, owner.filterName, owner.calibrated, false, hasDark, darkFile, darkName,
                                hasDedicatedFlat, dedicatedFlatFile, dedicatedFlatName, hasBias, biasFile, biasName, hasFlat,
                                flatFile, flatName, true, calibrationTableCopy, match, statisticsTableCopy,
                                owner.normalizationMode, owner.rejectionMethod, owner.cosmeticEnabled, owner.drizzleEnabled,
                                owner.narrowbandDrizzle, owner.rejectionPercent, owner.drizzleScale, owner.outputFormat, true,
                                WorkerPools.debayerFlag, owner.compositionMode, owner.weightingName, owner.pixelFormat,
                                "getStackCompositionString", owner.lncActive, owner.lncStrength,
                                TalbeVik.FRAME_TAGS[0], darkOption, darkParameters, owner.equalizeEnabled);
                        loaderIndex++;
                    }
                }

                // imageCount is the number of loaders and multiplies the per-frame size in the
                // disk estimate.
                int imageCount = sourceLoaders.length;


                //#############
                // integration of this group
                IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                        "6) INTEGRATE: created " + loaderCount + " image loaders, starting integration" + sequenceName + " ...",
                        null, 0, 0);
                // Per-group call: loaders as the input, no merge input, this group's weights and
                // reference index, and the per-group LNC fields lncIterated, lncDegreeName and
                // lncIterations. The merge calls below pass mapped files instead and read
                // lncConfirmed and the two selection fields.
                ImageIntegrator worker2 = new ImageIntegrator(sourceLoaders, dualMode, null, filterName, true, scale, sigma,
                        owner.alignmentMode, TalbeVik.FRAME_TAGS[0], owner.integrationMode, weights, true,
                        owner.cometCorrection, owner.correctionEnabled, owner.autoCrop, owner.lncIterated, slice,
                        owner.lncDegreeName, owner.lncIterations, sequenceName, false, (Object[][]) null, false,
                        (Object[][]) null);
                // Each helper listens to its own property changes; this listener is removed on the
                // normal path and on every cancel path below.
                worker2.addPropertyChangeListener(worker2);
                // submit puts the integrator on integratorPool; from here this thread only polls
                // isDone.
                WorkerPools.integratorPool.submit(worker2);


                //#######
                // estimate the needed disk space and check it against the free space
                owner.requiredDiskGb = 0.0;
                while (!worker2.isDone()) {
                    // finished works as a done-once marker: after a passing check it is set true,
                    // so the estimate and label update run a single time per group.
                    if (worker2.frameDetailsReady && !worker2.finished) {
                        // Estimate in GB: frame size times frame count, one pixel plane each for
                        // comet correction and the correction option, four planes for auto crop,
                        // and two per frame for drizzle or LNC. With frames of 0.1, 20 frames,
                        // planes of 0.05, auto crop and drizzle: 2.0 + 0.2 + 2.0 = 4.2.
                        double part1 = worker2.getFrameSizeGb() * imageCount;
                        double part2 = 0.0;
                        if (owner.cometCorrection)
                            part2 = worker2.getPixelCountGb();
                        double part3 = 0.0;
                        if (owner.correctionEnabled)
                            part3 = worker2.getPixelCountGb();
                        double part4 = 0.0;
                        if (owner.autoCrop)
                            part4 = worker2.getPixelCountGb() * 4.0;
                        double part5 = 0.0;
                        if (owner.drizzleEnabled | owner.lncActive)
                            part5 = worker2.getPixelCountGb() * 2.0 * imageCount;
                        owner.requiredDiskGb = part1 + part2 + part3 + part4 + part5;

                        // Keeps a 2 GB margin: with 6.0 GB free, 6.0 - 2.0 = 4.0 is below 4.2, so
                        // the integrator is cancelled, the dialog shown and this run flagged
                        // cancelled.
                        if (TalbeVik.freeDiskGb - 2.0 < owner.requiredDiskGb) {
                            // The modal dialog holds this worker thread until it is closed; the
                            // integrator has already been cancelled by then.
                            worker2.cancel(true);
                            JTextArea spaceMessage = new JTextArea();
                            spaceMessage.setEditable(false);
                            spaceMessage.setFont(TalbeVik.CONSOLE_FONT);
                            spaceMessage.setBackground(Color.DARK_GRAY);
                            spaceMessage.setForeground(new Color(204, 255, 255));
                            spaceMessage.append(System.lineSeparator());
                            spaceMessage.append("There isn't enough free space on this harddisk partition");
                            spaceMessage.append(System.lineSeparator());
                            spaceMessage.append("for APP to perform it's task.");
                            spaceMessage.append(System.lineSeparator() + System.lineSeparator());
                            spaceMessage.append("Please make room on your harddrive first or");
                            spaceMessage.append(System.lineSeparator());
                            spaceMessage.append("reduce the integration scale to be able to still");
                            spaceMessage.append(System.lineSeparator());
                            spaceMessage.append("integrate, using the current registration settings and work directory.");
                            spaceMessage.append(System.lineSeparator() + System.lineSeparator());
                            spaceMessage.append("Another solution is to choose a new work directory on another harddisk");
                            spaceMessage.append(System.lineSeparator());
                            spaceMessage.append("partition with enough free space and restart the integration task");
                            spaceMessage.append(System.lineSeparator() + System.lineSeparator());
                            spaceMessage.append("                      free space left in GBs: "
                                    + TalbeVik.GB_FORMAT.format(TalbeVik.freeDiskGb));
                            spaceMessage.append(System.lineSeparator());
                            spaceMessage.append("harddisk space required for this task in GBs: "
                                    + TalbeVik.GB_FORMAT.format(owner.requiredDiskGb));
                            spaceMessage.append(System.lineSeparator() + System.lineSeparator());
                            JOptionPane.showMessageDialog(TalbeVik.mainFrame, spaceMessage,
                                    "Not enough free harddisk space", JOptionPane.WARNING_MESSAGE, TalbeVik.warningIcon);
                            cancel(true);
                        } else {
                            // Marks the estimate as done for this group, so later passes skip it.
                            worker2.finished = true;
                            // DiskSpaceLabelUpdater2 shows the passing estimate and runs on the
                            // event thread through invokeLater.
                            SwingUtilities.invokeLater(new DiskSpaceLabelUpdater2(this));
                        }
                    }

                    // Adds the integrator's own 0 to 100 progress, scaled to 85 percent of 0.9 *
                    // part, to the group's start value. With part 0.5, u = 1 and integrator
                    // progress 50: 5 + 0 + 2.25 + 19.125 = 26.375, reported as 26.
                    setProgress(Math.min((int) (5.0 + 90.0 * part * (u - 1.0) + 90.0 * part * 0.05
                            + 0.9 * part * worker2.getProgress() * 0.85), 100));
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ex) {
                    }

                    // Apart from the estimate, free space below 2 GB on any pass stops the group.
                    // freeDiskGb is read again on every pass.
                    if (TalbeVik.freeDiskGb - 2.0 < 0.0) {
                        worker2.cancel(true);
                        JTextArea spaceMessage = new JTextArea();
                        spaceMessage.setEditable(false);
                        spaceMessage.setFont(TalbeVik.CONSOLE_FONT);
                        spaceMessage.setBackground(Color.DARK_GRAY);
                        spaceMessage.setForeground(new Color(204, 255, 255));
                        spaceMessage.append(System.lineSeparator());
                        spaceMessage.append("There isn't enough free space on this harddisk partition");
                        spaceMessage.append(System.lineSeparator());
                        spaceMessage.append("for APP to perform it's task.");
                        spaceMessage.append(System.lineSeparator() + System.lineSeparator());
                        spaceMessage.append("Please make room on your harddrive first or");
                        spaceMessage.append(System.lineSeparator());
                        spaceMessage.append("reduce the integration scale to be able to still");
                        spaceMessage.append(System.lineSeparator());
                        spaceMessage.append("integrate, using the current registration settings and work directory.");
                        spaceMessage.append(System.lineSeparator() + System.lineSeparator());
                        spaceMessage.append("Another solution is to choose a new work directory on another harddisk");
                        spaceMessage.append(System.lineSeparator());
                        spaceMessage.append("partition with enough free space and restart the integration task");
                        spaceMessage.append(System.lineSeparator() + System.lineSeparator());
                        spaceMessage.append("                      free space left in GBs: "
                                + TalbeVik.GB_FORMAT.format(TalbeVik.freeDiskGb));
                        spaceMessage.append(System.lineSeparator());
                        spaceMessage.append("harddisk space required for this task in GBs: "
                                + TalbeVik.GB_FORMAT.format(owner.requiredDiskGb));
                        spaceMessage.append(System.lineSeparator() + System.lineSeparator());
                        JOptionPane.showMessageDialog(TalbeVik.mainFrame, spaceMessage,
                                "Not enough free harddisk space", JOptionPane.WARNING_MESSAGE, TalbeVik.warningIcon);
                        cancel(true);
                    }
                    // A cancel pressed in the progress window becomes a cancel of this worker,
                    // which the next test turns into a cancel of the integrator and a null return.
                    if (IntegrationPanel.progressMonitor.isCancelled())
                        cancel(true);
                    // The integrator is cancelled and its listener removed before null is
                    // returned.
                    if (isCancelled()) {
                        worker2.cancel(true);
                        worker2.removePropertyChangeListener(worker2);
                        return null;
                    }
                }

                try {
                    // The result is the stack's extended image array. This code later replaces its
                    // slot 1 for each map save, sets slot 23 to 1.0 for the -nm map and reads slot
                    // 27 for iteration info.
                    extendedImageArray = (Object[]) worker2.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, "Integrator");
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }

                // A null result counts as a failure and cancels the run.
                if (extendedImageArray == null)
                    cancel(true);

                if (isCancelled()) {
                    // done closes three other static profiles but not these two mappers, so they
                    // are closed and cleared here before returning.
                    if (ImageIntegrator.integrationMap != null) {
                        ImageIntegrator.integrationMap.close();
                        ImageIntegrator.integrationMap = null;
                    }
                    if (ImageIntegrator.previewProfile != null) {
                        ImageIntegrator.previewProfile.close();
                        ImageIntegrator.previewProfile = null;
                    }
                    worker2.removePropertyChangeListener(worker2);
                    return null;
                }

                // keep the mapped data of this group for the later merged integrations
                if (dualMode) {
                    // Layout of a kept item: 0 to 3 primary mapper and its type, count and size, 4
                    // to 7 the same for the secondary mapper, 8 to 18 summary and metadata, 19
                    // weights, 20 per-frame factors, 21 and 22 names, 23 time, 24 locations, 25
                    // scales, 26 group index in statusArray.
                    Object[] currentObject = new Object[27];
                    // Slot 26 holds the zero-based group index, u - 1, which the merge stage
                    // multiplies by 6 to reach that group's block in statusArray.
                    currentObject[26] = u - 1;
                    currentObject[23] = groupTime;
                    currentObject[24] = groupLocations;
                    currentObject[25] = groupScales;
                    // The mapped file moves into the kept item: type, count and size are read
                    // first, then the static field is cleared, so a cancel cleanup after a later
                    // integration does not close a file the list still needs. The item is closed
                    // by the merge stage, by a cancel path that walks pendingItems, or by done.
                    currentObject[0] = ImageIntegrator.integrationMap;
                    currentObject[1] = ImageIntegrator.integrationMap.getDataType();
                    currentObject[2] = ImageIntegrator.integrationMap.getFileCount();
                    currentObject[3] = ImageIntegrator.integrationMap.getPixelsPerFile();
                    ImageIntegrator.integrationMap = null;
                    // Without a secondary mapper only slot 4 is set to null; slots 5 to 7 stay
                    // null, and the merges read slot 4 to decide whether secondary files exist.
                    if (ImageIntegrator.previewProfile != null) {
                        currentObject[4] = ImageIntegrator.previewProfile;
                        currentObject[5] = ImageIntegrator.previewProfile.getDataType();
                        currentObject[6] = ImageIntegrator.previewProfile.getFileCount();
                        currentObject[7] = ImageIntegrator.previewProfile.getPixelsPerFile();
                        ImageIntegrator.previewProfile = null;
                    } else {
                        currentObject[4] = null;
                    }
                    // Slots 8 to 18 are copied unchanged into a merge input whenever this item is
                    // the first group of a merge.
                    currentObject[8] = worker2.getChannelCounts();
                    currentObject[9] = ImageIntegrator.imageWidth;
                    currentObject[10] = ImageIntegrator.imageHeight;
                    currentObject[11] = ImageIntegrator.pixelCount;
                    currentObject[12] = ImageIntegrator.bandCount;
                    currentObject[13] = ImageIntegrator.colorSpace;
                    currentObject[14] = ImageIntegrator.hasAlpha;
                    currentObject[15] = ImageIntegrator.alphaPremultiplied;
                    currentObject[16] = ImageIntegrator.renderingIntent;
                    currentObject[17] = ImageIntegrator.colorModel;
                    currentObject[18] = worker2.getDeltaE();
                    currentObject[19] = weights;
                    currentObject[20] = worker2.getLabMatrix();
                    currentObject[21] = channelIndices;
                    currentObject[22] = sessionIndices;
                    // The list holds only stacked groups, in group order, so a list index differs
                    // from the group number once a group was skipped; slot 26 maps it back.
                    owner.pendingItems.add(currentObject);
                }
                worker2.removePropertyChangeListener(worker2);
                // The cached composition is cleared again now that the group's stack is finished.
                ResamplingWorker.cachedComposition = null;


                //#############
                // location and dispersion estimation


                IntegrationPanel.progressMonitor.postSubTask("6) INTEGRATE: analysing integration result" + sequenceName + " ... ");
                IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                        "6) INTEGRATE: analysing integration" + sequenceName + "  for location and dispersion...", null, 0, 0);
                // Estimates location and dispersion of the stack per channel. Row 0 of the result
                // is location and row 1 scale; both go to the saver, and row 1 also divides the
                // scales in the SNR table.
                LocationScaleEstimateWorker locationScaleWorker = new LocationScaleEstimateWorker(extendedImageArray, null,
                        owner.normalizationMode, owner.rejectionMethod, false, -1, -1, -1, false, 0, (int[][]) null,
                        owner.registrationFlag);
                WorkerPools.locationPool.submit(locationScaleWorker);
                // Like every helper below, it is polled every 100 ms, and after each sleep the
                // progress window's cancel and this worker's cancel state are tested.
                while (!locationScaleWorker.isDone()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ex) {
                    }
                    if (IntegrationPanel.progressMonitor.isCancelled())
                        cancel(true);
                    if (isCancelled()) {
                        locationScaleWorker.cancel(true);
                        return null;
                    }
                }
                // locationScale stays null on failure, but every failure path also flags a cancel
                // that the next test acts on.
                double[][] locationScale = null;
                try {
                    locationScale = (double[][]) locationScaleWorker.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, "LokationAndScaleEstimateWorker");
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }

                if (isCancelled())
                    return null;


                //#############
                // noise estimation


                IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                        "6) INTEGRATE: analysing integration" + sequenceName + "  for noise...", null, 0, 0);
                // The noise worker returns an array whose slot 0 holds the per-channel noise used
                // by the SNR worker, the SNR table and the saver.
                MultiResolutionNoiseWorker waveletNoiseWorker = new MultiResolutionNoiseWorker(extendedImageArray, null, 0, 0, 0,
                        owner.registrationFlag);
                WorkerPools.noisePool.submit(waveletNoiseWorker);
                while (!waveletNoiseWorker.isDone()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ex) {
                    }
                    if (IntegrationPanel.progressMonitor.isCancelled())
                        cancel(true);
                    if (isCancelled()) {
                        waveletNoiseWorker.cancel(true);
                        return null;
                    }
                }
                Object[] bArray = null;
                try {
                    bArray = (Object[]) waveletNoiseWorker.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, "MultiResolutionSupportGaussianNoiseEstimateWorker");
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }
                double[] imageNoise = (double[]) bArray[0];

                if (isCancelled())
                    return null;


                //#############
                // SNR estimation


                IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                        "6) INTEGRATE: analysing integration" + sequenceName + "  for Signal to Noise Ratio...", null, 0, 0);
                // Relative SNR per channel, computed from the stack and the noise just measured.
                RelativeSnrWorker snrWorker = new RelativeSnrWorker(extendedImageArray, imageNoise, null, owner.registrationFlag);
                WorkerPools.snrPool.submit(snrWorker);
                while (!snrWorker.isDone()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ex) {
                    }
                    if (IntegrationPanel.progressMonitor.isCancelled())
                        cancel(true);
                    if (isCancelled()) {
                        snrWorker.cancel(true);
                        return null;
                    }
                }
                double[] snrArray = null;
                try {
                    snrArray = (double[]) snrWorker.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, "RelativeSNREstimateWorker");
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }

                if (isCancelled())
                    return null;


                //#############
                // SNR table


                int sLength = imageNoise.length;
                double[][] snrTable = new double[sLength][4];
                for (int b = 0; b < sLength; b++) {
                    double medianSnr = medianLocation[b] / imageNoise[b];
                    double refSnr = refLocation[b] / imageNoise[b];
                    double medianRatio = medianScale[b] / locationScale[1][b];
                    double refRatio = refScale[b] / locationScale[1][b];
                    double medianWeighted = medianLocation[b] / (medianRatio * imageNoise[b]);
                    double refWeighted = refLocation[b] / (refRatio * imageNoise[b]);
                    snrTable[b][0] = medianSnr;
                    snrTable[b][1] = medianWeighted;
                    snrTable[b][2] = refSnr;
                    snrTable[b][3] = refWeighted;
                }


                //#############
                // save files


                Object[] aArray = null;
                // When slot 27 reports LNC iterations (slot 1 the degree key, slot 2 the count),
                // _<label>_it<count> from the matching option is appended to the name; with no
                // matching key nothing is appended. aArray is also passed to the main and -nm
                // saves.
                if (extendedImageArray[27] != null) {
                    aArray = (Object[]) extendedImageArray[27];
                    int iterations = (Integer) aArray[2];
                    if (iterations > 0) {
                        String splitString = (String) aArray[1];
                        for (int w1 = 0; w1 < IntegrationMethods.lncDegreeOptions.length; w1++) {
                            if (splitString.equals(IntegrationMethods.lncDegreeOptions[w1])) {
                                fileName = fileName + "_" + IntegrationMethods.LABELS[w1] + "_it" + iterations;
                                break;
                            }
                        }
                    }
                }

                if (isCancelled())
                    return null;

                IntegrationPanel.progressMonitor.postSubTask("6) INTEGRATE: saving results" + sequenceName + " ... ");
                IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                        "6) INTEGRATE: saving results" + sequenceName, null, 0, 0);
                // Saves the stack as FITS with frame tag 10, the group time and every measurement.
                // Its result goes into slot 0, which done casts to File.
                FrameSaver worker = new FrameSaver("FITS", 0, null, null, fileName, false, extendedImageArray,
                        TalbeVik.FRAME_TAGS[10], "no", "", null, 0.0, null, groupTime, null, locationScale[0],
                        locationScale[1], imageNoise, snrArray, snrTable, false, true, (Object[][]) null, (Object[][]) null,
                        null, aArray, (double[][]) null, null, channelIndices, sessionIndices);
                worker.addPropertyChangeListener(worker);
                WorkerPools.saverPool.submit(worker);
                while (!worker.isDone()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ex) {
                    }
                    if (IntegrationPanel.progressMonitor.isCancelled())
                        cancel(true);
                    if (isCancelled()) {
                        worker.cancel(true);
                        return null;
                    }
                }
                try {
                    // Group u writes its block from (u - 1) * 6, so u = 3 writes slots 12 to 17.
                    statusArray[(u - 1) * 6] = worker.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, "GeneralImageSaver");
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }
                worker.clearResults();
                worker.removePropertyChangeListener(worker);


                // The map saves reuse the same extended array, and slot 1 is replaced by a new
                // RawImageFactory image before each one, so the main stack must already be saved.
                // The -rm map is saved with tag 13 into slot 1.
                if (owner.cometCorrection) {
                    extendedImageArray[1] = null;
                    if (isCancelled())
                        return null;

                    // Map names extend the stack name with -rm, -nm or -wm.
                    String mapName = fileName + "-rm";
                    extendedImageArray[1] = RawImageFactory.createPrimaryByteImage();
                    FrameSaver mapSaver = new FrameSaver("FITS", 0, null, null, mapName, false, extendedImageArray,
                            TalbeVik.FRAME_TAGS[13], "no", "", null, 0.0, null, groupTime, null, null, null, null,
                            null, (double[][]) null, false, true, (Object[][]) null, (Object[][]) null, null, null,
                            (double[][]) null, null, channelIndices, sessionIndices);
                    mapSaver.addPropertyChangeListener(mapSaver);
                    WorkerPools.saverPool.submit(mapSaver);
                    while (!mapSaver.isDone()) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ex) {
                        }
                        if (IntegrationPanel.progressMonitor.isCancelled())
                            cancel(true);
                        if (isCancelled()) {
                            mapSaver.cancel(true);
                            return null;
                        }
                    }
                    try {
                        statusArray[(u - 1) * 6 + 1] = mapSaver.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        WorkerErrorDialog.showWorkerError(ex, "GeneralImageSaver");
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    mapSaver.clearResults();
                    mapSaver.removePropertyChangeListener(mapSaver);
                    if (isCancelled())
                        return null;
                }

                // -nm map: a float image, slot 23 set to 1.0, and a NormalizationMapWorker run
                // over the array. Its double[][] result goes to the saver together with aArray,
                // and the file lands in slot 2 with tag 14.
                if (owner.autoCrop) {
                    extendedImageArray[1] = null;
                    if (isCancelled())
                        return null;

                    String mapName = fileName + "-nm";
                    extendedImageArray[1] = RawImageFactory.createFloatImage();
                    extendedImageArray[23] = 1.0;
                    double[][] nModeExtendedArray = null;
                    NormalizationMapWorker nModeWorker = new NormalizationMapWorker(extendedImageArray);
                    WorkerPools.normalizationPool.submit(nModeWorker);
                    while (!nModeWorker.isDone()) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ex) {
                        }
                        if (IntegrationPanel.progressMonitor.isCancelled())
                            cancel(true);
                        if (isCancelled()) {
                            nModeWorker.cancel(true);
                            return null;
                        }
                    }
                    try {
                        nModeExtendedArray = (double[][]) nModeWorker.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        WorkerErrorDialog.showWorkerError(ex, "NormalizationMapAnalyzer");
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    if (isCancelled())
                        return null;

                    FrameSaver mapSaver = new FrameSaver("FITS", 0, null, null, mapName, false, extendedImageArray,
                            TalbeVik.FRAME_TAGS[14], "no", "", null, 0.0, null, groupTime, null, null, null, null,
                            null, (double[][]) null, false, true, (Object[][]) null, (Object[][]) null, null, aArray,
                            nModeExtendedArray, null, channelIndices, sessionIndices);
                    mapSaver.addPropertyChangeListener(mapSaver);
                    WorkerPools.saverPool.submit(mapSaver);
                    while (!mapSaver.isDone()) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ex) {
                        }
                        if (IntegrationPanel.progressMonitor.isCancelled())
                            cancel(true);
                        if (isCancelled()) {
                            mapSaver.cancel(true);
                            return null;
                        }
                    }
                    try {
                        statusArray[(u - 1) * 6 + 2] = mapSaver.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        WorkerErrorDialog.showWorkerError(ex, "GeneralImageSaver");
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    mapSaver.clearResults();
                    mapSaver.removePropertyChangeListener(mapSaver);
                    if (isCancelled())
                        return null;
                }

                // -wm map: a secondary byte image saved with tag 15 into slot 3.
                if (owner.correctionEnabled) {
                    extendedImageArray[1] = null;
                    if (isCancelled())
                        return null;

                    String mapName = fileName + "-wm";
                    extendedImageArray[1] = RawImageFactory.createSecondaryByteImage();
                    FrameSaver mapSaver = new FrameSaver("FITS", 0, null, null, mapName, false, extendedImageArray,
                            TalbeVik.FRAME_TAGS[15], "no", "", null, 0.0, null, groupTime, null, null, null, null,
                            null, (double[][]) null, false, true, (Object[][]) null, (Object[][]) null, null, null,
                            (double[][]) null, null, channelIndices, sessionIndices);
                    mapSaver.addPropertyChangeListener(mapSaver);
                    WorkerPools.saverPool.submit(mapSaver);
                    while (!mapSaver.isDone()) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ex) {
                        }
                        if (IntegrationPanel.progressMonitor.isCancelled())
                            cancel(true);
                        if (isCancelled()) {
                            mapSaver.cancel(true);
                            return null;
                        }
                    }
                    try {
                        statusArray[(u - 1) * 6 + 3] = mapSaver.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        WorkerErrorDialog.showWorkerError(ex, "GeneralImageSaver");
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    mapSaver.clearResults();
                    mapSaver.removePropertyChangeListener(mapSaver);
                    if (isCancelled())
                        return null;
                }

                // Slots 4 and 5 take the raw name lists of the last named row, not the unique
                // arrays; the merge stage selects groups by them and done passes them on as preset
                // names.
                statusArray[(u - 1) * 6 + 4] = channelNames;
                statusArray[(u - 1) * 6 + 5] = sessionNames;

                if (isCancelled())
                    return null;
            }
        }


        //#####################################
        // merged integrations over the kept groups
        if (owner.pendingItems != null) {
            if (owner.pendingItems.size() > 1) {
                // Each merged result is a six-slot array in the statusArray layout, appended after
                // the group blocks at the end.
                ArrayList<Object[]> mergedResults = new ArrayList<>();
                // Repeats the dual-mode test on the live selections, then gathers the distinct
                // channel and session names of the kept items from slots 21 and 22.
                if (owner.channelSelection.equals(TalbeVik.CHANNEL_OPTIONS[2])
                        | owner.sessionSelection.equals(TalbeVik.SESSION_OPTIONS[2])) {
                    int pendingCount = owner.pendingItems.size();
                    ArrayList<String> allChannelNames = new ArrayList<>();
                    ArrayList<String> allSessionNames = new ArrayList<>();
                    for (int i = 0; i < pendingCount; i++) {
                        Object[] sequence = (Object[]) owner.pendingItems.get(i);
                        if (sequence != null) {
                            String[] channelList = (String[]) sequence[21];
                            if (channelList != null) {
                                // found is reset per name, so every new name of a list is added.
                                for (int w1 = 0; w1 < channelList.length; w1++) {
                                    String name = channelList[w1];
                                    boolean found = false;
                                    for (int n1 = 0; n1 < allChannelNames.size(); n1++) {
                                        if (allChannelNames.get(n1).equals(name)) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found)
                                        allChannelNames.add(name);
                                }
                            }
                            String[] sessionList = (String[]) sequence[22];
                            if (sessionList != null) {
                                for (int w1 = 0; w1 < sessionList.length; w1++) {
                                    String name = sessionList[w1];
                                    boolean found = false;
                                    for (int n1 = 0; n1 < allSessionNames.size(); n1++) {
                                        if (allSessionNames.get(n1).equals(name)) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found)
                                        allSessionNames.add(name);
                                }
                            }
                        }
                    }
                    // The distinct counts gate the per-key merges, which need more than one
                    // channel and more than one session.
                    int channelCount = allChannelNames.size();
                    int sessionCount = allSessionNames.size();


                    // Both selections at option 2: first one merge per session over its groups,
                    // then one per channel, then one merge over all kept groups.
                    if (owner.channelSelection.equals(TalbeVik.CHANNEL_OPTIONS[2])
                            && owner.sessionSelection.equals(TalbeVik.SESSION_OPTIONS[2])) {
                        if (channelCount > 1 && sessionCount > 1) {
                            // one merged integration per session over all of its channels
                            for (int keyIndex = 0; keyIndex < sessionCount; keyIndex++) {
                                String sessionKey = allSessionNames.get(keyIndex);
                                ArrayList<String> collectedNames = new ArrayList<>();
                                ArrayList<Integer> groupIndices = new ArrayList<>();
                                // A kept group joins this session's merge when its session names
                                // in statusArray slot 5 contain the key; all of its channel names
                                // from slot 4 are then collected, in list order.
                                for (int m = 0; m < pendingCount; m++) {
                                    // Looks up the statusArray group of kept item m through its
                                    // slot 26, as skipped groups leave gaps in statusArray.
                                    int g = (Integer) ((Object[]) owner.pendingItems.get(m))[26];
                                    String[] keyNames = (String[]) statusArray[g * 6 + 5];
                                    if (keyNames != null) {
                                        for (int n = 0; n < keyNames.length; n++) {
                                            if (keyNames[n].equals(sessionKey)) {
                                                String[] otherNames = (String[]) statusArray[g * 6 + 4];
                                                if (otherNames != null) {
                                                    for (int c = 0; c < otherNames.length; c++)
                                                        collectedNames.add(otherNames[c]);
                                                    groupIndices.add(Integer.valueOf(m));
                                                }
                                            }
                                        }
                                    }
                                }
                                // A session covered by a single group already has its own stack,
                                // so a merge needs two or more groups.
                                if (groupIndices.size() > 1) {
                                    // The channel tag joins the collected names with _, repeats
                                    // included: groups [R] and [G] in session S1 give channelArray
                                    // {R, G} and the suffix -R_G-S1. Both tags are non-null here,
                                    // so the last form of the suffix is taken.
                                    String channelTag = "";
                                    String[] channelArray = new String[collectedNames.size()];
                                    for (int k = 0; k < collectedNames.size(); k++) {
                                        channelArray[k] = collectedNames.get(k);
                                        if (k == 0)
                                            channelTag = collectedNames.get(k);
                                        else
                                            channelTag = channelTag + "_" + collectedNames.get(k);
                                    }
                                    String sessionTag = sessionKey;
                                    String[] sessionArray = new String[1];
                                    sessionArray[0] = sessionKey;
                                    String mergedTag;
                                    if (channelTag == null && sessionTag == null) {
                                        mergedTag = "";
                                    } else if (channelTag != null && sessionTag == null) {
                                        mergedTag = "-" + channelTag;
                                    } else if (channelTag == null && sessionTag != null) {
                                        mergedTag = "-" + sessionTag;
                                    } else {
                                        mergedTag = "-" + channelTag + "-" + sessionTag;
                                    }
                                    // The message reports importCount, the number of all light
                                    // frames in the run, not the frames of this merge.
                                    IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                                            "6) INTEGRATE: created " + importCount + " image loaders, starting integration...",
                                            null, 0, 0);
                                    // Data type, size and image metadata come only from the first
                                    // group, so the merged groups must share geometry and format.
                                    // Slot 0 stays null because the frames come from lightFiles.
                                    int firstIndex = groupIndices.get(0);
                                    Object[] firstItem = (Object[]) owner.pendingItems.get(firstIndex);
                                    Object[] mergeInput = new Object[23];
                                    mergeInput[0] = null;
                                    mergeInput[1] = firstItem[1];
                                    mergeInput[3] = firstItem[3];
                                    // Slot 4 becomes a Boolean telling whether the first group has
                                    // a secondary mapper, and with it slots 5 and 7 take that
                                    // mapper's type and size.
                                    if (firstItem[4] != null) {
                                        mergeInput[4] = true;
                                        mergeInput[5] = firstItem[5];
                                        mergeInput[7] = firstItem[7];
                                    } else {
                                        mergeInput[4] = false;
                                    }
                                    mergeInput[8] = firstItem[8];
                                    mergeInput[9] = firstItem[9];
                                    mergeInput[10] = firstItem[10];
                                    mergeInput[11] = firstItem[11];
                                    mergeInput[12] = firstItem[12];
                                    mergeInput[13] = firstItem[13];
                                    mergeInput[14] = firstItem[14];
                                    mergeInput[15] = firstItem[15];
                                    mergeInput[16] = firstItem[16];
                                    mergeInput[17] = firstItem[17];
                                    mergeInput[18] = firstItem[18];
                                    // The frame total is summed over the groups; the channel count
                                    // comes from the last group's location array.
                                    int frameCount = 0;
                                    int sliceLength = -1;
                                    for (int k = 0; k < groupIndices.size(); k++) {
                                        Object[] item = (Object[]) owner.pendingItems.get(groupIndices.get(k));
                                        frameCount += ((Integer) item[2]).intValue();
                                        sliceLength = ((double[][]) item[24]).length;
                                    }
                                    mergeInput[2] = frameCount;
                                    mergeInput[6] = frameCount;
                                    // Reference index for the merged frames: groups of 5 and 7
                                    // frames give 12 and (int)(6.0 - 1.0) = 5.
                                    int slice = -1;
                                    if (slice == -1) {
                                        slice = (int) (frameCount / 2.0 - 1.0);
                                        if (slice < 0)
                                            slice = 0;
                                    }
                                    short[] mergedWeights = new short[frameCount];
                                    double[][] mergedFactors = new double[frameCount][3];
                                    double totalTime = 0.0;
                                    double[][] mergedLocations = new double[sliceLength][frameCount];
                                    double[][] mergedScales = new double[sliceLength][frameCount];
                                    Object[][] lightFiles = new Object[frameCount][2];
                                    Object[][] secondaryFiles = null;
                                    // When secondary files are used, every merged group must have
                                    // a secondary mapper, since slot 4 of each item is cast for
                                    // every frame.
                                    if ((Boolean) mergeInput[4])
                                        secondaryFiles = new Object[frameCount][2];
                                    // Frames are laid out group after group, and offset marks
                                    // where the current group starts. Each lightFiles entry pairs
                                    // the frame's index inside its group with that group's mapped
                                    // file: groups of 3 and 4 frames give entries 0 to 2 as (0..2,
                                    // first file) and 3 to 6 as (0..3, second file).
                                    int offset = 0;
                                    for (int k = 0; k < groupIndices.size(); k++) {
                                        Object[] item = (Object[]) owner.pendingItems.get(groupIndices.get(k));
                                        totalTime += (Double) item[23];
                                        int itemFrames = (Integer) item[2];
                                        short[] itemWeights = (short[]) item[19];
                                        double[][] itemFactors = (double[][]) item[20];
                                        double[][] itemLocations = (double[][]) item[24];
                                        double[][] itemScales = (double[][]) item[25];
                                        for (int f = 0; f < itemFrames; f++) {
                                            for (int v = 0; v < sliceLength; v++) {
                                                mergedLocations[v][offset + f] = itemLocations[v][f];
                                                mergedScales[v][offset + f] = itemScales[v][f];
                                            }
                                            mergedWeights[offset + f] = itemWeights[f];
                                            mergedFactors[offset + f][0] = itemFactors[f][0];
                                            mergedFactors[offset + f][1] = itemFactors[f][1];
                                            mergedFactors[offset + f][2] = itemFactors[f][2];
                                            lightFiles[offset + f][0] = f;
                                            lightFiles[offset + f][1] = ((MemoryFileMapper) item[0]).getMappedFile();
                                            if ((Boolean) mergeInput[4]) {
                                                secondaryFiles[offset + f][0] = f;
                                                secondaryFiles[offset + f][1] = ((MemoryFileMapper) item[4]).getMappedFile();
                                            }
                                        }
                                        offset += itemFrames;
                                    }
                                    // Weights and per-frame factors are concatenated in the same
                                    // order, so entry k of each array, of lightFiles and of the
                                    // location and scale arrays describes the same frame.
                                    mergeInput[19] = mergedWeights;
                                    mergeInput[20] = mergedFactors;
                                    // Reference and median values are taken over all merged
                                    // frames, as the per-group SNR table does over one group.
                                    double[] refLocation = new double[sliceLength];
                                    double[] refScale = new double[sliceLength];
                                    for (int v = 0; v < mergedScales.length; v++) {
                                        refLocation[v] = mergedLocations[v][slice];
                                        refScale[v] = mergedScales[v][slice];
                                    }
                                    double[] medianLocation = new double[sliceLength];
                                    double[] medianScale = new double[sliceLength];
                                    for (int v = 0; v < mergedLocations.length; v++) {
                                        medianLocation[v] = Statistics.median(mergedLocations[v], false);
                                        medianScale[v] = Statistics.median(mergedScales[v], false);
                                    }
                                    // Merge call: no loaders, dualMode false, mergeInput with
                                    // lightFiles and secondaryFiles as the sources, and no weight
                                    // array argument. The LNC settings come from lncConfirmed,
                                    // lncDegreeSelection and lncIterationSelection.
                                    ImageIntegrator integrator = new ImageIntegrator(null, false, mergeInput, filterName, true,
                                            scale, sigma, owner.alignmentMode, TalbeVik.FRAME_TAGS[0],
                                            owner.integrationMode, null, true, owner.cometCorrection, owner.correctionEnabled,
                                            owner.autoCrop, owner.lncConfirmed, slice, owner.lncDegreeSelection,
                                            owner.lncIterationSelection, mergedTag, true, lightFiles, true, secondaryFiles);
                                    integrator.addPropertyChangeListener(integrator);
                                    WorkerPools.integratorPool.submit(integrator);
                                    // requiredDiskGb is reset here, and this loop runs no disk
                                    // estimate of its own.
                                    owner.requiredDiskGb = 0.0;
                                    while (!integrator.isDone()) {
                                        // All merges share the reserved last share, so each
                                        // restarts from 5 + 90 * part * iteration + 90 * part *
                                        // 0.05. Three groups in dual mode (part 0.25) start every
                                        // merge at 73.625 and reach at most 92.75.
                                        setProgress(Math.min((int) (5.0 + 90.0 * part * iteration + 90.0 * part * 0.05
                                                + 0.9 * part * integrator.getProgress() * 0.85), 100));
                                        try {
                                            Thread.sleep(100L);
                                        } catch (InterruptedException ex) {
                                        }
                                        if (IntegrationPanel.progressMonitor.isCancelled())
                                            cancel(true);
                                        if (isCancelled()) {
                                            integrator.cancel(true);
                                            integrator.removePropertyChangeListener(integrator);
                                            return null;
                                        }
                                    }
                                    Object[] result = null;
                                    try {
                                        result = (Object[]) integrator.get();
                                    } catch (InterruptedException ex) {
                                        cancel(true);
                                    } catch (ExecutionException ex) {
                                        WorkerErrorDialog.showWorkerError(ex, "Integrator");
                                        cancel(true);
                                    } catch (CancellationException ex) {
                                        cancel(true);
                                    }
                                    if (result == null)
                                        cancel(true);
                                    // A failed or cancelled merge closes the static mappers and
                                    // every kept group's mapped files, then clears pendingItems so
                                    // that done finds nothing left to close.
                                    if (isCancelled()) {
                                        if (ImageIntegrator.integrationMap != null) {
                                            ImageIntegrator.integrationMap.close();
                                            ImageIntegrator.integrationMap = null;
                                        }
                                        if (ImageIntegrator.previewProfile != null) {
                                            ImageIntegrator.previewProfile.close();
                                            ImageIntegrator.previewProfile = null;
                                        }
                                        for (int k = 0; k < owner.pendingItems.size(); k++) {
                                            Object[] stored = (Object[]) owner.pendingItems.get(k);
                                            if (stored != null) {
                                                if (stored[0] != null) {
                                                    ((MemoryFileMapper) stored[0]).close();
                                                    stored[0] = null;
                                                }
                                                if (stored[4] != null) {
                                                    ((MemoryFileMapper) stored[4]).close();
                                                    stored[4] = null;
                                                }
                                            }
                                        }
                                        owner.pendingItems = null;
                                        integrator.removePropertyChangeListener(integrator);
                                        return null;
                                    }
                                    // From here the merged stack goes through the same location,
                                    // noise and SNR steps as a single group.
                                    ResamplingWorker.cachedComposition = null;
                                    IntegrationPanel.progressMonitor.postSubTask("6) INTEGRATE: analysing integration result" + mergedTag + " ... ");
                                    IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                                            "6) INTEGRATE: analysing integration" + mergedTag
                                            + " for location and dispersion...", null, 0, 0);
                                    // Location and scale of the merged stack, used for the saver
                                    // and for the scale ratios in the SNR table.
                                    LocationScaleEstimateWorker locationWorker = new LocationScaleEstimateWorker(result, null,
                                            owner.normalizationMode, owner.rejectionMethod, false, -1, -1, -1, false, 0,
                                            (int[][]) null, owner.registrationFlag);
                                    WorkerPools.locationPool.submit(locationWorker);
                                    while (!locationWorker.isDone()) {
                                        try {
                                            Thread.sleep(100L);
                                        } catch (InterruptedException ex) {
                                        }
                                        if (IntegrationPanel.progressMonitor.isCancelled())
                                            cancel(true);
                                        if (isCancelled()) {
                                            locationWorker.cancel(true);
                                            return null;
                                        }
                                    }
                                    double[][] locationScale = null;
                                    try {
                                        locationScale = (double[][]) locationWorker.get();
                                    } catch (InterruptedException ex) {
                                        cancel(true);
                                    } catch (ExecutionException ex) {
                                        WorkerErrorDialog.showWorkerError(ex, "LokationAndScaleEstimateWorker");
                                        cancel(true);
                                    } catch (CancellationException ex) {
                                        cancel(true);
                                    }
                                    if (isCancelled())
                                        return null;
                                    IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                                            "6) INTEGRATE: analysing integration" + mergedTag + " for noise...", null, 0, 0);
                                    MultiResolutionNoiseWorker noiseWorker = new MultiResolutionNoiseWorker(result, null, 0, 0, 0,
                                            owner.registrationFlag);
                                    WorkerPools.noisePool.submit(noiseWorker);
                                    while (!noiseWorker.isDone()) {
                                        try {
                                            Thread.sleep(100L);
                                        } catch (InterruptedException ex) {
                                        }
                                        if (IntegrationPanel.progressMonitor.isCancelled())
                                            cancel(true);
                                        if (isCancelled()) {
                                            noiseWorker.cancel(true);
                                            return null;
                                        }
                                    }
                                    Object[] noiseResult = null;
                                    try {
                                        noiseResult = (Object[]) noiseWorker.get();
                                    } catch (InterruptedException ex) {
                                        cancel(true);
                                    } catch (ExecutionException ex) {
                                        WorkerErrorDialog.showWorkerError(ex, "MultiResolutionSupportGaussianNoiseEstimateWorker");
                                        cancel(true);
                                    } catch (CancellationException ex) {
                                        cancel(true);
                                    }
                                    double[] noise = (double[]) noiseResult[0];
                                    if (isCancelled())
                                        return null;
                                    IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                                            "6) INTEGRATE: analysing integration" + mergedTag
                                            + " for Signal to Noise Ratio...", null, 0, 0);
                                    RelativeSnrWorker snrWorker = new RelativeSnrWorker(result, noise, null, owner.registrationFlag);
                                    WorkerPools.snrPool.submit(snrWorker);
                                    while (!snrWorker.isDone()) {
                                        try {
                                            Thread.sleep(100L);
                                        } catch (InterruptedException ex) {
                                        }
                                        if (IntegrationPanel.progressMonitor.isCancelled())
                                            cancel(true);
                                        if (isCancelled()) {
                                            snrWorker.cancel(true);
                                            return null;
                                        }
                                    }
                                    double[] snr = null;
                                    try {
                                        snr = (double[]) snrWorker.get();
                                    } catch (InterruptedException ex) {
                                        cancel(true);
                                    } catch (ExecutionException ex) {
                                        WorkerErrorDialog.showWorkerError(ex, "RelativeSNREstimateWorker");
                                        cancel(true);
                                    } catch (CancellationException ex) {
                                        cancel(true);
                                    }
                                    if (isCancelled())
                                        return null;
                                    // The SNR table uses the merged medians and the reference
                                    // frame at index slice in merged order.
                                    double[][] snrTable = new double[sliceLength][4];
                                    for (int v = 0; v < sliceLength; v++) {
                                        double medianSnr = medianLocation[v] / noise[v];
                                        double refSnr = refLocation[v] / noise[v];
                                        double medianRatio = medianScale[v] / locationScale[1][v];
                                        double refRatio = refScale[v] / locationScale[1][v];
                                        double medianWeighted = medianLocation[v] / (medianRatio * noise[v]);
                                        double refWeighted = refLocation[v] / (refRatio * noise[v]);
                                        snrTable[v][0] = medianSnr;
                                        snrTable[v][1] = medianWeighted;
                                        snrTable[v][2] = refSnr;
                                        snrTable[v][3] = refWeighted;
                                    }
                                    // totalTime sums the groups' rounded times, so it is whole and
                                    // printed with .0: 1200.0 plus 900.0 gives 2100.0s.
                                    String fileName = "St-" + stackingTypeFull + "-" + totalTime + "s-" + integrationTypeFull
                                            + "-" + drzName + "-" + pixelFormatFull + "-" + weightCriterionFull + "-"
                                            + normalizationFull + "-" + demosaicingTypeFull + "-" + compositionModeFull + "-"
                                            + lncTypeFull + mergedTag;
                                    // Iteration info is read from slot 27 of the merge result, so
                                    // the suffix reflects what the merge itself ran.
                                    Object[] methodInfo = null;
                                    if (result[27] != null) {
                                        methodInfo = (Object[]) result[27];
                                        int iterations = (Integer) methodInfo[2];
                                        if (iterations > 0) {
                                            String methodKey = (String) methodInfo[1];
                                            for (int k = 0; k < IntegrationMethods.lncDegreeOptions.length; k++) {
                                                if (methodKey.equals(IntegrationMethods.lncDegreeOptions[k])) {
                                                    fileName = fileName + "_" + IntegrationMethods.LABELS[k] + "_it" + iterations;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    if (isCancelled())
                                        return null;
                                    IntegrationPanel.progressMonitor.postSubTask("6) INTEGRATE: saving results" + mergedTag + " ... ");
                                    IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                                            "6) INTEGRATE: saving results", null, 0, 0);
                                    // The merged stack is saved with frame tag 10 like a group
                                    // stack, carrying the merged time and names.
                                    FrameSaver saver = new FrameSaver("FITS", 0, null, null, fileName, false, result,
                                            TalbeVik.FRAME_TAGS[10], "no", "", null, 0.0, null, totalTime, null,
                                            locationScale[0], locationScale[1], noise, snr, snrTable, false, true,
                                            (Object[][]) null, (Object[][]) null, null, methodInfo, (double[][]) null, null,
                                            channelArray, sessionArray);
                                    saver.addPropertyChangeListener(saver);
                                    WorkerPools.saverPool.submit(saver);
                                    while (!saver.isDone()) {
                                        try {
                                            Thread.sleep(100L);
                                        } catch (InterruptedException ex) {
                                        }
                                        if (IntegrationPanel.progressMonitor.isCancelled())
                                            cancel(true);
                                        if (isCancelled()) {
                                            saver.cancel(true);
                                            return null;
                                        }
                                    }
                                    // saved mirrors one statusArray block: 0 the stack, 1 to 3 the
                                    // maps, 4 and 5 the names; maps that are off leave their slots
                                    // null.
                                    Object[] saved = new Object[6];
                                    try {
                                        saved[0] = saver.get();
                                    } catch (InterruptedException ex) {
                                        cancel(true);
                                    } catch (ExecutionException ex) {
                                        WorkerErrorDialog.showWorkerError(ex, "GeneralImageSaver");
                                        cancel(true);
                                    } catch (CancellationException ex) {
                                        cancel(true);
                                    }
                                    saver.clearResults();
                                    saver.removePropertyChangeListener(saver);
                                    // Map saves for a merge follow the same order and slot 1 swaps
                                    // as for a group, but write into saved instead of statusArray.
                                    if (owner.cometCorrection) {
                                        result[1] = null;
                                        if (isCancelled())
                                            return null;
                                        String mapName = fileName + "-rm";
                                        result[1] = RawImageFactory.createPrimaryByteImage();
                                        FrameSaver mapSaver = new FrameSaver("FITS", 0, null, null, mapName, false, result,
                                                TalbeVik.FRAME_TAGS[13], "no", "", null, 0.0, null, totalTime, null, null,
                                                null, null, null, (double[][]) null, false, true, (Object[][]) null,
                                                (Object[][]) null, null, null, (double[][]) null, null, channelArray, sessionArray);
                                        mapSaver.addPropertyChangeListener(mapSaver);
                                        WorkerPools.saverPool.submit(mapSaver);
                                        while (!mapSaver.isDone()) {
                                            try {
                                                Thread.sleep(100L);
                                            } catch (InterruptedException ex) {
                                            }
                                            if (IntegrationPanel.progressMonitor.isCancelled())
                                                cancel(true);
                                            if (isCancelled()) {
                                                mapSaver.cancel(true);
                                                return null;
                                            }
                                        }
                                        try {
                                            saved[1] = mapSaver.get();
                                        } catch (InterruptedException ex) {
                                            cancel(true);
                                        } catch (ExecutionException ex) {
                                            WorkerErrorDialog.showWorkerError(ex, "GeneralImageSaver");
                                            cancel(true);
                                        } catch (CancellationException ex) {
                                            cancel(true);
                                        }
                                        mapSaver.clearResults();
                                        mapSaver.removePropertyChangeListener(mapSaver);
                                        if (isCancelled())
                                            return null;
                                    }
                                    // The merged -nm map also receives the iteration info and its
                                    // normalization map.
                                    if (owner.autoCrop) {
                                        result[1] = null;
                                        if (isCancelled())
                                            return null;
                                        String mapName = fileName + "-nm";
                                        result[1] = RawImageFactory.createFloatImage();
                                        result[23] = 1.0;
                                        double[][] normalizationMap = null;
                                        NormalizationMapWorker mapWorker = new NormalizationMapWorker(result);
                                        WorkerPools.normalizationPool.submit(mapWorker);
                                        while (!mapWorker.isDone()) {
                                            try {
                                                Thread.sleep(100L);
                                            } catch (InterruptedException ex) {
                                            }
                                            if (IntegrationPanel.progressMonitor.isCancelled())
                                                cancel(true);
                                            if (isCancelled()) {
                                                mapWorker.cancel(true);
                                                return null;
                                            }
                                        }
                                        try {
                                            normalizationMap = (double[][]) mapWorker.get();
                                        } catch (InterruptedException ex) {
                                            cancel(true);
                                        } catch (ExecutionException ex) {
                                            WorkerErrorDialog.showWorkerError(ex, "NormalizationMapAnalyzer");
                                            cancel(true);
                                        } catch (CancellationException ex) {
                                            cancel(true);
                                        }
                                        if (isCancelled())
                                            return null;
                                        FrameSaver mapSaver = new FrameSaver("FITS", 0, null, null, mapName, false, result,
                                                TalbeVik.FRAME_TAGS[14], "no", "", null, 0.0, null, totalTime, null, null,
                                                null, null, null, (double[][]) null, false, true, (Object[][]) null,
                                                (Object[][]) null, null, methodInfo, normalizationMap, null, channelArray,
                                                sessionArray);
                                        mapSaver.addPropertyChangeListener(mapSaver);
                                        WorkerPools.saverPool.submit(mapSaver);
                                        while (!mapSaver.isDone()) {
                                            try {
                                                Thread.sleep(100L);
                                            } catch (InterruptedException ex) {
                                            }
                                            if (IntegrationPanel.progressMonitor.isCancelled())
                                                cancel(true);
                                            if (isCancelled()) {
                                                mapSaver.cancel(true);
                                                return null;
                                            }
                                        }
                                        try {
                                            saved[2] = mapSaver.get();
                                        } catch (InterruptedException ex) {
                                            cancel(true);
                                        } catch (ExecutionException ex) {
                                            WorkerErrorDialog.showWorkerError(ex, "GeneralImageSaver");
                                            cancel(true);
                                        } catch (CancellationException ex) {
                                            cancel(true);
                                        }
                                        mapSaver.clearResults();
                                        mapSaver.removePropertyChangeListener(mapSaver);
                                        if (isCancelled())
                                            return null;
                                    }
                                    // -wm map of the merged stack, saved with tag 15 into saved
                                    // slot 3.
                                    if (owner.correctionEnabled) {
                                        result[1] = null;
                                        if (isCancelled())
                                            return null;
                                        String mapName = fileName + "-wm";
                                        result[1] = RawImageFactory.createSecondaryByteImage();
                                        FrameSaver mapSaver = new FrameSaver("FITS", 0, null, null, mapName, false, result,
                                                TalbeVik.FRAME_TAGS[15], "no", "", null, 0.0, null, totalTime, null, null,
                                                null, null, null, (double[][]) null, false, true, (Object[][]) null,
                                                (Object[][]) null, null, null, (double[][]) null, null, channelArray, sessionArray);
                                        mapSaver.addPropertyChangeListener(mapSaver);
                                        WorkerPools.saverPool.submit(mapSaver);
                                        while (!mapSaver.isDone()) {
                                            try {
                                                Thread.sleep(100L);
                                            } catch (InterruptedException ex) {
                                            }
                                            if (IntegrationPanel.progressMonitor.isCancelled())
                                                cancel(true);
                                            if (isCancelled()) {
                                                mapSaver.cancel(true);
                                                return null;
                                            }
                                        }
                                        try {
                                            saved[3] = mapSaver.get();
                                        } catch (InterruptedException ex) {
                                            cancel(true);
                                        } catch (ExecutionException ex) {
                                            WorkerErrorDialog.showWorkerError(ex, "GeneralImageSaver");
                                            cancel(true);
                                        } catch (CancellationException ex) {
                                            cancel(true);
                                        }
                                        mapSaver.clearResults();
                                        mapSaver.removePropertyChangeListener(mapSaver);
                                        if (isCancelled())
                                            return null;
                                    }
                                    // This per-session merge is tagged with the collected channels
                                    // and its one session.
                                    saved[4] = channelArray;
                                    saved[5] = sessionArray;
                                    // mergedResults keeps the merges in creation order, which
                                    // becomes their order in the final array.
                                    mergedResults.add(saved);
                                }
                            }
                            // one merged integration per channel over all of its sessions
                            for (int keyIndex = 0; keyIndex < channelCount; keyIndex++) {
                                // Channel keys are visited in first-seen order of the channel
                                // union.
                                String channelKey = allChannelNames.get(keyIndex);
                                ArrayList<String> collectedNames = new ArrayList<>();
                                ArrayList<Integer> groupIndices = new ArrayList<>();
                                // Mirror of the session pass: a group joins when its channel names
                                // in slot 4 contain the key, and its session names from slot 5 are
                                // collected.
                                for (int m = 0; m < pendingCount; m++) {
                                    int g = (Integer) ((Object[]) owner.pendingItems.get(m))[26];
                                    String[] keyNames = (String[]) statusArray[g * 6 + 4];
                                    if (keyNames != null) {
                                        for (int n = 0; n < keyNames.length; n++) {
                                            if (keyNames[n].equals(channelKey)) {
                                                String[] otherNames = (String[]) statusArray[g * 6 + 5];
                                                if (otherNames != null) {
                                                    for (int c = 0; c < otherNames.length; c++)
                                                        collectedNames.add(otherNames[c]);
                                                    groupIndices.add(Integer.valueOf(m));
                                                }
                                            }
                                        }
                                    }
                                }
                                // A channel found in one group only is skipped; channel R present
                                // in groups for S1 and S2 gives sessionArray {S1, S2} and the
                                // suffix -R-S1_S2.
                                if (groupIndices.size() > 1) {
                                    String sessionTag = "";
                                    String[] sessionArray = new String[collectedNames.size()];
                                    for (int k = 0; k < collectedNames.size(); k++) {
                                        sessionArray[k] = collectedNames.get(k);
                                        if (k == 0)
                                            sessionTag = collectedNames.get(k);
                                        else
                                            sessionTag = sessionTag + "_" + collectedNames.get(k);
                                    }
                                    // The single channel key becomes both the tag and the
                                    // one-element channel array.
                                    String channelTag = channelKey;
                                    String[] channelArray = new String[1];
                                    channelArray[0] = channelKey;
                                    String mergedTag;
                                    if (channelTag == null && sessionTag == null) {
                                        mergedTag = "";
                                    } else if (channelTag != null && sessionTag == null) {
                                        mergedTag = "-" + channelTag;
                                    } else if (channelTag == null && sessionTag != null) {
                                        mergedTag = "-" + sessionTag;
                                    } else {
                                        mergedTag = "-" + channelTag + "-" + sessionTag;
                                    }
                                    // Same console text as the other merges, again with the run's
                                    // import count.
                                    IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                                            "6) INTEGRATE: created " + importCount + " image loaders, starting integration...",
                                            null, 0, 0);
                                    // Merge input, frame layout and reference index are built as
                                    // in the per-session merge; groups are visited in pendingItems
                                    // order, so frames of earlier groups come first.
                                    int firstIndex = groupIndices.get(0);
                                    Object[] firstItem = (Object[]) owner.pendingItems.get(firstIndex);
                                    Object[] mergeInput = new Object[23];
                                    mergeInput[0] = null;
                                    mergeInput[1] = firstItem[1];
                                    mergeInput[3] = firstItem[3];
                                    if (firstItem[4] != null) {
                                        mergeInput[4] = true;
                                        mergeInput[5] = firstItem[5];
                                        mergeInput[7] = firstItem[7];
                                    } else {
                                        mergeInput[4] = false;
                                    }
                                    mergeInput[8] = firstItem[8];
                                    mergeInput[9] = firstItem[9];
                                    mergeInput[10] = firstItem[10];
                                    mergeInput[11] = firstItem[11];
                                    mergeInput[12] = firstItem[12];
                                    mergeInput[13] = firstItem[13];
                                    mergeInput[14] = firstItem[14];
                                    mergeInput[15] = firstItem[15];
                                    mergeInput[16] = firstItem[16];
                                    mergeInput[17] = firstItem[17];
                                    mergeInput[18] = firstItem[18];
                                    // frameCount must end above 0 here, since at least two groups
                                    // with two or more frames each were selected.
                                    int frameCount = 0;
                                    int sliceLength = -1;
                                    for (int k = 0; k < groupIndices.size(); k++) {
                                        Object[] item = (Object[]) owner.pendingItems.get(groupIndices.get(k));
                                        frameCount += ((Integer) item[2]).intValue();
                                        sliceLength = ((double[][]) item[24]).length;
                                    }
                                    mergeInput[2] = frameCount;
                                    mergeInput[6] = frameCount;
                                    int slice = -1;
                                    if (slice == -1) {
                                        // For groups of 4 and 4 frames the total is 8 and the
                                        // reference index (int)(4.0 - 1.0) = 3.
                                        slice = (int) (frameCount / 2.0 - 1.0);
                                        if (slice < 0)
                                            slice = 0;
                                    }
                                    short[] mergedWeights = new short[frameCount];
                                    double[][] mergedFactors = new double[frameCount][3];
                                    double totalTime = 0.0;
                                    double[][] mergedLocations = new double[sliceLength][frameCount];
                                    double[][] mergedScales = new double[sliceLength][frameCount];
                                    Object[][] lightFiles = new Object[frameCount][2];
                                    Object[][] secondaryFiles = null;
                                    if ((Boolean) mergeInput[4])
                                        secondaryFiles = new Object[frameCount][2];
                                    int offset = 0;
                                    // totalTime here adds the time of every group that has this
                                    // channel.
                                    for (int k = 0; k < groupIndices.size(); k++) {
                                        Object[] item = (Object[]) owner.pendingItems.get(groupIndices.get(k));
                                        totalTime += (Double) item[23];
                                        int itemFrames = (Integer) item[2];
                                        short[] itemWeights = (short[]) item[19];
                                        double[][] itemFactors = (double[][]) item[20];
                                        double[][] itemLocations = (double[][]) item[24];
                                        double[][] itemScales = (double[][]) item[25];
                                        for (int f = 0; f < itemFrames; f++) {
                                            for (int v = 0; v < sliceLength; v++) {
                                                mergedLocations[v][offset + f] = itemLocations[v][f];
                                                mergedScales[v][offset + f] = itemScales[v][f];
                                            }
                                            mergedWeights[offset + f] = itemWeights[f];
                                            mergedFactors[offset + f][0] = itemFactors[f][0];
                                            mergedFactors[offset + f][1] = itemFactors[f][1];
                                            mergedFactors[offset + f][2] = itemFactors[f][2];
                                            lightFiles[offset + f][0] = f;
                                            lightFiles[offset + f][1] = ((MemoryFileMapper) item[0]).getMappedFile();
                                            if ((Boolean) mergeInput[4]) {
                                                secondaryFiles[offset + f][0] = f;
                                                secondaryFiles[offset + f][1] = ((MemoryFileMapper) item[4]).getMappedFile();
                                            }
                                        }
                                        offset += itemFrames;
                                    }
                                    mergeInput[19] = mergedWeights;
                                    mergeInput[20] = mergedFactors;
                                    double[] refLocation = new double[sliceLength];
                                    double[] refScale = new double[sliceLength];
                                    for (int v = 0; v < mergedScales.length; v++) {
                                        refLocation[v] = mergedLocations[v][slice];
                                        refScale[v] = mergedScales[v][slice];
                                    }
                                    double[] medianLocation = new double[sliceLength];
                                    double[] medianScale = new double[sliceLength];
                                    for (int v = 0; v < mergedLocations.length; v++) {
                                        medianLocation[v] = Statistics.median(mergedLocations[v], false);
                                        medianScale[v] = Statistics.median(mergedScales[v], false);
                                    }
                                    // Same merge call as in the session pass; only the sources,
                                    // weights and tag differ.
                                    ImageIntegrator integrator = new ImageIntegrator(null, false, mergeInput, filterName, true,
                                            scale, sigma, owner.alignmentMode, TalbeVik.FRAME_TAGS[0],
                                            owner.integrationMode, null, true, owner.cometCorrection, owner.correctionEnabled,
                                            owner.autoCrop, owner.lncConfirmed, slice, owner.lncDegreeSelection,
                                            owner.lncIterationSelection, mergedTag, true, lightFiles, true, secondaryFiles);
                                    integrator.addPropertyChangeListener(integrator);
                                    WorkerPools.integratorPool.submit(integrator);
                                    // No disk estimate runs for merges; the reset only clears the
                                    // previous value.
                                    owner.requiredDiskGb = 0.0;
                                    while (!integrator.isDone()) {
                                        // Progress restarts at the merge base, the same for every
                                        // merge.
                                        setProgress(Math.min((int) (5.0 + 90.0 * part * iteration + 90.0 * part * 0.05
                                                + 0.9 * part * integrator.getProgress() * 0.85), 100));
                                        try {
                                            Thread.sleep(100L);
                                        } catch (InterruptedException ex) {
                                        }
                                        if (IntegrationPanel.progressMonitor.isCancelled())
                                            cancel(true);
                                        if (isCancelled()) {
                                            integrator.cancel(true);
                                            integrator.removePropertyChangeListener(integrator);
                                            return null;
                                        }
                                    }
                                    Object[] result = null;
                                    try {
                                        result = (Object[]) integrator.get();
                                    } catch (InterruptedException ex) {
                                        cancel(true);
                                    } catch (ExecutionException ex) {
                                        WorkerErrorDialog.showWorkerError(ex, "Integrator");
                                        cancel(true);
                                    } catch (CancellationException ex) {
                                        cancel(true);
                                    }
                                    if (result == null)
                                        cancel(true);
                                    // The cancel path closes every kept mapped file, including
                                    // groups that were not part of this merge.
                                    if (isCancelled()) {
                                        if (ImageIntegrator.integrationMap != null) {
                                            ImageIntegrator.integrationMap.close();
                                            ImageIntegrator.integrationMap = null;
                                        }
                                        if (ImageIntegrator.previewProfile != null) {
                                            ImageIntegrator.previewProfile.close();
                                            ImageIntegrator.previewProfile = null;
                                        }
                                        for (int k = 0; k < owner.pendingItems.size(); k++) {
                                            Object[] stored = (Object[]) owner.pendingItems.get(k);
                                            if (stored != null) {
                                                if (stored[0] != null) {
                                                    ((MemoryFileMapper) stored[0]).close();
                                                    stored[0] = null;
                                                }
                                                if (stored[4] != null) {
                                                    ((MemoryFileMapper) stored[4]).close();
                                                    stored[4] = null;
                                                }
                                            }
                                        }
                                        owner.pendingItems = null;
                                        integrator.removePropertyChangeListener(integrator);
                                        return null;
                                    }
                                    // The cached composition is cleared after each integration,
                                    // merged or not.
                                    ResamplingWorker.cachedComposition = null;
                                    IntegrationPanel.progressMonitor.postSubTask("6) INTEGRATE: analysing integration result" + mergedTag + " ... ");
                                    IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                                            "6) INTEGRATE: analysing integration" + mergedTag
                                            + " for location and dispersion...", null, 0, 0);
                                    // Location and scale of the per-channel merge.
                                    LocationScaleEstimateWorker locationWorker = new LocationScaleEstimateWorker(result, null,
                                            owner.normalizationMode, owner.rejectionMethod, false, -1, -1, -1, false, 0,
                                            (int[][]) null, owner.registrationFlag);
                                    WorkerPools.locationPool.submit(locationWorker);
                                    while (!locationWorker.isDone()) {
                                        try {
                                            Thread.sleep(100L);
                                        } catch (InterruptedException ex) {
                                        }
                                        if (IntegrationPanel.progressMonitor.isCancelled())
                                            cancel(true);
                                        if (isCancelled()) {
                                            locationWorker.cancel(true);
                                            return null;
                                        }
                                    }
                                    // Row 1 of this result, the merged stack's scale, divides the
                                    // median and reference scales in the SNR table.
                                    double[][] locationScale = null;
                                    try {
                                        locationScale = (double[][]) locationWorker.get();
                                    } catch (InterruptedException ex) {
                                        cancel(true);
                                    } catch (ExecutionException ex) {
                                        WorkerErrorDialog.showWorkerError(ex, "LokationAndScaleEstimateWorker");
                                        cancel(true);
                                    } catch (CancellationException ex) {
                                        cancel(true);
                                    }
                                    if (isCancelled())
                                        return null;
                                    IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                                            "6) INTEGRATE: analysing integration" + mergedTag + " for noise...", null, 0, 0);
                                    MultiResolutionNoiseWorker noiseWorker = new MultiResolutionNoiseWorker(result, null, 0, 0, 0,
                                            owner.registrationFlag);
                                    WorkerPools.noisePool.submit(noiseWorker);
                                    while (!noiseWorker.isDone()) {
                                        try {
                                            Thread.sleep(100L);
                                        } catch (InterruptedException ex) {
                                        }
                                        if (IntegrationPanel.progressMonitor.isCancelled())
                                            cancel(true);
                                        if (isCancelled()) {
                                            noiseWorker.cancel(true);
                                            return null;
                                        }
                                    }
                                    Object[] noiseResult = null;
                                    try {
                                        noiseResult = (Object[]) noiseWorker.get();
                                    } catch (InterruptedException ex) {
                                        cancel(true);
                                    } catch (ExecutionException ex) {
                                        WorkerErrorDialog.showWorkerError(ex, "MultiResolutionSupportGaussianNoiseEstimateWorker");
                                        cancel(true);
                                    } catch (CancellationException ex) {
                                        cancel(true);
                                    }
                                    // Slot 0 of the noise result holds one value per channel, as
                                    // many as sliceLength.
                                    double[] noise = (double[]) noiseResult[0];
                                    if (isCancelled())
                                        return null;
                                    IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                                            "6) INTEGRATE: analysing integration" + mergedTag
                                            + " for Signal to Noise Ratio...", null, 0, 0);
                                    RelativeSnrWorker snrWorker = new RelativeSnrWorker(result, noise, null, owner.registrationFlag);
                                    WorkerPools.snrPool.submit(snrWorker);
                                    while (!snrWorker.isDone()) {
                                        try {
                                            Thread.sleep(100L);
                                        } catch (InterruptedException ex) {
                                        }
                                        if (IntegrationPanel.progressMonitor.isCancelled())
                                            cancel(true);
                                        if (isCancelled()) {
                                            snrWorker.cancel(true);
                                            return null;
                                        }
                                    }
                                    double[] snr = null;
                                    try {
                                        snr = (double[]) snrWorker.get();
                                    } catch (InterruptedException ex) {
                                        cancel(true);
                                    } catch (ExecutionException ex) {
                                        WorkerErrorDialog.showWorkerError(ex, "RelativeSNREstimateWorker");
                                        cancel(true);
                                    } catch (CancellationException ex) {
                                        cancel(true);
                                    }
                                    if (isCancelled())
                                        return null;
                                    // Same four SNR columns as for a group, computed over the
                                    // frames of this channel's merge.
                                    double[][] snrTable = new double[sliceLength][4];
                                    for (int v = 0; v < sliceLength; v++) {
                                        double medianSnr = medianLocation[v] / noise[v];
                                        double refSnr = refLocation[v] / noise[v];
                                        double medianRatio = medianScale[v] / locationScale[1][v];
                                        double refRatio = refScale[v] / locationScale[1][v];
                                        double medianWeighted = medianLocation[v] / (medianRatio * noise[v]);
                                        double refWeighted = refLocation[v] / (refRatio * noise[v]);
                                        snrTable[v][0] = medianSnr;
                                        snrTable[v][1] = medianWeighted;
                                        snrTable[v][2] = refSnr;
                                        snrTable[v][3] = refWeighted;
                                    }
                                    // The name uses this merge's totalTime and the
                                    // -<channel>-<sessions> suffix.
                                    String fileName = "St-" + stackingTypeFull + "-" + totalTime + "s-" + integrationTypeFull
                                            + "-" + drzName + "-" + pixelFormatFull + "-" + weightCriterionFull + "-"
                                            + normalizationFull + "-" + demosaicingTypeFull + "-" + compositionModeFull + "-"
                                            + lncTypeFull + mergedTag;
                                    // Iteration info of this merge result, appended to the name
                                    // and handed to the main and -nm saves.
                                    Object[] methodInfo = null;
                                    if (result[27] != null) {
                                        methodInfo = (Object[]) result[27];
                                        int iterations = (Integer) methodInfo[2];
                                        if (iterations > 0) {
                                            String methodKey = (String) methodInfo[1];
                                            for (int k = 0; k < IntegrationMethods.lncDegreeOptions.length; k++) {
                                                if (methodKey.equals(IntegrationMethods.lncDegreeOptions[k])) {
                                                    fileName = fileName + "_" + IntegrationMethods.LABELS[k] + "_it" + iterations;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    if (isCancelled())
                                        return null;
                                    IntegrationPanel.progressMonitor.postSubTask("6) INTEGRATE: saving results" + mergedTag + " ... ");
                                    IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                                            "6) INTEGRATE: saving results", null, 0, 0);
                                    // Main save of the per-channel merge, tag 10, with the channel
                                    // and session arrays as names.
                                    FrameSaver saver = new FrameSaver("FITS", 0, null, null, fileName, false, result,
                                            TalbeVik.FRAME_TAGS[10], "no", "", null, 0.0, null, totalTime, null,
                                            locationScale[0], locationScale[1], noise, snr, snrTable, false, true,
                                            (Object[][]) null, (Object[][]) null, null, methodInfo, (double[][]) null, null,
                                            channelArray, sessionArray);
                                    saver.addPropertyChangeListener(saver);
                                    WorkerPools.saverPool.submit(saver);
                                    while (!saver.isDone()) {
                                        try {
                                            Thread.sleep(100L);
                                        } catch (InterruptedException ex) {
                                        }
                                        if (IntegrationPanel.progressMonitor.isCancelled())
                                            cancel(true);
                                        if (isCancelled()) {
                                            saver.cancel(true);
                                            return null;
                                        }
                                    }
                                    // Six entries for this merge, filled as each save completes.
                                    Object[] saved = new Object[6];
                                    try {
                                        saved[0] = saver.get();
                                    } catch (InterruptedException ex) {
                                        cancel(true);
                                    } catch (ExecutionException ex) {
                                        WorkerErrorDialog.showWorkerError(ex, "GeneralImageSaver");
                                        cancel(true);
                                    } catch (CancellationException ex) {
                                        cancel(true);
                                    }
                                    saver.clearResults();
                                    saver.removePropertyChangeListener(saver);
                                    // -rm map of this merge, saved into saved slot 1.
                                    if (owner.cometCorrection) {
                                        result[1] = null;
                                        if (isCancelled())
                                            return null;
                                        String mapName = fileName + "-rm";
                                        result[1] = RawImageFactory.createPrimaryByteImage();
                                        FrameSaver mapSaver = new FrameSaver("FITS", 0, null, null, mapName, false, result,
                                                TalbeVik.FRAME_TAGS[13], "no", "", null, 0.0, null, totalTime, null, null,
                                                null, null, null, (double[][]) null, false, true, (Object[][]) null,
                                                (Object[][]) null, null, null, (double[][]) null, null, channelArray, sessionArray);
                                        mapSaver.addPropertyChangeListener(mapSaver);
                                        WorkerPools.saverPool.submit(mapSaver);
                                        while (!mapSaver.isDone()) {
                                            try {
                                                Thread.sleep(100L);
                                            } catch (InterruptedException ex) {
                                            }
                                            if (IntegrationPanel.progressMonitor.isCancelled())
                                                cancel(true);
                                            if (isCancelled()) {
                                                mapSaver.cancel(true);
                                                return null;
                                            }
                                        }
                                        try {
                                            saved[1] = mapSaver.get();
                                        } catch (InterruptedException ex) {
                                            cancel(true);
                                        } catch (ExecutionException ex) {
                                            WorkerErrorDialog.showWorkerError(ex, "GeneralImageSaver");
                                            cancel(true);
                                        } catch (CancellationException ex) {
                                            cancel(true);
                                        }
                                        mapSaver.clearResults();
                                        mapSaver.removePropertyChangeListener(mapSaver);
                                        if (isCancelled())
                                            return null;
                                    }
                                    // -nm map of this merge, slot 23 set to 1.0 before the
                                    // normalization map is built.
                                    if (owner.autoCrop) {
                                        result[1] = null;
                                        if (isCancelled())
                                            return null;
                                        String mapName = fileName + "-nm";
                                        result[1] = RawImageFactory.createFloatImage();
                                        result[23] = 1.0;
                                        double[][] normalizationMap = null;
                                        NormalizationMapWorker mapWorker = new NormalizationMapWorker(result);
                                        WorkerPools.normalizationPool.submit(mapWorker);
                                        while (!mapWorker.isDone()) {
                                            try {
                                                Thread.sleep(100L);
                                            } catch (InterruptedException ex) {
                                            }
                                            if (IntegrationPanel.progressMonitor.isCancelled())
                                                cancel(true);
                                            if (isCancelled()) {
                                                mapWorker.cancel(true);
                                                return null;
                                            }
                                        }
                                        try {
                                            normalizationMap = (double[][]) mapWorker.get();
                                        } catch (InterruptedException ex) {
                                            cancel(true);
                                        } catch (ExecutionException ex) {
                                            WorkerErrorDialog.showWorkerError(ex, "NormalizationMapAnalyzer");
                                            cancel(true);
                                        } catch (CancellationException ex) {
                                            cancel(true);
                                        }
                                        if (isCancelled())
                                            return null;
                                        FrameSaver mapSaver = new FrameSaver("FITS", 0, null, null, mapName, false, result,
                                                TalbeVik.FRAME_TAGS[14], "no", "", null, 0.0, null, totalTime, null, null,
                                                null, null, null, (double[][]) null, false, true, (Object[][]) null,
                                                (Object[][]) null, null, methodInfo, normalizationMap, null, channelArray,
                                                sessionArray);
                                        mapSaver.addPropertyChangeListener(mapSaver);
                                        WorkerPools.saverPool.submit(mapSaver);
                                        while (!mapSaver.isDone()) {
                                            try {
                                                Thread.sleep(100L);
                                            } catch (InterruptedException ex) {
                                            }
                                            if (IntegrationPanel.progressMonitor.isCancelled())
                                                cancel(true);
                                            if (isCancelled()) {
                                                mapSaver.cancel(true);
                                                return null;
                                            }
                                        }
                                        try {
                                            saved[2] = mapSaver.get();
                                        } catch (InterruptedException ex) {
                                            cancel(true);
                                        } catch (ExecutionException ex) {
                                            WorkerErrorDialog.showWorkerError(ex, "GeneralImageSaver");
                                            cancel(true);
                                        } catch (CancellationException ex) {
                                            cancel(true);
                                        }
                                        mapSaver.clearResults();
                                        mapSaver.removePropertyChangeListener(mapSaver);
                                        if (isCancelled())
                                            return null;
                                    }
                                    // -wm map of this merge, saved into saved slot 3.
                                    if (owner.correctionEnabled) {
                                        result[1] = null;
                                        if (isCancelled())
                                            return null;
                                        String mapName = fileName + "-wm";
                                        result[1] = RawImageFactory.createSecondaryByteImage();
                                        FrameSaver mapSaver = new FrameSaver("FITS", 0, null, null, mapName, false, result,
                                                TalbeVik.FRAME_TAGS[15], "no", "", null, 0.0, null, totalTime, null, null,
                                                null, null, null, (double[][]) null, false, true, (Object[][]) null,
                                                (Object[][]) null, null, null, (double[][]) null, null, channelArray, sessionArray);
                                        mapSaver.addPropertyChangeListener(mapSaver);
                                        WorkerPools.saverPool.submit(mapSaver);
                                        while (!mapSaver.isDone()) {
                                            try {
                                                Thread.sleep(100L);
                                            } catch (InterruptedException ex) {
                                            }
                                            if (IntegrationPanel.progressMonitor.isCancelled())
                                                cancel(true);
                                            if (isCancelled()) {
                                                mapSaver.cancel(true);
                                                return null;
                                            }
                                        }
                                        try {
                                            saved[3] = mapSaver.get();
                                        } catch (InterruptedException ex) {
                                            cancel(true);
                                        } catch (ExecutionException ex) {
                                            WorkerErrorDialog.showWorkerError(ex, "GeneralImageSaver");
                                            cancel(true);
                                        } catch (CancellationException ex) {
                                            cancel(true);
                                        }
                                        mapSaver.clearResults();
                                        mapSaver.removePropertyChangeListener(mapSaver);
                                        if (isCancelled())
                                            return null;
                                    }
                                    // The per-channel merge is tagged with its single channel and
                                    // the collected sessions.
                                    saved[4] = channelArray;
                                    saved[5] = sessionArray;
                                    // Added after all per-session merges, keeping sessions first,
                                    // then channels, in the final array.
                                    mergedResults.add(saved);
                                }
                            }
                        }
                    } else if (owner.channelSelection.equals(TalbeVik.CHANNEL_OPTIONS[2])
                            && !owner.sessionSelection.equals(TalbeVik.SESSION_OPTIONS[2])) {
                        // Channels at option 2 and sessions not at option 2: the literal
                        // noMultiSession skips the per-key part. With session option 0 sessions
                        // are merged per key as above; session option 1 has an empty branch, and
                        // in every case the merge over all groups below still runs.
                        if (!owner.sessionSelection.equals("noMultiSession")) {
                            // Only session option 0 runs per-session merges here; no per-channel
                            // pass follows in this branch.
                            if (owner.sessionSelection.equals(TalbeVik.SESSION_OPTIONS[0])) {
                                // Per-session merges still require more than one distinct channel
                                // and more than one distinct session among the kept groups.
                                if (channelCount > 1 && sessionCount > 1) {
                                    // one merged integration per session over all of its channels
                                    for (int keyIndex = 0; keyIndex < sessionCount; keyIndex++) {
                                        // Session keys come in first-seen order of the union.
                                        String sessionKey = allSessionNames.get(keyIndex);
                                        ArrayList<String> collectedNames = new ArrayList<>();
                                        ArrayList<Integer> groupIndices = new ArrayList<>();
                                        // Group selection reads the name lists in statusArray
                                        // through slot 26, exactly as in the first per-session
                                        // pass.
                                        for (int m = 0; m < pendingCount; m++) {
                                            int g = (Integer) ((Object[]) owner.pendingItems.get(m))[26];
                                            String[] keyNames = (String[]) statusArray[g * 6 + 5];
                                            if (keyNames != null) {
                                                for (int n = 0; n < keyNames.length; n++) {
                                                    if (keyNames[n].equals(sessionKey)) {
                                                        String[] otherNames = (String[]) statusArray[g * 6 + 4];
                                                        if (otherNames != null) {
                                                            for (int c = 0; c < otherNames.length; c++)
                                                                collectedNames.add(otherNames[c]);
                                                            groupIndices.add(Integer.valueOf(m));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // At least two groups must share the session before a
                                        // merge is built.
                                        if (groupIndices.size() > 1) {
                                            // Collected channel names are joined with _; groups
                                            // [L] and [R, G] give L_R_G.
                                            String channelTag = "";
                                            String[] channelArray = new String[collectedNames.size()];
                                            for (int k = 0; k < collectedNames.size(); k++) {
                                                channelArray[k] = collectedNames.get(k);
                                                if (k == 0)
                                                    channelTag = collectedNames.get(k);
                                                else
                                                    channelTag = channelTag + "_" + collectedNames.get(k);
                                            }
                                            String sessionTag = sessionKey;
                                            String[] sessionArray = new String[1];
                                            sessionArray[0] = sessionKey;
                                            String mergedTag;
                                            if (channelTag == null && sessionTag == null) {
                                                mergedTag = "";
                                            } else if (channelTag != null && sessionTag == null) {
                                                mergedTag = "-" + channelTag;
                                            } else if (channelTag == null && sessionTag != null) {
                                                mergedTag = "-" + sessionTag;
                                            } else {
                                                mergedTag = "-" + channelTag + "-" + sessionTag;
                                            }
                                            // Reports the run's import count before the merge
                                            // starts.
                                            IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                                                    "6) INTEGRATE: created " + importCount
                                                    + " image loaders, starting integration...", null, 0, 0);
                                            // The first selected group supplies the metadata for
                                            // the whole merge input.
                                            int firstIndex = groupIndices.get(0);
                                            Object[] firstItem = (Object[]) owner.pendingItems.get(firstIndex);
                                            Object[] mergeInput = new Object[23];
                                            mergeInput[0] = null;
                                            mergeInput[1] = firstItem[1];
                                            mergeInput[3] = firstItem[3];
                                            if (firstItem[4] != null) {
                                                mergeInput[4] = true;
                                                mergeInput[5] = firstItem[5];
                                                mergeInput[7] = firstItem[7];
                                            } else {
                                                mergeInput[4] = false;
                                            }
                                            mergeInput[8] = firstItem[8];
                                            mergeInput[9] = firstItem[9];
                                            mergeInput[10] = firstItem[10];
                                            mergeInput[11] = firstItem[11];
                                            mergeInput[12] = firstItem[12];
                                            mergeInput[13] = firstItem[13];
                                            mergeInput[14] = firstItem[14];
                                            mergeInput[15] = firstItem[15];
                                            mergeInput[16] = firstItem[16];
                                            mergeInput[17] = firstItem[17];
                                            mergeInput[18] = firstItem[18];
                                            // Frame total and channel count for this session's
                                            // merge.
                                            int frameCount = 0;
                                            int sliceLength = -1;
                                            for (int k = 0; k < groupIndices.size(); k++) {
                                                Object[] item = (Object[]) owner.pendingItems.get(groupIndices.get(k));
                                                frameCount += ((Integer) item[2]).intValue();
                                                sliceLength = ((double[][]) item[24]).length;
                                            }
                                            mergeInput[2] = frameCount;
                                            mergeInput[6] = frameCount;
                                            int slice = -1;
                                            if (slice == -1) {
                                                // For groups of 3 and 6 frames the total is 9 and
                                                // the reference index (int)(4.5 - 1.0) = 3.
                                                slice = (int) (frameCount / 2.0 - 1.0);
                                                if (slice < 0)
                                                    slice = 0;
                                            }
                                            short[] mergedWeights = new short[frameCount];
                                            double[][] mergedFactors = new double[frameCount][3];
                                            double totalTime = 0.0;
                                            double[][] mergedLocations = new double[sliceLength][frameCount];
                                            double[][] mergedScales = new double[sliceLength][frameCount];
                                            Object[][] lightFiles = new Object[frameCount][2];
                                            Object[][] secondaryFiles = null;
                                            if ((Boolean) mergeInput[4])
                                                secondaryFiles = new Object[frameCount][2];
                                            // Frames are concatenated in the order of
                                            // groupIndices, each lightFiles entry pointing into
                                            // its group's mapped file.
                                            int offset = 0;
                                            for (int k = 0; k < groupIndices.size(); k++) {
                                                Object[] item = (Object[]) owner.pendingItems.get(groupIndices.get(k));
                                                totalTime += (Double) item[23];
                                                int itemFrames = (Integer) item[2];
                                                short[] itemWeights = (short[]) item[19];
                                                double[][] itemFactors = (double[][]) item[20];
                                                double[][] itemLocations = (double[][]) item[24];
                                                double[][] itemScales = (double[][]) item[25];
                                                for (int f = 0; f < itemFrames; f++) {
                                                    for (int v = 0; v < sliceLength; v++) {
                                                        mergedLocations[v][offset + f] = itemLocations[v][f];
                                                        mergedScales[v][offset + f] = itemScales[v][f];
                                                    }
                                                    mergedWeights[offset + f] = itemWeights[f];
                                                    mergedFactors[offset + f][0] = itemFactors[f][0];
                                                    mergedFactors[offset + f][1] = itemFactors[f][1];
                                                    mergedFactors[offset + f][2] = itemFactors[f][2];
                                                    lightFiles[offset + f][0] = f;
                                                    lightFiles[offset + f][1] = ((MemoryFileMapper) item[0]).getMappedFile();
                                                    if ((Boolean) mergeInput[4]) {
                                                        secondaryFiles[offset + f][0] = f;
                                                        secondaryFiles[offset + f][1] = ((MemoryFileMapper) item[4]).getMappedFile();
                                                    }
                                                }
                                                offset += itemFrames;
                                            }
                                            mergeInput[19] = mergedWeights;
                                            mergeInput[20] = mergedFactors;
                                            double[] refLocation = new double[sliceLength];
                                            double[] refScale = new double[sliceLength];
                                            for (int v = 0; v < mergedScales.length; v++) {
                                                refLocation[v] = mergedLocations[v][slice];
                                                refScale[v] = mergedScales[v][slice];
                                            }
                                            double[] medianLocation = new double[sliceLength];
                                            double[] medianScale = new double[sliceLength];
                                            for (int v = 0; v < mergedLocations.length; v++) {
                                                medianLocation[v] = Statistics.median(mergedLocations[v], false);
                                                medianScale[v] = Statistics.median(mergedScales[v], false);
                                            }
                                            // Merge call with the mapped files of this session's
                                            // groups.
                                            ImageIntegrator integrator = new ImageIntegrator(null, false, mergeInput, filterName,
                                                    true, scale, sigma, owner.alignmentMode, TalbeVik.FRAME_TAGS[0],
                                                    owner.integrationMode, null, true, owner.cometCorrection,
                                                    owner.correctionEnabled, owner.autoCrop, owner.lncConfirmed, slice,
                                                    owner.lncDegreeSelection, owner.lncIterationSelection, mergedTag, true,
                                                    lightFiles, true, secondaryFiles);
                                            integrator.addPropertyChangeListener(integrator);
                                            WorkerPools.integratorPool.submit(integrator);
                                            // No disk estimate runs for this merge either.
                                            owner.requiredDiskGb = 0.0;
                                            while (!integrator.isDone()) {
                                                // Shares the reserved progress range with every
                                                // other merge.
                                                setProgress(Math.min((int) (5.0 + 90.0 * part * iteration + 90.0 * part * 0.05
                                                        + 0.9 * part * integrator.getProgress() * 0.85), 100));
                                                try {
                                                    Thread.sleep(100L);
                                                } catch (InterruptedException ex) {
                                                }
                                                if (IntegrationPanel.progressMonitor.isCancelled())
                                                    cancel(true);
                                                if (isCancelled()) {
                                                    integrator.cancel(true);
                                                    integrator.removePropertyChangeListener(integrator);
                                                    return null;
                                                }
                                            }
                                            Object[] result = null;
                                            try {
                                                result = (Object[]) integrator.get();
                                            } catch (InterruptedException ex) {
                                                cancel(true);
                                            } catch (ExecutionException ex) {
                                                WorkerErrorDialog.showWorkerError(ex, "Integrator");
                                                cancel(true);
                                            } catch (CancellationException ex) {
                                                cancel(true);
                                            }
                                            if (result == null)
                                                cancel(true);
                                            // Cancellation or a null result closes all mapped
                                            // files and clears pendingItems before returning.
                                            if (isCancelled()) {
                                                if (ImageIntegrator.integrationMap != null) {
                                                    ImageIntegrator.integrationMap.close();
                                                    ImageIntegrator.integrationMap = null;
                                                }
                                                if (ImageIntegrator.previewProfile != null) {
                                                    ImageIntegrator.previewProfile.close();
                                                    ImageIntegrator.previewProfile = null;
                                                }
                                                for (int k = 0; k < owner.pendingItems.size(); k++) {
                                                    Object[] stored = (Object[]) owner.pendingItems.get(k);
                                                    if (stored != null) {
                                                        if (stored[0] != null) {
                                                            ((MemoryFileMapper) stored[0]).close();
                                                            stored[0] = null;
                                                        }
                                                        if (stored[4] != null) {
                                                            ((MemoryFileMapper) stored[4]).close();
                                                            stored[4] = null;
                                                        }
                                                    }
                                                }
                                                owner.pendingItems = null;
                                                integrator.removePropertyChangeListener(integrator);
                                                return null;
                                            }
                                            // The cached composition is cleared after the merge.
                                            ResamplingWorker.cachedComposition = null;
                                            IntegrationPanel.progressMonitor.postSubTask("6) INTEGRATE: analysing integration result" + mergedTag + " ... ");
                                            IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                                                    "6) INTEGRATE: analysing integration" + mergedTag
                                                    + " for location and dispersion...", null, 0, 0);
                                            // Location and scale of this session's merge.
                                            LocationScaleEstimateWorker locationWorker = new LocationScaleEstimateWorker(result,
                                                    null, owner.normalizationMode, owner.rejectionMethod, false, -1, -1, -1, false,
                                                    0, (int[][]) null, owner.registrationFlag);
                                            WorkerPools.locationPool.submit(locationWorker);
                                            while (!locationWorker.isDone()) {
                                                try {
                                                    Thread.sleep(100L);
                                                } catch (InterruptedException ex) {
                                                }
                                                if (IntegrationPanel.progressMonitor.isCancelled())
                                                    cancel(true);
                                                if (isCancelled()) {
                                                    locationWorker.cancel(true);
                                                    return null;
                                                }
                                            }
                                            double[][] locationScale = null;
                                            try {
                                                locationScale = (double[][]) locationWorker.get();
                                            } catch (InterruptedException ex) {
                                                cancel(true);
                                            } catch (ExecutionException ex) {
                                                WorkerErrorDialog.showWorkerError(ex, "LokationAndScaleEstimateWorker");
                                                cancel(true);
                                            } catch (CancellationException ex) {
                                                cancel(true);
                                            }
                                            if (isCancelled())
                                                return null;
                                            IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                                                    "6) INTEGRATE: analysing integration" + mergedTag + " for noise...", null,
                                                    0, 0);
                                            // Noise of this session's merge, per channel.
                                            MultiResolutionNoiseWorker noiseWorker = new MultiResolutionNoiseWorker(result, null, 0,
                                                    0, 0, owner.registrationFlag);
                                            WorkerPools.noisePool.submit(noiseWorker);
                                            while (!noiseWorker.isDone()) {
                                                try {
                                                    Thread.sleep(100L);
                                                } catch (InterruptedException ex) {
                                                }
                                                if (IntegrationPanel.progressMonitor.isCancelled())
                                                    cancel(true);
                                                if (isCancelled()) {
                                                    noiseWorker.cancel(true);
                                                    return null;
                                                }
                                            }
                                            Object[] noiseResult = null;
                                            try {
                                                noiseResult = (Object[]) noiseWorker.get();
                                            } catch (InterruptedException ex) {
                                                cancel(true);
                                            } catch (ExecutionException ex) {
                                                WorkerErrorDialog.showWorkerError(ex,
                                                        "MultiResolutionSupportGaussianNoiseEstimateWorker");
                                                cancel(true);
                                            } catch (CancellationException ex) {
                                                cancel(true);
                                            }
                                            double[] noise = (double[]) noiseResult[0];
                                            if (isCancelled())
                                                return null;
                                            IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                                                    "6) INTEGRATE: analysing integration" + mergedTag
                                                    + " for Signal to Noise Ratio...", null, 0, 0);
                                            // Relative SNR of this session's merge.
                                            RelativeSnrWorker snrWorker = new RelativeSnrWorker(result, noise, null,
                                                    owner.registrationFlag);
                                            WorkerPools.snrPool.submit(snrWorker);
                                            while (!snrWorker.isDone()) {
                                                try {
                                                    Thread.sleep(100L);
                                                } catch (InterruptedException ex) {
                                                }
                                                if (IntegrationPanel.progressMonitor.isCancelled())
                                                    cancel(true);
                                                if (isCancelled()) {
                                                    snrWorker.cancel(true);
                                                    return null;
                                                }
                                            }
                                            double[] snr = null;
                                            try {
                                                snr = (double[]) snrWorker.get();
                                            } catch (InterruptedException ex) {
                                                cancel(true);
                                            } catch (ExecutionException ex) {
                                                WorkerErrorDialog.showWorkerError(ex, "RelativeSNREstimateWorker");
                                                cancel(true);
                                            } catch (CancellationException ex) {
                                                cancel(true);
                                            }
                                            if (isCancelled())
                                                return null;
                                            // SNR table over this merge's frames, one row per
                                            // channel.
                                            double[][] snrTable = new double[sliceLength][4];
                                            for (int v = 0; v < sliceLength; v++) {
                                                double medianSnr = medianLocation[v] / noise[v];
                                                double refSnr = refLocation[v] / noise[v];
                                                double medianRatio = medianScale[v] / locationScale[1][v];
                                                double refRatio = refScale[v] / locationScale[1][v];
                                                double medianWeighted = medianLocation[v] / (medianRatio * noise[v]);
                                                double refWeighted = refLocation[v] / (refRatio * noise[v]);
                                                snrTable[v][0] = medianSnr;
                                                snrTable[v][1] = medianWeighted;
                                                snrTable[v][2] = refSnr;
                                                snrTable[v][3] = refWeighted;
                                            }
                                            // Name with this session's total time and the
                                            // -<channels>-<session> suffix.
                                            String fileName = "St-" + stackingTypeFull + "-" + totalTime + "s-"
                                                    + integrationTypeFull + "-" + drzName + "-" + pixelFormatFull + "-"
                                                    + weightCriterionFull + "-" + normalizationFull + "-" + demosaicingTypeFull
                                                    + "-" + compositionModeFull + "-" + lncTypeFull + mergedTag;
                                            // Appends the iteration label when the merge reports
                                            // LNC iterations.
                                            Object[] methodInfo = null;
                                            if (result[27] != null) {
                                                methodInfo = (Object[]) result[27];
                                                int iterations = (Integer) methodInfo[2];
                                                if (iterations > 0) {
                                                    String methodKey = (String) methodInfo[1];
                                                    for (int k = 0; k < IntegrationMethods.lncDegreeOptions.length; k++) {
                                                        if (methodKey.equals(IntegrationMethods.lncDegreeOptions[k])) {
                                                            fileName = fileName + "_" + IntegrationMethods.LABELS[k] + "_it"
                                                                    + iterations;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            if (isCancelled())
                                                return null;
                                            IntegrationPanel.progressMonitor.postSubTask("6) INTEGRATE: saving results" + mergedTag + " ... ");
                                            IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                                                    "6) INTEGRATE: saving results", null, 0, 0);
                                            // Main save of the session merge, tag 10.
                                            FrameSaver saver = new FrameSaver("FITS", 0, null, null, fileName, false, result,
                                                    TalbeVik.FRAME_TAGS[10], "no", "", null, 0.0, null, totalTime, null,
                                                    locationScale[0], locationScale[1], noise, snr, snrTable, false, true,
                                                    (Object[][]) null, (Object[][]) null, null, methodInfo, (double[][]) null, null,
                                                    channelArray, sessionArray);
                                            saver.addPropertyChangeListener(saver);
                                            WorkerPools.saverPool.submit(saver);
                                            while (!saver.isDone()) {
                                                try {
                                                    Thread.sleep(100L);
                                                } catch (InterruptedException ex) {
                                                }
                                                if (IntegrationPanel.progressMonitor.isCancelled())
                                                    cancel(true);
                                                if (isCancelled()) {
                                                    saver.cancel(true);
                                                    return null;
                                                }
                                            }
                                            // Six-slot result of this merge, in the statusArray
                                            // layout.
                                            Object[] saved = new Object[6];
                                            try {
                                                saved[0] = saver.get();
                                            } catch (InterruptedException ex) {
                                                cancel(true);
                                            } catch (ExecutionException ex) {
                                                WorkerErrorDialog.showWorkerError(ex, "GeneralImageSaver");
                                                cancel(true);
                                            } catch (CancellationException ex) {
                                                cancel(true);
                                            }
                                            saver.clearResults();
                                            saver.removePropertyChangeListener(saver);
                                            // -rm map save into saved slot 1.
                                            if (owner.cometCorrection) {
                                                result[1] = null;
                                                if (isCancelled())
                                                    return null;
                                                String mapName = fileName + "-rm";
                                                result[1] = RawImageFactory.createPrimaryByteImage();
                                                FrameSaver mapSaver = new FrameSaver("FITS", 0, null, null, mapName, false, result,
                                                        TalbeVik.FRAME_TAGS[13], "no", "", null, 0.0, null, totalTime,
                                                        null, null, null, null, null, (double[][]) null, false, true,
                                                        (Object[][]) null, (Object[][]) null, null, null, (double[][]) null, null,
                                                        channelArray, sessionArray);
                                                mapSaver.addPropertyChangeListener(mapSaver);
                                                WorkerPools.saverPool.submit(mapSaver);
                                                while (!mapSaver.isDone()) {
                                                    try {
                                                        Thread.sleep(100L);
                                                    } catch (InterruptedException ex) {
                                                    }
                                                    if (IntegrationPanel.progressMonitor.isCancelled())
                                                        cancel(true);
                                                    if (isCancelled()) {
                                                        mapSaver.cancel(true);
                                                        return null;
                                                    }
                                                }
                                                try {
                                                    saved[1] = mapSaver.get();
                                                } catch (InterruptedException ex) {
                                                    cancel(true);
                                                } catch (ExecutionException ex) {
                                                    WorkerErrorDialog.showWorkerError(ex, "GeneralImageSaver");
                                                    cancel(true);
                                                } catch (CancellationException ex) {
                                                    cancel(true);
                                                }
                                                mapSaver.clearResults();
                                                mapSaver.removePropertyChangeListener(mapSaver);
                                                if (isCancelled())
                                                    return null;
                                            }
                                            // -nm map save, with its normalization map, into saved
                                            // slot 2.
                                            if (owner.autoCrop) {
                                                result[1] = null;
                                                if (isCancelled())
                                                    return null;
                                                String mapName = fileName + "-nm";
                                                result[1] = RawImageFactory.createFloatImage();
                                                result[23] = 1.0;
                                                double[][] normalizationMap = null;
                                                NormalizationMapWorker mapWorker = new NormalizationMapWorker(result);
                                                WorkerPools.normalizationPool.submit(mapWorker);
                                                while (!mapWorker.isDone()) {
                                                    try {
                                                        Thread.sleep(100L);
                                                    } catch (InterruptedException ex) {
                                                    }
                                                    if (IntegrationPanel.progressMonitor.isCancelled())
                                                        cancel(true);
                                                    if (isCancelled()) {
                                                        mapWorker.cancel(true);
                                                        return null;
                                                    }
                                                }
                                                try {
                                                    normalizationMap = (double[][]) mapWorker.get();
                                                } catch (InterruptedException ex) {
                                                    cancel(true);
                                                } catch (ExecutionException ex) {
                                                    WorkerErrorDialog.showWorkerError(ex, "NormalizationMapAnalyzer");
                                                    cancel(true);
                                                } catch (CancellationException ex) {
                                                    cancel(true);
                                                }
                                                if (isCancelled())
                                                    return null;
                                                FrameSaver mapSaver = new FrameSaver("FITS", 0, null, null, mapName, false, result,
                                                        TalbeVik.FRAME_TAGS[14], "no", "", null, 0.0, null, totalTime,
                                                        null, null, null, null, null, (double[][]) null, false, true,
                                                        (Object[][]) null, (Object[][]) null, null, methodInfo, normalizationMap,
                                                        null, channelArray, sessionArray);
                                                mapSaver.addPropertyChangeListener(mapSaver);
                                                WorkerPools.saverPool.submit(mapSaver);
                                                while (!mapSaver.isDone()) {
                                                    try {
                                                        Thread.sleep(100L);
                                                    } catch (InterruptedException ex) {
                                                    }
                                                    if (IntegrationPanel.progressMonitor.isCancelled())
                                                        cancel(true);
                                                    if (isCancelled()) {
                                                        mapSaver.cancel(true);
                                                        return null;
                                                    }
                                                }
                                                try {
                                                    saved[2] = mapSaver.get();
                                                } catch (InterruptedException ex) {
                                                    cancel(true);
                                                } catch (ExecutionException ex) {
                                                    WorkerErrorDialog.showWorkerError(ex, "GeneralImageSaver");
                                                    cancel(true);
                                                } catch (CancellationException ex) {
                                                    cancel(true);
                                                }
                                                mapSaver.clearResults();
                                                mapSaver.removePropertyChangeListener(mapSaver);
                                                if (isCancelled())
                                                    return null;
                                            }
                                            // -wm map save into saved slot 3.
                                            if (owner.correctionEnabled) {
                                                result[1] = null;
                                                if (isCancelled())
                                                    return null;
                                                String mapName = fileName + "-wm";
                                                result[1] = RawImageFactory.createSecondaryByteImage();
                                                FrameSaver mapSaver = new FrameSaver("FITS", 0, null, null, mapName, false, result,
                                                        TalbeVik.FRAME_TAGS[15], "no", "", null, 0.0, null, totalTime,
                                                        null, null, null, null, null, (double[][]) null, false, true,
                                                        (Object[][]) null, (Object[][]) null, null, null, (double[][]) null, null,
                                                        channelArray, sessionArray);
                                                mapSaver.addPropertyChangeListener(mapSaver);
                                                WorkerPools.saverPool.submit(mapSaver);
                                                while (!mapSaver.isDone()) {
                                                    try {
                                                        Thread.sleep(100L);
                                                    } catch (InterruptedException ex) {
                                                    }
                                                    if (IntegrationPanel.progressMonitor.isCancelled())
                                                        cancel(true);
                                                    if (isCancelled()) {
                                                        mapSaver.cancel(true);
                                                        return null;
                                                    }
                                                }
                                                try {
                                                    saved[3] = mapSaver.get();
                                                } catch (InterruptedException ex) {
                                                    cancel(true);
                                                } catch (ExecutionException ex) {
                                                    WorkerErrorDialog.showWorkerError(ex, "GeneralImageSaver");
                                                    cancel(true);
                                                } catch (CancellationException ex) {
                                                    cancel(true);
                                                }
                                                mapSaver.clearResults();
                                                mapSaver.removePropertyChangeListener(mapSaver);
                                                if (isCancelled())
                                                    return null;
                                            }
                                            // The channel list and the single session become slots
                                            // 4 and 5 for done.
                                            saved[4] = channelArray;
                                            saved[5] = sessionArray;
                                            mergedResults.add(saved);
                                        }
                                    }
                                }
                            } else if (owner.sessionSelection.equals(TalbeVik.SESSION_OPTIONS[1])) {
                            }
                        }
                    } else if (!owner.channelSelection.equals(TalbeVik.CHANNEL_OPTIONS[2])
                            && owner.sessionSelection.equals(TalbeVik.SESSION_OPTIONS[2])
                            && !owner.channelSelection.equals("noMultiChannel")) {
                        // Sessions at option 2 and channels at neither option 2 nor
                        // noMultiChannel: channel option 0 merges per channel as in the channel
                        // pass above, option 1 has an empty branch, and the merge over all groups
                        // runs afterwards.
                        if (owner.channelSelection.equals(TalbeVik.CHANNEL_OPTIONS[0])) {
                            // Per-channel merges need more than one distinct channel and more than
                            // one distinct session.
                            if (channelCount > 1 && sessionCount > 1) {
                                // one merged integration per channel over all of its sessions
                                for (int keyIndex = 0; keyIndex < channelCount; keyIndex++) {
                                    // Channel keys in first-seen order of the union.
                                    String channelKey = allChannelNames.get(keyIndex);
                                    ArrayList<String> collectedNames = new ArrayList<>();
                                    ArrayList<Integer> groupIndices = new ArrayList<>();
                                    // A kept group joins when its channel names contain the key,
                                    // and its session names are collected.
                                    for (int m = 0; m < pendingCount; m++) {
                                        int g = (Integer) ((Object[]) owner.pendingItems.get(m))[26];
                                        String[] keyNames = (String[]) statusArray[g * 6 + 4];
                                        if (keyNames != null) {
                                            for (int n = 0; n < keyNames.length; n++) {
                                                if (keyNames[n].equals(channelKey)) {
                                                    String[] otherNames = (String[]) statusArray[g * 6 + 5];
                                                    if (otherNames != null) {
                                                        for (int c = 0; c < otherNames.length; c++)
                                                            collectedNames.add(otherNames[c]);
                                                        groupIndices.add(Integer.valueOf(m));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Two or more groups must carry the channel.
                                    if (groupIndices.size() > 1) {
                                        // Collected session names are joined with _; sessions S1
                                        // and S2 give S1_S2.
                                        String sessionTag = "";
                                        String[] sessionArray = new String[collectedNames.size()];
                                        for (int k = 0; k < collectedNames.size(); k++) {
                                            sessionArray[k] = collectedNames.get(k);
                                            if (k == 0)
                                                sessionTag = collectedNames.get(k);
                                            else
                                                sessionTag = sessionTag + "_" + collectedNames.get(k);
                                        }
                                        String channelTag = channelKey;
                                        String[] channelArray = new String[1];
                                        channelArray[0] = channelKey;
                                        String mergedTag;
                                        if (channelTag == null && sessionTag == null) {
                                            mergedTag = "";
                                        } else if (channelTag != null && sessionTag == null) {
                                            mergedTag = "-" + channelTag;
                                        } else if (channelTag == null && sessionTag != null) {
                                            mergedTag = "-" + sessionTag;
                                        } else {
                                            mergedTag = "-" + channelTag + "-" + sessionTag;
                                        }
                                        // Console message before the merge, with the run's import
                                        // count.
                                        IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                                                "6) INTEGRATE: created " + importCount
                                                + " image loaders, starting integration...", null, 0, 0);
                                        // The first selected group supplies type, size and
                                        // metadata for the merge input.
                                        int firstIndex = groupIndices.get(0);
                                        Object[] firstItem = (Object[]) owner.pendingItems.get(firstIndex);
                                        Object[] mergeInput = new Object[23];
                                        mergeInput[0] = null;
                                        mergeInput[1] = firstItem[1];
                                        mergeInput[3] = firstItem[3];
                                        if (firstItem[4] != null) {
                                            mergeInput[4] = true;
                                            mergeInput[5] = firstItem[5];
                                            mergeInput[7] = firstItem[7];
                                        } else {
                                            mergeInput[4] = false;
                                        }
                                        mergeInput[8] = firstItem[8];
                                        mergeInput[9] = firstItem[9];
                                        mergeInput[10] = firstItem[10];
                                        mergeInput[11] = firstItem[11];
                                        mergeInput[12] = firstItem[12];
                                        mergeInput[13] = firstItem[13];
                                        mergeInput[14] = firstItem[14];
                                        mergeInput[15] = firstItem[15];
                                        mergeInput[16] = firstItem[16];
                                        mergeInput[17] = firstItem[17];
                                        mergeInput[18] = firstItem[18];
                                        // Frame total and channel count for this channel's merge.
                                        int frameCount = 0;
                                        int sliceLength = -1;
                                        for (int k = 0; k < groupIndices.size(); k++) {
                                            Object[] item = (Object[]) owner.pendingItems.get(groupIndices.get(k));
                                            frameCount += ((Integer) item[2]).intValue();
                                            sliceLength = ((double[][]) item[24]).length;
                                        }
                                        mergeInput[2] = frameCount;
                                        mergeInput[6] = frameCount;
                                        int slice = -1;
                                        if (slice == -1) {
                                            // For groups of 10 and 10 frames the total is 20 and
                                            // the reference index (int)(10.0 - 1.0) = 9.
                                            slice = (int) (frameCount / 2.0 - 1.0);
                                            if (slice < 0)
                                                slice = 0;
                                        }
                                        short[] mergedWeights = new short[frameCount];
                                        double[][] mergedFactors = new double[frameCount][3];
                                        double totalTime = 0.0;
                                        double[][] mergedLocations = new double[sliceLength][frameCount];
                                        double[][] mergedScales = new double[sliceLength][frameCount];
                                        Object[][] lightFiles = new Object[frameCount][2];
                                        Object[][] secondaryFiles = null;
                                        if ((Boolean) mergeInput[4])
                                            secondaryFiles = new Object[frameCount][2];
                                        // Concatenates frames group after group, recording each
                                        // frame's index inside its own mapped file.
                                        int offset = 0;
                                        for (int k = 0; k < groupIndices.size(); k++) {
                                            Object[] item = (Object[]) owner.pendingItems.get(groupIndices.get(k));
                                            totalTime += (Double) item[23];
                                            int itemFrames = (Integer) item[2];
                                            short[] itemWeights = (short[]) item[19];
                                            double[][] itemFactors = (double[][]) item[20];
                                            double[][] itemLocations = (double[][]) item[24];
                                            double[][] itemScales = (double[][]) item[25];
                                            for (int f = 0; f < itemFrames; f++) {
                                                for (int v = 0; v < sliceLength; v++) {
                                                    mergedLocations[v][offset + f] = itemLocations[v][f];
                                                    mergedScales[v][offset + f] = itemScales[v][f];
                                                }
                                                mergedWeights[offset + f] = itemWeights[f];
                                                mergedFactors[offset + f][0] = itemFactors[f][0];
                                                mergedFactors[offset + f][1] = itemFactors[f][1];
                                                mergedFactors[offset + f][2] = itemFactors[f][2];
                                                lightFiles[offset + f][0] = f;
                                                lightFiles[offset + f][1] = ((MemoryFileMapper) item[0]).getMappedFile();
                                                if ((Boolean) mergeInput[4]) {
                                                    secondaryFiles[offset + f][0] = f;
                                                    secondaryFiles[offset + f][1] = ((MemoryFileMapper) item[4]).getMappedFile();
                                                }
                                            }
                                            offset += itemFrames;
                                        }
                                        mergeInput[19] = mergedWeights;
                                        mergeInput[20] = mergedFactors;
                                        double[] refLocation = new double[sliceLength];
                                        double[] refScale = new double[sliceLength];
                                        for (int v = 0; v < mergedScales.length; v++) {
                                            refLocation[v] = mergedLocations[v][slice];
                                            refScale[v] = mergedScales[v][slice];
                                        }
                                        double[] medianLocation = new double[sliceLength];
                                        double[] medianScale = new double[sliceLength];
                                        for (int v = 0; v < mergedLocations.length; v++) {
                                            medianLocation[v] = Statistics.median(mergedLocations[v], false);
                                            medianScale[v] = Statistics.median(mergedScales[v], false);
                                        }
                                        // Merge call for this channel across its sessions.
                                        ImageIntegrator integrator = new ImageIntegrator(null, false, mergeInput, filterName, true,
                                                scale, sigma, owner.alignmentMode, TalbeVik.FRAME_TAGS[0],
                                                owner.integrationMode, null, true, owner.cometCorrection, owner.correctionEnabled,
                                                owner.autoCrop, owner.lncConfirmed, slice, owner.lncDegreeSelection,
                                                owner.lncIterationSelection, mergedTag, true, lightFiles, true, secondaryFiles);
                                        integrator.addPropertyChangeListener(integrator);
                                        WorkerPools.integratorPool.submit(integrator);
                                        // Resets requiredDiskGb; no estimate follows for merges.
                                        owner.requiredDiskGb = 0.0;
                                        while (!integrator.isDone()) {
                                            // Progress within the reserved merge range.
                                            setProgress(Math.min((int) (5.0 + 90.0 * part * iteration + 90.0 * part * 0.05
                                                    + 0.9 * part * integrator.getProgress() * 0.85), 100));
                                            try {
                                                Thread.sleep(100L);
                                            } catch (InterruptedException ex) {
                                            }
                                            if (IntegrationPanel.progressMonitor.isCancelled())
                                                cancel(true);
                                            if (isCancelled()) {
                                                integrator.cancel(true);
                                                integrator.removePropertyChangeListener(integrator);
                                                return null;
                                            }
                                        }
                                        Object[] result = null;
                                        try {
                                            result = (Object[]) integrator.get();
                                        } catch (InterruptedException ex) {
                                            cancel(true);
                                        } catch (ExecutionException ex) {
                                            WorkerErrorDialog.showWorkerError(ex, "Integrator");
                                            cancel(true);
                                        } catch (CancellationException ex) {
                                            cancel(true);
                                        }
                                        if (result == null)
                                            cancel(true);
                                        // Cancellation or a null result closes all kept mapped
                                        // files and clears pendingItems.
                                        if (isCancelled()) {
                                            if (ImageIntegrator.integrationMap != null) {
                                                ImageIntegrator.integrationMap.close();
                                                ImageIntegrator.integrationMap = null;
                                            }
                                            if (ImageIntegrator.previewProfile != null) {
                                                ImageIntegrator.previewProfile.close();
                                                ImageIntegrator.previewProfile = null;
                                            }
                                            for (int k = 0; k < owner.pendingItems.size(); k++) {
                                                Object[] stored = (Object[]) owner.pendingItems.get(k);
                                                if (stored != null) {
                                                    if (stored[0] != null) {
                                                        ((MemoryFileMapper) stored[0]).close();
                                                        stored[0] = null;
                                                    }
                                                    if (stored[4] != null) {
                                                        ((MemoryFileMapper) stored[4]).close();
                                                        stored[4] = null;
                                                    }
                                                }
                                            }
                                            owner.pendingItems = null;
                                            integrator.removePropertyChangeListener(integrator);
                                            return null;
                                        }
                                        // The cached composition is cleared after the merge.
                                        ResamplingWorker.cachedComposition = null;
                                        IntegrationPanel.progressMonitor.postSubTask("6) INTEGRATE: analysing integration result" + mergedTag + " ... ");
                                        IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                                                "6) INTEGRATE: analysing integration" + mergedTag
                                                + " for location and dispersion...", null, 0, 0);
                                        // Location and scale of this channel's merge.
                                        LocationScaleEstimateWorker locationWorker = new LocationScaleEstimateWorker(result, null,
                                                owner.normalizationMode, owner.rejectionMethod, false, -1, -1, -1, false, 0,
                                                (int[][]) null, owner.registrationFlag);
                                        WorkerPools.locationPool.submit(locationWorker);
                                        while (!locationWorker.isDone()) {
                                            try {
                                                Thread.sleep(100L);
                                            } catch (InterruptedException ex) {
                                            }
                                            if (IntegrationPanel.progressMonitor.isCancelled())
                                                cancel(true);
                                            if (isCancelled()) {
                                                locationWorker.cancel(true);
                                                return null;
                                            }
                                        }
                                        double[][] locationScale = null;
                                        try {
                                            locationScale = (double[][]) locationWorker.get();
                                        } catch (InterruptedException ex) {
                                            cancel(true);
                                        } catch (ExecutionException ex) {
                                            WorkerErrorDialog.showWorkerError(ex, "LokationAndScaleEstimateWorker");
                                            cancel(true);
                                        } catch (CancellationException ex) {
                                            cancel(true);
                                        }
                                        if (isCancelled())
                                            return null;
                                        IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                                                "6) INTEGRATE: analysing integration" + mergedTag + " for noise...", null, 0,
                                                0);
                                        // Noise of this channel's merge.
                                        MultiResolutionNoiseWorker noiseWorker = new MultiResolutionNoiseWorker(result, null, 0, 0,
                                                0, owner.registrationFlag);
                                        WorkerPools.noisePool.submit(noiseWorker);
                                        while (!noiseWorker.isDone()) {
                                            try {
                                                Thread.sleep(100L);
                                            } catch (InterruptedException ex) {
                                            }
                                            if (IntegrationPanel.progressMonitor.isCancelled())
                                                cancel(true);
                                            if (isCancelled()) {
                                                noiseWorker.cancel(true);
                                                return null;
                                            }
                                        }
                                        Object[] noiseResult = null;
                                        try {
                                            noiseResult = (Object[]) noiseWorker.get();
                                        } catch (InterruptedException ex) {
                                            cancel(true);
                                        } catch (ExecutionException ex) {
                                            WorkerErrorDialog.showWorkerError(ex, "MultiResolutionSupportGaussianNoiseEstimateWorker");
                                            cancel(true);
                                        } catch (CancellationException ex) {
                                            cancel(true);
                                        }
                                        double[] noise = (double[]) noiseResult[0];
                                        if (isCancelled())
                                            return null;
                                        IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                                                "6) INTEGRATE: analysing integration" + mergedTag
                                                + " for Signal to Noise Ratio...", null, 0, 0);
                                        // Relative SNR of this channel's merge.
                                        RelativeSnrWorker snrWorker = new RelativeSnrWorker(result, noise, null,
                                                owner.registrationFlag);
                                        WorkerPools.snrPool.submit(snrWorker);
                                        while (!snrWorker.isDone()) {
                                            try {
                                                Thread.sleep(100L);
                                            } catch (InterruptedException ex) {
                                            }
                                            if (IntegrationPanel.progressMonitor.isCancelled())
                                                cancel(true);
                                            if (isCancelled()) {
                                                snrWorker.cancel(true);
                                                return null;
                                            }
                                        }
                                        double[] snr = null;
                                        try {
                                            snr = (double[]) snrWorker.get();
                                        } catch (InterruptedException ex) {
                                            cancel(true);
                                        } catch (ExecutionException ex) {
                                            WorkerErrorDialog.showWorkerError(ex, "RelativeSNREstimateWorker");
                                            cancel(true);
                                        } catch (CancellationException ex) {
                                            cancel(true);
                                        }
                                        if (isCancelled())
                                            return null;
                                        // SNR table over this merge's frames.
                                        double[][] snrTable = new double[sliceLength][4];
                                        for (int v = 0; v < sliceLength; v++) {
                                            double medianSnr = medianLocation[v] / noise[v];
                                            double refSnr = refLocation[v] / noise[v];
                                            double medianRatio = medianScale[v] / locationScale[1][v];
                                            double refRatio = refScale[v] / locationScale[1][v];
                                            double medianWeighted = medianLocation[v] / (medianRatio * noise[v]);
                                            double refWeighted = refLocation[v] / (refRatio * noise[v]);
                                            snrTable[v][0] = medianSnr;
                                            snrTable[v][1] = medianWeighted;
                                            snrTable[v][2] = refSnr;
                                            snrTable[v][3] = refWeighted;
                                        }
                                        // Name with this channel's total time and the
                                        // -<channel>-<sessions> suffix.
                                        String fileName = "St-" + stackingTypeFull + "-" + totalTime + "s-" + integrationTypeFull
                                                + "-" + drzName + "-" + pixelFormatFull + "-" + weightCriterionFull + "-"
                                                + normalizationFull + "-" + demosaicingTypeFull + "-" + compositionModeFull + "-"
                                                + lncTypeFull + mergedTag;
                                        // Appends the iteration label from slot 27 of the merge
                                        // result.
                                        Object[] methodInfo = null;
                                        if (result[27] != null) {
                                            methodInfo = (Object[]) result[27];
                                            int iterations = (Integer) methodInfo[2];
                                            if (iterations > 0) {
                                                String methodKey = (String) methodInfo[1];
                                                for (int k = 0; k < IntegrationMethods.lncDegreeOptions.length; k++) {
                                                    if (methodKey.equals(IntegrationMethods.lncDegreeOptions[k])) {
                                                        fileName = fileName + "_" + IntegrationMethods.LABELS[k] + "_it" + iterations;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if (isCancelled())
                                            return null;
                                        IntegrationPanel.progressMonitor.postSubTask("6) INTEGRATE: saving results" + mergedTag + " ... ");
                                        IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                                                "6) INTEGRATE: saving results", null, 0, 0);
                                        // Main save of the channel merge, tag 10.
                                        FrameSaver saver = new FrameSaver("FITS", 0, null, null, fileName, false, result,
                                                TalbeVik.FRAME_TAGS[10], "no", "", null, 0.0, null, totalTime, null,
                                                locationScale[0], locationScale[1], noise, snr, snrTable, false, true,
                                                (Object[][]) null, (Object[][]) null, null, methodInfo, (double[][]) null, null,
                                                channelArray, sessionArray);
                                        saver.addPropertyChangeListener(saver);
                                        WorkerPools.saverPool.submit(saver);
                                        while (!saver.isDone()) {
                                            try {
                                                Thread.sleep(100L);
                                            } catch (InterruptedException ex) {
                                            }
                                            if (IntegrationPanel.progressMonitor.isCancelled())
                                                cancel(true);
                                            if (isCancelled()) {
                                                saver.cancel(true);
                                                return null;
                                            }
                                        }
                                        // Six-slot result of this merge.
                                        Object[] saved = new Object[6];
                                        try {
                                            saved[0] = saver.get();
                                        } catch (InterruptedException ex) {
                                            cancel(true);
                                        } catch (ExecutionException ex) {
                                            WorkerErrorDialog.showWorkerError(ex, "GeneralImageSaver");
                                            cancel(true);
                                        } catch (CancellationException ex) {
                                            cancel(true);
                                        }
                                        saver.clearResults();
                                        saver.removePropertyChangeListener(saver);
                                        // -rm map of this merge into saved slot 1.
                                        if (owner.cometCorrection) {
                                            result[1] = null;
                                            if (isCancelled())
                                                return null;
                                            String mapName = fileName + "-rm";
                                            result[1] = RawImageFactory.createPrimaryByteImage();
                                            FrameSaver mapSaver = new FrameSaver("FITS", 0, null, null, mapName, false, result,
                                                    TalbeVik.FRAME_TAGS[13], "no", "", null, 0.0, null, totalTime, null,
                                                    null, null, null, null, (double[][]) null, false, true, (Object[][]) null,
                                                    (Object[][]) null, null, null, (double[][]) null, null, channelArray,
                                                    sessionArray);
                                            mapSaver.addPropertyChangeListener(mapSaver);
                                            WorkerPools.saverPool.submit(mapSaver);
                                            while (!mapSaver.isDone()) {
                                                try {
                                                    Thread.sleep(100L);
                                                } catch (InterruptedException ex) {
                                                }
                                                if (IntegrationPanel.progressMonitor.isCancelled())
                                                    cancel(true);
                                                if (isCancelled()) {
                                                    mapSaver.cancel(true);
                                                    return null;
                                                }
                                            }
                                            try {
                                                saved[1] = mapSaver.get();
                                            } catch (InterruptedException ex) {
                                                cancel(true);
                                            } catch (ExecutionException ex) {
                                                WorkerErrorDialog.showWorkerError(ex, "GeneralImageSaver");
                                                cancel(true);
                                            } catch (CancellationException ex) {
                                                cancel(true);
                                            }
                                            mapSaver.clearResults();
                                            mapSaver.removePropertyChangeListener(mapSaver);
                                            if (isCancelled())
                                                return null;
                                        }
                                        // -nm map of this merge into saved slot 2.
                                        if (owner.autoCrop) {
                                            result[1] = null;
                                            if (isCancelled())
                                                return null;
                                            String mapName = fileName + "-nm";
                                            result[1] = RawImageFactory.createFloatImage();
                                            result[23] = 1.0;
                                            double[][] normalizationMap = null;
                                            NormalizationMapWorker mapWorker = new NormalizationMapWorker(result);
                                            WorkerPools.normalizationPool.submit(mapWorker);
                                            while (!mapWorker.isDone()) {
                                                try {
                                                    Thread.sleep(100L);
                                                } catch (InterruptedException ex) {
                                                }
                                                if (IntegrationPanel.progressMonitor.isCancelled())
                                                    cancel(true);
                                                if (isCancelled()) {
                                                    mapWorker.cancel(true);
                                                    return null;
                                                }
                                            }
                                            try {
                                                normalizationMap = (double[][]) mapWorker.get();
                                            } catch (InterruptedException ex) {
                                                cancel(true);
                                            } catch (ExecutionException ex) {
                                                WorkerErrorDialog.showWorkerError(ex, "NormalizationMapAnalyzer");
                                                cancel(true);
                                            } catch (CancellationException ex) {
                                                cancel(true);
                                            }
                                            if (isCancelled())
                                                return null;
                                            FrameSaver mapSaver = new FrameSaver("FITS", 0, null, null, mapName, false, result,
                                                    TalbeVik.FRAME_TAGS[14], "no", "", null, 0.0, null, totalTime, null,
                                                    null, null, null, null, (double[][]) null, false, true, (Object[][]) null,
                                                    (Object[][]) null, null, methodInfo, normalizationMap, null, channelArray,
                                                    sessionArray);
                                            mapSaver.addPropertyChangeListener(mapSaver);
                                            WorkerPools.saverPool.submit(mapSaver);
                                            while (!mapSaver.isDone()) {
                                                try {
                                                    Thread.sleep(100L);
                                                } catch (InterruptedException ex) {
                                                }
                                                if (IntegrationPanel.progressMonitor.isCancelled())
                                                    cancel(true);
                                                if (isCancelled()) {
                                                    mapSaver.cancel(true);
                                                    return null;
                                                }
                                            }
                                            try {
                                                saved[2] = mapSaver.get();
                                            } catch (InterruptedException ex) {
                                                cancel(true);
                                            } catch (ExecutionException ex) {
                                                WorkerErrorDialog.showWorkerError(ex, "GeneralImageSaver");
                                                cancel(true);
                                            } catch (CancellationException ex) {
                                                cancel(true);
                                            }
                                            mapSaver.clearResults();
                                            mapSaver.removePropertyChangeListener(mapSaver);
                                            if (isCancelled())
                                                return null;
                                        }
                                        // -wm map of this merge into saved slot 3.
                                        if (owner.correctionEnabled) {
                                            result[1] = null;
                                            if (isCancelled())
                                                return null;
                                            String mapName = fileName + "-wm";
                                            result[1] = RawImageFactory.createSecondaryByteImage();
                                            FrameSaver mapSaver = new FrameSaver("FITS", 0, null, null, mapName, false, result,
                                                    TalbeVik.FRAME_TAGS[15], "no", "", null, 0.0, null, totalTime, null,
                                                    null, null, null, null, (double[][]) null, false, true, (Object[][]) null,
                                                    (Object[][]) null, null, null, (double[][]) null, null, channelArray,
                                                    sessionArray);
                                            mapSaver.addPropertyChangeListener(mapSaver);
                                            WorkerPools.saverPool.submit(mapSaver);
                                            while (!mapSaver.isDone()) {
                                                try {
                                                    Thread.sleep(100L);
                                                } catch (InterruptedException ex) {
                                                }
                                                if (IntegrationPanel.progressMonitor.isCancelled())
                                                    cancel(true);
                                                if (isCancelled()) {
                                                    mapSaver.cancel(true);
                                                    return null;
                                                }
                                            }
                                            try {
                                                saved[3] = mapSaver.get();
                                            } catch (InterruptedException ex) {
                                                cancel(true);
                                            } catch (ExecutionException ex) {
                                                WorkerErrorDialog.showWorkerError(ex, "GeneralImageSaver");
                                                cancel(true);
                                            } catch (CancellationException ex) {
                                                cancel(true);
                                            }
                                            mapSaver.clearResults();
                                            mapSaver.removePropertyChangeListener(mapSaver);
                                            if (isCancelled())
                                                return null;
                                        }
                                        // The single channel and its sessions become slots 4 and
                                        // 5.
                                        saved[4] = channelArray;
                                        saved[5] = sessionArray;
                                        mergedResults.add(saved);
                                    }
                                }
                            }
                        } else if (owner.channelSelection.equals(TalbeVik.CHANNEL_OPTIONS[1])) {
                        }
                    }

                    //#############
                    // one integration over all kept groups

                    String channelTag = null;
                    // The overall merge is tagged with the distinct names of every import table
                    // row, including rows of groups skipped for having one frame, in first-seen
                    // row order.
                    String sessionTag = null;
                    String[] channelArray = null;
                    String[] sessionArray = null;
                    // Channel names are gathered from import column 13 over all rows.
                    ArrayList<String> uniqueChannels = new ArrayList<>();
                    for (int k = 0; k < importTable.length; k++) {
                        if (importTable[k][13] != null) {
                            String[] names = (String[]) importTable[k][13];
                            if (names != null && names.length > 0) {
                                for (int q = 0; q < names.length; q++) {
                                    String name = names[q];
                                    boolean found = false;
                                    for (int n = 0; n < uniqueChannels.size(); n++) {
                                        if (name.equals((String) uniqueChannels.get(n))) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found)
                                        uniqueChannels.add(name);
                                }
                            }
                        }
                    }
                    // Names R, G and B give channelTag R_G_B; with sessions S1 and S2 the suffix
                    // is -R_G_B-S1_S2.
                    if (uniqueChannels.size() > 0) {
                        channelArray = new String[uniqueChannels.size()];
                        for (int k = 0; k < uniqueChannels.size(); k++) {
                            if (k == 0)
                                channelTag = uniqueChannels.get(k);
                            else
                                channelTag = channelTag + "_" + uniqueChannels.get(k);
                            channelArray[k] = uniqueChannels.get(k);
                        }
                    }
                    // Session names are gathered from import column 14 over all rows.
                    ArrayList<String> uniqueSessions = new ArrayList<>();
                    for (int k = 0; k < importTable.length; k++) {
                        if (importTable[k][14] != null) {
                            String[] names = (String[]) importTable[k][14];
                            if (names != null && names.length > 0) {
                                for (int q = 0; q < names.length; q++) {
                                    String name = names[q];
                                    boolean found = false;
                                    for (int n = 0; n < uniqueSessions.size(); n++) {
                                        if (name.equals((String) uniqueSessions.get(n))) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found)
                                        uniqueSessions.add(name);
                                }
                            }
                        }
                    }
                    if (uniqueSessions.size() > 0) {
                        sessionArray = new String[uniqueSessions.size()];
                        for (int k = 0; k < uniqueSessions.size(); k++) {
                            if (k == 0)
                                sessionTag = uniqueSessions.get(k);
                            else
                                sessionTag = sessionTag + "_" + uniqueSessions.get(k);
                            sessionArray[k] = uniqueSessions.get(k);
                        }
                    }
                    // Suffix for the overall merge, in the same forms as for a group.
                    String mergedTag;
                    if (channelTag == null && sessionTag == null) {
                        mergedTag = "";
                    } else if (channelTag != null && sessionTag == null) {
                        mergedTag = "-" + channelTag;
                    } else if (channelTag == null && sessionTag != null) {
                        mergedTag = "-" + sessionTag;
                    } else {
                        mergedTag = "-" + channelTag + "-" + sessionTag;
                    }
                    // Console message before the overall merge, with the run's import count.
                    IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                            "6) INTEGRATE: created " + importCount + " image loaders, starting integration...", null, 0, 0);
                    // Metadata comes from the first kept group, and frames from every kept group
                    // in list order.
                    Object[] firstItem = (Object[]) owner.pendingItems.get(0);
                    Object[] mergeInput = new Object[23];
                    mergeInput[0] = null;
                    mergeInput[1] = firstItem[1];
                    mergeInput[3] = firstItem[3];
                    if (firstItem[4] != null) {
                        mergeInput[4] = true;
                        mergeInput[5] = firstItem[5];
                        mergeInput[7] = firstItem[7];
                    } else {
                        mergeInput[4] = false;
                    }
                    mergeInput[8] = firstItem[8];
                    mergeInput[9] = firstItem[9];
                    mergeInput[10] = firstItem[10];
                    mergeInput[11] = firstItem[11];
                    mergeInput[12] = firstItem[12];
                    mergeInput[13] = firstItem[13];
                    mergeInput[14] = firstItem[14];
                    mergeInput[15] = firstItem[15];
                    mergeInput[16] = firstItem[16];
                    mergeInput[17] = firstItem[17];
                    mergeInput[18] = firstItem[18];
                    int frameCount = 0;
                    int sliceLength = -1;
                    // Every kept item is included here, not a key-selected subset.
                    for (int k = 0; k < owner.pendingItems.size(); k++) {
                        Object[] item = (Object[]) owner.pendingItems.get(k);
                        frameCount += ((Integer) item[2]).intValue();
                        sliceLength = ((double[][]) item[24]).length;
                    }
                    mergeInput[2] = frameCount;
                    mergeInput[6] = frameCount;
                    // Kept groups of 10, 12 and 8 frames give 30 and the reference index
                    // (int)(15.0 - 1.0) = 14.
                    int slice = -1;
                    if (slice == -1) {
                        slice = (int) (frameCount / 2.0 - 1.0);
                        if (slice < 0)
                            slice = 0;
                    }
                    short[] mergedWeights = new short[frameCount];
                    double[][] mergedFactors = new double[frameCount][3];
                    double totalTime = 0.0;
                    double[][] mergedLocations = new double[sliceLength][frameCount];
                    double[][] mergedScales = new double[sliceLength][frameCount];
                    Object[][] lightFiles = new Object[frameCount][2];
                    Object[][] secondaryFiles = null;
                    if ((Boolean) mergeInput[4])
                        secondaryFiles = new Object[frameCount][2];
                    // Concatenates every kept group's frames, weights, factors, locations and
                    // scales.
                    int offset = 0;
                    for (int k = 0; k < owner.pendingItems.size(); k++) {
                        Object[] item = (Object[]) owner.pendingItems.get(k);
                        totalTime += (Double) item[23];
                        int itemFrames = (Integer) item[2];
                        short[] itemWeights = (short[]) item[19];
                        double[][] itemFactors = (double[][]) item[20];
                        double[][] itemLocations = (double[][]) item[24];
                        double[][] itemScales = (double[][]) item[25];
                        for (int f = 0; f < itemFrames; f++) {
                            for (int v = 0; v < sliceLength; v++) {
                                mergedLocations[v][offset + f] = itemLocations[v][f];
                                mergedScales[v][offset + f] = itemScales[v][f];
                            }
                            mergedWeights[offset + f] = itemWeights[f];
                            mergedFactors[offset + f][0] = itemFactors[f][0];
                            mergedFactors[offset + f][1] = itemFactors[f][1];
                            mergedFactors[offset + f][2] = itemFactors[f][2];
                            lightFiles[offset + f][0] = f;
                            lightFiles[offset + f][1] = ((MemoryFileMapper) item[0]).getMappedFile();
                            if ((Boolean) mergeInput[4]) {
                                secondaryFiles[offset + f][0] = f;
                                secondaryFiles[offset + f][1] = ((MemoryFileMapper) item[4]).getMappedFile();
                            }
                        }
                        offset += itemFrames;
                    }
                    // Weights and factors of all kept frames form the merge input.
                    mergeInput[19] = mergedWeights;
                    mergeInput[20] = mergedFactors;
                    // Reference and medians over all kept frames.
                    double[] refLocation = new double[sliceLength];
                    double[] refScale = new double[sliceLength];
                    for (int v = 0; v < mergedScales.length; v++) {
                        refLocation[v] = mergedLocations[v][slice];
                        refScale[v] = mergedScales[v][slice];
                    }
                    double[] medianLocation = new double[sliceLength];
                    double[] medianScale = new double[sliceLength];
                    for (int v = 0; v < mergedLocations.length; v++) {
                        medianLocation[v] = Statistics.median(mergedLocations[v], false);
                        medianScale[v] = Statistics.median(mergedScales[v], false);
                    }
                    // Merge call over all kept groups.
                    ImageIntegrator integrator = new ImageIntegrator(null, false, mergeInput, filterName, true, scale, sigma,
                            owner.alignmentMode, TalbeVik.FRAME_TAGS[0], owner.integrationMode, null, true,
                            owner.cometCorrection, owner.correctionEnabled, owner.autoCrop, owner.lncConfirmed, slice,
                            owner.lncDegreeSelection, owner.lncIterationSelection, mergedTag, true, lightFiles, true,
                            secondaryFiles);
                    integrator.addPropertyChangeListener(integrator);
                    WorkerPools.integratorPool.submit(integrator);
                    // No disk estimate for this merge either.
                    owner.requiredDiskGb = 0.0;
                    // Progress within the reserved merge range.
                    while (!integrator.isDone()) {
                        setProgress(Math.min((int) (5.0 + 90.0 * part * iteration + 90.0 * part * 0.05
                                + 0.9 * part * integrator.getProgress() * 0.85), 100));
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ex) {
                        }
                        if (IntegrationPanel.progressMonitor.isCancelled())
                            cancel(true);
                        if (isCancelled()) {
                            integrator.cancel(true);
                            integrator.removePropertyChangeListener(integrator);
                            return null;
                        }
                    }
                    Object[] result = null;
                    try {
                        result = (Object[]) integrator.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        WorkerErrorDialog.showWorkerError(ex, "Integrator");
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    // A null result cancels the run.
                    if (result == null)
                        cancel(true);
                    // Cancellation closes every mapped file and clears pendingItems before
                    // returning.
                    if (isCancelled()) {
                        if (ImageIntegrator.integrationMap != null) {
                            ImageIntegrator.integrationMap.close();
                            ImageIntegrator.integrationMap = null;
                        }
                        if (ImageIntegrator.previewProfile != null) {
                            ImageIntegrator.previewProfile.close();
                            ImageIntegrator.previewProfile = null;
                        }
                        for (int k = 0; k < owner.pendingItems.size(); k++) {
                            Object[] stored = (Object[]) owner.pendingItems.get(k);
                            if (stored != null) {
                                if (stored[0] != null) {
                                    ((MemoryFileMapper) stored[0]).close();
                                    stored[0] = null;
                                }
                                if (stored[4] != null) {
                                    ((MemoryFileMapper) stored[4]).close();
                                    stored[4] = null;
                                }
                            }
                        }
                        owner.pendingItems = null;
                        integrator.removePropertyChangeListener(integrator);
                        return null;
                    }
                    // The cached composition is cleared after the overall merge.
                    ResamplingWorker.cachedComposition = null;
                    IntegrationPanel.progressMonitor.postSubTask("6) INTEGRATE: analysing integration result" + mergedTag + " ... ");
                    IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                            "6) INTEGRATE: analysing integration" + mergedTag + " for location and dispersion...", null, 0, 0);
                    // Location and scale of the overall merge.
                    LocationScaleEstimateWorker locationWorker = new LocationScaleEstimateWorker(result, null,
                            owner.normalizationMode, owner.rejectionMethod, false, -1, -1, -1, false, 0, (int[][]) null,
                            owner.registrationFlag);
                    WorkerPools.locationPool.submit(locationWorker);
                    while (!locationWorker.isDone()) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ex) {
                        }
                        if (IntegrationPanel.progressMonitor.isCancelled())
                            cancel(true);
                        if (isCancelled()) {
                            locationWorker.cancel(true);
                            return null;
                        }
                    }
                    double[][] locationScale = null;
                    try {
                        locationScale = (double[][]) locationWorker.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        WorkerErrorDialog.showWorkerError(ex, "LokationAndScaleEstimateWorker");
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    if (isCancelled())
                        return null;
                    IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                            "6) INTEGRATE: analysing integration" + mergedTag + " for noise...", null, 0, 0);
                    // Noise of the overall merge.
                    MultiResolutionNoiseWorker noiseWorker = new MultiResolutionNoiseWorker(result, null, 0, 0, 0,
                            owner.registrationFlag);
                    WorkerPools.noisePool.submit(noiseWorker);
                    while (!noiseWorker.isDone()) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ex) {
                        }
                        if (IntegrationPanel.progressMonitor.isCancelled())
                            cancel(true);
                        if (isCancelled()) {
                            noiseWorker.cancel(true);
                            return null;
                        }
                    }
                    Object[] noiseResult = null;
                    try {
                        noiseResult = (Object[]) noiseWorker.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        WorkerErrorDialog.showWorkerError(ex, "MultiResolutionSupportGaussianNoiseEstimateWorker");
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    double[] noise = (double[]) noiseResult[0];
                    if (isCancelled())
                        return null;
                    IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                            "6) INTEGRATE: analysing integration" + mergedTag + " for Signal to Noise Ratio...", null, 0, 0);
                    // Relative SNR of the overall merge.
                    RelativeSnrWorker snrWorker = new RelativeSnrWorker(result, noise, null, owner.registrationFlag);
                    WorkerPools.snrPool.submit(snrWorker);
                    while (!snrWorker.isDone()) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ex) {
                        }
                        if (IntegrationPanel.progressMonitor.isCancelled())
                            cancel(true);
                        if (isCancelled()) {
                            snrWorker.cancel(true);
                            return null;
                        }
                    }
                    double[] snr = null;
                    try {
                        snr = (double[]) snrWorker.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        WorkerErrorDialog.showWorkerError(ex, "RelativeSNREstimateWorker");
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    if (isCancelled())
                        return null;
                    // SNR table over all kept frames.
                    double[][] snrTable = new double[sliceLength][4];
                    for (int v = 0; v < sliceLength; v++) {
                        double medianSnr = medianLocation[v] / noise[v];
                        double refSnr = refLocation[v] / noise[v];
                        double medianRatio = medianScale[v] / locationScale[1][v];
                        double refRatio = refScale[v] / locationScale[1][v];
                        double medianWeighted = medianLocation[v] / (medianRatio * noise[v]);
                        double refWeighted = refLocation[v] / (refRatio * noise[v]);
                        snrTable[v][0] = medianSnr;
                        snrTable[v][1] = medianWeighted;
                        snrTable[v][2] = refSnr;
                        snrTable[v][3] = refWeighted;
                    }
                    // totalTime here is the summed time of every kept group.
                    String fileName = "St-" + stackingTypeFull + "-" + totalTime + "s-" + integrationTypeFull + "-" + drzName
                            + "-" + pixelFormatFull + "-" + weightCriterionFull + "-" + normalizationFull + "-"
                            + demosaicingTypeFull + "-" + compositionModeFull + "-" + lncTypeFull + mergedTag;
                    // Appends the iteration label from slot 27 of the merge result.
                    Object[] methodInfo = null;
                    if (result[27] != null) {
                        methodInfo = (Object[]) result[27];
                        int iterations = (Integer) methodInfo[2];
                        if (iterations > 0) {
                            String methodKey = (String) methodInfo[1];
                            for (int k = 0; k < IntegrationMethods.lncDegreeOptions.length; k++) {
                                if (methodKey.equals(IntegrationMethods.lncDegreeOptions[k])) {
                                    fileName = fileName + "_" + IntegrationMethods.LABELS[k] + "_it" + iterations;
                                    break;
                                }
                            }
                        }
                    }
                    if (isCancelled())
                        return null;
                    IntegrationPanel.progressMonitor.postSubTask("6) INTEGRATE: saving results" + mergedTag + " ... ");
                    IntegrationPanel.progressMonitor.sendConsoleMessage("writeLineToConsoleString", 0, 0,
                            "6) INTEGRATE: saving results", null, 0, 0);
                    // Main save of the overall merge, tag 10.
                    FrameSaver saver = new FrameSaver("FITS", 0, null, null, fileName, false, result,
                            TalbeVik.FRAME_TAGS[10], "no", "", null, 0.0, null, totalTime, null, locationScale[0],
                            locationScale[1], noise, snr, snrTable, false, true, (Object[][]) null, (Object[][]) null, null,
                            methodInfo, (double[][]) null, null, channelArray, sessionArray);
                    saver.addPropertyChangeListener(saver);
                    WorkerPools.saverPool.submit(saver);
                    while (!saver.isDone()) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ex) {
                        }
                        if (IntegrationPanel.progressMonitor.isCancelled())
                            cancel(true);
                        if (isCancelled()) {
                            saver.cancel(true);
                            return null;
                        }
                    }
                    // Six-slot result of the overall merge.
                    Object[] saved = new Object[6];
                    try {
                        saved[0] = saver.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        WorkerErrorDialog.showWorkerError(ex, "GeneralImageSaver");
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    saver.clearResults();
                    saver.removePropertyChangeListener(saver);
                    // -rm map of the overall merge into saved slot 1.
                    if (owner.cometCorrection) {
                        result[1] = null;
                        if (isCancelled())
                            return null;
                        String mapName = fileName + "-rm";
                        result[1] = RawImageFactory.createPrimaryByteImage();
                        FrameSaver mapSaver = new FrameSaver("FITS", 0, null, null, mapName, false, result,
                                TalbeVik.FRAME_TAGS[13], "no", "", null, 0.0, null, totalTime, null, null, null, null,
                                null, (double[][]) null, false, true, (Object[][]) null, (Object[][]) null, null, null,
                                (double[][]) null, null, channelArray, sessionArray);
                        mapSaver.addPropertyChangeListener(mapSaver);
                        WorkerPools.saverPool.submit(mapSaver);
                        while (!mapSaver.isDone()) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException ex) {
                            }
                            if (IntegrationPanel.progressMonitor.isCancelled())
                                cancel(true);
                            if (isCancelled()) {
                                mapSaver.cancel(true);
                                return null;
                            }
                        }
                        try {
                            saved[1] = mapSaver.get();
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            WorkerErrorDialog.showWorkerError(ex, "GeneralImageSaver");
                            cancel(true);
                        } catch (CancellationException ex) {
                            cancel(true);
                        }
                        mapSaver.clearResults();
                        mapSaver.removePropertyChangeListener(mapSaver);
                        if (isCancelled())
                            return null;
                    }
                    // -nm map of the overall merge into saved slot 2.
                    if (owner.autoCrop) {
                        result[1] = null;
                        if (isCancelled())
                            return null;
                        String mapName = fileName + "-nm";
                        result[1] = RawImageFactory.createFloatImage();
                        result[23] = 1.0;
                        double[][] normalizationMap = null;
                        NormalizationMapWorker mapWorker = new NormalizationMapWorker(result);
                        WorkerPools.normalizationPool.submit(mapWorker);
                        while (!mapWorker.isDone()) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException ex) {
                            }
                            if (IntegrationPanel.progressMonitor.isCancelled())
                                cancel(true);
                            if (isCancelled()) {
                                mapWorker.cancel(true);
                                return null;
                            }
                        }
                        try {
                            normalizationMap = (double[][]) mapWorker.get();
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            WorkerErrorDialog.showWorkerError(ex, "NormalizationMapAnalyzer");
                            cancel(true);
                        } catch (CancellationException ex) {
                            cancel(true);
                        }
                        if (isCancelled())
                            return null;
                        FrameSaver mapSaver = new FrameSaver("FITS", 0, null, null, mapName, false, result,
                                TalbeVik.FRAME_TAGS[14], "no", "", null, 0.0, null, totalTime, null, null, null, null,
                                null, (double[][]) null, false, true, (Object[][]) null, (Object[][]) null, null, methodInfo,
                                normalizationMap, null, channelArray, sessionArray);
                        mapSaver.addPropertyChangeListener(mapSaver);
                        WorkerPools.saverPool.submit(mapSaver);
                        while (!mapSaver.isDone()) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException ex) {
                            }
                            if (IntegrationPanel.progressMonitor.isCancelled())
                                cancel(true);
                            if (isCancelled()) {
                                mapSaver.cancel(true);
                                return null;
                            }
                        }
                        try {
                            saved[2] = mapSaver.get();
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            WorkerErrorDialog.showWorkerError(ex, "GeneralImageSaver");
                            cancel(true);
                        } catch (CancellationException ex) {
                            cancel(true);
                        }
                        mapSaver.clearResults();
                        mapSaver.removePropertyChangeListener(mapSaver);
                        if (isCancelled())
                            return null;
                    }
                    // -wm map of the overall merge into saved slot 3.
                    if (owner.correctionEnabled) {
                        result[1] = null;
                        if (isCancelled())
                            return null;
                        String mapName = fileName + "-wm";
                        result[1] = RawImageFactory.createSecondaryByteImage();
                        FrameSaver mapSaver = new FrameSaver("FITS", 0, null, null, mapName, false, result,
                                TalbeVik.FRAME_TAGS[15], "no", "", null, 0.0, null, totalTime, null, null, null, null,
                                null, (double[][]) null, false, true, (Object[][]) null, (Object[][]) null, null, null,
                                (double[][]) null, null, channelArray, sessionArray);
                        mapSaver.addPropertyChangeListener(mapSaver);
                        WorkerPools.saverPool.submit(mapSaver);
                        while (!mapSaver.isDone()) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException ex) {
                            }
                            if (IntegrationPanel.progressMonitor.isCancelled())
                                cancel(true);
                            if (isCancelled()) {
                                mapSaver.cancel(true);
                                return null;
                            }
                        }
                        try {
                            saved[3] = mapSaver.get();
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            WorkerErrorDialog.showWorkerError(ex, "GeneralImageSaver");
                            cancel(true);
                        } catch (CancellationException ex) {
                            cancel(true);
                        }
                        mapSaver.clearResults();
                        mapSaver.removePropertyChangeListener(mapSaver);
                        if (isCancelled())
                            return null;
                    }
                    // This overall merge becomes the last entry of mergedResults.
                    saved[4] = channelArray;
                    saved[5] = sessionArray;
                    mergedResults.add(saved);
                }

                // append the merged results behind the per-group results
                int groupCount = statusArray.length / 6;
                Object[] combined = new Object[(groupCount + mergedResults.size()) * 6];
                for (int k = 0; k < groupCount; k++) {
                    combined[k * 6 + 0] = statusArray[k * 6 + 0];
                    combined[k * 6 + 1] = statusArray[k * 6 + 1];
                    combined[k * 6 + 2] = statusArray[k * 6 + 2];
                    combined[k * 6 + 3] = statusArray[k * 6 + 3];
                    combined[k * 6 + 4] = statusArray[k * 6 + 4];
                    combined[k * 6 + 5] = statusArray[k * 6 + 5];
                }
                // Each merged six-slot array is copied into its block in creation order.
                for (int k = 0; k < mergedResults.size(); k++) {
                    Object[] saved = mergedResults.get(k);
                    combined[groupCount * 6 + (k * 6 + 0)] = saved[0];
                    combined[groupCount * 6 + (k * 6 + 1)] = saved[1];
                    combined[groupCount * 6 + (k * 6 + 2)] = saved[2];
                    combined[groupCount * 6 + (k * 6 + 3)] = saved[3];
                    combined[groupCount * 6 + (k * 6 + 4)] = saved[4];
                    combined[groupCount * 6 + (k * 6 + 5)] = saved[5];
                }
                // The six-slot layout is kept, so done handles merged stacks exactly like group
                // stacks.
                statusArray = combined;
                // After all merges every kept mapper is closed and the list cleared, leaving
                // nothing for done's cleanup.
                for (int k = 0; k < owner.pendingItems.size(); k++) {
                    Object[] stored = (Object[]) owner.pendingItems.get(k);
                    if (stored != null) {
                        if (stored[0] != null) {
                            ((MemoryFileMapper) stored[0]).close();
                            stored[0] = null;
                        }
                        if (stored[4] != null) {
                            ((MemoryFileMapper) stored[4]).close();
                            stored[4] = null;
                        }
                    }
                }
                owner.pendingItems = null;
            } else if (owner.pendingItems.size() == 1) {
                // A single kept group has nothing to merge with, so its mapped files are closed
                // straight away.
                Object[] stored = (Object[]) owner.pendingItems.get(0);
                if (stored != null) {
                    if (stored[0] != null) {
                        ((MemoryFileMapper) stored[0]).close();
                        stored[0] = null;
                    }
                    if (stored[4] != null) {
                        ((MemoryFileMapper) stored[4]).close();
                        stored[4] = null;
                    }
                }
                owner.pendingItems = null;
            }
        }

        // Progress jumps to 98 and then 100, since the analysis and save steps report no progress
        // of their own.
        setProgress(Math.min(98, 100));
        setProgress(Math.min(100, 100));
        // The returned array is what get yields in done.
        return statusArray;
    }

    /**
     * This method is called when the worker finishes its job.
     * It loads the output files (L, R, G and B) and updates
     * other parent panel fields. It also frees any 
     * mapped memory files or other resources used during
     * integration.
     */
    @Override
    public void done() {
        // names stays null when integrate returned null and when get throws. An interrupt or a
        // cancel is only logged; an exception inside integrate is shown in an error dialog and
        // then logged.
        Object[] names = null;
        try {
            names = (Object[]) this.get();
        } catch (InterruptedException e) {
            WorkerPools.logCancelled(new String("6) INTEGRATE"));
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("Integrator"));
            WorkerPools.logCancelled(new String("6) INTEGRATE"));
        } catch (CancellationException e) {
            WorkerPools.logCancelled(new String("6) INTEGRATE"));
        }
        
        // Free used memory
        if (this.owner.pendingItems != null) {
            // Closes kept mapped files that integrate left open, for example when it returned
            // during a group's analysis. Both mapper slots 0 and 4 are closed and cleared before
            // the list is dropped.
            for (int i = 0; i < this.owner.pendingItems.size(); i++) {
                Object[] currentLayer = (Object[]) this.owner.pendingItems.get(i);
                if (currentLayer != null) {
                    if (currentLayer[0] != null) {
                        MemoryFileMapper freeingTmpMapper = (MemoryFileMapper) currentLayer[0];
                        freeingTmpMapper.close();
                        freeingTmpMapper = null;
                        currentLayer[0] = null;
                    }
                    if (currentLayer[4] != null) {
                        MemoryFileMapper freeingTmpAlphaMapper = (MemoryFileMapper) currentLayer[4];
                        freeingTmpAlphaMapper.close();
                        freeingTmpAlphaMapper = null;
                        currentLayer[4] = null;
                    }
                }
                currentLayer = null;
            }
            this.owner.pendingItems = null;
        }
        // Closes the three static profiles, which integrate does not close itself, and clears them
        // so the next run starts without them.
        if (ImageIntegrator.inputProfile != null) {
            ImageIntegrator.inputProfile.close();
            ImageIntegrator.inputProfile = null;
        }
        if (ImageIntegrator.outputProfile != null) {
            ImageIntegrator.outputProfile.close();
            ImageIntegrator.outputProfile = null;
        }
        if (ImageIntegrator.deviceProfile != null) {
            ImageIntegrator.deviceProfile.close();
            ImageIntegrator.deviceProfile = null;
        }
        // Only the reference to the color model is dropped; it is not closed.
        if (ImageIntegrator.colorModel != null) {
            ImageIntegrator.colorModel = null;
        }
        // filterName is dropped together with the cached composition.
        ResamplingWorker.cachedComposition = null;
        this.filterName = null;
        
        // Preload the set files
        if (names != null) {
            // Walks the result in six-slot blocks; presetFiles is the block count, used to spot
            // the last block.
            int presetFiles = names.length / 6;
            int createdPresets = 0;
            for (int i = 0; i < names.length; i += 6) {
                String[] presetImages = null;
                // Slots 4 and 5 give the block's channel and session names, passed along with
                // every file of the block.
                if (names[i + 4] != null) {
                    presetImages = (String[]) names[i + 4];
                }
                String[] presetImagesMode = null;
                if (names[i + 5] != null) {
                    presetImagesMode = (String[]) names[i + 5];
                }
                // The main stack is queued with frame type index 10, the same index used for
                // FRAME_TAGS when it was saved; the three maps use 13, 14 and 15 in the same way.
                // Each update runs on backgroundExecutor.
                if (names[i] != null) {
                    File[] newFile = new File[1];
                    newFile[0] = (File) names[i];
                    // the frame list shows the stack once it lists it
                    WorkerPools.pendingFile = newFile[0];
                    FrameDetailsUpdater newPreload = new FrameDetailsUpdater(
                            false,
                            newFile,
                            TalbeVik.frameTypeNames[10],
                            false,
                            false,
                            false,
                            true,
                            false,
                            presetImages,
                            presetImagesMode);
                    newPreload.addPropertyChangeListener(newPreload);
                    WorkerPools.backgroundExecutor.submit(newPreload);
                    newFile = null;
                    newPreload = null;
                }
                // The -rm map of the block, when it was saved.
                if (names[i + 1] != null) {
                    File[] newFile = new File[1];
                    newFile[0] = (File) names[i + 1];
                    FrameDetailsUpdater newPreload = new FrameDetailsUpdater(
                            false,
                            newFile,
                            TalbeVik.frameTypeNames[13],
                            false,
                            false,
                            false,
                            true,
                            false,
                            presetImages,
                            presetImagesMode);
                    newPreload.addPropertyChangeListener(newPreload);
                    WorkerPools.backgroundExecutor.submit(newPreload);
                    newFile = null;
                    newPreload = null;
                }
                // The -nm map of the block, when it was saved.
                if (names[i + 2] != null) {
                    File[] newFile = new File[1];
                    newFile[0] = (File) names[i + 2];
                    FrameDetailsUpdater newPreload = new FrameDetailsUpdater(
                            false,
                            newFile,
                            TalbeVik.frameTypeNames[14],
                            false,
                            false,
                            false,
                            true,
                            false,
                            presetImages,
                            presetImagesMode);
                    newPreload.addPropertyChangeListener(newPreload);
                    WorkerPools.backgroundExecutor.submit(newPreload);
                    newFile = null;
                    newPreload = null;
                }
                // The -wm map of the block, when it was saved.
                if (names[i + 3] != null) {
                    File[] newFile = new File[1];
                    newFile[0] = (File) names[i + 3];
                    FrameDetailsUpdater newPreload = new FrameDetailsUpdater(
                            false,
                            newFile,
                            TalbeVik.frameTypeNames[15],
                            false,
                            false,
                            false,
                            true,
                            false,
                            presetImages,
                            presetImagesMode);
                    newPreload.addPropertyChangeListener(newPreload);
                    WorkerPools.backgroundExecutor.submit(newPreload);
                    newFile = null;
                    newPreload = null;
                }
                createdPresets++;
                // After the last block one more update is queued without files, with
                // integrationSucceeded as its fourth argument, its eighth argument true and the
                // last block's names.
                if (createdPresets == presetFiles) {
                    FrameDetailsUpdater newPreload = new FrameDetailsUpdater(
                            false,
                            null,
                            TalbeVik.frameTypeNames[10],
                            this.owner.integrationSucceeded,
                            false,
                            false,
                            true,
                            true,
                            presetImages,
                            presetImagesMode);
                    newPreload.addPropertyChangeListener(newPreload);
                    WorkerPools.backgroundExecutor.submit(newPreload);
                }
            }
            names = null;
        } else {
            // Without results a single update with no files and no names is queued, still carrying
            // integrationSucceeded.
            FrameDetailsUpdater nullPreload = new FrameDetailsUpdater(
                    false,
                    null,
                    null,
                    this.owner.integrationSucceeded,
                    false, 
                    false, 
                    true, 
                    true,
                    null,
                    null);
            nullPreload.addPropertyChangeListener(nullPreload);
            WorkerPools.backgroundExecutor.submit(nullPreload);
            nullPreload = null;
        }
        
        // Requests a garbage collection after the large arrays and mapped files have been
        // released; the JVM may ignore the request.
        System.gc();
        
        // Close the progress monitor window
        if (IntegrationPanel.progressMonitor != null) {
            // Closes the progress window that integrate created and clears the static reference;
            // the check skips this when the reference is null.
            IntegrationPanel.progressMonitor.closeWindow();
            IntegrationPanel.progressMonitor = null;
        }

        // The finished message is logged on every outcome, a cancelled run included.
        WorkerPools.logMessage(new String("6) INTEGRATE: finished"));
    }

    /**
     * Runs on the SwingWorker thread; integrate's return value becomes the result that get hands
     * to done.
     */
    @Override
    protected Object doInBackground() {
        return integrate();
    }

}
