package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Turns the slider and label controls on or off to match the selected calibration mode.
 */
class ModeSelectionListener implements ActionListener {
	
	final TaskPanel panel;
	
	ModeSelectionListener(final  TaskPanel p) {
		super();
		panel = p;
	}
	
	@Override
    public void actionPerformed(final ActionEvent ev) {
    	final String mode = (String)panel.calibrationModeCombo.getItemAt(panel.calibrationModeCombo.getSelectedIndex());
		// The RGB balance mode uses only the red and blue balance sliders; all the model-specific
		// controls are turned off.
		if (mode.equals(StarColorCalibrationWorker2.BALANCE_RGB_MODEL)) {
    		panel.balanceRedSlider.setEnabled(true);
    	    panel.balanceBlueSlider.setEnabled(true);
    		panel.interceptSlider.setEnabled(false);
    	    panel.extinctionSlider.setEnabled(false);
    	    panel.exposureSlider.setEnabled(false);
    	    panel.limitSlider.setEnabled(false);
    	    panel.magentaGreenLabel.setEnabled(false);
    	    panel.magentaGreenSlider.setEnabled(false);
    	    panel.interceptLabel.setEnabled(false);
    	    panel.extinctionLabel.setEnabled(false);
    	    panel.exposureLabel.setEnabled(false);
    	    panel.limitLabel.setEnabled(false);
    	} else if (mode.equals(StarColorCalibrationWorker2.BLACK_BODY_EXTINCTION_MODEL) 
    			|| mode.equals(StarColorCalibrationWorker2.ADAPTIVE_BLACK_BODY_MODEL)) {
    		panel.balanceRedSlider.setEnabled(false);
    	    panel.balanceBlueSlider.setEnabled(false);
    		panel.interceptSlider.setEnabled(true);
    	    panel.extinctionSlider.setEnabled(true);
    	    panel.exposureSlider.setEnabled(true);
    	    panel.limitSlider.setEnabled(true);
    	    panel.magentaGreenLabel.setEnabled(true);
    	    panel.magentaGreenSlider.setEnabled(true);
    	    panel.interceptLabel.setEnabled(true);
    	    panel.extinctionLabel.setEnabled(true);
    	    panel.exposureLabel.setEnabled(true);
    	    panel.limitLabel.setEnabled(true);
    	}
	}
}
