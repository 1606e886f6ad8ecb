/*
 * Makes a rotated, resized and optionally flipped copy of one image, either by loading a file
 * through GeneralImageLoader or by copying an in-memory frame. It builds a 3x3 transform from the
 * angle, direction, scale and flip flags, inverts it, and passes both to a ResamplingWorker on the
 * resampler pool. Each nested worker is awaited by polling. When the progress flag is set, the
 * result is displayed and the worker waits for the preview to finish, then returns null. Otherwise
 * the resampled frame array is returned to whoever calls get(), as RotateResizerWorker does.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class RotatedImageLoader extends SwingWorker<Object[],Void> {

    // Instance variables
    private File imageFile;
    private Object[] frameData;
    /**
     * Chooses between displaying the result and returning it; the progress dialog exists only when
     * this is true, and done() closes it only then.
     */
    private boolean showProgress;
    private ProgressDialog progressDialog;
    /**
     * Angle in degrees; rotationDirection decides its sign, and scale multiplies the rotation
     * terms of the matrix.
     */
    private int rotation;
    private String rotationDirection;
    private float scale;
    private String interpolation;
    private boolean flipX;
    private boolean flipY;
    final BatchRotateAction rotateAction;

    // Constructor
    RotatedImageLoader(BatchRotateAction action, File sourceFile, Object[] sourceData, boolean progress, int angle,

                          String direction, float factor, String interpolate, boolean isFlipX,
                          boolean isFlipY) {
        rotateAction = action;

        // Save file, raw array, and rotation/resize values
        imageFile = sourceFile;
        // One of imageFile or frameData is expected to be non-null. With neither or both set,
        // imageData stays null and reading its image for the dimensions throws, which callers see
        // as an ExecutionException from get().
        frameData = sourceData;
        showProgress = progress;
        this.rotation = angle;
        this.rotationDirection = direction;
        this.scale = factor;
        this.interpolation = interpolate;
        this.flipX = isFlipX;
        this.flipY = isFlipY;

        // Show progress bar
        if (this.showProgress) {
            if (imageFile != null) {
                // The message shows the file through File.toString, which is its path.
                progressDialog = new ProgressDialog("Please wait, creating rotated/resized " + this.imageFile, TalbeVik.progressIconLarge);
            } else {
                progressDialog = new ProgressDialog("Please wait, creating rotated/resized frame ", TalbeVik.progressIconLarge);
            }
        }

        PreviewStretchWorker.scheduleUpdate(false);
    }

    // Load image data and create rotated/resized frame
    protected Object[] rotateAndResizeImage() {

        // Initialize image frame data
        Object[] imageData = null;

        // Get data from single image file (and update original file data)
        if (imageFile != null && frameData ==  null) {

            //  Get black, white, and gamma points from stretch panel readouts
            double black = (double)WorkerPools.stretchPanel.blackSlider.getValue()/1000.0;
            double white = (double)WorkerPools.stretchPanel.whiteSlider.getValue()/1000.0;
            double gamma = (double)WorkerPools.stretchPanel.gammaSlider.getValue()/1000.0;

            // Get flip flags
            boolean colorFlipX = false;
            // These checkbox flips feed only the image load; the flipX and flipY fields are
            // applied separately in the transform matrix.
            if (TalbeVik.flipXBox.isSelected()) {
                colorFlipX = true;
            }
            boolean colorFlipY = false;
            if (TalbeVik.flipYBox.isSelected()) {
                colorFlipY = true;
            }

            // Get Bayer pattern and de-mosaic method
            String pattern = TalbeVik.patternCombo.getItemAt(TalbeVik.patternCombo.getSelectedIndex());
            // The selected Bayer pattern and de-mosaic method strings are passed to the general
            // loader unchanged.
            String method = TalbeVik.methodCombo.getItemAt(TalbeVik.methodCombo.getSelectedIndex());

            // Detect image file format
            String imageFormat = ImageFormatDetector.detectFormat(imageFile);

            // Call general image loader
            GeneralImageLoader imageLoader = new GeneralImageLoader(
                    imageFormat, "linearImage", false,
                    imageFile, black, white, gamma,
                    colorFlipX, pattern, method, colorFlipY,
                    false, false, null, null,
                    false, null, null,
                    false, null, null,
                    false, null, null,
                    false, (Object[][][]) null, 0, null,
                    TalbeVik.loadModes[0], null,
                    false, false, false, 1.0d, 1.0d,
                    null, false,
                    WorkerPools.loaderSettings,
                    null, null, null, "getComposition",
                    false, 0.0d, null,
                    false, null, false);

            // Run image loader
            imageLoader.execute();

            // Wait for image file load to complete
            while (!imageLoader.isDone()) {
                // An interrupt during the wait cancels the inner loader and returns null.
                try {
                    Thread.sleep(100L);	// Check every 100 ms
                } catch (InterruptedException e) {
                    imageLoader.cancel(true);
                    imageLoader = null;
                    return null;
                }
            }

            // Retrieve image loader result
            try {
                // The loaded array is the input to the resampler and supplies the image whose
                // width and height size the transform.
                imageData = (Object[]) imageLoader.get();

                // Update original file crop data
                if (imageLoader.isDarkScaled()) {

                    // Store the loaded crop values in the matching frame row
                    double filterCrop[] = null;
                    // When the load was dark-scaled, slot 42 holds crop values (or null). They are
                    // written to column 10 of the first frame row whose column-0 file has the same
                    // path string, and rows after that match are not checked.
                    if (imageData[42] != null) {
                        filterCrop = (double[])imageData[42];
                    }
                    File origFile = imageLoader.getFrameFile();
                    int rows = WorkerPools.frameRows.length;
                    for (int i = 0; i < rows; i++) {
                        File checkFile = (File)WorkerPools.frameRows[i][0];
                        if (origFile.toString().equals(checkFile.toString())) {
                            WorkerPools.frameRows[i][10] = filterCrop;
                            break;
                        }
                    }
                }

            } catch (InterruptedException e) {
                return null;
            } catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
                return null;
            } catch (CancellationException e) {
                return null;
            }
            imageLoader = null;

        // Copy frame data
        } else if (imageFile == null && frameData != null) {
            // The frame path works on a copy made by copyAndCrop, so the resampler is not given
            // the caller's array.
            imageData = ImageFrames.copyAndCrop(frameData, false);

        }

        // Call alignment/resampler with rotation/resize parameters
        double xScl = 1.0;
        // Both axis scales stay at 1.0 because the resize factor is built into the matrix.
        double yScl = 1.0;
        boolean subsample = false;
        String projection = null;
        boolean normalize = false;
        String mode = TalbeVik.defaultOptions[0];
        // Only slots 2 to 9 of the single entry are filled below; the rest stay null.
        Object[][][] alignFrameData = new Object[1][1][12];
        // Slot 1 of the image data must be a BufferedImage.
        int[] dims = {((BufferedImage)imageData[1]).getWidth(), ((BufferedImage)imageData[1]).getHeight()};

        // Calculate transformation matrix and inverse matrix for rotated/resized frame
        Object[] inPrams = new Object[13];
        Object[] backPrams = new Object[13];

        // Multiply matrices
        double[][] rotationMatrix;
        double angle;
        if (rotationDirection.equals("clockwise")) {
            // Degrees become radians, negative for clockwise; for example, 90 clockwise gives
            // 90/180 = 0.5, so the angle is -π/2.
            angle = -((float)rotation/180.0f)*Math.PI;
        } else {
            angle = ((float)rotation/180.0f)*Math.PI;
        }
        // Flip X matrix
        double[][] xFlipMatrix = new double[3][3];
        // Maps x to width minus x; for a width of 800, x = 100 goes to 700.
        xFlipMatrix[0][0] = -1.0d;
        xFlipMatrix[0][1] = 0.0d;
        xFlipMatrix[0][2] = (double)dims[0];
        xFlipMatrix[1][0] = 0.0d;
        xFlipMatrix[1][1] = 1.0d;
        xFlipMatrix[1][2] = 0.0d;
        xFlipMatrix[2][0] = 0.0d;
        xFlipMatrix[2][1] = 0.0d;
        xFlipMatrix[2][2] = 1.0d;
        // Flip Y matrix
        double[][] yFlipMatrix = new double[3][3];
        // Maps y to height minus y, leaving x unchanged.
        yFlipMatrix[0][0] = 1.0d;
        yFlipMatrix[0][1] = 0.0d;
        yFlipMatrix[0][2] = 0.0d;
        yFlipMatrix[1][0] = 0.0d;
        yFlipMatrix[1][1] = -1.0d;
        yFlipMatrix[1][2] = (double)dims[1];
        yFlipMatrix[2][0] = 0.0d;
        yFlipMatrix[2][1] = 0.0d;
        yFlipMatrix[2][2] = 1.0d;
        // Rotation matrix
        rotationMatrix = new double[3][3];
        // This builds scale times [[cos, sin], [-sin, cos]] with no translation; the bottom-row
        // entries [2][0] and [2][1] are 0 from array creation. With scale 2 and angle 0, the
        // diagonal is 2.
        rotationMatrix[0][0] = scale*Math.cos(angle);
        rotationMatrix[0][1] = scale*Math.sin(angle);
        rotationMatrix[0][2] = 0.0d;
        rotationMatrix[1][0] = -rotationMatrix[0][1];
        rotationMatrix[1][1] = rotationMatrix[0][0];
        rotationMatrix[1][2] = 0.0d;
        rotationMatrix[2][2] = 1.0d;
        // The flips are multiplied on the left, so they act after rotation and scaling; with both
        // flips the product is xFlip·yFlip·rotation.
        if (!flipX & !flipY) {
        } else if (flipX & !flipY) {
            rotationMatrix = MatrixOperations.multiplyMatrices(xFlipMatrix, rotationMatrix, false, false);
        } else if (!flipX && flipY) {
            rotationMatrix = MatrixOperations.multiplyMatrices(yFlipMatrix, rotationMatrix, false, false);
        } else {
            rotationMatrix = MatrixOperations.multiplyMatrices(xFlipMatrix,
                    MatrixOperations.multiplyMatrices(yFlipMatrix, rotationMatrix, false, false), false, false);
        }

        double[][] rotationMatrix2 = null;
        double[][] rotationMatrix3 = null;

        // Invert matrix
        double[][] reverseMatrix = MatrixOperations.invertMatrix(rotationMatrix);
        // Each parameter array stores the "projective" type in slot 0, width and height in slots 1
        // and 2, and the matrix in slot 4; the other slots stay null.
        inPrams[0] = "projective";
        inPrams[1] = Integer.valueOf(dims[0]);
        inPrams[2] = Integer.valueOf(dims[1]);
        inPrams[4] = rotationMatrix;
        rotationMatrix2 = null;
        backPrams[0] = "projective";
        backPrams[1] = Integer.valueOf(dims[0]);
        backPrams[2] = Integer.valueOf(dims[1]);
        backPrams[4] = reverseMatrix;
        rotationMatrix3 = null;

        // Save frame size and matrix values
        alignFrameData[0][0][6] = dims[0];
        alignFrameData[0][0][7] = dims[1];
        alignFrameData[0][0][8] = inPrams;
        alignFrameData[0][0][9] = backPrams;

        // Set program indicators
        alignFrameData[0][0][2] = "referenceFrameString";
        alignFrameData[0][0][3] = null;
        alignFrameData[0][0][4] = Boolean.valueOf(true);
        alignFrameData[0][0][5] = null;
        Object[] alignParams = null;
        Object[] sourceData = null;

        // Call alignment and resampler
        ResamplingWorker alignResampler = new ResamplingWorker(imageData, alignFrameData,
                0, mode, interpolation, subsample, yScl, projection, normalize, xScl,
                false, "rectilinearProjection", "getComposition", false, 0.0, false, -1);

        // Run alignment and resampler task
        WorkerPools.resamplerPool.submit(alignResampler);

        // Wait for alignment task to complete
        while (!alignResampler.isDone()) {
            try {
                // Polls every 50 ms; an interrupt cancels the resampler and returns null.
                Thread.sleep(50L);	// Check every 50 ms
            } catch (InterruptedException e) {
                alignResampler.cancel(true);
                alignResampler = null;
                return null;
            }
        }

        // Retrieve alignment task result
        try {
            // Any failure cancels this worker, so the isCancelled check below returns null.
            imageData = (Object[]) alignResampler.get();
        } catch (InterruptedException e) {
            cancel(true);
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("AlignAndResampler"));
            cancel(true);
        } catch (CancellationException e) {
            cancel(true);
        }
        alignFrameData = null;
        alignParams = null;
        sourceData = null;
        mode = null;

        // Check for cancel button pressed
        if (isCancelled()) {
            return null;
        }

        // Show image or return results
        if (showProgress) {
            // The flag is reset before display, and the loop waits until it reads true again; this
            // branch always returns null.
            PreviewStretchWorker.finished = false;
            ImageLoaderTask.displayFrame(imageData);

            // Wait for stretch panel updates to complete
            while (!PreviewStretchWorker.finished) {
                try {
                    Thread.sleep(100L);	// Check every 100 ms
                } catch (InterruptedException e) {
                    return null;
                }
            }
            return null;
        }

        // Return rotated/resized image data
        return imageData;
    }

    // Swing Worker methods
    //
    @Override
    protected Object[] doInBackground() {
        // Runs off the event thread, so the nested waits block only this worker.
        return rotateAndResizeImage();
    }
    //
    @Override
    public void done() {
        Object[] imageLoaderArray = null;
        try {
            // Errors are reported here, but the array is discarded, because callers read the
            // result through their own get().
            imageLoaderArray = get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("RotatedAndResizedImageLoader"));
        } catch (CancellationException ignore) {}
        imageFile = null;
        frameData = null;
        imageLoaderArray = null;

        // Close progress bar
        if (showProgress) {
            // The dialog is non-null only when the progress flag is true, which is what this check
            // relies on.
            progressDialog.close();
            progressDialog = null;
        }
        rotationDirection = null;
        interpolation = null;
    }

}
