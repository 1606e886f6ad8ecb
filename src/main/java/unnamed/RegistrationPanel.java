/*
 * Drives one registration run from the main window. On the "startAlignment" command it resets
 * shared state, reads the window's controls into this panel's fields, settles conflicting choices
 * through warning dialogs, counts checked light frames, may ask for focal length and pixel size,
 * and then submits a RegistrationWorker built from this panel to AppState.executor. Every field is
 * resolved before that worker is created, since the panel itself is what the worker receives.
 * While the worker runs, its "progress" events come back to propertyChange, which updates the
 * ProgressDialog and either cancels the worker or stops the dialog.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class RegistrationPanel extends JPanel 
                      implements ActionListener,
                                 PropertyChangeListener {

	String colorOption;
	/**
	 * Worker of the latest run; propertyChange checks it for completion and cancels it when the
	 * dialog is cancelled.
	 */
	private RegistrationWorker registrationTask; 
	protected static boolean alignmentActive;
	/**
	 * Public static flags cleared at the start of every run, alongside the other panels' flags.
	 */
	public static boolean skipSameCamera;
	public static boolean skipScaleStop;
	
	/**
	 * Recreated on each run before the worker exists, so every progress event finds it set.
	 */
	protected ProgressDialog progressDialog;
	boolean registrationReady;
	String alignmentMode;
	boolean sameCameraOptics;
	/**
	 * True when its checkbox is on and no profile is active, or when the mosaic prompt turns it
	 * on.
	 */
	boolean dynamicDistortion;
	/**
	 * True only when its checkbox is on, no profile name is chosen and dynamic distortion is on.
	 */
	boolean skipDistortion;
	/**
	 * Selected profile name; the text "no distortion model" means none is loaded.
	 */
	private String distortionModel;
	/**
	 * Element 0 of the loaded profile data; null when no profile is chosen.
	 */
	double[][] distortionCoefficients;
	/**
	 * Element 1 of the loaded profile data; null when no profile is chosen.
	 */
	double [] distortionParams;
	/**
	 * True only when a profile is loaded and same camera and optics stays on.
	 */
	boolean distortionModelActive;
	int scaleStart;
	int scaleStop;
	/**
	 * True only when at least two checked light frames exist.
	 */
	boolean hasLights;
	boolean keepOriginals;
	/**
	 * Set true by Cancel in any prompt here, by an unparsable calibration number, or by
	 * DialogValueListener, which also sets it false on OK.
	 */
	boolean cancelled;
	/**
	 * Falls back to projectionModes[0] when calibrated projective registration is not possible.
	 */
	String projectionModel;
	Float pixelSizeOption;
	/**
	 * True only when projectionModes[1] is chosen and dynamic distortion is on.
	 */
	boolean calibratedProjective;
	
    /**
     * Exists only while the calibration warning dialog is shown.
     */
    private DialogValueListener calibrationListener;
	
	public static String lastMessage = null;
	/**
	 * Focal length in pixels: millimetres times 1000 over pixel size in microns. For example, 500
	 * mm and 3.76 µm give 500000 / 3.76 ≈ 132978.7. It stays 0 when not asked for or when the
	 * input is unparsable.
	 */
	double focalPixelScale;
	
	@Override
	public void actionPerformed (ActionEvent evt) {

		String command = evt.getActionCommand();
     	
		// Any other command is ignored.
		if ("startAlignment".equals(command)) {
			// Without loaded frame rows, nothing is reset and no run starts.
			if (AppState.frameRows == null) {
				return;
			}
			// Resets static flags shared with other panels so each run starts from the same
			// settings.
			alignmentActive = false;
			CalibrationPanel.calibrationEnabled = true;
			CalibrationPanel.calibrationCancelled = false;
			StarAnalysisPanel.stopRequested = true;
			StarAnalysisPanel.skipRequested = false;
			skipSameCamera = false;
			skipScaleStop = false;
			
			NormalizationPanel.stretchEnabled = false;
			NormalizationPanel.clipEnabled = false;
			AppState.appendLog(new String("4) REGISTER"));
			// Clears application state, prepares the run, and drops cached frames, results and
			// data before any new settings are read.
			AppState.resetState();
			registrationReady = AppState.prepareRun(false, false, false, true, true);
			AppState.releaseFrames();
			AppState.cachedResults = null;
			
			AppState.cachedData = null;
			
			// Built before the prompts below, so it already exists when the worker first reports
			// progress.
			progressDialog = new ProgressDialog(TalbeVik.mainFrame, "4) REGISTER", "4) REGISTER: performing registration based on star analysis results" , true,
					true,
					TalbeVik.console); 
			
			if (TalbeVik.sameCameraCheck.isSelected()) {
			    sameCameraOptics = true;
			} else {
			    sameCameraOptics = false;
			}
			
			int selectedModel = TalbeVik.N_2.getSelectedIndex();
			
			distortionModel = TalbeVik.N_2.getItemAt(selectedModel);
			
			// This placeholder name selects no profile. Any other name loads one, whose result
			// array holds coefficients at index 0 and parameters at index 1.
			if (distortionModel.equals("no distortion model")) {
				distortionCoefficients = null;
				distortionParams = null;
				distortionModelActive = false;
			} else {
				Object[] returnData = DistortionProfiles.loadProfile(distortionModel);
				distortionCoefficients = (double[][]) returnData[0];
				distortionParams = (double[]) returnData[1];
				returnData = null;
				distortionModelActive = true;
			}
		 	
			if (TalbeVik.keepOriginalsCheck.isSelected()) {
			    keepOriginals = true;
			} else {
			    keepOriginals = false;
			}
			
			// A profile only counts with same camera and optics on; its arrays stay loaded but
			// inactive.
			if (!sameCameraOptics) {
				distortionModelActive = false;
			}
			
			// Dynamic correction is used only without an active profile, so the checkbox on plus
			// an active profile still gives false.
			if (TalbeVik.dynamicDistortionCheck.isSelected() && !distortionModelActive) {
			    dynamicDistortion = true;
			} else {
			    dynamicDistortion = false;
			}
			
			int selectedStart = TalbeVik.scaleStartCombo.getSelectedIndex();
			
			scaleStart = TalbeVik.scaleStartCombo.getItemAt(selectedStart);
			
			int selectedStop = TalbeVik.scaleStopCombo.getSelectedIndex();
			
			scaleStop = TalbeVik.scaleStopCombo.getItemAt(selectedStop);
			
			int selectedAlignmentMode = TalbeVik.alignmentModeCombo.getSelectedIndex();
			
			alignmentMode = TalbeVik.alignmentModeCombo.getItemAt(selectedAlignmentMode);
			
			// Mode index 1 runs up to three Yes/No/Cancel checks. Cancel sets cancelled, but the
			// later checks are still shown.
			if (alignmentMode.equals(TalbeVik.alignmentModes[1])) {
				if (sameCameraOptics){
					//same camera is on
					String title = "disable "+"\"same camera and optics\"?";
	    			
	    			String msg = "You are starting the mosaic registration mode, "+System.lineSeparator()+
	    			"with \"same camera and optics\" enabled."+System.lineSeparator()+System.lineSeparator()+
	    			"If you are registering previously created mosaic panels"+System.lineSeparator()+
	    			"or data that was already registered by APP or another application"+System.lineSeparator()+
	    			"you need to have this disabled."+System.lineSeparator()+System.lineSeparator()+
	    			"Do you want to disable "+"\"same camera and optics\""+" ?";
	    			
	    			int result = JOptionPane.showConfirmDialog(TalbeVik.mainFrame, msg, title, JOptionPane.YES_NO_CANCEL_OPTION,
							JOptionPane.WARNING_MESSAGE, TalbeVik.dialogIcon);
	    			// Yes turns off the checkbox and drops the profile, since a profile needs same
	    			// camera and optics.
	    			if (result == JOptionPane.YES_OPTION) {
					    TalbeVik.sameCameraCheck.setSelected(false);
					    sameCameraOptics = false;
					    distortionModelActive = false;
					    
	    			} else if (result == JOptionPane.NO_OPTION) {
	    			    // keep the current setting
	    			} else if (result == JOptionPane.CANCEL_OPTION) {
					    cancelled = true;
	    			}
				}
				
				// For example, a scale stop of 8 triggers this prompt, while 10 or more does not.
				if (scaleStop < 10) {
					String title = "Increase "+"\"scale stop\" for mosaic mode?";
	    			
	    			String msg = "You are starting the mosaic registration mode, "+System.lineSeparator()+
	    			"with possibly a too low "+"\"scale stop\" value."+System.lineSeparator()+System.lineSeparator()+
	    			"A higher "+"\"scale stop\" value corresponds to a "+System.lineSeparator()+
	    			"lower overlap % between the mosaic panels."+System.lineSeparator()+System.lineSeparator()+
	    			"For 10% overlap between the mosaic panels, "+System.lineSeparator()+
	    			"you need at least a "+"\"scale stop\""+" of 10."+System.lineSeparator()+System.lineSeparator()+
	    			"Do you want to increase the "+"\"scale stop\""+" to at least 10?";
	    			
	    			int result = JOptionPane.showConfirmDialog(TalbeVik.mainFrame, msg, title, JOptionPane.YES_NO_CANCEL_OPTION,
							JOptionPane.WARNING_MESSAGE, TalbeVik.dialogIcon);
	    			if (result == JOptionPane.YES_OPTION) {
	    				// select the entry with the value 10
	    				int justAbove = -1;
	    				// Finds the item equal to 10; == unboxes the Integer, so values are
	    				// compared rather than references.
	    				for (int i = 0; i < TalbeVik.scaleStopCombo.getItemCount(); i++) {
	    					if (TalbeVik.scaleStopCombo.getItemAt(i) == 10) {
	    						justAbove = i;
	    						break;
	    					}
	    				}
	    				TalbeVik.scaleStopCombo.setSelectedIndex(justAbove);
	    				
					    // Re-read from the combo so the field matches what is now selected.
					    scaleStop = TalbeVik.scaleStopCombo.getItemAt(TalbeVik.scaleStopCombo.getSelectedIndex());
	    			} else if (result == JOptionPane.NO_OPTION) {
	    			    // keep the current setting
	    			} else if (result == JOptionPane.CANCEL_OPTION) {
					    cancelled = true;
	    			}	
				}
				
				// Evaluated after the first check, so turning off same camera there, which drops
				// the profile, can lead to this prompt.
				if (!dynamicDistortion && !(distortionModelActive)) {
					String title = "enable "+"\"dynamic distortion correction\"?";
	    			
	    			String msg = "You are starting the mosaic registration mode, "+System.lineSeparator()+
	    			"without "+"\"dynamic optical distortion correction\"."+System.lineSeparator()+System.lineSeparator()+
	    			"For almost all mosaics, you need this to be enabled"+System.lineSeparator()+
	    			"to get accurate registration."+System.lineSeparator()+System.lineSeparator()+
	    			"Do you want to enable "+"\"dynamic distortion correction\""+" ?";
	    			
	    			int result = JOptionPane.showConfirmDialog(TalbeVik.mainFrame, msg, title, JOptionPane.YES_NO_CANCEL_OPTION,
							JOptionPane.WARNING_MESSAGE, TalbeVik.dialogIcon);
	    			if (result == JOptionPane.YES_OPTION) {
					    TalbeVik.dynamicDistortionCheck.setSelected(true);
					    dynamicDistortion = true;
	    			} else if (result == JOptionPane.NO_OPTION) {
	    			    // keep the current setting
	    			} else if (result == JOptionPane.CANCEL_OPTION) {
					    cancelled = true;
	    			}
				}
			}
			
			
			// Tests the profile name, not distortionModelActive, so a chosen but inactive profile
			// still keeps skipDistortion off.
			if (TalbeVik.skipDistortionCheck.isSelected()) {
			//skip distortion option
				if (distortionModel.equals("no distortion model") && (dynamicDistortion)) {
					//only works in dynamic distortion mode
					skipDistortion = true;
				} else {
					// skip distortion is not added since it only works in dynamic distortion mode
					skipDistortion = false;
				}
			} else {
				// skip distortion is off
				skipDistortion = false;
			}
			
			int selectedProjectionMode = TalbeVik.projectionCombo.getSelectedIndex();
			projectionModel = TalbeVik.projectionCombo.getItemAt(selectedProjectionMode);
			
			int selectedColorOption = TalbeVik.colorOptionCombo.getSelectedIndex();
			
			colorOption = TalbeVik.colorOptionCombo.getItemAt(selectedColorOption);
			
			int selectedPixelSizeOption = TalbeVik.pixelSizeCombo.getSelectedIndex();
			
			pixelSizeOption = TalbeVik.pixelSizeCombo.getItemAt(selectedPixelSizeOption);
			
			calibratedProjective = false;
	
			// projectionModes[1] needs dynamic distortion or an active profile, and only dynamic
			// distortion makes calibratedProjective true.
			if (projectionModel.equals(TalbeVik.projectionModes[1])) {
				if (dynamicDistortion | distortionModelActive) {
					if (dynamicDistortion) {
				        calibratedProjective = true;
					} else {
		                if (!(sameCameraOptics)) {
		    			    skipDistortion = false;
		    			}
					}
		            
				} else {
					// Without either one, the user is told, and the plain projective model is used
					// instead.
					String title = "Calibrated projective registration mode is only possible"+System.lineSeparator()+
					"if dynamic distortion correction is enabled"+System.lineSeparator()+
					"or a camera profile is selected"+System.lineSeparator()+System.lineSeparator();
    			
					JOptionPane jop = new JOptionPane(	title+"projective registration model will be calculated if you click on OK",
														JOptionPane.PLAIN_MESSAGE,
														JOptionPane.OK_CANCEL_OPTION);

					JDialog Dialog = jop.createDialog(TalbeVik.mainFrame, "Calibrated projective registration not possible!");
				    
				    // Records OK or Cancel from this dialog into cancelled.
				    calibrationListener = new DialogValueListener(this);
				    
        			jop.addPropertyChangeListener(calibrationListener);
        			
        			Dialog.setModal(true);
        			// blocks until the dialog is closed
        			Dialog.setVisible(true);

        			Dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        			// Removed after the modal dialog returns, once the choice has been recorded.
        			jop.removePropertyChangeListener(calibrationListener);
        			calibrationListener = null;
        			
		            jop = null;
        			Dialog = null;
        			
					// Applies whether OK or Cancel was chosen.
					projectionModel = TalbeVik.projectionModes[0]; 
				}
			}
			
			int x = 0;
			
			//check if there are lights
			boolean allLightsOk = true;
			hasLights = false;
			// Row columns used: 0 is the checked flag, 1 the frame type, and 10 a status text. A
			// checked light whose type lacks " STAR" or whose status contains "not selected"
			// clears allLightsOk.
			for (int i = 0; i < AppState.frameRows.length; i++) {
				String frameType = (String) AppState.frameRows[i][1];
				if (frameType.contains(TalbeVik.lightTypes[0])) {
					boolean light = (boolean) AppState.frameRows[i][0];
					if (light) {
						x++;
						// For example, one checked light leaves hasLights false, and a second
						// makes it true.
						if (x > 1) {
							hasLights = true;
						}
						if (!(frameType.contains(" STAR")) || (((String) AppState.frameRows[i][10]).contains("not selected"))) {
							allLightsOk = false;
						}
					}
				}
			}
			
			// Reset on each run so an earlier value never carries over.
			focalPixelScale = 0.0;
			
			if (calibratedProjective) {
				JTextField xField = new JTextField(6);
        		JTextField yField = new JTextField(6);

        		JPanel myPanel = new JPanel();
        		myPanel.add(new JLabel("Please provide the following details for the reference frame (using only numbers):"));
        		myPanel.add(new JLabel("focal length(mm):"));
        		myPanel.add(xField);
        		myPanel.add(new JLabel("pixel size(micron):"));
        		myPanel.add(yField);
        		
        		String xVal = null;
        		String yVal = null;
        		int result = JOptionPane.showConfirmDialog(TalbeVik.mainFrame, myPanel, 
                         "Initial camera calibration values", JOptionPane.OK_CANCEL_OPTION);
        		    if (result == JOptionPane.OK_OPTION) {
        		       xVal = xField.getText();
        		       // Whitespace is stripped and commas become dots, so "3,76" parses as 3.76;
        		       // a blank entry becomes "0".
        		       xVal = xVal.replaceAll("\\s","");
        		       xVal = xVal.replaceAll(",", ".");
        		       if (xVal.equals("")) {
							xVal = "0";
						}
        		       yVal = yField.getText();
        		       yVal = yVal.replaceAll("\\s","");
        		       yVal = yVal.replaceAll(",", ".");
        		       if (yVal.equals("")) {
							yVal = "0";
						}
        		       try {
        		    	   // Double division does not throw: a zero pixel size gives Infinity, or
        		    	   // NaN when both values are zero.
        		    	   focalPixelScale = (Double.parseDouble(xVal) * 1000.0) / (Double.parseDouble(yVal));
						} catch(NumberFormatException e) { 
 						   // Unparsable input marks the run cancelled and clears the scale.
 						   cancelled = true; 
 						   focalPixelScale = 0.0;
 					   }
        		    } else {
        		       // Cancel or closing the dialog also marks the run cancelled.
        		       cancelled = true;
        		    }
			}
			
			
			
			// Only informs the user; the worker is still submitted below.
			if (!hasLights) {
				JOptionPane.showMessageDialog(TalbeVik.mainFrame, "No lights available, so nothing to do");
			}
    		if (!allLightsOk) {
    			// doClick has no effect on a disabled button, so the button is enabled just for
    			// the click and disabled again afterwards.
    			TalbeVik.startButton.setEnabled(true);
    			TalbeVik.startButton.doClick();
    			TalbeVik.startButton.setEnabled(false);
    		}
			// Created last, after every field is resolved. The listener is added before submit so
			// no progress event is missed.
			registrationTask = new RegistrationWorker(this);
			registrationTask.addPropertyChangeListener(this);
			AppState.executor.submit(registrationTask);
			
		} 
	}

	/**
	 * Invoked when task's progress property changes.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// == compares references, so this matches only when the event carries the same interned
		// string instance as the literal.
		if ("progress" == evt.getPropertyName()) {
			int progress = (Integer) evt.getNewValue();
			progressDialog.setProgress(progress);
			
			String message =
							String.format("Completed %d%% \n", progress);
            progressDialog.setSubTask(message);
            
            message = null;
			
			// A cancel in the dialog takes priority over completion; both checks run only when a
			// progress event arrives.
			if (progressDialog.isCancelled() || registrationTask.isDone()) {
				
				if (progressDialog.isCancelled()) {
					registrationTask.cancel(true);
				} else if (registrationTask.isDone()){
					   progressDialog.stop();
				}
			}                       
		} 
	}
}
