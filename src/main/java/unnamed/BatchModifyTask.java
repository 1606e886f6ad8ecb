/*
 * Runs a batch change on image frames in the background, either on a confirmed list of files (each
 * one loaded, changed and saved) or on one frame array that is already loaded (changed and saved
 * once). The constructor runs on the caller's thread: it detaches the frame-table selection
 * listener, clears the selected row, marks the shared WorkerPools state busy and resets the zoom.
 * doInBackground then runs process(), which shows the first frame and asks the processing-options
 * panel for one mode: crop by selection, crop by offsets, undebayer, multiply, add, header values
 * or bit depth. It applies that mode frame by frame, and each step is its own worker submitted to
 * a WorkerPools executor and polled until it is done. process() returns three slots per saved
 * frame, and done() restores listeners and shared state and passes each saved file to a
 * FrameDetailsUpdater.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * The result type is the flat Object[] that process() builds. The Void progress type means no
 * chunks are ever published.
 */
class BatchModifyTask extends SwingWorker<Object[], Void> {

    /**
     * Files to modify. Exactly one of files and objects must be non-null, and that choice selects
     * the branch in process(). If both or neither are set, process() returns null.
     */
    private File[] files;
    /**
     * An already-loaded frame array, used instead of files for a single-frame run. It is set to
     * null in process() once it has been copied, and again in done().
     */
    private Object[] objects;
    /**
     * Shared between process() and done(). Several early returns in process() leave a dialog open
     * here, and done() closes any dialog still referenced.
     */
    private ProgressDialog progressDialog;
	/**
	 * Supplies workingDirReady to the FrameDetailsUpdater workers created in done(). done() also
	 * clears its currentImageData.
	 */
	final BatchCropListener owner;

	/**
	 * Side effects here must be undone in done(): the selection listener removed here is added
	 * back there, and batchActive set later is cleared there. Pass either files or objects, not
	 * both.
	 */
	BatchModifyTask(BatchCropListener owner, File[] files, Object[] objects) {

		this.owner = owner;

		this.files = files;
		this.objects = objects;

		// remove file-list selection, set busy etc
		WorkerPools.frameSelectionModel.removeListSelectionListener(WorkerPools.frameSelectionListener);

		// A value of -1 means no row is selected, so the interval removal is skipped.
		int idx = WorkerPools.frameTableView.getSelectedRow();

		if (idx != -1) {
			WorkerPools.frameTableView.removeRowSelectionInterval(idx, idx);

		}

		// busy is set here and never cleared in this class.
		WorkerPools.busy = true;

		// The same three-flag test appears throughout to choose the OpenGL viewer over the plain
		// image panel. All three flags must be true for the OpenGL path.
		if (TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled) {
			WorkerPools.glViewer.resetZoom();

		} else {
			WorkerPools.imagePanel.resetZoom();
		}

		// Schedules a preview refresh with false as its argument, after the zoom reset above.
		PreviewStretchWorker.scheduleUpdate(false);

	}

    /**
     * This method takes no arguments, so it overloads rather than overrides SwingWorker's
     * process(List) chunk callback. It is only reached through doInBackground and runs on the
     * worker thread. Any null return counts as "nothing saved" in done().
     */
    protected Object[] process() {

		boolean pressedOK;

		// Files mode shows a confirmation panel listing the files. Objects mode skips confirmation
		// because the frame is already in memory.
		if ((files != null) && (objects == null)) {
			FileConfirmPanel batchModifyDialog
					= new FileConfirmPanel(files, "modifyModeString");

			pressedOK = batchModifyDialog.isConfirmed();

			batchModifyDialog = null;

		} else if ((files == null) && (objects != null)) {
			pressedOK = true;

		} else {
			// If both fields or neither are set, pressedOK stays false and the method falls
			// through to the final return null.
			pressedOK = false;

		}

		// Holds the frame that is shown to the user before the options panel opens. In objects
		// mode it also becomes the frame that is modified and saved.
		Object[] firstFrameData = null;

		if (pressedOK) {
			double blackOffsetScaled = 0d;
			double blackOffsetComet = 0d;
			double blackOffsetBurble = 0d;
			boolean cometEnabled = false;
			boolean burbleEnabled = false;
			String cometChannel = null;
			String burbleChannel = null;

			boolean debayering = false;

			// Only the first file is loaded here. Its bands and size decide the options offered
			// and the display the user crops on.
			if ((files != null) && (objects == null)) {

				// We need first image of file-list just for the
				// offset-sizes.
				/////////////////////////////////////////////////////

				blackOffsetScaled = ((double) WorkerPools.offsetPanel.lowSlider.getValue()) / 1000d;
				// Each offset slider's integer value is divided by 1000, so a slider at 250 gives
				// an offset of 0.25. The same three offsets are reused for every file in the loop
				// below.
				blackOffsetComet = ((double) WorkerPools.offsetPanel.midSlider.getValue()) / 1000d;
				blackOffsetBurble = ((double) WorkerPools.offsetPanel.highSlider.getValue()) / 1000d;

				// The two checkbox states and two combo selections are read once here and passed
				// unchanged to every GeneralImageLoader in this run.
				if (TalbeVik.checkOne.isSelected()) {
					cometEnabled = true;

				} else {
					cometEnabled = false;
				}

				if (TalbeVik.checkTwo.isSelected()) {
					burbleEnabled = true;

				} else {
					burbleEnabled = false;
				}

				// getItemAt with the current selected index reads the channel string shown in each
				// combo box.
				cometChannel = TalbeVik.comboOne.getItemAt(TalbeVik.comboOne.getSelectedIndex());
				burbleChannel = TalbeVik.comboTwo.getItemAt(TalbeVik.comboTwo.getSelectedIndex());

				// files must hold at least one entry, since files[0] is read without a length
				// check.
				String imageExtension = ImageFormatDetector.detectFormat(files[0]);

				GeneralImageLoader imageLoader
						= new GeneralImageLoader(imageExtension, "linearImage",
								false, files[0], blackOffsetScaled, blackOffsetComet, blackOffsetBurble,
								cometEnabled, cometChannel, burbleChannel, burbleEnabled,
								false, false, null, null,
								false, null, null,
								false, null, null, false,
								null, null, false,
								null, 0, null,
								TalbeVik.settings[0], null,
								false, false, false,
								1.0d, 1.0d, null, false, WorkerPools.loaderSettings, null, null, null,
								"getComposition", false, 0d, null, false, null,
								false);

				// execute starts the loader on SwingWorker's own executor. This thread then polls
				// isDone every 100 ms instead of blocking in get, which lets an interrupt cancel
				// the loader.
				imageLoader.execute();

				// The dialog is created after the loader starts. Every exit from the wait below
				// either closes it or leaves it for done() to close.
				progressDialog
						= new ProgressDialog("Please wait, loading first image of selection...",
								TalbeVik.mainFrame);

				while (!imageLoader.isDone()) {

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// On interrupt the loader is cancelled with interruption allowed and the
						// method gives up. No frame is shown and no options panel opens.
						imageLoader.cancel(true);

						imageLoader = null;

						progressDialog.close();

						progressDialog = null;

						return null;
					}
				}

				try {
					// The loader's result is a positional Object[]. Slot 1 holds the
					// BufferedImage, and the slots read later (15 to 20, 42 to 44) are fixed
					// positions in that array.
					firstFrameData = (Object[]) imageLoader.get();

					// in the case we have run a crop, update the crop-data:
					//////////////////////////////////////////////////////////
					if (imageLoader.isDarkScaled()) {
						// cropData stays null when slot 42 is null, so a matching table row then
						// gets null written into column 10.
						double[] cropData = null;

						if (firstFrameData[42] != null) {
							cropData = (double[]) firstFrameData[42];

						}

						File imageFile = imageLoader.getFrameFile();

						// Linear search of the frame table for the row whose column-0 File has the
						// same path string as the loader's frame file. Only the first match is
						// updated.
						for (int i = 0; i < WorkerPools.frameTable.length; i++) {
							File phantomFile = (File) WorkerPools.frameTable[i][0];

							// Files are compared by toString rather than File.equals, so two paths
							// match only when their text is the same.
							if (imageFile.toString().equals(phantomFile.toString())) {
								WorkerPools.frameTable[i][10] = cropData;

								cropData = null;
								imageFile = null;

								break;
							}

							phantomFile = null;
						}

						imageFile = null;
						cropData = null;
					}

				} catch (InterruptedException e) {
					// These three failure paths return null while progressDialog is still open.
					// done() closes it because the field is still set.
					return null;

				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));

					return null;

				} catch (CancellationException e) {
					return null;
				}

