/*
 * Handles the two calibrate commands by resetting per-run state and the shared frame table, then
 * reading the calibration options from the TalbeVik controls. For createCalibrationFrames it
 * submits bad pixel map, master bias, dark, flat-dark and flat tasks to FrameManager.executor,
 * chosen by the frame counts and the hot pixel and dark checkboxes; each task gets this panel and
 * one of the static mode strings. After the command block it fixes the task count and per-task
 * progress share, starts the shared progress dialog, and queues a status worker and a cleanup
 * task. cancelTasks stops the task objects that are still unfinished. Two static helpers compute a
 * per-channel statistic from a Bayer mosaic or from every band of an image.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Panel that starts the creation of the master bias, dark and flat frames and the
 * calibration of the loaded frames as background tasks.
 */

public class CalibrationPanel extends JPanel implements ActionListener {

		static String onlyDarkMode = "onlyDarkMode";
		static String onlyHotPixelMode = "onlyHotPixelMode";
		static String bothDarkModes = "bothDarkModes";
		static String darkFlatMode = "darkFlatMode";
		static String onlyFlatMode = "onlyFlatMode";
		static String onlyColdPixelMode = "onlyColdPixelMode";
		static String bothFlatModes = "bothFlatModes";
		
		BiasCalibrationTask biasTask;
		CalibrationWorker darkTask;
		CalibrationWorker darkFlatTask;
		FlatCalibrationWorker flatTask;
		CreateBadPixelMapTask hotPixelTask;
		CreateBadPixelMapTask finalTask;
		CalibrationFrameWorker statusTask;
		private CleanupTask cleanupTask;

		final static String calibrationLabel = TalbeVik.calibrationLabels[0];

		String frameSelection;
		boolean useBiasFrames;
		final static Object[] emptyArgs = null;
		
		final static String optionTitle = TalbeVik.optionTitles[0];
		final static String optionMessage = TalbeVik.optionMessages[1];

		boolean useHotPixels;
		String inputFolder;
		String outputFolder;
		public static boolean calibrationEnabled = true;
		// Set when the calibration tasks are cancelled
		public static boolean calibrationCancelled = false;
		boolean biasSkipped = false;
		boolean darkSkipped = false;
		boolean flatSkipped = false;
		boolean hotPixelSkipped = false;
		boolean darkEnabledFlag = true;
		boolean flatEnabledFlag = true;
		boolean coldPixelEnabledFlag = true;
		private boolean hotPixelsEnabled = false;
		boolean coldPixelsEnabled;
		boolean flatCorrected;
		ArrayList frameList;
		double gainValue;
		// the hot pixel sigma: the darks' bad pixel maps mark pixels above level + rejectionPercent x noise
		double rejectionPercent;
		double percentRatio;
		boolean scaledValues;
		double exposureValue;
		double temperatureValue;
		boolean initialized;
		double thresholdValue;
		int completedTasks = 0;
		int failedTasks = 0;
		private boolean darkEnabled = true;
		// Number of calibration tasks submitted in this run
		private int submittedTasks;
		int pendingCount;
		private int totalTasks;
		// Progress share of a single task
		double progressStep;
		// Set once all tasks of this run have been submitted
		boolean calibrated;

