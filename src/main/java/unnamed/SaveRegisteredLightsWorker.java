package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * This class extends Swing Worker to save the selected, enabled and registered light frames from the frame selector.
 * Calibration masters are verified (and re-matched when needed) first. For every frame the calibration files are
 *  looked up, the frame is loaded with its registration applied and then saved as a registered FITS frame.
 * The saving is done in the doInBackground() method, while the frame details are updated in done().
 */
class SaveRegisteredLightsWorker extends SwingWorker{

    /**
     * panel that started this worker and holds its settings
     */
    final RegisterSavePanel parent;

    /**
     * Create a save worker instance; constructor
     * @param t the panel that started this worker
     */
    public SaveRegisteredLightsWorker(RegisterSavePanel t) {
        parent = t;
    }

    /**
     * Runs on the worker thread. It returns null when cancelled, when no frame qualifies or on an
     * early stop. Otherwise it returns an array with three entries per frame: the saved result,
     * the index keys and the filter keys.
     */
    protected Object[] saveRegisteredFrames() {
        // only proceed when lights are present and registered
        if (!parent.hasLights | !parent.allLightsRegistered) cancel(true);
        if (isCancelled()) return null;
        // Math.min(x, 100) keeps every progress value within the 0..100 range that setProgress
        // accepts; here it always yields x.
        setProgress(Math.min(1, 100));

        // wait for the preceding step to end
        while (!RegistrationPanel.skipSameCamera){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return null;
            }
        }
        // Both conditions must hold before going on: the pools report ready and no task is
        // pending.
        while (!WorkerPools.ready || WorkerPools.pendingCount.get()!=0){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return null;
            }
        }

        // stop when registration was cancelled
        if (RegistrationPanel.skipScaleStop) {
            ConsolePanel.writeLine("4) REGISTER: cancelling the saving of registered frames because registration was cancelled");
            cancel(true);
        }
        if (isCancelled()) return null;

        // verify matching masters
        CalibrationVerifyWorker verifier = new CalibrationVerifyWorker();
        verifier.addPropertyChangeListener(verifier);
        verifier.execute();
        // check when done
        while (!CalibrationVerifyWorker.verifying || !WorkerPools.ready || WorkerPools.pendingCount.get()!=0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignore) {}
            if (isCancelled()) {
                verifier.cancel(true);
                // A cancel ends the worker with null, so get() below never sees a null verifier.
                verifier = null;
                return null;
            }
        }

        // process execution result to ensure everything is complete
        boolean mastersValid = false;
        try {
            // get() blocks until the verifier finishes. Any failure leaves mastersValid false and
            // cancels this worker.
            mastersValid = (boolean) verifier.get();
        } catch (InterruptedException e) {
            cancel(true);
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("VerifyCalibrationMasters"));
            cancel(true);
        } catch (CancellationException e) {
            cancel(true);
        }
        // remove the listener and clean up
        verifier.removePropertyChangeListener(verifier);
        verifier = null;
        if (isCancelled()) return null;

        // if masters are not verified to be ok, remake the masters
        if (!mastersValid){
            // This runs only when the masters failed verification. The matcher rebuilds them
            // before any frame is loaded, so the loaders below pick up the new files.
            CalibrationMatcher matcher = new CalibrationMatcher();
            matcher.addPropertyChangeListener(matcher);
            matcher.execute();
            // sleep in time slices until done
            while (!CalibrationMatcher.running || !WorkerPools.ready || WorkerPools.pendingCount.get()!=0){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignore) {}
                if (isCancelled()) {
                    matcher.cancel(true);
                    matcher = null;
                    return null;
                }
            }
            // get calibration matcher results
            try {
                matcher.get();
            } catch (InterruptedException e) {
                cancel(true);
            } catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, new String("ReMatchCalibrationMasters"));
                cancel(true);
            } catch (CancellationException e) {
                cancel(true);
            }
            // remove the listener and clean up
            matcher.removePropertyChangeListener(matcher);
            matcher = null;
            if (isCancelled()) return null;
        }
        // masters are now ok

        // now save registered frames

        // reset progress monitor
        parent.progressMonitor.reset();

        // console feedback
        parent.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, "4) REGISTER: start saving registered frames...",null, 0, 0);
        // The message is written twice: once through the progress monitor and once directly to the
        // console panel.
        ConsolePanel.writeLine("4) REGISTER: start saving registered frames...");

        // get frame properties
        // copy of the frame table
        Object[][] tempTable = MatrixOperations.copyObjects2D(WorkerPools.frameRows);

        // copy of the flag table
        Object[][] tempFlagTable = MatrixOperations.copyObjects2D(WorkerPools.results);

        // copy of the registration cube table
        Object[][][] tempRegTable = MatrixOperations.copyObjects3D(WorkerPools.registrationResults);

        // frame count to copy
        int frameCount = 0;
        // First pass: count the qualifying frames so the parameter table can be sized exactly. The
        // condition must stay identical to the one in the second pass, or rows go unfilled or
        // overflow the table.
        for (int k = 0; k < tempTable.length; k++) {
            // only selected, non disabled and registered frames to be saved
            if ((((String) tempTable[k][1]).contains(TalbeVik.filterTokens[0])) && ((boolean) tempTable[k][0]) // not calibration frame and selected
                    && ((boolean) tempFlagTable[k][6]) // not disabled
                    && ((boolean)tempRegTable[k][0][4]) // registered reference
            ) {
                frameCount++;
                if (isCancelled()) return null;
            }
        }
        // When nothing qualifies, null reaches done(), which then refreshes the details with a
        // null file list.
        if (frameCount==0) return null;

        // check for cancel button clicked
        if (parent.progressMonitor.isStopRequested()) cancel(true);
        if (isCancelled()) return null;
        setProgress(Math.min(3, 100));

        // console feedback
        parent.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, "4) REGISTER: " +  frameCount  + " registered frames to save",null, 0, 0);

        // image parameter object array
        // fileName/fileRef/fileExposure/fileTemp/frameNumber/fileTimeStamp
        Object[][] imageParamsTable = new Object[frameCount][6];
        // loop over all files in the fileTable for initial casting
        int frameCounter = 0;
        // Second pass: copy the six parameters of each qualifying row, in table order, into slots
        // 0..frameCount-1.
        for (int k=0; k<tempTable.length; k++){
            // non calibration frames are selected in table, not disabled and are registered
            if ((((String) tempTable[k][1]).contains(TalbeVik.filterTokens[0])) && ((boolean) tempTable[k][0]) // not calibration frame and selected
                    && ((boolean) tempFlagTable[k][6]) // not disabled
                    && ((boolean)tempRegTable[k][0][4]) // registered
                ){
                // file name
                imageParamsTable[frameCounter][0] = (String) tempTable[k][1];
                // file reference
                imageParamsTable[frameCounter][1] = (File) tempTable[k][2];
                // file exposure time
                imageParamsTable[frameCounter][2] = (double) tempTable[k][3];
                // file temperature
                imageParamsTable[frameCounter][3] = (double) tempTable[k][4];
                // frame number
                imageParamsTable[frameCounter][4] = (String) tempTable[k][12];
                // frame time stamp
                imageParamsTable[frameCounter][5] = (String) tempTable[k][16];
                frameCounter = frameCounter + 1;
                // check for cancel button clicked
                if (isCancelled()) return null;
            }
        }
        // outputs
        Object[] finalOutput = null;

        // check for cancel button clicked
        if (parent.progressMonitor.isStopRequested()) cancel(true);
        if (isCancelled()) return null;
        setProgress(Math.min(5, 100));

        // RUN THE OUTPUT LOOP
        if (imageParamsTable.length<1) {
            // display pop-up
            JOptionPane.showMessageDialog(TalbeVik.mainWindow,
                    "Please supply more than 0 frames for saving",
                    "No frames selected...", JOptionPane.WARNING_MESSAGE);
            // This branch cannot run, because frameCount 0 already returned above.
            setProgress(Math.min(10, 100));
        } else {
            // frames are present: process

            // register loaders holder
            GeneralImageLoader[] registeringLoaders;

            // create the loaders first
            parent.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,"4) REGISTER: saving registered frames: creating image loaders...",  null, 0, 0);
            parent.progressMonitor.writeLineAndMark("4) REGISTER: saving registered frames: creating image loaders...");

            // create the array of loaders that will load the frames
            registeringLoaders = new GeneralImageLoader[imageParamsTable.length];

            // create the loaders for all frame files
            for (int k=0; k<imageParamsTable.length; k++) {
                // check for cancel button clicked
                if (parent.progressMonitor.isStopRequested()) cancel(true);
                if (isCancelled()) return null;

                // prepare loading, get calibration frames for this output frame
                boolean hasDark = false;
                File darkFile = null;
                String darkName = null;
                boolean hasFlat = false;
                boolean noDark = false;
                double[] ARCoeffs = null;
                File flatFile = null;
                String flatName = null;
                boolean hasBias = false;
                File biasFile = null;
                String biasName = null;
                boolean hasFlatDark = false;
                File flatDarkFile = null;
                String flatDarkName = null;

                // get calibration frames
                Object[] calibrationFrames = LightFrameCalibrator.findCalibration((File) imageParamsTable[k][1]);
                if (calibrationFrames != null) {
                    // dark frame: index 1 = dark
                    if (calibrationFrames[1] != null) {
                        darkFile = (File) calibrationFrames[1];
                        darkName = (String) calibrationFrames[2];
                        hasDark = true;
                    }
                    // flat frame: index 3 = flat
                    if (calibrationFrames[3] != null) {
                        flatFile = (File) calibrationFrames[3];
                        flatName = (String) calibrationFrames[4];
                        noDark = (boolean)calibrationFrames[9];
                        if (calibrationFrames[10]!=null) ARCoeffs = (double[])calibrationFrames[10];
                        hasFlat = true;
                    }
                    // bias frame: index 5 = bias
                    if (calibrationFrames[5] != null) {
                        biasFile = (File) calibrationFrames[5];
                        biasName = (String) calibrationFrames[6];
                        hasBias = true;
                    }
                    // flat darkFrame: index 7
                    if (calibrationFrames[7] != null){
                        flatDarkFile = (File) calibrationFrames[7];
                        flatDarkName = (String) calibrationFrames[8];
                        hasFlatDark = true;
                    }
                }
                // nullify temporary
                calibrationFrames = null;

                // check for cancel button clicked
                if (parent.progressMonitor.isStopRequested()) cancel(true);
                if (isCancelled()) return null;

                // processing stage passed to the loader
                String processStage = (String)imageParamsTable[k][5];
                // find file index in the registration cube table
                int cubeTableIndex = 0;
                // The match uses reference equality (==) on File objects. It works only if both
                // tables hold the same File instance. With no match the index stays 0, and with
                // duplicates the last match wins.
                for (int cubeRow=0; cubeRow<tempRegTable.length; cubeRow++) {
                    if (((File)tempRegTable[cubeRow][0][3])==(File)imageParamsTable[k][1]) cubeTableIndex = cubeRow;
                }
                registeringLoaders[k]=new GeneralImageLoader(processStage,"linearImage",false,(File)imageParamsTable[k][1],parent.kappaLow, parent.kappaHigh, parent.kappaSigma, parent.useMedian, parent.filterName, parent.stackingMethod, parent.useDebayer, false,
                        hasFlat, flatFile, flatName, hasFlatDark, flatDarkFile, flatDarkName, hasDark, darkFile, darkName, hasBias, biasFile, biasName, true,
                        tempRegTable, cubeTableIndex, parent.selectedFrames, parent.stackingMode,
                        parent.outputSource, parent.useBias,
                        parent.registerOnly, parent.done,
                        parent.scale,
                        parent.gain, parent.outputPath,
                        true, WorkerPools.sharedCache, parent.compositionMode, parent.interpolationMethod, parent.projection, "getStackCompositionString", false, 0.0,
                        TalbeVik.filterTokens[0], noDark, ARCoeffs, parent.useFlat
                );
                // cleanup
                calibrationFrames = null;
            }
            // clear the cached composition
            ResamplingWorker.cachedComposition = null;
            // now initialize the output array
            finalOutput = new Object[registeringLoaders.length*3];

            // console message
            parent.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,"4) REGISTER: saving registered frames: loading and applying registration parameters...",  null, 0, 0);
            parent.progressMonitor.writeLineAndMark("4) REGISTER: saving registered frames: loading and applying registration parameters...");

            // saving frame outputs
            Object[] registeringFrame;
            String baseName;
            String outputName;
            double saveExposure;
            String saveTelescopeName;
            String saveObserverName;
            double saveGain;
            String[] indexKeys;
            String[] filterKeys;

            // LOOP over all loaders to get registered raw frames
            for (int k=0; k<registeringLoaders.length; k++) {
                // check for cancel button clicked
                if (parent.progressMonitor.isStopRequested()) cancel(true);
                if (isCancelled()) return null;

                // console feedback
                parent.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,"4) REGISTER: saving registered frames: frame " + (k + 1) + " of " + registeringLoaders.length + " frames: " + imageParamsTable[k][1],  null, 0, 0);
                ConsolePanel.writeLine("4) REGISTER: saving registered frames: frame " + (k + 1) + " of " + registeringLoaders.length + " frames: " + imageParamsTable[k][1]);
                // output as part of final output
                registeringFrame=null;
                // Each loader runs on the calling thread via execute() and is polled every 100 ms.
                // An interrupted sleep exits through the catch below and skips the frame.
                try {
                    // execute loading
                    registeringLoaders[k].execute();
                    while (!registeringLoaders[k].isDone()) {
                        // check for cancel button clicked
                        if (parent.progressMonitor.isStopRequested()) cancel(true);
                        // also check for cancel of the worker pane
                        if (isCancelled()) {
                            registeringLoaders[k].cancel(true);
                            return null;
                        }
                        Thread.sleep(100);
                    }
                    registeringFrame = (Object[]) registeringLoaders[k].get();
                    // save background value if requested, to same file table and column
                    if (registeringLoaders[k].isDarkScaled()){
                        // the used background value
                        double[] bkgValues = null;
                        // Slot 42 holds background values and may be null. In that case null is
                        // stored in the file table as well.
                        if (registeringFrame[42]!=null) bkgValues = (double[])registeringFrame[42];
                        // loop over fileTable to find matching file reference
                        File refFile = registeringLoaders[k].getFrameFile();
                        int fileRows = WorkerPools.frameTable.length;
                        for (int row=0; row<fileRows; row++) {
                            // check if referencing the same file
                            File fileReference = (File)WorkerPools.frameTable[row][0];
                            // The match compares path strings, not object identity. Only the first
                            // matching row is updated.
                            if (refFile.toString().equals(fileReference.toString())) {
                                // store the newly calculated background values
                                // column 10 for background values as double array
                                WorkerPools.frameTable[row][10] = bkgValues;
                                // nullify
                                bkgValues = null;
                                refFile = null;
                                fileReference = null;
                                break;
                            }
                            // nullify
                            fileReference = null;
                        }
                        // nullify
                        bkgValues = null;
                        refFile = null;
                    }
                    // destroy instance to free memory
                    registeringLoaders[k] = null;
                } catch (InterruptedException  e) {
                    // registeringLoader has encountered an interruption: skip this frame
                    continue;
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
                    continue;
                } catch (CancellationException e) {
                    // registeringLoader has been cancelled from the thread
                    continue;
                }

                // OUTPUT FRAME NAME
                baseName = ImageFormatDetector.stripExtension(((File)imageParamsTable[k][1]).getName());
                // Example: "M31_001.fits" becomes "M31_001-reg".
                outputName = baseName + "-reg";

                // GET FILE HEADER DATA
                // register the output metadata values for use with output
                saveExposure = (double) registeringFrame[17];
                saveTelescopeName = (String) registeringFrame[20];
                saveObserverName = (String) registeringFrame[19];
                saveGain = (double) registeringFrame[18];
                indexKeys = (String[]) registeringFrame[43];
                filterKeys = (String[]) registeringFrame[44];

                // start saving the registered frame as FITS
                FrameSaver savingFrame = new FrameSaver("FITS",0,
                        null,null,outputName,
                        false,registeringFrame, TalbeVik.filterTokens[4],"no",
                        "",saveTelescopeName,saveExposure,saveObserverName,saveGain,
                        null, null, null, null, null,
                        null, false, true, null, null, null, null, null, null, indexKeys, filterKeys);
                // execute background worker
                savingFrame.addPropertyChangeListener(savingFrame);
                // run in the save executor
                WorkerPools.saveExecutor.submit(savingFrame);
                // The save runs on the shared save executor, so saves queue behind other work
                // there. This thread polls until it is done.
                while (!savingFrame.isDone()){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignore) {}
                    // check for cancel button clicked
                    if (parent.progressMonitor.isStopRequested()) cancel(true);
                    // cancel the saver when this worker is cancelled
                    if (isCancelled()) {
                        savingFrame.cancel(true);
                        return null;
                    }
                }
                try {
                    // Index keys and filter keys are stored only if get() succeeds.
                    finalOutput[k*3] = savingFrame.get();
                    finalOutput[k*3 + 1] = indexKeys;
                    finalOutput[k*3 + 2] = filterKeys;
                } catch (InterruptedException  e) {
                    // savingFrame has encountered an interruption
                    ConsolePanel.writeLine("4) REGISTER: saving registered frames: frame " + (k + 1) + " of " + registeringLoaders.length + " encountered an interruption...");
                    parent.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,"4) REGISTER: saving registered frames: frame " + (k + 1) + " of " + registeringLoaders.length + " encountered an interruption...",  null, 0, 0);
                    // After an interrupted or failed save the code skips cleanup and the success
                    // message but continues with the next frame.
                    continue;
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));
                    ConsolePanel.writeLine("4) REGISTER: saving registered frames: frame " + (k + 1) + " of " + registeringLoaders.length + " encountered an execution exception...");
                    parent.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,"4) REGISTER: saving registered frames: frame " + (k + 1) + " of " + registeringLoaders.length + " encountered an execution exception...",  null, 0, 0);
                    continue;
                } catch (CancellationException e) {
                    // savingFrame has been cancelled from the thread
                    ConsolePanel.writeLine("4) REGISTER: saving registered frames: frame " + (k + 1) + " of " + registeringLoaders.length + " was cancelled...");
                    parent.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,"4) REGISTER: saving registered frames: frame " + (k + 1) + " of " + registeringLoaders.length + " was cancelled...",  null, 0, 0);
                    // cancel task
                    cancel(true);
                }
                // kill worker
                savingFrame.clearResults();
                savingFrame.removePropertyChangeListener(savingFrame);
                savingFrame = null;

                // check for cancel button clicked
                if (isCancelled()) return null;

                // feedback to display
                ConsolePanel.writeLine( "4) REGISTER: saving registered frames: frame " + (k + 1) + " of " + registeringLoaders.length + " was saved succesfully");
                // console feedback
                parent.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,"4) REGISTER: saving registered frames: frame " + (k + 1) + " of " + registeringLoaders.length + " was saved succesfully",  null, 0, 0);

                // nullify
                baseName = null;
                outputName = null;

                // restore after present output is saved
                registeringFrame = null;

                // check for cancel button clicked
                if (isCancelled()) {
                    return null;
                }

                // Maps frames onto the 5..95 range. Example: frame 2 of 4 gives 5 + 90 × 0.5 = 50.
                setProgress(Math.min((int) (5+90*((k + 1) / (double) registeringLoaders.length)),100));
            }

            // check for cancel button clicked during loops
            if (parent.progressMonitor.isStopRequested()) cancel(true);
            // or if cancel() was invoked elsewhere
            if (isCancelled()) {
                return null;
            }

            // clear the cached composition
            ResamplingWorker.cachedComposition = null;
        }

        // done:
        setProgress(Math.min(98, 100));

        // cleanup
        tempTable = null;
        tempFlagTable = null;
        tempRegTable = null;

        // done
        setProgress(Math.min(100, 100));
        return finalOutput;
    }

    // done method executed in the event dispatching thread
    @Override
    public void done() {

        // get results data
        Object[] finalOutput = null;
        // Runs on the event dispatch thread. get() rethrows how the background run ended; a
        // cancelled run lands in CancellationException and leaves finalOutput null.
        try {
            // get output from instance of SaveWorker
            finalOutput = (Object[]) get();
            // console feedback
            ConsolePanel.writeLine("4) REGISTER: saving registered frames finished successfully");
        } catch (InterruptedException ignore) {
            ConsolePanel.writeLine("4) REGISTER: saving registered frames encountered an interruption...");
            // add to failed worker
            WorkerPools.reportFailure(new String("4) REGISTER: save registered frames"));
        } catch (ExecutionException e) {
            // console feedback
            ConsolePanel.writeLine("4) REGISTER: saving registered frames encountered an execution exception...");
            WorkerErrorDialog.showWorkerError(e, new String("SaveRegisteredLightsActionListener"));
            // add to failed worker
            WorkerPools.reportFailure(new String("4) REGISTER: save registered frames"));
        } catch (CancellationException ignore) {
            ConsolePanel.writeLine("4) REGISTER: saving registered frames was cancelled...");
            WorkerPools.reportFailure(new String("4) REGISTER: save registered frames"));
        }

        // clear the cached composition
        ResamplingWorker.cachedComposition = null;

        // close the progress monitor
        parent.progressMonitor.finish();
        // The monitor is released here, so this worker must not run a second time with the same
        // parent.
        parent.progressMonitor = null;

        // One updater per saved frame. Slots left null by failed frames yield a single-element
        // array holding null. Only the last updater is flagged as last.
        if (finalOutput!=null) {
            // update the frame details from a worker per saved frame
            // three entries per frame: file, index keys and filter keys
            int frameCount = finalOutput.length/3;
            // update all frames in the listings
            for (int i=0; i<frameCount; i++){
                // now create array of one frame to process
                File[] frameToProcess = new File[1];
                if (finalOutput[i*3]!=null) frameToProcess[0] = (File)finalOutput[i*3];
                // index keys and filter names as string arrays
                String[] indexKeys = null;
                if (finalOutput[i*3 + 1]!=null) indexKeys = (String[])finalOutput[i*3 + 1];
                String[] filterKeys = null;
                if (finalOutput[i*3 + 2]!=null) filterKeys = (String[])finalOutput[i*3 + 2];

                // flag the last frame
                boolean isLastFrame = false;
                if (i==frameCount-1) isLastFrame = true;

                FrameDetailsUpdater framesDetailsToHelper = new FrameDetailsUpdater(
                        false, frameToProcess, TalbeVik.filterTokens[4], parent.saveSucceeded, false, false, true,
                        isLastFrame, indexKeys, filterKeys);
                framesDetailsToHelper.addPropertyChangeListener(framesDetailsToHelper);
                WorkerPools.notifyExecutor.submit(framesDetailsToHelper);
                // do not wait for executor to finish
                framesDetailsToHelper = null;
            }
        } else {
            // worker is null or cancelled
            // update frame details editor tables from a worker with null file list
            FrameDetailsUpdater framesDetailsToHelper = new FrameDetailsUpdater(
                    false, null, null, parent.saveSucceeded, false, false, true, true, null, null);
            framesDetailsToHelper.addPropertyChangeListener(framesDetailsToHelper);
            WorkerPools.notifyExecutor.submit(framesDetailsToHelper);
            // do not wait for executor to finish
            framesDetailsToHelper = null;
        }

        // nullify
        finalOutput = null;

        // cleanup
        System.gc();
    }

    // doInBackground is executed in a separate thread by Swing
    @Override
    protected Object doInBackground() {
        return this.saveRegisteredFrames();
    }
}
