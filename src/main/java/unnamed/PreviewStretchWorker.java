package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;

/**
 * SwingWorker that builds the preview of the current frame: clones it, optionally neutralizes the
 * background, derives black/white/stretch/base values from the selected preset, runs the filter
 * matching the raster data type, then shows the result in the image viewer or saves it. Much of
 * its state is static and shared with the control panel and the next worker.
 */
public class PreviewStretchWorker extends SwingWorker<Void, Void> implements PropertyChangeListener {

	/**
	 * Preset labels are parsed by substring in runFilter ("30% BG", "2,5%", "2 sigma", "5 sigma"),
	 * so a renamed entry changes the derived fractions. Entry 0 is also compared verbatim to
	 * select the no-stretch path.
	 */
	private static final String[] stretchPresets = { "no stretch (data as is)",
			"10% BG, 5 sigma, 2,5% base",
			"10% BG, 5 sigma, 0,0% base",
			"10% BG, 3 sigma, 2,5% base",
			"10% BG, 3 sigma, 0,0% base",
			"15% BG, 5 sigma, 2,5% base",
			"15% BG, 5 sigma, 0,0% base",
			"15% BG, 3 sigma, 2,5% base",
			"15% BG, 3 sigma, 0,0% base",
			"20% BG, 5 sigma, 2,5% base",
			"20% BG, 5 sigma, 0,0% base",
			"20% BG, 3 sigma, 2,5% base",
			"20% BG, 3 sigma, 0,0% base",
			"30% BG, 2 sigma, 0,0% base"			
								};
	static double baseFraction;
	static double bgFraction;
	static double sigmaFactor;
	/**
	 * Index 7 is "15% BG, 3 sigma, 2,5% base"; runFilter overwrites this from the combo box on
	 * every run.
	 */
	public static int selectedPresetIndex = 7;
	public static final JComboBox stretchPresetBox = new JComboBox(stretchPresets);
	public static Object[] frameData;
	public static double[] backgroundStats;
	public static File imageFile;
	public static String imageName;
	public static double blackPoint;
	public static double whitePoint;
	public static int sliderValue;
	public static double stretchParam;
	public static double basePedestal;
	public static JCheckBox stretchCheckBox = new JCheckBox("stretch");
	public static JCheckBox neutralizeBgCheckBox = new JCheckBox("neutralize-BG");
	public static boolean autoStretchEnabled = false;
	public static JCheckBox invertDataCheckBox = new JCheckBox("invert data");
	/**
	 * While any busyFlag is set, refreshPreview does not start a new filter.
	 */
	public static boolean busyFlagB = false;
	public static boolean busyFlagC = false;
	public static boolean busyFlagD = false;
	public static boolean busyFlagE = false;
	public static boolean busyFlagF = false;
	public static boolean previewPending = false;
	public static JButton saveButton = new JButton("save");
	static boolean newFilterQueued = false;
	public static ProcessingActionListener previewHolder;
	private Object[] workingFrame;
	public static final Dimension stretchBoxSize = new Dimension(184,44);
	public static final Dimension neutralizeBoxSize = new Dimension(150,44);
	public static final Dimension invertBoxSize = new Dimension(256,44);
	public static int stepFlagB = 1;
	public static int stepFlagC = 1;
	public static int stepFlagD = 1;
	public static int stepFlagE = 1;
	public static int stepFlagF = 1;	
	/**
	 * presetBusy flags mark control values that this worker thread has set and scheduled on the
	 * EDT. J is the black point, K is the white point and gamma, L is stretch and M is the base
	 * pedestal. While any of them is set, progress events are not forwarded to the progress bar.
	 */
	static boolean presetBusyJ = false;
	static boolean presetBusyK = false;
	static boolean presetBusyL = false;
	static boolean presetBusyM = false;
	public static ControlPanel ddpSettings;
	static boolean showOnFlagN = true;
	static boolean showOnFlagO = false;
	static boolean showOnFlagP = true;
	/**
	 * Set when a new frame is passed in and cleared in done(). While it is true, refreshPreview
	 * starts nothing, so a slider change cannot pre-empt the first filter of a frame.
	 */
	private static boolean initialFrameFlag = true;
	/**
	 * False while a worker is built or running. done() sets it back to true.
	 */
	public static boolean finished = false;
	/**
	 * Largest pixel value of the working frame. It is the scale for the base pedestal and for the
	 * stretch solve.
	 */
	private static double referenceLevel;
	
