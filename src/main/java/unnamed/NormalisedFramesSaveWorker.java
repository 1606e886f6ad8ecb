/*
 * Runs in the background to save selected, normalized light frames as FITS files, driven by the
 * settings that NormalisedLightsSaveListener collected just before submitting it. saveFrames first
 * polls NormalizationPanel and WorkerPools flags until normalization is running and the pools are
 * idle, then runs CalibrationVerifyWorker and, if that reports no usable masters,
 * CalibrationMatcher. It then picks the rows to save from the shared WorkerPools tables and builds
 * one GeneralImageLoader per frame. Next it runs each loader and hands that loader's result to a
 * FrameSaver on WorkerPools.imageExecutor, one frame at a time. done() passes each saved file and
 * its header keywords to a FrameDetailsUpdater and stops the owner's progress window.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

class NormalisedFramesSaveWorker extends SwingWorker<Object[], Void> {

    /**
     * Settings holder and progress window; saveFrames reads its fields throughout the run, and
     * done() sets its progressWindow to null, so the listener must not start a new run on the same
     * window afterwards.
     */
    final NormalisedLightsSaveListener owner;

    public NormalisedFramesSaveWorker(NormalisedLightsSaveListener owner) {
        this.owner = owner;
    }

    /**
     * Loads each selected, normalized light frame with its calibration,
     * registration and normalization settings applied and saves it as a FITS
     * file.
     *
     * @return per saved frame the saved file, its header keyword texts and
     * its header keyword values, or null
     */
    protected Object[] saveFrames() {
        // Cancels at once when owner.noLightsAvailable is false (the listener sets it true once a
        // selected light row exists) or when any selected light row lacked " NORM"; the listener
        // shows its warnings but still submits this worker, so this check is what stops the run.
        if (!owner.noLightsAvailable | !owner.allLightsNormalized) {
            cancel(true);
        }
        if (isCancelled()) {
            return null;
        }
        // Progress goes 1, 3, 5, then per frame up to 95, then 98 and 100; each call fires a
        // "progress" event that the owner forwards to its progress window.
        setProgress(Math.min(1, 100));
        // wait until normalization has been started
        while (!NormalizationPanel.stretchEnabled) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException interrupted) {
                return null;
            }
        }
        // wait until all running tasks have finished
        while (!WorkerPools.poolsReady | !(WorkerPools.activeTasks.get() == 0)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException interrupted) {
                return null;
            }
        }
        // normalization may have been cancelled, then saving is cancelled as well
        if (NormalizationPanel.clipEnabled) {
            ConsolePanel.writeLine("5) NORMALIZE: cancelling the saving of normalized frames because normalization was cancelled");
            cancel(true);
        }
        if (isCancelled()) {
            return null;
        }

        // verify the calibration masters
        CalibrationVerifyWorker verifyThread = new CalibrationVerifyWorker();
        // The verifier listens to its own property changes.
        verifyThread.addPropertyChangeListener(verifyThread);
        verifyThread.execute();
        // Leaves the loop only when the verifier has raised its verifying flag and the pools are
        // idle again; an interrupt just wakes the loop early, and cancellation of this worker is
        // checked on every 100 ms pass and cancels the verifier too.
        while (!(CalibrationVerifyWorker.verifying && WorkerPools.poolsReady && WorkerPools.activeTasks.get() == 0)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException interrupted) {
            }
            if (isCancelled()) {
                verifyThread.cancel(true);
                verifyThread = null;
                return null;
            }
        }
        // Stays false if get() fails, but every failure path also cancels this worker, so the
        // check below returns before the matcher could start on a failed verification.
        boolean calibrationAvailable = false;
        try {
            calibrationAvailable = (Boolean) verifyThread.get();
        } catch (InterruptedException e) {
            cancel(true);
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("VerifyCalibrationMasters"));
            cancel(true);
        } catch (CancellationException cancel) {
            cancel(true);
        }
        verifyThread.removePropertyChangeListener(verifyThread);
        verifyThread = null;
        if (isCancelled()) {
            return null;
        }
        // Masters are re-matched only when verification found them unusable; the matcher is waited
        // for in the same way as the verifier, and any failure from it cancels the whole save.
        if (!calibrationAvailable) {
            // start calibration matcher
            CalibrationMatcher matchCalibrator = new CalibrationMatcher();
            matchCalibrator.addPropertyChangeListener(matchCalibrator);
            matchCalibrator.execute();
            while (!(CalibrationMatcher.running && WorkerPools.poolsReady && WorkerPools.activeTasks.get() == 0)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                }
                if (isCancelled()) {
                    matchCalibrator.cancel(true);
                    matchCalibrator = null;
                    return null;
                }
            }
            try {
                matchCalibrator.get();
            } catch (InterruptedException e) {
                cancel(true);
            } catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, new String("ReMatchCalibrationMasters"));
                cancel(true);
            } catch (CancellationException cancel) {
                cancel(true);
            }
            matchCalibrator.removePropertyChangeListener(matchCalibrator);
            matchCalibrator = null;
            if (isCancelled()) {
                return null;
            }
        }

        // From here on the run is reported both in the progress window's console and in the shared
        // ConsolePanel log.
        owner.progressWindow.startTask();
        owner.progressWindow.sendConsoleMessage("writeLineToConsoleString", 0, 0, "5) NORMALIZE: start saving normalized frames...", null, 0, 0);
        ConsolePanel.writeLine("5) NORMALIZE: start saving normalized frames...");

        // let's see if there is any data to process
        Object[][] lightsTableCopy = MatrixOperations.copyObjects2D(WorkerPools.frameRows);
        // The scans below use the rows by the same index k across all three tables: frameRows
        // column 0 is the selection checkbox, column 1 the type text, column 2 the file; results
        // column 6 and registrationResults [k][0][4] are Boolean checks that must both be true.
        Object[][] framesTableCopy = MatrixOperations.copyObjects2D(WorkerPools.results);
        Object[][][] largeMatrixCopy = MatrixOperations.copyObjects3D(WorkerPools.registrationResults);
        // Normalization settings handed unchanged to every loader.
        Object[] programSettings = MatrixOperations.copyObjects(WorkerPools.normalizationRows);

        Object[][][] masterData = null;
        Object[][][] registrationMasterData = null; // copy for registration, only when registration is applied
        Object[][] selectedFrames; // the list of frames to be saved

        // Registration data is passed to the loaders only when registration is applied; otherwise
        // they get null together with a pyramid index.
        if (owner.applyRegistration) {

            registrationMasterData = MatrixOperations.copyObjects3D(WorkerPools.registrationResults);

        }

        // The first pass only counts matching rows so that selectedFrames can be sized exactly;
        // the second pass repeats the same four tests to fill it.
        int selectedCount = 0;

        // scan the lightsTable for selected frames
        for (int k = 0; k < lightsTableCopy.length; k++) {

            // A row qualifies only if its type text contains the first light type name, it is
            // selected, its results column 6 is true and its registration entry [k][0][4] is true;
            // a row of another type is skipped even if selected.
            if (((String) lightsTableCopy[k][1]).contains(TalbeVik.lightsTypeNames[0])) {

                if ((Boolean) lightsTableCopy[k][0]) {

                    // the frame is selected, let's see if all checkboxes are checked
                    if ((Boolean) framesTableCopy[k][6]) {
                        // now test the largeMatrix to see if the frame has
                        // been normalized
                        if ((Boolean) largeMatrixCopy[k][0][4]) {
                            // this frame is ready for saving
                            selectedCount++;

                            if (isCancelled()) {
                                return null;
                            }
                        }
                    }
                }
            }

        }

        // With no qualifying row the worker returns null without cancelling, so done() takes its
        // null branch and only submits the refresh-only FrameDetailsUpdater.
        if (selectedCount == 0) {
            return null;
        }

        if (owner.progressWindow.isCancelled()) {
            cancel(true);
        }
        if (isCancelled()) {
            return null;
        }
        setProgress(Math.min(3, 100));

        // Each selected row gets six columns: 0 type text, 1 frame file, 2 and 3 the doubles from
        // columns 3 and 4, 4 the text from column 12, 5 the text from column 16.
        selectedFrames = new Object[selectedCount][6];
        int selectedCounter = 0;

        for (int k = 0; k < lightsTableCopy.length; k++) {

            if (((String) lightsTableCopy[k][1]).contains(TalbeVik.lightsTypeNames[0])) {

                if ((Boolean) lightsTableCopy[k][0]) {

                    // the frame is selected, let's see if all checkboxes are checked
                    if ((Boolean) framesTableCopy[k][6]) {
                        // now test the largeMatrix to see if the frame has
                        // been normalized
                        if ((Boolean) largeMatrixCopy[k][0][4]) {
                            // this frame is ready for saving

                            // let's create a 6-column Object[][] with the selected frames
                            selectedFrames[selectedCounter][0] = (String) lightsTableCopy[k][1];
                            selectedFrames[selectedCounter][1] = (File) lightsTableCopy[k][2];
                            // The casts require columns 3 and 4 to hold Double and columns 12 and
                            // 16 to hold String, otherwise a ClassCastException ends the worker
                            // and done() reports an execution exception.
                            selectedFrames[selectedCounter][2] = ((Double) lightsTableCopy[k][3]).doubleValue();
                            selectedFrames[selectedCounter][3] = ((Double) lightsTableCopy[k][4]).doubleValue();
                            selectedFrames[selectedCounter][4] = (String) lightsTableCopy[k][12];
                            // Column 16 later becomes the loader's suffix argument.
                            selectedFrames[selectedCounter][5] = (String) lightsTableCopy[k][16];
                            selectedCounter++;

                            if (isCancelled()) {
                                return null;
                            }

                        }
                    }
                }
            }

        }

        // selectedCounter equals selectedCount here because both passes apply the same tests to
        // the same arrays.
        owner.progressWindow.sendConsoleMessage("writeLineToConsoleString", 0, 0, "5) NORMALIZE: " + selectedCounter + " normalized frames to save", null, 0, 0);
        ConsolePanel.writeLine("5) NORMALIZE: " + selectedCounter + " normalized frames to save");

        // this is our results structure which we return after looping through the selected frames
        Object[] allResults = null;

        // do a cancel check
        if (owner.progressWindow.isCancelled()) {
            cancel(true);
        }
        if (isCancelled()) {
            return null;
        }
        setProgress(Math.min(5, 100));

        // check that there are frames to save
        if (selectedFrames.length < 1) {
            String warningMessage = "Please supply more than 0 frames for saving";
            JOptionPane.showMessageDialog(TalbeVik.mainWindow, warningMessage, "No frames selected...", JOptionPane.WARNING_MESSAGE);
            setProgress(Math.min(10, 100));
        } else {

            // initialise the ImageLoaders
            ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames: creating image loaders...");
            owner.progressWindow.sendConsoleMessage("writeLineToConsoleString", 0, 0, "5) NORMALIZE: saving normalized frames: creating image loaders...", null, 0, 0);
            owner.progressWindow.postSubTask("5) NORMALIZE: saving normalized frames: creating image loaders...");
            // All loaders are built before any is run, so a cancellation during this phase stops
            // before any image is loaded or written.
            GeneralImageLoader[] loadImages
                    = new GeneralImageLoader[selectedFrames.length];

            // declare calibrator variables
            File biasFile;
            File darkFile;
            File scalingDarkFile;
            File flatFile;
            String biasCosmeticFilter;
            String cosmeticFilter;
            String scalingDarkCosmeticFilter;
            String flatCosmeticFilter;
            boolean isSuperbias;
            double[] mmm;

            Object[] calibrationFrame;

            boolean useBias;
            boolean useDark;
            boolean useDynamicDark;
            boolean useFlat;

            // Per frame, looks up its calibration masters, then builds its loader.
            for (int p = 0; p < selectedFrames.length; p++) {

                // do a cancel check
                if (owner.progressWindow.isCancelled()) {
                    cancel(true);
                }
                if (isCancelled()) {
                    return null;
                }
                // All calibration variables are reset for every frame so that masters found for
                // one frame never carry over to a later frame that has none.
                useFlat = false;
                flatFile = null;
                flatCosmeticFilter = null;
                useDark = false;
                isSuperbias = false;
                mmm = null;
                darkFile = null;
                cosmeticFilter = null;
                useDynamicDark = false;
                scalingDarkFile = null;
                scalingDarkCosmeticFilter = null;
                useBias = false;
                biasFile = null;
                biasCosmeticFilter = null;
                // look up the calibration masters for this frame
                calibrationFrame = LightFrameCalibrator.findCalibration((File) selectedFrames[p][1]);

                // A null lookup leaves every use flag false, so the frame is loaded without
                // calibration; each non-null slot turns on one master: 1 and 2 flat file and
                // filter, 3 and 4 dark file and filter with 9 the superbias flag and 10 an
                // optional double array, 5 and 6 scaling dark, 7 and 8 bias.
                if (calibrationFrame != null) {
                    if (calibrationFrame[1] != null) {
                        flatFile = (File) calibrationFrame[1];
                        flatCosmeticFilter = (String) calibrationFrame[2];
                        useFlat = true;
                    }
                    if (calibrationFrame[3] != null) {
                        darkFile = (File) calibrationFrame[3];
                        cosmeticFilter = (String) calibrationFrame[4];
                        // This unboxing throws if slot 9 is null while slot 3 is set, so the
                        // lookup must fill slot 9 whenever it returns a dark.
                        isSuperbias = (Boolean) calibrationFrame[9];
                        if (calibrationFrame[10] != null) {
                            mmm = (double[]) calibrationFrame[10];
                        }
                        useDark = true;
                    }
                    if (calibrationFrame[5] != null) {
                        scalingDarkFile = (File) calibrationFrame[5];
                        scalingDarkCosmeticFilter = (String) calibrationFrame[6];
                        useDynamicDark = true;
                    }
                    if (calibrationFrame[7] != null) {
                        biasFile = (File) calibrationFrame[7];
                        biasCosmeticFilter = (String) calibrationFrame[8];
                        useBias = true;
                    }

                }
                // Released so the lookup result is not held while later frames are processed.
                calibrationFrame = null;

                // do a cancel check
                if (owner.progressWindow.isCancelled()) {
                    cancel(true);
                }
                if (isCancelled()) {
                    return null;
                }

                String suffix;
                int pyramidIndex = 0;

                // Suffix for the loader, from column 16 of the frame's row.
                suffix = (String) selectedFrames[p][5];

                // find the frame's index in the master data
                for (int m = 0; m < largeMatrixCopy.length; m++) {

                    // Compares File references with ==, not paths, so only the same File object as
                    // in the frame table matches; with no match the index stays 0, and with
                    // several the last one wins.
                    if ((File) largeMatrixCopy[m][0][3] == (File) selectedFrames[p][1]) {
                        pyramidIndex = m;
                    }
                }

                // Most values come from the owner's fields captured when the save was started; the
                // registration data and pyramidIndex select the frame's registration entry, and
                // isSuperbias and mmm come from the dark master lookup above.
                loadImages[p] = new GeneralImageLoader(
                        suffix,
                        "linearImage",
                        false,
                        (File) selectedFrames[p][1], // the frame to load
                        owner.scaleFactorA,
                        owner.scaleFactorB,
                        owner.scaleFactorC,
                        owner.useCompositionMode,
                        owner.compositionMode,
                        owner.interpolationMethod,
                        owner.useFlag,
                        false,
                        useDark,
                        darkFile,
                        cosmeticFilter,
                        useBias,
                        biasFile,
                        biasCosmeticFilter,
                        useFlat,
                        flatFile,
                        flatCosmeticFilter,
                        useDynamicDark,
                        scalingDarkFile,
                        scalingDarkCosmeticFilter,
                        owner.applyRegistration,
                        registrationMasterData,
                        pyramidIndex,
                        programSettings,
                        owner.normalizeMethod,
                        owner.scaleMethod,
                        owner.neutralizeBackground,
                        owner.cancelledFlag,
                        owner.savingFlag,
                        owner.outputScale,
                        owner.scaleFactorD,
                        owner.projectionMethod,
                        true,
                        WorkerPools.calibrateFlag,
                        owner.compositionModeName,
                        owner.interpolationName,
                        owner.projection,
                        "getStackCompositionString",
                        false,
                        0.0d,
                        TalbeVik.lightsTypeNames[0],
                        isSuperbias,
                        mmm,
                        owner.normalizeFlag
                );

            }

            // now let's load and save the normalized frames
            ResamplingWorker.cachedComposition = null;

            // Second phase: each loader is run to completion and its result written before the
            // next frame starts, so at most one frame's image is held at a time.
            owner.progressWindow.sendConsoleMessage("writeLineToConsoleString", 0, 0, "5) NORMALIZE: saving normalized frames: loading and applying normalization parameters...", null, 0, 0);
            owner.progressWindow.postSubTask("5) NORMALIZE: saving normalized frames: loading and applying normalization parameters...");
            // loop through the selected frames
            allResults = new Object[selectedFrames.length * 3];
            // allResults holds three slots per frame, file at p*3, header texts at p*3+1, header
            // values at p*3+2, e.g. the third frame uses slots 6, 7 and 8; done() reads it in the
            // same layout.
            for (int p = 0; p < selectedFrames.length; p++) {
                // do a cancel check

                if (owner.progressWindow.isCancelled()) {
                    cancel(true);
                }
                if (isCancelled()) {
                    return null;
                }

                owner.progressWindow.sendConsoleMessage("writeLineToConsoleString", 0, 0, "5) NORMALIZE: saving normalized frames: frame " + (p + 1) + " of " + selectedFrames.length + " frames: " + (File) selectedFrames[p][1], null, 0, 0);
                ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames: frame " + (p + 1) + " of " + selectedFrames.length + " frames: " + (File) selectedFrames[p][1]);
                Object[] rescaledImageArray = null;
                // execute the image loader
                try {
                    // The loader is started and then polled every 100 ms so that a cancel from the
                    // progress window also cancels the running loader.
                    loadImages[p].execute();
                    while (!loadImages[p].isDone()) {
                        // do a cancel check
                        if (owner.progressWindow.isCancelled()) {
                            cancel(true);
                        }
                        if (isCancelled()) {
                            loadImages[p].cancel(true);
                            return null;
                        }
                        Thread.sleep(100);
                    }
                    // The loader result is an array read by fixed index: 17 scaling factor, 18
                    // level, 19 frame type, 20 file suffix, 42 crop mask values, 43 and 44 FITS
                    // header keyword texts and values.
                    rescaledImageArray = (Object[]) loadImages[p].get();

                    // Only for dark-scaled loads, the crop mask values (possibly null) are written
                    // into column 10 of the first frameEntries row whose column 0 path text equals
                    // the loaded file's path.
                    if (loadImages[p].isDarkScaled()) {

                        double[] cropMasksValues = null;
                        if (rescaledImageArray[42] != null) {
                            cropMasksValues = (double[]) rescaledImageArray[42];
                        }
                        File selected = loadImages[p].getFrameFile();
                        int searchLength = WorkerPools.frameEntries.length;
                        for (int m = 0; m < searchLength; m++) {
                            File currFile = (File) WorkerPools.frameEntries[m][0];
                            // Matches by path string, unlike the reference match used for
                            // pyramidIndex.
                            if (selected.toString().equals(currFile.toString())) {
                                WorkerPools.frameEntries[m][10] = cropMasksValues;
                                cropMasksValues = null;
                                currFile = null;
                                break;
                            } else {
                                currFile = null;
                            }
                        }
                        cropMasksValues = null;
                        selected = null;
                    }

                    // release the image loader
                    loadImages[p] = null;

                } catch (InterruptedException interrupted) {
                    // skip this frame and go on with the others
                    continue;
                } catch (ExecutionException e) {
                    // skip this frame and go on with the others
                    WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
                    continue;
                } catch (CancellationException cancelled) {
                    // A frame whose loading fails is skipped: its three result slots stay null,
                    // yet done() still creates an updater for it with a one-element file array
                    // holding null.
                    continue;
                }
                // The saved name is the source file name without its extension plus a marker, e.g.
                // "m31_001.fit" becomes "m31_001-reg-norm" with registration and "m31_001-norm"
                // without.
                String frameName = ImageFormatDetector.stripExtension(((File) selectedFrames[p][1]).getName());

                // prepare FITS file name
                String targetName;
                if (owner.applyRegistration) {
                    targetName = frameName + "-reg-norm";
                } else {
                    targetName = frameName + "-norm";
                }
                // The unboxing needs slots 17 and 18 to be non-null Double values.
                double scalingFactor = (Double) rescaledImageArray[17];
                String fileSuffix = (String) rescaledImageArray[20];
                String frameType = (String) rescaledImageArray[19];
                double sLevel = (Double) rescaledImageArray[18];
                String[] headerTexts = (String[]) rescaledImageArray[43];
                String[] headerValues = (String[]) rescaledImageArray[44];
                // Written as FITS with the fifth light type name as frame type, passing the whole
                // loader result and the header keyword texts and values so the saved file keeps
                // the loader's header.
                FrameSaver frameSaver = new FrameSaver(
                        "FITS",
                        0,
                        null,
                        null,
                        targetName,
                        false,
                        rescaledImageArray,
                        TalbeVik.lightsTypeNames[4],
                        "no",
                        "",
                        fileSuffix,
                        scalingFactor,
                        frameType,
                        sLevel,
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
                        null,
                        null,
                        (double[][]) null,
                        null,
                        headerTexts, // header keyword texts for the FITS file
                        headerValues // header keyword values for the FITS file
                );
                // The saver listens to its own property changes, as the verifier and matcher do.
                frameSaver.addPropertyChangeListener(frameSaver);
                // Submitted to the shared image executor instead of run directly, then polled
                // every 100 ms so cancellation can reach it.
                WorkerPools.imageExecutor.submit(frameSaver);

                while (!frameSaver.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException z) {
                    }
                    // do a cancel check

                    if (owner.progressWindow.isCancelled()) {
                        cancel(true);
                    }
                    if (isCancelled()) {
                        frameSaver.cancel(true);
                        frameSaver = null;
                        return null;
                    }
                }
                // Cleared before get() so a failed save leaves all three slots null rather than
                // partly filled.
                allResults[p * 3] = null;
                allResults[(p * 3) + 1] = null;
                allResults[(p * 3) + 2] = null;

                // The header arrays are stored only when get() returns normally.
                try {
                    allResults[p * 3] = frameSaver.get();
                    allResults[(p * 3) + 1] = headerTexts;
                    allResults[(p * 3) + 2] = headerValues;
                } catch (InterruptedException interrupted) {
                    ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames: frame " + (p + 1) + " of " + selectedFrames.length + " encountered an interruption...");
                    owner.progressWindow.sendConsoleMessage("writeLineToConsoleString", 0, 0, "5) NORMALIZE: saving normalized frames: frame " + (p + 1) + " of " + selectedFrames.length + " encountered an interruption...", null, 0, 0);
                    continue;
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));
                    ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames: frame " + (p + 1) + " of " + selectedFrames.length + " encountered an execution exception...");
                    owner.progressWindow.sendConsoleMessage("writeLineToConsoleString", 0, 0, "5) NORMALIZE: saving normalized frames: frame " + (p + 1) + " of " + selectedFrames.length + " encountered an execution exception...", null, 0, 0);
                    continue;
                } catch (CancellationException e) {
                    ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames: frame " + (p + 1) + " of " + selectedFrames.length + " was cancelled...");
                    owner.progressWindow.sendConsoleMessage("writeLineToConsoleString", 0, 0, "5) NORMALIZE: saving normalized frames: frame " + (p + 1) + " of " + selectedFrames.length + " was cancelled...", null, 0, 0);
                    // A cancelled saver cancels the whole run, which makes the check below return
                    // null; other save failures only skip the frame and leave its slots null.
                    cancel(true);

                }

                // done let's go
                frameSaver.clearResults();
                // Removed after clearResults so the saver holds neither its results nor its
                // listener once this frame is done.
                frameSaver.removePropertyChangeListener(frameSaver);
                frameSaver = null;

                if (isCancelled()) {
                    return null;
                }

                ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames: frame " + (p + 1) + " of " + selectedFrames.length + " was saved succesfully");
                owner.progressWindow.sendConsoleMessage("writeLineToConsoleString", 0, 0, "5) NORMALIZE: saving normalized frames: frame " + (p + 1) + " of " + selectedFrames.length + " was saved succesfully", null, 0, 0);
                rescaledImageArray = null;
                // free up the reference
                targetName = null;

                // do a cancel check
                if (isCancelled()) {
                    return null;
                }
                // Spreads 5 to 95 evenly across frames, e.g. with 4 frames the first gives 5 + 90
                // × 1/4 = 27.5, cast to 27, and the last gives 95.
                setProgress(Math.min((int) (5d + (90d * ((double) (p + 1) / (double) selectedFrames.length))), 100));
            }

            // A final cancel check after the last frame, so a cancel arriving during the last save
            // still yields a null result.
            if (owner.progressWindow.isCancelled()) {
                cancel(true);
            }
            if (isCancelled()) {
                return null;
            }
            // remove any remaining cached composition
            ResamplingWorker.cachedComposition = null;
        }

        // Reached with a null allResults only through the empty-selection branch above.
        setProgress(Math.min(98, 100));

        lightsTableCopy = null;
        framesTableCopy = null;
        largeMatrixCopy = null;
        registrationMasterData = null;
        programSettings = null;

        // The local copies are dropped before returning, so only allResults stays referenced by
        // the worker.
        setProgress(Math.min(100, 100));

        // return the list of saved light frame files
        return allResults;

    }

    /**
     * As a SwingWorker, this runs on the event dispatch thread after saveFrames ends, whether it
     * returned, threw or was cancelled.
     */
    @Override
    public void done() {
        Object[] resultSet = null;
        try {
            // A cancelled worker throws CancellationException here, so resultSet stays null and
            // the else branch below runs.
            resultSet = get();
            ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames finished successfully");
        } catch (InterruptedException e) {
            ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames encountered an interruption...");
            WorkerPools.failStep(new String("5) NORMALIZE : save normalized frames"));
        } catch (ExecutionException e) {
            ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames encountered an execution exception...");
            WorkerErrorDialog.showWorkerError(e, new String("SaveNormalisedLightsActionListener"));
            WorkerPools.failStep(new String("5) NORMALIZE : save normalized frames"));
        } catch (CancellationException e) {
            ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames was cancelled...");
            WorkerPools.failStep(new String("5) NORMALIZE : save normalized frames"));
        }

        // clear the cached composition
        ResamplingWorker.cachedComposition = null;

        // The window is stopped and released before the updaters are submitted; any later progress
        // event would find progressWindow null in the owner.
        owner.progressWindow.stop();
        owner.progressWindow = null;

        // A non-null result has a length that is a multiple of three.
        if (resultSet != null) {
            // Number of frames, e.g. 12 slots give 4 frames.
            int resultCounter = resultSet.length / 3;
            File[] iteratedSaved;
            String[] headerTexts;
            String[] headerValues;
            boolean refreshLights;
            for (int counter = 0; counter < resultCounter; counter++) {
                iteratedSaved = new File[1];
                // The file slot is null for a frame that failed to load or save, and the updater
                // then gets an array holding a single null.
                if (resultSet[counter * 3] != null) {
                    iteratedSaved[0] = (File) resultSet[counter * 3];
                }
                headerTexts = null;
                if (resultSet[(counter * 3) + 1] != null) {
                    headerTexts = (String[]) resultSet[(counter * 3) + 1];
                }
                headerValues = null;
                if (resultSet[(counter * 3) + 2] != null) {
                    headerValues = (String[]) resultSet[(counter * 3) + 2];
                }

                refreshLights = false;
                // Only the last frame's updater is asked to refresh, so the refresh runs once per
                // batch, e.g. for counter 3 of 4.
                if (counter == resultCounter - 1) {
                    refreshLights = true;
                }
                // Each saved file goes to its own updater, typed with the fifth light type name
                // and carrying the header keyword texts and values saved with it.
                FrameDetailsUpdater frameSizeAnalyser = new FrameDetailsUpdater(
                        false,
                        iteratedSaved, // the saved normalized frame
                        TalbeVik.lightsTypeNames[4],
                        owner.hasLights,
                        false,
                        false,
                        true,
                        // refresh only for the last normalized frame saved
                        refreshLights,
                        headerTexts,
                        headerValues
                );
                frameSizeAnalyser.addPropertyChangeListener(frameSizeAnalyser);
                WorkerPools.frameDetailsExecutor.submit(frameSizeAnalyser);
                frameSizeAnalyser = null;
                iteratedSaved = null;
                headerTexts = null;
            }
            resultSet = null;
        } else {

            // With no result (cancelled, failed or nothing to save) a single updater with no files
            // is still submitted with the refresh flag set.
            FrameDetailsUpdater frameSizeAnalyser = new FrameDetailsUpdater(
                    false,
                    null,
                    null,
                    owner.hasLights,
                    false,
                    false,
                    true,
                    true,
                    null,
                    null
            );
            frameSizeAnalyser.addPropertyChangeListener(frameSizeAnalyser);
            WorkerPools.frameDetailsExecutor.submit(frameSizeAnalyser);

        }
        System.gc();
    }

    /**
     * Runs on the executor's thread; all the work is in saveFrames so that a null return covers
     * every early exit.
     */
    @Override
    protected Object[] doInBackground() {
        return saveFrames();
    }

}
