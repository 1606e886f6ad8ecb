/*
 * Stores a slider's position divided by 10000 in the low entry of the channel chosen in the
 * panel's channel combo and shows it with the precise format.
 */
package unnamed;

import talbeVik.TalbeVik;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class LightnessSliderListener implements ChangeListener {
	final ColorBalancePanel panel;
	
	LightnessSliderListener(ColorBalancePanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void stateChanged(ChangeEvent e) {
		JSlider sliderSet = (JSlider) e.getSource();

		if ((!sliderSet.getValueIsAdjusting()) | (sliderSet.getValueIsAdjusting())) {
			int i = panel.channelCombo.getSelectedIndex();
			// Example: position 7000 stores 0.7, and position 10000 stores 1.0.
			panel.lowValues[i] = (double) sliderSet.getValue() / 10000;

			panel.lowValueLabels[i].setText(TalbeVik.preciseFormat.format(panel.lowValues[i]) + " ");
		}
	}

}
