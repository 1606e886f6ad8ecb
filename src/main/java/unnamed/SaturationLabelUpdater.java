/*
 * Updates the saturation label from its slider on the event thread and requests a preview refresh
 * only after dragging stops.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class SaturationLabelUpdater implements Runnable {
	final ChangeEvent e;
	final SaturationSliderListener listener;

	SaturationLabelUpdater(SaturationSliderListener saturationSliderListener, ChangeEvent e) {
		this.listener = saturationSliderListener;
		this.e = e;
	}

	public void run() {
        // Slider positions are hundredths, so 150 becomes 1.5 before percentFormat turns it into
        // text.
        this.listener.owner.satLabel.setText("SAT:" + this.listener.owner.percentFormat.format(this.listener.owner.satSlider.getValue()/100.0));
        this.listener.owner.satSlider.repaint();
        JSlider source = (JSlider)e.getSource();
        if (!source.getValueIsAdjusting()) {
            // refresh preview when not sliding
        	PreviewStretchWorker.refreshPreview(false);
        }
	}
}
