/*
 * Rotates, resizes and flips either a list of image files or one in-memory frame, saves each
 * result, then queues frame-table updates. The constructor runs before the worker starts: it
 * stores the slider values, detaches the frame selection listener and clears the selected row,
 * sets the busy flag and shows a view. doInBackground asks for confirmation and parameters, then
 * for each source runs a RotatedImageLoader and a FrameSaver in turn, polling each until done, and
 * packs three result slots per frame. done() closes any open progress dialog, clears the busy
 * flags and re-attaches the listener. It then submits one FrameDetailsUpdater per saved frame, or
 * a single refresh updater when there is no result, so each constructed worker must be run to
 * completion for the listener to come back.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

// Rotate and resize worker
//
class RotateResizerWorker extends SwingWorker<Object[],Void> {

    // Instance variables
    private File sourceFiles[];
    /**
     * Exactly one of sourceFiles or sourceData is expected to be non-null; rotateAndSaveFrames
     * returns null when both are set or both are null.
     */
    private Object sourceData[];
    private ProgressDialog progressDialog;
    /**
     * The action is handed to the parameter panel and to each RotatedImageLoader; done() reads its
     * workingDirReady flag and clears its selectedFrames.
     */
    final BatchRotateAction rotateAction;

    // Constructor
    RotateResizerWorker(BatchRotateAction action, File[] files, Object[] frameData) {
        rotateAction = action;

        // Save file list or frame array
        this.sourceFiles = files;
        this.sourceData = frameData;

        // Save current slider values
        TalbeVik.savedAngle = TalbeVik.angleSlider.getValue();
        TalbeVik.savedResize = TalbeVik.resizeSlider.getValue();

        // Disable frame selection listener
        WorkerPools.frameSelectionModel.removeListSelectionListener(WorkerPools.frameSelectionListener);
        // getSelectedRow returns -1 when no row is selected, which is why the clear below is
        // guarded.
        int selected = WorkerPools.frameTableView.getSelectedRow();

        // Clear the selected file row
        if (selected != -1) {
            WorkerPools.frameTableView.removeRowSelectionInterval(selected, selected);
        }

        // Enable rotation mode
        WorkerPools.rotationBusy = true;

        // Show the matching view
        if (TalbeVik.sourceSelected && TalbeVik.batchSelected &&
                TalbeVik.framesSelected) {
            // The rotate view is shown only when the source, batch and frames flags are all set;
            // any other mix falls back to the default view.
            WorkerPools.rotateView.show();
        } else {
            WorkerPools.defaultView.show();
        }

        PreviewStretchWorker.scheduleUpdate(false);
    }

    // Rotate image(s) and save file(s) to working folder
    protected Object[] rotateAndSaveFrames() {

        // Verify image files to rotate
        Object[] rotatePrams = null;
        // The file path needs the user to confirm the file list, while the frame-data path
        // proceeds without a prompt; when process stays false, rotatePrams stays null.
        boolean process = false;
        // With both sources null or both set, neither branch matches, so the method returns null
        // and done() submits only a plain table refresh.
        if (sourceFiles != null && sourceData == null) {
            FileConfirmPanel filePanel = new FileConfirmPanel(sourceFiles, "rotateResizeModeString");
            process = filePanel.isConfirmed();
            filePanel = null;
        } else if (sourceFiles == null && sourceData != null) {
            process = true;
        }
        if (process) {

            // Get file(s) rotation/resize parameters
            RotateResizePanel paramsPanel;
            if (sourceFiles != null) {
                // Only the first file is shown to the parameter panel, and the angle, direction,
                // factor, algorithm and flips chosen there are applied to every file in the list.
                paramsPanel = new RotateResizePanel(rotateAction, sourceFiles[0], null);
            } else {
                paramsPanel = new RotateResizePanel(rotateAction, null, sourceData);
            }
            // All values are read even if the dialog was not accepted; they are only used when
            // accept is true.
            boolean accept = paramsPanel.isAccepted();
            int angle = paramsPanel.getAngle();
            String direction = paramsPanel.getDirection();
            float resize = paramsPanel.getResizeFactor();
            String interpolate = paramsPanel.getAlgorithm();
            boolean nuos = paramsPanel.isNuos();
            boolean flipX = paramsPanel.isFlipX();
            boolean flipY = paramsPanel.isFlipY();
            paramsPanel = null;

            // Process selected file(s)
            if (accept) {

                // Process selected files
                if (sourceFiles != null & sourceData == null) {

                    // Create array to save rotated frame(s)
                    rotatePrams = new Object[sourceFiles.length*3];

                    // Initialize image format/quality variables
                    String colorSpaceString = null;
                    // The format, quality, ICC profile and TIFF settings start empty for the first
                    // saver; after the first frame is saved, its chosen values are carried into
                    // the constructor of every later FrameSaver.
                    int outputQuality = 0;
                    String iccFileName = null;
                    String tiffCompression = null;

                    // Rotate/resize selected file(s)
                    for (int i = 0; i < sourceFiles.length; i++) {

                        // Show progress bar
                        progressDialog = new ProgressDialog(
                                "Please wait, creating rotated/resized frame " + (i + 1), TalbeVik.progressIcon);

                        // Rotate frame
                        RotatedImageLoader imageLoader = new RotatedImageLoader(rotateAction, sourceFiles[i], null,
                                false, angle, direction, resize, interpolate, flipX, flipY);
                        // The loader is built with its progress flag false, so it returns the
                        // transformed data instead of displaying it, and this loop retrieves it.
                        imageLoader.execute();

                        // Wait for image load to complete
                        while (!imageLoader.isDone()) {
                            try {
                                // Polls until the loader finishes; an interrupt during the wait
                                // ends the method with null.
                                Thread.sleep(100L);	// Check every 100 ms
                            } catch (InterruptedException e) {
                                return null;
                            }
                        }

                        // Retrieve image loader result
                        Object imageData[] = null;
                        try {
                            // get() does not block here because isDone() was already true. Any
                            // failure returns null with the progress dialog still open, and done()
                            // closes it.
                            imageData = imageLoader.get();
                        } catch (InterruptedException e) {
                            return null;
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("RotatedAndResizedImageLoader"));
                            return null;
                        } catch (CancellationException e) {
                            return null;
                        }
                        imageLoader = null;

                        // Create unique file name
                        String fileName = null;
                        // Slot 16 of the loader result holds the source File; its name without
                        // extension is the base of the output name.
                        String origPath = ((File)imageData[16]).getName();
                        fileName = ImageFormatDetector.stripExtension(origPath);
                        String degrees = Integer.toString(angle);
                        String factor = Float.toString(resize);
                        String turnCode;
                        // Any direction string other than exactly "clockwise" is coded as CCW.
                        if (direction.equals("clockwise")) {
                            turnCode = "CW";
                        } else {
                            turnCode = "CCW";
                        }
                        String interpCode = null;
                        // The label list searched depends on nuos; if no label equals the chosen
                        // algorithm, interpCode stays null and string concatenation writes "null"
                        // into the name.
                        if  (nuos) {
                            for (int j = 0; j < TalbeVik.nuosLabels.length; j++) {
                                if (interpolate.equals(TalbeVik.nuosLabels[j])) {
                                    interpCode = TalbeVik.nuosCodes[j];
                                }
                            }
                        } else {
                            for (int j = 0; j < TalbeVik.plainLabels.length; j++) {
                                if (interpolate.equals(TalbeVik.plainLabels[j])) {
                                    interpCode = TalbeVik.plainCodes[j];
                                }
                            }
                        }
                        String fxCode = "";
                        if (flipX) {
                            fxCode = "fx";
                        }
                        String fyCode = "";
                        if (flipY) {
                            fyCode = "fy";
                        }
                        // Example: flipX only, 90 degrees clockwise, factor 1.5 gives
                        // "-fx-90degCW-1.5x-" plus the code; with no flips and factor 2 it gives
                        // "--90degCW-2.0x-" plus the code, because Float.toString always shows a
                        // decimal part.
                        String suffix = "-" + fxCode + fyCode + "-" + degrees + "deg" + turnCode + "-" + factor + "x-" + interpCode;
                        fileName += suffix;

                        // Save rotated/resized frame
                        double ratio = (Double)imageData[17];
                        String extent = (String)imageData[20];
                        String pointer = (String)imageData[19];
                        double offset = (Double)imageData[18];
                        String keywords[] = (String[])imageData[43];
                        String headers[] = (String[])imageData[44];
                        FrameSaver imageSaver = new FrameSaver(colorSpaceString, outputQuality, iccFileName, tiffCompression,
                                fileName, false, imageData, TalbeVik.interpolationNames[4], "no", "", extent, ratio, pointer,
                                offset, null, null, null, null, null, (double[][]) null, false, true,
                                (Object[][]) null, (Object[][]) null, null, null, (double[][]) null, null, keywords, headers);
                        // The saver is registered as a listener on itself and is removed again
                        // after its result has been read.
                        imageSaver.addPropertyChangeListener(imageSaver);
                        // The saver runs on the shared pool, not through execute(), so this worker
                        // waits for it by polling below.
                        WorkerPools.frameSaverPool.submit(imageSaver);

                        // Wait for image save to complete
                        while (!imageSaver.isDone()) {
                            try {
                                Thread.sleep(100L);	// Check every 100 ms
                            } catch (InterruptedException e) {}
                            // A cancel of this worker during the wait also cancels the saver and
                            // ends the method with null.
                            if (isCancelled()) {
                                imageSaver.cancel(true);
                                imageSaver = null;
                                return null;
                            }
                        }

                        // Retrieve image save result and save to list
                        try {
                            // Each file takes three slots: saved result at i*3, keywords at i*3+1,
                            // headers at i*3+2. For example, the second file of two fills indices
                            // 3, 4 and 5, and done() unpacks the slots with the same layout.
                            rotatePrams[i*3] = imageSaver.get();
                            rotatePrams[i*3 + 1] = keywords;
                            rotatePrams[i*3 + 2] = headers;
                        } catch (InterruptedException e) {
                            // Every failure cancels this worker, so the check below returns null
                            // and get() in done() throws CancellationException, which leads to the
                            // plain refresh path.
                            cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));
                            cancel(true);
                        } catch (CancellationException e) {
                            cancel(true);
                        }
                        if (isCancelled()) {
                            return null;
                        }

                        // Keep the first frame's save settings for the following frames
                        if (i == 0) {
                            // Taken only from the first frame's saver, so all later frames are
                            // saved with the same format, quality, ICC profile and TIFF setting.
                            colorSpaceString = imageSaver.getFormat();
                            outputQuality = imageSaver.getQuality();
                            iccFileName = imageSaver.getIccProfile();
                            tiffCompression = imageSaver.getTiffPath();
                        }

                        // Clear image saver reference
                        imageSaver.clearResults();
                        // clearResults runs before the saver's self-listener is detached and the
                        // reference dropped.
                        imageSaver.removePropertyChangeListener(imageSaver);
                        imageSaver = null;

                        // Check for cancel button pressed
                        if (isCancelled()) {
                            // A second cancel check catches a cancel that arrived while the saver
                            // result was being read and cleared.
                            return null;
                        }

                        // Clear image data
                        imageData = null;
                        keywords = null;
                        headers = null;

                        // Close progress bar
                        progressDialog.close();
                        // Each file gets its own progress dialog, created at the top of the loop
                        // and closed here, so only one is open at a time.
                        progressDialog = null;

                    }  // End frame rotate/resize loop over selected files

                    // Clear rotate/resize parameters
                    colorSpaceString = null;
                    // The carried-over settings are dropped once all files are processed.
                    iccFileName = null;
                    tiffCompression = null;

                // Process frame data
                } else if (sourceFiles == null & sourceData != null) {

                    // Create array to save rotated frame
                    rotatePrams = new Object[3];

                    // Initialize image format/quality variables
                    String colorSpaceString = null;
                    // The frame-data path produces one result spread over three slots, the same
                    // layout as a single-file list.
                    int outputQuality = 0;
                    String iccFileName = null;
                    String tiffCompression = null;

                    // Show progress bar
                    progressDialog = new ProgressDialog(
                            "Please wait, creating rotated/resized frame ", TalbeVik.progressIcon);

                    // Rotate frame
                    RotatedImageLoader imageLoader = new RotatedImageLoader(rotateAction, null, sourceData,
                            false, angle, direction, resize, interpolate, flipX, flipY);
                    // This follows the same steps as the file loop, except the loader receives the
                    // frame array instead of a File.
                    imageLoader.execute();

                    // Wait for image data process to complete
                    while (!imageLoader.isDone()) {
                        try {
                            Thread.sleep(100L);	// Check every 100 ms
                        } catch (InterruptedException e) {
                            return null;
                        }
                    }

                    // Retrieve image data process result
                    Object imageData[] = null;
                    try {
                        imageData = imageLoader.get();
                    } catch (InterruptedException e) {
                        return null;
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, new String("RotatedAndResizedImageLoader"));
                        return null;
                    } catch (CancellationException e) {
                        return null;
                    }
                    imageLoader = null;

                    // Create unique file name
                    String fileName = null;
                    // The copied frame data must also hold a File in slot 16, because the output
                    // name is built from it the same way as for files.
                    String origPath = ((File)imageData[16]).getName();
                    fileName = ImageFormatDetector.stripExtension(origPath);
                    String degrees = Integer.toString(angle);
                    String factor = Float.toString(resize);
                    String turnCode;
                    if (direction.equals("clockwise")) {
                        turnCode = "CW";
                    } else {
                        turnCode = "CCW";
                    }
                    String interpCode = null;
                    if  (nuos) {
                        for (int j = 0; j < TalbeVik.nuosLabels.length; j++) {
                            if (interpolate.equals(TalbeVik.nuosLabels[j])) {
                                interpCode = TalbeVik.nuosCodes[j];
                            }
                        }
                    } else {
                        for (int j = 0; j < TalbeVik.plainLabels.length; j++) {
                            if (interpolate.equals(TalbeVik.plainLabels[j])) {
                                interpCode = TalbeVik.plainCodes[j];
                            }
                        }
                    }
                    String fxCode = "";
                    if (flipX) {
                        fxCode = "fx";
                    }
                    String fyCode = "";
                    if (flipY) {
                        fyCode = "fy";
                    }
                    String suffix = "-" + fxCode + fyCode + "-" + degrees + "deg" + turnCode + "-" + factor + "x-" + interpCode;
                    fileName += suffix;

                    // Save rotated/resized frame
                    double ratio = (Double)imageData[17];
                    String extent = (String)imageData[20];
                    String pointer = (String)imageData[19];
                    double offset = (Double)imageData[18];
                    String keywords[] = (String[])imageData[43];
                    String headers[] = (String[])imageData[44];
                    FrameSaver imageSaver = new FrameSaver(colorSpaceString, outputQuality, iccFileName, tiffCompression,
                            fileName, false, imageData, TalbeVik.interpolationNames[4], "no", "", extent, ratio, pointer,
                            offset, null, null, null, null, null, (double[][]) null, false, true,
                            (Object[][]) null, (Object[][]) null, null, null, (double[][]) null, null, keywords, headers);
                    imageSaver.addPropertyChangeListener(imageSaver);
                    // The saver runs on the shared saver pool; cancel and failure handling match
                    // the file loop.
                    WorkerPools.frameSaverPool.submit(imageSaver);

                    // Wait for image save to complete
                    while (!imageSaver.isDone()) {
                        try {
                            Thread.sleep(100L);	// Check every 100 ms
                        } catch (InterruptedException e) {}
                        if (isCancelled()) {
                            imageSaver.cancel(true);
                            imageSaver = null;
                            return null;
                        }
                    }

                    // Retrieve image save result
                    try {
                        // Slot 0 holds the saved result, slot 1 the keywords and slot 2 the
                        // headers, which done() reads as one frame.
                        rotatePrams[0] = imageSaver.get();
                        rotatePrams[1] = keywords;
                        rotatePrams[2] = headers;
                    } catch (InterruptedException e) {
                        cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));
                        cancel(true);
                    } catch (CancellationException e) {
                        cancel(true);
                    }
                    if (isCancelled()) {
                        return null;
                    }

                    // Read save settings
                    colorSpaceString = imageSaver.getFormat();
                    outputQuality = imageSaver.getQuality();
                    iccFileName = imageSaver.getIccProfile();
                    tiffCompression = imageSaver.getTiffPath();

                    // Clear image saver reference
                    imageSaver.clearResults();
                    imageSaver.removePropertyChangeListener(imageSaver);
                    imageSaver = null;

                    // Check for cancel button pressed
                    if (isCancelled()) {
                        return null;
                    }

                    // Clear results
                    imageData = null;
                    keywords = null;
                    headers = null;
                    // On success the dialog is closed here; early returns leave it for done().
                    progressDialog.close();
                    progressDialog = null;

                    // Clear rotate/resize parameters
                    colorSpaceString = null;
                    iccFileName = null;
                    tiffCompression = null;

                }
            }
        }

        // Return rotated/resized image data
        return rotatePrams;
    }

    // Swing Worker methods
    //
    @Override
    protected Object[] doInBackground() {
        // Runs off the event thread, so all dialogs and waits inside rotateAndSaveFrames block
        // only this worker.
        return rotateAndSaveFrames();
    }
    //
    @Override
    public void done() {

        // Close progress bar
        if (progressDialog != null) {
            // This closes a dialog left open when rotateAndSaveFrames returned early or was
            // cancelled.
            progressDialog.close();
            progressDialog = null;
        }

        // Retrieve image save parameters
        Object[] outParams = null;
        try {
            // Interruption and cancellation are ignored and leave outParams null; an execution
            // failure is reported and also leaves it null.
            outParams = get();
        } catch (InterruptedException ignore) {

        } catch (java.util.concurrent.ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("RotateResizerTask"));
        } catch (CancellationException ignore) {}

        // Clear parameters
        sourceFiles = null;
        sourceData = null;
        // Source references and the action's frame selection are cleared whether or not processing
        // succeeded.
        rotateAction.selectedFrames = null;

        // Clear busy flags
        WorkerPools.rotationBusy = false;
        // All three rotation flags are reset here, whatever the outcome.
        WorkerPools.rotationPending = false;
        WorkerPools.rotationRunning = false;

        // Re-enable frame selection listener
        WorkerPools.frameSelectionModel.addListSelectionListener(WorkerPools.frameSelectionListener);

        // Run FrameUpdater process to update rotated/resized image parameters
        if (outParams != null) {

            // Process all rotated/resized images
            int frameCount = outParams.length/3;
            // The frame count is the slot count divided by three; for example, six slots give two
            // updaters.
            for (int i = 0; i < frameCount; i++) {

                // Load general file save parameters
                File fileParams[] = new File[1];
                // A missing save result leaves fileParams[0] null while the updater is still
                // submitted.
                if (outParams[i*3] != null) {
                    fileParams[0] = (File)outParams[i*3];
                }

                // Get keywords and headers
                String keywords[] = null;
                if (outParams[i*3 + 1] != null) {
                    keywords = (String[])outParams[i*3 + 1];
                }
                String headers[] = null;
                if (outParams[i*3 + 2] != null) {
                    headers = (String[])outParams[i*3 + 2];
                }

                // Update frame table
                boolean last = false;
                // Only the final updater is marked last; with a single frame, index 0 is both
                // first and last.
                if (i == frameCount - 1) {
                    last = true;
                }
                FrameDetailsUpdater frameUpdater = new FrameDetailsUpdater(false,
                        fileParams, TalbeVik.interpolationNames[4], rotateAction.workingDirReady,
                        true, false, true, last, keywords, headers);
                frameUpdater.addPropertyChangeListener(frameUpdater);
                // Each updater runs on the shared details pool and is registered as a listener on
                // itself.
                WorkerPools.frameDetailsPool.submit(frameUpdater);

                // Clear references
                last = false;
                keywords = null;
                headers = null;
            }

        // Refresh frame table
        } else {
            // With no result, one updater is submitted with null files and names and marked last,
            // so the table is still refreshed.
            FrameDetailsUpdater frameUpdater = new FrameDetailsUpdater(false,
                    null, null, rotateAction.workingDirReady, true, false, true, true, null, null);
            frameUpdater.addPropertyChangeListener(frameUpdater);
            WorkerPools.frameDetailsPool.submit(frameUpdater);
        }
    }

}
