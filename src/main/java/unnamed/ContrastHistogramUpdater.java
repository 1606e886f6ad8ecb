/*
 * Rebuilds the contrast slider's visible window after a change. The slider's bounds are recentred
 * on its position with a width set by the zoom level in stepFlagF, and the low, centre and high
 * labels are re-keyed into contrastLabels. The preview is refreshed only when the event is not
 * part of a drag. ContrastSliderListener2 queues it on the event thread, because it changes Swing
 * components and ControlPanel fields.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class ContrastHistogramUpdater implements Runnable {
	final ChangeEvent e;
	final ContrastSliderListener2 listener;

	ContrastHistogramUpdater(ContrastSliderListener2 contrastSliderListener2, ChangeEvent e) {
		this.listener = contrastSliderListener2;
		this.e = e;
	}

	public void run() {
        // The centre label reports the stored contrast setting from ddpSettings, not the slider
        // position that the window is built on.
        double value = PreviewStretchWorker.ddpSettings.getContrast();
        int value2 = this.listener.owner.contrastSlider.getValue();
        // stepFlagF sets the zoom, and each step divides the window by 16: fullRange 4096 gives a
        // width of 4096 at stepFlagF 1 and 16 at stepFlagF 3.
        double step = this.listener.owner.fullRange/Math.pow(16, PreviewStretchWorker.stepFlagF-1);
        int range = -1;
        // slider range around the current value, narrowed by powers of 16
        if (this.listener.owner.scaleMode == 0) {
            range = (int)Math.round(step);
        } else if (((this.listener.owner.scaleMode == 1) | (this.listener.owner.scaleMode == 2))) {
            range = (int)Math.round(step);
        } else if (this.listener.owner.scaleMode == 4) {
            // Mode 4 measures the window from a fixed one million instead of from fullRange.
            range = (int)Math.round(1.0E6/Math.pow(16, PreviewStretchWorker.stepFlagF-1));
        }
        int min1 = (int)Math.round(value2-0.5*range);
        int max1 = (int)Math.round(value2+0.5*range);
        // Near the bottom the window keeps its width and is pinned to 0..range instead of being
        // clipped.
        if (min1 < 0) {
            min1 = 0;
            max1 = range;
        }
        // Near the top it is pinned to end at fullRange/contrastStep, the largest slider value.
        // With limit 1000, position 990 and range 256, the window 862..1118 moves to 744..1000.
        if (max1 > this.listener.owner.fullRange/this.listener.owner.contrastStep) {
            max1 = (int)Math.round(this.listener.owner.fullRange/this.listener.owner.contrastStep);
            min1 = max1-range;
        }
        // The label map is emptied before refilling, so keys from the previous window do not
        // remain.
        this.listener.owner.contrastLabels.clear();
        this.listener.owner.contrastSlider.setMaximum(max1);
        this.listener.owner.contrastSlider.setMinimum(min1);
        this.listener.owner.contrastLow = min1;
        this.listener.owner.contrastHigh = max1;
        if (this.listener.owner.scaleMode == 0) {
            this.listener.owner.contrastCenterLabel.setText("CON:"+this.listener.owner.formatMode0.format(value));
            this.listener.owner.contrastLowLabel.setText(this.listener.owner.formatMode0.format(this.listener.owner.contrastLow));
            this.listener.owner.contrastHighLabel.setText(this.listener.owner.formatMode0.format(this.listener.owner.contrastHigh));
        } else if ((this.listener.owner.scaleMode == 1) | (this.listener.owner.scaleMode == 2)) {
            this.listener.owner.contrastCenterLabel.setText("CON:"+this.listener.owner.formatMode12.format(value));
            this.listener.owner.contrastLowLabel.setText(this.listener.owner.formatMode12.format(this.listener.owner.contrastLow));
            this.listener.owner.contrastHighLabel.setText(this.listener.owner.formatMode12.format(this.listener.owner.contrastHigh));
        } else if (this.listener.owner.scaleMode == 4) {
            this.listener.owner.contrastCenterLabel.setText("CON:"+this.listener.owner.formatMode4Label.format(value));
            // Mode 4 end labels convert slider units back to contrast values by multiplying by
            // contrastStep.
            this.listener.owner.contrastLowLabel.setText(this.listener.owner.formatMode4Value.format(this.listener.owner.contrastLow*this.listener.owner.contrastStep));
            this.listener.owner.contrastHighLabel.setText(this.listener.owner.formatMode4Value.format(this.listener.owner.contrastHigh*this.listener.owner.contrastStep));
        }
        this.listener.owner.contrastLabels.put(new Integer((int)(this.listener.owner.contrastLow + 0.0)), this.listener.owner.contrastLowLabel);
        // The centre key is low plus half the width, truncated, so 744..1000 puts it at 872.
        this.listener.owner.contrastLabels.put(new Integer((int)(this.listener.owner.contrastLow + 0.5*(this.listener.owner.contrastHigh - this.listener.owner.contrastLow))), this.listener.owner.contrastCenterLabel);
        this.listener.owner.contrastLabels.put(new Integer((int)(this.listener.owner.contrastHigh - 0.0)), this.listener.owner.contrastHighLabel);
        this.listener.owner.contrastSlider.repaint();
        JSlider source = (JSlider)e.getSource();
        if (!source.getValueIsAdjusting()) {
            // refresh preview when not sliding
        	PreviewStretchWorker.refreshPreview(false);
        }

	}
}
