/*
 * Refreshes the saturation threshold label from thresholdSlider, and refreshes the preview when
 * the change is final rather than mid-drag.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class ThresholdLabelUpdater implements Runnable {
	final ChangeEvent e;
	final ThresholdSliderListener listener;

	ThresholdLabelUpdater(ThresholdSliderListener thresholdSliderListener, ChangeEvent e) {
		this.listener = thresholdSliderListener;
		this.e = e;
	}

	public void run() {
        // Positions count hundredths, so 40 is passed to percentFormat as 0.4.
        this.listener.owner.satThresholdLabel.setText("SAT.TH:" + this.listener.owner.percentFormat.format(this.listener.owner.thresholdSlider.getValue()/100.0));
        this.listener.owner.thresholdSlider.repaint();
        JSlider source = (JSlider)e.getSource();
        if (!source.getValueIsAdjusting()) {
            // refresh preview when not sliding
        	PreviewStretchWorker.refreshPreview(false);
        }
	}

}