	private boolean saveUnstretched;
	private boolean stretchSelected = true;
	private boolean neutralizeSelected = false;
	private boolean invertSelected = false;
	/**
	 * Raster DataBuffer type code. runFilter only handles 0, 1, 2 and 4; for any other value no
	 * filter runs and maxPixelValue stays -1.
	 */
	private int dataType; // [0:ubyte, 1:ushort, 2:short, 4:float]
	private double maxPixelValue;
	
	
	/**
	 * Forwards this worker's progress to the shared progress bar, but only while no preset update
	 * is pending on the EDT. The name is compared with ==, which relies on the property name being
	 * the interned literal that SwingWorker fires.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent e) {
		
		if ("progress" == e.getPropertyName() & 
				!(presetBusyJ | presetBusyK | presetBusyL | presetBusyM)) {
			final int progress = (Integer) e.getNewValue();
			WorkerPools.progressBar.setValue(progress);
		}
	}
	
	/**
	 * A null dataFrame means re-filter the frame already held in frameData; a non-null one
	 * replaces it. The constructor runs on the caller's thread, and for int32/float/double frames
	 * it blocks there until the normalisation to float [0,1] finishes.
	 */
	public PreviewStretchWorker(Object[] dataFrame, final boolean saveImage, final File imgFile) {

		if (TalbeVik.disableTooltips) {
			
			// disable tool-tips while the filter runs
			ToolTipManager.sharedInstance().setEnabled(false);
		}
		
		// Start each worker with no preset update marked pending, so progress reporting is
		// enabled.
		presetBusyJ = false;
		presetBusyK = false;
		presetBusyL = false;
		presetBusyM = false;
		
		// stash image file info for reference
		if (imgFile == null) {
			
			// imageFile is not cleared here, so a refilter keeps the previous file reference.
			imageName = "no image in image viewer";
			
		} else {
			
			imageFile = imgFile; // reference
			imageName = imageFile.getName().toString(); // reference name up to 75 chars
			if (imageName.length() > 75) {
				// Keeps the last 75 characters, so the extension stays visible. For example, a 90
				// character name loses its first 15.
				imageName = imageName.substring((imageName.length() - 75), imageName.length());
			} 
		}
   		SwingUtilities.invokeLater(new ProgressPanelUpdater(this));
		// determine if passed-in source image is new
   		// or is a copy of an existing frame to be refiltered
		if (dataFrame == null) {
			
			initialFrameFlag = false;
			
			// if there is already an image data frame set and an image file reference
			if (imageFile != null && frameData != null) {
									
				ConsolePanel.writeLine("PREVIEW FILTER: refiltering: " + imageFile.getName().toString());
			}
		} else {
			
			// This uses imageFile, which the caller is expected to have set with imgFile; if both
			// are null this throws.
			ConsolePanel.writeLine("PREVIEW FILTER: filtering new frame:" + imageFile.getName().toString());
			
			// set flag to apply filter after DDP Panel initializes
			initialFrameFlag = true;
			
			// reset the background statistics object to null
			backgroundStats = null;
			
			// get a reference to the original passed-in data frame
			frameData = dataFrame;
			
			// only process if the passed-in frame has data
			if (frameData != null) {
				
				// refresh image viewer
				UiRefresher.refresh(false);
				
				// determine data type of provided image
				int dataType = ((BufferedImage) frameData[1]).getRaster().getDataBuffer().getDataType();
				
				// if a 3, 4 or 5 (int32, float32 or float64) image, normalize the image for preview
				if (dataType == 3 | dataType == 4 | dataType == 5) {
					
					// Frames tagged with keywords[5] (correction model) keep their raw values,
					// because their black/white points are read from workingFrame[37] in data
					// units.
					boolean notNormalized = true;
					
					// skip the conversion for a correction model frame
					if (frameData[24] != null) {
						
						if (((String) frameData[24])
								.equals(TalbeVik.keywords[5])) {
							
							notNormalized = false;
						}
					}
					
					if (notNormalized) {
						
						if (dataType == 3) {
							
							ConsolePanel.writeLine("PREVIEW FILTER: converting 32bits"
									+ " INTEGER data type frame to normalised 32bits FLOAT data type frame with range [0,1]");
							
						} else if (dataType == 4) {
							
							ConsolePanel.writeLine("PREVIEW FILTER: converting 32bits"
									+ " FLOAT data type frame to normalised 32bits FLOAT data type frame with range [0,1]");
							
						} else if (dataType == 5) {
							
							ConsolePanel.writeLine("PREVIEW FILTER: converting 64bits"
									+ " DOUBLE data type frame to normalised 32bits FLOAT data type frame with range [0,1]");
						}
						
						// Target type 4 is float with a maximum of 1.0, matching the "[0,1]"
						// console text.
						ImageConversionWorker convertObject = 
								new ImageConversionWorker(frameData, 4, 1.0D, true);
						WorkerPools.imageExecutor.submit(convertObject);
						
						// wait for the task to finish
						while (!convertObject.isDone()) {
							
							try {
								Thread.sleep(100);
								
							} catch (final InterruptedException ignore) { }
							
							// check if user has cancelled
							if (isCancelled()) {
								
								convertObject.cancel(true);
								convertObject = null;
								
								// Dropping frameData on cancel means a later refreshPreview will
								// not start a filter until a new frame is supplied.
								frameData = null;
								return;
							}
						}
						
						try {
							frameData = (Object[]) convertObject.get();
							
							ConsolePanel.writeLine("PREVIEW FILTER: conversion succesfull");
							
						} catch (final InterruptedException ignore) {
							
							ConsolePanel.writeLine("PREVIEW FILTER: conversion was interrupted");
							// On any conversion failure the worker cancels itself; the isCancelled
							// check below then drops frameData.
							cancel(true);
							
						} catch (final ExecutionException e) {
							
							ConsolePanel.writeLine("PREVIEW FILTER: conversion encountered an execution exception");
							WorkerErrorDialog.showWorkerError(e,
									new String("ImageObjectConverterWorker"));
							cancel(true);
							
						} catch (final CancellationException ignore) {
							
							ConsolePanel.writeLine("PREVIEW FILTER: conversion was cancelled");
							cancel(true);
						}
						
						convertObject = null;
					}
					
					if (isCancelled()) {
						
						frameData = null;
						return;
					}
				}
			}
		}
		
		// check checkbox status
		if (stretchCheckBox.isSelected()) {
			
			// Checkbox states are sampled once here, so changing a box mid-run does not affect
			// this worker.
			stretchSelected = true;
			
		} else {
			
			stretchSelected = false;
		}	
		if (neutralizeBgCheckBox.isSelected()) {
			
			neutralizeSelected = true;
			
		} else {
			
			neutralizeSelected = false;
		}
		if (invertDataCheckBox.isSelected()) {
			
			invertSelected = true;
			
		} else {
			
			invertSelected = false;
		}
		
		// stash the save request for use by the filter
		this.saveUnstretched = saveImage;
		
		// set flag for intermediate housekeeping between source image swaps
		finished = false;		
	}
	
	
	/**
	 * Method to pass some control panel settings from new reference frame to the new panel 
	 * 
	 * @param stretchParam
	 */
	public void applySettings(final double stretchParam,
							  final int dataType) {
		
		if (ddpSettings == null) {
			
			// All step factors restart at 1; the refine*Step calls below are expected to advance
			// them.
			stepFlagB = 1; // black point slider step factor
			stepFlagC = 1; // white point slider step factor
			stepFlagD = 1; // stretch steps
			stepFlagE = 1; // base steps
			stepFlagF = 1; // bg fraction steps
			
			ddpSettings = new ControlPanel(stretchParam,
											2000,
											0.0D,
											stretchParam,
											stretchParam,
											0.0D,
											0.0D,
											15,
											25,
											0,
											dataType,
											50,
											0);
			
			// set spinner step control factors to show spinner array at next opening
			if (stepFlagB == 1) {
				
				ddpSettings.refineBlackPointStep(true);
			}
			if (stepFlagC == 1) {
				
				ddpSettings.refineWhitePointStep(true);
			}
			if (stepFlagD == 1) {
				
				ddpSettings.refineStretchStep(true);
			}
			if (stepFlagE == 1) {
				
				ddpSettings.refineBaseStep(true);
			}
			if (stepFlagF == 1) {
				
				ddpSettings.refineContrastStep(true);
			}
			
			// schedule refresh of panel and slider
			SwingUtilities.invokeLater(new PanelRefresher(this));
			
		} else {
			
			// only need to set this if it has changed
			if (ddpSettings.getStretchParam() != stretchParam) {
				
				// Remember the current step factors so they can be restored on the rebuilt panel.
				int lastStepFlagB = stepFlagB;
				int lastStepFlagC = stepFlagC;
				int lastStepFlagD = stepFlagD;
				int lastStepFlagE = stepFlagE;
				int lastStepFlagF = stepFlagF;

				stepFlagB = 1; // black point slider step factor
				stepFlagC = 1; // white point slider step factor
				stepFlagD = 1; // stretch steps
				stepFlagE = 1; // base steps
				stepFlagF = 1; // bg fraction steps
				
				// use current settings to calculate input values for new reference value
				double referenceValue = ddpSettings.referenceSpinner.getValue();
				// Proportional rescale: the ratio of each value to the old maximum is kept under
				// the new maximum.
				double blackPoint = (ddpSettings.getBlackPoint() / 
						ddpSettings.getStretchParam()) * stretchParam;
				double whitePoint = (ddpSettings.getWhitePoint() / 
						ddpSettings.getStretchParam()) * stretchParam;
				double basePedestal = (ddpSettings.getBasePedestal() / 
						ddpSettings.getStretchParam()) * stretchParam;
				double baseFraction = (ddpSettings.getBaseFraction() / 
						ddpSettings.getStretchParam()) * stretchParam;
				double sigmaValue = ddpSettings.endSpinner.getValue();
				int iterationsValue = ddpSettings.minSpinner.getValue();
				int thresholdValue = ddpSettings.maxSpinner.getValue();
				int tolerance = ddpSettings.stepSpinner.getValue();
				int kernelRadius = ddpSettings.radiusSpinner.getValue();
				double rangeValue = (ddpSettings.getRangeValue() / 
						ddpSettings.getStretchParam()) * stretchParam;
			
				// clear current control panel
				ddpSettings.dispose();
				// The old panel is disposed before the new one replaces the static reference, so
				// no two panels coexist.
				ddpSettings = null;
				ddpSettings = new ControlPanel(stretchParam,
												referenceValue,
												blackPoint,
												whitePoint,
												basePedestal,
												baseFraction,
												sigmaValue,
												iterationsValue,
												thresholdValue,
												tolerance,
												dataType,
												kernelRadius,
												rangeValue);
				
				// re-establish slider adjustment flags
				while (stepFlagB < lastStepFlagB) {
					
					boolean toggle = false;
					if (stepFlagB == lastStepFlagB - 1) {
						
						toggle = true;
					}					
					ddpSettings.refineBlackPointStep(toggle);
				}
				while (stepFlagC < lastStepFlagC) {
					
					boolean toggle = false;
					if (stepFlagC == lastStepFlagC - 1) {
						
						toggle = true;
					}
					ddpSettings.refineWhitePointStep(toggle);
				}
				while (stepFlagD < lastStepFlagD) {
					
					boolean toggle = false;
					if (stepFlagD == lastStepFlagD - 1) {
						
						toggle = true;
					}
					ddpSettings.refineStretchStep(toggle);
				}
				while (stepFlagE < lastStepFlagE) {
					
					boolean toggle = false;
					if (stepFlagE == lastStepFlagE - 1) {
						
						toggle = true;
					}
					ddpSettings.refineBaseStep(toggle);
				}
				while (stepFlagF < lastStepFlagF) {
					
					boolean toggle = false;
					if (stepFlagF == lastStepFlagF - 1) {
						
						toggle = true;
					}
					ddpSettings.refineContrastStep(toggle);
				}
				
				// schedule task to refresh panel and slider
				SwingUtilities.invokeLater(new PreviewFilterUpdater(this));
			}
		}		
	}

