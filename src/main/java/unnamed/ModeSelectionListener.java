/*
 * Enables the controls that belong to the calibration mode picked in the panel's combo box and
 * disables the others. It does this by comparing the selected string with the mode constants of
 * StarColorCalibrationWorker2.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ModeSelectionListener implements ActionListener {
	
	final TaskPanel panel;
	
	ModeSelectionListener(final  TaskPanel p) {
		super();
		panel = p;
	}
	
	@Override
    public void actionPerformed(final ActionEvent ev) {
    	// Expects a selection: with index -1, getItemAt returns null. Any mode string other than
    	// the three constants matches neither branch, so every control keeps its current state.
    	final String mode = (String)panel.calibrationModeCombo.getItemAt(panel.calibrationModeCombo.getSelectedIndex());
		// The RGB balance mode uses the magenta-green balance slider; the black body models use the
		// slopes and constants of the two charts instead. Blue-red serves every mode.
		if (mode.equals(StarColorCalibrationWorker2.BALANCE_RGB_MODEL)) {
    		panel.magentaGreenSlider.setEnabled(true);
    	    panel.magentaGreenLabel.setEnabled(true);
    		panel.slopeOneSlider.setEnabled(false);
    	    panel.constantOneSlider.setEnabled(false);
    	    panel.slopeTwoSlider.setEnabled(false);
    	    panel.constantTwoSlider.setEnabled(false);
    	    panel.bgGrLabel.setEnabled(false);
    	    panel.brGrLabel.setEnabled(false);
    	    panel.slopeOneLabel.setEnabled(false);
    	    panel.constantOneLabel.setEnabled(false);
    	    panel.slopeTwoLabel.setEnabled(false);
    	    panel.constantTwoLabel.setEnabled(false);
    	} else if (mode.equals(StarColorCalibrationWorker2.BLACK_BODY_EXTINCTION_MODEL) 
    			|| mode.equals(StarColorCalibrationWorker2.ADAPTIVE_BLACK_BODY_MODEL)) {
    		// Both black body models share one set of controls: the two slope sliders, the two
    		// constant sliders, and their labels.
    		panel.magentaGreenSlider.setEnabled(false);
    	    panel.magentaGreenLabel.setEnabled(false);
    		panel.slopeOneSlider.setEnabled(true);
    	    panel.constantOneSlider.setEnabled(true);
    	    panel.slopeTwoSlider.setEnabled(true);
    	    panel.constantTwoSlider.setEnabled(true);
    	    panel.bgGrLabel.setEnabled(true);
    	    panel.brGrLabel.setEnabled(true);
    	    panel.slopeOneLabel.setEnabled(true);
    	    panel.constantOneLabel.setEnabled(true);
    	    panel.slopeTwoLabel.setEnabled(true);
    	    panel.constantTwoLabel.setEnabled(true);
    	}
	}
}
