/*
 * Writes the sharpness slider's value into its label and triggers a preview refresh after the user
 * releases the slider.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class SharpnessLabelUpdater implements Runnable {
	final ChangeEvent e;
	final SharpnessSliderListener listener;

	SharpnessLabelUpdater(SharpnessSliderListener sharpnessSliderListener, ChangeEvent e) {
		this.listener = sharpnessSliderListener;
		this.e = e;
	}

	public void run() {
        // Divides by 10, so position 15 appears as 1.5 through decimalFormat.
        this.listener.owner.sharpnessLabel.setText("SHARP:" + this.listener.owner.decimalFormat.format(this.listener.owner.sharpnessSlider.getValue()/10.0));
        this.listener.owner.sharpnessSlider.repaint();
        JSlider source = (JSlider)e.getSource();
        if (!source.getValueIsAdjusting()) {
            // refresh preview when not sliding
        	PreviewStretchWorker.refreshPreview(false);
        }
	}

}
