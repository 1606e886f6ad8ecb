/*
 * Keeps the magenta-green label showing the slider value divided by 100, both while dragging and
 * after release; for example, a value of 150 shows as 1.5 in the standard format.
 */
package unnamed;

import talbeVik.TalbeVik;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ContrastSliderListener implements ChangeListener {
	
	final TaskPanel panel;
	
	ContrastSliderListener(final TaskPanel p) {
		super();
		panel = p;
	}
	
	@Override
    public void stateChanged(final ChangeEvent e) {    	 
        // Only the adjusting state comes from the event source; the value is read from the panel's
        // magentaGreenSlider.
        final JSlider source = (JSlider)e.getSource();
        if (! source.getValueIsAdjusting()) {
        	panel.magentaGreenLabel.setText("MAGENTA - GREEN: CONSTANT: " + TalbeVik.standardFormat.format((double)panel.magentaGreenSlider.getValue()/100.0) );
        }
        if (source.getValueIsAdjusting()) {
        	panel.magentaGreenLabel.setText("MAGENTA - GREEN: CONSTANT: " + TalbeVik.standardFormat.format((double)panel.magentaGreenSlider.getValue()/100.0) );
        }
    }
}