	    /**
	     * Implementation of ActionListener interface method.
	     */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public void actionPerformed(ActionEvent aEvent) {
			
			// The single bar evaluates both comparisons; either command runs the shared setup
			// below, but only createCalibrationFrames submits calibration tasks.
			if ("createCalibrationFrames".equals(aEvent.getActionCommand()) |
					"reAssignCalibrationFrames".equals(aEvent.getActionCommand())) { 
				
				// With no frame rows there is nothing to table, so a dialog is shown and the
				// method returns before any per-run state is touched.
				if (WorkerPools.frameRows == null) {
					JTextArea message = new JTextArea();
					message.setEditable(false);
					message.setFont(TalbeVik.messageFont);
					message.setBackground(Color.DARK_GRAY);
					message.setForeground(new Color(204, 255, 255));
					message.append(System.lineSeparator() + System.lineSeparator() + System.lineSeparator());
					message.append("No frames available, so nothing to do..." );
					message.append(System.lineSeparator() + System.lineSeparator() + System.lineSeparator());
					JOptionPane.showMessageDialog(
							TalbeVik.mainFrame,
							message,
							"No frames available",
							JOptionPane.PLAIN_MESSAGE,
							TalbeVik.messageIcon);
					message = null;
					return;
				}
				
				// The counters and the calibrated flag are cleared before anything is submitted,
				// so each run's counts start from zero.
				completedTasks = 0;
				this.failedTasks = 0;
				calibrated = false;
				submittedTasks = 0;
				this.pendingCount = 0;
				
				// Show a progress dialog for the calibration run
		    	ConsoleLogger.progressDialog = new ProgressDialog(
		    			TalbeVik.mainFrame,
		    			"2) CALIBRATE",
		    			"2) CALIBRATE: starting data calibration",
						true,
		    			true,
						TalbeVik.progressIcon);					
				// the bias, bad pixel map and flat stages write to it as the running task's monitor
				ProgressDialog.progressMonitor = IntegrationPanel.progressMonitor = ConsoleLogger.progressDialog;
				// Set flags
				calibrationEnabled = false;
				// calibrationEnabled, calibrationCancelled and the ProcessingFlags pair are shared
				// static state, changed here before the run starts; cancelTasks sets
				// calibrationCancelled back to true.
				calibrationCancelled = false;
				ProcessingFlags.enabled = false;
				ProcessingFlags.cancelled = false;
				NormalizationPanel.stretchEnabled = false;
				NormalizationPanel.clipEnabled = false;
				NormalizationPanel.stretchEnabled = false;
				NormalizationPanel.clipEnabled = false;
				FrameManager.showTab(new String("2) CALIBRATE"));
				FrameManager.prepare();
				// The initializeFrames result is kept in initialized; nothing in this method reads
				// it.
				initialized = FrameManager.initializeFrames(false, false, false, true, true);					
				
				// Reset the per-run flags
				darkEnabledFlag = true;
				flatEnabledFlag = true;
				coldPixelEnabledFlag = true;
				biasSkipped = false;
				darkSkipped = false;
				flatSkipped = false;
				// the tasks of an earlier run, so that a task's done() sees only this run's later tasks
				darkTask = null;
				darkFlatTask = null;
				flatTask = null;
				// Reset cached file data
				LightFrameCalibrator.masterBias =  null;
				LightFrameCalibrator.masterBiasFile =  null;
				LightFrameCalibrator.masterDark =  null;
				LightFrameCalibrator.masterDarkFile =  null;
				LightFrameCalibrator.bpmFrame =  null;
				LightFrameCalibrator.lastBpmFile =  null;
				LightFrameCalibrator.masterFlat =  null;
				LightFrameCalibrator.masterFlatFile =  null;
				FrameManager.frameTable = null;
				FrameManager.frameCache = null;
				FrameManager.resultTable = null;
				
				// frameMaps and the other FrameManager tables are dropped, and frameTable is
				// rebuilt below with one row per entry of WorkerPools.frameRows.
				FrameManager.frameMaps = null;
				// One row of 11 entries per frame: slot 0 holds an empty file, slot 9 a false flag, the rest null
				FrameManager.frameTable = new Object[WorkerPools.frameRows.length][11];;
				for (int f=0; f<WorkerPools.frameRows.length; f++) {
					FrameManager.frameTable[f][0] = new File("");
					FrameManager.frameTable[f][1] = null;
					FrameManager.frameTable[f][2] = null;
					FrameManager.frameTable[f][3] = null;
					FrameManager.frameTable[f][4] = null;
					FrameManager.frameTable[f][5] = null;
					FrameManager.frameTable[f][6] = null;
					FrameManager.frameTable[f][7] = null;
					FrameManager.frameTable[f][8] = null;
					FrameManager.frameTable[f][9] = false;	
					FrameManager.frameTable[f][10] = null;
					}
				
				// darkEnabled can only be false when hot pixels are enabled, so the case where
				// both are false never occurs and the dark and flat branches below always pick
				// exactly one mode.
				if(TalbeVik.hotPixelsCheckBox.isSelected()) {
					hotPixelsEnabled = true;
					if(TalbeVik.darkFramesCheckBox.isSelected()) {
						darkEnabled = true;
					} else {
						darkEnabled = false;
					}
				} else {
					hotPixelsEnabled = false;
					darkEnabled = true;
				}
				// useHotPixels comes from its own checkbox, separate from hotPixelsEnabled, which
				// drives task selection.
				if (TalbeVik.useHotPixelsCheckBox.isSelected()) {
					useHotPixels = true;
				} else {
					useHotPixels = false;
				}
				// The selected Bayer pattern item is kept in frameSelection for later use by the
				// tasks.
				this.frameSelection = TalbeVik.patternComboBox.getItemAt(TalbeVik.patternComboBox.getSelectedIndex());
				
				//
				// Bias Panel
	
			    if(TalbeVik.forceCfaCheckBox.isSelected())
			    	useBiasFrames = true;
			    else
			    	useBiasFrames = false;
			    // Assign variables
			    String masterBiasCombinationMethod = TalbeVik.masterBiasCombinationComboBox.getItemAt(TalbeVik.masterBiasCombinationComboBox.getSelectedIndex());
				// Each of these combo boxes needs a selection: with none, getItemAt(-1) returns
				// null and unboxing it into int or double throws NullPointerException.
				int masterBiasGridSquareSize = TalbeVik.masterBiasGridSizeComboBox.getItemAt(TalbeVik.masterBiasGridSizeComboBox.getSelectedIndex());
				double masterBiasKappaValue = TalbeVik.masterBiasKappaComboBox.getItemAt(TalbeVik.masterBiasKappaComboBox.getSelectedIndex());
				String masterBiasRejectMethod = TalbeVik.masterBiasRejectComboBox.getItemAt(TalbeVik.masterBiasRejectComboBox.getSelectedIndex());			
				// The cold pixel and flat correction flags are plain copies of their checkboxes
				// and are read later by the tasks through this panel.
				coldPixelsEnabled = false;
				if(TalbeVik.coldPixelsCheckBox.isSelected()) {
					coldPixelsEnabled = true;
				} else
					coldPixelsEnabled = false;
	
				//
				// Dark Panel
				
			    String masterFlatDarkCombinationMethod = TalbeVik.masterFlatDarkCombinationComboBox.getItemAt(TalbeVik.masterFlatDarkCombinationComboBox.getSelectedIndex());
			    int masterFlatDarkGridSquareSize = TalbeVik.masterFlatDarkGridSizeComboBox.getItemAt(TalbeVik.masterFlatDarkGridSizeComboBox.getSelectedIndex());
				double masterFlatDarkKappaValue = TalbeVik.masterFlatDarkKappaComboBox.getItemAt(TalbeVik.masterFlatDarkKappaComboBox.getSelectedIndex());
				String masterFlatDarkRejectMethod = TalbeVik.masterFlatDarkRejectComboBox.getItemAt(TalbeVik.masterFlatDarkRejectComboBox.getSelectedIndex());
				flatCorrected = false;
				if (TalbeVik.flatCorrectionCheckBox.isSelected()) {
					flatCorrected = true;
				} else
					flatCorrected = false;
				String masterDarkCombinationMethod = TalbeVik.masterDarkCombinationComboBox.getItemAt(TalbeVik.masterDarkCombinationComboBox.getSelectedIndex());
				int masterDarkGridSquareSize = TalbeVik.masterDarkGridSizeComboBox.getItemAt(TalbeVik.masterDarkGridSizeComboBox.getSelectedIndex());
				double masterDarkKappaValue = TalbeVik.masterDarkKappaComboBox.getItemAt(TalbeVik.masterDarkKappaComboBox.getSelectedIndex());
				String masterDarkRejectMethod = TalbeVik.masterDarkRejectComboBox.getItemAt(TalbeVik.masterDarkRejectComboBox.getSelectedIndex());
	
				//
				// Flat Panel
				
			    String masterFlatCombinationMethod = TalbeVik.masterFlatCombinationComboBox.getItemAt(TalbeVik.masterFlatCombinationComboBox.getSelectedIndex());
				int masterFlatGridSquareSize = TalbeVik.masterFlatGridSizeComboBox.getItemAt(TalbeVik.masterFlatGridSizeComboBox.getSelectedIndex());
				double masterFrameKappaValue = TalbeVik.masterFlatKappaComboBox.getItemAt(TalbeVik.masterFlatKappaComboBox.getSelectedIndex());
				String masterFlatRejectMethod = TalbeVik.masterFlatRejectComboBox.getItemAt(TalbeVik.masterFlatRejectComboBox.getSelectedIndex());
	
				//
				// Calibration: flat blur and flat normalization
				
				inputFolder = TalbeVik.flatBlurMethodComboBox.getItemAt(TalbeVik.flatBlurMethodComboBox.getSelectedIndex());
				// inputFolder and outputFolder receive the selected flat blur and flat
				// normalization method items, not folder paths.
				outputFolder = TalbeVik.flatNormalizationMethodComboBox.getItemAt(TalbeVik.flatNormalizationMethodComboBox.getSelectedIndex());
				
				//
				// Calibration: Save Maps Panel
				
			    boolean saveMasterBiasRejectionMap = false;
			    // For each of the four masters, a rejection map is saved only when its reject
			    // method differs from rejectMethodNames[0] and its save checkbox is ticked;
			    // otherwise the flag stays false.
			    if (masterBiasRejectMethod.equals(TalbeVik.rejectMethodNames[0])) {
			    	saveMasterBiasRejectionMap = false;
				} else
					if(TalbeVik.saveMasterBiasRejectionMapCheckBox.isSelected()) {
						saveMasterBiasRejectionMap = true;
					} else
						saveMasterBiasRejectionMap = false;
			    boolean saveMasterFlatDarkRejectionMap = false;
			    if (masterFlatDarkRejectMethod.equals(TalbeVik.rejectMethodNames[0])) {
			    	saveMasterFlatDarkRejectionMap = false;
				} else
					if(TalbeVik.saveMasterFlatDarkRejectionMapCheckBox.isSelected()) {
						saveMasterFlatDarkRejectionMap = true;
					} else
						saveMasterFlatDarkRejectionMap = false;
			    boolean saveMasterDarkRejectionMap = false;
			    if (masterDarkRejectMethod.equals(TalbeVik.rejectMethodNames[0])) {
			    	saveMasterDarkRejectionMap = false;
				} else
					if(TalbeVik.saveMasterDarkRejectionMapCheckBox.isSelected()) {
						saveMasterDarkRejectionMap = true;
					} else
						saveMasterDarkRejectionMap = false;
			    boolean saveMasterFlatRejectionMap = false;
			    if (masterFlatRejectMethod.equals(TalbeVik.rejectMethodNames[0])) {
			    	saveMasterFlatRejectionMap = false;
				} else
					if(TalbeVik.saveMasterFlatRejectionMapCheckBox.isSelected()) {
						saveMasterFlatRejectionMap = true;
					} else
						saveMasterFlatRejectionMap = false;
				
				//
				// Calibration: Camera Settings Panel
			
			    gainValue = TalbeVik.gainComboBox.getItemAt(TalbeVik.gainComboBox.getSelectedIndex());
			    rejectionPercent = TalbeVik.hotPixelSigmaComboBox.getItemAt(TalbeVik.hotPixelSigmaComboBox.getSelectedIndex());
			    // The integer item is cast to float before dividing by 100, so 25 gives 0.25
			    // rather than the 0 of integer division; the float result is then widened to
			    // double.
			    percentRatio = ((float) TalbeVik.percentComboBox.getItemAt(TalbeVik.percentComboBox.getSelectedIndex()).intValue())/100;
				if(TalbeVik.scaledValuesCheckBox.isSelected()) {
					scaledValues = true;
				} else {
					scaledValues = false;
				}
				// The camera settings are copied into fields so the tasks can read them from this
				// panel while they run.
				exposureValue = TalbeVik.exposureComboBox.getItemAt(TalbeVik.exposureComboBox.getSelectedIndex());
				temperatureValue= TalbeVik.temperatureComboBox.getItemAt(TalbeVik.temperatureComboBox.getSelectedIndex());
				
				
				// A fresh list is made per run, so entries from an earlier run are not carried
				// over.
				frameList = null;
				frameList = new ArrayList();
	
				// Called before the bias, dark, flat-dark, flat and master counts are read by the
				// branches below.
				FrameManager.countFrames();
	
				// Submit the calibration tasks
				if ("createCalibrationFrames".equals(aEvent.getActionCommand())) {
					// The first two constructor flags follow the master counts: dark only gives
					// true, false; flat only gives false, true; both give true, true; with
					// neither, no task is made and darkSkipped is set.
					if (hotPixelsEnabled) {
						if (FrameManager.masterDarkCount != 0 && FrameManager.masterFlatCount == 0) {
							submittedTasks++;
							// Every task is registered as its own property change listener before
							// it is submitted, and submittedTasks is increased once per submitted
							// task.
							hotPixelTask = new CreateBadPixelMapTask(this, true,
									false, false);
							hotPixelTask.addPropertyChangeListener(hotPixelTask);
							FrameManager.executor.submit(hotPixelTask);
						} else if (FrameManager.masterFlatCount != 0 && FrameManager.masterDarkCount == 0) {
							submittedTasks++;
							hotPixelTask = new CreateBadPixelMapTask(this, false,
									true, false);
							hotPixelTask.addPropertyChangeListener(hotPixelTask);
							FrameManager.executor.submit(hotPixelTask);
						} else if (FrameManager.masterDarkCount != 0 && FrameManager.masterFlatCount != 0) {
							submittedTasks++;
							hotPixelTask = new CreateBadPixelMapTask(this, true,
									true, false);
							hotPixelTask.addPropertyChangeListener(hotPixelTask);
							FrameManager.executor.submit(hotPixelTask);
						} else {
							// Skip FrameCalibrationTask
							darkSkipped = true;
						}
					} else {
						// With hot pixels off, darkSkipped and flatSkipped are set here, and the
						// final task block below sets them again.
						darkSkipped = true;
						flatSkipped = true;
					}
					// biasSkipped is set before the bias check, so it stays true even when a bias
					// task is submitted below.
					biasSkipped = true;
					// The master-building block runs only if at least one of the four raw counts
					// is nonzero.
					if (FrameManager.biasCount != 0 || FrameManager.darkCount != 0 || FrameManager.darkFlatCount != 0 || FrameManager.flatCount != 0) {
						if (FrameManager.biasCount != 0) {
							// A bias master is built only when darkEnabled is true, which is false
							// only when hot pixels are on and the dark checkbox is off.
							if (darkEnabled) {
								submittedTasks++;
								biasTask = new BiasCalibrationTask(this,
										masterBiasCombinationMethod,
										masterBiasRejectMethod,
										masterBiasGridSquareSize,
										masterBiasKappaValue,
										saveMasterBiasRejectionMap);
								biasTask.addPropertyChangeListener(biasTask);
								FrameManager.executor.submit(biasTask);
							}
						}
						if (FrameManager.darkCount != 0) {
							// Mode for darks: dark and hot pixels on gives bothDarkModes, dark on
							// with hot pixels off gives onlyDarkMode, hot pixels on with dark off
							// gives onlyHotPixelMode.
							if (darkEnabled && hotPixelsEnabled) {
								submittedTasks++;
								darkTask = new CalibrationWorker(this, bothDarkModes,
										masterDarkCombinationMethod,
										masterDarkRejectMethod,
										masterDarkGridSquareSize,
										masterDarkKappaValue,
										saveMasterDarkRejectionMap);
								darkTask.addPropertyChangeListener(darkTask);
								FrameManager.executor.submit(darkTask);
							} else if (darkEnabled && !hotPixelsEnabled) {
								submittedTasks++;
								darkTask = new CalibrationWorker(this, onlyDarkMode,
										masterDarkCombinationMethod,
										masterDarkRejectMethod,
										masterDarkGridSquareSize,
										masterDarkKappaValue,
										saveMasterDarkRejectionMap);
								darkTask.addPropertyChangeListener(darkTask);
								FrameManager.executor.submit(darkTask);
							} else if (!darkEnabled && hotPixelsEnabled) {
								submittedTasks++;
								darkTask = new CalibrationWorker(this, onlyHotPixelMode,
										masterDarkCombinationMethod,
										masterDarkRejectMethod,
										masterDarkGridSquareSize,
										masterDarkKappaValue,
										saveMasterDarkRejectionMap);
								darkTask.addPropertyChangeListener(darkTask);
								FrameManager.executor.submit(darkTask);
							}
						}
						// Flat-darks are built whenever there are any, regardless of the dark and
						// hot pixel flags.
						if (FrameManager.darkFlatCount != 0) {
							submittedTasks++;
							darkFlatTask = new CalibrationWorker(this, darkFlatMode,
									masterFlatDarkCombinationMethod,
									masterFlatDarkRejectMethod,
									masterFlatDarkGridSquareSize,
									masterFlatDarkKappaValue,
									saveMasterFlatDarkRejectionMap);
							darkFlatTask.addPropertyChangeListener(darkFlatTask);
							FrameManager.executor.submit(darkFlatTask);
						}
						if (FrameManager.flatCount != 0) {
							// Flats use the same pairing as darks: bothFlatModes, onlyFlatMode or
							// onlyColdPixelMode.
							if (darkEnabled && hotPixelsEnabled) {
								submittedTasks++;
								flatTask = new FlatCalibrationWorker(this, bothFlatModes,
										masterFlatCombinationMethod,
										masterFlatRejectMethod,
										masterFlatGridSquareSize,
										masterFrameKappaValue,
										saveMasterFlatRejectionMap);
								flatTask.addPropertyChangeListener(flatTask);
								FrameManager.executor.submit(flatTask);
							} else if (darkEnabled && !hotPixelsEnabled) {
								submittedTasks++;
								flatTask = new FlatCalibrationWorker(this, onlyFlatMode,
										masterFlatCombinationMethod,
										masterFlatRejectMethod,
										masterFlatGridSquareSize,
										masterFrameKappaValue,
										saveMasterFlatRejectionMap);
								flatTask.addPropertyChangeListener(flatTask);
								FrameManager.executor.submit(flatTask);
							} else if (!darkEnabled && hotPixelsEnabled) {
								submittedTasks++;
								flatTask = new FlatCalibrationWorker(this, onlyColdPixelMode,
										masterFlatCombinationMethod,
										masterFlatRejectMethod,
										masterFlatGridSquareSize,
										masterFrameKappaValue,
										saveMasterFlatRejectionMap);
								flatTask.addPropertyChangeListener(flatTask);
								FrameManager.executor.submit(flatTask);
							}
						}
					}
					// Calibrate data
					if (hotPixelsEnabled) {
						// The final bad pixel map task, flagged false, false, true, is submitted
						// after the master tasks and only when hot pixels are enabled.
						submittedTasks++;
						finalTask = new CreateBadPixelMapTask(this, false, false, true);
						finalTask.addPropertyChangeListener(finalTask);
						FrameManager.executor.submit(finalTask);
					} else {
						darkSkipped = true;
						flatSkipped = true;
					}
				} else {
					// A reassignment run submits no calibration task and marks all three stages as
					// skipped.
					darkSkipped = true;
					flatSkipped = true;
					biasSkipped = true;
				}		
			}
			// These steps sit outside the command check, so they run for every action event. For
			// example, 4 submitted tasks give progressStep 0.25; with 0, as after a reassignment,
			// the double division yields positive infinity.
			totalTasks = submittedTasks;
			progressStep = 1.00 / (double) totalTasks;
			// The dialog starts only once every calibration task is queued, and the status and
			// cleanup tasks are queued after them on the same executor.
			ConsoleLogger.progressDialog.start();
			statusTask = null;
			statusTask = new CalibrationFrameWorker(this);
			FrameManager.executor.submit(statusTask);
			cleanupTask = null;
			cleanupTask = new CleanupTask(this);
			FrameManager.executor.submit(cleanupTask);
			// Set last, after both helper tasks are queued.
			calibrated = true;
		}


