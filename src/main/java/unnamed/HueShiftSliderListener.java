/*
 * Stores a slider's position divided by 1000 in the sat entry of the channel chosen in the panel's
 * channel combo and shows it through the percent format.
 */
package unnamed;

import talbeVik.TalbeVik;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class HueShiftSliderListener implements ChangeListener {
	final ColorBalancePanel panel;
	
	HueShiftSliderListener(ColorBalancePanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void stateChanged(ChangeEvent e) {
		JSlider sliderSet = (JSlider) e.getSource();

		if ((!sliderSet.getValueIsAdjusting()) | (sliderSet.getValueIsAdjusting())) {
			int i = panel.channelCombo.getSelectedIndex();
			// Example: position 250 stores 0.25, and the label text is built from 0.25 × 100 = 25.
			panel.satValues[i] = (double) sliderSet.getValue() / 1000;

			panel.satValueLabels[i].setText(TalbeVik.percentFormat.format((panel.satValues[i] * 100)) + " ");
		}
	}

}
