/*
 * Re-fits a slider after each change. It narrows the slider's bounds to a window centred on its
 * current position, rebuilds the three labels at the window's ends and middle, and asks for a
 * preview refresh once the user lets go. BrightnessSliderListener queues it on the event thread,
 * because it changes Swing components and fields of the owning ControlPanel. It also reads static
 * state of PreviewStretchWorker.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class BrightnessHistogramUpdater implements Runnable {
	final ChangeEvent e;
	final BrightnessSliderListener listener;

	BrightnessHistogramUpdater(BrightnessSliderListener brightnessSliderListener, ChangeEvent e) {
		this.listener = brightnessSliderListener;
		this.e = e;
	}

	public void run() {
		// The centre label shows the stored brightness setting, while the window is built around
		// the slider's integer position.
		double value = PreviewStretchWorker.ddpSettings.getBrightness();
		int value2 = this.listener.owner.brightnessSlider.getValue();
		// Each increase of stepFlagB by one shrinks the window sixteenfold: with fullRange 4096
		// and stepFlagB 2, step is 256.
		double step = this.listener.owner.fullRange/Math.pow(16, PreviewStretchWorker.stepFlagB-1);
		int range = -1;
		// slider range around the current value, narrowed by powers of 16
		if (this.listener.owner.scaleMode == 0) {
			range = (int)Math.round(step);
		} else if (((this.listener.owner.scaleMode == 1) | (this.listener.owner.scaleMode == 2))) {
			range = (int)Math.round(step);
		} else if (this.listener.owner.scaleMode == 4) {
			// Mode 4 ignores fullRange and uses a fixed base of one million slider units.
			range = (int)Math.round(1.0E6/Math.pow(16, PreviewStretchWorker.stepFlagB-1));
		}
		int min1 = (int)Math.round(value2-0.5*range);
		int max1 = (int)Math.round(value2+0.5*range);
		// A window that would start below zero is slid up rather than cut: position 100 with range
		// 256 gives -28..228, which becomes 0..256.
		if (min1 < 0) {
			min1 = 0;
			max1 = range;
		}
		// A window past the slider's upper limit, fullRange divided by brightnessStep, is likewise
		// slid down so that it ends exactly there.
		if (max1 > this.listener.owner.fullRange/this.listener.owner.brightnessStep) {
			max1 = (int)Math.round(this.listener.owner.fullRange/this.listener.owner.brightnessStep);
			min1 = max1-range;
		}
		this.listener.owner.brightnessLabels.clear();
		this.listener.owner.brightnessSlider.setMaximum(max1);
		this.listener.owner.brightnessSlider.setMinimum(min1);
		this.listener.owner.brightLow = min1;
		this.listener.owner.brightHigh = max1;        
		if (this.listener.owner.scaleMode == 0) {
			this.listener.owner.brightCenterLabel.setText("B:" + this.listener.owner.formatMode0.format(value));
			this.listener.owner.brightLowLabel.setText(this.listener.owner.formatMode0.format(this.listener.owner.brightLow));
			this.listener.owner.brightHighLabel.setText(this.listener.owner.formatMode0.format(this.listener.owner.brightHigh));
		} else if ((this.listener.owner.scaleMode == 1) | (this.listener.owner.scaleMode == 2)) {
			this.listener.owner.brightCenterLabel.setText("B:" + this.listener.owner.formatMode12.format(value));
			this.listener.owner.brightLowLabel.setText(this.listener.owner.formatMode12.format(this.listener.owner.brightLow));
			this.listener.owner.brightHighLabel.setText(this.listener.owner.formatMode12.format(this.listener.owner.brightHigh));
		} else if (this.listener.owner.scaleMode == 4) {
			this.listener.owner.brightCenterLabel.setText("B:" + this.listener.owner.formatMode4Label.format(value));
			// In mode 4 the end labels show slider units multiplied by brightnessStep; the other
			// modes show the raw slider integers.
			this.listener.owner.brightLowLabel.setText(this.listener.owner.formatMode4Value.format(this.listener.owner.brightLow*this.listener.owner.brightnessStep));
			this.listener.owner.brightHighLabel.setText(this.listener.owner.formatMode4Value.format(this.listener.owner.brightHigh*this.listener.owner.brightnessStep));
		}
		this.listener.owner.brightnessLabels.put(new Integer((int)(this.listener.owner.brightLow + 0.0)), this.listener.owner.brightLowLabel);
		// The centre key is the truncated midpoint, so a window of 0..256 puts the centre label at
		// 128.
		this.listener.owner.brightnessLabels.put(new Integer((int)(this.listener.owner.brightLow + 0.5*(this.listener.owner.brightHigh - this.listener.owner.brightLow))), this.listener.owner.brightCenterLabel);
		this.listener.owner.brightnessLabels.put(new Integer((int)(this.listener.owner.brightHigh - 0.0)), this.listener.owner.brightHighLabel);
		this.listener.owner.brightnessSlider.repaint();
		JSlider source = (JSlider)e.getSource();
		if (!source.getValueIsAdjusting()) {
			// refresh preview when not sliding
			PreviewStretchWorker.refreshPreview(false);
		}

	}
}
