/*
 * Runs the normalize step when the "fixNormalization" action arrives. It resets flags in other
 * panels, prepares the frames, copies the current control settings into its fields and checks the
 * light frames. It then submits a NormalizationWorker built from this panel to the normalization
 * pool, so the fields are set before that worker is constructed. The panel also listens to the
 * worker's progress, mirrors it in a ConsolePanel, cancels the worker on a console cancel and
 * stops the console when the worker is done.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class NormalizationPanel extends JPanel implements ActionListener, PropertyChangeListener {
	ConsolePanel consolePanel;
	
	public static boolean stretchEnabled;
	public static boolean clipEnabled;

	boolean useCalibration;
	boolean lightsFound;
	
	double blackPoint;
	double whitePoint;
	double midPoint;
	boolean smoothing;
	String methodName;
	String filterName;
	boolean useFlag;
	
	String modeName;
	
	String channelName;

	boolean resetFlag;
	boolean separateChannels;
	
	boolean extraFlag;
	boolean enableThing;

	int bitDepth = 8;
		
	String stretchMode;
	
	double gammaValue;
	String targetName;
	String curveName;
	
	boolean invert;
	double offsetValue;
	
	public NormalizationWorker worker;
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("progress" == evt.getPropertyName()) {
			int progress = (Integer) evt.getNewValue();

			consolePanel.setProgress(progress);
			
			String message = String.format("Completed %d%% \n", progress);

			consolePanel.setSubTask(message);

			message = null;

			// A console cancel takes precedence; the console is stopped only when the worker
			// finished without one.
			if (consolePanel.isCancelled() || worker.isDone()) {
				if (consolePanel.isCancelled()) {
					worker.cancel(true);
				} else if (worker.isDone()) {
					consolePanel.stop();
				}

			}

		}
		
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		if ("fixNormalization".equals(arg0.getActionCommand())) {
			// Nothing happens while no frame rows are loaded.
			if (WorkerPools.frameRows == null)
				return;
					
			CalibrationPanel.calibrationEnabled = true;
			CalibrationPanel.calibrationCancelled = false;

			StarAnalysisPanel.stopRequested = true;

			StarAnalysisPanel.skipRequested = false;
			RegistrationPanel.skipSameCamera = true;
			RegistrationPanel.skipScaleStop = false;
			stretchEnabled = false;
			clipEnabled = false;

			WorkerPools.setCurrentStep(new String("5) NORMALIZE"));
			WorkerPools.refreshState();

			// The result of prepareFrames is kept as useCalibration, and the frame selection list
			// is cleared right after.
			this.useCalibration = WorkerPools.prepareFrames(false, false, false, true, true);

			// reset the frame index list
			WorkerPools.selectedFrames = null;
			
			// Spinner values are divided by 1000, so a spinner value of 250 gives 0.25.
			this.blackPoint = WorkerPools.scaleControls.blackPointSpinner.getValue() / 1000.0d;
			this.whitePoint = WorkerPools.scaleControls.whitePointSpinner.getValue() / 1000.0d;
			this.midPoint = WorkerPools.scaleControls.midPointSpinner.getValue() / 1000.0d;

			if (TalbeVik.medianCheck.isSelected())
				this.smoothing = true;
			else
				this.smoothing = false;
			
			this.methodName = TalbeVik.curveCombo.getItemAt(TalbeVik.curveCombo.getSelectedIndex());
			this.filterName = TalbeVik.filterCombo.getItemAt(TalbeVik.filterCombo.getSelectedIndex());

			this.enableThing = false;		
			if (TalbeVik.invertCheck.isSelected())
				this.enableThing = true;
			else
				this.enableThing = false;
			
			if (TalbeVik.biasCheck.isSelected())
				this.useFlag = true;
			else
				this.useFlag = false;	
			
			this.stretchMode = TalbeVik.stretchCombo.getItemAt(TalbeVik.stretchCombo.getSelectedIndex());
			this.modeName = TalbeVik.modeCombo.getItemAt(TalbeVik.modeCombo.getSelectedIndex());
			
			this.resetFlag = false;
			this.extraFlag = false;

			if (TalbeVik.centroidCheck.isSelected())
				this.separateChannels = true;
			else
				this.separateChannels = false;
			
			this.channelName = TalbeVik.channelCombo.getItemAt(TalbeVik.channelCombo.getSelectedIndex());

			// With the second stretch mode, gamma, target, invert and offset are set to fixed
			// defaults and the curve comes from curveCombo2; in any other mode these fields keep
			// their earlier values.
			if (this.stretchMode.equals(TalbeVik.stretchModes[1])) {
				this.gammaValue = 1.0d;
				this.curveName = TalbeVik.curveCombo2.getItemAt(TalbeVik.curveCombo2.getSelectedIndex());
				this.targetName = TalbeVik.curveNames[0];
				this.invert = false;
				this.offsetValue = 0.0d;				
			}		
			
			ResamplingWorker.cachedComposition = null;
			
			boolean allRegistered = true;
			this.lightsFound = false;
			
			// Column 1 of each row holds its type text, column 0 its selection flag and column 11
			// a status text. A selected light counts as registered only if its type text contains
			// " REG" and column 11 lacks "not selected".
			for (int i = 0; i < WorkerPools.frameRows.length; ++i) {
				if (!((String) WorkerPools.frameRows [i][1]).contains(TalbeVik.lightsTag[0]))
					continue;

				if ((boolean) WorkerPools.frameRows [i][0]) {
					this.lightsFound = true;
					
					if (!((String) WorkerPools.frameRows [i][1]).contains(" REG") || ((String) WorkerPools.frameRows [i][11]).contains("not selected")) {
						// a selected light that is not registered
						allRegistered = false;			
					}
				}
			}

			// The dialog only informs the user; the step still continues.
			if (!this.lightsFound) {
				JOptionPane.showMessageDialog(null, "No lights available, so nothing to do");
			}

			if (!allRegistered) {
				// not all lights are registered, so fire the registration process
				// enable button so that we can fire it
				TalbeVik.runButton.setEnabled(true);				
				// doClick fires nothing on a disabled button, so the button is enabled just for
				// this click and disabled again.
				TalbeVik.runButton.doClick();
				TalbeVik.runButton.setEnabled(false);
			}

			this.consolePanel = new ConsolePanel(TalbeVik.mainFrame, "5) NORMALIZE: normalizing lights...", "5) NORMALIZE: normalizing lights...", true, true, TalbeVik.consoleParent);
			
			// The listener is registered before submission so that progress events from the start
			// reach the console.
			this.worker = new NormalizationWorker(this);
			worker.addPropertyChangeListener(this);				
			
			WorkerPools.normalizationPool.submit(worker);



		}
		
	}

}
