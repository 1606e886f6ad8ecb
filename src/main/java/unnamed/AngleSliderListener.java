/*
 * Keeps the control panel's angle field and label in step with the angle slider. It writes the
 * slider's integer value and the panel's direction text on each change event.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *  Auxiliary class required to implement
 * the listener for the angle slider.
 */
class AngleSliderListener implements ChangeListener {	
    final BatchRotateAction toolWindow;
    final RotateResizePanel controlPanel;
	
	AngleSliderListener(RotateResizePanel controlPanel, BatchRotateAction toolWindow) {
		this.controlPanel= controlPanel;
		this.toolWindow= toolWindow;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		JSlider slider= (JSlider)e.getSource();
   	    // This runs on every change event, including while the thumb is still being dragged, so
   	    // the label follows the slider live.
   	    if (!slider.getValueIsAdjusting() | (slider.getValueIsAdjusting() == true)) {					        	    	
    	    controlPanel.angle= slider.getValue();
    	    controlPanel.angleLabel.setText("   angle: " + controlPanel.angle + " " +
                                            controlPanel.direction);
   	    }
	}

}