				imageLoader = null;

				// The band count of the first image alone decides the debayer flag for the whole
				// batch. Later files are not checked.
				int nbands = ((BufferedImage) firstFrameData[1]).getRaster().getNumBands();

				debayering = false;

				// Exactly 3 bands sets debayering to true. A 1-band or 4-band image leaves it
				// false. The flag is then passed to ProcessingOptionsPanel.
				if (nbands == 3) {
					debayering = true;
				}

				// These shared dimensions describe the first frame only, and done() resets them to
				// 0.
				WorkerPools.imageWidth = ((BufferedImage)firstFrameData[1]).getWidth();
				WorkerPools.imageHeight = ((BufferedImage)firstFrameData[1]).getHeight();

				// The flag is cleared before displayFrame so the wait below sees the render
				// started by this call and not a finished flag left by an earlier one.
				PreviewStretchWorker.finished = false;

				ImageLoaderTask.displayFrame(firstFrameData);

				// Blocks until PreviewStretchWorker reports finished. If that flag is never set
				// the loop keeps polling, and only an interrupt ends it.
				while (!PreviewStretchWorker.finished) {

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						progressDialog.close();

						progressDialog = null;

						return null;
					}
				}

				progressDialog.close();

				progressDialog = null;

			} else if ((files == null) && (objects != null)) {
				// In objects mode the caller's array is not used directly. copyAndCrop(…, true)
				// produces the working copy, so later slot writes do not touch the caller's data.
				firstFrameData = objects;

				firstFrameData = ImageFrames.copyAndCrop(firstFrameData, true);

				WorkerPools.imageWidth = ((BufferedImage)firstFrameData[1]).getWidth();
				WorkerPools.imageHeight = ((BufferedImage)firstFrameData[1]).getHeight();

				// Same 3-band rule as in files mode, applied to the copied frame.
				int nbands = ((BufferedImage) firstFrameData[1]).getRaster().getNumBands();

				debayering = false;

				if (nbands == 3) {
					debayering = true;
				}
			}

			// batchActive and frameLoaded are set around this refresh, and done() reverses both
			// before its own refreshState call.
			WorkerPools.refreshState();

			WorkerPools.frameLoaded = false;

			WorkerPools.batchActive = true;

			// The shared mouse handler is attached to whichever view is active, so the user can
			// drag a crop selection while the options panel is open. done() removes it from the
			// same view type.
			if (TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled) {
				WorkerPools.glViewer.addMouseListener(AppState.mouseHandler);
				WorkerPools.glViewer.addMouseMotionListener(AppState.mouseHandler);

				WorkerPools.glViewer.display();

			} else {
				WorkerPools.imagePanel.addMouseListener(AppState.mouseHandler);
				WorkerPools.imagePanel.addMouseMotionListener(AppState.mouseHandler);

				WorkerPools.imagePanel.repaint();
			}

			// set-up the options-frame
			ProcessingOptionsPanel prepareOptionsDialog
					= new ProcessingOptionsPanel(owner, debayering);

			// pressedOK is reused for the options panel's confirmation. The earlier file
			// confirmation has already done its job.
			pressedOK = prepareOptionsDialog.isConfirmed();

			int[] offsetData = null;

			// The mode string chooses at most one of the following reads. Every value not chosen
			// keeps its neutral default, and each default is only used inside its own mode branch.
			String result = prepareOptionsDialog.getResultMode();

			if ((result != null) && result.equals("offsetModeString")) {
				offsetData = prepareOptionsDialog.getOffsets();

			}

			// debayerOption and newCFAPattern are passed to every FrameSaver whatever the mode.
			// They stay "no" and "" unless undebayer was chosen.
			String debayerOption = "no";
			String newCFAPattern = "";

			if ((result != null) && result.equals("undebayerModeString")) {
				debayerOption = "yes";

				newCFAPattern = prepareOptionsDialog.getUndebayerMode();
			}

			Object[] newImageHeader = null;

			if ((result != null) && result.equals("manipulateHeaderModeString")) {
				newImageHeader = prepareOptionsDialog.getHeaderValues();

			}

			double product = 1.0d;

			if ((result != null) && result.equals("multiplyDataModeString")) {
				product = prepareOptionsDialog.getMultiplier();
			}

			double term = 0d;

			if ((result != null) && result.equals("addDataModeString")) {
				term = prepareOptionsDialog.getAddend();
			}

			// scaleOption stays null unless bit-depth mode is chosen, and it is only read inside
			// that mode's branch.
			String scaleOption = null;

			if ((result != null) && result.equals("adjustBitDepthMode")) {
				scaleOption = prepareOptionsDialog.getBitDepthMode();
			}

			// Every value needed from the panel has been copied into locals above, so its results
			// can be cleared before the long batch loop starts.
			prepareOptionsDialog.clearResults();

			prepareOptionsDialog = null;

			Object[] frameData = null;

			if (pressedOK) {

				if ((files != null) && (objects == null)) {
					// Three slots per input file: save result, imported FITS keys and imported
					// XISF properties. For 4 files the array has 12 entries, and file i uses
					// indices 3i to 3i+2.
					Object[] result_objects = new Object[files.length * 3];

					// These save settings start empty for the first file. After the first save
					// they are read back from its FrameSaver and reused for every later file.
					String format = null;
					int quality = 0;
					String iccProfile = null;
					String compression = null;

					// Each pass loads, modifies and saves one file and replaces progressDialog. A
					// failure or cancel in any step ends the whole batch with null, so files
					// already saved are not listed in the result.
					for (int i = 0; i < files.length; i++) {

						String imageExtension = ImageFormatDetector.detectFormat(files[i]);

						// The loader arguments match the first-image load exactly, so every file
						// is opened with the offsets and channel choices read at the start.
						GeneralImageLoader imageLoader
								= new GeneralImageLoader(imageExtension, "linearImage",
										false, files[i], blackOffsetScaled, blackOffsetComet, blackOffsetBurble,
										cometEnabled, cometChannel, burbleChannel, burbleEnabled,
										false, false, null, null,
										false, null, null,
										false, null, null, false,
										null, null, false,
										null, 0, null,
										TalbeVik.settings[0], null,
										false, false, false,
										1.0d, 1.0d, null, false, WorkerPools.loaderSettings, null, null, null,
										"getComposition", false, 0d, null, false, null,
										false);

						imageLoader.execute();

						// frameData is cleared before each load so nothing from the previous file
						// can carry over if this pass fails early.
						frameData = null;

						// run progress-dialog
						progressDialog
								= new ProgressDialog("     Please wait, working on frame " + (i + 1) + "     ",
														TalbeVik.workFrame);

						// wait for a result from the image loader
						while (!imageLoader.isDone()) {

							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								// Same interrupt handling as the first-image wait: cancel the
								// loader, close the dialog and abandon the batch.
								imageLoader.cancel(true);;

								imageLoader = null;

								progressDialog.close();

								progressDialog = null;

								return null;
							}
						}

						try {
							frameData = (Object[]) imageLoader.get();

							// in the case we have run a crop, update the crop-data:
							//////////////////////////////////////////////////////////
							if (imageLoader.isDarkScaled()) {
								// Same crop-data write-back as for the first image, done for each
								// file whose loader reports isDarkScaled.
								double[] cropData = null;

								if (frameData[42] != null) {
									cropData = (double[]) frameData[42];

								}

								File imageFile = imageLoader.getFrameFile();

								for (int j = 0; j < WorkerPools.frameTable.length; j++) {
									File phantomFile = (File) WorkerPools.frameTable[j][0];

									if (imageFile.toString().equals(phantomFile.toString())) {
										WorkerPools.frameTable[j][10] = cropData;

										cropData = null;
										imageFile = null;

										break;
									}

									phantomFile = null;
								}

								imageFile = null;
								cropData = null;
							}

						} catch (InterruptedException e) {
							return null;

						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));

							return null;

						} catch (CancellationException e) {
							return null;
						}

						// The loader reference is dropped once its result has been taken, before
						// the chosen mode runs.
						imageLoader = null;

						// run Cropping on data
						///////////////////////
						if (result.equals("cropModeString")) {
							// Crop mode uses the selection corners (startX, startY) and (endX,
							// endY) taken from the display. These are mapped back into image
							// coordinates and written to the shared cropMin/Max fields.
							BufferedImage cmp = null;

							if (TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled) {

								// A displayOrientation of 1 uses the selection as given. Any other
								// value maps it through the inverse orientation transform, which
								// is built with true as its last argument.
								if (WorkerPools.glViewer.displayOrientation != 1) {
									AffineTransform backTransform
											= ImageCanvas.createOrientationTransform(ImageCanvas.orientation, ImageCanvas.imageWidth, ImageCanvas.imageHeight, true);

									// AffineTransform.getMatrix fills {m00, m10, m01, m11, m02,
									// m12}. That is why x uses elements 0, 2 and 4, and y uses
									// elements 1, 3 and 5.
									double[] elements = new double[6];

									backTransform.getMatrix(elements);

									backTransform = null;

									// For a matrix {-1, 0, 0, 1, 200, 0} and a selection from (50,
									// 10) to (150, 80), transformedMinX = -50 + 200 = 150 and
									// transformedMaxX = -150 + 200 = 50. The swap below then
									// orders them as 50 to 150.
									double transformedMinX
											= elements[0] * WorkerPools.startX + elements[2] * WorkerPools.startY + elements[4];
									double transformedMinY
											= elements[1] * WorkerPools.startX + elements[3] * WorkerPools.startY + elements[5];

									double transformedMaxX
											= elements[0] * WorkerPools.endX + elements[2] * WorkerPools.endY + elements[4];
									double transformedMaxY
											= elements[1] * WorkerPools.endX + elements[3] * WorkerPools.endY + elements[5];

									// The mapped corners can come out in reverse order, so x and y
									// are each swapped to keep min ≤ max before rounding.
									if (transformedMaxX < transformedMinX) {
										double dummy = transformedMaxX;
										transformedMaxX = transformedMinX;
										transformedMinX = dummy;

										dummy = 0d;
									}

									if (transformedMaxY < transformedMinY) {
										double dummy = transformedMaxY;
										transformedMaxY = transformedMinY;
										transformedMinY = dummy;

										dummy = 0d;
									}

									// Math.round rounds half up, so a mapped value of 49.5 gives
									// 50. The results are stored in the shared crop fields that
									// ImageTransforms.crop reads next.
									WorkerPools.cropMinX = (int)Math.round(transformedMinX);

									WorkerPools.cropMaxX = (int)Math.round(transformedMaxX);

									WorkerPools.cropMinY = (int)Math.round(transformedMinY);

									WorkerPools.cropMaxY = (int)Math.round(transformedMaxY);

									transformedMinX = 0d;
									transformedMaxX = 0d;
									transformedMinY = 0d;
									transformedMaxY = 0d;

								} else {
									WorkerPools.cropMinX = WorkerPools.startX;
									WorkerPools.cropMaxX = WorkerPools.endX;
									WorkerPools.cropMinY = WorkerPools.startY;
									WorkerPools.cropMaxY = WorkerPools.endY;
								}

							} else {

								// The image-panel path mirrors the OpenGL path above. It tests
								// frameIndex instead of displayOrientation and builds the inverse
								// transform from ImageViewPanel's stepCount, refX and refY.
								if (WorkerPools.imagePanel.frameIndex != 1) {
									AffineTransform backTransform
											= ImageViewPanel.orientationTransform(ImageViewPanel.stepCount, ImageViewPanel.refX, ImageViewPanel.refY, true);

									double[] elements = new double[6];

									backTransform.getMatrix(elements);

									backTransform = null;

									double transformedMinX
											= elements[0] * WorkerPools.startX + elements[2] * WorkerPools.startY + elements[4];
									double transformedMinY
											= elements[1] * WorkerPools.startX + elements[3] * WorkerPools.startY + elements[5];

									double transformedMaxX
											= elements[0] * WorkerPools.endX + elements[2] * WorkerPools.endY + elements[4];
									double transformedMaxY
											= elements[1] * WorkerPools.endX + elements[3] * WorkerPools.endY + elements[5];

									if (transformedMaxX < transformedMinX) {
										double dummy = transformedMaxX;
										transformedMaxX = transformedMinX;
										transformedMinX = dummy;

										dummy = 0d;
									}
									if (transformedMaxY < transformedMinY) {
										double dummy = transformedMaxY;
										transformedMaxY = transformedMinY;
										transformedMinY = dummy;

										dummy = 0d;
									}

									WorkerPools.cropMinX = (int)Math.round(transformedMinX);

									WorkerPools.cropMaxX = (int)Math.round(transformedMaxX);

									WorkerPools.cropMinY = (int)Math.round(transformedMinY);

									WorkerPools.cropMaxY = (int)Math.round(transformedMaxY);

									transformedMinX = 0d;
									transformedMaxX = 0d;
									transformedMinY = 0d;
									transformedMaxY = 0d;

								} else {
									WorkerPools.cropMinX = WorkerPools.startX;
									WorkerPools.cropMaxX = WorkerPools.endX;
									WorkerPools.cropMinY = WorkerPools.startY;
									WorkerPools.cropMaxY = WorkerPools.endY;
								}
							}

							// Crops the image in slot 1 to the shared rectangle. The corners are
							// passed as min and max coordinates, not as a width and height.
							cmp = ImageTransforms.crop((BufferedImage)frameData[1],
											 WorkerPools.cropMinX, WorkerPools.cropMinY,
											 WorkerPools.cropMaxX, WorkerPools.cropMaxY);

							// A null crop result shows a warning and then cancels this task, so
							// the isCancelled check that follows ends the batch.
							if (cmp == null) {
								String whyString
										= "Image dimensions became negative..." + System.lineSeparator()
										+ "please reduce the offsets";

								JOptionPane.showMessageDialog(TalbeVik.mainFrame, whyString,
										"Image dimensions became negative...",
								JOptionPane.WARNING_MESSAGE, TalbeVik.warningIcon);
;
								// cancel(true) on this worker also interrupts its own thread.
								// Later sleeps on this thread can throw InterruptedException
								// because of it.
								this.cancel(true);
							}

							if (this.isCancelled()) {

								return null;
							}

							// set cropdata to frame-object
							frameData[1] = cmp;

							// Slot 15 is replaced with a new four-element int array, so all four
							// values are zero after a crop.
							frameData[15] = new int[4];

						// crop by the given offsets
						////////////////////////////
						} else if (result.equals("offsetModeString")) {
							// Offset mode reads offsetData as {left, right, top, bottom}. left and
							// top give the first corner directly, and right and bottom are
							// subtracted from the image's extent.
							int topLeftX = 0, topLeftY = 0;

							int bottomRightX = 0, bottomRightY = 0;

							if (TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled) {
								// For displayOrientation up to 4, the width and height are used as
								// they are. For a 4000×3000 image with offsets {100, 200, 50, 60},
								// the corners are (100, 50) and (3800, 2940).
								if (WorkerPools.glViewer.displayOrientation <= 4) {
									topLeftX = offsetData[0];

									bottomRightX = ((BufferedImage)frameData[1]).getWidth() - offsetData[1];

									topLeftY = offsetData[2];

									bottomRightY = ((BufferedImage)frameData[1]).getHeight() - offsetData[3];


								} else {
									// For orientation values above 4, height and width trade
									// places. The same 4000×3000 image and offsets then give a
									// bottom-right corner of (3000 - 200, 4000 - 60) = (2800,
									// 3940).
									topLeftX = offsetData[0];

									bottomRightX = ((BufferedImage)frameData[1]).getHeight() - offsetData[1];

									topLeftY = offsetData[2];

									bottomRightY = ((BufferedImage)frameData[1]).getWidth() - offsetData[3];
								}

								// As in crop mode, any orientation other than 1 maps both offset
								// corners back through the inverse transform, then orders and
								// rounds them.
								if (WorkerPools.glViewer.displayOrientation != 1) {
									AffineTransform backTransform
											= ImageCanvas.createOrientationTransform(ImageCanvas.orientation, ImageCanvas.imageWidth, ImageCanvas.imageHeight, true);

									double[] elements = new double[6];

									backTransform.getMatrix(elements);

									backTransform = null;

									double transformedMinX
											= elements[0] * topLeftX + elements[2] * topLeftY + elements[4];
									double transformedMinY
											= elements[1] * topLeftX + elements[3] * topLeftY + elements[5];

									double transformedMaxX
											= elements[0] * bottomRightX + elements[2] * bottomRightY + elements[4];
									double transformedMaxY
											= elements[1] * bottomRightX + elements[3] * bottomRightY + elements[5];

									if (transformedMaxX < transformedMinX) {
										double dummy = transformedMaxX;
										transformedMaxX = transformedMinX;
										transformedMinX = dummy;

										dummy = 0d;
									}

									if (transformedMaxY < transformedMinY) {
										double dummy = transformedMaxY;
										transformedMaxY = transformedMinY;
										transformedMinY = dummy;

										dummy = 0d;
									}

									WorkerPools.cropMinX = (int)Math.round(transformedMinX);

									WorkerPools.cropMaxX = (int)Math.round(transformedMaxX);

									WorkerPools.cropMinY = (int)Math.round(transformedMinY);

									WorkerPools.cropMaxY = (int)Math.round(transformedMaxY);

									transformedMinX = 0d;
									transformedMaxX = 0d;
									transformedMinY = 0d;
									transformedMaxY = 0d;

								} else {

									// With orientation 1 the offset corners are used as they are.
									// They can still be inverted, which the swap after this block
									// handles.
									WorkerPools.cropMinX = topLeftX;

									WorkerPools.cropMaxX = bottomRightX;

									WorkerPools.cropMinY = topLeftY;

									WorkerPools.cropMaxY = bottomRightY;
								}

							} else {

								// The image-panel variant uses the same width/height rule,
								// switched by frameIndex instead of displayOrientation.
								if (WorkerPools.imagePanel.frameIndex <= 4) {

									topLeftX = offsetData[0];

									bottomRightX = ((BufferedImage)frameData[1]).getWidth() - offsetData[1];

									topLeftY = offsetData[2];

									bottomRightY = ((BufferedImage)frameData[1]).getHeight() - offsetData[3];


								} else {

									topLeftX = offsetData[0];

									bottomRightX = ((BufferedImage)frameData[1]).getHeight() - offsetData[1];

									topLeftY = offsetData[2];

									bottomRightY = ((BufferedImage)frameData[1]).getWidth() - offsetData[3];
								}

								if (WorkerPools.imagePanel.frameIndex != 1) {
									AffineTransform backTransform
											= ImageViewPanel.orientationTransform(ImageViewPanel.stepCount, ImageViewPanel.refX, ImageViewPanel.refY, true);

									double[] elements = new double[6];

									backTransform.getMatrix(elements);

									backTransform = null;

									double transformedMinX
											= elements[0] * topLeftX + elements[2] * topLeftY + elements[4];
									double transformedMinY
											= elements[1] * topLeftX + elements[3] * topLeftY + elements[5];

									double transformedMaxX
											= elements[0] * bottomRightX + elements[2] * bottomRightY + elements[4];
									double transformedMaxY
											= elements[1] * bottomRightX + elements[3] * bottomRightY + elements[5];

									if (transformedMaxX < transformedMinX) {
										double dummy = transformedMaxX;
										transformedMaxX = transformedMinX;
										transformedMinX = dummy;

										dummy = 0d;
									}
									if (transformedMaxY < transformedMinY) {
										double dummy = transformedMaxY;
										transformedMaxY = transformedMinY;
										transformedMinY = dummy;

										dummy = 0d;
									}

									WorkerPools.cropMinX = (int)Math.round(transformedMinX);

									WorkerPools.cropMaxX = (int)Math.round(transformedMaxX);

									WorkerPools.cropMinY = (int)Math.round(transformedMinY);

									WorkerPools.cropMaxY = (int)Math.round(transformedMaxY);

									transformedMinX = 0d;
									transformedMaxX = 0d;
									transformedMinY = 0d;
									transformedMaxY = 0d;

								} else {
									WorkerPools.cropMinX = topLeftX;

									WorkerPools.cropMaxX = bottomRightX;

									WorkerPools.cropMinY = topLeftY;

									WorkerPools.cropMaxY = bottomRightY;
								}
							}

							// This second swap runs after both branches. With orientation 1, a
							// width of 100 and left/right offsets of 80 and 40, x runs from 80 to
							// 60, and the swap makes it 60 to 80.
							if (WorkerPools.cropMaxX < WorkerPools.cropMinX) {
								int dummy = WorkerPools.cropMaxX;
								WorkerPools.cropMaxX = WorkerPools.cropMinX;
								WorkerPools.cropMinX = dummy;
								dummy = 0;
							}

							if (WorkerPools.cropMaxY < WorkerPools.cropMinY) {
								int dummy = WorkerPools.cropMaxY;
								WorkerPools.cropMaxY = WorkerPools.cropMinY;
								WorkerPools.cropMinY = dummy;
								dummy = 0;
							}

							BufferedImage cmp = null;

							// Same crop call and null handling as in crop mode. A null result
							// usually follows from offsets larger than the image, as the warning
							// text below says.
							cmp = ImageTransforms.crop((BufferedImage)frameData[1],
											 WorkerPools.cropMinX, WorkerPools.cropMinY,
											 WorkerPools.cropMaxX, WorkerPools.cropMaxY);

							if (cmp == null) {
								String whyString = "Image dimensions became negative..." + System.lineSeparator()
										+ "please reduce the offsets";

								JOptionPane.showMessageDialog(TalbeVik.mainFrame, whyString,
										"Image dimensions became negative...",
								JOptionPane.WARNING_MESSAGE, TalbeVik.warningIcon);
;
								this.cancel(true);
							}

							if (this.isCancelled()) {

								return null;
							}

							// set cropdata to frame-object
							frameData[1] = cmp;

							// Slot 15 is reset to four zeros, as after a selection crop.
							frameData[15] = new int[4];

						// undebayer: fix the CFA holes, then rebuild the CFA image
						///////////////////////////////////////////////////////////
						} else if (result.equals("undebayerModeString")) {

							// Undebayer is a two-stage chain. CfaHoleFixer takes the chosen CFA
							// pattern, the image and the value 3, and CFAImageCreator then
							// rebuilds an image from its output.
							CfaHoleFixer debayerWorker
									= new CfaHoleFixer(newCFAPattern, (BufferedImage)frameData[1], 3);

							// The worker object itself is polled through isDone, not the Future
							// that submit returns. This works because each worker here exposes
							// isDone, cancel and get.
							WorkerPools.cfaExecutor.submit(debayerWorker);

							while (!debayerWorker.isDone()) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									debayerWorker.cancel(true);;

									debayerWorker = null;

									return null;
								}
							}

							try {
								// A failed get only cancels this task. The isCancelled check after
								// the reference is dropped then turns any of the three failures
								// into a null return.
								frameData[1] = debayerWorker.get();
							} catch (InterruptedException e) {
								this.cancel(true);
							} catch (ExecutionException e) {
								// The label "CFAHoleFixxer" passed here is the name shown in the
								// error dialog.
								WorkerErrorDialog.showWorkerError(e, new String("CFAHoleFixxer"));
								this.cancel(true);
							} catch (CancellationException e) {
								this.cancel(true);
							}
							debayerWorker = null;

							if (this.isCancelled()) {

								return null;
							}

							// The second stage works on the image the first stage produced, which
							// has already been written back into slot 1.
							CFAImageCreator debayerBackWorker = new CFAImageCreator((BufferedImage)frameData[1]);

							// This stage runs on imageExecutor and polls every 50 ms, unlike the
							// first stage, which runs on cfaExecutor and polls every 100 ms.
							WorkerPools.imageExecutor.submit(debayerBackWorker);

							while (!debayerBackWorker.isDone()) {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									debayerBackWorker.cancel(true);;

									debayerBackWorker = null;

									return null;
								}
							}

							try {
								frameData[1] = debayerBackWorker.get();
							} catch (InterruptedException e) {
								this.cancel(true);
							} catch (ExecutionException e) {
								WorkerErrorDialog.showWorkerError(e, new String("CFAImageCreator"));
								this.cancel(true);
							} catch (CancellationException e) {
								this.cancel(true);
							}
							debayerBackWorker = null;

							if (this.isCancelled()) {

								return null;
							}

						// multiply frame-data by factor
						////////////////////////////////
						} else if (result.equals("multiplyDataModeString")) {
							// The multiplier worker receives the whole frame array and returns a
							// new Object[]. That array replaces frameData, so every slot read
							// later comes from the worker's result.
							DataMultiplierWorker multiWorker
									= new DataMultiplierWorker(frameData, product);

							WorkerPools.dataExecutor.submit(multiWorker);

							while (!multiWorker.isDone()) {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									multiWorker.cancel(true);;

									multiWorker = null;

									return null;
								}
							}

							try {
								// Any failure cancels the task. frameData then keeps its earlier
								// value, but the isCancelled check below returns before it is
								// used.
								frameData = (Object[]) multiWorker.get();
							} catch (InterruptedException e) {
								this.cancel(true);
							} catch (ExecutionException e) {
								WorkerErrorDialog.showWorkerError(e, new String("DataMultiplier"));
								this.cancel(true);
							} catch (CancellationException e) {
								this.cancel(true);
							}
							multiWorker = null;

							if (this.isCancelled()) {

								return null;
							}

						// add summand to frame-data
						////////////////////////////
						} else if (result.equals("addDataModeString")) {
							// The add step has the same shape as the multiply step, with the
							// addend read from the options panel.
							DataAdderWorker addWorker
									= new DataAdderWorker(frameData, term);

							WorkerPools.dataExecutor.submit(addWorker);

							while (!addWorker.isDone()) {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									addWorker.cancel(true);;

									addWorker = null;

									return null;
								}
							}

							try {
								frameData = (Object[]) addWorker.get();
							} catch (InterruptedException e) {
								this.cancel(true);
							} catch (ExecutionException e) {
								WorkerErrorDialog.showWorkerError(e, new String("DataAdder"));
								this.cancel(true);
							} catch (CancellationException e) {
								this.cancel(true);
							}
							addWorker = null;

							if (this.isCancelled()) {

								return null;
							}

						} else if (result.equals("adjustBitDepthMode")) {
							// Bit-depth mode compares scaleOption against the first three entries
							// of TalbeVik.bitDepthModes and passes 0, 1 or 4 as the conversion's
							// second argument.
							ImageConversionWorker scaleWorker = null;

							if (scaleOption.equals(TalbeVik.bitDepthModes[0])) {
								scaleWorker = new ImageConversionWorker(frameData, 0, 1.0d, true);

							} else if (scaleOption.equals(TalbeVik.bitDepthModes[1])) {
								scaleWorker = new ImageConversionWorker(frameData, 1, 1.0d, true);

							} else if (scaleOption.equals(TalbeVik.bitDepthModes[2])) {
								scaleWorker = new ImageConversionWorker(frameData, 4, 1.0d, true);

							} else {
								// A scaleOption matching none of the three entries skips saving
								// this file. Its three result slots stay null, and done() then
								// passes an array holding null to the updater.
								continue;
							}

							// Submitted to conversionExecutor. The wait below does not return on
							// interrupt as the other waits do.
							WorkerPools.conversionExecutor.submit(scaleWorker);

							// An interrupt is caught and ignored here. Polling ends either when
							// the worker finishes or when a cancel of this task shows up through
							// isCancelled.
							while (!scaleWorker.isDone()) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
								}

								if (this.isCancelled()) {

									scaleWorker.cancel(true);;

									scaleWorker = null;

									return null;
								}
							}

							try {
								// The converted frame array replaces frameData before saving.
								frameData = (Object[]) scaleWorker.get();
							} catch (InterruptedException e) {
								this.cancel(true);
							} catch (ExecutionException e) {
								WorkerErrorDialog.showWorkerError(e, new String("ImageObjectConverterWorker"));
								this.cancel(true);
							} catch (CancellationException e) {
								this.cancel(true);
							}
							scaleWorker = null;

							if (this.isCancelled()) {
								scaleOption = null;

								return null;
							}
						}

						// now save frame-data
						//////////////////////
						String fileName = ImageFormatDetector.stripExtension(((File)frameData[16]).getName());

						// The output name is the name of the File in slot 16, passed through
						// stripExtension, with "-mod" appended.
						fileName += "-mod";

						// Slots 17 to 20 hold exposure time, gain, filter name and sensor type.
						// The unboxing casts assume slots 17 and 18 are non-null Doubles.
						double exposureTime = (Double)frameData[17];
						String sensorType = (String)frameData[20];
						String filterName = (String)frameData[19];
						double gain = (Double)frameData[18];

						// The single & evaluates both sides. Header values apply only when the
						// options panel returned them and header mode was chosen.
						if ((newImageHeader != null) & result.equals("manipulateHeaderModeString")) {

							// Each header entry replaces the loaded value only when it is
							// non-null. Index 0 is exposure time, 1 is gain and 2 is the filter
							// name, and sensor type is never replaced.
							if (newImageHeader[0] != null) {
								exposureTime = (Double)newImageHeader[0];
							}

							if (newImageHeader[1] != null) {
								gain = (Double)newImageHeader[1];
							}

							if (newImageHeader[2] != null) {
								filterName = (String)newImageHeader[2];
							}
						}

						// The imported FITS keys (slot 43) and XISF properties (slot 44) are
						// passed to the saver and also stored in the result triple for done().
						String[] importedFITSKeys = (String[])frameData[43];

						String[] importedXISFProperties = (String[])frameData[44];

						// For the first file, format, quality, ICC profile and compression are
						// null or 0. From the second file on they are the values read back from
						// the first save.
						FrameSaver saveWorker = new FrameSaver(format, quality, iccProfile,
								compression, fileName, false, frameData,
								TalbeVik.defaults[4], debayerOption, newCFAPattern, sensorType, exposureTime,
								filterName, gain, null, null, null,
								null, null,
								null, false, true,
								null, null,
								null, null,
								null, null, importedFITSKeys,
                                importedXISFProperties);

						// The saver is registered as a listener on itself. The listener is removed
						// again once the result has been read.
						saveWorker.addPropertyChangeListener(saveWorker);

						// Only this local reference is dropped. The saver still holds the frame
						// array it was given.
						frameData = null;

						WorkerPools.saveExecutor.submit(saveWorker);

						// The save wait also ignores interrupts and stops only on completion or
						// cancellation of this task, cancelling the saver in the second case.
						while (!saveWorker.isDone()) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}

							if (this.isCancelled()) {
								saveWorker.cancel(true);;

								saveWorker = null;

								return null;
							}

						}

						try {
							// The saver's result, cast to File in done(), goes into the triple's
							// first slot, followed by the two metadata arrays.
							result_objects[i * 3] = saveWorker.get();

							result_objects[i * 3 + 1] = importedFITSKeys;
							result_objects[i * 3 + 2] = importedXISFProperties;

						} catch (InterruptedException e) {
							this.cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));
							this.cancel(true);
						} catch (CancellationException e) {
							this.cancel(true);
						}

						if (this.isCancelled()) {

							saveWorker = null;

							return null;
						}

						// Save settings are captured only from the first file's saver. Later
						// savers receive them through the constructor arguments.
						if (i == 0) {
							format = saveWorker.getFormat();
							quality = saveWorker.getQuality();
							iccProfile = saveWorker.getIccProfile();
							compression = saveWorker.getTiffPath();
						}

						// Results are cleared and the self-listener removed only after everything
						// needed has been read, including the format fields on the first pass.
						saveWorker.clearResults();

						saveWorker.removePropertyChangeListener(saveWorker);

						saveWorker = null;

						if (this.isCancelled()) {

							return null;
						}

						// release file-information
						//////////////////////////////
						imageExtension = null;
						imageLoader = null;
						frameData = null;

						// Each pass closes its own dialog before the next pass creates a new one.
						progressDialog.close();

						progressDialog = null;
					}

					// The batch has finished, so the first frame and the shared loader inputs are
					// released before the triples are returned.
					firstFrameData = null;
					blackOffsetScaled = 0d;
					blackOffsetComet = 0d;
					blackOffsetBurble = 0d;
					cometChannel = null;
					burbleChannel = null;

					prepareOptionsDialog = null;

					return result_objects;

				} else if ((files == null) && (objects != null)) {
					// In objects mode, the frame shown earlier, already copied by copyAndCrop, is
					// the one modified and saved.
					frameData = firstFrameData;

					objects = null;

					// One triple for the single frame, laid out the same way as each triple in
					// files mode.
					Object[] result_objects = new Object[3];

					// Unlike files mode, this dialog stays open across all steps and is closed
					// only after the save.
					progressDialog = new ProgressDialog("     Please wait, working... ",
														TalbeVik.workFrame);

					// run Cropping on data if requested
					////////////////////////////////////
					if (result.equals("cropModeString")) {
						// Same selection-to-image crop mapping as in the file loop, applied to the
						// single frame.
						BufferedImage cmp = null;

						if (TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled) {

							if (WorkerPools.glViewer.displayOrientation != 1) {
								AffineTransform backTransform
										= ImageCanvas.createOrientationTransform(ImageCanvas.orientation, ImageCanvas.imageWidth, ImageCanvas.imageHeight, true);

								double[] elements = new double[6];

								backTransform.getMatrix(elements);

								backTransform = null;

								double transformedMinX
										= elements[0] * WorkerPools.startX + elements[2] * WorkerPools.startY + elements[4];
								double transformedMinY
										= elements[1] * WorkerPools.startX + elements[3] * WorkerPools.startY + elements[5];

								double transformedMaxX
										= elements[0] * WorkerPools.endX + elements[2] * WorkerPools.endY + elements[4];
								double transformedMaxY
										= elements[1] * WorkerPools.endX + elements[3] * WorkerPools.endY + elements[5];

								if (transformedMaxX < transformedMinX) {
									double dummy = transformedMaxX;
									transformedMaxX = transformedMinX;
									transformedMinX = dummy;

									dummy = 0d;
								}

								if (transformedMaxY < transformedMinY) {
									double dummy = transformedMaxY;
									transformedMaxY = transformedMinY;
									transformedMinY = dummy;

									dummy = 0d;
								}

								WorkerPools.cropMinX = (int)Math.round(transformedMinX);

								WorkerPools.cropMaxX = (int)Math.round(transformedMaxX);

								WorkerPools.cropMinY = (int)Math.round(transformedMinY);

								WorkerPools.cropMaxY = (int)Math.round(transformedMaxY);

								transformedMinX = 0d;
								transformedMaxX = 0d;
								transformedMinY = 0d;
								transformedMaxY = 0d;

							} else {
								WorkerPools.cropMinX = WorkerPools.startX;
								WorkerPools.cropMaxX = WorkerPools.endX;
								WorkerPools.cropMinY = WorkerPools.startY;
								WorkerPools.cropMaxY = WorkerPools.endY;
							}

						} else {

							if (WorkerPools.imagePanel.frameIndex != 1) {
								AffineTransform backTransform
										= ImageViewPanel.orientationTransform(ImageViewPanel.stepCount, ImageViewPanel.refX, ImageViewPanel.refY, true);

								double[] elements = new double[6];

								backTransform.getMatrix(elements);

								backTransform = null;

								double transformedMinX
										= elements[0] * WorkerPools.startX + elements[2] * WorkerPools.startY + elements[4];
								double transformedMinY
										= elements[1] * WorkerPools.startX + elements[3] * WorkerPools.startY + elements[5];

								double transformedMaxX
										= elements[0] * WorkerPools.endX + elements[2] * WorkerPools.endY + elements[4];
								double transformedMaxY
										= elements[1] * WorkerPools.endX + elements[3] * WorkerPools.endY + elements[5];

								if (transformedMaxX < transformedMinX) {
									double dummy = transformedMaxX;
									transformedMaxX = transformedMinX;
									transformedMinX = dummy;

									dummy = 0d;
								}
								if (transformedMaxY < transformedMinY) {
									double dummy = transformedMaxY;
									transformedMaxY = transformedMinY;
									transformedMinY = dummy;

									dummy = 0d;
								}

								WorkerPools.cropMinX = (int)Math.round(transformedMinX);

								WorkerPools.cropMaxX = (int)Math.round(transformedMaxX);

								WorkerPools.cropMinY = (int)Math.round(transformedMinY);

								WorkerPools.cropMaxY = (int)Math.round(transformedMaxY);

								transformedMinX = 0d;
								transformedMaxX = 0d;
								transformedMinY = 0d;
								transformedMaxY = 0d;

							} else {
								WorkerPools.cropMinX = WorkerPools.startX;
								WorkerPools.cropMaxX = WorkerPools.endX;
								WorkerPools.cropMinY = WorkerPools.startY;
								WorkerPools.cropMaxY = WorkerPools.endY;
							}
						}

						// Same crop and null-result cancel as in the file loop.
						cmp = ImageTransforms.crop((BufferedImage)frameData[1],
										 WorkerPools.cropMinX, WorkerPools.cropMinY,
										 WorkerPools.cropMaxX, WorkerPools.cropMaxY);

						if (cmp == null) {
							String whyString = "Image dimensions became negative..." + System.lineSeparator()
									+ "please reduce the offsets";

							JOptionPane.showMessageDialog(TalbeVik.mainFrame, whyString,
										"Image dimensions became negative...",
							JOptionPane.WARNING_MESSAGE, TalbeVik.warningIcon);
;
							this.cancel(true);
						}

						if (this.isCancelled()) {

							return null;
						}

						// set cropdata to frame-object
						frameData[1] = cmp;

						// Slot 15 is reset to four zeros after the crop.
						frameData[15] = new int[4];

					// crop by the given offsets
					////////////////////////////
					} else if (result.equals("offsetModeString")) {
						// Same offset-to-corner calculation as in the file loop, using the single
						// frame's size.
						int topLeftX = 0, topLeftY = 0;

						int bottomRightX = 0, bottomRightY = 0;

						if (TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled) {
							if (WorkerPools.glViewer.displayOrientation <= 4) {
								topLeftX = offsetData[0];

								bottomRightX = ((BufferedImage)frameData[1]).getWidth() - offsetData[1];

								topLeftY = offsetData[2];

								bottomRightY = ((BufferedImage)frameData[1]).getHeight() - offsetData[3];


							} else {
								topLeftX = offsetData[0];

								bottomRightX = ((BufferedImage)frameData[1]).getHeight() - offsetData[1];

								topLeftY = offsetData[2];

								bottomRightY = ((BufferedImage)frameData[1]).getWidth() - offsetData[3];
							}

							if (WorkerPools.glViewer.displayOrientation != 1) {
								AffineTransform backTransform
										= ImageCanvas.createOrientationTransform(ImageCanvas.orientation, ImageCanvas.imageWidth, ImageCanvas.imageHeight, true);

								double[] elements = new double[6];

								backTransform.getMatrix(elements);

								backTransform = null;

								double transformedMinX
										= elements[0] * topLeftX + elements[2] * topLeftY + elements[4];
								double transformedMinY
										= elements[1] * topLeftX + elements[3] * topLeftY + elements[5];

								double transformedMaxX
										= elements[0] * bottomRightX + elements[2] * bottomRightY + elements[4];
								double transformedMaxY
										= elements[1] * bottomRightX + elements[3] * bottomRightY + elements[5];

								if (transformedMaxX < transformedMinX) {
									double dummy = transformedMaxX;
									transformedMaxX = transformedMinX;
									transformedMinX = dummy;

									dummy = 0d;
								}
								if (transformedMaxY < transformedMinY) {
									double dummy = transformedMaxY;
									transformedMaxY = transformedMinY;
									transformedMinY = dummy;

									dummy = 0d;
								}

								WorkerPools.cropMinX = (int)Math.round(transformedMinX);

								WorkerPools.cropMaxX = (int)Math.round(transformedMaxX);

								WorkerPools.cropMinY = (int)Math.round(transformedMinY);

								WorkerPools.cropMaxY = (int)Math.round(transformedMaxY);

								transformedMinX = 0d;
								transformedMaxX = 0d;
								transformedMinY = 0d;
								transformedMaxY = 0d;

							} else {

								WorkerPools.cropMinX = topLeftX;

								WorkerPools.cropMaxX = bottomRightX;

								WorkerPools.cropMinY = topLeftY;

								WorkerPools.cropMaxY = bottomRightY;
							}

						} else {

							if (WorkerPools.imagePanel.frameIndex <= 4) {

								topLeftX = offsetData[0];

								bottomRightX = ((BufferedImage)frameData[1]).getWidth() - offsetData[1];

								topLeftY = offsetData[2];

								bottomRightY = ((BufferedImage)frameData[1]).getHeight() - offsetData[3];


							} else {

								topLeftX = offsetData[0];

								bottomRightX = ((BufferedImage)frameData[1]).getHeight() - offsetData[1];

								topLeftY = offsetData[2];

								bottomRightY = ((BufferedImage)frameData[1]).getWidth() - offsetData[3];
							}

							if (WorkerPools.imagePanel.frameIndex != 1) {
								AffineTransform backTransform
										= ImageViewPanel.orientationTransform(ImageViewPanel.stepCount, ImageViewPanel.refX, ImageViewPanel.refY, true);

								double[] elements = new double[6];

								backTransform.getMatrix(elements);

								backTransform = null;

								double transformedMinX
										= elements[0] * topLeftX + elements[2] * topLeftY + elements[4];
								double transformedMinY
										= elements[1] * topLeftX + elements[3] * topLeftY + elements[5];

								double transformedMaxX
										= elements[0] * bottomRightX + elements[2] * bottomRightY + elements[4];
								double transformedMaxY
										= elements[1] * bottomRightX + elements[3] * bottomRightY + elements[5];

								if (transformedMaxX < transformedMinX) {
									double dummy = transformedMaxX;
									transformedMaxX = transformedMinX;
									transformedMinX = dummy;

									dummy = 0d;
								}
								if (transformedMaxY < transformedMinY) {
									double dummy = transformedMaxY;
									transformedMaxY = transformedMinY;
									transformedMinY = dummy;

									dummy = 0d;
								}

								WorkerPools.cropMinX = (int)Math.round(transformedMinX);

								WorkerPools.cropMaxX = (int)Math.round(transformedMaxX);

								WorkerPools.cropMinY = (int)Math.round(transformedMinY);

								WorkerPools.cropMaxY = (int)Math.round(transformedMaxY);

								transformedMinX = 0d;
								transformedMaxX = 0d;
								transformedMinY = 0d;
								transformedMaxY = 0d;

							} else {
								WorkerPools.cropMinX = topLeftX;

								WorkerPools.cropMaxX = bottomRightX;

								WorkerPools.cropMinY = topLeftY;

								WorkerPools.cropMaxY = bottomRightY;
							}
						}

						// The post-transform swap keeps min ≤ max for the single frame as well.
						if (WorkerPools.cropMaxX < WorkerPools.cropMinX) {
							int dummy = WorkerPools.cropMaxX;
							WorkerPools.cropMaxX = WorkerPools.cropMinX;
							WorkerPools.cropMinX = dummy;
							dummy = 0;
						}

						if (WorkerPools.cropMaxY < WorkerPools.cropMinY) {
							int dummy = WorkerPools.cropMaxY;
							WorkerPools.cropMaxY = WorkerPools.cropMinY;
							WorkerPools.cropMinY = dummy;
							dummy = 0;
						}

						BufferedImage cmp = null;

						cmp = ImageTransforms.crop((BufferedImage)frameData[1],
										 WorkerPools.cropMinX, WorkerPools.cropMinY,
										 WorkerPools.cropMaxX, WorkerPools.cropMaxY);

						if (cmp == null) {
							String whyString = "Image dimensions became negative..." + System.lineSeparator()
									+ "please reduce the offsets";

							JOptionPane.showMessageDialog(TalbeVik.mainFrame, whyString,
										"Image dimensions became negative...",
							JOptionPane.WARNING_MESSAGE, TalbeVik.warningIcon);
;
							this.cancel(true);
						}

						if (this.isCancelled()) {

							return null;
						}

						// set cropdata to frame-object
						frameData[1] = cmp;

						frameData[15] = new int[4];

					// undebayer: fix the CFA holes, then rebuild the CFA image
					///////////////////////////////////////////////////////////
					} else if (result.equals("undebayerModeString")) {

						// Same two-stage undebayer chain as in the file loop.
						CfaHoleFixer debayerWorker
								= new CfaHoleFixer(newCFAPattern, (BufferedImage)frameData[1], 3);

						WorkerPools.cfaExecutor.submit(debayerWorker);

						while (!debayerWorker.isDone()) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								debayerWorker.cancel(true);;

								debayerWorker = null;

								return null;
							}
						}

						try {
							frameData[1] = debayerWorker.get();
						} catch (InterruptedException e) {
							this.cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("CFAHoleFixxer"));
							this.cancel(true);
						} catch (CancellationException e) {
							this.cancel(true);
						}
						debayerWorker = null;

						if (this.isCancelled()) {
							return null;
						}

						CFAImageCreator debayerBackWorker = new CFAImageCreator((BufferedImage)frameData[1]);

						WorkerPools.imageExecutor.submit(debayerBackWorker);

						while (!debayerBackWorker.isDone()) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								debayerBackWorker.cancel(true);;

								debayerBackWorker = null;

								return null;
							}
						}

						try {
							frameData[1] = debayerBackWorker.get();
						} catch (InterruptedException e) {
							this.cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("CFAImageCreator"));
							this.cancel(true);
						} catch (CancellationException e) {
							this.cancel(true);
						}
						debayerBackWorker = null;

						if (this.isCancelled()) {

							return null;
						}

					// multiply frame-data by factor
					////////////////////////////////
					} else if (result.equals("multiplyDataModeString")) {
						// Same multiply step, using the multiplier chosen in the options panel.
						DataMultiplierWorker multiWorker
								= new DataMultiplierWorker(frameData, product);

						WorkerPools.dataExecutor.submit(multiWorker);

						while (!multiWorker.isDone()) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								multiWorker.cancel(true);;

								multiWorker = null;

								return null;
							}
						}

						try {
							frameData = (Object[]) multiWorker.get();
						} catch (InterruptedException e) {
							this.cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("DataMultiplier"));
							this.cancel(true);
						} catch (CancellationException e) {
							this.cancel(true);
						}
						multiWorker = null;

						if (this.isCancelled()) {

							return null;
						}

					// add summand to frame-data
					////////////////////////////
					} else if (result.equals("addDataModeString")) {
						// Same add step, using the addend chosen in the options panel.
						DataAdderWorker addWorker
								= new DataAdderWorker(frameData, term);

						WorkerPools.dataExecutor.submit(addWorker);

						while (!addWorker.isDone()) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								addWorker.cancel(true);;

								addWorker = null;

								return null;
							}
						}

						try {
							frameData = (Object[]) addWorker.get();
						} catch (InterruptedException e) {
							this.cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("DataAdder"));
							this.cancel(true);
						} catch (CancellationException e) {
							this.cancel(true);
						}
						addWorker = null;

						if (this.isCancelled()) {

							return null;
						}
					} else if (result.equals("adjustBitDepthMode")) {
						// Same mapping from bit-depth mode to conversion code as in the loop.
						ImageConversionWorker scaleWorker = null;

						if (scaleOption.equals(TalbeVik.bitDepthModes[0])) {
							scaleWorker = new ImageConversionWorker(frameData, 0, 1.0d, true);

						} else if (scaleOption.equals(TalbeVik.bitDepthModes[1])) {
							scaleWorker = new ImageConversionWorker(frameData, 1, 1.0d, true);

						} else if (scaleOption.equals(TalbeVik.bitDepthModes[2])) {
							scaleWorker = new ImageConversionWorker(frameData, 4, 1.0d, true);

						} else {
							// With no loop to continue, an unmatched bit-depth mode here returns
							// null, so nothing is saved and done() sees no result.
							return null;
						}

						WorkerPools.conversionExecutor.submit(scaleWorker);

						while (!scaleWorker.isDone()) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}

							if (this.isCancelled()) {

								scaleWorker.cancel(true);;

								scaleWorker = null;

								return null;
							}
						}

						try {
							frameData = (Object[]) scaleWorker.get();
						} catch (InterruptedException e) {
							this.cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("ImageObjectConverterWorker"));
							this.cancel(true);
						} catch (CancellationException e) {
							this.cancel(true);
						}
						scaleWorker = null;

						if (this.isCancelled()) {
							scaleOption = null;

							return null;
						}
					}

					// now save frame-data
					//////////////////////
					String format = null;
					// These save settings stay null or 0 when passed to the saver in this branch.
					// They are only filled in after the save has completed.
					int quality = 0;
					String iccProfile = null;
					String compression = null;

					String fileName = ImageFormatDetector.stripExtension(((File)frameData[16]).getName());

					fileName += "-mod";

					// Same metadata slots and header override rules as in the file loop.
					double exposureTime = (Double)frameData[17];
					String sensorType = (String)frameData[20];
					String filterName = (String)frameData[19];
					double gain = (Double)frameData[18];

					if ((newImageHeader != null) & result.equals("manipulateHeaderModeString")) {

						if (newImageHeader[0] != null) {
							exposureTime = (Double)newImageHeader[0];
						}

						if (newImageHeader[1] != null) {
							gain = (Double)newImageHeader[1];
						}

						if (newImageHeader[2] != null) {
							filterName = (String)newImageHeader[2];
						}
					}

					String[] importedFITSKeys = (String[])frameData[43];
					String[] importedXISFProperties = (String[])frameData[44];

					// The saver gets the same arguments as in the loop, except that format,
					// quality, ICC profile and compression are always empty here.
					FrameSaver saveWorker = new FrameSaver(format, quality, iccProfile, compression,
							fileName, false, frameData,
							TalbeVik.defaults[4], debayerOption, newCFAPattern, sensorType, exposureTime,
							filterName, gain, null, null, null,
							null, null,
							null, false, true,
							null, null,
							null, null,
							null, null, importedFITSKeys,
                            importedXISFProperties);

					saveWorker.addPropertyChangeListener(saveWorker);

					frameData = null;

					WorkerPools.saveExecutor.submit(saveWorker);

					while (!saveWorker.isDone()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}

						if (this.isCancelled()) {
							saveWorker.cancel(true);;

							saveWorker = null;

							return null;
						}
					}

					try {
						// The single triple mirrors the loop's layout, so done() can treat both
						// modes the same way.
						result_objects[0] = saveWorker.get();

						result_objects[1] = importedFITSKeys;
						result_objects[2] = importedXISFProperties;

					} catch (InterruptedException e) {
						this.cancel(true);
					} catch (ExecutionException e) {
						WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));
						this.cancel(true);
					} catch (CancellationException e) {
						this.cancel(true);
					}

					if (this.isCancelled()) {

						saveWorker = null;

						return null;
					}

					format = saveWorker.getFormat();
					quality = saveWorker.getQuality();
					iccProfile = saveWorker.getIccProfile();
					compression = saveWorker.getTiffPath();

					saveWorker.clearResults();

					saveWorker.removePropertyChangeListener(saveWorker);

					saveWorker = null;

					// Shared loader inputs are released before the dialog closes and the single
					// triple is returned.
					firstFrameData = null;
					blackOffsetScaled = 0d;
					blackOffsetComet = 0d;
					blackOffsetBurble = 0d;
					cometChannel = null;
					burbleChannel = null;

					progressDialog.close();

					progressDialog = null;

					format = null;
					iccProfile = null;
					compression = null;

					prepareOptionsDialog = null;

					return result_objects;
				}

				return null;
			}

			// Reached when the options panel was not confirmed. The frame is left displayed and
			// done() restores the interface.
			return null;
		}

		// Reached when the file confirmation was declined or when files and objects were not set
		// as exactly one of the two.
		return null;
	}

	/**
	 * done runs on the Event Dispatch Thread once doInBackground has ended, including after
	 * cancellation. It must reverse everything the constructor and process() changed.
	 */
	@Override
	public void done() {

		// Closes a progress dialog left open by any early return in process().
		if (progressDialog != null) {

			progressDialog.close();

			progressDialog = null;
		}

		Object[] result = null;

		// get returns null when process() returned null. A cancelled task throws
		// CancellationException and an interrupt throws InterruptedException, and both are
		// ignored, so result stays null in those cases.
		try {
			result = this.get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			// Only an exception thrown from process() itself reaches this dialog. Errors in
			// sub-workers were already reported inside process().
			WorkerErrorDialog.showWorkerError(e, new String("BatchModifyActionListenerTask"));

		} catch (CancellationException e) {
		}

		files = null;

		objects = null;

		// The owner's currentImageData is cleared whatever the outcome.
		owner.currentImageData = null;

		// The shared flags and the first frame's dimensions are reset before refreshState, so the
		// refresh sees the idle state.
		WorkerPools.pendingRefresh = false;

		WorkerPools.batchActive = false;

		WorkerPools.imageWidth = 0;
		WorkerPools.imageHeight = 0;

		WorkerPools.refreshState();

		// The mouse handler is removed from the same view type that process() chose. This relies
		// on the three flags being unchanged since then.
		if (TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled) {
			WorkerPools.glViewer.removeMouseListener(AppState.mouseHandler);
			WorkerPools.glViewer.removeMouseMotionListener(AppState.mouseHandler);

			WorkerPools.glViewer.display();

		} else {
			WorkerPools.imagePanel.removeMouseListener(AppState.mouseHandler);
			WorkerPools.imagePanel.removeMouseMotionListener(AppState.mouseHandler);

			WorkerPools.imagePanel.repaint();
		}

		// Restores the listener removed in the constructor, after the view has been redrawn.
		WorkerPools.frameSelectionModel.addListSelectionListener(WorkerPools.frameSelectionListener);

		// A null result, from cancellation, failure or a declined dialog, takes the else branch.
		// That branch still submits one updater, with no files.
		if (result != null) {
			int help = result.length / 3; // three parts output: File, FK, XISFP
			for (int i = 0; i < help; i++) {
				// Each triple gets its own one-element array. A triple whose file slot is null,
				// such as one skipped in bit-depth mode, passes an array holding null.
				File[] resultFiles = new File[1];

				if (result[i * 3] != null) {
					resultFiles[0] = (File) result[i * 3];
				}

				String[] importedFITSKeys = null;

				if (result[i * 3 + 1] != null) {
					importedFITSKeys = (String[]) result[i * 3 + 1];
				}

				String[] importedXISFProperties = null;

				if (result[i * 3 + 2] != null) {
					importedXISFProperties = (String[]) result[i * 3 + 2];

				}

				// Only the last triple's updater gets fireAction set to true. With 3 files the
				// result has 9 entries, help is 3, and only i = 2 fires.
				boolean fireAction = false;

				if (i == help - 1) {
					fireAction = true;
				}

				// Each updater gets one saved file, TalbeVik.defaults[4], the owner's
				// working-directory flag and that file's imported metadata. It is registered as
				// its own listener and submitted to frameExecutor.
				FrameDetailsUpdater detailsWorker
						= new FrameDetailsUpdater(false, resultFiles, TalbeVik.defaults[4],
								owner.workingDirReady, true, false,
								true, fireAction,
								importedFITSKeys, importedXISFProperties);

				detailsWorker.addPropertyChangeListener(detailsWorker);

				WorkerPools.frameExecutor.submit(detailsWorker);

				resultFiles = null;
				importedFITSKeys = null;
				detailsWorker = null;
			}

			result = null;

		} else {

			// With nothing saved, a single updater with null files and fireAction set to true is
			// still submitted.
			FrameDetailsUpdater detailsWorker
					= new FrameDetailsUpdater(false, null, null,
							owner.workingDirReady, true, false,
							true, true,
							null, null);

			detailsWorker.addPropertyChangeListener(detailsWorker);

			WorkerPools.frameExecutor.submit(detailsWorker);
		}
	}

	/**
	 * The worker-thread entry point only delegates to the no-argument process(), whose Object[]
	 * becomes the value that done() reads through get().
	 */
	@Override
	protected Object[] doInBackground() {
		return process();
	}
}