		/**
		 * Cancels the unfinished calibration and status tasks and flags the cancellation.
		 */
		final void cancelTasks() {
			// Each slot is checked for null and completion first, so unfilled slots and finished
			// tasks from an earlier run are passed over; cancel(true) allows a running task to be
			// interrupted.
			if (hotPixelTask != null && !hotPixelTask.isDone()) {
				hotPixelTask.cancel(true);
			}
			if (biasTask != null && !biasTask.isDone()) {
				biasTask.cancel(true);
			}
			if (darkTask != null && !darkTask.isDone()) {
				darkTask.cancel(true);
			}
			if (darkFlatTask != null && !darkFlatTask.isDone()) {
				darkFlatTask.cancel(true);
			}
			if (flatTask != null && !flatTask.isDone()) {
				flatTask.cancel(true);
			}
			if (finalTask != null && !finalTask.isDone()) {
				finalTask.cancel(true);
			}
			if (statusTask != null && !statusTask.isDone()) {
				statusTask.cancel(true);
			}
			// cleanupTask is not cancelled; the static flag is set after all cancel requests are
			// issued.
			calibrationCancelled = true;
		}


		/**
		 * Splits the first band of a Bayer-mosaic image into its red, green and blue samples
		 * according to the given pattern and returns one statistic per channel (red, green, blue).
		 */
		public static double[] extractBayerChannels(BufferedImage bimg, String bayerPattern) {

			int width = bimg.getWidth();
			int height = bimg.getHeight();
	
			// Samples of the first band
			int size = width*height;
			// Buffer sized for one band of the full image, width times height samples in row
			// order.
			double[] imageData = new double[size];
	
			// Extract bands from input image
			WritableRaster raster = bimg.getRaster();
			// Only band 0 is read, so the image is treated as a single-band mosaic.
			raster.getSamples(0, 0, width, height, 0, imageData);
	
			double[] redImageData;
			double[] greenImageData;
			double[] blueImageData;
	
			// Declare pixel offset variables
			int idx00 = 0;
			int idx01 = 0;
			int idx10 = 0;
			int idx11 = 0;
			// Our patterns are RGGB, GBRG, BGGR and GRBG
			if(bayerPattern.equals("RGGB")) {
				//RGGB
				idx00 = 0;
				idx01 = 1;
				idx10 = width;
				idx11 = width + 1;
			} else
				if(bayerPattern.equals("GBRG")) {
				//GBRG
				idx00 = width;
				idx01 = width+1;
				idx10 = 0;
				idx11 = 1;
			}
			else
				if(bayerPattern.equals("BGGR")) {
				//BGGR
				idx00 = width + 1;
				idx01 = width;
				idx10 = 1;
				idx11 = 0;
			}
			else
				if(bayerPattern.equals("GRBG")) {
				//GRBG
				idx00 = 1;
				idx01 = 0;
				idx10 = width + 1;
				idx11 = width;
			}
			
			// Coarse data hold one sample per full 2x2 cell
			int size2 = (width/2)*(height/2);
			redImageData = new double[size2];	// Red Channel
			greenImageData = new double[2*size2];	// Green Channel
			blueImageData = new double[size2];	// Blue Channel
			// Loop over rows
			int k = 0;
			// The loop bounds require a full 2x2 cell; with width 5 and height 3 only row 0 runs,
			// with columns 0 and 2, so k ends at 2, matching size2.
			for(int row=0; row+1<height; row+=2) {
				int I = row*width;
				// Loop over columns
				for(int col=0; col+1<width; col+=2) {
					// Set the array index
					int id00 = col+I+idx00;
					int id01 = col+I+idx01;
					int id10 = col+I+idx10;
					int id11 = col+I+idx11;
					redImageData[k] = imageData[id00];	// Red Channel
					// The two greens of cell k are stored next to each other at 2k and 2k+1.
					greenImageData[2*k] = imageData[id01];	// Green Channel
					greenImageData[2*k+1] = imageData[id10];	// Green Channel
					blueImageData[k] = imageData[id11];	// Blue Channel
					k++;
				}
			}
			// Derived statistics
			imageData = null;
			double noise[] = new double[3];
	
			// Red and blue are passed as width/2 by height/2 grids and green as width/2 by height;
			// each result is what Statistics.maxLocalStdDev returns for that channel.
			noise[0] = Statistics.maxLocalStdDev(redImageData,width/2,height/2);
			noise[1] = Statistics.maxLocalStdDev(greenImageData,width/2,height);
			noise[2] = Statistics.maxLocalStdDev(blueImageData,width/2,height/2);
			redImageData = null;
			greenImageData = null;
			blueImageData = null;
			return(noise);
		}
		
		/**
		 * Returns the statistic computed over each band of a BufferedImage.
		 */
		public static double[] computeChannelMeans(BufferedImage bimg) {
			double[] channelMeans;

			int width = bimg.getWidth();
			int height = bimg.getHeight();
	
			// Buffer for the samples of one band
			int size = width*height;
			// One buffer is reused for every band, each getSamples call overwriting the previous
			// band.
			double[] imageData = new double[size];
	
			// Extract bands from input image
			WritableRaster raster = bimg.getRaster();
			int numBands = raster.getNumBands();
			channelMeans = new double[numBands];
			for (int k=0; k<numBands; k++) {
				bimg.getRaster().getSamples(0,0,width,height,k,imageData);
				// Each entry is what Statistics.maxLocalStdDev returns for that band over the full
				// width and height.
				channelMeans[k] = Statistics.maxLocalStdDev(imageData,width,height);
			}
			imageData = null;
			return(channelMeans);
		}
	}
