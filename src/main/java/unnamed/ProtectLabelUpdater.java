/*
 * Shows the protect slider's value in its label and refreshes the preview once the slider is
 * released.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class ProtectLabelUpdater implements Runnable {
	final ChangeEvent e;
	final ProtectSliderListener listener;

	ProtectLabelUpdater(ProtectSliderListener protectSliderListener, ChangeEvent e) {
		this.listener = protectSliderListener;
		this.e = e;
	}

	public void run() {
        // The slider stores tenths, so a position of 25 is shown as 2.5, formatted by
        // decimalFormat.
        this.listener.owner.protectLabel.setText("PROTECT:" + this.listener.owner.decimalFormat.format(this.listener.owner.protectSlider.getValue()/10.0));
        this.listener.owner.protectSlider.repaint();
        JSlider source = (JSlider)e.getSource();
        if (!source.getValueIsAdjusting()) {
            // refresh preview when not sliding
        	PreviewStretchWorker.refreshPreview(false);
        }

	}

}
