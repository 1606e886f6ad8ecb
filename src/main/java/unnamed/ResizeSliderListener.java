/*
 * Turns resize slider positions into the control panel's resize factor and shows it formatted with
 * the shared number format.
 */
package unnamed;

import talbeVik.TalbeVik;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *  Auxiliary class required to implement
 * the listener for the resize slider.
 */
class ResizeSliderListener implements ChangeListener {	
    final BatchRotateAction toolWindow;
    final RotateResizePanel controlPanel;
	
	ResizeSliderListener(RotateResizePanel controlPanel, BatchRotateAction toolWindow) {
		this.controlPanel= controlPanel;
		this.toolWindow= toolWindow;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		JSlider slider= (JSlider)e.getSource();
   	    if (!slider.getValueIsAdjusting() | (slider.getValueIsAdjusting() == true)) {					        	    	
   	    	// Updated on every event, including during a drag. The float division keeps fractions,
   	    	// so 75 gives 0.75 rather than 0.
   	    	controlPanel.resizeFactor= slider.getValue() / 100.0f;
   	    	controlPanel.resizeLabel.setText("   resize factor: " +
                    				TalbeVik.numberFormat.
                    				format(controlPanel.resizeFactor) + 
                    				"   ");
   	    }
	}

}