	/**
	 * Main filter pipeline, run on the worker thread. It returns null in every case. On
	 * cancellation it returns early, and any previously scheduled EDT updates still run. Progress
	 * goes 1 → 12 → 19 → 20..95 → 100.
	 */
	public Void runFilter() {
		
		if (frameData != null) {
			
			// if user has cancelled, clean up and return
			if (isCancelled()) {
				
				return null;
			}
			
			// The working frame is cloned from frameData, so filtering never touches the source
			// frame and a refilter can start from the original again.
			setProgress(1);
			
			String presetFlag = null;
			
			if (frameData[24] != null) {
				
				// workingFrame[24] holds a frame-kind tag that is compared against
				// TalbeVik.keywords entries.
				presetFlag = (String) frameData[24];
			}
			
			ConsolePanel.writeLine("PREVIEW FILTER: creating clone of frame...");
			
			// create a clone of the data frame to compute frame statistics
			workingFrame = ImageFrames.copyAndCrop(frameData, false);
			
			// neutralize background if box is selected
			if (neutralizeSelected) {
				
				ConsolePanel.writeLine("PREVIEW FILTER: applying background"
						+ " neutralization to frame");
				
				BackgroundNeutralizer backgroundNeutralizeTask =
						new BackgroundNeutralizer(workingFrame);
				WorkerPools.neutralizerExecutor.submit(backgroundNeutralizeTask);
				
				// wait for the task to finish
				while (!backgroundNeutralizeTask.isDone()) {
					
					try {
						Thread.sleep(100);
						
					} catch (final InterruptedException ignore) { }
					
					// check if user has cancelled
					if (isCancelled()) {
						
						backgroundNeutralizeTask.cancel(true);
						backgroundNeutralizeTask = null;
						return null;
					}
					
					// set this worker's progress indicator
					setProgress((int) (1 + 
							backgroundNeutralizeTask.getProgress() * 0.11D));
				}
				
				try {
					workingFrame = (Object[]) backgroundNeutralizeTask.get();
					
					ConsolePanel.writeLine("PREVIEW FILTER: background"
							+ " neutralization successful");
					
				} catch (final InterruptedException ignore) {
					
					ConsolePanel.writeLine("PREVIEW FILTER: background "
							+ "neutralization was interrupted");
					cancel(true);
					
				} catch (final ExecutionException e) {
					
					ConsolePanel.writeLine("PREVIEW FILTER: background"
							+ " neutralization encountered an exectuion exception");
					WorkerErrorDialog.showWorkerError(e, 
							new String("BackgroundNeutralizerWorker"));
					cancel(true);
					
				} catch (final CancellationException ignore) {
					
					ConsolePanel.writeLine("PREVIEW FILTER: background"
							+ " neutralization was cancelled");
					cancel(true);
				}

				backgroundNeutralizeTask = null;
				
				if (isCancelled()) {
					
					return null;
				}
			}
			
			// just save the un-stretched image if box is selected
			if (saveUnstretched & !stretchSelected) {

				final File[] savedFile = new File[1];
				final String savedFileName = 
						ImageFormatDetector.stripExtension(((File) workingFrame[16]).getName());
				final String stFileName = savedFileName + "-NoSt"; // add saved-name suffix
				
				setProgress(14);
				
				if (invertSelected) {
					
					LuminanceInverter inverterTask = new LuminanceInverter(workingFrame);
					WorkerPools.invertExecutor.submit(inverterTask);
					
					// wait for the task to finish
					while (!inverterTask.isDone()) {
						
						try {
							Thread.sleep(100);
							
						} catch (final InterruptedException ignore) { }
						
						// check if user has cancelled
						if (isCancelled()) {
							
							inverterTask.cancel(true);
							inverterTask = null;
							return null;
						}
					}
					
					try {
						workingFrame = (Object[]) inverterTask.get();
						
					} catch (final InterruptedException ignore) {
						
						cancel(true);
						
					} catch (final ExecutionException e) {
						
						WorkerErrorDialog.showWorkerError(e,
								new String("InvertLuminanceOnImageObjectWorker"));
						cancel(true);// send the interrupt for this task to stop when it can
						
					} catch (final CancellationException ignore) {
						
						cancel(true); // send the interrupt for this task to stop when it can
					}
					
					inverterTask = null;
					
					if (isCancelled()) {
						
						return null;
					}
				}
				
				// stash the frame's header values if present in the frame object
				double imageRotation = 0;
				if (workingFrame[17] != null) {

					imageRotation = (double) workingFrame[17];
				}

				String galacticLongitude = null;
				if (workingFrame[20] != null) {

					galacticLongitude = (String) workingFrame[20];
				}

				String galacticLatitude = null;
				if (workingFrame[19] != null) {

					galacticLatitude = (String) workingFrame[19];
				}

				double decimalDegreeRA = 0;
				if (workingFrame[18] != null) {

					decimalDegreeRA = (double) workingFrame[18];
				}

				String[] originalHeaderTitles = null;
				if (workingFrame[43] != null) {

					originalHeaderTitles = (String[]) workingFrame[43];
				}

				String[] originalHeaderValues = null;
				if (workingFrame[44] != null) {

					originalHeaderValues = (String[]) workingFrame[44];
				}

				ConsolePanel.writeLine("PREVIEW FILTER: saving unstretched frame");
				
				setProgress(18);
				
				final FrameSaver saveImageObjectTask = new FrameSaver(null,
														0,
														null,
														null, 
														stFileName, 
														true,
														workingFrame, 
														TalbeVik.keywords[4],
														"no",
														"",
														galacticLongitude,
														imageRotation,
														galacticLatitude,
														decimalDegreeRA,
														null,
														null,
														null,
														null,
														null,
														null,
														false,
														true,
														null,
														null,
														null,
														null,
														null,
														null,
														originalHeaderTitles,
														originalHeaderValues);
				
				// add this task as a progress listener
				saveImageObjectTask.addPropertyChangeListener(saveImageObjectTask);
				
				// execute the task
				workingFrame = null;
				WorkerPools.saveExecutor.submit(saveImageObjectTask);
				
				// wait for the task to finish
				while (!saveImageObjectTask.isDone()) {
					
					try {
						Thread.sleep(100);
						
					} catch (final InterruptedException ignore) { }
					
					if (isCancelled()) {
						
						saveImageObjectTask.cancel(true);
						return null;
					}
				}
				
				try {
					savedFile[0] = (File) saveImageObjectTask.get();
					
				} catch (final InterruptedException ignore) {
					
					cancel(true);
					
				} catch (final ExecutionException e) {
					
					WorkerErrorDialog.showWorkerError(e,
							new String("GeneralImageSaver"));
					cancel(true);
					
				} catch (final CancellationException ignore) {
					
					cancel(true);
				}

				saveImageObjectTask.clearResults();
				saveImageObjectTask.removePropertyChangeListener(saveImageObjectTask);
				
				if (isCancelled()) {
					
					return null;
				}
				
				ConsolePanel.writeLine("PREVIEW FILTER: unstretched frame saved");
				
				setProgress(66);
				
				// call in a task to update the saved file's details
				final FrameDetailsUpdater metaDataPreprocessor = 
						new FrameDetailsUpdater(
										false,
										savedFile,
										TalbeVik.keywords[4],
										false,
										false,
										false,
										false,
										false,
										originalHeaderTitles,
										originalHeaderValues);
				metaDataPreprocessor.addPropertyChangeListener(metaDataPreprocessor);
				// The details update is submitted but not waited on; progress reaches 100 before
				// it finishes.
				WorkerPools.frameExecutor.submit(metaDataPreprocessor);
				
				if (isCancelled()) {
					
					return null;
				}
				
				setProgress(100);
				
				return null;
			}
			
			// get the image data type
			dataType = ((BufferedImage) workingFrame[1]).getRaster().getDataBuffer().
					getDataType();
			
			// determine if image dimensions require assigning the traditional image viewer
			if (TalbeVik.openGlAvailable & TalbeVik.viewerEnabledFlag) {
				
				// test if the current image may be too large
				final int imageWidth = ((BufferedImage) workingFrame[1]).getWidth();
				final int imageHeight = ((BufferedImage) workingFrame[1]).getHeight();
				if (ImageCanvas.maxTextureSize != null) {
					
					if (imageWidth > (0.95D * ImageCanvas.maxTextureSize[0]) |
							imageHeight > (0.95D * ImageCanvas.maxTextureSize[0])) {
						
						if (TalbeVik.viewerEnabled) {
							
							WorkerPools.glViewer = null;
							WorkerPools.disposeGlViewer();
							TalbeVik.viewerEnabled = false;
							
							// refresh image viewer
							UiRefresher.refresh(true);
							
							ConsolePanel.writeLine("IMAGE VIEWER: disabling openGL image viewer" + 
									System.lineSeparator() + 
									"IMAGE VIEWER: image dimensions are larger than the Maximum Texture size");
						}
						
					} else {
						
						if (!TalbeVik.viewerEnabled) {
							
							// remove current traditional viewer
							if (WorkerPools.imagePanel != null) {
								
								WorkerPools.imagePanel.running = false;
								
								// wait until the viewer has finished
								while (!WorkerPools.imagePanel.finished) {
									
									try {
										Thread.sleep(50);
										
									} catch (final InterruptedException ignore) { }
								}
							}
							
							// remove traditional viewer
							WorkerPools.imagePanel = null;
							
							// create the openGL viewer
							WorkerPools.createGlViewer();
							TalbeVik.viewerEnabled = true;
							
							// refresh image viewer
							UiRefresher.refresh(true);
							
							ConsolePanel.writeLine("IMAGE VIEWER: enabling openGL image viewer");
						}
					}
				}
			}
			
			if (isCancelled()) {
				
				return null;
			}
			
			setProgress(12);
			
			// get the pixel bit depth from the ColorModel
			final int bitDepth = ((BufferedImage) workingFrame[1]).getColorModel().getPixelSize() / 
					((BufferedImage) workingFrame[1]).getColorModel().getNumComponents();				
			
			// determine the maximum possible pixel value of the current image
			maxPixelValue = -1;
			if (dataType == 0 | dataType == 1 |	dataType == 2) {
				// For type 2 (signed short) this still gives 65535.
				maxPixelValue = (1 << bitDepth) - 1;

			} else if (dataType == 4) {

				// For float frames the maximum comes from the data itself, not from the type.
				maxPixelValue = Statistics.maxPixelValue(workingFrame);
			}
			
			// ensure slider positions are scaled properly to the new image's max value
			applySettings(maxPixelValue, dataType);
			
			final String masterPreset = (String) stretchPresetBox.
					getItemAt(stretchPresetBox.getSelectedIndex());
			selectedPresetIndex = stretchPresetBox.getSelectedIndex();
			
			// update static values based on newly selected preset values
			selectedPresetIndex = stretchPresetBox.getSelectedIndex();
			// Fractions are taken from the preset label text; the defaults are 10% BG, a 0.0 base
			// and 3 sigma.
			if (masterPreset.contains("30% BG")) {
				
				bgFraction = 0.30D;
				
			} else if (masterPreset.contains("20% BG")) {
				
				bgFraction = 0.20D;
				
			} else if (masterPreset.contains("15% BG")) {
				
				bgFraction = 0.15D;
				
			} else {
				
				bgFraction = 0.10D;
			}
			if (masterPreset.contains("2,5%")) {
				
				baseFraction = 0.025D;
				
			} else {
				
				baseFraction = 0.0D;
			}
			if (masterPreset.contains("2 sigma")) {
				
				sigmaFactor = 2.0D;
				
			} else if (masterPreset.contains("5 sigma")) {
				
				sigmaFactor = 5.0D;
				
			} else {
				
				sigmaFactor = 3.0D;
			}
			
			// background level used as reference by the auto DDP calculation
			double backgroundLevel = 0.0D;
			
			presetBusyK = false; // clear flag for a possible white point setting
			presetBusyJ = false; // clear flag for a possible black point setting
			
			// set black point output variable
			if (presetFlag != null) {
				
				// keywords[13] frames get no base, a doubled BG fraction and a halved sigma. For
				// example, "15% BG, 5 sigma" becomes 30% and 2.5.
				if (presetFlag.equals(TalbeVik.keywords[13])) {

					baseFraction = 0.0D;
					bgFraction *= 2.0D;
					sigmaFactor /= 2.0D;
				}
				if (presetFlag.equals(TalbeVik.keywords[5])) { // is a correction model

					if (workingFrame[37] != null) {

						// get any stored black & white point values
						double[][] imageRanges = (double[][]) workingFrame[37];

						// The black point takes the lowest stored range minimum and the white
						// point the highest maximum across all the rows in [37].
						double blackLevel = Double.POSITIVE_INFINITY;
						double whiteLevel = Double.NEGATIVE_INFINITY;
						for (int i=0; i<imageRanges.length; i++) {

							if (imageRanges[i][0] < blackLevel) {

								blackLevel = imageRanges[i][0];
							}
							if (imageRanges[i][1] > whiteLevel) {

								whiteLevel = imageRanges[i][1];
							}
						}
						imageRanges = null;
						
						// set the white point controls
						whitePoint = whiteLevel;
						
						// set flag for slider method called from this worker thread
						presetBusyK = true;
						// A slider value of 2000 gives gamma 10^((4000-2000)/1000)/100 = 1.0.
						sliderValue = 2000;

						// schedule Gamma adjustment update
						SwingUtilities.invokeLater(new SpinnerValueTask(this));

						// set the black point controls
						blackPoint = blackLevel;
						
						// set flag for slider method called from a worker thread
						presetBusyJ = true;

						// schedule black point adjustment update
						SwingUtilities.invokeLater(new PanelRefreshTask(this));

						// refresh stored loaded value format strings to match output string format
						String blackPointString;
						String whitePointString;
						if (dataType == 0 | dataType == 1 |	dataType == 2) {
							
							blackPointString = Integer.toString((int) Math.round(blackPoint));
							whitePointString = Integer.toString((int) Math.round(whitePoint));
							
						} else if (dataType == 4) {
							
							blackPointString = TalbeVik.numberFormat.format(blackPoint);
							whitePointString = TalbeVik.numberFormat.format(whitePoint);
							
						} else {
							
							blackPointString = TalbeVik.numberFormat.format(blackPoint);
							whitePointString = TalbeVik.numberFormat.format(whitePoint);
						}
						
						ConsolePanel.writeLine("PREVIEW FILTER: load correction model,"
								+ " black (B) point set to " + blackPointString +
								System.lineSeparator() + "PREVIEW FILTER: load correction model,"
								+ " white (W) point set to " + whitePointString + 
								System.lineSeparator() + "PREVIEW FILTER: load correction model,"
								+ " reset gamma correction (G) to 1.0");
					}
				
				} else if (presetFlag.equals(TalbeVik.keywords[6])) { // is a BPM
					
					// set the white point controls
					whitePoint = maxPixelValue;
					
					// set flag for slider method called from this worker thread
					presetBusyK = true;
					sliderValue = 2000;

					// schedule Gamma adjustment update
					SwingUtilities.invokeLater(new ProgressValueUpdater(this));

					// set the black point controls
					blackPoint = 0.0D;
					
					// set flag for slider method called from a worker thread
					presetBusyJ = true;

					// schedule black point adjustment update
					SwingUtilities.invokeLater(new PanelRedrawTask(this));

					// refresh stored loaded value format strings to match output string format
					String blackPointString;
					String whitePointString;
					if (dataType == 0 | dataType == 1 |	dataType == 2) {
						
						blackPointString = Integer.toString((int) Math.round(blackPoint));
						whitePointString = Integer.toString((int) Math.round(whitePoint));
						
					} else if (dataType == 4) {
						
						blackPointString = TalbeVik.numberFormat.format(blackPoint);
						whitePointString = TalbeVik.numberFormat.format(whitePoint);
						
					} else {
						
						blackPointString = TalbeVik.numberFormat.format(blackPoint);
						whitePointString = TalbeVik.numberFormat.format(whitePoint);
					}
					
					ConsolePanel.writeLine("PREVIEW FILTER: load Bad Pixel Map,"
							+ " black (B) point set to " + blackPointString +
							System.lineSeparator() + "PREVIEW FILTER: load Bad Pixel Map,"
							+ " white (W) point set to " + whitePointString + 
							System.lineSeparator() + "PREVIEW FILTER: load Bad Pixel Map,"
							+ " reset gamma correction (G) to 1.0");
				
				} else if (((String) stretchPresetBox.getItemAt(stretchPresetBox.getSelectedIndex()))
						.equals("no stretch (data as is)") ) {

					// set the white point controls
					whitePoint = maxPixelValue;
					
					// set flag for slider method called from this worker thread
					presetBusyK = true;
					sliderValue = 2000;

					// schedule Gamma adjustment update
					SwingUtilities.invokeLater(new SpinnerResetTask(this));

					// set the black point controls
					blackPoint = 0.0D;
					
					// set flag for slider method called from a worker thread
					presetBusyJ = true;

					// schedule black point adjustment update
					SwingUtilities.invokeLater(new PanelUpdateTask(this));

					// refresh stored loaded value format strings to match output string format
					String blackPointString;
					String whitePointString;
					if (dataType == 0 | dataType == 1 |	dataType == 2) {
						
						blackPointString = Integer.toString((int) Math.round(blackPoint));
						whitePointString = Integer.toString((int) Math.round(whitePoint));
						
					} else if (dataType == 4) {
						
						blackPointString = TalbeVik.numberFormat.format(blackPoint);
						whitePointString = TalbeVik.numberFormat.format(whitePoint);
						
					} else {
						
						blackPointString = TalbeVik.numberFormat.format(blackPoint);
						whitePointString = TalbeVik.numberFormat.format(whitePoint);
					}
					
					ConsolePanel.writeLine("PREVIEW FILTER: no stretch (show data as is),"
							+ " black (B) point set to " + blackPointString +
							System.lineSeparator() + "PREVIEW FILTER: no stretch (show data as is),"
							+ " white (W) point set to " + whitePointString + 
							System.lineSeparator() + "PREVIEW FILTER: no stretch (show data as is),"
							+ " reset gamma correction (G) to 1.0");
				
				} else if (
						(ddpSettings.stretchEnabledBox.isSelected() & 
								ddpSettings.ddpEnabledBox.isSelected()) &
								initialFrameFlag |
						(ddpSettings.stretchEnabledBox.isSelected() &
								newFilterQueued)) {
					
					// set the white point controls
					whitePoint = maxPixelValue;
					
					// set flag for slider method called from this worker thread
					presetBusyK = true;
					sliderValue = 2000;

					// schedule Gamma adjustment update
					SwingUtilities.invokeLater(new ProgressValueResetUpdater(this));

					// calculate the reference stretch level
					referenceLevel = Statistics.maxPixelValue(workingFrame);

					// get black & white background statistics if not previously done
					if (backgroundStats == null) { 

						// calculate a working black point using default DDP model params
						BlackPointWorker blackPointTask = new BlackPointWorker(workingFrame);
						WorkerPools.blackPointExecutor.submit(blackPointTask);
						
						// wait for the task to finish
						while (!blackPointTask.isDone()) {
							
							try {
								Thread.sleep(100);
								
							} catch (final InterruptedException ignore) { }
							
							// check if user has cancelled
							if (isCancelled()) {
								
								blackPointTask.cancel(true);
								blackPointTask = null;
								return null;
							}
							
							// set this worker's progress indicator
							setProgress((int) (12 + 
									blackPointTask.getProgress() * 0.07D));
						}
						
						try {
							backgroundStats = (double[]) blackPointTask.get();
							
						} catch (final InterruptedException e) {
							
							cancel(true);
							
						} catch (final ExecutionException e) {
							
							// Failures here cancel the worker without showing a dialog.
							cancel(true);
							
						} catch (final CancellationException e) {
							
							cancel(true);
						}
						
						blackPointTask = null;
					}
					
					if (isCancelled()) {
						
						return null;
					}

					// Here presetFlag is non-null because this branch sits inside the presetFlag
					// != null block.
					if (presetFlag.equals(TalbeVik.keywords[13])) {

						// set the black point controls
						blackPoint = 0.0D;
						backgroundLevel = 1.0D;

					} else {

						// set the black point controls
						blackPoint = backgroundStats[0] - 
								(sigmaFactor * backgroundStats[1]);
						// use the background median level as the reference instead
						backgroundLevel = backgroundStats[0];
					}
					
					if (blackPoint < 0.0D) {
						
						blackPoint = 0.0D;
					}
					
					// set flag for slider method called from a worker thread
					presetBusyJ = true;

					// schedule black point adjustment update
					SwingUtilities.invokeLater(new TaggedFrameBlackPointSyncTask(this));

					// refresh stored loaded value format strings to match output string format
					String blackPointString;
					String whitePointString;
					if (dataType == 0 | dataType == 1 |	dataType == 2) {
						
						blackPointString = Integer.toString((int) Math.round(blackPoint));
						whitePointString = Integer.toString((int) Math.round(whitePoint));
						
					} else if (dataType == 4) {
						
						blackPointString = TalbeVik.numberFormat.format(blackPoint);
						whitePointString = TalbeVik.numberFormat.format(whitePoint);
						
					} else {
						
						blackPointString = TalbeVik.numberFormat.format(blackPoint);
						whitePointString = TalbeVik.numberFormat.format(whitePoint);
					}
					
					ConsolePanel.writeLine("PREVIEW FILTER: auto DDP,"
							+ " black (B) point set to " + blackPointString +
							System.lineSeparator() + "PREVIEW FILTER: auto DDP,"
							+ " white (W) point set to " + whitePointString + 
							System.lineSeparator() + "PREVIEW FILTER: auto DDP,"
							+ " reset gamma correction (G) to 1.0");
				}
				
			} else {
				
				if (((String) stretchPresetBox.getItemAt(stretchPresetBox.getSelectedIndex()))
						.equals("no stretch (data as is)") ) {

					// set the white point controls
					whitePoint = maxPixelValue;
					
					// set flag for slider method called from this worker thread
					presetBusyK = true;
					sliderValue = 2000;

					// schedule Gamma adjustment update
					SwingUtilities.invokeLater(new SpinnerSyncTask(this));

					// set the black point controls
					blackPoint = 0.0D;
					
					// set flag for slider method called from a worker thread
					presetBusyJ = true;

					// schedule black point adjustment update
					SwingUtilities.invokeLater(new NoStretchBlackPointSyncTask(this));

					// refresh stored loaded value format strings to match output string format
					String blackPointString;
					String whitePointString;
					if (dataType == 0 | dataType == 1 |	dataType == 2) {
						
						blackPointString = Integer.toString((int) Math.round(blackPoint));
						whitePointString = Integer.toString((int) Math.round(whitePoint));
						
					} else if (dataType == 4) {
						
						blackPointString = TalbeVik.numberFormat.format(blackPoint);
						whitePointString = TalbeVik.numberFormat.format(whitePoint);
						
					} else {
						
						blackPointString = TalbeVik.numberFormat.format(blackPoint);
						whitePointString = TalbeVik.numberFormat.format(whitePoint);
					}
					
					ConsolePanel.writeLine("PREVIEW FILTER: no stretch (show data as is)," +
							" black (B) point set to " + blackPointString +
							System.lineSeparator() + "PREVIEW FILTER: no stretch (show data as is)," +
							" white (W) point set to " + whitePointString + 
							System.lineSeparator() + "PREVIEW FILTER: no stretch (show data as is)," +
							" reset gamma correction (G) to 1.0");
				
				} else if (
						(ddpSettings.stretchEnabledBox.isSelected() & 
								ddpSettings.ddpEnabledBox.isSelected()) &
								initialFrameFlag |
						(ddpSettings.stretchEnabledBox.isSelected() &
								newFilterQueued)) {
					
					// set the white point controls
					whitePoint = maxPixelValue;
					
					// set flag for slider method called from this worker thread
					presetBusyK = true;
					sliderValue = 2000;

					// schedule Gamma adjustment update
					SwingUtilities.invokeLater(new ProgressValueRetryUpdater(this));

					// calculate the reference stretch level
					referenceLevel = Statistics.maxPixelValue(workingFrame);

					// get black & white background statistics if not previously done
					if (backgroundStats == null) { 

						// calculate a working black point using default DDP model params
						BlackPointWorker blackPointTask = new BlackPointWorker(workingFrame);
						WorkerPools.blackPointExecutor.submit(blackPointTask);
						
						// wait for the task to finish
						while (!blackPointTask.isDone()) {
							
							try {
								Thread.sleep(100);
								
							} catch (final InterruptedException ignore) { }
							
							// check if user has cancelled
							if (isCancelled()) {
								
								blackPointTask.cancel(true);
								blackPointTask = null;
								return null;
							}
							
							// set this worker's progress indicator
							setProgress((int) (12 + 
									blackPointTask.getProgress() * 0.07D));
						}
						
						try {
							backgroundStats = (double[]) blackPointTask.get();
							
						} catch (final InterruptedException e) {
							
							cancel(true);
							
						} catch (final ExecutionException e) {
							
							cancel(true);
							
						} catch (final CancellationException e) {
							
							cancel(true);
						}
						
						blackPointTask = null;
					}
					
					if (isCancelled()) {
						
						return null;
					}

					// just set the black point controls
					blackPoint = backgroundStats[0] - 
							(sigmaFactor * backgroundStats[1]);
					// use the background median level as the reference instead
					backgroundLevel = backgroundStats[0];
					
					if (blackPoint < 0.0D) {
						
						blackPoint = 0.0D;
					}
					
					// set flag for slider method called from a worker thread
					presetBusyJ = true;

					// schedule black point adjustment update
					SwingUtilities.invokeLater(new AutoDdpBlackPointSyncTask(this));

					// refresh stored loaded value format strings to match output string format
					String blackPointString;
					String whitePointString;
					if (dataType == 0 | dataType == 1 |	dataType == 2) {
						
						blackPointString = Integer.toString((int) Math.round(blackPoint));
						whitePointString = Integer.toString((int) Math.round(whitePoint));
						
					} else if (dataType == 4) {
						
						blackPointString = TalbeVik.numberFormat.format(blackPoint);
						whitePointString = TalbeVik.numberFormat.format(whitePoint);
						
					} else {
						
						blackPointString = TalbeVik.numberFormat.format(blackPoint);
						whitePointString = TalbeVik.numberFormat.format(whitePoint);
					}
					
					ConsolePanel.writeLine("PREVIEW FILTER: auto DDP,"
							+ " black (B) point set to " + blackPointString +
							System.lineSeparator() + "PREVIEW FILTER: auto DDP,"
							+ " white (W) point set to " + whitePointString + 
							System.lineSeparator() + "PREVIEW FILTER: auto DDP,"
							+ " reset gamma correction (G) to 1.0");
				}
			}
			
			// initialize variables that act as parameters for the filter operations
			boolean ddpOn = ddpSettings.stretchEnabledBox.isSelected();
			double panelBlackPoint;
			double panelWhitePoint;
			double ddpGamma;
			
			// collect the control panel's initialization values
			if (presetBusyJ) {
				
				panelBlackPoint = (int) Math.round(blackPoint / ddpSettings.blackStep) * 
						ddpSettings.blackStep;
				
			} else {
				
				panelBlackPoint = ddpSettings.getBlackPoint();
			}
			if (presetBusyK) {
				
				// The inverse of the slider mapping, gamma = 10^((4000 − slider)/1000)/100. For
				// example, 2000 gives 1.0 and 3000 gives 0.1.
				ddpGamma = Math.pow(10, ((-1 * sliderValue + 4000) / 1000.0D)) / 100.0D;	
				panelWhitePoint = (int) Math.round(whitePoint / ddpSettings.whiteStep) * 
						ddpSettings.whiteStep;	
				
			} else {
				
				ddpGamma = ddpSettings.getGammaValue();
				panelWhitePoint = ddpSettings.getWhitePoint();
			}
			
			// These locals take their values from panel getters whose names differ from the local
			// names, and they are passed to the filter as they stand.
			double stretchValue = ddpSettings.getBasePedestal();
			double pedestalValue = ddpSettings.getBaseFraction();
			double bgFractionValue = ddpSettings.getBgFraction();
			double sigmaValue = ddpSettings.getSigmaValue();
			double minimumValue = ddpSettings.getToleranceValue();
			double bigKernelRadius = ddpSettings.getKernelValue();
			double highPassFFTCount = ddpSettings.getContrastValue();
			double minimumRadius = ddpSettings.getRangeValue();
			
			if (isCancelled()) {
				
				return null;
			}
			
			double displayBlackPoint = panelBlackPoint;
			double displayWhitePoint = panelWhitePoint;
			// The black-to-white span as a fraction of the maximum. For example, (60000 −
			// 1000)/65535 ≈ 0.9.
			double blackRange = (panelWhitePoint - panelBlackPoint) / maxPixelValue;
			// This is maxPixelValue^(1/γ − 1); with γ = 1 it is 1.
			double gammaRange = pow(maxPixelValue, (1.0D / ddpGamma)) / maxPixelValue;
			
			if (isCancelled()) {
				
				return null;
			}
			
			setProgress(19);
			
			// set flag to disable any DDP processing if a preset is being applied
			if (presetFlag != null) {
				
				if (presetFlag.equals(TalbeVik.keywords[5])) { // is a correction model
					
					ddpOn = false;
					ConsolePanel.writeLine("PREVIEW FILTER: loading" + 
							" correction model, ignoring DDP settings...");
				}
				if (presetFlag.equals(TalbeVik.keywords[6])) { // is a BPM
					
					ddpOn = false;
					ConsolePanel.writeLine("PREVIEW FILTER: loading" + 
							" Bad Pixel Map, ignoring DDP settings...");
				}
			}
			if (((String) stretchPresetBox.getItemAt(stretchPresetBox.getSelectedIndex()))
					.equals("no stretch (data as is)") ) {
				
				ddpOn = false;
				ConsolePanel.writeLine("PREVIEW FILTER: no stretch (show data as is)," + 
						" ignoring DDP settings...");
			}
			
			if (ddpOn & 
					((ddpSettings.ddpEnabledBox.isSelected() &
							initialFrameFlag) |
					newFilterQueued)) {
				
				// background level after black point, range and gamma correction
				double stretchedBackground = pow((backgroundLevel - displayBlackPoint) / blackRange,
						(1.0D / ddpGamma)) / gammaRange;
				
				if (stretchedBackground < 0.0D) {
					
					stretchedBackground = 0.0D;
				}
				
				// base pedestal from the preset's base fraction
				double pedestal = baseFraction * referenceLevel;
				
				// solve the stretch parameter for the preset's background fraction
				double numerator = (1.0D - bgFraction) * referenceLevel * stretchedBackground;
				double denominator = bgFraction * referenceLevel - stretchedBackground - pedestal
						+ pedestal * stretchedBackground / referenceLevel;
				if (denominator <= 0.0D) {
					
					// A non-positive denominator means no stretch reaches the target; a tiny
					// denominator drives the value to the upper clamp.
					denominator = 0.000000000000001D;
				}
				double stretch = numerator / denominator;
				
				// finish adjusting stretch parameters for data type
				if (dataType == 0 | dataType == 1 |	dataType == 2) {
					// 8 or 16 bits signed or unsigned integer data \\
					
					// test for below-range stretch value
					if (stretch < 1.0D) {
						
						stretch = 1.0D;							
					}
					
					if (dataType == 0) {
						
						if (stretch > 255) {
							
							stretch = 255;
						}
						
					} else {
						
						if (stretch > 65535) {
							
							stretch = 65535;
						}
					}
					
				} else if (dataType == 4) {
					// 32 bits float data type \\
					
					if (stretch < 0.00001D) {
						
						stretch = 0.00001D;
					}
					if (stretch > 1.0D) {
						
						stretch = 1.0D;
					}
				}
				
				// store calculated stretch parameter for passing to the image filter
				stretchParam = stretch;
	
				// clear flags for slider methods called from this worker thread
				presetBusyL = false;
				presetBusyM = false;
				// The stretch slider is only updated when the value is within the reference range;
				// otherwise the panel's own value stays in use.
				if (stretch > 0.0D &&
						stretch <= referenceLevel) {
					
					presetBusyL = true;
					
					// schedule UI stretch adjustment update
					SwingUtilities.invokeLater(new StretchParamSyncTask(this));
				}
				
				// set the base pedestal controls
				basePedestal = pedestal;
				
				// set flag for slider method called from this worker thread
				presetBusyM = true;

				// schedule UI base pedestal adjustment update
				SwingUtilities.invokeLater(new BasePedestalSyncTask(this));
				
				// refresh stored loaded value format strings to match output string format
				String stretchString;
				String pedestalString;
				if (dataType == 0 | dataType == 1 |	dataType == 2) {
					
					stretchString = Integer.toString((int) Math.round(stretchParam));
					pedestalString = Integer.toString((int) Math.round(basePedestal));
					
				} else if (dataType == 4) {
					
					stretchString = TalbeVik.numberFormat.format(stretchParam);
					pedestalString = TalbeVik.numberFormat.format(basePedestal);
					
				} else {
					
					stretchString = TalbeVik.numberFormat.format(stretchParam);
					pedestalString = TalbeVik.numberFormat.format(basePedestal);
				}
				
				ConsolePanel.writeLine("PREVIEW FILTER: auto DDP,"
						+ " setting stretch (ST) parameter to " + 
						stretchString + System.lineSeparator()
						+ "PREVIEW FILTER: auto DDP,"
						+ " setting base (BA) pedestal to " + pedestalString);
				
				// set the new adjusted panel values locally for use by the DDP filters
				// round stored parameters to the nearest slider step increment
				if (presetBusyL) {
					
					stretchValue =
							(int) Math.round(stretchParam / ddpSettings.stretchStep) * 
							ddpSettings.stretchStep;
				
				} else {
					
					stretchValue = ddpSettings.getBasePedestal();
				}
				if (presetBusyM) {
					
					pedestalValue =
							(int) Math.round(basePedestal / ddpSettings.baseStep) * 
							ddpSettings.baseStep;
					
				} else {
					
					pedestalValue = ddpSettings.getBaseFraction();
				}
				
				// These reassignments recompute the same values as before; the black point and
				// range do not change within this block.
				displayBlackPoint = panelBlackPoint;
				blackRange = (panelWhitePoint - panelBlackPoint) / maxPixelValue;
			}
			
			// apply filter to data set based on data type
			if (dataType == 0) { // 8 bit integer image
				
				ConsolePanel.writeLine("PREVIEW FILTER: starting 8bits preview filter");
				
				ByteImageBuffer eightBitsTask = new ByteImageBuffer(
														workingFrame,
														ddpOn,
														displayBlackPoint,
														displayWhitePoint,
														maxPixelValue,
														ddpGamma,
														stretchValue,
														pedestalValue,
														bgFractionValue,
														bigKernelRadius,
														showOnFlagO,
														sigmaValue,
														minimumValue,
														highPassFFTCount,
														minimumRadius);
				
				WorkerPools.filterExecutor.submit(eightBitsTask);			

				while (!eightBitsTask.isDone()) {

					// The filter is mapped onto 20..95% of this worker's progress.
					setProgress((int) (20 + .75D * eightBitsTask.getProgress()));

					try {

						Thread.sleep(50);

					} catch (final InterruptedException ignore) {

						eightBitsTask.cancel(true);
						eightBitsTask = null;
					}
					if (isCancelled()) {

						// After the null assignment the next loop test would throw; this path
						// needs a break or return if it is ever taken.
						eightBitsTask.cancel(true);
						eightBitsTask = null;
					}
				}

				if (isCancelled()) {
					
					return null;
				}

				try {

					eightBitsTask.get(); 
					
					ConsolePanel.writeLine("PREVIEW FILTER: 8bits preview filter"
							+ " finished successfully");

				} catch (final InterruptedException ignore) {

					ConsolePanel.writeLine("PREVIEW FILTER: 8bits preview filter"
							+ " was interrupted");
					cancel(true);

				} catch (final ExecutionException e) { 					

					ConsolePanel.writeLine("PREVIEW FILTER: 8bits preview filter"
							+ " encountered and execution exception");
					WorkerErrorDialog.showWorkerError(e, 
							new String("DDPContrastSharpenSaturateFilter8bits"));

					cancel(true);

				} catch (final CancellationException ignore) {

					ConsolePanel.writeLine("PREVIEW FILTER: 8bits preview filter"
							+ " was cancelled");
					cancel(true);
				}
		
				eightBitsTask = null;
				
				if (isCancelled()) {
					
					return null;
				}

			} else if (dataType == 1 | dataType == 2) { // 16 bit integer images
				
				ConsolePanel.writeLine("PREVIEW FILTER: starting 16bits preview filter");
				
				ImageFilter sixteenBitsTask = new ImageFilter(
											workingFrame,
											ddpOn,
											displayBlackPoint,
											displayWhitePoint,
											maxPixelValue,
											ddpGamma,
											stretchValue,
											pedestalValue,
											bgFractionValue,
											bigKernelRadius,
											showOnFlagO,
											sigmaValue,
											minimumValue,
											highPassFFTCount,
											minimumRadius);
				
				WorkerPools.filterExecutor.submit(sixteenBitsTask);			

				while (!sixteenBitsTask.isDone()) {

					setProgress((int) (20 + .75D * sixteenBitsTask.getProgress()));

					try {

						Thread.sleep(50);

					} catch (final InterruptedException ignore) {

						sixteenBitsTask.cancel(true);
						sixteenBitsTask = null;
					}
					if (isCancelled()) {

						sixteenBitsTask.cancel(true);
						sixteenBitsTask = null;
					}
				}

				if (isCancelled()) {
					
					return null;
				}

				try {

					sixteenBitsTask.get(); 
					
					ConsolePanel.writeLine("PREVIEW FILTER: 16bits preview filter"
							+ " finished successfully");

				} catch (final InterruptedException ignore) {

					ConsolePanel.writeLine("PREVIEW FILTER: 16bits preview filter"
							+ " was interrupted");
					cancel(true);

				} catch (final ExecutionException e) { 					

					ConsolePanel.writeLine("PREVIEW FILTER: 16bits preview filter"
							+ " encountered and execution exception");
					WorkerErrorDialog.showWorkerError(e, 
							new String("DDPContrastSharpenSaturateFilter16bits"));

					cancel(true);

				} catch (final CancellationException ignore) {

					ConsolePanel.writeLine("PREVIEW FILTER: 16bits preview filter"
							+ " was cancelled");
					cancel(true);
				}
		
				sixteenBitsTask = null;
				
				if (isCancelled()) {
					
					return null;
				}

			} else if (dataType == 4) { // 32 bit float image
				
				ConsolePanel.writeLine("PREVIEW FILTER: starting 32bits preview filter");
				
				ImageFilterWorker thirtyTwoBitsTask = new ImageFilterWorker(
						workingFrame,
						ddpOn,
						displayBlackPoint,
						displayWhitePoint,
						maxPixelValue,
						ddpGamma,
						stretchValue,
						pedestalValue,
						bgFractionValue,
						bigKernelRadius,
						showOnFlagO,
						sigmaValue,
						minimumValue,
						highPassFFTCount,
						minimumRadius);
				
				WorkerPools.filterExecutor.submit(thirtyTwoBitsTask);	

				// wait for task to complete before proceeding
				while (!thirtyTwoBitsTask.isDone()) {

					setProgress((int) (20 + .75D * thirtyTwoBitsTask.getProgress()));

					try {

						Thread.sleep(50);

					} catch (final InterruptedException ignore) {

						thirtyTwoBitsTask.cancel(true);
						thirtyTwoBitsTask = null;
					}
					if (isCancelled()) {

						thirtyTwoBitsTask.cancel(true);
						thirtyTwoBitsTask = null;
					}
				}

				if (isCancelled()) {
					
					return null;
				}

				try {

					thirtyTwoBitsTask.get(); 
					
					ConsolePanel.writeLine("PREVIEW FILTER: 32bits preview filter"
							+ " finished successfully");

				} catch (final InterruptedException ignore) {

					ConsolePanel.writeLine("PREVIEW FILTER: 32bits preview filter"
							+ " was interrupted");
					cancel(true);

				} catch (final ExecutionException e) {

					ConsolePanel.writeLine("PREVIEW FILTER: 32bits preview filter"
							+ " encountered and execution exception");
					WorkerErrorDialog.showWorkerError(e, 
							new String("DDPContrastSharpenSaturateFilter32bits"));

					cancel(true);

				} catch (final CancellationException ignore) {

					ConsolePanel.writeLine("PREVIEW FILTER: 32bits preview filter"
							+ " was cancelled");
					cancel(true);
				}

				thirtyTwoBitsTask = null;
					
				if (isCancelled()) {
					
					return null;
				}
			}
			
			// return the stretched image to the image viewer if not set to save
			if (saveUnstretched & stretchSelected) { 
				
				final File[] savedFile = new File[1];
				String savedFileName = null;
				if (workingFrame[16] != null) { // save file name

					savedFileName = ((File) workingFrame[16]).getName();
				}
				
				// add saved-name suffix
				String refName;
				if (savedFileName != null) {
					
					refName = ImageFormatDetector.stripExtension(savedFileName) + "-St";
					
				} else {
					
					// With no source file the saver receives a null name.
					refName = null;
				}
				
				if (invertSelected) {
					
					LuminanceInverter inverterTask = new LuminanceInverter(workingFrame);
					WorkerPools.invertExecutor.submit(inverterTask);
					
					// wait for the task to finish
					while (!inverterTask.isDone()) {
						
						try {
							Thread.sleep(100);
							
						} catch (final InterruptedException ignore) { }
						
						// check if user has cancelled
						if (isCancelled()) {
							
							inverterTask.cancel(true);
							inverterTask = null;
							return null;
						}
					}
					
					try {
						workingFrame = (Object[]) inverterTask.get();
						
					} catch (final InterruptedException ignore) {
						
						cancel(true);
						
					} catch (final ExecutionException e) {
						
						WorkerErrorDialog.showWorkerError(e,
								new String("InvertLuminanceOnImageObjectWorker"));
						cancel(true);// send the interrupt for this task to stop when it can
						
					} catch (final CancellationException ignore) {
						
						cancel(true); // send the interrupt for this task to stop when it can
					}
					
					inverterTask = null;
					
					if (isCancelled()) {
						
						return null;
					}
				}
				
				// stash the frame's header values if present in the frame object
				double imageRotation = 0;
				if (workingFrame[17] != null) {
					
					imageRotation = (double) workingFrame[17];
				}
				
				String galacticLongitude = null;
				if (workingFrame[20] != null) {
					
					galacticLongitude = (String) workingFrame[20];
				}
				
				String galacticLatitude = null;
				if (workingFrame[19] != null) {
					
					galacticLatitude = (String) workingFrame[19];
				}
				
				double decimalDegreeRA = 0;
				if (workingFrame[18] != null) {
					
					decimalDegreeRA = (double) workingFrame[18];
				}
				
				String[] originalHeaderTitles = null;
				if (workingFrame[43] != null) {
					
					originalHeaderTitles = (String[]) workingFrame[43];
				}
				
				String[] originalHeaderValues = null;
				if (workingFrame[44] != null) {
					
					originalHeaderValues = (String[]) workingFrame[44];
				}
				
				ConsolePanel.writeLine("PREVIEW FILTER: saving stretched frame...");
				
				FrameSaver saveImageObjectTask = new FrameSaver(
														null,
														0,
														null,
														null, 
														refName, 
														true,
														workingFrame, 
														TalbeVik.keywords[4],
														"no",
														"",
														galacticLongitude,
														imageRotation,
														galacticLatitude,
														decimalDegreeRA,
														null,
														null,
														null,
														null,
														null,
														null,
														false,
														true,
														null,
														null,
														null,
														null,
														null,
														null,
														originalHeaderTitles,
														originalHeaderValues);
				
				// add this task as a progress listener
				saveImageObjectTask.addPropertyChangeListener(saveImageObjectTask);
				
				// execute the task
				workingFrame = null;
				WorkerPools.saveExecutor.submit(saveImageObjectTask);
				
				// wait for the task to finish
				while (!saveImageObjectTask.isDone()) {
					
					try {
						Thread.sleep(100);
						
					} catch (final InterruptedException ignore) { }
					
					if (isCancelled()) {
						
						saveImageObjectTask.cancel(true);
						return null;
					}
				}
				
				try {
					savedFile[0] = (File) saveImageObjectTask.get();
					
				} catch (final InterruptedException ignore) {
					
					cancel(true);
					
				} catch (final ExecutionException e) {
					
					WorkerErrorDialog.showWorkerError(e,
							new String("GeneralImageSaver"));
					cancel(true);
					
				} catch (final CancellationException ignore) {
					
					cancel(true);
				}
				
				saveImageObjectTask.clearResults();
				saveImageObjectTask.removePropertyChangeListener(saveImageObjectTask);
				
				if (isCancelled()) {
					
					return null;
				}
				
				// clean up references
				saveImageObjectTask = null;
				
				ConsolePanel.writeLine("PREVIEW FILTER: stretched frame saved");
				
				// call in a task to update the saved file's details
				final FrameDetailsUpdater metaDataPreprocessor = 
						new FrameDetailsUpdater(
										false,
										savedFile,
										TalbeVik.keywords[4],
										false,
										false,
										false,
										false,
										false,
										originalHeaderTitles,
										originalHeaderValues);
				metaDataPreprocessor.addPropertyChangeListener(metaDataPreprocessor);
				WorkerPools.frameExecutor.submit(metaDataPreprocessor);
				
			} else {
				
				// data type of the frame handed to the image viewer
				final int workingFrameType = 
						((BufferedImage) workingFrame[1]).getRaster().getDataBuffer().getDataType();
				// Float frames go to the canvas viewer as 16-bit, because only the OpenGL viewer
				// takes float data.
				if ((!TalbeVik.openGlAvailable | 
						!TalbeVik.viewerEnabled |
						!TalbeVik.viewerEnabledFlag) &
						dataType == 4) {
					
					// convert to 16bits image data type for the traditional image viewer
					ConsolePanel.writeLine("PREVIEW FILTER: converting 32bits frame to 16bits for image viewer...");
					
					ImageConversionWorker convertObject = 
							new ImageConversionWorker(workingFrame, 1, 0.0D, true);
					WorkerPools.imageExecutor.submit(convertObject);
					
					// wait for the task to finish
					while (!convertObject.isDone()) {
						
						try {
							Thread.sleep(100);
							
						} catch (final InterruptedException ignore) { }
						
						// check if user has cancelled
						if (isCancelled()) {
							
							convertObject.cancel(true);
							convertObject = null;
							
							workingFrame = null;
							return null;
						}
					}
					
					try {
						workingFrame = (Object[]) convertObject.get();
						
						ConsolePanel.writeLine("PREVIEW FILTER: 32bits to 16bits conversion was succesful");
						
					} catch (final InterruptedException ignore) {
						
						ConsolePanel.writeLine("PREVIEW FILTER: 32bits to 16bits conversion was interrupted");
						cancel(true);
						
					} catch (final ExecutionException e) {
						
						ConsolePanel.writeLine("PREVIEW FILTER: 32bits to 16bits conversion encountered an execution exception");
						WorkerErrorDialog.showWorkerError(e,
								new String("ImageObjectConverterWorker"));
						cancel(true);
						
					} catch (final CancellationException ignore) {
						
						ConsolePanel.writeLine("PREVIEW FILTER: 32bits to 16bits conversion was cancelled");
						cancel(true);
					}
					
					convertObject = null;
					
					if (isCancelled()) {
						
						workingFrame = null;
						return null;
					}
				}
				
				if (invertSelected) {
					
					LuminanceInverter inverterTask = new LuminanceInverter(workingFrame);
					WorkerPools.invertExecutor.submit(inverterTask);
					
					// wait for the task to finish
					while (!inverterTask.isDone()) {
						
						try {
							Thread.sleep(100);
							
						} catch (final InterruptedException ignore) { }
						
						// check if user has cancelled
						if (isCancelled()) {
							
							inverterTask.cancel(true);
							inverterTask = null;
							return null;
						}
					}
					
					try {
						workingFrame = (Object[]) inverterTask.get();
						
					} catch (final InterruptedException ignore) {
						
						cancel(true);
						
					} catch (final ExecutionException e) {
						
						WorkerErrorDialog.showWorkerError(e,
								new String("InvertLuminanceOnImageObjectWorker"));
						cancel(true);// send the interrupt for this task to stop when it can
						
					} catch (final CancellationException ignore) {
						
						cancel(true); // send the interrupt for this task to stop when it can
					}
					
					inverterTask = null;
					
					if (isCancelled()) {
						
						return null;
					}
				}
				
				// load the image data into the image viewer
				ConsolePanel.writeLine("PREVIEW FILTER: sending frame to IMAGE VIEWER");
				
				if (presetFlag == null) {
					
					// The viewer always receives a non-null tag; "?" marks an untagged frame.
					presetFlag = "?";
				}
				
				if (TalbeVik.openGlAvailable & 
						TalbeVik.viewerEnabled & 
						TalbeVik.viewerEnabledFlag) {
					
					WorkerPools.glViewer.loadImage(
							(BufferedImage) workingFrame[1],
							(int) workingFrame[2],
							imageName, // up to 75 char image filename	
							workingFrameType,
							presetFlag);
					
				} else {

					WorkerPools.imagePanel.loadImage(
							(BufferedImage) workingFrame[1],
							(int) workingFrame[2],
							imageName, // up to 75 char image filename	
							workingFrameType,
							presetFlag);
				}
				
				// clean up memory reference, image has been displayed
				workingFrame[1] = null;
				
				WorkerPools.outputLabel.setText((String) workingFrame[0]);
			}
			
			// This always evaluates to 100.
			setProgress(100 > 100 ? 100 : 100);
			
			// release heap memory
			workingFrame = null;
			
		} // end method for a source frame being present

		return null;		
	}
	
	
	/**
	 * Runs on the EDT after the pipeline ends, including after cancellation. It resets the shared
	 * flags so the next refreshPreview can start a worker, and re-enables the controls and
	 * tooltips.
	 */
	@Override
	public void done() {
		
		try {
			get();
			
		} catch (final InterruptedException e) {
			
		} catch (final ExecutionException e) {

			WorkerErrorDialog.showWorkerError(e, 
					new String("DeepSkySliderImageTask"));

		} catch (final CancellationException ignore) {
			
		}

		SwingUtilities.invokeLater(new ErrorMessageUpdater(this));
		
		// clear queued filter request flag and initial frame flag
		newFilterQueued = false;
		// Clearing this lifts the block that stops refreshPreview during the first filter of a
		// frame.
		initialFrameFlag = false;
		previewPending = false;
		scheduleUpdate(true);
		
		if (TalbeVik.disableTooltips) {
			
			// enable tool-tips again
			ToolTipManager.sharedInstance().setEnabled(true);
		}
		
		// clean up any extra reference to the working image data object
		workingFrame = null;
		
		// set flag for intermediate housekeeping between source image swaps
		finished = true;
		
		// release heap memory back to system
		System.gc();
	}
	
	
	/**
	 * exp(log(a)·b) gives NaN for a < 0 and 0 for a = 0 when b > 0; callers depend on the
	 * background being at or above the black point.
	 */
	private static double pow(final double a, final double b) {
		
		return Math.exp(Math.log(a) * b);	
	}	
	
	
	/**
	 * Starts a fresh refilter worker, cancelling a running one. With notQueued true it first marks
	 * a preview as pending. With false it runs only when no preview is pending, and it assumes
	 * previewWorker already exists.
	 */
	static void refreshPreview(final boolean notQueued) {
		
		if (notQueued) {
			
			previewPending = true;
			
			if (!busyFlagB &
					!busyFlagC &
					!busyFlagD &
					!busyFlagE &
					!busyFlagF &
					!initialFrameFlag) { // image is not loading
				
				ConsolePanel.writeLine("PREVIEW FILTER: executing new filter...");
				
				// get current slider positions
				TalbeVik.stretchValue = TalbeVik.stretchSpinner.getValue();
				TalbeVik.invertValue = TalbeVik.invertSpinner.getValue();
				
				// start a new filter task
				if (PreviewStretchWorker.frameData != null) {
				
					if (WorkerPools.previewWorker == null) {
						
						WorkerPools.previewWorker = 
								new PreviewStretchWorker(
																null, // image data frame
																false,
																imageFile);
						
						WorkerPools.previewWorker.addPropertyChangeListener(WorkerPools.previewWorker);
						WorkerPools.previewExecutor.submit(WorkerPools.previewWorker);
						
					} else if (WorkerPools.previewWorker.isDone()) {
						
						WorkerPools.previewWorker = 
								new PreviewStretchWorker(
																null, // image data frame
																false,
																imageFile);
						
						WorkerPools.previewWorker.addPropertyChangeListener(WorkerPools.previewWorker);
						WorkerPools.previewExecutor.submit(WorkerPools.previewWorker);
						
					} else if (!WorkerPools.previewWorker.isDone()) {
						
						// The old worker gets cancel(true) and loses its listener before being
						// replaced, so stale progress does not reach the bar.
						WorkerPools.previewWorker.cancel(true);
						WorkerPools.previewWorker.removePropertyChangeListener(WorkerPools.previewWorker);
						
						WorkerPools.previewWorker = 
								new PreviewStretchWorker(
																null, // image data frame
																false,
																imageFile);
						
						WorkerPools.previewWorker.addPropertyChangeListener(WorkerPools.previewWorker);
						WorkerPools.previewExecutor.submit(WorkerPools.previewWorker);
					}
				}
			}
			
		} else {
			
			if (!previewPending &
					!busyFlagB &
					!busyFlagC &
					!busyFlagD &
					!busyFlagE &
					!busyFlagF &
					!initialFrameFlag) { // image is not loading
				
				ConsolePanel.writeLine("PREVIEW FILTER: executing new filter...");
				
				// get current slider positions
				TalbeVik.stretchValue = TalbeVik.stretchSpinner.getValue();
				TalbeVik.invertValue = TalbeVik.invertSpinner.getValue();
				
				// start a new filter task
				if (frameData != null) {
				
					// This dereferences previewWorker without a null check; the queued path must
					// only run after one worker has been created.
					if (WorkerPools.previewWorker.isDone()) {
						
						WorkerPools.previewWorker = 
								new PreviewStretchWorker(
																null, // image data frame
																false,
																imageFile);
						
						WorkerPools.previewWorker.addPropertyChangeListener(WorkerPools.previewWorker);
						WorkerPools.previewExecutor.submit(WorkerPools.previewWorker);
						
					} else if (!WorkerPools.previewWorker.isDone()) {
						
						WorkerPools.previewWorker.cancel(true);
						WorkerPools.previewWorker.removePropertyChangeListener(WorkerPools.previewWorker);
						
						WorkerPools.previewWorker = 
								new PreviewStretchWorker(
																null, // image data frame
																false,
																imageFile);
						
						WorkerPools.previewWorker.addPropertyChangeListener(WorkerPools.previewWorker);
						WorkerPools.previewExecutor.submit(WorkerPools.previewWorker);
					}
				}
			}
		}
	}
	
	
	/**
	 * Schedules the controls enabler on the EDT.
	 */
	public static void scheduleUpdate(final boolean success) {
		
		SwingUtilities.invokeLater(new ControlsEnabler(success));
	}


	/**
	 * SwingWorker entry point on the background thread. All of the work is in runFilter.
	 */
	@Override
	public Void doInBackground() {
		// execute the filter
		return runFilter();
	}
}
